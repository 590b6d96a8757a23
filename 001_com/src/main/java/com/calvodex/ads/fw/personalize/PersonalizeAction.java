/*
 * Struts dispatch action for a user's personalization settings, with each method doing its work
 * through PersonalizeHandler. The page methods (unspecified, personalize, restoreDefaults) store
 * the settings and a status message as request attributes and forward to "personalizeSettings".
 * The other two methods, getPersonalizeSettings and updatePersonalizeSettings, write JSON text
 * straight to the response and then call findForward with null. Status text comes from the
 * request's resource bundle: success goes under sSTATUS and failure under eSTATUS.
 */
package com.calvodex.ads.fw.personalize;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class PersonalizeAction extends DispatchAction {

	/**
	 * Default handler used when no dispatch method is named; if loading fails, the exception is
	 * only printed and the page still renders without the personalizeSettings attribute.
	 */
	public ActionForward unspecified(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			JSONObject personalizeSettings = PersonalizeHandler.getPersonalizeSettings(request);
			request.setAttribute("personalizeSettings", personalizeSettings);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return actionmapping.findForward("personalizeSettings");
	}

	/**
	 * On failure nothing is written to the response, so the caller gets an empty body rather than
	 * an error object.
	 */
	public ActionForward getPersonalizeSettings(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			JSONObject personalizeSettings = PersonalizeHandler.getPersonalizeSettings(request);
			CommonUtil.setResponseText(response, personalizeSettings.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return actionmapping.findForward(null);
	}

	public ActionForward personalize(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// errorMsg holds the resource key of the failure message, or stays null when the update
		// succeeded.
		String errorMsg = null;
		try {
			PersonalizeHandler.updateSettings(request, actionform);
		} catch (final Exception e) {
			errorMsg = "ads.admin.personalize.message.fail_to_save";
			e.printStackTrace();
		}
		// Settings are reloaded after the update, even when it failed, so the page shows what is
		// actually stored; this call sits outside the try, so its exceptions propagate to the
		// caller.
		final JSONObject personalizeSettings = PersonalizeHandler.getPersonalizeSettings(request);
		request.setAttribute("personalizeSettings", personalizeSettings);
		final ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		if (errorMsg == null) {
			request.setAttribute("sSTATUS", rb.getString("ads.admin.personalize.message.success"));
		} else {
			request.setAttribute("eSTATUS", rb.getString(errorMsg));
		}
		return actionmapping.findForward("personalizeSettings");
	}

	/**
	 * Replies with a JSON object holding exactly one of sSTATUS or eSTATUS, chosen by whether
	 * updateSettings threw.
	 */
	public ActionForward updatePersonalizeSettings(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		final JSONObject personalizeSettings = new JSONObject();
		final ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		try {
			PersonalizeHandler.updateSettings(request, actionform);
			personalizeSettings.put("sSTATUS", rb.getString("ads.admin.personalize.message.success"));
		} catch (final Exception e) {
			personalizeSettings.put("eSTATUS", rb.getString("ads.admin.personalize.message.fail_to_save"));
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, personalizeSettings.toString());
		return actionmapping.findForward(null);
	}

	public ActionForward restoreDefaults(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		final ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		try {
			PersonalizeHandler.updateDefaultSettings(request);
			final HttpSession session = request.getSession();
			// Runs only after updateDefaultSettings returns normally; a failure skips the session
			// change.
			session.removeAttribute("AAA_SYSTEM_SETTINGS");
			final JSONObject personalizeSettings = PersonalizeHandler.getPersonalizeSettings(request);
			request.setAttribute("sSTATUS", rb.getString("ads.admin.personalize.message.success"));
			request.setAttribute("personalizeSettings", personalizeSettings);
		} catch (final Exception e) {
			// Uses the ".fail" message key rather than ".fail_to_save", and leaves
			// personalizeSettings unset, so the page gets no settings after a failed reset.
			request.setAttribute("eSTATUS", rb.getString("ads.admin.personalize.message.fail"));
			e.printStackTrace();
		}
		return actionmapping.findForward("personalizeSettings");
	}
}
