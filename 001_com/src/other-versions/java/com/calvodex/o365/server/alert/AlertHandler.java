/*
 * Turns an audit profile's enabled alert report profiles into stored alert messages and optional
 * queued e-mails, and purges old alert messages per account. For each matching report profile,
 * updateAlerts builds that profile's report query. It relates the base table's key column to the
 * OBJECT_IDs already stored in O365AlertMessages and its meta tables, and bounds event time by the
 * newest stored alert, a NEXT_START_TIME or the given window. Matching rows are read in pages of
 * 1000. Each row becomes an O365AlertMessages row with its %COLUMN% placeholders filled, plus an
 * HTML mail handed to AlertMailer when e-mail alerting is on. deleteOldAlerts removes each
 * account's messages older than its configured threshold, never fewer than 90 days.
 */
package com.calvodex.o365.server.alert;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBMetaDataHandler;
import com.calvodex.o365.server.db.DBQuery;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.profiles.ProfileQueryConstructor;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;

import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and keeps no state between calls apart from the shared logger.
 */
public class AlertHandler
{

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Replaces the five HTML-special characters with entities and copies every other character
     * unchanged, so `a<b & "c"` becomes `a&lt;b &amp; &quot;c&quot;`. The input must be non-null,
     * because its length is read first. Callers pass toString() results of non-null column values.
     */
    private static String escapeHtml(String value)
    {
        // The capacity starts at the input length and grows when entities lengthen the text.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char ch = value.charAt(i);
            switch (ch)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Uses the default resource bundle from HDTAuthHandler, which translates column display names
     * in the optional e-mail details table.
     */
    public static void updateAlerts(JSONObject auditProps)
    {
        updateAlerts(auditProps, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * PROFILE_ID is required. O365_ACCOUNT_ID, MIN_EVENT_DATE, MAX_EVENT_DATE and NEXT_START_TIME
     * are optional. No exception escapes: failures are printed at three levels. A failure inside
     * one report profile skips only that profile, and a failed page skips only that page.
     */
    public static void updateAlerts(JSONObject auditProps, ADSResourceBundle rb)
    {
        try
        {

            // getLong throws when PROFILE_ID is missing; the outer catch prints it and nothing is
            // processed.
            Long profileId = auditProps.getLong("PROFILE_ID");

            // Falls back to the default account when none is given. The lookups below use this
            // value.
            Long accountId = auditProps.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId());
            // -1 marks an absent bound. The explicit window is used only when both bounds are
            // present.
            Long minTime = auditProps.optLong("MIN_EVENT_DATE", -1);
            Long maxTime = auditProps.optLong("MAX_EVENT_DATE", -1);

            // Writes START_TIME and END_TIME into the caller's own JSON object, so the caller sees
            // them after this method returns.
            if (minTime != -1 && maxTime != -1)
            {
                auditProps.put("START_TIME", minTime);
                auditProps.put("END_TIME", maxTime);
            }

            // Selects the report profiles of this audit profile that are enabled, of alert type
            // and bound to the resolved account.
            Criteria auditCrit = new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_ID"), profileId, 0);

            auditCrit = auditCrit.and(new Criteria(Column.getColumn("O365ReportProfiles", "ENABLED"), true, 0));
            auditCrit = auditCrit.and(new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_TYPE"), ProfileHandler.ALERT_PROFILE, 0));
            auditCrit = auditCrit.and(new Criteria(Column.getColumn("O365ReportProfiles", "O365_ACCOUNT_ID"), accountId, 0));

            DataObject profiles = CommonUtil.getPersistence().get("O365ReportProfiles", auditCrit);

            // With no matching profile, the method only logs and returns.
            if (profiles.isEmpty())
            {
                logger.log(Level.INFO, "No Alert Enabled for profile: " + profileId);
            }
            else
            {
                Iterator<Row> it = profiles.getRows("O365ReportProfiles");
                while (it.hasNext())
                {

                    // This RelationalAPI instance supplies the per-page connections further down.
                    RelationalAPI relAPI = RelationalAPI.getInstance();

                    try
                    {
                        Row r = it.next();

                        Long reportProfileId = (Long) r.get("REPORT_PROFILE_ID");

                        logger.log(Level.INFO, "Processing Report profile : " + reportProfileId);

                        // ALL_COLUMNS and INCLUDE_HIDDEN_COLUMNS ask for every column, so
                        // placeholders can refer to hidden ones too. Keys read later, such as
                        // COLUMN_DETAILS, COLUMN_INDEX_MAP, BASE_TABLE and KEY_COLUMN, are not put
                        // here, so they must come from the profile calls that follow.
                        JSONObject profileDetails = new JSONObject();
                        profileDetails.put("REPORT_PROFILE_ID", reportProfileId);
                        profileDetails.put("PROFILE_ID", profileId);
                       

                        profileDetails.put("ALL_COLUMNS", true);
                        profileDetails.put("INCLUDE_HIDDEN_COLUMNS", true);
                        // Scopes the data to domains delegated to the profile's creator
                        // (CREATED_BY) within this account's O365_ACCOUNT.
                        profileDetails.put("DELEGATED_DOMAINS", TechnicianUserHandler.getDelegatedDomainIds((Long) r.get("CREATED_BY"),Office365Handler.getAccountDetails(accountId).getString("O365_ACCOUNT")));

                        ProfileHandler.getProfileDetails(profileDetails);

                        SelectQuery profileQuery = ProfileQueryConstructor.getProfileQuery(profileDetails);

                        Criteria profileCriteria = ProfileQueryConstructor.getProfileCriteria(profileDetails);

                        JSONArray columns = profileDetails.getJSONArray("COLUMN_DETAILS");
                        JSONObject indexMap = profileDetails.getJSONObject("COLUMN_INDEX_MAP");

                        // Both tables are fetched in one persistence call so the settings row for
                        // this report profile arrives with it. If no settings row exists, the loop
                        // below throws and the inner catch skips this profile.
                        List<String> tables = new ArrayList<>();
                        tables.add("O365ReportProfiles");
                        tables.add("O365AlertProfileSettings");

                        Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_ID"), profileId, 0);

                        c = c.and(new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_TYPE"), 2L, 0));
                        c = c.and(new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), reportProfileId, 0));

                        JSONObject alertSetting = new JSONObject();

                        DataObject profileActions = CommonUtil.getPersistence().get(tables, c);

                        Row settingRow = profileActions.getFirstRow("O365AlertProfileSettings");

                        // Copies every settings column into alertSetting. The message templates,
                        // subject, severity, e-mail flags and recipient are read from there later.
                        for (String key : settingRow.getColumns())
                        {

                            alertSetting.put(key, settingRow.get(key));

                        }

                        Column eventColumn = null;

                        // Resolves the event date column by name, then by index in
                        // COLUMN_INDEX_MAP, then by column details; the alias defaults to the
                        // column name. Without EVENT_DATE_COLUMN, eventColumn stays null, sorting
                        // falls back to the key column and CREATION_TIME is not set on new alert
                        // rows.
                        if (profileDetails.has("EVENT_DATE_COLUMN"))
                        {
                            JSONObject columnObj = columns.getJSONObject(indexMap.getInt(profileDetails.getString("EVENT_DATE_COLUMN")));
                            eventColumn = Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"), columnObj.optString("COLUMN_ALIAS", columnObj.getString("COLUMN_NAME")));
                        }

                        // The same alias is used when reading the value from the result set, so
                        // both must stay identical.
                        Column maxDate = Column.getColumn("O365AlertMessages", "CREATION_TIME", "O365AlertMessages/CREATION_TIME");

                        // Looks up the newest CREATION_TIME already stored for this report
                        // profile. That value bounds the event time of the rows fetched in this
                        // run.
                        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365AlertMessages"));
                        selectQuery.addSelectColumn(maxDate);

                        selectQuery.setCriteria(new Criteria(Column.getColumn("O365AlertMessages", "REPORT_PROFILE_ID"), reportProfileId, 0));

                        RelationalAPI relationalAPI = RelationalAPI.getInstance();
                        Connection con = null;
                        DataSet dataset = null;

                        Timestamp maxDateVal = null;

                        try
                        {
                            con = relationalAPI.getConnection();

                            DBQuery maxQuery = new DBQuery(selectQuery);

                            // A one-row range with the ascending flag false returns only the
                            // latest creation time.
                            maxQuery.setRange(new Range(1, 1));

                            maxQuery.setSortColumn(new SortColumn(Column.getColumn("O365AlertMessages", "CREATION_TIME", "O365AlertMessages/CREATION_TIME"), false));
                            maxQuery.setMinMaxTime(minTime, maxTime);

                            dataset = relationalAPI.executeQuery(maxQuery.getSelectSQL(), con);

                            if (dataset.next())
                            {

                                maxDateVal = (Timestamp) dataset.getAsTimestamp("O365AlertMessages/CREATION_TIME");

                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        finally
                        {
                            DBUtil.safeClose(con, dataset);
                        }

                        Criteria alertsCriteria = null;

                        ArrayList<String> metaTables = new ArrayList<>();

                        // Meta tables within the window are added only when an earlier alert
                        // exists; the main table is always put first.
                        if (maxDateVal != null)
                        {
                            metaTables.addAll(DBMetaDataHandler.getInstance().getMetaTableNames("O365AlertMessages", minTime, maxTime));
                        }

                        metaTables.add(0, "O365AlertMessages");

                        // Each table yields a subquery of OBJECT_IDs stored for this report
                        // profile and account, compared against the base table's key column. The
                        // comparisons for all tables are joined with AND.
                        for (String table : metaTables)
                        {

                            SelectQuery subQuery = new SelectQueryImpl(Table.getTable(table));

                            Criteria subQeuryCriteria = new Criteria(Column.getColumn(table, "REPORT_PROFILE_ID"), (profileDetails.get("REPORT_PROFILE_ID")), 0);
                            subQeuryCriteria = subQeuryCriteria.and(new Criteria(Column.getColumn(table, "O365_ACCOUNT_ID"), accountId, 0));

                            // Long.equals compares boxed values, so -1 is matched by value here
                            // rather than by reference.
                            if (!(minTime.equals(-1L)) && !(maxTime.equals(-1L)))
                            {
                                subQeuryCriteria = subQeuryCriteria.and(new Criteria(Column.getColumn(table, "CREATION_TIME"), new Object[]
                                                {
                                                    new Timestamp(minTime),
                                                    new Timestamp(maxTime)
                                                }, 14));
                            }
                            else if (auditProps.has("NEXT_START_TIME") && eventColumn != null)
                            {
                                // NEXT_START_TIME bounds the stored alerts only when there is no
                                // explicit window and the profile has an event column.
                                subQeuryCriteria = subQeuryCriteria.and(new Criteria(Column.getColumn(table, "CREATION_TIME"), new Timestamp(auditProps.getLong("NEXT_START_TIME")), 4));
                            }

                            subQuery.setCriteria(subQeuryCriteria);
                            subQuery.addSelectColumn(Column.getColumn(table, "OBJECT_ID"));

                            DerivedColumn dc = new DerivedColumn(table + "_ALERTS", subQuery);

                            Criteria alert = new Criteria(Column.getColumn(profileDetails.getString("BASE_TABLE"), profileDetails.getString("KEY_COLUMN")), dc, 9, true);

                            alertsCriteria = (alertsCriteria != null) ? alertsCriteria.and(alert) : alert;

                        }

                        if (alertsCriteria != null)
                        {
                            profileCriteria = profileCriteria.and(alertsCriteria);
                        }

                        // The event-time bound is chosen in order: newest stored alert, then
                        // NEXT_START_TIME if an event column exists, then MIN_EVENT_DATE. For
                        // example, with a stored alert at 10:00 the bound is 10:00, even when
                        // NEXT_START_TIME is also given.
                        Criteria dataCriteria = new Criteria(Column.getColumn(profileDetails.getString("BASE_TABLE"), "O365_ACCOUNT_ID"), accountId, 0);
                        if (maxDateVal != null)
                        {
                            dataCriteria = dataCriteria.and(new Criteria(eventColumn, maxDateVal, 5));
                            profileCriteria = (profileCriteria != null) ? profileCriteria.and(dataCriteria) : dataCriteria;
                        }
                        else if (auditProps.has("NEXT_START_TIME") && eventColumn != null)
                        {
                            dataCriteria = dataCriteria.and(new Criteria(eventColumn, new Date(auditProps.getLong("NEXT_START_TIME")), 5));
                            profileCriteria = (profileCriteria != null) ? profileCriteria.and(dataCriteria) : dataCriteria;
                        }
                        else if (!minTime.equals(-1L))
                        {
                            dataCriteria = dataCriteria.and(new Criteria(eventColumn, new Timestamp(minTime), 5));
                            profileCriteria = (profileCriteria != null) ? profileCriteria.and(dataCriteria) : dataCriteria;
                        }

                        // Adds the account restriction on its own, so base-table rows stay limited
                        // to this account even when no time branch applied.
                        Criteria accountCrit = new Criteria(Column.getColumn(profileDetails.getString("BASE_TABLE"), "O365_ACCOUNT_ID"), accountId, 0);

                        if (accountCrit != null)
                        {
                            profileCriteria = (profileCriteria != null) ? profileCriteria.and(accountCrit) : accountCrit;
                        }

                        if (profileCriteria != null)
                        {
                            profileQuery.setCriteria(profileCriteria);
                        }

                        SortColumn sort = null;

                        if (eventColumn != null)
                        {

                            sort = new SortColumn(eventColumn, true);

                        }
                        else
                        {
                            sort = new SortColumn(Column.getColumn(profileDetails.getString("BASE_TABLE"), profileDetails.getString("KEY_COLUMN")), true);
                        }
                        
                         // Values of COLUMN_TYPE 3 in ALERT_MESSAGE are formatted in the default
                         // admin's time zone and pattern.
                         SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(RoleHandler.getDefaultAdminUserId());
                        
                        

                        // Ascending event-time (or key) order lets rows be paged in a stable sequence.
                        profileQuery.addSortColumn(sort);

                        // The DBQuery is built from profileQuery after its criteria and sort are
                        // set; both receive the same range for each page.
                        DBQuery dbQuery = new DBQuery(profileQuery);
                        dbQuery.setMinMaxTime(minTime, maxTime);

                        // The count is taken once, before any page is stored. Pages are derived
                        // from it by ceiling division: 2500 rows give (2500 + 999) / 1000 = 3
                        // pages, and 0 rows give 0 pages, so the loop is skipped.
                        int totalCount = dbQuery.getCount();

                        int recPerPage = 1000;
                        int pageNav = 1;
                        int startCount = 1;
                        int maxPageNav = (totalCount + recPerPage - 1) / recPerPage;

                        while (pageNav <= maxPageNav)
                        {

                            if (pageNav == -1 || pageNav > maxPageNav)
                            {
                                if (totalCount % recPerPage == 0)
                                {
                                    pageNav = maxPageNav;
                                }
                                else
                                {
                                    pageNav = maxPageNav + 1;
                                }
                            }
                            // Row offsets start at 1. Rows stored by earlier pages are left out by
                            // the exclusion, so every page starts at row 1.
                            startCount = (totalCount != 0) ? 1 : 0;
                            startCount = (startCount < 0) ? 0 : startCount;

                            // Each page asks for up to 1000 rows starting at startCount.
                            Range range = new Range(startCount, recPerPage);

                            profileQuery.setRange(range);
                            dbQuery.setRange(range);

                            pageNav++;

                            DataSet ds = null;
                            Connection connection = null;

                            // A fresh batch of rows and mails per page. The rows are stored in one
                            // add call after the whole page is built, so a failure mid-page stores
                            // none of that page's alerts and the loop moves on.
                            DataObject alertObject = new WritableDataObject();
                            ArrayList<JSONObject> mails = new ArrayList();

                            try
                            {
                                // Each page opens its own connection, which is closed in finally.
                                connection = relAPI.getConnection();

                                ds = relAPI.executeQuery(dbQuery.getSelectSQL(), connection);

                                while (ds.next())
                                {

                                    JSONObject msg = new JSONObject();

                                    // The template is read again for each row, so placeholders
                                    // replaced for one row don't carry over to the next.
                                    String alertMsgReport = alertSetting.getString("ALERT_MESSAGE");

                                    Row alertRow = new Row("O365AlertMessages");

                                    // Values are read by column alias, falling back to the column
                                    // name. The key column supplies OBJECT_ID, O365_ACCOUNT_ID
                                    // supplies the account, and each non-null value fills its
                                    // %COLUMN_NAME% placeholder.
                                    for (int k = 0; k < columns.length(); k++)
                                    {
                                        JSONObject columnDetails = columns.getJSONObject(k);
                                        String valueString = "";
                                        // Set OBJECT_ID and Account id

                                        if (columnDetails.getString("COLUMN_NAME").equalsIgnoreCase(profileDetails.getString("KEY_COLUMN")))
                                        {
                                            alertRow.set("OBJECT_ID", ds.getValue(columnDetails.optString("COLUMN_ALIAS", columnDetails.getString("COLUMN_NAME"))));
                                        }
                                        if (columnDetails.getString("COLUMN_NAME").equalsIgnoreCase("O365_ACCOUNT_ID"))
                                        {
                                            alertRow.set("O365_ACCOUNT_ID", ds.getValue(columnDetails.optString("COLUMN_ALIAS", columnDetails.getString("COLUMN_NAME"))));
                                        }

                                        if (ds.getValue(columnDetails.optString("COLUMN_ALIAS", columnDetails.getString("COLUMN_NAME"))) != null)
                                        {
                                            // optLong yields 0 when COLUMN_TYPE is absent, so such
                                            // columns are filled. COLUMN_TYPE -1 leaves
                                            // valueString empty, which blanks the placeholder.
                                            if (columnDetails.optLong("COLUMN_TYPE") != -1)
                                            {
                                                Object value;
                                                if (columnDetails.optLong("COLUMN_TYPE") == 3l)
                                                {
                                                    value = sdf.format(ds.getValue(columnDetails.optString("COLUMN_ALIAS", columnDetails.getString("COLUMN_NAME"))));

                                                }
                                                else
                                                {
                                                    value = ds.getValue(columnDetails.optString("COLUMN_ALIAS", columnDetails.getString("COLUMN_NAME")));
                                                }

                                                valueString = value.toString();

                                            }
                                            // Replaces every case-sensitive %NAME% occurrence.
                                            // quoteReplacement keeps $ and \ in values literal, so
                                            // a value of "$5" is inserted as "$5".
                                            alertMsgReport = alertMsgReport.replaceAll("%" + columnDetails.getString("COLUMN_NAME") + "%", Matcher.quoteReplacement(valueString));
                                        }

                                    }

                                    // TARGET and CALLER are read by the configured name directly,
                                    // without the alias fallback used for report columns.
                                    if (profileDetails.has("TARGET_COLUMN"))
                                    {
                                        alertRow.set("TARGET", ds.getValue((profileDetails.getString("TARGET_COLUMN"))));
                                    }
                                    if (profileDetails.has("CALLER_COLUMN"))
                                    {
                                        alertRow.set("CALLER", ds.getValue((profileDetails.getString("CALLER_COLUMN"))));
                                    }
                                    alertRow.set("ALERT_MESSAGE", alertMsgReport);
                                    alertRow.set("REPORT_PROFILE_ID", reportProfileId);
                                    alertRow.set("SEVERITY", alertSetting.get("SEVERITY"));

                                    // The stored CREATION_TIME is the row's event time, which the
                                    // newest-alert lookup reads back on the next run.
                                    if (eventColumn != null)
                                    {

                                        alertRow.set("CREATION_TIME", ds.getValue(eventColumn.getColumnAlias()));

                                    }

                                    alertObject.addRow(alertRow);

                                    // optBoolean treats a missing or null EMAIL_ALERT as false, so
                                    // no mail is built.
                                    if (alertSetting.optBoolean("EMAIL_ALERT"))
                                    {

                                        String alertMsg = alertSetting.getString("ALERT_EMAIL_MESSAGE");
                                        Boolean includeDetails = alertSetting.optBoolean("INCLUDE_EVENT_DETAILS");
                                        String completedetails = "";
                                        String subject = alertSetting.getString("ALERT_SUBJECT");
                                       
                                        for (int k = 0; k < columns.length(); k++)
                                        {
                                            JSONObject columnDetails = columns.getJSONObject(k);
                                            
                                            
                                            // Unlike ALERT_MESSAGE, columns with COLUMN_TYPE -1 or
                                            // null values leave their placeholders untouched in
                                            // the mail. Values are used raw, without date
                                            // formatting.
                                            if (columnDetails.optLong("COLUMN_TYPE") != -1 && ds.getValue(columnDetails.optString("COLUMN_ALIAS", columnDetails.getString("COLUMN_NAME"))) != null)
                                            {
                                                // The body gets HTML-escaped values; the subject
                                                // below gets the raw value.
                                                alertMsg = alertMsg.replaceAll("%" + columnDetails.getString("COLUMN_NAME") + "%", Matcher.quoteReplacement(escapeHtml(ds.getValue(columnDetails.optString("COLUMN_ALIAS", columnDetails.getString("COLUMN_NAME"))).toString())));
                                                
                                                subject = subject.replaceAll("%" + columnDetails.getString("COLUMN_NAME") + "%", Matcher.quoteReplacement(ds.getValue(columnDetails.optString("COLUMN_ALIAS", columnDetails.getString("COLUMN_NAME"))).toString()));

                                                // With INCLUDE_EVENT_DETAILS, each filled column
                                                // adds a table row with its translated display name
                                                // and escaped value.
                                                if (includeDetails)
                                                {
                                                    completedetails += " <tr><td style=\"border:0px 1px solid black;border-collapse:collapse;padding:15px;text-align:left;border-spacing:0px;\">"+rb.getString(columnDetails.getString("COLUMN_DISPLAY_NAME")) + "" + " </td><td>" + escapeHtml(ds.getValue(columnDetails.optString("COLUMN_ALIAS", columnDetails.getString("COLUMN_NAME"))).toString()) + "</td></tr>";
                                                }
                                            }
                                        }

                                        // When nothing was appended, completedetails still refers
                                        // to the initial literal, so this reference comparison
                                        // detects the empty case and the table header is added
                                        // only around real rows.
                                        if (completedetails != "")
                                        {
                                            completedetails = "<table style=\"width:100%;border:0px 1px solid black;border-collapse:collapse;padding:15px;text-align:left;border-spacing:0px;\" border=\"1\" border=\"1\">" 
                                                    +"<tr><th style=\"border:0px 1px solid black;border-collapse:collapse;padding:15px;text-align:left;border-spacing:0px;color:white;font-weight:400;background-color:#424f56;border-bottom:0 solid #fff;\">Column Name</th>"
                                                    + "<th style=\"border: 0px 1px solid black;border-collapse:collapse;padding:15px;text-align:left;border-spacing:0px;color:white;font-weight:400;background-color:#424f56;border-bottom:0 solid #fff;\">Value</th></tr>" + completedetails + "</table>";
                                            alertMsg = alertMsg + " " + completedetails;
                                        }
                                        StringBuffer messagebuff = new StringBuffer();
                                        
                                        
                                        // Wraps the filled message in a minimal HTML document;
                                        // HTML_FORMAT below marks the mail as HTML.
                                        messagebuff.append("<!DOCTYPE html>"
                        +"<html lang=\"en\">"
                        +"<head>"
			+"\t<meta charset=\"UTF-8\">"
			+"\t<title>Password</title>"
			+"\t</head>"
		+"<body"
			+" style=\"font-family: &quot;Open Sans&quot;,Helvetica Neue,Helvetica,Arial,sans-serif;\">");
                                        messagebuff.append("<br>" + alertMsg + "<br>");
                                        messagebuff.append("</body></html>");

                                        msg.put("MESSAGE_BODY", messagebuff.toString());
                                        // ALERT_MAIL_ID is passed on unchanged as the recipient
                                        // list.
                                        msg.put("TO_ADDRESSES", alertSetting.getString("ALERT_MAIL_ID"));
                                        msg.put("SUBJECT", subject);

                                        // Maps severity to mail priority: 3 gives 1, 2 gives 3,
                                        // anything else gives 5. The comparison is with Long
                                        // values, so a severity of another numeric type falls to
                                        // 5.
                                        if (alertSetting.opt("SEVERITY").equals(3L))
                                        {
                                            msg.put("MAIL_PRIORITY", 1L);
                                        }
                                        else if (alertSetting.opt("SEVERITY").equals(2L))
                                        {
                                            msg.put("MAIL_PRIORITY", 3L);
                                        }
                                        else
                                        {
                                            msg.put("MAIL_PRIORITY", 5L);
                                        }

                                        msg.put("HTML_FORMAT", true);

                                        mails.add(msg);
                                    }

                                }   
                                // Mails are queued only after the page's rows are stored, so a
                                // failed insert sends no mail for that page.
                                CommonUtil.getPersistence().add(alertObject);
                                if (alertSetting.optBoolean("EMAIL_ALERT") && mails.size() > 0)
                                {
                                    AlertMailer.addToQueue(mails);
                                }
                                
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();

                            }
                            finally
                            {
                                DBUtil.safeClose(connection, ds);

                            }
                        }

                        // Logged even when some pages failed, since their errors are caught inside
                        // the loop.
                        logger.log(Level.INFO, "Alerts completed Report profile : " + reportProfileId);

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The configuration of every account is loaded once and matched per account. Errors propagate
     * to the caller, which ends processing of the remaining accounts.
     */
    public static void deleteOldAlerts() throws Exception
    {
        JSONArray accounts = Office365Handler.getAccounts();

        if (accounts == null || accounts.length() == 0)
        {
            return;
        }

        DataObject dobj = CommonUtil.getPersistence().get("O365AuditConfiguration", (Criteria) null);

        for (int i = 0; i < accounts.length(); i++)
        {
            Long accountId = accounts.getJSONObject(i).getLong("O365_ACCOUNT_ID");

            Criteria c = new Criteria(Column.getColumn("O365AuditConfiguration", "O365_ACCOUNT_ID"), accountId, 0);
            Row r = dobj.getRow("O365AuditConfiguration", c);

            // Deletes only when DELETE_OLD_ALERTS is true and ALERT_THRESHOLD (in days) is set.
            if (r.get("DELETE_OLD_ALERTS") != null && (Boolean) r.get("DELETE_OLD_ALERTS"))
            {
                Integer period = (r.get("ALERT_THRESHOLD") != null) ? ((Long) r.get("ALERT_THRESHOLD")).intValue() : null;
                if (period != null)
                {
                    // Enforces a floor of 90 days: 30 becomes 90, while 120 stays 120.
                    period = (period > 90) ? period : 90;

                    // The cast happens before multiplying, so the arithmetic is in long: 90 days
                    // gives 7,776,000,000 ms, which is beyond int range.
                    ArrayList<String> tables = DBMetaDataHandler.getInstance().getMetaTableNames("O365AlertMessages", null, (long) period * 24 * 60 * 60 * 1000);

                    tables.add(0, "O365AlertMessages");

                    // The main table and each meta table are cleared of this account's rows, with
                    // CREATION_TIME compared against the threshold date.
                    for (String table : tables)
                    {
                        DeleteQuery dQ = new DeleteQueryImpl(table);
                        Criteria crit = new Criteria(Column.getColumn(table, "O365_ACCOUNT_ID"), accountId, 0);
                        // The threshold is recomputed from the current time for each table. For a
                        // 90-day period it is the present moment minus 90 calendar days.
                        Date now = new Date();
                        Calendar cal = new GregorianCalendar();
                        cal.setTime(now);
                        cal.add(Calendar.DATE, -period);
                        Date thresholdDate = cal.getTime();
                        crit = crit.and(new Criteria(Column.getColumn(table, "CREATION_TIME"), thresholdDate, 7));

                        dQ.setCriteria(crit);
                        CommonUtil.getPersistence().delete(dQ);
                    }
                }
            }
        }

    }

}
