/*
 * Holds one ReportQueue per generation id in a singleton map. registerForUpdation must run first,
 * because add, isCompleted and stopReportQueue fetch the queue by id and would dereference null
 * for an unknown or deregistered id. stopReportQueue shuts the queue down before removing it.
 */
package com.calvodex.o365.server.reports.db;

import com.calvodex.o365.server.reports.ReportQueue;

import java.util.Hashtable;
import java.util.logging.Logger;

/**
 * Keeps one report queue per generation id for single row data that will be written to the database.
 */
public class DBQueue {

	private Hashtable<Long,ReportQueue> generationIdQueueMap = null;
	private static final DBQueue INSTANCE  = new DBQueue();
	private static Logger logger = Logger.getLogger("DBQueue");

	public static DBQueue getInstance() {
		return INSTANCE;
	}

	private DBQueue(){
		generationIdQueueMap = new Hashtable<Long,ReportQueue>();
	}
	/**
	 * A repeat registration for the same id keeps the existing queue and its original props.
	 */
	public synchronized void registerForUpdation(String tableName,Long generationId,Hashtable prop){
		if(generationIdQueueMap.get(generationId)==null){
			ReportQueue queue = new ReportQueue();
			queue.setProps(generationId, prop);
			generationIdQueueMap.put(generationId, queue);

		}
	}
	/**
	 * Removes the mapping only and does not shut the queue down.
	 */
	public void deRegister(Long generationId){
		generationIdQueueMap.remove(generationId);
	}


	public void add(Long generationId,String  guid,Hashtable singleRowMap,String table){
		ReportQueue queue = generationIdQueueMap.get(generationId);
		queue.addToQueue(generationId,guid,singleRowMap,table);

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
