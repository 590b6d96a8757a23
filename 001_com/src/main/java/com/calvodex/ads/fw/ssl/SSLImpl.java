/*
 * Keystore settings live in two places: the SSL connector in server.xml, edited through
 * XMLHandler, and conf/keystore.properties, handled by loadProperties and storeProperties, each
 * synchronized on the class. getServerKeystore merges both into the settings the server uses now.
 * fillFromServer copies those into whichever fields initalize left null, so verifyKeystorePass and
 * setSSLConfiguration act on the current keystore unless given other values. setSSLConfiguration
 * writes the properties file first and the connector second. The macro methods switch the
 * connector's keystorePass between the macro and the stored password, decrypted.
 */
package com.calvodex.ads.fw.ssl;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.util.XMLHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server's keystore settings: the HTTPS connector ("SSL") of conf/server.xml carries
 * keystoreFile, keystoreType and keystorePass. With keystore encryption on, keystorePass holds the
 * macro ${ads.keystore.pass} and the password is kept encrypted in conf/keystore.properties
 * (KEYSTORE_PASS, with ENCRYPTION_ENABLED); the host resolves the macro from there.
 * conf/keystore.properties also records the keystore last applied (KEYSTORE_FILE, KEYSTORE_TYPE)
 * for when there is no HTTPS connector yet.
 */
public class SSLImpl extends SSLInterface {

    private static Logger out = Logger.getLogger("ADSLogger");

    public static final String KEYSTORE_MACRO = "${ads.keystore.pass}";
    private static final String SSL_CONNECTOR = "SSL";

    private static File getPropertiesFile() {
        return new File(SSLConstants.SERVER_HOME + File.separator + "conf" + File.separator + "keystore.properties");
    }

