// Stand-in for the Microsoft 365 cloud that the Office 365 code reaches over the internet: the Azure AD
// sign-in endpoints (login.microsoftonline.com), Microsoft Graph (graph.microsoft.com, v1.0 and beta),
// Azure AD Graph (graph.windows.net), the service health calls (portal.office.com, api.admin.microsoftonline.com:
// ServiceHealth) and the internet check page (www.msftconnecttest.com). One HTTPS
// server on 127.0.0.1:443 and one HTTP server on 127.0.0.1:80 answer for all those names; the JVM finds
// them through its hosts file (jdk.net.hosts.file) and trusts the stand-in's certificate, which the
// build makes with the trust store that javax.net.ssl.trustStore names. Answers come from the tenant
// data file (CloudTenant).
package com.calvodex.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CloudStandIn {

    private static final Logger LOGGER = Logger.getLogger(CloudStandIn.class.getName());

    /** The text of the internet check page (CommonUtil.hasInternetConnection compares it). */
    private static final String CONNECT_TEST = "Microsoft Connect Test";

    private static HttpsServer https;

    private static HttpServer http;

    private CloudStandIn() {
    }

    /**
     * Starts the servers for the tenant of that data file, with the certificate that the build
     * made for the names of the hosts file. A port that is taken is logged and left.
     */
    public static synchronized void start(File tenantFile) throws Exception {
        if (https != null) {
            return;
        }
        // the key and certificate that the build made (pom.xml) beside the trust store that holds the certificate
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        File keyFile = new File(trustStore == null ? "target/cloud/truststore.p12" : trustStore).getAbsoluteFile().toPath().resolveSibling("cloud.p12").toFile();
        if (!keyFile.isFile()) {
            LOGGER.log(Level.WARNING, "No {0} (made by the build): the Microsoft 365 stand-in does not start", keyFile);
            return;
        }
        char[] pass = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyFile)) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // the address that the hosts file gives the sign-in name (127.0.0.1 in the build's), so that a start with its own hosts file has its own stand-in
        InetAddress loopback = InetAddress.getByName("login.microsoftonline.com");
        try {
            https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", CloudStandIn::handle);
            https.start();
            http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
            http.createContext("/", CloudStandIn::handle);
            http.start();
            LOGGER.log(Level.INFO, "Microsoft 365 stand-in serving {0} on {2}:443 and :80, tenant {1}", new Object[] {servedNames(keys), tenantFile, loopback.getHostAddress()});
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "The Microsoft 365 stand-in cannot listen on " + loopback.getHostAddress() + ":443/80", e);
        }
    }

    public static synchronized void stop() {
        if (https != null) {
            https.stop(0);
            https = null;
        }
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    /** The names that the stand-in's certificate is for (those of conf/o365/cloud-hosts, which the hosts file points here). */
    private static List<String> servedNames(KeyStore keys) throws Exception {
        List<String> names = new ArrayList<>();
        Collection<List<?>> san = ((X509Certificate) keys.getCertificate("cloud")).getSubjectAlternativeNames();
        for (List<?> name : san == null ? new ArrayList<List<?>>() : san) {
            names.add(String.valueOf(name.get(1)));
        }
        return names;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            if (host.endsWith("msftconnecttest.com")) {
                reply(exchange, 200, "text/plain", CONNECT_TEST);
            } else if (host.startsWith("login.")) {
                SignIn.handle(exchange);
            } else if (host.startsWith("graph.")) {
                Graph.handle(exchange, host);
            } else if (host.equals("portal.office.com") || host.startsWith("api.admin.")) {
                ServiceHealth.handle(exchange, host);
            } else {
                reply(exchange, 404, "text/plain", "No such host in the stand-in: " + host);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Microsoft 365 stand-in: " + exchange.getRequestURI(), e);
            reply(exchange, 500, "application/json", "{\"error\":{\"code\":\"InternalServerError\",\"message\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}}");
        } finally {
            exchange.close();
        }
    }

    static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** The query string's parameters, or a form body's (decoded; the first value of a name). */
    static Map<String, String> params(String encoded) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) {
                continue;
            }
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.putIfAbsent(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }
}
