/*
 * Loads and saves per-user display preferences such as locale, time zone, logo, favicon, browser
 * title and logon settings, kept in the ADSPersonalizeSettings table and cached in the HTTP
 * session under AAA_SYSTEM_SETTINGS. Reading starts from the user's stored settings, falls back to
 * defaults, fills in a missing time zone and locale, then adds language, time zone and date-time
 * format lists for the page. Writing gathers values into a JSON object, copies those matching row
 * columns onto the user's row, and inserts or updates it. When the user is the login named admin
 * in the application domain, the same values also go to the ADSSystemDefaults row.
 */
package com.calvodex.ads.fw.personalize;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FileUtil;
import com.calvodex.ads.fw.util.PersonalizeUtil;
import com.calvodex.ads.fw.util.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.json.JSONArray;
import org.json.JSONObject;

public class PersonalizeHandler {

    /**
     * Used both as a folder below the app base on disk and as the prefix saved in LOGO_PATH and
     * FAVICON_PATH; the trailing slash matters because file names are appended directly.
     */
    public static final String IMAGE_LOCATION = "images/adsf/common/logos/";

    /**
     * Same as the two-argument form with refreshSettings set to false.
     */
    public static JSONObject getPersonalizeSettings(HttpServletRequest request) {
        return getPersonalizeSettings(request, false);
    }

