package com.calvodex.ads.fw.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URL;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Certificate work of the SSL tool and the mobile profile code: reading PEM/DER certificates and
 * keys, signing certificates, writing PKCS#12 files, the names in a certificate, and the
 * certificate chain and key of the server's own keystore (see SSLImpl for where it is).
 */
public class CertificateUtil {

    private static Logger out = Logger.getLogger("ADSLogger");

    static {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * A certificate for subject's public key (keyPair.getPublic()) signed with
     * keyPair.getPrivate() (SHA256withRSA, SHA256withECDSA for an EC key) in the name of issuer,
     * valid from now for the days.
     */
    public X509Certificate signCert(KeyPair keyPair, X500Principal issuer, X500Principal subject, int validityDays, Extension[] extensions) throws Exception {
        Date notBefore = new Date(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5));
        Date notAfter = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(validityDays));
        BigInteger serial = new BigInteger(64, new SecureRandom());
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, serial, notBefore, notAfter, subject, keyPair.getPublic());
        if (extensions != null) {
            for (Extension extension : extensions) {
                if (extension != null) {
                    builder.addExtension(extension);
                }
            }
        }
        String algorithm = "EC".equalsIgnoreCase(keyPair.getPrivate().getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
        return new JcaX509CertificateConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME)
                .getCertificate(builder.build(new JcaContentSignerBuilder(algorithm).build(keyPair.getPrivate())));
    }

    /** The first certificate of a PEM or DER file. */
    public static X509Certificate readX509Certificate(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /** All certificates of a PEM, DER or PKCS#7 file. */
    static List<X509Certificate> readX509Certificates(File file) throws Exception {
        List<X509Certificate> certs = new ArrayList<X509Certificate>();
        try (InputStream in = new FileInputStream(file)) {
            Collection<? extends Certificate> read = CertificateFactory.getInstance("X.509").generateCertificates(in);
            for (Certificate c : read) {
                certs.add((X509Certificate) c);
            }
        }
        return certs;
    }

    /** An unencrypted private key from a PEM file (PKCS#1 or PKCS#8). */
    public static PrivateKey readPrivateKey(File file) throws Exception {
        try (PEMParser parser = new PEMParser(new FileReader(file))) {
            Object object;
            while ((object = parser.readObject()) != null) {
                PrivateKey key = toPrivateKey(object);
                if (key != null) {
                    return key;
                }
            }
        }
        throw new IllegalArgumentException("No private key in " + file.getName());
    }

    static PrivateKey toPrivateKey(Object pemObject) throws Exception {
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME);
        if (pemObject instanceof PEMKeyPair) {
            return converter.getKeyPair((PEMKeyPair) pemObject).getPrivate();
        }
        if (pemObject instanceof PrivateKeyInfo) {
            return converter.getPrivateKey((PrivateKeyInfo) pemObject);
        }
        return null;
    }

    /** Writes cert's key and chain into a PKCS#12 file (path relative to the server home). */
    public static void createPKCS12File(X509Certificate cert, ArrayList<X509Certificate> chain, PrivateKey privateKey, String password, String path) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        List<X509Certificate> fullChain = new ArrayList<X509Certificate>();
        fullChain.add(cert);
        for (X509Certificate c : chain) {
            if (!c.equals(cert)) {
                fullChain.add(c);
            }
        }
        String alias = getCNFromCertificate(cert);
        keyStore.setKeyEntry(alias != null ? alias : "server", privateKey, password.toCharArray(), fullChain.toArray(new Certificate[0]));
        File file = new File(path).isAbsolute() ? new File(path) : new File(SSLConstants.SERVER_HOME, path);
        file.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(file)) {
            keyStore.store(os, password.toCharArray());
        }
    }

    /** @return the subject's names as {CN, OU, O, L, ST, C, UID, E} (those present) */
    public static JSONObject getCertificateSubject(X509Certificate cert) {
        JSONObject subject = new JSONObject();
        if (cert == null) {
            return subject;
        }
        X500Name name = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
        ASN1ObjectIdentifier[] ids = {BCStyle.CN, BCStyle.OU, BCStyle.O, BCStyle.L, BCStyle.ST, BCStyle.C, BCStyle.UID, BCStyle.E};
        String[] keys = {"CN", "OU", "O", "L", "ST", "C", "UID", "E"};
        for (int i = 0; i < ids.length; i++) {
            RDN[] rdns = name.getRDNs(ids[i]);
            if (rdns.length > 0) {
                subject.put(keys[i], IETFUtils.valueToString(rdns[0].getFirst().getValue()));
            }
        }
        return subject;
    }

    /** @return the subject of the server's own certificate, empty when there is none */
    public static JSONObject getCertificateSubject() {
        Certificate primary = getPrimaryCertificate();
        return primary instanceof X509Certificate ? getCertificateSubject((X509Certificate) primary) : new JSONObject();
    }

    public static String getCNFromCertificate(X509Certificate cert) {
        return getCertificateSubject(cert).optString("CN", null);
    }

    /** @return the DNS names and IP addresses of the subject alternative names */
    public static JSONArray getSubjectAlternativeNames(X509Certificate cert) throws Exception {
        JSONArray names = new JSONArray();
        Collection<List<?>> sans = cert.getSubjectAlternativeNames();
        if (sans != null) {
            for (List<?> san : sans) {
                Integer type = (Integer) san.get(0);
                if (type == 2 || type == 7) {
                    names.put(String.valueOf(san.get(1)));
                }
            }
        }
        return names;
    }

    /**
     * Checks that this server's host name (or its fully qualified name) is the common name or one
     * of the alternative names ("*.domain" matching one label).
     * @throws Exception 00006022 when it is not
     */
    public static void verifyCommonName(String commonName, JSONArray sanNames) throws Exception {
        List<String> names = new ArrayList<String>();
        if (commonName != null) {
            names.add(commonName);
        }
        for (int i = 0; sanNames != null && i < sanNames.length(); i++) {
            names.add(sanNames.getString(i));
        }
        InetAddress local = InetAddress.getLocalHost();
        String[] hosts = {local.getHostName(), local.getCanonicalHostName(), local.getHostAddress()};
        for (String host : hosts) {
            for (String name : names) {
                if (matchesHost(name, host)) {
                    return;
                }
            }
        }
        throw new Exception("00006022");
    }

    static boolean matchesHost(String pattern, String host) {
        if (pattern == null || host == null) {
            return false;
        }
        pattern = pattern.trim().toLowerCase();
        host = host.trim().toLowerCase();
        if (pattern.startsWith("*.")) {
            int dot = host.indexOf('.');
            return dot > 0 && host.substring(dot).equals(pattern.substring(1));
        }
        return pattern.equals(host);
    }

    /** @return whether the private key belongs to the public key (a signature made by one verifies with the other) */
    public static boolean verifyKeyPair(PrivateKey privateKey, PublicKey publicKey) {
        try {
            String algorithm = "EC".equalsIgnoreCase(privateKey.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
            byte[] data = new byte[32];
            new SecureRandom().nextBytes(data);
            Signature signer = Signature.getInstance(algorithm);
            signer.initSign(privateKey);
            signer.update(data);
            byte[] signature = signer.sign();
            Signature verifier = Signature.getInstance(algorithm);
            verifier.initVerify(publicKey);
            verifier.update(data);
            return verifier.verify(signature);
        } catch (Exception e) {
            out.log(Level.INFO, "Key pair check failed: " + e.getMessage());
            return false;
        }
    }

    /** The server keystore and the alias of its first key entry, or null. */
    private static Object[] loadServerKeyEntry() {
        Properties details = SSLImpl.getServerKeystore();
        if (!details.containsKey("FILE") || !details.containsKey("PASS")) {
            return null;
        }
        try (InputStream in = new FileInputStream(details.getProperty("FILE"))) {
            KeyStore keyStore = KeyStore.getInstance(details.getProperty("TYPE"));
            keyStore.load(in, details.getProperty("PASS").toCharArray());
            for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
                String alias = aliases.nextElement();
                if (keyStore.isKeyEntry(alias)) {
                    return new Object[]{keyStore, alias, details.getProperty("PASS")};
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Server keystore not readable: " + e.getMessage());
        }
        return null;
    }

    /** @return the certificate chain of the server's key, null when there is none */
    public static Certificate[] getCertificateChain() {
        Object[] entry = loadServerKeyEntry();
        try {
            return entry == null ? null : ((KeyStore) entry[0]).getCertificateChain((String) entry[1]);
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
            return null;
        }
    }

    public static Certificate getPrimaryCertificate() {
        Certificate[] chain = getCertificateChain();
        return chain != null && chain.length > 0 ? chain[0] : null;
    }

    /** @return the root of the server's chain when the certificate is CA signed, else null */
    public static X509Certificate getCACertificate() {
        Certificate[] chain = getCertificateChain();
        return chain != null && chain.length > 1 ? (X509Certificate) chain[chain.length - 1] : null;
    }

    public static PrivateKey getPrivateKey() {
        Object[] entry = loadServerKeyEntry();
        try {
            if (entry != null) {
                Key key = ((KeyStore) entry[0]).getKey((String) entry[1], ((String) entry[2]).toCharArray());
                return key instanceof PrivateKey ? (PrivateKey) key : null;
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return null;
    }

    /** @return the length of the server's own certificate chain (1 for self signed, 0 when none) */
    public static int getCertificateChainLength() {
        Certificate[] chain = getCertificateChain();
        return chain == null ? 0 : chain.length;
    }

    /** @return the length of the chain the HTTPS server at url presents (0 when it cannot be reached) */
    public static int getCertificateChainLength(String url) {
        HttpsURLConnection connection = null;
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, ADSURLConnection.getADSTrustManager(), new SecureRandom());
            connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setSSLSocketFactory(context.getSocketFactory());
            connection.setHostnameVerifier((host, session) -> true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();
            return connection.getServerCertificates().length;
        } catch (Exception e) {
            out.log(Level.INFO, "Chain of " + url + " not read: " + e.getMessage());
            return 0;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
