// Stand-in for the application framework's WritableDataObject (not served by any registry): the
// DataObject of the persistence stand-ins. Rows are kept per table (name or alias, any case) in
// the order added; criteria, joins and sorts over them are evaluated in memory.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.internal.SqlValues;
import com.adventnet.persistence.internal.TableInfo;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

public class WritableDataObject implements DataObject, Serializable {

    private static final long serialVersionUID = 1L;

    private LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<>();
    private List<Row> deleted = new ArrayList<>();
    /** The joins of the query that read the rows: a criteria on a joined table's column is met through them. */
    private transient List<Join> joins;

    public WritableDataObject() {
    }

    /** Keeps the joins of the query that read the rows. */
    void setJoins(List<Join> queryJoins) {
        joins = new ArrayList<>(queryJoins);
    }

    private static String key(String tableName) {
        return tableName.toLowerCase(Locale.ENGLISH);
    }

    private List<Row> rowsOf(String tableName) {
        if (tableName == null) {
            return new ArrayList<>();
        }
        List<Row> rows = tables.get(key(tableName));
        return rows == null ? new ArrayList<>() : rows;
    }

    @Override
    public boolean isEmpty() {
        for (List<Row> rows : tables.values()) {
            if (!rows.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean containsTable(String tableName) {
        return !rowsOf(tableName).isEmpty();
    }

    @Override
    public List<String> getTableNames() {
        List<String> names = new ArrayList<>();
        for (List<Row> rows : tables.values()) {
            if (!rows.isEmpty()) {
                names.add(rows.get(0).getTableName());
            }
        }
        return names;
    }

    /** All rows, table by table. */
    List<Row> allRows() {
        List<Row> all = new ArrayList<>();
        for (List<Row> rows : tables.values()) {
            all.addAll(rows);
        }
        return all;
    }

    @Override
    public int size(String tableName) {
        int n = rowsOf(tableName).size();
        return n == 0 ? -1 : n;
    }

    @Override
    public void addRow(Row row) throws DataAccessException {
        if (row == null) {
            throw new DataAccessException("No row to add");
        }
        tables.computeIfAbsent(key(row.getTableName()), k -> new ArrayList<>()).add(row);
    }

    /** The row here that is the given object, or else the same row by key. */
    private Row locate(Row row) {
        List<Row> rows = rowsOf(row.getTableName());
        for (Row r : rows) {
            if (r == row) {
                return r;
            }
        }
        for (Row r : rows) {
            if (r.isSameRow(row)) {
                return r;
            }
        }
        return null;
    }

    @Override
    public void updateRow(Row row) throws DataAccessException {
        if (row == null) {
            throw new DataAccessException("No row to update");
        }
        Row here = locate(row);
        if (here == row) {
            return;
        }
        if (here == null) {
            if (row.getOperationIndex() == Row.NO_OPERATION) {
                row.setOperationIndex(Row.UPDATE);
            } else if (row.getOperationIndex() == Row.INSERT && !hasHolderKey(row)) {
                // A row built with its key, given as an update: written as an update (or an
                // insert when no stored row has the key).
                row.setOperationIndex(Row.UPDATE);
            }
            addRow(row);
            return;
        }
        for (int index : row.getChangedColumnIndex()) {
            here.set(index, row.get(index));
        }
    }

    private static boolean hasHolderKey(Row row) {
        for (Object v : row.getPKValues()) {
            if (v == null || v instanceof UniqueValueHolder) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void deleteRow(Row row) throws DataAccessException {
        if (row == null) {
            throw new DataAccessException("No row to delete");
        }
        Row here = locate(row);
        if (here == null) {
            // Not here: deleted by key when the data object is written.
            here = row;
        } else {
            rowsOf(here.getTableName()).remove(here);
        }
        if (here.isPersisted() || here.getOperationIndex() == Row.UPDATE || here.getOperationIndex() == Row.NO_OPERATION) {
            here.setOperationIndex(Row.DELETE);
            deleted.add(here);
        }
    }

    @Override
    public int deleteRows(String tableName, Criteria criteria) throws DataAccessException {
        List<Row> matching = matchingRows(tableName, criteria);
        for (Row r : matching) {
            deleteRow(r);
        }
        return matching.size();
    }

    @Override
    public int deleteRowsIgnoreFK(String tableName, Criteria criteria) throws DataAccessException {
        // rows of other tables are never removed along with these here, so this is deleteRows
        return deleteRows(tableName, criteria);
    }

    @Override
    public List<Row> getDeletedRows() {
        return new ArrayList<>(deleted);
    }

    void clearDeleted() {
        deleted.clear();
    }

    @Override
    public Row getFirstRow(String tableName) {
        List<Row> rows = rowsOf(tableName);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public Object getFirstValue(String tableName, String columnName) {
        Row r = getFirstRow(tableName);
        return r == null ? null : r.get(columnName);
    }

    @Override
    public Row getRow(String tableName) {
        return getFirstRow(tableName);
    }

    @Override
    public Row getRow(String tableName, Criteria criteria) throws DataAccessException {
        List<Row> rows = matchingRows(tableName, criteria);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public Row getRow(String tableName, Row condition) {
        List<Row> rows = matchingRows(tableName, condition);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public Row findRow(Row row) {
        return row == null ? null : locate(row);
    }

    @Override
    public Iterator<Row> getRows(String tableName) {
        return new RowIterator(new ArrayList<>(rowsOf(tableName)));
    }

    @Override
    public Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException {
        return new RowIterator(matchingRows(tableName, criteria));
    }

    @Override
    public Iterator<Row> getRows(String tableName, Row condition) {
        return new RowIterator(matchingRows(tableName, condition));
    }

    @Override
    public Iterator<Row> getRows(String tableName, Criteria criteria, Join join) throws DataAccessException {
        return new RowIterator(joinedRows(tableName, criteria, join));
    }

    @Override
    public Row getRow(String tableName, Criteria criteria, Join join) throws DataAccessException {
        List<Row> rows = joinedRows(tableName, criteria, join);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException {
        Row r = getRow(tableName, criteria);
        return r == null ? null : r.get(columnName);
    }

    @Override
    public void append(DataObject other) throws DataAccessException {
        if (other == null) {
            return;
        }
        for (String t : other.getTableNames()) {
            Iterator<Row> it = other.getRows(t);
            while (it.hasNext()) {
                Row r = it.next();
                if (!containsSame(rowsOf(r.getTableName()), r)) {
                    addRow(r);
                }
            }
        }
    }

    private List<Row> joinedRows(String tableName, Criteria criteria, Join join) throws DataAccessException {
        boolean wantedIsReferenced = join.getReferencedTableAlias().equalsIgnoreCase(tableName)
                || join.getReferencedTableName().equalsIgnoreCase(tableName);
        String other = wantedIsReferenced ? join.getBaseTableAlias() : join.getReferencedTableAlias();
        String[] wantedCols = wantedIsReferenced ? join.getReferencedTableColumns() : join.getBaseTableColumns();
        String[] otherCols = wantedIsReferenced ? join.getBaseTableColumns() : join.getReferencedTableColumns();
        Criteria condition = criteria;
        if (join.getCriteria() != null) {
            condition = condition == null ? join.getCriteria() : condition.and(join.getCriteria());
        }
        List<Row> result = new ArrayList<>();
        try {
            for (Row r : rowsOf(tableName)) {
                boolean found = false;
                boolean joined = false;
                for (Row o : rowsOf(other)) {
                    boolean same = true;
                    for (int i = 0; i < wantedCols.length && same; i++) {
                        same = sameValue(r.get(wantedCols[i]), o.get(otherCols[i]));
                    }
                    if (!same) {
                        continue;
                    }
                    joined = true;
                    if (condition == null || matches(new Row[] {r, o}, condition)) {
                        found = true;
                        break;
                    }
                }
                if (!found && !joined && join.getJoinType() == Join.LEFT_JOIN) {
                    found = condition == null || matches(new Row[] {r}, condition, other);
                }
                if (found) {
                    result.add(r);
                }
            }
        } catch (IllegalArgumentException e) {
            throw new DataAccessException("Cannot match " + criteria + " on " + tableName + ": " + e.getMessage(), e);
        }
        return result;
    }

    private final class RowIterator implements Iterator<Row> {
        private final Iterator<Row> it;
        private Row last;

        RowIterator(List<Row> rows) {
            this.it = rows.iterator();
        }

        @Override
        public boolean hasNext() {
            return it.hasNext();
        }

        @Override
        public Row next() {
            if (!it.hasNext()) {
                throw new NoSuchElementException();
            }
            last = it.next();
            return last;
        }

        /** Removes the row from the data object (an update then deletes it). */
        @Override
        public void remove() {
            if (last == null) {
                throw new IllegalStateException();
            }
            try {
                deleteRow(last);
            } catch (DataAccessException e) {
                throw new IllegalStateException(e);
            }
            last = null;
        }
    }

    @Override
    public void sortRows(String tableName, SortColumn... sortColumns) {
        List<Row> rows = rowsOf(tableName);
        if (sortColumns == null || sortColumns.length == 0) {
            List<String> pk = rows.isEmpty() ? new ArrayList<>() : rows.get(0).getPKColumns();
            sortColumns = new SortColumn[pk.size()];
            for (int i = 0; i < pk.size(); i++) {
                sortColumns[i] = new SortColumn(tableName, pk.get(i), true);
            }
        }
        final SortColumn[] sorts = sortColumns;
        rows.sort(new Comparator<Row>() {
            @Override
            public int compare(Row a, Row b) {
                for (SortColumn s : sorts) {
                    String col = s.getColumnName();
                    Object va = a.get(col);
                    Object vb = b.get(col);
                    int c;
                    if (va == null || vb == null) {
                        c = va == null ? (vb == null ? 0 : 1) : -1;
                    } else {
                        c = compareValues(va, vb, s.isCaseSensitive());
                    }
                    if (c != 0) {
                        return s.isAscending() ? c : -c;
                    }
                }
                return 0;
            }
        });
    }

    @Override
    public void set(String tableName, String columnName, Object value) {
        for (Row r : rowsOf(tableName)) {
            r.set(columnName, value);
        }
    }

    @Override
    public DataObject getDataObject(List<String> tableNames, Row row) throws DataAccessException {
        WritableDataObject d = new WritableDataObject();
        d.addRow(row);
        boolean grew = true;
        while (grew) {
            grew = false;
            for (String t : tableNames) {
                for (Row candidate : rowsOf(t)) {
                    if (d.locate(candidate) == candidate) {
                        continue;
                    }
                    if (relatedToAny(candidate, d.allRows())) {
                        d.addRow(candidate);
                        grew = true;
                    }
                }
            }
        }
        return d;
    }

    /** Whether the row references one of the rows, or one of them references it, by foreign key. */
    private static boolean relatedToAny(Row candidate, List<Row> rows) {
        for (Row r : rows) {
            if (references(candidate, r) || references(r, candidate)) {
                return true;
            }
        }
        return false;
    }

    private static boolean references(Row child, Row parent) {
        TableInfo info = TableInfo.get(child.getOriginalTableName());
        String parentTable = TableInfo.get(parent.getOriginalTableName()).getDbName();
        for (TableInfo.ForeignKey fk : info.getForeignKeys()) {
            if (!fk.getReferencedTable().equals(parentTable)) {
                continue;
            }
            boolean same = true;
            for (int i = 0; i < fk.getColumns().size() && same; i++) {
                Object v = child.get(fk.getColumns().get(i));
                same = v != null && sameValue(v, parent.get(fk.getReferencedColumns().get(i)));
            }
            if (same) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void merge(DataObject other) throws DataAccessException {
        if (other == null) {
            return;
        }
        for (String t : other.getTableNames()) {
            Iterator<Row> it = other.getRows(t);
            while (it.hasNext()) {
                Row r = it.next();
                Row here = locate(r);
                if (here != null && here != r) {
                    List<Row> rows = rowsOf(here.getTableName());
                    rows.set(rows.indexOf(here), r);
                } else if (here == null) {
                    addRow(r);
                }
            }
        }
        for (Row r : other.getDeletedRows()) {
            if (!deleted.contains(r)) {
                deleted.add(r);
            }
        }
    }

    @Override
    public DataObject diff(DataObject newObject) throws DataAccessException {
        WritableDataObject d = new WritableDataObject();
        List<Row> matchedOld = new ArrayList<>();
        for (String t : newObject.getTableNames()) {
            Iterator<Row> it = newObject.getRows(t);
            while (it.hasNext()) {
                Row n = it.next();
                Row old = locate(n);
                if (old == null) {
                    Row ins = (Row) n.clone();
                    ins.setOperationIndex(Row.INSERT);
                    ins.setPersisted(false);
                    d.addRow(ins);
                    continue;
                }
                matchedOld.add(old);
                Row upd = (Row) old.clone();
                upd.markClean();
                boolean changed = false;
                for (String col : upd.getColumns()) {
                    Object nv = n.get(col);
                    if (!sameValue(upd.get(col), nv)) {
                        upd.set(col, nv);
                        changed = true;
                    }
                }
                if (changed) {
                    d.addRow(upd);
                }
            }
        }
        for (Row old : allRows()) {
            if (!containsSame(matchedOld, old)) {
                Row del = (Row) old.clone();
                del.setOperationIndex(Row.DELETE);
                d.deleted.add(del);
            }
        }
        return d;
    }

    private static boolean containsSame(List<Row> rows, Row row) {
        for (Row r : rows) {
            if (r == row) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object clone() {
        WritableDataObject d = new WritableDataObject();
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            List<Row> copy = new ArrayList<>();
            for (Row r : e.getValue()) {
                copy.add((Row) r.clone());
            }
            d.tables.put(e.getKey(), copy);
        }
        for (Row r : deleted) {
            d.deleted.add((Row) r.clone());
        }
        return d;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("DataObject {");
        for (List<Row> rows : tables.values()) {
            for (Row r : rows) {
                sb.append("\n  ").append(r);
            }
        }
        for (Row r : deleted) {
            sb.append("\n  deleted ").append(r);
        }
        return sb.append("\n}").toString();
    }

    // ------------------------------------------------------------ matching in memory

    private List<Row> matchingRows(String tableName, Criteria criteria) throws DataAccessException {
        List<Row> result = new ArrayList<>();
        for (Row r : rowsOf(tableName)) {
            try {
                if (criteria == null || matchesJoined(r, criteria)) {
                    result.add(r);
                }
            } catch (IllegalArgumentException e) {
                throw new DataAccessException("Cannot match " + criteria + " on " + tableName + ": " + e.getMessage(), e);
            }
        }
        return result;
    }

    private List<Row> matchingRows(String tableName, Row condition) {
        List<Row> result = new ArrayList<>();
        for (Row r : rowsOf(tableName)) {
            boolean same = true;
            for (String col : condition == null ? new ArrayList<String>() : condition.getColumns()) {
                Object v = condition.get(col);
                // a row of another table (one related to this table) is compared on the columns both have
                if (v != null && r.findColumn(col) >= 0 && !(v instanceof UniqueValueHolder && !((UniqueValueHolder) v).isGenerated())) {
                    if (!sameValue(r.get(col), v)) {
                        same = false;
                        break;
                    }
                }
            }
            if (same) {
                result.add(r);
            }
        }
        return result;
    }

    private static boolean isOfRow(Row row, Column column) {
        String alias = column.getTableAlias();
        return alias == null || alias.equalsIgnoreCase(row.getTableName()) || alias.equalsIgnoreCase(row.getOriginalTableName());
    }

    /**
     * Whether the row meets the criteria, reading the columns of a table joined to the row's table
     * (by a join of the query that read the rows) from the rows joined to it: met when one of them
     * meets it, or, with no joined row, when the criteria holds with that table's columns null.
     */
    private boolean matchesJoined(Row row, Criteria c) {
        List<Row[]> combinations = new ArrayList<>();
        combinations.add(new Row[] {row});
        String nullTable = null;
        for (String alias : joinedAliases(row, c, new ArrayList<>())) {
            List<Row> linked = new ArrayList<>();
            for (Join j : joins) {
                boolean base = j.getBaseTableAlias().equalsIgnoreCase(alias);
                if (!tied(j, alias, row)) {
                    continue;
                }
                String[] ownCols = base ? j.getReferencedTableColumns() : j.getBaseTableColumns();
                String[] otherCols = base ? j.getBaseTableColumns() : j.getReferencedTableColumns();
                for (Row o : rowsOf(alias)) {
                    boolean same = true;
                    for (int i = 0; i < ownCols.length && same; i++) {
                        same = sameValue(row.get(ownCols[i]), o.get(otherCols[i]));
                    }
                    if (same && (j.getCriteria() == null || matches(new Row[] {row, o}, j.getCriteria()))) {
                        linked.add(o);
                    }
                }
            }
            if (linked.isEmpty()) {
                nullTable = alias;
                continue;
            }
            List<Row[]> more = new ArrayList<>();
            for (Row[] rows : combinations) {
                for (Row o : linked) {
                    Row[] next = Arrays.copyOf(rows, rows.length + 1);
                    next[rows.length] = o;
                    more.add(next);
                }
            }
            combinations = more;
        }
        for (Row[] rows : combinations) {
            if (matches(rows, c, nullTable)) {
                return true;
            }
        }
        return false;
    }

    /** The aliases of the other tables whose columns the criteria reads and that a join ties to the row's table. */
    private List<String> joinedAliases(Row row, Criteria c, List<String> found) {
        if (joins == null || c == null) {
            return found;
        }
        if (c.isCompound()) {
            joinedAliases(row, c.getLeftCriteria(), found);
            return joinedAliases(row, c.getRightCriteria(), found);
        }
        for (Object o : new Object[] {c.getColumn(), c.getValue()}) {
            if (!(o instanceof Column) || isOfRow(row, (Column) o) || ((Column) o).getTableAlias() == null) {
                continue;
            }
            String alias = ((Column) o).getTableAlias();
            for (Join j : joins) {
                if (tied(j, alias, row) && !PersistenceEngine.containsIgnoreCase(found, alias)) {
                    found.add(alias);
                }
            }
        }
        return found;
    }

    /** Whether the join ties the table of that alias to the row's table. */
    private static boolean tied(Join j, String alias, Row row) {
        return j.getBaseTableAlias().equalsIgnoreCase(alias) && isOfRow(row, Column.getColumn(j.getReferencedTableAlias(), "*"))
                || j.getReferencedTableAlias().equalsIgnoreCase(alias) && isOfRow(row, Column.getColumn(j.getBaseTableAlias(), "*"));
    }

    static boolean matches(Row row, Criteria c) {
        return matches(new Row[] {row}, c, null);
    }

    static boolean matches(Row[] rows, Criteria c) {
        return matches(rows, c, null);
    }

    /**
     * Whether the rows (of different tables) meet the criteria. A comparison on a column of the
     * table nullTable reads null; comparisons on columns of other tables count as met.
     */
    static boolean matches(Row[] rows, Criteria c, String nullTable) {
        boolean result;
        if (c.isCompound()) {
            boolean left = matches(rows, c.getLeftCriteria(), nullTable);
            boolean right = matches(rows, c.getRightCriteria(), nullTable);
            result = "AND".equals(c.getOperator()) ? left && right : left || right;
        } else {
            Column column = c.getColumn();
            if (column == null || column.getColumnName() == null || c.getValue() instanceof DerivedColumn) {
                return true;
            }
            Object[] actual = valueOf(rows, column, nullTable);
            if (actual == null) {
                return true;
            }
            Object expected = c.getValue();
            if (expected instanceof Column) {
                Object[] other = valueOf(rows, (Column) expected, nullTable);
                if (other == null) {
                    return true;
                }
                expected = other[0];
            }
            result = compare(actual[0], expected, c.getComparator(), c.isCaseSensitive());
        }
        return c.isNegated() != result;
    }

    /** {value} of the column in the row of its table, {null} for nullTable, null when unknown. */
    private static Object[] valueOf(Row[] rows, Column column, String nullTable) {
        if (nullTable != null && column.getTableAlias() != null && column.getTableAlias().equalsIgnoreCase(nullTable)) {
            return new Object[] {null};
        }
        for (Row row : rows) {
            if (isOfRow(row, column) && row.findColumn(column.getColumnName()) >= 0) {
                return new Object[] {row.get(column.getColumnName())};
            }
        }
        return null;
    }

    private static List<Object> values(Object value) {
        List<Object> r = new ArrayList<>();
        if (value != null && value.getClass().isArray() && !(value instanceof byte[])) {
            for (int i = 0; i < Array.getLength(value); i++) {
                r.add(Array.get(value, i));
            }
        } else if (value instanceof Collection) {
            r.addAll((Collection<?>) value);
        } else {
            r.add(value);
        }
        return r;
    }

    private static boolean compare(Object actual, Object expected, int op, boolean caseSensitive) {
        if (actual instanceof UniqueValueHolder) {
            actual = ((UniqueValueHolder) actual).getValue();
        }
        switch (op) {
            case QueryConstants.EQUAL:
            case QueryConstants.NOT_EQUAL: {
                boolean eq;
                if (expected != null && (expected.getClass().isArray() && !(expected instanceof byte[]) || expected instanceof Collection)) {
                    eq = inList(actual, expected, caseSensitive);
                } else if (SqlValues.isNull(expected)) {
                    eq = actual == null;
                } else {
                    eq = actual != null && compareValues(actual, expected, caseSensitive) == 0;
                }
                if (op == QueryConstants.NOT_EQUAL && !SqlValues.isNull(expected) && actual == null) {
                    return false;
                }
                return op == QueryConstants.EQUAL ? eq : !eq;
            }
            case QueryConstants.IN:
                return inList(actual, expected, caseSensitive);
            case QueryConstants.NOT_IN:
                return actual != null && !inList(actual, expected, caseSensitive);
            case QueryConstants.GREATER_EQUAL:
                return actual != null && expected != null && compareValues(actual, expected, caseSensitive) >= 0;
            case QueryConstants.GREATER_THAN:
                return actual != null && expected != null && compareValues(actual, expected, caseSensitive) > 0;
            case QueryConstants.LESS_EQUAL:
                return actual != null && expected != null && compareValues(actual, expected, caseSensitive) <= 0;
            case QueryConstants.LESS_THAN:
                return actual != null && expected != null && compareValues(actual, expected, caseSensitive) < 0;
            case QueryConstants.BETWEEN:
            case QueryConstants.NOT_BETWEEN: {
                List<Object> b = values(expected);
                if (actual == null || b.size() != 2) {
                    return false;
                }
                boolean in = compareValues(actual, b.get(0), caseSensitive) >= 0 && compareValues(actual, b.get(1), caseSensitive) <= 0;
                return op == QueryConstants.BETWEEN ? in : !in;
            }
            case QueryConstants.LIKE:
            case QueryConstants.NOT_LIKE:
            case QueryConstants.CONTAINS:
            case QueryConstants.NOT_CONTAINS:
            case QueryConstants.STARTS_WITH:
            case QueryConstants.ENDS_WITH: {
                if (actual == null || expected == null) {
                    return false;
                }
                String text = actual.toString();
                String pattern = expected.toString();
                boolean m;
                if (op == QueryConstants.LIKE || op == QueryConstants.NOT_LIKE) {
                    StringBuilder re = new StringBuilder();
                    for (char ch : pattern.toCharArray()) {
                        re.append(ch == '*' ? ".*" : ch == '?' ? "." : Pattern.quote(String.valueOf(ch)));
                    }
                    m = Pattern.compile(re.toString(), caseSensitive ? Pattern.DOTALL : Pattern.DOTALL | Pattern.CASE_INSENSITIVE
                            | Pattern.UNICODE_CASE).matcher(text).matches();
                } else {
                    if (!caseSensitive) {
                        text = text.toLowerCase(Locale.ENGLISH);
                        pattern = pattern.toLowerCase(Locale.ENGLISH);
                    }
                    m = op == QueryConstants.STARTS_WITH ? text.startsWith(pattern)
                            : op == QueryConstants.ENDS_WITH ? text.endsWith(pattern) : text.contains(pattern);
                }
                return op == QueryConstants.NOT_LIKE || op == QueryConstants.NOT_CONTAINS ? !m : m;
            }
            default:
                throw new IllegalArgumentException("Operator not known: " + op);
        }
    }

    private static boolean inList(Object actual, Object list, boolean caseSensitive) {
        for (Object v : values(list)) {
            if (SqlValues.isNull(v) ? actual == null : actual != null && compareValues(actual, v, caseSensitive) == 0) {
                return true;
            }
        }
        return false;
    }

    /** Whether two stored values are the same (numbers by value, times by instant). */
    static boolean sameValue(Object a, Object b) {
        if (a instanceof UniqueValueHolder) {
            UniqueValueHolder h = (UniqueValueHolder) a;
            if (h == b) {
                return true;
            }
            a = h.getValue();
        }
        if (b instanceof UniqueValueHolder) {
            b = ((UniqueValueHolder) b).getValue();
        }
        if (SqlValues.isNull(a) || SqlValues.isNull(b)) {
            return SqlValues.isNull(a) && SqlValues.isNull(b);
        }
        if (a instanceof byte[] && b instanceof byte[]) {
            return java.util.Arrays.equals((byte[]) a, (byte[]) b);
        }
        try {
            return compareValues(a, b, true) == 0;
        } catch (RuntimeException e) {
            return a.equals(b);
        }
    }

    private static Object comparable(Object v) {
        if (v instanceof Number) {
            return v instanceof BigDecimal ? v : new BigDecimal(v.toString());
        }
        if (v instanceof java.util.Date) {
            return new BigDecimal(((java.util.Date) v).getTime());
        }
        return v;
    }

    static int compareValues(Object a, Object b, boolean caseSensitive) {
        Object x = comparable(a);
        Object y = comparable(b);
        if (x instanceof BigDecimal && y instanceof String || x instanceof String && y instanceof BigDecimal) {
            try {
                return x instanceof BigDecimal ? ((BigDecimal) x).compareTo(new BigDecimal(((String) y).trim()))
                        : new BigDecimal(((String) x).trim()).compareTo((BigDecimal) y);
            } catch (NumberFormatException e) {
                x = x.toString();
                y = y.toString();
            }
        }
        if (x instanceof Boolean || y instanceof Boolean) {
            return Boolean.compare(bool(x), bool(y));
        }
        if (x instanceof BigDecimal && y instanceof BigDecimal) {
            return ((BigDecimal) x).compareTo((BigDecimal) y);
        }
        String s = x.toString();
        String t = y.toString();
        return caseSensitive ? s.compareTo(t) : s.compareToIgnoreCase(t);
    }

    private static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).signum() != 0;
        }
        String s = v.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s) || "t".equalsIgnoreCase(s);
    }
}
