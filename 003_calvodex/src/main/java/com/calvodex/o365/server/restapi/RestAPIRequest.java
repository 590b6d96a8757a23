/*
 * Holds the mutable description of one REST call: base URL, a path template with placeholders,
 * header, query and path-value maps, proxy settings, method, expected response type and a child
 * request to chain. getUrl fills the placeholders each time it is read, and callRequest turns the
 * state into a Retrofit call through the service set on it. Fields are package-private, so classes
 * in this package, such as RestAPIAbstractCollector reading proxy, use them directly.
 */
package com.calvodex.o365.server.restapi;

import java.util.HashMap;
import java.util.Map;

import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.rules.Rule;
import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;

public class RestAPIRequest {

	String baseUrl = null;
	String url = null;
	RestMethod type = RestMethod.GET;
	ResponseType responseType = ResponseType.JSONArray;
	/**
	 * The maps start empty, but the whole-map setters store the caller's map itself, so later
	 * changes on either side show in both.
	 */
	Map<String,String> headersMap = new HashMap<>();
	Map<String,String> queryMap = new HashMap<>();
	Map<String, String> pathValues = new HashMap<>();
	JSONObject proxy = null;
	RestAPIService restApiService;
	String name;
	JsonObject payload = null;
	Rule rule = null;
	Map<String, String> attributesMap = new HashMap<>();
	JSONTransformer jsonTransformer = null;
	Integer relationShipType = null;
	RestAPIRequest childRequest = null;
	public RestAPIRequest(String baseUrl, String url) {
		this.baseUrl = baseUrl;
		this.url = url;
	}
	
	/**
	 * Only GET builds a call; every other method returns null. For GET, restApiService must be set
	 * first, or the call throws NullPointerException.
	 */
	public Call<ResponseBody> callRequest(){
		switch(type) {
		case GET :
			Call<ResponseBody> restCall = null;
			restCall = restApiService.getRawjson(getUrl(), queryMap, headersMap); 
			return restCall;
		default:
			return null;
		}
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * Replaces every occurrence of each path key with its value, in the map's iteration order, and
	 * leaves the stored url unchanged. For url "/users/{id}/mail" and pathValues {"{id}":"42"} it
	 * returns "/users/42/mail". A null value makes String.replace throw.
	 */
	public String getUrl() {
		String modUrl = this.url;
		for(String k : pathValues.keySet()){
			modUrl = modUrl.replace(k, pathValues.get(k));
		}
		return modUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * The URL as stored, before the path values are put in.
	 */
	public String getRawUrl() {
		return url;
	}

	/**
	 * The rule the collected records of this request must match.
	 */
	public void setRule(Rule rule) {
		this.rule = rule;
	}

	/**
	 * Maps a path parameter of the URL to the attribute of the parent record that fills it.
	 */
	public void setAttributesMap(String pathParamName, String attributeName) {
		this.attributesMap.put(pathParamName, attributeName);
	}

	public void setJsonTransformer(JSONTransformer jsonTransformer) {
		this.jsonTransformer = jsonTransformer;
	}

	public Map<String, String> getAttributesMap() {
		return attributesMap;
	}

	public JSONTransformer getJsonTransformer() {
		return jsonTransformer;
	}

	public Integer getRelationShipType() {
		return relationShipType;
	}

	public RestAPIRequest getChildRequest() {
		return childRequest;
	}

	/**
	 * How the records of the child request relate to the records of this one.
	 */
	public void setRelationShipType(Integer relationShipType) {
		this.relationShipType = relationShipType;
	}

	/**
	 * The request run for each record this request returns.
	 */
	public void setChildRequest(RestAPIRequest childRequest) {
		this.childRequest = childRequest;
	}

	public RestMethod getType() {
		return type;
	}

	public void setType(RestMethod type) {
		this.type = type;
	}

	public ResponseType getResponseType() {
		return responseType;
	}

	public void setResponseType(ResponseType responseType) {
		this.responseType = responseType;
	}
	
	/**
	 * Converts a stored numeric code through ResponseType.getReponseType, as RestAPIUtil does with
	 * the RESPONSE_TYPE column.
	 */
	public void setResponseType(int responseType){
		this.responseType = ResponseType.getReponseType(responseType);
	}

	public Map<String, String> getHeadersMap() {
		return headersMap;
	}

	public void setHeadersMap(Map<String, String> headersMap) {
		this.headersMap = headersMap;
	}
	
	public void setHeader(String key, String value) {
		this.headersMap.put(key, value);
	}

	public Map<String, String> getQueryMap() {
		return queryMap;
	}

	public void setQueryMap(Map<String, String> queryMap) {
		this.queryMap = queryMap;
	}
	
	public void setQuery(String key, String value) {
		this.queryMap.put(key, value);
	}

	public Map<String, String> getPathValues() {
		return pathValues;
	}

	public void setPathValues(Map<String, String> pathValues) {
		this.pathValues = pathValues;
	}
	
	public void setPathValue(String key, String value) {
		this.pathValues.put(key, value);
	}

	public JSONObject getProxy() {
		return proxy;
	}

	public void setProxy(JSONObject proxy) {
		this.proxy = proxy;
	}

	public RestAPIService getRestApiService() {
		return restApiService;
	}

	public void setRestApiService(RestAPIService restApiService) {
		this.restApiService = restApiService;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Body sent with a POST through RestAPIUtil.makeRestCall.
	 */
	public JsonObject getPayload() {
		return payload;
	}

	public void setPayload(JsonObject payload) {
		this.payload = payload;
	}

	public void removeQuery(String key) {
		this.queryMap.remove(key);
	}
	
	@Override
	public RestAPIRequest clone() {
		RestAPIRequest copy = new RestAPIRequest(getBaseUrl(), getUrl());
		copy.setQueryMap(getQueryMap());
		copy.setHeadersMap(getHeadersMap());
		copy.setPathValues(getPathValues());
		copy.setResponseType(getResponseType());
		copy.setType(getType());
		copy.setName(getName());
		copy.setProxy(getProxy());
		copy.setRestApiService(getRestApiService());
		copy.setPayload(getPayload());
		copy.setRule(rule);
		copy.setJsonTransformer(getJsonTransformer());
		copy.setChildRequest(getChildRequest());
		ResponseType.getReponseType(1);
		return copy;
	}
}
