package com.calvodex.ads.fw.api;

import java.io.BufferedReader;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Reads the JSON of an API request: the request body when it is sent as JSON, otherwise the
 * request parameters (one key each).
 */
public class JSONAPIUtil
{
	public static JSONObject getRequest(HttpServletRequest request) throws Exception
	{
		String contentType = request.getContentType();
		if (contentType != null && contentType.toLowerCase().startsWith("application/json")) {
			StringBuilder body = new StringBuilder();
			BufferedReader reader = request.getReader();
			String line;
			while ((line = reader.readLine()) != null) {
				body.append(line);
			}
			return body.length() == 0 ? new JSONObject() : new JSONObject(body.toString());
		}
		JSONObject result = new JSONObject();
		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			result.put(name, request.getParameter(name));
		}
		return result;
	}
}
