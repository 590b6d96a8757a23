/*
 * Reads and writes technician delegation data through the persistence layer, for two kinds of
 * technician: direct users, whose roles sit in per-user delegated-role rows, and directory groups,
 * whose roles sit in group delegation rows and are copied down to each member login. Group
 * membership found by directory searches (getAllGroupsForUser with getBindString and
 * getHexCodeForGuid) is stored as login-to-group mapping rows. updateRolesForAddedTechnicianUser
 * then rebuilds a member's per-user role rows from all of that member's groups. getActions fills
 * the session attributes domainVsRoles, allDomainsDelegated and userRoles, which
 * getAuthorizedDomains and getRoleIdByDomainName read later, falling back to another valid session
 * when the attribute is absent. Most methods catch every exception, print it and return an empty
 * or default result instead of propagating it.
 */
package com.calvodex.rmp.technician;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.delegation.TechnicianHandler;
import com.calvodex.ads.fw.delegation.role.RoleHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.me.util.QueryUtil;
import com.calvodex.rmp.admin.authentication.ADSAuthHandler;
import com.calvodex.rmp.admin.authentication.RMPADAuthentication;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.constants.RoleIds;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.recovery.RecoveryHandler;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.LdapUtil;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.util.SessionListener;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Technicians are the users who have been delegated to use the Recovery Manager Plus application with the technician roles. The technicians are able to login to the
 * Recovery Manager Plus application and perform operational tasks using the application.
 */
public class RMPTechnicianHandler {

