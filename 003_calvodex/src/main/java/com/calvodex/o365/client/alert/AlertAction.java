/*
 * Struts dispatch actions that serve alert requests. Most methods parse a request parameter into a
 * JSON object, pass it to AlertActionHandler, and then write that same object back as the response
 * text, so whatever the handler puts into it is what the client receives. Caught exceptions are
 * logged at INFO level. Only the two delete methods also set status 500 on failure. The response
 * body is written directly, so each method ends by looking up a forward with a null name instead
 * of naming a page.
 */
package com.calvodex.o365.client.alert;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.alert.AlertActionHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class AlertAction extends DispatchAction {
	
	/**
	 * A single static logger is shared by every method in this class, and each log call includes
	 * the exception's stack trace.
	 */
	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Method to get alerts.
	 * 
	 * @param mapping
	 * @param request
	 * @param response
	 * @return ActionForward
	 * @throws Exception
	 */
	public ActionForward getAlertMessages(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			// A missing or malformed PROFILE_DETAILS value throws here and is caught below, so
			// nothing is written and the client gets an empty body with the default status.
			JSONObject alertProps = new JSONObject(request.getParameter("PROFILE_DETAILS"));
			AlertActionHandler.getAlertMessages(alertProps);
			CommonUtil.setResponseText(response, alertProps.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return mapping.findForward(null);
	}

	public ActionForward getAlertSummary(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			JSONObject alertProps = new JSONObject(request.getParameter("PROFILE_DETAILS"));
			AlertActionHandler.getAlertSummary(alertProps);
			CommonUtil.setResponseText(response, alertProps.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return mapping.findForward(null);
	}

	public ActionForward getRecentAlerts(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception{
		try {
			// The request object is built from the O365_ACCOUNT_ID parameter and the logged-in
			// user's id rather than parsed from client JSON.
			JSONObject alertProps = new JSONObject();
			alertProps.put("O365_ACCOUNT_ID", request.getParameter("O365_ACCOUNT_ID"));
			// Unlike getAlertDetail, there is no null check on the credential, so a missing
			// credential throws inside the try and no response text is written.
			alertProps.put("USER_ID", AuthUtil.getUserCredential().getUserId());
			AlertActionHandler.getRecentAlerts(alertProps);
			CommonUtil.setResponseText(response, alertProps.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return mapping.findForward(null);
	}

	/**
	 * Method to delete selected alerts
	 * 
	 * @param mapping
	 * @param request
	 * @param response
	 * @return ActionForward
	 * @throws Exception
	 */
	public ActionForward deleteAlertMessages(ActionMapping mapping, ActionForm actionform, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// This object is never filled, so the client always receives {}; success and failure
		// differ only by the status code.
		JSONObject deleteAlertIds = new JSONObject();
		try {
			JSONArray alertIds = new JSONArray(request.getParameter("ALERT_IDS"));
			AlertActionHandler.deleteAlertMessages(alertIds);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		// This runs after the catch, so the empty object is sent even when the status was set to
		// 500.
		CommonUtil.setResponseText(response, deleteAlertIds.toString());
		return mapping.findForward(null);
	}
	
	/**
	 * Method to schedule delete alerts
	 * 
	 * @param mapping
	 * @param request
	 * @param response
	 * @return ActionForward
	 * @throws Exception
	 */
	public ActionForward scheduleAlertDeletion(ActionMapping mapping, ActionForm actionform, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Parsing happens outside the try, so malformed DELETE_SETTINGS escapes the method as an
		// exception rather than producing a 500 here.
		JSONObject deleteSettings = new JSONObject(request.getParameter("DELETE_SETTINGS"));
		try {
			AlertActionHandler.scheduleAlertDeletion(deleteSettings);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		// On success or failure, the settings object is echoed back in whatever state the handler
		// left it.
		CommonUtil.setResponseText(response, deleteSettings.toString());
		return mapping.findForward(null);
	}

	/**
	 * Method to get alert detail.
	 * 
	 * @param mapping
	 * @param request
	 * @param response
	 * @return ActionForward
	 * @throws Exception
	 */
	public ActionForward getAlertDetail(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// As in scheduleAlertDeletion, a parse failure here propagates to the caller instead of
		// being logged.
		JSONObject alertDetails = new JSONObject(request.getParameter("ALERT_DETAILS"));
		try {
			// USER_ID is added only when a credential exists, so anonymous requests reach the
			// handler without it.
			if ( AuthUtil.getUserCredential() != null ) {
				alertDetails.put("USER_ID", AuthUtil.getUserCredential().getUserId());
			}
			AlertActionHandler.getAlertDetail(alertDetails);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		// This is written even if the handler threw, so the client may get its own request object
		// back with only a 200 status.
		CommonUtil.setResponseText(response, alertDetails.toString());
		return mapping.findForward(null);
	}

	/**
	 * Method to get alert data.
	 * 
	 * @param mapping
	 * @param request
	 * @param response
	 * @return ActionForward
	 * @throws Exception
	 */
	public ActionForward getAlertData(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		JSONObject alertDetails = new JSONObject(request.getParameter("PROFILE_DETAILS"));
		try {
			AlertActionHandler.getAlertData(alertDetails);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, alertDetails.toString());
		return mapping.findForward(null);
	}
	
}
