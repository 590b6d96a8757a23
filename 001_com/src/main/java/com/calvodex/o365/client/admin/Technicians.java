/*
 * Struts dispatch action for technician administration. Most methods parse a JSON string from a
 * request parameter, hand it to TechnicianUserHandler or another server handler, and write a JSON
 * reply through CommonUtil.setResponseText. A success reply carries an sSTATUS key and a failure
 * reply carries an eSTATUS key. Handlers and isPermissionAllowed throw exceptions whose message is
 * a resource key, and the catch blocks pass that key to the resource bundle to get the text shown.
 * The two export methods write no status reply; they build a descriptor and let HDTExportHandler
 * write the response.
 */
package com.calvodex.o365.client.admin;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ChangePasswordHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TableSetterHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTExportHandler;
import com.calvodex.o365.server.license.LicenseManager;

import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As a Struts DispatchAction, each public method with the ActionForward signature can be reached
 * as a separate operation, chosen by the dispatch parameter configured for this action.
 */
public class Technicians extends DispatchAction {
	public ActionForward getTechnicianSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject requestObject = null;
			// A missing or blank TECHNICIAN_DETAILS parameter becomes an empty JSON object, so
			// getTechnicians always gets a non-null filter.
			if(request.getParameter("TECHNICIAN_DETAILS")!=null && !request.getParameter("TECHNICIAN_DETAILS").trim().isEmpty()) {
				requestObject = new JSONObject(request.getParameter("TECHNICIAN_DETAILS"));
			} else {
				requestObject = new JSONObject();
			}
			JSONArray roles = RoleHandler.getRoles();
			JSONArray accounts = Office365Handler.getAccounts();
			JSONArray authentications = TechnicianUserHandler.getAuthentications();
			JSONObject dataModel = TechnicianUserHandler.getTechnicians(requestObject);
			// The technician list from getTechnicians is extended with the lookup data the
			// settings page needs: roles, accounts, authentication types and the product
			// authentication constant.
			dataModel.put("ROLE_DETAILS", roles);
			dataModel.put("ACCOUNT_DETAILS", accounts);
			dataModel.put("AUTH_TYPES",authentications);
			dataModel.put("PRODUCT_AUTH", AuthConstants.O365_AUTHENTICATION);
			Boolean allowAllservice = LicenseManager.getInstance().allowAllServices;
			// A licensed DELEGATION entry takes precedence over allowAllServices. Each flag is
			// true when the menu set holds "ALL" or that flag's own name; for example, the set
			// {"TECHNICIAN_DELEGATION"} yields false, false, true. With no DELEGATION entry and
			// allowAllServices false, ALLOWED_OPERATIONS is left out of the reply.
			if(LicenseManager.getInstance().moduleVsMenu.containsKey("DELEGATION")){
				// The stored value is cast without a check, so a value of another type throws here
				// and ends in the catch below.
				HashSet<String> delegatedMenus = (HashSet<String>) LicenseManager.getInstance().moduleVsMenu.get("DELEGATION");
				JSONObject allowedops = new JSONObject();
				allowedops.put("CROSS_TENANT_DELEGATION",delegatedMenus.contains("ALL") || delegatedMenus.contains("CROSS_TENANT_DELEGATION"));
				allowedops.put("DOMAIN_GROUP_DELEGATION",delegatedMenus.contains("ALL") || delegatedMenus.contains("DOMAIN_GROUP_DELEGATION"));
				allowedops.put("TECHNICIAN_DELEGATION",delegatedMenus.contains("ALL") || delegatedMenus.contains("TECHNICIAN_DELEGATION"));
				dataModel.put("ALLOWED_OPERATIONS",allowedops);
			}
			else if(allowAllservice)
			{
				JSONObject allowedops = new JSONObject();
				allowedops.put("CROSS_TENANT_DELEGATION",allowAllservice);
				allowedops.put("DOMAIN_GROUP_DELEGATION",allowAllservice);
				allowedops.put("TECHNICIAN_DELEGATION",allowAllservice);
				dataModel.put("ALLOWED_OPERATIONS",allowedops);
			}
			CommonUtil.setResponseText(response, dataModel.toString());	
		} catch(Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	public ActionForward getDetailedView(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			JSONObject requestObject = null;
			// Unlike getTechnicianSettings, an absent parameter passes null to
			// getDetailedTechnician, and a blank one fails to parse and ends in the catch.
			if(request.getParameter("TECHNICIAN_DETAILS")!=null) {
				requestObject = new JSONObject(request.getParameter("TECHNICIAN_DETAILS"));
			}
			JSONObject dataModel = TechnicianUserHandler.getDetailedTechnician(requestObject);
			dataModel.put("ACCOUNT_DETAILS", Office365Handler.getAccounts());
			CommonUtil.setResponseText(response, dataModel.toString());
		} catch(Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(null);
	} 

	public ActionForward addTechnician(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {
			JSONObject technicianDetails = new JSONObject(request.getParameter("TECHNICIAN_DETAILS"));
			// Each entry in the returned array describes one technician that was not added. The
			// entry count is formatted into the message, and the array itself goes back under
			// TECH_STATUS.
			JSONArray errors = TechnicianUserHandler.addTechnician(technicianDetails);
			if(errors.length()>0)
			{
				JSONObject eStatus = new JSONObject();
				eStatus.put("MESSAGE",rb.handleGetObject("o365.license.count_exceeded.unable_to_add", new String[] {String.valueOf(errors.length())}));
				eStatus.put("TECH_STATUS",errors);
				status.put("eSTATUS",eStatus);
			}
			else
			{
				status.put("sSTATUS", rb.getString("o365.admin.technicians.user_added_success"));
			}
		} catch(Exception e) {
			// Here eSTATUS is an object holding MESSAGE, matching the partial-failure shape above.
			// The later methods put a plain string under eSTATUS, so clients must handle both
			// shapes.
			status.put("eSTATUS", new JSONObject().put("MESSAGE",rb.getString(e.getMessage())));	
		}
		CommonUtil.setResponseText(response, status.toString());	
		return mapping.findForward(null);

	}

	public ActionForward changeRole(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {
			JSONObject technicianDetails = new JSONObject(request.getParameter("TECHNICIAN_DETAILS"));
			// updateTechnician reports a failure by throwing (caught below), so no per-technician errors come back.
			TechnicianUserHandler.updateTechnician(technicianDetails);
			JSONArray errors = new JSONArray();
			if(errors.length()>0)
			{
				JSONObject eStatus = new JSONObject();
				eStatus.put("MESSAGE",rb.handleGetObject("o365.delegation.edit_technician.exception", new String[] {String.valueOf(errors.length())}));
				eStatus.put("TECH_STATUS",errors);
				status.put("eSTATUS",eStatus);
			}
			else{
				status.put("sSTATUS", rb.getString("o365.admin.technicians.user_updated_success"));
			}
		} catch (Exception e) {
			status.put("eSTATUS", rb.getString(e.getMessage()));
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}

	public ActionForward manageActions(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {
			// This method reads its input from the PARAMS parameter rather than
			// TECHNICIAN_DETAILS.
			JSONObject params = new JSONObject(request.getParameter("PARAMS"));
			// fails early when the technician list is missing
			params.getJSONArray("TECHNICIAN_DETAILS");
			JSONArray errors = TechnicianUserHandler.manageActions(params);
			if(errors.length()>0)
			{
				JSONObject eStatus = new JSONObject();
				// The failure count fills the message's placeholder, while TECH_STATUS keeps the
				// per-technician details.
				eStatus.put("MESSAGE",rb.handleGetObject("o365.delegation.edit_technician.exception", new String[] {String.valueOf(errors.length())}));
				eStatus.put("TECH_STATUS",errors);
				status.put("eSTATUS",eStatus);
			}
			else{
				status.put("sSTATUS", rb.getString("o365.admin.technicians.user_updated_success"));
			}
		} catch (Exception e) {
			status.put("eSTATUS", rb.getString(e.getMessage()));
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	public ActionForward changePassword(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {
			JSONObject technicianDetails = new JSONObject(request.getParameter("TECHNICIAN_DETAILS"));
			// USER_ID is the technician whose password changes, which may differ from the caller.
			Long userId = technicianDetails.getLong("USER_ID");
			String oldPass = null;
			Credential cred = AuthUtil.getUserCredential();
			Long adminUserId = RoleHandler.getDefaultAdminUserId();
			// Only the default admin may change passwords. Any other caller gets the failure
			// message and no change is attempted.
			if(cred.getUserId().equals(adminUserId)) {
				// The old password is required only when the admin changes their own password. For
				// any other target, oldPass stays null when passed to ChangePasswordHandler.
				if(adminUserId.equals(userId)) {
					oldPass = technicianDetails.getString("OLD_PASSWORD");
				}
				String userName = technicianDetails.getString("USER_NAME");
				String newPassword = technicianDetails.getString("PASSWORD");
				String domainName = technicianDetails.getString("DOMAIN_NAME");
				ChangePasswordHandler.changePassword(userName, domainName, oldPass, newPassword);
				// The user name is formatted into the success text.
				status.put("sSTATUS", rb.handleGetObject("o365.admin.technicians.pwd_changed_success", new String[]{userName}));
			} else {
				status.put("eSTATUS", rb.getString("o365.admin.personalize.failed_change_pwd"));
			}
		} catch(Exception e) {
			e.printStackTrace();
			status.put("eSTATUS", rb.getString(e.getMessage()));
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}

	public ActionForward deleteTechnician(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {
		     // A missing or non-numeric USER_ID throws here and goes to the catch, so no deletion
		     // happens.
		     Long userId = Long.parseLong(request.getParameter("USER_ID"));
		     // isPermissionAllowed never returns false; a refusal arrives as an exception whose
		     // message is the resource key shown to the user.
		     if(isPermissionAllowed(userId)) {
			TechnicianUserHandler.deleteTechnician(userId);
			status.put("sSTATUS", rb.getString("o365.admin.technicians.user_deleted_success"));
		     }
		}catch(Exception e) {
		      e.printStackTrace();
		      status.put("eSTATUS", rb.getString(e.getMessage()));
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}

	/**
	 * The default-admin check comes first. If the default admin is logged in and targets their own
	 * id, the reply is the default-user message, not the logged-in-user one. Any other id returns
	 * true.
	 */
	public static Boolean isPermissionAllowed(Long userId) throws Exception {
		Credential cred = AuthUtil.getUserCredential();
		if(userId.equals(RoleHandler.getDefaultAdminUserId()))
		{
			throw new Exception("o365.admin.technicians.no_permission_modify_default_user");
		}		
		else if(userId.equals(cred.getUserId()))
		{
			throw new Exception("o365.admin.technicians.no_permission_modify_logged_in_user");
		}
		else{
			return true;
		}		
	}

	public ActionForward exportReport(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			JSONObject exportObj = new JSONObject();
			// The search filter is nested under SEARCH_OBJECT. exportDetailedReport instead uses
			// the parsed object itself as the descriptor.
			if(request.getParameter("TECHNICIAN_DETAILS") != null)
			{
				exportObj.put("SEARCH_OBJECT", new JSONObject(request.getParameter("TECHNICIAN_DETAILS")));
			}
			exportObj.put("IS_EXPORT", request.getParameter("IS_EXPORT"));
			exportObj.put("FILE_FORMAT", request.getParameter("FILE_FORMAT"));
			exportObj.put("MAIL_SETTINGS", request.getParameter("MAIL_SETTINGS"));
			exportObj.put("IS_EXPORT", request.getParameter("IS_EXPORT"));
			exportObj.put("CLASS_NAME","com.calvodex.o365.server.admin.TechnicianUserHandler");
			// The caller's user id is stored and then read back to pick that user's export columns
			// for the HDT_CONFIG table.
			exportObj.put("USER_ID", AuthUtil.getUserCredential().getUserId());
			exportObj.put("EXPORT_COLUMNS", TableSetterHandler.getExportColumns("HDT_CONFIG", exportObj.getLong("USER_ID")));
			exportObj.put("TABLE_NAME", "HDT_CONFIG");
			// HDTExportHandler writes the response itself, so this method sends no sSTATUS or
			// eSTATUS reply; a failure only prints a stack trace.
			HDTExportHandler.exportReport(exportObj, request, response);
		} catch(Exception e) { 
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}
	
	public ActionForward exportDetailedReport(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			JSONObject exportObj = new JSONObject();
			if(request.getParameter("TECHNICIAN_DETAILS") != null)
			{
				// The technician details object becomes the descriptor itself, so any of its keys
				// with the same names as the ones below are overwritten.
				exportObj =  new JSONObject(request.getParameter("TECHNICIAN_DETAILS"));
			}
			// DETAILED_VIEW and the HDT_DETAILS table distinguish this export from exportReport's
			// HDT_CONFIG one.
			exportObj.put("DETAILED_VIEW", true);
			exportObj.put("IS_EXPORT", request.getParameter("IS_EXPORT"));
			exportObj.put("FILE_FORMAT", request.getParameter("FILE_FORMAT"));
			exportObj.put("MAIL_SETTINGS", request.getParameter("MAIL_SETTINGS"));
			exportObj.put("IS_EXPORT", request.getParameter("IS_EXPORT"));
			exportObj.put("CLASS_NAME","com.calvodex.o365.server.admin.TechnicianUserHandler");
			exportObj.put("USER_ID", AuthUtil.getUserCredential().getUserId());
			exportObj.put("EXPORT_COLUMNS", TableSetterHandler.getExportColumns("HDT_DETAILS", exportObj.getLong("USER_ID")));
			exportObj.put("TABLE_NAME", "HDT_DETAILS");
			HDTExportHandler.exportReport(exportObj, request, response);
		} catch(Exception e) { 
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}
	
	public ActionForward exportSettings(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		JSONObject settings = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		// This text is looked up before the try, so any exception in the update gets the generic
		// failed_to_update message rather than one derived from the exception.
		String msg = rb.getString("o365.admin.personalize.failed_to_update");
		try {
			settings.put("CUSTOM_DESC", request.getParameter("DESCRIPTION"));
			String table = request.getParameter("TABLE_NAME");
			// The criteria targets O365TableSetters by comparing TABLE_SETTER_NAME with the
			// TABLE_NAME parameter; only CUSTOM_DESC is written.
			Criteria crit = new Criteria(Column.getColumn("O365TableSetters", "TABLE_SETTER_NAME"), table, 0);
			// A false return from updateRow gives updated_failure, which is a separate message
			// from the exception fallback.
			if (CommonUtil.updateRow("O365TableSetters", crit, settings)) {
				status.put("sSTATUS", rb.getString("o365.admin.personalize.updated_success"));
			} else {
				status.put("eSTATUS", rb.getString("o365.admin.personalize.updated_failure"));
			}
		}
		catch (Exception e) {
			status.put("eSTATUS", msg);
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, status.toString());
		return actionmapping.findForward(null);
	}

}
