/*
 * Stores outgoing mails as rows of the O365MailQueue table and sends them over SMTP from one
 * background thread. addToQueue writes the rows and raises a shared pending counter, waking the
 * thread through the sync monitor. run builds a JavaMail session from MailHandler settings and
 * loads the pending count. It then loops: it waits on sync, rebuilds the session when
 * updateSession asked for it or it is null, probes the server with a plain socket, and sends one
 * batch. sendMails reads up to 50 rows by priority then queue id, sends each, deletes the sent
 * rows and lowers the counter, and stopMailer clears isAlive and wakes the thread.
 */
package com.calvodex.o365.server.alert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.DBUtil;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.json.JSONObject;

public class AlertMailer extends Thread {

	public static Transport transport = null;
	public static String username = "";

	public static Session session = null;
	public static JSONObject serverProps = null;
	public static boolean isAlive = true;
	public static final AlertMailer INSTANCE = new AlertMailer();
	private static Object sync = new Object();
	/**
	 * Rows believed to be waiting in the queue table; read and changed only while holding sync,
	 * and the run loop waits while it is zero.
	 */
	private static Long pendingMailsCount = (long) 0;
	private static Logger logger = Logger.getLogger("O365Logger");
	public static boolean mailServerAvailable = true;
	/**
	 * Set by updateSession and cleared after a successful createConnection; while set, sendMails
	 * stops before its next send.
	 */
	private static boolean refreshSession = false;

	public static AlertMailer getInstance() {
		return INSTANCE;
	}

