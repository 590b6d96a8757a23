/*
 * Serves helpdesk-audit history requests as Struts dispatch actions that write JSON or an export
 * straight to the response. Each method reads a REQUEST_DETAILS JSON parameter and stamps it with
 * the signed-in user's id from AuthUtil. It then hands the JSON to HDTAuditHandler for a data
 * model, or to HDTExportHandler for a file export. Neither method names a forward.
 */
package com.calvodex.o365.client.delegation;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.common.TableSetterHandler;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTExportHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class HDTAuditAction extends DispatchAction {
    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * HDTAudit has the datas and date filled for which history data have to be
     * fetched
     */
    public ActionForward getHDDAudit(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
                    throws Exception {
        // Starts empty so that when the handler call throws, the body is still written as {}
        // alongside the 500 status.
        JSONObject dataModel = new JSONObject();
        try {
            Long userId = AuthUtil.getUserCredential().getUserId();
            JSONObject requestDetails = null;
            if(request.getParameter("REQUEST_DETAILS") != null){
                requestDetails = new JSONObject(request.getParameter("REQUEST_DETAILS").toString());
            }else {
                requestDetails = new JSONObject();
            }
            // Put overwrites any USER_ID sent in the client JSON, so the lookup always runs for
            // the authenticated user.
            requestDetails.put("USER_ID", userId);
            dataModel = HDTAuditHandler.getHDDAudit(requestDetails);
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        CommonUtil.setResponseText(response,dataModel.toString());
        return mapping.findForward(null);
    }
    
    public ActionForward exportReport(ActionMapping mapping, ActionForm actionform, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        try {
            JSONObject exportObj = null;
            String contentType = request.getContentType();
            if (request.getParameter("REQUEST_DETAILS") != null) {
                // With no content type, or one declaring a UTF-8 charset, the parameter is used as
                // the container decoded it. Otherwise, for example
                // application/x-www-form-urlencoded with no charset, its ISO-8859-1 bytes are
                // re-decoded with the platform default charset.
                exportObj = contentType == null || contentType.toLowerCase().contains("charset=utf-8") ? new JSONObject(new String(
                        request.getParameter("REQUEST_DETAILS").getBytes()))
                        : new JSONObject(new String(request.getParameter("REQUEST_DETAILS").getBytes("8859_1")));
            } else {
                exportObj = new JSONObject();
            }
            exportObj.put("IS_EXPORT", request.getParameter("IS_EXPORT"));
            exportObj.put("FILE_FORMAT", request.getParameter("FILE_FORMAT"));
            exportObj.put("MAIL_SETTINGS", request.getParameter("MAIL_SETTINGS"));
            exportObj.put("IS_EXPORT", request.getParameter("IS_EXPORT"));
            exportObj.put("CLASS_NAME", "com.calvodex.o365.server.delegation.HDTAuditHandler");
            exportObj.put("USER_ID", AuthUtil.getUserCredential().getUserId());
            // TABLE_NAME must come from REQUEST_DETAILS because getString throws when it is
            // absent. For instance, a missing parameter leaves exportObj as {}, and the catch then
            // answers 500.
            exportObj.put("EXPORT_COLUMNS",
                    TableSetterHandler.getExportColumns(exportObj.getString("TABLE_NAME"), exportObj.getLong("USER_ID")));
            HDTExportHandler.exportReport(exportObj, request, response);
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
            // sendError is only allowed before the response is committed; once the export has
            // started writing, the failure is only logged.
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
        return mapping.findForward(null);
    }
}
