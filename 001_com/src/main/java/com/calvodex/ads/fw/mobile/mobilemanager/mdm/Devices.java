package com.calvodex.ads.fw.mobile.mobilemanager.mdm;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.mobile.mobilemanager.enrollment.DeviceEnrollHandler;
import com.calvodex.ads.fw.mobile.mobilemanager.profile.ios.IOSProfileConfigHandler;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The action class of the devices page.
 */
public class Devices extends DispatchAction {

    private static Logger out = Logger.getLogger(Devices.class.getName());

    /**
     * Method for getting the used profile count of the external MDM and to differentiate internal and external MDM.
     * Sets the MPM, external MDM, mail configuration and profile count details on the request
     * and forwards to the app deployment page.
     */
    public ActionForward unspecified(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        boolean isMPMConfigured = IOSProfileConfigHandler.isMPMConfigured();
        boolean isMailConfigured = false;
        // Starts as true so that, when MPM is not configured, the page sees the external MDM flag
        // set without any server check being made.
        boolean isExternalMDMServer = true;
        String usedProfileCount = "0";
        String maxProfileCount = "10";
        // Profile counts are fetched only when MPM is configured and an external MDM server is in
        // use. Otherwise the page shows the defaults of 0 used and 10 maximum.
        if (isMPMConfigured) {
            isExternalMDMServer = IOSProfileConfigHandler.isExternalMDMServerConfigured();
            if (isExternalMDMServer) {
                JSONObject profileCount = DeviceHandler.getProfilesCount();

                // The count is cast to Long, so a value of any other numeric type in the JSON
                // would throw ClassCastException here. Because this method has no catch block,
                // that exception propagates out of the action.
                usedProfileCount = (profileCount.opt("PROFILES_INSTALLED") != null)
                        ? String.valueOf((Long) profileCount.get("PROFILES_INSTALLED")) : "0";

                // A missing MAX_PROFILE_COUNT falls back to "10", the same default used in
                // sendMailToUsersExternalMDM.
                maxProfileCount = (profileCount.opt("MAX_PROFILE_COUNT") != null)
                        ? String.valueOf((Long) profileCount.get("MAX_PROFILE_COUNT")) : "10";
            }
        }
        JSONObject mailSettings = MailHandler.getMailSettings();
        // Mail counts as configured only when the settings object exists and has at least one key.
        // An empty JSON object is treated the same as null.
        if (mailSettings != null && mailSettings.length() != 0) {
            isMailConfigured = true;
        }
        // Every attribute is set on every path, including the MPM-not-configured case, so the
        // AppDeployment view can read all five of them.
        request.setAttribute("IS_MPM_CONFIGURED", isMPMConfigured);
        request.setAttribute("PROFILES_INSTALLED", usedProfileCount);
        request.setAttribute("MAX_PROFILE_COUNT", maxProfileCount);
        request.setAttribute("IS_EXTERNAL_MDM", isExternalMDMServer);
        request.setAttribute("IS_MAIL_CONFIGURED", isMailConfigured);
        return actionmapping.findForward("AppDeployment");
    }

