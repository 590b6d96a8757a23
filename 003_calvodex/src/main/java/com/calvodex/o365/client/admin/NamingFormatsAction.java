/*
 * Serves the naming-format settings screen: each dispatch method forwards request JSON to
 * NamingFormats and writes the result as response text. The update, delete and default-settings
 * methods load the resource bundle for the current user's id and report a localized sSTATUS or
 * eSTATUS. Failures inside their inner try become a generic failure message and are not logged.
 * Exceptions outside it, and any in the read-only methods, are logged and leave the response
 * empty.
 */
package com.calvodex.o365.client.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.NamingFormats;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class NamingFormatsAction extends DispatchAction {
	
	private static Logger logger = Logger.getLogger("O365Logger");
	
	public ActionForward getAllFormats(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) {
		try {
			CommonUtil.setResponseText(res, NamingFormats.getAllFormats().toString());
		}
		catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return mapping.findForward(null);
	}
	
	public ActionForward getFormats(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) {
		try {
			JSONObject dataModel = NamingFormats.getFormats(new JSONObject(req.getParameter("REQUEST_DETAILS")));
			CommonUtil.setResponseText(res, dataModel.toString());
		}
		catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return mapping.findForward(null);
	}
	
	public ActionForward updateFormat(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) {
		try {
			JSONObject status = new JSONObject();
			// The bundle is resolved for the logged-in user's id, so messages follow that user's
			// locale setting.
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(AuthUtil.getUserCredential().getUserId());
			try {
				JSONObject format = new JSONObject(req.getParameter("FORMAT"));
				// The object returned by updateFormat replaces status, so on success the whole
				// reply, including any message, comes from NamingFormats.
				status = NamingFormats.updateFormat(format, rb);
			}
			catch (Exception e) {
				// The exception's detail is dropped and not logged, so a failed update leaves no
				// trace beyond this message.
				status.put("eSTATUS", rb.getString("o365.naming_formats.msg.update_failed"));
			}
			CommonUtil.setResponseText(res, status.toString());
		}
		catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return mapping.findForward(null);
	}
	
	public ActionForward deleteFormat(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) {
		try {
			JSONObject status = new JSONObject();
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(AuthUtil.getUserCredential().getUserId());
			try {
				// A missing or non-numeric FORMAT_ID throws here and is reported as delete_failed,
				// the same as a failure inside deleteFormat.
				Long formatId = Long.parseLong(req.getParameter("FORMAT_ID"));
				NamingFormats.deleteFormat(formatId);
				status.put("sSTATUS", rb.getString("o365.naming_formats.msg.delete_success"));
			}
			catch (Exception e) {
				status.put("eSTATUS", rb.getString("o365.naming_formats.msg.delete_failed"));
			}
			CommonUtil.setResponseText(res, status.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return mapping.findForward(null);
	}
	
	public ActionForward getDefaultSettings(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) {
		try {
			CommonUtil.setResponseText(res, NamingFormats.getDefaultSettings().toString());
		}
		catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return mapping.findForward(null);
	}
	
	public ActionForward updateDefaultSettings(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) {
		try {
			JSONObject status = new JSONObject();
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(AuthUtil.getUserCredential().getUserId());
			try {
				// DEFAULT_FORMAT must be a JSON object string. A parse failure and a failed save
				// both produce the common failure text.
				JSONObject format = new JSONObject(req.getParameter("DEFAULT_FORMAT"));
				NamingFormats.updateDefaultSettings(format);
				status.put("sSTATUS", rb.getString("o365.common.text.success"));
			}
			catch (Exception e) {
				status.put("eSTATUS", rb.getString("o365.common.text.failure"));
			}
			CommonUtil.setResponseText(res, status.toString());
		}
		catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return mapping.findForward(null);
	}
}