	public void run() {

		try {
			createConnection();
			// Seeds the counter from the queue table, so rows stored before this thread started
			// are sent without a new addToQueue call.
			queueChecker();
			while (isAlive) {
				synchronized (sync) {
					// A single check rather than a loop: any notify from addToQueue,
					// createConnection, updateSession or stopMailer lets one pass of the loop run.
					if (pendingMailsCount == 0 || AlertMailer.serverProps == null) {
						sync.wait();
					}
				}
				if (refreshSession == true || AlertMailer.session == null) {
					createConnection();
				}
				if (checkMailServer() && AlertMailer.session != null) {
					 sendMails();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void queueChecker() {
		synchronized (sync) {
			pendingMailsCount = (long) DBUtil.getCount("O365MailQueue", null);
		}
	}

	public static void stopMailer() {
		synchronized (sync) {
			AlertMailer.isAlive = false;
			sync.notify();
			try {
				// Keeps sync held for half a second after the notify, so the woken thread cannot
				// return from wait until this sleep ends.
				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void createConnection() {
		try {
			serverProps = MailHandler.getMailSettings();
			// Without SERVER_NAME nothing is built, and the session and transport stay as they
			// were.
			if (serverProps.has("SERVER_NAME")) {
				String mailServer = serverProps.getString("SERVER_NAME");
				String mailPort = serverProps.getString("PORT");
				String mailAuthenUser = (serverProps.has("USER_NAME")) ? serverProps.getString("USER_NAME") : "";
				String mailAuthenPwd = (serverProps.has("PASSWORD")) ? serverProps.getString("PASSWORD") : "";
				String securityType = (serverProps.has("CONNECTION_SECURITY"))
						? serverProps.getString("CONNECTION_SECURITY")
						: "";
				AlertMailer.session = null;
				boolean authRequired = false;
				Properties systemProps = System.getProperties();
				// Works on a copy, so the SMTP keys set below do not change the JVM-wide system
				// properties.
				Properties properties = (Properties) systemProps.clone();
				properties.put("mail.smtp.host", mailServer);
				properties.put("mail.smtp.port", mailPort);
				properties.put("mail.smtp.sendpartial", "true");
				properties.put("mail.smtp.auth", "false");
				// Authentication is switched on when either value is non-empty; for example, user
				// "a" with an empty password still gets an authenticator.
				if (mailAuthenUser != null && mailAuthenPwd != null
						&& (!mailAuthenUser.equals("") || !mailAuthenPwd.equals(""))) {
					properties.put("mail.smtp.auth", "true");
					authRequired = true;
				}
				// SSL opens an SSL socket directly on the configured port with no plain fallback;
				// TLS instead demands STARTTLS on a plain connection.
				if ("SSL".equalsIgnoreCase(securityType)) {
					properties.put("mail.smtp.socketFactory.port", mailPort);
					properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
					properties.put("mail.smtp.socketFactory.fallback", "false");
				} else if ("TLS".equalsIgnoreCase(securityType)) {
					properties.put("mail.smtp.starttls.enable", "true");
					properties.put("mail.smtp.starttls.required", "true");
				}
				if (authRequired) {
					Authenticator auth = new SMTPAuthenticator(mailAuthenUser, mailAuthenPwd);
					AlertMailer.session = Session.getInstance(properties, auth);
				} else {
					AlertMailer.session = Session.getInstance(properties);
				}
				AlertMailer.session.setDebug(false);
				// The previous transport is closed before being replaced, and a failure to close
				// is only printed.
				if (AlertMailer.transport != null) {
					try {
						AlertMailer.transport.close();
					} catch (MessagingException e) {
						e.printStackTrace();
					}
				}
				AlertMailer.transport = AlertMailer.session.getTransport("smtp");
				AlertMailer.transport.connect();
				refreshSession = false;
				synchronized (sync) {
					// Wakes the run loop once a new connection is ready.
					sync.notify();
				}
			}
		} catch (Exception e) {
			// A null session makes the run loop call createConnection again on its next pass; the
			// sleep spaces out repeated attempts.
			session = null;
			e.printStackTrace();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
	}

	public static void addToQueue(ArrayList msgs) throws Exception {
		if (serverProps == null) {
			serverProps = MailHandler.getMailSettings();
		}
		// When no mail server is configured, no rows are written and the counter is unchanged.
		if (serverProps.has("SERVER_NAME")) {
			DataObject mails = new WritableDataObject();
			for (int k = 0; k < msgs.size(); k++) {
				JSONObject msg = (JSONObject) msgs.get(k);
				Row mailRow = new Row("O365MailQueue");
				mailRow.set("TO_ADDRESSES", msg.opt("TO_ADDRESSES"));
				mailRow.set("FROM_ADDRESS",
						(msg.has("FROM_ADDRESS")) ? msg.opt("FROM_ADDRESS") : serverProps.opt("FROM_MAIL_ID"));
				mailRow.set("SUBJECT", msg.opt("SUBJECT"));
				mailRow.set("MAIL_PRIORITY", msg.opt("MAIL_PRIORITY"));
				mailRow.set("HTML_FORMAT", (boolean) msg.optBoolean("HTML_FORMAT"));
				mailRow.set("TRIGGERED", msg.opt("TRIGGERED"));

				// bodies longer than 4000 chars are split over two columns
				String msgBody = msg.getString("MESSAGE_BODY");
				// For example, a 4500-character body puts 4000 characters in MAIL_BODY1 and 500 in
				// MAIL_BODY2; sendMails joins them back together.
				if (msgBody.length() > 4000) {
					mailRow.set("MAIL_BODY1", msgBody.substring(0, 4000));
					mailRow.set("MAIL_BODY2", msgBody.substring(4000, msgBody.length()));
				} else {
					mailRow.set("MAIL_BODY1", msgBody);
				}

				mails.addRow(mailRow);
			}
			CommonUtil.getPersistenceLite().add(mails);
			synchronized (sync) {
				// The thread waits only when the counter is zero, so that is the only case that
				// needs a notify.
				if (pendingMailsCount == 0) {
					sync.notify();
				}
				pendingMailsCount = pendingMailsCount + msgs.size();
			}
		}
	}

	public static void sendMails() throws Exception {
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MailQueue"));
			List<SortColumn> sortList = new ArrayList<SortColumn>();
			// Ascending priority, so priority 1 (high) rows go before 5 (low), and rows of equal
			// priority go in queue-id order.
			sortList.add(new SortColumn(Column.getColumn("O365MailQueue", "MAIL_PRIORITY"), true));
			sortList.add(new SortColumn(Column.getColumn("O365MailQueue", "MAIL_QUEUE_ID"), true));
			sq.addSortColumns(sortList);
			sq.addSelectColumn(Column.getColumn("O365MailQueue", "*"));
			sq.setRange(new Range(0, 50));

			DataObject dObj = CommonUtil.getPersistenceLite().get(sq);
			ArrayList sentMails = new ArrayList();
			Iterator<Row> it = (Iterator<Row>) dObj.getRows("O365MailQueue");
			while (it.hasNext() && AlertMailer.isAlive) {
				MimeMessage mess = new MimeMessage(AlertMailer.session);
				InternetAddress[] toInternetAddress = null;
				Row msgRow = it.next();
				JSONObject msg = DBUtil.rowToJson(msgRow);
				String[] to = msg.optString("TO_ADDRESSES").split(",");
				toInternetAddress = new InternetAddress[to.length];
				try {
					for (int i = 0; i < to.length; i++) {
						toInternetAddress[i] = new InternetAddress(to[i].trim());
					}
				} catch (MessagingException e) {
					e.printStackTrace();
					// A row with an unparsable address is skipped but not deleted, so it stays in
					// the table and in the pending count.
					continue;
				}
				mess.setRecipients(Message.RecipientType.TO, toInternetAddress);

				if (msg.optString("FROM_ADDRESS") != null && !msg.optString("FROM_ADDRESS").equals("")) {
					mess.setFrom(new InternetAddress(msg.optString("FROM_ADDRESS")));
				} else {
					mess.setFrom(new InternetAddress(AlertMailer.serverProps.optString("FROM_MAIL_ID")));
				}
				// Only Long values 1 and 5 get importance headers; any other priority is sent
				// without them.
				if (msg.opt("MAIL_PRIORITY").equals(1L)) {
					mess.setHeader("Importance", "High");
					mess.setHeader("X-Priority", "1");
				} else if (msg.opt("MAIL_PRIORITY").equals(5L)) {
					mess.setHeader("Importance", "Low");
					mess.setHeader("X-Priority", "5");
				}
				String type;
				if (msg.optBoolean("HTML_FORMAT")) {
					type = "text/html;charset=UTF-8";
				} else {
					type = "text/plain;charset=utf-8";
				}
				String message = msg.optString("MAIL_BODY1") + msg.optString("MAIL_BODY2");
				mess.setContent(message, type);
				mess.setSentDate(new Date());
				mess.setSubject(msg.optString("SUBJECT"));
				// Points the context class loader at the loader of the JavaMail classes before
				// saveChanges, which builds the message headers and content.
				Thread.currentThread().setContextClassLoader(mess.getClass().getClassLoader());
				mess.saveChanges();
				// On stop or a session refresh, the rows already sent are deleted and the batch
				// ends before this message goes out; unsent rows wait for a later pass.
				if (!AlertMailer.isAlive || refreshSession) {
					CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("O365MailQueue", "MAIL_QUEUE_ID"),
							sentMails.toArray(), QueryConstants.IN));
					break;
				}
				try {
					// The static Transport.send opens its own connection through the message's
					// session rather than using the transport field.
					Transport.send(mess);
					msgRow.set("TRIGGERED", (boolean) true);
					sentMails.add(msg.get("MAIL_QUEUE_ID"));
				} catch (Exception e) {
					e.printStackTrace();
					processMailException(e);
				}
				// processMailException clears this flag when the failure chain holds an
				// IOException, which ends the batch early.
				if (!mailServerAvailable) {
					break;
				}
			}
			// Only ids that were sent are deleted, and the counter drops by that number, so failed
			// rows stay counted and are retried.
			CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("O365MailQueue", "MAIL_QUEUE_ID"),
					sentMails.toArray(), QueryConstants.IN));
			synchronized (sync) {
				pendingMailsCount = pendingMailsCount - sentMails.size();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static class SMTPAuthenticator extends Authenticator {

		private String userName = null;
		private String password = null;

		public SMTPAuthenticator(String userName, String password) {
			this.userName = userName;
			this.password = password;
		}

		public PasswordAuthentication getPasswordAuthentication() {
			// Hands the stored credentials to JavaMail when the SMTP server asks for
			// authentication.
			if (userName != null && password != null) {
				return new PasswordAuthentication(userName, password);
			} else {
				return null;
			}
		}
	}

	/**
	 * Reloads the settings and wakes the thread; run then rebuilds the session, and a batch in
	 * progress stops before its next send.
	 */
	public static void updateSession() {
		serverProps = MailHandler.getMailSettings();
		refreshSession = true;
		synchronized (sync) {
			sync.notify();
		}
	}

	private static void processMailException(Exception ex) {
		// Walks the chain of MessagingException.getNextException, logging each link, until the
		// chain ends, an IOException marks the server down, or another exception type stops the
		// walk. For example, a MessagingException wrapping a SocketException clears
		// mailServerAvailable on the second pass.
		boolean resend = false;
		do {
			if (ex instanceof MessagingException) {
				ex = ((MessagingException) ex).getNextException();
				if (ex != null) {
					logger.log(Level.INFO, ex.getMessage());
				}
			} else if (ex instanceof java.io.IOException) {
				logger.log(Level.INFO, "Network Failure or Mail Server Down " + ex.getMessage());
				ex.printStackTrace();
				mailServerAvailable = false;
				ex = null;
			} else {
				logger.log(Level.INFO, "The exception is :" + ex.getMessage());
				ex.printStackTrace();
				ex = null;
			}
		} while (ex != null);
	}

	/**
	 * Opens and closes a TCP socket to the configured host and port as a reachability probe; on
	 * failure the session is dropped so the next pass reconnects.
	 */
	private boolean checkMailServer() {
		try {
			String mailServer = serverProps.getString("SERVER_NAME");

			Socket soc = new Socket(mailServer, Integer.valueOf(serverProps.getString("PORT")));
			soc.close();

			mailServerAvailable = true;
		} catch (Exception exp) {
			exp.printStackTrace();
			mailServerAvailable = false;
			session = null;
		}
		return mailServerAvailable;
	}
}
