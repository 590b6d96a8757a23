/*
 * Manages virtual tenants: named subsets of an Office 365 account's managed users, defined by
 * report filters or a custom criteria pattern and stored as one O365VirtualTenantDetails row plus
 * its O365VTFilterDetails rows. The create, edit, copy, enable and delete operations write those
 * rows, audit the change, and then recompute the tenant's stored membership in O365VTenantsUsers,
 * O365VTenantsDomains and O365VTenantsGroups through the five-argument updateVTenantUsers, which
 * runs under one static lock. The getVT*Criteria methods turn that stored membership into subquery
 * criteria that a caller can add to its own query to scope results to a set of tenants. Two static
 * caches, the default tenant id and the feature flag, are shared by every caller; resetVTSupport
 * and toggleVTenants clear the flag.
 */
package com.calvodex.o365.server.virtualtenants;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.google.common.collect.HashBasedTable;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.dashboard.DashboardHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so the two caches below are shared by every request and thread in the
 * process.
 */
public class VirtualTenantsHandler {
	/**
	 * Table holding one row per virtual tenant: its name, account, report name, custom criteria
	 * pattern, precedence and enabled flag.
	 */
	public static final String O365_VTENANT_DETAILS     = "O365VirtualTenantDetails";
	/**
	 * Table holding the filter rows of each virtual tenant, keyed by VIRTUAL_TENANT_ID and
	 * numbered by INDEX.
	 */
	public static final String VTENANT_FILTER_DETAILS   = "O365VTFilterDetails";
	/**
	 * Cached id of the tenant whose name is the default-name resource key; null until the first
	 * successful lookup, and reset to null when a lookup throws.
	 */
	private static Long default_vtenant = null;
	/**
	 * Three-state cache for isVirtualTenantSupported: null means not yet computed, then true or
	 * false until it is cleared again.
	 */
	private static Boolean is_vt_supported = null;
	
	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Returns the cached id when present; otherwise it reads the row whose VIRTUAL_TENANT_NAME
	 * equals the default-name key and caches that row's id. On any exception it logs, leaves the
	 * cache null and returns null, so the next call tries the lookup again. copyVTenants,
	 * editVTenants, isPermissionAllowed and the updateVTenantUsers overloads compare against this
	 * id to keep the default tenant out of their work.
	 */
	public  static Long getDefaultVTenantId(){
		try{
			if(default_vtenant != null){
				return default_vtenant;
			}
			DataObject dataObject = CommonUtil.getPersistence().get(O365_VTENANT_DETAILS,new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_NAME"), "o365.delegation.vtenant.default_name", 0, false));
			default_vtenant = (Long) dataObject.getRow(O365_VTENANT_DETAILS).get("VIRTUAL_TENANT_ID");
		} catch(Exception e){
			logger.log(Level.INFO,"Error in VirtualTenantsHandler.getDefaultVTenantId",e);
			default_vtenant = null;
		}
		return default_vtenant;
	}

	/**
	 * Creates a tenant when vTenant has no VIRTUAL_TENANT_ID and updates that tenant otherwise.
	 * Validation runs first and throws its own message keys; everything after it is wrapped, so
	 * any later failure surfaces as the add_failed or update_failed key. The steps run in a fixed
	 * order: save the details row, audit, build the filter rows, recompute membership from the
	 * submitted filters, store the filter rows, and on update invalidate the dashboard caches of
	 * delegated technicians. Returns true whenever it does not throw.
	 */
	public static Boolean addUpdateVTenants(JSONObject vTenant) throws Exception{
		Boolean isUpdate = vTenant.has("VIRTUAL_TENANT_ID");
		// The audit entry is started before validation, so each branch below only has to add its
		// activity type.
		JSONObject activity = new JSONObject();
		activity.put("TARGET",vTenant.get("VIRTUAL_TENANT_NAME"));
		activity.put("O365_ACCOUNT_NAME", Office365Handler.getAccountsCache(vTenant.getLong("O365_ACCOUNT_ID")).get("O365_ACCOUNT"));
		activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_VIRTUAL_TENANT);
		if(!isUpdate) {
		    // For a new tenant the name is trimmed and runs of spaces are collapsed before the
		    // duplicate lookup, so "  Sales   East " is checked as "Sales East".
		    DataObject duplicate = CommonUtil.getPersistence().get(O365_VTENANT_DETAILS,new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_NAME"), vTenant.getString("VIRTUAL_TENANT_NAME").trim().replaceAll(" +"," "), 0, false));
            if (!duplicate.isEmpty()) {
                throw new Exception("o365.admin.virtual_tenants.duplicate_name_failed");
            }
            activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.ADDED);
		} else {
		    // An edit first passes the permission check, which throws for the default tenant and,
		    // for anyone but the default admin, for a tenant the caller is delegated to.
		    isPermissionAllowed(AuthUtil.getUserCredential().getUserId(), vTenant.getLong("VIRTUAL_TENANT_ID"));
			// The edit's duplicate check pairs the submitted name with a second criterion on the
			// tenant's own id, so the row being edited is not counted against itself; here the
			// name is used as submitted.
			DataObject duplicate = CommonUtil.getPersistence().get(O365_VTENANT_DETAILS,new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_NAME"), vTenant.get("VIRTUAL_TENANT_NAME"), 0, false).and(new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_ID"), vTenant.get("VIRTUAL_TENANT_ID"), 1, false)));
            if (!duplicate.isEmpty()) {
                throw new Exception("o365.admin.virtual_tenants.duplicate_name_failed");
            }
            activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.EDITED);
		}
		try{
			Long userId = AuthUtil.getUserCredential().getUserId();
			// All tenant rows are loaded, so an edit can pick its row out of this DataObject and
			// update it in place; a new row is simply added to the same object.
			DataObject dataObject = CommonUtil.getPersistence().get(O365_VTENANT_DETAILS, (Criteria) null);
			Row row = null;
			if(isUpdate) {
        		row = dataObject.getRow(O365_VTENANT_DETAILS, new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_ID"), vTenant.get("VIRTUAL_TENANT_ID"), 0));
        		// Only MODIFIED_BY is stamped on edit; CREATED_BY keeps the original creator,
        		// which getVTenants filters on for restricted users.
        		row.set("MODIFIED_BY", userId);
        	} else {
        		row = new Row(O365_VTENANT_DETAILS);
        		row.set("CREATED_BY", userId);
                row.set("MODIFIED_BY", userId);
        	}
			row.set("VIRTUAL_TENANT_NAME", vTenant.getString("VIRTUAL_TENANT_NAME"));
			// Optional fields use opt, so a missing DESCRIPTION, PRECEDENCE or CUSTOM_CRITERIA is
			// stored as null; REPORT_NAME and O365_ACCOUNT_ID are read with throwing getters and
			// must be present.
			row.set("DESCRIPTION", vTenant.opt("DESCRIPTION"));
			row.set("O365_ACCOUNT_ID", vTenant.get("O365_ACCOUNT_ID"));
			row.set("PRECEDENCE", vTenant.opt("PRECEDENCE"));
			row.set("CUSTOM_CRITERIA", vTenant.opt("CUSTOM_CRITERIA"));
			row.set("REPORT_NAME", vTenant.getString("REPORT_NAME"));
			if(isUpdate){
			    dataObject.updateRow(row);
			    // On edit, every existing filter row of the tenant is deleted and then rewritten
			    // from the request below, so the request must carry the full filter list, not just
			    // the changed filters.
			    CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(VTENANT_FILTER_DETAILS, "VIRTUAL_TENANT_ID"), vTenant.get("VIRTUAL_TENANT_ID"), 0));
			} else {
			    dataObject.addRow(row);
			}
			CommonUtil.getPersistence().update(dataObject);
			HDTAuditHandler.updateHDDAudit(activity, false);
			// The id is read back after the persist, which is what lets a new tenant's filter rows
			// and membership carry its assigned id.
			Long vTenantId = (Long) row.get("VIRTUAL_TENANT_ID");
			JSONArray filters = vTenant.getJSONArray("FILTER_DETAILS");
			WritableDataObject writableDO = new WritableDataObject();
			int length = filters.length();
			// index numbers the filters 0, 1, 2 and so on in request order and is stored in INDEX.
			int index = 0;
			for(int i=0;i<length;i++){
				JSONObject filter = filters.getJSONObject(i);
				Row filterRow = new Row(VTENANT_FILTER_DETAILS);
				filterRow.set("VIRTUAL_TENANT_ID", vTenantId);
				filterRow.set("COLUMN_NAME", filter.get("COLUMN_NAME"));
				filterRow.set("TABLE_NAME", filter.get("TABLE_NAME"));
				filterRow.set("COLUMN_TYPE", filter.get("COLUMN_TYPE"));
				filterRow.set("QUERY_CONSTANT", filter.get("QUERY_CONSTANT"));
				// Example: a filter with QUERY_CONSTANT 8 and COLUMN_TYPE 2502 stores its
				// SELECTED_OBJECTS array as JSON text in FILTER_VALUE; editVTenants and the
				// rebuild loops parse that text back into SELECTED_OBJECTS.
				int queryCont = filter.getInt("QUERY_CONSTANT");
				int columnType = filter.getInt("COLUMN_TYPE");
				// IN / NOT_IN filters on user, group or domain columns keep the selected objects
				if((queryCont == 8 || queryCont == 9) && (columnType == 2501 || columnType == 2502 || columnType == 2503)){
					filterRow.set("FILTER_VALUE", filter.get("SELECTED_OBJECTS").toString());
				} else{
					filterRow.set("FILTER_VALUE", filter.opt("FILTER_VALUE"));
				}
				// FILTER_CONDITION arrives as an int and is stored as a boolean: 0 or absent
				// becomes false, any other value true; the readers turn it back into 1 or 0.
				filterRow.set("FILTER_CONDITION", filter.optInt("FILTER_CONDITION", 0) != 0);
				filterRow.set("INDEX", index);
				writableDO.addRow(filterRow);
				index++;
			}
			// Membership is recomputed from the in-memory filters JSON rather than from the table,
			// which is why it can run before the new filter rows are added on the next line.
			updateVTenantUsers((Long)row.get("VIRTUAL_TENANT_ID"),vTenant.getLong("O365_ACCOUNT_ID"),vTenant.getString("REPORT_NAME"),filters,vTenant.optString("CUSTOM_CRITERIA"));
			CommonUtil.getPersistence().add(writableDO);
			if(isUpdate){
				// On edit, the dashboard caches of every technician delegated to the tenant are
				// invalidated, since their scoped results depend on the membership just rebuilt.
				DashboardHandler.invalidateGraphCachesForUsers(getAssociatedUserIds(vTenant.getLong("VIRTUAL_TENANT_ID")));
			}
		} catch(Exception e){
			logger.log(Level.INFO,"Exception ",e);
			if(isUpdate){
				throw new Exception("o365.admin.virtual_tenants.update_failed");
			}
			throw new Exception("o365.admin.virtual_tenants.add_failed");
		}
		return true;
	}
	
	/**
	 * Clones a tenant under a new name. The new details row takes the source's account, custom
	 * criteria, description and report name, the filter rows are copied column by column, and the
	 * membership rows are copied as stored instead of being recomputed. The default tenant cannot
	 * be copied, and the new name is checked for an exact duplicate without trimming. Any
	 * exception after these checks is reported as the copy_failed key.
	 */
	public static Boolean copyVTenants(Long vTenantId, String vTenantName) throws Exception{
	    if(vTenantId.compareTo(getDefaultVTenantId()) == 0) {
	        throw new Exception("permission denied");
	    }
	    DataObject duplicate = CommonUtil.getPersistence().get(O365_VTENANT_DETAILS,new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_NAME"), vTenantName, 0, false));
	    if (!duplicate.isEmpty()) {
	        throw new Exception("o365.admin.virtual_tenants.duplicate_name_failed");
	    }
	    try {
	        WritableDataObject dataObject = new WritableDataObject();
            Long userId =AuthUtil.getUserCredential().getUserId();
            Row row = new Row(O365_VTENANT_DETAILS);
            row.set("CREATED_BY", userId);
            row.set("MODIFIED_BY", userId);
            Row origRow = CommonUtil.getPersistence().get(O365_VTENANT_DETAILS, new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_ID"), vTenantId, 0)).getFirstRow(VirtualTenantsHandler.O365_VTENANT_DETAILS);
            row.set("O365_ACCOUNT_ID", origRow.get("O365_ACCOUNT_ID"));
            row.set("CUSTOM_CRITERIA", origRow.get("CUSTOM_CRITERIA"));
            row.set("DESCRIPTION", origRow.get("DESCRIPTION"));
            row.set("VIRTUAL_TENANT_NAME", vTenantName);
            row.set("REPORT_NAME", origRow.get("REPORT_NAME"));
            dataObject.addRow(row);
            // Persisting the new details row first is what gives it the VIRTUAL_TENANT_ID that is
            // read below for the copied filter and membership rows.
            CommonUtil.getPersistence().update(dataObject);
            JSONObject activity = new JSONObject();
            activity.put("TARGET",vTenantName);
            activity.put("O365_ACCOUNT_NAME", Office365Handler.getAccountsCache((Long)origRow.get("O365_ACCOUNT_ID")).get("O365_ACCOUNT"));
            activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_VIRTUAL_TENANT);
            activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.ADDED);
            DataObject copyDataObject = new WritableDataObject();
            Long newVtenantId = (Long) row.get("VIRTUAL_TENANT_ID");
            DataObject dO = CommonUtil.getPersistence().get(VTENANT_FILTER_DETAILS,new Criteria(Column.getColumn(VTENANT_FILTER_DETAILS, "VIRTUAL_TENANT_ID"), vTenantId, 0));
            if(!dO.isEmpty()){
                Iterator<Row> iterator = dO.getRows(VTENANT_FILTER_DETAILS);
                // The column list is taken from the first filter row and reused for the rest,
                // since every row of the table has the same columns.
                List<String> columns  =null;
                Row newRow;
                while(iterator.hasNext()){
                    newRow = new Row(VTENANT_FILTER_DETAILS);
                    Row localRow = iterator.next();
                    if(columns == null){
                        columns = localRow.getColumns();
                    }
                    newRow.set("VIRTUAL_TENANT_ID", newVtenantId);
                    for(String column : columns) {
                        // UNIQUE_ID is skipped so each copy gets its own key, and
                        // VIRTUAL_TENANT_ID is skipped because it was already set to the new
                        // tenant.
                        if(!(column.equalsIgnoreCase("UNIQUE_ID") || column.equalsIgnoreCase("VIRTUAL_TENANT_ID"))) {
                            newRow.set(column, localRow.get(column));
                        }
                    }
                    copyDataObject.addRow(newRow);
                }
            }
            CommonUtil.getPersistence().update(copyDataObject);
            // The copy takes the source's membership as last computed; copyObjectsForVTS logs its
            // own errors and does not throw, so a failure there does not turn into copy_failed.
            copyObjectsForVTS(vTenantId, newVtenantId);
	        // The audit entry is written only after all the copy steps have run.
	        HDTAuditHandler.updateHDDAudit(activity, false);
	    } catch(Exception e) {
	        logger.log(Level.INFO,"Exception ",e);
	        throw new Exception("o365.admin.virtual_tenants.copy_failed");
	    }
	    return true;
	}
	
	/**
	 * Copies the source tenant's rows in O365VTenantsUsers, O365VTenantsDomains and
	 * O365VTenantsGroups to the new tenant id, one table after another over a single connection.
	 * Rows are written in batches of 500 through the lite persistence: 1203 user rows give writes
	 * of 500, 500 and a final 203 from the remainder check. Any exception is logged and ends the
	 * copy early, and the finally block closes the connection and the last data set.
	 */
	private static void copyObjectsForVTS(Long oldVT, Long newVT) {
	    Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365VTenantsUsers"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("O365VTenantsUsers", "VIRTUAL_TENANT_ID"), oldVT, 0));
            selectQuery.addSelectColumn(Column.getColumn(null,"*"));
            // Rows are read in UNIQUE_ID order, so the copies are inserted in the same order on
            // every run.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("O365VTenantsUsers", "UNIQUE_ID"), false));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            int count = 0;
            WritableDataObject writableDO = new WritableDataObject();
            while(dataSet.next()) {
                Row row = new Row("O365VTenantsUsers");
                row.set("VIRTUAL_TENANT_ID", newVT);
                row.set("OBJECT_ID", dataSet.getValue("OBJECT_ID"));
                row.set("GUID", dataSet.getValue("GUID"));
                // The UPN is lowercased again on copy, matching how updateVTenantUsers stores it.
                row.set("USER_PRINCIPAL_NAME", ((String)dataSet.getAsString("USER_PRINCIPAL_NAME")).toLowerCase());
                writableDO.addRow(row);
                count++;
                if(count == 500) {
                    CommonUtil.getPersistenceLite().update(writableDO);
                    writableDO = new WritableDataObject();
                    count = 0;
                }
            }
            // Writes the partial last batch; when the row count is an exact multiple of 500 the
            // counter is 0 here and nothing is left to write.
            if(count != 0) {
                CommonUtil.getPersistenceLite().update(writableDO);
            }
            // Each data set is closed before the variable is reused, because the finally block
            // only closes the one it still holds.
            dataSet.close();
            writableDO=  new WritableDataObject();
            count = 0;
            selectQuery = new SelectQueryImpl(Table.getTable("O365VTenantsDomains"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("O365VTenantsDomains", "VIRTUAL_TENANT_ID"), oldVT, 0));
            selectQuery.addSelectColumn(Column.getColumn(null,"*"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("O365VTenantsDomains", "UNIQUE_ID"), false));
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            while(dataSet.next()) {
                Row row = new Row("O365VTenantsDomains");
                row.set("VIRTUAL_TENANT_ID", newVT);
                row.set("DOMAIN_NAME", dataSet.getValue("DOMAIN_NAME"));
                writableDO.addRow(row);
                count++;
                if(count == 500) {
                    CommonUtil.getPersistenceLite().update(writableDO);
                    writableDO = new WritableDataObject();
                    count = 0;
                }
            }
            if(count != 0) {
                CommonUtil.getPersistenceLite().update(writableDO);
            }
            dataSet.close();
            writableDO = new WritableDataObject();
            count = 0;
            selectQuery = new SelectQueryImpl(Table.getTable("O365VTenantsGroups"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("O365VTenantsGroups", "VIRTUAL_TENANT_ID"), oldVT, 0));
            selectQuery.addSelectColumn(Column.getColumn(null,"*"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("O365VTenantsGroups", "UNIQUE_ID"), false));
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            while(dataSet.next()) {
                Row row = new Row("O365VTenantsGroups");
                row.set("VIRTUAL_TENANT_ID", newVT);
                row.set("GROUP_ID", dataSet.getValue("GROUP_ID"));
                row.set("DISPLAY_NAME", dataSet.getValue("DISPLAY_NAME"));
                // IS_INCLUDED is carried over, so included and excluded groups keep their roles in
                // getVTGroupCriteria.
                row.set("IS_INCLUDED", dataSet.getValue("IS_INCLUDED"));
                writableDO.addRow(row);
                count++;
                if(count == 500) {
                    CommonUtil.getPersistenceLite().update(writableDO);
                    writableDO = new WritableDataObject();
                    count = 0;
                }
            }
            if(count != 0) {
                CommonUtil.getPersistenceLite().update(writableDO);
            }
        } catch (Exception e){
            logger.log(Level.INFO,"Exception ",e);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
	}

	/**
	 * Returns the tenant's filters under FILTER_DETAILS, in the same shape addUpdateVTenants
	 * accepts; no other tenant field is added. The default tenant throws before anything is read.
	 * A tenant without filters, or any read failure, gives an empty object, since errors are only
	 * logged and FILTER_DETAILS is put only after every row converts.
	 */
	public static JSONObject editVTenants(Long vTenantId) throws Exception{
	    if(vTenantId.compareTo(getDefaultVTenantId()) == 0) {
            throw new Exception("permission denied");
        }
		JSONObject vTenant = new JSONObject();
		try{
			DataObject dO = CommonUtil.getPersistence().get(VTENANT_FILTER_DETAILS,new Criteria(Column.getColumn(VTENANT_FILTER_DETAILS, "VIRTUAL_TENANT_ID"), vTenantId, 0));
			if(!dO.isEmpty()){
				Iterator<Row> iterator = dO.getRows(VTENANT_FILTER_DETAILS);
				List<String> columns  =null;
				JSONArray filters = new JSONArray();
				while(iterator.hasNext()){
					Row row = iterator.next();
					JSONObject rowObj = new JSONObject();
					columns = row.getColumns();
					// These two numbers decide below whether FILTER_VALUE holds a stored
					// SELECTED_OBJECTS array.
					int queryCont = Integer.parseInt(row.get("QUERY_CONSTANT").toString());
					int columnType = Integer.parseInt(row.get("COLUMN_TYPE").toString());
					for(String column : columns) {
						if(column.equalsIgnoreCase("FILTER_CONDITION")) {
							// The stored boolean is returned as 1 or 0, the form addUpdateVTenants
							// reads with optInt.
							rowObj.put("FILTER_CONDITION", ((Boolean)row.get("FILTER_CONDITION")).booleanValue()?1:0);
						} else if(column.equalsIgnoreCase("FILTER_VALUE")&& (queryCont == 8 || queryCont == 9) && (columnType == 2501 || columnType == 2502 ||	columnType == 2503)) {
							// A null value, or the text null, leaves SELECTED_OBJECTS out instead
							// of failing to parse; such a row then has no FILTER_VALUE key either.
							if(row.get("FILTER_VALUE") != null && !row.get("FILTER_VALUE").toString().equalsIgnoreCase("null")) {
								rowObj.put("SELECTED_OBJECTS", new JSONArray((String)row.get("FILTER_VALUE")));
							}
						} else {
							// Every other column, UNIQUE_ID and VIRTUAL_TENANT_ID included, is
							// copied under its own column name.
							rowObj.put(column, row.get(column));
						}
					}
					filters.put(rowObj);
				}
				vTenant.put("FILTER_DETAILS", filters);
			}
		} catch(Exception e){
			logger.log(Level.INFO,"Error in VirtualTenantsHandler.edtitVTenants",e);
		}
		return vTenant;
	}


	/**
	 * Rebuilds membership for every enabled tenant of one account, or, when accountId is null, for
	 * every enabled tenant except the default one. Returns at once when the license lacks the
	 * DELEGATION module's VIRTUAL_TENANT menu. Each tenant's filter rows are turned back into
	 * request-shaped JSON and passed to the five-argument overload, so the tenants are rebuilt one
	 * after another under its lock. An exception while converting stops the remaining tenants and
	 * is only logged.
	 */
	public static void updateVTenantUsers(Long accountId) {
		try{
			LicenseManager.getInstance();
			if(!LicenseManager.supportedModuleMenu("DELEGATION", "VIRTUAL_TENANT")){
				return;
			}
			List<String> list = new ArrayList<>();
			list.add(O365_VTENANT_DETAILS);
			list.add(VTENANT_FILTER_DETAILS);
			Criteria criteria = null;
			if(accountId == null) {
			    criteria = new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_ID"), getDefaultVTenantId(), 1);
			} else {
			    criteria  =  new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "O365_ACCOUNT_ID"), accountId, 0);
			}
			criteria = DBUtil.andCriteria(criteria,new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "IS_ENABLED"), true, 0));
			logger.info("Uopding vtenant users for account " + accountId);
			// The code reads both tables with one get and then picks each tenant's filter rows out
			// of the same DataObject with a criterion on VIRTUAL_TENANT_ID.
			DataObject dO =  CommonUtil.getPersistenceLite().get(list,criteria);
			if(!dO.isEmpty()) {
			    Iterator<Row> rows = dO.getRows(O365_VTENANT_DETAILS);
			    while(rows.hasNext()) {
			        Row row = rows.next();
			        Long vTenantId = (Long)row.get("VIRTUAL_TENANT_ID");
			        String reportName = null;
                    if (row.get("REPORT_NAME") != null) {
                        reportName = (String) row.get("REPORT_NAME");
                    } else {
                        // A tenant without REPORT_NAME falls back to getReportName, which always
                        // gives CUSTOM_ALL_USERS_VT.
                        reportName = getReportName(accountId);
                    }
			        String pattern = (String) row.get("CUSTOM_CRITERIA");
			        Iterator<Row> filterRows = dO.getRows(VTENANT_FILTER_DETAILS,new Criteria(Column.getColumn(VTENANT_FILTER_DETAILS, "VIRTUAL_TENANT_ID"), vTenantId, 0));
			        List<String> columns  = null;
			        JSONArray filters = new JSONArray();
	                while(filterRows.hasNext()) {
	                    Row filterRow = filterRows.next();
	                    JSONObject rowObj = new JSONObject();
	                    columns = filterRow.getColumns();
	                    // Same conversion as editVTenants: the boolean FILTER_CONDITION becomes 1
	                    // or 0, and stored IN/NOT_IN selections on the listed column types are
	                    // parsed back into SELECTED_OBJECTS.
	                    int queryCont = Integer.parseInt(filterRow.get("QUERY_CONSTANT").toString());
	                    int columnType = Integer.parseInt(filterRow.get("COLUMN_TYPE").toString());
	                    for(String column : columns) {
	                        if(column.equalsIgnoreCase("FILTER_CONDITION")) {
	                            rowObj.put("FILTER_CONDITION", ((Boolean)filterRow.get("FILTER_CONDITION")).booleanValue()?1:0);
	                        } else if(column.equalsIgnoreCase("FILTER_VALUE") && (queryCont == 8 || queryCont == 9)
	                                && (columnType == 2501 || columnType == 2502 || columnType == 2503)) {
	                            if(filterRow.get("FILTER_VALUE") != null && !filterRow.get("FILTER_VALUE").toString().equalsIgnoreCase("null")) {
	                                rowObj.put("SELECTED_OBJECTS", new JSONArray((String)filterRow.get("FILTER_VALUE")));
	                            }
	                        } else {
	                            rowObj.put(column, filterRow.get(column));
	                        }
	                    }
	                    filters.put(rowObj);
	                }
			        updateVTenantUsers(vTenantId,(Long)row.get("O365_ACCOUNT_ID"),reportName,filters,pattern);
			    }    
			}
		} catch(Exception e) {
			logger.log(Level.INFO,"Exception ",e);
		}
	}

	/**
	 * Rebuilds the membership of the enabled tenants that a change to tableName can affect: every
	 * non-default tenant, narrowed to accountId when one is given, and for O365Mailboxes only
	 * those built on the CUSTOM_MAILBOXES report. tableName must not be null; if it is, the call
	 * throws inside the try and only logs. Otherwise each tenant goes through the same conversion
	 * and rebuild as in the one-argument overload.
	 */
	public static void updateVTenantUsers(Long accountId, String tableName) {
		try{
		     LicenseManager.getInstance();
		     if(!LicenseManager.supportedModuleMenu("DELEGATION", "VIRTUAL_TENANT")){
			     return;
		     }
		     List<String> list = new ArrayList<>();
		     list.add(O365_VTENANT_DETAILS);
		     list.add(VTENANT_FILTER_DETAILS);
		     // Unlike the one-argument overload, the default tenant is left out here even when an
		     // account is given.
		     Criteria criteria  =  new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_ID"), getDefaultVTenantId(), 1,false);
		     if(accountId!=null){
		         criteria = DBUtil.andCriteria(criteria,new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "O365_ACCOUNT_ID"), accountId, 0));
		     }
		     if(tableName.equalsIgnoreCase("O365Mailboxes")){
		         criteria = DBUtil.andCriteria(criteria,new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "REPORT_NAME"), "CUSTOM_MAILBOXES", 0,false));
		     }
		     criteria = DBUtil.andCriteria(criteria,new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "IS_ENABLED"), true, 0));
		     DataObject  dO = CommonUtil.getPersistence().get(list,criteria);
		     if(!dO.isEmpty()) {
	               Iterator<Row> rows = dO.getRows(O365_VTENANT_DETAILS);
	               while(rows.hasNext()) {
	                   Row row = rows.next();
	                   Long vTenantId = (Long)row.get("VIRTUAL_TENANT_ID");
	                   String reportName = null;
	                   if (row.get("REPORT_NAME") != null) {
                           reportName = (String) row.get("REPORT_NAME");
                       } else {
                           // getReportName ignores its argument, so a null accountId makes no
                           // difference to this fallback.
                           reportName = getReportName(accountId);
                       }
	                   String pattern = (String) row.get("CUSTOM_CRITERIA");
	                   Iterator<Row> filterRows = dO.getRows(VTENANT_FILTER_DETAILS,new Criteria(Column.getColumn(VTENANT_FILTER_DETAILS, "VIRTUAL_TENANT_ID"), vTenantId, 0));
	                   List<String> columns  = null;
	                   JSONArray filters = new JSONArray();
	                   while(filterRows.hasNext()) {
	                       Row filterRow = filterRows.next();
	                       JSONObject rowObj = new JSONObject();
	                       columns = filterRow.getColumns();
	                       int queryCont = Integer.parseInt(filterRow.get("QUERY_CONSTANT").toString());
	                       int columnType = Integer.parseInt(filterRow.get("COLUMN_TYPE").toString());
	                       for(String column : columns) {
	                           if(column.equalsIgnoreCase("FILTER_CONDITION")) {
	                               rowObj.put("FILTER_CONDITION", ((Boolean)filterRow.get("FILTER_CONDITION")).booleanValue()?1:0);
	                           } else if(column.equalsIgnoreCase("FILTER_VALUE") && (queryCont == 8 || queryCont == 9)
	                                   && (columnType == 2501 || columnType == 2502 || columnType == 2503)) {
	                               if(filterRow.get("FILTER_VALUE") != null && !filterRow.get("FILTER_VALUE").toString().equalsIgnoreCase("null")) {
	                                   rowObj.put("SELECTED_OBJECTS", new JSONArray((String)filterRow.get("FILTER_VALUE")));
	                               }
	                           } else {
	                               rowObj.put(column, filterRow.get(column));
	                           }
	                       }
	                       filters.put(rowObj);
	                   }
	                   updateVTenantUsers(vTenantId,(Long)row.get("O365_ACCOUNT_ID"),reportName,filters,pattern);
	               }
		     }
		} catch(Exception e){
			logger.log(Level.INFO,"Exception ",e);
		}
	}
	
	/**
	 * Guards edits, deletes and toggles. It throws for the default tenant, and for any user other
	 * than the default admin it also throws when that user is delegated to the tenant, so a
	 * technician cannot change a tenant that scopes their own access. Otherwise it returns true;
	 * the callers shown rely only on its exceptions.
	 */
	private static Boolean isPermissionAllowed(Long userId, Long vTenantId) throws Exception{
        if(vTenantId.equals(getDefaultVTenantId())) {
            throw new Exception("permission denied");
        }
        if(!userId.equals(RoleHandler.getDefaultAdminUserId()) ){
            DataObject techObj =  CommonUtil.getPersistence().get("O365DelegatedVTenants",new Criteria(Column.getColumn("O365DelegatedVTenants", "USER_ID"), userId, 0).and(new Criteria(Column.getColumn("O365DelegatedVTenants", "VIRTUAL_TENANT_ID"), vTenantId, 0)));
            if (!techObj.isEmpty()){
                throw new Exception("o365.admin.virtual_tenant.can_not_mondiy_logged_vt");
            }
        }
        return true;
    }

	/**
	 * Picks the base query for a report, ignoring case: CUSTOM_ALL_USERS_VT starts from O365Users
	 * joined to O365Mailboxes on OBJECT_ID = EXT_OBJECT_ID, CUSTOM_MAILBOXES starts from
	 * O365Mailboxes alone, and any other name yields null.
	 */
	private static SelectQuery getSelectQuery(String reportName){
	    SelectQuery query = null;
	    if(reportName.equalsIgnoreCase("CUSTOM_ALL_USERS_VT")){
            query = new SelectQueryImpl(Table.getTable("O365Users"));
            query.addJoin(new Join("O365Users", "O365Mailboxes", new String[]{"OBJECT_ID"}, new String[]{"EXT_OBJECT_ID"}, 1));
            
        } else if(reportName.equalsIgnoreCase("CUSTOM_MAILBOXES")){
            query = new SelectQueryImpl(Table.getTable("O365Mailboxes"));
        }
	    return query;
	}
	
	/**
	 * Serializes the five-argument updateVTenantUsers across threads, including the one
	 * toggleEnable starts, so two rebuilds never interleave their delete and insert steps.
	 */
	private static final Object LOCK = new Object();
	
	/**
	 * Rebuilds one tenant's membership by id after the license check. Unlike the account-level
	 * overloads it does not check IS_ENABLED, and it uses REPORT_NAME as stored, without the
	 * getReportName fallback. An unknown id leaves the DataObject empty and nothing is done.
	 */
	public static void updateVTenantUsersForVT(Long  vTenantId){
	    try{
	        LicenseManager.getInstance();
	        if(!LicenseManager.supportedModuleMenu("DELEGATION", "VIRTUAL_TENANT")){
	            return;
	        }
	        List<String> list = new ArrayList<>();
	        list.add(O365_VTENANT_DETAILS);
	        list.add(VTENANT_FILTER_DETAILS);
	        Criteria criteria = new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_ID"), vTenantId   , 0);
	        DataObject  dO = CommonUtil.getPersistence().get(list,criteria);
	        if(!dO.isEmpty()) {
	            Row row = dO.getFirstRow(O365_VTENANT_DETAILS);
	            if(row != null) {
	                String reportName = (String)row.get("REPORT_NAME");
	                String pattern = (String) row.get("CUSTOM_CRITERIA");
	                Iterator<Row> filterRows = dO.getRows(VTENANT_FILTER_DETAILS,new Criteria(Column.getColumn(VTENANT_FILTER_DETAILS, "VIRTUAL_TENANT_ID"), vTenantId, 0));
	                List<String> columns  = null;
	                JSONArray filters = new JSONArray();
	                while(filterRows.hasNext()) {
	                    Row filterRow = filterRows.next();
	                    JSONObject rowObj = new JSONObject();
	                    columns = filterRow.getColumns();
	                    int queryCont = Integer.parseInt(filterRow.get("QUERY_CONSTANT").toString());
	                    int columnType = Integer.parseInt(filterRow.get("COLUMN_TYPE").toString());
	                    for(String column : columns) {
	                        if(column.equalsIgnoreCase("FILTER_CONDITION")) {
	                            rowObj.put("FILTER_CONDITION", ((Boolean)filterRow.get("FILTER_CONDITION")).booleanValue()?1:0);
	                        } else if(column.equalsIgnoreCase("FILTER_VALUE") && (queryCont == 8 || queryCont == 9)
	                                && (columnType == 2501 || columnType == 2502 || columnType == 2503)) {
	                            if(filterRow.get("FILTER_VALUE") != null && !filterRow.get("FILTER_VALUE").toString().equalsIgnoreCase("null")) {
	                                rowObj.put("SELECTED_OBJECTS", new JSONArray((String)filterRow.get("FILTER_VALUE")));
	                            }
	                        } else {
	                            rowObj.put(column, filterRow.get(column));
	                        }
	                    }
	                    filters.put(rowObj);
	                }
	                updateVTenantUsers(vTenantId,(Long)row.get("O365_ACCOUNT_ID"),reportName,filters,pattern);
	            }   
	        }
	    }  catch(Exception e){
	        logger.log(Level.INFO,"Exception ",e);
	    }
	}
	
	/**
	 * Replaces one tenant's membership in three steps under LOCK. First it deletes the tenant's
	 * user, group and domain rows. Then it selects the managed users of the account that match the
	 * filters or the custom pattern and stores them with their distinct domains. Finally, for
	 * user-based reports, it stores the groups chosen in group filters. A failed delete is logged
	 * and the rebuild still runs; later errors are logged, and the connection and data set are
	 * closed in finally.
	 */
	public static void updateVTenantUsers(Long  vTenantId,Long  accountId,String  reportName, JSONArray filterArray, String pattern){
	    synchronized (LOCK) {
	    logger.info("Update begin for vtenant: " + vTenantId);
	    Connection connection = null;
        DataSet resultSet = null;
	    try{
	        logger.info("deleting old entries for vtenant: " + vTenantId);
	        DeleteQuery userDelete = new DeleteQueryImpl("O365VTenantsUsers");
	        userDelete.setCriteria(new Criteria(Column.getColumn("O365VTenantsUsers", "VIRTUAL_TENANT_ID"), vTenantId, 0));
	        CommonUtil.getPersistenceLite().delete(userDelete);
	        DeleteQuery groupDelete = new DeleteQueryImpl("O365VTenantsGroups");
	        groupDelete.setCriteria(new Criteria(Column.getColumn("O365VTenantsGroups", "VIRTUAL_TENANT_ID"), vTenantId, 0));
	        CommonUtil.getPersistenceLite().delete(groupDelete);
	        DeleteQuery domainDelete = new DeleteQueryImpl("O365VTenantsDomains");
	        domainDelete.setCriteria(new Criteria(Column.getColumn("O365VTenantsDomains", "VIRTUAL_TENANT_ID"), vTenantId, 0));
	        CommonUtil.getPersistenceLite().delete(domainDelete);
	    } catch(Exception e){
	        logger.log(Level.INFO,"Error in deleting old entries", e);
	    }
	    try {
	        Long reportId = ReportHandler.getReportId(reportName);
	        DataObject  columns = ReportsActionHandler.getReportColumnsDO(reportId);
	        String tableName = "O365Users";
	        // CUSTOM_MAILBOXES reads O365Mailboxes and every other report reads O365Users,
	        // matching the base tables getSelectQuery picks.
	        if(reportName.equalsIgnoreCase("CUSTOM_MAILBOXES")){
	            tableName = "O365Mailboxes";
	        }
	        // The physical names of the object id and UPN columns differ by table, so they are
	        // looked up in ManageLicenseHandler.tableColumns; MANAGED and GUID are used as literal
	        // names.
	        JSONObject columnObject = ManageLicenseHandler.tableColumns.getJSONObject(ManageLicenseHandler.getcolumnObjectKey(tableName));
	        String[] columnList = new String[]{columnObject.getString("OBJECT_ID"),columnObject.getString("UPN"),"MANAGED","GUID"};
	        Criteria criteria = new Criteria(Column.getColumn(tableName , "O365_ACCOUNT_ID"), accountId, 0);
	        // Only managed objects of the tenant's own account can ever become members.
	        criteria = criteria.and(new Criteria(Column.getColumn(tableName,"MANAGED"),true,0));
	        // A non-empty custom pattern is passed to formCriteria together with the filters;
	        // without one, the filters are combined by getFilterCriteria.
	        if(StringUtils.isNotEmpty(pattern)){
	            criteria=DBUtil.andCriteria(criteria, ReportsActionHandler.formCriteria(reportId,filterArray,columns,pattern));
	        }else{
	            criteria=DBUtil.andCriteria(criteria,ReportsActionHandler.getFilterCriteria(reportId,filterArray,columns));
	        }
            logger.fine("constructed criteria "+criteria.toString());
            String upn = columnObject.getString("UPN");
            Column upnColumn = Column.getColumn(tableName , columnObject.getString("UPN"));
            // domain part of the UPN: everything after '@'
            Function chatIndex = Column.createFunction("CHARINDEX", new Object[] { "@", upnColumn });
            chatIndex.setType(4);
            Function length = Column.createFunction("LENGTH", new Object[] { upnColumn });
            chatIndex.setType(4);

            Column substringColumn = Column.createFunction("SUBSTRING", new Object[] { upnColumn, Column.createFunction("ADD", new Object[] { chatIndex, 1 }), length });
            substringColumn.setType(-15);
            substringColumn.setColumnAlias("DOMAIN");
            SelectQuery selectQuery = getSelectQuery(reportName);
	        selectQuery.addSelectColumns(DBUtil.getSelectColumnList(tableName,columnList));
	        selectQuery.addSelectColumn(substringColumn);
	        selectQuery.setCriteria(criteria);
	        RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            resultSet = relationalAPI.executeQuery(selectQuery, connection);
            // Users and domains go into one DataObject; for user-based reports the group rows are
            // later added to the same object and it is persisted a second time.
            WritableDataObject newDo = new WritableDataObject();
            if(resultSet!=null){
                // Domains are lowercased into a HashSet, so users from AB.cd and ab.cd yield a
                // single domain row.
                HashSet<String> domainList = new HashSet<String>();
                while(resultSet.next()){
                    Row row  = new Row("O365VTenantsUsers");
                    row.set("VIRTUAL_TENANT_ID", vTenantId);
                    row.set("OBJECT_ID", resultSet.getAsString(columnObject.getString("OBJECT_ID")));
                    // UPNs are stored in lowercase; getVTUserCriteria matches a caller's column
                    // against these stored values.
                    row.set("USER_PRINCIPAL_NAME",((String) resultSet.getAsString(upn)).toLowerCase());
                    row.set("GUID", resultSet.getAsString("GUID"));
                    domainList.add(((String)resultSet.getAsString("DOMAIN")).toLowerCase());
                    newDo.addRow(row);
                }
                for(String domain : domainList) {
                    Row domainRow = new Row("O365VTenantsDomains");
                    domainRow.set("VIRTUAL_TENANT_ID", vTenantId);
                    domainRow.set("DOMAIN_NAME", domain);
                    newDo.addRow(domainRow);
                }
                CommonUtil.getPersistenceLite().update(newDo);
            }
            HashMap<String,String> allowedGroups = new HashMap<>();
            HashMap<String,String> rejectedGroups = new HashMap<>();
            // Group rows are written only for O365Users reports, so a mailbox-based tenant never
            // has any and isGroupVTenant is false for it.
            if(tableName.equalsIgnoreCase("O365Users")) {
	            for(int i=0;i<filterArray.length();i++) {
	                JSONObject filterObject = filterArray.getJSONObject(i);
	                // Only filters whose COLUMN_TYPE is 2502 feed the group table. With
	                // QUERY_CONSTANT 8 their selections become included groups, and with any other
	                // constant excluded ones; each map is keyed by SERVER_VALUE, so it keeps one
	                // row per group, with the last CLIENT_VALUE winning.
	                if(filterObject.getString("COLUMN_TYPE").equalsIgnoreCase("2502")) {
	                    JSONArray array = filterObject.getJSONArray("SELECTED_OBJECTS");
	                    for(int j=0;j<array.length();j++) {
	                        JSONObject obj = array.getJSONObject(j);
	                        if(filterObject.getInt("QUERY_CONSTANT") == 8) {
	                            allowedGroups.put(obj.getString("SERVER_VALUE"), obj.getString("CLIENT_VALUE"));
	                        } else {
	                            rejectedGroups.put(obj.getString("SERVER_VALUE"), obj.getString("CLIENT_VALUE"));
	                        }
	                    }
	                }
	            }
	            if(allowedGroups.size() > 0) {
	                for(String key : allowedGroups.keySet()) {
	                    Row row  = new Row("O365VTenantsGroups");
	                    row.set("VIRTUAL_TENANT_ID", vTenantId);
	                    row.set("GROUP_ID", key);
	                    row.set("DISPLAY_NAME", allowedGroups.get(key));
	                    row.set("IS_INCLUDED", true);
	                    newDo.addRow(row);
	                }
	            }
	            if(rejectedGroups.size() > 0) {
	                for(String key : rejectedGroups.keySet()) {
	                    Row row  = new Row("O365VTenantsGroups");
	                    row.set("VIRTUAL_TENANT_ID", vTenantId);
	                    row.set("GROUP_ID", key);
                        row.set("DISPLAY_NAME", rejectedGroups.get(key));
	                    row.set("IS_INCLUDED", false);
	                    newDo.addRow(row);
	                }
	            }
                CommonUtil.getPersistenceLite().update(newDo);
            }
            logger.info("Update finished for vtenant: " + vTenantId);
	    } catch(Exception e){
	        logger.log(Level.INFO,"Error in updating users for vtenant",e);
	    }finally {
            DBUtil.safeClose(connection, resultSet);
        }
	}
	    
	}
	
	/**
	 * Builds one page of the tenants list for userId, plus the accounts the user may pick from.
	 * When the current auth object is the default admin, or the user's VIRTUAL_TENANTS delegation
	 * contains -1, every tenant is visible; otherwise only tenants the user created under their
	 * delegated accounts are shown. Search, paging and name sorting come from requestDetails, and
	 * each tenant lists the login names of technicians delegated to it. Because all keys are put
	 * at the end, any exception returns an empty object.
	 */
	public static JSONObject getVTenants(Long userId, JSONObject requestDetails){
		JSONObject vTenants = new JSONObject();
		try{
		    Criteria criteria = null;
		    HashSet<Long> delegatedAccountIds = null;
		    HashMap<String, HashSet<Long>> menuVsAccounts = HDTAuthObject.getHDTAuthObject(userId).getMenuVsAccounts();
		    if(!HDTAuthHandler.getAuthObject().isDefaultAdmin && !(menuVsAccounts.containsKey("VIRTUAL_TENANTS") && menuVsAccounts.get("VIRTUAL_TENANTS").contains(-1l))){
		        // A user with no VIRTUAL_TENANTS entry gets an empty account set; for unrestricted
		        // users delegatedAccountIds stays null and criteria stays null.
		        delegatedAccountIds=menuVsAccounts.containsKey("VIRTUAL_TENANTS")?menuVsAccounts.get("VIRTUAL_TENANTS"):new HashSet<Long>();
                criteria = new Criteria(Column.getColumn(VirtualTenantsHandler.O365_VTENANT_DETAILS, "CREATED_BY"), userId, 0);
                criteria = criteria.and(new Criteria(Column.getColumn(VirtualTenantsHandler.O365_VTENANT_DETAILS, "O365_ACCOUNT_ID"), delegatedAccountIds.toArray(), 8));
            }
            JSONArray accounts=Office365Handler.getAccounts(userId,  delegatedAccountIds);
	        // Accounts are reshaped into SERVER_VALUE/CLIENT_VALUE pairs for a picker.
	        JSONArray delegatedAccounts = new JSONArray();
	        if(accounts !=null) {
                for(int i=0;i<accounts.length();i++) {
                    JSONObject accnt = accounts.getJSONObject(i);
                    JSONObject newAccnt = new JSONObject();
                    newAccnt.put("SERVER_VALUE",accnt.get("O365_ACCOUNT_ID"));
                    newAccnt.put("CLIENT_VALUE", accnt.get("O365_ACCOUNT"));
                    delegatedAccounts.put(newAccnt);
                }
            }
	        // Each search entry names a column of O365VirtualTenantDetails; the entries are ORed
	        // together, and the result is then ANDed with the access criterion.
	        if(requestDetails.has("SEARCH_ARRAY"))
            {
                JSONArray searchArray = requestDetails.getJSONArray("SEARCH_ARRAY");
                Criteria searchCrit = null;
                for(int i=0;i<searchArray.length();i++)
                {
                    JSONObject searchObj = searchArray.getJSONObject(i);
                    Criteria localCrit = new Criteria(Column.getColumn(O365_VTENANT_DETAILS, searchObj.getString("COLUMN_NAME")), searchObj.getString("SEARCH_VALUE"), 12,false);
                    searchCrit = DBUtil.orCriteria(searchCrit, localCrit);
                }
                criteria=DBUtil.andCriteria(criteria, searchCrit);
            
            }
	        SelectQuery query = new SelectQueryImpl(Table.getTable(O365_VTENANT_DETAILS));
	        query.addSelectColumn(Column.getColumn(O365_VTENANT_DETAILS, "*"));
	        query.setCriteria(criteria);
	        int recPerPage = 25;
            int pageNav = 1;
            int startCount = 0;
            int endCount = 0;
            
            // Both values arrive as strings; RECORDS_PER_PAGE defaults to 25 and PAGE_NAVIGATION
            // to 1.
            recPerPage = requestDetails.has("RECORDS_PER_PAGE") ? Integer.parseInt(requestDetails.getString("RECORDS_PER_PAGE")) : 25;
            pageNav = requestDetails.has("PAGE_NAVIGATION") ? Integer.parseInt(requestDetails.getString("PAGE_NAVIGATION")) : 1;
            // The total is counted before the range is set, so it covers every matching tenant,
            // not just the current page.
            int totalCount = DBUtil.getQueryResultCount(query);
            int maxPageNav = totalCount / recPerPage;
            // -1 requests the last page
            if (pageNav == -1) {
                // Example: 53 tenants at 25 per page give maxPageNav 2 and remainder 3, so the
                // last page is 3; 50 tenants divide exactly and give page 2.
                if (totalCount % recPerPage == 0) {
                    pageNav = maxPageNav;
                } else {
                    pageNav = maxPageNav + 1;
                }
            }
            // startCount is 1-based: page 3 at 25 per page gives 1 + 75 - 25 = 51, and the range
            // then fetches up to 25 rows starting at row 51.
            startCount = 1 + (recPerPage * pageNav - recPerPage);
            // SHOW_ALL drops the range and returns every match, while the navigation numbers are
            // still computed from the page values.
            if (!requestDetails.optBoolean("SHOW_ALL")) {
                query.setRange(new Range(startCount, recPerPage));
            }
            
            // Rows are sorted by tenant name, with SORT_TYPE choosing the direction and defaulting
            // to true.
            query.addSortColumn(new SortColumn(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_NAME"), requestDetails.optBoolean("SORT_TYPE", true)));
	        DataObject dO = CommonUtil.getPersistence().get(query);
	        // All technician delegations are loaded once with their AaaLogin rows and then matched
	        // to each tenant in memory below.
	        SelectQuery techQuery = new SelectQueryImpl(Table.getTable("O365DelegatedVTenants"));
	        techQuery.addJoin(new Join("O365DelegatedVTenants", "AaaLogin", new String[] {"USER_ID"}, new String[] {"USER_ID"}, 2));
	        techQuery.addSelectColumn(Column.getColumn(null,"*"));
	        DataObject techDO =	 CommonUtil.getPersistence().get(techQuery);
	        JSONArray tenantArray = null;
	        if(!dO.isEmpty()) {
	            tenantArray = new JSONArray();
	            Iterator<Row> itr = dO.getRows(O365_VTENANT_DETAILS);
	            while(itr.hasNext()) {
	                Row row = itr.next();
	                JSONObject object = new JSONObject();
	                object.put("VIRTUAL_TENANT_ID", row.get("VIRTUAL_TENANT_ID"));
	                // The default tenant is recognised by its name being the default-name resource
	                // key, the same test getDefaultVTenantId uses.
	                if(row.get("VIRTUAL_TENANT_NAME").toString().equalsIgnoreCase("o365.delegation.vtenant.default_name")) {
	                    object.put("IS_DEFAULT", true);
	                }
	                object.put("VIRTUAL_TENANT_NAME", row.get("VIRTUAL_TENANT_NAME"));
	                object.put("DESCRIPTION",row.get("DESCRIPTION"));
	                object.put("O365_ACCOUNT_ID", row.get("O365_ACCOUNT_ID"));
	                object.put("REPORT_NAME", row.get("REPORT_NAME"));
	                // A tenant without an account is shown as All Tenants.
	                if(row.get("O365_ACCOUNT_ID") != null) {
	                    object.put("O365_TENANT_NAME", Office365Handler.getAccountsCache((Long)row.get("O365_ACCOUNT_ID")).getString("O365_ACCOUNT"));
	                } else {
	                    object.put("O365_TENANT_NAME", "All Tenants");
	                }
	                object.put("PRECEDENCE", row.get("PRECEDENCE"));
	                object.put("IS_ENABLED", (Boolean)row.get("IS_ENABLED"));
	                object.put("CUSTOM_CRITERIA", row.get("CUSTOM_CRITERIA"));
	                HashSet<String> userName = new HashSet<String>();
	                if(!techDO.isEmpty()){
	                    Iterator<Row> techRows = techDO.getRows("O365DelegatedVTenants",new Criteria(Column.getColumn("O365DelegatedVTenants","VIRTUAL_TENANT_ID"),row.get("VIRTUAL_TENANT_ID"),0));
	                    while(techRows.hasNext()) {
	                        Long techUserId = (Long)techRows.next().get("USER_ID");
	                        Row techUserRow =techDO.getRow("AaaLogin",new Criteria(Column.getColumn("AaaLogin","USER_ID"),techUserId,0));
	                        if(techUserRow != null){
	                            // Technicians whose login domain is the O365 authentication domain
	                            // are listed by bare name and others as name@domain; the HashSet
	                            // drops repeats.
	                            String domainName =(String) techUserRow.get("DOMAINNAME");
	                            if(domainName.equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION)){
	                                userName.add((String) techUserRow.get("NAME"));
	                            } else{
	                                userName.add((String) techUserRow.get("NAME")+"@"+domainName);
	                            }	    
	                        }
	                    }
	                }            
	                object.put("ASSOCIATED_TECHNICIANS", new JSONArray(userName));
	                tenantArray.put(object);
	                endCount++;
	            }
	        }
	        JSONObject navigation = new JSONObject();
            navigation.put("START_COUNT", totalCount < 1 ? 0 : startCount);
            // END_COUNT is the page offset plus the rows returned: 50 + 3 = 53 on the last page of
            // 53; with no matches both counts are reported as 0.
            navigation.put("END_COUNT", totalCount < 1 ? 0 : ((recPerPage * pageNav - recPerPage) + endCount));
            navigation.put("TOTAL_COUNT", totalCount);

            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);
            vTenants.put("NAVIGATION", navigation);
            // VIRTUAL_TENANTS is null, not an empty array, when the page has no rows.
            vTenants.put("VIRTUAL_TENANTS", tenantArray);
	        vTenants.put("ACCOUNTS",delegatedAccounts);
		}
		catch(Exception e){
			logger.log(Level.INFO,"Error in fetching vtenant",e);
		}
		return vTenants;
	}


	/**
	 * Deletes a tenant's details row and audits it, after the permission check and after refusing
	 * any tenant that is still delegated to a technician. An unknown id deletes nothing and writes
	 * no audit entry. Failures in the delete itself are reported as the delete_failed key.
	 */
	public static void deleteVTenants(Long vTenantId) throws Exception{
	    isPermissionAllowed(AuthUtil.getUserCredential().getUserId(), vTenantId);
	    DataObject techDO =	 CommonUtil.getPersistence().get("O365DelegatedVTenants",new Criteria(Column.getColumn("O365DelegatedVTenants","VIRTUAL_TENANT_ID"),vTenantId,0));
        if(!techDO.isEmpty()){
            throw new Exception("o365.delegation.virtual_tenants.associate_vt_delete_failed");
        }
		try{
			DataObject dO = CommonUtil.getPersistence().get(O365_VTENANT_DETAILS,new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_ID"), vTenantId, 0));
            if(!dO.isEmpty()) {
                Row row = dO.getRow(O365_VTENANT_DETAILS);
                JSONObject activity = new JSONObject();
                activity.put("TARGET", row.get("VIRTUAL_TENANT_NAME"));
                activity.put("O365_ACCOUNT_NAME", Office365Handler.getAccountsCache((Long)row.get("O365_ACCOUNT_ID")).get("O365_ACCOUNT"));
                activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_VIRTUAL_TENANT);
                activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.DELETE_ACTIVITY);
                dO.deleteRow(row);
                CommonUtil.getPersistence().update(dO);
                HDTAuditHandler.updateHDDAudit(activity, false);
            }
		} catch(Exception e) {
			logger.log(Level.INFO,"Exception ",e);
			throw new Exception("o365.admin.virtual_tenants.delete_failed");
		}
	}

	/**
	 * isEnabled is the tenant's current state, and the stored flag is set to its opposite. Like
	 * delete, the toggle is refused while any technician is delegated to the tenant. When the
	 * tenant becomes enabled, membership is rebuilt on a new thread so the request does not wait,
	 * and LOCK still orders that rebuild with any others. The cached auth objects of delegated
	 * technicians are then reinitialised.
	 */
	public static void toggleEnable(Long vTenantId,Boolean isEnabled) throws Exception{
	    isPermissionAllowed(AuthUtil.getUserCredential().getUserId(), vTenantId);
	    DataObject techDO =	 CommonUtil.getPersistence().get("O365DelegatedVTenants",new Criteria(Column.getColumn("O365DelegatedVTenants","VIRTUAL_TENANT_ID"),vTenantId,0));
        if(!techDO.isEmpty()){
            throw new Exception("o365.delegation.virtual_tenants.associate_vt_modify_failed");
        }
		try{
			DataObject dO = CommonUtil.getPersistence().get(O365_VTENANT_DETAILS,new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_ID"), vTenantId, 0));
			if(!dO.isEmpty()) {
			    Row row = dO.getRow(O365_VTENANT_DETAILS);
			    row.set("IS_ENABLED", !isEnabled);
			    dO.updateRow(row);
			    CommonUtil.getPersistence().update(dO);
			    
			    JSONObject activity = new JSONObject();
                activity.put("TARGET", row.get("VIRTUAL_TENANT_NAME"));
                activity.put("O365_ACCOUNT_NAME", Office365Handler.getAccountsCache((Long)row.get("O365_ACCOUNT_ID")).get("O365_ACCOUNT"));
                activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_VIRTUAL_TENANT);
                // The audit type follows the old state: true means the tenant has just been
                // disabled.
                activity.put("ACTIVITY_TYPE_ID", isEnabled? HDTAuditHandler.DISABLE : HDTAuditHandler.ENABLE);
                HDTAuditHandler.updateHDDAudit(activity, false);
			}
			if(!isEnabled){
			    logger.log(Level.INFO,"Going to update vtenant users");
			    new Thread(new Runnable() {
                    @Override
                    public void run() {
                        updateVTenantUsersForVT(vTenantId);
                    }
                }).start();
			}
			updateAuthObject(vTenantId);
		} catch(Exception e){
			logger.log(Level.INFO,"Exception ",e);
			throw new Exception("o365.admin.virtual_tenants.update_failed");
		}
	}
	/**
	 * Lists every tenant, the default one included, with each id and name given twice: as
	 * VIRTUAL_TENANT_ID/VIRTUAL_TENANT_NAME and as SERVER_VALUE/CLIENT_VALUE for pickers. An error
	 * leaves the array with the rows read so far.
	 */
	public static JSONArray getAllVTenants(){
		JSONArray vTenantArray = new JSONArray();
		try {
			DataObject dO = CommonUtil.getPersistence().get(O365_VTENANT_DETAILS,(Criteria)null);
			if(!dO.isEmpty()) {
				Iterator<Row> itr = dO.getRows(O365_VTENANT_DETAILS);
				while(itr.hasNext()) {
					Row row = itr.next();
					JSONObject object = new JSONObject();
					object.put("VIRTUAL_TENANT_ID", row.get("VIRTUAL_TENANT_ID"));
					object.put("SERVER_VALUE", row.get("VIRTUAL_TENANT_ID"));
					object.put("VIRTUAL_TENANT_NAME", row.get("VIRTUAL_TENANT_NAME"));
					object.put("CLIENT_VALUE", row.get("VIRTUAL_TENANT_NAME"));
					object.put("O365_ACCOUNT_ID", row.get("O365_ACCOUNT_ID"));
					vTenantArray.put(object);
				}
			}
		} catch(Exception e){
			logger.log(Level.INFO,"Error in fetch all vtenants",e);
		}
		return vTenantArray;
	}

	/**
	 * Describes a report's visible columns in userId's language: rows with IS_HIDDEN set are
	 * skipped, display names are resolved through the user's resource bundle, and COLUMN_TYPE is
	 * returned as a string. An error leaves the array with the columns read so far.
	 */
	public static JSONArray getColumnParams(Long reportId,Long userId){
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
        JSONArray cols = new JSONArray();
	    try{
	        Criteria reportColumnsCriteria = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, 0);
            DataObject columns = CommonUtil.getPersistence().get("O365ReportColumnDetails", reportColumnsCriteria);
            if (!columns.isEmpty()) {
                Iterator iterator = columns.getRows("O365ReportColumnDetails");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    JSONObject columnParams = new JSONObject();
                    if(!((Boolean)row.get("IS_HIDDEN"))){
                        columnParams.put("COLUMN_ID", row.get("COLUMN_ID"));
                        columnParams.put("IS_SEARCH_COLUMN",row.get("IS_SEARCH_COLUMN"));
                        columnParams.put("COLUMN_NAME",row.get("RESULT_COLUMN_NAME"));
                        columnParams.put("COLUMN_DISPLAY_NAME",rb.getString((String)row.get("COLUMN_DISPLAY_NAME")));
                        columnParams.put("TABLE_NAME",row.get("RESULT_TABLE_NAME"));
                        columnParams.put("MANDATORY",row.get("IS_MANDATORY"));
                        columnParams.put("VISIBLE",row.get("IS_VISIBLE"));
                        columnParams.put("INDEX",row.get("COLUMN_INDEX"));
                        columnParams.put("SORT_ENABLED",row.get("SORT_ENABLED"));
                        columnParams.put("COLUMN_TYPE",row.get("COLUMN_DATA_TYPE").toString());
                        cols.put(columnParams);
                    }
                }
            }
	    }catch(Exception e){
	        logger.log(Level.INFO,"Error in fetch column details",e);
	    }
	    return cols;
	}
	
	/**
	 * Always returns CUSTOM_ALL_USERS_VT; accId is not used.
	 */
	public static String getReportName(Long accId) {
	    return "CUSTOM_ALL_USERS_VT";
	}

	/**
	 * Reinitialises the cached auth object of each technician delegated to the tenant, so their
	 * scope reflects the change; errors are only logged.
	 */
	public static void updateAuthObject(Long vTenantID) {
		try {
			DataObject techDO =	 CommonUtil.getPersistence().get("O365DelegatedVTenants",new Criteria(Column.getColumn("O365DelegatedVTenants","VIRTUAL_TENANT_ID"),vTenantID,0));
			if(!techDO.isEmpty()) {
				Iterator<Row> techRows = techDO.getRows("O365DelegatedVTenants");
				while(techRows.hasNext()) {
					Long techUserId = (Long)techRows.next().get("USER_ID");
					HDTAuthObject.reinitHDTAuthObject(techUserId);
				}
			}
		} catch(Exception e){
			logger.log(Level.INFO,"Exception :", e);
		}
	}
	
	/**
	 * Returns true when the tenant has at least one row in O365VTenantsGroups, using a single
	 * aggregate count; returns false when there are no rows or on any error.
	 */
	public static Boolean isGroupVTenant(Long vTenant){
	    DataSet dataSet = null;
	    Connection connection=null;
	    try{
	        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365VTenantsGroups"));
	        selectQuery.addSelectColumn(Column.getColumn("O365VTenantsGroups", "VIRTUAL_TENANT_ID", "DISTINCT_COUNT").count());
	        selectQuery.setCriteria(new Criteria(Column.getColumn("O365VTenantsGroups", "VIRTUAL_TENANT_ID"), vTenant, 0));
	        RelationalAPI relationalAPI = RelationalAPI.getInstance();
	        connection = relationalAPI.getConnection();
	        dataSet = relationalAPI.executeQuery(selectQuery, connection);
	        Long count = 0l;
	        while(dataSet.next()) {
	            count = (Long)dataSet.getAsLong(1);
	        }
	        return count > 0;
	    } catch(Exception e){
	        logger.log(Level.INFO,"Exception :",e);
	    } finally{
	        DBUtil.safeClose(connection, dataSet);
	    }
	    return false;
	}
	
	/**
	 * The same count over several tenants with an IN criterion: true if any of them has a group
	 * row; getVTGroupCriteria uses it to skip group scoping.
	 */
	public static Boolean isGroupVTenant(HashSet<Long> vTenants){
        DataSet dataSet = null;
        Connection connection=null;
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365VTenantsGroups"));
            selectQuery.addSelectColumn(Column.getColumn("O365VTenantsGroups", "VIRTUAL_TENANT_ID", "DISTINCT_COUNT").count());
            selectQuery.setCriteria(new Criteria(Column.getColumn("O365VTenantsGroups", "VIRTUAL_TENANT_ID"), vTenants.toArray(), 8));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            Long count = 0l;
            while(dataSet.next()) {
                count = (Long)dataSet.getAsLong(1);
            }
            return count > 0;
        } catch(Exception e){
            logger.log(Level.INFO,"Exception :",e);
        } finally{
            DBUtil.safeClose(connection, dataSet);
        }
        return false;
    }
	
	/**
	 * Builds column IN (the UPNs stored for the given tenants) as a subquery criterion for callers
	 * that scope user rows; returns null if building it throws.
	 */
	public static Criteria getVTUserCriteria(HashSet vTenant,Column column) {
	    Criteria criteria = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365VTenantsUsers"));
            query.addSelectColumn(Column.getColumn("O365VTenantsUsers","USER_PRINCIPAL_NAME"));
            query.setCriteria(new Criteria(Column.getColumn("O365VTenantsUsers","VIRTUAL_TENANT_ID"), vTenant.toArray(), 8));
            DerivedColumn dc = new DerivedColumn("USER_PRINCIPAL_NAME", query);
            criteria = new Criteria(column,dc,8,false);
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return criteria;
	}
	
	/**
	 * Returns null, meaning no group restriction, when the set holds -1 or none of the tenants has
	 * group rows. Otherwise the criterion requires the value to be in an included group, or passes
	 * when no included group exists, and also requires it to be in no excluded group. Example: if
	 * the tenants' only group row excludes G, the included count is zero, so the first part holds
	 * for everyone and only G is filtered out.
	 */
	public static Criteria getVTGroupCriteria(HashSet<Long> vTenant,Column column) {
        Criteria criteria = null;
        try {
            if(!vTenant.contains(-1l) && isGroupVTenant(vTenant)){
                Column countColumn = new Column("O365VTenantsGroups", "GROUP_ID", "GROUP_COUNT").count();
                SelectQuery query = new SelectQueryImpl(Table.getTable("O365VTenantsGroups"));
                query.setCriteria(new Criteria(Column.getColumn("O365VTenantsGroups","VIRTUAL_TENANT_ID"), vTenant.toArray(), 8).and(new Criteria(Column.getColumn("O365VTenantsGroups","IS_INCLUDED"),true,0)));
                // The clone is taken before GROUP_ID is selected, so it selects only the count of
                // included group rows.
                SelectQuery clonedQuery = (SelectQuery)query.clone();
                clonedQuery.addSelectColumn(countColumn);
                DerivedColumn includedGroupsCount = new DerivedColumn("GROUP_IDS", clonedQuery);
                query.addSelectColumn(Column.getColumn("O365VTenantsGroups","GROUP_ID"));
                DerivedColumn dc = new DerivedColumn("GROUP_ID", query);
                // members of an included group, or anyone when no group is included
                Criteria inCriteria = new  Criteria(column,dc,8,true);
                inCriteria = inCriteria.or(new Criteria(includedGroupsCount, 0, 0));
                SelectQuery neglectQuery = new SelectQueryImpl(Table.getTable("O365VTenantsGroups"));
                neglectQuery.setCriteria(new Criteria(Column.getColumn("O365VTenantsGroups","VIRTUAL_TENANT_ID"), vTenant.toArray(), 8).and(new Criteria(Column.getColumn("O365VTenantsGroups", "IS_INCLUDED"),false,0)));
                neglectQuery.addSelectColumn(Column.getColumn("O365VTenantsGroups","GROUP_ID"));
                dc = new DerivedColumn("GROUP_ID", neglectQuery);
                // Both subqueries run over every tenant in the set, so a group excluded by any one
                // of them is removed for all.
                Criteria notInCriteria = new Criteria(column,dc,9,false);
                criteria = DBUtil.andCriteria(inCriteria, notInCriteria);
            } 
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception  ",e);
        }
        return criteria;
    }
	
	/**
	 * Builds column IN (the distinct domain names stored for the given tenants); returns null on
	 * error. These domains are the lowercased UPN suffixes written by updateVTenantUsers.
	 */
	public static Criteria getVTDomainCriteria(HashSet vTenant, Column column) {
        Criteria criteria = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365VTenantsDomains"));
            query.addSelectColumn(Column.getColumn("O365VTenantsDomains","DOMAIN_NAME").distinct());
            query.setCriteria(new Criteria(Column.getColumn("O365VTenantsDomains","VIRTUAL_TENANT_ID"), vTenant.toArray(), 8));
            DerivedColumn dc = new DerivedColumn("DOMAIN_NAME", query);
            criteria = new Criteria(column,dc,8,true);
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return criteria;
    }
	
	/**
	 * The feature is on only when the license has the DELEGATION module's VIRTUAL_TENANT menu and
	 * the VIRTUAL_TENANT_ENABLED product parameter parses as true. The parameter is read once and
	 * cached. A cached true is still checked against the license map on each call, while a cached
	 * false is returned as is until resetVTSupport or toggleVTenants clears it.
	 */
	public static Boolean isVirtualTenantSupported(){
	    try{
    	    if(is_vt_supported != null) {
    	        if(is_vt_supported) {
    	            LicenseManager.getInstance();
    	            return LicenseManager.moduleVsMenu.containsKey("DELEGATION") && LicenseManager.moduleVsMenu.get("DELEGATION").contains("VIRTUAL_TENANT");
    	        }
    	        return false;
    	    }
    	    // Set to false before the checks, so a missing license entry, a missing parameter or
    	    // an exception below all leave false.
    	    is_vt_supported = false;
    	    LicenseManager.getInstance();
    	    if(LicenseManager.moduleVsMenu.containsKey("DELEGATION") && LicenseManager.moduleVsMenu.get("DELEGATION").contains("VIRTUAL_TENANT")) {
    	        String isEnabled = CommonUtil.getProductParamValue("VIRTUAL_TENANT_ENABLED");
                if(isEnabled != null) {
                    // Boolean.valueOf gives true only for the text true in any letter case; any
                    // other text gives false.
                    is_vt_supported = Boolean.valueOf(isEnabled);
                }
    	    }
	    }catch(Exception e){
	        logger.log(Level.INFO,"Exception  ", e);
	    }
	    return is_vt_supported;
	}
	
	/**
	 * Stores the new flag as a product parameter and clears the cache, so the next
	 * isVirtualTenantSupported call reads it again. When enabling, domain delegations are migrated
	 * into tenants before all auth objects are cleared, so the rebuilt objects see the new
	 * delegations. Errors are only logged.
	 */
	public static void toggleVTenants(Boolean isEnable) {
	    try{
	        CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "VIRTUAL_TENANT_ENABLED",isEnable.toString());
	        is_vt_supported = null;
	        if(isEnable) {
	           updateExistingDelegation();
	           HDTAuthObject.clearAuthObject();
	        }
	    } catch(Exception e){
	        logger.log(Level.INFO,"Exception "+ e);
	    }
	}
	
	public static void resetVTSupport(){
	    is_vt_supported = null;
	}
	
    /**
     * Turns each domain delegation in ADSTechnicianDelegatedObjects into a virtual tenant. For
     * each technician and DOMAIN_NAME value it creates a tenant named Delegated Domains N with one
     * IN filter on O365_DOMAIN_ID listing the delegated domains, points that technician's matching
     * O365DelegatedVTenants rows at it, and builds its membership. All domain delegation rows are
     * deleted at the end. An exception at any cell is logged and stops the loop, so the final
     * deletion does not run.
     */
    private static void updateExistingDelegation(){
	    try{
    	    // Keyed by user id and DOMAIN_NAME; each cell collects the OBJECT_VALUE domains
    	    // delegated under that pair, and repeats collapse in the set.
    	    HashBasedTable<Long,String, HashSet<String>> userDomains = HashBasedTable.create();
    	    DataObject domainDO =  CommonUtil.getPersistence().get("O365Domains", (Criteria) null);
    	    DataObject delagtedDO =  CommonUtil.getPersistence().get("ADSTechnicianDelegatedObjects",new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "OBJECT_TYPE"), "DOMAINS", 0,false));
    	    DataObject vTenantDO =  CommonUtil.getPersistence().get("O365DelegatedVTenants",(Criteria) null);
    	    if(!delagtedDO.isEmpty()) {
                Iterator<Row> rows = delagtedDO.getRows("ADSTechnicianDelegatedObjects");
                while(rows.hasNext()) {
                    Row row = rows.next();
                    Long userId = (Long)row.get("USER_ID");
                    String account = (String) row.get("DOMAIN_NAME");
                    String domain = (String) row.get("OBJECT_VALUE");
                    if(userDomains.contains(userId, account)) {
                        userDomains.get(userId, account).add(domain);
                    } else {
                        userDomains.put(userId, account, new HashSet<String>());
                        userDomains.get(userId, account).add(domain);
                    }
                }
    	    }
          // Names run Delegated Domains 1, 2 and so on in cell iteration order; the trailing space
          // separates the number.
          String vTenantName = "Delegated Domains ";
          int i = 1;
    	    for(com.google.common.collect.Table.Cell<Long, String, HashSet<String>> cell : userDomains.cellSet()) {
    	        Long userId = cell.getRowKey();
    	        String account = cell.getColumnKey();
    	        // The account id comes from the O365Domains row whose DOMAIN_NAME equals the
    	        // cell's column key.
    	        Long accId = (Long)domainDO.getRow("O365Domains", new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), account, 0,false)).get("O365_ACCOUNT_ID");
    	        JSONArray filterArray = new JSONArray();
    	        // Each delegated domain found in O365Domains becomes a selection with
    	        // O365_DOMAIN_ID as SERVER_VALUE and DOMAIN_NAME as CLIENT_VALUE.
    	        Iterator<Row> iterator = domainDO.getRows("O365Domains",new Criteria(Column.getColumn("O365Domains","DOMAIN_NAME"), cell.getValue().toArray(), 8,false));
    	        String description = "";
    	        HashSet<String> descArray = new HashSet<String>();
              while(iterator.hasNext())
              {
                  Row row = iterator.next();
                  JSONObject object = new JSONObject();
                  object.put("SERVER_VALUE", row.get("O365_DOMAIN_ID"));
                  object.put("CLIENT_VALUE", row.get("DOMAIN_NAME"));
                  filterArray.put(object); 
                  descArray.add((String)row.get("DOMAIN_NAME"));
              }
              // Example: domains a.cd and b.cd give the description "a.cd, b.cd." in HashSet
              // order; no matching domains give an empty description.
              Iterator<String> descItr = descArray.iterator();
              while(descItr.hasNext()) {
                  String desc =descItr.next();
                  description = description + desc;
                  if(descItr.hasNext()) {
                      description = description + ", ";
                  } else {
                      description = description + ".";
                  }
              }

              WritableDataObject newDO = new WritableDataObject();
              Row row = new Row(O365_VTENANT_DETAILS);
              row.set("VIRTUAL_TENANT_NAME", vTenantName+i);
              i++;
              row.set("O365_ACCOUNT_ID", accId);
              row.set("PRECEDENCE", 1);
              row.set("REPORT_NAME", "CUSTOM_ALL_USERS_VT");
              row.set("DESCRIPTION", description);
              newDO.addRow(row);
              // Adding the row first yields the new VIRTUAL_TENANT_ID that the filter row and the
              // delegation update need.
              CommonUtil.getPersistenceLite().add(newDO);
              
              Long vTenantId = (Long)row.get("VIRTUAL_TENANT_ID");
              
              // The stored filter keeps its selections as JSON text in FILTER_VALUE, the same form
              // addUpdateVTenants writes for IN filters.
              Row filterRow=new Row(VTENANT_FILTER_DETAILS);
              filterRow.set("VIRTUAL_TENANT_ID", vTenantId);
              filterRow.set("TABLE_NAME", "O365Users");
              filterRow.set("COLUMN_NAME", "O365_DOMAIN_ID");
              filterRow.set("COLUMN_TYPE", "2501");
              filterRow.set("FILTER_VALUE",filterArray.toString());
              filterRow.set("QUERY_CONSTANT", 8);
              filterRow.set("FILTER_CONDITION", 0);
              filterRow.set("INDEX", 1);
              newDO.addRow(filterRow);
              
              // The same filter in request shape, with SELECTED_OBJECTS as an array, is what the
              // rebuild below consumes directly.
              JSONObject filterObj = new JSONObject();
              filterObj.put("VIRTUAL_TENANT_ID", vTenantId);
              filterObj.put("TABLE_NAME", "O365Users");
              filterObj.put("COLUMN_NAME", "O365_DOMAIN_ID");
              filterObj.put("COLUMN_TYPE", "2501");
              filterObj.put("FILTER_VALUE",filterArray.toString());
              filterObj.put("SELECTED_OBJECTS",filterArray);
              filterObj.put("QUERY_CONSTANT", 8);
              filterObj.put("FILTER_CONDITION", 0);
              filterObj.put("INDEX", 1);
              
              // Only this technician's delegations whose DELEGATED_TENANT equals the cell's key
              // are moved to the new tenant.
              Iterator<Row> roleArray =  vTenantDO.getRows("O365DelegatedVTenants", new Criteria(Column.getColumn("O365DelegatedVTenants", "USER_ID"), userId, 0).and(new Criteria(Column.getColumn("O365DelegatedVTenants", "DELEGATED_TENANT"), account, 0,false)));
              while(roleArray.hasNext()) {
            	  Row oldRow = roleArray.next();
            	  oldRow.set("VIRTUAL_TENANT_ID", vTenantId);
            	  vTenantDO.updateRow(oldRow);
              }
              CommonUtil.getPersistence().update(newDO);
              CommonUtil.getPersistence().update(vTenantDO);
              // Membership is built without a custom pattern, so the filter goes through
              // getFilterCriteria.
              updateVTenantUsers(vTenantId, accId, "CUSTOM_ALL_USERS_VT", new JSONArray().put(filterObj), null);
    	    }
    	    // Deleting from the DataObject loaded at the start and persisting it removes every
    	    // domain delegation row that was read.
    	    delagtedDO.deleteRows("ADSTechnicianDelegatedObjects", (Criteria) null);
    	    CommonUtil.getPersistence().update(delagtedDO);
	    }catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(),e);
        }  
	}
	
	/**
	 * Returns the USER_ID of each technician delegated to the tenant; the list is empty when there
	 * are none, and any exception is caught, logged and also yields the list built so far.
	 */
	public static List<Long> getAssociatedUserIds(Long vTenantId) throws Exception{
	    List<Long> loginIds = new ArrayList<>();
	    try {
	        Criteria c = new Criteria(Column.getColumn("O365DelegatedVTenants", "VIRTUAL_TENANT_ID"), vTenantId, 0);
	        DataObject dObj = CommonUtil.getPersistence().get("O365DelegatedVTenants", c);
	        if(!dObj.isEmpty()){
	            Iterator itr = dObj.getRows("O365DelegatedVTenants");
	            while(itr.hasNext()){
	        	    Row row = (Row) itr.next();
	        	    loginIds.add((Long) row.get("USER_ID"));
	            }
	        }
	    }catch(Exception e){
	        logger.log(Level.INFO, e.getMessage(),e);
	    }
	    return loginIds;
	}
}
