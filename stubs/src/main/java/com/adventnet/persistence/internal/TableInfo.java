// Part of the stand-in for the application framework's persistence layer (not served by any
// registry): what the persistence stand-ins know of one table, read once from PostgreSQL's
// catalogue and cached: its columns in order (names in capitals, the spelling the code uses),
// their data type names, java.sql.Types and constant defaults, the primary key, the columns whose
// values the database generates (serial or identity) and the foreign keys, declared ones and the
// references that the schema writes as column comments.
package com.adventnet.persistence.internal;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TableInfo {

    private static final Map<String, TableInfo> CACHE = new ConcurrentHashMap<>();

    private static final String TABLE_SQL =
            "SELECT c.oid, c.relname FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace "
            + "WHERE c.relkind IN ('r', 'p', 'v', 'm', 'f') AND c.relname = ? "
            + "AND n.nspname = ANY (current_schemas(false)) "
            + "ORDER BY array_position(current_schemas(false), n.nspname::text) LIMIT 1";

    private static final String COLUMN_SQL =
            "SELECT a.attname, t.typname, a.attidentity, pg_get_expr(d.adbin, d.adrelid) "
            + "FROM pg_attribute a JOIN pg_type t ON t.oid = a.atttypid "
            + "LEFT JOIN pg_attrdef d ON d.adrelid = a.attrelid AND d.adnum = a.attnum "
            + "WHERE a.attrelid = ? AND a.attnum > 0 AND NOT a.attisdropped ORDER BY a.attnum";

    private static final String KEY_SQL =
            "SELECT con.contype, rc.relname, "
            + "ARRAY(SELECT a.attname::text FROM unnest(con.conkey) WITH ORDINALITY k(n, o) "
            + "JOIN pg_attribute a ON a.attrelid = con.conrelid AND a.attnum = k.n ORDER BY k.o), "
            + "ARRAY(SELECT a.attname::text FROM unnest(con.confkey) WITH ORDINALITY k(n, o) "
            + "JOIN pg_attribute a ON a.attrelid = con.confrelid AND a.attnum = k.n ORDER BY k.o) "
            + "FROM pg_constraint con LEFT JOIN pg_class rc ON rc.oid = con.confrelid "
            + "WHERE con.conrelid = ? AND con.contype IN ('p', 'f') ORDER BY con.contype, con.conname";

    /** References that the schema declares as column comments "references table.column". */
    private static final String REFERENCE_SQL =
            "SELECT a.attname, col_description(a.attrelid, a.attnum) FROM pg_attribute a "
            + "WHERE a.attrelid = ? AND a.attnum > 0 AND NOT a.attisdropped "
            + "AND col_description(a.attrelid, a.attnum) LIKE 'references %.%' ORDER BY a.attnum";

    private static final String REFERENCING_SQL =
            "SELECT DISTINCT c.relname FROM pg_constraint con JOIN pg_class c ON c.oid = con.conrelid "
            + "WHERE con.confrelid = ? AND con.contype = 'f' AND con.conrelid <> con.confrelid ORDER BY c.relname";

    /** A foreign key of this table: local columns referencing columns of another table. */
    public static final class ForeignKey {
        private final List<String> columns;
        private final String referencedTable;
        private final List<String> referencedColumns;

        ForeignKey(List<String> columns, String referencedTable, List<String> referencedColumns) {
            this.columns = Collections.unmodifiableList(columns);
            this.referencedTable = referencedTable;
            this.referencedColumns = Collections.unmodifiableList(referencedColumns);
        }

        public List<String> getColumns() {
            return columns;
        }

        /** The referenced table's catalogue (lower case) name. */
        public String getReferencedTable() {
            return referencedTable;
        }

        public List<String> getReferencedColumns() {
            return referencedColumns;
        }
    }

    private final String dbName;
    private final List<String> columns = new ArrayList<>();
    private final Map<String, Integer> index = new HashMap<>();
    private final List<String> dataTypes = new ArrayList<>();
    private final List<Integer> sqlTypes = new ArrayList<>();
    private final List<Object> defaults = new ArrayList<>();
    private final List<String> pkColumns = new ArrayList<>();
    private final Set<String> generated = new LinkedHashSet<>();
    private final Set<String> alwaysGenerated = new LinkedHashSet<>();
    private final List<ForeignKey> foreignKeys = new ArrayList<>();
    private final List<String> referencingTables = new ArrayList<>();

    private TableInfo(String dbName) {
        this.dbName = dbName;
    }

    /** The catalogue entry of the table; the name is matched ignoring case. */
    public static TableInfo get(String tableName) {
        if (tableName == null) {
            throw new IllegalArgumentException("No table name given");
        }
        String key = tableName.toLowerCase(Locale.ENGLISH);
        TableInfo info = CACHE.get(key);
        if (info == null) {
            info = load(key);
            CACHE.put(key, info);
        }
        return info;
    }

    /** Whether a table of that name (any case) exists. */
    public static boolean exists(String tableName) {
        try {
            get(tableName);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Forgets what was read of the table, after it was created, altered or dropped. */
    public static void invalidate(String tableName) {
        if (tableName == null) {
            CACHE.clear();
        } else {
            CACHE.remove(tableName.toLowerCase(Locale.ENGLISH));
        }
    }

    private static TableInfo load(String key) {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            long oid;
            TableInfo info;
            try (PreparedStatement ps = c.prepareStatement(TABLE_SQL)) {
                ps.setString(1, key);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        throw new IllegalArgumentException("Unknown table " + key);
                    }
                    oid = rs.getLong(1);
                    info = new TableInfo(rs.getString(2));
                }
            }
            try (PreparedStatement ps = c.prepareStatement(COLUMN_SQL)) {
                ps.setLong(1, oid);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String name = rs.getString(1).toUpperCase(Locale.ENGLISH);
                        String typName = rs.getString(2);
                        info.index.put(name, info.columns.size());
                        info.columns.add(name);
                        info.dataTypes.add(dataTypeName(typName));
                        info.sqlTypes.add(sqlType(typName));
                        String identity = rs.getString(3);
                        String def = rs.getString(4);
                        info.defaults.add(constantDefault(def, dataTypeName(typName)));
                        if (identity != null && !identity.isEmpty()) {
                            info.generated.add(name);
                            if ("a".equals(identity)) {
                                info.alwaysGenerated.add(name);
                            }
                        } else if (def != null && def.startsWith("nextval(")) {
                            info.generated.add(name);
                        }
                    }
                }
            }
            try (PreparedStatement ps = c.prepareStatement(KEY_SQL)) {
                ps.setLong(1, oid);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        List<String> cols = upper(rs.getArray(3));
                        if ("p".equals(rs.getString(1))) {
                            info.pkColumns.addAll(cols);
                        } else {
                            info.foreignKeys.add(new ForeignKey(cols, rs.getString(2), upper(rs.getArray(4))));
                        }
                    }
                }
            }
            try (PreparedStatement ps = c.prepareStatement(REFERENCE_SQL)) {
                ps.setLong(1, oid);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String[] target = rs.getString(2).substring("references ".length()).trim().split("\\.");
                        info.foreignKeys.add(new ForeignKey(List.of(rs.getString(1).toUpperCase(Locale.ENGLISH)),
                                target[0], List.of(target[1].toUpperCase(Locale.ENGLISH))));
                    }
                }
            }
            try (PreparedStatement ps = c.prepareStatement(REFERENCING_SQL)) {
                ps.setLong(1, oid);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        info.referencingTables.add(rs.getString(1));
                    }
                }
            }
            return info;
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the catalogue entry of " + key + ": " + e.getMessage(), e);
        }
    }

    private static List<String> upper(Array array) throws SQLException {
        List<String> r = new ArrayList<>();
        if (array != null) {
            for (Object o : (Object[]) array.getArray()) {
                r.add(String.valueOf(o).toUpperCase(Locale.ENGLISH));
            }
        }
        return r;
    }

    /** The framework's data type name of a PostgreSQL type. */
    static String dataTypeName(String typName) {
        switch (typName) {
            case "varchar":
            case "bpchar":
            case "text":
            case "json":
            case "jsonb":
            case "uuid":
                return "CHAR";
            case "int2":
                return "TINYINT";
            case "int4":
                return "INTEGER";
            case "int8":
                return "BIGINT";
            case "bool":
                return "BOOLEAN";
            case "float4":
                return "FLOAT";
            case "float8":
                return "DOUBLE";
            case "numeric":
                return "DECIMAL";
            case "date":
                return "DATE";
            case "time":
            case "timetz":
                return "TIME";
            case "timestamp":
            case "timestamptz":
                return "DATETIME";
            case "bytea":
                return "BLOB";
            default:
                return typName.toUpperCase(Locale.ENGLISH);
        }
    }

    static int sqlType(String typName) {
        switch (typName) {
            case "varchar":
            case "text":
            case "json":
            case "jsonb":
            case "uuid":
                return Types.VARCHAR;
            case "bpchar":
                return Types.CHAR;
            case "int2":
                return Types.SMALLINT;
            case "int4":
                return Types.INTEGER;
            case "int8":
                return Types.BIGINT;
            case "bool":
                return Types.BOOLEAN;
            case "float4":
                return Types.REAL;
            case "float8":
                return Types.DOUBLE;
            case "numeric":
                return Types.DECIMAL;
            case "date":
                return Types.DATE;
            case "time":
            case "timetz":
                return Types.TIME;
            case "timestamp":
            case "timestamptz":
                return Types.TIMESTAMP;
            case "bytea":
                return Types.BINARY;
            default:
                return Types.OTHER;
        }
    }

    /** The data type name for a java.sql.Types value (for functions given a type). */
    public static String dataTypeOfSqlType(int sqlType) {
        switch (sqlType) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
                return "CHAR";
            case Types.TINYINT:
            case Types.SMALLINT:
                return "TINYINT";
            case Types.INTEGER:
                return "INTEGER";
            case Types.BIGINT:
                return "BIGINT";
            case Types.BOOLEAN:
            case Types.BIT:
                return "BOOLEAN";
            case Types.REAL:
            case Types.FLOAT:
                return "FLOAT";
            case Types.DOUBLE:
                return "DOUBLE";
            case Types.DECIMAL:
            case Types.NUMERIC:
                return "DECIMAL";
            case Types.DATE:
                return "DATE";
            case Types.TIME:
                return "TIME";
            case Types.TIMESTAMP:
                return "DATETIME";
            default:
                return null;
        }
    }

    /** The table's name in the catalogue (lower case). */
    public String getDbName() {
        return dbName;
    }

    /** Column names in catalogue order, in capitals. */
    public List<String> getColumns() {
        return Collections.unmodifiableList(columns);
    }

    /** 0-based position of the column (any case), -1 when the table has no such column. */
    public int indexOf(String column) {
        if (column == null) {
            return -1;
        }
        Integer i = index.get(column.toUpperCase(Locale.ENGLISH));
        return i == null ? -1 : i;
    }

    public boolean hasColumn(String column) {
        return indexOf(column) >= 0;
    }

    /** Data type name (CHAR, INTEGER, BIGINT, BOOLEAN, DATETIME, ...) of the column, or null. */
    public String getDataType(String column) {
        int i = indexOf(column);
        return i < 0 ? null : dataTypes.get(i);
    }

    public String getDataType(int index) {
        return dataTypes.get(index);
    }

    /** The column's constant default (0, false, 'text'), which a new row starts with; null when it has none. */
    public Object getDefault(int index) {
        return defaults.get(index);
    }

    /** The value of a constant default expression as the catalogue writes it ((-1), 'a'::text), null for any other. */
    static Object constantDefault(String def, String dataType) {
        if (def == null) {
            return null;
        }
        String d = def.trim();
        while (d.startsWith("(") && d.endsWith(")")) {
            d = d.substring(1, d.length() - 1).trim();
        }
        Matcher quoted = Pattern.compile("'((?:[^']|'')*)'(::[a-z ]+)?").matcher(d);
        Object value;
        if (quoted.matches()) {
            value = quoted.group(1).replace("''", "'");
        } else if (d.matches("-?\\d+(\\.\\d+)?|true|false")) {
            value = d;
        } else {
            return null;
        }
        try {
            return SqlValues.coerce(value, dataType);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** java.sql.Types value of the column, Types.OTHER when unknown. */
    public int getSqlType(String column) {
        int i = indexOf(column);
        return i < 0 ? Types.OTHER : sqlTypes.get(i);
    }

    public int getSqlType(int index) {
        return sqlTypes.get(index);
    }

    public List<String> getPKColumns() {
        return Collections.unmodifiableList(pkColumns);
    }

    /** Whether the database generates the column's value (serial or identity column). */
    public boolean isGenerated(String column) {
        return column != null && generated.contains(column.toUpperCase(Locale.ENGLISH));
    }

    /** Whether the column is GENERATED ALWAYS AS IDENTITY (an insert with a value must override it). */
    public boolean isAlwaysGenerated(String column) {
        return column != null && alwaysGenerated.contains(column.toUpperCase(Locale.ENGLISH));
    }

    public Set<String> getGeneratedColumns() {
        return Collections.unmodifiableSet(generated);
    }

    /** Catalogue names of the other tables with a foreign key to this one. */
    public List<String> getReferencingTables() {
        return Collections.unmodifiableList(referencingTables);
    }

    public List<ForeignKey> getForeignKeys() {
        return Collections.unmodifiableList(foreignKeys);
    }
}
