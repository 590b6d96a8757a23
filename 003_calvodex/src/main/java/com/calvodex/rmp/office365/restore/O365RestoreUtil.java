/*
 * Records, displays and reconciles the steps of an Office 365 restore kept in the
 * RMPO365RestoreSteps table, plus the matching RMPO365RestoreOperation row. updateSteps inserts a
 * step row when given stepId 0 and returns its generated id; later calls pass that id to update
 * the same row with status, duration and item counts. getRestoreSteps reads all steps of one
 * restore into JSON in ascending UNIQUE_ID order, which formRestoreStepsData reshapes for display
 * and populateOperationInfo counts to build an ExchangeRestore notification.
 * checkAndUpdateInterruptedRestores turns every step and operation still at status -1 into a
 * finished state, recomputes failure counts, and returns the identifiers of the affected restores.
 */
package com.calvodex.rmp.office365.restore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.OperationInfo;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.util.GeneralUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so calls share state solely through the database
 * tables.
 */
public class O365RestoreUtil {

    /**
     * Works in two modes chosen by stepId: 0 inserts a new step and returns its UNIQUE_ID, and any
     * other value updates that step and returns 0. Any exception in either mode is logged and
     * gives -1. stepId must be non-null, since it is unboxed before either try block.
     */
    public static long updateSteps(Long backupIdentifier, String stepName, Long stepDuration, int stepStatus, String stepMessage,Long mailboxId,Long stepId,JSONObject countInfo) {
        if (Long.compare(stepId,0) == 0) {
            try {
                DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                Row row = new Row("RMPO365RestoreSteps");

                // Fills the row's generated key values before the add, so UNIQUE_ID can be read
                // back and returned afterwards.
                DataAccess.generateValues(row);

                row.set("RESTORE_IDENTIFIER", backupIdentifier);
                row.set("RESTORE_STEP", stepName);
                row.set("RESTORE_STEP_DURATION", stepDuration);
                row.set("RESTORE_STEP_STATUS", stepStatus);
                row.set("RESTORE_STEP_MESSAGE", stepMessage);
                row.set("MAILBOX_ID",mailboxId);
                row.set("TIME_STAMP", new Date().getTime());
                // On insert only the planned item total is stored; success, failure and skipped
                // counts arrive through later updates. If countInfo lacks RESTORE_ITEMS_COUNT,
                // getLong throws, nothing is added and -1 is returned.
                if (countInfo != null) {
                    row.set("RESTORE_ITEMS_COUNT", countInfo.getLong("RESTORE_ITEMS_COUNT"));
                }

                dataObject.addRow(row);
                CommonUtil.getPersistence().add(dataObject);

                return (Long) row.get("UNIQUE_ID");
            } catch (Exception ex) {
                LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            }
        } else {
            try {
                Criteria crit = new Criteria(new Column("RMPO365RestoreSteps", "UNIQUE_ID"), stepId, QueryConstants.EQUAL);
                DataObject dataObject = CommonUtil.getPersistence().get("RMPO365RestoreSteps", crit);
                Row row = dataObject.getFirstRow("RMPO365RestoreSteps");

                row.set("RESTORE_STEP", stepName);
                // The update path raises durations below 1 to 1, so a step that took 0 ms is
                // stored as 1. The insert path stores the duration unchanged.
                if(stepDuration < 1){
                    stepDuration = 1l;
                }
                row.set("RESTORE_STEP_DURATION", stepDuration);
                row.set("RESTORE_STEP_STATUS", stepStatus);
                // A null or empty message on update is replaced with a fixed interrupted text, so
                // a finished step never shows a blank reason.
                if(stepMessage == null || stepMessage.length() == 0){
                    stepMessage = "Restore was Interrupted";
                }
                row.set("MAILBOX_ID",mailboxId);
                row.set("RESTORE_STEP_MESSAGE", stepMessage);
                // SUCCESS_COUNT acts as the marker for a full count set. Once it is present,
                // FAILURE_COUNT and SKIPPED_COUNT must be present too, or getLong throws and the
                // whole update is dropped with -1. ES_FAILURE_MESSAGE is written only when
                // supplied.
                if (countInfo != null && countInfo.has("SUCCESS_COUNT")) {
                    row.set("SUCCESS_COUNT", countInfo.getLong("SUCCESS_COUNT"));
                    row.set("FAILURE_COUNT", countInfo.getLong("FAILURE_COUNT"));
                    row.set("SKIPPED_COUNT", countInfo.getLong("SKIPPED_COUNT"));
                    if(countInfo.has("ES_FAILURE_MESSAGE")) {
                        row.set("ES_FAILURE_MESSAGE",countInfo.getString("ES_FAILURE_MESSAGE"));
                    }
                }

                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);

                return 0;
            } catch (Exception ex) {
                LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            }
        }
        return -1;
    }

    /**
     * Converts each step from getRestoreSteps into a display entry with title, subtitle, status
     * and reportdata. An exception while building any entry stops the loop, and the method then
     * returns an object without the restoresteps key.
     */
    public static JSONObject formRestoreStepsData(Long restoreIdentifier) {
        JSONObject retval = new JSONObject();
        try {
            JSONArray backupSteps = getRestoreSteps(restoreIdentifier);
            JSONArray newStepsArray = new JSONArray();
            for (int i = 0; i < backupSteps.length(); i++) {
                JSONObject temp = backupSteps.getJSONObject(i);
                JSONObject real = new JSONObject();
                real.put("title", temp.getString("restorestep"));
                real.put("subtitle", temp.get("timestamp"));
                real.put("status", temp.get("status"));
                real.put("hasExpansion", false);
                JSONArray reportArray = new JSONArray();
                // Status -1 gets an empty progress text and status 1 gets the formatted duration.
                // Any other status gets a single "Reason" report entry holding the step message.
                if (temp.getInt("status") == -1 || temp.getInt("status") == 1) {
                    if(temp.getInt("status")==-1) {
                        real.put("progresstext", "");
                    } else {
                        real.put("progresstext", GeneralUtil.formatTimeUnit(temp.getLong("restorestepduration")));
                    }
                } else {
                    JSONObject tempObject = new JSONObject();
                    tempObject.put("title", "Reason");
                    tempObject.put("data", temp.get("message").toString());
                    reportArray.put(tempObject);
                }
                // Mailbox-level steps (mailboxId above 0) discard the report built above and keep
                // only an untitled message entry. They also attach a countInfo block, whose item
                // keys getRestoreSteps writes only for such steps.
                if(Long.compare(temp.getLong("mailboxId"), 0) > 0){
                    reportArray = new JSONArray();
                    JSONObject tempObject = new JSONObject();
                    tempObject.put("data", temp.get("message").toString());
                    reportArray.put(tempObject);

                    JSONObject countInfo = new JSONObject();
                    countInfo.put("TOTAL_COUNT",temp.getLong("totalItems"));
                    countInfo.put("SUCCESS_COUNT",temp.getLong("successItems"));
                    countInfo.put("FAILURE_COUNT",temp.getLong("failedItems"));
                    countInfo.put("SKIPPED_COUNT",temp.getLong("skippedItems"));
                    countInfo.put("PROGRESS_TITLE", temp.getString("progressTitle"));
                    countInfo.put("RESTORE_IDENTIFIER",restoreIdentifier);
                    countInfo.put("MAILBOX_ID", temp.getLong("mailboxId"));
                    countInfo.put("MAILBOX_NAME",temp.getString("mailboxName"));
                    countInfo.put("ES_FAILURE_MESSAGE",temp.get("esFailureMessage"));
                    real.put("countInfo", countInfo);
                }
                real.put("reportdata", reportArray);

                newStepsArray.put(real);
            }
            retval.put("restoresteps", newStepsArray);
        } catch (Exception e) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return retval;
    }

    /**
     * Loads every step of one restore in ascending UNIQUE_ID order and flattens each row into
     * JSON. If a row fails mid-way, the steps already collected are returned and the rest are
     * lost.
     */
    public static JSONArray getRestoreSteps(Long restoreIdentifier){
        JSONArray restoreSteps=new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365RestoreSteps"));
            query.addSelectColumn(Column.getColumn("RMPO365RestoreSteps", "*"));
            Criteria criteria = new Criteria(Column.getColumn("RMPO365RestoreSteps", "RESTORE_IDENTIFIER"), restoreIdentifier, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            SortColumn sortclmn = new SortColumn("RMPO365RestoreSteps", "UNIQUE_ID", true);
            query.addSortColumn(sortclmn);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator rowIterator = dataObject.getRows("RMPO365RestoreSteps");
            // One formatter is created per call, and it formats using the JVM's default time zone.
            SimpleDateFormat timestampFormat = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss");
            while (rowIterator.hasNext()) {
                JSONObject jSONObject = new JSONObject();
                Row row = (Row) rowIterator.next();
                Long stepId = (Long) row.get("UNIQUE_ID");
                String backupStep = row.get("RESTORE_STEP").toString();
                Long backupStepDuration = (Long) row.get("RESTORE_STEP_DURATION");
                int backupStatus = Integer.parseInt(row.get("RESTORE_STEP_STATUS").toString());
                String backupMessage = row.get("RESTORE_STEP_MESSAGE").toString();
                long mailboxId = (Long) row.get("MAILBOX_ID");

                jSONObject.put("stepid",stepId);
                // Item counts are read only for mailbox-level steps; rows with MAILBOX_ID 0 or
                // less carry no count keys.
                if (Long.compare(mailboxId,0) > 0) {
                    Long totalItems = (Long) row.get("RESTORE_ITEMS_COUNT");
                    Long successItems = (Long) row.get("SUCCESS_COUNT");
                    Long failedItems = (Long) row.get("FAILURE_COUNT");
                    Long skippedItems = (Long) row.get("SKIPPED_COUNT");
                    jSONObject.put("totalItems",totalItems);
                    jSONObject.put("successItems", successItems);
                    jSONObject.put("failedItems", failedItems);
                    jSONObject.put("skippedItems", skippedItems);
                    jSONObject.put("esFailureMessage", row.get("ES_FAILURE_MESSAGE")==null?"":(String) row.get("ES_FAILURE_MESSAGE"));

                    // Skipped items are left out of the restored figure. For example, success 40,
                    // failed 5 and total 100 give "Restored 45 out of 100 items".
                    jSONObject.put("progressTitle", "Restored " + (successItems + failedItems) + " out of " + totalItems + " items");
                }
                jSONObject.put("restorestep",backupStep);
                jSONObject.put("restorestepduration", backupStepDuration);
                jSONObject.put("status", backupStatus);
                jSONObject.put("message", backupMessage);
                jSONObject.put("mailboxId", mailboxId);
                // Looks the mailbox up twice and falls back to an empty name when no DISPLAY_NAME
                // is returned.
                jSONObject.put("mailboxName",(MailboxManagerServer.getMailboxInfoFromId(mailboxId).has("DISPLAY_NAME")?MailboxManagerServer.getMailboxInfoFromId(mailboxId).getString("DISPLAY_NAME"):""));
                // TIME_STAMP holds epoch milliseconds written at insert time, and it is shown in a
                // form such as Mar-05-2024 14:07:09.
                Timestamp timestamp = new Timestamp(Long.parseLong(row.get("TIME_STAMP").toString()));
                jSONObject.put("timestamp", timestampFormat.format(timestamp));
                restoreSteps.put(jSONObject);
            }
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }
        return  restoreSteps;
    }

    /**
     * Builds an OperationInfo from the operation row, the tenant account properties and the step
     * list, then sends an ExchangeRestore notification. Its status is only ever Failed or
     * Interrupted. Any exception, such as a missing EXCHANGE_TYPE making parseInt throw, is logged
     * and no notification is sent.
     */
    public static void populateOperationInfo(long restoreIdentifer) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365RestoreOperation"));
            Criteria criteria = new Criteria(Column.getColumn("RMPO365RestoreOperation", "RESTORE_IDENTIFIER"), restoreIdentifer, QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("RMPO365RestoreOperation", "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Row row = dataObject.getFirstRow("RMPO365RestoreOperation");
            Integer exchangeType = null;
            Properties accountDetails = TenantConfigurationServer.getO365AccountProps((Long) row.get("O365_ACCOUNT_ID"));
            exchangeType = Integer.parseInt(accountDetails.getProperty("EXCHANGE_TYPE"));
            String organizationName = accountDetails.getProperty("O365_ACCOUNT");
            JSONArray restoreSteps=getRestoreSteps(restoreIdentifer);
            Integer mailboxCount = 0;
            // Counts steps with a positive mailboxId, not distinct mailboxes, so a mailbox with
            // two steps adds 2.
            for(int i=0;i<restoreSteps.length();i++){
                if(restoreSteps.getJSONObject(i).getInt("mailboxId")>0){
                    mailboxCount++;
                }
            }
            JSONObject completedInfo = new JSONObject();
            completedInfo.put("failed", row.get("FAILURE_COUNT"));
            completedInfo.put("success", row.get("SUCCESS_COUNT"));
            completedInfo.put("skipped", row.get("SKIPPED_COUNT"));
            // The warning count is always reported as 0.
            completedInfo.put("warning", 0);
            OperationInfo operationInfo= new OperationInfo((Long)row.get("O365_ACCOUNT_ID"), OperationType.Restore, (Timestamp)row.get("RESTORE_TIME"), exchangeType, (String)row.get("INITIATOR"));
            operationInfo.setTenantName(organizationName);
            operationInfo.setTimeTaken((Long)row.get("RESTORE_DURATION"));
            // Only the initial steps exist, so the organization connection did not get through
            if(restoreSteps.length() <= 3) {
                operationInfo.setOperationStatus(OperationStatus.Failed);
                operationInfo.setFailureMessage("Connection to Organization Failed unexpectedly");
            } else {
                operationInfo.setOperationStatus(OperationStatus.Interrupted);
            }
            operationInfo.setMailboxCount(mailboxCount);
            operationInfo.setTotalCount((Long)row.get("RESTORE_ITEMS_COUNT"));
            operationInfo.setCompletedInfo(completedInfo);
            LogWriter.office365.info("Mail: Calling NotificationAPI.notifyOffice365() from O365RestoreUtil.populateOperationInfo()");
            NotificationAPI.notifyOffice365(NotificationType.ExchangeRestore, operationInfo);
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Runs two passes that are saved separately: first the steps, then the operations. The steps
     * update is written before the operations are read, so an error in the second pass leaves the
     * step changes saved while the returned list is empty.
     */
    public static List checkAndUpdateInterruptedRestores() {
        List restoreIdentifiers = new ArrayList();
        try {
            Criteria criteria = new Criteria(new Column("RMPO365RestoreSteps", "RESTORE_STEP_STATUS"),-1, QueryConstants.EQUAL);
            DataObject stepsDobj = CommonUtil.getPersistence().get("RMPO365RestoreSteps", criteria);
            Iterator stepsIterator = stepsDobj.getRows("RMPO365RestoreSteps");
            while (stepsIterator.hasNext()) {
                Row row = (Row) stepsIterator.next();
                // Each step still at -1 becomes status 0 with an interrupted message. Every item
                // not counted as success or skipped is treated as failed, so 100 items with 60
                // succeeded and 10 skipped give FAILURE_COUNT 30. A null count on any such row
                // unboxes to an exception that aborts the whole method.
                row.set("RESTORE_STEP_STATUS", 0);
                row.set("RESTORE_STEP_MESSAGE","Restore was interrupted.");
                row.set("FAILURE_COUNT",((Long) row.get("RESTORE_ITEMS_COUNT") - (Long) row.get("SUCCESS_COUNT")-(Long) row.get("SKIPPED_COUNT")));
                stepsDobj.updateRow(row);
            }
            CommonUtil.getPersistence().update(stepsDobj);

            Criteria criteria1 = new Criteria(new Column("RMPO365RestoreOperation", "STATUS"), -1, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("RMPO365RestoreOperation", criteria1);
            Iterator rowIterator = dataObj.getRows("RMPO365RestoreOperation");
            while (rowIterator.hasNext()) {
                Row row = (Row) rowIterator.next();
                // Each operation still at -1 is set to 3, and its identifier is collected for the
                // return value.
                row.set("STATUS", 3);
                long restoreIdentifier = (long) row.get("RESTORE_IDENTIFIER");
                restoreIdentifiers.add(restoreIdentifier);
                long successfulItemsCount = 0, skippedItemsCount = 0;
                Criteria criteria2 = new Criteria(new Column("RMPO365RestoreSteps", "RESTORE_IDENTIFIER"), row.get("RESTORE_IDENTIFIER"), QueryConstants.EQUAL);
                DataObject dataObj1 = CommonUtil.getPersistence().get("RMPO365RestoreSteps", criteria2);
                // Sums success and skipped counts over all steps of this restore, including those
                // just closed in the first pass. For example, steps with 30/5 and 20/0 give 50
                // succeeded and 5 skipped.
                if (!dataObj1.isEmpty()) {
                    Iterator rowIterator1 = dataObj1.getRows("RMPO365RestoreSteps");
                    while (rowIterator1.hasNext()) {
                        Row row1 = (Row) rowIterator1.next();
                        successfulItemsCount += (long) row1.get("SUCCESS_COUNT");
                        skippedItemsCount += (long) row1.get("SKIPPED_COUNT");
                    }
                }
                // The operation's failure count is derived by subtraction instead of being summed
                // from the steps. For example, 120 total items minus 50 succeeded and 5 skipped
                // gives 65. SKIPPED_COUNT on the operation row is left unchanged.
                row.set("FAILURE_COUNT", ((Long) row.get("RESTORE_ITEMS_COUNT") - successfulItemsCount-skippedItemsCount));
                row.set("SUCCESS_COUNT", successfulItemsCount);
                dataObj.updateRow(row);
            }
            CommonUtil.getPersistence().update(dataObj);
        } catch (Exception e) {
            // On any error the caller receives an empty list, even if some rows were already
            // saved.
            restoreIdentifiers.clear();
            LogWriter.general.severe("Error in O365BackupUtil.CheckForInterruptedVMBackups()");
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return restoreIdentifiers;
    }
}
