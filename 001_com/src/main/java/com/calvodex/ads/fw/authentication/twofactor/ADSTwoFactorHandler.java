/*
 * Keeps the two-factor settings, enrollments, trusted browsers and backup codes through static
 * calls on the shared persistence layer. Mode rows are read into JSON by getModes, and the master
 * switch and the modes combine in isTwoFactorAuthEnabled. Listings of enrolled users and trusted
 * browsers each follow the same path: a filtered query, a sort, copying into a list, then page for
 * the rows and navigation for the counts. START_INDEX counts from 1 and RANGE defaults to 25.
 * Every per-user lookup goes through userCriteria, which matches login and domain together. The
 * backup codes come from ADSBackupVerificationCode and are written out as a text file, a print
 * page or a mail.
 */
package com.calvodex.ads.fw.authentication.twofactor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.twofactor.impl.ADSBackupVerificationCode;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.me.util.ClientUtil;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Two-factor authentication: whether it is on (the TFA_ENABLED centralized setting), its modes
 * (ADSTFAProviderModes: MODE_NAME, ENABLED, IS_PRIMARY; their settings in ADSTFAModeParams; each
 * mode's class is the CLASSNAME of the AaaPamModule of the same NAME), the users enrolled in a
 * mode (ADSTFAUserEnrollment), the browsers they trust (ADSTFATrust) and their backup
 * verification codes (ADSTFABVCUserEnrollement, ADSTFABackupVerificationCode).
 */
public class ADSTwoFactorHandler implements ADSTwoFactorConstants {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Key of the centralized setting for the master switch. Only the text "true", in any case,
     * turns it on, so null or any other value counts as off.
     */
    private static final String TFA_ENABLED = "TFA_ENABLED";
    /**
     * Key of the centralized setting that holds a JSON array, stored as text, of product names.
     */
    private static final String TFA_INTEGRATED_PRODUCTS = "TFA_INTEGRATED_PRODUCTS";
    /**
     * The page size used when RANGE is absent. page and navigation both use it, so the navigation
     * reports the same range the page used.
     */
    private static final int DEFAULT_RANGE = 25;

    // ---- configuration ----

    /** On when switched on and at least one primary mode is enabled. */
    public static boolean isTwoFactorAuthEnabled() {
        // The switch is checked first, so the mode table is read only when the switch is on.
        // Enabled modes alone are not enough. For example, with the switch "true" and only a
        // non-primary mode such as the backup-code mode enabled, the result is false.
        if (!"true".equalsIgnoreCase(CommonUtil.getCentralizedSettings(TFA_ENABLED))) {
            return false;
        }
        JSONArray modes = getEnabledTwoFactorAuthConfig();
        for (int i = 0; i < modes.length(); i++) {
            if (modes.getJSONObject(i).optBoolean("IS_PRIMARY")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both null and FALSE store "false". The success flag that setCentralizedSettings returns is
     * not checked here, unlike in setTwoFactorIntegratedProductStatus.
     */
    public static void setTwoFactorConfigStatus(Boolean isEnabled) {
        CommonUtil.setCentralizedSettings(TFA_ENABLED, String.valueOf(Boolean.TRUE.equals(isEnabled)));
    }

    /** When two-factor is switched off, the secondary modes (backup codes) go off with it. */
    public static void disableTwoFactorSecondaryMode(Boolean isEnabled) throws Exception {
        // Switching two-factor on leaves the secondary modes as they are; only switching off
        // affects them.
        if (Boolean.TRUE.equals(isEnabled)) {
            return;
        }
        DataObject dataObject = CommonUtil.getPersistence().get(TFA_MODE_TABLE,
                new Criteria(Column.getColumn(TFA_MODE_TABLE, "IS_PRIMARY"), false, QueryConstants.EQUAL));
        Iterator<Row> rows = dataObject.getRows(TFA_MODE_TABLE);
        while (rows.hasNext()) {
            Row row = rows.next();
            row.set("ENABLED", false);
            dataObject.updateRow(row);
        }
        // All the row changes are stored by one update call after the loop.
        CommonUtil.getPersistence().update(dataObject);
    }

    /** Names of the products whose log-in also asks for the second factor. */
    public static JSONArray getTwoFactorIntegratedProductStatus() {
        String products = CommonUtil.getCentralizedSettings(TFA_INTEGRATED_PRODUCTS);
        try {
            // A null or empty setting gives an empty array. Text that is not a JSON array is
            // logged and also gives an empty array.
            return products == null || products.isEmpty() ? new JSONArray() : new JSONArray(products);
        } catch (Exception e) {
            logger.log(Level.INFO, "ADSTwoFactorHandler.getTwoFactorIntegratedProductStatus", e);
        }
        return new JSONArray();
    }

    public static void setTwoFactorIntegratedProductStatus(JSONArray enabledProducts) throws Exception {
        // A failed store is raised as an exception whose message is a resource key, which the
        // caller can translate.
        if (!CommonUtil.setCentralizedSettings(TFA_INTEGRATED_PRODUCTS, enabledProducts.toString())) {
            throw new Exception("ads.admin.logon_settings.tfa_settings.save_two_factor_integrated_products_failed");
        }
    }

    /** Every mode: MODE_NAME, ENABLED, IS_PRIMARY. */
    public static JSONArray getTwoFactorAuthConfig(HttpServletRequest request) {
        // The request is not used; a null criteria returns every mode row.
        return getModes(null);
    }

    public static JSONArray getEnabledTwoFactorAuthConfig() {
        // getModes swallows read errors, so a failed read looks the same as no enabled modes, and
        // isTwoFactorAuthEnabled then reports off.
        return getModes(new Criteria(Column.getColumn(TFA_MODE_TABLE, "ENABLED"), true, QueryConstants.EQUAL));
    }

    /** Names of the enabled modes. */
    public static JSONArray getTFAEnabledModes() {
        JSONArray names = new JSONArray();
        JSONArray modes = getEnabledTwoFactorAuthConfig();
        for (int i = 0; i < modes.length(); i++) {
            names.put(modes.getJSONObject(i).getString("MODE_NAME"));
        }
        return names;
    }

    /** The enabled modes a user can enrol in (the primary ones). */
    public static JSONArray getUserEnrolledModeOptions(HttpServletRequest request) {
        JSONArray options = new JSONArray();
        JSONArray modes = getEnabledTwoFactorAuthConfig();
        for (int i = 0; i < modes.length(); i++) {
            // This uses the same primary rule as getModes: a missing IS_PRIMARY counts as primary.
            // So only modes stored with IS_PRIMARY false are left out.
            if (modes.getJSONObject(i).optBoolean("IS_PRIMARY")) {
                options.put(modes.getJSONObject(i).getString("MODE_NAME"));
            }
        }
        return options;
    }

    /** The mode's settings (PARAM_NAME: PARAM_VALUE), with ENABLED and IS_PRIMARY. */
    public static JSONObject getTwoFactorModeConfig(String modeName, HttpServletRequest request) throws Exception {
        JSONObject config = new JSONObject();
        // An unknown mode still gets a config. For a name with no row, the result starts as
        // {MODE_NAME, ENABLED false, IS_PRIMARY true}.
        Row mode = getModeRow(modeName);
        config.put("MODE_NAME", modeName);
        config.put("ENABLED", mode != null && Boolean.TRUE.equals(mode.get("ENABLED")));
        config.put("IS_PRIMARY", mode == null || !Boolean.FALSE.equals(mode.get("IS_PRIMARY")));
        DataObject params = CommonUtil.getPersistence().get(TFA_MODE_PARAM_TABLE,
                new Criteria(Column.getColumn(TFA_MODE_PARAM_TABLE, "MODE_NAME"), modeName, QueryConstants.EQUAL));
        // Parameters are put after the fixed keys, so a stored parameter with the same name
        // replaces that key. A null PARAM_VALUE becomes an empty string.
        Iterator<Row> rows = params.getRows(TFA_MODE_PARAM_TABLE);
        while (rows.hasNext()) {
            Row param = rows.next();
            config.put((String) param.get("PARAM_NAME"), param.get("PARAM_VALUE") != null ? param.get("PARAM_VALUE") : "");
        }
        return config;
    }

    /**
     * Stores the mode's ENABLED flag and its other settings as parameters; the exception's
     * message is the reason shown when the mode is unknown.
     */
    public static void saveTwoFactorModeConfig(String modeName, JSONObject config, ADSResourceBundle resourceBundle) throws Exception {
        // A mode counts as known only when an AaaPamModule has that name. The check runs before
        // any write, so an unknown mode changes nothing.
        if (modeName == null || getTwoFactorAuthClassName(modeName) == null) {
            throw new Exception(resourceBundle.getString("ads.admin.logon_settings.tfa_settings.failed_to_save"));
        }
        DataObject modeObject = CommonUtil.getPersistence().get(TFA_MODE_TABLE,
                new Criteria(Column.getColumn(TFA_MODE_TABLE, "MODE_NAME"), modeName, QueryConstants.EQUAL));
        Row mode = modeObject.isEmpty() ? new Row(TFA_MODE_TABLE) : modeObject.getFirstRow(TFA_MODE_TABLE);
        mode.set("MODE_NAME", modeName);
        // ENABLED wins, and IS_ENABLED is used only when ENABLED is absent; both absent means
        // false. For example, {IS_ENABLED: true} enables the mode, and {ENABLED: false,
        // IS_ENABLED: true} disables it.
        mode.set("ENABLED", config.optBoolean("ENABLED", config.optBoolean("IS_ENABLED")));
        // IS_PRIMARY is set only on a row that has no value yet, so an existing value is kept. A
        // new backup-code mode row gets false, and any other new mode gets true.
        if (mode.get("IS_PRIMARY") == null) {
            mode.set("IS_PRIMARY", !TFA_BVC_AUTHENTICATOR.equals(modeName));
        }
        if (modeObject.isEmpty()) {
            modeObject.addRow(mode);
        } else {
            modeObject.updateRow(mode);
        }
        // The mode row is stored before its parameters are replaced. If a later step throws, the
        // new ENABLED value stays stored, whatever happened to the parameters.
        CommonUtil.getPersistence().update(modeObject);

        Criteria modeParams = new Criteria(Column.getColumn(TFA_MODE_PARAM_TABLE, "MODE_NAME"), modeName, QueryConstants.EQUAL);
        // All old parameters of the mode are deleted first, so the stored set is exactly the keys
        // in this config. A key left out of config is dropped, not kept.
        CommonUtil.getPersistence().delete(modeParams);
        DataObject params = CommonUtil.getPersistence().constructDataObject();
        for (String key : config.keySet()) {
            if (key.equals("ENABLED") || key.equals("IS_ENABLED")) {
                continue;
            }
            Row param = new Row(TFA_MODE_PARAM_TABLE);
            param.set("MODE_NAME", modeName);
            param.set("PARAM_NAME", key);
            // Values are stored as their toString text, so numbers and booleans come back from
            // getTwoFactorModeConfig as strings. For example, 10 comes back as "10".
            param.set("PARAM_VALUE", config.get(key).toString());
            params.addRow(param);
            // The backup code count and length are read as the product's parameters.
            if (key.equals(TFA_BVC_NO_OF_CODES) || key.equals(TFA_BVC_CODE_LENGTH)) {
                // The same text goes both into the mode parameter and into the product parameter
                // for the current product ID.
                CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), key, config.get(key).toString());
            }
        }
        // When config held only ENABLED or IS_ENABLED, there is nothing to add and no add call is
        // made.
        if (!params.isEmpty()) {
            CommonUtil.getPersistence().add(params);
        }
    }

    /** The class of the mode: CLASSNAME of the AaaPamModule named modeName; null when unknown. */
    public static String getTwoFactorAuthClassName(String modeName) throws Exception {
        DataObject dataObject = CommonUtil.getPersistence().get("AaaPamModule",
                new Criteria(Column.getColumn("AaaPamModule", "NAME"), modeName, QueryConstants.EQUAL));
        // When several modules share the name, only the first one found counts.
        return dataObject.isEmpty() ? null : (String) dataObject.getFirstRow("AaaPamModule").get("CLASSNAME");
    }

    public static boolean getDefaultTrustState() {
        // The product parameter must equal "true", in any case; a missing value means new browsers
        // are not trusted by default.
        return "true".equalsIgnoreCase(CommonUtil.getProductParamValue(TFA_ENABLE_TRUST_BY_DEFAULT));
    }

    // ---- enrolled users ----

    /** IS_ENROLLED, and for an enrolled user ENROLLMENT_ID, MODE_NAME, PAMMODULE_ID, ENROLLED_TIME. */
    public static JSONObject getTwoFactorAuthUserDetails(String loginName, String domainName) throws Exception {
        JSONObject details = new JSONObject();
        DataObject dataObject = CommonUtil.getPersistence().get(TFA_USER_ENROLLMENT, userCriteria(TFA_USER_ENROLLMENT, loginName, domainName));
        if (dataObject.isEmpty()) {
            details.put("IS_ENROLLED", false);
            return details;
        }
        // The result holds every column of the row. IS_ENROLLED is put afterwards, so both
        // outcomes carry it.
        details = JSONUtil.getRowAsJSON(dataObject.getFirstRow(TFA_USER_ENROLLMENT));
        details.put("IS_ENROLLED", true);
        return details;
    }

    public static boolean isUserEnrolledInTFA(String loginName, String domainName) {
        try {
            // A failed lookup counts as not enrolled.
            return getTwoFactorAuthUserDetails(loginName, domainName).getBoolean("IS_ENROLLED");
        } catch (Exception e) {
            logger.log(Level.INFO, "ADSTwoFactorHandler.isUserEnrolledInTFA", e);
        }
        return false;
    }

    public static int getTFAEnabledUsersCount() throws Exception {
        // Every enrollment row is loaded in order to count them.
        return CommonUtil.getPersistence().get(TFA_USER_ENROLLMENT, (Criteria) null).size(TFA_USER_ENROLLMENT);
    }

    /** One page (START_INDEX from 1, RANGE) of the enrolled users matching SEARCH_TEXT and MODE_NAME. */
    public static JSONArray getUserEnrollmentDetails(JSONObject requestDetails) throws Exception {
        List<Row> rows = getEnrolledUsers(requestDetails);
        // Counting uses the same filter, so the count in getUserEnrollmentNavigation covers the
        // same rows that are paged here.
        return page(rows, requestDetails);
    }

    public static int getNumberOfEnrolledUsers(JSONObject requestDetails) throws Exception {
        return getEnrolledUsers(requestDetails).size();
    }

    public static JSONObject getUserEnrollmentNavigation(JSONObject requestDetails) throws Exception {
        // The query runs again here, so TOTAL_COUNT is the number of filtered rows at this call.
        return navigation(requestDetails, getNumberOfEnrolledUsers(requestDetails));
    }

    /** Removes the enrollments of the given ENROLLMENT_IDs, with their trusted browsers. */
    public static void deleteUserEnrollment(JSONArray enrollmentIds) throws Exception {
        for (int i = 0; i < enrollmentIds.length(); i++) {
            // Each ID is deleted on its own. If a non-numeric entry makes getLong throw, the
            // earlier IDs are already gone and the later ones stay.
            Long enrollmentId = enrollmentIds.getLong(i);
            DataObject dataObject = CommonUtil.getPersistence().get(TFA_USER_ENROLLMENT,
                    new Criteria(Column.getColumn(TFA_USER_ENROLLMENT, "ENROLLMENT_ID"), enrollmentId, QueryConstants.EQUAL));
            // IDs with no enrollment are skipped without error.
            if (dataObject.isEmpty()) {
                continue;
            }
            Row enrollment = dataObject.getFirstRow(TFA_USER_ENROLLMENT);
            // Trusted browsers are removed for the user's login and domain in every mode, before
            // the enrollment row itself.
            CommonUtil.getPersistence().delete(userCriteria(TFA_TRUSTED_BROWSER, (String) enrollment.get("LOGIN_NAME"), (String) enrollment.get("DOMAIN_NAME")));
            CommonUtil.getPersistence().delete(enrollment);
        }
    }

    // ---- trusted browsers ----

    /** The client's address: the first X-Forwarded-For hop when a proxy set it, else the peer. */
    public static String getClientIpAddr(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        // A blank header, or one that is the word "unknown", is ignored. For example, a header "A,
        // B" gives "A".
        if (forwarded != null && !forwarded.trim().isEmpty() && !"unknown".equalsIgnoreCase(forwarded.trim())) {
            return forwarded.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }

    /**
     * Records (or refreshes) this browser of the user as trusted for the mode and returns the
     * record's ID, which the trust cookie carries.
     */
    public static Long updateTrustedBrowser(HttpServletRequest request, String loginName, String domainName, String modeName) throws Exception {
        String ipAddress = getClientIpAddr(request);
        String userAgent = request.getHeader("user-agent");
        // A browser is identified by user, domain, client address and user agent together. A
        // change in any one of them creates a new record instead of refreshing the old one.
        Criteria criteria = userCriteria(TFA_TRUSTED_BROWSER, loginName, domainName)
                .and(new Criteria(Column.getColumn(TFA_TRUSTED_BROWSER, "IP_ADDRESS"), ipAddress, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn(TFA_TRUSTED_BROWSER, "USER_AGENT"), userAgent, QueryConstants.EQUAL));
        DataObject dataObject = CommonUtil.getPersistence().get(TFA_TRUSTED_BROWSER, criteria);
        boolean isNew = dataObject.isEmpty();
        Row row = isNew ? new Row(TFA_TRUSTED_BROWSER) : dataObject.getFirstRow(TFA_TRUSTED_BROWSER);
        row.set("LOGIN_NAME", loginName);
        row.set("DOMAIN_NAME", domainName);
        row.set("MODE_NAME", modeName);
        row.set("IP_ADDRESS", ipAddress);
        row.set("USER_AGENT", userAgent);
        row.set("BROWSER_NAME", CommonUtil.getBrowserName(request));
        // A refresh moves TRUSTED_TIME to now, which puts the browser first in the newest-first
        // list from getTrustedBrowsers.
        row.set("TRUSTED_TIME", System.currentTimeMillis());
        if (isNew) {
            dataObject.addRow(row);
        } else {
            dataObject.updateRow(row);
        }
        CommonUtil.getPersistence().update(dataObject);
        return (Long) row.get("ID");
    }

    /** The ID of the trusted browser whose column has the value; null when none. */
    public static Long getTrustedBrowserID(String columnName, String value) throws Exception {
        // The ID column is numeric, so its value is parsed to Long, and a non-numeric value throws
        // NumberFormatException. Any other column is matched with the value as text.
        Object typed = "ID".equalsIgnoreCase(columnName) ? (Object) Long.valueOf(value) : value;
        DataObject dataObject = CommonUtil.getPersistence().get(TFA_TRUSTED_BROWSER,
                new Criteria(Column.getColumn(TFA_TRUSTED_BROWSER, columnName), typed, QueryConstants.EQUAL));
        return dataObject.isEmpty() ? null : (Long) dataObject.getFirstRow(TFA_TRUSTED_BROWSER).get("ID");
    }

    /** One page of the user's trusted browsers; IS_CURRENT_BROWSER marks the one asking. */
    public static JSONArray getUserTrustedBrowsers(HttpServletRequest request, String loginName, String domainName, JSONObject requestDetails) throws Exception {
        // When this request has no trusted-browser ID, every row on the page gets
        // IS_CURRENT_BROWSER false.
        Long currentId = ADSTwoFactorAuthenticatorUtil.getBrowserEnrollmentId(request, loginName, domainName);
        JSONArray browsers = page(getTrustedBrowsers(loginName, domainName), requestDetails);
        for (int i = 0; i < browsers.length(); i++) {
            JSONObject browser = browsers.getJSONObject(i);
            browser.put("IS_CURRENT_BROWSER", currentId != null && currentId.equals(browser.optLong("ID")));
        }
        return browsers;
    }

    public static int getNumberOfTrustedBrowsers(String loginName, String domainName, JSONObject requestDetails) throws Exception {
        // requestDetails is not used; the count covers all of the user's browsers, whatever page
        // is asked for.
        return getTrustedBrowsers(loginName, domainName).size();
    }

    public static JSONObject getTrustedBrowsersNavigation(String loginName, String domainName, JSONObject requestDetails) throws Exception {
        return navigation(requestDetails, getNumberOfTrustedBrowsers(loginName, domainName, requestDetails));
    }

    public static void deleteTrustedBrowsers(JSONArray browserIds) throws Exception {
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < browserIds.length(); i++) {
            ids.add(browserIds.getLong(i));
        }
        // An empty array deletes nothing, so no IN criteria is ever built with no values.
        if (!ids.isEmpty()) {
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(TFA_TRUSTED_BROWSER, "ID"), ids.toArray(), QueryConstants.IN));
        }
    }

    // ---- backup verification codes ----

    public static boolean isBackupVerificationCodeConfigured() {
        try {
            Row mode = getModeRow(TFA_BVC_AUTHENTICATOR);
            // This checks only that the mode is enabled, not whether any user has codes; the
            // two-argument overload answers that for one user.
            return mode != null && Boolean.TRUE.equals(mode.get("ENABLED"));
        } catch (Exception e) {
            logger.log(Level.INFO, "ADSTwoFactorHandler.isBackupVerificationCodeConfigured", e);
        }
        return false;
    }

    /** True when the user has generated backup codes. */
    public static boolean isBackupVerificationCodeConfigured(String loginName, String domainName) {
        try {
            // An enrollment row is enough here, even when its codes are all gone;
            // isBackupVerificationCodeAccessible checks for remaining codes.
            return getBackupVerificationCodeEnrollmentID(loginName, domainName) != null;
        } catch (Exception e) {
            logger.log(Level.INFO, "ADSTwoFactorHandler.isBackupVerificationCodeConfigured", e);
        }
        return false;
    }

    /** True when the user still has an unused backup code. */
    public static boolean isBackupVerificationCodeAccessible(String loginName, String domainName) {
        try {
            Long enrollmentId = getBackupVerificationCodeEnrollmentID(loginName, domainName);
            // True only when at least one code row still exists under the user's enrollment ID.
            return enrollmentId != null && !CommonUtil.getPersistence().get(TFA_BVC_TABLE,
                    new Criteria(Column.getColumn(TFA_BVC_TABLE, "ENROLLMENT_ID"), enrollmentId, QueryConstants.EQUAL)).isEmpty();
        } catch (Exception e) {
            logger.log(Level.INFO, "ADSTwoFactorHandler.isBackupVerificationCodeAccessible", e);
        }
        return false;
    }

    public static Long getBackupVerificationCodeEnrollmentID(String loginName, String domainName) throws Exception {
        DataObject dataObject = CommonUtil.getPersistence().get(TFA_BVC_USER_ENROLLMENT, userCriteria(TFA_BVC_USER_ENROLLMENT, loginName, domainName));
        return dataObject.isEmpty() ? null : (Long) dataObject.getFirstRow(TFA_BVC_USER_ENROLLMENT).get("ENROLLMENT_ID");
    }

    /** When the user's codes were generated, in the request's locale; "" when never. */
    public static String getBackupVerificationCodeGeneratedTime(HttpServletRequest request, String loginName, String domainName) throws Exception {
        DataObject dataObject = CommonUtil.getPersistence().get(TFA_BVC_USER_ENROLLMENT, userCriteria(TFA_BVC_USER_ENROLLMENT, loginName, domainName));
        // The result is "" both when there is no enrollment and when it has no GENERATED_TIME.
        if (dataObject.isEmpty() || dataObject.getFirstRow(TFA_BVC_USER_ENROLLMENT).get("GENERATED_TIME") == null) {
            return "";
        }
        // The stored value goes through toString and Long.parseLong, and Date takes milliseconds.
        // It is formatted with a medium date and time style in the request's locale.
        long time = Long.parseLong(dataObject.getFirstRow(TFA_BVC_USER_ENROLLMENT).get("GENERATED_TIME").toString());
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, request.getLocale()).format(new Date(time));
    }

    /** Sends the user's unused codes as a text file. */
    public static void exportBackupVerificationCode(HttpServletRequest request, HttpServletResponse response, String loginName, String domainName) throws Exception {
        // The headers are set before getWriter, as the servlet API requires for the charset to
        // take effect.
        response.setContentType("text/plain; charset=UTF-8");
        response.setHeader("Content-Disposition", "attachment; filename=\"backup_verification_codes.txt\"");
        PrintWriter writer = response.getWriter();
        // File layout: a user@domain line, the generated-time line (which may be empty), then one
        // trimmed code per line.
        writer.println(loginName + "@" + domainName);
        writer.println(getBackupVerificationCodeGeneratedTime(request, loginName, domainName));
        JSONArray codes = ADSBackupVerificationCode.getBackupVerificationCodes(loginName, domainName);
        for (int i = 0; i < codes.length(); i++) {
            writer.println(codes.getString(i).trim());
        }
        writer.flush();
    }

    /** Sends the user's unused codes as a page to print. */
    public static void printBackupVerificationCode(HttpServletRequest request, HttpServletResponse response, String loginName, String domainName) throws Exception {
        response.setContentType("text/html; charset=UTF-8");
        PrintWriter writer = response.getWriter();
        // The user name, time and codes are HTML-escaped before being written. The onload handler
        // opens the browser's print dialog.
        writer.println("<html><body onload=\"window.print()\"><h3>" + ClientUtil.htmlEscape(loginName + "@" + domainName) + "</h3><p>"
                + ClientUtil.htmlEscape(getBackupVerificationCodeGeneratedTime(request, loginName, domainName)) + "</p><ol>");
        JSONArray codes = ADSBackupVerificationCode.getBackupVerificationCodes(loginName, domainName);
        for (int i = 0; i < codes.length(); i++) {
            writer.println("<li>" + ClientUtil.htmlEscape(codes.getString(i).trim()) + "</li>");
        }
        writer.println("</ol></body></html>");
        writer.flush();
    }

    /** Mails the user's unused codes to TO_ADDRESS; sSTATUS on success, ERROR_MESSAGE otherwise. */
    public static JSONObject emailBackupVerificationCode(HttpServletRequest request, String loginName, String domainName, JSONObject requestDetails) throws Exception {
        JSONObject result = new JSONObject();
        String toAddress = requestDetails.optString("TO_ADDRESS", null);
        // The address is checked before any codes are read, and the result then carries only
        // ERROR_MESSAGE.
        if (toAddress == null || toAddress.trim().isEmpty()) {
            result.put("ERROR_MESSAGE", "ads.login.twofactor.unable_to_send_mail");
            return result;
        }
        JSONArray codes = ADSBackupVerificationCode.getBackupVerificationCodes(loginName, domainName);
        StringBuilder message = new StringBuilder("<p>" + ClientUtil.htmlEscape(loginName + "@" + domainName) + "</p><ol>");
        for (int i = 0; i < codes.length(); i++) {
            message.append("<li>").append(ClientUtil.htmlEscape(codes.getString(i).trim())).append("</li>");
        }
        message.append("</ol>");
        JSONObject settings = new JSONObject();
        // A missing FROM_MAIL_ID or a failed send throws to the caller instead of giving an
        // ERROR_MESSAGE. The subject is passed as a resource key.
        settings.put("FROM_MAIL_ID", MailHandler.getMailSettings().getString("FROM_MAIL_ID"));
        settings.put("TO_ADDRESSES", toAddress);
        settings.put("SUBJECT", "ads.login.twofactor.backup_verification_codes");
        settings.put("MESSAGE", message.toString());
        settings.put("ENABLE_HTML_FORMAT", true);
        MailAction.sendMail(settings);
        // sSTATUS is set only after sendMail returns without throwing.
        result.put("sSTATUS", "ads.login.twofactor.mail_sent_successfully");
        return result;
    }

    // ---- helpers ----

    private static JSONArray getModes(Criteria criteria) {
        JSONArray modes = new JSONArray();
        try {
            // A null criteria reads all modes. On a read error the exception is logged and the
            // modes gathered so far are returned.
            DataObject dataObject = CommonUtil.getPersistence().get(TFA_MODE_TABLE, criteria);
            Iterator<Row> rows = dataObject.getRows(TFA_MODE_TABLE);
            while (rows.hasNext()) {
                Row row = rows.next();
                JSONObject mode = new JSONObject();
                mode.put("MODE_NAME", row.get("MODE_NAME"));
                // A null ENABLED reads as false and a null IS_PRIMARY reads as true; the other
                // readers in this class rely on these defaults.
                mode.put("ENABLED", Boolean.TRUE.equals(row.get("ENABLED")));
                mode.put("IS_PRIMARY", !Boolean.FALSE.equals(row.get("IS_PRIMARY")));
                modes.put(mode);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "ADSTwoFactorHandler.getModes", e);
        }
        return modes;
    }

    private static Row getModeRow(String modeName) throws Exception {
        DataObject dataObject = CommonUtil.getPersistence().get(TFA_MODE_TABLE,
                new Criteria(Column.getColumn(TFA_MODE_TABLE, "MODE_NAME"), modeName, QueryConstants.EQUAL));
        return dataObject.isEmpty() ? null : dataObject.getFirstRow(TFA_MODE_TABLE);
    }

    private static Criteria userCriteria(String table, String loginName, String domainName) {
        // Both parts pass false as the Criteria case-sensitivity flag, so login and domain match
        // regardless of case.
        return new Criteria(Column.getColumn(table, "LOGIN_NAME"), loginName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn(table, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
    }

    private static List<Row> getEnrolledUsers(JSONObject requestDetails) throws Exception {
        Criteria criteria = null;
        // An empty MODE_NAME or SEARCH_TEXT adds no filter; when both are empty, every enrollment
        // is listed.
        String modeName = requestDetails.optString("MODE_NAME", "");
        if (!modeName.isEmpty()) {
            criteria = new Criteria(Column.getColumn(TFA_USER_ENROLLMENT, "MODE_NAME"), modeName, QueryConstants.EQUAL);
        }
        String search = requestDetails.optString("SEARCH_TEXT", "");
        if (!search.isEmpty()) {
            // The search matches any part of LOGIN_NAME, ignoring case, and is ANDed with the mode
            // filter when there is one.
            Criteria searchCriteria = new Criteria(Column.getColumn(TFA_USER_ENROLLMENT, "LOGIN_NAME"), search, QueryConstants.CONTAINS, false);
            criteria = criteria == null ? searchCriteria : criteria.and(searchCriteria);
        }
        DataObject dataObject = CommonUtil.getPersistence().get(TFA_USER_ENROLLMENT, criteria);
        // Sorting by LOGIN_NAME ascending keeps the page contents in a fixed order across calls.
        dataObject.sortRows(TFA_USER_ENROLLMENT, new SortColumn(Column.getColumn(TFA_USER_ENROLLMENT, "LOGIN_NAME"), true));
        return toList(dataObject.getRows(TFA_USER_ENROLLMENT));
    }

    private static List<Row> getTrustedBrowsers(String loginName, String domainName) throws Exception {
        DataObject dataObject = CommonUtil.getPersistence().get(TFA_TRUSTED_BROWSER, userCriteria(TFA_TRUSTED_BROWSER, loginName, domainName));
        // Sorted newest-trusted first.
        dataObject.sortRows(TFA_TRUSTED_BROWSER, new SortColumn(Column.getColumn(TFA_TRUSTED_BROWSER, "TRUSTED_TIME"), false));
        return toList(dataObject.getRows(TFA_TRUSTED_BROWSER));
    }

    /**
     * Copying into a list lets page reach any row by its index.
     */
    private static List<Row> toList(Iterator<Row> rows) {
        List<Row> list = new ArrayList<Row>();
        while (rows.hasNext()) {
            list.add(rows.next());
        }
        return list;
    }

    /** Rows START_INDEX (from 1) to START_INDEX + RANGE - 1. */
    private static JSONArray page(List<Row> rows, JSONObject requestDetails) {
        // Values below 1 are raised to 1. For example, START_INDEX 26 and RANGE 25 over 30 rows
        // reads indexes 25 to 29, which are rows 26 to 30. A start past the end gives an empty
        // array.
        int start = Math.max(1, requestDetails.optInt("START_INDEX", 1));
        int range = Math.max(1, requestDetails.optInt("RANGE", DEFAULT_RANGE));
        JSONArray result = new JSONArray();
        for (int i = start - 1; i < rows.size() && i < start - 1 + range; i++) {
            result.put(JSONUtil.getRowAsJSON(rows.get(i)));
        }
        return result;
    }

    private static JSONObject navigation(JSONObject requestDetails, int total) {
        JSONObject navigation = new JSONObject();
        // The same clamping as page, so the START_INDEX and RANGE reported match the rows
        // returned.
        navigation.put("START_INDEX", Math.max(1, requestDetails.optInt("START_INDEX", 1)));
        navigation.put("RANGE", Math.max(1, requestDetails.optInt("RANGE", DEFAULT_RANGE)));
        navigation.put("TOTAL_COUNT", total);
        return navigation;
    }
}
