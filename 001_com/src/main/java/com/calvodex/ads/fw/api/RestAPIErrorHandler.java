package com.calvodex.ads.fw.api;

import java.util.Properties;

/**
 * Turns a REST API error code (an eight-digit string such as 00000006) into the properties
 * SEVERITY, STATUS_MESSAGE (a resource key) and ERROR_CODE.
 */
public interface RestAPIErrorHandler
{
	public Properties getFormattedStatus(String severity, String statusMsg, String errorCode);

	public Properties getErrorProperties(String errorCode);

	public Properties getErrorProperties(String errorCode, Properties params);
}
