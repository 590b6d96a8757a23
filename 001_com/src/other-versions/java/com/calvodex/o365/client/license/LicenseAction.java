/*
 * Struts dispatch handlers for applying, reading and upgrading the product license, each writing
 * its result straight to the response as text. The two read handlers fetch the framework's license
 * details, localize LICENSE_TYPE through the default resource bundle, and reshape the
 * per-component entries, which arrive as JSON strings, into the forms the UI reads. Applying takes
 * license text from a request parameter, while upgrade takes an uploaded file from the form.
 */
package com.calvodex.o365.client.license;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.license.LicenseHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.upload.FormFile;
import org.json.JSONObject;

public class LicenseAction extends DispatchAction {

	/**
	 * Runs when no dispatch method is named. Applies the license text from the "license" parameter
	 * under the fixed product name, then stores the parent application license only when one is
	 * given and non-empty. The response is "Success", or the exception's message if creating or
	 * applying the license fails, in which case the parent license is not stored.
	 */
	public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			String upgradeStatusMsg = null;
			String licenseContent = request.getParameter("license");
			String parentAppLicense = request.getParameter("parentAppLicense");
			LicenseManager licenseManager = new LicenseManager("Office365 Manager Plus",licenseContent);
			LicenseHandler.applyLicense(licenseManager, "Office365 Manager Plus");
			if(parentAppLicense != null && !parentAppLicense.isEmpty()){
				LicenseManager.storeParentAppLicense(parentAppLicense);
			}
			upgradeStatusMsg = "Success";
			CommonUtil.setResponseText(response, upgradeStatusMsg);
		} catch (Exception e) {
			e.printStackTrace();
			CommonUtil.setResponseText(response, e.getMessage());
		}
		return mapping.findForward(null);
	}
	
	/**
	 * @desc method to get license details
	 */
	public ActionForward getLicenseDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			JSONObject licenseDetails = com.calvodex.ads.fw.license.LicenseManager.getLicenseDetails();
			licenseDetails.put("LICENSE_TYPE", rb.getString(licenseDetails.getString("LICENSE_TYPE")));
			JSONObject componentDetails = licenseDetails.getJSONObject("COMPONENT_DETAILS");
			// A Mailboxes entry wins over Users; it is copied inside COMPONENT_DETAILS as Users
			// with NumberOfUsers taken from NumberOfMailboxes, whereas a plain Users entry is
			// placed at the top level.
			if(componentDetails.has("Mailboxes")){
				JSONObject licenseObject = new JSONObject(componentDetails.getString("Mailboxes"));
				licenseObject.put("NumberOfUsers", licenseObject.get("NumberOfMailboxes"));
				componentDetails.put("Users", licenseObject);
			} else if(componentDetails.has("Users")){
				licenseDetails.put("Users", new JSONObject(componentDetails.getString("Users")));
			}
			// Technicians wins over HelpDeskUsers; the latter's NumberOfUsers is read as a long
			// and repeated as NumberOfTechnicians.
			if(componentDetails.has("Technicians")){
				licenseDetails.put("TECHNICIANS", new JSONObject(componentDetails.getString("Technicians")));
			} else if(componentDetails.has("HelpDeskUsers")){
				JSONObject technicians = new JSONObject(componentDetails.getString("HelpDeskUsers"));
				technicians.put("NumberOfTechnicians", technicians.getLong("NumberOfUsers"));
				licenseDetails.put("TECHNICIANS", technicians);
			}
			// Domains wins over Tenants, with NumberOfDomains repeated as NumberOfTenants.
			if(componentDetails.has("Domains")){
				JSONObject tenants = new JSONObject(componentDetails.getString("Domains"));
				tenants.put("NumberOfTenants", tenants.getLong("NumberOfDomains"));
				licenseDetails.put("TENANTS", tenants);
			} else if(componentDetails.has("Tenants")){
				licenseDetails.put("TENANTS", new JSONObject(componentDetails.getString("Tenants")));
			}
			if(componentDetails.has("OWA")){
				licenseDetails.put("OWA", new JSONObject(componentDetails.getString("OWA")));
			}
			CommonUtil.setResponseText(response, licenseDetails.toString());
		} catch (Exception e) {
			// On any failure no response body is written.
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}
	
	/**
	 * Replaces COMPONENT_DETAILS with a flat map from localized labels to counts for display. The
	 * user count starts at "0" and is taken from Users before Mailboxes. Whenever a Domains or
	 * Tenants entry exists, it becomes "Unlimited" and a tenant-count row is added.
	 */
	public ActionForward getLicenseComponentDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			JSONObject licenseDetails = com.calvodex.ads.fw.license.LicenseManager.getLicenseDetails();
			licenseDetails.put("LICENSE_TYPE", rb.getString(licenseDetails.getString("LICENSE_TYPE")));
			JSONObject componentDetails = licenseDetails.getJSONObject("COMPONENT_DETAILS");
			JSONObject uiLicenseComponents = new JSONObject();
			String numberOfMailBoxes = "0";
			com.calvodex.o365.server.license.LicenseManager.getInstance();
			if(componentDetails.has("Users")){
				 numberOfMailBoxes = new JSONObject(componentDetails.getString("Users")).getString("NumberOfUsers");
			} else if(componentDetails.has("Mailboxes")){
				numberOfMailBoxes = new JSONObject(componentDetails.getString("Mailboxes")).getString("NumberOfMailboxes");
			}
			
			if(componentDetails.has("Domains")){
				numberOfMailBoxes = "Unlimited";
				uiLicenseComponents.put(rb.getString("o365.header.tab_component.license.no_of_tenants"), new JSONObject(componentDetails.getString("Domains")).getString("NumberOfDomains"));
			} else if(componentDetails.has("Tenants")){
				numberOfMailBoxes = "Unlimited";
				uiLicenseComponents.put(rb.getString("o365.header.tab_component.license.no_of_tenants"),new JSONObject(componentDetails.getString("Tenants")).getString("NumberOfTenants"));
			}
			// For the compared license name, the user row is shown only with a finite count.
			// Otherwise a technician row is added when HelpDeskUsers exists, and the user row is
			// always added, even as "Unlimited" or "0".
			if(com.calvodex.o365.server.license.LicenseManager.licenseName.equalsIgnoreCase("Log360")){
				if(!numberOfMailBoxes.equalsIgnoreCase("Unlimited")){
					uiLicenseComponents.put(rb.getString("o365.header.tab_component.license.no_of_users"), numberOfMailBoxes);
				}
			} else {
				if(componentDetails.has("HelpDeskUsers")){
					uiLicenseComponents.put(rb.getString("o365.header.tab_component.license.no_of_technician"), new JSONObject(componentDetails.getString("HelpDeskUsers")).getString("NumberOfUsers"));
				}
				uiLicenseComponents.put(rb.getString("o365.header.tab_component.license.no_of_users"), numberOfMailBoxes);
			}
			licenseDetails.put("COMPONENT_DETAILS", uiLicenseComponents);
			CommonUtil.setResponseText(response, licenseDetails.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}
	
	/**
	 * @desc method to upgrade license
	 */
	public ActionForward upgrade(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The status object is written in every case: sSTATUS on success, or eSTATUS with the
		// invalid-file message on any exception, including a form that is not a DynaActionForm.
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {
			FormFile browsedLicenseFile = (FormFile) ((DynaActionForm) form).get("UPLOADED_FILE");
			LicenseHandler.upgrade(browsedLicenseFile);
			status.put("sSTATUS", rb.getString("o365.header.tab_component.license.lic_appiled_success"));
		} catch (Exception e) {
			status.put("eSTATUS", rb.getString("o365.header.tab_component.license.invalid_lic_file"));
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	

}
