/*
 * Reads, saves and resets a user's display settings, such as time zone, formats and locale, kept
 * as one row in O365PersonalizeSettings. Where that row is missing, or one of its columns outside
 * five kept columns is null, the single row of O365SystemDefaults fills in. A read lays the user's
 * non-null values over those defaults. A save or reset by the default admin also changes the
 * defaults row, so it affects everyone who falls back to it. The file also holds helpers for the
 * uploaded product logo, for byte-order marks in uploaded text and for counting the four built-in
 * technician logins.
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
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.struts.upload.FormFile;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalizeHandler  {

	
        
	/**
	 * gets Personalize Settings for the given user from the DB.
	 * And then store time_zone, time_format, date_format, locale in personalize settings.
	 * 
	 * @param userId
	 * @return  JSONObject
	 */
	public static JSONObject getPersonalizeSettings(Long userId) 
	{
		// Uses the bundle picked for this user, so the locale names and time zone list come out in
		// that user's language.
		return getPersonalizeSettings(userId, HDTAuthHandler.getDefaultADSResourceBundle(userId));
	}
	
	/**
	 * Returns null if reading the user's settings throws. If a later step fails, it returns the
	 * settings with whatever lists were added before the failure.
	 */
	public static JSONObject getPersonalizeSettings(Long userId,ADSResourceBundle rb) {

		JSONObject  personalizeSettings = null;
		
		try {
			personalizeSettings = getUserPersonalizedSettings(userId);
			
			// A bundle with no locale falls back to the product default locale for the time zone
			// list.
			Locale locale = rb.getLocale() != null?rb.getLocale():I18NUtil.getDefaultLocale();
			
			personalizeSettings.put("AVAILABLE_TIME_ZONES", TimeZoneHandler.getAvailableTimeZones(locale));
			personalizeSettings.put("AVAILABLE_DATE_FORMATS", TimeZoneHandler.getDateFormats());
			personalizeSettings.put("AVAILABLE_TIME_FORMATS", TimeZoneHandler.getTimeFormats());
			JSONArray localedetails = new JSONArray();
			
                        // This inner try keeps a failed locale lookup from losing the zones and
                        // formats already added. On failure AVAILABLE_LOCALE is still set, as an
                        // empty array.
                        try
			{
                            // Both conditions must hold, so a locale row is skipped if its
                            // language is zh or its country is CN.
                            DataObject dO = CommonUtil.getPersistence().get("ADSLocaleDetails", new Criteria(Column.getColumn("ADSLocaleDetails", "LANGUAGE"), "zh", QueryConstants.NOT_EQUAL).and(new Criteria(Column.getColumn("ADSLocaleDetails", "COUNTRY"), "CN", QueryConstants.NOT_EQUAL)));
                            if(!dO.isEmpty())
                            {
                                    Iterator it =	dO.getRows("ADSLocaleDetails");
                                    while(it.hasNext())
                                    {
                                            JSONObject localeObj = new JSONObject();
                                            Row row = (Row)it.next();
                                            // SERVER_VALUE is the id the client sends back to
                                            // choose a locale, and CLIENT_VALUE is the label
                                            // shown. The stored display name is used as a key into
                                            // the bundle.
                                            localeObj.put("SERVER_VALUE", Long.parseLong(row.get("LOCALE_ID").toString()));
                                            localeObj.put("CLIENT_VALUE", rb.getString(row.get("DISPLAY_NAME").toString()));
                                            localedetails.put(localeObj);
                                    }
                            }
			}
                        catch(Exception e)
			{
				e.printStackTrace();
			}
			
			personalizeSettings.put("AVAILABLE_LOCALE", localedetails);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return personalizeSettings;
	}
        
	public static JSONObject getUserPersonalizedSettings(Long userId) throws DataAccessException, JSONException
	{
		return getUserPersonalizedSettings(userId,HDTAuthHandler.getDefaultADSResourceBundle());
	}

	/**
	 * Builds the settings as the system defaults with the user's non-null columns on top, then
	 * adds USER_LOCALE and TIME_ZONE if still absent. For example, a row with TIME_ZONE null and
	 * DATE_FORMAT set loads the defaults first, then overwrites DATE_FORMAT with the user's value.
	 */
	public static JSONObject getUserPersonalizedSettings(Long userId,ADSResourceBundle rb) throws DataAccessException, JSONException
	{
		JSONObject  personalizeSettings = null;

		Criteria c = new Criteria(Column.getColumn("O365PersonalizeSettings", "USER_ID"), userId, QueryConstants.EQUAL);
		DataObject dO = CommonUtil.getPersistence().get("O365PersonalizeSettings", c);

		if(!dO.isEmpty()) {
			
			personalizeSettings = new JSONObject();
			Row row = dO.getFirstRow("O365PersonalizeSettings");

			List<String> columns =row.getColumns();
			
			for(String col : columns) {
				
				// These five columns may be null without triggering the defaults, so a reset that
				// keeps them still counts as "use defaults".
				if(row.get(col)==null && !col.equals("USER_ID") && !col.equals("EXPORT_PASSWORD") && !col.equals("REPORTS_LOGO_PATH") && !col.equals("ALL_HEADER") && !col.equals("EXCLUDE_GRAPH")) {
					
					personalizeSettings = getDefaultSettings();
					break;
				}
			}

			// This runs after the defaults are loaded so that every non-null user value overrides
			// the matching default.
			for(String col : columns) {
				
				if(row.get(col)!=null) {

					personalizeSettings.put(col, row.get(col));
				}
			}
		}
		else {
			
			personalizeSettings = getDefaultSettings();
		}
		
		Locale locale =null;
		// Locale fallback order: the value already in the settings, then the id I18NUtil gives for
		// the user, then the id mapped from the DEFAULT_LOCALE product parameter.
		if(!personalizeSettings.has("USER_LOCALE"))
		{
			Long localeId = I18NUtil.getLocaleId(userId);
			if(localeId == null)
			{
				String defaultLocale = CommonUtil.getProductParamValue("DEFAULT_LOCALE");
				localeId = getLocaleId(defaultLocale);
			}
			personalizeSettings.put("USER_LOCALE", localeId);
		}
		if(!personalizeSettings.has("TIME_ZONE"))
		{
			// This uses the server JVM's default zone id, not any per-user value.
			personalizeSettings.put("TIME_ZONE", TimeZone.getDefault().getID());
		} 
			
		return personalizeSettings;
	}
        
	/**
	 * This method is used to get the default settings from O365SystemDefaults table when no settings are found for given user
	 *
	 * @return JSONObject
	 */
	public static JSONObject getDefaultSettings() {

		JSONObject  personalizeSettings = null;
		try {
			
			// Reads the whole defaults table with no criteria and uses only its first row. Null
			// columns are left out, and null is returned if the table is empty or the read fails.
			DataObject dO = CommonUtil.getPersistence().get("O365SystemDefaults", (Criteria)null);

			if(!dO.isEmpty()) {
				
				personalizeSettings = new JSONObject();
				Row row = dO.getFirstRow("O365SystemDefaults");

				List<String> columns =row.getColumns();
				
				for(String col : columns) {
					
					if(row.get(col)!=null) {

						personalizeSettings.put(col, row.get(col));
					}
				}
			}			
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return personalizeSettings;
	}


	/**
	 * This method is used to update settings in the DB.
	 *
	 * @param userId
	 * @param personalizeSettings
	 */
	public static void updateSettings(Long userId, JSONObject personalizeSettings) {
		
		JSONObject  response = new JSONObject();
		
		try {
			
			Criteria c = new Criteria(Column.getColumn("O365PersonalizeSettings", "USER_ID"), userId, QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get("O365PersonalizeSettings", c);

			Row row = null;
						
			// An existing row is updated in place. Otherwise a new row keyed by USER_ID is
			// inserted, and only columns present in the JSON are set on it.
			if(!dO.isEmpty()) {
				
				row = dO.getRow("O365PersonalizeSettings");
				updateRows(personalizeSettings, row);
				dO.updateRow(row);
			}
			else {
				
				row = new Row("O365PersonalizeSettings");
				row.set("USER_ID", userId);
				updateRows(personalizeSettings, row);
				dO.addRow(row);
			}
			
			CommonUtil.getPersistence().update(dO);
			
			// The default admin's saves are also copied onto the system defaults row, which
			// changes what any user without a value for a column gets on read.
			if(RoleHandler.isDefaultAdmin(userId)) {
				
				dO = CommonUtil.getPersistence().get("O365SystemDefaults", (Criteria)null);
				row = dO.getFirstRow("O365SystemDefaults");
				updateRows(personalizeSettings, row);

				dO.updateRow(row);
				
				CommonUtil.getPersistence().update(dO);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * This method is used to copy the matching values of the given settings into the given row
	 *
	 * @param personalizeSettings
	 * @param row
	 */
	private static void updateRows(JSONObject personalizeSettings, Row row) {

		// Only keys that match a column of the row are copied. Each value is read as a string and
		// converted to the column's type. Because one try wraps the loop, a conversion error stops
		// at that column, and columns set before it keep their new values.
		try {
			
			List<String> columns =row.getColumns();
			
			for(String col : columns) {
				
				if(personalizeSettings.has(col)) {

					row.set(col, MetaDataUtil.convert(personalizeSettings.getString(col), row.getColumnType(col)));
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * This method is used to restore the default settings of the given user
	 *
	 * @param userId
	 */
	public static void restoreDefaults(Long userId) {

		try {

			Criteria c = new Criteria(Column.getColumn("O365PersonalizeSettings", "USER_ID"), userId, QueryConstants.EQUAL);
			DataObject dOO = CommonUtil.getPersistence().get("O365PersonalizeSettings", c);

			if(!dOO.isEmpty()) {
				
				// Nulls every column except the same five kept columns. This makes the next
				// getUserPersonalizedSettings call load the system defaults for this user.
				Row roww = dOO.getFirstRow("O365PersonalizeSettings");
				List<String> columns =roww.getColumns();
				for(String col : columns) {
					
					if(!col.equals("USER_ID") && !col.equals("EXPORT_PASSWORD") && !col.equals("REPORTS_LOGO_PATH") && !col.equals("ALL_HEADER") && !col.equals("EXCLUDE_GRAPH")) {

						roww.set(col, MetaDataUtil.convert(null, roww.getColumnType(col)));
					}
				}

				dOO.updateRow(roww);
				CommonUtil.getPersistence().update(dOO);
			}
			
			// For the default admin, the reset also clears LOGO_PATH in the defaults row and
			// removes the uploaded logo file.
			if(RoleHandler.isDefaultAdmin(userId)) {
				
				DataObject dO = CommonUtil.getPersistence().get("O365SystemDefaults", (Criteria)null);
				
				Row row = dO.getFirstRow("O365SystemDefaults");

				row.set("LOGO_PATH", null);

				dO.updateRow(row);
				CommonUtil.getPersistence().update(dO);
				
				deleteCustomLogo();
			}
			
			// Deletes the user's row or rows in ADSUserVsLocale. Because one try wraps the whole
			// method, an earlier failure skips this step.
			c = new Criteria(Column.getColumn("ADSUserVsLocale", "USER_ID"), userId, QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(c);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * This method is used to change the old password to new password.
	 * 
	 * @param oldPass
	 * @param newPass
	 * @throws Exception
	 */
	public static void changePassword(String oldPass, String newPass) throws Exception
	{
		ChangePasswordHandler.changePassword(oldPass, newPass);
	}
	
	
	/**
	 * This method is used to delete the existing logo 
	 */
	public static void deleteCustomLogo() 
	{
		// The path is built from the process working directory, ending in
		// ../webapps/o365/webclient/images/uploaded/PRODUCT_LOGO.png. The result of delete is
		// ignored.
		String serverHome		    = System.getProperty("user.dir");
		String directory =new String(serverHome + File.separator + ".."+ File.separator + "webapps" + File.separator 
				 + "o365" + File.separator + "webclient" + File.separator + "images" + File.separator + "uploaded");
		
		File logo = new File(directory + File.separator + "PRODUCT_LOGO.png");
				
		if(logo.exists())
		{
			logo.delete();
		}		
	}
	/**
	 * This method is used to copy and store the FormFile to the specified directory with specified file name
	 * 
	 * @param FormFile formFile
	 * @param String directory
	 * @param String fileName
	 * 
	 * @return String
	 * @throws Exception
	 */
	public static String storeFile(FormFile formFile,String directory,String fileName) throws Exception
	{
		FileOutputStream fOut = null;
		
		try
		{
			// The whole upload is held in memory. Missing parent folders are created, and an
			// existing file of the same name is overwritten.
			byte file[]    = formFile.getFileData();

			File saveDir   = new File(directory);

			if (!saveDir.exists())
				saveDir.mkdirs();

			File saveFile = new File(directory+File.separator+fileName);

			fOut = new FileOutputStream(saveFile);

			fOut.write(file);

			return saveFile.getAbsolutePath();
		}
		catch(FileNotFoundException ex)
		{
			throw new Exception("o365.personalize.logo.file_not_found");
		}
		catch(IOException ex)
		{
			throw new Exception("o365.personalize.logo.io_excep");
		}
		finally
		{
			try
			{
				// The stream stays null if it was never opened, for example when the directory
				// could not be written.
				if(fOut != null)
				{
					fOut.close();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
        
        /**
	 * This method used to remove the Byte order mark if exists
	 * @param array
	 * @return 
	 */
	public static byte[] removeBOM(byte[] array) {
		byte[] UTF8_BOM = {(byte) 0xEF,(byte) 0xBB,(byte) 0xBF};
		byte[] UTF16BE_BOM = { (byte) 0xFE,(byte)  0xFF};
		byte[] UTF16LE_BOM = { (byte) 0xFF,(byte)  0xFE};
		byte[] UTF32BE_BOM = {(byte) 0x00,(byte)  0x00,(byte)  0xFE,(byte)  0xFF};
		byte[] UTF32LE_BOM = { (byte) 0xFF,(byte)  0xFE,(byte)  0x00,(byte)  0x00};

		// Checked in this order and only the first match is removed; the UTF-32 marks come
		// before UTF-16 so a UTF-32LE prefix starting FF FE is removed whole.
		byte[][] BOMS = { UTF8_BOM,UTF32BE_BOM,UTF32LE_BOM,UTF16BE_BOM,UTF16LE_BOM };
		// Returns a copy of the array without the first matching mark. When nothing matches, the
		// same array instance is returned. An array equal to UTF8_BOM alone gives an empty array.
		for (byte[] BOM : BOMS) 
		{
			boolean hasBOM = true;
			for (int i = 0; i < BOM.length; i++) 
			{
				// The length test comes first so that an array shorter than the mark fails the
				// match without indexing past its end.
				if (array.length <= i || array[i] != BOM[i]) 
				{
					hasBOM = false;
					break;
				}
			}
			if (hasBOM) 
			{
				return ArrayUtils.subarray(array, BOM.length, array.length);
			}
		}
		return array;
	}
	
	/**
	 * This method used to get the Input Stream Reader using the given Input Stream
	 * @param inputStream
	 * @return
	 * @throws IOException 
	 */
	public static InputStreamReader getInputStreamReader(InputStream inputStream) throws IOException {
		// Passing false strips the detected mark from the stream. The charset comes from that
		// mark, or UTF-8 when there is none.
		BOMInputStream bOMInputStream = new BOMInputStream(inputStream, false, ByteOrderMark.UTF_8, ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_16LE, ByteOrderMark.UTF_32BE, ByteOrderMark.UTF_32LE);
		ByteOrderMark bom = bOMInputStream.getBOM();
		String charsetName = bom==null? "UTF-8":bom.getCharsetName();
		return new InputStreamReader(bOMInputStream, charsetName);
	}

	private static Long getLocaleId(String localeName)
	{
		Long localeId;
		// localeName must not be null, since a switch on a null String throws
		// NullPointerException. For example, "ja_JP" gives 3, and any unlisted name such as
		// "fr_FR" gives 1.
		switch (localeName) {
			case "en_US":
				localeId = 2L;
				break;
			case "ja_JP":
				localeId = 3L;
				break;
			default:
				localeId = 1L;
				break;
		}
		return localeId;
	}

        /**
         * Counts logins named admin, operator, helpdesk or hrassociate in the Office365 Manager
         * Plus Authentication domain. It returns true when fewer than all four remain. For
         * example, a count of 3 gives true. If the query fails, the count stays 0, so the result
         * is also true.
         */
        public static boolean isAnyTechnicianDeletedByUser(){
            int count = 0;
            boolean status = false;
            Connection connection = null;
            DataSet dataSet = null;
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AAALOGIN"));
            sq.addSelectColumn(Column.getColumn("AAALOGIN", "NAME").count());
            Criteria selCrit = new Criteria(Column.getColumn("AAALOGIN", "NAME"), new String[]{"admin", "operator", "helpdesk", "hrassociate"}, QueryConstants.IN);
            selCrit = selCrit.and(Column.getColumn("AAALOGIN", "DOMAINNAME"), new String("Office365 Manager Plus Authentication"), QueryConstants.EQUAL);
            sq.setCriteria(selCrit);
            try{
              RelationalAPI relationalAPI = RelationalAPI.getInstance();
              connection = relationalAPI.getConnection();
              dataSet = relationalAPI.executeQuery(sq, connection);
              if(dataSet.next()){
                  count = (Integer)dataSet.getValue(1);
              }
            }catch(Exception e){
                        e.printStackTrace();
            }finally{
                        DBUtil.safeClose(connection, dataSet);
            }
            if(count < 4){
                status = true;
            }
            return status;
        }
}
