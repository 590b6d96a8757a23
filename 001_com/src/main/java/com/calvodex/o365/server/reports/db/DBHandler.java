/*
 * Writes report result rows into database tables, merging them with rows already stored under the
 * same keys. addOrUpdate resolves each table's key column from the table details, falling back to
 * the base key column. It then fetches all existing rows whose key is in that table's id list and
 * passes them to add. add adds rows with new keys, copies changed columns onto rows that already
 * exist through updateRowValues, and persists everything with one update call. For
 * O365ExchangeAdminActivity, keys may be stored either raw or as their SHA-256 hex, so both forms
 * are queried and unmatched rows are written under the hashed key.
 */
package com.calvodex.o365.server.reports.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.reports.ReportQueue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adds or updates report result rows in the database.
 */

public class DBHandler {
	
	/**
	 * tableIdListMap maps a table name to the key values to look up, and tableRowMap maps a table
	 * name to its list of Row objects. Each tableDetails entry is expected to carry
	 * RESULT_TABLE_NAME and optionally OBJECT_IDENTIFIER_COLUMN_NAME. Exceptions are logged rather
	 * than thrown, and an exception stops processing of the tables not yet reached.
	 */
	public static void addOrUpdate(String baseTableName, String keyColumnName, Hashtable<String, ArrayList<String>> tableIdListMap, Hashtable tableRowMap, JSONArray tableDetails) {
		try{
			if(tableRowMap != null) {
				Enumeration e = tableRowMap.keys();
				while (e.hasMoreElements()) {
				     String tableName = (String) e.nextElement();
				     String tableKeyColumnName = null;
				     // The name match is case-insensitive and the first matching entry wins. An
				     // entry without RESULT_TABLE_NAME makes getString throw, which lands in the
				     // catch below.
				     for(int i=0; i<tableDetails.length(); i++) {
				    	 JSONObject tableDetail = tableDetails.getJSONObject(i);
				    	 if(tableDetail.getString("RESULT_TABLE_NAME").equalsIgnoreCase(tableName)) {
				    		 if(tableDetail.has("OBJECT_IDENTIFIER_COLUMN_NAME") && tableDetail.get("OBJECT_IDENTIFIER_COLUMN_NAME") != null) {
				    			 tableKeyColumnName = tableDetail.getString("OBJECT_IDENTIFIER_COLUMN_NAME"); // table-specific key column
				    		 }
				    		 break;
				    	 }
				     }
				     if(tableKeyColumnName == null) {
				    	 tableKeyColumnName = keyColumnName; // fall back to the base key column
				     }
				     // A table with rows but no id list is skipped, so none of its rows are
				     // written.
				     ArrayList<String> guidList = tableIdListMap.get(tableName);
		
		        	 if(guidList != null){
		        		 // Stored keys for this table may be raw or hashed, so the query covers
		        		 // both forms. For example, ids [a, b] become [a, b, sha256(a),
		        		 // sha256(b)]. The hashes are appended to the caller's list in place.
		        		 if(tableName.equalsIgnoreCase("O365ExchangeAdminActivity")) {
		        			 ArrayList newIds = new ArrayList();
		        			 for(int k=0;k<guidList.size();k++) {
		        				 newIds.add(DigestUtils.sha256Hex(guidList.get(k)));
		        			 }
		        			 guidList.addAll(newIds);
		        		 }
						 String[] guids = guidList.toArray(new String[guidList.size()]);
			    		 Column col =  Column.getColumn(tableName, tableKeyColumnName);
			    		 // One query fetches every existing row for these ids, so add can resolve
			    		 // each incoming row in memory.
			    		 Criteria crit = new Criteria(col, guids, 8, false); // IN comparator
						 ReportQueue.reportLogger.log(Level.FINE, "Checking the old Values for the table " + tableName + " to the SIDs Count " + guidList.size());
						 // Passing false marks this as the first attempt, which allows add one
						 // retry.
						 DBHandler.add(tableName,tableKeyColumnName, tableRowMap,crit, false);
		        	 }
				}
			}
		}catch(Exception e){
			// Only a short message goes to INFO, while the full stack trace is logged at FINE.
			ReportQueue.reportLogger.log(Level.INFO, "Exception occurred in add or update");
			StringWriter sw = new StringWriter();
	        PrintWriter pw = new PrintWriter(sw);
	        e.printStackTrace(pw);
	        ReportQueue.reportLogger.log(Level.FINE, sw.toString());
		}
	}
	
