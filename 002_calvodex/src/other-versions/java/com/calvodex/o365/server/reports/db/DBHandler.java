/*
 * Writes batches of report rows either into an Elasticsearch index or into database tables through
 * the persistence layer. addOrUpdate walks each table in the row map and picks its key column from
 * the table details. It then builds an IN criteria over that table's ids and hands off to add. add
 * either indexes the rows as documents, or loads the matching stored rows, inserts or updates each
 * new row and persists the batch, retrying once on a data access failure. For
 * O365ExchangeAdminActivity, keys are stored as SHA-256 hex and lookups also try older key forms.
 */
package com.calvodex.o365.server.reports.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESDocument;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.reports.ReportQueue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DBHandler {
    public static void addOrUpdate(String baseTableName, String tableIndexName,String keyColumnName, Hashtable<String,ArrayList<String>> tableIdListMap, Hashtable tableRowMap, JSONArray tableDetails) {
        try {
            if(tableRowMap != null) {
                Enumeration e = tableRowMap.keys();
                while(e.hasMoreElements()) {
                    String tableName = (String)e.nextElement();
                    String tableKeyColumnName =  null;
                    // The key column comes from the first entry whose RESULT_TABLE_NAME matches
                    // case-insensitively. If that entry has no OBJECT_IDENTIFIER_COLUMN_NAME, or
                    // no entry matches, the shared keyColumnName is used.
                    for(int i=0; i< tableDetails.length(); i++){
                        JSONObject tableDetail = tableDetails.getJSONObject(i);
                        if(tableDetail.getString("RESULT_TABLE_NAME").equalsIgnoreCase(tableName)){
                            if(tableDetail.has("OBJECT_IDENTIFIER_COLUMN_NAME") && tableDetail.get("OBJECT_IDENTIFIER_COLUMN_NAME") != null) {
                                tableKeyColumnName = tableDetail.getString("OBJECT_IDENTIFIER_COLUMN_NAME");
                            }
                            break;
                        }
                    }
                    if(tableKeyColumnName == null){
                        tableKeyColumnName = keyColumnName;
                    }
                    // Tables with no id list are skipped, so their rows in tableRowMap are never
                    // written.
                    ArrayList<String> guidList = tableIdListMap.get(tableName);
                    if(guidList != null) {
                        // Stored activity keys may be raw or hashed, so the criteria ids are
                        // widened in the caller's own list. For example, ids [A] become [A,
                        // sha256(A), sha256(a)], where a is A lowercased.
                        if (tableName.equalsIgnoreCase("O365ExchangeAdminActivity")) {
                            ArrayList newIds = new ArrayList();
                            for(int k=0;k<guidList.size();k++) {
                                newIds.add(DigestUtils.sha256Hex(guidList.get(k)));
                                newIds.add(DigestUtils.sha256Hex(guidList.get(k).toLowerCase()));
                            }
                            guidList.addAll(newIds);
                        }
                        String[] guids = guidList.toArray(new String[guidList.size()]);
                        Column col = Column.getColumn(tableName, tableKeyColumnName);
                        // 8: IN comparison
                        Criteria crit = new Criteria(col, guids, 8, false);
                        ReportQueue.reportLogger.log(Level.FINE,"Checking the old Values for the table " + tableName + " to the SIDs Count " + guidList.size());
                        add(tableName, tableIndexName,tableKeyColumnName, tableRowMap, crit, false);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a malformed tableDetails entry, stops the remaining tables. The
            // stack trace is logged only at FINE.
            ReportQueue.reportLogger.log(Level.INFO,"Exception occurred in add or update");
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
			ReportQueue.reportLogger.log(Level.FINE, sw.toString());
        }
    }

    public static void add(String tableName, String tableIndexName,String tableKeyColumnName, Hashtable tableRowMap, Criteria crit, boolean isRetrying) {
        // Pairs each activity row with its original key, so a retry can undo the key rewrites made
        // below.
        ArrayList<Object[]> hashedKeys = new ArrayList<Object[]>();
        try {
            // With Elasticsearch enabled and an index name given, rows go only to the index and
            // crit is unused.
            if (tableIndexName != null && ProductHandler.isESEnabled) {
                DBTable table = com.calvodex.o365.server.db.DBQueue.getInstance().registerTable(tableName);
                table.setPkColumn(tableKeyColumnName);
                addESData(table, (ArrayList) tableRowMap.get(tableName));
                ReportQueue.reportLogger.log(Level.FINE, "After adding the new Values to the Es Index :  " + tableIndexName);
            } else {
                // Loads every stored row matching the IN criteria once, so the per-row lookups
                // below run in memory.
                DataObject obj = CommonUtil.getPersistence().get(tableName, crit);
                ArrayList list = (ArrayList) tableRowMap.get(tableName);
                if (list != null) {
                    // Deduplicates the batch by normalised key: lowercased text, or SHA-256 of the
                    // raw value for the activity table. For example, "AbC" then "abc" in another
                    // table both give "abc", so the second is logged and skipped. Null or blank
                    // keys are skipped silently.
                    Set<String> pkValues = new HashSet<String>(list.size());
                    for (int i = 0; i < list.size(); i++) {
                        Row r = (Row) list.get(i);
                        Object keyColumnValue = r.get(tableKeyColumnName);
                        if (keyColumnValue != null && !(keyColumnValue instanceof String && ((String)keyColumnValue).trim().isEmpty())) {
                            String tempKeyColumnValue =tableName.equalsIgnoreCase("O365ExchangeAdminActivity") ? DigestUtils.sha256Hex(keyColumnValue.toString()) : keyColumnValue.toString().toLowerCase();
                            if (pkValues.add(tempKeyColumnValue)) {
                                // The lookup uses the row as it currently stands, so rewriting the
                                // key column tries, in order, the raw key, its hash, the hash of
                                // its lowercased form and the lowercased form.
                                Row oldRow = obj.getRow(tableName, r);
                                if (tableName.equalsIgnoreCase("O365ExchangeAdminActivity")) {
                                    hashedKeys.add(new Object[]{r, keyColumnValue});
                                    if (oldRow == null) {
                                        r.set(tableKeyColumnName, tempKeyColumnValue);
                                        oldRow = obj.getRow(tableName, r);
                                        if (oldRow == null) {
                                            r.set(tableKeyColumnName, DigestUtils.sha256Hex(keyColumnValue.toString().toLowerCase()));
                                            oldRow = obj.getRow(tableName, r);
                                            if (oldRow == null) {
                                                r.set(tableKeyColumnName, keyColumnValue.toString().toLowerCase());
                                                oldRow = obj.getRow(tableName, r);
                                            }
                                        }
                                    }
                                    // If no form matched, the row is inserted under the hash. If
                                    // the hash matched, the stored row is updated in place.
                                    // Otherwise the legacy-keyed row is deleted and re-added under
                                    // the hash.
                                    if (oldRow == null) {
                                        r.set(tableKeyColumnName, tempKeyColumnValue);
                                        obj.addRow(r);
                                    } else if (tempKeyColumnValue.equals(r.get(tableKeyColumnName).toString())) {
                                        updateRowValues(oldRow, r, tableName);
                                        obj.updateRow(oldRow);
                                    } else {
                                        obj.deleteRow(oldRow);
                                        r.set(tableKeyColumnName, tempKeyColumnValue);
                                        obj.addRow(r);
                                    }
                                } else {
                                    // Other tables match only on the key as given. A hit copies
                                    // the changed columns onto the stored row, and a miss inserts
                                    // it.
                                    if (oldRow == null) {
                                        obj.addRow(r);
                                    } else {
                                        updateRowValues(oldRow, r, tableName);
                                        obj.updateRow(oldRow);
                                    }
                                }
                            } else {
                                ReportQueue.reportLogger.log(Level.FINE, "REPORTS::Duplicate row found :: {0}", r);
                            }
                        }
                    }
                    // All collected adds, updates and deletes are persisted in one call after the
                    // loop.
                    CommonUtil.getPersistenceLite().update(obj);
                    ReportQueue.reportLogger.log(Level.FINE, "After adding the new Values to the table" + tableName);
                }
            }
        }catch (DataAccessException dEx) {
            // On the first DataAccessException, rewritten activity keys are restored and the whole
            // batch is replayed once. A second failure is only logged.
            if(!isRetrying){
                ReportQueue.reportLogger.log(Level.INFO, "Exception occurred db update. Invoking retry again. tableName: {0} tableKeyColumnName: {1}", new String[]{tableName , tableKeyColumnName});
                ReportQueue.reportLogger.log(Level.FINE, "Table Obj {0}" , tableRowMap.get(tableName));
                for (Object[] hashedKey : hashedKeys) {
                    ((Row) hashedKey[0]).set(tableKeyColumnName, hashedKey[1]);
                }
                add(tableName , tableIndexName,tableKeyColumnName, tableRowMap, crit, true);
            }else{
                ReportQueue.reportLogger.log(Level.INFO, "Exception occurred db update. tableName: {0} tableKeyColumnName: {1}", new String[]{tableName , tableKeyColumnName});
                ReportQueue.reportLogger.log(Level.FINE, "Table Obj {0}" , tableRowMap.get(tableName));
                ReportQueue.reportLogger.log(Level.INFO, "Exception Occured While updating Dobj - {0}", dEx.getMessage());
            }
        } catch (Exception e) {
            // Other exceptions are logged and swallowed, so callers get no failure signal.
            ReportQueue.reportLogger.log(Level.INFO, e.getMessage(), e);
        }
    }

    public static void updateRowValues(Row oldRow, Row newRow, String tableName) {
        try{
            // Copies only the columns marked changed on newRow, so columns it never set keep their
            // stored values.
            int[] changedColumns = newRow.getChangedColumnIndex();
            for (int i = 0; i < changedColumns.length; i++) {
                Object obj = newRow.get(changedColumns[i]);
                oldRow.set(changedColumns[i], obj);
            }
        }catch (Exception e){
            ReportQueue.reportLogger.log(Level.INFO,"Exception occurred while updating data");
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
                ReportQueue.reportLogger.log(Level.FINE, sw.toString());
        }
    }

    /**
     * Each row becomes one document in the lowercased index, with every column as a source field.
     * The key column value becomes the document id, SHA-256 hashed for the activity index. Any
     * failure stops the remaining rows and is logged at SEVERE.
     */
    private static void addESData(DBTable table, ArrayList<Row> rows) {
        try{
            String tableName = table.getTableIndexName().toLowerCase();
            for(Row row: rows){
                ESDocument document = new ESDocument(tableName,"_doc");
                Map<String, Object> source = new HashMap<>();
                for(Object column : row.getColumns()){
                    String columnName =(String) column;
                    if(column.equals(table.getPkColumn())){
                        document.setDocId(tableName.equalsIgnoreCase("O365ExchangeAdminActivity") ? DigestUtils.sha256Hex((String)row.get(columnName)) : (String)row.get(columnName));
                    }
                    source.put(columnName , row.get(columnName));
                }
                document.setDocSource(source);
                ESHandler.indexRecord(document);
            }
        }catch(Exception e){
            ReportQueue.reportLogger.log(Level.SEVERE,"Error while addOrUpdate report ES data:  ", e);
        }
    }
}
