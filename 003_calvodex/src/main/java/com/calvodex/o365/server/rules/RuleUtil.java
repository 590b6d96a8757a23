/*
 * Loads rule definitions from persistence and converts them between Rule and Condition objects,
 * filter JSON for the client, and writable data rows. A rule is one rule row linked to ordered
 * conditions, and each condition has its stored values. getRule builds a Rule from one fetch
 * across the four rule tables, and the by-name, by-id and JSON accessors all go through it.
 * convertRuleToFilter and updateFilterToRuleDO work in opposite directions on a caller-supplied
 * DataObject using the same filter key names. The first reads conditions in CONDITION_INDEX order,
 * and the second writes them with indexes counted from 1. Neither of these two queries or saves
 * anything itself, so the caller loads and persists the DataObject.
 */
package com.calvodex.o365.server.rules;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers and no fields, so its methods can be called in any order.
 */
public class RuleUtil {

    /**
     * Fetches the rule with its conditions and values in one get call, then turns each
     * O365RuleConditions link row into a Condition added to the Rule. Returns null when neither
     * key is given or nothing matches.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static Rule getRule(String ruleName, Long ruleId) throws DataAccessException {
        Criteria c = null;
        // A non-null ruleId wins over ruleName when both are passed, and with both null no query
        // is made.
        if (ruleId != null) {
            c = new Criteria(Column.getColumn("O365Rules", "RULE_ID"), ruleId, QueryConstants.EQUAL);
        } else if (ruleName != null) {
            c = new Criteria(Column.getColumn("O365Rules", "RULE_NAME"), ruleName, QueryConstants.EQUAL);
        } else {
            return null;
        }
        List<String> tables = new ArrayList<>();
        List<String> optionalTables = new ArrayList<>();
        tables.add("O365Rules");
        tables.add("O365Conditions");
        tables.add("O365RuleConditions");
        tables.add("O365ConditionValues");
        optionalTables.add("O365ConditionValues");
        DataObject dO = CommonUtil.getPersistenceLite().get(tables, optionalTables, c);
        Rule rule = null;
        if (!dO.isEmpty()) {
            // Only the first O365Rules row supplies the rule's name, pattern and error message.
            Row r = dO.getFirstRow("O365Rules");
            rule = new Rule((String) r.get("RULE_NAME"));
            rule.setRulePattern((String) r.get("RULE_CONDITION_INDEX_PATTERN"));
            rule.setErrorMsg((String) r.get("ERROR_MSG"));
            rule.setRb(HDTAuthHandler.getDefaultADSResourceBundle());
            Iterator<Row> rows = dO.getRows("O365RuleConditions");
            while (rows.hasNext()) {
                Row cRow = rows.next();
                // Each link row is resolved to its condition by CONDITION_ID, and that condition's
                // id then selects its stored values.
                Row cRow1 = dO.getRow("O365Conditions", new Criteria(Column.getColumn("O365Conditions", "CONDITION_ID"), cRow.get("CONDITION_ID"), QueryConstants.EQUAL));
                Iterator<Row> vals = dO.getRows("O365ConditionValues", new Criteria(Column.getColumn("O365ConditionValues", "CONDITION_ID"), cRow1.get("CONDITION_ID"), QueryConstants.EQUAL));
                ArrayList<Object> values = new ArrayList<Object>();
                while (vals.hasNext()) {
                    Row v = vals.next();
                    values.add(v.get("CONDITION_VALUE"));
                }
                // An unnamed condition takes its index as its field name, so an unnamed condition
                // at index 2 gets field "2".
                String field = cRow1.get("CONDITION_NAME") != null ? (String) cRow1.get("CONDITION_NAME") : String.valueOf(cRow.get("CONDITION_INDEX"));
                // The condition's own ERROR_MSG wins, then the link row's, else null.
                String errorMsg = cRow1.get("ERROR_MSG") != null ? (String) cRow1.get("ERROR_MSG") : cRow.get("ERROR_MSG") != null ? String.valueOf(cRow.get("ERROR_MSG")) : null;
                // No values gives null, one value gives that value itself, and values a and b give
                // the list [a, b] with multiValue set true.
                Object v = values.isEmpty() ? null : values.size() > 1 ? values : values.get(0);
                // CONDITION_OPERATOR is read as a Long and narrowed to int, while DATA_TYPE below
                // is read directly as an Integer.
                Integer operator = ((Long) cRow1.get("CONDITION_OPERATOR")).intValue();
                Condition condition = new Condition(String.valueOf(cRow.get("CONDITION_INDEX")), field, operator, v, errorMsg);
                condition.setMultiValue(values.size() > 1);
                condition.setFilterCondition((Boolean) cRow.get("CONDITION_AND"));
                // The table name is copied only when a column name is present.
                if (cRow1.get("COLUMN_NAME") != null) {
                    condition.setColumnName((String) cRow1.get("COLUMN_NAME"));
                    condition.setTableName((String) cRow1.get("TABLE_NAME"));
                }
                condition.setDataType((Integer) cRow1.get("DATA_TYPE"));
                rule.addCondition(condition);
            }
        }
        return rule;
    }

    /**
     * Passes a null id so getRule matches on RULE_NAME, and returns null when no rule has that
     * name.
     */
    public static Rule getRuleByName(String ruleName) throws DataAccessException, JSONException {
        return getRule(ruleName, null);

    }

