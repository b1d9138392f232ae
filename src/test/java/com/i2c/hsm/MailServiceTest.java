/*
 * Checks mail delivery through a GreenMail SMTP server, restarted for each test, that stores what
 * it receives for inspection. MailSender is driven through its setters by mailTo, while
 * MailService and HSMHandler take sender, recipient, subject and text from the settings file,
 * which the class copies to the filesystem root before all tests and restores or removes
 * afterwards. Mail bodies are read through text, which takes the last MIME part.
 */
package com.i2c.hsm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.i2c.hsm.util.Constants;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * MailSender, MailService and HSMHandler's alert mail, through GreenMail on 127.0.0.1 port 25 and
 * the shipped settings put at /mailSetting.ini, where MailSender reads them.
 */
class MailServiceTest {

	private static final Path SETTINGS = Paths.get("/mailSetting.ini");
	private static byte[] settingsBefore;

	private GreenMail greenMail;

	@TempDir
	Path folder;

	@BeforeAll
	static void putSettings() throws IOException {
		// Keeps any file already at that path so restoreSettings can put it back; null means there
		// was none, and the copy is deleted.
		settingsBefore = Files.exists(SETTINGS) ? Files.readAllBytes(SETTINGS) : null;
		Files.copy(Paths.get("mailSetting.ini"), SETTINGS, StandardCopyOption.REPLACE_EXISTING);
	}

	@AfterAll
	static void restoreSettings() throws IOException {
		if (settingsBefore != null)
			Files.write(SETTINGS, settingsBefore);
		else
			Files.delete(SETTINGS);
	}

	@BeforeEach
	void startSmtpServer() {
		// A new server for each test makes the received-message count start at zero in each.
		greenMail = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
	}

	@AfterEach
	void stopSmtpServer() {
		greenMail.stop();
	}

	@Test
	void postMailDeliversToEveryRecipientWithTheAttachmentsAndTheTextLast() throws Exception {
		Path report = Files.writeString(folder.resolve("report.txt"), "report lines");
		MailSender sender = mailTo(new String[] { "to@to.test" }, report.toString());
		sender.setRecipientsCC(new String[] { "cc@cc.test" });
		sender.setRecipientsBCC(new String[] { "bcc@bcc.test" });
		sender.postMail();

		// Each of the TO, CC and BCC addresses gets exactly one message in its inbox.
		for (String address : new String[] { "to@to.test", "cc@cc.test", "bcc@bcc.test" }) {
			GreenMailUser user = greenMail.getUserManager().getUserByEmail(address);
			assertEquals(1, greenMail.getManagers().getImapHostManager().getInbox(user).getMessageCount(), address);
		}
		MimeMessage mail = greenMail.getReceivedMessages()[0];
		assertEquals("to@to.test", mail.getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals("cc@cc.test", mail.getRecipients(Message.RecipientType.CC)[0].toString());
		// BCC receivers get the mail, but no BCC header is written into it.
		assertNull(mail.getRecipients(Message.RecipientType.BCC));
		assertEquals("Report", mail.getSubject());
		Multipart parts = (Multipart) mail.getContent();
		// Two parts: the attachment first, named with REPORT_FILE_TITLE, a space and the file's
		// own name, and the text last.
		assertEquals(2, parts.getCount());
		assertEquals(Constants.REPORT_FILE_TITLE + " report.txt", parts.getBodyPart(0).getFileName());
		assertEquals(Part.ATTACHMENT, parts.getBodyPart(0).getDisposition());
		assertEquals("See the report.", text(mail));
	}

	@Test
	void postMailFailuresComeOutAsMessagingException() throws Exception {
		// An unparsable address and an attachment path with no file both fail as
		// MessagingException, and nothing reaches the server.
		assertThrows(MessagingException.class, () -> mailTo(new String[] { "not an address" }, null).postMail());
		String missing = folder.resolve("missing.txt").toString();
		assertThrows(MessagingException.class, () -> mailTo(new String[] { "to@to.test" }, missing).postMail());
		assertEquals(0, greenMail.getReceivedMessages().length);
	}

	@Test
	void adminMailGoesAsTheSettingsSayAndFailsWithoutSmtpServer() throws Exception {
		assertTrue(new MailService().sendAdminEmail("HSM down"));
		MimeMessage mail = greenMail.getReceivedMessages()[0];
		assertEquals("hsm@localhost", mail.getFrom()[0].toString());
		assertEquals("admin@localhost", mail.getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals("HSM can't be reached", mail.getSubject());
		// The text is the message from the settings, a newline, then the argument.
		assertEquals("The HSM could not be reached from this host.\nHSM down", text(mail));

		// With the server stopped, sendAdminEmail reports failure by returning false rather than
		// throwing.
		greenMail.stop();
		assertFalse(new MailService().sendAdminEmail("HSM down"));
	}

	@Test
	void unreachableHsmThrowsAndMailsTheAdmin() throws Exception {
		int closedPort;
		// Binding port 0 picks a free port, and closing it leaves nothing listening there, so the
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// An empty IP with port 2500 and a refused local port must both end in the same exception
		// message.
		String[][] addresses = { { "", "2500" }, { "127.0.0.1", String.valueOf(closedPort) } };
		for (int i = 0; i < addresses.length; i++) {
			String ip = addresses[i][0];
			int port = Integer.parseInt(addresses[i][1]);
			IOException thrown = assertThrows(IOException.class, () -> new HSMHandler(folder.toString(), ip, port));
			assertEquals("Invalid Ip Address or Port Number", thrown.getMessage());

			MimeMessage[] mails = greenMail.getReceivedMessages();
			// GreenMail keeps mails across loop rounds, so round i expects i + 1 mails and checks
			// the newest.
			assertEquals(i + 1, mails.length);
			assertTrue(text(mails[i]).contains(" IP: " + ip + "\n Port: " + port + "\n"), text(mails[i]));
		}
	}

	private MailSender mailTo(String[] to, String attachment) {
		MailSender sender = new MailSender();
		sender.setSMTPServer("127.0.0.1");
		sender.setFrom("hsm@localhost");
		sender.setRecipientsTO(to);
		sender.setSubject("Report");
		sender.setMessage("See the report.");
		// A null attachment path gives no file list at all, which the bad-address case uses.
		sender.setFileName(attachment == null ? null : new String[] { attachment });
		return sender;
	}

	/** the text of the mail's last part */
	private static String text(MimeMessage mail) throws Exception {
		Multipart parts = (Multipart) mail.getContent();
		// Line breaks arrive as CRLF and are turned into LF, so expected texts can use \n.
		return ((String) parts.getBodyPart(parts.getCount() - 1).getContent()).replace("\r\n", "\n");
	}
}
