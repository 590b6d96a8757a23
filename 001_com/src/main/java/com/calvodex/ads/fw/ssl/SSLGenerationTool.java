/*
 * Generates key pairs, certificate signing requests and self-signed or CA-issued X.509
 * certificates with Bouncy Castle, and hands the results to SSLKeystore. createCSR writes a PEM
 * CSR into the server certificate directory and also stores a self-signed certificate for the same
 * key under the common name. applySelfSignedCertificate builds and applies a self-signed
 * certificate, then backs up conf/server.p12 and replaces it with the PKCS#12 file named by
 * SSLAction.generatedP12File; generateSelfSignedCertificate wraps it with defaults.
 * generateSelfSignedCertChainMDM creates a fresh CA and issues a leaf certificate under it. Every
 * path draws its keys from generateKeyPair and its SAN extension from getSANExtensions.
 */
package com.calvodex.ads.fw.ssl;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.json.JSONObject;

import sun.security.x509.X500Name;

/**
 * Used for generating CSR, self-signed Certificates
 */
public class SSLGenerationTool
{
    /**
     * Creating the directory here means createCSR can write its CSR file there without checking
     * first.
     */
    public SSLGenerationTool() throws IOException
    {
        // Create cert dir if not exists
        SSLCertificationTool.initCertDirectory();
    }

    /**
     * Every setting except KEY_LENGTH is read with getString or getInt, so a missing key throws
     * JSONException before any file is written.
     */
    void createCSR(JSONObject sslSettings) throws Exception
    {
        String cn = sslSettings.getString("COMMON_NAME");

        KeyPair keyPair = generateKeyPair(sslSettings.getString("SIGN_ALG"), sslSettings.optInt("KEY_LENGTH", 2048));
        X500Name x500Name = new X500Name(sslSettings.getString("COMMON_NAME"), sslSettings.getString("OU"), sslSettings.getString("ORGANIZATION"), sslSettings.getString("LOCALITY"), sslSettings.getString("STATE"), sslSettings.getString("COUNTRY_CODE"));
        X500Principal x500Principal = new X500Principal(x500Name.getName());
        PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(x500Principal, keyPair.getPublic());
        // The SAN names travel as a PKCS#9 extensionRequest attribute, so the signing authority
        // can copy them into the issued certificate.
        p10Builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new org.bouncycastle.asn1.x509.Extensions(getSANExtensions(sslSettings.getString("SAN_NAMES"))));

        // The CSR is signed with SHA-256 using the algorithm of the key generated from SIGN_ALG.
        String keyAlg = keyPair.getPrivate().getAlgorithm();
        // For example, a key algorithm of "RSA" gives SHA256withRSA, while "EC" is mapped to
        // SHA256withECDSA, because "SHA256withEC" is not a signature algorithm name.
        JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder("SHA256with" + ("EC".equals(keyAlg) ? "ECDSA" : keyAlg));
        org.bouncycastle.pkcs.PKCS10CertificationRequest csr = p10Builder.build(csBuilder.build(keyPair.getPrivate()));

        File certDir = new File(SSLConstants.SERVER_HOME + File.separator + SSLConstants.DEFAULT_CERTIFICATE_DIR);
        // A wildcard common name such as "*.host" becomes the file name "_.host.csr".
        File csrFile = new File(certDir, cn.replace("*", "_") + ".csr");
        // The canonical-path comparison rejects common names such as "../x" whose file would
        // resolve outside the certificate directory.
        if (!csrFile.getCanonicalFile().toPath().startsWith(certDir.getCanonicalFile().toPath())) {
            throw new IllegalArgumentException("Invalid common name for CSR file");
        }

        try (JcaPEMWriter pemWriter = new JcaPEMWriter(new FileWriter(csrFile))) {
            PemObject pemObject = new PemObject("CERTIFICATE REQUEST", csr.getEncoded());
            pemWriter.writeObject(pemObject);
        }

        // The self-signed certificate stored alongside the CSR is marked as a CA with a critical
        // basic-constraints extension and has no SAN extension.
        org.bouncycastle.asn1.x509.BasicConstraints basicConstraints = new BasicConstraints(true);
        org.bouncycastle.asn1.x509.Extension bcBasicCons = new org.bouncycastle.asn1.x509.Extension(org.bouncycastle.asn1.x509.Extension.basicConstraints, true, basicConstraints.toASN1Primitive().getEncoded("DER"));

        X509Certificate cert = new CertificateUtil().signCert(keyPair, x500Principal, x500Principal, sslSettings.getInt("VALIDITY"), new org.bouncycastle.asn1.x509.Extension[]{bcBasicCons});