    /**
     * Matches on RULE_ID alone and returns null when no such rule exists.
     */
    public static Rule getRuleById(Long ruleId) throws DataAccessException, JSONException {
        return getRule(null, ruleId);

    }

    public static Rule stringToRule(String ruleString) {
        return null;

    }

    public static String ruleToString(Rule rule) {
        return rule.toString();
    }

    /**
     * Builds the client filter JSON, with PATTERN and a FILTERS array, from a DataObject that
     * already holds the rule tables. When hashMap is given, dObj must also hold the column
     * metadata table it names.
     */
    @SuppressWarnings("rawtypes")
    public static JSONObject convertRuleToFilter(DataObject dObj, HashMap hashMap, ADSResourceBundle rb) throws JSONException, DataAccessException {
        // Ascending sort on CONDITION_INDEX makes FILTERS follow condition order, which matches
        // the 1-based indexes written by updateFilterToRuleDO.
        dObj.sortRows("O365RuleConditions", new SortColumn[] { new SortColumn(Column.getColumn("O365RuleConditions", "CONDITION_INDEX"), true) });
        Iterator<Row> conditions = dObj.getRows("O365RuleConditions");
        JSONObject rule = new JSONObject();
        Row r = dObj.getFirstRow("O365Rules");
        rule.put("PATTERN", r.get("RULE_CONDITION_INDEX_PATTERN"));
        JSONArray filters = new JSONArray();
        while (conditions.hasNext()) {
            Row indexRow = conditions.next();
            Row condition = dObj.getRow("O365Conditions", new Criteria(Column.getColumn("O365Conditions", "CONDITION_ID"), indexRow.get("CONDITION_ID"), QueryConstants.EQUAL));
            JSONObject filter = new JSONObject();
            filter.put("COLUMN_NAME", condition.get("COLUMN_NAME"));
            filter.put("TABLE_NAME", condition.get("TABLE_NAME"));
            filter.put("ATTRIBUTE", condition.get("CONDITION_NAME"));
            filter.put("QUERY_CONSTANT", condition.get("CONDITION_OPERATOR"));
            // COLUMN_TYPE starts as the condition's DATA_TYPE and is replaced below by the
            // metadata type when hashMap is given.
            filter.put("COLUMN_TYPE", condition.get("DATA_TYPE"));

            // hashMap names the metadata table (TABLE_NAME), its column-name and table-name
            // columns (COLUMN_NAME, COLUMN_TABLE_NAME) and its type column (TYPE_COLUMN). The
            // matching row is the one whose values equal this condition's column and table.
            if (hashMap != null) {
                Criteria col = new Criteria(Column.getColumn((String) hashMap.get("TABLE_NAME"), (String) hashMap.get("COLUMN_NAME")), condition.get("COLUMN_NAME"), QueryConstants.EQUAL);
                col = col.and(new Criteria(Column.getColumn((String) hashMap.get("TABLE_NAME"), (String) hashMap.get("COLUMN_TABLE_NAME")), condition.get("TABLE_NAME"), QueryConstants.EQUAL));

                Row column = dObj.getRow((String) hashMap.get("TABLE_NAME"), col);
                // COLUMN_DISPLAY_NAME holds a resource key, which is resolved to text through rb.
                filter.put("COLUMN_DISPLAY_NAME", rb.getString((String) column.get("COLUMN_DISPLAY_NAME")));

                filter.put("COLUMN_TYPE", column.get((String) hashMap.get("TYPE_COLUMN")));

                filter.put("COLUMN_ID", column.get("COLUMN_ID"));
            }
            Iterator<Row> values = dObj.getRows("O365ConditionValues", new Criteria(Column.getColumn("O365ConditionValues", "CONDITION_ID"), condition.get("CONDITION_ID"), QueryConstants.EQUAL));
            Object value = null;
            boolean isInit = true, multi = false;
            // Values of these operator/data type combinations are stored as JSON in EXTENDED_PROPERTIES
            boolean isJson = (condition.get("CONDITION_OPERATOR").equals(20L) || ((condition.get("DATA_TYPE").equals(2504))
                    && (condition.get("CONDITION_OPERATOR").equals(8L) || condition.get("CONDITION_OPERATOR").equals(9L))));

            // Builds the value from the condition's value rows: none leaves null, one gives a
            // scalar or JSONObject, and rows x, y, z give the JSONArray ["x","y","z"].
            if (values.hasNext()) {
                do {
                    Row valueRow = values.next();
                    if (isInit) {
                        // The first row sets value directly, taking the parsed JSONObject from
                        // EXTENDED_PROPERTIES when isJson is set.
                        value = isJson ? (new JSONObject((String) valueRow.get("EXTENDED_PROPERTIES"))) : valueRow.get("CONDITION_VALUE");
                    } else if (!multi) {
                        JSONArray val = new JSONArray();
                        val.put(value);
                        val.put(isJson ? new JSONObject((String) valueRow.get("EXTENDED_PROPERTIES")) : valueRow.get("CONDITION_VALUE"));
                        value = val;
                        multi = true;
                    } else {
                        ((JSONArray) value).put(isJson ? new JSONObject((String) valueRow.get("EXTENDED_PROPERTIES")) : valueRow.get("CONDITION_VALUE"));
                    }
                    isInit = false;
                } while (values.hasNext());
            }
            // COLUMN_TYPE is read back from the filter, so a metadata type wins when one was put.
            // Going through toString lets a Long, Integer or String all parse.
            ColumnDataType columnDataType = ColumnDataType.getColumnDataType(Integer.parseInt(filter.get("COLUMN_TYPE").toString()));
            // Type codes from 4000 up to 4999 are handled as date values.
            if (columnDataType.getColumnDataType() >= 4000 && columnDataType.getColumnDataType() < 5000) {
                Operator operator = Operator.getOperator(Integer.parseInt(condition.get("CONDITION_OPERATOR").toString()));
                // A greater-than or less-than comparison has one bound, so the same value is put
                // as both START_DATE and END_DATE.
                if (operator.equals(Operator.GREATER_THAN) || operator.equals(Operator.LESS_THAN)) {
                    filter.put("START_DATE", value);
                    filter.put("END_DATE", value);
                } else {
                    // Other operators keep a JSON text with both dates. Because opt gives null for
                    // a missing RELATIVE_TIME_PERIOD and org.json put with null removes the key,
                    // that key is left out.
                    JSONObject dateTime = new JSONObject(value.toString());
                    filter.put("START_DATE", dateTime.get("START_DATE"));
                    filter.put("END_DATE", dateTime.get("END_DATE"));
                    filter.put("RELATIVE_TIME_PERIOD", dateTime.opt("RELATIVE_TIME_PERIOD"));
                }
            }
            filter.put("FILTER_VALUE", value);
            // The boolean CONDITION_AND is sent as 1 for true and 0 for false.
            filter.put("FILTER_CONDITION", (Boolean) indexRow.get("CONDITION_AND") ? 1 : 0);
            filters.put(filter);
        }
        rule.put("FILTERS", filters);
        return rule;
    }

