/*
 * Three entry points turn an upload into certificates and perhaps a private key. handleCertFile
 * and HandleZIPUpload send PKCS#12 input to handlePKCS12, which hands the store's first usable key
 * entry and its chain straight to SSLKeystore.applyCertificate. Every other input goes through
 * apply, which orders the certificates with orderChain, checks any supplied key against the first
 * one, and then calls applyCertificate. Several failures carry as their message a code that
 * SSLErrorHandler turns into a user message. initCertDirectory creates the folder under the server
 * home where zip uploads are unpacked.
 */
package com.calvodex.ads.fw.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMException;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * Takes a certificate the user uploads (a PKCS#12 file, certificate files with their CA files, a
 * zip of those, or pasted PEM text) and puts it with its key into the SSL keystore
 * (SSLKeystore.applyCertificate), which leaves a PKCS#12 file ready to apply to the server. When no
 * key comes with the certificate, the key made with the certificate request is used.
 */
public class SSLCertificationTool {

    private static Logger out = Logger.getLogger("ADSLogger");

    /**
     * Resolved afresh on each call from SSLConstants, as SERVER_HOME joined with the certificate
     * folder name.
     */
    private static File getCertDirectory() {
        return new File(SSLConstants.SERVER_HOME + File.separator + SSLConstants.DEFAULT_CERTIFICATE_DIR);
    }

