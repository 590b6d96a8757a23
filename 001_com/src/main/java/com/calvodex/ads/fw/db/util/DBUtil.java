/*
 * Static helpers that run work through the shared RelationalAPI: row counts, column lists, raw SQL
 * statements, table size, database attributes and JDBC cleanup. Each method that opens a
 * connection takes a new one from RelationalAPI and closes it in a finally block, either directly
 * or through safeClose. Failures are printed rather than thrown, so callers get a default such as
 * 0 or a partly filled JSON object. The exceptions are getSelectColumnList and isBuiltInDB, which
 * declare Exception and pass errors up. isBuiltInDB reads the persistence configuration under the
 * server.home system property instead of querying the database.
 */
package com.calvodex.ads.fw.db.util;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ConfigurationParser;
import com.calvodex.ads.fw.db.backup.BackUpRestoreHandler;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 *
 * DBUtil used to execute DB query.
 *
 */
public class DBUtil
{
    /**
     * Runs SELECT COUNT(*) on the table, filtered by crit, and returns the count, or 0 when the
     * query fails or returns no row. The count is read as an Integer and then widened to Long.
     */
    public static Long getCount(String tablename, Criteria crit)
    {
        Connection connection  = null;
        DataSet   dataSet      = null;
        Long count = 0L;
        try
        {
            SelectQuery sq     = new SelectQueryImpl(Table.getTable(tablename));
            // A column with no table and the name "*" makes count() produce COUNT(*) rather than a
            // count of one named column.
            Column      column = Column.getColumn(null, "*");
            sq.addSelectColumn(column.count());
            sq.setCriteria(crit);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet    = relationalAPI.executeQuery(sq, connection);

            while (dataSet.next())
            {
                count =  new Long(((Integer) dataSet.getValue(1)).intValue());
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The data set is closed before the connection it was read from, and a null is skipped
            // when the query never ran.
            try
            {
                if (dataSet != null)
                {
                    dataSet.close();
                }
                if (connection != null)
                {
                    connection.close();
                }
            }
            catch (SQLException se)
            {
                se.printStackTrace();
            }
        }
        return count;
    }

    /**
     * Builds one Column per name, all bound to tableName, in the order given; an empty array gives
     * an empty list.
     */
    public static ArrayList<Column> getSelectColumnList(String tableName, String[] columnLists) throws Exception
    {

        ArrayList<Column> addSelectColumnList = new ArrayList<>();
        for(int i=0;i<columnLists.length;i++)
        {
            addSelectColumnList.add(Column.getColumn(tableName, columnLists[i]));
        }
        return addSelectColumnList;
    }

    /**
     * When isUpdate is true, it returns the number of rows changed. A read query is run but its
     * result is dropped, so it returns 0, as any caught failure does. A null isUpdate fails on
     * unboxing inside the try block and also returns 0.
     */
    public static int executeQuery(String query,Boolean isUpdate)
    {
        Connection         conn = null;
        ResultSet          rs   = null;
        PreparedStatement  stmt = null;
        int processedRow = 0;


        try
        {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.prepareStatement(query);
            if(isUpdate)
            {
                processedRow = stmt.executeUpdate();
            }
            else
            {
                rs = stmt.executeQuery();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            safeClose(rs, stmt, conn);
        }
        return processedRow;
    }

    /**
     * Shortcut for plain JDBC resources; it passes null for the DataSet and the PreparedStatement.
     */
    public static void safeClose(ResultSet rs, Statement stmt, Connection con)
    {
        safeClose(rs, null, stmt, null, con);
    }

    /**
     * Each resource is closed in its own try block, so a failure on one still lets the rest close.
     * The order runs from results to statements to the connection, and null arguments are skipped.
     */
    public static void safeClose(ResultSet rs, DataSet ds, Statement stmt, PreparedStatement pStmt, Connection con)
    {
        try
        {
            if (rs != null)
            {
                rs.close();
            }
        }
        catch (Exception e)
        {
            rs = null;
            e.printStackTrace();
        }

        try
        {
            if (ds != null)
            {
                ds.close();
            }
        }
        catch (Exception e)
        {
            ds = null;
            e.printStackTrace();
        }

        try
        {
            if (stmt != null)
            {
                stmt.close();
            }
        }
        catch (Exception e)
        {
            stmt = null;
            e.printStackTrace();
        }

        try
        {
            if (pStmt != null)
            {
                pStmt.close();
            }
        }
        catch (Exception e)
        {
            pStmt = null;
            e.printStackTrace();
        }

        try
        {
            if (con != null)
            {
                con.close();
            }
        }
        catch (Exception e)
        {
            con = null;
            e.printStackTrace();
        }
    }

    /**
     * Builds a separate COUNT(*) query from the first table, the joins and the criteria of the
     * given query. Its select columns are not copied. For example, a query on A joined to B with
     * criteria C becomes SELECT COUNT(*) FROM A JOIN B WHERE C. It returns 0 on failure.
     */
    public static int getQueryResultCount(SelectQuery query)
    {
        int count = 0;
        DataSet     dataSet= null;
        Connection connection = null;
        try
        {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            SelectQuery sq = new SelectQueryImpl((Table)query.getTableList().get(0));
            for(Join j: query.getJoins())
            {
                sq.addJoin(j);
            }
            sq.setCriteria(query.getCriteria());
            Column      countColumn = new Column(null, "*");
            countColumn.setColumnAlias("COUNT_COLUMN");
            sq.addSelectColumn(countColumn.count());
            dataSet = relationalAPI.executeQuery(sq, connection);

            while (dataSet.next())
            {
                count = (Integer)dataSet.getValue(1);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            safeClose(null, dataSet, null, null, connection);
        }

        return count;
    }


    /**
     * Picks the size query by the adapter's database type and returns the value of the named
     * column from the first row. It returns 0 when no row comes back or the query fails.
     */
    public static Long getTableSize(String tableName) {
        Long size = 0L;
        RelationalAPI relapi = RelationalAPI.getInstance();
        DBAdapter dbAdapter = relapi.getDBAdapter();
        Connection conn = null;
        DataSet ds = null;
        try {
            String dbType = dbAdapter.getDBType();
            conn = relapi.getConnection();
            String sql = "";
            String colName = "";
            if (dbType.equalsIgnoreCase("postgres")) {
                // pg_table_size gives the table's size in bytes for PostgreSQL.
                sql = "SELECT pg_table_size('" + tableName + "');";
                colName = "pg_table_size";
            } else if (dbType.equalsIgnoreCase("mssql")) {
                // Used pages are multiplied by 8*1024 to get bytes; for example, 10 used pages
                // give 81920.
                sql = "SELECT t.NAME AS TableName,p.rows AS RowCounts,  " +
                        "SUM(a.used_pages) * 8*1024 AS UsedSpace FROM sys.tables t ";
                sql += " INNER JOIN sys.schemas s ON s.schema_id = t.schema_id INNER JOIN " +
                        "sys.indexes i ON t.OBJECT_ID = i.object_id INNER JOIN sys.partitions p ON i.object_id = p.OBJECT_ID " +
                        "AND i.index_id = p.index_id INNER JOIN sys.allocation_units a ON p.partition_id = a.container_id";
                sql += " WHERE t.NAME='" + tableName + "'";
                sql += " GROUP BY t.Name, s.Name, p.Rows ORDER BY s.Name, t.Name";
                colName = "UsedSpace";
            } else if (dbType.equalsIgnoreCase("mysql")) {
                colName = "table size";
                // MySQL needs the schema name to find the table in information_schema, so the
                // connection is opened before this step.
                String dbName = dbAdapter.getDBName(conn);
                sql = "SELECT table_name, (data_length + index_length) \"table size\" FROM information_schema.TABLES " +
                        "WHERE table_schema = '" + dbName + "' AND table_name = '" + tableName + "';";
            }
            ds = relapi.executeQuery(sql, conn);
            // Only the first row is read, even if the query returns more.
            if (ds.next()) {
                size = ds.getAsLong(colName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(null, ds, null, null, conn);
        }
        return size;
    }

    /**
     * Fills DB_TYPE, DB_NAME and DB_SIZE in that order, so a failure part way leaves only the keys
     * set before it.
     */
    public static JSONObject getDBAttributes() {
        RelationalAPI relapi = RelationalAPI.getInstance();
        DBAdapter dbAdapter = relapi.getDBAdapter();
        Connection conn = null;
        JSONObject params = new JSONObject();
        try {
            conn = relapi.getConnection();
            params.put("DB_TYPE", dbAdapter.getDBType());
            params.put("DB_NAME", dbAdapter.getDBName(conn));
            Class aClass = dbAdapter.getClass();
            // getSizeOfDB takes a connection only on password protected setups
            if (BackUpRestoreHandler.isPasswordProtected()) {
                // getSizeOfDB is found by reflection because the form called depends on the
                // password check. Its Long result is unboxed before it is stored.
                Method method = aClass.getMethod("getSizeOfDB", new Class[]{Connection.class});
                params.put("DB_SIZE", ((Long) method.invoke(dbAdapter, conn)).longValue());
            } else {
                Method method = aClass.getMethod("getSizeOfDB");
                params.put("DB_SIZE", ((Long) method.invoke(dbAdapter)).longValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Only the connection was opened here, so it is the only resource passed to be closed.
            DBUtil.safeClose(null, null, null, null, conn);
        }
        return params;
    }

    public static Boolean isBuiltInDB() throws Exception {
        String persistenceConfig = System.getProperty("server.home")+"/conf/Persistence/persistence-configurations.xml";
        ConfigurationParser parser = new ConfigurationParser(persistenceConfig);
        // Boolean.valueOf returns true only for the text "true" in any letter case, so a missing
        // or other value gives false.
        return Boolean.valueOf(parser.getConfigurationValue("StartDBServer"));
    }
}
