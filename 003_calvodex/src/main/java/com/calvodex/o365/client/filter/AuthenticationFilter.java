/*
 * Runs the Office 365 user verification and OpenID Connect login handshake on
 * /webclient/VerifyUser, and handles the admin-consent callback on /webclient/GrantAccess. On a
 * first VerifyUser call with a userName, it validates the account and either redirects to the
 * authorization URL from MSRestAPIAuthentication or forwards to the password login page. On the
 * callback, it checks the encrypted state against the session's STATE, STATEKEY and USERNAME,
 * parses the OIDC response and matches its upn and nonce before forwarding to VerifyUser.jsp. Any
 * Throwable is turned into a Login.jsp forward carrying the error message, and requests no branch
 * finishes continue down the chain.
 */
package com.calvodex.o365.client.filter;

import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.authentication.Authenticator;
import com.calvodex.o365.server.msrestapi.MSRestAPIAuthentication;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.nimbusds.openid.connect.sdk.AuthenticationErrorResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationResponseParser;
import com.nimbusds.openid.connect.sdk.AuthenticationSuccessResponse;

import java.io.IOException;
import java.net.URI;
import java.security.Key;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AuthenticationFilter implements Filter{

    /**
     * Same logger name as O365Filter, so both filters write to one log.
     */
    private static Logger logger = Logger.getLogger("O365Logger");

    @Override
    public void init(FilterConfig fc) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc) throws IOException, ServletException{
        if(req instanceof HttpServletRequest){
            HttpServletRequest request = (HttpServletRequest)req;
            HttpServletResponse response = (HttpServletResponse) res;
            try{
                String userName = req.getParameter("userName");
                String requestedURL = request.getRequestURI();
                // Strips the context path so the checks below work under any deployment, e.g.
                // "/app/webclient/VerifyUser" with context "/app" becomes "/webclient/VerifyUser".
                String contextPath = request.getContextPath() != null ? request.getContextPath() : "";
                requestedURL = requestedURL.replace(contextPath,"");
                if(requestedURL.equalsIgnoreCase("/webclient/VerifyUser")){
                    // Callback branch: the request carries authentication data and this session
                    // started a handshake (OAUTH_INIT_STATE is set only after the redirect below).
                    if(MSRestAPIAuthentication.containsAuthenticationData(request) && request.getSession().getAttribute("OAUTH_INIT_STATE") != null){
                        userName = AuthenticationFilter.getUserName(request);
                        if (req.getParameter("state") != null) {
                            String state = AuthenticationFilter.getSessionState(request);
                            String responseState = MSRestAPIAuthentication.decryptState(req.getParameter("state"), AuthenticationFilter.getStateKey(request));
                            Boolean isStateCorrect = responseState.equalsIgnoreCase(state + userName);
                            if (isStateCorrect && userName.equalsIgnoreCase(responseState.substring(state.length()))) {
                                Map<String, List<String>> params = new HashMap<String, List<String>>();
                                // Keeps only the first value of each parameter, since the parser
                                // takes a map of lists.
                                for (String key : req.getParameterMap().keySet()) {
                                    params.put(key, Collections.singletonList(req.getParameterMap().get(key)[0]));
                                }
                                // Rebuilds the absolute request URL with an explicit port and the
                                // original query string for the parser.
                                String currentUri = req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort() + request.getRequestURI();
                                String fullUrl = currentUri + (request.getQueryString() != null ? "?" + request.getQueryString() : "");
                                AuthenticationResponse  authResp = AuthenticationResponseParser.parse(new URI(fullUrl), params);
                                if (MSRestAPIAuthentication.isAuthenticationSuccessful(authResp)) {
                                    AuthenticationSuccessResponse oidcResp = (AuthenticationSuccessResponse) authResp;
                                    // A missing upn or nonce claim throws here and ends in the
                                    // catch block's login page.
                                    String upn = oidcResp.getIDToken().getJWTClaimsSet().getClaims().get("upn").toString();
                                    String nonce = oidcResp.getIDToken().getJWTClaimsSet().getClaims().get("nonce").toString();
                                    // The token must name the same user that started the
                                    // handshake, and its nonce must match the NONCE kept in the
                                    // session.
                                    Boolean authFlag = upn.equalsIgnoreCase(userName);
                                    Boolean sessionAuthState = nonce.equalsIgnoreCase((String)request.getSession().getAttribute("NONCE"));
                                    if(authFlag && sessionAuthState) {
                                        // Values are exposed as request attributes for
                                        // VerifyUser.jsp to finish the login.
                                        request.setAttribute("userName", getUserName(request));
                                        request.setAttribute("state", req.getParameter("state"));
                                        request.setAttribute("oauthAuthSuccess", getSessionState(request));
                                        request.setAttribute("id_token", req.getParameter("id_token"));
                                        request.setAttribute("code", req.getParameter("code"));
                                        request.setAttribute("session_state", req.getParameter("session_state"));
                                        // Clearing the marker means a repeated callback in this
                                        // session no longer enters this branch.
                                        request.getSession().removeAttribute("OAUTH_INIT_STATE");
                                        request.getRequestDispatcher("/jsp/common/VerifyUser.jsp").forward(req,res);
                                        return;
                                    } else {
                                        // The message is a key, and the catch block passes it to
                                        // the login page as error and login_status.
                                        throw new LoginException("o365.login.authentication_user_validation_error");
                                    }
                                }
                                else{
                                    // Any response that is not a success is treated as an error
                                    // response, and its code and description go into the exception
                                    // message.
                                    AuthenticationErrorResponse oidcResp = (AuthenticationErrorResponse) authResp;
                                    throw new Exception(String.format("Request for auth code failed: %s - %s",
                                            oidcResp.getErrorObject().getCode(),
                                            oidcResp.getErrorObject().getDescription()));
                                }
                            }
                        }
                    }else if(userName != null && !userName.isEmpty() && request.getSession().getAttribute("VERIFY_USER_UUID") != null) {
                        if(userName.contains("@")) {
                            // Splits an "@" name into loginName and domainName, both lowercased
                            // for the account check.
                            JSONObject loginInfo = StrUtil.parseUserCredential("Microsoft Office 365 Authentication", userName.trim());
                            // The redirect starts only when the request is not itself carrying
                            // authentication data.
                            if (Authenticator.isValidAccount(loginInfo.getString("loginName").toLowerCase(), "System", loginInfo.getString("domainName").toLowerCase()) && !MSRestAPIAuthentication.containsAuthenticationData(request)) {
                                JSONObject restApiDetails = MSRestAPIHandler.getRestApiDetailsByUser(userName);
                                // Without REST API details for this user, falls back to the
                                // password login page with the user filled in and marked verified.
                                if(restApiDetails != null) {
                                    String currentUri = req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort() + request.getRequestURI();
                                    String url = MSRestAPIAuthentication.getRedirectUrl(request, userName, restApiDetails, currentUri);
                                    request.getSession().removeAttribute("showCaptcha");
                                    response.sendRedirect(url);
                                    // The redirect is sent first, then the handshake marker and
                                    // username are stored for the callback to check.
                                    request.getSession().setAttribute("OAUTH_INIT_STATE", UUID.randomUUID().toString());
                                    setUserName(request, userName);
                                    return;
                                }else{
                                    request.setAttribute("j_username", userName);
                                    request.setAttribute("loginName", loginInfo.getString("loginName").toLowerCase());
                                    request.setAttribute("isUserVerified", true);
                                    request.getRequestDispatcher("/jsp/common/Login.jsp").forward(req, res);
                                    return;
                                }
                            }
                        }
                        else{
                            // A name without "@" is checked against the O365 authentication domain
                            // constant.
                            if(Authenticator.isValidAccount(userName.toLowerCase(), "System", AuthConstants.O365_AUTHENTICATION)) {
                                request.setAttribute("j_username", userName);
                                request.setAttribute("loginName", userName);
                                request.setAttribute("isUserVerified", true);
                                request.getRequestDispatcher("/jsp/common/Login.jsp").forward(req,res);
                                return;
                            }
                        }
                    }else {
                        // No usable username or no VERIFY_USER_UUID: shows the verify-user form
                        // with nothing filled in.
                        request.setAttribute("j_username", null);
                        request.setAttribute("loginName", null);
                        request.setAttribute("isUserVerified", false);
                        request.setAttribute("isVerifyUser",true);
                        request.getRequestDispatcher("/jsp/common/Login.jsp").forward(req, res);
                        return;
                    }
                }else if(requestedURL.equalsIgnoreCase("/webclient/GrantAccess") && request.getParameter("state") != null && (request.getParameter("state")).equalsIgnoreCase((String)request.getSession().getAttribute("GRANT_ACCESS_STATE"))){
                    // Removed at once so the same state value cannot be used a second time.
                    request.getSession().removeAttribute("GRANT_ACCESS_STATE");
                    // An error parameter, or a missing tenant or admin_consent, marks the grant as
                    // failed and returns to the O365 settings page.
                    if(request.getParameter("error") != null || request.getParameter("tenant") == null || request.getParameter("admin_consent") == null){
                        logger.log(Level.INFO, request.getParameter("error"));
                        request.getSession().setAttribute("GRANT_ACCESS_STATUS", "ERROR");
                        response.sendRedirect(req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort() + "/webclient/index.html#/admin/o365Settings");
                        return;
                    }
                    // The state value also serves as the session key under which the REST API
                    // details were stored.
                    JSONObject restApiDetails = (JSONObject)request.getSession().getAttribute( request.getParameter("state"));
                    if(restApiDetails != null){
                        MSRestAPIHandler.azureAppAccessGranted(restApiDetails, "SUCCESS");
                        request.getSession().setAttribute("GRANT_ACCESS_STATUS", "SUCCESS");
                        response.sendRedirect(req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort() + "/webclient/index.html#/admin/o365Settings");
                        return;
                    }
                }
            }catch (Throwable e) {
                logger.log(Level.INFO, e.getMessage(), e);
                request.setAttribute("error",e.getMessage());
                request.setAttribute("login_status", e.getMessage());
                request.setAttribute("isUserVerified",false);
                request.setAttribute("isVerifyUser",true);
                if(request.getSession().getAttribute("VERIFY_USER_UUID") != null){
                    request.getSession().removeAttribute("VERIFY_USER_UUID");
                }
                if(request.getSession().getAttribute("OAUTH_INIT_STATE") != null){
                    request.getSession().removeAttribute("OAUTH_INIT_STATE");
                }
                request.getRequestDispatcher("/jsp/common/Login.jsp").forward(req,res);
                return;
            }
            // Reached by other URLs and by any branch above that did not forward, redirect or
            // throw.
            fc.doFilter(req, res);
        }
    }

    /**
     * Stores the username the callback later compares with the token's upn.
     */
    private void setUserName(HttpServletRequest httpReq, String userName) throws Exception {
        httpReq.getSession().setAttribute("USERNAME", userName);
    }

    /**
     * Returns the STATE value the decrypted callback state must start with.
     */
    public static  String getSessionState(HttpServletRequest httpReq) {
        return (String)httpReq.getSession().getAttribute("STATE");
    }

    public static  String getUserName(HttpServletRequest httpReq) {
        return (String)httpReq.getSession().getAttribute("USERNAME");
    }

    /**
     * Returns the key used to decrypt the callback's state parameter.
     */
    public static Key getStateKey(HttpServletRequest httpReq) {
        return (Key)httpReq.getSession().getAttribute("STATEKEY");
    }

    @Override
    public void destroy() {
    }

}