    /**
     * Any exception is printed and swallowed, so callers get whatever object had been built by
     * then, possibly only partly filled.
     */
    public static JSONObject getPersonalizeSettings(HttpServletRequest request, boolean refreshSettings) {
        HttpSession session = request.getSession();
        JSONObject personalizeSettings = null;
        try {
            personalizeSettings = new JSONObject();
            Credential credential = AuthUtil.getUserCredential();
            Long userId = null;
            if (credential != null) {
                userId = credential.getUserId();
                personalizeSettings = PersonalizeUtil.getPersonalizeSettings(userId);
            }
            // Empty when there is no credential or the user has nothing stored.
            if (personalizeSettings.length() == 0) {
                personalizeSettings = PersonalizeUtil.getDefaultSettings();
            }
            if (!personalizeSettings.has("TIME_ZONE")) {
                personalizeSettings.put("TIME_ZONE", TimeZone.getDefault().getID());
            }
            // True for any product DEFAULT_LOCALE other than en_US in any case, including a
            // missing value, since equalsIgnoreCase(null) is false.
            boolean isLocalizedBuild = !"en_US".equalsIgnoreCase(CommonUtil.getProductParamValue("DEFAULT_LOCALE"));
            // Only an actual Locale object counts; any other value is treated as no locale.
            Locale locale = personalizeSettings.opt("USER_LOCALE") instanceof Locale
                    ? (Locale) personalizeSettings.opt("USER_LOCALE") : null;
            if (locale == null) {
                Long localeId = I18NUtil.getLocaleId(userId);
                // With no locale chosen for this user, or no user, the admin's choice is used;
                // userId now holds the admin's id, so the session write and the lookup below use
                // it too.
                if (localeId == null) {
                    userId = AuthUtil.getUserId("admin", CommonUtil.getApplicationDomainName());
                    localeId = I18NUtil.getLocaleId(userId);
                }
                // Stored locale id gives that locale with the browser locale passed as a fallback;
                // with none, a localized build uses the product default and others use the browser
                // locale.
                locale = localeId != null ? I18NUtil.getLocale(localeId, request.getLocale())
                        : isLocalizedBuild ? I18NUtil.getDefaultLocale() : request.getLocale();
                personalizeSettings.put("USER_LOCALE", locale);
            }
            // Settings are cached in the session only when a user id was found, either the
            // caller's own or the admin's.
            if (userId != null) {
                session.setAttribute("AAA_SYSTEM_SETTINGS", personalizeSettings);
            }
            Long localeId = I18NUtil.getLocaleId(userId);
            ADSResourceBundle rb = I18N.getInstance().getBundle(locale);
            JSONArray availableLanguages = new JSONArray();
            JSONArray localeDetails = I18NUtil.getLocaleSettings();
            String selectedLang = "ads.admin.personalize.lang_time.browser_default";
            // A stored id of 0 means browser default, since updateSettings saves 0 when no
            // language is picked; then selectedLang stays the browser-default key and only matches
            // a locale row with that display name.
            if (localeId == null && isLocalizedBuild || localeId != null && localeId != 0) {
                selectedLang = I18NUtil.getDisplayName(locale);
            }
            // Each locale row becomes one option: its id as SERVER_VALUE and its translated
            // display name as CLIENT_VALUE; if several names match, SELECTED_LANGUAGE ends up with
            // the last one.
            for (int i = 0; i < localeDetails.length(); i++) {
                JSONObject Languages = new JSONObject();
                JSONObject langList = (JSONObject) localeDetails.get(i);
                String displayName = langList.getString("DISPLAY_NAME");
                if (selectedLang.equalsIgnoreCase(displayName)) {
                    personalizeSettings.put("SELECTED_LANGUAGE", langList.getLong("LOCALE_ID"));
                }
                localeId = langList.getLong("LOCALE_ID");
                Languages.put("SERVER_VALUE", langList.getLong("LOCALE_ID"));
                Languages.put("CLIENT_VALUE", rb.getString(langList.getString("DISPLAY_NAME")));
                availableLanguages.put(Languages);
            }
            // BROWSER_TITLE is stored as a resource key and replaced here by its text in the
            // chosen locale.
            if (personalizeSettings.has("BROWSER_TITLE")) {
                personalizeSettings.put("BROWSER_TITLE", rb.getString(personalizeSettings.getString("BROWSER_TITLE")));
            }
            personalizeSettings.put("AVAILABLE_LANGUAGES", availableLanguages);
            personalizeSettings.put("AVAILABLE_TIME_ZONES", TimeUtil.getAvailableTimeZones(locale));
            personalizeSettings.put("AVAILABLE_DATE_TIME_FORMATS", TimeUtil.getDateTimeFormats());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return personalizeSettings;
    }

    /**
     * Expects a logged-in credential; any failure inside the try block is printed and rethrown
     * wrapped in a RuntimeException.
     */
    public static void updateSettings(HttpServletRequest request, ActionForm actionform) {
        request.getSession();
        Credential credential = AuthUtil.getUserCredential();
        Long userId = credential.getUserId();
        JSONObject userDetails = new JSONObject();
        JSONObject logoJson = FileUtil.getFileFromRequest(request, actionform, "LOGO_PATH");
        JSONObject favIconJson = FileUtil.getFileFromRequest(request, actionform, "FAVICON_PATH");
        File logoFile = logoJson.opt("FILE") != null ? (File) logoJson.opt("FILE") : null;
        String logoFileName = logoJson.optString("FILE_NAME", null);
        File favIconFile = favIconJson.opt("FILE") != null ? (File) favIconJson.opt("FILE") : null;
        String favIconFileName = favIconJson.optString("FILE_NAME", null);
        try {
            // A missing SELECT_LANGUAGE becomes 0, which stands for the browser locale; a
            // non-numeric value throws and is wrapped below.
            Long localeId = request.getParameter("SELECT_LANGUAGE") != null
                    ? Long.parseLong(request.getParameter("SELECT_LANGUAGE")) : 0;
            userDetails.put("USER_LOCALE",
                    localeId == 0 ? request.getLocale() : I18NUtil.getLocale(localeId, request.getLocale()));
            I18NUtil.setUserLocale(userId, localeId);
            // Slashes in APPBASE_PATH become the platform separator, so webapps/ads turns into
            // webapps\ads on Windows; with no value, webapps/ads is built directly.
            String path = CommonUtil.getProductParamValue("APPBASE_PATH");
            if (path == null) {
                path = "webapps" + File.separator + "ads";
            } else {
                path = path.replace("/", File.separator);
            }
            String dir = System.getProperty("server.home") + File.separator + path + File.separator + IMAGE_LOCATION;
            // An upload is stored only when it has a non-empty name that resolves inside dir;
            // otherwise it is skipped silently and LOGO_PATH is not set from it.
            if (logoFile != null && logoFileName != null && !logoFileName.equals("")
                    && isInsideFolder(dir, logoFileName)) {
                FileUtil.storeFile(logoFile, logoFileName, dir);
                userDetails.put("LOGO_PATH", IMAGE_LOCATION + logoFileName);
            }
            if (favIconFile != null && favIconFileName != null && !favIconFileName.equals("")
                    && isInsideFolder(dir, favIconFileName)) {
                FileUtil.storeFile(favIconFile, favIconFileName, dir);
                userDetails.put("FAVICON_PATH", IMAGE_LOCATION + favIconFileName);
            }
            Criteria c = new Criteria(Column.getColumn("ADSPersonalizeSettings", "USER_ID"), userId, 0);
            DataObject dO = CommonUtil.getPersistence().get("ADSPersonalizeSettings", c);
            // The user's existing row is changed in place, or a new one is built; USER_ID is set
            // only on a new row, after values are copied onto it.
            Row row = dO.isEmpty() ? new Row("ADSPersonalizeSettings") : dO.getRow("ADSPersonalizeSettings");
            updateSettings(userDetails, request, row);
            if (dO.isEmpty()) {
                row.set("USER_ID", userId);
                dO.addRow(row);
            } else {
                dO.updateRow(row);
            }
            CommonUtil.getPersistence().update(dO);
            // The admin's changes also become system defaults; getFirstRow expects
            // ADSSystemDefaults to already have a row.
            if (isDefaultAdmin(userId)) {
                dO = CommonUtil.getPersistence().get("ADSSystemDefaults", (Criteria) null);
                row = dO.getFirstRow("ADSSystemDefaults");
                updateSettings(userDetails, request, row);
                dO.updateRow(row);
                CommonUtil.getPersistence().update(dO);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Canonical paths resolve .. and links before comparing. Example: base /a/logos with name
     * ../logos2/x.png gives /a/logos2/x.png, which lacks the prefix /a/logos/ and fails. The added
     * separator also rejects the base folder itself.
     */
    private static boolean isInsideFolder(String dir, String fileName) throws IOException {
        File base = new File(dir).getCanonicalFile();
        File target = new File(base, fileName).getCanonicalFile();
        return target.getPath().startsWith(base.getPath() + File.separator);
    }

    /**
     * For each row column, a value in the JSON wins; otherwise a non-empty request parameter is
     * used and also copied into the JSON, so a second call for the defaults row sees the same
     * values. Values are converted to the column's type, and columns with neither source keep
     * their old value. Stored image paths are then copied back into the JSON, which replaces the
     * session's cached settings.
     */
    private static void updateSettings(JSONObject personalizeSettings, HttpServletRequest request, Row row) {
        HttpSession session = request.getSession();
        try {
            List<String> columns = row.getColumns();
            for (String col: columns) {
                if (personalizeSettings.has(col)) {
                    row.set(col, MetaDataUtil.convert(personalizeSettings.getString(col), row.getColumnType(col)));
                } else if (request.getParameter(col) != null && !request.getParameter(col).isEmpty()) {
                    row.set(col, MetaDataUtil.convert(request.getParameter(col), row.getColumnType(col)));
                    personalizeSettings.put(col, request.getParameter(col));
                }
            }
            if (row.get("LOGO_PATH") != null && row.get("LOGO_PATH") != "") {
                personalizeSettings.put("LOGO_PATH", (String) row.get("LOGO_PATH"));
            }
            if (row.get("FAVICON_PATH") != null && row.get("FAVICON_PATH") != "") {
                personalizeSettings.put("FAVICON_PATH", (String) row.get("FAVICON_PATH"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
        session.setAttribute("AAA_SYSTEM_SETTINGS", personalizeSettings);
    }

    /**
     * Resets the current user to defaults by deleting their personalize row and their user-locale
     * rows, so the next read falls back to default settings. Any failure is wrapped in a
     * RuntimeException.
     */
    public static void updateDefaultSettings(HttpServletRequest request) {
        try {
            request.getSession();
            Credential credential = AuthUtil.getUserCredential();
            Long userId = credential.getUserId();
            DataObject dO = CommonUtil.getPersistence().get("ADSPersonalizeSettings", (Criteria) null);
            Criteria c = new Criteria(Column.getColumn("ADSPersonalizeSettings", "USER_ID"), userId, 0);
            dO.deleteRows("ADSPersonalizeSettings", c);
            CommonUtil.getPersistence().update(dO);

            // Delete user vs locale details
            DataObject dO1 = CommonUtil.getPersistence().get("ADSUserVsLocale", (Criteria) null);
            Criteria c1 = new Criteria(Column.getColumn("ADSUserVsLocale", "USER_ID"), userId, 0);
            dO1.deleteRows("ADSUserVsLocale", c1);
            CommonUtil.getPersistence().update(dO1);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Looks up formats by login id rather than user id; on any failure, including a missing
     * credential, an empty object is returned.
     */
    public static JSONObject getDateTimeFormat(HttpServletRequest request) {
        JSONObject dateFormat = new JSONObject();
        try {
            Long userId = AuthUtil.getUserCredential().getLoginId();
            dateFormat = PersonalizeUtil.getDateTimeFormat(userId, request);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dateFormat;
    }

    /**
     * Writes caller-supplied logon values the same way updateSettings writes form values,
     * including the admin copy to system defaults. Errors are printed but not thrown, so callers
     * can tell failure only from the missing status.
     */
    public static JSONObject updateLogonSettings(HttpServletRequest request, JSONObject userlogonDetails) {
        request.getSession();
        Credential credential = AuthUtil.getUserCredential();
        Long userId = credential.getUserId();
        JSONObject status = new JSONObject();
        try {
            Criteria c = new Criteria(Column.getColumn("ADSPersonalizeSettings", "USER_ID"), userId, 0);
            DataObject dO = CommonUtil.getPersistence().get("ADSPersonalizeSettings", c);
            Row row = dO.isEmpty() ? new Row("ADSPersonalizeSettings") : dO.getRow("ADSPersonalizeSettings");
            updateSettings(userlogonDetails, request, row);
            if (dO.isEmpty()) {
                row.set("USER_ID", userId);
                dO.addRow(row);
            } else {
                dO.updateRow(row);
            }
            CommonUtil.getPersistence().update(dO);
            if (isDefaultAdmin(userId)) {
                dO = CommonUtil.getPersistence().get("ADSSystemDefaults", (Criteria) null);
                row = dO.getFirstRow("ADSSystemDefaults");
                updateSettings(userlogonDetails, request, row);
                dO.updateRow(row);
                CommonUtil.getPersistence().update(dO);
            }
            // sSTATUS holds a resource key for the message, not the text itself.
            status.put("sSTATUS", "ads.admin.logonsettings.success");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }



    /**
     * True only when AaaLogin has a row with this user id, the name admin and the application
     * domain; any lookup error gives false.
     */
    public static Boolean isDefaultAdmin(Long userId) {
        try {
            Criteria c = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0)
                    .and(new Criteria(Column.getColumn("AaaLogin", "NAME"), "admin", 0))
                    .and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), CommonUtil.getApplicationDomainName(), 0));
            DataObject dO = CommonUtil.getPersistence().get("AaaLogin", c);
            return !dO.isEmpty();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

}
