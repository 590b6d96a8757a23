/*
 * Writes messages to the logger named virtual, mapping integer codes to java.util.logging levels.
 */
package com.calvodex.rmp.jni;

import java.util.logging.Level;
import java.util.logging.Logger;

public class VirtualNativeLogger
{
	private static Logger virtualLog = Logger.getLogger("virtual");

	public static void log(int level, String message)
	{
		Level lev = null;
		// Codes 1 to 4 map to INFO, WARNING, FINE and SEVERE, so code 3 sits below code 1.
		if(level == 1)
		{
			lev = Level.INFO;
		}
		else if(level == 2)
		{
			lev = Level.WARNING;
		}
		else if(level == 3)
		{
			lev = Level.FINE;
		}
		else if(level == 4)
		{
			lev = Level.SEVERE;
		}
		virtualLog.log(lev, message);
	}
}
