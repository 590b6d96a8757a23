package com.calvodex.ads.fw.ssl;

import com.calvodex.ads.fw.proxy.ProxyHandler;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class ADSURLConnection {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Default URL Connection.
     */
    public static final int DEFAULT = 0;

    /**
     * Will override the SSL socket factory
     */
    public static final int OVERRIDE = 1;

    public static TrustManager[] getADSTrustManager() {

         return new TrustManager[]{
             new X509TrustManager() {
                 @Override
                 public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                     return null;
                 }
                 @Override
                 public void checkClientTrusted(X509Certificate[] certs, String authType) {
                 }
                 @Override
                 public void checkServerTrusted(X509Certificate[] certs, String authType) {
                 }
             }
         };
    }

    /**
     * trust all Certificates
     */
    public static void trustAllCertificates() {
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null,getADSTrustManager(), new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HostnameVerifier hostVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String urlHostName, SSLSession session) {
                    return true;
                }

            };
            HttpsURLConnection.setDefaultHostnameVerifier(hostVerifier);
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception in trustAllCertificates "+e.getMessage());
        }
    }

    /**
     * To establish HTTP/S connection with default settings
     * @param url - Connection URL as string
     * @return Connection Handler
     */
    public static URLConnection openURLConnection(String url) throws Exception {
        URL connectionURL = new URL(url);
        return getURLConnection(connectionURL, DEFAULT);
    }
    
    /**
     * To establish HTTP/S connection with proxy
     * @param connectionURL - Connection URL in URL format
     * @return Connection Handler
     */
    public static HttpURLConnection openURLConnectionWithProxy(URL connectionURL)
            {
        HttpURLConnection urlConnection = null;
        try {  
          trustAllCertificates();
          JSONObject proxySettings = ProxyHandler.getProxySettings();
          if (proxySettings.has("USE_IN_RESTAPI") && proxySettings.getBoolean("USE_IN_RESTAPI")) {
            Proxy proxy = new Proxy(Proxy.Type.HTTP,new InetSocketAddress((String)proxySettings.get("SERVER_NAME"),Integer.parseInt((String)proxySettings.get("PORT"))));
            urlConnection = (HttpURLConnection)connectionURL.openConnection(proxy);
            if(proxySettings.has("USER_NAME")) {
              String encodedUserPwd = Base64.getEncoder().encodeToString(((String)proxySettings.get("USER_NAME")+":"+(String)proxySettings.get("PASSWORD")).getBytes(StandardCharsets.UTF_8));
              urlConnection.setRequestProperty("Proxy-Authorization", "Basic " + encodedUserPwd);
            }
          }
          else {
           urlConnection = (HttpURLConnection)connectionURL.openConnection();
          }
        }
        catch (Exception e) {
          try {
            urlConnection = (HttpURLConnection)connectionURL.openConnection();
          }
          catch(Exception ex) {
            logger.log(Level.INFO,"Exception in Creating URL Connections "+ex.getMessage());
            throw new IllegalStateException("Exception in Creating URL Connections", ex);
          }
        }
        return urlConnection;
    }

    /**
     * To establish HTTP/S connection with proxy
     * @param connectionURL - Connection URL as string
     * @return Connection Handler
     */
    public static HttpURLConnection openADSURLConnection(String connectionURL)throws Exception {
      return openADSURLConnection(connectionURL, null);
    }

    /**
     * To establish HTTP/S connection with proxy
     * @param connectionURLStr - Connection URL as string
     * @param readTimeOutToSet - Read timeout value to set as integer (in millis)
     * @return Connection Handler
     */
    public static HttpURLConnection openADSURLConnection(String connectionURLStr, Integer readTimeOutToSet)throws Exception {
        URL connectionURL = new URL(connectionURLStr);
        HttpURLConnection urlConnection = openURLConnectionWithProxy(connectionURL);
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        urlConnection.setUseCaches(false);
        int readTimeOut = readTimeOutToSet != null && readTimeOutToSet > 0 && readTimeOutToSet <= (60 * 60 * 1000) ? readTimeOutToSet : 75 * 1000;
        urlConnection.setReadTimeout(readTimeOut);
        urlConnection.setConnectTimeout(10 * 1000);
        urlConnection.setRequestProperty("Connection", "close");
        return urlConnection;
    }	
	
	
	/**
     * To establish HTTP/S connection with proxy
     * @param connectionURL - Connection URL in URL format
     * @return HTTPUrlConnection Object - connection handler to set any other properties.
     */

	
	public static HttpURLConnection openADSURLGetConnection(URL connectionURL)throws Exception{
		HttpURLConnection urlConnection  = openURLConnectionWithProxy(connectionURL);
		urlConnection.setRequestMethod("GET");
		return urlConnection;
	}

    /**
     * To establish HTTP/S connection with optional SSL socket factory override
     * @param connectionURL - Connection URL in URL format
     * @param type - DEFAULT or OVERRIDE
     * @return Connection Handler
     */
    private static URLConnection getURLConnection(URL connectionURL, int type) throws Exception {
        URLConnection urlConnection = connectionURL.openConnection();
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        urlConnection.setUseCaches(false);
        urlConnection.setReadTimeout(75 * 1000);
        urlConnection.setConnectTimeout(10 * 1000);
        urlConnection.setRequestProperty("Connection","close");
        if(connectionURL.getProtocol().equalsIgnoreCase("HTTPS")) {
            ((HttpsURLConnection)urlConnection).setHostnameVerifier(new HostVerifier());
            if(type == OVERRIDE) {
                ((HttpsURLConnection)urlConnection).setSSLSocketFactory(TrustStoreUtil.getADSSSLSocketFactory());
            }
        }
        return urlConnection;
    }

}
