package com.calvodex.o365.server.profiles;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Whether the runs of report profiles are shown as jobs in the jobs list; a support option
 * switches it.
 */
public class ProfileJob {

    private static Logger logger = Logger.getLogger("O365Logger");
    private static volatile boolean showJob = false;

    /**
     * Switches the option and returns its new value.
     */
    public static synchronized boolean toggleShowJob() {
        showJob = !showJob;
        logger.log(Level.INFO, "Profile jobs shown: {0}", showJob);
        return showJob;
    }
}
