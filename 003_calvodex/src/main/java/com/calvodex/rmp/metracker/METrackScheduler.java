/*
 * Gathers product usage statistics from database tables and helper utilities and uploads them
 * through MeTrackerUtil, one Properties bag per record, domain, virtual environment or tenant.
 * uploadData is the entry point and runs five collectors in a fixed order. Each collector catches
 * its own exceptions, so a failure in one does not stop the ones after it. Recovery and login
 * records work as a queue: a row is deleted only after its upload returns a usable result, so
 * unsent rows wait for the next run. Backup statistics are built per domain by filtering tables
 * loaded once up front, and getInstallationDetails supplies installation-wide fields.
 */
package com.calvodex.rmp.metracker;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.bmr.configure.BMRDatabase;
import com.calvodex.rmp.common.DidHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.util.LdapUtil;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.virtual.VirtualMachineUtil;
import com.calvodex.rmp.virtual.backup.VirtualBackupServerUtil;
import com.calvodex.rmp.virtual.configuration.VirtualConfigurationServerUtil;
import com.calvodex.rmp.virtual.restore.VirtualRestoreServerUtil;
import com.me.tools.zcutil.ZCDataHandler;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

/**
 * This class is used to update RMP product data to MeTracker
 */
public class METrackScheduler implements ZCDataHandler {

    /**
     * Holds no state; every method reads fresh data from persistence or helper classes each time
     * it is called.
     */
    public METrackScheduler() {
    }

    /**
     * Each collector has its own try/catch, so the order only affects the sequence of uploads. For
     * example, a failed recovery upload still lets the account, backup, virtual and Exchange data
     * be sent.
     */
    public void uploadData() {
        LogWriter.general.info("MeTrackUpdateScheduler started uploading data...");
        updateRecoveryData();
        updateAccountDetails();
        updateBackupData();
        updateVirtualEnvironmentData();
        updateExchangeData();
        LogWriter.general.info("MeTrackUpdateScheduler completed uploading data...");
    }

    /**
     * Sends every queued recovery row as a separate upload instead of batching them. If a column
     * is null, toString throws and the catch block ends the loop, so that row and all later rows
     * stay in the table for the next run.
     */
    private void updateRecoveryData() {
        try {
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("RMPRecoveryTrackInfo"));
            sQuery.addSelectColumn(Column.getColumn("RMPRecoveryTrackInfo", "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(sQuery);
            String result = null;
            Iterator iterator = dataObject.getRows("RMPRecoveryTrackInfo");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Properties data = new Properties();
                data.put("operationtype", row.get("OPERATION_TYPE").toString()); //No I18N
                data.put("operation_date", row.get("OPERATION_DATE").toString()); //No I18N
                data.put("count_field", row.get("COUNTS").toString()); //No I18N
                result = MeTrackerUtil.updateRecoveryDataToMetracker(data);
                // A null result or "failure" in any letter case counts as not sent. The row is
                // kept and retried next run. Deleting row by row means an interruption partway
                // through leaves only the rows that were not yet sent.
                if (result != null && !result.equalsIgnoreCase("failure")) { //No I18N
                    CommonUtil.getPersistence().delete(row);
                }
            }
        } catch (Exception e) {
            LogWriter.general.severe("Error in updateRecoveryData: " + e);
            e.printStackTrace();
        }
    }


