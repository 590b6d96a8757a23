/*
 * Base for layout components that load their settings from a component-group row joined with its
 * component row, keep them in public fields, and write them back as JSON. A caller passes init a
 * DataObject and a group id. That method finds both rows, merges them into one JSON object, and
 * hands it to the JSON init, which fills the fields after the parent class has read its own keys.
 * toJSON reverses this, adding these fields to the parent's JSON under the same column names.
 * Subclasses supply getValueMap for the values a component offers.
 */
package com.calvodex.o365.server.management.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.db.DBUtil;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractComponent extends LayoutComponentGroupsImpl {

    public AbstractComponent() {
    }

    /**
     * These fields mirror the merged row columns read in init(JSONObject) and written back in
     * toJSON; layoutComponentId holds COMPONENT_GROUP_ID.
     */
    public String dataTable;
    public String componentHandler;
    public Long layoutComponentId;
    public Long componentId;
    public Boolean isMandatory;
    public Long priority;
    public String parmDisplayName;
    public String regex;
    public String parmName;
    public String value;
    public String toolTip;
    public String componentName;
    public String inputFieldType;
    public String dataType;
    public String placeHolderText;
    public String width;
    public String errorMessage;

    /**
     * Expects a group row with this id in taskLayoutGroups; the component row is found through
     * that group row's COMPONENT_ID. Data or JSON errors are printed and swallowed, so the fields
     * keep whatever super.init set.
     */
    public void init(DataObject taskLayoutGroups, Long fieldGroupId) {
        super.init(taskLayoutGroups, fieldGroupId);
        try {
            // 0 is the "equal" comparator
            Row parentInputGroup = taskLayoutGroups.getRow("O365LayoutComponentGroup", new Criteria(Column.getColumn("O365LayoutComponentGroup", "COMPONENT_GROUP_ID"), fieldGroupId, 0));
            Row componentRow = taskLayoutGroups.getRow("O365Components", new Criteria(Column.getColumn("O365Components", "COMPONENT_ID"), parentInputGroup.get("COMPONENT_ID"), 0));
            JSONObject componentConfig = DBUtil.rowToJson(parentInputGroup);
            if (componentRow != null) {
                // Writes the component row's columns into the same object after the group's, so
                // both rows feed a single init call; with no component row, only the group's
                // columns are used.
                DBUtil.rowToJson(componentRow, componentConfig);
            }
            this.init(componentConfig);
        } catch (DataAccessException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls super.init first, then reads this class's keys. Missing numeric keys become 0 and
     * missing booleans false; string keys read without a default become an empty string, while
     * those given a null default stay null, so a config without PRIORITY yields priority 0.
     */
    public void init (JSONObject layoutFieldConfig){
        super.init(layoutFieldConfig);
        this.layoutComponentId = layoutFieldConfig.optLong("COMPONENT_GROUP_ID");
        this.componentId = layoutFieldConfig.optLong("COMPONENT_ID");
        this.emberComponent = layoutFieldConfig.optString("EMBER_COMPONENT",null);
        this.dataTable = layoutFieldConfig.optString("DATA_TABLE",null);
        this.componentHandler = layoutFieldConfig.optString("COMPONENT_HANDLER");
        this.parmName = layoutFieldConfig.optString("PARM_NAME");
        this.isVisible = layoutFieldConfig.optBoolean("IS_VISIBLE");
        this.isEnabled = layoutFieldConfig.optBoolean("IS_ENABLED");
        this.isMandatory = layoutFieldConfig.optBoolean("IS_MANDATORY");
        this.priority = layoutFieldConfig.optLong("PRIORITY");
        // The display name, tool tip, placeholder and error message all go through getI18nString,
        // which is handed null when the key is absent.
        this.parmDisplayName = this.getI18nString(layoutFieldConfig.optString("PARM_DISPLAY_NAME",null));
        this.regex = layoutFieldConfig.optString("REGEX",null);
        this.parmName = layoutFieldConfig.optString("PARM_NAME");
        // isNull is true for an absent key as well as for JSON null, so value stays null in both
        // cases instead of becoming an empty string.
        this.value = layoutFieldConfig.isNull("VALUE") ? null : layoutFieldConfig.optString("VALUE");
        this.toolTip = this.getI18nString(layoutFieldConfig.optString("TOOL_TIP",null));
        this.componentName = layoutFieldConfig.optString("COMPONENT_NAME",null);
        this.inputFieldType = layoutFieldConfig.optString("INPUT_FIELD_TYPE",null);
        this.dataType = layoutFieldConfig.optString("DATA_TYPE",null);
        this.placeHolderText = this.getI18nString(layoutFieldConfig.optString("PLACE_HOLDER_TEXT",null));
        this.width = layoutFieldConfig.optString("WIDTH",null);
        this.styleClasses = layoutFieldConfig.optString("STYLE_CLASSES",null);
        this.errorMessage = this.getI18nString(layoutFieldConfig.optString("MSG_IF_WRONG",null));
        // HTML_TAG_NAME is only checked so it can be logged; components keep no tag.
        if (StringUtils.isNotBlank(layoutFieldConfig.optString("HTML_TAG_NAME"))){
            logger.fine("Tag not supported in components");
        }
    }


    @Override
    public String toString() {
        return this.toJSON().toString();
    }

    @Override
    public JSONObject toJSON (){
        // Keys written with putOpt are skipped when the field is null, so optional entries such as
        // REGEX or VALUE drop out of the output instead of appearing as null.
        JSONObject result = super.toJSON();
        try {
            result.put("COMPONENT_GROUP_ID", this.layoutComponentId);
            result.put("COMPONENT_ID", this.componentId);
            result.put("EMBER_COMPONENT", this.emberComponent);
            result.putOpt("DATA_TABLE", this.dataTable);
            result.put("COMPONENT_HANDLER", this.componentHandler);
            result.put("IS_VISIBLE", this.isVisible);
            result.put("IS_ENABLED", this.isEnabled);
            result.put("IS_MANDATORY", this.isMandatory);
            result.put("PARM_DISPLAY_NAME", this.parmDisplayName);
            result.put("PARM_NAME", this.parmName);
            result.putOpt("REGEX", this.regex);
            result.put("COMPONENT_NAME", this.componentName);
            result.putOpt("TOOL_TIP", this.toolTip);
            result.putOpt("VALUE", this.value);
            result.putOpt("INPUT_FIELD_TYPE", this.inputFieldType);
            result.put("DATA_TYPE", this.dataType);
            result.putOpt("PLACE_HOLDER_TEXT", this.placeHolderText);
            result.putOpt("WIDTH", this.width);
            result.putOpt("STYLE_CLASSES", this.styleClasses);
            result.putOpt("MSG_IF_WRONG", this.errorMessage);
            // Set on every call to mark the JSON as coming from a component.
            result.put("IS_COMPONENT", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Each subclass builds the values its component offers; any failure propagates as a checked
     * Exception.
     */
    public abstract JSONArray getValueMap() throws Exception;

    /**
     * Sets the inherited accountId; nothing in this class reads it.
     */
    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    /**
     * Only null or an empty string count as empty; a value of a single space does not.
     */
    boolean isEmptyValue() {
        return this.value == null || this.value.isEmpty();
    }


}
