// Part of the stand-in for the application framework's persistence layer (not served by any
// registry): the reads and writes behind Persistence, ReadOnlyPersistence and DataAccess. Reads
// run a select and sort its columns back into rows per table; writes insert, update and delete
// rows in foreign-key order in one transaction, filling in generated key values.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.api.SQLBuilder;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.internal.SqlValues;
import com.adventnet.persistence.internal.TableInfo;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

final class PersistenceEngine {

    private static final Logger LOGGER = Logger.getLogger(PersistenceEngine.class.getName());

    private PersistenceEngine() {
    }

    /** Something to run on a connection inside one transaction. */
    interface Work<T> {
        T run(Connection c) throws SQLException, QueryConstructionException, DataAccessException;
    }

    /**
     * Runs the work in a transaction of its own, or in the thread's running transaction (which
     * then decides about commit).
     */
    static <T> T inTransaction(Work<T> work) throws DataAccessException {
        Connection c = null;
        boolean own = false;
        try {
            c = RelationalAPI.getInstance().getConnection();
            own = c.getAutoCommit();
            if (own) {
                c.setAutoCommit(false);
            }
            T result = work.run(c);
            if (own) {
                c.commit();
            }
            return result;
        } catch (SQLException | QueryConstructionException | RuntimeException e) {
            rollback(c, own);
            throw new DataAccessException(e.getMessage(), e);
        } catch (DataAccessException e) {
            rollback(c, own);
            throw e;
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (SQLException e) {
                    LOGGER.log(Level.FINE, "Closing a connection failed", e);
                }
            }
        }
    }

    private static void rollback(Connection c, boolean own) {
        if (c != null && own) {
            try {
                c.rollback();
            } catch (SQLException e) {
                LOGGER.log(Level.FINE, "Rollback failed", e);
            }
        }
    }

    // ------------------------------------------------------------------ reads

    /** Where a selected column of a result goes: a table alias, its real table, a column index. */
    private static final class Target {
        final String alias;
        final String table;
        final int index;

        Target(String alias, String table, int index) {
            this.alias = alias;
            this.table = table;
            this.index = index;
        }
    }

    static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery q = new SelectQueryImpl(Table.getTable(tableName));
        q.addSelectColumn(Column.getColumn(tableName, "*"));
        q.setCriteria(criteria);
        return get(q);
    }

    static DataObject get(SelectQuery query) throws DataAccessException {
        try {
            final SelectQuery q = (SelectQuery) query.clone();
            Map<String, Table> aliases = new LinkedHashMap<>();
            for (Table t : q.getTableList()) {
                aliases.put(t.getTableAlias().toLowerCase(Locale.ENGLISH), t);
            }
            List<Column> selected = q.getSelectColumns();
            if (selected.isEmpty()) {
                selected = new ArrayList<>();
                selected.add(Column.getColumn(null, "*"));
            }
            List<Column> columns = new ArrayList<>();
            List<Target> targets = new ArrayList<>();
            Map<String, Set<Integer>> perAlias = new LinkedHashMap<>();
            for (Column c : selected) {
                boolean plain = !(c instanceof Function) && !(c instanceof com.adventnet.ds.query.DerivedColumn)
                        && !(c instanceof com.adventnet.ds.query.CaseExpression);
                if (plain && "*".equals(c.getColumnName())) {
                    List<Table> of = new ArrayList<>();
                    if (c.getTableAlias() == null) {
                        of.addAll(aliases.values());
                    } else if (aliases.containsKey(c.getTableAlias().toLowerCase(Locale.ENGLISH))) {
                        of.add(aliases.get(c.getTableAlias().toLowerCase(Locale.ENGLISH)));
                    }
                    for (Table t : of) {
                        if (t instanceof DerivedTable) {
                            continue;
                        }
                        TableInfo info = TableInfo.get(t.getTableName());
                        for (String name : info.getColumns()) {
                            addTarget(columns, targets, perAlias, t, name, info.indexOf(name));
                        }
                    }
                    continue;
                }
                Table t = c.getTableAlias() == null ? null : aliases.get(c.getTableAlias().toLowerCase(Locale.ENGLISH));
                String name = c.getColumnName();
                if (plain && t != null && !(t instanceof DerivedTable)) {
                    TableInfo info = TableInfo.get(t.getTableName());
                    if (name == null && c.getColumnIndex() > 0 && c.getColumnIndex() <= info.getColumns().size()) {
                        name = info.getColumns().get(c.getColumnIndex() - 1);
                    }
                    int index = info.indexOf(name);
                    if (index >= 0) {
                        addTarget(columns, targets, perAlias, t, name, index);
                        continue;
                    }
                }
                columns.add(c);
                targets.add(null);
            }
            if (!q.isDistinct() && q.getGroupByClause() == null) {
                // Key columns are always read, so rows can be told apart and written back.
                for (Map.Entry<String, Set<Integer>> e : new ArrayList<>(perAlias.entrySet())) {
                    Table t = aliases.get(e.getKey());
                    TableInfo info = TableInfo.get(t.getTableName());
                    for (String pk : info.getPKColumns()) {
                        if (!e.getValue().contains(info.indexOf(pk))) {
                            addTarget(columns, targets, perAlias, t, pk, info.indexOf(pk));
                        }
                    }
                }
            }
            for (Column c : q.getSelectColumns()) {
                q.removeSelectColumn(c);
            }
            q.addSelectColumns(columns);
            final List<Target> finalTargets = targets;
            final Map<String, Table> finalAliases = aliases;
            return inTransaction(c -> read(c, q, finalTargets, finalAliases));
        } catch (IllegalArgumentException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    private static void addTarget(List<Column> columns, List<Target> targets, Map<String, Set<Integer>> perAlias, Table t,
            String name, int index) {
        Set<Integer> seen = perAlias.computeIfAbsent(t.getTableAlias().toLowerCase(Locale.ENGLISH), k -> new HashSet<>());
        if (!seen.add(index)) {
            return;
        }
        columns.add(Column.getColumn(t.getTableAlias(), name, t.getTableAlias() + "." + name));
        targets.add(new Target(t.getTableAlias(), t.getTableName(), index));
    }

    private static DataObject read(Connection c, SelectQuery q, List<Target> targets, Map<String, Table> aliases)
            throws SQLException, QueryConstructionException, DataAccessException {
        SQLBuilder b = SQLBuilder.select(q, false);
        WritableDataObject d = new WritableDataObject();
        d.setJoins(q.getJoins());
        Map<String, Set<List<Object>>> seenKeys = new HashMap<>();
        try (PreparedStatement ps = c.prepareStatement(b.getSQL())) {
            b.bind(ps);
            LOGGER.log(Level.FINEST, "Reading {0}", b);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object[]> rowValues = new LinkedHashMap<>();
                    Map<String, Boolean> anyValue = new HashMap<>();
                    for (int i = 0; i < targets.size(); i++) {
                        Target t = targets.get(i);
                        if (t == null) {
                            continue;
                        }
                        String key = t.alias.toLowerCase(Locale.ENGLISH);
                        Object[] values = rowValues.computeIfAbsent(key,
                                k -> new Object[TableInfo.get(t.table).getColumns().size()]);
                        Object v = readValue(rs, i + 1);
                        values[t.index] = v;
                        if (v != null) {
                            anyValue.put(key, true);
                        }
                    }
                    for (Map.Entry<String, Object[]> e : rowValues.entrySet()) {
                        if (!anyValue.containsKey(e.getKey())) {
                            continue;
                        }
                        Table t = aliases.get(e.getKey());
                        TableInfo info = TableInfo.get(t.getTableName());
                        Object[] values = e.getValue();
                        List<Object> identity = new ArrayList<>();
                        boolean keyComplete = !info.getPKColumns().isEmpty();
                        for (String pk : info.getPKColumns()) {
                            Object v = values[info.indexOf(pk)];
                            keyComplete &= v != null;
                            identity.add(v);
                        }
                        if (!keyComplete) {
                            identity = Arrays.asList(values);
                        }
                        if (!seenKeys.computeIfAbsent(e.getKey(), k -> new HashSet<>()).add(identity)) {
                            continue;
                        }
                        d.addRow(Row.loaded(t.getTableAlias(), t.getTableName(), values));
                    }
                }
            }
        }
        return d;
    }

    static Object readValue(ResultSet rs, int index) throws SQLException {
        Object v = rs.getObject(index);
        if (v instanceof Short) {
            return ((Short) v).intValue();
        }
        if (v instanceof java.sql.Array) {
            return ((java.sql.Array) v).getArray();
        }
        return v;
    }

    /**
     * A select of the tables joined on the foreign keys between them (each table joined to one
     * taken before it), the tables in leftJoined as left joins, the others as inner joins.
     */
    static SelectQuery joinQuery(List<String> tableNames, Collection<String> leftJoined, Criteria criteria)
            throws DataAccessException {
        if (tableNames == null || tableNames.isEmpty()) {
            throw new DataAccessException("No tables to read");
        }
        Set<String> left = new HashSet<>();
        if (leftJoined != null) {
            for (String t : leftJoined) {
                left.add(t.toLowerCase(Locale.ENGLISH));
            }
        }
        List<String> pending = new ArrayList<>();
        for (String t : tableNames) {
            if (!containsIgnoreCase(pending, t)) {
                pending.add(t);
            }
        }
        if (leftJoined != null) {
            for (String t : leftJoined) {
                if (!containsIgnoreCase(pending, t)) {
                    pending.add(t);
                }
            }
        }
        try {
            String base = pending.remove(0);
            SelectQuery q = new SelectQueryImpl(Table.getTable(base));
            q.addSelectColumn(Column.getColumn(base, "*"));
            List<String> joined = new ArrayList<>();
            joined.add(base);
            boolean progress = true;
            while (!pending.isEmpty() && progress) {
                progress = false;
                for (String t : new ArrayList<>(pending)) {
                    Join j = foreignKeyJoin(joined, t, left.contains(t.toLowerCase(Locale.ENGLISH)) ? Join.LEFT_JOIN : Join.INNER_JOIN);
                    if (j != null) {
                        q.addJoin(j);
                        q.addSelectColumn(Column.getColumn(t, "*"));
                        joined.add(t);
                        pending.remove(t);
                        progress = true;
                    }
                }
            }
            if (!pending.isEmpty()) {
                throw new DataAccessException("No foreign key joins " + pending + " to " + joined);
            }
            q.setCriteria(criteria);
            return q;
        } catch (IllegalArgumentException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    static boolean containsIgnoreCase(List<String> list, String s) {
        for (String x : list) {
            if (x.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    /** A join of the table to one of the joined tables on a foreign key between them, or null. */
    private static Join foreignKeyJoin(List<String> joined, String table, int joinType) {
        TableInfo info = TableInfo.get(table);
        for (String other : joined) {
            TableInfo o = TableInfo.get(other);
            for (TableInfo.ForeignKey fk : info.getForeignKeys()) {
                if (fk.getReferencedTable().equals(o.getDbName())) {
                    return new Join(other, table, fk.getReferencedColumns().toArray(new String[0]),
                            fk.getColumns().toArray(new String[0]), joinType);
                }
            }
            for (TableInfo.ForeignKey fk : o.getForeignKeys()) {
                if (fk.getReferencedTable().equals(info.getDbName())) {
                    return new Join(other, table, fk.getColumns().toArray(new String[0]),
                            fk.getReferencedColumns().toArray(new String[0]), joinType);
                }
            }
        }
        // No foreign key or reference between them: a table that holds the other's primary key
        // columns under the same names refers to it.
        for (String other : joined) {
            TableInfo o = TableInfo.get(other);
            if (holdsKeyOf(info, o) || holdsKeyOf(o, info)) {
                String[] cols = (holdsKeyOf(info, o) ? o : info).getPKColumns().toArray(new String[0]);
                return new Join(other, table, cols, cols, joinType);
            }
        }
        return null;
    }

    private static boolean holdsKeyOf(TableInfo referencing, TableInfo referenced) {
        List<String> pk = referenced.getPKColumns();
        if (pk.isEmpty() || referencing.getDbName().equals(referenced.getDbName())) {
            return false;
        }
        for (String c : pk) {
            if (!referencing.hasColumn(c)) {
                return false;
            }
        }
        return true;
    }

    // ------------------------------------------------------------------ writes

    static int update(UpdateQuery query) throws DataAccessException {
        return inTransaction(c -> run(c, SQLBuilder.update(query, false)));
    }

    static int delete(DeleteQuery query) throws DataAccessException {
        return inTransaction(c -> run(c, SQLBuilder.delete(query, false)));
    }

    static int delete(Criteria criteria) throws DataAccessException {
        if (criteria == null) {
            throw new DataAccessException("A delete by criteria needs a criteria");
        }
        String table = firstTable(criteria);
        if (table == null) {
            throw new DataAccessException("No table in the criteria " + criteria);
        }
        DeleteQuery q = new DeleteQueryImpl(table);
        q.setCriteria(criteria);
        return delete(q);
    }

    static String firstTable(Criteria c) {
        if (c.isCompound()) {
            String t = firstTable(c.getLeftCriteria());
            return t != null ? t : firstTable(c.getRightCriteria());
        }
        return c.getColumn() == null ? null : c.getColumn().getTableAlias();
    }

    static int delete(Row row) throws DataAccessException {
        return inTransaction(c -> deleteRow(c, row));
    }

    private static int run(Connection c, SQLBuilder b) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(b.getSQL())) {
            b.bind(ps);
            LOGGER.log(Level.FINEST, "Running {0}", b);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new SQLException(e.getMessage() + " [" + b.getSQL() + "]", e.getSQLState(), e);
        }
    }

    /** Inserts every row of the data object that is not stored yet. */
    static DataObject add(DataObject dataObject) throws DataAccessException {
        final WritableDataObject d = writable(dataObject);
        inTransaction(c -> {
            for (Row r : parentsFirst(d.allRows())) {
                if (!r.isPersisted()) {
                    insert(c, r);
                }
            }
            return null;
        });
        resolveAll(d);
        return dataObject;
    }

    /** Writes the data object's changes: deletes, then inserts, then updates of changed rows. */
    static DataObject update(DataObject dataObject) throws DataAccessException {
        final WritableDataObject d = writable(dataObject);
        inTransaction(c -> {
            List<Row> deleted = parentsFirst(d.getDeletedRows());
            for (int i = deleted.size() - 1; i >= 0; i--) {
                deleteRow(c, deleted.get(i));
            }
            List<Row> rows = parentsFirst(d.allRows());
            for (Row r : rows) {
                if (!r.isPersisted() && r.getOperationIndex() == Row.INSERT) {
                    insert(c, r);
                }
            }
            for (Row r : rows) {
                if (r.getOperationIndex() == Row.UPDATE || r.isPersisted() && r.hasChanges()) {
                    updateRow(c, r);
                }
            }
            return null;
        });
        d.clearDeleted();
        resolveAll(d);
        return dataObject;
    }

    private static WritableDataObject writable(DataObject d) throws DataAccessException {
        if (!(d instanceof WritableDataObject)) {
            throw new DataAccessException("Not a data object of this persistence layer: " + (d == null ? null : d.getClass()));
        }
        return (WritableDataObject) d;
    }

    private static void resolveAll(WritableDataObject d) {
        for (Row r : d.allRows()) {
            r.resolveHolders();
        }
    }

    /** The rows ordered so that rows of referenced tables come before rows referencing them. */
    static List<Row> parentsFirst(List<Row> rows) {
        Map<String, List<Row>> byTable = new LinkedHashMap<>();
        for (Row r : rows) {
            byTable.computeIfAbsent(TableInfo.get(r.getOriginalTableName()).getDbName(), k -> new ArrayList<>()).add(r);
        }
        List<String> order = new ArrayList<>();
        List<String> remaining = new ArrayList<>(byTable.keySet());
        while (!remaining.isEmpty()) {
            String next = null;
            for (String t : remaining) {
                boolean ready = true;
                for (TableInfo.ForeignKey fk : TableInfo.get(t).getForeignKeys()) {
                    String parent = fk.getReferencedTable();
                    if (!parent.equals(t) && remaining.contains(parent)) {
                        ready = false;
                        break;
                    }
                }
                if (ready) {
                    next = t;
                    break;
                }
            }
            if (next == null) {
                next = remaining.get(0);
            }
            remaining.remove(next);
            order.add(next);
        }
        List<Row> result = new ArrayList<>();
        for (String t : order) {
            result.addAll(byTable.get(t));
        }
        return result;
    }

    private static void insert(Connection c, Row r) throws SQLException, DataAccessException {
        TableInfo info = TableInfo.get(r.getOriginalTableName());
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        List<Integer> types = new ArrayList<>();
        List<UniqueValueHolder> holders = new ArrayList<>();
        List<Integer> holderIndexes = new ArrayList<>();
        boolean override = false;
        List<String> columns = info.getColumns();
        for (int i = 0; i < columns.size(); i++) {
            String col = columns.get(i);
            Object v = r.get(i + 1);
            if (v instanceof UniqueValueHolder) {
                UniqueValueHolder h = (UniqueValueHolder) v;
                if (!h.isGenerated()) {
                    if (!info.isGenerated(col)) {
                        throw new DataAccessException("The value of " + r.getTableName() + "." + col + " refers to "
                                + h.getTableName() + "." + h.getColumnName() + ", which is not inserted before it");
                    }
                    holders.add(h);
                    holderIndexes.add(i);
                    continue;
                }
                v = h.getValue();
            }
            if (SqlValues.isNull(v)) {
                continue;
            }
            if (info.isAlwaysGenerated(col)) {
                override = true;
            }
            cols.add(col);
            vals.add(SqlValues.coerce(v, info.getDataType(i)));
            types.add(info.getSqlType(i));
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(SQLBuilder.quote(info.getDbName()));
        if (cols.isEmpty()) {
            sql.append(" DEFAULT VALUES");
        } else {
            sql.append(" (");
            for (int i = 0; i < cols.size(); i++) {
                sql.append(i > 0 ? ", " : "").append(SQLBuilder.quote(cols.get(i)));
            }
            sql.append(')');
            if (override) {
                sql.append(" OVERRIDING SYSTEM VALUE");
            }
            sql.append(" VALUES (");
            for (int i = 0; i < cols.size(); i++) {
                sql.append(i > 0 ? ", ?" : "?");
            }
            sql.append(')');
        }
        sql.append(" RETURNING *");
        Object[] stored = new Object[columns.size()];
        try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
            for (int i = 0; i < vals.size(); i++) {
                SqlValues.bind(ps, i + 1, vals.get(i), types.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                for (int i = 0; i < stored.length; i++) {
                    stored[i] = readValue(rs, i + 1);
                }
            }
        } catch (SQLException e) {
            throw new SQLException(e.getMessage() + " [" + sql + " " + vals + "]", e.getSQLState(), e);
        }
        for (int k = 0; k < holders.size(); k++) {
            holders.get(k).setValue(stored[holderIndexes.get(k)]);
        }
        r.store(stored);
    }

    /** The key condition of a stored row: its key columns (all its columns when keyless). */
    private static void keyCondition(Row r, TableInfo info, StringBuilder sql, List<Object> vals, List<Integer> types)
            throws DataAccessException {
        List<String> key = info.getPKColumns().isEmpty() ? info.getColumns() : info.getPKColumns();
        boolean first = true;
        for (String col : key) {
            int i = info.indexOf(col);
            Object v = r.isPersisted() ? r.getOriginalValue(i + 1) : r.get(i + 1);
            if (v instanceof UniqueValueHolder) {
                v = ((UniqueValueHolder) v).getValue();
            }
            if (SqlValues.isNull(v)) {
                if (!info.getPKColumns().isEmpty()) {
                    throw new DataAccessException("The row of " + r.getTableName() + " has no value in its key column " + col);
                }
                if (!first) {
                    sql.append(" AND ");
                }
                first = false;
                sql.append(SQLBuilder.quote(col)).append(" IS NULL");
                continue;
            }
            if (!first) {
                sql.append(" AND ");
            }
            first = false;
            sql.append(SQLBuilder.quote(col)).append(" = ?");
            vals.add(SqlValues.coerce(v, info.getDataType(i)));
            types.add(info.getSqlType(i));
        }
    }

    private static void updateRow(Connection c, Row r) throws SQLException, DataAccessException {
        TableInfo info = TableInfo.get(r.getOriginalTableName());
        StringBuilder sql = new StringBuilder("UPDATE ").append(SQLBuilder.quote(info.getDbName())).append(" SET ");
        List<Object> vals = new ArrayList<>();
        List<Integer> types = new ArrayList<>();
        int n = 0;
        for (int index : r.getChangedColumnIndex()) {
            Object v = r.get(index);
            if (v instanceof UniqueValueHolder && !((UniqueValueHolder) v).isGenerated()) {
                continue;
            }
            String col = info.getColumns().get(index - 1);
            sql.append(n++ > 0 ? ", " : "").append(SQLBuilder.quote(col)).append(" = ?");
            vals.add(SqlValues.coerce(v, info.getDataType(index - 1)));
            types.add(info.getSqlType(index - 1));
        }
        if (n == 0) {
            r.markClean();
            return;
        }
        sql.append(" WHERE ");
        keyCondition(r, info, sql, vals, types);
        sql.append(" RETURNING *");
        Object[] stored = null;
        try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
            for (int i = 0; i < vals.size(); i++) {
                SqlValues.bind(ps, i + 1, vals.get(i), types.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    stored = new Object[info.getColumns().size()];
                    for (int i = 0; i < stored.length; i++) {
                        stored[i] = readValue(rs, i + 1);
                    }
                }
            }
        } catch (SQLException e) {
            throw new SQLException(e.getMessage() + " [" + sql + " " + vals + "]", e.getSQLState(), e);
        }
        if (stored != null) {
            r.store(stored);
        } else if (!r.isPersisted()) {
            // A row given as an update whose key no stored row has: inserted.
            insert(c, r);
        } else {
            LOGGER.log(Level.FINE, "No stored row to update for {0}", r);
            r.markClean();
        }
    }

    private static int deleteRow(Connection c, Row r) throws SQLException, DataAccessException {
        TableInfo info = TableInfo.get(r.getOriginalTableName());
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(SQLBuilder.quote(info.getDbName())).append(" WHERE ");
        List<Object> vals = new ArrayList<>();
        List<Integer> types = new ArrayList<>();
        keyCondition(r, info, sql, vals, types);
        try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
            for (int i = 0; i < vals.size(); i++) {
                SqlValues.bind(ps, i + 1, vals.get(i), types.get(i));
            }
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new SQLException(e.getMessage() + " [" + sql + " " + vals + "]", e.getSQLState(), e);
        }
    }

    /** Takes values from the tables' sequences for the row's generated key columns not set yet. */
    static void generateValues(Row row) throws DataAccessException {
        final TableInfo info = TableInfo.get(row.getOriginalTableName());
        inTransaction(c -> {
            for (String col : info.getGeneratedColumns()) {
                Object v = row.get(col);
                if (v == null || v instanceof UniqueValueHolder && !((UniqueValueHolder) v).isGenerated()) {
                    Object next;
                    try (PreparedStatement ps = c.prepareStatement("SELECT nextval(pg_get_serial_sequence(?, ?))")) {
                        ps.setString(1, SQLBuilder.quote(info.getDbName()));
                        ps.setString(2, col.toLowerCase(Locale.ENGLISH));
                        try (ResultSet rs = ps.executeQuery()) {
                            rs.next();
                            next = rs.getLong(1);
                        }
                    }
                    if (info.getSqlType(col) == Types.INTEGER) {
                        next = ((Long) next).intValue();
                    }
                    if (v instanceof UniqueValueHolder) {
                        ((UniqueValueHolder) v).setValue(next);
                    }
                    row.set(col, next);
                }
            }
            return null;
        });
    }

    static void fillGeneratedValues(DataObject dataObject) throws DataAccessException {
        WritableDataObject d = writable(dataObject);
        for (Row r : d.allRows()) {
            if (!r.isPersisted()) {
                generateValues(r);
            }
        }
        resolveAll(d);
    }
}
