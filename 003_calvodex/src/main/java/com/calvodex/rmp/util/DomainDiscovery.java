/*
 * Runs domain discovery on a background thread, then marks it finished in the product
 * configuration row. start returns at once, and the thread hands a Discovery callback to
 * ADDiscovery before updating the counter and status columns.
 */
package com.calvodex.rmp.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.discovery.ad.ADDiscovery;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.constants.RMPCommonFlags;

public class DomainDiscovery {

    /**Start Domain Discovery**/
    public static void start() {
        Discovery discovery = new Discovery();
        Thread thread = new Thread() {
            public void run() {
                ADDiscovery.startDomainDiscovery(discovery);
                try {
                    // A null criteria reads the whole table, and only its first row is changed;
                    // any failure here is printed and leaves both columns as they were.
                    DataObject dataObject = CommonUtil.getPersistence().get("RMPProductConfig", (Criteria) null);
                    Row row = dataObject.getFirstRow("RMPProductConfig");

                    row.set("COUNTER", Integer.valueOf(RMPCommonFlags.RepeatMinCounter.value));
                    row.set("DOMAIN_DISCOVERY_STATUS", Integer.valueOf(RMPCommonFlags.DomainDiscoveryCompleted.value));
                    dataObject.updateRow(row);
                    CommonUtil.getPersistence().update(dataObject);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }
}
