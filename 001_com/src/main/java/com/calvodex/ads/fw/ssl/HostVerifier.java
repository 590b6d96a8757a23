package com.calvodex.ads.fw.ssl;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;

/**
 * Host name checks for the product's HTTPS connections: a host passes when the default check
 * passes, when the peer certificate's common or alternative names match it, or when it is an
 * address of this machine (products installed together call each other by local names).
 */
public class HostVerifier implements HostnameVerifier {

    private static Logger out = Logger.getLogger("ADSLogger");

    @Override
    public boolean verify(String hostname, SSLSession session) {
        if (HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) {
            return true;
        }
        try {
            Certificate[] peer = session.getPeerCertificates();
            if (peer.length > 0 && peer[0] instanceof X509Certificate && matches((X509Certificate) peer[0], hostname)) {
                return true;
            }
        } catch (Exception e) {
            out.log(Level.FINE, " ", e);
        }
        return isLocalHost(hostname);
    }

    static boolean matches(X509Certificate cert, String hostname) throws Exception {
        if (CertificateUtil.matchesHost(CertificateUtil.getCNFromCertificate(cert), hostname)) {
            return true;
        }
        JSONArray sans = CertificateUtil.getSubjectAlternativeNames(cert);
        for (int i = 0; i < sans.length(); i++) {
            if (CertificateUtil.matchesHost(sans.getString(i), hostname)) {
                return true;
            }
        }
        return false;
    }

    static boolean isLocalHost(String hostname) {
        try {
            for (InetAddress address : InetAddress.getAllByName(hostname)) {
                if (address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null) {
                    return true;
                }
            }
        } catch (Exception e) {
            out.log(Level.FINE, " ", e);
        }
        return false;
    }

    /**
     * The name other products should use to reach this server: for HTTPS the first of the host's
     * names (given name, fully qualified name, the names of its addresses) that the server's
     * certificate covers; otherwise (or when none is covered) the fully qualified name.
     */
    public static String getValidHostName(String protocol, String host, Integer port, String context) {
        Set<String> candidates = new LinkedHashSet<String>();
        candidates.add(host);
        try {
            InetAddress address = InetAddress.getByName(host);
            candidates.add(address.getCanonicalHostName());
            for (InetAddress a : InetAddress.getAllByName(address.getCanonicalHostName())) {
                candidates.add(a.getCanonicalHostName());
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Host " + host + " not resolved: " + e.getMessage());
        }
        List<String> names = new ArrayList<String>(candidates);
        if ("HTTPS".equalsIgnoreCase(protocol)) {
            Certificate primary = CertificateUtil.getPrimaryCertificate();
            if (primary instanceof X509Certificate) {
                for (String name : names) {
                    try {
                        if (matches((X509Certificate) primary, name)) {
                            return name;
                        }
                    } catch (Exception e) {
                        out.log(Level.FINE, " ", e);
                    }
                }
            }
        }
        return names.size() > 1 ? names.get(1) : host;
    }
}
