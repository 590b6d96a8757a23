/*
 * Struts DispatchAction endpoints for Office 365 restores. Each method URL-decodes the "req"
 * request parameter as JSON, passes it to O365RestoreServer or O365RestoreUtil, and prints the
 * JSON result to the response. All four return null, so Struts does no forward. Exceptions are
 * only logged, which can leave the response body empty.
 */
package com.calvodex.rmp.office365.restore;

import com.calvodex.rmp.common.LogWriter;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class O365RestoreClient extends DispatchAction {

	public ActionForward getActiveRestoreCount(ActionMapping ac, ActionForm af, HttpServletRequest req, HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			// If the "req" parameter is missing, URLDecoder.decode throws on null, and the
			// exception is only logged.
			JSONObject params = new JSONObject(URLDecoder.decode(req.getParameter("req"), "utf-8"));
			// This passes true as the second argument, where getRestoreOperations passes false.
			JSONObject activeRestore = O365RestoreServer.getRestoreOperationsCount(params, true);
			resp.getWriter().print(activeRestore.toString());
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getActiveRestoreCount : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}

	public ActionForward getRestoreOperations(ActionMapping ac, ActionForm af, HttpServletRequest req, HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject retVal = new JSONObject();
			JSONObject params = new JSONObject(URLDecoder.decode(req.getParameter("req"), "utf-8"));
			retVal.put("RESTORE_OPERATIONS", O365RestoreServer.getRestoreOperations(params, false));
			// The count is added only when isCountNeeded is present and true; otherwise only
			// RESTORE_OPERATIONS is returned.
			if (params.has("isCountNeeded") && params.getBoolean("isCountNeeded")) {
				retVal.put("OPERATIONS_COUNT", O365RestoreServer.getRestoreOperationsCount(params, false));
			}
			resp.getWriter().print(retVal.toString());
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getActiveRestoreCount : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	public ActionForward initiateRestore(ActionMapping ac, ActionForm af, HttpServletRequest req, HttpServletResponse resp) {
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(req.getParameter("req"), "utf-8"));
			resp.setContentType("application/json;charset=utf-8");

			HttpSession session = req.getSession();
			// A session without LOGIN_NAME throws here, so no restore is created and nothing is
			// written.
			String initiator = session.getAttribute("LOGIN_NAME").toString();

			resp.getWriter().print(O365RestoreServer.createRestore(params, initiator).toString());
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in O365RestoreClient.initiateRestore : " + LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	public ActionForward getRestoreSteps(ActionMapping ac, ActionForm af, HttpServletRequest req, HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(req.getParameter("req"), "utf-8"));
			// restoreId is required, and getLong throws when it is absent or not numeric.
			Long restoreId = params.getLong("restoreId");
			JSONObject restoreSteps = O365RestoreUtil.formRestoreStepsData(restoreId);
			resp.getWriter().print(restoreSteps.toString());
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getBackupSteps : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}
}
