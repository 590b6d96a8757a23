package com.calvodex.ads.fw.security;

import com.adventnet.authentication.util.AuthUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Encryption of short texts kept by the product (cookies, stored secrets) with the server's key,
 * and MD5 checksums of files.
 */
public class CipherUtil {

    public static String encrypt(String plainText) {
        return AuthUtil.encryptString(plainText);
    }

    public static String decrypt(String cipherText) {
        return AuthUtil.decryptString(cipherText);
    }

    /** The file's MD5 as lower-case hex. */
    public static String getMD5Sum(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
