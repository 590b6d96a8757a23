/*
 * Serves the JSON behind the main UI shell: the tab list, the left-hand menus for each section,
 * the signed-in user's settings, delegation flags, global data, the client-side resource bundle,
 * and a service-install request. Struts DispatchAction chooses the method by name from a request
 * parameter set in the action mapping. Each method resolves the current user through AuthUtil,
 * asks a server-side handler for data, and writes that data as response text. Failures are printed
 * and swallowed, so a failing call usually sends no body at all. The body is already written when
 * each method returns, so no named forward is requested.
 */
package com.calvodex.o365.client.common;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.WrapperUtil;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TabHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;
import com.me.tools.zcutil.METrack;

import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class TabElements extends DispatchAction {

	public ActionForward getMainTabs(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		try {
			// The bundle is loaded before the handler call because it is needed only for the
			// refusal message below.
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			Long userId = AuthUtil.getUserCredential().getUserId();
			JSONArray tabList = TabHandler.getMainTabs(userId);
			// A null tab list means the handler refused this user. The client then gets an object
			// holding eSTATUS instead of an array, so callers must check the response type.
			if (tabList == null) {
				JSONObject status = new JSONObject();
				status.put("eSTATUS", rb.getString("o365.restapi.error.api_not_allowed_for_user"));
				CommonUtil.setResponseText(response, status.toString());
			} else {
				CommonUtil.setResponseText(response, tabList.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mapping.findForward(null);
	}

	public ActionForward getReportLHS(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		try {
			Long userId = AuthUtil.getUserCredential().getUserId();
			JSONObject dataModel = TabHandler.getReportLHS(userId);
			CommonUtil.setResponseText(response, dataModel.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	public ActionForward getAdminLHS(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		try {
			Long userId = AuthUtil.getUserCredential().getUserId();
			// Admin and delegation menus share one TabHandler entry point and differ only by the
			// section key passed in.
			JSONObject dataModel = TabHandler.getLHS(userId, "ADMIN");
			CommonUtil.setResponseText(response, dataModel.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}
	
	public ActionForward getTasksLHS(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		try {
			Long userId = AuthUtil.getUserCredential().getUserId();
			JSONObject dataModel = TabHandler.getTasksLHS(userId);
			CommonUtil.setResponseText(response, dataModel.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	public ActionForward getAuditLHS(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		try {
			JSONObject params = null;
			// PARAMS is optional, and null is passed on when it is absent. Malformed JSON throws
			// here, and that ends the call with nothing written.
			if (request.getParameter("PARAMS") != null) {
				params = new JSONObject(request.getParameter("PARAMS"));
			}
			Long userId = AuthUtil.getUserCredential().getUserId();
			JSONObject dataModel = TabHandler.getAuditLHS(userId, params);
			CommonUtil.setResponseText(response, dataModel.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	public ActionForward getDelegationLHS(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		try {
			Long userId = AuthUtil.getUserCredential().getUserId();
			JSONObject dataModel = TabHandler.getLHS(userId, "DELEGATION");
			CommonUtil.setResponseText(response, dataModel.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	public ActionForward getMonitoringLHS(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		try {
			JSONObject params = null;
			if (request.getParameter("PARAMS") != null) {
				params = new JSONObject(request.getParameter("PARAMS"));
			}
			Long userId = AuthUtil.getUserCredential().getUserId();
			JSONObject dataModel = TabHandler.getMonitoringLHS(userId, params);
			CommonUtil.setResponseText(response, dataModel.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	public ActionForward getPersonalSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		try {
			Credential cred = AuthUtil.getUserCredential();
			Long userId = cred.getUserId();
			JSONObject personalSettings = new JSONObject();
			JSONObject personalizeSettings = PersonalizeHandler.getUserPersonalizedSettings(userId);
			personalSettings.put("USER_ID", userId);
			personalSettings.put("USER_NAME", cred.getLoginName());
			personalSettings.put("DOMAIN_NAME", cred.getDomainName());
			// In org.json, put with a null value removes the key rather than storing a JSON null.
			personalizeSettings.put("EXPORT_PASSWORD", null); 	// Keep the export password out of the client-side data
			personalSettings.put("PERSONALIZE", personalizeSettings);
			// The two product flags are always opposites, because both come from the same static
			// field.
			personalSettings.put("IS_INTEGRATED_PRODUCT", ProductHandler.isIntegratedProduct);
			personalSettings.put("IS_NATIVE_PRODUCT", !ProductHandler.isIntegratedProduct);

			JSONObject mailServerData = MailHandler.getMailSettings();
			// Mail counts as configured only when the settings contain SERVER_NAME. optString
			// returns an empty string when no admin address is set.
			personalSettings.put("IS_MAIL_CONFIGURED", mailServerData.has("SERVER_NAME"));
			personalSettings.put("ADMIN_MAIL_ID", mailServerData.optString("ADMIN_MAIL_ID"));
			
			boolean isRated = SupportAction.isRated();
			personalSettings.put("IS_RATED", (isRated));
			// The && short-circuits, so when isRated is true the usage check is skipped and the
			// flag is false.
			personalSettings.put("GET_PRODUCT_RATING", ((!isRated && SupportAction.isProductUsedEfficiently())));
			
			CommonUtil.setResponseText(response, personalSettings.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	public ActionForward getDelegatedAction(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		try {
			JSONObject delegatedActions = new JSONObject();
			HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
			Credential cred = AuthUtil.getUserCredential();
			JSONObject delegationFlags = new JSONObject();
			// Any entry in superAdminAccounts grants every flag. Even then, CAN_CHANGE_PASSWORD
			// still depends on the domain's password policy.
			if (authObject.superAdminAccounts.size() > 0) {
				delegationFlags.put("CAN_CHANGE_PASSWORD", RoleHandler.canChangePassword(cred.getDomainName()));
				delegationFlags.put("SHOW_SCHEDULE_REPORTS", true);
				delegationFlags.put("SHOW_PERSONALIZE_SETTINGS", true);
				delegationFlags.put("SHOW_ACCOUNT_SETTINGS", true);
				delegationFlags.put("CONFIGURE_MAIL", true);
				delegationFlags.put("EXPORT_REPORTS", true);
				delegationFlags.put("EMBED_DASHBOARD", true);
				delegationFlags.put("GRAPH_EXPORT", true);
				delegationFlags.put("AUDIT_CONFIGURATION", true);
				delegationFlags.put("ALERT_CONFIGURATION", true);
				delegationFlags.put("LICENSE_DETAILS", true);
				delegatedActions.put("IS_SUPER_ADMIN", true);
			} else {
				// Other users get each flag from membership of a menu key in lhsMenus. Several
				// keys differ from their flag names, for example REPORT_PROFILES gives
				// AUDIT_CONFIGURATION and MAIL_SERVER gives CONFIGURE_MAIL.
				HashSet settings = authObject.lhsMenus;
				delegationFlags.put("CAN_CHANGE_PASSWORD",
						RoleHandler.canChangePassword(cred.getDomainName()) && settings.contains("PERSONALIZE"));
				delegationFlags.put("SHOW_SCHEDULE_REPORTS", settings.contains("SCHEDULE_REPORTS"));
				delegationFlags.put("SHOW_PERSONALIZE_SETTINGS", settings.contains("PERSONALIZE"));
				delegationFlags.put("SHOW_ACCOUNT_SETTINGS", settings.contains("OFFICE365_SETTINGS"));
				delegationFlags.put("CONFIGURE_MAIL", settings.contains("MAIL_SERVER"));
				delegationFlags.put("EXPORT_REPORTS", settings.contains("EXPORT_REPORTS"));
				delegationFlags.put("EMBED_DASHBOARD", settings.contains("EMBED_DASHBOARD"));
				delegationFlags.put("GRAPH_EXPORT", settings.contains("GRAPH_EXPORT"));
				delegationFlags.put("AUDIT_CONFIGURATION", settings.contains("REPORT_PROFILES"));
				delegationFlags.put("ALERT_CONFIGURATION", settings.contains("ALERT_PROFILES"));
				delegationFlags.put("LICENSE_DETAILS", settings.contains("LICENSE_DETAILS"));
				delegatedActions.put("IS_SUPER_ADMIN", false);
			}
			// ALLOW_LICENSE is decided by the license, not by the role, and applies to both
			// branches. When the UI is not restricted it is true. When restricted, it is true only
			// if the GENERAL module's menu set holds ALLOW_LICENSE.
			delegationFlags.put("ALLOW_LICENSE",
					(LicenseManager.getInstance().uiRestricted)
							? ((HashSet) LicenseManager.moduleVsMenu.get("GENERAL")).contains("ALLOW_LICENSE")
							: true);
			delegatedActions.put("DELEGATED_ACTIONS", delegationFlags);
			CommonUtil.setResponseText(response, delegatedActions.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	public ActionForward getGlobalData(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		try {
			JSONObject globalData = new JSONObject();
			globalData.put("METRACK_CID", METrack.getCustomerID());
			CommonUtil.setResponseText(response, globalData.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	public ActionForward getI18NKeys(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		try {
			// The bundle name comes from the current product's parameters, and the locale comes
			// from the delegation auth object, not from the request.
			String baseName = CommonUtil.getProductParamValue(CommonUtil.getProductId())
					.getString("JS_RESOURCE_BUNDLE_NAME");
			CommonUtil.setResponseText(response, I18N.getInstance().getJSBundle(baseName,
					HDTAuthHandler.getAuthObject().defaultLocale));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	public ActionForward installAsService(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Unlike the other methods, this one always writes a body after the catch. It holds
		// sSTATUS on success, or eSTATUS with the raw exception message on failure. A failure
		// while loading the bundle is not caught and propagates to the caller.
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();		
		try {
			WrapperUtil.installAsService();
			status.put("sSTATUS", rb.getString("o365.header.tab_component.notification.service_install_success"));
		} catch (Exception e) {
			status.put("eSTATUS", e.getMessage());
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
}
