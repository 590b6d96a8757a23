/*
 * Sends JSON HTTP requests with a bearer token and returns the response body as text. Any failure
 * becomes an MSRestAPIException that carries the HTTP status when one was received. makeRestCall
 * gets its connection from createConnection. That method routes through an HTTP proxy, with
 * optional Basic proxy credentials, when PSNativeHandler.proxyConfigured is set, and connects
 * directly otherwise.
 */
package com.calvodex.o365.server.msrestapi;

import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSRestAPIRequestHandler {
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * A body is written only when reqContent is non-null, so a GET passes null. The connection is
     * disconnected in the finally block on success and on failure alike.
     */
    public static String makeRestCall(String urlString, String authToken, String reqMethod, String reqContent) throws MSRestAPIException {

        HttpURLConnection con = null;
        // Stays 0 in the exception only when the failure happens before a status is received.
        int statusCode = 0;
        try {

            URL url = new URL(urlString);
            con = createConnection(url);
            con.setRequestMethod(reqMethod);
            con.setRequestProperty("authorization", "Bearer " + authToken);
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("Content-Type", "application/json");

            if (reqContent != null) {
                con.setDoOutput(true);
                OutputStream out = con.getOutputStream();
                // Encoded as UTF-8, independent of the JVM's default encoding.
                out.write(reqContent.getBytes(StandardCharsets.UTF_8));
                out.close();
            }

            statusCode = con.getResponseCode();

            // For HTTP error statuses this throws IOException, so error bodies are never returned;
            // the exception carries the status fetched above.
            InputStream is = con.getInputStream();

            BufferedReader rd = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));

            StringBuilder response = new StringBuilder();
            String line;
            // readLine strips line endings, and each line, the last included, then gets a trailing
            // newline, so a body of "a\r\nb" comes back as "a\nb\n".
            while ((line = rd.readLine()) != null) {
                response.append(line);
                response.append('\n');
            }

            return response.toString();

        } catch (IOException me) {

            throw new MSRestAPIException(statusCode, me.getMessage(), me);

        } catch (Exception ex) {
            // Catches failures that are not IO errors, such as a JSONException from
            // createConnection when SERVER_NAME or PORT is missing from the proxy settings. These
            // arise before any status, so the code stays 0.
            throw new MSRestAPIException(statusCode, ex.getMessage(), ex);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    public static HttpURLConnection createConnection(URL url) throws Exception {
        HttpURLConnection con = null;
        // getProxySetting is called for every connection. Credentials are sent only when USER_NAME
        // is present, and the header value is Base64 of "user:password", so "u:p" becomes "dTpw".
        if (PSNativeHandler.proxyConfigured) {
            JSONObject proxySettings = ProductHandler.getProxySetting();
            con = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.getString("SERVER_NAME"), proxySettings.getInt("PORT"))));
            if (proxySettings.optString("USER_NAME", null) != null) {
                String userPwd = ((String) proxySettings.get("USER_NAME")) + ":" + ((String) proxySettings.get("PASSWORD"));
                String encodedUserPwd = Base64.getEncoder().encodeToString(userPwd.getBytes(StandardCharsets.UTF_8));
                con.setRequestProperty("Proxy-Authorization", "Basic " + encodedUserPwd);
            }
        } else {
            con = (HttpURLConnection) url.openConnection();
        }
        return con;
    }
}
