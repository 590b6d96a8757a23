package com.calvodex.ads.fw.ssl;

import java.io.File;

/**
 * Places and defaults of the SSL tool: the server's home folder (system property server.home,
 * set by the host at start, else the working folder), the folder under it where uploaded and
 * generated certificates are kept, and the keystore type used when none is named.
 */
public class SSLConstants {

    public static final String SERVER_HOME = new File(System.getProperty("server.home", ".")).getAbsolutePath();

    public static final String DEFAULT_CERTIFICATE_DIR = "Certificates";

    public static final String DEFAULT_KEYSTORE_TYPE = "JKS";
}
