/*
 * Gathers monitoring data for one tenant account, stores it in result tables tied to monitor
 * profiles and keyed by a generation id, then summarises it and mails alerts from it.
 * generateEndPointData probes configured endpoints over HTTP or TCP and grades each result.
 * generateServiceData pulls service health events through one of two PowerShell scripts, tracks an
 * occurrence key per event and writes one row per monitored feature. updateOverviewTable and
 * sendRealTimeAlert read back rows stored under a given generation id, so they find data only once
 * the generators have run for that id. deleteOldRecord prunes old generations.
 */
package com.calvodex.o365.server.monitoring.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.base.Function;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.metrack.METrackHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIAuthentication;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.restapi.RestAPIUtil;
import com.microsoft.azure.AzureEnvironment;
import com.microsoft.azure.credentials.ApplicationTokenCredentials;
import com.microsoft.azure.credentials.UserTokenCredentials;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state: every member is static, and besides the constants the only field is the
 * logger.
 */
public class MonitoringDataHandler 
{
 /**
  * Type codes matched against stored columns. SERVICE_PARAMS selects report profiles by
  * MONITOR_REPORT_TYPE in generateEndPointData. SERVICE_URL_PARAMS marks a PARAMETER_TYPE that is
  * probed over HTTP instead of TCP. ENDPOINT_URI_PARAMS carries the same value 3.
  */
 public static final Long ENDPOINT_PARAMS = 2L;
 public static final Long ENDPOINT_URI_PARAMS = 3L;
 public static final Long SERVICE_PARAMS = 1L;
 public static final Long SERVICE_URL_PARAMS = 3L;
 /**
  * Property names read out of each object the TCP probe script emits; they must stay in step with
  * the NoteProperty names that script adds.
  */
 public static final String ENDPOINT_NATIVE_COLUMNS[] = {"IS_CONNECTED","RESPONSE_TIME","RESPONSE_MESSAGE","IS_TIMEDOUT"};
 /**
  * Property names read from the objects both service health scripts emit. Each script adds a
  * NoteProperty for each of these seventeen names, so a column added here needs a matching
  * Add-Member in both scripts.
  */
 public static final String SERVICE_NATIVE_COLUMNS[] = {"SERVICE_NAME","AFFECTED_TENANTS_COUNT","AFFECTED_REGIONS","AFFECTED_USERS_COUNT","SEVERITY","END_TIME","FEATURE_NAME","EVENT_ID","USER_IMPACT","LAST_UPDATED_TIME","MESSAGES","POST_INCIDENT_URL","START_TIME","TITLE","STATUS","STATUS_ID","IS_RESOLVED"};
 public static final String SERVICE_URL_NATIVE_COLUMNS[] = {"SERVICE_NAME","PARAMETER_ID","RESPONSE_TIME","EVENT_ID","SEVERITY"};

 /**
  * Monitor profile types. Their toString() forms "0" and "1" are the keys of the per-service JSON
  * from getFeatureDetails and of the column layout built in sendRealTimeAlert.
  */
 public static final Integer SERVICE_MONITOR = 0;
 public static final Integer ENDPOINT_MONITOR = 1;


 /**
  * Severity stored in the result tables is -1 for healthy. ADVISORY (0) and INCIDENT (1) below
  * complete the scale that updateOverviewTable counts and handleValues labels.
  */
 public static final Integer HEALTHY = -1;
 public static final Integer URL_RESPONSE_SEVERITY = -2;

 /**
  * Report type of a profile whose alert settings, when enabled, stand in for every service monitor
  * profile of the account in sendRealTimeAlert.
  */
 public static final Integer ALL_SERVICE_HEALTH = -1;

 /**
  * OCCURRENCE_KEY states of an O365ServiceIncidents row. Together with FIRST_TIME_OCCURRENCE (1)
  * below they form the lifecycle generateServiceData drives: 1 on first sight, 0 while the event
  * stays open, 2 once it is resolved, and -1 on the next run after that.
  */
 public static final Long EVENT_FINISHED = -1L;
 public static final Long WAITING_FOR_END = 0L;
 public static final Long FINAL_OCCURRENCE = 2L;

 /**
  * Severity codes shared by service and endpoint rows; the REST API script maps an Advisory
  * classification to 0 and any other to 1.
  */
 public static final Long ADVISORY = 0L;
 public static final Long INCIDENT = 1L;

 /**
  * NOTIFY_FOR choices of an alert profile. FIRST_TIME_OCCURRENCE also serves as OCCURRENCE_KEY
  * value 1, which is how the first-time filter in sendRealTimeAlert lines up with the incident
  * lifecycle.
  */
 public static final Long EVERY_OCCURRENCE = 0L;
 public static final Long FIRST_TIME_OCCURRENCE = 1L;
 public static final Long FIRST_AND_FINAL_OCCURRENCE = 2L;
 private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Probes each parameter linked to the account's enabled report profiles of type SERVICE_PARAMS
	 * and builds one graded row per probe for the table mapped to the parameter's monitor profile,
	 * tagged with genId. Rows are gathered in memory and added in one call at the end, so an
	 * exception part way through leaves none of this run's rows written.
	 */
	public static void generateEndPointData(Long accountId,Object genId) throws Exception
	{
		// The connection backs only the parameter dataset; both are closed in the finally block
		// whatever happens.
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection  = relationalAPI.getConnection();
        DataSet ds = null;	
        try
        {
            // Proxy settings are fetched only when PSNativeHandler reports a proxy; otherwise null
            // goes to RestAPIUtil.createConnection for each URL probe.
            JSONObject proxySettings = null;
            if(PSNativeHandler.proxyConfigured)
            {
                proxySettings = ProxyHandler.getProxySettings();
            }

            // The account's O365_ACCOUNT name is needed below to fill the %domain% placeholder in
            // endpoint values.
            JSONObject accDetail = Office365Handler.getAccountDetails(accountId);

            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();

            // Subquery of the ids of this account's enabled report profiles whose
            // MONITOR_REPORT_TYPE equals SERVICE_PARAMS. Wrapped in a DerivedColumn, it serves as
            // the IN list both for the parameters and for the polling settings.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365MonitorReportProfiles"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("O365MonitorReportProfiles","O365_ACCOUNT_ID"),accountId,QueryConstants.EQUAL).and(Column.getColumn("O365MonitorReportProfiles","ENABLED"), true, QueryConstants.EQUAL).and(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_TYPE"), SERVICE_PARAMS, QueryConstants.EQUAL));
            selectQuery.addSelectColumn(Column.getColumn("O365MonitorReportProfiles","MONITOR_REPORT_PROFILE_ID"));
            DerivedColumn dc = new DerivedColumn("MONITOR_REPORT_PROFILE_ID",selectQuery);

            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MonitorParameters"));

            // Joins parameter to monitor profile to report profile. A parameter linked to two
            // matching report profiles gives two dataset rows, so it is probed and written twice,
            // each time with that report profile's polling settings.
            Join paramMapJoin = new Join("O365MonitorParameters","O365MonitorProfileVsParameters",new String[]{"PARAMETER_ID"},new String[]{"PARAMETER_ID"},Join.INNER_JOIN);
			Join profileReportJoin = new Join("O365MonitorProfileVsParameters","O365MonitorReportProfileVsParameters",new String[]{"MONITOR_PROFILE_PARAM_ID"},new String[]{"MONITOR_PROFILE_PARAM_ID"},Join.INNER_JOIN);

			sq.setCriteria(new Criteria(Column.getColumn("O365MonitorReportProfileVsParameters","MONITOR_REPORT_PROFILE_ID"),dc,QueryConstants.IN));

			sq.addJoin(paramMapJoin);
			sq.addJoin(profileReportJoin);

			sq.addSelectColumn(Column.getColumn("O365MonitorParameters","*"));
			sq.addSelectColumn(Column.getColumn("O365MonitorProfileVsParameters","MONITOR_PROFILE_ID"));
			sq.addSelectColumn(Column.getColumn("O365MonitorReportProfileVsParameters","MONITOR_REPORT_PROFILE_ID"));

			ds = relationalAPI.executeQuery(sq, connection);

            // All profile-to-table mappings and the matched polling settings are loaded once into
            // one DataObject, so the per-parameter lookups below run in memory rather than as
            // queries.
            DataObject tableObj = CommonUtil.getPersistence().get("O365MonitorProfileVsTables", (Criteria)null);	
            tableObj.append(CommonUtil.getPersistence().get("O365MonitorProfilePollingSettings", new Criteria(Column.getColumn("O365MonitorProfilePollingSettings","MONITOR_REPORT_PROFILE_ID"), dc, QueryConstants.IN)));

            // Collects the result rows until the single add after the loop.
            DataObject dObj = CommonUtil.getPersistence().constructDataObject();	

			while(ds.next())
			{
                // Probe results start over for each parameter. The loop below overwrites them on
                // each attempt, so the values left after the loop are those of the last probe.
                int statusCode = 0;
                String responseMessage = "";
                Boolean isConnected = false;
                Long responseTime = null;
				Boolean isUrl = ds.getAsLong("PARAMETER_TYPE") == SERVICE_URL_PARAMS;
				String endPoint = ds.getAsString("PARAMETER_VALUE");
				// The %domain% placeholder becomes the first dot-separated label of the tenant
				// account name; for example, account name abc.def gives abc.
				endPoint = endPoint.replace("%domain%", (accDetail.getString("O365_ACCOUNT").split("\\.")[0]));

				// Polling settings of the report profile this row came through; when that profile
				// has none, the defaults below apply.
				Row pollSettingRow = tableObj.getRow("O365MonitorProfilePollingSettings",new Criteria(Column.getColumn("O365MonitorProfilePollingSettings","MONITOR_REPORT_PROFILE_ID"),ds.getValue("MONITOR_REPORT_PROFILE_ID"),QueryConstants.EQUAL));
				
				// Without settings the defaults are one confirmation in each direction, advisory
				// above 1000 ms, incident above 2000 ms and a 3000 ms timeout.
				Long downToUpConformation = pollSettingRow != null ? (Long)pollSettingRow.get("DOWN_TO_UP_FREQUENCY") : 1L;
				Long upToDownConformation = pollSettingRow != null ? (Long)pollSettingRow.get("UP_TO_DOWN_FREQUENCY") : 1L;
				Long advisoryResponseTime = pollSettingRow != null ? (Long)pollSettingRow.get("ADVISORY_THRESHOLD_GT") : 1000L;
				Long incidentResponseTime = pollSettingRow != null ? (Long)pollSettingRow.get("INCIDENT_THRESHOLD_GT") : 2000L;
				// POLLING_TIMEOUT is parsed from its text form, so any numeric column type works;
				// a value beyond int range throws NumberFormatException.
				Integer pollTimeOut = pollSettingRow != null ? Integer.parseInt(pollSettingRow.get("POLLING_TIMEOUT").toString()) : 3000;

				// retryCount holds the confirmations still owed for the current state, and
				// checkedCount the probes made so far. prevState keeps the last probe's result for
				// change detection.
				Long retryCount = 0L;
				Long checkedCount = 0L;

				Boolean prevState = false;

				// Poll again until the state has held for the configured number of confirmations
				do
				{
					if(isUrl)
					{
                       // For the HTTP probe, time runs from before connect until getResponseCode
                       // has returned, so the measure covers the wait for the answer as well.
                       // setConnectTimeout bounds only the connect step. Any exception becomes a
                       // down result whose text, such as UnknownHostException or "connect timed
                       // out", is matched by the classification further down.
                       HttpURLConnection urlcon = null;
                        try
                        {
                            Long startTime = System.currentTimeMillis();
                            URL url = new URL(endPoint);
                            urlcon = RestAPIUtil.createConnection(url,proxySettings);
                            urlcon.setConnectTimeout(pollTimeOut);
                            urlcon.connect(); 
                            statusCode = urlcon.getResponseCode();
                            responseMessage = urlcon.getResponseMessage();
                            isConnected = true;
                            responseTime = (System.currentTimeMillis() - startTime);

                            urlcon.disconnect();
                        }
                        catch(Exception e)
                        {
                           responseMessage = e.toString();
						   isConnected = false;
                        }                        
					}
					else
					{
                        // TCP probe in PowerShell: an asynchronous connect is waited on for
                        // pollTimeOut ms. If the wait ends in time, the object carries
                        // IS_CONNECTED, the EndConnect error text as RESPONSE_MESSAGE, IS_TIMEDOUT
                        // false and the elapsed milliseconds. On timeout it carries only
                        // IS_CONNECTED and IS_TIMEDOUT true. The host goes in as an escaped
                        // single-quoted literal, and a PORT that is not an integer throws
                        // NumberFormatException before anything runs.
                        String cmdlet = "$Computername = '"+escapePSSingleQuoted(endPoint)+"'; [int]$Port  = "+Integer.parseInt(ds.getValue("PORT").toString())+"; $TCPTimeout = "+pollTimeOut+"; $StopWatch = new-object system.diagnostics.stopwatch; $Object = New-Object PSObject; $TCPClient  = New-Object  -TypeName   System.Net.Sockets.TCPClient; $StopWatch.start(); $AsyncResult  = $TCPClient.BeginConnect($Computername,$port,$null,$null); $Wait = $AsyncResult.AsyncWaitHandle.WaitOne($TCPtimeout); If ($Wait) {try {$TCPClient.EndConnect($AsyncResult); } catch {$Issue  = $_.ToString(); } finally {$StopWatch.stop(); $Object | add-member Noteproperty IS_CONNECTED $TCPClient.Connected -Force; $Object | add-member Noteproperty RESPONSE_MESSAGE $Issue -Force; $Object | add-member Noteproperty IS_TIMEDOUT $false -Force; $Object | add-member Noteproperty RESPONSE_TIME $StopWatch.ElapsedMilliseconds -Force; } } else {$StopWatch.stop(); $Object | add-member Noteproperty IS_CONNECTED $TCPClient.Connected -Force; $Object | add-member Noteproperty IS_TIMEDOUT $true -Force; } $TCPClient.Dispose(); $Object; ";
                        
                        NativeException ne = new NativeException();
                        // Script errors are only logged. If no object comes back, the loop keeps
                        // the previous attempt's values, which are false and null on the first
                        // attempt.
                        List<Hashtable> serviceResponse = PSNativeHandler.execPSCommand(cmdlet, ENDPOINT_NATIVE_COLUMNS, ne);
                        if(ne != null && ne.getErrors() != null)
                        {
                            logger.log(Level.INFO,ne.getErrors().toString());
                        }
                        for(Hashtable data : serviceResponse)
                        {
                            // Response time is read only when connected, so a refused or timed-out
                            // attempt leaves it null.
                            isConnected = Boolean.parseBoolean(data.get("IS_CONNECTED").toString());
                            responseTime = isConnected ? Long.parseLong(data.get("RESPONSE_TIME").toString()) : null;
                            if(data.containsKey("RESPONSE_MESSAGE"))
                            {
                                responseMessage = (String)data.get("RESPONSE_MESSAGE");
                            }
                        }
                    }

                    checkedCount++;

                    // A first probe, or a probe whose result differs from the last, resets the
                    // count to the confirmations the new state requires. With both frequencies at
                    // 2 and a steadily up endpoint, probe 1 sets 2 and decrements to 1, probe 2
                    // goes to 0, probe 3 goes to -1 and the loop ends. A stable state is therefore
                    // probed frequency plus one times, and each flip starts the count over.
                    if(checkedCount == 1 || prevState != isConnected)
                    {
                        if(isConnected)
                        {
                            retryCount = downToUpConformation;
                        }
                        else
                        {
                            retryCount = upToDownConformation;
                        }
                    }

                    prevState = isConnected;
                    // The decrement comes after the reset, so the probe just made counts toward
                    // its own confirmation.
                    retryCount--;
				} while(retryCount >= 0L);

                String tableName = "";

                // The target table comes from the parameter's monitor profile; when that profile
                // has no mapped table, its probe result is dropped without a row.
                Criteria searchCriteria = new Criteria(Column.getColumn("O365MonitorProfileVsTables","MONITOR_PROFILE_ID"),ds.getAsLong("MONITOR_PROFILE_ID"),QueryConstants.EQUAL);

                Row tableRow = tableObj.getRow("O365MonitorProfileVsTables",searchCriteria);

                if(tableRow != null)
                {
                    tableName = tableRow.get("TABLE_NAME").toString();
                
                    String message = "";
                
                    Boolean status = isConnected;
                
                    Row row = new Row(tableName);
                
                    if(isUrl)
                    {
                        // For URLs, up means a connection plus a status from 200 to 599. A 404 or
                        // 503 therefore still counts as reachable and is graded by the code below,
                        // while a connect failure or a code outside that range is down.
                        status = isConnected ? (statusCode >= 200 && statusCode < 600) : isConnected;

                        // A connected URL shows the server's reason phrase as its availability;
                        // only a failed connection uses the localised not-available text.
                        row.set("AVAILABILITY", isConnected ? responseMessage : rb.getString("o365.monitoring.endpoint.not_available"));
                    }
                    else
                    {
                        row.set("AVAILABILITY", status ? rb.getString("o365.monitoring.endpoint.status_up") : rb.getString("o365.monitoring.endpoint.status_down"));
                    }

                    row.set("GENERATION_ID", genId);
                    row.set("PARAMETER_ID", ds.getValue("PARAMETER_ID"));
                    // Down rows store 0 ms. A null status code stands for no HTTP answer, which
                    // covers every TCP probe because statusCode stays 0 there.
                    row.set("RESPONSE_TIME" , status ? responseTime : 0L);	
                    row.set("RESPONSE_STATUS", status);
                    row.set("STATUS_CODE", statusCode != 0 ? statusCode : null);

                    Long severity;
                    
                    if(status)
                    {
                        
                        message = "o365.monitoring.endpoint.available";
                        severity = HEALTHY.longValue();

                        if(!isUrl)
                        {
                            // TCP grading uses strict bounds on both sides. With thresholds 1000
                            // and 2000, 1500 ms is an advisory, 2500 ms is an incident, and
                            // exactly 1000 or 2000 ms stays healthy.
                            if(responseTime > advisoryResponseTime && responseTime < incidentResponseTime)
                            {
                                severity = ADVISORY;
                                message = "o365.monitoring.endpoint.taking_more_time";
                            }
                            else if(responseTime > incidentResponseTime)
                            {
                                severity = INCIDENT;
                                message = "o365.monitoring.endpoint.taking_more_time";
                            }
                        }
                        else
                        {
                            // For URLs the status code outranks timing: 4xx is an advisory and 5xx
                            // an incident, with the reason phrase as the message. Only 2xx and 3xx
                            // answers fall through to the same response-time bands as TCP.
                            if(statusCode >= 400 && statusCode < 500)
                            {
                                severity = ADVISORY;
                                message = responseMessage;
                            }
                            else if(statusCode >= 500 && statusCode < 600)
                            {
                                severity = INCIDENT;
                                message = responseMessage;
                            }
                            else if(responseTime > advisoryResponseTime && responseTime < incidentResponseTime)
                            {
                                severity = ADVISORY;
                                message = "o365.monitoring.endpoint.taking_more_time";
                            }
                            else if(responseTime > incidentResponseTime)
                            {
                                severity = INCIDENT;
                                message = "o365.monitoring.endpoint.taking_more_time";
                            }
                        }
                    }
                    else
                    {
                        // A down result is graded by substrings of the error text from either
                        // probe kind, and the first match wins. Text matching none becomes an
                        // advisory with the generic unable-to-connect message, and a null message
                        // is read as empty so it lands in that last case.
                        String responseMess = responseMessage != null ? responseMessage : "";
                        if(responseMess.contains("target machine actively refused"))
                        {
                            message = "o365.monitoring.endpoint.no_endpoint";
                            severity = INCIDENT;
                        }
                        else if(responseMess.contains("connected host has failed to respond") || responseMess.contains("access a socket in a way forbidden by its access permissions"))
                        {
                            message = "o365.monitoring.endpoint.port_blocked";
                            severity = ADVISORY;
                        }
                        else if(responseMess.contains("No such host is known") || responseMess.contains("UnknownHostException"))
                        {
                            message = "o365.monitoring.endpoint.no_endpoint";
                            severity = ADVISORY;
                        }
                        else if(responseMess.contains("Connection timed out") || responseMess.contains("connect timed out") || responseMess.contains("Connection reset"))
                        {
                            message = "o365.monitoring.endpoint.connection_timed_out";
                            severity = INCIDENT;
                        }
                        else
                        {
                            message = "o365.monitoring.endpoint.unable_to_connect";
                            severity = ADVISORY;
                        }
                    }
                    // The message is resolved through the bundle at this point, whichever branch
                    // set it.
                    row.set("RESPONSE_MESSAGE", rb.getString(message));
                    row.set("SEVERITY", severity);
                    dObj.addRow(row);
                }
			}
            // The single add persists every collected row; nothing from this run is written before
            // this call.
            CommonUtil.getPersistence().add(dObj);
		}
		finally
		{
			DBUtil.safeClose(connection,ds);
		}
	}

