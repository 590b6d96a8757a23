/*
 * Builds and sends SMTP mail with JavaMail from JSON property objects, in three styles: one-shot
 * sends that open a new Session per call, a retry path that resends to valid-but-unsent addresses
 * and falls back from authenticated to unauthenticated sending, and a bulk path that keeps one
 * connected Transport in static fields and reuses it while the server settings match. Every
 * sending path first runs the domain guard, which can refuse a send depending on the product's
 * MAIL_DEV_MODE parameter. One-shot and bulk failures are logged and rethrown as a plain Exception
 * whose message comes from MailException.handleMailExceptions, while the retry path returns FALSE
 * instead. Bulk sends need a connection from createBulkMailMsgConnection, which sendBulkMailMsg
 * creates itself when it finds none.
 */
package com.calvodex.ads.fw.mail;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so the retry counter and the bulk connection fields are shared by every
 * caller in the JVM.
 */
public class MailAction {
	private static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * Incoming PRIORITY values are compared to these case-insensitively, but the headers carry the
	 * caller's own spelling, e.g. "high" is written as "high".
	 */
	public static final String PRIORITY_HIGH = "High";
	public static final String PRIORITY_LOW = "Low";
	
	/**
	 * Substring the domain guard looks for with contains, so it matches anywhere in an address,
	 * not only after the @.
	 */
	private static final String ZOHOCORP_DOMAIN = "zohocorp";
	/**
	 * Key of the product parameter read by the domain guard; its values NONE, TO and FROM change
	 * which addresses are checked.
	 */
	private static final String MAIL_DEV_MODE = "MAIL_DEV_MODE";
	/**
	 * Counts resends inside sendMail(Session, ...); sendMailWithRetry sets it to 0 before each
	 * attempt so that each attempt gets its own three resends.
	 */
	private static int retryCounter = 0;
	/**
	 * The transport, its session and the settings it was made from are set together in
	 * createBulkMailMsgConnection and read by sendBulkMailMsg.
	 */
	private static Transport bulkMailTransport;
	private static Session bulkMailsession;
	/**
	 * Compared field by field with incoming settings to decide whether the open bulk transport can
	 * be reused.
	 */
	private static JSONObject bulkMailserverProps = null;
	/**
	 * Number of reconnect-and-resend rounds in sendBulkMailMsg, capped at 3 and set back to 0 when
	 * that method exits.
	 */
	private static int bulkMailretryCount =0;
	
	/**
	 * Entry point method to send mail using the details from the properties passed as the
	 * parameters, with messages from the current resource bundle.
	 * The server properties should contain the following information:
	 * 
	 * SERVER_NAME - smtp server name
	 * PORT - smtp port
	 * FROM_MAIL_ID - From address used when the mail properties have none
	 * ADMIN_MAIL_ID - To address used when the mail properties have none
	 * USER_NAME - User name for smtp authentication
	 * PASSWORD - Password for smtp authentication
	 * 
	 * The mail properties should contain:
	 * 
	 * TO_ADDRESSES - To addresses to which the mail should be sent. 
	 * 				Addresses separated by commas
	 * SUBJECT - Subject of mail
	 * MESSAGE - Content of mail
	 * 
	 * @param mailProps Mail content parameters
	 * @param serverProps Mail server configuration parameters
	 * @throws Exception
	 */
	public static void sendMail(JSONObject mailProps, JSONObject serverProps) throws Exception {
		// The bundle is resolved from the I18N singleton at call time and is used only to turn a
		// failure into a message.
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		sendMail(mailProps, serverProps, rb);
	}
	
