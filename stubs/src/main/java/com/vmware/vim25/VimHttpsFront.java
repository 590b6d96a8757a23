// Stand-in for the vCenter / ESXi server's HTTPS front page (the web server in front of its SDK): the product makes a
// plain HTTPS GET of "/" on the server the user entered before it uses the SDK, and reads the server's certificate
// for its thumbprint. Started as a framework service (setting "services"), it listens on the port of the setting
// vim.https.port (443 when unset) with a self-signed certificate, and answers 200 for a server that the vSphere
// stand-in knows (loaded, or with an inventory file in vim.inventory.dir), 404 for any other host name. The host
// name reaches this machine through a hosts setting (e.g. the JVM option -Djdk.net.hosts.file=FILE).
package com.vmware.vim25;

import com.adventnet.mfw.Starter;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.ssl.CertificateUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

public class VimHttpsFront implements Service {

    private static final Logger LOGGER = Logger.getLogger(VimHttpsFront.class.getName());

    private HttpsServer server;

    @Override
    public void create(DataObject serviceDO) throws Exception {
    }

    @Override
    public void start() throws Exception {
        String setting = Starter.getSetting("vim.https.port");
        int port = setting == null || setting.isBlank() ? 443 : Integer.parseInt(setting.trim());
        try {
            server = HttpsServer.create(new InetSocketAddress(port), 0);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "vSphere stand-in: cannot listen for HTTPS on port " + port + " (set vim.https.port)", e);
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::answer);
        server.start();
        LOGGER.info("vSphere stand-in: HTTPS front on port " + server.getAddress().getPort());
    }

    private void answer(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        boolean known = VimServer.get(host, false) != null;
        byte[] body = (known ? "vSphere stand-in " + VimServer.endpointKey(host) : "No server " + host).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(known ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A TLS context with a new self-signed certificate. */
    private static SSLContext sslContext() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Principal name = new X500Principal("CN=vSphere stand-in");
        X509Certificate certificate = new CertificateUtil().signCert(pair, name, name, 3650, null);
        char[] password = "vim".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("vim", pair.getPrivate(), password, new X509Certificate[] { certificate });
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    @Override
    public void stop() throws Exception {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    @Override
    public void destroy() throws Exception {
    }
}
