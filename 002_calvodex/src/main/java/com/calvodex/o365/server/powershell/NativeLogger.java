/*
 * Writes messages to the shared "O365Logger" logger, each prefixed with the calling thread's name,
 * with the level given directly or picked from a numeric index.
 */
package com.calvodex.o365.server.powershell;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NativeLogger
{
	private static Logger nativeLogger = Logger.getLogger("O365Logger");
	
	public static void log(Level a_level, String a_message)
	{
		nativeLogger.log(a_level, "Thread ID: " + Thread.currentThread().getName() + " : " + a_message);
	}

	/**
	 * Indexes 1 to 4 map to FINE, INFO, WARNING and SEVERE; any other index logs nothing.
	 */
	public static void log(int a_levelIndex, String a_message) throws Exception
	{
		if(a_levelIndex == 1)
		{
			nativeLogger.log(Level.FINE, "Thread ID: " + Thread.currentThread().getName() + " : " + a_message);
		}
		else if(a_levelIndex == 2)
		{
			nativeLogger.log(Level.INFO, "Thread ID: " + Thread.currentThread().getName() + " : " + a_message);
		}
		else if(a_levelIndex == 3)
		{
			nativeLogger.log(Level.WARNING, "Thread ID: " + Thread.currentThread().getName() + " : " + a_message);
		}
		else if(a_levelIndex == 4)
		{
			nativeLogger.log(Level.SEVERE, "Thread ID: " + Thread.currentThread().getName() + " : " + a_message);
		}
	}
}
