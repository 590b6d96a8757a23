/*
 * Exposes Office 365 tenant account administration to the web UI as a Struts DispatchAction, which
 * calls the public method named by a request parameter set in the action mapping. Each method
 * copies request parameters into a JSONObject, hands it to a static handler (mostly
 * Office365Handler, plus MSRestAPIHandler for the Azure AD app), and writes the resulting JSON as
 * the response text through CommonUtil. Outcomes travel as an sSTATUS key for success messages or
 * an eSTATUS key for errors, and most messages come from the default resource bundle. The only
 * state shared between calls is the HTTP session: getRestAPIDetails stores a grant-access state
 * that getAzureAppGrantStatus later reads and clears.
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
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.powershell.NativeExecutionQueue;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.reports.listener.AbstractListener;

import java.util.UUID;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields, so each request works only on its own local JSON objects and the session. Most
 * methods write the response after the try block, so the client gets a JSON body even when the
 * handler throws, and then return the forward looked up by a null name.
 */
public class Office365Settings extends DispatchAction {

	/**
	 * Method to get the list of Office 365 account configured by the user
	 **/
	public ActionForward getAccounts(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Both the lookup and the response write sit inside the try, so a failing handler call
		// leaves this request with no body written here.
		try {
			JSONArray accounts = Office365Handler.getAccounts();
			// A null account list is sent as an empty array "[]" rather than the text "null", so
			// the client can always parse a JSON array.
			if (accounts == null) {
				accounts = new JSONArray();
			}
			CommonUtil.setResponseText(response, accounts.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}
	
	/**
	 * Method to get Msol module status (Installed? and Imported?) 
	 */
	public ActionForward getMsolModuleStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		try {
			JSONObject module = new JSONObject();
			// A true O365_SETTINGS asks about the settings page; any other value, including a
			// missing one, is treated as a report request and then needs a numeric REPORT_ID.
			if(Boolean.parseBoolean(request.getParameter("O365_SETTINGS"))) {
				module.put("O365_SETTINGS", Boolean.parseBoolean(request.getParameter("O365_SETTINGS")));
			}
			else {
				module.put("O365_SETTINGS", false);
				// A missing or non-numeric REPORT_ID throws here, the handler is skipped, and the
				// client receives the initial empty object "{}".
				module.put("REPORT_ID", Long.parseLong(request.getParameter("REPORT_ID")));
			}			
			status = Office365Handler.getMsolModuleStatus(module);
		} catch (Exception e) {
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}

	/**
	 * Method to add Office 365 account
	 */
	public ActionForward addAccount(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {
			JSONObject accountDetails = new JSONObject();
			accountDetails.put("O365_ACCOUNT", request.getParameter("O365_ACCOUNT"));
			accountDetails.put("ACCOUNT_NAME", request.getParameter("ACCOUNT_NAME"));
			accountDetails.put("PASSWORD", request.getParameter("PASSWORD"));			
			accountDetails.put("AZURE_ENVIRONMENT", request.getParameter("AZURE_ENVIRONMENT"));
			// The default-environment flag is true only for "AzureCloud", in any letter case; a
			// missing AZURE_ENVIRONMENT parameter throws here and ends in the generic
			// config-failed error.
			accountDetails.put("IS_DEFAULT_AZURE_ENVIRONMENT", request.getParameter("AZURE_ENVIRONMENT").equalsIgnoreCase("AzureCloud"));
			String uri = request.getParameter("EXCHANGE_URI");
			// The literal text "null" is checked because the UI may send an empty field that way;
			// only a real URI is stored and makes FORCE_EXCHANGE true.
			if(uri != null && !uri.trim().isEmpty() && !uri.trim().equalsIgnoreCase("null")) {
				accountDetails.put("EXCHANGE_URI", uri);
				accountDetails.put("FORCE_EXCHANGE", true);
			}
			// The tenant license check runs before the account is added. For example, with 3
			// purchased and 3 managed, 3 <= 3 blocks the add; with 3 purchased and 2 managed, it
			// goes ahead.
			int managedTenants = ManageLicenseHandler.getManagedTenants().size();
            int purchased =LicenseHandler.getTenantLicenseCount().intValue();
            // A purchased count of -1 skips the limit, so the account is always passed on to the
            // handler in that case.
            if(purchased <= managedTenants && purchased != -1){
            	status.put("eSTATUS", rb.getString("o365.license.count_exceeded.maximum_tenant"));        	
            }
            else {            
			status = Office365Handler.addAccount(accountDetails);
            }
			// The success message is added only when the handler (or the license check) left no
			// eSTATUS; the same localized text is stored as the audit STATUS.
			if(!status.has("eSTATUS")) {
				status.put("sSTATUS", rb.getString("o365.admin.office_365_stgs.acc_add_successfully"));
				accountDetails.put("STATUS", rb.getString("o365.delegation.hdt_audit.success"));
			}
			else{
				// An error containing "computer_not_found" is swapped for its localized message in
				// both the response and the audit record; other errors go back unchanged and leave
				// the audit STATUS unset.
				if(status.getString("eSTATUS").contains("computer_not_found")){
					status.put("eSTATUS", rb.getString("o365.admin.office_365_stgs.exception.account_computer_not_found"));
					accountDetails.put("STATUS", rb.getString("o365.admin.office_365_stgs.exception.account_computer_not_found"));
				}
			}
			// The audit entry is written for both success and failure, but only if nothing above
			// threw; the catch below records no audit.
			accountDetails.put("TARGET", request.getParameter("ACCOUNT_NAME"));
			accountDetails.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_TENANT);
			accountDetails.put("ACTIVITY_TYPE_ID", HDTAuditHandler.ADDED);
			HDTAuditHandler.updateHDDAudit(accountDetails, false);
		} catch (Exception e) {
			status.put("eSTATUS", rb.getString("o365.admin.office_365_stgs.acc_config_failed"));
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}

	/**
	 * Method to update Office 365 account
	 */
	public ActionForward updateAccount(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {
			JSONObject accountDetails = new JSONObject();
			// The account ID is passed on as the raw request string, not parsed, so its format is
			// left to the handler.
			accountDetails.put("O365_ACCOUNT_ID", request.getParameter("O365_ACCOUNT_ID"));
			accountDetails.put("O365_ACCOUNT", request.getParameter("O365_ACCOUNT"));
			accountDetails.put("ACCOUNT_NAME", request.getParameter("ACCOUNT_NAME"));
			accountDetails.put("AZURE_ENVIRONMENT", request.getParameter("AZURE_ENVIRONMENT"));
			accountDetails.put("IS_DEFAULT_AZURE_ENVIRONMENT", request.getParameter("AZURE_ENVIRONMENT").equalsIgnoreCase("AzureCloud"));
			accountDetails.put("PASSWORD", request.getParameter("PASSWORD"));
			// IS_UPDATE lets the shared handler logic treat this as an edit of an existing account
			// rather than a new one.
			accountDetails.put("IS_UPDATE", true);
			String uri = request.getParameter("EXCHANGE_URI");
			if(uri != null && !uri.trim().isEmpty() && !uri.trim().equalsIgnoreCase("null")) {
				accountDetails.put("EXCHANGE_URI", uri);
				accountDetails.put("FORCE_EXCHANGE", true);
			}
			status = Office365Handler.updateAccount(accountDetails);
			if(!status.has("eSTATUS")) {
				status.put("sSTATUS", rb.getString("o365.sstatus.account_successfully_updated"));
				accountDetails.put("STATUS", rb.getString("o365.sstatus.account_successfully_updated"));
			}
			else {
				// Unlike addAccount, any handler error is copied into the audit STATUS as it is,
				// so both outcomes of an update are audited with a status.
				accountDetails.put("STATUS", status.get("eSTATUS"));
			}
			// The audit target here is the O365_ACCOUNT value, whereas addAccount uses
			// ACCOUNT_NAME.
			accountDetails.put("TARGET", request.getParameter("O365_ACCOUNT"));
			accountDetails.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_TENANT);
			accountDetails.put("ACTIVITY_TYPE_ID", HDTAuditHandler.EDITED);
			HDTAuditHandler.updateHDDAudit(accountDetails, false);
		} catch (Exception e) {
			status.put("eSTATUS", rb.getString("o365.admin.office_365_stgs.acc_config_failed"));
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}

	/**
	 * Method to delete Office 365 account
	 */
	public ActionForward deleteAccount(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {
			Long accountId = Long.parseLong(request.getParameter("O365_ACCOUNT_ID"));
			Long userId = AuthUtil.getUserCredential().getUserId();
			// Only the default admin may delete; for anyone else the handler is never called and a
			// not-allowed error is returned.
			if (RoleHandler.isDefaultAdmin(userId)) {
				Office365Handler.deleteAccount(accountId);
				status.put("sSTATUS", rb.getString("o365.admin.office_365_stgs.acc_del_successfully"));
			}
			else {
				status.put("eSTATUS", rb.getString("o365.restapi.error.api_not_allowed_for_user"));
			}
		} catch (Exception e) {
			// Failures, including a non-numeric account ID, send the raw exception message, which
			// may be null and then leave eSTATUS unset.
			status.put("eSTATUS", e.getMessage());
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
	/**
	 * Method to refresh Office 365 account
	 */
	public ActionForward refreshAccount(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {
			Long accountId = Long.parseLong(request.getParameter("O365_ACCOUNT_ID"));
			// The handler's object replaces the empty status, so whatever keys it sets are passed
			// straight through to the client.
			status = Office365Handler.refreshAccount(accountId);
		} catch (Exception e) {
			status.put("eSTATUS", rb.getString("o365.admin.office_365_stgs.acc_refresh_failed"));
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
	/**
	 * Method to set Office 365 account as default
	 */
	public ActionForward setAsDefault(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		try {
			Long accountId = Long.parseLong(request.getParameter("O365_ACCOUNT_ID"));
			// The success message is built only after setAsDefault returns, so a thrown exception
			// sends its raw message as eSTATUS instead.
			Office365Handler.setAsDefault(accountId);
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			status.put("sSTATUS", rb.getString("o365.admin.office_365_stgs.acc_made_def_successfully"));
		} catch (Exception e) {
			status.put("eSTATUS", e.getMessage());
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
	/**
	 * Method to test Office 365 account 
	 */
	public ActionForward testConnection(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {
			JSONObject accountDetails = new JSONObject();
			accountDetails.put("O365_ACCOUNT", request.getParameter("O365_ACCOUNT"));
			accountDetails.put("ACCOUNT_NAME", request.getParameter("ACCOUNT_NAME"));
			accountDetails.put("PASSWORD", request.getParameter("PASSWORD"));
			accountDetails.put("AZURE_ENVIRONMENT", request.getParameter("AZURE_ENVIRONMENT"));
			accountDetails.put("IS_DEFAULT_AZURE_ENVIRONMENT", request.getParameter("AZURE_ENVIRONMENT").equalsIgnoreCase("AzureCloud"));
			// IS_UPDATE is passed as the raw request string here, while updateAccount sets the
			// boolean true.
			accountDetails.put("IS_UPDATE", request.getParameter("IS_UPDATE"));
			String uri = request.getParameter("EXCHANGE_URI");
			if(uri != null && !uri.trim().isEmpty() && !uri.trim().equalsIgnoreCase("null")) {
				accountDetails.put("EXCHANGE_URI", uri);
				accountDetails.put("FORCE_EXCHANGE", true);
			}
			status = Office365Handler.testConnection(accountDetails);
			if(!status.has("eSTATUS")) {
				status.put("sSTATUS", rb.getString("o365.admin.office_365_stgs.test_con_success"));
			}
			else{
				// A "computer_not_found" error is replaced with its localized text, the same way
				// addAccount does, but nothing is audited for a connection test.
				if(status.getString("eSTATUS").contains("computer_not_found")){
					status.put("eSTATUS", rb.getString("o365.admin.office_365_stgs.exception.account_computer_not_found"));
				}
			}
		} catch (Exception e) {
			status.put("eSTATUS", e.getMessage());
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
	/**
	 * Method to get Internet connection status of the machine
	 */
	public ActionForward getInternetStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		try {
			// If the handler throws, the client gets an empty object, which it cannot tell apart
			// from a status with no keys.
			status = Office365Handler.getInternetStatus();
		} catch (Exception e) {
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}

	/**
	 * Method to get environment details
	 */
	public ActionForward getEnvironmentDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject envDetails = new JSONObject();
		try {
			envDetails = Office365Handler.getEnvironmentDetails();
			// For each module flag the handler reports, the inverse NO_ flag is added for the UI,
			// e.g. HAS_SKYPE_MODULE false gives NO_SKYPE_MODULE true; a flag that is absent leaves
			// its NO_ key absent.
			if (envDetails.has("HAS_MSOL_MODULE")) {
				envDetails.put("NO_MSOL_MODULE", !envDetails.getBoolean("HAS_MSOL_MODULE"));
			}
			if (envDetails.has("HAS_AZUREAD_MODULE")) {
				envDetails.put("NO_AZUREAD_MODULE", !envDetails.getBoolean("HAS_AZUREAD_MODULE")); 
			}
			if (envDetails.has("HAS_SKYPE_MODULE")) {
				envDetails.put("NO_SKYPE_MODULE", !envDetails.getBoolean("HAS_SKYPE_MODULE"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, envDetails.toString());
		return mapping.findForward(null);
	}
	
	/**
	 * Method to get the current Unified audit log enabled status 
	 **/
	public ActionForward getUnifiedAuditLogStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		// Starts as true so that, if the check is never reached, the show-enable flag is not
		// computed from a default of false.
		boolean auditEnabled = true;
		try {			
			Long accountId = null;
			Long reportId = null;
			// With no account ID, or an empty one, the default account is checked instead.
			if(request.getParameter("O365_ACCOUNT_ID") != null && !request.getParameter("O365_ACCOUNT_ID").isEmpty()) {
				accountId = Long.parseLong(request.getParameter("O365_ACCOUNT_ID"));
			}
			else
			{
				accountId = Office365Handler.getDefaultAccountId();				
			}			
			auditEnabled = Office365Handler.isUnifiedAuditLogEnabled(accountId);			
			// The UI flag is the inverse of the audit state: the enable prompt is shown only when
			// auditing is off.
			status.put("SHOW_UNIFIED_AUDIT_ENABLE", !auditEnabled);
			status.put("FAILED_UNIFIED_AUDIT_CHECK", false);
		} 
		catch (Exception e) {
			// On any failure only the failure flag is sent, with no SHOW_UNIFIED_AUDIT_ENABLE key.
			status.put("FAILED_UNIFIED_AUDIT_CHECK", true);
		    e.printStackTrace();
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
	/**
	 * Method to check and enable Unified audit log enabling process
	 **/
	public ActionForward enableUnifiedAuditLog(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		try {
			Long accountId = null;
			// Picks the account the same way as getUnifiedAuditLogStatus, so a check and the
			// enable that follows it target the same account.
			if(request.getParameter("O365_ACCOUNT_ID") != null && !request.getParameter("O365_ACCOUNT_ID").isEmpty())
			{
				accountId = Long.parseLong(request.getParameter("O365_ACCOUNT_ID"));
			}
			else
			{
				accountId = Office365Handler.getDefaultAccountId();				
			}			
			// The handler's result replaces the status object entirely, so the response keys are
			// those it returns.
			status = Office365Handler.checkAndEnableUnifiedAuditLog(accountId);
		}
		catch (Exception e) {
			status.put("eSTATUS", e.getMessage());
		    e.printStackTrace();
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
	/**
	 * Method to retrieve the system information to check the compatibility of the system
	 **/
	public ActionForward getSystemDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		try {
			// The handler's details are sent as they are; on failure the client receives "{}".
			status = Office365Handler.getSystemDetails();
		}
		catch (Exception e) {			
		    e.printStackTrace();
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
	/**
	 * Method to get the exchange URL to display in UI
	 **/
	public ActionForward getURISettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject uriDetails = new JSONObject();
		try {
			// Returns the stored Exchange URI settings for display; on failure the client gets an
			// empty object.
			uriDetails = Office365Handler.getURISettings();
		}
		catch (Exception e) {			
		    e.printStackTrace();
		}
		CommonUtil.setResponseText(response, uriDetails.toString());
		return mapping.findForward(null);
	}
	
	/**
	 * Method to update exchange URL settings to display in UI
	 **/
	public ActionForward updateURISettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {
			JSONObject accountDetails = new JSONObject();
			// A missing or non-numeric account ID throws before anything is stored, and its
			// exception message is returned as eSTATUS.
			Long accountId = Long.parseLong(request.getParameter("O365_ACCOUNT_ID"));
			String uri = request.getParameter("EXCHANGE_URI");
			accountDetails.put("O365_ACCOUNT_ID", accountId);
			accountDetails.put("EXCHANGE_URI", uri);
			// Saving a URI through this path always forces Exchange use, matching what add and
			// update do when a URI is given.
			accountDetails.put("FORCE_EXCHANGE", true);
			accountDetails.put("IS_UPDATE", true);
			status = Office365Handler.updateURISettings(accountDetails);
			if(!status.has("eSTATUS")) {
				status.put("sSTATUS", rb.getString("o365.admin.office_365_stgs.uri_update_success"));
			}
			else{
				// An error containing "open_error" in any case is replaced by the plain resource
				// key string, which is not looked up in the bundle; other errors are kept as they
				// are.
				status.put("eSTATUS",status.getString("eSTATUS").toLowerCase().contains("open_error") ? "o365.native.exception.computer_not_found" : status.get("eSTATUS"));
			}
		}
		catch (Exception e) {			
			status.put("eSTATUS", e.getMessage());
		    e.printStackTrace();
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
	/**
	 * Method to get the list of Office 365 account domains
	 **/
	public ActionForward getAccountDomains(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject accounts = new JSONObject();
		try {
			JSONObject requestDetails = new JSONObject();
			// REQUEST_DETAILS is optional JSON text; malformed JSON throws and the client receives
			// an empty object.
			if(request.getParameter("REQUEST_DETAILS") != null) {
				requestDetails = new JSONObject(request.getParameter("REQUEST_DETAILS"));
			}
			accounts = Office365Handler.getAccountDomains(requestDetails);
		} catch (Exception e) {
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, accounts.toString());
		return mapping.findForward(null);
	}
	
	/**
	 * Method to get the list of Office 365 account Objects
	 **/
	public ActionForward getAccountObjects(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject accounts = new JSONObject();
		try {
			JSONObject requestDetails = new JSONObject();
			// Parses the optional filter JSON the same way as getAccountDomains before asking the
			// handler for account objects.
			if(request.getParameter("REQUEST_DETAILS") != null) {
				requestDetails = new JSONObject(request.getParameter("REQUEST_DETAILS"));
			}
			accounts = Office365Handler.getAccountObjects(requestDetails);
		} catch (Exception e) {
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, accounts.toString());
		return mapping.findForward(null);
	}
	

	/**
	 *   Method to Enable REST API Authentication
	 *  @param mapping
	 *  @param form
	 *  @param request
	 *  @param response
	 *  @return ActionForward
	 * @throws Exception 
	 */
	public ActionForward enableRestAPIAuth(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {
			Boolean restAuthEnabled = false;
			// The handler is called only when both parameters are present; if either is missing,
			// restAuthEnabled stays false and the disable-success message is returned without any
			// change being made.
			if(request.getParameter("REST_API_AUTH_ENABLED") != null &&  request.getParameter("O365_ACCOUNT_ID") != null ) {
				// Boolean.valueOf gives true only for "true" in any letter case; any other value
				// disables REST API authentication.
				restAuthEnabled = Boolean.valueOf(request.getParameter("REST_API_AUTH_ENABLED"));
				Office365Handler.enableRestAPIAuth(Long.parseLong(request.getParameter("O365_ACCOUNT_ID")),restAuthEnabled);
			}
			if(restAuthEnabled) {
				status.put("sSTATUS", rb.getString("o365.admin.restapi.enable_rest_auth_success"));				
			}
			else {
				status.put("sSTATUS", rb.getString("o365.admin.restapi.disable_rest_auth_success"));
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			status.put("eSTATUS", rb.getString("o365.admin.restapi.enable_rest_auth_failure"));
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
	/**
	 *  Method to get REST API authentication settings
	 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 * @throws Exception 
	 */
	public ActionForward getRestAPIAuthSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		try {
	       // The flag comes from a call with no account ID; if it throws, the client receives an
	       // empty object.
	       status.put("REST_API_AUTH_ENABLED",Office365Handler.isRestAPIAuthEnabled());			
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
	/**
	 *  Method to get the REST API details like client id and tenant id
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 * @throws Exception
	 */
	public ActionForward getRestAPIDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject restAPIDetails 		= new JSONObject();
	    try {
	    		// Without an account ID nothing is looked up and "{}" is returned.
	    		if(request.getParameter("O365_ACCOUNT_ID") != null ) {
		    		restAPIDetails = MSRestAPIHandler.checkAndCreateAzureADApp(Long.parseLong(request.getParameter("O365_ACCOUNT_ID")));
		    		
		    		// A redirect to grant consent is needed when the Azure AD app was just created
		    		// or its status is not SUCCESS in any case.
		    		if(restAPIDetails.optBoolean("IS_NEW_APP") || !(restAPIDetails.optString("AZURE_AD_APP_STATUS").equalsIgnoreCase("SUCCESS"))) {
		    			restAPIDetails.put("REDIRECT_TO_GRANT_ACCESS", true);
		    			// A random UUID serves as the state value for the consent round trip, and
		    			// the details are saved in the session under that value so they can be
		    			// found again when the client returns.
		    			String state      		  = UUID.randomUUID().toString();				    			
		    			String currentUri  = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
		    			restAPIDetails.put("STATE", state);
		    			restAPIDetails.put("CURRENT_URI", currentUri);
		    			request.getSession().setAttribute(state, restAPIDetails);
		    			// GRANT_ACCESS_STATE keeps the latest state value under a fixed name, so
		    			// the matching details can be located without knowing the UUID.
		    			request.getSession().setAttribute("GRANT_ACCESS_STATE", state);
		    			// Clears any outcome from an earlier grant, so getAzureAppGrantStatus does
		    			// not report a stale result for this new attempt.
		    			if(request.getSession().getAttribute("GRANT_ACCESS_STATUS") !=  null) {
		    				request.getSession().removeAttribute("GRANT_ACCESS_STATUS");
		    			}
		    		}
		    		else {
		    			restAPIDetails.put("REDIRECT_TO_GRANT_ACCESS", false);
		    		}
	    		}
	    }
		catch(Exception e) {
			// The error flag is added to whatever details were gathered before the failure, so
			// partial data can come back alongside it.
			restAPIDetails.put("ERROR_OCCURRED", true);
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, restAPIDetails.toString());
		return mapping.findForward(null);
	}

	/**
	 *  Method to update the REST API details like client id and tenant id
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 * @throws Exception
	 */
	public ActionForward updateRestAPIDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status 		 	= new JSONObject();
		ADSResourceBundle rb 		= HDTAuthHandler.getDefaultADSResourceBundle();
	    try {
	    		if(request.getParameter("AZURE_APPLICATION_DETAILS") != null ) {
	    			// The Azure application details arrive as JSON text; malformed text throws
	    			// before any update happens.
	    			MSRestAPIHandler.updateAzureADApp(new JSONObject(request.getParameter("AZURE_APPLICATION_DETAILS")));
	    			status.put("sSTATUS", rb.getString("o365.admin.office_365_stgs.restapi_details_updated"));
	    		}
	    }
		catch(Exception e) {
			// The exception message is used as a resource bundle key, so handler failures have to
			// carry a bundle key for the lookup to produce text.
			status.put("eSTATUS", rb.getString(e.getMessage()));
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
	/**
	 *  Method to check whether the Exchange Operations Grant status is Success or Failure
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 * @throws Exception
	 */
	public ActionForward getAzureAppGrantStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status 		 	 = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
	    try {
	    		// This class only reads and removes GRANT_ACCESS_STATUS; if it is absent, the
	    		// grant is still pending or was never started, and "{}" is returned.
	    		if(request.getSession().getAttribute("GRANT_ACCESS_STATUS") !=  null) {
	    			if(((String)request.getSession().getAttribute("GRANT_ACCESS_STATUS")).equalsIgnoreCase("SUCCESS")) {
	    				// The status is removed in both branches, so each grant outcome is
	    				// reported only once and later polls get an empty object.
	    				request.getSession().removeAttribute("GRANT_ACCESS_STATUS");
	    				status.put("sSTATUS", rb.getString("o365.admin.office_365_stgs.restapi_access_granted"));
	    				// When HA is enabled, the reply URLs are refreshed after a successful
	    				// grant, and only then.
	    				if(HAHandler.isHAEnabled()) {
	    					MSRestAPIHandler.updateReplyURLS();
	    				}
	    			}
	    			else {
	    				request.getSession().removeAttribute("GRANT_ACCESS_STATUS");
	    				status.put("eSTATUS", rb.getString("o365.admin.office_365_stgs.restapi_access_grant_error"));	
	    			}
	    		}
	    }
		catch(Exception e) {
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
	/**
	 * Diagnostic endpoint: dumps the native execution queue, running reports and profile
	 * collection state to the log and echoes the same text back.
	 */
	public ActionForward printSessionStats(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		Logger logger = Logger.getLogger("O365Logger");
		StringBuilder stringBuilder = new StringBuilder();
		
		// Session details are logged by the credential provider itself and are not part of the
		// text built below.
		O365CredentialProvider.logSessionInfo(true);
		stringBuilder.append("\nQueue Info ::"+NativeExecutionQueue.getQueueInfo());
		stringBuilder.append("\nReports running ::"+AbstractListener.getRunningReportString());
		// The profiles listener is fully qualified because the imported AbstractListener is the
		// reports listener, a different class with the same simple name.
		stringBuilder.append("\nProfiles collecting data ::"+com.calvodex.o365.server.profiles.listener.AbstractListener.getProfilesCollectingData());
		stringBuilder.append("\nProfiles in queue ::"+com.calvodex.o365.server.profiles.listener.AbstractListener.getProfilesInQueue());
		// Nothing here catches exceptions, so a failure in any of these calls propagates out of
		// the action and no text is written.
		logger.info(stringBuilder.toString());
		
		CommonUtil.setResponseText(response, stringBuilder.toString());
		return mapping.findForward(null);
	}
}
