/*
 * Builds the choices for a dropdown-style layout field and reports its chosen value. Choices come
 * from the config's SELECT_FIELDS array when it has one; otherwise they are built from dataType:
 * the account's domains, a fixed enabled/disabled pair, or stored menu rows for this component
 * sorted by priority. toJSON adds the choices to the base JSON, and getValueMap turns the selected
 * value into one parameter entry. Errors while building choices are printed, not thrown.
 */
package com.calvodex.o365.server.management.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.Office365Handler;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectComponent extends AbstractComponent {
	/**
	 * Each entry holds SERVER_VALUE, the raw value, and CLIENT_VALUE, the label; labels are
	 * resource-bundle strings except for domains, where both fields hold the domain name.
	 */
	JSONArray selectFields;

	@Override
	public void init(Long layoutFieldId) {
		super.init(layoutFieldId);
		// Runs after super.init because setSelectFields reads dataType, accountId, componentId and
		// value.
		setSelectFields();
	}

	@Override
	public void init(JSONObject layoutFieldConfig) {
		super.init(layoutFieldConfig);
		try {
			// A config already carrying SELECT_FIELDS, the key toJSON writes, is reused without
			// any domain or database lookup.
			if (layoutFieldConfig.has("SELECT_FIELDS")) {
				selectFields = layoutFieldConfig.getJSONArray("SELECT_FIELDS");
			} else {
				setSelectFields();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setSelectFields() {
		try {
			ADSResourceBundle rb = getResourceBundle();
			selectFields = new JSONArray();
			if (dataType.equals("O365_DOMAINS")) {
				JSONArray domains = Office365Handler.getAccountDomains(accountId);
				if (domains != null) {
					String defaultDomain = null;
					for (int itr = 0; itr < domains.length(); itr++) {
						JSONObject domain = domains.getJSONObject(itr);
						// The first domain returned becomes the default.
						if (defaultDomain == null) {
							defaultDomain = domain.getString("DOMAIN_NAME");
						}
						selectFields.put(new JSONObject().put("SERVER_VALUE", domain.getString("DOMAIN_NAME")).put("CLIENT_VALUE", domain.getString("DOMAIN_NAME")));
					}
					// An existing selection is kept; for domains [a.com, b.com] and value null,
					// value becomes a.com.
					if (value == null) {
						value = defaultDomain;
					}
				}
			} else if (dataType.equals("ENABLED_OR_DISABLED")) {
				selectFields.put(new JSONObject().put("SERVER_VALUE", "$true").put("CLIENT_VALUE", rb.getString("o365.input_fields.enabled")));
				selectFields.put(new JSONObject().put("SERVER_VALUE", "$false").put("CLIENT_VALUE", rb.getString("o365.input_fields.disabled")));
			} else {
				DataObject selectValuesDO = DataAccess.get("O365DropdownRadioMenuVals", new Criteria(Column.getColumn("O365DropdownRadioMenuVals", "COMPONENT_ID"), componentId, 0));
				// Ascending PRIORITY sort makes the menu order follow priority rather than storage
				// order.
				selectValuesDO.sortRows("O365DropdownRadioMenuVals", new SortColumn[] { new SortColumn("O365DropdownRadioMenuVals", "PRIORITY", true) });
				if (!selectValuesDO.isEmpty()) {
					Iterator<Row> rows = selectValuesDO.getRows("O365DropdownRadioMenuVals");
					while (rows.hasNext()) {
						Row row = rows.next();
						// The stored CLIENT_VALUE is a resource key, translated here for display.
						selectFields.put(new JSONObject().put("SERVER_VALUE", row.get("SERVER_VALUE")).put("CLIENT_VALUE", rb.getString((String) row.get("CLIENT_VALUE"))));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return toJSON().toString();
	}

	@Override
	public JSONObject toJSON() {
		JSONObject result = super.toJSON();
		try {
			result.put("SELECT_FIELDS", selectFields);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public JSONArray getValueMap() throws JSONException {
		// Hidden or disabled fields give null rather than an empty array, so callers can tell them
		// apart.
		if (!isVisibleAndEnabled()) {
			return null;
		}
		JSONArray result = new JSONArray();
		// An empty value yields an empty array; otherwise exactly one entry.
		if (!isEmptyValue()) {
			JSONObject object = new JSONObject();
			object.put("PARM_NAME", parmName);
			object.put("PARM_VALUE", value);
			object.put("COMPONENT_NAME", componentName);
			object.put("PARM_DISPLAY_NAME", parmDisplayName);
			object.put("COMPONENT_ID", componentId);
			object.put("DATA_TYPE", dataType);
			result.put(object);
		}
		return result;
	}

}
