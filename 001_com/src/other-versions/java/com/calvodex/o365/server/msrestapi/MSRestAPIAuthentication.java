/*
 * Obtains Azure AD credentials for Graph calls in two ways: username/password credentials cached
 * per lower-cased user name, and a browser sign-in that redirects to the authorize endpoint and
 * later trades the returned code for a token and the signed-in user's profile. A static block maps
 * environment names to AzureEnvironment objects and to Graph endpoints, and the token and sign-in
 * methods look these up through Office365Handler.getOptAzureEnvironment. getRedirectUrl stores a
 * nonce, a state value and an AES key in the HTTP session, and encryptState and decryptState use
 * that key to wrap and unwrap a state that carries the user name. Both token paths use the HTTP
 * proxy when one is configured.
 */
package com.calvodex.o365.server.msrestapi;

import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.aad.adal4j.ClientCredential;
import com.microsoft.azure.AzureEnvironment;
import com.microsoft.azure.credentials.UserTokenCredentials;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.openid.connect.sdk.AuthenticationResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationSuccessResponse;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URLEncoder;
import java.security.Key;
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
import javax.naming.ServiceUnavailableException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class MSRestAPIAuthentication {

	private static Logger logger = Logger.getLogger("O365Logger");
	/**
	 * Two caches keyed by the lower-cased user name, one holding the credential and one holding
	 * the password it was built with, so a changed password forces a new credential.
	 */
	private static final ConcurrentHashMap<String, UserTokenCredentials> USER_TOKENS = new ConcurrentHashMap<String, UserTokenCredentials>();
	private static final ConcurrentHashMap<String, String> PASSWORD_MAP = new ConcurrentHashMap<String, String>();

	/**
	 * Keys match those in environmentVsEndpoints; an unknown name makes get return null.
	 */
	public static HashMap<String,AzureEnvironment> azureEnvironmentList = new HashMap<>();
	private static String environmentVsEndpoints = "{\"AzureCloud\":{\"GRAPH_ENDPOINT\":\"https://graph.microsoft.com\"},\"AzureChinaCloud\":{\"GRAPH_ENDPOINT\":\"https://microsoftgraph.chinacloudapi\"},\"AzureGermanyCloud\":{\"GRAPH_ENDPOINT\":\"https://graph.microsoft.de\"},\"AzureUSGovernment\":{\"GRAPH_ENDPOINT\":\"https://graph.microsoft.us\"}}";
	/**
	 * Stays null if parsing the constant fails, and getLoginUserData reads it on every call.
	 */
	public static JSONObject environmnetVsEndpointsMap = null;
	static {
		azureEnvironmentList.put("AzureCloud", AzureEnvironment.AZURE);
		azureEnvironmentList.put("AzureChinaCloud", AzureEnvironment.AZURE_CHINA);
		azureEnvironmentList.put("AzureGermanyCloud",AzureEnvironment.AZURE_GERMANY);
		azureEnvironmentList.put("AzureUSGovernment",AzureEnvironment.AZURE_US_GOVERNMENT);
		try {
			environmnetVsEndpointsMap = new JSONObject(environmentVsEndpoints);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception -"+e);
		}
	}

	/**
	 * Returns the UserTokenCredentials object for making graph api calls.
	 * A cached object is reused unless a new token is requested or the password differs.
	 */
	public static synchronized UserTokenCredentials getToken(JSONObject credential, AzureEnvironment environment, boolean acquireNewToken) throws Exception {

		// The lower-cased key makes the cache ignore case in the user name, while the credential
		// is built with the name as given; synchronized keeps the check and the two puts
		// consistent across threads.
		String userName = credential.getString("USER_NAME").toLowerCase();
		if(environment == null) { 
			environment = azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(credential));
		}

		// Reuse needs all three conditions: no forced refresh, a cached credential, and a cached
		// password equal to the one passed in. Otherwise a new credential replaces both cache
		// entries.
		if (!acquireNewToken &&
				USER_TOKENS.containsKey(userName) &&
				( PASSWORD_MAP.containsKey(userName) &&  PASSWORD_MAP.get(userName).equals(credential.getString("PASSWORD")))){
			UserTokenCredentials userTokenCredentials = USER_TOKENS.get(userName);
			return userTokenCredentials;
		} else {
			UserTokenCredentials userTokenCredentials = new UserTokenCredentials(
					credential.optString("CLIENT_ID","1950a258-227b-4e31-a9cf-717495945fc2"),
					credential.optString("DOMAIN",credential.getString("USER_NAME").substring(credential.getString("USER_NAME").indexOf("@")+1)),
					credential.getString("USER_NAME"),
					credential.getString("PASSWORD"),
					environment
					);
			// The proxy is attached only if proxyConfigured is true when the credential is
			// created; a cached credential keeps whatever setting it was built with.
			if(PSNativeHandler.proxyConfigured){
				JSONObject proxySettings = ProductHandler.getProxySetting();
				userTokenCredentials.withProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.getString("SERVER_NAME"), proxySettings.getInt("PORT"))));
			}
			USER_TOKENS.put(userName, userTokenCredentials);
			PASSWORD_MAP.put(userName, credential.getString("PASSWORD"));
			return userTokenCredentials;
		}
	}
	
	/**
	 * Validates the user name and the password and returns true on success.
	 * @throws MSRestAPIException on failure
	 */
	public static boolean authenticateUser(JSONObject credential, AzureEnvironment environment) throws MSRestAPIException {
		boolean isAuthenticated = false;
		try {
			if(environment == null) { 
				environment = azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(credential));
			}
			// Forces a new credential so the given password is the one tested, and fetching a
			// token for the Graph endpoint is what validates it; the cache entries are refreshed
			// as a side effect.
			UserTokenCredentials cred = getToken(credential, environment, true);
			cred.getToken(environment.graphEndpoint());
			isAuthenticated = true;
		}catch (Exception e) {
			e.printStackTrace();
			// The status passed is 0, but MSRestAPIException may replace it with RETRY_NATIVE
			// depending on the message; the method either returns true or throws.
			throw new MSRestAPIException(0, e.getMessage(), e);
		}
		return isAuthenticated;	
	}
	
	public static boolean containsAuthenticationData(HttpServletRequest httpRequest)
    {
    	httpRequest.getParameterMap();
    	// True only for a POST carrying an error, id_token or code parameter, which is how the
    	// form_post reply from the authorize endpoint arrives.
    	return ((httpRequest.getMethod().equalsIgnoreCase("POST") && (httpRequest.getParameterMap().containsKey("error") || httpRequest.getParameterMap().containsKey("id_token") || 
                httpRequest.getParameterMap().containsKey("code"))));
        
    }
    
    public static boolean isAuthenticationSuccessful(AuthenticationResponse authResponse)
    {
        return authResponse instanceof AuthenticationSuccessResponse;
    }
    
    public static String getRedirectUrl(HttpServletRequest httpServletRequest, String userName, JSONObject restDetails, String currentUri) {
    	String redirectUrl = null;
    	try{
    		// The nonce and the bare state are kept in the session so the reply can be checked;
    		// the state sent out is that random value with the user name appended, then encrypted.
    		final String nonce =  UUID.randomUUID().toString();
    		httpServletRequest.getSession().setAttribute("NONCE", nonce);
    		String state = UUID.randomUUID().toString();
    		httpServletRequest.getSession().setAttribute("STATE", state);
    		
    		//Adding the user name to state.
    		state = state + userName;
    		
    		
    		//Adding the encrytion for the state
    		KeyGenerator keyGen = KeyGenerator.getInstance("AES");
    		// A fresh 128-bit key is made for each redirect and kept in the session under
    		// STATEKEY, so the state can be decrypted only within the session that issued the URL.
    		keyGen.init(128);
    		Key key = keyGen.generateKey();
    		httpServletRequest.getSession().setAttribute("STATEKEY", key);    		
    		state = encryptState(state, key);
    		
    		// The URL asks for both a code and an id_token by form post; the redirect URI and
    		// login hint are URL-encoded, and the state needs no encoding because it is URL-safe
    		// Base64.
    		redirectUrl = 
    				azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(restDetails)).activeDirectoryEndpoint() + restDetails.getString("O365_ACCOUNT")+"/oauth2/authorize?response_type=code%20id_token&scope=openid&response_mode=form_post&redirect_uri="+URLEncoder.encode(currentUri,"UTF-8")+"&client_id="+restDetails.getString("APPLICATION_ID")+"&nonce="+nonce+"&state="+state+"&site_id=omp"+"&login_hint="+URLEncoder.encode(userName,"UTF-8");
    	
    	}catch (Exception e) {
			// Any failure is printed and null is returned, so callers must handle a null URL.
			e.printStackTrace();
		}
    	return redirectUrl;
    }
    
    public static String encryptState(String strClearText, Key key) throws Exception {
        String strData="";
 
        try {
            // "AES" alone takes the provider's default mode and padding, and decryptState must
            // request the same transformation to reverse it; the unpadded URL-safe Base64 output
            // can go straight into a query string.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] cipherText = cipher.doFinal(strClearText.getBytes("UTF8"));
            strData = Base64.encodeBase64URLSafeString(cipherText);
 
        } catch (Exception e) {
        	e.printStackTrace();
            throw new Exception(e);
        }
        return strData;
    }
 
    public static String decryptState(String strEncrypted,Key key) throws Exception {
        String strData="";
 
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // decodeBase64 accepts the URL-safe alphabet that encryptState produces; a wrong key
            // or altered text fails in doFinal and is rethrown wrapped.
            byte[] newPlainText = cipher.doFinal(Base64.decodeBase64(strEncrypted));
            strData = new String(newPlainText, "UTF8");
        } catch (Exception e) {
        	e.printStackTrace();
            throw new Exception(e);
        }
        return strData;
    }
    

	/**
	 * Redeems the authorization code for a token whose resource is the environment's Graph
	 * endpoint, then calls /v1.0/me with it and returns the parsed profile. currentUri must match
	 * the redirect_uri sent by getRedirectUrl, since the OAuth token endpoint compares the two.
	 */
	public static JSONObject getLoginUserData(AuthorizationCode authorizationCode, String currentUri, JSONObject restDetails) throws Exception {
		String authCode = authorizationCode.getValue();
		String endPoint = environmnetVsEndpointsMap.getJSONObject(Office365Handler.getOptAzureEnvironment(restDetails)).getString("GRAPH_ENDPOINT");
		ExecutorService service = null;
		JSONObject user = null;
		ClientCredential credential = new ClientCredential(restDetails.getString("APPLICATION_ID"), restDetails.getString("APPLICATION_SECRET"));
		AuthenticationContext context = null;
		AuthenticationResult result = null;
		try {
			// adal4j runs its token call on an executor, so a one-thread pool is created for each
			// call and shut down in finally.
			service = Executors.newFixedThreadPool(1);
			// The true argument turns on authority validation in adal4j's AuthenticationContext.
			context = new AuthenticationContext(azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(restDetails)).activeDirectoryEndpoint()+ restDetails.getString("O365_ACCOUNT")+"/", true, service);
			if(PSNativeHandler.proxyConfigured){
				JSONObject proxySettings = ProductHandler.getProxySetting();
				context.setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.getString("SERVER_NAME"), proxySettings.getInt("PORT"))));
			}
			Future<AuthenticationResult> future = context.acquireTokenByAuthorizationCode(authCode, new URI(currentUri), credential, endPoint, null);
			// get blocks until the token request completes; its failures surface as exceptions and
			// are rewrapped below with the original message kept.
			result = future.get();
			if (result == null) {
				throw new ServiceUnavailableException("o365.login.authentication_service_unavailable");
			}
			String response = MSRestAPIRequestHandler.makeRestCall(endPoint+"/v1.0/me", result.getAccessToken(), "GET", null);
			user = new JSONObject(response);
		}
		catch (Exception e) {
			throw new Exception(e.getMessage(), e);
		}finally{
			service.shutdown();
		}
		return user;
	}
}
