/*
 * Struts dispatch actions that serve the reports screens. They read request parameters, call the
 * report handlers and write JSON or plain text straight to the response; every action then returns
 * mapping.findForward(null). Table data flows from getReportData or generateReport through
 * getTableData into processRequest. processRequest resolves the report and picks the account using
 * the delegation data in HDTAuthObject, saves any column customization, and hands the assembled
 * details to ReportsActionHandler.getReport. The class holds no per-request state; delegation data
 * is fetched from HDTAuthHandler on each call. Most failures are caught and printed, so the client
 * gets either partial JSON or an eSTATUS message.
 */
package com.calvodex.o365.client.reports;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.common.TabHandler;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.config.ReportConfiguration;
import com.calvodex.o365.server.reports.export.ReportExportUtil;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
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

public class ReportsAction extends DispatchAction {

    /**
     * Shared logger, written to only by stopReport and resolveReportName; other failures go to
     * printStackTrace.
     */
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Strips any client-side directory part from an uploaded file name, so the result contains
     * neither '/' nor '\'.
     */
    private static String baseFileName(String name) {
        if (name == null) {
            return null;
        }
        // Whichever separator comes last marks the cut. For "a/b\c.png", '/' is at 1 and '\' is at
        // 3, so the result is "c.png". With no separator the index is -1, and substring(0) returns
        // the whole name.
        int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(index + 1);
    }