	/**
	 * Opens a new Session for each call and sends with Transport.send. SERVER_NAME, PORT, SUBJECT
	 * and MESSAGE are required, and getString throws on a missing key; that exception is caught
	 * below and rethrown in translated form.
	 */
	public static void sendMail(JSONObject mailProps, JSONObject serverProps, ADSResourceBundle rb) throws Exception {
		try {
			String mailServer = serverProps.getString("SERVER_NAME");
			String mailPort = serverProps.getString("PORT");
			// Absent optional keys become "" rather than null, so the null checks further down
			// always pass for these three values.
			String mailAuthenUser = serverProps.has("USER_NAME") ? serverProps.getString("USER_NAME") : "";
			String mailAuthenPwd = serverProps.has("PASSWORD") ? serverProps.getString("PASSWORD") : "";
			String securityType = serverProps.has("CONNECTION_SECURITY") ? serverProps.getString("CONNECTION_SECURITY") : "";
			boolean isHtmlFormat = false;
			// HTML is on if either object sets ENABLE_HTML_FORMAT to true; neither object can
			// switch it off once the other has enabled it.
			if((mailProps.has("ENABLE_HTML_FORMAT") && mailProps.getBoolean("ENABLE_HTML_FORMAT"))||
					( serverProps.has("ENABLE_HTML_FORMAT") && serverProps.getBoolean("ENABLE_HTML_FORMAT"))){
				isHtmlFormat = true;
			}
			
			// Mail properties take precedence; e.g. with no TO_ADDRESSES the mail goes to the
			// server's ADMIN_MAIL_ID.
			String fromAddress = mailProps.has("FROM_MAIL_ID") ? mailProps.getString("FROM_MAIL_ID") :  serverProps.getString("FROM_MAIL_ID");
			String toAddress = mailProps.has("TO_ADDRESSES") ? mailProps.getString("TO_ADDRESSES") : serverProps.getString("ADMIN_MAIL_ID");
			String subject = mailProps.getString("SUBJECT");
			String message = mailProps.getString("MESSAGE");
			String attType = mailProps.has("ATTACHMENT_TYPE") ? mailProps.getString("ATTACHMENT_TYPE") : ""; 
			
			// The guard runs before any network work; the exception message is a resource key that
			// the handler in the catch block translates.
			if(checkZohoDomain(toAddress,fromAddress)){
            	out.log(Level.INFO, "zohocorp exists among domain names -- Set MAIL_DEV_MODE param to FROM,TO or NONE");
            	throw new SendFailedException("ads.admin.mail_properties.mail_props_excep.contains_zohocorp");
            }

			Properties systemProps = System.getProperties();
			// Works on a clone so the smtp keys set for this call do not change the JVM-wide
			// system properties seen by other sessions.
			Properties properties = (Properties) systemProps.clone();
			properties.put("mail.smtp.host", mailServer);
			properties.put("mail.smtp.port", mailPort);
			// With sendpartial on, a message with some invalid recipients still goes to the valid
			// ones, and a SendFailedException reports the rest.
			properties.put("mail.smtp.sendpartial", "true");

			Session session = null;
			boolean authRequired = false;
			properties.put("mail.smtp.auth", "false");
			// Authentication is enabled when either credential is non-empty; e.g. user "a" with
			// password "" still sets mail.smtp.auth to true.
			if (mailAuthenUser != null && mailAuthenPwd != null && (!mailAuthenUser.equals("") || !mailAuthenPwd.equals(""))) {
				properties.put("mail.smtp.auth", "true");
				authRequired = true;
			}
			
			// SSL uses implicit TLS through a socket factory on the same port, and fallback false
			// stops a retry over a plain socket. TLS makes STARTTLS mandatory, so a server without
			// it fails. Any other value, including "", connects in plain text.
			if ("SSL".equalsIgnoreCase(securityType)) {
				properties.put("mail.smtp.socketFactory.port", mailPort);
				properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
				properties.put("mail.smtp.socketFactory.fallback", "false");
			} else if("TLS".equalsIgnoreCase(securityType)) {
				properties.put("mail.smtp.starttls.enable","true");
				properties.put("mail.smtp.starttls.required", "true");
			}
			// Session.getInstance builds a new session for this call; the authenticator is
			// attached only when authentication was enabled above.
			if (authRequired) {
				Authenticator auth = new SMTPAuthenticator(mailAuthenUser, mailAuthenPwd);
				session = Session.getInstance(properties, auth);
			} else {
				session = Session.getInstance(properties);
			}
			
			session.setDebug(false);
			MimeMessage mess = new MimeMessage(session);
			
			/* ==========================================
			Set recipients mail Id
			============================================*/
			if(toAddress !=null) {
				String[] to = toAddress.split(",");
				InternetAddress[] toInternetAddress = new InternetAddress[to.length];
				for (int i = 0; i < to.length; i++) {
					toInternetAddress[i] = new InternetAddress(to[i].trim());
				}
				mess.setRecipients(Message.RecipientType.TO, toInternetAddress);
				
			}
			
			/*========================================
			Set from mail id
			=========================================*/
			if (fromAddress != null && !fromAddress.equals("")) {
				mess.setFrom(new InternetAddress(fromAddress));
			}
			
			// Values other than High or Low, in any case, are ignored and no priority headers are
			// written.
			if(mailProps.has("PRIORITY")) {
				String priority = mailProps.get("PRIORITY").toString();
				if(priority.equalsIgnoreCase(PRIORITY_HIGH) || priority.equalsIgnoreCase(PRIORITY_LOW)) {
					mess.setHeader("Importance", priority);
					mess.setHeader("X-Priority", priority); 
				}
			}
			// This plain body is used when there is no attachment; the attachment branch replaces
			// it with a multipart.
			String type = isHtmlFormat ? "text/html;charset=UTF-8" : "text/plain;charset=UTF-8";
			mess.setContent(message, type);

			/* ==========================================
			Set CC recipients mail Id
			============================================*/
			if(mailProps.has("CC_ADDRESS")) {
				// CC_ADDRESS must hold a Java String[] stored in the JSONObject; a JSONArray or a
				// comma-separated string fails the cast and the send.
				String[] cc = (String[])mailProps.get("CC_ADDRESS");
				InternetAddress[] ccInternetAddress = new InternetAddress[cc.length];
				for (int i = 0; i < cc.length; i++) {
					ccInternetAddress[i] = new InternetAddress(cc[i].trim());
				}
				mess.setRecipients(Message.RecipientType.CC, ccInternetAddress);
				
			}
			// Any ATTACHMENT_TYPE makes the body the first part of a multipart, with the files
			// added after it.
			if (attType != null && !attType.equals("")) {
				BodyPart messageBodyPart = new MimeBodyPart();
				messageBodyPart.setContent(message,type);
				Multipart multipart = new MimeMultipart();
				multipart.addBodyPart(messageBodyPart);

				// DIRECTORY_PATH and FILE_NAME are both required once ATTACHMENT_TYPE is set, even
				// for ZIP, which does not use FILE_NAME.
				String dir = mailProps.getString("DIRECTORY_PATH");
				String file = mailProps.getString("FILE_NAME");
				
				// FILE scans the directory and attaches every entry whose name equals FILE_NAME
				// ignoring case; with no match the mail carries only the body.
				if (attType.equalsIgnoreCase("FILE")){
					File cpFile = new File(dir);
					File[] fList = cpFile.listFiles();
					for (int i = 0; i < fList.length; i++) {
						String attachName = fList[i].getName();
						if (attachName.equalsIgnoreCase(file)){
							messageBodyPart = new MimeBodyPart();
							FileDataSource source = new FileDataSource(fList[i]);
							messageBodyPart.setDataHandler(new DataHandler(source));
							messageBodyPart.setFileName(attachName);
							multipart.addBodyPart(messageBodyPart);
						}
					}
				} else if (attType.equalsIgnoreCase("ZIP")) {
					String attachmentName = mailProps.has("ATTACHMENT_NAME") ? mailProps.getString("ATTACHMENT_NAME") + ".ZIP" : "REPORTS.ZIP";
					messageBodyPart = new MimeBodyPart();
					FileDataSource source = new FileDataSource(dir);
					messageBodyPart.setDataHandler(new DataHandler(source));
					messageBodyPart.setFileName(attachmentName);
					multipart.addBodyPart(messageBodyPart);
				}
				mess.setContent(multipart);
			}
			
			mess.setSentDate(new java.util.Date());
			// The subject is encoded as UTF-8, matching the charset of the body.
			mess.setSubject(subject,"UTF-8");
			// Points the context class loader at the one that loaded the JavaMail classes, so
			// JavaMail lookups made during the send resolve there; the previous loader is not
			// restored.
			Thread.currentThread().setContextClassLoader(mess.getClass().getClassLoader());
			// Transport.send opens a connection, sends and closes it on every call.
			Transport.send(mess);
		} catch (Exception e) {
			// Any failure is logged and replaced by a new Exception that carries only the
			// translated message, with the original not attached as its cause.
			out.log(Level.INFO," ",e);
			String exception = MailException.handleMailExceptions(e, rb);
			throw new Exception(exception);
		}
	}
	
