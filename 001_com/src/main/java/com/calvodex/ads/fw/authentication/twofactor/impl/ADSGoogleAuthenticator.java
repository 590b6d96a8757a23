/*
 * Runs the Google Authenticator second factor through session attributes over several requests.
 * getEnrollmentDetails offers an unenrolled user a new secret and keeps it in the session as
 * pending. validate checks the typed code against the enrolled secret, or else against the pending
 * one, which it enrols on the first match. It then sets TFA_SUCCESS, so validate must succeed in
 * the same session before authenticate, which accepts and clears that flag once.
 */
package com.calvodex.ads.fw.authentication.twofactor.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticator;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorConstants;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONObject;

/**
 * Google Authenticator mode (a primary mode): the user's authenticator app shows a time-based
 * one-time code (RFC 6238: HMAC-SHA1 of the 30-second step, 6 digits) from a secret shared at
 * enrolment. A user not yet enrolled gets a new secret (getEnrollmentDetails), and the first valid
 * code enrols the user with it (ADSTFAUserEnrollment, the secret kept encrypted). validate checks
 * the code and marks the session, then authenticate consumes that mark.
 */
public class ADSGoogleAuthenticator extends ADSTwoFactorAuthenticator {
    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Session attribute holding the secret offered before enrolment; only a validate in the same
     * session can enrol it.
     */
    private static final String PENDING_SECRET = "TFA_GOOGLE_AUTHENTICATOR_SECRET";

    @Override
    public boolean authenticate() throws LoginException {
        HttpSession session = request.getSession();
        // Only a successful validate in this session sets the flag.
        if (!Boolean.TRUE.equals(session.getAttribute("TFA_SUCCESS"))) {
            throw new LoginException("ads.login.twofactor.invalid_secret_key");
        }
        // Clearing the flag lets one successful validate pass exactly one authenticate.
        session.removeAttribute("TFA_SUCCESS");
        return true;
    }

    /** IS_ENROLLED, and for a user not enrolled the new SECRET_KEY and its otpauth KEY_URI for the app. */
    @Override
    public JSONObject getEnrollmentDetails(HttpServletRequest request) throws Exception {
        String[] user = getUser(request);
        JSONObject details = new JSONObject();
        details.put("IS_ENROLLED", getEnrolledSecret(user[0], user[1]) != null);
        if (!details.getBoolean("IS_ENROLLED")) {
            // 20 random bytes (160 bits) Base32-encode to exactly 32 characters with no padding.
            byte[] raw = new byte[20];
            new SecureRandom().nextBytes(raw);
            String secret = new Base32().encodeToString(raw);
            // Each call for an unenrolled user replaces the pending secret, so only the most
            // recently shown secret can be enrolled.
            request.getSession().setAttribute(PENDING_SECRET, secret);
            details.put("SECRET_KEY", secret);
            // URLEncoder turns spaces into "+", which is rewritten as %20 for the URI; "j doe" and
            // "corp" give j%20doe%40corp.
            details.put("KEY_URI", "otpauth://totp/" + URLEncoder.encode(user[0] + "@" + user[1], "UTF-8").replace("+", "%20") + "?secret=" + secret);
        }
        return details;
    }

