/*
 * Buffers audit rows and their key ids per generation and writes them to the database from its own
 * thread. addToQueue merges new ids into a global per-table id map and into each generation's
 * guids, appends rows to per-generation row maps, and marks the generation incomplete. The thread,
 * started by the constructor, loops: it waits up to 300 ms or until addToQueue reports 500 or more
 * pending ids, then process hands each generation's guids and rows to DBHandler.addOrUpdate. After
 * a write, updateResult marks a generation completed unless new ids arrived meanwhile, and
 * isCompleted reports that state. lock guards the shared maps between callers and the thread.
 */
package com.calvodex.o365.server.profiles.db;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ProfileQueue extends Thread {

	private volatile boolean shutDown = false;
	/**
	 * Ids pending across all generations, per table name; its total drives both the 500-id wake-up
	 * and the empty check in process.
	 */
	private Hashtable<String, ArrayList<String>> tableIdListMap = null;
	private Hashtable tableRowMap = null;
	/**
	 * Per generation id, a map from table name to the rows waiting to be written for that
	 * generation.
	 */
	private Hashtable genIdRowMap = null;
	private Object lock = new Object();
	private int totalCount = 0;
	/**
	 * Per generation id, a Hashtable with keys isCompleted (the string true or false), PROFILE_ID,
	 * TABLE_DETAILS, guids (table name to pending ids) and, after setUpdateResult, updateResult.
	 */
	private Hashtable generationIdPropMap = null;

	public static Logger reportLogger = Logger.getLogger("ReportLogger");

	public ProfileQueue(){
			reportLogger.log(Level.INFO,"Initialiazing Profile Queue");
			tableIdListMap = new Hashtable();
			tableRowMap = new Hashtable();
			genIdRowMap = new Hashtable();
			generationIdPropMap = new Hashtable();
			start();
	}

	/**
	 * After shutDown every generation reads as completed. Otherwise pending guids decide, and a
	 * generation with any id left is incomplete; with no guids entry the isCompleted flag decides,
	 * and any exception, such as one from an unknown generation id, is printed and counted as
	 * completed.
	 */
	public boolean isCompleted(Long generationId) {
		try {
			if(shutDown){
				long idListSize = 0;
				Enumeration<String> tableIdListEnum = tableIdListMap.keys();

				while (tableIdListEnum.hasMoreElements()) {
					String tableName = tableIdListEnum.nextElement();
					idListSize = idListSize + tableIdListMap.get(tableName).size();
				}

				if(idListSize > 0)
					reportLogger.log(Level.INFO, "BUG : shut down called " + tableIdListEnum);
				return true;
			}

			Hashtable genProp = (Hashtable) generationIdPropMap.get(generationId);

			Hashtable<String, ArrayList<String>> guids = (Hashtable<String, ArrayList<String>>) genProp.get("guids");

			if (guids != null) {
				long idListSize = 0;
				Enumeration<String> tableIdListEnum = guids.keys();

				while (tableIdListEnum.hasMoreElements()) {
					String tableName = tableIdListEnum.nextElement();
					idListSize = idListSize + guids.get(tableName).size();
				}

				if (idListSize > 0) {
					return false;
				}

				return true;
			} else {
				// Only the exact string false keeps the generation open here.
				if(!genProp.get("isCompleted").equals("false"))
					return true;

				return false;
			}

		}catch (Exception e){
			e.printStackTrace();
		}
		return true;
	}

	public void shutDown(){
		this.shutDown = true;
	}

	/**
	 * Calling this again for a known generation resets isCompleted to true but keeps its guids, so
	 * isCompleted still reports pending ids. props must hold AUDIT_PROPS as a JSONObject with a
	 * numeric PROFILE_ID, else the error is printed and nothing is stored for a new generation.
	 */
	public void setProps(Long generationId, Hashtable props){
		try {
			Hashtable genProp = (Hashtable) generationIdPropMap.get(generationId);

			if (genProp == null) {
				genProp = new Hashtable();
			}

			genProp.put("isCompleted", "true");
			genProp.put("PROFILE_ID", ((JSONObject) props.get("AUDIT_PROPS")).getLong("PROFILE_ID"));
			genProp.put("TABLE_DETAILS", props.get("TABLE_DETAILS"));

			generationIdPropMap.put(generationId, genProp);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized on this object so that wait is legal; it returns after timeout milliseconds or
	 * when addToQueue calls notifyAll.
	 */
	public synchronized void waitForUpdate(long timeout) {
		try {
			super.wait(timeout);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs a generation already given properties through setProps, since its properties map is
	 * used directly.
	 */
	public void setUpdateResult(Long generationId) {
		Hashtable genProp = (Hashtable) generationIdPropMap.get(generationId);
		genProp.put("updateResult", "true");
    }

	/**
	 * Holds this object's monitor, which notifyAll needs, and then lock. guidsByTable must have an
	 * id list for every table key in tableRows. Ids are deduplicated per table and rows are not:
	 * for example stored ids [y] plus new [x, y] give [y, x], while every row is appended.
	 */
	public synchronized void addToQueue(Long generationId, Hashtable guidsByTable, Hashtable tableRows) {

		synchronized(lock) {
			Enumeration enumeration = tableRows.keys();

			while (enumeration.hasMoreElements()) {
				String tableName = (String) enumeration.nextElement();

				if (tableIdListMap.containsKey(tableName)) {
					ArrayList<String> idList = tableIdListMap.get(tableName);
					ArrayList<String> newIds = (ArrayList<String>) guidsByTable.get(tableName);

					for (String id : newIds) {
						if (!idList.contains(id))
							idList.add(id);
					}

				} else {
					ArrayList<String> idList = new ArrayList<>();
					ArrayList<String> newIds = (ArrayList<String>) guidsByTable.get(tableName);

					idList.addAll(newIds);
					tableIdListMap.put(tableName, idList);
				}
			}

			//Adding to Hashtable TableRows
			Hashtable genIdTableRowMap = (Hashtable) genIdRowMap.get(generationId);

			if (genIdTableRowMap == null) {
				genIdTableRowMap = new Hashtable();
				genIdRowMap.put(generationId, genIdTableRowMap);
			}

			// Rows go both to the shared tableRowMap and to this generation's map; process writes
			// from the per-generation map.
			addToQueue(tableRows, tableRowMap);
			addToQueue(tableRows, genIdTableRowMap);

			genIdRowMap.put(generationId, genIdTableRowMap);

			Hashtable genProp = (Hashtable) generationIdPropMap.get(generationId);
			Hashtable<String, ArrayList<String>> guids = (Hashtable<String, ArrayList<String>>) genProp.get("guids");

			// Set to false on every add; updateResult or a later setProps sets it back to true.
			genProp.put("isCompleted", "false");

			if (guids == null)
				guids = new Hashtable<>();

			enumeration = tableRows.keys();
			while (enumeration.hasMoreElements()) {
				String tableName = (String) enumeration.nextElement();

				if (guids.containsKey(tableName)) {
					ArrayList<String> idList = guids.get(tableName);
					ArrayList<String> newIds = (ArrayList<String>) guidsByTable.get(tableName);

					for (String id : newIds) {
						if (!idList.contains(id))
							idList.add(id);
					}

				} else {
					ArrayList<String> idList = new ArrayList<>();
					ArrayList<String> newIds = (ArrayList<String>) guidsByTable.get(tableName);

					idList.addAll(newIds);
					guids.put(tableName, idList);
				}
			}
			genProp.put("guids", guids);

			long idListSize = 0;
			Enumeration<String> tableIdListEnum = tableIdListMap.keys();

			while (tableIdListEnum.hasMoreElements()) {
				String tableName = tableIdListEnum.nextElement();
				idListSize = idListSize + tableIdListMap.get(tableName).size();
			}

			// At 500 or more pending ids across all tables the waiting thread is woken at once
			// instead of after its 300 ms timeout.
			if (idListSize >= 500) {
				reportLogger.log(Level.FINE, "guidlist greater than 500");
				notifyAll();
			}
		}
	}

	/**
	 * Appends each table's rows to the target's list for that table, creating the list if needed;
	 * duplicate rows are kept.
	 */
	private void addToQueue(Hashtable newRows, Hashtable targetRows){
		Enumeration enumeration = newRows.keys();

		while (enumeration.hasMoreElements()) {
			String tableName = (String) enumeration.nextElement();
			ArrayList source = (ArrayList) newRows.get(tableName);
			ArrayList destination = (ArrayList) targetRows.get(tableName);

			if(destination == null){
				destination = new ArrayList();
				targetRows.put(tableName, destination);
			}

			destination.addAll(source);
		}

	}

	public void checkForNextUpdate(){
	}

	/**
	 * Writes each generation under the lock, then swaps out the pending maps so new adds start
	 * fresh batches.
	 */
	public void process(){
		try {
			Hashtable<String, ArrayList<String>> pendingTableIds = null;
			Hashtable genIdMap = new Hashtable();
			Hashtable genIdTableDetailsMap = new Hashtable();
			synchronized (lock) {

				long idListSize = 0;
				Enumeration<String> tableIdListEnum = tableIdListMap.keys();

				while (tableIdListEnum.hasMoreElements()) {
					String tableName = tableIdListEnum.nextElement();
					idListSize = idListSize + tableIdListMap.get(tableName).size();
				}

				// With nothing pending in any table no database call is made this cycle, even for
				// registered generations.
				if (idListSize == 0) {
					return;
				}

				// Keeps a reference to the current map so its table count can be added to
				// totalCount after the lock is released.
				pendingTableIds = tableIdListMap;
				boolean writeFailed = false;

				Enumeration e = generationIdPropMap.keys();
				while(e.hasMoreElements()){
					Long generationId = (Long)e.nextElement();

					Hashtable genProp = (Hashtable) generationIdPropMap.get(generationId);
					JSONObject tableDetails = (JSONObject) genProp.get("TABLE_DETAILS");
					Hashtable<String, ArrayList<String>> guidList = (Hashtable<String, ArrayList<String>>) genProp.get("guids");

					Hashtable genIdTableRowMap =  (Hashtable)genIdRowMap.get(generationId);
					try {
						// Each generation is written with only its own guids and rows, using the
						// table details from its own properties.
						DBHandler.addOrUpdate(guidList, genIdTableRowMap, tableDetails);
					} catch (Exception ex) {
						ex.printStackTrace();
						writeFailed = true;
						continue;
					}

					// Removing guids here lets updateResult tell whether new ids were added for
					// this generation after the write.
					genProp.remove("guids");
					genIdRowMap.remove(generationId);

					if(guidList != null)
						genIdMap.put(generationId, guidList);

					if(tableDetails != null)
						genIdTableDetailsMap.put(generationId, tableDetails);
				}

				// A failed write keeps the pending maps so the next cycle retries it.
				if (!writeFailed) {
					tableIdListMap = new Hashtable();
					tableRowMap = new Hashtable();
				}
			}


			// totalCount grows by the number of tables pending in this cycle, not by the number of
			// ids.
			totalCount = totalCount + pendingTableIds.size();
			processResult(genIdMap);
			reportLogger.log(Level.FINE, "Completing the Updation with the total count of " + totalCount);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private void processResult(Hashtable genGuidMap){
		Enumeration e = genGuidMap.keys();
		while(e.hasMoreElements()){
			Long generationId = (Long)e.nextElement();
			Hashtable<String, ArrayList<String>> guidList = (Hashtable<String, ArrayList<String>>) genGuidMap.get(generationId);

			if(guidList != null)
				updateResult(generationId, guidList);
		}
	}

	/**
	 * Runs outside the write's lock and takes lock only to read the generation's current guids: if
	 * none were added again, or the added lists are all empty, the generation is marked completed;
	 * otherwise it stays incomplete for the next cycle.
	 */
	private void updateResult(Long generationId, Hashtable<String, ArrayList<String>> guids){
		Hashtable genProp = (Hashtable) generationIdPropMap.get(generationId);

		Enumeration<String> tableIdListEnum = guids.keys();
		ArrayList<String> allGuids = new ArrayList<>();

		while (tableIdListEnum.hasMoreElements()) {
			String tableName = tableIdListEnum.nextElement();
			ArrayList<String> idList = guids.get(tableName);

			for (String id : idList) {
				if (!allGuids.contains(id)) {
					allGuids.add(id);
				}
			}
		}

		synchronized (lock) {
			Hashtable<String, ArrayList<String>> guidList = (Hashtable<String, ArrayList<String>>) genProp.get("guids");

			if (guidList != null) {
				long idListSize = 0;
				Enumeration<String> IdListEnum = guidList.keys();

				while (IdListEnum.hasMoreElements()) {
					String tableName = IdListEnum.nextElement();
					idListSize = idListSize + guidList.get(tableName).size();
				}

				if (idListSize == 0) {
					genProp.put("isCompleted", "true");
				}
			} else {
				genProp.put("isCompleted", "true");
			}

		}
	}

	/**
	 * One worker cycle: wait up to 300 ms, or less if woken, then write whatever is pending.
	 */
	public void checkAndProcess(){
    	waitForUpdate(300);
    	process();
	}

	@Override
	public void run(){
		try {
			// Stops only after the current cycle; shutDown is volatile, so the thread sees the
			// change on its next check.
			while (!shutDown) {
				checkAndProcess();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

}
