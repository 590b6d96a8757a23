// Stand-in for the application framework's licence-file library (com.adventnet.tools.prevalent, not served by any
// registry): licence validation. This build holds no licence key, so no file can be verified: every validation
// refuses and nothing is copied over the installed licence.
package com.adventnet.tools.prevalent;

import java.util.logging.Logger;

public final class Validation {

    private static final Logger LOGGER = Logger.getLogger(Validation.class.getName());

    private static final Validation INSTANCE = new Validation();

    private Validation() {
    }

    public static Validation getInstance() {
        return INSTANCE;
    }

    /**
     * Validates a new licence file for the given user against the installation. Always false: without the
     * vendor's key there is nothing to check a licence signature against.
     */
    public boolean doValidation(String installDir, String user, String newLicenseFile, boolean silent) {
        LOGGER.warning("Licence file " + newLicenseFile + " (user " + user + ") refused: this build cannot verify licences");
        return false;
    }

    /** Copies a validated licence over the installed one. No file is ever validated, so this refuses. */
    public boolean copyLicenseFile(String installDir, String newLicenseFile) {
        LOGGER.warning("Licence file " + newLicenseFile + " not installed: it was not validated");
        return false;
    }
}
