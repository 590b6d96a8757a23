package com.calvodex.ads.fw.discovery.ad.domain;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads a domain's details from Active Directory through the native library: given DOMAIN_NAME
 * (and USER_NAME, PASSWORD, DOMAIN_CONTROLLER_LIST when it authenticates), it returns them with
 * the domain's DNS and flat names, naming contexts, functional level, forest, domain controllers
 * and ERROR (an ADSADErrorHandler). A product subclass may post-process the result.
 */
public class DomainNativeImpl {

    private static Logger logger = Logger.getLogger("ADSLogger");

    static {
        try {
            System.loadLibrary("ADSDomainDiscovery");
        } catch (UnsatisfiedLinkError | SecurityException e) {
            logger.log(Level.SEVERE, "DomainNativeImpl: native library could not be loaded, domain details can not be read from Active Directory: " + e);
        }
    }

    public native Properties getDomainDetails(Properties domainDetails) throws Exception;
}
