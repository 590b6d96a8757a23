package com.calvodex.ads.fw.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One field of a template component and the fields nested in it, built from its
 * ADSTemplateCompDefinition row (UNIQUE_ID = fieldGroupId) and the UI component drawing it
 * (ADSUIComponents: COMPONENT_HANDLER, DATA_TABLE_NAME). With a value map (valueMapId) it also
 * carries the value entered (ADSTemplateFieldValues) and saves new values. Handler classes extend
 * this class and refine init, toJSON, saveValue and getDisplayValue.
 */
public class TemplateComponentGroupsImpl implements TemplateConstants {

    protected static Logger logger = Logger.getLogger("ADSLogger");

    public Long fieldGroupId = null;
    public Long parentFieldGroupId = null;
    public Long templateId = null;
    public Long valueMapId = null;
    public Long formatId = null;
    public Long userId = null;
    public Long dataType = null;
    public Long priority = null;
    public String paramName = null;
    public String label = null;
    public String value = null;
    public String dataTableName = null;
    public String componentHandler = null;
    public String emberComponent = null;
    public String inputFieldType = null;
    /** JSON text of the template's overrides of the field (IS_MANDATORY, IS_READONLY). */
    public String extendedProperties = null;
    public boolean isMandatory = false;
    public ADSResourceBundle rb = null;
    public ArrayList childComponentGroups = new ArrayList();

    /** @return an instance of the handler class, or of this class when no handler is named */
    public static TemplateComponentGroupsImpl newComponent(String handlerClass) throws Exception {
        if (handlerClass == null || handlerClass.trim().isEmpty()) {
            return new TemplateComponentGroupsImpl();
        }
        return (TemplateComponentGroupsImpl) Class.forName(handlerClass.trim()).getConstructor().newInstance();
    }

