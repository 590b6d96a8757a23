package com.calvodex.winhost;

import com.calvodex.ads.fw.ldap.ad.ADSADException;
import java.util.Properties;

/** Stands in for the Windows library ADSDomainDiscovery (DomainNativeImpl.getDomainDetails): the domain from Directory. */
public final class DomainNativeImpl {

    private DomainNativeImpl() {
    }

    public static Properties getDomainDetails(Properties domainDetails) throws ADSADException {
        return ADSNativeHandler.getDomainDetails(domainDetails);
    }
}
