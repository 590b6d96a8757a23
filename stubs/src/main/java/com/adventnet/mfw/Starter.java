// Stand-in for the application framework's Starter (not served by any registry): the host that
// starts the program. Here it reads the settings file and answers the standalone tools' questions
// (is the server running, load the database driver). Its main is the program's start: log file and
// run-time folders under the home folder, tables, task engine, embedded Tomcat with src/main/webapp
// on the ports of conf/server.xml, then the framework services of the tree.
package com.adventnet.mfw;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.taskengine.Scheduler;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.parsers.DocumentBuilderFactory;
import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Starter {

    private static final Logger LOGGER = Logger.getLogger(Starter.class.getName());

    private static final String SETTINGS_FILE = "server.properties";

    private static Properties settings;

    /**
     * A setting of the host: the system property of that name when set, otherwise the value in
     * server.properties on the class path (db.url, db.user and db.password as the
     * conf/database_params.conf of the home folder names them, where it exists), otherwise null.
     */
    public static String getSetting(String key) {
        String value = System.getProperty(key);
        if (value != null) {
            return value;
        }
        return loadSettings().getProperty(key);
    }

    private static synchronized Properties loadSettings() {
        if (settings == null) {
            Properties props = new Properties();
            try (InputStream in = Starter.class.getClassLoader().getResourceAsStream(SETTINGS_FILE)) {
                if (in != null) {
                    props.load(in);
                } else {
                    LOGGER.log(Level.WARNING, "{0} is not on the class path", SETTINGS_FILE);
                }
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Cannot read " + SETTINGS_FILE, e);
            }
            // a tool run from <home>/bin (RoboUpdateProcess) names its home as server.home
            if (System.getProperty("server.home") != null) {
                props.setProperty("home.dir", System.getProperty("server.home"));
            }
            // the database that the change-database tool saved in <home.dir>/conf/database_params.conf, as the framework's start reads it
            File dbParams = new File(System.getProperty("home.dir", props.getProperty("home.dir", ".")), "conf" + File.separator + "database_params.conf");
            if (dbParams.isFile()) {
                Properties saved = new Properties();
                try (InputStream in = new FileInputStream(dbParams)) {
                    saved.load(in);
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, "Cannot read " + dbParams, e);
                }
                for (String[] key : new String[][] {{"url", "db.url"}, {"username", "db.user"}, {"password", "db.password"}}) {
                    if (saved.getProperty(key[0]) != null) {
                        props.setProperty(key[1], saved.getProperty(key[0]).trim());
                    }
                }
            }
            settings = props;
        }
        return settings;
    }

    /**
     * The attribute attr of the Connector of &lt;home.dir&gt;/conf/server.xml whose name is name (any
     * case); null when the file, the connector or the attribute is missing.
     */
    private static String getConnectorAttribute(String name, String attr) {
        File file = new File(new File(getSetting("home.dir") == null ? "." : getSetting("home.dir"), "conf"), "server.xml");
        if (!file.isFile()) {
            return null;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            NodeList connectors = factory.newDocumentBuilder().parse(file).getElementsByTagName("Connector");
            for (int i = 0; i < connectors.getLength(); i++) {
                Element connector = (Element) connectors.item(i);
                if (name.equalsIgnoreCase(connector.getAttribute("name")) && connector.hasAttribute(attr)) {
                    return connector.getAttribute(attr).trim();
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read " + file, e);
        }
        return null;
    }

    /**
     * The HTTP port: the http.port system property (the override that tests use), else the port of
     * the WebServer connector of conf/server.xml, else http.port of server.properties (8080 when
     * none is set).
     */
    public static int getHttpPort() {
        String port = System.getProperty("http.port");
        if (port == null) {
            port = getConnectorAttribute("WebServer", "port");
        }
        if (port == null) {
            port = getSetting("http.port");
        }
        return Integer.parseInt(port == null ? "8080" : port.trim());
    }

    /**
     * True when no server answers on this machine's HTTP port (getHttpPort), so the tools that must
     * not run beside a running server may go on; false when the port accepts a connection.
     */
    public static boolean checkShutdownListenerPort() {
        int port = getHttpPort();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("localhost", port), 2000);
            LOGGER.log(Level.INFO, "A server is listening on port {0}", port);
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * The program's classes and libraries are all on the class path of this build; what a
     * standalone tool still needs loaded before it opens connections is the JDBC driver.
     */
    public static void LoadJars() {
        try {
            Class.forName("org.postgresql.Driver");
        } catch (ClassNotFoundException e) {
            LOGGER.log(Level.SEVERE, "The PostgreSQL JDBC driver is not on the class path", e);
        }
    }

    private static Tomcat tomcat;

    private static final List<Service> SERVICES = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        start();
        Runtime.getRuntime().addShutdownHook(new Thread(Starter::stop));
        tomcat.getServer().await();
    }

    /**
     * Starts the program: the log file and folders under the home folder, the tables of schema.sql,
     * the task engine, embedded Tomcat serving src/main/webapp (of the working directory) on the
     * HTTP port (getHttpPort) and, when the SSL connector of conf/server.xml is enabled, on its HTTPS
     * port, then create and start of each class named in services.
     */
    public static synchronized void start() throws Exception {
        File home = new File(getSetting("home.dir") == null ? "." : getSetting("home.dir")).getCanonicalFile();
        System.setProperty("server.home", home.getPath());
        System.setProperty("product.home", home.getPath());
        System.setProperty("server.dir", home.getPath());
        System.setProperty("SERVER_HOME", home.getPath());
        System.setProperty("org.apache.catalina.authenticator.Constants.SSO_SESSION_COOKIE_NAME", "JSESSIONIDSSO");
        // the program's log in <home>/logs, the folder that the support job zips
        LoggerUtil.initLog("serverout");
        // the host's handler of uncaught exceptions (the o365 module, integrated, leaves it to the host)
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> LOGGER.log(Level.SEVERE, "Uncaught exception in thread " + thread.getName(), e));
        // folders the code writes into without making them (the MDM certificate request)
        new File(home, "MPM" + File.separator + "Certificates").mkdirs();
        // the record that the product has been started on this home (read by the backup precheck, BackupAPI)
        File startRecord = new File(home, "lib" + File.separator + "petinfo.dat");
        startRecord.getParentFile().mkdirs();
        if (!startRecord.isFile()) {
            java.nio.file.Files.writeString(startRecord.toPath(), "firstStart=" + System.currentTimeMillis() + "\n");
        }
        // the Microsoft 365 stand-in, answering from the tenant data file that cloud.tenant.file names under the home folder
        if (getSetting("cloud.tenant.file") != null) {
            com.calvodex.cloud.CloudStandIn.start(new File(home, getSetting("cloud.tenant.file")));
        }
        createTables();
        // the Active Directory domain controller stand-in, when the settings name a domain's LDIF
        com.calvodex.winhost.DomainController.startFromSettings(home, getSetting("ad.ldif"), getSetting("ad.ldap.port"));
        // the Hyper-V host stand-ins answer the status check's probe
        com.calvodex.winhost.HyperVHost.listenAll();
        Scheduler.startScheduler();
        tomcat = new Tomcat();
        tomcat.setBaseDir(new File(home, "target/tomcat").getPath());
        tomcat.setPort(getHttpPort());
        // with SSL on (web.xml CONFIDENTIAL), HTTP requests are sent to server.xml's redirectPort
        String redirectPort = getConnectorAttribute("WebServer", "redirectPort");
        if (redirectPort != null && !redirectPort.isEmpty()) {
            tomcat.getConnector().setRedirectPort(Integer.parseInt(redirectPort));
        }
        tomcat.getConnector();
        addHttpsConnector(home);
        Context context = tomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath());
        StandardJarScanner scanner = (StandardJarScanner) context.getJarScanner();
        scanner.setScanClassPath(false);
        scanner.setScanManifest(false);
        context.setAllowCasualMultipartParsing(true);
        tomcat.start();
        recordProductAddress();
        String names = getSetting("services");
        for (String name : names == null ? new String[0] : names.split(",")) {
            if (name.isBlank()) {
                continue;
            }
            try {
                Service service = (Service) Class.forName(name.trim()).getDeclaredConstructor().newInstance();
                service.create(null);
                service.start();
                SERVICES.add(service);
            } catch (ClassNotFoundException e) {
                LOGGER.log(Level.WARNING, "The service {0} is not in the build", name.trim());
            }
        }
        LOGGER.log(Level.INFO, "Serving HTTP on port {0}", tomcat.getConnector().getLocalPort());
    }

    /**
     * Adds the HTTPS connector when the SSL connector of conf/server.xml has SSLEnabled true, with
     * its port and keystore (a relative keystoreFile is under the home folder). What the connector
     * does not name comes from conf/keystore.properties (KEYSTORE_FILE, KEYSTORE_TYPE), and the
     * password macro ${ads.keystore.pass} (or no password) from its encrypted KEYSTORE_PASS.
     */
    private static void addHttpsConnector(File home) throws IOException {
        if (!"true".equalsIgnoreCase(getConnectorAttribute("SSL", "SSLEnabled"))) {
            return;
        }
        Properties keystore = new Properties();
        File keystoreProperties = new File(home, "conf" + File.separator + "keystore.properties");
        if (keystoreProperties.isFile()) {
            try (InputStream in = new FileInputStream(keystoreProperties)) {
                keystore.load(in);
            }
        }
        String keystoreFile = getConnectorAttribute("SSL", "keystoreFile");
        String keystoreType = getConnectorAttribute("SSL", "keystoreType");
        String keystorePass = getConnectorAttribute("SSL", "keystorePass");
        if (keystoreFile == null || keystoreFile.isEmpty()) {
            keystoreFile = keystore.getProperty("KEYSTORE_FILE");
            keystoreType = keystore.getProperty("KEYSTORE_TYPE");
            keystorePass = null;
        }
        if ((keystorePass == null || "${ads.keystore.pass}".equals(keystorePass)) && keystore.getProperty("KEYSTORE_PASS") != null) {
            keystorePass = AuthUtil.decryptString(keystore.getProperty("KEYSTORE_PASS"));
        }
        if (keystoreFile == null) {
            LOGGER.log(Level.WARNING, "The SSL connector of conf/server.xml is enabled but no keystore is set: no HTTPS");
            return;
        }
        Connector https = new Connector("HTTP/1.1");
        https.setPort(Integer.parseInt(getConnectorAttribute("SSL", "port")));
        https.setSecure(true);
        https.setScheme("https");
        https.setProperty("SSLEnabled", "true");
        https.setProperty("keystoreFile", new File(keystoreFile).isAbsolute() ? keystoreFile : new File(home, keystoreFile).getPath());
        https.setProperty("keystorePass", keystorePass);
        https.setProperty("keystoreType", keystoreType == null || keystoreType.isEmpty() ? "JKS" : keystoreType);
        // the JVM's trust store (run.sh names it relative to the working folder), which Tomcat would
        // otherwise look for under its base folder
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        if (trustStore != null) {
            https.setProperty("truststoreFile", new File(trustStore).getAbsolutePath());
        }
        String clientAuth = getConnectorAttribute("SSL", "clientAuth");
        https.setProperty("clientAuth", clientAuth == null ? "false" : clientAuth);
        tomcat.getService().addConnector(https);
        LOGGER.log(Level.INFO, "Serving HTTPS on port {0}", https.getPort());
    }

    /**
     * The products that this program serves (the ADSProductDetails rows with host localhost, as
     * schema.sql gives them) are reached on the port it runs on: the HTTPS port when that is on.
     */
    private static void recordProductAddress() throws Exception {
        Connector https = null;
        for (Connector connector : tomcat.getService().findConnectors()) {
            https = connector.getSecure() ? connector : https;
        }
        try (Connection c = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = c.prepareStatement("UPDATE \"adsproductdetails\" SET \"protocol\" = ?, \"port\" = ? WHERE \"host\" = ?")) {
            ps.setString(1, https != null ? "https" : "http");
            ps.setInt(2, https != null ? https.getPort() : tomcat.getConnector().getLocalPort());
            ps.setString(3, "localhost");
            ps.executeUpdate();
        }
    }

    /** Stops the services, Tomcat and the task engine. */
    public static synchronized void stop() {
        for (Service service : SERVICES) {
            try {
                service.stop();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Cannot stop " + service.getClass().getName(), e);
            }
        }
        SERVICES.clear();
        try {
            if (tomcat != null) {
                tomcat.stop();
                tomcat.destroy();
                tomcat = null;
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot stop Tomcat", e);
        }
        Scheduler.stopScheduler();
        com.calvodex.winhost.DomainController.stop();
        com.calvodex.cloud.CloudStandIn.stop();
    }

    /** Runs schema.sql (it runs again safely); a database that had no tables is a cold start. */
    private static void createTables() throws Exception {
        String sql;
        try (InputStream in = Starter.class.getClassLoader().getResourceAsStream("schema.sql")) {
            sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
            boolean existed;
            try (ResultSet rs = st.executeQuery("SELECT to_regclass('\"aaalogin\"') IS NOT NULL")) {
                existed = rs.next() && rs.getBoolean(1);
            }
            st.execute(sql);
            PersistenceInitializer.setColdStart(!existed);
        }
    }
}
