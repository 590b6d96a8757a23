// Stand-in for the Azure AD sign-in endpoints (login.microsoftonline.com) that the Azure SDK (adal4j),
// the token code and the admin's browser call: user realm discovery, the authorize page (the admin
// signs in and is sent back with a code), admin consent, and the token endpoint (v1 and v2.0) for the
// grants password, client_credentials, authorization_code and refresh_token. Passwords and app
// secrets are those of the tenant data file; a wrong one is refused with Azure AD's error.
package com.calvodex.cloud;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

final class SignIn {

    /** Authorization codes already redeemed: a code is good once. */
    private static final Set<String> USED_CODES = ConcurrentHashMap.newKeySet();

    private SignIn() {
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.substring(1).split("/");
        String lower = path.toLowerCase();
        JSONObject tenant = CloudTenant.load();
        if (lower.contains("/userrealm/")) {
            userRealm(exchange, tenant, parts[parts.length - 1]);
        } else if (lower.endsWith("/oauth2/authorize") || lower.endsWith("/oauth2/v2.0/authorize")) {
            // Only the token endpoints check the tenant segment of the path; authorize and
            // adminconsent accept any tenant name, whereas Azure AD refuses an unknown tenant.
            authorize(exchange, tenant);
        } else if (lower.endsWith("/adminconsent")) {
            adminConsent(exchange, tenant);
        } else if (lower.endsWith("/oauth2/token") || lower.endsWith("/oauth2/v2.0/token")) {
            if (!CloudTenant.isTenant(tenant, parts[0])) {
                error(exchange, 400, "invalid_request", 90002, "Tenant '" + parts[0] + "' not found.");
                return;
            }
            token(exchange, tenant, lower.contains("/v2.0/"));
        } else if (lower.endsWith("/.well-known/openid-configuration")) {
            String issuer = "https://sts.windows.net/" + CloudTenant.tenantId(tenant) + "/";
            CloudStandIn.reply(exchange, 200, "application/json", new JSONObject().put("issuer", issuer)
                    .put("token_endpoint", "https://login.microsoftonline.com/" + CloudTenant.tenantId(tenant) + "/oauth2/token")
                    .put("authorization_endpoint", "https://login.microsoftonline.com/" + CloudTenant.tenantId(tenant) + "/oauth2/authorize").toString());
        } else if (lower.endsWith("/discovery/instance")) {
            CloudStandIn.reply(exchange, 200, "application/json", new JSONObject().put("tenant_discovery_endpoint",
                    "https://login.microsoftonline.com/common/.well-known/openid-configuration").toString());
        } else {
            error(exchange, 404, "invalid_request", 90002, "No such endpoint: " + path);
        }
    }

    /** adal4j asks whether the user's domain signs in here (Managed) before the password grant. */
    private static void userRealm(HttpExchange exchange, JSONObject tenant, String user) throws IOException {
        String domain = user.contains("@") ? user.substring(user.indexOf('@') + 1) : user;
        JSONObject d = CloudTenant.domain(tenant, domain);
        JSONObject realm = new JSONObject().put("ver", "1.0").put("NameSpaceType", d == null ? "Unknown" : "Managed")
                .put("account_type", d == null ? "Unknown" : "Managed").put("domain_name", domain)
                .put("cloud_instance_name", "microsoftonline.com").put("cloud_audience_urn", "urn:federation:MicrosoftOnline");
        CloudStandIn.reply(exchange, 200, "application/json", realm.toString());
    }

