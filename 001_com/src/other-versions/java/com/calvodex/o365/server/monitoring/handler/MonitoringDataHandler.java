/*
 * Probes configured network endpoints and fetches Microsoft 365 service health events, writing
 * result rows into per-profile tables that O365MonitorProfileVsTables names, then rolls those rows
 * up into overview rows and purges old data. generateEndPointData and generateServiceData each tag
 * their rows with a caller-supplied generation id. updateOverviewTable later counts rows carrying
 * that same id by SEVERITY (-1 healthy, 0 advisory, 1 incident), so it only reflects data written
 * before it runs. getFeatureDetails maps each service to its table names and profile ids, and both
 * updateOverviewTable and deleteOldRecord rely on that map. Incident rows in O365ServiceIncidents
 * outlive a single generation and move through OCCURRENCE_KEY states on each service fetch.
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
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIAuthentication;
import com.calvodex.o365.server.msrestapi.MSRestAPIRequestHandler;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.microsoft.azure.AzureEnvironment;
import com.microsoft.azure.credentials.UserTokenCredentials;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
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
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-instance state: all methods are static, and the constants below are compared with
 * or written into database column values.
 */
public class MonitoringDataHandler {

    /**
     * Values of the PARAMETER_TYPE and MONITOR_REPORT_TYPE columns. ENDPOINT_URI_PARAMS and
     * SERVICE_URL_PARAMS share the value 3, and generateEndPointData probes a parameter of that
     * type as a URL.
     */
    public static final Long ENDPOINT_PARAMS = 2L;
    public static final Long ENDPOINT_URI_PARAMS = 3L;
    public static final Long SERVICE_PARAMS = 1L;
    public static final Long SERVICE_URL_PARAMS = 3L;
    public static final String[] ENDPOINT_NATIVE_COLUMNS = new String[]{"PROFILE_ID", "ENDPOINT", "ENDPOINT_PORT", "RESPONSE_TIME", "RESPONSE_STATUS", "RESPONSE_MESSAGE",
    "IS_URI", "STATUS_CODE", "ENDPOINT_DESCRIPTION", "PARAMETER_ID", "IS_URI"};
    /**
     * Property names read from each PowerShell output object; they must match the NoteProperty
     * names added in both loops of the script built in generateServiceData.
     */
    public static final String[] SERVICE_NATIVE_COLUMNS = new String[]{"SERVICE_NAME", "AFFECTED_TENANTS_COUNT", "AFFECTED_REGIONS", "AFFECTED_USERS_COUNT", 
        "SEVERITY", "END_TIME", "FEATURE_NAME", "EVENT_ID", "USER_IMPACT", "LAST_UPDATED_TIME", "MESSAGES", "POST_INCIDENT_URL", "START_TIME", "TITLE", "STATUS", "STATUS_ID", "IS_RESOLVED"};
    public static final String[] SERVICE_URL_NATIVE_COLUMNS = new String[]{"SERVICE_NAME", "PARAMETER_ID", "RESPONSE_TIME", "EVENT_ID", "SEVERITY"};
    /**
     * MONITOR_PROFILE_TYPE values. Their string forms "0" and "1" are also the keys of the
     * per-service JSON objects built by getFeatureDetails.
     */
    public static final Integer SERVICE_MONITOR = 0;
    public static final Integer ENDPOINT_MONITOR = 1;
    /**
     * SEVERITY value for a healthy feature or endpoint; advisory (0) and incident (1) are written
     * as literals throughout.
     */
    public static final Integer HEALTHY = -1;
    public static final Integer URL_RESPONSE_SEVERITY = -2;
    /**
     * OCCURRENCE_KEY states of a stored incident row. A new unresolved event starts at 1, and
     * later service fetches that see the same event and update time move it to 2 and then to -1.
     */
    public static final Long EVENT_FINISHED = -1L;
    public static final Long FIRST_TIME_OCCURRENCE = 1L;
    public static final Long WAITING_FOR_END = 0L;
    public static final Long FINAL_OCCURRENCE = 2L;
    private static Logger logger = Logger.getLogger("O365Logger");
    
