/*
 * Runs each HSMHandler operation against an HsmStandIn server started once on a free local port.
 * Results are checked by round trips rather than fixed values: an offset from setPin must validate
 * its own PIN, CVVs from every overload must agree and validate, and deciphered data must equal
 * what was enciphered. Each test opens its own handler through connect, which logs into the shared
 * temporary folder.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.i2c.hsm.HSMHandler;
import com.i2c.hsm.HSMResponse;
import com.i2c.hsm.util.CommonUtilities;

/**
 * HSMHandler's operations, against the HSM stand-in of stubs/ (in the default package, as this test is).
 */
class HSMHandlerTest {

	private static final String CARD = "6277860000000018";
	/**
	 * 12 digits, 6 bytes: isoFormat0 XORs them into the low 12 digits of the PIN field and leaves
	 * its first 4 digits as they are.
	 */
	private static final String ANB = "786000000001";
	/**
	 * 16 card digits plus 4, 3 and 9 more make 32 digits, the 16 bytes of CVV data HsmStandIn
	 * reads; the 4- and 3-digit pieces are what the split overloads take separately.
	 */
	private static final String CVV_DATA = CARD + "2812" + "101" + "000000000";
	private static final byte[] ENCRYPTED_CVK = CommonUtilities.toHexBytes("0123456789ABCDEF1122334455667788");
	private static final String ENCRYPTED_KEY = "0123456789012345";

	@TempDir
	static Path logFolder;

	private static int port;

	@BeforeAll
	static void startStandIn() throws Exception {
		port = HsmStandIn.startInBackground();
	}

	private static HSMHandler connect(int key) throws Exception {
		return new HSMHandler(logFolder.toString(), "127.0.0.1", port, key);
	}

	@Test
	void connectLogsIntoTheLogFolderAndCloseEndsTheConnection() throws Exception {
		// The three-argument constructor gets the folder with a trailing separator and must still
		// put hsm.log in its logs subfolder.
		HSMHandler handler = new HSMHandler(logFolder + File.separator, "127.0.0.1", port);
		assertEquals("00", handler.encipher(1, "0011223344556677").getResponseCode());
		assertTrue(new File(logFolder.toFile(), "logs/hsm.log").length() > 0);

		// Closing a second handler's connection leaves the first working; only its own
		// closeConnection makes encipher come back with a null response code.
		connect(1).closeConnection();
		assertEquals("00", handler.encipher(1, "0011223344556677").getResponseCode());

		handler.closeConnection();
		assertNull(handler.encipher(1, "0011223344556677").getResponseCode());
	}

	@Test
	void pinOffsetValidatesItsPinAndNoOther() throws Exception {
		HSMHandler handler = connect(1);
		for (String pin : new String[] { "1234", "98765" }) {
			HSMResponse offset = handler.setPin(CARD, pin, pin.length(), 1);
			assertEquals("00", offset.getResponseCode());
			assertEquals(pin.length(), offset.getOffset().length());
			assertEquals("00", handler.validatePin(CARD, pin, pin.length(), offset.getOffset(), 1).getResponseCode());
			// Moves the first digit to the end, 1234 to 2341 and 98765 to 87659, so the PIN
			// changes while its length and digits stay.
			String other = pin.substring(1) + pin.charAt(0);
			assertNotEquals("00", handler.validatePin(CARD, other, pin.length(), offset.getOffset(), 1).getResponseCode());
		}
	}

