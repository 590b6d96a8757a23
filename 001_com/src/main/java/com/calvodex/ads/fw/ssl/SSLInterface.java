package com.calvodex.ads.fw.ssl;

/**
 * Applies a keystore to the server's HTTPS connector: initalize names the keystore (file relative
 * to the server home, password, type) and whether its password is kept encrypted; a null argument
 * keeps what the server uses now. setSSLConfiguration then writes it.
 */
public abstract class SSLInterface {

    protected String keystoreFile = null;
    protected String keystorePass = null;
    protected String keystoreType = null;
    protected Boolean encryptKeystorePass = null;

    public void initalize(String keystoreFile, String keystorePass, String keystoreType, Boolean encryptKeystorePass) {
        this.keystoreFile = keystoreFile;
        this.keystorePass = keystorePass;
        this.keystoreType = keystoreType;
        this.encryptKeystorePass = encryptKeystorePass;
    }

    public abstract void setSSLConfiguration() throws Exception;
}
