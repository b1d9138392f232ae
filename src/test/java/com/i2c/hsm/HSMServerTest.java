/*
 * Starts HSMServer.main once in a daemon thread and talks to it on port 2000, then drives
 * HSMResponseReader and HSMRequestSender directly on sockets or in-memory streams.
 * HSMHandler.readerStatus is static and shared, so the reader tests reset it to false before
 * checking that the reader set it. The sender tests poll the output stream, since the sender
 * thread keeps running.
 */
package com.i2c.hsm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.i2c.hsm.util.CommonUtilities;

/**
 * The pin-mail server on port 2000 and the two background threads.
 */
class HSMServerTest {

	@BeforeAll
	static void startServer() {
		Thread server = new Thread(() -> HSMServer.main(new String[0]));
		server.setDaemon(true);
		server.start();
	}

	/**
	 * Tries up to 51 times, 100 ms apart, because the server thread may not be listening yet; the
	 * last failure is rethrown.
	 */
	private static Socket connect() throws Exception {
		for (int i = 0;; i++) {
			try {
				return new Socket("127.0.0.1", 2000);
			} catch (IOException e) {
				if (i == 50)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	@Test
	void serverAnswersEachConnectionWithItsFixedReply() throws Exception {
		// Two connections in turn show that the server keeps accepting after answering one.
		for (int i = 0; i < 2; i++) {
			try (Socket socket = connect()) {
				byte[] reply = new byte[10];
				new DataInputStream(socket.getInputStream()).readFully(reply);
				assertEquals("010100010004E2001233", CommonUtilities.convertToHexString(reply));
			}
		}
	}

	@Test
	void readerReadsTheServersReplyAndSetsReaderStatus() throws Exception {
		HSMHandler.readerStatus = false;
		try (Socket socket = connect()) {
			HSMResponseReader reader = new HSMResponseReader(socket.getInputStream());
			reader.start();
			reader.join(5000);
		}
		assertTrue(HSMHandler.readerStatus);
	}

	@Test
	void readerReadsABodyOf128BytesOrMore() throws Exception {
		HSMHandler.readerStatus = false;
		HSMResponseReader reader = new HSMResponseReader(
				new ByteArrayInputStream(CommonUtilities.toHexBytes("010100010090" + "E2001233".repeat(36))));
		reader.start();
		reader.join(5000);
		assertFalse(reader.isAlive());
		assertTrue(HSMHandler.readerStatus);
	}

	@Test
	void senderWritesOnlyWhenMessageAndStatusAreSetAndThenOnce() throws Exception {
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		HSMRequestSender sender = new HSMRequestSender(written);
		sender.setDaemon(true);
		sender.start();
		byte[] message = CommonUtilities.toHexBytes("0101000100020102");

		// A message alone must not be written; the sender waits until the request status is also
		// set.
		sender.setMessage(message);
		Thread.sleep(500);
		assertEquals(0, written.size());

		sender.setRequestStatus(true);
		for (int i = 0; i < 50 && written.size() == 0; i++)
			Thread.sleep(100);
		assertArrayEquals(message, written.toByteArray());
		// After writing, the sender clears both the message and the status, so the next
		// setRequestStatus finds no message and writes nothing.
		assertNull(sender.getMessage());
		assertFalse(sender.isRequestStatus());

		sender.setRequestStatus(true);
		Thread.sleep(500);
		assertArrayEquals(message, written.toByteArray());
	}

	@Test
	void senderKeepsAMessageSetWhileTheLastIsBeingWritten() throws Exception {
		CountDownLatch writing = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// The first write blocks until release is counted down, so the second message and status
		// are set while message 1 is still being written; both must then appear, in order.
		HSMRequestSender sender = new HSMRequestSender(new FilterOutputStream(written) {
			@Override
			public void write(byte[] bytes, int offset, int length) throws IOException {
				writing.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				written.write(bytes, offset, length);
			}
		});
		sender.setDaemon(true);
		sender.start();

		sender.setMessage(new byte[] { 1 });
		sender.setRequestStatus(true);
		writing.await();
		sender.setMessage(new byte[] { 2 });
		sender.setRequestStatus(true);
		release.countDown();
		for (int i = 0; i < 50 && written.size() < 2; i++)
			Thread.sleep(100);
		assertArrayEquals(new byte[] { 1, 2 }, written.toByteArray());
	}
}
