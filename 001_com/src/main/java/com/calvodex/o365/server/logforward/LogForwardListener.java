/*
 * A background thread that collects audit messages and passes them in batches to
 * LogForwardHandler.sendMessage. Producers call addToQueue. run checks the queue every 100 ms, and
 * once 50 or more messages are waiting it swaps in a new list under LOCK and forwards the old list
 * outside the lock. When listen turns false or the loop throws, shutdown forwards what remains and
 * saves the per-key timestamps. startThread reads instance, so getInstance must be called first.
 */
package com.calvodex.o365.server.logforward;

import java.util.ArrayList;

import org.json.JSONObject;

public class LogForwardListener extends Thread
{
    /**
     * Double-checked singleton. volatile makes other threads see a fully built instance.
     */
    private static volatile LogForwardListener instance = null;
    public static volatile Boolean listen = false;
    
    private final static int BATCH_COUNT = 50;
    /**
     * Replaced, not cleared, on each flush, so a batch already handed to sendLogs is not changed
     * by later adds.
     */
    public static ArrayList<JSONObject> messageQueue = new ArrayList(BATCH_COUNT);
    public static final Object LOCK = new Object();
    
    //This method is to get instance of this class
    public static LogForwardListener getInstance()
    {
        if(instance == null)
        {
            synchronized (LogForwardListener.class)
            {
                if(instance == null)
                {
                    instance = new LogForwardListener();
                }
            }
        }
        return instance;
    }
    
    public static void stopListening()
    {
        listen = false;
    }
    
    public static void addToQueue(JSONObject message)
    {
        try
        {
            synchronized(LOCK)
            {
                messageQueue.add(message);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    //To start thread
    public synchronized void startThread()
    {
        try
        {
            // A Thread can only be started once, so a thread that is not running is replaced with
            // a fresh instance before start.
            if(!instance.isAlive())
            {
                instance = null;
                LogForwardListener.getInstance();
                listen = true;
                instance.start();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    //Thread run method
    public void run()
    {
        try
        {
            while(listen)
            {
                sleep(100);
                // The size is read without the lock. Below 50, messages wait for a later check or
                // for shutdown.
                if(messageQueue.size() >= BATCH_COUNT)
                {
                    ArrayList<JSONObject> logs = null;
                    synchronized(LOCK)
                    {
                        logs = messageQueue;
                        messageQueue = new ArrayList(BATCH_COUNT);
                    }
                    sendLogs(logs);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            shutdown();
        }
    }
    
    private void sendLogs(ArrayList<JSONObject> logs)
    {
        try
        {
            for(int i =0; i < logs.size(); i++)
            {
                LogForwardHandler.sendMessage(logs.get(i));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Forwards any leftover messages, then the finally block saves the timestamps even if
     * forwarding throws.
     */
    private void shutdown()
    {
        try
        {
            if(!messageQueue.isEmpty())
            {
                ArrayList<JSONObject> logs = null;
                synchronized(LOCK)
                {
                    logs = messageQueue;
                    messageQueue = new ArrayList(BATCH_COUNT);
                }
                sendLogs(logs);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            LogForwardHandler.saveCategoryVsTimestamp();
        }
    }
    
}
