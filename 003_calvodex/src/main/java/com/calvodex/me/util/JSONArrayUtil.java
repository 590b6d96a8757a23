package com.calvodex.me.util;

import com.calvodex.ads.fw.util.JSONUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Conversions between org.json arrays and Java arrays and lists.
 */
public class JSONArrayUtil {

    public static String[] toStringArray(JSONArray array) {
        return JSONUtil.getStringArray(array);
    }

    /**
     * The elements as they stand in the array; a JSON null becomes null.
     */
    public static ArrayList toArrayList(JSONArray array) {
        ArrayList<Object> list = new ArrayList<Object>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            Object value = array.opt(i);
            list.add(JSONObject.NULL.equals(value) ? null : value);
        }
        return list;
    }

    /**
     * The elements read as ints (numbers or numeric strings), e.g. attribute ids.
     */
    public static ArrayList<Integer> jsonArrayToArrayList(JSONArray array) {
        return toIntArrayList(array);
    }

    public static ArrayList<Integer> toIntArrayList(JSONArray array) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getInt(i));
        }
        return list;
    }

    public static ArrayList<Long> toLongArrayList(JSONArray array) {
        ArrayList<Long> list = new ArrayList<Long>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getLong(i));
        }
        return list;
    }

    public static Long[] toLongArray(JSONArray array) {
        ArrayList<Long> list = toLongArrayList(array);
        return list.toArray(new Long[list.size()]);
    }

    public static int[] toIntArray(JSONArray array) {
        if (array == null) {
            return new int[0];
        }
        int[] result = new int[array.length()];
        for (int i = 0; i < array.length(); i++) {
            result[i] = array.getInt(i);
        }
        return result;
    }

    /**
     * Each int is one byte value (0..255 or -128..127), as byteToJsonArray writes them.
     */
    public static byte[] intArrayToByteArray(int[] values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /**
     * One element per byte, as an unsigned value 0..255.
     */
    public static JSONArray byteToJsonArray(byte[] bytes) {
        JSONArray array = new JSONArray();
        if (bytes == null) {
            return array;
        }
        for (byte b : bytes) {
            array.put(b & 0xff);
        }
        return array;
    }

    public static JSONArray arrayToJsonArray(Long[] values) {
        JSONArray array = new JSONArray();
        if (values == null) {
            return array;
        }
        for (Long value : values) {
            array.put(value == null ? JSONObject.NULL : value);
        }
        return array;
    }

    /**
     * A new array with the elements of first then of second; neither argument is changed.
     */
    public static JSONArray merge(JSONArray first, JSONArray second) {
        JSONArray result = new JSONArray();
        mergeToFirst(result, first);
        mergeToFirst(result, second);
        return result;
    }

    /**
     * Appends the elements of second to first and returns first.
     */
    public static JSONArray mergeToFirst(JSONArray first, JSONArray second) {
        return JSONUtil.concatJSONArray(first, second);
    }

    /**
     * A new array without the element at index; the argument is not changed.
     */
    public static JSONArray remove(JSONArray array, int index) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            if (i != index) {
                result.put(array.opt(i));
            }
        }
        return result;
    }
}