    /**
     * A missing file gives empty settings, and a read error is only logged, so callers get
     * whatever was loaded.
     */
    static synchronized Properties loadProperties() {
        Properties props = new Properties();
        File file = getPropertiesFile();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (Exception e) {
                out.log(Level.INFO, " ", e);
            }
        }
        return props;
    }

    static synchronized void storeProperties(Properties props) throws Exception {
        File file = getPropertiesFile();
        // Creates conf when it is missing. store rewrites the whole file, so each caller loads,
        // changes and then stores to keep the other keys.
        file.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(file)) {
            props.store(os, "Keystore settings of the HTTPS connector");
        }
    }

    /**
     * @return FILE (absolute path), PASS (in clear) and TYPE of the keystore the server uses; empty
     *         when none is configured
     */
    static Properties getServerKeystore() {
        Properties keystore = new Properties();
        Properties props = loadProperties();
        XMLHandler serverXML = new XMLHandler("server.xml");
        String file = serverXML.getConnectionSettings("name", SSL_CONNECTOR, "keystoreFile");
        String type = serverXML.getConnectionSettings("name", SSL_CONNECTOR, "keystoreType");
        String pass = serverXML.getConnectionSettings("name", SSL_CONNECTOR, "keystorePass");
        // With no keystoreFile on the connector, as when none exists yet, the recorded
        // KEYSTORE_FILE and KEYSTORE_TYPE are used. The password is then treated as the macro, so
        // the stored encrypted one applies.
        if (file == null) {
            file = props.getProperty("KEYSTORE_FILE");
            type = props.getProperty("KEYSTORE_TYPE");
            pass = KEYSTORE_MACRO;
        }
        if (pass != null && pass.equals(KEYSTORE_MACRO)) {
            // Decrypts the stored password; without KEYSTORE_PASS the password stays null and PASS
            // is left out.
            pass = props.getProperty("KEYSTORE_PASS") != null ? AuthUtil.decryptString(props.getProperty("KEYSTORE_PASS")) : null;
        }
        // If neither source names a file, the empty result tells callers that nothing is
        // configured.
        if (file == null) {
            return keystore;
        }
        // A relative path is resolved against the server home, so conf/server.keystore becomes
        // SERVER_HOME/conf/server.keystore.
        File keystoreFile = new File(file).isAbsolute() ? new File(file) : new File(SSLConstants.SERVER_HOME, file);
        keystore.setProperty("FILE", keystoreFile.getPath());
        // Falls back to JKS when neither source gives a type.
        keystore.setProperty("TYPE", type != null ? type : SSLConstants.DEFAULT_KEYSTORE_TYPE);
        if (pass != null) {
            keystore.setProperty("PASS", pass);
        }
        return keystore;
    }

    /** Fills the settings not given to initalize from the ones the server uses now. */
    private void fillFromServer() {
        Properties current = getServerKeystore();
        // Only fields that are still null are replaced, so the arguments given to initalize take
        // priority.
        if (keystoreFile == null) {
            keystoreFile = current.getProperty("FILE");
        }
        if (keystorePass == null) {
            keystorePass = current.getProperty("PASS");
        }
        if (keystoreType == null) {
            keystoreType = current.getProperty("TYPE", SSLConstants.DEFAULT_KEYSTORE_TYPE);
        }
        if (encryptKeystorePass == null) {
            // Without an explicit choice, the encryption flag follows ENCRYPTION_ENABLED.
            encryptKeystorePass = isKeystoreEncryptionEnabled();
        }
    }

    public boolean isKeystoreEncryptionEnabled() {
        // parseBoolean returns true only for "true" in any case, so a missing or other value means
        // off.
        return Boolean.parseBoolean(loadProperties().getProperty("ENCRYPTION_ENABLED", "false"));
    }

    public void setKeystoreEncryptionStatus(boolean enabled) {
        // Failures are only logged; the caller is not told whether the flag was saved.
        try {
            Properties props = loadProperties();
            props.setProperty("ENCRYPTION_ENABLED", String.valueOf(enabled));
            storeProperties(props);
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
    }

    /** @return whether the given password opens the keystore */
    public boolean verifyKeystorePass() {
        // With no settings given, this checks the keystore the server uses now.
        fillFromServer();
        if (keystoreFile == null || keystorePass == null) {
            return false;
        }
        File file = new File(keystoreFile).isAbsolute() ? new File(keystoreFile) : new File(SSLConstants.SERVER_HOME, keystoreFile);
        try (InputStream in = new FileInputStream(file)) {
            // A wrong password makes load throw, which, like any other failure here, is logged and
            // gives false.
            KeyStore keyStore = KeyStore.getInstance(keystoreType);
            keyStore.load(in, keystorePass.toCharArray());
            return true;
        } catch (Exception e) {
            out.log(Level.INFO, "Keystore " + file + " not opened: " + e.getMessage());
            return false;
        }
    }

    /** Puts the macro in place of the password in the HTTPS connector. */
    public boolean setKeystoreMacro() {
        try {
            XMLHandler serverXML = new XMLHandler("server.xml");
            // The file is written only when the update reports a change; otherwise the method
            // returns false.
            if (serverXML.updateConnectionSettings("name", SSL_CONNECTOR, "keystorePass", KEYSTORE_MACRO)) {
                serverXML.writeToFile();
                return true;
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return false;
    }

    /** Puts the stored password back in place of the macro in the HTTPS connector. */
    public boolean removeKeystoreMacro() {
        try {
            XMLHandler serverXML = new XMLHandler("server.xml");
            String current = serverXML.getConnectionSettings("name", SSL_CONNECTOR, "keystorePass");
            String stored = loadProperties().getProperty("KEYSTORE_PASS");
            // Nothing changes unless the connector currently holds the macro and a stored password
            // exists to replace it.
            if (!KEYSTORE_MACRO.equals(current) || stored == null) {
                return false;
            }
            // The decrypted password is written in clear text into server.xml.
            if (serverXML.updateConnectionSettings("name", SSL_CONNECTOR, "keystorePass", AuthUtil.decryptString(stored))) {
                serverXML.writeToFile();
                return true;
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return false;
    }

    /** Keeps the password given to initalize, encrypted, in conf/keystore.properties. */
    public void setEncryptedKeystorePass() {
        try {
            // With no password given, nothing is stored.
            if (keystorePass == null) {
                return;
            }
            Properties props = loadProperties();
            props.setProperty("KEYSTORE_PASS", AuthUtil.encryptString(keystorePass));
            storeProperties(props);
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
    }

    @Override
    public void setSSLConfiguration() throws Exception {
        fillFromServer();
        // Both the file and the password must be known, either from the arguments or from the
        // server; 00006030 is the generic failure code.
        if (keystoreFile == null || keystorePass == null) {
            throw new Exception("00006030");
        }
        // fillFromServer has already set the flag, and TRUE.equals would also read a null as
        // false.
        boolean encrypt = Boolean.TRUE.equals(encryptKeystorePass);
        Properties props = loadProperties();
        // The properties are saved before server.xml is touched, so even without a connector,
        // getServerKeystore finds this keystore through its fallback.
        props.setProperty("KEYSTORE_FILE", keystoreFile);
        props.setProperty("KEYSTORE_TYPE", keystoreType);
        // The password is stored encrypted regardless of the flag; the flag only decides what the
        // connector holds.
        props.setProperty("KEYSTORE_PASS", AuthUtil.encryptString(keystorePass));
        props.setProperty("ENCRYPTION_ENABLED", String.valueOf(encrypt));
        storeProperties(props);

        XMLHandler serverXML = new XMLHandler("server.xml");
        // Reading the connector's name attribute shows whether an SSL connector exists.
        if (serverXML.getConnectionSettings("name", SSL_CONNECTOR, "name") == null) {
            out.log(Level.INFO, "No HTTPS connector yet; keystore " + keystoreFile + " recorded for it");
            return;
        }
        serverXML.updateConnectionSettings("name", SSL_CONNECTOR, "keystoreFile", keystoreFile);
        serverXML.updateConnectionSettings("name", SSL_CONNECTOR, "keystoreType", keystoreType);
        // With encryption on, the connector holds the macro and the host resolves it from
        // KEYSTORE_PASS; otherwise it holds the password in clear text.
        serverXML.updateConnectionSettings("name", SSL_CONNECTOR, "keystorePass", encrypt ? KEYSTORE_MACRO : keystorePass);
        serverXML.writeToFile();
        out.log(Level.INFO, "HTTPS connector now uses keystore " + keystoreFile);
    }
}
