/*
 * Stores, loads and evaluates the rules attached to a template. addRules writes each rule as an
 * ADSTemplateRules row with two ADSTemplateValueMap rows, one for its conditions and one for its
 * assigned values, and then writes condition and assignment rows; updateComponentValues saves
 * field values recursively through LayoutComponentGroupsImpl handlers. getRulesArray reads the
 * rules back into the same JSON shape, ordered by PRIORITY and CONDITION_INDEX, and fills
 * FIELD_VALUES through getFieldValues. validate folds each rule's condition results from left to
 * right and applies its assigned values to the request values. constructRule turns the same JSON
 * into Rule and Condition objects with a parenthesised index pattern. Each method catches
 * Exception and logs it at INFO instead of throwing.
 */
package com.calvodex.o365.server.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.management.DBConstants;
import com.calvodex.o365.server.management.input.TaskInputPreprocessor;
import com.calvodex.o365.server.rules.Condition;
import com.calvodex.o365.server.rules.Rule;
import com.calvodex.o365.server.templates.components.LayoutComponentGroupsImpl;
import com.calvodex.o365.server.templates.components.NamingFormatComponent;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods; the logger is its only field, so calls share no state beyond the
 * database and the JSON passed in.
 */
public class TemplateRules {
    /**
     * Points at the logger held in CommonConstants, so these log records go wherever that logger
     * is configured to write.
     */
    public static Logger logger = CommonConstants.logger;

