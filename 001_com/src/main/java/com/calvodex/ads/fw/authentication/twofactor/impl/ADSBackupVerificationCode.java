/*
 * Implements the backup verification code factor, in which each user has a set of stored
 * single-use codes. Codes are generated into the backup code table, linked to a per-user
 * enrollment row, and returned in groups of four characters for display. At login, validate checks
 * the typed code against the stored ones, deletes the matched code and marks the session with
 * TFA_SUCCESS. authenticate must run afterwards in the same session; it consumes that flag and
 * fails without it. validate also needs TFA_LOGIN_NAME and TFA_DOMAIN_NAME to be set in the
 * session beforehand.
 */
package com.calvodex.ads.fw.authentication.twofactor.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticator;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorConstants;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSBackupVerificationCode extends ADSTwoFactorAuthenticator {
    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * How many codes are issued and how long they are: the defaults until generation reads the
     * configured getBVCNoOfCodes and getBVCCodeLength.
     */
    public static Integer maxBVCCodes = ADSTwoFactorConstants.TFA_BVC_MAX_CODES;
    public static Integer maxBVCLength = ADSTwoFactorConstants.TFA_BVC_MAX_LENGTH;

    @Override
    public boolean authenticate() throws LoginException {
        logger.log(Level.FINE, "ADSBackupVerificationCode() authenticate invoked with loginName {0}, domainName {1}",
                new Object[]{loginName, domainName});
        try {
            HttpSession session = request.getSession();
            // A missing attribute counts as false, and a present one is cast to Boolean.
            boolean isTFASuccess = (session.getAttribute("TFA_SUCCESS") != null)
                    ? (Boolean) (session.getAttribute("TFA_SUCCESS")) : false;
            if (!isTFASuccess) {
                throw new LoginException("ads.login.twofactor.invalid_secret_key");
            }
            session.removeAttribute("TFA_SUCCESS");
            return true;
        } catch (Exception e) {
            throw new LoginException(e.getMessage());
        }
    }

    @Override
    public JSONObject validate(HttpServletRequest request, HttpServletResponse response, JSONObject modeDetails) throws Exception {
        JSONObject result = new JSONObject();
        Boolean isValidCode = Boolean.FALSE;
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        try {
            String confirmCode = modeDetails.getString("SECRET_KEY");
            // Removing spaces if any
            confirmCode = confirmCode.replaceAll(" ", "");
            Boolean trustedBrowser = modeDetails.getBoolean("TRUSTED_BROWSER");
            HttpSession session = request.getSession();
            String loginName = (String) session.getAttribute("TFA_LOGIN_NAME");
            String domainName = (String) session.getAttribute("TFA_DOMAIN_NAME");
            isValidCode = ADSBackupVerificationCode.verifyCode(loginName, domainName, confirmCode);
            if (isValidCode) {
                // authenticate reads this flag and removes it.
                session.setAttribute("TFA_SUCCESS", true);
                // The trusted-browser cookie is issued only after a correct code, and it is tagged
                // with the backup code mode.
                if (trustedBrowser) {
                    ADSTwoFactorAuthenticatorUtil.addCookie(request,
                            response, loginName, domainName,
                            ADSTwoFactorConstants.TFA_BVC_AUTHENTICATOR);
                }
            } else {
                result.put("ERROR_MESSAGE", rb.getString("ads.login.twofactor.invalid_backup_code"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
            result.put("ERROR_MESSAGE", rb.getString("ads.login.twofactor.alert_unable_to_verify_secret_code"));
        }
        result.put("IS_VALID", isValidCode);
        return result;
    }

    /**
     * Looks up the user's enrollment ID, loads every code row for it and compares each row with
     * the given code exactly, case included. Each matching row is deleted at once, which makes
     * every code single-use. The loop continues after a match, so duplicate rows of one code are
     * all removed. Any exception, such as a failed lookup or a null code, returns false.
     */
    public static boolean verifyCode(String loginName, String domainName,
                                     String code) {
        boolean isValidCode = Boolean.FALSE;
        try {
            String tableName = ADSTwoFactorConstants.TFA_BVC_TABLE;
            Long enrollmentID = ADSTwoFactorHandler.getBackupVerificationCodeEnrollmentID(
                    loginName, domainName);
            Criteria cr = new Criteria(Column.getColumn(tableName, "ENROLLMENT_ID"),
                    enrollmentID, 0, false);
            DataObject dObj = CommonUtil.getPersistence().get(tableName, cr);
            if (!dObj.isEmpty()) {
                Row r = null;
                Iterator it = dObj.getRows(tableName);
                while (it.hasNext()) {
                    r = (Row) it.next();
                    String verCode = (String) r.get("VERIFICATION_CODE");
                    if (code.equals(verCode)) {
                        isValidCode = true;
                        // deleting the backup verification code
                        // if the code is verified
                        CommonUtil.getPersistence().delete(r);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return isValidCode;
    }

    /**
     * Returns the stored codes when the user already has them (configured and accessible);
     * otherwise it generates and stores a new set, so the first visit creates codes. The domain is
     * mapped through getAAAMappingDomainName before any lookup. If something throws, the object is
     * returned with only the keys set so far, possibly none.
     */
    public static JSONObject getEnrollmentDetails(HttpServletRequest request,
                                                  String loginName, String domainName) {
        JSONObject verificationCodeDetails = new JSONObject();
        JSONArray verificationCodes = new JSONArray();
        try {
            domainName = ADSAuthenticatorUtil
                    .getAAAMappingDomainName(domainName);
            if (ADSTwoFactorHandler
                    .isBackupVerificationCodeConfigured(loginName, domainName)
                    && ADSTwoFactorHandler.isBackupVerificationCodeAccessible(
                    loginName, domainName)) {
                verificationCodes = getBackupVerificationCodes(loginName, domainName);
            } else {
                verificationCodes = generateBackupVerificationCodes(loginName, domainName);
            }
            String generatedTime = ADSTwoFactorHandler.getBackupVerificationCodeGeneratedTime(request,
                    loginName, domainName);
            verificationCodeDetails.put("VERIFICATION_CODE", verificationCodes);
            verificationCodeDetails.put("GENERATED_TIME", generatedTime);
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return verificationCodeDetails;
    }

    /**
     * Rewrites each entry of the given array in place and returns that same array. For example, a
     * 10-character code abcdefghij gives two full groups, abcd and efgh, each followed by a space,
     * then the 10 % 4 = 2 leftover characters, ij, producing abcd efgh ij. A code whose length is
     * a multiple of four ends with a trailing space.
     */
    public static JSONArray formatBackupVerificationCodes(JSONArray verificationCodes) {
        try {
            for (int i = 0; i < verificationCodes.length(); i++) {
                String code = verificationCodes.getString(i);
                String res = "";
                // Adding a space after every four characters.
                for (int k = 0; k < code.length() / 4; k++) {
                    res += code.substring(k * 4, (k * 4) + 4) + " ";
                }
                // Adding the remaining characters at the end of the code.
                if (code.length() % 4 != 0) {
                    res += code.substring(code.length() - code.length() % 4, code.length());
                }
                verificationCodes.put(i, res);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
        }
        return verificationCodes;
    }

    /**
     * This function is used to fetch backup verification codes for a user.
     *
     * @param loginName  user's login name
     * @param domainName domain name
     * @return JSONArray of codes
     */
    public static JSONArray getBackupVerificationCodes(String loginName,
                                                       String domainName) {
        JSONArray verificationCodes = new JSONArray();
        String tableName = ADSTwoFactorConstants.TFA_BVC_TABLE;
        try {
            Long enrollmentID = ADSTwoFactorHandler.getBackupVerificationCodeEnrollmentID(
                    loginName, domainName);
            Criteria cr = new Criteria(Column.getColumn(tableName, "ENROLLMENT_ID"),
                    enrollmentID, 0, false);
            DataObject dObj = CommonUtil.getPersistence().get(tableName, cr);
            if (!dObj.isEmpty()) {
                Row r = null;
                Iterator it = dObj.getRows(tableName);
                while (it.hasNext()) {
                    r = (Row) it.next();
                    String verCode = (String) r.get("VERIFICATION_CODE");
                    verificationCodes.put(verCode);
                }
            }
            // Stored codes stay unformatted; the grouping is applied only to the returned copy.
            verificationCodes = formatBackupVerificationCodes(verificationCodes);
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return verificationCodes;
    }

    /**
     * Always calls generateBackupVerificationCodes, unlike getEnrollmentDetails, which returns the
     * stored codes when they exist.
     */
    public static JSONObject generateBackupVerificationCodeDetails(HttpServletRequest request,
                                                                   String loginName, String domainName) {
        JSONObject verificationCodeDetails = new JSONObject();
        JSONArray verificationCodes = new JSONArray();
        try {
            domainName = ADSAuthenticatorUtil
                    .getAAAMappingDomainName(domainName);
            verificationCodes = generateBackupVerificationCodes(loginName, domainName);
            String generatedTime = ADSTwoFactorHandler.getBackupVerificationCodeGeneratedTime(request,
                    loginName, domainName);
            verificationCodeDetails.put("VERIFICATION_CODE", verificationCodes);
            verificationCodeDetails.put("GENERATED_TIME", generatedTime);
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return verificationCodeDetails;
    }

    /**
     * This function is responsible for generating and storing backup
     * verification code for a user.
     *
     * @param loginName  user's login name
     * @param domainName domain name
     * @return JSONArray of codes
     */
    public static JSONArray generateBackupVerificationCodes(String loginName,
                                                            String domainName) {
        JSONArray codeList = new JSONArray();
        try {
            Row row = null;
            // The generation time is stored as a string of epoch milliseconds.
            String currentTime = Long.valueOf(System.currentTimeMillis()).toString();
            Criteria cr = new Criteria(Column.getColumn(
                    ADSTwoFactorConstants.TFA_BVC_USER_ENROLLMENT,
                    "LOGIN_NAME"),
                    loginName, 0, false);
            cr = cr.and(new Criteria(Column.getColumn(
                    ADSTwoFactorConstants.TFA_BVC_USER_ENROLLMENT,
                    "DOMAIN_NAME"),
                    domainName, 0, false));
            DataObject dObj = CommonUtil.getPersistence().get(
                    ADSTwoFactorConstants.TFA_BVC_USER_ENROLLMENT, cr);
            // The enrollment row for this login and domain is updated in place if it exists,
            // otherwise created. The single update below saves either case.
            if (!dObj.isEmpty()) {
                row = dObj.getFirstRow(ADSTwoFactorConstants.TFA_BVC_USER_ENROLLMENT);
                row.set("GENERATED_TIME", currentTime);
                dObj.updateRow(row);
            } else {
                row = new Row(ADSTwoFactorConstants.TFA_BVC_USER_ENROLLMENT);
                row.set("LOGIN_NAME", loginName);
                row.set("DOMAIN_NAME", domainName);
                row.set("GENERATED_TIME", currentTime);
                dObj.addRow(row);
            }
            CommonUtil.getPersistence().update(dObj);
            // The enrollment ID is fetched after the update, so a newly added enrollment row is
            // already stored when it is looked up.
            Long enrollmentID = ADSTwoFactorHandler
                    .getBackupVerificationCodeEnrollmentID(loginName, domainName);
            // Existing codes for the enrollment are deleted before new ones are added, so
            // regenerating makes the old set stop matching.
            if (ADSTwoFactorHandler.isBackupVerificationCodeAccessible(loginName, domainName)) {
                cr = new Criteria(Column.getColumn(ADSTwoFactorConstants.TFA_BVC_TABLE,
                        "ENROLLMENT_ID"), enrollmentID,
                        0);
                CommonUtil.getPersistence().delete(cr);
            }
            cr = new Criteria(Column.getColumn(ADSTwoFactorConstants.TFA_BVC_TABLE,
                    "ENROLLMENT_ID"), enrollmentID,
                    0, false);
            dObj = CommonUtil.getPersistence().get(ADSTwoFactorConstants.TFA_BVC_TABLE, cr);
            // The count and length are re-read from configuration on each generation and written
            // into the shared static fields.
            maxBVCCodes = ADSTwoFactorAuthenticatorUtil.getBVCNoOfCodes();
            maxBVCLength = ADSTwoFactorAuthenticatorUtil.getBVCCodeLength();
            // With the defaults, this adds 5 rows of 12-character codes drawn from TFA_BVC_STRING
            // to one DataObject, which a single update then saves.
            for (int i = 0; i < maxBVCCodes; i++) {
                String verCode = StrUtil
                        .generateUniqueCode(
                                maxBVCLength,
                                ADSTwoFactorConstants.TFA_BVC_STRING);
                row = new Row(ADSTwoFactorConstants.TFA_BVC_TABLE);
                row.set("ENROLLMENT_ID", enrollmentID);
                row.set("VERIFICATION_CODE", verCode);
                dObj.addRow(row);
                codeList.put(verCode);
            }
            CommonUtil.getPersistence().update(dObj);
            // Formatting runs after the raw codes are saved, so the table never stores the display
            // spaces.
            codeList = formatBackupVerificationCodes(codeList);
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return codeList;
    }
}
