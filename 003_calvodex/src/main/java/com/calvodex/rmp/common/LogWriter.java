/*
 * Central logging helpers: a named java.util.logging logger for each product area, exposed as a
 * static field. Utilities turn a throwable's stack trace into a string, log elapsed time between
 * calls and sample repetitive messages. logDuration and periodicLog keep their state in static
 * fields shared by all callers.
 */
package com.calvodex.rmp.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.Logger;

public class LogWriter {
	/**
	 * Reference point for logDuration; set at class load and reset on each call.
	 */
	public static Date logDate=new java.util.Date();
	private static final int periodicLogCount = 50;
	private static long periodicCounter = 0;
	public static java.util.logging.Logger backup			= java.util.logging.Logger.getLogger("backup");
	public static java.util.logging.Logger general			= java.util.logging.Logger.getLogger("general");
	public static java.util.logging.Logger recovery			= java.util.logging.Logger.getLogger("recovery");
	public static java.util.logging.Logger dashboard		= java.util.logging.Logger.getLogger("dashboard");
	public static java.util.logging.Logger portal			= java.util.logging.Logger.getLogger("portal");
	public static java.util.logging.Logger clientSync		= java.util.logging.Logger.getLogger("clientsync");
	public static java.util.logging.Logger gpo              = java.util.logging.Logger.getLogger("gpo");
	public static java.util.logging.Logger rmpJni			= java.util.logging.Logger.getLogger("rmpJni");
	public static java.util.logging.Logger adsDBSyncLogger	= java.util.logging.Logger.getLogger("ADSDBSyncLogger");
	public static java.util.logging.Logger virtual			= java.util.logging.Logger.getLogger("virtual");
	public static java.util.logging.Logger bmr				= java.util.logging.Logger.getLogger("bmr");
	public static java.util.logging.Logger office365				= java.util.logging.Logger.getLogger("o365");
	public static java.util.logging.Logger o365Jni				= java.util.logging.Logger.getLogger("o365Jni");
	public static java.util.logging.Logger elasticsearch          = java.util.logging.Logger.getLogger("es");
	public static java.util.logging.Logger exchpowershell=java.util.logging.Logger.getLogger("exchpowershell");

	public static String getStackTrace(Throwable aThrowable) {
		StringWriter sWriter	= new StringWriter();
		PrintWriter pWriter		= new PrintWriter(sWriter, true);
		aThrowable.printStackTrace(pWriter);
		return sWriter.getBuffer().toString();
	}

	/**
	 * Logs milliseconds since the previous call, or since class load, to the gpo logger at FINEST;
	 * calls 1500 ms apart log "Duration : 1500".
	 */
	public static void logDuration(String log){
		Date now =new java.util.Date();
		gpo.finest(log + " \nDuration : "+(now.getTime()-logDate.getTime()));
		logDate=now;
	}

	public static void periodicLog(Logger logger, String logString){
		// Pre-increment means only the 50th, 100th, 150th and later multiples log, counting calls
		// made with every logger together.
		if((++periodicCounter % periodicLogCount) == 0){
			logger.fine(logString);
		}
	}

}
