/*
 * Wraps METrack so that its exceptions never reach callers: each update method sends a Properties
 * record to one fixed form from MeTrackFormName, and the status methods read or switch METrack's
 * enabled state. Two insert methods queue local rows in RMPRecoveryTrackInfo and
 * RMPLoginTrackInfo, stamped with the current day, and METrackScheduler later sends and deletes
 * those rows. Only the recovery and login senders return the updateRecord result, which the
 * scheduler uses to decide whether a queued row can be removed.
 */
package com.calvodex.rmp.metracker;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationType;
import com.me.tools.zcutil.METrack;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * This class is used to update operation details to MeTracker
 */
public class MeTrackerUtil {
    /**
     * @desc - Get the metracker status.
     *
     */
    public static Boolean getMeTrackerStatus(){
        // Returns METrack's enabled flag, or null when the check throws, so callers can get three
        // outcomes.
        try  {
            return METrack.isEnable();
        }
        catch (Exception e) {
            LogWriter.general.severe("MeTrackerUtil.getMeTrackerStatus : "+e);
            e.printStackTrace();

        }
        return null;
    }

    /*
     * @desc - Enable or disable metracker.
     * @param: isMeTrackerEnable (TRUE to enabled METracker else , false to disable)
     */
    public static Boolean enableMeTracker(Boolean isMeTrackerEnable){
        try  {
            // Switches state only when the requested value differs from the current one. For
            // example, if METrack is enabled and false is requested, disable is called; if the
            // states already match, neither call is made. The status is fetched again for the
            // second test rather than reused.
            if (getMeTrackerStatus() && !isMeTrackerEnable )  {

                METrack.disable();
            } else if (!getMeTrackerStatus() && isMeTrackerEnable )  {

                METrack.enable();
            }
            // True both after a switch and when no switch was needed; false comes back only when
            // something throws.
            return true;
        }
        catch (Exception e) {
            LogWriter.general.severe("MeTrackerUtil.enableMeTracker: "+e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the updateRecord result string, or null when the call throws. METrackScheduler keeps
     * the queued row unless the result is non-null and not "failure".
     */
    public static String updateRecoveryDataToMetracker(Properties data) {
        String result = null;
        try {
            result = METrack.updateRecord(data , MeTrackFormName.recovery, null);
        } catch (Exception e) {
            LogWriter.general.severe("Error in updateRecoveryDataToMetracker: " + e);
            e.printStackTrace();
        }
        return result;
    }


    /**
     * The result is discarded here, unlike in the recovery and login senders.
     */
    public static void updateBackupDataToMetracker(Properties data) {
        try {
            METrack.updateRecord(data , MeTrackFormName.inputload, null);
        } catch (Exception e) {
            LogWriter.general.severe("Error in updateBackupDataToMetracker: " + e);
            e.printStackTrace();
        }
    }
    
    public static void updateLicenseDataToMeTracker(Properties data) {
        try {
            METrack.updateRecord(data , MeTrackFormName.licenseDetails, null);
        } catch (Exception e) {
            LogWriter.general.severe("Error in updateLicenseDataToMetracker: " + e);
            e.printStackTrace();
        }
    }
    
    public static void updateDataMigrationToMeTracker(Properties data) {
        try {
            METrack.updateRecord(data , MeTrackFormName.input_configurations, null);
        } catch (Exception e) {
            LogWriter.general.severe("Error in updateDataMigrationToMetracker: " + e);
            e.printStackTrace();
        }
    }

    public static String updateAccountDetailsToMeTracker(Properties data) {
        String result = null;
        try {
            result = METrack.updateRecord(data , MeTrackFormName.login, null);
        } catch (Exception e) {
            LogWriter.general.severe("Error in updateDataMigrationToMetracker: " + e);
            e.printStackTrace();
        }
        return result;
    }

    public static void insertRecoveryInfo(OperationType operationType , int count) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("RMPRecoveryTrackInfo");
            // The OperationType value itself is stored; the scheduler later sends it through
            // toString.
            row.set("OPERATION_TYPE" , operationType);
            // Only the day is stored, so several operations on one day produce separate rows with
            // the same date.
            row.set("OPERATION_DATE" , getCurrentDateToString());
            row.set("COUNTS"  ,count);
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
        } catch (Exception e) {
            // Failures are only logged, so an operation whose insert fails is never queued for
            // sending.
            LogWriter.general.severe(String.format("MeTrackerUtil InsertRecoveryInfo %s" , e));
        }
    }

    public static void updateLoginTrackInfo(Long accountId, boolean isDefaultAdmin) {
        try {
            String dateToStr = getCurrentDateToString();
            DataObject dobj = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("RMPLoginTrackInfo");
            row.set("LOGIN_DATE", dateToStr);
            row.set("ACCOUNT_ID", accountId);
            // Stored as the string "true" or "false", which the scheduler forwards unchanged.
            row.set("IS_DEFAULT_ADMIN", isDefaultAdmin ? "true" : "false");
            dobj.addRow(row);
            CommonUtil.getPersistence().add(dobj);
        } catch (Exception e) {
            e.printStackTrace();
            LogWriter.general.severe(String.format("MeTrackerUtil updateLoginTrackInfo %s" , e));
        }
    }
    private static String getCurrentDateToString() {
        Date curDate = new Date();
        // The pattern gives a two-digit day, the month abbreviation in the JVM's default locale,
        // and a four-digit year. Creating a new formatter on each call means no SimpleDateFormat
        // instance is shared between threads.
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy");
        return format.format(curDate);
    }

    /**
     * This method sends given data to METracker under given form name
     * @param data - the data collected from various tables to be updated
     */

    public static void updateVirtualEnvironmentDataToMetracker(Properties data) {
        try {
            // Sends one record per call to the input_vm_configurations form; the result is not
            // returned.
            METrack.updateRecord(data, MeTrackFormName.virtualEnvironment, null);
        } catch (Exception e) {
            LogWriter.general.severe("Error in updateVirtualEnvironmentDataToMetracker: " + e);
            e.printStackTrace();
        }
    }

    /**
     * This method sends given exchange data to METracker under given form name
     * @param data - the data collected from various tables to be updated
     */
    public static void updateExchangeDataToMetracker(Properties data) {
        try {
            METrack.updateRecord(data, MeTrackFormName.exchange, null);
        } catch (Exception e) {
            LogWriter.general.severe("Error in updateExchangeDataToMetracker: " + e);
            e.printStackTrace();
        }
    }

}
