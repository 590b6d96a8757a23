/*
 * Changes the ADSLayoutContainers, ADSContainerVsComponent, ADSTabVsContainer, ADSLayoutRHS and
 * ADSContainerOptions tables through DataAccess, with each public method catching and logging its
 * own errors. Adding goes through createContainer, which writes the container row, its component
 * link and optionally duration options, and only then links the container to a tab or to the
 * right-hand side at the next priority. Removing goes the other way: placement link, component and
 * type links, container row, then options. Rename and remove first check that the container
 * belongs to the given layout.
 */
package com.calvodex.ads.fw.layout.customization;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.layout.CustomizationHandler;
import com.calvodex.ads.fw.layout.LayoutConstants;

import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Widgets (containers) of a layout: adding a component to a tab or to the right-hand side,
 * removing it, renaming it, reading its details and ordering the containers.
 */
public class WidgetsHandler implements LayoutConstants {

    private static Logger out = Logger.getLogger("ADSLayoutLogger");

    public static void editContainerName(long layoutId, long containerId, String containerName) {
        try {
            // Matching on both ids means a container of another layout is not found, so it is
            // logged and left unchanged.
            Criteria c = new Criteria(Column.getColumn(ADS_LAYOUT_CONTAINERS, CONTAINER_ID), containerId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn(ADS_LAYOUT_CONTAINERS, LAYOUT_ID), layoutId, QueryConstants.EQUAL));
            DataObject dataObject = DataAccess.get(ADS_LAYOUT_CONTAINERS, c);
            if (dataObject.isEmpty()) {
                out.log(Level.INFO, "No container " + containerId + " in layout " + layoutId);
                return;
            }
            Row row = dataObject.getFirstRow(ADS_LAYOUT_CONTAINERS);
            row.set(CONTAINER_NAME, containerName);
            dataObject.updateRow(row);
            // The row is marked as changed in the fetched object before that object is written
            // back.
            DataAccess.update(dataObject);
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
    }

