/*
 * Struts dispatch actions behind the scheduled-reports admin screen. They list the signed-in
 * user's schedules, build the data for the add-schedule form, return a report's input fields, and
 * add, edit, delete, enable or run schedules. The user id comes from AuthUtil and is passed to
 * ScheduleReportsHandler along with the request data; runNow passes only a schedule id.
 * getReportDetails does most of the work, joining the report menu, license limits, delegation
 * data, account list and saved reports into one JSON object. Mutating methods reply with an
 * sSTATUS or eSTATUS object. Read methods write the handler's JSON, and all of them except
 * getReportInputs write nothing when they fail.
 */
package com.calvodex.o365.client.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.admin.ScheduleReportsHandler;
import com.calvodex.o365.server.common.TabHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.config.ReportConfiguration;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.scheduler.ScheduleReportsTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleReports extends DispatchAction
{
    /**
     * Built from the install location with backslash separators; getReportDetails resolves it with
     * getCanonicalPath before offering it as the default FILE_STORAGE_PATH.
     */
    private static final String DEFAULT_FILE_STORAGE_LOCATION = ProductHandler.INSTALL_LOCATION+ "\\webapps\\o365\\schedule-reports";
    //==========ACTION MODULES STARTS======================
    //========== Scheduler Functions Start =================
    public ActionForward getSchedulers(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception
    {
        try
        {
            Long userId = AuthUtil.getUserCredential().getUserId();
            JSONArray schedulers = ScheduleReportsHandler.getSchedulers(userId);
            // A null from the handler becomes an empty array, so every successful call gives the
            // client a SCHEDULERS key.
            if(schedulers==null)
            {
                schedulers = new JSONArray();
            }
            JSONObject obj = new JSONObject();
            obj.put("SCHEDULERS",schedulers);
            CommonUtil.setResponseText(httpServletResponse,obj.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return actionMapping.findForward(null);
    }

    public ActionForward getReportDetails(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception
    {
        try
        {
            HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
            Long userId = AuthUtil.getUserCredential().getUserId();
            ADSResourceBundle resourceBundle = HDTAuthHandler.getDefaultADSResourceBundle();

            JSONObject timePeriods = ScheduleReportsHandler.getScheduleTimePeriods();
            JSONArray o365Accounts = new JSONArray();
            JSONArray reports = new JSONArray();
            JSONArray allReports = new JSONArray();
            JSONArray tempArr = null;
            // CHILD_MENUS of the user's report menu is the source of the report list. If the menu
            // is null or lacks that key, tempArr stays null, the loop below runs zero times, and
            // reports and allReports stay empty.
            JSONObject reportLhs = TabHandler.getReportLHS(userId);                                                     //gets report list starts

            if(reportLhs != null && reportLhs.has("CHILD_MENUS"))
            {
                tempArr = reportLhs.getJSONArray("CHILD_MENUS");
            }
            HashSet supportedReports = null;
            // supportedReports stays null, which means no filtering, unless the license is a
            // non-product one without allowAllServices. In that case only ids found in
            // ReportsActionHandler.supportedReports() pass.
            if(LicenseManager.getInstance().nonProductLicense && !(LicenseManager.getInstance().allowAllServices)){

                    supportedReports=  ReportsActionHandler.supportedReports();
            }
            for(int i=0;tempArr !=null && i<tempArr.length();i++)
            {
                JSONObject tempObj = tempArr.getJSONObject(i);
                if(tempObj.has("REPORT_ID"))
                {
                    // Menu entries without REPORT_ID are skipped. The contains check uses a boxed
                    // Long, so the raw set must hold Long values for an id to match.
                    if(supportedReports==null || supportedReports.contains(tempObj.getLong("REPORT_ID")))
                    {
                        JSONObject report = new JSONObject();
                        report.put("SERVER_VALUE", tempObj.getLong("REPORT_ID"));
                        // MENU_DISPLAY_NAME is used as a resource key for the display text, while
                        // SERVER_VALUE keeps the numeric report id.
                        report.put("CLIENT_VALUE",resourceBundle.getString(tempObj.getString("MENU_DISPLAY_NAME")));
                        reports.put(report);
                        allReports.put(tempObj.getLong("REPORT_ID"));
                    }
                }
            }                                                                                                           //gets report list ends

            // Maps each account id, as a string, to the report ids it may schedule. With
            // superAdminAccounts {5}, allReports [101,102] and reportsVsAccountIds {103:[5,7]},
            // the result is {"5":[101,102,103],"7":[103]}.
            JSONObject accountVsReports = new JSONObject();                                                             //get accounts vs report id map starts

            HashSet<Long> account = authObject.superAdminAccounts;
            for(Long accId : account)
            {
                // Each super admin account gets its own copy of allReports, made by reparsing its
                // string. Without the copy, an id appended below for one account would appear
                // under every super admin account.
                accountVsReports.put(accId.toString(),new JSONArray(allReports.toString()));
            }
            if (authObject.reportsVsAccountIds!=null)
            {
                // Delegated reports are appended per account, or start a new array for an account
                // not yet in the map. Each map value must be a Collection of Long. There is no
                // duplicate check, so an id already in a super admin's copy is added again.
                ArrayList<Long> reportsList = new ArrayList<Long>(authObject.reportsVsAccountIds.keySet());
                for(Long reportId : reportsList)
                {
                    ArrayList<Long> accounts = new ArrayList((Collection) authObject.reportsVsAccountIds.get(reportId));
                    for( Long accId : accounts)
                    {
                        if(accountVsReports.has(accId.toString()))
                        {
                            accountVsReports.getJSONArray(accId.toString()).put(reportId);
                        }
                        else
                        {
                            accountVsReports.put(accId.toString(),new JSONArray().put(reportId));
                        }
                    }
                }
            }                                                                                                            //get accounts vs report id map ends

            // Unlike the menu array above, this array is used without a null check, so getAccounts
            // must return an array for the method to reach its reply.
            tempArr = Office365Handler.getAccounts();
            for(int i=0;i<tempArr.length();i++)                                                                         //get account list starts
            {
                JSONObject tempObj = tempArr.getJSONObject(i);
                if(tempObj.has("O365_ACCOUNT_ID"))
                {
                    // An account is listed only if the map has an entry for its id, unless a "-1"
                    // key exists, in which case every account with an id is listed. In the example
                    // above, only accounts 5 and 7 would be listed. Here "-1" can only come from
                    // the two steps above; the saved reports are added under "-1" afterwards, and
                    // moving that step earlier would list every account.
                    if(accountVsReports.has(tempObj.getString("O365_ACCOUNT_ID")) || accountVsReports.has("-1"))
                    {
                        JSONObject accounts = new JSONObject();
                        // The account name goes through getString like the report names, while the
                        // numeric O365_ACCOUNT_ID is the value the client sends back.
                        accounts.put("CLIENT_VALUE",resourceBundle.getString(tempObj.getString("O365_ACCOUNT")));
                        accounts.put("SERVER_VALUE",tempObj.getLong("O365_ACCOUNT_ID"));
                        o365Accounts.put(accounts);
                    }
                }
            }                                                                                                           //get account list ends

            HashSet<Long> userSpecifiedReports = ReportHandler.userSavedReports(userId);
            // Reports the user has saved are filed under the "-1" key and appended to whatever
            // "-1" already holds from the delegation data.
            for(Long reportId : userSpecifiedReports)
            {
                if(accountVsReports.has("-1"))
                {
                    accountVsReports.getJSONArray("-1").put(reportId);
                }
                else
                {
                    accountVsReports.put("-1",new JSONArray().put(reportId));
                }
            }

            // Defaults that pre-fill a new schedule. All are fixed values apart from the localized
            // mail subject and content and the canonical storage path.
            JSONObject schedulerDetails = new JSONObject();                                                             //default add schedule values starts
            schedulerDetails.put("FILE_STORAGE_PATH",new File(DEFAULT_FILE_STORAGE_LOCATION).getCanonicalPath());
            schedulerDetails.put("MAIL_SUBJECT",resourceBundle.getString("o365.admin.sch_rep.message_stgs.mail_subject"));
            schedulerDetails.put("MAIL_CONTENT",resourceBundle.getString("o365.admin.sch_rep.message_stgs.mail_content"));
            schedulerDetails.put("SENDING_OPTIONS","ATTACHMENT");
            schedulerDetails.put("COMPRESS_FILE",false);
            schedulerDetails.put("DONT_SEND_EMPTY_REPORTS",true);                                                      //default add schedule values ends

            JSONObject obj = new JSONObject();
            obj.put("SCHEDULER_DETAILS",schedulerDetails);
            obj.put("TIME_PERIODS",timePeriods);
            obj.put("O365_ACCOUNTS",o365Accounts);
            obj.put("REPORTS",reports);
            // DELEGATED_REPORTS carries the account-to-report-id map built above, including any
            // "-1" entry, so the client can narrow the report choice per selected account.
            obj.put("DELEGATED_REPORTS",accountVsReports);
            CommonUtil.setResponseText(httpServletResponse,obj.toString());
        }
        catch(Exception e)
        {
            // Any failure leaves the response without a body, for example a null
            // superAdminAccounts, which stops the loop over it.
            e.printStackTrace();
        }
        return actionMapping.findForward(null);
    }

    public ActionForward getReportInputs(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
    {
        JSONArray reportInputs = new JSONArray();
        try
        {
            String report_id = httpServletRequest.getParameter("REPORT_ID");
            // A missing or empty REPORT_ID skips the lookup and the reply is []. A non-numeric one
            // throws in parseLong, is caught, and also gives [].
            if(report_id != null && !report_id.equals(""))
            {
                Long reportId = Long.parseLong(report_id);
                reportInputs = ReportConfiguration.getUIComponents(reportId,true);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        CommonUtil.setResponseText(httpServletResponse,reportInputs.toString());
        return actionMapping.findForward(null);
    }

    /**
     * Adds a schedule from the SCHEDULE_PROPS request parameter; updateScheduler also goes through here.
     */
    public ActionForward addScheduler(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception
    {
        JSONObject status = new JSONObject();
        ADSResourceBundle resourceBundle = HDTAuthHandler.getDefaultADSResourceBundle();
        try
        {
            Long userId = AuthUtil.getUserCredential().getUserId();
            JSONObject scheduleProps = new JSONObject(httpServletRequest.getParameter("SCHEDULE_PROPS"));
            ScheduleReportsHandler.addScheduler(userId,scheduleProps);
            status.put("sSTATUS",resourceBundle.getString("o365.admin.sch_rep.sch_added_success"));
        }
        catch (Exception e)
        {
            // The raw exception message is sent rather than a localized text. If that message is
            // null, org.json's put removes the key, and the client gets {} with neither status
            // key.
            status.put("eSTATUS",e.getMessage());
            e.printStackTrace();
        }
        CommonUtil.setResponseText(httpServletResponse,status.toString());
        return actionMapping.findForward(null);
    }

    public ActionForward updateScheduler(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception
    {
        // Behaves exactly like addScheduler: the same user id and SCHEDULE_PROPS reach
        // ScheduleReportsHandler.addScheduler, and the reply uses the "added" text. Anything that
        // makes this an update has to be carried inside SCHEDULE_PROPS.
        return addScheduler(actionMapping,actionForm,httpServletRequest,httpServletResponse);
    }

    public ActionForward editScheduler(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
    {
        try
        {
            Long userId = AuthUtil.getUserCredential().getUserId();
            // A missing or non-numeric SCHEDULE_ID throws in parseLong. The catch prints it, and
            // no body is written.
            Long scheduleId = Long.parseLong(httpServletRequest.getParameter("SCHEDULE_ID"));
            JSONObject schedulerDetails = ScheduleReportsHandler.getSchedulerDetails(userId, scheduleId);
            CommonUtil.setResponseText(httpServletResponse,schedulerDetails.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return actionMapping.findForward(null);
    }

    public ActionForward deleteScheduler(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception
    {
        JSONObject status = new JSONObject();
        ADSResourceBundle resourceBundle = HDTAuthHandler.getDefaultADSResourceBundle();
        try
        {
            Long userId = AuthUtil.getUserCredential().getUserId();
            // A bad SCHEDULE_ID and a handler failure both end in the same failed_del_sch text.
            Long scheduleId = Long.parseLong(httpServletRequest.getParameter("SCHEDULE_ID"));
            ScheduleReportsHandler.deleteScheduler(userId, scheduleId);
            status.put("sSTATUS",resourceBundle.getString("o365.admin.sch_rep.sch_del_success"));
        }
        catch (Exception e)
        {
            status.put("eSTATUS",resourceBundle.getString("o365.admin.sch_rep.failed_del_sch"));
            e.printStackTrace();
        }
        CommonUtil.setResponseText(httpServletResponse,status.toString());
        return actionMapping.findForward(null);
    }

    public ActionForward changeStatus(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception
    {
        JSONObject status = new JSONObject();
        ADSResourceBundle resourceBundle = HDTAuthHandler.getDefaultADSResourceBundle();
        try
        {
            Long userId = AuthUtil.getUserCredential().getUserId();
            Long scheduleId = Long.parseLong(httpServletRequest.getParameter("SCHEDULE_ID"));
            // ADMIN_STATUS is passed on as the raw string received; which values are accepted is
            // decided by ScheduleReportsHandler.changeStatus.
            String adminStatus = httpServletRequest.getParameter("ADMIN_STATUS");
            ScheduleReportsHandler.changeStatus(userId, scheduleId, adminStatus);
            status.put("sSTATUS",resourceBundle.getString("o365.admin.sch_rep.success_changed_sch_status"));
        }
        catch (Exception e)
        {
            status.put("eSTATUS",resourceBundle.getString("o365.admin.sch_rep.failed_to_change_status"));
            e.printStackTrace();
        }
        CommonUtil.setResponseText(httpServletResponse,status.toString());
        return actionMapping.findForward(null);
    }

    public ActionForward runNow(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception
    {
        JSONObject status = new JSONObject();
        ADSResourceBundle resourceBundle = HDTAuthHandler.getDefaultADSResourceBundle();
        try
        {
            // Only the schedule id is read here; unlike the other schedule operations, no user id
            // is read or passed on.
            Long scheduleId = Long.parseLong(httpServletRequest.getParameter("SCHEDULE_ID"));
            ScheduleReportsTask.runNow(scheduleId);
            status.put("sSTATUS",resourceBundle.getString("o365.admin.sch_rep.run_now.task.scheduled_and_sent_success"));
        }
        catch (Exception e)
        {
            // The exception message is used as a resource key. When there is no message, the
            // from_std_err key is looked up instead.
            status.put("eSTATUS",resourceBundle.getString((e.getMessage() != null) ? e.getMessage() : "o365.native.exception.from_std_err"));
            e.printStackTrace();
        }
        CommonUtil.setResponseText(httpServletResponse,status.toString());
        return actionMapping.findForward(null);
    }
    //========== Scheduler Functions End ===================
    //===========ACTION MODULES ENDS=======================
}
