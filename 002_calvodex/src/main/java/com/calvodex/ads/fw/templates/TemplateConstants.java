package com.calvodex.ads.fw.templates;

/**
 * Table names of the UI templates: a template has tabs, tab groups and the components placed in
 * them; a component is made of field definitions, each drawn by a UI component (handler class),
 * and the values entered are kept per value map.
 */
public interface TemplateConstants {
    String ADS_UI_TEMPLATES = "ADSUITemplates";
    String ADS_TEMPLATE_COMPONENTS = "ADSTemplateComponents";
    String ADS_TEMPLATE_COMP_MAPPING = "ADSTemplateCompMapping";
    String ADS_TEMPLATE_COMP_DEFINITION = "ADSTemplateCompDefinition";
    String ADS_TEMPLATE_COMP_DEFN_EXTENDED = "ADSTemplateCompDefnExtended";
    String ADS_UI_COMPONENTS = "ADSUIComponents";
    String ADS_TEMPLATE_FIELD_VALUES = "ADSTemplateFieldValues";
    String ADS_TEMPLATE_FIELD_VS_FORMATS = "ADSTemplateFieldVsFormats";
    /** Rules between components of a layout: TRIGGER_COMPONENT_ID, TARGET_COMPONENT_ID, ACTION, VALUE, CONDITION. */
    String ADS_TEMPLATE_LAYOUT_RULES = "ADSTemplateLayoutRules";
}
