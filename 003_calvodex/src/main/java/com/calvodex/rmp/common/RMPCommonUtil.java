/*
 * Static helpers that wrap JSON for responses, batch persistence writes and build cscript command
 * lines for GPO backup, restore and delete scripts on a remote computer. They also keep a
 * per-domain, per-operation status row in the RMPCommonOperationInfo table, split and escape
 * strings, and probe the database and file system. The status helpers work as a sequence:
 * addCommonOperationsInfo inserts a row marked started, updateCommonOperationsInfo changes its
 * status, and getCommonOperationsStatus reads it back. batchCommit keeps no state of its own, so
 * the caller owns both the counter and the DataObject between calls. Many helpers log or print
 * failures and return a default instead of throwing.
 */
package com.calvodex.rmp.common;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.ad.gpo.policies.PolicySettingUtil;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.util.RmpPaths;
import com.calvodex.rmp.util.winutil.UNCAccess;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class RMPCommonUtil {

    /**
     * A batch is written once the caller's counter reaches this value, even when isComplete is
     * false.
     */
    public static final int MAX_BATCH_COMMIT_COUNT = 500;
	public static final int MAX_BATCH_DUMP_COUNT   = 5000;
    /**
     * Wraps the object under a single "d" key, so {"a":1} becomes {"d": {"a":1}}; jsonObj must be
     * non-null.
     */
    public static String getResponseStream(JSONObject jsonObj) {
        return "{\"d\": " + jsonObj.toString() + "}";
    }

    /**
     * Common function to commit the add and update data objects in batch
     *
     * @param batchCount
     * @param operationType
     * @param obj
     * @param isComplete
     * @return
     */
    public static int batchCommit(int batchCount, int operationType, DataObject obj, Boolean isComplete) throws Exception {
        try {
            // A write happens only when the counter reaches 500, or when isComplete is true and
            // something is pending. A count of 500 with false writes and returns 0, 120 with false
            // returns 120 unchanged, and 0 with true writes nothing. isComplete is unboxed here,
            // so it must not be null.
            if ((isComplete && batchCount != 0) || batchCount >= MAX_BATCH_COMMIT_COUNT) {
                if (operationType == RMPCommonFlags.AddDataObject.value) {
                    CommonUtil.getPersistence().add(obj);
                } else if (operationType == RMPCommonFlags.UpdateDataObject.value) {
                    CommonUtil.getPersistence().update(obj);
                }
                // The counter resets for any operationType, so a value that is neither add nor
                // update drops the pending count without writing.
                batchCount = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is rethrown after printing, so a failed write never returns a reset
            // count.
            throw e;
        }
        return batchCount;
    }

    /**
     * Common function to get the operations status
     *
     * @param domainId
     * @param operationType
     * @return
     */
    public static int getCommonOperationsStatus(Long domainId, int operationType) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("RMPCommonOperationInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPCommonOperationInfo", "OPERATION_TYPE"), operationType, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get("RMPCommonOperationInfo", criteria);
            // Only the first matching row is read. No row means the operation was never recorded
            // and is reported as completed below, while any exception is reported as started, so a
            // lookup failure looks like a running operation.
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("RMPCommonOperationInfo");
                return ((Integer) row.get("OPERATION_STATUS"));
            }
        } catch (Exception e) {
            LogWriter.general.severe(String.format("RMPCommonUtil.getCommonOperationsStatus \n excep:%s ", e));
            return RMPCommonFlags.OperationStarted.value;
        }
        return RMPCommonFlags.OperationCompleted.value;
    }

    /**
     * Common function to add the records for track operations status
     *
     * @param domainId
     * @param operationType
     */
    public static void addCommonOperationsInfo(Long domainId, int operationType) {
        try {
            // Inserts a new row marked started; any failure is only logged, so the caller cannot
            // tell whether tracking began.
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("RMPCommonOperationInfo");
            row.set("DOMAIN_ID", domainId);
            row.set("OPERATION_TYPE", operationType);
            row.set("OPERATION_STATUS", RMPCommonFlags.OperationStarted.value);
            dataObj.addRow(row);
            CommonUtil.getPersistence().add(dataObj);
        } catch (Exception e) {
            LogWriter.general.severe(String.format("RMPCommonUtil.addCommonOperationsInfo \n excep:%s ", e));
        }
    }

    /**
     * Common function to update the operation status
     *
     * @param domainId
     * @param operationType
     * @param status
     */
    public static void updateCommonOperationsInfo(Long domainId, int operationType, int status) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("RMPCommonOperationInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPCommonOperationInfo", "OPERATION_TYPE"), operationType, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get("RMPCommonOperationInfo", criteria);
            // This assumes addCommonOperationsInfo created the row; if none matches, the resulting
            // failure is caught below and only logged.
            Row row = dataObject.getFirstRow("RMPCommonOperationInfo");
            row.set("OPERATION_STATUS", status);
            dataObject.updateRow(row);
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            LogWriter.general.severe(String.format("RMPCommonUtil.updateCommonOperationsInfo \n excep:%s ", e));
        }
    }

    public static ArrayList<String> remoteCmdArgs(String domainName,String computerName, String admin, String password, String userDomainName, String gpoId, PsOperations gpoOperation,String dcGpoMainDirPath) {
        // Arguments are in this order: computer name, user domain, admin, password, a single-space
        // placeholder, then the full script command.
        ArrayList<String> arguments = new ArrayList<String>();
        arguments.add(computerName);
        arguments.add(userDomainName);
        arguments.add(admin);
        arguments.add(password);
        arguments.add(" ");
        String remoteCmd = "";
        // A null operation leaves the template empty, so format returns "" and the last argument
        // is an empty string. Any value other than backup or restore takes the delete branch.
        if(null != gpoOperation) {
            switch(gpoOperation) {
                case GpoBackup:
                    remoteCmd = "cscript %s%s backup {%s} %s %s";
                    break;
                case GpoRestore:
                    // Unlike backup and delete, restore passes gpoId without braces.
                    remoteCmd = "cscript %s%s restore %s %s %s";
                    break;
                default:
                    remoteCmd = "cscript %s%s delete {%s} %s %s";
                    break;
            }
        }
        String dcAdminPath = UNCAccess.formUNCPath("RecoveryManagerPlus\\GpoUtil", computerName);
        // Placeholders fill in this order: script folder path, script name, gpoId, GPO directory,
        // domain. For backup with id X this gives cscript <path>\RMPGpo.wsf backup {X} <dir>
        // <domain>.
        String remoteCmdFull = String.format(remoteCmd, dcAdminPath, "\\RMPGpo.wsf", gpoId, dcGpoMainDirPath,domainName);
        arguments.add(remoteCmdFull);
        return arguments;
    }

    /**
     * Builds the same command string that remoteCmdArgs puts last, without the credential
     * arguments.
     */
    public static String remoteCmdArgsGPO(String domainName,String computerName, String gpoId, PsOperations gpoOperation,String dcGpoMainDirPath) {
        String remoteCmd = "";
        if(null != gpoOperation) {
            switch(gpoOperation) {
                case GpoBackup:
                    remoteCmd = "cscript %s%s backup {%s} %s %s";
                    break;
                case GpoRestore:
                    remoteCmd = "cscript %s%s restore %s %s %s";
                    break;
                default:
                    remoteCmd = "cscript %s%s delete {%s} %s %s";
                    break;
            }
        }
        String dcAdminPath = UNCAccess.formUNCPath("RecoveryManagerPlus\\GpoUtil", computerName);
        return String.format(remoteCmd, dcAdminPath, "\\RMPGpo.wsf", gpoId, dcGpoMainDirPath,domainName);
    }

    /**
     * function to split the list of string as array list
     * @param attrList
     * @return
     */
    public static List<String> getAttributeList(JSONArray attrList){
        try {
            // join quotes string elements, so ["cn","mail"] becomes "cn","mail"; removing every
            // quote and splitting on commas gives [cn, mail]. An element containing a comma is
            // split further, an empty array yields one empty string, and the returned list is
            // fixed-size.
            String attribList = attrList.join(",");
            attribList = attribList.replaceAll("\\\"","");
            String attrsList[] = attribList.split(",");
            return Arrays.asList(attrsList);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Function to escape the string (Domain and OU name) for escape char
     * @param string
     * @return
     */
    public static String escapeString(String string, String[] escapeChars){
        String escapedString = string;
        // These are regex metacharacters, so they get a backslash prefix to be matched literally
        // by replaceAll; other entries in escapeChars are used as patterns as given.
        String toBeEscapedChars = "|*?+[";
        for (String s : escapeChars) {
            if (escapedString.contains(s)) {
                if(s.equalsIgnoreCase("\\")){
                    // Doubles each backslash, because the pattern matches one and the replacement
                    // writes two. Entries are applied in array order, so if the backslash entry
                    // comes after others, the backslashes they inserted are doubled too.
                    escapedString = escapedString.replaceAll("\\\\", "\\\\\\\\");
                }else {
                    if (toBeEscapedChars.contains(s)) {
                        s = "\\" + s;
                    }
                    // The replacement starts with an escaped backslash, so each match gains one
                    // leading backslash; with "," the text a,b becomes a\,b.
                    escapedString = escapedString.replaceAll(s, "\\\\" + s);
                }
            }
        }
        return escapedString;
    }

    /**
     * Function to check table is available or not
     *
     * @param tableName
     * @return
     */
    public static boolean checkIsTableExist(String tableName) {
        Connection connection = null;
        DataSet dataSet = null;
        try {
            // Looks the name up by exact match in the TableDetails table.
            SelectQuery query = new SelectQueryImpl(Table.getTable("TableDetails"));
            query.addSelectColumn(Column.getColumn("TableDetails", "TABLE_NAME"));
            Criteria criteria = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableName, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            String selectSql = RelationalAPI.getInstance().getSelectSQL(query);
            // The generated SQL is logged at severe level on every call.
            LogWriter.general.severe(selectSql);
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
            // Any row means the table exists. An exception also yields false, so a failed query
            // cannot be told apart from a missing table.
            if (!dataSet.next()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every path, including the early returns, so the data set and connection are
            // closed.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
    }

    /**
     * Function to check for is table has data otional criteria also supported.
     */
    public static boolean isTableEmpty(String tableName, Criteria criteria, String[] primaryKeys) {
        boolean isTableEmpty = false;
        try {
            // Only the listed key columns are selected; with null criteria the whole table is
            // checked.
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable(tableName));
            for (int i = 0; i < primaryKeys.length; i++) {
                query.addSelectColumn(Column.getColumn(tableName, primaryKeys[i]));
            }
            if (criteria != null) {
                query.setCriteria(criteria);
            }
            DataObject dobj = CommonUtil.getPersistence().get(query);
            if (dobj.isEmpty()) {
                isTableEmpty = true;
            }
        } catch (Exception e) {
            // Errors, including a null primaryKeys array, fall through to false, so a failed query
            // reports the table as not empty.
            e.printStackTrace();
        }
        return isTableEmpty;
    }

    public static boolean isElasticSearchAvailable() {
	    File[] esBatchFile = null;
        try {
            // Counts as available only if at least one bat file is found in ES_BIN; any exception,
            // including a null result from finder, ends in false with an info log.
            esBatchFile = PolicySettingUtil.finder(RmpPaths.ES_BIN, "bat");
            if (esBatchFile.length <= 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            LogWriter.general.log(Level.INFO, "Elastic search folder is missing");
            return false;
        }
    }

}
