/*
 * Sends a plain-text email with optional file attachments over SMTP. The constructor reads mail
 * settings from a properties file into static fields of Constants, but postMail reads only the
 * instance fields, which callers fill through the setters before calling it. postMail builds a
 * MIME message from those fields, records each step to standard output and to a mail.log file,
 * sends it, and turns any failure into a MessagingException.
 */
package com.i2c.hsm;

import com.i2c.hsm.util.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailSender {

	/**
	 * Holds the settings file opened by loadMailInformation; postMail uses its own local File for
	 * each attachment.
	 */
	File            file;
    private String[] fileName;
	private String   from = "";
	private String   message = "";
	private String   smtpServer = "";
	private String   subject = "";
	private String   titleFile = null;
	private String   recipientsBCC[];
	private String   recipientsCC[];
	private String   recipientsTO[];
    private Properties prop;

	public MailSender() {
		// The leading slash resolves the settings file against the filesystem root rather than the
		// working directory.
		loadMailInformation("/mailSetting.ini");
	}
	
	/**
	 * Returns the part after the last platform separator, so "reports/a.csv" gives "a.csv" where
	 * the separator is "/"; null and separator-free names come back unchanged.
	 */
	public String getFileTitle(String fileName) {
		try {

			if (fileName != null) {
				if (fileName.indexOf(File.separator) > -1 )
					fileName = fileName.substring(fileName.lastIndexOf(File.separator) + 1, fileName.length());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileName;
	}

    /**
     * Any failure, such as a missing file, is printed and swallowed, so construction still
     * succeeds and the Constants fields keep their earlier values.
     */
    private void loadMailInformation(String fileName) {
        try {
            System.out.println(fileName);
            file = new File(fileName);
            System.out.println("path is : " + file.getAbsolutePath());
            FileInputStream fis = new FileInputStream(file);
            prop = new Properties();
            prop.load(fis);
            if (fis != null) {
                fis.close();
            }
            // A key absent from the file sets the matching Constants field to null.
            Constants.MAIL_REPORT_FROM = prop.getProperty("Mail_Report_From");
            Constants.RECIEPIENT = prop.getProperty("Mail_Report_Admin");
            Constants.MAIL_SMTP = prop.getProperty("Mail_SMTP");
            Constants.MESSAGE = prop.getProperty("Mail_Report_Admin_Message");
            Constants.SUBJECT = prop.getProperty("Mail_Report_Admin_Subject");
        } catch (Exception e) {
            System.out.println("Exception in loading database configuration informationn -->" + e);
            e.printStackTrace();
        }
    }   
	

	public void postMail() throws MessagingException {

		PrintWriter out = null;
		try {
            // The log file is overwritten on every call, and autoflush writes out each println at
            // once.
            out = new PrintWriter(new FileWriter("mail.log", false), true);
			boolean debug = false;

			Properties props = new Properties();
			props.put("mail.smtp.host", smtpServer);
			System.out.println("SMTP Server --->" + smtpServer);
			out.println("SMTP Server : " + smtpServer);

			// create some properties and get a Session of their own
			Session session = Session.getInstance(props, null);
			session.setDebug(debug);

			// create a message
			Message msg = new MimeMessage(session);

			// set the from and to address
			InternetAddress addressFrom = new InternetAddress(from);
			msg.setFrom(addressFrom);
			System.out.println("From Address : " + addressFrom);
			out.println("From Address : " + addressFrom);

			// recipientsTO must be set; if it is null the NullPointerException is caught below and
			// rethrown as a MessagingException. CC and BCC are optional, and null or empty arrays
			// skip those headers.
			InternetAddress[] addressTo = new InternetAddress[recipientsTO.length];
			for (int i = 0; i < recipientsTO.length; i++) {
				addressTo[i] = new InternetAddress(recipientsTO[i]);
				out.println("To addresse# + " + i + "  : " + addressTo[i]);
				System.out.println("To addresse# + " + i + "  : " + addressTo[i]);
			}

			if ((recipientsCC != null) && (recipientsCC.length > 0)) {
				InternetAddress[] addressCC = new InternetAddress[recipientsCC.length];
				for (int i = 0; i < recipientsCC.length; i++) {
					addressCC[i] = new InternetAddress(recipientsCC[i]);
					out.println("CC addresse# + " + i + "  : " + addressCC[i]);
					System.out.println("CC addresse# + " + i + "  : " + addressCC[i]);
				}

				msg.setRecipients(Message.RecipientType.CC, addressCC);
			}

			if ((recipientsBCC != null) && (recipientsBCC.length > 0)) {
				InternetAddress[] addressBCC = new InternetAddress[recipientsBCC.length];
				for (int i = 0; i < recipientsBCC.length; i++) {
					addressBCC[i] = new InternetAddress(recipientsBCC[i]);
					out.println("BCC addresse# + " + i + "  : " + addressBCC[i]);
					System.out.println("BCC addresse# + " + i + "  : " + addressBCC[i]);
				}

				msg.setRecipients(Message.RecipientType.BCC, addressBCC);
			}

			msg.setRecipients(Message.RecipientType.TO, addressTo);

			msg.addHeader("MyHeaderName", "myHeaderValue");
			msg.setSubject(subject);
			out.println("Subject : " + subject);
			System.out.println("Subject : " + subject);
			msg.setContent(message, "text/plain");
			out.println("Message : " + message);
			System.out.println("Message : " + message);
            String titleFileName  = "";
            String FullFileName = "";
			Multipart multipart = new MimeMultipart();

			// Each path becomes one attachment part named with Constants.REPORT_FILE_TITLE, a
			// space and the bare file name, and the file is not opened here but read through its
			// DataHandler when the message is written.
			if (fileName != null) {
				System.out.println("File Name Array : " + fileName.length);
				for (int i = 0; i < fileName.length ; i++) {
					FullFileName = fileName[i];
					titleFileName = Constants.REPORT_FILE_TITLE + " " + getFileTitle(FullFileName);
					System.out.println("Title File Name -->" + titleFileName);
					File file = new File(FullFileName);
					MimeBodyPart mbp2 = new MimeBodyPart();
					FileDataSource fds = new FileDataSource(file);
					DataHandler dh = new DataHandler(fds);
					mbp2.setFileName(titleFileName);
					mbp2.setDescription("Attached File:" + FullFileName);
					mbp2.setDisposition("attachment");
					mbp2.setDataHandler(dh);
					multipart.addBodyPart(mbp2);

				}

			}
			// create and fill the second message part
			MimeBodyPart mbp3 = new MimeBodyPart();
			mbp3.setText(message);
			multipart.addBodyPart(mbp3);
			// add the Multipart to the message
			msg.setContent(multipart);

			// send the message
			Transport.send(msg);
			out.println("Mail sent");
            System.out.println("Mail sent");
		} catch (Exception e) {
			// Every failure, including bad addresses and SMTP errors, is rethrown as a
			// MessagingException whose text holds the cause's toString, without chaining the
			// original exception.
			System.out.println("Error in Mail class :" + e.toString());
			throw new MessagingException("Error in sending Email -->" + e);
		} finally {
			// Closing here releases mail.log whether or not sending succeeded.
			if (out != null)
				out.close();
		}

	}

	public void setFileName(String[] fileName) {
		this.fileName = fileName;

	}

	public void setFileTitle(String fileTitle) {
		this.titleFile = fileTitle;

	}

	public void setFrom(String string) {
		from = string;

	}

	public void setMessage(String string) {
		message = string;

	}

	public void setRecipientsBCC(String[] strings) {
		recipientsBCC = strings;

	}

	public void setRecipientsCC(String[] strings) {
		recipientsCC = strings;

	}

	public void setRecipientsTO(String[] strings) {
		recipientsTO = strings;

	}

	public void setSMTPServer(String string) {
		smtpServer = string;

	}

	public void setSubject(String string) {
		subject = string;

	}

}