	/**
	 * This method is used to get the count of objects for specified object type in a domain which satisfies the search criteria.
	 * 
	 * @param domainId
	 *            is the id of the domain for which count of specified objects is to be retrieved.
	 * @param objectId
	 *            is an unique object type of users, groups, computers, gmsas.
	 * @param searchText
	 *            is the string used to search for specific objects.
	 * @return the total objects count which satisfies the search criteria.
	 */
	public static int getObjectCount(Long domainId, Long objectId, String searchText) {
		DataObject dObj = null;
		try {
			// Each domain's objects live in their own table whose name ends with the domain id, so
			// every table and column reference in these queries repeats the same
			// "RMPObjCurrentInfo_" + domainId name.
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPObjCurrentInfo_" + domainId));
			query.addSelectColumn(Column.getColumn("RMPObjCurrentInfo_" + domainId, "CURRENTINFO_ID"));
			query.addSelectColumn(Column.getColumn("RMPObjCurrentInfo_" + domainId, "OBJECT_NAME"));

			Criteria criteria = new Criteria(Column.getColumn("RMPObjCurrentInfo_" + domainId, "OBJECT_TYPE"), objectId, QueryConstants.EQUAL);
			// The AND_OPERATOR function combines SYNC_STATUS with the deleted-flag mask. Requiring
			// the result to equal 0 keeps only objects whose deleted bit is clear. The function
			// column gets an explicit type before it is compared with the integer.
			Column isDeleted = Column.createFunction("AND_OPERATOR", new Object[] { Column.getColumn("RMPObjCurrentInfo_" + domainId, "SYNC_STATUS"), RMPCommonFlags.IsDeleted.maskValue });
			isDeleted.setType(4);
			criteria = criteria.and(new Criteria(isDeleted, 0, QueryConstants.EQUAL));
			// searchText must not be null because equals is called on it. An empty string skips
			// the name filter, so every live object of the requested type is counted.
			if (!searchText.equals("")) {
				// The escaped text is used for both the starts-with and the contains match, so
				// both name tests see the same value.
				searchText = QueryUtil.mickeyCriteriaEscape(searchText);
				Criteria searchCriteria = new Criteria(Column.getColumn("RMPObjCurrentInfo_" + domainId, "OBJECT_NAME"), searchText, QueryConstants.STARTS_WITH, false);
				searchCriteria = searchCriteria.or(Column.getColumn("RMPObjCurrentInfo_" + domainId, "OBJECT_NAME"), searchText, QueryConstants.CONTAINS, false);
				query.setCriteria(criteria.and(searchCriteria));
			}
			else {
				query.setCriteria(criteria);
			}
			// The count is the number of matching rows loaded into the DataObject, so every
			// matching row is fetched just to be counted.
			dObj = CommonUtil.getPersistence().get(query);
			return dObj.size("RMPObjCurrentInfo_" + domainId);
		}
		catch (Exception e) {
			// Any failure, such as a domain id with no matching table, is logged and the method
			// falls through to return 0. Callers therefore cannot tell an error from an empty
			// result.
			LogWriter.general.severe("Error in getting objects count " + e);
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Collects the role ids mapped to one login in admpusersrolemapping. When isDomainAction is
	 * true and domainName is non-empty, only rows for "All Domains" or for that exact domain name
	 * count. Returns an empty list when nothing matches or the query fails.
	 */
	public static List getADMProles(Long loginId, boolean isDomainAction, String domainName) {
		List<Long> userRoles = new ArrayList<Long>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("admpusersrolemapping"));
			query.addSelectColumn(Column.getColumn("admpusersrolemapping", "*"));

			Criteria searchCriteria = new Criteria(Column.getColumn("admpusersrolemapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL, false);
			// The && short-circuits, so domainName is read only for domain actions and may be null
			// when isDomainAction is false.
			if (isDomainAction && !domainName.isEmpty()) {
				Criteria domainCriteria = new Criteria(Column.getColumn("admpusersrolemapping", "ADMP_DOMAIN_NAME"), "All Domains", QueryConstants.EQUAL, false);
				domainCriteria = domainCriteria.or(new Criteria(Column.getColumn("admpusersrolemapping", "ADMP_DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
				searchCriteria = searchCriteria.and(domainCriteria);
			}
			query.setCriteria(searchCriteria);

			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("admpusersrolemapping");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					userRoles.add((Long) row.get("ADMP_ROLE_ID"));
				}
			}
		}
		catch (Exception e) {
			LogWriter.general.severe("Error in getting ADMP role list " + e);
			e.printStackTrace();
		}
		return userRoles;
	}

	/**
	 * Maps CURRENTINFO_ID values from uvhList to the OBJECT_GUID values stored in the domain's
	 * current-info table. Ids that match no row contribute nothing, so the result can be shorter
	 * than the input.
	 */
	public static JSONArray getObjectGUIDsWithUVHvalues(JSONArray uvhList, Long domainId) {
		JSONArray guidList = new JSONArray();
		try {
			// An empty input list returns an empty array without running a query.
			if (uvhList.length() > 0) {
				SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPObjCurrentInfo_" + domainId));
				query.addSelectColumn(Column.getColumn("RMPObjCurrentInfo_" + domainId, "CURRENTINFO_ID"));
				query.addSelectColumn(Column.getColumn("RMPObjCurrentInfo_" + domainId, "OBJECT_GUID"));

				// The ids are passed to the IN criteria as strings, converted by
				// JSONArrayUtil.toStringArray.
				Criteria guidCriteria = new Criteria(Column.getColumn("RMPObjCurrentInfo_" + domainId, "CURRENTINFO_ID"), JSONArrayUtil.toStringArray(uvhList), QueryConstants.IN);
				query.setCriteria(guidCriteria);
				DataObject obj = CommonUtil.getPersistence(new boolean[0]).get(query);
				Iterator objects = obj.getRows("RMPObjCurrentInfo_" + domainId);
				while (objects.hasNext()) {
					Row object = (Row) objects.next();
					guidList.put(object.get("OBJECT_GUID").toString());
				}
			}
		}
		catch (Exception e) {
			LogWriter.general.severe("error in getObjectGUIDsWithUVHvalues(); " + e);
			e.printStackTrace();
		}
		return guidList;
	}

	/**
	 * This method is used to get a range of objects for the specified page number.
	 * 
	 * @param domainId
	 * @param objectGuids
	 * @param rangeStart
	 * @param limit
	 * @param objectTypes
	 * @param searchText
	 * @return JSONArray which holds the requested objects details.
	 */

	public static JSONArray getObjectDetails(Long domainId, JSONArray objectGuids, int rangeStart, int limit, ArrayList objectTypes, String searchText) {
		// Returns only objects that satisfy every filter at once: the GUID is in objectGuids, the
		// type is in objectTypes, the deleted bit is clear, and the name matches searchText when
		// that is non-empty. objectTypes and searchText must not be null.
		JSONArray objectList = new JSONArray();
		try {
			// An empty GUID list returns an empty array without a query, whatever the other
			// filters are.
			if (objectGuids.length() > 0) {
				SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPObjCurrentInfo_" + domainId));
				query.addSelectColumn(Column.getColumn("RMPObjCurrentInfo_" + domainId, "*"));
				Criteria domainCriteria = new Criteria(Column.getColumn("RMPObjCurrentInfo_" + domainId, "OBJECT_TYPE"), objectTypes.toArray(), QueryConstants.IN);
				Column isDeleted = Column.createFunction("AND_OPERATOR", new Object[] { Column.getColumn("RMPObjCurrentInfo_" + domainId, "SYNC_STATUS"), RMPCommonFlags.IsDeleted.maskValue });
				isDeleted.setType(4);
				domainCriteria = domainCriteria.and(new Criteria(isDeleted, 0, QueryConstants.EQUAL));
				Criteria guidCriteria = new Criteria(Column.getColumn("RMPObjCurrentInfo_" + domainId, "OBJECT_GUID"), JSONArrayUtil.toStringArray(objectGuids), QueryConstants.IN);
				if (!searchText.equals("")) {
					searchText = QueryUtil.mickeyCriteriaEscape(searchText);
					Criteria searchCriteria = new Criteria(Column.getColumn("RMPObjCurrentInfo_" + domainId, "OBJECT_NAME"), searchText, QueryConstants.STARTS_WITH, false);
					searchCriteria = searchCriteria.or(Column.getColumn("RMPObjCurrentInfo_" + domainId, "OBJECT_NAME"), searchText, QueryConstants.CONTAINS, false);
					domainCriteria = domainCriteria.and(searchCriteria);
				}
				// The GUID restriction is ANDed last onto the type, deleted and search criteria
				// built above.
				query.setCriteria(domainCriteria.and(guidCriteria));
				// A limit of 0 turns off paging and returns every match.
				if (limit != 0) {
					// The page start uses limit as the page size. For example, rangeStart 3 with a
					// limit of 50 gives a first row of (3-1)*50+1 = 101, then up to 50 rows.
					// rangeStart is a 1-based page number.
					query.setRange(new Range((rangeStart - 1) * limit + 1, limit));
					// Sorting by GUID is applied only with paging, so that consecutive pages come
					// from one fixed row order.
					query.addSortColumn(new SortColumn(Column.getColumn("RMPObjCurrentInfo_" + domainId, "OBJECT_GUID"), true));
				}
				DataObject obj = CommonUtil.getPersistence(new boolean[0]).get(query);
				Iterator objects = obj.getRows("RMPObjCurrentInfo_" + domainId);
				while (objects.hasNext()) {
					Row object = (Row) objects.next();
					JSONObject objectDetails = new JSONObject();
					objectDetails.put("OBJECT_NAME", object.get("OBJECT_NAME").toString());
					objectDetails.put("OBJECT_GUID", object.get("OBJECT_GUID").toString());
					// OU_NAME is derived from the object's DN by LdapUtil.getParentCanonical, not
					// read from a stored column.
					objectDetails.put("OU_NAME", LdapUtil.getParentCanonical(object.get("OBJECT_DN").toString()));
					// OBJECT_TYPE is parsed through its string form so that the JSON holds a long
					// whatever type the row value has.
					objectDetails.put("OBJECT_TYPE", Long.parseLong(object.get("OBJECT_TYPE").toString()));
					objectList.put(objectDetails);
				}
			}
		}
		catch (Exception e) {
			LogWriter.general.severe("Error in getting object details " + e);
			e.printStackTrace();
		}
		return objectList;
	}

	/**
	 * Looks up one object by GUID in the domain's current-info table. The result is an empty
	 * JSONObject when no row matches or the query fails. Callers read the name with optString,
	 * which turns that case into an empty group name.
	 */
	public static JSONObject getGroupDetailsFromDB(Long domainId, String groupGuid) {
		LogWriter.general.info("API Called: getGroupDetailsFromDB with domainId as: " + domainId + " and groupGUID as: " + groupGuid);
		JSONObject groupDetails = new JSONObject();
		try {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPObjCurrentInfo_" + domainId));
			query.addSelectColumn(Column.getColumn("RMPObjCurrentInfo_" + domainId, "CURRENTINFO_ID"));
			query.addSelectColumn(Column.getColumn("RMPObjCurrentInfo_" + domainId, "OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn("RMPObjCurrentInfo_" + domainId, "OBJECT_NAME"));
			Criteria guidCriteria = new Criteria(Column.getColumn("RMPObjCurrentInfo_" + domainId, "OBJECT_GUID"), groupGuid, QueryConstants.EQUAL);
			query.setCriteria(guidCriteria);
			DataObject obj = CommonUtil.getPersistence(new boolean[0]).get(query);
			if (!obj.isEmpty()) {
				// Only the first matching row is used if more than one row carries the GUID.
				Row row = obj.getFirstRow("RMPObjCurrentInfo_" + domainId);
				groupDetails.put("CURRENTINFO_ID", row.get("CURRENTINFO_ID").toString());
				groupDetails.put("OBJECT_NAME", row.get("OBJECT_NAME").toString());
				// The GUID is echoed from the argument rather than read from the row.
				groupDetails.put("OBJECT_GUID", groupGuid);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return groupDetails;
	}

	/**
	 * Registers a directory group as a technician. It adds one group delegation row keyed by
	 * GROUP_ID and DOMAIN_ID, then one delegated-role row per delegated domain, all carrying the
	 * same roleId. The returned status always echoes individualId under "id" and sets isSuccess,
	 * plus errMsg on failure.
	 */
	public static JSONObject createGroupAsTechnician(JSONObject groupProperties, JSONArray delegatedDomains, Long domainId, Long roleId, int individualId) throws JSONException {
		LogWriter.general.info("API Called createGroupAsTechnician");
		JSONObject status = new JSONObject();
		try {
			status.put("id", individualId);
			// checkWhetherExisting also answers true when its own query fails, so a database error
			// here is reported as "already exists" and nothing is inserted.
			boolean isAlreadyExisting = checkWhetherExisting(groupProperties.getString("CURRENTINFO_ID"), domainId);
			if (isAlreadyExisting) {
				status.put("isSuccess", false);
				status.put("errMsg", "rmp.admin.technicians.technician_already_exists");
			}
			else {
				DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
				Row row = new Row("RMPGroupBasedDelegation");
				// CURRENTINFO_ID must parse as a long. A NumberFormatException lands in the catch
				// and is reported as "Exception in creating".
				Long groupId = Long.parseLong(groupProperties.getString("CURRENTINFO_ID"));
				row.set("GROUP_ID", groupId);
				row.set("OBJECT_GUID", groupProperties.getString("OBJECT_GUID"));
				row.set("DOMAIN_ID", domainId);
				dataObject.addRow(row);
				CommonUtil.getPersistence().add(dataObject);
				DataObject dataObject2 = CommonUtil.getPersistence().constructDataObject();
				// An empty delegatedDomains array means the role applies everywhere. It is stored
				// as a single row under the "ads.fw.delegation.all_domains" key, which
				// updateRolesForAddedTechnicianUser and getActions treat specially.
				if (delegatedDomains.length() == 0) {
					Row row2 = new Row("RMPTechnicianDelegatedRoles");
					row2.set("ROLE_ID", roleId);
					row2.set("DOMAIN_ID", domainId);
					row2.set("GROUP_ID", groupId);
					row2.set("DELEGATED_DOMAIN_NAME", "ads.fw.delegation.all_domains");
					dataObject2.addRow(row2);
				}
				else {
					for (int i = 0; i < delegatedDomains.length(); i++) {
						Row row2 = new Row("RMPTechnicianDelegatedRoles");
						row2.set("ROLE_ID", roleId);
						row2.set("DOMAIN_ID", domainId);
						row2.set("GROUP_ID", groupId);
						row2.set("DELEGATED_DOMAIN_NAME", delegatedDomains.getString(i));
						dataObject2.addRow(row2);
					}
				}
				// The role rows are written in a separate add call after the group row has been
				// added.
				CommonUtil.getPersistence().add(dataObject2);
				status.put("isSuccess", true);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			status.put("isSuccess", false);
			status.put("errMsg", "Exception in creating");
		}
		return status;
	}

	/**
	 * Reports whether a group delegation row exists for the given GROUP_ID and DOMAIN_ID. The
	 * GROUP_ID criteria compares against the string uvhValue. Any exception also yields true, so a
	 * failed lookup blocks creation instead of allowing a duplicate.
	 */
	public static boolean checkWhetherExisting(String uvhValue, Long domainId) {
		LogWriter.general.info("API Called checkWhetherExisting with uvhValue as: " + uvhValue + " and domainId: " + domainId);
		boolean isExisting = false;
		try {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPGroupBasedDelegation"));
			query.addSelectColumn(Column.getColumn("RMPGroupBasedDelegation", "GROUP_ID"));
			query.addSelectColumn(Column.getColumn("RMPGroupBasedDelegation", "DOMAIN_ID"));
			Criteria criteria = new Criteria(Column.getColumn("RMPGroupBasedDelegation", "GROUP_ID"), uvhValue, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("RMPGroupBasedDelegation", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
			query.setCriteria(criteria);
			DataObject obj = CommonUtil.getPersistence(new boolean[0]).get(query);
			if (!obj.isEmpty()) {
				isExisting = true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			isExisting = true;
		}
		return isExisting;
	}

	/**
	 * Sets AaaUserStatus to ACTIVE or DISABLED for every matching row. If no row matches, the
	 * result JSON has no isSuccess key.
	 */
	public static JSONObject enableDisableUser(ArrayList userIds, boolean isToBeEnabled) throws JSONException {
		LogWriter.general.info("API Called enableDisableUser()");

		JSONObject result = new JSONObject();
		// msg stays null when no status row matched. The check after the loop relies on this to
		// skip the update and leave isSuccess unset.
		String msg = null;

		try {
			Criteria criteria = new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userIds.toArray(), QueryConstants.IN);
			DataObject dataObject = CommonUtil.getPersistence().get("AaaUserStatus", criteria);
			Iterator iterator = dataObject.getRows("AaaUserStatus");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				if (isToBeEnabled) {
					row.set("STATUS", "ACTIVE");
					msg = "rmp.admin.technicians.technician_account_successfully_enabled";
				}
				else {
					row.set("STATUS", "DISABLED");
					msg = "rmp.admin.technicians.technician_account_successfully_disabled";
				}
				// Each changed row is registered with updateRow, so that the single persistence
				// update after the loop writes every row in one call.
				dataObject.updateRow(row);
			}
			if (msg != null) {
				CommonUtil.getPersistence().update(dataObject);
				result.put("isSuccess", true);
				result.put("msg", msg);
			}
		}
		catch (Exception e) {
			result.put("isSuccess", false);
			result.put("errMsg", "Exception");
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Sets the group delegation row's STATUS, then applies the same status to every user behind
	 * loginIdsOfGroup. Only the first group delegation row with that GROUP_ID is changed.
	 */
	public static JSONObject enableDisableGroup(ArrayList loginIdsOfGroup, Long groupId, boolean isToBeEnabled) throws JSONException {
		LogWriter.general.info("API Called enableDisableGroup()");

		JSONObject result = new JSONObject();
		String msg = null;

		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPGroupBasedDelegation", "GROUP_ID"), groupId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPGroupBasedDelegation", criteria);
			// With no group row, the JSON gets no isSuccess key, but the member users are still
			// enabled or disabled by the steps below.
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("RMPGroupBasedDelegation");
				if (isToBeEnabled) {
					row.set("STATUS", "ACTIVE");
					msg = "rmp.admin.technicians.technician_account_successfully_enabled";
				}
				else {
					row.set("STATUS", "DISABLED");
					msg = "rmp.admin.technicians.technician_account_successfully_disabled";
				}
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
				result.put("isSuccess", true);
				result.put("msg", msg);
			}

			// Disabling or enabling the login ids which came under this group.
			ArrayList<Long> userIds = getUserIdsWithLoginIds(loginIdsOfGroup);
			// The result of enableDisableUser is discarded, so the returned JSON reflects only the
			// group row.
			enableDisableUser(userIds, isToBeEnabled);
		}
		catch (Exception e) {
			result.put("isSuccess", false);
			result.put("errMsg", "Exception");
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Loads every group delegation row with no criteria, then for each row resolves member
	 * technicians, group name and domain name, and filters in memory. filteringJSON must hold both
	 * searchCriteria and domainFilter, since getString throws on a missing key; that failure is
	 * caught and an empty array is returned.
	 */
	public static JSONArray getMappedTechniciansWithGroups(JSONObject filteringJSON) {

		LogWriter.general.info("API Called getMappedTechniciansWithGroups()");

		String searchCriteria;
		String domainFilter;
		JSONArray returnResult = new JSONArray();
		try {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPGroupBasedDelegation"));
			query.addSelectColumn(Column.getColumn("RMPGroupBasedDelegation", "*"));
			searchCriteria = filteringJSON.getString("searchCriteria");
			domainFilter = filteringJSON.getString("domainFilter");
			query.setCriteria(null);
			DataObject obj = CommonUtil.getPersistence(new boolean[0]).get(query);
			Iterator objects = obj.getRows("RMPGroupBasedDelegation");
			JSONObject eachTechinicianGroup;
			JSONArray technciansOfSpecifiedGroup;
			Row object;
			Long domainId;
			Long groupId;
			String status;
			String groupGUID;
			while (objects.hasNext()) {
				eachTechinicianGroup = new JSONObject();
				object = (Row) objects.next();
				domainId = Long.parseLong(object.get("DOMAIN_ID").toString());
				groupId = Long.parseLong(object.get("GROUP_ID").toString());
				status = object.get("STATUS").toString();
				groupGUID = object.get("OBJECT_GUID").toString();
				// Member technicians are looked up for every group row, before the filters below
				// are applied.
				technciansOfSpecifiedGroup = getTechniciansOfSpecifiedGroup(groupId, groupGUID);
				String groupName = getGroupDetailsFromDB(domainId, groupGUID).optString("OBJECT_NAME");
				String domainName = RMPDomainHandler.getDomainDetailsById(domainId).getProperty("DOMAIN_NAME");
				// The domain filter matches the domain name ignoring case and the search matches a
				// case-insensitive substring of the group name; an empty string turns either
				// filter off. For example, searchCriteria "adm" keeps a group named "Domain
				// Admins".
				if ((domainFilter.equalsIgnoreCase(domainName) || domainFilter.equalsIgnoreCase("")) && (groupName.toLowerCase().contains(searchCriteria.toLowerCase()) || searchCriteria.equalsIgnoreCase(""))) {
					// The display name joins the domain and group names with a single backslash,
					// for example "corp\Helpdesk".
					eachTechinicianGroup.put("techincianGroupedName", domainName + "\\" + groupName);
					eachTechinicianGroup.put("techniciansCount", technciansOfSpecifiedGroup.length());
					eachTechinicianGroup.put("technicians", technciansOfSpecifiedGroup);
					eachTechinicianGroup.put("technicianGroupId", groupId);
					eachTechinicianGroup.put("domainName", domainName);
					eachTechinicianGroup.put("status", status);
					returnResult.put(eachTechinicianGroup);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return returnResult;
	}

	/**
	 * Collects the login ids mapped to the group by both GROUP_ID and OBJECT_GUID. It then lets
	 * getTechnicians build the technician entries for exactly those logins.
	 */
	public static JSONArray getTechniciansOfSpecifiedGroup(Long groupId, String groupGUID) {

		LogWriter.general.info("API Called getTechniciansOfSpecifiedGroup()");

		JSONArray returnResult = new JSONArray();
		try {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("LoginIdVsRMPgroupMapping"));
			query.addSelectColumn(Column.getColumn("LoginIdVsRMPgroupMapping", "*"));
			Criteria criteria = new Criteria(Column.getColumn("LoginIdVsRMPgroupMapping", "GROUP_ID"), groupId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("LoginIdVsRMPgroupMapping", "OBJECT_GUID"), groupGUID, QueryConstants.EQUAL));
			query.setCriteria(criteria);
			DataObject obj = CommonUtil.getPersistence(new boolean[0]).get(query);
			Iterator objects = obj.getRows("LoginIdVsRMPgroupMapping");
			ArrayList<Long> loginIds = new ArrayList<Long>();
			while (objects.hasNext()) {
				Row row = (Row) objects.next();
				Long loginId = Long.parseLong(row.get("LOGIN_ID").toString());
				loginIds.add(loginId);
			}
			JSONObject filteringJSON = new JSONObject();
			// The ids go in under the LOGINIDS key, which sends getTechnicians down its login-id
			// branch instead of its search and domain filters.
			filteringJSON.put("LOGINIDS", loginIds);
			returnResult = getTechnicians(filteringJSON);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return returnResult;
	}

	/**
	 * This API is used to get list of technician delegates with respective assigned roles. It is used for technician rendering with filtering.
	 * 
	 * @param filteringJSON holds which are set to filter the technician delegates.
	 * @return the list of technician delegate with his respective assigned roles.
	 */
	public static JSONArray getTechnicians(JSONObject filteringJSON) {

		LogWriter.general.info("API Called RMPTechnicianHandler.getTehnicians()");

		JSONArray technicians = new JSONArray();
		try {
			// A null criteria makes getUsersDO apply no filter, so every technician is returned.
			Criteria filteringcriteria = null;
			// LOGINIDS takes priority; when it is present, searchCriteria and domainFilter are not
			// read at all.
			if (filteringJSON.has("LOGINIDS")) {
				ArrayList loginIds = (ArrayList) filteringJSON.get("LOGINIDS");
				filteringcriteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginIds.toArray(), QueryConstants.IN);
			}
			else {
				// Without LOGINIDS, both the searchCriteria and domainFilter keys must exist,
				// since getString throws on a missing key. An empty value turns that filter off.
				// For example, {"searchCriteria":"jo","domainFilter":"corp"} selects logins whose
				// NAME starts with "jo" AND whose DOMAINNAME equals "corp".
				if (filteringJSON.getString("searchCriteria") != null && !filteringJSON.getString("searchCriteria").equals("")) {
					filteringcriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), QueryUtil.mickeyCriteriaEscape(filteringJSON.getString("searchCriteria")), QueryConstants.STARTS_WITH);
				}
				if (filteringJSON.getString("domainFilter") != null && !filteringJSON.getString("domainFilter").equals("")) {
					if (filteringcriteria != null) {
						filteringcriteria = filteringcriteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), filteringJSON.getString("domainFilter"), QueryConstants.EQUAL));
					}
					else {
						filteringcriteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), filteringJSON.getString("domainFilter"), QueryConstants.EQUAL);
					}
				}
			}
			// getUsersDO returns null on failure. getRows on null then throws, and the catch below
			// turns that into an empty result.
			DataObject dbObj = getUsersDO(filteringcriteria, 2);
			// Each user's login row, delegated-role rows and role names are picked out of the one
			// joined DataObject by USER_ID and ROLE_ID, without further queries.
			Iterator iterator = dbObj.getRows("AaaUser");
			while (iterator.hasNext()) {
				Row aaaUserRow = (Row) iterator.next();
				Long userId = (Long) aaaUserRow.get("USER_ID");
				Row aaaLoginRow = dbObj.getRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
				Criteria criteria = new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"), userId, QueryConstants.EQUAL);
				Iterator deletegatedRoles = dbObj.getRows("ADSTechnicianDelegatedRoles", criteria);
				JSONObject technician = new JSONObject();
				technician.put("USER_ID", userId);
				technician.put("NAME", aaaLoginRow.get("NAME"));
				technician.put("DOMAIN_NAME", aaaLoginRow.get("DOMAINNAME"));
				JSONArray delegatedDomainRoles = new JSONArray();
				while (deletegatedRoles.hasNext()) {
					Row row = (Row) deletegatedRoles.next();
					JSONObject domainRole = new JSONObject();
					Long roleId = (Long) row.get("ROLE_ID");
					domainRole.put("ROLE_ID", roleId);
					Criteria roleCriteria = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL);
					Row role = dbObj.getRow("ADSRoles", roleCriteria);
					domainRole.put("ROLE_NAME", (String) role.get("ROLE_NAME"));
					domainRole.put("DOMAIN_NAME", (String) row.get("DOMAIN_NAME"));
					delegatedDomainRoles.put(domainRole);
				}

				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUserStatus"));
				selectQuery.addSelectColumn(Column.getColumn("AaaUserStatus", "USER_ID"));
				selectQuery.addSelectColumn(Column.getColumn("AaaUserStatus", "STATUS"));
				Criteria criteria1 = new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userId, QueryConstants.EQUAL);
				// One extra query per technician fetches the account status. The STATUS key is
				// left out when the user has no status row.
				DataObject dataObject = CommonUtil.getPersistence().get("AaaUserStatus", criteria1);
				if (!dataObject.isEmpty()) {
					Row row = dataObject.getFirstRow("AaaUserStatus");
					String userStatus = row.get("STATUS").toString();
					technician.put("STATUS", userStatus);
				}

				// Each entry has USER_ID, NAME, DOMAIN_NAME, an optional STATUS and
				// DELEGATED_DOMAIN_ROLES, a list of ROLE_ID, ROLE_NAME and DOMAIN_NAME objects.
				technician.put("DELEGATED_DOMAIN_ROLES", delegatedDomainRoles);
				technicians.put(technician);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return technicians;
	}

	/**
	 * This method is used to get the list of DataObjects of technicians who have the AD user accounts and delegation information.
	 * 
	 * @param criteria used to filter the DataObject
	 * @param joinType is the type of SQL join to get the data.SQLJoin left_join/inner_join
	 * @return DataObject containing the list of technicians along with their AD user accounts and delegation information.
	 */
	public static DataObject getUsersDO(Criteria criteria, int joinType) {
		DataObject dbObj = null;
		try {
			Table baseTable = Table.getTable("AaaUser");
			Table joinTable = Table.getTable("AaaLogin");
			Table roleMapTable = Table.getTable("ADSTechnicianDelegatedRoles");
			Table roleTable = Table.getTable("ADSRoles");

			SelectQuery query = new SelectQueryImpl(baseTable);
			// AaaLogin and ADSTechnicianDelegatedRoles are both joined to AaaUser on USER_ID, and
			// ADSRoles is joined to the role mapping on ROLE_ID. All three joins use the caller's
			// joinType.
			query.addJoin(new Join(baseTable, joinTable, new String[]{"USER_ID"}, new String[]{"USER_ID"}, joinType));
			query.addJoin(new Join(baseTable, roleMapTable, new String[]{"USER_ID"}, new String[]{"USER_ID"}, joinType));
			query.addJoin(new Join(roleMapTable, roleTable, new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, joinType));
			query.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "USER_ID"), true));

			if (criteria != null) {
				query.setCriteria(criteria);
			}

			// Callers read AaaUser, AaaLogin, ADSTechnicianDelegatedRoles and ADSRoles rows out of
			// the result, so all columns of the joined tables are selected.
			query.addSelectColumn(Column.getColumn((String) null, "*"));
			dbObj = CommonUtil.getPersistence(new boolean[0]).get(query);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return dbObj;
	}

	/**
	 * Lists group technicians with their delegated domain roles, filtered in memory by domain name
	 * and group name. A null filteringJSON means no filtering; a non-null one must hold both keys.
	 */
	public static JSONArray getTechnicianGroups(JSONObject filteringJSON) {

		LogWriter.general.info("API Called getTechnicianGroups()");
		JSONArray returningGroupTechinicians = new JSONArray();
		try {
			String searchCriteria = "";
			String domainFilter = "";
			if (filteringJSON != null) {
				searchCriteria = filteringJSON.getString("searchCriteria");
				domainFilter = filteringJSON.getString("domainFilter");
			}
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPGroupBasedDelegation"));
			query.addSelectColumn(Column.getColumn("RMPGroupBasedDelegation", "*"));
			query.setCriteria(null);
			DataObject obj = CommonUtil.getPersistence(new boolean[0]).get(query);
			Iterator objects = obj.getRows("RMPGroupBasedDelegation");
			Row object;
			String objectName;

			while (objects.hasNext()) {
				JSONObject eachTechinicianGroup = new JSONObject();
				object = (Row) objects.next();
				Long domainId = Long.parseLong(object.get("DOMAIN_ID").toString());
				Long groupId = Long.parseLong(object.get("GROUP_ID").toString());
				String status = object.get("STATUS").toString();
				String groupGUID = object.get("OBJECT_GUID").toString();
				String domainName = RMPDomainHandler.getDomainDetailsById(domainId).getProperty("DOMAIN_NAME");
				// The group name comes from the domain's current-info table. A GUID with no row
				// there gives an empty name, which only an empty search string lets through.
				JSONObject groupObjectInfo = getGroupDetailsFromDB(domainId, groupGUID);

				objectName = groupObjectInfo.optString("OBJECT_NAME");
				// && binds tighter than ||, so the row passes when domainFilter is empty or equals
				// the domain name ignoring case.
				if (!domainFilter.equalsIgnoreCase("") && domainFilter.equalsIgnoreCase(domainName) || domainFilter.equalsIgnoreCase("")) {
					// Likewise, the row passes when searchCriteria is empty or is a
					// case-insensitive substring of the group name.
					if (searchCriteria.equalsIgnoreCase("") || !searchCriteria.equalsIgnoreCase("") && objectName.toLowerCase().contains(searchCriteria.toLowerCase())) {
						eachTechinicianGroup.put("GROUP_ID", groupId);
						eachTechinicianGroup.put("DOMAIN_ID", domainId);
						eachTechinicianGroup.put("GROUP_GUID", groupGUID);
						eachTechinicianGroup.put("STATUS", status);
						eachTechinicianGroup.put("DOMAIN_NAME", domainName);
						eachTechinicianGroup.put("NAME", objectName);
						// Role details are fetched separately for each group that passes the
						// filters.
						eachTechinicianGroup.put("DELEGATED_DOMAIN_ROLES", getDelegatedDomainRoles(groupId, domainId));
						returningGroupTechinicians.put(eachTechinicianGroup);
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return returningGroupTechinicians;
	}

	/**
	 * Reads the group's delegated-role rows for one domain and resolves each ROLE_ID to its name
	 * with a separate ADSRoles query per row. DOMAIN_NAME in the output is DELEGATED_DOMAIN_NAME
	 * exactly as stored, so the all-domains key appears unchanged.
	 */
	public static JSONArray getDelegatedDomainRoles(Long groupId, Long domainId) {

		LogWriter.general.info("API Called getDelegatedDomainRoles() with groupId as: " + groupId + " and domain Id: " + domainId);
		JSONArray delegatedDomainRoles = new JSONArray();
		try {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPTechnicianDelegatedRoles"));
			query.addSelectColumn(Column.getColumn("RMPTechnicianDelegatedRoles", "*"));
			Criteria criteria = new Criteria(Column.getColumn("RMPTechnicianDelegatedRoles", "GROUP_ID"), groupId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("RMPTechnicianDelegatedRoles", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
			query.setCriteria(criteria);
			DataObject obj = CommonUtil.getPersistence(new boolean[0]).get(query);
			Iterator objects = obj.getRows("RMPTechnicianDelegatedRoles");
			while (objects.hasNext()) {
				Row row = (Row) objects.next();
				JSONObject domainRole = new JSONObject();
				Long roleId = (Long) row.get("ROLE_ID");
				domainRole.put("ROLE_ID", roleId);
				domainRole.put("DOMAIN_NAME", (String) row.get("DELEGATED_DOMAIN_NAME"));

				SelectQueryImpl query2 = new SelectQueryImpl(Table.getTable("ADSRoles"));
				query2.addSelectColumn(Column.getColumn("ADSRoles", "ROLE_ID"));
				query2.addSelectColumn(Column.getColumn("ADSRoles", "ROLE_NAME"));
				Criteria roleCriteria = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL);
				query2.setCriteria(roleCriteria);
				DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(query2);
				// The role row is assumed to exist. A missing role makes getFirstRow's result
				// unusable, the catch stops the loop, and the roles gathered so far are returned.
				Row roleRow = dataObject.getFirstRow("ADSRoles");
				domainRole.put("ROLE_NAME", (String) roleRow.get("ROLE_NAME"));
				delegatedDomainRoles.put(domainRole);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return delegatedDomainRoles;
	}

	/**
	 * This API creates a technician delegate either of the following types. 1. AD Users. 2. AD Groups.
	 * 
	 * @param domainProperties is Properties containing the domain details if technician is delegated from AD through LDAP enabled domains.
	 * @param isDomainUser if the boolean is true then the user is delegated from AD through LDAP enabled domains. Else it is manually configuring the user defined in AD through his
	 *            UPN, AD GUID, or <NETBIOS Name>\<UserName>
	 * @param technicianDetails is the JSONObject contains the details as name and other necessary fields for AD users.
	 * @param roleId represents the id of the role assigned for the tehnician account.
	 * @param id represents the reference id, helpful for rendering the failure users in the modal without the combinations of domain name.
	 * @return JSONObject containing whether the creation got success or failed.
	 */
	public static JSONObject createTechnician(Properties domainProperties, boolean isDomainUser, JSONObject technicianDetails, Long roleId, int id) {
		Long userId = new Long(0);
		JSONObject status = new JSONObject();
		try {
			// technicianDetails is modified in place: ROLE_ID, DOMAIN_NAME and IS_DOMAIN_USER are
			// added before it is passed to TechnicianHandler.createTechnician. domainProperties
			// must therefore not be null.
			technicianDetails.put("ROLE_ID", roleId);
			technicianDetails.put("DOMAIN_NAME", domainProperties.getProperty("DOMAIN_NAME"));
			technicianDetails.put("IS_DOMAIN_USER", isDomainUser);
			userId = TechnicianHandler.createTechnician(technicianDetails);
			status.put("id", id);
			status.put("userId", userId);
			status.put("isSuccess", true);
			status.put("loginName", technicianDetails.get("LOGIN_NAME"));
			return status;
		}
		catch (Exception e) {
			LogWriter.general.severe("Error while creating technician " + e);
			try {
				status.put("id", id);
				status.put("loginName", technicianDetails.get("LOGIN_NAME"));
				status.put("isSuccess", false);
				// The exception text is mapped to a resource key by getErrorMessage. Messages it
				// does not recognise produce an empty errMsg.
				status.put("errMsg", getErrorMessage(e.getMessage()));
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			return status;
		}
	}

	/**
	 * Rebuilds a user's per-user delegated-role rows from the roles of the groups listed in
	 * groupIDandGUIDmapping within domainId. Only the map's keys, the group ids, are used here.
	 * For each delegated domain name the smallest ROLE_ID wins, and the all-domains entry is kept
	 * alone only when it holds the smallest role overall.
	 */
	public static void updateRolesForAddedTechnicianUser(Long userId, Long domainId, HashMap groupIDandGUIDmapping) {

		LogWriter.general.info("API called: updateRolesForAddedTechnicianUser() with userId : " + userId + " and groupIDandGUIDmapping: " + groupIDandGUIDmapping + "and domain Id:" + domainId);

		ArrayList<Long> groupIDs = new ArrayList<Long>();
		HashMap<String, Long> finalDelegationForTechnician = new HashMap<String, Long>();

		try {
			Criteria crit = new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"), userId, QueryConstants.EQUAL);
			// Existing rows are deleted before the recompute. If a later step fails, the user is
			// left with no per-user delegated-role rows.
			CommonUtil.getPersistence().delete(crit);
			Set set = groupIDandGUIDmapping.entrySet();
			Iterator iterator = set.iterator();
			while (iterator.hasNext()) {
				Map.Entry eachEntry = (Map.Entry) iterator.next();
				groupIDs.add(Long.parseLong(eachEntry.getKey().toString()));
			}
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPTechnicianDelegatedRoles"));
			selectQuery.addSelectColumn(Column.getColumn("RMPTechnicianDelegatedRoles", "*"));
			Criteria criteria = new Criteria(Column.getColumn("RMPTechnicianDelegatedRoles", "GROUP_ID"), groupIDs.toArray(), QueryConstants.IN);
			criteria = criteria.and(new Criteria(Column.getColumn("RMPTechnicianDelegatedRoles", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);

			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator iterator1 = dataObject.getRows("RMPTechnicianDelegatedRoles");
			// highPriorityRoleId starts at 4 and only moves down when a smaller role id is seen.
			// Role ids of 4 or above never change it.
			Long highPriorityRoleId = 4l;

			while (iterator1.hasNext()) {
				Row row = (Row) iterator1.next();
				Long roleId = Long.parseLong(row.get("ROLE_ID").toString());
				String domainName = row.get("DELEGATED_DOMAIN_NAME").toString();

				// A domain already mapped to a role id no larger than this one keeps its entry.
				// Example: corp→3 followed by corp→2 replaces it with 2, while corp→2 followed by
				// corp→3 keeps 2.
				if (finalDelegationForTechnician.get(domainName) != null && finalDelegationForTechnician.get(domainName) <= roleId) {
					continue;
				}

				if (highPriorityRoleId > roleId) {
					highPriorityRoleId = roleId;
				}

				finalDelegationForTechnician.put(domainName, roleId);
			}

			// Example: rows (corp,2), (all,2), (sales,3) leave highPriorityRoleId at 2. The all
			// entry equals 2, so the map becomes {all→2}. With (all,3) instead, all is removed and
			// corp→2 and sales→3 remain.
			if (finalDelegationForTechnician.get("ads.fw.delegation.all_domains") != null && finalDelegationForTechnician.get("ads.fw.delegation.all_domains") == highPriorityRoleId) {
				finalDelegationForTechnician.clear();
				finalDelegationForTechnician.put("ads.fw.delegation.all_domains", highPriorityRoleId);
			}
			else {
				finalDelegationForTechnician.remove("ads.fw.delegation.all_domains");
			}

			Set set2 = finalDelegationForTechnician.entrySet();
			Iterator iterator3 = set2.iterator();
			while (iterator3.hasNext()) {
				// Each resulting domain gets its own DataObject and add call, so rows written
				// before a failure stay in place.
				DataObject obj = CommonUtil.getPersistence().constructDataObject();
				Map.Entry eachEntry = (Map.Entry) iterator3.next();
				Row row = new Row("ADSTechnicianDelegatedRoles");
				DataAccess.generateValues(row);
				row.set("USER_ID", userId);
				row.set("ROLE_ID", eachEntry.getValue());
				row.set("DOMAIN_NAME", eachEntry.getKey());
				obj.addRow(row);
				CommonUtil.getPersistence().add(obj);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the login's group mapping rows: matching rows are deleted, then one row per map
	 * entry is inserted, with the key as GROUP_ID and the value as OBJECT_GUID. Keys are stored as
	 * given, without parsing.
	 */
	public static void updateRMPuserAndGroupMapping(Long loginId, HashMap groupIDandGUIDmapping) {

		LogWriter.general.info("API Called: updateRMPuserAndGroupMapping() with loginId: " + loginId + " and groupIDandGUIDmapping: " + groupIDandGUIDmapping);
		try {

			Persistence per = CommonUtil.getPersistence();
			// The whole mapping table is loaded, and the deletion criteria is applied to that
			// in-memory copy before update writes the removals back.
			DataObject dataObject = per.get("LoginIdVsRMPgroupMapping", (Criteria) null);// Object for modifying the corresponding row.
			Criteria deleteCriteria = new Criteria(Column.getColumn("LoginIdVsRMPgroupMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("LoginIdVsRMPgroupMapping", "GROUP_ID"), -1l, 1));
			dataObject.deleteRows("LoginIdVsRMPgroupMapping", deleteCriteria);
			per.update(dataObject);

			Set set = groupIDandGUIDmapping.entrySet();
			Iterator iterator = set.iterator();
			while (iterator.hasNext()) {
				DataObject obj = CommonUtil.getPersistence().constructDataObject();
				Map.Entry eachEntry = (Map.Entry) iterator.next();
				Row row = new Row("LoginIdVsRMPgroupMapping");
				DataAccess.generateValues(row);
				row.set("LOGIN_ID", loginId);
				row.set("GROUP_ID", eachEntry.getKey());
				row.set("OBJECT_GUID", eachEntry.getValue());
				obj.addRow(row);
				CommonUtil.getPersistence().add(obj);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the login ids mapped to a group whose logins belong to the named domain.
	 */
	public static ArrayList getLoginIdsForGroupId(Long groupId, String domainName) {
		LogWriter.general.info("API Called getLoginIdForGroupId() with groupId: " + groupId + " and domainName: " + domainName);
		ArrayList<Long> loginIds = new ArrayList<Long>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
			selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
			selectQuery.addSelectColumn(Column.getColumn("LoginIdVsRMPgroupMapping", "*"));
			// The join between AaaLogin and the mapping table is given as an explicit LOGIN_ID
			// equality criteria.
			Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID", "LOGIN_ID"), Column.getColumn("LoginIdVsRMPgroupMapping", "LOGIN_ID", "LOGIN_ID"), QueryConstants.EQUAL);
			Join join = new Join("AaaLogin", "LoginIdVsRMPgroupMapping", criteria, 2);
			selectQuery.addJoin(join);
			Criteria criteria1 = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL);
			Criteria criteria2 = new Criteria(Column.getColumn("LoginIdVsRMPgroupMapping", "GROUP_ID"), groupId, QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria1.and(criteria2));
			DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(selectQuery);
			// The ids are read from the mapping rows that survive both the domain filter on
			// AaaLogin and the group filter.
			Iterator iterator = dataObject.getRows("LoginIdVsRMPgroupMapping");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				loginIds.add(Long.parseLong(row.get("LOGIN_ID").toString()));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return loginIds;
	}

	/**
	 * Takes technician entries, each with USER_ID, as built by getTechnicians. It returns, in
	 * input order, only those whose user has no group mapping row. A missing USER_ID key throws
	 * and yields an empty result.
	 */
	public static JSONArray getDirectUserTechnicians(JSONArray techniciansWithGroupUsers) {

		LogWriter.general.info("API Called getDirectUserTechnicians with technicianswithgroupusers: " + techniciansWithGroupUsers);

		JSONArray returnResult = new JSONArray();
		try {

			ArrayList<Long> userIds = new ArrayList<Long>();
			for (int eachTechnician = 0; eachTechnician < techniciansWithGroupUsers.length(); eachTechnician++) {
				userIds.add(techniciansWithGroupUsers.getJSONObject(eachTechnician).getLong("USER_ID"));
			}
			ArrayList<Long> loginIdsOfGroups = new ArrayList<Long>();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
			selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
			selectQuery.addSelectColumn(Column.getColumn("LoginIdVsRMPgroupMapping", "LOGIN_ID"));
			selectQuery.addSelectColumn(Column.getColumn("LoginIdVsRMPgroupMapping", "GROUP_ID"));
			Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userIds.toArray(), QueryConstants.IN);
			Criteria criteria1 = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID", "LOGIN_ID"), Column.getColumn("LoginIdVsRMPgroupMapping", "LOGIN_ID", "LOGIN_ID"), QueryConstants.EQUAL);
			Join join = new Join("AaaLogin", "LoginIdVsRMPgroupMapping", criteria1, 2);
			selectQuery.addJoin(join);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			// Users whose AaaLogin rows appear in the joined result are treated as group members.
			Iterator iterator = dataObject.getRows("AaaLogin");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				// USER_ID values are collected here, so the membership check below compares user
				// ids with user ids.
				loginIdsOfGroups.add(Long.parseLong(row.get("USER_ID").toString()));
			}
			for (int eachTechnician = 0; eachTechnician < techniciansWithGroupUsers.length(); eachTechnician++) {
				// contains relies on Long.equals, so the boxed ids compare by value.
				if (!loginIdsOfGroups.contains((techniciansWithGroupUsers.getJSONObject(eachTechnician).getLong("USER_ID")))) {
					returnResult.put(techniciansWithGroupUsers.getJSONObject(eachTechnician));
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return returnResult;
	}

	/**
	 * This API is used to modify the respectively data associated for the delegated domain role of technician manually configured with the user defined in AD through his UPN, AD GUID, or
	 * <NETBIOS Name>\<UserName>.
	 * 
	 * @param userId represents the userId (of AaaUser DataObject) of the technician delegate.
	 * @param delegatedDomainRoles is the JSONObject contains the delegation associates of the technician.
	 * @return status in the JSONObject whether the modification of technician delegates got success or failed.
	 */
	public static JSONObject modifyTechnician(Long userId, JSONObject delegatedDomainRoles) {
		LogWriter.general.info("API called modifyTechnician() with userId as: " + userId + " and delegatedDomainRoles: " + delegatedDomainRoles);

		JSONObject status = new JSONObject();
		boolean result = false;
		try {
			JSONArray delegatedRoles = delegatedDomainRoles.getJSONArray("DELEGATED_DOMAIN_ROLES");
			// An empty role list is rejected before TechnicianHandler is called.
			if (delegatedRoles.length() == 0) {
				status.put("isSuccess", false);
				status.put("errMsg", "rmp.admin.technicians.select_atleast_one_domain_to_continue");
				return status;
			}
			else if (delegatedRoles.length() == 1 && delegatedRoles.getJSONObject(0).get("DOMAIN_NAME").toString().equals("RecoveryManager Plus Authentication")) {
				status.put("isSuccess", false);
				status.put("errMsg", "rmp.admin.technicians.select_atleast_one_domain_to_continue");
				return status;
			}
			else {
				result = TechnicianHandler.modifyTechnician(userId, delegatedDomainRoles);
				status.put("isSuccess", result);
				// Existing sessions of the user are invalidated whatever the modify result, so
				// session role attributes built by getActions from the old roles are not reused.
				SessionListener.invalidateUserSessions(userId);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			LogWriter.general.severe("Error while modifying technician " + e);
			try {
				status.put("isSuccess", false);
				status.put("errMsg", getErrorMessage(e.getMessage()));
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return status;
	}

	/**
	 * Adds group mappings for the first login of the first user in userId, reactivates a disabled
	 * account, and then rebuilds that user's per-user roles. userId must hold at least one
	 * element; an empty list throws at get(0), which is caught.
	 */
	public static void attachGroupsWithLoggingInUser(HashMap<Long, String> groupIDVSGUIDToBeAttached, Long domainId, ArrayList<Long> userId) {

		LogWriter.general.info("attachGroupsWithLoggingInUser with : " + groupIDVSGUIDToBeAttached + " and domain Id: " + domainId);

		try {

			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaUserStatus"));
			query.addSelectColumn(Column.getColumn("AaaUserStatus", "*"));
			Criteria criteria = new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userId.toArray(), QueryConstants.IN);
			query.setCriteria(criteria);
			DataObject obj = CommonUtil.getPersistence(new boolean[0]).get(query);
			if (!obj.isEmpty()) {
				// Only the first status row is examined. It is written back even when its status
				// is unchanged.
				Row row = obj.getFirstRow("AaaUserStatus");
				String currentUserStatus = row.get("STATUS").toString();
				if (currentUserStatus.equalsIgnoreCase("DISABLED")) {// enabling the user after attaching a group with this user.
					row.set("STATUS", "ACTIVE");
				}
				obj.updateRow(row);
				CommonUtil.getPersistence().update(obj);
			}

			ArrayList<Long> loginId = getLoginIdsForUserIds(userId);
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Set set = groupIDVSGUIDToBeAttached.entrySet();
			Iterator iterator = set.iterator();
			while (iterator.hasNext()) {
				Map.Entry eachEntry = (Map.Entry) iterator.next();
				Row row = new Row("LoginIdVsRMPgroupMapping");
				// Only the first login id of the listed users receives the new mapping rows.
				row.set("LOGIN_ID", loginId.get(0));
				row.set("GROUP_ID", Long.parseLong(eachEntry.getKey().toString()));
				row.set("OBJECT_GUID", eachEntry.getValue().toString());
				dataObject.addRow(row);
			}
			// All new mapping rows go in through a single add call.
			CommonUtil.getPersistence().add(dataObject);

			// recomputing the technician's delegated roles from the updated group mappings
			HashMap<Long, String> groupIdVSGUID = getUserIdAndItsMappingGroupDetails(userId.get(0));
			// The map passed here holds every group currently mapped to the user, not only the
			// newly attached ones. Roles are taken only from those groups' rows for domainId.
			updateRolesForAddedTechnicianUser(userId.get(0), domainId, groupIdVSGUID);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the listed groups' mapping rows for the first login of the first user, then rebuilds
	 * that user's per-user roles from the groups still mapped. The old role rows are deleted
	 * before the rebuild.
	 */
	public static void detachGroupsWithLoggingInUser(ArrayList<Long> groupIDs, Long domainId, ArrayList<Long> userId) {

		LogWriter.general.info("detachGroupsWithLoggingInUser with groupids:" + groupIDs + " and domain Id:" + domainId);

		try {
			ArrayList<Long> loginId = getLoginIdsForUserIds(userId);
			Persistence per = CommonUtil.getPersistence();
			// The whole mapping table is loaded and filtered in memory before update writes the
			// removals.
			DataObject delrow = per.get("LoginIdVsRMPgroupMapping", (Criteria) null);// Object for deleting the
																																								// corresponding row.
			Criteria criteria = new Criteria(Column.getColumn("LoginIdVsRMPgroupMapping", "GROUP_ID"), groupIDs.toArray(), QueryConstants.IN);
			criteria = criteria.and(new Criteria(Column.getColumn("LoginIdVsRMPgroupMapping", "LOGIN_ID"), loginId.get(0), QueryConstants.EQUAL));

			delrow.deleteRows("LoginIdVsRMPgroupMapping", criteria);
			per.update(delrow);

			// recomputing the technician's delegated roles from the updated group mappings
			HashMap<Long, String> groupIdVSGUID = getUserIdAndItsMappingGroupDetails(userId.get(0));
			updateRolesForAddedTechnicianUser(userId.get(0), domainId, groupIdVSGUID);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the LOGIN_ID of every AaaLogin row whose USER_ID is in the list, or an empty list on
	 * failure.
	 */
	public static ArrayList<Long> getLoginIdsForUserIds(ArrayList<Long> userIds) {
		LogWriter.general.info("API called getLoginIdsForUserIds() with userIds:" + userIds);
		ArrayList<Long> loginIds = new ArrayList<Long>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
			selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
			Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userIds.toArray(), QueryConstants.IN);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator iterator = dataObject.getRows("AaaLogin");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				loginIds.add(Long.parseLong(row.get("LOGIN_ID").toString()));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return loginIds;
	}

	/**
	 * Classifies the account's login as a group technician or a direct one. The result holds
	 * isExisting, technicianAs, GROUP_GUIDS and GROUP_IDS for the group case, and USER_ID when the
	 * login row was read.
	 */
	public static JSONObject doesUserBelongToGroup(DataObject accountDO, String domainName) throws JSONException {
		LogWriter.general.info("API Called doesUserBelongToGroup() with domainName:" + domainName);
		JSONObject returnResult = new JSONObject();
		try {
			String aaaLoginName;
			Long userId;
			// accountDO must hold an AaaLogin row; its NAME and USER_ID drive both checks.
			Row loginRow = accountDO.getRow("AaaLogin");
			aaaLoginName = (String) loginRow.get("NAME");
			userId = (Long) loginRow.get("USER_ID");
			returnResult = isTechnicianExistingByGroupLogin(domainName, aaaLoginName, "LoginIdVsRMPgroupMapping");
			if (!returnResult.getBoolean("isExisting")) {
				// Group members also have AaaLogin rows, so the group check has to run first.
				// Otherwise every group member would be reported as "direct".
				returnResult = isTechnicianDirectUser(domainName, aaaLoginName);
			}
			returnResult.put("USER_ID", userId);
		}
		catch (Exception e) {
			e.printStackTrace();
			returnResult.put("isExisting", false);
		}

		return returnResult;
	}

	/**
	 * Replaces a group's delegated-role rows for one domain: all existing rows are deleted, then
	 * one row is added per entry's ROLE_ID and DOMAIN_NAME. It returns true only when both steps
	 * complete. The members' own role rows are not touched; modifyTechniciansUnderGroup rebuilds
	 * them.
	 */
	public static boolean modifyTechnicianGroupWithDelegatedRoles(Long groupId, Long domainId, JSONArray delegatedRoles) {

		LogWriter.general.info("API Called modifyTechnicianGroupWithDelegatedRoles() with groupId:" + groupId + " and delegatedRoles:" + delegatedRoles);
		boolean result = false;
		try {
			Criteria crit = new Criteria(Column.getColumn("RMPTechnicianDelegatedRoles", "GROUP_ID"), groupId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("RMPTechnicianDelegatedRoles", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
			// Deletion comes first. If the add then fails, the group is left with no role rows for
			// that domain.
			CommonUtil.getPersistence().delete(crit);
			DataObject dobj = CommonUtil.getPersistence().constructDataObject();
			for (int i = 0; i < delegatedRoles.length(); i++) {
				JSONObject delegatedRole = delegatedRoles.getJSONObject(i);
				Row roleOfDelegatedDomain = new Row("RMPTechnicianDelegatedRoles");
				roleOfDelegatedDomain.set("GROUP_ID", groupId);
				roleOfDelegatedDomain.set("DOMAIN_ID", domainId);
				roleOfDelegatedDomain.set("ROLE_ID", delegatedRole.get("ROLE_ID"));
				roleOfDelegatedDomain.set("DELEGATED_DOMAIN_NAME", delegatedRole.get("DOMAIN_NAME"));
				dobj.addRow(roleOfDelegatedDomain);
			}
			CommonUtil.getPersistence().add(dobj);
			result = true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Walks from the domain name to the group's login ids in that domain, then to their user ids,
	 * then to the numeric domain id. It rebuilds each user's per-user roles from all groups that
	 * user belongs to.
	 */
	public static void modifyTechniciansUnderGroup(Long groupId, String domainName) {
		LogWriter.general.info("API Called modifyTechniciansUnderGroup() with groupID:" + groupId + "  and domain Name:" + domainName);
		try {
			ArrayList<Long> loginIdsBelongToGroup = getLoginIdsForGroupId(groupId, domainName);
			ArrayList<Long> userIdsBelongToGroup = getUserIdsWithLoginIds(loginIdsBelongToGroup);
			// The domain id is parsed from the DOMAIN_ID property string of the domain found by
			// name.
			Long domainId = Long.parseLong(RMPDomainHandler.getDomainDetailsByName(domainName).getProperty("DOMAIN_ID"));
			for (int individualUserId = 0; individualUserId < userIdsBelongToGroup.size(); individualUserId++) {

				Long currentUserId = userIdsBelongToGroup.get(individualUserId);
				HashMap<Long, String> groupIdVSGUID = getUserIdAndItsMappingGroupDetails(currentUserId);
				updateRolesForAddedTechnicianUser(currentUserId, domainId, groupIdVSGUID);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps group id to GUID for every mapping row of any login belonging to the user. A group
	 * mapped through several logins collapses to one entry, because the HashMap keeps one value
	 * per key.
	 */
	public static HashMap<Long, String> getUserIdAndItsMappingGroupDetails(Long userId) {

		LogWriter.general.info("API Called getUserIdAndItsMappingGroupDetails() with userId:" + userId);

		HashMap<Long, String> returnResult = new HashMap<Long, String>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
			selectQuery.addSelectColumn(Column.getColumn("LoginIdVsRMPgroupMapping", "*"));
			selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
			Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL);
			Criteria criteria1 = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID", "LOGIN_ID"), Column.getColumn("LoginIdVsRMPgroupMapping", "LOGIN_ID", "LOGIN_ID"), QueryConstants.EQUAL);
			Join join = new Join("AaaLogin", "LoginIdVsRMPgroupMapping", criteria1, 2);
			selectQuery.addJoin(join);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator iterator = dataObject.getRows("LoginIdVsRMPgroupMapping");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				returnResult.put(Long.parseLong(row.get("GROUP_ID").toString()), row.get("OBJECT_GUID").toString());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return returnResult;
	}

	/**
	 * Validates the role list the same way modifyTechnician does, then replaces the group's roles
	 * through modifyTechnicianGroupWithDelegatedRoles. On an exception the returned object has no
	 * isSuccess key.
	 */
	public static JSONObject modifyTechnicianGroup(Long groupId, Long domainId, JSONObject delegatedDomainRoles) {
		LogWriter.general.info("API Called modifyTechnicianGroup() with groupId:" + groupId + " and delegatedDomainRoles:" + delegatedDomainRoles);

		JSONObject status = new JSONObject();
		boolean result = false;
		try {
			JSONArray delegatedRoles = delegatedDomainRoles.getJSONArray("DELEGATED_DOMAIN_ROLES");

			if (delegatedRoles.length() == 0 || (delegatedRoles.length() == 1 && delegatedRoles.getJSONObject(0).get("DOMAIN_NAME").toString().equals("RecoveryManager Plus Authentication"))) {
				status.put("isSuccess", false);
				status.put("errMsg", "rmp.admin.technicians.select_atleast_one_domain_to_continue");
				return status;
			}
			result = modifyTechnicianGroupWithDelegatedRoles(groupId, domainId, delegatedRoles);
			status.put("isSuccess", result);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * Finds which of the delegated groups the user belongs to, directly or through nesting, using
	 * directory searches. The user's distinguishedName and primaryGroupID come from the first
	 * Hashtable in groupPropertiesFromAD. It returns objectGUID strings in the form the search
	 * returns them, without duplicates, or an empty list on failure.
	 */
	public static ArrayList getAllGroupsForUser(ArrayList<String> delegatedGroupGuidList, ArrayList groupPropertiesFromAD, Properties domainDetails) {
		ArrayList groupList = new ArrayList();
		try {
			String distinguishedName = ((ArrayList) ((Hashtable) groupPropertiesFromAD.get(0)).get("distinguishedName")).get(0).toString();
			String primaryGroupID = ((ArrayList) ((Hashtable) groupPropertiesFromAD.get(0)).get("primaryGroupID")).get(0).toString();
			String bindString = getBindString(distinguishedName, delegatedGroupGuidList);
			int delegatedGroupSize = delegatedGroupGuidList.size();
			ArrayList<String> attributeList = new ArrayList<String>();
			attributeList.add("objectGUID");
			attributeList.add("distinguishedName");
			String domainFuncLevel = domainDetails.getProperty("DOMAIN_FUNCTIONAL_LEVEL");
			// Only these domain functional levels run the searches. Any other level returns an
			// empty list.
			if ((domainFuncLevel.equalsIgnoreCase("Windows Server 2008")) || (domainFuncLevel.equalsIgnoreCase("Windows Server 2008 R2")) || (domainFuncLevel.equalsIgnoreCase("Windows Server 2012")) || (domainFuncLevel.equalsIgnoreCase("Windows Server 2012 R2")) || (domainFuncLevel.equalsIgnoreCase("Windows Server 2016"))) {
				LogWriter.general.info("bind string first:" + bindString);
				ArrayList<Properties> list = ADSNativeHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, bindString);

				for (Properties userprop : list) {
					String objectguid = (String) ((ArrayList) userprop.get("objectGUID")).get(0);
					if (!groupList.contains(objectguid)) {
						groupList.add(objectguid);
					}
				}

				// The in-chain member search does not return the primary group or its parents.
				// When fewer groups than delegated were found, the primary group is looked up by
				// its SID (primaryGroupID is its RID, after the domain part of the user's SID) and
				// its parents are searched as a second pass.
				if (groupList.size() < delegatedGroupSize) {// if the user primary group is delegated and has parent group(s) as delegated group(s),
																										// need to get the primary group and its parent group(s)
					// forming bind string with user primary group for group from ldap search
					LogWriter.general.info("Came to look for parents of primary group of user...");
					ArrayList primaryGroupAttributeList = new ArrayList();
					ArrayList primaryGroupInfo = new ArrayList();
					primaryGroupAttributeList.add("distinguishedName");
					primaryGroupAttributeList.add("objectGUID");
					String userSid = LdapUtil.getADPropFromDn(distinguishedName, domainDetails, "objectSid");
					// The primary group's SID is the user's SID up to and including its last '-',
					// followed by primaryGroupID. Example: user SID "S-1-5-21-10-20-30-1105" with
					// primaryGroupID "600" gives "S-1-5-21-10-20-30-600".
					String searchString = "(&(objectClass=group)(objectSid=" + userSid.substring(0, userSid.lastIndexOf('-') + 1) + primaryGroupID + "))";

					try {
						primaryGroupInfo = ADSNativeHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, searchString);
						LogWriter.general.info("got primary group info of user as:" + primaryGroupInfo);
					}
					catch (Exception e) {
						// A failed primary-group search is rethrown with its message. The outer
						// catch then returns the groups already found by the first pass.
						throw new Exception(e.getMessage());
					}

					String primaryGroupDN = ((ArrayList) ((Hashtable) primaryGroupInfo.get(0)).get("distinguishedName")).get(0).toString();
					String primaryGroupGUID = ((ArrayList) ((Hashtable) primaryGroupInfo.get(0)).get("objectGUID")).get(0).toString();
					if (!groupList.contains(primaryGroupGUID)) {
						// The search GUID has its first and last characters dropped before it is
						// compared with the delegated list. The unstripped form is what gets
						// added, matching the other entries in groupList.
						if (delegatedGroupGuidList.contains(primaryGroupGUID.substring(1, primaryGroupGUID.length() - 1))) {
							groupList.add(primaryGroupGUID);
						}
					}
					// The second pass repeats the nested-member search with the primary group's
					// DN, finding delegated groups that contain the primary group.
					bindString = getBindString(primaryGroupDN, delegatedGroupGuidList);
					LogWriter.general.info("bind string second:" + bindString);
					list = ADSNativeHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, bindString);

					for (Properties userprop : list) {
						String objectguid = (String) ((ArrayList) userprop.get("objectGUID")).get(0);
						if (!groupList.contains(objectguid)) {
							groupList.add(objectguid);
						}
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return groupList;
	}

	/**
	 * Builds an LDAP filter matching groups that contain the given DN as a nested member and whose
	 * objectGUID is one of the delegated GUIDs. Example: GUIDs g1 and g2 give
	 * "(&(objectCategory=group)(member:…:=DN)(|(objectGUID=hex1)(objectGUID=hex2)))". An empty
	 * list leaves an empty "(|)" clause.
	 */
	public static String getBindString(String distinguishedName, ArrayList<String> delegatedGroupGuidList) {
		String bindString = new String();
		// (member:1.2.840.113556.1.4.1941:=DN) --> support to find the user if it belongs to the passed group
		bindString = "(&(objectCategory=group)(member:1.2.840.113556.1.4.1941:=" + RecoveryHandler.escapeFilterValue(distinguishedName) + ")(|";
		for (String guid : delegatedGroupGuidList) {
			bindString += "(objectGUID=" + getHexCodeForGuid(guid) + ")";
		}
		bindString += "))";
		return bindString;
	}

	/**
	 * Turns a dashed GUID string into a run of backslash-escaped hex byte pairs for an LDAP
	 * filter. The first three groups are emitted with their byte pairs reversed and the last two
	 * in order. Example: "00112233-4455-6677-8899-aabbccddeeff" gives
	 * \33\22\11\00\55\44\77\66\88\99\aa\bb\cc\dd\ee\ff. Every group must have an even length, or
	 * substring throws.
	 */
	public static String getHexCodeForGuid(String objectGuid) {
		String[] strArray = objectGuid.split("-");
		String hexcode = "";

		for (int j = 0; j < strArray.length; j++) {
			String str = strArray[j];
			for (int i = 0; i < str.length(); i += 2) {

				if (j < strArray.length - 2) { // 4th element and 5th elements are arranged exactly and does not need byte order conversion

					// Reading two-character slices from the end of the group reverses the byte
					// order, for example "4455" becomes \55\44.
					hexcode += "\\" + str.substring(str.length() - (i + 2), str.length() - i);
				}
				else {
					hexcode += "\\" + str.substring(i, i + 2);
				}
			}
		}
		return hexcode;
	}

	/**
	 * Returns the ACTIVE group delegations for one domain, each as Properties holding GROUP_ID and
	 * OBJECT_GUID.
	 */
	public static ArrayList getDelegatedGroupList(Long domainId) {
		ArrayList<Properties> returnResult = new ArrayList<Properties>();
		try {
			String activeStatus = "ACTIVE";
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPGroupBasedDelegation"));
			selectQuery.addSelectColumn(Column.getColumn("RMPGroupBasedDelegation", "*"));
			Criteria criteria = new Criteria(Column.getColumn("RMPGroupBasedDelegation", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("RMPGroupBasedDelegation", "STATUS"), activeStatus, QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator iterator = dataObject.getRows("RMPGroupBasedDelegation");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				Properties individualGroupInfo = new Properties();
				// GROUP_ID is stored as a Long through put, so it must be read back with get;
				// Properties.getProperty returns null for values that are not Strings.
				individualGroupInfo.put("GROUP_ID", Long.parseLong(row.get("GROUP_ID").toString()));
				individualGroupInfo.put("OBJECT_GUID", row.get("OBJECT_GUID").toString());
				returnResult.add(individualGroupInfo);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return returnResult;
	}

	/**
	 * Deletes the AaaUser rows behind the given logins first, then the group delegation row. The
	 * success message is set whenever no exception occurs, however many rows were removed.
	 */
	public static JSONObject deleteTechnicianGroup(Long groupId, ArrayList<Long> loginIds) throws JSONException {

		LogWriter.general.info("API Called deleteTechnicianGroup with groupid :" + groupId + " and loginids:" + loginIds);
		JSONObject returnResult = new JSONObject();
		try {

			ArrayList<Long> userIds = getUserIdsWithLoginIds(loginIds);
			deleteTechnicianUserFromDB(userIds);

			Persistence per = CommonUtil.getPersistence();
			// The whole group delegation table is loaded and filtered in memory before update
			// writes the removal.
			DataObject delrow = per.get("RMPGroupBasedDelegation", (Criteria) null);// Object for deleting the corresponding row.
			Criteria criteria = new Criteria(Column.getColumn("RMPGroupBasedDelegation", "GROUP_ID"), groupId, QueryConstants.EQUAL);
			delrow.deleteRows("RMPGroupBasedDelegation", criteria);
			per.update(delrow);
			returnResult.put("isSuccess", true);
			returnResult.put("msg", "rmp.admin.technicians.technician_account_successfully_deleted");
		}
		catch (Exception e) {
			e.printStackTrace();
			returnResult.put("isSuccess", false);
			returnResult.put("errMsg", "Exception");
		}
		return returnResult;
	}

	/**
	 * Returns the USER_ID of every AaaLogin row whose LOGIN_ID is in the list, or an empty list on
	 * failure.
	 */
	public static ArrayList getUserIdsWithLoginIds(ArrayList<Long> loginIds) {

		LogWriter.general.info("API Called getUserIdsWithLoginIds() with loginids: " + loginIds);

		ArrayList<Long> userIds = new ArrayList<Long>();

		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
			selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID", "LOGIN_ID"));
			selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID", "USER_ID"));
			Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginIds.toArray(), QueryConstants.IN);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator iterator = dataObject.getRows("AaaLogin");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				userIds.add(Long.parseLong(row.get("USER_ID").toString()));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return userIds;
	}

	/**
	 * Deletes the AaaUser rows with the given ids. The update is skipped when none exist.
	 */
	public static void deleteTechnicianUserFromDB(ArrayList<Long> userIds) {

		LogWriter.general.info("API Called deleteTechnicianUserFromDB with userids:" + userIds);

		try {
			Persistence per = CommonUtil.getPersistence();
			Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userIds.toArray(), QueryConstants.IN);
			DataObject delrow = per.get("AaaUser", criteria);
			if (!delrow.isEmpty()) {
				delrow.deleteRows("AaaUser", criteria);
				per.update(delrow);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes every group mapping row of one login by loading the mapping table, removing the
	 * matches in memory and writing the change back.
	 */
	public static void removeEntryFromLoginIDvsRMPgroupMapping(Long loginId) {

		LogWriter.general.info("API Called removeEntryFromLoginIDvsRMPgroupMapping with loginid: " + loginId);

		try {
			Persistence per = CommonUtil.getPersistence();
			DataObject delrow = per.get("LoginIdVsRMPgroupMapping", (Criteria) null);// Object for deleting the corresponding row.
			Criteria criteria = new Criteria(Column.getColumn("LoginIdVsRMPgroupMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			delrow.deleteRows("LoginIdVsRMPgroupMapping", criteria);
			per.update(delrow);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches any AaaLogin row with this name and domain, including logins of group members.
	 * doesUserBelongToGroup therefore calls this only after the group check fails. On an exception
	 * the result has no isExisting key.
	 */
	public static JSONObject isTechnicianDirectUser(String domainName, String loginName) {
		JSONObject returnResult = new JSONObject();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
			selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
			Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				returnResult.put("isExisting", true);
				returnResult.put("technicianAs", "direct");
			}
			else {
				returnResult.put("isExisting", false);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return returnResult;
	}

	/**
	 * A non-empty joined result marks the login as a group technician. getDetailsOf picks the
	 * extra payload: "AaaLogin" adds the first LOGIN_ID and USER_ID, "LoginIdVsRMPgroupMapping"
	 * adds GROUP_GUIDS and GROUP_IDS as two lists in the same row order, and any other value adds
	 * nothing.
	 */
	public static JSONObject isTechnicianExistingByGroupLogin(String domainName, String loginName, String getDetailsOf) throws JSONException {
		LogWriter.general.info("API Called isTechnicianExistingByGroupLogin with domainName:" + domainName + " and loginname:" + loginName);
		JSONObject returnResult = new JSONObject();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
			selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
			selectQuery.addSelectColumn(Column.getColumn("LoginIdVsRMPgroupMapping", "*"));

			Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL));
			Criteria criteria1 = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID", "LOGIN_ID"), Column.getColumn("LoginIdVsRMPgroupMapping", "LOGIN_ID", "LOGIN_ID"), QueryConstants.EQUAL);
			Join join = new Join("AaaLogin", "LoginIdVsRMPgroupMapping", criteria1, 2);
			selectQuery.addJoin(join);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				returnResult.put("isExisting", true);
				returnResult.put("technicianAs", "group");
				if (getDetailsOf.equalsIgnoreCase("AaaLogin")) {
					Row row = dataObject.getFirstRow("AaaLogin");
					returnResult.put("LOGIN_ID", Long.parseLong(row.get("LOGIN_ID").toString()));
					returnResult.put("USER_ID", Long.parseLong(row.get("USER_ID").toString()));
				}
				else if (getDetailsOf.equalsIgnoreCase("LoginIdVsRMPgroupMapping")) {
					ArrayList<String> groupGUIDs = new ArrayList<String>();
					ArrayList<Long> groupIDs = new ArrayList<Long>();
					Iterator iterator = dataObject.getRows("LoginIdVsRMPgroupMapping");
					while (iterator.hasNext()) {
						Row row = (Row) iterator.next();
						groupGUIDs.add(row.get("OBJECT_GUID").toString());
						groupIDs.add(Long.parseLong(row.get("GROUP_ID").toString()));
					}
					returnResult.put("GROUP_GUIDS", groupGUIDs);
					returnResult.put("GROUP_IDS", groupIDs);
				}
			}
			else {
				returnResult.put("isExisting", false);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			returnResult.put("isExisting", false);
		}

		return returnResult;
	}

	/**
	 * Deletes a technician only if the caller may manage every domain the technician is delegated
	 * in, as judged by getAuthorizedDomains. isSuccess is always set; errMsg explains a refused or
	 * failed delete.
	 */
	public static JSONObject deleteTechnician(Long userId, HttpServletRequest request, HttpServletResponse response) {
		boolean result = false;
		boolean deleteTechnician = false;
		JSONObject status = new JSONObject();
		JSONArray delegatedDomainRoles = TechnicianHandler.getDelegatedDomainRoles(userId);
		JSONArray authorizedDomains = getAuthorizedDomains(request, response);

		try {
			// A first entry equal to the all-domains marker means the caller is authorised
			// everywhere and no per-domain check is needed.
			if (!authorizedDomains.get(0).toString().equals("ads.fw.delegation.all_domains")) {
				for (int i = 0; i < delegatedDomainRoles.length(); i++) {
					JSONObject domainRole = delegatedDomainRoles.getJSONObject(i);
					// The flag is reset for each of the technician's domains, and the loop stops
					// at the first domain the caller is not authorised for. Example: caller
					// authorised for corp, technician in corp and sales, so corp passes, sales
					// fails, and the delete is refused.
					deleteTechnician = false;
					for (int j = 0; j < authorizedDomains.length(); j++) {
						if (domainRole.get("DOMAIN_NAME").equals(authorizedDomains.get(j).toString())) {
							deleteTechnician = true;
							break;
						}
					}
					if (!deleteTechnician)
						break;
				}
			}
			else {
				// A technician with no delegated roles never enters the loop above, so the flag
				// stays false for a caller without the all-domains marker and the delete is
				// refused.
				deleteTechnician = true;
			}
			if (deleteTechnician) {
				result = TechnicianHandler.deleteTechnician(userId);
				// Sessions of the target user are invalidated whenever the delete was allowed,
				// whether or not it succeeded.
				SessionListener.invalidateUserSessions(userId);
			}
			else {
				status.put("errMsg", "rmp.admin.technicians.you_dont_have_privilege_to_delete_this_technician_account");
			}
			// The success message key is set only when the deletion succeeded.
			status.put("isSuccess", result);
			if (result) {
				status.put("msg", "rmp.admin.technicians.technician_account_successfully_deleted");
			}
			return status;
		}
		catch (Exception e) {
			LogWriter.general.severe("Error while deleting technician " + e);
			try {
				status.put("isSuccess", false);
				status.put("errMsg", getErrorMessage(e.getMessage()));
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			return status;
		}
	}

	/**
	 * Maps an exception message to a UI resource key; unrecognised messages give an empty string.
	 * message must not be null, because equals and contains are called on it. Both the "already
	 * exists" text and the AaaLogin insert-batch prefix map to the already-exists key.
	 */
	public static String getErrorMessage(String message) {
		String errorMessage = "";
		if (message.equals("ads.fw.delegation.technician_already_exists") || message.contains("already exists")) {
			errorMessage = "rmp.admin.technicians.technician_already_exists";
		}
		else if (message.equals("ads.fw.delegation.cannot_modify_logged_on_user")) {
			errorMessage = "rmp.admin.technicians.cant_change_the_role_to_logged_on_user";
		}
		else if (message.equals("ads.fw.delegation.cannot_delete_logged_on_user")) {
			errorMessage = "rmp.admin.technicians.cant_delete_logged_on_user";
		}
		else if (message.equals("no_such_user_matched")) {
			errorMessage = "rmp.errors.No_Such_User_Matched";
		}
		else if (message.startsWith("[AaaLogin] Batch entry 0 INSERT INTO AaaLogin (LOGIN_ID,USER_ID,NAME,DOMAINNAME) VALUES")) {
			errorMessage = "rmp.admin.technicians.technician_already_exists";
		}
		else if (message.equals("no_such_group_matched")) {
			errorMessage = "rmp.errors.No_Such_Group_Matched";
		}
		return errorMessage;
	}

	/**
	 * Works out the logged-in user's domain-to-role map, stores it in the session, and returns the
	 * action tree for the strongest role held: Admin first, then Operator, otherwise the role for
	 * the login's own domain. When the session lacks DOMAIN_NAME, the method tries the domainname
	 * attribute and then another valid session from SessionListener.
	 */
	public static JSONObject getActions(HttpSession session, HttpServletRequest request, HttpServletResponse response) {
		JSONObject roleActions = new JSONObject();
		String domainName = null;
		Long loginId = null;
		if (session.getAttribute("DOMAIN_NAME") == null) {
			if (session.getAttribute("domainname") == null) {
				session = SessionListener.getValidSession(request);
				if (session != null) {
					domainName = session.getAttribute("DOMAIN_NAME").toString();
				}
			}
			else {
				domainName = session.getAttribute("domainname").toString();
				loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			}
			if(session!=null)
			{
				// The id of the session actually used is sent back in the JSESSIONIDRMP cookie, so
				// that later requests carry it.
				Cookie myCookie = new Cookie("JSESSIONIDRMP", session.getId());
				response.addCookie(myCookie);
				LogWriter.general.info("getActions Changed the session id to valid one !!");
				// This also runs in the domainname branch, where the session is unchanged, so
				// LOGIN_ID replaces the ADMP_SESSION_LOGIN_ID value read just above.
				loginId = (Long) session.getAttribute("LOGIN_ID");
			}
		}
		else {
			domainName = session.getAttribute("DOMAIN_NAME").toString();
			loginId = (Long) session.getAttribute("LOGIN_ID");
		}
		if (GeneralUtil.isRMPIntegratedToADMP()) {
			// When GeneralUtil.isRMPIntegratedToADMP() is true, roles are always read for login id
			// 1, whatever the session holds.
			loginId = 1l;
		}
		JSONArray delegatedDomainRoles = TechnicianHandler.getDelegatedDomainRoles(loginId);
		List<Long> roleList = new ArrayList<Long>();
		Long loginDomainRole = new Long(0);
		try {
			if (GeneralUtil.isRMPIntegratedToADMP()) {
				JSONObject roleJSON = new JSONObject();
				roleJSON.put("ROLE_ID", 1);
				roleJSON.put("ROLE_NAME", "Super Admin");
				if (delegatedDomainRoles.length() == 0) {
					delegatedDomainRoles.put(roleJSON);
				}
				// In that mode the first role entry, or an added Super Admin entry with role id 1,
				// is relabelled to the all-domains key, which forces the all-domains branch below.
				delegatedDomainRoles.getJSONObject(0).put("DOMAIN_NAME", "ads.fw.delegation.all_domains");
			}
			// The all-domains branch is taken when the single stored role is the all-domains one,
			// or in integrated mode whenever any role exists.
			if ((delegatedDomainRoles.length() == 1 || (GeneralUtil.isRMPIntegratedToADMP() && delegatedDomainRoles.length() > 0)) && delegatedDomainRoles.getJSONObject(0).get("DOMAIN_NAME").equals("ads.fw.delegation.all_domains")) {
				JSONObject allDomainsRole = new JSONObject();
				ArrayList<Properties> domains = RMPDomainHandler.getRMPDomainDetails();
				JSONObject domainRole = delegatedDomainRoles.getJSONObject(0);
				// The one role is copied to the application's own authentication entry and to
				// every configured domain. roleList gets one copy per configured domain, so it
				// stays empty when no domain is configured.
				allDomainsRole.put("RecoveryManager Plus Authentication", domainRole.getLong("ROLE_ID"));
				loginDomainRole = domainRole.getLong("ROLE_ID");
				for (int i = 0; i < domains.size(); i++) {
					Properties domainDetails = domains.get(i);
					allDomainsRole.put((String) domainDetails.get("DOMAIN_NAME"), domainRole.getLong("ROLE_ID"));
					roleList.add(domainRole.getLong("ROLE_ID"));
				}
				session.setAttribute("allDomainsDelegated", true);
				session.setAttribute("userRoles", roleList);
				session.setAttribute("domainVsRoles", allDomainsRole);
			}
			else {
				JSONObject domainVsRoles = new JSONObject();
				for (int i = 0; i < delegatedDomainRoles.length(); i++) {
					JSONObject domainRole = delegatedDomainRoles.getJSONObject(i);
					roleList.add((Long) domainRole.get("ROLE_ID"));
					domainVsRoles.put(domainRole.get("DOMAIN_NAME").toString(), domainRole.getLong("ROLE_ID"));
					// The role for the session's own domain becomes loginDomainRole, the fallback
					// used when neither Admin nor Operator is held. With no matching domain it
					// stays 0.
					if (domainName.equals(domainRole.get("DOMAIN_NAME").toString())) {
						loginDomainRole = domainRole.getLong("ROLE_ID");
					}
				}
				session.setAttribute("allDomainsDelegated", false);
				session.setAttribute("userRoles", roleList);
				session.setAttribute("domainVsRoles", domainVsRoles);
			}
			// Admin beats Operator whatever domain each is held in, so a user who is Admin in any
			// single domain gets the Admin action tree.
			if (roleList.contains(RoleIds.Admin.id)) {
				roleActions = RoleHandler.getRoleActionsTree(RoleIds.Admin.id);
			}
			else if (roleList.contains(RoleIds.Operator.id)) {
				roleActions = RoleHandler.getRoleActionsTree(RoleIds.Operator.id);
			}
			else {
				roleActions = RoleHandler.getRoleActionsTree(loginDomainRole);
			}
			if (GeneralUtil.isRMPIntegratedToADMP()) {
				roleActions = modifyRoleId(roleActions);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return roleActions;
	}

	/*ADMP needs types id 1 for Tabs and type id 2 for subtabs*/
	public static JSONObject modifyRoleId(JSONObject roleActions) {
		// Re-keys the action tree to "1" for the Tabs action type and "2" for the SubTabs action
		// type, looking up each type's id by name. Other action types are dropped. If either array
		// is missing, the exception is caught and whatever was copied so far is returned.
		JSONObject roleActionsNew = new JSONObject();
		try {
			String tabsActionId = getActionId("Tabs");
			roleActionsNew.put("1", roleActions.getJSONArray(tabsActionId));
			String subtabsActionId = getActionId("SubTabs");
			roleActionsNew.put("2", roleActions.getJSONArray(subtabsActionId));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return roleActionsNew;
	}

	/**
	 * Returns the TYPE_ID of the named action type, or "1" when no row matches or the query fails.
	 */
	public static String getActionId(String typeName) {
		String tabActionId = "1";
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("adsactiontypes"));
			Criteria criteria = new Criteria(Column.getColumn("adsactiontypes", "TYPE_NAME"), typeName, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("adsactiontypes", "*"));
			DataObject dobj = CommonUtil.getPersistence().get(query);
			if (!dobj.isEmpty()) {
				Row row = dobj.getFirstRow("adsactiontypes");
				tabActionId = row.get("TYPE_ID").toString();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return tabActionId;
	}

	/**
	 * Reshapes every role into an id/value pair taken from ROLE_ID and ROLE_NAME.
	 */
	public static JSONArray getAllRoles() throws JSONException {
		JSONArray allRoles = RoleHandler.getAllRoles();
		JSONArray roles = new JSONArray();
		for (int i = 0; i < allRoles.length(); i++) {
			JSONObject role = new JSONObject();
			JSONObject roleDetails = allRoles.getJSONObject(i);
			role.put("id", roleDetails.get("ROLE_ID"));
			role.put("value", roleDetails.get("ROLE_NAME"));
			roles.put(role);
		}
		return roles;
	}

	/**
	 * True only when an action with this URL and the domain-actions type id exists and the role
	 * has a mapping row for that action. A missing action, a missing mapping or any error gives
	 * false. In integrated mode the type id is looked up by the name "Domain Actions" instead of
	 * the default 3.
	 */
	public static boolean isDisplayDomain(Long roleId, String urlPath) {

		try {
			DataObject dobj = ADSAuthHandler.getActionsDO();
			Long domainActions = 3l;
			if (GeneralUtil.isRMPIntegratedToADMP()) {
				domainActions = Long.parseLong(getActionId("Domain Actions"));
			}
			Criteria criteria = new Criteria(Column.getColumn("ADSActions", "ACTION_URL"), urlPath, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("ADSActions", "ACTION_TYPE_ID"), domainActions, QueryConstants.EQUAL);
			Row action = dobj.getRow("ADSActions", criteria);
			if (action == null) {
				return false;
			}
			Long actionId = (Long) action.get("ACTION_ID");
			DataObject roledobj = ADSAuthHandler.getRoleVsActionsDO();
			Criteria roleCriteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, QueryConstants.EQUAL);
			Criteria actionCriteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ACTION_ID"), actionId, QueryConstants.EQUAL);
			Row role = roledobj.getRow("ADSRoleVsActions", roleCriteria.and(actionCriteria));
			if (role == null) {
				return false;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Reads the role for a domain from session attributes that getActions set earlier. When all
	 * domains are delegated, the role stored under the application's own authentication entry is
	 * returned for any domain name. A null request, no valid session or an unmapped domain gives
	 * 0.
	 */
	public static Long getRoleIdByDomainName(String domainName, HttpServletRequest req) throws JSONException {

		JSONObject domainVsRoles = new JSONObject();
		Boolean allDomainsDelegated = false;
		HttpSession session = null;
		Long roleId = new Long(0);
		if (req != null) {
			session = req.getSession();
			// If the request's session lacks domainVsRoles, another valid session is looked up
			// through SessionListener.
			if (session.getAttribute("domainVsRoles") == null) {
				session = SessionListener.getValidSession(req);
			}
		}
		if (session != null) {
			domainVsRoles = (JSONObject) session.getAttribute("domainVsRoles");
			allDomainsDelegated = (Boolean) session.getAttribute("allDomainsDelegated");
		}
		if (domainVsRoles.has(domainName) || allDomainsDelegated) {
			if (allDomainsDelegated) {
				roleId = (Long) domainVsRoles.get("RecoveryManager Plus Authentication");
			}
			else {
				roleId = (Long) domainVsRoles.get(domainName);
			}
		}
		return roleId;
	}

	/**
	 * Builds the list of domains where the caller holds the Admin role, always starting with the
	 * application's own authentication entry. When Admin covers every configured domain, the list
	 * collapses to the single all-domains marker, which deleteTechnician checks at index 0.
	 */
	public static JSONArray getAuthorizedDomains(HttpServletRequest request, HttpServletResponse response) {
		JSONArray authorizedDomains = new JSONArray();
		authorizedDomains.put("RecoveryManager Plus Authentication");
		HttpSession session = request.getSession();

		try {
			if (session.getAttribute("domainVsRoles") == null) {
				session = SessionListener.getValidSession(request);
				if (session == null) {
					LogWriter.general.info("getAuthorizedDomains Get session failed !!");
					// With no valid session, only the authentication entry is returned, so the
					// caller counts as authorised for no directory domain.
					return authorizedDomains;
				}
				Cookie myCookie = new Cookie("JSESSIONIDRMP", session.getId());
				response.addCookie(myCookie);
				LogWriter.general.info("getAuthorizedDomains Changed the session id to valid one !!");
			}
			JSONObject domainVsRoles = (JSONObject) session.getAttribute("domainVsRoles");
			ArrayList<Properties> domainDetails = RMPDomainHandler.getRMPDomainDetails();
			for (int i = 0; i < domainDetails.size(); i++) {
				String domainName = domainDetails.get(i).getProperty("DOMAIN_NAME");
				if (domainVsRoles.has(domainName) && ((Long) domainVsRoles.get(domainName)).compareTo(RoleIds.Admin.id) == 0) {
					authorizedDomains.put(domainName);
				}
			}
			// The subtraction discounts the authentication entry added first. Example: three
			// configured domains, all held as Admin, give a length of 4, and 4 - 1 equals 3, so
			// the marker replaces the list.
			if (authorizedDomains.length() - 1 == domainDetails.size()) {
				authorizedDomains = new JSONArray();
				authorizedDomains.put("ads.fw.delegation.all_domains");
			}
			else if (domainVsRoles.length() == 1 && domainVsRoles.has("RecoveryManager Plus Authentication") && ((Long) domainVsRoles.get("RecoveryManager Plus Authentication")).compareTo(RoleIds.Admin.id) == 0) {
				authorizedDomains = new JSONArray();
				authorizedDomains.put("ads.fw.delegation.all_domains");
				if (domainDetails.size() > 0) {
					RMPADAuthentication adAuthenticate = new RMPADAuthentication();
					adAuthenticate.setRoles(session, session.getAttribute("DOMAIN_NAME").toString(), (Long) session.getAttribute("LOGIN_ID"));
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return authorizedDomains;
	}

	/**
	 * Reduces a map of roles to one entry under the application's own authentication domain. Admin
	 * is chosen if any value equals the Admin id, else Operator if any value equals that id, else
	 * Auditor.
	 */
	public static JSONObject getRMPRole(HashMap roleIds) {
		Long rmpRoleId = RoleIds.Auditor.id;
		if (roleIds.containsValue(RoleIds.Admin.id)) {
			rmpRoleId = RoleIds.Admin.id;
		}
		else if (roleIds.containsValue(RoleIds.Operator.id)) {
			rmpRoleId = RoleIds.Operator.id;
		}

		JSONObject rmpRole = new JSONObject();
		try {
			rmpRole.put("DOMAIN_NAME", "RecoveryManager Plus Authentication");
			rmpRole.put("ROLE_ID", rmpRoleId);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return rmpRole;
	}

	/**
	 * Linear search of technician entries by USER_ID, compared by value. Returns null when nothing
	 * matches or when an entry lacks USER_ID.
	 */
	public static JSONObject getTechnicianDetails(JSONArray technicians, Long userId) {
		try {
			for (int i = 0; i < technicians.length(); i++) {
				JSONObject technician = technicians.getJSONObject(i);
				Long techUserId = technician.getLong("USER_ID");
				if (techUserId.compareTo(userId) == 0) {
					return technician;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Same search keyed by GROUP_ID. Returns null when nothing matches or when an entry lacks
	 * GROUP_ID.
	 */
	public static JSONObject getTechnicianGroupDetails(JSONArray technicians, Long groupId) {
		try {
			for (int i = 0; i < technicians.length(); i++) {
				JSONObject technician = technicians.getJSONObject(i);
				Long techUserId = technician.getLong("GROUP_ID");
				if (techUserId.compareTo(groupId) == 0) {
					return technician;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads NAME and DOMAINNAME of every AaaLogin row through a raw RelationalAPI query. The two
	 * arrays returned are parallel, so index i of each describes the same login. Names are
	 * lower-cased and domains are kept as stored. Returns null on failure.
	 */
	public static JSONObject getTechnicianDetailsDO() {
		Connection connection = null;
		DataSet dataSet = null;
		try {
			JSONObject technicians = new JSONObject();
			JSONArray userNames = new JSONArray();
			JSONArray domains = new JSONArray();

			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
			while (dataSet.next()) {
				// Column indexes are 1-based and follow the order in which the select columns were
				// added.
				userNames.put(dataSet.getAsString(1).toLowerCase());
				domains.put(dataSet.getAsString(2));
			}
			technicians.put("userNames", userNames);
			technicians.put("domains", domains);
			return technicians;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// The data set and connection are closed on both the success and the failure path,
			// including after the early return.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return null;
	}
}
