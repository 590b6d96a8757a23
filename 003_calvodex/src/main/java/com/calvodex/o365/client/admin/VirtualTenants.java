/*
 * Struts dispatch action for managing virtual tenants, in which each method reads request
 * parameters, calls the matching static method of VirtualTenantsHandler and writes a JSON object
 * as the response text. getSettings returns the tenant data for the current user. It adds default
 * column details when the client has none and an upgrade message when the license lacks the
 * virtual tenant module. The change methods reply with a localized message under sSTATUS on
 * success or eSTATUS on failure. Calls share no state beyond the logger and the resource bundle
 * field.
 */
package com.calvodex.o365.client.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class VirtualTenants extends DispatchAction {

	private static Logger logger = Logger.getLogger("O365Logger");
	/**
	 * Resource bundle that turns message keys into the localized text of every reply; it is set
	 * when the instance is created.
	 */
	ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
	
	public ActionForward getSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		JSONObject dataModel = null;
		try {
			// The id of the user bound to the current request is passed with the parsed request
			// details.
			Long userId = AuthUtil.getUserCredential().getUserId();
			JSONObject requestDetails = new JSONObject(request.getParameter("REQUEST_DETAILS"));
			dataModel = VirtualTenantsHandler.getVTenants(userId, requestDetails);
			
			// optBoolean yields false when HAS_COLUMNS is absent, so a request without that key
			// gets the default report's column details, while a client sending true skips this
			// lookup.
			if (!requestDetails.optBoolean("HAS_COLUMNS")) {
				String reportName = "CUSTOM_ALL_USERS_VT";
				JSONObject columnDetails = new JSONObject();
				columnDetails.put(reportName, VirtualTenantsHandler.getColumnParams(ReportHandler.getReportId(reportName), AuthUtil.getUserCredential().getUserId()));
				dataModel.put("DEFAULT_REPORT_NAME", reportName);
				dataModel.put("ALL_COLUMN_DETAILS", columnDetails);
			}
			
			// The upgrade message is added only when the license does not cover the virtual tenant
			// menu under delegation; the tenant data is returned either way.
			if (!LicenseManager.supportedModuleMenu("DELEGATION", "VIRTUAL_TENANT")) {
				JSONObject licenseMessage = new JSONObject();
				// Three cases by license: the free edition of this product, any other edition of
				// it, and any other product; each picks its own message key and pricing link.
				if (LicenseManager.licenseName.equalsIgnoreCase("Office365 Manager Plus") &&
					LicenseManager.licenseCode.equalsIgnoreCase("F")) { // Free
					licenseMessage.put("lSTATUS", rb.handleGetObject("o365.license.upgrade_to_professional.free", new String[]{"O365 Manager Plus"}));
					// MessageFormat puts the license name in place of {0} in the fragment appended
					// to the pricing URL.
					licenseMessage.put("PROMOTION_URL", MessageFormat.format(rb.getString("o365.support.pricing_url")+"#Editioncompare?prdLM={0}", LicenseManager.licenseName));
				} else if (LicenseManager.licenseName.equalsIgnoreCase("Office365 Manager Plus")) { // Any Paid
					licenseMessage.put("lSTATUS", rb.handleGetObject("o365.license.upgrade_to_professional",new String[]{"O365 Manager Plus"}));
					licenseMessage.put("PROMOTION_URL", MessageFormat.format(rb.getString("o365.support.pricing_url")+"#Editioncompare?prdLM={0}", LicenseManager.licenseName));
				} else { //Other Products
					// The license type is lowercased and then capitalized, so a type of
					// PROFESSIONAL is shown as Professional.
					licenseMessage.put("lSTATUS", rb.handleGetObject("o365.license.upgrade_to_professional.non_product", new String[]{LicenseManager.licenseName,StringUtils.capitalize(LicenseManager.licenseType.toLowerCase())}));
					licenseMessage.put("PROMOTION_URL", MessageFormat.format(rb.getString("o365.support.pricing_url")+"#pricing?prdLM={0}", LicenseManager.licenseName));
				}
				// This test is case-sensitive, unlike the ones above, so the compare-editions text
				// is chosen only for an exact match of the name.
				licenseMessage.put("PROMOTION_TEXT", rb.getString(LicenseManager.licenseName.equals("Office365 Manager Plus") ? "o365.license.compare_editions" : "o365.common.text.buy_now"));
				dataModel.put("LICENSE_MESSAGE", licenseMessage);
			}
			
			CommonUtil.setResponseText(response, dataModel.toString());
		} catch (Exception e) {
			// Any failure, including a missing or malformed REQUEST_DETAILS, is only logged, and
			// this method then writes no JSON at all.
			logger.log(Level.INFO, "Exception:"+e);
		}
		// The reply is already in the response body, so no forward is looked up by name.
		return mapping.findForward(null);
	}

	public ActionForward editVTenant(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject dataModel = null;
		try {
			// A missing or non-numeric VTENANT_ID makes parseLong throw; the catch below then logs
			// it and no reply is written.
			Long vTenantId = Long.parseLong(request.getParameter("VTENANT_ID"));
			dataModel = VirtualTenantsHandler.editVTenants(vTenantId);
			CommonUtil.setResponseText(response, dataModel.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception:"+e);
		}
		return mapping.findForward(null);
	}
	
	public ActionForward addUpdateVTenants(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		try {
			JSONObject requestDetails = new JSONObject(request.getParameter("REQUEST_DETAILS"));
			// Only the presence of VIRTUAL_TENANT_ID is tested, not its value; with it the success
			// key becomes o365.admin.virtual_tenants.update_success, without it
			// o365.admin.virtual_tenants.add_success.
			String operation = (requestDetails.has("VIRTUAL_TENANT_ID"))? "update" : "add";
			if (VirtualTenantsHandler.addUpdateVTenants(requestDetails)) {
				status.put("sSTATUS", rb.getString("o365.admin.virtual_tenants."+operation+"_success"));
			} else {
				status.put("eSTATUS", rb.getString("o365.admin.virtual_tenants."+operation+"_failed"));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception:"+e);
			// The exception message is used as a resource key, so handler failures are meant to
			// carry a bundle key; if that lookup throws, the exception leaves this method and no
			// status is written.
			status.put("eSTATUS", rb.getString(e.getMessage()));
		}
		// Written after the try, so a status object is sent both on success and on a handled
		// failure.
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
	public ActionForward deleteVTenants(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		try {
			Long vTenantId = Long.parseLong(request.getParameter("VTENANT_ID"));
			// An exception here skips the success message, and its message becomes the key of the
			// eSTATUS text.
			VirtualTenantsHandler.deleteVTenants(vTenantId);
			 status.put("sSTATUS", rb.getString("o365.admin.virtual_tenants.delete_success"));
		} catch (Exception e) {
			status.put("eSTATUS", rb.getString(e.getMessage()));;
			logger.log(Level.INFO, "Exception:"+e);
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
	public ActionForward copyVTenants(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		try {
			Long vTenantId = Long.parseLong(request.getParameter("VTENANT_ID"));
			String vTenantName = request.getParameter("VTENANT_NAME");
			// The copy is made from the tenant with the given id under the name sent in
			// VTENANT_NAME, which is passed as received and is null if the parameter is missing.
			VirtualTenantsHandler.copyVTenants(vTenantId, vTenantName);
			 status.put("sSTATUS", rb.getString("o365.admin.virtual_tenants.copy_success"));
		} catch (Exception e) {
			status.put("eSTATUS", rb.getString(e.getMessage()));;
			logger.log(Level.INFO, "Exception:"+e);
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
	public ActionForward enableDisable(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		try {
			Long vTenantId = Long.parseLong(request.getParameter("VTENANT_ID"));
			// parseBoolean gives true only for the text true in any letter case, so a missing or
			// other value passes false.
			Boolean isEnabled = Boolean.parseBoolean(request.getParameter("IS_ENABLED"));
			VirtualTenantsHandler.toggleEnable(vTenantId, isEnabled);
			 status.put("sSTATUS", rb.getString("o365.admin.virtual_tenants.settings_update_success"));
		} catch (Exception e) {
			status.put("eSTATUS", rb.getString(e.getMessage()));;
			logger.log(Level.INFO, "Exception:"+e);
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
	public ActionForward toggleVTenants(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		try {
			Boolean isEnabled = Boolean.parseBoolean(request.getParameter("IS_ENABLED"));
			// Only the flag is passed, with no tenant id, unlike enableDisable.
			VirtualTenantsHandler.toggleVTenants(isEnabled);
			 status.put("sSTATUS", rb.getString("o365.admin.virtual_tenants.enabled_success"));
		} catch (Exception e) {
			status.put("eSTATUS", rb.getString(e.getMessage()));;
			logger.log(Level.INFO, "Exception:"+e);
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
}