    /**
     * Method for loading the user details matching the search parameters.
     *
     * @param actionMapping The mapping object.
     * @param actionForm    The form object.
     * @param request       The request object.
     * @param response      The response object.
     * @return The forward object containing the specific servlet details.
     */
    public ActionForward loadUsers(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
        try {
            // The return value is discarded. This call only makes sure an HTTP session exists,
            // creating one if needed, before the handlers run.
            request.getSession();
            Hashtable<String, Object> searchProps = DeviceHandler.getSearchParams(request);

            JSONObject returnResult = null;
            returnResult = DeviceHandler.getAllUserDetails(searchProps, request);

            boolean isMailConfigured = false;
            JSONObject mailSettings = MailHandler.getMailSettings();
            if (mailSettings != null && mailSettings.length() != 0) {
                isMailConfigured = true;
            }

            request.setAttribute("IS_MPM_CONFIGURED", IOSProfileConfigHandler.isMPMConfigured());
            request.setAttribute("IS_MAIL_CONFIGURED", isMailConfigured);
            request.setAttribute("ALL_DETAILS", returnResult);
        } catch (Exception e) {
            // Any failure is logged, and the "users" view is still forwarded to. In that case
            // ALL_DETAILS and the flags after the failing step are left unset.
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return actionMapping.findForward("users");
    }

    /**
     * Loads the configured devices matching the search parameters.
     *
     * @param actionmapping The mapping object.
     * @param actionform    The form object.
     * @param request       The request object.
     * @param response      The response object.
     * @return The forward object containing the specific servlet details.
     */
    public ActionForward loadDevices(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) {
        try {
            Hashtable<String, Object> searchProps = DeviceHandler.getSearchParams(request);

            JSONObject returnResult = null;
            returnResult = DeviceHandler.getConfiguredDevices(searchProps, request);

            request.setAttribute("DEVICE_DETAILS", returnResult);
            request.setAttribute("MANAGED_APP_CONFIG", DeviceEnrollHandler.getManagedAppConfigStatus());
        } catch (Exception e) {
            // On failure only the stack frames are logged, not the exception message, and the view
            // then renders with DEVICE_DETAILS unset.
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return actionmapping.findForward("devices");
    }

    /**
     * Pushes all the apps chosen to the devices selected.
     *
     * @param actionmapping The mapping object.
     * @param actionform    The form object.
     * @param request       The request object.
     * @param response      The response object.
     * @return The forward object containing the specific servlet details.
     * @throws Exception
     */
    public ActionForward pushApp(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        try {

            JSONObject jSTATUS = new JSONObject();
            String selectedApps = request.getParameter("appJson");
            String selectedDeviceIDS = request.getParameter("userJson");
            String type = request.getParameter("type");

            // userJson is treated as a comma-separated list of IDs, not as JSON. If the parameter
            // is absent, split throws a NullPointerException, which the catch block below logs.
            String[] selectedUserArray = selectedDeviceIDS.split(",");

            // Pending apps are recorded before the push is triggered, so DeviceHandler.pushApps
            // can pick them up for the selected devices.
            PushManager.addPendingApps(selectedApps, selectedUserArray, type);
            jSTATUS = DeviceHandler.pushApps(selectedUserArray);
            request.setAttribute("RESPONSE", ApplicationHandler.getI18NStatus(rb, jSTATUS).toString());
        } catch (Exception e) {
            // If anything fails, the exception is logged and passed on to the caller.
            out.log(Level.WARNING, " ", e);
            throw e;
        }
        return actionmapping.findForward("success");
    }

    /**
     * Pushes all the apps chosen to the devices selected for the external MDM server.
     *
     * @param actionmapping The mapping object.
     * @param actionform    The form object.
     * @param request       The request object.
     * @param response      The response object.
     * @return The forward object containing the specific servlet details.
     * @throws Exception
     */
    public ActionForward pushAppExternalMDM(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        try {
            String selectedApps = request.getParameter("appJson");
            String selectedDeviceIDS = request.getParameter("userJson");
            // The type parameter is read but not used on the external MDM path.
            request.getParameter("type");

            String[] selectedDeviceIDs = selectedDeviceIDS.split(",");
            // Device IDs are converted to installation IDs, because the external push works with
            // installation IDs rather than device IDs.
            String installationIDs = DeviceHandler.getInstallationIDs(selectedDeviceIDs);

            JSONObject status = PushManager.pushAppExternalMDM(selectedApps, installationIDs);
            request.setAttribute("RESPONSE", ApplicationHandler.getI18NStatus(rb, status).toString());
        } catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
            throw e;
        }
        return actionmapping.findForward("success");
    }

    /**
     * Syncs all the apps.
     *
     * @param actionMapping The mapping object.
     * @param actionForm    The form object.
     * @param request       The request object.
     * @param response      The response object.
     * @return The forward object containing the specific servlet details.
     * @throws Exception
     */
    public ActionForward sync(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        // There is no try/catch here, so a failure in syncAll or in building the status propagates
        // to the Struts framework.
        JSONObject jSTATUS = ApplicationHandler.syncAll();
        request.setAttribute("RESPONSE", ApplicationHandler.getI18NStatus(rb, jSTATUS).toString());
        return actionMapping.findForward("success");
    }

    /**
     * Method to send the device enrollment mail to the selected users using the external MDM.
     * Fails with a status message if the mails would exceed the maximum profile count.
     *
     * @param actionMapping The mapping object.
     * @param actionForm    The form object.
     * @param request       The request object.
     * @param response      The response object.
     * @return The forward object containing the specific servlet details.
     * @throws Exception
     */
    public ActionForward sendMailToUsersExternalMDM(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        try {
            // userGUID arrives HTML-escaped, so it is unescaped before being parsed as a JSON
            // array of GUIDs.
            JSONArray userArray = new JSONArray(StringEscapeUtils.unescapeHtml(request.getParameter("userGUID")));
            String domainName = request.getParameter("DOMAIN_NAME") != null ? request.getParameter("DOMAIN_NAME") : "";
            JSONObject profileCount = DeviceHandler.getProfilesCount();
            Long maxProfileCount, usedProfileCount;

            // Missing counts fall back to 0 installed and 10 maximum. As in unspecified, the
            // values must be Long or the cast fails.
            usedProfileCount = (profileCount.opt("PROFILES_INSTALLED") != null) ? (Long) profileCount.get("PROFILES_INSTALLED") : 0L;
            maxProfileCount = (profileCount.opt("MAX_PROFILE_COUNT") != null) ? (Long) profileCount.get("MAX_PROFILE_COUNT") : 10L;
            // The whole batch is rejected if it would go over the limit. For example, with 8 used,
            // a maximum of 10 and 3 users, 8 + 3 = 11 > 10, so no mail is sent.
            if (usedProfileCount + userArray.length() > maxProfileCount) {
                ADSResourceBundle rb = I18N.getInstance().getBundle(request);
                // The message is given, in order, the remaining slots (10 - 8 = 2 in the example),
                // the used count and the maximum.
                String maxLimitMsg = MessageFormat.format(rb.getString("ads.configuration.mdm.pushmanager_settings.send_mail_limit_exceeded2"),
                        (maxProfileCount - usedProfileCount), usedProfileCount, maxProfileCount);
                // When nothing is installed yet, a shorter message is used that carries only the
                // maximum.
                if (usedProfileCount == 0) {
                    maxLimitMsg = MessageFormat.format(rb.getString("ads.configuration.mdm.pushmanager_settings.send_mail_limit_exceeded1"), maxProfileCount);
                }
                // On the limit path RESPONSE is a JSONObject whose eSTATUS key holds the message.
                // No mail is sent on this path.
                JSONObject responseObj = new JSONObject().put("eSTATUS", maxLimitMsg);
                request.setAttribute("RESPONSE", responseObj);
            } else {
                JSONObject mdmUserList = new JSONObject().put("MDM_USER_LIST", userArray);
                String[] userGuids = new String[userArray.length()];
                for (int i = 0; i < userArray.length(); i++) {
                    userGuids[i] = userArray.get(i).toString();
                }
                // Tokens are added to mdmUserList before the mails are sent, and the object
                // returned by each step replaces the previous one.
                mdmUserList = DeviceHandler.getUserTokens(userGuids, mdmUserList);
                mdmUserList = DeviceEnrollHandler.sendMailToUsersExternal(userGuids, domainName, mdmUserList);
                request.setAttribute("RESPONSE", mdmUserList);
            }
        } catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
            throw e;
        }
        return actionMapping.findForward("success");
    }

