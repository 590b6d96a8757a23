/*
 * Reads the containers linked to one tab, sorts them ascending by PRIORITY_ID and stores each row
 * as JSON under a 1-based position key, so reading "1", "2", ... gives the order of the tab. Any
 * error is logged and the object filled so far is returned.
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
 * Data model of the containers of a tab: the ADSTabVsContainer rows (TAB_ID, CONTAINER_ID,
 * PRIORITY_ID), keyed "1", "2", ... in PRIORITY_ID order.
 */
public class TabContainers implements LayoutConstants {

    private static Logger out = Logger.getLogger("ADSLayoutLogger");

    public JSONObject getDataModel(Long tabId) {
        JSONObject containers = new JSONObject();
        try {
            Criteria c = new Criteria(Column.getColumn(ADS_TAB_VS_CONTAINER, TAB_ID), tabId, QueryConstants.EQUAL);
            DataObject dataObject = DataAccess.get(ADS_TAB_VS_CONTAINER, c);
            dataObject.sortRows(ADS_TAB_VS_CONTAINER, new SortColumn(Column.getColumn(ADS_TAB_VS_CONTAINER, PRIORITY_ID), true));
            // Keys count positions from 1: priorities 2, 4 and 10 give keys "1", "2" and "3".
            int order = 1;
            Iterator<Row> it = dataObject.getRows(ADS_TAB_VS_CONTAINER);
            while (it.hasNext()) {
                containers.put(String.valueOf(order++), JSONUtil.getRowAsJSON(it.next()));
            }
        } catch (Exception e) {
            // Failures are only logged, so an empty result can mean either no containers or a
            // failed read.
            out.log(Level.INFO, " ", e);
        }
        return containers;
    }
}
