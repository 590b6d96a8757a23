/*
 * Turns audit events into stored alerts and reads, expands and deletes them again. updateAlerts
 * takes each enabled alert profile of one account and runs its audit report query in pages of 1000
 * rows. It fills the profile's message template from each row, saves the rows to O365AlertMessages
 * through a DBTableUpdater and queues HTML mails with AlertMailer. getAlertSummary,
 * getRecentAlerts and getAlertDetail read those rows back. For users who are not super admins, the
 * summary and recent lists keep only alerts of report profiles delegated to them, and
 * getManagedCriteria narrows the CALLER column by virtual tenant or domain. scheduleAlertDeletion
 * stores the retention settings that deleteOldAlerts later applies per account.
 */
package com.calvodex.o365.server.alert;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.audit.AuditReportHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBMetaDataHandler;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.db.DBTableUpdater;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.db.DefaultDBUpdater;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.es.ESDataUpdater;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;
import com.calvodex.o365.server.profiles.ProfileConstants;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.query.QueryResult;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.rules.Operator;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.apache.commons.collections4.bidimap.DualTreeBidiMap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods. The logger is its only shared state, so calls for different profiles
 * or accounts do not depend on each other.
 */
public class AlertHandler {

    /**
     * Every caught failure in this class is logged here at INFO level with its stack trace.
     * Failures are seldom passed to the caller, so this log is often the only trace of a skipped
     * profile or page.
     */
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Uses the default resource bundle. The bundle resolves the report profile name for the mail
     * macros and the column labels in the mail details table.
     */
    public static void updateAlerts(JSONObject auditProps) {
        updateAlerts(auditProps, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Expects PROFILE_ID in auditProps. O365_ACCOUNT_ID, MIN_EVENT_DATE, MAX_EVENT_DATE, USER_ID
     * and NEXT_START_TIME are optional. For each matching report profile it picks an event-date
     * cut-off, pages through the report, builds one alert row per result row and, when EMAIL_ALERT
     * is set, builds mails from each configured template. No exception reaches the caller, because
     * a failure is caught per page, per profile or for the whole call.
     */
    public static void updateAlerts(JSONObject auditProps, ADSResourceBundle rb) {
        try {
            // getLong throws when PROFILE_ID is absent. The outer catch logs that, and no profile
            // is processed.
            Long profileId = auditProps.getLong("PROFILE_ID");
            Long accountId = auditProps.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId());
            // -1 marks a missing bound. Both bounds must differ from -1 before the code treats
            // them as an explicit time window.
            Long minTime = auditProps.optLong("MIN_EVENT_DATE", -1l);
            Long maxTime = auditProps.optLong("MAX_EVENT_DATE", -1l);

            // This writes START_TIME and END_TIME into the caller's own auditProps. Later code
            // reads auditProps, and the caller sees the change.
            if (!minTime.equals(-1l) && !maxTime.equals(-1l)) {
                auditProps.put("START_TIME", minTime);
                auditProps.put("END_TIME", maxTime);
            }
            // Selects the enabled alert-type report profiles of this profile and account. One
            // profile id can yield several report profiles, and each one is processed on its own
            // in the loop below.
            Criteria auditCrit = new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_ID"), profileId, 0);
            auditCrit = auditCrit.and(new Criteria(Column.getColumn("O365ReportProfiles", "ENABLED"), true, 0));
            auditCrit = auditCrit.and(new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_TYPE"), ProfileConstants.ALERT_PROFILE, 0));
            auditCrit = auditCrit.and(new Criteria(Column.getColumn("O365ReportProfiles", "O365_ACCOUNT_ID"), accountId, 0));

            DataObject profiles = CommonUtil.getPersistence().get("O365ReportProfiles", auditCrit);
            if (profiles.isEmpty()) {
                logger.log(Level.INFO, "No Alert Enabled for profile: " + profileId);
            } else {
                Iterator<Row> it = profiles.getRows("O365ReportProfiles");
                while (it.hasNext()) {
                    // A failure here or in any step up to the end of this report profile lands in
                    // the catch at the bottom. The loop then moves on to the next report profile.
                    try {
                        Row r = it.next();
                        Long reportProfileId = (Long) r.get("REPORT_PROFILE_ID");
                        logger.log(Level.INFO, "Processing Report profile : "+reportProfileId);

                        JSONObject profileDetails = new JSONObject();
                        profileDetails.put("REPORT_PROFILE_ID", reportProfileId);
                        profileDetails.put("PROFILE_ID", profileId);

                        // The user is chosen in this order: the caller's USER_ID, then the
                        // profile's CREATED_BY, then the default admin. That user id is later
                        // passed to NotificationTemplateHandler to look up mail templates.
                        if (auditProps.has("USER_ID")) {
                            profileDetails.put("USER_ID", auditProps.get("USER_ID"));
                        } else if (r.get("CREATED_BY") != null) {
                            profileDetails.put("USER_ID", (Long) r.get("CREATED_BY"));
                        } else {
                            profileDetails.put("USER_ID", RoleHandler.getDefaultAdminUserId());
                        }
                        // Later steps read BASE_TABLE and KEY_COLUMN from profileDetails with
                        // getString. They must be present by then, or the exception skips this
                        // report profile.
                        ProfileHandler.getProfileDetails(profileDetails);
                        profileDetails.put("NO_UI_COMPONENTS", true);

                        AuditReportHandler instance = new AuditReportHandler(profileDetails);
                        // Hidden columns must be selected as well, because the key column and the
                        // account column can be hidden. Both are copied into every alert row
                        // below.
                        instance.setIncludeHiddenColumns(true);

                        ReportQuery profileQuery = instance.getQuery(profileDetails);
                        Criteria profileCriteria = null;
                        JSONArray columns = instance.getSelectedColumnDetails();
                        List<String> tables = new ArrayList<>();
                        tables.add("O365ReportProfiles");
                        tables.add("O365AlertProfileSettings");

                        // Loads this report profile's row together with its
                        // O365AlertProfileSettings row.
                        Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_ID"), profileId, 0);
                        c = c.and(new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_TYPE"), 2l, 0));
                        c = c.and(new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), reportProfileId, 0));

                        JSONObject alertSetting = new JSONObject();
                        DataObject profileActions = CommonUtil.getPersistence().get(tables, c);
                        Row settingRow = profileActions.getFirstRow("O365AlertProfileSettings");

                        // Copies every settings column into alertSetting. ALERT_MESSAGE, SEVERITY,
                        // EMAIL_ALERT and INCLUDE_EVENT_DETAILS are read from it later for each
                        // row and mail.
                        for (String key : settingRow.getColumns()) {
                            alertSetting.put(key, settingRow.get(key));
                        }

                        DBColumn eventColumn = instance.getEventDateColumn();

                        // Finds the newest CREATION_TIME among the alerts already stored for this
                        // report profile. The range of one row, sorted descending, leaves only the
                        // latest value. Stored CREATION_TIME is the event time of the source row,
                        // so this value is an event time.
                        DBColumn maxDate = new DBColumn("O365AlertMessages", "CREATION_TIME", "O365AlertMessages/CREATION_TIME");
                        ReportQuery reportQuery = QueryUtil.getReportQuery();
                        reportQuery.setBaseTable("O365AlertMessages");
                        reportQuery.addSelectColumn(maxDate);
                        reportQuery.setCriteria(new Criteria(DBColumn.getColumn("O365AlertMessages", "REPORT_PROFILE_ID"), reportProfileId, 0));
                        Timestamp maxDateVal = null;
                        try {
                            reportQuery.setRange(1, 1);
                            DBColumn sortColumn = new DBColumn("O365AlertMessages", "CREATION_TIME", "O365AlertMessages/CREATION_TIME");
                            sortColumn.setSortable(true);
                            sortColumn.setSortAsc(false);
                            reportQuery.addSortColumn(sortColumn);
                            reportQuery.setMinMaxTime(minTime, maxTime);
                            QueryResult result = reportQuery.execute();
                            if (result.next()) {
                                maxDateVal = (Timestamp) result.getAsDate("O365AlertMessages/CREATION_TIME");
                            }
                            result.closeConnection();

                        } catch (Exception e) {
                            logger.log(Level.INFO, e.getMessage(), e);
                        }

                        ArrayList<String> metaTables = new ArrayList<>();
                        // Extra meta tables for the alert messages are only looked up once an
                        // alert exists for this profile. O365AlertMessages is always placed first,
                        // at index 0.
                        if (maxDateVal != null) {
                            metaTables.addAll(DBMetaDataHandler.getInstance().getMetaTableNames("O365AlertMessages", minTime, maxTime));
                        }
                        metaTables.add(0, "O365AlertMessages");
                        // Every report query is limited to the current account, whatever else is
                        // added below.
                        Criteria dataCriteria = new Criteria(DBColumn.getColumn(profileDetails.getString("BASE_TABLE"), "O365_ACCOUNT_ID", "O365_ACCOUNT_ID"), accountId, 0);
                        // Without isESEnabled, each alert table adds a subquery of the OBJECT_IDs
                        // already stored for this report profile and account. The report's key
                        // column is then matched against that subquery. OBJECT_ID is filled from
                        // the key column when an alert is written, which is what links the two.
                        if (!ProductHandler.isESEnabled) {
                            for (String table : metaTables) {
                                SelectQuery subQuery = new SelectQueryImpl(Table.getTable(table));
                                Criteria subQeuryCriteria = new Criteria(Column.getColumn(table, "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), 0);
                                subQeuryCriteria = subQeuryCriteria.and(new Criteria(Column.getColumn(table, "O365_ACCOUNT_ID"), accountId, 0));
                                // The subquery is limited to the explicit window when both bounds
                                // were given, or else to rows from NEXT_START_TIME on, if that is
                                // present and the report has an event column.
                                if (!minTime.equals(-1l) && !maxTime.equals(-1l)) {
                                    subQeuryCriteria = subQeuryCriteria.and(new Criteria(Column.getColumn(table, "CREATION_TIME"), new Object[]{new Timestamp(minTime), new Timestamp(maxTime)}, 14));
                                } else if (auditProps.has("NEXT_START_TIME") && eventColumn != null) {
                                    subQeuryCriteria = subQeuryCriteria.and(new Criteria(Column.getColumn(table, "CREATION_TIME"), new Timestamp(auditProps.getLong("NEXT_START_TIME")), 4));
                                }
                                subQuery.setCriteria(subQeuryCriteria);
                                subQuery.addSelectColumn(Column.getColumn(table, "OBJECT_ID"));

                                DerivedColumn dc = new DerivedColumn(table + "_ALERTS", subQuery);
                                Criteria alert = new Criteria(Column.getColumn(profileDetails.getString("BASE_TABLE"), profileDetails.getString("KEY_COLUMN")), dc, 9, true);
                                dataCriteria = dataCriteria.and(alert);
                            }
                        }
                        // Only one event-date cut-off is applied, and the first match wins: the
                        // newest stored alert time, then NEXT_START_TIME, then MIN_EVENT_DATE.
                        // With none of them the query runs with only the account and subquery
                        // criteria.
                        if (maxDateVal != null) {
                            dataCriteria = dataCriteria.and(eventColumn, maxDateVal, 5, false);
                            profileCriteria = dataCriteria;
                        } else if (auditProps.has("NEXT_START_TIME") && eventColumn != null) {
                            dataCriteria = dataCriteria.and(eventColumn, new Date(auditProps.getLong("NEXT_START_TIME")), 5, false);
                            profileCriteria = dataCriteria;
                        } else if (!minTime.equals(-1l)) {
                            dataCriteria = dataCriteria.and(eventColumn, new Timestamp(minTime), 4);
                            profileCriteria = dataCriteria;
                        }
                        // The account criterion is added again here, so profileCriteria is
                        // non-null even when no cut-off was chosen above.
                        Criteria accountCrit = new Criteria(DBColumn.getColumn(profileDetails.getString("BASE_TABLE"), "O365_ACCOUNT_ID", "O365_ACCOUNT_ID"), accountId, 0);
                        if (accountCrit != null) {
                            profileCriteria = profileCriteria != null ? profileCriteria.and(accountCrit) : accountCrit;
                        }

                        if (profileCriteria != null) {
                            profileQuery.addCriteria(profileCriteria);
                        }

                        DBColumn sort = null;
                        // Sorting by event time ascending makes alerts come out oldest first
                        // across the pages.
                        if (eventColumn != null) {
                            eventColumn.setSortable(true);
                            eventColumn.setSortAsc(true);
                            sort = eventColumn;
                        }

                        // Dates in the stored message text are formatted in the default admin's
                        // time zone, not that of the profile's user.
                        SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(RoleHandler.getDefaultAdminUserId());
                        profileQuery.addSortColumn(sort);
                        profileQuery.setMinMaxTime(minTime, maxTime);
                        profileQuery.setPageOperation(Operator.NEXT);

                        // The total is counted once, before paging starts, and fixes the number of
                        // pages for the whole loop.
                        int totalCount = profileQuery.getResultSize();
                        int recPerPage = 1000;
                        int pageNav = 1;

                        int startCount = 1;
                        // The page count is the ceiling of totalCount/1000. For 2500 rows,
                        // 2500/1000 is 2 and the remainder is 500, so there are 3 pages. For 500
                        // rows the first test gives 1. For 0 rows the result is 0, and the loop
                        // does not run.
                        int maxPageNav = totalCount / recPerPage == 0 && totalCount != 0 ? 1 : (totalCount % recPerPage == 0 ? (totalCount / recPerPage) : (totalCount / recPerPage) + 1);
                        while (pageNav <= maxPageNav) {
                            if (pageNav == -1 || pageNav > maxPageNav) {
                                if (totalCount % recPerPage == 0) {
                                    pageNav = maxPageNav;
                                } else {
                                    pageNav = maxPageNav + 1;
                                }
                            }
                            // Ranges are 1-based here. Without ES, rows stored by earlier pages
                            // are left out by the exclusion above, so every page starts at row 1;
                            // with ES, page 2 starts at row 1001. With no rows the start is 0.
                            startCount = totalCount != 0 ? (ProductHandler.isESEnabled ? (1 + (recPerPage * pageNav - recPerPage)) : 1) : 0;
                            startCount = startCount < 0 ? 0 : startCount;
                            profileQuery.setRange(startCount, recPerPage);

                            // The page number is advanced before the query runs. A page that
                            // throws is then logged and left behind, and the loop goes on to the
                            // next page instead of retrying the same one.
                            pageNav++;

                            QueryResult queryResult = null;
                            // Mails and stored rows are collected per page. One page's failure
                            // loses only that page's alerts and mails.
                            ArrayList<JSONObject> mails = new ArrayList<>();
                            DBTableUpdater updater = ProductHandler.isESEnabled ? new ESDataUpdater() : new DefaultDBUpdater();
                            try {
                                queryResult = profileQuery.execute();
                                HashMap<String, Object> macroValueMap = new HashMap<>();
                                // Both macros get the same localized report profile name. The mail
                                // templates use the macro map in place of the row's column values.
                                macroValueMap.put("report_name", rb.getString(r.get("REPORT_PROFILE_NAME").toString()));
                                macroValueMap.put("report_profile_name", rb.getString(r.get("REPORT_PROFILE_NAME").toString()));

                                DataHandler.DataCustomizer dataCustomizer = new DataHandler.DataCustomizer();
                                // With isESEnabled the row layout comes from the alert profile
                                // columns. Otherwise it is the table's own columns. schema maps
                                // each column name to its index in alertRow.
                                DBTable table = ProductHandler.isESEnabled ? new DBTable("O365AlertMessages", ProfileHandler.getAlertProfileColumns()) : new DBTable("O365AlertMessages");
                                Hashtable<String, Integer> schema = table.getSchema();

                                while (queryResult.next()) {
                                    Object[] alertRow = new Object[schema.size()];

                                    // The template is taken fresh for each result row, so one
                                    // row's substitutions never carry over into the next row's
                                    // message.
                                    String alertMsgReport = alertSetting.getString("ALERT_MESSAGE");
                                    for (int k = 0; k < columns.length(); k++) {
                                        JSONObject columnDetails = columns.getJSONObject(k);
                                        String valueString = "";

                                        // The key column's value becomes the alert's OBJECT_ID.
                                        // The subquery above uses it on later runs, and
                                        // getAlertDetail uses it as the default PK.
                                        if (columnDetails.getString("COLUMN_NAME").equalsIgnoreCase(profileDetails.getString("KEY_COLUMN"))) {
                                            alertRow[schema.get("OBJECT_ID")] = queryResult.getValue(columnDetails.optString("COLUMN_ALIAS", columnDetails.getString("COLUMN_NAME")));
                                        }
                                        if (columnDetails.getString("COLUMN_NAME").equalsIgnoreCase("O365_ACCOUNT_ID")) {
                                            alertRow[schema.get("O365_ACCOUNT_ID")] = queryResult.getValue(columnDetails.optString("COLUMN_ALIAS", columnDetails.getString("COLUMN_NAME")));
                                        }
                                        Object value = queryResult.getValue(columnDetails.optString("COLUMN_ALIAS", columnDetails.getString("COLUMN_NAME")));
                                        // Hidden columns and null values leave valueString empty,
                                        // so their %NAME% placeholders are replaced with nothing.
                                        if (!columnDetails.optBoolean("IS_HIDDEN") && value != null){
                                        // Column types of 4000 and above are read as timestamps
                                        // and formatted with the admin date format. Other types go
                                        // through DataCustomizer with their ColumnDataType.
                                        if (columnDetails.optLong("COLUMN_TYPE") >= 4000l) {
                                            value = queryResult.getAsDate(columnDetails.optString("COLUMN_ALIAS", columnDetails.getString("COLUMN_NAME")));
                                            value = sdf.format(((Timestamp) value).getTime());
                                        } else {
                                            value = dataCustomizer.getCustomizedData(queryResult.getValue(columnDetails.optString("COLUMN_ALIAS", columnDetails.getString("COLUMN_NAME"))), ColumnDataType.getColumnDataType(columnDetails.getInt("COLUMN_TYPE")), null);
                                        }
                                            valueString = value.toString();
                                        }
                                        // The placeholder is the column name between percent
                                        // signs, for example %CALLER%. quoteReplacement keeps any
                                        // $ or \ in the value from being read as group references.
                                        alertMsgReport = alertMsgReport.replaceAll("%" + columnDetails.getString("COLUMN_NAME") + "%", Matcher.quoteReplacement(valueString));

                                        if (ProductHandler.isESEnabled) {
                                            alertRow[schema.get("BH_DAY_OF_WEEK")] = queryResult.getValue("BH_DAY_OF_WEEK");
                                            alertRow[schema.get("BH_MINUTE_OF_DAY")] = queryResult.getValue("BH_MINUTE_OF_DAY");
                                        }
                                    }

                                    // TARGET and CALLER are filled only when the profile names a
                                    // source column for them. getManagedCriteria later filters
                                    // stored alerts on CALLER.
                                    if (profileDetails.has("TARGET_COLUMN")) {
                                        alertRow[schema.get("TARGET")] = queryResult.getValue(profileDetails.getString("TARGET_COLUMN"));
                                    }
                                    if (profileDetails.has("CALLER_COLUMN")) {
                                        alertRow[schema.get("CALLER")] = queryResult.getValue(profileDetails.getString("CALLER_COLUMN"));
                                    }
                                    alertRow[schema.get("ALERT_MESSAGE")] = alertMsgReport;
                                    alertRow[schema.get("REPORT_PROFILE_ID")] = reportProfileId;
                                    alertRow[schema.get("SEVERITY")] = alertSetting.get("SEVERITY");

                                    // CREATION_TIME is the event time of the source row. That is
                                    // the value the newest-alert lookup above sorts on.
                                    if (eventColumn != null) {
                                        alertRow[schema.get("CREATION_TIME")] = queryResult.getValue(eventColumn.getColumnAlias());
                                    }

                                    // Rows are only collected here. They are written in one call
                                    // after the whole page has been read.
                                    table.addRow(new DBTable.DBTableRow(null, alertRow, false));
                                    if (alertSetting.optBoolean("EMAIL_ALERT")) {
                                        Boolean includeDetails = alertSetting.optBoolean("INCLUDE_EVENT_DETAILS");
                                        // The template list is fetched for every result row. Each
                                        // template yields one mail for that row, so 3 rows and 2
                                        // templates give 6 mails.
                                        JSONArray mailProperties = NotificationTemplateHandler.getConfiguredMailProperties("ALERT", reportProfileId, profileDetails.getLong("USER_ID"), macroValueMap);
                                        for (int mailCount = 0; mailCount < mailProperties.length(); mailCount++) {
                                            JSONObject msg = new JSONObject();
                                            JSONObject mailparams = mailProperties.getJSONObject(mailCount);
                                            String alertMsg = mailparams.getString("MESSAGE");
                                            String completedetails = "";
                                            String subject = mailparams.getString("SUBJECT");
                                            for (int k = 0; k < columns.length(); k++) {
                                                JSONObject columnDetails = columns.getJSONObject(k);
                                                // Columns of the listed types and the account column
                                                // are left out of mail bodies, subjects and the
                                                // details table. They are still used in the stored
                                                // message above.
                                                if (columnDetails.optLong("COLUMN_TYPE") != -1l && columnDetails.optLong("COLUMN_TYPE") != 1300l && columnDetails.optLong("COLUMN_TYPE") != 1301l && columnDetails.optLong("COLUMN_TYPE") != ColumnDataType.O365_ACCOUNT_ID.getColumnDataType()) {
                                                    String value = queryResult.getValue(columnDetails.optString("COLUMN_ALIAS", columnDetails.getString("COLUMN_NAME"))) != null ? dataCustomizer.getCustomizedData(queryResult.getValue(columnDetails.optString("COLUMN_ALIAS", columnDetails.getString("COLUMN_NAME"))), ColumnDataType.getColumnDataType(columnDetails.getInt("COLUMN_TYPE")), null).toString() : "";
                                                    // The body gets the HTML-escaped value and the
                                                    // subject gets the raw value, because only the body
                                                    // is sent as HTML.
                                                    String htmlValue = escapeHtml(value);
                                                    alertMsg = alertMsg.replaceAll("%" + columnDetails.getString("COLUMN_NAME") + "%", Matcher.quoteReplacement(htmlValue));
                                                    subject = subject.replaceAll("%" + columnDetails.getString("COLUMN_NAME") + "%", Matcher.quoteReplacement(value));

                                                    // optBoolean returns false when
                                                    // INCLUDE_EVENT_DETAILS is absent, so no details
                                                    // table is built.
                                                    if (includeDetails) {

                                                        // Each column adds one table row with its localized
                                                        // display name. An empty value is shown as "-".
                                                        completedetails +=" <tr><td style=\"border:0px 1px solid black;border-collapse:collapse;padding:15px;text-align:left;border-spacing:0px;\">"+rb.getString(columnDetails.getString("COLUMN_DISPLAY_NAME"))+" </td><td>"+(value.equals("") ? "-" : htmlValue)+"</td></tr>";
                                                    }
                                                }
                                            }
                                            if (completedetails != "") {

                                                // Wraps the collected rows in a table with a Column
                                                // Name and Value header and appends it after the
                                                // substituted message.
                                                completedetails = "<table style=\"width:100%;border:0px 1px solid black;border-collapse:collapse;padding:15px;text-align:left;border-spacing:0px;\" border=\"1\" border=\"1\"><tr><th style=\"border:0px 1px solid black;border-collapse:collapse;padding:15px;text-align:left;border-spacing:0px;color:white;font-weight:400;background-color:#424f56;border-bottom:0 solid #fff;\">Column Name</th><th style=\"border: 0px 1px solid black;border-collapse:collapse;padding:15px;text-align:left;border-spacing:0px;color:white;font-weight:400;background-color:#424f56;border-bottom:0 solid #fff;\">Value</th></tr>" + completedetails + "</table>";
                                                alertMsg = alertMsg + " " + completedetails;
                                            }

                                            StringBuffer messagebuff = new StringBuffer();
                                            messagebuff.append("<!DOCTYPE html><html lang=\"en\"><head>"
                                                    + "\t<meta charset=\"UTF-8\">"
                                                    + "\t<title>Password</title>"
                                                    + "\t</head><body style=\"font-family: &quot;Open Sans&quot;,Helvetica Neue,Helvetica,Arial,sans-serif;\">");

                                            messagebuff.append("<br>" + alertMsg + "<br>");
                                            messagebuff.append("</body></html>");

                                            msg.put("MESSAGE_BODY", messagebuff.toString());
                                            msg.put("TO_ADDRESSES", mailparams.opt("TO_ADDRESSES"));
                                            msg.put("CC_ADDRESS", mailparams.opt("CC_ADDRESS"));
                                            msg.put("SUBJECT", subject);

                                            // Severity 3 maps to mail priority 1, severity 2 to
                                            // priority 3, and any other severity to priority 5.
                                            if (alertSetting.opt("SEVERITY").equals(3l)) {
                                                msg.put("MAIL_PRIORITY", 1l);
                                            } else if (alertSetting.opt("SEVERITY").equals(2l)) {
                                                msg.put("MAIL_PRIORITY", 3l);
                                            } else {
                                                msg.put("MAIL_PRIORITY", 5l);
                                            }

                                            JSONObject mailAttachment = new JSONObject();
                                            mailAttachment.put("FILE_NAME", mailparams.opt("FILE_NAME"));
                                            // Unlike FILE_NAME, these keys are read with get,
                                            // which throws when a template lacks them. That ends
                                            // the current page in the catch below.
                                            mailAttachment.put("IMG_CONTENT", mailparams.get("IMG_CONTENT"));
                                            mailAttachment.put("ATTACHMENT_TYPE", mailparams.get("ATTACHMENT_TYPE"));
                                            mailAttachment.put("DIRECTORY_PATH", mailparams.get("DIRECTORY_PATH"));
                                            msg.put("ATTACHMENTS", mailAttachment);
                                            msg.put("HTML_FORMAT", true);

                                            mails.add(msg);
                                        }
                                    }
                                }
                                // Stores all rows of the page through the updater chosen for
                                // isESEnabled.
                                updater.addOrUpdate(table, table.getRowsWithoutPK());

                                // Mails are queued only after the rows have been stored. If
                                // storing throws, none of that page's mails are sent.
                                if (alertSetting.optBoolean("EMAIL_ALERT") && mails.size() > 0) {
                                    AlertMailer.addToQueue(mails);
                                }

                            } catch (Exception e) {
                                // A failed page is logged and the loop continues with the next
                                // page number.
                                logger.log(Level.INFO, e.getMessage(), e);
                            } finally {
                                // The result connection is closed whether the page succeeded or
                                // failed.
                                if (queryResult != null) {
                                    queryResult.closeConnection();
                                }
                            }
                        }
                        logger.log(Level.INFO, "Alerts completed Report profile : "+reportProfileId);
                    } catch (Exception e) {
                        logger.log(Level.INFO, e.getMessage(), e);
                    }
                }
            }

        } catch (Exception e) {
            // Catches failures before the profile loop, such as a missing PROFILE_ID or a failing
            // profile lookup.
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Escapes the five HTML-significant characters. Example: a<b & "c" becomes a&lt;b &amp;
     * &quot;c&quot;. A null text throws.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Deletes, per account, the alerts older than that account's configured retention when
     * DELETE_OLD_ALERTS is true. Returns early when there are no accounts or no audit
     * configuration rows.
     */
    public static void deleteOldAlerts() throws Exception {
        JSONArray accounts = Office365Handler.getAccounts();
        if (accounts == null || accounts.length() == 0) {
            return;
        }
        // All configuration rows are read once, and each account's row is then picked from this
        // DataObject by account id.
        DataObject dobj = CommonUtil.getPersistence().get("O365AuditConfiguration", (Criteria) null);
        if (!dobj.isEmpty()) {

            for (int i = 0; i < accounts.length(); i++) {
                Long accountId = accounts.getJSONObject(i).getLong("O365_ACCOUNT_ID");
                Criteria c = new Criteria(Column.getColumn("O365AuditConfiguration", "O365_ACCOUNT_ID"), accountId, 0);
                Row r = dobj.getRow("O365AuditConfiguration", c);
                // A null flag counts as false, so that account keeps its alerts.
                if (r.get("DELETE_OLD_ALERTS") != null && (boolean) r.get("DELETE_OLD_ALERTS")) {
                    Long threshold = (Long) r.get("ALERT_THRESHOLD");
                    Integer period = threshold != null ? threshold.intValue() : null;

                    if (period != null) {
                        // Retention is never shorter than 90 days. A threshold of 30 becomes 90,
                        // and 120 stays 120.
                        period = period > 90 ? period : 90;
                        // The (long) cast makes the multiplication run in long. For 90 days the
                        // result is 90*86,400,000 = 7,776,000,000 ms, which would overflow an int.
                        // The base table is put first, ahead of any meta tables.
                        ArrayList<String> tables = DBMetaDataHandler.getInstance().getMetaTableNames("O365AlertMessages", null, (long) period * 24 * 60 * 60 * 1000);
                        tables.add(0, "O365AlertMessages");

                        for (String table : tables) {
                            ReportQuery reportQuery = QueryUtil.getReportQuery();
                            reportQuery.setBaseTable(table);
                            Criteria crit = new Criteria(Column.getColumn(table, "O365_ACCOUNT_ID"), accountId, 0);
                            // The cut-off date is recomputed for each table as now minus period
                            // days, and CREATION_TIME is compared against it.
                            Date now = new Date();
                            Calendar cal = new GregorianCalendar();
                            cal.setTime(now);
                            cal.add(Calendar.DATE, -period);
                            Date thresholdDate = cal.getTime();
                            crit = crit.and(new Criteria(Column.getColumn(table, "CREATION_TIME"), thresholdDate, 7));
                            reportQuery.setCriteria(crit);
                            QueryResult result = reportQuery.getQueryResult();
                            // Deletes the rows that match the account and date criteria from the
                            // current table.
                            result.deleteData(reportQuery);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds to alertDetails a count of alerts per severity, under the keys CRITICAL, TROUBLE or
     * ATTENTION. Keys with no alerts are not set. It also writes USER_ID, O365_ACCOUNT_ID and
     * BASE_TABLE back into alertDetails. Without the ALERT module in the license it returns and
     * changes nothing.
     */
    public static void getAlertSummary(JSONObject alertDetails) throws Exception {

        HashMap<String, HashSet<String>> moduleVsServices = LicenseManager.getInstance().moduleVsService;
        if (!moduleVsServices.containsKey("ALERT")) {
            return;
        }

        // USER_ID comes from the input or else from the current user credential. It is stored back
        // so the helpers below read the same value.
        Long userId = alertDetails.has("USER_ID") ? alertDetails.getLong("USER_ID") : AuthUtil.getUserCredential().getUserId();
        alertDetails.put("USER_ID", userId);
        ReportQuery reportQuery = QueryUtil.getReportQuery();
        Long accountId;
        if (alertDetails.has("O365_ACCOUNT_ID")) {
            accountId = alertDetails.getLong("O365_ACCOUNT_ID");
        } else {
            accountId = Office365Handler.getDefaultAccountId();
        }
        // getManagedCriteria reads BASE_TABLE to find the CALLER column, so it must be set before
        // that call.
        alertDetails.put("BASE_TABLE", "O365AlertMessages");

        // Dashboard requests skip the report's UI component filters and count every alert in the
        // time window.
        if (!alertDetails.optBoolean("IS_DASHBOARD")) {
            if (!alertDetails.has("UI_COMPONENTS")) {
                ProfileHandler.getUIComponents(alertDetails);
            }

            List<DBColumn> columns = ProfileHandler.getProfileColumns(alertDetails);
            Map<Long, DBColumn> columnIdMap = new HashMap<>();
            for (DBColumn column : columns) {
                columnIdMap.put(column.getColumnId(), column);
            }
            // The filters refer to columns by id, so the profile's columns are first indexed by
            // column id.
            Criteria criteria = QueryUtil.getComponentsCriteria(alertDetails.getJSONArray("UI_COMPONENTS"), columnIdMap, userId);
            reportQuery.addCriteria(criteria);
        }
        reportQuery.addCriteria(getManagedCriteria(alertDetails));

        reportQuery.setBaseTable("O365AlertMessages");
        HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
        ArrayList<DBColumn> groupBycolumns = new ArrayList<>();
        DBColumn selectCol = null;

        // Selecting and grouping only by SEVERITY gives one result row per severity value. Its
        // count is read from COUNT_COLUMN below.
        selectCol = new DBColumn("O365AlertMessages", "SEVERITY", "O365AlertMessages/SEVERITY");
        selectCol.setHidden(false);
        selectCol.setSelected(true);
        groupBycolumns.add(selectCol);

        reportQuery.addSelectColumns(groupBycolumns);
        reportQuery.setGroupByColumns(groupBycolumns);

        Criteria c = new Criteria(DBColumn.getColumn("O365AlertMessages", "O365_ACCOUNT_ID", "O365_ACCOUNT_ID"), accountId, 0);
        // Users who are not super admins only see alerts whose report profile is delegated to
        // them, and whose menu entry has no USER_ID or whose profile they created.
        if (!authObject.isSuperAdmin(accountId)) {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ProfileLHSPanelMenus"));
            selectQuery.addJoin(new Join("O365ProfileLHSPanelMenus", "O365ReportProfiles", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, 1));
            Criteria userCriteria = new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "REPORT_PROFILE_ID"), authObject.getDelegatedReportProfile().toArray(), 8);
            userCriteria = userCriteria.and((new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "USER_ID"), null, 0)).or(new Criteria(Column.getColumn("O365ReportProfiles", "CREATED_BY"), userId, 0)));
            selectQuery.addSelectColumn(Column.getColumn("O365ProfileLHSPanelMenus", "REPORT_PROFILE_ID"));
            selectQuery.setCriteria(userCriteria);
            DerivedColumn dc = new DerivedColumn("REPORT_PROFILE_ID", selectQuery);
            reportQuery.addCriteria(new Criteria(new DBColumn("O365AlertMessages", "REPORT_PROFILE_ID", "O365_REPORT_PROFILE_ID"), dc, 8));
        }
        alertDetails.put("O365_ACCOUNT_ID", accountId);
        reportQuery.addCriteria(c);

        try {

            // The default window is the last 30 days: 30*24*60*60*1000 = 2,592,000,000 ms before
            // now, up to now.
            reportQuery.setMinMaxTime(alertDetails.optLong("START_TIME", System.currentTimeMillis() - 30l*24*60*60*1000), alertDetails.optLong("END_TIME", System.currentTimeMillis()));
            String column ="O365AlertMessages/SEVERITY";

            QueryResult result = reportQuery.execute();
            while (result.next()) {
                // Severity 3 is reported as CRITICAL and 2 as TROUBLE. Any other value falls under
                // ATTENTION.
                String level = result.getAsLong(column).equals(3l) ? "CRITICAL" : result.getAsLong(column).equals(2l) ? "TROUBLE" : "ATTENTION";
                alertDetails.put(level, result.getValue("COUNT_COLUMN"));
            }
        } catch (Exception e) {
            // A failing query is only logged. alertDetails keeps any counts already written.
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Builds the CALLER filter for delegated technicians, or returns null when alertDetails has no
     * delegation key for the active mode. When virtual tenants are supported, DELEGATED_DOMAINS is
     * not looked at.
     */
    private static Criteria getManagedCriteria(JSONObject alertDetails) throws Exception {
        Criteria criteria = null;
        if (VirtualTenantsHandler.isVirtualTenantSupported()) {
            if (alertDetails.has("DELEGATED_vTENANTS")) {
                Column column = Column.getColumn(alertDetails.getString("BASE_TABLE"), "CALLER");
                JSONArray domains = alertDetails.getJSONArray("DELEGATED_vTENANTS");
                List<Long> vTenant = new ArrayList<>();
                for (int i = 0; i < domains.length(); i++) {
                    vTenant.add(domains.getLong(i));
                }
                // An empty tenant list, the value -1 or the default tenant id all select this
                // branch. CALLER is then compared with the principal names of the account's users
                // whose MANAGED flag is false.
                if (vTenant.size() < 1 || vTenant.contains(-1l) || vTenant.contains(VirtualTenantsHandler.getDefaultVTenantId())) {
                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Users"));
                    selectQuery.addSelectColumn(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"));
                    selectQuery.setCriteria(new Criteria(Column.getColumn("O365Users", "MANAGED"), false, 0).and(new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), alertDetails.getLong("O365_ACCOUNT_ID"), 0)));
                    DerivedColumn dc = new DerivedColumn("USER_PRINCIPAL_NAME", selectQuery);
                    criteria = new Criteria(column, dc, 9, true);
                    return criteria;
                }
                // Otherwise CALLER is compared with the principal names of users in the listed
                // tenants.
                SelectQuery query = new SelectQueryImpl(Table.getTable("O365VTenantsUsers"));
                query.addSelectColumn(Column.getColumn("O365VTenantsUsers", "USER_PRINCIPAL_NAME"));
                query.setCriteria(new Criteria(Column.getColumn("O365VTenantsUsers", "VIRTUAL_TENANT_ID"), vTenant.toArray(), 8));
                DerivedColumn dc = new DerivedColumn("USER_PRINCIPAL_NAME", query);
                criteria = new Criteria(column, dc, 8, true);
            }
        } else if (alertDetails.has("DELEGATED_DOMAINS")) {
            Criteria domainCriteria = null;
            Column column = Column.getColumn(alertDetails.getString("BASE_TABLE"), "CALLER");

            JSONArray domains = alertDetails.getJSONArray("DELEGATED_DOMAINS");
            int length = domains.length();
            JSONArray accountDomains = TechnicianUserHandler.getAccountDomains(alertDetails.getLong("O365_ACCOUNT_ID"), "O365_DOMAIN_ID");
            // When the delegated domains are as many as the account's domains, the list is
            // emptied. No domain criteria are built, and domainCriteria stays null.
            if (length == accountDomains.length()) {
                domains = new JSONArray();
            }
            // Each domain becomes a criterion on CALLER with "@" prepended, joined by OR. For
            // example, a.com and b.com give one criterion for "@a.com" or one for "@b.com".
            for (int i = 0; i < domains.length(); i++) {
                if (domainCriteria == null) {
                    domainCriteria = new Criteria(column, "@" + domains.getString(i), 12, false);
                } else {
                    domainCriteria = domainCriteria.or(new Criteria(column, "@" + domains.getString(i), 12, false));
                }
            }
            criteria = DBUtil.andCriteria(criteria, domainCriteria);
        }
        return criteria;
    }

    public static void getRecentAlerts(JSONObject alertProps) throws Exception {
        getRecentAlerts(alertProps, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Puts up to 25 of the newest alerts from the last 30 days into RECENT_ALERTS, one JSON object
     * per row with every column of O365AlertMessages. USER_ID must be present, because getLong
     * throws without it. Unlike the other readers, this method rethrows query failures after
     * logging them.
     */
    public static void getRecentAlerts(JSONObject alertProps, ADSResourceBundle rb) throws Exception {
        HashMap<String, HashSet<String>> moduleVsServices = LicenseManager.getInstance().moduleVsService;
        if (!moduleVsServices.containsKey("ALERT")) {
            return;
        }
        HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(alertProps.getLong("USER_ID"));
        Long accountId;
        if (alertProps.has("O365_ACCOUNT_ID")) {
            accountId = alertProps.getLong("O365_ACCOUNT_ID");
        } else {
            accountId = Office365Handler.getDefaultAccountId();
        }
        // A user without the ALERT tab who is not a super admin gets an empty list and an error
        // text in eSTATUS.
        if (!authObject.tabs.contains("ALERT") && accountId != null && !authObject.isSuperAdmin(accountId)) {
            alertProps.put("RECENT_ALERTS", new JSONArray());
            alertProps.put("eSTATUS", rb.getString("o365.restapi.error.api_not_allowed_for_user"));
            return;
        }

        // The delegated report profiles are copied so their count can be checked before the
        // subquery is built.
        List actions = new ArrayList(authObject.getDelegatedReportProfile());
        Long userId = alertProps.has("USER_ID") ? alertProps.getLong("USER_ID") : AuthUtil.getUserCredential().getUserId();

        ReportQuery alertQuery = QueryUtil.getReportQuery();
        alertQuery.setBaseTable("O365AlertMessages");

        Criteria c = new Criteria(new DBColumn("O365AlertMessages", "O365_ACCOUNT_ID"), accountId, 0);
        if (!authObject.isSuperAdmin(accountId)) {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ProfileLHSPanelMenus"));
            selectQuery.addJoin(new Join("O365ProfileLHSPanelMenus", "O365ReportProfiles", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, 1));
            Criteria userCriteria = null;
            // An empty delegated list returns no alerts instead of building IN () with no
            // values.
            if (actions.size() > 0) {
                userCriteria = new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "REPORT_PROFILE_ID"), authObject.getDelegatedReportProfile().toArray(), 8);
            } else {
                alertProps.put("RECENT_ALERTS", new JSONArray());
                return;
            }
            userCriteria = DBUtil.andCriteria(userCriteria, (new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "USER_ID"), null, 0)).or(new Criteria(Column.getColumn("O365ReportProfiles", "CREATED_BY"), userId, 0)));
            selectQuery.addSelectColumn(Column.getColumn("O365ProfileLHSPanelMenus", "REPORT_PROFILE_ID"));
            selectQuery.setCriteria(userCriteria);
            DerivedColumn dc = new DerivedColumn("REPORT_PROFILE_ID", selectQuery);
            c = c.and(new Criteria(new DBColumn("O365AlertMessages", "REPORT_PROFILE_ID", "O365_REPORT_PROFILE_ID"), dc, 8));
        }
        // The empty Row is only used to list the table's column names. Every column is selected
        // under the alias O365AlertMessages/<name>.
        Row row = new Row("O365AlertMessages");

        ArrayList<DBColumn> columns = new ArrayList<>();
        for (String col : row.getColumns()) {
            columns.add(new DBColumn("O365AlertMessages", col, "O365AlertMessages/" + col));
        }
        alertQuery.addSelectColumns(columns);
        // Together with the descending CREATION_TIME sort below, this range keeps at most the 25
        // newest alerts.
        alertQuery.setRange(0, 25);
        alertQuery.setCriteria(c);
        alertProps.put("BASE_TABLE", "O365AlertMessages");
        alertQuery.addCriteria(getManagedCriteria(alertProps));

        DBColumn sortCol = new DBColumn("O365AlertMessages", "CREATION_TIME", "O365AlertMessages/CREATION_TIME");
        sortCol.setSortAsc(false);
        alertQuery.addSortColumn(sortCol);

        QueryResult ds = null;
        try {
            // 2,592,000,000 ms is 30 days, so only alerts from the last 30 days up to now are
            // read.
            alertQuery.setMinMaxTime(System.currentTimeMillis() - 2592000000l, System.currentTimeMillis());
            ds = alertQuery.execute();
            JSONArray alerts = new JSONArray();
            SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(userId);
            while (ds.next()) {
                JSONObject alert = new JSONObject();
                for (Column column : columns) {
                    // CREATION_TIME is formatted in this user's time zone. Every other column is
                    // passed on as its raw value.
                    if (column.getColumnName().equalsIgnoreCase("CREATION_TIME")) {
                        alert.put(column.getColumnName(), sdf.format(ds.getAsDate(column.getColumnAlias())));
                    } else {
                        alert.put(column.getColumnName(), ds.getValue(column.getColumnAlias()));
                    }
                }
                alerts.put(alert);
            }
            alertProps.put("RECENT_ALERTS", alerts);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            throw e;
        } finally {
            if (ds != null) {
                ds.closeConnection();
            }
        }
    }

    /**
     * Deletes the alerts whose ids are listed. The id column is _id when isESEnabled and
     * ALERT_UNIQUE_ID otherwise, matching getAlertDetail's lookup.
     */
    public static void deleteAlertMessages(JSONArray deleteIds) throws Exception {
        Object ids[] = new Object[deleteIds.length()];
        for (int i = 0; i < deleteIds.length(); i++) {
            ids[i] = deleteIds.get(i);
        }
        ReportQuery reportQuery = QueryUtil.getReportQuery();
        reportQuery.setBaseTable("O365AlertMessages");
        reportQuery.setCriteria(new Criteria(DBColumn.getColumn("O365AlertMessages", ProductHandler.isESEnabled ? "_id" : "ALERT_UNIQUE_ID"), ids, 8));
        QueryResult result = reportQuery.getQueryResult();
        result.deleteData(reportQuery);
    }

    /**
     * Saves the retention flag and the threshold in days for one account's audit configuration.
     * getBoolean and getLong throw before any update runs if either key is missing. A threshold
     * below 90 is stored as given, but deleteOldAlerts treats it as 90.
     */
    public static void scheduleAlertDeletion(JSONObject deleteSettings) throws Exception {
        Criteria c = new Criteria(Column.getColumn("O365AuditConfiguration", "O365_ACCOUNT_ID"), deleteSettings.get("O365_ACCOUNT_ID"), 0);
        UpdateQuery update = new UpdateQueryImpl("O365AuditConfiguration");
        update.setCriteria(c);
        update.setUpdateColumn("DELETE_OLD_ALERTS", deleteSettings.getBoolean("DELETE_OLD_ALERTS"));
        update.setUpdateColumn("ALERT_THRESHOLD", deleteSettings.getLong("ALERT_THRESHOLD"));
        CommonUtil.getPersistence().update(update);
    }

    public static JSONObject getAlertDetail(JSONObject alertDetails) throws Exception {
        // The resource bundle is chosen for the USER_ID in alertDetails, so labels come out in
        // that user's language.
        return getAlertDetail(alertDetails, HDTAuthHandler.getDefaultADSResourceBundle(alertDetails.optLong("USER_ID")));
    }

    /**
     * Re-runs the alert's source report for one record and returns ALERT_DATA as [label, value]
     * pairs for each visible column, along with ALERT_MESSAGE and SEVERITY. Failures are logged,
     * and whatever was filled so far is returned.
     */
    public static JSONObject getAlertDetail(JSONObject alertDetails, ADSResourceBundle rb) throws Exception {
        JSONObject details = new JSONObject();
        QueryResult result = null;
        QueryResult alertResult = null;
        try {
            // The report handler needs the profile id, which is looked up from REPORT_PROFILE_ID.
            alertDetails.put("PROFILE_ID", ProfileHandler.getProfileId(alertDetails.optLong("REPORT_PROFILE_ID")));
            SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(alertDetails.optLong("USER_ID"));

            // Without an explicit PK, the alert's OBJECT_ID, the key column value stored when the
            // alert was created, selects the source record.
            if (!alertDetails.has("PK")) {
                alertDetails.put("PK", alertDetails.get("OBJECT_ID"));
            }
            AuditReportHandler instance = new AuditReportHandler(alertDetails);
            instance.setIgnoreUIComponents(true);
            instance.setIncludeHiddenColumns(true);
            ReportQuery reportQuery = instance.getQuery(alertDetails);
            List<DBColumn> allColumns = instance.getSelectedColumns();

            result = reportQuery.execute();
            JSONArray data = new JSONArray();
            DualTreeBidiMap<String, String> isoCodeToCountriesMap = com.calvodex.o365.server.util.CommonUtil.getIsoCodeToCountriesMap();
            // Pairs from every result row are appended to one flat array, with no separator
            // between rows.
            while (result.next()) {
                for (DBColumn column : allColumns) {
                    if (!column.isHidden()) {
                        JSONArray row = new JSONArray();
                        row.put(rb.getString(column.getDisplayKey()));

                        // Data types at or above DATETIME are formatted as dates in the user's
                        // time zone.
                        if (column.getColumnDataType().getColumnDataType() >= ColumnDataType.DATETIME.getColumnDataType()) {
                            row.put(sdf.format(result.getAsDate(column.getColumnAlias())));
                        } else if (column.getColumnDataType().equals(ColumnDataType.IP_TO_COUNTRY)) {
                            Object value = result.getValue(column.getColumnAlias());
                            if (value != null) {
                                row.put(isoCodeToCountriesMap.getKey(value));
                            } else {
                                row.put("-");
                            }
                        } else {
                            row.put(result.getValue(column.getColumnAlias()));
                        }
                        data.put(row);
                    }
                }
            }
            // If the caller already passes the message and severity, the second query is skipped.
            if (alertDetails.has("ALERT_MESSAGE") && alertDetails.has("SEVERITY")) {
                details.put("ALERT_MESSAGE", alertDetails.getString("ALERT_MESSAGE"));
                details.put("SEVERITY", alertDetails.getString("SEVERITY"));
            } else {
                ReportQuery alertDetail = QueryUtil.getReportQuery();
                alertDetail.setBaseTable("O365AlertMessages");
                // Otherwise the alert row is read by ALERT_PK on the same id column as
                // deleteAlertMessages. If several rows match, the last row read wins.
                alertDetail.setCriteria(new Criteria(Column.getColumn("O365AlertMessages", ProductHandler.isESEnabled ? "_id" : "ALERT_UNIQUE_ID"), alertDetails.get("ALERT_PK"), 0));
                alertDetail.addSelectColumn(new DBColumn(null, "*"));
                alertResult = alertDetail.execute();
                while (alertResult.next()) {
                    details.put("ALERT_MESSAGE", alertResult.getAsString("ALERT_MESSAGE"));
                    details.put("SEVERITY", alertResult.getValue("SEVERITY"));
                }
            }
            details.put("ALERT_DATA", data);
        } catch (Exception e) {
            // Errors are logged and not rethrown, so the caller may get an object without
            // ALERT_DATA.
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            // Both result connections are closed here, whichever query failed.
            if (result != null) {
                result.closeConnection();
            }
            if (alertResult != null) {
                alertResult.closeConnection();
            }
        }
        return details;
    }
}