	@Test
	void encryptedPinBlockValidatesAgainstTheOffset() throws Exception {
		HSMHandler handler = connect(1);
		String offset = handler.setPin(CARD, "4321", 4, 2).getOffset();
		// Enciphering the clear ISO format 0 block under ENCRYPTED_KEY gives the encrypted PIN
		// block that this validatePin overload takes.
		String pinBlock = handler.encipher(ENCRYPTED_KEY, isoFormat0("4321")).getKeyAsHexString();
		assertEquals("00", handler.validatePin(CARD, pinBlock, offset, 2, 4).getResponseCode());

		String otherBlock = handler.encipher(ENCRYPTED_KEY, isoFormat0("4322")).getKeyAsHexString();
		assertNotEquals("00", handler.validatePin(CARD, otherBlock, offset, 2, 4).getResponseCode());

		// After the ANB XOR, this block's second digit still reads 0, a PIN length under the
		// minimum of 4, so HsmStandIn answers 03; unlike the mismatch above, that code comes out
		// as an IOException.
		String notFormat0 = handler.encipher(ENCRYPTED_KEY, "0011223344556677").getKeyAsHexString();
		IOException refused = assertThrows(IOException.class, () -> handler.validatePin(CARD, notFormat0, offset, 2, 4));
		assertEquals("HSM response code -->03", refused.getMessage());
	}

	@Test
	void cvvIsGeneratedAndValidatedInEveryForm() throws Exception {
		HSMHandler handler = connect(1);
		String byIndex = handler.generateCardVerificationValue(1, CVV_DATA).getCVV();
		String byKey = handler.generateCardVerificationValue(ENCRYPTED_CVK, CVV_DATA).getCVV();
		assertTrue(byIndex.matches("[0-9]{3}"), byIndex);
		assertTrue(byKey.matches("[0-9]{3}"), byKey);
		assertEquals(byIndex, handler.generateCardVerificationValue(1, CARD, "2812", "101").getCVV());
		assertEquals(byKey, handler.generateCardVerificationValue(ENCRYPTED_CVK, CARD, "2812", "101").getCVV());

		assertEquals("00", handler.validateCardVerficationValue(1, CVV_DATA, byIndex).getResponseCode());
		assertEquals("00", handler.validateCardVerficationValue(ENCRYPTED_CVK, CVV_DATA, byKey).getResponseCode());
		assertEquals("00", handler.validateCardVerficationValue(1, CARD, "2812", "101", byIndex).getResponseCode());
		assertEquals("00", handler.validateCardVerficationValue(ENCRYPTED_CVK, CARD, "2812", "101", byKey).getResponseCode());
		// One more than the CVV modulo 1000, formatted to 3 digits, so 999 gives 000 and the value
		// always differs.
		String wrong = String.format("%03d", (Integer.parseInt(byIndex) + 1) % 1000);
		assertNotEquals("00", handler.validateCardVerficationValue(1, CVV_DATA, wrong).getResponseCode());
	}

	@Test
	void decipherGivesBackWhatEncipherGave() throws Exception {
		HSMHandler handler = connect(1);
		// 32 hex digits repeated 7 times are 112 bytes: a multiple of 8, as HsmStandIn requires,
		// and small enough for its one-byte data length.
		String data = "0123456789ABCDEF0011223344556677".repeat(7);
		String byIndex = handler.encipher(1, data).getKeyAsHexString();
		assertNotEquals(data, byIndex);
		assertEquals(data, handler.decipher(1, byIndex).getKeyAsHexString());
		String byKey = handler.encipher(ENCRYPTED_KEY, data).getKeyAsHexString();
		assertNotEquals(data, byKey);
		assertEquals(data, handler.decipher(ENCRYPTED_KEY, byKey).getKeyAsHexString());
	}

	@Test
	void doDecryptGivesBackTheTextThatDoEncryptGave() throws Exception {
		HSMHandler handler = connect(2);
		String encrypted = handler.doEncrypt("secret password");
		assertNotNull(encrypted);
		assertEquals("secret password", handler.doDecrypt(encrypted));
	}

	/** the clear ISO format 0 PIN block of the card */
	private static String isoFormat0(String pin) {
		// For 4321 the field is 044321FFFFFFFFFF; a 5-digit PIN gives 17 digits, and substring
		// drops the last F.
		return String.format("%016X", Long.parseUnsignedLong(("0" + pin.length() + pin + "FFFFFFFFFF").substring(0, 16), 16)
				^ Long.parseLong(ANB, 16));
	}
}
