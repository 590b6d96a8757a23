/*
 * Serves the two-factor authentication screens as a Struts DispatchAction, where each public
 * method handles one request chosen by dispatch. Most handlers read request parameters and
 * delegate to the static ADSTwoFactorHandler, or to an ADSTwoFactorAuthenticator created by
 * reflection from the class name the handler maps to an AUTH_RULE, then write a JSON reply into
 * the response. Configuration handlers read and save the overall switch, per-mode settings,
 * enrolled users and integrated products. The login-time enrollment, send and verify handlers
 * proceed only for a session that holds TFA login and domain names but no ADS login id. Handlers
 * that act on the signed-in user's own data resolve that user's name and domain from the Long
 * stored under ADS_SESSION_LOGIN_ID.
 */
package com.calvodex.ads.fw.authentication.twofactor;

import com.calvodex.ads.fw.authentication.twofactor.impl.ADSBackupVerificationCode;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.sso.cookie.TicketHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FileUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.security.Principal;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class holds no instance state, so state shared between calls lives in the session, in
 * ADSTwoFactorHandler and in the static fields of ADSBackupVerificationCode.
 */
public class ADSTwoFactorAction extends DispatchAction {

    /**
     * Every catch block below logs here at INFO level, so handler failures appear only at that
     * level.
     */
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * DispatchAction calls this when the request names no method; a container principal selects
     * the homePage forward, and its absence selects tfaLoginPage.
     */
    public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        Principal principal = request.getUserPrincipal();
        if(principal != null) {
            return mapping.findForward("homePage");
        }
        return mapping.findForward("tfaLoginPage");
    }

    public ActionForward getTwoFactorAuthConfig(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // setResponseText sits inside the try, so an exception from any handler call means nothing
        // is written and the client receives an empty body.
        try {
            JSONObject tfaConfig =  new JSONObject();
            tfaConfig.put("IS_ENABLED", ADSTwoFactorHandler.isTwoFactorAuthEnabled());
            tfaConfig.put("TFA_INTEGRATED_PRODUCTS", ADSTwoFactorHandler.getTwoFactorIntegratedProductStatus());
            tfaConfig.put("TFA_CONFIG_LIST", ADSTwoFactorHandler.getTwoFactorAuthConfig(request));
            // The navigation is built from an empty JSON object, so no request input reaches it.
            tfaConfig.put("USER_ENROLLMENT_NAVIGATION", ADSTwoFactorHandler.getUserEnrollmentNavigation(new JSONObject()));
            tfaConfig.put("MODE_OPTIONS", ADSTwoFactorHandler.getUserEnrolledModeOptions(request));
            CommonUtil.setResponseText(response, tfaConfig.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getTwoFactorAuthConfig :", e);
        }
        // The forward looked up under a null name renders no page; the JSON text already written
        // is the whole reply, and every other handler ends the same way.
        return mapping.findForward(null);
    }

    public ActionForward getTwoFactorModeConfig(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject tfaConfig =  new JSONObject();
            // The mode name is passed on unchanged, including null when the parameter is absent.
            String modeName = request.getParameter("TFA_MODE_NAME");
            tfaConfig.put("TFA_MODE_CONFIG", ADSTwoFactorHandler.getTwoFactorModeConfig(modeName, request));
            CommonUtil.setResponseText(response, tfaConfig.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getTwoFactorAuthConfig :", e);
        }
        return mapping.findForward(null);
    }

    public ActionForward getUserEnrollmentConfig(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            // Request parameters are converted once, and the same object feeds both the list and
            // the count, so the two see identical input.
            JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
            JSONObject tfaConfig =  new JSONObject();
            tfaConfig.put("TFA_ENROLLED_USERS", ADSTwoFactorHandler.getUserEnrollmentDetails(requestDetails));
            tfaConfig.put("TFA_ENROLLED_USERS_COUNT", ADSTwoFactorHandler.getNumberOfEnrolledUsers(requestDetails));
            CommonUtil.setResponseText(response, tfaConfig.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getUserEnrollmentDetails :", e);
        }
        return mapping.findForward(null);
    }

    public ActionForward deleteEnrolledUsers(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject result = new JSONObject();
        try {
            JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
            // DELETE_USER_IDS must hold JSON array text such as "[3,7]"; a missing key or
            // malformed text throws before any deletion, so the reply carries the failure key.
            JSONArray userIds = new JSONArray(requestDetails.getString("DELETE_USER_IDS"));
            ADSTwoFactorHandler.deleteUserEnrollment(userIds);
            // Status values here are message keys rather than localized text; the client receives
            // the key itself.
            result.put("sSTATUS", "ads.admin.logon_settings.tfa_settings.user_details_deleted_successfully");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in deleteTFAEnrolledUsers :", e);
            result.put("eSTATUS", "ads.admin.logon_settings.tfa_settings.failed_to_delete_user_details");
        }
        CommonUtil.setResponseText(response, result.toString());
        return mapping.findForward(null);
    }

    public ActionForward saveTwoFactorModeConfig(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject result = new JSONObject();
        try {
            // The request's bundle is handed to the save call for the handler's own use.
            ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(request);
            String modeName = request.getParameter("TFA_MODE_NAME");
            // TFA_MODE_CONFIG must be JSON object text; a missing TFA_MODE_NAME makes the
            // equalsIgnoreCase call below throw, which is caught.
            JSONObject config = new JSONObject(request.getParameter("TFA_MODE_CONFIG"));
            // Only the RSA mode carries an uploaded file. The mode name is matched
            // case-insensitively, and the file read from the form under RSA_SD_CONF_PATH
            // overwrites any client value stored under that key before the save.
            if(modeName.equalsIgnoreCase("TFA_RSA_AUTHENTICATOR")) {
                JSONObject recFileJson = FileUtil.getFileFromRequest(request, form, "RSA_SD_CONF_PATH");
                config.put("RSA_SD_CONF_PATH", recFileJson);
            }
            ADSTwoFactorHandler.saveTwoFactorModeConfig(modeName, config, resourceBundle);
            // The overall state is read again after saving, and the answer picks the key. True
            // gives sSTATUS; false gives DISABLE_TFA, so the client can tell the two outcomes
            // apart.
            if(ADSTwoFactorHandler.isTwoFactorAuthEnabled()) {
                result.put("sSTATUS", "ads.admin.logon_settings.tfa_settings.settings_saved_successfully");
            } else {
                result.put("DISABLE_TFA", "ads.admin.logon_settings.tfa_settings.settings_saved_alert_enable_atleast_one_mode");
            }
        } catch (Exception e){
            // Unlike the other handlers, the error value is the raw exception message; org.json's
            // put with a null value removes the key, so an exception without a message yields
            // "{}".
            result.put("eSTATUS",e.getMessage());
            logger.log(Level.INFO, "Exception in saveTwoFactorModeConfig :" + e.getMessage());
        }
        CommonUtil.setResponseText(response, result.toString());
        return mapping.findForward(null);
    }

    public ActionForward setTwoFactorIntegratedProducts(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject result = new JSONObject();
        try{
            JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
            String productsList = requestDetails.getString("ENABLED_PRODUCTS_LIST");
            // getString throws when ENABLED_PRODUCTS_LIST is absent, so a missing list ends in the
            // failure key below; text such as "[\"A\"]" becomes a one-element array.
            JSONArray enabledProductList = (productsList != null) ? new JSONArray(productsList) : new JSONArray();
            ADSTwoFactorHandler.setTwoFactorIntegratedProductStatus(enabledProductList);
            result.put("sSTATUS","ads.admin.logon_settings.tfa_settings.save_two_factor_integrated_products_success");
        } catch (Exception e){
            logger.log(Level.INFO, "Exception in setTwoFactorIntegratedProducts :", e);
            result.put("eSTATUS","ads.admin.logon_settings.tfa_settings.save_two_factor_integrated_products_failed");
        }
        CommonUtil.setResponseText(response, result.toString());
        return mapping.findForward(null);
    }

    public ActionForward enableDisableTwoFactorAuthConfig(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws  Exception {
        JSONObject result = new JSONObject();
        try{
            JSONObject data = JSONUtil.convertRequestToJSON(request);
            // org.json's getBoolean accepts true and false or the strings "true" and "false"; any
            // other value throws and yields the disable_failed key, even when enabling was
            // requested.
            Boolean isEnabled = data.getBoolean("IS_ENABLED");
            // The status is stored before the secondary-mode call gets the same flag; if that
            // second call throws, the stored status remains.
            ADSTwoFactorHandler.setTwoFactorConfigStatus(isEnabled);
            ADSTwoFactorHandler.disableTwoFactorSecondaryMode(isEnabled);
            if(isEnabled) {
                // After enabling, the handler may still report two-factor as off; the reply is
                // then the wSTATUS warning key instead of the success key.
                if(ADSTwoFactorHandler.isTwoFactorAuthEnabled()) {
                    result.put("sSTATUS","ads.admin.logon_settings.tfa_settings.enable_success");
                } else {
                    result.put("wSTATUS","ads.admin.logon_settings.tfa_settings.enable_atleast_one_config");
                }
            } else {
                result.put("sSTATUS","ads.admin.logon_settings.tfa_settings.disable_success");
            }
        } catch (Exception e){
            result.put("eSTATUS", "ads.admin.logon_settings.tfa_settings.disable_failed");
            logger.log(Level.INFO, "Exception in enableDisableTwoFactorAuthConfig :", e);
        }
        CommonUtil.setResponseText(response, result.toString());
        return mapping.findForward(null);
    }

    public ActionForward getEnrollmentDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject result =  new JSONObject();
        try {
            HttpSession session = request.getSession();
            // The handler proceeds only when the session has no ADS login id but has both the TFA
            // login name and domain name; any other combination gets REDIRECT_TO_LOGIN_PAGE.
            if (session.getAttribute("ADS_SESSION_LOGIN_ID") == null && session.getAttribute("TFA_LOGIN_NAME") != null && session.getAttribute("TFA_DOMAIN_NAME") != null) {
                String providerName = request.getParameter("AUTH_RULE");
                // The AUTH_RULE parameter is mapped to a class name, and a new authenticator is
                // created for each request. A name that does not resolve, or a class that is not
                // an ADSTwoFactorAuthenticator, throws and ends in "failed".
                String className = ADSTwoFactorHandler.getTwoFactorAuthClassName(providerName);
                ADSTwoFactorAuthenticator authenticator = (ADSTwoFactorAuthenticator) CommonUtil.createClassInstance(className);
                result.put("MODE_DETAILS", authenticator.getEnrollmentDetails(request));
                result.put("sSTATUS", "success");
            } else {
                // The redirect signal travels in eSTATUS so the client can tell it apart from the
                // "failed" value set by the catch.
                result.put("eSTATUS", "REDIRECT_TO_LOGIN_PAGE");
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getTwoFactorEnrollmentDetails :", e);
            result.put("eSTATUS", "failed");
        }
        CommonUtil.setResponseText(response, result.toString());
        return mapping.findForward(null);
    }

    public ActionForward sendSecretCode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject result =  new JSONObject();
        // The bundle is fetched before the try so the catch can still localize its fallback
        // message.
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        try {
            HttpSession session = request.getSession();
            if (session.getAttribute("ADS_SESSION_LOGIN_ID") == null && session.getAttribute("TFA_LOGIN_NAME") != null && session.getAttribute("TFA_DOMAIN_NAME") != null) {
                String providerName = request.getParameter("AUTH_RULE");
                String enrollmentKey = request.getParameter("ENROLLMENT_KEY");
                String className = ADSTwoFactorHandler.getTwoFactorAuthClassName(providerName);
                ADSTwoFactorAuthenticator authenticator = (ADSTwoFactorAuthenticator) CommonUtil.createClassInstance(className);
                // The authenticator's own object replaces the reply, and any keys added afterwards
                // go into that object.
                result = authenticator.sendSecretCode(request, response, enrollmentKey);
                // An error is added only when IS_SUCCESS is present and false. The authenticator's
                // MESSAGE is preferred; otherwise the localized send-failure text is used.
                if(result.has("IS_SUCCESS") && !result.getBoolean("IS_SUCCESS")){
                    result.put("ERROR_MESSAGE", (result.has("MESSAGE"))? result.getString("MESSAGE") : rb.getString("ads.login.twofactor.alert_unable_to_send_secret_code"));
                }
            }else {
                result.put("eSTATUS", "REDIRECT_TO_LOGIN_PAGE");
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in sendTwoFactorSecretCode : ", e);
            result.put("ERROR_MESSAGE", rb.getString("ads.login.twofactor.alert_unable_to_send_secret_code"));
        }
        CommonUtil.setResponseText(response, result.toString());
        return mapping.findForward(null);
    }

    public ActionForward verifySecretCode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject result = new JSONObject();
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        try {
            HttpSession session = request.getSession();
            if (session.getAttribute("ADS_SESSION_LOGIN_ID") == null && session.getAttribute("TFA_LOGIN_NAME") != null && session.getAttribute("TFA_DOMAIN_NAME") != null) {
                // VERIFY_AUTH is one JSON parameter that carries AUTH_RULE alongside the values to
                // check; the whole object is handed to validate.
                JSONObject data = new JSONObject(request.getParameter("VERIFY_AUTH"));
                String providerName = data.getString("AUTH_RULE");
                String className = ADSTwoFactorHandler.getTwoFactorAuthClassName(providerName);
                ADSTwoFactorAuthenticator authenticator = (ADSTwoFactorAuthenticator) CommonUtil.createClassInstance(className);
                // The object validate returns is sent as-is, with no IS_SUCCESS post-processing as
                // in sendSecretCode.
                result = authenticator.validate(request, response, data);
            }else {
                result.put("eSTATUS", "REDIRECT_TO_LOGIN_PAGE");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in verifyTwoFactorSecretCode : ", e);
            // The exception message is used as a bundle key, so authenticators report verification
            // errors by throwing with a message key.
            result.put("ERROR_MESSAGE", rb.getString(e.getMessage()));
        }
        CommonUtil.setResponseText(response, result.toString());
        return mapping.findForward(null);
    }

    public ActionForward sessionInvalidate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            // The ticket is removed while the session still exists. Both steps share one try, so a
            // failure in removal leaves the session valid; no body is written.
            TicketHandler ticketHandler = TicketHandler.init();
            ticketHandler.removeTicket(request, response);
            request.getSession().invalidate();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in sessionInvalidate : ", e);
        }
        return mapping.findForward(null);
    }

    public ActionForward getSelfEnrollmentConfiguration(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject result = new JSONObject();
        try {
            // The user is resolved from the session login id, not from request parameters.
            Long loginId = (Long) request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
            Properties prop = CommonUtil.getUserDetails(loginId);
            String loginName = prop.getProperty("NAME");
            String domainName = prop.getProperty("DOMAINNAME");
            JSONArray tfaArray = ADSTwoFactorHandler.getEnabledTwoFactorAuthConfig();
            JSONObject tfaUserDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
            result.put("TFA_USER_DETAILS", tfaUserDetails);
            result.put("CONFIGURED_TFA_ARRAY", tfaArray);
            // The trusted-browser navigation is built from an empty JSON object, as in
            // getTwoFactorAuthConfig.
            result.put("TRUSTED_BROWSERS_NAVIGATION", ADSTwoFactorHandler.getTrustedBrowsersNavigation(loginName, domainName, new JSONObject()));
            result.put("TFA_COOKIE_VALIDITY", ADSTwoFactorAuthenticatorUtil.getCookieValidity());
            result.put("IS_TFA_TRUST_ENABLED", ADSTwoFactorHandler.getDefaultTrustState());
            result.put("IS_BACKUP_VERIFICATION_CODE_ENABLED", ADSTwoFactorHandler.isBackupVerificationCodeConfigured());
            result.put("BVC_NO_OF_CODES", ADSTwoFactorAuthenticatorUtil.getBVCNoOfCodes());
            // These static fields are shared by every request and are overwritten each time this
            // handler runs. An exception in any earlier call skips them, and the code count is
            // read again from the same source as BVC_NO_OF_CODES.
            ADSBackupVerificationCode.maxBVCCodes = ADSTwoFactorAuthenticatorUtil.getBVCNoOfCodes();
            ADSBackupVerificationCode.maxBVCLength = ADSTwoFactorAuthenticatorUtil.getBVCCodeLength();
        } catch (Exception e) {
            // Keys put before the exception stay in the reply, so a failure can return a partial
            // object.
            logger.log(Level.INFO, "Exception in getSelfEnrollmentConfiguration :", e);
        }
        CommonUtil.setResponseText(response, result.toString());
        return mapping.findForward(null);
    }

    public ActionForward getSelfEnrollmentDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject result =  new JSONObject();
        try {
            // This follows the same provider lookup as getEnrollmentDetails but without the
            // session check.
            String providerName = request.getParameter("AUTH_RULE");
            String className = ADSTwoFactorHandler.getTwoFactorAuthClassName(providerName);
            ADSTwoFactorAuthenticator authenticator = (ADSTwoFactorAuthenticator) CommonUtil.createClassInstance(className);
            result.put("MODE_DETAILS", authenticator.getEnrollmentDetails(request));
            result.put("sSTATUS", "success");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getEnrollmentDetails :", e);
            result.put("eSTATUS", "failed");
        }
        CommonUtil.setResponseText(response, result.toString());
        return mapping.findForward(null);
    }

    public ActionForward verifySelfEnrollmentSecretCode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject result = new JSONObject();
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        try {
            // This follows the same flow as verifySecretCode without the session check, and error
            // handling again treats the exception message as a bundle key.
            JSONObject data = new JSONObject(request.getParameter("VERIFY_AUTH"));
            String providerName = data.getString("AUTH_RULE");
            String className = ADSTwoFactorHandler.getTwoFactorAuthClassName(providerName);
            ADSTwoFactorAuthenticator authenticator = (ADSTwoFactorAuthenticator) CommonUtil.createClassInstance(className);
            result = authenticator.validate(request, response, data);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in verifySecretCode : ", e);
            result.put("ERROR_MESSAGE", rb.getString(e.getMessage()));
        }
        CommonUtil.setResponseText(response, result.toString());
        return mapping.findForward(null);
    }

    public ActionForward verifySelfEnrollmentDUOAuth(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject result = new JSONObject();
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        try {
            // The provider is fixed to TFA_DUO_AUTHENTICATOR, and validate receives an empty
            // object, so the authenticator reads any input it needs from the request.
            String className = ADSTwoFactorHandler.getTwoFactorAuthClassName("TFA_DUO_AUTHENTICATOR");
            ADSTwoFactorAuthenticator authenticator = (ADSTwoFactorAuthenticator) CommonUtil.createClassInstance(className);
            result = authenticator.validate(request, response, new JSONObject());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in verifyDUOWebAuthenticator : ", e);
            result.put("ERROR_MESSAGE", rb.getString(e.getMessage()));
        }
        CommonUtil.setResponseText(response, result.toString());
        return mapping.findForward(null);
    }

    public ActionForward sendSelfEnrollmentSecretCode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject result =  new JSONObject();
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        try {
            // This follows the same send flow and IS_SUCCESS handling as sendSecretCode, without
            // the session check.
            String providerName = request.getParameter("AUTH_RULE");
            String enrollmentKey = request.getParameter("ENROLLMENT_KEY");
            String className = ADSTwoFactorHandler.getTwoFactorAuthClassName(providerName);
            ADSTwoFactorAuthenticator authenticator = (ADSTwoFactorAuthenticator) CommonUtil.createClassInstance(className);
            result = authenticator.sendSecretCode(request, response, enrollmentKey);
            if(result.has("IS_SUCCESS") && !result.getBoolean("IS_SUCCESS")){
                result.put("ERROR_MESSAGE", (result.has("MESSAGE"))? result.getString("MESSAGE") : rb.getString("ads.login.twofactor.alert_unable_to_send_secret_code"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in sendSecretCode : ", e);
            result.put("ERROR_MESSAGE", rb.getString("ads.login.twofactor.alert_unable_to_send_secret_code"));
        }
        CommonUtil.setResponseText(response, result.toString());
        return mapping.findForward(null);
    }

    public ActionForward getUserTrustedBrowsers(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
            JSONObject tfaConfig =  new JSONObject();
            Long loginId = (Long) request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
            Properties prop = CommonUtil.getUserDetails(loginId);
            String loginName = prop.getProperty("NAME");
            String domainName = prop.getProperty("DOMAINNAME");
            // The list and the count receive the same name, domain and request details, so they
            // stay consistent.
            tfaConfig.put("TRUSTED_BROWSERS", ADSTwoFactorHandler.getUserTrustedBrowsers(request, loginName, domainName , requestDetails));
            tfaConfig.put("TRUSTED_BROWSERS_COUNT", ADSTwoFactorHandler.getNumberOfTrustedBrowsers(loginName, domainName ,requestDetails));
            CommonUtil.setResponseText(response, tfaConfig.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getUserTrustedBrowsers :", e);
            // JSONObject.put returns the same object, so this chain writes {"eSTATUS":"failed"};
            // unlike the configuration getters, a failure here still produces a body.
            CommonUtil.setResponseText(response, new JSONObject().put("eSTATUS", "failed").toString());
        }
        return mapping.findForward(null);
    }

    public ActionForward deleteUserTrustedBrowser(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject result = new JSONObject();
        try {
            JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
            // DELETE_BROWSER_IDS must hold JSON array text; the ids go straight to the handler,
            // and a missing key or malformed text ends in the failure key.
            JSONArray browserIds = new JSONArray(requestDetails.getString("DELETE_BROWSER_IDS"));
            ADSTwoFactorHandler.deleteTrustedBrowsers(browserIds);
            // The success key is the one used for saved settings, not a deletion-specific key.
            result.put("sSTATUS", "ads.admin.logon_settings.tfa_settings.settings_saved_successfully");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in deleteUserTrustedBrowser :", e);
            result.put("eSTATUS", "ads.admin.logon_settings.tfa_settings.failed_to_save");
        }
        CommonUtil.setResponseText(response, result.toString());
        return mapping.findForward(null);
    }

    public ActionForward getBackupVerificationCode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject tfaConfig =  new JSONObject();
        try {
            // Every backup-code handler first checks that backup codes are configured. When they
            // are not, get and generate reply "{}", and export and print write nothing.
            if(ADSTwoFactorHandler.isBackupVerificationCodeConfigured()) {
                Long loginId = (Long) request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
                Properties prop = CommonUtil.getUserDetails(loginId);
                String loginName = prop.getProperty("NAME");
                String domainName = prop.getProperty("DOMAINNAME");
                tfaConfig.put("TFA_BACKUP_VERIFICATION_CODE", ADSBackupVerificationCode.getEnrollmentDetails(request, loginName, domainName));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getBackupVerificationCode :", e);
        }
        CommonUtil.setResponseText(response, tfaConfig.toString());
        return mapping.findForward(null);
    }

    public ActionForward generateBackupVerificationCode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject tfaConfig =  new JSONObject();
        try {
            if(ADSTwoFactorHandler.isBackupVerificationCodeConfigured()) {
                Long loginId = (Long) request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
                Properties prop = CommonUtil.getUserDetails(loginId);
                String loginName = prop.getProperty("NAME");
                String domainName = prop.getProperty("DOMAINNAME");
                // Generation uses the same session-derived user as the get handler above; only the
                // handler call differs.
                tfaConfig.put("TFA_BACKUP_VERIFICATION_CODE", ADSBackupVerificationCode.generateBackupVerificationCodeDetails(request, loginName, domainName));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in generateBackupVerificationCode:", e);
        }
        CommonUtil.setResponseText(response, tfaConfig.toString());
        return mapping.findForward(null);
    }

    public ActionForward exportBackupVerificationCode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            if(ADSTwoFactorHandler.isBackupVerificationCodeConfigured()) {
                Long loginId = (Long) request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
                Properties prop = CommonUtil.getUserDetails(loginId);
                String loginName = prop.getProperty("NAME");
                String domainName = prop.getProperty("DOMAINNAME");
                // The response is passed to the handler, which writes the export itself; this
                // method adds no body of its own.
                ADSTwoFactorHandler.exportBackupVerificationCode(request, response, loginName, domainName);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in exportBackupVerificationCode:", e);
        }
        return mapping.findForward(null);
    }

    public ActionForward emailBackupVerificationCode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject result = new JSONObject();
        I18N.getInstance().getBundle(request);
        try {
            if(ADSTwoFactorHandler.isBackupVerificationCodeConfigured()) {
                JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
                Long loginId = (Long) request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
                Properties prop = CommonUtil.getUserDetails(loginId);
                String loginName = prop.getProperty("NAME");
                String domainName = prop.getProperty("DOMAINNAME");
                // The handler's object becomes the whole reply. Its catch puts the untranslated
                // message key, whereas sendSecretCode localizes its fallback.
                result = ADSTwoFactorHandler.emailBackupVerificationCode(request, loginName, domainName, requestDetails);
            }
        } catch (Exception e) {
            result.put("ERROR_MESSAGE", "ads.login.twofactor.unable_to_send_mail");
            logger.log(Level.INFO, "Exception in emailBackupVerificationCode :", e);
        }
        CommonUtil.setResponseText(response, result.toString());
        return mapping.findForward(null);
    }

    public ActionForward printBackupVerificationCode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            if(ADSTwoFactorHandler.isBackupVerificationCodeConfigured()) {
                Long loginId = (Long) request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
                Properties prop = CommonUtil.getUserDetails(loginId);
                String loginName = prop.getProperty("NAME");
                String domainName = prop.getProperty("DOMAINNAME");
                // As with export, the handler writes the printable output into the response.
                ADSTwoFactorHandler.printBackupVerificationCode(request, response, loginName, domainName);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in printBackupVerificationCode:", e);
        }
        return mapping.findForward(null);
    }
}
