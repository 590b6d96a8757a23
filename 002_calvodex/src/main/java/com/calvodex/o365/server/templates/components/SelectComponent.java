/*
 * Builds the option list of a select template field as SERVER_VALUE/CLIENT_VALUE pairs and adds it
 * to the component JSON. Options come first from ADSTemplateCompDefaultValues rows for this
 * component, then from rows shared by every component with the same parameter name. Only when both
 * are empty does it fall back to choices derived from the column data type or, for country fields,
 * the UsageLocation list. The list is built once during init and cached in selectFields, while
 * getReportData rebuilds it on demand from the request's account and data type.
 */
package com.calvodex.o365.server.templates.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectComponent extends AbstractComponent implements ComponentDataProvider {

    /**
     * Shadows the inherited logger, so this class writes to the logger named O365Logger.
     */
    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Options cached at init time; they stay null if building them failed.
     */
    JSONArray selectFields;

    @Override
    public void init(DataObject taskLayoutGroups, Long fieldGroupId) {
        // Runs after super.init, since the option lookup reads this component's dataType,
        // accountId, paramName and fieldGroupId.
        super.init(taskLayoutGroups, fieldGroupId);
        setSelectFields();
    }

    @Override
    public void init(Long layoutFieldId) {
        super.init(layoutFieldId);
        setSelectFields();
    }

    private void setSelectFields() {
        try {
            // Exceptions are only logged, which leaves the earlier selectFields in place.
            this.selectFields = getSelectFields(this.dataType, this.accountId).optJSONArray("SELECT_FIELDS");
        } catch (Exception e) {
            logger.log(Level.INFO, "setSelectFields()", e);
        }
    }

    @Override
    public JSONObject toJSON() {
        JSONObject result = super.toJSON();
        try {
            // org.json removes the key when the value is null, so a failed option build leaves
            // SELECT_FIELDS out of the JSON.
            result.put("SELECT_FIELDS", selectFields);
        } catch (JSONException e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return result;
    }


    @Override
    public JSONObject getReportData(JSONObject report) {
        JSONObject reportData = new JSONObject();
        try {
            // Refreshes the account's domains before building options, so DOMAIN fields list
            // current names. It uses the request's own DATA_TYPE and account id, not this
            // component's fields, and leaves the cached selectFields unchanged. If either step
            // throws, an empty JSONObject is returned, not null.
            Office365Handler.updateDomains(report.getLong("O365_ACCOUNT_ID"));
            reportData = getSelectFields(report.getLong("DATA_TYPE"), report.getLong("O365_ACCOUNT_ID"));
        } catch (Exception e) {
            logger.log(Level.INFO, "SelectComponent - > getReportData", e);
        }
        return reportData;
    }

    private JSONObject getSelectFields(Long dataType, Long accountId) throws Exception {
        JSONObject selectCompData = new JSONObject();
        JSONArray selectFields = new JSONArray();
        // Keys shared by the stored columns and the JSON entries sent to the client.
        String SERVER_VALUE = "SERVER_VALUE";
        String CLIENT_VALUE = "CLIENT_VALUE";
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        // Looks first for options scoped to this component: the same PARAM_NAME, with this
        // fieldGroupId as TEMPLATE_COMP_UNIQUE_ID.
        Criteria criteria = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "PARAM_NAME"), this.paramName, 0).and(new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "TEMPLATE_COMP_UNIQUE_ID"), this.fieldGroupId, 0));
        DataObject selectValuesDO = CommonUtil.getPersistenceLite().get("ADSTemplateCompDefaultValues", criteria);
        if (!selectValuesDO.isEmpty()) {
            // The true flag sorts PRIORITY ascending, so lower numbers are listed first.
            selectValuesDO.sortRows("ADSTemplateCompDefaultValues", new SortColumn[]{new SortColumn("ADSTemplateCompDefaultValues", "PRIORITY", true)});
            if (!selectValuesDO.isEmpty()) {
                Iterator<Row> rows = selectValuesDO.getRows("ADSTemplateCompDefaultValues");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    // CLIENT_VALUE holds a resource-bundle key that is resolved to the localised
                    // label here; SERVER_VALUE passes through as stored.
                    selectFields.put(new JSONObject().put(SERVER_VALUE, row.get(SERVER_VALUE)).put(CLIENT_VALUE, rb.getString((String) row.get(CLIENT_VALUE))));
                }
            }
        } else {
            // Component-specific rows override the shared defaults entirely: rows with a null
            // TEMPLATE_COMP_UNIQUE_ID are read only when none exist for this component.
            criteria = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "PARAM_NAME"), this.paramName, 0).and(new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "TEMPLATE_COMP_UNIQUE_ID"), null, 0));
            selectValuesDO = CommonUtil.getPersistenceLite().get("ADSTemplateCompDefaultValues", criteria);
            if (!selectValuesDO.isEmpty()) {
                selectValuesDO.sortRows("ADSTemplateCompDefaultValues", new SortColumn[]{new SortColumn("ADSTemplateCompDefaultValues", "PRIORITY", true)});
                if (!selectValuesDO.isEmpty()) {
                    Iterator<Row> rows = selectValuesDO.getRows("ADSTemplateCompDefaultValues");
                    while (rows.hasNext()) {
                        Row row = rows.next();
                        selectFields.put(new JSONObject().put(SERVER_VALUE, row.get(SERVER_VALUE)).put(CLIENT_VALUE, rb.getString((String) row.get(CLIENT_VALUE))));

                    }
                }
            }
        }
        // Built-in choices apply only when neither query found rows. The data-type checks come
        // before the parameter-name check, so a DOMAIN-typed field never gets the country list.
        if (selectFields.length() == 0) {
            if (ColumnDataType.getColumnDataType(dataType) == ColumnDataType.DOMAIN) {

                // Each domain name serves as both the server value and the label; a null domain
                // array leaves the list empty.
                JSONArray domains = Office365Handler.getAccountDomains(accountId);
                if (domains != null) {
                    for (int itr = 0; itr < domains.length(); itr++) {
                        JSONObject domain = domains.getJSONObject(itr);
                        selectFields.put(new JSONObject().put(SERVER_VALUE, domain.getString("DOMAIN_NAME")).put(CLIENT_VALUE, domain.getString("DOMAIN_NAME")));
                    }
                }

            } else if (ColumnDataType.getColumnDataType(dataType) == ColumnDataType.ENABLED_OR_DISABLED_NA) {
                // The NA variants put "n_a" first, followed by "true" and "false" with localised
                // labels.
                selectFields.put(new JSONObject().put(SERVER_VALUE, "n_a").put(CLIENT_VALUE, rb.getString("o365.input_fields.n_a")));
                selectFields.put(new JSONObject().put(SERVER_VALUE, "true").put(CLIENT_VALUE, rb.getString("o365.input_fields.enabled")));
                selectFields.put(new JSONObject().put(SERVER_VALUE, "false").put(CLIENT_VALUE, rb.getString("o365.input_fields.disabled")));
            } else if (ColumnDataType.getColumnDataType(dataType) == ColumnDataType.TRUE_OR_FALSE_NA) {
                selectFields.put(new JSONObject().put(SERVER_VALUE, "n_a").put(CLIENT_VALUE, rb.getString("o365.input_fields.n_a")));
                selectFields.put(new JSONObject().put(SERVER_VALUE, "true").put(CLIENT_VALUE, rb.getString("o365.input_fields.true")));
                selectFields.put(new JSONObject().put(SERVER_VALUE, "false").put(CLIENT_VALUE, rb.getString("o365.input_fields.false")));
            } else if (ColumnDataType.getColumnDataType(dataType) == ColumnDataType.ENABLED_OR_DISABLED) {
                selectFields.put(new JSONObject().put(SERVER_VALUE, "true").put(CLIENT_VALUE, rb.getString("o365.input_fields.enabled")));
                selectFields.put(new JSONObject().put(SERVER_VALUE, "false").put(CLIENT_VALUE, rb.getString("o365.input_fields.disabled")));
            } else if (ColumnDataType.getColumnDataType(dataType) == ColumnDataType.TRUE_OR_FALSE) {
                selectFields.put(new JSONObject().put(SERVER_VALUE, "true").put(CLIENT_VALUE, rb.getString("o365.input_fields.true")));
                selectFields.put(new JSONObject().put(SERVER_VALUE, "false").put(CLIENT_VALUE, rb.getString("o365.input_fields.false")));
            } else if (this.paramName.equalsIgnoreCase("country") || this.paramName.equalsIgnoreCase("CountryOrRegion")) {
                // Country fields reuse the shared UsageLocation rows instead of rows under their
                // own parameter name, so a field named CountryOrRegion lists the same entries as
                // UsageLocation.
                criteria = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "PARAM_NAME"), "UsageLocation", 0).and(new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "TEMPLATE_COMP_UNIQUE_ID"), null, 0));
                DataObject usageLoc = CommonUtil.getPersistenceLite().get("ADSTemplateCompDefaultValues", criteria);
                if (!usageLoc.isEmpty()) {
                    usageLoc.sortRows("ADSTemplateCompDefaultValues", new SortColumn[]{new SortColumn("ADSTemplateCompDefaultValues", "PRIORITY", true)});
                    if (!usageLoc.isEmpty()) {
                        Iterator<Row> rows = usageLoc.getRows("ADSTemplateCompDefaultValues");
                        while (rows.hasNext()) {
                            Row row = rows.next();
                            selectFields.put(new JSONObject().put(SERVER_VALUE, row.get(SERVER_VALUE)).put(CLIENT_VALUE, rb.getString((String) row.get(CLIENT_VALUE))));
                        }
                    }


                }
            }
        }
        // Holds an empty array when no source gave options, so a normal return always carries
        // SELECT_FIELDS.
        selectCompData.put("SELECT_FIELDS", selectFields);
        return selectCompData;
    }

}
