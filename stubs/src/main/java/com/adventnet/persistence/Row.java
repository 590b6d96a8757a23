// Stand-in for the application framework's Row (not served by any registry): one row of a
// table, its columns taken from the database catalogue (names in capitals, looked up ignoring
// case, indexes 1-based). A new row starts with the columns' constant defaults, and its
// database-generated key column holds a UniqueValueHolder until the row is added. The row
// remembers its values as read, the columns changed since and the operation it is due for
// (1 insert, 2 update, 3 delete).
package com.adventnet.persistence;

import com.adventnet.persistence.internal.TableInfo;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public class Row implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    public static final int NO_OPERATION = 0;
    public static final int INSERT = 1;
    public static final int UPDATE = 2;
    public static final int DELETE = 3;

    private final String tableName;
    private final String originalTableName;
    private final List<String> columns;
    private Object[] values;
    private Object[] originalValues;
    private boolean[] dirty;
    private int operation;
    private boolean persisted;

    /** A new row of the table, to be added. */
    public Row(String tableName) {
        this(tableName, tableName, TableInfo.get(tableName));
        operation = INSERT;
        TableInfo info = TableInfo.get(originalTableName);
        for (int i = 0; i < values.length; i++) {
            values[i] = info.getDefault(i);
        }
        for (String pk : info.getPKColumns()) {
            if (info.isGenerated(pk)) {
                values[info.indexOf(pk)] = new UniqueValueHolder(tableName, pk);
            }
        }
    }

    /** An empty row of no table, a placeholder until a real row is assigned. */
    public Row() {
        this.tableName = null;
        this.originalTableName = null;
        this.columns = new ArrayList<>();
        this.values = new Object[0];
        this.originalValues = new Object[0];
        this.dirty = new boolean[0];
    }

    private Row(String tableName, String originalTableName, TableInfo info) {
        this.tableName = tableName;
        this.originalTableName = originalTableName;
        this.columns = new ArrayList<>(info.getColumns());
        this.values = new Object[columns.size()];
        this.originalValues = new Object[columns.size()];
        this.dirty = new boolean[columns.size()];
    }

    /** A row as read from the database (under a table alias), with no changes yet. */
    static Row loaded(String alias, String tableName, Object[] rowValues) {
        Row r = new Row(alias, tableName, TableInfo.get(tableName));
        System.arraycopy(rowValues, 0, r.values, 0, Math.min(rowValues.length, r.values.length));
        System.arraycopy(rowValues, 0, r.originalValues, 0, Math.min(rowValues.length, r.values.length));
        r.operation = NO_OPERATION;
        r.persisted = true;
        return r;
    }

    public String getTableName() {
        return tableName;
    }

    public String getOriginalTableName() {
        return originalTableName;
    }

    /** Column names in catalogue order. */
    public List<String> getColumns() {
        return new ArrayList<>(columns);
    }

    /** 1-based index of the column (any case), -1 when the table has no such column. */
    public int findColumn(String columnName) {
        if (columnName == null) {
            return -1;
        }
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).equalsIgnoreCase(columnName)) {
                return i + 1;
            }
        }
        return -1;
    }

    private int index(String columnName) {
        int i = findColumn(columnName);
        if (i < 0) {
            throw new IllegalArgumentException("Table " + originalTableName + " has no column " + columnName);
        }
        return i - 1;
    }

    private int index(int columnIndex) {
        if (columnIndex < 1 || columnIndex > columns.size()) {
            throw new IllegalArgumentException("Table " + originalTableName + " has no column " + columnIndex);
        }
        return columnIndex - 1;
    }

    public Object get(String columnName) {
        return values[index(columnName)];
    }

    public Object get(int columnIndex) {
        return values[index(columnIndex)];
    }

    public void set(String columnName, Object value) {
        setAt(index(columnName), value);
    }

    public void set(int columnIndex, Object value) {
        setAt(index(columnIndex), value);
    }

    private void setAt(int i, Object value) {
        if (value != null && value.equals(null)) {
            value = null;
        }
        if (!Objects.equals(values[i], value) || value instanceof UniqueValueHolder) {
            values[i] = value;
            dirty[i] = true;
            if (operation == NO_OPERATION) {
                operation = UPDATE;
            }
        }
    }

    /** The data type name of the column: CHAR, INTEGER, BIGINT, BOOLEAN, DATETIME, DATE, ... */
    public String getColumnType(String columnName) {
        return TableInfo.get(originalTableName).getDataType(index(columnName));
    }

    /** java.sql.Types value of the 1-based column. */
    public int getSQLType(int columnIndex) {
        return TableInfo.get(originalTableName).getSqlType(index(columnIndex));
    }

    public List<String> getPKColumns() {
        return new ArrayList<>(TableInfo.get(originalTableName).getPKColumns());
    }

    /** The values of the key columns, in key order. */
    public Object[] getPKValues() {
        List<String> pk = TableInfo.get(originalTableName).getPKColumns();
        Object[] r = new Object[pk.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = get(pk.get(i));
        }
        return r;
    }

    /** The values in column order. */
    public List<Object> getValues() {
        return new ArrayList<>(Arrays.asList(values));
    }

    /** 1-based indexes of the columns set since the row was read (or created). */
    public int[] getChangedColumnIndex() {
        int n = 0;
        for (boolean d : dirty) {
            if (d) {
                n++;
            }
        }
        int[] r = new int[n];
        int k = 0;
        for (int i = 0; i < dirty.length; i++) {
            if (dirty[i]) {
                r[k++] = i + 1;
            }
        }
        return r;
    }

    public boolean hasChanges() {
        for (boolean d : dirty) {
            if (d) {
                return true;
            }
        }
        return false;
    }

    /** Marks the 1-based column as changed, so an update writes it. */
    public void markAsDirty(int columnIndex) {
        dirty[index(columnIndex)] = true;
        if (operation == NO_OPERATION) {
            operation = UPDATE;
        }
    }

    public Object getOriginalValue(int columnIndex) {
        return originalValues[index(columnIndex)];
    }

    public Object getOriginalValue(String columnName) {
        return originalValues[index(columnName)];
    }

    /** The operation the row is due for: 0 none, 1 insert, 2 update, 3 delete. */
    public int getOperationIndex() {
        return operation;
    }

    void setOperationIndex(int operation) {
        this.operation = operation;
    }

    /** After the row was written: its values are now the stored ones. */
    void markClean() {
        originalValues = values.clone();
        Arrays.fill(dirty, false);
        operation = NO_OPERATION;
        persisted = true;
    }

    /** Whether the row stands in the database (it was read or written). */
    boolean isPersisted() {
        return persisted;
    }

    void setPersisted(boolean persisted) {
        this.persisted = persisted;
    }

    /** After an insert or update: the values as stored. */
    void store(Object[] stored) {
        System.arraycopy(stored, 0, values, 0, Math.min(stored.length, values.length));
        markClean();
    }

    /** Replaces generated-value holders whose value is known by the value. */
    void resolveHolders() {
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof UniqueValueHolder && ((UniqueValueHolder) values[i]).isGenerated()) {
                values[i] = ((UniqueValueHolder) values[i]).getValue();
            }
        }
    }

    /** The columns and values as JSON (names in lower case, null values left out, times as the row carries them: Timestamp). */
    public JSONObject getAsJSON() {
        JSONObject o = new JSONObject();
        for (int i = 0; i < columns.size(); i++) {
            Object v = values[i];
            if (v instanceof UniqueValueHolder) {
                v = ((UniqueValueHolder) v).getValue();
            } else if (v instanceof byte[]) {
                v = new String((byte[]) v, java.nio.charset.StandardCharsets.UTF_8);
            }
            if (v != null) {
                o.put(columns.get(i).toLowerCase(java.util.Locale.ENGLISH), v);
            }
        }
        return o;
    }

    @Override
    public Object clone() {
        try {
            Row r = (Row) super.clone();
            r.values = values.clone();
            r.originalValues = originalValues.clone();
            r.dirty = dirty.clone();
            return r;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether both rows are of the same table and hold the same key (all values when keyless). */
    public boolean isSameRow(Row other) {
        if (other == null || !originalTableName.equalsIgnoreCase(other.originalTableName)) {
            return false;
        }
        List<String> pk = TableInfo.get(originalTableName).getPKColumns();
        if (pk.isEmpty()) {
            return Arrays.equals(values, other.values);
        }
        for (String c : pk) {
            Object a = get(c);
            Object b = other.get(c);
            if (a == null || !WritableDataObject.sameValue(a, b)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(tableName).append(" {");
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(columns.get(i)).append('=').append(values[i]);
        }
        return sb.append('}').toString();
    }
}
