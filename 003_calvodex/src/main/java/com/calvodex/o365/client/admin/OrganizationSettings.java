/*
 * Serves organization settings through Struts DispatchAction: one method reads the settings and
 * the other adds, deletes or updates them, and both delegate to OrganizationHandler and write JSON
 * text to the response. A failure in the request itself, such as JSON that cannot be parsed, gives
 * an empty body with HTTP 500. updateSettings instead turns a failure of the update into a
 * localized eSTATUS message.
 */
package com.calvodex.o365.client.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.OrganizationHandler;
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

public class OrganizationSettings extends DispatchAction
{
    private static Logger logger = Logger.getLogger("O365Logger");

    public ActionForward getSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            // ORG_SETTINGS must be JSON object text, and the result of getOrgSettings becomes the
            // whole response body. A missing parameter or any handler exception leaves the body
            // empty and sets status 500.
            JSONObject dataModel = OrganizationHandler.getOrgSettings(new JSONObject(request.getParameter("ORG_SETTINGS")));
            CommonUtil.setResponseText(response, dataModel.toString());
        }
        catch (Exception ex)
        {
            logger.log(Level.INFO, ex.getMessage(), ex);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        return mapping.findForward(null);
    }

    public ActionForward updateSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject status = new JSONObject();
        try
        {
            // REQUEST_DETAILS holds the change and must include an OPERATION field; the messages
            // come from the bundle for the current user.
            JSONObject dataModel = new JSONObject (request.getParameter("REQUEST_DETAILS"));
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(AuthUtil.getUserCredential().getUserId());
            // The inner try separates a failed update from a failure to read the request or the
            // bundle; the outer catch turns the latter into a 500 with no body.
            try
            {
                OrganizationHandler.updateOrgSetting(dataModel);

                // OPERATION is checked case-insensitively, and only after the update has run: ADD
                // and DELETE get their own success text, and any other value counts as an update.
                // A missing OPERATION throws here even though the update already happened.
                if (dataModel.getString("OPERATION").equalsIgnoreCase("ADD"))
                {
                    status.put("sSTATUS", rb.getString("o365.organization_settings.status_msg.creation_success"));
                }
                else if (dataModel.getString("OPERATION").equalsIgnoreCase("DELETE"))
                {
                    status.put("sSTATUS", rb.getString("o365.organization_settings.status_msg.deleted_success"));
                }
                else
                {
                    status.put("sSTATUS", rb.getString("o365.organization_settings.status_msg.updation_success"));
                }
            }
            catch (Exception ex)
            {
                logger.log(Level.INFO, ex.getMessage(), ex);

                // A message containing 'Duplicate' takes priority over the operation type;
                // otherwise ADD gets creation_failed and every other operation, DELETE included,
                // gets updation_failed. If OPERATION is missing, getString throws again here and
                // the outer catch answers with 500.
                if (ex.getMessage() != null && ex.getMessage().contains("Duplicate"))
                {
                    status.put("eSTATUS", rb.getString("o365.organization_settings.status_msg.duplicate_attribute_value"));
                }
                else if (dataModel.getString("OPERATION").equalsIgnoreCase("ADD"))
                {
                    status.put("eSTATUS", rb.getString("o365.organization_settings.status_msg.creation_failed"));
                }
                else
                {
                    status.put("eSTATUS", rb.getString("o365.organization_settings.status_msg.updation_failed"));
                }
            }

            CommonUtil.setResponseText(response, status.toString());
        }
        catch (Exception ex)
        {
            logger.log(Level.INFO, ex.getMessage(), ex);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

        return mapping.findForward(null);
    }
}
