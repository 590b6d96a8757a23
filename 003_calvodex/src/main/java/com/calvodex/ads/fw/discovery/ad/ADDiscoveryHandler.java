package com.calvodex.ads.fw.discovery.ad;

import com.calvodex.ads.fw.jni.ADSNativeHandler;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Finds the domain controllers of a domain (DNS lookup of the domain's DCs in the native
 * library).
 */
public class ADDiscoveryHandler {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * One Properties per domain controller (NAME and/or DNSNAME); empty when none can be found or
     * the native library is absent.
     */
    public static JSONArray getDCNames(String domainName) {
        JSONArray dcNames = new JSONArray();
        try {
            ArrayList<Properties> dcList = ADSNativeHandler.GetDCName(domainName);
            if (dcList != null) {
                for (Properties dc : dcList) {
                    dcNames.put(dc);
                }
            }
        } catch (Exception | UnsatisfiedLinkError e) {
            logger.log(Level.SEVERE, "ADDiscoveryHandler.getDCNames " + domainName + " : " + e);
        }
        return dcNames;
    }
}
