/*
 * Exports the per-object results of one management task run as a report that is downloaded,
 * printed or mailed. exportRows loads the run, the task and the task-input records and builds an
 * ExportConfig whose header holds the description, export and run times, and the inputs used. It
 * also builds a query joining the task-input-vs-objects table to the task's data table, together
 * with a list of export columns. A DataProvider streams query rows into the exporter in that
 * column order, and a DataHandler turns status keys and extended-properties JSON into readable
 * text.
 */
package com.calvodex.o365.server.management;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.client.management.TasksAction;
import com.calvodex.o365.server.admin.NotificationTemplateHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.export.ExportInterface;
import com.calvodex.o365.server.export.JRDesignUtil;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.management.input.InputHandlerImpl;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used for generating the export report for the management operations.
 */
public class ManagementExportHandler {

    /**
     * Uses the same logger as TasksAction, so export failures are written to that log.
     */
    private static Logger logger = TasksAction.logger;

    /**
     * Returns the input details which got used during the task execution.
     */
    public static ArrayList<JSONObject> getUIInputsForExport(Long taskExecutionId, Long accountId, Long userId){
        // Calls InputHandlerImpl.getUIInputs with its last flag set to true; exportRows reads
        // PARAM_DISPLAY_NAME and PARAM_DISPLAY_VALUE from each returned object.
        return InputHandlerImpl.getUIInputs(taskExecutionId,accountId,userId,true);
    }

