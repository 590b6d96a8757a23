/*
 * Builds and runs a database select over a report's tables and hands each result row to the
 * inherited data table as task input. The run method marks the task as waiting, reads the report,
 * account, user and task ids from props, and builds a SelectQuery from the report's table list. It
 * joins those tables, adds filter criteria and the columns the task depends on, sorts, and
 * executes the query. Each row becomes a map keyed by lowercase attribute names and goes to
 * addObjectToDataTable. notifyAfterProcessing is called on both the success and failure paths, and
 * on failure the task is first marked STOPPED with the exception message.
 */
package com.calvodex.o365.server.management.handler.input;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.management.handler.CmdletHandler;
import com.calvodex.o365.server.management.handler.TaskStatusHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.db.DataHandler;
import com.calvodex.o365.server.reports.handler.AttributeHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.sql.Connection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class TableInputHandler extends AbstractInputHandler {



    public TableInputHandler(JSONObject props) throws Exception {
        super(props);
    }


    @Override
    public boolean isValid() {
        // Always returns true, so no input check happens before run.
        return true;
    }

    @Override
    public void run() {
        super.run();
        try {
            TaskStatusHandler.updateTaskGenerationDetails(props.getLong("TASK_EXECUTION_ID"),TaskStatusHandler.WAITING,"Finished processing");
            JSONObject selectedObjectsInfo = props.getJSONObject("SELECT_CRITERIA_INFO");
            Long reportId=props.getLong("REPORT_ID");
            Long accntId = props.getLong("O365_ACCOUNT_ID");
            Long userId = props.getLong("USER_ID");
            Long taskId = props.getLong("TASK_ID");
            JSONObject repGenDetails = ReportsActionHandler.getReportGenDetails(reportId, userId, accntId, false, null,false);
            // Left null when the generation details have no REPORT_GENERATION_ID; it is only used
            // below when the query base table is O365ObjectReportResult.
            Long reportGenId = repGenDetails.has("REPORT_GENERATION_ID")?repGenDetails.getLong("REPORT_GENERATION_ID") : null;
            DataSet dataSet =null;
            Connection connection = null;
            // Keyed by result column name, so a column name already present from another table is
            // skipped. Insertion order is kept, so the first key is the first dependency column;
            // the sort fallback below relies on this.
            HashMap<String,Long> allColumns = new LinkedHashMap<>();
            DataObject reportDetails = ReportHandler.getReportDetails(reportId);
            Row reportRow = reportDetails.getFirstRow("O365Reports");
            String reportName = (String) reportRow.get("REPORT_NAME");
            String baseTable = (String) reportRow.get("BASE_TABLE_NAME");
            JSONArray tablesArray = AttributeHandler.getTableDetails(reportId,true);
            // The first entry of the table list is treated as the base table; an empty list makes
            // getJSONObject throw, which reaches the outer catch and stops the task.
            JSONObject baseTableObj = tablesArray.getJSONObject(0);
            Long baseType =baseTableObj.getLong("JOIN_TYPE");
            String queryBaseTable;
            String dataBaseTable;
            // For join types 2, 4 and -1, the query starts from the result table. For any other
            // type, it starts from the join table, while the account criterion still targets the
            // result table.
            if (baseType.equals(2L) || baseType.equals(4L) || baseType.equals(-1L)) {
                queryBaseTable=baseTableObj.getString("RESULT_TABLE_NAME");
                dataBaseTable=baseTableObj.getString("RESULT_TABLE_NAME");
            } else {
                queryBaseTable=baseTableObj.getString("JOIN_TABLE_NAME");
                dataBaseTable=baseTableObj.getString("RESULT_TABLE_NAME");
            }
            Criteria queryCriteria = null;
            // Example: with O365ObjectReportResult as base, rows must match both this report
            // generation id and the account id; any other base table is filtered by account only.
            if(queryBaseTable.equalsIgnoreCase("O365ObjectReportResult")){
                // The comparison code 0 is used for every Criteria built in this method.
                queryCriteria = new Criteria(Column.getColumn(queryBaseTable, "REPORT_GENERATION_ID"), reportGenId,0);
                queryCriteria = queryCriteria.and(new Criteria(Column.getColumn(dataBaseTable,"O365_ACCOUNT_ID"),accntId,0));
            }else{
                queryCriteria = new Criteria(Column.getColumn(dataBaseTable,"O365_ACCOUNT_ID"),accntId,0);
            }
            Table table = Table.getTable(queryBaseTable);
            SelectQuery query = new SelectQueryImpl(table);
            for(int i=0;i<tablesArray.length();i++){
                JSONObject tableObj = tablesArray.getJSONObject(i);
                Long joinType = tableObj.getLong("JOIN_TYPE");
                // Entries with join type -1 add no join; they only steer the base table choice
                // above.
                if(!joinType.equals(-1L)) {
                    String tableName = tableObj.getString("RESULT_TABLE_NAME");
                    Join join = null;
                    // Join types 1/3 join from the join table, 2/4 from the result table
                    if (joinType.equals(1L)) {
                        join = new Join(Table.getTable(tableObj.getString("JOIN_TABLE_NAME")), Table.getTable(tableObj.getString("RESULT_TABLE_NAME")), new String[]{tableObj.getString("JOIN_COLUMN")}, new String[]{tableObj.getString("RESULT_TABLE_COLUMN")}, 1);
                    } else if (joinType.equals(2L)) {
                        join = new Join(Table.getTable(tableObj.getString("RESULT_TABLE_NAME")), Table.getTable(tableObj.getString("JOIN_TABLE_NAME")), new String[]{tableObj.getString("RESULT_TABLE_COLUMN")}, new String[]{tableObj.getString("JOIN_COLUMN")}, 1);
                    } else if (joinType.equals(3L)) {
                        join = new Join(Table.getTable(tableObj.getString("JOIN_TABLE_NAME")), Table.getTable(tableObj.getString("RESULT_TABLE_NAME")), new String[]{tableObj.getString("JOIN_COLUMN")}, new String[]{tableObj.getString("RESULT_TABLE_COLUMN")}, 2);
                    } else if (joinType.equals(4L)) {
                        join = new Join(Table.getTable(tableObj.getString("RESULT_TABLE_NAME")), Table.getTable(tableObj.getString("JOIN_TABLE_NAME")), new String[]{tableObj.getString("RESULT_TABLE_COLUMN")}, new String[]{tableObj.getString("JOIN_COLUMN")}, 2);
                    }
                    query.addJoin(join);
                        // Restrict joined mailbox/user tables to managed objects, except for reports listing them directly
                        if ((tableName.equalsIgnoreCase("O365Mailboxes") && !(reportName.equalsIgnoreCase("O365_MAILBOXES") || reportName.equalsIgnoreCase("ROOM_MAILBOXES") || reportName.equalsIgnoreCase("EQUIPMENT_MAILBOXES") || reportName.equalsIgnoreCase("USER_WITH_PHOTO"))) || (tableName.equalsIgnoreCase("O365Users") && !(reportName.equalsIgnoreCase("ALL_USERS") || reportName.equalsIgnoreCase("DELETED_USERS") || reportName.equalsIgnoreCase("RECENTLY_DELETED_USER")))) {
                            // Each qualifying joined table adds another MANAGED = true condition;
                            // the report names listed above are exempt for that table.
                            queryCriteria = queryCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, 0));
                        }
                }
            }

            JSONArray columnParms = TaskUtils.getReportDependencyDetails(taskId,reportId, true);
            for (int itr = 0; itr< columnParms.length(); itr++) {
                JSONObject column = columnParms.getJSONObject(itr);
                // The first occurrence of a result column name wins; later duplicates are neither
                // selected nor recorded.
                if(!allColumns.containsKey(column.getString("RESULT_COLUMN_NAME"))){
                    String tableName =column.getString("RESULT_TABLE_NAME");
                    query.addSelectColumn(Column.getColumn(tableName, column.getString("RESULT_COLUMN_NAME")));
                    allColumns.put(column.getString("RESULT_COLUMN_NAME"),column.getLong("COLUMN_ID"));
                }
            }

            // Query and row errors are passed to the outer catch, which stops the task; only the
            // DESELECT_ALL case below is absorbed here.
            try {
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                // Each optional filter below is ANDed in only when it exists: default DB criteria,
                // the search string, task custom criteria, then hidden criteria.
                Criteria filterCrit = com.calvodex.o365.server.management.reports.ReportsActionHandler.checkDefaultDBCriteria(reportId, userId,accntId);
                if(filterCrit!=null){
                    queryCriteria= queryCriteria.and(filterCrit);
                }
                if (!CmdletHandler.isPowerShellNullString(selectedObjectsInfo.optString("SEARCH_STRING"))) {
                    queryCriteria = DBUtil.andCriteria(queryCriteria, com.calvodex.o365.server.management.reports.ReportsActionHandler.getSearchQueryForColumns(reportId, selectedObjectsInfo.getString("SEARCH_STRING")));
                }
                Criteria customCriteria = com.calvodex.o365.server.management.reports.ReportsActionHandler.getTaskCustomCriteria(taskId, reportId);
                if (customCriteria != null) {
                    queryCriteria = queryCriteria.and(customCriteria);
                }
                Criteria hiddenCriteria = com.calvodex.o365.server.management.reports.ReportsActionHandler.getHiddenCriteria(reportId, com.calvodex.o365.server.management.reports.ReportsActionHandler.getColumnObjt(reportId));
                if (hiddenCriteria != null) {
                    queryCriteria = queryCriteria.and(hiddenCriteria);
                }
                // A Row is built here only to read the base table's primary key; a composite key
                // turns on DISTINCT so joins do not repeat base rows.
                if(new Row(baseTable).getPKColumns().size() > 1) {
                    query.setDistinct(true);
                }
                JSONObject processedSelectCritInfo = com.calvodex.o365.server.management.reports.ReportsActionHandler.processSelectCriteria(reportId, TaskUtils.getIdentityColumnForTask(taskId, reportId), selectedObjectsInfo);
                // SELECT_ALL leaves the criteria unchanged. DESELECT_ALL throws
                // IllegalStateException, which the inner catch absorbs, so no rows are added.
                // notifyAfterProcessing still runs and the task is not marked stopped.
                if (processedSelectCritInfo.optBoolean("SELECT_ALL") || processedSelectCritInfo.optBoolean("DESELECT_ALL")) {
                    if (processedSelectCritInfo.optBoolean("DESELECT_ALL")) {
                        throw new IllegalStateException();
                    }
                } else {
                    // Any other selection narrows the query with the criteria object prepared by
                    // processSelectCriteria.
                    queryCriteria = queryCriteria.and((Criteria) processedSelectCritInfo.get("SELECT_QUERY_CRITERIA_OBJECT"));

                }
                query.setCriteria(queryCriteria);
                String sortCol = "";
                String sortTable = null;
                // Looks up the report's default sort column; only the first matching row is used.
                Criteria sortC = new Criteria(Column.getColumn("O365ReportColumnDetails","REPORT_ID"),reportId,0);
                    sortC = sortC.and(new Criteria(Column.getColumn("O365ReportColumnDetails","IS_DEFAULT_SORT"),true,0));
                DataObject sortObj = CommonUtil.getPersistence().get("O365ReportColumnDetails",sortC);
                // Never changed below, so the sort is always ascending.
                boolean isSortAsc = true;
                if (!sortObj.isEmpty()) {
                    Row sortR = sortObj.getFirstRow("O365ReportColumnDetails");
                    sortCol = (String) sortR.get("RESULT_COLUMN_NAME");
                    sortTable = (String) sortR.get("RESULT_TABLE_NAME");
                } else {
                    // Without a default sort column, the first selected column is used with the
                    // base table. This throws if no columns were selected, and the task is then
                    // stopped.
                    sortCol = allColumns.keySet().iterator().next();
                    sortTable = baseTable;
                }
                HashMap<Long,String> colIdVsAttribMap = new HashMap<>();
                // Built from every dependency entry, including the ones skipped as duplicates
                // above, so each kept column id resolves to its attribute name.
                int size = columnParms.length();
                for (int itr = 0; itr< size; itr++) {
                    JSONObject obj = columnParms.getJSONObject(itr);
                    colIdVsAttribMap.put(obj.getLong("COLUMN_ID"), obj.getString("ATTRIB_NAME"));
                }
                SortColumn sort1 = new SortColumn(Column.getColumn(sortTable, sortCol), isSortAsc);
                query.addSortColumn(sort1);
                logger.fine("Mgmt select query:" + relationalAPI.getSelectSQL(query));
                dataSet = relationalAPI.executeQuery(query, connection);
                while (dataSet.next()){
                    HashMap<String, String> inputObj = new HashMap<>();
                    // Each selected column is read by its result column name and stored under its
                    // attribute name in lowercase. For example, an ATTRIB_NAME of "Identity"
                    // becomes the key "identity".
                    for (Map.Entry<String,Long> colVsId : allColumns.entrySet()){
                        // Recipient type details are passed through getModifiedGroupType before
                        // storage; all other values are stored as returned by getAsString.
                        if(colVsId.getKey().equalsIgnoreCase("RECIPIENT_TYPE_DETAILS")){
                            inputObj.put(colIdVsAttribMap.get(colVsId.getValue()).toLowerCase(),
                                    DataHandler.getModifiedGroupType(dataSet.getAsString(colVsId.getKey())));
                        }else{
                            inputObj.put(colIdVsAttribMap.get(colVsId.getValue()).toLowerCase(),
                                    dataSet.getAsString(colVsId.getKey()));
                        }
                    }
                    // Example: a row with "identity" set to "a@b" and no "userprincipalname" gains
                    // "userprincipalname" = "a@b"; an existing value is kept.
                    if(inputObj.containsKey("identity") && !inputObj.containsKey("userprincipalname")){
                        inputObj.put("userprincipalname",inputObj.get("identity"));
                    }
                    addObjectToDataTable(inputObj,true);
                }
            } catch (Exception e) {
                // Only IllegalStateException, which is the DESELECT_ALL case, is absorbed here;
                // any other exception is rethrown to the outer catch.
                if (!(e instanceof IllegalStateException)) {
                    throw e;
                }
                e.printStackTrace();
            }finally {
                // Runs whether or not the query succeeded; dataSet is still null if the failure
                // came before executeQuery.
                DBUtil.safeClose(connection,dataSet);
            }
            // Removes SELECTED_OBJECTS_INFO from props before the post-processing notification;
            // the failure path does the same.
            props.remove("SELECTED_OBJECTS_INFO");
            notifyAfterProcessing();
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "Table Input Handler :: Exception in Adding data" + e.getCause());
            try {
                // Marks the task STOPPED with the exception message; the nested try keeps a
                // failure here from escaping run.
                TaskStatusHandler.updateTaskGenerationDetails(props.getLong("TASK_EXECUTION_ID"), TaskStatusHandler.STOPPED, e.getMessage());
                props.remove("SELECTED_OBJECTS_INFO");
                notifyAfterProcessing();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
