/*
 * Records task executions in the O365TaskExecutionDetails table and mirrors active ones in an
 * in-memory map keyed by user, task and account ids. addTaskToList inserts a WAITING row and
 * caches its JSON with the client IP. updateTaskGenerationDetails writes new status values to the
 * row and either refreshes the cached entry or removes it when the status is STOPPED or FINISHED.
 * Adds, updates and keyed lookups synchronize on LOCK_OBJ. isTaskRunning and getClientIP scan the
 * cache without the lock and rely on ConcurrentHashMap iteration.
 */
package com.calvodex.o365.server.management.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.db.DBUtil;

import java.sql.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TaskStatusHandler {

    /**
     * Values stored in STATUS_CODE; STOPPED and FINISHED are terminal and remove the task from the
     * in-memory map.
     */
    public static final Long WAITING        =   0L;
    public static final Long RUNNING        =   1L;
    public static final Long PROCESSED_INPUT=   2L;
    public static final Long FINISHED       =   3L;
    public static final Long STOPPED        =   4L;


    private static final Object LOCK_OBJ = new Object();
    /**
     * Cached task JSON keyed by getKey; entries carry TASK_EXECUTION_ID, which the lookups compare
     * against, with -1 used when it is absent.
     */
    private static ConcurrentHashMap<String,JSONObject> runningTaskDetails = new ConcurrentHashMap<>();

    private static Logger logger = Logger.getLogger("TaskStatus Handler");

    public static void updateTaskGenerationDetails(Long executionId, Long status, String msg) {
        updateTaskGenerationDetails(executionId, status, msg, null);
    }

    /**
     * When no row exists for the id, nothing is written and the cache is not touched. csvOptions
     * is stored only when given, so the shorter overload keeps existing CSV options.
     */
    public static void updateTaskGenerationDetails(Long executionId, Long status,String msg, JSONObject csvOptions)
    {

        synchronized (LOCK_OBJ) {

            try {

                Criteria criteria = new Criteria(Column.getColumn("O365TaskExecutionDetails", "TASK_EXECUTION_ID"), executionId, 0);
                DataObject genDetails = DataAccess.get("O365TaskExecutionDetails", criteria);

                if (!genDetails.isEmpty()) {
                    Row row = genDetails.getFirstRow("O365TaskExecutionDetails");

                    row.set("STATUS_CODE", status);
                    row.set("STATUS_MSG", msg);

                    if(csvOptions != null) row.set("CSV_OPTIONS", csvOptions);

                    logger.log(Level.FINE, "Status row" + row.getAsJSON());

                    genDetails.updateRow(row);
                    DataAccess.update(genDetails);

                    if(status.equals(STOPPED) || status.equals(FINISHED)) {

                        // Removes only the first cached entry with this execution id.
                        for(Map.Entry<String,JSONObject> taskStatus: runningTaskDetails.entrySet()){
                            if(taskStatus.getValue().optLong("TASK_EXECUTION_ID",-1)== executionId){
                               runningTaskDetails.remove((taskStatus.getKey()));
                               break;
                            }
                        }
                    }
                    else {

                        // Non-terminal updates refresh every cached entry with this execution id,
                        // so status polling sees the new code and message without reading the
                        // database.
                        for (JSONObject taskDetail : runningTaskDetails.values()) {

                            if (taskDetail.optLong("TASK_EXECUTION_ID", -1) == executionId) {
                                taskDetail.put("STATUS_CODE", status);
                                taskDetail.put("STATUS_MSG", msg);

                                logger.log(Level.FINE, "updated status in local object");
                            }

                        }

                        logger.log(Level.INFO, "Task status updated to ::" + status + "gen id ::" + executionId);
                    }
                }

            } catch (Exception e) {
                logger.log(Level.SEVERE, "Task status update failed for gen id ::" + executionId + " status ::" + status, e);
                // Terminal statuses are still removed from the cache when the database write
                // fails, so the task no longer shows as running.
                if (status.equals(STOPPED) || status.equals(FINISHED)) {
                    runningTaskDetails.values().removeIf(taskDetail -> taskDetail.optLong("TASK_EXECUTION_ID", -1) == executionId);
                }
            }

        }

    }

    public static void stopTask(Long genId){
        updateTaskGenerationDetails(genId,STOPPED,"Task Stopped");
    }

    /**
     * Returns null on any failure, including an unknown technician or a failed insert, after
     * printing the stack trace. An existing cache entry for the same user, task and account is
     * replaced.
     */
    public static JSONObject addTaskToList(JSONObject taskProps) {

        try {

            JSONObject technicianDetail = TechnicianUserHandler.getTechnicianDetails(taskProps.getLong("USER_ID"));

            if (technicianDetail == null)
                throw new Exception("Technician Not Found");

            DataObject object = new WritableDataObject();
            Row row = new Row("O365TaskExecutionDetails");

            row.set("TASK_ID", taskProps.getLong("TASK_ID"));
            row.set("USER_ID", taskProps.getLong("USER_ID"));
            row.set("TECHNICIAN_NAME", technicianDetail.getString("NAME"));
            row.set("O365_ACCOUNT_ID", taskProps.getLong("O365_ACCOUNT_ID"));
            row.set("GENERATION_TIME", new Date(System.currentTimeMillis()));
            row.set("STATUS_CODE", WAITING);
            row.set("DATA_TABLE_NAME", taskProps.getString("DATA_TABLE_NAME"));

            object.addRow(row);

            DataAccess.add(object);

            JSONObject taskDetail;

            synchronized (LOCK_OBJ) {
                taskDetail = DBUtil.rowToJson(row);
                taskDetail.put("CLIENT_IP",taskProps.optString("CLIENT_IP"));
                runningTaskDetails.put(getKey(taskProps.getLong("USER_ID"),taskProps.getLong("TASK_ID"),taskProps.getLong("O365_ACCOUNT_ID")), taskDetail);
            }

            return taskDetail;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null when no entry is cached, including after the task reached a terminal status.
     */
    public static JSONObject getTaskStatusForUser(Long userId, Long taskId,Long accountId) throws Exception {

        synchronized (LOCK_OBJ) {
             return runningTaskDetails.get(getKey(userId,taskId,accountId));
        }

    }

    public static boolean isTaskRunning(Long taskExecutionId) {

        for(JSONObject jsonObject: runningTaskDetails.values()){
            if(jsonObject.optLong("TASK_EXECUTION_ID",-1) == taskExecutionId)
                return true;
        }
        return false;

    }

    /**
     * Returns an empty string when no cached task matches or it has no CLIENT_IP.
     */
    public static String getClientIP(Long taskExecutionId) {

        for(JSONObject jsonObject: runningTaskDetails.values()){
            if(jsonObject.optLong("TASK_EXECUTION_ID",-1) == taskExecutionId)
                return jsonObject.optString("CLIENT_IP");
        }
        return "";
    }

    /**
     * Joins the three ids with underscores into one cache key.
     */
    private static String getKey(Long userId, Long taskId,Long accountId){
        return userId+"_"+"_"+taskId+"_"+accountId;
    }

}
