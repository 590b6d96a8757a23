package com.calvodex.ads.startup.util;

import java.lang.management.ManagementFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Memory figures of the machine, used to size the server's heap.
 */
public class MemoryManagement {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /** Physical memory of the machine in MB, or -1 when the JVM does not report it. */
    public static long getSystemRamSizeinMB() {
        try {
            java.lang.management.OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
            if (bean instanceof com.sun.management.OperatingSystemMXBean) {
                return ((com.sun.management.OperatingSystemMXBean) bean).getTotalMemorySize() / (1024L * 1024L);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "MemoryManagement.getSystemRamSizeinMB: " + e);
        }
        return -1;
    }
}
