package com.calvodex.o365.server.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hex digests of salted text.
 */
public class HashGenerator {

    private static Logger logger = Logger.getLogger("O365Logger");

    /** Salt value that stands for no salt. */
    public static final String NO_SALT = "0";

    /**
     * Lower-case hex digest of the salt followed by the text, with the algorithm named as
     * MessageDigest names it or without the hyphen (SHA512, SHA256, SHA1, MD5). A null, empty or
     * "0" salt adds nothing. Null when the text is null or the algorithm unknown.
     */
    public static String encrypt(String text, String salt, String algorithm) {
        if (text == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance(digestName(algorithm));
            if (salt != null && !salt.isEmpty() && !NO_SALT.equals(salt)) {
                digest.update(salt.getBytes(StandardCharsets.UTF_8));
            }
            byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            logger.log(Level.INFO, "Unknown digest algorithm " + algorithm, e);
        }
        return null;
    }

    private static String digestName(String algorithm) {
        String name = algorithm == null ? "SHA-512" : algorithm.trim().toUpperCase();
        if (name.matches("SHA\\d+")) {
            name = "SHA-" + name.substring(3);
        }
        return name;
    }
}
