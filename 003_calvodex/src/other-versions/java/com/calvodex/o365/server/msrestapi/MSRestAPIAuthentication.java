/*
 * Builds and caches Azure AD credentials for a tenant and runs the browser sign-in flow.
 * Application credentials come from the stored REST API details of an account and are cached by
 * client id. User credentials are cached by lower-cased user name together with the password they
 * were built with, so a changed password leads to new credentials. Sign-in takes two steps.
 * getRedirectUrl stores a nonce, a state value and a fresh AES key in the session and returns an
 * authorize URL that carries the encrypted state. After the form post, getLoginUserData redeems
 * the authorization code and reads the user's Graph profile. The static block fills the
 * environment and endpoint tables that every lookup here depends on.
 */
package com.calvodex.o365.server.msrestapi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.aad.adal4j.ClientCredential;
import com.microsoft.azure.AzureEnvironment;
import com.microsoft.azure.credentials.ApplicationTokenCredentials;
import com.microsoft.azure.credentials.UserTokenCredentials;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.openid.connect.sdk.AuthenticationResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationSuccessResponse;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URLEncoder;
import java.security.Key;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.naming.ServiceUnavailableException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class MSRestAPIAuthentication
{
    private static Logger logger;
	/**
	 * Keyed by lower-cased user name; the code here only adds or replaces entries and never
	 * removes them.
	 */
	private static final ConcurrentHashMap<String, UserTokenCredentials> USER_TOKENS;
	/**
	 * Keyed the same way as USER_TOKENS, it holds the plain password each cached credential was
	 * built from; getToken compares against it before reusing a credential.
	 */
	private static final ConcurrentHashMap<String, String> PASSWORD_MAP;          // to check the password updation
	/**
	 * Keyed by application (client) id, so accounts that share an application id share one cached
	 * credential.
	 */
	private static final ConcurrentHashMap<String, ApplicationTokenCredentials> APP_TOKENS;
	/**
	 * Maps the environment names returned by getOptAzureEnvironment to library environments. It is
	 * filled with four entries at class load, and a name not among them gives null.
	 */
	public static HashMap<String,AzureEnvironment> azureEnvironmentList;
	/**
	 * Graph, portal and management endpoints for each environment name, using the same keys as
	 * azureEnvironmentList; it is parsed at class load.
	 */
	private static String environmentVsEndpoints = "{\"AzureCloud\":{\"GRAPH_ENDPOINT\":\"https://graph.microsoft.com\",\"PORTAL_ENDPOINT\":\"https://portal.office.com\",\"MANAGEMENT_ENDPOINT\":\"https://manage.office.com\"},\"AzureChinaCloud\":{\"GRAPH_ENDPOINT\":\"https://microsoftgraph.chinacloudapi.cn\",\"PORTAL_ENDPOINT\":\"https://portal.azure.cn\",\"MANAGEMENT_ENDPOINT\":\"https://manage.office.cn\"},\"AzureGermanyCloud\":{\"GRAPH_ENDPOINT\":\"https://graph.microsoft.de\",\"PORTAL_ENDPOINT\":\"https://portal.office.de\",\"MANAGEMENT_ENDPOINT\":\"https://manage.office.de\"},\"AzureUSGovernment\":{\"GRAPH_ENDPOINT\":\"https://graph.microsoft.us\",\"PORTAL_ENDPOINT\":\"https://portal.office365.us\",\"MANAGEMENT_ENDPOINT\":\"https://manage.office.us\"}}";
	/**
	 * Stays null if parsing fails; getRedirectUrl then returns null, and getLoginUserData throws
	 * on its first lookup.
	 */
	public static JSONObject environmnetVsEndpointsMap = null;
    
    /**
     * Returns the cached credential for the account's client id unless acquireNewToken is true.
     * Otherwise it builds a new credential, applies the configured HTTP proxy and replaces the
     * cache entry. The stored details are read on both paths, but the environment only matters for
     * a new credential, so a cached one keeps the environment it was made with.
     */
    public static ApplicationTokenCredentials getAppToken(final Long accountId, AzureEnvironment environment, final boolean acquireNewToken) throws Exception {
        final JSONObject credential = MSRestAPIHandler.getRestAPIDetailsByAccoundId(accountId, true);
        final String clientId = credential.getString("APPLICATION_ID");
        final String secret = credential.getString("APPLICATION_SECRET");
        credential.getString("APPLICATION_OBJECT_ID");
        final String tenant = credential.getString("O365_ACCOUNT");
        if (environment == null) {
			environment = MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(credential));
		}
        if (!acquireNewToken && MSRestAPIAuthentication.APP_TOKENS.containsKey(clientId)) {
            final ApplicationTokenCredentials applicationTokenCredentials = MSRestAPIAuthentication.APP_TOKENS.get(clientId);
            return applicationTokenCredentials;
        }
        final ApplicationTokenCredentials applicationTokenCredentials = new ApplicationTokenCredentials(clientId, tenant, secret, environment);
        if (PSNativeHandler.proxyConfigured) {
            final JSONObject proxySettings = ProductHandler.getProxySetting();
            applicationTokenCredentials.withProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.getString("SERVER_NAME"), proxySettings.getInt("PORT"))));
        }
        MSRestAPIAuthentication.APP_TOKENS.put(clientId, applicationTokenCredentials);
        return applicationTokenCredentials;
    }
    
    /**
     * Synchronized so that the cache check and the two puts into USER_TOKENS and PASSWORD_MAP are
     * done as one step for concurrent callers. A cached credential is reused only if
     * acquireNewToken is false and the stored password equals the given one.
     */
    public static synchronized UserTokenCredentials getToken(final JSONObject credential, AzureEnvironment environment, final boolean acquireNewToken) throws Exception {
        final String userName = credential.getString("USER_NAME").toLowerCase();
        if (environment == null) {
        	environment = MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(credential));
        }
        if (!acquireNewToken && MSRestAPIAuthentication.USER_TOKENS.containsKey(userName) && MSRestAPIAuthentication.PASSWORD_MAP.containsKey(userName) && MSRestAPIAuthentication.PASSWORD_MAP.get(userName).equals(credential.getString("PASSWORD"))) {
            final UserTokenCredentials userTokenCredentials = MSRestAPIAuthentication.USER_TOKENS.get(userName);
            return userTokenCredentials;
        }
        UserTokenCredentials userTokenCredentials = new UserTokenCredentials(credential.optString("CLIENT_ID", "1950a258-227b-4e31-a9cf-717495945fc2"), credential.optString("DOMAIN", credential.getString("USER_NAME").substring(credential.getString("USER_NAME").indexOf("@") + 1)), credential.getString("USER_NAME"), credential.getString("PASSWORD"), environment);
        
        if (PSNativeHandler.proxyConfigured) {
            final JSONObject proxySettings = ProductHandler.getProxySetting();
            userTokenCredentials.withProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.getString("SERVER_NAME"), proxySettings.getInt("PORT"))));
        }
        MSRestAPIAuthentication.USER_TOKENS.put(userName, userTokenCredentials);
        MSRestAPIAuthentication.PASSWORD_MAP.put(userName, credential.getString("PASSWORD"));
        return userTokenCredentials;
    }
    
    /**
     * Always builds a new user credential, which also replaces the cached one, and asks for a
     * Graph token with it. It returns true on success. Any failure, including an unknown
     * environment that leaves environment null, is logged and thrown as an MSRestAPIException with
     * code 0, so it never returns false.
     */
    public static boolean authenticateUser(final JSONObject credential, AzureEnvironment environment) throws MSRestAPIException {
        boolean isAuthenticated = false;
        try {
            if (environment == null) {
            	environment = MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(credential));
            }
        	final UserTokenCredentials cred = getToken(credential, environment, true);
            cred.getToken(environment.graphEndpoint());
            isAuthenticated = true;
            return isAuthenticated;
        }
        catch (Exception e) {
        	MSRestAPIAuthentication.logger.log(Level.INFO, e.getMessage(), e);
            throw new MSRestAPIException(0, e.getMessage(), e);
        }
    }
    
    /**
     * Unlike getAppToken, this reads the application id and secret straight from the
     * O365RestApiDetails row and neither reads nor writes APP_TOKENS. The Graph token it gets is
     * written into the caller's accountDetails as AUTH_TOKEN. Like authenticateUser, it returns
     * true or throws.
     */
    public static boolean authenticateApp(final JSONObject accountDetails) throws MSRestAPIException {
        boolean isAuthenticated = false;
        try {
            final Long accountId = accountDetails.getLong("O365_ACCOUNT_ID");
            JSONObject account = Office365Handler.getAccountDetails(accountId);
            String graphEndpoint = MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(account)).graphEndpoint();
            final Row restApiRow = CommonUtil.getPersistence().get("O365RestApiDetails", new Criteria(Column.getColumn("O365RestApiDetails", "O365_ACCOUNT_ID"), (Object)accountId, 0)).getRow("O365RestApiDetails");
            account.put("USER_NAME", account.get("ACCOUNT_NAME"));
            final ApplicationTokenCredentials credentials = new ApplicationTokenCredentials(restApiRow.get("APPLICATION_ID").toString(), account.getString("O365_ACCOUNT"), restApiRow.get("APPLICATION_SECRET").toString(), MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(account)));
            if (PSNativeHandler.proxyConfigured) {
                final JSONObject proxySettings = ProductHandler.getProxySetting();
                credentials.withProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.getString("SERVER_NAME"), proxySettings.getInt("PORT"))));
            }
            final String token = credentials.getToken(graphEndpoint);
            accountDetails.put("AUTH_TOKEN", (Object)token);
            isAuthenticated = true;
            return isAuthenticated;
        }
        catch (Exception e) {
        	MSRestAPIAuthentication.logger.log(Level.INFO, e.getMessage(), e);
            throw new MSRestAPIException(0, e.getMessage(), e);
        }
    }
    
    /**
     * True only for a POST carrying error, id_token or code, which are the parameters posted back
     * by an authorize reply that getRedirectUrl requested with response_mode=form_post.
     */
    public static boolean containsAuthenticationData(final HttpServletRequest httpRequest) {
        httpRequest.getParameterMap();
        return httpRequest.getMethod().equalsIgnoreCase("POST") && (httpRequest.getParameterMap().containsKey("error") || httpRequest.getParameterMap().containsKey("id_token") || httpRequest.getParameterMap().containsKey("code"));
    }
    
    public static boolean isAuthenticationSuccessful(final AuthenticationResponse authResponse) {
        return authResponse instanceof AuthenticationSuccessResponse;
    }
    
    public static String getRedirectUrl(final HttpServletRequest httpServletRequest, final String userName, final JSONObject restDetails, final String currentUri) {
        String redirectUrl = null;
        try {
            String nonce = UUID.randomUUID().toString();
            httpServletRequest.getSession().setAttribute("NONCE", (Object)nonce);
            String state = UUID.randomUUID().toString();
            httpServletRequest.getSession().setAttribute("STATE", (Object)state);
            state += userName;
            final KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(128);
            final Key key = keyGen.generateKey();
            httpServletRequest.getSession().setAttribute("STATEKEY", (Object)key);
            state = encryptState(state, key);
            // Asks for both an authorization code and an ID token, posted back to currentUri, with
            // the user name as login hint; currentUri and the user name are URL-encoded as UTF-8.
            redirectUrl = new StringBuilder().append(MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(restDetails)).activeDirectoryEndpoint()).append(restDetails.getString("O365_ACCOUNT")).append("/oauth2/authorize?response_type=code%20id_token&scope=openid&response_mode=form_post&redirect_uri=").append(URLEncoder.encode(currentUri, "UTF-8")).append("&client_id=").append(restDetails.getString("APPLICATION_ID")).append("&nonce=").append(nonce).append("&state=").append(state).append("&site_id=omp").append("&login_hint=").append(URLEncoder.encode(userName, "UTF-8")).toString();
            // The resource is the environment's Graph endpoint from the endpoint table, the same
            // resource getLoginUserData later redeems the code for.
            redirectUrl = redirectUrl + "&resource=" + URLEncoder.encode(MSRestAPIAuthentication.environmnetVsEndpointsMap.getJSONObject(Office365Handler.getOptAzureEnvironment(restDetails)).getString("GRAPH_ENDPOINT"));
        }
        catch (Exception e) {
        	MSRestAPIAuthentication.logger.log(Level.INFO, e.getMessage(), e);
        }
        return redirectUrl;
    }
    
    /**
     * The output is Base64url without padding of the 12-byte random IV, then the ciphertext, then
     * the 16-byte GCM tag, so it can sit in a URL query unescaped. For example, 50 plaintext bytes
     * make 12 + 50 + 16 = 78 bytes and 104 characters. A fresh IV on each call matters because GCM
     * must not reuse an IV under the same key; 1 is Cipher.ENCRYPT_MODE.
     */
    public static String encryptState(final String strClearText, final Key key) throws Exception {
        String strData = "";
        try {
            final byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(1, key, new GCMParameterSpec(128, iv));
            final byte[] cipherText = cipher.doFinal(strClearText.getBytes("UTF8"));
            final byte[] output = new byte[iv.length + cipherText.length];
            System.arraycopy(iv, 0, output, 0, iv.length);
            System.arraycopy(cipherText, 0, output, iv.length, cipherText.length);
            strData = Base64.encodeBase64URLSafeString(output);
        }
        catch (Exception e) {
        	MSRestAPIAuthentication.logger.log(Level.INFO, e.getMessage(), e);
            throw new Exception(e);
        }
        return strData;
    }
    
    /**
     * Expects the layout made by encryptState: the first 12 bytes are the IV and the rest is
     * ciphertext plus tag. Input of 12 bytes or fewer is rejected. A wrong key or altered text
     * fails the GCM tag check in doFinal, and every failure is logged and wrapped in a plain
     * Exception. decodeBase64 accepts the URL-safe alphabet; 2 is Cipher.DECRYPT_MODE.
     */
    public static String decryptState(final String strEncrypted, final Key key) throws Exception {
        String strData = "";
        try {
            final byte[] input = Base64.decodeBase64(strEncrypted);
            if (input == null || input.length <= 12) {
                throw new IllegalArgumentException("Invalid state length");
            }
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(2, key, new GCMParameterSpec(128, input, 0, 12));
            final byte[] newPlainText = cipher.doFinal(input, 12, input.length - 12);
            strData = new String(newPlainText, "UTF8");
        }
        catch (Exception e) {
        	MSRestAPIAuthentication.logger.log(Level.INFO, e.getMessage(), e);
            throw new Exception(e);
        }
        return strData;
    }
    
    /**
     * Redeems the authorization code with the application's id and secret for a Graph token, then
     * calls Graph /v1.0/me and returns the parsed profile. Under OAuth the token endpoint checks
     * that currentUri equals the redirect URI sent in the authorize request. Every failure is
     * thrown again as a plain Exception with the original as its cause.
     */
    public static JSONObject getLoginUserData(final AuthorizationCode authorizationCode, final String currentUri, final JSONObject restDetails) throws Exception {
        final String authCode = authorizationCode.getValue();
        final String endPoint = MSRestAPIAuthentication.environmnetVsEndpointsMap.getJSONObject(Office365Handler.getOptAzureEnvironment(restDetails)).getString("GRAPH_ENDPOINT");
        JSONObject user = null;
        final ClientCredential credential = new ClientCredential(restDetails.getString("APPLICATION_ID"), restDetails.getString("APPLICATION_SECRET"));
        AuthenticationContext context = null;
        AuthenticationResult result = null;
        ExecutorService service = null;
        try {
            service = Executors.newFixedThreadPool(1);
            // The authority is the environment's Active Directory endpoint followed by the tenant
            // and a trailing slash; true turns on authority validation. The single-thread executor
            // runs the token request, and future.get() blocks until it finishes.
            context = new AuthenticationContext(MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(restDetails)).activeDirectoryEndpoint() + restDetails.getString("O365_ACCOUNT") + "/", true, service);
            if (PSNativeHandler.proxyConfigured) {
                final JSONObject proxySettings = ProductHandler.getProxySetting();
                context.setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.getString("SERVER_NAME"), proxySettings.getInt("PORT"))));
            }
            final Future<AuthenticationResult> future = context.acquireTokenByAuthorizationCode(authCode, new URI(currentUri), credential, endPoint, null);
            result = future.get();
            if (result == null) {
                throw new ServiceUnavailableException("o365.login.authentication_service_unavailable");
            }
            final String response = MSRestAPIHandler.makeRestCall(endPoint + "/v1.0/me", result.getAccessToken(), "GET", null);
            user = new JSONObject(response);
        }
        catch (Exception e) {
            throw new Exception(e.getMessage(), e);
        }
        finally {
            // The pool is shut down on success and on failure alike, so its thread does not
            // outlive the call.
            service.shutdown();
        }
        return user;
    }
    
    static {
        // Runs at class load, before any method, so every environment lookup depends on the tables
        // filled here.
        MSRestAPIAuthentication.logger = Logger.getLogger("O365Logger");
        USER_TOKENS = new ConcurrentHashMap<String, UserTokenCredentials>();
        PASSWORD_MAP = new ConcurrentHashMap<String, String>();
        APP_TOKENS = new ConcurrentHashMap<String, ApplicationTokenCredentials>();
        MSRestAPIAuthentication.azureEnvironmentList = new HashMap<String, AzureEnvironment>();
        MSRestAPIAuthentication.environmnetVsEndpointsMap = null;
        MSRestAPIAuthentication.azureEnvironmentList.put("AzureCloud", AzureEnvironment.AZURE);
        MSRestAPIAuthentication.azureEnvironmentList.put("AzureChinaCloud", AzureEnvironment.AZURE_CHINA);
        MSRestAPIAuthentication.azureEnvironmentList.put("AzureGermanyCloud", AzureEnvironment.AZURE_GERMANY);
        MSRestAPIAuthentication.azureEnvironmentList.put("AzureUSGovernment", AzureEnvironment.AZURE_US_GOVERNMENT);
        // A parse failure is only logged and does not stop class loading.
        try {
        	MSRestAPIAuthentication.environmnetVsEndpointsMap = new JSONObject(MSRestAPIAuthentication.environmentVsEndpoints);
        }
        catch (final Exception e) {
        	MSRestAPIAuthentication.logger.log(Level.SEVERE, "Exception -" + e);
        }
    }
}