    /**
     * Method to send the device enrollment mail to the selected users using the internal MDM.
     *
     * @param actionMapping The mapping object.
     * @param actionForm    The form object.
     * @param request       The request object.
     * @param response      The response object.
     * @return The forward object containing the specific servlet details.
     * @throws Exception
     */
    public ActionForward sendMailToUsers(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            JSONArray jArr = new JSONArray(StringEscapeUtils.unescapeHtml(request.getParameter("userGUID")));
            // A missing DOMAIN_NAME is passed on as an empty string, never as null.
            String domainName = request.getParameter("DOMAIN_NAME") != null ? request.getParameter("DOMAIN_NAME") : "";
            String[] userGuids = new String[jArr.length()];
            for (int i = 0; i < jArr.length(); i++) {
                userGuids[i] = jArr.get(i).toString();
            }
            // Unlike the external MDM path, RESPONSE is set here as a string, not as a JSONObject.
            request.setAttribute("RESPONSE", DeviceEnrollHandler.sendMailToUsers(userGuids, domainName, rb).toString());
        } catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
            throw e;
        }
        return actionMapping.findForward("success");
    }

    /**
     * Method to update the enable/disable status of the managed app configuration.
     *
     * @param actionMapping The mapping object.
     * @param actionForm    The form object.
     * @param request       The request object.
     * @param response      The response object.
     * @return The forward object containing the specific servlet details.
     * @throws Exception
     */
    public ActionForward enableManagedAppConfiguration(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        try {
            // Boolean.valueOf yields true only for "true", ignoring case. A missing or any other
            // value disables the managed app configuration.
            Boolean managedConfigEnableStatus = Boolean.valueOf(request.getParameter("MANAGED_APP_CONFIG"));
            DeviceEnrollHandler.enabledManagedAppConfigStatus(managedConfigEnableStatus);
            request.setAttribute("RESPONSE", "success");
        } catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return actionMapping.findForward("success");
    }
}
