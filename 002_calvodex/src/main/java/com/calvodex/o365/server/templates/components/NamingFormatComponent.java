/*
 * Adds naming-format settings to a template field. On read, it joins the field to its format row
 * and copies the format options into the component JSON. On save, it links the field to the chosen
 * format id. The value itself is handled by the parent class. This class only treats an empty
 * value or "-" as unset, and it maintains the ADSTemplateFieldVsFormats link row.
 */
package com.calvodex.o365.server.templates.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class NamingFormatComponent extends AbstractComponent {

    @Override
    public JSONObject toJSON() {
        // The parent JSON is built first, so the format keys are added on top of it.
        return getFormatDetails(super.toJSON());
    }

    @Override
    public JSONObject getFormatDetails(JSONObject result) {
        try {
            // This flag is set even when no format row is found, so the client still sees that the
            // field uses a naming format.
            result.put("IS_NAMING_FORMAT", true);
            List<String> tables = new ArrayList<>();
            tables.add("ADSTemplateValueMap");
            tables.add("ADSTemplateFieldVsFormats");
            tables.add("ADSTemplateNamingFormats");
            Criteria criteria = new Criteria(Column.getColumn("ADSTemplateFieldVsFormats","TEMPLATE_ID"),this.templateId,0)
                    .and(new Criteria(Column.getColumn("ADSTemplateFieldVsFormats", "TEMPLATE_COMP_UNIQUE_ID"),this.fieldGroupId, 0));
            // Without a value map id the default value map is used, so a field that has not been
            // saved yet still shows the default format.
            if(this.valueMapId != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("ADSTemplateValueMap", "FIELD_VALUE_MAP_ID"),this.valueMapId, 0));
            } else {
                criteria = criteria.and(new Criteria(Column.getColumn("ADSTemplateValueMap", "IS_DEFAULT"),true, 0));
            }
            // One fetch joins the three tables under the combined criteria. An empty result leaves
            // the JSON with only IS_NAMING_FORMAT added.
            DataObject dO = CommonUtil.getPersistenceLite().get(tables, criteria);
            if(!dO.isEmpty()) {
                // If several naming-format rows match, only the first is used.
                Row row = dO.getFirstRow("ADSTemplateNamingFormats");
                result.put("FORMAT_ID", row.get("FORMAT_ID"));
                result.put("FORMAT_VALUE", row.get("FORMAT_VALUE"));
                result.put("FORMAT_CASE", row.get("FORMAT_CASE"));
                result.put("REMOVE_SPACE", row.get("REMOVE_SPACE"));
                result.put("TRIM_SPACES_DOTS", row.get("TRIM_SPACES_DOTS"));
                result.put("RESTRICTED_LENGTH", row.get("RESTRICTED_LENGTH"));
                result.put("REMOVE_CHARACTERS", row.get("REMOVE_CHARACTERS"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return result;
    }

    @Override
    public String getValue(DataObject valueDO) {

        try {
            String value = super.getValue(valueDO);
            // A null, empty or "-" value from the parent falls back to this.value.
            if(StringUtils.isNotEmpty(value)&& !value.equalsIgnoreCase("-")) {
                return value;
            }
        }catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO,"Exception :", e);
        }
        return this.value;
    }

    @Override
    public Object saveValue(DataObject valueDO, String value, String valueDisplayName) {
        try {
            Object fieldValId = super.saveValue(valueDO, value, valueDisplayName);
            // With no formatId the link row is left alone, and only the parent save takes effect.
            if(this.formatId != null) {
                DataObject dO = CommonUtil.getPersistenceLite().get("ADSTemplateFieldVsFormats", new Criteria(Column.getColumn("ADSTemplateFieldVsFormats", "TEMPLATE_ID"), this.templateId,0)
                        .and(new Criteria(Column.getColumn("ADSTemplateFieldVsFormats", "TEMPLATE_COMP_UNIQUE_ID"), this.fieldGroupId,0)
                                .and(new Criteria(Column.getColumn("ADSTemplateFieldVsFormats", "FIELD_VALUE_MAP_ID"), this.valueMapId,0))));
                // An existing link row is updated and written at once through persistence. A new
                // link row is only added to valueDO and is stored when the caller persists that
                // DataObject.
                if(!dO.isEmpty()) {
                    Row row = dO.getFirstRow("ADSTemplateFieldVsFormats");
                    row.set("FORMAT_ID", this.formatId);
                    dO.updateRow(row);
                    CommonUtil.getPersistenceLite().update(dO);
                } else {
                    Row row = new Row("ADSTemplateFieldVsFormats");
                    row.set("TEMPLATE_ID", this.templateId);
                    row.set("TEMPLATE_COMP_UNIQUE_ID", this.fieldGroupId);
                    row.set("FIELD_VALUE_MAP_ID", this.valueMapId);
                    row.set("FORMAT_ID", this.formatId);
                    valueDO.addRow(row);
                }
            }
            return fieldValId;
        }catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO,"Exception :", e);
        }
        // Null tells the caller the save failed; the exception has already been printed and
        // logged.
        return null;
    }
}
