/*
 * Loads a CSV file into per-task data-table rows, checks that its headers satisfy the operation's
 * identity and mandatory attributes, and serves a paged, localized preview of those rows with
 * per-row selection. `isValid` checks the headers. `run` then records the display columns in
 * `DATA_COLUMNS` and inserts one row per CSV line. `getCSVTableForExecution` reads `DATA_COLUMNS`
 * back to build the preview and applies any selection changes first.
 * `executeTaskWithSelectedObjects` applies the final selection, deletes rows that are unselected
 * or in error from `O365MgmtTaskInputVsObjs`, and starts the task. Selection state lives in the
 * `IS_SELECTED` and `HAS_ERROR` columns, keyed by `TASK_EXECUTION_ID` and `OBJECT_GENERATION_ID`.
 */
package com.calvodex.o365.server.management.handler.input;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.google.common.base.Preconditions;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.management.ManagementTaskHandler;
import com.calvodex.o365.server.management.TaskInterceptor;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.management.handler.TaskStatusHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;

public class CSVInputHandler extends AbstractInputHandler{
    /**
     * Localizes the error messages thrown by `isValid` and `run` and the parameter display names
     * in `getCSVOptions`; the static methods take their own bundle instead.
     */
    ADSResourceBundle rb;

    /**
     * Uses the default resource bundle from `HDTAuthHandler`; the other constructor lets the
     * caller supply one.
     */
    public CSVInputHandler(JSONObject props) throws Exception {
        super(props);
        rb = HDTAuthHandler.getDefaultADSResourceBundle();
    }

    public CSVInputHandler(JSONObject props,ADSResourceBundle adsrb) throws Exception {
        super(props);
        rb = adsrb;
    }

