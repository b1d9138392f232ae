import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import com.i2c.hsm.HSMHandler;

/**
 * HSMHandler.main against the HSM stand-in of stubs/, in a JVM of its own: its handler is dropped
 * when main returns.
 */
class HSMHandlerMainTest {

	@Test
	void mainPrintsTheResponseCodeOfTheHsmThatTheSettingNames() throws Exception {
		System.setProperty("hsm.ip", "127.0.0.1");
		System.setProperty("hsm.port", String.valueOf(HsmStandIn.startInBackground()));
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			HSMHandler.main(new String[0]);
		} finally {
			System.setOut(console);
		}
		assertTrue(printed.toString().contains("response code: 03"), printed.toString());
	}
}
