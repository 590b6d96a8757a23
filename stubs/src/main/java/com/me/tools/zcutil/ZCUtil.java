// Stand-in for the maker's usage-tracking library (com.me.tools.zcutil, not served by any registry): customer
// registration with the maker's servers. Nothing is sent: a registration is kept in memory with the other records
// (see METrack) and no customer id is issued.
package com.me.tools.zcutil;

import java.util.Properties;
import java.util.logging.Logger;

public class ZCUtil {

    private static final Logger LOGGER = Logger.getLogger(ZCUtil.class.getName());

    public ZCUtil() {
    }

    /** True while the tracking configuration holds no customer id. */
    public boolean isNewCustomer() {
        return METrack.getCustomerID() == null;
    }

    /** The customer id this installation is registered under; null when it has none. */
    public String getCreatorId() {
        return METrack.getCustomerID();
    }

    /** The tracking configuration (application name, form names, customer id, ...). */
    public Properties getConfValue() {
        return METrack.readConf();
    }

    /** The details of this installation that a registration carries. */
    public Properties getCustomerDetails() {
        Properties details = new Properties();
        String product = METrack.getProductName();
        if (product != null) {
            details.setProperty("product", product);
        }
        details.setProperty("os.name", System.getProperty("os.name"));
        details.setProperty("os.arch", System.getProperty("os.arch"));
        details.setProperty("java.version", System.getProperty("java.version"));
        return details;
    }

    /**
     * Registers a customer: the details are kept locally under the form "customer"; nothing is sent, so no
     * customer id comes back and null is returned.
     */
    public String addNewCustomer(Properties details, String appName, String formName, Properties proxySettings) {
        Properties record = new Properties();
        if (details != null) {
            record.putAll(details);
        }
        if (appName != null) {
            record.setProperty("appname", appName);
        }
        if (formName != null) {
            record.setProperty("dataform", formName);
        }
        METrack.keep("customer", record);
        LOGGER.info("Customer registration kept locally; no customer id is issued");
        return null;
    }
}