    @Override
    public JSONObject validate(HttpServletRequest request, HttpServletResponse response, JSONObject modeDetails) throws Exception {
        JSONObject result = new JSONObject();
        boolean isValidCode = false;
        try {
            String[] user = getUser(request);
            // Removing spaces lets a code typed as "123 456" match "123456".
            String code = modeDetails.getString("SECRET_KEY").replaceAll(" ", "");
            String secret = getEnrolledSecret(user[0], user[1]);
            boolean enrolled = secret != null;
            if (!enrolled) {
                secret = (String) request.getSession().getAttribute(PENDING_SECRET);
            }
            // With neither an enrolled nor a pending secret the code is simply invalid, and
            // nothing is thrown.
            isValidCode = secret != null && isValidCode(secret, code, System.currentTimeMillis());
            if (isValidCode) {
                if (!enrolled) {
                    // If enroll throws, the catch below reports that the code could not be
                    // verified, and TFA_SUCCESS and the pending secret are left as they were.
                    enroll(user[0], user[1], secret);
                    request.getSession().removeAttribute(PENDING_SECRET);
                }
                request.getSession().setAttribute("TFA_SUCCESS", true);
                if (modeDetails.optBoolean("TRUSTED_BROWSER")) {
                    ADSTwoFactorAuthenticatorUtil.addCookie(request, response, user[0], user[1], ADSTwoFactorConstants.TFA_GOOGLE_AUTHENTICATOR);
                }
            } else {
                result.put("ERROR_MESSAGE", I18N.getInstance().getBundle(request).getString("ads.login.twofactor.invalid_secret_key"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
            result.put("ERROR_MESSAGE", I18N.getInstance().getBundle(request).getString("ads.login.twofactor.alert_unable_to_verify_secret_code"));
        }
        result.put("IS_VALID", isValidCode);
        return result;
    }

    /** The code of the secret at the time's 30-second step, or of the step before or after (clock drift). */
    static boolean isValidCode(String secret, String code, long time) throws Exception {
        // Accepts three steps: at 95000 ms the step is 3, so the codes of steps 2, 3 and 4 match,
        // about 30 seconds either side.
        for (int drift = -1; drift <= 1; drift++) {
            if (getCode(secret, time / 30000 + drift).equals(code)) {
                return true;
            }
        }
        return false;
    }

    static String getCode(String secret, long step) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(new Base32().decode(secret), "HmacSHA1"));
        // The step becomes an 8-byte big-endian counter, because ByteBuffer is big-endian by
        // default.
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        // The low 4 bits of the last byte give an offset of 0 to 15, so offset+3 stays within the
        // 20-byte SHA-1 hash.
        int offset = hash[hash.length - 1] & 0xf;
        // Masking the top bit keeps the 31-bit value non-negative before the modulo.
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        // %06d keeps leading zeros, so 1234 becomes "001234".
        return String.format("%06d", binary % 1000000);
    }

    /** Log-in name and domain: of the log-in waiting for its second factor, else of the session's user (self enrolment). */
    private static String[] getUser(HttpServletRequest request) {
        HttpSession session = request.getSession();
        // A log-in waiting for its second factor takes precedence over the session's logged-in
        // user.
        if (session.getAttribute("TFA_LOGIN_NAME") != null) {
            return new String[] {(String) session.getAttribute("TFA_LOGIN_NAME"), (String) session.getAttribute("TFA_DOMAIN_NAME")};
        }
        Properties prop = CommonUtil.getUserDetails((Long) session.getAttribute("ADS_SESSION_LOGIN_ID"));
        return new String[] {prop.getProperty("NAME"), prop.getProperty("DOMAINNAME")};
    }

    private static String getEnrolledSecret(String loginName, String domainName) throws Exception {
        JSONObject details = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
        // An enrolment in a different mode also gives null, so that user is treated as not
        // enrolled here.
        return details.getBoolean("IS_ENROLLED") && ADSTwoFactorConstants.TFA_GOOGLE_AUTHENTICATOR.equals(details.optString("MODE_NAME"))
                ? CipherUtil.decrypt(details.getString("SECRET_KEY")) : null;
    }

    private static void enroll(String loginName, String domainName, String secret) throws Exception {
        // The enrolment row references the PAM module whose NAME is this mode's name.
        DataObject pamModule = CommonUtil.getPersistence().get("AaaPamModule",
                new Criteria(Column.getColumn("AaaPamModule", "NAME"), ADSTwoFactorConstants.TFA_GOOGLE_AUTHENTICATOR, QueryConstants.EQUAL));
        Row row = new Row(ADSTwoFactorConstants.TFA_USER_ENROLLMENT);
        row.set("LOGIN_NAME", loginName);
        row.set("DOMAIN_NAME", domainName);
        row.set("MODE_NAME", ADSTwoFactorConstants.TFA_GOOGLE_AUTHENTICATOR);
        row.set("PAMMODULE_ID", pamModule.getFirstRow("AaaPamModule").get("PAMMODULE_ID"));
        // The secret is stored encrypted, and getEnrolledSecret decrypts it.
        row.set("SECRET_KEY", CipherUtil.encrypt(secret));
        DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
        dataObject.addRow(row);
        CommonUtil.getPersistence().add(dataObject);
    }
}