    /**
     * Writes a rule and its filter conditions into dObj from client JSON and returns dObj without
     * saving it. The conditions array replaces the rule's existing conditions.
     */
    @SuppressWarnings("rawtypes")
    public static DataObject updateFilterToRuleDO(JSONObject profileDetails, JSONArray conditionsArray, DataObject dObj) throws DataAccessException, JSONException {
        // With no DataObject a fresh writable one is used, so the rule row below is created new.
        if (dObj == null) {
            dObj = new WritableDataObject();
        }
        dObj.getRows("O365RuleConditions");
        Iterator<Row> conditions = dObj.getRows("O365Conditions");

        // An existing rule row is reused and updated, which keeps its RULE_ID for the link rows
        // written later.
        Row rule = dObj.getRow("O365Rules");
        boolean newRule = false;
        if (rule == null) {
            rule = new Row("O365Rules");
            newRule = true;
        }
        rule.set("RULE_NAME", profileDetails.getString("RULE_NAME"));
        // The display name defaults to RULE_NAME, the description to an empty string and the
        // pattern to "test".
        rule.set("RULE_DISPLAY_NAME", profileDetails.optString("RULE_DISPLAY_NAME", profileDetails.getString("RULE_NAME")));
        rule.set("RULE_DESCRIPTION", profileDetails.optString("RULE_DESCRIPTION"));
        rule.set("RULE_CONDITION_INDEX_PATTERN", profileDetails.optString("CRITERIA_PATTERN", "test"));
        if (newRule) {
            dObj.addRow(rule);
        } else {
            dObj.updateRow(rule);
        }
        // Every existing O365Conditions row is removed through the iterator before the array's
        // conditions are added.
        while (conditions.hasNext()) {
            conditions.next();
            conditions.remove();
        }
        for (int i = 0; i < conditionsArray.length(); i++) {
            JSONObject o = conditionsArray.getJSONObject(i);

            Row conditionRow = null;

            boolean newCondition = false;

            // Each array entry gets a new condition row.
            conditionRow = new Row("O365Conditions");
            newCondition = true;

            conditionRow.set("CONDITION_OPERATOR", o.get("QUERY_CONSTANT"));
            // isNull is true for both a missing and a JSON-null ATTRIBUTE, and either case falls
            // back to COLUMN_NAME.
            conditionRow.set("CONDITION_NAME", o.isNull("ATTRIBUTE") ? o.getString("COLUMN_NAME") : o.optString("ATTRIBUTE"));
            conditionRow.set("COLUMN_NAME", o.opt("COLUMN_NAME"));
            conditionRow.set("TABLE_NAME", o.opt("TABLE_NAME"));
            conditionRow.set("DATA_TYPE", o.opt("COLUMN_TYPE"));
            if (newCondition) {
                dObj.addRow(conditionRow);
            } else {
                dObj.updateRow(conditionRow);
            }

            // FILTER_VALUE comes in three shapes: an array gives one value row per element, an
            // object gives one row with extended properties, and anything else gives one plain or
            // date row.
            if (o.opt("FILTER_VALUE") instanceof JSONArray) {
                JSONArray vals = o.getJSONArray("FILTER_VALUE");
                // Value rows already carrying this condition's id are reused in order, and array
                // elements beyond them add new rows.
                Iterator<Row> conditionValues = dObj.getRows("O365ConditionValues", new Criteria(Column.getColumn("O365ConditionValues", "CONDITION_ID"), conditionRow.get("CONDITION_ID"), QueryConstants.EQUAL));
                for (int j = 0; j < vals.length(); j++) {
                    Row cValue = null;
                    boolean newValue = false;
                    if (conditionValues.hasNext()) {
                        cValue = conditionValues.next();
                    } else {
                        newValue = true;
                        cValue = new Row("O365ConditionValues");
                    }

                    cValue.set("CONDITION_ID", conditionRow.get("CONDITION_ID"));
                    // An object element is stored whole in EXTENDED_PROPERTIES, and its
                    // CONDITION_VALUE key becomes the plain value.
                    if (vals.get(j) instanceof JSONObject) {
                        cValue.set("EXTENDED_PROPERTIES", vals.get(j));
                        cValue.set("CONDITION_VALUE", vals.getJSONObject(j).get("CONDITION_VALUE"));
                    } else {
                        cValue.set("CONDITION_VALUE", vals.get(j));
                    }
                    if (newValue) {
                        cValue.set("CONDITION_VALUE_TYPE", 1);
                        dObj.addRow(cValue);
                    } else {
                        dObj.updateRow(cValue);
                    }
                }
            } else if (o.opt("FILTER_VALUE") instanceof JSONObject) {
                // A single object is stored whole in EXTENDED_PROPERTIES, with its CONDITION_VALUE
                // key copied out as the plain value.
                Row cValue = dObj.getRow("O365ConditionValues", new Criteria(Column.getColumn("O365ConditionValues", "CONDITION_ID"), conditionRow.get("CONDITION_ID"), QueryConstants.EQUAL));
                boolean newValue = false;
                if (cValue == null) {
                    cValue = new Row("O365ConditionValues");
                    newValue = true;
                }
                cValue.set("CONDITION_ID", conditionRow.get("CONDITION_ID"));
                cValue.set("EXTENDED_PROPERTIES", o.get("FILTER_VALUE"));
                cValue.set("CONDITION_VALUE", o.getJSONObject("FILTER_VALUE").get("CONDITION_VALUE"));
                cValue.set("CONDITION_VALUE_TYPE", 1L);
                if (newValue) {
                    dObj.addRow(cValue);
                } else {
                    dObj.updateRow(cValue);
                }
            } else {
                // Reuses this condition's value row if one exists, otherwise adds one.
                Row cValue = dObj.getRow("O365ConditionValues", new Criteria(Column.getColumn("O365ConditionValues", "CONDITION_ID"), conditionRow.get("CONDITION_ID"), QueryConstants.EQUAL));
                boolean newValue = false;
                if (cValue == null) {
                    cValue = new Row("O365ConditionValues");
                    newValue = true;
                }
                cValue.set("CONDITION_ID", conditionRow.get("CONDITION_ID"));
                // optLong gives 0 when COLUMN_TYPE is missing, so such entries take the plain
                // branch. Codes at or above the DATETIME code read the DATE_TIME object instead of
                // FILTER_VALUE.
                if (o.optLong("COLUMN_TYPE") >= ColumnDataType.DATETIME.getColumnDataType()) {
                    // For greater-than or less-than only START_DATE becomes the value, while other
                    // operators store the whole DATE_TIME object. EXTENDED_PROPERTIES keeps the
                    // full object either way.
                    if (o.getInt("QUERY_CONSTANT") == Operator.GREATER_THAN.getOperator() || o.getInt("QUERY_CONSTANT") == Operator.LESS_THAN.getOperator()) {
                        cValue.set("CONDITION_VALUE", o.getJSONObject("DATE_TIME").get("START_DATE"));
                    } else {
                        cValue.set("CONDITION_VALUE", o.get("DATE_TIME"));
                    }
                    cValue.set("EXTENDED_PROPERTIES", o.get("DATE_TIME"));
                } else {
                    // A missing FILTER_VALUE key stores the text "null".
                    cValue.set("CONDITION_VALUE", o.has("FILTER_VALUE") ? o.get("FILTER_VALUE") : "null");
                }
                cValue.set("CONDITION_VALUE_TYPE", 1L);
                if (newValue) {
                    dObj.addRow(cValue);
                } else {
                    dObj.updateRow(cValue);
                }
            }
            // The link row ties the condition to the rule and records its position and its and/or
            // flag.
            Row rCon = new Row("O365RuleConditions");
            rCon.set("RULE_ID", rule.get("RULE_ID"));
            rCon.set("CONDITION_ID", conditionRow.get("CONDITION_ID"));
            // Positions count from 1, so the first array entry gets CONDITION_INDEX 1.
            rCon.set("CONDITION_INDEX", i + 1);
            rCon.set("CONDITION_AND", o.get("FILTER_CONDITION"));
            dObj.addRow(rCon);
        }
        return dObj;
    }

