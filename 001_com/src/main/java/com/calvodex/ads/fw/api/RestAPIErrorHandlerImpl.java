/*
 * Translates an eight-digit REST API error code into a Properties bundle holding a severity, a
 * status message key and the code itself. getErrorProperties finds the matching constant through a
 * chain of equality checks and passes fixed values to getFormattedStatus, which builds the bundle.
 * Unknown codes yield null instead of a bundle.
 */
package com.calvodex.ads.fw.api;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is an implementation of {@link RestAPIErrorHandler}, which
 * provides the error message, error code and severity for each REST API
 * error code
 */

public class RestAPIErrorHandlerImpl implements RestAPIErrorHandler
{
	/**
	 * Shared logger, used here only to record exceptions swallowed while a status bundle is built.
	 */
	private static Logger out = Logger.getLogger("ADSLogger"); 
	/**
	 * Codes are zero-padded eight-character strings matched by exact equality, so "7" or "
	 * 00000007" would not match INVALID_PARAMS.
	 */
	public static final String NO_PRODUCT_CONFIGURED = "00000001";
	public static final String SERVICE_UNAVILABLE ="00000002";
	public static final String HSKEY_AUTH_FAILED = "00000003";
	public static final String NO_USER_FOUND = "00000004";
	public static final String NO_DOMAIN_ACCESS = "00000005";
	public static final String API_NOT_FOUND = "00000006";
	public static final String INVALID_PARAMS = "00000007";
	public static final String USER_NOT_AUTH = "00000008";
	public static final String API_NOT_AUTH = "00000009";
	public static final String DOMAIN_NOT_FOUND = "00000010";
	public static final String CONNECTION_TIMED_OUT = "00000011";
	public static final String SSL_HANDSHAKE_EXCEPTION = "00000012";
	public static final String USER_IS_DISABLED = "00000013";
	public static final String URL_RESTRICTED_FOR_DEMO = "00000014";
	public static final String ORG_NOT_FOUND = "00000015";
	public static final String ORG_NOT_INITIALIZED = "00000016";

	/**
	 * Fills the SEVERITY, STATUS_MESSAGE and ERROR_CODE keys in that order. Properties rejects
	 * null values with a NullPointerException, which is caught and logged at INFO. A null argument
	 * therefore yields a bundle missing that key and every later one, rather than an exception
	 * reaching the caller.
	 */
	public Properties getFormattedStatus(String severity,String statusMsg,String errorCode)
	{
		Properties props = new Properties();
		try
		{
			props.put("SEVERITY", severity);
			props.put("STATUS_MESSAGE", statusMsg);
			props.put("ERROR_CODE", errorCode);
		}
		catch(Exception e)
		{
			out.log(Level.INFO," ",e);
		}
		return props;
	}
	public Properties getErrorProperties(String errorCode)
	{
		// Delegates with no extra parameters.
		return getErrorProperties(errorCode,null);
	}
	public Properties getErrorProperties(String errorCode, Properties params)
	{
		// Calling equals on the argument means a null code throws NullPointerException here. Every
		// recognised code maps to SEVERE; for example "00000007" gives SEVERITY=SEVERE,
		// STATUS_MESSAGE=ads.restapi.error.invalid_params, ERROR_CODE=00000007.
		if(errorCode.equals(NO_PRODUCT_CONFIGURED))
		{
			return getFormattedStatus("SEVERE", "ads.restapi.error.no_product_configured", NO_PRODUCT_CONFIGURED);
		}
		else if(errorCode.equals(SERVICE_UNAVILABLE))
		{
			return getFormattedStatus("SEVERE", "ads.restapi.error.service_unavailable", SERVICE_UNAVILABLE);
		}
		else if(errorCode.equals(HSKEY_AUTH_FAILED))
		{
			return getFormattedStatus("SEVERE", "ads.restapi.error.hskey_auth_failed", HSKEY_AUTH_FAILED);
		}
		else if(errorCode.equals(NO_USER_FOUND))
		{
			return getFormattedStatus("SEVERE", "ads.restapi.error.no_user_found", NO_USER_FOUND);
		}
		else if(errorCode.equals(NO_DOMAIN_ACCESS))
		{
			return getFormattedStatus("SEVERE", "ads.restapi.error.no_domain_access", NO_DOMAIN_ACCESS);
		}
		else if(errorCode.equals(API_NOT_FOUND))
		{
			return getFormattedStatus("SEVERE", "ads.restapi.error.api_not_found", API_NOT_FOUND);
		}
		else if(errorCode.equals(INVALID_PARAMS))
		{
			return getFormattedStatus("SEVERE", "ads.restapi.error.invalid_params", INVALID_PARAMS);
		}
		else if(errorCode.equals(USER_NOT_AUTH))
		{
			return getFormattedStatus("SEVERE", "ads.restapi.error.user_not_authorized", USER_NOT_AUTH);
		}
		else if(errorCode.equals(API_NOT_AUTH))
		{
			return getFormattedStatus("SEVERE", "ads.restapi.error.api_not_authorized", API_NOT_AUTH);
		}
		else if(errorCode.equals(DOMAIN_NOT_FOUND))
		{
			return getFormattedStatus("SEVERE", "ads.restapi.error.domain_not_found", DOMAIN_NOT_FOUND);
		}
		else if(errorCode.equals(CONNECTION_TIMED_OUT))
		{
			return getFormattedStatus("SEVERE", "ads.restapi.error.connection_timed_out", CONNECTION_TIMED_OUT);
		}
		else if(errorCode.equals(SSL_HANDSHAKE_EXCEPTION))
		{
			return getFormattedStatus("SEVERE", "ads.restapi.error.ssl_handshake_exception", SSL_HANDSHAKE_EXCEPTION);
		}
		else if(errorCode.equals(USER_IS_DISABLED))
		{
			return getFormattedStatus("SEVERE", "ads.restapi.error.user_is_disabled", USER_IS_DISABLED);
		}
		else if(errorCode.equals(URL_RESTRICTED_FOR_DEMO))
		{
			return getFormattedStatus("SEVERE", "ads.restapi.error.url_restricted_for_demo", URL_RESTRICTED_FOR_DEMO);
		}
		else if(errorCode.equals(ORG_NOT_FOUND))
		{
			// The two organisation codes use keys under ads.error.organization rather than the
			// ads.restapi.error prefix used by the other codes.
			return getFormattedStatus("SEVERE", "ads.error.organization.not.configured", ORG_NOT_FOUND);
		}
		else if(errorCode.equals(ORG_NOT_INITIALIZED))
		{
			return getFormattedStatus("SEVERE", "ads.error.organization.not.initialized", ORG_NOT_INITIALIZED);
		}
		else
		{
			// Unrecognised codes return null, so callers must check before reading the result.
			return null;
		}
	}
  }
