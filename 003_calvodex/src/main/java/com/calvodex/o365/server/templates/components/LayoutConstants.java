/*
 * Holds string keys for JSON properties and persistence names used by the template layout
 * components, so callers can share one spelling. Several of these strings, such as SERVER_VALUE,
 * CLIENT_VALUE, IS_CHECKED and SERVICES, are also written inline in LicensesComponent and
 * RadioGroupComponent, so renaming a constant here does not change those uses.
 */
package com.calvodex.o365.server.templates.components;

final public class LayoutConstants {
    public static final String PRIORITY = "PRIORITY";
    public static final String COMPONENT_ID = "COMPONENT_ID";
    public static final String SERVER_VALUE = "SERVER_VALUE";
    public static final String CLIENT_VALUE = "CLIENT_VALUE";
    public static final String RADIO_FIELDS = "RADIO_FIELDS";
    /**
     * The constant is named SELECT_FILEDS while its value is SELECT_FIELDS; references must use
     * the name as spelled.
     */
    public static final String SELECT_FILEDS = "SELECT_FIELDS";
    public static final String LICENSE_DETAILS = "LICENSE_DETAILS";
    public static final String PARM_VALUE = "PARM_VALUE";
    public static final String IS_CHECKED = "IS_CHECKED";
    public static final String SERVICES = "SERVICES";
    public static final String DATA_TYPE = "DATA_TYPE";
    public static final String REPORT_DEPENDENCY = "REPORT_DEPENDENCY";
    public static final String O365_COMPONENTS_VS_REPORT = "O365TemplateCompsVsReport";
    public static final String TEMPLATE_COMPONENT_UNIQUE_ID = "TEMPLATE_COMP_UNIQUE_ID";
    public static final String COLUMNS = "COLUMNS";
    public static final String DISPLAY_NAME = "DISPLAY_NAME";
    public static final String NAME = "NAME";
    public static final String TASK_TEMPLATES = "O365MgmtTaskVsTemplates";
    public static final String TEMPLATE_LHS_TABS = "ADSTemplateLHSTabs";
    public static final String TEMPLATE_LHS_TAB_GROUPS = "ADSTemplateLHSTabsGroups";
    public static final String TEMPLATE_TYPE_COMPS = "ADSUITemplateTypeComps";

    public static final String TAB_GROUP_ID = "TAB_GROUP_ID";
    public static final String TAB_ID = "TAB_ID";
    public static final String PARENT_TAB_ID = "PARENT_TAB_ID";
}
