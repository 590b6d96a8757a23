/*
 * Struts dispatch actions for the server settings screen, which read the settings, save them and
 * send a test mail through ServerHandler. Each method passes one JSON reply to
 * CommonUtil.setResponseText. On failure, eSTATUS carries the exception's message, or its
 * toString() when the message is null. The two write methods share one rule: a handler message
 * equal to the localized ads invalid_mail text is replaced by the o365 invalid_mail text, but only
 * when the submitted mail settings include USER_NAME.
 */
package com.calvodex.o365.client.admin;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ServerHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class ServerSettings extends DispatchAction
{
    //===========ACTION MODULES STARTS=====================
    //========== Server Settings Start =====================
    public ActionForward getSettings(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception
    {
        try
        {
            JSONObject serverSettings = ServerHandler.getSettings();
            CommonUtil.setResponseText(httpServletResponse,serverSettings.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // put returns the same object, so a failure still yields a body of the form
            // {"eSTATUS": text} for the client to show.
            CommonUtil.setResponseText(httpServletResponse,new JSONObject().put("eSTATUS",e.getMessage() != null ? e.getMessage() : e.toString()).toString());
        }
        return actionMapping.findForward(null);
    }

    public ActionForward updateSettings(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception
    {
        ADSResourceBundle  resourceBundle = HDTAuthHandler.getDefaultADSResourceBundle();
        JSONObject status = new JSONObject();
        JSONObject mailSettings = null;
        try
        {
            JSONObject serverSettings = new JSONObject(httpServletRequest.getParameter("SERVER_SETTINGS"));
            // mailSettings is taken before the update so the catch can test for USER_NAME. If
            // MAIL_SETTINGS is absent, getJSONObject throws, mailSettings stays null, and the raw
            // message is sent.
            mailSettings = serverSettings.getJSONObject("MAIL_SETTINGS");
            ServerHandler.updateSettings(serverSettings);
            status.put("sSTATUS",resourceBundle.getString("o365.admin.server_settings.saved_stgs_success"));
        }
        catch (Exception e)
        {
            // The message is compared with localized text rather than a key, ignoring case. The
            // match therefore holds only when the handler throws that exact text.
            if(resourceBundle.getString("ads.admin.server_settings.mail_settings_excep.invalid_mail").equalsIgnoreCase(e.getMessage()) && mailSettings != null && mailSettings.has("USER_NAME"))
            {
                status.put("eSTATUS",resourceBundle.getString("o365.admin.server_settings.mail_settings_excep.invalid_mail"));
            }
            else
            {
                status.put("eSTATUS",e.getMessage() != null ? e.getMessage() : e.toString());
            }
        }
        CommonUtil.setResponseText(httpServletResponse,status.toString());
        return actionMapping.findForward(null);
    }

    public ActionForward sendTestMail(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception
    {
        ADSResourceBundle resourceBundle = HDTAuthHandler.getDefaultADSResourceBundle();
        JSONObject status = new JSONObject();
        JSONObject mailSettings = null;
        try
        {
            mailSettings = new JSONObject(httpServletRequest.getParameter("MAIL_SETTINGS"));
            // IS_TEST_MAIL is forced to false whatever the client sent, and the resource bundle is
            // passed to the handler as well.
            mailSettings.put("IS_TEST_MAIL", false);
            ServerHandler.sendTestMail(mailSettings,resourceBundle);
            status.put("sSTATUS",resourceBundle.getString("o365.admin.server_settings.test_mail_sent_success"));
        }
        catch (Exception e)
        {
            // Same substitution as in updateSettings. Here mailSettings is the whole MAIL_SETTINGS
            // object, so it is null only when parsing failed.
            if(resourceBundle.getString("ads.admin.server_settings.mail_settings_excep.invalid_mail").equalsIgnoreCase(e.getMessage()) && mailSettings != null && mailSettings.has("USER_NAME"))
            {
                status.put("eSTATUS",resourceBundle.getString("o365.admin.server_settings.mail_settings_excep.invalid_mail"));
            }
            else
            {
                status.put("eSTATUS",e.getMessage() != null ? e.getMessage() : e.toString());
            }
        }
        CommonUtil.setResponseText(httpServletResponse,status.toString());
        return actionMapping.findForward(null);
    }
    //========== Server Settings End =======================
    //===========ACTION MODULES ENDS=======================
}
