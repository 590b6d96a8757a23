/*
 * Builds the model of the component placed in a container by following ADSContainerVsComponent to
 * the module row in ADSLayoutModules and the name row in ADSModuleVsComponent. The module row
 * forms the base object and the two name columns are added to it. The three ids are set last, so
 * they replace same-named columns from the module row. Errors are logged and the object built so
 * far is returned.
 */
package com.calvodex.ads.fw.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Data model of the component shown in a container: COMPONENT_ID and MODULE_ID from
 * ADSContainerVsComponent, the module's DATA_PROVIDER_CLASS and GENERATOR_CLASS from
 * ADSLayoutModules and the component's names from ADSModuleVsComponent. Empty when the container
 * has no component.
 */
public class ContainerComponent implements LayoutConstants {

    private static Logger out = Logger.getLogger("ADSLayoutLogger");

    public JSONObject getDataModel(Long containerId) {
        JSONObject component = new JSONObject();
        try {
            DataObject link = DataAccess.get(ADS_CONTAINER_VS_COMPONENT,
                    new Criteria(Column.getColumn(ADS_CONTAINER_VS_COMPONENT, CONTAINER_ID), containerId, QueryConstants.EQUAL));
            // No link row means no component, so an empty object comes back without even the
            // container id.
            if (link.isEmpty()) {
                return component;
            }
            Row linkRow = link.getFirstRow(ADS_CONTAINER_VS_COMPONENT);
            Object moduleId = linkRow.get(MODULE_ID);
            Object componentId = linkRow.get(COMPONENT_ID);
            if (moduleId != null) {
                DataObject module = DataAccess.get(ADS_LAYOUT_MODULES,
                        new Criteria(Column.getColumn(ADS_LAYOUT_MODULES, MODULE_ID), moduleId, QueryConstants.EQUAL));
                // A module id that points at no module row also yields an empty object, even when
                // a component id is set.
                if (module.isEmpty()) {
                    return component;
                }
                component = JSONUtil.getRowAsJSON(module.getFirstRow(ADS_LAYOUT_MODULES));
            }
            if (componentId != null) {
                DataObject names = DataAccess.get(ADS_MODULE_VS_COMPONENT,
                        new Criteria(Column.getColumn(ADS_MODULE_VS_COMPONENT, COMPONENT_ID), componentId, QueryConstants.EQUAL));
                if (!names.isEmpty()) {
                    Row nameRow = names.getFirstRow(ADS_MODULE_VS_COMPONENT);
                    // Only non-null names are copied; with no name row the object simply lacks
                    // both keys.
                    for (String col : new String[]{"COMPONENT_NAME", "COMPONENT_DISPLAY_NAME"}) {
                        if (nameRow.get(col) != null) {
                            component.put(col, nameRow.get(col));
                        }
                    }
                }
            }
            // org.json's put removes the key when the value is null, so a link row with no
            // component or module id leaves that key out.
            component.put(CONTAINER_ID, containerId);
            component.put(COMPONENT_ID, componentId);
            component.put(MODULE_ID, moduleId);
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return component;
    }
}