	/**
	 * Both overloads below fetch the stored server settings from MailHandler on every call.
	 */
	public static void sendMail(JSONObject mailProps) throws Exception {
		sendMail(mailProps, MailHandler.getMailSettings());
	}
	
	public static void sendMail(JSONObject mailProps, ADSResourceBundle rb) throws Exception {
		sendMail(mailProps,MailHandler.getMailSettings(),rb);
	}
	
	/**
	 * Builds a MailThread from the mail properties and the current settings and calls its start;
	 * only failures raised while doing so reach this catch block.
	 */
	public static void sendBulkMail(JSONObject mailProps) throws Exception {
		try {
			MailThread mail = new MailThread(mailProps, MailHandler.getMailSettings());
			mail.start();
		} catch (Exception e) {
			out.log(Level.INFO," ",e);
			throw new Exception(e);
		}
	}
	/**
	 * JavaMail calls getPasswordAuthentication when the server asks for credentials; if either
	 * value is null it returns null and no credentials are offered.
	 */
	private static class SMTPAuthenticator extends javax.mail.Authenticator {
		private String userName = null;
		private String password = null;

		public SMTPAuthenticator(String userName, String password) {
			this.userName = userName;
			this.password = password;
		}
		public PasswordAuthentication getPasswordAuthentication() {
			if (userName != null && password != null) {
				return new PasswordAuthentication(userName, password);
			}
			return null;
		}
	}
	
