// Stand-in for the Microsoft 365 service health that the monitoring code reads through Windows
// PowerShell's Invoke-RestMethod: the admin portal's service status (portal.office.com
// /admin/api/servicehealth/status/all, with a token for https://portal.office.com) and the service
// communications registration and service list (api.admin.microsoftonline.com
// /shdtenantcommunications.svc/Register and /GetServiceInformation, signed in with the admin's
// password), answering from the tenant file's "serviceHealth". It also runs, in place of local
// PowerShell, the product's script over those calls (script): the unresolved incidents and advisories
// as rows, then each other feature of the services as a healthy row (SEVERITY -1).
package com.calvodex.cloud;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "serviceHealth": [{"service": "ExchangeOnline", "features": ["Mail flow", ...], "messages": [{"id", "feature",
 * "classification": "Incident" or "Advisory", "title", "impact", "status", "statusId", "resolved", "startTime",
 * "lastUpdatedTime", "endTime" (ISO times), "affectedUsers", "affectedTenants", "postIncidentUrl",
 * "texts": [{"publishedTime", "text"}]}]}].
 */
public final class ServiceHealth {

    private static final Pattern CALL = Pattern.compile("Invoke-RestMethod[^;]*?-uri\\s+\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);

    private static final Pattern BEARER = Pattern.compile("authorization=\"Bearer\\s+([^\"\\s]+)", Pattern.CASE_INSENSITIVE);

    private static final Pattern CREDENTIAL = Pattern.compile("userName='((?:[^']|'')*)';\\s*password='((?:[^']|'')*)'");

    private ServiceHealth() {
    }

    static void handle(HttpExchange exchange, String host) throws IOException {
        JSONObject tenant = CloudTenant.load();
        JSONArray services = CloudTenant.list(tenant, "serviceHealth");
        String path = exchange.getRequestURI().getPath().toLowerCase();
        if (host.startsWith("portal.") && path.equals("/admin/api/servicehealth/status/all")) {
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            JSONObject claims = CloudTenant.claims(auth.replaceFirst("(?i)^Bearer\\s+", "").trim());
            if (claims == null || !claims.optString("aud").startsWith("https://" + host)) {
                CloudStandIn.reply(exchange, 401, "application/json", "{\"Message\":\"Authorization has been denied for this request.\"}");
                return;
            }
            JSONArray status = new JSONArray();
            for (int i = 0; i < services.length(); i++) {
                JSONObject service = services.getJSONObject(i);
                JSONArray incidents = new JSONArray();
                JSONArray advisories = new JSONArray();
                JSONArray messages = service.optJSONArray("messages");
                for (int m = 0; messages != null && m < messages.length(); m++) {
                    JSONObject message = messages.getJSONObject(m);
                    boolean incident = !message.optString("classification").equalsIgnoreCase("Advisory");
                    (incident ? incidents : advisories).put(event(message, incident));
                }
                status.put(new JSONObject().put("Name", service.getString("service"))
                        .put("MessagesByClassification", new JSONObject().put("Incidents", incidents).put("Advisories", advisories)));
            }
            CloudStandIn.reply(exchange, 200, "application/json", new JSONObject().put("ServiceStatus", status).toString());
        } else if (host.startsWith("api.admin.") && path.endsWith("/shdtenantcommunications.svc/register")) {
            JSONObject credential = new JSONObject(CloudStandIn.body(exchange));
            if (!CloudTenant.checkPassword(tenant, credential.optString("userName"), credential.optString("password"))) {
                CloudStandIn.reply(exchange, 401, "application/json", "{\"Message\":\"Invalid user name or password.\"}");
                return;
            }
            String cookie = CloudTenant.token(new JSONObject().put("typ", "shd").put("upn", credential.getString("userName")).put("exp", System.currentTimeMillis() / 1000 + 3600));
            CloudStandIn.reply(exchange, 200, "application/json", new JSONObject().put("RegistrationCookie", cookie).toString());
        } else if (host.startsWith("api.admin.") && path.endsWith("/shdtenantcommunications.svc/getserviceinformation")) {
            if (CloudTenant.claims(new JSONObject(CloudStandIn.body(exchange)).optString("lastCookie")) == null) {
                CloudStandIn.reply(exchange, 401, "application/json", "{\"Message\":\"The registration cookie is not valid.\"}");
                return;
            }
            JSONArray information = new JSONArray();
            for (int i = 0; i < services.length(); i++) {
                JSONObject service = services.getJSONObject(i);
                information.put(new JSONObject().put("ServiceName", service.getString("service"))
                        .put("FeatureNames", service.optJSONArray("features") == null ? new JSONArray() : service.getJSONArray("features")));
            }
            CloudStandIn.reply(exchange, 200, "application/json", information.toString());
        } else {
            CloudStandIn.reply(exchange, 404, "application/json", "{\"Message\":\"No HTTP resource was found that matches the request URI.\"}");
        }
    }

    private static JSONObject event(JSONObject message, boolean incident) {
        JSONArray texts = new JSONArray();
        JSONArray given = message.optJSONArray("texts");
        for (int t = 0; given != null && t < given.length(); t++) {
            texts.put(new JSONObject().put("PublishedTime", given.getJSONObject(t).getString("publishedTime")).put("MessageText", given.getJSONObject(t).getString("text")));
        }
        return new JSONObject().put("Id", message.getString("id")).put("Title", message.optString("title")).put("FeatureDisplayName", message.optString("feature"))
                .put("ImpactDescription", message.optString("impact")).put("StartTime", message.optString("startTime", null)).put("EndTime", message.optString("endTime", null))
                .put("LastUpdatedTime", message.optString("lastUpdatedTime", message.optString("startTime", null)))
                .put("AffectedUserCount", message.opt("affectedUsers")).put("AffectedTenantCount", message.optInt("affectedTenants", 1))
                .put("PostIncidentDocumentUrl", message.opt("postIncidentUrl")).put("Classification", incident ? 1 : 0).put("Messages", texts)
                .put("MessageStatus", new JSONObject().put("Id", message.optInt("statusId", 1)).put("DisplayName", message.optString("status"))
                        .put("IsResolved", message.optBoolean("resolved")));
    }

    /**
     * The monitoring code's service health script (MonitoringDataHandler) as local PowerShell runs it: the status of
     * the portal call it makes with its bearer token, then the service list of the service communications calls with
     * the admin's credential, as rows of the columns asked ("" for $null).
     */
    public static List<Hashtable> script(String script, String[] colNames) throws Exception {
        // Only the first three Invoke-RestMethod URIs, the first bearer header and the first
        // userName/password pair are taken from the script. The rest of the script is never run,
        // unlike PowerShell, which would run all of it.
        List<String> uris = new ArrayList<String>();
        Matcher call = CALL.matcher(script);
        while (call.find()) {
            uris.add(call.group(1));
        }
        Matcher bearer = BEARER.matcher(script);
        Matcher credential = CREDENTIAL.matcher(script);
        if (uris.size() < 3 || !bearer.find() || !credential.find()) {
            throw new IOException("The script does not make the service health calls.");
        }
        HttpClient client = HttpClient.newHttpClient();
        JSONObject status = new JSONObject(send(client, HttpRequest.newBuilder(URI.create(uris.get(0))).header("Authorization", "Bearer " + bearer.group(1)).GET()));
        List<Hashtable> rows = new ArrayList<Hashtable>();
        Set<String> added = new HashSet<String>();
        for (Object s : status.getJSONArray("ServiceStatus")) {
            JSONObject service = (JSONObject) s;
            JSONObject byClass = service.getJSONObject("MessagesByClassification");
            for (JSONArray events : new JSONArray[] {byClass.getJSONArray("Incidents"), byClass.getJSONArray("Advisories")}) {
                for (Object e : events) {
                    JSONObject event = (JSONObject) e;
                    if (event.getJSONObject("MessageStatus").getBoolean("IsResolved")) {
                        continue;
                    }
                    JSONObject row = new JSONObject().put("SERVICE_NAME", service.getString("Name")).put("AFFECTED_TENANTS_COUNT", event.opt("AffectedTenantCount"))
                            .put("AFFECTED_REGIONS", event.optJSONArray("AffectedRegions")).put("AFFECTED_USERS_COUNT", event.opt("AffectedUserCount"))
                            .put("SEVERITY", event.get("Classification")).put("END_TIME", millis(event.optString("EndTime", null))).put("FEATURE_NAME", event.getString("FeatureDisplayName"))
                            .put("EVENT_ID", event.getString("Id")).put("USER_IMPACT", event.opt("ImpactDescription")).put("LAST_UPDATED_TIME", millis(event.optString("LastUpdatedTime", null)))
                            .put("MESSAGES", event.getJSONArray("Messages").toString()).put("POST_INCIDENT_URL", event.opt("PostIncidentDocumentUrl"))
                            .put("START_TIME", millis(event.optString("StartTime", null))).put("TITLE", event.opt("Title"))
                            .put("STATUS", event.getJSONObject("MessageStatus").opt("DisplayName")).put("STATUS_ID", event.getJSONObject("MessageStatus").opt("Id"))
                            .put("IS_RESOLVED", false);
                    rows.add(row(row, colNames));
                    added.add(service.getString("Name") + "-" + event.getString("FeatureDisplayName"));
                }
            }
        }
        JSONObject login = new JSONObject().put("userName", credential.group(1).replace("''", "'")).put("password", credential.group(2).replace("''", "'"));
        String cookie = new JSONObject(send(client, HttpRequest.newBuilder(URI.create(uris.get(1))).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(login.toString())))).getString("RegistrationCookie");
        // This request body is fixed here, so whatever body the script itself posts to the service
        // list call is ignored.
        JSONObject events = new JSONObject().put("lastCookie", cookie).put("preferredEventTypes", new JSONArray("[0,1,2,3,4,5,6,7,8,9,10]"));
        for (Object s : new JSONArray(send(client, HttpRequest.newBuilder(URI.create(uris.get(2))).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(events.toString()))))) {
            JSONObject service = (JSONObject) s;
            for (Object feature : service.getJSONArray("FeatureNames")) {
                if (added.add(service.getString("ServiceName") + "-" + feature)) {
                    rows.add(row(new JSONObject().put("SERVICE_NAME", service.getString("ServiceName")).put("FEATURE_NAME", feature).put("AFFECTED_USERS_COUNT", 0)
                            .put("SEVERITY", -1), colNames));
                }
            }
        }
        return rows;
    }

    private static String send(HttpClient client, HttpRequest.Builder request) throws Exception {
        HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 throws here, including other 2xx codes, while
        // Invoke-RestMethod fails only on error statuses.
        if (response.statusCode() != 200) {
            throw new IOException("The remote server returned an error: (" + response.statusCode() + ") " + response.body());
        }
        return response.body();
    }

    private static Object millis(String time) {
        return time == null ? null : OffsetDateTime.parse(time).toInstant().toEpochMilli();
    }

    private static Hashtable row(JSONObject values, String[] colNames) {
        Hashtable<String, Object> row = new Hashtable<String, Object>();
        for (String col : colNames) {
            Object value = values.opt(col);
            row.put(col, value == null ? "" : value);
        }
        return row;
    }
}
