package com.calvodex.ads.startup.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads and writes the server's settings files (conf/product_detail.conf under server.home holds
 * HOST, PORT, PROTOCOL, CONTEXT and the like of this installation).
 */
public class StartupUtil {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /** The properties of the file; empty when it does not exist or cannot be read. */
    public static Properties getProperties(String fileName) {
        Properties props = new Properties();
        File file = new File(fileName);
        if (!file.isFile()) {
            return props;
        }
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "StartupUtil.getProperties " + fileName + ": " + e);
        }
        return props;
    }

    /** Writes the properties to the file, creating its folder when needed. */
    public static void storeProperties(Properties props, String fileName) throws IOException {
        File file = new File(fileName);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        }
    }

    /**
     * A value of the product details file (fileName, or conf/product_detail.conf under
     * server.home when null); null when it has no such key.
     */
    public static String getProductDetails(String key, String fileName) {
        if (fileName == null) {
            fileName = System.getProperty("server.home", System.getProperty("user.dir")) + File.separator + "conf" + File.separator + "product_detail.conf";
        }
        return getProperties(fileName).getProperty(key);
    }

    /** The public (virtual) IP configured for high availability; null when none is configured. */
    public static String getPublicIp() {
        try {
            DataObject dataObject = DataAccess.get("ADSHAConfiguration", (Criteria) null);
            Iterator<Row> rows = dataObject.getRows("ADSHAConfiguration");
            while (rows.hasNext()) {
                Object publicIp = rows.next().get("PUBLIC_IP");
                if (publicIp != null && !publicIp.toString().isEmpty()) {
                    return publicIp.toString();
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "StartupUtil.getPublicIp: " + e);
        }
        return null;
    }
}
