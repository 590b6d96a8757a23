/*
 * Feeds the objects of one task input to a task runner one at a time and records each object's
 * outcome. Callers set the timer or schedule filter, call build to form the query over
 * O365MgmtTaskInputVsObjs, then loop on hasNext and next, which load ids in batches and return the
 * current object's values from the data table named by setDataTable. Except for
 * updateObjectsStateInBulk, the update methods act on currentObjectId, writing status, history and
 * result values back, so each must be called after the next call for the object it describes and
 * before the following one.
 */
package com.calvodex.o365.server.management.input;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.common.PowerShellUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.management.TaskInterceptor;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.TaskUtils;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskInputProvider {
       
    /**
     * Batch limit for one refill; because the check in checkAndFillObjectIds is a post-increment
     * greater-than test, a batch actually holds up to 102 ids.
     */
    private static final int FEED_COUNT = 100;
    
    public Long taskInputId;
    private String dataTable;
    /**
     * Ids of the current batch still to be handed out; next takes from the front, and a refill
     * happens only when this is empty.
     */
    private LinkedList<Long> objectIds = new LinkedList<>();
    /**
     * Maps an operation's attribute or parameter name (key) to the data table column that holds it
     * (value); used in both directions, to read input rows and to write results back.
     */
    private HashMap<String,String> colAttribMapping = new HashMap<>();
    public TaskInterceptor.Executor executor = null;
    private HashMap<Long,String> objectIdVsName = new HashMap<>();
    /**
     * Id of the object last returned by next; every per-object update and lookup is keyed on it.
     */
    private long currentObjectId;
    private Long timerId = null;
    private SelectQuery objectIdSelectQuery = null;
    /**
     * Cached count from getCount, computed once and never refreshed.
     */
    private Long totalObjects = null;
    private Long scheduleId = null;
    private Boolean isResume = Boolean.FALSE;
    /**
     * Canonical parameter name to its alternative names, used to fill missing result keys before
     * writing results.
     */
    private SetMultimap<String, String> paramVsAliases;
    /**
     * Only the first entry is read, to decide which result value becomes the object's stored name.
     */
    private List<String> objectIdentifiers;
    
    public static Logger logger = Logger.getLogger("O365Logger");
    
    private HashMap objectIdVsCorrelationId = new HashMap();
    
    public Long getTotalObjects() {
        return totalObjects;
    }
    
    public TaskInputProvider(Long taskInputId) throws Exception {
        // Delegates with the default resource bundle.
        this(taskInputId,HDTAuthHandler.getDefaultADSResourceBundle());
    }
    
    private TaskInputProvider(Long taskInputId,ADSResourceBundle adsrb) throws Exception{
        this.taskInputId=taskInputId;
    }
    
    /**
     * Reads timerId and scheduleId once, so setTimerCriteria and setScheduleId must be called
     * before this; later changes have no effect until build runs again.
     */
    public void build(){
        objectIdSelectQuery = new SelectQueryImpl(Table.getTable("O365MgmtTaskInputVsObjs"));
        Criteria  criteria = new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), this.taskInputId, QueryConstants.EQUAL);
        // With a timer id, rows for that timer are selected whatever their IS_PROCESSED value;
        // with a schedule id, only unprocessed rows of that schedule; otherwise only unprocessed
        // rows not tied to any timer.
        if(timerId != null){
            criteria = criteria.and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TIMER_ID"), this.timerId, QueryConstants.EQUAL));
        }else if(scheduleId != null){
            criteria = criteria.and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "SCHEDULE_ID"), this.scheduleId, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "IS_PROCESSED"), false, QueryConstants.EQUAL));
        }else{
            criteria = criteria.and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "IS_PROCESSED"), false, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TIMER_ID"), null, QueryConstants.EQUAL));
        }
        // Rows flagged with an error are excluded in every mode.
        criteria = criteria.and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "HAS_ERROR"), false, QueryConstants.EQUAL));
        
        objectIdSelectQuery.setCriteria(criteria);
        // Ascending id order makes each refill start from the lowest id still matching the
        // criteria.
        objectIdSelectQuery.addSortColumn(new SortColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID", true));
        objectIdSelectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID"));
        objectIdSelectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_NAME"));
        objectIdSelectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "CORRELATION_ID"));
    }

    /**
     * Needs build to have run first, since it counts the rows of objectIdSelectQuery; the first
     * result is kept, so objects processed later do not lower the returned value.
     */
    public Long getCount(){
        if(this.totalObjects == null){
            this.totalObjects = (long) DBUtil.getUnmodifiedQueryCount(this.objectIdSelectQuery);
            try{
                // Logs the generated SQL; a failure to render it is logged but the count is still
                // returned.
                logger.info("getSelectSQL(objectIdSelectQuery) -> "+RelationalAPI.getInstance().getSelectSQL(this.objectIdSelectQuery));
            }catch (QueryConstructionException e){
                logger.log(Level.SEVERE, "Exception while getting input count: "+e);
            }
        }
        return this.totalObjects;
    }
    public void setDataTable(String dataTable) {
        this.dataTable=dataTable;        
    }

    public void setOperationDetails(JSONArray operationDetails){
        this.colAttribMapping = TaskUtils.getDataColNameMap(operationDetails);
        this.paramVsAliases = TaskUtils.getParamsAliases(operationDetails);
    }

    public void setIdentifiers(List<String> identifiers){
        this.objectIdentifiers = identifiers;
    }
    
    public boolean hasNext(){
        checkAndFillObjectIds();
        return !objectIds.isEmpty();
    }
    
    // Loads the next batch of unprocessed object ids once the current batch is used up
    private void checkAndFillObjectIds(){
        // Skips the query while ids remain, so the database is hit only once per batch.
        if(!objectIds.isEmpty()){
            return;
        }
        // Only the name map is reset per batch; correlation ids accumulate across batches.
        objectIdVsName.clear();
        RelationalAPI relationalAPI = null;
        Connection connection = null;
        DataSet dataSet = null;
        try{
            relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            // Each refill reruns the whole query from the start, so an id comes back unless its
            // row stopped matching the criteria, for example by updateCurrentObjectState setting
            // IS_PROCESSED to true.
            dataSet = relationalAPI.executeQuery(objectIdSelectQuery, connection);
            int feedItr = 0;
            while(dataSet.next()){
                objectIds.add(dataSet.getAsLong("OBJECT_GENERATION_ID"));
                objectIdVsName.put(dataSet.getAsLong("OBJECT_GENERATION_ID"), dataSet.getAsString("OBJECT_NAME"));
                objectIdVsCorrelationId.put(dataSet.getAsLong("OBJECT_GENERATION_ID"), dataSet.getAsString("CORRELATION_ID"));
                // feedItr is compared before it is incremented: row 1 checks 0, row 102 checks 101
                // and breaks, so 102 ids are added at most.
                if(feedItr++>FEED_COUNT){
                    break;
                }
            }
            logger.log(Level.INFO,"Object feed count ::"+objectIds.size());
        }catch(Exception e){
            logger.log(Level.INFO,e.getMessage(), e);
            // A load failure is rethrown unchecked, so hasNext fails instead of reporting no more
            // objects.
            throw new RuntimeException(e);
        }finally {
            // Closes the data set and connection on both success and failure.
            com.calvodex.ads.fw.db.util.DBUtil.safeClose(null, dataSet, null, null, connection);
        }
    }
    
    /**
     * Precondition: hasNext returned true, otherwise removeFirst throws NoSuchElementException;
     * dataTable must be set, since switching on a null string throws.
     */
    public JSONObject next(){
        currentObjectId = objectIds.removeFirst();
         JSONObject inputRow = new JSONObject();
         // Both labels fall through to the same call, so every data table is read the same way.
         switch(dataTable){
             case "O365MgmtGroupModification":
             default:
                 fillColumnsForDataTable(inputRow, dataTable);
         }
         // The interceptor may rewrite the row in place; its failures are logged and the row is
         // returned anyway.
         try{//TaskInterceptor
             if(executor!=null){
                 executor.modifyCmdletParamsForExecution(inputRow);
             }
         }catch(Exception e){
             logger.log(Level.INFO,e.getMessage(), e);
         }
         return inputRow;
    }
    
    /**
     * Returns the name loaded with the batch; a later OBJECT_NAME update in the database is not
     * reflected here.
     */
    public String getCurrentObject(){
        return objectIdVsName.get(currentObjectId);
    }
    
    private void fillColumnsForDataTable(JSONObject inputRow,String dataTable) {
        try{
            // Reads the data table row whose OBJECT_GENERATION_ID is the current object; if none
            // exists the input row stays empty.
            DataObject rowObj = CommonUtil.getPersistenceLite().get(dataTable, new Criteria(Column.getColumn(dataTable, "OBJECT_GENERATION_ID"), currentObjectId, QueryConstants.EQUAL));
            if(!rowObj.isEmpty()){
                Row row = rowObj.getFirstRow(dataTable);
                row.getColumns();
                for(Map.Entry<String, String> attribColName:colAttribMapping.entrySet()){
                    // Only mapped columns that the row actually has are copied, so a mapping to a
                    // missing column is silently skipped.
                    if(row.getColumns().indexOf(attribColName.getValue())!=-1){
                        Object val = row.get(attribColName.getValue());
                        inputRow.put(attribColName.getKey(), val);
                    }
                }
            }
        }catch(Exception e){
            logger.log(Level.INFO,e.getMessage(), e);
        }
    }
    
    /**
     * Loads the input-object row for both the current object and this task input, and does nothing
     * if no such row exists.
     */
    public void updateCurrentObjectState(boolean isProcessed,JSONArray extendedProps,int status,Long taskId,Long timerId, Long scheduleId){
            try{
                DataObject dObj = CommonUtil.getPersistenceLite().get("O365MgmtTaskInputVsObjs", new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID"), currentObjectId, QueryConstants.EQUAL).
                        and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), this.taskInputId, QueryConstants.EQUAL)));
                if(!dObj.isEmpty()){
                    Row row = dObj.getFirstRow("O365MgmtTaskInputVsObjs");
                    row.set("IS_PROCESSED", isProcessed);
                    row.set("STATUS", TaskStatus.getMessage(status));
                    row.set("STATUS_CODE", status);
                    JSONArray extProps;
                    // EXTENDED_PROPERTIES is kept as a JSON array of run entries; a stored array
                    // with two entries becomes three after this call.
                    if(row.get("EXTENDED_PROPERTIES")!=null){
                        extProps = new JSONArray(row.get("EXTENDED_PROPERTIES").toString());
                    }else{
                        extProps = new JSONArray();
                    }
                    JSONObject currentObj = new JSONObject();
                    currentObj.put("TASK_ID", taskId);
                    currentObj.put("STATUS_CODE", status);
                    currentObj.put("EXECUTED_TIME", new Timestamp(System.currentTimeMillis()));
                    if(extendedProps!=null){
                        currentObj.put("DETAILS", extendedProps.toString());
                    }
                    extProps.put(currentObj);
                    row.set("EXTENDED_PROPERTIES", extProps);
                    // TIMER_ID is always overwritten, so passing null clears it, while SCHEDULE_ID
                    // is changed only when a value is given.
                    row.set("TIMER_ID", timerId);
                    if(scheduleId != null){
                        row.set("SCHEDULE_ID", scheduleId);
                    }
                    dObj.updateRow(row);
                    CommonUtil.getPersistenceLite().update(dObj);
                }
            }catch(Exception e){
                logger.log(Level.INFO,"updateCurrentObjectState", e);
                // Failures are rethrown unchecked so the caller does not continue as if the state
                // were saved.
                throw new RuntimeException(e);
            }
    }
    
    /**
     * Matches on OBJECT_GENERATION_ID only, not the task input id; status and EXTENDED_PROPERTIES
     * are replaced only when props is non-null, and errors are only logged.
     */
    public void updateCurrentObjectFutureState(JSONArray props, int status,Long timerId){
            UpdateQuery updateQuery = new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
            updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID"), currentObjectId, QueryConstants.EQUAL));
            updateQuery.setUpdateColumn("TIMER_ID", timerId);
            if(props != null){
                updateQuery.setUpdateColumn("STATUS", TaskStatus.getMessage(status));
                updateQuery.setUpdateColumn("STATUS_CODE", status);
                updateQuery.setUpdateColumn("EXTENDED_PROPERTIES", props);
            }
            try{
                CommonUtil.getPersistenceLite().update(updateQuery);
            }catch(DataAccessException e){
                logger.log(Level.INFO,"updateCurrentObjectFutureState", e);
            }
    }
    /**
     * Expects result to hold SUB_OPERATION_DETAILS, RESULT_ATTRIBUTES and STATUS, the last an
     * Integer unboxed to int.
     */
    public void updateCurrentObject(Hashtable result, boolean isProcessed, Long taskId, Long scheduleId){
        JSONArray extendedProps = (JSONArray) result.get("SUB_OPERATION_DETAILS");
        Hashtable resultAttributes = (Hashtable) result.get("RESULT_ATTRIBUTES");
        // Passes a null timer id, so recording an outcome clears the row's TIMER_ID.
        updateCurrentObjectState(isProcessed, extendedProps, (int)result.get("STATUS"), taskId,null, scheduleId);
        updateCurrentObjectToDataTables(resultAttributes);
        // Masks the password after it has been written to the data table but before logging;
        // resultAttributes is nested in result and changed in place, so the caller's map is masked
        // as well.
        if(resultAttributes.containsKey("Password")){
            resultAttributes.put("Password", "********");
        }
        logger.log(Level.INFO,"Result ::"+result.toString());
    }
    
    /**
     * Any failure while writing results is logged and not rethrown, unlike a failure in
     * updateCurrentObjectState.
     */
    public void updateCurrentObjectToDataTables(Hashtable result){
        try{
            switch(dataTable){
                case "O365MgmtGroupModification":
                default:
                    updateRowsForDataTable(result,dataTable);
            }
        }catch(Exception e){
            logger.log(Level.INFO,e.getMessage(), e);
        }
    }

    /**
     * Changes only SCHEDULE_ID on the current object's row for this task input; errors are logged.
     */
    public void updateDelaySchedule(Long scheduleId){
        try{
            DataObject dObj = CommonUtil.getPersistenceLite().get("O365MgmtTaskInputVsObjs", new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID"), currentObjectId, QueryConstants.EQUAL).
                    and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), this.taskInputId, QueryConstants.EQUAL)));
            if(!dObj.isEmpty()){
                Row row = dObj.getFirstRow("O365MgmtTaskInputVsObjs");
                row.set("SCHEDULE_ID", scheduleId);
                dObj.updateRow(row);
                CommonUtil.getPersistenceLite().update(dObj);
            }
        }catch(Exception e){
            logger.log(Level.INFO,e.getMessage(), e);
        }
    }

    /**
     * Adds a canonical key only when it is absent and some alias is present, taking the first
     * alias found in the alias set. For example, a key Identity with alias Id and a result holding
     * Id=x gets Identity=x added. Requires setOperationDetails to have been called first.
     */
    public void fillInputObjectWithParamAliases(Hashtable result){
         Set<String> keys = paramVsAliases.keySet();
         for(String key:keys){
             if(!result.containsKey(key)){
                 Set<String> aliases = paramVsAliases.get(key);
                 Set<String> availableAliases = Sets.intersection(aliases, result.keySet());
                 if(!availableAliases.isEmpty()){
                     String value = (String) result.get(availableAliases.iterator().next());
                     result.put(key,value);
                 }
             }
         }
    }

    /**
     * Aliases are resolved first so results reported under alternative names still reach their
     * mapped columns.
     */
    private void updateRowsForDataTable(Hashtable result,String table) throws Exception{
        fillInputObjectWithParamAliases(result);
        DataObject rowObj = CommonUtil.getPersistenceLite().get(table, new Criteria(Column.getColumn(table, "OBJECT_GENERATION_ID"), currentObjectId, QueryConstants.EQUAL));
        if(!rowObj.isEmpty()){
            String objectValue = null;
            Row row = rowObj.getFirstRow(table);
            for(Map.Entry<String, String> attribColName:colAttribMapping.entrySet()){
                if(result.containsKey(attribColName.getKey())){
                    // BOOLEAN columns get the PowerShell truth value; other columns are left
                    // unchanged when the value is the PowerShell null string, so a null result
                    // never wipes stored data.
                    if(row.getColumnType(attribColName.getValue()).equalsIgnoreCase("BOOLEAN")){
                        row.set(attribColName.getValue(), PowerShellUtil.isPowerShellTrue(result.get(attribColName.getKey())));
                    }else if(!PowerShellUtil.isPowerShellNullString((String)result.get(attribColName.getKey()))){
                        row.set(attribColName.getValue(), result.get(attribColName.getKey()));
                    }
                    // A non-null value for the first identifier becomes the object's new name in
                    // the input-objects table, which needs setIdentifiers to have supplied at
                    // least one entry.
                    if(objectIdentifiers.get(0).equalsIgnoreCase(attribColName.getKey()) && !PowerShellUtil.isPowerShellNullString((String)result.get(attribColName.getKey()))){
                        objectValue = (String)result.get(attribColName.getKey());
                    }
                }
            }
            rowObj.updateRow(row);
            CommonUtil.getPersistenceLite().update(rowObj);
            if(objectValue != null){
                UpdateQuery updateQuery = new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
                updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID"), currentObjectId, QueryConstants.EQUAL));
                updateQuery.setUpdateColumn("OBJECT_NAME", objectValue);
                CommonUtil.getPersistenceLite().update(updateQuery);
            }
        }
    }

    public void setTimerCriteria(Long timerId){
        this.timerId = timerId;
    }

    public void setResume(Boolean isResume){
        this.isResume = isResume;
    }

    public void setScheduleId(Long scheduleId){
        this.scheduleId = scheduleId;
    }

    public void setTaskInterceptor(Long taskId){
        executor = new TaskInterceptor.Executor(taskId);
    }

    /**
     * Sets the same status on every object of this task input, processed or not; errors are
     * logged.
     */
    public void updateObjectsStateInBulk(String message,int status){
        UpdateQuery updateQuery = new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
        updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), this.taskInputId, QueryConstants.EQUAL));
        updateQuery.setUpdateColumn("STATUS", message);
        updateQuery.setUpdateColumn("STATUS_CODE", status);
        try{
            CommonUtil.getPersistenceLite().update(updateQuery);
        }catch(DataAccessException e){
            logger.log(Level.INFO,"updateCurrentObjectFutureState", e);
        }
    }
    
    /**
     * Returns the correlation id loaded with the current object's batch, or null if none was
     * stored.
     */
    public Object getCorrelationId(){
        return objectIdVsCorrelationId.get(currentObjectId);
    }
    
}
