package com.calvodex.ads.fw.sms;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The SMS gateway settings, kept as the JSON text of the product param SMS_SETTINGS
 * (SELECTED_PROVIDER, the provider class and its ACCESS_PARAM).
 */
public class SMSHandler {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /** @return the settings; empty when no gateway is configured */
    public static JSONObject getSMSSettings() {
        try {
            DataObject dataObject = DataAccess.get("ADSProductParams",
                    new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"), "SMS_SETTINGS", QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                Object value = dataObject.getFirstRow("ADSProductParams").get("PARAM_VALUE");
                if (value != null && !value.toString().trim().isEmpty()) {
                    return new JSONObject(value.toString());
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return new JSONObject();
    }
}
