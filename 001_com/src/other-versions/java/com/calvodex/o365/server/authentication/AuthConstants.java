/*
 * Holds the application domain name, read once at class load, which Authenticator treats as the
 * local login domain.
 */
package com.calvodex.o365.server.authentication;

import com.calvodex.ads.fw.util.CommonUtil;

public class AuthConstants {

	public static final String O365_AUTHENTICATION = CommonUtil.getApplicationDomainName();
	public static final String MICROSOFT_AUTHENTICATION = "Microsoft Office 365 Authentication";

}