    /**
     * @return the value of a column of the container's ADSLayoutContainers row, null when missing
     */
    public static String getContainerDetails(long containerId, String attrName) {
        try {
            DataObject dataObject = DataAccess.get(ADS_LAYOUT_CONTAINERS,
                    new Criteria(Column.getColumn(ADS_LAYOUT_CONTAINERS, CONTAINER_ID), containerId, QueryConstants.EQUAL));
            // No layout check here, so any container id can be read. A missing row and a null
            // column both give null; other values go through toString, so a numeric WIDTH comes
            // back as its decimal text.
            if (!dataObject.isEmpty() && dataObject.getFirstRow(ADS_LAYOUT_CONTAINERS).get(attrName) != null) {
                return dataObject.getFirstRow(ADS_LAYOUT_CONTAINERS).get(attrName).toString();
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return null;
    }

    /**
     * Puts a component in a new container at the end of a tab.
     * @param durations "VALID"/"INVALID" duration values offered in the new widget
     * @return the new container id, -1 on failure
     */
    public static long addComponent(long layoutId, long tabId, long componentId, long containerSize, JSONObject durations) {
        try {
            // -1 is the only failure signal: exceptions from createContainer or from the link
            // write are logged and end here.
            long containerId = createContainer(layoutId, componentId, containerSize, durations);
            DataObject dataObject = DataAccess.constructDataObject();
            Row link = new Row(ADS_TAB_VS_CONTAINER);
            link.set(TAB_ID, tabId);
            link.set(CONTAINER_ID, containerId);
            // The new link's priority is one more than what getMaxPriorityId returns for this tab,
            // e.g. 4 gives 5, which places the container after the others.
            link.set(PRIORITY_ID, CustomizationHandler.getMaxPriorityId(ADS_TAB_VS_CONTAINER, TAB_ID, String.valueOf(tabId)) + 1);
            dataObject.addRow(link);
            DataAccess.add(dataObject);
            return containerId;
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return -1;
    }

    /**
     * Puts a component in a new container at the end of the layout's right-hand side.
     * @return the new container id, -1 on failure
     */
    public static long addComponentToRHS(long layoutId, long componentId, long containerSize) {
        try {
            // No durations are passed, so right-hand side containers get no ADSContainerOptions
            // rows.
            long containerId = createContainer(layoutId, componentId, containerSize, null);
            DataObject dataObject = DataAccess.constructDataObject();
            Row link = new Row(ADS_LAYOUT_RHS);
            link.set(LAYOUT_ID, layoutId);
            link.set(CONTAINER_ID, containerId);
            link.set(PRIORITY_ID, CustomizationHandler.getMaxPriorityId(ADS_LAYOUT_RHS, LAYOUT_ID, String.valueOf(layoutId)) + 1);
            dataObject.addRow(link);
            DataAccess.add(dataObject);
            return containerId;
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return -1;
    }

    private static long createContainer(long layoutId, long componentId, long containerSize, JSONObject durations) throws Exception {
        // The next id is one past the highest CONTAINER_ID across all layouts: ids 3, 7 and 5 give
        // 8, and an empty table gives 1. Non-numeric ids are ignored.
        long containerId = 1;
        DataObject all = DataAccess.get(ADS_LAYOUT_CONTAINERS, (Criteria) null);
        Iterator<Row> it = all.getRows(ADS_LAYOUT_CONTAINERS);
        while (it.hasNext()) {
            Object id = it.next().get(CONTAINER_ID);
            if (id instanceof Number && ((Number) id).longValue() >= containerId) {
                containerId = ((Number) id).longValue() + 1;
            }
        }
        DataObject component = DataAccess.get(ADS_MODULE_VS_COMPONENT,
                new Criteria(Column.getColumn(ADS_MODULE_VS_COMPONENT, COMPONENT_ID), componentId, QueryConstants.EQUAL));
        // An unknown component id still creates the container, with a null name and a null
        // MODULE_ID on the link.
        Row componentRow = component.isEmpty() ? null : component.getFirstRow(ADS_MODULE_VS_COMPONENT);

        DataObject dataObject = DataAccess.constructDataObject();
        Row container = new Row(ADS_LAYOUT_CONTAINERS);
        container.set(CONTAINER_ID, containerId);
        container.set(LAYOUT_ID, layoutId);
        container.set("WIDTH", containerSize);
        container.set(CONTAINER_NAME, componentRow != null ? componentRow.get("COMPONENT_DISPLAY_NAME") : null);
        dataObject.addRow(container);
        Row link = new Row(ADS_CONTAINER_VS_COMPONENT);
        link.set(CONTAINER_ID, containerId);
        link.set(COMPONENT_ID, componentId);
        link.set(MODULE_ID, componentRow != null ? componentRow.get(MODULE_ID) : null);
        dataObject.addRow(link);
        // The container row and its component link go in one add call, and they must exist before
        // the options below refer to the new id.
        DataAccess.add(dataObject);

        if (durations != null) {
            Set<String> valid = WidgetOptions.toSet(durations.opt("VALID"));
            Set<String> invalid = WidgetOptions.toSet(durations.opt("INVALID"));
            // Nothing is written when both lists are empty or absent.
            if (!valid.isEmpty() || !invalid.isEmpty()) {
                DataObject options = DataAccess.constructDataObject();
                // Priorities run across both lists, valid ones first: VALID {a, b} and INVALID {c}
                // give 1 and 2 enabled, then 3 disabled. Order inside each list follows the
                // HashSet from toSet, not the input order, and values that differ only by
                // surrounding spaces collapse into one.
                long priority = 1;
                for (String value : valid) {
                    options.addRow(optionRow(containerId, value, priority++, true));
                }
                for (String value : invalid) {
                    options.addRow(optionRow(containerId, value, priority++, false));
                }
                DataAccess.add(options);
            }
        }
        return containerId;
    }

    /**
     * Builds one DURATION option row; createContainer collects these rows and adds them in one
     * call.
     */
    private static Row optionRow(long containerId, String value, long priority, boolean enabled) {
        Row row = new Row(WidgetOptions.CONTAINER_OPTIONS);
        row.set(CONTAINER_ID, containerId);
        row.set("OPTION_TYPE", "DURATION");
        row.set("OPTION_VALUE", value);
        row.set(PRIORITY_ID, priority);
        row.set("IS_ENABLED", enabled);
        return row;
    }

    /**
     * Takes a container off a tab (or off the right-hand side when isRHS) and deletes it with its
     * component link and options.
     */
    public static void removeComponent(Long layoutId, Long tabId, Long containerId, boolean isRHS) {
        try {
            Criteria owner = new Criteria(Column.getColumn(ADS_LAYOUT_CONTAINERS, CONTAINER_ID), containerId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn(ADS_LAYOUT_CONTAINERS, LAYOUT_ID), layoutId, QueryConstants.EQUAL));
            // Ownership is checked first: if the container is not in this layout, the call is
            // logged and nothing is deleted.
            if (DataAccess.get(ADS_LAYOUT_CONTAINERS, owner).isEmpty()) {
                out.log(Level.INFO, "No container " + containerId + " in layout " + layoutId);
                return;
            }
            // Only the placement that isRHS names is removed; a tab link is matched on both the
            // container and tabId.
            if (isRHS) {
                DataAccess.delete(new Criteria(Column.getColumn(ADS_LAYOUT_RHS, CONTAINER_ID), containerId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn(ADS_LAYOUT_RHS, LAYOUT_ID), layoutId, QueryConstants.EQUAL)));
            } else {
                DataAccess.delete(new Criteria(Column.getColumn(ADS_TAB_VS_CONTAINER, CONTAINER_ID), containerId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn(ADS_TAB_VS_CONTAINER, TAB_ID), tabId, QueryConstants.EQUAL)));
            }
            // Dependent rows are deleted before the container row itself: first the component
            // link, then the ADSContainerVsType entries.
            DataAccess.delete(new Criteria(Column.getColumn(ADS_CONTAINER_VS_COMPONENT, CONTAINER_ID), containerId, QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn(ADS_CONTAINER_VS_TYPE, CONTAINER_ID), containerId, QueryConstants.EQUAL));
            DataAccess.delete(owner);
            // Options are deleted last, in their own try, so a failure there is logged only at
            // FINE and does not reach the INFO-level handler below.
            try {
                DataAccess.delete(new Criteria(Column.getColumn(WidgetOptions.CONTAINER_OPTIONS, CONTAINER_ID), containerId, QueryConstants.EQUAL));
            } catch (Exception e) {
                out.log(Level.FINE, " ", e);
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
    }

    /**
     * Sets the order of the containers of a tab (isLHS) or of the layout's right-hand side.
     * @param containerDetails entries {CONTAINER_ID, PRIORITY_ID}
     */
    public static void setContainersPriority(long layoutId, long tabId, JSONArray containerDetails, boolean isLHS) {
        try {
            // isLHS picks both the table and the scope: a tab's links are selected by TAB_ID,
            // otherwise the layout's right-hand links by LAYOUT_ID. The other id argument is
            // ignored.
            String table = isLHS ? ADS_TAB_VS_CONTAINER : ADS_LAYOUT_RHS;
            Criteria c = isLHS ? new Criteria(Column.getColumn(table, TAB_ID), tabId, QueryConstants.EQUAL)
                    : new Criteria(Column.getColumn(table, LAYOUT_ID), layoutId, QueryConstants.EQUAL);
            DataObject dataObject = DataAccess.get(table, c);
            for (int i = 0; i < containerDetails.length(); i++) {
                JSONObject container = containerDetails.getJSONObject(i);
                // Entries are matched only among the fetched rows, so a CONTAINER_ID outside this
                // scope is skipped. Priorities are stored as given, without renumbering: entries
                // (7, 1) and (5, 2) put container 7 before container 5.
                Row row = dataObject.getRow(table,
                        new Criteria(Column.getColumn(table, CONTAINER_ID), container.getLong(CONTAINER_ID), QueryConstants.EQUAL));
                if (row != null) {
                    row.set(PRIORITY_ID, container.getLong(PRIORITY_ID));
                    dataObject.updateRow(row);
                }
            }
            // All entries are saved in one write. A malformed entry throws before this line is
            // reached, so none of the changes are saved.
            DataAccess.update(dataObject);
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
    }
}
