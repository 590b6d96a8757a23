/*
 * Serves the automation screens as a Struts DispatchAction. Each handler reads request parameters,
 * often a JSON string, calls AutomationUtil, FlowUtil, DataSourceUtil or SchedulerUtil, and writes
 * a JSON object back through CommonUtil.setResponseText. Handlers return mapping.findForward(null)
 * rather than forwarding to a view. A response carries sSTATUS on success or eSTATUS on failure,
 * usually as a resource-bundle key and in some handlers as an already resolved message. Handlers
 * that change data then write an audit activity in a second try block; it runs even when the main
 * step failed, takes its STATUS from whether sSTATUS was set, and only logs its own failures.
 */
package com.calvodex.o365.client.automation;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.automation.AutomationUtil;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.datasource.DataSourceUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.flow.FlowUtil;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.scheduler.SchedulerUtil;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class declares no fields, so handlers share no state through the action instance. Every
 * value comes from the request, the user credential or the static utilities.
 */
public class Automation extends DispatchAction
{
    
    /**
     * Returns the Office 365 accounts the current user may use for the module named by MODULE.
     * Default admins get the whole list. A user whose accountVsMenus has a -1 entry containing the
     * module also gets every account. Otherwise an account is kept only when its own
     * O365_ACCOUNT_ID maps to a menu set containing the module. Example: menus {7:{AUTOMATION}}
     * with MODULE=AUTOMATION returns only account 7.
     */
    public ActionForward getAccounts(ActionMapping mapping,ActionForm actionform,HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        JSONObject status = new JSONObject();
        
        try {
            String module = request.getParameter("MODULE");
            JSONArray allAccounts = Office365Handler.getAccounts();
            JSONArray accounts = new JSONArray();
            Long userId = AuthUtil.getUserCredential().getUserId();
            HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
            HashMap<Long,HashSet<String>> menus = authObject.accountVsMenus;
            if (authObject.isDefaultAdmin) {
                accounts = allAccounts;
            }
            else if (menus.containsKey(-1L) && menus.get(-1L).contains(module)) {
                for (int i = 0; i<allAccounts.length(); i++) {
                    JSONObject account = allAccounts.getJSONObject(i);
                    accounts.put(account);
                }
            }
            else {
                for (int i = 0; i<allAccounts.length(); i++) {
                    JSONObject account = allAccounts.getJSONObject(i);
                    // getLong throws when an account lacks O365_ACCOUNT_ID, which sends the whole
                    // request to the catch below.
                    Long accountId = account.getLong("O365_ACCOUNT_ID");
                    HashSet<String>aMenus = menus.get(accountId);
                    // Accounts with no entry in menus are skipped rather than failing the request.
                    if (aMenus != null && aMenus.contains(module)) {
                        accounts.put(account);
                    }
                }
            }
            
            status.put("AUTOMATION_ACCOUNTS", accounts);
            status.put("sSTATUS", "o365.automation.policy.created");
        }
        catch (Exception e) {
            // Replacing status drops any partial account list, so on failure the client sees only
            // eSTATUS.
            status = new JSONObject();
            status.put("eSTATUS", "o365.automation.no_accounts_delegated");
            e.printStackTrace();
        }
        
        
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
    }
    
    
    /**
     * Parses DETAILS as JSON and requires AUTOMATION_ID in it. The whole details object and the
     * current user id are handed to AutomationUtil.getAutomationHistory, whose result becomes the
     * response. status starts as null and is replaced in the catch, so an error response carries
     * no partial history.
     */
    public ActionForward getAutomationHistory(ActionMapping mapping,ActionForm actionform,HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        JSONObject status = null;
        
        try {
            // A missing or malformed DETAILS parameter makes the JSONObject constructor throw,
            // which ends in the eSTATUS branch.
            JSONObject details = new JSONObject(request.getParameter("DETAILS"));
            Long automationId = details.getLong("AUTOMATION_ID");
            Long userId = AuthUtil.getUserCredential().getUserId();
            status = AutomationUtil.getAutomationHistory(automationId,userId,details);            
            status.put("sSTATUS", "o365.automation.policy.created");
        }
        catch (Exception e) {
            status = new JSONObject();
            status.put("eSTATUS", "o365.automation.policy.not_created");
            e.printStackTrace();
        }
        
        
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
    }
    
