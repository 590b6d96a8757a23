/*
 * Runs the product's login check on top of the framework authenticator, using the loginName,
 * password, domainName, serviceName, request and accountDO fields it inherits. authenticate
 * normalises the credentials, rejects blocked users and failed captchas, and validates the stored
 * account. It then picks a verifier by domain and role: the local password check for the
 * application domain, Active Directory for AD users, and Office 365 otherwise, either after a
 * finished OAuth flow or by password. Failures are recorded through updateLoginStatus and rethrown
 * as LoginException. On success it applies delegation and licence rules and puts the auth object,
 * locale and user id into the HTTP session.
 */
package com.calvodex.o365.server.authentication;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.AuthConfigHandler;
import com.calvodex.ads.fw.captcha.CaptchaUtil;
import com.calvodex.ads.fw.delegation.TechnicianCredential;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.o365.server.admin.ADDomainHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.powershell.O365CredentialProvider;

import java.util.logging.Level;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class Authenticator extends com.adventnet.authentication.lm.Authenticator {

    /**
     * Convenience overload that loads the account for the given service and domain, then applies
     * the same checks.
     */
    public static boolean isValidAccount (String loginName, String serviceName, String domainName) throws Exception
    {
        return isValidAccount (UserHandler.getAccountDO(loginName, serviceName, domainName));
    }

    /**
     * Throws LoginException with a specific message key for the first failed check: null account,
     * a missing account, user status or account status table, a disabled user, a deactivated or
     * locked account, or a password algorithm other than MD5. User status is compared ignoring
     * case; account status is compared exactly.
     */
    public static boolean isValidAccount(DataObject accountDO) throws LoginException {
        try {
            if (accountDO == null) {
                throw new LoginException("o365.login.authentication_error_account_do_fetched_is_null");
            }
            if (!accountDO.containsTable("AaaAccount")) {
                throw new LoginException("o365.login.authentication_error_no_such_account_configured_for_the_user");
            }
            if (!accountDO.containsTable("AaaUserStatus")) {
                throw new LoginException("o365.login.authentication_error_no_such_user_is_configured");
            }
            if (!accountDO.containsTable("AaaAccountStatus")) {
                throw new LoginException("o365.login.authentication_error_no_such_accnt_configured");
            }
            Row userStatusRow = accountDO.getRow("AaaUserStatus");
            String userStatus = (String) userStatusRow.get("STATUS");
            if ("DISABLED".equalsIgnoreCase(userStatus)) {
                throw new LoginException("o365.login.authentication_error_user_is_disabled");
            }
            Row accountStatusRow = accountDO.getFirstRow("AaaAccountStatus");
            String accountStatus = (String) accountStatusRow.get("STATUS");
            if ("DEACTIVATED".equals(accountStatus)) {
                throw new LoginException("o365.login.authentication_error_user_acc_is_deactivated");
            }
            if ("LOCKED".equals(accountStatus)) {
                throw new LoginException("o365.login.authentication_error_user_acc_is_locked");
            }
            Row passwordRow = accountDO.getFirstRow("AaaPassword");
            String algorithm = (String) passwordRow.get("ALGORITHM");
            if (algorithm == null || !algorithm.equals("MD5")) {
                throw new LoginException("o365.login.authentication_error_unknown_algorithm_only_md5_is_supported");
            }
        } catch (DataAccessException dae) {
            logger.log(Level.INFO, dae.getMessage(), dae);
        }
        // Returns true whenever no check throws, so callers see a rejected account only as an
        // exception.
        return true;
    }

    /**
     * Applies the password status rules. A NEW status is switched to ACTIVE and saved. A BADLOGIN
     * status blocks login until UPDATE_INTERVAL minutes have passed since the status was last
     * updated; after that it is reset to ACTIVE and saved.
     */
    public static Boolean validPasswordStatus(DataObject accountDO) throws Exception {
        try {
            if (accountDO.containsTable("AaaPasswordStatus")) {
                String status = (String) accountDO.getFirstValue("AaaPasswordStatus", "STATUS");
                if (status.equals("NEW")) {
                    Row statusRow = accountDO.getFirstRow("AaaPasswordStatus");
                    statusRow.set("STATUS", "ACTIVE");
                    statusRow.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
                    accountDO.updateRow(statusRow);
                    accountDO = CommonUtil.getPersistence().update(accountDO);
                } else if (status.equals("BADLOGIN")) {
                    int interval = (Integer) accountDO.getFirstValue("AaaPasswordProfile", "UPDATE_INTERVAL");
                    long statusUpdatedTime = (Long) accountDO.getFirstValue("AaaPasswordStatus", "UPDATEDTIME");
                    // With interval 30 and a status updated at time T, login is refused until T +
                    // 1,800,000 ms. An interval of zero or less keeps the user blocked with no
                    // timeout.
                    if (interval == -1 || interval <= 0 || statusUpdatedTime + (interval * 60 * 1000L) >= System.currentTimeMillis()) {
                        logger.log(Level.INFO, "current status of user is BADLOGIN. cannot login until reset");
                        throw new LoginException("o365.login.authentication_error_badlogin");
                    } else {
                        logger.log(Level.FINEST, "time duration has elapsed. The status can be reset as ACTIVE");
                        Row passStatusRow = accountDO.getFirstRow("AaaPasswordStatus");
                        passStatusRow.set("STATUS", "ACTIVE");
                        passStatusRow.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
                        accountDO.updateRow(passStatusRow);
                        accountDO = CommonUtil.getPersistence().update(accountDO);
                    }
                }
            }
        } catch (LoginException e) {
            // Only the message key is kept. Other failures, such as a missing status value, are
            // logged and the method returns true.
            throw new LoginException(e.getMessage());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }

        return true;
    }

    /**
     * Clears the OAuth state, nonce and verification markers from the session. The REST-API branch
     * in authenticate is then not taken again until a new flow sets them.
     */
    public static void removeSessionLoginAttributes(HttpServletRequest httpServletRequest) {
        try {
            HttpSession session = httpServletRequest.getSession();
            session.removeAttribute("STATEKEY");
            session.removeAttribute("STATE");
            session.removeAttribute("NONCE");
            session.removeAttribute("OAUTH_VERIIFIED_UUID");
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    public boolean authenticate() throws LoginException
    {
        logger.log(Level.INFO, "Authenticator invoked with loginName {0}, domainName {1}", new Object[] {loginName, domainName});
        boolean result = false;
        // The session is fetched up front because the success branch stores the auth object,
        // locale and user id in it.
        HttpSession session = request.getSession();
        JSONObject activity = new JSONObject();
        try
        {
            // Splits the entered name into user and domain parts; without a domain part the
            // application domain is used.
            JSONObject loginDetails = StrUtil.parseUserCredential(domainName, loginName);
            String actualLoginName = loginName;
            domainName = loginDetails.has("domainName") ? loginDetails.getString("domainName") : AuthConstants.O365_AUTHENTICATION;
            // The application domain keeps its case because the verifier choice below compares it
            // with equals; other domains are lower-cased.
            if(!domainName.equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION))
            {
                domainName = domainName.toLowerCase();
            }
            loginName = loginDetails.getString("loginName").toLowerCase();
            if(password != null)
            {
                // Reinterprets the password's bytes as UTF-8, which undoes an ISO-8859-1 decoding
                // of UTF-8 input: "é" sent as bytes C3 A9 and read as "Ã©" becomes "é" again.
                password = new String(password.getBytes("8859_1"), "UTF8");
            }
            // Blocked users are rejected before the captcha and password checks. The showCaptcha
            // flag is cleared, and the localized message is filled in with the configured blocking
            // duration.
            if(ADSAuthenticatorUtil.isUserBlocked(loginName, domainName))
            {
                request.getSession().removeAttribute("showCaptcha");
                JSONObject settings = AuthConfigHandler.getBlockUserSettings();
                ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
                throw new LoginException(rb.handleGetObject("ads.login.common.error.user_blocked", new String[] {settings.getString("BLOCKING_DURATION")}));
            }
            try
            {
                CaptchaUtil.verifyCaptchaOnLogin(loginName,domainName,request);
            }
            catch (Exception ex)
            {
                ADSAuthenticatorUtil.updateLoginStatus(loginName, domainName, request, "failure");
                throw ex;
            }
            // The audit record is filled as the login proceeds and written either for an invalid
            // account or after a successful login.
            activity.put("TARGET", domainName);
            activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_LOGIN);
            activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.LOGIN);
            activity.put("TECHNICIAN_NAME", loginName);
            activity.put("CLIENT_IP", request.getRemoteHost());
            // Stored in the inherited accountDO field, which the success branch below reads again.
            accountDO = UserHandler.getAccountDO(loginName, serviceName, domainName);
            if(!isValidAccount(accountDO))
            {
                activity.put("STATUS", "o365.login.authentication_error_invalid_account");
                HDTAuditHandler.updateHDDAudit(activity, false);
                logger.log(Level.INFO, "Authentication failed for loginName {0}, domainName {1}", new Object[] {loginName, domainName});
                throw new LoginException("o365.login.authentication_error_invalid_account");
            }
            try
            {
                // Stays null when the account has no authorized role, which sends non-local
                // domains to the Office 365 branch.
                Long aaaRoleId = null;
                if (accountDO.containsTable("AaaAuthorizedRole"))
                {
                    Row aaaAuthorizedRoleRow = accountDO.getFirstRow("AaaAuthorizedRole");
                    aaaRoleId = Long.parseLong(aaaAuthorizedRoleRow.get("ROLE_ID").toString());
                    // check if product user is trying to login
                    if (aaaRoleId.equals(AuthUtil.getRoleId("PRODUCT_USER"))) {
                        // A product user whose stored hash equals the hash of an empty password is
                        // refused. The empty string goes through the same byte conversion as a
                        // real password so the two hashes are built alike.
                        String emptyPasswrd = "";
                        emptyPasswrd = new String(emptyPasswrd.getBytes("8859_1"), "UTF8");
                        Row passwordRow = accountDO.getFirstRow("AaaPassword");
                        String pwdFrmDB = (String) passwordRow.get("PASSWORD");
                        String salt = (String) passwordRow.get("SALT");
                        String encPwd = AuthUtil.getEncryptedPassword(emptyPasswrd, salt);
                        if (pwdFrmDB.equals(encPwd)) {
                            throw new LoginException("o365.login.authentication_error_mickey_auth_not_supported");
                        }
                    }
                }
                // Verifiers are tried in order: the local password for the application domain,
                // Active Directory for AD-role accounts, and Office 365 for everything else.
                if (domainName.equals(AuthConstants.O365_AUTHENTICATION)) {
                    result = MickeyAuthenticator.authenticate(loginName, password, domainName, serviceName);
                }
                else if (AuthUtil.getRoleId(AuthConstants.AD_USER).equals(aaaRoleId)) {
                    // for adds login AD authentication should be enabled.
                    if(ADDomainHandler.isADAuthenticationDisabled() && !LicenseManager.isLog360License()) {
                        throw new LoginException("o365.login.ad_authentication_is_disabled");
                    }
                    // Passes the name as it was entered, before splitting and lower-casing, with
                    // the normalised domain.
                    result = ADAuthenticator.authenticate(actualLoginName, password, domainName);
                }
                else
                {
                    // The REST-API path needs the oauthAuthSuccess parameter to match, ignoring
                    // case, the STATE saved in the session and a verified id to be present. The
                    // markers are cleared afterwards.
                    if (request.getParameter("oauthAuthSuccess") != null && request.getParameter("oauthAuthSuccess").equalsIgnoreCase((String)request.getSession().getAttribute("STATE")) && request.getSession().getAttribute("OAUTH_VERIIFIED_UUID") != null) {
                        result = Office365Authenticator.authenticateByRestAPI(request);
                        removeSessionLoginAttributes(request);
                    } else {
                        result = Office365Authenticator.authenticate(loginName, password, domainName, serviceName);
                    }
                }
            }
            catch (Exception ex)
            {
                // Any verifier failure is counted as a failed login before it is rethrown.
                ADSAuthenticatorUtil.updateLoginStatus(loginName, domainName, request, "failure");
                throw ex;
            }
        }
        catch (Exception e)
        {
            // Every failure leaves as a LoginException carrying the original message, which for
            // checks raised here is a message key.
            logger.log(Level.INFO, e.getMessage(), e);
            logger.log(Level.INFO, "Exception occured while authenticating for loginName {0}, domainName {1}", new Object[] {loginName, domainName});
            throw new LoginException(e.getMessage());
        }
        if(result)
        {
            Long userId = null;
            try
            {
                Row row = accountDO.getRow("AaaUser");
                userId = (Long)row.get("USER_ID");
                HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
                // An account that is not the default admin and has no delegated accounts may log
                // in only if it has rows in O365DelegatedVTenants and the licence allows
                // cross-tenant delegation.
                if(!authObject.isDefaultAdmin && authObject.delegatedAccounts.size() < 1) {
                    DataObject dO = CommonUtil.getPersistenceLite().get("O365DelegatedVTenants", new Criteria(Column.getColumn("O365DelegatedVTenants", "USER_ID"), (Object)userId, 0));
                    if(dO.isEmpty()) {
                        throw new LoginException("o365.login.authentication_not_tenant_config");
                    } else if(!LicenseManager.getInstance().isCrossTenantDelegation()){
                        throw new LoginException("o365.login.authentication_not_support_standard");
                    }
                }
            }
            catch (LoginException e) {
	            // These refusals propagate; other errors in the delegation check are only logged
	            // and the login continues.
	            throw e;
            }
            catch (Exception e)
            {
                logger.log(Level.INFO, e.getMessage(), e);
            }
            try
            {
                // Success is recorded first, and the account is then reloaded from storage to read
                // the user id and role.
                ADSAuthenticatorUtil.updateLoginStatus(loginName, domainName, request, "success");
                accountDO = UserHandler.getAccountDO(loginName, serviceName, domainName);
                Row row = accountDO.getRow("AaaUser");
                userId = (Long)row.get("USER_ID");
                Long aaaRoleId = null;
                if (accountDO.containsTable("AaaAuthorizedRole")) {
                    Row aaaAuthorizedRoleRow = accountDO.getFirstRow("AaaAuthorizedRole");
                    aaaRoleId = Long.parseLong(aaaAuthorizedRoleRow.get("ROLE_ID").toString());
                }
                // Only logins that are neither in the application domain nor AD-role accounts,
                // that is Office 365 users, have their password stored as technician credentials.
                if (!domainName.equals(AuthConstants.O365_AUTHENTICATION) && !AuthUtil.getRoleId(AuthConstants.AD_USER).equals(aaaRoleId)) {
                    JSONObject user = new JSONObject();
                    user.put("USER_ID", userId);
                    user.put("PASSWORD", password);
                    user.put("USER_NAME", loginName);
                    user.put("DOMAIN_NAME", domainName);
                    TechnicianCredential.setTechnicianCredentials(user);
                    // clearing session cache as user might have changed user credentials
                    O365CredentialProvider.O365Credential cache = Office365Handler.getSessionCacheForUser(userId);
                    if (cache != null && (!cache.getPassword().equals(password) || !cache.getUsername().equals(loginName + "@" + domainName))) {
                        logger.log(Level.INFO, "Need to clear session cache for user as creds ::" + userId);
                        Office365Handler.clearSessionCacheForUser(userId);
                    } else {
                        logger.log(Level.INFO, "No need to clear session cache for user ::" + userId);
                    }
                }
                activity.put("STATUS", "o365.delegation.hdt_audit.success");
                // The auth object gets the user's locale and is placed in the session and in
                // HDTAuthHandler; the audit entry is written last.
                HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
                authObject.defaultLocale = PersonalizeHandler.getLocaleForUser(userId, request);
                session.setAttribute("HDT_AUTH_OBJECT", authObject);
                session.setAttribute("AAA_SYSTEM_SETTINGS", new JSONObject().put("USER_LOCALE", authObject.defaultLocale));
                session.setAttribute("O365_SESSION_LOGIN_ID", userId);
                HDTAuthHandler.setAuthObject(authObject);
                HDTAuditHandler.updateHDDAudit(activity, false);
            }
            catch (DataAccessException dae)
            {
                logger.log(Level.INFO, "Data Access Exception for loginName {0}, domainName {1}", new Object[] {loginName, domainName});
            }
            catch (Exception e)
            {
                logger.log(Level.INFO, e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * Returns true only when the account's first authorized role is the AD_USER role; an account
     * without an AaaAuthorizedRole table is not an AD user.
     */
    public static Boolean isADUser(DataObject accountDO) throws Exception
    {
        if(accountDO.containsTable("AaaAuthorizedRole"))
        {
            Row aaaAuthorizedRoleRow = accountDO.getFirstRow("AaaAuthorizedRole");
            Long roleId = Long.parseLong(aaaAuthorizedRoleRow.get("ROLE_ID").toString());
            return AuthUtil.getRoleId(AuthConstants.AD_USER).equals(roleId) ? true : false;
        }
        return false;
    }

}
