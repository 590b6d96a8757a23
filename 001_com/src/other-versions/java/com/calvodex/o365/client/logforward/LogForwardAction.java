/*
 * Struts dispatch actions that read, update and remove log forwarding settings through
 * LogForwardHandler and write the handler's JSON reply as the response text. Each method prints
 * and rethrows any exception, leaving error handling to the framework.
 */
package com.calvodex.o365.client.logforward;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.logforward.LogForwardHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class LogForwardAction extends DispatchAction{

	public ActionForward getSettings(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception{
		JSONObject settings = null;
		try {
			settings = LogForwardHandler.getSettings();
			CommonUtil.setResponseText(response, settings.toString());
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
		return actionmapping.findForward(null);
	}

	public ActionForward updateSettings(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception{
		JSONObject settings = null;
		JSONObject status   = null;
		try {
			// SETTINGS must hold a JSON object string. The response is written only after the
			// handler succeeds, so a failure sends no body from this method.
			settings = new JSONObject(request.getParameter("SETTINGS"));
			status   = LogForwardHandler.updateSettings(settings);
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
		CommonUtil.setResponseText(response, status.toString());
		return actionmapping.findForward(null);
	}
	
	/**
	 * Follows the same flow as updateSettings, passing the parsed SETTINGS to removeSettings and
	 * writing its status only on success.
	 */
	public ActionForward removeSettings(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception{
		JSONObject settings = null;
		JSONObject status   = null;
		try {
			settings = new JSONObject(request.getParameter("SETTINGS"));
			status = LogForwardHandler.removeSettings(settings);
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
		CommonUtil.setResponseText(response, status.toString());
		return actionmapping.findForward(null);
	}
	
}
