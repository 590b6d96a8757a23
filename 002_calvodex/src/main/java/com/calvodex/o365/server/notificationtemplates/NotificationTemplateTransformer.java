/*
 * Turns raw row values into display strings for notification templates. Each public method takes
 * the cell value, the whole row keyed by column, and extra arguments, and returns a string or
 * null. A timestamp is formatted with the current user's time zone pattern. An id read from the
 * row column named first in "defaultargs" is resolved either through the user cache or through a
 * nested query that gathers report names for the row's module. Each method logs any exception at
 * FINE and returns null instead of throwing.
 */
package com.calvodex.o365.server.notificationtemplates;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.TimeZoneHandler;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class NotificationTemplateTransformer extends com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplateTransformer {
    /**
     * Returns null for a null value. Otherwise it formats the value with the SimpleDateFormat that
     * TimeZoneHandler builds for the current credential's user id. SimpleDateFormat.format accepts
     * a Date or a Number such as epoch milliseconds. Any other type throws
     * IllegalArgumentException, which the catch turns into null.
     */
    public String convertTimeFormat(Object referenceValue, Map<Column, Object> rowDeatil, Map<Object, Object> additionalArgs) {
        if (referenceValue == null) {
            return null;
        }
        try {
            Long customerId = AuthUtil.getUserCredential().getUserId();
            SimpleDateFormat simpleDateFormat = TimeZoneHandler.getSimpleDateFormat(customerId);

            return simpleDateFormat.format(referenceValue);
        } catch (Exception ex) {
            CommonConstants.logger.log(Level.FINE, "Exception in Data Transformer:: convertTimeFormat", ex);
        }
        return null;
    }

    /**
     * Ignores the reference value and uses the first column in "defaultargs" to read a Long user
     * id from the row. The array is fetched outside the try, but indexing happens inside it. A
     * null or empty array therefore ends in the catch and returns null.
     */
    public String getUserName(Object referenceValue, Map<Column, Object> rowDetail, Map<Object, Object> additionalArgs) {
        Column[] defaultArgs = (Column[]) additionalArgs.get("defaultargs");
        try {
            Long userId = (Long) rowDetail.get(defaultArgs[0]);
            if (userId == null) {
                return null;
            }
            return UserHandler.getUserCache(userId);
        } catch (Exception ex) {
            CommonConstants.logger.log(Level.FINE, "Exception in Data Transformer:: getUserName", ex);
        }
        return null;
    }

    /**
     * Builds a comma-separated list of the report names configured for one template. The template
     * id comes from the first "defaultargs" column, and the module name comes from the row's
     * ADSNotificationTemplatesModules.MODULE_NAME value.
     */
    public String getConfiguredReports(Object referenceValue, Map<Column, Object> rowDetail, Map<Object, Object> additionalArgs) {
        JSONArray configuredReports = null;
        Column[] defaultArgs = (Column[]) additionalArgs.get("defaultargs");
        try {
            Long templateid = (Long)rowDetail.get(defaultArgs[0]);
            String modulename = (String)rowDetail.get(Column.getColumn("ADSNotificationTemplatesModules","MODULE_NAME"));
            // If the module lookup yields null, the next line throws and the method returns null
            // through the catch.
            NotificationTemplateHandler.Module module = NotificationTemplateHandler.Module.getModule(modulename);
            String refTabName = module.getRefTableName();
            String refColName = module.getRefColumnName();
            // A module with no reference table or column skips all querying, so configuredReports
            // stays null and the method returns null.
            if(refTabName != null && refColName != null){
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(refTabName));
                selectQuery.addSelectColumn(Column.getColumn(refTabName, refColName));
                selectQuery.setCriteria(new Criteria(Column.getColumn(refTabName, "NOTIFICATION_TEMPLATE_ID"), templateid, QueryConstants.EQUAL));
                // The inner query selects the reference ids stored for this template id. Wrapping
                // it as a derived column lets the outer IN criterion run it as a subquery, so each
                // module fetches names in one query.
                DerivedColumn profileids = new DerivedColumn("CONFIGURED_REPORT_IDS", selectQuery);
                DataObject dobj;
                // The three branches differ only in the table, id column and name column they
                // read. Any other module falls to the empty default and yields null.
                switch (module){
                    case ALERT:
                    case SEARCH:
                        SelectQuery secQuery = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
                        secQuery.setCriteria(new Criteria(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_ID"),profileids, QueryConstants.IN));
                        secQuery.addSelectColumn(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_ID"));
                        secQuery.addSelectColumn(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_NAME"));
                        dobj = CommonUtil.getPersistenceLite().get(secQuery);
                        // An empty result leaves configuredReports null, so the method returns
                        // null rather than an empty string.
                        if (!dobj.isEmpty()) {
                            configuredReports = new JSONArray();
                            for (Iterator iterator = dobj.getRows("O365ReportProfiles"); iterator.hasNext(); ) {
                                Row row = (Row) iterator.next();
                                configuredReports.put((String)row.get("REPORT_PROFILE_NAME"));
                            }
                        }
                        break;
                    case MONITORING:
                        secQuery = new SelectQueryImpl(Table.getTable("O365MonitorReportProfiles"));
                        secQuery.setCriteria(new Criteria(Column.getColumn("O365MonitorReportProfiles","MONITOR_REPORT_PROFILE_ID"),profileids, QueryConstants.IN));
                        secQuery.addSelectColumn(Column.getColumn("O365MonitorReportProfiles","MONITOR_REPORT_PROFILE_ID"));
                        secQuery.addSelectColumn(Column.getColumn("O365MonitorReportProfiles","REPORT_PROFILE_NAME"));
                        dobj = CommonUtil.getPersistenceLite().get(secQuery);
                        if (!dobj.isEmpty()) {
                            configuredReports = new JSONArray();
                            for (Iterator iterator = dobj.getRows("O365MonitorReportProfiles"); iterator.hasNext(); ) {
                                Row row = (Row) iterator.next();
                                configuredReports.put((String)row.get("REPORT_PROFILE_NAME"));
                            }
                        }
                        break;
                    case SCHEDULE:
                        secQuery = new SelectQueryImpl(Table.getTable("O365ScheduleReports"));
                        secQuery.setCriteria(new Criteria(Column.getColumn("O365ScheduleReports","SCHEDULE_REPORT_ID"),profileids, QueryConstants.IN));
                        // SCHEDULE reads SCHEDULE_NAME instead of REPORT_PROFILE_NAME. The order
                        // of the select columns does not affect the names collected.
                        secQuery.addSelectColumn(Column.getColumn("O365ScheduleReports","SCHEDULE_NAME"));
                        secQuery.addSelectColumn(Column.getColumn("O365ScheduleReports","SCHEDULE_REPORT_ID"));
                        dobj = CommonUtil.getPersistenceLite().get(secQuery);
                        if (!dobj.isEmpty()) {
                            configuredReports = new JSONArray();
                            for (Iterator iterator = dobj.getRows("O365ScheduleReports"); iterator.hasNext(); ) {
                                Row row = (Row) iterator.next();
                                String rpname = (String)row.get("SCHEDULE_NAME");
                                configuredReports.put(rpname);
                            }
                        }
                        break;
                    default:
                }
            }
            // Null here covers three cases: an unsupported module, a missing reference table or
            // column, and a query that matched no rows.
            if(configuredReports == null){
                return null;
            }
            // Names keep the order in which the DataObject returns them, and no sorting is
            // applied. For example, rows named "Logon Failures" and "Mailbox Size" give "Logon
            // Failures, Mailbox Size".
            return StringUtils.join(JSONUtil.getStringArray(configuredReports), ", ");
        }catch (Exception error){
            // Any failure, including a cast error on the row values or a query error, is logged at
            // FINE and produces null.
            CommonConstants.logger.log(Level.FINE,"Exception in Data Transformer:: getConfiguredReports",error);
            return null;
        }
    }
}
