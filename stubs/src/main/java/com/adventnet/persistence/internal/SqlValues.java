// Part of the stand-in for the application framework's persistence layer (not served by any
// registry): turns the values the code hands to rows and criteria into the Java types JDBC
// binds for a column of a given data type, binds them, and writes them as SQL literals for the
// SQL text that RelationalAPI.getSelectSQL returns.
package com.adventnet.persistence.internal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Locale;

public final class SqlValues {

    private SqlValues() {
    }

    /** Whether the value is a null (Java null or org.json's NULL object). */
    public static boolean isNull(Object value) {
        return value == null || value.equals(null);
    }

    /**
     * The value as the Java type a column of the given data type (CHAR, INTEGER, BIGINT, BOOLEAN,
     * DATETIME, ...) takes; values of other types, and all values when the type is not known, are
     * only normalised (holders resolved, enums and JSON to text, java.util.Date to Timestamp).
     */
    public static Object coerce(Object value, String dataType) {
        if (value instanceof UniqueValueHolder) {
            UniqueValueHolder h = (UniqueValueHolder) value;
            if (!h.isGenerated()) {
                throw new IllegalStateException("The generated value of " + h.getTableName() + "." + h.getColumnName()
                        + " is not known yet");
            }
            value = h.getValue();
        }
        if (isNull(value)) {
            return null;
        }
        value = normalise(value);
        if (dataType == null) {
            return value;
        }
        try {
            switch (dataType) {
                case "CHAR":
                    if (value instanceof String || value instanceof InputStream || value instanceof byte[]) {
                        return value;
                    }
                    if (value instanceof BigDecimal) {
                        return ((BigDecimal) value).toPlainString();
                    }
                    return value.toString();
                case "TINYINT":
                case "INTEGER":
                    if (value instanceof Integer) {
                        return value;
                    }
                    if (value instanceof Number) {
                        return ((Number) value).intValue();
                    }
                    if (value instanceof Boolean) {
                        return ((Boolean) value) ? 1 : 0;
                    }
                    if (value instanceof String) {
                        String s = ((String) value).trim();
                        return s.isEmpty() ? null : Integer.valueOf(new BigDecimal(s).intValueExact());
                    }
                    return value;
                case "BIGINT":
                    if (value instanceof Long) {
                        return value;
                    }
                    if (value instanceof Number) {
                        return ((Number) value).longValue();
                    }
                    if (value instanceof java.util.Date) {
                        return ((java.util.Date) value).getTime();
                    }
                    if (value instanceof Boolean) {
                        return ((Boolean) value) ? 1L : 0L;
                    }
                    if (value instanceof String) {
                        String s = ((String) value).trim();
                        return s.isEmpty() ? null : Long.valueOf(new BigDecimal(s).longValueExact());
                    }
                    return value;
                case "BOOLEAN":
                    if (value instanceof Boolean) {
                        return value;
                    }
                    if (value instanceof Number) {
                        return ((Number) value).intValue() != 0;
                    }
                    if (value instanceof String) {
                        String s = ((String) value).trim();
                        if (s.isEmpty()) {
                            return null;
                        }
                        return "true".equalsIgnoreCase(s) || "1".equals(s) || "t".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s);
                    }
                    return value;
                case "DOUBLE":
                case "FLOAT":
                    if (value instanceof Number) {
                        return "FLOAT".equals(dataType) ? (Object) ((Number) value).floatValue() : (Object) ((Number) value).doubleValue();
                    }
                    if (value instanceof String) {
                        String s = ((String) value).trim();
                        return s.isEmpty() ? null : "FLOAT".equals(dataType) ? (Object) Float.valueOf(s) : (Object) Double.valueOf(s);
                    }
                    return value;
                case "DECIMAL":
                    if (value instanceof BigDecimal) {
                        return value;
                    }
                    if (value instanceof Number || value instanceof String) {
                        String s = value.toString().trim();
                        return s.isEmpty() ? null : new BigDecimal(s);
                    }
                    return value;
                case "DATETIME":
                    if (value instanceof Timestamp) {
                        return value;
                    }
                    if (value instanceof java.util.Date) {
                        return new Timestamp(((java.util.Date) value).getTime());
                    }
                    if (value instanceof Number) {
                        return new Timestamp(((Number) value).longValue());
                    }
                    if (value instanceof String) {
                        String s = ((String) value).trim();
                        if (s.isEmpty()) {
                            return null;
                        }
                        return isInteger(s) ? new Timestamp(Long.parseLong(s)) : Timestamp.valueOf(s);
                    }
                    return value;
                case "DATE":
                    if (value instanceof java.sql.Date) {
                        return value;
                    }
                    if (value instanceof java.util.Date) {
                        return new java.sql.Date(((java.util.Date) value).getTime());
                    }
                    if (value instanceof Number) {
                        return new java.sql.Date(((Number) value).longValue());
                    }
                    if (value instanceof String) {
                        String s = ((String) value).trim();
                        if (s.isEmpty()) {
                            return null;
                        }
                        return isInteger(s) ? new java.sql.Date(Long.parseLong(s)) : java.sql.Date.valueOf(s.length() > 10 ? s.substring(0, 10) : s);
                    }
                    return value;
                case "TIME":
                    if (value instanceof Time) {
                        return value;
                    }
                    if (value instanceof java.util.Date) {
                        return new Time(((java.util.Date) value).getTime());
                    }
                    if (value instanceof Number) {
                        return new Time(((Number) value).longValue());
                    }
                    if (value instanceof String) {
                        String s = ((String) value).trim();
                        return s.isEmpty() ? null : isInteger(s) ? new Time(Long.parseLong(s)) : Time.valueOf(s);
                    }
                    return value;
                case "BLOB":
                    if (value instanceof String) {
                        return ((String) value).getBytes(StandardCharsets.UTF_8);
                    }
                    return value;
                default:
                    return value;
            }
        } catch (IllegalArgumentException | ArithmeticException e) {
            throw new IllegalArgumentException("The value " + value + " does not fit a " + dataType + " column", e);
        }
    }

    private static Object normalise(Object value) {
        if (value instanceof java.util.Date && !(value instanceof java.sql.Date) && !(value instanceof Time)
                && !(value instanceof Timestamp)) {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        if (value instanceof Character || value instanceof Enum || value instanceof StringBuilder
                || value instanceof StringBuffer) {
            return value.toString();
        }
        if (value instanceof BigInteger) {
            return new BigDecimal((BigInteger) value);
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof java.util.Date
                || value instanceof byte[] || value instanceof InputStream) {
            return value;
        }
        // JSON objects and arrays and any other object are stored as their text.
        return value.toString();
    }

    private static boolean isInteger(String s) {
        if (s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(Character.isDigit(c) || (i == 0 && c == '-' && s.length() > 1))) {
                return false;
            }
        }
        return true;
    }

    /** Binds a coerced value; sqlType is the column's java.sql.Types value (used for nulls). */
    public static void bind(PreparedStatement ps, int index, Object value, int sqlType) throws SQLException {
        if (value == null) {
            ps.setNull(index, sqlType == Types.OTHER ? Types.NULL : sqlType == Types.BINARY ? Types.BINARY : Types.NULL);
        } else if (value instanceof InputStream) {
            if (sqlType == Types.VARCHAR || sqlType == Types.CHAR) {
                ps.setString(index, readText((InputStream) value));
            } else {
                ps.setBytes(index, readBytes((InputStream) value));
            }
        } else if (value instanceof byte[]) {
            ps.setBytes(index, (byte[]) value);
        } else if (value instanceof String) {
            ps.setString(index, (String) value);
        } else {
            ps.setObject(index, value);
        }
    }

    private static byte[] readBytes(InputStream in) throws SQLException {
        try {
            if (in instanceof ByteArrayInputStream) {
                in.reset();
            }
            return in.readAllBytes();
        } catch (IOException e) {
            throw new SQLException("Cannot read the stream value: " + e.getMessage(), e);
        }
    }

    private static String readText(InputStream in) throws SQLException {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    /** The value written as an SQL literal (strings quoted, quotes doubled). */
    public static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "TRUE" : "FALSE";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Number) {
            String s = value.toString();
            if ("NaN".equals(s) || s.contains("Infinity")) {
                return "'" + s + "'";
            }
            return s;
        }
        if (value instanceof Timestamp) {
            return "TIMESTAMP '" + value + "'";
        }
        if (value instanceof java.sql.Date) {
            return "DATE '" + value + "'";
        }
        if (value instanceof Time) {
            return "TIME '" + value + "'";
        }
        if (value instanceof byte[]) {
            StringBuilder sb = new StringBuilder("'\\x");
            for (byte b : (byte[]) value) {
                sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return sb.append("'::bytea").toString();
        }
        String s = value instanceof InputStream ? "<stream>" : value.toString();
        StringBuilder sb = new StringBuilder();
        sb.append('\'');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                sb.append("''");
            } else if (c != 0) {
                sb.append(c);
            }
        }
        return sb.append('\'').toString();
    }
}
