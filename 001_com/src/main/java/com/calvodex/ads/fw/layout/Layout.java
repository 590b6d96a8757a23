package com.calvodex.ads.fw.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Data model of a user's layout: the ADSLayout row (LAYOUT_ID, LAYOUT_NAME, USER_ID).
 */
public class Layout implements LayoutConstants {

    private static Logger out = Logger.getLogger("ADSLayoutLogger");

    /**
     * @param userId the owner of the layout
     * @param layoutName the layout to pick; null picks the user's layout with the lowest id
     * @return the layout row as JSON, empty when the user has no such layout
     */
    public JSONObject getDataModel(Long userId, String layoutName) {
        JSONObject layout = new JSONObject();
        try {
            Criteria c = new Criteria(Column.getColumn(ADS_LAYOUT, USER_ID), userId, QueryConstants.EQUAL);
            if (layoutName != null) {
                c = c.and(new Criteria(Column.getColumn(ADS_LAYOUT, LAYOUT_NAME), layoutName, QueryConstants.EQUAL));
            }
            DataObject dataObject = DataAccess.get(ADS_LAYOUT, c);
            if (!dataObject.isEmpty()) {
                dataObject.sortRows(ADS_LAYOUT, new SortColumn(Column.getColumn(ADS_LAYOUT, LAYOUT_ID), true));
                layout = JSONUtil.getRowAsJSON(dataObject.getFirstRow(ADS_LAYOUT));
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return layout;
    }
}
