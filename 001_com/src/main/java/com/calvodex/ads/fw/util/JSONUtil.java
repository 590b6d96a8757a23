package com.calvodex.ads.fw.util;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Conversions between org.json values, request parameters, Properties and persistence rows.
 */
public class JSONUtil {
	private static Logger out = Logger.getLogger("ADSLogger");

	/**
	 * The request parameters as an object: a parameter of one value as its text, one of several
	 * values as an array of them.
	 */
	public static JSONObject convertRequestToJSON(HttpServletRequest request) {
		JSONObject json = new JSONObject();
		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			String[] values = request.getParameterValues(name);
			if (values == null) {
				continue;
			}
			if (values.length == 1) {
				json.put(name, values[0]);
			} else {
				json.put(name, new JSONArray(values));
			}
		}
		return json;
	}

	public static String[] getStringArray(JSONArray array) {
		if (array == null) {
			return new String[0];
		}
		String[] result = new String[array.length()];
		for (int i = 0; i < array.length(); i++) {
			Object value = array.opt(i);
			result[i] = value == null || JSONObject.NULL.equals(value) ? null : value.toString();
		}
		return result;
	}

	public static Object[] toArray(JSONArray array) {
		return getStringArray(array);
	}

	/**
	 * The first row of the table in the data object (times as epoch milliseconds, null columns
	 * left out), or an empty object when it has none.
	 */
	public static JSONObject getTableFirstRowAsJSON(DataObject dataObject, String tableName) {
		return getTableFirstRowInJSON(dataObject, tableName, new JSONObject());
	}

	/**
	 * Puts the columns of the table's first row into the given object and returns it.
	 */
	public static JSONObject getTableFirstRowInJSON(DataObject dataObject, String tableName, JSONObject json) {
		if (json == null) {
			json = new JSONObject();
		}
		if (dataObject == null || !dataObject.containsTable(tableName)) {
			return json;
		}
		try {
			Row row = dataObject.getFirstRow(tableName);
			if (row != null) {
				JSONObject rowJSON = getRowAsJSON(row);
				for (String key : rowJSON.keySet()) {
					json.put(key, rowJSON.get(key));
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, "JSONUtil: cannot read the rows of " + tableName, e);
		}
		return json;
	}

	/**
	 * The first row of the table that matches the criteria, read from the database, or an empty
	 * object.
	 */
	public static JSONObject getTableFirstRowASJSON(String tableName, Criteria criteria) {
		try {
			return getTableFirstRowAsJSON(DataAccess.get(tableName, criteria), tableName);
		} catch (Exception e) {
			out.log(Level.INFO, "JSONUtil: cannot read " + tableName, e);
			return new JSONObject();
		}
	}

	/**
	 * The row's columns under their names in capitals, as the ads framework's readers look them
	 * up (Row.getAsJSON answers them in lower case).
	 */
	public static JSONObject getRowAsJSON(Row row) {
		JSONObject rowJSON = row.getAsJSON();
		JSONObject json = new JSONObject();
		for (String key : rowJSON.keySet()) {
			json.put(key.toUpperCase(Locale.ENGLISH), rowJSON.get(key));
		}
		return json;
	}

	/**
	 * Every row of the table, in the data object's order.
	 */
	public static JSONArray getTableDataAsJSON(DataObject dataObject, String tableName) {
		JSONArray rows = new JSONArray();
		if (dataObject == null || !dataObject.containsTable(tableName)) {
			return rows;
		}
		try {
			Iterator<Row> it = dataObject.getRows(tableName);
			while (it.hasNext()) {
				rows.put(getRowAsJSON(it.next()));
			}
		} catch (Exception e) {
			out.log(Level.INFO, "JSONUtil: cannot read the rows of " + tableName, e);
		}
		return rows;
	}

	/**
	 * Every row of the table, keyed by the text of its keyColumn value (a later row of the same
	 * key wins).
	 */
	public static JSONObject getTableDataAsJSON(DataObject dataObject, String tableName, String keyColumn) {
		JSONObject rows = new JSONObject();
		if (dataObject == null || !dataObject.containsTable(tableName)) {
			return rows;
		}
		try {
			Iterator<Row> it = dataObject.getRows(tableName);
			while (it.hasNext()) {
				Row row = it.next();
				Object key = row.get(keyColumn);
				if (key != null) {
					rows.put(key.toString(), getRowAsJSON(row));
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, "JSONUtil: cannot read the rows of " + tableName, e);
		}
		return rows;
	}

	/**
	 * The entries of params whose keys are columns of the table (compared without case), under
	 * the column's own name.
	 */
	public static JSONObject getTableParamsfromJSON(String tableName, JSONObject params) {
		JSONObject tableParams = new JSONObject();
		TableDefinition definition;
		try {
			definition = MetaDataUtil.getTableDefinitionByName(tableName);
		} catch (Exception e) {
			out.log(Level.INFO, "JSONUtil: no definition of " + tableName, e);
			return tableParams;
		}
		if (definition == null || params == null) {
			return tableParams;
		}
		for (String column : definition.getColumnNames()) {
			for (String key : params.keySet()) {
				if (key.equalsIgnoreCase(column)) {
					tableParams.put(column, params.get(key));
					break;
				}
			}
		}
		return tableParams;
	}

	public static Properties getProperties(JSONObject json) {
		Properties properties = new Properties();
		if (json == null) {
			return properties;
		}
		for (String key : json.keySet()) {
			Object value = json.opt(key);
			if (value != null && !JSONObject.NULL.equals(value)) {
				properties.setProperty(key, value.toString());
			}
		}
		return properties;
	}

	public static JSONObject getJSONObject(Properties properties) {
		JSONObject json = new JSONObject();
		if (properties == null) {
			return json;
		}
		for (String name : properties.stringPropertyNames()) {
			json.put(name, properties.getProperty(name));
		}
		return json;
	}

	public static String getJSONString(ArrayList list) {
		return new JSONArray((Collection) list).toString();
	}

	public static String getJSONString(Properties properties) {
		return getJSONObject(properties).toString();
	}

	public static String[] getJSONKeys(JSONObject json) {
		return json.keySet().toArray(new String[0]);
	}

	public static JSONArray getJSONArray(ArrayList list) {
		return new JSONArray((Collection) list);
	}

	/**
	 * Appends the elements of second to first and returns first.
	 */
	public static JSONArray concatJSONArray(JSONArray first, JSONArray second) {
		if (second != null) {
			for (int i = 0; i < second.length(); i++) {
				first.put(second.opt(i));
			}
		}
		return first;
	}

	/**
	 * True when the array holds a value equal to the given one (numbers by value, anything else
	 * by its text).
	 */
	public static boolean hasObject(JSONArray array, Object value) {
		if (array == null) {
			return false;
		}
		for (int i = 0; i < array.length(); i++) {
			if (sameValue(array.opt(i), value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The first object of the array whose key holds the given value (compared as hasObject does),
	 * or null.
	 */
	public static JSONObject getJSONObject(JSONArray array, String key, Object value) {
		if (array == null) {
			return null;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject element = array.optJSONObject(i);
			if (element != null && element.has(key) && sameValue(element.opt(key), value)) {
				return element;
			}
		}
		return null;
	}

	/**
	 * A new array of the objects sorted by the value under key, descending (numbers by value, other
	 * values by text; objects without the key last), e.g. the newest backup first.
	 */
	public static JSONArray sortJSONArray(JSONArray array, String key) {
		List<JSONObject> elements = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			elements.add(array.getJSONObject(i));
		}
		elements.sort((a, b) -> compareValues(b.opt(key), a.opt(key)));
		return new JSONArray(elements);
	}

	/**
	 * The values of an object keyed by order (e.g. by priority id), as an array in ascending key
	 * order.
	 */
	public static JSONArray sortJSONArray(JSONObject json) {
		List<String> keys = new ArrayList<String>(json.keySet());
		keys.sort(JSONUtil::compareValues);
		JSONArray sorted = new JSONArray();
		for (String key : keys) {
			sorted.put(json.get(key));
		}
		return sorted;
	}

	private static int compareValues(Object a, Object b) {
		if (a == null || JSONObject.NULL.equals(a)) {
			return b == null || JSONObject.NULL.equals(b) ? 0 : -1;
		}
		if (b == null || JSONObject.NULL.equals(b)) {
			return 1;
		}
		Double da = asNumber(a);
		Double db = asNumber(b);
		if (da != null && db != null) {
			return Double.compare(da, db);
		}
		return a.toString().compareTo(b.toString());
	}

	private static Double asNumber(Object value) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		try {
			return Double.valueOf(value.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static boolean sameValue(Object a, Object b) {
		if (a == null || JSONObject.NULL.equals(a)) {
			return b == null || JSONObject.NULL.equals(b);
		}
		if (b == null) {
			return false;
		}
		if (a instanceof Number && b instanceof Number) {
			return ((Number) a).doubleValue() == ((Number) b).doubleValue();
		}
		try {
			return a.equals(b) || a.toString().equals(b.toString());
		} catch (RuntimeException e) {
			out.log(Level.FINE, "JSONUtil: values not comparable", e);
			return false;
		}
	}
}
