package com.calvodex.ads.fw.alarm;

import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Whether the administrator is mailed when a product was down (the server found at start that it
 * had stopped without a shutdown). Kept per product as the product parameter
 * DOWNTIME_ALARM_ENABLED.
 */
public class DownTimeAlarm {

    private static Logger logger = Logger.getLogger("ADSLogger");

    private static final String PARAM = "DOWNTIME_ALARM_ENABLED";

    /**
     * PRODUCT_NAME and IS_ENABLED; null when the product is not known.
     */
    public static JSONObject getDownTimeSettings(String productName) {
        Long productId = CommonUtil.getProductId(productName);
        if (productId == null) {
            return null;
        }
        JSONObject settings = new JSONObject();
        settings.put("PRODUCT_NAME", productName);
        settings.put("IS_ENABLED", Boolean.parseBoolean(CommonUtil.getProductParamValue(productId, PARAM)));
        return settings;
    }

    /**
     * Saves IS_ENABLED for the product named in PRODUCT_NAME.
     */
    public static boolean updateDownTimeSettings(JSONObject settings) {
        String productName = settings.optString("PRODUCT_NAME", CommonUtil.getProductName());
        Long productId = CommonUtil.getProductId(productName);
        if (productId == null) {
            logger.info("Unknown product " + productName);
            return false;
        }
        return CommonUtil.setProductParamValue(productId.toString(), PARAM, String.valueOf(settings.optBoolean("IS_ENABLED", false)));
    }
}
