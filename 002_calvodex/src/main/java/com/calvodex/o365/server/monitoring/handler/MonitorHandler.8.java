package com.calvodex.o365.server.monitoring.handler;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MonitorHandler {

    public static final Integer ENDPOINT_PROFILE = 1;
    public static final Long ALL_SERVICE = -1L;
    private static Logger logger;

    /**
     * Builds one page of monitor components for an account, with navigation counts, filtered by
     * service, delegation and an optional search.
     */
    public static JSONObject getMonitorComponents(JSONObject compDetails,ArrayList delegatedMonitorProfiles)throws Exception {
        HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
        String o365Service = compDetails.getString("O365_SERVICE");
        Long paramType = Long.parseLong(compDetails.getString("MONITOR_REPORT_TYPE"));
        JSONObject navigationDetails = compDetails.has("NAVIGATION") ? new JSONObject(compDetails.getString("NAVIGATION").toString()) : new JSONObject();
        JSONObject componentDetails = new JSONObject();
        JSONObject accDetails = Office365Handler.getAccountDetails(compDetails.getLong("O365_ACCOUNT_ID"));
        Connection connection = null;
        RelationalAPI relationalAPI = null;
        SelectQuery query = null;
        // Only per-service queries join the profile table, since tenant-wide health is not tied to
        // one service profile.
        if(!compDetails.getString("O365_SERVICE").equalsIgnoreCase("ALL_SERVICE_HEALTH")){
            query = new SelectQueryImpl(Table.getTable("O365MonitorProfileDetails"));
            query.addJoin(new Join("O365MonitorProfileDetails", "O365MonitorProfileVsParameters", new String[]{"MONITOR_PROFILE_ID"}, new String[]{"MONITOR_PROFILE_ID"}, 1));
            query.addJoin(new Join("O365MonitorProfileVsParameters", "O365MonitorParameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, 1));
            query.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_ID"));
        }else{
            query = new SelectQueryImpl(Table.getTable("O365MonitorParameters"));
            query.addJoin(new Join("O365MonitorParameters", "O365MonitorProfileVsParameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, 1));
        }
        query.addSelectColumn(Column.getColumn("O365MonitorProfileVsParameters", "MONITOR_PROFILE_PARAM_ID"));
        query.addSelectColumn(Column.getColumn("O365MonitorParameters", "PARAMETER_VALUE"));
        query.addSelectColumn(Column.getColumn("O365MonitorParameters", "PORT"));
        // Tenant-wide health always filters on the endpoint profile type; other services filter on
        // the requested report type.
        Criteria crit = new Criteria(Column.getColumn("O365MonitorParameters", "PARAMETER_TYPE"), compDetails.getString("O365_SERVICE").equalsIgnoreCase("ALL_SERVICE_HEALTH") ? ENDPOINT_PROFILE : paramType, 0);
        // Endpoint reports also take URI-type parameters. This compares boxed Long values by
        // reference, so it depends on how MonitoringDataHandler.ENDPOINT_PARAMS is boxed.
        if(paramType == MonitoringDataHandler.ENDPOINT_PARAMS){
            crit = crit.or(Column.getColumn("O365MonitorParameters", "PARAMETER_TYPE"), MonitoringDataHandler.ENDPOINT_URI_PARAMS, 0);
        }
        // A non-null list limits results to the caller's delegated profiles and parameters; null
        // means no delegation filter.
        if(delegatedMonitorProfiles != null){
            crit =  crit.and(Column.getColumn("O365MonitorProfileVsParameters", "MONITOR_PROFILE_ID"), delegatedMonitorProfiles.toArray(), 8);
            crit =  crit.and(Column.getColumn("O365MonitorProfileVsParameters", "PARAMETER_ID"), authObject.getDelegatedMonitorParams(compDetails.getLong("O365_ACCOUNT_ID")).toArray(), 8);
        }
        if(!compDetails.getString("O365_SERVICE").equalsIgnoreCase("ALL_SERVICE_HEALTH")) {
            crit = crit.and(Column.getColumn("O365MonitorProfileDetails", "O365_SERVICE"), o365Service, 0);
        }
        if(compDetails.has("COMPONENT_SEARCH")) {
            Criteria searchCrit = null;
            JSONObject searchValue = compDetails.getJSONObject("COMPONENT_SEARCH");
            String value = searchValue.getString("PARAMETER_VALUE");
            if(StringUtils.isNotBlank(value)) {
                // Stored values hold a %domain% placeholder for the tenant prefix, so match the search against it
                if(accDetails.getString("O365_ACCOUNT").split("\\.")[0].contains(value) && StringUtils.isNotBlank(value)){
                    String[] param = value.split("\\.");
                    searchCrit = new Criteria(Column.getColumn("O365MonitorParameters", "PARAMETER_VALUE"), value.replace(param[0],"%domain%"), 12,false);
                    param = value.split("-");
                    searchCrit = searchCrit.or(new Criteria(Column.getColumn("O365MonitorParameters", "PARAMETER_VALUE"), value.replace(param[0],"%domain%"), 12,false));
                }else{
                    searchCrit = new Criteria(Column.getColumn("O365MonitorParameters", "PARAMETER_VALUE"), value , 12,false);
                }
                crit = crit.and(searchCrit);
            }
        }
        query.setCriteria(crit);
        query.addSortColumn(new SortColumn(Column.getColumn("O365MonitorParameters", "PARAMETER_VALUE"), true));
        int startCount = 0;
        int endCount = 0;
        int recPerPage = navigationDetails.optInt("RECORDS_PER_PAGE", 25);
        int pageNav = navigationDetails.optInt("PAGE_NAVIGATION", 1);
        // The total is counted before the range is set, so it covers every matching row, not one
        // page.
        int totalUsers = DBUtil.getQueryResultCount(query);
        int maxPageNav = totalUsers/recPerPage;
        // An out-of-range or -1 page request is clamped to the last page: 53 rows at 25 per page
        // gives maxPageNav 2 with remainder 3, so page 3. Zero rows gives page 0, which the next
        // check turns into page 1.
        if (pageNav == -1 || pageNav > maxPageNav) {
            pageNav = ((totalUsers % recPerPage) == 0) ? maxPageNav : maxPageNav + 1;
        }
        // Start offset is 1-based: page 3 at 25 per page starts at row 51. The Range below uses
        // this value as its start.
        startCount = 1+(recPerPage*pageNav)-recPerPage;
        // Only reachable when the count is zero or the page sent is zero or negative; the start is
        // reset to 0 and the page shown as 1.
        if(pageNav <= 0){
            pageNav=1;
            startCount = 0;
        }
        query.setRange(new Range(startCount, recPerPage));
        DataSet ds = null;
        try {
            relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query, connection);
            JSONArray components = new JSONArray();
            while (ds.next()) {
                JSONObject component = new JSONObject();
                component.put("SERVER_VALUE", ds.getValue("MONITOR_PROFILE_PARAM_ID"));
                // Placeholders are expanded with the same prefix used in the search above, so
                // shown values carry the tenant name.
                component.put("PARAMETER_VALUE", ds.getAsString("PARAMETER_VALUE").replace("%domain%", accDetails.getString("O365_ACCOUNT").split("\\.")[0]));
                component.put("PORT", ds.getValue("PORT"));
                components.put(component);
                endCount++;
            }
            JSONObject navigation = new JSONObject();
            navigation.put("START_COUNT", startCount);
            // Reports the last row number on this page: page 3 at 25 per page with 3 rows read
            // gives 53. With no rows on page 1 it gives 0.
            navigation.put("END_COUNT", (recPerPage * pageNav) - recPerPage + endCount);
            navigation.put("TOTAL_COUNT", totalUsers);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);
            componentDetails.put("NAVIGATION", navigation);
            componentDetails.put("DATA_ARRAY", components);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return componentDetails;
        } finally {
            DBUtil.safeClose(connection, ds);
        }
        return componentDetails;
    }

    /**
     * Creates or, when MONITOR_REPORT_PROFILE_ID is present, updates a report profile with its
     * alert, polling, component and menu rows, then templates and audit.
     */
    public static void saveMonitorProfile(JSONObject profileDetails)throws Exception {
        // Tenant-wide health profiles are keyed by ALL_SERVICE instead of the sent profile type.
        Long profileType = profileDetails.getString("O365_SERVICE").equalsIgnoreCase("ALL_SERVICE_HEALTH") ? ALL_SERVICE : profileDetails.getLong("MONITOR_PROFILE_TYPE");
        DataObject dataObject = CommonUtil.getPersistence().get("O365MonitorProfileDetails", (new Criteria(Column.getColumn("O365MonitorProfileDetails", "O365_SERVICE"), profileDetails.getString("O365_SERVICE"), 0)).and(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"), profileType, 0));
        Row profileDetailRow = dataObject.getFirstRow("O365MonitorProfileDetails");
        // The name is trimmed and its runs of spaces collapsed before the case-insensitive match,
        // so names differing only in spacing or case collide.
        Criteria nameCrit = new Criteria(Column.getColumn("O365MonitorReportProfiles","REPORT_PROFILE_NAME"), profileDetails.getString("REPORT_PROFILE_NAME").trim().replaceAll(" +"," ") , 0, false).and(Column.getColumn("O365MonitorReportProfiles","O365_ACCOUNT_ID"),profileDetails.get("O365_ACCOUNT_ID"),0);
        Boolean isNameChanged = profileDetails.optBoolean("IS_NAME_CHANGED", false);
        if(profileDetails.has("MONITOR_REPORT_PROFILE_ID")){
            // On edit the profile's own row is left out of the name check.
            nameCrit = nameCrit.and(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), profileDetails.get("MONITOR_REPORT_PROFILE_ID"), 1);
        }
        DataObject dataObj = CommonUtil.getPersistence().get("O365MonitorReportProfiles", nameCrit);
        // On edit the clash counts only when the name was flagged as changed.
        if(!dataObj.isEmpty() && (!profileDetails.has("MONITOR_REPORT_PROFILE_ID") || isNameChanged)) {
            throw new Exception("Profile Name Already Exists");
        }
        DataObject dObj = CommonUtil.getPersistence().constructDataObject();
        Row profileRow = new Row("O365MonitorReportProfiles");
        if(profileDetails.has("MONITOR_REPORT_PROFILE_ID")) {
            profileRow.set("MONITOR_REPORT_PROFILE_ID", profileDetails.getLong("MONITOR_REPORT_PROFILE_ID"));
        }
        profileRow.set("MONITOR_PROFILE_ID", profileDetailRow.get("MONITOR_PROFILE_ID"));
        profileRow.set("REPORT_PROFILE_NAME", profileDetails.getString("REPORT_PROFILE_NAME"));
        profileRow.set("ENABLED", true);
        profileRow.set("MONITOR_REPORT_TYPE", profileDetailRow.get("MONITOR_PROFILE_TYPE"));
        Long userId = profileDetails.getLong("USER_ID");
        Date tN = new Date();
        Timestamp timeNow = new Timestamp(tN.getTime());
        profileRow.set("CREATED_BY", userId);
        profileRow.set("MODIFIED_BY", userId);
        profileRow.set("CREATED_TIME", timeNow);
        profileRow.set("MODIFIED_TIME", timeNow);
        profileRow.set("O365_ACCOUNT_ID", profileDetails.get("O365_ACCOUNT_ID"));
        profileRow.set("ALERT_MESSAGE", profileDetails.get("ALERT_MESSAGE"));
        dObj.addRow(profileRow);
        // On a new profile this id is not set here; the persistence layer is left to fill it when
        // the object is added, and child rows share the same value.
        Object reportProfileId = profileRow.get("MONITOR_REPORT_PROFILE_ID");
        // The settings row is written only when the flag is sent; a false flag stores just
        // ALERT_ENABLED false.
        if(profileDetails.has("ALERT_ENABLED")) {
            Row notifyRow = new Row("O365MonitorProfileAlertSettings");
            notifyRow.set("MONITOR_REPORT_PROFILE_ID", reportProfileId);
            if (profileDetails.optBoolean("ALERT_ENABLED")) {
                notifyRow.set("ALERT_ENABLED", profileDetails.getBoolean("ALERT_ENABLED"));
                notifyRow.set("NOTIFY_ON", profileDetails.getLong("NOTIFY_ON"));
                notifyRow.set("NOTIFY_FOR", profileDetails.getLong("NOTIFY_FOR"));
                notifyRow.set("INCLUDE_EVENT_DETAILS", profileDetails.getBoolean("INCLUDE_EVENT_DETAILS"));
            }else{
                notifyRow.set("ALERT_ENABLED",false);
            }
            dObj.addRow(notifyRow);
        }
        if(profileDetails.optBoolean("IS_ADVANCE_CONFIG")){
            Row pollRow = new Row("O365MonitorProfilePollingSettings");
            pollRow.set("MONITOR_REPORT_PROFILE_ID", reportProfileId);
            pollRow.set("INCIDENT_THRESHOLD_GT", profileDetails.getLong("INCIDENT_THRESHOLD_GT"));
            pollRow.set("ADVISORY_THRESHOLD_GT", profileDetails.getLong("ADVISORY_THRESHOLD_GT"));
            pollRow.set("HEALTHY_THRESHOLD_LT", profileDetails.getLong("HEALTHY_THRESHOLD_LT"));
            pollRow.set("UP_TO_DOWN_FREQUENCY", profileDetails.getLong("UP_TO_DOWN_FREQUENCY"));
            pollRow.set("DOWN_TO_UP_FREQUENCY", profileDetails.getLong("DOWN_TO_UP_FREQUENCY"));
            pollRow.set("POLLING_TIMEOUT", profileDetails.getLong("POLLING_TIMEOUT"));
            dObj.addRow(pollRow);
        }
        JSONArray components = profileDetails.getJSONArray("SELECTED_COMPONENTS");
        for (int i = 0; i < components.length(); i++) {
            Row reportVsParams = new Row("O365MonitorReportProfileVsParameters");
            reportVsParams.set("MONITOR_REPORT_PROFILE_ID", reportProfileId);
            reportVsParams.set("MONITOR_PROFILE_PARAM_ID", components.getLong(i));
            dObj.addRow(reportVsParams);
        }
        // Passes whether this is an edit so the menu row is built for update or insert.
        Row lhsRow = createMonitoringLHSRow(null,profileRow,profileDetailRow.get("CATEGORY_GROUP").toString(),profileDetails.has("MONITOR_REPORT_PROFILE_ID"));
        dObj.addRow(lhsRow);
        if(profileDetails.has("MONITOR_REPORT_PROFILE_ID")) {
            updateReportProfile(dObj, profileDetails.getLong("MONITOR_REPORT_PROFILE_ID"));
        } else {
            CommonUtil.getPersistence().add(dObj);
        }
        Long monitorReportProfileId = null;
        if (profileDetails.has("MONITOR_REPORT_PROFILE_ID")) {
            monitorReportProfileId = profileDetails.getLong("MONITOR_REPORT_PROFILE_ID");
        } else {
            // A new profile's id is read back by name and account, which the duplicate check above
            // keeps unique.
            monitorReportProfileId = (Long) CommonUtil.getPersistence().get("O365MonitorReportProfiles", new Criteria(Column.getColumn("O365MonitorReportProfiles", "REPORT_PROFILE_NAME"), profileDetails.get("REPORT_PROFILE_NAME"), 0).and(Column.getColumn("O365MonitorReportProfiles", "O365_ACCOUNT_ID"), profileDetails.get("O365_ACCOUNT_ID"), 0)).getFirstRow("O365MonitorReportProfiles").get("MONITOR_REPORT_PROFILE_ID");
        }
        // With alerts off the configured templates are set to null.
        if (profileDetails.optBoolean("ALERT_ENABLED")) {
            NotificationTemplateHandler.manageConfiguredTemplates("MONITORING", monitorReportProfileId, profileDetails.getJSONArray("MAIL_TEMPLATES"));
        } else {
            NotificationTemplateHandler.manageConfiguredTemplates("MONITORING", monitorReportProfileId, null);
        }
        JSONObject activity = new JSONObject();
        activity.put("TARGET", profileDetails.get("REPORT_PROFILE_NAME"));
        activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_MONITORING);
        activity.put("ACTIVITY_TYPE_ID", profileDetails.has("MONITOR_REPORT_PROFILE_ID") ? HDTAuditHandler.EDITED : HDTAuditHandler.ADDED);
        activity.put("STATUS", "o365.delegation.hdt_audit.success");
        activity.put("O365_ACCOUNT_NAME", Office365Handler.getAccountDetails(profileDetails.getLong("O365_ACCOUNT_ID")).get("O365_ACCOUNT"));
        HDTAuditHandler.updateHDDAudit(activity,false);
        // Drops the user's cached authorization so later requests see the changed profile.
        HDTAuthObject.removeOldAuthObject(profileDetails.getLong("USER_ID"));
    }

    /**
     * Loads the stored profile with its child tables and writes only the difference from the new
     * data object. Missing rows in the optional tables do not stop the main row from loading.
     */
    public static void updateReportProfile(DataObject newDO,Long reportProfileId)throws Exception {
        Criteria crit = new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), reportProfileId, 0);
        List<String> tableList = new ArrayList<>();
        tableList.add("O365MonitorReportProfiles");
        tableList.add("O365MonitorReportProfileVsParameters");
        tableList.add("O365MonitorProfileAlertSettings");
        tableList.add("O365MonitorProfilePollingSettings");
        tableList.add("O365MonitorLHSPanelMenus");
        List<String> optionalTables = new ArrayList<>();
        optionalTables.add("O365MonitorProfileAlertSettings");
        optionalTables.add("O365MonitorProfilePollingSettings");
        optionalTables.add("O365MonitorReportProfileVsParameters");
        DataObject oldDO = CommonUtil.getPersistence().get(tableList, optionalTables, crit);
        // Rows absent from the new object, such as components that were deselected, show up in the
        // diff as deletions.
        DataObject diffDO = oldDO.diff(newDO);
        // Keep the original creation details on the updated profile row
        if (diffDO.size("O365MonitorReportProfiles") > 0) {
            Row monitorReportO = oldDO.getFirstRow("O365MonitorReportProfiles");
            Row monitorReportN = diffDO.getFirstRow("O365MonitorReportProfiles");
            monitorReportN.set("CREATED_TIME", monitorReportO.get("CREATED_TIME"));
            monitorReportN.set("CREATED_BY", monitorReportO.get("CREATED_BY"));
            diffDO.updateRow(monitorReportN);
        }
        CommonUtil.getPersistence().update(diffDO);
    }

}
