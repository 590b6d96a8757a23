/*
 * Struts dispatch actions that back the reports screens: each public handler reads request
 * parameters, calls the server-side report, configuration, audit and menu handlers, and writes a
 * JSON string through CommonUtil.setResponseText before returning the forward found for a null
 * name. Report rows flow from getReportData or generateReport into getTableData. That method
 * resolves the report id, builds a details object with processRequest and fetches data with
 * ReportsActionHandler.getReport. When a search string is present, it reruns the same call in
 * count-only mode for each listed other report. Export, save, delete, stop, logo upload and menu
 * listing each build their own details object straight from parameters. Most handlers catch every
 * exception and only log it, so a failure usually leaves the response empty or holding an eSTATUS
 * message, and the class keeps no state besides a static logger.
 */
package com.calvodex.o365.client.reports;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.client.admin.PasswordExpiryAction;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.common.TabHandler;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.config.ReportConfiguration;
import com.calvodex.o365.server.reports.export.ReportExportUtil;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.upload.FormFile;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Struts DispatchAction calls the public method whose name arrives in the request parameter
 * configured for the mapping, so each public (mapping, form, request, response) method here is a
 * separate endpoint.
 */
public class ReportsAction extends DispatchAction {

    /**
     * Receives every caught exception in this class, mostly at INFO level; getTableData logs at
     * SEVERE, and resolveReportName logs the message without the stack trace.
     */
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Keeps only the part after the last forward or back slash, so both separator styles are
     * handled: "C:\\pics\\logo.png" gives "logo.png" and "a/b/c.png" gives "c.png". With no
     * separator both lastIndexOf calls return -1, the start index becomes 0 and the whole name is
     * returned; null returns null.
     */
    private static String getBaseFileName(String name) {
        if (name == null) {
            return null;
        }
        return name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
    }

