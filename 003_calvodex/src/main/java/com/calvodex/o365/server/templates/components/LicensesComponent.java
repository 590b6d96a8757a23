/*
 * Template component for choosing licenses and their services. getReportData turns rows of a
 * license report into LICENSE_DETAILS entries with localised names, service lists and
 * availability; for users who are not default admins, it keeps only the licenses and services
 * listed in their account objects. saveValue stores one row per checked license in dataTableName
 * under the field-value id created by the superclass, and getValue reads those rows back as a JSON
 * array string in a shape saveValue accepts again.
 */
package com.calvodex.o365.server.templates.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.common.UIDataHandler;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.reports.ReportsActionHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicensesComponent extends AbstractComponent implements ComponentDataProvider {
    JSONObject layoutConfig = new JSONObject();

    @Override
    public JSONObject toJSON() {
        JSONObject result = super.toJSON();
        try {
			// LICENSE_DETAILS is copied from layoutConfig only when present; SHOW_ALL is always
			// false.
			if (layoutConfig.has("LICENSE_DETAILS")) {
				result.put("LICENSE_DETAILS", layoutConfig.getJSONArray("LICENSE_DETAILS"));
			}
            result.put("SHOW_ALL", false);
        } catch (JSONException e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return result;
    }

    @Override
    public JSONObject getReportData(JSONObject config) {
        // Uses the default resource bundle for localisation.
        return getReportData(config, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    public JSONObject getReportData(JSONObject config, ADSResourceBundle rb) {
        String SERVER_VALUE = "SERVER_VALUE";
        String CLIENT_VALUE = "CLIENT_VALUE";
        JSONObject result = new JSONObject();
        try {
			JSONObject report = ReportsActionHandler.getReport(config);
			HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(config.getLong("USER_ID"));
			
			if (report.has("ROWS")) {
				// Stays null for default admins or when no LICENSES objects are found, which
				// disables all filtering below.
				HashMap<String, HashSet<String>> licenseMap = null;
			
				if (!authObject.isDefaultAdmin) {
					HashSet<String> services = (HashSet<String>) authObject.accountObjects.get("LICENSES", Office365Handler.getAccountsCache(Long.valueOf(config.getLong("O365_ACCOUNT_ID"))).getString("O365_ACCOUNT"));
					
					if (services != null) {
						licenseMap = new HashMap<String, HashSet<String>>();
						for (String service : services) {
							// Each allowed entry "lic;svc" becomes lower-cased key "lic" mapping
							// to a set holding "svc". An entry without ";" throws, which the outer
							// catch logs, so the method returns whatever result holds so far.
							String[] licenseName = service.split(";");
							String objectName = licenseName[0].toLowerCase();
							String objectValue = licenseName[1].toLowerCase();
							
							if (licenseMap.containsKey(objectName)) {
								licenseMap.get(objectName).add(objectValue);
							} else {
								licenseMap.put(objectName, new HashSet<String>());
								licenseMap.get(objectName).add(objectValue);
							}
						}
					}
				}
			
				JSONArray licenseDetails = report.getJSONArray("ROWS");
				JSONArray licenseParsedDetails = new JSONArray();

				for (int itr = 0; itr < licenseDetails.length(); itr++) {
					JSONObject licenseParsedDetail = new JSONObject();
					JSONObject row = licenseDetails.getJSONObject(itr);

					String licenseName = (String) row.get(SERVER_VALUE);
					// A license is kept when there is no filter or its lower-cased name is a
					// filter key.
					boolean isValidLicense = licenseMap == null || licenseMap.containsKey(licenseName.toLowerCase());
					if (!isValidLicense) {
						continue;
					}
				
					licenseParsedDetail.put(SERVER_VALUE, licenseName);
					// The display name uses the text after the last ":", upper-cased; for example
					// "abc:xyz" looks up "XYZ", which then goes through the resource bundle.
					licenseParsedDetail.put(CLIENT_VALUE, rb.getString(DataHandler.getDispNameForAccountSKU(licenseName.substring(licenseName.lastIndexOf(":")+1).toUpperCase())));
					licenseParsedDetail.put("IS_CHECKED", false);

					row.getJSONArray("COLUMNS");
					JSONObject values = row.getJSONObject("VALUES");

					JSONObject servicesObj = new JSONObject(values.get("SUBSCRIPTIONS").toString());
					JSONArray servicesArray = new JSONArray();
					Iterator<String> iterator = servicesObj.keys();
					while(iterator.hasNext()) {
						String subsName = iterator.next();
						// The license key is known to exist here because the license passed the
						// earlier check; subscription names are compared lower-cased.
						boolean isValidSubscription = licenseMap == null || licenseMap.get(licenseName.toLowerCase()).contains(subsName.toLowerCase());
						if (!isValidSubscription) {
							continue;
						}
						JSONObject subsObject = new JSONObject();
						subsObject.put("IS_CHECKED", false);
						subsObject.put(SERVER_VALUE, subsName);
						subsObject.put(CLIENT_VALUE, UIDataHandler.getServiceNameFromCode(subsObject.optString(SERVER_VALUE), rb));
						servicesArray.put(subsObject);
					}
					licenseParsedDetail.put("SERVICES", servicesArray);

					Long activeUnits = values.getLong("ACTIVE_UNITS");
					Long consumedUnits = values.getLong("CONSUMED_UNITS");
					Long warningUnits = values.getLong("WARNING_UNITS");
					// Available equals warning plus active minus consumed, floored at zero: with
					// active 10, warning 2 and consumed 15, the message is "0 of 12 licenses
					// available" and CAN_ASSIGN is false.
					licenseParsedDetail.put("MESSAGE", ((warningUnits + activeUnits) - consumedUnits > 0 ? (warningUnits + activeUnits) - consumedUnits : 0L)  + " of " + (warningUnits + activeUnits) + " licenses available" );
					
					if((warningUnits + activeUnits) > consumedUnits) {
						licenseParsedDetail.put("CAN_ASSIGN", true);
					} else {
						licenseParsedDetail.put("CAN_ASSIGN", false);
					}				
					// Licenses with no active or warning units are left out of the output.
					if((warningUnits + activeUnits) > 0)
						licenseParsedDetails.put(licenseParsedDetail);
				}
				// Passing null to putOpt leaves LICENSE_DETAILS absent when no license survives
				// the filters.
				result.putOpt("LICENSE_DETAILS", licenseParsedDetails.length() > 0 ? licenseParsedDetails : null);
				result.put("REPORT_STATUS", report.getJSONObject("REPORT_STATUS"));
			}
			// Set even when the report has no ROWS; a missing flag counts as false.
			result.put("IS_REPORT_RUNNING", report.has("IS_REPORT_RUNNING") && report.getBoolean("IS_REPORT_RUNNING"));            
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return result;
    }

	@Override
	public String getValue(DataObject valueDO) {
		try {
			Row row = valueDO.getRow("ADSTemplateFieldValues", new Criteria(Column.getColumn("ADSTemplateFieldValues", "FIELD_VALUE_MAP_ID"), valueMapId, 0).and(new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"), fieldGroupId, 0)));
			if(row != null) {
				Long filedValId = (Long) row.get("FIELD_VALUES_ID");
				if(dataTableName != null) {
					// Each row sharing this field's FIELD_VALUES_ID becomes one license object.
					Iterator<Row> rows =  valueDO.getRows(dataTableName, new Criteria(Column.getColumn(dataTableName, "FIELD_VALUES_ID"), filedValId, 0));
					JSONArray licenses = new JSONArray();
					while(rows.hasNext()) {
						Row valueRow = rows.next();
						licenses.put(new JSONObject()
								.put("LICENSE_NAME", valueRow.get("LICENSE_NAME"))
								.put("SERVICES", valueRow.get("SERVICES"))
								.put("DISABLED_PLANS", valueRow.get("DISABLED_PLANS")));
					}

					return licenses.toString();
				} else {
					return row.get("VALUE").toString();
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception :", e);
		}
		
		return value;
	}

	@Override
	public Object saveValue(DataObject valueDO, String value, String valueDisplayName) {
		try {
			// The superclass saves the field row with null value and display name; its returned id
			// links the license rows below.
			Object fieldValId = super.saveValue(valueDO, null, null);
			if(dataTableName != null && value != null) {
				// Maps each license name to every plan it contains, used to work out which plans
				// are disabled.
				HashMap<String, Set<String>> licenseVsServiceDetails = Office365Handler.getLicenseVsServices(accountId, null);

				JSONArray licenseDetails = new JSONArray(value);
				for(int i=0; i< licenseDetails.length(); i++) {
					JSONObject license = licenseDetails.getJSONObject(i);
					// A missing IS_CHECKED counts as checked.
					if(!license.optBoolean("IS_CHECKED", true)){
						continue;
					}
					Row valueRow = new Row(dataTableName);
					valueRow.set("FIELD_VALUES_ID", fieldValId);

					// SERVER_VALUE comes from the report's shape and LICENSE_NAME from the shape
					// getValue returns.
					String licenseName = license.has("SERVER_VALUE") ? license.getString("SERVER_VALUE") : license.getString("LICENSE_NAME");
					valueRow.set("LICENSE_NAME", licenseName);

					String service = null;
					String disabledPlans = null;
					// Disabled plans start as all plans of the license, and each selected service
					// is removed in upper case: plans {A,B,C} with services "a,b" leave
					// DISABLED_PLANS "C".
					Set<String> disabledPlansSet = new HashSet<>();
					if(licenseVsServiceDetails.get(licenseName) != null) {
						disabledPlansSet.addAll(licenseVsServiceDetails.get(licenseName));
					}
					// The array form keeps only checked services and joins them with commas; the
					// string form is already comma-separated.
					if(license.get("SERVICES") instanceof JSONArray) {
						JSONArray services = license.getJSONArray("SERVICES");
						for (int j = 0; j < services.length(); j++) {
							JSONObject serviceObj = services.getJSONObject(j);
							if (serviceObj.optBoolean("IS_CHECKED", true)) {
								String serviceName = serviceObj.getString("SERVER_VALUE");
								if (service == null) {
									service = serviceName;
								} else {
									service += "," + serviceName;
								}
								disabledPlansSet.remove(serviceName.toUpperCase());
							}
						}
					} else {
						service = license.getString("SERVICES");
						String[] services = service.split(",");
						for(String s: services) {
							disabledPlansSet.remove(s.toUpperCase());
						}
					}

					// The join order follows HashSet iteration, so the plan order in
					// DISABLED_PLANS is unspecified.
					for(String plan: disabledPlansSet) {
						if(disabledPlans == null) {
							disabledPlans = plan;
						} else {
							disabledPlans = disabledPlans + "," + plan;
						}
					}

					valueRow.set("LICENSE_NAME", licenseName);
					valueRow.set("SERVICES", service);
					valueRow.set("DISABLED_PLANS", disabledPlans);

					valueDO.addRow(valueRow);
				}
			}
			// Returns the field-value id; on an exception the method returns null, but rows
			// already added stay in valueDO.
			return fieldValId;
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception :", e);
			return null;
		}
	}
}
