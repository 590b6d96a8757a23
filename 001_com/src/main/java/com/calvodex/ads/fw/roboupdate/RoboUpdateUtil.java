package com.calvodex.ads.fw.roboupdate;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * State of the last automatic update of a product, and the address that update notices go to.
 */
public class RoboUpdateUtil {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * True when the newest update of the product did not succeed.
     */
    public static boolean isPreviousUpgradeFailed(String productName) {
        List<Row> rows = RoboUpdateHandler.getHistoryRows(productName);
        if (rows.isEmpty()) {
            return false;
        }
        String status = String.valueOf(rows.get(0).get("STATUS"));
        return status.toUpperCase().contains("FAIL");
    }

    /**
     * BUILD_NO, VERSION, STATUS, STATUS_MESSAGE and UPDATED_TIME of the newest update of the
     * product when it failed; empty otherwise.
     */
    public static JSONObject getFailedUpdateDetails(String productName) {
        JSONObject details = new JSONObject();
        if (!isPreviousUpgradeFailed(productName)) {
            return details;
        }
        Row row = RoboUpdateHandler.getHistoryRows(productName).get(0);
        for (String column : new String[] {"BUILD_NO", "VERSION", "STATUS", "STATUS_MESSAGE", "UPDATED_TIME"}) {
            if (row.get(column) != null) {
                details.put(column, row.get(column));
            }
        }
        return details;
    }

    /**
     * The address set for update notices, else the licensee's mail address; null when neither is
     * known.
     */
    public static String getEmail() {
        String mailId = CommonUtil.getProductParamValue("ROBO_UPDATE_MAIL_ID");
        if (mailId != null && !mailId.trim().isEmpty()) {
            return mailId.trim();
        }
        try {
            JSONObject license = LicenseManager.getLicenseDetails();
            if (license != null && license.has("LICENSE_MAIL_ID")) {
                return license.getString("LICENSE_MAIL_ID");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Unable to read the licence mail address", e);
        }
        return null;
    }
}
