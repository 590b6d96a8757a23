/*
 * Serves the tenant-account admin screens as a Struts DispatchAction, with one public method per
 * request action. Most methods read request parameters, call a static handler (mainly
 * Office365Handler or MSRestAPIHandler), and write a JSON string to the response through
 * CommonUtil.setResponseText instead of rendering a page. Most failures are caught inside the
 * method, logged at INFO, and turned into an eSTATUS field or left as an empty object; success is
 * reported as sSTATUS with a localized message from the default resource bundle. The REST API
 * grant flow spans requests: getRestAPIDetails stores a random state in the session, and
 * getAzureAppGrantStatus later reads and clears GRANT_ACCESS_STATUS.
 */
package com.calvodex.o365.client.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.powershell.NativeExecutionQueue;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.reports.listener.AbstractListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class Office365Settings extends DispatchAction {

	/**
	 * One logger named O365Logger, shared by every method except printSessionStats, which fetches
	 * the same named logger into a local variable.
	 */
	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Writes the accounts visible to the current user as a JSON array; when an exception is
	 * thrown, the error is logged and nothing is written.
	 */
	public ActionForward getAccounts(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response)
			throws Exception {
		try {
			final String menuName = request.getParameter("MENU_NAME");
			final Long userId = AuthUtil.getUserCredential().getUserId();
			// Stays null for the default admin, or when no MENU_NAME is sent, so no delegation set
			// is passed to the handler in those cases.
			HashSet<Long> delegatedAccountIds = null;
			final HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
			if (!authObject.isDefaultAdmin && menuName != null) {
				final HashMap<String, HashSet<Long>> menuVsAccounts = authObject.getMenuVsAccounts();
				// A delegated user whose menu has no entry gets an empty set rather than null; for
				// example, MENU_NAME "Reports" absent from the map yields an empty set.
				delegatedAccountIds = menuVsAccounts.containsKey(menuName) ? menuVsAccounts.get(menuName) : new HashSet<Long>();
			}
			JSONArray accounts = Office365Handler.getAccounts(userId, delegatedAccountIds);
			// A null result is replaced so the response body is "[]" rather than the text "null".
			if(accounts == null) {
				accounts = new JSONArray();
			}
			CommonUtil.setResponseText(response, accounts.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return mapping.findForward(null);

	}

	/**
	 * Any failure, including a missing REPORT_ID, leaves status as {} because the exception is
	 * caught before the handler's result is assigned.
	 */
	public ActionForward getMsolModuleStatus(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response)
			throws Exception {
		JSONObject status = new JSONObject();
		try {
			JSONObject module = new JSONObject();
			// Only the text "true" (any case) selects the settings-page check; any other value, or
			// no value, requires a numeric REPORT_ID.
			if(Boolean.parseBoolean(request.getParameter("O365_SETTINGS"))) {
				module.put("O365_SETTINGS", Boolean.parseBoolean(request.getParameter("O365_SETTINGS")));
			} else {
				module.put("O365_SETTINGS", false);
				// Long.parseLong throws NumberFormatException on a missing or non-numeric
				// REPORT_ID, which the catch below logs.
				module.put("REPORT_ID", Long.parseLong(request.getParameter("REPORT_ID")));
			}
			status = Office365Handler.getMsolModuleStatus(module);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}

	/**
	 * Adds a tenant account unless the licensed tenant count is reached, then writes an audit
	 * entry for the attempt whether it succeeded or failed.
	 */
	public ActionForward addAccount(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response)
			throws Exception {
		JSONObject status = new JSONObject();
		// Fetched outside the try block, so a failure here propagates to the framework instead of
		// producing a JSON error.
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {
			JSONObject accountDetails = new JSONObject();
			accountDetails.put("O365_ACCOUNT", request.getParameter("O365_ACCOUNT"));
			accountDetails.put("ACCOUNT_NAME", request.getParameter("ACCOUNT_NAME"));
			accountDetails.put("PASSWORD", request.getParameter("PASSWORD"));
			accountDetails.put("AZURE_ENVIRONMENT", request.getParameter("AZURE_ENVIRONMENT"));
			// A missing AZURE_ENVIRONMENT makes equalsIgnoreCase throw a NullPointerException,
			// which ends up in the generic configuration-failed message.
			accountDetails.put("IS_DEFAULT_AZURE_ENVIRONMENT", request.getParameter("AZURE_ENVIRONMENT").equalsIgnoreCase("AzureCloud"));
			String uri = request.getParameter("EXCHANGE_URI");
			// Blank values and the literal text "null" in any case are ignored; only a real URI
			// sets EXCHANGE_URI together with FORCE_EXCHANGE.
			if(uri != null && !uri.trim().isEmpty() && !uri.trim().equalsIgnoreCase("null")) {
				accountDetails.put("EXCHANGE_URI", uri);
				accountDetails.put("FORCE_EXCHANGE", true);
			}
			int managedTenants = ManageLicenseHandler.getManagedTenants().size();
			int purchased = LicenseHandler.getTenantLicenseCount().intValue();
			// A purchased count of -1 skips the limit. Otherwise the add is refused once managed
			// tenants reach the purchased count: purchased 5 and managed 5 is refused, while
			// purchased 6 and managed 5 proceeds.
			if(purchased <= managedTenants && purchased != -1) {
				status.put("eSTATUS", rb.getString("o365.license.count_exceeded.maximum_tenant"));
			} else {
				status = Office365Handler.addAccount(accountDetails);
			}
			// The audit STATUS gets a resource key on success; for errors other than
			// computer_not_found, neither the message nor the audit STATUS is changed.
			if(!status.has("eSTATUS")) {
				status.put("sSTATUS", rb.getString("o365.admin.office_365_stgs.acc_add_successfully"));
				accountDetails.put("STATUS", "o365.delegation.hdt_audit.success");
			} else {
				// Only errors whose text contains computer_not_found are swapped for the localized
				// message; other eSTATUS texts reach the client as the handler returned them.
				if(status.getString("eSTATUS").contains("computer_not_found")) {
					status.put("eSTATUS", rb.getString("o365.admin.office_365_stgs.exception.account_computer_not_found"));
					accountDetails.put("STATUS", "o365.admin.office_365_stgs.exception.account_computer_not_found");
				}
			}
			// The audit entry is written even when the license check refused the add.
			accountDetails.put("TARGET", request.getParameter("ACCOUNT_NAME"));
			accountDetails.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_TENANT);
			accountDetails.put("ACTIVITY_TYPE_ID", HDTAuditHandler.ADDED);
			// The whole accountDetails object is passed to the audit call, so any field put
			// earlier travels with it.
			HDTAuditHandler.updateHDDAudit(accountDetails, false);
		} catch (Exception e) {
			// If the audit call throws after a successful add, eSTATUS is added next to the
			// sSTATUS already in status.
			status.put("eSTATUS", rb.getString("o365.admin.office_365_stgs.acc_config_failed"));
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);

	}

	/**
	 * Same parameter handling as addAccount, with O365_ACCOUNT_ID and IS_UPDATE added and no
	 * license check, since no new tenant is created.
	 */
	public ActionForward updateAccount(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response)
			throws Exception {
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {
			JSONObject accountDetails = new JSONObject();
			accountDetails.put("O365_ACCOUNT_ID", request.getParameter("O365_ACCOUNT_ID"));
			accountDetails.put("O365_ACCOUNT", request.getParameter("O365_ACCOUNT"));
			accountDetails.put("ACCOUNT_NAME", request.getParameter("ACCOUNT_NAME"));
			accountDetails.put("AZURE_ENVIRONMENT", request.getParameter("AZURE_ENVIRONMENT"));
			accountDetails.put("IS_DEFAULT_AZURE_ENVIRONMENT", request.getParameter("AZURE_ENVIRONMENT").equalsIgnoreCase("AzureCloud"));
			accountDetails.put("PASSWORD", request.getParameter("PASSWORD"));
			accountDetails.put("IS_UPDATE", true);
			String uri = request.getParameter("EXCHANGE_URI");
			if(uri != null && !uri.trim().isEmpty() && !uri.trim().equalsIgnoreCase("null")) {
				accountDetails.put("EXCHANGE_URI", uri);
				accountDetails.put("FORCE_EXCHANGE", true);
			}
			status = Office365Handler.updateAccount(accountDetails);
			if(!status.has("eSTATUS")) {
				status.put("sSTATUS", rb.getString("o365.sstatus.account_successfully_updated"));
				// Unlike addAccount, the audit STATUS here holds the localized text on success and
				// the raw handler error text on failure.
				accountDetails.put("STATUS", rb.getString("o365.sstatus.account_successfully_updated"));
			} else {
				accountDetails.put("STATUS", status.get("eSTATUS"));
			}
			// The audit target is O365_ACCOUNT here, while addAccount uses ACCOUNT_NAME.
			accountDetails.put("TARGET", request.getParameter("O365_ACCOUNT"));
			accountDetails.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_TENANT);
			accountDetails.put("ACTIVITY_TYPE_ID", HDTAuditHandler.EDITED);
			HDTAuditHandler.updateHDDAudit(accountDetails, false);
		} catch (Exception e) {
			status.put("eSTATUS", rb.getString("o365.admin.office_365_stgs.acc_config_failed"));
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);

	}

	/**
	 * Deletes an account only when RoleHandler reports the current user as the default admin;
	 * other users get an error and nothing is deleted.
	 */
	public ActionForward deleteAccount(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response)
			throws Exception {
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {
			Long accountId = Long.parseLong(request.getParameter("O365_ACCOUNT_ID"));
			Long userId = AuthUtil.getUserCredential().getUserId();
			if(RoleHandler.isDefaultAdmin(userId)) {
				Office365Handler.deleteAccount(accountId);
				status.put("sSTATUS", rb.getString("o365.admin.office_365_stgs.acc_del_successfully"));
			} else {
				status.put("eSTATUS", rb.getString("o365.restapi.error.api_not_allowed_for_user"));
			}
		} catch (Exception e) {
			// The raw exception message is returned, so a missing or non-numeric O365_ACCOUNT_ID
			// yields the NumberFormatException text.
			status.put("eSTATUS", e.getMessage());
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}

	/**
	 * Returns the handler's refresh result unchanged; only exceptions are mapped to the localized
	 * refresh-failed message.
	 */
	public ActionForward refreshAccount(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response)
			throws Exception {
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {
			Long accountId = Long.parseLong(request.getParameter("O365_ACCOUNT_ID"));
			status = Office365Handler.refreshAccount(accountId);
		} catch (Exception e) {
			status.put("eSTATUS", rb.getString("o365.admin.office_365_stgs.acc_refresh_failed"));
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}

	public ActionForward setAsDefault(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response)
			throws Exception {
		JSONObject status = new JSONObject();
		try {
			Long accountId = Long.parseLong(request.getParameter("O365_ACCOUNT_ID"));
			Office365Handler.setAsDefault(accountId);
			// The bundle is fetched after setAsDefault runs, so a failure here reports an error
			// even though the default was already changed.
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			status.put("sSTATUS", rb.getString("o365.admin.office_365_stgs.acc_made_def_successfully"));
		} catch (Exception e) {
			status.put("eSTATUS", e.getMessage());
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);

	}

	/**
	 * Checks credentials without saving an account, by sending IS_TEST_CONNECTION_ONLY to the
	 * handler.
	 */
	public ActionForward testConnection(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response)
			throws Exception {
		JSONObject status = new JSONObject();
		// The returned bundle is discarded; no message in this method is localized.
		HDTAuthHandler.getDefaultADSResourceBundle();
		try {
			JSONObject accountDetails = new JSONObject();
			accountDetails.put("O365_ACCOUNT", request.getParameter("O365_ACCOUNT"));
			accountDetails.put("ACCOUNT_NAME", request.getParameter("ACCOUNT_NAME"));
			accountDetails.put("PASSWORD", request.getParameter("PASSWORD"));
			accountDetails.put("AZURE_ENVIRONMENT", request.getParameter("AZURE_ENVIRONMENT"));
			accountDetails.put("IS_DEFAULT_AZURE_ENVIRONMENT", request.getParameter("AZURE_ENVIRONMENT").equalsIgnoreCase("AzureCloud"));
			// Passed on as the raw parameter string, or null when absent, unlike updateAccount,
			// which sets boolean true.
			accountDetails.put("IS_UPDATE", request.getParameter("IS_UPDATE"));
			accountDetails.put("IS_TEST_CONNECTION_ONLY", true);
			String uri = request.getParameter("EXCHANGE_URI");
			if(uri != null && !uri.trim().isEmpty() && !uri.trim().equalsIgnoreCase("null")) {
				accountDetails.put("EXCHANGE_URI", uri);
				accountDetails.put("FORCE_EXCHANGE", true);
			}
			// The result is converted through its string form, so that text must be a JSON object;
			// otherwise the parse exception becomes eSTATUS.
			status = new JSONObject(Office365Handler.testConnection(accountDetails).toString());
		} catch (Exception e) {
			status.put("eSTATUS", e.getMessage());
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);

	}

	/**
	 * On failure the client receives {} rather than an error field.
	 */
	public ActionForward getInternetStatus(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response)
			throws Exception {
		JSONObject status = new JSONObject();
		try {
			status = Office365Handler.getInternetStatus();
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}

	/**
	 * Adds a negated NO_ flag for each HAS_ flag the handler reports, plus three service-support
	 * flags from the license manager.
	 */
	public ActionForward getEnvironmentDetails(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response)
			throws Exception {
		JSONObject envDetails = new JSONObject();
		try {
			envDetails = Office365Handler.getEnvironmentDetails();
			// Each NO_ key is added only when its HAS_ key is present; for example,
			// HAS_MSOL_MODULE false gives NO_MSOL_MODULE true.
			if (envDetails.has("HAS_MSOL_MODULE")) {
				envDetails.put("NO_MSOL_MODULE", !envDetails.getBoolean("HAS_MSOL_MODULE"));
			}
			if (envDetails.has("HAS_AZUREAD_MODULE")) {
				envDetails.put("NO_AZUREAD_MODULE", !envDetails.getBoolean("HAS_AZUREAD_MODULE"));
			}
			if (envDetails.has("HAS_SKYPE_MODULE")) {
				envDetails.put("NO_SKYPE_MODULE", !envDetails.getBoolean("HAS_SKYPE_MODULE"));
			}
			if (envDetails.has("HAS_REQUIRED_DOT_NET")) {
				envDetails.put("NO_REQUIRED_DOT_NET", !envDetails.getBoolean("HAS_REQUIRED_DOT_NET"));
			}
			if (envDetails.has("HAS_REQUIRED_PSVERSION")) {
				// The output key NO_REQUIRED_PS_VERSION has an underscore that the input key
				// HAS_REQUIRED_PSVERSION lacks, so clients must read this exact name.
				envDetails.put("NO_REQUIRED_PS_VERSION", !envDetails.getBoolean("HAS_REQUIRED_PSVERSION"));
			}
			if (envDetails.has("HAS_SIGNIN_ASSISTANT")) {
				envDetails.put("NO_SIGNIN_ASSISTANT", !envDetails.getBoolean("HAS_SIGNIN_ASSISTANT"));
			}
			// The Azure and MSOL flags both come from isAzureNotSupported, so they always carry
			// the same value.
			envDetails.put("IS_AZURE_SERVICE_SUPPORTED", !LicenseManager.getInstance().isAzureNotSupported());
			envDetails.put("IS_MSOL_SERVICE_SUPPORTED", !LicenseManager.getInstance().isAzureNotSupported());
			envDetails.put("IS_SKYPE_SERVICE_SUPPORTED", LicenseManager.getInstance().isSkypeModuleSupported());
		} catch (Exception e) {
			// If getBoolean throws on a non-boolean value, the keys added before it remain and the
			// later ones are skipped.
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, envDetails.toString());
		return mapping.findForward(null);
	}

	/**
	 * Reports whether the enable prompt should appear, as the inverse of the audit-log-enabled
	 * state.
	 */
	public ActionForward getUnifiedAuditLogStatus(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		boolean auditEnabled = true;
		try {
			Long accountId = null;
			// An absent or empty O365_ACCOUNT_ID falls back to the default account.
			if (request.getParameter("O365_ACCOUNT_ID") != null && !request.getParameter("O365_ACCOUNT_ID").isEmpty()) {
				accountId = Long.parseLong(request.getParameter("O365_ACCOUNT_ID"));
			} else {
				accountId = Office365Handler.getDefaultAccountId();
			}
			auditEnabled = Office365Handler.isUnifiedAuditLogEnabled(accountId);
			status.put("SHOW_UNIFIED_AUDIT_ENABLE", !auditEnabled);
			status.put("FAILED_UNIFIED_AUDIT_CHECK", false);
		} catch (Exception e) {
			// On failure only FAILED_UNIFIED_AUDIT_CHECK is true and SHOW_UNIFIED_AUDIT_ENABLE is
			// absent, so clients must test the failure flag first.
			status.put("FAILED_UNIFIED_AUDIT_CHECK", true);
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}

	/**
	 * Picks the account the same way as getUnifiedAuditLogStatus and returns the handler's result
	 * unchanged.
	 */
	public ActionForward enableUnifiedAuditLog(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		try {
			Long accountId = null;
			if (request.getParameter("O365_ACCOUNT_ID") != null && !request.getParameter("O365_ACCOUNT_ID").isEmpty()) {
				accountId = Long.parseLong(request.getParameter("O365_ACCOUNT_ID"));
			} else {
				accountId = Office365Handler.getDefaultAccountId();
			}
			status = Office365Handler.checkAndEnableUnifiedAuditLog(accountId);
		} catch (Exception e) {
			status.put("eSTATUS", e.getMessage());
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}

	/**
	 * Passes through the handler's system details; on failure the client gets {}.
	 */
	public ActionForward getSystemDetails(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response)
			throws Exception {
		JSONObject status = new JSONObject();
		try {
			status = Office365Handler.getSystemDetails();
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}

	/**
	 * Passes through the handler's URI settings; on failure the client gets {}.
	 */
	public ActionForward getURISettings(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response)
			throws Exception {
		JSONObject uriDetails = new JSONObject();
		try {
			uriDetails = Office365Handler.getURISettings();
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, uriDetails.toString());
		return mapping.findForward(null);
	}

	/**
	 * Unlike addAccount, the URI is not checked for blank or "null" text before it is stored with
	 * FORCE_EXCHANGE.
	 */
	public ActionForward updateURISettings(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response)
			throws Exception {
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {
			JSONObject accountDetails = new JSONObject();
			Long accountId = Long.parseLong(request.getParameter("O365_ACCOUNT_ID"));
			String uri = request.getParameter("EXCHANGE_URI");
			accountDetails.put("O365_ACCOUNT_ID", accountId);
			accountDetails.put("EXCHANGE_URI", uri);
			accountDetails.put("FORCE_EXCHANGE", true);
			accountDetails.put("IS_UPDATE", true);
			status = Office365Handler.updateURISettings(accountDetails);
			if(!status.has("eSTATUS")) {
				status.put("sSTATUS", rb.getString("o365.admin.office_365_stgs.uri_update_success"));
			}else {
				// Errors containing open_error (any case) become the computer-not-found message;
				// any other eSTATUS is used as a resource-bundle key, so the handler must return a
				// key.
				status.put("eSTATUS",(status.getString("eSTATUS").toLowerCase().contains("open_error"))?rb.getString("o365.native.exception.computer_not_found"):rb.getString(status.getString("eSTATUS")));
			}
		} catch (Exception e) {
			status.put("eSTATUS", e.getMessage());
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
	/**
	 * REQUEST_DETAILS must be JSON object text; when absent an empty object is sent, and malformed
	 * text makes the response {}.
	 */
	public ActionForward getAccountDomains(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject accounts = new JSONObject();
		try {
			JSONObject requestDetails = new JSONObject();
			if(request.getParameter("REQUEST_DETAILS") != null) {
				requestDetails = new JSONObject(request.getParameter("REQUEST_DETAILS"));
			}
			accounts = Office365Handler.getAccountDomains(requestDetails);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, accounts.toString());
		return mapping.findForward(null);
	}
	
	/**
	 * Same request handling as getAccountDomains, delegating to getAccountObjects.
	 */
	public ActionForward getAccountObjects(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject accounts = new JSONObject();
		try {
			JSONObject requestDetails = new JSONObject();
			if(request.getParameter("REQUEST_DETAILS") != null) {
				requestDetails = new JSONObject(request.getParameter("REQUEST_DETAILS"));
			}
			accounts = Office365Handler.getAccountObjects(requestDetails);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, accounts.toString());
		return mapping.findForward(null);
	}
	
	/**
	 * Turns REST API authentication on or off for one account and, when it is turned on, generates
	 * the REST API reports for that account.
	 */
	public ActionForward enableRestAPIAuth(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response)
			throws Exception {
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {
			Boolean restAuthEnabled = false;
			// Both parameters are needed for any change; when either is missing, restAuthEnabled
			// stays false and the disable-success message is returned although nothing was called.
			if (request.getParameter("REST_API_AUTH_ENABLED") != null && request.getParameter("O365_ACCOUNT_ID") != null) {
				// Boolean.valueOf gives true only for "true" in any case, so any other text
				// disables.
				restAuthEnabled = Boolean.valueOf(request.getParameter("REST_API_AUTH_ENABLED"));
				Office365Handler.enableRestAPIAuth(Long.parseLong(request.getParameter("O365_ACCOUNT_ID")), restAuthEnabled);
			}
			if(restAuthEnabled) {
				status.put("sSTATUS", rb.getString("o365.admin.restapi.enable_rest_auth_success"));
				// Report generation runs after the setting is stored and after sSTATUS is set, so
				// a failure here leaves both sSTATUS and eSTATUS in the response.
				ReportHandler.generateRestAPIReports(Long.parseLong(request.getParameter("O365_ACCOUNT_ID")));
			} else {
				status.put("sSTATUS", rb.getString("o365.admin.restapi.disable_rest_auth_success"));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			status.put("eSTATUS", rb.getString("o365.admin.restapi.enable_rest_auth_failure"));
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
	/**
	 * Reports a single flag from the handler; on failure the client gets {}.
	 */
	public ActionForward getRestAPIAuthSettings(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response)
			throws Exception {
		JSONObject status = new JSONObject();
		try {
			status.put("REST_API_AUTH_ENABLED", Office365Handler.isRestAPIAuthEnabled());
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
	/**
	 * Without O365_ACCOUNT_ID nothing is called and {} is returned.
	 */
	public ActionForward getRestAPIDetails(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response)
			throws Exception {
		JSONObject restAPIDetails = new JSONObject();
		try {
			if(request.getParameter("O365_ACCOUNT_ID") != null) {
				// UPDATE_APP_PERMISSIONS "true" updates permissions on the existing app; otherwise
				// the app is checked and created if needed.
				if(request.getParameter("UPDATE_APP_PERMISSIONS") != null && Boolean.valueOf(request.getParameter("UPDATE_APP_PERMISSIONS"))) {
					restAPIDetails = MSRestAPIHandler.updateAppPermissions(Long.parseLong(request.getParameter("O365_ACCOUNT_ID")));
				} else {
					restAPIDetails = MSRestAPIHandler.checkAndCreateAzureADApp(Long.parseLong(request.getParameter("O365_ACCOUNT_ID")));
				}
				String azureADAppStatus = restAPIDetails.optString("AZURE_AD_APP_STATUS");
				// optString returns "" for a missing status, so an absent AZURE_AD_APP_STATUS
				// always leads to the grant-access redirect.
				boolean flag = azureADAppStatus.equalsIgnoreCase("SUCCESS") || azureADAppStatus.equalsIgnoreCase("UPDATE_PERMISSIONS");
				if(!restAPIDetails.optBoolean("IS_NEW_APP") && flag) {
					restAPIDetails.put("REDIRECT_TO_GRANT_ACCESS", false);
				} else {
					MSRestAPIHandler.updateReplyURLS();
					restAPIDetails.put("REDIRECT_TO_GRANT_ACCESS", true);
					// A random state names the session entry that holds these details, and
					// GRANT_ACCESS_STATE records which state is current, so a later request can
					// match the returned state to these details.
					String state = UUID.randomUUID().toString();
					String currentUri = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
					restAPIDetails.put("STATE", state);
					restAPIDetails.put("CURRENT_URI", currentUri);
					request.getSession().setAttribute(state, restAPIDetails);
					request.getSession().setAttribute("GRANT_ACCESS_STATE", state);
					// Clears the result of any earlier grant so getAzureAppGrantStatus cannot
					// report it for this new attempt.
					if(request.getSession().getAttribute("GRANT_ACCESS_STATUS") != null) {
						request.getSession().removeAttribute("GRANT_ACCESS_STATUS");
					}
				}
			}
		} catch (Exception e) {
			// ERROR_OCCURRED is added to whatever details were already built, so partial results
			// can go out with the flag.
			restAPIDetails.put("ERROR_OCCURRED", true);
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, restAPIDetails.toString());
		return mapping.findForward(null);
	}
	
	/**
	 * Without AZURE_APPLICATION_DETAILS nothing is updated and {} is returned.
	 */
	public ActionForward updateRestAPIDetails(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response)
			throws Exception {
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {
			if(request.getParameter("AZURE_APPLICATION_DETAILS") != null) {
				MSRestAPIHandler.updateAzureADApp(new JSONObject(request.getParameter("AZURE_APPLICATION_DETAILS")));
				status.put("sSTATUS", rb.getString("o365.admin.office_365_stgs.restapi_details_updated"));
			}
		} catch (Exception e) {
			// The exception message is looked up as a resource key, so the handler must throw with
			// a bundle key as its message.
			status.put("eSTATUS", rb.getString(e.getMessage()));
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
	/**
	 * Reports the grant result once: GRANT_ACCESS_STATUS is removed in both branches, and when it
	 * is absent the response is {}.
	 */
	public ActionForward getAzureAppGrantStatus(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response)
			throws Exception {
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {
			if(request.getSession().getAttribute("GRANT_ACCESS_STATUS") != null) {
				// The session value is cast to String; any other type throws ClassCastException,
				// which is logged, and the response is {}.
				if(((String)request.getSession().getAttribute("GRANT_ACCESS_STATUS")).equalsIgnoreCase("SUCCESS")) {
					request.getSession().removeAttribute("GRANT_ACCESS_STATUS");
					status.put("sSTATUS", rb.getString("o365.admin.office_365_stgs.restapi_access_granted"));
					// Reply URLs are updated again only when high availability is enabled.
					if(HAHandler.isHAEnabled()) {
						MSRestAPIHandler.updateReplyURLS();
					}
				} else {
					request.getSession().removeAttribute("GRANT_ACCESS_STATUS");
					status.put("eSTATUS", rb.getString("o365.admin.office_365_stgs.restapi_access_grant_error"));
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
	/**
	 * Writes queue, running-report and profile-collection state to the log and returns the same
	 * text; there is no try block here, so any exception propagates to the framework.
	 */
	public ActionForward printSessionStats(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response)
			throws Exception {
		Logger logger = Logger.getLogger("O365Logger");
		StringBuilder stringBuilder = new StringBuilder();
		// Session details are only logged here with verbose output; they are not part of the
		// returned text.
		O365CredentialProvider.logSessionInfo(true);
		stringBuilder.append("\nQueue Info ::" + NativeExecutionQueue.getQueueInfo());
		stringBuilder.append("\nReports running ::" + AbstractListener.getRunningReportString());
		// Uses the profiles listener, a different class with the same simple name as the imported
		// reports listener, hence the fully qualified name.
		stringBuilder.append("\nProfiles collecting data ::" + com.calvodex.o365.server.profiles.listener.AbstractListener.getProfilesCollectingData());
		stringBuilder.append("\nProfiles in queue ::" + com.calvodex.o365.server.profiles.listener.AbstractListener.getProfilesInQueue());
		logger.info(stringBuilder.toString());
		CommonUtil.setResponseText(response, stringBuilder.toString());
		return mapping.findForward(null);
	}
}
