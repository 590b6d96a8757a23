package com.calvodex.o365.client.admin;

import com.calvodex.ads.fw.onpremise.util.ProxyUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.configuration.AzureADTenantConfiguration;
import com.calvodex.o365.server.http.RequestHandler;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.msrestapi.token.TokenVendor;

import java.io.IOException;
import java.net.URL;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Servlet to redirect the user for admin consent & handle the authorization code
 */

public abstract class AADConfigurationHandler extends HttpServlet {

    protected static final int IDMP_URL = 0;
    protected static final int ME_SITE_URL = 1;
    protected static final int MMP_DEMO = 2;

    protected abstract String addTenant(JSONObject instDetails);

    protected abstract boolean checkForDuplicateTenant(JSONObject tenantInfo);

    protected abstract String addServiceAccount(String tenant, JSONObject accountDetails);

    protected abstract String addAADApp(String tenant, JSONObject app);

    public abstract void updateAppProperties(JSONObject tokenMap, String appStatus);

    public void sendRedirect(HttpServletRequest request, HttpServletResponse response, JSONObject instDetails, String procsesstag) throws Exception
    {
        response.sendRedirect(instDetails.getString(procsesstag));
    }
    protected abstract Logger getLogger();

    /**
     * Returns the actual form of state which should be sent to Azure Server.
     *
     * @param state STATE
     * @return String ENCRYPTED STATE
     * @throws Exception Exception
     */