	/**
	 * Sends the mail first with smtp authentication (when credentials are given)
	 * and, if that fails, again without authentication.
	 * 
	 * @param json Mail server settings and mail content
	 * @return whether the mail was sent
	 */
	public static Boolean sendMailWithRetry(JSONObject json)
	{
		// The result starts as FALSE and stays FALSE when any step throws.
		Boolean msgSend= Boolean.FALSE;
		try{
			// Values are cast to String, so a non-string JSON value such as a numeric PORT throws,
			// and the method returns FALSE.
			String host =json.has("SERVER_NAME")? (String)json.get("SERVER_NAME") : "";
			String from =json.has("FROM_MAIL_ID")? (String)json.get("FROM_MAIL_ID") : "";
			String port =json.has("PORT")? (String)json.get("PORT") : "25";
			String mailusername = json.has("USER_NAME")? (String)json.get("USER_NAME") : null;
            String mailpassword = json.has("PASSWORD")? (String)json.get("PASSWORD") : null;
            String usetls = (json.has("CONNECTION_SECURITY")? true : false)? (String)json.get("CONNECTION_SECURITY") : "";
            // MAIL_IDS must hold a java.util.ArrayList object, not a JSONArray.
            ArrayList mailIds = json.has("MAIL_IDS")? (ArrayList)json.get("MAIL_IDS") : new ArrayList();
            
            String subject = null;
            
            String message = null;

            if (json != null)
            {
              // MAIL_SUBJECT and MAIL_CONTENT are required; get throws when either is absent.
              subject = (String)json.get("MAIL_SUBJECT");
              message = (String)json.get("MAIL_CONTENT");
            }
			// This works on a copy of the JVM-wide system properties, so the settings of this call
			// do not leak into other sessions. Each branch below still removes the keys of the
			// other security modes.
			Properties prop = (Properties) System.getProperties().clone();
			prop.put("mail.smtp.host", host);
			prop.put("mail.smtp.port",port);
			// "none" or "" means plain text, "tls" means STARTTLS, and any other value selects the
			// SSL socket factory on the same port.
			if ((!usetls.equalsIgnoreCase("none")) && (!usetls.equalsIgnoreCase("")))
			{
				if (usetls.equalsIgnoreCase("tls"))
				{
					prop.put("mail.smtp.starttls.enable","true");
					prop.put("mail.smtp.starttls.required", "true");
					prop.remove("mail.smtp.socketFactory.port");
					prop.remove("mail.smtp.socketFactory.class");
					prop.remove("mail.smtp.socketFactory.fallback");
				}
				else
				{
					prop.put("mail.smtp.socketFactory.port", port);
					prop.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
					prop.put("mail.smtp.socketFactory.fallback", "false");
					prop.remove("mail.smtp.starttls.enable");
					prop.remove("mail.smtp.starttls.required");
				}
			}
			else
			{
				prop.remove("mail.smtp.starttls.enable");
				prop.remove("mail.smtp.starttls.required");
				prop.remove("mail.smtp.socketFactory.port");
				prop.remove("mail.smtp.socketFactory.class");
				prop.remove("mail.smtp.socketFactory.fallback");
			} 
			
			MimeBodyPart messageBodyPart = new MimeBodyPart();
            // The body uses the platform file.encoding rather than UTF-8, and the same multipart
            // is reused by both attempts below.
            messageBodyPart.setText(message, System.getProperty("file.encoding"));
            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(messageBodyPart);
            // The authenticator is built unconditionally but is handed only to the authenticated
            // session.
            Authenticator auth = new SMTPAuthenticator(mailusername,mailpassword);
    				
            Session ses1 = null;
    		// The first attempt authenticates when either credential is non-empty; if both are
    		// empty it is skipped.
    		if (mailusername != null && mailpassword != null && (!mailusername.equals("") || !mailpassword.equals("")))
    		{
    			prop.put("mail.smtp.auth", "true");
    			ses1 = javax.mail.Session.getInstance(prop, auth);
    		    retryCounter = 0;
    		    msgSend = sendMail(ses1, from, mailIds, subject, multipart);
    		}
    		// Runs when the authenticated attempt returned FALSE or was skipped. Setting auth to
    		// false overrides the true put on the same properties object, e.g. when a server
    		// rejects the credentials the mail is tried again without logging in.
    		if (!msgSend)
    		{
    			prop.put("mail.smtp.auth", "false");
    			ses1 = javax.mail.Session.getInstance(prop);
    			retryCounter = 0;
    			msgSend = sendMail(ses1, from, mailIds, subject, multipart);
    		}
		}
		catch (Exception e)
		{
		// Setup failures, such as missing keys or bad casts, are printed and reported as FALSE
		// instead of being thrown.
		e.printStackTrace();
		msgSend=Boolean.FALSE;
		}
		return msgSend;
		
	}
	
	/**
	 * Sends the multipart content to the given mail ids. On failure the mail is
	 * resent to the valid unsent addresses, up to three times.
	 * 
	 * @param ses1 mail session
	 * @param from from address
	 * @param mailIds to addresses
	 * @param subject subject of mail
	 * @param multipart content of mail
	 * @return whether the mail was sent on this attempt
	 */
	public static Boolean sendMail(Session ses1, String from, ArrayList mailIds, String subject, Multipart multipart)
	{
	    // A guard refusal returns FALSE without throwing, so sendMailWithRetry then runs its
	    // unauthenticated attempt, which meets the same guard.
	    if(checkZohoDomain(mailIds,from)){
	    	out.log(Level.INFO, "zohocorp exists among domain names -- Set MAIL_DEV_MODE param to FROM, TO or NONE");
	    	return Boolean.FALSE;
	    }
		 
	    ArrayList toAddrList = new ArrayList();
	    InternetAddress addr;
	    // Each id is trimmed and parsed; unparsable ids are printed and dropped, so the mail goes
	    // to the rest.
	    for (int i=0;i<mailIds.size();i++)
	    {
			 try
			 {
				 addr  = new InternetAddress(((String)mailIds.get(i)).trim());
				 toAddrList.add(addr);
			 }
			 catch (Exception e)
			 {
      	      e.printStackTrace();	
			 }
	    }
	    
	    try
	    {
	    	// A new message is built on every call, including resends, from the shared multipart.
	    	MimeMessage msg = new MimeMessage(ses1);
	    	msg.setFrom(new InternetAddress(from));
	    	InternetAddress[] toInternetAddress = new InternetAddress[toAddrList.size()];
	    	for (int i = 0; i < toAddrList.size(); i++)
	    	{
	    		toInternetAddress[i] = (InternetAddress)toAddrList.get(i);
	    	}
	    	msg.setRecipients(Message.RecipientType.TO, toInternetAddress);
	    	// The subject uses the platform file.encoding, matching the body set in
	    	// sendMailWithRetry.
	    	msg.setSubject(subject, System.getProperty("file.encoding"));
	    	msg.setSentDate(new java.util.Date());
	    	msg.setContent(multipart);
	    	msg.setSentDate(new java.util.Date());
	    	Transport.send(msg);
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	      // Returns the valid unsent addresses; for any exception that is not a
	      // SendFailedException the list is empty, so no resend happens.
	      ArrayList validMailIds = handleSendFailedException(e);
	      // Only the valid unsent addresses reported by a SendFailedException are retried, up to
	      // three resends after the first try. The resend's result is returned; without a resend
	      // this call returns FALSE.
	      if(validMailIds!=null && !validMailIds.isEmpty() && retryCounter < 3){
	    	  retryCounter += 1;
	    	  // Resends only to the reported addresses, e.g. a first failure reporting two valid
	    	  // unsent ids raises the counter to 1 and mails just those two.
	    	  return sendMail(ses1,from,validMailIds,subject,multipart);
	      }
	      return Boolean.FALSE;
	    }
	    return Boolean.TRUE;
	}

