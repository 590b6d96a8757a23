/*
 * Handles delegation roles through Struts dispatch methods: reading role details and settings,
 * creating or updating, deleting and copying roles, and exporting the roles table. Each method
 * parses JSON from request parameters, calls HDTRoleHandler, and writes a JSON reply. The create,
 * delete and copy methods answer with an sSTATUS or eSTATUS key holding a message from the default
 * resource bundle. That key is set only on success or on an exception, so a refused check writes
 * "{}". A deletion also writes an audit entry through HDTAuditHandler.
 */
package com.calvodex.o365.client.delegation;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.common.TableSetterHandler;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTExportHandler;
import com.calvodex.o365.server.delegation.HDTRoleHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class HDTRolesAction extends DispatchAction {

	public static String[] defTabs = new String[] { "HOME", "SUPPORT" }; 
	/**
	 * Failures below are logged at INFO with only the exception's toString and no stack trace.
	 */
	private static Logger logger = Logger.getLogger("O365Logger");

	public ActionForward getSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		try {
			JSONObject requestDetails = new JSONObject();
			// If REQUEST_DETAILS is absent, the handler is called with the empty object.
			if (request.getParameter("REQUEST_DETAILS") != null) {
				requestDetails = new JSONObject(request.getParameter("REQUEST_DETAILS").toString());
			}
			JSONObject dataModel = HDTRoleHandler.getRoleDetails(requestDetails);
			CommonUtil.setResponseText(response, dataModel.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception:" + e);
			// If the handler throws, no body is written, and the reply carries only the 500
			// status.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return mapping.findForward(null);
	}

	public ActionForward getRoleSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		JSONObject dataModel = new JSONObject();
		try {
			// The handler's result is wrapped under DATA_MODEL. On failure nothing is written and
			// no error status is set.
			dataModel.put("DATA_MODEL", HDTRoleHandler.getRoleSettings());
			CommonUtil.setResponseText(response, dataModel.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception:" + e);
		}
		return mapping.findForward(null);
	}

	public ActionForward createRole(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		JSONObject roleDetails = null;
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {
			// ROLE_DETAILS is required: a missing parameter makes the JSONObject constructor
			// throw, which leads to the catch below.
			roleDetails = new JSONObject(request.getParameter("ROLE_DETAILS"));
			// The timestamp, in epoch milliseconds, is set on updates as well as on new roles.
			roleDetails.put("CREATION_TIME", System.currentTimeMillis());
			// A present ROLE_ID means an update, so only the super admin check applies. A new role
			// has its name checked instead. The role is saved only when the check passes.
			boolean allowed;
			if(roleDetails.has("ROLE_ID")) {
				allowed = HDTRoleHandler.assertNotSuperAdminRole(roleDetails.getLong("ROLE_ID"));
			}
			else {
				allowed = !HDTRoleHandler.isRoleNamePresent(roleDetails.getString("ROLE_NAME"));
			}
			if(allowed) {
				HDTRoleHandler.createOrUpdateRole(roleDetails);
				status.put("sSTATUS", rb.getString("o365.admin.business_hrs.updated_success"));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in RolesAction createRole:" + e);
			// The exception message is looked up as a resource-bundle key to build the error text.
			status.put("eSTATUS", rb.getString(e.getMessage()));
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}

	public ActionForward editRole(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		try {
			// A missing or non-numeric ROLE_ID makes parseLong throw NumberFormatException, which
			// ends in a 500.
			Long roleId = Long.parseLong(request.getParameter("ROLE_ID"));
			JSONObject roleDetails = HDTRoleHandler.getRoleSettings(roleId);
			CommonUtil.setResponseText(response, roleDetails.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in RolesAction editRole:" + e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return mapping.findForward(null);
	}

	public ActionForward deleteRole(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {
			// The request object must hold ROLE_ID, and ROLE_NAME is read for the audit entry.
			JSONObject roleDetails = new JSONObject(request.getParameter("ROLE_DETAILS").toString());
			if(HDTRoleHandler.assertNotSuperAdminRole(roleDetails.getLong("ROLE_ID"))) {
				HDTRoleHandler.deleteRole(roleDetails.getLong("ROLE_ID"));
				status.put("sSTATUS", rb.getString("o365.delegation.role.deleted_success"));
				// The audit entry reuses the request object: it records action DELETED, the role
				// name as MANAGED_ON and category ROLE. It is written only after the delete has
				// returned.
				roleDetails.put("AUDIT_ACTION_ID", HDTAuditHandler.DELETED);
				roleDetails.put("MANAGED_ON", roleDetails.get("ROLE_NAME"));
				roleDetails.put("CATEGORY_ID", HDTAuditHandler.ROLE);
				HDTAuditHandler.updateHDDAudit(roleDetails, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			status.put("eSTATUS", rb.getString(e.getMessage()));
			}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}

	public ActionForward copyRole(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {
			JSONObject requestDetails = new JSONObject(request.getParameter("REQUEST_DETAILS"));
			// The source ROLE_ID must pass the super admin check, and the new ROLE_NAME must be
			// unused. Because && short-circuits, the name lookup runs only after the first check
			// passes.
			if(HDTRoleHandler.assertNotSuperAdminRole(requestDetails.getLong("ROLE_ID")) && !HDTRoleHandler.isRoleNamePresent(requestDetails.getString("ROLE_NAME"))) {
				HDTRoleHandler.copyRole(requestDetails);	
				status.put("sSTATUS", rb.getString("o365.admin.business_hrs.updated_success"));	
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in copyRole:" + e);
			status.put("eSTATUS", rb.getString(e.getMessage()));
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}

	public ActionForward exportReport(ActionMapping mapping, ActionForm actionform, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		try {
			// Unlike the audit export, the table is fixed to HDT_ROLES, and the client's role JSON
			// is nested under ROLE_DETAILS rather than being the top-level object.
			JSONObject exportObj = new JSONObject();

			if (request.getParameter("ROLE_DETAILS") != null) {
				exportObj.put("ROLE_DETAILS", new JSONObject(request.getParameter("ROLE_DETAILS")));
			}
			exportObj.put("IS_EXPORT", request.getParameter("IS_EXPORT"));
			exportObj.put("FILE_FORMAT", request.getParameter("FILE_FORMAT"));
			exportObj.put("MAIL_SETTINGS", request.getParameter("MAIL_SETTINGS"));
			exportObj.put("IS_EXPORT", request.getParameter("IS_EXPORT"));
			exportObj.put("CLASS_NAME", "com.calvodex.o365.server.delegation.HDTRoleHandler");
			exportObj.put("USER_ID", AuthUtil.getUserCredential().getUserId());
			// USER_ID is put before this line because getExportColumns reads it back from
			// exportObj.
			exportObj.put("EXPORT_COLUMNS",
					TableSetterHandler.getExportColumns("HDT_ROLES", exportObj.getLong("USER_ID")));
			exportObj.put("TABLE_NAME", "HDT_ROLES");

			HDTExportHandler.exportReport(exportObj, request, response);
		} catch (Exception e) {
			// Failures are only printed, and unlike the audit export, no error status is sent.
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

}