    /**
     * exportDetails supplies TASK_EXECUTION_ID, TASK_INPUT_ID, USER_ID, FILE_FORMAT, IS_PRINT and
     * the optional MAIL_SETTINGS; response may be null, and the config is told whether one was
     * given.
     */
    public static void exportRows(final JSONObject exportDetails, HttpServletResponse response) throws Exception{
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        // If an id is missing, 1 is used in its place and the export goes on rather than failing.
        final Long taskExecutionId = exportDetails.optLong("TASK_EXECUTION_ID", 1L);
        final Long taskInputId = exportDetails.optLong("TASK_INPUT_ID", 1L);
        final Long userId = exportDetails.optLong("USER_ID",1L);
        final String fileFormat = exportDetails.optString("FILE_FORMAT",".pdf");
        final JSONObject taskExecutionDetails = TaskUtils.getTaskExecutionDetail(taskExecutionId);
        JSONObject taskDetails = TaskUtils.getTask(taskExecutionDetails.getLong("TASK_ID"));
        JSONObject taskInputDetail = TaskUtils.getTaskInputDetail(taskInputId);
        final Set<String> ignoredAttribs = TaskUtils.getIgnoredAttributes(taskInputId);
        final String generationTime = TimeZoneHandler.getCurrentTime(userId);
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // GENERATION_TIME must parse as yyyy-MM-dd HH:mm:ss, or sdf.parse throws and the whole
        // export aborts; the parsed epoch millis are then formatted in the user's time zone.
        final String executionTime = TimeZoneHandler.getDateTime(sdf.parse(taskExecutionDetails.get("GENERATION_TIME").toString()).getTime(), userId);
        Long accountId = taskExecutionDetails.getLong("O365_ACCOUNT_ID");
        // The report title is the localized TASK_TITLE. A CUSTOM_DESC string is used as written,
        // ahead of the localized TASK_DESC. The file name is the localized TASK_NAME plus an
        // underscore and the current millisecond count, which keeps repeated exports apart.
        final ReportExporter.ExportConfig config = new ReportExporter.ExportConfig(rb.getString(taskDetails.getString("TASK_TITLE")),userId,accountId, response != null)
                .setLogoPath(JRDesignUtil.getLogoPath(userId))
                .addHeaderProperty(rb.getString("o365.common.text.description"), taskDetails.has("CUSTOM_DESC") ? taskDetails.getString("CUSTOM_DESC") : rb.getString(taskDetails.getString("TASK_DESC")))
                .addHeaderProperty(rb.getString("o365.common.text.exported_time"), generationTime)
                .setExportType(fileFormat)
                .addHeaderProperty(rb.getString("o365.common.text.execution_time"),executionTime)
                .setExportType(fileFormat)
                .setExportType(fileFormat)
                .setFilePath(ReportExporter.ExportConfig.DEFAULT_FILE_STORAGE_LOCATION, rb.getString(taskDetails.getString("TASK_NAME")) + "_" + System.currentTimeMillis())
                .setUserId(userId)
                .setResourceBundle(rb);
        // optBoolean yields false when IS_PRINT is absent.
        config.print = exportDetails.optBoolean("IS_PRINT");
        final List<ReportExporter.ExportColumn> exportColumns  = new ArrayList<>();
        Table output = Table.getTable("O365MgmtTaskInputVsObjs");
        final SelectQuery selectQuery = new SelectQueryImpl(output);
        // Only rows of this task input are read, sorted ascending by OBJECT_GENERATION_ID so the
        // report follows object generation order.
        selectQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, 0));
        selectQuery.addSortColumn(new SortColumn("O365MgmtTaskInputVsObjs","OBJECT_GENERATION_ID",true));
        selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs","OBJECT_GENERATION_ID"));
        selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs","HAS_ERROR"));
        ArrayList<Column> selectColumnsList = new ArrayList<>();
        // Each input used in the run becomes one more header line, added after the execution time;
        // the name is a resource key and the value is shown as stored.
        ArrayList<JSONObject> uiInputs = getUIInputsForExport(taskExecutionId, taskExecutionDetails.getLong("O365_ACCOUNT_ID"), userId);
        for(int i=0;i<uiInputs.size();i++){
            JSONObject uiInput = uiInputs.get(i);
            config.addHeaderProperty(rb.getString(uiInput.getString("PARAM_DISPLAY_NAME")),uiInput.getString("PARAM_DISPLAY_VALUE"));
        }
        JSONArray operations = TaskUtils.getOperationDetailsForTask(taskExecutionDetails.getLong("TASK_ID"), accountId);
        HashMap<String,String> attribsColMap = TaskUtils.getDataColDisplayNameMap(operations);
        // Links each object row to its detail row in the task-specific data table through
        // OBJECT_GENERATION_ID.
        Join objectDetailsJoin = new Join("O365MgmtTaskInputVsObjs",taskDetails.getString("DATA_TABLE_NAME"),new String[]{"OBJECT_GENERATION_ID"},new String[]{"OBJECT_GENERATION_ID"},2);
        selectQuery.addJoin(objectDetailsJoin);
        // DATA_COLUMNS is a JSON array string of objects with PARAMETER, TABLE and COLUMN. Ignored
        // parameters are dropped, and each column is aliased by its own name so dataSet.indexOf
        // can find it later.
        JSONArray selectColumns = new JSONArray(taskInputDetail.getString("DATA_COLUMNS"));
        for(int i=0;i<selectColumns.length();i++){
            JSONObject selectColumn = selectColumns.getJSONObject(i);
            if(!ignoredAttribs.contains(selectColumn.getString("PARAMETER"))){
                selectColumnsList.add(Column.getColumn(selectColumn.getString("TABLE"), selectColumn.getString("COLUMN"), selectColumn.getString("COLUMN")));
                // The index passed is the list size before the add, so the indexes run 0, 1, 2
                // without gaps; the header text comes from the column's display-name key.
                exportColumns.add(new ReportExporter.ExportColumn(selectColumn.getString("COLUMN"), rb.getString(attribsColMap.get(selectColumn.getString("COLUMN"))), exportColumns.size()));
            }
        }
        List<String> outputParams = TaskUtils.getOutputParams(operations);
        HashMap<String, String> dataColumnNameMap = TaskUtils.getDataColNameMap(operations);
        // Output parameters are added after the selected inputs and skipped when already present.
        // For example, with inputs A and B and outputs B and C, the columns end as A, B, C.
        for (String param : outputParams) {
            Column column = Column.getColumn(taskDetails.getString("DATA_TABLE_NAME"), dataColumnNameMap.get(param));
            if (!selectColumnsList.contains(column)) {
                selectColumnsList.add(column);
                exportColumns.add(new ReportExporter.ExportColumn(dataColumnNameMap.get(param), rb.getString(attribsColMap.get(dataColumnNameMap.get(param))), exportColumns.size()));
            }
        }
        selectQuery.addSelectColumns(selectColumnsList);
        // STATUS and EXTENDED_PROPERTIES are always the last two export columns;
        // OBJECT_GENERATION_ID and HAS_ERROR are selected but never exported.
        selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs","STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs","EXTENDED_PROPERTIES"));
        exportColumns.add(new ReportExporter.ExportColumn("STATUS",rb.getString("o365.mgmt.data_column.status"),exportColumns.size()));
        exportColumns.add(new ReportExporter.ExportColumn("EXTENDED_PROPERTIES",rb.getString("o365.audit.col_name.extended_properties"),exportColumns.size()));
        // Opens its own connection in onStart, runs the query and pushes each row to the exporter,
        // then signals completion; the connection and data set are kept in fields so onException
        // can close them.
        config.dataProvider = new ExportInterface.DataProvider() {
            RelationalAPI relationalAPI = null;
            Connection connection = null;
            DataSet dataSet = null;
            @Override
            public void onStart(ReportExporter.ExportConfig exportConfig) throws Exception {
                relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(selectQuery,connection);
                while(dataSet.next()){
                    // Each value is found by column name with indexOf, so the select order does
                    // not have to match the export order; the array position follows
                    // exportColumns.
                    Object vals[] = new Object[exportColumns.size()];
                    for (int i=0;i< exportColumns.size();i++){
                        ReportExporter.ExportColumn exportColumn = exportColumns.get(i);
                        vals[i] = dataSet.getValue(dataSet.indexOf(exportColumn.columnName));
                    }
                    exportConfig.getReportExporter().onNext(vals);
                }
                exportConfig.getReportExporter().onComplete();
                // Runs only after every row and onComplete succeed; if a step above throws, this
                // close is skipped and the same fields are closed in onException.
                DBUtil.safeClose(connection,dataSet);
            }

            @Override
            public void onException(Exception e) {
                DBUtil.safeClose(connection,dataSet);
                // Failures are logged at INFO level with the exception message and stack trace.
                logger.log(Level.INFO, e.getMessage(), e);
            }
        };
        // Null or blank values become "-". STATUS is a resource key whose localized text is cut at
        // a link; EXTENDED_PROPERTIES JSON is rendered as sentences; any other value is shown with
        // toString.
        config.dataHandler = new ExportInterface.DataHandler() {
            @Override
            public String handleValue(String columnName, String columnDisplayName, Object value, ReportExporter.ExportConfig exportConfig) {
                if(value != null && !StringUtils.isBlank(value.toString())){
                    if (columnName.equals("STATUS")) {
                        String message = rb.getString((String)value);
                        // find returns the first "<a" that is followed later by ">" and "</a>",
                        // and everything from there on is dropped. For example, "Done. <a
                        // href=x>Details</a>" becomes "Done. ".
                        final Pattern regPattern = Pattern.compile("(<a).*(>).*(</a>)");
                        Matcher matcher = regPattern.matcher(message);
                        if (matcher.find()) {
                            message = message.substring(0, matcher.start());
                        }
                        return message;
                    }
                    else if(columnName.equals("EXTENDED_PROPERTIES")){
                        try {
                            // The value is a JSON array of task entries. Only entries whose
                            // TASK_ID equals this run's task and that carry DETAILS are rendered;
                            // the Long is unboxed, so the match is numeric.
                            JSONArray tasksDetails = new JSONArray((String) value);
                            Long taskId = taskExecutionDetails.getLong("TASK_ID");
                            JSONObject task;
                            JSONObject extProp;
                            final StringBuilder sB = new StringBuilder();
                            String operationTitle;
                            for (int i = 0; i < tasksDetails.length(); i++) {
                                task = tasksDetails.getJSONObject(i);
                                if (task.getLong("TASK_ID") == taskId && task.has("DETAILS")) {
                                    // DETAILS is itself a JSON array string of operation results,
                                    // each with OPERATION_TITLE, ERROR_TYPE, an optional MESSAGE
                                    // and optional ATTRIBUTES.
                                    JSONArray extProps = new JSONArray(task.getString("DETAILS"));
                                    for (int itr = 0; itr < extProps.length(); itr++) {
                                        extProp = extProps.getJSONObject(itr);
                                        operationTitle = rb.getString(extProp.getString("OPERATION_TITLE"));
                                        String message = InputHandlerImpl.constructMessage(extProp.opt("MESSAGE"), extProp.getInt("ERROR_TYPE"), rb);
                                        final Pattern regPattern = Pattern.compile("(<a).*(>).*(</a>)");
                                        Matcher matcher = regPattern.matcher(String.valueOf(message));
                                        if(matcher.find()){
                                            message = String.valueOf(message).substring(0, matcher.start());
                                        }
                                        // Each operation renders as localized labels wrapping its
                                        // title, its attributes and its message, in the form
                                        // label(title),label(a, b),label(message).
                                        sB.append(rb.getString("o365.mgmt.name.opn_title")).append("(").append(operationTitle).append("),");
                                        if (extProp.has("ATTRIBUTES")) {
                                            String attribString = extProp.optString("ATTRIBUTES");
                                            // ATTRIBUTES is expected as a bracketed list string:
                                            // "[displayName, mobilePhone]" loses its first and
                                            // last characters and its spaces, leaving
                                            // "displayName,mobilePhone". If nothing is left, "-"
                                            // is shown.
                                            attribString = attribString.substring(1, attribString.length() - 1);
                                            attribString = attribString.replaceAll(" ", "");
                                            if (StringUtils.isNotBlank(attribString)) {
                                                sB.append(rb.getString("o365.mgmt.name.attribs")).append('(');
                                                List<String> attributes = Arrays.asList(attribString.split(","));
                                                boolean skipComma = true;
                                                for (String attrib : attributes) {
                                                    if(!skipComma){
                                                        sB.append(", ");
                                                    }
                                                    skipComma = false;
                                                    // An underscore goes before each capital or digit
                                                    // whose preceding character is neither an underscore
                                                    // nor a capital, and the result is lowercased. For
                                                    // example, "displayName" becomes "display_name",
                                                    // which is looked up under the o365.audit.param_name
                                                    // prefix.
                                                    String text = attrib.replaceAll("([^_A-Z])([A-Z0-9])", "$1_$2").toLowerCase();
                                                    sB.append(rb.getString("o365.audit.param_name." + text));
                                                }
                                                sB.append("),");
                                            }else{
                                                sB.append(rb.getString("o365.mgmt.name.attribs")).append('(').append("-").append("),");
                                            }
                                        }else{
                                            sB.append(rb.getString("o365.mgmt.name.attribs")).append('(').append("-").append("),");
                                        }
                                        sB.append(rb.getString("o365.mgmt.name.msg")).append('(').append(message).append(").");
                                        // Two spaces separate operations; none follow the last
                                        // one.
                                        if (itr < (extProps.length() - 1)) {
                                            sB.append("  ");
                                        }
                                    }
                                }
                            }
                            // If no entry matches this task, the result is an empty string, not
                            // "-".
                            return sB.toString();
                        } catch (Exception e) {
                            // On any parse or lookup failure, the cause is logged and execution
                            // falls through to return the raw JSON text.
                            logger.log(Level.SEVERE, "While Parsing Extended Properties during ManagementSummary View Export Export", e);
                        }
                    }
                    return value.toString();
                }
                return "-";
            }
        };
        config.exportColumns = exportColumns;
        // With MAIL_SETTINGS, the mail properties are built from MAIL_TEMPLATES with the
        // report_name macro set to the localized task title, and export() runs without the
        // response. Otherwise the report is written to the response.
        if(exportDetails.has("MAIL_SETTINGS")) {
            JSONObject mailSettings = exportDetails.getJSONObject("MAIL_SETTINGS");
            HashMap<String, String> macroValueMap = new HashMap<>();
            macroValueMap.put("report_name", rb.getString(taskDetails.getString("TASK_TITLE")));
            config.setMailSettings(NotificationTemplateHandler.getMailProperties(mailSettings.getJSONArray("MAIL_TEMPLATES"), userId, macroValueMap));
            config.export();
        }else {
            config.export(response);
        }
    }
}
