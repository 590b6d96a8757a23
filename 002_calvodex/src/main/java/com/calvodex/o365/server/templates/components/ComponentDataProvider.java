/*
 * Contract for producing report data as JSON from given report parameters.
 */
package com.calvodex.o365.server.templates.components;

import org.json.JSONObject;

public interface ComponentDataProvider
{
	public JSONObject getReportData(JSONObject reportParams);
}