    public static String getEncryptedState(String state) throws Exception {
        String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDIGqgdYXU/XmgYgTNEP/kW7yl9v/ZkdaKlunXWWmzhIL7MdAN0S25a2nBtHunZMuv/BkoWaUYulvQobOMPSloKnvLSlW6rug/7NDzEtpOrh9F+WCMb5rlU8a07hpeCqNCRh2rzCjQJXyawYsE0AWjSWm/ARSiexh92+4tu7iOYuQIDAQAB";
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decodeBase64(publicKey));
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, keyFactory.generatePublic(keySpec));
        byte[] cipherTextArray = cipher.doFinal(state.getBytes());
        return Base64.encodeBase64URLSafeString(cipherTextArray);
    }

    public static String getPreferredReplyURL(HttpServletRequest request) throws Exception {
        return getPreferredReplyURL(request, 3);
    }

    protected abstract void processCustomStage(String stage, JSONObject instDetails, HttpServletRequest request);

    public abstract JSONObject applicationScopesToUpdate(JSONObject details) throws Exception;

    public abstract JSONArray applicationRolesToUpdate(JSONObject details) throws Exception;

    public void destroy()
    {}

    public static String getPreferredReplyURL(HttpServletRequest request, int ME_MMP) throws Exception {
        JSONObject configProps = AzureADTenantConfiguration.getConfigProps();
        if (ME_MMP == MMP_DEMO) {
            try {
                String ua = request.getHeader("User-Agent");
                if (ua != null && (ua.indexOf("MSIE ") > 0 || ua.indexOf("Trident/") > 0 || ua.indexOf("Edge/") > 0)) {
                    return configProps.getJSONArray("redirect_uri").optString(MMP_DEMO, null);
                } else {
                    return configProps.getJSONArray("redirect_uri").optString(ME_SITE_URL, null);
                }
            } catch (Exception ex) {
                CommonConstants.logger.log(Level.INFO, "", ex);
            }
        }
        return configProps.getJSONArray("redirect_uri").optString(IDMP_URL, null);
    }

    public JSONObject processRequest(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject responseDetails = new JSONObject();
        try {
            if (request.getParameter("environment") != null) {
                /*
                 * The very first call made from the Authorize button
                 * This is the first request to Azure AD & user has to authorize the app for 
                 * the right to get the access token required to fetch the tenant details
                 */

                String env = request.getParameter("environment");
                Environment environment = Environment.getEnvironmentName(env);
                JSONObject appProps = AzureADTenantConfiguration.getConfigProps();
                String clientId = AzureADTenantConfiguration.getEnvClientId(env,appProps);

                String uuid = request.getParameter("uuid");

                JSONObject tokenMap = new JSONObject();
                tokenMap.put("ENVIRONMENT",env);
                tokenMap.put("ERRORS",new JSONArray());
                tokenMap.put("STATUS",new JSONObject());
                tokenMap.put("CURRENT_STAGE_IDX", 0);   /* When we start with Azure AD authorize, this is updated so that the next call after code received will redirect to next stage processing */
                String setRedirectMode = request.getParameter("setRedirectMode");
                if (setRedirectMode != null && Boolean.valueOf(setRedirectMode)) {
                    tokenMap.put("REDIRECT_MODE", true);
                    tokenMap.put("INITIATOR_URL", request.getParameter("referer"));
                }
                request.getSession().setAttribute(uuid, tokenMap);
                String serverName = request.getServerName();
                String redirectURI = checkAndGetReverseProxyURL( request )+"/AADAuthCode.do";
                String state;
                if(!serverName.equalsIgnoreCase("localhost"))
                {
                    state = redirectURI+" "+uuid;
                    redirectURI = getPreferredReplyURL(request);
                    state = getEncryptedState(state);
                }
                else
                {
                    state = uuid;
                }
                response.sendRedirect(getAdminLoginURL(environment,clientId,state,redirectURI));
            } else if (request.getParameter("code") != null) {

                /*
                 * This is the response from Azure AD when admin acccept the login request
                 * The response will have the uuid as state &
                 * code parameters.
                 */

                String code = request.getParameter("code");
                String state = request.getParameter("state");
                
                JSONObject instDetails = (JSONObject) request.getSession().getAttribute(state);
                String serverName = request.getServerName();
                String replyUrl;
                if(!serverName.equalsIgnoreCase("localhost"))
                {
                    replyUrl = getPreferredReplyURL(request);
                }
                else
                {
                    replyUrl=checkAndGetReverseProxyURL( request )+"/AADAuthCode.do";
                }

                Environment environment = Environment.getEnvironmentName(instDetails.optString("ENVIRONMENT",null));
                String tokenProvider = environment.tokenProvider();
                JSONObject graphTokens = TokenVendor.getAccessTokenByAuthGrant(code, tokenProvider, replyUrl, environment);
                instDetails.put("MSGRAPH", graphTokens);
                if (!instDetails.optBoolean("CONSENT_ONLY", false)) {
                    //Not consent update, get the tenant details using login access token after admin login & consent
                    JSONObject tenantInfo = AzureADTenantConfiguration.getTenantInfo(graphTokens.optString("access_token", null),instDetails.optString("ENVIRONMENT",null));
                    instDetails.put("TENANT_INFO", tenantInfo);
                    boolean isDuplicate = checkForDuplicateTenant(tenantInfo);
                    if(isDuplicate)
                    {

                        if(instDetails.optBoolean("REDIRECT_MODE"))
                        {
                            String redirectUrl = instDetails.optString("INITIATOR_URL",null);
                            redirectUrl = redirectUrl+AzureADTenantConfiguration.getConfigProps().optString("after_config_redirect_to");
                            if ( redirectUrl.indexOf("?") != -1 )
                            {
                                redirectUrl =redirectUrl+ "&";
                            }
                            else
                            {
                                redirectUrl =redirectUrl+ "?";
                            }
                            String statusMsg="configError=aad.config.error.duplicate_tenant";
                            response.sendRedirect(redirectUrl+statusMsg);
                            return responseDetails;
                        }
                        instDetails.getJSONObject("STATUS").put("USER_LOGIN","aad.config.error.duplicate_tenant");
                        request.getRequestDispatcher("/AADConfigSuccess.do?state="+state+"&stage=-1").forward(request, response);
                        return responseDetails;
                    }
                    instDetails.getJSONObject("STATUS").put("USER_LOGIN","SUCCESS");
                }
                else
                {
                    String redirectUrl = instDetails.optString("INITIATOR_URL");
                    String afterConfigRedirectValue = AzureADTenantConfiguration.getConfigProps().optString("after_config_redirect_to");
                    redirectUrl = redirectUrl+afterConfigRedirectValue;
                    if(afterConfigRedirectValue.indexOf("?") != -1)
                    {
                        redirectUrl = redirectUrl+"&";
                    }
                    else
                    {
                        redirectUrl = redirectUrl+"?";
                    }
                    boolean userRoleUpdated = MSRestAPIHandler.updateRoleToApplication( instDetails,graphTokens.getString("access_token"),applicationRolesToUpdate(instDetails) );
                    if ( !userRoleUpdated ){
                        response.sendRedirect(redirectUrl + "configStatus=aad.config.status.app_consent.failure");                            
                    }
                    boolean isUpdated = AzureADTenantConfiguration.updateApplicationScope(instDetails,graphTokens.getString("access_token"),applicationScopesToUpdate(instDetails));
                    if(isUpdated)
                    {
                        JSONObject map = (JSONObject) request.getSession().getAttribute(state);
                        updateAppProperties(map, "UPDATE_CONSENT");
                        sendRedirect(request, response, instDetails, "CONSENT_URL");
                    }
                    else
                    {
                        response.sendRedirect(redirectUrl + "configStatus=aad.config.status.app_consent.failure");                            
                    }

                    return responseDetails;
                }
                request.getRequestDispatcher("/AADConfigSuccess.do?state="+state).forward(request, response);
            } else if (request.getParameter("state") != null && request.getParameter("error") != null) { /* When the consent is denied, azure server will redirect with state and error code */

                String error = request.getParameter("error");
                JSONObject instDetails = (JSONObject) request.getSession().getAttribute(request.getParameter("state"));
                String errorSubcode=request.getParameter("error_subcode"); 
                String errorDesc=request.getParameter("error_description");
                String errorStatus; 
                if(error.equalsIgnoreCase("access_denied"))
                {
                    if(errorSubcode != null && errorSubcode.equalsIgnoreCase("cancel"))
                    {
                    	errorStatus = "aad.config.error.user_cancelled";
                    }
                    else if(errorDesc != null && errorDesc.contains("AADSTS65004:"))
                    {
                        errorStatus = "aad.config.error.user_cancelled_consent_to_app";
                     }
                    else if(errorDesc != null && errorDesc.contains("AADSTS65007"))
                    {
                        errorStatus = "aad.config.status.app_consent.config_change"; 
                    }
                    else
                    {
                        getLogger().info("Error Desc: "+errorDesc);
                        errorStatus = "aad.config.error.unexpected_error"; 
                    }  
                }
                else if(error.equalsIgnoreCase("consent_required") && errorDesc != null && errorDesc.contains("AADSTS65004:"))
                {
                    errorStatus = "aad.config.error.user_cancelled_consent_to_new_app";
                }
                else if (errorDesc != null && errorDesc.contains("AADSTS650051"))
                {
                    errorStatus = "aad.config.error.app_consent.resource_not_available";
                }
                else
                {
                    getLogger().info("Error Desc: "+errorDesc);
                    errorStatus = "aad.config.error.unexpected_error";
                }

                JSONObject stage = null;
                JSONArray stages = AzureADTenantConfiguration.getConfigProps().getJSONArray("stages");
                if (instDetails.has("CURRENT_STAGE_IDX")) {
                    int id = instDetails.optInt("CURRENT_STAGE_IDX");
                    stage = stages.getJSONObject(id);
                    if (stage.optBoolean("BREAK_ON_FAILURE")) {
                        responseDetails.put("NEXT_STAGE", "END");
                    } else {
                        JSONObject nextStage = stages.optJSONObject(id + 1);
                        if (nextStage != null) {
                        	responseDetails.put("NEXT_STAGE", nextStage.get("STAGE"));
                            instDetails.put("CURRENT_STAGE_IDX", id+1);
                        }
                    }
                    instDetails.getJSONObject("STATUS").put(stage.optString("STAGE", null), errorStatus);
                }
                else {
                    responseDetails.put("NEXT_STAGE", "END");
                }
                
                String redirectTo = null;
                boolean restrictRedirection = false;
                String currentUri = checkAndGetReverseProxyURL( request );
                if( instDetails.optBoolean("CONSENT_ONLY") )
                {
                    if( instDetails.optBoolean("REDIRECT_MODE") )
                    {
                        String redirectUrl = instDetails.optString("INITIATOR_URL", null);
                        redirectUrl = redirectUrl+AzureADTenantConfiguration.getConfigProps().optString("after_config_redirect_to");
                        if ( redirectUrl.indexOf("?") != -1 )
                        {
                            redirectUrl =redirectUrl+ "&";
                        }
                        else
                        {
                            redirectUrl =redirectUrl+ "?";
                        }
                        redirectTo = redirectUrl + "configError=" + errorStatus;
                    }
                    else
                    {
                        instDetails.put("CONSENT_ERROR", true);
                        instDetails.put("CONSENT_STATUS", errorStatus);
                        request.getRequestDispatcher("/AADConfigSuccess.do?stage=-1&state=" + request.getParameter("state")+"&error="+error).forward(request, response);
                        restrictRedirection = true;
                    }
                    
                }
                else if( instDetails.optBoolean("REDIRECT_MODE") )
                {
                    int actionIndex = -1;
                    if ( stage != null && "GRANT_ACCESS".equalsIgnoreCase(stage.optString("STAGE")) ) {
                        actionIndex = AzureADTenantConfiguration.getConfigurationActionIndex("GRANT_ACCESS");
                        if ( actionIndex == (stages.length()-1) ) {
                            actionIndex = -1;
                        }
                        else {
                            actionIndex ++;
                        }
                    }
                    if ( actionIndex == -1 )
                    {
                        redirectTo = currentUri+"/AADAuthCode.do?action=-1&uuid="+request.getParameter("state");
                    }
                    else
                    {
                        redirectTo = currentUri + "/AADConfigSuccess.do?stage=" + actionIndex + "&state=" + request.getParameter("state");
                    }
                }
                else
                {
                    redirectTo = currentUri + "/AADConfigSuccess.do?stage=-1&state=" + request.getParameter("state")+"&error="+error;
                }
                if ( !restrictRedirection )
                {
                    response.sendRedirect(redirectTo);
                }
            } else if (request.getParameter("admin_consent") != null) {

                /*
                 * Response from Azure AD after the admin consent
                 * In consent only mode, check the newly added permissions & report the result
                 * Otherwise compute the next stage if we have any & redirect or forward appropriately
                 */

                String state = request.getParameter("state");
                JSONObject instDetails = (JSONObject) request.getSession().getAttribute(state);
                if ( state.indexOf(" ") != -1 )
                    {
                        state = state.split(" ")[1];
                    }
                JSONObject map = (JSONObject) request.getSession().getAttribute(state);
                if ( map.optBoolean("CONSENT_ONLY") )
                {
                    boolean adminConsentGrantedForNewlyAddedPermissions;
                    String successMsg = "aad.config.status.app_consent.success";
                    String errorMsg = "aad.config.status.app_consent.permissions_not_updated";
                    
                    Thread.sleep( AzureADTenantConfiguration.getConfigProps().optLong( "wait_time_after_admin_consent", 0 ) );
                    adminConsentGrantedForNewlyAddedPermissions = !instDetails.has("MSGRAPH") || AzureADTenantConfiguration.checkAdminConsentGrantedForNewlyAddedPermissions( instDetails,instDetails.getJSONObject("MSGRAPH").getString("access_token"),applicationScopesToUpdate(instDetails) );
                    getLogger().info( "adminConsentGrantedForNewlyAddedPermissions : " + adminConsentGrantedForNewlyAddedPermissions );
                    
                    if ( adminConsentGrantedForNewlyAddedPermissions )
                    {
                        updateAppProperties(map, "SUCCESS");
                    }                    
                    if ( map.optBoolean("REDIRECT_MODE") )
                    {
                        String redirectUrl = map.optString("INITIATOR_URL");
                        String afterConfigRedirectValue = AzureADTenantConfiguration.getConfigProps().optString("after_config_redirect_to");
                        redirectUrl = redirectUrl+afterConfigRedirectValue;
                        if(afterConfigRedirectValue.indexOf("?") != -1)
                        {
                            redirectUrl = redirectUrl+"&";
                        }
                        else
                        {
                            redirectUrl = redirectUrl+"?";
                        }
                        response.sendRedirect(redirectUrl + (adminConsentGrantedForNewlyAddedPermissions ? "configStatus=" + successMsg : "configError=" + errorMsg));
                        return responseDetails;
                    }
                    
                    instDetails.put("CONSENT_ERROR", !adminConsentGrantedForNewlyAddedPermissions);
                    instDetails.put("CONSENT_STATUS", adminConsentGrantedForNewlyAddedPermissions ? successMsg : errorMsg);
                    request.getRequestDispatcher("/AADConfigSuccess.do?stage=-1&state=" + state).forward(request, response);
                    return responseDetails;
                }
                int actionIndex = AzureADTenantConfiguration.getConfigurationActionIndex("GRANT_ACCESS");
                map.getJSONObject("APP").put("CONSENT_STATUS", "SUCCESS");
                JSONArray stages = AzureADTenantConfiguration.getConfigProps().getJSONArray("stages");
                if ( actionIndex == (stages.length()-1) ) {
                    actionIndex = -1;
                }
                else {
                    actionIndex ++;
                }
                if ( map.optBoolean("REDIRECT_MODE") && actionIndex == -1 )
                {
                    response.sendRedirect(checkAndGetReverseProxyURL( request )+"/AADAuthCode.do?action=-1&uuid="+request.getParameter("state"));
                    return responseDetails;
                }
                request.getRequestDispatcher("/AADConfigSuccess.do?stage=" + actionIndex + "&state=" + request.getParameter("state")).forward(request, response);
            } else if (request.getParameter("getConsentURL") != null) {
                if ( !CommonUtil.isDemo() )
                {
                    /*
                     * Return the URL to get the admin consent that can be redirected to directly or returned to the caller
                     * Optionally the admin login URL is built as well
                     */
                    String uuid = request.getParameter("uuid");
                    if(uuid == null)
                    {
                        uuid = UUID.randomUUID().toString();
                    }
                    JSONObject details = new JSONObject();
                    details.put("INITIATOR_URL", request.getParameter("referer"));
                    details.put("CONSENT_ONLY", true);
                    if(Boolean.parseBoolean(request.getParameter("setRedirectMode"))){
                        details.put("REDIRECT_MODE", true);
                    }
                    request.getSession().setAttribute(uuid, details);      /* Persist the tenant & app details using session */
                    String currentUri = checkAndGetReverseProxyURL( request );

                    String environmentName = request.getParameter("ENVIRONMENT");
                    String tenantName = request.getParameter("TENANT_NAME");
                    String clientID = request.getParameter("APP_ID");
                    String appObjectId = request.getParameter("APP_OBJECT_ID");
                    String login = request.getParameter("login");
                    boolean isLogin = login != null ? Boolean.valueOf(login) : false;

                    details.put("TENANT_NAME", tenantName);
                    details.put("APP_ID",clientID);
                    details.put("ENVIRONMENT",environmentName);
                    details.put("APP_OBJECT_ID", appObjectId);

                    Environment environment = Environment.getEnvironmentName(environmentName);
                    String endpoint = environment.loginUrl();
                    currentUri = currentUri+"/AADAuthCode.do";
                    String state;
                    String redirectUrl;
                    String appVersion = request.getParameter("APP_VERSION");

                    int version = Integer.parseInt(appVersion);
                    if(!request.getServerName().equalsIgnoreCase("localhost") && (version >= 3 || isLogin))
                    {
                        redirectUrl = getPreferredReplyURL(request);
                        state = currentUri+" "+uuid;
                        state = getEncryptedState(state);
                    }
                    else
                    {
                        state = uuid;
                        redirectUrl = currentUri;
                    }

                    String processTag = "CONSENT_URL";
                    String redirectTo = endpoint+tenantName+"/v2.0/adminconsent?client_id="+clientID+"&state="+((version >= 3) ? state : uuid)+"&redirect_uri="+redirectUrl;
                    redirectTo = redirectTo+"&scope=.default";
                    details.put(processTag,redirectTo);

                    if ( isLogin )
                    {

                        JSONObject appProps = AzureADTenantConfiguration.getConfigProps();
                        String clientId = AzureADTenantConfiguration.getEnvClientId(environmentName,appProps);
                        processTag = "LOGIN_URL";
                        details.put(processTag, getAdminLoginURL(environment,clientId,state,redirectUrl));
                    }
                    if ( request.getParameter("uuid") != null )
                    {
                        sendRedirect(request, response,details,processTag);
                        return responseDetails;
                    }
                    responseDetails.put("CONSENT_URL",details.getString(processTag));
                    return responseDetails;

                }
                else
                {
                    responseDetails.put("ERROR", true);
                    responseDetails.put("eSTATUS", "ads.restapi.error.url_restricted_for_demo");
                    return responseDetails;
                }

            }
            else if ( request.getParameter("state") != null) { 
                /*
                 * The first step after redirected from clicking the Authorize Button
                 * Perform the Steps cycle.
                 */

                String uuid = request.getParameter("state");
                JSONObject instDetails = (JSONObject) request.getSession().getAttribute(uuid);
                String environmentName = instDetails.optString("ENVIRONMENT",null);
                
                
                //Get the configured stages
                int stageIdx = Integer.valueOf(request.getParameter("stage"));
	            JSONArray stages = AzureADTenantConfiguration.getConfigProps().getJSONArray("stages");
	            JSONObject nextStage = stages.optJSONObject(stageIdx + 1);
	            if (nextStage != null) {
	                responseDetails.put("NEXT_STAGE", nextStage.get("STAGE"));
	                instDetails.put("CURRENT_STAGE_IDX", stageIdx+1);
	            }
	            else {
	        		responseDetails.put("NEXT_STAGE", "END");
	        	}
	
	    		JSONObject stageDetails = stages.optJSONObject(stageIdx);
	    		if ( stageDetails != null ) {
	    			String stage = stageDetails.optString("STAGE",null);
                    getLogger().info(stage);
	    			responseDetails.put("STAGE_COMPLETED", stage);
	        		String status = "SUCCESS";
	        		String tenantName = instDetails.getJSONObject("TENANT_INFO").optString("TENANT",null);
	        		
	        		switch(stage) {
	        		    case "VALIDATE_USER":
	        		        boolean isGA = AzureADTenantConfiguration.isGlobalAdmin(instDetails.getJSONObject("MSGRAPH").optString("access_token",null), Environment.getEnvironmentName(environmentName));
	        		        if (!isGA) {
	        		            responseDetails.put("NEXT_STAGE", "END");
	        		        	instDetails.getJSONArray("ERRORS").put("aad.config.login_user_not_ga");
	        		        	status = "aad.config.login_user_not_ga";
	        		        	instDetails.getJSONObject("STATUS").put(stage, "NON_GA_USER_LOGIN");
	        		        }
	        		        break;
	                    
	        		    case "REGISTER_APP":
	        		        JSONObject app = AzureADTenantConfiguration.registerApp(instDetails,environmentName,tenantName);
	        		        if (app ==null || app.has("ERROR_MSG")) {
	        		            status = app!=null?app.getString("ERROR_MSG"):"aad.tenant.config.status.app_create_error";
	        		        } else {
	        		            instDetails.put("CLIENT_ID", app.get("appId"));
	        		            instDetails.put("OBJECT_ID", app.get("id"));
	        		            instDetails.put("APP", app);
	        		            status = addAADApp(tenantName,app);
	        		        }
	        		        break;
	        		        
	        		    case "CREATE_SERVICE_ACCOUNT":
	        		    	JSONObject tenantInfo = instDetails.getJSONObject("TENANT_INFO");
                            String tenant = tenantInfo.optString("TENANT", null);
	        	        	JSONObject accountDetails = AzureADTenantConfiguration.createServiceAccount(instDetails.getJSONObject("MSGRAPH").optString("access_token",null), Environment.getEnvironmentName(environmentName).msGraph(),tenant);
	        	        	if (accountDetails == null || !accountDetails.has("userPrincipalName")) {
	        	        		status = "aad.tenant.config.status.account_create_error";
	        	        	} else {
	        	        		tenantInfo.put("SERVICE_ACCOUNT", accountDetails.optString("userPrincipalName",null));
	        	        		tenantInfo.put("SERVICE_ACCOUNT_PWD", accountDetails.optString("PASSWORD",null));
	        	        		status = addServiceAccount(tenant,accountDetails);
	        	        	}
	        		        break;
	        		        
	        		    case "GRANT_ACCESS":
	        		    	JSONObject msgraph = instDetails.getJSONObject("MSGRAPH");
                            Environment environment = Environment.getEnvironmentName(environmentName);
                            String endpoint = environment.loginUrl();
                            String state;
                            String redirectUrl;
                            String currentUri = checkAndGetReverseProxyURL( request );

                            currentUri = currentUri+"/AADAuthCode.do";
                            if(!request.getServerName().equalsIgnoreCase("localhost"))
                            {
                                state = currentUri+" "+request.getParameter("state");
                                redirectUrl = getPreferredReplyURL(request);
                                state = getEncryptedState(state);
                            }
                            else{
                                  state = request.getParameter("state");
                                  redirectUrl = currentUri;
                              }
                            currentUri = endpoint+tenantName+"/v2.0/adminconsent?scope=.default&client_id="+ instDetails.optString("CLIENT_ID", null)+"&state="+state+"&redirect_uri="+redirectUrl;
	        	        	responseDetails.put("STAGE", "GRANT_ACCESS");
	        	        	responseDetails.put("GRANT_ACCESS", true);
	        	        	responseDetails.put("GRANT_REDIRECT_URL", currentUri);
                            getLogger().info(currentUri);
	        	        	String graphToken = msgraph.optString("access_token",null);
	        	        	
	        	        	//Wait until the registered application can be fetched by its object id
	        	        	int retryCount = 10;
	        	        	Thread.sleep(10 * 1000);
		        	        do {
		        	        	try {
		        		        	HttpResponse appReg = RequestHandler.makeRequest(environment.msGraph()+"/beta/applications/"+instDetails.get("OBJECT_ID"), graphToken, "GET");
		        		        	if (appReg.getStatusLine().getStatusCode() == 200) {
		        		        		break;
		        		        	}
		        		        	Thread.sleep(3 * 1000);
		        	        	} catch(Exception ex) {
                                    getLogger().log(Level.INFO, "GRANT_ACCESS", ex);
		        	        	}
		        	        } while(--retryCount != 0);
	        	        	responseDetails.put(stage, true);
	        	        	break;
		        	        
	        		    default:
	        		        processCustomStage(stage, instDetails, request);        
	        		}
	        		responseDetails.put(stage, status);
	        		if (stageDetails.optBoolean("BREAK_ON_FAILURE")) {
	        			if (!"SUCCESS".equalsIgnoreCase(status)) {
	        				responseDetails.put("NEXT_STAGE", "END");
	        			}
	        		}
	        		instDetails.getJSONObject("STATUS").put(stage, status);
	    		}
            } else if (request.getParameter("uuid") != null && request.getParameter("action") != null) {
            	//Called at the end of processing, return the status & in case of redirect mode, redirect back source
            	String uuid = request.getParameter("uuid");
                String action = request.getParameter("action");
                if (action.equalsIgnoreCase("-1")) {
                    JSONObject instDetails = (JSONObject) request.getSession().getAttribute(uuid);
                    if ( instDetails.optBoolean("CONSENT_ONLY") && instDetails.has("CONSENT_STATUS")) {
                        responseDetails.put("ERROR", instDetails.optBoolean("CONSENT_ERROR"));
                        responseDetails.put("STATUS", instDetails.getString("CONSENT_STATUS"));
                        return responseDetails;
                    }
                    if (instDetails!= null && instDetails.has("STATUS") && instDetails.getJSONObject("STATUS").length() >= 1) {
                        JSONArray stages = AzureADTenantConfiguration.getConfigProps().getJSONArray("stages");
                        JSONArray errorStages = new JSONArray();
                        JSONObject status = instDetails.getJSONObject("STATUS");
                        for (int i=0;i<stages.length();i++) {
                            JSONObject stageDetails = stages.getJSONObject(i);
                            String stage = stageDetails.optString("STAGE",null);
                            if (!stageDetails.optBoolean("IGNORE_ERROR") && (!status.has(stage) || !status.optString(stage).equalsIgnoreCase("SUCCESS"))) {
                                JSONObject s = new JSONObject();
                                s.put("STAGE", stage);
                                s.put("STATUS",status.optString(stage,"aad.config.error.stage_not_completed"));
                                errorStages.put(s);
                                responseDetails.put(stage, false);
                            } else {
                                responseDetails.put(stage,true);
                            }
                        }
                        if (errorStages.length() > 0) {
                            responseDetails.put("ERROR", true);
                            responseDetails.put("STATUS",errorStages.getJSONObject(0).optString("STATUS",null));
                        } else {
                            String addTenantstatus = addTenant(instDetails);
                            if ("SUCCESS".equalsIgnoreCase(addTenantstatus)) {
                                responseDetails.put("ERROR", false);
                                responseDetails.put("STATUS", "aad.config.success_status_with_data_gather_note");
                            } else {
                                responseDetails.put("ERROR", true);
                                responseDetails.put("STATUS", addTenantstatus);
                            }
                        }
                        responseDetails.put("ERROR_STAGES", errorStages);
                        if(instDetails.optBoolean("REDIRECT_MODE"))
                        {
                            String redirectUrl = instDetails.optString("INITIATOR_URL");
                            String afterConfigRedirectValue = AzureADTenantConfiguration.getConfigProps().optString("after_config_redirect_to");
                            redirectUrl = redirectUrl+afterConfigRedirectValue;
                            if(afterConfigRedirectValue.indexOf("?") != -1)
                            {
                                redirectUrl = redirectUrl+"&";
                            }
                            else
                            {
                                redirectUrl = redirectUrl+"?";
                            }

                            String statusMsg ;
                            if( responseDetails.optBoolean("ERROR") )
                            {
                                statusMsg="configError="+responseDetails.optString("STATUS", null);
                            }
                            else
                            {
                                statusMsg="configStatus="+responseDetails.optString("STATUS", null);
                            }
                            response.sendRedirect(redirectUrl+statusMsg);
                        }
                        return responseDetails;
                    }
                    responseDetails.put("ERROR", true);
                    responseDetails.put("STATUS", "aad.config.error.no_actions_performed");
                }
            }
        } catch (Exception ex) {
            getLogger().log(Level.INFO, "Exception while processing request", ex);
            try {
                String state = request.getParameter("state");
                if ( state == null )
                {
                    state = request.getParameter("uuid");
                }
                request.getRequestDispatcher("/AADConfigSuccess.do?state="+state+"&stage=-1").forward(request, response);
            } catch (IOException | ServletException ex1) {
                getLogger().log(Level.INFO, "Exception while processing request", ex1);
            }
        }
        return responseDetails;
    }

    public static String getAdminLoginURL(Environment environment,String clientId, String state,String redirectURI) {
        StringBuilder loginUrl= new StringBuilder();
        loginUrl.append(environment.loginUrl());
        loginUrl.append("common/oauth2/authorize?response_type=code&scope=");
        loginUrl.append(environment.msGraph());
        loginUrl.append("Directory.AccessAsUser.All&prompt=consent&client_id=");
        loginUrl.append(clientId);

        loginUrl.append("&redirect_uri=").append(redirectURI);
        loginUrl.append("&state=").append(state);
        return loginUrl.toString();

    }

    public static String checkAndGetReverseProxyURL( HttpServletRequest request )
    {
        String currentURI = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
        try
        {
            JSONObject requestObj=checkAndGetReverseProxyRequestDetails(request);
            currentURI = requestObj.getInt("PORT") != -1 ?( requestObj.getString( "SCHEME" ) + "://" + requestObj.getString( "HOST" )+":"+requestObj.getInt("PORT") ) : ( requestObj.getString( "SCHEME" ) + "://" + requestObj.getString( "HOST" ) ) ; 
            if(request.getHeader("ProductContext")!=null)
            {
                 currentURI = currentURI+request.getHeader("ProductContext");
            }
        }catch(Exception e)
        {
            CommonConstants.logger.log(Level.INFO,  "Exception while checkAndGetReverseProxyURL:: "+e.getMessage(), e);
        }
        return currentURI;
    }

    public static JSONObject checkAndGetReverseProxyRequestDetails( HttpServletRequest request )
    {
        JSONObject object = new JSONObject();
        object.put( "SCHEME", request.getScheme() );
        object.put( "HOST", request.getServerName() );
        object.put( "PORT", request.getServerPort() );
        try
        {
            URL url = new URL( ProxyUtil.getRequestURL( request ).toString() );
            object.put( "SCHEME", url.getProtocol() );
            object.put( "HOST", url.getHost() );
            object.put( "PORT", url.getPort() );
        }
        catch(Exception e)
        {
            CommonConstants.logger.log(Level.INFO,  "Exception while checkAndGetReverseProxyRequestDetails:: "+e.getMessage(), e);
        }
        return object;
    }
}
