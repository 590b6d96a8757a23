/*
 * A single background thread batches rows added to registered DBTable objects and writes them
 * through each table's updater. Tables sit in two static maps, one keyed by name and one keyed by
 * instance id, and every table gets the shared DefaultDBUpdater. Producers call addTableRow under
 * the SYNC monitor, which counts rows and wakes the thread early once the count passes holdCount.
 * Otherwise the thread wakes every updateTimeOutMillis. The periodic pass writes only the
 * name-keyed tables, while instance tables are written through updateTableInstance.
 */
package com.calvodex.o365.server.db;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBQueue extends Thread 
{
    /**
     * The worker waits on this monitor and producers notify it, and the row counter and every
     * flush are guarded by it.
     */
    public static final Object SYNC = new Object();	
    private static DBQueue instance = null;
    private static Logger logger = Logger.getLogger("O365Logger");
    private static ConcurrentHashMap<String,DBTable> tables = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<Long, DBTable> tablesWithInstance = new ConcurrentHashMap<>();
    private static DefaultDBUpdater defaultDBUpdater = null;
    /**
     * Counts rows added since the last flush pass that found rows, and is reset to zero at the end
     * of such a pass.
     */
    private int count = 0;
    /**
     * The comparison is strict, so with the default of 50 it is the 51st added row that wakes the
     * worker early.
     */
    private int holdCount = 50;
    private long updateTimeOutMillis = 600;
 
    private DBQueue()
    {
        // The thread starts inside the constructor, so the flush loop begins as soon as
        // getInstance creates the instance.
        this.start();
    }

    public static DBQueue getInstance() 
    {
    	// Locking on the class makes the null check and the creation one step, so at most one
    	// thread and one updater are made.
    	synchronized(DBQueue.class)
    	{
    		if ( instance == null ) {
                instance = new DBQueue();
                defaultDBUpdater = new DefaultDBUpdater();
            }
    	}
        return instance;
    }

    @Override
    public void run()
    {
        logger.info("DB Queue running");
        while(true)
        {
            synchronized(SYNC)
            {
                try
                {
                    updateSingleInstanceTablesToDB();
                    // wait releases SYNC, so producers can add rows while the worker sleeps; it
                    // returns on a notify or after the timeout.
                    SYNC.wait(updateTimeOutMillis);
                } 
                catch (InterruptedException e)
                {
                    // An interrupt is logged and the loop goes on, so this thread never leaves
                    // run.
                    logger.log(Level.SEVERE, "", e);
                }
            }
        }
    }
    
    public DBTable registerTable(String tableName)
    {
        return registerTable(tableName, null);
    }
    
    public DBTable registerTable(String tableName, List<String> columns)
    {
        DBTable table = null;
        // Two callers racing on a new name may both build a table, but putIfAbsent keeps the first
        // one and both callers get it back; columns matter only when the table is first created.
        if(!tables.containsKey(tableName))
        {
            if(columns!=null) {
                table =new DBTable(tableName,columns);
            }
            else {
                table = new DBTable(tableName);
            }
            table.setDbTableUpdater(defaultDBUpdater);
            DBTable existing = tables.putIfAbsent(tableName, table);
            if (existing != null) {
                table = existing;
            }
        }
        else
        {
            table = tables.get(tableName);
        }
        return table;
    }

    public DBTable registerTableWithInstance(String tableName, Long instanceId)
    {
        DBTable table = null;
        // Keyed by instance id only, so a second call with the same id but another table name
        // returns the first table.
        if(!tablesWithInstance.containsKey(instanceId))
        {
            table = new DBTable(tableName);
            table.setDbTableUpdater(defaultDBUpdater);
            DBTable existing = tablesWithInstance.putIfAbsent(instanceId, table);
            if (existing != null) {
                table = existing;
            }
        }
        else
        {
            table = tablesWithInstance.get(instanceId);
        }
        return table;
    }
    
    public DBTable getRegisteredTable(String table)
    {
        return tables.get(table);
    }

    public DBTable getRegisteredTableWithInstance(String table, Long instance)
    {
        // The lookup uses only the instance id.
        return tablesWithInstance.get(instance);
    }
    
    public void addTableRow(DBTable table, DBTable.DBTableRow dbTableRow, Object pk)
    {
        synchronized(SYNC)
        {
        	// Adding the row under SYNC keeps it from interleaving with a flush that reads the
        	// same table.
        	table.addRow(dbTableRow, pk);
            ++count;
            if(count > DBQueue.this.holdCount)
            {
                SYNC.notify();
            }
        }
    }

    public void addTableRow(DBTable table, DBTable.DBTableRow dbTableRow)
    {
        synchronized(SYNC)
        {
            table.addRow(dbTableRow);
            ++count;
            if(count > DBQueue.this.holdCount)
            {
                SYNC.notify();
            }
        }
    }

    private void updateSingleInstanceTablesToDB()
    {
        synchronized (SYNC) {
            if(count>0) {
                // The local name hides the static map, which is why the map is reached as
                // DBQueue.tables.
                Set<String> tables=DBQueue.tables.keySet();
                for (String table : tables) {
                    DBTable dbTable = DBQueue.tables.get(table);
                    // A table with rows in its map writes a copy of the map; its rows without
                    // primary key are written as well.
                    if (dbTable.getRowsMap().size() > 0) {
                        dbTable.dbTableUpdater.addOrUpdate(dbTable, dbTable.copyRowsMap());
                    }
                    if (dbTable.getRowsWithoutPKCount() > 0) {
                        dbTable.dbTableUpdater.addOrUpdate(dbTable, dbTable.getRowsWithoutPK());
                    }
                }
                // Reset once all name-keyed tables are written, so the next pass writes nothing
                // until another row is added through addTableRow.
                count=0;
            }
        }
    }

    private DBTableUpdater getDefaultDBUpdater()
    {
        return defaultDBUpdater;
    }

    public long getUpdateTimeOutMillis()
    {
        return updateTimeOutMillis;
    }

    public void setUpdateTimeOutMillis(long updateTimeOutMillis)
    {
        this.updateTimeOutMillis = updateTimeOutMillis;
    }

    public int getHoldCount()
    {
        return holdCount;
    }

    public void setHoldCount(int holdCount)
    {
        this.holdCount = holdCount;
    }

    public void complete(){
        synchronized (SYNC) {
            // Wakes the worker for an immediate pass, which writes only if count is above zero.
            SYNC.notify();
        }
    }

    public void updateTable(DBTable dbTable)
    {
        // Writes one table on the caller's thread, and count is left unchanged, so the next
        // periodic pass still runs.
        synchronized (SYNC) {
            if (dbTable.getRowsMap().size() > 0) {
                dbTable.dbTableUpdater.addOrUpdate(dbTable, dbTable.copyRowsMap());
            }
            if (dbTable.getRowsWithoutPKCount() > 0) {
                dbTable.dbTableUpdater.addOrUpdate(dbTable, dbTable.getRowsWithoutPK());
            }
        }
    }
    public void updateTableInstance(Long reportProfileId){
        // An id with no registered table gives null here, and the next line then throws
        // NullPointerException.
        DBTable dbTable =tablesWithInstance.get(reportProfileId);
        if (dbTable.getRowsMap().size() > 0) {
            dbTable.dbTableUpdater.addOrUpdate(dbTable, dbTable.copyRowsMap());
        }
        if (dbTable.getRowsWithoutPKCount() > 0) {
            dbTable.dbTableUpdater.addOrUpdate(dbTable, dbTable.getRowsWithoutPK());
        }
    }
}
