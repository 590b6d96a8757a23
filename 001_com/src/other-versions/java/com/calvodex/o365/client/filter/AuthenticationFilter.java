/*
 * Handles two webclient paths ahead of the rest of the filter chain: /webclient/VerifyUser checks
 * a user name and runs an OpenID Connect sign-in round trip, and /webclient/GrantAccess finishes
 * an admin consent round trip. The first VerifyUser request validates the account, redirects to
 * the identity provider and stores OAUTH_INIT_STATE and USERNAME in the session. The callback
 * request is then checked against the session's STATE, STATEKEY, USERNAME and NONCE before
 * forwarding to VerifyUser.jsp. Any throwable forwards to Login.jsp with its message and clears
 * the in-progress session markers. Requests not answered here continue down the chain.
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
import java.util.HashMap;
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

public class AuthenticationFilter implements Filter {

  private static Logger logger = Logger.getLogger("O365Logger");
  public void init(FilterConfig filterConfig) throws ServletException {


  }
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {

    AuthenticationSuccessResponse oidcResponse;
   
    Map<String, String> params;
    String currentUri;
    String fullUrl;
    if (request instanceof HttpServletRequest) {

      String userName;
      String requestedURL;
     

      HttpServletRequest httpRequest = (HttpServletRequest) request;
      HttpServletResponse httpResponse = (HttpServletResponse) response;
      try {
        userName = request.getParameter("userName");

         requestedURL = httpRequest.getRequestURI();
        String contextPath = httpRequest.getContextPath();

        contextPath = contextPath != null ? contextPath : "";

        // Removes the context path so the comparisons below work under any mount point. Example:
        // context "/o365" with URI "/o365/webclient/VerifyUser" gives "/webclient/VerifyUser".
        requestedURL = requestedURL.replace(contextPath, "");
        if (requestedURL.equalsIgnoreCase("/webclient/VerifyUser")) 
        {
          // The callback branch needs OpenID response data on the request and OAUTH_INIT_STATE in
          // the session. Only its presence is tested, not its value.
          if (MSRestAPIAuthentication.containsAuthenticationData(httpRequest) && httpRequest.getSession().getAttribute("OAUTH_INIT_STATE") != null) 
          {
            userName = getUserName(httpRequest);
            if (request.getParameter("state") != null)
            {
              String state = AuthenticationFilter.getSessionState(httpRequest);
              // The state parameter is decrypted with the session's key and should equal the
              // session state followed by the user name.
              String res = MSRestAPIAuthentication.decryptState(request.getParameter("state"), (Key) AuthenticationFilter.getStateKey(httpRequest));

              // Example: session state "abc" and user "u@x" require a decrypted value of "abcu@x",
              // ignoring case, with "u@x" after the first three characters. If this fails, nothing
              // is forwarded and the request reaches filterChain.doFilter.
              if (res.equalsIgnoreCase((state) + userName) && userName.equalsIgnoreCase(res.substring(state.length()))) {
                // The parser takes a single-valued map, so only the first value of each parameter
                // is kept.
                params = new HashMap<>();

                for (String key : request.getParameterMap().keySet()) {
                  params.put(key, request.getParameterMap().get(key)[0]);
                }

                // The callback URL is rebuilt from scheme, host, explicit port and URI, with the
                // query string appended when present.
                currentUri = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + httpRequest.getRequestURI();

                fullUrl = currentUri + (httpRequest.getQueryString() != null ? ("?" + httpRequest.getQueryString()) : "");

                AuthenticationResponse authResponse = AuthenticationResponseParser.parse(new URI(fullUrl), params);

                // A failed response is cast to the error type. Its code and description become the
                // message shown on the login page by the catch block.
                if (!MSRestAPIAuthentication.isAuthenticationSuccessful(authResponse)) 
                {
                  AuthenticationErrorResponse oidcResponse1 = (AuthenticationErrorResponse) authResponse;
                  throw new Exception(String.format("Request for auth code failed: %s - %s", new Object[] { oidcResponse1.getErrorObject().getCode(), oidcResponse1.getErrorObject().getDescription() }));
                }

                oidcResponse = (AuthenticationSuccessResponse) authResponse;

                // The ID token's upn claim must match the session user name, and its nonce claim
                // must match the session NONCE, both ignoring case.
                if (!oidcResponse.getIDToken().getJWTClaimsSet().getAllClaims().get("upn").toString().equalsIgnoreCase(userName) || !oidcResponse.getIDToken().getJWTClaimsSet().getAllClaims().get("nonce").toString().equalsIgnoreCase((String) httpRequest.getSession().getAttribute("NONCE"))) 
                {
                  throw new LoginException("o365.login.authentication_user_validation_error");
                }
                request.setAttribute("userName", getUserName(httpRequest));
                request.setAttribute("state", request.getParameter("state"));
                request.setAttribute("oauthAuthSuccess", getSessionState(httpRequest));
                request.setAttribute("id_token", request.getParameter("id_token"));
                request.setAttribute("code", request.getParameter("code"));
                request.setAttribute("session_state", request.getParameter("session_state"));
                // Removing the marker means a second callback in the same session no longer enters
                // this branch.
                httpRequest.getSession().removeAttribute("OAUTH_INIT_STATE");
                request.getRequestDispatcher("/jsp/common/VerifyUser.jsp").forward(request, response);
                return;
              }
            }
          }
         else 
          {
            // Without a user name or a VERIFY_USER_UUID session marker, a blank login page in
            // verify mode is shown.
            if (userName == null || userName.isEmpty() || httpRequest.getSession().getAttribute("VERIFY_USER_UUID") == null) 
            {
              request.setAttribute("j_username", null);
              request.setAttribute("loginName", null);
              request.setAttribute("isUserVerified", false);
              request.setAttribute("isVerifyUser", true);
              request.getRequestDispatcher("/jsp/common/Login.jsp").forward(request, response);
              return;

            } 
            else 
            {
              // Names in user@domain form are split into login and domain names and validated in
              // lower case. A REST configuration for the user triggers the provider redirect;
              // otherwise the login page is shown with the user marked verified.
              if (userName.contains("@")) 
              {
                JSONObject loginDetails = StrUtil.parseUserCredential("Microsoft Office 365 Authentication", userName.trim());
                if (Authenticator.isValidAccount(loginDetails.getString("loginName").toLowerCase(), "System", loginDetails.getString("domainName").toLowerCase()) && !MSRestAPIAuthentication.containsAuthenticationData(httpRequest)) {
                  JSONObject restDetails = MSRestAPIHandler.getRestApiDetailsByUser(userName);
                  if (restDetails != null) 
                  {
                    currentUri = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + httpRequest.getRequestURI();
                    String url = MSRestAPIAuthentication.getRedirectUrl(httpRequest, userName, restDetails, currentUri);
                    httpResponse.sendRedirect(url);
                    // Set after the redirect is sent, but session state lives on the server, so
                    // the callback still finds it. The return keeps the committed response away
                    // from the chain.
                    httpRequest.getSession().setAttribute("OAUTH_INIT_STATE", UUID.randomUUID().toString());
                    setUserName(httpRequest, userName);
                    return;
                  } 
                  else 
                  {
                    request.setAttribute("j_username", userName);
                    request.setAttribute("loginName", loginDetails.getString("loginName").toLowerCase());
                    request.setAttribute("isUserVerified", true);
                    request.getRequestDispatcher("/jsp/common/Login.jsp").forward(request, response);
                    return;
                  }
                }

              } 
              else if (Authenticator.isValidAccount(userName.toLowerCase(), "System", AuthConstants.O365_AUTHENTICATION)) 
              {
                request.setAttribute("j_username", userName);
                request.setAttribute("loginName", userName);
                request.setAttribute("isUserVerified", true);
                request.getRequestDispatcher("/jsp/common/Login.jsp").forward(request, response);
                return;
              }

            }
          }
        }

        else if (requestedURL.equalsIgnoreCase("/webclient/GrantAccess") && httpRequest.getParameter("state") != null  &&  httpRequest.getParameter("state").equalsIgnoreCase((String) httpRequest.getSession().getAttribute("GRANT_ACCESS_STATE"))) 
        {
          httpRequest.getSession().removeAttribute("GRANT_ACCESS_STATE");
          // Success needs no error and both tenant and admin_consent. The REST details are stored
          // in the session under the state value itself. If they are absent, the request falls
          // through to the chain.
          if (httpRequest.getParameter("error") == null && httpRequest.getParameter("tenant") != null && httpRequest.getParameter("admin_consent") != null) {
            JSONObject restDetails = (JSONObject)httpRequest.getSession().getAttribute(httpRequest.getParameter("state"));
            if (restDetails != null) {
              MSRestAPIHandler.azureAppAccessGranted(restDetails, "SUCCESS");
              httpRequest.getSession().setAttribute("GRANT_ACCESS_STATUS", "SUCCESS");
              httpResponse.sendRedirect(request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + "/webclient/index.html#/admin/o365Settings");
              return;
            } 
          } 
          else 
          {
            // An error or a missing parameter records ERROR. The redirect URL is absolute and
            // carries no context path.
            logger.log(Level.INFO, httpRequest.getParameter("error"));
            httpRequest.getSession().setAttribute("GRANT_ACCESS_STATUS", "ERROR");
            httpResponse.sendRedirect(request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + "/webclient/index.html#/admin/o365Settings");
            return;
          } 
        } 
      } 
      catch (Throwable e) 
      {
        e.printStackTrace();
        request.setAttribute("error", e.getMessage());
        request.setAttribute("login_status", e.getMessage());
        request.setAttribute("isUserVerified", false);
        request.setAttribute("isVerifyUser", true);
        if (httpRequest.getSession().getAttribute("VERIFY_USER_UUID") != null) 
        {
          httpRequest.getSession().removeAttribute("VERIFY_USER_UUID");
        }
        if (httpRequest.getSession().getAttribute("OAUTH_INIT_STATE") != null) 
        {
          httpRequest.getSession().removeAttribute("OAUTH_INIT_STATE");
        }
        request.getRequestDispatcher("/jsp/common/Login.jsp").forward(request, response);
        return;
      } 

      filterChain.doFilter(request, response);
    }
  

  }

  /**
   * Stores the name read back by getUserName on the callback request.
   */
  private void setUserName(HttpServletRequest httpRequest, String userName) throws Exception {
    httpRequest.getSession().setAttribute("USERNAME", userName);
  }

  public void destroy() 
  {

  }

  /**
   * getSession() creates a session when none exists, so these getters return null rather than fail
   * when the attribute is absent.
   */
  public static String getSessionState(HttpServletRequest request)
  { 
    
    return (String) request.getSession().getAttribute("STATE"); 
  }

  public static String getUserName(HttpServletRequest request) 
  { 
    return (String) request.getSession().getAttribute("USERNAME"); 
  }

  public static Key getStateKey(HttpServletRequest request) 
  {
    return (Key) request.getSession().getAttribute("STATEKEY"); 
  }
}
