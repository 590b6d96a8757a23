/*
 * Writes a text thread dump of this JVM to a file named after the current time, then lists any
 * deadlocked threads. It logs and returns the file path, or returns null when writing fails.
 */
package com.calvodex.o365.server.performance.cpu;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * CPU diagnostics of the server process.
 */
public class CPUUtil {

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Writes the stack of every live thread, with its state, CPU time and the lock it waits on, to
     * logs/threaddump_<time>.txt under the server home (server.home); returns the file
     * path, null when it could not be written.
     */
    public String generateThreadDump() {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        // When server.home is unset, the logs folder is taken under the working directory. The
        // name carries the time to the second.
        File file = new File(new File(System.getProperty("server.home", "."), "logs"),
                "threaddump_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".txt");
        // The result of mkdirs is not checked; if the folder is missing, opening the writer throws
        // an IOException, and the method then returns null.
        file.getParentFile().mkdirs();
        try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8.name())) {
            // CPU time is shown only when the JVM both supports and enables it; otherwise cpu
            // stays -1 and the field is left out.
            boolean cpuTime = threads.isThreadCpuTimeSupported() && threads.isThreadCpuTimeEnabled();
            // Monitor and synchronizer details are requested only when supported, since asking for
            // unsupported ones throws.
            for (ThreadInfo info : threads.dumpAllThreads(threads.isObjectMonitorUsageSupported(), threads.isSynchronizerUsageSupported())) {
                // The value is in nanoseconds and -1 for a thread that has ended. Integer division
                // gives whole milliseconds, e.g. 2,500,000 ns prints as cpu=2ms.
                long cpu = cpuTime ? threads.getThreadCpuTime(info.getThreadId()) : -1;
                out.println("\"" + info.getThreadName() + "\" id=" + info.getThreadId() + " " + info.getThreadState()
                        + (cpu >= 0 ? " cpu=" + (cpu / 1000000) + "ms" : ""));
                if (info.getLockName() != null) {
                    out.println("    waiting on " + info.getLockName() + (info.getLockOwnerName() != null ? " held by \"" + info.getLockOwnerName() + "\"" : ""));
                }
                for (StackTraceElement frame : info.getStackTrace()) {
                    out.println("    at " + frame);
                }
                out.println();
            }
            // This returns null when no threads are deadlocked, so the line is written only when a
            // deadlock exists.
            long[] deadlocked = threads.findDeadlockedThreads();
            if (deadlocked != null) {
                out.println("Deadlocked thread ids: " + java.util.Arrays.toString(deadlocked));
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Thread dump could not be written", e);
            return null;
        }
        logger.log(Level.INFO, "Thread dump written to {0}", file.getAbsolutePath());
        return file.getAbsolutePath();
    }
}
