/*
 * Struts dispatch actions for the scheduled-report screens: each method reads request parameters,
 * calls a ScheduleHandler or related handler method, and writes JSON or file content straight to
 * the response instead of rendering a view, returning the forward for a null name. The copy,
 * share, add/update and run-now actions build a status object holding sSTATUS with a localized
 * success text or eSTATUS with an error. Copy and add/update then record the outcome in the
 * schedule audit log. Apart from downloadReports, a failed action is only logged, so the client
 * gets an empty body.
 */
package com.calvodex.o365.client.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.TableSetterHandler;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.scheduler.ScheduleHandler;
import com.calvodex.o365.server.scheduler.tasks.ScheduleReportsTask;

import java.io.File;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleReports extends DispatchAction {

    /**
     * Default export folder that getScheduleBasicDetails offers to new schedules, after resolving
     * it with getCanonicalPath; it is the install location with a backslash and a fixed folder
     * name appended.
     */
    private static final String DEFAULT_FILE_STORAGE_LOCATION = ProductHandler.INSTALL_LOCATION + "\\omp-schedule-reports";
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Returns one page of either the schedule list or the run history for the current user and
     * MODULE; when COLUMN_CHANGED is true it first saves the user's column choice, so the fetch
     * that follows already uses the new layout.
     */
    public ActionForward getSchedulers(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {

            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();

            // MODULE must be an integer; a missing or non-numeric value throws here, and the
            // request ends with only a log entry.
            Integer type = Integer.parseInt(request.getParameter("MODULE"));
            Long userId = AuthUtil.getUserCredential().getUserId();
            Boolean columnChanged = Boolean.parseBoolean(request.getParameter("COLUMN_CHANGED"));
            if (columnChanged) {
                // ALL_COLUMNS is used when present, otherwise SELECTED_COLUMNS; either must be
                // JSON array text or a JSONException aborts the request.
                JSONArray colDets = request.getParameter("ALL_COLUMNS") != null ? new JSONArray(request.getParameter("ALL_COLUMNS")) : new JSONArray(request.getParameter("SELECTED_COLUMNS"));
                // Only SCHEDULER_TYPE equal to SchedulerHistory, ignoring case, saves against the
                // SCHEDULE_HISTORY table; every other value saves against SCHEDULE_LIST.
                Long tableId = TableSetterHandler.getTableIDFromName(request.getParameter("SCHEDULER_TYPE").equalsIgnoreCase("SchedulerHistory") ? "SCHEDULE_HISTORY" : "SCHEDULE_LIST");
                TableSetterHandler.saveColumnConfigurationForUser(userId, tableId, colDets);
            }
            JSONObject schedulers;
            // Turns the client's pattern letters into Java date-pattern letters, e.g. dddd, DD MMM
            // YYYY becomes EEEE, DD MMM YYYY and then EEEE, dd MMM YYYY, since every D is lowered
            // to d; this undoes the DATE_FORMAT conversion sent by getScheduleBasicDetails.
            String dateFormat = request.getParameter("DATE_FORMAT").replace("dddd", "EEEE").replace("D", "d");
            // Only SchedulerList, ignoring case, reads the list; any other SCHEDULER_TYPE reads
            // the history, and both calls receive the raw column lists and time settings
            // unchanged.
            if (request.getParameter("SCHEDULER_TYPE").equalsIgnoreCase("SchedulerList")) {
                schedulers = ScheduleHandler.getSchedulerListDetails(userId, type, request.getParameter("NAV_DETAILS"), columnChanged, request.getParameter("SELECTED_COLUMNS"), request.getParameter("AVAILABLE_COLUMNS"),rb, dateFormat,  request.getParameter("TIME_FORMAT"),  request.getParameter("TIME_ZONE"));
            } else {
                schedulers = ScheduleHandler.getSchedulerHistoryDetails(userId, type, request.getParameter("NAV_DETAILS"), columnChanged, request.getParameter("SELECTED_COLUMNS"), request.getParameter("AVAILABLE_COLUMNS"),rb, dateFormat,  request.getParameter("TIME_FORMAT"),  request.getParameter("TIME_ZONE"));
            }
            CommonUtil.setResponseText(response, schedulers.toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception on fetching " + request.getParameter("SCHEDULER_TYPE") + " Exception Message=" + e.getMessage(), e);
        }
        return mapping.findForward(null);
    }

    /**
     * Returns the details of one history entry identified by AUDIT_ID, paged by NAVIGATION, for
     * the given MODULE.
     */
    public ActionForward getScheduleHistoryDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            JSONObject schedulers = ScheduleHandler.getSharedHistoryDetails(Long.parseLong(request.getParameter("AUDIT_ID")), request.getParameter("NAVIGATION"), rb, request.getParameter("MODULE"));
            // A null result is sent as an empty object, so the success path always yields
            // parseable JSON.
            if (schedulers == null) {
                schedulers = new JSONObject();
            }
            CommonUtil.setResponseText(response, schedulers.toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception on fetching Success Failure Details for popup Exception Message=" + e.getMessage(), e);
        }
        return mapping.findForward(null);
    }

    /**
     * Copies SCHEDULE_ID under SCHEDULE_NAME; the inner try turns any copy failure into eSTATUS so
     * the audit entry below is still written, marked successful only when sSTATUS was set.
     */
    public ActionForward copyScheduler(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        JSONObject status = new JSONObject();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        try {
            try {
                ScheduleHandler.copyScheduler(Long.parseLong(request.getParameter("SCHEDULE_ID")), request.getParameter("SCHEDULE_NAME"), Integer.parseInt(request.getParameter("MODULE")));
                status.put("sSTATUS", rb.getString("o365.admin.sch_rep.sch_copied_success"));
            } catch (Exception e) {
                // The exception message is used as a resource key, so a handler that throws with a
                // bundle key gets it localized; a null message falls back to a generic key.
                status.put("eSTATUS", rb.getString((e.getMessage() != null) ? e.getMessage() : "o365.native.exception.from_std_err"));
                logger.log(Level.SEVERE, "Exception on copying Schedule for ScheduleId:" + request.getParameter("SCHEDULE_ID"), e);
            }
            // ACTIVITY_DETAILS must be JSON object text; if parsing fails, the outer catch logs it
            // and neither the audit entry nor the response is written.
            ScheduleHandler.updateScheduleLog(new JSONObject(request.getParameter("ACTIVITY_DETAILS")), HDTAuditHandler.COPIED, status.has("sSTATUS"), Integer.parseInt(request.getParameter("MODULE")),rb);
            CommonUtil.setResponseText(response, status.toString());
        } catch (JSONException ex) {
            logger.log(Level.SEVERE, "JSONException on copying Schedule for ScheduleId:" + request.getParameter("SCHEDULE_ID"), ex);
        }
        return mapping.findForward(null);
    }

    /**
     * Shares SCHEDULE_ID according to SHARE_CRIT and SHARE_IDS, both passed on as raw strings;
     * unlike copyScheduler, no audit entry is written.
     */
    public ActionForward shareScheduler(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        JSONObject status = new JSONObject();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        try {
            try {
                String shareCrit = request.getParameter("SHARE_CRIT");
                ScheduleHandler.updateShareSchedule(Long.parseLong(request.getParameter("SCHEDULE_ID")), shareCrit, request.getParameter("SHARE_IDS"), rb, Integer.parseInt(request.getParameter("MODULE")));
                status.put("sSTATUS", rb.getString("o365.admin.sch_rep.sch_shared_success"));
            } catch (Exception e) {
                // The raw exception message is sent, not looked up in the bundle as in
                // copyScheduler and runNow; with a null message org.json's put removes the key,
                // leaving an empty object.
                status.put("eSTATUS", e.getMessage());
                logger.log(Level.SEVERE, "Exception on sharing Schedule for ScheduleId:" + request.getParameter("SCHEDULE_ID") + " with Criteria " + request.getParameter("SHARE_CRIT") + "Exception Message=" + e.getMessage(), e);
            }
            CommonUtil.setResponseText(response, status.toString());
        } catch (JSONException ex) {
            logger.log(Level.SEVERE, "JSONException on copying Schedule for ScheduleId:" + request.getParameter("SCHEDULE_ID"), ex);
        }
        return mapping.findForward(null);
    }

    /**
     * Builds the schedule menu for TAB_NAME and forwards only SCH_MENU, DELEGATED_ACTIONS and
     * ACTION_VTS; if any of the three is missing from the handler result, org.json throws and the
     * request ends with a log entry.
     */
    public ActionForward getReportDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            Long userId = AuthUtil.getUserCredential().getUserId();
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();

            JSONObject schMenu = ScheduleHandler.getScheduleMenu(userId, Integer.parseInt(request.getParameter("TAB_NAME")), rb);
            JSONObject obj = new JSONObject();
            obj.put("SCH_MENU", schMenu.getJSONArray("SCH_MENU"));
            obj.put("DELEGATED_ACTIONS", schMenu.getJSONObject("DELEGATED_ACTIONS"));
            obj.put("ACTION_VTS", schMenu.get("ACTION_VTS"));

            CommonUtil.setResponseText(response, obj.toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception on fetching Schedule details for schedule creation and deletion Exception Message=" + e.getMessage(), e);
        }
        return mapping.findForward(null);
    }

    /**
     * Lists technicians for MODULE as seen by the current user, paged by NAVIGATION, and writes
     * the handler result unchanged.
     */
    public ActionForward shareSchedulerTechnicians(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            Long userId = AuthUtil.getUserCredential().getUserId();
            JSONObject obj = ScheduleHandler.getSchedulerTechnicians(userId, request.getParameter("NAVIGATION"), Integer.parseInt(request.getParameter("MODULE")));
            CommonUtil.setResponseText(response, obj.toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception on fetching list of technician with schedule reports persmission Exception Message=" + e.getMessage(), e);
        }
        return mapping.findForward(null);
    }

    /**
     * Returns whom SCHEDULE_ID is shared with in MODULE, written exactly as the handler builds it.
     */
    public ActionForward getSharedUsers(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject obj = ScheduleHandler.getSharedUsers(Long.parseLong(request.getParameter("SCHEDULE_ID")), Integer.parseInt(request.getParameter("MODULE")));
            CommonUtil.setResponseText(response, obj.toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception on fetching  Schedule Shared Users for ScheduleId:" + request.getParameter("SCHEDULE_ID") + " Exception Message=" + e.getMessage(), e);
        }
        return mapping.findForward(null);
    }

    /**
     * Creates or updates a schedule from the SCHEDULE_PROPS JSON; whether SCHEDULE_ID appears
     * inside that JSON, not in the request parameters, decides between the update message with an
     * EDITED audit entry and the added message with an ADDED entry.
     */
    public ActionForward addScheduler(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        JSONObject status = new JSONObject();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        try {
            // Parsed before the inner try, so malformed SCHEDULE_PROPS goes to the outer catch:
            // nothing is saved, audited or written back.
            JSONObject scheduleProps = new JSONObject(request.getParameter("SCHEDULE_PROPS"));
            try {
                Long userId = AuthUtil.getUserCredential().getUserId();
                ScheduleHandler.addScheduler(userId, scheduleProps);
                status.put("sSTATUS", rb.getString("o365.admin.sch_rep." + (scheduleProps.has("SCHEDULE_ID") ? "sch_update_success" : "sch_added_success")));
            } catch (Exception e) {
                status.put("eSTATUS", e.getMessage());
                logger.log(Level.SEVERE, "Exception on fetching  Schedule Shared Users for ScheduleId:" + request.getParameter("SCHEDULE_ID") + " Exception Message=" + e.getMessage(), e);
            }
            // optJSONObject yields null for a missing or non-object ACTIVITY_DETAILS instead of
            // throwing, so the log call still runs.
            ScheduleHandler.updateScheduleLog(scheduleProps.optJSONObject("ACTIVITY_DETAILS"), scheduleProps.has("SCHEDULE_ID") ? HDTAuditHandler.EDITED : HDTAuditHandler.ADDED, status.has("sSTATUS"), Integer.parseInt(request.getParameter("MODULE")),rb);
            CommonUtil.setResponseText(response, status.toString());
        } catch (JSONException exception) {
            logger.log(Level.SEVERE, "JSONException on on adding Schedule for ScheduleId:" + request.getParameter("SCHEDULE_ID"), exception);
        }
        return mapping.findForward(null);
    }

    /**
     * Handled exactly as addScheduler; whether it edits or adds still depends on SCHEDULE_ID
     * inside SCHEDULE_PROPS.
     */
    public ActionForward updateScheduler(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        return addScheduler(mapping, form, request, response);
    }

    /**
     * Returns the stored details of SCHEDULE_ID in MODULE as JSON; a non-numeric id fails the
     * parse and only a log entry results.
     */
    public ActionForward editScheduler(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            Long scheduleId = Long.parseLong(request.getParameter("SCHEDULE_ID"));
            JSONObject schedulerDetails = ScheduleHandler.getSchedulerDetails(Integer.parseInt(request.getParameter("MODULE")), scheduleId);
            CommonUtil.setResponseText(response, schedulerDetails.toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception on fetching existing ScheduleData for ScheduleId " + request.getParameter("SCHEDULE_ID"), e);
        }
        return mapping.findForward(null);
    }

    public ActionForward manageActions(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            // SCHEDULE_IDS must be JSON array text; ADMIN_STATUS selects the action, and the
            // handler's status object is written back unchanged.
            JSONObject status = ScheduleHandler.manageActions(request.getParameter("ADMIN_STATUS"), new JSONArray(request.getParameter("SCHEDULE_IDS")), Integer.parseInt(request.getParameter("MODULE")), rb);
            CommonUtil.setResponseText(response, status.toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception on ManageActions(" + request.getParameter("ADMIN_STATUS") + ") existing ScheduleData for ScheduleIds " + request.getParameter("SCHEDULE_IDS"), e);
        }
        return mapping.findForward(null);
    }

    /**
     * Starts an immediate run of SCHEDULE_ID through the report task; errors are localized as in
     * copyScheduler, but no audit entry is written.
     */
    public ActionForward runNow(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        JSONObject status = new JSONObject();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        try {
            try {
                Long scheduleId = Long.parseLong(request.getParameter("SCHEDULE_ID"));
                ScheduleReportsTask.runNow(scheduleId);
                status.put("sSTATUS", rb.getString("o365.admin.sch_rep.run_now.task.scheduled_and_sent_success"));
            } catch (Exception e) {
                status.put("eSTATUS", rb.getString((e.getMessage() != null) ? e.getMessage() : "o365.native.exception.from_std_err"));
                logger.log(Level.SEVERE, "Exception on Manual Schedule Run for ScheduleId:" + request.getParameter("SCHEDULE_ID"), e);
            }
            CommonUtil.setResponseText(response, status.toString());
        } catch (JSONException ex) {
            logger.log(Level.SEVERE, "JSONException on Manual Schedule Run for ScheduleId:" + request.getParameter("SCHEDULE_ID"), ex);
        }
        return mapping.findForward(null);
    }

    /**
     * Supplies defaults for a new schedule: the accounts usable in TAB_NAME, time-period choices
     * in the bundle's locale, default mail, storage and sending options, the user's date and time
     * settings, and the licence status.
     */
    public ActionForward getScheduleBasicDetails(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONArray o365Accounts = new JSONArray();
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            JSONObject timePeriods = SchedulerUtil.getScheduleTimePeriods(rb.getLocale());
            Long userId = AuthUtil.getUserCredential().getUserId();
            Set<Long> schDets = ScheduleHandler.getScheduleBasicDetails(Integer.parseInt(request.getParameter("TAB_NAME")), userId);
            for (Long accId : schDets) {
                // Each account id becomes a CLIENT_VALUE and SERVER_VALUE pair: the lower-cased
                // account name for display and the id for submission, in the set's iteration
                // order.
                o365Accounts.put(new JSONObject().put("CLIENT_VALUE", Office365Handler.getAccountsCache(accId).getString("O365_ACCOUNT").toLowerCase()).put("SERVER_VALUE", accId));
            }

            JSONObject schedulerDetails = new JSONObject();

            // getCanonicalPath resolves the path against the file system and may throw
            // IOException, which the catch below logs.
            schedulerDetails.put("FILE_STORAGE_PATH", new File(DEFAULT_FILE_STORAGE_LOCATION).getCanonicalPath());
            schedulerDetails.put("MAIL_SUBJECT", rb.getString("o365.admin.sch_rep.message_stgs.mail_subject"));
            schedulerDetails.put("MAIL_CONTENT", rb.getString("o365.admin.sch_rep.message_stgs.mail_content"));
            schedulerDetails.put("SENDING_OPTIONS", "ATTACHMENT");
            schedulerDetails.put("COMPRESS_FILE", false);
            schedulerDetails.put("DONT_SEND_EMPTY_REPORTS", true);

            JSONObject obj = new JSONObject();
            // The first account in iteration order is preselected; with no accounts
            // SELECTED_ACCOUNT is omitted rather than sent empty.
            if (o365Accounts.length() > 0) {
                obj.put("SELECTED_ACCOUNT", o365Accounts.getJSONObject(0).getLong("SERVER_VALUE"));
            }
            obj.put("SCHEDULER_DETAILS", schedulerDetails);
            obj.put("TIME_PERIODS", timePeriods);
            obj.put("O365_ACCOUNTS", o365Accounts);
            JSONObject personalizeData = PersonalizeHandler.getUserPersonalizedSettings(AuthUtil.getUserCredential().getUserId());
            // Converts the stored pattern to the client's letters, e.g. EEEE, dd MMM yyyy becomes
            // EEEE, DD MMM YYYY after upper-casing and then dddd, DD MMM YYYY; getSchedulers
            // reverses the day-name and day changes.
            obj.put("DATE_FORMAT", personalizeData.getString("DATE_FORMAT").toUpperCase().replace("EEEE", "dddd"));
            obj.put("TIME_FORMAT", personalizeData.getString("TIME_FORMAT"));
            obj.put("TIME_ZONE", personalizeData.getString("TIME_ZONE"));
             JSONObject licenseStatus = ScheduleHandler.getLicenceStatus(rb, Integer.parseInt(request.getParameter("TAB_NAME")), null);
             obj.put("LSTATUS", licenseStatus);
            
            CommonUtil.setResponseText(response, obj.toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception fetching Scheduler Basic Details", e);

        }
        return mapping.findForward(null);
    }

    /**
     * Writes exported reports for DOWNLOAD_ID into the response: FILE_TYPE ALL, in any case, asks
     * for the whole file list, and any other value asks for a single file with a null third
     * argument; MODULE and O365_ACCOUNT_ID go to both calls.
     */
    public ActionForward downloadReports(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) {
        try {
            if (request.getParameter("FILE_TYPE").equalsIgnoreCase("ALL")) {
                ScheduleHandler.getDownloadFileList(Long.parseLong(request.getParameter("DOWNLOAD_ID")), response, request.getParameter("MODULE"), Long.parseLong(request.getParameter("O365_ACCOUNT_ID")));
            } else {
                ScheduleHandler.getDownloadFile(Long.parseLong(request.getParameter("DOWNLOAD_ID")), response, null, request.getParameter("MODULE"), Long.parseLong(request.getParameter("O365_ACCOUNT_ID")));
            }
        } catch (Exception e) {
            // On failure the exception's localized text becomes the UTF-8 body, so the client
            // receives the message instead of a file.
            response.setCharacterEncoding("UTF-8");
            CommonUtil.setResponseText(response, e.getLocalizedMessage());
            logger.log(Level.SEVERE, "Exception download reports with DownloadType " + request.getParameter("FILE_TYPE") + " Id:" + request.getParameter("DOWNLOAD_ID"), e);
        }
        return mapping.findForward(null);
    }

    /**
     * Moves the exported reports of SCHEDULE_ID to FILE_PATH; nothing is written to the response
     * on success or failure, so the body never reveals the outcome.
     */
    public ActionForward moveDownloadReports(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) {
        try {
            ScheduleHandler.moveDownloadFileList(Long.parseLong(request.getParameter("SCHEDULE_ID")), request.getParameter("FILE_PATH"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception moving existing exported reports for ScheduleId " + request.getParameter("SCHEDULE_ID"), e);
        }
        return mapping.findForward(null);
    }
}
