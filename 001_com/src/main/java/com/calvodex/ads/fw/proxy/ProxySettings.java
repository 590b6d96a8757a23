/*
 * Handles three proxy requests from the admin screen, each dispatched by Struts to one method by
 * name, and passes all storage and connection work to ProxyHandler. Saving and testing reply with
 * a JSON object whose single key gives the outcome: sSTATUS holds a localized success text and
 * eSTATUS a localized failure text. On failure the exception is logged at INFO and does not reach
 * the caller. Loading writes the stored settings as JSON without the password, plus an
 * ENABLE_PROXY flag, or sets status 500 on failure.
 */
package com.calvodex.ads.fw.proxy;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class ProxySettings extends DispatchAction{
    private static Logger out = Logger.getLogger("ADSLogger");

    /**
     * Proxy settings method , saves the entered values
     **/
    public ActionForward proxySettings(ActionMapping actionmapping, ActionForm actionform,
    		HttpServletRequest request,HttpServletResponse response) throws Exception 
    {

        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        JSONObject proxyStatus = new JSONObject();
        try
        {
            // The handler reads the values straight from the request, and any exception it throws
            // turns the reply into the eSTATUS message below.
            ProxyHandler.setProxySettings(request);
            proxyStatus.put("sSTATUS", rb.getString("ads.admin.server_settings.proxy_settings.success"));
        }
        catch (Exception ex)
        {
            proxyStatus.put("eSTATUS", rb.getString("ads.admin.server_settings.proxy_settings.fail"));
            out.log(Level.INFO," ", ex);
        }
        response.getWriter().write(proxyStatus.toString());
        return actionmapping.findForward(null);
    }
    
    /**
     * Proxy Test connection method , test the entered connection values
     **/
    public ActionForward testConnection(ActionMapping actionmapping, ActionForm actionform,
    		HttpServletRequest request,HttpServletResponse response) throws Exception 
    {
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        JSONObject proxySettings = new JSONObject();
        JSONObject proxyStatus = new JSONObject();

        try 
        {
            // Only these four parameters are passed to the test; a missing parameter is put as
            // null, which org.json treats as removing the key, so the handler sees that key
            // absent.
            proxySettings.put("SERVER_NAME", request.getParameter("SERVER_NAME"));
            proxySettings.put("PORT", request.getParameter("PORT"));
            proxySettings.put("USER_NAME", request.getParameter("USER_NAME"));
            proxySettings.put("PASSWORD", request.getParameter("PASSWORD"));
            
            ProxyHandler.testConnection(proxySettings);
            proxyStatus.put("sSTATUS",rb.getString("ads.admin.server_settings.proxy_settings.server_up"));
        } 
        catch (Exception e) 
        {
            proxyStatus.put("eSTATUS",rb.getString("ads.admin.server_settings.proxy_settings.server_down"));
            out.log(Level.INFO," ", e);
        }
        response.getWriter().write(proxyStatus.toString());
        return actionmapping.findForward(null);
    }
    
    /**
    * Get Proxy settings method , loads the stored values
    **/
    public ActionForward getProxySettings(ActionMapping actionmapping, ActionForm actionform,
    		HttpServletRequest request, HttpServletResponse response) throws Exception  {
    		JSONObject proxySettings = new JSONObject();
    	try 
    	{	
    		proxySettings = ProxyHandler.getProxySettings();
    		// The password is dropped before the settings are written out, so the form receives
    		// the other stored fields but never that one.
    		proxySettings.remove("PASSWORD");
    		// The flag is derived only from whether a server name is stored: stored {SERVER_NAME,
    		// PORT} gives ENABLE_PROXY true, and an empty store gives false.
    		if(proxySettings.has("SERVER_NAME")) {
    			proxySettings.put("ENABLE_PROXY", true);
    		} else {
    			proxySettings.put("ENABLE_PROXY", false);
    		}
    		response.getWriter().write(proxySettings.toString());
    	}
    	catch (Exception e) {
    			e.printStackTrace();
    			// Writing is the last step in the try, so a failure leaves the body empty and only
    			// the 500 status tells the client.
    			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    		}
    	return null;	
    }
}