    /**
     * Fetches service health through the service communications API with an application token. It
     * works only for accounts with REST API details and an Azure AD app status of SUCCESS or
     * UPDATE_PERMISSIONS; any other account gets an exception. The tenant id is looked up once and
     * cached as the TENANT_ID product parameter.
     */
    private static List<Hashtable> getServiceDataByRestAPI(JSONObject accDetail) throws Exception
    {
        List<Hashtable> serviceResponse = null;
        JSONObject restApiDetails = MSRestAPIHandler.getRestAPIDetailsByAccoundId(accDetail.getLong("O365_ACCOUNT_ID"), true);
        AzureEnvironment env = MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(accDetail));
        String azureADAppStatus = accDetail.optString("AZURE_AD_APP_STATUS");
        if(restApiDetails != null && (azureADAppStatus.equalsIgnoreCase("SUCCESS") || azureADAppStatus.equalsIgnoreCase("UPDATE_PERMISSIONS")))
        {
            ApplicationTokenCredentials credentials = new ApplicationTokenCredentials(restApiDetails.getString("APPLICATION_ID"), accDetail.getString("O365_ACCOUNT"), restApiDetails.getString("APPLICATION_SECRET"), env);
            String endpoint = MSRestAPIAuthentication.environmnetVsEndpointsMap.getJSONObject(Office365Handler.getOptAzureEnvironment(accDetail)).getString("MANAGEMENT_ENDPOINT");
            String authToken = credentials.getToken(endpoint);
            String tenantId = ProductHandler.getParam("TENANT_ID",accDetail.getLong("O365_ACCOUNT_ID"),null);
            if(tenantId == null)
            {
                tenantId = MonitoringDataHandler.getTenantId(env,accDetail.getString("O365_ACCOUNT"),accDetail.getLong("O365_ACCOUNT_ID"));
                ProductHandler.setParam("TENANT_ID",accDetail.getLong("O365_ACCOUNT_ID"), null,tenantId);
            }
            // In the script, each message from the Messages call becomes one object, with times in
            // milliseconds since 01/01/1970 and Advisory mapped to 0 (anything else to 1), and its
            // service-feature pair is noted. The Services call then adds a healthy object, with
            // severity -1 and null event fields, for each feature no message covered. The
            // exclusion list is empty, so no service is skipped.
            String cmdLet ="[Net.ServicePointManager]::SecurityProtocol = [Net.SecurityProtocolType]::Tls12;"
                            +"$headers = (@{authorization=\"Bearer "+authToken+" \"}); "
                            +"$healthStatus = Invoke-RestMethod -ContentType \"application/json\" -Method Get -Uri \"https://office365servicecomms-prod.cloudapp.net/api/v1.0/"+tenantId+"/ServiceComms/Messages\" -Headers $headers; "
                            + "$serviceHealth = $healthStatus.value; "
                            + "$excludeServices=@(); "
                            + "$officeServiceHealthEvents=@(); "
                            + "$addedFeatures=@(); "
                            + "$utcConv = Get-Date -Date \"01/01/1970\"; "
                            + "foreach($service in $serviceHealth) "
                            + "{$obj = New-Object System.Object; $lastUpdatedTime = ([math]::Floor((New-TimeSpan -Start $utcConv -End (Get-Date -date $service.LastUpdatedTime).ToUniversalTime()).TotalMilliSeconds)); $endTime = $null; $startTime = ([math]::Floor((New-TimeSpan -Start $utcConv -End (Get-Date -date $service.StartTime).ToUniversalTime()).TotalMilliSeconds)); "
                            + "if($service.EndTime -ne $null) {$endTime= ([math]::Floor((New-TimeSpan -Start $utcConv -End (Get-Date -date $service.EndTime).ToUniversalTime()).TotalMilliSeconds)); } "
                            + "$obj| Add-Member -Type NoteProperty -Name \"SERVICE_NAME\" -Value $service.WorkloadDisplayName; "
                            + "$obj| Add-Member -Type NoteProperty -Name \"AFFECTED_TENANTS_COUNT\" -Value $service.AffectedTenantCount; "
                            + "$obj| Add-Member -Type NoteProperty -Name \"AFFECTED_REGIONS\" -Value $null; "
                            + "$obj| Add-Member -Type NoteProperty -Name \"AFFECTED_USERS_COUNT\" -Value $service.AffectedUserCount; "
                            + "$classify=0; "
                            + "if($service.Classification -eq 'Advisory') {$classify = 0; } else {$classify = 1; } "
                            + "$obj| Add-Member -Type NoteProperty -Name \"SEVERITY\" -Value $classify; "
                            + "$obj| Add-Member -Type NoteProperty -Name \"END_TIME\" -Value $endTime; $obj| Add-Member -Type NoteProperty -Name \"FEATURE_NAME\" -Value $service.FeatureDisplayName; "
                            + "$obj| Add-Member -Type NoteProperty -Name \"EVENT_ID\" -Value $service.Id; $obj| Add-Member -Type NoteProperty -Name \"USER_IMPACT\" -Value $service.ImpactDescription; "
                            + "$obj| Add-Member -Type NoteProperty -Name \"LAST_UPDATED_TIME\" -Value $lastUpdatedTime; "
                            + "$obj| Add-Member -Type NoteProperty -Name \"MESSAGES\" -Value ($service.Messages|ConvertTo-Json); "
                            + "$obj| Add-Member -Type NoteProperty -Name \"POST_INCIDENT_URL\" -Value $service.PostIncidentDocumentUrl; "
                            + "$obj| Add-Member -Type NoteProperty -Name \"START_TIME\" -Value $startTime; "
                            + "$obj| Add-Member -Type NoteProperty -Name \"TITLE\" -Value $service.Title; "
                            + "$obj| Add-Member -Type NoteProperty -Name \"STATUS\" -Value $service.Status; "
                            + "$obj| Add-Member -Type NoteProperty -Name \"STATUS_ID\" -Value $null; "
                            + "$obj| Add-Member -Type NoteProperty -Name \"IS_RESOLVED\" -Value $null; "
                            + "$officeServiceHealthEvents +=$obj; $addedFeatures += $service.Name+\"-\"+$service.FeatureDisplayName; } "
                            + "$serviceDetails = Invoke-RestMethod -ContentType \"application/json\" -Method Get -Uri \"https://office365servicecomms-prod.cloudapp.net/api/v1.0/"+tenantId+"/ServiceComms/Services\" -Headers $headers;"
                            + "$serviceDetails=$serviceDetails.value; "
                            + "foreach($service in $serviceDetails) "
                            + "{if($excludeServices  -notcontains $service.ServiceName) {$serviceName = $service.DisplayName; $features = $service.Features; "
                            + "foreach($feature in $features) {$serviceFeatureName = $serviceName+\"-\"+$feature.DisplayName; if($addedFeatures -contains $serviceFeatureName) {continue; } "
                            + "$obj = New-Object System.Object; $obj| Add-Member -Type NoteProperty -Name \"SERVICE_NAME\" -Value $serviceName; $obj| Add-Member -Type NoteProperty -Name \"FEATURE_NAME\" -Value $feature.DisplayName; "
                            + "$obj| Add-Member -Type NoteProperty -Name \"AFFECTED_TENANTS_COUNT\" -Value $null; $obj| Add-Member -Type NoteProperty -Name \"AFFECTED_REGIONS\" -Value $null; "
                            + "$obj| Add-Member -Type NoteProperty -Name \"AFFECTED_USERS_COUNT\" -Value 0; $obj| Add-Member -Type NoteProperty -Name \"SEVERITY\" -Value -1; "
                            + "$obj| Add-Member -Type NoteProperty -Name \"END_TIME\" -Value $null; $obj| Add-Member -Type NoteProperty -Name \"EVENT_ID\" -Value $null; "
                            + "$obj| Add-Member -Type NoteProperty -Name \"USER_IMPACT\" -Value $null; $obj| Add-Member -Type NoteProperty -Name \"LAST_UPDATED_TIME\" -Value $null; "
                            + "$obj| Add-Member -Type NoteProperty -Name \"MESSAGES\" -Value $null; $obj| Add-Member -Type NoteProperty -Name \"POST_INCIDENT_URL\" -Value $null; "
                            + "$obj| Add-Member -Type NoteProperty -Name \"START_TIME\" -Value $null; $obj| Add-Member -Type NoteProperty -Name \"TITLE\" -Value $null; "
                            + "$obj| Add-Member -Type NoteProperty -Name \"STATUS\" -Value $null; $obj| Add-Member -Type NoteProperty -Name \"STATUS_ID\" -Value $null; "
                            + "$obj| Add-Member -Type NoteProperty -Name \"IS_RESOLVED\" -Value $null; if($service -ne $null) {$officeServiceHealthEvents +=$obj; } } } }"
                            + "$officeServiceHealthEvents;";
            NativeException ne = new NativeException();
            serviceResponse = PSNativeHandler.execPSCommand(cmdLet, SERVICE_NATIVE_COLUMNS, ne);

            // When rows are present, errors are ignored. When there are no rows and no error
            // message, the empty list goes back to the caller.
            if((serviceResponse == null || serviceResponse.isEmpty()) && ne.getErrorMessage() != null)
            {
                throw new Exception("Service Data fetching error : "+ne.getErrorMessage());
            }
        }
        else
        {
            logger.info("Application not succeeded");
            throw new Exception("Rest API not Enabled");
        }        

