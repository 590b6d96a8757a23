/*
 * Uploads usage tracking under a separate integration identity when this product runs as an
 * integrated product with at least one Office 365 account. On its first run it copies the active
 * tracking properties file to an integration file and drops the ID key from that copy. Each run
 * then backs up the active file, copies the integration file over it and builds a METrack instance
 * on it. It registers a new customer if the utility reports one and runs the upload. It saves the
 * active file back into the integration copy and, in a finally block, restores the backup and
 * builds METrack again.
 */
package com.calvodex.o365.server.metrack;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.startup.util.FileUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.me.tools.zcutil.METrack;
import com.me.tools.zcutil.ZCUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IntegrationMETrackScheduler implements Task{

        private static final Logger LOGGER = Logger.getLogger(IntegrationMETrackScheduler.class.getName());

        public void executeTask(TaskContext taskctx) throws TaskExecutionException {

            try {

                // Products that are not integrated keep only the normal tracking, so no file is
                // touched.
                if (!ProductHandler.isIntegratedProduct) {
                    return;
                }

                // With no configured account, the task returns before any properties file is
                // created or swapped.
                if(Office365Handler.getAccountDetails().length() <= 0){
                    LOGGER.log(Level.INFO, "O365 module not configured."); //No I18N
                    return;
                }

                // All three files live in the same METrack conf directory: the active file, the
                // backup of the active file, and the integration copy that holds this module's own
                // identity.
                String actZFile = METrack.getConfDir() + File.separator + "ZohoCreator.properties"; //No I18N
                String tempZFile = METrack.getConfDir() + File.separator + "ZohoCreator__.properties"; //No I18N
                String intZFile = METrack.getConfDir() + File.separator + "ZohoCreator_o365.properties"; //No I18N

                // First run: create the integration copy of the tracking config without the customer ID
                if (!(new File(intZFile)).exists()) {

                    FileUtil.copy(actZFile, intZFile);

                    Properties cProp = new Properties();
                    FileInputStream fis = new FileInputStream(intZFile);
                    try {
                        cProp.load(fis);
                    } finally {
                        fis.close();
                    }
                    // Removing ID means the integration copy does not carry over the customer ID
                    // of the main installation.
                    cProp.remove("ID");
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(new File(intZFile));
                        cProp.store(fos, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (fos != null) {
                                fos.close();
                            }

                        } catch (Exception ex) {
                            LOGGER.log(Level.INFO, "Exception while storeProperties: " + ex.toString()); //No I18N
                            ex.printStackTrace();
                        }
                    }
                }

                // Swap in the integration config while uploading, then restore the original
                FileUtil.copy(actZFile, tempZFile);
                String homeDir = ProductHandler.INSTALL_LOCATION;
                final String confDir = homeDir + "\\conf"; //No I18N
                // From here until the restore, the active file holds the integration identity; the
                // restore runs even if an exception occurs in between.
                try {
                FileUtil.copy(intZFile, actZFile);

                METrack me = new METrack(confDir, homeDir, "mickeylite", null, null, true, METrackConfig.getProxySettings(), "CalvoDex Office365 Manager Plus"); //No I18N
                LOGGER.log(Level.INFO, "IntegrationMETrackScheduler --- "); //No I18N

                ZCUtil zcu = METrack.getZCUtil();
                LOGGER.info("isNewCustomer:" + zcu.isNewCustomer()); //No I18N
                LOGGER.info("Customer ID:" + METrack.getCustomerID()); //No I18N
                if (zcu.isNewCustomer()) {
                    Properties confProp = zcu.getConfValue();
                    Properties prop = zcu.getCustomerDetails();
                    String cid = zcu.addNewCustomer(prop, confProp.getProperty("appname"), confProp.getProperty("dataform"), METrackConfig.getProxySettings()); //No I18N
                    LOGGER.info("new cid:" + cid); //No I18N
                }
                METrack.ZCScheduler();
                LOGGER.log(Level.INFO, " --- IntegrationMETrackScheduler"); //No I18N

                // Copies whatever the upload left in the active file back into the integration
                // copy, so the next run starts from it; this step is skipped when an earlier step
                // throws.
                FileUtil.copy(actZFile, intZFile);
                } finally {
                FileUtil.copy(tempZFile, actZFile);
                // Builds METrack again with the four-argument constructor after the restore, so
                // the last instance built in this run reads the restored file.
                new METrack(confDir, homeDir, "mickeylite", null); //No I18N
                }

            } catch (Exception e) {
                // Any failure, including file copy or load errors, is only printed and never
                // raised as TaskExecutionException.
                e.printStackTrace();
            }
        }

        /**
         * Only logs; an upload that is already running is not interrupted.
         */
        public void stopTask() throws TaskExecutionException {
            LOGGER.log(Level.INFO, "Stop Task IntegrationMETrackScheduler --- "); //No I18N
        }

}
