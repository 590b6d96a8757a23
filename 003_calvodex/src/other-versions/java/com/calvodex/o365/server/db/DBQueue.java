/*
 * Runs one background thread that batches row writes for registered DBTable objects. Callers hand
 * rows to addTableRow under the shared SYNC lock, which counts them; the thread flushes every
 * name-registered table through its updater each updateTimeOutMillis, or sooner once more than
 * holdCount rows are waiting. Tables registered by instance id sit in a second static map and are
 * written only by updateTableInstance. Both maps are static, so every caller shares them.
 */
package com.calvodex.o365.server.db;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBQueue extends Thread{
    /**
     * Guards count and row additions, and is the monitor the thread waits on and producers notify.
     */
    public static final Object SYNC = new Object();

    private static DBQueue instance = null;
    private static Logger logger = Logger.getLogger("O365Logger");


    private static ConcurrentHashMap<String, DBTable> tables = new ConcurrentHashMap<>();
    /**
     * Keyed by instance id alone; the table name plays no part in the lookup.
     */
    private static ConcurrentHashMap<Long, DBTable> tablesWithInstance = new ConcurrentHashMap<>();

    private static DefaultDBUpdater defaultDBUpdater = null;

    private int count = 0;
    /**
     * Rows counted before producers wake the thread early, and the longest wait in milliseconds
     * between flushes.
     */
    private int holdCount = 50;
    private long updateTimeOutMillis = 600;


    private DBQueue() {
        start();
    }


    /**
     * Locking on the class ensures only one queue thread is created and started.
     */
    public static DBQueue getInstance() {
        synchronized (DBQueue.class) {
            if (instance == null) {
                instance = new DBQueue();
                defaultDBUpdater = new DefaultDBUpdater();

            }
        }
        return instance;
    }


    @Override
    public void run() {
        logger.info("DB Queue running");
        while (true) {
            synchronized (SYNC) {
                try {
                    updateSingleInstanceTablesToDB();
                    // wait releases SYNC, so producers can add rows while the thread sleeps; an
                    // interrupt is logged and the loop goes on.
                    SYNC.wait(updateTimeOutMillis);
                } catch (InterruptedException e) {
                    logger.log(Level.SEVERE, "", e);
                }
            }
        }
    }

    public DBTable registerTable(String tableName) {
        DBTable table;
        // containsKey then putIfAbsent: if two threads race, both build a DBTable but only the
        // first is stored, and the loser returns that stored one.
        if (!tables.containsKey(tableName)) {
            table = new DBTable(tableName);
            table.setDbTableUpdater(defaultDBUpdater);
            DBTable existing = tables.putIfAbsent(tableName, table);
            if (existing != null) {
                table = existing;
            }
        } else {
            table = tables.get(tableName);
        }
        return table;
    }

    public DBTable registerTableWithInstance(String tableName, Long instanceId) {
        DBTable table;
        // A second call with the same id but a different name returns the table first registered
        // for that id.
        if (!tablesWithInstance.containsKey(instanceId)) {
            table = new DBTable(tableName);
            table.setDbTableUpdater(defaultDBUpdater);
            DBTable existing = tablesWithInstance.putIfAbsent(instanceId, table);
            if (existing != null) {
                table = existing;
            }
        } else {
            table = tablesWithInstance.get(instanceId);
        }
        return table;
    }

    public DBTable getRegisteredTable(String table) {
        return tables.get(table);
    }

    public DBTable getRegisteredTableWithInstance(String table, Long instance) {
        // The table argument is not used.
        return tablesWithInstance.get(instance);
    }

    public void addTableRow(DBTable table, DBTable.DBTableRow dbTableRow, Object pk) {
        synchronized (SYNC) {
            table.addRow(dbTableRow, pk);
            count++;
            // count spans all tables; with the default 50, the 51st row notifies, and the thread
            // wakes only after this caller leaves SYNC.
            if (count > holdCount) {
                SYNC.notify();
            }
        }
    }

    private void updateSingleInstanceTablesToDB() {
        synchronized (SYNC) {
            // Rows added to instance-keyed tables also raise count, but this pass flushes only
            // name-keyed tables, each through copyRowsMap.
            if (count > 0) {
                Set<String> tables = (DBQueue.tables).keySet();
                for (String table : tables) {
                    DBTable dbTable = (DBQueue.tables).get(table);
                    dbTable.dbTableUpdater.addOrUpdate(dbTable,dbTable.copyRowsMap());
                }
                count = 0;
            }
        }
    }

    private DBTableUpdater getDefaultDBUpdater() {
        return defaultDBUpdater;
    }

    public long getUpdateTimeOutMillis() {
        return updateTimeOutMillis;
    }

    public void setUpdateTimeOutMillis(long updateTimeOutMillis) {
        this.updateTimeOutMillis = updateTimeOutMillis;
    }

    public int getHoldCount() {
        return holdCount;
    }

    public void setHoldCount(int holdCount) {
        this.holdCount = holdCount;
    }

    public void complete() {
        // The thread holds SYNC while flushing, so this can run only while the thread waits or
        // between passes, and a flush follows either way.
        synchronized (SYNC) {
            SYNC.notify();
        }
    }



    public void updateTable(DBTable dbTable) {
        // Flushes one table at once under SYNC but leaves count unchanged, so the next timed pass
        // still runs.
        synchronized (SYNC) {
            dbTable.dbTableUpdater.addOrUpdate(dbTable, dbTable.copyRowsMap());
        }
    }


    public void updateTableInstance(Long reportProfileId) {
        // Takes no lock; an id with no registered table makes dbTable null and the next line
        // throws NullPointerException.
        DBTable dbTable = tablesWithInstance.get(reportProfileId);
        dbTable.dbTableUpdater.addOrUpdate(dbTable, dbTable.copyRowsMap());
    }
}
