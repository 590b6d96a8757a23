/*
 * Reads and writes layout tabs through the persistence service from CommonUtil. Tab definitions
 * live in ADSLayoutTabs, each layout's tab order in ADSLayoutLHS, and the links from tab to
 * container and from container to component in their own tables. Each method builds a Criteria on
 * layout and/or tab id, fetches a DataObject, then reads rows or updates them. addTab inserts the
 * ADSLayoutTabs row first and then uses its generated TAB_ID to add an ADSLayoutLHS row, while
 * setTabsPriority gets its tab ids from getLayoutTabs. Every method catches exceptions, logs them
 * and returns a fallback (0, null, empty JSON or true) instead of throwing.
 */
package com.calvodex.ads.fw.layout.customization;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.layout.CustomizationHandler;
import com.calvodex.ads.fw.layout.LayoutConstants;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabsHandler implements LayoutConstants {
    /**
     * Shared by all methods; failures are logged at INFO and never rethrown to callers.
     */
    private static Logger out = Logger.getLogger("ADSLayoutLogger");  //NO OUTPUTSTREAMS
    
    /**
     * This method adds/modifies priority of tabs
     * @param layoutId
     * @param tabDetails
     */
    public static void setTabsPriority(long layoutId, JSONArray tabDetails) {
        try {
            // Maps each requested tab id, as a string, to its requested priority; if a tab id
            // appears twice, the later entry replaces the earlier one.
            JSONObject currentTabs = new JSONObject();
            for (int i = 0; i < tabDetails.length(); i++) {
                JSONObject container = tabDetails.getJSONObject(i);
                currentTabs.put(String.valueOf(container.getLong("TAB_ID")), container.getLong("PRIORITY_ID"));
            }
            // Tabs missing from the request are numbered after the requested ones, e.g. with 3
            // entries sent the unlisted tabs get 4, 5 and so on.
            long newPriorityId = tabDetails.length()+1;
            // Keys are position strings ("1", "2", ...) and values are tab ids, so every tab of
            // the layout is visited.
            JSONObject layoutTabDataModel = getLayoutTabs(layoutId);
            Iterator keys = layoutTabDataModel.keys();
            while (keys.hasNext()) {
                String pId = (String) keys.next();
                long tabId = layoutTabDataModel.getLong(pId);
                // The lookup uses the string form of the id because currentTabs was filled with
                // string keys.
                if (!currentTabs.has(String.valueOf(tabId))) {
                    Criteria c = new Criteria(Column.getColumn("ADSLayoutLHS", "TAB_ID"), (Object) tabId, 0);
                    c = c.and(new Criteria(Column.getColumn("ADSLayoutLHS", "LAYOUT_ID"), (Object) layoutId, 0));
                    DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutLHS",  c);
                    // Assumes an ADSLayoutLHS row exists for this tab and layout; if none does,
                    // the exception ends the loop in the catch below, and updates already saved
                    // for earlier tabs stay in place.
                    Row r = dataobject.getFirstRow("ADSLayoutLHS");
                    r.set("PRIORITY_ID", newPriorityId++);
                    dataobject.updateRow(r);
                    // Each tab's row is saved on its own, so the reorder is not applied as one
                    // unit.
                    CommonUtil.getPersistence().update(dataobject);
                } else {
                    Criteria c = new Criteria(Column.getColumn("ADSLayoutLHS", "TAB_ID"), (Object) tabId, 0);
                    c = c.and(new Criteria(Column.getColumn("ADSLayoutLHS", "LAYOUT_ID"), (Object) layoutId, 0));
                    DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutLHS",  c);
                    Row r = dataobject.getFirstRow("ADSLayoutLHS");
                    r.set("PRIORITY_ID", currentTabs.getLong(String.valueOf(tabId)));
                    dataobject.updateRow(r);
                    CommonUtil.getPersistence().update(dataobject);
                }
            } 
        } catch (Exception e) {
            out.log(Level.INFO, " ",  e);
        }
    }
    
    /**
     * Gets tabs under layout
     * @param layoutId
     * @return JSON with tabs in map
     */
    public static JSONObject getLayoutTabs(long layoutId) {
        JSONObject layoutTabs = new JSONObject();
        // Positions start at 1 and follow the row order of the fetched DataObject.
        int order = 1;
        try {
            Criteria c = new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), (Object)layoutId, 0);
            DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutTabs",  c);
            Iterator it = dataobject.getRows("ADSLayoutTabs", c);
            while (it.hasNext()) {
                Row s = (Row) it.next();
                Long tabId = (Long) s.get("TAB_ID");
                layoutTabs.put(String.valueOf(order), tabId);
                order++;
            }
        } catch (Exception ex) {
            // On failure the tabs collected so far are returned, which may be an empty object.
            out.log(Level.INFO, " ",  ex);
        }
        return layoutTabs;
    }
    /**
     * Gets tab details belonging to layout id
     * @param layoutId
     * @param selectedTabId - tab to be marked as selected
     * @param rb - bundle used to resolve tab names
     */
    public static JSONArray getLayoutTabsDetails(Long layoutId, Long selectedTabId, ADSResourceBundle rb) {
        JSONArray layoutTabs = new JSONArray();
        try {
            // This empty row is used only to get the table's column list, so each tab object gets
            // a key for every column.
            Row r = new Row("ADSLayoutTabs");
            List columns = r.getColumns();
            Criteria c = new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), layoutId, 0);
            DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutTabs",  c);
            Iterator it = dataobject.getRows("ADSLayoutTabs");
            while (it.hasNext()) {
                r = (Row) it.next();
                JSONObject tab = new JSONObject();
                for (int i = 0; i < columns.size(); i++) {

                    String column = (String) columns.get(i);
                    // Only the matching tab gets IS_SELECTED; the other tabs have no such key
                    // rather than false, and no tab is marked when selectedTabId is null.
                    if (column.equals("TAB_ID") && selectedTabId != null) {
                        Long tabId = (Long) r.get(column);
                        if (tabId.equals(selectedTabId)) {
                            tab.put("IS_SELECTED", true);
                        } 
                    }

                    // TAB_NAME holds a bundle key and is replaced by its resolved text; other
                    // columns are copied as stored.
                    tab.put(column, 
                            column.equals("TAB_NAME")?rb.getString((String)r.get(column)):r.get(column));
                }
                layoutTabs.put(tab);
            }
        } catch (Exception e) {
            // On failure the array holds only the tabs built before the exception.
            out.log(Level.INFO, " ",  e);
        }
        return layoutTabs;
    } 
    
    /**
     * Gets list of tabs without containers under a layout
     * @param layoutId
     * @return JSONObject List in Map format
     */
    public static JSONObject getEmptyTabs(long layoutId){
        JSONObject emptyTabs = new JSONObject();
        int order = 1;
        try {
            Criteria c = new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), (Object)layoutId, 0);
            DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutTabs",  c);
            Iterator it = dataobject.getRows("ADSLayoutTabs", c);
            while (it.hasNext()) {
                Row s = (Row) it.next();
                Long tabId = (Long) s.get("TAB_ID");
                // Runs one query per tab; because isEmptyTab answers true when its query fails,
                // such tabs are counted as empty.
                if (isEmptyTab(tabId)) {
                    emptyTabs.put(String.valueOf(order), tabId);
                    order++;
                }
            }
            // COUNT equals the number of empty tabs found, e.g. two empty tabs leave order at 3,
            // so COUNT is 2; it is missing if an exception occurred first.
            emptyTabs.put("COUNT", order-1);
        } catch (Exception ex) {
            out.log(Level.INFO, " ",  ex);
        }
        return emptyTabs;
    }
    /**
     * Check for empty tab
     * @return boolean
     */
    public static boolean isEmptyTab(long tabId) {
        try {
            // A tab counts as empty when no ADSTabVsContainer row refers to it.
            Criteria c = new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"),(Object)tabId ,0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSTabVsContainer",c);
            if (dataObject.isEmpty()) {
                return true;
            }  else {
                return false;
            } 
        } catch (Exception ex) {
            out.log(Level.INFO, " ",  ex);
        }
        // Reached only after an exception, so a failed lookup reports the tab as empty.
        return true;
    }

    /**
     * to update the name of tab in a layout
     * @param layoutId
     * @param tabId
     * @param tabName
     */
    public static long updateTab(long layoutId, long tabId, String tabName) {
        try {
            // The tab must match both id and layout, so a tab from another layout is not renamed.
            Criteria c = new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), (Object)tabId, 0);
            c = c.and(new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), (Object)layoutId, 0));
            DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutTabs",  c);
            // This assumes the tab exists in this layout; otherwise the failure is logged and
            // 0 is returned.
            Row r = dataobject.getFirstRow("ADSLayoutTabs");
            r.set("TAB_NAME", tabName);
            dataobject.updateRow(r);
            CommonUtil.getPersistence().update(dataobject);
        } catch (Exception e){
            out.log(Level.INFO,"Error in updating tab method - updateTab", e);
            return 0;
        }
        // The given tabId is returned only when the update succeeded.
        return tabId;
    }
    
    // Only customizable tabs are deleted
    public static void removeTab(Long layoutId, Long tabId) {
        try {
            // All three conditions must hold; if no row matches, nothing is deleted.
            Criteria c = new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), (Object)tabId, 0);
            c = c.and(new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), (Object)layoutId, 0));
            c = c.and(new Criteria(Column.getColumn("ADSLayoutTabs", "IS_CUSTOMIZABLE"), (Object) true, 0));
            CommonUtil.getPersistence().delete(c);
        } catch (Exception e) {
            out.log(Level.INFO, " ",  e);
        }
    }
    /**
     * to add a tab to a layout
     * @param layoutId
     * @param tabName
     */
    public static long addTab(long layoutId, String tabName) {
        // Stays 0 if inserting the tab fails; if the tab insert succeeds but a later step fails,
        // the generated id is still returned.
        long tabId = 0;
        try {
            DataObject dataobject =CommonUtil.getPersistence().constructDataObject();
            Row r = new Row("ADSLayoutTabs");
            r.set("LAYOUT_ID", (Object)layoutId);
            r.set("TAB_NAME",tabName );
            r.set("IS_CUSTOMIZABLE", true);
            dataobject.addRow(r);
            CommonUtil.getPersistence().add(dataobject);
            //TAB_ID is generated when the row is added
            dataobject = CommonUtil.getPersistence().constructDataObject();
            tabId = (Long) r.get("TAB_ID");
            r = new Row("ADSLayoutLHS");
            r.set("LAYOUT_ID", (Object)layoutId);
            r.set("TAB_ID", (Object)tabId);
            // Places the new tab after all existing ones, e.g. a current maximum of 4 gives
            // priority 5.
            r.set("PRIORITY_ID",
                CustomizationHandler.getMaxPriorityId("ADSLayoutLHS", "LAYOUT_ID", String.valueOf(layoutId))+1l);
            dataobject.addRow(r);
            out.log(Level.INFO,"Generating tab with id "+ tabId);
            CommonUtil.getPersistence().add(dataobject);
        } catch (Exception e) {
            // Only the message is logged, without the exception.
            out.log(Level.INFO,"Error in adding tab method - addTab" );
        }
        return tabId;
    }
    
    /**
     * Get default tab id
     */
    public static long getDefaultTabId(long layoutId) {
        long tabId = 0;
        try {
            Criteria c = new Criteria(Column.getColumn("ADSLayoutLHS", "LAYOUT_ID"), (Object)layoutId, 0);
            // The default tab is the one at PRIORITY_ID 1; 0 is returned when no row has that
            // value.
            c = c.and(new Criteria(Column.getColumn("ADSLayoutLHS", "PRIORITY_ID"), (Object)1l, 0));
            DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutLHS",  c);
            if (!dataobject.isEmpty()) {
                Row r = dataobject.getFirstRow("ADSLayoutLHS");
                tabId = (Long) r.get("TAB_ID");
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Error in getting default tab id method - getDefaultTabId");
        }
        return tabId;
    }
    
    /**
     * Gets tab id with lowest priority
     * @param layoutId
     */
    public static long getTabIdWithLowestPriority(long layoutId) {
        long tabId = 0;
        try {
            Criteria c = new Criteria(Column.getColumn("ADSLayoutLHS", "LAYOUT_ID"), (Object)layoutId, 0);
            DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutLHS",  c);
            // Sorting by PRIORITY_ID in ascending order puts the row with the smallest PRIORITY_ID
            // first, so unlike getDefaultTabId this finds a tab even when none has exactly 1.
            dataobject.sortRows("ADSLayoutLHS", new SortColumn[]{new SortColumn(Column.getColumn("ADSLayoutLHS", "PRIORITY_ID"), true)});
            if (!dataobject.isEmpty()) {
                Row r = dataobject.getFirstRow("ADSLayoutLHS");
                tabId = (Long) r.get("TAB_ID");
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Error in getting tab id with lowest priority. Method - getTabIdWithLowestPriority");
        } 
        return tabId;
    } 
    
    /**
     * Get tab details using attribute name
     * @param tabId
     * @param attrName
     */
    public static String getTabDetails(long tabId, String attrName) {
        String value = null;
        try {
            Criteria c = new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), (Object)tabId, 0);
            DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutTabs",  c);
            if (!dataobject.isEmpty()) {
                Row r =dataobject.getFirstRow("ADSLayoutTabs");
                // Returns null both for an unknown tab and for a null column; other values are
                // turned into text with toString.
                if (r.get(attrName)!=null) {
                    value = r.get(attrName).toString();
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO,"Error in getting tab details method - getTabDetails" );
        }
        return value;
    }
    
    /**
     * Gets details of tab created in LHS
     * @param tabId
     * @param attrName
     */
    public static String getLHSTabDetails(long tabId, String attrName) {
        String value = null;
        try {
            // Matches on tab id alone and takes the first row, without regard to layout.
            Criteria c = new Criteria(Column.getColumn("ADSLayoutLHS", "TAB_ID"), (Object)tabId, 0);
            DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutLHS",  c);
            if (!dataobject.isEmpty()) {
                Row r =dataobject.getFirstRow("ADSLayoutLHS");
                // String.valueOf turns a null column into the text "null", unlike getTabDetails,
                // which returns null.
                value = String.valueOf(r.get(attrName));
            }
        } catch (Exception e) {
            out.log(Level.INFO,"Error in getting lhs tab details method - getLHSTabDetails" );
        }
        return value;
    }
    
    /* Links a container to a tab */
    public static void setTabContainer(JSONObject dataModel) {
        try {
            //TAB DetailS
            Long containerId = dataModel.getLong("CONTAINER_ID");
            // Starting at 1 means the first link ever saved gets priority 2; otherwise the new
            // link gets one more than the largest PRIORITY_ID, e.g. 5 gives 6.
            Long priorityId = 1l;
            // The null criteria loads every ADSTabVsContainer row, so the maximum is taken across
            // all tabs, not only the target tab.
            DataObject dO = CommonUtil.getPersistence().get("ADSTabVsContainer", (Criteria) null);
            Iterator<Row> it = dO.getRows("ADSTabVsContainer");
            while(it.hasNext()) {
                Row conRow = it.next();
                if (priorityId < (Long) conRow.get("PRIORITY_ID")) {
                    priorityId = (Long) conRow.get("PRIORITY_ID");
                }
            }
            Row row = new Row("ADSTabVsContainer");
            row.set("TAB_ID", dataModel.getLong("TAB_ID"));
            row.set("CONTAINER_ID", containerId);
            row.set("PRIORITY_ID", priorityId+1);
            dO.addRow(row);
            // Update saves the DataObject, which holds the fetched rows plus the new one, so the
            // new link is inserted.
            CommonUtil.getPersistence().update(dO);
        } catch (Exception e) {
            out.log(Level.INFO, " ",  e);
        }
    }
    
    /**
     * Links a component and module to a container by adding one ADSContainerVsComponent row; if
     * any of the three ids is missing from dataModel, getLong throws, the error is logged and
     * nothing is written.
     */
    public static void setNewTabComponent(JSONObject dataModel) {
        try {
            //Component Details
            Long containerId = dataModel.getLong("CONTAINER_ID");
            DataObject dO = CommonUtil.getPersistence().get("ADSContainerVsComponent", (Criteria) null);
            Row row = new Row("ADSContainerVsComponent");
            row.set("CONTAINER_ID", containerId);
            row.set("COMPONENT_ID", dataModel.getLong("COMPONENT_ID"));
            row.set("MODULE_ID", dataModel.getLong("MODULE_ID"));
            dO.addRow(row);
            CommonUtil.getPersistence().update(dO);
        } catch (Exception e) {
            out.log(Level.INFO, " ",  e);
        }
    }
    
}
