/*
 * Reads node settings back from the ADSESNodeDetails table and forwards live cluster queries to
 * ESHandler. A lookup selects a host's row by master flag and rebuilds a NodeConfiguration through
 * its constructor, so derived values are computed again instead of read from the table.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.node;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class NodeHandler
{
    public static Logger logger = Logger.getLogger("ESLogger");

    public static NodeConfiguration getNodeProperties(String hostName)
    {
        return getNodeProperties(hostName, false);
    }

    /**
     * Only the first matching row is used. A row-level null in any column read here throws,
     * because only DataAccessException is caught, and that case returns null. Returns null when no
     * row matches.
     */
    public static NodeConfiguration getNodeProperties(String hostName, boolean isMaster)
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSESNodeDetails"));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));

        Criteria criteria = new Criteria(Column.getColumn("ADSESNodeDetails", "HOST_NAME"),
                hostName, 0, false)
                .and(Column.getColumn("ADSESNodeDetails", "IS_MASTER"), isMaster, 0);

        selectQuery.setCriteria(criteria);
        try
        {
            DataObject dObj = CommonUtil.getPersistenceLite().get(selectQuery);
            if (!dObj.isEmpty())
            {
                Row row = dObj.getFirstRow("ADSESNodeDetails");

                // Running the constructor again re-derives nodeName from PRODUCT_NAME. A stored
                // Linux directory such as "/home/es/data" already contains "home", so it is not
                // prefixed twice. Heap size and role flags fall back to their defaults.
                NodeConfiguration nodeConf = new NodeConfiguration(
                        row.get("HOST_NAME").toString(), row.get("USER_NAME").toString(),
                        row.get("PASSWORD").toString(), row.get("OS").toString(),
                        row.get("DOMAIN_NAME").toString(), row.get("DIRECTORY").toString(),
                        (Integer) row.get("TCP_PORT"), row.get("PRODUCT_NAME").toString());
                // Only IS_SUCCESSFUL is restored beyond the constructor arguments. The cast
                // unboxes, so a null value in that column throws.
                nodeConf.setSuccessfulStart((Boolean) row.get("IS_SUCCESSFUL"));
                return nodeConf;
            }
        }
        catch (DataAccessException e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Returns whatever ESHandler reports for the running cluster, not the table rows read above.
     */
    public static JSONArray getLiveNodeDetails()
    {
        return ESHandler.getAllNodeDetails();
    }

    public static Map<String, String> getNodeIdMap()
    {
        return ESHandler.getNodeIdMap();
    }
}
