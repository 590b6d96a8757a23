/*
 * Wraps a REST API failure with its status code, raw message and cause, and at construction maps
 * the lower-cased message to localized text by looking for sign-in error codes inside it. The
 * mapping can also overwrite the status code with RETRY_NATIVE, so getStatusCode reflects the
 * match and not only the value passed in. getMessage prefers the cause's message, while getError
 * packs the status, raw message and mapped message into JSON only when a cause exists.
 */
package com.calvodex.o365.server.msrestapi;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.restapi.RestAPIException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the error class is used to handle the error thrown from the Rest API.
 *
 */
public class MSRestAPIException extends Exception {

	private Exception exception = null; 
	private int statusCode;
	private String message;
	private String customMessage;
	
	/**
	 * Marker status that customizeError sets for the cases it flags for a native retry; being
	 * negative, it cannot clash with an HTTP status code.
	 */
	public static final int RETRY_NATIVE = -1;
	
	public MSRestAPIException(int statusCode, String message,Exception exception){
		this.exception = exception;
		this.message = message;
		this.statusCode = statusCode;
		// Must run after statusCode is assigned, because customizeError may replace it with
		// RETRY_NATIVE; swapping the two lines would lose that override.
		this.customMessage = customizeError(message);
	}
	
	/**
	 * Copies status, message and cause from the wrapped exception and re-runs the mapping.
	 */
	public MSRestAPIException(RestAPIException restAPIException) {
		this(restAPIException.getStatusCode(), restAPIException.getMessage(), restAPIException.getException());
	}
	
	private String customizeError(String message) {
		return customizeError(message,HDTAuthHandler.getDefaultADSResourceBundle());
	}
	private String customizeError(String message, ADSResourceBundle rb) {
		String error = null;
		// Lower-casing lets the lower-case code checks below match whatever case the source
		// message used; message must be non-null here.
		message = message.toLowerCase();
		 if (message.contains("interaction_required") || message.contains("aadsts50076")) {
			 error = "o365.admin.office_365_stgs.exception.mfa_account";
		}
		 else if (message.contains("aadsts50126")) {
			 // A message holding both aadsts50126 and aadsts70002 keeps the invalid-credentials
			 // text but is also flagged RETRY_NATIVE, because this branch wins before the
			 // 70002-only branch is tested.
			 if(message.contains("aadsts70002")) {
				 setStatusCode(RETRY_NATIVE);
			 }
			error = "o365.admin.office_365_stgs.exception.invalid_username_password";
		}
		else if(message.contains("aadsts50055")) {
			error = "o365.admin.office_365_stgs.exception.password_expired";
		}
		else if(message.contains("aadsts50057")) {
			error = "o365.admin.office_365_stgs.exception.account_blocked";
		}
		else if(message.contains("aadsts50054")) {
			error = "o365.admin.office_365_stgs.exception.old_password";
		}
		else if(message.contains("aadsts70002")){
			error = "o365.admin.office_365_stgs.exception.error_credentials";
			setStatusCode(RETRY_NATIVE);
		}
		else if(message.contains("aadsts90038")){
			error = "o365.admin.office_365_stgs.exception.incorrect_environment";
		}
		else if(message.contains("aadsts50034")){
			error = "o365.admin.office_365_stgs.exception.user_not_found";
		}
		else if(message.contains("aadsts90002")){
			error = "o365.admin.office_365_stgs.exception.tenant_or_environment_incorrect";
		}
		else {
			// Unmatched messages are flagged RETRY_NATIVE, and the lower-cased raw message itself
			// is used as the bundle key, so the result depends on how the bundle treats an unknown
			// key.
			setStatusCode(RETRY_NATIVE);//retry native
			error = message;
		}
		return rb.getString(error);
	}

	public String getCustomMessage(){
		return this.customMessage;
	}
	public String getErrorMessage(){
		return this.message.toLowerCase();
	}
	
	public int getStatusCode(){
		return this.statusCode;
	}
	
	public void setStatusCode(int statusCode){
		this.statusCode = statusCode;
	}
	
	
	@Override
	public String getMessage(){
		// Falls back to the raw message only when there is no cause; getErrorMessage always
		// returns the raw message, lower-cased.
		return exception != null ? exception.getMessage() : message;
	}

	/**
	 * Returns null when there is no cause; otherwise ERROR_CODE is the possibly overridden status,
	 * for example -1 for an unmatched message.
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
