/*
 * Reads validation rules and their conditions from the O365Rules, O365RuleConditions,
 * O365Conditions and O365ConditionValues tables into Rule and Condition objects, and converts the
 * same rows to and from a JSON filter form. The getRule overloads and the by-name and by-id
 * helpers all end in the three-argument getRule, which does one fetch and walks the rows in
 * memory. convertRuleToFilter turns an already fetched DataObject into a PATTERN plus FILTERS
 * object, and updateFilterToRuleDO goes the other way, writing rows for one rule into a DataObject
 * it returns. The tables link through RULE_ID and CONDITION_ID: each O365RuleConditions row joins
 * a rule to one condition and carries that condition's index and its AND flag.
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
 * Holds only static helpers and keeps no state, so calls share nothing but the database rows they
 * read.
 */
public class RuleUtil {

    /**
     * The cast selects the Long-user-id overload, because a bare null would match both the Long
     * and the ADSResourceBundle overloads.
     */
    public static Rule getRule(String ruleName, Long ruleId) throws DataAccessException {
        return getRule(ruleName, ruleId, (Long) null);
    }

    public static Rule getRule(String ruleName, Long ruleId, Long userId) throws DataAccessException {
        // Turns the user id into a resource bundle through HDTAuthHandler; the bundle is used
        // below only to format the default error message of a condition.
        return getRule(ruleName, ruleId, HDTAuthHandler.getDefaultADSResourceBundle(userId));
    }

