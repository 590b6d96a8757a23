// Stand-in for the application framework's licence-file library (com.adventnet.tools.prevalent, not served by any
// registry): the licence state of the running product. This build holds no licence key, so no licence is ever
// verified: the state reads as "no valid licence" (no user type, no licensee, no licensed modules, no evaluation
// days left) and every invoke validation refuses. Callers then take their free / unlicensed path.
package com.adventnet.tools.prevalent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Wield {

    private static final Logger LOGGER = Logger.getLogger(Wield.class.getName());

    private static Wield instance;

    private String productName;

    private Wield() {
        reloadXmlFile();
    }

    public static synchronized Wield getInstance() {
        if (instance == null) {
            instance = new Wield();
        }
        return instance;
    }

    /**
     * Re-reads the installation: the product name from conf/product.conf, and the presence of the installed licence
     * file, which stays unverified.
     */
    public synchronized void reloadXmlFile() {
        productName = readProductName();
        File licence = new File(LUtil.getDir() + File.separator + LUtil.getLicenseDir() + File.separator + "AdventNetLicense.xml");
        LOGGER.info("Licence file " + licence + (licence.isFile() ? " present" : " absent") + "; no licence is verified in this build");
    }

    /** Validates the licence for a component before it is used. Always false: there is no verified licence. */
    public boolean validateInvoke(String component) {
        LOGGER.warning("No valid licence for " + component);
        return false;
    }

    /** The product this installation is, from the "product.name" key of conf/product.conf; null when unknown. */
    public synchronized String getProductName() {
        return productName;
    }

    /** The licence user type ("R", "T", "F" in a verified licence); null: there is none. */
    public String getUserType() {
        return null;
    }

    /** The licence edition text of a verified licence; null: there is none. */
    public String getLicenseTypeString() {
        return null;
    }

    /** The licensee of a verified licence; null: there is none. */
    public String getCompanyName() {
        return null;
    }

    /** The evaluation expiry date ("yyyy MM dd" or "never"); empty: no licence grants a date. */
    public String getEvaluationExpiryDate() {
        return "";
    }

    /** The evaluation days left; -1: none are left, the way callers read an expired licence. */
    public Long getEvaluationDays() {
        return -1L;
    }

    /** The maintenance (AMS) expiry date ("yyyy-MM-dd"); null: no licence grants one. */
    public String getAMSExpiry() {
        return null;
    }

    /** The names of the licensed modules; empty: no module is licensed. */
    public ArrayList<String> getAllModules() {
        return new ArrayList<String>();
    }

    /** The properties of a licensed module; null: the module is not licensed. */
    public Properties getModuleProperties(String module) {
        return null;
    }

    private static String readProductName() {
        File conf = new File(LUtil.getDir() + File.separator + "conf" + File.separator + "product.conf");
        if (!conf.isFile()) {
            return null;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(conf)) {
            props.load(in);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Cannot read " + conf, e);
            return null;
        }
        return props.getProperty("product.name");
    }
}