    /**
    * Collects the valid but unsent addresses from a failed send.
    * 
    * @param mex exception thrown while sending
    * @return valid unsent mail ids
    */
    private static ArrayList handleSendFailedException(Exception mex)
    {
    	boolean resend = false;
    	ArrayList validMailIds = new ArrayList();
    	Exception ex = mex;
    	// Only a SendFailedException adds addresses; the other branches only print the exception.
    	do {
    		if ((ex instanceof SendFailedException))
    		{
    			StringBuffer error = new StringBuffer();
    			SendFailedException sfex = (SendFailedException)ex;
    			Address[] invalid = sfex.getInvalidAddresses();
    			if (invalid != null) {
    				error.append("    ** Invalid Addresses");
    				for (int i = 0; i < invalid.length; i++) {
    					error.append("         " + invalid[i]);
    				}
    			}
    			Address[] validUnsent = sfex.getValidUnsentAddresses();
    			if (validUnsent != null) {
    				error.append("\n    ** Valid Unsent Addresses");
    				for (int i = 0; i < validUnsent.length; i++) {
    					error.append("         " + validUnsent[i]);
    					// Addresses are turned back into strings so the list can go straight into
    					// sendMail's parsing loop.
    					validMailIds.add(validUnsent[i].toString());
    				}
    				if (!resend && validUnsent.length > 0) {
    					resend = true;
    				}
    			}
    			Address[] validSent = sfex.getValidSentAddresses();
    			if (validSent != null)
    			{
    				error.append("\n    ** Valid Sent Addresses");
    				for (int i = 0; i < validSent.length; i++) {
    					error.append("         " + validSent[i]);
    				}
    			}
    			if ((validUnsent == null) && (validSent == null) && (invalid == null) && (sfex.getMessage().indexOf("Could not connect to SMTP host")!= -1))
    			{
    				if (!resend) resend = true;
    			}
    		}
    		if ((ex instanceof MessagingException)) {
    			ex = ((MessagingException)ex).getNextException();
    			ex = null;
    		} else if ((ex instanceof IOException)) {
    			ex.printStackTrace();
    			if (!resend) resend = true;
    			ex = null;
    		} else {
    			ex.printStackTrace();
    			ex = null;
    		}
    	} while (ex != null);
    	return validMailIds;
    }
    