	/**
	 * Rows whose key is null or blank are skipped. isRetrying limits a DataAccessException to a
	 * single retry.
	 */
	public static void add(String tableName, String tableKeyColumnName, Hashtable h, Criteria crit, boolean isRetrying) {
		// Holds each row whose key was replaced by its hash, paired with the raw value, so a retry
		// can undo the replacement.
		ArrayList<Object[]> hashedKeys = new ArrayList<>();
		try {
			DataObject obj = CommonUtil.getPersistence().get(tableName, crit);
			ArrayList list = (ArrayList) h.get(tableName);
			if(list != null)
			{
				// Keys are compared in lower case, so "ABC" and "abc" count as duplicates and only
				// the first of them is written.
				Set<String> pkValues = new HashSet<>(list.size());
				for(int i=0; i < list.size(); i++)
				{
					Row r = (Row) list.get(i);
					Object keyColumnValue=r.get(tableKeyColumnName);
					if (keyColumnValue == null || (keyColumnValue instanceof String && ((String)keyColumnValue).trim().isEmpty()))
					{
						continue;
					}
			
					if (pkValues.add(keyColumnValue.toString().toLowerCase()))
					{
						// The lookup runs against the DataObject fetched above, so no query is
						// issued per row.
						Row oldRow = obj.getRow(tableName, new Criteria(Column.getColumn(tableName, tableKeyColumnName), keyColumnValue, 0, false)); //  No I18N
						// When the raw key finds no stored row, the key is hashed and looked up
						// again. A match under the hash is then updated rather than added, and a
						// row with no match is added under the hashed key.
						if(tableName.equalsIgnoreCase("O365ExchangeAdminActivity") && oldRow == null) {
							hashedKeys.add(new Object[]{r, keyColumnValue});
							r.set(tableKeyColumnName, DigestUtils.sha256Hex(keyColumnValue.toString()));
							oldRow = obj.getRow(tableName, new Criteria(Column.getColumn(tableName, tableKeyColumnName), r.get(tableKeyColumnName), 0, false)); //  No I18N
						}
						if(oldRow == null)
						{
							obj.addRow(r);
						}
						else 
						{
							// Only columns marked as changed on the incoming row are copied, so
							// columns it never set keep their stored values.
							updateRowValues(oldRow, r, tableName);
							obj.updateRow(oldRow);
						}
					}
					else 
					{
						ReportQueue.reportLogger.log(Level.FINE, "PROFILES:AUDIT:Duplicate row found :: {0}", r);
					}
				}
				// Nothing is written until this call, so an exception thrown earlier leaves the
				// table unchanged by this pass.
				CommonUtil.getPersistenceLite().update(obj);
				ReportQueue.reportLogger.log(Level.FINE, "After adding the new Values to the table" +tableName);
			}
		}
		catch(DataAccessException dEx) 
		{
			if(!isRetrying)
			{
				ReportQueue.reportLogger.log(Level.INFO, "Exception occurred db update. Invoking retry again. tableName: {0} tableKeyColumnName: {1}", new String[]{tableName, tableKeyColumnName}); //  No I18N
		   		ReportQueue.reportLogger.log(Level.FINE, "Table Obj {0}", h.get(tableName)); //  No I18N
		   		// Raw keys are restored so that the retry hashes the original value rather than a
		   		// hash. The retry fetches the existing rows again with the same criteria.
		   		for(Object[] hashedKey : hashedKeys) {
		   			((Row) hashedKey[0]).set(tableKeyColumnName, hashedKey[1]);
		   		}
		   		add(tableName,tableKeyColumnName,h,crit,true);
			}
			else
			{
			    ReportQueue.reportLogger.log(Level.INFO, "Exception occurred db update. tableName: {0} tableKeyColumnName: {1}", new String[]{tableName, tableKeyColumnName}); //  No I18N
		   		ReportQueue.reportLogger.log(Level.FINE, "Table Obj {0}", h.get(tableName)); //  No I18N
			}
		}
		catch(Exception e){
			// Exceptions other than DataAccessException are not retried and are printed to
			// standard error.
			e.printStackTrace(); 
		}
	}
	
	/**
	 * Copies values by column index, so both rows must share the same table layout. An exception
	 * is logged and swallowed, which can leave oldRow partly updated.
	 */
	public static void updateRowValues(Row oldRow, Row newRow, String tableName){
		try
		{
			int[] changedColumns = newRow.getChangedColumnIndex();
			for(int i=0;i<changedColumns.length;i++)
			{
				Object obj = newRow.get(changedColumns[i]);
				oldRow.set(changedColumns[i], obj);
			}
		}
		catch(Exception e)
		{
			ReportQueue.reportLogger.log(Level.INFO, "Exception occurred while updating data");
			StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            ReportQueue.reportLogger.log(Level.FINE, sw.toString());
			
		}
	}
			
}