    /**
     * Same flow as getAutomationHistory, but the local automationId holds the
     * AUTOMATION_EXECUTION_ID from DETAILS. It also passes the resource bundle from the
     * no-argument HDTAuthHandler overload, so the utility can localize the returned detail rows.
     */
    public ActionForward getAutomationHistoryDetails(ActionMapping mapping,ActionForm actionform,HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        JSONObject status = null;
        
        try {
            JSONObject details = new JSONObject(request.getParameter("DETAILS"));
            Long automationId = details.getLong("AUTOMATION_EXECUTION_ID");
            Long userId = AuthUtil.getUserCredential().getUserId();
            status = AutomationUtil.getAutomationHistoryDetails(automationId,userId,details, HDTAuthHandler.getDefaultADSResourceBundle());            
            status.put("sSTATUS", "o365.automation.policy.created");
        }
        catch (Exception e) {
            status = new JSONObject();
            status.put("eSTATUS", "o365.automation.policy.not_created");
            e.printStackTrace();
        }
        
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
    }
    
    /**
     * Lists automation tasks for the current user. DETAILS is optional, and an absent parameter
     * becomes an empty filter object. When the license neither allows all services nor has
     * AUTOMATION in moduleVsService, the task query is skipped. The response is then the empty
     * status object plus sSTATUS.
     */
    public ActionForward getReportData(ActionMapping mapping,ActionForm actionform,HttpServletRequest request,HttpServletResponse response) throws Exception{
        JSONObject status = new JSONObject();
        
        try {
            JSONObject details = request.getParameter("DETAILS")!= null ? new JSONObject(request.getParameter("DETAILS")) : new JSONObject();
            Long id = AuthUtil.getUserCredential().getUserId();
            // Unlike getAccounts, the auth object is looked up by user id. Its isDefaultAdmin flag
            // and delegatedAccounts are both passed on to AutomationUtil.getAutomationTasks.
            HDTAuthObject hdtAuthObject = HDTAuthObject.getHDTAuthObject(id);
            boolean sendResponse= true;
            if (!LicenseManager.getInstance().allowAllServices && !LicenseManager.getInstance().moduleVsService.containsKey("AUTOMATION")) {                
                sendResponse= false;                
            }
            if (sendResponse) {
                status = AutomationUtil.getAutomationTasks(id, hdtAuthObject.isDefaultAdmin, hdtAuthObject.delegatedAccounts, details);
            }
            
            status.put("sSTATUS", "o365.automation.policy.created");
        }
        catch (Exception e) {
            status.put("eSTATUS", "o365.automation.policy.not_created");
            e.printStackTrace();
        }
        
        
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
        
    }
    