    /**
     * Walks the menu tree in place. It adds a localized NAME from the MENU_DISPLAY_NAME key and
     * turns a dotted LINK_TO such as "reports.users.all" into the ROUTE "reports/users/all". Each
     * SUB_MENU key is renamed to LIST and recursed into. Each recursion level has its own try, so
     * a failing entry stops only the remaining entries of its own array; the parent level carries
     * on.
     */
    private static void updateReportsList(JSONArray data, ADSResourceBundle rb) {
        try {
            for(int i=0; i<data.length(); i++){
                JSONObject menu = data.getJSONObject(i);
                menu.put("NAME", rb.getString(menu.getString("MENU_DISPLAY_NAME")));
                if(menu.has("LINK_TO"))
                    menu.put("ROUTE", menu.getString("LINK_TO").replace(".", "/"));
                if(menu.has("SUB_MENU")){
                    // remove returns the same array object, so the recursive call below edits the
                    // children already stored under LIST.
                    JSONArray subMenu = (JSONArray) menu.remove("SUB_MENU");
                    menu.put("LIST", subMenu);
                    updateReportsList(subMenu, rb);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
    }

    /**
     * Writes the selectable choices for a report's pop-up. Type LICENSES asks for licenses, with
     * an optional account id. Any other Type asks for UI attributes, passing the report id and the
     * parsed NAVIGATION_DETAILS. A missing Type or REPORT_ID raises an exception, which is logged,
     * and then nothing is written.
     */
    public static ActionForward getPopUpSelection (ActionMapping mapping, ActionForm form, javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response){
        try {
            Long reportId = Long.parseLong(request.getParameter("REPORT_ID"));
            String navDetails = request.getParameter("NAVIGATION_DETAILS");
            String selectAttrVal = null;
            if(request.getParameter("Type").equalsIgnoreCase("LICENSES")){ //No I18N
                Long accountId = null;
                if(request.getParameter("O365_ACCOUNT_ID") != null){
                    accountId = Long.parseLong(request.getParameter("O365_ACCOUNT_ID"));
                }
                selectAttrVal = ReportHandler.getSelectLicenses(reportId, accountId, navDetails).toString();
            }else{
                // NAVIGATION becomes an empty JSON object when NAVIGATION_DETAILS is absent, so
                // the handler always receives that key.
                selectAttrVal = ReportHandler.getSelectUIAttributes(new JSONObject().put("REPORT_ID", reportId).put("NAVIGATION", navDetails != null ? new JSONObject(navDetails) : new JSONObject())).toString();
            }
            CommonUtil.setResponseText(response, selectAttrVal);
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return mapping.findForward(null);
    }

    /**
     * Only the Type STALE_LICENSES yields content; every other Type writes an empty string, not an
     * error.
     */
    public static ActionForward getServiceSelection (ActionMapping mapping, ActionForm form, javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response){
        try {
            String selectAttrVal = "";
            if(request.getParameter("Type").equalsIgnoreCase("STALE_LICENSES")){ //No I18N
                selectAttrVal = ReportHandler.getServiceSelection().toString();
            }
            CommonUtil.setResponseText(response, selectAttrVal);
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return mapping.findForward(null);
    }

    /**
     * Saves the current user's selection list for a report and selection TYPE, then writes back
     * whatever string the handler returns. SEL_LIST is trimmed first, so a missing SEL_LIST throws
     * and nothing is written.
     */
    public static ActionForward addOrUpdatedSelChoice (ActionMapping mapping, ActionForm form, javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response){
        try {
            Long reportId = Long.parseLong(request.getParameter("REPORT_ID"));
            String type = request.getParameter("TYPE");
            Long userId = AuthUtil.getUserCredential().getUserId();
            String selectAttrVal = ReportHandler.addOrUpdatedSelChoice(reportId, userId, request.getParameter("SEL_LIST").trim(), type);
            CommonUtil.setResponseText(response, selectAttrVal);
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return mapping.findForward(null);
    }

    /**
     * Turns the request into the details object that ReportsActionHandler.getReport consumes. Most
     * keys come from request parameters. Several also fall back to request attributes, which
     * server-side callers such as getTableData set, and a parameter always wins over an attribute.
     * The whole body sits in one try, so a bad number or malformed JSON ends the method early. The
     * partly filled object is still returned, without the REPORT_ID, O365_ACCOUNT_ID and USER_ID
     * keys that are only added further down.
     */
    public JSONObject processRequest(HttpServletRequest request) {
        JSONObject requestDetails = new JSONObject();
        try {
            Long reportId = null;

            if (request.getParameter("REPORT_ID") != null) {
                reportId = Long.parseLong(request.getParameter("REPORT_ID"));
            } else if (request.getAttribute("REPORT_ID") != null) {
                reportId = (Long) request.getAttribute("REPORT_ID");
            }

            // Fallback when no id was given: REPORT_NAME "GROUPS" maps to ALL_GROUPS and
            // "GROUP_MEMBERS" to GROUP_MEMBERS, case-insensitively. Every other name maps to
            // ALL_USERS, while a missing REPORT_NAME throws.
            if (reportId == null) {
                String report = request.getParameter("REPORT_NAME");
                String reportName = null;
                if (report.equalsIgnoreCase("GROUPS")) {
                    reportName = "ALL_GROUPS";
                } else if (report.equalsIgnoreCase("GROUP_MEMBERS")) {
                    reportName = "GROUP_MEMBERS";
                } else {
                    reportName = "ALL_USERS";
                }
                reportId = ReportHandler.getReportId(reportName);
            }
            HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
            Long userId = AuthUtil.getUserCredential().getUserId();
            ArrayList delegatedAcounts = new ArrayList();
            // Account id is taken from the parameter, then the attribute, then the default
            // account, so it is never left unset unless the default lookup itself yields null.
            Long accntId = (request.getParameter("O365_ACCOUNT_ID") != null) ? Long.parseLong(request.getParameter("O365_ACCOUNT_ID")) : ((request.getAttribute("O365_ACCOUNT_ID") != null) ? (Long) request.getAttribute("O365_ACCOUNT_ID") : Office365Handler.getDefaultAccountId());
            if (!authObject.isDefaultAdmin) {
                Map acountsVTsReports = authObject.getAccountsVTsActions(reportId, authObject.accountsVTsReports);
                delegatedAcounts.addAll(acountsVTsReports.keySet());
            }

            // These column settings are persisted here, before getTableData reads them back
            // through getColumnParams, so the response already reflects the change. When both
            // parameters are sent, the reset runs second.
            if (request.getParameter("COLUMN_DETAILS") != null) {
                String columnDetails = request.getParameter("COLUMN_DETAILS");
                JSONObject json = new JSONObject(columnDetails);
                ReportsActionHandler.customizeColumns(reportId, userId, json);
            }
            if (request.getParameter("RESET_CUSTOMIZE_COLUMNS") != null) {
                ReportsActionHandler.restCustomizeColumn(reportId, userId);
            }

            // Filter parameters arrive as JSON text and are stored parsed, so malformed JSON
            // aborts the rest of processRequest.
            if (request.getParameter("UPN_FILTER") != null) {
                requestDetails.put("UPN_FILTER", new JSONObject(request.getParameter("UPN_FILTER")));
            }

            if (request.getParameter("VT_UPN_FILTER") != null) {
                requestDetails.put("VT_UPN_FILTER", new JSONObject(request.getParameter("VT_UPN_FILTER")));
            }

            if (request.getParameter("VT_GROUP_FILTER") != null) {
                requestDetails.put("VT_GROUP_FILTER", new JSONObject(request.getParameter("VT_GROUP_FILTER")));
            }

            if (request.getParameter("VT_DOMAIN_FILTER") != null) {
                requestDetails.put("VT_DOMAIN_FILTER", new JSONObject(request.getParameter("VT_DOMAIN_FILTER")));
            }

            if (request.getParameter("IDENTITY_COLUMN") != null) {
                requestDetails.put("IDENTITY_COLUMN", request.getParameter("IDENTITY_COLUMN"));
            }

            if (request.getParameter("SORT_COLUMN") != null) {
                requestDetails.put("SORT_COLUMN", request.getParameter("SORT_COLUMN"));
            }

            if (request.getParameter("DISPLAY_COLUMN") != null) {
                requestDetails.put("DISPLAY_COLUMN", request.getParameter("DISPLAY_COLUMN"));
            }

            // The parameter form is a JSON array string converted to a List. The attribute form is
            // stored unchanged and must already be a List, because getTableData casts it.
            if (request.getParameter("DISPLAY_COLUMNS") != null) {
                requestDetails.put("DISPLAY_COLUMNS", CollectionUtil.jsonArrayToList(new JSONArray(request.getParameter("DISPLAY_COLUMNS"))));
            } else if (request.getAttribute("DISPLAY_COLUMNS") != null) {
                requestDetails.put("DISPLAY_COLUMNS", request.getAttribute("DISPLAY_COLUMNS"));
            }

            if (request.getParameter("IS_FOR_PREVIEW") != null) {
                requestDetails.put("IS_FOR_PREVIEW", request.getParameter("IS_FOR_PREVIEW"));
            }

            if (request.getParameter("OTHER_REPORTS") != null) {
                requestDetails.put("OTHER_REPORTS", new JSONArray(request.getParameter("OTHER_REPORTS")));
            }

            if (request.getParameter("SEARCH_STRING") != null) {
                requestDetails.put("SEARCH_STRING", request.getParameter("SEARCH_STRING"));
            }

            if (request.getParameter("IS_DISTINCT") != null) {
                requestDetails.put("IS_DISTINCT", request.getParameter("IS_DISTINCT"));
            }

            if (request.getParameter("RTM_INIT_INFO") != null) {
                requestDetails.put("RTM_INIT_INFO", new JSONObject(request.getParameter("RTM_INIT_INFO")));
            }
            if (request.getParameter("RTM_INIT_CALL") != null) {
                // Boolean.valueOf is true only for "true" in any case; any other text, such as
                // "yes", gives false.
                requestDetails.put("RTM_INIT_CALL", Boolean.valueOf(request.getParameter("RTM_INIT_CALL")));

            }
            if(request.getAttribute("MODULE") != null){
                requestDetails.put("MODULE", request.getAttribute("MODULE"));
            }

            if(request.getParameter("HIDE_JOB") != null){
                requestDetails.put("HIDE_JOB", Boolean.valueOf(request.getParameter("HIDE_JOB")));
            }
            if(request.getParameter("OU_FILTER_OBJECT") != null){
                requestDetails.put("OU_FILTER_OBJECT", new JSONObject(request.getParameter("OU_FILTER_OBJECT")));
            }

            requestDetails.put("REPORT_ID", reportId);
            requestDetails.put("O365_ACCOUNT_ID", accntId);
            requestDetails.put("USER_ID", userId);
            // Paging defaults to 25 rows on page 1. Both parameters must be present to override
            // it, otherwise both attributes, otherwise the defaults apply. For example,
            // ROW_COUNT=50 without PAGE still gives 25 rows on page 1 when no attributes are set.
            int count = 25;
            int page = 1;
            if (request.getParameter("ROW_COUNT") != null && request.getParameter("PAGE") != null) {
                count = Integer.parseInt(request.getParameter("ROW_COUNT"));
                page = Integer.parseInt(request.getParameter("PAGE"));
            } else if (request.getAttribute("ROW_COUNT") != null && request.getAttribute("PAGE") != null) {
                count = (Integer) request.getAttribute("ROW_COUNT");
                page = (Integer) request.getAttribute("PAGE");
            }
            requestDetails.put("ROW_COUNT", count);
            requestDetails.put("PAGE", page);

            if (request.getParameter("IS_BUSINESS_HOURS") != null) {
                requestDetails.put("IS_BUSINESS_HOURS", request.getParameter("IS_BUSINESS_HOURS"));
                requestDetails.put("BUSINESS_HOURS", request.getParameter("BUSINESS_HOURS"));
                requestDetails.put("FILTER_COLUMN_ID", request.getParameter("FILTER_COLUMN_ID"));

            }

            if(StringUtils.isNotBlank(request.getParameter("SORT_COLUMN"))) {
                requestDetails.put("SORT_COLUMN", request.getParameter("SORT_COLUMN"));
            }
            // Descending only when SORT_TYPE equals "desc" ignoring case; a missing or any other
            // value sorts ascending.
            boolean isSortAsc = (request.getParameter("SORT_TYPE") == null || !request.getParameter("SORT_TYPE").equalsIgnoreCase("desc")); //No I18N
            requestDetails.put("IS_ASCENDING", isSortAsc);

            // IS_FILTER is always written as a boolean, so consumers can read it without a
            // presence check. When it is true, FILTER_ARRAY must hold a JSON array.
            if (request.getParameter("IS_FILTER") != null && Boolean.valueOf(request.getParameter("IS_FILTER"))) {
                String filterTxt = request.getParameter("FILTER_ARRAY");
                JSONArray filterArray = new JSONArray(filterTxt);
                requestDetails.put("IS_FILTER", true);
                requestDetails.put("FILTER_ARRAY", filterArray);
            } else {
                requestDetails.put("IS_FILTER", false);
            }
            if (request.getParameter("IS_DB_FILTER") != null && Boolean.valueOf(request.getParameter("IS_DB_FILTER"))) {
                String filterTxt = request.getParameter("DB_FILTER_ARRAY");
                JSONArray filterObj = new JSONArray(filterTxt);
                requestDetails.put("IS_DB_FILTER", true);
                requestDetails.put("DB_FILTER_ARRAY", filterObj);
            } else if (request.getAttribute("IS_DB_FILTER") != null && (Boolean)request.getAttribute("IS_DB_FILTER")) {
                JSONArray filterObj = (JSONArray) request.getAttribute("DB_FILTER_ARRAY");
                requestDetails.put("IS_DB_FILTER", true);
                requestDetails.put("DB_FILTER_ARRAY", filterObj);
            } else {
                requestDetails.put("IS_DB_FILTER", false);
            }

            if (request.getParameter("O365_ACCOUNT_NAME") != null) {
                requestDetails.put("O365_ACCOUNT_NAME", request.getParameter("O365_ACCOUNT_NAME"));
            } else if (request.getAttribute("O365_ACCOUNT_NAME") != null) {
                requestDetails.put("O365_ACCOUNT_NAME", request.getAttribute("O365_ACCOUNT_NAME"));
            }

            if (request.getParameter("IS_SEARCH") != null && Boolean.valueOf(request.getParameter("IS_SEARCH"))) {
                String searchTxt = request.getParameter("SEARCH_ARRAY");
                requestDetails.put("IS_SEARCH", true);
                requestDetails.put("SEARCH_ARRAY", new JSONArray(searchTxt));
            } else {
                requestDetails.put("IS_SEARCH", false);
            }

            if (request.getParameter("IS_REAL_TIME") != null && Boolean.valueOf(request.getParameter("IS_REAL_TIME"))) {
                requestDetails.put("IS_REAL_TIME", true);
            } else if (request.getAttribute("IS_REAL_TIME") != null && (Boolean)request.getAttribute("IS_REAL_TIME")) {
                requestDetails.put("IS_REAL_TIME", true);
            } else {
                requestDetails.put("IS_REAL_TIME", false);
            }

            if (request.getParameter("IS_GRAPH") != null && Boolean.valueOf(request.getParameter("IS_GRAPH"))) {
                requestDetails.put("IS_GRAPH", true);
            } else {
                requestDetails.put("IS_GRAPH", false);
            }
            // True whenever IS_REAL_TIME was supplied at all, even as "false". For example,
            // IS_REAL_TIME=false gives IS_REAL_TIME false but IS_USER_GENERATED true, and only a
            // request with neither the parameter nor the attribute gives false.
            requestDetails.put("IS_USER_GENERATED", (request.getParameter("IS_REAL_TIME") != null || request.getAttribute("IS_REAL_TIME") != null));

            // Custom parameters are persisted for the report, user and account rather than added
            // to the details; an empty object "{}" is skipped.
            if (request.getParameter("CUSTOM_PARAMS") != null) {
                String customParams = request.getParameter("CUSTOM_PARAMS");
                JSONObject json = new JSONObject(customParams);
                if (json.length() > 0)
                    ReportsActionHandler.setCustomParams(reportId, userId, accntId, json);
            }

            // Unlike CUSTOM_PARAMS, these are passed along in the details only and are not stored.
            if(request.getParameter("DB_CUSTOM_PARAMS") != null) {
                String customParams = request.getParameter("DB_CUSTOM_PARAMS");
                JSONObject json = new JSONObject(customParams);
                requestDetails.put("DB_CUSTOM_PARAMS", json);
            }

            if (request.getParameter("IS_SAVED_REPORT") != null) {
                requestDetails.put("IS_SAVED_REPORT", Boolean.valueOf(request.getParameter("IS_SAVED_REPORT")));
            }

            // GET_PREV_REPORT and INIT_CALL are always written as booleans; INIT_CALL also accepts
            // the Boolean attribute.
            if (request.getParameter("GET_PREV_REPORT") != null && Boolean.valueOf(request.getParameter("GET_PREV_REPORT"))) {
                requestDetails.put("GET_PREV_REPORT", true);
            } else {
                requestDetails.put("GET_PREV_REPORT", false);
            }

            if (request.getParameter("INIT_CALL") != null && Boolean.valueOf(request.getParameter("INIT_CALL"))) {
                requestDetails.put("INIT_CALL", true);
            } else if (request.getAttribute("INIT_CALL") != null && (Boolean)request.getAttribute("INIT_CALL")) {
                requestDetails.put("INIT_CALL", true);
            } else {
                requestDetails.put("INIT_CALL", false);
            }

            if(request.getParameter("SELECT_CRITERIA_INFO") != null){
                requestDetails.put("SELECT_CRITERIA_INFO", new JSONObject(request.getParameter("SELECT_CRITERIA_INFO")));
            }

        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return requestDetails;
    }

    /**
     * Produces the object sent to the client: REPORT_ID, TABLE_DATA holding the report with its
     * COLUMN_DETAILS, and SEARCH_RESULT_COUNT when a search spans other reports. It also writes
     * the access audit entry. Exceptions are logged with the report id, and the object built so
     * far is returned. A failure therefore leaves out REPORT_ID and TABLE_DATA, because they are
     * put last.
     */
    public JSONObject getTableData(HttpServletRequest request, HttpServletResponse response) {
        JSONObject tableData = new JSONObject();
        Long reportId = null;
        try {
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();

            if (request.getParameter("REPORT_ID") != null) {
                reportId = Long.parseLong(request.getParameter("REPORT_ID"));
            } else if (request.getAttribute("REPORT_NAME") != null) {
                String reportName = (String) request.getAttribute("REPORT_NAME");
                reportId = ReportHandler.getReportId(reportName);
                if(reportId != null) {
                    request.setAttribute("REPORT_ID",reportId);
                }
            }

            // Same name fallback as in processRequest: GROUPS, GROUP_MEMBERS, otherwise ALL_USERS.
            if (reportId == null) {
                String report = request.getParameter("REPORT_NAME");
                String reportName = null;
                if (report.equalsIgnoreCase("GROUPS")) {
                    reportName = "ALL_GROUPS";
                } else if (report.equalsIgnoreCase("GROUP_MEMBERS")) {
                    reportName = "GROUP_MEMBERS";
                } else {
                    reportName = "ALL_USERS";
                }
                reportId = ReportHandler.getReportId(reportName);
            }
            Long userId = AuthUtil.getUserCredential().getUserId();

            // This must run before getColumnParams, because processRequest saves or resets the
            // user's column customization that getColumnParams then reads.
            JSONObject requestDetails = processRequest(request);

            JSONArray columnParams = ReportsActionHandler.getColumnParams(reportId, userId, requestDetails.has("DISPLAY_COLUMNS") ? (List) requestDetails.get("DISPLAY_COLUMNS"):null);
            JSONObject activity = new JSONObject();
            activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_REPORT);

            if(requestDetails.has("O365_ACCOUNT_NAME")){
                activity.put("O365_ACCOUNT_NAME", requestDetails.getString("O365_ACCOUNT_NAME"));
            }

            // processRequest never sets USER_SELECTION, so for its output this test depends on
            // IS_REAL_TIME alone. A real-time run hands the GENERATE activity, with login name and
            // client host, to getReport inside the details.
            if(requestDetails.optBoolean("IS_REAL_TIME") && !requestDetails.optBoolean("USER_SELECTION")){
                activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.GENERATE);
                activity.put("TECHNICIAN_NAME", AuthUtil.getUserCredential().getLoginName());
                activity.put("CLIENT_IP", AuthUtil.getUserCredential().getHostName());
                requestDetails.put("ACTIVITY_DETAILS", activity);
            }
            JSONObject reportData = ReportsActionHandler.getReport(requestDetails);
            // An initial load of stored (non-real-time) data is audited here as ACCESS, with the
            // report's DISPLAY_NAME as target. The status defaults to the success message key when
            // the report carries no status.
            if(requestDetails.optBoolean("INIT_CALL") && !requestDetails.optBoolean("IS_REAL_TIME") && !requestDetails.optBoolean("USER_SELECTION")){
                activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.ACCESS);
                activity.put("TARGET", reportData.get("DISPLAY_NAME")); //No I18N
                activity.put("STATUS", reportData.has("status") ? reportData.get("status") : "o365.delegation.hdt_audit.success"); //No I18N
                HDTAuditHandler.updateHDDAudit(activity, false);
            }
            reportData.put("COLUMN_DETAILS", columnParams);
            JSONArray allRows=reportData.getJSONArray("ROWS");
            // The internet check runs only when a real-time run returned no rows. When it fails, a
            // localized no-internet message replaces the status and IS_REPORT_RUNNING is set to
            // false.
            if(allRows.length() == 0 && requestDetails.getBoolean("IS_REAL_TIME") && !com.calvodex.o365.server.util.CommonUtil.hasInternetConnection()){
                JSONObject status=new JSONObject();
                status.put("eSTATUS", rb.getString("o365.application.no_internet"));
                reportData.put("IS_REPORT_RUNNING", false);
                reportData.put("status", status);
            }

            // Counts search hits in the other reports after the main report has been fetched, by
            // reusing and overwriting the same details object. Entries are taken from last to
            // first. Given OTHER_REPORTS with report ids 7 then 9, report 9 is counted first and
            // the result is {"9": n, "7": m}. A missing TOTAL_COUNT counts as 0.
            if (StringUtils.isNotBlank(requestDetails.optString("SEARCH_STRING")) && requestDetails.has("OTHER_REPORTS")) {
                JSONArray otherReports = requestDetails.getJSONArray("OTHER_REPORTS");
                JSONObject searchResultCount = new JSONObject();
                int noOfOtherReports = otherReports.length();
                while (noOfOtherReports > 0) {
                    --noOfOtherReports;
                    JSONObject otherReport = otherReports.getJSONObject(noOfOtherReports);
                    requestDetails.put("REPORT_ID", otherReport.getLong("REPORT_ID"));
                    // Each entry carries its DISPLAY_COLUMNS as a JSON array string, parsed here
                    // into a List.
                    requestDetails.put("DISPLAY_COLUMNS", CollectionUtil.jsonArrayToList(new JSONArray(otherReport.getString("DISPLAY_COLUMNS"))));
                    // org.json removes a key when put receives null, so an entry without
                    // FILTER_ARRAY drops the previous entry's filter, and IS_FILTER turns false.
                    requestDetails.put("FILTER_ARRAY", otherReport.optJSONArray("FILTER_ARRAY")); //No I18N
                    requestDetails.put("IS_FILTER", otherReport.has("FILTER_ARRAY")); //No I18N
                    requestDetails.put("FOR_COUNT_ONLY", true); //No I18N

                    int otherTotCount = ReportsActionHandler.getReport(requestDetails).getJSONObject("NAVIGATION").optInt("TOTAL_COUNT"); //No I18N
                    searchResultCount.put(String.valueOf(otherReport.getLong("REPORT_ID")), otherTotCount); //No I18N

                }
                tableData.put("SEARCH_RESULT_COUNT", searchResultCount); //No I18N
            }

            tableData.put("REPORT_ID", reportId);
            tableData.put("TABLE_DATA", reportData);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "REPORT_ID="+reportId+" Exception Message=" + e.getMessage(),e);
        }
        return tableData;
    }

    /**
     * Tells the client whether the product runs in demo mode and its default language, written
     * with Locale.toString, such as "en_US".
     */
    public ActionForward getIsDemo(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject resp = new JSONObject();
            resp.put("IS_DEMO", CommonUtil.isDemo()); //No I18N
            resp.put("DEFAULT_LANGUAGE", HDTAuthHandler.getAuthObject().defaultLocale.toString());
            CommonUtil.setResponseText(response, resp.toString());
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return mapping.findForward(null);
    }

    /**
     * Same path as generateReport: both serialize getTableData's result. Since getTableData
     * catches its own failures, this catch only covers writing the response.
     */
    public ActionForward getReportData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject tableData = getTableData(request, response);
            CommonUtil.setResponseText(response, tableData.toString());
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return mapping.findForward(null);
    }

    public ActionForward generateReport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject tableData = getTableData(request, response);
            CommonUtil.setResponseText(response, tableData.toString());
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return mapping.findForward(null);
    }

    /**
     * TASK_ID is checked before TEMPLATE_TYPE_ID, and with neither present nothing is written.
     * IS_DELEGATED is true when at least one account is returned for the task or template type.
     */
    public ActionForward getAccountsList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        JSONObject result = new JSONObject();
        try {
            HDTAuthObject authObject = HDTAuthHandler.getAuthObject();

            if (request.getParameter("TASK_ID") != null) {
                Long taskId = Long.parseLong(request.getParameter("TASK_ID"));
                JSONArray accounts = Office365Handler.getAccountDetails(authObject.getAccountsVTsTasks(taskId));
                result.put("ACCOUNTS", accounts);
                result.put("IS_DELEGATED", (accounts.length() > 0));
                CommonUtil.setResponseText(response, result.toString());

            } else if (request.getParameter("TEMPLATE_TYPE_ID") != null) {
                Long templateTypeId = Long.parseLong(request.getParameter("TEMPLATE_TYPE_ID"));
                JSONArray accounts = Office365Handler.getAccountDetails(authObject.getAccountsVTsTemplateTypes(templateTypeId));
                result.put("ACCOUNTS", accounts);
                result.put("IS_DELEGATED", (accounts.length() > 0));
                CommonUtil.setResponseText(response, result.toString());
            }
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return mapping.findForward(null);
    }

    /**
     * Unlike most handlers, this one lets exceptions reach the framework, so a missing or
     * non-numeric REPORT_ID fails the request with no JSON body.
     */
    public ActionForward getReportParams(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception{
        Long reportId = Long.parseLong(request.getParameter("REPORT_ID"));
        HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
        Long userId = AuthUtil.getUserCredential().getUserId();
        Long accountId = (request.getParameter("O365_ACCOUNT_ID") != null) ? Long.parseLong(request.getParameter("O365_ACCOUNT_ID")) : null;
        HashSet<Long> delegatedAcounts = new HashSet<Long>();
        // Without DELEGATED_ACCOUNTS, the set holds the single entry -1 for a default admin or a
        // user-specified report and stays empty otherwise. When the parameter is given, its JSON
        // array replaces that logic entirely.
        if(request.getParameter("DELEGATED_ACCOUNTS") == null){
            if(authObject.isDefaultAdmin || ReportHandler.ifUserSpecifiedReport(reportId,userId)){
                delegatedAcounts.add(-1L);
            }
        }else{
            delegatedAcounts = CollectionUtil.jsonArrayToHashSet(new JSONArray(request.getParameter("DELEGATED_ACCOUNTS")));
        }
        // RTM menus are included unless INCLUDE_RTM_MENUS is sent with a value other than "true".
        Boolean includeRTMMenus = ((request.getParameter("INCLUDE_RTM_MENUS") != null) ? Boolean.valueOf(request.getParameter("INCLUDE_RTM_MENUS")) : true);
        JSONObject reportDetails = ReportConfiguration.getReportDetails(reportId, accountId, userId, delegatedAcounts, includeRTMMenus,  (request.getParameter("DISPLAY_COLUMNS") != null ? CollectionUtil.jsonArrayToList(new JSONArray(request.getParameter("DISPLAY_COLUMNS"))) : null));
        CommonUtil.setResponseText(response, reportDetails.toString());
        return mapping.findForward(null);
    }

    /**
     * Builds export details directly from parameters and hands them, with the request and
     * response, to ReportExportUtil; on success this method writes nothing itself. Several JSON
     * parameters are re-decoded: their text is turned back into ISO-8859-1 bytes and read as
     * UTF-8. For example, "é" sent as bytes C3 A9 but decoded as Latin-1 arrives as "Ã©", and this
     * round trip restores "é".
     */
    public ActionForward exportData(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception{
        try {
            Long reportId = Long.parseLong(request.getParameter("REPORT_ID"));
            Long userId = AuthUtil.getUserCredential().getUserId();
            Long accountId = (request.getParameter("O365_ACCOUNT_ID") != null) ? Long.parseLong(request.getParameter("O365_ACCOUNT_ID")) : Office365Handler.getDefaultAccountId();
            JSONObject reportDetails = new JSONObject();
            reportDetails.put("REPORT_ID", reportId); //No I18N
            reportDetails.put("O365_ACCOUNT_ID", accountId); //No I18N
            reportDetails.put("USER_ID", userId); // No I18N
            if(request.getParameter("O365_ACCOUNT_NAME") != null){
                reportDetails.put("O365_ACCOUNT_NAME", request.getParameter("O365_ACCOUNT_NAME")); //No I18N
            }
            String contentType = request.getContentType();
            String svg  = request.getParameter("SVG");
            if(svg != null) {
                // Only the exact form-urlencoded UTF-8 content type, compared ignoring case, takes
                // the first branch, which re-reads the bytes in the platform default charset. A
                // header written as "...;charset=UTF-8" without the space takes the ISO-8859-1
                // branch.
                svg = contentType.equalsIgnoreCase("application/x-www-form-urlencoded; charset=UTF-8") ? new String(svg.getBytes()) : new String(svg.getBytes("ISO-8859-1"));//No I18N
                reportDetails.put("SVG", svg);
            }
            // IS_ASCENDING is set only together with SORT_COLUMN, unlike processRequest, which
            // always sets it.
            if(request.getParameter("SORT_COLUMN") != null) {
                reportDetails.put("SORT_COLUMN", request.getParameter("SORT_COLUMN"));
                String sortOrder = request.getParameter("SORT_TYPE");
                boolean isSortAsc  = (sortOrder == null || !sortOrder.equalsIgnoreCase("DESC")); //No I18N
                reportDetails.put("IS_ASCENDING", isSortAsc);
            }
            // No else branch: IS_FILTER is absent when not filtering, while IS_DB_FILTER below is
            // always written.
            if (request.getParameter("IS_FILTER") != null && Boolean.valueOf(request.getParameter("IS_FILTER"))) {
                JSONArray filterArray = new JSONArray(new String(request.getParameter("FILTER_ARRAY").getBytes("8859_1"),"UTF8"));
                reportDetails.put("IS_FILTER", true);
                reportDetails.put("FILTER_ARRAY", filterArray);
            }
            if(request.getParameter("IS_SEARCH") != null && Boolean.valueOf(request.getParameter("IS_SEARCH"))){
                String  searchTxt = request.getParameter("SEARCH_ARRAY");
                reportDetails.put("IS_SEARCH", true);
                reportDetails.put("SEARCH_ARRAY", new JSONArray(new String(searchTxt.getBytes("8859_1"),"UTF8")));
            }
            if(request.getParameter("FILE_FORMAT") != null && !request.getParameter("FILE_FORMAT").isEmpty()){//No I18N
                reportDetails.put("FILE_FORMAT", request.getParameter("FILE_FORMAT"));//No I18N
            }
            if(request.getParameter("IS_DB_FILTER") != null && Boolean.valueOf(request.getParameter("IS_DB_FILTER"))){
                String filterTxt = new String(request.getParameter("DB_FILTER_ARRAY").getBytes("8859_1"),"UTF8");
                JSONArray filterObj = new JSONArray(filterTxt);
                reportDetails.put("IS_DB_FILTER", true);
                reportDetails.put("DB_FILTER_ARRAY", filterObj);
            }else{
                reportDetails.put("IS_DB_FILTER", false);
            }
            if (request.getParameter("IS_BUSINESS_HOURS") != null)
            {
                reportDetails.put("IS_BUSINESS_HOURS", request.getParameter("IS_BUSINESS_HOURS"));
                reportDetails.put("BUSINESS_HOURS", request.getParameter("BUSINESS_HOURS"));
                reportDetails.put("FILTER_COLUMN_ID", request.getParameter("FILTER_COLUMN_ID"));
            }
            if(request.getParameter("UPN_FILTER") != null) {
                reportDetails.put("UPN_FILTER", new JSONObject(new String(request.getParameter("UPN_FILTER").getBytes("8859_1"),"UTF8")));
            }

            if(request.getParameter("VT_UPN_FILTER") != null) {
                reportDetails.put("VT_UPN_FILTER", new JSONObject(new String(request.getParameter("VT_UPN_FILTER").getBytes("8859_1"),"UTF8")));
            }

            if(request.getParameter("VT_GROUP_FILTER") != null) {
                reportDetails.put("VT_GROUP_FILTER", new JSONObject(new String(request.getParameter("VT_GROUP_FILTER").getBytes("8859_1"),"UTF8")));
            }

            ReportExportUtil.exportReport(reportDetails,request, response);
        } catch (Exception e) {
            // On failure the raw exception message is sent back as eSTATUS, not a localized text.
            JSONObject result = new JSONObject();
            result.put("eSTATUS", e.getMessage()); //No I18N
            CommonUtil.setResponseText(response, result.toString());
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return mapping.findForward(null);
    }

    /**
     * Both REPORT_ID and O365_ACCOUNT_ID are required. The response body is left empty whether or
     * not the stop succeeds.
     */
    public ActionForward stopReport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        try {
            logger.log(Level.INFO,"Stop report called"); //No I18N
            ReportHandler.stopReport(Long.parseLong(request.getParameter("REPORT_ID")) , Long.parseLong(request.getParameter("O365_ACCOUNT_ID")));
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return mapping.findForward(null);
    }

    /**
     * Writes the graph model for the report; a missing id or null model is only logged, leaving
     * the response empty.
     */
    public ActionForward getGraphModelForReport(ActionMapping actionmapping, ActionForm actionform, javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) {
        JSONObject resp = null;
        try {
            resp = ReportsActionHandler.getGraphModelForReport(Long.parseLong(request.getParameter("REPORT_ID")));
            CommonUtil.setResponseText(response,resp.toString());
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return actionmapping.findForward(null);
    }

    /**
     * Saves a filtered copy of a report, builds it from NEW_REPORT_DETAILS and FILTER_ARRAY, and
     * returns NEW_REPORT_ID. The new report is always placed under the FILTERED_REPORTS parent.
     * Steps after ReportConfiguration.saveReport, namely the audit write and clearing the auth
     * object, sit in the same try. A failure there sends the error message even though the save
     * call has returned.
     */
    public ActionForward saveReport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        JSONObject resp = new JSONObject();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        try {
            Long userId = AuthUtil.getUserCredential().getUserId();
            Long reportId = Long.parseLong(request.getParameter("REPORT_ID"));

            JSONObject reportDetails = new JSONObject(request.getParameter("NEW_REPORT_DETAILS"));
            reportDetails.put("USER_ID", userId);
            // An O365_ACCOUNT_ID inside the submitted details is kept; otherwise the default
            // account is used.
            if(!reportDetails.has("O365_ACCOUNT_ID")){
                reportDetails.put("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId());
            }

            JSONArray filterArray  = new JSONArray(request.getParameter("FILTER_ARRAY"));
            reportDetails.put("FILTER_ARRAY",filterArray);
            reportDetails.put("NEW_REPORT_PARENT","FILTERED_REPORTS"); //No I18N

            Long newReportId = ReportConfiguration.saveReport(userId, reportId, reportDetails);
            resp.put("sSTATUS", rb.getString("o365.reports.save.success"));
            resp.put("NEW_REPORT_ID", newReportId);

            JSONObject activity = new JSONObject();
            activity.put("TARGET", reportDetails.get("NEW_REPORT_NAME"));
            activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_REPORT);
            activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.ADDED);
            // The filter array text goes into the audit entry so the ADDED record shows which
            // filter defined the new report.
            activity.put("EXTENDED_PROPERTIES", filterArray.toString());
            activity.put("STATUS", rb.getString("o365.reports.save.success"));
            HDTAuditHandler.updateHDDAudit(activity, false);

            // Runs only after a successful save and audit; any earlier exception skips it.
            HDTAuthObject.clearAuthObject();
        } catch (Exception e) {
            resp.put("eSTATUS", rb.getString("o365.reports.save.error"));
            logger.log(Level.INFO, e.getMessage(),e);
        }
        CommonUtil.setResponseText(response, resp.toString());
        return mapping.findForward(null);
    }
    
    /**
     * Deletes the report by id and answers sSTATUS or eSTATUS with localized text; a missing id
     * lands in the error branch.
     */
    public ActionForward deleteReport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        JSONObject resp = new JSONObject();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        try {
            Long reportId = Long.parseLong(request.getParameter("REPORT_ID"));    
            ReportHandler.deleteReport(reportId);
            resp.put("sSTATUS", rb.getString("o365.report.delete.success"));
        } catch (Exception e) {
            resp.put("eSTATUS", rb.getString("o365.report.delete.error"));
            logger.log(Level.INFO,e.getMessage(),e);
        }
        CommonUtil.setResponseText(response, resp.toString());
        return mapping.findForward(null);
    }

    /**
     * Lists the report parent menus as SERVER_VALUE (menu id) and CLIENT_VALUE (localized display
     * name) pairs, in the order TabHandler returns them. A failure writes nothing.
     */
    public ActionForward getParentMenus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        JSONArray menuList = new JSONArray();
        try {
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            Long userId = AuthUtil.getUserCredential().getUserId();
            JSONObject reportsMenus = TabHandler.getReportLHS(userId);
            JSONArray reportParentMenus = reportsMenus.getJSONArray("PARENT_MENUS");
            for(int i=0;i<reportParentMenus.length();i++){
                JSONObject menuDetails = new JSONObject();
                JSONObject parentMenu = reportParentMenus.getJSONObject(i);
                menuDetails.put("SERVER_VALUE",parentMenu.getLong("MENU_ID"));
                menuDetails.put("CLIENT_VALUE",rb.getString(parentMenu.getString("MENU_DISPLAY_NAME")));
                menuList.put(menuDetails);
            }
            CommonUtil.setResponseText(response, menuList.toString());
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return mapping.findForward(null);
    }

    /**
     * Updates a report's export settings: description, the ALL_HEADER flag and an optional logo.
     * They are stored in the O365Reports row whose REPORT_ID matches. The message is fetched
     * before the try, so even a failure that happens before the update returns the localized
     * failure text.
     */
    public ActionForward exportSettings(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception{
        JSONObject status = new JSONObject();
        JSONObject settings = new JSONObject();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        String msg = rb.getString("o365.admin.personalize.failed_to_update");
        try {
            settings.put("CUSTOM_DESC", request.getParameter("desc"));
            // Only the presence of "include" matters; any value, even "false", sets ALL_HEADER to
            // true.
            if(request.getParameter("include")!= null){
                settings.put("ALL_HEADER", Boolean.TRUE);
            }else{
                settings.put("ALL_HEADER", Boolean.FALSE);
            }
            FormFile browsedFile = (FormFile)((DynaActionForm) actionform).get("UPLOADED_FILE");
            // A zero-size upload means no new logo, so LOGO_PATH is added to the settings only
            // when a non-empty file arrives.
            if(browsedFile.getFileSize() != 0){
                browsedFile.getContentType();
                String serverHome = ProductHandler.INSTALL_LOCATION;
                String directory =  new String(serverHome+ProductHandler.getRelativeWebappDirectory()+"images"+File.separator+"reports" );
                // The millisecond prefix keeps repeated uploads of the same name apart. An upload
                // named "C:\\pics\\logo.png" becomes "<currentTimeMillis>_logo.png", with any
                // client-side directory stripped by getBaseFileName. The name is checked with
                // isServerExecutable before anything is stored, and a flagged name aborts with the
                // failure message.
                String fileName = System.currentTimeMillis()+"_"+getBaseFileName(browsedFile.getFileName());
                if(PasswordExpiryAction.isServerExecutable(fileName)){
                    throw new Exception("Unsupported logo file type");
                }
                PersonalizeHandler.storeFile(browsedFile, directory, fileName);
                // The stored path uses web-style forward slashes, while the disk directory above
                // uses File.separator.
                String fileDir = "/webclient/images/reports/"+fileName;
                settings.put("LOGO_PATH", fileDir);
            }
            Long reportId = Long.parseLong(request.getParameter("REPORT_ID"));
            Criteria crit = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, 0);
            if (CommonUtil.updateRow("O365Reports", crit, settings)){
                status.put("sSTATUS", rb.getString("o365.admin.personalize.updated_success"));
            }else{
                status.put("eSTATUS", rb.getString("o365.admin.personalize.failed_to_update"));
            }
        } catch (Exception e) {
            status.put("eSTATUS", msg);
            logger.log(Level.INFO,e.getMessage(),e);
        }
        CommonUtil.setResponseText(response,status.toString());
        return actionmapping.findForward(null);
    }

    /**
     * Returns the localized reports menu tree for the user identified by userName and domainName.
     * A missing isProductUser throws and nothing is written.
     */
    public ActionForward getReportsList(ActionMapping mapping, ActionForm form, javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response){
        try {
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            String userName = request.getParameter("userName"); // NO I18N
            String domainName = request.getParameter("domainName"); // NO I18N
            String isProductUser = request.getParameter("isProductUser"); // NO I18N

            // Product users are looked up under the application domain name, and all other users
            // under their normalized AD domain.
            if (isProductUser.equalsIgnoreCase("true")) { // NO I18N
                domainName = CommonUtil.getApplicationDomainName();
            } else {
                domainName = UserHandler.handleADDomainName(domainName);
            }
            Long userId = UserHandler.getUserId(userName, domainName);
            // This replaces the default bundle fetched above, so menu names are localized with the
            // I18N bundle.
            rb = I18N.getInstance().getBundle();

            HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
            ArrayList reportIds = null;
            // Non-super-admins see only their delegated reports; for super admins the list stays
            // null, which is passed on to getLHSMenuDO.
            if(!authObject.isSuperAdmin) {
                reportIds =  new ArrayList(authObject.getDelegatedReports());
            }
            DataObject dObj = TabHandler.getLHSMenuDO(userId, "REPORTS" ,reportIds);
            JSONArray menus = TabHandler.getLHSMenu(dObj, -1);
            // Renames keys and adds routes in place on the tree from getLHSMenu, then the same
            // array is serialized.
            updateReportsList(menus,rb);
            CommonUtil.setResponseText(response,menus.toString());
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return mapping.findForward(null);
    }

    /**
     * Maps REPORT_NAME to its id. When the lookup yields null, org.json drops the key and the
     * client gets "{}". On an exception only the message is logged, and the same empty object is
     * still written.
     */
    public ActionForward resolveReportName(ActionMapping mapping, ActionForm form, javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response){
        JSONObject resp = new JSONObject();
        try{
            resp.put("REPORT_ID",ReportHandler.getReportId(request.getParameter("REPORT_NAME")));
        }catch(Exception e){
            logger.log(Level.INFO," Error while resolving the Report Name : "+e.getMessage());  //No I18N
        }
        CommonUtil.setResponseText(response,resp.toString());
        return mapping.findForward(null);
    }
}
