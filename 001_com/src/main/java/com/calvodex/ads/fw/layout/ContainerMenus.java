/*
 * Lists a container's menu rows from ADSContainerMenus as a JSON object whose keys are positions
 * rather than ids; each value is the whole row converted by JSONUtil. Errors are logged and the
 * entries gathered so far are returned.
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
 * Data model of the menu entries of a container: its ADSContainerMenus rows (MENU_NAME,
 * MENU_ACTION, PRIORITY_ID), keyed "1", "2", ... in PRIORITY_ID order.
 */
public class ContainerMenus implements LayoutConstants {

    private static Logger out = Logger.getLogger("ADSLayoutLogger");

    static final String TABLE = "ADSContainerMenus";

    public JSONObject getDataModel(Long containerId) {
        JSONObject menus = new JSONObject();
        try {
            Criteria c = new Criteria(Column.getColumn(TABLE, CONTAINER_ID), containerId, QueryConstants.EQUAL);
            DataObject dataObject = DataAccess.get(TABLE, c);
            // Sorting ascending by PRIORITY_ID in memory sets the order the position keys follow.
            dataObject.sortRows(TABLE, new SortColumn(Column.getColumn(TABLE, PRIORITY_ID), true));
            // Positions are dense and start at 1 whatever the priorities are: priorities 2, 5 and
            // 9 become keys "1", "2" and "3".
            int order = 1;
            Iterator<Row> it = dataObject.getRows(TABLE);
            while (it.hasNext()) {
                menus.put(String.valueOf(order++), JSONUtil.getRowAsJSON(it.next()));
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return menus;
    }
}