    /**
     * Reads every parameter of the account's enabled report profiles whose MONITOR_REPORT_TYPE
     * equals SERVICE_PARAMS, probes each one, and builds one result row per parameter in the table
     * mapped to its monitor profile. All rows are collected in one DataObject and added in a
     * single call at the end, so an exception escaping before that call saves nothing. The
     * connection and data set are closed in the finally block whether or not the loop completes.
     */
    public static void generateEndPointData(Long accountId, Object genId) throws Exception {
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = relationalAPI.getConnection();
        DataSet ds = null;
        try {
            JSONObject proxySettings = new JSONObject();
            // Proxy settings are fetched only when a proxy is configured; otherwise the empty
            // object is never read, because the socket branch checks the same flag again.
            if(PSNativeHandler.proxyConfigured) proxySettings = ProductHandler.getProxySetting();
            JSONObject accDetail = Office365Handler.getAccountDetails(accountId);
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365MonitorReportProfiles"));
            // The profile-id query is not run on its own: it is wrapped as a derived column and
            // used as a subquery in the parameter query's criteria.
            selectQuery.setCriteria(new Criteria(Column.getColumn("O365MonitorReportProfiles", "O365_ACCOUNT_ID"), accountId, 0).and(Column.getColumn("O365MonitorReportProfiles", "ENABLED"), true, 0).and(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_TYPE"), SERVICE_PARAMS, 0));
            selectQuery.addSelectColumn(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"));
            DerivedColumn dc = new DerivedColumn("MONITOR_REPORT_PROFILE_ID", selectQuery);
            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MonitorParameters"));
            // The joins link each parameter through O365MonitorProfileVsParameters to
            // O365MonitorReportProfileVsParameters, so the subquery's report profile ids can
            // filter parameters, and MONITOR_PROFILE_ID comes along for the table lookup.
            Join paramMapJoin = new Join("O365MonitorParameters", "O365MonitorProfileVsParameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, 2);
            Join profileReportJoin = new Join("O365MonitorProfileVsParameters", "O365MonitorReportProfileVsParameters", new String[]{"MONITOR_PROFILE_PARAM_ID"}, new String[]{"MONITOR_PROFILE_PARAM_ID"}, 2);
            sq.setCriteria(new Criteria(Column.getColumn("O365MonitorReportProfileVsParameters", "MONITOR_REPORT_PROFILE_ID"), dc, 8));
            sq.addJoin(paramMapJoin);
            sq.addJoin(profileReportJoin);
            sq.addSelectColumn(Column.getColumn("O365MonitorParameters", "*"));
            sq.addSelectColumn(Column.getColumn("O365MonitorProfileVsParameters", "MONITOR_PROFILE_ID"));
            ds = relationalAPI.executeQuery(sq, connection);
            // The whole profile-to-table mapping is loaded once and searched in memory for each
            // probed parameter instead of being queried per row.
            DataObject tableObj = CommonUtil.getPersistence().get("O365MonitorProfileVsTables", (Criteria)null);
            DataObject dObj = CommonUtil.getPersistence().constructDataObject();
            while (ds.next()) {
                // These are reset for every parameter. statusCode 0 means no HTTP response was
                // received, and responseTime stays null when the probe fails.
                int statusCode = 0;
                String responseMessage = "";
                Boolean isConnected = false;
                Long responseTime = null;
                Boolean isUrl = ds.getAsLong("PARAMETER_TYPE") == SERVICE_URL_PARAMS ? true : false;
                String endPoint = ds.getAsString("PARAMETER_VALUE");
                // The %domain% placeholder becomes the first dot-separated label of the account
                // name, e.g. "tenant.example.com" gives "tenant".
                endPoint = endPoint.replace("%domain%", accDetail.getString("O365_ACCOUNT").split("\\.")[0]);
                if(isUrl) {
                    HttpURLConnection urlcon = null;
                    try {
                        Long startTime = System.currentTimeMillis();
                        URL url = new URL(endPoint);
                        // Only the connect phase is given a 5000 ms limit here.
                        urlcon = MSRestAPIRequestHandler.createConnection(url);
                        urlcon.setConnectTimeout(5000);
                        urlcon.connect();
                        // getResponseCode sends the request and returns normally for any status,
                        // 4xx and 5xx included. Failures such as a malformed URL or unknown host
                        // end in the catch block, whose e.toString() text is matched by substring
                        // further down.
                        statusCode = urlcon.getResponseCode();
                        responseMessage = urlcon.getResponseMessage();
                        isConnected = true;
                        // Wall-clock time from before the URL is parsed until the status line is
                        // read, in milliseconds.
                        responseTime = System.currentTimeMillis() - startTime;
                        urlcon.disconnect();
                    } catch (Exception e) {
                        responseMessage = e.toString();
                        isConnected = false;
                    }
                } else {
                    try {
                        Long startTime = System.currentTimeMillis();
                        // Host name resolution happens inside the timed span, so slow DNS raises
                        // the measured time.
                        InetAddress addr = InetAddress.getByName(endPoint);
                        // A PORT value that is not an integer throws NumberFormatException, which
                        // the catch below records as a failed probe.
                        int port = Integer.parseInt(ds.getValue("PORT").toString());
                        SocketAddress sockaddr = new InetSocketAddress(addr, port);
                        Socket sock = null;
                        if(PSNativeHandler.proxyConfigured) {
                            // With a proxy configured, the TCP connection is made through a SOCKS
                            // proxy taken from the product proxy settings.
                            Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxySettings.getString("SERVER_NAME"), proxySettings.getInt("PORT")));
                            sock = new Socket(proxy);
                        } else sock = new Socket();
                        // A completed TCP connect counts as success; no data is sent or read
                        // before the socket is closed.
                        sock.connect(sockaddr);
                        sock.setSoTimeout(5000);
                        isConnected = true;
                        responseTime = System.currentTimeMillis() - startTime;
                        sock.close();
                    } catch (Exception e) {
                        responseMessage = e.toString();
                        isConnected = false;
                    }
                }
                // A parameter whose monitor profile has no mapped table produces no row, and its
                // probe result is dropped.
                Row tableRow = tableObj.getRow("O365MonitorProfileVsTables", new Criteria(Column.getColumn("O365MonitorProfileVsTables", "MONITOR_PROFILE_ID"), ds.getAsLong("MONITOR_PROFILE_ID"), 0));
                if(tableRow != null) {
                    String tableName = tableRow.get("TABLE_NAME").toString();
                    String message = "";
                    Boolean status = true;
                    Row row = new Row(tableName);
                    if(isUrl) {
                        // Any HTTP answer from 200 through 599 counts as up. 4xx and 5xx codes are
                        // then graded as an advisory or an incident below.
                        status = (statusCode >= 200 && statusCode < 600);
                        // For URLs, AVAILABILITY holds the HTTP reason phrase, or the exception
                        // text when the request failed.
                        row.set("AVAILABILITY", responseMessage);
                    } else {
                        // Socket probes have no status code, so success is just whether the
                        // connect completed, shown as a localized up/down string.
                        status = isConnected;
                        row.set("AVAILABILITY", status ? rb.getString("o365.monitoring.endpoint.status_up") : rb.getString("o365.monitoring.endpoint.status_down"));
                    }
                    row.set("GENERATION_ID", genId);
                    row.set("PARAMETER_ID", ds.getValue("PARAMETER_ID"));
                    // Failed probes store 0 rather than null, since responseTime is null whenever
                    // status is false.
                    row.set("RESPONSE_TIME", status ? responseTime : 0L);
                    row.set("RESPONSE_STATUS", status);
                    // STATUS_CODE stays null for socket probes and for URL requests that threw
                    // before a response arrived.
                    row.set("STATUS_CODE", statusCode != 0 ? statusCode : null);
                    int severity;
                    // Healthy unless graded below. Whenever status is true, responseTime has been
                    // set, so the comparisons cannot meet a null.
                    if (status) {
                        message = "o365.monitoring.endpoint.available";
                        severity = HEALTHY;
                        if (!isUrl) {
                            // Both bounds are exclusive: 1500 ms gives advisory 0, 2500 ms gives
                            // incident 1, and exactly 1000 or 2000 ms stays healthy.
                            if (responseTime > 1000L && responseTime < 2000L) {
                                severity = 0;
                                message = "o365.monitoring.endpoint.taking_more_time_advisory";
                            } else if (responseTime > 2000L) {
                                severity = 1;
                                message = "o365.monitoring.endpoint.taking_more_time_incident";
                            }
                        } else {
                            // The advisory test runs first and wins, so a 404 answered in 2500 ms
                            // is graded 0, and a 503 answered in 1500 ms is also graded 0 because
                            // the slow-response clause matches first.
                            if ((statusCode >= 400 && statusCode < 500) || (responseTime > 1000L && responseTime < 2000L)) {
                                severity = 0;
                                message = "o365.monitoring.endpoint.http_advisory_status_code";
                            } else if ((statusCode >= 500 && statusCode < 600) || responseTime > 2000L) {
                                severity = 1;
                                message = "o365.monitoring.endpoint.http_incident_status_code";
                            }
                        }
                    } else {
                        // Failures are classified by substrings of the exception text, and the
                        // first match wins. "no protocol" and "UnknownHost" come from
                        // MalformedURLException and UnknownHostException and are the only failures
                        // graded as incidents. A URL that answered with a status outside 200 to
                        // 599 also lands here, with its reason phrase as the text.
                        String responseMess = responseMessage != null ? responseMessage : "";
                        if (responseMess.contains("no protocol") || responseMess.contains("UnknownHost")) {
                            message = "o365.monitoring.endpoint.no_endpoint";
                            severity = 1;
                        } else if (responseMess.contains("connected host has failed to respond") || responseMess.contains("access a socket in a way forbidden by its access permissions")) {
                            message = "o365.monitoring.endpoint.port_blocked";
                            severity = 0;
                        } else if (responseMess.contains("No such host is known")) {
                            message = "o365.monitoring.endpoint.no_internet";
                            severity = 0;
                        } else if(responseMess.contains("Connection timed out") || responseMess.contains("connect timed out")) {
                            message = "o365.monitoring.endpoint.connection_timed_out";
                            severity = 0;
                        } else {
                            message = "o365.monitoring.endpoint.unable_to_connect";
                            severity = 0;
                        }
                    }
                    // The message key is resolved against the default resource bundle now, so the
                    // stored text is fixed in that bundle's language.
                    row.set("RESPONSE_MESSAGE", rb.getString(message));
                    row.set("SEVERITY", severity);
                    dObj.addRow(row);
                }
            }
            // Rows for every probed parameter are persisted together in this one call.
            CommonUtil.getPersistence().add(dObj);
        } finally {
            DBUtil.safeClose(connection, ds);
        }
    }
    
    // Escapes a value for use inside a PowerShell double-quoted string
    private static String escapePSString(String value) {
        // Backticks are doubled first so the backticks added for quotes and dollars are not
        // doubled again; a"b$ becomes a`"b`$.
        return value.replace("`", "``").replace("\"", "`\"").replace("$", "`$");
    }
    
    /**
     * Runs a PowerShell script that returns one object per unresolved incident or advisory, plus a
     * healthy placeholder for every other service feature. It then inserts or advances incident
     * rows in O365ServiceIncidents and writes one result row per matched feature into that
     * profile's table, tagged with genId.
     */
    public static void generateServiceData(Object genId, Long accountId) throws Exception {
        List<Hashtable> serviceResponse = null;
        JSONObject accDetail = Office365Handler.getAccountDetails(accountId);
        accDetail.put("USER_NAME", accDetail.get("ACCOUNT_NAME"));
        // The account details, with USER_NAME filled from ACCOUNT_NAME, are used to obtain a user
        // token whose access token for the portal resource is then embedded in the script.
        UserTokenCredentials credentials = MSRestAPIAuthentication.getToken(accDetail, AzureEnvironment.AZURE, true);
        String authToken = credentials.getToken("https://portal.office.com");
        // The first part reads service status with seven days of history, keeps only unresolved
        // events, converts their times to milliseconds since 1970, and records each
        // "service-feature" pair. The second part registers with the account credentials and emits
        // a SEVERITY -1 placeholder for every feature not already recorded, so each feature
        // appears once. $excludeServices is empty, so no service is filtered out. The combined
        // array is the script output.
        String cmdLet = "$headers = (@{authorization=\"Bearer "+authToken+"\"}); "+
                        "$healthStatus = Invoke-RestMethod -ContentType \"application/json\" -Method Get -Uri \"https://portal.office.com/admin/api/servicehealth/status/all?historyDays=7\" -Headers $headers; "+
                        "$serviceHealth = $healthStatus.ServiceStatus;"+
                        "$excludeServices=@(); $officeServiceHealthEvents=@(); $addedFeatures=@(); $utcConv = Get-Date -Date \"01/01/1970\"; "+
                        "foreach ($service in $serviceHealth) {"+
                        "if($excludeServices -notcontains $service.Name) {$incidents=$service.MessagesByClassification.Incidents; "+
                        "$advisories=$service.MessagesByClassification.Advisories; $allEvents=$incidents+$advisories; foreach($events in $allEvents) {"+
                        "if($excludeServices -notcontains $service.Name  -and $events.MessageStatus.IsResolved -eq $false){$obj = New-Object System.Object; "+
                        "$lastUpdatedTime = ([math]::Floor((New-TimeSpan -Start $utcConv -End (Get-Date -date $events.LastUpdatedTime).ToUniversalTime()).TotalMilliSeconds)); "+
                        "$endTime = $null;$startTime = ([math]::Floor((New-TimeSpan -Start $utcConv -End (Get-Date -date $events.StartTime).ToUniversalTime()).TotalMilliSeconds)); "+
                        "if($events.EndTime -ne $null) {$endTime= ([math]::Floor((New-TimeSpan -Start $utcConv -End (Get-Date -date $events.EndTime).ToUniversalTime()).TotalMilliSeconds)); } "+
                        "$obj| Add-Member -Type NoteProperty -Name \"SERVICE_NAME\" -Value $service.Name; "+
                        "$obj| Add-Member -Type NoteProperty -Name \"AFFECTED_TENANTS_COUNT\" -Value $events.AffectedTenantCount; "+
                        "$obj| Add-Member -Type NoteProperty -Name \"AFFECTED_REGIONS\" -Value ($events.AffectedRegions|ConvertTo-Json); "+
                        "$obj| Add-Member -Type NoteProperty -Name \"AFFECTED_USERS_COUNT\" -Value $events.AffectedUserCount; "+
                        "$obj| Add-Member -Type NoteProperty -Name \"SEVERITY\" -Value $events.Classification; "+
                        "$obj| Add-Member -Type NoteProperty -Name \"END_TIME\" -Value $endTime; "+
                        "$obj| Add-Member -Type NoteProperty -Name \"FEATURE_NAME\" -Value $events.FeatureDisplayName; "+
                        "$obj| Add-Member -Type NoteProperty -Name \"EVENT_ID\" -Value $events.Id; "+
                        "$obj| Add-Member -Type NoteProperty -Name \"USER_IMPACT\" -Value $events.ImpactDescription; "+
                        "$obj| Add-Member -Type NoteProperty -Name \"LAST_UPDATED_TIME\" -Value $lastUpdatedTime; "+
                        "$obj| Add-Member -Type NoteProperty -Name \"MESSAGES\" -Value ($events.Messages|ConvertTo-Json); "+
                        "$obj| Add-Member -Type NoteProperty -Name \"POST_INCIDENT_URL\" -Value $events.PostIncidentDocumentUrl; "+
                        "$obj| Add-Member -Type NoteProperty -Name \"START_TIME\" -Value $startTime; "+
                        "$obj| Add-Member -Type NoteProperty -Name \"TITLE\" -Value $events.Title; "+
                        "$obj| Add-Member -Type NoteProperty -Name \"STATUS\" -Value $events.MessageStatus.DisplayName; "+
                        "$obj| Add-Member -Type NoteProperty -Name \"STATUS_ID\" -Value $events.MessageStatus.Id; "+
                        "$obj| Add-Member -Type NoteProperty -Name \"IS_RESOLVED\" -Value $events.MessageStatus.IsResolved; "+
                        "$officeServiceHealthEvents +=$obj; $addedFeatures += $service.Name+\"-\"+$events.FeatureDisplayName; } } } }; "+
                        "$credential = (@{userName=\""+escapePSString(accDetail.getString("ACCOUNT_NAME"))+"\"; password=\""+escapePSString(accDetail.getString("PASSWORD"))+"\"; } |  convertto-json).tostring(); "+
                        "$cookie = (Invoke-RestMethod -contentType \"application/json\" -method Post -uri \"https://api.admin.microsoftonline.com/shdtenantcommunications.svc/Register\" -body $credential).RegistrationCookie; "+
                        "$getEvents = (@{lastCookie=$cookie; preferredEventTypes=@(0,1,2,3,4,5,6,7,8,9,10)} | convertto-json).tostring(); "+
                        "$serviceDetails  = (Invoke-RestMethod -contenttype \"application/json\" -method Post -uri \"https://api.admin.microsoftonline.com/shdtenantcommunications.svc/GetServiceInformation\" -body $getEvents); "+
                        "foreach($service in $serviceDetails) {if($excludeServices  -notcontains $service.ServiceName) {"+
                        "$serviceName = $service.ServiceName; $features = $service.FeatureNames; foreach($feature in $features) {"+
                        "$serviceFeatureName = $serviceName+\"-\"+$feature; if($addedFeatures -contains $serviceFeatureName) {continue; } "+
                        "$obj = New-Object System.Object; "+
                        "$obj| Add-Member -Type NoteProperty -Name \"SERVICE_NAME\" -Value $serviceName; "+
                        "$obj| Add-Member -Type NoteProperty -Name \"FEATURE_NAME\" -Value $feature; "+
                        "$obj| Add-Member -Type NoteProperty -Name \"AFFECTED_TENANTS_COUNT\" -Value $null; "+
                        "$obj| Add-Member -Type NoteProperty -Name \"AFFECTED_REGIONS\" -Value $null; "+
                        "$obj| Add-Member -Type NoteProperty -Name \"AFFECTED_USERS_COUNT\" -Value 0; "+
                        "$obj| Add-Member -Type NoteProperty -Name \"SEVERITY\" -Value -1; "+
                        "$obj| Add-Member -Type NoteProperty -Name \"END_TIME\" -Value $null; "+
                        "$obj| Add-Member -Type NoteProperty -Name \"EVENT_ID\" -Value $null; "+
                        "$obj| Add-Member -Type NoteProperty -Name \"USER_IMPACT\" -Value $null; "+
                        "$obj| Add-Member -Type NoteProperty -Name \"LAST_UPDATED_TIME\" -Value $null; "+
                        "$obj| Add-Member -Type NoteProperty -Name \"MESSAGES\" -Value $null; "+
                        "$obj| Add-Member -Type NoteProperty -Name \"POST_INCIDENT_URL\" -Value $null; "+
                        "$obj| Add-Member -Type NoteProperty -Name \"START_TIME\" -Value $null; "+
                        "$obj| Add-Member -Type NoteProperty -Name \"TITLE\" -Value $null; "+
                        "$obj| Add-Member -Type NoteProperty -Name \"STATUS\" -Value $null; "+
                        "$obj| Add-Member -Type NoteProperty -Name \"STATUS_ID\" -Value $null; "+
                        "$obj| Add-Member -Type NoteProperty -Name \"IS_RESOLVED\" -Value $null; "+
                        "if($service -ne $null) {$officeServiceHealthEvents +=$obj; } "+
                        "} } }"+
                        "$officeServiceHealthEvents;";
        NativeException ne = new NativeException();
        // The NativeException collects any script error message.
        serviceResponse = PSNativeHandler.execPSCommand(cmdLet, SERVICE_NATIVE_COLUMNS, ne);
        // An error message aborts only when no rows came back; rows returned alongside an error
        // are still processed.
        if((serviceResponse == null || serviceResponse.isEmpty()) && ne.getErrorMessage() != null) {
            throw new Exception("Service Data fetching error : " + ne.getErrorMessage());
        }
        // Non-blank event ids are gathered so that every matching stored incident can be loaded
        // with one query; placeholders carry no event id and are skipped.
        List<String> eventIds = new ArrayList();
        for(Hashtable data : serviceResponse) {
            if((data.get("EVENT_ID") != null) && (StringUtils.isNotBlank(data.get("EVENT_ID").toString()))) eventIds.add(data.get("EVENT_ID").toString());
        }
        // messageDobj holds the loaded incidents and also gathers the new incident and result rows
        // that the final update writes.
        DataObject messageDobj = CommonUtil.getPersistence().get("O365ServiceIncidents", new Criteria(Column.getColumn("O365ServiceIncidents", "EVENT_ID"), eventIds.toArray(), 8));
        // The profile query is built once and reused for every response row; only its criteria
        // and, through a clone, its select columns vary.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MonitorProfileDetails"));
        sq.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_ID"));
        sq.addJoin(new Join("O365MonitorProfileDetails", "O365MonitorProfileVsParameters", new String[]{"MONITOR_PROFILE_ID"}, new String[]{"MONITOR_PROFILE_ID"}, 1));
        sq.addJoin(new Join("O365MonitorProfileVsParameters", "O365MonitorParameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, 1));
        DataObject profilevsTableObj = CommonUtil.getPersistence().get("O365MonitorProfileVsTables", (Criteria)null);
        for(Hashtable data : serviceResponse) {
            // Criteria are reset for each response row because the filter further down ANDs onto
            // the current criteria; without the reset, service and feature conditions from earlier
            // rows would pile up.
            sq.setCriteria(new Criteria(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"), SERVICE_MONITOR, 0));
            String eventId = (String) data.get("EVENT_ID");
            String serviceName = (String) data.get("SERVICE_NAME");
            String featureName = (String) data.get("FEATURE_NAME");
            Object incidentId = null;
            if ((eventId != null) && (StringUtils.isNotBlank(data.get("EVENT_ID").toString()))) {
                // LAST_UPDATED_TIME arrives as epoch milliseconds in string form and is turned
                // into a Timestamp through TimeZoneHandler.getUTCDate; a blank value gives null.
                Timestamp lastUpdatedTime = StringUtils.isNotBlank(data.get("LAST_UPDATED_TIME").toString()) ? new Timestamp(TimeZoneHandler.getUTCDate(Long.parseLong(data.get("LAST_UPDATED_TIME").toString())).getTime()) : null;
                // A match needs the same event id, update time and account, so an event whose
                // update time has changed gets a new row rather than updating the old one.
                Criteria messageCrit = new Criteria(Column.getColumn("O365ServiceIncidents", "EVENT_ID"), eventId, 0).and(Column.getColumn("O365ServiceIncidents", "LAST_UPDATED_TIME"), lastUpdatedTime, 0).and(Column.getColumn("O365ServiceIncidents", "O365_ACCOUNT_ID"), accountId, 0);
                Row messageRow = messageDobj.getRow("O365ServiceIncidents", messageCrit);
                // START_TIME and END_TIME go through the same epoch conversion as
                // LAST_UPDATED_TIME, and a blank END_TIME, as for an ongoing event, is stored as
                // null.
                if (messageRow == null) {
                    messageRow = new Row("O365ServiceIncidents");
                    messageRow.set("AFFECTED_TENANTS_COUNT", data.get("AFFECTED_TENANTS_COUNT"));
                    messageRow.set("AFFECTED_USERS_COUNT", StringUtils.isNotBlank(data.get("AFFECTED_USERS_COUNT").toString()) ? data.get("AFFECTED_USERS_COUNT") : null);
                    messageRow.set("AFFECTED_REGIONS", data.get("AFFECTED_REGIONS"));
                    messageRow.set("EVENT_ID", data.get("EVENT_ID"));
                    messageRow.set("LAST_UPDATED_TIME", lastUpdatedTime);
                    messageRow.set("START_TIME", StringUtils.isNotBlank(data.get("START_TIME").toString()) ? new Timestamp(TimeZoneHandler.getUTCDate(Long.parseLong(data.get("START_TIME").toString())).getTime()) : null);
                    messageRow.set("END_TIME", StringUtils.isNotBlank(data.get("END_TIME").toString()) ? new Timestamp(TimeZoneHandler.getUTCDate(Long.parseLong(data.get("END_TIME").toString())).getTime()) : null);
                    messageRow.set("USER_IMPACT", data.get("USER_IMPACT"));
                    messageRow.set("TITLE", data.get("TITLE"));
                    messageRow.set("STATUS", data.get("STATUS"));
                    messageRow.set("STATUS_ID", data.get("STATUS_ID"));
                    messageRow.set("IS_RESOLVED", Boolean.valueOf(data.get("IS_RESOLVED").toString()));
                    messageRow.set("POST_INCIDENT_URL", data.get("POST_INCIDENT_URL"));
                    messageRow.set("O365_ACCOUNT_ID", accountId);
                    messageRow.set("MESSAGES", Objects.toString(getMessageAsJson(data.get("MESSAGES")), null));
                    // The script passes only unresolved events, so new rows normally start at
                    // FIRST_TIME_OCCURRENCE.
                    if ((Boolean.valueOf(data.get("IS_RESOLVED").toString()))) {
                        messageRow.set("OCCURRENCE_KEY", EVENT_FINISHED);
                    } else {
                        messageRow.set("OCCURRENCE_KEY", FIRST_TIME_OCCURRENCE);
                    }
                    messageDobj.addRow(messageRow);
                    // Each new incident triggers an update of the whole DataObject right away, not
                    // only at the end of the loop.
                    CommonUtil.getPersistence().update(messageDobj);
                } else {
                    // Tracing the three checks: a row found at 1 is set to 0 and then to 2 within
                    // the same pass, so it leaves at 2. A row at 0 becomes 2 only if the event is
                    // still unresolved. A row at 2 becomes -1, and a row at -1 is left alone.
                    Long occurrencekey = Long.parseLong(messageRow.get("OCCURRENCE_KEY").toString());
                    if (occurrencekey == FIRST_TIME_OCCURRENCE) {
                        messageRow.set("OCCURRENCE_KEY", WAITING_FOR_END);
                    }
                    if ((!Boolean.valueOf(data.get("IS_RESOLVED").toString()) && occurrencekey == WAITING_FOR_END) || occurrencekey == FIRST_TIME_OCCURRENCE) {
                        messageRow.set("OCCURRENCE_KEY", FINAL_OCCURRENCE);
                    }
                    if (occurrencekey == FINAL_OCCURRENCE) {
                        messageRow.set("OCCURRENCE_KEY", EVENT_FINISHED);
                    }
                    // updateRow changes only the in-memory DataObject; the change reaches the
                    // database with the final update.
                    messageDobj.updateRow(messageRow);
                }
                // incidentId stays null for placeholder rows, which carry no event.
                incidentId = messageRow.get("INCIDENT_ID");
            }
            // Narrows to the service-monitor profile whose O365_SERVICE equals the service name
            // and which has a parameter whose PARAMETER_VALUE equals the feature name.
            sq.setCriteria(sq.getCriteria().and(new Criteria(Column.getColumn("O365MonitorParameters", "PARAMETER_VALUE"), featureName, 0)).and(Column.getColumn("O365MonitorProfileDetails", "O365_SERVICE"), serviceName, 0));
            // getRow returns the first matching profile row, or null when no profile is configured
            // for this service and feature, in which case the response row produces no result row.
            Row profileRow = CommonUtil.getPersistence().get(sq).getRow("O365MonitorProfileDetails");
            if (profileRow != null) {
                Row tableRow = profilevsTableObj.getRow("O365MonitorProfileVsTables", new Criteria(Column.getColumn("O365MonitorProfileVsTables", "MONITOR_PROFILE_ID"), profileRow.get("MONITOR_PROFILE_ID"), 0));
                if(tableRow != null) {
                    // A clone is extended so the extra select column does not stay on sq for later
                    // response rows.
                    SelectQuery paramQuery = (SelectQuery)sq.clone();
                    paramQuery.addSelectColumn(Column.getColumn("O365MonitorProfileVsParameters", "*"));
                    Row paramRow = CommonUtil.getPersistence().get(paramQuery).getRow("O365MonitorProfileVsParameters", (Criteria)null);
                    Row row = new Row((String)tableRow.get("TABLE_NAME"));
                    row.set("PARAMETER_ID", paramRow.get("PARAMETER_ID"));
                    // SEVERITY is stored as the script delivered it: the event's Classification
                    // for real events, or -1 for placeholders.
                    row.set("SEVERITY", data.get("SEVERITY"));
                    row.set("INCIDENT_ID", incidentId);
                    row.set("GENERATION_ID", genId);
                    messageDobj.addRow(row);
                }
            }
        }
        // Writes all new result rows and the in-memory incident changes in one call.
        CommonUtil.getPersistence().update(messageDobj);
    }
    
    /**
     * Turns the MESSAGES JSON produced by ConvertTo-Json into an array of objects with
     * PUBLISHED_TIME and MESSAGE_CONTENT. A null input returns null, and any parsing error prints
     * a stack trace and returns null, which the caller stores as a null MESSAGES value.
     */
    public static JSONArray getMessageAsJson(Object messageObj) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            JSONArray messageHistory    = new JSONArray();
            if (messageObj == null) {
                return null;
            }
            String  messageString   = messageObj.toString();
            JSONArray message       = new JSONArray();
            // PowerShell's ConvertTo-Json emits a bare object for a single message and an array
            // for several, so both forms are normalized to an array. An empty string makes charAt
            // throw, which ends in the catch block and returns null.
            if(messageString.charAt(0) == '[' && messageString.charAt(messageString.length() - 1) == ']') {
                message = new JSONArray(messageString);
            } else {
                message.put(new JSONObject(messageString));
            }
            for(int i = 0; i < message.length(); i++) {
                JSONObject data = new JSONObject();
                JSONObject mess = message.getJSONObject(i);
                // PublishedTime is parsed as an ISO date-time and rendered as "yyyy-MM-dd HH:mm:ss
                // (UTC)" after conversion through TimeZoneHandler.getUTCDate.
                DateTime dt = DateTime.parse(mess.get("PublishedTime").toString());
                data.put("PUBLISHED_TIME", sdf.format(new Timestamp(TimeZoneHandler.getUTCDate(dt.toDate().getTime()).getTime()))+" (UTC)");
                data.put("MESSAGE_CONTENT", new JSONArray());
                String messageContent = mess.getString("MessageText");
                // Paragraphs are split on blank lines, and each is split at its first ": ".
                // "Title: Mail delay\n\nWe are looking" gives {PARAMETER:"Title",VALUE:"Mail
                // delay"} and {VALUE:"We are looking"}, and the limit of 2 keeps "A: B: C" as
                // PARAMETER "A" with VALUE "B: C".
                String[] stringTokens = messageContent.split("\\n\\n");
                for(String token: stringTokens) {
                    JSONObject messageParams = new JSONObject();
                    String[] array = token.split(": ", 2);
                    if(array.length >= 2) {
                        messageParams.put("PARAMETER", array[0]);
                        messageParams.put("VALUE", array[1]);
                    } else {
                        messageParams.put("VALUE", token);
                    }
                    // put appends to the same array and returns it, so re-putting the key stores
                    // that same array.
                    data.put("MESSAGE_CONTENT", data.getJSONArray("MESSAGE_CONTENT").put(messageParams));
                }
                messageHistory.put(data);
            }
            return messageHistory;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * For each service in getFeatureDetails, builds one overview row for monitoringTime holding
     * per-severity counts and percentages from that service's result tables for genId, plus the
     * endpoint table's average response time. Any exception, including a null map from
     * getFeatureDetails, is printed and swallowed; because the single update at the end is the
     * only write, nothing is saved in that case.
     */
    public static void updateOverviewTable(Long accountId, Timestamp monitoringTime, Long genId) {
        Connection connection = null;
        DataSet ds = null;
        try {
            // Loads existing overview rows for the same date across all accounts; this method only
            // appends new rows to them and leaves the loaded rows as they are.
            DataObject dataObject = CommonUtil.getPersistence().get("O365ServiceHealthOverview", new Criteria(Column.getColumn("O365ServiceHealthOverview", "OVERVIEW_DATE"), monitoringTime, 0));
            HashMap<String, JSONObject> featureDetails = getFeatureDetails();
            DecimalFormat decimalFormat = new DecimalFormat();
            decimalFormat.setMaximumFractionDigits(2);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            for(Map.Entry<String, JSONObject> data: featureDetails.entrySet()) {
                JSONObject tableDetail = data.getValue();
                // optString yields "" when the service has no profile of that type, which skips
                // the matching block.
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
                if(StringUtils.isNotBlank(serviceTableName)) {
                    crit = new Criteria(Column.getColumn(serviceTableName, "GENERATION_ID"), genId, 0);
                    sq = new SelectQueryImpl(Table.getTable(serviceTableName));
                    Join paramJoin = new Join(serviceTableName, "O365MonitorProfileVsParameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, 1);
                    sq.addJoin(paramJoin);
                    // Rows are grouped by PARAMETER_ID, and each count helper receives this
                    // grouped query with a single severity condition added.
                    sq.addGroupByColumn(Column.getColumn(serviceTableName, "PARAMETER_ID"));
                    sq.addSelectColumn(Column.getColumn(serviceTableName, "PARAMETER_ID"));
                    // The map stores the profile id under "MONITOR_PROFILE_ID" plus the type
                    // digit, so only parameters of this service's own profile are counted.
                    crit = crit.and(Column.getColumn("O365MonitorProfileVsParameters", "MONITOR_PROFILE_ID"), tableDetail.get("MONITOR_PROFILE_ID" + SERVICE_MONITOR.toString()), 0);
                    sq.setCriteria(crit.and(new Criteria(Column.getColumn(serviceTableName, "SEVERITY"), HEALTHY, 0)));
                    int healthy = DBUtil.getUnmodifiedQueryCount(sq);
                    total += healthy;
                    row.set("HEALTHY_FEATURES_COUNT", healthy);
                    sq.setCriteria(crit.and(new Criteria(Column.getColumn(serviceTableName, "SEVERITY"), 0, 0)));
                    int advisory = DBUtil.getUnmodifiedQueryCount(sq);
                    total += advisory;
                    row.set("ADVISORY_FEATURES_COUNT", advisory);
                    sq.setCriteria(crit.and(new Criteria(Column.getColumn(serviceTableName, "SEVERITY"), 1, 0)));
                    int incident = DBUtil.getUnmodifiedQueryCount(sq);
                    total += incident;
                    row.set("INCIDENT_FEATURES_COUNT", incident);
                    // With 3 healthy, 1 advisory and 0 incidents, total is 4 and the values are
                    // "75", "25" and "0"; 2 of 3 gives "66.67". When total is 0, the Integer 0 is
                    // stored instead of a formatted string.
                    row.set("HEALTHY_FEATURES_PERCENT", (total > 0) ? decimalFormat.format(healthy*100.0/total) : (Integer)0);
                    row.set("ADVISORY_FEATURES_PERCENT", (total > 0) ? decimalFormat.format(advisory*100.0/total) : (Integer)0);
                    row.set("INCIDENT_FEATURES_PERCENT", (total > 0) ? decimalFormat.format(incident*100.0/total) : (Integer)0);
                }
                // total is reset so the endpoint percentages do not include the service counts.
                total = 0L;
                if(StringUtils.isNotBlank(endpointTableName)) {
                    sq = new SelectQueryImpl(Table.getTable(endpointTableName));
                    Join paramJoin = new Join(endpointTableName, "O365MonitorProfileVsParameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, 1);
                    sq.addJoin(paramJoin);
                    sq.addGroupByColumn(Column.getColumn(endpointTableName, "PARAMETER_ID"));
                    sq.addSelectColumn(Column.getColumn(endpointTableName, "PARAMETER_ID"));
                    crit = new Criteria(Column.getColumn(endpointTableName, "GENERATION_ID"), genId, 0);
                    crit = crit.and(Column.getColumn("O365MonitorProfileVsParameters", "MONITOR_PROFILE_ID"), tableDetail.get("MONITOR_PROFILE_ID" + ENDPOINT_MONITOR.toString()), 0);
                    sq.setCriteria(crit.and(new Criteria(Column.getColumn(endpointTableName, "SEVERITY"), HEALTHY, 0)));
                    int healthy = DBUtil.getQueryResultCount(sq);
                    total += healthy;
                    row.set("HEALTHY_ENDPOINTS_COUNT", healthy);
                    sq.setCriteria(crit.and(new Criteria(Column.getColumn(endpointTableName, "SEVERITY"), 0, 0)));
                    int advisory = DBUtil.getQueryResultCount(sq);
                    total += advisory;
                    row.set("ADVISORY_ENDPOINTS_COUNT", advisory);
                    sq.setCriteria(crit.and(new Criteria(Column.getColumn(endpointTableName, "SEVERITY"), 1, 0)));
                    int incident = DBUtil.getQueryResultCount(sq);
                    total += incident;
                    row.set("INCIDENT_ENDPOINTS_COUNT", incident);
                    // The float cast happens before formatting, so 2 of 3 becomes 66.666664f,
                    // which still formats as "66.67".
                    row.set("HEALTHY_ENDPOINTS_PERCENT", (total > 0) ? decimalFormat.format((float)(healthy*100.0/total)) : (Integer)0);
                    row.set("ADVISORY_ENDPOINTS_PERCENT", (total > 0) ? decimalFormat.format((float)(advisory*100.0/total)) : (Integer)0);
                    row.set("INCIDENT_ENDPOINTS_PERCENT", (total > 0) ? decimalFormat.format((float)(incident*100.0/total)) : (Integer)0);
                    // The average is taken over this generation's rows in the whole endpoint
                    // table, without the profile join used for the counts above.
                    sq = new SelectQueryImpl(Table.getTable(endpointTableName));
                    Column selectColumn = Column.getColumn(endpointTableName, "RESPONSE_TIME").average();
                    selectColumn.setColumnAlias("AVERAGE_RESPONSE_TIME");
                    sq.addSelectColumn(selectColumn);
                    sq.setCriteria(new Criteria(Column.getColumn(endpointTableName, "RESPONSE_TIME"), 0, 5).and(Column.getColumn(endpointTableName, "GENERATION_ID"), genId, 0));
                    ds = relationalAPI.executeQuery(sq, connection);
                    // Defaults to 0 in case the query yields no row or a null average.
                    row.set("AVERAGE_RESPONSE_TIME", 0);
                    while (ds.next()) {
                        row.set("AVERAGE_RESPONSE_TIME", ds.getValue("AVERAGE_RESPONSE_TIME") != null ? ds.getValue("AVERAGE_RESPONSE_TIME") : (Integer)0);
                    }
                    // Each data set is closed inside the loop because ds is reassigned for the
                    // next service; the finally block closes only the last one.
                    DBUtil.safeClose(ds);
                }
                // A service is added to the overview only when it has both a service table and an
                // endpoint table; otherwise its computed counts are discarded.
                if(StringUtils.isNotBlank(endpointTableName) && StringUtils.isNotBlank(serviceTableName)) 
                    dataObject.addRow(row);
            }
            CommonUtil.getPersistence().update(dataObject);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(connection, ds);
        }
    }
    
    /**
     * Maps each O365_SERVICE to a JSON object keyed by profile type. A service with service
     * profile 5 in table T1 and endpoint profile 9 in table T2 gives
     * {"0":"T1","MONITOR_PROFILE_ID0":5,"1":"T2","MONITOR_PROFILE_ID1":9}. A second profile of the
     * same type for one service overwrites the first. Any exception is printed and null is
     * returned.
     */
    public static HashMap getFeatureDetails() {
        RelationalAPI  relationalAPI = RelationalAPI.getInstance();
        Connection     connection    = null;
        DataSet        dataSet       = null;
        try{
            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MonitorProfileDetails"));
            sq.addJoin(new Join("O365MonitorProfileDetails", "O365MonitorProfileVsTables", new String[]{"MONITOR_PROFILE_ID"}, new String[]{"MONITOR_PROFILE_ID"}, 1));
            sq.setCriteria(new Criteria(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"), new Integer[]{SERVICE_MONITOR, ENDPOINT_MONITOR}, 8));
            sq.addSelectColumn(Column.getColumn("O365MonitorProfileVsTables", "TABLE_NAME"));
            sq.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "*"));
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            HashMap<String, JSONObject> featureDetails = new HashMap();
            while(dataSet.next()) {
                // The same JSONObject is reused for a service seen again, so its service and
                // endpoint entries accumulate in one object.
                JSONObject data = featureDetails.get(dataSet.getAsString("O365_SERVICE")) != null ? featureDetails.get(dataSet.getAsString("O365_SERVICE")) : new JSONObject();
                // If TABLE_NAME comes back null, org.json's put removes the key, so later
                // optString returns "" and has() returns false for that type.
                data.put(dataSet.getAsString("MONITOR_PROFILE_TYPE"), dataSet.getValue("TABLE_NAME"));
                data.put("MONITOR_PROFILE_ID" + dataSet.getAsString("MONITOR_PROFILE_TYPE"), dataSet.getValue("MONITOR_PROFILE_ID"));
                featureDetails.put(dataSet.getAsString("O365_SERVICE"), data);
            }
            return featureDetails;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
    }
    
    /**
     * Applies the account's retention setting: when DELETE_OLD_RECORD is true, generations older
     * than DELETE_THRESHOLD days are either trimmed to their non-healthy result rows or deleted
     * from O365MonitorGenerationDetails outright. Exceptions, including a null threshold or a null
     * feature map, are printed and swallowed.
     */
    public static void deleteOldRecord(Long accountId) {
        try {
            String[] serviceEndpoints = {SERVICE_MONITOR.toString(), ENDPOINT_MONITOR.toString()};
            DataObject dObj = CommonUtil.getPersistence().get("O365MonitorTenantConfiguration", new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "O365_ACCOUNT_ID"), accountId, 0));
            if(!dObj.isEmpty()) {
                // Only the first configuration row of the account is read.
                Row row = dObj.getRow("O365MonitorTenantConfiguration", (Criteria)null);
                Boolean deleteRecord = (Boolean)row.get("DELETE_OLD_RECORD");
                if(deleteRecord != null && deleteRecord) {
                    Long period = (Long)row.get("DELETE_THRESHOLD");
                    Date now = new Date();
                    Calendar cal = new GregorianCalendar();
                    cal.setTime(now);
                    // With a threshold of 30, the cutoff is exactly 30 days before the current
                    // moment. A stored value outside the int range makes parseInt throw, and the
                    // catch below absorbs it.
                    cal.add(Calendar.DATE, -Integer.parseInt(period.toString()));
                    Date thresholdDate = cal.getTime();
                    Criteria crit = new Criteria(Column.getColumn("O365MonitorGenerationDetails", "O365_ACCOUNT_ID"), accountId, 0);
                    // The generation filter combines the account with a comparison of
                    // GENERATION_TIME against the cutoff date.
                    crit = crit.and(new Criteria(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_TIME"), (Object)thresholdDate, 7));
                    // In the healthy-only mode the generation rows themselves are kept, and only
                    // SEVERITY -1 rows in the mapped result tables are removed.
                    if(row.get("DELETE_ONLY_HEALTHY") != null && (Boolean)row.get("DELETE_ONLY_HEALTHY")) {
                        SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MonitorGenerationDetails"));
                        sq.addSelectColumn(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_ID"));
                        sq.setCriteria(crit);
                        // The old-generation ids are passed as a subquery, so each table delete
                        // runs as one statement without loading the ids first.
                        DerivedColumn dc = new DerivedColumn("GENERATION_ID", sq);
                        HashMap<String, JSONObject> hm = getFeatureDetails();
                        for(String key : hm.keySet()) {
                            JSONObject tableObj = hm.get(key);
                            for(String tableIndex: serviceEndpoints) {
                                // A service that lacks one of the two tables is skipped for that
                                // table only.
                                if(!tableObj.has(tableIndex)) continue;
                                Criteria c = new Criteria(Column.getColumn(tableObj.getString(tableIndex), "GENERATION_ID"), dc, 8).and(Column.getColumn(tableObj.getString(tableIndex), "SEVERITY"), HEALTHY, 0);
                                DeleteQuery deleteQuery = new DeleteQueryImpl(tableObj.getString(String.valueOf(tableIndex)));
                                deleteQuery.setCriteria(c);
                                CommonUtil.getPersistence().delete(deleteQuery);
                            }
                        }
                    } else {
                        DeleteQuery dq = new DeleteQueryImpl("O365MonitorGenerationDetails");
                        dq.setCriteria(crit);
                        CommonUtil.getPersistence().delete(dq);
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

}
