/*
 * Default uncaught exception handler that logs the error, its thread and the stack trace. An
 * OutOfMemoryError also writes a restart notice through MemoryMgmtTask.writeToFile and an
 * O365-OUTOFMEMORY marker to the console.
 */
package com.calvodex.o365.server.service;

import com.adventnet.tools.prevalent.ConsoleOut;
import com.calvodex.o365.server.scheduler.tasks.MemoryMgmtTask;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UncaughtExceptionImpl implements Thread.UncaughtExceptionHandler {
    protected static Logger logger = Logger.getLogger("O365Logger"); //No I18N

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Other throwables are only logged, and in both branches the thread still ends once this
        // method returns.
        if (e instanceof OutOfMemoryError) {
            logger.info("Handled Error::" + e);//No I18N
            logger.info("Thread::" + t);//No I18N
            MemoryMgmtTask.writeToFile("O365-OUTOFMEMORY.JVM will be Restarted....");//No I18N
            ConsoleOut.println("O365-OUTOFMEMORY");//No I18N
            logger.info("JVM will be Restarted....");//No I18N
            logger.log(Level.INFO, e.getMessage(), e);
        } else {
            logger.info("Unhandled Error::" + e);//No I18N
            logger.info("Thread::" + t);//No I18N
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }
}
