/*
 * Sends one alert email to the configured admin address with the configured subject and sender,
 * putting the configured message text above the given exception text, and returns false instead of
 * throwing when anything fails.
 */
package com.i2c.hsm;

import com.i2c.hsm.util.Constants;

public class MailService {

	public boolean sendAdminEmail(String exceptionMessage) {
		boolean status = true;
		MailSender mailObj = null;
		try {
			// Must come first: the MailSender constructor loads the Constants values read on the
			// following lines.
			mailObj = new MailSender();
			
			exceptionMessage = Constants.MESSAGE + "\n" + exceptionMessage;
			
			String[] reciepient = new String[1];
			reciepient[0] = Constants.RECIEPIENT;
			
			mailObj.setFrom(Constants.MAIL_REPORT_FROM);
			mailObj.setMessage(exceptionMessage);
			mailObj.setRecipientsTO(reciepient);
			mailObj.setSMTPServer(Constants.MAIL_SMTP);
			mailObj.setSubject(Constants.SUBJECT);

			mailObj.postMail();
		} catch (Exception ex) {
			status = false;
			ex.printStackTrace();
		}
		return status;
	}

}
