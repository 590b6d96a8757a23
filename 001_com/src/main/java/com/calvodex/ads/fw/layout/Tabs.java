/*
 * Builds the tab list of a layout by joining two reads: the ADSLayoutLHS rows give the order and
 * the ADSLayoutTabs rows of the same layout give the content, matched in memory by TAB_ID. Each
 * table is read once, and each ordered entry is then looked up among the fetched tab rows instead
 * of being queried again.
 */
package com.calvodex.ads.fw.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Data model of the tabs of a layout: the ADSLayoutTabs rows, keyed "1", "2", ... in the order of
 * their ADSLayoutLHS.PRIORITY_ID, each with its PRIORITY_ID added.
 */
public class Tabs implements LayoutConstants {

    private static Logger out = Logger.getLogger("ADSLayoutLogger");

    public JSONObject getDataModel(Long layoutId) {
        // Without a bundle, TAB_NAME is left as stored.
        return getDataModel(layoutId, null);
    }

    /**
     * @param rb when given, TAB_NAME (a bundle key) is resolved through it
     */
    public JSONObject getDataModel(Long layoutId, ADSResourceBundle rb) {
        JSONObject tabs = new JSONObject();
        try {
            Criteria c = new Criteria(Column.getColumn(ADS_LAYOUT_LHS, LAYOUT_ID), layoutId, QueryConstants.EQUAL);
            DataObject lhs = DataAccess.get(ADS_LAYOUT_LHS, c);
            lhs.sortRows(ADS_LAYOUT_LHS, new SortColumn(Column.getColumn(ADS_LAYOUT_LHS, PRIORITY_ID), true));
            DataObject tabRows = DataAccess.get(ADS_LAYOUT_TABS,
                    new Criteria(Column.getColumn(ADS_LAYOUT_TABS, LAYOUT_ID), layoutId, QueryConstants.EQUAL));
            int order = 1;
            Iterator<Row> it = lhs.getRows(ADS_LAYOUT_LHS);
            while (it.hasNext()) {
                Row lhsRow = it.next();
                // The lookup runs only over tab rows already fetched for this layout, so a tab
                // stored under another layout id is not found.
                Row tabRow = tabRows.getRow(ADS_LAYOUT_TABS,
                        new Criteria(Column.getColumn(ADS_LAYOUT_TABS, TAB_ID), lhsRow.get(TAB_ID), QueryConstants.EQUAL));
                // Ordering rows with no matching tab are skipped without using up a position, so
                // keys stay contiguous: if the second of three has no tab, the keys are "1" and
                // "2".
                if (tabRow == null) {
                    continue;
                }
                JSONObject tab = JSONUtil.getRowAsJSON(tabRow);
                // PRIORITY_ID is copied from the ordering row, because the key carries only the
                // position.
                tab.put(PRIORITY_ID, lhsRow.get(PRIORITY_ID));
                if (rb != null && tab.has(TAB_NAME)) {
                    // The stored name is passed to the bundle as a key, and the bundle's answer
                    // replaces it.
                    tab.put(TAB_NAME, rb.getString(tab.getString(TAB_NAME)));
                }
                tabs.put(String.valueOf(order++), tab);
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return tabs;
    }
}