    /**
     * Synchronized on the class, so two callers cannot rebuild the shared connection at once.
     * Server name, port, user, security type and password are compared ignoring case to decide
     * reuse.
     */
    public static synchronized void createBulkMailMsgConnection(JSONObject serverProps) throws Exception {
		try {
			String mailServer = serverProps.getString("SERVER_NAME");
			String mailPort = serverProps.getString("PORT");
			String mailAuthenUser = serverProps.has("USER_NAME") ? serverProps.getString("USER_NAME") : "";
			String mailAuthenPwd = serverProps.has("PASSWORD") ? serverProps.getString("PASSWORD") : "";
			String securityType = serverProps.has("CONNECTION_SECURITY") ? serverProps.getString("CONNECTION_SECURITY") : "";
			// Starts true so the first call, with no saved settings, always connects.
			boolean isChangeConnection = true;
			if(bulkMailserverProps != null){
				String bulkMailAuthenUser = bulkMailserverProps.has("USER_NAME") ? bulkMailserverProps.getString("USER_NAME") : "";
				String bulkMailAuthenPwd = bulkMailserverProps.has("PASSWORD") ? bulkMailserverProps.getString("PASSWORD") : "";
				String bulkSecurityType = bulkMailserverProps.has("CONNECTION_SECURITY") ? bulkMailserverProps.getString("CONNECTION_SECURITY") : "";
				if(serverProps.getString("SERVER_NAME").equalsIgnoreCase(bulkMailserverProps.getString("SERVER_NAME")) &&
						serverProps.getString("PORT").equalsIgnoreCase(bulkMailserverProps.getString("PORT")) &&
						mailAuthenUser.equalsIgnoreCase(bulkMailAuthenUser) &&
						securityType.equalsIgnoreCase(bulkSecurityType) &&
						mailAuthenPwd.equalsIgnoreCase(bulkMailAuthenPwd)){
					isChangeConnection = false;
				}
			}
			// Rebuilds when there is no transport, it has disconnected, or the settings differ.
			// Closing the previous transport is left to the caller; sendBulkMailMsg closes it
			// before calling here.
			if(bulkMailTransport == null || !bulkMailTransport.isConnected() || isChangeConnection){
				bulkMailsession = null;
				// Recorded before connecting, so later comparisons use these settings even if
				// connect below throws.
				bulkMailserverProps = serverProps;
				boolean authRequired = false;
				Properties systemProps = System.getProperties();
				Properties properties = (Properties) systemProps.clone();
				properties.put("mail.smtp.host", mailServer);
				properties.put("mail.smtp.port", mailPort);
				// Same property set as the one-shot sendMail: partial sends, optional
				// authentication, and SSL or STARTTLS by CONNECTION_SECURITY.
				properties.put("mail.smtp.sendpartial", "true");
				properties.put("mail.smtp.auth", "false");

				if (mailAuthenUser != null && mailAuthenPwd != null && (!mailAuthenUser.equals("") || !mailAuthenPwd.equals(""))) {
					properties.put("mail.smtp.auth", "true");
					authRequired = true;
				}
				if ("SSL".equalsIgnoreCase(securityType)) {
					properties.put("mail.smtp.socketFactory.port", mailPort);
					properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
					properties.put("mail.smtp.socketFactory.fallback", "false");
				} else if("TLS".equalsIgnoreCase(securityType)) {
					properties.put("mail.smtp.starttls.enable","true");
					properties.put("mail.smtp.starttls.required", "true");
				}
				if (authRequired) {
					Authenticator auth = new SMTPAuthenticator(mailAuthenUser, mailAuthenPwd);
					bulkMailsession = Session.getInstance(properties, auth);
				} else {
					bulkMailsession = Session.getInstance(properties);
				}
				
				bulkMailsession.setDebug(false);
				// connect() without arguments takes host and port from the session properties and
				// credentials from its authenticator; the connection stays open across later
				// sends.
				bulkMailTransport = bulkMailsession.getTransport("smtp");
				bulkMailTransport.connect();
				out.log(Level.INFO,"Create new Bulk mail connection...");
			}
		} catch (Exception e) {
			out.log(Level.INFO," ",e);
			// Translated with the handler overload that takes no resource bundle.
			String exception = MailException.handleMailExceptions(e);
			throw new Exception(exception);
		}
	}
    
