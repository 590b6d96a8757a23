// Stand-in for the application framework's DataSet (not served by any registry): the rows of an
// executed select, read forward; columns by 1-based index or by name (any case). Closing it
// closes the statement (and the connection only when the DataSet was given it to own).
package com.adventnet.ds.query;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataSet implements AutoCloseable {

    private static final Logger LOGGER = Logger.getLogger(DataSet.class.getName());

    private final ResultSet resultSet;
    private final Statement statement;
    private final Connection ownedConnection;
    private final List<String> names = new ArrayList<>();
    private final Map<String, Integer> exact = new HashMap<>();
    private final Map<String, Integer> folded = new HashMap<>();
    private boolean closed;

    /**
     * @param names the column names to hand out (the query's aliases), or null to take the
     *     result's own labels
     * @param ownedConnection a connection to close with this DataSet, or null
     */
    public DataSet(ResultSet resultSet, Statement statement, List<String> names, Connection ownedConnection) throws SQLException {
        this.resultSet = resultSet;
        this.statement = statement;
        this.ownedConnection = ownedConnection;
        ResultSetMetaData md = resultSet.getMetaData();
        int n = md.getColumnCount();
        for (int i = 1; i <= n; i++) {
            String name = names != null && names.size() >= i && names.get(i - 1) != null ? names.get(i - 1) : md.getColumnLabel(i);
            if (names == null && name.equals(name.toLowerCase(Locale.ENGLISH))) {
                // Catalogue names come back in lower case; the code spells columns in capitals.
                name = name.toUpperCase(Locale.ENGLISH);
            }
            this.names.add(name);
            exact.putIfAbsent(name, i);
            folded.putIfAbsent(name.toUpperCase(Locale.ENGLISH), i);
        }
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public int getColumnCount() {
        return names.size();
    }

    /** The name of the 1-based column. */
    public String getColumnName(int index) {
        return names.get(index - 1);
    }

    /** java.sql.Types value of the 1-based column. */
    public int getColumnType(int index) throws SQLException {
        return resultSet.getMetaData().getColumnType(index);
    }

    /** 1-based index of the named column; SQLException when there is none. */
    public int findColumn(String name) throws SQLException {
        int i = indexOf(name);
        if (i < 0) {
            throw new SQLException("No column " + name + " in " + names);
        }
        return i;
    }

    /** 1-based index of the named column, -1 when there is none. */
    public int indexOf(String name) {
        if (name == null) {
            return -1;
        }
        Integer i = exact.get(name);
        if (i == null) {
            i = folded.get(name.toUpperCase(Locale.ENGLISH));
        }
        return i == null ? -1 : i;
    }

    public Object getValue(int index) throws SQLException {
        Object v = resultSet.getObject(index);
        if (v instanceof java.sql.Array) {
            return ((java.sql.Array) v).getArray();
        }
        return v;
    }

    public Object getValue(String name) throws SQLException {
        return getValue(findColumn(name));
    }

    public String getAsString(int index) throws SQLException {
        Object v = getValue(index);
        if (v instanceof byte[]) {
            return new String((byte[]) v, java.nio.charset.StandardCharsets.UTF_8);
        }
        return v == null ? null : v.toString();
    }

    public String getAsString(String name) throws SQLException {
        return getAsString(findColumn(name));
    }

    public String getString(String name) throws SQLException {
        return getAsString(name);
    }

    public String getString(int index) throws SQLException {
        return getAsString(index);
    }

    public Long getAsLong(int index) throws SQLException {
        Object v = getValue(index);
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof java.util.Date) {
            return ((java.util.Date) v).getTime();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        return Long.valueOf(v.toString().trim());
    }

    public Long getAsLong(String name) throws SQLException {
        return getAsLong(findColumn(name));
    }

    public long getLong(int index) throws SQLException {
        Long v = getAsLong(index);
        return v == null ? 0L : v;
    }

    public long getLong(String name) throws SQLException {
        return getLong(findColumn(name));
    }

    public int getInt(int index) throws SQLException {
        Long v = getAsLong(index);
        return v == null ? 0 : v.intValue();
    }

    public int getInt(String name) throws SQLException {
        return getInt(findColumn(name));
    }

    public Boolean getAsBoolean(int index) throws SQLException {
        Object v = getValue(index);
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s) || "t".equalsIgnoreCase(s);
    }

    public Boolean getAsBoolean(String name) throws SQLException {
        return getAsBoolean(findColumn(name));
    }

    public BigDecimal getAsDecimal(int index) throws SQLException {
        Object v = getValue(index);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(v.toString().trim());
    }

    public BigDecimal getAsDecimal(String name) throws SQLException {
        return getAsDecimal(findColumn(name));
    }

    public Timestamp getAsTimestamp(int index) throws SQLException {
        Object v = getValue(index);
        if (v == null) {
            return null;
        }
        if (v instanceof Timestamp) {
            return (Timestamp) v;
        }
        if (v instanceof java.util.Date) {
            return new Timestamp(((java.util.Date) v).getTime());
        }
        if (v instanceof Number) {
            return new Timestamp(((Number) v).longValue());
        }
        return resultSet.getTimestamp(index);
    }

    public Timestamp getAsTimestamp(String name) throws SQLException {
        return getAsTimestamp(findColumn(name));
    }

    public java.sql.Date getAsDate(int index) throws SQLException {
        Object v = getValue(index);
        if (v == null) {
            return null;
        }
        if (v instanceof java.sql.Date) {
            return (java.sql.Date) v;
        }
        if (v instanceof java.util.Date) {
            return new java.sql.Date(((java.util.Date) v).getTime());
        }
        if (v instanceof Number) {
            return new java.sql.Date(((Number) v).longValue());
        }
        return resultSet.getDate(index);
    }

    public java.sql.Date getAsDate(String name) throws SQLException {
        return getAsDate(findColumn(name));
    }

    public InputStream getAsBlob(int index) throws SQLException {
        Object v = getValue(index);
        if (v == null) {
            return null;
        }
        if (v instanceof byte[]) {
            return new ByteArrayInputStream((byte[]) v);
        }
        return new ByteArrayInputStream(v.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public InputStream getAsBlob(String name) throws SQLException {
        return getAsBlob(findColumn(name));
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() throws SQLException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            resultSet.close();
        } catch (SQLException e) {
            LOGGER.log(Level.FINE, "Closing a result set failed", e);
        }
        try {
            statement.close();
        } finally {
            if (ownedConnection != null) {
                ownedConnection.close();
            }
        }
    }
}