    /**
     * Builds one record per domain that combines the backup schedule, AD object counts, BMR
     * machine and backup counts, and BMR restore outcomes, then uploads it. Nothing is deleted
     * afterwards, so each run sends the current totals again.
     */
    private void updateBackupData() {
        try {
            // Maps OBJECT_TYPE codes 0 to 8 to the labels used as key suffixes. A code outside
            // this range maps to null, which gives keys such as "Total_null".
            HashMap<Integer, String> objType = new HashMap<>();
            objType.put(0, "Others"); //No I18N
            objType.put(1, "Users"); //No I18N
            objType.put(2, "Computers"); //No I18N
            objType.put(3, "Contacts"); //No I18N
            objType.put(4, "Groups"); //No I18N
            objType.put(5, "OUs"); //No I18N
            objType.put(6, "DNSNodes"); //No I18N
            objType.put(7, "DNSZones"); //No I18N
            objType.put(8, "GroupPolicies"); //No I18N
            // These four tables are read in full once, before the domain loop, and then filtered
            // in memory for each domain. Only the restore details further down are queried again
            // for every domain.
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("RMPADObjectsInfo"));
            sQuery.addSelectColumn(Column.getColumn("RMPADObjectsInfo", "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(sQuery);
            SelectQuery sQuer = new SelectQueryImpl(Table.getTable("RMPBackupSettings"));
            sQuer.addSelectColumn(Column.getColumn("RMPBackupSettings", "*"));
            DataObject backupdataObject = CommonUtil.getPersistence().get(sQuer);

            // For  BMR backup
            SelectQueryImpl select = new SelectQueryImpl(Table.getTable("BMRTotalBackupDetails"));
            select.addSelectColumn(Column.getColumn("BMRTotalBackupDetails", "*"));
            DataObject bmrdataObject = CommonUtil.getPersistence().get(select);
            SelectQueryImpl ss = new SelectQueryImpl(Table.getTable("BMRDomainControllers"));
            ss.addSelectColumn(Column.getColumn("BMRDomainControllers", "*"));
            DataObject dcdataObject = CommonUtil.getPersistence().get(ss);

            // Getting all domains.

            ArrayList<Properties> domainDetails = RMPDomainHandler.getRMPDomainDetails();
            for (Properties props : domainDetails) {
                Long domainId = Long.parseLong(props.getProperty("DOMAIN_ID"));
                Properties data = new Properties();
                data.put("domain_id", domainId.toString()); //No I18N
                // Picks this domain's settings row from the preloaded backup settings to find its
                // schedule.
                Criteria cc = new Criteria(Column.getColumn("RMPBackupSettings", "DOMAIN_ID"), (Object) domainId, 0);
                Row row = backupdataObject.getRow("RMPBackupSettings", cc);
                int frequency = (int) row.get("BACKUP_FREQUENCY");
                String weekMask = (String) row.get("WEEKLY_MASK");

                // The schedule label is derived as follows. Frequency 0 gives Hourly. Frequency 1
                // gives Daily. Frequency 2 gives Daily only when WEEKLY_MASK equals "127"; for
                // example, frequency 2 with mask "62" gives Weekly. Any other frequency, such as
                // 3, also falls through to Weekly. weekMask is only read when frequency is 2.
                if (frequency == 0) {
                    data.put("Backup_Scheduler"  , "Hourly");  //No I18N
                }
                else if ( frequency == 1 || ( frequency == 2 && weekMask.equalsIgnoreCase("127") )) {
                    data.put("Backup_Scheduler"  , "Daily");   //No I18N
                }
                else {
                    data.put("Backup_Scheduler", "Weekly");    //No I18N
                }

                // The domain-controller count is the size of the list stored under
                // DOMAIN_CONTROLLER_LIST in the domain's properties, not a count of database rows.
                data.put("DC_Count", Integer.toString((((List) props.get("DOMAIN_CONTROLLER_LIST")).size()))); //To get DC count

                Criteria c = new Criteria(Column.getColumn("RMPADObjectsInfo", "DOMAIN_ID"), (Object) domainId, 0);
                Iterator iterator = dataObject.getRows("RMPADObjectsInfo", c);

                // Each object row adds four keys. For example, OBJECT_TYPE 1 adds Total_Users,
                // Tracked_Users, Disabled_Users and Deleted_Users. If a domain has two rows of the
                // same type, the later row overwrites the earlier one's values.
                while (iterator.hasNext()) {
                    Row row1 = (Row) iterator.next();
                    int objectId = (int) row1.get("OBJECT_TYPE");
                    data.put("Total_" + objType.get(objectId), row1.get("COUNT_INITIAL").toString());  //No I18N
                    data.put("Tracked_" + objType.get(objectId), row1.get("COUNT_TRACKED").toString());  //No I18N
                    data.put("Disabled_" + objType.get(objectId), row1.get("COUNT_DISABLED").toString());  //No I18N
                    data.put("Deleted_" + objType.get(objectId), row1.get("COUNT_DELETED").toString());  //No I18N
                }
                // The key is added only when the check returns true, so a missing key is the only
                // sign that the recycle bin is not enabled.
                if(LdapUtil.isRecycleBinEnabled(props.getProperty("DOMAIN_NAME"))){
                    data.put("IsRecycleBinEnabled", "true"); //No I18N
                }
                int bmrIndex = 0;
                int bmrServerIndex = 0;
                // For  BMR backup

                if (!dcdataObject.isEmpty()) {
                    Criteria dcr = new Criteria(Column.getColumn("BMRDomainControllers", "DOMAIN_ID"), (Object) domainId, 0); //No I18N
                    Iterator ditr = dcdataObject.getRows("BMRDomainControllers", dcr);
                    while (ditr.hasNext()) {
                        Row row1 = (Row) ditr.next();
                        if (row1.get("OBJECT_TYPE").toString().equalsIgnoreCase("DC")) {
                            bmrIndex += 1;
                        } else {
                            bmrServerIndex += 1;
                        }
                    }
                }
                data.put("BMR_DC_Count", Integer.toString(bmrIndex)); //To get BMR DC count
                data.put("BMR_Server_Count", Integer.toString(bmrServerIndex)); //To get BMR Normal Server


                int totDCCount = 0;
                int backupDCCount = 0;
                int totBackupCount = 0;
                int totServerCount = 0;
                int backupServerCount = 0;
                // Each machine row is classified through a BMRDatabase lookup on DC_ID. Its full
                // and incremental counts are added to the total, and the machine counts as backed
                // up when that sum is above zero. Example: a DC with FB 2 and IB 3 plus a server
                // with 0 and 0 gives configured DC 1, backed-up DC 1, configured server 1,
                // backed-up server 0 and a backup count of 5.
                if(!bmrdataObject.isEmpty()){
                    Criteria cr = new Criteria(Column.getColumn("BMRTotalBackupDetails", "DOMAIN_ID"), (Object) domainId, 0); //No I18N
                    Iterator itr = bmrdataObject.getRows("BMRTotalBackupDetails", cr);
                    while (itr.hasNext()) {
                        Row row1 = (Row) itr.next();
                        boolean isDc = BMRDatabase.getObjectTypeFromId(Long.parseLong(row1.get("DC_ID").toString())).equalsIgnoreCase("DC");

                        if (isDc) {
                            totDCCount += 1;
                        }
                        else {
                            totServerCount +=1;
                        }
                        int rowBackupCount = (int)row1.get("FB_COUNT") + (int)row1.get("IB_COUNT"); //No I18N
                        totBackupCount += rowBackupCount;

                        if(rowBackupCount > 0){  //assuming if atleast one backup its completed configured
                            if (isDc) {
                                backupDCCount += 1;
                            } else {
                                backupServerCount += 1;
                            }
                        }
                    }
                }
                data.put("BMR_Configured_DC_Count", Integer.toString(totDCCount)); //To get BMR DC count
                data.put("BMR_Backedup_DC_Count", Integer.toString(backupDCCount)); //To get BMR DC backup count
                data.put("BMR_Configured_Server_Count", Integer.toString(totServerCount)); //To get BMR Normal Server
                data.put("BMR_Backedup_Server_Count", Integer.toString(backupServerCount)); //To get BMR Normal Server backup
                data.put("BMR_Backup_Count", Integer.toString(totBackupCount)); //To get BMR Backup count


                int successVlrCount = 0;
                int successFlrCount = 0;
                int failedVlrCount = 0;
                int failedFlrCount = 0;

                // Restore rows are tied to a domain only through their DC_ID, so they are joined
                // to BMRDomainControllers on DC_ID and filtered by that table's DOMAIN_ID.
                SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("BMRIndividualRestoreDetails"));
                selectQuery.addSelectColumn(Column.getColumn("BMRIndividualRestoreDetails", "*"));

                Criteria criteria = new Criteria(Column.getColumn("BMRIndividualRestoreDetails", "DC_ID"), //No I18N
                        Column.getColumn("BMRDomainControllers", "DC_ID"), 0); //No I18N
                Join join = new Join("BMRIndividualRestoreDetails", "BMRDomainControllers", criteria, 2);  //No I18N

                Criteria criteria1 = new Criteria(Column.getColumn("BMRDomainControllers", "DOMAIN_ID"), (Object) domainId, 0); //No I18N
                selectQuery.addJoin(join);
                selectQuery.setCriteria(criteria1);

                DataObject datObj = CommonUtil.getPersistence().get(selectQuery);
                if(!datObj.isEmpty()){
                    Iterator itr = datObj.getRows("BMRIndividualRestoreDetails"); //No I18N
                    while (itr.hasNext()) {
                        Row row1 = (Row) itr.next();
                        // A RESTORE_TYPE of "VLR" in any letter case counts as VLR, and anything
                        // else counts as FLR. A status that contains "Completed" (case-sensitive)
                        // counts as a success, and any other status counts as a failure.
                        boolean isVlr = row1.get("RESTORE_TYPE").toString().equalsIgnoreCase("VLR");
                        boolean isSuccess = row1.get("STATUS").toString().contains("Completed"); //No I18N

                        if(isVlr){
                            if(isSuccess) {
                                successVlrCount += 1;
                            } else {
                                failedVlrCount += 1;
                            }
                        }
                        else {  // FLR Restore
                            if(isSuccess) {
                                successFlrCount += 1;
                            } else {
                                failedFlrCount += 1;
                            }
                        }
                    }
                }
                data.put("Successful_VLR_Count", Integer.toString(successVlrCount)); //To get VLR success count
                data.put("Failed_VLR_Count", Integer.toString(failedVlrCount)); //To get VLR failed count
                data.put("Successful_FLR_Count", Integer.toString(successFlrCount)); //To get FLR Restore success count
                data.put("Failed_FLR_Count", Integer.toString(failedFlrCount)); //To get FLR Restore failed count

                // One upload per domain. The return value is ignored, so a failed upload for one
                // domain does not stop the next domain from being sent.
                MeTrackerUtil.updateBackupDataToMetracker(data);
            }
        } catch (Exception e) {
            LogWriter.general.severe("Error in updateBackupData: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Uses the same queue pattern as updateRecoveryData, but on login records. The null criteria
     * reads every row, each row is uploaded separately, and a row is deleted only when the result
     * is neither null nor "failure".
     */
    private void updateAccountDetails() {
        try {
            DataObject dobj = CommonUtil.getPersistence().get("RMPLoginTrackInfo", (Criteria) null); //No I18N
            Iterator iter = dobj.getRows("RMPLoginTrackInfo"); //No I18N
            String result = null;
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                Properties data = new Properties();
                data.put("login_date", row.get("LOGIN_DATE").toString()); //No I18N
                data.put("account_id", row.get("ACCOUNT_ID").toString()); //No I18N
                data.put("is_default_admin", row.get("IS_DEFAULT_ADMIN").toString()); //No I18N
                result = MeTrackerUtil.updateAccountDetailsToMeTracker(data);
                if (result != null && !result.equalsIgnoreCase("failure")) {
                    CommonUtil.getPersistence().delete(row);
                }
            }
        } catch (Exception e) {
            LogWriter.general.severe("Error in updateAccountDetails :" + e);
            e.printStackTrace();
        }
    }

    /**
     * Builds the fields that describe the installation. Deployment is always "2", DID comes from
     * DidHandler, the country is read from the customer info properties file, and the version
     * comes from the license details. Properties.setProperty rejects a null value, so a missing
     * file, a missing Country entry or a null DID stops the method at that step. The bag is then
     * returned with only the fields set before that point.
     */
    public Properties getInstallationDetails() {
        Properties customProp = new Properties();
        try {
                customProp.setProperty("Deployment", "2"); //No I18N
                customProp.setProperty("DID", DidHandler.rmpDid); //No I18N
                Properties prop = new Properties();
                // try-with-resources closes the file stream even when load throws.
                try (InputStream input = new FileInputStream(DidHandler.customerInfoFileName)) {
                    prop.load(input);
                }
                customProp.setProperty("country", prop.getProperty("Country")); //No I18N
                customProp.setProperty("Installed_Version", (String) LicenseManager.getLicenseDetails().get("BUILD_NO")); //No I18N
        } catch (Exception e) {
            e.printStackTrace();
        }
        return customProp;
    }

    /**
     * This method sends the aggregated data for Hyper-V and Vmware to Metracker.
     */
    public static void updateVirtualEnvironmentData(){
        // Environment 1 is sent as VMware and 2 as Hyper-V, each as its own upload.
        // collectVirtualEnvironmentData returns null when any collection step throws, so the
        // VMware upload is skipped in that case.
        try {
            Properties data = new Properties();

            //Send VMWARE data to METracker.
            data = collectVirtualEnvironmentData(1);
            if (data != null) {
                LogWriter.virtual.severe("ME Tracker data for VMWARE : "+data.toString()); //No I18N
                MeTrackerUtil.updateVirtualEnvironmentDataToMetracker(data);
            }

            //Send Hyper-V data to METracker.
            data = collectVirtualEnvironmentData(2);
            LogWriter.virtual.severe("ME Tracker data for HYPERV : "+data.toString()); //No I18N
            MeTrackerUtil.updateVirtualEnvironmentDataToMetracker(data);

        } catch (Exception e) {
            LogWriter.general.severe("Error in updateVirtualEnvironmentData: " + e);
            e.printStackTrace();
        }
    }

    /**
     * This method aggregates the Hyper-V and Vmware data from respective util classes and combine it together.
     * @param virtualEnvironment - type of virtual environment
     * @return - the environment specific data for METracker submission
     */
    public static Properties collectVirtualEnvironmentData(int virtualEnvironment){
        // Flattens three JSON results into one Properties bag: 11 configuration keys, 6 backup
        // keys and 5 restore keys, plus virtual_environment, for 23 keys in total. org.json's get
        // throws when a key is missing, and the catch block then returns null, so a partly filled
        // bag is never returned.
        try {
            Properties data = new Properties();

            //Device related details collection - 11 parameters.
            JSONObject configData = VirtualConfigurationServerUtil.updateMETracker(virtualEnvironment);
            data.put("no_of_servers", configData.get("no_of_servers").toString()); //No I18N
            data.put("vcenters", configData.get("vcenters").toString()); //No I18N
            data.put("hosts", configData.get("hosts").toString()); //No I18N
            data.put("unconfigured_hosts", configData.get("unconfigured_hosts").toString()); //No I18N
            data.put("datacenter", configData.get("datacenter").toString()); //No I18N
            data.put("cluster", configData.get("cluster").toString()); //No I18N
            data.put("vApp", configData.get("vApp").toString()); //No I18N
            data.put("vms", configData.get("vms").toString()); //No I18N
            data.put("license_subscribed", configData.get("license_subscribed").toString()); //No I18N
            data.put("licensed_hosts", configData.get("licensed_hosts").toString()); //No I18N
            data.put("star_vms", configData.get("star_vms").toString()); //No I18N

            //Virtual Backup related details collection - 6 parameters.
            JSONObject backupData = VirtualBackupServerUtil.updataMEtrackerData(virtualEnvironment);
            data.put("backupoperation", backupData.get("backupoperation").toString()); //No I18N
            data.put("periodic_fb", backupData.get("periodic_fb").toString()); //No I18N
            data.put("no_of_star_fb", backupData.get("no_of_star_fb").toString()); //No I18N
            data.put("safeVMs", backupData.get("safeVMs").toString()); //No I18N
            data.put("unsafeVMs", backupData.get("unsafeVMs").toString()); //No I18N
            data.put("backup_success_percentage", backupData.get("backup_success_percentage").toString()); //No I18N

            //Virtual Restore related details collection - 5 parameters.
            JSONObject restoreData = VirtualRestoreServerUtil.updataMEtrackerData(virtualEnvironment);
            data.put("restore_success_percentage", restoreData.get("restore_success_percentage").toString()); //No I18N
            data.put("full_restore", restoreData.get("full_restore").toString()); //No I18N
            data.put("disk_restore", restoreData.get("disk_restore").toString()); //No I18N
            data.put("vms_restored", restoreData.get("vms_restored").toString()); //No I18N
            data.put("same_host_restoration", restoreData.get("same_host_restoration").toString()); //No I18N

            // Stores the readable name of the environment constant, so the VMware and Hyper-V
            // uploads can be told apart after both are sent.
            data.put("virtual_environment", VirtualMachineUtil.convertVirtualConstantToName(virtualEnvironment)); //No I18N
            return data;
        } catch (Exception ex) {
            LogWriter.general.severe("Error in collectVirtualEnvironmentData: " + ex);
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * This method fetches the MeTrack data for Exchange Online specific features and send it to METracker.
     */
    public static void updateExchangeData(){
        // Sends one upload per tenant record. An empty list sends nothing. An exception stops the
        // remaining tenants and is only printed as a stack trace, without a LogWriter entry.
        try {
            List<Properties> tenantsData = TenantConfigurationServer.getMETrackData();
            for(Properties tenantData:tenantsData){
                MeTrackerUtil.updateExchangeDataToMetracker(tenantData);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