    /**
     * The id wins over the name: when both are given, only RULE_ID is matched, and when neither is
     * given the method returns null without querying. It also returns null when no row matches.
     */
    public static Rule getRule(String ruleName, Long ruleId, ADSResourceBundle rb) throws DataAccessException {
        Criteria criteria = null;
        if(ruleId != null) {
            criteria = new Criteria(Column.getColumn("O365Rules", "RULE_ID"), ruleId, QueryConstants.EQUAL);
        }
        else if (ruleName == null) {
            return null;
        }
        else {
            criteria = new Criteria(Column.getColumn("O365Rules", "RULE_NAME"), ruleName, QueryConstants.EQUAL);
        }

        List<String> tables = new ArrayList<String>();
        List<String> optionalTables  = new ArrayList<String>();
        tables.add("O365Rules");
        tables.add("O365Conditions");
        tables.add("O365RuleConditions");
        tables.add("O365ConditionValues");

        // O365ConditionValues is passed again as an optional table so that conditions with no
        // value rows can still load; the loop below gives such a condition a null value.
        optionalTables.add("O365ConditionValues");

        DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, optionalTables, criteria);
        Rule rule = null;
        if(!dataObject.isEmpty()) {
            // The criteria match a single rule by id or by name, so the first O365Rules row is
            // taken as that rule.
            Row ruleRow = dataObject.getFirstRow("O365Rules");
            rule = new Rule((String) ruleRow.get("RULE_NAME"));
            rule.setRulePattern((String) ruleRow.get("RULE_CONDITION_INDEX_PATTERN"));
            rule.setErrorMsg((String) ruleRow.get("ERROR_MSG"));
            // RULE_TYPE must come back as an Integer, or the unboxing cast throws; ruleType is
            // kept because it decides below whether a condition gets a default message.
            int ruleType = (int) ruleRow.get("RULE_TYPE");
            rule.setRuleType(ruleType);
            rule.setRb(HDTAuthHandler.getDefaultADSResourceBundle());
            Iterator<Row> conditionRows = dataObject.getRows("O365RuleConditions");
            while(conditionRows.hasNext()) {
                Row ruleConditionRow = conditionRows.next();
                // The condition row and its value rows are picked out of the DataObject already
                // fetched, by the CONDITION_ID on each link row, rather than being queried again.
                Row conditionRow = dataObject.getRow("O365Conditions", new Criteria(Column.getColumn("O365Conditions", "CONDITION_ID"), ruleConditionRow.get("CONDITION_ID"), QueryConstants.EQUAL));
                Iterator<Row> valueRows = dataObject.getRows("O365ConditionValues", new Criteria(Column.getColumn("O365ConditionValues", "CONDITION_ID"), conditionRow.get("CONDITION_ID"), QueryConstants.EQUAL));
                ArrayList<Object> values = new ArrayList<Object>();
                while(valueRows.hasNext()) {
                    Row valueRow = valueRows.next();
                    values.add(valueRow.get("CONDITION_VALUE"));
                }
                // Without a CONDITION_NAME, the field falls back to the link's index, so index 2
                // gives the field "2".
                String field = conditionRow.get("CONDITION_NAME") != null ? (String) conditionRow.get("CONDITION_NAME") : String.valueOf(ruleConditionRow.get("CONDITION_INDEX"));
                // Error message order: the condition's own message, then the message on the link
                // row, then, for any rule type except 4, the localized incorrect-value text with
                // the field formatted in. Type 4 rules with neither message stored get null.
                String errorMsg = conditionRow.get("ERROR_MSG") != null ? (String) conditionRow.get("ERROR_MSG") : ruleConditionRow.get("ERROR_MSG") != null ? String.valueOf(ruleConditionRow.get("ERROR_MSG")) : ruleType != 4 ? String.format(rb.getString("o365.mgmt.error_msg.error.incorrect_value"), field) : null;
                // Zero values give null, one value gives that value itself, and two or more give
                // the whole list, so rows "a" and "b" give ["a","b"].
                Object conditionValue = values.isEmpty() ? null : values.size() > 1 ? values : values.get(0);
                // CONDITION_OPERATOR must be stored as a Long for this cast.
                int operator = ((Long) conditionRow.get("CONDITION_OPERATOR")).intValue();
                Integer dataType = (Integer) conditionRow.get("DATA_TYPE");
                // For date columns, equality becomes a range test: EQUAL is swapped for BETWEEN
                // and NOT_EQUAL for NOT_BETWEEN. Any other operator, and any column without a
                // DATA_TYPE, keeps the stored operator.
                if (dataType != null && ColumnDataType.getColumnDataType(dataType).isDateColumn()){
                    Operator operator1 = Operator.getOperator(operator);
                    if (operator1 == Operator.NOT_EQUAL)
                        operator = Operator.NOT_BETWEEN.getOperator();
                    else if (operator1 == Operator.EQUAL)
                        operator = Operator.BETWEEN.getOperator();
                }

                Condition condition = new Condition(String.valueOf(ruleConditionRow.get("CONDITION_INDEX")), field, operator, conditionValue, errorMsg);
                // The multi-value flag is set only for two or more values, which matches the list
                // form chosen for conditionValue above.
                condition.setMultiValue(values.size() > 1 ? true : false);
                condition.setFilterCondition((Boolean) ruleConditionRow.get("CONDITION_AND"));
                // Column and table names are copied only when COLUMN_NAME is present; otherwise
                // neither is set on the condition.
                if(conditionRow.get("COLUMN_NAME") != null) {
                    condition.setColumnName((String) conditionRow.get("COLUMN_NAME"));
                    condition.setTableName((String) conditionRow.get("TABLE_NAME"));
                }
                condition.setDataType(dataType);
                rule.addCondition(condition);
            }
        }
        return rule;
    }

    public static Rule getRuleByName(String ruleName) throws DataAccessException, JSONException {
        // A lookup by name only; the null id makes getRule match on RULE_NAME.
        return getRule(ruleName, null);
    }

    public static Rule getRuleById(Long ruleId) throws DataAccessException, JSONException {
        // A lookup by id only; returns null when no rule has this id.
        return getRule(null, ruleId);
    }

    public static Rule stringToRule(String ruleString) {
        return null;
    }

    public static String ruleToString(Rule rule) {
        // Calls toString directly, so a null rule throws NullPointerException.
        return rule.toString();
    }

    /**
     * Expects dObj to hold one O365Rules row and its link, condition and value rows. When hashMap
     * is given, dObj must also hold rows of the report column table that hashMap names:
     * TABLE_NAME, COLUMN_NAME, COLUMN_TABLE_NAME and TYPE_COLUMN give the table and the names of
     * its columns.
     */
    public static JSONObject convertRuleToFilter(DataObject dObj, HashMap hashMap, ADSResourceBundle rb) throws JSONException, DataAccessException {
        // Sorting by CONDITION_INDEX ascending puts FILTERS in index order, so indexes 3, 1, 2
        // yield filters for 1, 2, 3; updateFilterToRuleDO writes indexes as array position plus
        // one, so the order is kept.
        dObj.sortRows("O365RuleConditions", new SortColumn[]{new SortColumn(Column.getColumn("O365RuleConditions", "CONDITION_INDEX"), true)});
        Iterator<Row> conditions = dObj.getRows("O365RuleConditions");
        JSONObject rule = new JSONObject();
        Row ruleRow = dObj.getFirstRow("O365Rules");
        rule.put("PATTERN", ruleRow.get("RULE_CONDITION_INDEX_PATTERN"));
        JSONArray filters = new JSONArray();
        while(conditions.hasNext()) {
            Row indexRow = conditions.next();
            Row condition = dObj.getRow("O365Conditions", new Criteria(Column.getColumn("O365Conditions", "CONDITION_ID"), indexRow.get("CONDITION_ID"), QueryConstants.EQUAL));
            /* Individual filter data */
            JSONObject filter = new JSONObject();
            filter.put("COLUMN_NAME", condition.get("COLUMN_NAME")); // Filter column
            filter.put("TABLE_NAME", condition.get("TABLE_NAME")); // Filter column table
            filter.put("ATTRIBUTE", condition.get("CONDITION_NAME")); // Filter attribute or popup column name if any
            filter.put("QUERY_CONSTANT", condition.get("CONDITION_OPERATOR")); // Filter Operator
            filter.put("COLUMN_TYPE", condition.get("DATA_TYPE")); // Filter column type
            filter.put("EXTENDED_PROPERTIES", condition.get("EXTENDED_PROPERTIES")); // Filter display values
            if (hashMap != null) {
                // Looks up the report column whose column name and table name both equal this
                // condition's. A match must exist: without one, column is null and the next line
                // throws. Its type then replaces the COLUMN_TYPE put above.
                Criteria col = new Criteria(Column.getColumn((String) hashMap.get("TABLE_NAME"), (String) hashMap.get("COLUMN_NAME")), condition.get("COLUMN_NAME"), QueryConstants.EQUAL);
                col = col.and(new Criteria(Column.getColumn((String) hashMap.get("TABLE_NAME"), (String) hashMap.get("COLUMN_TABLE_NAME")), condition.get("TABLE_NAME"), QueryConstants.EQUAL));
                Row column = dObj.getRow((String) hashMap.get("TABLE_NAME"), col);
                filter.put("COLUMN_DISPLAY_NAME", rb.getString((String) column.get("COLUMN_DISPLAY_NAME"))); // Filter column display name
                filter.put("COLUMN_TYPE", column.get((String) hashMap.get("TYPE_COLUMN"))); // Filter column data type as per report column table
                filter.put("COLUMN_ID", column.get("COLUMN_ID")); // report column id
            }
            
            /* Filter values */
            Iterator<Row> values = dObj.getRows("O365ConditionValues", new Criteria(Column.getColumn("O365ConditionValues", "CONDITION_ID"), condition.get("CONDITION_ID"), QueryConstants.EQUAL));
            Object value = null;
            boolean isInit = true;
            boolean multi = false;
            // Values are read as JSON from EXTENDED_PROPERTIES instead of CONDITION_VALUE when the
            // operator is 20, when an AUDIT_TARGETS column uses operator 8 or 9, or when DATA_TYPE
            // lies from LICENSE_DETAILS up to but not including LICENSE_SERVICE_DETAILS. The Long
            // literals matter, because equals on a Long only matches another Long. DATA_TYPE must
            // be non-null here.
            boolean isJson = condition.get("CONDITION_OPERATOR").equals(20l) || 
    				(condition.get("DATA_TYPE").equals(ColumnDataType.AUDIT_TARGETS.getColumnDataType()) &&
    						(condition.get("CONDITION_OPERATOR").equals(8l) || condition.get("CONDITION_OPERATOR").equals(9l)))
    				|| (((int) condition.get("DATA_TYPE")) >= ColumnDataType.LICENSE_DETAILS.getColumnDataType() && ((int) condition.get("DATA_TYPE")) < ColumnDataType.LICENSE_SERVICE_DETAILS.getColumnDataType());

            // Add all the values into a JSONArray
            if(values.hasNext()) {
                // The first value is kept as it is; on the second, both are wrapped in a
                // JSONArray, and any later value is appended. So one row gives a scalar or a
                // JSONObject, rows "x", "y" and "z" give ["x","y","z"], and no rows leave value
                // null.
                do {
                    Row valueRow = values.next();
                    if(isInit) {
                        value = isJson ? new JSONObject((String)valueRow.get("EXTENDED_PROPERTIES")) : valueRow.get("CONDITION_VALUE");
                    }
                    else if(!multi) {
                        JSONArray val = new JSONArray();
                        val.put(value);
                        val.put(isJson ? new JSONObject((String)valueRow.get("EXTENDED_PROPERTIES")) : valueRow.get("CONDITION_VALUE"));
                        value = val;
                        multi = true;
                    }
                    else {
                        ((JSONArray) value).put(isJson ? new JSONObject((String)valueRow.get("EXTENDED_PROPERTIES")) : valueRow.get("CONDITION_VALUE"));
                    }
                    isInit = false;
                }
                while(values.hasNext());
            }
            // If date field combine the date into a JSONObject and add to the filter json
            ColumnDataType columnDataType = ColumnDataType.getColumnDataType(Integer.parseInt(filter.get("COLUMN_TYPE").toString()));
            if(columnDataType.getColumnDataType() >= 4000 && columnDataType.getColumnDataType() < 5000) {
                Operator operator = Operator.getOperator(Integer.parseInt(condition.get("CONDITION_OPERATOR").toString()));
                // GREATER_THAN and LESS_THAN hold a single instant, used as both START_DATE and
                // END_DATE. Any other operator holds a JSON text with START_DATE, END_DATE and an
                // optional RELATIVE_TIME_PERIOD, matching what updateFilterToRuleDO writes for
                // date columns.
                if(operator.equals(Operator.GREATER_THAN)|| operator.equals(Operator.LESS_THAN)) {
                    filter.put("START_DATE", value);
                    filter.put("END_DATE", value);
                } else {
                    // The value's string form must parse as one JSON object; a null value, with no
                    // value rows, throws here.
                    JSONObject dateTime = new JSONObject(value.toString());
                    filter.put("START_DATE", dateTime.get("START_DATE"));
                    filter.put("END_DATE", dateTime.get("END_DATE"));
                    filter.put("RELATIVE_TIME_PERIOD", dateTime.opt("RELATIVE_TIME_PERIOD"));
                }
            }
            // JSONObject.put with a null value removes the key, so a condition with no value rows
            // ends up with no FILTER_VALUE at all.
            filter.put("FILTER_VALUE", value);

            /* Individual filter condition */
            filter.put("FILTER_CONDITION", (boolean) indexRow.get("CONDITION_AND") ? 1 : 0);

            // FILTER_CONDITION holds 1 when the link row's CONDITION_AND is true and 0 otherwise;
            // that flag must be non-null for the unboxing cast.
            filters.put(filter);
        }
        // A rule with no link rows yields an empty FILTERS array.
        rule.put("FILTERS", filters);
        return rule;
    }

    /**
     * Writes one rule and its conditions into dObj, or into a new WritableDataObject when dObj is
     * null, and returns it; only that object is changed. profileDetails must hold RULE_NAME. Each
     * element of conditionsArray uses the keys that convertRuleToFilter emits, plus DATE_TIME for
     * date columns.
     */
    public static DataObject updateFilterToRuleDO(JSONObject profileDetails, JSONArray conditionsArray, DataObject dObj) throws DataAccessException, JSONException {
        if(dObj == null) {
            dObj = new WritableDataObject();
        }
        dObj.getRows("O365RuleConditions");
        Iterator<Row> conditions = dObj.getRows("O365Conditions");
        // An existing O365Rules row is updated in place; when there is none, a new row is built
        // and then added.
        Row rule = dObj.getRow("O365Rules");
        boolean newRule = false;
        if (rule == null) {
            rule = new Row("O365Rules");
            newRule = true;
        }
        rule.set("RULE_NAME", profileDetails.getString("RULE_NAME"));
        // The display name defaults to RULE_NAME, and the description defaults to the empty
        // string.
        rule.set("RULE_DISPLAY_NAME", profileDetails.optString("RULE_DISPLAY_NAME", profileDetails.getString("RULE_NAME")));
        rule.set("RULE_DESCRIPTION", profileDetails.optString("RULE_DESCRIPTION"));
        // When CRITERIA_PATTERN is absent, a fixed placeholder text is stored as the pattern.
        rule.set("RULE_CONDITION_INDEX_PATTERN", profileDetails.optString("CRITERIA_PATTERN", "test"));

        if(newRule) {
            dObj.addRow(rule);
        }
        else {
            dObj.updateRow(rule);
        }

        // Remove all the conditions and add new conditions
        while(conditions.hasNext()) {
            conditions.next();
            conditions.remove();
        }

        for(int i=0;i<conditionsArray.length(); i++) {
            JSONObject conditionJson = conditionsArray.getJSONObject(i);
            Row conditionRow = null;
            boolean newCondition = false;
            conditionRow = new Row("O365Conditions");
            newCondition = true;
            conditionRow.set("CONDITION_OPERATOR", conditionJson.get("QUERY_CONSTANT"));
            // JSONObject.isNull is true for a missing key as well as a JSON null, and in both
            // cases COLUMN_NAME must exist, or getString throws.
            conditionRow.set("CONDITION_NAME", conditionJson.isNull("ATTRIBUTE") ? conditionJson.getString("COLUMN_NAME") : conditionJson.optString("ATTRIBUTE"));
            conditionRow.set("COLUMN_NAME", conditionJson.opt("COLUMN_NAME"));
            conditionRow.set("TABLE_NAME", conditionJson.opt("TABLE_NAME"));
            conditionRow.set("DATA_TYPE", conditionJson.opt("COLUMN_TYPE"));
            conditionRow.set("EXTENDED_PROPERTIES", conditionJson.opt("EXTENDED_PROPERTIES"));
            if(newCondition) {
                dObj.addRow(conditionRow);
            }
            else {
                dObj.updateRow(conditionRow);
            }

            // When IS_DYNAMIC_CONDTION_VALUES is true, no value rows are written for any
            // condition.
            if (!profileDetails.optBoolean("IS_DYNAMIC_CONDTION_VALUES",false)) {
                // FILTER_VALUE may be a JSONArray, which writes one value row per element; a
                // JSONObject, which writes a single row that keeps the whole object; or anything
                // else, which writes a single scalar or date row.
                if(conditionJson.opt("FILTER_VALUE") instanceof JSONArray) {
                    JSONArray vals = conditionJson.getJSONArray("FILTER_VALUE");
                    // Stored value rows of this condition are reused in order before new rows are
                    // made, so two stored rows and three elements update two and add one; stored
                    // rows past the array length stay as they are.
                    Iterator<Row> conditionValues = dObj.getRows("O365ConditionValues", new Criteria(Column.getColumn("O365ConditionValues", "CONDITION_ID"), conditionRow.get("CONDITION_ID"), QueryConstants.EQUAL));
                    for(int j=0;j<vals.length(); j++) {
                        Row cValue = null;
                        boolean newValue = false;
                        if(conditionValues.hasNext()) {
                            cValue = conditionValues.next();
                        }
                        else {
                            newValue = true;
                            cValue = new Row("O365ConditionValues");
                        }
                        cValue.set("CONDITION_ID", conditionRow.get("CONDITION_ID"));
                        // An object element keeps its whole JSON in EXTENDED_PROPERTIES and its
                        // CONDITION_VALUE key as the value, which is the form the JSON branch of
                        // convertRuleToFilter reads back.
                        if(vals.get(j) instanceof JSONObject) {
                            cValue.set("EXTENDED_PROPERTIES", vals.get(j));
                            cValue.set("CONDITION_VALUE", vals.getJSONObject(j).get("CONDITION_VALUE"));
                        }
                        else {
                            cValue.set("CONDITION_VALUE", vals.get(j));
                        }
                        if(newValue) {
                            cValue.set("CONDITION_VALUE_TYPE", 1);
                            dObj.addRow(cValue);
                        }
                        else {
                            dObj.updateRow(cValue);
                        }
                    }
                } else if(conditionJson.opt("FILTER_VALUE") instanceof JSONObject) {
                    Row cValue = dObj.getRow("O365ConditionValues", new Criteria(Column.getColumn("O365ConditionValues", "CONDITION_ID"), conditionRow.get("CONDITION_ID"), QueryConstants.EQUAL));
                    boolean newValue = false;
                    if(cValue == null) {
                        cValue = new Row("O365ConditionValues");
                        newValue = true;
                    }
                    cValue.set("CONDITION_ID", conditionRow.get("CONDITION_ID"));
                    cValue.set("EXTENDED_PROPERTIES", conditionJson.get("FILTER_VALUE"));
                    cValue.set("CONDITION_VALUE", conditionJson.getJSONObject("FILTER_VALUE").get("CONDITION_VALUE"));
                    cValue.set("CONDITION_VALUE_TYPE", 1l);
                    if(newValue) {
                        dObj.addRow(cValue);
                    }
                    else {
                        dObj.updateRow(cValue);
                    }
                } else {
                    Row cValue = dObj.getRow("O365ConditionValues", new Criteria(Column.getColumn("O365ConditionValues", "CONDITION_ID"), conditionRow.get("CONDITION_ID"), QueryConstants.EQUAL));
                    boolean newValue = false;
                    if(cValue == null) {
                        cValue = new Row("O365ConditionValues");
                        newValue = true;
                    }
                    cValue.set("CONDITION_ID", conditionRow.get("CONDITION_ID"));
                    // A COLUMN_TYPE at or above the DATETIME code takes the date path, which
                    // requires a DATE_TIME object; a missing COLUMN_TYPE reads as 0. GREATER_THAN
                    // and LESS_THAN store only START_DATE, and other operators store the whole
                    // object.
                    if(conditionJson.optLong("COLUMN_TYPE") >= ColumnDataType.DATETIME.getColumnDataType()) {
                        if(conditionJson.getInt("QUERY_CONSTANT") == Operator.GREATER_THAN.getOperator() || conditionJson.getInt("QUERY_CONSTANT") == Operator.LESS_THAN.getOperator()) {
                            cValue.set("CONDITION_VALUE", conditionJson.getJSONObject("DATE_TIME").get("START_DATE"));
                        }
                        else {
                            cValue.set("CONDITION_VALUE", conditionJson.get("DATE_TIME"));
                        }
                        cValue.set("EXTENDED_PROPERTIES", conditionJson.get("DATE_TIME"));
                    }
                    else {
                        // Without a FILTER_VALUE key, the literal text "null" is stored, so a
                        // non-dynamic condition that reaches this branch still gets a value row.
                        cValue.set("CONDITION_VALUE", conditionJson.has("FILTER_VALUE") ? conditionJson.get("FILTER_VALUE") : "null");
                    }
                    cValue.set("CONDITION_VALUE_TYPE", 1l);
                    if(newValue) {
                        dObj.addRow(cValue);
                    }
                    else {
                        dObj.updateRow(cValue);
                    }
                }
            }

            // A new link row is added for each condition, with CONDITION_INDEX set to position
            // plus one, so the first element gets 1, and CONDITION_AND taken from
            // FILTER_CONDITION.
            Row rCon = new Row("O365RuleConditions");
            rCon.set("RULE_ID", rule.get("RULE_ID"));
            rCon.set("CONDITION_ID", conditionRow.get("CONDITION_ID"));
            rCon.set("CONDITION_INDEX", i+1);
            rCon.set("CONDITION_AND", conditionJson.get("FILTER_CONDITION"));
            dObj.addRow(rCon);
        }
        return dObj;
    }

    /**
     * Builds grid rows for every rule with RULE_TYPE 1, sorted by rule name. There is one entry
     * per link row, so a rule with two conditions yields two entries that share the same PK. Each
     * entry's DATA holds the localized display name and description.
     */
    public static JSONArray getDefaultRegexPatterns(ADSResourceBundle rb) throws DataAccessException, JSONException {
        List<String> tables = new ArrayList<String>();
        tables.add("O365Rules");
        tables.add("O365RuleConditions");
        tables.add("O365Conditions");
        tables.add("O365ConditionValues");
        JSONArray patterns = new JSONArray();
        Criteria criteria = new Criteria(Column.getColumn("O365Rules", "RULE_TYPE"), 1, QueryConstants.EQUAL);
        DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, criteria);
        dataObject.sortRows("O365Rules", new SortColumn[]{new SortColumn(Column.getColumn("O365Rules", "RULE_NAME"), true)});
        if(!dataObject.isEmpty()) {
            Iterator<Row> rows = dataObject.getRows("O365Rules");
            while(rows.hasNext()) {
                Row rule = rows.next();
                Iterator<Row> conditions = dataObject.getRows("O365RuleConditions", new Criteria(Column.getColumn("O365RuleConditions", "RULE_ID"), rule.get("RULE_ID"), QueryConstants.EQUAL));
                while(conditions.hasNext()) {
                    Row ruleCond = conditions.next();
                    JSONArray data = new JSONArray();
                    // The stored display name and description serve as resource keys, so each must
                    // exist in rb.
                    data.put(rb.getString((String) rule.get("RULE_DISPLAY_NAME")));
                    data.put(rb.getString((String) rule.get("RULE_DESCRIPTION")));
                    JSONObject patternRow = new JSONObject();
                    patternRow.put("PK", rule.get("RULE_NAME"));
                    patternRow.put("UNIQUE_DISPLAY_VALUE", rb.getString((String) rule.get("RULE_DISPLAY_NAME")));
                    patternRow.put("CONDITION_ID", ruleCond.get("CONDITION_ID"));
                    patternRow.put("DATA", data);
                    patterns.put(patternRow);
                }
            }
        }
        return patterns;
    }

    /**
     * Builds a plain Condition for one id by joining all of its value strings in fetch order, so
     * "ab" and "cd" give "abcd" and no values give an empty pattern. The field falls back to
     * CONDITION_TYPE when there is no name, and the method returns null when no condition has the
     * id.
     */
    public static Condition getConditionById(Long conditionId) throws DataAccessException, JSONException {
        List<String> tables = new ArrayList<String>();
        tables.add("O365Conditions");
        tables.add("O365ConditionValues");
        Condition condition = null;
        Criteria criteria = new Criteria(Column.getColumn("O365Conditions", "CONDITION_ID"), conditionId, QueryConstants.EQUAL);
        DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, criteria);
        if(!dataObject.isEmpty()) {
            Row conditionRow = dataObject.getFirstRow("O365Conditions");
            Iterator<Row> values = dataObject.getRows("O365ConditionValues");
            String pattern = "";
            while(values.hasNext()) {
                pattern = pattern + values.next().get("CONDITION_VALUE");
            }
            String field = conditionRow.get("CONDITION_NAME") != null ? (String) conditionRow.get("CONDITION_NAME") : String.valueOf(conditionRow.get("CONDITION_TYPE"));
            Integer operator = ((Long) conditionRow.get("CONDITION_OPERATOR")).intValue();
            condition = new Condition(String.valueOf(conditionId), field, operator.intValue(), pattern);
        }
        return condition;
    }

    public static JSONObject getRuleAsJSONObject(Long ruleId) throws DataAccessException, JSONException {
        // getRuleById returns null for an unknown id, so toJSON then throws NullPointerException.
        return getRuleById(ruleId).toJSON();
    }
}
