/*
 * For one feature name, collects the enabled ADSFeatures rows into a JSON object keyed by product
 * id, each row turned into upper-case column names by JSONUtil.getRowAsJSON.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The products that have a framework feature (ADSFeatures rows) enabled.
 */
public class FeatureUtil {
	private static Logger out = Logger.getLogger("ADSLogger");

	/**
	 * The enabled ADSFeatures rows of the feature, keyed by product id (as text).
	 */
	public static JSONObject getFeatures(String featureName) {
		JSONObject features = new JSONObject();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSFeatures", "FEATURE_NAME"), featureName, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("ADSFeatures", "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
			DataObject dobj = DataAccess.get("ADSFeatures", criteria);
			Iterator<Row> rows = dobj.getRows("ADSFeatures");
			while (rows.hasNext()) {
				Row row = rows.next();
				// Rows with no PRODUCT_ID are skipped, and a later row for the same product
				// replaces the earlier one, as put overwrites the key.
				if (row.get("PRODUCT_ID") != null) {
					features.put(String.valueOf(row.get("PRODUCT_ID")), JSONUtil.getRowAsJSON(row));
				}
			}
		} catch (Exception e) {
			// If reading fails partway, the products collected so far are still returned; an
			// unknown feature gives an empty object.
			out.log(Level.INFO, "FeatureUtil: cannot read the feature " + featureName, e);
		}
		return features;
	}
}