    /** GET shows the sign-in form; its POST sends a good user back to redirect_uri with a code. */
    private static void authorize(HttpExchange exchange, JSONObject tenant) throws IOException {
        Map<String, String> query = CloudStandIn.params(exchange.getRequestURI().getRawQuery());
        String failure = "";
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = CloudStandIn.params(CloudStandIn.body(exchange));
            query.putAll(form);
            String login = form.getOrDefault("login", "");
            if (CloudTenant.checkPassword(tenant, login, form.get("passwd"))) {
                JSONObject code = new JSONObject().put("typ", "code").put("upn", CloudTenant.user(tenant, login).getString("userPrincipalName"))
                        .put("client_id", query.getOrDefault("client_id", "")).put("redirect_uri", query.getOrDefault("redirect_uri", ""))
                        .put("jti", UUID.randomUUID().toString()).put("exp", System.currentTimeMillis() / 1000 + 600);
                // client_id and redirect_uri are taken from the request without any check, whereas
                // Azure AD refuses an application it does not know or a reply URL that is not
                // registered for it.
                redirect(exchange, query.get("redirect_uri"), "code=" + enc(CloudTenant.token(code)) + "&state=" + enc(query.getOrDefault("state", "")));
                return;
            }
            failure = "<p>AADSTS50126: Error validating credentials due to invalid username or password.</p>";
        }
        StringBuilder page = new StringBuilder("<html><body><h1>Sign in</h1>").append(failure).append("<form method=\"post\">");
        for (Map.Entry<String, String> e : query.entrySet()) {
            if (!e.getKey().equals("login") && !e.getKey().equals("passwd")) {
                page.append("<input type=\"hidden\" name=\"").append(html(e.getKey())).append("\" value=\"").append(html(e.getValue())).append("\"/>");
            }
        }
        page.append("<input name=\"login\"/><input type=\"password\" name=\"passwd\"/><input type=\"submit\"/></form></body></html>");
        CloudStandIn.reply(exchange, 200, "text/html", page.toString());
    }

    /** The admin grants the application its permissions: recorded on its service principal, then back to redirect_uri. */
    private static void adminConsent(HttpExchange exchange, JSONObject tenant) throws IOException {
        Map<String, String> query = CloudStandIn.params(exchange.getRequestURI().getRawQuery());
        JSONObject app = CloudTenant.application(tenant, query.getOrDefault("client_id", ""));
        if (app == null) {
            redirect(exchange, query.get("redirect_uri"), "error=unauthorized_client&error_description=" + enc("AADSTS700016: Application with identifier '"
                    + query.get("client_id") + "' was not found in the directory.") + "&state=" + enc(query.getOrDefault("state", "")));
            return;
        }
        Graph.grantConsent(tenant, app);
        CloudTenant.save(tenant);
        redirect(exchange, query.get("redirect_uri"), "admin_consent=True&tenant=" + CloudTenant.tenantId(tenant) + "&state=" + enc(query.getOrDefault("state", "")));
    }

    private static void token(HttpExchange exchange, JSONObject tenant, boolean v2) throws IOException {
        Map<String, String> form = CloudStandIn.params(CloudStandIn.body(exchange));
        String grant = form.getOrDefault("grant_type", "");
        String resource = form.containsKey("resource") ? form.get("resource") : form.getOrDefault("scope", "https://graph.microsoft.com/.default").replaceFirst("/\\.default$", "").split(" ")[0];
        String clientId = form.getOrDefault("client_id", "");
        JSONObject claims = new JSONObject().put("aud", resource).put("tid", CloudTenant.tenantId(tenant))
                .put("iss", "https://sts.windows.net/" + CloudTenant.tenantId(tenant) + "/").put("appid", clientId);
        String upn = null;
        switch (grant) {
            case "password":
                // client_id is not looked up for this grant, whereas Azure AD refuses an
                // application that is missing from the directory; only the user's password is
                // checked.
                upn = form.getOrDefault("username", "");
                if (!CloudTenant.checkPassword(tenant, upn, form.get("password"))) {
                    error(exchange, 400, "invalid_grant", 50126, "Error validating credentials due to invalid username or password.");
                    return;
                }
                break;
            case "client_credentials":
                JSONObject app = CloudTenant.application(tenant, clientId);
                if (app == null) {
                    error(exchange, 400, "unauthorized_client", 700016, "Application with identifier '" + clientId + "' was not found in the directory.");
                    return;
                }
                if (!hasSecret(app, form.get("client_secret"))) {
                    error(exchange, 401, "invalid_client", 7000215, "Invalid client secret provided. Ensure the secret being sent in the request is the client secret value.");
                    return;
                }
                claims.put("roles", app.optJSONArray("grantedRoles") == null ? new JSONArray() : app.getJSONArray("grantedRoles")).put("oid", app.getString("id"));
                break;
            case "authorization_code":
            case "refresh_token":
                // The client_id and redirect_uri stored in the code are not compared with this
                // request, whereas Azure AD, as OAuth 2.0 requires, refuses a code redeemed by
                // another client or with a different redirect_uri.
                JSONObject code = CloudTenant.claims(form.getOrDefault("authorization_code".equals(grant) ? "code" : "refresh_token", ""));
                String type = "authorization_code".equals(grant) ? "code" : "refresh";
                if (code == null || !type.equals(code.optString("typ")) || ("code".equals(type) && !USED_CODES.add(code.getString("jti")))) {
                    error(exchange, 400, "invalid_grant", 70008, "The provided authorization code or refresh token has expired or has already been used.");
                    return;
                }
                upn = code.getString("upn");
                break;
            default:
                error(exchange, 400, "unsupported_grant_type", 70003, "The app requested an unsupported grant type '" + grant + "'.");
                return;
        }
        long now = System.currentTimeMillis() / 1000;
        claims.put("iat", now).put("nbf", now).put("exp", now + 3600);
        JSONObject answer = new JSONObject().put("token_type", "Bearer");
        if (upn != null) {
            JSONObject user = CloudTenant.user(tenant, upn);
            claims.put("upn", user.getString("userPrincipalName")).put("unique_name", user.getString("userPrincipalName")).put("oid", user.getString("id"))
                    .put("scp", "Directory.AccessAsUser.All User.Read");
            JSONObject id = new JSONObject().put("aud", clientId).put("tid", CloudTenant.tenantId(tenant)).put("oid", user.getString("id"))
                    .put("upn", user.getString("userPrincipalName")).put("unique_name", user.getString("userPrincipalName"))
                    .put("name", user.optString("displayName")).put("iss", claims.getString("iss")).put("iat", now).put("exp", now + 3600);
            answer.put("id_token", CloudTenant.token(id));
            answer.put("refresh_token", CloudTenant.token(new JSONObject().put("typ", "refresh").put("upn", user.getString("userPrincipalName"))
                    .put("jti", UUID.randomUUID().toString()).put("exp", now + 90L * 86400)));
            CloudTenant.save(tenant);
        }
        answer.put("access_token", CloudTenant.token(claims));
        if (v2) {
            answer.put("expires_in", 3599).put("ext_expires_in", 3599).put("scope", form.getOrDefault("scope", resource + "/.default"));
        } else {
            answer.put("expires_in", "3599").put("ext_expires_in", "3599").put("expires_on", String.valueOf(now + 3599))
                    .put("not_before", String.valueOf(now)).put("resource", resource);
        }
        CloudStandIn.reply(exchange, 200, "application/json", answer.toString());
    }

    /** Whether the secret is one of the application's password credentials. */
    private static boolean hasSecret(JSONObject app, String secret) {
        JSONArray creds = app.optJSONArray("passwordCredentials");
        for (int i = 0; creds != null && secret != null && i < creds.length(); i++) {
            // Microsoft Graph's addPassword answers secretText; Azure AD Graph takes the value written
            if (secret.equals(creds.getJSONObject(i).optString("secretText", null)) || secret.equals(creds.getJSONObject(i).optString("value", null))) {
                return true;
            }
        }
        return false;
    }

    private static void error(HttpExchange exchange, int status, String error, int code, String description) throws IOException {
        JSONObject answer = new JSONObject().put("error", error).put("error_description", "AADSTS" + code + ": " + description)
                .put("error_codes", new JSONArray().put(code)).put("timestamp", new java.util.Date().toString())
                .put("trace_id", UUID.randomUUID().toString()).put("correlation_id", UUID.randomUUID().toString());
        CloudStandIn.reply(exchange, status, "application/json", answer.toString());
    }

    private static void redirect(HttpExchange exchange, String to, String query) throws IOException {
        exchange.getResponseHeaders().set("Location", to + (to.contains("?") ? "&" : "?") + query);
        exchange.sendResponseHeaders(302, -1);
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String html(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
