package com.calvodex.o365.server.http;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Plain HTTP requests to REST endpoints (such as Microsoft Graph) with a bearer token. The
 * system proxy settings apply.
 */
public class RequestHandler {

    private static Logger logger = Logger.getLogger("O365Logger");

    private static final int TIMEOUT_MS = 60000;

    private static final CloseableHttpClient CLIENT = HttpClients.custom().useSystemProperties()
            .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT_MS).setSocketTimeout(TIMEOUT_MS).build()).build();

    /**
     * Sends a request without a body (GET, DELETE, ...) with the access token, if given, as
     * bearer. The response body is read into memory, so the caller need not close anything.
     */
    public static HttpResponse makeRequest(String url, String accessToken, String method) throws IOException {
        RequestBuilder builder = RequestBuilder.create(method != null ? method.toUpperCase() : "GET").setUri(url);
        builder.addHeader("Accept", "application/json");
        if (accessToken != null) {
            builder.addHeader("Authorization", "Bearer " + accessToken);
        }
        HttpRequestBase request = (HttpRequestBase) builder.build();
        try (CloseableHttpResponse response = CLIENT.execute(request)) {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                response.setEntity(new BufferedHttpEntity(entity));
            }
            logger.log(Level.FINE, "{0} {1}: {2}", new Object[] {request.getMethod(), url, response.getStatusLine().getStatusCode()});
            return response;
        }
    }
}
