/*
 * Sends e-mail alerts for a mail-search report profile after a poll. notifyAdmin counts the
 * profile's result rows from one poll by their REMOVED value ("new", "moved", "deleted"),
 * optionally limited to the NOTIFY_EVENTS list. It fills those counts, an HTML summary table, the
 * profile name and the time into each configured notification template. Without event details it
 * mails each template directly. With details it hands the templates to exportAndNotifyAdmin, which
 * builds an export of the matching mails via the inherited exportAsFile and records an audit
 * entry. getExportQuery supplies that export's joined, filtered and sorted query along with its
 * column metadata.
 */
package com.calvodex.o365.server.security.content;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.NotificationTemplateHandler;
import com.calvodex.o365.server.admin.NotificationTemplatesConstants;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.export.JRDesignUtil;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.profiles.export.ProfileExportHandler;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmailNotificationHandler extends ProfileExportHandler
{
    private static Logger logger = Logger.getLogger("O365Logger");
    
    /**
     * Does nothing unless EMAIL_ALERT is true. Query errors are logged and rethrown after the
     * connection is closed, so no mail is sent for that poll.
     */
    public void notifyAdmin(Long reportProfileId, Long lastModified, JSONObject profileDetails) throws Exception
    {
        if(profileDetails.optBoolean("EMAIL_ALERT"))
        {
            // The resource bundle follows the locale of the user who created the profile, not the
            // server default.
            ADSResourceBundle rb = I18N.getInstance().getBundle(I18NUtil.getLocale(I18NUtil.getLocaleId(profileDetails.getLong("CREATED_BY"))));
            boolean includeDetails = profileDetails.optBoolean("INCLUDE_EVENT_DETAILS");
            // Builds a grouped count: one row per distinct REMOVED value with its row count
            // aliased COUNT, which the loop below turns into the summary.
            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportProfileResultMap"));
            List<Column> columns = new ArrayList<Column>();
            columns.add(Column.getColumn("O365ReportProfileResultMap", "REMOVED"));
            sq.addSelectColumns(columns);
            Column countCol = Column.getColumn(null, "*").count();
            countCol.setColumnAlias("COUNT");
            sq.addSelectColumn(countCol);
            GroupByClause gr = new GroupByClause(columns);
            sq.setGroupByClause(gr);
            // Restricts the count to this profile and to rows stamped with this poll's
            // lastModified value, so earlier polls are not counted again.
            Criteria c = new Criteria(Column.getColumn("O365ReportProfileResultMap", "REPORT_PROFILE_ID"), reportProfileId, 0);
            c = c.and(new Criteria(Column.getColumn("O365ReportProfileResultMap", "LAST_UPDATED_TIME_FLAG"), lastModified, 0));
            
            if(profileDetails.has("NOTIFY_EVENTS"))
            {
                JSONArray events = new JSONArray(profileDetails.getString("NOTIFY_EVENTS"));
                Criteria eventCrit = null;
                for(int i=0;i<events.length();i++)
                {
                    Criteria event = new Criteria(Column.getColumn("O365ReportProfileResultMap", "REMOVED"), events.get(i), 0);
                    eventCrit = DBUtil.orCriteria(eventCrit, event);
                }
                // NOTIFY_EVENTS filters the summary counts, as in getExportQuery.
                c = DBUtil.andCriteria(c, eventCrit);
            }
            
            sq.setCriteria(c);
            Connection connection = null;
            DataSet ds = null;
            HashMap<String, String> macros = new HashMap<String, String>();
            JSONObject summary = new JSONObject();
            try
            {
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                ds = relationalAPI.executeQuery(sq, connection);
                // Each key is a template placeholder and each value is the REMOVED value whose
                // count replaces it. The summary table placeholder maps to itself only as a marker
                // for the special case below.
                macros.put("%POLLING_SUMMARY_TABLE%", "%POLLING_SUMMARY_TABLE%");
                macros.put("%NEW_MAIL_COUNT%", "new");
                macros.put("%MOVED_MAIL_COUNT%", "moved");
                macros.put("%DELETED_MAIL_COUNT%", "deleted");
                while(ds.next())
                {
                    // REMOVED is read as a String. Example: rows ("new", 3) and ("deleted", 1)
                    // give {"new":3,"deleted":1}, and "moved" stays absent.
                    summary.put((String)ds.getValue("REMOVED"), ds.getValue("COUNT"));
                }
               
            }
            catch(Exception e)
            {
                logger.log(Level.SEVERE,"",e);
                throw e;
            }
            finally
            {
                DBUtil.safeClose(connection, ds);
            }
           
            // HashMap order is unspecified, but each placeholder is replaced on its own, so the
            // order does not change the result.
            Set<String> keys = macros.keySet();
            String tdStart = "<td style=\"border:0px 1px solid black;border-collapse:collapse;padding:15px;text-align:left;border-spacing:0px;\">";
            HashMap<String, String> macroValueMap=new HashMap<>();
            macroValueMap.put("report_name", profileDetails.getString("REPORT_PROFILE_NAME" ));
            // report_name is offered to the template lookup as a macro value; the returned array
            // holds one mail parameter object per configured template, each with a MESSAGE.
            JSONArray mailProperties = NotificationTemplateHandler.getConfiguredTemplates(NotificationTemplatesConstants.Module.SEARCH,reportProfileId,true,profileDetails.getLong("CREATED_BY"), macroValueMap);
            for(int mailCount=0;mailCount<mailProperties.length();mailCount++)
            {
                JSONObject mailparams = mailProperties.getJSONObject(mailCount);
                String alertMsg = mailparams.getString("MESSAGE");
                for (String key : keys)
                {
                    // Builds a three-row HTML table with counts defaulting to "0". With the
                    // example summary it shows New Mails 3, Moved Mails 0 and Deleted Mails 1.
                    if (key.equalsIgnoreCase("%POLLING_SUMMARY_TABLE%"))
                    {
                        String completedetails = "";
                        completedetails += "<tr>"+ tdStart + "New Mails" + " </td>" + tdStart + summary.optString("new", "0") + "</td></tr>";
                        completedetails += "<tr>"+ tdStart + "Moved Mails" + " </td>" + tdStart + summary.optString("moved", "0") + "</td></tr>";
                        completedetails += "<tr>"+ tdStart + "Deleted Mails" + " </td>" + tdStart + summary.optString("deleted", "0") + "</td></tr>";
                        completedetails = "<table style=\"width:100%;border:0px 1px solid black;border-collapse:collapse;padding:15px;text-align:left;border-spacing:0px;\" border=\"1\" border=\"1\"><tr><th style=\"border:0px 1px solid black;border-collapse:collapse;padding:15px;text-align:left;border-spacing:0px;color:white;font-weight:400;background-color:#424f56;border-bottom:0 solid #fff;\">Mail Type </th><th style=\"border: 0px 1px solid black;border-collapse:collapse;padding:15px;text-align:left;border-spacing:0px;color:white;font-weight:400;background-color:#424f56;border-bottom:0 solid #fff;\">Count</th></tr>" + completedetails + "</table>";
                        alertMsg = alertMsg.replace("%POLLING_SUMMARY_TABLE%", completedetails);
                    }
                    else
                    {
                        // Absent counts become "0", so %MOVED_MAIL_COUNT% reads "0" when no moved
                        // rows were found.
                        alertMsg = alertMsg.replace(key, summary.optString(macros.get(key), "0"));
                    }
                }
                alertMsg = alertMsg.replace("%REPORT_PROFILE_NAME%", profileDetails.getString("REPORT_PROFILE_NAME"));
                // Without GENERATED_TIME, the time is the server's Date.toString for now, not the
                // user's time zone.
                alertMsg = alertMsg.replace("%GENERATED_TIME%", profileDetails.optString("GENERATED_TIME", String.valueOf(new Date(System.currentTimeMillis()))));
                mailparams.put("MESSAGE", alertMsg);
                // With event details, sending is left to the export step so that each mail goes
                // out once, with the export attached, instead of here.
                if (!includeDetails)
                    MailAction.sendMail(mailparams);
            }
            
            // The filled-in templates travel in profileDetails under MAIL_PROPERTIES, which
            // exportAndNotifyAdmin passes to setMailSettings.
            if (includeDetails)
            {
                profileDetails.put("MAIL_PROPERTIES", mailProperties);
                exportAndNotifyAdmin(reportProfileId, lastModified, profileDetails, rb);
            }
        }
    }
    
    /**
     * Every exception is logged and swallowed, so the caller of notifyAdmin never learns that the
     * export or mail failed, and no audit entry is written in that case.
     */
    public void exportAndNotifyAdmin(Long reportProfileId, Long lastModified, JSONObject profileDetails, ADSResourceBundle rb )
    {
        try
        {
            String desc = "No Description";
            JSONObject reportProfile = new JSONObject();
            Long userId = profileDetails.getLong("CREATED_BY");
            // Stores the poll stamp under the key that getExportQuery filters on.
            profileDetails.put("LAST_UPDATED_TIME_FLAG", lastModified);
            reportProfile.put("REPORT_PROFILE_ID", profileDetails.get("REPORT_PROFILE_ID"));
            reportProfile.put("O365_SERVICE", profileDetails.get("O365_SERVICE"));
            ProfileHandler.getProfileDetails(reportProfile);
            profileDetails.put("REPORT_PROFILE_NAME", reportProfile.get("REPORT_PROFILE_NAME"));
            if(reportProfile.has("DESCRIPTION"))
                profileDetails.put("DESCRIPTION", reportProfile.optString("DESCRIPTION"));
            getCustomExportSettings(profileDetails);
            if (profileDetails.has("DESCRIPTION"))
            {
                desc = profileDetails.getString("DESCRIPTION");
            }
            String fileFormat = profileDetails.optString("FILE_FORMAT");
            String generationTime = TimeZoneHandler.getCurrentTime(userId);
            // Names the file "<profile name>_<current millis>", so repeated polls do not overwrite
            // each other's output.
            String fileName = profileDetails.optString("REPORT_PROFILE_NAME", "REPORT_PROFILE") + "_" + System.currentTimeMillis();
            String logoPath = null;
            // The profile name is passed through the bundle as a resource key, with "test" as the
            // key when no name is present.
            ReportExporter.ExportConfig exportConfig = new ReportExporter.ExportConfig(rb.getString(profileDetails.optString("REPORT_PROFILE_NAME", "test")), userId, profileDetails.getLong("O365_ACCOUNT_ID"), false);
            exportConfig.setFilePath(ReportExporter.ExportConfig.DEFAULT_FILE_STORAGE_LOCATION, fileName);
            exportConfig.setResourceBundle(rb);
            // The description is also treated as a resource key, and "No Description" is the key
            // used when the profile has none.
            exportConfig.addHeaderProperty((rb.getString("o365.common.text.description")), (profileDetails.has("DESCRIPTION") ? rb.getString(profileDetails.getString("DESCRIPTION")) : rb.getString(desc)))
                    .addHeaderProperty(rb.getString("o365.common.text.generation_time"), generationTime)
                    .setExportType(fileFormat)
                    .setUserId(userId)
                    .setChartSVG(profileDetails.optString("SVG", null));
            exportConfig.print = profileDetails.optBoolean("IS_PRINT");

            // A LOGO_PATH in the profile takes priority over the user's configured logo. When
            // neither yields a path, no logo is set.
            if (profileDetails.has("LOGO_PATH"))
            {
                logoPath = profileDetails.getString("LOGO_PATH");
            }
            else
                logoPath = JRDesignUtil.getLogoPath(userId);

            // ALL_HEADER defaults to true, so by default the logo is not excluded from any header.
            if (logoPath != null)
                exportConfig.setLogoPath(logoPath).setExcludeLogoInAllHeaders(!profileDetails.optBoolean("ALL_HEADER", true));
            JSONObject activity = new JSONObject();
            activity.put("TARGET", profileDetails.getString("REPORT_PROFILE_NAME"));
            activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_ALERT);
            exportConfig.setMailSettings(profileDetails.getJSONArray("MAIL_PROPERTIES"));
            // Only after exportAsFile returns without an exception is the success audit entry
            // below recorded.
            exportAsFile(profileDetails, exportConfig);
            activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.SEND_MAIL);
            if (profileDetails.has("O365_ACCOUNT_NAME"))
            {
                activity.put("O365_ACCOUNT_NAME", profileDetails.getString("O365_ACCOUNT_NAME"));
            }
            activity.put("STATUS", "o365.delegation.hdt_audit.success");
            HDTAuditHandler.updateHDDAudit(activity, false);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "",e);
        }
    }
    
    /**
     * Overrides the export query so it lists the mails behind one poll's alert. As side effects it
     * writes EXPORT_COLUMNS, SELECT_COLUMNS and QUERY_OVERWRITTEN into auditData. Any failure,
     * including a selected column with no O365ProfileColumnDetails row for PROFILE_ID, is logged
     * at INFO and gives null.
     */
    @Override
    public SelectQuery getExportQuery(JSONObject auditData, ADSResourceBundle rb)
    {
        try
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportProfileResultMap"));
            // Joins each result row to its mail on HASH_ID, the same hashed key the rows are
            // stored under.
            sq.addJoin(new Join("O365ReportProfileResultMap", "O365OutlookMails", new String[]{"HASH_ID"}, new String[]{"HASH_ID"}, 1));
            Criteria c = new Criteria(Column.getColumn("O365ReportProfileResultMap", "REPORT_PROFILE_ID"), auditData.get("REPORT_PROFILE_ID"), 0);
            c = c.and(new Criteria(Column.getColumn("O365ReportProfileResultMap", "LAST_UPDATED_TIME_FLAG"), auditData.get("LAST_UPDATED_TIME_FLAG"), 0));
    
            List<String> tables = new ArrayList<String>();
            tables.add("O365ProfileVsColumns");
            tables.add("O365ProfileColumnDetails");
            // Loads the profile's column definitions once; the loop below picks each column's
            // display name and type from them.
            DataObject dObj = CommonUtil.getPersistenceLite().get(tables, new Criteria(Column.getColumn("O365ProfileVsColumns", "PROFILE_ID"), auditData.getLong("PROFILE_ID"), 0));
            if(auditData.has("NOTIFY_EVENTS"))
            {
                JSONArray events = new JSONArray(auditData.getString("NOTIFY_EVENTS"));
                Criteria eventCrit = null;
                for(int i=0;i<events.length();i++)
                {
                    Criteria event = new Criteria(Column.getColumn("O365ReportProfileResultMap", "REMOVED"), events.get(i), 0);
                    eventCrit = DBUtil.orCriteria(eventCrit, event);
                }
                c = DBUtil.andCriteria(c, eventCrit);
            }
            sq.setCriteria(c);
            List<Column> columns = new ArrayList<Column>();
            // Each column is aliased "Table/COLUMN", the alias that COLUMN_ALIAS reports for the
            // export.
            columns.add(Column.getColumn("O365OutlookMails", "MAILBOX_UPN", "O365OutlookMails/MAILBOX_UPN"));
            columns.add(Column.getColumn("O365OutlookMails", "CREATED_DATE_TIME", "O365OutlookMails/CREATED_DATE_TIME"));
            columns.add(Column.getColumn("O365OutlookMails", "FROM", "O365OutlookMails/FROM"));
            columns.add(Column.getColumn("O365OutlookMails", "TO_RECIPIENTS", "O365OutlookMails/TO_RECIPIENTS"));
            columns.add(Column.getColumn("O365OutlookMails", "SUBJECT", "O365OutlookMails/SUBJECT"));
            columns.add(Column.getColumn("O365OutlookMails", "IS_READ", "O365OutlookMails/IS_READ"));
            columns.add(Column.getColumn("O365ReportProfileResultMap", "REMOVED", "O365ReportProfileResultMap/REMOVED"));
            // Sorting by MAILBOX_UPN groups each mailbox's mails together in the exported file.
            SortColumn sort = new SortColumn(Column.getColumn("O365OutlookMails", "MAILBOX_UPN"), true);
            sq.addSortColumn(sort);
            sq.addSelectColumns(columns);
            
    
            ArrayList<Properties> columnList = new ArrayList<Properties>();
            for (int i = 0; i < columns.size(); i++)
            {
                Column column = columns.get(i);
                Properties prop = new Properties();
                // Looks up the row by the bare column name. A missing row leaves columnRow null,
                // and the next lines then throw.
                Row columnRow = dObj.getRow("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_NAME"), column.getColumnName(), 0));
                prop.put("COLUMN_NAME", column.getColumnName());
                // Every column here is given an alias, so the fallback to the bare name applies
                // only if that changes.
                prop.put("COLUMN_ALIAS", column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumnName());
                prop.put("COLUMN_DISPLAY_NAME", rb.getString((String) columnRow.get("COLUMN_DISPLAY_NAME")));
                prop.put("COLUMN_TYPE", ((Long) columnRow.get("COLUMN_TYPE")).toString());
                columnList.add(prop);
            }
            auditData.put("EXPORT_COLUMNS", (Object) columnList);
            auditData.put("SELECT_COLUMNS", (Object) columns);
            // Returned through auditData, presumably so the caller uses this query and these
            // columns as given.
            auditData.put("QUERY_OVERWRITTEN", true);
            return sq;
        }
        catch (Exception e)
        {
            // Logged at INFO rather than SEVERE, and null is returned in place of a query.
            logger.log(Level.INFO, "Exception in export", e);
        }
        return null;
    }

}
