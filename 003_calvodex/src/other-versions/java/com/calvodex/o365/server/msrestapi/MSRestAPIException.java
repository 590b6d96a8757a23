/*
 * Wraps a REST API error and, on construction, maps the lower-cased error text to a localized
 * message by matching known substrings in a fixed order. Some matches, and any text that matches
 * nothing, also set the status code to RETRY_NATIVE. getError packages the code, the raw message
 * and the mapped message as JSON when a cause exception exists.
 */
package com.calvodex.o365.server.msrestapi;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.restapi.RestAPIException;

import org.json.JSONException;
import org.json.JSONObject;

public class MSRestAPIException extends RestAPIException {
	private String customMessage;
	/**
	 * Status code that customizeError may set. It is negative, so it cannot be confused with an
	 * HTTP status.
	 */
	public static final int RETRY_NATIVE = -1; 
	public MSRestAPIException(int httpStatus, String errorMessage, Exception exception) {
		super(httpStatus, errorMessage, exception);
		// Runs after super has stored statusCode, so the 403 test sees the given status, which
		// customizeError may then overwrite. A null errorMessage throws NullPointerException at
		// toLowerCase.
		customMessage = customizeError(errorMessage);
	}

	public MSRestAPIException(int httpStatus, String errorMessage, Exception exception, String invokedUrl) {
		super(httpStatus, errorMessage, exception, invokedUrl);
		customMessage = customizeError(errorMessage);
	}

	public MSRestAPIException(RestAPIException restAPIException) {
		this(restAPIException.getStatusCode(), restAPIException.getMessage(), restAPIException.getException(), restAPIException.getUrl());
	}
	
	private String customizeError(String errorResponse) {
		return customizeError(errorResponse, HDTAuthHandler.getDefaultADSResourceBundle());
	}
	
	private String customizeError(String errorResponse, ADSResourceBundle rb) {
		String errorMessage = null;
		// Lower-casing makes every contains check case-insensitive. The two equalsIgnoreCase tests
		// compare the whole lowered text.
		errorResponse = errorResponse.toLowerCase();
		// The MFA check comes first, so text carrying both an MFA code and aadsts50126 gets the
		// MFA message and keeps its status code.
		if (errorResponse.contains("interaction_required") || errorResponse.contains("aadsts50076")) { //MFA Related
			errorMessage = "o365.admin.office_365_stgs.exception.mfa_account";
		}
		else {
			if (errorResponse.contains("aadsts50126")) {
				errorMessage = "o365.admin.office_365_stgs.exception.invalid_username_password";
				// Text with both 50126 and 70002 gets the invalid-username message plus
				// RETRY_NATIVE. Text with 70002 alone reaches the error_credentials branch below.
				if (errorResponse.contains("aadsts70002")) {
					setStatusCode(RETRY_NATIVE);
				}
			}
			else if (errorResponse.contains("aadsts50055")) {// Password expired
				errorMessage = "o365.admin.office_365_stgs.exception.password_expired";
			}
			else if (errorResponse.contains("aadsts50057")) {// Account blocked
				errorMessage = "o365.admin.office_365_stgs.exception.account_blocked"; 
			}
			else if (errorResponse.contains("aadsts50054")) {
				errorMessage = "o365.admin.office_365_stgs.exception.old_password";
			}
			else if (errorResponse.contains("aadsts70002")) {
				errorMessage = "o365.admin.office_365_stgs.exception.error_credentials";
				setStatusCode(RETRY_NATIVE);
			}
			else if (errorResponse.contains("aadsts90038")) {
				errorMessage = "o365.admin.office_365_stgs.exception.incorrect_environment";
			}
			else if (errorResponse.contains("aadsts50034")) {
				errorMessage = "o365.admin.office_365_stgs.exception.user_not_found";
			}
			else if (errorResponse.contains("aadsts90002")) {
				errorMessage = "o365.admin.office_365_stgs.exception.tenant_or_environment_incorrect";
			}
			else if (statusCode == 403 || errorResponse.equalsIgnoreCase("Forbidden")) {
				errorMessage = "o365.rest_api.exception.forbidden";
			}
			else if (errorResponse.equalsIgnoreCase("TenantThrotleThresholdExceeded")) {
				errorMessage = "o365.rest_api.exception.tenant_throttled";
			}
			else if (errorResponse.contains("unknownhostexception")) {
				errorMessage = "o365.rest_api.exception.unknown_host_exception";
			}
			else if (errorResponse.contains("tenant doesn't have premium license")) {
				errorMessage = "o365.rest_api.exception.no_b2c_premium_license";
			}
			else if (errorResponse.contains("missing msgraph api") && errorResponse.contains("permission")) {
				errorMessage = "o365.rest_api.exception.missing_permission_graphapi";
			}
			else if (errorResponse.contains("connection timed out")) {
				errorMessage = "o365.rest_api.exception.connection_timed_out";
			}
			else {
				// Text matching none of the checks, such as "bad request", gets the generic
				// message and RETRY_NATIVE.
				setStatusCode(RETRY_NATIVE);
				errorMessage = "o365.rest_api.exception.unexpected";
			}
		}
		// Every branch assigns a key, so the bundle lookup never receives null.
		return rb.getString(errorMessage);
	}
	
	public String getCustomMessage() {
		return customMessage;
	}
	
	public String getErrorMessage() {
		// Lower-cases the stored message. This differs from getMessage, which prefers the cause's
		// text.
		return message.toLowerCase();
	}
	
	@Override
	public int getStatusCode() { 
		return statusCode;
	}
		
	@Override
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	
	@Override
	public String getMessage() {
		// Falls back to the stored message when there is no cause; getError returns null when there
		// is none.
		return exception != null ? exception.getMessage() : message;
	}
	
	/**
	 * Returns null when there is no cause exception, even if message and customMessage are set.
	 */
	public JSONObject getError() throws JSONException {   			
        JSONObject errorMessage = null;
        if(exception != null) {
        	errorMessage = new JSONObject();        		       			
    		errorMessage.put("ERROR_CODE", statusCode);
    		errorMessage.put("MODULE_NAME", "RESTAPI");
 			errorMessage.put("UNMODIFIED_ERROR_MSG", message);
 			errorMessage.put("NATIVE_ERROR_MESSAGE", customMessage);
        }
        return errorMessage;
	}

}
