/*
 * Loads the ChangeDB message properties for one locale from the server's resource folder and
 * serves them as a ResourceBundle. The constructor picks a file name through getLocaleFile and
 * falls back to the unlocalised CdbMessage.properties when the localised file is absent. It keeps
 * the loaded Properties for handleGetObject and getKeys, and lookups of absent or empty keys
 * return the key itself.
 */
package com.calvodex.rmp.common.i18n;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

public class CdbBundle extends ResourceBundle {

	/**
	 * Stays null when the file cannot be opened, and handleGetObject then answers every key with
	 * the key itself.
	 */
	private Properties cdbProps = null;

	public CdbBundle(Locale locale) {
		String fileName = "CdbMessage";
		String resourceFileName=null;
		FileInputStream stream = null;

		try {
			resourceFileName = System.getProperty("server.dir") + File.separator + "resources" + File.separator + "rmp" + File.separator + "ChangeDB" + File.separator + this.getLocaleFile(fileName, locale);
			File propFile = new File(resourceFileName);

			if (!propFile.exists()) {
				resourceFileName = System.getProperty("server.dir") + File.separator + "resources" + File.separator + "rmp" + File.separator + "ChangeDB" + File.separator + fileName + ".properties";
			}
			stream = new FileInputStream(resourceFileName);

			this.cdbProps = new Properties();
			this.cdbProps.load(stream);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if(stream != null){
				try {
					stream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public String getLocaleFile(String fName, Locale locale) {
		String file = "";
		String language = null;
		String country = null;
		try {
			if (locale != null) {
				language = locale.getLanguage();
				country = locale.getCountry();
				// A language with no country gets a default country for en, ja and zh:
				// Locale("ja") becomes CdbMessage_ja_JP.properties, while Locale("fr") keeps no
				// country and falls through to CdbMessage.properties below.
				if ((language != null) && (!language.equals("")) && ((country == null) || (country.equals("")))) {
					if (language.equalsIgnoreCase("en")) {
						country = "US";
					}
					if (language.equalsIgnoreCase("ja")) {
						country = "JP";
					}
					if (language.equalsIgnoreCase("zh")) {
						country = "CN";
					}
				}
			}

			if ((language == null) || (language.equalsIgnoreCase("")) || (country == null) || (country.equalsIgnoreCase(""))) {
				file = fName + ".properties";
			} else {
				file = fName + "_" + language + "_" + country + ".properties";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return file;
	}

	public Enumeration getKeys() {
		return this.cdbProps.keys();
	}

	public Object handleGetObject(String key) {
		if (this.cdbProps == null) {
			return key;
		}
		// Because the key is returned instead of null, ResourceBundle.getString never throws
		// MissingResourceException for a key that is missing or empty here.
		if ((this.cdbProps.get(key) == null) || ("".equals(this.cdbProps.get(key)))) {
			return key;
		}
		return this.cdbProps.get(key);
	}
}
