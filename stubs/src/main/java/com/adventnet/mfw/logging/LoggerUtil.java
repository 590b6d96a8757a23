// Stand-in for the application framework's LoggerUtil (not served by any registry): sets the levels
// of java.util.logging loggers and sends a tool's log to a file of its own.
package com.adventnet.mfw.logging;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LoggerUtil {

    private static final Logger LOGGER = Logger.getLogger(LoggerUtil.class.getName());

    private LoggerUtil() {
    }

    /**
     * Sets the level of the named logger; with withHandlers the logger's own handlers get the same
     * level, so the messages it now lets through are also written.
     */
    public static void setLoggerLevel(String loggerName, Level level, boolean withHandlers) {
        Logger logger = Logger.getLogger(loggerName);
        logger.setLevel(level);
        if (withHandlers) {
            for (Handler handler : logger.getHandlers()) {
                handler.setLevel(level);
            }
        }
    }

    /**
     * Writes everything logged from now on also to logs/&lt;fileName&gt;N.txt under the server
     * home (server.home, else the working directory), five files of 5 MB in turn.
     */
    public static void initLog(String fileName) {
        String home = System.getProperty("server.home", System.getProperty("user.dir"));
        File logDir = new File(home, "logs");
        if (!logDir.isDirectory() && !logDir.mkdirs()) {
            LOGGER.log(Level.WARNING, "Cannot create the log folder {0}", logDir);
            return;
        }
        try {
            FileHandler handler = new FileHandler(new File(logDir, fileName + "%g.txt").getPath(), 5 * 1024 * 1024, 5, true);
            handler.setFormatter(new SimpleFormatter());
            Logger.getLogger("").addHandler(handler);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Cannot open the log file " + fileName, e);
        }
    }
}
