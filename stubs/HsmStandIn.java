/*
 * HSM stand-in: a plain replacement for the HSM device that HSMHandler talks to, for tests and runs
 * where no HSM is at hand. It is not the device, and its keys are fixed test keys.
 *
 * Start it with:  java stubs/HsmStandIn.java [port]      (port 2500 by default)
 *
 * Each connection is served in its own thread. A request is a 6-byte header (01 01, sequence,
 * body length) and a body; the reply repeats the header's first four bytes, gives its own body
 * length, and its body repeats the request's bytes [0..8], then the response code, then the fields.
 * Every answer is computed with DES from the request, under the keys below.
 *
 * Functions: EE0600 clear PIN to ISO format 0 PIN block, EE0602 PIN block translation, EE0604 IBM
 * offset, EE0603 IBM PIN verification, EE0800 / EE0801 encipher / decipher (ECB), EE0802 / EE0803
 * CVV generation / verification.
 *
 * Response codes:
 *   00 success
 *   01 unknown function
 *   02 unknown key index or key specifier
 *   03 bad PIN block
 *   04 data not a multiple of 8 bytes
 *   05 PIN mismatch
 *   06 CVV mismatch
 *   07 malformed request
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class HsmStandIn {

	static final int UNKNOWN_FUNCTION = 1, UNKNOWN_KEY = 2, BAD_PIN_BLOCK = 3, BAD_DATA_LENGTH = 4,
			PIN_MISMATCH = 5, CVV_MISMATCH = 6, MALFORMED = 7;

	/** master key: keys given as 09 10 + 8 bytes or 11 13 + 16 bytes are encrypted under it */
	private static final byte[] MASTER_KEY = bytes("0123456789ABCDEFFEDCBA9876543210");

	/** test keys by index, for the key specifier 02 00 NN */
	private static final Map<Integer, byte[]> KEYS = Map.of(
			1, bytes("89ABCDEF01234567FEDCBA9876543210"),
			2, bytes("13579BDF02468ACE0F1E2D3C4B5A6978"),
			3, bytes("F0E1D2C3B4A59687"));

	private static final HexFormat HEX = HexFormat.of().withUpperCase();

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 2500);
		System.out.println("HSM stand-in listening on port " + server.getLocalPort());
		serve(server);
	}

	/** starts the stand-in on a free port of this machine in a background thread; gives the port */
	public static int startInBackground() throws IOException {
		ServerSocket server = new ServerSocket(0);
		Thread thread = new Thread(() -> serve(server));
		thread.setDaemon(true);
		thread.start();
		return server.getLocalPort();
	}

	/** accepts connections until the server socket is closed, each one served in its own thread */
	public static void serve(ServerSocket server) {
		try {
			while (true) {
				Socket connection = server.accept();
				Thread thread = new Thread(() -> answerAll(connection));
				thread.setDaemon(true);
				thread.start();
			}
		} catch (IOException e) {
			System.out.println("HSM stand-in stopped: " + e.getMessage());
		}
	}

	private static void answerAll(Socket connection) {
		try (connection) {
			DataInputStream in = new DataInputStream(connection.getInputStream());
			OutputStream out = connection.getOutputStream();
			byte[] header = new byte[6];
			while (true) {
				try {
					in.readFully(header);
				} catch (EOFException e) {
					return;
				}
				byte[] request = new byte[((header[4] & 0xFF) << 8) | (header[5] & 0xFF)];
				in.readFully(request);
				byte[] body = answer(request);
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				reply.write(header, 0, 4);
				reply.write(body.length >> 8);
				reply.write(body.length);
				reply.write(body);
				out.write(reply.toByteArray());
				out.flush();
			}
		} catch (IOException e) {
			System.out.println("HSM stand-in connection ended: " + e.getMessage());
		}
	}

	static byte[] answer(byte[] request) {
		int code = 0;
		byte[] fields;
		try {
			Fields f = new Fields(request, 10);
			String function = HEX.formatHex(request, 0, 3);
			switch (function) {
				case "EE0600": fields = encryptClearPin(f); break;
				case "EE0602": fields = translatePinBlock(f); break;
				case "EE0603": fields = verifyIbmPin(f); break;
				case "EE0604": fields = ibmOffset(f); break;
				case "EE0800": fields = cipherData(f, Cipher.ENCRYPT_MODE); break;
				case "EE0801": fields = cipherData(f, Cipher.DECRYPT_MODE); break;
				case "EE0802": fields = bytes(cvv(f.key(), f.next(16)) + "F"); break;
				case "EE0803": fields = verifyCvv(f); break;
				default: throw new Failure(UNKNOWN_FUNCTION);
			}
		} catch (Failure e) {
			code = e.code;
			fields = new byte[0];
		} catch (RuntimeException e) {
			code = MALFORMED;
			fields = new byte[0];
		}
		byte[] body = Arrays.copyOf(request, 10 + fields.length);
		body[9] = (byte) code;
		System.arraycopy(fields, 0, body, 10, fields.length);
		return body;
	}

	/** EE0600: PIN length, PIN byte count, PIN digits, ANB, key; gives the encrypted PIN block */
	private static byte[] encryptClearPin(Fields f) {
		int length = f.number();
		String pin = HEX.formatHex(f.next(f.number())).substring(0, length);
		byte[] anb = f.next(6);
		byte[] clear = withAnb(bytes(("0" + Integer.toHexString(length) + pin + "FFFFFFFFFFFFFF").substring(0, 16)), anb);
		pinOf(clear, anb);
		return crypt(Cipher.ENCRYPT_MODE, f.key(), clear);
	}

	/** EE0602: PIN block, in-key, format, ANB, format, out-key; gives the block under the out-key */
	private static byte[] translatePinBlock(Fields f) {
		byte[] block = f.next(8);
		byte[] clear = crypt(Cipher.DECRYPT_MODE, f.key(), block);
		f.next(1);
		pinOf(clear, f.next(6));
		f.next(1);
		return crypt(Cipher.ENCRYPT_MODE, f.key(), clear);
	}

	/** EE0604: gives the offset (12 digits, F-filled) and the number of its digits */
	private static byte[] ibmOffset(Fields f) {
		String[] pins = pinAndNaturalPin(f);
		StringBuilder offset = new StringBuilder();
		for (int i = 0; i < pins[0].length(); i++)
			offset.append((pins[0].charAt(i) - pins[1].charAt(i) + 10) % 10);
		byte[] fields = Arrays.copyOf(bytes((offset + "FFFFFFFFFFFF").substring(0, 12)), 7);
		fields[6] = (byte) offset.length();
		return fields;
	}

	/** EE0603: as EE0604, then the offset and the check length; 00 when the first digits match */
	private static byte[] verifyIbmPin(Fields f) {
		String[] pins = pinAndNaturalPin(f);
		String offset = HEX.formatHex(f.next(6));
		int checkLength = f.number();
		if (checkLength > pins[0].length())
			throw new Failure(PIN_MISMATCH);
		for (int i = 0; i < checkLength; i++)
			if ((pins[1].charAt(i) - '0' + offset.charAt(i) - '0') % 10 != pins[0].charAt(i) - '0')
				throw new Failure(PIN_MISMATCH);
		return new byte[0];
	}

	/**
	 * Reads PIN block, PIN key, format, ANB, PVK and validation data; gives the PIN and the natural
	 * PIN: the validation data enciphered under the PVK, decimalised, as many digits as the PIN.
	 */
	private static String[] pinAndNaturalPin(Fields f) {
		byte[] block = f.next(8);
		byte[] clear = crypt(Cipher.DECRYPT_MODE, f.key(), block);
		f.next(1);
		String pin = pinOf(clear, f.next(6));
		String natural = decimalise(HEX.formatHex(crypt(Cipher.ENCRYPT_MODE, f.key(), f.next(8))));
		return new String[] { pin, natural.substring(0, pin.length()) };
	}

	/** EE0800 / EE0801: key, mode (ECB), ICV, data length, data; gives last block, length, data */
	private static byte[] cipherData(Fields f, int mode) {
		byte[] key = f.key();
		f.next(9);
		int length = f.next(1)[0] & 0xFF;
		if (length == 0 || length % 8 != 0)
			throw new Failure(BAD_DATA_LENGTH);
		byte[] data = crypt(mode, key, f.next(length));
		ByteArrayOutputStream fields = new ByteArrayOutputStream();
		fields.write(data, length - 8, 8);
		fields.write(length);
		fields.write(data, 0, length);
		return fields.toByteArray();
	}

	/** EE0803: CVK, CVV data, CVV (the last 3 of 4 digits); 00 when it is the computed CVV */
	private static byte[] verifyCvv(Fields f) {
		String cvv = cvv(f.key(), f.next(16));
		if (!HEX.formatHex(f.next(2)).substring(1).equals(cvv))
			throw new Failure(CVV_MISMATCH);
		return new byte[0];
	}

	/** CVV of 16 bytes of CVV data under key halves A and B (a single-length key is both) */
	private static String cvv(byte[] key, byte[] data) {
		byte[] a = Arrays.copyOf(key, 8);
		byte[] b = Arrays.copyOfRange(key, key.length - 8, key.length);
		byte[] r = xor(crypt(Cipher.ENCRYPT_MODE, a, Arrays.copyOf(data, 8)), Arrays.copyOfRange(data, 8, 16));
		r = crypt(Cipher.ENCRYPT_MODE, a, crypt(Cipher.DECRYPT_MODE, b, crypt(Cipher.ENCRYPT_MODE, a, r)));
		String hex = HEX.formatHex(r);
		return (hex.replaceAll("[A-F]", "") + decimalise(hex.replaceAll("[0-9]", ""))).substring(0, 3);
	}

	/** the PIN of a clear ISO format 0 PIN block for the ANB, or failure 03 */
	private static String pinOf(byte[] clear, byte[] anb) {
		String block = HEX.formatHex(withAnb(clear, anb));
		int length = Character.digit(block.charAt(1), 16);
		if (block.charAt(0) != '0' || length < 4 || length > 12
				|| !block.matches("..[0-9]{" + length + "}F{" + (14 - length) + "}"))
			throw new Failure(BAD_PIN_BLOCK);
		return block.substring(2, 2 + length);
	}

	/** ISO format 0: the PIN field XOR 0000 and the ANB, either way */
	private static byte[] withAnb(byte[] block, byte[] anb) {
		return xor(block, bytes("0000" + HEX.formatHex(anb)));
	}

	private static String decimalise(String hex) {
		StringBuilder digits = new StringBuilder();
		for (char c : hex.toCharArray())
			digits.append("0123456789012345".charAt(Character.digit(c, 16)));
		return digits.toString();
	}

	/** ECB, under DES for a single-length key and two-key triple DES for a double-length one */
	private static byte[] crypt(int mode, byte[] key, byte[] data) {
		try {
			Cipher cipher;
			if (key.length == 8) {
				cipher = Cipher.getInstance("DES/ECB/NoPadding");
				cipher.init(mode, new SecretKeySpec(key, "DES"));
			} else {
				byte[] tripleKey = Arrays.copyOf(key, 24);
				System.arraycopy(key, 0, tripleKey, 16, 8);
				cipher = Cipher.getInstance("DESede/ECB/NoPadding");
				cipher.init(mode, new SecretKeySpec(tripleKey, "DESede"));
			}
			return cipher.doFinal(data);
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] xor(byte[] a, byte[] b) {
		byte[] r = new byte[a.length];
		for (int i = 0; i < r.length; i++)
			r[i] = (byte) (a[i] ^ b[i]);
		return r;
	}

	private static byte[] bytes(String hex) {
		return HexFormat.of().parseHex(hex);
	}

	/** reads a request body field by field */
	private static class Fields {
		private final byte[] request;
		private int at;

		Fields(byte[] request, int at) {
			this.request = request;
			this.at = at;
		}

		byte[] next(int length) {
			if (at + length > request.length)
				throw new Failure(MALFORMED);
			at += length;
			return Arrays.copyOfRange(request, at - length, at);
		}

		/** a number written as decimal digits in a byte: 0x04 is 4, 0x12 is 12 */
		int number() {
			return Integer.parseInt(HEX.formatHex(next(1)));
		}

		/** key specifier 02 00 NN, 09 10 + 8 bytes or 11 13 + 16 bytes */
		byte[] key() {
			String specifier = HEX.formatHex(next(2));
			if (specifier.equals("0200")) {
				byte[] key = KEYS.get(number());
				if (key == null)
					throw new Failure(UNKNOWN_KEY);
				return key;
			}
			if (specifier.equals("0910"))
				return crypt(Cipher.DECRYPT_MODE, MASTER_KEY, next(8));
			if (specifier.equals("1113"))
				return crypt(Cipher.DECRYPT_MODE, MASTER_KEY, next(16));
			throw new Failure(UNKNOWN_KEY);
		}
	}

	private static class Failure extends RuntimeException {
		final int code;

		Failure(int code) {
			super("response code " + code);
			this.code = code;
		}
	}
}
