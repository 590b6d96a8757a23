/*
 * Buffers report rows and object identifiers from producers and flushes them in batches on a
 * background thread that the constructor starts. Callers configure a generation with setProps,
 * then call addToQueue, which merges rows per table and records identifiers in tableIdListMap and
 * in the "guids" entry of generationProps, waking the worker early once 500 identifiers are
 * pending. Each loop pass waits up to 300 ms, then process swaps out the pending maps under the
 * obj lock, writes rows through DBHandler and records result ids through ReportHandler.
 * isCompleted reports whether identifiers remain pending, and shutDown runs one last flush before
 * stopping the loop.
 */
package com.calvodex.o365.server.reports;

import com.calvodex.o365.server.reports.db.DBHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportQueue extends Thread {

	public static Logger reportLogger = Logger.getLogger("ReportLogger");
	
	protected String tableKey=null;
	private boolean shutDown=false;
	/**
	 * Distinct identifiers per table name awaiting a flush; process replaces it with a fresh map,
	 * and its total size drives the 500 threshold.
	 */
	private Hashtable<String, ArrayList<String>> tableIdListMap=null;
	private Hashtable tableRowMap=null;
	/**
	 * Keyed by generationID; holds the per-table row lists that process hands to DBHandler.
	 */
	private Hashtable genIdRowMap=null;
	/**
	 * Lock shared by producers and the worker for every swap or read of the pending maps.
	 */
	private Object obj=new Object();
	private int totalCount=0;
	/**
	 * Holds "resultHandling" and "guids" and is read for "objectType"; process removes "guids" and
	 * addToQueue recreates it.
	 */
	private Hashtable<String,Object> generationProps=null;
	private String baseTableName=null;
	private Long generationID=null;
	/**
	 * Lowercased result table name mapped to the column that identifies objects in that table.
	 */
	private HashMap<String, String> sepColumnTableVsColumns=new HashMap<>();
	private String resultTableName;
	private boolean isCompleted;
	private JSONArray tableDetails;
    /**
     * Set when any table detail has JOIN_TYPE -1; process then skips writing result ids.
     */
    private boolean avoidObjectReportResult = false;
    
    public ReportQueue() {
    	
    	tableIdListMap=new Hashtable<>();
    	tableRowMap=new Hashtable<>();
    	genIdRowMap=new Hashtable<>();
    	generationProps=new Hashtable<>();
    	// The loop runs before setProps, but process returns at once while nothing is pending.
    	this.start();
    	
    }
    
    public boolean isCompleted() {
    	
    	// Shutdown takes precedence; otherwise any pending guid means false, else the flag set by
    	// setProps or process.
    	if(shutDown) {
    		if(getInnerCollectionLength(tableIdListMap)>0) reportLogger.log(Level.INFO, "BUG : shut down called "+tableIdListMap.keys());
    		return true;
    	}
    	Hashtable<String, ArrayList<String>> guids=(Hashtable<String, ArrayList<String>>)generationProps.get("guids");
    	if(guids!=null && getInnerCollectionLength(guids)>0) {
    		
    		return false;
    	}
    	return isCompleted;
    }
    

    public void shutDown() {
    	// Flushing before setting the flag writes the last identifiers; the worker may still sit
    	// in its wait for up to 300 ms.
    	process();
    	shutDown=true;
    }
    
    /**
     * Each tableDetails entry needs RESULT_TABLE_NAME and JOIN_TYPE; a missing one throws
     * JSONException, which is printed and stops the scan of later entries.
     */
    public void setProps(Long generationId,Hashtable props) {
    	
    	baseTableName=(String)props.get("baseTableName");
    	tableKey=(String)props.get("tableKey");
    	resultTableName=(String)props.get("resultTableName");
    	isCompleted=true;
    	tableDetails=(JSONArray)props.get("tableDetails");
    	generationProps.put("resultHandling",props.get("resultHandling"));
    	// Resets pending guids, so isCompleted returns true until the next addToQueue.
    	generationProps.put("guids",new Hashtable<String, ArrayList<String>>());
    	try {
    		for(int i=0;i<tableDetails.length();i++) {
    			JSONObject tableDetail = tableDetails.getJSONObject(i);
    			if(tableDetail.has("OBJECT_IDENTIFIER_COLUMN_NAME") && tableDetail.get("OBJECT_IDENTIFIER_COLUMN_NAME")!=null) {
    				sepColumnTableVsColumns.put(tableDetail.getString("RESULT_TABLE_NAME").toLowerCase(), tableDetail.getString("OBJECT_IDENTIFIER_COLUMN_NAME"));
    			}

                if(tableDetail.getLong("JOIN_TYPE") == -1) {
                    avoidObjectReportResult = true;
                }
    		}
    	}catch(JSONException e) {
    		e.printStackTrace();
    	}
    	generationID=generationId;
    }

    
    /**
     * Synchronized because wait needs this monitor; it returns after t ms or when addToQueue calls
     * notifyAll.
     */
    public synchronized void waitForUpdate(long t) {
    	
    	try {
    		super.wait(t);
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    }
    
    private boolean hasSeperateIdColumn(String table) {
    	return sepColumnTableVsColumns.containsKey(table.toLowerCase()) ? true:false;
    }
    
    /**
     * Holds both this monitor and obj; map is table name to row list, and rows are filed under the
     * generationID set by setProps.
     */
    public synchronized void addToQueue(Long generatio, String guid, Hashtable map,String table) {
    	
    	synchronized(obj) {
        	// A table with its own id column records the guid only under itself; otherwise it goes
        	// under each table in map that lacks one.
        	if(hasSeperateIdColumn(table)) {
        		addToInnerCollection(tableIdListMap, table, guid);
        	}else {
        		Enumeration enumeration=map.keys();
        		while(enumeration.hasMoreElements()) {
        			String tableName=(String)enumeration.nextElement();
        			if(!hasSeperateIdColumn(tableName)) {
        				addToInnerCollection(tableIdListMap,tableName,guid);
        			}
        		}
        	}
    		

        	Hashtable genIdTableRowMap=(Hashtable)genIdRowMap.get(generationID);
        	if(genIdTableRowMap==null) {
        		genIdTableRowMap=new Hashtable();
        		genIdRowMap.put(generationID,genIdTableRowMap);
        	}
        	addToQueue(map,tableRowMap);
        	addToQueue(map,genIdTableRowMap);
        	genIdRowMap.put(generationID,genIdTableRowMap);

        	Hashtable<String, ArrayList<String>> guids=(Hashtable<String, ArrayList<String>>)generationProps.get("guids");
        	if(guids==null) {
        		guids=new Hashtable<>();
        		generationProps.put("guids",guids);
        	}
        	// Cleared here so isCompleted reports false until a flush drains the guids.
        	isCompleted=false;
        	Enumeration enumeration=map.keys();
        	if(hasSeperateIdColumn(table)) {
        		addToInnerCollection(guids,table,guid);
        	}else {
        		while(enumeration.hasMoreElements()) {
        			String tableName=(String)enumeration.nextElement();
        			if(!hasSeperateIdColumn(tableName)) {
        				addToInnerCollection(guids,tableName,guid);
        			}
        		}
        	}
    		
    		// For example 300 ids in one table plus 200 in another reach 500 and wake the worker
    		// instead of letting it wait out 300 ms.
    		if(getInnerCollectionLength(tableIdListMap)>=500) {
    			reportLogger.log(Level.FINE, "guidlist greater than 500");
    			notifyAll();
    		}
    	}
    }
    
    /**
     * Appends each row list onto the same-named list in the target, creating it when absent; a
     * null source list makes addAll throw NullPointerException.
     */
    private void addToQueue(Hashtable map,Hashtable tableRowMap) {
    	
    	Enumeration enumeration=map.keys();
    	while(enumeration.hasMoreElements()) {
    		String tableName=(String)enumeration.nextElement();
    		ArrayList source = (ArrayList)map.get(tableName);
    		ArrayList destination = (ArrayList)tableRowMap.get(tableName);
    		if(destination==null) {
    			destination=new ArrayList<>();
        		tableRowMap.put(tableName,destination);
    		}
            destination.addAll(source);
    	}
    }
    

    public void process() {
    	
    	    try
    	    {
    			Hashtable<String, ArrayList<String>> l=null;
    			Hashtable genIdMap=new Hashtable();
                synchronized(obj) {
                	// Nothing pending returns without touching isCompleted.
                	if(getInnerCollectionLength(tableIdListMap)==0)return;
            		l=tableIdListMap;
	    			tableIdListMap=new Hashtable<>();
	    			tableRowMap=new Hashtable();
	    			// Removing guids means later producers start a new table, which the check
	    			// below reads.
	    			Hashtable<String, ArrayList<String>> guidList=(Hashtable<String, ArrayList<String>>)generationProps.remove("guids");
	    			if(guidList!=null) {
	    				genIdMap.put(generationID, guidList);
	    			}
	    			Hashtable genIdTableRowMap=(Hashtable)genIdRowMap.remove(generationID);
	                DBHandler.addOrUpdate(baseTableName, tableKey, guidList, genIdTableRowMap,tableDetails);
                }	    			
    			// Counts tables in the batch, not identifiers.
    			totalCount+=l.size(); // Only for Log purpose no other use

                // Result ids are written outside the lock so producers are not blocked during
                // ReportHandler calls.
                if(!avoidObjectReportResult) {
                    processResult(genIdMap);
                }
    			
    			synchronized(obj) {
    				
    				Hashtable<String, ArrayList<String>> guidList=(Hashtable<String, ArrayList<String>>)generationProps.get("guids");
        			// Marked complete only if no new identifiers arrived while results were
        			// written.
        			if(guidList==null || getInnerCollectionLength(guidList)==0) {
            			isCompleted=true;
            		}
    			}
                reportLogger.log(Level.FINE, "Completing the Updation with the total count of "+totalCount);
    	    }catch(Exception e) {
    	    	e.printStackTrace();
    	    	// The swapped-out batch is not put back, so completion is decided from newly
    	    	// pending guids alone.
    	    	synchronized(obj) {
    	    		Hashtable<String, ArrayList<String>> guidList=(Hashtable<String, ArrayList<String>>)generationProps.get("guids");
    	    		if(guidList==null || getInnerCollectionLength(guidList)==0) {
    	    			isCompleted=true;
    	    		}
    	    	}
    	    }    	
    	    return;
    }
    
    /**
     * process puts at most one key, the current generationID.
     */
    private void processResult(Hashtable genGuidMap) {
    	Enumeration e=genGuidMap.keys();
    	while(e.hasMoreElements()) {
    		Long generationId= (Long)e.nextElement();
    		Hashtable<String, ArrayList<String>> guidList=(Hashtable<String, ArrayList<String>>)genGuidMap.get(generationId);
    		if(guidList!=null) {
        		updateResult(generationId, guidList);
    		}
    	}
    }
    
    private void updateResult(Long generationId, Hashtable<String, ArrayList<String>> guids) {
    	String resultHandling=(String)generationProps.get("resultHandling");
    	String objectType=(String)generationProps.get("objectType");
    	Enumeration<String> tableIdListEnum = guids.keys();
    	// Result ids are skipped entirely when tableKey is DOMAIN_NAME, ignoring case.
    	if(!tableKey.equalsIgnoreCase("DOMAIN_NAME")) { 
        	HashSet<String> Guids=new HashSet<>();
        	while(tableIdListEnum.hasMoreElements()) {
        		
        		String tableName = tableIdListEnum.nextElement();
        		ArrayList<String> idList = guids.get(tableName);
        		if(hasSeperateIdColumn(tableName)) {
            		ReportHandler.addReportResultList(generationId, resultTableName, idList, sepColumnTableVsColumns.get(tableName.toLowerCase()) ,objectType);
            		ReportHandler.setResultObjectIds(generationId, resultTableName, tableName, sepColumnTableVsColumns.get(tableName.toLowerCase()), idList);
        		}else {
        			// The set removes duplicates across tables: {a:[x,y], b:[y]} gives {x,y}.
        			Guids.addAll(idList);
        		}
        	}
        	
        	// resultHandling must be present or this throws NullPointerException; any other value
        	// skips the insert but still records object ids below.
        	if(resultHandling.equalsIgnoreCase("add")) {
        		ReportHandler.addReportResultList(generationId, resultTableName, Guids, tableKey,objectType);
        	}else if(resultHandling.equalsIgnoreCase("addOrUpdate")) {
        		ReportHandler.checkAndAddReportResultList(generationId, resultTableName, tableKey, Guids);
        	}
        	ReportHandler.setResultObjectIds(generationId, resultTableName, baseTableName, tableKey, Guids);
    	}
    }
    
    /**
     * One loop pass: wait, then flush whatever is pending.
     */
    public void checkAndProcess() {
    	waitForUpdate(300);
    	process();
    }

   
    public void run()
    {
         try
         {
        	 // The flag is checked only between passes, so a pass in progress finishes first.
        	 while(!shutDown)
        	 {	
        		 checkAndProcess();
        	 }
         }
         catch(Exception e)
         {
               e.printStackTrace();
         }
    }
    
    /**
     * Sums the inner list sizes, e.g. {a:[1,2], b:[3]} gives 3; Hashtable forbids null values, so
     * get never returns null here.
     */
    public static long getInnerCollectionLength(Hashtable<String,ArrayList<String>> innerCollectionTable) {
		long size = 0;
		Enumeration<String> tableIdListEnum = innerCollectionTable.keys();
		while(tableIdListEnum.hasMoreElements()) {
			String key = tableIdListEnum.nextElement();
			size += innerCollectionTable.get(key).size();
		}
		return size;
	}
	
	public static void addToInnerCollection(Hashtable<String,ArrayList<String>> collectionToAdd, String key, String value) {
		if(collectionToAdd.containsKey(key)) {
			ArrayList<String> innerCollection = collectionToAdd.get(key);
			// Linear contains check keeps each identifier once per key.
			if(!innerCollection.contains(value)) {
				innerCollection.add(value);
			}
		} else {
			ArrayList<String> innerCollection = new ArrayList<>();
			innerCollection.add(value);
			collectionToAdd.put(key, innerCollection);
		}
	}
	
}
