/*
 * Holds a process-wide, two-level registry of ProgressBar objects, keyed first by a process type
 * string and then by a numeric process id. A caller registers a bar when a process starts, later
 * callers fetch it by the same pair, and processCompleted removes it, while each per-type inner
 * map stays once created.
 */
package com.calvodex.rmp.virtual.progressbar;

import com.calvodex.rmp.common.LogWriter;

import java.util.concurrent.ConcurrentHashMap;

public class ProgressManager {

    private static ProgressManager instance = null;

    /**
     * The lock is taken on every call, not only the first, so the instance is created once.
     */
    public static ProgressManager getProgressManager() {
        synchronized (ProgressManager.class) {
            if (instance == null) {
                instance = new ProgressManager();
            }
        }
        return instance;
    }

    private ConcurrentHashMap<String, ConcurrentHashMap> progressBarHash = null;

    private ProgressManager() {
        progressBarHash = new ConcurrentHashMap<String, ConcurrentHashMap>();
    }

    public ProgressBar registerProcess(String processType, Long processIdentifier, ProgressBar progressBarObject) {
        // The outer map is filled with putIfAbsent, so racing threads share a single inner map.
        if (!progressBarHash.containsKey(processType)) {
            progressBarHash.putIfAbsent(processType, new ConcurrentHashMap());
        }
        ConcurrentHashMap innerProcessHash = progressBarHash.get(processType);
        // If a bar already exists for this id, the one passed in is discarded and the existing bar
        // is returned, so callers should use the return value.
        if (!innerProcessHash.containsKey(processIdentifier)) {
            progressBarHash.get(processType).put(processIdentifier, progressBarObject);
        }
        return (ProgressBar) progressBarHash.get(processType).get(processIdentifier);
    }

    public ProgressBar getProcess(String processType, Long processIdentifier) {
        ProgressBar processInstance = null;
        try {
            // An unknown process type makes the outer lookup return null, and the resulting
            // NullPointerException is caught, so the method returns null just as for an unknown
            // id.
            processInstance = (ProgressBar) progressBarHash.get(processType).get(processIdentifier);
        } catch (Exception e) {
            LogWriter.virtual.severe("Null Exception at ProgressManager.getProcess()");
        }
        return processInstance;
    }

    public void processCompleted(String processType, Long processIdentifier) {
        try {
            progressBarHash.get(processType).remove(processIdentifier);
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
    }
}
