import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.i2c.hsm.HSMHandler;

/**
 * HSMHandler.main against the HSM stand-in of stubs/, whose keys don't decode main's PIN block.
 */
class HSMHandlerMainTest {

	@Test
	void mainGivesTheResponseCodeOfTheHsmThatTheSettingNames() throws Exception {
		System.setProperty("hsm.ip", "127.0.0.1");
		System.setProperty("hsm.port", String.valueOf(HsmStandIn.startInBackground()));
		IOException refused = assertThrows(IOException.class, () -> HSMHandler.main(new String[0]));
		assertEquals("HSM response code -->03", refused.getMessage());
	}
}
