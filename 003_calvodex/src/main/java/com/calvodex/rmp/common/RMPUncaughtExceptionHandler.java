/*
 * Handles uncaught thread exceptions by printing the exception and thread to standard output and
 * the stack trace to standard error.
 */
package com.calvodex.rmp.common;

public class RMPUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	public void uncaughtException(Thread thread, Throwable exception) {
		System.out.println("Unhandled Exception: " + exception);
		System.out.println("Thread: " + thread);
		exception.printStackTrace();
	}

}
