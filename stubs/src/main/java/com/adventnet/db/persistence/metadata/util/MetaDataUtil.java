// Stand-in for the application framework's MetaDataUtil (not served by any registry): table definitions
// read from PostgreSQL's own catalogue (pg_catalog) of the schemas on the search path, and the conversion
// of text values to a column's Java type. Table lookups ignore case. PostgreSQL keeps unquoted names in
// lower case; a lowercased column name is handed back in capitals, the spelling the code uses, and a table
// or column whose catalogue comment repeats its name in another case (COMMENT ON TABLE x IS 'MixedCase')
// is handed back in that spelling.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class MetaDataUtil {

    private static final String TABLE_SQL =
            "SELECT c.oid, n.nspname, c.relname, obj_description(c.oid, 'pg_class') "
            + "FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace "
            + "WHERE c.relkind IN ('r', 'p') AND lower(c.relname) = lower(?) "
            + "AND n.nspname = ANY (current_schemas(false)) "
            + "ORDER BY array_position(current_schemas(false), n.nspname::text) LIMIT 1";

    private static final String COLUMN_SQL =
            "SELECT a.attname, t.typname, a.atttypmod, a.attnotnull, pg_get_expr(d.adbin, d.adrelid), "
            + "a.attidentity, col_description(a.attrelid, a.attnum), "
            + "pg_get_serial_sequence(a.attrelid::regclass::text, a.attname) "
            + "FROM pg_attribute a JOIN pg_type t ON t.oid = a.atttypid "
            + "LEFT JOIN pg_attrdef d ON d.adrelid = a.attrelid AND d.adnum = a.attnum "
            + "WHERE a.attrelid = ? AND a.attnum > 0 AND NOT a.attisdropped ORDER BY a.attnum";

    private static final String CONSTRAINT_SQL =
            "SELECT con.conname, con.contype, con.confdeltype, rc.relname, obj_description(rc.oid, 'pg_class'), "
            + "ARRAY(SELECT a.attname::text FROM unnest(con.conkey) WITH ORDINALITY k(n, o) "
            + "JOIN pg_attribute a ON a.attrelid = con.conrelid AND a.attnum = k.n ORDER BY k.o), "
            + "ARRAY(SELECT a.attname::text FROM unnest(con.confkey) WITH ORDINALITY k(n, o) "
            + "JOIN pg_attribute a ON a.attrelid = con.confrelid AND a.attnum = k.n ORDER BY k.o) "
            + "FROM pg_constraint con LEFT JOIN pg_class rc ON rc.oid = con.confrelid "
            + "WHERE con.conrelid = ? AND con.contype IN ('p', 'u', 'f') ORDER BY con.contype, con.conname";

    private static final String INDEX_SQL =
            "SELECT ic.relname, ARRAY(SELECT a.attname::text FROM unnest(i.indkey::int2[]) WITH ORDINALITY k(n, o) "
            + "JOIN pg_attribute a ON a.attrelid = i.indrelid AND a.attnum = k.n ORDER BY k.o) "
            + "FROM pg_index i JOIN pg_class ic ON ic.oid = i.indexrelid "
            + "WHERE i.indrelid = ? AND NOT EXISTS (SELECT 1 FROM pg_constraint c WHERE c.conindid = i.indexrelid "
            + "AND c.conrelid = i.indrelid) ORDER BY ic.relname";

    private MetaDataUtil() {
    }

    /**
     * The definition of the table, read from the database, or null when no table of that name (in any
     * case) stands in a schema on the search path.
     */
    public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException {
        if (tableName == null) {
            return null;
        }
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            return readTableDefinition(connection, tableName);
        } catch (SQLException e) {
            throw new MetaDataException("Cannot read the definition of " + tableName + ": " + e.getMessage(), e);
        }
    }

    /** As getTableDefinitionByName, on a connection the caller holds (and closes). */
    public static TableDefinition readTableDefinition(Connection connection, String tableName) throws SQLException {
        long oid;
        TableDefinition table;
        try (PreparedStatement ps = connection.prepareStatement(TABLE_SQL)) {
            ps.setString(1, tableName);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                oid = rs.getLong(1);
                String relName = rs.getString(3);
                String comment = rs.getString(4);
                String name = tableName.equalsIgnoreCase(relName) ? tableName : relName;
                if (comment != null && comment.trim().equalsIgnoreCase(relName)) {
                    name = comment.trim();
                }
                table = new TableDefinition(name);
                table.setDisplayName(name);
                table.setModuleName(rs.getString(2));
                if (comment != null && !comment.trim().equalsIgnoreCase(relName)) {
                    table.setDescription(comment);
                }
            }
        }
        Map<String, ColumnDefinition> byCatalogName = new HashMap<>();
        try (PreparedStatement ps = connection.prepareStatement(COLUMN_SQL)) {
            ps.setLong(1, oid);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ColumnDefinition column = readColumn(table.getTableName(), rs);
                    table.addColumnDefinition(column);
                    byCatalogName.put(rs.getString(1), column);
                }
            }
        }
        try (PreparedStatement ps = connection.prepareStatement(CONSTRAINT_SQL)) {
            ps.setLong(1, oid);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    readConstraint(table, byCatalogName, rs);
                }
            }
        }
        try (PreparedStatement ps = connection.prepareStatement(INDEX_SQL)) {
            ps.setLong(1, oid);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    IndexDefinition index = new IndexDefinition();
                    index.setName(rs.getString(1));
                    for (String column : names(rs.getArray(2))) {
                        index.addColumn(columnName(byCatalogName, column));
                    }
                    table.addIndex(index);
                }
            }
        }
        return table;
    }

    private static ColumnDefinition readColumn(String tableName, ResultSet rs) throws SQLException {
        String attName = rs.getString(1);
        String typName = rs.getString(2);
        int typmod = rs.getInt(3);
        String defaultExpr = rs.getString(5);
        String identity = rs.getString(6);
        String comment = rs.getString(7);
        String sequence = rs.getString(8);

        ColumnDefinition column = new ColumnDefinition();
        column.setTableName(tableName);
        column.setColumnName(displayName(attName, comment));
        if (comment != null && !comment.trim().equalsIgnoreCase(attName)) {
            column.setDescription(comment);
        }
        column.setNullable(!rs.getBoolean(4));
        switch (typName) {
            case "varchar":
            case "bpchar":
                column.setDataType("CHAR");
                column.setMaxLength(typmod > 4 ? typmod - 4 : -1);
                break;
            case "text":
                column.setDataType("CHAR");
                break;
            case "int2":
                column.setDataType("TINYINT");
                break;
            case "int4":
                column.setDataType("INTEGER");
                break;
            case "int8":
                column.setDataType("BIGINT");
                break;
            case "bool":
                column.setDataType("BOOLEAN");
                break;
            case "float4":
                column.setDataType("FLOAT");
                break;
            case "float8":
                column.setDataType("DOUBLE");
                break;
            case "numeric":
                column.setDataType("DECIMAL");
                if (typmod > 4) {
                    column.setMaxLength(((typmod - 4) >> 16) & 0xffff);
                    column.setPrecision((typmod - 4) & 0xffff);
                }
                break;
            case "date":
                column.setDataType("DATE");
                break;
            case "time":
            case "timetz":
                column.setDataType("TIME");
                break;
            case "timestamp":
            case "timestamptz":
                column.setDataType("DATETIME");
                break;
            case "bytea":
                column.setDataType("BLOB");
                break;
            default:
                column.setDataType(typName.toUpperCase(Locale.ENGLISH));
                break;
        }
        boolean isIdentity = identity != null && !identity.isEmpty();
        if (isIdentity || (defaultExpr != null && defaultExpr.startsWith("nextval("))) {
            UniqueValueGeneration uvg = new UniqueValueGeneration();
            uvg.setGeneratorName(tableName + "." + column.getColumnName());
            uvg.setGeneratorType(isIdentity ? "IDENTITY" : "SEQUENCE");
            uvg.setGeneratorClass(sequence);
            uvg.setNameColumn(column.getColumnName());
            column.setUniqueValueGeneration(uvg);
        } else {
            column.setDefaultValue(defaultExpr);
        }
        return column;
    }

    private static void readConstraint(TableDefinition table, Map<String, ColumnDefinition> byCatalogName,
            ResultSet rs) throws SQLException {
        String name = rs.getString(1);
        String type = rs.getString(2);
        String[] columns = names(rs.getArray(6));
        if ("p".equals(type)) {
            PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
            pk.setName(name);
            pk.setTableName(table.getTableName());
            for (String column : columns) {
                pk.addColumnName(columnName(byCatalogName, column));
            }
            table.setPrimaryKey(pk);
        } else if ("u".equals(type)) {
            UniqueKeyDefinition uk = new UniqueKeyDefinition();
            uk.setName(name);
            for (String column : columns) {
                uk.addColumn(columnName(byCatalogName, column));
            }
            table.addUniqueKey(uk);
        } else {
            String masterRelName = rs.getString(4);
            String masterComment = rs.getString(5);
            String masterName = masterComment != null && masterComment.trim().equalsIgnoreCase(masterRelName)
                    ? masterComment.trim() : masterRelName;
            String[] refColumns = names(rs.getArray(7));
            ForeignKeyDefinition fk = new ForeignKeyDefinition();
            fk.setName(name);
            fk.setSlaveTableName(table.getTableName());
            fk.setMasterTableName(masterName);
            fk.setDeleteRule(deleteRule(rs.getString(3)));
            for (int i = 0; i < columns.length; i++) {
                ColumnDefinition local = byCatalogName.get(columns[i]);
                ColumnDefinition referenced = new ColumnDefinition();
                referenced.setTableName(masterName);
                referenced.setColumnName(displayName(refColumns[i], null));
                referenced.setDataType(local.getDataType());
                fk.addForeignKeyColumns(new ForeignKeyColumnDefinition(local, referenced));
            }
            table.addForeignKey(fk);
        }
    }

    private static String deleteRule(String code) {
        switch (code == null ? "a" : code) {
            case "r":
                return "RESTRICT";
            case "c":
                return "CASCADE";
            case "n":
                return "SET NULL";
            case "d":
                return "SET DEFAULT";
            default:
                return "NO ACTION";
        }
    }

    private static String[] names(Array array) throws SQLException {
        if (array == null) {
            return new String[0];
        }
        Object[] values = (Object[]) array.getArray();
        String[] names = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            names[i] = String.valueOf(values[i]);
        }
        return names;
    }

    private static String columnName(Map<String, ColumnDefinition> byCatalogName, String catalogName) {
        ColumnDefinition column = byCatalogName.get(catalogName);
        return column != null ? column.getColumnName() : displayName(catalogName, null);
    }

    private static String displayName(String catalogName, String comment) {
        if (comment != null && comment.trim().equalsIgnoreCase(catalogName)) {
            return comment.trim();
        }
        if (catalogName.equals(catalogName.toLowerCase(Locale.ENGLISH))) {
            return catalogName.toUpperCase(Locale.ENGLISH);
        }
        return catalogName;
    }

    /**
     * The text value as the Java object that a column of the given data type (CHAR, INTEGER, BIGINT,
     * BOOLEAN, DATETIME, ...; see Row.getColumnType) holds: null, and blank text for every type but
     * text, give null; numbers, booleans, dates and times are parsed, DATE, TIME and DATETIME also from
     * epoch milliseconds. A bad number or date throws an IllegalArgumentException.
     */
    public static Object convert(String value, String dataType) {
        if (value == null) {
            return null;
        }
        String type = dataType == null ? "CHAR" : dataType.toUpperCase(Locale.ENGLISH);
        String text = value.trim();
        if (text.isEmpty() && !isText(type)) {
            return null;
        }
        switch (type) {
            case "TINYINT":
            case "SMALLINT":
            case "INTEGER":
                return Integer.valueOf(text);
            case "BIGINT":
                return Long.valueOf(text);
            case "BOOLEAN":
                return Boolean.valueOf("true".equalsIgnoreCase(text) || "1".equals(text));
            case "FLOAT":
                return Float.valueOf(text);
            case "DOUBLE":
                return Double.valueOf(text);
            case "DECIMAL":
                return new BigDecimal(text);
            case "DATE":
                return isNumber(text) ? new Date(Long.parseLong(text)) : Date.valueOf(text);
            case "TIME":
                return isNumber(text) ? new Time(Long.parseLong(text)) : Time.valueOf(text);
            case "DATETIME":
            case "TIMESTAMP":
                return isNumber(text) ? new Timestamp(Long.parseLong(text)) : Timestamp.valueOf(text);
            default:
                return value;
        }
    }

    private static boolean isText(String type) {
        switch (type) {
            case "TINYINT":
            case "SMALLINT":
            case "INTEGER":
            case "BIGINT":
            case "BOOLEAN":
            case "FLOAT":
            case "DOUBLE":
            case "DECIMAL":
            case "DATE":
            case "TIME":
            case "DATETIME":
            case "TIMESTAMP":
                return false;
            default:
                return true;
        }
    }

    private static boolean isNumber(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!(Character.isDigit(c) || (i == 0 && c == '-' && text.length() > 1))) {
                return false;
            }
        }
        return true;
    }
}
