package com.calvodex.ads.fw.roboupdate;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The automatic update (RoboUpdate) of the product: whether it is switched on, and the history of
 * the service packs applied, kept in ADSRUMAudit.
 */
public class RoboUpdateHandler {

    private static Logger logger = Logger.getLogger("ADSLogger");

    static final String ENABLE_PARAM = "ROBO_UPDATE_ENABLED";
    private static final String SCHEDULE_NAME = "AutomaticDownloadSchedule";

    /**
     * ENABLE_UPDATE: whether updates are downloaded and applied by the scheduler.
     */
    public static JSONObject getSchedulerSettings() {
        JSONObject settings = new JSONObject();
        settings.put("ENABLE_UPDATE", Boolean.parseBoolean(CommonUtil.getProductParamValue(ENABLE_PARAM)));
        return settings;
    }

    public static void setRoboUpdateStatus(Boolean enable) {
        boolean enabled = enable != null && enable;
        CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), ENABLE_PARAM, String.valueOf(enabled));
        // the switch that the product settings read (ProductHandler: SchedulerUtil.isEnabled of this schedule)
        if (enabled) {
            com.calvodex.o365.server.scheduler.SchedulerUtil.enableScheduler(SCHEDULE_NAME);
        } else {
            com.calvodex.o365.server.scheduler.SchedulerUtil.disableScheduler(SCHEDULE_NAME);
        }
        logger.info("RoboUpdate " + (enabled ? "enabled" : "disabled"));
    }

    /**
     * The updates of this product (or of the product named in the request's PRODUCT_NAME), newest
     * first: BUILD_NO, VERSION, STATUS, STATUS_MESSAGE and UPDATE_TIME ("d MMMMM yyyy HH:mm:ss").
     */
    public static JSONArray getAllUpdateHistory(HttpServletRequest request) {
        JSONArray history = new JSONArray();
        String productName = request != null && request.getParameter("PRODUCT_NAME") != null
                ? request.getParameter("PRODUCT_NAME") : CommonUtil.getProductName();
        SimpleDateFormat format = new SimpleDateFormat("d MMMMM yyyy HH:mm:ss");
        for (Row row : getHistoryRows(productName)) {
            JSONObject entry = new JSONObject();
            entry.put("BUILD_NO", row.get("BUILD_NO"));
            entry.put("VERSION", row.get("VERSION"));
            entry.put("STATUS", row.get("STATUS"));
            entry.put("STATUS_MESSAGE", row.get("STATUS_MESSAGE"));
            Object time = row.get("UPDATED_TIME");
            entry.put("UPDATE_TIME", time == null ? "" : format.format(new Date(((Number) time).longValue())));
            history.put(entry);
        }
        return history;
    }

    /**
     * ADSRUMAudit rows of the product, newest first.
     */
    static List<Row> getHistoryRows(String productName) {
        List<Row> rows = new ArrayList<>();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSRUMAudit", "PRODUCT_ID"), CommonUtil.getProductId(productName), QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSRUMAudit", criteria);
            Iterator it = dataObject.getRows("ADSRUMAudit");
            while (it.hasNext()) {
                rows.add((Row) it.next());
            }
            rows.sort((a, b) -> Long.compare(toLong(b.get("UPDATED_TIME")), toLong(a.get("UPDATED_TIME"))));
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while reading the update history", e);
        }
        return rows;
    }

    private static long toLong(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }
}
