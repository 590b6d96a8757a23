/*
 * Authenticates Office 365 logins by one of two routes. The password route checks internet
 * reachability, passes the credentials to Office365Handler and turns any failure into a localized
 * message key carried by a LoginException. The OpenID Connect route parses the redirect back to
 * /webclient/VerifyUser and checks the ID token against the USERNAME and NONCE attributes, which
 * must already be in the session. The password route either returns true or throws. The OIDC route
 * can also return false when the response is not a success or the token claims do not match.
 */
package com.calvodex.o365.server.authentication;

import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.msrestapi.MSRestAPIAuthentication;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.powershell.NativeException;
import com.nimbusds.openid.connect.sdk.AuthenticationResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationResponseParser;
import com.nimbusds.openid.connect.sdk.AuthenticationSuccessResponse;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class Office365Authenticator extends Authenticator{	
	
	   public static boolean authenticate(String loginName, String password, String domainName, String serviceName) throws LoginException {
	        logger.log(Level.FINE, "Office365Authenticator invoked with loginName {0}, domainName {1}",
	                new Object[] {loginName, domainName});
	        boolean result = false;
	        // The generic key is the starting value, so any failure that none of the branches
	        // below recognises still carries a message key.
	        String message = "o365.login.authentication_error_unexpected_error";
	        try {
	        	if(password != null){
	        		// Re-decodes text whose characters are the raw UTF-8 bytes read as ISO-8859-1.
	        		// For example, "é" sent as bytes C3 A9 arrives as "Ã©" and becomes "é" again.
	        		// ASCII-only passwords are unchanged.
	        		password = new String(password.getBytes("8859_1"), "UTF8");
	        	}
	            JSONObject internetStatus = Office365Handler.getInternetStatus();
	            // The cast needs a Boolean under this key. Anything else throws, and the outer
	            // catch reports the generic message.
	            boolean hasInternet = (boolean) internetStatus.get("HAS_INTERNET_CONNECTION");
	            if (!hasInternet) {
	                message = "o365.login.authentication_error_check_internet";
	                // The outer catch catches this exception, logs, and rethrows a new
	                // LoginException with the same key.
	                throw new LoginException(message);
	            }
	            JSONObject userDetails = new JSONObject();	           
	            userDetails.put("USER_NAME", loginName);
                userDetails.put("PASSWORD", password);
	            userDetails.put("HOST_NAME", domainName);
				userDetails.put("AZURE_ENVIRONMENT", Office365Handler.getAzureEnvironment(domainName));
	            try {
	                result = Office365Handler.authenticate(userDetails);
	            }
	            catch(MSRestAPIException me) {
	            	// REST errors are matched by substring, and the first code found wins. Text
	            	// that matches no code leaves the generic message in place.
	            	String errorMsg = me.getErrorMessage();
	            	if(errorMsg.contains("aadsts53003")) {
	            		message = "o365.login.authentication_error_blocked_by_conditional_access";
	            	}
	            	else if(errorMsg.contains("interaction_required") || errorMsg.contains("aadsts50076")) {
	            		message = "o365.login.authentication_error_multi_factor_auth";
	            	}
	            	else if(errorMsg.contains("aadsts50126")) {
	            		message = "o365.admin.office_365_stgs.exception.invalid_username_password";
	            	}
	            	else if(errorMsg.contains("aadsts50055")) {
	            		message = "o365.admin.office_365_stgs.exception.password_expired";
	            	}
	            	else if(errorMsg.contains("aadsts50057")) {
	            		message = "o365.admin.office_365_stgs.exception.account_blocked";
	            	}
	            	else if(errorMsg.contains("aadsts50054")) {
	            		message = "o365.admin.office_365_stgs.exception.old_password";
	            	}
	            	else if(errorMsg.contains("aadsts70002")) {
	            		message = "o365.admin.office_365_stgs.exception.error_credentials";
	            	}
	            	else if(errorMsg.contains("aadsts50034")) {
	            		message = "o365.admin.office_365_stgs.exception.user_not_found";
	            	}
	            }
	            catch (NativeException ne) {
	            	JSONObject errorMsg = ne.getErrorMessage();
	            	// Unlike the REST branch, this matching ignores case and falls back to
	            	// invalid_account, so a native failure always replaces the generic key.
	            	String error = errorMsg.getString("UNMODIFIED_ERROR_MSG");
	            	// "incorrect" and "bad" are tested first, so a text containing both "bad" and
	            	// "blocked" maps to the invalid username/password key.
	            	if(error.toLowerCase().contains("incorrect")||error.toLowerCase().contains("bad")){
	            		message = "o365.login.authentication_error_invalid_username_password";
	            	}
	            	else if(error.toLowerCase().contains("unable to authenticate")){
	            		message = "o365.login.authentication_error_check_username_format";
	            	}
	            	else if(error.toLowerCase().contains("blocked")){
	            		message = "o365.login.authentication_error_account_blocked";
	            	}
	            	else if(error.toLowerCase().contains("password must be changed")){
	            		message = "o365.login.authentication_error_change_password";
	            	}
	            	else if(error.toLowerCase().contains("credentials could not be authenticated")){
	            		message = "o365.login.authentication_error_multi_factor_auth";
	            	}
					else if(error.toLowerCase().contains("access denied")){
						message = "o365.login.authentication_error_access_denied";
					}
	            	else{
	            		message = "o365.login.authentication_error_invalid_account";
	            	}
	            }
	            // Both caught exceptions leave result false, so every failure path reaches this
	            // throw with the key chosen above.
	            if (!result) {
	                throw new LoginException(message);
	            }
	        } catch (Exception e) {
	        	// Only the login and domain names are logged, never the password. The current
	        	// message key is preserved in the rethrown exception.
	        	logger.log(Level.INFO, "Office365 authentication is failed for loginName {0}, domainName {1}",
	                    new Object[] {loginName, domainName});
	            throw new LoginException(message);
	        }
	        return result;
	    }	

	    public static boolean authenticateByRestAPI(HttpServletRequest request) throws LoginException {
		   	boolean result = false;
		   	try {
					Map<String,List<String>> params = new HashMap<>();
					// Keeps only the first value of each parameter, wrapped in the single-item
					// list form the Nimbus parser takes.
					for(String key :request.getParameterMap().keySet()) {
						params.put(key, Collections.singletonList(request.getParameterMap().get(key)[0]));
					}
					String userName = (String)request.getSession().getAttribute("USERNAME");
					// The redirect URI is rebuilt from scheme, host and port. The same value is
					// sent along with the authorization code when the user data is fetched.
					String currentUri = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + "/webclient/VerifyUser";
					String fullUrl = currentUri + (request.getQueryString() != null ? "?" + request.getQueryString() : "");
					AuthenticationResponse authResponse = AuthenticationResponseParser.parse(new URI(fullUrl),params);

					if(MSRestAPIAuthentication.isAuthenticationSuccessful(authResponse)){
						AuthenticationSuccessResponse oidcResponse = (AuthenticationSuccessResponse)authResponse;                                                                                              
						// Both upn and nonce are compared with the session values, ignoring case.
						// A missing claim throws and is caught below. A mismatch leaves result
						// false, and false is returned without an exception.
						if(oidcResponse.getIDToken().getJWTClaimsSet().getClaims().get("upn").toString().equalsIgnoreCase(userName)
								&& oidcResponse.getIDToken().getJWTClaimsSet().getClaims().get("nonce").toString().equalsIgnoreCase((String)request.getSession().getAttribute("NONCE"))) {
							JSONObject restDetails = MSRestAPIHandler.getRestApiDetailsByUser(userName);
							JSONObject user = MSRestAPIAuthentication.getLoginUserData(oidcResponse.getAuthorizationCode(), currentUri, restDetails);
							// Final check that the profile fetched with the authorization code
							// belongs to the same user. If it does not, the LoginException is
							// converted below into the same validation key.
							if(user.getString("userPrincipalName").equalsIgnoreCase(userName)) {
								result =true;
							}else{
								throw new LoginException("o365.login.authentication_validation_error");
							}
						}
					}
			} catch (Exception e) {
				// Every failure, including the LoginException above, becomes the single
				// validation-error key.
				logger.log(Level.INFO, e.getMessage(), e);
				throw new LoginException("o365.login.authentication_validation_error");
			}
		   return result;
	   }

	   
		
}
