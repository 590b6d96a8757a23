/*
 * Extends the REST error handler with two application error codes, mapping each one to a SEVERE
 * status with its own message key.
 */
package com.calvodex.o365.client.filter;

import com.calvodex.ads.fw.api.RestAPIErrorHandlerImpl;

import java.util.Properties;

public class APIErrorHandler extends RestAPIErrorHandlerImpl
{
	public static final String MGMT_NOT_ALLOWED_FOR_LICENSE = "O0000001"; 
	public static final String API_NOT_ALLOWED_FOR_USER = "O0000002";
	
	@Override
	public Properties getErrorProperties(String errorCode, Properties params) {
		// The parent is consulted first, so its mapping wins for any code it already handles;
		// codes unknown to both return null.
		if(super.getErrorProperties(errorCode,params)==null) {
			if(errorCode.equals(MGMT_NOT_ALLOWED_FOR_LICENSE)) {
				return getFormattedStatus("SEVERE","o365.restapi.error.mgmt_not_allowed_for_license",MGMT_NOT_ALLOWED_FOR_LICENSE);
			}else if(errorCode.equals(API_NOT_ALLOWED_FOR_USER)) {
				return getFormattedStatus("SEVERE","o365.restapi.error.api_not_allowed_for_user",API_NOT_ALLOWED_FOR_USER);
			}
			return null;
		}
		return super.getErrorProperties(errorCode,params);
	}
	
}
