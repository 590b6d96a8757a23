package com.calvodex.ads.fw.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Framework side of building template UIs: the rules that tie the components of a layout to each
 * other (a value of the trigger component shows, hides, enables or fills the target component).
 */
public class UIBuilder implements TemplateConstants {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * @param componentIds the template components placed in the layout
     * @return the ADSTemplateLayoutRules rows whose trigger and target are both among them, each
     *         {TRIGGER_COMPONENT_ID, TARGET_COMPONENT_ID, ACTION, VALUE, CONDITION}; empty when
     *         there are none
     */
    public static JSONArray layoutRules(HashSet<Long> componentIds) {
        JSONArray rules = new JSONArray();
        if (componentIds == null || componentIds.isEmpty()) {
            return rules;
        }
        try {
            Criteria c = new Criteria(Column.getColumn(ADS_TEMPLATE_LAYOUT_RULES, "TRIGGER_COMPONENT_ID"),
                    new ArrayList<Long>(componentIds).toArray(new Long[0]), QueryConstants.IN);
            DataObject dataObject = DataAccess.get(ADS_TEMPLATE_LAYOUT_RULES, c);
            for (Iterator<Row> it = dataObject.getRows(ADS_TEMPLATE_LAYOUT_RULES); it.hasNext();) {
                Row row = it.next();
                Object target = row.get("TARGET_COMPONENT_ID");
                if (target instanceof Number && componentIds.contains(((Number) target).longValue())) {
                    JSONObject rule = new JSONObject();
                    for (String col : new String[]{"TRIGGER_COMPONENT_ID", "TARGET_COMPONENT_ID", "ACTION", "VALUE", "CONDITION"}) {
                        rule.putOpt(col, row.get(col));
                    }
                    rules.put(rule);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Layout rules not readable", e);
        }
        return rules;
    }
}
