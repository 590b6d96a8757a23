/*
 * Keeps an in-memory registry of background jobs in static state: addJob numbers each job from a
 * counter, stores it in an id-sorted map and prepends its id to the submitting user's list, and
 * the read methods turn jobs into JSON for the caller's locale and time zone. addJob and
 * removeAccount stamp lastModifiedTime and wake threads waiting on jobNotify. Completed jobs are
 * pruned oldest first once the map grows past 100 entries, and per-job seen flags decide which
 * views still show a job.
 */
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
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class JobManager {
    public static final Long SYSTEM = -1L;
    
    /**
     * Monitor that waiters block on; lastModifiedTime is only stamped inside it before notifyAll,
     * so a woken thread sees the new stamp.
     */
    public static Object jobNotify=new Object();
    public static volatile long lastModifiedTime=-1;
    /**
     * Keyed by job id, so ascending iteration runs from oldest to newest job.
     */
    private static ConcurrentSkipListMap<Long, Job> jobs  = new ConcurrentSkipListMap<Long, Job>();

    /**
     * Each user's job ids, newest first because addJob inserts at index 0; ids dropped from jobs
     * can remain here, so readers skip null lookups.
     */
    private static Map<Long, List<Long>> jobVsUser = new ConcurrentHashMap<>();

    /**
     * Starts at 0 and is incremented before use, so the first job gets id 1.
     */
    private static volatile AtomicLong jobId = new AtomicLong(0);


    private static JobManager jobManager = null;

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Created lazily under the class lock; all job state is static, so this instance only gives
     * access to it.
     */
    public static synchronized JobManager getInstance()
    {
        if(jobManager == null)
        {
        	 lastModifiedTime=System.nanoTime();
            jobManager = new JobManager();
        }

        return jobManager;
    }

    public static ConcurrentSkipListMap<Long, Job> getAllJobs() {
        return jobs;
    }

    public void updateLastModifiedTime(){
    	synchronized (jobNotify) {
    		 lastModifiedTime=System.nanoTime();
             jobNotify.notifyAll();
		}
    	
    }

    /**
     * Synchronized on the singleton, so id assignment, pruning and notification run one caller at
     * a time.
     */
    public synchronized void addJob(Long userId,Job job)
    {
        Long jobId = this.jobId.incrementAndGet();
        job.setJobId(jobId);
        jobs.put(jobId, job);
        if(!jobVsUser.containsKey(userId)){
            List<Long> userJobs = new CopyOnWriteArrayList<>();
            jobVsUser.put(userId, userJobs);
        }
        jobVsUser.get(userId).add(0,jobId);


        // Example: adding job 101 makes size 101, so the scan starts at id 1 and removes the first
        // completed job it finds; if none is completed nothing is removed. This pass leaves the id
        // in the user lists.
        if(JobManager.jobs.size() > 100){
            Iterator<Long> itr = JobManager.jobs.keySet().iterator();
            Boolean deleted = false;
            while (itr.hasNext() && !deleted){
                Long lastId = itr.next();
                if(JobManager.jobs.get(lastId).isCompleted){
                    JobManager.jobs.remove(lastId);
                    deleted = true;
                }
            }
        }

        // On every hundredth id a second pass removes the next oldest completed job and also
        // purges its id from every user's list.
        if(jobId %100 == 0){
            Iterator<Long> itr = JobManager.jobs.keySet().iterator();
            Boolean deleted = false;
            while (itr.hasNext() && !deleted){
                Long lastId = itr.next();
                if(JobManager.jobs.get(lastId).isCompleted){
                    JobManager.jobs.remove(lastId);
                    for (List<Long> userJobList : JobManager.jobVsUser.values()) {
                        userJobList.remove(lastId);
                    }
                    deleted = true;
                }
            }
        }
        synchronized (jobNotify) {
            try {
            	lastModifiedTime=System.nanoTime();
                jobNotify.notifyAll();
            } catch (Exception ex) {
                logger.log(Level.INFO, ex.getMessage(), ex);
            }
        }
    }

    public JSONArray getAllJobs(Long userId) {
        JSONArray result = new JSONArray();
        // Newest first.
        Iterator<Long> itr = JobManager.jobs.descendingKeySet().iterator();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
        SimpleDateFormat simpleDateFormat = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());
        while (itr.hasNext()){
            Job job = JobManager.jobs.get(itr.next());
            // Skip jobs removed by an admin and hidden jobs
            if(job != null && job.seenBy != Job.SEEN_BY.ADMIN_RMV && !job.isHidden) {
                JSONObject j = job.toJson(rb, simpleDateFormat);
                result.put(j);
            }
        }
        return result;
    }

    public JSONArray getCurrentJobs(Long userId, Long lastJobId) throws Exception {
        List<Long> userJobs = JobManager.jobVsUser.get(userId);
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
        SimpleDateFormat simpleDateFormat = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());
        JSONArray result = new JSONArray();
        if(userJobs != null){
            // Falls back to the default bundle here, unlike getAllJobs.
            if(rb == null){
                rb = I18N.getInstance().getBundle();
            }
            // Follows the user's list order, newest first.
            for(Long jobId : userJobs){
                Job job = JobManager.jobs.get(jobId);
                if(job != null && !job.isHidden) {
                    result.put(job.toJson(rb, simpleDateFormat));
                }
            }
        }
        return result;
    }

    public void getOldJobs(){
        Job jobs = JobManager.jobs.get(SYSTEM);
        jobs.isCompleted();
    }

    public Job getJob(Long jobId){
        return jobs.get(jobId);
    }

    public JSONObject getJobFailureDetails(Long userId, Long jobId){
        JSONObject details = new JSONObject();
        try{
            Job job = getJob(jobId);
            SimpleDateFormat simpleDateFormat = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());
            // Uses the default bundle regardless of user; if any step throws, such as for an id
            // with no job, the exception is logged and the object built so far is returned, empty
            // if toJson never completed.
            details = job.toJson(I18N.getInstance().getBundle(), simpleDateFormat);
            details.put("DETAILS", job.getFailureDetails().get("DETAILS"));
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return details;
    }

    public void removeAccount(Long accountId){
        try{
        	// The skip-list iterator is weakly consistent, so removing entries while iterating
        	// does not throw.
        	Iterator<Long> itr = JobManager.jobs.navigableKeySet().iterator();
            while (itr.hasNext()){
            	Long jobId = itr.next();
            	Job j = jobs.get(jobId);
            	if(j != null && j.accountId !=null && 
            			j.accountId.equals(accountId))
            	{
            		jobs.remove(j.getJobId());
            	}
            }
            updateLastModifiedTime();
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
    }

    /**
     * Only completed jobs change. Example: a non-owner marking a job the owner already saw (USER)
     * sets ALL; an owner marking a job an admin saw (ADMIN or ADMIN_RMV) also sets ALL; otherwise
     * each side records only itself.
     */
    public void markAsSeen(Long jobId, Long userId, boolean isDefaultAdmin){
        Job job = jobs.get(jobId);
        if(job != null && job.isCompleted){
            // If job generated by current user
            if(job.userId.equals(userId) && isDefaultAdmin){
                job.markAsSeen(Job.SEEN_BY.ALL);
            } else if(job.userId.equals(userId)){
                job.markAsSeen(job.seenBy == Job.SEEN_BY.ADMIN || job.seenBy == Job.SEEN_BY.ADMIN_RMV ? Job.SEEN_BY.ALL : Job.SEEN_BY.USER);
            } else {
                job.markAsSeen(job.seenBy == Job.SEEN_BY.USER ? Job.SEEN_BY.ALL : Job.SEEN_BY.ADMIN);
            }
        }
    }

    public void removeJob(Long jobId, Long userId, boolean isDefaultAdmin) {
        Job job = jobs.get(jobId);
        if(job.isCompleted) {
            // If job generated by current user
            if(job.userId.equals(userId)){
                // By operator precedence this is true when an admin has already removed the job
                // (ADMIN_RMV) or the caller is the default admin.
                if(job.seenBy != Job.SEEN_BY.NONE && job.seenBy == Job.SEEN_BY.ADMIN_RMV || isDefaultAdmin){
                   jobs.remove(jobId);
                }

                // The owner's list always drops the id, so the job leaves the owner's current jobs
                // even when it stays in the map.
                jobVsUser.get(job.userId).remove(jobId);
            } else {
                // A non-owner only flags the job, which hides it from getAllJobs while the owner
                // still sees it.
                job.markAsSeen(Job.SEEN_BY.ADMIN_RMV);
            }
        }
    }
}
