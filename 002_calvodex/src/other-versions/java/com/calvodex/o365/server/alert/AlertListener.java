package com.calvodex.o365.server.alert;

import com.calvodex.o365.server.archive.DataArchiver;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Single worker thread that drains queued audit batches into alert updates; a fresh thread is made
 * once the last one has finished.
 */
public class AlertListener extends Thread {
    public volatile static boolean isAlertRunning = false;
    private static volatile AlertListener alertListener;
    private static Logger logger = Logger.getLogger("O365Logger");
    private PriorityBlockingQueue<AuditPropHolder> priorityQueue = new PriorityBlockingQueue<AuditPropHolder>();
    private int priority = 1;
    private volatile boolean finished = false;

    private AlertListener() {

    }

    /**
     * A Thread cannot be restarted, so a terminated or finished instance is replaced; entries still
     * in its queue are dropped with it.
     */
    public static synchronized AlertListener getInstance() {
        if (alertListener == null) {
            alertListener = new AlertListener();
        } else if (alertListener.getState() == State.TERMINATED || alertListener.finished) {
            alertListener = new AlertListener();
        }
        return alertListener;
    }

    /**
     * Rising priority makes the queue hand out entries in insertion order, so batches are
     * processed first in, first out.
     */
    public synchronized void addToQueue(JSONObject auditProps) {
        if (finished) {
            getInstance().addToQueue(auditProps);
            return;
        }
        priority++;
        priorityQueue.add(new AuditPropHolder(auditProps, priority));
        logger.info("UpdateAlert Queue Size ::" + priorityQueue.size());
        // Starts the thread on the first add only; later adds while running just enqueue.
        if (this.getState() == State.NEW) {
            this.start();
        }
    }

    @Override
    public void run() {
        isAlertRunning = true;
        DataArchiver inst = DataArchiver.getInstance();
        // Alert processing waits, polling every five seconds, until data archiving finishes; an
        // interrupt is logged and waiting continues.
        while (inst.isDataArchiveInProgress()) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ex) {
                logger.log(Level.INFO, ex.getMessage(), ex);
            }
        }
        AuditPropHolder auditProps = nextEntry();
        // Runs until the queue is empty, then the thread ends; an add made after the last poll is
        // handed to a fresh instance.
        while (auditProps != null) {
            try {
                AlertHandler.updateAlerts(auditProps.auditProps);
                logger.info("Updating alerts profile id:" + auditProps.auditProps.get("PROFILE_ID") + "Queue size ::" + priorityQueue.size() + " MIN TIME:" + auditProps.auditProps.optLong("MIN_EVENT_DATE", -1) + " MAX TIME:" + auditProps.auditProps.optLong("MAX_EVENT_DATE", -1));
            } catch (Exception ex) {
                // A failing batch is logged and skipped so the rest still run.
                logger.log(Level.INFO, ex.getMessage(), ex);
            }
            auditProps = nextEntry();
        }
    }

    private synchronized AuditPropHolder nextEntry() {
        AuditPropHolder next = priorityQueue.poll();
        if (next == null) {
            // cleared before finished, so a fresh instance started after this keeps its flag set
            isAlertRunning = false;
            finished = true;
        }
        return next;
    }

    public static class AuditPropHolder implements Comparable<AuditPropHolder> {

        private JSONObject auditProps;
        private int priority;

        private AuditPropHolder(JSONObject jsonObject, int priority) {
            this.auditProps = jsonObject;
            this.priority = priority;
        }

        @Override
        public int compareTo(AuditPropHolder o) {
            return Integer.compare(this.priority, o.priority);
        }
    }

}
