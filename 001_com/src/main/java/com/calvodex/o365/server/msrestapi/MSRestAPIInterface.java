/*
 * Declares Retrofit calls against caller-supplied absolute or relative URLs, one method per HTTP
 * verb and body style. Each returns an unexecuted Call whose raw ResponseBody the caller reads and
 * parses.
 */
package com.calvodex.o365.server.msrestapi;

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

public interface MSRestAPIInterface {
    @POST
    Call post(@Body JSONObject data);

    /**
     * With encoded = true, query values are inserted as given, so callers must percent-encode them
     * first. HeaderMap adds per-call headers, such as an authorization header, on top of any
     * defaults.
     */
    @POST
    Call<ResponseBody> post(@Body JsonObject data, @Url String urlString, @QueryMap(encoded = true) Map<String, String> queryParams, @HeaderMap Map<String, String> headerMap);

    @POST
    Call<ResponseBody> post(@Url String urlString, @QueryMap(encoded = true) Map<String, String> queryParams, @HeaderMap Map<String, String> headerMap);

    /**
     * FieldMap entries are sent as an application/x-www-form-urlencoded body instead of JSON, as
     * used by token-style endpoints that expect form fields.
     */
    @FormUrlEncoded
    @POST
    Call<ResponseBody> post(@Url String urlString, @QueryMap(encoded = true) Map<String, String> queryParams, @HeaderMap Map<String, String> headerMap, @FieldMap Map<String, String> data);

    @PATCH
    Call<ResponseBody> patch(@Body JsonObject data, @Url String urlString, @QueryMap(encoded = true) Map<String, String> queryParams, @HeaderMap Map<String, String> headerMap);

    @PATCH
    Call<ResponseBody> patch(@Url String urlString, @QueryMap(encoded = true) Map<String, String> queryParams, @HeaderMap Map<String, String> headerMap);

    @GET
    Call<ResponseBody> getRaw(@Body JsonObject data, @Url String urlString, @QueryMap(encoded = true) Map<String, String> queryParams, @HeaderMap Map<String, String> headerMap);

    @GET
    Call<ResponseBody> getRawjson(@Url String urlString, @QueryMap(encoded = true) Map<String, String> queryParams, @HeaderMap Map<String, String> headerMap);
}
