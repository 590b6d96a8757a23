/*
 * Runs report exports in the background with one single-thread executor per user, created the
 * first time that user submits. As a result, each user's exports run one at a time in submission
 * order, while different users' exports can run at the same time. Both methods are synchronized on
 * the class, which guards the shared static map.
 */
package com.calvodex.o365.server.export;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("JpaQueryApiInspection")
public class ExportQueue {
    private static HashMap<Long, ExecutorService> exportQueueVsUser = new HashMap();
    private static Logger logger = Logger.getLogger("O365Logger");
    ExportQueue (){}
    public static synchronized void addExportQueue(final Long userId, final ReportExporter.ExportConfig currentExportConfig) {
        if (!exportQueueVsUser.containsKey(userId)) {
            exportQueueVsUser.put(userId, Executors.newSingleThreadExecutor());
        }
        exportQueueVsUser.get(userId).submit(new Runnable() {
            public void run() {
                try {
                    logger.log(Level.INFO, "Export Queue Started");
                    currentExportConfig.exportFile();
                }  catch (Exception exception) {
                    logger.log(Level.SEVERE, "Export Error Queue", exception);
                }
            }
        });
    }
    public static synchronized void shutdownExportQueue() {
        for (ExecutorService es : exportQueueVsUser.values()) {
            // shutdown lets queued exports finish but accepts no new ones; the executors stay in
            // the map.
            es.shutdown();
        }
    }
}
