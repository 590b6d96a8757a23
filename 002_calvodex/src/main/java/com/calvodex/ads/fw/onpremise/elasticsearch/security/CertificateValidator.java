package com.calvodex.ads.fw.onpremise.elasticsearch.security;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.logging.Logger;

/**
 * Checks a certificate generated for the Elasticsearch transport security against the root CA that
 * signed it, so that a faulty certificate is not written into a node's configuration.
 */
public class CertificateValidator {

    private static Logger logger = Logger.getLogger("ESLogger");

    private static final String SERVER_AUTH = "1.3.6.1.5.5.7.3.1";
    private static final String CLIENT_AUTH = "1.3.6.1.5.5.7.3.2";

    /**
     * Throws when the certificate is out of its validity, not signed by the CA, or not fit for its
     * use: ROOT must be a CA that may sign certificates, CLIENT must allow client authentication,
     * NODE both client and server authentication.
     */
    public static void verifyCertificate(X509Certificate cert, X509Certificate caCert, String type) throws Exception {
        cert.checkValidity();
        if (!cert.getIssuerX500Principal().equals(caCert.getSubjectX500Principal())) {
            throw new CertificateException(type + " certificate is not issued by " + caCert.getSubjectX500Principal());
        }
        cert.verify(caCert.getPublicKey());

        boolean[] keyUsage = cert.getKeyUsage();
        if ("ROOT".equals(type)) {
            if (cert.getBasicConstraints() < 0) {
                throw new CertificateException("Root certificate is not a CA certificate");
            }
            if (keyUsage == null || !keyUsage[5]) {
                throw new CertificateException("Root certificate may not sign certificates");
            }
        } else {
            if (cert.getBasicConstraints() >= 0) {
                throw new CertificateException(type + " certificate must not be a CA certificate");
            }
            if (keyUsage == null || !keyUsage[0]) {
                throw new CertificateException(type + " certificate does not allow digital signatures");
            }
            List<String> extendedUsage = cert.getExtendedKeyUsage();
            if (extendedUsage == null || !extendedUsage.contains(CLIENT_AUTH)
                    || ("NODE".equals(type) && !extendedUsage.contains(SERVER_AUTH))) {
                throw new CertificateException(type + " certificate lacks the required extended key usage");
            }
        }
        logger.info(type + " certificate verified: " + cert.getSubjectX500Principal());
    }
}
