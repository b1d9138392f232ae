package com.i2c.hsm.util;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Logging and the hex conversions of the HSM messages.
 */
public class CommonUtilities {

	private static final String HEX_DIGITS = "0123456789ABCDEF";

	private static Logger logger = null;
	private static FileHandler fileHandler = null;
	private static String fileHandlerPath = null;

	/**
	 * Returns the one logger of the library. Once HSMHandler has set Constants.LOG_FILE_PATH, it
	 * also writes to hsm.log in that folder; before that it writes to the console alone.
	 */
	public static synchronized Logger getLogger() {
		if (logger == null) {
			logger = Logger.getLogger("com.i2c.hsm");
			logger.setLevel(Level.ALL);
		}
		if (Constants.LOG_FILE_PATH != null && !Constants.LOG_FILE_PATH.equals(fileHandlerPath)) {
			try {
				FileHandler handler = new FileHandler(new File(Constants.LOG_FILE_PATH, "hsm.log").getPath(), true);
				handler.setFormatter(new SimpleFormatter());
				if (fileHandler != null) {
					logger.removeHandler(fileHandler);
					fileHandler.close();
				}
				logger.addHandler(handler);
				fileHandler = handler;
				fileHandlerPath = Constants.LOG_FILE_PATH;
			} catch (IOException e) {
				logger.log(Level.WARNING, "Exception in opening log file in " + Constants.LOG_FILE_PATH + " " + e.getMessage());
			}
		}
		return logger;
	}

	/**
	 * Converts hex digits to bytes, two digits a byte. An odd-length string takes a leading 0, so
	 * "4" gives 0x04 and "123" gives 0x01 0x23.
	 */
	public static byte[] toHexBytes(String hex) {
		if (hex.length() % 2 != 0)
			hex = "0" + hex;
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	/**
	 * Converts bytes to upper-case hex, two digits a byte.
	 */
	public static String convertToHexString(byte[] bytes) {
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < bytes.length; i++)
			hex.append(convertToHexString(bytes[i]));
		return hex.toString();
	}

	public static String convertToHexString(byte b) {
		return "" + HEX_DIGITS.charAt((b >> 4) & 0x0F) + HEX_DIGITS.charAt(b & 0x0F);
	}

	/**
	 * Converts the string's bytes to hex.
	 */
	public static String convertToHexString(String text) {
		return convertToHexString(text.getBytes());
	}

	/**
	 * Returns the text that the bytes of the hex digits spell.
	 */
	public static String convertToString(String hex) {
		return new String(toHexBytes(hex));
	}

	/**
	 * Pads the text with the given character up to the given length, on the left or on the right.
	 */
	public static StringBuffer addCharPadding(String text, String padChar, int length, boolean padLeft) {
		StringBuffer padded = new StringBuffer(text);
		while (padded.length() < length) {
			if (padLeft)
				padded.insert(0, padChar);
			else
				padded.append(padChar);
		}
		return padded;
	}
}
