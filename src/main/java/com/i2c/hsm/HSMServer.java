/*
 * Test endpoint that listens on port 2000 with a backlog of 10. For every accepted client it
 * writes one fixed reply built from a hex string, flushes it and closes the connection, then waits
 * for the next client. An I/O error from opening the socket or accepting ends the loop.
 */
package com.i2c.hsm;

import com.i2c.hsm.util.CommonUtilities;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class HSMServer {

	ServerSocket serverSocket = null;
	Socket conncection = null;

	public static void main(String[] args) {
		new HSMServer().pinMailServer();
	}

	public void pinMailServer() {
		try {
			serverSocket = new ServerSocket(2000, 10);
			while (true) {
				System.out.println("waiting for client");
				conncection = serverSocket.accept();
				System.out.println("connection made");
				BufferedOutputStream bos;
				try {

					bos = new BufferedOutputStream(conncection.getOutputStream());
					bos.write(CommonUtilities.toHexBytes("010100010004E2001233"));
					bos.flush();
					
					
				} catch (IOException e) {
					System.out.println("Exception in reading Request Message" + e.getMessage());
				} finally {
					// Closing in finally frees the client socket even when the write fails.
					conncection.close();
				}

			}

		} catch (IOException e) {
			System.out.println("Exception in setting up HSM Server" + e.getMessage());
		}
	}

}
