/*
 * Background writer that sends one request at a time to an output stream. Other threads store
 * bytes with setMessage and arm the send with setRequestStatus(true). run polls every 200 ms,
 * takes the message only when both are present, clears both, then writes and flushes it outside
 * the lock.
 */
package com.i2c.hsm;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

public class HSMRequestSender extends Thread {

    private BufferedOutputStream bos = null;

    private volatile byte message[] = null;
    private volatile boolean requestStatus = false;

    public HSMRequestSender(OutputStream os) {

        bos = new BufferedOutputStream(os);
        requestStatus = false;
    }

   

    public byte[] getMessage() {
        return message;
    }

    public boolean isRequestStatus() {
        return requestStatus;
    }

    public void run() {
        try {
           

            while (true) {

                byte sending[] = null;
                // Taking and clearing both fields under the same monitor as the synchronized
                // setters means each stored message is taken once and a half-set pair is never
                // sent.
                synchronized (this) {
                    if ((message != null) && (requestStatus)) {
                        sending = message;
                        requestStatus = false;
                        message = null;
                    }
                }
                if (sending != null) {
                    bos.write(sending);
                    bos.flush();
                }
                Thread.sleep(200);

            }

        } catch (Exception e) {
            // Any exception, including an interrupt during the sleep, ends the loop and with it
            // the thread.
            System.out.println("Exception in writing to HSM Server" + e.getMessage());
        }

    }

    public synchronized void setMessage(byte[] message) {
        this.message = message;
    }

    public synchronized void setRequestStatus(boolean requestStatus) {
        this.requestStatus = requestStatus;
    }
}
