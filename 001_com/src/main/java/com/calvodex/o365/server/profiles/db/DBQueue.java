/*
 * Keeps one process-wide registry of ProfileQueue workers keyed by audit generation id and routes
 * each call for a generation to its worker. registerForUpdation creates a worker the first time a
 * generation id is seen, which starts that worker's thread, and refreshes its properties on every
 * call. add, checkForNextUpdate and isCompleted look the worker up in executionIdMap, so the
 * generation must be registered and not yet deregistered. stopProfileQueue shuts the worker down
 * and removes it from both maps.
 */
package com.calvodex.o365.server.profiles.db;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBQueue {

	/**
	 * queues holds every worker not yet stopped; executionIdMap holds the ones calls are routed
	 * to, and deRegister removes an entry only from this second map.
	 */
	private Hashtable queues = null;
	private Hashtable executionIdMap = null;
	private static volatile DBQueue instance = null;

	private static Logger logger = Logger.getLogger("DBQueue");

	/**
	 * Double-checked lazy creation on a volatile field.
	 */
	public static DBQueue getInstance(){
		if(instance == null){
			synchronized (DBQueue.class){
				if(instance == null){
					instance = new DBQueue();
				}
			}
		}
		return instance;
	}

	private DBQueue(){
		queues = new Hashtable();
		executionIdMap = new Hashtable();
	}

	public synchronized void registerForUpdation(Long generationId, Hashtable props){
		logger.log(Level.FINE, "Registering to the Queue with TableName  Generation ID : " + generationId + ", Properties : " + props);
		ProfileQueue queue;

		if (queues.get(generationId) == null) {
			queue = new ProfileQueue();
			queues.put(generationId, queue);
		}else{
			queue = (ProfileQueue) queues.get(generationId);
		}

		queue.setProps(generationId, props);

		if (executionIdMap.get(generationId) == null) {
			executionIdMap.put(generationId, queue);
		}
	}

	public void deRegister(Long generationId){
		executionIdMap.remove(generationId);
	}

	public void add(Long generationId, Hashtable guidsByTable, Hashtable rowMap) {
		ProfileQueue queue = (ProfileQueue) executionIdMap.get(generationId);
		queue.addToQueue(generationId, guidsByTable, rowMap);
	}

	public void checkForNextUpdate(Long generationId){
		ProfileQueue queue = (ProfileQueue) executionIdMap.get(generationId);
		queue.checkForNextUpdate();
	}

	public boolean isCompleted(Long generationId) {
		ProfileQueue queue = (ProfileQueue) executionIdMap.get(generationId);
		return queue.isCompleted(generationId);
	}

	public void stopProfileQueue(Long generationId){
		ProfileQueue queue = (ProfileQueue) queues.remove(generationId);
		queue.shutDown();
		deRegister(generationId);
	}

}
