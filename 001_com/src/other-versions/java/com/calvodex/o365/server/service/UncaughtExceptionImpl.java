/*
 * Handles exceptions that no thread caught. An OutOfMemoryError is logged with its thread, sent to
 * MemoryMgmtTask.writeToFile and printed as a console marker before its stack trace. Any other
 * throwable is logged with its thread and stack trace.
 */
package com.calvodex.o365.server.service;

import com.adventnet.tools.prevalent.ConsoleOut;
import com.calvodex.o365.server.scheduler.MemoryMgmtTask;

import java.util.logging.Logger;

public class UncaughtExceptionImpl  implements Thread.UncaughtExceptionHandler {
	
	protected static Logger logger = Logger.getLogger("O365Logger");
	
	@Override
	public void uncaughtException(Thread t, Throwable e) {

		if (e instanceof OutOfMemoryError) {
			
            logger.info("Handled Error::"+e);
            logger.info("Thread::"+t);
            MemoryMgmtTask.writeToFile("O365-OUTOFMEMORY.JVM will be Restarted....");
			ConsoleOut.println("O365-OUTOFMEMORY");
			logger.info("JVM will be Restarted....");
			e.printStackTrace();
			
		} else 
		{
			logger.info("Unhandled Error::"+e);
            logger.info("Thread::"+t);
			e.printStackTrace();
		}
		
	}

}
