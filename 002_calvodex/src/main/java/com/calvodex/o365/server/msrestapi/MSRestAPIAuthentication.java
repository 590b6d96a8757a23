/*
 * Builds and caches credential objects for Microsoft cloud REST access, either per account from an
 * application id and secret or per user from a name and password, and checks them by requesting a
 * token for the tenant's graph endpoint. It also drives an OpenID Connect authorization-code
 * sign-in. getRedirectUrl stores a nonce, a state and a fresh AES key in the HTTP session and puts
 * the encrypted state into the authorize URL, and getLoginUserData redeems the returned code and
 * reads the user's profile. Static maps hold the cloud-name tables and the token caches shared by
 * all callers, and every request path applies the product proxy when
 * PSNativeHandler.proxyConfigured is set.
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

public class MSRestAPIAuthentication {

	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * AES in GCM mode is authenticated, so a state string whose bytes were altered fails in
	 * decryptState instead of decrypting to different text.
	 */
	private static final String STATE_CIPHER = "AES/GCM/NoPadding";

	/**
	 * Each encrypted state starts with this many random IV bytes, and decryptState reads back
	 * exactly the same count.
	 */
	private static final int STATE_IV_LENGTH = 12;

	/**
	 * GCM appends a 128-bit (16-byte) tag to the ciphertext, so the encrypted bytes are the
	 * plaintext length plus 16.
	 */
	private static final int STATE_TAG_BITS = 128;

	private static final SecureRandom STATE_RANDOM = new SecureRandom();

	/**
	 * Filled only by getToken and keyed by the lower-cased user name.
	 */
	private static final ConcurrentHashMap<String, UserTokenCredentials> USER_TOKENS = new ConcurrentHashMap<String, UserTokenCredentials>();

	/**
	 * Holds the password each cached user credential was built from, under the same key as
	 * USER_TOKENS, so getToken can tell when a stored password changed.
	 */
	private static final ConcurrentHashMap<String, String> PASSWORD_MAP = new ConcurrentHashMap<String, String>();

	/**
	 * Keyed by account id and filled only by getAppToken.
	 */
	private static final ConcurrentHashMap<Long, ApplicationTokenCredentials> APP_TOKENS = new ConcurrentHashMap<Long, ApplicationTokenCredentials>();

	/**
	 * Looking up a cloud name that is not one of the four keys yields null, which later shows up
	 * as a null environment.
	 */
	public static HashMap<String, AzureEnvironment> azureEnvironmentList = new HashMap<String, AzureEnvironment>();
	
	/**
	 * Uses the same four cloud names as azureEnvironmentList; GRAPH_ENDPOINT is the value read
	 * when building redirect URLs and redeeming codes.
	 */
	private static String environmentVsEndpoints =  "{\"AzureCloud\":" + 
			"{\"AZURE_ENDPOINT\":\"https://graph.windows.net\",\"GRAPH_ENDPOINT\":\"https://graph.microsoft.com\"," + 
			"\"PORTAL_ENDPOINT\":\"https://portal.office.com\",\"MANAGEMENT_ENDPOINT\":\"https://manage.office.com\"}," + 
			"\"AzureChinaCloud\":{\"AZURE_ENDPOINT\":\"https://graph.chinacloudapi.cn\",\"GRAPH_ENDPOINT\":\"https://microsoftgraph.chinacloudapi.cn\"," + 
				"\"PORTAL_ENDPOINT\":\"https://portal.azure.cn\",\"MANAGEMENT_ENDPOINT\":\"https://manage.office.cn\"}," + 
				"\"AzureGermanyCloud\":{\"AZURE_ENDPOINT\":\"https://graph.cloudapi.de\",\"GRAPH_ENDPOINT\":\"https://graph.microsoft.de\"," + 
				"\"PORTAL_ENDPOINT\":\"https://portal.office.de\",\"MANAGEMENT_ENDPOINT\":\"https://manage.office.de\"}," + 
				"\"AzureUSGovernment\":{\"AZURE_ENDPOINT\":\"https://graph.windows.net\",\"GRAPH_ENDPOINT\":\"https://graph.microsoft.us\"," + 
				"\"PORTAL_ENDPOINT\":\"https://portal.office365.us\",\"MANAGEMENT_ENDPOINT\":\"https://manage.office.us\"}}";
	
	/**
	 * Stays null if parsing fails in the static block, and endpoint lookups then throw
	 * NullPointerException.
	 */
	public static JSONObject environmnetVsEndpointsMap = null;

	static {
		azureEnvironmentList.put("AzureCloud", AzureEnvironment.AZURE);
		azureEnvironmentList.put("AzureChinaCloud", AzureEnvironment.AZURE_CHINA);
		azureEnvironmentList.put("AzureGermanyCloud", AzureEnvironment.AZURE_GERMANY);
		azureEnvironmentList.put("AzureUSGovernment", AzureEnvironment.AZURE_US_GOVERNMENT);

		// A parse failure is only logged, so class loading still succeeds.
		try {
			environmnetVsEndpointsMap = new JSONObject(environmentVsEndpoints);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception -"+e);
		}

	}

	/**
	 * Get Application authentication token
	 *
	 * @param accountId - O365 Account Id
	 * @param environment - Required cloud details
	 * @param acquireNewToken - New token will be acquired if this value is true
	 * @return ApplicationTokenCredentials Object
	 * @throws Exception
	 */
	public static ApplicationTokenCredentials getAppToken(Long accountId, AzureEnvironment environment, boolean acquireNewToken) throws Exception{

		// Credentials are rebuilt when forced or missing; otherwise the cached object for the
		// account is returned unchanged.
		if(acquireNewToken || !APP_TOKENS.containsKey(accountId)) {
			JSONObject credential = MSRestAPIHandler.getRestAPIDetailsByAccoundId(accountId, true);

			String clientId = credential.getString("APPLICATION_ID");
			String secret = credential.getString("APPLICATION_SECRET");
			credential.getString("APPLICATION_OBJECT_ID");
			String tenant = credential.getString("O365_ACCOUNT");

			// A null environment is resolved from the cloud name stored with the account.
			if(environment == null) {
				environment = azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(credential));
			}
			ApplicationTokenCredentials applicationTokenCredentials = new ApplicationTokenCredentials(clientId, tenant, secret, environment);

			// The proxy host and port come from the product proxy settings as SERVER_NAME and
			// PORT.
			if(PSNativeHandler.proxyConfigured){
				JSONObject proxySettings = ProductHandler.getProxySetting();
				applicationTokenCredentials.withProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.getString("SERVER_NAME"),proxySettings.getInt("PORT"))));
			}

			// Replaces any earlier entry, so a forced refresh also updates what later unforced
			// calls get.
			APP_TOKENS.put(accountId, applicationTokenCredentials);
			return applicationTokenCredentials;
		}

		return APP_TOKENS.get(accountId);
	}

	/**
	 * Get User specific authentication token
	 * @param credential - User details json object
	 * @param environment - Required cloud details
	 * @param acquireNewToken - whether new token needs to be generated
	 * @return UserTokenCredentials Object
	 * @throws Exception
	 */
	public static synchronized UserTokenCredentials getToken(JSONObject credential, AzureEnvironment environment, boolean acquireNewToken) throws Exception{
		
		// Being synchronized makes the check on both maps and their joint update one step for all
		// callers of this method.
		String userName = credential.getString("USER_NAME");
		userName = userName.toLowerCase();

		if(environment == null) {
			environment = azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(credential));
		}

		// A cached token is reused only when the user name, compared in lower case, is cached and
		// the stored password matches exactly; otherwise new credentials replace both map
		// entries.
		if(acquireNewToken || !USER_TOKENS.containsKey(userName) || !PASSWORD_MAP.containsKey(userName) || !PASSWORD_MAP.get(userName).equals(credential.getString("PASSWORD"))) {
			UserTokenCredentials userTokenCredentials = new UserTokenCredentials(
					credential.optString("CLIENT_ID", "<client-id>"),
					credential.optString("DOMAIN", credential.getString("USER_NAME").substring(credential.getString("USER_NAME").indexOf("@")+1)),
					credential.getString("USER_NAME"),
					credential.getString("PASSWORD"),
					environment);

			if(PSNativeHandler.proxyConfigured){
				JSONObject proxySettings = ProductHandler.getProxySetting();
				userTokenCredentials.withProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.getString("SERVER_NAME"),proxySettings.getInt("PORT"))));
			}

			// Both maps are written together so the stored password always belongs to the cached
			// credentials.
			USER_TOKENS.put(userName, userTokenCredentials);
			PASSWORD_MAP.put(userName, credential.getString("PASSWORD"));
			return userTokenCredentials;
		}
		return USER_TOKENS.get(userName);
	}

	/**
	 * Authenticate User with user specific authentication
	 * @param credential - User details json object
	 * @param environment - Required cloud details
	 * @return true / false : Authentication Success or Not
	 * @throws MSRestAPIException
	 */
	public static boolean authenticateUser(JSONObject credential, AzureEnvironment environment) throws MSRestAPIException{

		boolean isAuthenticated = false;
		try {

			if(environment == null) {
				environment = azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(credential));
			}

			// Passing true forces new credentials, so a stale cached object cannot make a wrong
			// password look valid.
			UserTokenCredentials cred =  getToken(credential, environment, true);
			// Acquiring a graph token is the actual check; any failure is rethrown as
			// MSRestAPIException with code 0, so the method never returns false.
			cred.getToken(environment.graphEndpoint());
			isAuthenticated = true;
		} catch(Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			throw new MSRestAPIException(0, e.getMessage(), e);
		}
		return isAuthenticated;
	}

	/**
	 * Authenticate App with Application specific authentication token
	 * @param accountDetails - Application details
	 * @return true if a token was acquired
	 * @throws MSRestAPIException
	 */
	public static boolean authenticateApp(JSONObject accountDetails) throws MSRestAPIException{

		boolean isAuthenticated = false;

		try {
			// The caller's object supplies only the account id; tenant and cloud come from the
			// stored account details.
			Long accountId = accountDetails.getLong("O365_ACCOUNT_ID");
			JSONObject account = Office365Handler.getAccountDetails(accountId);
			String graphEndpoint = azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(account)).graphEndpoint();
			// Reads the application id and secret from the stored REST API details row for this
			// account.
			Row restApiRow = CommonUtil.getPersistence().get("O365RestApiDetails", new Criteria(Column.getColumn("O365RestApiDetails", "O365_ACCOUNT_ID"), accountId, 0))
					.getRow("O365RestApiDetails");

			account.put("USER_NAME", account.get("ACCOUNT_NAME"));
			// Builds fresh credentials without using or updating the APP_TOKENS cache.
			ApplicationTokenCredentials credentials = new ApplicationTokenCredentials(restApiRow.get("APPLICATION_ID").toString(),
					account.getString("O365_ACCOUNT"), restApiRow.get("APPLICATION_SECRET").toString(),
					azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(account)));
			if(PSNativeHandler.proxyConfigured){
				JSONObject proxySettings = ProductHandler.getProxySetting();
				credentials.withProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.getString("SERVER_NAME"),proxySettings.getInt("PORT"))));
			}

			String token = credentials.getToken(graphEndpoint);
			// The token is handed back through the caller's own JSON object under AUTH_TOKEN.
			accountDetails.put("AUTH_TOKEN", token);
			isAuthenticated = true;
		} catch(Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			throw new MSRestAPIException(0, e.getMessage(), e);
		}
		return isAuthenticated;
	}
	
	/**
	 * True only for a POST carrying error, id_token or code, which is how the form_post response
	 * mode requested in getRedirectUrl returns its results.
	 */
	public static boolean containsAuthenticationData(HttpServletRequest httpRequest) {
		httpRequest.getParameterMap();
		return httpRequest.getMethod().equalsIgnoreCase("POST") && (httpRequest.getParameterMap().containsKey("error") || httpRequest.getParameterMap().containsKey("id_token") || httpRequest.getParameterMap().containsKey("code"));
	}
	
	/**
	 * Error responses are a different subtype, so only a success response passes.
	 */
	public static boolean isAuthenticationSuccessful(AuthenticationResponse authResponse) {
		return (authResponse instanceof AuthenticationSuccessResponse);
	}

	public static String getRedirectUrl(HttpServletRequest httpServletRequest, String userName, JSONObject restDetails, String currentUri)
	{
		String redirectUrl = null;
		try
		{
			// The nonce is kept in the session and also sent in the URL.
			String nonce = UUID.randomUUID().toString();
			httpServletRequest.getSession().setAttribute("NONCE", nonce);
			// The session keeps the bare UUID, while the URL carries the UUID followed by the user
			// name, encrypted.
			String state = UUID.randomUUID().toString();
			httpServletRequest.getSession().setAttribute("STATE", state);
			state = state + userName;
						
			KeyGenerator keyGen = KeyGenerator.getInstance("AES");
			// A new key is made on each call and stored as STATEKEY, so a second redirect in the
			// same session replaces NONCE, STATE and the key, and only the latest state can be
			// decrypted with the session key.
			keyGen.init(128); // Using AES 128 Bit encryption
			Key key = keyGen.generateKey();
			httpServletRequest.getSession().setAttribute("STATEKEY", key);
			
			state = encryptState(state, key);
			// Builds the authorize URL from the environment authority plus tenant and asks for a
			// code and id token posted back as a form; redirect_uri and login_hint are
			// URL-encoded, and state needs no encoding because it is URL-safe Base64.
			redirectUrl = azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(restDetails)).activeDirectoryEndpoint() + restDetails.getString("O365_ACCOUNT") +
					"/oauth2/authorize?response_type=code%20id_token&scope=openid&response_mode=form_post&redirect_uri="
					+ URLEncoder.encode(currentUri, "UTF-8")
					+ "&client_id=" + restDetails.getString("APPLICATION_ID") +
					"&nonce=" + nonce +
					"&state=" + state +
					"&site_id=omp" +
					"&login_hint=" + URLEncoder.encode(userName, "UTF-8");
			// If this step throws, the URL built above is still returned, without the resource
			// parameter.
			redirectUrl = redirectUrl + "&resource=" + URLEncoder.encode(environmnetVsEndpointsMap.getJSONObject(Office365Handler.getOptAzureEnvironment(restDetails)).getString("GRAPH_ENDPOINT"));

		}
		catch (Exception e)
		{
			// On an earlier failure the method returns null rather than throwing.
			logger.log(Level.INFO, e.getMessage(), e);
		}
		
		return redirectUrl;
	}
	
	public static String encryptState(String strClearText, Key key)throws Exception
	{
		String strData = "";
		try
		{
			// A fresh random IV per call means the same text encrypts differently each time.
			byte[] iv = new byte[STATE_IV_LENGTH];
			STATE_RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(STATE_CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(STATE_TAG_BITS, iv));
			byte[] cipherText = cipher.doFinal(strClearText.getBytes("UTF8"));
			// Output layout is the IV followed by ciphertext and tag, which is what decryptState
			// expects.
			byte[] output = new byte[iv.length + cipherText.length];
			System.arraycopy(iv, 0, output, 0, iv.length);
			System.arraycopy(cipherText, 0, output, iv.length, cipherText.length);
			// URL-safe Base64 without padding lets the value go into a query string as is.
			strData = Base64.encodeBase64URLSafeString(output);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
			throw new Exception(e);
		}
		return strData;
	}

	public static String decryptState(String strEncrypted, Key key)throws Exception
	{
		String strData = "";
		try
		{
			// The commons-codec decoder accepts both the standard and the URL-safe alphabet.
			byte[] input = Base64.decodeBase64(strEncrypted);
			// Input must be longer than the IV; a value holding only the IV and a short tail still
			// fails in doFinal.
			if (input == null || input.length <= STATE_IV_LENGTH) {
				throw new IllegalArgumentException("Invalid state length");
			}
			Cipher cipher = Cipher.getInstance(STATE_CIPHER);
			// The IV is taken from the first 12 decoded bytes.
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(STATE_TAG_BITS, input, 0, STATE_IV_LENGTH));
			// doFinal checks the GCM tag, so a wrong key or altered bytes throw an exception that
			// is logged and wrapped.
			byte[] newPlainText = cipher.doFinal(input, STATE_IV_LENGTH, input.length - STATE_IV_LENGTH);
			strData =  new String(newPlainText, "UTF8");
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
			throw new Exception(e);
		}

		return strData;
	}
	
	public static JSONObject getLoginUserData(AuthorizationCode authorizationCode, String currentUri, JSONObject restDetails) throws Exception
	{
        String authCode = authorizationCode.getValue();
        // The graph endpoint is both the token resource and the base for the profile request
        // below.
        String endPoint = environmnetVsEndpointsMap.getJSONObject(Office365Handler.getOptAzureEnvironment(restDetails)).getString("GRAPH_ENDPOINT");
        JSONObject user = null;
        
        ClientCredential credential = new ClientCredential(restDetails.getString("APPLICATION_ID"), restDetails.getString("APPLICATION_SECRET"));  
        AuthenticationContext context = null;
        AuthenticationResult result = null;
        ExecutorService service = null;
        try
        {	
        	// AuthenticationContext runs its requests on this single-thread pool, which the
        	// finally block shuts down.
        	service = Executors.newFixedThreadPool(1);
        
        	context = new AuthenticationContext(azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(restDetails)).activeDirectoryEndpoint() + restDetails.getString("O365_ACCOUNT") + "/", true, service);
        	if(PSNativeHandler.proxyConfigured){
    				JSONObject proxySettings = ProductHandler.getProxySetting();
    				context.setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.getString("SERVER_NAME"),proxySettings.getInt("PORT"))));
    		}
        	
			// The redirect URI must match the one sent in the authorize request; future.get blocks
			// until the token call ends.
			Future<AuthenticationResult> future = context.acquireTokenByAuthorizationCode(authCode, new URI(currentUri), credential, endPoint, null);
			
			result = future.get();

			if (result == null) {
				throw new ServiceUnavailableException("o365.login.authentication_service_unavailable");
			}
			
			// Uses the access token to GET /v1.0/me and parses the signed-in user's profile JSON.
			String response = MSRestAPIHandler.makeRestCall(endPoint + "/v1.0/me", result.getAccessToken(), "GET", null);
			user = new JSONObject(response);
         }
         catch (Exception throwable)
         {
              // Every failure, including the null-result case above, is rethrown with its original
              // message and cause.
              throw new Exception(throwable.getMessage(), throwable);
         }
         finally
         {
              service.shutdown();
         }
         
        return user;
    }
}
