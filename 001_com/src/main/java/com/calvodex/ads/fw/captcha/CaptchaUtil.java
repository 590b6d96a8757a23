package com.calvodex.ads.fw.captcha;

import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * The login captcha as the login code sees it. The settings are params of this product
 * (CommonUtil product params, ADSProductParams): SHOW_LOGIN_CAPTCHA ("true"/"false"), IS_COUNTER_ENABLED
 * ("true"/"false"), MAX_INVALID_LOGIN (failed logins before the captcha is asked) and
 * TIME_TO_RESET (minutes after which failed logins are forgotten).
 */
public class CaptchaUtil {

    private static Logger out = Logger.getLogger("ADSLogger");

    static final String[] PARAM_NAMES = {"SHOW_LOGIN_CAPTCHA", "IS_COUNTER_ENABLED", "MAX_INVALID_LOGIN", "TIME_TO_RESET"};
    /** Session attribute holding the text of the captcha last shown to this session. */
    public static final String SESSION_CAPTCHA_TEXT = "ADS_CAPTCHA_TEXT";
    /** Request parameter carrying the text the user typed. */
    public static final String CAPTCHA_PARAM = "captcha";

    static final int DEFAULT_MAX_INVALID_LOGIN = 3;
    static final int DEFAULT_TIME_TO_RESET = 30;

    /** @return the stored params as PARAM_NAME -> PARAM_VALUE */
    static JSONObject getCaptchaParams() {
        JSONObject params = new JSONObject();
        for (String paramName : PARAM_NAMES) {
            String value = CommonUtil.getProductParamValue(paramName);
            if (value != null) {
                params.put(paramName, value);
            }
        }
        return params;
    }

    static void setCaptchaParam(String paramName, String paramValue) throws Exception {
        if (!CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), paramName, paramValue)) {
            throw new Exception("Captcha param " + paramName + " not saved");
        }
    }

    /** @return the stored value of the param, null when it is not set */
    public static String getCaptchaParam(String paramName) {
        JSONObject params = getCaptchaParams();
        return params.has(paramName) ? params.getString(paramName) : null;
    }

    /**
     * @return IS_ENABLED (the failed-login counter is on), MAX_INVALID_LOGIN and TIME_TO_RESET
     *         (minutes)
     */
    public static JSONObject getLogonCaptchaSettings() {
        JSONObject params = getCaptchaParams();
        JSONObject settings = new JSONObject();
        settings.put("IS_ENABLED", Boolean.parseBoolean(params.optString("IS_COUNTER_ENABLED", "false")));
        settings.put("MAX_INVALID_LOGIN", parseInt(params.optString("MAX_INVALID_LOGIN"), DEFAULT_MAX_INVALID_LOGIN));
        settings.put("TIME_TO_RESET", parseInt(params.optString("TIME_TO_RESET"), DEFAULT_TIME_TO_RESET));
        return settings;
    }

    static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * When the session has been asked for a captcha (session attribute showCaptcha "true") and the
     * login captcha is on, the typed text (parameter "captcha") must match the captcha shown
     * (session attribute ADS_CAPTCHA_TEXT), ignoring case. The shown text is used once.
     * @throws LoginException ads.login.common.error.invalid_captcha when it does not match
     */
    public static void verifyCaptchaOnLogin(String loginName, String domainName, HttpServletRequest request) throws LoginException {
        HttpSession session = request.getSession(false);
        if (session == null || !"true".equals(session.getAttribute("showCaptcha"))
                || !"true".equalsIgnoreCase(getCaptchaParam("SHOW_LOGIN_CAPTCHA"))) {
            return;
        }
        Object expected = session.getAttribute(SESSION_CAPTCHA_TEXT);
        session.removeAttribute(SESSION_CAPTCHA_TEXT);
        String typed = request.getParameter(CAPTCHA_PARAM);
        if (expected == null || typed == null || !expected.toString().equalsIgnoreCase(typed.trim())) {
            out.log(Level.INFO, "Wrong captcha for " + loginName + " in " + domainName);
            throw new LoginException("ads.login.common.error.invalid_captcha");
        }
    }
}
