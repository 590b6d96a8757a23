/*
 * Stores and pages the values of organization attributes such as Office, Department and Title,
 * using a definitions table keyed by attribute name and a values table linked to it by
 * ATTRIBUTE_ID. updateOrgSetting picks an action from OPERATION: add comma-separated values,
 * delete values by UNIQUE_ID, or set a definition's IS_RESTRICTED flag. getOrgSettings fills the
 * request JSON with one paged value list per attribute by calling getObject. getObject reads the
 * definition, counts the matching values, works out the page range and then queries that range.
 * Read errors are logged, and the JSON is returned as far as it was filled.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrganizationHandler {

	private static Logger logger = Logger.getLogger("O365Logger");

	/* The method is used to add the organization attribute value's to the table, set the restricted flag 
	 * of an attribute and delete the organization attribute values. 
	 */
	public static void updateOrgSetting(JSONObject requestDetails) throws Exception {

		String attrName = requestDetails.getString("ATTRIBUTE_NAME");
		String operation = requestDetails.getString("OPERATION");
		List<String> table = new ArrayList<String>();
		table.add("ADSTemplateOrgAttributes");
		table.add("ADSTemplateOrgAttributeValues");
		if (operation.equalsIgnoreCase("ADD")) {
			// The attribute name must already have a definition row, because its ATTRIBUTE_ID is
			// written into every new value row.
			DataObject attrDO = CommonUtil.getPersistence().get("ADSTemplateOrgAttributes", new Criteria(Column.getColumn("ADSTemplateOrgAttributes", "ATTRIBUTE_NAME"), attrName, 0));
			Long attrId = (Long) attrDO.getFirstRow("ADSTemplateOrgAttributes").get("ATTRIBUTE_ID");

			// Loads every value row with no filter, so the duplicate check runs in memory against
			// all existing values.
			DataObject dObj = CommonUtil.getPersistenceLite().get("ADSTemplateOrgAttributeValues",(Criteria)null);
			String[] vals = requestDetails.getString("VALUE").split(",");
			for (String val : vals) {
				// Trimming makes input such as "Sales, HR" store "HR" and not " HR".
				val = val.trim();
				Criteria duplicateCrit = new Criteria(Column.getColumn("ADSTemplateOrgAttributeValues", "ATTRIBUTE_VALUE"), val, 0, false).and(Column.getColumn("ADSTemplateOrgAttributeValues", "ATTRIBUTE_ID"), attrId, 0);
				Row rowVerify =  dObj.getRow("ADSTemplateOrgAttributeValues",duplicateCrit);
				if(rowVerify != null){
					// The exception comes before the update call, so a single duplicate stops the
					// whole batch from being saved.
					throw new Exception("Duplicate Attribute");
				}
				Row row = new Row("ADSTemplateOrgAttributeValues");
				row.set("ATTRIBUTE_ID", attrId);
				row.set("ATTRIBUTE_VALUE", val);
				dObj.addRow(row);
			}
			// One update call writes all rows added in the loop.
			CommonUtil.getPersistenceLite().update(dObj);
		} else if (operation.equalsIgnoreCase("DELETE")) {
			// VALUES holds UNIQUE_ID values sent back by the client, so each listed value row is
			// removed in one delete call.
			Criteria criteria = new Criteria(Column.getColumn("ADSTemplateOrgAttributeValues", "UNIQUE_ID"), JSONUtil.getStringArray(requestDetails.getJSONArray("VALUES")), 8, false);
			CommonUtil.getPersistenceLite().delete(criteria);
		} else if (operation.equalsIgnoreCase("IS_RESTRICTED")) {
			DataObject dObj = CommonUtil.getPersistenceLite().get("ADSTemplateOrgAttributes",new Criteria(Column.getColumn("ADSTemplateOrgAttributes", "ATTRIBUTE_NAME"),attrName, 0));			
			// An unknown attribute name changes nothing and raises no error.
			if(!dObj.isEmpty()){
				Row row = dObj.getFirstRow("ADSTemplateOrgAttributes");
				// optBoolean gives false when the key is missing, so leaving out IS_RESTRICTED
				// clears the flag.
				row.set("IS_RESTRICTED", requestDetails.optBoolean("IS_RESTRICTED"));
				dObj.updateRow(row); 	
				CommonUtil.getPersistenceLite().update(dObj);
			}
		} 
	}

	public static JSONObject getOrgSettings(JSONObject orgSettings) {
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {
			// MODIFIED_ATTRIBUTE limits the refresh to one attribute; without it the three default
			// attributes are loaded.
			if (orgSettings.has("MODIFIED_ATTRIBUTE")) {
				getObject(orgSettings, orgSettings.getString("MODIFIED_ATTRIBUTE"), rb);
			} else {
				getObject(orgSettings, "Office", rb);
				getObject(orgSettings, "Department", rb);
				getObject(orgSettings, "Title", rb);
			}

		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return orgSettings;
	}

	private static JSONObject getObject(JSONObject orgSettings, String attrName, ADSResourceBundle rb) throws Exception {
		Connection connection = null;
		DataSet dataSet = null;
		try {
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			JSONObject object;
			// The client's per-attribute object carries the paging and search input and is reused
			// as the output object.
			if (orgSettings.has(attrName)) {
				object = orgSettings.getJSONObject(attrName);
			} else {
				object = new JSONObject();
			}
			Long attrId = null;
			DataObject dObj = CommonUtil.getPersistenceLite().get("ADSTemplateOrgAttributes",new Criteria(Column.getColumn("ADSTemplateOrgAttributes", "ATTRIBUTE_NAME"),attrName, 0));
			
			// When no definition matches, attrId stays null and the value query is filtered on a
			// null ATTRIBUTE_ID.
			if(!dObj.isEmpty()){
				Row row = dObj.getFirstRow("ADSTemplateOrgAttributes");
				attrId = (Long) row.get("ATTRIBUTE_ID");
				object.put("ATTRIBUTE_ID", attrId);
				object.put("IS_RESTRICTED", row.get("IS_RESTRICTED"));
			} 
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSTemplateOrgAttributeValues"));
			Criteria criteria = new Criteria(Column.getColumn("ADSTemplateOrgAttributeValues", "ATTRIBUTE_ID"), attrId, 0);

			if (object.has("SEARCH_VALUE")) {
				criteria = criteria.and(new Criteria(Column.getColumn("ADSTemplateOrgAttributeValues", "ATTRIBUTE_VALUE"), object.getString("SEARCH_VALUE"), 12, false));
			}

			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn("ADSTemplateOrgAttributeValues", "*"));
			selectQuery.addSortColumn(new SortColumn("ADSTemplateOrgAttributeValues", "UNIQUE_ID", true));

			int startCount = 0;
			// Paging values arrive as strings and are parsed; the defaults are 25 per page and
			// page 1.
			int recPerPage = object.has("RECORDS_PER_PAGE") ? Integer.parseInt(object.getString("RECORDS_PER_PAGE")) : 25;
			int pageNav = object.has("PAGE_NAVIGATION") ? Integer.parseInt(object.getString("PAGE_NAVIGATION")) : 1;
			// The count is taken before setRange, so it covers every matching value and not just
			// one page.
			int totalCount = DBUtil.getQueryResultCount(selectQuery);
			int maxPageNav =  totalCount / recPerPage;

			// -1 requests the last page
			if (pageNav == -1) {
				// For example, 53 values at 25 per page give maxPageNav 2 with remainder 3, so the
				// last page is 3; 50 values give page 2.
				if((totalCount % recPerPage) == 0){
					pageNav = maxPageNav;
				}else {
					pageNav = maxPageNav + 1;
				}
			}

			// Start is 1-based: page 3 at 25 per page gives 1 + 75 - 25 = 51.
			startCount = 1 + (recPerPage * pageNav) - recPerPage;
			selectQuery.setRange(new Range(startCount, recPerPage));

			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(selectQuery, connection);

			JSONArray attributes = new JSONArray();
			while (dataSet.next()) {
				JSONObject attribute = new JSONObject();
				attribute.put("SERVER_VALUE", dataSet.getValue("UNIQUE_ID"));
				attribute.put("CLIENT_VALUE", dataSet.getValue("ATTRIBUTE_VALUE"));
				attributes.put(attribute);
			}

			JSONObject navigation = new JSONObject();
			navigation.put("START_COUNT", (totalCount) < 1 ? 0 : startCount);
			// END_COUNT adds the rows actually returned to the previous pages' total: page 3 with
			// 3 rows gives 50 + 3 = 53.
			navigation.put("END_COUNT", (totalCount) < 1 ? 0 : ((recPerPage * pageNav) - recPerPage) + (attributes.length()));
			navigation.put("TOTAL_COUNT", totalCount);
			navigation.put("RECORDS_PER_PAGE", recPerPage);
			navigation.put("PAGE_NAVIGATION", pageNav); 
			object.put("NAVIGATION", navigation);
			object.put("OBJECTS", attributes);
			object.put("RECORDS_PER_PAGE", recPerPage);
			object.put("PAGE_NAVIGATION", pageNav);			
			// The result is stored under the attribute name, replacing the client's input object.
			orgSettings.put(attrName, object);
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, e.getMessage(), e);
		} finally {
			// Runs on both success and failure, so the connection and data set are released even
			// when the query throws.
			DBUtil.safeClose(connection, dataSet);
		}
		return orgSettings;
	}
}
