package com.calvodex.ads.fw.api;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

/**
 * Calls an API of an integrated product. The API is looked up in ADSProductAPIs (by id, or by
 * product and name), its mandatory parameters are checked, the handshake key is added when the
 * API requires it and the parameters are posted to the product's URL. A call made for a logged-in
 * user names that user (userName, domainName, isProductUser: the user of this product's own log-in
 * domain), as the products' APIs read them. A failure does not throw:
 * the response then holds the error (SEVERITY, STATUS_MESSAGE, ERROR_CODE) of its code, as
 * RestAPIErrorHandlerImpl gives it.
 */
public class RestAPI implements RestAPIConstants
{
	private static Logger out = Logger.getLogger("ADSLogger");
	private static final String SERVICE_UNAVAILABLE = "00000002";

	private final Integer readTimeout;
	private String responseText = null;
	private JSONObject responseHeaders = new JSONObject();

	public RestAPI()
	{
		this(null);
	}

	/** the connection failure of the last execute by API id, thrown on by execute by product */
	private IOException connectionFailure;

	public RestAPI(Integer readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	public void execute(Long productId, String apiName, Properties params) throws IOException
	{
		try {
			execute(RestAPIUtil.getAPIId(productId, apiName), params);
			if (connectionFailure != null) {
				throw connectionFailure;
			}
		}
		catch (IOException e) {
			throw e;
		}
		catch (Exception e) {
			setError(e);
		}
	}

	public void execute(long productId, String apiName, Properties params) throws IOException
	{
		execute(Long.valueOf(productId), apiName, params);
	}

	public void execute(Long apiId, Properties params)
	{
		responseText = null;
		responseHeaders = new JSONObject();
		connectionFailure = null;
		try {
			String url = getURL(apiId, params, true);
			responseText = RestAPIUtil.getConnectionResult(url, encode(params, true));
		}
		catch (IOException e) {
			connectionFailure = e;
			setError(e);
		}
		catch (Exception e) {
			setError(e);
		}
	}

	/**
	 * Posts the parameters (sent as given: the caller encodes them) and returns the response
	 * body as bytes; the response headers are kept for getResponseHeaders when the parameter
	 * includeHeaders is true. On failure the error goes to the response text and null is
	 * returned.
	 */
	public byte[] getConnectionData(Long productId, String apiName, Properties params)
	{
		responseText = null;
		responseHeaders = new JSONObject();
		try {
			String url = getURL(RestAPIUtil.getAPIId(productId, apiName), params, false);
			boolean includeHeaders = "true".equalsIgnoreCase(params.getProperty(INCLUDE_HEADERS));
			JSONObject data = RestAPIUtil.getConnectionData(url, encode(params, false), includeHeaders, readTimeout);
			if (data.has("headers")) {
				responseHeaders = data.getJSONObject("headers");
			}
			return Base64.decodeBase64(data.getString("data"));
		}
		catch (Exception e) {
			setError(e);
			return null;
		}
	}

	public String getResponseText()
	{
		return responseText;
	}

	public JSONObject getResponseJSON()
	{
		return new JSONObject(responseText);
	}

	public JSONObject getResponseHeaders()
	{
		return responseHeaders;
	}

	private String getURL(Long apiId, Properties params, boolean urlEncode) throws Exception
	{
		Credential user = AuthUtil.getUserCredential();
		if (user != null && user.getLoginName() != null && !params.containsKey("userName")) {
			String domainName = user.getDomainName() == null ? CommonUtil.getApplicationDomainName() : user.getDomainName();
			params.put("userName", urlEncode ? user.getLoginName() : URLEncoder.encode(user.getLoginName(), "UTF-8"));
			params.put("domainName", urlEncode ? domainName : URLEncoder.encode(domainName, "UTF-8"));
			params.put("isProductUser", String.valueOf(domainName.equals(CommonUtil.getApplicationDomainName())));
		}
		RestAPIUtil.isParameterAuthorized(apiId, params);
		JSONObject api = RestAPIUtil.getAPIDetails(apiId);
		if (api == null) {
			throw new Exception("00000006");
		}
		if (api.optBoolean("IS_HS_REQUIRED") && !params.containsKey(HANDSHAKE_KEY)) {
			params.put(HANDSHAKE_KEY, RestAPIKey.getKey());
		}
		return RestAPIUtil.getAPIURL(apiId);
	}

	private static String encode(Properties params, boolean urlEncode) throws Exception
	{
		StringBuilder body = new StringBuilder();
		for (Enumeration<?> e = params.keys(); e.hasMoreElements();) {
			String key = e.nextElement().toString();
			Object value = params.get(key);
			if (value == null || value instanceof Properties) {
				continue;
			}
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(key, "UTF-8")).append('=');
			body.append(urlEncode ? URLEncoder.encode(value.toString(), "UTF-8") : value.toString());
		}
		return body.toString();
	}

	private void setError(Exception e)
	{
		String code = e.getMessage();
		Properties error = null;
		if (code != null && code.matches("\\d{8}")) {
			error = new RestAPIErrorHandlerImpl().getErrorProperties(code);
		}
		if (error == null) {
			out.log(Level.INFO, "REST API call failed", e);
			error = new RestAPIErrorHandlerImpl().getErrorProperties(SERVICE_UNAVAILABLE);
		}
		else {
			out.log(Level.INFO, "REST API call failed with code " + code);
		}
		JSONObject response = new JSONObject();
		for (String key : error.stringPropertyNames()) {
			response.put(key, error.getProperty(key));
		}
		responseText = response.toString();
	}
}
