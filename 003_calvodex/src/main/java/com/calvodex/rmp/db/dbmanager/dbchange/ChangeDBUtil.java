/*
 * Writes change-database messages to logs/changeDB.log under server.home, using a
 * java.util.logging logger set up once when the class loads, and reads a build flag that says
 * whether data migration is enabled.
 */
package com.calvodex.rmp.db.dbmanager.dbchange;

import com.calvodex.rmp.util.GeneralUtil;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class ChangeDBUtil {
    static Logger logging = null;
    static FileHandler fileHandler = null;


    static {
        logging = Logger.getLogger("changeDB");
        try {
            // Keeps records from also reaching the parent loggers' handlers, so they go only to
            // the file handler.
            logging.setUseParentHandlers(false);
            // If opening fails, the logger stays without a handler and messages are dropped.
            fileHandler = new FileHandler(System.getProperty("server.home") + File.separator + "logs" + File.separator + "changeDB.log");
            logging.addHandler(fileHandler);
            SimpleFormatter formatter = new SimpleFormatter();
            fileHandler.setFormatter(formatter);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public static void logger(String logMessage) {
        logging.info(logMessage);
    }

    /**
     * True only when the build property is "true" in any letter case; a missing property gives
     * false.
     */
    public static boolean hasPPMDataMigration() {
        String hasDataMigration = GeneralUtil.getBuildProperty("product.has_data_migration");
        return hasDataMigration != null && hasDataMigration.equalsIgnoreCase("true");
    }


}
