/*
 * Writes batches of rows into database tables, adding new rows and updating rows that already
 * exist. addOrUpdate builds a criteria for each table from its key column and id list, then hands
 * it to add. add fetches the matching stored rows once into a DataObject, merges each incoming row
 * into it and saves the whole object in one update. Keys of the O365ExchangeAdminActivity table
 * are stored as SHA-256 hex, so both methods also look for raw or lowercase key forms and move
 * those rows to the hashed key.
 */
package com.calvodex.o365.server.profiles.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.reports.ReportQueue;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

public class DBHandler {
	private static Logger logger = Logger.getLogger("O365Logger");
	public static void addOrUpdate(Hashtable<String, ArrayList<String>> tableIdListMap, Hashtable tableRowMap, JSONObject tableDetails) {
		try {
			if(tableRowMap != null ) {
				Enumeration e = tableRowMap.keys();
				while (e.hasMoreElements()) {
					String tableName = (String) e.nextElement();
					// tableDetails must hold an object with KEY_COLUMN for each table name; a
					// missing entry throws, and the catch below ends the loop, so the remaining
					// tables are skipped.
					String tableKeyColumnName = tableDetails.getJSONObject(tableName).getString("KEY_COLUMN");
					ArrayList<String> guidList = tableIdListMap.get(tableName);
					if(tableName.equalsIgnoreCase("O365ExchangeAdminActivity")){
						ArrayList newIds=new ArrayList();
						// Adds two hashes per id to the caller's own list, so the fetch also finds
						// rows stored under hashed keys; for ids [A] the list becomes [A,
						// sha256Hex(A), sha256Hex(lowercase A)].
						for(int k=0;k<guidList.size();k++){
							newIds.add(DigestUtils.sha256Hex(guidList.get(k)));
							newIds.add(DigestUtils.sha256Hex(guidList.get(k).toLowerCase()));
						}
						guidList.addAll(newIds);
					}
					String[] guids = guidList.toArray(new String[guidList.size()]);
					Column col = Column.getColumn(tableName, tableKeyColumnName);
					Criteria crit = new Criteria(col, guids, 8, false);
					ReportQueue.reportLogger.log(Level.FINE,"Checking the old Values for the table " + tableName + " to the SIDs Count " + guidList.size());
					add(tableName, tableKeyColumnName, tableRowMap, crit, false);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO,e.getMessage(),e);
		}

	}

	/**
	 * Merges the rows that h holds under tableName into the stored rows that crit selects; if h
	 * has no list for the table, nothing is written.
	 */
	public static void add(String tableName, String tableKeyColumnName, Hashtable h, Criteria crit, boolean isRetrying) {
		ArrayList<Object[]> hashedKeys = new ArrayList<>();
		try {
			DataObject obj = CommonUtil.getPersistence().get(tableName, crit);
			ArrayList list = (ArrayList) h.get(tableName);
			ArrayList pkValues = new ArrayList();
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					Row r = (Row) list.get(i);
					Object keyColumnValue = r.get(tableKeyColumnName);
					if(keyColumnValue == null || ((keyColumnValue instanceof String && ((String) keyColumnValue).trim().isEmpty()))){
						continue;
					}
					// Duplicates are judged by this normalized key, which is the SHA-256 hex of
					// the raw key for the Exchange table and the lowercased key otherwise; in
					// other tables "ABC" and "abc" count as one row, and only the first is kept.
					String tempKeyColumnValue =tableName.equalsIgnoreCase("O365ExchangeAdminActivity")?DigestUtils.sha256Hex(keyColumnValue.toString()):keyColumnValue.toString().toLowerCase();
					if(!pkValues.contains(tempKeyColumnValue)){
						pkValues.add(tempKeyColumnValue);
					}else{
						ReportQueue.reportLogger.log(Level.FINE,"PROFILES:AUDIT:Duplicate row found"+r);
						continue;
					}
					Row oldRow = obj.getRow(tableName,r);
					if(tableName.equalsIgnoreCase("O365ExchangeAdminActivity")){
						// Saves the original key so that a retry can undo the key rewrites below.
						hashedKeys.add(new Object[]{r, keyColumnValue});
						// Tries the stored key forms in turn: raw, hashed raw, hashed lowercase,
						// then lowercase; r's key column is left holding the form that matched.
						if(oldRow == null){
							r.set(tableKeyColumnName,tempKeyColumnValue);
							oldRow=obj.getRow(tableName,r);
							if(oldRow == null){
								r.set(tableKeyColumnName,DigestUtils.sha256Hex(keyColumnValue.toString().toLowerCase()));
								oldRow=obj.getRow(tableName,r);
								if(oldRow == null){
									r.set(tableKeyColumnName,keyColumnValue.toString().toLowerCase());
									oldRow = obj.getRow(tableName, r);
								}
							}
						}
						if(oldRow == null){
							r.set(tableKeyColumnName,tempKeyColumnValue);
							obj.addRow(r);
						}else{
							// A match on the hashed raw key is updated in place; a match on any
							// other form is deleted and r is re-added under the hashed key,
							// carrying only r's own values.
							if(tempKeyColumnValue.equals(r.get(tableKeyColumnName).toString())){
								updateRowValues(oldRow, r, tableName);
								obj.updateRow(oldRow);
							}else{
								obj.deleteRow(oldRow);
								r.set(tableKeyColumnName,tempKeyColumnValue);
								obj.addRow(r);
							}
						}
					}else{
						if (oldRow == null) {
							obj.addRow(r);
						} else {
							updateRowValues(oldRow, r, tableName);
							obj.updateRow(oldRow);
						}
					}
				}
				CommonUtil.getPersistenceLite().update(obj);
				ReportQueue.reportLogger.log(Level.FINE,"After adding the new Values to the table" + tableName);
			}
		} catch (DataAccessException dEx) {
			if(!isRetrying){
				ReportQueue.reportLogger.log(Level.INFO,"Exception occurred db update. Invoking retry again. tableName: {0} tableKeyColumnName: {1}", new String[]{tableName,tableKeyColumnName});
				ReportQueue.reportLogger.fine(h.get(tableName).toString());
				// Restores the original keys, since the retry would otherwise hash values that are
				// already hashed; passing isRetrying true limits this to one retry.
				for(Object[] hashedKey : hashedKeys) {
					((Row) hashedKey[0]).set(tableKeyColumnName, hashedKey[1]);
				}
				add(tableName,tableKeyColumnName,h,crit,true);
			}else{
				ReportQueue.reportLogger.log(Level.INFO,"Exception occurred db update. tableName: {0} tableKeyColumnName: {1}", new String[]{tableName,tableKeyColumnName});
				ReportQueue.reportLogger.log(Level.FINE,h.get(tableName).toString());
			}
		} catch (Exception e) {
			logger.log(Level.INFO,e.getMessage(),e);
		}
	}

	/**
	 * Copies onto oldRow, by column index, only the columns newRow marks as changed, so columns
	 * unset in newRow keep their stored values; both rows need the same column layout. An
	 * exception stops the copy partway and is only logged.
	 */
	public static void updateRowValues(Row oldRow, Row newRow, String tableName) {
		try {
			int[] changedColumns = newRow.getChangedColumnIndex();
			for (int i = 0; i < changedColumns.length; i++) {
				Object obj = newRow.get(changedColumns[i]);
				oldRow.set(changedColumns[i], obj);
			}
		} catch (Exception e) {
			logger.log(Level.INFO,e.getMessage(),e);
		}
	}
}
