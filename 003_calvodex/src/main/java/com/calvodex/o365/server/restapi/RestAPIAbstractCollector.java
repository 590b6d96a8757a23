/*
 * Builds Retrofit clients for REST calls and turns their answers into data for subclasses to
 * collect. getResponse builds a fresh service through getNewRestAPIService for each attempt, using
 * the request's base URL, its BEARER_TOKEN header value and its proxy. It waits and retries when
 * throttled and throws when the final answer is not successful. parseCSVResponseToJSON runs
 * getResponse and streams each CSV row to a RestAPIDataListener. getNewRestAPIService1 instead
 * fills three static fields once and hands back the same service afterwards. getResponse and
 * parseCSVResponseToJSON wrap the failures they pass on in RestAPIException, with -1 as the code
 * when no HTTP status applies.
 */
package com.calvodex.o365.server.restapi;

import com.microsoft.azure.credentials.ApplicationTokenCredentials;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class RestAPIAbstractCollector {

	/**
	 * Shared by every instance and subclass; only getNewRestAPIService1 sets these three, and
	 * nothing here resets them.
	 */
	public static OkHttpClient okHttpClient = null;
	public static Retrofit retrofit = null;
	public static RestAPIService restAPIService = null;

	protected static Logger logger = Logger.getLogger("O365Logger");


	/**
	 * Returns the cached service once one exists, so the url, bearerToken and proxySettings of the
	 * first call decide the client for all later calls; a second call with another token still
	 * sends the first token. Each field is built only while null, in the order client, Retrofit,
	 * service.
	 */
	public RestAPIService getNewRestAPIService1(String url, final String bearerToken, JSONObject proxySettings) throws JSONException {
		if (okHttpClient == null) {
			// With a proxy the interceptor also sets JSON Accept and Content-Type headers and the
			// timeouts are 300 seconds; without one only Authorization is added and they are 600
			// seconds. proxySettings must hold SERVER_NAME and PORT, else getString or getInt
			// throws JSONException.
			if (proxySettings != null) {
				okHttpClient = new OkHttpClient().newBuilder().addInterceptor(new Interceptor() {
					@Override
					public Response intercept(Chain chain) throws IOException {
						if (bearerToken != null) {
							Request newRequest = chain.request().newBuilder()
									.header("Authorization", "Bearer " + bearerToken)
									.header("Accept", "application/json")
									.header("Content-Type", "application/json")
									.build();
							return chain.proceed(newRequest);
						} else {
							Request newRequest = chain.request().newBuilder()
									.header("Accept", "application/json")
									.header("Content-Type", "application/json")
									.build();
							return chain.proceed(newRequest);
						}
					}
				}).proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.getString("SERVER_NAME"), proxySettings.getInt("PORT")))).
						writeTimeout(300, TimeUnit.SECONDS).readTimeout(300, TimeUnit.SECONDS)
						.build();
			} else {
				okHttpClient = new OkHttpClient().newBuilder().addInterceptor(new Interceptor() {
					@Override
					public Response intercept(Chain chain) throws IOException {

						if (bearerToken != null) {
							Request newRequest = chain.request().newBuilder()
									.header("Authorization", "Bearer " + bearerToken)
									.build();
							return chain.proceed(newRequest);
						} else {
							return chain.proceed(chain.request());
						}
					}
				}).writeTimeout(600, TimeUnit.SECONDS).readTimeout(600, TimeUnit.SECONDS)
						.build();
			}
		}

		if (retrofit == null) {
			retrofit = new Retrofit.Builder().baseUrl(url)
					.client(okHttpClient)
					.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
					.addConverterFactory(GsonConverterFactory.create())
					.build();
		}
		if (restAPIService == null) {
			restAPIService = retrofit.create(RestAPIService.class);
		}

		return restAPIService;
	}

	/**
	 * Builds a new OkHttp client, Retrofit and service on every call, so each request's own token
	 * and proxy are used; nothing is cached or shared with the static fields. A null token adds no
	 * Authorization header.
	 */
	public RestAPIService getNewRestAPIService(String url, final String bearerToken, JSONObject proxySettings) throws JSONException {

		OkHttpClient okHttpClient;
		// Same header rules as getNewRestAPIService1, but the timeouts are 100000 seconds through
		// a proxy and 1000000 seconds without one.
		if (proxySettings != null) {
			okHttpClient = new OkHttpClient().newBuilder().addInterceptor(new Interceptor() {
				@Override
				public Response intercept(Chain chain) throws IOException {
					if (bearerToken != null) {
						Request newRequest = chain.request().newBuilder()
								.header("Authorization", "Bearer " + bearerToken)
								.header("Accept", "application/json").header("Content-Type", "application/json")
								.build();
						return chain.proceed(newRequest);
					} else {
						Request newRequest = chain.request().newBuilder()
								.header("Accept", "application/json")
								.header("Content-Type", "application/json")
								.build();
						return chain.proceed(newRequest);
					}
				}
			}).proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.getString("SERVER_NAME"), proxySettings.getInt("PORT")))).
					writeTimeout(100000, TimeUnit.SECONDS).readTimeout(100000, TimeUnit.SECONDS)
					.build();
		} else {
			okHttpClient = new OkHttpClient().newBuilder().addInterceptor(new Interceptor() {
				@Override
				public Response intercept(Chain chain) throws IOException {

					if (bearerToken != null) {
						Request newRequest = chain.request().newBuilder()
								.header("Authorization", "Bearer " + bearerToken)
								.build();
						return chain.proceed(newRequest);
					} else {
						return chain.proceed(chain.request());
					}

				}
			}).writeTimeout(1000000, TimeUnit.SECONDS).readTimeout(1000000, TimeUnit.SECONDS)
					.build();
		}

		// Retrofit rejects a base URL that has a path not ending in '/', so request.getBaseUrl()
		// has to be stored in that form.
		Retrofit retrofit = new Retrofit.Builder().baseUrl(url)
				.client(okHttpClient)
				.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		return retrofit.create(RestAPIService.class);
	}

	protected abstract JSONObject customCollectData(RestAPIRequest request, RestAPIDataListener restApiDataListener);

	public abstract JSONObject collectData(RestAPIRequest request, RestAPIDataListener restApiDataListener, ApplicationTokenCredentials credentials) throws Exception;



	/**
	 * Runs getRawjson with the request's resolved URL, query map and headers map, and returns the
	 * response only when its status is successful.
	 */
	public retrofit2.Response<ResponseBody> getResponse(RestAPIRequest request) throws RestAPIException {

		retrofit2.Response<ResponseBody> response;
		try {
			boolean doRetry = false;
			int retryCount = 0;
			// retry up to 3 times when throttled (HTTP 429)
			do {
				// The token is looked up under BEARER_TOKEN in the headers map; a missing key
				// gives null, so the call goes out without an Authorization header.
				RestAPIService restApiService = RestAPIAbstractCollector.this.getNewRestAPIService(request.getBaseUrl(),
						request.getHeadersMap().get("BEARER_TOKEN"), request.proxy);
				retrofit2.Call<ResponseBody> restCall;
				restCall = restApiService.getRawjson(request.getUrl(), request.getQueryMap(), request.getHeadersMap());
				response = restCall.execute();
				// Four 429 answers in a row give three 10-second waits (30 s in all) and four
				// calls; the fourth 429 ends the loop and is thrown below as a RestAPIException
				// with code 429.
				if (response.code() == 429 && retryCount < 3) {
					doRetry = true;
					retryCount++;
					Thread.sleep(10000);
				} else {
					doRetry = false;
				}
			} while (doRetry);
			// Any unsuccessful status, including a final 429, becomes a RestAPIException with the
			// code, message, error body text and resolved URL.
			if (!response.isSuccessful()) {
				throw new RestAPIException(response.code(), response.message(), new Exception(response.errorBody().string()), request.getUrl());
			}

		} catch (RestAPIException e) {
			// Rethrown as is, so its HTTP code is not replaced by -1; an InterruptedException from
			// the retry sleep lands in the last catch.
			throw e;
		} catch (IOException e) {
			logger.log(Level.INFO, e.getMessage(), e);
			throw new RestAPIException(-1, e.getMessage(), e, request.getUrl());
		} catch (JSONException e) {
			throw new RestAPIException(-1, e.getMessage(), e, request.getUrl());
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			throw new RestAPIException(-1, e.getMessage(), e, request.getUrl());
		}

		return response;
	}


	/**
	 * Each row reaches restApiDataListener.updateData as a JSONObject keyed by header name; every
	 * path either throws or returns null. With firstRowHeader the first row supplies the keys
	 * instead of being a record.
	 */
	public JSONObject parseCSVResponseToJSON(RestAPIRequest request,final RestAPIDataListener restApiDataListener, boolean firstRowHeader) throws RestAPIException {
			try{
			retrofit2.Response<ResponseBody> response = getResponse(request);
			InputStreamReader inReader = null;
			CSVParser parser = null;
			try {
			    // A byte order mark, if present, is stripped from the stream (false) and picks the
			    // charset; with no mark the text is read as UTF-8.
			    BOMInputStream bOMInputStream = new BOMInputStream(response.body().byteStream(), false, ByteOrderMark.UTF_8,
			            ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_16LE,
			            ByteOrderMark.UTF_32BE, ByteOrderMark.UTF_32LE);
			    ByteOrderMark bom = bOMInputStream.getBOM();
			    String charsetName = bom == null ? java.nio.charset.StandardCharsets.UTF_8.name() : bom.getCharsetName();
			    inReader = new InputStreamReader(bOMInputStream, charsetName);
			    
			    BufferedReader br = new BufferedReader(inReader);
			    // Cells are trimmed, blank lines skipped, a cell reading null becomes Java null,
			    // and header lookup ignores case. For header "Name,Count" and row "a,null" the
			    // listener gets {"Name":"a"}, because org.json's put drops a key whose value is
			    // null.
			    CSVFormat format = CSVFormat.RFC4180.withTrim().withIgnoreEmptyLines().withNullString("null").withIgnoreHeaderCase(true);
			    if(firstRowHeader){
				format = format.withFirstRecordAsHeader();	
			    }
			    parser = new CSVParser(br, format);
			    Iterator<CSVRecord> it = parser.iterator();
			    while(it.hasNext()){
			    	CSVRecord rec = it.next();
			 	    Set<String> headers = parser.getHeaderMap().keySet();
			 	    JSONObject val = new JSONObject();
			 	    for(String header : headers){
			 		val.put(header, rec.get(header));
			 	    }
			 	    restApiDataListener.updateData(val);
			    }			   
			    br.close();
			} catch (IOException e) {
				logger.log(Level.INFO , e.getMessage(), e);
			} catch (JSONException e) {
				logger.log(Level.INFO , e.getMessage(), e);
				throw new RestAPIException(-1, e.getMessage(), e, request.getUrl());
			}finally{
				if(inReader != null){
					// Closing can throw IOException, which the outer catch turns into a
					// RestAPIException.
					inReader.close();
				}
				if(parser != null && !parser.isClosed()){
					parser.close();
				}
			}
			}catch(RestAPIException e){
			    logger.log(Level.INFO, e.getMessage(), e);
			    throw e;
			}catch (IOException e) {
			    logger.log(Level.INFO, e.getMessage(), e);
			    throw new RestAPIException(-1, e.getMessage(), e, request.getUrl());
			}catch (Exception e) {
				logger.log(Level.INFO, e.getMessage(), e);
				throw new RestAPIException(-1, e.getMessage(), e, request.getUrl());
			}
		return null;
	}

}
