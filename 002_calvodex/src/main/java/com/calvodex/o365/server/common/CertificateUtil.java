package com.calvodex.o365.server.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Reads the certificate of an Azure AD application from an uploaded PKCS#12 (.pfx) file.
 */
public class CertificateUtil {

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Opens the PKCS#12 file with the password and gives KEYSTORE_ENCODED (the file in Base64),
     * KEYSTORE_PASSWORD, THUMBPRINT (upper-case hex SHA-1 of the first certificate with a private
     * key), SUBJECT, NOT_BEFORE and NOT_AFTER (milliseconds). Throws when the file cannot be
     * opened with the password or holds no key with a certificate.
     */
    public static JSONObject parseCertificate(File certificateFile, String password) throws Exception {
        char[] pwd = password != null ? password.toCharArray() : new char[0];
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(certificateFile)) {
            keyStore.load(in, pwd);
        }
        X509Certificate certificate = null;
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements() && certificate == null) {
            String alias = aliases.nextElement();
            if (keyStore.isKeyEntry(alias) && keyStore.getCertificate(alias) instanceof X509Certificate) {
                certificate = (X509Certificate) keyStore.getCertificate(alias);
            }
        }
        if (certificate == null) {
            throw new IllegalArgumentException("The certificate file holds no private key with a certificate");
        }
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
        StringBuilder thumbprint = new StringBuilder();
        for (byte b : digest) {
            thumbprint.append(String.format("%02X", b));
        }
        JSONObject details = new JSONObject();
        details.put("KEYSTORE_ENCODED", Base64.getEncoder().encodeToString(Files.readAllBytes(certificateFile.toPath())));
        details.put("KEYSTORE_PASSWORD", password);
        details.put("THUMBPRINT", thumbprint.toString());
        details.put("SUBJECT", certificate.getSubjectX500Principal().getName());
        details.put("NOT_BEFORE", certificate.getNotBefore().getTime());
        details.put("NOT_AFTER", certificate.getNotAfter().getTime());
        logger.log(Level.INFO, "Read the certificate {0} with the thumbprint {1}", new Object[] {details.getString("SUBJECT"), details.getString("THUMBPRINT")});
        return details;
    }
}
