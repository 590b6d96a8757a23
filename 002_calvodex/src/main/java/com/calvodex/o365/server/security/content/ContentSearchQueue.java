/*
 * Runs content search listeners on a shared pool of three worker threads and keeps one
 * ContentSearchJob per report profile in a static table keyed by profile id. getInstance must be
 * called before addToQueue, because getInstance is what creates the pool.
 */
package com.calvodex.o365.server.security.content;

import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.restapi.RestAPILifeCycleListener;
import com.calvodex.o365.server.security.ContentSearchJob;

import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ContentSearchQueue {

    public static Hashtable<Long, ContentSearchJob> jobReference = new Hashtable<>();

    static ExecutorService executor = null;
    static ContentSearchQueue contentSearchQueue = null;


    public static ContentSearchQueue getInstance()
    {
        if (contentSearchQueue == null)
        {
            synchronized (ContentSearchQueue.class)
            {
                contentSearchQueue = new ContentSearchQueue();
                if (executor == null)
                {
                    executor = Executors.newFixedThreadPool(3);
                }
            }
        }
        return contentSearchQueue;
    }

    public void addToQueue(RestAPILifeCycleListener thread, JSONObject props) throws Exception
    {
        thread.setProps(props);

        ContentSearchJob searchJob = new ContentSearchJob(props.getString("REPORT_PROFILE_NAME"),
                props.getLong("REPORT_PROFILE_ID"),props.getLong("CREATED_BY"),props.getLong("O365_ACCOUNT_ID"));

        // Hashtable.put replaces any earlier job for the same profile id, so submitting one
        // profile twice leaves only the newest job in the table.
        jobReference.put(props.getLong("REPORT_PROFILE_ID"), searchJob);

        // optBoolean yields false when IS_TEMPORARY is absent.
        searchJob.setTemporary(props.optBoolean("IS_TEMPORARY"));

        Long genId = ProfileHandler.getReportProfileGenerationId(props);

        searchJob.setGenerationId(genId);

        executor.execute(thread);
    }
}
