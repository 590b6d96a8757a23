package com.calvodex.ads.fw.captcha;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The login captcha settings as the settings page sees them:
 * IS_COUNTER_ENABLED, CAPTCHA_LIMIT (failed logins before the captcha is asked), TIME_TO_RESET
 * (minutes) and CAPTCHA_PARAMS {SHOW_LOGIN_CAPTCHA}; kept as product params (see CaptchaUtil).
 */
public class CaptchaHandler {

    private static Logger out = Logger.getLogger("ADSLogger");

    /**
     * @return the settings; SHOW_LOGIN_CAPTCHA is also given at the top level as the JSON text of
     *         its param row ({PARAM_NAME, PARAM_VALUE})
     */
    public static JSONObject getLogonCaptchaSettings() {
        JSONObject params = CaptchaUtil.getCaptchaParams();
        JSONObject settings = new JSONObject();
        boolean showCaptcha = Boolean.parseBoolean(params.optString("SHOW_LOGIN_CAPTCHA", "false"));
        settings.put("IS_COUNTER_ENABLED", Boolean.parseBoolean(params.optString("IS_COUNTER_ENABLED", "false")));
        settings.put("CAPTCHA_LIMIT", CaptchaUtil.parseInt(params.optString("MAX_INVALID_LOGIN"), CaptchaUtil.DEFAULT_MAX_INVALID_LOGIN));
        settings.put("TIME_TO_RESET", CaptchaUtil.parseInt(params.optString("TIME_TO_RESET"), CaptchaUtil.DEFAULT_TIME_TO_RESET));
        settings.put("CAPTCHA_PARAMS", new JSONObject().put("SHOW_LOGIN_CAPTCHA", showCaptcha));
        settings.put("SHOW_LOGIN_CAPTCHA", new JSONObject().put("PARAM_NAME", "SHOW_LOGIN_CAPTCHA")
                .put("PARAM_VALUE", String.valueOf(showCaptcha)).toString());
        return settings;
    }

    /**
     * Stores the settings given (keys as getLogonCaptchaSettings gives them; missing keys stay).
     * @return {"sSTATUS": "updated"} or {"eSTATUS": reason}
     */
    public static JSONObject updateLogonCaptchaSettings(JSONObject settings) {
        JSONObject status = new JSONObject();
        try {
            if (settings.has("IS_COUNTER_ENABLED")) {
                CaptchaUtil.setCaptchaParam("IS_COUNTER_ENABLED", String.valueOf(settings.getBoolean("IS_COUNTER_ENABLED")));
            }
            if (settings.has("CAPTCHA_LIMIT")) {
                int limit = Integer.parseInt(settings.get("CAPTCHA_LIMIT").toString().trim());
                if (limit < 1) {
                    throw new IllegalArgumentException("CAPTCHA_LIMIT must be at least 1");
                }
                CaptchaUtil.setCaptchaParam("MAX_INVALID_LOGIN", String.valueOf(limit));
            }
            if (settings.has("TIME_TO_RESET")) {
                int minutes = Integer.parseInt(settings.get("TIME_TO_RESET").toString().trim());
                if (minutes < 1) {
                    throw new IllegalArgumentException("TIME_TO_RESET must be at least 1");
                }
                CaptchaUtil.setCaptchaParam("TIME_TO_RESET", String.valueOf(minutes));
            }
            JSONObject captchaParams = settings.optJSONObject("CAPTCHA_PARAMS");
            if (captchaParams != null && captchaParams.has("SHOW_LOGIN_CAPTCHA")) {
                CaptchaUtil.setCaptchaParam("SHOW_LOGIN_CAPTCHA", String.valueOf(captchaParams.getBoolean("SHOW_LOGIN_CAPTCHA")));
            }
            status.put("sSTATUS", "updated");
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
            status.put("eSTATUS", String.valueOf(e.getMessage()));
        }
        return status;
    }
}
