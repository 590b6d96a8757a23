package com.calvodex.ads.fw.layout;

/**
 * Table and column names of the dashboard layout (a layout per user, its tabs, the containers of
 * each tab and of the right-hand side, and the component shown in each container).
 */
public interface LayoutConstants {
    String ADS_LAYOUT = "ADSLayout";
    String ADS_LAYOUT_TABS = "ADSLayoutTabs";
    String ADS_LAYOUT_LHS = "ADSLayoutLHS";
    String ADS_LAYOUT_RHS = "ADSLayoutRHS";
    String ADS_LAYOUT_CONTAINERS = "ADSLayoutContainers";
    String ADS_LAYOUT_MODULES = "ADSLayoutModules";
    String ADS_TAB_VS_CONTAINER = "ADSTabVsContainer";
    String ADS_CONTAINER_VS_COMPONENT = "ADSContainerVsComponent";
    String ADS_CONTAINER_VS_TYPE = "ADSContainerVsType";
    String ADS_MODULE_VS_COMPONENT = "ADSModuleVsComponent";

    String LAYOUT_ID = "LAYOUT_ID";
    String LAYOUT_NAME = "LAYOUT_NAME";
    String USER_ID = "USER_ID";
    String TAB_ID = "TAB_ID";
    String TAB_NAME = "TAB_NAME";
    String CONTAINER_ID = "CONTAINER_ID";
    String CONTAINER_NAME = "CONTAINER_NAME";
    String COMPONENT_ID = "COMPONENT_ID";
    String MODULE_ID = "MODULE_ID";
    String PRIORITY_ID = "PRIORITY_ID";
}
