package com.calvodex.o365.server.msrestapi.token;

import com.calvodex.o365.server.configuration.AzureADTenantConfiguration;
import com.calvodex.o365.server.msrestapi.Environment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Obtains OAuth tokens from Azure AD for the product's configuration app.
 */
public class TokenVendor {

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Redeems the authorization code the admin's sign-in returned for a Microsoft Graph token of
     * the configuration app (its client id for the environment comes from the Azure AD
     * configuration settings). Returns the token answer (access_token, refresh_token,
     * expires_in, ...); an error answer of Azure AD is thrown with its description.
     */
    public static JSONObject getAccessTokenByAuthGrant(String code, String tokenProvider, String replyUrl, Environment environment) throws Exception {
        String clientId = AzureADTenantConfiguration.getEnvClientId(environment.name(), AzureADTenantConfiguration.getConfigProps());
        String graph = environment.msGraph();
        String body = "grant_type=authorization_code"
                + "&client_id=" + URLEncoder.encode(clientId, "UTF-8")
                + "&code=" + URLEncoder.encode(code, "UTF-8")
                + "&redirect_uri=" + URLEncoder.encode(replyUrl, "UTF-8")
                + "&resource=" + URLEncoder.encode(graph.substring(0, graph.length() - 1), "UTF-8");
        HttpURLConnection con = (HttpURLConnection) new URL(tokenProvider).openConnection();
        try {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty("Accept", "application/json");
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = con.getResponseCode();
            JSONObject answer = new JSONObject(read(status < 400 ? con.getInputStream() : con.getErrorStream()));
            if (status >= 400 || answer.has("error")) {
                logger.log(Level.INFO, "Token request failed: {0}", answer.optString("error"));
                throw new Exception(answer.optString("error_description", answer.optString("error", "HTTP " + status)));
            }
            return answer;
        } finally {
            con.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "{}";
        }
        try (InputStream stream = in; ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            stream.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8.name());
        }
    }
}
