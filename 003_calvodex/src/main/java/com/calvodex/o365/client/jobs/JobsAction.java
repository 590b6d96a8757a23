/*
 * Serves the client's jobs panel through Struts DispatchAction, which calls one of these public
 * handler methods per request; each handler writes a JSON body or a file straight to the response.
 * getCurrentJobs is a long poll: the client sends back the LAST_ACCESS_TIME stamp it last
 * received, and the call blocks on the JobManager.jobNotify monitor until that stamp is outdated
 * or a timeout passes. Marking as seen, removal, download and failure details all read a JOB_ID
 * parameter, and the default-admin flag from the auth object either widens which jobs are visible
 * or is passed on to JobManager. getUserModules builds the module filter list from the caller's
 * tabs and menus, and each handler wraps its work in a try block that logs failures at INFO.
 */
package com.calvodex.o365.client.jobs;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.export.ExportJob;
import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.jobs.JobManager;
import com.calvodex.o365.server.reports.ReportsJob;

import java.util.ArrayList;
import java.util.List;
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

public class JobsAction extends DispatchAction {

    /**
     * Shared named logger; the handlers log each caught failure here at INFO with its stack trace.
     */
    private static Logger logger = Logger.getLogger("O365Logger");

    public ActionForward getCurrentJobs(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        JSONObject status = new JSONObject();
        try {
            long userId = AuthUtil.getUserCredential().getUserId();
            // -1 marks a parameter the client did not send; a non-numeric JOB_ID or
            // LAST_ACCESS_TIME makes Long.valueOf throw, and the catch below then returns an empty
            // JOBS array.
            long lastAccessTime = -1;
            long jobId = -1;
            boolean init = false;
            JSONArray jobs;
            if (request.getParameter("JOB_ID") != null) {
                jobId = Long.valueOf(request.getParameter("JOB_ID"));
            }
            if (request.getParameter("LAST_ACCESS_TIME") != null) {
                lastAccessTime = Long.valueOf(request.getParameter("LAST_ACCESS_TIME"));
            }
            if (request.getParameter("INIT") != null) {
                // Boolean.valueOf treats anything but a case-insensitive "true" as false.
                init = Boolean.valueOf(request.getParameter("INIT"));
            }

            // Answer at once on a forced load, when either side has no stamp yet, or when the
            // client's stamp is older; e.g. client 1000 against manager 1200 returns immediately
            // with 1200, while client 1200 against manager 1200 goes to the waiting branch.
            if (init || lastAccessTime == -1 || JobManager.lastModifiedTime == -1 || lastAccessTime < JobManager.lastModifiedTime) {
                synchronized (JobManager.jobNotify) {
                    // The stamp is read before the job list is fetched; if lastModifiedTime
                    // advances in between, the client's next poll carries an older stamp and is
                    // answered at once instead of waiting.
                    status.put("LAST_ACCESS_TIME", String.valueOf(JobManager.lastModifiedTime));
                }
                // The default admin sees every job; other users get getCurrentJobs scoped by their
                // id and the optional JOB_ID, which is -1 when absent.
                if (HDTAuthHandler.getAuthObject().isDefaultAdmin) {
                    jobs = JobManager.getInstance().getAllJobs(userId);
                } else {
                    jobs = JobManager.getInstance().getCurrentJobs(userId, jobId);
                }
            } else {
                synchronized (JobManager.jobNotify) {
                    // The comparison is repeated while holding the monitor because
                    // lastModifiedTime may have moved since the unsynchronized check above, and
                    // waiting then would stall a poll whose answer is already available.
                    if (lastAccessTime >= JobManager.lastModifiedTime) {
                        // Object.wait releases the monitor and returns on a notify or after the
                        // timeout in milliseconds, where zero means wait until notified; either
                        // way the jobs are sent afterwards, changed or not, with the stamp read
                        // after waking.
                        JobManager.jobNotify.wait(ProductHandler.getNetworkCallTimeOut());
                    }
                    status.put("LAST_ACCESS_TIME", String.valueOf(JobManager.lastModifiedTime));
                }
                if (HDTAuthHandler.getAuthObject().isDefaultAdmin) {
                    jobs = JobManager.getInstance().getAllJobs(userId);
                } else {
                    jobs = JobManager.getInstance().getCurrentJobs(userId, jobId);
                }
            }
            status.put("JOBS", jobs);
        } catch (Exception e) {
            // On failure the client still gets an empty JOBS array, and LAST_ACCESS_TIME only if
            // it was set before the error.
            status.put("JOBS", new JSONArray());
            logger.log(Level.INFO, e.getMessage(), e);
        }
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
    }