    public void setDataTableName(String dataTableName) {
        this.dataTableName = dataTableName;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public void setValueMapId(Long valueMapId) {
        this.valueMapId = valueMapId;
    }

    public void setFormatId(Long formatId) {
        this.formatId = formatId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setResourceBundler(ADSResourceBundle rb) {
        this.rb = rb;
    }

    public ADSResourceBundle getResourceBundle() {
        return rb;
    }

    /** @return the text of the key in the bundle, the key itself when there is no bundle or text */
    public String getI18nString(String key) {
        if (key == null || rb == null) {
            return key;
        }
        try {
            String text = rb.getString(key);
            return text != null ? text : key;
        } catch (Exception e) {
            return key;
        }
    }

    /**
     * Loads the field from the database: every definition (for the nested fields), the UI
     * components, the template's overrides and, with a value map, its values.
     */
    public void init(Long fieldGroupId) {
        try {
            DataObject compDefn = DataAccess.get(ADS_TEMPLATE_COMP_DEFINITION, (Criteria) null);
            compDefn.append(DataAccess.get(ADS_UI_COMPONENTS, (Criteria) null));
            if (templateId != null) {
                compDefn.append(DataAccess.get(ADS_TEMPLATE_COMP_DEFN_EXTENDED,
                        new Criteria(Column.getColumn(ADS_TEMPLATE_COMP_DEFN_EXTENDED, "TEMPLATE_ID"), templateId, QueryConstants.EQUAL)));
            }
            if (valueMapId != null) {
                compDefn.append(DataAccess.get(ADS_TEMPLATE_FIELD_VALUES,
                        new Criteria(Column.getColumn(ADS_TEMPLATE_FIELD_VALUES, "FIELD_VALUE_MAP_ID"), valueMapId, QueryConstants.EQUAL)));
            }
            init(compDefn, fieldGroupId);
        } catch (Exception e) {
            logger.log(Level.INFO, "Field " + fieldGroupId + " not loaded", e);
        }
    }

    /**
     * Builds the field from rows already loaded: its definition, its UI component, the template's
     * overrides, its value and, through constructChildren, the fields whose PARENT_ID it is.
     */
    public void init(DataObject compDefn, Long fieldGroupId) {
        this.fieldGroupId = fieldGroupId;
        try {
            Row definition = compDefn.getRow(ADS_TEMPLATE_COMP_DEFINITION,
                    new Criteria(Column.getColumn(ADS_TEMPLATE_COMP_DEFINITION, "UNIQUE_ID"), fieldGroupId, QueryConstants.EQUAL));
            if (definition == null) {
                logger.log(Level.INFO, "No definition for field " + fieldGroupId);
                return;
            }
            this.paramName = (String) definition.get("PARAM_NAME");
            this.label = (String) definition.get("PARAM_DISPLAY_NAME");
            this.isMandatory = Boolean.TRUE.equals(definition.get("IS_MANDATORY"));
            this.priority = definition.get("PRIORITY") instanceof Number ? ((Number) definition.get("PRIORITY")).longValue() : null;
            if (definition.get("PARENT_ID") instanceof Number) {
                this.parentFieldGroupId = ((Number) definition.get("PARENT_ID")).longValue();
            }
            Object type = definition.get("DATA_TYPE");
            if (type != null && !type.toString().trim().isEmpty()) {
                try {
                    this.dataType = Long.valueOf(type.toString().trim());
                } catch (NumberFormatException nfe) {
                    logger.log(Level.INFO, "DATA_TYPE of field " + fieldGroupId + " is not a number: " + type);
                }
            }
            if (definition.get("UI_COMPONENT_ID") != null && compDefn.containsTable(ADS_UI_COMPONENTS)) {
                Row uiComponent = compDefn.getRow(ADS_UI_COMPONENTS,
                        new Criteria(Column.getColumn(ADS_UI_COMPONENTS, "UI_COMPONENT_ID"), definition.get("UI_COMPONENT_ID"), QueryConstants.EQUAL));
                if (uiComponent != null) {
                    this.componentHandler = (String) uiComponent.get("COMPONENT_HANDLER");
                    if (uiComponent.get("DATA_TABLE_NAME") != null) {
                        this.dataTableName = (String) uiComponent.get("DATA_TABLE_NAME");
                    }
                }
            }
            if (templateId != null && compDefn.containsTable(ADS_TEMPLATE_COMP_DEFN_EXTENDED)) {
                Row extended = compDefn.getRow(ADS_TEMPLATE_COMP_DEFN_EXTENDED,
                        new Criteria(Column.getColumn(ADS_TEMPLATE_COMP_DEFN_EXTENDED, "TEMPLATE_COMP_UNIQUE_ID"), fieldGroupId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn(ADS_TEMPLATE_COMP_DEFN_EXTENDED, "TEMPLATE_ID"), templateId, QueryConstants.EQUAL)));
                if (extended != null) {
                    JSONObject props = new JSONObject();
                    props.putOpt("IS_MANDATORY", extended.get("IS_MANDATORY"));
                    props.putOpt("IS_READONLY", extended.get("IS_READONLY"));
                    this.extendedProperties = props.toString();
                    if (extended.get("IS_MANDATORY") != null) {
                        this.isMandatory = Boolean.TRUE.equals(extended.get("IS_MANDATORY"));
                    }
                }
            }
            if (valueMapId != null && compDefn.containsTable(ADS_TEMPLATE_FIELD_VALUES)) {
                this.value = getValue(compDefn);
            }

            List<Row> children = new ArrayList<Row>();
            for (Iterator<Row> it = compDefn.getRows(ADS_TEMPLATE_COMP_DEFINITION,
                    new Criteria(Column.getColumn(ADS_TEMPLATE_COMP_DEFINITION, "PARENT_ID"), fieldGroupId, QueryConstants.EQUAL)); it.hasNext();) {
                children.add(it.next());
            }
            Collections.sort(children, new Comparator<Row>() {
                @Override
                public int compare(Row a, Row b) {
                    return Long.compare(a.get("PRIORITY") instanceof Number ? ((Number) a.get("PRIORITY")).longValue() : 0L,
                            b.get("PRIORITY") instanceof Number ? ((Number) b.get("PRIORITY")).longValue() : 0L);
                }
            });
            for (Row child : children) {
                String handler = null;
                if (child.get("UI_COMPONENT_ID") != null && compDefn.containsTable(ADS_UI_COMPONENTS)) {
                    Row uiComponent = compDefn.getRow(ADS_UI_COMPONENTS,
                            new Criteria(Column.getColumn(ADS_UI_COMPONENTS, "UI_COMPONENT_ID"), child.get("UI_COMPONENT_ID"), QueryConstants.EQUAL));
                    handler = uiComponent != null ? (String) uiComponent.get("COMPONENT_HANDLER") : null;
                }
                constructChildren(compDefn, handler, ((Number) child.get("UNIQUE_ID")).longValue());
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Field " + fieldGroupId + " not built", e);
        }
    }

    /** Builds a nested field with the handler class, passing on template, value map and bundle. */
    public void constructChildren(DataObject compDefn, String compHandler, Long fieldGroupId) throws Exception {
        TemplateComponentGroupsImpl child = newComponent(compHandler);
        child.setTemplateId(templateId);
        child.setValueMapId(valueMapId);
        child.setUserId(userId);
        child.setResourceBundler(rb);
        child.init(compDefn, fieldGroupId);
        childComponentGroups.add(child);
    }

    /** @return the VALUE stored for this field in the value map, else the field's current value */
    public String getValue(DataObject valueDO) {
        try {
            Row row = findValueRow(valueDO);
            if (row != null && row.get("VALUE") != null) {
                return row.get("VALUE").toString();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return value;
    }

    /** @return the value as shown to the user; here the stored value */
    public String getDisplayValue(DataObject valueDO) {
        return getValue(valueDO);
    }

    private Row findValueRow(DataObject valueDO) throws Exception {
        if (valueDO == null || !valueDO.containsTable(ADS_TEMPLATE_FIELD_VALUES)) {
            return null;
        }
        return valueDO.getRow(ADS_TEMPLATE_FIELD_VALUES,
                new Criteria(Column.getColumn(ADS_TEMPLATE_FIELD_VALUES, "FIELD_VALUE_MAP_ID"), valueMapId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(ADS_TEMPLATE_FIELD_VALUES, "TEMPLATE_COMP_UNIQUE_ID"), fieldGroupId, QueryConstants.EQUAL)));
    }

    /**
     * Puts the value of this field into valueDO: the ADSTemplateFieldValues row of the value map
     * is updated, or added when there is none. A null value leaves VALUE empty (handlers keep the
     * real values in their data table, linked by FIELD_VALUES_ID).
     * @return the FIELD_VALUES_ID of the row (assigned when valueDO is stored, for a new row)
     */
    public Object saveValue(DataObject valueDO, String value, String valueDisplayName) throws Exception {
        Row row = findValueRow(valueDO);
        if (row != null) {
            row.set("VALUE", value);
            valueDO.updateRow(row);
        } else {
            row = new Row(ADS_TEMPLATE_FIELD_VALUES);
            row.set("FIELD_VALUE_MAP_ID", valueMapId);
            row.set("TEMPLATE_COMP_UNIQUE_ID", fieldGroupId);
            row.set("VALUE", value);
            valueDO.addRow(row);
        }
        this.value = value;
        return row.get("FIELD_VALUES_ID");
    }

    /** @return the nested fields as JSON, in their order */
    public JSONArray childrenToJSON(ArrayList childComponentGroups) {
        JSONArray children = new JSONArray();
        for (Object child : childComponentGroups) {
            children.put(((TemplateComponentGroupsImpl) child).toJSON());
        }
        return children;
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put("UNIQUE_ID", fieldGroupId);
        result.putOpt("PARENT_ID", parentFieldGroupId);
        result.putOpt("TEMPLATE_ID", templateId);
        result.putOpt("PARAM_NAME", paramName);
        result.putOpt("LABEL", getI18nString(label));
        result.putOpt("DATA_TYPE", dataType);
        result.putOpt("PRIORITY", priority);
        result.put("IS_MANDATORY", isMandatory);
        result.putOpt("VALUE", value);
        result.putOpt("FORMAT_ID", formatId);
        result.put("CHILD_GROUPS", childrenToJSON(childComponentGroups));
        return result;
    }
}
