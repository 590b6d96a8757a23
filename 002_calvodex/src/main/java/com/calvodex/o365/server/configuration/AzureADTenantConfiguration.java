package com.calvodex.o365.server.configuration;

import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.o365.server.common.PasswordGenerator;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.restapi.RestAPIException;
import com.calvodex.o365.server.restapi.RestAPIUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Configuration of a Microsoft 365 tenant through Azure AD and Microsoft Graph: the product's
 * Azure app settings, the tenant's details, the app registered in the tenant (its permissions and
 * the administrator's consent to them), the service account, and the checks of an app or an
 * account that the administrator enters by hand.
 *
 * The settings are read from &lt;server home&gt;/conf/o365/azure-app.json, a JSON object with:
 * client_id (the product's client id per environment name, e.g. {"AzureCloud": "..."}),
 * redirect_uri (the product's reply URLs: [0] the default, [1] the site's, [2] the one for
 * browsers of the demo), after_config_redirect_to (path appended to the initiator's URL after the
 * configuration), stages (the configuration steps in order: {"STAGE": VALIDATE_USER,
 * REGISTER_APP, CREATE_SERVICE_ACCOUNT, GRANT_ACCESS or a custom stage, "BREAK_ON_FAILURE",
 * "IGNORE_ERROR"}), wait_time_after_admin_consent (milliseconds), and optionally app_name and
 * required_resource_access (the permissions of the app registered in a tenant, in the Graph
 * requiredResourceAccess form; without it, those of MSRestAPIHandler).
 */
public class AzureADTenantConfiguration {

    private static Logger logger = Logger.getLogger("O365Logger");

    private static final String CONFIG_FILE = "conf" + File.separator + "o365" + File.separator + "azure-app.json";

    private static final String DEFAULT_APP_NAME = "CalvoDex O365 Manager Plus";

    /** Template id of the Global Administrator directory role (the same in every tenant). */
    private static final String GLOBAL_ADMIN_TEMPLATE_ID = "62e90394-69f5-4237-9190-012177145e10";

    private static final int TIMEOUT_MS = 60000;

    /**
     * The product's Azure app settings; an empty object when the file is missing or unreadable.
     */
    public static JSONObject getConfigProps() {
        String home = System.getProperty("server.home", System.getProperty("user.dir"));
        File file = new File(home, CONFIG_FILE);
        if (!file.isFile()) {
            logger.log(Level.INFO, "AzureADTenantConfiguration: no Azure app settings at {0}", file);
            return new JSONObject();
        }
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            logger.log(Level.INFO, "AzureADTenantConfiguration: unable to read the Azure app settings " + file, e);
            return new JSONObject();
        }
    }

    /**
     * The product's client id for the environment (by name; an unknown name is the global cloud),
     * or null when the settings give none.
     */
    public static String getEnvClientId(String env, JSONObject props) {
        String name = Environment.getEnvironmentName(env).name();
        JSONObject clientIds = props != null ? props.optJSONObject("client_id") : null;
        String clientId = clientIds != null ? clientIds.optString(name, null) : null;
        if (clientId == null || clientId.trim().isEmpty()) {
            logger.log(Level.INFO, "AzureADTenantConfiguration: no client id set for the environment {0}", name);
            return null;
        }
        return clientId.trim();
    }

    /**
     * The index of the stage named action among the configured stages, or -1.
     */
    public static int getConfigurationActionIndex(String action) {
        JSONArray stages = getConfigProps().optJSONArray("stages");
        for (int i = 0; stages != null && i < stages.length(); i++) {
            JSONObject stage = stages.optJSONObject(i);
            if (stage != null && stage.optString("STAGE").equalsIgnoreCase(action)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The tenant details (see getTenantInfoFromGraph) read with the token of the administrator who
     * signed in; throws when they cannot be read.
     */
    public static JSONObject getTenantInfo(String token, String env) throws Exception {
        JSONObject tenantInfo = getTenantInfoFromGraph(token, env);
        if (tenantInfo.has("error")) {
            throw new Exception("Unable to read the tenant details: " + tenantInfo.get("error"));
        }
        return tenantInfo;
    }

    /**
     * The tenant that the token is of: TENANT (its initial domain), TENANT_ID, DISPLAY_NAME and
     * DOMAINS (the Graph domain objects). On a failure the object holds "error" with the reason.
     */
    public static JSONObject getTenantInfoFromGraph(String token, String env) {
        JSONObject tenantInfo = new JSONObject();
        try {
            String graph = Environment.getEnvironmentName(env).msGraph();
            JSONArray organizations = new JSONObject(MSRestAPIHandler.makeRestCall(graph + "v1.0/organization?$select=id,displayName", token, "GET", null)).getJSONArray("value");
            if (organizations.length() == 0) {
                return tenantInfo.put("error", "No organization is visible with the token");
            }
            JSONArray domains = getAll(graph + "v1.0/domains", token);
            String tenant = null;
            for (int i = 0; i < domains.length(); i++) {
                JSONObject domain = domains.getJSONObject(i);
                if (domain.optBoolean("isInitial")) {
                    tenant = domain.getString("id");
                }
            }
            if (tenant == null) {
                return tenantInfo.put("error", "The tenant has no initial domain");
            }
            tenantInfo.put("TENANT", tenant);
            tenantInfo.put("TENANT_ID", organizations.getJSONObject(0).optString("id", null));
            tenantInfo.put("DISPLAY_NAME", organizations.getJSONObject(0).optString("displayName", null));
            tenantInfo.put("DOMAINS", domains);
        } catch (Exception e) {
            logger.log(Level.INFO, "Unable to read the tenant details", e);
            tenantInfo = new JSONObject().put("error", String.valueOf(e.getMessage()));
        }
        return tenantInfo;
    }

    /**
     * Adds to the application APP_OBJECT_ID the permissions that envVsScopes gives for its
     * ENVIRONMENT (a requiredResourceAccess array), keeping those it has. True when the application
     * holds them afterwards; nothing to add is true at once.
     */
    public static boolean updateApplicationScope(JSONObject instDetails, String token, JSONObject envVsScopes) {
        JSONArray toAdd = getScopesOfEnvironment(instDetails, envVsScopes);
        if (toAdd == null || toAdd.length() == 0) {
            return true;
        }
        try {
            String graph = Environment.getEnvironmentName(instDetails.optString("ENVIRONMENT", null)).msGraph();
            String appUrl = graph + "v1.0/applications/" + URLEncoder.encode(instDetails.getString("APP_OBJECT_ID"), "UTF-8");
            JSONObject app = new JSONObject(MSRestAPIHandler.makeRestCall(appUrl + "?$select=id,requiredResourceAccess", token, "GET", null));
            JSONArray current = app.optJSONArray("requiredResourceAccess");
            if (current == null) {
                current = new JSONArray();
            }
            boolean changed = false;
            for (int i = 0; i < toAdd.length(); i++) {
                JSONObject resource = toAdd.getJSONObject(i);
                JSONObject held = null;
                for (int j = 0; j < current.length() && held == null; j++) {
                    if (current.getJSONObject(j).optString("resourceAppId").equalsIgnoreCase(resource.getString("resourceAppId"))) {
                        held = current.getJSONObject(j);
                    }
                }
                if (held == null) {
                    held = new JSONObject().put("resourceAppId", resource.getString("resourceAppId")).put("resourceAccess", new JSONArray());
                    current.put(held);
                }
                JSONArray access = resource.getJSONArray("resourceAccess");
                for (int k = 0; k < access.length(); k++) {
                    JSONObject permission = access.getJSONObject(k);
                    if (!containsAccess(held.getJSONArray("resourceAccess"), permission.getString("id"), permission.getString("type"))) {
                        held.getJSONArray("resourceAccess").put(new JSONObject().put("id", permission.getString("id")).put("type", permission.getString("type")));
                        changed = true;
                    }
                }
            }
            if (!changed) {
                return true;
            }
            int status = patch(appUrl, token, new JSONObject().put("requiredResourceAccess", current).toString());
            logger.log(Level.INFO, "Permissions of the application {0} updated: HTTP {1}", new Object[] {instDetails.getString("APP_OBJECT_ID"), status});
            return status >= 200 && status < 300;
        } catch (Exception e) {
            logger.log(Level.INFO, "Unable to update the permissions of the application", e);
            return false;
        }
    }

    /**
     * True when the tenant's administrator consented to every permission that envVsScopes gives for
     * the ENVIRONMENT of the application APP_OBJECT_ID (application permissions as app role
     * assignments of its service principal, delegated ones as a grant for all users).
     */
    public static boolean checkAdminConsentGrantedForNewlyAddedPermissions(JSONObject instDetails, String token, JSONObject envVsScopes) {
        JSONArray required = getScopesOfEnvironment(instDetails, envVsScopes);
        if (required == null || required.length() == 0) {
            return true;
        }
        try {
            String graph = Environment.getEnvironmentName(instDetails.optString("ENVIRONMENT", null)).msGraph();
            String appId = instDetails.optString("APP_ID", null);
            if (appId == null || appId.isEmpty()) {
                appId = new JSONObject(MSRestAPIHandler.makeRestCall(graph + "v1.0/applications/" + URLEncoder.encode(instDetails.getString("APP_OBJECT_ID"), "UTF-8") + "?$select=appId", token, "GET", null)).getString("appId");
            }
            JSONObject client = getServicePrincipal(graph, token, appId);
            if (client == null) {
                logger.log(Level.INFO, "No service principal for the application {0}", appId);
                return false;
            }
            String clientId = client.getString("id");
            JSONArray assignments = getAll(graph + "v1.0/servicePrincipals/" + clientId + "/appRoleAssignments", token);
            JSONArray grants = getAll(graph + "v1.0/oauth2PermissionGrants?$filter=" + URLEncoder.encode("clientId eq '" + clientId + "'", "UTF-8"), token);
            for (int i = 0; i < required.length(); i++) {
                JSONObject resource = required.getJSONObject(i);
                JSONObject resourcePrincipal = getServicePrincipal(graph, token, resource.getString("resourceAppId"));
                if (resourcePrincipal == null) {
                    logger.log(Level.INFO, "No service principal for the resource {0}", resource.getString("resourceAppId"));
                    return false;
                }
                JSONArray access = resource.getJSONArray("resourceAccess");
                for (int j = 0; j < access.length(); j++) {
                    JSONObject permission = access.getJSONObject(j);
                    boolean granted = "Role".equalsIgnoreCase(permission.optString("type"))
                            ? isRoleAssigned(assignments, resourcePrincipal.getString("id"), permission.getString("id"))
                            : isScopeGranted(grants, resourcePrincipal, permission.getString("id"));
                    if (!granted) {
                        logger.log(Level.INFO, "Permission {0} of {1} is not consented", new Object[] {permission.getString("id"), resource.getString("resourceAppId")});
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, "Unable to check the consent to the permissions of the application", e);
            return false;
        }
    }

    /**
     * True when the user the token is of holds the Global Administrator role.
     */
    public static boolean isGlobalAdmin(String token, Environment environment) throws Exception {
        JSONArray memberOf = getAll(environment.msGraph() + "v1.0/me/memberOf", token);
        for (int i = 0; i < memberOf.length(); i++) {
            JSONObject member = memberOf.getJSONObject(i);
            if ("#microsoft.graph.directoryRole".equalsIgnoreCase(member.optString("@odata.type"))
                    && (GLOBAL_ADMIN_TEMPLATE_ID.equalsIgnoreCase(member.optString("roleTemplateId"))
                            || "Global Administrator".equalsIgnoreCase(member.optString("displayName"))
                            || "Company Administrator".equalsIgnoreCase(member.optString("displayName")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Registers the product's application in the tenant with the token of the administrator who
     * signed in (MSGRAPH of instDetails): its reply URLs, its permissions, a client secret
     * (APPLICATION_SECRET) and its service principal. Returns the Graph application object, or an
     * object with ERROR_MSG (and ERROR_CODE) on a failure.
     */
    public static JSONObject registerApp(JSONObject instDetails, String env, String tenant) {
        try {
            String token = instDetails.getJSONObject("MSGRAPH").getString("access_token");
            String graph = Environment.getEnvironmentName(env).msGraph();
            JSONObject props = getConfigProps();
            JSONArray permissions = props.optJSONArray("required_resource_access");
            if (permissions == null) {
                permissions = MSRestAPIHandler.getRequiredResourceAccess();
            }
            JSONObject newApp = new JSONObject();
            newApp.put("displayName", props.optString("app_name", DEFAULT_APP_NAME));
            newApp.put("signInAudience", "AzureADMyOrg");
            newApp.put("web", new JSONObject().put("redirectUris", new JSONArray(getRedirectUris(props))));
            newApp.put("requiredResourceAccess", permissions);
            JSONObject app = new JSONObject(MSRestAPIHandler.makeRestCall(graph + "v1.0/applications", token, "POST", newApp.toString()));
            logger.log(Level.INFO, "Application {0} registered in {1}", new Object[] {app.optString("appId"), tenant});

            JSONObject secret = new JSONObject().put("passwordCredential", new JSONObject().put("displayName", newApp.getString("displayName")));
            JSONObject password = new JSONObject(MSRestAPIHandler.makeRestCall(graph + "v1.0/applications/" + app.getString("id") + "/addPassword", token, "POST", secret.toString()));
            app.put("APPLICATION_SECRET", password.getString("secretText"));

            try {
                JSONObject principal = new JSONObject(MSRestAPIHandler.makeRestCall(graph + "v1.0/servicePrincipals", token, "POST", new JSONObject().put("appId", app.getString("appId")).toString()));
                app.put("servicePrincipalId", principal.optString("id", null));
            } catch (Exception e) {
                // The administrator's consent creates it as well.
                logger.log(Level.INFO, "Unable to create the service principal of the application " + app.optString("appId"), e);
            }
            return app;
        } catch (RestAPIException e) {
            logger.log(Level.INFO, "Unable to register the application in " + tenant, e);
            return new JSONObject().put("ERROR_MSG", "aad.tenant.config.status.app_create_error").put("ERROR_CODE", String.valueOf(e.getStatusCode()));
        } catch (Exception e) {
            logger.log(Level.INFO, "Unable to register the application in " + tenant, e);
            return new JSONObject().put("ERROR_MSG", "aad.tenant.config.status.app_create_error");
        }
    }

    /**
     * Creates a user to serve as the tenant's service account, with a generated password. Returns
     * the Graph user object with PASSWORD, or null on a failure.
     */
    public static JSONObject createServiceAccount(String token, String graphUrl, String tenant) {
        try {
            String nickName = "calvodexsvc" + (100000 + new Random().nextInt(900000));
            String password = PasswordGenerator.getInstance().generatePassword(16, 16, 2, 2, true, false, "mixed", null);
            JSONObject user = new JSONObject();
            user.put("accountEnabled", true);
            user.put("displayName", DEFAULT_APP_NAME + " service account");
            user.put("mailNickname", nickName);
            user.put("userPrincipalName", nickName + "@" + tenant);
            user.put("passwordProfile", new JSONObject().put("forceChangePasswordNextSignIn", false).put("password", password));
            user.put("passwordPolicies", "DisablePasswordExpiration");
            String base = graphUrl.endsWith("/") ? graphUrl : graphUrl + "/";
            JSONObject created = new JSONObject(MSRestAPIHandler.makeRestCall(base + "v1.0/users", token, "POST", user.toString()));
            created.put("PASSWORD", password);
            logger.log(Level.INFO, "Service account {0} created", created.optString("userPrincipalName"));
            return created;
        } catch (Exception e) {
            logger.log(Level.INFO, "Unable to create the service account in " + tenant, e);
            return null;
        }
    }

    /**
     * Signs the application appId in to the tenant, with its secret when useSecret, else with its
     * certificate (the PKCS#12 keystore in Base64 and its password), and reads the application
     * objId with that token. Returns GRAPH_TOKEN (the token answer) and APP_DETAILS (the Graph
     * application object), or ERROR_CODE and ERROR_MSG (a message key). A keystore that cannot be
     * opened throws.
     */
    public static JSONObject validateAzureApp(String tenant, String appId, String objId, String secret, String env, String keystoreB64, String certPwd, boolean useSecret) throws Exception {
        Environment environment = Environment.getEnvironmentName(env);
        String tokenUrl = environment.loginUrl() + URLEncoder.encode(tenant, "UTF-8") + "/oauth2/v2.0/token";
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "client_credentials");
        form.put("client_id", appId);
        form.put("scope", environment.msGraph() + ".default");
        if (useSecret) {
            if (secret == null || secret.isEmpty()) {
                return error("NO_SECRET", "aad.config.app.invalid_credentials");
            }
            form.put("client_secret", secret);
        } else {
            if (keystoreB64 == null || keystoreB64.isEmpty()) {
                return error("NO_CERTIFICATE", "aad.config.app.invalid_credentials");
            }
            form.put("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
            form.put("client_assertion", getClientAssertion(appId, tokenUrl, keystoreB64, certPwd));
        }
        JSONObject token = requestToken(tokenUrl, form);
        if (token.has("error")) {
            logger.log(Level.INFO, "Sign-in of the application {0} failed: {1}", new Object[] {appId, token.optString("error_description")});
            return error(token, "aad.config.app.invalid_credentials");
        }
        JSONObject app;
        try {
            app = new JSONObject(MSRestAPIHandler.makeRestCall(environment.msGraph() + "v1.0/applications/" + URLEncoder.encode(objId, "UTF-8"), token.getString("access_token"), "GET", null));
        } catch (RestAPIException e) {
            logger.log(Level.INFO, "Unable to read the application " + objId, e);
            return error(String.valueOf(e.getStatusCode()), e.getStatusCode() == 404 ? "aad.config.app.object_id_invalid" : "aad.config.app.update_failed");
        }
        if (!appId.equalsIgnoreCase(app.optString("appId"))) {
            return error("OBJECT_ID_MISMATCH", "aad.config.app.object_id_invalid");
        }
        return new JSONObject().put("GRAPH_TOKEN", token).put("APP_DETAILS", app);
    }

    /**
     * Signs the user in to the tenant with the password, through the product's client of the
     * environment. Returns the token answer as GRAPH_TOKEN, or ERROR_CODE and ERROR_MSG (a message
     * key). A certificate that the connection does not trust throws a RestAPIException of status
     * 500; other network failures throw as they are.
     */
    public static JSONObject authenticateUser(String user, String pwd, String env, String tenant) throws Exception {
        Environment environment = Environment.getEnvironmentName(env);
        String clientId = getEnvClientId(env, getConfigProps());
        if (clientId == null) {
            return error("NO_CLIENT_ID", "aad.config.service_account.error");
        }
        String tokenUrl = environment.loginUrl() + URLEncoder.encode(tenant, "UTF-8") + "/oauth2/v2.0/token";
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "password");
        form.put("client_id", clientId);
        form.put("scope", environment.msGraph() + ".default");
        form.put("username", user);
        form.put("password", pwd != null ? pwd : "");
        JSONObject token;
        try {
            token = requestToken(tokenUrl, form);
        } catch (SSLHandshakeException e) {
            throw new RestAPIException(500, e.getMessage(), e, tokenUrl);
        }
        if (token.has("error")) {
            logger.log(Level.INFO, "Sign-in of {0} failed: {1}", new Object[] {user, token.optString("error_description")});
            JSONArray codes = token.optJSONArray("error_codes");
            int code = codes != null && codes.length() > 0 ? codes.optInt(0) : 0;
            String key = "aad.config.service_account.error";
            if (code == 50126 || code == 50034) {
                key = "aad.config.service_account.invalid_credentials";
            } else if (code == 50076 || code == 50079 || code == 50158) {
                key = "aad.config.service_account.mfa_required";
            }
            return error(token, key);
        }
        return new JSONObject().put("USER_NAME", user).put("GRAPH_TOKEN", token);
    }

    /**
     * True when the Azure AD sign-in endpoint and Microsoft Graph of the environment answer,
     * through the proxy if one is given (SERVER_NAME, PORT, USER_NAME, PASSWORD). A certificate
     * that is not trusted throws; a proxy that refuses the credentials throws a RestAPIException.
     */
    public static boolean testNetworkConnection(JSONObject proxy, String env) throws SSLHandshakeException, RestAPIException {
        Environment environment = Environment.getEnvironmentName(env);
        JSONObject proxySettings = proxy != null && !proxy.optString("SERVER_NAME").isEmpty() ? proxy : null;
        String[] urls = {environment.loginUrl() + "common/v2.0/.well-known/openid-configuration", environment.msGraph() + "v1.0/$metadata"};
        for (String url : urls) {
            HttpURLConnection con = null;
            try {
                con = RestAPIUtil.createConnection(new URL(url), proxySettings);
                con.setConnectTimeout(TIMEOUT_MS);
                con.setReadTimeout(TIMEOUT_MS);
                con.setRequestMethod("GET");
                int status = con.getResponseCode();
                if (status == HttpURLConnection.HTTP_PROXY_AUTH) {
                    throw new RestAPIException(status, "The proxy server refused the credentials (HTTP 407)", null, url);
                }
                logger.log(Level.INFO, "Connection to {0}: HTTP {1}", new Object[] {url, status});
            } catch (SSLHandshakeException | RestAPIException e) {
                throw e;
            } catch (Exception e) {
                logger.log(Level.INFO, "No connection to " + url, e);
                return false;
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
        }
        return true;
    }

    private static JSONObject error(String code, String messageKey) {
        return new JSONObject().put("ERROR_CODE", code).put("ERROR_MSG", messageKey);
    }

    /** The error of an Azure AD token answer: its first AADSTS code, else its error name. */
    private static JSONObject error(JSONObject answer, String messageKey) {
        JSONArray codes = answer.optJSONArray("error_codes");
        String code = codes != null && codes.length() > 0 ? "AADSTS" + codes.opt(0) : answer.optString("error");
        return error(code, messageKey).put("ERROR_DESCRIPTION", answer.optString("error_description", null));
    }

    /** The permissions (requiredResourceAccess form) that envVsScopes gives for the ENVIRONMENT. */
    private static JSONArray getScopesOfEnvironment(JSONObject instDetails, JSONObject envVsScopes) {
        if (envVsScopes == null) {
            return null;
        }
        return envVsScopes.optJSONArray(Environment.getEnvironmentName(instDetails.optString("ENVIRONMENT", null)).name());
    }

    private static boolean containsAccess(JSONArray access, String id, String type) {
        for (int i = 0; i < access.length(); i++) {
            JSONObject permission = access.getJSONObject(i);
            if (permission.optString("id").equalsIgnoreCase(id) && permission.optString("type").equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isRoleAssigned(JSONArray assignments, String resourceId, String appRoleId) {
        for (int i = 0; i < assignments.length(); i++) {
            JSONObject assignment = assignments.getJSONObject(i);
            if (resourceId.equalsIgnoreCase(assignment.optString("resourceId")) && appRoleId.equalsIgnoreCase(assignment.optString("appRoleId"))) {
                return true;
            }
        }
        return false;
    }

    /** True when a grant for all users of the client to the resource holds the scope's name. */
    private static boolean isScopeGranted(JSONArray grants, JSONObject resourcePrincipal, String scopeId) {
        String scopeName = null;
        JSONArray scopes = resourcePrincipal.optJSONArray("oauth2PermissionScopes");
        for (int i = 0; scopes != null && i < scopes.length(); i++) {
            if (scopeId.equalsIgnoreCase(scopes.getJSONObject(i).optString("id"))) {
                scopeName = scopes.getJSONObject(i).optString("value", null);
            }
        }
        if (scopeName == null) {
            return false;
        }
        for (int i = 0; i < grants.length(); i++) {
            JSONObject grant = grants.getJSONObject(i);
            if (resourcePrincipal.getString("id").equalsIgnoreCase(grant.optString("resourceId")) && "AllPrincipals".equalsIgnoreCase(grant.optString("consentType"))) {
                for (String name : grant.optString("scope").trim().split("\\s+")) {
                    if (name.equalsIgnoreCase(scopeName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** The service principal of the application appId in the tenant of the token, or null. */
    private static JSONObject getServicePrincipal(String graph, String token, String appId) throws Exception {
        JSONArray value = new JSONObject(MSRestAPIHandler.makeRestCall(graph + "v1.0/servicePrincipals?$select=id,appId,oauth2PermissionScopes&$filter="
                + URLEncoder.encode("appId eq '" + appId.replace("'", "''") + "'", "UTF-8"), token, "GET", null)).getJSONArray("value");
        return value.length() == 0 ? null : value.getJSONObject(0);
    }

    /** Every item of a Graph collection, following its next links. */
    private static JSONArray getAll(String url, String token) throws Exception {
        JSONArray all = new JSONArray();
        String next = url;
        while (next != null) {
            JSONObject page = new JSONObject(MSRestAPIHandler.makeRestCall(next, token, "GET", null));
            JSONArray value = page.optJSONArray("value");
            for (int i = 0; value != null && i < value.length(); i++) {
                all.put(value.get(i));
            }
            next = page.optString("@odata.nextLink", null);
        }
        return all;
    }

    /**
     * The reply URLs of the app registered in a tenant: those of the settings and those of this
     * server (MSRestAPIHandler, and the configuration's own /AADAuthCode.do on the same bases).
     * Azure AD takes only https URLs and http://localhost ones.
     */
    private static Set<String> getRedirectUris(JSONObject props) {
        Set<String> uris = new LinkedHashSet<>();
        JSONArray configured = props.optJSONArray("redirect_uri");
        for (int i = 0; configured != null && i < configured.length(); i++) {
            uris.add(configured.optString(i));
        }
        JSONArray local = MSRestAPIHandler.getReplyURLs();
        for (int i = 0; i < local.length(); i++) {
            String uri = local.optString(i);
            uris.add(uri);
            int path = uri.indexOf('/', uri.indexOf("://") + 3);
            if (path > 0) {
                uris.add(uri.substring(0, path) + "/AADAuthCode.do");
            }
        }
        uris.removeIf(uri -> !(uri.startsWith("https://") || uri.startsWith("http://localhost")));
        return uris;
    }

    /** The proxy of the product when one is configured, else null. */
    private static JSONObject getProxySettings() {
        return PSNativeHandler.proxyConfigured ? ProxyHandler.getProxySettings() : null;
    }

    /**
     * Posts the form to the Azure AD token endpoint; the answer is the token or Azure AD's error
     * (error, error_description, error_codes).
     */
    private static JSONObject requestToken(String tokenUrl, Map<String, String> form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        HttpURLConnection con = RestAPIUtil.createConnection(new URL(tokenUrl), getProxySettings());
        try {
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty("Accept", "application/json");
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = con.getResponseCode();
            String answer = read(status < 400 ? con.getInputStream() : con.getErrorStream());
            if (answer.trim().startsWith("{")) {
                return new JSONObject(answer);
            }
            return new JSONObject().put("error", "HTTP " + status).put("error_description", answer);
        } finally {
            con.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in; ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            stream.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * A client assertion (a JWT signed with the certificate's private key, RS256) for the token
     * endpoint, naming the certificate by its SHA-1 thumbprint (x5t).
     */
    private static String getClientAssertion(String appId, String tokenUrl, String keystoreB64, String certPwd) throws Exception {
        char[] pwd = certPwd != null ? certPwd.toCharArray() : new char[0];
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new ByteArrayInputStream(Base64.getDecoder().decode(keystoreB64)), pwd);
        PrivateKey privateKey = null;
        Certificate certificate = null;
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements() && privateKey == null) {
            String alias = aliases.nextElement();
            if (keyStore.isKeyEntry(alias) && keyStore.getCertificate(alias) instanceof X509Certificate) {
                Key key = keyStore.getKey(alias, pwd);
                if (key instanceof PrivateKey) {
                    privateKey = (PrivateKey) key;
                    certificate = keyStore.getCertificate(alias);
                }
            }
        }
        if (privateKey == null) {
            throw new IllegalArgumentException("The certificate file holds no private key with a certificate");
        }
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        long now = System.currentTimeMillis() / 1000;
        JSONObject header = new JSONObject().put("alg", "RS256").put("typ", "JWT")
                .put("x5t", encoder.encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded())));
        JSONObject claims = new JSONObject().put("aud", tokenUrl).put("iss", appId).put("sub", appId)
                .put("jti", UUID.randomUUID().toString()).put("nbf", now).put("iat", now).put("exp", now + 600);
        String signingInput = encoder.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey);
        signature.update(signingInput.getBytes(StandardCharsets.US_ASCII));
        return signingInput + "." + encoder.encodeToString(signature.sign());
    }

    /** Sends a PATCH with the JSON body (which HttpURLConnection cannot send); returns the HTTP status. */
    private static int patch(String url, String token, String content) throws Exception {
        RequestConfig.Builder config = RequestConfig.custom().setConnectTimeout(TIMEOUT_MS).setSocketTimeout(TIMEOUT_MS);
        JSONObject proxy = getProxySettings();
        if (proxy != null && !proxy.optString("SERVER_NAME").isEmpty()) {
            config.setProxy(new HttpHost(proxy.getString("SERVER_NAME"), proxy.getInt("PORT")));
        }
        RequestBuilder builder = RequestBuilder.patch(url).setConfig(config.build())
                .addHeader("Authorization", "Bearer " + token)
                .addHeader("Accept", "application/json")
                .setEntity(new StringEntity(content, ContentType.APPLICATION_JSON));
        if (proxy != null && !proxy.optString("USER_NAME").isEmpty()) {
            String credentials = proxy.getString("USER_NAME") + ":" + proxy.optString("PASSWORD");
            builder.addHeader("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        try (CloseableHttpClient client = HttpClients.custom().useSystemProperties().build()) {
            HttpResponse response = client.execute(builder.build());
            int status = response.getStatusLine().getStatusCode();
            if (status >= 400) {
                String answer = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "";
                logger.log(Level.INFO, "PATCH {0}: HTTP {1} {2}", new Object[] {url, status, answer});
            }
            return status;
        }
    }
}
