/*
 * Reads the right-hand side rows of one layout, sorts them ascending by PRIORITY_ID and stores
 * each as JSON under a 1-based position key, so walking "1", "2", ... gives display order. Any
 * error is logged and whatever was filled so far is returned.
 */
package com.calvodex.ads.fw.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Data model of the right-hand side containers of a layout: the ADSLayoutRHS rows (LAYOUT_ID,
 * CONTAINER_ID, PRIORITY_ID), keyed "1", "2", ... in PRIORITY_ID order.
 */
public class RHSContainers implements LayoutConstants {

    private static Logger out = Logger.getLogger("ADSLayoutLogger");

    public JSONObject getDataModel(Long layoutId) {
        JSONObject containers = new JSONObject();
        try {
            Criteria c = new Criteria(Column.getColumn(ADS_LAYOUT_RHS, LAYOUT_ID), layoutId, QueryConstants.EQUAL);
            DataObject dataObject = DataAccess.get(ADS_LAYOUT_RHS, c);
            dataObject.sortRows(ADS_LAYOUT_RHS, new SortColumn(Column.getColumn(ADS_LAYOUT_RHS, PRIORITY_ID), true));
            // Keys are positions, not priorities: stored priorities 5, 9 and 12 become keys "1",
            // "2" and "3", so gaps never show in the keys.
            int order = 1;
            Iterator<Row> it = dataObject.getRows(ADS_LAYOUT_RHS);
            while (it.hasNext()) {
                containers.put(String.valueOf(order++), JSONUtil.getRowAsJSON(it.next()));
            }
        } catch (Exception e) {
            // A failed read yields an empty or partly filled object instead of an exception, so
            // callers see it the same way as a layout with no right-hand containers.
            out.log(Level.INFO, " ", e);
        }
        return containers;
    }
}
