// Stand-in for the application framework's Starter (not served by any registry): the host that
// starts the program. Here it reads the settings file and answers the standalone tools' questions
// (is the server running, load the database driver).
package com.adventnet.mfw;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Starter {

    private static final Logger LOGGER = Logger.getLogger(Starter.class.getName());

    private static final String SETTINGS_FILE = "server.properties";

    private static Properties settings;

    /**
     * A setting of the host: the system property of that name when set, otherwise the value in
     * server.properties on the class path, otherwise null.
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
            settings = props;
        }
        return settings;
    }

    /**
     * True when no server answers on this machine's HTTP port (http.port), so the tools that must
     * not run beside a running server may go on; false when the port accepts a connection.
     */
    public static boolean checkShutdownListenerPort() {
        int port = Integer.parseInt(getSetting("http.port") == null ? "8080" : getSetting("http.port").trim());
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
}
