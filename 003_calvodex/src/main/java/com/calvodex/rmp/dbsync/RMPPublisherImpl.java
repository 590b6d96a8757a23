/*
 * Publishes local table changes as module-level sync rows, special-casing the two domain
 * configuration tables and passing every other table to the superclass. Each special row is built
 * in the same order: createRow with the module mapped from the table, then addColumn calls, then
 * addRowtoEvent. Column values go through constructColumn, which maps both current and original
 * values via DBSyncModulesContainer.getColumnValue, and the domain controller list is added as a
 * comma-joined string built by getDCList.
 */
package com.calvodex.rmp.dbsync;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.PublisherImpl;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.rmp.common.LogWriter;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RMPPublisherImpl extends PublisherImpl {

	/**
	 * Table-to-module mapping read once when the class loads and shared by both addRow overrides.
	 */
	private static Map<String, String> tableModuleMap = DBSyncModulesContainer.getTableModuleMap();
	
	@Override
	public void addRow(Row row) throws Exception {
		int operation = row.getOperationIndex();
		String tableName = row.getOriginalTableName();
		// Only inserts on RMPDomainConfiguration are published; updates and deletes of that table
		// produce no row and do not reach the superclass.
		if (tableName.equalsIgnoreCase("RMPDomainConfiguration")) {
			// 1 = insert
			if(operation== 1){
				String moduleName = tableModuleMap.get(tableName);
				JSONObject domainDetails = ADSDomainHandler.getDomainDetails(row.get("DOMAIN_NAME").toString());
				// The keys of the stored domain details serve as column names; keys with no sync
				// mapping for this table are skipped.
				Iterator itr = domainDetails.keys();
				createRow(moduleName, operation);
				while (itr.hasNext()) {
					JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, itr.next().toString());
					if (columnSyncDetails != null) {
						JSONObject column = constructColumn(row, columnSyncDetails);
						addColumn(column.get("NAME").toString(), column.get("VALUE").toString(), column.get("ORIGINAL_VALUE").toString());
					}
				}
				// These attributes come from the stored domain details, not from the row;
				// USER_NAME and PASSWORD fall back to an empty string when absent.
				addColumn("DomainFlatName", domainDetails.get("DOMAIN_FLAT_NAME").toString(), null);
				addColumn("DomainDN", domainDetails.get("DEFAULT_NAMING_CONTEXT").toString(), null);
				addColumn("DomainDNSName", domainDetails.get("DOMAIN_DNS_NAME").toString(), null);
				addColumn("DomainFunctionalLevel", domainDetails.get("DOMAIN_FUNCTIONAL_LEVEL").toString(), null);
				
				addColumn("IsAuthRequired", domainDetails.get("IS_AUTHENTICATION_REQUIRED").toString(), null);
				addColumn("UserName", domainDetails.has("USER_NAME") ? domainDetails.get("USER_NAME").toString() : "", null);
				addColumn("Password", domainDetails.has("PASSWORD") ? domainDetails.get("PASSWORD").toString() : "", null);
				
				addColumn("IsDefaultDomain", domainDetails.get("IS_DEFAULT_DOMAIN").toString(), null);
				
				addColumn("DCList", getDCList(row.get("DOMAIN_NAME").toString()), null);						
				addRowtoEvent();
			}			
		} else {
			super.addRow(row);
		}
	}
	
	@Override
	public void addRow(Row row, List<String> columnList) throws Exception {
		int operation = row.getOperationIndex();
		String tableName = row.getOriginalTableName();
		if (tableName.equalsIgnoreCase("ADSDomainConfiguration")) {
			String moduleName = tableModuleMap.get(tableName);
			// Unique columns are appended to the caller's list, which is modified in place, so the
			// receiver gets them even when they did not change.
			List<String> uniqueColumns = DBSyncModulesContainer.getUniqueTableColumnsForModule(moduleName);
			for (String uniqueColumn : uniqueColumns) {
				if (!columnList.contains(uniqueColumn))
					columnList.add(uniqueColumn);
			}

			String[] authColumns = {
				"IS_AUTHENTICATION_REQUIRED",
				"USER_DISTINGUISHED_NAME",
				"PASSWORD"
			};
			boolean containsAuthChanges = false;
			for (String authColumn : authColumns) {
				if (columnList.contains(authColumn)) {
					containsAuthChanges = true;
					break;
				}
			}
			// If any one of the three authentication columns changed, all three are sent together.
			if (containsAuthChanges) {
				for (String authColumn : authColumns) {
					if (!columnList.contains(authColumn))
						columnList.add(authColumn);
				}
			}

			createRow(moduleName, operation);
			for (String columnName : columnList) {
				JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName);
				if (columnSyncDetails != null) {
					JSONObject column = constructColumn(row, columnSyncDetails);
					addColumn(column.get("NAME").toString(), column.get("VALUE").toString(), column.get("ORIGINAL_VALUE").toString());
				}
			}
			// The controller list is attached in this branch whatever columns changed.
			addColumn("DCList", getDCList(row.get("DOMAIN_NAME").toString()), null);
			addRowtoEvent();
			return;
		} else {
			super.addRow(row, columnList);
		}
	}
	
	private JSONObject constructColumn(Row row, JSONObject columnSyncDetails) throws Exception {
		JSONObject result = new JSONObject();
		Object value = null;
		// Both the new and the original value are passed through getColumnValue with the same sync
		// details; a null result becomes JSONObject.NULL.
		Object originalValue = row.getOriginalValue(columnSyncDetails.get("COLUMN_NAME").toString());
		if (columnSyncDetails != null) {
			value = row.get(columnSyncDetails.get("COLUMN_NAME").toString());
			String stringValue = value == null ? null : value.toString();
			value = DBSyncModulesContainer.getColumnValue(row.getOriginalTableName(), columnSyncDetails.get("COLUMN_NAME").toString(), stringValue, columnSyncDetails);

			stringValue = originalValue == null ? null : originalValue.toString();
			originalValue = DBSyncModulesContainer.getColumnValue(row.getOriginalTableName(), columnSyncDetails.get("COLUMN_NAME").toString(), stringValue, columnSyncDetails);
		}
		result.put("NAME", columnSyncDetails.get("MODULE_COLUMN_NAME").toString());
		if (value != null)
			result.put("VALUE", value.toString());
		else
			result.put("VALUE", JSONObject.NULL);
		if (originalValue != null)
			result.put("ORIGINAL_VALUE", originalValue.toString());
		else
			result.put("ORIGINAL_VALUE", JSONObject.NULL);
		return result;
	}
	
	/**
	 * Joins controller names with commas, e.g. [dc1, dc2] gives dc1,dc2; an empty list or a lookup
	 * failure returns null.
	 */
	private static String getDCList(String domainName) {
		String result = null;
		try {
			List<String> dcList = ADSDomainHandler.getDCList(domainName);
			for (String dc : dcList) {
				if (result == null)
					result = dc;
				else
					result = result + "," + dc;
			}
		} catch (Exception e) {
			LogWriter.adsDBSyncLogger.severe("RMPPublisherImpl.getDCList:" + e);
		}
		return result;
	}
	
	/**
	 * Adds UserName and Password from the credential with the row's CREDENTIAL_ID, or empty
	 * strings when the row has none; a credential lookup returning null adds nothing.
	 */
	private void setCredentailDetails(Row row) {
		try {
			Long credentialId = (Long) row.get("CREDENTIAL_ID");
			if (credentialId != null) {
				JSONObject credential = ADSDomainHandler.getCredential(credentialId);
				if (credential != null) {
					addColumn("UserName", credential.get("USER_NAME").toString(), null);
					addColumn("Password", credential.get("PASSWORD").toString(), null);
				}
			} else {
				addColumn("UserName", "", null);
				addColumn("Password", "", null);
			}
		} catch (Exception e) {
			LogWriter.adsDBSyncLogger.severe("RMPPublisherImpl.setCredentailDetails:" + e);
		}
	}
}
