/*
 * Tracks task executions in two places: a row in the O365TaskExecutionDetails table and an
 * in-memory JSON snapshot in runningTaskDetails, keyed by user, task and account. addTaskToList
 * writes a WAITING row and then caches it, while addInputProcessedList caches a PROCESSED_INPUT
 * entry without touching the table. updateTaskGenerationDetails writes a new status to the table
 * and mirrors it into the cache, dropping the cached entry once the task is FINISHED or STOPPED.
 * Readers find entries either by the composite key or by scanning for a TASK_EXECUTION_ID. Writers
 * to the map lock LOCK_OBJ, but isTaskRunning and getClientIP scan it without that lock.
 */
package com.calvodex.o365.server.management;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.db.DBUtil;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TaskStatusHandler {

    /**
     * Status codes stored in STATUS_CODE, from 0 for waiting up to 4 for stopped; 3 and 4 are the
     * terminal values that evict a task from the cache.
     */
    public static final Long WAITING = 0l,
            RUNNING = 1l,
            PROCESSED_INPUT = 2l,
            FINISHED = 3l,
            STOPPED = 4l;

    /**
     * Serializes the table read-modify-write with the matching cache change, so a status update
     * and an add or remove do not interleave.
     */
    private static final Object LOCK_OBJ = new Object();
    
    /**
     * Status details of the tasks currently running, keyed by user, task and O365 account.
     */
    private static ConcurrentHashMap<String, JSONObject> runningTaskDetails = new ConcurrentHashMap<>();
    
    private static Logger logger = Logger.getLogger("O365Logger");
    
    public static void updateTaskGenerationDetails (Long executionId,Long status,String msg) {
        updateTaskGenerationDetails(executionId, status,msg, null);
    }
    
    public static void updateTaskGenerationDetails (Long executionId, Long status, String msg, JSONObject csvOptions) {
        synchronized (LOCK_OBJ) {
            try{
                Criteria criteria = new Criteria(Column.getColumn("O365TaskExecutionDetails", "TASK_EXECUTION_ID"), executionId, QueryConstants.EQUAL);
                // If no row has this id, the DataObject is empty and neither the table nor the
                // cache changes.
                DataObject genDetails = CommonUtil.getPersistenceLite().get("O365TaskExecutionDetails",criteria);

                if(!genDetails.isEmpty()){
                    Row row = genDetails.getFirstRow("O365TaskExecutionDetails");
                    row.set("STATUS_CODE", status);
                    row.set("STATUS_MSG", msg);
                    if (csvOptions != null) {
                        row.set("CSV_OPTIONS", csvOptions);
                    }
                    logger.log(Level.FINE,"Status row"+row.getAsJSON());
                    genDetails.updateRow(row);
                    CommonUtil.getPersistenceLite().update(genDetails);
                    
                    // Terminal status: the first cached entry with this execution id is removed
                    // and the loop stops. Removing while iterating is allowed because
                    // ConcurrentHashMap iterators are weakly consistent.
                    if(status.equals(STOPPED) || status.equals(FINISHED)) {
                        for(Map.Entry<String, JSONObject> taskStatus : runningTaskDetails.entrySet()) {
                            // Entries without TASK_EXECUTION_ID read as -1 here, so they never
                            // match a real execution id; entries from addInputProcessedList are
                            // built without that key.
                            if(taskStatus.getValue().optLong("TASK_EXECUTION_ID", -1) == executionId) {
                                runningTaskDetails.remove(taskStatus.getKey());
                                break;
                            }
                        }
                    }
                    else {
                        // Non-terminal status: every matching entry is updated in place. These are
                        // the same JSONObject instances handed out by getTaskStatusForUser, so
                        // callers see the new values.
                        for(JSONObject taskDetail : runningTaskDetails.values()) {
                            if(taskDetail.optLong("TASK_EXECUTION_ID", -1) == executionId) {
                                taskDetail.put("STATUS_CODE", status);
                                taskDetail.put("STATUS_MSG", msg);
                                logger.log(Level.FINE,"updated status in local object");
                            }
                        }
                        logger.log(Level.INFO,"Task status updated to ::"+status+"gen id ::"+executionId);
                    }
                }
            }
            catch(Exception e){
                // Failures are only logged; a terminal status still drops the in-memory entry.
                logger.log(Level.SEVERE, "TASK_EXECUTION_ID="+executionId+" Exception Message="+e.getMessage(), e);
                if(status.equals(STOPPED) || status.equals(FINISHED)) {
                    // Unlike the loop above, removeIf drops every entry with this execution id,
                    // not just the first.
                    runningTaskDetails.values().removeIf(taskDetail -> taskDetail.optLong("TASK_EXECUTION_ID", -1) == executionId);
                }
            }
        }
    }
    
    public static void stopTask(Long genId) {
        // Goes through the normal update path, so the row is marked STOPPED and the cached entry
        // is evicted.
        updateTaskGenerationDetails(genId, STOPPED, "Task Stopped");
    }
    
    /**
     * Stores the task in the O365TaskExecutionDetails table and adds its details to <code>runningTaskDetails</code>.
     * The JSONObject is read for the following keys:
     * <br><b>TASK_ID, USER_ID, O365_ACCOUNT_ID, VALUE_MAP_ID, TASK_INPUT_ID, TEMPLATE_ID, CLIENT_IP</b>
     *
     * @param taskProps task properties
     * @return the stored task details, or null if the task could not be added
     */
    public static JSONObject addTaskToList(JSONObject taskProps){
        try {
            // The row is persisted before the cache is touched, so if the insert throws, nothing
            // is cached and null is returned.
            DataObject object = new WritableDataObject();
            Row row = new Row("O365TaskExecutionDetails");
            // getLong throws if TASK_ID, USER_ID or O365_ACCOUNT_ID is missing or not numeric, and
            // that ends in the catch below. The three optional ids are stored as given, or as null
            // when absent.
            row.set("TASK_ID",taskProps.getLong("TASK_ID"));
            row.set("USER_ID",taskProps.getLong("USER_ID"));
            row.set("VALUE_MAP_ID",taskProps.opt("VALUE_MAP_ID"));
            row.set("TASK_INPUT_ID", taskProps.opt("TASK_INPUT_ID"));
            row.set("TEMPLATE_ID",taskProps.opt("TEMPLATE_ID"));
            row.set("TECHNICIAN_NAME",UserHandler.getUserCache(taskProps.getLong("USER_ID")));
            row.set("O365_ACCOUNT_ID",taskProps.getLong("O365_ACCOUNT_ID"));
            row.set("GENERATION_TIME",new Timestamp(System.currentTimeMillis()));
            row.set("STATUS_CODE",WAITING);

            object.addRow(row);
            CommonUtil.getPersistenceLite().add(object);
            JSONObject taskDetail;
            
            synchronized (LOCK_OBJ) {
                // The snapshot is built from the row after the insert; CLIENT_IP goes only into
                // the cache, never the table, and defaults to an empty string.
                taskDetail = DBUtil.rowToJson(row);
                taskDetail.put("CLIENT_IP", taskProps.optString("CLIENT_IP"));
                // Any earlier entry for the same user, task and account is replaced.
                runningTaskDetails.put(getKey(taskProps.getLong("USER_ID"), taskProps.getLong("TASK_ID"), taskProps.getLong("O365_ACCOUNT_ID")), taskDetail);
            }
            return taskDetail;
            
        }catch (Exception e){
            logger.log(Level.INFO,e.getMessage(),e);
        }
        
        return null;
    }
    
    public static JSONObject addInputProcessedList (JSONObject taskProps) {
        try {
            JSONObject taskDetail = new JSONObject();
            taskDetail.put("TASK_ID",taskProps.getLong("TASK_ID"));
            taskDetail.put("USER_ID",taskProps.getLong("USER_ID"));
            taskDetail.put("VALUE_MAP_ID",taskProps.opt("VALUE_MAP_ID"));
            taskDetail.put("TASK_INPUT_ID", taskProps.opt("TASK_INPUT_ID"));
            taskDetail.put("TEMPLATE_ID", taskProps.opt("TEMPLATE_ID"));
            taskDetail.put("O365_ACCOUNT_ID", taskProps.getLong("O365_ACCOUNT_ID"));
            // This entry has no table row, so it carries no TASK_EXECUTION_ID and can only be
            // found through the composite key.
            taskDetail.put("GENERATION_TIME", new Date(System.currentTimeMillis()));
            taskDetail.put("STATUS_CODE",PROCESSED_INPUT);
            
            synchronized (LOCK_OBJ) {
                runningTaskDetails.put(getKey(taskProps.getLong("USER_ID"), taskProps.getLong("TASK_ID"), taskProps.getLong("O365_ACCOUNT_ID")), taskDetail);
            }
            
            return taskDetail;
        }
        catch(Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return null;
    }
    
    public static void removeInputProcessed (JSONObject taskProps){
        try{
            synchronized (LOCK_OBJ) {
                // Removes whatever is cached under the key, whichever method added it; a missing
                // key is a no-op.
                runningTaskDetails.remove(getKey(taskProps.getLong("USER_ID"), taskProps.getLong("TASK_ID"), taskProps.getLong("O365_ACCOUNT_ID")));
            }
        }
        catch(Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
    }
    
    public static JSONObject getTaskStatusForUser(Long userId, Long taskId, Long accountId) throws Exception {
        synchronized (LOCK_OBJ) {
            // Returns the live cached object, or null when nothing is cached for this combination.
            return runningTaskDetails.get(getKey(userId, taskId, accountId));
        }
    }

    public static boolean isTaskRunning(Long taskExecutionId){

        // Linear scan of all cached entries, with no lock held.
        for(JSONObject jsonObject : runningTaskDetails.values()){
            if(jsonObject.optLong("TASK_EXECUTION_ID", -1) == taskExecutionId){
                return true;
            }
        }

        return false;
    }

    public static String getClientIP(Long taskExecutionId){
        for(JSONObject jsonObject : runningTaskDetails.values()) {
            if (jsonObject.optLong("TASK_EXECUTION_ID", -1) == taskExecutionId) {
                return jsonObject.optString("CLIENT_IP");
            }
        }
        // An empty string means no cached entry has this execution id; optString also gives an
        // empty string when the entry has no CLIENT_IP.
        return "";
    }
    
    private static String getKey (Long userId, Long taskId, Long accountId) {
        // Joins the three ids, for example user 5, task 7 and account 9 give "5__7_9";
        // addTaskToList, addInputProcessedList and removeInputProcessed all build keys here, so
        // entries stay findable.
        return userId+"_"+"_"+taskId+"_"+accountId;
    }
    
    
}
