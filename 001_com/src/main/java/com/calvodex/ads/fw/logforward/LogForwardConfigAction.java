/*
 * Exposes log-forwarding configuration operations as Struts dispatch actions, each a thin wrapper
 * around a matching static method of LogForwardConfigHandler. Struts DispatchAction picks which
 * public method runs from the request parameter named in the action mapping. Most methods first
 * flatten the request into a JSONObject with JSONUtil.convertRequestToJSON and pass it on, while
 * getAllProductEnabledConfig and canShowSIEM take no input. Every method writes the handler's JSON
 * result as the response text and returns null, so Struts performs no forward and the written body
 * is the whole reply.
 */
package com.calvodex.ads.fw.logforward;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class LogForwardConfigAction extends DispatchAction {
    /**
     * Shared named logger; each method logs caught exceptions here at INFO with an empty message,
     * so failures are visible only in this log.
     */
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Saves the general configuration: the handler receives every request parameter as JSON, and
     * its status object is sent back as text. If conversion, saving or writing throws, the
     * exception is logged and nothing is written, so the client gets an empty body instead of a
     * JSON status.
     */
    public ActionForward saveConfig(ActionMapping map, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject status = new JSONObject();
            JSONObject requestObj = JSONUtil.convertRequestToJSON(request);
            status = LogForwardConfigHandler.saveConfig(requestObj);
            CommonUtil.setResponseText(response, status.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return null;
    }
    /**
     * Product-level counterpart of saveConfig, with the same request-to-handler-to-response path
     * and the same empty body on failure.
     */
    public ActionForward saveProductConfig(ActionMapping map, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject result = new JSONObject();
            JSONObject requestObj = JSONUtil.convertRequestToJSON(request);
            result = LogForwardConfigHandler.saveProductConfig(requestObj);
            CommonUtil.setResponseText(response, result.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return null;
    }
    /**
     * Reads enabled configuration for all products; the request's parameters are not read because
     * the handler takes no arguments.
     */
    public ActionForward getAllProductEnabledConfig(ActionMapping map, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject result = new JSONObject();
            result = LogForwardConfigHandler.getAllProductEnabledConfig();
            CommonUtil.setResponseText(response, result.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return null;
    }
    /**
     * Returns the stored configuration selected by the request's parameters; it declares no
     * checked exception because every exception is caught inside.
     */
    public ActionForward fetchConfig(ActionMapping map, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject result = new JSONObject();
            JSONObject requestObj = JSONUtil.convertRequestToJSON(request);
            result = LogForwardConfigHandler.fetchConfig(requestObj);
            CommonUtil.setResponseText(response, result.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return null;
    }
    public ActionForward fetchProductConfig(ActionMapping map, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject result = new JSONObject();
            JSONObject requestObj = JSONUtil.convertRequestToJSON(request);
            result = LogForwardConfigHandler.fetchProductConfig(requestObj);
            CommonUtil.setResponseText(response, result.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return null;
    }

    /**
     * Toggles forwarding as the request parameters describe and echoes the handler's result; the
     * product variant below does the same through its own handler method.
     */
    public ActionForward doEnableDisable(ActionMapping map, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject result = new JSONObject();
            JSONObject requestObj = JSONUtil.convertRequestToJSON(request);
            result = LogForwardConfigHandler.doEnableDisable(requestObj);
            CommonUtil.setResponseText(response, result.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return null;
    }
    public ActionForward doProductEnableDisable(ActionMapping map, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject result = new JSONObject();
            JSONObject requestObj = JSONUtil.convertRequestToJSON(request);
            result = LogForwardConfigHandler.doProductEnableDisable(requestObj);
            CommonUtil.setResponseText(response, result.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return null;
    }

    /**
     * Reports through the handler whether the SIEM option should be shown, with no input taken
     * from the request.
     */
    public ActionForward canShowSIEM(ActionMapping map, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject result = new JSONObject();
            result = LogForwardConfigHandler.canShowSIEM();
            CommonUtil.setResponseText(response, result.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return null;
    }
}
