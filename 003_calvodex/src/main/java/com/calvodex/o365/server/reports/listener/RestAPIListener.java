/*
 * Collects one report's rows from a Microsoft REST endpoint and feeds them, row by row, into the
 * report queue. The caller first sets the properties and then starts the thread. `run()` then
 * calls `initRestApi`, which calls `executeTask`, to load the ids. It loads the transformer and
 * each domain's password validity period, registers the queue, and sets up a token and the
 * environment-specific URL. It then hands itself to `MSRestAPIDataCollector`, which passes each
 * fetched row back through `updateData`. When collection ends, the queued rows are written and the
 * report is completed, with or without an error message.
 */
package com.calvodex.o365.server.reports.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIAuthentication;
import com.calvodex.o365.server.msrestapi.MSRestAPIDataCollector;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.reports.ReportsJob;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.restapi.RestAPIException;
import com.calvodex.o365.server.restapi.RestAPILifeCycleListener;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.microsoft.azure.credentials.ApplicationTokenCredentials;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.logging.Level;

import org.json.JSONObject;

public class RestAPIListener extends AbstractListener implements RestAPILifeCycleListener {

    /**
     * Assigned in run() before any collection starts; while it is null, updateData passes rows on
     * untransformed.
     */
    private JSONTransformer jsonTransformer = null;

    /** Days a password of each of the account's domains stays valid (O365Domains.PWD_POLICY), by domain name. */
    private JSONObject passwordValidity = new JSONObject();

    /**
     * The listener is itself the worker thread, so the report's status is simply this thread's
     * lifecycle state.
     */
    public Thread.State getReportStatus() {
        return getState();
    }

    @Override
    public void setProps(JSONObject prop) {
        this.reportProps=prop;
    }

        @Override
        public void updateData(JSONObject data) {
            // Any failure for a row, including one inside super.updateData, is logged and
            // swallowed so that the collector can go on delivering later rows.
            try{
                if(jsonTransformer != null){
                    try {
                        // A transform failure is only logged; the row still continues below in
                        // whatever shape it has.
                        jsonTransformer.transformInOld(data);
                    } catch (Exception e) {
                        reportLogger.log(Level.SEVERE,"",e); //No I18N
                    }
                }
                // DaysToExpire comes from the transformer as the password's age in days (<DaysSince>):
                // the days left of its domain's validity period are stored, none where the domain has no period.
                Object age = data.opt("DaysToExpire");
                if (age != null) {
                    Object validity = passwordValidity.opt(data.optString("userPrincipalName").replaceFirst(".*@", "").toLowerCase());
                    // For example, a validity of 90 and an age of 30 store 60. If either value is
                    // not a number, for instance because the domain has no period, the result is
                    // null.
                    data.put("DaysToExpire", validity instanceof Number && age instanceof Number ? (Object) (((Number) validity).longValue() - ((Number) age).longValue()) : null);
                }
                super.updateData(data);
            } catch (Exception e) {
                reportLogger.log(Level.SEVERE,"",e); //No I18N
            }
        }

        @Override
        public void executeTask(JSONObject prop) {
            try {
                this.reportProps = prop;
                // These ids are read again from the same keys that initRestApi already set, so
                // both places must stay in step.
                this.accountId = prop.getLong("O365_ACCOUNT_ID"); //No I18N
                this.reportId = prop.getLong("REPORT_ID"); //No I18N
                this.reportProps.put("DECODE_IMMUTABLE_ID",decodeImmutableId);
                this.sessionType = O365SessionHandler.SessionType.RESTAPI;
                this.isGraph=prop.getBoolean("IS_GRAPH");

                // The thread name carries the report id, title and session so that log lines from
                // concurrent reports can be told apart.
                this.setName("RId : "+this.reportId+" :"+this.title+" SId :"+ this.sessionInfo);
                // Unlimited licensing applies only when the user license count is -1 and the
                // account's LICENSE_MANAGED parameter is "false" or absent.
                this.isUnlimitedLicenseApplicable = LicenseHandler.getUserLicenseCount().longValue() == -1 && ProductHandler.getParam("LICENSE_MANAGED", accountId, null, "false").equals("false"); //No I18N
            } catch (Exception e) {
                reportLogger.log(Level.INFO, e.getMessage(),e);
            }
        }

