/*
 * Reads one framed reply from the stream on its own thread: six header bytes, then a body whose
 * length comes from header bytes 4 and 5, after which it logs and prints both in hex and the
 * thread ends. When the whole body has arrived it sets HSMHandler.readerStatus to true so another
 * thread can see that the reply is complete.
 */
package com.i2c.hsm;

import com.i2c.hsm.util.CommonUtilities;
import com.i2c.hsm.util.Constants;
import com.i2c.hsm.util.LogLevel;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class HSMResponseReader extends Thread {

	private BufferedInputStream bis = null;

	public HSMResponseReader(InputStream inputStream) {
		bis = new BufferedInputStream(inputStream);

	}

	public void run() {
		int data = 0;

		int counter = 0;
		byte header[] = new byte[6];

		byte message[] = null;
		int messageLength = 0;

		try {
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),
					"Entering in Reader thread ");
			// the byte read after the header is full is the first message byte
			while ((data = bis.read()) != -1) {
				
				if (counter < 6) {
					CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),
							"counter = " + counter + "-->byte read" + (byte) data);
					header[counter++] = (byte) data;

				} else
					break;
			}
			counter = 0;

			// Body length is header[4] * 256 + header[5], as unsigned bytes. For example, 0x00 0x04
			// gives 4.
			messageLength = ((header[4] & 0xFF) * 256) + (header[5] & 0xFF);
			if (messageLength < 0) {
				CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_WARNING),
						"Invalid message length in header from HSM Server" + " -->" + messageLength);
				return;
			}
			message = new byte[messageLength];
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),
                    "Header-->" + CommonUtilities.convertToHexString(header));
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),
                    "Message length -->" + messageLength);
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),
                    "Header sequence -->" + ((header[2] * 16) + header[3]));

            
			// The loop starts with the byte already held in data from the header loop, so each new
			// read happens at the bottom; a length of 0 skips the loop and leaves an empty body.
			while ((data != -1) && (counter < messageLength)) {
				

				CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),
                        "counter = " + counter + "-->byte read" + (byte) data);
				message[counter++] = (byte) data;


				// The flag is raised only once the full body is read; an early end of stream
				// leaves it unchanged and the rest of the body array zero-filled.
				if (counter >= messageLength) {
					HSMHandler.readerStatus = true;
					break;
				}
				data = bis.read();
			}
			System.out.println("Header -->" + CommonUtilities.convertToHexString(header));
            System.out.println("Message-->" + CommonUtilities.convertToHexString(message));
            CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_FINEST),
                    "Message-->" + CommonUtilities.convertToHexString(message));
		} catch (IOException e) {
			// I/O errors are logged as warnings and end the thread without setting the flag.
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_WARNING),"Exception in reading from HSM Server" + e.getMessage());
		}
	}

}