        // The keystore alias is the common name, and the mapping records which password opens that
        // alias.
        new SSLKeystore().addEntry(sslSettings.getString("COMMON_NAME"), keyPair.getPrivate(), new X509Certificate[]{cert}, sslSettings.getString("PASSWORD"));
        SSLKeystore.setKeystoreMapping(sslSettings.getString("COMMON_NAME"), sslSettings.getString("PASSWORD"));
    }

    /**
     * VALIDITY and KEY_LENGTH are stored as strings; org.json's optInt parses numeric strings, so
     * they arrive as 365 and 2048, and SIGN_ALG falls back to RSA.
     */
    public void generateSelfSignedCertificate(String hostName, String password) throws Exception
    {
        JSONObject sslSettings = new JSONObject();
        sslSettings.put("COMMON_NAME", hostName);
        sslSettings.put("SAN_NAMES", hostName);
        sslSettings.put("PASSWORD", password);
        sslSettings.put("VALIDITY", "365");
        sslSettings.put("KEY_LENGTH", "2048");
        applySelfSignedCertificate(sslSettings);

        // removing the generated keystore file from the certificate directory
        File sslKeyStore = new File(SSLConstants.SERVER_HOME + File.separator + SSLConstants.DEFAULT_CERTIFICATE_DIR + File.separator + SSLAction.generatedP12File.get());
        // The generated file has already been copied over conf/server.p12, so only that copy
        // remains; the result of delete is not checked.
        sslKeyStore.delete();
    }

    /**
     * Only COMMON_NAME, SAN_NAMES and PASSWORD are required; the other name parts default to empty
     * strings and VALIDITY defaults to 90.
     */
    void applySelfSignedCertificate(JSONObject sslSettings) throws Exception
    {
        String password = sslSettings.getString("PASSWORD");

        KeyPair keyPair = generateKeyPair(sslSettings.optString("SIGN_ALG", "RSA"), sslSettings.optInt("KEY_LENGTH", 2048));
        X500Name x500Name = new X500Name(sslSettings.getString("COMMON_NAME"), sslSettings.optString("OU", ""), sslSettings.optString("ORGANIZATION", ""), sslSettings.optString("LOCALITY", ""), sslSettings.optString("STATE", ""), sslSettings.optString("COUNTRY_CODE", ""));
        X500Principal x500Principal = new X500Principal(x500Name.getName());

        org.bouncycastle.asn1.x509.BasicConstraints basicConstraints = new BasicConstraints(true);
        org.bouncycastle.asn1.x509.Extension bcBasicCons = new org.bouncycastle.asn1.x509.Extension(org.bouncycastle.asn1.x509.Extension.basicConstraints, true, basicConstraints.toASN1Primitive().getEncoded("DER"));
        org.bouncycastle.asn1.x509.Extension sanName = getSANExtensions(sslSettings.getString("SAN_NAMES"));

        X509Certificate cert = new CertificateUtil().signCert(keyPair, x500Principal, x500Principal, sslSettings.optInt("VALIDITY", 90), new org.bouncycastle.asn1.x509.Extension[]{bcBasicCons, sanName});

        ArrayList<X509Certificate> certList = new ArrayList<X509Certificate>(1);
        certList.add(cert);

        // The copy at the end reads the file named by SSLAction.generatedP12File, so this call has
        // to run before it.
        new SSLKeystore().applyCertificate(cert, certList, keyPair.getPrivate(), password);

        File generatedFile = new File(SSLConstants.SERVER_HOME + File.separator + SSLConstants.DEFAULT_CERTIFICATE_DIR + File.separator + SSLAction.generatedP12File.get());
        File defaultP12File = new File(SSLConstants.SERVER_HOME + File.separator + "conf" + File.separator + "server.p12");

        // The existing server.p12 is kept as a timestamped .pfx backup. Files.copy below is called
        // without REPLACE_EXISTING, so it throws FileAlreadyExistsException if this rename fails
        // while the target still exists.
        defaultP12File.renameTo(new File(SSLConstants.SERVER_HOME + File.separator + "conf" + File.separator + "server_cert_backup_" + System.currentTimeMillis() + "." + "pfx"));
        Files.copy(generatedFile.toPath(), defaultP12File.toPath());
    }

    /**
     * The caller supplies the CA subject and the keystore file name, which is passed straight
     * through to SSLKeystore.
     */
    public void generateSelfSignedCertChainMDM(JSONObject sslSettings, X500Principal x500CAPrincipal, String keyStoreFileName) throws Exception
    {
        String keyStorePassword = sslSettings.getString("PASSWORD");
        // To create a CA signed cerificate
        // 1. Generate Certificate for CA
        // 2. Generate SSL Certificate
        // 3. Sign and generate SSL Certificate with the CA
        // 4. Apply Certificate

        // 1. Generate Certificate for CA

            KeyPair caKeyPair = generateKeyPair(sslSettings.optString("SIGN_ALG", "RSA"), sslSettings.optInt("KEY_LENGTH", 2048));

            org.bouncycastle.asn1.x509.BasicConstraints basicConstraints = new BasicConstraints(true);
            org.bouncycastle.asn1.x509.Extension bcBasicCons = new org.bouncycastle.asn1.x509.Extension(org.bouncycastle.asn1.x509.Extension.basicConstraints, true, basicConstraints.toASN1Primitive().getEncoded("DER"));
            // The CA certificate carries a fixed DNS SAN rather than the caller's SAN_NAMES.
            org.bouncycastle.asn1.x509.Extension sanName = getSANExtensions("CalvoDexCA");

            // Issuer and subject are both the CA principal, so the CA certificate is self-signed.
            X509Certificate caCert = new CertificateUtil().signCert(caKeyPair, x500CAPrincipal, x500CAPrincipal, sslSettings.optInt("VALIDITY", 365), new org.bouncycastle.asn1.x509.Extension[]{bcBasicCons, sanName});

        // 2. Generate SSL Certificate

            KeyPair sslCertKeyPair = generateKeyPair(sslSettings.optString("SIGN_ALG", "RSA"), sslSettings.optInt("KEY_LENGTH", 2048));

            X500Name x500NameSSL = new X500Name(sslSettings.getString("COMMON_NAME"), sslSettings.optString("OU", ""), sslSettings.optString("ORGANIZATION", ""), sslSettings.optString("LOCALITY", ""), sslSettings.optString("STATE", ""), sslSettings.optString("COUNTRY_CODE", ""));
            X500Principal SSLPrincipal = new X500Principal(x500NameSSL.getName());

        // 3. Sign and generate SSL Certificate with the CA

            basicConstraints = new BasicConstraints(false);
            // The leaf certificate gets a critical basic constraint with CA=false, so it cannot
            // act as an issuer.
            bcBasicCons = new org.bouncycastle.asn1.x509.Extension(org.bouncycastle.asn1.x509.Extension.basicConstraints, true, basicConstraints.toASN1Primitive().getEncoded("DER"));
            sanName = getSANExtensions(sslSettings.getString("SAN_NAMES"));

            // This pair combines the leaf's public key with the CA's private key, and the call
            // below names the CA principal as issuer and SSLPrincipal as subject.
            KeyPair sslSigningKeyPair = new KeyPair(sslCertKeyPair.getPublic(), caKeyPair.getPrivate());

            X509Certificate sslCert = new CertificateUtil().signCert(sslSigningKeyPair, x500CAPrincipal, SSLPrincipal, sslSettings.optInt("VALIDITY", 365), new org.bouncycastle.asn1.x509.Extension[]{bcBasicCons, sanName});

        // 4. Apply Certificate

            ArrayList<X509Certificate> certList = new ArrayList<X509Certificate>(2);
            // The chain is ordered leaf first, then CA, the order a keystore key entry expects.
            // Only the leaf private key is stored, so the CA key is discarded when this method
            // returns.
            certList.add(sslCert);
            certList.add(caCert);

            new SSLKeystore().applyCertificate(sslCert, certList, sslCertKeyPair.getPrivate(), keyStorePassword, keyStoreFileName);
    }


    public KeyPair generateKeyPair(String alg, int keySize) throws NoSuchAlgorithmException
    {
        // RSA sizes of 1024 and below are rejected, while 2048 passes; other algorithms reach the
        // generator without a size check.
        if (alg.equals("RSA") && keySize <= 1024) {
            throw new IllegalArgumentException();
        }

        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(alg);
        keyPairGenerator.initialize(keySize, new SecureRandom());

        return keyPairGenerator.generateKeyPair();
    }

    public org.bouncycastle.asn1.x509.Extension getSANExtensions(String sanNames) throws IOException
    {
        // Names are split on commas without trimming, so "a.host, b.host" yields " b.host" with a
        // leading space, and an empty string yields one empty DNS name.
        String[] sanName = sanNames.split(",");
        org.bouncycastle.asn1.x509.GeneralName[] subjectAltNames = new org.bouncycastle.asn1.x509.GeneralName[sanName.length];
        for (int i = sanName.length - 1; i >= 0; i--) {
            subjectAltNames[i] = new org.bouncycastle.asn1.x509.GeneralName(org.bouncycastle.asn1.x509.GeneralName.dNSName, sanName[i]);
        }

        org.bouncycastle.asn1.x509.ExtensionsGenerator extGen = new org.bouncycastle.asn1.x509.ExtensionsGenerator();
        extGen.addExtension(org.bouncycastle.asn1.x509.Extension.subjectAlternativeName, false, new org.bouncycastle.asn1.x509.GeneralNames(subjectAltNames));
        // The generator only wraps the names as a non-critical subjectAlternativeName Extension,
        // which is pulled back out and returned on its own.
        return extGen.generate().getExtension(org.bouncycastle.asn1.x509.Extension.subjectAlternativeName);
    }
}
