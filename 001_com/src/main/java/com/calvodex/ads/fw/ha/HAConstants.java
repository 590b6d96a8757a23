package com.calvodex.ads.fw.ha;

import java.io.File;

/**
 * Files of the product installation that the high-availability (failover) set-up reads and
 * changes, relative to the product home, and the product home itself (set by the caller when the
 * server is not running, e.g. in the HA removal tool).
 */
public class HAConstants {

    /** Failover service settings of this node: ha.server (MASTER or SLAVE), public IP, poll port. */
    public static final String HA_FOS = "conf" + File.separator + "fos.conf";

    /** Module start/stop processors; HA is installed when it lists the FOS processor. */
    public static final String HA_MSSP = "conf" + File.separator + "module-startstop-processors.xml";

    /** Database connection parameters shared by both nodes. */
    public static final String HA_DB_PARAMS = "conf" + File.separator + "database_params.conf";

    /** Persistence configuration (StartDBServer). */
    public static final String HA_PERSIST_CONF = "conf" + File.separator + "Persistence" + File.separator + "persistence-configurations.xml";

    /** Service wrapper configuration, which holds the public IP the service binds to. */
    public static final String HA_WRAPPER_CONF = "conf" + File.separator + "wrapper.conf";

    private static String productHome = System.getProperty("server.home");

    public static void setProductHome(String home) {
        productHome = home;
    }

    public static String getProductHome() {
        return productHome != null ? productHome : System.getProperty("server.home", ".");
    }

    public static String getFilePath(String relativePath) {
        return getProductHome() + File.separator + relativePath;
    }
}
