/*
 * Struts dispatch actions that let an admin page read, save, test and reset product connection
 * settings and proxy settings, each writing a JSON text body straight to the response. Read
 * methods serialize what ProductHandler returns. Write methods parse a JSON request parameter,
 * pass it to ProductHandler, and reply with a status object holding either an sSTATUS or an
 * eSTATUS message looked up in the default resource bundle. Each method returns
 * mapping.findForward(null), so the written text is the whole reply, and failures inside each try
 * are logged or turned into messages rather than rethrown.
 */
package com.calvodex.o365.client.admin;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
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

public class ProductSettings extends DispatchAction{

	/**
	 * Shared by every action; failures are recorded at INFO level with the full stack trace.
	 */
	private static Logger logger = Logger.getLogger("O365Logger");
	
	public ActionForward getSettings(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception{
		
		// On failure nothing is written, so the client receives an empty body instead of an error
		// object.
		try {

			JSONObject productSettings = ProductHandler.getSettings();

			CommonUtil.setResponseText(response, productSettings.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return mapping.findForward(null);		
	}
	
	public ActionForward updateSettings(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception{
		
		JSONObject status = new JSONObject();

		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();

		try {

			// Malformed JSON throws here, before any save, and falls into the generic failure
			// message below.
			JSONObject productSettings = new JSONObject(request.getParameter("PRODUCT_SETTINGS"));
			// These two keys come from the live request rather than the client JSON; put replaces
			// any values the client sent under the same names.
			productSettings.put("CURRENT_PORT", request.getServerPort());
			productSettings.put("CURRENT_SSL_STATUS", request.isSecure());

			ProductHandler.updateSettings(productSettings);

			status.put("sSTATUS", rb.getString("o365.admin.connection.saved_stgs_success"));
		} catch (Exception e) {
			
			String errorMessage = e.getMessage();

			// Only these two protocol messages pass through as their own localized text; any other
			// message, including a null one, which makes equalsIgnoreCase return false, maps to
			// the generic save failure. For example, an exception whose message is the https_used
			// key yields that key's bundle text as eSTATUS.
			if("o365.admin.product_settings.connection.select_protocol.http_used".equalsIgnoreCase(errorMessage) || "o365.admin.product_settings.connection.select_protocol.https_used".equalsIgnoreCase(errorMessage)) {
				status.put("eSTATUS",rb.getString(errorMessage));
			} else {
				status.put("eSTATUS", rb.getString("o365.admin.connection.failed_to_save_stgs"));
			}
			
			logger.log(Level.INFO, e.getMessage(), e);
		}

		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
	public ActionForward updateProxySettings(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception{		
		
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		
		try {
			
			JSONObject productSettings = new JSONObject(request.getParameter("PROXY_SETTINGS"));

			ProductHandler.updateProxySettings(productSettings);

			status.put("sSTATUS", rb.getString("o365.admin.connection.proxy_stgs_success"));

		} catch (Exception e) {
			try {
				// The failure is classified by searching the exception message text, so a wrapped
				// UnknownHostException still matches. A null message throws NullPointerException
				// here, which the inner catch turns into the generic failure.
				if (e.getMessage().contains("java.net.UnknownHostException")) {
					status.put("eSTATUS", rb.getString("o365.admin.connection.proxy_stgs_failed.verify_servername"));
				} else if (e.getMessage().contains("java.net.ConnectException")) {
					status.put("eSTATUS", rb.getString("o365.admin.connection.proxy_stgs_failed.verify_portnumber"));
				} else {
					status.put("eSTATUS", rb.getString("o365.admin.connection.proxy_stgs_failed"));
				}
	
			} catch (Exception ex) {
				
				status.put("eSTATUS", rb.getString("o365.admin.connection.proxy_stgs_failed"));
				// Only this fallback path logs; failures classified above are reported to the
				// client without being logged.
				logger.log(Level.INFO, e.getMessage(), e);
			}
		}
		
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}	
	
	public ActionForward testProxySettings(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception{
		
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();

		try {

			// Uses the same PROXY_SETTINGS parameter and the same message-based classification as
			// updateProxySettings, with test-specific bundle keys.
			JSONObject productSettings = new JSONObject(request.getParameter("PROXY_SETTINGS"));
			ProductHandler.testProxySettings(productSettings);
			status.put("sSTATUS", rb.getString("o365.admin.connection.proxy.test_success"));

		} catch (Exception e) {
			try {
				if (e.getMessage().contains("java.net.UnknownHostException")) {
					status.put("eSTATUS",rb.getString("o365.admin.connection.proxy.test_failure.verify_servername"));
				} else if (e.getMessage().contains("java.net.ConnectException")) {
					status.put("eSTATUS", rb.getString("o365.admin.connection.proxy.test_failure.verify_portnumber"));
				} else {
					status.put("eSTATUS",rb.getString("o365.admin.connection.proxy.test_failure"));
				}

			} catch (Exception ex) {

				status.put("eSTATUS", rb.getString("o365.admin.connection.proxy.test_failure"));
				logger.log(Level.INFO, e.getMessage(), e);
			}
		}

		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}	
	
	public ActionForward getProxySettings(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception{
		
		try {

			// Same pattern as getSettings: any failure leaves the response body empty.
			JSONObject proxySettings = ProductHandler.getProxySetting();

			CommonUtil.setResponseText(response, proxySettings.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return mapping.findForward(null);
	}
	
	public ActionForward resetProxySettings(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception{

		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();		
		
		try {
			
			// Takes no request input, so the status reports only whether the handler call threw.
			ProductHandler.resetProxySettings();
			status.put("sSTATUS", rb.getString("o365.admin.connection.proxy.reset_success"));

		} catch (Exception e) {
			
			status.put("eSTATUS", rb.getString("o365.admin.connection.proxy.reset_failure"));
			logger.log(Level.INFO, e.getMessage(), e);
		}

		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}	
	
}
