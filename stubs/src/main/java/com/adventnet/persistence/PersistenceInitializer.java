// Stand-in for the application framework's PersistenceInitializer (not served by any registry):
// the persistence layer's settings. The database ones come from the host's settings (server.properties,
// conf/database_params.conf, -D); others from the configuration file
// ${server.home}/conf/Persistence/persistence-configurations.xml when it exists. Whether this
// start created the database (a cold start) is told by the host that creates the tables.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.Starter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class PersistenceInitializer {

    private static final Logger LOGGER = Logger.getLogger(PersistenceInitializer.class.getName());

    private static volatile Map<String, String> configurations;
    private static volatile boolean coldStart;

    private PersistenceInitializer() {
    }

    /** (Re)reads the configuration file. */
    public static synchronized void loadPersistenceConfigurations() {
        Map<String, String> m = new HashMap<>();
        m.put("DBName", "postgres");
        m.put("DSAdapter", "postgres");
        m.put("StartDBServer", "false");
        String home = System.getProperty("server.home");
        File file = new File(home == null ? "." : home, "conf/Persistence/persistence-configurations.xml");
        if (file.isFile()) {
            try {
                ConfigurationParser p = new ConfigurationParser(file.getPath());
                for (String key : new String[] {"DBName", "DSAdapter", "StartDBServer"}) {
                    String v = p.getConfigurationValue(key);
                    if (v != null && !v.isEmpty()) {
                        m.put(key, v);
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Cannot read " + file, e);
            }
        }
        configurations = m;
    }

    /** The named setting (DBName, DSAdapter, StartDBServer), or null. */
    public static String getConfigurationValue(String name) {
        if (configurations == null) {
            loadPersistenceConfigurations();
        }
        return configurations.get(name);
    }

    /** The connection settings: url, username, password and driver. */
    public static Properties getDefaultDBProps() {
        Properties p = new Properties();
        p.setProperty("url", RelationalAPI.getInstance().getDatabaseURL());
        String user = Starter.getSetting("db.user");
        String password = Starter.getSetting("db.password");
        if (user != null) {
            p.setProperty("username", user);
        }
        if (password != null) {
            p.setProperty("password", password);
        }
        p.setProperty("driver", "org.postgresql.Driver");
        return p;
    }

    /** Whether this start created the database's tables. */
    public static boolean isColdStart() {
        return coldStart;
    }

    /** Told by the host after it created (true) or found (false) the tables. */
    public static void setColdStart(boolean created) {
        coldStart = created;
    }
}
