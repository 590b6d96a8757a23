// Stand-in for the application framework's licence-file library (com.adventnet.tools.prevalent, not served by any
// registry): where the licence files of the installation lie.
package com.adventnet.tools.prevalent;

import java.io.File;

public final class LUtil {

    private LUtil() {
    }

    /**
     * The installation directory: the "server.home" system property, else the parent of the working directory
     * (the product starts from its bin folder).
     */
    public static String getDir() {
        String home = System.getProperty("server.home");
        if (home != null && !home.trim().isEmpty()) {
            return new File(home).getAbsolutePath();
        }
        File parent = new File(System.getProperty("user.dir")).getAbsoluteFile().getParentFile();
        return parent != null ? parent.getPath() : System.getProperty("user.dir");
    }

    /** The licence folder below {@link #getDir()}. */
    public static String getLicenseDir() {
        return "lib";
    }
}
