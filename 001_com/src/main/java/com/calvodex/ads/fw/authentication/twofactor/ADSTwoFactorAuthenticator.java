package com.calvodex.ads.fw.authentication.twofactor;

import com.adventnet.authentication.lm.Authenticator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * One second-factor mode (the class named by the mode's PAM module). validate checks the code
 * the user gave and marks the session; authenticate, run by the log-in, passes only after that.
 */
public abstract class ADSTwoFactorAuthenticator extends Authenticator {

    /** Checks the user's answer (modeDetails); the result has IS_VALID, and ERROR_MESSAGE when not. */
    public abstract JSONObject validate(HttpServletRequest request, HttpServletResponse response, JSONObject modeDetails) throws Exception;

    /** What the user needs to enrol in this mode; none by default. */
    public JSONObject getEnrollmentDetails(HttpServletRequest request) throws Exception {
        return new JSONObject();
    }

    /** Sends the one-time code to the user's enrolled address; a mode that sends none says so. */
    public JSONObject sendSecretCode(HttpServletRequest request, HttpServletResponse response, String enrollmentKey) throws Exception {
        JSONObject result = new JSONObject();
        result.put("IS_SUCCESS", false);
        result.put("MESSAGE", "ads.login.twofactor.alert_unable_to_send_secret_code");
        return result;
    }
}
