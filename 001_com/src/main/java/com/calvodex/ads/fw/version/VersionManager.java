package com.calvodex.ads.fw.version;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Versions of the integrated products, from the product params each product keeps
 * (ADSProductParams BUILD_NUMBER and PRODUCT_VERSION of its PRODUCT_ID).
 */
public class VersionManager {

    /** @return BUILD_NUMBER (a number) and PRODUCT_VERSION of the product, those that are known */
    public static JSONObject getProductVersion(Long productId) throws Exception {
        JSONObject version = new JSONObject();
        Criteria c = new Criteria(Column.getColumn("ADSProductParams", "PRODUCT_ID"), productId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"), new String[]{"BUILD_NUMBER", "PRODUCT_VERSION"}, QueryConstants.IN));
        DataObject dataObject = DataAccess.get("ADSProductParams", c);
        for (Iterator<Row> it = dataObject.getRows("ADSProductParams"); it.hasNext();) {
            Row row = it.next();
            Object value = row.get("PARAM_VALUE");
            if (value == null) {
                continue;
            }
            if ("BUILD_NUMBER".equals(row.get("PARAM_NAME"))) {
                version.put("BUILD_NUMBER", Long.parseLong(value.toString().trim()));
            } else {
                version.put("PRODUCT_VERSION", value.toString());
            }
        }
        return version;
    }
}
