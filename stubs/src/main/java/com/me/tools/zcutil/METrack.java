// Stand-in for the maker's usage-tracking library (com.me.tools.zcutil, not served by any registry), which sends
// usage records to the maker's servers. This stand-in sends nothing anywhere: it keeps the records the product
// hands it in memory (a bounded number per form), honours enable/disable, and reads the customer id from the
// tracking configuration file when one is there.
package com.me.tools.zcutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class METrack implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(METrack.class.getName());

    /** Records kept per form; older ones are dropped beyond this. */
    private static final int MAX_RECORDS_PER_FORM = 1000;

    static final String CONF_FILE = "ZohoCreator.properties";

    private static final Object LOCK = new Object();
    private static final Map<String, Deque<Properties>> KEPT = new LinkedHashMap<String, Deque<Properties>>();

    private static String confDir;
    private static String homeDir;
    private static String appName;
    private static String productName;
    private static ZCDataHandler dataHandler;
    private static boolean enabled = true;
    private static ZCUtil zcUtil;

    private final boolean scheduleUploads;

    public METrack(String confDir, String homeDir, String appName, ZCDataHandler dataHandler) {
        this(confDir, homeDir, appName, dataHandler, null, false, null, null);
    }

    /**
     * @param customerDetails details of this installation for a customer registration, kept with the records
     * @param scheduleUploads whether {@link #run()} runs the data handler's upload once
     * @param proxySettings the proxy the real tracker would send through; unused, nothing is sent
     */
    public METrack(String confDir, String homeDir, String appName, ZCDataHandler dataHandler, Properties customerDetails,
            boolean scheduleUploads, Properties proxySettings, String productName) {
        synchronized (LOCK) {
            METrack.confDir = confDir;
            METrack.homeDir = homeDir;
            METrack.appName = appName;
            METrack.dataHandler = dataHandler;
            if (productName != null) {
                METrack.productName = productName;
            }
            METrack.zcUtil = new ZCUtil();
            this.scheduleUploads = scheduleUploads;
        }
        if (customerDetails != null) {
            keep("customer", customerDetails);
        }
    }

    /** Starts the tracker: nothing is sent; the data handler, if any, is run once when uploads are scheduled. */
    @Override
    public void run() {
        LOGGER.info("Usage tracking started for " + appName + " (" + homeDir + "); records are kept locally, nothing is sent");
        if (scheduleUploads) {
            ZCScheduler();
        }
    }

    /** Runs the data handler's upload now, when tracking is enabled and a handler was given. */
    public static void ZCScheduler() {
        ZCDataHandler handler;
        synchronized (LOCK) {
            handler = enabled ? dataHandler : null;
        }
        if (handler != null) {
            try {
                handler.uploadData();
            } catch (RuntimeException e) {
                LOGGER.log(Level.INFO, "Usage data collection failed", e);
            }
        }
    }

    public static void ZCScheduler(Properties proxySettings) {
        ZCScheduler();
    }

    /** Keeps one record of a form. Returns "failure" when tracking is disabled (nothing kept), else "success". */
    public static String updateRecord(Properties record, String formName, Properties proxySettings) {
        if (!isEnable()) {
            return "failure";
        }
        if (record != null) {
            keep(formName, record);
        }
        return "success";
    }

    /** Keeps the records of every form of the given data. Returns "failure" when tracking is disabled. */
    public static String updateMultiFormdData(ApplicationData data, Properties proxySettings) {
        if (!isEnable()) {
            return "failure";
        }
        int count = 0;
        if (data != null) {
            for (Map.Entry<String, List<Properties>> e : data.getRecords().entrySet()) {
                for (Properties record : e.getValue()) {
                    keep(e.getKey(), record);
                    count++;
                }
            }
        }
        return "success: " + count + " record(s) kept locally";
    }

    /** The records kept for a form, oldest first. */
    public static List<Properties> getRecords(String formName) {
        synchronized (LOCK) {
            Deque<Properties> records = KEPT.get(formName);
            return records == null ? new ArrayList<Properties>() : new ArrayList<Properties>(records);
        }
    }

    /** The customer id stored under "ID" in the tracking configuration file; null when there is none. */
    public static String getCustomerID() {
        return readConf().getProperty("ID");
    }

    /** The tracking configuration folder given at construction, else server.home/conf. */
    public static String getConfDir() {
        synchronized (LOCK) {
            if (confDir != null) {
                return confDir;
            }
        }
        String home = System.getProperty("server.home", System.getProperty("user.dir"));
        return home + File.separator + "conf";
    }

    public static ZCUtil getZCUtil() {
        synchronized (LOCK) {
            if (zcUtil == null) {
                zcUtil = new ZCUtil();
            }
            return zcUtil;
        }
    }

    public static boolean isEnable() {
        synchronized (LOCK) {
            return enabled;
        }
    }

    public static void enable() {
        synchronized (LOCK) {
            enabled = true;
        }
        LOGGER.info("Usage tracking enabled");
    }

    public static void disable() {
        synchronized (LOCK) {
            enabled = false;
        }
        LOGGER.info("Usage tracking disabled");
    }

    public static void shutdown() {
        int kept = 0;
        synchronized (LOCK) {
            for (Deque<Properties> records : KEPT.values()) {
                kept += records.size();
            }
        }
        LOGGER.info("Usage tracking stopped; " + kept + " record(s) kept locally, none sent");
    }

    public static void shutdown(Properties proxySettings) {
        shutdown();
    }

    static String getProductName() {
        synchronized (LOCK) {
            return productName;
        }
    }

    static void keep(String formName, Properties record) {
        synchronized (LOCK) {
            Deque<Properties> records = KEPT.computeIfAbsent(String.valueOf(formName), k -> new ArrayDeque<Properties>());
            records.addLast((Properties) record.clone());
            while (records.size() > MAX_RECORDS_PER_FORM) {
                records.removeFirst();
            }
        }
    }

    /** The tracking configuration file's properties; empty when it is absent or unreadable. */
    static Properties readConf() {
        Properties props = new Properties();
        File file = new File(getConfDir(), CONF_FILE);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Cannot read " + file, e);
            }
        }
        return props;
    }
}
