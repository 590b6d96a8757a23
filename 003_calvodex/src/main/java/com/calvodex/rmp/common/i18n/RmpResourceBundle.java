/*
 * Loads the ApplicationResources properties file from server.dir/resources/rmp and serves its
 * entries as a ResourceBundle. The locale constructor uses getLocaleFile to try a
 * language-and-country file and falls back to the unlocalised file when that file is absent. The
 * no-argument constructor reads the unlocalised file directly. Lookups return the key itself when
 * an entry is absent or empty, and an overload of handleGetObject fills numbered placeholders with
 * supplied strings.
 */
package com.calvodex.rmp.common.i18n;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

public class RmpResourceBundle extends ResourceBundle {

	/**
	 * Stays null when the file cannot be opened, which makes every lookup return the key.
	 */
	private Properties resBund = null;

	private static RmpResourceBundle adventNetResourceBundle = null;

	/**
	 * Instantiates a new rmp resource bundle.
	 */
	public RmpResourceBundle() {

		try {
			FileInputStream stream = null;
			String resourceFileName = System.getProperty("server.dir")
					+ File.separator
					+ "resources"
					+ File.separator
					+ "rmp"
					+ File.separator
					+ "ApplicationResources.properties";
			stream = new FileInputStream(resourceFileName);

			this.resBund = new Properties();
			this.resBund.load(stream);
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Instantiates a new rmp resource bundle.
	 * 
	 * @param locale
	 *            the locale
	 */
	public RmpResourceBundle(Locale locale) {
		try {
			FileInputStream stream = null;
			String resourceFileName = System.getProperty("server.dir")
					+ File.separator
					+ "resources"
					+ File.separator
					+ "rmp"
					+ File.separator
					+ this.getLocaleFile("ApplicationResources", locale);
			File propFile = new File(resourceFileName);

			if (!(propFile.exists())) {
				resourceFileName = System.getProperty("server.dir")
						+ File.separator + "resources" + File.separator + "rmp"
						+ File.separator
						+ "ApplicationResources.properties";
			}
			stream = new FileInputStream(resourceFileName);

			this.resBund = new Properties();
			this.resBund.load(stream);
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets the locale file.
	 * 
	 * @param fName
	 *            the f name
	 * @param locale
	 *            the locale
	 * @return the locale file
	 */
	public String getLocaleFile(String fName, Locale locale) {
		String file = "";
		String language = null;
		String country = null;
		try {
			if (locale != null) {
				language = locale.getLanguage();
				country = locale.getCountry();
				// Both parts are required: Locale("de", "DE") gives
				// ApplicationResources_de_DE.properties, while Locale("de") gives
				// ApplicationResources.properties.
				if ((country == null) || (country.equals("")) || (language == null) || (language.equals(""))) {
					file = fName + ".properties";
				} else {
					file = fName + "_" + language + "_" + country + ".properties";
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return file;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.ResourceBundle#getKeys()
	 */
	public Enumeration getKeys() {
		return this.resBund.keys();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.ResourceBundle#handleGetObject(java.lang.String)
	 */
	public Object handleGetObject(String key) {
		if (this.resBund == null) {
			return key;
		}
		if ((this.resBund.get(key) == null)
				|| ("".equals(this.resBund.get(key)))) {
			return key;
		}
		return this.resBund.get(key);
	}

	/**
	 * Handle get object.
	 * 
	 * @param key
	 *            the key
	 * @param values
	 *            the values
	 * @return the string
	 */
	public String handleGetObject(String key, String[] values) {
		// Placeholders are filled by plain text replacement, not MessageFormat: "Deleted {0} of
		// {1}" with {"3", "5"} becomes "Deleted 3 of 5". Quotes are left as they are, and
		// placeholders numbered beyond the array stay untouched.
		String obj = null;
		try {
			if ((this.resBund == null) || (null == this.resBund.get(key))
					|| ("".equals(this.resBund.get(key).toString()))) {
				// An absent or empty entry yields the trimmed key, whereas the one-argument
				// handleGetObject returns the key untrimmed.
				obj = key.trim();
			} else {
				obj = this.resBund.get(key).toString();
				for (int i = 0; i < values.length; ++i) {
					obj = obj.replace("{" + i + "}", values[i]);
				}
			}
		} catch (MissingResourceException ex) {
			// On a MissingResourceException the parent bundle is asked for the key with the same
			// substitution. The trimmed key is used when there is no parent or the parent also
			// lacks the key.
			if (this.parent == null) {
				obj = key.trim();
			} else {
				try {
					obj = this.parent.getString(key);
					for (int i = 0; i < values.length; ++i) {
						obj = obj.replace("{" + i + "}", values[i]);
					}
				} catch (MissingResourceException paex) {
					obj = key.trim();
				}
			}
		}
		return obj;
	}
}
