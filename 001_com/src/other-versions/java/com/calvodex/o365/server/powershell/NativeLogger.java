/*
 * Writes messages to the logger named NativeLogger. Each message is prefixed with the current
 * thread's name, so output from parallel threads can be told apart.
 */
package com.calvodex.o365.server.powershell;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NativeLogger {
    private static Logger nativeLogger = Logger.getLogger("NativeLogger");

    public static void log(Level level, String message) {
        nativeLogger.log(level, "Thread ID: " + Thread.currentThread().getName() + " : " + message);
    }

    /**
     * Maps 1 to FINE, 2 to INFO, 3 to WARNING and 4 to SEVERE. Any other number logs nothing and
     * throws nothing.
     */
    public static void log(int level, String message) throws Exception {
        if (level == 1) {
            nativeLogger.log(Level.FINE, "Thread ID: " + Thread.currentThread().getName() + " : " + message);
        } else if (level == 2) {
            nativeLogger.log(Level.INFO, "Thread ID: " + Thread.currentThread().getName() + " : " + message);
        } else if (level == 3) {
            nativeLogger.log(Level.WARNING, "Thread ID: " + Thread.currentThread().getName() + " : " + message);
        } else if (level == 4) {
            nativeLogger.log(Level.SEVERE, "Thread ID: " + Thread.currentThread().getName() + " : " + message);
        }
    }
}