    /**
     * Rewrites a menu tree in place for the client and recurses into each level of SUB_MENU.
     */
    private static void updateReportsList(JSONArray data, ADSResourceBundle rb){
        try {
            for (int i = 0; i < data.length(); i++) {
                JSONObject menu = data.getJSONObject(i);
                // MENU_DISPLAY_NAME holds a resource-bundle key, and NAME receives its localized
                // text.
                menu.put("NAME", rb.getString(menu.getString("MENU_DISPLAY_NAME")));
                if(menu.has("LINK_TO")) {
                    // A dotted link becomes a route path, so "reports.users.all" turns into
                    // "reports/users/all".
                    menu.put("ROUTE", menu.getString("LINK_TO").replace(".", "/"));
                }
                if(menu.has("SUB_MENU")){
                    // The child array is moved from SUB_MENU to LIST and then converted by the
                    // recursive call. A failure inside a child level is caught by that call, so
                    // the parent loop keeps going.
                    JSONArray subMenu = (JSONArray) menu.remove("SUB_MENU");
                    menu.put("LIST", subMenu);
                    updateReportsList(subMenu, rb);
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the choices for a selection pop-up. For Type LICENSES it uses the license list,
     * optionally narrowed to one account; for any other type it returns the UI attributes of the
     * report.
     */
    public static ActionForward getPopUpSelection(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            Long reportId = Long.parseLong(request.getParameter("REPORT_ID"));
            String navDetails = request.getParameter("NAVIGATION_DETAILS");
            String selectAttrVal = null;
            // Type is required. Without it this comparison throws inside the try and no response
            // text is written.
            if(request.getParameter("Type").equalsIgnoreCase("LICENSES")) {
                Long accountId = null;
                if(request.getParameter("O365_ACCOUNT_ID") != null) {
                    accountId = Long.parseLong(request.getParameter("O365_ACCOUNT_ID"));
                }
                selectAttrVal = ReportHandler.getSelectLicenses(reportId,accountId,navDetails).toString();
            }
            else{
                selectAttrVal = ReportHandler.getSelectUIAttributes(reportId,navDetails);
            }
            CommonUtil.setResponseText(response,selectAttrVal);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }
    /**
     * Saves the current user's selected choices of the given TYPE for a report and echoes the
     * handler's result string. SEL_LIST must parse as a JSON array.
     */
    public static ActionForward addOrUpdatedSelChoice(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            Long reportId = Long.parseLong(request.getParameter("REPORT_ID"));
            String type = request.getParameter("TYPE");
            Long userId = AuthUtil.getUserCredential().getUserId();
            JSONArray selList = new JSONArray(request.getParameter("SEL_LIST"));
            String selectAttrVal = ReportHandler.addOrUpdatedSelChoice(reportId,userId,selList,type);
            CommonUtil.setResponseText(response,selectAttrVal);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }

    /**
     * Builds the details object that ReportsActionHandler.getReport consumes. It also saves column
     * customization and custom parameters as a side effect. Any failure stops the build, and the
     * caller gets only the keys that were put before the failure. A failure before the REPORT_ID
     * put returns an empty object.
     */
    public  JSONObject processRequest(HttpServletRequest request){
        JSONObject requestDetails = new JSONObject();
        try {
            Long reportId;
            if (request.getParameter("REPORT_ID") != null) {
                reportId = Long.parseLong(request.getParameter("REPORT_ID"));
            } else {
                String report = request.getParameter("REPORT_NAME");
                String reportName;
                // Without REPORT_ID, the report name is mapped as follows: GROUPS gives
                // ALL_GROUPS, GROUP_MEMBERS gives GROUP_MEMBERS, and any other value, for example
                // "licenses", gives ALL_USERS. A missing REPORT_NAME throws here.
                if (report.equalsIgnoreCase("GROUPS")) {
                    reportName = "ALL_GROUPS";
                }
                else if (report.equalsIgnoreCase("GROUP_MEMBERS")) {
                    reportName = "GROUP_MEMBERS";
                }
                else {
                    reportName = "ALL_USERS";
                }
                reportId = ReportHandler.getReportId(reportName);
            }
            HDTAuthObject authObject= HDTAuthHandler.getAuthObject();
            Long userId = AuthUtil.getUserCredential().getUserId();
            // This list only decides whether accntId is replaced; it is not put into the details.
            ArrayList delegatedAcounts = new ArrayList();
            Long accntId = request.getParameter("O365_ACCOUNT_ID") != null ? Long.parseLong(request.getParameter("O365_ACCOUNT_ID")) : Office365Handler.getDefaultAccountId();
            // fall back to the first delegated account when the requested one isn't delegated for this report
            if(authObject.superAdminAccounts.contains(accntId)){
                delegatedAcounts.add(-1L);
            }
            else if(authObject.reportsVsAccountIds != null && authObject.reportsVsAccountIds.containsKey(reportId)){
                delegatedAcounts =  new ArrayList(authObject.reportsVsAccountIds.get(reportId));
                // Example: the requested account is 7 and the report is delegated for [3, 5], so
                // accntId becomes 3. If the list holds -1, the requested account is kept. An empty
                // list makes get(0) throw, which ends the build.
                if(!delegatedAcounts.contains(accntId) && !delegatedAcounts.contains(-1L)) {
                    accntId = (Long) delegatedAcounts.get(0);
                }
            }
            // Column customization is saved before the details are built. This lets getTableData
            // read the updated columns afterwards.
            if (request.getParameter("COLUMN_DETAILS") != null) {
                String columnDetails = request.getParameter("COLUMN_DETAILS");
                JSONObject json = new JSONObject(columnDetails);
                ReportsActionHandler.customizeColumns(reportId,userId,json);
            }
            // The reset runs after any customization in the same request, so sending both leaves
            // the columns reset.
            if (request.getParameter("RESET_CUSTOMIZE_COLUMNS") != null) {
                ReportsActionHandler.restCustomizeColumn(reportId,userId);
            }
            if (request.getParameter("UPN_FILTER") != null) {
                requestDetails.put("UPN_FILTER", new JSONObject(request.getParameter("UPN_FILTER")));
            }
            requestDetails.put("REPORT_ID",reportId);
            requestDetails.put("O365_ACCOUNT_ID",accntId);
            requestDetails.put("USER_ID",userId);
            // Defaults are 25 rows and page 1. A non-numeric value throws NumberFormatException.
            int count = Integer.parseInt(request.getParameter("ROW_COUNT") != null ? request.getParameter("ROW_COUNT") : "25");
            int page = Integer.parseInt(request.getParameter("PAGE") != null ? request.getParameter("PAGE") : "1");
            requestDetails.put("ROW_COUNT",count);
            requestDetails.put("PAGE",page);
            if (request.getParameter("IS_BUSINESS_HOURS") != null) {
                // The flag is copied as a string. org.json drops a key whose value is null, so
                // absent BUSINESS_HOURS or FILTER_COLUMN_ID are simply left out.
                requestDetails.put("IS_BUSINESS_HOURS", request.getParameter("IS_BUSINESS_HOURS"));
                requestDetails.put("BUSINESS_HOURS", request.getParameter("BUSINESS_HOURS"));
                requestDetails.put("FILTER_COLUMN_ID",request.getParameter("FILTER_COLUMN_ID"));
            }
            if(StringUtils.isNotBlank(request.getParameter("SORT_COLUMN"))) {
                requestDetails.put("SORT_COLUMN", request.getParameter("SORT_COLUMN"));
            }
            // Only "desc", in any case, sorts descending. "DESC" gives false, while "asc", "x" or
            // no value gives true.
            boolean isSortAsc = (request.getParameter("SORT_TYPE") == null) || (!request.getParameter("SORT_TYPE").equalsIgnoreCase("desc"));
            requestDetails.put("IS_ASCENDING",isSortAsc);
            // Boolean.valueOf is true only for "true" in any case, so a value such as "yes" counts
            // as false. Every flag below is written as an explicit true or false.
            if(request.getParameter("IS_FILTER") != null && Boolean.valueOf(request.getParameter("IS_FILTER"))){
                String filterTxt = request.getParameter("FILTER_ARRAY");
                JSONArray filterArray = new JSONArray(filterTxt);
                requestDetails.put("IS_FILTER",true);
                requestDetails.put("FILTER_ARRAY",filterArray);
            }
            else {
                requestDetails.put("IS_FILTER",false);
            }
            if(request.getParameter("IS_DB_FILTER") != null && Boolean.valueOf(request.getParameter("IS_DB_FILTER"))){
                String filterTxt = request.getParameter("DB_FILTER_ARRAY");
                JSONArray filterObj = new JSONArray(filterTxt);
                requestDetails.put("IS_DB_FILTER",true);
                requestDetails.put("DB_FILTER_ARRAY",filterObj);
            }
            else{
                requestDetails.put("IS_DB_FILTER",false);
            }
            if (request.getParameter("O365_ACCOUNT_NAME") != null) {
                requestDetails.put("O365_ACCOUNT_NAME", request.getParameter("O365_ACCOUNT_NAME"));
            }
            if(request.getParameter("IS_SEARCH") != null && Boolean.valueOf(request.getParameter("IS_SEARCH"))){
                String searchTxt = request.getParameter("SEARCH_ARRAY");
                requestDetails.put("IS_SEARCH",true);
                requestDetails.put("SEARCH_ARRAY",new JSONArray(searchTxt));
            }
            else{
                requestDetails.put("IS_SEARCH",false);
            }
            if(request.getParameter("IS_REAL_TIME") != null && Boolean.valueOf(request.getParameter("IS_REAL_TIME"))){
                requestDetails.put("IS_REAL_TIME",true);
            }
            else{
                requestDetails.put("IS_REAL_TIME",false);
            }
            if(request.getParameter("IS_GRAPH") != null && Boolean.valueOf(request.getParameter("IS_GRAPH"))){
                requestDetails.put("IS_GRAPH",true);
            }
            else{
                requestDetails.put("IS_GRAPH",false);
            }
            // CUSTOM_PARAMS are saved per report, user and account, and are not copied into the
            // details. DB_CUSTOM_PARAMS below are only passed along.
            if (request.getParameter("CUSTOM_PARAMS") != null) {
                String customParams = request.getParameter("CUSTOM_PARAMS");
                JSONObject json = new JSONObject(customParams);
                ReportsActionHandler.setCustomParams(reportId, userId, accntId, json);
            }
            if(request.getParameter("DB_CUSTOM_PARAMS") != null){
                String customParams = request.getParameter("DB_CUSTOM_PARAMS");
                JSONObject json = new JSONObject(customParams);
                requestDetails.put("DB_CUSTOM_PARAMS", json);
            }
            if (request.getParameter("IS_SAVED_REPORT") != null) {
                requestDetails.put("IS_SAVED_REPORT", Boolean.valueOf(request.getParameter("IS_SAVED_REPORT")));
            }
            if(request.getParameter("GET_PREV_REPORT") != null && Boolean.valueOf(request.getParameter("GET_PREV_REPORT"))){
                requestDetails.put("GET_PREV_REPORT",true);
            }
            else{
                requestDetails.put("GET_PREV_REPORT",false);
            }
            if(request.getParameter("INIT_CALL") != null && Boolean.valueOf(request.getParameter("INIT_CALL"))){
                requestDetails.put("INIT_CALL",true);
            }
            else{
                requestDetails.put("INIT_CALL",false);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return requestDetails;
    }

    /**
     * Produces {REPORT_ID, TABLE_DATA}, where TABLE_DATA is the handler's report with
     * COLUMN_DETAILS attached. It records audit entries and swaps in a no-internet status when a
     * real-time report comes back empty. On failure it returns whatever was put so far, possibly
     * an empty object.
     */
    public JSONObject getTableData(HttpServletRequest request,HttpServletResponse response){
        JSONObject tableData = new JSONObject();
        try {
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            // The report id is resolved again here, with the same REPORT_NAME mapping as
            // processRequest, because it is needed for the column lookup and the reply.
            Long reportId;
            if (request.getParameter("REPORT_ID") != null) {
               reportId = Long.parseLong(request.getParameter("REPORT_ID"));
            } else {
               String report = request.getParameter("REPORT_NAME");
               String reportName ;
               if (report.equalsIgnoreCase("GROUPS")) {
                      reportName = "ALL_GROUPS";
                }
                else if (report.equalsIgnoreCase("GROUP_MEMBERS")) {
                      reportName = "GROUP_MEMBERS";
                }
                else {
                      reportName = "ALL_USERS";
                }
               reportId = ReportHandler.getReportId(reportName);
            }
            Long userId = AuthUtil.getUserCredential().getUserId();
            JSONObject requestDetails = processRequest(request);
            // Column parameters are read after processRequest, so a customization saved by this
            // same request is already included.
            JSONArray columnParams = ReportsActionHandler.getColumnParams(reportId,userId);
            JSONObject activity = new JSONObject();
            activity.put("CATEGORY_ID",HDTAuditHandler.ACTIVITY_REPORT);
            if(requestDetails.has("O365_ACCOUNT_NAME")){
                activity.put("O365_ACCOUNT_NAME",requestDetails.getString("O365_ACCOUNT_NAME"));
            }
            // For real-time generation the audit entry is not written here. It is passed to
            // getReport inside the details as ACTIVITY_DETAILS.
            if(requestDetails.optBoolean("IS_REAL_TIME") && !requestDetails.optBoolean("USER_SELECTION")){
                activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.GENERATE);
                activity.put("TECHNICIAN_NAME", AuthUtil.getUserCredential().getLoginName());
                activity.put("CLIENT_IP", AuthUtil.getUserCredential().getHostName());
                requestDetails.put("ACTIVITY_DETAILS", activity);
            }
            JSONObject reportData = ReportsActionHandler.getReport(requestDetails);
            // The initial load of a stored report is audited here as an ACCESS. The target is the
            // report's DISPLAY_NAME, and the status is the report's own status or "Started" when
            // it has none.
            if(requestDetails.optBoolean("INIT_CALL") && !requestDetails.optBoolean("IS_REAL_TIME") && !requestDetails.optBoolean("USER_SELECTION") ){
                activity.put("ACTIVITY_TYPE_ID",HDTAuditHandler.ACCESS);
                activity.put("TARGET",reportData.get("DISPLAY_NAME"));
                activity.put("STATUS",reportData.has("status") ? reportData.get("status") : "Started");
                HDTAuditHandler.updateHDDAudit(activity,false);
            }

            reportData.put("COLUMN_DETAILS", columnParams);
            JSONArray allRows = reportData.getJSONArray("ROWS");
            // The connection is checked only when a real-time run returned no rows. In that case
            // the report status becomes the localized no-internet message and IS_REPORT_RUNNING is
            // set to false.
            if(allRows.length() == 0 && requestDetails.getBoolean("IS_REAL_TIME") && !PSNativeHandler.hasInternetConnection()){
                JSONObject status = new JSONObject();
                status.put("eSTATUS",rb.getString("o365.application.no_internet"));
                reportData.put("IS_REPORT_RUNNING",false);
                reportData.put("status",status);
            }
            tableData.put("REPORT_ID", reportId);
            tableData.put("TABLE_DATA", reportData);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return tableData;
    }

    /**
     * Replies with the demo flag and the default locale from the delegation object.
     */
    public ActionForward getIsDemo(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) {
        try {
            JSONObject resp = new JSONObject();
            resp.put("IS_DEMO", CommonUtil.isDemo());
            resp.put("DEFAULT_LANGUAGE", HDTAuthHandler.getAuthObject().defaultLocale.toString());
            CommonUtil.setResponseText(response, resp.toString());
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }

    /**
     * Writes getTableData's JSON as the response text.
     */
    public ActionForward getReportData(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) {
        try {
            JSONObject tableData = getTableData(request,response);
            CommonUtil.setResponseText(response, tableData.toString());
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }

    /**
     * Follows the same path as getReportData and writes the same JSON.
     */
    public ActionForward generateReport(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
        try {
            JSONObject tableData = getTableData(request, response);
            CommonUtil.setResponseText(response, tableData.toString());
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }

    /**
     * Lists the Office 365 accounts visible for a task. Without TASK_ID an empty set is passed to
     * ReportConfiguration.getAccountsList.
     */
    public ActionForward getAccountsList(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
        HashSet delegatedAcounts = new HashSet();
        AuthUtil.getUserCredential().getUserId();
        if (request.getParameter("TASK_ID") != null){
            Long taskId = Long.parseLong(request.getParameter("TASK_ID"));
            HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
            // A default admin gets the -1 marker; other users get the accounts delegated for the
            // task. The super-admin accounts are added in both cases.
            if(authObject.isDefaultAdmin){
                delegatedAcounts.add(new Long(-1));
            }
            else if(authObject.tasksVsAccountId.containsKey(taskId)){
                delegatedAcounts.addAll(authObject.tasksVsAccountId.get(taskId));
            }
            delegatedAcounts.addAll(authObject.superAdminAccounts);
        }
        JSONArray accounts = ReportConfiguration.getAccountsList(delegatedAcounts);
        CommonUtil.setResponseText(response, accounts.toString());
        return mapping.findForward(null);
    }

    /**
     * Replies with the report's parameters and the domains delegated for the selected account.
     * Exceptions are not caught here; they propagate to the Struts framework.
     */
    public ActionForward getReportParams(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{
        Long reportId = Long.parseLong(request.getParameter("REPORT_ID"));
        HDTAuthObject authObject= HDTAuthHandler.getAuthObject();
        HashSet<Long> delegatedAcounts = new HashSet();
        Long userId = AuthUtil.getUserCredential().getUserId();
        Long accountId = request.getParameter("O365_ACCOUNT_ID") != null ? Long.parseLong(request.getParameter("O365_ACCOUNT_ID")) : null;
        // A default admin, or a report for which ReportHandler.ifUserSpecifiedReport holds, gets
        // only -1. Otherwise the set is the super-admin accounts plus the accounts delegated for
        // this report.
        if(authObject.isDefaultAdmin || ReportHandler.ifUserSpecifiedReport(reportId,userId)){
            delegatedAcounts.add(-1L);
        }else {
            if(authObject.superAdminAccounts.size() > 0){
                delegatedAcounts.addAll(authObject.superAdminAccounts);
            }
            if(authObject.reportsVsAccountIds.containsKey(reportId)) {
                delegatedAcounts.addAll(authObject.reportsVsAccountIds.get(reportId));
            }
        }
        JSONObject reportDetails = ReportConfiguration.getReportDetails(reportId, accountId, userId, delegatedAcounts);
        // The account actually selected is read back from REPORT_PARAMS.SELECTED_ACCOUNT, which
        // may differ from the requested one, and its O365_ACCOUNT name keys the domain lookup.
        String accountName = (Office365Handler.getAccountDetails(reportDetails.getJSONObject("REPORT_PARAMS").getLong("SELECTED_ACCOUNT"))).getString("O365_ACCOUNT");
        // An account with no delegated domains gets an empty array rather than no key.
        if(authObject.accountVsDomains.containsKey(accountName)){
            reportDetails.put("DELEGATED_DOMAINS",new JSONArray(authObject.accountVsDomains.get(accountName)));
        }
        else {
            reportDetails.put("DELEGATED_DOMAINS",new JSONArray());
        }
        CommonUtil.setResponseText(response, reportDetails.toString());
        return mapping.findForward(null);
    }

    /**
     * Assembles export details directly from the request and does not call processRequest. There
     * is no paging, no column customization and no delegated-account fallback.
     * ReportExportUtil.exportReport then writes the output.
     */
    public ActionForward exportData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            Long reportId = Long.parseLong(request.getParameter("REPORT_ID"));
            Long userId = AuthUtil.getUserCredential().getUserId();
            Long accountId = request.getParameter("O365_ACCOUNT_ID") != null ? Long.parseLong(request.getParameter("O365_ACCOUNT_ID")): Office365Handler.getDefaultAccountId();
            JSONObject reportDetails = new JSONObject();
            reportDetails.put("REPORT_ID", reportId);
            reportDetails.put("O365_ACCOUNT_ID", accountId);
            reportDetails.put("USER_ID", userId);
            if (request.getParameter("O365_ACCOUNT_NAME") != null) {
                reportDetails.put("O365_ACCOUNT_NAME", request.getParameter("O365_ACCOUNT_NAME"));
            }
            String svg = request.getParameter("SVG");
            if (svg != null) {
                // the parameter arrives decoded as ISO-8859-1; re-read its bytes as UTF-8
                svg = new String(svg.getBytes("8859_1"), "UTF8");
                reportDetails.put("SVG", svg);
            }
            // Unlike processRequest, sorting is added whenever SORT_COLUMN is present, even when
            // blank, and IS_ASCENDING is set only in that case.
            if(request.getParameter("SORT_COLUMN") != null){
                reportDetails.put("SORT_COLUMN", request.getParameter("SORT_COLUMN"));
                String sortOrder = request.getParameter("SORT_TYPE");
                boolean isSortAsc = (sortOrder == null) || (!sortOrder.equalsIgnoreCase("DESC"));
                reportDetails.put("IS_ASCENDING", isSortAsc);
            }
            // IS_FILTER and IS_SEARCH are written only when true, whereas IS_DB_FILTER below is
            // always written.
            if(request.getParameter("IS_FILTER") != null && Boolean.valueOf(request.getParameter("IS_FILTER"))){
                JSONArray filterArray = new JSONArray(request.getParameter("FILTER_ARRAY"));
                reportDetails.put("IS_FILTER",true);
                reportDetails.put("FILTER_ARRAY",filterArray);
            }
            if(request.getParameter("IS_SEARCH") != null && Boolean.valueOf(request.getParameter("IS_SEARCH"))){
                String searchTxt = request.getParameter("SEARCH_ARRAY");
                reportDetails.put("IS_SEARCH",true);
                reportDetails.put("SEARCH_ARRAY",new JSONArray(searchTxt));
            }
            // FILE_FORMAT is passed only when non-empty, so an empty value is treated like a
            // missing one.
            if(request.getParameter("FILE_FORMAT") != null && !request.getParameter("FILE_FORMAT").isEmpty()) {
                reportDetails.put("FILE_FORMAT", request.getParameter("FILE_FORMAT"));
            }
            if(request.getParameter("IS_DB_FILTER") != null && Boolean.valueOf(request.getParameter("IS_DB_FILTER"))){
                String filterTxt = request.getParameter("DB_FILTER_ARRAY");
                JSONArray filterObj = new JSONArray(filterTxt);
                reportDetails.put("IS_DB_FILTER",true);
                reportDetails.put("DB_FILTER_ARRAY",filterObj);
            } else {
                reportDetails.put("IS_DB_FILTER",false);
            }
            if (request.getParameter("IS_BUSINESS_HOURS") != null) {
                reportDetails.put("IS_BUSINESS_HOURS", request.getParameter("IS_BUSINESS_HOURS"));
                reportDetails.put("BUSINESS_HOURS", request.getParameter("BUSINESS_HOURS"));
                reportDetails.put("FILTER_COLUMN_ID",request.getParameter("FILTER_COLUMN_ID"));
            }
            if(request.getParameter("UPN_FILTER") != null) {
                reportDetails.put("UPN_FILTER", new JSONObject(request.getParameter("UPN_FILTER")));
            }
            ReportExportUtil.exportReport(reportDetails, request, response);
        }
        catch (Exception e){
            JSONObject result = new JSONObject();
            result.put("eSTATUS",e.getMessage());
            CommonUtil.setResponseText(response, result.toString());
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }

    /**
     * Asks ReportHandler to stop a report for one account. Both ids are required; a missing one
     * makes parseLong throw, and the failure is only printed. Nothing is written to the response.
     */
    public ActionForward stopReport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            logger.log(Level.INFO,"Stop report called");
            ReportHandler.stopReport(Long.parseLong(request.getParameter("REPORT_ID")), Long.parseLong(request.getParameter("O365_ACCOUNT_ID")));
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }

    /**
     * Writes the graph model JSON for REPORT_ID.
     */
    public ActionForward getGraphModelForReport(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
        JSONObject resp = null;
        try {
            resp = ReportsActionHandler.getGraphModelForReport(Long.parseLong(request.getParameter("REPORT_ID")));
            CommonUtil.setResponseText(response,resp.toString());
        } catch (Exception e) {
        e.printStackTrace();
        }
    return mapping.findForward(null);
    }

    /**
     * Saves a filtered copy of a report under FILTERED_REPORTS and audits the addition. The reply
     * carries sSTATUS and NEW_REPORT_ID, or eSTATUS on failure.
     */
    public ActionForward saveReport(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{
        JSONObject resp = new JSONObject();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        try {
            Long userId = AuthUtil.getUserCredential().getUserId();
            Long reportId = Long.parseLong(request.getParameter("REPORT_ID"));
            JSONObject reportDetails = new JSONObject(request.getParameter("NEW_REPORT_DETAILS"));
            // USER_ID always comes from the session credential, overriding any value in
            // NEW_REPORT_DETAILS. A missing account falls back to the default account.
            reportDetails.put("USER_ID", userId);
            if(!reportDetails.has("O365_ACCOUNT_ID")){
                reportDetails.put("O365_ACCOUNT_ID",Office365Handler.getDefaultAccountId());
            }
            // FILTER_ARRAY is required; a missing or malformed value fails the save with the error
            // message.
            JSONArray filterArray = new JSONArray(request.getParameter("FILTER_ARRAY"));
            reportDetails.put("FILTER_ARRAY",filterArray);
            reportDetails.put("NEW_REPORT_PARENT", "FILTERED_REPORTS");
            Long newReportId = ReportConfiguration.saveReport(userId,reportId,reportDetails);
            resp.put("sSTATUS",rb.getString("o365.reports.save.success"));
            resp.put("NEW_REPORT_ID",newReportId);
            JSONObject activity = new JSONObject();
            activity.put("TARGET", reportDetails.get("NEW_REPORT_NAME"));
            activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_REPORT);
            activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.ADDED);
            activity.put("EXTENDED_PROPERTIES", filterArray.toString());
            activity.put("STATUS", rb.getString("o365.reports.save.success"));
            // The audit entry is written only after saveReport returns, so a failed save leaves no
            // ADDED entry.
            HDTAuditHandler.updateHDDAudit(activity, false);
        } catch (Exception e) {
            resp.put("eSTATUS",rb.getString("o365.reports.save.error"));
            e.printStackTrace();
        }
        CommonUtil.setResponseText(response,resp.toString());
        return mapping.findForward(null);
    }

    /**
     * Deletes a report by id and replies with a localized sSTATUS or eSTATUS.
     */
    public ActionForward deleteReport(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{
        JSONObject resp = new JSONObject();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        try {
            Long reportId = Long.parseLong(request.getParameter("REPORT_ID"));
            ReportHandler.deleteReport(reportId);
            resp.put("sSTATUS",rb.getString("o365.report.delete.success"));
        } catch (Exception e) {
            resp.put("eSTATUS",rb.getString("o365.report.delete.error"));
            e.printStackTrace();
        }
        CommonUtil.setResponseText(response,resp.toString());
        return mapping.findForward(null);
    }

    /**
     * Turns the report parent menus into value pairs for a picker. For example, MENU_ID 12 gives
     * {SERVER_VALUE: 12, CLIENT_VALUE: localized display name}. The list is written only after the
     * whole loop succeeds.
     */
    public ActionForward getParentMenus(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) {
        JSONArray menuList = new JSONArray();
        try {
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            Long userId = AuthUtil.getUserCredential().getUserId();
            JSONObject reportsMenus = TabHandler.getReportLHS(userId);
            JSONArray reportParentMenus = reportsMenus.getJSONArray("PARENT_MENUS");
            for(int i=0;i<reportParentMenus.length();i++){
                JSONObject menuDetails = new JSONObject();
                JSONObject parentMenu = reportParentMenus.getJSONObject(i);
                menuDetails.put("SERVER_VALUE", parentMenu.getLong("MENU_ID"));
                menuDetails.put("CLIENT_VALUE", rb.getString(parentMenu.getString("MENU_DISPLAY_NAME")));
                menuList.put(menuDetails);
            }
            CommonUtil.setResponseText(response,menuList.toString());
        }
        catch (Exception e){
            e.printStackTrace();
        }
    return mapping.findForward(null);
    }

    /**
     * Updates a report's export settings row with the description, the all-header flag and, if a
     * file was uploaded, a logo path. The reply carries sSTATUS or eSTATUS.
     */
    public ActionForward exportSettings(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject status = new JSONObject();
        JSONObject settings = new JSONObject();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        String msg = rb.getString("o365.admin.personalize.failed_to_update");
        try {
            settings.put("CUSTOM_DESC", request.getParameter("desc"));
            // Only the presence of the include parameter matters; any value, even "false", sets
            // ALL_HEADER to true.
            if (request.getParameter("include") != null) {
                settings.put("ALL_HEADER", Boolean.TRUE);
            } else {
                settings.put("ALL_HEADER", Boolean.FALSE);
            }
            // The action form must be a DynaActionForm with UPLOADED_FILE; any other form type
            // throws and yields the generic failure message.
            FormFile browsedFile = (FormFile) ((DynaActionForm) actionform).get("UPLOADED_FILE");
            // A zero-size upload stores no file and leaves LOGO_PATH out, so the existing logo
            // column is not touched.
            if (browsedFile.getFileSize() != 0) {
                browsedFile.getContentType();
                String serverHome = System.getProperty("user.dir");
                String directory = new String(serverHome + File.separator + ".." + File.separator + "webapps" + File.separator + "o365" + File.separator + "webclient" + File.separator + "images" + File.separator + "reports");
                // The millisecond prefix keeps repeated uploads of the same name apart. For
                // example, "C:\pics\logo.png" is stored as "<millis>_logo.png".
                String FileName = System.currentTimeMillis() + "_" + baseFileName(browsedFile.getFileName());
                PersonalizeHandler.storeFile(browsedFile, directory, FileName);
                // The stored path is relative to the web app. It points at the same folder that
                // lies under user.dir/../webapps/o365.
                String fileDir = "/webclient/images/reports/" + FileName;
                settings.put("LOGO_PATH", fileDir);
            }
            Long reportId = Long.parseLong(request.getParameter("REPORT_ID"));
            Criteria crit = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, 0);
            // If updateRow reports no update, the reply uses updated_failure. An exception uses
            // the failed_to_update message instead.
            if (CommonUtil.updateRow("O365Reports", crit, settings)) {
                status.put("sSTATUS", rb.getString("o365.admin.personalize.updated_success"));
            } else {
                status.put("eSTATUS", rb.getString("o365.admin.personalize.updated_failure"));
            }

        } catch (Exception e) {
            status.put("eSTATUS", msg);
            e.printStackTrace();
        }
        CommonUtil.setResponseText(response, status.toString());
        return actionmapping.findForward(null);
    }

    /**
     * Returns the localized reports menu tree for a user named by userName and domainName rather
     * than the session user. Entries are converted by updateReportsList.
     */
    public ActionForward getReportsList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            String userName = request.getParameter("userName");
            String domainName = request.getParameter("domainName");
            String isProductUser = request.getParameter("isProductUser");
            // isProductUser is required. When it is "true", the supplied domainName is replaced by
            // the application domain name.
            if(isProductUser.equalsIgnoreCase("true"))
                domainName = CommonUtil.getApplicationDomainName();
            Long userId = AuthUtil.getUserId(userName,domainName);
            rb = I18N.getInstance().getBundle();
            HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
            ArrayList reportIds = null;
            // Users who are not super admins are limited to the report ids that have delegated
            // accounts. Super admins pass a null id list.
            if(!authObject.isSuperAdmin){
                reportIds = new ArrayList(authObject.reportsVsAccountIds.keySet());
            }
            DataObject dObj = TabHandler.getLHSMenuDO(userId, "REPORTS", reportIds);
            JSONArray menus = TabHandler.getLHSMenu(dObj, -1);
            // Converts the menu array in place, so the same array is serialized right after.
            updateReportsList(menus, rb);
            CommonUtil.setResponseText(response, menus.toString());
        } catch (Exception e){
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }

    /**
     * Maps REPORT_NAME to its id and replies {REPORT_ID: id}.
     */
    public ActionForward resolveReportName(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        JSONObject resp = new JSONObject();
        try{
            resp.put("REPORT_ID", ReportHandler.getReportId(request.getParameter("REPORT_NAME")));
        }catch(Exception e){
            logger.log(Level.INFO," Error while resolving the Report Name : " + e.getMessage());
        }
        CommonUtil.setResponseText(response, resp.toString());
        return mapping.findForward(null);
    }
}
