/*
 * Reads and writes a user's layout across the ADSLayout family of tables through DataAccess. New
 * layout and container ids come from getMaxValue, which returns the highest stored value; callers
 * add one. copyLayout is the longest path. It writes the layout row, then for each tab the tab
 * row, its LHS entry and its container links, then the RHS links. copyContainer writes each
 * container once, and a shared map reuses the new id when a container appears again. Every public
 * method logs errors and returns -1 or 0 instead of throwing.
 */
package com.calvodex.ads.fw.layout;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Layout level customization: the layout of the logged-in user, adding/renaming a layout, copying
 * one user's layout to another and the next free priority of a layout table.
 */
public class CustomizationHandler implements LayoutConstants {

    private static Logger out = Logger.getLogger("ADSLayoutLogger");

    /**
     * @return the id of the logged-in user's layout, -1 when there is no logged-in user or layout
     */
    public static long getLoginUserLayoutId() {
        try {
            // Without a credential there is no user to look up, so -1 comes back before the layout
            // model is built.
            if (AuthUtil.getUserCredential() == null) {
                return -1;
            }
            Long userId = AuthUtil.getUserCredential().getUserId();
            // opt gives null when the model has no LAYOUT_ID, which falls through to -1; reading
            // the value through toString lets a number or a numeric string both work.
            Object layoutId = new Layout().getDataModel(userId, null).opt(LAYOUT_ID);
            if (layoutId != null) {
                return Long.parseLong(layoutId.toString());
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return -1;
    }

    /**
     * Renames the given layout, or, when layoutId is null, adds a layout of that name for the
     * logged-in user. ADSLayout has no description column, so layoutDesc is only logged.
     * @return the id of the layout, -1 on failure
     */
    public static long addOrUpdateLayout(String layoutName, String layoutDesc, Long layoutId) {
        try {
            // A given id means rename only: LAYOUT_NAME changes and USER_ID stays as it was; an
            // unknown id returns -1.
            if (layoutId != null) {
                DataObject dataObject = DataAccess.get(ADS_LAYOUT,
                        new Criteria(Column.getColumn(ADS_LAYOUT, LAYOUT_ID), layoutId, QueryConstants.EQUAL));
                if (dataObject.isEmpty()) {
                    return -1;
                }
                Row row = dataObject.getFirstRow(ADS_LAYOUT);
                row.set(LAYOUT_NAME, layoutName);
                dataObject.updateRow(row);
                DataAccess.update(dataObject);
                return layoutId;
            }
            // Adding needs a logged-in user to own the layout, so the credential check comes
            // before any id is taken.
            if (AuthUtil.getUserCredential() == null) {
                return -1;
            }
            // The new id is one above the highest LAYOUT_ID in the table, e.g. ids 1, 2 and 4 give
            // 5, and an empty table gives 1.
            long newId = getMaxValue(ADS_LAYOUT, LAYOUT_ID, null) + 1;
            DataObject dataObject = DataAccess.constructDataObject();
            Row row = new Row(ADS_LAYOUT);
            row.set(LAYOUT_ID, newId);
            row.set(LAYOUT_NAME, layoutName);
            row.set(USER_ID, AuthUtil.getUserCredential().getUserId());
            dataObject.addRow(row);
            DataAccess.add(dataObject);
            out.log(Level.INFO, "Added layout " + newId + " (" + layoutName + ", " + layoutDesc + ")");
            return newId;
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return -1;
    }

    /**
     * Copies the layout of one user to another: the layout row, its tabs with their LHS order,
     * the containers of each tab and of the RHS with their components and types. The copies get
     * new ids, so later changes to one layout leave the other alone.
     * @return the id of the new layout, -1 when the source user has no layout or the copy fails
     */
    public static long copyLayout(long srcUserId, long dstnUserId) {
        try {
            DataObject src = DataAccess.get(ADS_LAYOUT,
                    new Criteria(Column.getColumn(ADS_LAYOUT, USER_ID), srcUserId, QueryConstants.EQUAL));
            if (src.isEmpty()) {
                return -1;
            }
            // Only the first layout row of the source user is copied.
            Row srcLayout = src.getFirstRow(ADS_LAYOUT);
            long srcLayoutId = ((Number) srcLayout.get(LAYOUT_ID)).longValue();
            long newLayoutId = getMaxValue(ADS_LAYOUT, LAYOUT_ID, null) + 1;

            DataObject dataObject = DataAccess.constructDataObject();
            Row layout = new Row(ADS_LAYOUT);
            layout.set(LAYOUT_ID, newLayoutId);
            layout.set(LAYOUT_NAME, srcLayout.get(LAYOUT_NAME));
            layout.set(USER_ID, dstnUserId);
            dataObject.addRow(layout);
            DataAccess.add(dataObject);

            // containerIds maps each source container id to its copy, so a container linked from
            // several tabs, or from a tab and the RHS, is copied once and every link points at the
            // same new id.
            Map<Object, Long> containerIds = new HashMap<Object, Long>();
            // Container ids come from one counter that starts above the table's highest
            // CONTAINER_ID, read once before any copying.
            long nextContainerId = getMaxValue(ADS_LAYOUT_CONTAINERS, CONTAINER_ID, null) + 1;

            DataObject tabs = DataAccess.get(ADS_LAYOUT_TABS,
                    new Criteria(Column.getColumn(ADS_LAYOUT_TABS, LAYOUT_ID), srcLayoutId, QueryConstants.EQUAL));
            Iterator<Row> tabIt = tabs.getRows(ADS_LAYOUT_TABS);
            while (tabIt.hasNext()) {
                Row srcTab = tabIt.next();
                Object srcTabId = srcTab.get(TAB_ID);
                DataObject tabDO = DataAccess.constructDataObject();
                Row tab = new Row(ADS_LAYOUT_TABS);
                tab.set(LAYOUT_ID, newLayoutId);
                tab.set(TAB_NAME, srcTab.get(TAB_NAME));
                tab.set("IS_CUSTOMIZABLE", srcTab.get("IS_CUSTOMIZABLE"));
                tabDO.addRow(tab);
                DataAccess.add(tabDO);
                // The tab row is built without a TAB_ID, so the new id is read back from the row
                // after the add and used for the LHS and container links.
                Object newTabId = tab.get(TAB_ID);

                DataObject linkDO = DataAccess.constructDataObject();
                // The LHS entry is matched on both the source tab and the source layout, and only
                // its PRIORITY_ID is carried over to the new tab.
                DataObject lhs = DataAccess.get(ADS_LAYOUT_LHS,
                        new Criteria(Column.getColumn(ADS_LAYOUT_LHS, TAB_ID), srcTabId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn(ADS_LAYOUT_LHS, LAYOUT_ID), srcLayoutId, QueryConstants.EQUAL)));
                if (!lhs.isEmpty()) {
                    Row lhsRow = new Row(ADS_LAYOUT_LHS);
                    lhsRow.set(LAYOUT_ID, newLayoutId);
                    lhsRow.set(TAB_ID, newTabId);
                    lhsRow.set(PRIORITY_ID, lhs.getFirstRow(ADS_LAYOUT_LHS).get(PRIORITY_ID));
                    linkDO.addRow(lhsRow);
                }
                DataObject tabContainers = DataAccess.get(ADS_TAB_VS_CONTAINER,
                        new Criteria(Column.getColumn(ADS_TAB_VS_CONTAINER, TAB_ID), srcTabId, QueryConstants.EQUAL));
                Iterator<Row> conIt = tabContainers.getRows(ADS_TAB_VS_CONTAINER);
                while (conIt.hasNext()) {
                    Row srcLink = conIt.next();
                    Long newConId = copyContainer(srcLink.get(CONTAINER_ID), newLayoutId, nextContainerId, containerIds);
                    // copyContainer returns the earlier id for a container already copied, so max
                    // keeps the counter from moving back: with next at 10, copying A gives 10 and
                    // next becomes 11; A again returns 10 and next stays 11.
                    nextContainerId = Math.max(nextContainerId, newConId + 1);
                    Row link = new Row(ADS_TAB_VS_CONTAINER);
                    link.set(TAB_ID, newTabId);
                    link.set(CONTAINER_ID, newConId);
                    link.set(PRIORITY_ID, srcLink.get(PRIORITY_ID));
                    linkDO.addRow(link);
                }
                // The LHS row and the tab's container links go in one add, which is skipped when
                // the tab had neither.
                if (!linkDO.isEmpty()) {
                    DataAccess.add(linkDO);
                }
            }

            DataObject rhs = DataAccess.get(ADS_LAYOUT_RHS,
                    new Criteria(Column.getColumn(ADS_LAYOUT_RHS, LAYOUT_ID), srcLayoutId, QueryConstants.EQUAL));
            DataObject rhsDO = DataAccess.constructDataObject();
            Iterator<Row> rhsIt = rhs.getRows(ADS_LAYOUT_RHS);
            while (rhsIt.hasNext()) {
                Row srcRhs = rhsIt.next();
                // RHS containers share the same map and counter as the tab containers.
                Long newConId = copyContainer(srcRhs.get(CONTAINER_ID), newLayoutId, nextContainerId, containerIds);
                nextContainerId = Math.max(nextContainerId, newConId + 1);
                Row rhsRow = new Row(ADS_LAYOUT_RHS);
                rhsRow.set(LAYOUT_ID, newLayoutId);
                rhsRow.set(CONTAINER_ID, newConId);
                rhsRow.set(PRIORITY_ID, srcRhs.get(PRIORITY_ID));
                rhsDO.addRow(rhsRow);
            }
            if (!rhsDO.isEmpty()) {
                DataAccess.add(rhsDO);
            }
            return newLayoutId;
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return -1;
    }

    /**
     * Copies a container with its component and type rows under a new id (once per source id).
     */
    private static Long copyContainer(Object srcConId, long newLayoutId, long newConId, Map<Object, Long> copied) throws Exception {
        // A container seen before returns its earlier copy id and writes nothing, so no rows are
        // duplicated.
        if (copied.containsKey(srcConId)) {
            return copied.get(srcConId);
        }
        DataObject dataObject = DataAccess.constructDataObject();
        DataObject con = DataAccess.get(ADS_LAYOUT_CONTAINERS,
                new Criteria(Column.getColumn(ADS_LAYOUT_CONTAINERS, CONTAINER_ID), srcConId, QueryConstants.EQUAL));
        if (!con.isEmpty()) {
            Row srcRow = con.getFirstRow(ADS_LAYOUT_CONTAINERS);
            Row row = new Row(ADS_LAYOUT_CONTAINERS);
            // Every column is copied first, then CONTAINER_ID and LAYOUT_ID are overwritten, so
            // the copy keeps its size and other settings but belongs to the new layout.
            for (String col : srcRow.getColumns()) {
                row.set(col, srcRow.get(col));
            }
            row.set(CONTAINER_ID, newConId);
            row.set(LAYOUT_ID, newLayoutId);
            dataObject.addRow(row);
        }
        // Component and type rows are copied the same way with only CONTAINER_ID replaced, so they
        // still name the same module and component.
        for (String table : new String[]{ADS_CONTAINER_VS_COMPONENT, ADS_CONTAINER_VS_TYPE}) {
            DataObject rows = DataAccess.get(table,
                    new Criteria(Column.getColumn(table, CONTAINER_ID), srcConId, QueryConstants.EQUAL));
            Iterator<Row> it = rows.getRows(table);
            while (it.hasNext()) {
                Row srcRow = it.next();
                Row row = new Row(table);
                for (String col : srcRow.getColumns()) {
                    row.set(col, srcRow.get(col));
                }
                row.set(CONTAINER_ID, newConId);
                dataObject.addRow(row);
            }
        }
        // Even when the source container has no rows at all, its id is recorded and returned, so
        // the caller's counter still moves past it.
        if (!dataObject.isEmpty()) {
            DataAccess.add(dataObject);
        }
        copied.put(srcConId, newConId);
        return newConId;
    }

    /**
     * @return the highest PRIORITY_ID of the rows of tableName whose column equals value, 0 when
     *         there is none
     */
    public static long getMaxPriorityId(String tableName, String column, String value) {
        try {
            // A numeric value is compared as a Long and anything else as the string, e.g. "12"
            // becomes 12L and "tab1" stays text; a null value makes parseLong throw
            // NumberFormatException, so it stays null.
            Object criteriaValue = value;
            try {
                criteriaValue = Long.parseLong(value);
            } catch (NumberFormatException nfe) {
                criteriaValue = value;
            }
            return getMaxValue(tableName, PRIORITY_ID,
                    new Criteria(Column.getColumn(tableName, column), criteriaValue, QueryConstants.EQUAL));
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return 0;
    }

    /**
     * Scans the rows matching criteria and keeps the largest numeric value of column; null or
     * non-numeric values are ignored, and because it starts at 0 an empty result or only negative
     * values give 0. It throws instead of logging, so each caller decides what a failure returns.
     */
    static long getMaxValue(String tableName, String column, Criteria criteria) throws Exception {
        long max = 0;
        DataObject dataObject = DataAccess.get(tableName, criteria);
        Iterator<Row> it = dataObject.getRows(tableName);
        while (it.hasNext()) {
            Object value = it.next().get(column);
            if (value instanceof Number && ((Number) value).longValue() > max) {
                max = ((Number) value).longValue();
            }
        }
        return max;
    }
}
