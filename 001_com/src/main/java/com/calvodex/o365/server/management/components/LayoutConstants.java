/*
 * Shared names for the layout tables, their columns and the JSON keys that components read and
 * write. The same string serves as both column name and JSON key; LayoutComponentGroupsImpl reads
 * LABEL, PRIORITY and the flags from a row and from JSON alike.
 */
package com.calvodex.o365.server.management.components;

public interface LayoutConstants {
    /**
     * O365LayoutComponentGroup holds the group tree; O365Components is listed as an optional table
     * when a task's groups are loaded.
     */
    String O365_LAYOUT_COMPONENT_GROUP = "O365LayoutComponentGroup";
    String COMPONENT_GROUP_ID = "COMPONENT_GROUP_ID";
    String PARENT_GROUP_ID = "PARENT_GROUP_ID";
    String LABEL = "LABEL";
    String IS_ENABLED = "IS_ENABLED";
    String PRIORITY = "PRIORITY";
    String INPUT_FIELDS = "INPUT_FIELDS";
    String CHILD_GROUPS = "CHILD_GROUPS";
    String HTML_TAG_NAME = "HTML_TAG_NAME";
    String STYLE_CLASSES = "STYLE_CLASSES";
    String EMBER_COMPONENT = "EMBER_COMPONENT";
    String COMPONENT_HANDLER = "COMPONENT_HANDLER";
    String DATA_TABLE = "DATA_TABLE";
    String COMPONENT_ID = "COMPONENT_ID";
    String PARM_NAME = "PARM_NAME";
    String IS_VISIBLE = "IS_VISIBLE";
    String IS_MANDATORY = "IS_MANDATORY";
    String REGEX = "REGEX";
    String VALUE = "VALUE";
    String WIDTH = "WIDTH";
    String MSG_IF_WRONG = "MSG_IF_WRONG";
    String O365_COMPONENTS = "O365Components";

    /**
     * SERVER_VALUE is the value submitted and CLIENT_VALUE the localized text shown, e.g. "$true"
     * paired with the enable text in RadioGroupComponent.
     */
    String SERVER_VALUE = "SERVER_VALUE";
    String CLIENT_VALUE = "CLIENT_VALUE";
    String RADIO_FIELDS = "RADIO_FIELDS";
    String CHECKBOX_STATES = "CHECKBOX_STATES";
    String CHECKBOX_CHECKED = "CHECKED";
    String CHECKBOX_UNCHECKED = "UNCHECKED";
    String CHECKBOX_INDETERMINATE = "INDETERMINATE";
    String O365_DROPDOWN_RADIO_MENU_VALS = "O365DropdownRadioMenuVals";
    String SELECT_FILEDS = "SELECT_FIELDS";
    String LICENSE_DETAILS = "LICENSE_DETAILS";
    String PARM_VALUE = "PARM_VALUE";
    /**
     * Marks which LICENSE_DETAILS entries and services are selected; LicensesComponent emits only
     * entries where it is true.
     */
    String IS_CHECKED = "IS_CHECKED";
    String SERVICES = "SERVICES";
    String TOOL_TIP = "TOOL_TIP";

    String O365_LAYOUT_COMPONENT_RULES = "O365LayoutComponentRules";
    String TRIGGER_COMPONENT_GROUP_ID = "TRIGGER_COMPONENT_GROUP_ID";
    String TARGET_COMPONENT_GROUP_ID = "TARGET_COMPONENT_GROUP_ID";
    String ACTION = "ACTION";
    String LAYOUT_CONSTRAINS = "LAYOUT_CONSTRAINS";
    String O365_COMPONENT_VS_REPORT_COLUMNS = "O365ComponentsVsReportColumns";

    String CONDITION = "CONDITION";
    String COMPONENT_NAME = "COMPONENT_NAME";
    String INPUT_FIELD_TYPE = "INPUT_FIELD_TYPE";
    String DATA_TYPE = "DATA_TYPE";

    String PLACE_HOLDER_TEXT = "PLACE_HOLDER_TEXT";

    /**
     * Fallback EMBER_COMPONENT for groups whose row or config names none.
     */
    String DEFAULT_LAYOUT_COMPONENT = "management.ui.default-layout-group";

    String TAB_LAYOUT_COMPONENT = "management.ui.tab-layout";
}
