package com.calvodex.ads.fw.onpremise.elasticsearch.security;

import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.x500.X500Principal;

/**
 * Paths and names of the certificates of the Elasticsearch transport security (Search Guard):
 * the root CA, the admin client certificate and the node certificate, all in
 * config/certificates of the Elasticsearch folder.
 */
public class ESSecurityUtil {

    private static Logger logger = Logger.getLogger("ESLogger");

    private static final String CERTIFICATES_FOLDER = "certificates";

    public static String clientCertPath = ESUtils.esConfigPath + File.separator + CERTIFICATES_FOLDER + File.separator + "client.pem";
    public static String clientKeyPath = ESUtils.esConfigPath + File.separator + CERTIFICATES_FOLDER + File.separator + "client.key";
    public static String rootCACertPath = ESUtils.esConfigPath + File.separator + CERTIFICATES_FOLDER + File.separator + "root_ca.pem";

    private static String getNodeCertPath() {
        return new File(rootCACertPath).getParent() + File.separator + "localnode.pem";
    }

    /**
     * Subject of the node certificate, which every node presents to the others (nodes_dn).
     */
    public static String getNodeCertificateDN() {
        return getSubjectDN(getNodeCertPath());
    }

    /**
     * Subject of the admin client certificate with which this server manages the cluster (admin_dn).
     */
    public static String getHostCertificateDN() {
        return getSubjectDN(clientCertPath);
    }

    private static String getSubjectDN(String certPath) {
        try (InputStream in = new FileInputStream(certPath)) {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            return cert.getSubjectX500Principal().getName(X500Principal.RFC2253);
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while reading the certificate " + certPath, e);
        }
        return null;
    }
}
