/*
 * Turns stored REST call definitions into RestAPIRequest objects and sends calls over
 * HttpURLConnection. getRestAPIRequest joins the base URL, path, common parameter and path
 * parameter tables, then sorts each parameter into headers, query or path values by its type code.
 * The request-based makeRestCall builds the full URL, method and body, then calls the string-based
 * one. That one opens a connection through createConnection and returns the answer text, and the
 * caller's JSONObject is refilled from it.
 */
package com.calvodex.o365.server.restapi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestAPIUtil {
    
    
    public static RestAPIRequest getRestAPIRequest (Long apiId) throws DataAccessException {
	return getRestAPIRequest(apiId, null);
    }
    
    public static RestAPIRequest getRestAPIRequest (String apiName) throws DataAccessException {
	return getRestAPIRequest(null, apiName);
    }
    
    
    
    /**
     * Filters on the path id when apiId is not null, otherwise on the path name, so the
     * one-argument overloads pick one filter each; returns null when nothing matches. Only the
     * first base row and first path row are used, even if a name matches several paths.
     */
    public static RestAPIRequest getRestAPIRequest (Long apiId, String apiName) throws DataAccessException {
	SelectQuery sq = new SelectQueryImpl(Table.getTable(RestAPIConstants.REST_API_URL_PATH_TABLE));
	sq.addJoin(new Join(RestAPIConstants.REST_API_URL_PATH_TABLE, 
		RestAPIConstants.REST_API_URL_TABLE, new String [] {RestAPIConstants.REST_API_URL_ID}, new String[] {RestAPIConstants.REST_API_URL_ID}, 1));
	sq.addJoin(new Join(RestAPIConstants.REST_API_URL_TABLE, RestAPIConstants.REST_API_COMMON_PARAMS_TABLE, 
		new String[] {RestAPIConstants.REST_API_URL_ID}, new String[] {RestAPIConstants.REST_API_URL_ID}, 1));
	sq.addJoin(new Join(RestAPIConstants.REST_API_URL_PATH_TABLE, RestAPIConstants.REST_API_PATH_PARAMS_TABLE, 
		new String [] {RestAPIConstants.REST_API_URL_PATH_ID}, new String[] {RestAPIConstants.REST_API_URL_PATH_ID}, 1));
	sq.addSelectColumn(Column.getColumn(null, "*")); 
	Criteria c = null;
	if(apiId != null) {
	    c = new Criteria(Column.getColumn(RestAPIConstants.REST_API_URL_PATH_TABLE, RestAPIConstants.REST_API_URL_PATH_ID), apiId, 0);
	}else {
	    c = new Criteria(Column.getColumn(RestAPIConstants.REST_API_URL_PATH_TABLE, RestAPIConstants.REST_API_URL_PATH_NAME), apiName, 0);
	}
	sq.setCriteria(c);
	DataObject dataObject = CommonUtil.getPersistenceLite().get(sq);
	RestAPIRequest request = null; 
	if(!dataObject.isEmpty()) {
	    Row baseRow = dataObject.getFirstRow(RestAPIConstants.REST_API_URL_TABLE);
	    Row pathRow = dataObject.getFirstRow(RestAPIConstants.REST_API_URL_PATH_TABLE);
	    // The endpoint becomes the Retrofit base URL, while the stored prefix and path are joined
	    // into the relative URL; prefix "v1.0/" and path "users" give "v1.0/users".
	    String baseUrl = (String) baseRow.get(RestAPIConstants.REST_API_URL_ENDPOINT);
	    String url = ((String)baseRow.get(RestAPIConstants.REST_API_URL)) + pathRow.get(RestAPIConstants.REST_API_URL_PATH);
	    if(url.contains("?")) {
		// An inline query is moved into the query map. For example, "/a?x=1&y=2" gives url "/a"
		// and the query {x=1, y=2}. A parameter with no "=" gets an empty value.
		String paramString = url.substring(url.indexOf("?") + 1);
		url = url.substring(0, url.indexOf("?"));
		request = new RestAPIRequest(baseUrl, url);
		String[] params = paramString.split("&");
		for(String param : params) {
		    int eq = param.indexOf("=");
		    request.setQuery(eq < 0 ? param : param.substring(0, eq), eq < 0 ? "" : param.substring(eq + 1));
		}
	    }else {
		request = new RestAPIRequest(baseUrl, url);
	    }
	    request.setName((String) baseRow.get(RestAPIConstants.REST_API_URL_NAME));
	    // A common parameter whose type equals HEADER_PARAM becomes a header, any other type a
	    // query entry. A later row with the same name replaces an earlier value, including one
	    // taken from an inline query.
	    Iterator<Row> baseParams = dataObject.getRows(RestAPIConstants.REST_API_COMMON_PARAMS_TABLE);
	    while(baseParams.hasNext()) {
		Row row = baseParams.next();
		if((row.get(RestAPIConstants.PARAM_TYPE)).equals(RestAPIConstants.HEADER_PARAM)) {
		    request.setHeader((String) row.get(RestAPIConstants.PARAM_NAME), (String) row.get(RestAPIConstants.PARAM_VALUE));
		}else {
		    request.setQuery((String) row.get(RestAPIConstants.PARAM_NAME), (String) row.get(RestAPIConstants.PARAM_VALUE));
		}
	    }
	    Iterator<Row> pathParams = dataObject.getRows(RestAPIConstants.REST_API_PATH_PARAMS_TABLE);
	    while(pathParams.hasNext()) {
		Row row = pathParams.next();
		// a PATH_PARAM is no header or query: its value goes into the path (RestAPIRequest.setPathValue);
		// one without a value keeps its placeholder, for the caller to fill
		int paramType = ((Number) row.get(RestAPIConstants.PARAM_TYPE)).intValue();
		if(paramType == RestAPIConstants.HEADER_PARAM) {
		    request.setHeader((String) row.get(RestAPIConstants.PATH_PARAM_NAME), (String) row.get(RestAPIConstants.PATH_PARAM_VALUE));
		}else if(paramType != RestAPIConstants.PATH_PARAM) {
		    request.setQuery((String) row.get(RestAPIConstants.PATH_PARAM_NAME), (String) row.get(RestAPIConstants.PATH_PARAM_VALUE));
		}else if(row.get(RestAPIConstants.PATH_PARAM_VALUE) != null) {
		    request.setPathValue((String) row.get(RestAPIConstants.PATH_PARAM_NAME), (String) row.get(RestAPIConstants.PATH_PARAM_VALUE));
		}
	    }
	    // RESPONSE_TYPE is read as a Long and converted through
	    // RestAPIRequest.setResponseType(int).
	    request.setResponseType(((Long) pathRow.get("RESPONSE_TYPE")).intValue());
	}
	return request;
    }
    
    
    
    
    /**
     * Sends one request with a bearer token and JSON headers, and returns the whole answer as
     * text, each line ended by '\n'. A body, when given, is written before the response code is
     * read. HttpURLConnection's getInputStream throws for error statuses, so a 404 becomes a
     * RestAPIException with code 404, while a failure before any response keeps code 0.
     */
    public static String makeRestCall(String urlString, String authToken, String reqMethod, String reqContent, JSONObject proxySettings) throws RestAPIException{
	HttpURLConnection con = null;	
	int statusCode = 0;
	try {
	    URL url = new URL(urlString);
	    con = createConnection(url, proxySettings);
	    con.setRequestMethod(reqMethod);
	    con.setRequestProperty("authorization", "Bearer " + authToken);
	    con.setRequestProperty("Accept", "application/json");
	    con.setRequestProperty("Content-Type", "application/json");
	    if(reqContent != null){
		con.setDoOutput(true);
		OutputStream out = con.getOutputStream();
		// The body is encoded as UTF-8, and the response is read as UTF-8.
		out.write(reqContent.getBytes(StandardCharsets.UTF_8));
		out.close();
	    }
	    statusCode = con.getResponseCode();
	    InputStream is = con.getInputStream();
	    BufferedReader rd = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
	    StringBuilder response = new StringBuilder();
	    String line;
	    while ((line = rd.readLine()) != null) {
		response.append(line);
		response.append('\n');
	    }
	    return response.toString();
	}
	catch(IOException me){
	    throw new RestAPIException(statusCode, me.getMessage(), me, urlString);
	}
	catch (Exception ex) {
	    throw new RestAPIException(statusCode, ex.getMessage(), ex, urlString);
	}finally{
	    // The connection is released on every path, success or failure.
	    if(con != null){
		con.disconnect();
	    }
	}
    }


    /**
     * Sends the request (its URL with the query map appended, its method and, for POST, its
     * payload) with the token and the request's proxy, and puts the keys of the JSON answer into
     * response after clearing it; an answer without body (204) leaves response empty. accountId
     * names the tenant in the failure message.
     */
    public static void makeRestCall(String authToken, JSONObject response, RestAPIRequest request, Long accountId) throws RestAPIException {
	StringBuilder url = new StringBuilder(request.getUrl());
	// Query entries are URL-encoded and appended: url "/a" with query {x:"1 2"} gives "/a?x=1+2",
	// and a url that already holds '?' continues with '&'.
	String separator = url.indexOf("?") < 0 ? "?" : "&";
	try {
	    for (Map.Entry<String, String> query : request.getQueryMap().entrySet()) {
		url.append(separator).append(URLEncoder.encode(query.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(query.getValue(), "UTF-8"));
		separator = "&";
	    }
	} catch (IOException e) {
	    throw new RestAPIException(-1, e.getMessage(), e, request.getUrl());
	}
	// A null type is sent as GET; only a POST with a payload carries a body.
	String method = request.getType() != null ? request.getType().name() : RestMethod.GET.name();
	String content = request.getType() == RestMethod.POST && request.getPayload() != null ? request.getPayload().toString() : null;
	String answer;
	try {
	    answer = makeRestCall(url.toString(), authToken, method, content, request.getProxy());
	} catch (RestAPIException e) {
	    // The account id goes in front of the message; the status code is kept and the URL
	    // includes the query.
	    throw new RestAPIException(e.getStatusCode(), "Account " + accountId + ": " + e.getMessage(), e, url.toString());
	}
	// The caller's object is emptied in place rather than replaced, so the answer is read from the
	// same instance that was passed in.
	for (String key : JSONObject.getNames(response) != null ? JSONObject.getNames(response) : new String[0]) {
	    response.remove(key);
	}
	String body = answer.trim();
	// An object answer has its top-level keys copied; an array answer is stored under "value"; any
	// other text leaves response empty.
	if (body.startsWith("{")) {
	    JSONObject parsed = new JSONObject(body);
	    for (String key : JSONObject.getNames(parsed) != null ? JSONObject.getNames(parsed) : new String[0]) {
		response.put(key, parsed.get(key));
	    }
	} else if (body.startsWith("[")) {
	    response.put("value", new JSONArray(body));
	}
    }


    /**
     * Uses an HTTP proxy built from SERVER_NAME and PORT when proxySettings is given. When
     * USER_NAME is present, it adds Basic Proxy-Authorization from USER_NAME and PASSWORD, joined
     * with ':' and Base64-encoded as UTF-8. openConnection does not connect yet, so the caller can
     * still set the method and headers.
     */
    public static HttpURLConnection createConnection(URL url, JSONObject proxySettings) throws Exception{
	HttpURLConnection con = null;
	
	if(proxySettings != null){
	    con = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.getString("SERVER_NAME"), proxySettings.getInt("PORT"))));
	    if(proxySettings.optString("USER_NAME", null) != null){
		String encodedUserPwd = Base64.getEncoder().encodeToString(((String)proxySettings.get("USER_NAME")+":"+(String)proxySettings.get("PASSWORD")).getBytes(StandardCharsets.UTF_8));
		con.setRequestProperty("Proxy-Authorization", "Basic "+encodedUserPwd);
	    }
	}else{
	    con = (HttpURLConnection) url.openConnection();
	}
	return con;
    }

}
