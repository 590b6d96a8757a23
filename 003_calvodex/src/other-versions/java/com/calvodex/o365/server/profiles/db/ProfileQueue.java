/*
 * Batches rows produced by profile runs per audit generation and writes them to the database on
 * its own thread. setProps registers a generation with its table details. addToQueue then merges
 * new ids and rows into shared per-table maps and into per-generation maps under the obj lock. The
 * run loop wakes every 300 ms, or early once 500 ids are pending, and process hands each
 * generation's rows to DBHandler.addOrUpdate. isCompleted lets callers poll whether a generation's
 * ids have been flushed.
 */
package com.calvodex.o365.server.profiles.db;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ProfileQueue extends Thread {
	/**
	 * The run loop reads this without locking. Once it is set, the loop exits after its current
	 * pass and isCompleted reports every generation done.
	 */
	private boolean shutDown = false;
	/**
	 * tableIdListMap and tableRowMap gather ids and rows across all generations, and process swaps
	 * them for fresh maps. genIdRowMap holds table-to-rows maps per generation id.
	 */
	private Hashtable<String, ArrayList<String>> tableIdListMap = null;
	private Hashtable tableRowMap = null;
	private Hashtable genIdRowMap = null;
	/**
	 * This lock guards the maps above between the run thread and callers of addToQueue.
	 */
	private Object obj = new Object();
	private int totalCount = 0;
	private Hashtable generationIdPropMap = null;
	public static Logger reportLogger = Logger.getLogger("O365Logger");

	public ProfileQueue() {
		reportLogger.log(Level.INFO,"Initialiazing Profile Queue");
		tableIdListMap = new Hashtable<String, ArrayList<String>>();
		tableRowMap = new Hashtable();
		genIdRowMap = new Hashtable();
		/*
     	   Properties per generation id:
		   TABLE_DETAILS - JSONObject
     	   isCompleted - "true" / "false"
		   PROFILE_ID - long
		   guids - Hashtable
		 */
		generationIdPropMap = new Hashtable();
		// The thread starts once the maps exist, so the loop is already polling when the
		// constructor returns.
		start();
	}

	/**
	 * Returns true on shutdown, or when the generation's pending id lists exist but are all empty.
	 * It also returns true when no id lists are pending and the flag is not "false". Any
	 * exception, such as an unregistered generation id, also counts as done.
	 */
	public boolean isCompleted(Long generationId) {
		try {
			if (shutDown) {
				long idListSize = 0;
				Enumeration<String> tableIdListEnum = tableIdListMap.keys();
				while (tableIdListEnum.hasMoreElements()) {
					String tableName = tableIdListEnum.nextElement();
					idListSize += tableIdListMap.get(tableName).size();
				}
				if (idListSize > 0) {
					reportLogger.log(Level.INFO,"BUG : shut down called " + tableIdListEnum);
				}
				return true;
			}
			Hashtable genProp = (Hashtable) generationIdPropMap.get(generationId);
			Hashtable<String, ArrayList<String>> guids = (Hashtable) genProp.get("guids");
			if (guids != null) {
				long idListSize = 0;
				Enumeration<String> tableIdListEnum = guids.keys();
				while (tableIdListEnum.hasMoreElements()) {
					String tableName = tableIdListEnum.nextElement();
					idListSize += guids.get(tableName).size();
				}
				if (idListSize > 0) {
					return false;
				} else {
					return true;
				}
			} else {
				if (!(genProp.get("isCompleted").equals(("false"))))
					return true;
				else {
					return false;
				}
			}
		}catch (Exception e){
			reportLogger.log(Level.INFO,e.getMessage(),e);
			return true;
		}
	}

	public void shutDown() {
		shutDown = true;
	}

	/**
	 * Marks the generation complete until ids arrive. props must hold AUDIT_PROPS as a JSONObject
	 * with PROFILE_ID, plus TABLE_DETAILS, and failures are only logged.
	 */
	public void setProps(Long generationId,Hashtable props) {
	    try {
			Hashtable genProp = (Hashtable)generationIdPropMap.get(generationId);
			if(genProp==null){
				genProp = new Hashtable();
			}
			genProp.put("isCompleted","true");
			genProp.put("PROFILE_ID",((JSONObject)props.get("AUDIT_PROPS")).getLong("PROFILE_ID"));
			genProp.put("TABLE_DETAILS",props.get("TABLE_DETAILS"));
			generationIdPropMap.put(generationId,genProp);
		} catch (Exception e) {
	        reportLogger.log(Level.INFO,e.getMessage(),e);
	    }
	}
	/**
	 * Waits up to t milliseconds on this object's monitor; the notifyAll in addToQueue ends the
	 * wait early.
	 */
	public synchronized void waitForUpdate(long t){
		try{
			super.wait(t);
		}catch(Exception e){
            reportLogger.log(Level.INFO,e.getMessage(),e);
		}
	}
	public void setUpdateResult(Long generationId) {
		Hashtable genProp = (Hashtable) generationIdPropMap.get(generationId);
		genProp.put("updateResult", "true");
	}

	/**
	 * setProps must have registered generationId first, because its property table is used
	 * unguarded. guid must hold an id list for every table key in map. Ids are merged without
	 * duplicates into the shared and per-generation lists, while rows are appended as given.
	 */
	public synchronized void addToQueue(Long generationId,Hashtable guid,Hashtable map) {
		synchronized (obj) {
			Enumeration enumeration = map.keys();
			while (enumeration.hasMoreElements()) {
				String tableName = (String) enumeration.nextElement();
				if (tableIdListMap.containsKey(tableName)) {
					ArrayList<String> idList = (ArrayList<String>) tableIdListMap.get(tableName);
					ArrayList<String> newIds = (ArrayList<String>) guid.get(tableName);
					for (String id : newIds) {
						if (!idList.contains(id)) {
							idList.add(id);
						}
					}
				} else {
					ArrayList<String> idList = new ArrayList<String>();
					ArrayList<String> newIds = (ArrayList<String>) guid.get(tableName);
					idList.addAll(newIds);
					tableIdListMap.put(tableName, idList);
				}
			}

			Hashtable genIdTableRowMap = (Hashtable) genIdRowMap.get(generationId);
			if (genIdTableRowMap == null) {
				genIdTableRowMap = new Hashtable();
				genIdRowMap.put(generationId, genIdTableRowMap);
			}
			addToQueue(map, tableRowMap);
			addToQueue(map, genIdTableRowMap);
			genIdRowMap.put(generationId, genIdTableRowMap);
			Hashtable genProp = (Hashtable) generationIdPropMap.get(generationId);
			Hashtable<String, ArrayList<String>> guids = (Hashtable<String, ArrayList<String>>) genProp.get("guids");
			genProp.put("isCompleted", "false");
			if (guids == null) {
				guids = new Hashtable<String, ArrayList<String>>();
			}
			enumeration = map.keys();
			while (enumeration.hasMoreElements()) {
				String tableName = (String) enumeration.nextElement();
				if (guids.containsKey(tableName)) {
					ArrayList<String> idList = (ArrayList<String>) guids.get(tableName);
					ArrayList<String> newIds = (ArrayList<String>) guid.get(tableName);
					for (String id : newIds) {
						if (!idList.contains(id)) {
							idList.add(id);
						}
					}
				} else {
					ArrayList<String> idList = new ArrayList<String>();
					ArrayList<String> newIds = (ArrayList<String>) guid.get(tableName);
					idList.addAll(newIds);
					guids.put(tableName, idList);
				}
			}
			genProp.put("guids", guids);
			long idListSize = 0;
			Enumeration<String> tableIdListEnum = tableIdListMap.keys();
			while (tableIdListEnum.hasMoreElements()) {
				String tableName = tableIdListEnum.nextElement();
				idListSize += tableIdListMap.get(tableName).size();
			}
			// For example, 300 ids pending in one table and 200 in another reach 500 and wake the
			// run thread before its 300 ms wait ends.
			if (idListSize >= 500) {
				reportLogger.log(Level.FINE,"guidlist greater than 500");
				notifyAll();
			}
		}
	}

	/**
	 * Appends each table's rows from map to the matching list, creating the list on first use.
	 */
	private void addToQueue(Hashtable map, Hashtable tableRowMap) {
		Enumeration enumeration = map.keys();
		while (enumeration.hasMoreElements()) {
			String tableName = (String) enumeration.nextElement();
			ArrayList source = (ArrayList) map.get(tableName);
			ArrayList destination = (ArrayList) tableRowMap.get(tableName);
			if (destination == null) {
				destination = new ArrayList();
				tableRowMap.put(tableName, destination);
			}
			destination.addAll(source);
		}
	}

	public void checkForNextUpdate() {
	}

	/**
	 * Returns at once while no ids are pending. Otherwise, under the lock, it swaps in empty
	 * shared maps, removes each generation's ids and rows, and writes them through
	 * DBHandler.addOrUpdate. A generation without rows passes null, which addOrUpdate ignores.
	 * addToQueue callers block until the writes finish.
	 */
	public void process() {
		try {
			Hashtable<String, ArrayList<String>> l = null;
			Hashtable h = null;
			Hashtable genIdMap = new Hashtable();
			Hashtable genIdTableDetailsMap = new Hashtable();
			synchronized (obj) {
				long idListSize = 0;
				Enumeration<String> tableIdListEnum = tableIdListMap.keys();
				while (tableIdListEnum.hasMoreElements()) {
					String tableName = tableIdListEnum.nextElement();
					idListSize += tableIdListMap.get(tableName).size();
				}
				if (idListSize == 0) {
					return;
				}
				l = tableIdListMap;
				h = tableRowMap;
				tableIdListMap = new Hashtable<String, ArrayList<String>>();
				tableRowMap = new Hashtable();
				Enumeration e = generationIdPropMap.keys();
				while (e.hasMoreElements()) {
					Long generationId = (Long) e.nextElement();
					Hashtable genProp = (Hashtable) generationIdPropMap.get(generationId);
					JSONObject tableDetails = (JSONObject) genProp.get("TABLE_DETAILS");
					Hashtable<String, ArrayList<String>> guidList = (Hashtable<String, ArrayList<String>>) genProp.remove("guids");
					if (guidList != null) {
						genIdMap.put(generationId, guidList);
					}
					if (tableDetails != null) {
						genIdTableDetailsMap.put(generationId,tableDetails);
					}
					Hashtable genIdTableRowMap = (Hashtable) genIdRowMap.remove(generationId);
					DBHandler.addOrUpdate(guidList, genIdTableRowMap, tableDetails);
				}
			}
			totalCount += l.size();
			processResult(genIdMap);
			reportLogger.log(Level.FINE,"Completing the Updation with the total count of " + totalCount);
		} catch (Exception e) {
			reportLogger.log(Level.INFO,e.getMessage(),e);
		}
	}

	private void processResult(Hashtable genGuidMap) {
		Enumeration e = genGuidMap.keys();
		while (e.hasMoreElements()) {
			Long generationId = (Long) e.nextElement();
			Hashtable<String, ArrayList<String>> guidList = (Hashtable<String, ArrayList<String>>) genGuidMap.get(generationId);
			if (guidList != null) {
				updateResult(generationId, guidList);
			}
		}
	}

	/**
	 * process already removed the generation's ids, so a non-null list here means addToQueue
	 * queued more in the meantime. In that case the flag stays "false" unless those lists are
	 * empty; otherwise the generation is marked complete.
	 */
	private void updateResult(Long generationId, Hashtable<String, ArrayList<String>> guids) {
		Hashtable genProp = (Hashtable) generationIdPropMap.get(generationId);
		Enumeration<String> tableIdListEnum = guids.keys();
		ArrayList<String> allGuids = new ArrayList<String>();
		while (tableIdListEnum.hasMoreElements()) {
			String tableName = tableIdListEnum.nextElement();
			ArrayList<String> idList = (ArrayList<String>) guids.get(tableName);
			for (String id : idList) {
				if (!allGuids.contains(id)) {
					allGuids.add(id);
				}
			}
		}
		synchronized (obj) {
			Hashtable<String, ArrayList<String>> guidList = (Hashtable<String, ArrayList<String>>) genProp.get("guids");
			if (guidList != null) {
				long idListSize = 0;
				Enumeration<String> IdListEnum = guidList.keys();
				while (IdListEnum.hasMoreElements()) {
					String tableName = IdListEnum.nextElement();
					idListSize += guidList.get(tableName).size();
				}
				if (idListSize == 0) {
					genProp.put("isCompleted", "true");
				}
			}else{
				genProp.put("isCompleted", "true");
			}
		}
	}

	public void checkAndProcess() {
			waitForUpdate(300);
			process();
	}

	@Override
	public void run() {
		try {
			while (!shutDown) {
				checkAndProcess();
			}
		}catch (Exception e){
			reportLogger.log(Level.INFO,e.getMessage(),e);
		}
	}
}
