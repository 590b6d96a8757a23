package com.calvodex.ads.fw.mail;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Sends one mail in the background over the shared bulk mail connection of MailAction. A
 * failure is logged; the starter has already returned.
 */
public class MailThread extends Thread {
	private static Logger out = Logger.getLogger("ADSLogger");
	private final JSONObject mailProps;
	private final JSONObject serverProps;

	public MailThread(JSONObject mailProps, JSONObject serverProps) {
		super("MailThread");
		this.mailProps = mailProps;
		this.serverProps = serverProps;
	}

	@Override
	public void run() {
		try {
			MailAction.sendBulkMailMsg(mailProps, serverProps);
		} catch (Exception e) {
			out.log(Level.INFO, "Unable to send the mail " + mailProps.optString("SUBJECT") + " : " + e.getMessage(), e);
		}
	}
}
