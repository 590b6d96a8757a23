/*
 * Assembles a PowerShell pipeline string for a report from database rows and returns an empty
 * string when the assembly fails. buildCommand reads the report's cmdlet rows in PRIORITY order.
 * For each row, getCommand supplies the cmdlet and its default parts. Custom or schedule
 * parameters are merged in, then addParameters, addFilter and addWhereCondition append their
 * pieces in that fixed order. Stages are joined with "|", and after the last stage selectColumns
 * adds a select of the report's attribute names, found through getAttributes and getColumns.
 */
package com.calvodex.o365.server.reports.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.reports.config.ReportConfiguration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.SimpleTimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static and the class keeps no state between calls, so each call works only on
 * its arguments and fresh database reads.
 */
public class CommandHandler {

    private static Logger logger = Logger.getLogger("O365Logger");

    public static String buildCommand(Long reportId, Long userId, JSONObject props) {

        String builtCommand = "";
        Criteria crit = new Criteria(Column.getColumn("O365ReportCmdletProperties", "REPORT_ID"), reportId, QueryConstants.EQUAL);

        try {
            DataObject obj = CommonUtil.getPersistence().get("O365ReportCmdletProperties", crit);
            SortColumn sortCol = new SortColumn("O365ReportCmdletProperties", "PRIORITY", true);
            obj.sortRows("O365ReportCmdletProperties", new SortColumn[]{sortCol});

            if (!obj.isEmpty()) {

                for (Iterator<Row> iterator = obj.getRows("O365ReportCmdletProperties"); iterator.hasNext(); ) {

                    Row r = iterator.next();
                    Long commandId = (Long) r.get("CMDLET_ID");
                    Boolean isCustomizable = (Boolean) r.get("IS_CUSTOMIZABLE");

                    // A missing IS_SCHEDULE flag counts as an interactive run.
                    Boolean isSchedule = props.has("IS_SCHEDULE") ? props.getBoolean("IS_SCHEDULE") : false;

                    // Each stage gets a new Properties from getCommand, so custom keys merged for
                    // one stage never leak into the next.
                    Properties cmd = getCommand(commandId);

                    // Interactive runs load the user's saved values from the database, while
                    // scheduled runs take the Properties object carried in SCHEDULE_PARAMS. A
                    // non-customizable stage keeps only the cmdlet defaults.
                    if (isCustomizable && !isSchedule) {
                        cmd.putAll(getCustomParams(reportId, userId, props));
                    } else if (isCustomizable && isSchedule && props.has("SCHEDULE_PARAMS")) {
                        cmd.putAll((Properties) props.get("SCHEDULE_PARAMS"));
                    }

                    // The order matters: the filter is appended straight after the parameters so
                    // it stays a cmdlet argument, and the Where block follows as a separate pipe
                    // stage.
                    builtCommand += addParameters(cmd, reportId);
                    builtCommand = addFilter(cmd, builtCommand);
                    builtCommand = addWhereCondition(cmd, builtCommand);

                    if (iterator.hasNext()) {
                        builtCommand += "|";
                    } else {
                        // Columns are selected once, after the final stage, so the select applies
                        // to the whole pipeline's output.
                        String[] columns = getColumns(reportId);
                        if (columns.length != 0) {
                            builtCommand = selectColumns(builtCommand, columns);
                        }
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure discards the partly built text rather than returning half a pipeline.
            builtCommand = "";
        }

        logger.log(Level.FINE, "builtCommand::" + builtCommand);

        return builtCommand;
    }

    /**
     * Returns at most one key, CUSTOM_PARAMETER. When several rows match, the last non-empty one
     * overwrites the earlier ones. An exception returns whatever was stored before it, which may
     * be nothing.
     */
    private static Properties getCustomParams(Long reportId, Long userId, JSONObject props) {

        Properties cmd = new Properties();

        try {
            Boolean isGraph = props.has("IS_GRAPH") ? props.getBoolean("IS_GRAPH") : false;
            String tableName = "O365ReportCustomParams";

            // Dashboard graphs keep their parameters in a separate table, keyed by GRAPH_ID
            // instead of O365_ACCOUNT_ID.
            if (isGraph) {
                tableName = "O365DashboardGraphParams";
            }

            Criteria crit = new Criteria(Column.getColumn(tableName, "REPORT_ID"), reportId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn(tableName, "USER_ID"), userId, QueryConstants.EQUAL));

            if (isGraph) {
                Long graphId = (Long) props.get("GRAPH_ID");
                crit = crit.and(new Criteria(Column.getColumn(tableName, "GRAPH_ID"), graphId, QueryConstants.EQUAL));
            } else {
                crit = crit.and(new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), props.getLong("O365_ACCOUNT_ID"), QueryConstants.EQUAL));
            }

            DataObject obj = CommonUtil.getPersistence().get(tableName, crit);

            if (!obj.isEmpty()) {

                logger.log(Level.FINE, "adding custom params..");

                for (Iterator<Row> iterator = obj.getRows(tableName); iterator.hasNext(); ) {

                    Row r = iterator.next();
                    String parameter = (String) r.get("CMDLET_PARAM_VALUE");

                    if (parameter != null && !parameter.isEmpty()) {

                        if (parameter.indexOf("StartDate") != -1 && parameter.indexOf("EndDate") != -1) {

                            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                            sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));

                            // Each window is 22 characters long and starts one character after the
                            // keyword (9+1 for StartDate, 7+1 for EndDate). DateFormat.parse reads
                            // the leading date and ignores any trailing characters inside the
                            // window.
                            Long startDate = sdf.parse(parameter.substring(parameter.indexOf("StartDate") + 10, parameter.indexOf("StartDate")+32)).getTime();
                            Long endDate = sdf.parse(parameter.substring(parameter.indexOf("EndDate") + 8, parameter.indexOf("EndDate")+30)).getTime();

                            // identical start and end: move start to just before the start of that UTC day
                            if(startDate.equals(endDate)) {
                                // Example: start and end both 90,000,000 ms (01:00 on day 1 UTC).
                                // Dividing by 86,400,000 gives 1, times 86,400,000 gives
                                // 86,400,000, and minus 1 gives 86,399,999, which is 23:59:59.999
                                // of the previous UTC day. The range then covers the whole day up
                                // to the end time.
                                startDate = ((startDate/(86400000L))*86400000L) - 1;
                            }

                            sdf.applyPattern("MM/dd/yyyy HH:mm:ss");
                            // The value starts without a dash because addParameters prefixes " -"
                            // when it inserts it.
                            cmd.put("CUSTOM_PARAMETER", "StartDate ([DateTime]'"+sdf.format(new Date(startDate))+"') -EndDate ([DateTime]'"+sdf.format(new Date(endDate))+"')");
                        }else{
                            cmd.put("CUSTOM_PARAMETER", parameter);

                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cmd;
    }

    /**
     * Produces "| Where{ A and B}" when both a default A and a custom B exist, "| Where{ A}" or "|
     * Where{ B}" when only one does, and appends nothing when neither does.
     */
    private static String addWhereCondition(Properties cmd, String builtCommand) {

        String defaultWhere = "";
        String customWhere = "";
        String where = "";

        if (cmd.containsKey("DEFAULT_WHERE")) {
            defaultWhere = cmd.getProperty("DEFAULT_WHERE");
        }
        if (cmd.containsKey("CUSTOM_WHERE")) {
            customWhere = cmd.getProperty("CUSTOM_WHERE");
        }

        if ((defaultWhere != "" && defaultWhere != null) || (customWhere != null && customWhere != "")) {

            where = "| Where{";

            if (defaultWhere != "" && defaultWhere != null && customWhere != null && customWhere != "") {
                where += " " + defaultWhere + " and " + customWhere;
            } else if (defaultWhere != "" && defaultWhere != null) {
                where += " " + defaultWhere;
            } else if (customWhere != null && customWhere != "") {
                where += " " + customWhere;
            }

            where += "}";
        }
        builtCommand += where;

        return builtCommand;

    }

    /**
     * Mirrors addWhereCondition, but produces " -Filter{ A and B}" with no pipe, so the block
     * binds to the preceding cmdlet as an argument.
     */
    private static String addFilter(Properties cmd, String builtCommand) {

        String defaultFilter = "";
        String customFilter = "";
        String filter = "";

        if (cmd.containsKey("DEFAULT_FILTER")) {
            defaultFilter = cmd.getProperty("DEFAULT_FILTER");
        }
        if (cmd.containsKey("CUSTOM_FILTER")) {
            customFilter = cmd.getProperty("CUSTOM_FILTER");
        }

        if ((defaultFilter != "" && defaultFilter != null) || (customFilter != null && customFilter != "")) {

            filter = " -Filter{";

            if (defaultFilter != "" && defaultFilter != null && customFilter != null && customFilter != "") {
                filter += " " + defaultFilter + " and " + customFilter;
            } else if (defaultFilter != "" && defaultFilter != null) {
                filter += " " + defaultFilter;
            } else if (customFilter != null && customFilter != "") {
                filter += " " + customFilter;
            }

            filter += "}";
        }
        builtCommand += filter;

        return builtCommand;
        
    }

    /**
     * Returns an empty Properties when no row matches or the read fails. The optional keys are
     * stored only when non-empty, so a containsKey check elsewhere also means the value has
     * content.
     */
    public static Properties getCommand(Long cmdletId) {

        Properties cmd = new Properties();
        Criteria crit = new Criteria(Column.getColumn("O365Cmdlets", "CMDLET_ID"), cmdletId, QueryConstants.EQUAL);

        try {
            DataObject obj = CommonUtil.getPersistence().get("O365Cmdlets", crit);

            if (!obj.isEmpty()) {
                Row r = obj.getFirstRow("O365Cmdlets");
                String command = (String) r.get("CMDLET");
                String defaultParameter = (String) r.get("DEFAULT_PARAMETER");
                String defaultFilter = (String) r.get("DEFAULT_FILTER");
                String defaultWhere = (String) r.get("DEFAULT_WHERE");

                cmd.put("COMMAND", command);
                if (defaultParameter != null && !defaultParameter.isEmpty()) {
                    cmd.put("DEFAULT_PARAMETER", defaultParameter);
                }
                if (defaultFilter != null && !defaultFilter.isEmpty()) {
                    cmd.put("DEFAULT_FILTER", defaultFilter);
                }
                if (defaultWhere != null && !defaultWhere.isEmpty()) {
                    cmd.put("DEFAULT_WHERE", defaultWhere);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return cmd;

    }

    public static String[] getColumns(Long reportId) {
        List<String> list = new ArrayList<>();

        // The raw list holds Long ATTRIB_ID values, so the toArray into Long[] succeeds at runtime
        // despite the String element type.
        List<String> attribList = getAttributes(reportId, false);

        Long[] attribs = attribList.toArray(new Long[attribList.size()]);

        // An IN criteria over all of the report's attribute ids fetches their details in one
        // query.
        Criteria crit = new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), attribs, QueryConstants.IN);

        try {
            DataObject obj = CommonUtil.getPersistence().get("O365AttributeDetails", crit);

            if (!obj.isEmpty()) {

                String columns = "";
                for (Iterator<Row> iterator = obj.getRows("O365AttributeDetails"); iterator.hasNext(); ) {
                    Row r = iterator.next();
                    columns = (String) r.get("ATTRIB_NAME");
                    // Duplicate attribute names are kept once, at their first position.
                    if (!list.contains(columns)){
                        list.add(columns);
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns an empty array when nothing is found or the query fails. buildCommand then skips
        // the select.
        return list.toArray(new String[list.size()]);
    }

    /**
     * Returns the ATTRIB_ID values linked to the report. With isUniqueId true, only rows flagged
     * UNIQUE_ID_ATTRIB are returned. The list is empty on failure.
     */
    public static ArrayList getAttributes(Long reportId, Boolean isUniqueId) {

        ArrayList attribs = new ArrayList();

        Criteria crit = new Criteria(Column.getColumn("O365ReportVsAttributes", "REPORT_ID"), reportId, QueryConstants.EQUAL);

        if (isUniqueId) {
            crit = crit.and(new Criteria(Column.getColumn("O365ReportVsAttributes", "UNIQUE_ID_ATTRIB"), true, QueryConstants.EQUAL));
        }

        try {

            DataObject obj = CommonUtil.getPersistence().get("O365ReportVsAttributes", crit);

            for (Iterator<Row> iterator = obj.getRows("O365ReportVsAttributes"); iterator.hasNext(); ) {
                Row r = iterator.next();

                Long attribId = (Long) r.get("ATTRIB_ID");
                attribs.add(attribId);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return attribs;
    }

    /**
     * Example: columns {"A","B"} give "| select A,B". If the command holds the %selectColumns%
     * marker, every marker is replaced by that text; otherwise the text is appended at the end. An
     * empty array replaces the marker with nothing.
     */
    public static String selectColumns(String command, String[] columns) {

        String selectColumns = "";
        String comma = ",";

        try {

            if(columns.length >0) {
                selectColumns = "| select ";

                for (int i = 0; i < columns.length; i++) {
                    selectColumns += columns[i];
                    if ((i + 1) < columns.length) {
                        selectColumns += comma;
                    }
                }
            }
            if (command.contains("%selectColumns%")) {
                command = command.replaceAll("%selectColumns%", selectColumns);
            } else {
                command += selectColumns;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return command;
    }

    public static String addParameters(Properties cmd, Long reportId) {

        // COMMAND comes from getCommand.
        String command = cmd.getProperty("COMMAND");

        if (cmd.containsKey("DEFAULT_PARAMETER")) {
            command += " -" + cmd.getProperty("DEFAULT_PARAMETER");
        }
        // The report's UI components decide how the time range is applied. A PERIOD component
        // appends a range to the end, while INDIRECT_PERIOD and DB_TIME_PERIOD fill the
        // %timePeriod% marker placed inside the cmdlet text.
        JSONArray uiComponents = ReportConfiguration.getUIComponents(reportId, false);

        try {

            if (uiComponents != null) {

                for (int i = 0; i < uiComponents.length(); i++) {

                    JSONObject componentModel = uiComponents.getJSONObject(i);

                    if (componentModel.has("COMPONENT_NAME") && componentModel.getString("COMPONENT_NAME").equalsIgnoreCase("PERIOD")) {
                        if (cmd.containsKey("CUSTOM_PARAMETER")) {
                            command += " -" + cmd.getProperty("CUSTOM_PARAMETER");
                        } else {
                            // With no saved range, a PERIOD report defaults to the last 30 days.
                            command += " -StartDate (Get-Date).AddDays(-30) -EndDate (Get-Date)";
                        }
                    } else if (componentModel.optString("COMPONENT_NAME").equalsIgnoreCase("INDIRECT_PERIOD") || componentModel.optString("COMPONENT_NAME").equalsIgnoreCase("DB_TIME_PERIOD")) {
                        if (cmd.containsKey("CUSTOM_PARAMETER")) {
                            command = command.replaceAll("%timePeriod%", " -" + cmd.getProperty("CUSTOM_PARAMETER"));
                        } else {
                            // With no saved range, indirect and database periods default to the
                            // last 90 days. Every %timePeriod% marker is replaced.
                            command = command.replaceAll("%timePeriod%", " -StartDate (Get-Date).AddDays(-90) -EndDate (Get-Date)");
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return command;
    }

    /**
     * Returns value unchanged. For a startDate parameter, value must parse as a long, or
     * Long.parseLong throws NumberFormatException.
     */
    public static String customizeParameters(String parameter, String value) {

        if (parameter.equalsIgnoreCase("startDate")) {
            Long startDate = Long.parseLong(value);
        }

        return value;
    }

    /**
     * Multiplies by 86,400,000. Example: 30 days gives 2,592,000,000 ms. The product starts from a
     * long, so it does not overflow as int arithmetic would. A null argument throws
     * NullPointerException on unboxing.
     */
    public static Long daysToMillisecs(Long days) {
        return (days * 24 * 60 * 60 * 1000);
    }
}