    /**
     * Reads REQUEST_DETAILS, where O365_ACCOUNT_ID is required and AUTOMATION_ID is optional. The
     * tasks and policies from AutomationUtil for that account and automation are returned as the
     * response body.
     */
    public ActionForward getTasksAndPolicies(ActionMapping mapping,ActionForm actionform,HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        JSONObject status;
        
        try {
            JSONObject j = new JSONObject(request.getParameter("REQUEST_DETAILS"));
            Long userId = AuthUtil.getUserCredential().getUserId();
            // optLong yields 0 when AUTOMATION_ID is absent, so a request without an automation id
            // is passed on with id 0 instead of failing.
            Long automationId = j.optLong("AUTOMATION_ID");
            Long accountId = j.getLong("O365_ACCOUNT_ID");
            status = AutomationUtil.getTasksAndPolicies(accountId, automationId, userId);            
            CommonUtil.setResponseText(response, status.toString());
        }
        catch (Exception e) {
            status = new JSONObject();
            status.put("eSTATUS", "o365.automation.policy.not_created");
            e.printStackTrace();
        }
        
        
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
    }
    
    
    /**
     * Loads one automation by the AUTOMATION_ID parameter, then adds TASK_POLICIES for that
     * automation's own O365_ACCOUNT_ID. The details must be fetched first because the account id
     * comes from them. If a later step throws, the catch adds eSTATUS to the object already
     * holding the loaded fields, so the client can receive both.
     */
    public ActionForward getAutomationDetail(ActionMapping mapping,ActionForm actionform,HttpServletRequest request,HttpServletResponse response) throws Exception{
        
        JSONObject status = new JSONObject();
        try {
            Long id = Long.valueOf(request.getParameter("AUTOMATION_ID"));
            status = AutomationUtil.getAutomationDetails(id,AuthUtil.getUserCredential().getUserId());
            status.put("TASK_POLICIES",AutomationUtil.getTasksAndPolicies(Long.valueOf(status.getLong("O365_ACCOUNT_ID")),id,AuthUtil.getUserCredential().getUserId()));
            // get throws when DATA_SOURCE_TYPE is absent. Otherwise the value is replaced by its
            // string form, e.g. a numeric 2 becomes "2".
            status.put("DATA_SOURCE_TYPE", status.get("DATA_SOURCE_TYPE").toString());
        }
        catch (Exception e) {
            status.put("eSTATUS", "o365.automation.policy.not_created");
            e.printStackTrace();
        }
        
        
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
    }
    
    
    /**
     * Creates or updates an automation from the AUTOMATION JSON, choosing by the presence of
     * AUTOMATION_ID. Both paths stamp CREATED_BY with the current user and trim the name, so "
     * Nightly " is stored as "Nightly". After the main step an audit entry records ADDED or
     * EDITED. The audit uses the same AUTOMATION_ID test, the automation name and the account name
     * from the accounts cache.
     */
    public ActionForward createAutomation(ActionMapping mapping,ActionForm actionform,HttpServletRequest request,HttpServletResponse response) throws Exception{
        
        JSONObject status = new JSONObject();
        JSONObject automation = null;
        // The bundle is fetched outside the try, so a failure here leaves the method as an
        // exception instead of a JSON response.
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(AuthUtil.getUserCredential().getUserId());
        try {
            automation = new JSONObject(request.getParameter("AUTOMATION"));
            automation.put("CREATED_BY", AuthUtil.getUserCredential().getUserId());
            // getString throws when AUTOMATION_NAME is missing, so a nameless automation is never
            // passed to AutomationUtil.
            automation.put("AUTOMATION_NAME", automation.getString("AUTOMATION_NAME").trim());
            if(automation.has("AUTOMATION_ID")){
                AutomationUtil.updateAutomation(automation);
                status.put("sSTATUS", "o365.automation.task_updated");
            }else{
                AutomationUtil.createAutomation(automation);
                status.put("sSTATUS", "o365.automation.task_created");
            }
        }
        catch (FileNotFoundException e)
        {
            // For FileNotFoundException and IllegalStateException, the exception message is used
            // as a bundle key and resolved into the reply text.
            status.put("eSTATUS", rb.getString(e.getMessage()));
        }
        catch (IllegalStateException e) {
            status.put("eSTATUS", rb.getString(e.getMessage()));
        }
        catch (Exception e) {
            // Other exceptions have their message resolved only when it contains name_exists.
            // Anything else gets the generic unexpected-error text and is logged.
            if(e.getMessage() != null && e.getMessage().contains("name_exists")){
                status.put("eSTATUS", rb.getString(e.getMessage()));
            }else{
                status.put("eSTATUS", rb.getString("o365.automation.error.unexpected"));
                CommonConstants.logger.log(Level.INFO,"",e);
            }
        }
        // If AUTOMATION failed to parse, automation is still null here. The resulting exception is
        // caught and logged, so no audit entry is written for that request.
        try
        {
            JSONObject activity = new JSONObject();
            activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_AUTOMATION);
            activity.put("ACTIVITY_TYPE_ID", automation.has("AUTOMATION_ID") ? HDTAuditHandler.EDITED : HDTAuditHandler.ADDED);
            activity.put("TARGET", automation.getString("AUTOMATION_NAME"));
            // The account name comes from Office365Handler's cache for the posted O365_ACCOUNT_ID.
            // A failed lookup drops the audit entry but not the response.
            JSONObject ac = Office365Handler.getAccountsCache(automation.getLong("O365_ACCOUNT_ID"));
            activity.put("O365_ACCOUNT_NAME", ac.getString("O365_ACCOUNT"));
            activity.put("STATUS", status.has("sSTATUS") ? "o365.common.text.success" : "o365.common.text.failure");
            HDTAuditHandler.updateHDDAudit(activity, false);
        }
        catch (Exception e)
        {
            CommonConstants.logger.log(Level.INFO, e.getMessage(), e);
        }
        
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
    }
    
    
    /**
     * Wraps the report list from the helper below in a fixed navigation block. START_COUNT is 1,
     * RECORDS_PER_PAGE is 25 and PAGE_NAVIGATION is 1, while TOTAL_COUNT and END_COUNT both equal
     * the list length. For example, 40 reports give TOTAL_COUNT 40 and END_COUNT 40, all in this
     * one response.
     */
    public ActionForward getReportsForTask(ActionMapping mapping,ActionForm actionform,HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        
        JSONObject status = new JSONObject();
        try {
            JSONObject automation = new JSONObject(request.getParameter("REQUEST_DETAILS"));            
            JSONArray reportsForTask = getReportsForTask(automation);
            status.put("sSTATUS", "o365.automation.policy.created");
            status.put("VALUES", reportsForTask);
            // The literal uses unquoted keys, which org.json's tokenizer accepts as plain strings.
            JSONObject navigation = new JSONObject("{START_COUNT: 1, RECORDS_PER_PAGE: 25, PAGE_NAVIGATION: 1}");            
            navigation.put("TOTAL_COUNT", reportsForTask.length());
            navigation.put("END_COUNT", reportsForTask.length());
            status.put("NAVIGATION", navigation);
        }
        catch (Exception e) {
            status.put("eSTATUS", "o365.automation.policy.not_created");
        }
        
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
    }
    
    /**
     * Finds the reports that apply to a task. It takes TASK_ID from the task, or from the first
     * flow object of the policy named by AUTOMATION_POLICY_ID. It collects the OBJECT_TYPE values
     * mapped to that task in O365MgmtTaskVsObjectType, then reads the O365Reports rows of those
     * object types whose IS_HIDDEN is false. Each report becomes an entry whose REPORT_ID fills
     * SERVER_VALUE and OBJECT_ID, and whose localized DISPLAY_NAME fills REPORT_NAME and
     * CLIENT_VALUE.
     */
    public JSONArray getReportsForTask(JSONObject task) throws Exception{
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(AuthUtil.getUserCredential().getUserId());
        JSONArray reports = new JSONArray();
        List<String> supportedObjectTypes =  new ArrayList<>();
        Criteria c;
        // opt returns null when TASK_ID is absent, which is what triggers the policy lookup below.
        Object taskId = task.opt("TASK_ID");
        if(taskId == null && task.has("AUTOMATION_POLICY_ID")){
            // Only the first element of FLOW_OBJECTS is used, and an empty array makes
            // getJSONObject(0) throw.
            taskId = AutomationUtil.getAutomationPolicy(AuthUtil.getUserCredential().getUserId(), task.getLong("AUTOMATION_POLICY_ID")).getJSONArray("FLOW_OBJECTS").getJSONObject(0).get("TASK_ID");
        }            
        c = new Criteria(Column.getColumn("O365MgmtTaskVsObjectType", "TASK_ID"), taskId, QueryConstants.EQUAL);            
        // The second criterion compares FOR_RTM with null, narrowing the mapping rows on that
        // column as well as on TASK_ID.
        c = c.and(new Criteria(Column.getColumn("O365MgmtTaskVsObjectType", "FOR_RTM"), null, QueryConstants.EQUAL));            
        DataObject taskObjectTypeDo = CommonUtil.getPersistenceLite().get("O365MgmtTaskVsObjectType",c);            
        // With no mapped object types, the report query is skipped and an empty array is returned.
        if(taskObjectTypeDo.isEmpty()){
            return reports;
        }    
        Iterator<Row> rows = taskObjectTypeDo.getRows("O365MgmtTaskVsObjectType");            
        while(rows.hasNext()){
            supportedObjectTypes.add((String)rows.next().get("OBJECT_TYPE"));
        }                    
        
        Criteria type = new Criteria(Column.getColumn("O365Reports", "OBJECT_TYPE"), supportedObjectTypes.toArray(), QueryConstants.IN,false);
        DataObject reportsDo = CommonUtil.getPersistenceLite().get("O365Reports",type.and(new Criteria(Column.getColumn("O365Reports", "IS_HIDDEN"), false, QueryConstants.EQUAL)));            
        if (!reportsDo.isEmpty()) {                
            // The rows are filtered again by the object-type criterion when read from the
            // DataObject. The IS_HIDDEN condition was already applied in the query.
            Iterator<Row>reportDo = reportsDo.getRows("O365Reports",type);                
            while (reportDo.hasNext()) {
                    Row r= reportDo.next();
                    JSONObject report = new JSONObject();
                    report.put("SERVER_VALUE", r.get("REPORT_ID"));
                    report.put("OBJECT_ID", r.get("REPORT_ID"));
                    // DISPLAY_NAME holds a bundle key, so both name fields show the text localized
                    // for the current user.
                    report.put("REPORT_NAME", rb.getString((String)r.get("DISPLAY_NAME")));
                    report.put("CLIENT_VALUE", rb.getString((String)r.get("DISPLAY_NAME")));
                    reports.put(report);
            }
        }
        return reports;
        
    }
    
    /**
     * Creates or updates an automation policy from the POLICY JSON. It stamps creator and modifier
     * with the current user and sets FLOW_TYPE to 1. FlowUtil.verifyName returns a row when the
     * name is already taken. That row rejects a create outright, and rejects an edit when its
     * FLOW_ID differs from the posted FLOW_ID. Example: editing flow 12 whose name matches flow 12
     * passes, while a match on flow 15 is rejected.
     */
    public ActionForward createAutomationPolicy(ActionMapping mapping,ActionForm actionform,HttpServletRequest request,HttpServletResponse response) throws Exception{
        
        JSONObject status = new JSONObject();
        // policy starts as an empty object rather than null. If POLICY fails to parse, the audit
        // block's getString then throws a JSONException, which is caught and logged.
        JSONObject policy = new JSONObject();
        try {
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(AuthUtil.getUserCredential().getUserId());
            policy = new JSONObject(request.getParameter("POLICY"));
            policy.put("CREATED_BY", AuthUtil.getUserCredential().getUserId());
            policy.put("MODIFIED_BY", AuthUtil.getUserCredential().getUserId());
            policy.put("FLOW_TYPE", 1);
            Row nameCheck  = FlowUtil.verifyName(policy.getString("FLOW_NAME"));
            if(nameCheck!=null && (!policy.has("AUTOMATION_POLICY_ID") || !nameCheck.get("FLOW_ID").equals(policy.optLong("FLOW_ID")))){
                // The message is localized here, so the IllegalStateException catch below puts it
                // into eSTATUS as it is. In createAutomation the catch resolves the key instead.
                throw new IllegalStateException(rb.getString("o365.automation.policy_name_exists"));
            }
            if(policy.has("AUTOMATION_POLICY_ID")){
                AutomationUtil.updateAutomationPolicy(policy);
            }else{
                AutomationUtil.createAutomationPolicy(policy);
            }
            status.put("sSTATUS", "o365.automation.policy.created");
        }
        catch (IllegalStateException e) {
            status.put("eSTATUS", e.getMessage());
        }
        catch (Exception e) {
            status.put("eSTATUS", "o365.automation.policy.not_created");
            e.printStackTrace();
        }
        try
        {
            JSONObject activity = new JSONObject();
            activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_AUTOMATION_POLICY);
            // Whether the audit records EDITED or ADDED follows the presence of
            // AUTOMATION_POLICY_ID, the same test that chose between update and create.
            activity.put("ACTIVITY_TYPE_ID", policy.has("AUTOMATION_POLICY_ID") ? HDTAuditHandler.EDITED : HDTAuditHandler.ADDED);
            activity.put("TARGET", policy.getString("FLOW_NAME"));
            JSONObject ac = Office365Handler.getAccountsCache(policy.getLong("O365_ACCOUNT_ID"));
            activity.put("O365_ACCOUNT_NAME", ac.getString("O365_ACCOUNT"));
            activity.put("STATUS", status.has("sSTATUS") ? "o365.common.text.success" : "o365.common.text.failure");
            HDTAuditHandler.updateHDDAudit(activity, false);
        }
        catch (Exception e)
        {
            CommonConstants.logger.log(Level.INFO, e.getMessage(), e);
        }
        
        
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
    }
    
    
    
    /**
     * Returns the automation policies for the current user, limited by the auth object's
     * delegatedAccounts. When the license lacks AUTOMATION and does not allow all services, the
     * empty branch skips the query. The client then receives only sSTATUS.
     */
    public ActionForward getAutomationPolicies(ActionMapping mapping,ActionForm actionform,HttpServletRequest request,HttpServletResponse response) throws Exception{
        
        JSONObject status = new JSONObject();
        try {
            Long userId =AuthUtil.getUserCredential().getUserId();
            JSONObject details = request.getParameter("DETAILS")!= null ? new JSONObject(request.getParameter("DETAILS")) : new JSONObject();
            HDTAuthObject hdtAuthObject = HDTAuthObject.getHDTAuthObject(userId);
            if (!LicenseManager.getInstance().allowAllServices && !LicenseManager.getInstance().moduleVsService.containsKey("AUTOMATION")) {
            } else {
                status = AutomationUtil.getAutomationPolicies(userId,details,hdtAuthObject.delegatedAccounts);
            }
            status.put("sSTATUS", "o365.automation.policy.created");
            
        }
        catch (Exception e) {
            status.put("eSTATUS", "o365.automation.policy.not_created");
            e.printStackTrace();
        }
        
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
    }
    
    /**
     * Returns the policy for AUTOMATION_POLICY_ID under the FLOW key, fetched with the current
     * user id. Long.valueOf throws when the parameter is missing or not numeric, which leads to
     * eSTATUS.
     */
    public ActionForward getAutomationPolicy(ActionMapping mapping,ActionForm actionform,HttpServletRequest request,HttpServletResponse response) throws Exception{
        
        JSONObject status = new JSONObject();
        try {
            Long userId = AuthUtil.getUserCredential().getUserId();
            Long policyId = Long.valueOf(request.getParameter("AUTOMATION_POLICY_ID"));
            status.put("FLOW", AutomationUtil.getAutomationPolicy(userId,policyId));
            status.put("sSTATUS", "o365.automation.policy.created ");
            
        }
        catch (Exception e) {
            status.put("eSTATUS", "o365.automation.policy.not_created");
            e.printStackTrace();
        }
        
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
    }
    
    public ActionForward runAutomationPolicy(ActionMapping mapping,ActionForm actionform,HttpServletRequest request,HttpServletResponse response) throws Exception{
        
        JSONObject status = new JSONObject();
        try {
            
            status.put("sSTATUS", "o365.automation.policy.created");
            
        }
        catch (Exception e) {
            status.put("eSTATUS", "o365.automation.policy.not_created");
            e.printStackTrace();
        }
        
        
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
    }
    
    /**
     * Deletes an automation policy and its flow, and needs both AUTOMATION_POLICY_ID and FLOW_ID.
     * Unlike most handlers here, both status values are messages resolved through the bundle, not
     * keys.
     */
    public ActionForward deletePolicy(ActionMapping mapping,ActionForm actionform,HttpServletRequest request,HttpServletResponse response) throws Exception{
        
        JSONObject status = new JSONObject();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(AuthUtil.getUserCredential().getUserId());
        JSONObject flowDetails = null;
        try {
            Long automationPolicyId = Long.valueOf(request.getParameter("AUTOMATION_POLICY_ID"));
            Long id = Long.valueOf(request.getParameter("FLOW_ID"));
            // The flow details are read before deletion, so the audit TARGET can still carry the
            // flow name after the records are gone.
            flowDetails = FlowUtil.getFlowDetails(id);
            AutomationUtil.deleteAutomationPolicy(automationPolicyId,id);
            status.put("sSTATUS", rb.getString("o365.automation.policy.deleted"));
            
        }
        catch (IllegalStateException e) {
            // The IllegalStateException message is treated as a bundle key and resolved for the
            // reply.
            status.put("eSTATUS", rb.getString(e.getMessage()));
        }
        catch (Exception e) {
            status.put("eSTATUS", rb.getString("o365.automation.policy.not_deleted"));
            e.printStackTrace();
        }
        try
        {
            JSONObject activity = new JSONObject();
            activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_AUTOMATION_POLICY);
            activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.DELETE_ACTIVITY);
            // TARGET is null when the flow lookup itself failed. This audit entry carries no
            // account name.
            activity.put("TARGET", flowDetails != null ? flowDetails.getString("FLOW_NAME") : null);
            activity.put("STATUS", status.has("sSTATUS") ? "o365.common.text.success" : "o365.common.text.failure");
            HDTAuditHandler.updateHDDAudit(activity, false);
        }
        catch (Exception e)
        {
            CommonConstants.logger.log(Level.INFO, e.getMessage(), e);
        }
        
        
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
    }
    
    /**
     * Enables or disables a flow. Boolean.valueOf accepts only "true", ignoring case, so any other
     * value, including a missing parameter, disables it. Flow details are read first so the audit
     * can name the flow.
     */
    public ActionForward enableDisablePolicy(ActionMapping mapping,ActionForm actionform,HttpServletRequest request,HttpServletResponse response) throws Exception{
        
        JSONObject status = new JSONObject();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(AuthUtil.getUserCredential().getUserId());
        JSONObject flowDetails = null;
        try {
            Long id = Long.valueOf(request.getParameter("FLOW_ID"));
            flowDetails = FlowUtil.getFlowDetails(id);
            Boolean isEnabled = Boolean.valueOf(request.getParameter("ENABLED"));
            FlowUtil.enableDisableFlow(id,isEnabled);
            if(isEnabled){
                status.put("sSTATUS", "o365.automation.policy.enabled");
            }else{
                status.put("sSTATUS", "o365.automation.policy.disabled");                
            }
        }
        catch (Exception e) {
            status.put("eSTATUS", "o365.automation.policy.enable_disable_failed");
            e.printStackTrace();
        }
        try
        {
            JSONObject activity = new JSONObject();
            activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_AUTOMATION_POLICY);
            // ENABLED is parsed again from the request, so the audit type is known even when the
            // try block failed before its own parse.
            activity.put("ACTIVITY_TYPE_ID", Boolean.valueOf(request.getParameter("ENABLED")) ? HDTAuditHandler.ENABLE : HDTAuditHandler.DISABLE);
            activity.put("TARGET", flowDetails != null ? flowDetails.getString("FLOW_NAME") : null);
            activity.put("STATUS", status.has("sSTATUS") ? "o365.common.text.success" : "o365.common.text.failure");
            HDTAuditHandler.updateHDDAudit(activity, false);
        }
        catch (Exception e)
        {
            CommonConstants.logger.log(Level.INFO, e.getMessage(), e);
        }
        
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
    }
    
    /**
     * Enables or disables an automation. Boolean.parseBoolean treats everything but "true",
     * ignoring case, as false. The automation is loaded before the toggle so its name and account
     * are available to the audit.
     */
    public ActionForward enableDisableAutomation(ActionMapping mapping, ActionForm actionform, HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {        
        JSONObject status = new JSONObject();
        Boolean isEnable = null;
        JSONObject automation = null;
        try {
            Long auotmationId = Long.parseLong(request.getParameter("AUTOMATION_ID"));
            isEnable = Boolean.parseBoolean(request.getParameter("ENABLED"));
            automation = AutomationUtil.getAutomation(auotmationId);
            AutomationUtil.enableDisableAutomation(auotmationId,isEnable);
            status.put("sSTATUS", isEnable ? "o365.automation.task.enabled" : "o365.automation.task.disabled");
        }
        catch (Exception e) {
            status.put("eSTATUS", "o365.automation.policy.not_created");
            e.printStackTrace();
        }
        try
        {
            JSONObject activity = new JSONObject();
            activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_AUTOMATION);
            // If parsing AUTOMATION_ID fails first, isEnable is still null here and unboxing it
            // throws. The catch below only logs, so no audit entry is written in that case.
            activity.put("ACTIVITY_TYPE_ID", isEnable ? HDTAuditHandler.ENABLE : HDTAuditHandler.DISABLE);
            activity.put("TARGET", automation != null ? automation.optString("AUTOMATION_NAME") : null);
            // optString returns an empty string when the automation record has no O365_ACCOUNT
            // field, so the audit still gets a value.
            activity.put("O365_ACCOUNT_NAME", automation != null ? automation.optString("O365_ACCOUNT") : null);
            activity.put("STATUS", status.has("sSTATUS") ? "o365.common.text.success" : "o365.common.text.failure");
            HDTAuditHandler.updateHDDAudit(activity, false);
        }
        catch (Exception e)
        {
            CommonConstants.logger.log(Level.INFO, e.getMessage(), e);
        }
                
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
    }
    
    /**
     * Deletes an automation by AUTOMATION_ID. The record is read first so the audit can keep its
     * name and account after deletion. A failed read or delete leaves automation null or sets
     * eSTATUS, and the audit then records failure.
     */
    public ActionForward deleteAutomation(ActionMapping mapping, ActionForm actionform, HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {        
        JSONObject status = new JSONObject();
        JSONObject automation = null;
        try {
            Long automationId = Long.parseLong(request.getParameter("AUTOMATION_ID"));
            automation = AutomationUtil.getAutomation(automationId);
            AutomationUtil.deleteAutomation(automationId);
            status.put("sSTATUS", "o365.automation.task.deleted");
        }
        catch (Exception e) {
            status.put("eSTATUS", "o365.automation.task.not_deleted");
            e.printStackTrace();
        }
        try
        {
            JSONObject activity = new JSONObject();
            activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_AUTOMATION);
            activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.DELETE_ACTIVITY);
            activity.put("TARGET", automation != null ? automation.optString("AUTOMATION_NAME") : null);
            activity.put("O365_ACCOUNT_NAME", automation != null ? automation.optString("O365_ACCOUNT") : null);
            activity.put("STATUS", status.has("sSTATUS") ? "o365.common.text.success" : "o365.common.text.failure");
            HDTAuditHandler.updateHDDAudit(activity, false);
        }
        catch (Exception e)
        {
            CommonConstants.logger.log(Level.INFO, e.getMessage(), e);
        }
                
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
    }
    
    /**
     * Builds UI component data for one report inside a task or policy. When DATA_SOURCE_CONFIG_ID
     * is given, data-source constraints go into status first. That status is then passed to
     * SchedulerUtil.getUIComponents, whose return value replaces it. TASK_POLICY_ID,
     * O365_ACCOUNT_ID and REPORT_ID are parsed with Long.parseLong, so a missing one throws.
     * DELEGATED_VTS lists what the auth object grants for the account and the task or tasks.
     */
    public ActionForward getReportComponents(ActionMapping mapping,ActionForm actionform,HttpServletRequest request,HttpServletResponse response) throws Exception{
        
        JSONObject status = new JSONObject();
        try {
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(AuthUtil.getUserCredential().getUserId());
            if(request.getParameter("DATA_SOURCE_CONFIG_ID") != null){
                // This must run before getUIComponents, because that call receives the
                // constraints-filled status and returns the object used from then on.
                status = DataSourceUtil.getDataSourceConstraints(Long.parseLong(request.getParameter("DATA_SOURCE_CONFIG_ID")),status,rb);
            }            
            Long taskId = Long.parseLong(request.getParameter("TASK_POLICY_ID"));
            Boolean isPolicy = Boolean.parseBoolean(request.getParameter("IS_POLICY"));
            Long accountId = Long.parseLong(request.getParameter("O365_ACCOUNT_ID"));
            status = SchedulerUtil.getUIComponents(AuthUtil.getUserCredential().getUserId(), Long.parseLong(request.getParameter("REPORT_ID")), status);     
            HashSet delegatedVts = new HashSet();
            HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
            // For a policy, TASK_POLICY_ID is an AUTOMATION_POLICY_ID. Its FLOW_ID is read from
            // O365AutomationPolicies and expanded into the flow's task ids.
            if(isPolicy){
                Long flowId = (Long)CommonUtil.getPersistenceLite().get("O365AutomationPolicies", new Criteria(Column.getColumn("O365AutomationPolicies", "AUTOMATION_POLICY_ID"), taskId, QueryConstants.EQUAL)).getFirstRow("O365AutomationPolicies").get("FLOW_ID");
                ArrayList<Long> taskIds = AutomationUtil.getTasks(flowId);
                // The union goes into a HashSet, so an entry granted for two tasks of the same
                // policy appears once. For example, {a,b} and {b,c} give {a,b,c}.
                for(Long o:taskIds){
                    delegatedVts.addAll(authObject.getAccountsVTsTasks(accountId, o));
                }
            }else{
                delegatedVts = authObject.getAccountsVTsTasks(accountId, taskId);
            }
            status.put("DELEGATED_VTS", CollectionUtil.hashsetToJSONArray(delegatedVts));
            status.put("sSTATUS", "o365.automation.policy.created");
            
        }
        catch (Exception e) {
            // Keeps any component data gathered before the failure and adds eSTATUS to it. A fresh
            // object is created only when status has become null.
            status = status != null ? status : new JSONObject();
            status.put("eSTATUS", "o365.automation.policy.not_created");
            e.printStackTrace();
        }
        
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
    }

    /**
     * Reports whether AUTOMATION is licensed, under the LICENSE_STATUS key. The inner object stays
     * empty when all services are allowed or AUTOMATION is in moduleVsService. Otherwise the
     * license manager's error object for AUTOMATION supplies the message and promotion fields. On
     * any exception the response is an empty object with no LICENSE_STATUS.
     */
    public ActionForward getLicenseStatus(ActionMapping mapping, ActionForm actionform, HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        JSONObject licStatus = new JSONObject();
        try
        {
            JSONObject status = new JSONObject();
            ADSResourceBundle rb = HDTAuthHandler
                    .getDefaultADSResourceBundle(AuthUtil.getUserCredential().getUserId());
            if (LicenseManager.getInstance().allowAllServices) {

            } else {
                HashMap<String, HashSet<String>> moduleVsServices = LicenseManager.getInstance().moduleVsService;
                if (!moduleVsServices.containsKey("AUTOMATION")) {
                    JSONObject errorObject = LicenseManager.getInstance().getErrorObject("AUTOMATION", "PROFESSIONAL", "ALL");
                    // optString with a null default returns null when ERROR_MESSAGE is absent. No
                    // license fields are added then, and LICENSE_STATUS stays empty.
                    if (errorObject.optString("ERROR_MESSAGE", null) != null
                            && (!moduleVsServices.containsKey("AUTOMATION"))) {
                        // handleGetObject fills the message with the current licenseName as its
                        // single argument.
                        status.put("lSTATUS", rb.handleGetObject(errorObject.getString("ERROR_MESSAGE"),new String[]{LicenseManager.getInstance().licenseName}));
                        status.put("PROMOTION_URL", errorObject.getString("PROMOTION_URL"));
                        status.put("PROMOTION_TEXT", errorObject.getString("PROMOTION_TEXT"));
                    }
                }
            }
            licStatus.put("LICENSE_STATUS", status);
        }
        catch (Exception e)
        {
            CommonConstants.logger.log(Level.INFO,e.getMessage(), e);
        }
        CommonUtil.setResponseText(response, licStatus.toString());
        return mapping.findForward(null);

    }
}