    @Override
    public void run() {
        MSRestAPIException me=null;
        try {
            initRestApi(reportProps);
            jsonTransformer = ReportHandler.getJSONTransformer(this.reportId);
            // The per-domain validity periods must be loaded before collection begins, because
            // updateData reads them for every row.
            Iterator domains = CommonUtil.getPersistence().get("O365Domains", new Criteria(Column.getColumn("O365Domains", "O365_ACCOUNT_ID"), this.accountId, QueryConstants.EQUAL)).getRows("O365Domains");
            while (domains.hasNext()) {
                Row domain = (Row) domains.next();
                // A missing PWD_POLICY, or one without validityPeriod, puts a null value and so
                // leaves no usable entry for that domain.
                JSONObject policy = domain.get("PWD_POLICY") == null ? new JSONObject() : new JSONObject(domain.get("PWD_POLICY").toString());
                passwordValidity.put(String.valueOf(domain.get("DOMAIN_NAME")).toLowerCase(), policy.opt("validityPeriod"));
            }
            Hashtable tableProps = getQueueProps();
            // The queue is registered before any row arrives, since the collector starts calling
            // updateData straight away.
            queue.registerForUpdation(baseTableName, generationId, tableProps);

            //get access token
            ApplicationTokenCredentials applicationTokenCredentials = MSRestAPIAuthentication.getAppToken(this.accountId, null,true);
            JSONObject accountCache = Office365Handler.getAccountsCache(accountId);
            String env = accountCache.getString("AZURE_ENVIRONMENT");
            RestAPIRequest restApi = ReportHandler.getRestAPIRequestByReportId(this.reportId, this.accountId);
            if(restApi.getName().equalsIgnoreCase("GRAPH_API")) {
                restApi.setBaseUrl(MSRestAPIAuthentication.environmnetVsEndpointsMap.getJSONObject(env).getString("GRAPH_ENDPOINT"));
                //replacing the global graph url with the account environment's graph endpoint
                restApi.setUrl(restApi.getUrl().replace("https://graph.microsoft.com",restApi.getBaseUrl()));
            }

            // The token is requested for the request's base URL. For Graph, this is the
            // environment endpoint just set; for other APIs, it is their own base URL.
            String token = applicationTokenCredentials.getToken(restApi.getBaseUrl());
            restApi.setHeader("BEARER_TOKEN", token);

            try {
                //Some reports require customised values in the url to work
                if(restApi.getUrl().contains("date_value")){ //No I18N
                    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd"); //No I18N
                    formatter.setTimeZone(TimeZone.getTimeZone("UTC")); //No I18N
                    Long millis = System.currentTimeMillis();
                    // The loop runs nine times, for 10 down to 2 days before now, each day
                    // formatted in UTC. If it is the 20th in UTC, the dates go from the 10th to
                    // the 18th. The 10-second pause separates the calls, and a stop request ends
                    // the loop before the next day.
                    for(long i=10;i>=2 && !isStopInvoked;i--) {
                        Date today = new Date(millis - (i * 24 * 60 * 60 * 1000));
                        restApi.setPathValue("{date_value}",formatter.format(today)); //No I18N
                        MSRestAPIDataCollector.getInstance().collectData(restApi, this, applicationTokenCredentials);
                        Thread.sleep(10000);
                    }
                } else if(restApi.getUrl().contains("period_value")){ //No I18N
                    String[] d={"D7","D30","D90","D180"}; //No I18N
                    // Periods are fetched from the longest, D180, down to the shortest, D7, with a
                    // 5-second pause between them.
                    for(int i=3;i>=0 && !isStopInvoked;i--){
                        restApi.setPathValue("{period_value}",d[i]);
                        MSRestAPIDataCollector.getInstance().collectData(restApi, this, applicationTokenCredentials);
                        Thread.sleep(5000);
                    }
                }else {
                    MSRestAPIDataCollector.getInstance().collectData(restApi,this,applicationTokenCredentials);
                }
            }catch (RestAPIException e) {
                me = new MSRestAPIException(e);
                reportLogger.log(Level.INFO,"Status Code:{0} {1} {2}",new String[]{String.valueOf(me.getStatusCode()),me.getErrorMessage(),me.getMessage()}); //No I18N
            }
            // the rows are written first: the success step manages the users and refreshes the virtual tenants from them
            updateQueue();
            if(me != null){
                setErrorMessage(this.generationId, me.getError());
            }else {
                setErrorMessage(this.generationId, null);
            }
            completeReport();
        } catch (IOException ioe){
            reportLogger.log(Level.INFO,ioe.getMessage(),ioe);
            me =new MSRestAPIException(-1,ioe.getMessage(),ioe);
            this.reportJob.completeJobWithError(me.getCustomMessage(),true);
        } catch (Exception e) {
            reportLogger.log(Level.INFO,e.getMessage(),e);
            this.reportJob.completeJobWithError(e.getMessage(),true);
        } finally {
            // The running-report entry is removed on every path, whether success or failure.
            removeRunningReportForUser(loginId, accountId, reportId, isGraph);
        }

    }

    @Override
    public void onError() {

    }

    @Override
    public void onComplete() {

    }

    /**
     * The generation, account and login ids are set before init(request). executeTask then reads
     * the ids and flags, and the job is attached last.
     */
    public  void initRestApi(JSONObject request) throws Exception {
        setGenerationId(request.getLong("GENERATION_ID"));
        setAccountId(request.getLong("O365_ACCOUNT_ID"));
        setLoginId(request.getLong("USER_ID"));
        init(request);
        executeTask(request);
        setReportJob((ReportsJob) request.get("JOB"));
    }
}
