/*
 * Loads JavaScript message text for one locale by merging three properties files, from the
 * jsMessage, gpoMgmt and BMR_VM folders under the server.dir resources path, into one table. For
 * each folder, getLocaleFile supplies a language_country file name, and the plain base file is
 * used when that file is absent. Lookups go through getValue, handleGetObject or getJsonObject.
 */
package com.calvodex.rmp.common.i18n;

import java.io.File;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import org.json.JSONObject;

/**
 * This file accesses the javascript message
 */
public class JsMessage extends ResourceBundle {

	/**
	 * Stays null if the first file cannot be opened, because the table is created only after that
	 * stream opens.
	 */
	private Properties jsProps = null;
	public JsMessage(Locale locale) {
		String fileName = "ApplicationResources_script";
		String resourceFileName=null;
		FileInputStream stream = null;
		// All three files load into the same table in order, so a key in a later folder replaces
		// the same key from an earlier one; any failure stops the remaining loads and is only
		// printed.
		try {
			resourceFileName = System.getProperty("server.dir") + File.separator + "resources" + File.separator + "rmp" + File.separator + "jsMessage" + File.separator + this.getLocaleFile(fileName, locale);

			File propFile = new File(resourceFileName);
			if (!(propFile.exists())) {
				resourceFileName = System.getProperty("server.dir") + File.separator + "resources" + File.separator + "rmp" + File.separator + "jsMessage" + File.separator + fileName + ".properties";
	    	}
			stream = new FileInputStream(resourceFileName);

			this.jsProps = new Properties();
			this.jsProps.load(stream);
			stream.close();

			resourceFileName = System.getProperty("server.dir") + File.separator + "resources" + File.separator + "rmp" + File.separator + "gpoMgmt" + File.separator + this.getLocaleFile(fileName, locale);

			propFile = new File(resourceFileName);
			if (!(propFile.exists())) {
				resourceFileName = System.getProperty("server.dir") + File.separator + "resources" + File.separator + "rmp" + File.separator + "gpoMgmt" + File.separator + fileName + ".properties";
	        }

			stream = new FileInputStream(resourceFileName);

			this.jsProps.load(stream);
			stream.close();

			resourceFileName = System.getProperty("server.dir") + File.separator + "resources" + File.separator + "rmp" + File.separator + "BMR_VM" + File.separator + this.getLocaleFile(fileName, locale);

			propFile = new File(resourceFileName);
			if (!(propFile.exists())) {
				resourceFileName = System.getProperty("server.dir") + File.separator + "resources" + File.separator + "rmp" + File.separator + "BMR_VM" + File.separator + fileName + ".properties";
	        }

			stream = new FileInputStream(resourceFileName);

			this.jsProps.load(stream);
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With params the stored pattern goes through MessageFormat, so a value "Deleted {0} items"
	 * with params {3} gives "Deleted 3 items"; with null params the raw value, or null for an
	 * unknown key, is returned.
	 */
	public String getValue(String key, Object[] params) {
		String output = null;

		if (params != null) {
			output = MessageFormat.format(this.jsProps.getProperty(key), params);
		} else {
			output = this.jsProps.getProperty(key);
		}
		return output;
	}

	/**
	 * Builds a country-specific name only when both language and country are non-empty: en_US
	 * gives ApplicationResources_script_en_US.properties, plain en gives the base name, and a null
	 * locale yields an empty string.
	 */
	public String getLocaleFile(String fName, Locale locale) {
		String file = "";
		String language = null;
		String country = null;
		try {
			if (locale != null) {
				language = locale.getLanguage();
				country = locale.getCountry();
		    	if ((country != null) && (!country.equals("")) && (language != null) && (!language.equals(""))) {
		    		file = fName + "_" + language + "_" + country + ".properties";
				} else {
					file = fName + ".properties";
		    	}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return file;
	}

	public Enumeration getKeys() {
		return this.jsProps.keys();
	}

	/**
	 * Answers with the key itself when nothing loaded or the value is missing or empty, so
	 * ResourceBundle lookups see the key rather than a missing-resource error.
	 */
	public Object handleGetObject(String key) {
		if (this.jsProps == null) {
			return key;
		}
		if ((this.jsProps.get(key) == null) || ("".equals(this.jsProps.get(key)))) {
			return key;
		}
		return this.jsProps.get(key);
	}

	public JSONObject getJsonObject(){
		return new JSONObject(jsProps);
	}
}
