package com.calvodex.o365.server.msrestapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.o365.server.restapi.RestAPIDataListener;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.ResponseType;
import com.microsoft.azure.AzureEnvironment;
import com.microsoft.azure.credentials.ApplicationTokenCredentials;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MSRestAPIDataCollectorTest {

    @Test
    void aTokenExpiryOnALaterPageIsRetriedAfterTheRetriesOfAnEarlierPage() throws Exception {
        try (ServerSocket graph = new ServerSocket(0)) {
            String base = "http://127.0.0.1:" + graph.getLocalPort() + "/";
            String expired = "401 Access token has expired|";
            // page 1 expires three times, then page 2 once
            String[] answers = {expired, expired, expired, "200 OK|{\"@odata.nextLink\":\"" + base + "page2\",\"value\":[{\"id\":\"a\"},{\"id\":\"b\"}]}",
                    expired, "200 OK|{\"value\":[{\"id\":\"c\"}]}"};
            Thread server = new Thread(() -> {
                for (String answer : answers) {
                    try (Socket s = graph.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                        while (!in.readLine().isEmpty()) {
                            // the request's headers
                        }
                        byte[] body = answer.substring(answer.indexOf('|') + 1).getBytes(StandardCharsets.UTF_8);
                        OutputStream out = s.getOutputStream();
                        out.write(("HTTP/1.1 " + answer.substring(0, answer.indexOf('|')) + "\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                        out.write(body);
                        out.flush();
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            server.setDaemon(true);
            server.start();
            RestAPIRequest request = new RestAPIRequest(base, base + "page1");
            request.setResponseType(ResponseType.JSONObject);
            request.setHeader("BEARER_TOKEN", "token");
            ApplicationTokenCredentials credentials = new ApplicationTokenCredentials("client", "tenant", "secret", AzureEnvironment.AZURE) {
                @Override
                public String getToken(String resource) {
                    return "token";
                }
            };
            List<String> ids = new ArrayList<>();
            MSRestAPIDataCollector.getInstance().collectData(request, new RestAPIDataListener() {
                public void updateData(JSONObject data) {
                    ids.add(data.getString("id"));
                }

                public boolean isStopped() {
                    return false;
                }
            }, credentials);
            assertEquals(List.of("a", "b", "c"), ids);
        }
    }
}
