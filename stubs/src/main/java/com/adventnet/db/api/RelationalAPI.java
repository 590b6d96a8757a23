// Stand-in for the application framework's RelationalAPI (not served by any registry): the
// database behind the persistence layer. Hands out pooled JDBC connections to PostgreSQL, runs
// the query objects as SQL with parameters and returns DataSets, runs SQL text, and writes the
// SQL of a query as text (values as quoted literals).
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.Jdbc20DBAdapter;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;

public final class RelationalAPI {

    private static final Logger LOGGER = Logger.getLogger(RelationalAPI.class.getName());

    private static volatile RelationalAPI instance;

    private final ConnectionPool pool;
    private final PooledTransactionManager transactionManager;
    private volatile DBAdapter dbAdapter;

    private RelationalAPI() {
        pool = new ConnectionPool();
        transactionManager = new PooledTransactionManager(pool);
    }

    public static RelationalAPI getInstance() {
        RelationalAPI r = instance;
        if (r == null) {
            synchronized (RelationalAPI.class) {
                r = instance;
                if (r == null) {
                    r = new RelationalAPI();
                    instance = r;
                }
            }
        }
        return r;
    }

    /** A connection to the database; close it to give it back. */
    public Connection getConnection() throws SQLException {
        return pool.getConnection();
    }

    /** The JDBC URL the connections go to. */
    public String getDatabaseURL() {
        return pool.getURL();
    }

    /** Closes the pooled connections nobody uses (new ones are opened when asked for). */
    public void closeIdleConnections() {
        pool.closeIdle();
    }

    public TransactionManager getTransactionManager() {
        return transactionManager;
    }

    public DBAdapter getDBAdapter() {
        DBAdapter a = dbAdapter;
        if (a == null) {
            a = new Jdbc20DBAdapter();
            dbAdapter = a;
        }
        return a;
    }

    /**
     * Runs the select (or union) on the connection. The DataSet's column names are the query's
     * aliases; closing the DataSet closes the statement, the caller closes the connection.
     */
    public DataSet executeQuery(Query query, Connection connection) throws QueryConstructionException, SQLException {
        SQLBuilder b = SQLBuilder.select(query, false);
        PreparedStatement ps = connection.prepareStatement(b.getSQL());
        try {
            b.bind(ps);
            LOGGER.log(Level.FINEST, "Running {0}", b);
            ResultSet rs = ps.executeQuery();
            return new DataSet(rs, ps, outputNames(query), null);
        } catch (SQLException | RuntimeException e) {
            ps.close();
            if (e instanceof SQLException) {
                throw new SQLException(e.getMessage() + " [" + b.getSQL() + "]", ((SQLException) e).getSQLState(), e);
            }
            throw e;
        }
    }

    /** Runs SQL text that returns rows; the DataSet's column names are the result's labels. */
    public DataSet executeQuery(String sql, Connection connection) throws SQLException {
        Statement st = connection.createStatement();
        try {
            ResultSet rs = st.executeQuery(sql);
            return new DataSet(rs, st, null, null);
        } catch (SQLException | RuntimeException e) {
            st.close();
            throw e;
        }
    }

    /** Runs SQL text; true when it returned rows (which are discarded). */
    public boolean execute(Connection connection, String sql) throws SQLException {
        try (Statement st = connection.createStatement()) {
            return st.execute(sql);
        }
    }

    /** Runs SQL text on a connection of its own. */
    public boolean execute(String sql) throws SQLException {
        try (Connection c = getConnection()) {
            return execute(c, sql);
        }
    }

    /** The SQL of the select or union, with its values written in as literals. */
    public String getSelectSQL(Query query) throws QueryConstructionException {
        return SQLBuilder.select(query, true).getSQL();
    }

    /** The SQL of an update of the columns in the map (column name to value) on the matching rows. */
    public String getUpdateSQL(String tableName, HashMap<Object, Object> values, Criteria criteria) throws QueryConstructionException {
        return SQLBuilder.update(tableName, values, criteria, true).getSQL();
    }

    public String getUpdateSQL(UpdateQuery query) throws QueryConstructionException {
        return SQLBuilder.update(query, true).getSQL();
    }

    public String getDeleteSQL(DeleteQuery query) throws QueryConstructionException {
        return SQLBuilder.delete(query, true).getSQL();
    }

    /** Runs an update; returns the number of rows changed. */
    public int executeUpdate(UpdateQuery query, Connection connection) throws QueryConstructionException, SQLException {
        return run(SQLBuilder.update(query, false), connection);
    }

    static int run(SQLBuilder b, Connection connection) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(b.getSQL())) {
            b.bind(ps);
            LOGGER.log(Level.FINEST, "Running {0}", b);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new SQLException(e.getMessage() + " [" + b.getSQL() + "]", e.getSQLState(), e);
        }
    }

    /** The names a query's result columns are handed out under. */
    static List<String> outputNames(Query query) {
        while (query instanceof UnionQuery) {
            query = ((UnionQuery) query).getLeftQuery();
        }
        if (!(query instanceof SelectQuery)) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (Column c : ((SelectQuery) query).getSelectColumns()) {
            if ("*".equals(c.getColumnName()) && !(c instanceof com.adventnet.ds.query.Function)) {
                // A "*" expands to columns the query does not list; the result's labels are used.
                return null;
            }
            names.add(c.getColumnAlias() != null ? c.getColumnAlias() : c.getColumnName());
        }
        return names;
    }
}
