/*
 * Shared names for login domains, authentication types and role names that the authenticators use
 * to pick how a login is checked.
 */
package com.calvodex.o365.server.authentication;

import com.calvodex.ads.fw.util.CommonUtil;

public class AuthConstants
{
    /**
     * Read once when the class loads; a login in this domain is checked against the locally stored
     * password.
     */
    public static final String O365_AUTHENTICATION = CommonUtil.getApplicationDomainName();
	public static final String MICROSOFT_AUTHENTICATION = "Microsoft Office 365 Authentication";
	public static final String AD_AUTHENTICATION = "Active Directory Authentication";
	public static final String PRODUCT_USER = "PRODUCT_USER";
	public static final String O365_USER = "O365_USER";
	public static final String AD_USER = "AD_USER";
}
