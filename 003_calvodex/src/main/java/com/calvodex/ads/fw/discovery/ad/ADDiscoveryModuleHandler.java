package com.calvodex.ads.fw.discovery.ad;

import com.calvodex.ads.fw.discovery.ad.domain.DomainNativeImpl;
import com.calvodex.ads.fw.domain.ADSDomainHandler;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Adds or refreshes a domain: its details are read from Active Directory, then the domain is
 * stored, as a new domain when it is not configured yet.
 */
public class ADDiscoveryModuleHandler {

    private static Logger logger = Logger.getLogger("ADSLogger");

    public static void updateDomainModules(Properties prop) throws Exception {
        Properties domainDetails;
        try {
            domainDetails = new DomainNativeImpl().getDomainDetails(prop);
        } catch (UnsatisfiedLinkError e) {
            logger.log(Level.SEVERE, "ADDiscoveryModuleHandler.updateDomainModules: Active Directory is not reachable from this server: " + e);
            throw new Exception("ads.domain_settings.error.native_library_not_available", e);
        }
        if (domainDetails == null) {
            domainDetails = prop;
        }
        if (ADSDomainHandler.checkDomainExists(domainDetails.getProperty("DOMAIN_NAME"))) {
            ADSDomainHandler.updateDomainDetails(domainDetails);
        } else {
            new ADSDomainHandler().addDetails(domainDetails);
        }
    }
}
