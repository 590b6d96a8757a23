/*
 * Converts the column values of one persistence Row into typed Java values. Each getter calls
 * row.get and branches on the runtime type of the stored object. getString and getBitSet share
 * toBytes to read byte arrays and streams. getJSONObject parses the text that getString returns.
 */
package com.calvodex.me.util;

import com.adventnet.persistence.Row;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.BitSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Typed reads of a persistence Row's columns. A null column reads as null, except getBitSet, which
 * gives an empty set.
 */
public class RowHelper {

    private static final Logger LOGGER = Logger.getLogger(RowHelper.class.getName());

    private final Row row;

    public RowHelper(Row row) {
        this.row = row;
    }

    public String getString(String column) {
        Object value = row.get(column);
        if (value == null) {
            return null;
        }
        // Binary columns are decoded as UTF-8. A stream is read through toBytes first.
        if (value instanceof byte[] || value instanceof InputStream) {
            return new String(toBytes(value), java.nio.charset.StandardCharsets.UTF_8);
        }
        return value.toString();
    }

    public Integer getInteger(String column) {
        Object value = row.get(column);
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            // intValue truncates a non-integer number, so 3.9 reads as 3. A long outside the int
            // range wraps.
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        // Any other value is parsed from its trimmed text, so " 42 " gives 42. Non-numeric text
        // throws NumberFormatException.
        return Integer.valueOf(value.toString().trim());
    }

    public Long getLong(String column) {
        Object value = row.get(column);
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof java.util.Date) {
            // A Date, which includes java.sql.Timestamp, reads as its epoch milliseconds.
            return ((java.util.Date) value).getTime();
        }
        return Long.valueOf(value.toString().trim());
    }

    public Boolean getBoolean(String column) {
        Object value = row.get(column);
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        // Any other text reads as false, for example "yes" or "0".
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    public JSONObject getJSONObject(String column) {
        String text = getString(column);
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        // Malformed JSON text throws JSONException from org.json.
        return new JSONObject(text);
    }

    /**
     * The column holds the bytes of a mask, last byte holding the lowest bits (as
     * rmp.util.BitSetUtil writes it), or the same bytes as a hex string with an optional "0x"
     * prefix.
     */
    public BitSet getBitSet(String column) {
        Object value = row.get(column);
        if (value == null) {
            return new BitSet();
        }
        byte[] bytes;
        if (value instanceof String) {
            bytes = hexToBytes((String) value);
        } else {
            bytes = toBytes(value);
        }
        BitSet bits = new BitSet();
        // Bit i comes from the byte i/8 places from the end. For bytes {0x01, 0x02}, bits 0 to 7
        // read 0x02 and set bit 1, and bits 8 to 15 read 0x01 and set bit 8. The result is {1, 8},
        // the mask 0x0102.
        for (int i = 0; i < bytes.length * 8; i++) {
            if ((bytes[bytes.length - i / 8 - 1] & (1 << (i % 8))) != 0) {
                bits.set(i);
            }
        }
        return bits;
    }

    private static byte[] hexToBytes(String text) {
        String hex = text.trim();
        if (hex.startsWith("0x") || hex.startsWith("0X")) {
            hex = hex.substring(2);
        }
        // A leading zero pads odd-length text, so "abc" reads as the bytes 0x0a and 0xbc. A
        // non-hex pair throws NumberFormatException.
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static byte[] toBytes(Object value) {
        if (value instanceof byte[]) {
            return (byte[]) value;
        }
        if (value instanceof InputStream) {
            InputStream in = (InputStream) value;
            try {
                // If the stream supports marking, it is reset after reading, so a later getter on
                // the same column can read it again. Otherwise the stream is left at its end.
                if (in.markSupported()) {
                    in.mark(Integer.MAX_VALUE);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                if (in.markSupported()) {
                    in.reset();
                }
                return out.toByteArray();
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "RowHelper: cannot read the stream of a column", e);
                // After an IOException, getString gives "" and getBitSet gives an empty set.
                return new byte[0];
            }
        }
        // Any other type contributes the UTF-8 bytes of its toString text.
        return value.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }
}
