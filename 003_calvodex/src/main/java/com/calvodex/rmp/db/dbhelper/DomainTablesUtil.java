/*
 * Routes table names to per-domain copies. A static block loads the Domain_wise_Split setting
 * values into a shared list once, when the class is initialized. GetTableName and isTableSplit
 * read that list. createDomainTables copies each listed table with a "_<domainId>" suffix, and
 * isInitBackup checks whether the first listed table's copy exists yet.
 */
package com.calvodex.rmp.db.dbhelper;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class DomainTablesUtil {

    /**
     * Filled only by the static block; if the query throws, it stays empty and no table is treated
     * as split.
     */
    public static ArrayList<String> tableToSplit;

    static {
        try {
            tableToSplit=new ArrayList<String>();
            SelectQuery query=new SelectQueryImpl(Table.getTable("RMPProductConfigurations"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            // Ascending priority fixes the list order, which decides the table isInitBackup
            // probes.
            query.addSortColumn(new SortColumn(Column.getColumn("RMPProductConfigurations", "PRIORITY"), true));
            query.setCriteria(new Criteria(Column.getColumn("RMPProductConfigurations", "SETTING_NAME"), "Domain_wise_Split", QueryConstants.EQUAL));
            DataObject obj=CommonUtil.getPersistence().get(query);
            if (!obj.isEmpty()) {
                Iterator iter=obj.getRows("RMPProductConfigurations");
                while (iter.hasNext()) {
                    Row row=(Row)iter.next();
                    tableToSplit.add(row.get("SETTING_VALUE").toString());
                }
            }
        } catch (Exception e) {
            LogWriter.backup.severe("DomainTablesUtil,init");
            e.printStackTrace();
        }
    }

    public static String GetTableName(String tablename, long domainId) {
        if (tableToSplit.contains(tablename)) {
            // Example: a listed "Audit" with domainId 5 becomes "Audit_5"; unlisted names pass
            // through unchanged.
            return (tablename + "_" + domainId);
        } else {
            return tablename;
        }
    }

    public static boolean isTableSplit(String tablename) {
        return tableToSplit.contains(tablename);
    }

    /**
     * Returns false when a copy fails. An exception stops the loop, so later tables in the
     * list are not copied.
     */
    public static boolean createDomainTables(long domainId) {
        try {
            for (String tablename : tableToSplit) {
                DBUtil.createTableCopy(tablename, ("_" + domainId));
            }
        } catch (Exception e) {
            LogWriter.backup.severe("CreateDomainTables:" + e.getMessage());
            return false;
        }
        return true;
    }

    public static boolean isInitBackup(long domainId) {
        try {
            // True only when the first split table's domain copy is absent. An empty list makes
            // get(0) throw, which ends in false.
            return !DBUtil.isTableExists(tableToSplit.get(0) + "_" + domainId);
        } catch (Exception e) {
            LogWriter.backup.severe("isInitBackup:" + e.getMessage());
        }
        return false;
    }
}
