package com.calvodex.ads.fw.feedback;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Values of the hidden custom fields of the feedback form (ADSFeedbackFields with IS_CUSTOM_FIELD),
 * sent with each feedback. This default takes each field's value from the product parameter of the
 * same name (PRODUCT_NAME for the product name), "" when there is none; a product can name its own
 * subclass in the FEEDBACK_CUSTOM_FIELDS_PROVIDER parameter.
 */
public class ADSFeedbackProvider {

    private static Logger logger = Logger.getLogger("ADSLogger");

    public JSONObject getCustomFieldValues() {
        JSONObject values = new JSONObject();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSFeedbackFields", "IS_CUSTOM_FIELD"), true, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSFeedbackFields", criteria);
            Iterator it = dataObject.getRows("ADSFeedbackFields");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                if (!"hidden".equalsIgnoreCase(String.valueOf(row.get("FIELD_TYPE")))) {
                    continue;
                }
                String fieldName = (String) row.get("FIELD_NAME");
                values.put(fieldName, getValue(fieldName));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while reading the feedback fields", e);
        }
        return values;
    }

    protected String getValue(String fieldName) {
        if ("PRODUCT_NAME".equalsIgnoreCase(fieldName)) {
            return CommonUtil.getProductName();
        }
        String value = CommonUtil.getProductParamValue(fieldName);
        return value == null ? "" : value;
    }
}
