/*
 * Decides whether a login attempt may proceed by checking the stored account records, then
 * verifies the password through one of three routes: the local hash check, an OAuth callback check
 * or an Office 365 check. The instance method authenticate drives the flow and calls the static
 * checks isValidAccount and validPasswordStatus first. It also records failed and successful
 * attempts through ADSAuthenticatorUtil. After a success it writes a help-desk audit entry, stores
 * credentials for non-local users and puts an HDTAuthObject with the chosen locale into the HTTP
 * session.
 */
package com.calvodex.o365.server.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.captcha.CaptchaUtil;
import com.calvodex.ads.fw.delegation.TechnicianCredential;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.powershell.O365CredentialProvider;

import java.util.logging.Level;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class Authenticator extends com.adventnet.authentication.lm.Authenticator  {

	/**
	 * Loads the account DataObject for the login, service and domain through AuthDBUtil, then
	 * applies the same checks as the DataObject overload.
	 */
	public static boolean isValidAccount(String loginName, String serviceName, String domainName) throws Exception {
		return isValidAccount(AuthDBUtil.getAccountDO(loginName, serviceName, domainName));
	}
	
	/**
	 * Runs its checks in a fixed order: null object, then the account, user-status and
	 * account-status tables, then a disabled user, a deactivated or locked account, and the
	 * password algorithm. The first failing check throws a LoginException whose message is an i18n
	 * key. Otherwise the method returns true. A DataAccessException becomes the generic
	 * unexpected-error key.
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

			String userStatus = (String)userStatusRow.get("STATUS");

			// The user status is compared ignoring case, while the account-status checks below
			// compare exact strings.
			if("DISABLED".equalsIgnoreCase(userStatus)) {
				throw new LoginException("o365.login.authentication_error_user_is_disabled");
			}

			Row accountStatusRow = accountDO.getFirstRow("AaaAccountStatus");
			String accountStatus = (String)accountStatusRow.get("STATUS");
			if ("DEACTIVATED".equals(accountStatus)) {
				throw new LoginException("o365.login.authentication_error_user_acc_is_deactivated");
			} else if ("LOCKED".equals(accountStatus)){
				throw new LoginException("o365.login.authentication_error_user_acc_is_locked");
			}

			Row passwordRow = accountDO.getFirstRow("AaaPassword");
			String algorithm = (String)passwordRow.get("ALGORITHM");
			// Only stored passwords whose algorithm is recorded as MD5 are accepted; a missing
			// algorithm is rejected too.
			if (algorithm == null || !algorithm.equals("MD5")){
				throw new LoginException("o365.login.authentication_error_unknown_algorithm_only_md5_is_supported");
			}
		} catch (DataAccessException dae){
			dae.printStackTrace();
			throw new LoginException("o365.login.authentication_error_unexpected_error");
		}
		return true;
	}
	
	/**
	 * Updates the password status as a side effect and persists the change. NEW is promoted to
	 * ACTIVE, and BADLOGIN blocks the login until UPDATE_INTERVAL minutes have passed since
	 * UPDATEDTIME. Without an AaaPasswordStatus table it returns true without any change.
	 */
	public static Boolean validPasswordStatus(DataObject accountDO) throws Exception{
		try {
			if(accountDO.containsTable("AaaPasswordStatus")){
				String status = (String)accountDO.getFirstValue("AaaPasswordStatus", "STATUS");
				if("NEW".equals(status)){
					Row stRow = accountDO.getFirstRow("AaaPasswordStatus");
					stRow.set("STATUS", "ACTIVE");
					stRow.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
					accountDO.updateRow(stRow);
					accountDO = CommonUtil.getPersistence().update(accountDO);
				}else if("BADLOGIN".equals(status)) {
					// For example, with an interval of 30, 30*60*1000 gives 1,800,000 ms. A status
					// updated at 1,000,000 expires at 2,800,000, so a login at 2,900,000 resets
					// the status to ACTIVE.
					int interval = ((Integer)accountDO.getFirstValue("AaaPasswordProfile", "UPDATE_INTERVAL")).intValue();
					long statusUpdatedTime = ((Long)accountDO.getFirstValue("AaaPasswordStatus", "UPDATEDTIME")).longValue();
					// An interval of zero or -1 never lets BADLOGIN expire here, so every attempt
					// is refused.
					if(interval != -1 && interval > 0) {
						if((statusUpdatedTime + interval*60*1000) < System.currentTimeMillis()) {
							// Interval has elapsed: reset status as ACTIVE and UPDATEDTIME as System.currentTimeMillis()
							logger.log(Level.FINEST, "time duration has elapsed. The status can be reset as ACTIVE");
							Row passStatusRow = accountDO.getFirstRow("AaaPasswordStatus");
							passStatusRow.set("STATUS", "ACTIVE");
							passStatusRow.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
							accountDO.updateRow(passStatusRow);
							accountDO = CommonUtil.getPersistence().update(accountDO);
						} else {
							logger.log(Level.INFO, "current status of user is BADLOGIN. cannot login until reset");
							throw new LoginException("o365.login.authentication_error_badlogin");
						}
					} else {
						logger.log(Level.INFO, "current status of user is BADLOGIN. cannot login until reset");
						throw new LoginException("o365.login.authentication_error_badlogin");
					}
				}
			}
		} catch (LoginException e) {
			// A LoginException is rethrown with its own message key so the generic catch below
			// does not replace it with the unexpected-error key.
			throw new LoginException(e.getMessage());
		} catch (Exception e){
			e.printStackTrace();
			throw new LoginException("o365.login.authentication_error_unexpected_error");
		}

		return true;
	}
	  /**
     * Remove azure oauth related data from session attribute
     * @param httpServletRequest 
     * **/
    public static void removeSessionLoginAttributes(HttpServletRequest httpServletRequest) {
        // Any exception is printed and swallowed, so a failed cleanup cannot abort the login that
        // called this method.
        try {
            HttpSession session = httpServletRequest.getSession();
            session.removeAttribute("STATEKEY");
            session.removeAttribute("STATE");
            session.removeAttribute("NONCE");
            session.removeAttribute("OAUTH_VERIIFIED_UUID");
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public boolean authenticate() throws LoginException {
    	logger.log(Level.INFO, "Authenticator invoked with loginName {0}, domainName {1}", new Object[] { this.loginName, this.domainName });
		boolean result = false;
		boolean isLocal = false;
		HttpSession session = this.request.getSession();
    	JSONObject login = new JSONObject();    	
		try {
			// Splits the submitted user and domain into separate parts. When no domain is found,
			// the product's own authentication domain is used.
			JSONObject loginDetails = StrUtil.parseUserCredential(this.domainName, this.loginName);
			this.domainName = loginDetails.has("domainName") ? loginDetails.getString("domainName") : AuthConstants.O365_AUTHENTICATION;
			// Only names outside the product's own domain are lowercased; the product domain keeps
			// its case so the equals check at the local-account test still matches.
			if (!this.domainName.equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION)) {
				this.domainName = this.domainName.toLowerCase();
			}
			this.loginName = loginDetails.getString("loginName").toLowerCase();
			if (this.password != null) {
				// Reinterprets the password: its characters are encoded as ISO-8859-1 bytes and
				// decoded as UTF-8. A UTF-8 "é" that arrived as the two characters "Ã©" becomes
				// "é" again.
				this.password = new String(this.password.getBytes("8859_1"), "UTF8");
			}

			// For a blocked user the captcha flag is removed from the session before the refusal.
			if (ADSAuthenticatorUtil.isUserBlocked(this.loginName, this.domainName)) {
				((HttpServletRequest) this.request).getSession().removeAttribute("showCaptcha");				
				throw new LoginException("ads.login.common.error.user_blocked");
			}
			try {
				// A captcha failure is recorded as a failed login before the exception propagates
				// to the outer catch.
				CaptchaUtil.verifyCaptchaOnLogin(this.loginName, this.domainName, (HttpServletRequest) this.request);
			} catch (Exception ex) {
				ADSAuthenticatorUtil.updateLoginStatus(this.loginName, this.domainName, (HttpServletRequest) this.request, "failure");
				throw ex;
			}
		
    	// The audit record is built early so both the invalid-account path and the success path
    	// can write it with their own STATUS.
    	login.put("TARGET", this.domainName);
    	login.put("CATEGORY_ID",HDTAuditHandler.ACTIVITY_LOGIN);
		login.put("ACTIVITY_TYPE_ID",HDTAuditHandler.LOGIN);
		login.put("TECHNICIAN_NAME",this.loginName);
		login.put("CLIENT_IP", this.request.getRemoteHost());
    	
			this.accountDO = AuthDBUtil.getAccountDO(this.loginName, this.serviceName, this.domainName);
			if (!isValidAccount(this.accountDO)) {
				login.put("STATUS","o365.login.authentication_error_invalid_account");
				HDTAuditHandler.updateHDDAudit(login, false);
				logger.log(Level.INFO, "Authentication failed for loginName {0}, domainName {1}", new Object[] { this.loginName, this.domainName });
				throw new LoginException("o365.login.authentication_error_invalid_account");
			}
			try {
				// On a password-status refusal the session captcha flag is cleared, and the key is
				// passed on unchanged.
				validPasswordStatus(this.accountDO);
			} catch (LoginException le) {
				request.getSession().removeAttribute("showCaptcha");
				throw new LoginException(le.getMessage());
			}
			// An account counts as local when it belongs to the product's own domain or holds the
			// product-user role. Local accounts skip Office 365 entirely.
			isLocal = this.domainName.equals(AuthConstants.O365_AUTHENTICATION) || AuthDBUtil.getAuthorizedRoles(this.accountDO).contains(AuthConstants.PRODUCT_USER);
			try {
				// A local account (the product's own domain, or a product user of either product's
				// domain) uses the stored password hash; an OAuth callback needs the parameter to
				// match the session STATE and a verified UUID; anything else goes to Office 365 with
				// the password.
				if (isLocal) {
					result = MickeyAuthenticator.authenticate(this.loginName, this.password, this.domainName, this.serviceName);
				} else if (request.getParameter("oauthAuthSuccess") != null && request.getParameter("oauthAuthSuccess").equalsIgnoreCase((String) session.getAttribute("STATE")) && session.getAttribute("OAUTH_VERIIFIED_UUID") != null) {
					result = Office365Authenticator.authenticateByRestAPI(request);
					removeSessionLoginAttributes(request);
				} else {
					result = Office365Authenticator.authenticate(this.loginName, this.password, this.domainName, this.serviceName);
				}
			} catch (Exception ex) {
				// A failure in any of the three routes is recorded as a failed login and then
				// rethrown to the outer catch.
				ADSAuthenticatorUtil.updateLoginStatus(this.loginName, this.domainName, (HttpServletRequest) this.request, "failure");
				throw ex;
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO, "Exception occured while authenticating for loginName {0}, domainName {1}", new Object[] { this.loginName, this.domainName });			
			// Every exception in the steps above leaves as a LoginException carrying the original
			// message, usually an i18n key.
			throw new LoginException(e.getMessage());
		}
		if (result) {
			// The success status is recorded before the session setup, so it stays recorded even
			// if that setup fails.
			ADSAuthenticatorUtil.updateLoginStatus(this.loginName, this.domainName, (HttpServletRequest) this.request, "success");

			try {
				// The account is reloaded through UserHandler to get the AaaUser row whose USER_ID
				// keys the credential cache, audit and session objects.
				this.accountDO = UserHandler.getAccountDO(this.loginName, this.serviceName, this.domainName);
				Row row = this.accountDO.getRow("AaaUser");
				Long userId = ((Long) row.get("USER_ID"));
				if (!isLocal) {
					JSONObject user = new JSONObject();
					user.put("USER_ID", userId);
					user.put("PASSWORD", this.password);
					user.put("USER_NAME", this.loginName);
					user.put("DOMAIN_NAME", this.domainName);
					TechnicianCredential.setTechnicianCredentials(user);

					O365CredentialProvider.O365Credential cache = Office365Handler.getSessionCacheForUser(userId);
					if(cache != null &&
							(!cache.getPassword().equals(this.password) || (!cache.getUsername().equals(this.loginName+"@"+this.domainName)))) {
						logger.log(Level.INFO,"Need to clear session cache for user as creds ::" + userId);
						Office365Handler.clearSessionCacheForUser(userId);
					} else {
						logger.log(Level.INFO,"No need to clear session cache for user ::" + userId);
					}
				}
				login.put("STATUS","o365.delegation.hdt_audit.success");
				HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
				String localeName = null;
				Long localeId = I18NUtil.getLocaleId(userId);
				if (localeId != null) {
					// When the stored locale id is 1, the browser locale decides: exactly "ja"
					// gives ja_JP, anything else gives en_US.
					if (localeId.longValue() == 1L) {
						authObject.defaultLocale = request.getLocale().toString().equalsIgnoreCase("ja") ? I18NUtil.getLocale("ja_JP") : I18NUtil.getLocale("en_US");
					} else {
						authObject.defaultLocale = I18NUtil.getLocale(localeId);
					}
				} else {
					// Without a stored locale, localeName stays null unless the product locale is
					// ja_JP, or it is "--_--" and the browser locale is "ja". The possibly null
					// name is passed to getLocale.
					String prodLocale = I18NUtil.getProductLocale().toString();
	                if(((prodLocale.equalsIgnoreCase("--_--")) && request.getLocale().toString().equalsIgnoreCase("ja")) || prodLocale.equalsIgnoreCase("ja_JP")) {
	                	localeName = "ja_JP";
	                }
					authObject.defaultLocale = I18NUtil.getLocale(localeName);
				}
				// The session keeps the auth object, the user locale and the user id for later
				// requests.
				session.setAttribute("HDT_AUTH_OBJECT", authObject);
				session.setAttribute("AAA_SYSTEM_SETTINGS", (new JSONObject()).put("USER_LOCALE", authObject.defaultLocale));
				session.setAttribute("O365_SESSION_LOGIN_ID", userId);
				HDTAuthHandler.setAuthObject(authObject);
				HDTAuditHandler.updateHDDAudit(login, false);
			} catch (DataAccessException dae) {
				// Failures in this block are only logged or printed. The result stays true, so the
				// login succeeds without some session attributes or the audit entry.
				logger.log(Level.INFO, "Data Access Exception for loginName {0}, domainName {1}", new Object[] { this.loginName, this.domainName });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

}
