package com.i2c.hsm.util;

/**
 * Names and settings shared by the HSM and mail classes. The mail fields are filled from the mail
 * settings file by MailSender, the log path by HSMHandler's constructors.
 */
public class Constants {

	/** level names that LogLevel.getLevel takes **/
	public static final String LOG_FINEST = "FINEST";
	public static final String LOG_WARNING = "WARNING";

	/** folder, under the caller's log path, that holds the log file **/
	public static final String LOG_FILE_FOLDER = "logs";

	/** folder the log file is written in, set by HSMHandler **/
	public static String LOG_FILE_PATH = null;

	/** HSM server settings: the resource and its keys **/
	public static final String CONFIGURATION_FILE = "/hsmServer.properties";
	public static final String SERVER_NAME = "HSM_IP";
	public static final String PORT_NAME = "HSM_PORT";
	public static String IP_ADDRESS = null;
	public static String PORT = null;

	/** mail settings, loaded by MailSender **/
	public static String MAIL_REPORT_FROM = null;
	public static String RECIEPIENT = null;
	public static String MAIL_SMTP = null;
	public static String MESSAGE = null;
	public static String SUBJECT = null;

	/** the first part of each mail attachment's name **/
	public static final String REPORT_FILE_TITLE = "HSM Report";
}
