/*
 * Issues and checks an encrypted per-user cookie that marks a browser as trusted for two-factor
 * login. createADSTFACookie registers the browser through ADSTwoFactorHandler, packs the login
 * name, domain, enrollment id and client IP into JSON, and encrypts it with CipherUtil.
 * isCookieAuthenticated later relies on getBrowserEnrollmentId to decrypt that cookie and accepts
 * it only if its fields match the request and the handler resolves the enrollment. Product
 * parameters supply the cookie lifetime and the BVC settings, with defaults when a parameter is
 * absent or unparseable. A validity of zero turns the cookie off for both issuing and checking.
 */
package com.calvodex.ads.fw.authentication.twofactor;

import com.calvodex.ads.fw.authentication.ADSAuthDO;
import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class ADSTwoFactorAuthenticatorUtil {
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * No cookie is added when createADSTFACookie returns null, whether because validity is zero or
     * because creation failed.
     */
    public static void addCookie(HttpServletRequest request, HttpServletResponse response, String loginName,
                                 String domainName, String modeName) {
        Cookie cookie = createADSTFACookie(request, loginName, domainName,
                modeName);
        if (cookie != null) {
            response.addCookie(cookie);
        }
    }

    /**
     * Returns null when validity is zero or when any step throws; exceptions are logged at INFO
     * and not rethrown. updateTrustedBrowser runs before encryption, so its effect is not undone
     * if a later step fails.
     */
    public static Cookie createADSTFACookie(HttpServletRequest request, String loginName,
                                            String domainName, String modeName) {
        try {
            if (getCookieValidity() == 0) {
                return null;
            }
            Long enrollmentID = null;
            enrollmentID = ADSTwoFactorHandler.updateTrustedBrowser(request, loginName, domainName,
                    modeName);
            JSONObject cookieParams = new JSONObject();
            cookieParams.put("loginName", loginName);
            cookieParams.put("domainName", domainName);
            // getBrowserEnrollmentId later looks up this id, and it accepts the cookie only from
            // the same client IP stored here.
            cookieParams.put("enrollment_id", enrollmentID);
            cookieParams.put("ip", ADSTwoFactorHandler
                    .getClientIpAddr(request));
            // The name is derived from the login and domain, so each user on a shared browser gets
            // a separate cookie.
            Cookie cookie = new Cookie(
                    getTwoFactorCookieName(loginName, domainName),
                    CipherUtil.encrypt(cookieParams.toString()));
            cookie.setPath("/");
            if (request.isSecure()) {
                cookie.setSecure(true);
            }
            // Max age is in seconds, so days are multiplied by 86400; the default 180 days gives
            // 15,552,000 seconds. Under servlet rules a negative configured value makes this a
            // session cookie.
            cookie.setMaxAge(86400 * getCookieValidity());
            return cookie;
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return null;
    }

    /**
     * Reads TFA_COOKIE_VALIDITY in days and falls back to 180 if the parameter is missing or not
     * an integer.
     */
    public static int getCookieValidity() {
        int days = 180;
        try {
            // default validity for cookie is 180 days
            String daysString = CommonUtil
                    .getProductParamValue("TFA_COOKIE_VALIDITY");
            if (daysString != null) {
                days = Integer.parseInt(daysString);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return days;
    }

    /**
     * Uses the configured BVC code length, or TFA_BVC_MAX_LENGTH if it is missing or unparseable.
     */
    public static int getBVCCodeLength() {
        int codeLength = ADSTwoFactorConstants.TFA_BVC_MAX_LENGTH;
        try {
            String lenCodeConfig = CommonUtil
                    .getProductParamValue(ADSTwoFactorConstants.TFA_BVC_CODE_LENGTH);
            if (lenCodeConfig != null) {
                codeLength = Integer.parseInt(lenCodeConfig);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return codeLength;
    }

    /**
     * Uses the configured BVC code count, or TFA_BVC_MAX_CODES if it is missing or unparseable.
     */
    public static int getBVCNoOfCodes() {
        int noOfCodes = ADSTwoFactorConstants.TFA_BVC_MAX_CODES;
        try {
            String numCodeConfig = CommonUtil
                    .getProductParamValue(ADSTwoFactorConstants.TFA_BVC_NO_OF_CODES);
            if (numCodeConfig != null) {
                noOfCodes = Integer.parseInt(numCodeConfig);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return noOfCodes;
    }

    /**
     * Returns true only if the user is enrolled, the user's PAMMODULE_ID is among the request's
     * current auth objects, and the cookie resolves to an enrollment. Every exception yields
     * false.
     */
    public static boolean isCookieAuthenticated(HttpServletRequest request,
                                                String loginName, String domainName) {
        try {
            if (getCookieValidity() == 0) {
                return false;
            }
            JSONObject tfaUserJson = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName,
                    domainName);
            if (tfaUserJson.has("IS_ENROLLED")
                    && tfaUserJson.getBoolean("IS_ENROLLED")) {
                Long pamModuleId = tfaUserJson.getLong("PAMMODULE_ID");
                boolean isPamEnabled = false;
                // If the request lacks CURRENT_AUTHDOS, size() throws, which is caught, and the
                // method returns false.
                List<ADSAuthDO> authDOs = (List<ADSAuthDO>) request.getAttribute("CURRENT_AUTHDOS");
                for (int i = 0; i < authDOs.size(); i++) {
                    if (pamModuleId.equals(authDOs.get(i).getId())) {
                        isPamEnabled = true;
                        break;
                    }
                }
                if (isPamEnabled == true) {
                    Long enrollmentId = getBrowserEnrollmentId(request, loginName, domainName);
                    if (enrollmentId != null) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return false;
    }

    public static Long getBrowserEnrollmentId(HttpServletRequest request,
                                              String loginName, String domainName) {
        Long enrollmentId = null;
        try {
            String tfaCookie = CommonUtil.getCookie(request,
                    getTwoFactorCookieName(loginName, domainName));
            // A missing or empty cookie returns null without calling decrypt.
            if (tfaCookie != null && !tfaCookie.equals("")) {
                JSONObject cookieParams = new JSONObject(
                        CipherUtil.decrypt(tfaCookie));
                // Login and domain are compared ignoring case, and the IP must match, so a cookie
                // carried to another address is rejected.
                if (loginName
                        .equalsIgnoreCase(cookieParams.getString("loginName"))
                        && domainName.equalsIgnoreCase(cookieParams
                        .getString("domainName"))
                        && ((ADSTwoFactorHandler
                        .getClientIpAddr(request))
                        .equalsIgnoreCase(cookieParams.getString("ip")))) {
                    // The stored enrollment id is converted to a string and looked up by its ID
                    // column; the handler's result, possibly null, is returned.
                    enrollmentId = ADSTwoFactorHandler.getTrustedBrowserID("ID",
                            cookieParams.get("enrollment_id")
                                    .toString());
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return enrollmentId;
    }

    public static String getTwoFactorCookieName(String loginName,
                                                String domainName) {
        String cookieName = null;
        try {
            // For example, "a@b" encodes to "YUBi", giving the name "ADSTFA_YUBi". The URL-safe
            // alphabet without padding keeps the name usable as a cookie name. getBytes uses the
            // platform charset.
            String userName = loginName + "@" + domainName;
            byte[] paramBytes = userName.getBytes();
            cookieName = "ADSTFA_"
                    + Base64.encodeBase64URLSafeString(paramBytes);
        } catch (Exception e) {
            // Fallback name built from the raw values if encoding throws.
            cookieName = "ADSTFA_" + loginName + "_" + domainName;
            logger.log(Level.INFO, "", e);
        }
        return cookieName;
    }

}
