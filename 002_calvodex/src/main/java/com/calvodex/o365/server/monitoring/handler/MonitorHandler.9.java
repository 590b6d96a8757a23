package com.calvodex.o365.server.monitoring.handler;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class MonitorHandler
{
    
    private static Logger logger = Logger.getLogger(MonitorHandler.class.getName());
    
    public static final Integer ALL_SERVICE_PROFILE = -1;
    
    public static final Long FEATURE_PARAMETER = 1L;
    
    /**
     * Builds one JSON object for a monitor report profile. It holds the profile columns, the
     * profile category and service, alert and polling settings, the selected components with
     * display names, and the mail templates. Missing or failing data yields a partly filled object
     * rather than an exception.
     */
    public static JSONObject getReportProfileDetails(Long reportProfileId) throws Exception
    {
        
        JSONObject reportDetails = new JSONObject();
        Connection con = null;
        DataSet ds = null;
        
        try
        {
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();

            final RelationalAPI relationalAPI = RelationalAPI.getInstance();
            
            // get report details from O365MonitorReportProfiles table
            SelectQuery sq = new SelectQueryImpl(Table
                    .getTable("O365MonitorReportProfiles"));
            
            // relation with O365MonitorProfileDetails
            Join reportVsProfile = new Join("O365MonitorReportProfiles",
                                            "O365MonitorProfileDetails",
                                            new String[] { "MONITOR_PROFILE_ID" },
                                            new String[] { "MONITOR_PROFILE_ID" },
                                            1);
            
            // relation with O365MonitorProfileAlertSettings
            Join reportVsAlert = new Join("O365MonitorReportProfiles",
                                          "O365MonitorProfileAlertSettings",
                                          new String[] { "MONITOR_REPORT_PROFILE_ID" },
                                          new String[] { "MONITOR_REPORT_PROFILE_ID" },
                                          1);
            
            // relation with O365MonitorProfilePollingSettings
            Join reportVsPolling = new Join("O365MonitorReportProfiles",
                                            "O365MonitorProfilePollingSettings",
                                            new String[] {
                                                    "MONITOR_REPORT_PROFILE_ID" },
                                            new String[] {
                                                    "MONITOR_REPORT_PROFILE_ID" },
                                            1);

            // All three joins start from O365MonitorReportProfiles: profile details by profile id,
            // then alert and polling settings by report profile id.
            sq.addJoin(reportVsProfile);
            sq.addJoin(reportVsAlert);
            sq.addJoin(reportVsPolling);
            
            // add column for report profile table
            sq.addSelectColumn(Column.getColumn("O365MonitorReportProfiles", "*"));
            
            // add column for profile details
            sq.addSelectColumn(Column
                    .getColumn("O365MonitorProfileDetails", "CATEGORY"));
            sq.addSelectColumn(Column
                    .getColumn("O365MonitorProfileDetails", "O365_SERVICE"));
            
            // add specific columns from alert profile settings
            String[] columnList = { "ALERT_ENABLED", "MAIL_ID", "MAIL_SUBJECT", "MAIL_BODY",
                    "MAIL_PRIORITY", "NOTIFY_ON", "NOTIFY_FOR", "INCLUDE_EVENT_DETAILS" };

            sq.addSelectColumns(DBUtil
                    .getSelectColumnList("O365MonitorProfileAlertSettings",
                                         columnList));
            
            // add specific columns from polling settings
            columnList = new String[] { "INCIDENT_THRESHOLD_GT", "ADVISORY_THRESHOLD_GT",
                    "HEALTHY_THRESHOLD_LT", "UP_TO_DOWN_FREQUENCY", "DOWN_TO_UP_FREQUENCY",
                    "POLLING_TIMEOUT" };

            sq.addSelectColumns(
                                DBUtil.getSelectColumnList(
                                                           "O365MonitorProfilePollingSettings",
                                                           columnList));
            
            // add criteria report profile id
            sq.setCriteria(new Criteria(Column
                    .getColumn("O365MonitorReportProfiles",
                               "MONITOR_REPORT_PROFILE_ID"),
                    reportProfileId, 0));
            
            // get connection and Data
            con = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(sq, con);
            
            // Data to  JSON
            int columnCount = ds.getColumnCount();
            // The criteria matches one report profile, but the joins can return several rows. Each
            // row overwrites the same keys, so the last row's values win. When the selected tables
            // share a column name, the later column in the select list overwrites the earlier one.
            while (ds.next())
            {

                for (int i = 1; i <= columnCount; i++)
                {
                    reportDetails.put(ds.getColumnName(i), ds.getValue(i));
                }

            }
            // The first data set is closed here because the variable is reused for the components
            // query. The finally block only closes the data set it holds at the end.
            DBUtil.safeClose(ds);
            
            // get account & domain details
            JSONObject accDetails = Office365Handler.getAccountDetails(
                                                                       reportDetails
                                                                               .getLong("O365_ACCOUNT_ID"));
            
            // sq for get SELECTED_COMPONENTS
            SelectQuery componentsQuery = new SelectQueryImpl(
                    Table.getTable("O365MonitorReportProfileVsParameters"));
            
            // relation with params on profile
            componentsQuery.addJoin(new Join("O365MonitorReportProfileVsParameters",
                    "O365MonitorProfileVsParameters",
                    new String[] { "MONITOR_PROFILE_PARAM_ID" },
                    new String[] { "MONITOR_PROFILE_PARAM_ID" },
                    1));
            
            // relation with  params for name
            componentsQuery.addJoin(new Join("O365MonitorProfileVsParameters",
                    "O365MonitorParameters",
                    new String[] { "PARAMETER_ID" },
                    new String[] { "PARAMETER_ID" },
                    1));

            componentsQuery.addSelectColumn(Column
                    .getColumn("O365MonitorReportProfileVsParameters", "*"));
            componentsQuery.addSelectColumn(
                                            Column.getColumn("O365MonitorParameters",
                                                             "PARAMETER_VALUE"));
            componentsQuery
                    .addSelectColumn(Column.getColumn("O365MonitorParameters", "PORT"));
            
            // add criteria report profile id
            componentsQuery.setCriteria(new Criteria(Column
                    .getColumn("O365MonitorReportProfileVsParameters",
                               "MONITOR_REPORT_PROFILE_ID"),
                    reportProfileId, 0));
            
            // This query reuses the open connection from the first query, and the finally block
            // closes it once.
            ds = relationalAPI.executeQuery(componentsQuery, con);
            
            // Data to JSONArray
            JSONArray params = new JSONArray();
            String components = "";
            while (ds.next())
            {
                // MONITOR_REPORT_TYPE is the same for every row, so for the all-service profile
                // (-1) the loop stops at the first row. SELECTED_COMPONENTS then stays an empty
                // array and the component list comes from the feature-parameter pass below.
                if (reportDetails
                        .getLong("MONITOR_REPORT_TYPE") != ALL_SERVICE_PROFILE)
                {
                    
                    JSONObject data = new JSONObject();
                    
                    // SERVER_VALUE carries the profile-parameter id so the client can send the
                    // selection back by id.
                    data.put("SERVER_VALUE", ds.getValue("MONITOR_PROFILE_PARAM_ID"));
                    data.put("PORT", ds.getValue("PORT"));
                    // Only the text before the first dot of the account name replaces %domain%.
                    // For example, "contoso.onmicrosoft.com" turns "%domain%.sharepoint.com" into
                    // "contoso.sharepoint.com". The substituted value is also the resource key for
                    // the display name.
                    String paramValue = ds
                            .getAsString("PARAMETER_VALUE")
                            .replace("%domain%",
                                     accDetails.getString("O365_ACCOUNT")
                                             .split("\\.")[0]);
                    data.put("PARAMETER_VALUE", paramValue);
                    params.put(data);
                    
                    // Every entry ends with a comma, so a non-empty list for a specific profile
                    // has a trailing comma, e.g. "A,B,". The all-service pass below separates
                    // entries with commas and adds none at the end.
                    components += rb.getString(paramValue) + ",";
                }
                else
                {
                    break;
                }

            }

            reportDetails.put("SELECTED_COMPONENTS", params);

            // Feature parameters are PARAMETER_TYPE 1. This lookup always runs, but its rows are
            // used only for the all-service profile.
            DataObject dObj = CommonUtil.getPersistence().get("O365MonitorParameters",
                                                              new Criteria(
                                                                           Column
                                                                                   .getColumn(
                                                                                              "O365MonitorParameters",
                                                                                              "PARAMETER_TYPE"),
                                                                           FEATURE_PARAMETER,
                                                                           0));
            Iterator parameters = dObj.getRows("O365MonitorParameters");
            while (parameters.hasNext())
            {
                // This pass runs only for the all-service profile. For any other type it stops
                // before consuming a row, so the per-parameter list built above is kept as it is.
                if (reportDetails.getLong("MONITOR_REPORT_TYPE") == ALL_SERVICE_PROFILE)
                {
                    Row param = (Row) parameters.next();
                    components += rb.getString(param.get("PARAMETER_VALUE")
                            .toString());

                    // A comma is added only when another row follows, so three feature parameters
                    // give "A,B,C".
                    if (parameters.hasNext())
                    {
                        components += ",";
                    }

                }
                else
                {
                    break;
                }

            }

            reportDetails.put("SELECTED_COMPONENTS_VALUE", components);

            
            // Templates are looked up under the MONITORING module for this report profile id.
            reportDetails.put("MAIL_TEMPLATES", NotificationTemplateHandler
                    .getOnlyTemplateProperties("MONITORING",
                                               reportProfileId));
            
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        finally
        {
            DBUtil.safeClose(con, ds);
        }
        return reportDetails;

    }

    /**
     * Returns the visible columns for the monitor profile that matches the given service and
     * profile type, as SERVER_VALUE and localized CLIENT_VALUE pairs. Both O365_SERVICE and
     * MONITOR_PROFILE_TYPE must be present in the input, or the JSON getters throw.
     */
    public static JSONArray getMonitorProfileMacros(JSONObject profileDetails) throws Exception
    {
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();

        DataObject dataObject = CommonUtil.getPersistence().get(
                                                                "O365MonitorProfileDetails",
                                                                new Criteria(
                                                                             Column
                                                                                     .getColumn(
                                                                                                "O365MonitorProfileDetails",
                                                                                                "O365_SERVICE"),
                                                                             profileDetails
                                                                                     .getString("O365_SERVICE"),
                                                                             0)
                                                                                                  .and(
                                                                                                    Column
                                                                                                            .getColumn(
                                                                                                                    "O365MonitorProfileDetails",
                                                                                                                    "MONITOR_PROFILE_TYPE"),
                                                                                                    profileDetails
                                                                                                            .getLong("MONITOR_PROFILE_TYPE"),
                                                                                                    0));

        // Only the first matching profile is used. When no profile matches, the null row makes the
        // criteria below fail with an exception that goes to the caller.
        Row profileRow = dataObject.getFirstRow("O365MonitorProfileDetails");

        JSONArray macros = new JSONArray();

        List<String> tables = new ArrayList<>();
        tables.add("O365MonitorProfileVsColumns");
        tables.add("O365MonitorProfileColumnDetails");

        // Hidden columns (IS_HIDDEN true) are left out, so they never appear as macros.
        Criteria c = new Criteria(
                Column.getColumn("O365MonitorProfileVsColumns",
                                 "MONITOR_PROFILE_ID"),
                profileRow.get("MONITOR_PROFILE_ID"), 0).and(
                                                             Column.getColumn("O365MonitorProfileVsColumns",
                                                                              "IS_HIDDEN"),
                                                             false,
                                                             0);

        DataObject dObj = CommonUtil.getPersistence().get(tables, c);

        if (!dObj.isEmpty())
        {
            // Rows are read from the column-details table that the persistence layer fetches
            // together with the mapping table. Order follows the returned data object.
            Iterator<Row> it = dObj.getRows("O365MonitorProfileColumnDetails");

            while (it.hasNext())
            {
                JSONObject macro = new JSONObject();
                Row r = it.next();
                macro.put("SERVER_VALUE", r.get("COLUMN_NAME"));
                macro.put("CLIENT_VALUE",
                          rb.getString((String) r.get("COLUMN_DISPLAY_NAME")));

                macros.put(macro);
            }
        }

        return macros;
    }

    /**
     * Collects macros for every profile, grouped under a header for feature profiles (type 0) and
     * endpoint profiles (type 1). Errors are logged and yield the entries gathered so far,
     * possibly an empty array.
     */
    public static JSONArray getMonitorProfileMacros()
    {
        JSONArray macros = new JSONArray();
        Connection connection = null;
        DataSet dataSet = null;

        try
        {
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            SelectQuery query = new SelectQueryImpl(
                    Table.getTable("O365MonitorProfileColumnDetails"));

            query.addJoin(new Join("O365MonitorProfileColumnDetails",
                    "O365MonitorProfileVsColumns",
                    new String[] { "COLUMN_ID" },
                    new String[] { "COLUMN_ID" }, 1));

            query.addJoin(new Join("O365MonitorProfileVsColumns",
                    "O365MonitorProfileDetails",
                    new String[] { "MONITOR_PROFILE_ID" },
                    new String[] { "MONITOR_PROFILE_ID" }, 1));

            query.addSelectColumn(Column.getColumn("O365MonitorProfileColumnDetails",
                    "COLUMN_NAME"));
            query.addSelectColumn(
                                  Column.getColumn("O365MonitorProfileColumnDetails",
                                                   "COLUMN_DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn("O365MonitorProfileDetails",
                    "MONITOR_PROFILE_TYPE"));

            // Grouping by type, column name and display name collapses a column that is shared by
            // several profiles of the same type into one macro entry.
            query.addGroupByColumn(Column.getColumn("O365MonitorProfileDetails",
                    "MONITOR_PROFILE_TYPE"));
            query.addGroupByColumn(Column.getColumn("O365MonitorProfileColumnDetails",
                    "COLUMN_NAME"));
            query.addGroupByColumn(Column.getColumn("O365MonitorProfileColumnDetails",
                    "COLUMN_DISPLAY_NAME"));

            // Comparator 8 with the array {0, 1} limits the result to profile types 0 and 1, which
            // are the only types the switch below maps to a header.
            query.setCriteria(new Criteria(
                    Column.getColumn("O365MonitorProfileVsColumns",
                                     "IS_HIDDEN"),
                    false, 0)
                            .and(new Criteria(
                                              Column.getColumn(
                                                               "O365MonitorProfileDetails",
                                                               "MONITOR_PROFILE_TYPE"),
                                              new int[] { 0, 1 },
                                              8)));

            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);

            String headerValue = null;

            JSONObject macroHeaderMap = new JSONObject();

            while (dataSet.next())
            {

                // The header is reset on each row so that an unmapped type never reuses the
                // previous row's header.
                headerValue = null;

                switch (Integer
                        .parseInt(dataSet.getAsString("MONITOR_PROFILE_TYPE")))
                {

                    case 0:
                    {
                        headerValue = "o365.lhs_menus.monitoring.features";
                        break;
                    }

                    case 1:
                    {
                        headerValue = "o365.lhs_menus.monitoring.endpoints";
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                if (headerValue != null)
                {

                    // The array for a header is created the first time that header appears, and
                    // rows of the same type are appended to it afterwards.
                    if (!macroHeaderMap.has(headerValue))
                    {
                        macroHeaderMap.put(headerValue, new JSONArray());
                    }

                    JSONObject macro = new JSONObject();
                    macro.put("CLIENT_VALUE",
                              rb.getString(dataSet.getAsString("COLUMN_DISPLAY_NAME")));
                    macro.put("SERVER_VALUE",
                              dataSet.getValue("COLUMN_NAME"));
                    macroHeaderMap.getJSONArray(headerValue).put(macro);
                }

            }

            // Header keys are resource keys and are localized only here. Because JSONObject key
            // order is not guaranteed, the order of the groups may vary.
            Iterator keys = macroHeaderMap.keys();

            while (keys.hasNext())
            {
                String key = (String) keys.next();
                macros.put(new JSONObject().put("MACRO_HEADER", rb.getString(key))
                        .put("CHILD_MACROS", macroHeaderMap.get(key)));
            }

        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while fetching Macros", e);
        }
        finally
        {
            DBUtil.safeClose(connection, dataSet);
        }

        return macros;
    }

    /**
     * Looks up the all-service report profile (type -1) for an account. The profileName argument
     * is not part of the lookup. Returns null when no profile exists or the lookup fails, because
     * the null row's access throws and the exception is logged.
     */
    public static Long getProfileIdByName(String profileName, Long accId)
    {
        Long profileId = null;

        try
        {
            DataObject dataObj = CommonUtil.getPersistence().get(
                                                                 "O365MonitorReportProfiles",
                                                                 new Criteria(
                                                                              Column
                                                                                      .getColumn(
                                                                                                 "O365MonitorReportProfiles",
                                                                                                 "MONITOR_REPORT_TYPE"),
                                                                              ALL_SERVICE_PROFILE,
                                                                              0)
                                                                                                   .and(
                                                                                                     Column
                                                                                                             .getColumn(
                                                                                                                        "O365MonitorReportProfiles",
                                                                                                                        "O365_ACCOUNT_ID"),
                                                                                                     accId,
                                                                                                     0));

            Row profileRow = dataObj.getFirstRow("O365MonitorReportProfiles");

            // When an account has several all-service profiles, the first row returned is used.
            profileId = (Long) profileRow.get("MONITOR_REPORT_PROFILE_ID");
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
        }

        return profileId;
    }

}