    /**
     * @param templateId Template id
     * @param accountId  Account id
     * @param ruleArray  Array of rule details in json
     */
    public static void addRules(Long templateId, Long accountId, JSONArray ruleArray) {
        // Wraps the two ids under the key names that the JSON overload reads, so both entry points
        // persist rules in the same way.
        try {
            JSONObject reqDetails = new JSONObject();
            reqDetails.put("TEMPLATE_ID", templateId);
            reqDetails.put("O365_ACCOUNT_ID", accountId);

            addRules(reqDetails, ruleArray);
        } catch (Exception e) {
            // A failure while building the request JSON is logged and swallowed, and the caller
            // gets no signal that nothing was stored.
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * @param reqDetails Details like templateid,accountid
     * @param ruleArray  Array of rule details in json
     */
    public static void addRules(JSONObject reqDetails, JSONArray ruleArray) {
        try {
            // getLong throws when TEMPLATE_ID is missing or not numeric; the catch below then logs
            // the error and stores no rules.
            Long templateId = reqDetails.getLong("TEMPLATE_ID");
            // An empty array stores nothing and leaves existing rows alone; this method only adds
            // rows and never deletes earlier rules.
            if (ruleArray.length() > 0) {
                for (int i = 0; i < ruleArray.length(); i++) {
                    //Businessrules row
                    WritableDataObject dObj = new WritableDataObject();
                    // Each rule gets a fresh WritableDataObject and is persisted on its own, so a
                    // failure at a later rule leaves the earlier rules already stored.
                    JSONObject ruleObj = ruleArray.getJSONObject(i);
                    Row row = new Row("ADSTemplateRules");
                    // A rule without IS_DISABLED is stored as enabled.
                    row.set("IS_DISABLED", ruleObj.optBoolean("IS_DISABLED", false));
                    if (ruleObj.has("RULE_NAME")) {
                        row.set("RULE_NAME", ruleObj.getString("RULE_NAME"));
                    }
                    row.set("TEMPLATE_ID", templateId);
                    // PRIORITY is the 1-based position in the input array, so the third rule gets
                    // 3; getRulesArray sorts ascending on it to restore the input order.
                    row.set("PRIORITY", (i + 1));

                    //FieldValueMap Row for assignValues
                    Row assignRow = new Row("ADSTemplateValueMap");
                    assignRow.set("TEMPLATE_ID", templateId);
                    assignRow.set("IS_DEFAULT", false);
                    dObj.addRow(assignRow);
                    // The map row's FIELD_VALUE_MAP_ID is copied into the rule row before anything
                    // is persisted, so the rule row and both map rows are added together in one
                    // DataObject.
                    row.set("ASSIGN_VALUES", assignRow.get("FIELD_VALUE_MAP_ID"));

                    //FieldValueMap Row for criteria
                    Row filterableRow = new Row("ADSTemplateValueMap");
                    filterableRow.set("TEMPLATE_ID", templateId);
                    filterableRow.set("IS_DEFAULT", false);
                    dObj.addRow(filterableRow);
                    // A second, separate value map keeps condition values apart from assigned
                    // values, even though both maps belong to the same template.
                    row.set("RULE_CONDITIONS", filterableRow.get("FIELD_VALUE_MAP_ID"));
                    dObj.addRow(row);
                    // The rule and its two maps must be persisted before the child rows are built,
                    // because the conditions and assignments below read RULE_ID and the map ids
                    // from this row.
                    CommonUtil.getPersistenceLite().add(dObj);
                    // Both map ids are read back from the rule row after the add, so the values
                    // passed down are the ones that were actually stored.
                    Long assignVal = (Long) row.get("ASSIGN_VALUES");
                    Long filterId = (Long) row.get("RULE_CONDITIONS");

                    //add Criteria Fields
                    if (ruleObj.has("CONDITIONS")) {
                        WritableDataObject commonDO = new WritableDataObject();
                        JSONArray conditions = ruleObj.getJSONArray("CONDITIONS");
                        for (int j = 0; j < conditions.length(); j++) {
                            JSONObject condition = conditions.getJSONObject(j);
                            Row filterRow = new Row("ADSTemplateRuleInputDetails");
                            // Links each condition to its parent rule through the RULE_ID of the
                            // row persisted above.
                            filterRow.set("RULE_ID", row.get("RULE_ID"));
                            filterRow.set("TEMPLATE_COMPONENT_ID", condition.getLong("TEMPLATE_COMPONENT_ID"));
                            // QUERY_CONST falls back to 0 when absent; validate and constructRule
                            // later read it back and pass it on as the comparison to apply.
                            filterRow.set("QUERY_CONST", condition.optInt("QUERY_CONST"));
                            // CONDITION is true when AND_OR is 0 or absent, meaning AND;
                            // getRulesArray maps true back to 0 and false to 1.
                            filterRow.set("CONDITION", (condition.optInt("AND_OR") == 0));
                            // CONDITION_INDEX is 1-based and follows the array order, so
                            // getRulesArray can return the conditions in the order they were
                            // given.
                            filterRow.set("CONDITION_INDEX", j + 1);
                            commonDO.addRow(filterRow);
                            // This id is taken from the unsaved row so that updateComponentValues
                            // can add ADSTemplateRuleMapping rows pointing at it in the same
                            // DataObject.
                            Object ruleFieldValueId = filterRow.get("RULE_FIELD_VALUE_ID");
                            // Condition values are saved under the rule's condition map
                            // (filterId); a missing COMPONENT or LAYOUT_DETAILS throws and stops
                            // the remaining rules.
                            updateComponentValues(commonDO, condition.getJSONObject("COMPONENT").getJSONArray("LAYOUT_DETAILS"),
                                    condition.getJSONObject("COMPONENT").optJSONArray("FIELD_VALUES"), reqDetails, ruleFieldValueId, filterId);
                        }
                        // All condition rows, their field values and their mapping rows for this
                        // rule are written in a single update call.
                        CommonUtil.getPersistenceLite().update(commonDO);
                    }

                    //add Assign Fields
                    if (ruleObj.has("ASSIGN_VALUES")) {
                        WritableDataObject commonDO = new WritableDataObject();
                        JSONArray values = ruleObj.getJSONArray("ASSIGN_VALUES");
                        int length = values.length();
                        for (int j = 0; j < length; j++) {
                            JSONObject value = values.getJSONObject(j);
                            // Assigned values are tied to the rule by component rather than by
                            // condition, so no mapping rows are needed for them.
                            Row row1 = new Row("ADSTemplateRuleComponents");
                            row1.set("TEMPLATE_COMPONENT_ID", value.getJSONObject("COMPONENT_DETAILS").getLong("TEMPLATE_COMPONENT_ID"));
                            row1.set("RULE_ID", row.get("RULE_ID"));
                            // PRIORITY here is the 1-based position of the component within this
                            // rule's ASSIGN_VALUES array.
                            row1.set("PRIORITY", j + 1);
                            commonDO.addRow(row1);
                            // Passes null as ruleFieldValueId so that no ADSTemplateRuleMapping
                            // rows are written, and saves the values under the rule's assignment
                            // map.
                            updateComponentValues(commonDO, value.getJSONArray("LAYOUT_DETAILS"),
                                    value.optJSONArray("FIELD_VALUES"), reqDetails, null, assignVal);
                        }
                        // One update per rule writes every assignment row together with the field
                        // values that were saved for it.
                        CommonUtil.getPersistenceLite().update(commonDO);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * @param dObj             - Data Object
     * @param comps            - Field Details
     * @param fieldValues      - value of fields
     * @param reqDetails       - Necessary information like templateId,accountId
     * @param ruleFieldValueId - Map id of the value ruleFieldValueId
     *                         <p/>
     *                         Adds or Updates the values from input to respective rows
     */
    private static void updateComponentValues(DataObject dObj, JSONArray comps, JSONArray fieldValues, JSONObject reqDetails, Object ruleFieldValueId, Long fieldValueMap) {
        // Failures are logged here and not rethrown, so addRules still goes on to persist the
        // partly filled DataObject.
        try {
            Long templateId = reqDetails.getLong("TEMPLATE_ID");
            Long accountId = reqDetails.getLong("O365_ACCOUNT_ID");
            int len = comps.length();
            // A null fieldValues counts as zero entries, and each field then falls back to its own
            // inline VALUE or FORMAT_ID.
            int valLen = fieldValues != null ? fieldValues.length() : 0;
            for (int i = 0; i < len; i++) {
                JSONObject field = comps.getJSONObject(i);
                // Only fields that are both enabled and visible are saved; the CHILD_GROUPS
                // recursion also sits inside this check, so the children of a hidden field are
                // skipped as well.
                if (field.optBoolean("IS_ENABLED") && field.optBoolean("IS_VISIBLE")) {
                    String value = null;
                    Long formatId = null;
                    // When a separate value list is given, the field's inline VALUE is ignored
                    // even if that list holds no entry for this field.
                    if (fieldValues != null) {
                        for (int j = 0; j < valLen; j++) {
                            JSONObject valField = fieldValues.getJSONObject(j);
                            // Matches entries by FIELD_ID; when several entries share an id, the
                            // last one that has VALUE or FORMAT_ID wins.
                            if (valField.getLong("FIELD_ID") == field.getLong("FIELD_ID")) {
                                if (valField.has("VALUE") || valField.has("FORMAT_ID")) {
                                    if (valField.has("FORMAT_ID")) {
                                        formatId = valField.getLong("FORMAT_ID");
                                    }
                                    // optString yields an empty string when only FORMAT_ID is
                                    // present, so value is non-null and the field is still saved.
                                    value = valField.optString("VALUE");
                                }
                            }
                        }
                    } else if ((field.has("VALUE") && StringUtils.isNotEmpty(field.getString("VALUE"))) || //No I18N
                            field.has("FORMAT_ID")) { //No I18N
                        if (field.has("FORMAT_ID")) {
                            formatId = field.getLong("FORMAT_ID");
                        }
                        value = field.optString("VALUE");
                    }
                    // Fields that have neither a value nor a format are not saved, but their
                    // children are still visited below.
                    if (value != null || formatId != null) {
                        LayoutComponentGroupsImpl compsImpl;
                        if (field.has("COMPONENT_HANDLER")) {
                            // COMPONENT_HANDLER must name a LayoutComponentGroupsImpl subclass
                            // with a no-argument constructor; otherwise the exception ends
                            // processing of the remaining fields at this level.
                            compsImpl = (LayoutComponentGroupsImpl) Class.forName(field.getString("COMPONENT_HANDLER")).newInstance();
                        } else {
                            compsImpl = new LayoutComponentGroupsImpl();
                        }
                        if (field.has("DATA_TABLE_NAME")) {
                            compsImpl.setDataTableName(field.getString("DATA_TABLE_NAME"));
                        }
                        if (formatId != null) {
                            compsImpl.setFormatId(formatId);
                        }
                        compsImpl.setAccountId(accountId);
                        compsImpl.setFieldId(field.getLong("FIELD_ID"));
                        compsImpl.setValueMapId(fieldValueMap);
                        compsImpl.setTemplateId(templateId);
                        // saveValue adds the value rows to the shared DataObject and returns the
                        // id that the mapping row below links to.
                        Object fieldValId = compsImpl.saveValue(dObj, value, field.optString("PARAM_DISPLAY_VALUE"));
                        // Only conditions pass a ruleFieldValueId, so mapping rows are created for
                        // condition values and never for assigned values.
                        if (ruleFieldValueId != null) {
                            Row row = new Row("ADSTemplateRuleMapping");
                            row.set("RULE_FIELD_VALUE_ID", ruleFieldValueId);
                            row.set("FIELD_VALUES_ID", fieldValId);
                            dObj.addRow(row);
                        }
                    }
                    if (field.has("CHILD_GROUPS")) {
                        // Children get the same flat value list and map id, so their FIELD_IDs are
                        // matched against the same entries as their parents'.
                        updateComponentValues(dObj, field.getJSONArray("CHILD_GROUPS"),
                                fieldValues, reqDetails, ruleFieldValueId, fieldValueMap);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * @param templateId - Template id
     * @param accId      - Account id
     * @return - Array of Rule details
     */
    public static JSONArray getRulesArray(Long templateId, Long accId) {
        // Stays empty when the template has no rules or the load fails, so callers get an empty
        // array rather than null.
        JSONArray rulesArray = new JSONArray();
        try {
            List<String> tables = new ArrayList<>();
            tables.add("ADSTemplateRules"); //No I18N
            tables.add("ADSTemplateRuleInputDetails"); //No I18N
            tables.add("ADSTemplateRuleComponents"); //No I18N
            tables.add("ADSTemplateRuleMapping"); //No I18N

            // Marking the child tables optional keeps rules that have no conditions or no
            // assignments in the result.
            List<String> optional = new ArrayList<>();
            optional.add("ADSTemplateRuleInputDetails"); //No I18N
            optional.add("ADSTemplateRuleComponents"); //No I18N
            optional.add("ADSTemplateRuleMapping"); //No I18N

            // Loads every rule of the template in one query, together with its condition,
            // component and mapping rows.
            DataObject dObj = CommonUtil.getPersistenceLite().get(tables, optional, new Criteria(Column.getColumn("ADSTemplateRules", "TEMPLATE_ID"), templateId, 0)); //No I18N
            if (!dObj.isEmpty()) {
                // Ascending PRIORITY restores the order in which addRules received the rules.
                dObj.sortRows("ADSTemplateRules", new SortColumn[]{new SortColumn(Column.getColumn("ADSTemplateRules", "PRIORITY"), true)}); //No I18N
                Iterator<Row> rows = dObj.getRows("ADSTemplateRules"); //No I18N
                while (rows.hasNext()) {
                    Row row = rows.next();
                    JSONObject rule = new JSONObject();
                    rule.put("RULE_NAME", row.get("RULE_NAME")); //No I18N
                    rule.put("IS_DISABLED", row.get("IS_DISABLED")); //No I18N
                    Long ruleId = (Long) row.get("RULE_ID"); //No I18N
                    // One request object is reused across the rule's components;
                    // TEMPLATE_COMPONENT_ID and FIELD_VALUE_MAP_ID are overwritten before each
                    // getComponent call.
                    JSONObject requestObj = new JSONObject();
                    requestObj.put("TEMPLATE_ID", templateId);
                    requestObj.put("O365_ACCOUNT_ID", accId);
                    if (row.get("RULE_CONDITIONS") != null) {
                        Long conditionsMapId = (Long) row.get("RULE_CONDITIONS"); //No I18N
                        requestObj.put("FIELD_VALUE_MAP_ID", conditionsMapId); //No I18N
                        // Sorting by CONDITION_INDEX before filtering by RULE_ID returns the
                        // conditions in stored order.
                        dObj.sortRows("ADSTemplateRuleInputDetails", new SortColumn[]{new SortColumn(Column.getColumn("ADSTemplateRuleInputDetails", "CONDITION_INDEX"), true)}); //No I18N
                        Iterator<Row> ruleInputs = dObj.getRows("ADSTemplateRuleInputDetails", new Criteria(Column.getColumn("ADSTemplateRuleInputDetails", "RULE_ID"), ruleId, 0)); //No I18n
                        JSONArray conditions = new JSONArray();
                        while (ruleInputs.hasNext()) {
                            Row ruleInput = ruleInputs.next();
                            JSONObject condition = new JSONObject();
                            Long componentId = (Long) ruleInput.get("TEMPLATE_COMPONENT_ID"); //No I18N
                            requestObj.put("TEMPLATE_COMPONENT_ID", componentId);
                            condition.put("TEMPLATE_COMPONENT_ID", componentId); //No I18N
                            condition.put("QUERY_CONST", ruleInput.get("QUERY_CONST")); //No I18N
                            // Reverses the mapping done in addRules: a stored true (AND) becomes
                            // AND_OR 0, and false becomes 1.
                            condition.put("AND_OR", (Boolean) ruleInput.get("CONDITION") ? 0 : 1); //No I18N
                            JSONObject component = UIBuilder.getComponent(requestObj);
                            List<String> compTable = new ArrayList<>();
                            compTable.add("ADSTemplateRuleMapping"); //No I18N
                            compTable.add("ADSTemplateCompDefinition"); //No I18N
                            compTable.add("ADSTemplateFieldValues"); //No I18N
                            compTable.add("ADSUIComponents"); //No I18N
                            compTable.addAll(DBConstants.getTemplateTables());
                            List<String> compOptional = new ArrayList<>();
                            compOptional.add("ADSUIComponents"); //No I18N
                            compOptional.addAll(DBConstants.getTemplateTables());
                            // Selects only the field values that ADSTemplateRuleMapping links to
                            // this condition, so two conditions on the same component keep
                            // separate values.
                            Criteria criteria = new Criteria(Column.getColumn("ADSTemplateRuleMapping", "RULE_FIELD_VALUE_ID"), ruleInput.get("RULE_FIELD_VALUE_ID"), 0); //No I18N
                            DataObject compDO = CommonUtil.getPersistenceLite().get(compTable, compOptional, criteria);
                            // Values are read under the condition map id, which is the map they
                            // were saved under in addRules.
                            component.put("FIELD_VALUES", getFieldValues(compDO, templateId, conditionsMapId)); //No I18N
                            condition.put("COMPONENT", component); //No I18N
                            conditions.put(condition);
                        }
                        rule.put("CONDITIONS", conditions); //No I18N
                    }

                    // Assigned values have no mapping rows, so they are found by component id
                    // together with the rule's assignment map id.
                    if (row.get("ASSIGN_VALUES") != null) {
                        Long fieldValueMapId = (Long) row.get("ASSIGN_VALUES"); //No I18N
                        requestObj.put("FIELD_VALUE_MAP_ID", fieldValueMapId); //No I18N
                        JSONArray assignVals = new JSONArray();
                        // Picks this rule's components from the rows already loaded, without
                        // running a new query for them.
                        Iterator<Row> ruleComponents = dObj.getRows("ADSTemplateRuleComponents", new Criteria(Column.getColumn("ADSTemplateRuleComponents", "RULE_ID"), ruleId, 0)); //No I18N
                        while (ruleComponents.hasNext()) {
                            Row row1 = ruleComponents.next();
                            Long componentId = (Long) row1.get("TEMPLATE_COMPONENT_ID"); //No I18N
                            requestObj.put("TEMPLATE_COMPONENT_ID", componentId);
                            JSONObject component = UIBuilder.getComponent(requestObj);
                            List<String> compTable = new ArrayList<>();
                            compTable.add("ADSTemplateCompMapping"); //No I18N
                            compTable.add("ADSTemplateCompDefinition"); //No I18N
                            compTable.add("ADSTemplateFieldValues"); //No I18N
                            compTable.add("ADSUIComponents"); //No I18N
                            compTable.addAll(DBConstants.getTemplateTables());
                            List<String> compOptional = new ArrayList<>();
                            compOptional.add("ADSUIComponents"); //No I18N
                            compOptional.addAll(DBConstants.getTemplateTables());
                            Criteria criteria = new Criteria(Column.getColumn("ADSTemplateCompMapping", "TEMPLATE_COMPONENT_ID"), componentId, 0).and(
                                    new Criteria(Column.getColumn("ADSTemplateFieldValues", "FIELD_VALUE_MAP_ID"), fieldValueMapId, 0)); //No I18N
                            DataObject compDO = CommonUtil.getPersistenceLite().get(compTable, compOptional, criteria);
                            // Unlike conditions, each assigned component is added without a
                            // wrapper object, matching the shape that addRules and validate read
                            // for ASSIGN_VALUES.
                            component.put("FIELD_VALUES", getFieldValues(compDO, templateId, fieldValueMapId)); //No I18N
                            assignVals.put(component);
                        }
                        rule.put("ASSIGN_VALUES", assignVals);
                    }
                    rulesArray.put(rule);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return rulesArray;
    }

    /**
     * @param compDO     - DataObject
     * @param templateId - Template id
     * @param valueMapId - Field value map id of the component
     * @return - JSONArray containing values of the component
     * <p/>
     * Gets the values of all fields present on the request component
     */
    private static JSONArray getFieldValues(DataObject compDO, Long templateId, Long valueMapId) {
        // Builds one JSON object per ADSTemplateCompDefinition row in compDO; an error stops the
        // loop and returns the objects built so far.
        JSONArray fieldValues = new JSONArray();
        try {
            Iterator<Row> fields = compDO.getRows("ADSTemplateCompDefinition"); //No I18N
            while (fields.hasNext()) {
                JSONObject fieldObj = new JSONObject();
                Row field = fields.next();
                // UNIQUE_ID is emitted as FIELD_ID, the key that updateComponentValues and
                // validateComponent use to match values to fields.
                Long fieldId = (Long) field.get("UNIQUE_ID"); //No I18N
                LayoutComponentGroupsImpl comps = null;
                String compHandler = null;
                // A UI component row decides the handler class. COMPONENT_HANDLER and
                // DATA_TABLE_NAME are copied into the output so that later calls can rebuild the
                // same handler.
                if (field.get("UI_COMPONENT_ID") != null) { //No I18N
                    Row uiCompRow = compDO.getRow("ADSUIComponents", new Criteria(Column.getColumn("ADSUIComponents", "UI_COMPONENT_ID"), field.get("UI_COMPONENT_ID"), 0)); //No I18N
                    comps = (LayoutComponentGroupsImpl) Class.forName((String) uiCompRow.get("COMPONENT_HANDLER")).newInstance(); //No I18N
                    compHandler = (String) uiCompRow.get("COMPONENT_HANDLER"); //No I18N
                    fieldObj.put("COMPONENT_HANDLER", uiCompRow.get("COMPONENT_HANDLER")); //No I18N
                    if (uiCompRow.get("DATA_TABLE_NAME") != null) { //No I18N
                        fieldObj.put("DATA_TABLE_NAME", uiCompRow.get("DATA_TABLE_NAME")); //No I18N
                        comps.setDataTableName((String) uiCompRow.get("DATA_TABLE_NAME")); //No I18N
                    }
                } else {
                    comps = new LayoutComponentGroupsImpl();
                }
                comps.setFieldId(fieldId);
                comps.setTemplateId(templateId);
                comps.setValueMapId(valueMapId);
                fieldObj.put("FIELD_ID", fieldId); //No I18N
                fieldObj.put("PARAM_NAME", field.get("PARAM_NAME")); //No I18N
                fieldObj.put("DATA_TYPE", field.get("DATA_TYPE")); //No I18N
                // The handler reads the stored value from compDO using the field id, template id
                // and value map id set just above.
                fieldObj.put("VALUE", comps.getValue(compDO)); //No I18N
                // Naming-format handlers enrich the field JSON with format details, so the handler
                // class must really be a NamingFormatComponent for this cast to work.
                if (compHandler != null && compHandler.endsWith("NamingFormatComponent")) { //No I18N
                    fieldObj = ((NamingFormatComponent) comps).getFormatDetails(fieldObj);
                }
                fieldValues.put(fieldObj);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return fieldValues;
    }

    /**
     * @param ruleArray      - Array of rule details
     * @param values         - JSONParams
     * @param modifiedValues - Modified values
     */
    public static void validate(JSONArray ruleArray, JSONObject values, Hashtable<String, String> modifiedValues) {
        // Rules run in array order, and each one writes into the same values, so a later rule's
        // assignment overwrites an earlier one for the same parameter.
        try {
            for (int i = 0; i < ruleArray.length(); i++) {
                JSONObject ruleObj = ruleArray.getJSONObject(i);
                if (!ruleObj.optBoolean("IS_DISABLED")) { //No I18N
                    // A null result means no condition has been evaluated yet.
                    Boolean result = null;

                    logger.log(Level.FINE, "going to process rule " + ruleObj); //No I18N
                    if (ruleObj.has("CONDITIONS")) { //No I18N
                        JSONArray conditions = ruleObj.getJSONArray("CONDITIONS"); //No I18N
                        for (int j = 0; j < conditions.length(); j++) {
                            JSONObject condition = conditions.getJSONObject(j);
                            JSONObject component = condition.getJSONObject("COMPONENT"); //No I18N
                            int queryConst = condition.optInt("QUERY_CONST"); //No I18N
                            // A condition's AND_OR joins it to the result so far, so the first
                            // condition's AND_OR is ignored.
                            boolean isAnd = condition.optInt("AND_OR") == 0; //No I18N
                            Boolean compResult = validateComponent(component.getJSONArray("FIELD_VALUES"), queryConst, values); //No I18N
                            // Results fold from left to right with no precedence. For A true, B
                            // false with AND_OR 1 and C false with AND_OR 0, the result is (true
                            // or false) and false, which is false.
                            if (result == null) {
                                result = compResult;
                            } else {
                                if (isAnd) {
                                    result = result && compResult;
                                } else {
                                    result = result || compResult;
                                }
                            }
                        }
                    }
                    // A rule with no conditions leaves result null and so always applies its
                    // assignments.
                    if (result == null || result) {
                        if (ruleObj.has("ASSIGN_VALUES")) { //No I18N
                            logger.log(Level.FINE, ruleObj + " SUCCESS "); //No I18N
                            JSONArray assignValues = ruleObj.getJSONArray("ASSIGN_VALUES"); //No I18N
                            int length = assignValues.length();
                            for (int j = 0; j < length; j++) {
                                JSONObject value = assignValues.getJSONObject(j);
                                JSONArray fieldValues = value.getJSONArray("FIELD_VALUES");
                                int len = fieldValues.length();
                                for (int k = 0; k < len; k++) {
                                    JSONObject field = fieldValues.getJSONObject(k);
                                    // Every field of every assigned component is passed to
                                    // TaskInputPreprocessor, which updates the request values and
                                    // the modifiedValues table.
                                    TaskInputPreprocessor.processField(field, values, modifiedValues, true);
                                    logger.log(Level.FINE, "UPDATED " + field.getString("PARAM_NAME") + " to " + values.optString(field.getString("PARAM_NAME"))); //No I18N
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * @param fields     - Array of field details
     * @param queryConst - Query constant
     * @param vales      - values present on request
     * @return - Result of validation
     */
    private static Boolean validateComponent(JSONArray fields, int queryConst, JSONObject vales) {
        // Starts at TRUE, so a component with no non-empty field values matches any request.
        Boolean result = Boolean.TRUE;
        try {
            int len = fields.length();
            for (int i = 0; i < len; i++) {
                JSONObject field = fields.getJSONObject(i);
                // Only fields with a non-empty VALUE take part; empty ones neither pass nor fail
                // the component.
                if (field.has("VALUE") && StringUtils.isNotEmpty(field.getString("VALUE"))) { //No I18N
                    LayoutComponentGroupsImpl compsImpl;
                    if (field.has("COMPONENT_HANDLER")) { //No I18N
                        compsImpl = (LayoutComponentGroupsImpl) Class.forName(field.getString("COMPONENT_HANDLER")).newInstance(); //No I18N
                    } else {
                        compsImpl = new LayoutComponentGroupsImpl();
                    }
                    if (field.has("DATA_TABLE_NAME")) { //No I18N
                        compsImpl.setDataTableName(field.getString("DATA_TABLE_NAME")); //No I18N
                    }
                    if (field.has("FORMAT_ID")) { //No I18N
                        compsImpl.setFormatId(field.getLong("FORMAT_ID")); //No I18N
                    }
                    // Without DATA_TABLE_NAME, the parameter name is given to the handler as its
                    // table name.
                    if (!field.has("DATA_TABLE_NAME")) { //No I18N
                        compsImpl.setDataTableName(field.getString("PARAM_NAME")); //No I18N
                    }
                    compsImpl.setFieldId(field.getLong("FIELD_ID")); //No I18N
                    // Every valued field must pass, and because && short-circuits, once one field
                    // fails the later validate calls are skipped.
                    result = result && compsImpl.validate(field.getString("VALUE"), queryConst, vales.optString(field.getString("PARAM_NAME"))); //No I18N
                }
            }
        } catch (Exception e) {
            // On an exception the result so far is returned, which stays TRUE when the first field
            // is the one that throws.
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return result;
    }

    /**
     * Builds one Rule per entry from its CONDITIONS and writes the result to the log; ruleArray is
     * changed in place as INDEX and COMPONENT_CONDITIONS are added.
     */
    public static void constructRule(Long templateId, JSONArray ruleArray) {
        try {
            int len = ruleArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject ruleObj = ruleArray.getJSONObject(i);
                JSONObject profileDetails = new JSONObject();
                // Rules without a name get the default "Template Rule ", which is also used for
                // the display name and the description.
                profileDetails.put("RULE_NAME", ruleObj.optString("RULE_NAME", "Template Rule ")); //No I18N
                profileDetails.put("RULE_DISPLAY_NAME", profileDetails.opt("RULE_NAME")); //No I18N
                profileDetails.put("RULE_DESCRIPTION", profileDetails.opt("RULE_NAME")); //No I18N
                JSONArray conditionsArray = new JSONArray();
                Rule rule = new Rule(ruleObj.optString("RULE_NAME", "Template Rule "));
                if (ruleObj.has("CONDITIONS")) { //No I18N
                    JSONArray conditions = ruleObj.getJSONArray("CONDITIONS"); //No I18N
                    String pattern = null;
                    String criteriaPattern;
                    int prevIndex = 1;
                    for (int j = 0; j < conditions.length(); j++) {
                        criteriaPattern = null;
                        JSONObject condition = conditions.getJSONObject(j);
                        // The first condition starts numbering at 1, and each later one continues
                        // from where the previous one stopped, so indexes never clash across
                        // conditions.
                        if (j == 0) {
                            condition.put("INDEX", 1);                  //No I18N
                            condition.put("COMPONENT_CONDITIONS", new JSONArray()); //No I18N
                        } else {
                            condition.put("INDEX", prevIndex); //No I18N
                        }
                        JSONObject component = condition.getJSONObject("COMPONENT"); //No I18N

                        //construct component rule pattern and modify so that indexes wont clash
                        criteriaPattern = constructComponentCondition(component.getJSONArray("LAYOUT_DETAILS"), condition, criteriaPattern, conditionsArray); //No I18N

                        prevIndex = condition.getInt("INDEX"); //No I18N
                        // append criteria pattern and component pattern
                        if (StringUtils.isEmpty(pattern)) {
                            pattern = "(" + criteriaPattern + ")"; //No I18N
                        } else {
                            pattern = " ( " + pattern + (condition.optInt("AND_OR", 0) == 0 ? " and " : " or ") + criteriaPattern + " )"; //No I18N
                        }
                    }
                    profileDetails.put("CRITERIA_PATTERN", pattern); //No I18N
                    rule.setErrorMsg("Error");
                    rule.setRulePattern(pattern);
                    rule.setRb(HDTAuthHandler.getDefaultADSResourceBundle());
                    // One Condition is added per collected field condition, in collection order,
                    // with its 0-based position as the id.
                    for (int j = 0; j < conditionsArray.length(); j++) {
                        JSONObject condition = conditionsArray.getJSONObject(j);
                        // FILTER_VALUE is passed through as raw JSON, and COLUMN_TYPE must be an
                        // integer or getInt throws.
                        Condition conditionObj = new Condition(String.valueOf(j), condition.getString("ATTRIBUTE"), condition.getInt("QUERY_CONSTANT"), condition.get("FILTER_VALUE"), "ERROR");
                        conditionObj.setFilterCondition(condition.optBoolean("FILTER_CONDITION"));
                        conditionObj.setDataType(condition.getInt("COLUMN_TYPE"));
                        rule.addCondition(conditionObj);
                    }
                }
                CommonConstants.logger.log(Level.INFO, "Rule ::" + rule.toString());
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }


    /**
     * Walks fields depth first, giving each field with a non-empty VALUE its own index group
     * joined with " and ", and returns the combined pattern.
     */
    private static String constructComponentCondition(JSONArray comps, JSONObject parentCondition, String criteriaPattern, JSONArray conditionsArray) {
        try {
            int len = comps.length();
            for (int i = 0; i < len; i++) {
                JSONObject field = comps.getJSONObject(i);
                if (field.has("VALUE") && StringUtils.isNotEmpty(field.getString("VALUE"))) { //No I18N
                    JSONObject condition = new JSONObject();
                    condition.put("ATTRIBUTE", field.get("PARAM_NAME"));
                    condition.put("COLUMN_NAME", field.get("PARAM_NAME"));
                    // Every field condition takes its query constant and AND/OR flag from the
                    // enclosing condition, not from the field itself.
                    condition.put("QUERY_CONSTANT", parentCondition.get("QUERY_CONST")); //No I18N
                    condition.put("COLUMN_TYPE", field.get("DATA_TYPE")); //No I18N
                    condition.put("FILTER_VALUE", field.get("VALUE")); //No I18N
                    condition.put("FILTER_CONDITION", parentCondition.optInt("AND_OR") == 0); //No I18N
                    if (StringUtils.isEmpty(criteriaPattern)) {
                        criteriaPattern = "(" + parentCondition.optInt("INDEX", 1) + ")"; //No I18N
                    } else {
                        criteriaPattern = criteriaPattern + " and " + "(" + parentCondition.optInt("INDEX", 1) + ")"; //No I18N
                    }

                    // Advancing INDEX on the shared parent object is how the next field, the child
                    // groups and constructRule learn the next free index.
                    parentCondition.put("INDEX", parentCondition.optInt("INDEX", 1) + 1); //No I18N
                    conditionsArray.put(condition);
                }

                // Child groups are handled after the field's own value, without any enabled or
                // visible check, and they extend the same pattern.
                if (field.has("CHILD_GROUPS")) { //No I18N
                    criteriaPattern = constructComponentCondition(field.getJSONArray("CHILD_GROUPS"), parentCondition, criteriaPattern, conditionsArray);
                }
            }
        } catch (Exception e) {
            // On an error the pattern built so far is returned, and any conditions already
            // collected stay in conditionsArray.
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return criteriaPattern;
    }
}
