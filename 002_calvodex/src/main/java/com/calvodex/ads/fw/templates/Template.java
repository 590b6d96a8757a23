package com.calvodex.ads.fw.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A UI template: the product's subclass loads it (init(Long) from its tables through
 * constructDO, or init(JSONObject) from what the client sends) into the JSON "template"; this
 * class holds that state and builds the fields of each component placed in it.
 */
public abstract class Template implements TemplateConstants {

    protected static Logger logger = Logger.getLogger("ADSLogger");

    public Long templateId = null;
    public JSONObject template = new JSONObject();
    public ADSResourceBundle rb = null;
    public DataObject templateDO = null;
    /** Template components placed in the layout, collected while it is built. */
    public HashSet<Long> availableComps = new HashSet<Long>();
    public boolean isNew = false;

    public abstract void init(Long templateId) throws Exception;

    public abstract void init(JSONObject template) throws Exception;

    /** @return the rows of the template (its tabs, groups, components, definitions, values) */
    public abstract DataObject constructDO(Long templateId);

    public JSONObject toJSONObject() {
        return this.template;
    }

    /**
     * The fields of a template component, in PRIORITY order: each top-level definition mapped to
     * the component (ADSTemplateCompMapping) built by its UI component's handler class
     * (ADSUIComponents.COMPONENT_HANDLER, else TemplateComponentGroupsImpl) and turned to JSON.
     */
    public JSONArray buildComponent(DataObject templateDO, Long compId) throws Exception {
        JSONArray fields = new JSONArray();
        List<Row> definitions = new ArrayList<Row>();
        Iterator<Row> mappings = templateDO.getRows(ADS_TEMPLATE_COMP_MAPPING,
                new Criteria(Column.getColumn(ADS_TEMPLATE_COMP_MAPPING, "TEMPLATE_COMPONENT_ID"), compId, QueryConstants.EQUAL));
        while (mappings.hasNext()) {
            Row definition = templateDO.getRow(ADS_TEMPLATE_COMP_DEFINITION,
                    new Criteria(Column.getColumn(ADS_TEMPLATE_COMP_DEFINITION, "UNIQUE_ID"), mappings.next().get("TEMPLATE_COMP_UNIQUE_ID"), QueryConstants.EQUAL));
            if (definition != null && definition.get("PARENT_ID") == null) {
                definitions.add(definition);
            }
        }
        Collections.sort(definitions, new Comparator<Row>() {
            @Override
            public int compare(Row a, Row b) {
                return Long.compare(priority(a), priority(b));
            }
        });
        for (Row definition : definitions) {
            String handler = null;
            if (definition.get("UI_COMPONENT_ID") != null) {
                Row uiComponent = templateDO.getRow(ADS_UI_COMPONENTS,
                        new Criteria(Column.getColumn(ADS_UI_COMPONENTS, "UI_COMPONENT_ID"), definition.get("UI_COMPONENT_ID"), QueryConstants.EQUAL));
                handler = uiComponent != null ? (String) uiComponent.get("COMPONENT_HANDLER") : null;
            }
            try {
                TemplateComponentGroupsImpl field = TemplateComponentGroupsImpl.newComponent(handler);
                field.setTemplateId(this.templateId);
                field.setResourceBundler(this.rb);
                field.init(templateDO, (Long) definition.get("UNIQUE_ID"));
                fields.put(field.toJSON());
            } catch (Exception e) {
                logger.log(Level.INFO, "Field " + definition.get("UNIQUE_ID") + " of component " + compId + " not built", e);
            }
        }
        return fields;
    }

    static long priority(Row row) {
        Object priority = row.get("PRIORITY");
        return priority instanceof Number ? ((Number) priority).longValue() : 0L;
    }
}
