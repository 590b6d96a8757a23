/*
 * Authenticates users against Office 365 in two ways. authenticate sends the name, password,
 * domain and Azure environment to Office365Handler. authenticateByRestAPI completes an OpenID
 * Connect callback: it parses the response, matches the ID token's upn and nonce with the session,
 * then exchanges the authorization code for the user's data. Both throw a LoginException with a
 * message key on failure, and the key for a rejected login is chosen by searching the returned
 * error text.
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
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/*
 * Authenticates Office 365 users at login and maps their errors to message keys
 */
public class Office365Authenticator extends Authenticator {

	/**
	 * Requires an internet connection as reported by Office365Handler; without one it throws the
	 * check-internet key.
	 */
	public static boolean authenticate(String loginName, String password, String domainName, String serviceName) throws LoginException {
		logger.log(Level.FINE, "Office365Authenticator invoked with loginName {0}, domainName {1}", new Object[] { loginName, domainName });
		boolean result = false;
		String message = "o365.login.authentication_error_unexpected_error";
		try {
			if (password != null) {
				// Decodes the Latin-1 characters as UTF-8 bytes before the password is sent.
				password = new String(password.getBytes("8859_1"), "UTF8");
			}
			JSONObject internetStatus = Office365Handler.getInternetStatus();
			// Unboxing expects HAS_INTERNET_CONNECTION to be a Boolean; a missing or differently
			// typed value ends in the outer catch with the generic key.
			boolean hasInternet = (Boolean) internetStatus.get("HAS_INTERNET_CONNECTION");
			if (hasInternet) {
				JSONObject userDetails = new JSONObject();
				userDetails.put("USER_NAME", loginName);
				userDetails.put("PASSWORD", password);
				userDetails.put("HOST_NAME", domainName);
				userDetails.put("AZURE_ENVIRONMENT",Office365Handler.getAzureEnvironment(domainName));

				try {
					result = Office365Handler.authenticate(userDetails);

				} catch (MSRestAPIException me) {
					// Substrings of the REST error pick the message key, and the first match wins;
					// an error matching none keeps the generic unexpected-error key. Matching is
					// case-sensitive. Example: a message containing both interaction_required and
					// aadsts50126 yields the multi-factor key.
					String errorMsg = me.getErrorMessage();
					if (errorMsg.contains("interaction_required") || errorMsg.contains("aadsts50076")) {
						message = "o365.login.authentication_error_multi_factor_auth";
					} else if (errorMsg.contains("aadsts50126")) {
						message = "o365.admin.office_365_stgs.exception.invalid_username_password";
					} else if (errorMsg.contains("aadsts50055")) {
						message = "o365.admin.office_365_stgs.exception.password_expired";
					} else if (errorMsg.contains("aadsts50057")) {
						message = "o365.admin.office_365_stgs.exception.account_blocked";
					} else if (errorMsg.contains("aadsts50054")) {
						message = "o365.admin.office_365_stgs.exception.old_password";
					} else if (errorMsg.contains("aadsts70002")) {
						message = "o365.admin.office_365_stgs.exception.error_credentials";
					}
				} catch (NativeException ne) {
					// Native errors are matched in order on the lowercased UNMODIFIED_ERROR_MSG,
					// and anything unmatched maps to the invalid-account key. Example: "Bad
					// request: account blocked" hits "bad" first and yields invalid
					// username/password.
					JSONObject errorMsg = ne.getErrorMessage();
					String error = errorMsg.getString("UNMODIFIED_ERROR_MSG");

					if (error.toLowerCase().contains("incorrect") || error.toLowerCase().contains("bad")) {
						message = "o365.login.authentication_error_invalid_username_password";
					} else if (error.toLowerCase().contains("unable to authenticate")) {
						message = "o365.login.authentication_error_check_username_format";
					} else if (error.toLowerCase().contains("blocked")) {
						message = "o365.login.authentication_error_account_blocked";
					} else if (error.toLowerCase().contains("password must be changed")) {
						message = "o365.login.authentication_error_change_password";
					} else if(error.toLowerCase().contains("credentials could not be authenticated")) {
						message = "o365.login.authentication_error_multi_factor_auth";
					} else if (error.toLowerCase().contains("access denied")){
						message = "o365.login.authentication_error_access_denied";
					} else {
						message = "o365.login.authentication_error_invalid_account";
					}
				}
				// A false result, whether returned or left after a mapped exception, becomes a
				// LoginException with the chosen key.
				if (!result)
					throw new LoginException(message);

			} else {
				message = "o365.login.authentication_error_check_internet";
				throw new LoginException(message);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Office365 authentication is failed for loginName {0}, domainName {1}", new Object[] { loginName, domainName });
			throw new LoginException(message);
		}
		return result;

	}
	
	/**
	 * Authenticates the client request. 
	 * A) After OAuth approval from client it checks the nonce in session and user name in the token 
	 * B) Gets login user data from the rest end point with the authorization code
	 * @throws LoginException
	 */
    public static boolean authenticateByRestAPI(HttpServletRequest request) throws LoginException {
        // Returns true only when the response is a success and the token and user checks pass; an
        // unsuccessful response returns false without throwing.
        boolean result = false;
        try {
            Map<String, String> params = new HashMap<String, String>();
            // Only the first value of each request parameter is kept for the parser.
            for(String key : request.getParameterMap().keySet()) {
                params.put(key, request.getParameterMap().get(key)[0]);
            }
            String userName = (String) request.getSession().getAttribute("USERNAME");
            // Rebuilds the callback URI from scheme, host and port with the fixed
            // /webclient/VerifyUser path. The same base is passed with the authorization code when
            // the user data is fetched.
            String currentUri = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
                    + "/webclient/VerifyUser";
            String fullUrl = currentUri + (request.getQueryString() != null ? "?" + request.getQueryString() : "");                                                                                                         

            AuthenticationResponse authResponse = AuthenticationResponseParser.parse(new URI(fullUrl), params);

            if (MSRestAPIAuthentication.isAuthenticationSuccessful(authResponse)) {
                AuthenticationSuccessResponse oidcResponse = (AuthenticationSuccessResponse) authResponse;
                // The ID token's upn must equal the session USERNAME and its nonce the session
                // NONCE, both ignoring case. A missing claim throws a NullPointerException, which
                // the catch turns into the validation error.
                if (oidcResponse.getIDToken().getJWTClaimsSet().getAllClaims().get("upn").toString()
                        .equalsIgnoreCase(userName) && oidcResponse.getIDToken().getJWTClaimsSet().getAllClaims()
                        .get("nonce").toString().equalsIgnoreCase((String) request.getSession().getAttribute("NONCE"))) {
                    JSONObject restDetails = MSRestAPIHandler.getRestApiDetailsByUser(userName);
                    JSONObject user = MSRestAPIAuthentication.getLoginUserData(oidcResponse.getAuthorizationCode(), currentUri, restDetails);
                    // The user data returned for the code must name the same principal, a second
                    // check beyond the token claims.
                    if (!user.getString("userPrincipalName").equalsIgnoreCase(userName)) {
                        throw new LoginException("o365.login.authentication_validation_error");
                    }
                    result = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new LoginException("o365.login.authentication_validation_error");
        }
        return result;
    }		
}