    /**
     * A failed create is only logged. The unzip step later calls mkdirs on its own subfolder,
     * which also creates any missing parents.
     */
    public static void initCertDirectory() {
        File dir = getCertDirectory();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            out.log(Level.INFO, "Cannot create " + dir);
        }
    }

    /**
     * @param extension "pfx"/"p12" for a PKCS#12 file (opened with password), else a certificate
     *        file (PEM, DER or PKCS#7)
     * @param caFiles the files of the issuing CAs (may be empty)
     */
    public static void handleCertFile(File certFile, File[] caFiles, String extension, String password) throws Exception {
        // Matched without regard to case, so "PFX" and "P12" also go to handlePKCS12; caFiles are
        // ignored on that path.
        if ("pfx".equalsIgnoreCase(extension) || "p12".equalsIgnoreCase(extension)) {
            handlePKCS12(certFile, password);
            return;
        }
        // The certificate file's certificates come first and the CA files' follow. apply reorders
        // them, so the order here does not decide the chain.
        List<X509Certificate> certs = new ArrayList<X509Certificate>(CertificateUtil.readX509Certificates(certFile));
        if (caFiles != null) {
            for (File caFile : caFiles) {
                certs.addAll(CertificateUtil.readX509Certificates(caFile));
            }
        }
        // A null key makes apply rely on the key of the matching certificate request in the SSL
        // keystore.
        apply(certs, null);
    }

    private static void handlePKCS12(File file, String password) throws Exception {
        // Only null is rejected; an empty password still reaches load.
        if (password == null) {
            throw new IllegalArgumentException("No password for the PKCS#12 file");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, password.toCharArray());
        } catch (java.io.IOException e) {
            // KeyStore.load reports both a wrong password and an unreadable file as an
            // IOException. Both become code 00006021, which SSLErrorHandler maps to the
            // wrong-password message; other exceptions propagate unchanged.
            throw new Exception("00006021");
        }
        // Certificate-only entries are skipped. The first key entry holding a private key and a
        // non-empty chain is applied, and any later entries are ignored.
        for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
            String alias = aliases.nextElement();
            if (!keyStore.isKeyEntry(alias)) {
                continue;
            }
            // The key is opened with the store's own password, so an entry whose key uses another
            // password makes getKey throw and the upload fails.
            Key key = keyStore.getKey(alias, password.toCharArray());
            Certificate[] chain = keyStore.getCertificateChain(alias);
            if (key instanceof PrivateKey && chain != null && chain.length > 0) {
                ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();
                for (Certificate c : chain) {
                    // Each chain element is cast to X509Certificate, so a chain holding another
                    // certificate type ends in a ClassCastException.
                    certs.add((X509Certificate) c);
                }
                // The keystore's chain order is kept as it is, and its first element is taken as
                // the server certificate. The upload's password is passed on to applyCertificate.
                new SSLKeystore().applyCertificate(certs.get(0), certs, (PrivateKey) key, password);
                return;
            }
        }
        // Reached when no entry qualifies; code 00006020 maps to the key-not-found message.
        throw new Exception("00006020");
    }

    /**
     * Applies a zip holding either a PKCS#12 file (opened with password) or certificate files
     * (.crt, .cer, .pem, .der, .p7b) with an optional unencrypted PEM key (.key).
     */
    public static void HandleZIPUpload(File zipFile, String password) throws Exception {
        // Each call gets its own folder, named from System.currentTimeMillis, so its extracted
        // files stay apart from those of other uploads.
        File dir = new File(getCertDirectory(), "zip_" + System.currentTimeMillis());
        try {
            List<File> files = unzip(zipFile, dir);
            for (File file : files) {
                String name = file.getName().toLowerCase();
                // Names are compared in lower case, so .PFX also counts. The first PKCS#12 file in
                // zip order is applied with the given password, and every other file in the zip is
                // ignored.
                if (name.endsWith(".pfx") || name.endsWith(".p12")) {
                    handlePKCS12(file, password);
                    return;
                }
            }
            List<X509Certificate> certs = new ArrayList<X509Certificate>();
            PrivateKey key = null;
            for (File file : files) {
                String name = file.getName().toLowerCase();
                // When several .key files are present, the last one read wins. Files with any
                // other extension are skipped.
                if (name.endsWith(".key")) {
                    key = CertificateUtil.readPrivateKey(file);
                } else if (name.endsWith(".crt") || name.endsWith(".cer") || name.endsWith(".pem") || name.endsWith(".der") || name.endsWith(".p7b")) {
                    certs.addAll(CertificateUtil.readX509Certificates(file));
                }
            }
            // If the zip holds no certificate file, apply fails with "No certificate".
            apply(certs, key);
        } finally {
            // Runs whether applying succeeded or threw, removing both the extracted files and the
            // uploaded zip; deleteQuietly ignores any delete failure.
            FileUtils.deleteQuietly(dir);
            FileUtils.deleteQuietly(zipFile);
        }
    }

    private static List<File> unzip(File zipFile, File dir) throws Exception {
        List<File> files = new ArrayList<File>();
        dir.mkdirs();
        // The trailing separator makes the prefix test exact. Without it, a sibling folder such as
        // zip_12 would pass a test against zip_1.
        String dirPath = dir.getCanonicalPath() + File.separator;
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                // Only the last name component of each entry is kept, so a/b/server.crt lands as
                // server.crt directly in dir.
                File target = new File(dir, new File(entry.getName()).getName());
                // The last component can still be "..". new File(dir, "..") canonicalises to dir's
                // parent, which lacks the dirPath prefix, so the whole upload is rejected.
                if (!target.getCanonicalPath().startsWith(dirPath)) {
                    throw new IllegalArgumentException("Bad entry " + entry.getName());
                }
                try (OutputStream os = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // read returns -1 at the end of the current entry, which ends the copy for
                    // that entry only.
                    while ((n = zin.read(buffer)) > 0) {
                        os.write(buffer, 0, n);
                    }
                }
                files.add(target);
            }
        }
        return files;
    }

    /**
     * Applies pasted PEM text: its certificates and, when present, its private key (decrypted with
     * keyPassPhrase when it is encrypted).
     */
    public static void handleRawCertData(String certContent, String keyPassPhrase) throws Exception {
        // Null, empty and whitespace-only text are refused before any parsing.
        if (certContent == null || certContent.trim().isEmpty()) {
            throw new IllegalArgumentException("No certificate text");
        }
        List<X509Certificate> certs = new ArrayList<X509Certificate>();
        PrivateKey key = null;
        JcaX509CertificateConverter certConverter = new JcaX509CertificateConverter();
        JcaPEMKeyConverter keyConverter = new JcaPEMKeyConverter();
        try (PEMParser parser = new PEMParser(new StringReader(certContent))) {
            Object object;
            // PEMParser returns one object per PEM block. Blocks may come in any order, and a
            // later key replaces an earlier one.
            while ((object = parser.readObject()) != null) {
                if (object instanceof X509CertificateHolder) {
                    certs.add(certConverter.getCertificate((X509CertificateHolder) object));
                } else if (object instanceof PEMEncryptedKeyPair) {
                    // A traditional OpenSSL encrypted key pair is decrypted with the pass phrase,
                    // and only its private half is kept.
                    key = keyConverter.getKeyPair(((PEMEncryptedKeyPair) object)
                            .decryptKeyPair(new JcePEMDecryptorProviderBuilder().build(passPhrase(keyPassPhrase)))).getPrivate();
                } else if (object instanceof PKCS8EncryptedPrivateKeyInfo) {
                    // An encrypted PKCS#8 key is decrypted by an OpenSSL PKCS#8 decryptor built
                    // from the same pass phrase.
                    key = keyConverter.getPrivateKey(((PKCS8EncryptedPrivateKeyInfo) object)
                            .decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().build(passPhrase(keyPassPhrase))));
                } else {
                    // Every other block goes to CertificateUtil.toPrivateKey. A null result leaves
                    // key unchanged, so such blocks are passed over.
                    PrivateKey plain = CertificateUtil.toPrivateKey(object);
                    if (plain != null) {
                        key = plain;
                    }
                }
            }
        }
        // Text holding only a key is refused here, before anything reaches the keystore.
        if (certs.isEmpty()) {
            throw new PEMException("No certificate in the text");
        }
        apply(certs, key);
    }

    /**
     * Called only inside the encrypted-key branches, so text with an unencrypted key, or with no
     * key, needs no pass phrase.
     */
    private static char[] passPhrase(String keyPassPhrase) {
        if (keyPassPhrase == null) {
            throw new IllegalArgumentException("The key is encrypted and no pass phrase was given");
        }
        return keyPassPhrase.toCharArray();
    }

    /**
     * Orders the certificates from the server certificate up to the root and applies them; with
     * no key, the key of the certificate request of that name is taken from the SSL keystore.
     */
    private static void apply(List<X509Certificate> certs, PrivateKey key) throws Exception {
        // orderChain drops any certificate that is not on the path from the leaf upward.
        ArrayList<X509Certificate> chain = orderChain(certs);
        if (chain.isEmpty()) {
            throw new CertificateException("No certificate");
        }
        X509Certificate primary = chain.get(0);
        if (key != null) {
            // A key that does not match the server certificate's public key gives the same code
            // 00006020 as a missing key.
            if (!CertificateUtil.verifyKeyPair(key, primary.getPublicKey())) {
                throw new Exception("00006020");
            }
            // 18 random bytes encode to exactly 24 URL-safe Base64 characters with no padding (18
            // × 8 / 6 = 24). That string is the password given to applyCertificate.
            byte[] random = new byte[18];
            new SecureRandom().nextBytes(random);
            new SSLKeystore().applyCertificate(primary, chain, key, Base64.getUrlEncoder().withoutPadding().encodeToString(random));
        } else {
            try {
                new SSLKeystore().applyCertificate(primary, chain, null, null);
            } catch (NullPointerException | ClassCastException e) {
                out.log(Level.INFO, "No key for " + CertificateUtil.getCNFromCertificate(primary), e);
                throw new Exception("00006020");
            }
        }
    }

    static ArrayList<X509Certificate> orderChain(List<X509Certificate> certs) {
        ArrayList<X509Certificate> chain = new ArrayList<X509Certificate>();
        X509Certificate leaf = null;
        for (X509Certificate candidate : certs) {
            boolean issuesAnother = false;
            for (X509Certificate other : certs) {
                // Copies of the candidate and self-signed certificates are ignored, so a root
                // never counts as issued by itself or by a duplicate root.
                if (other != candidate && !other.equals(candidate)
                        && other.getIssuerX500Principal().equals(candidate.getSubjectX500Principal())
                        && !other.getSubjectX500Principal().equals(other.getIssuerX500Principal())) {
                    issuesAnother = true;
                    break;
                }
            }
            if (!issuesAnother) {
                leaf = candidate;
                break;
            }
        }
        // When every certificate issues another, the first in the list becomes the leaf. An empty
        // list leaves leaf null, and an empty chain is returned.
        if (leaf == null && !certs.isEmpty()) {
            leaf = certs.get(0);
        }
        X509Certificate current = leaf;
        // The contains test ends the walk if issuer names loop back to a certificate already
        // taken.
        while (current != null && !chain.contains(current)) {
            chain.add(current);
            // A self-signed certificate is the top of the chain.
            if (current.getSubjectX500Principal().equals(current.getIssuerX500Principal())) {
                break;
            }
            X509Certificate next = null;
            for (X509Certificate other : certs) {
                // The first unused certificate whose subject equals the issuer name is taken, with
                // no signature check. When none matches, next stays null and the chain ends there,
                // without any higher certificates.
                if (!chain.contains(other) && other.getSubjectX500Principal().equals(current.getIssuerX500Principal())) {
                    next = other;
                    break;
                }
            }
            current = next;
        }
        return chain;
    }
}
