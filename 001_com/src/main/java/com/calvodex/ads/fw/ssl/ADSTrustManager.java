/*
 * Wraps the product's trust manager given to the constructor, and builds the runtime's default
 * trust manager once at construction. Each client or server check asks the product manager first
 * and asks the runtime manager only when that one throws. If the runtime manager also refuses, or
 * was never found, the product manager's exception is rethrown. The accepted issuers are the two
 * managers' lists joined.
 */
package com.calvodex.ads.fw.ssl;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a peer that the product's own trust store trusts, or else one that the Java runtime's
 * default trust store (cacerts) trusts. Certificates the product imported and public CAs are
 * thus both accepted; anything else is refused with the product trust store's error.
 */
public class ADSTrustManager implements X509TrustManager {

    private static Logger logger = Logger.getLogger("ADSLogger");

    private final X509TrustManager productTrustManager;
    /**
     * Null when the runtime's default trust manager could not be found, so checks then rest on the
     * product trust manager alone.
     */
    private final X509TrustManager systemTrustManager;

    public ADSTrustManager(X509TrustManager productTrustManager) {
        this.productTrustManager = productTrustManager;
        this.systemTrustManager = getSystemTrustManager();
    }

    private static X509TrustManager getSystemTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the runtime's default trust store.
            tmf.init((KeyStore) null);
            // Returns the first X509 trust manager found; null when there is none or when the
            // factory throws.
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "No system trust manager", e);
        }
        return null;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            productTrustManager.checkClientTrusted(chain, authType);
        } catch (CertificateException e) {
            if (systemTrustManager == null) {
                throw e;
            }
            try {
                systemTrustManager.checkClientTrusted(chain, authType);
            } catch (CertificateException ignored) {
                // The product manager's error is rethrown rather than the runtime's, so callers
                // always see the product trust store's message.
                throw e;
            }
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            productTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            if (systemTrustManager == null) {
                throw e;
            }
            try {
                systemTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException ignored) {
                // Logs the subject of the leaf certificate, or "none" for an empty or null chain.
                logger.log(Level.INFO, "Untrusted server certificate: " + (chain != null && chain.length > 0 ? chain[0].getSubjectX500Principal() : "none"));
                throw e;
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        List<X509Certificate> issuers = new ArrayList<X509Certificate>();
        // The product trust manager is used without a null check, so the constructor's argument
        // must not be null.
        for (X509Certificate c : productTrustManager.getAcceptedIssuers()) {
            issuers.add(c);
        }
        if (systemTrustManager != null) {
            for (X509Certificate c : systemTrustManager.getAcceptedIssuers()) {
                issuers.add(c);
            }
        }
        // Issuers held by both stores are not removed, so such an issuer appears twice.
        return issuers.toArray(new X509Certificate[0]);
    }
}
