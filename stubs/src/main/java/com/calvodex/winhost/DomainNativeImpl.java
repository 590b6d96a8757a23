package com.calvodex.winhost;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.calvodex.ads.fw.discovery.ad.domain.*;

/** Stands in for DomainNativeImpl's native library: TODO. */
public final class DomainNativeImpl {

    private DomainNativeImpl() {
    }

    public static Properties getDomainDetails(Properties domainDetails) throws Exception {
        return null; // TODO
    }
}
