package com.calvodex.o365.server.performance.memory;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Memory diagnostics of the server process.
 */
public class MemoryUtil {

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Dumps the live objects of the heap to logs/heapdump_<time>.hprof under the server home
     * (server.home) and returns the file path.
     */
    public static String generateHeapDump() throws Exception {
        File file = new File(new File(System.getProperty("server.home", "."), "logs"),
                "heapdump_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".hprof");
        file.getParentFile().mkdirs();
        HotSpotDiagnosticMXBean diagnostic = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
        diagnostic.dumpHeap(file.getAbsolutePath(), true);
        logger.log(Level.INFO, "Heap dump written to {0}", file.getAbsolutePath());
        return file.getAbsolutePath();
    }
}
