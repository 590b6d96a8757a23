/*
 * Keeps one process-wide map from generation id to a ReportQueue, so each report generation gets
 * its own queue. Callers register an id first. After that, add, isCompleted and stopReportQueue
 * look the queue up by that id. stopReportQueue also shuts the queue down and drops the mapping.
 */
package com.calvodex.o365.server.reports.db;

import com.calvodex.o365.server.reports.ReportQueue;

import java.util.Hashtable;
import java.util.logging.Logger;

public class DBQueue {
   private Hashtable<Long, ReportQueue> generationIdQueueMap = null;
   private static final DBQueue INSTANCE = new DBQueue();
   private static Logger logger = Logger.getLogger("DBQueue");
   
   public static DBQueue getInstance(){
           return INSTANCE;
   }
   
   private DBQueue() {
	   generationIdQueueMap = new Hashtable<Long,ReportQueue>();
   }

   /**
    * Only the first registration for an id creates a queue. Later calls with the same id keep the
    * existing queue and ignore the new props.
    */
   public synchronized void registerForUpdation(String tableName, Long generationId, Hashtable prop){
	   if(generationIdQueueMap.get(generationId)==null){
		   ReportQueue queue = new ReportQueue();
		   queue.setProps(generationId, prop);
		   generationIdQueueMap.put(generationId, queue);
	   }	   
   }
   
   public void deRegister(Long generationId){
	   generationIdQueueMap.remove(generationId);
   }
   
   public void add(Long generationId, String guid, Hashtable singleRowMap, String table){
	   // Requires a prior registration for this id, or the lookup yields null and the call throws
	   // NullPointerException.
	   ReportQueue queue = generationIdQueueMap.get(generationId); 
	   queue.addToQueue(generationId, guid, singleRowMap, table);
   }
   
   public boolean isCompleted(Long generationId){
	   ReportQueue queue = generationIdQueueMap.get(generationId);
	   return queue.isCompleted();
   }
   
   public void stopReportQueue(Long generationId)
   {
	   ReportQueue queue = generationIdQueueMap.get(generationId);
	   queue.shutDown();
	   deRegister(generationId);
   }
}
