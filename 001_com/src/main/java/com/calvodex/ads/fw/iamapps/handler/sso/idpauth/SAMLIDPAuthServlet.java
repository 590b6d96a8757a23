/*
 * Receives SAML messages from an identity provider on login and logout URLs. The path segment
 * after the configured login or logout path is taken as a URL config id and must be valid before
 * anything else happens. A login POST carrying a SAMLResponse is validated and the user details
 * are stored in the session. It then redirects into container form login, going through the TFA
 * page when that is enabled, or hands off to an MFA class loaded by reflection. Logout accepts
 * either a valid IdP logout request or a logout response whose RelayState is a local path. Every
 * other case, and any exception, forwards to the configured error page.
 */
package com.calvodex.ads.fw.iamapps.handler.sso.idpauth;

import com.calvodex.ads.fw.authentication.tfa.ADSTFAHandler;
import com.calvodex.ads.fw.iamapps.handler.sso.SSOSAMLHandler;
import com.calvodex.ads.fw.sso.cookie.SSOutHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class SAMLIDPAuthServlet extends HttpServlet {
	/**
	 * Set in init. It is used to dispatch to the error page and is passed to the reflective MFA
	 * method.
	 */
	private ServletContext context;
	private static Logger logger = Logger.getLogger(SAMLIDPAuthServlet.class.getName());

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		this.context = config.getServletContext();
	}

	/**
	 * GET shares the POST flow, but the login branch still acts only on POST requests.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			String authFlow = null, urlConfigId = null, relayState = null, uri = null, contextPath = null, reqMethod = null, samlResponse = null, errorPageUrl = null, userName = null, samlParamName = null;
			try {
				errorPageUrl = SAMLIDPAuthHandler.getAuthParamValue("AUTH_ERROR_URL");
				uri = request.getRequestURI();
			    contextPath = request.getContextPath().toString();
			    // Any URI containing samlLogin takes the login branch. Every other URI is treated
			    // as logout.
			    samlParamName = uri.contains("samlLogin") ? "AUTH_LOGIN_URL" : "AUTH_LOGOUT_URL";
				// replaceAll treats the prefix as a regex. For example, with context path /app and
				// a configured path /samlLogin, the URI /app/samlLogin/3 yields the id 3.
				urlConfigId = uri.replaceAll(contextPath + SAMLIDPAuthHandler.getAuthParamValue(samlParamName) + "/", "");
				request.setAttribute("URL_CONFIG_ID", urlConfigId);

				if(SAMLIDPAuthHandler.isValidUrlConfigId(urlConfigId)) {
					// A missing RelayState becomes an empty string. That string is not decoded,
					// and it blocks the logout-response branch below.
					relayState = request.getParameter("RelayState") != null ? request.getParameter("RelayState") :"";
					if(!"".equals(relayState)) {
						relayState = SSOSAMLHandler.decode(relayState);
					}
					if(uri.contains("samlLogin")) {
						authFlow = SAMLIDPAuthHandler.getAuthFlow(request,urlConfigId);

						reqMethod = request.getMethod();
						samlResponse = request.getParameter("SAMLResponse");
						logger.log(Level.INFO,"uri :: "+uri+"\tMethod :: "+reqMethod+"\t Authentication Flow :: "+authFlow+"\t URL ID :: "+urlConfigId);
						// Each of these conditions must hold, otherwise the request is forwarded
						// to the error page.
						if("POST".equalsIgnoreCase(reqMethod) && samlResponse != null && !"".equals(samlResponse) && authFlow != null && !"".equals(authFlow) && urlConfigId != null && !"".equals(urlConfigId)) {
							request.setAttribute("AUTH_FLOW", authFlow);
							request.getSession().setAttribute("SAML_RELAY_STATE", relayState);
							JSONObject userDetails = SAMLIDPAuthHandler.validateSAMLResponse(request);
							if(userDetails != null) {
								userName = userDetails.getString("userName");
								logger.log(Level.INFO, "userName="+userName);
								request.getSession().setAttribute("SAML_USER_NAME", userName);
								request.getSession().setAttribute("SAML_URL_CONFIG_ID", urlConfigId);
				                request.getSession().setAttribute("statusMessage", request.getAttribute("statusMessage"));

							}
							// If userDetails is null here, getString on it throws unless the early
							// redirect fires first, and the catch block then forwards to the error
							// page.
							if(authFlow.equals("SAML_LOGIN")) {
								// An existing JSESSIONIDSSO attribute sends the user to the
								// application root without a new login.
								if(request.getSession().getAttribute("JSESSIONIDSSO") != null) {
									response.sendRedirect(contextPath+"/");
									return;
								}
								request.getSession().setAttribute("IS_SAML_AUTH_REQ", true);
								request.getSession().setAttribute("IS_LOGIN_VIA_SAML", "true");
								request.getSession().setAttribute("SAML_SUBJECT",userDetails.getString("SAML_SUBJECT"));
								request.getSession().setAttribute("SAML_SESSION_INDEX", userDetails.getString("SAML_SESSION_INDEX"));
								request.getSession().setAttribute("SAML_NAMEID_FORMAT", userDetails.optString("SAML_NAMEID_FORMAT",""));

								String authRuleName = SAMLIDPAuthHandler.getAuthParamValue("AUTH_RULE");
								String tfaRedirectUrl = CommonUtil.getProductParamValue("TWO_FACTOR_AUTH_URL");
								// The user name is URL-encoded so that characters such as & or
								// spaces cannot split the query string. The password parameter is
								// a fixed value.
								String encodedUserName = URLEncoder.encode(userName, "UTF-8");
								// The TFA page is used only when a TWO_FACTOR_AUTH_URL is
								// configured and TFA is enabled.
								if (tfaRedirectUrl != null && ADSTFAHandler.isTFAEnabled()) {
									response.sendRedirect(contextPath + tfaRedirectUrl + "?j_username=" + encodedUserName + "&j_password=******&AUTHRULE_NAME=" + authRuleName + "&IS_SAML_LOGIN=true");
								}
								else {
									response.sendRedirect(contextPath + "/j_security_check?j_username=" + encodedUserName + "&j_password=******&AUTHRULE_NAME=" + authRuleName + "&IS_SAML_LOGIN=true");
								}
								return;
							}
							else if(userDetails != null && authFlow.equals("FACTOR_AUTHENTICATION")) {
								JSONObject samlConfigParams = SAMLIDPAuthHandler.getSAMLConfigDetails(urlConfigId);
								// The class and method names come from this id's SAML config. The
								// method must accept (request, response, context) and it produces
								// the response itself.
								Class samlAuthenticator = Class.forName(samlConfigParams.getString("SAML_MFA_CLASS_LOCATION"));
								Object samlAuthObj = samlAuthenticator.newInstance();
								Method samlValidate = samlAuthObj.getClass().getMethod(samlConfigParams.getString("SAML_MFA_METHOD_CALL"),HttpServletRequest.class, HttpServletResponse.class, ServletContext.class);
								samlValidate.invoke(samlAuthObj, request, response, context);
								return;
							}
							// Reached when FACTOR_AUTHENTICATION has no user details, or when the
							// flow is neither known value.
							context.getRequestDispatcher(errorPageUrl).forward(request, response);
							return;
						}
						else {
							context.getRequestDispatcher(errorPageUrl).forward(request, response);
							return;
						}
					}

					else {
						boolean isLogoutSuccess = false;
						String logoutRedirecturl = "";
						// An IdP-initiated logout succeeds only when the config details hold
						// SAML_LOGOUT_URL. Integrated products are logged out first when that
						// feature is enabled.
						if(request.getParameter("SAMLRequest") != null && SAMLIDPAuthHandler.isValidSAMLLogoutRequest(request)) {
							JSONObject samlConfigDetails = SAMLIDPAuthHandler.getIDPLogoutDetails(request, false);

							if(samlConfigDetails.has("SAML_LOGOUT_URL")) {
								SSOutHandler ssout = new SSOutHandler();
								if (SSOutHandler.isSSOutEnabled()) {
									ssout.logoutIntegratedProducts(request);
								}
								isLogoutSuccess = true;
								logoutRedirecturl = samlConfigDetails.getString("SAML_LOGOUT_URL");
							}
							
						}
						else if(request.getParameter("SAMLResponse") != null && !"".equals(relayState) && SAMLIDPAuthHandler.isValidSAMLLogoutResponse(request)) {
							// For example, context /app and relay state /home give /app/home,
							// which is used only if it passes isLocalRedirect.
							String relayRedirectUrl = contextPath +relayState;
							if(isLocalRedirect(relayRedirectUrl)) {
								isLogoutSuccess = true;
								logoutRedirecturl = relayRedirectUrl;
							}
						}

						if(isLogoutSuccess) {
							// The local logout runs before the redirect is sent.
							SAMLIDPAuthHandler.doLogout(urlConfigId, request,response);
							response.sendRedirect(logoutRedirecturl);
							return;
						}
						else {
							context.getRequestDispatcher(errorPageUrl).forward(request, response);
							return;
						}
					}
				}
				else {
					context.getRequestDispatcher(errorPageUrl).forward(request, response);
					return;
				}
			} 
			catch (Exception e) {
				e.printStackTrace();
				context.getRequestDispatcher(errorPageUrl).forward(request, response);
				return;
			}
		}

	/**
	 * Rejects control characters and DEL, leading "//", "/\" or "\", and any colon that appears
	 * before the first slash. For example, "/app/home" passes, "/a:b" passes because the slash at
	 * 0 precedes the colon, and "javascript:x" fails because it has a colon and no slash.
	 */
	private static boolean isLocalRedirect(String url) {
		for (int i = 0; i < url.length(); i++) {
			if (url.charAt(i) < 0x20 || url.charAt(i) == 0x7f) {
				return false;
			}
		}
		if (url.startsWith("//") || url.startsWith("/\\") || url.startsWith("\\")) {
			return false;
		}
		int colon = url.indexOf(':');
		int slash = url.indexOf('/');
		return colon < 0 || (slash >= 0 && slash < colon);
	}
}
