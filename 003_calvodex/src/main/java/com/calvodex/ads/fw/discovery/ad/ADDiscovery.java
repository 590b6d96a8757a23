/*
 * Looks up the domain of the machine the server runs on and, when that domain is not stored yet,
 * has it added with its domain controllers. The name comes from the USERDNSDOMAIN environment
 * variable and the controllers from the native lookup. ADDiscoveryModuleHandler then reads the
 * remaining details and stores them. The callback runs from the finally block, whether discovery
 * succeeded, was skipped or failed.
 */
package com.calvodex.ads.fw.discovery.ad;

import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.util.ADSCallBack;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Discovers the domain this server belongs to (USERDNSDOMAIN of a Windows domain member) and adds
 * it, with its domain controllers, when it is not configured yet; the callback runs at the end in
 * every case.
 */
public class ADDiscovery {

    private static Logger logger = Logger.getLogger("ADSLogger");

    public static void startDomainDiscovery(ADSCallBack callBack) {
        try {
            String domainName = System.getenv("USERDNSDOMAIN");
            if (domainName == null || domainName.isEmpty()) {
                logger.log(Level.INFO, "ADDiscovery: this server is not a member of a domain, nothing to discover");
            } else if (ADSDomainHandler.checkDomainExists(domainName)) {
                logger.log(Level.INFO, "ADDiscovery: domain {0} is already configured", domainName);
            } else {
                ArrayList<String> dcList = new ArrayList<String>();
                // Each controller is named by its DNS name when the native result has one,
                // otherwise by its plain NAME.
                for (Properties dc : ADSNativeHandler.GetDCName(domainName)) {
                    dcList.add(dc.getProperty("DNSNAME", dc.getProperty("NAME")));
                }
                Properties prop = new Properties();
                // Lower-cased so the stored DOMAIN_NAME has one form, whatever case the
                // environment gives.
                prop.put("DOMAIN_NAME", domainName.toLowerCase());
                prop.put("DOMAIN_CONTROLLER_LIST", dcList);
                // "false" means no credential row is stored for the discovered domain.
                prop.put("IS_AUTHENTICATION_REQUIRED", "false");
                ADDiscoveryModuleHandler.updateDomainModules(prop);
            }
        } catch (Exception | UnsatisfiedLinkError e) {
            logger.log(Level.SEVERE, "ADDiscovery.startDomainDiscovery : " + e);
        } finally {
            if (callBack != null) {
                callBack.callBackMethod();
            }
        }
    }
}
