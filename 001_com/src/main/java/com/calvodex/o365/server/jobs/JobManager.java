package com.calvodex.o365.server.jobs;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds recent jobs in memory, keyed by ids that always increase. A per-user list keeps each
 * user's job ids with the newest first.
 */
public class JobManager {
    public static final Long SYSTEM = -1L;
    public static Object jobNotify = new Object();
    public volatile static long lastModifiedTime = -1;
    public static long lastAccesstime = -1;
    /**
     * The skip list is ordered by id, so firstKey is always the oldest job still held.
     */
    private static ConcurrentSkipListMap<Long, Job> jobs = new ConcurrentSkipListMap<Long, Job>();
    private static Map<Long, List<Long>> jobVsUser = new ConcurrentHashMap<Long, List<Long>>();
    private volatile static AtomicLong jobId = new AtomicLong(0L);
    private static JobManager jobManager = null;

    public synchronized static JobManager getInstance() {
        if (jobManager == null) {
            lastModifiedTime = System.nanoTime();
            jobManager = new JobManager();
        }
        return jobManager;
    }

    public static ConcurrentSkipListMap<Long, Job> getAllJobs() {
        return jobs;
    }

    public void updateLastModifiedTime() {
        synchronized (jobNotify) {
            lastModifiedTime = System.nanoTime();
            jobNotify.notifyAll();
        }
    }

    public synchronized void addJob(Long userId, Job job) {
        // Ids start at 1 and are never reused.
        Long jobId = JobManager.jobId.incrementAndGet();
        job.setJobId(jobId);
        jobs.put(jobId, job);
        if (!jobVsUser.containsKey(userId)) {
            List<Long> userJobs = new CopyOnWriteArrayList<Long>();
            jobVsUser.put(userId, userJobs);
        }
        // New ids go to the front so each user's list stays newest first.
        jobVsUser.get(userId).add(0, jobId);

        // This keeps the map near 100 jobs. It does not remove the id from the user lists, but
        // readers skip ids whose job is gone.
        if (jobs.size() > 100) {
            jobs.remove(jobs.firstKey());
        }
        // On every 100th id, one more oldest job is dropped, and its id is also removed from every
        // user list.
        if (jobId % 100 == 0) {
            Long lastId = jobs.firstKey();
            jobs.remove(lastId);
            for (List<Long> userJobs : jobVsUser.values()) {
                userJobs.remove(lastId);
            }
        }
        // The timestamp changes under the monitor before notifyAll. Threads waiting on jobNotify
        // can then compare lastModifiedTime to spot the change.
        synchronized (jobNotify) {
            try {
                lastModifiedTime = System.nanoTime();
                jobNotify.notifyAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public JSONArray getAllJobs(Long userId) {
        JSONArray result = new JSONArray();
        // Walks the keys in descending order so the result lists the newest jobs first.
        Iterator<Long> it = jobs.descendingKeySet().iterator();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
        SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());
        while (it.hasNext()) {
            Job job = jobs.get(it.next());
            // Jobs marked ADMIN_RMV are hidden from this all-jobs view but still appear in the
            // owner's current jobs.
            if (job != null && job.seenBy != Job.SEEN_BY.ADMIN_RMV) {
                JSONObject j = job.toJson(rb, sdf);

                result.put(j);
            }
        }

        return result;
    }

    public JSONArray getCurrentJobs(Long userId, Long lastJobId) throws Exception {
        List<Long> userJobs = jobVsUser.get(userId);
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
        SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());
        JSONArray result = new JSONArray();
        if (userJobs != null) {
            // The default bundle is used only when the user has no bundle of their own.
            if (rb == null) {
                rb = I18N.getInstance().getBundle();
            }
            for (Long jobId : userJobs) {
                Job job = jobs.get(jobId);
                if (job != null) {
                    result.put(job.toJson(rb, sdf));
                }
            }
        }

        return result;
    }


    public void getOldJobs() {
        Job jobs = JobManager.jobs.get(SYSTEM);
        jobs.isCompleted();
    }

    public Job getJob(Long jobId) {
        return jobs.get(jobId);
    }

    public JSONObject getJobFailureDetails(Long userId, Long jobId) {
        JSONObject details = new JSONObject();
        try {
            Job job = getJob(jobId);
            // Another user's job is shown only to the default admin, whose job list shows every job.
            if (!job.userId.equals(userId) && !HDTAuthHandler.getAuthObject().isDefaultAdmin) {
                return details;
            }
            SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());
            // An unknown id makes job null. The exception is printed and an empty object is
            // returned.
            details = job.toJson(I18N.getInstance().getBundle(), sdf);
            details.put("DETAILS", job.getFailureDetails().get("DETAILS"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return details;
    }

    public void removeAccount(Long accountId) {
        try {
            // Skip-list iterators are weakly consistent, so removing entries while iterating does
            // not throw.
            Iterator<Long> it = jobs.navigableKeySet().iterator();
            while (it.hasNext()) {
                Long jobId = it.next();
                Job j = jobs.get(jobId);
                if (j != null && j.accountId != null && j.accountId.equals(accountId)) {
                    jobs.remove(j.getJobId());
                }
            }
            updateLastModifiedTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only completed jobs change state. The owner who is also the default admin moves a job
     * straight to ALL. Otherwise a job becomes ALL once both the owner and another user have seen
     * it.
     */
    public void markAsSeen(Long jobId, Long userId, boolean isDefaultAdmin) {
        Job job = jobs.get(jobId);
        if (job != null && job.isCompleted) {
            if (job.userId.equals(userId) && isDefaultAdmin) {
                job.markAsSeen(Job.SEEN_BY.ALL);
            } else if (job.userId.equals(userId)) {
                job.markAsSeen((job.seenBy == Job.SEEN_BY.ADMIN || job.seenBy == Job.SEEN_BY.ADMIN_RMV) ? Job.SEEN_BY.ALL : Job.SEEN_BY.USER);
            } else {
                job.markAsSeen(job.seenBy == Job.SEEN_BY.USER ? Job.SEEN_BY.ALL : Job.SEEN_BY.ADMIN);
            }
        }
    }

    /**
     * Only completed jobs are affected. The owner always drops the id from their own list. Any
     * other user only marks the job ADMIN_RMV, which hides it from getAllJobs.
     */
    public void removeJob(Long jobId, Long userId, boolean isDefaultAdmin) {
        Job job = jobs.get(jobId);
        if (job.isCompleted) {
            if (job.userId.equals(userId)) {
                if (!(job.seenBy == Job.SEEN_BY.NONE || job.seenBy != Job.SEEN_BY.ADMIN_RMV) || isDefaultAdmin) {
                    jobs.remove(jobId);
                }
                jobVsUser.get(job.userId).remove(jobId);
            } else {
                job.markAsSeen(Job.SEEN_BY.ADMIN_RMV);
            }
        }
    }
}
