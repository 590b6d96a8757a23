package com.calvodex.ads.fw.license.alarm;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.me.util.ClientUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Licence usage mail: how much of the licence is in use (from the product's class named by the
 * LICENSE_UTIL_IMPL product parameter, whose static getLicenseUsage() gives, per licensed
 * component, USED and LICENSED counts) and when the next mail may go (the ADSLicenseUsage row:
 * IS_ENABLED, ADMIN_MAIL_ID, TEMPLATE_ID, INTERVAL_DAYS, NEXT_MAIL_TIME).
 */
public class LicenseUsageHandler {

    private static Logger out = Logger.getLogger("ADSLogger");

    private static final String TABLE = "ADSLicenseUsage";
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * PROP_STATUS ("exceeded", "reached", "nearing" at 90 % or more, else "stats"), PARAM_TABLE
     * (an HTML table of component, used and licensed counts) and TEMPLATE_ID of the mail; empty
     * when the usage cannot be read.
     */
    public static JSONObject getLicenseParamMessage() {
        JSONObject result = new JSONObject();
        try {
            String className = CommonUtil.getProductParamValue("LICENSE_UTIL_IMPL");
            if (className == null) {
                return result;
            }
            JSONObject usage = (JSONObject) Class.forName(className).getMethod("getLicenseUsage").invoke(null);
            String status = "stats";
            StringBuilder table = new StringBuilder("<table>");
            for (String component : usage.keySet()) {
                JSONObject counts = usage.getJSONObject(component);
                long used = counts.getLong("USED");
                long licensed = counts.getLong("LICENSED");
                table.append("<tr><td>").append(ClientUtil.htmlEscape(component)).append("</td><td>").append(used)
                        .append("</td><td>").append(licensed).append("</td></tr>");
                status = worse(status, used > licensed ? "exceeded" : used == licensed ? "reached" : used * 10 >= licensed * 9 ? "nearing" : "stats");
            }
            table.append("</table>");
            result.put("PROP_STATUS", status);
            result.put("PARAM_TABLE", table.toString());
            result.put("TEMPLATE_ID", getLicenseUsageRow().optLong("TEMPLATE_ID", 0L));
        } catch (Exception e) {
            out.log(Level.INFO, "LicenseUsageHandler.getLicenseParamMessage", e);
        }
        return result;
    }

    /** The usage mail settings row; empty when none is stored. */
    public static JSONObject getLicenseUsageRow() {
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(TABLE, (Criteria) null);
            if (!dataObject.isEmpty()) {
                return JSONUtil.getRowAsJSON(dataObject.getFirstRow(TABLE));
            }
        } catch (Exception e) {
            out.log(Level.INFO, "LicenseUsageHandler.getLicenseUsageRow", e);
        }
        return new JSONObject();
    }

    /** True when the next mail is due (no mail sent yet, or NEXT_MAIL_TIME has passed). */
    public static Boolean getAttemptStatus() {
        JSONObject row = getLicenseUsageRow();
        return !row.has("NEXT_MAIL_TIME") || row.getLong("NEXT_MAIL_TIME") <= System.currentTimeMillis();
    }

    /** Puts the next mail INTERVAL_DAYS (1 when unset) from now. */
    public static void updateSchedule() throws Exception {
        DataObject dataObject = CommonUtil.getPersistence().get(TABLE, (Criteria) null);
        boolean isNew = dataObject.isEmpty();
        Row row = isNew ? new Row(TABLE) : dataObject.getFirstRow(TABLE);
        Object interval = row.get("INTERVAL_DAYS");
        long days = interval == null ? 1L : ((Number) interval).longValue();
        row.set("NEXT_MAIL_TIME", System.currentTimeMillis() + days * DAY);
        if (isNew) {
            dataObject.addRow(row);
        } else {
            dataObject.updateRow(row);
        }
        CommonUtil.getPersistence().update(dataObject);
    }

    private static String worse(String a, String b) {
        String order = "stats,nearing,reached,exceeded";
        return order.indexOf(a) >= order.indexOf(b) ? a : b;
    }
}
