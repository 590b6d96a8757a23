package com.calvodex.ads.fw.layout.customization;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.layout.LayoutConstants;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What can be put on a dashboard: the modules and their components (ADSModuleVsComponent), the
 * components a layout does not use yet, the component of a container and back, and the durations
 * offered to the widgets.
 */
public class WidgetOptions implements LayoutConstants {

    private static Logger out = Logger.getLogger("ADSLayoutLogger");

    static final String CONTAINER_OPTIONS = "ADSContainerOptions";

    /**
     * @return the modules that have components, keyed by MODULE_ID, each the ADSLayoutModules row
     *         (or just MODULE_ID when the module has no such row)
     */
    public static JSONObject getModules() {
        JSONObject modules = new JSONObject();
        try {
            DataObject components = DataAccess.get(ADS_MODULE_VS_COMPONENT, (Criteria) null);
            DataObject moduleRows = DataAccess.get(ADS_LAYOUT_MODULES, (Criteria) null);
            Iterator<Row> it = components.getRows(ADS_MODULE_VS_COMPONENT);
            while (it.hasNext()) {
                Object moduleId = it.next().get(MODULE_ID);
                if (moduleId == null || modules.has(moduleId.toString())) {
                    continue;
                }
                Row moduleRow = moduleRows.getRow(ADS_LAYOUT_MODULES,
                        new Criteria(Column.getColumn(ADS_LAYOUT_MODULES, MODULE_ID), moduleId, QueryConstants.EQUAL));
                JSONObject module = moduleRow != null ? JSONUtil.getRowAsJSON(moduleRow) : new JSONObject().put(MODULE_ID, moduleId);
                modules.put(moduleId.toString(), module);
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return modules;
    }

    /**
     * Components of a module for one placeholder (1 left, 2 right, 3 both) that no container of the
     * layout shows yet.
     * @return keyed by COMPONENT_ID, each the ADSModuleVsComponent row
     */
    public static JSONObject getUnusedSubModules(long moduleId, long layoutId, long placeholder) {
        JSONObject unused = new JSONObject();
        try {
            Set<Long> used = getUsedComponents(layoutId);
            Criteria c = new Criteria(Column.getColumn(ADS_MODULE_VS_COMPONENT, MODULE_ID), moduleId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn(ADS_MODULE_VS_COMPONENT, "MODULE_PLACEHOLDER"), placeholder, QueryConstants.EQUAL));
            DataObject dataObject = DataAccess.get(ADS_MODULE_VS_COMPONENT, c);
            Iterator<Row> it = dataObject.getRows(ADS_MODULE_VS_COMPONENT);
            while (it.hasNext()) {
                Row row = it.next();
                Object componentId = row.get(COMPONENT_ID);
                if (componentId != null && !used.contains(((Number) componentId).longValue())) {
                    unused.put(componentId.toString(), JSONUtil.getRowAsJSON(row));
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return unused;
    }

    private static Set<Long> getUsedComponents(long layoutId) throws Exception {
        Set<Long> used = new HashSet<Long>();
        DataObject containers = DataAccess.get(ADS_LAYOUT_CONTAINERS,
                new Criteria(Column.getColumn(ADS_LAYOUT_CONTAINERS, LAYOUT_ID), layoutId, QueryConstants.EQUAL));
        Iterator<Row> it = containers.getRows(ADS_LAYOUT_CONTAINERS);
        while (it.hasNext()) {
            Long componentId = getComponentId(((Number) it.next().get(CONTAINER_ID)).longValue());
            if (componentId != null) {
                used.add(componentId);
            }
        }
        return used;
    }

    /**
     * @return the component shown in the container, null when it has none
     */
    public static Long getComponentId(long containerId) {
        try {
            DataObject dataObject = DataAccess.get(ADS_CONTAINER_VS_COMPONENT,
                    new Criteria(Column.getColumn(ADS_CONTAINER_VS_COMPONENT, CONTAINER_ID), containerId, QueryConstants.EQUAL));
            if (!dataObject.isEmpty() && dataObject.getFirstRow(ADS_CONTAINER_VS_COMPONENT).get(COMPONENT_ID) != null) {
                return ((Number) dataObject.getFirstRow(ADS_CONTAINER_VS_COMPONENT).get(COMPONENT_ID)).longValue();
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return null;
    }

    /**
     * @return the first container (lowest id) that shows the component, -1 when none does
     */
    public static long getContainerId(Long componentId) {
        long containerId = -1;
        try {
            DataObject dataObject = DataAccess.get(ADS_CONTAINER_VS_COMPONENT,
                    new Criteria(Column.getColumn(ADS_CONTAINER_VS_COMPONENT, COMPONENT_ID), componentId, QueryConstants.EQUAL));
            Iterator<Row> it = dataObject.getRows(ADS_CONTAINER_VS_COMPONENT);
            while (it.hasNext()) {
                Object id = it.next().get(CONTAINER_ID);
                if (id != null && (containerId == -1 || ((Number) id).longValue() < containerId)) {
                    containerId = ((Number) id).longValue();
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return containerId;
    }

    /**
     * Turns durations on and off for one widget: the container's stored DURATION options whose value
     * is in "VALID" are enabled, those in "INVALID" disabled.
     * @param containerId the container whose options change
     * @param durations "VALID" and "INVALID", each a String[] or JSONArray of duration values
     */
    public static void setDurations(long containerId, JSONObject durations) {
        try {
            Set<String> valid = toSet(durations.opt("VALID"));
            Set<String> invalid = toSet(durations.opt("INVALID"));
            DataObject dataObject = DataAccess.get(CONTAINER_OPTIONS,
                    new Criteria(Column.getColumn(CONTAINER_OPTIONS, "OPTION_TYPE"), "DURATION", QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn(CONTAINER_OPTIONS, CONTAINER_ID), containerId, QueryConstants.EQUAL)));
            boolean changed = false;
            Iterator<Row> it = dataObject.getRows(CONTAINER_OPTIONS);
            while (it.hasNext()) {
                Row row = it.next();
                String value = String.valueOf(row.get("OPTION_VALUE"));
                Boolean enable = valid.contains(value) ? Boolean.TRUE : invalid.contains(value) ? Boolean.FALSE : null;
                if (enable != null && !enable.equals(row.get("IS_ENABLED"))) {
                    row.set("IS_ENABLED", enable);
                    dataObject.updateRow(row);
                    changed = true;
                }
            }
            if (changed) {
                DataAccess.update(dataObject);
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
    }

    static Set<String> toSet(Object values) {
        Set<String> set = new HashSet<String>();
        if (values instanceof Object[]) {
            for (Object v : (Object[]) values) {
                set.add(String.valueOf(v).trim());
            }
        } else if (values instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) values).length(); i++) {
                set.add(String.valueOf(((JSONArray) values).get(i)).trim());
            }
        }
        return set;
    }
}