    public ActionForward markJobAsSeen(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            // A missing JOB_ID makes Long.valueOf throw; the failure is only logged, and this
            // handler never writes a body.
            Long jobId = Long.valueOf(request.getParameter("JOB_ID"));
            JobManager.getInstance().markAsSeen(jobId, AuthUtil.getUserCredential().getUserId(),
                    HDTAuthHandler.getAuthObject().isDefaultAdmin);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return mapping.findForward(null);
    }

    public ActionForward removeJob(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            Long jobId = Long.valueOf(request.getParameter("JOB_ID"));
            // Passes the caller's id and default-admin flag along with the job id; any failure is
            // logged and the request ends with no body.
            JobManager.getInstance().removeJob(jobId, AuthUtil.getUserCredential().getUserId(),
                    HDTAuthHandler.getAuthObject().isDefaultAdmin);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return mapping.findForward(null);
    }

    public ActionForward downloadFile(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws JSONException {
        JSONObject status = new JSONObject();
        Job job;
        try {
            Long jobId = Long.valueOf(request.getParameter("JOB_ID"));
            Long userId = AuthUtil.getUserCredential().getUserId();
            job = JobManager.getInstance().getJob(jobId);
            // Another user's job is served only to the default admin, whose job list shows every job.
            if (job != null && !HDTAuthHandler.getAuthObject().isDefaultAdmin
                    && job.toJson(I18N.getInstance().getBundle(), TimeZoneHandler.getSimpleDateFormat(userId)).optLong("USER_ID") != userId) {
                // optLong yields 0 when the job JSON has no USER_ID, so such a job is withheld
                // from non-admins unless the caller's id is 0.
                job = null;
            }
            // A null job, or one of neither download type, matches neither instanceof test and
            // falls through, so the client gets an empty JSON object.
            if (job instanceof ExportJob) {
                ExportJob exportJob = (ExportJob) job;
                exportJob.downloadFile(response);
                return mapping.findForward(null);
            } else if (job instanceof ReportsJob) {
                ((ReportsJob) job).downloadFile(response);
                return mapping.findForward(null);
            }
        } catch (Exception e) {
            // The exception message is used as a key into the caller's resource bundle to produce
            // the localized eSTATUS text.
            status.put("eSTATUS", HDTAuthHandler.getDefaultADSResourceBundle(AuthUtil.getUserCredential().getUserId())
                    .getString(e.getMessage()));
            logger.log(Level.INFO, e.getMessage(), e);
        }

        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
    }

    public ActionForward getJobDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        JSONObject result = new JSONObject();
        try {
            Long jobId = Long.valueOf(request.getParameter("JOB_ID"));
            JSONObject details = JobManager.getInstance().getJobFailureDetails(AuthUtil.getUserCredential().getUserId(), jobId);
            // On failure result stays empty, so the client gets {} with no JOB key.
            result.put("JOB", details);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        CommonUtil.setResponseText(response, result.toString());
        return mapping.findForward(null);
    }

    public ActionForward getUserModules(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        JSONObject modules = new JSONObject();
        JSONArray result = new JSONArray();
        // Each entry is stored as a JSON string rather than an object and is parsed into a fresh
        // JSONObject when added to the result; the leading spaces in later strings do not affect
        // parsing. The map keys are the tab names matched against the auth object's tabs.
        modules.put("ALL", "{\"CLIENT_VALUE\": \"o365.jobs.module_all\"," +
                                   "\"SERVER_VALUE\": \"-99\"}");


        modules.put("REPORTS", " {\"CLIENT_VALUE\": \"o365.jobs.module_report\"," +
                               "\"SERVER_VALUE\": \"Reports\"}");

        modules.put("MANAGEMENT", " {\"CLIENT_VALUE\": \"o365.jobs.module_mgmt\"," +
                               "\"SERVER_VALUE\": \"Management\"}");

        modules.put("AUTOMATION", " {\"CLIENT_VALUE\": \"o365.jobs.module_automation\"," +
                               "\"SERVER_VALUE\": \"Automation\"}");

        modules.put("SECURITY", " {\"CLIENT_VALUE\": \"o365.jobs.module_search\"," +
                               "\"SERVER_VALUE\": \"Security\"}");

        modules.put("EXPORT", " {\"CLIENT_VALUE\": \"o365.jobs.module_export\"," +
                               "\"SERVER_VALUE\": \"Export\"}");

        modules.put("SCHEDULE", " {\"CLIENT_VALUE\": \"o365.jobs.module_schedule\"," +
                               "\"SERVER_VALUE\": \"Schedule\"}");

        modules.put("HOME", " {\"CLIENT_VALUE\": \"o365.jobs.module_dashboard\"," +
                               "\"SERVER_VALUE\": \"Dashboard\"}");


        try {
            HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
            // Super admins get all eight modules in this fixed order, with ALL first.
            if (authObject.isSuperAdmin) {
                List<String> keys = new ArrayList<>();

                keys.add("ALL");

                keys.add("REPORTS");

                keys.add("MANAGEMENT");

                keys.add("AUTOMATION");

                keys.add("SECURITY");

                keys.add("EXPORT");

                keys.add("SCHEDULE");

                keys.add("HOME");

                for(String key : keys) {
                    JSONObject module = new JSONObject(modules.getString(key));
                    result.put(module);
                }
            } else {
                // Other users always get ALL first, then one entry for each tab whose name is a
                // key in modules; tabs with no matching key are skipped.
                result.put(new JSONObject(modules.getString("ALL")));

                for(String tab : HDTAuthHandler.getAuthObject().tabs) {
                    if (modules.has(tab)) {
                        JSONObject module = new JSONObject(modules.getString(tab));
                        result.put(module);
                    }
                }

                // EXPORT and SCHEDULE are granted by lhsMenus entries, not by tabs.
                if(authObject.lhsMenus.contains("EXPORT_REPORTS")) {
                    JSONObject module = new JSONObject(modules.getString("EXPORT"));
                    result.put(module);
                }

                if(authObject.lhsMenus.contains("SCHEDULE_REPORTS")) {
                    JSONObject module = new JSONObject(modules.getString("SCHEDULE"));
                    result.put(module);
                }
            }
        } catch (Exception e) {
            // Any failure discards the entries already added and falls back to all eight modules;
            // in this list SECURITY comes last, unlike the super-admin order.
            result = new JSONArray();

            List<String> keys = new ArrayList<>();

            keys.add("ALL");

            keys.add("REPORTS");

            keys.add("MANAGEMENT");

            keys.add("AUTOMATION");

            keys.add("EXPORT");

            keys.add("SCHEDULE");

            keys.add("HOME");

            keys.add("SECURITY");

            for(String key : keys) {
                JSONObject module = new JSONObject(modules.getString(key));
                result.put(module);
            }
            logger.log(Level.INFO, e.getMessage(), e);
        }

        JSONObject mods = new JSONObject();
        mods.put("MODULES", result);

        CommonUtil.setResponseText(response, mods.toString());
        return mapping.findForward(null);
    }
}
