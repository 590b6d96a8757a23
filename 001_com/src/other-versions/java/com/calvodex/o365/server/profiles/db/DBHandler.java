/*
 * Writes batches of audit rows into their database tables through the persistence layer, updating
 * rows that already exist and adding the rest. addOrUpdate reads, for each table in the row map,
 * the key column name from tableDetails, builds a criteria from that table's id list and calls
 * add. add loads the matching stored rows in one read, merges each incoming row into them, and
 * saves the whole result in one update. For the O365ExchangeAdminActivity table, keys are also
 * tried as SHA-256 hex digests, so rows stored under either form are found.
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

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

public class DBHandler {
    /**
     * tableIdListMap must have an id list, and tableDetails a KEY_COLUMN entry, for each table in
     * tableRowMap; an exception is printed and ends the loop, so later tables are not written.
     */
    public static void addOrUpdate(Hashtable<String, ArrayList<String>> tableIdListMap, Hashtable tableRowMap, JSONObject tableDetails)
    {
        try {
            if (tableRowMap != null) {
                Enumeration e = tableRowMap.keys();
                while (e.hasMoreElements()) {
                    String tableName = (String) e.nextElement();
                    String tableKeyColumnName = tableDetails.getJSONObject(tableName).getString("KEY_COLUMN");
                    ArrayList<String> guidList = tableIdListMap.get(tableName);
                    if (tableName.equalsIgnoreCase("O365ExchangeAdminActivity")) {
                        ArrayList<String> newIds = new ArrayList<>();
                        for (int k = 0; k < guidList.size(); k++) {
                            newIds.add(DigestUtils.sha256Hex(guidList.get(k)));
                        }
                        // The digests are appended to the caller's own list so the lookup covers
                        // both key forms; for example ids [a, b] become [a, b, sha256(a),
                        // sha256(b)], and the caller sees that longer list too.
                        guidList.addAll(newIds);
                    }
                    String[] guids = guidList.toArray(new String[guidList.size()]);
                    Column col = Column.getColumn(tableName, tableKeyColumnName);
                    Criteria crit = new Criteria(col, guids, 8, false);
                    ReportQueue.reportLogger.log(Level.FINE, "Checking the old Values for the table " + tableName + " to the SIDs Count " + guidList.size());
                    add(tableName, tableKeyColumnName, tableRowMap, crit, false);
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * On the first DataAccessException the keys replaced by digests are restored and the whole
     * method runs once more with isRetrying true, rereading the stored rows; a second such failure
     * is only logged.
     */
    public static void add(String tableName, String tableKeyColumnName, Hashtable tableRows, Criteria crit, boolean isRetrying) {
        ArrayList<Row> hashedRows = new ArrayList<>();
        ArrayList<Object> originalKeys = new ArrayList<>();
        try {
            // Stored rows are read once per table; each incoming row is then matched in memory
            // against this DataObject.
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, crit);
            ArrayList list = (ArrayList) tableRows.get(tableName);
            ArrayList pkValues = new ArrayList();
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    Row row = (Row) list.get(i);

                    Object keyColumnValue = row.get(tableKeyColumnName);
                    // Rows with a null or blank key are skipped and neither added nor updated.
                    if (keyColumnValue == null || (keyColumnValue instanceof String && ((String) keyColumnValue).trim().isEmpty()))
                        continue;

                    // Keys are compared as lowercase strings, so ABC and abc count as one row and
                    // only the first is written; the later one is logged as a duplicate.
                    if (!pkValues.contains(keyColumnValue.toString().toLowerCase())) {
                        pkValues.add(keyColumnValue.toString().toLowerCase());

                        Row oldRow = dataObject.getRow(tableName, row);

                        // When the raw key finds no stored row, the key is replaced with its
                        // SHA-256 hex digest and the lookup is repeated; if that also finds
                        // nothing, the row is added under the digest, not the raw key.
                        if (tableName.equalsIgnoreCase("O365ExchangeAdminActivity") && oldRow == null) {
                            hashedRows.add(row);
                            originalKeys.add(keyColumnValue);
                            row.set(tableKeyColumnName, DigestUtils.sha256Hex(keyColumnValue.toString()));
                            oldRow = dataObject.getRow(tableName, row);
                        }

                        if (oldRow == null) {
                            dataObject.addRow(row);
                        } else {
                            updateRowValues(oldRow, row, tableName);
                            dataObject.updateRow(oldRow);
                        }
                    } else {
                        ReportQueue.reportLogger.log(Level.FINE, "PROFILES:AUDIT:Duplicate row found" + row);
                    }
                }
                // All adds and updates for the table are saved together in this single call.
                CommonUtil.getPersistenceLite().update(dataObject);
                ReportQueue.reportLogger.log(Level.FINE, "After adding the new Values to the table" + tableName);
            }
        } catch (DataAccessException dEx){
            if (!isRetrying) {
                // Restores the raw keys so the retry hashes the original values again and not a
                // digest of a digest.
                for (int i = 0; i < hashedRows.size(); i++) {
                    hashedRows.get(i).set(tableKeyColumnName, originalKeys.get(i));
                }
                ReportQueue.reportLogger.log(Level.INFO, "Exception occurred db update. Invoking retry again. tableName: {0} tableKeyColumnName: {1}", new String[]{tableName, tableKeyColumnName});
                ReportQueue.reportLogger.fine(tableRows.get(tableName).toString());
                add(tableName, tableKeyColumnName, tableRows, crit, true);
            } else {
                ReportQueue.reportLogger.log(Level.INFO, "Exception occurred db update. tableName: {0} tableKeyColumnName: {1}", new String[]{tableName, tableKeyColumnName});
                ReportQueue.reportLogger.log(Level.FINE, tableRows.get(tableName).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies by column index only the columns flagged as changed on newRow; an exception is
     * printed and leaves any earlier columns already copied.
     */
    public static void updateRowValues(Row oldRow, Row newRow, String tableName) {
        try {
            int[] changedColumns = newRow.getChangedColumnIndex();
            for(int i=0;i<changedColumns.length;i++){
                Object value=newRow.get(changedColumns[i]);
                oldRow.set(changedColumns[i], value);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
