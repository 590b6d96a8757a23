// Stand-in for the application framework's authentication utilities (not served by any registry): the
// credential of the current request held per thread, log-in lookups, password hashing and password changes in
// the framework's log-in tables (AaaLogin, AaaAccount, AaaService, AaaAccPassword, AaaPassword,
// AaaPasswordStatus), AES encryption of strings and clearing of cookies.
//
// Password hash (AaaPassword.PASSWORD): "sha256:" + lower-case hex of SHA-256 over the UTF-8 bytes of
// SALT + password (the salt string first). AaaPassword.ALGORITHM keeps "MD5", the only value the program's own
// log-in check (o365.server.authentication.Authenticator.isValidAccount) accepts; the hash itself is named by
// its "sha256:" prefix.
//
// encryptString/decryptString: AES-256-GCM, Base64 of (12-byte random IV + cipher text + tag). The key is 32
// random bytes kept Base64-encoded in <home>/conf/auth-encryption.key, made on first use (owner-only
// permissions); <home> is the system property server.home, else home.dir (system property, then
// server.properties), else the working folder.
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PasswordException;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.DataAccessException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class AuthUtil {

    private static final Logger LOGGER = Logger.getLogger(AuthUtil.class.getName());

    static final String HASH_PREFIX = "sha256:";
    /** The ALGORITHM value of every password row (see the file comment). */
    static final String ALGORITHM_LABEL = "MD5";

    private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<Credential>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static volatile SecretKey encryptionKey;

    private AuthUtil() {
    }

    // ---- credential of the current thread ----

    /** The credential of the request this thread serves, or null. */
    public static Credential getUserCredential() {
        return CREDENTIAL.get();
    }

    public static void setUserCredential(Credential credential) {
        if (credential == null) {
            CREDENTIAL.remove();
        } else {
            CREDENTIAL.set(credential);
        }
    }

    /** Forgets the credential of this thread (at the end of a request). */
    public static void flushCredentials() {
        CREDENTIAL.remove();
    }

    /** A read-only copy of a credential the code filled itself. */
    public static Credential transform(WritableCredential credential) {
        Credential copy = new Credential(credential.getLoginId(), credential.getUserId(), credential.getAccountId(),
                credential.getLoginName(), credential.getServiceName(), credential.getDomainName(), credential.getHostName(),
                credential.getSessionId());
        copy.setAuthRuleName(credential.getAuthRuleName());
        return copy;
    }

    // ---- log-in lookups ----

    /** AaaLogin.USER_ID of the login name in the domain (names compared ignoring case), or null. */
    public static Long getUserId(String loginName, String domainName) throws DataAccessException {
        String sql = "SELECT \"user_id\" FROM \"aaalogin\" WHERE lower(\"name\") = lower(?) AND lower(\"domainname\") = lower(?)";
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, loginName);
            ps.setString(2, domainName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        } catch (SQLException e) {
            throw new DataAccessException("Cannot read the user id of " + loginName + " in " + domainName, e);
        }
    }

    // ---- password hashing ----

    /** The stored form of the password under the salt (see the file comment). */
    public static String getEncryptedPassword(String password, String salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(((salt == null ? "" : salt) + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(HASH_PREFIX);
            for (byte b : hash) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    /**
     * The stored form of the password under the salt, for a row whose ALGORITHM column is given. Rows of this
     * product all carry the label "MD5" (see the file comment) and are hashed as getEncryptedPassword(password, salt).
     */
    public static String getEncryptedPassword(String password, String salt, String algorithm) {
        if (algorithm != null && !ALGORITHM_LABEL.equalsIgnoreCase(algorithm)) {
            throw new IllegalArgumentException("Unknown password algorithm " + algorithm);
        }
        return getEncryptedPassword(password, salt);
    }

    static String newSalt() {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        StringBuilder sb = new StringBuilder();
        for (byte b : salt) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    // ---- password changes ----

    /** Changes the password of the account after checking the old one. */
    public static void changePassword(String loginName, String serviceName, String oldPassword, String newPassword, String domainName)
            throws PasswordException, DataAccessException {
        if (oldPassword == null) {
            throw new PasswordException("The old password is required");
        }
        setPassword(loginName, serviceName, oldPassword, newPassword, domainName);
    }

    /** Sets the password of the account; the old password is checked only when it is given (not null). */
    public static void changePasswordForUser(String loginName, String serviceName, String oldPassword, String newPassword, String domainName)
            throws PasswordException, DataAccessException {
        setPassword(loginName, serviceName, oldPassword, newPassword, domainName);
    }

    private static void setPassword(String loginName, String serviceName, String oldPassword, String newPassword, String domainName)
            throws PasswordException, DataAccessException {
        if (newPassword == null || newPassword.isEmpty()) {
            throw new PasswordException("The new password must not be empty");
        }
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            boolean ownTransaction = c.getAutoCommit();
            if (ownTransaction) {
                c.setAutoCommit(false);
            }
            try {
                Long accountId = AuthDBUtil.findAccountId(c, loginName, serviceName, domainName);
                if (accountId == null) {
                    throw new PasswordException("No account " + loginName + " in " + domainName + " for the service " + serviceName);
                }
                long now = System.currentTimeMillis();
                String salt = newSalt();
                String hash = getEncryptedPassword(newPassword, salt);
                Long passwordId = null;
                try (PreparedStatement ps = c.prepareStatement(AuthDBUtil.CURRENT_PASSWORD_SQL + " FOR UPDATE OF p")) {
                    ps.setLong(1, accountId);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            passwordId = rs.getLong("password_id");
                            if (oldPassword != null
                                    && !getEncryptedPassword(oldPassword, rs.getString("salt")).equals(rs.getString("password"))) {
                                throw new PasswordException("The old password is not correct");
                            }
                        } else if (oldPassword != null) {
                            throw new PasswordException("The account has no password to compare the old one with");
                        }
                    }
                }
                if (passwordId != null) {
                    try (PreparedStatement ps = c.prepareStatement(
                            "UPDATE \"aaapassword\" SET \"password\" = ?, \"salt\" = ?, \"algorithm\" = ?, \"createdtime\" = ? WHERE \"password_id\" = ?")) {
                        ps.setString(1, hash);
                        ps.setString(2, salt);
                        ps.setString(3, ALGORITHM_LABEL);
                        ps.setLong(4, now);
                        ps.setLong(5, passwordId);
                        ps.executeUpdate();
                    }
                } else {
                    try (PreparedStatement ps = c.prepareStatement(
                            "INSERT INTO \"aaapassword\" (\"password\", \"salt\", \"algorithm\", \"createdtime\") VALUES (?, ?, ?, ?) RETURNING \"password_id\"")) {
                        ps.setString(1, hash);
                        ps.setString(2, salt);
                        ps.setString(3, ALGORITHM_LABEL);
                        ps.setLong(4, now);
                        try (ResultSet rs = ps.executeQuery()) {
                            rs.next();
                            passwordId = rs.getLong(1);
                        }
                    }
                    try (PreparedStatement ps = c.prepareStatement(
                            "INSERT INTO \"aaaaccpassword\" (\"account_id\", \"password_id\") VALUES (?, ?)")) {
                        ps.setLong(1, accountId);
                        ps.setLong(2, passwordId);
                        ps.executeUpdate();
                    }
                }
                // The new password is usable at once: a BADLOGIN or NEW status becomes ACTIVE.
                int updated;
                try (PreparedStatement ps = c.prepareStatement(
                        "UPDATE \"aaapasswordstatus\" SET \"status\" = 'ACTIVE', \"updatedtime\" = ? WHERE \"password_id\" = ?")) {
                    ps.setLong(1, now);
                    ps.setLong(2, passwordId);
                    updated = ps.executeUpdate();
                }
                if (updated == 0) {
                    try (PreparedStatement ps = c.prepareStatement(
                            "INSERT INTO \"aaapasswordstatus\" (\"password_id\", \"status\", \"updatedtime\") VALUES (?, 'ACTIVE', ?)")) {
                        ps.setLong(1, passwordId);
                        ps.setLong(2, now);
                        ps.executeUpdate();
                    }
                }
                if (ownTransaction) {
                    c.commit();
                }
                LOGGER.log(Level.INFO, "Password changed for {0} in {1}", new Object[] {loginName, domainName});
            } catch (PasswordException | SQLException | RuntimeException e) {
                if (ownTransaction) {
                    c.rollback();
                }
                throw e;
            } finally {
                if (ownTransaction) {
                    c.setAutoCommit(true);
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException("Cannot change the password of " + loginName + " in " + domainName, e);
        }
    }

    // ---- encryption of strings ----

    /** AES-GCM encryption of the text (see the file comment); null stays null. */
    public static String encryptString(String plainText) {
        if (plainText == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Cannot encrypt", e);
        }
    }

    /** The text that encryptString gave this cipher text for; null stays null. */
    public static String decryptString(String cipherText) {
        if (cipherText == null) {
            return null;
        }
        try {
            byte[] in = Base64.getDecoder().decode(cipherText.trim());
            if (in.length <= IV_LENGTH) {
                throw new IllegalArgumentException("Not an encrypted string");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalArgumentException("Cannot decrypt", e);
        }
    }

    private static SecretKey key() throws IOException {
        SecretKey k = encryptionKey;
        if (k == null) {
            synchronized (AuthUtil.class) {
                k = encryptionKey;
                if (k == null) {
                    k = loadOrCreateKey(new File(new File(homeDir(), "conf"), "auth-encryption.key"));
                    encryptionKey = k;
                }
            }
        }
        return k;
    }

    private static SecretKey loadOrCreateKey(File file) throws IOException {
        if (!file.exists()) {
            byte[] raw = new byte[32];
            RANDOM.nextBytes(raw);
            File dir = file.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            Path tmp = Files.createTempFile(dir.toPath(), "auth-encryption", ".tmp");
            try {
                try {
                    Files.setPosixFilePermissions(tmp, PosixFilePermissions.fromString("rw-------"));
                } catch (UnsupportedOperationException e) {
                    LOGGER.log(Level.FINE, "No POSIX permissions for {0}", tmp);
                }
                Files.write(tmp, Base64.getEncoder().encode(raw));
                // The link appears whole or not at all; when another process made the key first, its key stays.
                Files.createLink(file.toPath(), tmp);
                LOGGER.log(Level.INFO, "Made the encryption key {0}", file);
            } catch (FileAlreadyExistsException e) {
                LOGGER.log(Level.FINE, "The encryption key {0} was made meanwhile", file);
            } finally {
                Files.deleteIfExists(tmp);
            }
        }
        byte[] raw = Base64.getDecoder().decode(new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim());
        return new SecretKeySpec(raw, "AES");
    }

    static File homeDir() {
        String home = System.getProperty("server.home");
        if (home == null) {
            home = Starter.getSetting("home.dir");
        }
        if (home == null) {
            home = ".";
        }
        return new File(home);
    }

    // ---- cookies ----

    /** Tells the browser to drop the named cookies (those it sent with this request). */
    public static void clearCookies(HttpServletRequest request, HttpServletResponse response, String[] cookieNames) {
        Cookie[] cookies = request.getCookies();
        if (cookies == null || cookieNames == null) {
            return;
        }
        String contextPath = request.getContextPath();
        for (Cookie sent : cookies) {
            for (String name : cookieNames) {
                if (name != null && name.equals(sent.getName())) {
                    // The cookie may have been set for the root or for the context path; both are cleared.
                    expire(request, response, name, "/");
                    if (contextPath != null && !contextPath.isEmpty()) {
                        expire(request, response, name, contextPath);
                    }
                }
            }
        }
    }

    private static void expire(HttpServletRequest request, HttpServletResponse response, String name, String path) {
        Cookie gone = new Cookie(name, "");
        gone.setMaxAge(0);
        gone.setPath(path);
        gone.setHttpOnly(true);
        gone.setSecure(request.isSecure());
        response.addCookie(gone);
    }
}
