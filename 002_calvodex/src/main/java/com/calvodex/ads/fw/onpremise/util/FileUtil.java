package com.calvodex.ads.fw.onpremise.util;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Exclusive locks on files that several threads or processes rewrite (Elasticsearch scripts and
 * properties), so that no reader sees a half-written file.
 */
public class FileUtil {

    private static Logger logger = Logger.getLogger("ESLogger");

    private static final int DEFAULT_TIMEOUT = 30000;
    private static final int RETRY_INTERVAL = 500;

    /**
     * An exclusive lock, waiting up to 30 seconds for it; null when it cannot be had.
     */
    public static FileLock getLockForFile(FileChannel channel, String fileName) {
        return getLockForFile(channel, fileName, false, true, DEFAULT_TIMEOUT);
    }

    /**
     * A lock on the whole file (shared or exclusive). With wait set the lock is tried again until
     * timeoutMillis have passed; returns null when no lock was had.
     */
    public static FileLock getLockForFile(FileChannel channel, String fileName, boolean shared, boolean wait, int timeoutMillis) {
        long waitUntil = System.currentTimeMillis() + timeoutMillis;
        do {
            try {
                FileLock lock = channel.tryLock(0L, Long.MAX_VALUE, shared);
                if (lock != null) {
                    return lock;
                }
            } catch (OverlappingFileLockException e) {
                logger.fine("File is locked by this process: " + fileName);
            } catch (IOException e) {
                logger.log(Level.INFO, "Error while locking " + fileName, e);
                return null;
            }
            if (!wait) {
                break;
            }
            try {
                Thread.sleep(RETRY_INTERVAL);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        } while (System.currentTimeMillis() < waitUntil);
        logger.info("Could not lock " + fileName);
        return null;
    }

    /**
     * Releases the lock (when there is one) and closes the channel.
     */
    public static void releaseLock(FileLock lock, FileChannel channel, String fileName) {
        try {
            if (lock != null && lock.isValid()) {
                lock.release();
            }
        } catch (IOException e) {
            logger.log(Level.INFO, "Error while releasing the lock of " + fileName, e);
        }
        try {
            if (channel != null && channel.isOpen()) {
                channel.close();
            }
        } catch (IOException e) {
            logger.log(Level.INFO, "Error while closing " + fileName, e);
        }
    }
}
