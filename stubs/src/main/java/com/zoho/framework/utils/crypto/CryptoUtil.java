// Stand-in for the application framework's crypto utility (com.zoho.framework.utils.crypto, not served by any
// registry): AES-256-GCM encryption of short texts such as stored passwords. The keys lie in a key file, one per
// key type (the int the callers pass), made with a random key the first time a type is used.
package com.zoho.framework.utils.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtil {

    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoUtil() {
    }

    /**
     * Encrypts a text with the key of the given type. The result is Base64 of a fresh 12-byte IV followed by the
     * ciphertext and its tag; the key type is authenticated with it, so it only decrypts with the same type.
     */
    public static String encrypt(String plainText, int keyType) throws GeneralSecurityException, IOException {
        if (plainText == null) {
            return null;
        }
        byte[] iv = new byte[IV_BYTES];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(keyType), new GCMParameterSpec(TAG_BITS, iv));
        cipher.updateAAD(aad(keyType));
        byte[] sealed = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.getEncoder().encodeToString(out);
    }

    /** Reverses {@link #encrypt(String, int)}; throws when the text was not made with this key type's key. */
    public static String decrypt(String cipherText, int keyType) throws GeneralSecurityException, IOException {
        if (cipherText == null) {
            return null;
        }
        byte[] in = Base64.getDecoder().decode(cipherText.trim());
        if (in.length < IV_BYTES + TAG_BITS / 8) {
            throw new GeneralSecurityException("Encrypted text too short");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(keyType), new GCMParameterSpec(TAG_BITS, in, 0, IV_BYTES));
        cipher.updateAAD(aad(keyType));
        byte[] plain = cipher.doFinal(in, IV_BYTES, in.length - IV_BYTES);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static byte[] aad(int keyType) {
        return ("CryptoUtil/" + keyType).getBytes(StandardCharsets.UTF_8);
    }

    /** The key file: the "crypto.key.file" system property, else conf/crypto.key under server.home (or user.dir). */
    static File keyFile() {
        String path = System.getProperty("crypto.key.file");
        if (path != null && !path.trim().isEmpty()) {
            return new File(path);
        }
        String home = System.getProperty("server.home", System.getProperty("user.dir"));
        return new File(home + File.separator + "conf" + File.separator + "crypto.key");
    }

    private static synchronized SecretKey key(int keyType) throws GeneralSecurityException, IOException {
        File file = keyFile();
        Properties keys = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                keys.load(in);
            }
        }
        String name = "key." + keyType;
        String encoded = keys.getProperty(name);
        if (encoded == null) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256, RANDOM);
            encoded = Base64.getEncoder().encodeToString(generator.generateKey().getEncoded());
            keys.setProperty(name, encoded);
            store(file, keys);
        }
        byte[] raw = Base64.getDecoder().decode(encoded);
        if (raw.length != 16 && raw.length != 24 && raw.length != 32) {
            throw new GeneralSecurityException("Key " + name + " in " + file + " has a wrong length");
        }
        return new SecretKeySpec(raw, "AES");
    }

    private static void store(File file, Properties keys) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        if (!file.exists()) {
            Files.createFile(file.toPath());
            try {
                Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"));
            } catch (UnsupportedOperationException e) {
                file.setReadable(false, false);
                file.setReadable(true, true);
                file.setWritable(false, false);
                file.setWritable(true, true);
            }
        }
        try (OutputStream out = new FileOutputStream(file)) {
            keys.store(out, "CryptoUtil keys, one per key type; keep this file private");
        }
    }
}
