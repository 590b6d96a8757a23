package com.calvodex.o365.server.restapi;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Runs REST API listeners (report collectors) at most MAX_RUNNING at a time; the others wait in
 * order. A listener that is a Thread is started as its own thread and waited for, so its state
 * (TERMINATED once done) tells its callers when it has finished.
 */
public class RestAPIQueue {

    private static final int MAX_RUNNING = 3;
    private static Logger logger = Logger.getLogger("O365Logger");
    private static RestAPIQueue restAPIQueue = null;

    private final ExecutorService executor = Executors.newFixedThreadPool(MAX_RUNNING);

    private RestAPIQueue() {
    }

    public static synchronized RestAPIQueue getInstance() {
        if (restAPIQueue == null) {
            restAPIQueue = new RestAPIQueue();
        }
        return restAPIQueue;
    }

    /**
     * Hands the properties to the listener at once, then queues its run.
     */
    public void addToQueue(final RestAPILifeCycleListener listener, JSONObject props) throws Exception {
        listener.setProps(props);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (listener instanceof Thread) {
                        Thread thread = (Thread) listener;
                        thread.start();
                        thread.join();
                    } else {
                        listener.run();
                    }
                    listener.onComplete();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    listener.onError();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "REST API listener failed", e);
                    listener.onError();
                }
            }
        });
    }
}