    /**
     * Steps run in this order: status WAITING with the CSV options, UI inputs saved, selection
     * applied, then the delete. The selection must come before the delete, or rows the user just
     * ticked would still carry `IS_SELECTED` false and be removed. Any failure is printed and the
     * status set to STOPPED; a missing `TASK_EXECUTION_ID` in the catch rethrows as
     * `JSONException`.
     */
    public static void executeTaskWithSelectedObjects(JSONObject requestObj) throws JSONException {
        try{

                TaskStatusHandler.updateTaskGenerationDetails(requestObj.getLong("TASK_EXECUTION_ID"), TaskStatusHandler.WAITING, "Finished processing",requestObj.optJSONObject("CSV_OPTIONS"));
                saveUIInputs(requestObj.optJSONArray("UI_ELEMENTS"),requestObj.getLong("TASK_EXECUTION_ID"));
                Long taskExecutionId = requestObj.getLong("TASK_EXECUTION_ID");
                updateCSVSelection(requestObj, taskExecutionId);
                Criteria unnecessary=new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_EXECUTION_ID"), taskExecutionId, QueryConstants.EQUAL);
                // Groups as task AND (`IS_SELECTED` false OR `HAS_ERROR` true), because the OR is
                // built on the inner criteria before the outer AND, so only that task's unwanted
                // rows match.
                unnecessary = unnecessary.and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "IS_SELECTED"), false, QueryConstants.EQUAL).or(Column.getColumn("O365MgmtTaskInputVsObjs", "HAS_ERROR"), true, QueryConstants.EQUAL));
                DeleteQuery deleteQuery=new DeleteQueryImpl("O365MgmtTaskInputVsObjs");
                deleteQuery.setCriteria(unnecessary);
                CommonUtil.getPersistence().delete(deleteQuery);
                // Only rows that are selected and free of errors remain for the execution started
                // here.
                ManagementTaskHandler.executeTask(taskExecutionId);
        }catch (Exception e) {
            e.printStackTrace();
            TaskStatusHandler.updateTaskGenerationDetails(requestObj.getLong("TASK_EXECUTION_ID"),TaskStatusHandler.STOPPED , "Finished processing");
        }
    }

    /**
     * Delegates with the default bundle, so column headers and status texts come out in its
     * language.
     */
    public static JSONObject getCSVTableForExecution(JSONObject csvDetails, List<JSONObject> uiInputs) throws Exception {
       return getCSVTableForExecution(csvDetails,uiInputs,HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * `SELECT_ALL` is applied first to every row of the task: the value "SELECT" gives true, any
     * other string gives false. The explicit lists then override it, with deselection last, so an
     * id present in both lists ends unselected. Empty lists are skipped, so no update with an
     * empty IN list is issued.
     */
    private static void updateCSVSelection(JSONObject csvDetails, Long taskExecutionId) throws Exception
    {
        if(csvDetails.has("SELECT_ALL")){
            UpdateQuery updateQuery = new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
            updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_EXECUTION_ID"), taskExecutionId, QueryConstants.EQUAL));
            updateQuery.setUpdateColumn("IS_SELECTED", csvDetails.getString("SELECT_ALL").equals("SELECT"));
            CommonUtil.getPersistence().update(updateQuery);
        }
        if(csvDetails.has("SELECTED_OBJECTS")){
            JSONArray selectedObjects= csvDetails.getJSONArray("SELECTED_OBJECTS");
            List<Long> selectedArray= getJSONToLongArray(selectedObjects);
            if(!selectedArray.isEmpty()) {
                UpdateQuery updateQuery = new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
                updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID"), selectedArray.toArray(), QueryConstants.IN)
                        .and(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_EXECUTION_ID"), taskExecutionId, QueryConstants.EQUAL));
                updateQuery.setUpdateColumn("IS_SELECTED", true);
                CommonUtil.getPersistence().update(updateQuery);
            }
        }
        if(csvDetails.has("DESELECTED_OBJECTS")){
            JSONArray deselectedObjects= csvDetails.getJSONArray("DESELECTED_OBJECTS");
            List<Long> deselectedArray=getJSONToLongArray(deselectedObjects);
            if(!deselectedArray.isEmpty()) {
                UpdateQuery updateQuery = new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
                updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID"), deselectedArray.toArray(), QueryConstants.IN)
                        .and(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_EXECUTION_ID"), taskExecutionId, QueryConstants.EQUAL));
                updateQuery.setUpdateColumn("IS_SELECTED", false);
                CommonUtil.getPersistence().update(updateQuery);
            }
        }
    }

    /**
     * Returns a JSON object with `COLUMNS` (localized headers), `ROWS`, `NAVIGATION` and
     * `SELECTED_COUNT`. `PAGE` defaults to 1 and `ROW_COUNT` to 25. The selection is updated first
     * so that the row flags and counts reflect the request's own changes.
     */
    public static JSONObject getCSVTableForExecution(JSONObject csvDetails, List<JSONObject> uiInputs, ADSResourceBundle adsrb) throws Exception
    {
        long taskExecutionId = csvDetails.getLong("TASK_EXECUTION_ID");
        int page = csvDetails.optInt("PAGE",1);
        int rowCount = csvDetails.optInt("ROW_COUNT",25);
        updateCSVSelection(csvDetails,taskExecutionId);

        // get task_id
        JSONObject taskExecutionDetail = TaskUtils.getTaskExecutionDetail(taskExecutionId);

        SelectQuery selectQuery=new SelectQueryImpl( Table.getTable("O365MgmtTaskInputVsObjs"));
        Criteria parentcriteria=new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_EXECUTION_ID"), taskExecutionId, QueryConstants.EQUAL);
        selectQuery.setCriteria(parentcriteria);
        JSONArray columnsToDisplay = new JSONArray();

        // Sorting by the generation id keeps page boundaries stable between requests, so a row
        // appears on the same page each time.
        selectQuery.addSortColumn(new SortColumn("O365MgmtTaskInputVsObjs","OBJECT_GENERATION_ID",true));
        selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID"));
        selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "IS_SELECTED"));
        selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "HAS_ERROR"));

        JSONObject operationDetail = TaskUtils.getOperationDetailsForTask(taskExecutionDetail.getLong("TASK_ID"));
        int columnCount =0;
        ArrayList<Column> selectColumns = new ArrayList();
        HashMap<String,String> attribsColMap = new LinkedHashMap<>();
        // When `run` has stored `DATA_COLUMNS`, only those table/column pairs are shown in their
        // stored order; otherwise every column in the operation's display-name map is shown. In
        // both branches the column alias equals the column name, which the header lookup below
        // depends on.
        if(taskExecutionDetail.has("DATA_COLUMNS") && taskExecutionDetail.get("DATA_COLUMNS") != null){
            ArrayList<Long> operationIDs = new ArrayList();
            Join objectDetailsJoin=new Join("O365MgmtTaskInputVsObjs", operationDetail.getString("DATA_TABLE_NAME"), new String[]{"OBJECT_GENERATION_ID"}, new String[]{"OBJECT_GENERATION_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(objectDetailsJoin);


            Column column;

            operationIDs.add(operationDetail.getLong("OPERATION_ID"));
            attribsColMap.putAll(TaskUtils.getDataTableColDisplayNameMap(operationIDs.toArray(new Long[operationIDs.size()])));
            JSONArray dataColumns = new JSONArray(taskExecutionDetail.getString("DATA_COLUMNS"));
            for(int i = 0;i<dataColumns.length();i++){
                JSONObject selectColumn = dataColumns.getJSONObject(i);
                column = Column.getColumn(selectColumn.getString("TABLE"),selectColumn.getString("COLUMN"),selectColumn.getString("COLUMN"));


                // Skips a column already added, so a pair listed twice in `DATA_COLUMNS` yields
                // one header and one cell.
                if(!selectColumns.contains(column))
                    selectColumns.add(column);
            }
        }
        else {

            Join objectDetailsJoin=new Join("O365MgmtTaskInputVsObjs", operationDetail.getString("DATA_TABLE_NAME"), new String[]{"OBJECT_GENERATION_ID"}, new String[]{"OBJECT_GENERATION_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(objectDetailsJoin);


            Column column;
            attribsColMap.putAll(TaskUtils.getDataTableColDisplayNameMap(new Long[]{operationDetail.getLong("OPERATION_ID")}));
            for (Map.Entry<String, String> attribCol : attribsColMap.entrySet()) {
                column = Column.getColumn(operationDetail.getString("DATA_TABLE_NAME"), attribCol.getKey(), attribCol.getKey());
                if(!selectColumns.contains(column))
                    selectColumns.add(column);
            }
        }

        // With UI inputs present, the task's executor may adjust the column list before headers
        // are built, so headers and selected columns stay in step.
        if(uiInputs!=null)
        {
             TaskInterceptor.Executor executor=new TaskInterceptor.Executor(taskExecutionDetail.getLong("TASK_ID"));
             executor.modifyDataTableForPreview(uiInputs,selectColumns);
        }

        // Headers are added in the same order as the data columns. The three fixed columns are not
        // given headers here and are skipped when cells are built, so the nth header matches the
        // nth cell.
        for(Column selectColumn:selectColumns){
            columnsToDisplay.put(adsrb.getString(attribsColMap.get(selectColumn.getColumnName())));
        }

        selectQuery.addSelectColumns(selectColumns);

        // `STATUS` is selected last to match the status header added after the count.
        selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "STATUS"));
        // Counted before the range is set, so `TOTAL_COUNT` covers all of the task's joined rows
        // and not just one page.
        int totalCount=DBUtil.getQueryResultCount(selectQuery);


        columnsToDisplay.put(adsrb.getString("o365.mgmt.data_column.status"));
        // The range start is 1-based: page 3 with 25 rows starts at row 51 and fetches up to 25
        // rows.
        Range range =new Range(((rowCount*(page-1))+1),rowCount);
        selectQuery.setRange(range);
        JSONObject object = new JSONObject();


        RelationalAPI relationalAPI =null;
        Connection connection =null;
        DataSet dataSet=null;
        boolean hasAnySeletedRows=false;
        try
        {
            relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);

                columnCount = dataSet.getColumnCount();

            // Names are read once from the result metadata and reused for every row.
            String[] columnNames = new String[columnCount];
            for (int itr = 1; itr <= columnCount; itr++) {
                columnNames[itr - 1] = dataSet.getColumnName(itr);
            }
            object.put("COLUMNS", columnsToDisplay);
            JSONArray rows = new JSONArray();
            while(dataSet.next()){
                JSONObject row = new JSONObject();
                JSONArray columns = new JSONArray();
                int columnIndex;
                for(int i= 0;i<columnNames.length;i++){
                    String columnName = columnNames[i];
                    columnIndex = i+1;
                    JSONObject column = new JSONObject();
                    // `STATUS` holds a resource key and is rendered as translated text; a null
                    // status becomes an empty PLAIN cell so the cell count still matches the
                    // headers.
                    if(columnName.equals("STATUS")){
                        column.put("TYPE", "I18N");
                        if(dataSet.getAsString(columnIndex) != null) {
                            column.put("DATA", adsrb.getString(dataSet.getAsString(columnIndex)));
                            columns.put(column);
                        }
                        else
                            columns.put(new JSONObject().put("TYPE", "PLAIN").put("DATA", ""));
                    }
                    else if(columnName.equals("PASSWORD")){
                        // A non-blank password is sent as a mask of the same length plus the
                        // stored value, e.g. "abc1" gives `MASK` "****"; a blank one becomes a
                        // PLAIN cell.
                        if(StringUtils.isNotBlank(dataSet.getAsString(columnIndex))){
                            column.put("TYPE", "PASSWORD");
                            String input=dataSet.getAsString(columnIndex);
                            char[] ca=new char[input.length()];
                            Arrays.fill( ca, '*' );
                            column.put("MASK", new String(ca));
                            column.put("ORIGINAL", dataSet.getAsString(columnIndex));
                            columns.put(column);
                        }
                        else{
                            column.put("TYPE", "PLAIN");
                            column.put("DATA", dataSet.getAsString(columnIndex));
                            columns.put(column);
                        }

                    }
                    else if(!(columnName.equals("OBJECT_GENERATION_ID") || columnName.equals("HAS_ERROR") || columnName.equalsIgnoreCase("IS_SELECTED"))){
                        column.put("TYPE", "PLAIN");
                        column.put("DATA", dataSet.getValue(columnName));
                        columns.put(column);
                    }
                }
                row.put("COLUMNS", columns);
                row.put("OBJECT_GENERATION_ID", dataSet.getAsLong("OBJECT_GENERATION_ID"));
                row.put("DISABLED", dataSet.getAsBoolean("HAS_ERROR"));
                // A row with an error is reported as disabled and never as selected, even when its
                // `IS_SELECTED` column is true.
                boolean isSelected=dataSet.getAsBoolean("IS_SELECTED") && !dataSet.getAsBoolean("HAS_ERROR");
                row.put("IS_SELECTED", isSelected);
                hasAnySeletedRows=hasAnySeletedRows || isSelected;
                rows.put(row);
            }
            object.put("ROWS", rows);
            JSONObject navigation = new JSONObject();
            navigation.put("PAGE", page);
            navigation.put("START_COUNT", (rowCount*(page-1))+1);
            // `END_COUNT` is min(total, rowCount × page): with 60 rows, page 3 and 25 per page it
            // is 60, not 75.
            navigation.put("END_COUNT", (totalCount < (rowCount *page)) ? totalCount :( rowCount *page));
            navigation.put("TOTAL_COUNT", totalCount);
            navigation.put("ROW_COUNT", rowCount);
            Criteria criteria=selectQuery.getCriteria();
            // Reuses the same query, including its join, with selected and error-free conditions
            // added, so `SELECTED_COUNT` matches the rows that `executeTaskWithSelectedObjects`
            // would keep.
            criteria=criteria.and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "IS_SELECTED"), true, QueryConstants.EQUAL).and(Column.getColumn("O365MgmtTaskInputVsObjs", "HAS_ERROR"), false, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            object.put("SELECTED_COUNT",DBUtil.getQueryResultCount(selectQuery));
            object.put("NAVIGATION", navigation);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // On failure the object is returned as far as it was filled, possibly with `COLUMNS`
            // but without `ROWS` or `NAVIGATION`.
            return object;
        }finally {
            // Closes the data set and connection whether the query succeeded or not.
            DBUtil.safeClose(null,dataSet,null,null,connection);

        }
        return object;
    }

    /**
     * Each element must be readable as a long, or `JSONException` is thrown. An empty array gives
     * an immutable empty list, which callers only test for emptiness.
     */
    private static List<Long> getJSONToLongArray(JSONArray jsonArray) throws JSONException {
        if(jsonArray.length()!=0){
            List<Long> selectedIds= new ArrayList<>(jsonArray.length());
            for(int itr=0;itr<jsonArray.length();itr++){
                Long id= jsonArray.getLong(itr);
                selectedIds.add(id);
            }
            return selectedIds;
        }

        return Collections.emptyList();
    }

    @Override
    public boolean isValid() throws Exception {
        // Required attributes are looked up for every operation of this handler; the result
        // supplies the `MANDATORY_ATTRIBS` and `IDENTITY_ATTRIBS` lists.
        HashMap<String, ArrayList<String>> requiredParms = TaskUtils.getRequiredAttributesForOperation(operationIdVsDataTable.keySet().toArray(new Long[operationIdVsDataTable.keySet().size()]));
        ArrayList<String> mandatoryAttribs = requiredParms.get("MANDATORY_ATTRIBS");
        ArrayList<String> identityAttribs = requiredParms.get("IDENTITY_ATTRIBS");
        // Opened before the try, so the finally only runs once the reader exists.
        CSVProcessor reader = new CSVProcessor(props.getString("CSV_PATH"));
        try {
        // Mandatory attributes already supplied through UI inputs do not have to appear as CSV
        // headers.
        mandatoryAttribs.removeAll(uiInputs.keySet());
        logger.log(Level.FINE,"mandatory parms"+mandatoryAttribs.toString());
        logger.log(Level.FINE,"identity parms"+identityAttribs.toString());
        logger.log(Level.FINE,"ui parms parms"+uiInputs.toString());
        List<String> headers = reader.getHeaders();
        boolean identityFound=false;
        // Any one identity attribute among the headers is enough; the loop keeps going but cannot
        // reset the flag.
        for(String identityAttrib:identityAttribs)
        {
            if(headers.contains(identityAttrib))
                identityFound=true;
        }
        if(identityFound && headers.containsAll(mandatoryAttribs))
        {
            return true;
        }
        // A failed check stops the task before the localized exception is thrown, so the status
        // never stays pending.
        TaskStatusHandler.updateTaskGenerationDetails(props.getLong("TASK_EXECUTION_ID"), TaskStatusHandler.STOPPED, "CSV Doesn't contain mandatory parms");
        throw new Exception(rb.getString("o365.mgmt.error_msg.error.csv_mandatory_attib_missing"));
        } finally {
            reader.releaseResources();
        }

    }

    @Override
    public void run() {
        // The superclass run happens before any CSV reading.
        super.run();
        CSVProcessor reader = null;
        try {
            // Rows are read through the list of permitted attributes; the null second argument is
            // passed as is.
            ArrayList<String> permiattedAttribs = TaskUtils.getPermittedAttribsForUser(operationIdVsDataTable.keySet().toArray(new Long[operationIdVsDataTable.keySet().size()]), null);
            reader = new CSVProcessor(props.getString("CSV_PATH"));
            // `DATA_COLUMNS` is written from the headers before any row is inserted. Without it,
            // the preview would fall back to all of the operation's columns.
            updateDataColumn(reader.getHeaders());
            int count=0;
            while (reader.hasNext()) {
                // The second argument is always false for CSV rows.
                addObjectToDataTable(reader.getNextRow(permiattedAttribs),false);
                count++;
            }

            releaseResources();
            TaskStatusHandler.updateTaskGenerationDetails(props.getLong("TASK_EXECUTION_ID"),TaskStatusHandler.PROCESSED_INPUT, "Finished processing");
            logger.log(Level.INFO,"updated to finished processing");
            // A CSV with headers but no data rows fails here after the status is set to
            // PROCESSED_INPUT. The catch then sets it to STOPPED, deletes the execution record and
            // throws `IllegalStateException`.
            Preconditions.checkArgument(count>0);
        }catch (Exception e) {
            e.printStackTrace();
            try {
                TaskStatusHandler.updateTaskGenerationDetails(props.getLong("TASK_EXECUTION_ID"),TaskStatusHandler.STOPPED , e.getMessage());
                // Removes the task execution record so a failed CSV leaves no pending execution; a
                // failure of this cleanup is only printed.
                DeleteQuery deleteQuery=new DeleteQueryImpl("O365TaskExecutionDetails");
                deleteQuery.setCriteria(new Criteria(Column.getColumn("O365TaskExecutionDetails", "TASK_EXECUTION_ID"), taskExecutionId, QueryConstants.EQUAL));
                CommonUtil.getPersistence().delete(deleteQuery);
            } catch (DataAccessException | JSONException e1) {
                e1.printStackTrace();
            }
            // Callers always get the same localized invalid-CSV message; the specific cause only
            // reaches the stored status.
            throw new IllegalStateException(rb.getString("o365.mgmt.error_msg.error.csv_invalid"));

        } finally {
            if(reader != null) {
                reader.releaseResources();
            }
        }
    }

    /**
     * Builds the ordered, de-duplicated attribute list: CSV headers, then UI input keys, then
     * output attributes. For example, headers [a,b] and UI keys [b,c] give [a,b,c]. Each attribute
     * is mapped to a column of each operation's data table where a mapping exists. The result is
     * stored as `[{TABLE, COLUMN}]` in `DATA_COLUMNS` for the preview. The passed header list is
     * extended in place.
     */
    private void updateDataColumn(List<String> attributes) throws Exception {
        JSONArray selectColumns = new JSONArray();
        attributes.addAll(uiInputs.keySet());
        attributes.addAll(TaskUtils.getOutputAttributes(operationIdVsDataTable.keySet().toArray(new Long[operationIdVsDataTable.keySet().size()])));
        LinkedHashSet<String> uniqueAttributes = new LinkedHashSet(attributes);
        for(Map.Entry<Long,String> dataTableEntry:operationIdVsDataTable.entrySet()){
            Long operationId = dataTableEntry.getKey();
            String tableName = dataTableEntry.getValue();
            HashMap<String,String> attribColNameMapping = operationIdVsDataTablecolMapping.get(operationId);
            for(String attribute:uniqueAttributes){
                if(attribColNameMapping.containsKey(attribute)){
                    selectColumns.put(new JSONObject().put("TABLE", tableName).put("COLUMN",attribColNameMapping.get(attribute)));
                }
            }
        }

        UpdateQuery updateQuery = new UpdateQueryImpl("O365TaskExecutionDetails");
        updateQuery.setCriteria(new Criteria(Column.getColumn("O365TaskExecutionDetails", "TASK_EXECUTION_ID"), taskExecutionId, QueryConstants.EQUAL));
        updateQuery.setUpdateColumn("DATA_COLUMNS", selectColumns.toString());
        DataAccess.update(updateQuery);
    }

    /**
     * Builds CSV options from the operations' nullable input parameters, each marked `CHECKED`,
     * with `APPEND_VALUES` true and `CLEAR_IF_EMPTY` false. Returns null when none are collected
     * by the time `subscribe` returns. A parameter whose fields or translation fail is printed and
     * left out.
     */
    public JSONObject getCSVOptions() throws Exception {


            JSONArray csvNullableParameter = new JSONArray();

            TaskUtils.getInputAttributesObservable(operationIdVsDataTable.keySet().toArray(new Long[]{}),new Criteria(Column.getColumn("O365MgmtOpsVsInputParams", "IS_NULLABLE_PARAMETER"), true, QueryConstants.EQUAL)).subscribe(new Action1<DataSet>() {
                @Override
                public void call(DataSet dataSet) {
                    JSONObject nullableParamter = new JSONObject();
                    try {
                        nullableParamter.put("PARAMETER_NAME", dataSet.getAsString("PARAMETER_NAME"));
                        nullableParamter.put("PARAMETER_DISPLAY_NAME",rb.getString(dataSet.getAsString("PARAMETER_DISPLAY_NAME")));
                        nullableParamter.put("CHECKED",true);
                        csvNullableParameter.put(nullableParamter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            if(csvNullableParameter.length() > 0){
                JSONObject result = new JSONObject();
                result.put("APPEND_VALUES",true);
                result.put("CLEAR_IF_EMPTY",false);
                result.put("CSV_ATTRIBUTES",csvNullableParameter);
                return result;
            }

        return null;
    }
}
