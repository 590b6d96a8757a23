// Stand-in helper of the application framework's database adapter (not served by any registry): the
// connection settings db.url, db.user and db.password, read from a system property of that name or else
// from server.properties on the class path.
package com.adventnet.db.adapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

final class DBSettings {

    private static final Logger LOGGER = Logger.getLogger(DBSettings.class.getName());

    private static Properties fileSettings;

    private DBSettings() {
    }

    static String get(String key) {
        String value = System.getProperty(key);
        if (value != null) {
            return value;
        }
        return load().getProperty(key);
    }

    private static synchronized Properties load() {
        if (fileSettings == null) {
            Properties properties = new Properties();
            try (InputStream in = DBSettings.class.getClassLoader().getResourceAsStream("server.properties")) {
                if (in != null) {
                    properties.load(in);
                } else {
                    LOGGER.log(Level.WARNING, "server.properties is not on the class path");
                }
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Cannot read server.properties", e);
            }
            fileSettings = properties;
        }
        return fileSettings;
    }
}
