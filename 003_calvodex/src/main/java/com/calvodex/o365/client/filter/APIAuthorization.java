/*
 * Decides whether a REST API request may proceed: it resolves the calling user, then checks that
 * user's delegation rights against the requested operation. The user comes from the current
 * credential, from the userName and domainName parameters for URI-response and report calls, or,
 * in integrated mode, from the single-sign-on cookie. A request with no resolvable user is let
 * through. Otherwise a per-user auth object is cached in the session, its locale is refreshed, and
 * it is handed to the auth handler. Default admins and super admins of the requested account pass.
 * Report, task, audit and monitoring calls are checked against delegated rights, and a denial
 * throws code O0000002.
 */
package com.calvodex.o365.client.filter;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.api.RestAPIAuthorization;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.catalina.authenticator.Constants;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class APIAuthorization implements RestAPIAuthorization
{
	private static Logger logger = Logger.getLogger("O365Logger");
	/**
	 * Read once at class load and used as the domain for product users.
	 */
	private static String applicationDomainName = CommonUtil.getApplicationDomainName();
	
    /**
     * Rebuilds a credential from the single-sign-on cookie, but only when a session already
     * exists; getSession(false) avoids creating one. If several cookies match, the last one wins.
     * A non-empty credential is also stored in the session. An empty one is still returned, so
     * callers test isEmpty themselves.
     */
    protected static Credential getCredentialFromSSOToken(HttpServletRequest request)
	{
		HttpSession httpSession = request.getSession(false);
		if (httpSession != null)
		{
			Cookie[] cookies = request.getCookies();
			String ssoId = null;
			if (cookies != null)
			{
				for (Cookie cookie : cookies)
				{
					// The cookie name is compared case-insensitively against Tomcat's
					// single-sign-on cookie name.
					if (cookie.getName().equalsIgnoreCase(Constants.SINGLE_SIGN_ON_COOKIE))
					{
						ssoId = cookie.getValue();
					}
				}
			}
			if (ssoId != null)
			{
				Credential credential = AuthDBUtil.constructCredential(request.getContextPath(), ssoId, request);
				if (credential != null && !credential.isEmpty())
				{
					httpSession.setAttribute("com.adventnet.authentication.credential", credential);
				}
				return credential;
			}
		}
		return null;
	}
    
    public boolean isAuthorized(HttpServletRequest hreq) throws Exception
    {
		String requestAPI = hreq.getRequestURI();
		String userName = hreq.getParameter("userName");
		String domainName = hreq.getParameter("domainName");
		String isProductUser = hreq.getParameter("isProductUser");
		// Product users always get the application domain; other users, unless the product is
		// integrated, have the supplied domain normalised by the user handler.
		if ("true".equalsIgnoreCase(isProductUser))
		{
			domainName = applicationDomainName;
		}
		else if(!ProductHandler.isIntegratedProduct)
		{
			domainName = UserHandler.handleADDomainName(domainName);
		}
		// A credential already set for the current request takes priority, and the name-and-domain
		// lookup runs only when none is found.
		Long userId = safeGetUSerId();
		if (userId == null && requestAPI.contains("GetURIResponse"))
		{
			Boolean isResource = Boolean.parseBoolean(hreq.getParameter("isResource"));
			String url = hreq.getParameter("url");
			// && binds tighter than ||, so the lookup runs for any non-resource request, or for a
			// resource request whose url is index.html. Example: isResource=true with
			// url=index.html does the lookup; isResource=true with url=app.js does not.
			if (url != null && url.equalsIgnoreCase("index.html") || !isResource)
	        {
	        	userId = getUserIdFromNameAndDomain(userName, domainName);
	        }
		}
        else if(userId == null && requestAPI.contains("RestAPI/Reports"))	
        {
        	userId = getUserIdFromNameAndDomain(userName, domainName);
        }
        
        // In integrated mode the SSO cookie is the last source tried; a credential found there is
        // also set as the current user credential.
        if (userId==null && ProductHandler.isIntegratedProduct)
        {
        	Credential credential = getCredentialFromSSOToken(hreq);
        	if(credential != null && ! credential.isEmpty())
            {
            	userId = credential.getUserId();
            	AuthUtil.setUserCredential(credential);
            }
        }

        // Calls with no identifiable user are passed through at this point rather than rejected.
        if(userId==null) return true;
        String opertaion = hreq.getParameter("operation");
        // Starting a task is refused when the licence is non-product, lacks the MANAGEMENT module
        // and does not allow all services.
        if(requestAPI.contains("/WC/Mgmt/Task") && opertaion.equalsIgnoreCase("startTask")){
            if(LicenseManager.getInstance().nonProductLicense && !LicenseManager.getInstance().moduleVsService.containsKey("MANAGEMENT") && !LicenseManager.getInstance().allowAllServices){
                throw new Exception("O0000002");
            }
        }
        // getSession() creates a session if needed, so the attribute writes below always have one.
        HttpSession session = hreq.getSession();
        HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
        HttpSession httpSession = hreq.getSession(false);
        // The cached auth object is replaced when it is missing or belongs to another user; either
        // way, the freshly fetched object is used for the rest of this call.
        if(session.getAttribute("HDT_AUTH_OBJECT") == null || !((HDTAuthObject) httpSession.getAttribute("HDT_AUTH_OBJECT")).getUserId().equals(userId))	
		{
			session.setAttribute("HDT_AUTH_OBJECT", authObject);
			logger.log(Level.FINE, "Auth object not found in session");
		}
        // The locale is recalculated on each request and mirrored into the session's system
        // settings as USER_LOCALE.
        authObject.defaultLocale = PersonalizeHandler.getLocaleForUser(userId, hreq);
        session.setAttribute("AAA_SYSTEM_SETTINGS", new JSONObject().put("USER_LOCALE",authObject.defaultLocale));
        HDTAuthHandler.setAuthObject(authObject);
        if(authObject.isDefaultAdmin) return true;
        boolean isAllowed = true;
        String accountId = hreq.getParameter("O365_ACCOUNT_ID");
        // A numeric O365_ACCOUNT_ID for which the user is a super admin skips the checks below; a
        // missing or non-numeric id skips this shortcut.
        if(StringUtils.isNumeric(accountId) && authObject.isSuperAdmin(Long.parseLong(accountId)))
        {
            return true;
        }
        if(requestAPI.contains("WC/Reports"))
        {
            if(opertaion.equalsIgnoreCase("getReportData") || opertaion.equalsIgnoreCase("exportData") || opertaion.equalsIgnoreCase("generateReport"))
            {
                Long reportId = Long.parseLong(hreq.getParameter("REPORT_ID"));
                if(StringUtils.isNumeric(accountId))
                {
                    // Allowed when the report's delegated accounts contain the requested account
                    // or the key -1. Without a numeric account id the request is denied at this
                    // step.
                    isAllowed = authObject.getAccountsVTsReports(reportId).containsKey(Long.parseLong(accountId)) || authObject.getAccountsVTsReports(reportId).containsKey(-1L);
                }else{
                    isAllowed = Boolean.FALSE;
                }
                if(!isAllowed)
                {
                    // A report specified for this user individually is allowed even without
                    // delegation.
                    isAllowed = ReportHandler.ifUserSpecifiedReport(reportId,userId);
                }
            }
        }else if(requestAPI.contains("/WC/Mgmt/Task") && opertaion.equalsIgnoreCase("startTask")){
            Long taskId = Long.parseLong(hreq.getParameter("TASK_ID"));
            if(StringUtils.isNumeric(accountId))
            {
                // Uses the same account rule as reports, applied to the task's delegated accounts,
                // but there is no per-user fallback.
                isAllowed = authObject.getAccountsVTsTasks(taskId).containsKey(Long.parseLong(accountId)) || authObject.getAccountsVTsTasks(taskId).containsKey(-1L);
            }else{
                isAllowed = false;
            }
        }
        else if (requestAPI.contains("/WC/Audit")&& opertaion.equalsIgnoreCase("getAuditData"))
        {
            // PROFILE_DETAILS must contain REPORT_PROFILE_ID. The profile is allowed if it is
            // delegated, or else if it is specified for this user.
            JSONObject profileDetails = new JSONObject(hreq.getParameter("PROFILE_DETAILS"));
            Long reportProfile = profileDetails.getLong("REPORT_PROFILE_ID");
            isAllowed = authObject.getDelegatedReportProfile().contains(reportProfile);
            if(!isAllowed)
            {
                /**Check if the profiles are specified for this user*/
                isAllowed = ProfileHandler.isUserSpecifiedProfile(userId, reportProfile);
            }
        }
        else if (requestAPI.contains("/WC/Monitoring")&& opertaion.equalsIgnoreCase("getMonitorData")) {
            JSONObject profileDetails = new JSONObject(hreq.getParameter("PROFILE_DETAILS"));
            Long reportProfile = profileDetails.getLong("REPORT_PROFILE_ID");
            // Monitoring profiles are checked only against delegated monitors; operations not
            // matched above keep isAllowed true.
            isAllowed = authObject.getDelegatedMonitors().contains(reportProfile);
        }
        if(!isAllowed)
        {
            throw new Exception("O0000002");
        }
        return true;
    }

	/**
	 * Any lookup failure, including a null userName hitting trim, is logged and rethrown as error
	 * code 00000004.
	 */
	private Long getUserIdFromNameAndDomain(String userName, String domainName) throws Exception
	{
		try {
			return UserHandler.getUserId(userName.trim(), domainName);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			throw new Exception("00000004");
		}
	}

    /**
     * Returns null instead of throwing when there is no credential or reading it fails, so the
     * caller can try other ways of finding the user.
     */
    private Long safeGetUSerId()
	{
		try
		{
			Credential credential = AuthUtil.getUserCredential();
			if(credential == null) return null;
			return credential.getUserId();
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
			return null;
		}
	}
}
