/*
 * Struts dispatch actions that read, save and test the server settings, each writing a JSON body
 * to the response and returning the forward for a null name. Failures are caught inside each
 * method and reported as eSTATUS, using the exception message or, when that is null, its toString.
 * The two mail-related actions swap a generic invalid-mail message for a product-specific one when
 * a user name was supplied.
 */
package com.calvodex.o365.client.admin;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ServerHandler;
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

public class ServerSettings extends DispatchAction {
    private static Logger logger = Logger.getLogger("O365Logger");


    //~--- methods ------------------------------------------------------------
    public ActionForward getSettings(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request,
                                     HttpServletResponse response)
            throws Exception {
        // Errors are logged at INFO and still answered with JSON, so the client receives either
        // the settings or an eSTATUS object.
        try {
            JSONObject serverSettings = ServerHandler.getSettings();
            CommonUtil.setResponseText(response, serverSettings.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            CommonUtil.setResponseText(response, new JSONObject().put("eSTATUS", e.getMessage() != null ? e.getMessage() : e.toString()).toString());
        }

        return actionmapping.findForward(null);
    }

    public ActionForward updateSettings(ActionMapping actionmapping, ActionForm actionform,
                                        HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        // Saves the SERVER_SETTINGS JSON; MAIL_SETTINGS is read before the save so the catch block
        // can see whether a user name was given.
        JSONObject status = new JSONObject();
        JSONObject mailSettings = null;

        try {
            JSONObject serverSettings = new JSONObject(request.getParameter("SERVER_SETTINGS"));
            // getJSONObject throws if MAIL_SETTINGS is absent, leaving mailSettings null and the
            // save not attempted, so the generic error branch is taken.
            mailSettings = serverSettings.getJSONObject("MAIL_SETTINGS");
            ServerHandler.updateSettings(serverSettings);
            status.put("sSTATUS", rb.getString("o365.admin.server_settings.saved_stgs_success"));
        } catch (Exception e) {
            // The message is compared, ignoring case, with the bundle's generic invalid-mail text;
            // only when it matches and USER_NAME is present is the product's own invalid-mail text
            // sent instead.
            if (rb.getString("ads.admin.server_settings.mail_settings_excep.invalid_mail").equalsIgnoreCase(e.getMessage()) && mailSettings != null && mailSettings.has("USER_NAME")) {
                status.put("eSTATUS", rb.getString("o365.admin.server_settings.mail_settings_excep.invalid_mail"));
            } else {
                status.put("eSTATUS", e.getMessage() != null ? e.getMessage() : e.toString());
            }
        }

        CommonUtil.setResponseText(response, status.toString());

        return actionmapping.findForward(null);
    }

    public ActionForward sendTestMail(ActionMapping actionmapping, ActionForm actionform,
                                      HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        // Sends a test mail with the submitted MAIL_SETTINGS; failures get the same invalid-mail
        // substitution as updateSettings.
        JSONObject status = new JSONObject();
        JSONObject mailSettings = null;

        try {
            mailSettings = new JSONObject(request.getParameter("MAIL_SETTINGS"));
            // IS_TEST_MAIL is always set to false, whatever the client sent, before the settings
            // reach sendTestMail.
            mailSettings.put("IS_TEST_MAIL", false);
            ServerHandler.sendTestMail(mailSettings, rb);
            status.put("sSTATUS", rb.getString("o365.admin.server_settings.test_mail_sent_success"));
        } catch (Exception e) {
            if (rb.getString("ads.admin.server_settings.mail_settings_excep.invalid_mail").equalsIgnoreCase(e.getMessage()) && mailSettings != null && mailSettings.has("USER_NAME")) {
                status.put("eSTATUS", rb.getString("o365.admin.server_settings.mail_settings_excep.invalid_mail"));
            } else {
                status.put("eSTATUS", e.getMessage() != null ? e.getMessage() : e.toString());
            }
        }

        CommonUtil.setResponseText(response, status.toString());

        return actionmapping.findForward(null);
    }
}