        return serviceResponse;
    }

    /**
     * Resolves the tenant id from the OpenID configuration document at the environment's authority
     * plus the account name. The token_endpoint there starts with that authority, so its first
     * path segment after it is the id; for example, "<authority>abc123/oauth2/token" gives
     * "abc123". A non-200 answer falls back to Get-MsolCompanyInformation over an MSOnline
     * session, and if that errors or returns nothing, the account name itself is returned.
     */
    private static String getTenantId(AzureEnvironment environment, String accountName, long o365AccountId) throws Exception
    {
        JSONObject proxySettings = null;
        if(PSNativeHandler.proxyConfigured)
        {
            proxySettings = ProxyHandler.getProxySettings();
        }
        HttpURLConnection urlcon = RestAPIUtil.createConnection(new URL(environment.activeDirectoryEndpoint()+accountName+"/.well-known/openid-configuration"),proxySettings);
        urlcon.setRequestMethod("GET");
        urlcon.setRequestProperty("Content-Type","application/json");

        int statusCode = urlcon.getResponseCode();
        if(statusCode == 200)
        {
            InputStream is = urlcon.getInputStream();
            // The try-with-resources closes the reader and the finally block disconnects; both run
            // whether parsing succeeds or throws.
            try (BufferedReader rd = new BufferedReader(new InputStreamReader(is)))
            {
            String line;
            StringBuilder response = new StringBuilder();
            while ((line = rd.readLine()) != null) 
            {
                response.append(line);
                response.append('\n');
            }
            JSONObject obj = new JSONObject(response.toString());
            String tokenEndpoint = obj.getString("token_endpoint");
            String tokenEndpointSubStr = tokenEndpoint.substring(environment.activeDirectoryEndpoint().length());
            // getString throws if token_endpoint is missing. Splitting on "/" keeps only the
            // segment right after the authority.
            return tokenEndpointSubStr.split("/")[0];
            }
            finally
            {
                urlcon.disconnect();
            }
        }
        else
        {
            O365CredentialProvider.O365Credential credentials = Office365Handler.getCredential(o365AccountId);
            NativeException nativeException = new NativeException();
            String[] columnList = {"ObjectId"};
            String command = "Get-MsolCompanyInformation|select ObjectId";
            O365SessionHandler.SessionInfo sessionInfo = PSNativeHandler.acquireSessions(credentials, true, O365SessionHandler.SessionType.MSOL);
            List data = PSNativeHandler.execMSOnlineCommandSyncList(command, columnList, sessionInfo, nativeException);

            if(nativeException.getErrors() == null && data != null && !data.isEmpty())
            {
               return new JSONObject(data.get(0).toString()).getString("ObjectId"); 
            }
            else
            {
                return accountName;
            }
        }
    }

    /**
     * Fetches service health with the account's user credentials. The portal status call returns
     * up to seven days of history, and only its unresolved incidents and advisories become rows,
     * carrying the raw Classification as severity. The script then registers with the account name
     * and password for a cookie and adds a healthy row for each service feature that no open event
     * covered. It throws only when no rows came back and an error message exists.
     */
    private static List<Hashtable> getServiceDataByAzure(JSONObject accDetail) throws Exception
    {
        List<Hashtable> serviceResponse = null;
        
        AzureEnvironment env = MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(accDetail));
        UserTokenCredentials credentials = MSRestAPIAuthentication.getToken(accDetail, env, true);
        String endpoint = MSRestAPIAuthentication.environmnetVsEndpointsMap.getJSONObject(Office365Handler.getOptAzureEnvironment(accDetail)).getString("PORTAL_ENDPOINT");
        String authToken = credentials.getToken(endpoint);
        // The user name and password enter the script as single-quoted literals, which is why they
        // pass through escapePSSingleQuoted.
        String cmdLet = "[Net.ServicePointManager]::SecurityProtocol = [Net.SecurityProtocolType]::Tls12;"
                +"$headers = (@{authorization=\"Bearer "+authToken+"\"}); "
                +"$healthStatus = Invoke-RestMethod -ContentType \"application/json\" -Method Get -Uri \""+endpoint+"/admin/api/servicehealth/status/all?historyDays=7\" -Headers $headers; "
                + "$serviceHealth = $healthStatus.ServiceStatus;"
                + "$excludeServices=@(); $officeServiceHealthEvents=@(); $addedFeatures=@(); $utcConv = Get-Date -Date \"01/01/1970\"; "
                + "foreach ($service in $serviceHealth) {if($excludeServices -notcontains $service.Name) {"
                + "$incidents=$service.MessagesByClassification.Incidents; $advisories=$service.MessagesByClassification.Advisories; "
                + "$allEvents=$incidents+$advisories; "
                + "foreach($events in $allEvents) {if($excludeServices -notcontains $service.Name  -and $events.MessageStatus.IsResolved -eq $false)"
                + "{$obj = New-Object System.Object; $lastUpdatedTime = ([math]::Floor((New-TimeSpan -Start $utcConv -End (Get-Date -date $events.LastUpdatedTime).ToUniversalTime()).TotalMilliSeconds)); "
                + "$endTime = $null;$startTime = ([math]::Floor((New-TimeSpan -Start $utcConv -End (Get-Date -date $events.StartTime).ToUniversalTime()).TotalMilliSeconds)); "
                + "if($events.EndTime -ne $null) {$endTime= ([math]::Floor((New-TimeSpan -Start $utcConv -End (Get-Date -date $events.EndTime).ToUniversalTime()).TotalMilliSeconds)); } "
                + "$obj| Add-Member -Type NoteProperty -Name \"SERVICE_NAME\" -Value $service.Name; "
                + "$obj| Add-Member -Type NoteProperty -Name \"AFFECTED_TENANTS_COUNT\" -Value $events.AffectedTenantCount; "
                + "$obj| Add-Member -Type NoteProperty -Name \"AFFECTED_REGIONS\" -Value ($events.AffectedRegions|ConvertTo-Json); "
                + "$obj| Add-Member -Type NoteProperty -Name \"AFFECTED_USERS_COUNT\" -Value $events.AffectedUserCount; "
                + "$obj| Add-Member -Type NoteProperty -Name \"SEVERITY\" -Value $events.Classification; "
                + "$obj| Add-Member -Type NoteProperty -Name \"END_TIME\" -Value $endTime; $obj| Add-Member -Type NoteProperty -Name \"FEATURE_NAME\" -Value $events.FeatureDisplayName; "
                + "$obj| Add-Member -Type NoteProperty -Name \"EVENT_ID\" -Value $events.Id; $obj| Add-Member -Type NoteProperty -Name \"USER_IMPACT\" -Value $events.ImpactDescription; "
                + "$obj| Add-Member -Type NoteProperty -Name \"LAST_UPDATED_TIME\" -Value $lastUpdatedTime; "
                + "$obj| Add-Member -Type NoteProperty -Name \"MESSAGES\" -Value ($events.Messages|ConvertTo-Json); "
                + "$obj| Add-Member -Type NoteProperty -Name \"POST_INCIDENT_URL\" -Value $events.PostIncidentDocumentUrl; "
                + "$obj| Add-Member -Type NoteProperty -Name \"START_TIME\" -Value $startTime; $obj| Add-Member -Type NoteProperty -Name \"TITLE\" -Value $events.Title; "
                + "$obj| Add-Member -Type NoteProperty -Name \"STATUS\" -Value $events.MessageStatus.DisplayName; $obj| Add-Member -Type NoteProperty -Name \"STATUS_ID\" -Value $events.MessageStatus.Id; "
                + "$obj| Add-Member -Type NoteProperty -Name \"IS_RESOLVED\" -Value $events.MessageStatus.IsResolved; "
                + "$officeServiceHealthEvents +=$obj; $addedFeatures += $service.Name+\"-\"+$events.FeatureDisplayName; } } } }; "
                + "$credential = (@{userName='"+escapePSSingleQuoted(accDetail.getString("ACCOUNT_NAME"))+"'; password='"+escapePSSingleQuoted(accDetail.getString("PASSWORD"))+"'; } |  convertto-json).tostring(); "
                + "$cookie = (Invoke-RestMethod -contentType \"application/json\" -method Post -uri \"https://api.admin.microsoftonline.com/shdtenantcommunications.svc/Register\" -body $credential).RegistrationCookie; "
                + "$getEvents = (@{lastCookie=$cookie; preferredEventTypes=@(0,1,2,3,4,5,6,7,8,9,10)} | convertto-json).tostring(); "
                + "$serviceDetails  = (Invoke-RestMethod -contenttype \"application/json\" -method Post -uri \"https://api.admin.microsoftonline.com/shdtenantcommunications.svc/GetServiceInformation\" -body $getEvents); "
                + "foreach($service in $serviceDetails) "
                + "{if($excludeServices  -notcontains $service.ServiceName) {$serviceName = $service.ServiceName; $features = $service.FeatureNames; "
                + "foreach($feature in $features) {$serviceFeatureName = $serviceName+\"-\"+$feature; if($addedFeatures -contains $serviceFeatureName) {continue; } "
                + "$obj = New-Object System.Object; $obj| Add-Member -Type NoteProperty -Name \"SERVICE_NAME\" -Value $serviceName; $obj| Add-Member -Type NoteProperty -Name \"FEATURE_NAME\" -Value $feature; "
                + "$obj| Add-Member -Type NoteProperty -Name \"AFFECTED_TENANTS_COUNT\" -Value $null; $obj| Add-Member -Type NoteProperty -Name \"AFFECTED_REGIONS\" -Value $null; "
                + "$obj| Add-Member -Type NoteProperty -Name \"AFFECTED_USERS_COUNT\" -Value 0; $obj| Add-Member -Type NoteProperty -Name \"SEVERITY\" -Value -1; "
                + "$obj| Add-Member -Type NoteProperty -Name \"END_TIME\" -Value $null; $obj| Add-Member -Type NoteProperty -Name \"EVENT_ID\" -Value $null; "
                + "$obj| Add-Member -Type NoteProperty -Name \"USER_IMPACT\" -Value $null; $obj| Add-Member -Type NoteProperty -Name \"LAST_UPDATED_TIME\" -Value $null; "
                + "$obj| Add-Member -Type NoteProperty -Name \"MESSAGES\" -Value $null; $obj| Add-Member -Type NoteProperty -Name \"POST_INCIDENT_URL\" -Value $null; "
                + "$obj| Add-Member -Type NoteProperty -Name \"START_TIME\" -Value $null; $obj| Add-Member -Type NoteProperty -Name \"TITLE\" -Value $null; "
                + "$obj| Add-Member -Type NoteProperty -Name \"STATUS\" -Value $null; $obj| Add-Member -Type NoteProperty -Name \"STATUS_ID\" -Value $null; "
                + "$obj| Add-Member -Type NoteProperty -Name \"IS_RESOLVED\" -Value $null; if($service -ne $null) {$officeServiceHealthEvents +=$obj; } } } }"
                + "$officeServiceHealthEvents;";
        NativeException ne = new NativeException();
        serviceResponse = PSNativeHandler.execPSCommand(cmdLet, SERVICE_NATIVE_COLUMNS, ne);

        if(serviceResponse == null || serviceResponse.isEmpty())
        {
            if(ne != null && ne.getErrorMessage() != null)
            {
                throw new Exception("Service Data fetching error : "+ne.getErrorMessage());
            }
        }
    
        return serviceResponse;
    }

    /**
     * Doubles each apostrophe and each of the four curly single-quote marks, because a doubled
     * quote inside a PowerShell single-quoted string stands for one literal quote; O'Neil becomes
     * O''Neil. A null value throws NullPointerException.
     */
    private static String escapePSSingleQuoted(String value)
    {
        return value.replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0");
    }

    /**
     * Pulls service health for the account and records it under genId. The user-credential script
     * runs only when MFA is off and no Azure AD app is usable; otherwise the REST API one runs. On
     * failure, an MFA account rethrows and any other account retries through the REST API, which
     * throws in turn when no app is set up. As a result, a non-MFA account with a working app
     * whose first call fails makes the REST API call a second time.
     */
    public static void generateServiceData(Object genId,Long accountId) throws Exception
	{
        List<Hashtable> serviceResponse = null;

        JSONObject accDetail = Office365Handler.getAccountDetails(accountId);

        // ACCOUNT_NAME is copied under USER_NAME before accDetail is handed to either fetcher.
        accDetail.put("USER_NAME",accDetail.get("ACCOUNT_NAME"));

        Boolean isMFAEnabled = accDetail.optBoolean("IS_MFA_ENABLED");

        try
        {
            String azureADAppStatus = accDetail.optString("AZURE_AD_APP_STATUS");

            boolean isAppAvailable = azureADAppStatus.equalsIgnoreCase("SUCCESS") || azureADAppStatus.equalsIgnoreCase("UPDATE_PERMISSIONS");
            
            serviceResponse = (!isMFAEnabled && !isAppAvailable) ? getServiceDataByAzure(accDetail) : getServiceDataByRestAPI(accDetail);
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, e.getMessage(),e);
            if(isMFAEnabled)
            {
                throw e;
            }
            
            serviceResponse = getServiceDataByRestAPI(accDetail);
        }

        // The nonblank event ids let one query load the existing incident rows for every event in
        // the response.
        List<String> eventIds = new ArrayList<>();

        for(Hashtable data : serviceResponse)
        {
            if(data.get("EVENT_ID") != null && StringUtils.isNotBlank(data.get("EVENT_ID").toString()))
            {
                eventIds.add(data.get("EVENT_ID").toString());
            }
        }

        // messageDobj first holds those incident rows, then gathers new incidents, changed keys
        // and the per-feature rows. It is written at the end and also right after each new
        // incident.
        DataObject messageDobj = CommonUtil.getPersistence().get("O365ServiceIncidents", new Criteria(Column.getColumn("O365ServiceIncidents","EVENT_ID"), eventIds.toArray(), QueryConstants.IN));

        // Template query over monitor profiles and their parameters. Its criteria are reset at the
        // top of each iteration because the service and feature filters are ANDed onto them later.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MonitorProfileDetails"));
        sq.addSelectColumn(Column.getColumn("O365MonitorProfileDetails","MONITOR_PROFILE_ID"));
        sq.addJoin(new Join("O365MonitorProfileDetails", "O365MonitorProfileVsParameters",new String[] {"MONITOR_PROFILE_ID"},new String[] {"MONITOR_PROFILE_ID"},Join.LEFT_JOIN));
		sq.addJoin(new Join("O365MonitorProfileVsParameters", "O365MonitorParameters",new String[] {"PARAMETER_ID"},new String[] {"PARAMETER_ID"},Join.LEFT_JOIN));

        DataObject profilevsTableObj = CommonUtil.getPersistence().get("O365MonitorProfileVsTables", (Criteria)null);

		for(Hashtable data : serviceResponse)
		{
            sq.setCriteria(new Criteria(Column.getColumn("O365MonitorProfileDetails","MONITOR_PROFILE_TYPE") , SERVICE_MONITOR, QueryConstants.EQUAL));

            String eventId = (String)data.get("EVENT_ID");

            String serviceName = (String)data.get("SERVICE_NAME");

            String featureName = (String)data.get("FEATURE_NAME");

            Object incidentId = null;

            // An incident row is matched on event id, last update time and account. An event whose
            // LAST_UPDATED_TIME moved therefore gets a new row rather than an edit of the old one.
            if(eventId != null && StringUtils.isNotBlank(data.get("EVENT_ID").toString()))
            {
                // Script times arrive as epoch milliseconds in text and are converted through
                // TimeZoneHandler.getUTCDate; a blank value gives null.
                Timestamp lastUpdatedTime = StringUtils.isNotBlank(data.get("LAST_UPDATED_TIME").toString()) ? new Timestamp(TimeZoneHandler.getUTCDate(Long.parseLong(data.get("LAST_UPDATED_TIME").toString())).getTime()) : null;

                Criteria messageCrit = new Criteria(Column.getColumn("O365ServiceIncidents", "EVENT_ID"),eventId,QueryConstants.EQUAL);
                messageCrit = messageCrit.and(Column.getColumn("O365ServiceIncidents", "LAST_UPDATED_TIME"), lastUpdatedTime,QueryConstants.EQUAL);
                messageCrit = messageCrit.and(Column.getColumn("O365ServiceIncidents", "O365_ACCOUNT_ID"), accountId,QueryConstants.EQUAL);
                        
                Row messageRow =  messageDobj.getRow("O365ServiceIncidents",messageCrit);
                
                if(messageRow == null)
                {
                    messageRow = new Row("O365ServiceIncidents");
                    messageRow.set("AFFECTED_TENANTS_COUNT", data.get("AFFECTED_TENANTS_COUNT"));
                    // Blank counts and status ids are stored as null rather than as empty text.
                    messageRow.set("AFFECTED_USERS_COUNT", StringUtils.isNotBlank(data.get("AFFECTED_USERS_COUNT").toString()) ? data.get("AFFECTED_USERS_COUNT") : null);
                    messageRow.set("AFFECTED_REGIONS", data.get("AFFECTED_REGIONS"));
                    messageRow.set("EVENT_ID", data.get("EVENT_ID"));
                    messageRow.set("LAST_UPDATED_TIME", lastUpdatedTime);
                    messageRow.set("START_TIME", StringUtils.isNotBlank(data.get("START_TIME").toString()) ? new Timestamp(TimeZoneHandler.getUTCDate(Long.parseLong(data.get("START_TIME").toString())).getTime()) : null);
                    messageRow.set("END_TIME", StringUtils.isNotBlank(data.get("END_TIME").toString()) ? new Timestamp(TimeZoneHandler.getUTCDate(Long.parseLong(data.get("END_TIME").toString())).getTime()) : null);
                    messageRow.set("USER_IMPACT", data.get("USER_IMPACT"));
                    messageRow.set("TITLE", data.get("TITLE"));
                    messageRow.set("STATUS", data.get("STATUS"));
                    messageRow.set("STATUS_ID", StringUtils.isNotBlank(data.get("STATUS_ID").toString()) ? data.get("STATUS_ID") : null);
                    // IS_RESOLVED takes the script's value when it gave one, otherwise true
                    // exactly when END_TIME is set. The REST API script sends $null here, so its
                    // events count as resolved by end time.
                    messageRow.set("IS_RESOLVED", data.get("IS_RESOLVED") != null && StringUtils.isNotBlank(data.get("IS_RESOLVED").toString()) ? data.get("IS_RESOLVED") : StringUtils.isNotBlank(data.get("END_TIME").toString()));
                    messageRow.set("POST_INCIDENT_URL", data.get("POST_INCIDENT_URL"));
                    messageRow.set("O365_ACCOUNT_ID", accountId);
                    // The message history is reshaped by getMessageAsJson; a null result is stored
                    // as "[]".
                    messageRow.set("MESSAGES", Objects.toString(getMessageAsJson(data.get("MESSAGES")), "[]"));

                    Criteria oldIncidentCrit = new Criteria(Column.getColumn("O365ServiceIncidents", "EVENT_ID"),eventId,QueryConstants.EQUAL);
                    oldIncidentCrit = oldIncidentCrit.and(Column.getColumn("O365ServiceIncidents", "O365_ACCOUNT_ID"), accountId,QueryConstants.EQUAL);
                    Iterator oldIncidents = messageDobj.getRows("O365ServiceIncidents",oldIncidentCrit);

                    // For a new version of a known event, older rows of the event move to
                    // EVENT_FINISHED, and the new row becomes FINAL_OCCURRENCE if resolved, else
                    // WAITING_FOR_END. A never-seen event becomes FIRST_TIME_OCCURRENCE, or
                    // EVENT_FINISHED if it is already resolved on first sight, so such an event is
                    // never picked up by first-time or final alerts.
                    if(oldIncidents.hasNext())
                    {
                        while(oldIncidents.hasNext())
                        {
                            Row oldIncident = (Row)oldIncidents.next();

                            oldIncident.set("OCCURRENCE_KEY",EVENT_FINISHED);
                            messageDobj.updateRow(oldIncident);
                        }

                        if(Boolean.valueOf(messageRow.get("IS_RESOLVED").toString()))
                        {
                            messageRow.set("OCCURRENCE_KEY",FINAL_OCCURRENCE);
                        }
                        else
                        {
                            messageRow.set("OCCURRENCE_KEY",WAITING_FOR_END);
                        }
                    }
                    else
                    {
                        if(Boolean.valueOf(messageRow.get("IS_RESOLVED").toString()))
                        {
                            messageRow.set("OCCURRENCE_KEY",EVENT_FINISHED);
                        }
                        else
                        {
                            messageRow.set("OCCURRENCE_KEY",FIRST_TIME_OCCURRENCE);
                        }
                    }

                    messageDobj.addRow(messageRow);

                    // The row is written at once; its INCIDENT_ID is read at the end of this
                    // branch and placed on the feature row.
                    CommonUtil.getPersistence().update(messageDobj);
                }
                else
                {
                    // When the same version is seen again, the key advances from the value read
                    // before any change. FIRST goes to WAITING, or straight to FINAL when the
                    // event is now resolved. WAITING goes to FINAL when resolved and otherwise
                    // stays. FINAL goes to EVENT_FINISHED, and EVENT_FINISHED stays. A first-time
                    // key therefore lasts one run.
                    Long occurrencekey = Long.parseLong(messageRow.get("OCCURRENCE_KEY").toString());
                    
                    if(occurrencekey.equals(FIRST_TIME_OCCURRENCE))
                    {
                        messageRow.set("OCCURRENCE_KEY", WAITING_FOR_END);
                    }

                    if(Boolean.valueOf(data.get("IS_RESOLVED").toString()))
                    {
                        if(occurrencekey.equals(WAITING_FOR_END) || occurrencekey.equals(FIRST_TIME_OCCURRENCE))
                        {
                            messageRow.set("OCCURRENCE_KEY", FINAL_OCCURRENCE);
                        }
                    }

                    if(occurrencekey.equals(FINAL_OCCURRENCE))
                    {
                        messageRow.set("OCCURRENCE_KEY", EVENT_FINISHED);
                    }

                    // The row is only marked as changed here; it is written by the final update.
                    messageDobj.updateRow(messageRow);
                }

                incidentId = messageRow.get("INCIDENT_ID");
            }

            // Narrows the template to the SERVICE_MONITOR profile whose O365_SERVICE is the
            // event's service and which has a parameter whose value is the feature name; the first
            // profile row found is used.
            sq.setCriteria(sq.getCriteria().and(new Criteria(Column.getColumn("O365MonitorParameters", "PARAMETER_VALUE"), featureName, QueryConstants.EQUAL)).and(Column.getColumn("O365MonitorProfileDetails","O365_SERVICE"), serviceName, QueryConstants.EQUAL));

            Row profileRow = CommonUtil.getPersistence().get(sq).getRow("O365MonitorProfileDetails");
            
            if(profileRow != null)
            {
                Row tableRow = profilevsTableObj.getRow("O365MonitorProfileVsTables",new Criteria(Column.getColumn("O365MonitorProfileVsTables","MONITOR_PROFILE_ID"),profileRow.get("MONITOR_PROFILE_ID"),QueryConstants.EQUAL));

                if(tableRow != null)
                {
                    // The clone adds the parameter mapping columns so the parameter id can be
                    // read, and the first mapping row supplies it.
                    SelectQuery paramQuery = (SelectQuery)sq.clone();
                    paramQuery.addSelectColumn(Column.getColumn("O365MonitorProfileVsParameters", "*"));
                    Row paramRow = CommonUtil.getPersistence().get(paramQuery).getRow("O365MonitorProfileVsParameters", (Criteria) null);
                    Row row = new Row((String)tableRow.get("TABLE_NAME"));
                    row.set("PARAMETER_ID",paramRow.get("PARAMETER_ID"));
                    // Severity comes straight from the script: -1 for a healthy feature, otherwise
                    // the event's severity. INCIDENT_ID stays null for healthy features.
                    row.set("SEVERITY", data.get("SEVERITY"));
                    row.set("INCIDENT_ID",incidentId);
                    row.set("GENERATION_ID", genId);
                    
                    messageDobj.addRow(row);
                }
            }
		}

		// One update writes the per-feature rows and every key change made to existing incidents.
		CommonUtil.getPersistence().update(messageDobj);
	}

    /**
     * Turns a message history into display JSON. Input is either a JSON array text or one object's
     * text, the shape ConvertTo-Json gives for a single message. Each message becomes
     * PUBLISHED_TIME as "yyyy-MM-dd HH:mm:ss (UTC)" plus MESSAGE_CONTENT, which is its MessageText
     * split at blank lines, each part split at the first ": " into PARAMETER and VALUE or kept
     * whole as VALUE. Null input gives null; empty text or any parse failure is logged and also
     * gives null.
     */
    public static JSONArray getMessageAsJson(Object messageObj)
    {
        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    JSONArray messageHistory = new JSONArray();

            if(messageObj == null)
            {
                return null;
            }

            String messageString = messageObj.toString();
            JSONArray message = new JSONArray();
            if(messageString.charAt(0) == '[' && messageString.charAt(messageString.length() - 1) == ']')
            {
                message = new JSONArray(messageString);
            }
            else
            {
                message.put(new JSONObject(messageString));
            }

            for(int i = 0;i<message.length();i++)
		    {
			    JSONObject data = new JSONObject();
				JSONObject mess = message.getJSONObject(i);
				DateTime dt = DateTime.parse(mess.get("PublishedTime").toString());
                data.put("PUBLISHED_TIME", sdf.format(new Timestamp(TimeZoneHandler.getUTCDate(dt.toDate().getTime()).getTime()))+" (UTC)");
				data.put("MESSAGE_CONTENT", new JSONArray());
				String messageContent = mess.getString("MessageText");
				// For example, "Title: Delay\n\nUser impact: Slow" gives a PARAMETER/VALUE pair
				// for Title and one for User impact. A part such as "Update: next: soon" splits
				// once, keeping "next: soon" as the value.
				String stringTokens[] = messageContent.split("\\n\\n");
				for(String token : stringTokens)
				{
					JSONObject messageParams = new JSONObject();
					String array[] = token.split(": ",2);
                    if(array.length >= 2)
					{
						messageParams.put("PARAMETER",array[0]);
						messageParams.put("VALUE",array[1]);
					}
					else
					{
						messageParams.put("VALUE",token);
					}
			
					// put returns the same array, so this stores back the array it just extended.
					data.put("MESSAGE_CONTENT",data.getJSONArray("MESSAGE_CONTENT").put(messageParams));
				}
				messageHistory.put(data);
			}

            return messageHistory;
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,e.getMessage(),e);
        }

        return null;
    }

    /**
     * Builds one overview row per service for a generation. For the service table it counts
     * distinct parameters at severity -1, 0 and 1 for that service's profile and turns the counts
     * into percentages. The endpoint table gets the same counts plus the average of its positive
     * response times. A row is added only when the service has both table types, and existing rows
     * for the same date are loaded so the final update writes into that set. Failures are logged,
     * not thrown.
     */
    public static void updateOverviewTable(Long accountId,Timestamp monitoringTime,Long genId)
    {
        Connection connection = null;
        DataSet ds = null;
        try
        {
            DataObject dataObject = CommonUtil.getPersistence().get("O365ServiceHealthOverview", new Criteria(Column.getColumn("O365ServiceHealthOverview", "OVERVIEW_DATE"), monitoringTime, QueryConstants.EQUAL));

            HashMap<String, JSONObject> featureDetails = getFeatureDetails();

            // Percentages keep at most two decimals, so 2 of 3 gives "66.67". The result is text,
            // while an empty total stores the integer 0.
            DecimalFormat decimalFormat = new DecimalFormat();

            decimalFormat.setMaximumFractionDigits(2);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();

            for (Map.Entry<String, JSONObject> data : featureDetails.entrySet()) 
            {
                JSONObject tableDetail = data.getValue();
                String serviceTableName = tableDetail.optString(SERVICE_MONITOR.toString());
                String endpointTableName = tableDetail.optString(ENDPOINT_MONITOR.toString());
                String serviceName = data.getKey();

                SelectQuery sq = null;
                Criteria crit = null;
                Long total = 0L;
                Row row = null;

                row = new Row("O365ServiceHealthOverview");
                row.set("OVERVIEW_DATE", monitoringTime);
                row.set("O365_SERVICE", serviceName);
                row.set("O365_ACCOUNT_ID", accountId);
                row.set("GENERATION_ID", genId);

                if(StringUtils.isNotBlank(serviceTableName))
                {
                    crit = new Criteria(Column.getColumn(serviceTableName, "GENERATION_ID"), genId, QueryConstants.EQUAL);
                    sq = new SelectQueryImpl(Table.getTable(serviceTableName));
                    Join paramJoin = new Join(serviceTableName, "O365MonitorProfileVsParameters",
                            new String[] { "PARAMETER_ID" }, new String[] { "PARAMETER_ID" }, Join.LEFT_JOIN);
                    sq.addJoin(paramJoin);
                    
                    // Grouping by PARAMETER_ID makes each count a number of distinct parameters,
                    // not of rows.
                    sq.addGroupByColumn(Column.getColumn(serviceTableName, "PARAMETER_ID"));
                    sq.addSelectColumn(Column.getColumn(serviceTableName, "PARAMETER_ID"));
                    // MONITOR_PROFILE_ID0 is the service profile id that getFeatureDetails stored
                    // for this service.
                    crit = crit.and(Column.getColumn("O365MonitorProfileVsParameters", "MONITOR_PROFILE_ID"),tableDetail.get("MONITOR_PROFILE_ID"+SERVICE_MONITOR.toString()), QueryConstants.EQUAL);
                    sq.setCriteria(crit.and(new Criteria(Column.getColumn(serviceTableName, "SEVERITY"), (Integer)(-1), QueryConstants.EQUAL)));

                    int healthy = DBUtil.getUnmodifiedQueryCount(sq);
                    total += healthy;
                    row.set("HEALTHY_FEATURES_COUNT", healthy);

                    sq.setCriteria(crit.and(new Criteria(Column.getColumn(serviceTableName, "SEVERITY"), (Integer)(0), QueryConstants.EQUAL)));

                    int advisory = DBUtil.getUnmodifiedQueryCount(sq);
                    total += advisory;
                    row.set("ADVISORY_FEATURES_COUNT", advisory);

                    sq.setCriteria(crit.and(new Criteria(Column.getColumn(serviceTableName, "SEVERITY"), (Integer)(1), QueryConstants.EQUAL)));

                    int incident = DBUtil.getUnmodifiedQueryCount(sq);
                    total += incident;
                    row.set("INCIDENT_FEATURES_COUNT", incident);

                    // For example, 7 healthy, 2 advisory and 1 incident give a total of 10 and 70,
                    // 20 and 10 percent.
                    row.set("HEALTHY_FEATURES_PERCENT", total > 0 ? decimalFormat.format((healthy*100.0)/total) : 0);

                    row.set("ADVISORY_FEATURES_PERCENT", total > 0 ? decimalFormat.format((advisory*100.0)/total) : 0);

                    row.set("INCIDENT_FEATURES_PERCENT", total > 0 ? decimalFormat.format((incident*100.0)/total) : 0);
                }

                // Reset so the endpoint percentages are taken over endpoint counts only.
                total = 0L;

                if(StringUtils.isNotBlank(endpointTableName))
                {
                    sq = new SelectQueryImpl(Table.getTable(endpointTableName));
                    Join paramJoin = new Join(endpointTableName, "O365MonitorProfileVsParameters",
                            new String[] { "PARAMETER_ID" }, new String[] { "PARAMETER_ID" }, Join.LEFT_JOIN);
                    
                    sq.addJoin(paramJoin);
                    
                    sq.addGroupByColumn(Column.getColumn(endpointTableName, "PARAMETER_ID"));
                    sq.addSelectColumn(Column.getColumn(endpointTableName, "PARAMETER_ID"));

                    crit = new Criteria(Column.getColumn(endpointTableName, "GENERATION_ID"), genId, QueryConstants.EQUAL);
                
                    crit = crit.and(Column.getColumn("O365MonitorProfileVsParameters", "MONITOR_PROFILE_ID"),tableDetail.get("MONITOR_PROFILE_ID"+ENDPOINT_MONITOR.toString()), QueryConstants.EQUAL);
                    sq.setCriteria(crit.and(new Criteria(Column.getColumn(endpointTableName, "SEVERITY"), (Integer)(-1), QueryConstants.EQUAL)));

                    int healthy = DBUtil.getQueryResultCount(sq);
                    total += healthy;
                    row.set("HEALTHY_ENDPOINTS_COUNT", healthy);

                    sq.setCriteria(crit.and(new Criteria(Column.getColumn(endpointTableName, "SEVERITY"), (Integer)(0), QueryConstants.EQUAL)));

                    int advisory = DBUtil.getQueryResultCount(sq);
                    total += advisory;
                    row.set("ADVISORY_ENDPOINTS_COUNT", advisory);

                    sq.setCriteria(crit.and(new Criteria(Column.getColumn(endpointTableName, "SEVERITY"), (Integer)(1), QueryConstants.EQUAL)));

                    int incident = DBUtil.getQueryResultCount(sq);
                    total += incident;
                    row.set("INCIDENT_ENDPOINTS_COUNT", incident);

                    // Here the ratio is cast to float before formatting; 1 of 3 gives 33.333332,
                    // shown as "33.33".
                    row.set("HEALTHY_ENDPOINTS_PERCENT", total > 0 ? decimalFormat.format((float)((healthy *100.0) / total)) : 0);

                    row.set("ADVISORY_ENDPOINTS_PERCENT", total > 0 ? decimalFormat.format((float)((advisory *100.0) / total)) : 0);

                    row.set("INCIDENT_ENDPOINTS_PERCENT", total > 0 ? decimalFormat.format((float)((incident *100.0) / total)) : 0);

                    sq = new SelectQueryImpl(Table.getTable(endpointTableName));
                    Column selectColumn = Column.getColumn(endpointTableName, "RESPONSE_TIME").average();
                    selectColumn.setColumnAlias("AVERAGE_RESPONSE_TIME");
                    sq.addSelectColumn(selectColumn);

                    // Down rows store 0 ms, so the > 0 filter keeps them out of the average.
                    sq.setCriteria(new Criteria(Column.getColumn(endpointTableName, "RESPONSE_TIME"), (0) , QueryConstants.GREATER_THAN)
                    .and(Column.getColumn(endpointTableName, "GENERATION_ID"), genId, QueryConstants.EQUAL));

                    ds = relationalAPI.executeQuery(sq,connection);
                    // 0 stands in when no row qualifies or the average comes back null.
                    row.set("AVERAGE_RESPONSE_TIME", 0);
                
                    while(ds.next())
                    {
                        row.set("AVERAGE_RESPONSE_TIME",ds.getValue("AVERAGE_RESPONSE_TIME") != null ? ds.getValue("AVERAGE_RESPONSE_TIME") : 0);
                    }
                    // Closed on each pass because ds is reassigned per service; the finally block
                    // covers an exception mid-pass.
                    DBUtil.safeClose(ds);
                }
                
                if(StringUtils.isNotBlank(endpointTableName) && StringUtils.isNotBlank(serviceTableName))
                {
                    dataObject.addRow(row);
                }
            }

            CommonUtil.getPersistence().update(dataObject);
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        finally
        {
            DBUtil.safeClose(connection, ds);
        }
    }

    /**
     * Maps each O365_SERVICE to a JSON object holding, per profile type key "0" or "1", the result
     * table name, and under "MONITOR_PROFILE_ID0" or "MONITOR_PROFILE_ID1", the profile id. If a
     * service has two profiles of one type, the later dataset row overwrites the earlier. A
     * profile without a table mapping gets a null TABLE_NAME, which org.json drops from the
     * object, so callers read it as blank. Any failure is logged and null returned.
     */
    public static HashMap getFeatureDetails()
    {
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet dataSet = null;
        try
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MonitorProfileDetails"));
            sq.addJoin(new Join("O365MonitorProfileDetails", "O365MonitorProfileVsTables", new String[] { "MONITOR_PROFILE_ID" }, new String[] { "MONITOR_PROFILE_ID" }, Join.LEFT_JOIN));
            sq.setCriteria(new Criteria(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"),new Integer[] { SERVICE_MONITOR, ENDPOINT_MONITOR }, QueryConstants.IN));
            sq.addSelectColumn(Column.getColumn("O365MonitorProfileVsTables", "TABLE_NAME"));
            sq.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "*"));

            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq,connection);
            HashMap<String, JSONObject> featureDetails = new HashMap<>();
            while(dataSet.next())
            {
                // The object for a service is reused across rows so that both profile types end up
                // in it.
                JSONObject data = featureDetails.get(dataSet.getAsString("O365_SERVICE")) != null ? featureDetails.get(dataSet.getAsString("O365_SERVICE")) : new JSONObject();
                data.put(dataSet.getAsString("MONITOR_PROFILE_TYPE"), dataSet.getValue("TABLE_NAME"));
                data.put("MONITOR_PROFILE_ID"+dataSet.getAsString("MONITOR_PROFILE_TYPE"), dataSet.getValue("MONITOR_PROFILE_ID"));
                featureDetails.put(dataSet.getAsString("O365_SERVICE"), data);
            }
            return featureDetails;
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,e.getMessage(),e);
            return null;
        }
        finally
        {
            DBUtil.safeClose(connection,dataSet);
        }
    }

    /**
     * Applies the account's retention setting from its first tenant configuration row. With
     * DELETE_OLD_RECORD set, generations created more than DELETE_THRESHOLD days ago are targeted;
     * a threshold of 30 removes those older than this moment thirty days back. DELETE_ONLY_HEALTHY
     * limits removal to HEALTHY result rows of those generations in each service and endpoint
     * table, leaving the generation rows; otherwise the generation detail rows themselves are
     * deleted. Errors, including a missing threshold, are logged and swallowed.
     */
    public static void deleteOldRecord(Long accountId)
    {
        try
        {
            String serviceEndpoints[] = { SERVICE_MONITOR.toString(), ENDPOINT_MONITOR.toString() };

            DataObject dObj = CommonUtil.getPersistence().get("O365MonitorTenantConfiguration", new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));

            if(!dObj.isEmpty())
            {
                Row row = dObj.getRow("O365MonitorTenantConfiguration", (Criteria)null);

                Boolean deleteRecord = (Boolean)row.get("DELETE_OLD_RECORD");

                if (deleteRecord != null && deleteRecord)
                {
                    Long period = (Long)row.get("DELETE_THRESHOLD");
                    Date now = new Date();
                    Calendar cal = new GregorianCalendar();
                    cal.setTime(now);
                    // The threshold counts back in calendar days from the current time, so the
                    // cut-off keeps the time of day.
                    cal.add(GregorianCalendar.DAY_OF_MONTH, -Integer.parseInt(period.toString()));
                    Date thresholdDate = cal.getTime();

                    Criteria crit = new Criteria(Column.getColumn("O365MonitorGenerationDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);

                    crit = crit.and(new Criteria(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_TIME"), thresholdDate, QueryConstants.LESS_THAN));

                    if (row.get("DELETE_ONLY_HEALTHY") != null && (Boolean)row.get("DELETE_ONLY_HEALTHY"))
                    {
                        SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MonitorGenerationDetails"));
                        sq.addSelectColumn(Column.getColumn("O365MonitorGenerationDetails","GENERATION_ID"));
                        sq.setCriteria(crit);
                        // The old generation ids go in as a subquery, so one delete per table
                        // covers them all.
                        DerivedColumn dc = new DerivedColumn("GENERATION_ID", sq);

                        HashMap<String, JSONObject> hm = getFeatureDetails();
                        for (String key : hm.keySet()) {
                            JSONObject tableObj = hm.get(key);
                            for (String tableIndex : serviceEndpoints)
                            {
                                // A blank value means that service has no table of this type,
                                // since getFeatureDetails drops null table names.
                                if(StringUtils.isBlank(tableObj.optString(tableIndex)))
                                {
                                    continue;
                                }
                                Criteria c = new Criteria(Column.getColumn(tableObj.getString(tableIndex),"GENERATION_ID"),dc, QueryConstants.IN).and(Column.getColumn(tableObj.getString(tableIndex),"SEVERITY"),HEALTHY, QueryConstants.EQUAL);

                                DeleteQuery deleteQuery = new DeleteQueryImpl(tableObj.getString(String.valueOf(tableIndex)));
                                deleteQuery.setCriteria(c);

                                CommonUtil.getPersistence().delete(deleteQuery);
                            }
                        }
                    } 
                    else
                    {
                        DeleteQuery dq = new DeleteQueryImpl("O365MonitorGenerationDetails");

                        dq.setCriteria(crit);

                        CommonUtil.getPersistence().delete(dq);
                    }
                }
            }
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, e.getMessage(),e);
        }
    }

    /**
     * Formats a value for mail macros. Null gives "-". For a column whose name contains SEVERITY,
     * 0 maps to the advisory label, 1 to the incident label, and anything else, -1 included, to
     * the healthy label. Other values print via toString, and a severity that is not a whole
     * number throws NumberFormatException.
     */
    public static String handleValues(String colName,Object value, ADSResourceBundle rb)
    {
        if(value != null)
        {
            if(colName.contains("SEVERITY"))
            {
                Long severity = Long.parseLong(value.toString());
                
                if(severity.equals(ADVISORY))
                {
                    return rb.getString("o365.monitoring.health.advisory");
                }
                else if(severity.equals(INCIDENT))
                {
                    return rb.getString("o365.monitoring.health.incident");
                }
                else 
                {
                    return rb.getString("o365.monitoring.health.healthy");
                }
            }
            return value.toString();
        }

        return "-";
    }
    
    /**
     * Uses the default resource bundle.
     */
    public static void sendRealTimeAlert(Long accontId,Long generationId)
	{
        sendRealTimeAlert(accontId, generationId, HDTAuthHandler.getDefaultADSResourceBundle());
    }
    
    /**
     * Sends alert mail for one generation. Each enabled report profile that has a result table and
     * has alerts on, directly or through the all-services profile, gets a query of that
     * generation's rows for its parameters, filtered by its NOTIFY_ON severities and NOTIFY_FOR
     * occurrence rule. Profiles with hits yield mail entries grouped by report profile, or under
     * one shared key when all-services alerting covers service profiles. Each group then becomes
     * one HTML table mailed to the configured recipients, and any exception ends the run after
     * logging.
     */
    public static void sendRealTimeAlert(Long accontId,Long generationId, ADSResourceBundle rb)
	{
		RelationalAPI relationalAPI = null;
        Connection connection = null;
		DataSet reportProfiles = null;

		try
		{
            DataSet alertDataSet = null;
            relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            
            JSONObject accDetails = Office365Handler.getAccountDetails(accontId);

            // Column layout of the event table, keyed by report type: "0" for services and "1" for
            // endpoints. Each COLUMN_NAME must match a column selected by the alert queries below.
            String jsonColumns = "{\"0\":[{\"COLUMN_NAME\":\"SEVERITY\",\"COLUMN_DISPLAY_NAME\":\"" + (rb.getString("o365.monitoring.col_name.serverity")) + "\"},"+
			"{\"COLUMN_NAME\":\"TITLE\",\"COLUMN_DISPLAY_NAME\":\"" + (rb.getString("o365.monitoring.col_name.title")) + "\"},"+
			"{\"COLUMN_NAME\":\"EVENT_ID\",\"COLUMN_DISPLAY_NAME\":\""+ (rb.getString("o365.monitoring.col_name.event_id")) + "\"},"+
			"{\"COLUMN_NAME\":\"USER_IMPACT\",\"COLUMN_DISPLAY_NAME\":\"" + (rb.getString("o365.monitoring.col_name.user_impact")) + "\"},"+
			"{\"COLUMN_NAME\":\"STATUS\",\"COLUMN_DISPLAY_NAME\":\"" + (rb.getString("o365.monitoring.col_name.status")) + "\"},"+
			"{\"COLUMN_NAME\":\"START_TIME\",\"COLUMN_DISPLAY_NAME\":\"" + (rb.getString("o365.monitoring.col_name.start_time")) + "\"},"+
			"{\"COLUMN_NAME\":\"LAST_UPDATED_TIME\",\"COLUMN_DISPLAY_NAME\":\"" + (rb.getString("o365.monitoring.col_name.last_update_time")) + "\"},"+
			"{\"COLUMN_NAME\":\"END_TIME\",\"COLUMN_DISPLAY_NAME\":\"" + (rb.getString("o365.monitoring.col_name.end_time")) + "\"}],"+
			"\"1\":[{\"COLUMN_NAME\":\"SEVERITY\",\"COLUMN_DISPLAY_NAME\":\"" + (rb.getString("o365.monitoring.col_name.serverity")) + "\"},"+
			"{\"COLUMN_NAME\":\"PARAMETER_VALUE\",\"COLUMN_DISPLAY_NAME\":\"" + (rb.getString("o365.audit.col_name.endpoint")) + "\"},"+
			"{\"COLUMN_NAME\":\"PORT\",\"COLUMN_DISPLAY_NAME\":\"" + (rb.getString("o365.monitoring.col_name.port")) + "\"},"+
			"{\"COLUMN_NAME\":\"STATUS_CODE\",\"COLUMN_DISPLAY_NAME\":\"" + (rb.getString("o365.monitoring.col_name.status_code")) + "\"},"+
			"{\"COLUMN_NAME\":\"RESPONSE_MESSAGE\",\"COLUMN_DISPLAY_NAME\":\"" + (rb.getString("o365.monitoring.col_name.response_message")) + "\"},"+
			"{\"COLUMN_NAME\":\"RESPONSE_TIME\",\"COLUMN_DISPLAY_NAME\":\"" + (rb.getString("o365.monitoring.col_name.response_time")) + "\"}]}";

			JSONObject detailsColumns = new JSONObject(jsonColumns);
			
			// The previous generation is the account's highest other successful generation id;
			// endpoint first-time and final alerts compare against it.
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365MonitorGenerationDetails"));
			
			subQuery.setCriteria(new Criteria(Column.getColumn("O365MonitorGenerationDetails", "O365_ACCOUNT_ID"),accontId,QueryConstants.EQUAL).and(Column.getColumn("O365MonitorGenerationDetails","GENERATION_STATUS"),"SUCCESS",QueryConstants.EQUAL).and(Column.getColumn("O365MonitorGenerationDetails","GENERATION_ID"),generationId,QueryConstants.NOT_EQUAL));			
			subQuery.addSelectColumn((Column.getColumn("O365MonitorGenerationDetails","GENERATION_ID")).maximum());

			DataObject genObj = CommonUtil.getPersistence().get(subQuery);

			Long prevGenId = null;

			// With no earlier successful generation, prevGenId stays null and the endpoint branch
			// adds no previous-state filter.
			if(!genObj.isEmpty())
			{
				Row genRow = genObj.getFirstRow("O365MonitorGenerationDetails");

				if(genRow != null)
				{
					prevGenId = (Long)genRow.get("GENERATION_ID");
				}
			}

            DataObject profileTableObj = CommonUtil.getPersistence().get("O365MonitorProfileVsTables",(Criteria)null);
			
			// Selects the account's enabled profiles of all-services, service or endpoint type,
			// each with its alert settings joined in. Sorting ascending on type puts -1 before 0
			// before 1.
			SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MonitorReportProfiles"));
            sq.addJoin(new Join("O365MonitorReportProfiles","O365MonitorProfileAlertSettings",new String[]{"MONITOR_REPORT_PROFILE_ID"},new String[]{"MONITOR_REPORT_PROFILE_ID"},Join.LEFT_JOIN));
			sq.addSelectColumn(Column.getColumn("O365MonitorReportProfiles", "*"));
			sq.addSelectColumn(Column.getColumn("O365MonitorProfileAlertSettings", "*"));
			sq.removeSelectColumn(Column.getColumn("O365MonitorProfileAlertSettings","MONITOR_REPORT_PROFILE_ID"));
			sq.addSortColumn(new SortColumn((Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_TYPE")), true));

			Criteria reportProfileCriteria = new Criteria((Column.getColumn("O365MonitorReportProfiles", "O365_ACCOUNT_ID")),accontId,QueryConstants.EQUAL);
			reportProfileCriteria = reportProfileCriteria.and((Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_TYPE")),new Integer[]{ALL_SERVICE_HEALTH,SERVICE_MONITOR,ENDPOINT_MONITOR},QueryConstants.IN);
			reportProfileCriteria =	reportProfileCriteria.and(new Criteria((Column.getColumn("O365MonitorReportProfiles", "ENABLED")),true,QueryConstants.EQUAL));
          
            sq.setCriteria(reportProfileCriteria);
          
            Boolean allService = false;
          
            Row allServiceRow = null;

            // The clone keeps the same filters but selects only alert settings and asks for an
            // enabled all-services alert. When one exists, its first settings row drives every
            // service profile, and the main query gets an OR that pulls in all service profiles of
            // the account, even those not enabled.
            SelectQuery allServiceQuery = (SelectQuery)sq.clone();
            allServiceQuery.removeSelectColumn(Column.getColumn("O365MonitorReportProfiles","*"));
            allServiceQuery.removeSelectColumn(Column.getColumn("O365MonitorProfileAlertSettings", "*"));
            allServiceQuery.addSelectColumn(Column.getColumn("O365MonitorProfileAlertSettings", "*"));
            allServiceQuery.setCriteria((allServiceQuery.getCriteria()).and(Column.getColumn("O365MonitorReportProfiles","MONITOR_REPORT_TYPE"),ALL_SERVICE_HEALTH,QueryConstants.EQUAL)
            .and(Column.getColumn("O365MonitorProfileAlertSettings","MONITOR_REPORT_PROFILE_ID"),null,QueryConstants.NOT_EQUAL)
            .and(Column.getColumn("O365MonitorProfileAlertSettings","ALERT_ENABLED"),true,QueryConstants.EQUAL));

            if(DBUtil.getUnmodifiedQueryCount(allServiceQuery) > 0)
            {
                allService = true;
                DataObject dObj = CommonUtil.getPersistence().get(allServiceQuery);
                allServiceRow = dObj.getFirstRow("O365MonitorProfileAlertSettings");

                Criteria allServiceCritForOther = new Criteria(Column.getColumn("O365MonitorReportProfiles","O365_ACCOUNT_ID"),accontId,QueryConstants.EQUAL).and(Column.getColumn("O365MonitorReportProfiles","MONITOR_REPORT_TYPE"),SERVICE_MONITOR,QueryConstants.EQUAL);
                sq.setCriteria(sq.getCriteria().or(allServiceCritForOther));
            }

            // Mail entries per group key: MonitorHandler.ALL_SERVICE for service profiles under
            // all-services alerting, otherwise the report profile id.
            Map<Long,JSONArray> mailContent = new HashMap<>();

			reportProfiles = relationalAPI.executeQuery(sq, connection);
           
            // Event ids already written into a table row during this run, shared by all profiles
            // and read by the condition that decides whether a row is added.
            List<String> eventIds = new ArrayList<>();

			while(reportProfiles.next())
			{
                Boolean sendMail = false;

                Row tableRow = profileTableObj.getRow("O365MonitorProfileVsTables", new Criteria(Column.getColumn("O365MonitorProfileVsTables", "MONITOR_PROFILE_ID"),reportProfiles.getValue("MONITOR_PROFILE_ID"), QueryConstants.EQUAL));

                // A profile mails only when its alerts are on (or the all-services alert covers it): one without alert settings,
                // as those made on tenant add, has no NOTIFY_ON to build its criteria from and is passed over.
                boolean alerted = (allService && reportProfiles.getAsLong("MONITOR_REPORT_TYPE") != Long.valueOf(ENDPOINT_MONITOR)) || Boolean.TRUE.equals(reportProfiles.getAsBoolean("ALERT_ENABLED"));

                if(tableRow != null && alerted)
                {
                    String tableName = (String)tableRow.get("TABLE_NAME");

                    // The profile creator's time zone formats dates in the mail; the default
                    // admin's is used when CREATED_BY is null.
                    Long userId = reportProfiles.getAsLong("CREATED_BY");

                    SimpleDateFormat sdf = null;

                    if(userId != null)
                    {
                        sdf = TimeZoneHandler.getSimpleDateFormat(userId);
                    }
                    else
                    {
                        sdf = TimeZoneHandler.getSimpleDateFormat(RoleHandler.getDefaultAdminUserId());
                    }

                    SelectQuery profileQuery = new SelectQueryImpl(Table.getTable(tableName));
                    profileQuery.addSelectColumn(Column.getColumn(tableName,"*"));
                    Long notifyOn = reportProfiles.getAsLong("NOTIFY_ON");
                
                    Long reportProfileId = reportProfiles.getAsLong("MONITOR_REPORT_PROFILE_ID");
                    DerivedColumn paramColumn = getParameters(reportProfileId);

                    // Only rows of this generation whose parameter belongs to this report profile
                    // are considered.
                    Criteria criteria = new Criteria(Column.getColumn(tableName,"PARAMETER_ID"), paramColumn ,QueryConstants.IN);
                    criteria = criteria.and(Column.getColumn(tableName,"GENERATION_ID"), generationId, QueryConstants.EQUAL);

                    JSONArray includeColumns = detailsColumns.getJSONArray(reportProfiles.getAsString("MONITOR_REPORT_TYPE"));

                    // The service branch handles service profiles and, when all-services alerting
                    // is on, any non-endpoint profile; in that case its settings come from the
                    // all-services row.
                    if(reportProfiles.getAsLong("MONITOR_REPORT_TYPE") == Long.valueOf(SERVICE_MONITOR) || (allService && reportProfiles.getAsLong("MONITOR_REPORT_TYPE") != Long.valueOf(ENDPOINT_MONITOR)))
                    {
                        notifyOn = allService ? (Long)allServiceRow.get("NOTIFY_ON") : reportProfiles.getAsLong("NOTIFY_ON");
                        // NOTIFY_ON 2 means both severities, written as SERVICE_MONITOR and
                        // ENDPOINT_MONITOR, whose values 0 and 1 equal ADVISORY and INCIDENT. A
                        // value of 0 or 1 selects just that severity, and healthy rows (-1) are
                        // never included.
                        criteria = criteria.and(Column.getColumn(tableName,"SEVERITY"), notifyOn == 2 ? new Long[]{Long.valueOf(SERVICE_MONITOR), Long.valueOf(ENDPOINT_MONITOR)} : new Long[]{notifyOn}, QueryConstants.IN);
                              
                        profileQuery.addJoin(new Join(tableName,"O365ServiceIncidents",new String[]{"INCIDENT_ID"},new String[]{"INCIDENT_ID"},Join.LEFT_JOIN));
                        profileQuery.addJoin(new Join(tableName,"O365MonitorGenerationDetails",new String[]{"GENERATION_ID"},new String[]{"GENERATION_ID"},Join.LEFT_JOIN));
                        profileQuery.addSelectColumn(Column.getColumn("O365ServiceIncidents", "*"));
                        profileQuery.addSelectColumn(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_TIME"));
                        profileQuery.removeSelectColumn(Column.getColumn("O365ServiceIncidents","INCIDENT_ID"));
                        profileQuery.removeSelectColumn(Column.getColumn("O365ServiceIncidents","O365_ACCOUNT_ID"));

                        // FIRST_TIME_OCCURRENCE keeps rows whose incident is in its first run,
                        // FIRST_AND_FINAL_OCCURRENCE adds those just resolved, and
                        // EVERY_OCCURRENCE adds no key filter.
                        Long occurrence = allService ? (Long)allServiceRow.get("NOTIFY_FOR") : reportProfiles.getAsLong("NOTIFY_FOR");

                        if(occurrence.equals(FIRST_TIME_OCCURRENCE))
                        {
                            criteria = criteria.and(Column.getColumn("O365ServiceIncidents","OCCURRENCE_KEY"),FIRST_TIME_OCCURRENCE,QueryConstants.EQUAL);
                        }
                        else if(occurrence.equals(FIRST_AND_FINAL_OCCURRENCE))
                        {
                            criteria = criteria.and(Column.getColumn("O365ServiceIncidents","OCCURRENCE_KEY"),new Long[]{FIRST_TIME_OCCURRENCE,FINAL_OCCURRENCE},QueryConstants.IN);
                        }

                        sendMail = allService || reportProfiles.getAsBoolean("ALERT_ENABLED");

                        profileQuery.addJoin(new Join(tableName,"O365MonitorParameters",new String[]{"PARAMETER_ID"},new String[]{"PARAMETER_ID"},Join.LEFT_JOIN));
                        profileQuery.addSelectColumn(Column.getColumn("O365MonitorParameters","PARAMETER_VALUE"));
                    }
                    else if(reportProfiles.getAsLong("MONITOR_REPORT_TYPE") == Long.valueOf(ENDPOINT_MONITOR))
                    {
                        // For endpoint alerts with every occurrence, down rows at the chosen
                        // severities qualify. Otherwise the previous generation decides:
                        // first-time alerts are kept to parameters that were up then, and final
                        // alerts to those that were down then, both still at the chosen
                        // severities.
                        Long occurrence = reportProfiles.getAsLong("NOTIFY_FOR");

                        if(occurrence == EVERY_OCCURRENCE)
                        {
                            criteria = criteria.and(new Criteria(Column.getColumn(tableName,"RESPONSE_STATUS"), false, QueryConstants.EQUAL));
                            criteria = criteria.and(Column.getColumn(tableName,"SEVERITY"), notifyOn == 2 ? new Long[]{INCIDENT,ADVISORY} : new Long[]{notifyOn}, QueryConstants.IN);
                        }
                        else
                        {
                            if(prevGenId != null)
                            {
                                SelectQuery prevData = new SelectQueryImpl(Table.getTable(tableName));

                                Criteria prevCriteria =  new Criteria(Column.getColumn(tableName,"GENERATION_ID"), prevGenId, QueryConstants.EQUAL);
                                if(occurrence == FIRST_TIME_OCCURRENCE)
                                {
                                    prevCriteria = prevCriteria.and(Column.getColumn(tableName,"RESPONSE_STATUS"), true,QueryConstants.EQUAL);
                                }
                                else
                                {
                                    prevCriteria = prevCriteria.and(Column.getColumn(tableName,"RESPONSE_STATUS"), false,QueryConstants.EQUAL);
                                }

                                criteria = criteria.and(Column.getColumn(tableName,"SEVERITY"), notifyOn == 2 ? new Long[]{INCIDENT,ADVISORY} : new Long[]{notifyOn}, QueryConstants.IN);
                                
                               
                                prevData.setCriteria(prevCriteria);
                                prevData.addSelectColumn(Column.getColumn(tableName,"PARAMETER_ID"));

                                DerivedColumn dc = new DerivedColumn("PARAMETER_ID",prevData);

                                criteria = criteria.and(new Criteria(Column.getColumn(tableName,"PARAMETER_ID"), dc, QueryConstants.IN));
                            }
                        }

                        profileQuery.addJoin(new Join(tableName,"O365MonitorParameters",new String[]{"PARAMETER_ID"},new String[]{"PARAMETER_ID"},Join.LEFT_JOIN));
                        profileQuery.addSelectColumn(Column.getColumn("O365MonitorParameters","PARAMETER_VALUE"));
                        profileQuery.addSelectColumn(Column.getColumn("O365MonitorParameters","PORT"));

                        // Endpoint profiles mail only on their own ALERT_ENABLED.
                        sendMail = reportProfiles.getAsBoolean("ALERT_ENABLED");
                    }

                    profileQuery.setCriteria(criteria);


                    // The rows are counted first, then the same query runs again to read them. No
                    // mail is built when nothing matched or mailing is off.
                    if(DBUtil.getQueryResultCount(profileQuery) > 0 && sendMail)
                    {
                        HashMap<String,Object> macroValueMap = new HashMap<>();
                        // Both macros carry the profile name passed through the bundle.
                        macroValueMap.put("report_name",rb.getString(reportProfiles.getAsString("REPORT_PROFILE_NAME")));
                        macroValueMap.put("monitor_profile_name",rb.getString(reportProfiles.getAsString("REPORT_PROFILE_NAME")));

                        alertDataSet = relationalAPI.executeQuery(profileQuery, connection);
                        String row = "";
                        
                        Boolean isIncludeEventDetails = false;
                        
                        while(alertDataSet.next())
                        {
                            // String.valueOf turns a missing event id into "null", which is also
                            // the form stored in eventIds.
                            String eventId = String.valueOf(alertDataSet.getValue("EVENT_ID"));

                            if((!allService && reportProfiles.getAsBoolean("INCLUDE_EVENT_DETAILS")) || (allService && (Boolean)allServiceRow.get("INCLUDE_EVENT_DETAILS")) && (alertDataSet.getValue("EVENT_ID") == null || !eventIds.contains(eventId)))
                            {
                                isIncludeEventDetails = true;

                                // Builds one HTML row per alert row. Null cells show "-", time
                                // columns use the creator's date format, and severity 0 shows the
                                // advisory label while any other value shows the incident label.
                                // Other values have %domain% replaced with the tenant's first name
                                // label.
                                row += "<tr>";

                                for(int i = 0;i<includeColumns.length();i++)
                                {
                                    String value = "";
                                    JSONObject col = includeColumns.getJSONObject(i);
                                    if(alertDataSet.getValue(col.getString("COLUMN_NAME")) == null)
                                    {
                                        value = "-";
                                    }    
                                    else if(col.getString("COLUMN_NAME").equalsIgnoreCase("START_TIME") || col.getString("COLUMN_NAME").equalsIgnoreCase("END_TIME") || col.getString("COLUMN_NAME").equalsIgnoreCase("LAST_UPDATED_TIME"))
                                    {
                                        value = sdf.format(alertDataSet.getValue(col.getString("COLUMN_NAME")));
                                    }    
                                    else if(col.getString("COLUMN_NAME").equalsIgnoreCase("SEVERITY"))
                                    {
                                        value = alertDataSet.getAsLong(col.getString("COLUMN_NAME")).equals(0L) ? rb.getString("o365.monitoring.health.advisory") : rb.getString("o365.monitoring.health.incident");
                                    }
                                    else
                                    {
                                        value = (alertDataSet.getValue(col.getString("COLUMN_NAME"))).toString().replaceAll("%domain%",(accDetails.getString("O365_ACCOUNT").split("\\.")[0]));
                                    }

                                    row += "<td>"+value+"</td>";
                                }

                                row += "</tr>";

                                eventIds.add(eventId);
                            }

                            // For each alert row, the profile's column details fill the template
                            // macros. Alert-setting columns come from the profile row,
                            // generation-detail columns reach handleValues as null and so read
                            // "-", and the rest come from the alert row. Later rows overwrite
                            // earlier ones, so the macros end up with the last row's values.
                            JSONObject profColDetail = new JSONObject();
                            profColDetail.put("REPORT_PROFILE_ID",reportProfileId);
                            profColDetail.put("PROFILE_ID", reportProfiles.getAsLong("MONITOR_PROFILE_ID"));
                            
                            if(reportProfiles.getAsLong("MONITOR_REPORT_TYPE") != Long.valueOf(MonitorHandler.ALL_SERVICE_PROFILE.toString()))
                            {
                                MonitorHandler.getProfileColumnDetails(profColDetail);

                                JSONArray colArray = profColDetail.getJSONArray("COLUMN_DETAILS");
                                

                                for(int i = 0;i<colArray.length();i++)
                                {
                                    JSONObject columnDetails = colArray.getJSONObject(i);
                                    String colName = columnDetails.getString("COLUMN_NAME");
                                    Object colValue = null;

                                    if(columnDetails.getString("TABLE_NAME").equalsIgnoreCase("O365MonitorProfileAlertSettings"))
                                    {
                                        colValue = reportProfiles.getValue(colName);
                                    }
                                    else if(!columnDetails.getString("TABLE_NAME").equalsIgnoreCase("O365MonitorGenerationDetails"))
                                    {
                                        colValue = alertDataSet.getValue(colName);
                                    }
                                    
                                    colValue = handleValues(colName, colValue,rb);

                                    macroValueMap.put(colName, colValue);
                                }
                            }

                            // ENDPOINT likewise ends up holding the last row's parameter value.
                            macroValueMap.put("ENDPOINT",alertDataSet.getAsString("PARAMETER_VALUE"));
                            macroValueMap.put("REPORT_PROFILE_NAME",reportProfiles.getAsString("REPORT_PROFILE_NAME"));                  
                        }

                        // Template properties come from the all-services profile's settings when
                        // it covers this service profile, otherwise from the profile itself;
                        // userId may be null here.
                        JSONArray mailProperties = NotificationTemplateHandler.getConfiguredMailProperties("MONITORING",reportProfiles.getAsLong("MONITOR_REPORT_TYPE").equals(Long.valueOf(SERVICE_MONITOR)) && allService ? (Long)allServiceRow.get("MONITOR_REPORT_PROFILE_ID") : reportProfileId,userId,macroValueMap);

                        JSONObject mailObj = new JSONObject();
                        mailObj.put("MAIL_PROPERTIES", mailProperties);
                        mailObj.put("PROFILE_TYPE", reportProfiles.getAsLong("MONITOR_REPORT_TYPE"));
                        mailObj.put("REPORT_PROFILE_NAME",reportProfiles.getValue("REPORT_PROFILE_NAME"));
                        mailObj.put("ROW",row);
                        mailObj.put("INCLUDE_EVENT_DETAILS", isIncludeEventDetails);
                        
                        
                        // Under all-services alerting, every service profile's entry lands in one
                        // shared group, so they share one mail.
                        if(allService && reportProfiles.getAsLong("MONITOR_REPORT_TYPE") == Long.valueOf(SERVICE_MONITOR))
                        {
                            if(mailContent.containsKey(MonitorHandler.ALL_SERVICE))
                            {
                                mailContent.put(MonitorHandler.ALL_SERVICE,mailContent.get(MonitorHandler.ALL_SERVICE).put(mailObj));
                            }  
                            else
                            {
                                mailContent.put(MonitorHandler.ALL_SERVICE,new JSONArray().put(mailObj));
                            }
                        }
                        else
                        {
                            if(mailContent.containsKey(reportProfileId))
                            {
                                mailContent.put(reportProfileId,mailContent.get(reportProfileId).put(mailObj));
                            }
                            else
                            {
                                mailContent.put(reportProfileId,new JSONArray().put(mailObj));
                            }
                        }
                                                
                        DBUtil.safeClose(alertDataSet);
                    }
                }
			}

            // For each group, INCLUDE_EVENT_DETAILS, PROFILE_TYPE and MAIL_PROPERTIES come from
            // the first entry only. The table gathers the ROW markup of all entries under headers
            // taken from that first entry's layout.
            for (Map.Entry<Long, JSONArray> tableData : mailContent.entrySet()) 
            {
                Long key = tableData.getKey();
                
                JSONArray rows = mailContent.get(key);
               
                String messageTable = "";

                Boolean isIncludeEventDetails = rows.getJSONObject(0).getBoolean("INCLUDE_EVENT_DETAILS");

                if(isIncludeEventDetails)
                {
                    messageTable = "<table style=\"width:100%;border:0px 1px solid black;border-collapse:collapse;padding:15px;text-align:left;border-spacing:0px;\" border=\"1\" border=\"1\"><tr>";
                    JSONArray includeColumns = detailsColumns.getJSONArray(String.valueOf(rows.getJSONObject(0).get("PROFILE_TYPE")));

                    for(int i = 0;i<includeColumns.length();i++)
                    {
                        JSONObject col = includeColumns.getJSONObject(i);
                        messageTable += "<th style=\"border:0px 1px solid black;border-collapse:collapse;padding:15px;text-align:left;border-spacing:0px;color:white;font-weight:400;background-color:#424f56;border-bottom:0 solid #fff;\">"+(rb.getString(col.getString("COLUMN_DISPLAY_NAME")))+"</th>";
                    }

                    messageTable += "</tr>";

                    for(int j = 0;j<rows.length();j++)
                    {
                        JSONObject tableRow = rows.getJSONObject(j);
                        messageTable += tableRow.getString("ROW");
                    }
                    messageTable += "</table>";
                }

                JSONArray mailProperties = rows.getJSONObject(0).getJSONArray("MAIL_PROPERTIES");

                for(int mailCount = 0; mailCount < mailProperties.length(); mailCount++)
                {
                    JSONObject mailParams = mailProperties.getJSONObject(mailCount);

                    mailParams.put("ENABLE_HTML_FORMAT", true);

                    // With details off, messageTable stays empty and the mail gets the template
                    // message plus two line breaks.
                    mailParams.put("MESSAGE",mailParams.getString("MESSAGE")+"<br><br>"+messageTable);

                    MailAction.sendBulkMail(mailParams);
                } 
                try
                {
                    // Raises MAIL_SENT_COUNT by one per group, not per recipient, under the first
                    // entry's profile name. A failure here is logged and the remaining groups
                    // still send.
                    METrackHandler.getInstance().updateMonitoringRow(rows.getJSONObject(0).getString("REPORT_PROFILE_NAME"), new Function<Row,Row> ()
                    {
                        @Override
                        public Row apply(Row row) 
                        {
                            row.set("MAIL_SENT_COUNT", (Long) row.get("MAIL_SENT_COUNT")+1);
                            return row;
                        }
                    });
                }
                catch(Exception exec)
                {
                    logger.log(Level.INFO,exec.getMessage(), exec);
                }
            }
			
		}
		catch(Exception e)
		{
            logger.log(Level.INFO,e.getMessage(),e);
		}
		finally
		{
            // Closes the connection and the profile dataset; the alert datasets are closed per
            // profile above.
            DBUtil.safeClose(connection, reportProfiles);
		}
	}

    /**
     * Builds a subquery of the parameter ids linked to one report profile through the
     * profile-parameter mapping, for use as an IN list against a result table's PARAMETER_ID.
     */
    public static DerivedColumn getParameters(Long reportProfileId)
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MonitorProfileVsParameters"));

		sq.addJoin(new Join("O365MonitorProfileVsParameters","o365MonitorReportProfileVsParameters",new String[]{"MONITOR_PROFILE_PARAM_ID"},new String[]{"MONITOR_PROFILE_PARAM_ID"},Join.LEFT_JOIN));

		sq.setCriteria(new Criteria(Column.getColumn("o365MonitorReportProfileVsParameters","MONITOR_REPORT_PROFILE_ID"),reportProfileId,QueryConstants.EQUAL));
		sq.addSelectColumn(Column.getColumn("O365MonitorProfileVsParameters","PARAMETER_ID"));
		return new DerivedColumn("PARAMETER_ID", sq);
	}
}
