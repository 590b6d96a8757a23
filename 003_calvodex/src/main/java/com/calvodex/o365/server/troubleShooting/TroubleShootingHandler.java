package com.calvodex.o365.server.troubleShooting;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.restapi.RestAPIUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Troubleshooting of the connection to Microsoft 365: a job that checks, one after the other,
 * that the sign-in, Microsoft Graph, Exchange Online and Office 365 management endpoints of the
 * tenant's cloud answer from this server (through the proxy given as PROXY, a JSON object with
 * SERVER_NAME and PORT, if any) and records the status and time of each.
 */
public class TroubleShootingHandler {

    private static Logger logger = Logger.getLogger("O365Logger");
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Starts the checks for the tenant O365_ACCOUNT_ID of the request (the global cloud when
     * none), writes the technician's activity and returns the id of the job.
     */
    public static Long execute(HttpServletRequest request, JSONObject activityInfo) throws Exception {
        Long userId = activityInfo.optLong("USER_ID", -1L);
        String accountParam = request.getParameter("O365_ACCOUNT_ID");
        Long accountId = accountParam != null ? Long.valueOf(accountParam) : null;
        String environmentName = request.getParameter("ENVIRONMENT");
        if (environmentName == null && accountId != null && Office365Handler.getAccountsCache(accountId) != null) {
            environmentName = Office365Handler.getAccountsCache(accountId).optString("AZURE_ENVIRONMENT", null);
        }
        String proxyParam = request.getParameter("PROXY");
        JSONObject proxy = proxyParam != null ? new JSONObject(proxyParam) : null;
        TroubleShootingJob job = new TroubleShootingJob(userId, accountId != null ? accountId : -1L, Environment.getEnvironmentName(environmentName), proxy);
        new Thread(job::run, "TroubleShooting-" + job.getJobId()).start();
        try {
            HDTAuditHandler.updateHDDAudit(activityInfo, false);
        } catch (Exception e) {
            logger.log(Level.INFO, "Troubleshooting activity not audited", e);
        }
        return job.getJobId();
    }

    /**
     * The checks of one troubleshooting run and their outcome.
     */
    static class TroubleShootingJob extends Job {

        private final Environment environment;
        private final JSONObject proxy;
        private final JSONArray results = new JSONArray();

        TroubleShootingJob(Long userId, Long accountId, Environment environment, JSONObject proxy) {
            super(userId, accountId);
            this.environment = environment;
            this.proxy = proxy;
            this.name = "o365.ts.job_name";
            this.module = "TroubleShooting";
            this.isUserGenerated = true;
        }

        private String[][] getEndpoints() {
            String outlook = environment == Environment.AzureChinaCloud ? "https://partner.outlook.cn/" : environment == Environment.AzureUSGovernment ? "https://outlook.office365.us/" : "https://outlook.office365.com/";
            String management = environment == Environment.AzureChinaCloud ? "https://manage.office.cn/" : environment == Environment.AzureUSGovernment ? "https://manage.office365.us/" : environment == Environment.AzureGermanyCloud ? "https://manage.office.de/" : "https://manage.office.com/";
            return new String[][]{
                {"SIGN_IN", environment.loginUrl() + "common/discovery/instance?api-version=1.1&authorization_endpoint=" + environment.loginUrl() + "common/oauth2/authorize"},
                {"MICROSOFT_GRAPH", environment.msGraph() + "v1.0/$metadata"},
                {"EXCHANGE_ONLINE", outlook + "autodiscover/autodiscover.json/v1.0/test@example.com?Protocol=Rest"},
                {"OFFICE_365_MANAGEMENT", management}
            };
        }

        void run() {
            this.isWaiting = false;
            this.isRunning = true;
            boolean failed = false;
            for (String[] endpoint : getEndpoints()) {
                JSONObject result = new JSONObject();
                long start = System.currentTimeMillis();
                HttpURLConnection con = null;
                try {
                    result.put("CHECK", endpoint[0]).put("URL", endpoint[1]);
                    con = RestAPIUtil.createConnection(new URL(endpoint[1]), proxy);
                    con.setConnectTimeout(TIMEOUT_MILLIS);
                    con.setReadTimeout(TIMEOUT_MILLIS);
                    con.setRequestMethod("GET");
                    int status = con.getResponseCode();
                    result.put("HTTP_STATUS", status);
                    result.put("REACHABLE", true);
                } catch (Exception e) {
                    failed = true;
                    putQuietly(result, "REACHABLE", false);
                    putQuietly(result, "ERROR", e.getClass().getSimpleName() + ": " + e.getMessage());
                    logger.log(Level.INFO, "Troubleshooting: " + endpoint[1] + " not reachable", e);
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
                putQuietly(result, "TIME_TAKEN", System.currentTimeMillis() - start);
                synchronized (results) {
                    results.put(result);
                }
                increaseCount();
            }
            this.endTime = System.currentTimeMillis();
            if (failed) {
                completeJobWithError("o365.ts.cnx_error.configure_proxy", false);
            } else {
                completeJob();
            }
        }

        private static void putQuietly(JSONObject object, String key, Object value) {
            try {
                object.put(key, value);
            } catch (JSONException e) {
                logger.log(Level.FINE, e.getMessage(), e);
            }
        }

        @Override
        public float getProgressPercent() {
            return getEndpoints().length == 0 ? 100f : (100f * count) / getEndpoints().length;
        }

        @Override
        public JSONObject toJson(ADSResourceBundle rb, SimpleDateFormat sdf) {
            JSONObject job = new JSONObject();
            try {
                job.put("JOB_ID", getJobId());
                job.put("USER_ID", userId);
                job.put("O365_ACCOUNT_ID", accountId);
                job.put("NAME", rb != null ? rb.getString(name) : name);
                job.put("MODULE", module);
                job.put("MODULE_DISPLAY_NAME", module);
                job.put("ENVIRONMENT", environment.name());
                job.put("COUNT", count);
                job.put("TOTAL", getEndpoints().length);
                job.put("IS_RUNNING", !isCompleted);
                job.put("IS_WAITING", isWaiting);
                job.put("IS_USER_GENERATED", isUserGenerated);
                job.put("HAS_ERROR", hasError);
                job.put("ERROR_MESSAGE", rb != null && message != null ? rb.getString(message) : message);
                job.put("STATUS", hasError ? -1 : (isCompleted ? 1 : 0));
                job.put("SEEN", seenBy == Job.SEEN_BY.USER || seenBy == Job.SEEN_BY.ALL);
                job.put("START_TIME", sdf.format(new Date(startTime)));
                job.put("END_TIME", endTime != null ? sdf.format(new Date(endTime)) : "-");
                synchronized (results) {
                    job.put("RESULTS", new JSONArray(results.toString()));
                }
            } catch (JSONException e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }
            return job;
        }

        @Override
        public JSONObject getFailureDetails() {
            JSONObject details = new JSONObject();
            JSONArray failures = new JSONArray();
            synchronized (results) {
                for (int i = 0; i < results.length(); i++) {
                    JSONObject result = results.optJSONObject(i);
                    if (result != null && !result.optBoolean("REACHABLE")) {
                        failures.put(result);
                    }
                }
            }
            putQuietly(details, "DETAILS", failures);
            return details;
        }
    }
}
