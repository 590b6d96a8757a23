package com.calvodex.o365.server.profiles.handler;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.profiles.ProfileConstants;
import com.calvodex.o365.server.profiles.export.ProfileExportHandler;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileHandler{
    private static Logger logger = Logger.getLogger(ProfileHandler.class.getName());



    public static void populateDefaultProfiles(Long userId, Long o365AccountId, ADSResourceBundle rb) {
        Connection connection = null;
        DataSet dataset = null;

        try{
            // Nothing is created unless the license covers every service or has an AUDIT module
            // entry.
            if (!LicenseManager.getInstance().allowAllServices && !LicenseManager.getInstance().moduleVsService.containsKey("AUDIT"))
            {
                return;
            }
            List<String> tableList = new ArrayList<String>();
            tableList.add("O365ProfileDetails");
            tableList.add("O365DefaultAuditProfiles");
            tableList.add("O365DefaultProfileVsActions");

            List<String> optTableList = new ArrayList<String>();
            optTableList.add("O365DefaultProfileVsActions");

            Criteria crit = null;
            // Integrated products only copy the defaults whose O365_SERVICE is licensed under
            // AUDIT. Otherwise crit is null and every default is read.
            if(ProductHandler.isIntegratedProduct)
            {
                Column column = Column.getColumn("O365ProfileDetails","O365_SERVICE");
                crit = new Criteria(column, LicenseManager.getInstance().moduleVsService.get("AUDIT").toArray(),Criteria.IN, false);
            }
            
            DataObject dobj = CommonUtil.getPersistence().get(tableList, optTableList, crit);
            // Default profiles are copied in ascending PRIORITY order, so the rows for
            // O365ReportProfiles and the LHS menu entries are added in that order.
            dobj.sortRows("O365DefaultAuditProfiles",new SortColumn[]{new SortColumn("O365DefaultAuditProfiles","PRIORITY",true)});
            Date tN = new Date();
            Timestamp timeNow = new Timestamp(tN.getTime());
            Iterator<Row> defProfileRows = dobj.getRows("O365DefaultAuditProfiles");
            while(defProfileRows.hasNext()){
                Row defProfileRow = defProfileRows.next();

                Row profileRow = new Row("O365ReportProfiles");
                List<String> profileColNames = defProfileRow.getColumns();
                Integer priority = (Integer) defProfileRow.get("PRIORITY");
                // Only columns shared with O365ReportProfiles are copied. The id is generated
                // fresh, and the view, category group, alert and priority columns are used further
                // down for their own rows rather than stored on the profile.
                for(String profileColName : profileColNames){
                    if(profileColName.equalsIgnoreCase("REPORT_PROFILE_ID") ||
                       profileColName.equalsIgnoreCase("VIEW_FILTER") ||
                       profileColName.equalsIgnoreCase("VIEW_NAME") ||
                       profileColName.equalsIgnoreCase("CATEGORY_GROUP") ||
                       profileColName.equalsIgnoreCase("ALERT_MESSAGE") ||
                       profileColName.equalsIgnoreCase("SEVERITY") ||
                       profileColName.equalsIgnoreCase("PRIORITY")){
                        continue;
                    } else {
                        // Default names and descriptions are stored as resource bundle keys and
                        // are resolved to text in the given bundle when the profile is created.
                        if (profileColName.equalsIgnoreCase("REPORT_PROFILE_NAME") || profileColName.equalsIgnoreCase("DESCRIPTION")) {
                            profileRow.set(profileColName,rb.getString((String) defProfileRow.get(profileColName)));
                        }else{
                            profileRow.set(profileColName,defProfileRow.get(profileColName));
                        }
                    }
                }
                profileRow.set("CREATED_TIME",timeNow);
                profileRow.set("MODIFIED_TIME",timeNow);
                profileRow.set("CREATED_BY",userId);
                profileRow.set("MODIFIED_BY",userId);
                profileRow.set("O365_ACCOUNT_ID",o365AccountId);
                dobj.addRow(profileRow);
                // Generated values are filled before the LHS menu row is built and before
                // REPORT_PROFILE_ID is read below; without this the new profile row has no id, and
                // the menu, custom view, alert settings and action rows would all carry a null
                // profile id.
                CommonUtil.getPersistence().fillGeneratedValues(dobj);
                dobj.addRow(createAuditLHSRow(dobj,profileRow, (String) defProfileRow.get("CATEGORY_GROUP"), priority, false));
                Long reportProfileId = ((Long)profileRow.get("REPORT_PROFILE_ID"));
                if(defProfileRow.get("VIEW_FILTER") != null){
                    JSONObject profileDetails = new JSONObject();
                    profileDetails.put("REPORT_PROFILE_ID",reportProfileId);
                    profileDetails.put("REPORT_PROFILE_NAME",profileRow.get("REPORT_PROFILE_NAME"));
                    profileDetails.put("RULES",new JSONArray(defProfileRow.get("VIEW_FILTER").toString()));
                    addRulesForReportProfile(profileDetails,dobj);

                    Row customViewRow = new Row("O365ReportProfileCustomView");
                    customViewRow.set("VIEW_NAME",rb.getString((String) defProfileRow.get("VIEW_NAME")));
                    customViewRow.set("VIEW_FILTER",defProfileRow.get("VIEW_FILTER"));
                    customViewRow.set("USER_ID",userId);
                    customViewRow.set("REPORT_PROFILE_ID",reportProfileId);
                    // VIEW_TYPE is -1 for views created from default profiles.
                    customViewRow.set("VIEW_TYPE",-1L);
                    dobj.addRow(customViewRow);
                }
                // profile type 2 is an alert profile and needs its alert settings row
                if(((Long)defProfileRow.get("PROFILE_TYPE")).longValue() == 2L) {
                    Row alertSettingsRow = new Row("O365AlertProfileSettings");
                    alertSettingsRow.set("REPORT_PROFILE_ID", reportProfileId);
                    if (defProfileRow.get("ALERT_MESSAGE") != null) {
                        alertSettingsRow.set("ALERT_MESSAGE", rb.getString((String) defProfileRow.get("ALERT_MESSAGE")));
                    } else {
                        alertSettingsRow.set("ALERT_MESSAGE", rb.getString("o365.alert.default_alert_message"));
                    }
                    if (defProfileRow.get("SEVERITY") != null) {
                        alertSettingsRow.set("SEVERITY", defProfileRow.get("SEVERITY"));
                    } else {
                        // Alert profiles with no SEVERITY in the default row get severity 1.
                        alertSettingsRow.set("SEVERITY", 1L);
                    }
                    dobj.addRow(alertSettingsRow);
                }

                // Action rows are matched on the default profile's own id, not on the newly
                // generated one, and each copy is then re-pointed at the new REPORT_PROFILE_ID.
                Iterator<Row> defProfileActionRows = dobj.getRows("O365DefaultProfileVsActions",new Criteria(Column.getColumn("O365DefaultProfileVsActions","REPORT_PROFILE_ID"),defProfileRow.get("REPORT_PROFILE_ID"),Criteria.EQUAL));
                while(defProfileActionRows.hasNext()){
                    Row defProfileActionRow = defProfileActionRows.next();
                    Row profileActionRow = new Row("O365ReportProfileVsParameters");
                    List<String> profileActionColNames = defProfileActionRow.getColumns();
                    for(String profileActionColName : profileActionColNames){
                        if(profileActionColName.equalsIgnoreCase("REPORT_PROFILE_ID")){
                            profileActionRow.set("REPORT_PROFILE_ID",reportProfileId);
                        }else{
                            profileActionRow.set(profileActionColName,defProfileActionRow.get(profileActionColName));
                        }
                    }
                    dobj.addRow(profileActionRow);
                }
            }
            // All profiles, menus, views, alert settings and actions are written in one update at
            // the end, so a failure on an earlier row means nothing gets persisted. The exception
            // is logged and swallowed.
            CommonUtil.getPersistence().update(dobj);

        }catch(Exception e){
            logger.log(Level.INFO, e.getMessage(), e);
        }finally{
            DBUtil.safeClose(connection,dataset);
        }
    }
    public static Row createAuditLHSRow(Row profileDetails, String catGroup, Integer priority, Boolean isEdit){
        return createAuditLHSRow(null,profileDetails, catGroup, priority, isEdit);
    }
    /**
     * Builds, or loads for an edit, the LHS menu row for a profile. A non-null dataObject marks a
     * default profile, and in that case no USER_ID is set. Returns null if anything fails.
     */
    public static Row createAuditLHSRow(DataObject dataObject, Row profileDetails, String catGroup, Integer priority, Boolean isEdit){
        Row r = null;
        try
        {
            Boolean isDefault = (dataObject != null);
            Criteria c = new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "CATEGORY_GROUP"),catGroup, Criteria.EQUAL);
            if(dataObject == null){
                dataObject = CommonUtil.getPersistence().get("O365ProfileLHSPanelMenus", (Criteria) null);
            }else if(!dataObject.containsTable("O365ProfileLHSPanelMenus")) {
                dataObject.merge(CommonUtil.getPersistence().get("O365ProfileLHSPanelMenus",  (Criteria) null));
            }
            SortColumn sort = new SortColumn(Column.getColumn("O365ProfileLHSPanelMenus", "PRIORITY"), false);
            // The sort is descending, so the sibling row found below is the highest-priority child
            // of the parent, and the new entry is placed after it. For example, if the highest
            // sibling is 7, the new row gets 8.
            dataObject.sortRows("O365ProfileLHSPanelMenus", new SortColumn[] { sort });
            Row parentRow = dataObject.getRow("O365ProfileLHSPanelMenus",c);
            Long parentMenuId = (parentRow != null)?(Long)parentRow.get("MENU_ID"):null;
            Row highestPri = dataObject.getRow("O365ProfileLHSPanelMenus", new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "PARENT_MENU_ID"), parentMenuId, Criteria.EQUAL));
            // If no parent menu matches catGroup, the caller's priority is used as the base
            // instead, so the stored value is priority + 1. If the parent has no children yet, the
            // base is 0 and the first child gets 1.
            Integer highestPriority = ((parentMenuId == null)? priority : ((highestPri != null)?(Integer) highestPri.get("PRIORITY"):0));
            Long profileType = Long.parseLong(profileDetails.get("PROFILE_TYPE").toString());


            if(isEdit) {
                DataObject dObj = CommonUtil.getPersistence().get("O365ProfileLHSPanelMenus",new Criteria(Column.getColumn("O365ProfileLHSPanelMenus","REPORT_PROFILE_ID"),profileDetails.get("REPORT_PROFILE_ID"),Criteria.EQUAL));
                // The edit path assumes a menu row already exists for this profile. If it does
                // not, r is null, the next set call throws, and null is returned.
                r = dObj.getFirstRow("O365ProfileLHSPanelMenus");
            }else{
                r = new Row("O365ProfileLHSPanelMenus");
            }
            r.set("MENU_NAME",profileDetails.get("REPORT_PROFILE_NAME"));
            r.set("MENU_DISPLAY_NAME",profileDetails.get("REPORT_PROFILE_NAME"));
            r.set("PRIORITY",highestPriority + 1);
            r.set("REPORT_PROFILE_ID",profileDetails.get("REPORT_PROFILE_ID"));
            // PROFILE_TYPE is compared by absolute value, so a negative type links to the same
            // view as its positive counterpart.
            if ((Math.abs(profileType.longValue()) == ProfileConstants.AUDIT_PROFILE.longValue())) {
                r.set("LINK_TO", (Object)"audit.viewProfile");
            }
            else if ((Math.abs(profileType.longValue()) == ProfileConstants.ALERT_PROFILE.longValue())) {
                r.set("LINK_TO", (Object)"alert.viewAlert");
            }
            else if ((Math.abs(profileType.longValue()) == ProfileConstants.CONTENT_PROFILE.longValue())) {
                r.set("LINK_TO", (Object)"security.viewProfile");
            }

            if(!isDefault) {
                r.set("USER_ID", profileDetails.get("CREATED_BY"));
            }
            // With no matching parent, the tab is taken from the first menu row in the descending
            // sort order.
            r.set("TAB_ID",((parentRow != null)?parentRow.get("TAB_ID"):dataObject.getFirstRow("O365ProfileLHSPanelMenus").get("TAB_ID")));
            r.set("PARENT_MENU_ID",parentMenuId);
            r.set("PROFILE_TYPE",profileType);
            r.set("PROFILE_ID",profileDetails.get("PROFILE_ID"));
            r.set("O365_ACCOUNT_ID",profileDetails.get("O365_ACCOUNT_ID"));
        }
        catch (Exception e)
        {
            logger.info ("Error occurred during createAuditLHSRow");
            logger.info ("profileDetails:" + profileDetails.toString());
            logger.info ("catGroup:" + catGroup);
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return r;
    }

    public static JSONObject getProfileDetails(JSONObject profileDetails) throws Exception {

        return getProfileDetails(profileDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    }
    public static JSONObject getProfileDetails(JSONObject profileDetails, ADSResourceBundle rb) throws Exception {
		ArrayList tables = new ArrayList();
		tables.add("O365ProfileDetails");
		tables.add("O365ReportProfiles");
		DataObject profileObj = CommonUtil.getPersistence().get(tables, new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), 0));
		Row r = profileObj.getFirstRow("O365ReportProfiles");
		for(String column : r.getColumns()){
			if(column.equalsIgnoreCase("ENABLED")){
				// DISABLED is the negation of ENABLED, added alongside it. A null ENABLED throws
				// here.
				profileDetails.put("DISABLED",(Boolean)r.get(column) == false);
			}
			profileDetails.put(column,r.get(column));
		}

		r = profileObj.getFirstRow("O365ProfileDetails");
		for(String column : r.getColumns()){
           if(column.equalsIgnoreCase("DESCRIPTION")) {
               continue;
           }
           else if(column.equalsIgnoreCase("DISPLAY_NAME") || column.equalsIgnoreCase("CATEGORY_DISPLAY_NAME") || column.equalsIgnoreCase("SERVICE_DISPLAY_NAME")){
                profileDetails.put(column,rb.getString((String)r.get(column)));
            }else{
                profileDetails.put(column,r.get(column));
            }
		}
		ProfileExportHandler.getCustomExportSettings(profileDetails);

		JSONObject errorObject = LicenseManager.getInstance().getErrorObject("AUDIT", "PROFESSIONAL", profileDetails.getString("O365_SERVICE"));
		// For ALL_ALERT profiles, a license error is ignored whenever an AUDIT module entry
		// exists, and ENABLED is left as stored.
		if(errorObject.optString("ERROR_MESSAGE",null) != null){
            if(profileDetails.getString("O365_SERVICE").equalsIgnoreCase("ALL_ALERT") && LicenseManager.getInstance().moduleVsService.containsKey("AUDIT")){
                setConfiguredRules(profileDetails,rb);
                return profileDetails;
            }
			profileDetails.put("lSTATUS",rb.handleGetObject(errorObject.getString("ERROR_MESSAGE"),new String[]{LicenseManager.getInstance().licenseName}));
			profileDetails.put("PROMOTION_URL",errorObject.getString("PROMOTION_URL"));
			profileDetails.put("PROMOTION_TEXT",errorObject.getString("PROMOTION_TEXT"));
			// For any other profile with a license error, ENABLED is forced to false in the
			// returned JSON only. The stored row is not changed.
			profileDetails.put("ENABLED",false);
		}
		setConfiguredRules(profileDetails,rb);
		return profileDetails;
	}

    public static JSONObject getProfileClassification(ArrayList profiles, ArrayList profileTypes){
            return getProfileClassification(profiles,profileTypes, HDTAuthHandler.getDefaultADSResourceBundle());
        }
    public static JSONObject getProfileClassification(ArrayList profiles, ArrayList profileTypes,ADSResourceBundle rb){
		JSONObject auditDetails = new JSONObject();
		SelectQuery query = new SelectQueryImpl(Table.getTable("O365ProfileDetails"));
		List<Column> columns = new ArrayList<>();
		columns.add(Column.getColumn("O365ProfileDetails","PROFILE_ID"));
		columns.add(Column.getColumn("O365ProfileDetails","CATEGORY_GROUP"));
		columns.add(Column.getColumn("O365ProfileDetails","DISPLAY_NAME"));
		columns.add(Column.getColumn("O365ProfileDetails","O365_SERVICE"));
		columns.add(Column.getColumn("O365ProfileDetails","SERVICE_DISPLAY_NAME"));
		columns.add(Column.getColumn("O365ProfileDetails","PRIORITY"));
		GroupByClause gr = new GroupByClause(columns);
		query.addSelectColumns(columns);
		query.setGroupByClause(gr);

		Criteria c = null;
		if(profileTypes != null && profileTypes.size() > 0){
			c = new Criteria(Column.getColumn("O365ProfileDetails","PROFILE_BASE_TYPE"),profileTypes.toArray(),Criteria.IN);
		}else{
			// With no type filter, PROFILE_BASE_TYPE is compared to 0 using the raw comparator
			// constant 5.
			c = new Criteria(Column.getColumn("O365ProfileDetails","PROFILE_BASE_TYPE"),0l,5);
		}
			c = c.and(new Criteria(Column.getColumn("O365ProfileDetails", "DEFAULT_ENABLED"), true, Criteria.EQUAL));

		if(profiles != null && profiles.size() > 0){
			c = c.and(new Criteria(Column.getColumn("O365ProfileDetails","PROFILE_ID"),profiles.toArray(),Criteria.IN));
		}
		
        if(!LicenseManager.getInstance().allowAllServices && LicenseManager.getInstance().moduleVsService.containsKey("AUDIT") && !LicenseManager.getInstance().moduleVsService.get("AUDIT").contains("ALL")){
			c = c.and(new Criteria(Column.getColumn("O365ProfileDetails","O365_SERVICE"),LicenseManager.getInstance().moduleVsService.get("AUDIT").toArray(),Criteria.IN));
        }

		// Profiles listed in the auth object's deprectedProfileIds are excluded, while rows with a
		// null PROFILE_ID are still kept.
		Criteria delgCrit = new Criteria(Column.getColumn("O365ProfileDetails","PROFILE_ID"),HDTAuthHandler.getAuthObject().deprectedProfileIds.toArray(),Criteria.NOT_IN);
		delgCrit =  delgCrit.or(new Criteria(Column.getColumn("O365ProfileDetails","PROFILE_ID"),null,Criteria.EQUAL));
		c = c.and(delgCrit);
		query.addSortColumn(new SortColumn(Column.getColumn("O365ProfileDetails","PRIORITY"),true));
		query.addSortColumn(new SortColumn(Column.getColumn("O365ProfileDetails","O365_SERVICE"),true,false));
		query.setCriteria(c);
		RelationalAPI rpi = RelationalAPI.getInstance();
		Connection con = null;
		DataSet ds = null;
		try
		{
			con = rpi.getConnection();
			ds = rpi.executeQuery(query, con);
			JSONArray services = new JSONArray();
			JSONArray allCategories = new JSONArray();
			ArrayList catList = new ArrayList();
			// Rows are grouped per service in query order. A category is added to ALL_CATEGORIES
			// only the first time its DISPLAY_NAME key appears, so the same name under a later
			// service is listed only under that service.
			while(ds.next()){
				String service = ds.getValue("O365_SERVICE").toString();
				if(!auditDetails.has(service)){
					// Service labels come from the key "o365.audit.service_name." followed by the
					// lower-cased service value.
					services.put(new JSONObject().put("CLIENT_VALUE",rb.getString("o365.audit.service_name." + service.toLowerCase())).put("SERVER_VALUE",service));
					JSONArray categories = new JSONArray();
					JSONObject cat = new JSONObject();
					cat.put("SERVER_VALUE",ds.getValue("PROFILE_ID"));
					cat.put("CLIENT_VALUE",rb.getString((String) ds.getValue("DISPLAY_NAME")));
					cat.put("CATEGORY_GROUP",ds.getValue("CATEGORY_GROUP"));
					categories.put(cat);
					if(!catList.contains(ds.getValue("DISPLAY_NAME"))){
						catList.add(ds.getValue("DISPLAY_NAME"));
						allCategories.put(cat);
					}
					auditDetails.put((String) ds.getValue("O365_SERVICE"),categories);
				}else{
					JSONArray categories = auditDetails.getJSONArray((String) ds.getValue("O365_SERVICE"));
					JSONObject cat = new JSONObject();
					cat.put("SERVER_VALUE",ds.getValue("PROFILE_ID"));
					cat.put("CLIENT_VALUE",rb.getString((String) ds.getValue("DISPLAY_NAME")));
					cat.put("CATEGORY_GROUP",ds.getValue("CATEGORY_GROUP"));
					categories.put(cat);
					if(!catList.contains(ds.getValue("DISPLAY_NAME"))){
						catList.add(ds.getValue("DISPLAY_NAME"));
						allCategories.put(cat);
					}
					auditDetails.put((String) ds.getValue("O365_SERVICE"),categories);
				}
			}
			auditDetails.put("ALL_SERVICES",services);
			auditDetails.put("ALL_CATEGORIES",allCategories);
		}
		catch(Exception e){
			logger.log(Level.INFO, e.getMessage(), e);
		}
		finally
		{
			DBUtil.safeClose(con,ds);
		}

		// If the query fails, the exception is logged and the result has no ALL_SERVICES or
		// ALL_CATEGORIES entries.
		return auditDetails;
	}
    public static JSONArray getProfileCategory(String service) throws Exception {
        return getProfileCategory(service,HDTAuthHandler.getDefaultADSResourceBundle());
    }
	public static JSONArray getProfileCategory(String service,ADSResourceBundle rb) throws Exception {
		JSONArray categories = new JSONArray();
        Criteria c = new Criteria(Column.getColumn("O365ProfileDetails","O365_SERVICE"),service,Criteria.EQUAL);
        c = c.and(new Criteria(Column.getColumn("O365ProfileDetails", "DEFAULT_ENABLED"), true, Criteria.EQUAL));
			DataObject dObj = CommonUtil.getPersistence().get("O365ProfileDetails",c);
			Iterator it = dObj.getRows("O365ProfileDetails");
			while(it.hasNext()){
				Row r = (Row) it.next();
				JSONObject category = new JSONObject();
				category.put("SERVER_VALUE",r.get("CATEGORY"));
				category.put("CLIENT_VALUE",rb.getString((String) r.get("CATEGORY")));
				categories.put(category);
			}
		return categories;

	}
	public static JSONObject getProfileActions(JSONObject criteria, ArrayList params) throws Exception {
		return getProfileActions(criteria,params,HDTAuthHandler.getDefaultADSResourceBundle());
	}
	}
