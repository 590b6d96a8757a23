/*
 * Serves the log-forwarding settings screen through three request handlers: read, update and
 * remove. Each one calls LogForwardHandler and writes the JSON it returns as the response body.
 * Any exception is logged and then rethrown, so a failed call writes no body and Struts exception
 * handling takes over.
 */
package com.calvodex.o365.client.logforward;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.logforward.LogForwardHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class LogForwardAction extends DispatchAction
{
	private static Logger logger = Logger.getLogger("O365Logger");

	public ActionForward getSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject settings=null;
		try
		{
			settings=LogForwardHandler.getSettings();
			CommonUtil.setResponseText(response, settings.toString());
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
			// The exception is rethrown after logging, so the caller never gets a partial settings
			// body.
			throw e;
		}
		return mapping.findForward(null);
	}

	public ActionForward updateSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject settings=null;
		JSONObject status=null;
		try
		{
			// SETTINGS must hold JSON object text. If the parameter is missing or malformed, this
			// constructor throws, and the error is logged and rethrown before the handler is
			// called.
			settings=new JSONObject(request.getParameter("SETTINGS"));
			status=LogForwardHandler.updateSettings(settings);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
			throw e;
		}
		// This line is outside the try, so it runs only when the handler returned without
		// throwing. The status object comes from the handler unchanged.
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}

	public ActionForward removeSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject settings=null;
		JSONObject status=null;
		try
		{
			settings=new JSONObject(request.getParameter("SETTINGS"));
			status=LogForwardHandler.removeSettings(settings);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
			throw e;
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
}
