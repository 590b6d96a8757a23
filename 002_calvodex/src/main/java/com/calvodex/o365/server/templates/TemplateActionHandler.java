/*
 * Finds the management templates a user may choose for a task, returns them as JSON with a chosen
 * default, and writes template actions to the audit log. getAllTemplates gets the task's template
 * type from getTemplateTypeId. For users who are not the default admin, it narrows the list to
 * templates they created or were delegated, as found by getDelegatedTemplates. When nothing
 * matches, it falls back to the system template of that type. updateHDTAuditActivity stands apart
 * and turns a template property object into one audit entry. Each method logs and swallows
 * exceptions, handing back null, an empty set or a partly filled object instead of throwing.
 */
package com.calvodex.o365.server.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateActionHandler {

	public static Logger logger = CommonConstants.logger;
	
	/**
	 * Reads the template type mapped to a task from O365MgmtTaskVsTemplates, using the first row
	 * if several exist; returns null when there is no mapping or the query fails.
	 */
	public static Long getTemplateTypeId(Long taskId) {
		try {
			DataObject dO = CommonUtil.getPersistenceLite().get("O365MgmtTaskVsTemplates", new Criteria(Column.getColumn("O365MgmtTaskVsTemplates", "TASK_ID"), taskId, QueryConstants.EQUAL));
			if(dO.isEmpty()) {
				return null;
			}
			return (Long) dO.getRow("O365MgmtTaskVsTemplates").get("TEMPLATE_TYPE_ID");
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception: ",e);
			return null;
		}
	}
	
	public static JSONObject getAllTemplates(Long accountId, Long userId) {		
		return getAllTemplates(null, accountId, userId);		
	}
	
	/**
	 * The result may hold TEMPLATE_TYPE_ID, only when a task id is given, plus DEFAULT_TEMPLATE
	 * and TEMPLATES_ARRAY. Each array entry carries SERVER_VALUE (the template id), CLIENT_VALUE
	 * (the name localized through the user's resource bundle), TEMPLATE_TYPE_ID and, when an
	 * account row is found, O365_ACCOUNT_ID.
	 */
	public static JSONObject getAllTemplates(Long taskId, Long accountId, Long userId) {
        JSONObject templates = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
            List<String> tables = new ArrayList<String>();
            tables.add("ADSUITemplates");
            tables.add("O365MgmtTemplates");
            tables.add("ADSUITemplateTypes");
            List<String> optional = new ArrayList<String>();
            optional.add("O365MgmtTemplates");

            // Base filter: templates belonging to this account or any system template; the type
            // filter below is combined with this whole OR.
            Criteria criteria = new Criteria(Column.getColumn("O365MgmtTemplates", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("ADSUITemplates", "IS_SYSTEM"), true, QueryConstants.EQUAL));
            if(taskId != null) {
            	Long templateTypeId = getTemplateTypeId(taskId);
            	templates.put("TEMPLATE_TYPE_ID", templateTypeId);
            	criteria = criteria.and(new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_TYPE_ID"), templateTypeId, QueryConstants.EQUAL));
            } 
            else {
            	// Without a task, every type is allowed except the one whose name key is the
            	// default template type.
            	criteria = criteria.and(new Criteria(Column.getColumn("ADSUITemplateTypes", "TEMPLATE_TYPE_NAME"),"o365.management.template_name.default_template_type",QueryConstants.NOT_EQUAL));
            }
            
            if (!RoleHandler.isDefaultAdmin(userId)) {
            	HashSet<Long> delegatedIDs = getDelegatedTemplates(userId, accountId);
                // An empty delegation set adds no restriction here, so such a user gets the same
                // list as the default admin.
                if (delegatedIDs.size() > 0) {
                    Criteria userSpecified = new Criteria(Column.getColumn("ADSUITemplates", "CREATED_BY"), userId, QueryConstants.EQUAL);
                    // A non-admin sees templates they created themselves or whose ids appear in
                    // their delegation rows.
                    userSpecified = userSpecified.or(new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_ID"), delegatedIDs.toArray(), QueryConstants.IN));
                    criteria = criteria.and(userSpecified);
                }
            }
            
            DataObject dObj = CommonUtil.getPersistenceLite().get(tables, optional, criteria);
            if(!dObj.isEmpty()) {
            	Iterator<Row> rows = dObj.getRows("ADSUITemplates");
            	Long defaultId = null;
            	Long systemTemplate = null;
	            while(rows.hasNext()) {
	            	 Row row = rows.next();
	            	 JSONObject template = new JSONObject();
	            	 template.put("SERVER_VALUE", row.get("TEMPLATE_ID"));
	            	 template.put("CLIENT_VALUE", rb.getString((String)row.get("TEMPLATE_NAME")));
	            	 if((Boolean) row.get("IS_DEFAULT"))
	            	 {
	            		 // If several rows are flagged, the last one iterated wins; the same holds
	            		 // for the system template below.
	            		 defaultId = (Long)row.get("TEMPLATE_ID");
	            	 }
	            	 if((Boolean) row.get("IS_SYSTEM"))
	            	 {
	            		 systemTemplate = (Long)row.get("TEMPLATE_ID");
	            	 }
	            	 // The account row is looked up per template so that O365_ACCOUNT_ID is set
	            	 // only for templates that have one; system templates may have none.
	            	 Row accRow = dObj.getRow("O365MgmtTemplates", new Criteria(Column.getColumn("O365MgmtTemplates", "TEMPLATE_ID"), row.get("TEMPLATE_ID"), QueryConstants.EQUAL));
	            	 if(accRow != null) {
	            		 template.put("O365_ACCOUNT_ID", accRow.get("O365_ACCOUNT_ID"));
	            	 }
	            	 template.put("TEMPLATE_TYPE_ID", row.get("TEMPLATE_TYPE_ID"));
	            	 array.put(template);
	            }
	            
	            // Default pick order: a flagged default, else a system template, else the first
	            // entry. Example: rows 5 (system) and 7 (default) give 7; rows 9 and 11 with
	            // neither flag give 9.
	            templates.put("DEFAULT_TEMPLATE",defaultId != null? defaultId : (systemTemplate != null?systemTemplate:array.getJSONObject(0).getLong("SERVER_VALUE")));
            }
            
            // Nothing matched: fall back to the system template of the task's template type
            if(array.length()==0)
            {
            	// The fallback drops the account and delegation filters and keeps only the type's
            	// system template; if that query is empty too, the array stays empty and
            	// DEFAULT_TEMPLATE is never set.
            	Long templateTypeId = getTemplateTypeId(taskId);
            	criteria = (new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_TYPE_ID"), templateTypeId, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("ADSUITemplates", "IS_SYSTEM"), true, QueryConstants.EQUAL));
            	DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, optional, criteria);
            	if(!dataObject.isEmpty()) {
            		// Only the first matching system row is used, and it becomes the default.
            		Row row = dataObject.getRow("ADSUITemplates");
                	JSONObject template = new JSONObject();
                	template.put("SERVER_VALUE", row.get("TEMPLATE_ID"));
                	template.put("CLIENT_VALUE", rb.getString((String)row.get("TEMPLATE_NAME")));
                	template.put("TEMPLATE_TYPE_ID", row.get("TEMPLATE_TYPE_ID"));
                	Row accRow = dataObject.getRow("O365MgmtTemplates", new Criteria(Column.getColumn("O365MgmtTemplates", "TEMPLATE_ID"), row.get("TEMPLATE_ID"), QueryConstants.EQUAL));
	       		 	if(accRow != null) {
	       		 		template.put("O365_ACCOUNT_ID", accRow.get("O365_ACCOUNT_ID"));
	       		 	}
                	array.put(template);
                	templates.put("DEFAULT_TEMPLATE",row.get("TEMPLATE_ID"));
            	}
            }
            
            // Set last, so an exception earlier leaves the returned object without
            // TEMPLATES_ARRAY.
            templates.put("TEMPLATES_ARRAY", array);
        }
        catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return templates;
    }
	
	/**
	 * Collects the template ids delegated to a user, additionally matching DOMAIN_NAME against the
	 * account's cached O365_ACCOUNT name when accId is given. The set removes duplicates, and the
	 * result is empty when there are no rows or the lookup fails.
	 */
	public static HashSet<Long> getDelegatedTemplates(Long userId, Long accId) {
        HashSet<Long> templateIds = new HashSet<Long>();
        try {
        	Criteria criteria = new Criteria(Column.getColumn("ADSTechnicianDelegatedTemplates", "USER_ID"), userId, QueryConstants.EQUAL);
        	if(accId != null) {
        		String accName = Office365Handler.getAccountsCache(accId).getString("O365_ACCOUNT"); 
        		criteria = criteria.and(new Criteria(Column.getColumn("ADSTechnicianDelegatedTemplates", "DOMAIN_NAME"), accName, QueryConstants.EQUAL, false));
        	}
        	DataObject dObj = CommonUtil.getPersistenceLite().get("ADSTechnicianDelegatedTemplates", criteria);
            if(!dObj.isEmpty()) {
            	Iterator<Row> rows = dObj.getRows("ADSTechnicianDelegatedTemplates");
	            while(rows.hasNext()) {
	            	 Row row = rows.next();
	            	 templateIds.add((Long)row.get("TEMPLATE_ID"));
	             }
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return templateIds;
    }
	
	/**
	 * Requires USER_ID, ACTIVITY_TYPE_ID, TEMPLATE_NAME, O365_ACCOUNT_ID and STATUS_MSG in
	 * templateProps; if any is missing, getLong/getString throws, the error is logged and no audit
	 * entry is written.
	 */
	public static void updateHDTAuditActivity(JSONObject templateProps)
	{
		try
	    {
			HDTAuthHandler.getDefaultADSResourceBundle(templateProps.getLong("USER_ID"));
			JSONObject activity = new JSONObject();
			activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_MANAGEMENT_TEMPLATES);
			activity.put("ACTIVITY_TYPE_ID", templateProps.getLong("ACTIVITY_TYPE_ID"));
			activity.put("TARGET", templateProps.getString("TEMPLATE_NAME"));
			String tenantName = Office365Handler.getAccountsCache(templateProps.getLong("O365_ACCOUNT_ID")).getString("O365_ACCOUNT");
			activity.put("TECHNICIAN_NAME", UserHandler.getUserCache(templateProps.getLong("USER_ID")));
			activity.put("O365_ACCOUNT_NAME", tenantName);
			// optString yields an empty string when CLIENT_IP is absent, so the IP alone never
			// stops the audit.
			activity.put("CLIENT_IP", templateProps.optString("CLIENT_IP"));
			
	        activity.put("STATUS",templateProps.getString("STATUS_MSG"));
	        HDTAuditHandler.updateHDDAudit(activity, false);
	    }
		catch(Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}
}