    /**
     * Sends over the shared transport when it is connected and built from matching settings;
     * otherwise it closes it, reconnects and calls itself again, for at most three rounds.
     */
    public static void sendBulkMailMsg(JSONObject mailProps, JSONObject serverProps) throws Exception {
		try {
			String fromAddress = mailProps.has("FROM_MAIL_ID") ? mailProps.getString("FROM_MAIL_ID") :  serverProps.getString("FROM_MAIL_ID");
			// Unlike sendMail there is no ADMIN_MAIL_ID fallback; without TO_ADDRESSES the list
			// defaults to "".
			String toAddress = mailProps.has("TO_ADDRESSES") ? mailProps.getString("TO_ADDRESSES") : "";
			String subject = mailProps.getString("SUBJECT");
			String message = mailProps.getString("MESSAGE");
			String attType = mailProps.has("ATTACHMENT_TYPE") ? mailProps.getString("ATTACHMENT_TYPE") : ""; 
			// IMG_CONTENT is the path prefix of image sources in the HTML body that are turned
			// into inline attachments.
			String imgContent = mailProps.has("IMG_CONTENT") ? mailProps.getString("IMG_CONTENT") : "";
			if(checkZohoDomain(toAddress,fromAddress)){
            	out.log(Level.INFO, "zohocorp exists among domain names -- Set MAIL_DEV_MODE param to FROM , TO or NONE");
            	throw new SendFailedException("ads.admin.mail_properties.mail_props_excep.contains_zohocorp");//No I18N
            }
			boolean isChangeConnection = true;
			boolean isHtmlFormat = false;
			String mailAuthenUser = serverProps.has("USER_NAME") ? serverProps.getString("USER_NAME") : "";
			String mailAuthenPwd = serverProps.has("PASSWORD") ? serverProps.getString("PASSWORD") : "";
			String securityType = serverProps.has("CONNECTION_SECURITY") ? serverProps.getString("CONNECTION_SECURITY") : "";
			if((mailProps.has("ENABLE_HTML_FORMAT") && mailProps.getBoolean("ENABLE_HTML_FORMAT"))||
					( serverProps.has("ENABLE_HTML_FORMAT") && serverProps.getBoolean("ENABLE_HTML_FORMAT"))){
				isHtmlFormat = true;
			}
			if(bulkMailserverProps != null){
				String bulkMailAuthenUser = bulkMailserverProps.has("USER_NAME") ? bulkMailserverProps.getString("USER_NAME") : "";
				String bulkMailAuthenPwd = bulkMailserverProps.has("PASSWORD") ? bulkMailserverProps.getString("PASSWORD") : "";
				String bulkSecurityType = bulkMailserverProps.has("CONNECTION_SECURITY") ? bulkMailserverProps.getString("CONNECTION_SECURITY") : "";
				if(serverProps.getString("SERVER_NAME").equalsIgnoreCase(bulkMailserverProps.getString("SERVER_NAME")) &&
						serverProps.getString("PORT").equalsIgnoreCase(bulkMailserverProps.getString("PORT")) &&
						mailAuthenUser.equalsIgnoreCase(bulkMailAuthenUser) &&
						securityType.equalsIgnoreCase(bulkSecurityType) &&
						mailAuthenPwd.equalsIgnoreCase(bulkMailAuthenPwd)){
					isChangeConnection = false;
				}
			}
			// This condition mirrors the rebuild test in createBulkMailMsgConnection, so a send
			// happens only where no rebuild would be needed.
			if(bulkMailTransport != null && bulkMailTransport.isConnected() && !isChangeConnection){
				bulkMailretryCount = 0;
				Message mess = new MimeMessage(bulkMailsession);

				InternetAddress[] toInternetAddress = null;
				/* ==========================================
				Set recipients mail Id
				============================================*/
				if(toAddress !=null) {
					String[] to = toAddress.split(",");
					toInternetAddress = new InternetAddress[to.length];
					for (int i = 0; i < to.length; i++) {
						toInternetAddress[i] = new InternetAddress(to[i].trim());
					}
					mess.setRecipients(Message.RecipientType.TO, toInternetAddress);

				}

				/*========================================
				Set from mail id
				=========================================*/
				if (fromAddress != null && !fromAddress.equals("")) {
					mess.setFrom(new InternetAddress(fromAddress));
				}

				if(mailProps.has("PRIORITY")) {
					String priority = mailProps.get("PRIORITY").toString();
					if(priority.equalsIgnoreCase(PRIORITY_HIGH) || priority.equalsIgnoreCase(PRIORITY_LOW)) {
						mess.setHeader("Importance", priority);
						mess.setHeader("X-Priority", priority); 
					}
				}
				String type = isHtmlFormat ? "text/html;charset=UTF-8" : "text/plain;charset=UTF-8";
				// Here FILE_NAME is a JSONArray of objects with SERVER_FILE_NAME and optional
				// ATTACHMENT_TYPE and CLIENT_FILE_NAME; inline images add entries to it.
				JSONArray fileArray = mailProps.has("FILE_NAME") ? (JSONArray)mailProps.get("FILE_NAME") : new JSONArray();
				// Inline images: point img sources at content ids and attach the image files
				if(!imgContent.equals("")){
					String pattern1 = "<img src=\""+imgContent+"\\";
					
					String pattern2 = "\"";
					
					// With IMG_CONTENT "/img", the body text <img src="/img\logo.png"> gives group
					// "logo.png"; the quoted path becomes "cid:logo.png" and one IMAGE entry is
					// added. The matcher runs over the original text, and the contains check skips
					// an image already replaced, so a repeated image is attached once.
					Pattern p = Pattern.compile(Pattern.quote(pattern1) +"(.*?)"+Pattern.quote(pattern2));
					
					Matcher m = p.matcher(message);
					while (m.find())
					{
						
						String replaceContent = "\""+imgContent+"\\"+m.group(1)+pattern2;
						String replaceWith = "\"cid:"+m.group(1)+"\"";
						if(message.contains(replaceContent)){
							JSONObject imgFiles = new JSONObject();
							message = message.replace(replaceContent,replaceWith);
							imgFiles.put("SERVER_FILE_NAME",m.group(1));
							imgFiles.put("ATTACHMENT_TYPE","IMAGE");
							fileArray.put(imgFiles);
						}
					}
				}
				
				// This body stands only when there are no attachments; with an ATTACHMENT_TYPE the
				// multipart below replaces it.
				mess.setContent(message, type);

				/* ===========================================
				Set CC recipients mail Id
				==============================================*/
				if(mailProps.has("CC_ADDRESS")) {
					String[] cc = (String[])mailProps.get("CC_ADDRESS");
					InternetAddress[] ccInternetAddress = new InternetAddress[cc.length];
					for (int i = 0; i < cc.length; i++) {
						ccInternetAddress[i] = new InternetAddress(cc[i].trim());
					}
					mess.setRecipients(Message.RecipientType.CC, ccInternetAddress);

				}
				// The multipart is always built but is used only when ATTACHMENT_TYPE is set.
				BodyPart messageBodyPart = new MimeBodyPart();
				messageBodyPart.setContent(message,type);
				Multipart multipart = new MimeMultipart();
				multipart.addBodyPart(messageBodyPart);

				// DIRECTORY_PATH is required on this path even when nothing is attached.
				String dir = mailProps.getString("DIRECTORY_PATH");
				if (attType != null && !attType.equals("") && fileArray != null){

					boolean zipAttached = false;
					for(int j=0; j<fileArray.length(); j++){
						JSONObject fileObj = (JSONObject)fileArray.get(j);
						// A per-file ATTACHMENT_TYPE overrides the message-level one, which is how
						// inline images keep the IMAGE type.
						String attachType = fileObj.has("ATTACHMENT_TYPE") ? fileObj.getString("ATTACHMENT_TYPE"): attType;
						String serverFileName = fileObj.getString("SERVER_FILE_NAME");
						if (attachType.equalsIgnoreCase("FILE") || attachType.equalsIgnoreCase("IMAGE")){
							File cpFile = new File(dir);
							File[] fList = cpFile.listFiles();
							// Matches server file names ignoring case; CLIENT_FILE_NAME, when
							// non-empty, is the name the recipient sees.
							for (File file: fList){
								
								String attachName = file.getName();
								if (attachName.equalsIgnoreCase(serverFileName)){
									if(fileObj.has("CLIENT_FILE_NAME") && fileObj.get("CLIENT_FILE_NAME") != null && !"".equals(fileObj.get("CLIENT_FILE_NAME"))){
										attachName = (String)fileObj.get("CLIENT_FILE_NAME");
									}
									messageBodyPart = new MimeBodyPart();
									FileDataSource source = new FileDataSource(file);
									messageBodyPart.setDataHandler(new DataHandler(source));
									// An inline part takes its subtype from the shown name's
									// extension, e.g. "logo.png" gives image/png, and its
									// Content-ID <logo.png> matches the cid: reference in the
									// body.
									if(attachType.equalsIgnoreCase("IMAGE")){
										String subtype =FilenameUtils.getExtension(attachName);
										messageBodyPart.addHeader("Content-Disposition", "inline;filename=" + attachName);
										messageBodyPart.addHeader("Content-Type","image/"+subtype);
										messageBodyPart.addHeader("Content-ID", "<"+serverFileName+">");
									}else{
										messageBodyPart.setFileName(attachName);
									}
									multipart.addBodyPart(messageBodyPart);
								}
							}

						} else if (attachType.equalsIgnoreCase("ZIP") && !zipAttached) {
							zipAttached = true;
							messageBodyPart = new MimeBodyPart();
							FileDataSource source = new FileDataSource(dir);
							messageBodyPart.setDataHandler(new DataHandler(source));
							messageBodyPart.setFileName("REPORTS.zip");
							multipart.addBodyPart(messageBodyPart);
						}
					}
					mess.setContent(multipart);
				}

				mess.setSentDate(new java.util.Date());
				mess.setSubject(subject);
				((MimeMessage) mess).saveChanges();
				Thread.currentThread().setContextClassLoader(mess.getClass().getClassLoader());
				// getAllRecipients covers both TO and CC recipients.
				bulkMailTransport.sendMessage(mess, mess.getAllRecipients());
			}else {
				// The count rises only when the settings match, i.e. the connection dropped, so a
				// change of settings does not use up a round. Once the count reaches 3 the method
				// returns without sending or throwing.
				if(bulkMailretryCount < 3) {
					if(!isChangeConnection){
						bulkMailretryCount += 1;
					}
					if(bulkMailTransport != null){
						bulkMailTransport.close();
						out.log(Level.INFO,"Close Bulk mail connection...");
					}
					createBulkMailMsgConnection(serverProps);
					// The nested call sends on the new connection, or reconnects again while
					// rounds remain.
					sendBulkMailMsg(mailProps, serverProps);

				}
			}

		} catch (Exception e) {
			out.log(Level.INFO," ",e);
			// Reset before rethrowing so the next message starts with a full set of reconnect
			// rounds.
			bulkMailretryCount = 0;
			String exception = MailException.handleMailExceptions(e);
			throw new Exception(exception);
		}
		bulkMailretryCount = 0;
	}
    
