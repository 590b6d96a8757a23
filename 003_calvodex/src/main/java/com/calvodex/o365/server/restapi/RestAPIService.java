/*
 * Declares the Retrofit calls used to reach REST endpoints. Most return a Call of the raw response
 * body so callers parse it themselves, and the url argument is resolved against the Retrofit base
 * URL.
 */
package com.calvodex.o365.server.restapi;

import com.google.gson.JsonObject;

import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface RestAPIService
{
	
	@POST()
	 Call post(@Body JSONObject obj);
	
  	/**
  	 * With encoded = true Retrofit sends query names and values as given, without
  	 * percent-encoding, so callers must encode them beforehand.
  	 */
  	@POST()
     Call<ResponseBody> post( @Body JsonObject body, @Url String url, @QueryMap(encoded = true) Map<String, String> queryParams, @HeaderMap Map<String, String> headerParams );

  	@POST()
   Call<ResponseBody> post(@Url String url, @QueryMap(encoded = true) Map<String, String> queryParams, @HeaderMap Map<String, String> headerParams );
  	
  	/**
  	 * Sends params as an application/x-www-form-urlencoded body.
  	 */
  	@FormUrlEncoded
  	@POST()
     Call<ResponseBody> post( @Url String url, @QueryMap(encoded = true) Map<String, String> queryParams, @HeaderMap Map<String, String> headerParams,@FieldMap  Map<String, String> params  );
  	
  	@PATCH()
   Call<ResponseBody> patch( @Body JsonObject body, @Url String url, @QueryMap(encoded = true) Map<String, String> queryParams, @HeaderMap Map<String, String> headerParams );
  	
  	@PATCH()
   Call<ResponseBody> patch( @Url String url, @QueryMap(encoded = true) Map<String, String> queryParams, @HeaderMap Map<String, String> headerParams );

 	@GET()
   Call<ResponseBody> getRaw( @Body JsonObject body, @Url String url, @QueryMap(encoded = true) Map<String, String> queryParams, @HeaderMap Map<String, String> headerParams );
 	
 	/**
 	 * Used by RestAPIAbstractCollector.getResponse and RestAPIRequest.callRequest. Header map
 	 * entries are set on the request before the client's interceptor runs.
 	 */
 	@GET()
  Call<ResponseBody> getRawjson( @Url String url, @QueryMap(encoded = true) Map<String, String> queryParams, @HeaderMap Map<String, String> headerParams );

}
