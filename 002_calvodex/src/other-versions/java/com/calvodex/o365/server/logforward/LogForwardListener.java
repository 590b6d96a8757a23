/*
 * Batches audit messages on a background thread and passes each to LogForwardHandler.sendMessage.
 * Producers add under LOCK. About every 100 ms the loop checks the queue and, once 50 or more
 * messages wait, swaps in a fresh list and sends the old one outside the lock. When listen turns
 * false or the loop fails, shutdown flushes the rest and saves the time marks.
 */
package com.calvodex.o365.server.logforward;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LogForwardListener extends Thread {

    private static Logger logger = Logger.getLogger("O365Logger");

    private static volatile LogForwardListener instance = null;

    // keeps the listener Thread running (set it to false to stop)
    public static volatile Boolean listen = false;

    // size of the Queue to send the log
    private static final int BATCH_COUNT = 50;

    /**
     * The list is replaced on each drain rather than cleared, so a batch being sent is not shared
     * with new producers.
     */
    public static ArrayList<JSONObject> messageQueue = new ArrayList<>(BATCH_COUNT);

    public static final Object LOCK = new Object();

    /**
     * to make it singleton
     * 
     * @return the single listener instance
     */
    public static LogForwardListener getInstance() {
	if (instance == null) {
	    synchronized (LogForwardListener.class) {
		if (instance == null) {
		    instance = new LogForwardListener();
		}
	    }
	}
	return instance;
    }

    public static void stopListening() {
	listen = false;
    }

    public static void addToQueue(JSONObject message) {
	try {
	    synchronized (LOCK) {
		messageQueue.add(message);
	    }
	} catch (Exception e) {
	    logger.log(Level.INFO, e.getMessage(), e);
	}
    }

    /**
     * Starts a fresh listener thread if the current one is not alive
     */
    public synchronized void startThread() {
	try {
	    // A finished Thread cannot be started again, so a dead listener is replaced by a new
	    // instance. listen is set before start so the new loop does not exit at once.
	    if (instance.isAlive() == false) {
		instance = null;
		getInstance();
		listen = true;
		instance.start();
	    }
	} catch (Exception e) {
	    logger.log(Level.INFO, e.getMessage(), e);
	}

    }

    @Override
    public void run() {
	try {
	    while (listen) {
		sleep(100);
		// Fewer than 50 queued messages wait until more arrive or the thread shuts down.
		if (messageQueue.size() >= BATCH_COUNT) {
		    ArrayList<JSONObject> logs = null;
		    synchronized (LOCK) {
			logs = messageQueue;
			messageQueue = new ArrayList<>(BATCH_COUNT);
		    }
		    sendLogs(logs);
		}
	    }
	} catch (Exception e) {
	    logger.log(Level.INFO, e.getMessage(), e);
	} finally {
	    shutdown();
	}
    }

    // to send all the logs
    private void sendLogs(ArrayList<JSONObject> logs) {
	try {
	    for (int i = 0; i < logs.size(); i++) {
		LogForwardHandler.sendMessage(logs.get(i));
	    }
	} catch (Exception e) {
	    logger.log(Level.INFO, e.getMessage(), e);
	}
    }

    private void shutdown() {
	try {
	    if (messageQueue.isEmpty() == false) 
	    {
		ArrayList<JSONObject> logs = null;
		synchronized (LOCK) {
		    logs = messageQueue;
		    messageQueue = new ArrayList<>(BATCH_COUNT);
		}
		sendLogs(logs);
	    }
	} catch (Exception e) {
	    logger.log(Level.INFO, e.getMessage(), e);
	} finally {
	    // Runs even when the flush fails, so the raised time marks are still saved.
	    LogForwardHandler.saveCategoryVsTimestamp();
	}
    }
}