    /**
     * Returns true to block a send. NONE never blocks. Otherwise, a From address holding the
     * marker blocks at once unless the mode is TO. When checked, recipients block if any holds the
     * marker, but mode FROM skips that check. E.g. mode TO with a marked From checks only
     * recipients. A null mailIds, or any exception during the check, returns false and the send
     * goes ahead.
     */
    private static boolean checkZohoDomain(Object mailIds,String fromId) {
    	boolean inDevMode = false;
    	try {
    			String mailCheckParam = CommonUtil.getProductParamValue(MAIL_DEV_MODE);
    			if(mailIds != null && !(mailCheckParam !=null &&  mailCheckParam.equalsIgnoreCase("NONE"))){
    			if((mailCheckParam !=null &&  mailCheckParam.equalsIgnoreCase("TO")) || !fromId.contains(ZOHOCORP_DOMAIN)) {
    			if(!(mailCheckParam !=null && mailCheckParam.equalsIgnoreCase("FROM"))) {
    			// mailIds is either a comma-separated String or an ArrayList of Strings; any other
    			// type is not checked and allows the send.
    			if(mailIds instanceof String) {
    				String[] id = ((String)mailIds).split(",");
    				for(int i=0;i<id.length;i++) {
    					if(id[i].contains(ZOHOCORP_DOMAIN)) {
    						return true;
    					}
    				}
    			}
    			else if(mailIds instanceof ArrayList) {
    				 ArrayList ids = (ArrayList)mailIds;
    			        for(int i=0;i<ids.size();i++) {
    					if(((String)ids.get(i)).contains(ZOHOCORP_DOMAIN)) {
    						return true;
    					}
    				}
    			}
    			  }
    			}
    			else {
    				return true;
    			}
    			}
    		
    	}catch(Exception e) {
    		out.log(Level.INFO,"Exception while checking for zoho domain: ", e);
    		return inDevMode;
    	}
    	return inDevMode;
    }
}