    /**
     * Lists every rule with RULE_TYPE 1 as a JSON option for the client, giving one option per
     * linked condition.
     */
    @SuppressWarnings("rawtypes")
    public static JSONArray getDefaultRegexPatterns(ADSResourceBundle rb) throws DataAccessException, JSONException {
        List<String> tables = new ArrayList<>();
        tables.add("O365Rules");
        tables.add("O365RuleConditions");
        tables.add("O365Conditions");
        tables.add("O365ConditionValues");

        JSONArray patterns = new JSONArray();

        Criteria c = new Criteria(Column.getColumn("O365Rules", "RULE_TYPE"), 1, QueryConstants.EQUAL);
        DataObject dO = CommonUtil.getPersistenceLite().get(tables, c);
        // Rules are sorted ascending by RULE_NAME, so options come out in name order.
        dO.sortRows("O365Rules", new SortColumn[] { new SortColumn(Column.getColumn("O365Rules", "RULE_NAME"), true) });
        if (!dO.isEmpty()) {
            Iterator<Row> rows = dO.getRows("O365Rules");
            while (rows.hasNext()) {
                Row rule = rows.next();
                Iterator<Row> conditions = dO.getRows("O365RuleConditions", new Criteria(Column.getColumn("O365RuleConditions", "RULE_ID"), rule.get("RULE_ID"), QueryConstants.EQUAL));
                // A rule with two linked conditions yields two options, differing only in
                // CONDITION_ID.
                while (conditions.hasNext()) {
                    Row ruleCond = conditions.next();
                    JSONObject o = new JSONObject();
                    // CLIENT_VALUE and DISPLAY_NAME carry the same localized display name, and
                    // SERVER_VALUE and columnValue both carry the raw RULE_NAME.
                    o.put("CLIENT_VALUE", rb.getString((String) rule.get("RULE_DISPLAY_NAME")));
                    o.put("DISPLAY_NAME", rb.getString((String) rule.get("RULE_DISPLAY_NAME")));
                    o.put("DESCRIPTION", rb.getString((String) rule.get("RULE_DESCRIPTION")));
                    o.put("CONDITION_ID", ruleCond.get("CONDITION_ID"));
                    o.put("SERVER_VALUE", rule.get("RULE_NAME"));
                    o.put("columnValue", rule.get("RULE_NAME"));
                    patterns.put(o);
                }
            }
        }
        return patterns;
    }

