/*
 * Struts dispatch actions for the admin connection and proxy settings screens. Each method reads a
 * JSON string from one request parameter or none, calls the matching ProductHandler method, and
 * passes a JSON reply to CommonUtil.setResponseText. The two read methods return the handler's
 * JSON unchanged. The four write methods reply with an object holding either sSTATUS or eSTATUS,
 * and each value is a localized message from the default resource bundle. No state is kept between
 * calls, and every method returns findForward(null), so no named forward is requested.
 */
package com.calvodex.o365.client.admin;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

/**
 * DispatchAction chooses a method by the name given in the request parameter that the Struts
 * mapping configures, so each action must keep this public four-argument signature to be found.
 */
public class ProductSettings extends DispatchAction
{
    //===========ACTION MODULES STARTS=====================
    //========== Product Connection Settings Starts ========
    public ActionForward getSettings(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception
    {
        try
        {
            JSONObject productSettings = ProductHandler.getSettings();
            CommonUtil.setResponseText(httpServletResponse, productSettings.toString());
        }
        catch (Exception e)
        {
            // On any failure the stack trace is printed and nothing is passed to setResponseText,
            // so the caller gets no settings object and no error object.
            e.printStackTrace();
        }
        return actionMapping.findForward(null);
    }

    public ActionForward updateSettings(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception
    {
        JSONObject status = new JSONObject();
        ADSResourceBundle resourceBundle = HDTAuthHandler.getDefaultADSResourceBundle();
        try
        {
            // PRODUCT_SETTINGS must hold a JSON object string. A missing or malformed value makes
            // the JSONObject constructor throw, and the catch below sends the generic save failure
            // text.
            JSONObject productSettings = new JSONObject(httpServletRequest.getParameter("PRODUCT_SETTINGS"));
            // Port and SSL flag are taken from the request the admin is connected over, and put
            // replaces any values the client sent. For example, a save made over https on port
            // 8443 adds CURRENT_PORT 8443 and CURRENT_SSL_STATUS true.
            productSettings.put("CURRENT_PORT", httpServletRequest.getServerPort());
            productSettings.put("CURRENT_SSL_STATUS", httpServletRequest.isSecure());
            ProductHandler.updateSettings(productSettings);
            status.put("sSTATUS", resourceBundle.getString("o365.admin.connection.saved_stgs_success"));
        }
        catch (Exception e)
        {
            String errorMessage = e.getMessage();
            // Only the two select_protocol message keys reach the user as their own localized
            // text. Any other message falls back to the generic failure text, including null,
            // which equalsIgnoreCase treats as unequal.
            if(!"o365.admin.product_settings.connection.select_protocol.http_used".equalsIgnoreCase(errorMessage) && !"o365.admin.product_settings.connection.select_protocol.https_used".equalsIgnoreCase(errorMessage))
            {
                status.put("eSTATUS", resourceBundle.getString("o365.admin.connection.failed_to_save_stgs"));
            }
            else
            {
                // In this branch the exception message is itself a resource key, so it is looked
                // up rather than sent as raw text.
                status.put("eSTATUS", resourceBundle.getString(errorMessage));
            }
            e.printStackTrace();
        }
        CommonUtil.setResponseText(httpServletResponse, status.toString());
        return actionMapping.findForward(null);
    }

    public ActionForward updateProxySettings(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception
    {
        JSONObject status = new JSONObject();
        ADSResourceBundle resourceBundle = HDTAuthHandler.getDefaultADSResourceBundle();
        try
        {
            // PROXY_SETTINGS is parsed the same way as PRODUCT_SETTINGS. A parse failure and a
            // handler failure both give the same proxy_stgs_failed text.
            JSONObject productSettings = new JSONObject(httpServletRequest.getParameter("PROXY_SETTINGS"));
            ProductHandler.updateProxySettings(productSettings);
            status.put("sSTATUS", resourceBundle.getString("o365.admin.connection.proxy_stgs_success"));
        }
        catch (Exception e)
        {
            status.put("eSTATUS", resourceBundle.getString("o365.admin.connection.proxy_stgs_failed"));
            e.printStackTrace();
        }
        CommonUtil.setResponseText(httpServletResponse, status.toString());
        return actionMapping.findForward(null);
    }

    public ActionForward testProxySettings(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception
    {
        JSONObject status = new JSONObject();
        ADSResourceBundle resourceBundle = HDTAuthHandler.getDefaultADSResourceBundle();
        try
        {
            JSONObject productSettings = new JSONObject(httpServletRequest.getParameter("PROXY_SETTINGS"));
            // The same PROXY_SETTINGS input goes to testProxySettings instead of
            // updateProxySettings. Any exception, whatever its cause, yields the single
            // test_failure message.
            ProductHandler.testProxySettings(productSettings);
            status.put("sSTATUS", resourceBundle.getString("o365.admin.connection.proxy.test_success"));
        }
        catch (Exception e)
        {
            status.put("eSTATUS", resourceBundle.getString("o365.admin.connection.proxy.test_failure"));
            e.printStackTrace();
        }
        CommonUtil.setResponseText(httpServletResponse, status.toString());
        return actionMapping.findForward(null);
    }

    public ActionForward getProxySettings(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception
    {
        try
        {
            JSONObject proxySettings = ProductHandler.getProxySetting();
            CommonUtil.setResponseText(httpServletResponse, proxySettings.toString());
        }
        catch (Exception e)
        {
            // As in getSettings, a failure leaves the response without a body.
            e.printStackTrace();
        }
        return actionMapping.findForward(null);
    }

    public ActionForward resetProxySettings(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception
    {
        JSONObject status = new JSONObject();
        ADSResourceBundle resourceBundle = HDTAuthHandler.getDefaultADSResourceBundle();
        try
        {
            // Takes no request input at all; the outcome is reported only through the
            // reset_success or reset_failure text.
            ProductHandler.resetProxySettings();
            status.put("sSTATUS", resourceBundle.getString("o365.admin.connection.proxy.reset_success"));
        }
        catch (Exception e)
        {
            status.put("eSTATUS", resourceBundle.getString("o365.admin.connection.proxy.reset_failure"));
            e.printStackTrace();
        }
        CommonUtil.setResponseText(httpServletResponse, status.toString());

        return actionMapping.findForward(null);
    }

    //========== Product Connection Settings Ends ==========
    //===========ACTION MODULES ENDS=======================
}
