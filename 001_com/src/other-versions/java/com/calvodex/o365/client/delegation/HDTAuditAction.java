/*
 * Serves the delegation audit log through Struts dispatch methods: getHDDAudit answers with audit
 * data as JSON, and exportReport passes an export request to the export handler along with the
 * servlet request and response. Both read an optional REQUEST_DETAILS JSON parameter, add the
 * signed-in user's id from the server-side credential, and leave the work to server handlers.
 */
package com.calvodex.o365.client.delegation;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.common.TableSetterHandler;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTExportHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class HDTAuditAction extends DispatchAction {

	/**
	 * The response is always written. On failure the initial empty dataModel is sent as "{}" with an error status.
	 */
	public ActionForward getHDDAudit(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		JSONObject dataModel = new JSONObject();
		try {
			Long userId = AuthUtil.getUserCredential().getUserId();
			JSONObject requestDetails;
			// A missing REQUEST_DETAILS gives an empty object, so the handler still receives at
			// least USER_ID.
			if (request.getParameter("REQUEST_DETAILS") != null) {
				requestDetails = new JSONObject(request.getParameter("REQUEST_DETAILS").toString());
			} else {
				requestDetails = new JSONObject();
			}
			// The id from the credential replaces any USER_ID sent by the client in
			// REQUEST_DETAILS.
			requestDetails.put("USER_ID", userId);
			dataModel = HDTAuditHandler.getHDDAudit(requestDetails);
		} catch (Exception e) {
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		CommonUtil.setResponseText(response, dataModel.toString());
		// No forward is looked up by name, because the reply body has already been written.
		return mapping.findForward(null);
	}

	public ActionForward exportReport(ActionMapping mapping, ActionForm actionform, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		try {
			JSONObject exportObj;

			if (request.getParameter("REQUEST_DETAILS") != null) {
				exportObj = new JSONObject(request.getParameter("REQUEST_DETAILS").toString());
			} else {
				exportObj = new JSONObject();
			}
			// With org.json, putting a null value removes the key, so an absent request parameter
			// leaves its key unset.
			exportObj.put("IS_EXPORT", request.getParameter("IS_EXPORT"));
			exportObj.put("FILE_FORMAT", request.getParameter("FILE_FORMAT"));
			exportObj.put("MAIL_SETTINGS", request.getParameter("MAIL_SETTINGS"));
			exportObj.put("IS_EXPORT", request.getParameter("IS_EXPORT"));
			exportObj.put("CLASS_NAME", "com.calvodex.o365.server.delegation.HDTAuditHandler");
			exportObj.put("USER_ID", AuthUtil.getUserCredential().getUserId());
			// TABLE_NAME must come from REQUEST_DETAILS, or getString throws and the catch answers
			// with a 500. USER_ID has to be put first because it is read back here.
			exportObj.put("EXPORT_COLUMNS",
					TableSetterHandler.getExportColumns(exportObj.getString("TABLE_NAME"),
							exportObj.getLong("USER_ID")));

			HDTExportHandler.exportReport(exportObj, request, response);
		} catch (Exception e) {
			e.printStackTrace();
			// A committed response can no longer change its status, so sendError is skipped once
			// the export has begun writing.
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
		return mapping.findForward(null);
	}

}
