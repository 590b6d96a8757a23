/*
 * Builds one container's JSON model from two lookups by CONTAINER_ID: the ADSLayoutContainers row
 * converted column by column through JSONUtil, then ICON_STYLE from ADSContainerVsType laid over
 * it. Any error is logged and whatever was built so far is returned.
 */
package com.calvodex.ads.fw.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Data model of one container: its ADSLayoutContainers row (CONTAINER_NAME, WIDTH, HEIGHT, ...)
 * with the ICON_STYLE of its ADSContainerVsType row when there is one.
 */
public class Container implements LayoutConstants {

    private static Logger out = Logger.getLogger("ADSLayoutLogger");

    public JSONObject getDataModel(Long containerId) {
        JSONObject container = new JSONObject();
        try {
            DataObject dataObject = DataAccess.get(ADS_LAYOUT_CONTAINERS,
                    new Criteria(Column.getColumn(ADS_LAYOUT_CONTAINERS, CONTAINER_ID), containerId, QueryConstants.EQUAL));
            // With no container row the object stays empty, yet ICON_STYLE can still be added
            // below, giving an object with that one key.
            if (!dataObject.isEmpty()) {
                container = JSONUtil.getRowAsJSON(dataObject.getFirstRow(ADS_LAYOUT_CONTAINERS));
            }
            DataObject type = DataAccess.get(ADS_CONTAINER_VS_TYPE,
                    new Criteria(Column.getColumn(ADS_CONTAINER_VS_TYPE, CONTAINER_ID), containerId, QueryConstants.EQUAL));
            // Only the first type row is used when several share the container id.
            if (!type.isEmpty() && type.getFirstRow(ADS_CONTAINER_VS_TYPE).get("ICON_STYLE") != null) {
                container.put("ICON_STYLE", type.getFirstRow(ADS_CONTAINER_VS_TYPE).get("ICON_STYLE"));
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return container;
    }
}
