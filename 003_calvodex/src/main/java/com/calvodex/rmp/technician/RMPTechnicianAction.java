/*
 * Serves a JSON endpoint for managing technicians, which are users and groups given roles per
 * domain. The endpoint dispatches on the "operation" field of a URL-encoded JSON request
 * parameter. Read operations either query the per-domain object tables through the persistence
 * layer or fetch lists from RMPTechnicianHandler, then page them and print JSON. Write operations
 * create, modify, delete, enable or disable technicians through the same handler and record an
 * audit entry through RMPAuditHandler for each success. Several operations compare candidate login
 * ids with the LOGIN_ID held in the HTTP session, to refuse some changes to the signed-in account
 * or to a group it belongs to.
 */
package com.calvodex.rmp.technician;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.delegation.TechnicianHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADException;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.me.util.QueryUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.constants.RoleIds;
import com.calvodex.rmp.errors.RMPErrorId;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.LdapUtil;
import com.calvodex.rmp.util.RMPAuditHandler;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Struts action with no fields, so nothing is kept between requests except what the session and
 * the handlers' stores hold.
 */
public class RMPTechnicianAction extends Action {
	/**
	 * Parses "req" once, sets a JSON content type and then branches on the operation. Each handled
	 * branch prints its JSON and returns null, so Struts does no forward. An unknown operation
	 * prints nothing. Any exception not caught inside a branch reaches the final catch, which only
	 * logs it. The client then receives whatever had already been printed, which is often nothing.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			// The whole request arrives URL-encoded in one parameter and is decoded as UTF-8
			// before JSON parsing.
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			String operation = (String) inputJSONObject.get("operation");
			response.setContentType("application/json;charset=utf-8");
			PrintWriter out = response.getWriter();
			
			if ("getDomainObjects".equals(operation)) {
				JSONArray domainUsers = new JSONArray();
				JSONArray domainGroups = new JSONArray();
				JSONArray domainObjects = new JSONArray();
				Long queryObjectId = new Long(0);
				String queryObjectType = inputJSONObject.get("objectType").toString();
				// The (int) casts need the parsed JSON values to be Integer objects. Any other
				// number type throws, and the outer catch then ends the request.
				int rangeStart = (int) inputJSONObject.get("rangeStart");
				int objectLimit = (int) inputJSONObject.get("objectLimit");
				Long selectedDomainId = inputJSONObject.getLong("selectedDomainId");
				String searchText = GeneralUtil.replaceChar(inputJSONObject, "searchText");
				searchText = URLDecoder.decode(searchText, "utf-8");
				// queryObjectId is the mask value of the named ObjectType. It is used both as the
				// OBJECT_TYPE filter below and as the type passed to getObjectCount.
				queryObjectId = ObjectType.parse(queryObjectType).maskValue;
				try {
					// Each domain has its own table, whose name ends in the domain id, so
					// selectedDomainId picks the table that is read.
					SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPObjCurrentInfo_" + selectedDomainId));
					query.addSelectColumn(Column.getColumn("RMPObjCurrentInfo_" + selectedDomainId, "*"));
					Criteria criteria = new Criteria(Column.getColumn("RMPObjCurrentInfo_" + selectedDomainId, "OBJECT_TYPE"), queryObjectId, 0);
					// Applies a bitwise AND of SYNC_STATUS with the IsDeleted mask. The next line
					// compares the result with 0, which filters rows on whether the deleted flag
					// is set.
					Column isDeleted = Column.createFunction("AND_OPERATOR",new Object[]{ Column.getColumn("RMPObjCurrentInfo_" + selectedDomainId, "SYNC_STATUS"),RMPCommonFlags.IsDeleted.maskValue});
		            isDeleted.setType(4);
		            criteria = criteria.and(new Criteria(isDeleted, 0, 0));   
				    // The search criteria are added only for non-empty text. searchText is
				    // reassigned to its escaped form, and that escaped text is also what
				    // getObjectCount receives further down.
				    if(!searchText.equals("")) {
				    	searchText = QueryUtil.mickeyCriteriaEscape(searchText);
				    	Criteria searchCriteria = new Criteria(Column.getColumn("RMPObjCurrentInfo_" + selectedDomainId, "OBJECT_NAME"), searchText, 12 ,false);
				    	searchCriteria = searchCriteria.or(Column.getColumn("RMPObjCurrentInfo_" + selectedDomainId, "OBJECT_NAME"), searchText, 10 ,false);
					    query.setCriteria((criteria.and(searchCriteria)));
				    }
				    else {
				    	query.setCriteria(criteria);
				    }
					// rangeStart is a 1-based page number. For example, page 3 with objectLimit 25
					// gives (3 - 1) * 25 + 1 = 51, so the page holds rows 51 to 75, and page 1
					// starts at 1.
					query.setRange(new Range(((rangeStart - 1) * objectLimit) + 1, objectLimit));
					// Sorting by OBJECT_GUID fixes the order from which each page's range is cut.
					query.addSortColumn(new SortColumn(Column.getColumn("RMPObjCurrentInfo_" + selectedDomainId, "OBJECT_GUID"), true));
					DataObject obj = CommonUtil.getPersistence().get(query);
					Iterator objectList = obj.getRows("RMPObjCurrentInfo_" + selectedDomainId);
					while (objectList.hasNext()) {
						Row object = (Row) objectList.next();
						JSONObject objectDetails = new JSONObject();
						Long objectType = (Long) object.get("OBJECT_TYPE");
						objectDetails.put("OBJECT_TYPE", objectType);
						objectDetails.put("OBJECT_NAME", object.get("OBJECT_NAME").toString());
					    // OU_NAME is not stored. It is derived from OBJECT_DN as the parent's
					    // canonical name.
					    objectDetails.put("OU_NAME", LdapUtil.getParentCanonical(object.get("OBJECT_DN").toString()));
						objectDetails.put("OBJECT_GUID", object.get("OBJECT_GUID").toString());
						// Rows are split into USER and GROUP lists by mask value. A row of any
						// other type goes into neither list.
						if (objectType.equals(ObjectType.User.maskValue))
							domainUsers.put(objectDetails);
						else if (objectType.equals(ObjectType.Group.maskValue))
							domainGroups.put(objectDetails);
					}
					JSONObject objectDetails = new JSONObject();
					objectDetails.put("USER", domainUsers);
					objectDetails.put("GROUP", domainGroups);
					// COUNT is the handler's total for the same domain, type and search. It is not
					// the size of this page, which lets the client work out how many pages exist.
					int objectCount = RMPTechnicianHandler.getObjectCount(selectedDomainId, queryObjectId, searchText);
					objectDetails.put("COUNT", objectCount);
					domainObjects.put(objectDetails);
				} catch (Exception e) {
					// On any failure the reply keeps the same shape, with empty lists and COUNT 0,
					// so the client can still parse it. The error is only logged.
					JSONObject objectDetails = new JSONObject();
					objectDetails.put("USER", domainUsers);
					objectDetails.put("GROUP", domainGroups);
					objectDetails.put("COUNT", 0);
					domainObjects.put(objectDetails);
					LogWriter.general.severe("Technician action - Fetching domain objects " + e);
				}
				out.println(domainObjects.toString());
				return null;
			} else if ("getObjectDetails".equals(operation)) {
				// The selected ids are passed to the handler together with the page, the search
				// text and the object types 1 and 8. The handler's list is returned under USER
				// inside a one-element array.
				JSONArray selectedObjList = (JSONArray) inputJSONObject.get("objectIds");
				JSONArray userList = new JSONArray();
				Long selectedDomainId = inputJSONObject.getLong("selectedDomainId");
				int rangeStart = (int) inputJSONObject.get("rangeStart");
				int objectLimit = (int) inputJSONObject.get("objectLimit");
				String searchText = URLDecoder.decode(GeneralUtil.replaceChar(inputJSONObject,"searchText"),"utf-8");
				ArrayList<Long> objectTypes = new ArrayList<Long>();
				objectTypes.add(1L);
				objectTypes.add(8L);
				userList = RMPTechnicianHandler.getObjectDetails(selectedDomainId,selectedObjList, rangeStart, objectLimit, objectTypes, searchText);
                JSONObject objectDetails = new JSONObject();
				objectDetails.put("USER", userList);
				JSONArray domainObjects = new JSONArray();
				domainObjects.put(objectDetails);
				out.println(domainObjects.toString());
				return null;
			} else if ("editTechnician".equals(operation)) {
				// editTechnician changes nothing. It only looks up the technician and reports in
				// status whether the caller may go on to edit it.
				String objectType = inputJSONObject.getString("objectType");
				JSONObject status = new JSONObject();
				JSONObject technician = new JSONObject();
				if (objectType.equalsIgnoreCase("user")) {
					Long userId = inputJSONObject.getLong("objectId");
					JSONArray technicians = TechnicianHandler.getTechnicians();
					// Looks up the user id in the full technician list. A null result means no
					// such technician, and the check at the next line reports that.
					technician = RMPTechnicianHandler.getTechnicianDetails(technicians, userId);
					if (technician == null) {
						status.put("isSuccess", false);
						status.put("errMsg", "rmp.admin.technicians.technician_account_does_not_exist");
					} else {
						String userName = URLDecoder.decode( GeneralUtil.replaceChar(technician, "NAME") , "utf-8");
						String domainName = technician.get("DOMAIN_NAME").toString();
						HttpSession session = request.getSession();
						// The account named "admin" in the local authentication domain is
						// protected. This check runs before the signed-in-account check.
						if (userName.equals("admin") && domainName.equals("RecoveryManager Plus Authentication")) { 
							status.put("isSuccess", false);
							status.put("errMsg", "rmp.admin.technicians.default_admin_account_cannot_be_modified");
						} else if(RMPTechnicianHandler.getLoginIdsForUserIds(new ArrayList<Long>(Arrays.asList(userId))).contains((Long) session.getAttribute("LOGIN_ID"))) {
							status.put("isSuccess", false);
							status.put("errMsg", "rmp.admin.technicians.cant_change_the_role_to_logged_on_user");
						}
						else {
							status.put("isSuccess", true);
						}
					}
				} else if (objectType.equalsIgnoreCase("group")) {
					Long groupId = inputJSONObject.getLong("objectId");
					// Group technicians are fetched by passing null where getTechnicians receives
					// the filtering JSON, and the group is then found by id.
					JSONArray technicians = RMPTechnicianHandler.getTechnicianGroups(null);
					technician = RMPTechnicianHandler.getTechnicianGroupDetails(technicians, groupId);
					if (technician == null) {
						status.put("isSuccess", false);
						status.put("errMsg", "rmp.admin.technicians.technician_account_does_not_exist");
					} else {
						String userName = URLDecoder.decode( GeneralUtil.replaceChar(technician, "NAME") , "utf-8");
						String domainName = technician.get("DOMAIN_NAME").toString();
						HttpSession session = request.getSession();
						// The login ids of the group's members are fetched before the checks. A
						// group containing the signed-in login is refused, in the same way as
						// editing oneself.
						ArrayList<Long> loginIdsOfGroupUser = RMPTechnicianHandler.getLoginIdsForGroupId(groupId, domainName);
						if (userName.equals("admin") && domainName.equals("RecoveryManager Plus Authentication")) { 
							status.put("isSuccess", false);
							status.put("errMsg", "rmp.admin.technicians.default_admin_account_cannot_be_modified");
						} else if(loginIdsOfGroupUser.contains((Long) session.getAttribute("LOGIN_ID"))){
							status.put("isSuccess", false);
							status.put("errMsg", "rmp.admin.technicians.cant_change_the_role_to_logged_on_user");
						} else {
							status.put("isSuccess", true);
						}
					}
				}
				JSONArray technicianDetails = new JSONArray();
				JSONObject technicianDetail = new JSONObject();
				// When no technician was found, technician is null, and org.json drops a null
				// value on put, so the reply has no technicianDetails key. If objectType is
				// neither user nor group, both technician and status stay empty objects.
				technicianDetail.put("technicianDetails", technician);
				technicianDetail.put("authorizedDomains", RMPTechnicianHandler.getAuthorizedDomains(request, response));
				technicianDetail.put("status", status);
				technicianDetails.put(technicianDetail);
				out.println(technicianDetails.toString());
				return null;
			} else if ("getTechnicians".equals(operation)) {
				JSONObject fullDetailsOfTechnicians = new JSONObject();
				int techniciansCount = 0;
				JSONArray techniciansDetails = new JSONArray();
				String searchCriteria = inputJSONObject.getString("searchCriteria");
				String typeFilter = inputJSONObject.getString("typeFilter");
				String domainFilter = inputJSONObject.getString("domainFilter");			
				String viewType = inputJSONObject.getString("viewType");			
				// pageNumber is zero-based with a fixed page size of 10. For example, pageNumber 2
				// gives startIndex 20. endIndex stays -1 until a paging branch sets it.
				int pageNumber = inputJSONObject.getInt("pageNumber");
				int startIndex = pageNumber * 10;
				int endIndex = -1;
				JSONObject filteringJSON = new JSONObject();
				filteringJSON.put("searchCriteria",searchCriteria);
				filteringJSON.put("typeFilter",typeFilter);
				filteringJSON.put("domainFilter",domainFilter);
				// In groupView the list is a "Direct Users" entry holding individual technicians,
				// followed by one entry per mapped group. Paging treats these as one sequence:
				// direct users first, then group entries. techniciansCount is the number of direct
				// users plus the number of group entries.
				if(viewType.equalsIgnoreCase("groupView")){
					JSONArray techniciansWithGroupUsers = RMPTechnicianHandler.getTechnicians(filteringJSON);
							
					JSONArray directTechnicians = new JSONArray();
					JSONArray mappedGroupData = new JSONArray();
					// A typeFilter of "Group" skips direct users and "User" skips groups. Any
					// other value, compared ignoring case, includes both.
					if(!filteringJSON.getString("typeFilter").equalsIgnoreCase("Group")){
						directTechnicians = RMPTechnicianHandler.getDirectUserTechnicians(techniciansWithGroupUsers);
						JSONObject techniciansDetail = new JSONObject();
						techniciansDetail.put("techincianGroupedName", "Direct Users");
						techniciansDetail.put("techniciansCount", directTechnicians.length());
						techniciansDetail.put("technicians", directTechnicians);
						techniciansDetail.put("authorizedDomains",RMPTechnicianHandler.getAuthorizedDomains(request, response));
						techniciansDetail.put("status", "ACTIVE");
						techniciansDetails.put(techniciansDetail);
						techniciansCount+=directTechnicians.length();
					}
					if(!filteringJSON.getString("typeFilter").equalsIgnoreCase("User")){
						mappedGroupData = RMPTechnicianHandler.getMappedTechniciansWithGroups(filteringJSON);	
						for(int individualMappedGroupData = 0 ; individualMappedGroupData < mappedGroupData.length(); individualMappedGroupData++){
							techniciansDetails.put(mappedGroupData.getJSONObject(individualMappedGroupData));
						}
						techniciansCount+=mappedGroupData.length();
					}
					JSONArray truncatedTechnicianArray = new JSONArray();
					// Case one: the whole page falls inside the direct users. With 25 direct users
					// and pageNumber 1, startIndex is 10 and 19 < 25, so users 10 to 19 inclusive
					// are returned.
					if(startIndex+9 < directTechnicians.length()){
						try{
							JSONArray tempArray = new JSONArray();
							endIndex = startIndex + 9;
							for(int eachTech = startIndex; eachTech <= endIndex; eachTech++){
								truncatedTechnicianArray.put(directTechnicians.getJSONObject(eachTech));
							}
							// Index 0 is the Direct Users entry here, because a non-empty
							// directTechnicians means typeFilter was not "Group". The reply keeps
							// only that entry, trimmed to the page, and drops every group entry.
							techniciansDetails.getJSONObject(0).put("technicians", truncatedTechnicianArray);
							techniciansDetails.getJSONObject(0).put("techniciansCount", truncatedTechnicianArray.length());
							tempArray.put(techniciansDetails.getJSONObject(0));
							techniciansDetails = tempArray;
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}
					else if(startIndex >= directTechnicians.length()){
						try{
							startIndex = startIndex - directTechnicians.length();
							// endIndex is exclusive here, so a full page ends at startIndex + 10
							if(startIndex+9<mappedGroupData.length())
								endIndex = startIndex + 10;
							else
								endIndex = mappedGroupData.length(); 
							for(int each = startIndex; each<endIndex; each++){
								truncatedTechnicianArray.put(mappedGroupData.getJSONObject(each));
							}
							// In this case the reply is the bare list of group entries, with no
							// Direct Users wrapper.
							techniciansDetails = truncatedTechnicianArray;
							
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}
					else{
						try{
							JSONArray tempArray = new JSONArray();
							for(int eachTech = startIndex; eachTech < directTechnicians.length(); eachTech++){
								truncatedTechnicianArray.put(directTechnicians.getJSONObject(eachTech));
							}
							techniciansDetails.getJSONObject(0).put("technicians", truncatedTechnicianArray);
							techniciansDetails.getJSONObject(0).put("techniciansCount", truncatedTechnicianArray.length());
							tempArray.put(techniciansDetails.getJSONObject(0));
							int remainingTechniciansToBeNeeded = 10 - (directTechnicians.length() - startIndex); 
							for(int each = 0; each<remainingTechniciansToBeNeeded; each++){
								// Stops early when the group entries run out before the page is
								// full.
								if(mappedGroupData.length() == each)
									break;
								tempArray.put(mappedGroupData.getJSONObject(each));
							}
							techniciansDetails = tempArray;
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}
				}
				else{
					// The flat view puts technician users and then technician groups into one
					// array, inside a single wrapper entry, and pages that array.
					JSONArray technicianAll = new JSONArray();
					if(!filteringJSON.getString("typeFilter").equalsIgnoreCase("Group")){
						JSONArray technicianUsers = RMPTechnicianHandler.getTechnicians(filteringJSON);
						for(int individualTechnicianUser = 0 ; individualTechnicianUser < technicianUsers.length(); individualTechnicianUser++){
							technicianAll.put(technicianUsers.getJSONObject(individualTechnicianUser));
						}
					}
					if(!filteringJSON.getString("typeFilter").equalsIgnoreCase("User")){
						JSONArray technicianGroups = RMPTechnicianHandler.getTechnicianGroups(filteringJSON);
						for(int individualTechnicianGroup = 0; individualTechnicianGroup < technicianGroups.length(); individualTechnicianGroup++){
							technicianAll.put(technicianGroups.getJSONObject(individualTechnicianGroup));
						}
					}		
					JSONObject techniciansGroupDetail = new JSONObject();
					techniciansGroupDetail.put("technicians", technicianAll);
					techniciansGroupDetail.put("authorizedDomains",RMPTechnicianHandler.getAuthorizedDomains(request, response));
					techniciansDetails.put(techniciansGroupDetail);
					techniciansCount+= technicianAll.length();
					// endIndex is inclusive here. For example, with 23 technicians and pageNumber
					// 2, startIndex 20 and 29 is not below 23, so items 20 to 22 are returned. A
					// startIndex at or past the count leaves the page empty.
					if(startIndex+9 < techniciansCount)
						endIndex = startIndex + 9;
					else
						endIndex = techniciansCount-1;
					JSONArray truncatedTechnicanArray = new JSONArray();
					for(int each = startIndex; each <= endIndex; each++){
						truncatedTechnicanArray.put(technicianAll.getJSONObject(each));
					}
					techniciansDetails.getJSONObject(0).put("technicians", truncatedTechnicanArray);
					LogWriter.general.info("sec:" + truncatedTechnicanArray);
				}
				
				// fullCountOfTechnicians is the total before paging, so the client can work out
				// the page count.
				fullDetailsOfTechnicians.put("fullCountOfTechnicians", techniciansCount);
				fullDetailsOfTechnicians.put("fullDetailsOfTechnicians", techniciansDetails);
				out.println(fullDetailsOfTechnicians.toString());
				return null;
			} else if ("getUsers".equals(operation)) {
				// getUsers expands the given group GUIDs into user details in four steps: it reads
				// link rows for those groups, collects the back-link GUIDs, converts them through
				// the handler, and fetches details for type 1 only.
				JSONArray groupGuids = inputJSONObject.getJSONArray("objectIds");
				int rangeStart = (int) inputJSONObject.get("rangeStart");
				int objectLimit = (int) inputJSONObject.get("objectLimit");
				Long selectedDomainId = inputJSONObject.getLong("selectedDomainId");
				String searchText = GeneralUtil.replaceChar(inputJSONObject, "searchText");
				searchText = URLDecoder.decode(searchText, "utf-8");
				SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPRangedAttributesNew_" + selectedDomainId));
				query.addSelectColumn(Column.getColumn("RMPRangedAttributesNew_" + selectedDomainId, "*"));
				// Keeps link rows with fixed FORWARD_LINK_ID and LINKS_TYPE values. They are
				// joined to the current-info table so that the link's front GUID can be matched
				// against the group GUIDs supplied in objectIds.
				Criteria criteria = new Criteria(Column.getColumn("RMPRangedAttributesNew_" + selectedDomainId, "FORWARD_LINK_ID"), 74, 0);
				criteria = criteria.and(Column.getColumn("RMPRangedAttributesNew_" + selectedDomainId, "LINKS_TYPE"), 0, 0);
				Criteria joinCriteria = new Criteria(Column.getColumn("RMPRangedAttributesNew_" + selectedDomainId, "FRONTLINK_OBJECT_GUID"), Column.getColumn("RMPObjCurrentInfo_" + selectedDomainId, "CURRENTINFO_ID"), 0);
				Join join = new Join("RMPRangedAttributesNew_" + selectedDomainId, "RMPObjCurrentInfo_" + selectedDomainId, joinCriteria, 2);
				query.addJoin(join);
				Criteria groupCriteria = new Criteria(Column.getColumn("RMPObjCurrentInfo_" + selectedDomainId, "OBJECT_GUID"), JSONArrayUtil.toStringArray(groupGuids), 8);
                query.setCriteria(criteria.and(groupCriteria));
                DataObject obj = CommonUtil.getPersistence().get(query);
				Iterator objects = obj.getRows("RMPRangedAttributesNew_" + selectedDomainId);
				JSONArray objectList = new JSONArray();
				while (objects.hasNext()) {
					Row object = (Row) objects.next();
					// Each matched link row contributes its BACKLINK_OBJECT_GUID. Duplicates are
					// not removed here.
					objectList.put(object.get("BACKLINK_OBJECT_GUID"));
				}
				JSONArray objectGUIDlist = RMPTechnicianHandler.getObjectGUIDsWithUVHvalues(objectList, selectedDomainId);
				ArrayList<Long> objectTypes = new ArrayList<Long>();
				objectTypes.add(1L);
                // Paging and search are applied by getObjectDetails. The link query above reads
                // every matching row.
                JSONArray userList = RMPTechnicianHandler.getObjectDetails(selectedDomainId, objectGUIDlist, rangeStart, objectLimit, objectTypes, searchText);
				JSONObject objectDetails = new JSONObject();
				objectDetails.put("USER", userList);
				JSONArray userDetails = new JSONArray();
				userDetails.put(objectDetails);
				out.println(userDetails.toString());
				return null;
			} else if ("getTechnicianAuditReports".equals(operation)) {
				int rangeStart = (int) inputJSONObject.get("rangeStart");
				int objectLimit = (int) inputJSONObject.get("objectLimit");
				JSONArray reports = new JSONArray();
				// Builds objectLimit rows numbered from rangeStart itself, not from a 1-based
				// page. For example, rangeStart 0 and objectLimit 3 give tech_0 to tech_2, all
				// with the same TIME and STATUS.
				for(int i = rangeStart; i < rangeStart + objectLimit; i++){
					JSONObject objectDetails = new JSONObject();
				    objectDetails.put("NAME", "tech_" + i);
				    objectDetails.put("OPERATIONS", "operation_" + i);
				    objectDetails.put("DOMAIN_NAME", "dn_" + i);
					objectDetails.put("TIME", "12:00:00");
					objectDetails.put("STATUS", "Success");
					reports.put(objectDetails);
				}
				JSONArray auditReports = new JSONArray();
				JSONObject report = new JSONObject();
				// COUNT is the constant 109 for every range requested.
				report.put("COUNT", 109);
				report.put("REPORTS", reports);
				auditReports.put(report);
				out.println(auditReports.toString());
				return null;
			} else if ("createTechnicians".equals(operation)) {
				// One technicianDetails object is shared by the whole batch. DELEGATED_DOMAINS is
				// set once, and LOGIN_NAME is overwritten for each user entry before
				// createTechnician reads it.
				boolean isDomainUser = Boolean.valueOf( inputJSONObject.getBoolean("isDomainUser") );
				JSONObject technicianDetails = new JSONObject();
				Long roleId = inputJSONObject.getLong("roleId");
				Properties domainDetails = new Properties();
				Long domainId = new Long(0);
				ArrayList attributeList = new ArrayList();
				JSONArray technicianStatus = new JSONArray();
				// sAMAccountName gives a user's login name, and cn gives a group's name for
				// comparison with the stored record.
				attributeList.add("sAMAccountName");
				attributeList.add("cn");
				JSONArray delegatedDomains = RMPTechnicianHandler.getAuthorizedDomains(request, response);
				technicianDetails.put("DELEGATED_DOMAINS", delegatedDomains);
				if (isDomainUser) {
					domainId = inputJSONObject.getLong("domainId");
					domainDetails = RMPDomainHandler.getDomainDetailsById(domainId);	
					JSONArray technicianGuids = inputJSONObject.getJSONArray("technicianIds");
					JSONArray technicianNames = inputJSONObject.getJSONArray("technicianNames");
					JSONArray technincianTypes = inputJSONObject.getJSONArray("technicianTypes");
					// technicianIds, technicianNames and technicianTypes are parallel arrays read
					// at the same index i. The names are used only to label failure statuses. An
					// empty id list produces an empty status array.
					if(technicianGuids.length() > 0){
						
						for (int i = 0; i < technicianGuids.length(); i++) {
							JSONObject auditObj = new JSONObject();
							JSONArray auditParameters = new JSONArray();
							JSONObject status = new JSONObject();
							if(technincianTypes.get(i).toString().equalsIgnoreCase("User")){
								try{
									Properties userProperties = ADSNativeHandler.getObjectFromGUID(domainDetails, technicianGuids.get(i).toString() , attributeList);
									// The login name is the first value of the directory's
									// sAMAccountName, not the name sent by the client.
									technicianDetails.put("LOGIN_NAME", ((ArrayList) userProperties.get("sAMAccountName")).get(0).toString());
                                    // If the login already exists through group login in AaaLogin,
                                    // its delegated roles and its login-to-group mapping are
                                    // removed before createTechnician runs.
                                    JSONObject isTechnicianExistingByGroupLogin = RMPTechnicianHandler.isTechnicianExistingByGroupLogin(domainDetails.getProperty("DOMAIN_NAME"), technicianDetails.getString("LOGIN_NAME"), "AaaLogin");
									if (isTechnicianExistingByGroupLogin.getBoolean("isExisting")) {
										TechnicianHandler.removeDelegatedRoles(isTechnicianExistingByGroupLogin.getLong("USER_ID"));
										RMPTechnicianHandler.removeEntryFromLoginIDvsRMPgroupMapping(isTechnicianExistingByGroupLogin.getLong("LOGIN_ID"));
									}
									status = RMPTechnicianHandler.createTechnician(domainDetails, isDomainUser, technicianDetails, roleId, i);
									if(status.getBoolean("isSuccess")){
										// The audit parameters map the chosen role to the
										// configured domains. AUDIT_PARAMS is set only when that
										// mapping is non-empty.
										auditParameters = RMPAuditHandler.mapRolesWithDomains(roleId, RMPDomainHandler.getRMPDomainDetails());
										auditObj.put("LOGIN_ID", AuthUtil.getUserCredential().getLoginId());
					        			auditObj.put("AUDIT_ACTION_ID",RMPAuditHandler.TECHNICIAN_CREATED);
					        			auditObj.put("MANAGED_ON",technicianDetails.getString("LOGIN_NAME") + " (" + domainDetails.getProperty("DOMAIN_NAME") + ")");
					        			auditObj.put("CATEGORY_ID",RMPAuditHandler.RMP_TECHNICIAN);
					        			if(auditParameters.length() > 0)
					        				auditObj.put("AUDIT_PARAMS",auditParameters);
					        			RMPAuditHandler.fillAuditDetails(auditObj, true);
									}
                                
								} catch (ADSADException ex) {
									String errMsg = ex.getExceptionMsg();
									boolean createNextTechnician = true;
									// A generic authentication problem is reported as
									// no_such_user_matched. The three listed directory failures
									// stop the batch instead of failing only this entry.
									if (errMsg.contains("some_authentication_problem")) {
										errMsg = "no_such_user_matched";
									}
									else if(errMsg.contains("servers_not_operational") || errMsg.contains("invalid_user_pwd") || errMsg.contains("user/system.no_adminprivilege")){
										createNextTechnician = false;
										
									}
									Long statusId = RMPErrorId.getStatusIdFromErrorMessage(errMsg, ex.getExceptionCode());
									// When the batch stops, the reply is only this status with its
									// errorId. Statuses of earlier entries, whose technicians may
									// already have been created, are not printed.
									if(!createNextTechnician){
										status.put("errorId", statusId);
										out.println(status.toString());
										return null;
									}
									// Any other directory error becomes a failure status for entry
									// i, and the loop moves on to the next entry.
									status = new JSONObject();
									status.put("id", i);
									status.put("loginName", technicianNames.get(i).toString());
									status.put("isSuccess", false);
									status.put("errMsg", RMPTechnicianHandler.getErrorMessage(errMsg));
								}					
							}
							else{
								// id is put before the lookups, so a name mismatch still reports
								// the index. createGroupAsTechnician replaces the whole status
								// object when it runs.
								status.put("id", i);
								try {							
									Properties groupPropertiesFromAD = ADSNativeHandler.getObjectFromGUID(domainDetails, technicianGuids.get(i).toString() , attributeList);
									JSONObject groupPropertiesFromDB = RMPTechnicianHandler.getGroupDetailsFromDB(domainId, technicianGuids.get(i).toString());
									String commonName = ((ArrayList) groupPropertiesFromAD.get("cn")).get(0).toString();
									// The group becomes a technician only if the directory's cn
									// matches the stored OBJECT_NAME, ignoring case.
									if(commonName.equalsIgnoreCase(groupPropertiesFromDB.getString("OBJECT_NAME"))){
										
										status = RMPTechnicianHandler.createGroupAsTechnician(groupPropertiesFromDB, delegatedDomains, domainId, roleId, i);
									
									}
									else{
										LogWriter.general.info("came here into else case");
										status.put("isSuccess",false);
										status.put("errMsg", "no_such_group_matched");
									}
									// loginName comes from the stored record in both the success
									// and the mismatch cases.
									status.put("loginName",groupPropertiesFromDB.getString("OBJECT_NAME"));
									if(status.getBoolean("isSuccess")){
										auditParameters = RMPAuditHandler.mapRolesWithDomains(roleId, RMPDomainHandler.getRMPDomainDetails());
										auditObj.put("LOGIN_ID", AuthUtil.getUserCredential().getLoginId());
					        			auditObj.put("AUDIT_ACTION_ID",RMPAuditHandler.TECHNICIAN_CREATED);
					        			auditObj.put("MANAGED_ON",groupPropertiesFromDB.getString("OBJECT_NAME") + " (" + domainDetails.getProperty("DOMAIN_NAME") + ")");
					        			auditObj.put("CATEGORY_ID",RMPAuditHandler.RMP_TECHNICIAN_GROUP);
					        			if(auditParameters.length() > 0)
					        				auditObj.put("AUDIT_PARAMS",auditParameters);
					        			RMPAuditHandler.fillAuditDetails(auditObj, true);										
									}
								} catch (ADSADException e) {
									String errMsg = e.getExceptionMsg();
									boolean createNextTechnician = true;
									if (errMsg.contains("some_authentication_problem")) {
										errMsg = "no_such_group_matched";
									}
									else if(errMsg.contains("servers_not_operational") || errMsg.contains("invalid_user_pwd") || errMsg.contains("user/system.no_adminprivilege")){
										createNextTechnician = false;
										
									}
									Long statusId = RMPErrorId.getStatusIdFromErrorMessage(errMsg, e.getExceptionCode());
									if(!createNextTechnician){
										status.put("errorId", statusId);
										out.println(status.toString());
										return null;
									}
									status = new JSONObject();
									status.put("id", i);
									status.put("loginName", technicianNames.get(i).toString());
									status.put("isSuccess", false);
									status.put("errMsg", RMPTechnicianHandler.getErrorMessage(errMsg));
								}
							}					
							technicianStatus.put(status);
						}
					}	
				} else {
					JSONObject status = new JSONObject();
					JSONArray auditParameters = new JSONArray();	
					JSONObject auditObj = new JSONObject();
					// A non-domain technician is created in the local authentication domain, using
					// the URL-decoded login name and password and index 0.
					domainDetails.put("DOMAIN_NAME", "RecoveryManager Plus Authentication");
					String loginName = GeneralUtil.replaceChar(inputJSONObject, "loginName");
					String pwd = GeneralUtil.replaceChar(inputJSONObject, "password");
					technicianDetails.put("LOGIN_NAME", URLDecoder.decode(loginName, "utf-8"));
					technicianDetails.put("PASSWORD", URLDecoder.decode(pwd, "utf-8"));
					status = RMPTechnicianHandler.createTechnician(domainDetails, isDomainUser, technicianDetails, roleId, 0);
					technicianStatus.put(status);
					if(status.getBoolean("isSuccess")){
						auditParameters = RMPAuditHandler.mapRolesWithDomains(roleId, RMPDomainHandler.getRMPDomainDetails());
						auditObj.put("LOGIN_ID", AuthUtil.getUserCredential().getLoginId());
	        			auditObj.put("AUDIT_ACTION_ID",RMPAuditHandler.TECHNICIAN_CREATED);
	        			auditObj.put("MANAGED_ON",technicianDetails.getString("LOGIN_NAME") + " (" + domainDetails.getProperty("DOMAIN_NAME") + ")");
	        			auditObj.put("CATEGORY_ID",RMPAuditHandler.RMP_TECHNICIAN);
	        			if(auditParameters.length() > 0)
	        				auditObj.put("AUDIT_PARAMS",auditParameters);
	        			RMPAuditHandler.fillAuditDetails(auditObj, true);										
					}
					
				}
				out.println(technicianStatus.toString());
				return null;
			} else if ("modifyTechnician".equals(operation)) {
				Long loginId = inputJSONObject.getLong("loginId");
				String objectType = inputJSONObject.getString("objectType");
				String objectName = inputJSONObject.getString("objectName");
				String currentDomainName = inputJSONObject.getString("domainName");
				// The domain id is resolved from the name only for groups. Users keep -1.
				Long currentDomainId = -1L;
				if(objectType.equalsIgnoreCase("group"))
					currentDomainId = Long.parseLong(RMPDomainHandler.getDomainDetailsByName(currentDomainName).getProperty("DOMAIN_ID"));
				JSONArray jsArray = inputJSONObject.getJSONArray("rolesOfDelegatedDomains");
				JSONObject delegatedDomainRoles = new JSONObject();
				JSONArray delegatedRoles = new JSONArray();
				HashMap<String, Long> roleIds = new HashMap<String, Long>();
				JSONObject status = new JSONObject();
				JSONArray auditParameters = new JSONArray();
				JSONObject auditObj = new JSONObject();
				Long categoryId = RMPAuditHandler.RMP_TECHNICIAN;
				// Each entry adds a DOMAIN_NAME and ROLE_ID pair, a map entry and an audit
				// parameter. A domain named twice keeps both array entries, but the map keeps the
				// later role.
				for (int i = 0; i < jsArray.length(); i++) {
					JSONObject jsObject = (JSONObject) jsArray.get(i);
					JSONObject delegatedRole = new JSONObject();
					Long roleId = jsObject.getLong("role");
					String domainName = (String)jsObject.get("domainName");
					delegatedRole.put("DOMAIN_NAME", domainName);
					delegatedRole.put("ROLE_ID", roleId);
					delegatedRoles.put(delegatedRole);
					roleIds.put(domainName, roleId);
					JSONObject eachRoleObj = new JSONObject();
					eachRoleObj.put("SUB_CATEGORY_ID",RMPAuditHandler.DOMAIN_VS_ROLES);
					eachRoleObj.put("PARAMETER_NAME",domainName);
					eachRoleObj.put("PARAMETER_VALUE",Long.toString(roleId));
					auditParameters.put(eachRoleObj);
					
				}
				// A product-level role is derived from the per-domain role map and appended as the
				// last delegated role.
				JSONObject rmpRole = RMPTechnicianHandler.getRMPRole(roleIds);
				delegatedRoles.put(rmpRole);
				delegatedDomainRoles.put("DELEGATED_DOMAIN_ROLES", delegatedRoles);
				
				if(objectType.equalsIgnoreCase("user")){
					// For users, the request's loginId value is passed both to modifyTechnician
					// and to getLoginIdsForUserIds. get(0) requires that lookup to return at least
					// one id.
					status = RMPTechnicianHandler.modifyTechnician(loginId , delegatedDomainRoles);
					ArrayList<Long> userId = new ArrayList<Long>(); 
					userId.add(loginId);
					RMPTechnicianHandler.removeEntryFromLoginIDvsRMPgroupMapping(RMPTechnicianHandler.getLoginIdsForUserIds(userId).get(0));
				}
				else{
					categoryId=RMPAuditHandler.RMP_TECHNICIAN_GROUP;
					// For groups, the group's roles are changed first and then applied to the
					// technicians under the group in that domain.
					status = RMPTechnicianHandler.modifyTechnicianGroup(loginId, currentDomainId, delegatedDomainRoles);
					RMPTechnicianHandler.modifyTechniciansUnderGroup(loginId, currentDomainName);
				}
				if(status.getBoolean("isSuccess")){
					auditObj.put("LOGIN_ID", AuthUtil.getUserCredential().getLoginId());
        			auditObj.put("AUDIT_ACTION_ID",RMPAuditHandler.TECHNICIAN_MODIFIED);
        			auditObj.put("MANAGED_ON",objectName + " (" + currentDomainName + ")");
        			auditObj.put("CATEGORY_ID",categoryId);
        			if(auditParameters.length() > 0)
        				auditObj.put("AUDIT_PARAMS",auditParameters);
        			RMPAuditHandler.fillAuditDetails(auditObj, true);
				}
				// rmpRole is added to the reply whether or not the change succeeded.
				status.put("rmpRole", rmpRole);
				out.println(status.toString());
				return null;
			} else if ("deleteTechnician".equals(operation)) {
				JSONArray status = new JSONArray();
				JSONArray selectedTechnicians = inputJSONObject.getJSONArray("selectedTechnicians");
				HttpSession session = request.getSession();
				Long sessionLoginId = (Long) session.getAttribute("LOGIN_ID");
				// Each selected technician is handled independently, and its status is appended to
				// the reply array.
				for (int selectedTechnicianIndex = 0; selectedTechnicianIndex < selectedTechnicians.length(); selectedTechnicianIndex++) {
					String domainName = null;
					JSONObject auditObj = new JSONObject();
					Long categoryId = RMPAuditHandler.RMP_TECHNICIAN;
					JSONObject eachSelectedTechnicianStatus = new JSONObject();
					JSONObject eachSelectedTechnician = selectedTechnicians.getJSONObject(selectedTechnicianIndex);
					String objectType = eachSelectedTechnician.getString("objectType");
					String objectName = URLDecoder.decode( GeneralUtil.replaceChar(eachSelectedTechnician, "objectName") , "utf-8");
					if(objectType.equalsIgnoreCase("user")){
						Long userId = eachSelectedTechnician.getLong("objectId");
						domainName = eachSelectedTechnician.getString("domainName");
						// The default admin account of the local authentication domain cannot be
						// deleted. For users this is the only refusal checked here.
						if (objectName.equals("admin") && domainName.equals("RecoveryManager Plus Authentication")) { 
							eachSelectedTechnicianStatus.put("isSuccess", false);
							eachSelectedTechnicianStatus.put("errMsg", "rmp.admin.technicians.default_admin_account_cannot_be_deleted");
						} else {
							ArrayList<Long> userIds = new ArrayList<Long>();
							userIds.add(userId);
							// The login id is read before deleteTechnician runs, so it is
							// available for the mapping cleanup that follows a success.
							Long loginId = RMPTechnicianHandler.getLoginIdsForUserIds(userIds).get(0);
							eachSelectedTechnicianStatus =  RMPTechnicianHandler.deleteTechnician(userId, request, response);
							if(eachSelectedTechnicianStatus.getBoolean("isSuccess"))
								RMPTechnicianHandler.removeEntryFromLoginIDvsRMPgroupMapping(loginId);
						}
					}
					else if(objectType.equalsIgnoreCase("group")){
						categoryId=RMPAuditHandler.RMP_TECHNICIAN_GROUP;
						Long groupId = eachSelectedTechnician.getLong("objectId");
						domainName = eachSelectedTechnician.getString("domainName");
						ArrayList<Long> loginIdsOfGroupUser = RMPTechnicianHandler.getLoginIdsForGroupId(groupId, domainName);
						// A group that contains the signed-in login cannot be deleted.
						if(loginIdsOfGroupUser.contains(sessionLoginId)){
							eachSelectedTechnicianStatus.put("isSuccess", false);
							eachSelectedTechnicianStatus.put("errMsg", "rmp.admin.technicians.you_cannot_delete_your_group");	
						}
						else{
							eachSelectedTechnicianStatus = RMPTechnicianHandler.deleteTechnicianGroup(groupId, loginIdsOfGroupUser);
						}
					}
					// An entry whose type is neither user nor group leaves its status empty.
					// getBoolean then throws, and the request ends in the outer catch with nothing
					// printed.
					if(eachSelectedTechnicianStatus.getBoolean("isSuccess")){
						auditObj.put("LOGIN_ID", AuthUtil.getUserCredential().getLoginId());
	        			auditObj.put("AUDIT_ACTION_ID",RMPAuditHandler.TECHNICIAN_DELETED);
	        			auditObj.put("MANAGED_ON",objectName + " (" + domainName + ")");
	        			auditObj.put("CATEGORY_ID",categoryId);
	        			RMPAuditHandler.fillAuditDetails(auditObj, true);
					}
					eachSelectedTechnicianStatus.put("objectName", objectName);
					status.put(eachSelectedTechnicianStatus);
				}
				out.println(status.toString());
				return null;
			} else if("enableDisableTechnician".equals(operation)){
				JSONArray status = new JSONArray();
				JSONArray selectedTechnicians = inputJSONObject.getJSONArray("selectedTechnicians");
				// isToBeEnabled is true only for the text "true", ignoring case. Any other value
				// disables.
				Boolean isToBeEnabled = Boolean.parseBoolean(inputJSONObject.getString("isToBeEnabled"));
				HttpSession session = request.getSession();
				Long sessionLoginId = (Long) session.getAttribute("LOGIN_ID");
				for (int eachSelectedTechnicianIndex = 0; eachSelectedTechnicianIndex < selectedTechnicians.length(); eachSelectedTechnicianIndex++) {
					Long categoryId = RMPAuditHandler.RMP_TECHNICIAN;
					// actionId stays -1 only for an entry of unknown type. That entry's empty
					// status fails at getBoolean before any audit is written.
					Long actionId = -1L;
					JSONObject auditObj = new JSONObject();	
					JSONObject eachSelectedTechnician = selectedTechnicians.getJSONObject(eachSelectedTechnicianIndex);
					JSONObject eachSelectedTechnicianStatus = new JSONObject();
					String domainName = eachSelectedTechnician.getString("domainName");
					String objectName = eachSelectedTechnician.getString("objectName");
					String objectType = eachSelectedTechnician.getString("objectType");
					if(objectType.equalsIgnoreCase("user")){
						Long userId = eachSelectedTechnician.getLong("objectId");
					    ArrayList<Long> userIds = new ArrayList<Long>();
						userIds.add(userId);
						// Only disabling is guarded against the default admin and the signed-in
						// account. Enabling goes straight to the handler.
						if(!isToBeEnabled){
							actionId=RMPAuditHandler.TECHNICIAN_DISABLED;
							ArrayList<Long> loginIds = RMPTechnicianHandler.getLoginIdsForUserIds(userIds); 
							if (objectName.equals("admin") && domainName.equals("RecoveryManager Plus Authentication")) { 
								eachSelectedTechnicianStatus.put("isSuccess", false);
								eachSelectedTechnicianStatus.put("errMsg", "rmp.admin.technicians.default_admin_account_cannot_be_modified");
							} else if(loginIds.contains(sessionLoginId)){
								eachSelectedTechnicianStatus.put("isSuccess", false);
								eachSelectedTechnicianStatus.put("errMsg", "rmp.admin.technicians.you_cannot_disable_logged_in_user");
							} else {
								eachSelectedTechnicianStatus = RMPTechnicianHandler.enableDisableUser(userIds, isToBeEnabled);
							}
						}
						else{
							actionId=RMPAuditHandler.TECHNICIAN_ENABLED;
							eachSelectedTechnicianStatus = RMPTechnicianHandler.enableDisableUser(userIds, isToBeEnabled);
						}	
					}
					else if(objectType.equalsIgnoreCase("group")){
						categoryId=RMPAuditHandler.RMP_TECHNICIAN_GROUP;
						Long groupId = eachSelectedTechnician.getLong("objectId");
						// The member login ids are fetched for both directions, because
						// enableDisableGroup takes them along with the group id.
						ArrayList<Long> loginIdsOfGroupUser = RMPTechnicianHandler.getLoginIdsForGroupId(groupId, domainName);
						if(!isToBeEnabled){
							actionId=RMPAuditHandler.TECHNICIAN_DISABLED;
							if(loginIdsOfGroupUser.contains(sessionLoginId)){
								eachSelectedTechnicianStatus.put("isSuccess",false);
								eachSelectedTechnicianStatus.put("errMsg" , "rmp.admin.technicians.you_cannot_disable_your_group");
							}
							else{
								eachSelectedTechnicianStatus = RMPTechnicianHandler.enableDisableGroup(loginIdsOfGroupUser, groupId, isToBeEnabled);
							}		
						}
						else{
							actionId=RMPAuditHandler.TECHNICIAN_ENABLED;
							eachSelectedTechnicianStatus = RMPTechnicianHandler.enableDisableGroup(loginIdsOfGroupUser, groupId, isToBeEnabled);
						}
					}
					if(eachSelectedTechnicianStatus.getBoolean("isSuccess")){
						auditObj.put("LOGIN_ID", AuthUtil.getUserCredential().getLoginId());
	        			auditObj.put("AUDIT_ACTION_ID",actionId);
	        			auditObj.put("MANAGED_ON",objectName + " (" + domainName + ")");
	        			auditObj.put("CATEGORY_ID",categoryId);
	        			RMPAuditHandler.fillAuditDetails(auditObj, true);
					}
					eachSelectedTechnicianStatus.put("objectName", objectName);
					status.put(eachSelectedTechnicianStatus);
				}
				out.println(status.toString());
				return null;
			}
			else if ("getRoles".equals(operation)) {
				JSONArray roles = RMPTechnicianHandler.getAllRoles();
				out.println(roles.toString());
				return null;
			} else if ("getDomainList".equals(operation)) {
		        ArrayList<Properties> domainDetails = RMPDomainHandler.getRMPDomainDetails();
		        Boolean checkForAuthorizedDomains = inputJSONObject.getBoolean("checkForAuthorizedDomains");
				HttpSession session = request.getSession();
				JSONObject domainVsRoles = (JSONObject) session.getAttribute("domainVsRoles");
				JSONArray domainList = new JSONArray();
				JSONObject rmpDomain = new JSONObject();
				// The local authentication domain is always listed first, with an empty id,
				// whatever the flag says.
				rmpDomain.put("id", "");
				rmpDomain.put("value", "RecoveryManager Plus Authentication");	
				domainList.put(rmpDomain);
				for (int i = 0; i < domainDetails.size(); i++) {
					JSONObject domain = new JSONObject();
					String domainName = domainDetails.get(i).getProperty("DOMAIN_NAME");
					String isBackupConfigured = domainDetails.get(i).getProperty("IS_BACKUP_CONFIGURED");
					// ADMIN_STATUS must be stored as an Integer in the properties for this cast to
					// succeed.
					int adminStatus = (int) domainDetails.get(i).get("ADMIN_STATUS");
					domain.put("id", domainDetails.get(i).getProperty("DOMAIN_ID"));
					domain.put("value", domainName);
					if(checkForAuthorizedDomains == false)
						domainList.put(domain);
					else{
						// With checkForAuthorizedDomains set, a domain is listed only if four
						// conditions hold: the session's domainVsRoles gives it the Admin role,
						// IS_BACKUP_CONFIGURED is "true", ADMIN_STATUS is 1, and domainVsRoles is
						// present in the session.
						if (domainVsRoles.has(domainName) && ((Long) domainVsRoles.get(domainName)).compareTo(RoleIds.Admin.id) == 0 && isBackupConfigured.equals("true") && adminStatus == 1)
						domainList.put(domain);
					}
				}
				// This branch has no return of its own and falls through to the final return null.
				out.println(domainList.toString());
			}
		} catch (Exception e) {
			// Errors are logged but not reported to the client.
			LogWriter.general.severe("Technician action " + e);
		}
		return null;
	}
}
