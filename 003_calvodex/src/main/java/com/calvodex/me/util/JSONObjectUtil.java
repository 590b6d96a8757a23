package com.calvodex.me.util;

import com.calvodex.ads.fw.util.JSONUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers on org.json objects, and JSON text to and from Java objects (through Gson).
 */
public class JSONObjectUtil {

    private static final Gson GSON = new Gson();

    /**
     * A new object with the entries of first, then those of second (second wins on a shared key).
     * A null argument adds nothing.
     */
    public static JSONObject merge(JSONObject first, JSONObject second) {
        JSONObject result = new JSONObject();
        for (JSONObject source : new JSONObject[] {first, second}) {
            if (source == null) {
                continue;
            }
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                result.put(key, source.opt(key));
            }
        }
        return result;
    }

    /**
     * The value under key, or null when the key is absent or holds JSON null.
     */
    public static Object getValue(JSONObject object, String key) {
        Object value = object.opt(key);
        return JSONObject.NULL.equals(value) ? null : value;
    }

    /**
     * The object as a HashMap; nested objects become HashMaps and arrays ArrayLists.
     */
    public static HashMap<String, Object> toHashMap(JSONObject object) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        if (object == null) {
            return map;
        }
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toJava(object.opt(key)));
        }
        return map;
    }

    private static Object toJava(Object value) {
        if (value instanceof JSONObject) {
            return toHashMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.opt(i)));
            }
            return list;
        }
        return JSONObject.NULL.equals(value) ? null : value;
    }

    /**
     * Reads JSON text into an object of the given class (numbers in untyped lists and maps read as
     * Double).
     */
    public static <T> T getObjectFromJsonString(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public static String toJsonString(JSONObject object) {
        return object == null ? null : object.toString();
    }

    public static String toJsonString(Properties properties) {
        return properties == null ? null : JSONUtil.getJSONString(properties);
    }

    /**
     * The list as JSON text, each element written field by field.
     */
    public static String toJsonString(ArrayList<?> list) {
        return GSON.toJson(list);
    }
}