    /**
     * Builds a standalone Condition from one condition row and its values, and returns null when
     * no row has that id.
     */
    public static Condition getConditionById(Long conditionId) throws DataAccessException, JSONException {
        List<String> tables = new ArrayList<>();
        tables.add("O365Conditions");
        tables.add("O365ConditionValues");
        Condition condition = null;
        Criteria criteria = new Criteria(Column.getColumn("O365Conditions", "CONDITION_ID"), conditionId, QueryConstants.EQUAL);
        DataObject dO = CommonUtil.getPersistenceLite().get(tables, criteria);
        if (!dO.isEmpty()) {
            @SuppressWarnings("rawtypes")
            Row conditionRow = dO.getFirstRow("O365Conditions");
            @SuppressWarnings("rawtypes")
            Iterator<Row> values = dO.getRows("O365ConditionValues");
            // All stored values are joined in row order into one string, so values "ab" and "cd"
            // give "abcd" and no values give "".
            String pattern = "";
            while (values.hasNext()) {
                pattern += values.next().get("CONDITION_VALUE");
            }
            // An unnamed condition falls back to its CONDITION_TYPE for the field name.
            String field = conditionRow.get("CONDITION_NAME") != null ? (String) conditionRow.get("CONDITION_NAME") : String.valueOf(conditionRow.get("CONDITION_TYPE"));
            Integer operator = ((Long) conditionRow.get("CONDITION_OPERATOR")).intValue();
            condition = new Condition(String.valueOf(conditionId), field, operator, pattern);
        }
        return condition;
    }
    
    /**
     * Loads the rule by id through getRuleById and returns its toJSON form.
     */
    public static JSONObject getRuleAsJSONObject(Long ruleId) throws DataAccessException, JSONException{
        return getRuleById(ruleId).toJSON();
    }
}
