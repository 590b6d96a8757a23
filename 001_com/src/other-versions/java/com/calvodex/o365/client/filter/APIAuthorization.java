/*
 * Decides whether a REST request may proceed, as the framework's authorization hook. isAuthorized
 * finds the caller's user id in a set order: first the thread's credential, then the userName and
 * domainName parameters for certain URIs, then the single sign-on cookie when the product is
 * integrated. If no user id is found, it lets the request through. Once a user is known, it loads
 * that user's delegation object, stores it in the session and on the thread, and picks a locale.
 * It then checks the requested report, task, audit or monitoring profile against the object's
 * per-account maps and throws an exception when access is denied.
 */
package com.calvodex.o365.client.filter;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.api.RestAPIAuthorization;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.Collection;
import java.util.HashSet;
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

    private static Logger logger = Logger.getLogger(APIAuthorization.class.getName());

    /**
     * Read once when the class loads; used as the domain when a request marks itself as a product
     * user.
     */
    private static String applicationDomainName = CommonUtil.getApplicationDomainName();

    /**
     * Returns null when there is no existing session, so it never creates one. Scans every cookie,
     * and if several carry the single sign-on name, the last one wins. A non-empty credential
     * built from that id is cached in the session. An empty one is still returned, so callers here
     * and in O365Filter test isEmpty themselves.
     */
    protected static Credential getCredentialFromSSOToken(HttpServletRequest request)
    {
        HttpSession httpSession = request.getSession(false);

        if (httpSession == null)
        {
            return null;
        }

        Cookie[] cookies = request.getCookies();

        String ssoId = null;

        if (cookies != null)
        for (Cookie cookie : cookies)
        {
            if (cookie.getName().equalsIgnoreCase(Constants.SINGLE_SIGN_ON_COOKIE))
            {
                ssoId = cookie.getValue();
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
        return null;
    }

    @Override
    public boolean isAuthorized(HttpServletRequest hreq)
        throws Exception 
    {
        String requestAPI = hreq.getRequestURI();
        String userName =  hreq.getParameter("userName");
        String domainName =  hreq.getParameter("domainName");
        String isProductUser =  hreq.getParameter("isProductUser");
        // Product users are always looked up in the application's own domain, which overrides any
        // domainName parameter.
        if(isProductUser !=null && "true".equalsIgnoreCase(isProductUser))
        {
            domainName = applicationDomainName;
        }

        // A credential already set on the thread takes priority over every request parameter.
        Long userId = safeGetUSerId();

        
        // For GetURIResponse, the name lookup happens only for index.html or for non-resource
        // URLs. parseBoolean gives false when isResource is absent, so a missing parameter also
        // triggers the lookup.
        if (userId == null && requestAPI.contains("GetURIResponse"))
        {
            Boolean isResource = Boolean.parseBoolean(hreq.getParameter("isResource"));
            String url = hreq.getParameter("url");
                    
            if ("index.html".equalsIgnoreCase(url) || !isResource)
            {
                userId = this.getUserIdFromNameAndDomain(userName, domainName);
            }
        }
        else if (userId == null && requestAPI.contains("RestAPI/Reports"))
        {
            userId = this.getUserIdFromNameAndDomain(userName, domainName);
        }
        // The cookie is the last source and is tried only in integrated mode. A credential found
        // here is also put on the thread for later calls.
        if (userId == null && ProductHandler.isIntegratedProduct)
        {
            Credential credential = getCredentialFromSSOToken(hreq);   

            if (credential != null && !credential.isEmpty())
            { 
                userId = credential.getUserId();     
                AuthUtil.setUserCredential(credential);
            }
        }
        // No user could be resolved, so the request is allowed without any delegation checks.
        if(userId == null)
        {
            return true;
        }
        String opertaion = hreq.getParameter("operation");
        // Starting a management task is refused before any per-user check when a non-product
        // license lacks the MANAGEMENT module and does not allow all services.
        if(requestAPI.contains("/WC/Mgmt/Task") && opertaion.equalsIgnoreCase("startTask"))
        {
            if(LicenseManager.getInstance().nonProductLicense && !LicenseManager.getInstance().moduleVsService.containsKey("MANAGEMENT")  && !LicenseManager.getInstance().allowAllServices)
            {
                throw new Exception("O0000002");//NO I18N
            }
        }
        // getSession() creates a session if needed, so the getSession(false) below returns the
        // same one. The stored auth object is replaced when it is missing or belongs to a
        // different user.
        HttpSession session = hreq.getSession();
        HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
        HttpSession httpSession = hreq.getSession(false);
        if(session.getAttribute("HDT_AUTH_OBJECT")== null || !((HDTAuthObject)httpSession.getAttribute("HDT_AUTH_OBJECT")).getUserId().equals(userId)) //NO OUTPUTENCODING
        {
            session.setAttribute("HDT_AUTH_OBJECT", authObject);
            logger.log(Level.FINE,"Auth object not found in session");
        }

        String localeName = null;
        Long localeId = I18NUtil.getLocaleId(userId);
        // A stored locale id of 1 is taken from the browser: a request locale of exactly "ja"
        // gives ja_JP, and anything else gives en_US. Any other id maps directly.
        if(localeId != null)
        {
            if(localeId == 1L)
            {
                authObject.defaultLocale = hreq.getLocale().toString().equalsIgnoreCase("ja") ? I18NUtil.getLocale("ja_JP") : I18NUtil.getLocale("en_US"); //NO I18N
            }
            else
            {
                authObject.defaultLocale = I18NUtil.getLocale(localeId); 
            }
        }
        else
        {
            // With no user locale, ja_JP is chosen when the product locale is ja_JP, or when it is
            // "--_--" and the browser sends "ja", because && binds tighter than ||. Otherwise
            // getLocale receives null. Example: product locale en_US with browser "ja" gives null.
            String prodLocale = I18NUtil.getProductLocale().toString();

            if (prodLocale.equalsIgnoreCase("--_--") && hreq.getLocale().toString().equalsIgnoreCase("ja") || prodLocale.equalsIgnoreCase("ja_JP")) 
            {
                localeName = "ja_JP"; //NO I18N
            }
            authObject.defaultLocale = I18NUtil.getLocale(localeName);
        }
        // The chosen locale is published in the session under AAA_SYSTEM_SETTINGS.
        session.setAttribute("AAA_SYSTEM_SETTINGS", new JSONObject().put("USER_LOCALE", authObject.defaultLocale));

        // Bound to the thread before the early returns below, so admins also get it.
        HDTAuthHandler.setAuthObject(authObject);
        if(authObject.isDefaultAdmin)
        {
            return true;
        }
        boolean isAllowed = true;
        String accountId = hreq.getParameter("O365_ACCOUNT_ID");
        // isNumeric is false for null, so a request without an account id never takes this
        // super-admin shortcut and never reaches parseLong with bad input.
        if(StringUtils.isNumeric(accountId) && authObject.isSuperAdmin(Long.parseLong(accountId)))
        {
            return true;
        }
        if(requestAPI.contains("WC/Reports"))
        {
            // The report must map to the requested account, or its set must hold -1; with no
            // account id it only has to appear in the map. Example: with {7 -> [3]} and REPORT_ID
            // 7, account 3 is allowed and account 4 is denied. A denial is then retried against
            // reports specified for the user.
            if(opertaion.equalsIgnoreCase("getReportData") || opertaion.equalsIgnoreCase("exportData") || opertaion.equalsIgnoreCase("generateReport"))
            {
                Long reportId = Long.parseLong(hreq.getParameter("REPORT_ID"));
                if(StringUtils.isNumeric(accountId))
                {
                    isAllowed = authObject.reportsVsAccountIds.containsKey(reportId) && (authObject.reportsVsAccountIds.get(reportId).contains(Long.parseLong(accountId)) || authObject.reportsVsAccountIds.get(reportId).contains(-1L));
                }
                else
                {
                    if(authObject.reportsVsAccountIds.containsKey(reportId))
                    {
                        isAllowed = true;
                    }
                    else
                    {
                        isAllowed = false;
                    }
                }
                if(!isAllowed)
                {
                    isAllowed = ReportHandler.ifUserSpecifiedReport(reportId, userId); 
                }
            }
        }
        else if(requestAPI.contains("/WC/Mgmt/Task") && opertaion.equalsIgnoreCase("startTask"))
        {
            // Same rule as reports, using tasksVsAccountId, but with no user-specific fallback.
            Long taskId = Long.parseLong(hreq.getParameter("TASK_ID"));
            if(StringUtils.isNumeric(accountId))
            {
                isAllowed = authObject.tasksVsAccountId.containsKey(taskId) && (authObject.tasksVsAccountId.get(taskId).contains(Long.parseLong(accountId)) || authObject.tasksVsAccountId.get(taskId).contains(-1L));
            }
            else
            {
                isAllowed = authObject.tasksVsAccountId.containsKey(taskId);
            }
        }
        else if(requestAPI.contains("/WC/Audit") && opertaion.equalsIgnoreCase("getAuditData"))
        {
            JSONObject profileDetails = new JSONObject(hreq.getParameter("PROFILE_DETAILS"));
            Long reportProfile = profileDetails.getLong("REPORT_PROFILE_ID");
            // Super admins pass. A profile absent from reportProfilesVsTenant keeps the initial
            // true. Otherwise access needs one of the user's AUDIT-tab or super-admin accounts in
            // the profile's tenant set, or -1 among those accounts.
            if(authObject.isSuperAdmin)
            {
                isAllowed = true;
            }
            else if(authObject.reportProfilesVsTenant.containsKey(reportProfile))
            {
                isAllowed = false;
                HashSet<Long> accIds = new HashSet<Long>();
                if(authObject.accountVsTabs.containsKey("AUDIT"))
                {
                    // Merging both sources into one set tests each account only once.
                    accIds.addAll((Collection) authObject.accountVsTabs.get("AUDIT"));
                }
                accIds.addAll(authObject.superAdminAccounts);
                for (Object object : accIds)
                {
                    if(authObject.reportProfilesVsTenant.get(reportProfile).contains(object))
                    {
                        isAllowed = true;
                    }
                }
                if(accIds.contains(new Long(-1L)))
                {
                    isAllowed = true;
                }
            }
            if(!isAllowed)
            {
                isAllowed = ProfileHandler.isUserSpecifiedProfile(userId, reportProfile);
            }
        }
        else if(requestAPI.contains("/WC/Monitoring") && opertaion.equalsIgnoreCase("getMonitorData"))
        {
            JSONObject profileDetails = new JSONObject(hreq.getParameter("PROFILE_DETAILS"));
            Long reportProfile = profileDetails.getLong("REPORT_PROFILE_ID");
            // Monitoring only asks whether the profile appears in the map at all, not which
            // account it belongs to.
            isAllowed = authObject.monitorReportProfilesVsAccountId.containsKey(reportProfile) || authObject.isSuperAdmin;
        }
        // Any URI not matched above keeps isAllowed true and passes.
        if(!isAllowed)
        {
            throw new Exception("O0000002");//NO I18N
        }
        return true;
    }

    /**
     * Trims only the user name. Any lookup failure, including a null name, is rethrown as a coded
     * exception, so isAuthorized stops instead of continuing without a user.
     */
    private Long getUserIdFromNameAndDomain(String userName, String domainName) throws Exception
    {
        try
        {
            return AuthUtil.getUserId(userName.trim(), domainName);
        } catch (Exception e)
        {
            e.printStackTrace();
            throw new Exception("00000004");//NO I18N
        }

    }

    /**
     * Turns a missing credential, or any exception from the lookup, into null so the caller falls
     * back to the next source.
     */
    private Long safeGetUSerId()
    {
        try
        {
            Credential credential = AuthUtil.getUserCredential();

            if(credential == null)
            {
                return null;
            }
            return credential.getUserId();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

    }
}
