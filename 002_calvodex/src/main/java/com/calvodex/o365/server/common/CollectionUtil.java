package com.calvodex.o365.server.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Conversions between org.json arrays and java.util collections.
 */
public class CollectionUtil {

    /**
     * The elements of the array, in order, as they stand (JSONObject.NULL becomes null).
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> jsonArrayToList(JSONArray array) {
        List<T> list = new ArrayList<>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            list.add((T) plain(array.opt(i)));
        }
        return list;
    }

    /**
     * The elements of the array as Long values (numbers and numeric strings); others are skipped.
     */
    public static List<Long> getJSONToLongArray(JSONArray array) {
        List<Long> list = new ArrayList<>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            Long value = toLong(array.opt(i));
            if (value != null) {
                list.add(value);
            }
        }
        return list;
    }

    /**
     * The elements of the array, whole numbers as Long (so that they match Long ids).
     */
    @SuppressWarnings("unchecked")
    public static <T> HashSet<T> jsonArrayToHashSet(JSONArray array) {
        HashSet<T> set = new HashSet<>();
        if (array == null) {
            return set;
        }
        for (int i = 0; i < array.length(); i++) {
            set.add((T) normalize(array.opt(i)));
        }
        return set;
    }

    /**
     * The value under the key of each object of the array, whole numbers as Long.
     */
    @SuppressWarnings("unchecked")
    public static <T> HashSet<T> toHashSet(JSONArray array, String key) {
        HashSet<T> set = new HashSet<>();
        if (array == null) {
            return set;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null && object.has(key)) {
                set.add((T) normalize(object.opt(key)));
            }
        }
        return set;
    }

    public static JSONArray hashsetToJSONArray(Collection<?> set) {
        JSONArray array = new JSONArray();
        if (set != null) {
            for (Object value : set) {
                array.put(value);
            }
        }
        return array;
    }

    public static JSONArray listToJsonArray(List<?> list) {
        return hashsetToJSONArray(list);
    }

    /**
     * The elements of the array as an Object array.
     */
    public static Object[] toArray(JSONArray array) {
        return jsonArrayToList(array).toArray();
    }

    /**
     * The value under the key of each object of the array, as an Object array.
     */
    public static Object[] toArray(JSONArray array, String key) {
        List<Object> values = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object != null && object.has(key)) {
                    values.add(plain(object.opt(key)));
                }
            }
        }
        return values.toArray();
    }

    /**
     * The elements of the list that the set also holds, in the order of the list.
     */
    public static <T> List<T> intersection(List<T> list, Set<?> set) {
        List<T> common = new ArrayList<>();
        if (list == null || set == null) {
            return common;
        }
        for (T value : list) {
            if (set.contains(value)) {
                common.add(value);
            }
        }
        return common;
    }

    private static Object plain(Object value) {
        return JSONObject.NULL.equals(value) ? null : value;
    }

    private static Object normalize(Object value) {
        value = plain(value);
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        return value;
    }

    private static Long toLong(Object value) {
        value = plain(value);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
