package com.calvodex.ads.fw.db.backup;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.tools.prevalent.Indication;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.ha.HAConstants;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.json.JSONObject;

/**
 * Command-line precheck for database backup and restore, plus the entry point that starts an
 * automatic backup on its own thread.
 */
public class BackupAPI {

    private static Logger logger = Logger.getLogger("ADSLogger");

    //Backup parameters
    public static final String BACKUP = "Backup";
    public static final String RESTORE = "Restore";

    //Backup/Restore Errors
    public static final int SUCCESS = 0;
    public static final int PRODUCT_NOT_STARTED_ONCE = 1;
    public static final int UNSUPPORTED_DB = 2;
    public static final int HA_SLAVE = 3;

    /**
     * args[0] picks the operation, and it defaults to Backup. Each failed check shows a dialog and
     * exits with its own code (1, 2 or 3). Code 0 is returned when all checks pass. When an
     * exception is thrown (e.g. no display for the dialog), the message goes to standard error and
     * the exit code is that of the failed check, or -1 when no check had failed.
     */
    public static void main(String[] args) {
        int failedCheck = SUCCESS;
        String errorStr = null;
        try {
            String operation = BACKUP;
            if (args.length > 0 && args[0] != null) {
                operation = args[0];
            }
            String header = operation + "DB Information";
            String serverHome = System.getProperty("server.home");

            // Fallback address, used when no resource bundle base name is set.
            String supportMailId = "support@helpdesk.example";
            String baseName = System.getProperty("java.i18n.resource.baseName");
            if (baseName != null) {
                ADSResourceBundle rb = new ADSResourceBundle(baseName, new Locale("en", "US"), new Locale("en", "US"));
                supportMailId = rb.getString("ads.common.text.email");
            }

            // Only a backup needs the product to have run once. A restore skips this check.
            if (BACKUP.equalsIgnoreCase(operation)) {
                String sName = serverHome + File.separator + "lib" + File.separator + "petinfo.dat";
                String prdName = serverHome + File.separator + "lib" + File.separator + "productinfo.dat";
                Indication indicationObject = Indication.getInstanceToWrite(sName, prdName);
                indicationObject.deSerialize();
                //Backup is allowed only after the product has been started once
                if(!indicationObject.getFirstTimeUser()){
                    errorStr = "The product must be started at least once before you can back up its database. "
                            +"Please contact " + supportMailId + " for further suppport.";
                    failedCheck = PRODUCT_NOT_STARTED_ONCE;
                    JOptionPane.showMessageDialog(null, errorStr, header, JOptionPane.ERROR_MESSAGE);
                    System.exit(PRODUCT_NOT_STARTED_ONCE);
                }
            }

            //Only PostgreSQL or the bundled MySQL database is supported for backup and restore
            Properties props = StartupUtil.getProperties(HAHandler.getFilePath(HAConstants.HA_DB_PARAMS));
            String dbDriver = props.getProperty("drivername");
            // The driver is accepted if it is PostgreSQL, or if it is MySQL and the database is
            // the bundled one. Anything else, including a missing drivername (null), fails with
            // UNSUPPORTED_DB.
            if ((!"org.postgresql.Driver".equalsIgnoreCase(dbDriver))
                    && (!"org.gjt.mm.mysql.Driver".equalsIgnoreCase(dbDriver) || !DBUtil.isBuiltInDB())) {
                errorStr = "Only PostgreSQL database "+operation+" is supported. "
                        +"You cannot " + operation + " other database using this command. "
                        +"Please contact " + supportMailId + " for further suppport.";
                failedCheck = UNSUPPORTED_DB;
                JOptionPane.showMessageDialog(null, errorStr, header, JOptionPane.ERROR_MESSAGE);
                System.exit(UNSUPPORTED_DB);
            }

            // The product home must be set before isMasterServer is asked.
            HAHandler.setProductHome(serverHome);
            // In case of HA any DB operation is allowed only in Master
            if(!HAHandler.isMasterServer()) {
                errorStr = "Database " + operation + " can be carried out only from the primary server. "
                        + "Please contact " + supportMailId + " for further suppport.";
                failedCheck = HA_SLAVE;
                JOptionPane.showMessageDialog(null, errorStr, header, JOptionPane.ERROR_MESSAGE);
                System.exit(HA_SLAVE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (errorStr != null) {
                System.err.println(errorStr);
            }
            System.exit(failedCheck == SUCCESS ? -1 : failedCheck);
        }
        System.exit(SUCCESS);
    }

    /**
     * Starts a DB backup in a separate thread unless a backup is already running.
     *
     * @param configuration which contains all the details of auto backup we configured
     */
    public static void backupDB(JSONObject configuration) {
        JSONObject auditTableDetails;
        try {
            /*
            Check whether there is any backup process running currently.
            If it is running then this thread will not do any operation.
             */
            auditTableDetails = AutoBackupHandler.getRecentBackupDetails();
            // A backup that is already running makes this call do nothing. The check and the
            // thread start are not atomic, so two callers at once could both pass.
            if (!(auditTableDetails.getBoolean("BACKUP_RUNNING"))) {
                String backupDir = BackupDBUtil.getValidBackupLocation(configuration.get("LOCATION").toString());
                configuration.put("LOCATION", backupDir);
                try {
                    BackupThread backup = new BackupThread(configuration);
                    backup.start();
                } catch (Exception e) {
                    logger.log(Level.INFO, " ", e);
                }
            } else {
                logger.log(Level.INFO, "Already backup DB process is running");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
    }

    /**
     * Runs preAutoBackup, then the backup, then postAutoBackup on the processor class named by the
     * configuration. Any exception is logged at INFO, and postAutoBackup is skipped if an earlier
     * step throws.
     */
    public static class BackupThread extends Thread {

        /*
        stores the automatic backup details
         */
        private JSONObject configuration = new JSONObject();

        public BackupThread(JSONObject configuration) {
            this.configuration = configuration;
        }

        @Override
        public void run() {
            try {
                int status = 0;
                String backupDir = configuration.get("LOCATION").toString();
                String backupProcessorClass = AutoBackupHandler.getBackupProcessorClass(configuration);
                // The processor class must have a public no-argument constructor and implement
                // BackupProcessor. Otherwise the cast or newInstance throws and no backup happens.
                BackupProcessor backupProcessorImpl = (BackupProcessor) Class.forName(backupProcessorClass).newInstance();
                //Pre Backup progress
                backupProcessorImpl.preAutoBackup(configuration);
                String bundledDBName = PersistenceInitializer.getConfigurationValue("DBName");
                logger.log(Level.INFO, "In DBBackupManager class - Bundled DB Name: " +bundledDBName);
                if (AutoBackupHandler.isDBSupported()) {
                    status = BackUpRestoreHandler.backupDB(backupDir,null);
                    // postAutoBackup reads BackupStatus. It is the handler's result, or 5 when the
                    // database is not supported.
                    configuration.put("BackupStatus", status);
                } else {
                    //DB not supported status
                    configuration.put("BackupStatus", 5);
                }

                backupProcessorImpl.postAutoBackup(configuration);
            } catch (Exception e) {
                logger.log(Level.INFO, " ", e);
            }
        }
    }
}
