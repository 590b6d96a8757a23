/*
 * Static helpers for org.json and Gson values: finding a key by its value, listing keys, wrapping
 * a string array, merging Gson objects or arrays, subtracting one JSONArray from another and
 * joining elements into a string. The two merge methods change their first argument and return
 * that same object.
 */
package com.calvodex.o365.server.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
	
	private static final Object NOT_FOUND = "NOT_FOUND"; //No I18N
	
	/**
	 * Returns the first matching key in the object's iteration order. When no value equals the
	 * argument it returns the string "NOT_FOUND" instead of null, so callers must compare against
	 * that string.
	 */
	public static Object getKey(JSONObject jObj,Object value){
		Iterator keys = jObj.keys();
		while(keys.hasNext()){
			String key = keys.next().toString();
			if(jObj.opt(key).equals(value)){
				return key;
			}
		}
		return NOT_FOUND;
	}
	
	/**
	 * Declared to return Object, but the result is always a JSONArray of key strings.
	 */
	public static Object keys(JSONObject jObj){
		JSONArray keysList = new JSONArray();
		Iterator keys = jObj.keys();
		while (keys.hasNext()) {
			keysList.put(keys.next().toString());
		}
		return keysList;
	}

	public static JSONArray getJSONArrFromStringArr(String[] stringArr) {
		JSONArray jArr = new JSONArray();
		for (String str : stringArr) {
			jArr.put(str);
		}
		return jArr;
	}

	/**
	 * Keys already in result take src's value: {a:1,b:2} merged with {b:3} gives {a:1,b:3}.
	 */
	public static JsonObject mergeJsonObjects(JsonObject result,
			JsonObject src) {
		Iterator<Map.Entry<String, JsonElement>> iterator = src.entrySet()
				.iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, JsonElement> entry = iterator.next();
			result.add(entry.getKey(), entry.getValue());
		}
		return result;
	}

	/**
	 * Appends every element of src after those already in result; duplicates are kept.
	 */
	public static JsonArray mergeJsonArrays(JsonArray result,
			JsonArray src) {
		for (int i = 0; i < src.size(); i++) {
			result.add(src.get(i));
		}
		return result;
	}
	
	/**
	 * Keeps the elements of a, in their order, for which hasObject reports no match in b; neither
	 * input is changed.
	 */
	public static JSONArray removeAll(JSONArray a, JSONArray b) {
		JSONArray result = new JSONArray();
		for (int i = 0; i < a.length(); i++) {
			if (!com.calvodex.ads.fw.util.JSONUtil.hasObject(b, a.opt(i))) {
				result.put(a.opt(i));
			}
		}
		return result;
	}

	/**
	 * The separator goes before every element except the first, so ["x","y",3] joined with ", "
	 * gives "x, y, 3", and an empty array gives "".
	 */
	public static String joinWithSeparator(final JSONArray src, final String separator) throws JSONException {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < src.length(); i++) {
			if (i > 0) {
				result.append(separator);
			}
			result.append(src.get(i));
		}
		return result.toString();
	}

}
