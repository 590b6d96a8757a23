// Part of the stand-in for the application framework's RelationalAPI (not served by any
// registry): writes the SQL of the query objects (select, union, update, delete, criteria,
// functions) for PostgreSQL. Table and column names are sent lowercased and double-quoted;
// select aliases keep their case. Values become JDBC parameters, or quoted literals for the
// SQL text that getSelectSQL hands out.
package com.adventnet.db.api;

import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.internal.SqlValues;
import com.adventnet.persistence.internal.TableInfo;

import java.lang.reflect.Array;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class SQLBuilder {

    private static final Pattern TYPE_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_ ]*(\\(\\d+(,\\s*\\d+)?\\))?");
    private static final Pattern INTEGER = Pattern.compile("[-+]?\\d{1,9}");

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();
    private final List<Integer> paramTypes = new ArrayList<>();
    private final boolean inline;
    private final Deque<Map<String, Table>> scopes = new ArrayDeque<>();

    private SQLBuilder(boolean inline) {
        this.inline = inline;
    }

    /** The SQL of a select or union; with inline the values are written as literals. */
    public static SQLBuilder select(Query query, boolean inline) throws QueryConstructionException {
        SQLBuilder b = new SQLBuilder(inline);
        b.query(query);
        return b;
    }

    public static SQLBuilder update(UpdateQuery query, boolean inline) throws QueryConstructionException {
        SQLBuilder b = new SQLBuilder(inline);
        b.updateSQL(query.getTableName(), query.getUpdateColumnsList(), query.getCriteria(), query.getJoins());
        return b;
    }

    public static SQLBuilder update(String tableName, Map<?, ?> values, Criteria criteria, boolean inline)
            throws QueryConstructionException {
        SQLBuilder b = new SQLBuilder(inline);
        Map<String, Object> m = new java.util.LinkedHashMap<>();
        for (Map.Entry<?, ?> e : values.entrySet()) {
            m.put(e.getKey() instanceof Column ? ((Column) e.getKey()).getColumnName() : String.valueOf(e.getKey()), e.getValue());
        }
        b.updateSQL(tableName, m, criteria, new ArrayList<>());
        return b;
    }

    public static SQLBuilder delete(DeleteQuery query, boolean inline) throws QueryConstructionException {
        SQLBuilder b = new SQLBuilder(inline);
        b.deleteSQL(query.getTableName(), query.getCriteria(), query.getJoins());
        return b;
    }

    public static SQLBuilder delete(String tableName, Criteria criteria, boolean inline) throws QueryConstructionException {
        SQLBuilder b = new SQLBuilder(inline);
        b.deleteSQL(tableName, criteria, new ArrayList<>());
        return b;
    }

    /** The WHERE condition of a criteria over the given tables (no "WHERE"). */
    public static SQLBuilder condition(Criteria criteria, List<Table> tables, boolean inline) throws QueryConstructionException {
        SQLBuilder b = new SQLBuilder(inline);
        b.pushScope(tables);
        b.criteria(criteria);
        b.scopes.pop();
        return b;
    }

    public String getSQL() {
        return sql.toString();
    }

    public List<Object> getParams() {
        return new ArrayList<>(params);
    }

    public void bind(PreparedStatement ps) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            SqlValues.bind(ps, i + 1, params.get(i), paramTypes.get(i));
        }
    }

    @Override
    public String toString() {
        return sql + (params.isEmpty() ? "" : " " + params);
    }

    // ---------------------------------------------------------------- names

    public static String quote(String name) {
        return "\"" + name.toLowerCase(Locale.ENGLISH).replace("\"", "\"\"") + "\"";
    }

    public static String quoteExact(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    // ---------------------------------------------------------------- scopes

    private void pushScope(List<Table> tables) {
        Map<String, Table> scope = new HashMap<>();
        for (Table t : tables) {
            scope.put(t.getTableAlias().toLowerCase(Locale.ENGLISH), t);
        }
        scopes.push(scope);
    }

    private Table resolve(String alias) {
        if (alias == null) {
            return null;
        }
        String key = alias.toLowerCase(Locale.ENGLISH);
        for (Map<String, Table> scope : scopes) {
            Table t = scope.get(key);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** The catalogue entry of the real table a column belongs to, or null. */
    private TableInfo tableInfo(Column column) {
        String alias = column.getTableAlias();
        if (alias == null) {
            return null;
        }
        Table t = resolve(alias);
        if (t instanceof DerivedTable) {
            return null;
        }
        String name = t != null ? t.getTableName() : alias;
        try {
            return TableInfo.get(name);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean isPlain(Column c) {
        return !(c instanceof Function) && !(c instanceof DerivedColumn) && !(c instanceof CaseExpression);
    }

    /** The data type name of a column or function, when known. */
    private String dataType(Column c) {
        if (c == null) {
            return null;
        }
        if (c.getType() != Types.OTHER) {
            String t = TableInfo.dataTypeOfSqlType(c.getType());
            if (t != null) {
                return t;
            }
        }
        if (c instanceof Function) {
            Function f = (Function) c;
            String name = f.getFunctionName().toUpperCase(Locale.ENGLISH);
            switch (name) {
                case "COUNT":
                    return "INTEGER";
                case "MAX":
                case "MIN":
                case "MAX_VARCHAR":
                case "DISTINCT":
                case "SUM":
                    return f.getFunctionArguments().length > 0 && f.getFunctionArguments()[0] instanceof Column
                            ? dataType((Column) f.getFunctionArguments()[0]) : null;
                case "DATETIME_TO_MILLIS":
                    return "BIGINT";
                case "DATEADD":
                    return f.getFunctionArguments().length > 0 && f.getFunctionArguments()[0] instanceof Column
                            ? dataType((Column) f.getFunctionArguments()[0]) : null;
                case "LOWER":
                case "UPPER":
                case "TRIM":
                case "SUBSTRING":
                case "NAME_OF_DAY":
                    return "CHAR";
                default:
                    return null;
            }
        }
        if (!isPlain(c) || c.getColumnName() == null) {
            return null;
        }
        TableInfo info = tableInfo(c);
        return info == null ? null : info.getDataType(c.getColumnName());
    }

    private static boolean isNumeric(String dataType) {
        return "BIGINT".equals(dataType) || "INTEGER".equals(dataType) || "TINYINT".equals(dataType);
    }

    // ---------------------------------------------------------------- values

    private void value(Object value, String dataType) {
        Object v = SqlValues.coerce(value, dataType);
        if (inline) {
            sql.append(SqlValues.literal(v));
        } else {
            sql.append('?');
            params.add(v);
            paramTypes.add(sqlTypeOf(dataType));
        }
    }

    private static int sqlTypeOf(String dataType) {
        if (dataType == null) {
            return Types.OTHER;
        }
        switch (dataType) {
            case "BLOB":
                return Types.BINARY;
            case "CHAR":
                return Types.VARCHAR;
            default:
                return Types.OTHER;
        }
    }

    /** The values of an array, collection or single value, in order. */
    public static List<Object> valuesOf(Object value) {
        return flatten(value);
    }

    static List<Object> flatten(Object value) {
        List<Object> r = new ArrayList<>();
        if (value == null) {
            r.add(null);
        } else if (value.getClass().isArray() && !(value instanceof byte[])) {
            for (int i = 0, n = Array.getLength(value); i < n; i++) {
                r.add(Array.get(value, i));
            }
        } else if (value instanceof Collection) {
            r.addAll((Collection<?>) value);
        } else if (value instanceof org.json.JSONArray) {
            org.json.JSONArray a = (org.json.JSONArray) value;
            for (int i = 0; i < a.length(); i++) {
                r.add(a.opt(i));
            }
        } else {
            r.add(value);
        }
        return r;
    }

    // ---------------------------------------------------------------- queries

    private void query(Query query) throws QueryConstructionException {
        if (query instanceof SelectQuery) {
            selectSQL((SelectQuery) query);
        } else if (query instanceof UnionQuery) {
            unionSQL((UnionQuery) query);
        } else {
            throw new QueryConstructionException("Cannot write SQL for " + query);
        }
    }

    private void unionSQL(UnionQuery union) throws QueryConstructionException {
        boolean ordered = !union.getSortColumns().isEmpty() || union.getRange() != null;
        if (ordered) {
            sql.append("SELECT * FROM (");
        }
        sql.append('(');
        query(union.getLeftQuery());
        sql.append(union.isRetainDuplicateRows() ? ") UNION ALL (" : ") UNION (");
        query(union.getRightQuery());
        sql.append(')');
        if (ordered) {
            sql.append(") \"union_rows\"");
            scopes.push(new HashMap<>());
            orderBy(union.getSortColumns(), new ArrayList<>());
            scopes.pop();
            range(union.getRange());
        }
    }

    private void selectSQL(SelectQuery q) throws QueryConstructionException {
        List<Table> tables = q.getTableList();
        pushScope(tables);
        try {
            List<Column> columns = q.getSelectColumns();
            sql.append("SELECT ");
            boolean distinct = q.isDistinct();
            for (Column c : columns) {
                if (c instanceof Function && "DISTINCT".equalsIgnoreCase(((Function) c).getFunctionName())) {
                    distinct = true;
                }
            }
            if (distinct) {
                sql.append("DISTINCT ");
            }
            if (columns.isEmpty()) {
                sql.append('*');
            }
            for (int i = 0; i < columns.size(); i++) {
                if (i > 0) {
                    sql.append(", ");
                }
                selectItem(columns.get(i));
            }
            sql.append(" FROM ");
            from(tables.get(0), q.getJoins());
            if (q.getCriteria() != null) {
                sql.append(" WHERE ");
                criteria(q.getCriteria());
            }
            GroupByClause gbc = q.getGroupByClause();
            if (gbc != null && !gbc.getGroupByColumns().isEmpty()) {
                sql.append(" GROUP BY ");
                boolean first = true;
                for (Object o : gbc.getGroupByColumns()) {
                    if (!first) {
                        sql.append(", ");
                    }
                    first = false;
                    if (o instanceof GroupByColumn) {
                        GroupByColumn g = (GroupByColumn) o;
                        if (!g.isCaseSensitive() && "CHAR".equals(dataType(g.getGroupByColumn()))) {
                            sql.append("LOWER(");
                            expression(g.getGroupByColumn());
                            // the column itself too, so that a query may select it as PostgreSQL asks
                            sql.append("), ");
                            expression(g.getGroupByColumn());
                        } else {
                            expression(g.getGroupByColumn());
                        }
                    } else {
                        expression((Column) o);
                    }
                }
            }
            if (gbc != null && gbc.getCriteriaForHavingClause() != null) {
                sql.append(" HAVING ");
                criteria(gbc.getCriteriaForHavingClause());
            }
            orderBy(q.getSortColumns(), columns);
            range(q.getRange());
        } finally {
            scopes.pop();
        }
    }

    private void range(Range range) {
        if (range == null) {
            return;
        }
        if (range.getNumberOfObjects() > 0) {
            sql.append(" LIMIT ").append(range.getNumberOfObjects());
        }
        if (range.getStartIndex() > 1) {
            sql.append(" OFFSET ").append(range.getStartIndex() - 1);
        }
    }

    private void orderBy(List<SortColumn> sorts, List<Column> selected) throws QueryConstructionException {
        if (sorts.isEmpty()) {
            return;
        }
        sql.append(" ORDER BY ");
        for (int i = 0; i < sorts.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            SortColumn s = sorts.get(i);
            Column c = s.getColumn();
            boolean lower = !s.isCaseSensitive() && "CHAR".equals(dataType(c));
            if (lower) {
                sql.append("LOWER(");
            }
            if (c.getTableAlias() == null && isPlain(c) && c.getColumnName() != null) {
                // A sort on a selected alias (or, in a union, on an output column).
                String alias = selectedAlias(selected, c.getColumnName());
                sql.append(alias != null ? quoteExact(alias) : quoteExact(c.getColumnName()));
            } else {
                expression(c);
            }
            if (lower) {
                sql.append(')');
            }
            sql.append(s.isAscending() ? " ASC" : " DESC");
        }
    }

    private static String selectedAlias(List<Column> selected, String name) {
        for (Column c : selected) {
            if (c.getColumnAlias() != null && c.getColumnAlias().equalsIgnoreCase(name)) {
                return c.getColumnAlias();
            }
        }
        return null;
    }

    private void selectItem(Column c) throws QueryConstructionException {
        if (c instanceof Function && "DISTINCT".equalsIgnoreCase(((Function) c).getFunctionName())) {
            // DISTINCT is written after SELECT; the item is the column itself.
            Object[] args = ((Function) c).getFunctionArguments();
            expression((Column) args[0]);
        } else {
            expression(c);
        }
        String alias = c.getColumnAlias();
        if (alias != null && !"*".equals(alias) && !("*".equals(c.getColumnName()) && isPlain(c))) {
            sql.append(" AS ").append(quoteExact(alias));
        } else if (isPlain(c) && c.getColumnName() == null && c.getColumnIndex() > 0) {
            TableInfo info = tableInfo(c);
            if (info != null) {
                sql.append(" AS ").append(quoteExact(info.getColumns().get(c.getColumnIndex() - 1)));
            }
        }
    }

    private void tableRef(Table t) throws QueryConstructionException {
        if (t instanceof DerivedTable) {
            sql.append('(');
            query(((DerivedTable) t).getSubQuery());
            sql.append(") ").append(quote(t.getTableAlias()));
        } else {
            sql.append(quote(t.getTableName()));
            if (!t.getTableAlias().equalsIgnoreCase(t.getTableName())) {
                sql.append(' ').append(quote(t.getTableAlias()));
            }
        }
    }

    private void from(Table base, List<Join> joins) throws QueryConstructionException {
        tableRef(base);
        Set<String> present = new HashSet<>();
        present.add(base.getTableAlias().toLowerCase(Locale.ENGLISH));
        List<Join> pending = new ArrayList<>(joins);
        List<Join> extraInner = new ArrayList<>();
        while (!pending.isEmpty()) {
            Join next = null;
            boolean swapped = false;
            for (Join j : pending) {
                boolean hasBase = present.contains(j.getBaseTableAlias().toLowerCase(Locale.ENGLISH));
                boolean hasRef = present.contains(j.getReferencedTableAlias().toLowerCase(Locale.ENGLISH));
                if (hasBase && !hasRef) {
                    next = j;
                    break;
                }
                if (hasRef && !hasBase) {
                    next = j;
                    swapped = true;
                    break;
                }
                if (hasBase && hasRef) {
                    next = j;
                    break;
                }
            }
            if (next == null) {
                // No join connects to the tables so far; write the first as it stands.
                next = pending.get(0);
            }
            pending.remove(next);
            boolean hasBase = present.contains(next.getBaseTableAlias().toLowerCase(Locale.ENGLISH));
            boolean hasRef = present.contains(next.getReferencedTableAlias().toLowerCase(Locale.ENGLISH));
            if (hasBase && hasRef) {
                // Both tables are already joined: the pairs become extra conditions.
                extraInner.add(next);
                continue;
            }
            Table joined = swapped ? next.getBaseTable() : next.getReferencedTable();
            boolean left = next.getJoinType() == Join.LEFT_JOIN;
            sql.append(left ? (swapped ? " RIGHT JOIN " : " LEFT JOIN ") : " INNER JOIN ");
            tableRef(joined);
            present.add(joined.getTableAlias().toLowerCase(Locale.ENGLISH));
            sql.append(" ON ");
            joinCondition(next);
        }
        if (!extraInner.isEmpty()) {
            // Written as part of the last ON clause would change outer joins; these are rare
            // (a second path between two joined tables) and are ANDed into the query's ON clause
            // of the last join.
            for (Join j : extraInner) {
                sql.append(" AND ");
                joinCondition(j);
            }
        }
    }

    private void joinCondition(Join j) throws QueryConstructionException {
        String[] baseCols = j.getBaseTableColumns();
        String[] refCols = j.getReferencedTableColumns();
        boolean any = false;
        sql.append('(');
        for (int i = 0; i < baseCols.length; i++) {
            if (any) {
                sql.append(" AND ");
            }
            any = true;
            expression(Column.getColumn(j.getBaseTableAlias(), baseCols[i]));
            sql.append(" = ");
            expression(Column.getColumn(j.getReferencedTableAlias(), refCols[i]));
        }
        if (j.getCriteria() != null) {
            if (any) {
                sql.append(" AND ");
            }
            any = true;
            criteria(j.getCriteria());
        }
        if (!any) {
            sql.append("TRUE");
        }
        sql.append(')');
    }

    /**
     * The WHERE of an update or delete: the criteria, or with joins, the rows of the table that
     * the joined select finds.
     */
    private void where(String tableName, Criteria criteria, List<Join> joins) throws QueryConstructionException {
        if (joins.isEmpty()) {
            if (criteria != null) {
                sql.append(" WHERE ");
                criteria(criteria);
            }
            return;
        }
        SelectQuery rows = new com.adventnet.ds.query.SelectQueryImpl(new Table(tableName));
        for (Join j : joins) {
            rows.addJoin(j);
        }
        rows.setCriteria(criteria);
        sql.append(" WHERE ctid IN (SELECT ").append(quote(tableName)).append(".ctid FROM ");
        pushScope(rows.getTableList());
        try {
            from(rows.getTableList().get(0), joins);
            if (criteria != null) {
                sql.append(" WHERE ");
                criteria(criteria);
            }
        } finally {
            scopes.pop();
        }
        sql.append(')');
    }

    private void updateSQL(String tableName, Map<String, Object> values, Criteria criteria, List<Join> joins)
            throws QueryConstructionException {
        if (values.isEmpty()) {
            throw new QueryConstructionException("No column to update in " + tableName);
        }
        Table t = new Table(tableName);
        pushScope(java.util.Collections.singletonList(t));
        try {
            TableInfo info = TableInfo.get(tableName);
            sql.append("UPDATE ").append(quote(tableName)).append(" SET ");
            boolean first = true;
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (!first) {
                    sql.append(", ");
                }
                first = false;
                sql.append(quote(e.getKey())).append(" = ");
                Object v = e.getValue();
                if (v instanceof Column) {
                    expression((Column) v);
                } else {
                    value(v, info.getDataType(e.getKey()));
                }
            }
            where(tableName, criteria, joins);
        } catch (IllegalArgumentException e) {
            throw new QueryConstructionException(e.getMessage(), e);
        } finally {
            scopes.pop();
        }
    }

    private void deleteSQL(String tableName, Criteria criteria, List<Join> joins) throws QueryConstructionException {
        Table t = new Table(tableName);
        pushScope(java.util.Collections.singletonList(t));
        try {
            sql.append("DELETE FROM ").append(quote(tableName));
            where(tableName, criteria, joins);
        } finally {
            scopes.pop();
        }
    }

    // ---------------------------------------------------------------- expressions

    private void expression(Column c) throws QueryConstructionException {
        if (c instanceof Function) {
            function((Function) c);
        } else if (c instanceof DerivedColumn) {
            sql.append('(');
            query(((DerivedColumn) c).getSubQuery());
            sql.append(')');
        } else if (c instanceof CaseExpression) {
            CaseExpression ce = (CaseExpression) c;
            sql.append("CASE");
            for (Object[] w : ce.getWhenClauses()) {
                sql.append(" WHEN ");
                criteria((Criteria) w[0]);
                sql.append(" THEN ");
                argument(w[1]);
            }
            if (ce.getElseValue() != null) {
                sql.append(" ELSE ");
                argument(ce.getElseValue());
            }
            sql.append(" END");
        } else {
            columnRef(c);
        }
    }

    private void columnRef(Column c) throws QueryConstructionException {
        String alias = c.getTableAlias();
        String name = c.getColumnName();
        if (name == null && c.getColumnIndex() > 0) {
            TableInfo info = tableInfo(c);
            if (info == null || c.getColumnIndex() > info.getColumns().size()) {
                throw new QueryConstructionException("No column " + c.getColumnIndex() + " in " + alias);
            }
            name = info.getColumns().get(c.getColumnIndex() - 1);
        }
        if (name == null) {
            throw new QueryConstructionException("Column without a name: " + c);
        }
        if (alias == null) {
            sql.append("*".equals(name) ? "*" : quote(name));
            return;
        }
        Table t = resolve(alias);
        sql.append(quote(alias)).append('.');
        if ("*".equals(name)) {
            sql.append('*');
        } else if (t instanceof DerivedTable) {
            sql.append(quoteExact(derivedColumnName(((DerivedTable) t).getSubQuery(), name)));
        } else {
            sql.append(quote(name));
        }
    }

    /** The output name of a derived table's column, in the case its select gave it. */
    private static String derivedColumnName(Query q, String name) {
        while (q instanceof UnionQuery) {
            q = ((UnionQuery) q).getLeftQuery();
        }
        if (q instanceof SelectQuery) {
            for (Column c : ((SelectQuery) q).getSelectColumns()) {
                String out = c.getColumnAlias();
                if (out == null && isPlain(c)) {
                    out = c.getColumnName();
                }
                if (out != null && out.equalsIgnoreCase(name)) {
                    return out;
                }
            }
            for (Column c : ((SelectQuery) q).getSelectColumns()) {
                if ("*".equals(c.getColumnName()) && isPlain(c)) {
                    // Columns from "*" come out in the catalogue's lower case.
                    return name.toLowerCase(Locale.ENGLISH);
                }
            }
        }
        return name;
    }

    private void argument(Object a) throws QueryConstructionException {
        if (a instanceof Column) {
            expression((Column) a);
        } else if (a instanceof Function.ReservedParameter) {
            String p = ((Function.ReservedParameter) a).getParamValue();
            if (p == null || !TYPE_NAME.matcher(p).matches() && !INTEGER.matcher(p).matches()) {
                throw new QueryConstructionException("Not a keyword: " + p);
            }
            sql.append(p);
        } else {
            value(a, null);
        }
    }

    private Object[] args(Function f, int min) throws QueryConstructionException {
        Object[] a = f.getFunctionArguments();
        if (a.length < min) {
            throw new QueryConstructionException(f.getFunctionName() + " needs " + min + " arguments");
        }
        return a;
    }

    /** Writes a date/time expression; a BIGINT column holds epoch milliseconds. */
    private void asTimestamp(Object a) throws QueryConstructionException {
        if (a instanceof Column && isNumeric(dataType((Column) a))) {
            sql.append("CAST(TO_TIMESTAMP(");
            argument(a);
            sql.append(" / 1000.0) AS TIMESTAMP)");
        } else {
            argument(a);
        }
    }

    private static String reserved(Object a) {
        return a instanceof Function.ReservedParameter ? ((Function.ReservedParameter) a).getParamValue() : String.valueOf(a);
    }

    private void function(Function f) throws QueryConstructionException {
        String name = f.getFunctionName().toUpperCase(Locale.ENGLISH);
        Object[] a = f.getFunctionArguments();
        switch (name) {
            case "COUNT":
            case "MAX":
            case "MIN":
            case "SUM":
            case "AVG": {
                args(f, 1);
                // a count is an INTEGER, as the callers read it
                sql.append("COUNT".equals(name) ? "CAST(COUNT(" : name + "(");
                Object arg = a[0];
                if (arg instanceof Function && "DISTINCT".equalsIgnoreCase(((Function) arg).getFunctionName())) {
                    sql.append("DISTINCT ");
                    arg = ((Function) arg).getFunctionArguments()[0];
                }
                if (arg instanceof Column && isPlain((Column) arg) && "*".equals(((Column) arg).getColumnName())) {
                    sql.append('*');
                } else if ("SUM".equals(name) || "AVG".equals(name)) {
                    argument(arg);
                } else if (!"COUNT".equals(name) && arg instanceof Column && "BOOLEAN".equals(dataType((Column) arg))) {
                    sql.append("CAST(");
                    argument(arg);
                    sql.append(" AS INTEGER)");
                } else {
                    argument(arg);
                }
                sql.append("COUNT".equals(name) ? ") AS INTEGER)" : ")");
                if (!"COUNT".equals(name) && arg instanceof Column && "BOOLEAN".equals(dataType((Column) arg))) {
                    sql.insert(sql.length(), " <> 0");
                }
                return;
            }
            case "DISTINCT":
                args(f, 1);
                sql.append("DISTINCT ");
                argument(a[0]);
                return;
            case "MAX_VARCHAR":
                args(f, 1);
                sql.append("MAX(CAST(");
                argument(a[0]);
                sql.append(" AS TEXT))");
                return;
            case "CAST": {
                args(f, 2);
                String type = reserved(a[1]).trim();
                if (!TYPE_NAME.matcher(type).matches()) {
                    throw new QueryConstructionException("Not a type: " + type);
                }
                String upper = type.toUpperCase(Locale.ENGLISH);
                if ("DATETIME".equals(upper)) {
                    type = "TIMESTAMP";
                    upper = type;
                } else if (upper.startsWith("NVARCHAR") || upper.startsWith("NCHAR")) {
                    type = "TEXT";
                    upper = type;
                }
                sql.append("CAST(");
                if (upper.startsWith("DATE") || upper.startsWith("TIME")) {
                    asTimestamp(a[0]);
                } else {
                    argument(a[0]);
                }
                sql.append(" AS ").append(type).append(')');
                return;
            }
            case "DATEADD": {
                args(f, 3);
                String amount = reserved(a[1]).trim();
                String unit = reserved(a[2]).trim().toLowerCase(Locale.ENGLISH);
                if (!INTEGER.matcher(amount).matches()) {
                    throw new QueryConstructionException("DATEADD amount is not a number: " + amount);
                }
                long unitMillis;
                switch (unit) {
                    case "second":
                    case "ss":
                        unit = "second";
                        unitMillis = 1000L;
                        break;
                    case "minute":
                    case "mi":
                        unit = "minute";
                        unitMillis = 60000L;
                        break;
                    case "hour":
                    case "hh":
                        unit = "hour";
                        unitMillis = 3600000L;
                        break;
                    case "day":
                    case "dd":
                        unit = "day";
                        unitMillis = 86400000L;
                        break;
                    case "week":
                        unitMillis = 7 * 86400000L;
                        break;
                    case "month":
                    case "year":
                        unitMillis = -1;
                        break;
                    default:
                        throw new QueryConstructionException("DATEADD unit not known: " + unit);
                }
                if (a[0] instanceof Column && isNumeric(dataType((Column) a[0])) && unitMillis > 0) {
                    sql.append('(');
                    argument(a[0]);
                    sql.append(" + ").append(Long.parseLong(amount.replace("+", "")) * unitMillis).append(')');
                } else {
                    sql.append('(');
                    asTimestamp(a[0]);
                    sql.append(" + ").append(amount.replace("+", "")).append(" * INTERVAL '1 ").append(unit).append("')");
                }
                return;
            }
            case "DATETIME_TO_MILLIS":
                args(f, 1);
                if (a[0] instanceof Column && isNumeric(dataType((Column) a[0]))) {
                    argument(a[0]);
                } else {
                    // Stored times are local times of the session's zone (the JVM's, as the driver sets it).
                    sql.append("CAST(EXTRACT(EPOCH FROM CAST(");
                    argument(a[0]);
                    sql.append(" AS TIMESTAMPTZ)) * 1000 AS BIGINT)");
                }
                return;
            case "NAME_OF_DAY":
                args(f, 1);
                sql.append("TO_CHAR(");
                asTimestamp(a[0]);
                sql.append(", 'FMDay')");
                return;
            case "AND_OPERATOR":
            case "OR_OPERATOR":
            case "ADD":
            case "SUBTRACT": {
                args(f, 2);
                String op = "AND_OPERATOR".equals(name) ? " & " : "OR_OPERATOR".equals(name) ? " | " : "ADD".equals(name) ? " + " : " - ";
                sql.append('(');
                for (int i = 0; i < a.length; i++) {
                    if (i > 0) {
                        sql.append(op);
                    }
                    operand(a[i], !"ADD".equals(name) && !"SUBTRACT".equals(name));
                }
                sql.append(')');
                return;
            }
            case "CHARINDEX":
                args(f, 2);
                sql.append("STRPOS(");
                argument(a[1]);
                sql.append(", ");
                argument(a[0]);
                sql.append(')');
                return;
            case "SUBSTRING":
                args(f, 2);
                sql.append("SUBSTRING(");
                argument(a[0]);
                sql.append(" FROM ");
                operand(a[1], false);
                if (a.length > 2) {
                    sql.append(" FOR ");
                    operand(a[2], false);
                }
                sql.append(')');
                return;
            case "DUMMY_COL":
                args(f, 1);
                if (a[0] instanceof String) {
                    sql.append("CAST(");
                    argument(a[0]);
                    sql.append(" AS TEXT)");
                } else {
                    argument(a[0]);
                }
                return;
            case "SYSDATE":
            case "NOW":
                sql.append("LOCALTIMESTAMP");
                return;
            case "ROW_NUMBER":
            case "ROW_NUMBER_DESC":
                sql.append("ROW_NUMBER() OVER (");
                if (a.length > 1) {
                    sql.append("PARTITION BY ");
                    argument(a[0]);
                    sql.append(" ORDER BY ");
                    argument(a[1]);
                } else if (a.length == 1) {
                    sql.append("ORDER BY ");
                    argument(a[0]);
                }
                if ("ROW_NUMBER_DESC".equals(name) && a.length > 0) {
                    sql.append(" DESC");
                }
                sql.append(')');
                return;
            default:
                if (!name.matches("[A-Z_][A-Z0-9_]*")) {
                    throw new QueryConstructionException("Not a function name: " + name);
                }
                sql.append(name).append('(');
                for (int i = 0; i < a.length; i++) {
                    if (i > 0) {
                        sql.append(", ");
                    }
                    argument(a[i]);
                }
                sql.append(')');
        }
    }

    /** An arithmetic operand: numbers are written inline (they cannot carry SQL), others bound. */
    private void operand(Object a, boolean bitwise) throws QueryConstructionException {
        if (a instanceof Number && !(a instanceof java.math.BigDecimal) && !(a instanceof Double) && !(a instanceof Float)) {
            long v = ((Number) a).longValue();
            sql.append(bitwise && v < 0 ? "(" + v + ")" : String.valueOf(v));
        } else if (a instanceof Column && bitwise && "BOOLEAN".equals(dataType((Column) a))) {
            sql.append("CAST(");
            argument(a);
            sql.append(" AS INTEGER)");
        } else {
            argument(a);
        }
    }

    // ---------------------------------------------------------------- criteria

    private void criteria(Criteria c) throws QueryConstructionException {
        if (c.isNegated()) {
            sql.append("NOT ");
        }
        if (c.isCompound()) {
            sql.append('(');
            criteria(c.getLeftCriteria());
            sql.append(' ').append(c.getOperator()).append(' ');
            criteria(c.getRightCriteria());
            sql.append(')');
        } else {
            sql.append('(');
            comparison(c);
            sql.append(')');
        }
    }

    private static String operator(int comparator) throws QueryConstructionException {
        switch (comparator) {
            case QueryConstants.EQUAL:
                return " = ";
            case QueryConstants.NOT_EQUAL:
                return " <> ";
            case QueryConstants.GREATER_EQUAL:
                return " >= ";
            case QueryConstants.GREATER_THAN:
                return " > ";
            case QueryConstants.LESS_EQUAL:
                return " <= ";
            case QueryConstants.LESS_THAN:
                return " < ";
            default:
                throw new QueryConstructionException("Operator " + comparator + " does not compare two values");
        }
    }

    private void lhs(Column column, boolean lower) throws QueryConstructionException {
        if (lower) {
            sql.append("LOWER(");
        }
        expression(column);
        if (lower) {
            sql.append(')');
        }
    }

    private void comparison(Criteria c) throws QueryConstructionException {
        Column column = c.getColumn();
        if (column == null) {
            throw new QueryConstructionException("Criteria without a column: " + c);
        }
        Object value = c.getValue();
        int op = c.getComparator();
        String type = dataType(column);
        boolean textual = type == null || "CHAR".equals(type);
        boolean ci = !c.isCaseSensitive() && textual;

        if (value instanceof DerivedColumn) {
            lhs(column, false);
            switch (op) {
                case QueryConstants.IN:
                case QueryConstants.EQUAL:
                    sql.append(op == QueryConstants.IN ? " IN " : " = ");
                    break;
                case QueryConstants.NOT_IN:
                    sql.append(" NOT IN ");
                    break;
                default:
                    sql.append(operator(op));
            }
            expression((Column) value);
            return;
        }
        if (value instanceof Column) {
            // Column against column (or function).
            String rightType = dataType((Column) value);
            boolean lower = ci && (rightType == null || "CHAR".equals(rightType));
            switch (op) {
                case QueryConstants.IN:
                case QueryConstants.EQUAL:
                    op = QueryConstants.EQUAL;
                    break;
                case QueryConstants.NOT_IN:
                    op = QueryConstants.NOT_EQUAL;
                    break;
                default:
                    break;
            }
            if (op >= QueryConstants.EQUAL && op <= QueryConstants.LESS_THAN && op != QueryConstants.LIKE
                    && op != QueryConstants.NOT_LIKE) {
                lhs(column, lower);
                sql.append(operator(op));
                lhs((Column) value, lower);
                return;
            }
            throw new QueryConstructionException("Operator " + op + " cannot compare two columns");
        }

        switch (op) {
            case QueryConstants.EQUAL:
            case QueryConstants.NOT_EQUAL: {
                if (SqlValues.isNull(value)) {
                    lhs(column, false);
                    sql.append(op == QueryConstants.EQUAL ? " IS NULL" : " IS NOT NULL");
                    return;
                }
                if (value.getClass().isArray() && !(value instanceof byte[]) || value instanceof Collection) {
                    in(column, value, op == QueryConstants.EQUAL, type, ci);
                    return;
                }
                boolean lower = ci && value instanceof String;
                lhs(column, lower);
                sql.append(operator(op));
                value(lower ? ((String) value).toLowerCase(Locale.ENGLISH) : value, type);
                return;
            }
            case QueryConstants.GREATER_EQUAL:
            case QueryConstants.GREATER_THAN:
            case QueryConstants.LESS_EQUAL:
            case QueryConstants.LESS_THAN: {
                if (SqlValues.isNull(value)) {
                    sql.append("FALSE");
                    return;
                }
                boolean lower = ci && value instanceof String;
                lhs(column, lower);
                sql.append(operator(op));
                value(lower ? ((String) value).toLowerCase(Locale.ENGLISH) : value, type);
                return;
            }
            case QueryConstants.IN:
            case QueryConstants.NOT_IN:
                in(column, value, op == QueryConstants.IN, type, ci);
                return;
            case QueryConstants.LIKE:
            case QueryConstants.NOT_LIKE:
            case QueryConstants.CONTAINS:
            case QueryConstants.NOT_CONTAINS:
            case QueryConstants.STARTS_WITH:
            case QueryConstants.ENDS_WITH: {
                if (SqlValues.isNull(value)) {
                    lhs(column, false);
                    sql.append(op == QueryConstants.NOT_LIKE || op == QueryConstants.NOT_CONTAINS ? " IS NOT NULL" : " IS NULL");
                    return;
                }
                String text = value.toString();
                String pattern;
                switch (op) {
                    case QueryConstants.LIKE:
                    case QueryConstants.NOT_LIKE:
                        pattern = wildcards(text);
                        break;
                    case QueryConstants.STARTS_WITH:
                        pattern = escapeLike(text) + "%";
                        break;
                    case QueryConstants.ENDS_WITH:
                        pattern = "%" + escapeLike(text);
                        break;
                    default:
                        pattern = "%" + escapeLike(text) + "%";
                }
                boolean negative = op == QueryConstants.NOT_LIKE || op == QueryConstants.NOT_CONTAINS;
                if (negative) {
                    sql.append("NOT (");
                }
                if ("CHAR".equals(type)) {
                    expression(column);
                } else {
                    sql.append("CAST(");
                    expression(column);
                    sql.append(" AS TEXT)");
                }
                sql.append(!c.isCaseSensitive() ? " ILIKE " : " LIKE ");
                value(pattern, "CHAR");
                if (negative) {
                    sql.append(')');
                }
                return;
            }
            case QueryConstants.BETWEEN:
            case QueryConstants.NOT_BETWEEN: {
                List<Object> bounds = flatten(value);
                if (bounds.size() != 2) {
                    throw new QueryConstructionException("BETWEEN needs two values, got " + bounds);
                }
                boolean lower = ci && bounds.get(0) instanceof String;
                lhs(column, lower);
                sql.append(op == QueryConstants.BETWEEN ? " BETWEEN " : " NOT BETWEEN ");
                value(lower ? bounds.get(0).toString().toLowerCase(Locale.ENGLISH) : bounds.get(0), type);
                sql.append(" AND ");
                value(lower ? bounds.get(1).toString().toLowerCase(Locale.ENGLISH) : bounds.get(1), type);
                return;
            }
            default:
                throw new QueryConstructionException("Operator not known: " + op);
        }
    }

    private void in(Column column, Object value, boolean in, String type, boolean ci) throws QueryConstructionException {
        List<Object> values = new ArrayList<>();
        boolean hasNull = false;
        for (Object v : flatten(value)) {
            if (SqlValues.isNull(v)) {
                hasNull = true;
            } else {
                values.add(v);
            }
        }
        if (values.isEmpty()) {
            if (hasNull) {
                lhs(column, false);
                sql.append(in ? " IS NULL" : " IS NOT NULL");
            } else {
                sql.append(in ? "FALSE" : "TRUE");
            }
            return;
        }
        if (hasNull) {
            sql.append('(');
        }
        boolean lower = ci;
        lhs(column, lower);
        sql.append(in ? " IN (" : " NOT IN (");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            Object v = values.get(i);
            value(lower && v instanceof String ? ((String) v).toLowerCase(Locale.ENGLISH) : v, type);
        }
        sql.append(')');
        if (hasNull) {
            sql.append(in ? " OR " : " AND ");
            lhs(column, false);
            sql.append(in ? " IS NULL)" : " IS NOT NULL)");
        }
    }

    private static String escapeLike(String s) {
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /** A LIKE pattern of the framework's: "*" any run of characters, "?" one character. */
    private static String wildcards(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '*':
                    sb.append('%');
                    break;
                case '?':
                    sb.append('_');
                    break;
                case '%':
                case '_':
                case '\\':
                    sb.append('\\').append(ch);
                    break;
                default:
                    sb.append(ch);
            }
        }
        return sb.toString();
    }
}
