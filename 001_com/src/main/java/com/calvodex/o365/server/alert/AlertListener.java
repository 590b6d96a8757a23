/*
 * Collects JSON audit-property entries and feeds them, one at a time on a single background
 * thread, to AlertHandler.updateAlerts. getInstance keeps one listener at a time and builds a new
 * one once the previous listener has terminated or drained its queue, and addToQueue starts the
 * thread on the first entry it receives. Before taking any entry, the thread waits until
 * DataArchiver reports no archive in progress, then polls entries in arrival order until the queue
 * is empty. At that point it marks itself done and clears the shared isAlertRunning flag.
 */
package com.calvodex.o365.server.alert;

import com.calvodex.o365.server.archive.DataArchiver;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AlertListener extends Thread
{
    public static volatile boolean isAlertRunning = false;

    private static volatile AlertListener alertListener;

    private static Logger logger = Logger.getLogger("Alert Queue Logger");

    /**
     * Ordered by each holder's priority, smallest first, so together with the rising counter it
     * behaves as a first-in, first-out queue.
     */
    private PriorityBlockingQueue<AuditPropHolder> priorityQueue = new PriorityBlockingQueue<>();

    /**
     * Counter starts at 1 and is incremented before use, so the first entry gets 2.
     */
    private int priority = 1;

    private volatile boolean done = false;

    private AlertListener()
    {
    }

    public static synchronized AlertListener getInstance()
    {
        if (alertListener == null)
        {
            alertListener = new AlertListener();
        }
        else if (alertListener.getState() == State.TERMINATED || alertListener.done)
        {
            alertListener = new AlertListener();
        }

        return alertListener;
    }

    public synchronized void addToQueue(JSONObject auditProps)
    {
        // A listener that has finished its queue hands the entry to the current instance.
        if (done)
        {
            getInstance().addToQueue(auditProps);
            return;
        }

        // Each entry gets a larger number than every earlier one; for example, entries A and B get
        // 2 and 3, and A is polled first.
        priority++;

        priorityQueue.add(new AuditPropHolder(auditProps, priority));

        logger.info("UpdateAlert Queue Size ::" + priorityQueue.size());

        // A Thread can be started only once, so only the first entry starts the thread; later
        // entries join the running queue.
        if (getState() == State.NEW)
        {
            start();
        }
    }

    @Override
    public void run()
    {
        isAlertRunning = true;
        DataArchiver inst = DataArchiver.getInstance();
        while (inst.isDataArchiveInProgress())
        {
            try
            {
                Thread.sleep(5000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        AuditPropHolder auditProps = pollOrFinish();

        while (auditProps != null)
        {
            try
            {
                AlertHandler.updateAlerts(auditProps.auditProps);
                logger.info("Updating alerts profile id:" + auditProps.auditProps.get("PROFILE_ID") + "Queue size ::" + priorityQueue.size() + " MIN TIME:" + auditProps.auditProps.optLong("MIN_EVENT_DATE", -1) + " MAX TIME:" + auditProps.auditProps.optLong("MAX_EVENT_DATE", -1));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            auditProps = pollOrFinish();
        }
    }

    /**
     * Shares this instance's monitor with addToQueue, so a concurrent add lands before this poll
     * or sees done and goes to a new instance.
     */
    private synchronized AuditPropHolder pollOrFinish()
    {
        AuditPropHolder next = priorityQueue.poll();
        if (next == null)
        {
            // cleared before done, so a listener started after this one keeps the flag set
            isAlertRunning = false;
            done = true;
        }
        return next;
    }

    public static class AuditPropHolder implements Comparable<AuditPropHolder>
    {
        private JSONObject auditProps;

        private int priority;

        private AuditPropHolder(JSONObject jsonObject, int priority)
        {
            this.auditProps = jsonObject;
            this.priority = priority;
        }

        @Override
        public int compareTo(AuditPropHolder o)
        {
            return Integer.compare(priority, o.priority);
        }

    }

}
