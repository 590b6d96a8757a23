/*
 * Reads and writes per-user display preferences (time zone, date and time formats, locale, export
 * password and similar columns) layered over one system-wide defaults row, and resolves which
 * Locale a user or request should see. Reads start from the defaults row, overlay the user's row,
 * then fill USER_LOCALE, TIME_ZONE and the export password from fallbacks. Writes upsert the
 * user's row and, for the default admin, the defaults and privacy rows too. Locale ids are cached
 * per user in userVsLocale, and the id of the row whose LANGUAGE is "--" is cached in
 * browserDefaultLocale; that id means "follow the request's locale". Helpers for stored uploads,
 * byte order marks and a count of built-in logins sit alongside.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.struts.upload.FormFile;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalizeHandler {

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Id of the ADSLocaleDetails row whose LANGUAGE is "--", filled by the first lookup that finds
     * it; an empty or failed lookup leaves it null, so the next call queries again.
     */
    private static Long browserDefaultLocale = null;

    /**
     * Locale id per user id, read and written here only inside blocks synchronized on the map
     * itself. A key may map to null, so containsKey, not get, tells a cached null apart from an
     * unknown user; updateSettings and restoreDefaults keep entries in step with stored changes.
     */
    public static HashMap<Long, Long> userVsLocale = new HashMap<>();

    /**
     * Resolves the bundle for this user, so locale labels and time zone names come out in that
     * user's language.
     */
    public static JSONObject getPersonalizeSettings(Long userId) {
        return getPersonalizeSettings(userId, HDTAuthHandler.getDefaultADSResourceBundle(userId));
    }

    /**
     * Returns the user's merged settings plus the option lists a settings form needs. If reading
     * the user's settings throws, the outer catch logs it and null is returned; a failure while
     * listing locales only leaves AVAILABLE_LOCALE as an empty array.
     */
    public static JSONObject getPersonalizeSettings(Long userId, ADSResourceBundle rb) {
        JSONObject personalizeSettings = null;
        try {
            personalizeSettings = getUserPersonalizedSettings(userId);
            Locale locale = rb.getLocale() != null ? rb.getLocale() : I18NUtil.getDefaultLocale();
            personalizeSettings.put("AVAILABLE_TIME_ZONES", TimeZoneHandler.getAvailableTimeZones(locale));
            personalizeSettings.put("AVAILABLE_DATE_FORMATS", TimeZoneHandler.getDateFormats());
            personalizeSettings.put("AVAILABLE_TIME_FORMATS", TimeZoneHandler.getTimeFormats());
            JSONArray localedetails = new JSONArray();
            try {
                DataObject dataObject = CommonUtil.getPersistence().get("ADSLocaleDetails", (Criteria) null);
                if (!dataObject.isEmpty()) {
                    Iterator it = dataObject.getRows("ADSLocaleDetails");
                    while (it.hasNext()) {
                        JSONObject localeObj = new JSONObject();
                        Row row = (Row) it.next();
                        localeObj.put("SERVER_VALUE", Long.parseLong(row.get("LOCALE_ID").toString()));
                        // DISPLAY_NAME is used as a resource key and translated through the given
                        // bundle, while SERVER_VALUE carries the LOCALE_ID, the same kind of id
                        // USER_LOCALE holds.
                        localeObj.put("CLIENT_VALUE", rb.getString(row.get("DISPLAY_NAME").toString()));
                        localedetails.put(localeObj); 
                    }
                }
            }catch(Exception e) {
                    logger.log(Level.INFO, e.getMessage(), e);
            }
            personalizeSettings.put("AVAILABLE_LOCALE", localedetails);
	} catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return personalizeSettings;
    }

    public static JSONObject getUserPersonalizedSettings(Long userId) throws DataAccessException, JSONException {
        return getUserPersonalizedSettings(userId, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Starts from getDefaultSettings and lets every non-null column of the user's row override it,
     * except the branding and login-page columns listed below, which always come from the
     * defaults. Example: defaults TIME_ZONE "UTC" with user TIME_ZONE "Asia/Tokyo" gives
     * "Asia/Tokyo"; a user row whose TIME_ZONE is null keeps "UTC". A failed read of the user's
     * row throws, while failures in the derived time fields or export password lookup are only
     * logged.
     */
    public static JSONObject getUserPersonalizedSettings(Long userId, ADSResourceBundle rb) throws DataAccessException, JSONException {
        JSONObject personalizeSettings = getDefaultSettings();
        Row row;
        Criteria c = new Criteria(Column.getColumn("O365PersonalizeSettings", "USER_ID"), userId, QueryConstants.EQUAL);
        DataObject dataObject = CommonUtil.getPersistence().get("O365PersonalizeSettings", c);
        if (!dataObject.isEmpty()) {
            row = dataObject.getFirstRow("O365PersonalizeSettings");
            List<String> columns = row.getColumns();
            for (String col : columns) {
                if (row.get(col) != null && !col.equals("BROWSER_TITLE") && !col.equals("LOGO_WIDTH") && !col.equals("LOGO_HEIGHT") && !col.equals("FAVICON_PATH") && !col.equals("THEME_COLOR") && !col.equals("ENABLE_REMEMBER_ME") && !col.equals("ENABLE_FORGOT_PWD")) {
                    personalizeSettings.put(col, row.get(col));
                }
            }
        }
        // USER_LOCALE and IS_BROWSER_LOCALE are derived only when neither row supplied a locale,
        // trying the stored user locale from I18NUtil first and the product DEFAULT_LOCALE
        // parameter second.
        if(!personalizeSettings.has("USER_LOCALE")){
            Long localeId = I18NUtil.getLocaleId(userId);
            if(localeId == null) {
                    String defaultLocale=CommonUtil.getProductParamValue("DEFAULT_LOCALE");
                    // If DEFAULT_LOCALE is null or has no "_", getLocaleId logs the failure and
                    // returns null. IS_BROWSER_LOCALE is then false.
                    localeId = getLocaleId(defaultLocale);
            }
            // When no locale resolves, localeId is null and org.json's put with a null value
            // removes the key instead of storing null.
            personalizeSettings.put("USER_LOCALE", localeId);
            personalizeSettings.put("IS_BROWSER_LOCALE",localeId != null && localeId.equals(getBrowserDefaultLocaleId()));
        }
        // Falls back to the JVM's default zone id when neither row sets one, so the offset and
        // short id below always have a zone to work from.
        if (!personalizeSettings.has("TIME_ZONE")) {
            personalizeSettings.put("TIME_ZONE", TimeZone.getDefault().getID());
        }
        try {
	    // Both derived fields are recomputed on every read from the final TIME_ZONE and are not
	    // taken from either row.
	    personalizeSettings.put("OFFSET_IN_MINUTE", TimeZoneHandler.getOffsetInMintes(personalizeSettings.getString("TIME_ZONE")));
	    personalizeSettings.put("TIME_STANDARD", TimeZoneHandler.getShortTimeZoneId(personalizeSettings.getString("TIME_ZONE")));
	    // An EXPORT_PASSWORD from the user's or defaults row takes precedence; only without one is
	    // the single privacy configuration row consulted.
	    if (!personalizeSettings.has("EXPORT_PASSWORD")) {
                dataObject = CommonUtil.getPersistence().get("ADSPrivacyConfiguration", (Criteria) null);
                if (!dataObject.isEmpty()) {
                    row = dataObject.getFirstRow("ADSPrivacyConfiguration");
                    personalizeSettings.put("EXPORT_PASSWORD", row.get("EXPORT_FILE_PASSWORD"));
                }
            }
        } catch (Exception e) {
           logger.log(Level.INFO, e.getMessage(),e);
        }
        return personalizeSettings;
    }

    /**
     * Copies the first O365SystemDefaults row, skipping null columns so that has() later means
     * "has a non-null default". Returns null when the table is empty or the read fails.
     */
    public static JSONObject getDefaultSettings() {
        JSONObject personalizeSettings = null;
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("O365SystemDefaults", (Criteria) null);
            if (!dataObject.isEmpty()) {
                personalizeSettings = new JSONObject();
                Row row = dataObject.getFirstRow("O365SystemDefaults");
                List<String> columns = row.getColumns();
                for (String col : columns) {
                    if (row.get(col) != null) {
                        personalizeSettings.put(col, row.get(col));
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return personalizeSettings;
    }

    /**
     * Writes the given keys into the user's row, creating it with USER_ID when absent; keys that
     * are not columns of the table are ignored by updateRows. For the default admin the same keys
     * also overwrite the system defaults row, changing what every other user inherits, and
     * EXPORT_PASSWORD goes to the privacy configuration. Each update commits on its own and any
     * exception is only logged, so an error partway leaves earlier writes in place.
     */
    public static void updateSettings(Long userId, JSONObject personalizeSettings) {
        try {
            if(personalizeSettings.has("USER_LOCALE")) {
                // The cache is refreshed before the database write, so getLocaleForUser sees the
                // new locale at once.
                synchronized (userVsLocale) {
                    userVsLocale.put(userId, personalizeSettings.getLong("USER_LOCALE"));
                }
            }
            Criteria c = new Criteria(Column.getColumn("O365PersonalizeSettings", "USER_ID"), userId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("O365PersonalizeSettings", c);
            Row row = null;
            if (!dataObject.isEmpty()) {
                row = dataObject.getRow("O365PersonalizeSettings");
                updateRows(personalizeSettings, row);
                dataObject.updateRow(row);
            } else {
                row = new Row("O365PersonalizeSettings");
                row.set("USER_ID", userId);
                updateRows(personalizeSettings, row);
                dataObject.addRow(row);
            }
            CommonUtil.getPersistence().update(dataObject);
            if (RoleHandler.isDefaultAdmin(userId)) {
                dataObject = CommonUtil.getPersistence().get("O365SystemDefaults", (Criteria) null);
                row = dataObject.getFirstRow("O365SystemDefaults");
                updateRows(personalizeSettings, row);
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);
                if (personalizeSettings.has("EXPORT_PASSWORD")) {
                    dataObject = CommonUtil.getPersistence().get("ADSPrivacyConfiguration", (Criteria) null);
                    if (!dataObject.isEmpty()) {
                        row = dataObject.getFirstRow("ADSPrivacyConfiguration");
                        row.set("EXPORT_FILE_PASSWORD", personalizeSettings.getString("EXPORT_PASSWORD"));
                        dataObject.updateRow(row);
                    } else {
                        row = new Row("ADSPrivacyConfiguration");
                        // A new privacy row is keyed with the admin's user id as CONFIG_ID.
                        row.set("CONFIG_ID", userId);
                        row.set("EXPORT_FILE_PASSWORD", personalizeSettings.getString("EXPORT_PASSWORD"));
                        dataObject.addRow(row);
                    }
                    CommonUtil.getPersistence().update(dataObject);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
    }

    /**
     * Sets only the row's columns that appear as keys in the JSON, converting each value's string
     * form to the column's declared type through MetaDataUtil.convert. An exception on one column
     * is logged and ends the loop, so columns already set keep their new values and the rest stay
     * untouched.
     */
    private static void updateRows(JSONObject personalizeSettings, Row row) {
        try {
            List<String> columns = row.getColumns();
            for (String col : columns) {
                if (personalizeSettings.has(col)) {
                    row.set(col, MetaDataUtil.convert(personalizeSettings.getString(col), row.getColumnType(col)));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
    }

    public static void restoreDefaults(Long userId) {
        try {
            Criteria c = new Criteria(Column.getColumn("O365PersonalizeSettings", "USER_ID"), userId, QueryConstants.EQUAL);
            DataObject userDataObject = CommonUtil.getPersistence().get("O365PersonalizeSettings", c);
            if (!userDataObject.isEmpty()) {
                Row userRow = userDataObject.getFirstRow("O365PersonalizeSettings");
                List<String> columns = userRow.getColumns();
                for (String col : columns) {
                    // These five columns keep their values; every other column is nulled, and
                    // because reads skip null columns the system defaults show through again.
                    if (!col.equals("USER_ID") && !col.equals("EXPORT_PASSWORD") && !col.equals("REPORTS_LOGO_PATH") && !col.equals("ALL_HEADER") && !col.equals("EXCLUDE_GRAPH")) {
                        userRow.set(col, MetaDataUtil.convert(null, userRow.getColumnType(col)));
                    }
                }
                userDataObject.updateRow(userRow);
                CommonUtil.getPersistence().update(userDataObject);
            }
            // For the default admin the custom logo is reset as well: LOGO_PATH is cleared in the
            // defaults row and the uploaded image file is removed.
            if (RoleHandler.isDefaultAdmin(userId)) {
                DataObject dataObject = CommonUtil.getPersistence().get("O365SystemDefaults", (Criteria) null);
                Row row = dataObject.getFirstRow("O365SystemDefaults");
                row.set("LOGO_PATH", null);
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);
                deleteCustomLogo();
            }
            // Removing the stored locale row makes the next lookup fall back to the product
            // default. The userVsLocale cache entry is cleared as well, so getLocaleForUser reads
            // the locale again.
            c = new Criteria(Column.getColumn("ADSUserVsLocale", "USER_ID"), userId, QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(c);
            synchronized (userVsLocale) {
                userVsLocale.remove(userId);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
    }

    /**
     * Delegates to ChangePasswordHandler; any exception reaches the caller unchanged.
     */
    public static void changePassword(String oldPass, String newPass) throws Exception {
            ChangePasswordHandler.changePassword(oldPass, newPass);		
    }

    /**
     * Removes the uploaded product logo under the install location's images/uploaded folder; when
     * no such file exists nothing happens.
     */
    public static void deleteCustomLogo() {
        String serverHome = ProductHandler.INSTALL_LOCATION;
        String directory = new String(serverHome + ProductHandler.getRelativeWebappDirectory() + "images" + File.separator + "uploaded");
        File logo = new File(directory + File.separator + "PRODUCT_LOGO.png");
        if (logo.exists()) {
            logo.delete();
        }
    }

    /**
     * Writes the upload's bytes to directory/fileName, creating the directory first and
     * overwriting any existing file, and returns the absolute path. I/O failures are rethrown as
     * plain Exceptions whose message is a resource key, and the stream is closed in finally either
     * way.
     */
    public static String storeFile(FormFile formFile, String directory, String fileName) throws Exception {
        FileOutputStream fOut = null;
        try {
            byte[] file = formFile.getFileData();

            File saveDir = new File(directory);
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }

            File saveFile = new File(directory + File.separator + fileName);

            fOut = new FileOutputStream(saveFile);
            fOut.write(file);

            return saveFile.getAbsolutePath();
        } catch (FileNotFoundException ex) {
            throw new Exception("o365.personalize.logo.file_not_found");
        } catch (IOException ex) {
            throw new Exception("o365.personalize.logo.io_excep");
        } finally {
            try {
                if (fOut != null) {
                    fOut.close();
                }
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }
        }
    }

    /**
     * Only the first matching mark is stripped. UTF-8 is checked first, then the UTF-32 marks
     * before the UTF-16 ones, so a UTF-32LE mark starting FF FE is removed whole. An array shorter
     * than a mark simply does not match it.
     */
    public static byte[] removeBOM(byte[] array) {
        byte[] UTF8_BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
        byte[] UTF16BE_BOM = {(byte) 0xFE, (byte) 0xFF};
        byte[] UTF16LE_BOM = {(byte) 0xFF, (byte) 0xFE};
        byte[] UTF32BE_BOM = {(byte) 0x00, (byte) 0x00, (byte) 0xFE, (byte) 0xFF};
        byte[] UTF32LE_BOM = {(byte) 0xFF, (byte) 0xFE, (byte) 0x00, (byte) 0x00};

        byte[][] BOMS = {UTF8_BOM, UTF32BE_BOM, UTF32LE_BOM, UTF16BE_BOM, UTF16LE_BOM};
        for (byte[] BOM : BOMS) {
            boolean hasBOM = true;
            for (int i = 0; i < BOM.length; i++) {
                if (array.length <= i || array[i] != BOM[i]) {
                    hasBOM = false;
                    break;
                }
            }
            if (hasBOM) {
                // Example: EF BB BF 41 42 becomes 41 42, and FF FE 00 00 41 loses four bytes, not
                // two.
                return ArrayUtils.subarray(array, BOM.length, array.length);
            }
        }
        return array;
    }

    /**
     * BOMInputStream is built with include set to false, so a detected mark is dropped from the
     * stream and its charset picks the reader's decoding; input with no mark is read as UTF-8.
     */
    public static InputStreamReader getInputStreamReader(InputStream inputStream) throws IOException {
        BOMInputStream bOMInputStream = new BOMInputStream(inputStream, false, new ByteOrderMark[]{ByteOrderMark.UTF_8, ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_16LE, ByteOrderMark.UTF_32BE, ByteOrderMark.UTF_32LE});
        ByteOrderMark bom = bOMInputStream.getBOM();
        String charsetName = bom == null ? "UTF-8" : bom.getCharsetName();
        return new InputStreamReader(bOMInputStream, charsetName);
    }
    /**
     * Splits a name such as "en_US" into language "en" and country "US" and returns the LOCALE_ID
     * of the matching row, or null when no row matches.
     */
    private static Long getLocaleId(String localeName){
	try{
                DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSLocaleDetails",new Criteria(Column.getColumn("ADSLocaleDetails", "LANGUAGE"), localeName.split("_")[0], QueryConstants.EQUAL).and(Column.getColumn("ADSLocaleDetails", "COUNTRY"), localeName.split("_")[1], QueryConstants.EQUAL));
		if(dataObject.isEmpty()){
			return null;
		}
		else{
			return (Long)dataObject.getFirstRow("ADSLocaleDetails").get("LOCALE_ID");
		}
	}
	catch(Exception e){
		logger.log(Level.INFO, e.getMessage(),e);
		return null;
	}
    }

    /**
     * Counts logins among four fixed names in one fixed domain and reports true when fewer than
     * four are found. If the query fails the count stays 0, so the result is true then as well.
     */
    public static boolean isAnyTechnicianDeletedByUser(){
        int count=0;
        boolean status=false;
        Connection connection=null;
        DataSet dataSet=null;
        SelectQuery sq=new SelectQueryImpl(Table.getTable("AAALOGIN"));
        sq.addSelectColumn(Column.getColumn("AAALOGIN", "NAME").count());
        Criteria selCrit=new Criteria(Column.getColumn("AAALOGIN", "NAME"), new String[]{"admin" ,"operator", "helpdesk", "hrassociate"}, QueryConstants.IN);
        selCrit=selCrit.and(Column.getColumn("AAALOGIN", "DOMAINNAME"), new String("Office365 Manager Plus Authentication"), QueryConstants.EQUAL);
        sq.setCriteria(selCrit);
        try{
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            if(dataSet.next()){
                // A COUNT query yields a single row, and getValue(1) reads its first column.
                count=(Integer)dataSet.getValue(1);
            }
        }catch(Exception e){
            logger.log(Level.INFO, e.getMessage(),e);
        }finally {
            DBUtil.safeClose(connection, dataSet);
        }
        if(count<4){
            status=true;
        }
        return status;
    }
    
    /**
     * Returns the id of the "--" entry, the one getLocaleForUser maps to the request's locale,
     * caching it after the first hit.
     */
    public static Long getBrowserDefaultLocaleId(){
        try{
            if(browserDefaultLocale != null)
                return browserDefaultLocale;
            DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSLocaleDetails",new Criteria(Column.getColumn("ADSLocaleDetails", "LANGUAGE"), "--", QueryConstants.EQUAL));
            if(dataObject.isEmpty()){
                return null;
            }
            else{
                browserDefaultLocale = (Long)dataObject.getFirstRow("ADSLocaleDetails").get("LOCALE_ID");
                return browserDefaultLocale;
            }
        }
        catch(Exception e){
            logger.log(Level.INFO, e.getMessage(),e);
            return null;
        }
    }
    
    /**
     * Resolves the default admin's locale the way users' locales are resolved: stored locale
     * first, then the product DEFAULT_LOCALE. The browser-default entry comes back as
     * Locale("--","--") since no request is at hand here; null is returned when nothing resolves
     * or on error.
     */
    public static Locale getAdminLocale(){
        try{
            Long userId = RoleHandler.getDefaultAdminUserId();
            Long localeId = I18NUtil.getLocaleId(userId);
            if(localeId == null){
                String defaultLocale=CommonUtil.getProductParamValue("DEFAULT_LOCALE");
		localeId = getLocaleId(defaultLocale);
            }
            if(localeId != null && localeId.equals(getBrowserDefaultLocaleId())){
                return new Locale("--","--");
            }
            else{
                return localeId != null ? I18NUtil.getLocale(localeId) : null;
            }
        }catch(Exception e){
            logger.log(Level.INFO, e.getMessage(),e);
            return null;
        }
    }
    
    /**
     * Matches on language only, so for example fr_CA counts as present whenever any row has
     * LANGUAGE "fr"; a lookup failure yields false.
     */
    public static Boolean isResourceBundleExist(Locale locale){
        try{
            DataObject dataObject = CommonUtil.getPersistence().get("ADSLocaleDetails",new Criteria(Column.getColumn("ADSLocaleDetails", "LANGUAGE"), locale.getLanguage(), QueryConstants.EQUAL));
            if(!dataObject.isEmpty()){
                return true;
            }
        }catch(Exception e){
            logger.log(Level.INFO, e.getMessage(),e);
        }
        return false;
    }
    
    /**
     * Picks the locale this user's pages are rendered in. The stored id is cached on first use; if
     * none exists, the product DEFAULT_LOCALE id is resolved and cached in its place, so later
     * calls skip both lookups.
     */
    public static Locale getLocaleForUser(Long userId, HttpServletRequest request){
        Long localeId;
        synchronized (userVsLocale) {
            if(!userVsLocale.containsKey(userId))
                userVsLocale.put(userId, I18NUtil.getLocaleId(userId));
            localeId = userVsLocale.get(userId);
        }
        Locale productLocale = I18NUtil.getProductLocale();
        if(localeId == null){
            String defaultLocale=CommonUtil.getProductParamValue("DEFAULT_LOCALE");
            localeId = getLocaleId(defaultLocale);
            synchronized (userVsLocale) {
                userVsLocale.put(userId, localeId);
            }
        }
        Locale requestLocale = productLocale;
        if(request != null){
            try{
                // The request's locale is used only when the bundle found for it has the same
                // language; a request for de_DE whose bundle falls back to English, for example,
                // yields the product locale instead.
                Locale bundleLocale = I18N.getInstance().getBundle(request.getLocale()).getLocale();
                requestLocale = bundleLocale.getLanguage().equals(request.getLocale().getLanguage()) ? bundleLocale : productLocale;
            }catch(Exception e){
                logger.log(Level.INFO, e.getMessage(), e);
            }
        }
        if(localeId != null){
            // A user set to the browser-default entry gets the request-derived locale, and any
            // other id maps through I18NUtil.
            return localeId.equals(getBrowserDefaultLocaleId()) ? requestLocale : I18NUtil.getLocale(localeId);
        }
        // With no id at all, a product locale whose language is "--" also defers to the request.
        return "--".equalsIgnoreCase(productLocale.getLanguage()) ? requestLocale : productLocale;
    }
    
    /**
     * True only when the merged settings carry a non-blank export password; a missing key reads as
     * an empty string.
     */
    public static Boolean isExportPasswordProtected(Long userId){
        return StringUtils.isNotBlank(getPersonalizeSettings(userId).optString("EXPORT_PASSWORD"));
    }

    /**
     * No criteria is set, so the flag is written to the table as a whole, and user rows never
     * override it because getUserPersonalizedSettings skips ENABLE_FORGOT_PWD.
     */
    public static void updateForgetPasswordLink(Boolean isEnableForgetPwd) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("O365SystemDefaults");
        updateQuery.setUpdateColumn("ENABLE_FORGOT_PWD", isEnableForgetPwd);
        CommonUtil.getPersistenceLite().update(updateQuery);
    }
    
}
