/*
 * String keys and names for license settings: the names of the O365 license maps and lists,
 * product names, parameter keys and edition labels. Because it implements the framework's
 * LicenseConstants interface, the framework's constants are also reachable through this class.
 */
package com.calvodex.o365.server.license;

public class LicenseConstants implements com.calvodex.ads.fw.license.LicenseConstants{
	public static final String LOG_360 = "Log360";
	public static final String SUPPORTED_LICENSE = "O365SupportedLicenses";
	public static final String SUPPORTED_MENUS = "O365SupportedMenus";
	public static final String SUPPORTED_SERVICES = "O365SupportedServices";
	public static final String SUPPORTED_MODULES = "O365SupportedModules";
	public static final String LICENSE_MODULE = "O365LicenseModuleMap";
	public static final String LICENSE_MENU = "O365LicenseModuleMenuMap";
	

	public static final String CUSTOM_O365_MANAGER_PLUS = "O365 Manager Plus";

	// LICENSE params used by App
	public static final String LICENSE_NAME = "CUSTOM_PRODUCT_NAME"; // Licensed product name

	public static final String CUSTOM_LICENSE_NAME = "LICENSED_PRODUCT_NAME"; // Licensed product name
	/**
	 * The value is the key name itself, not a URL or text.
	 */
	public static final String PROMOTION_URL = "PROMOTION_URL";
	public static final String PROMOTION_TEXT = "PROMOTION_TEXT";

	public static final String ERROR_MESSAGE = "ERROR_MESSAGE";

	
	
	
	public static final String PROFESSIONAL = "PROFESSIONAL";
	public static final String STANDARD = "STANDARD";

	
}
