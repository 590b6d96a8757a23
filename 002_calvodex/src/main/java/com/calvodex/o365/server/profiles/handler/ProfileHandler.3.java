package com.calvodex.o365.server.profiles.handler;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;
import com.calvodex.o365.server.profiles.ProfileConstants;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.rules.RuleUtil;
import com.calvodex.o365.server.scheduler.ScheduleConstants;
import com.calvodex.o365.server.scheduler.ScheduleHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileHandler{

    private static Logger logger;

    public static JSONObject editReportProfile(JSONObject profileDetails) throws Exception
    {
        JSONObject profile = new JSONObject();

        Criteria c = new Criteria(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_NAME"), profileDetails.get("REPORT_PROFILE_NAME"), 0);
        c = c.and(new Criteria(Column.getColumn("O365ReportProfiles","PROFILE_TYPE"), profileDetails.get("PROFILE_TYPE"), 0));
        c = c.and(new Criteria(Column.getColumn("O365ReportProfiles","O365_ACCOUNT_ID"), profileDetails.get("O365_ACCOUNT_ID"), 0));
        DataObject tableObj = CommonUtil.getPersistence().get("O365ReportProfiles", (Criteria) null);
        DataObject dObjlhs = CommonUtil.getPersistence().get("O365ProfileLHSPanelMenus", (Criteria) null);
        Criteria criteria = new Criteria(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"), 0)
                .and(new Criteria(Column.getColumn("O365ReportProfiles","CREATED_BY"), profileDetails.getLong("USER_ID"), 0));
        // Only the profile's creator or the default admin may edit it
        if(CommonUtil.getPersistenceLite().get("O365ReportProfiles",criteria).isEmpty() && !RoleHandler.getDefaultAdminUserId().equals(profileDetails.getLong("USER_ID")))
        {
            throw new IllegalAccessException("o365.admin.profiles.actions_not_allowed");
        }
        if (!tableObj.isEmpty()) {
            Row duplicateRow = tableObj.getRow("O365ReportProfiles", c);
            Long reportProfileId = profileDetails.getLong("REPORT_PROFILE_ID");
            if (duplicateRow != null && !duplicateRow.get("REPORT_PROFILE_ID").equals(reportProfileId)) {
                throw new Exception("Name already exists");
            }

            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
            sq.addJoin(new Join("O365ReportProfiles", "O365ProfileDetails", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 1));
            sq.addJoin(new Join("O365ReportProfiles", "O365ReportProfileRules", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, 1));
            sq.addJoin(new Join("O365ReportProfileRules", "O365Rules", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
            sq.addJoin(new Join("O365Rules", "O365RuleConditions", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
            sq.addJoin(new Join("O365RuleConditions", "O365Conditions", new String[]{"CONDITION_ID"}, new String[]{"CONDITION_ID"}, 1));
            sq.addJoin(new Join("O365Conditions", "O365ConditionValues", new String[]{"CONDITION_ID"}, new String[]{"CONDITION_ID"}, 1));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            sq.setCriteria(new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), 0));
            DataObject dObj = CommonUtil.getPersistenceLite().get(sq);
            Row r = dObj.getFirstRow("O365ReportProfiles");
            r = dObj.getRow("O365ReportProfiles", new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), 0));
            double changeInVersion = 0.0;
            Row r1 = dObjlhs.getRow("O365ProfileLHSPanelMenus",
                    new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), 0));
            List<String> columns = r.getColumns();
            profileDetails.put("MODIFIED_TIME", new Timestamp(System.currentTimeMillis()));
            Long userId = AuthUtil.getUserCredential().getUserId();
            profileDetails.put("MODIFIED_BY", userId);
            profileDetails.put("ALL_TARGET", !profileDetails.has("TARGETS"));
            profileDetails.put("ALL_CALLER", !profileDetails.has("CALLERS"));
            Boolean menuNameUpdate =false;
            for (String column : columns) {
                if (profileDetails.has(column)) {
                    if(column.equalsIgnoreCase("REPORT_PROFILE_NAME")){
                        menuNameUpdate =true;
                        r1.set("MENU_NAME", profileDetails.get(column));
                        r1.set("MENU_DISPLAY_NAME", profileDetails.get(column));
                    }
                    else if(column.equalsIgnoreCase("BUSINESS_HOUR_TYPE")){
                        changeInVersion = 1.0;
                    }
                    r.set(column, profileDetails.get(column) == JSONObject.NULL ? null : profileDetails.get(column));
                }
            }
            profileDetails.put("RULE_NAME",profileDetails.get("REPORT_PROFILE_NAME"));
            if (profileDetails.has("RULES")) {
                if (dObj.containsTable("O365Rules")) {
                    RuleUtil.updateFilterToRuleDO(profileDetails, profileDetails.getJSONArray("RULES"), dObj);
                    changeInVersion = 1.0;
                }
                else {
                    RuleUtil.updateFilterToRuleDO(profileDetails, profileDetails.getJSONArray("RULES"), dObj);
                    Row profRule = new Row("O365ReportProfileRules");
                    profRule.set("RULE_ID", dObj.getFirstRow("O365Rules").get("RULE_ID"));
                    profRule.set("REPORT_PROFILE_ID", reportProfileId);
                    profRule.set("CUSTOM_RULE_FIELDS_ID_MAP", "t");
                    dObj.addRow(profRule);
                    changeInVersion = 1.0;
                }
            }
            Long profileVersion = Long.parseLong(r.get("REPORT_PROFILE_VERSION").toString()) + 1L;
            r.set("REPORT_PROFILE_VERSION", profileVersion);
            profileDetails.put("REPORT_PROFILE_VERSION", profileVersion);
            dObj.updateRow(createAuditLHSRow(dObj,r,profileDetails.getString("CATEGORY_GROUP"),null,true));
            dObj.updateRow(r);
            CommonUtil.getPersistence().update(dObj);
            if(menuNameUpdate) {
                dObjlhs.updateRow(r1);
                CommonUtil.getPersistence().update(dObjlhs);
            }
            if(profileDetails.has("O365_ACTIONS")){
                JSONArray actions = new JSONArray(profileDetails.getString("O365_ACTIONS"));
                DataObject actionObj = CommonUtil.getPersistence().get("O365ReportProfileVsParameters", new Criteria(Column.getColumn("O365ReportProfileVsParameters","REPORT_PROFILE_ID"),reportProfileId,0));
                actionObj.deleteRows("O365ReportProfileVsParameters", (Criteria) null);
                for(int i=0;i<actions.length();i++){
                    Row row = new Row("O365ReportProfileVsParameters");
                    row.set("REPORT_PROFILE_ID",reportProfileId);
                    row.set("ACTION_ID",actions.getLong(i));
                    row.set("ENABLED",true);
                    actionObj.addRow(row);
                }
                CommonUtil.getPersistence().update(actionObj);
            }
            if(profileDetails.optBoolean("IS_ALERT")){
                Row alertRow = new Row("O365AlertProfileSettings");
                UpdateQuery up = new UpdateQueryImpl("O365AlertProfileSettings");
                up.setCriteria(new Criteria(Column.getColumn("O365AlertProfileSettings","REPORT_PROFILE_ID"),reportProfileId,0));
                for(String key: alertRow.getColumns()){
                    if(profileDetails.has(key)){
                        up.setUpdateColumn(key,profileDetails.get(key));
                    }
                }
                CommonUtil.getPersistence().update(up);
                if(profileDetails.optBoolean("EMAIL_ALERT")){
                    NotificationTemplateHandler.manageConfiguredTemplates("ALERT",reportProfileId,profileDetails.getJSONArray("MAIL_TEMPLATES"));
                }else{
                    NotificationTemplateHandler.manageConfiguredTemplates("ALERT",reportProfileId,null);
                }
            }
            HDTAuthObject.removeOldAuthObject(AuthUtil.getUserCredential().getUserId());
            return profile;
        }
        else {
            throw new Exception("Profile Not Found");
        }
    }

    public static JSONArray updateRecipientTypes(JSONArray users, Long accountId)
    {
        DataSet dataSet = null;
        Connection connection = null;

        try
        {
            String[] list = new String[users.length()];
            for(int i=0;i<users.length();i++){
                list[i] = users.getJSONObject(i).getString("USER_PRINCIPAL_NAME");
            }

            Criteria crit = new Criteria(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"), accountId, 0);
            crit = crit.and(new Criteria(Column.getColumn("O365Mailboxes", "MAILBOX_UPN"), list, 8));

            String[] columnList = {"OBJECT_ID", "MAILBOX_UPN", "RECIPIENT_TYPE_DETAILS"};

            SelectQuery query = new SelectQueryImpl(Table.getTable("O365Mailboxes"));
            query.addSelectColumns(DBUtil.getSelectColumnList("O365Mailboxes", columnList));
            query.setCriteria(crit);

            RelationalAPI relationalAPI =  RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);

            if (dataSet.next())
            {
                do
                {
                    for(int i=0;i<users.length();i++) {
                        if (users.getJSONObject(i).getString("USER_PRINCIPAL_NAME").equalsIgnoreCase((String) dataSet.getValue("MAILBOX_UPN"))) {
                            users.getJSONObject(i).put("RECIPIENT_TYPE_DETAILS", dataSet.getValue("RECIPIENT_TYPE_DETAILS"));
                        }
                    }
                }while (dataSet.next());
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        finally
        {
            if (dataSet != null)
            {
                try {
                    dataSet.close();
                } catch (SQLException e) {
                    logger.log(Level.INFO, e.getMessage(), e);
                }
            }

            if (connection != null)
            {
                try {
                    connection.close();
                } catch (SQLException e) {
                    logger.log(Level.INFO, e.getMessage(), e);
                }
            }
        }

        return users;
    }

    public static Long getCount(String tableName, Join join, Criteria crit)
    {
        Long count = null;
        try{
            SelectQuery countQuery = new SelectQueryImpl(Table.getTable(tableName));
            countQuery.addSelectColumn(Column.getColumn(tableName, tableName.equalsIgnoreCase("O365groups") ? "GROUP_ID" : "OBJECT_ID"));
            countQuery.addJoin(join);
            countQuery.setCriteria(crit);
            count = (long) ReportHandler.getQueryResultCount(countQuery);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }

        return count;
    }

    private static void updateAuditAlertActivities(Long[] ids, JSONObject activity) throws Exception {
        Criteria c = new Criteria(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_ID"), ids, 8);
        DataObject dataObject = CommonUtil.getPersistence().get("O365ReportProfiles", c);

        if(!dataObject.isEmpty()){
            Iterator<Row> iterator = dataObject.getRows("O365ReportProfiles");
            DataObject activityDO = CommonUtil.getPersistence().constructDataObject();
            Row reportProfile;
            while (iterator.hasNext()){
                reportProfile = iterator.next();
                Row activityRow = new Row("O365HDTActivityDetails");
                activityRow.set("TARGET", reportProfile.get("REPORT_PROFILE_NAME"));
                activityRow.set("ACTIVITY_TYPE_ID", activity.getString("ACTIVITY_TYPE_ID"));
                activityRow.set("STATUS", activity.getString("STATUS"));
                activityRow.set("ACTIVITY_TIME", new Timestamp(System.currentTimeMillis()));
                activityRow.set("TECHNICIAN_NAME",AuthUtil.getUserCredential().getLoginName());
                if (reportProfile.get("O365_ACCOUNT_ID") != null) {
                    activityRow.set("O365_ACCOUNT_NAME", Office365Handler.getAccountsCache((Long) reportProfile.get("O365_ACCOUNT_ID")).get("O365_ACCOUNT"));
                }
                if (ProfileConstants.AUDIT_PROFILE.equals(reportProfile.get("PROFILE_TYPE"))) {
                    activityRow.set("CATEGORY_ID", HDTAuditHandler.ACTIVITY_AUDIT);
                } else if (ProfileConstants.ALERT_PROFILE.equals(reportProfile.get("PROFILE_TYPE"))) {
                    activityRow.set("CATEGORY_ID", HDTAuditHandler.ACTIVITY_ALERT);
                } else if (ProfileConstants.CONTENT_PROFILE.equals(reportProfile.get("PROFILE_TYPE"))) {
                    activityRow.set("CATEGORY_ID", HDTAuditHandler.MAIL_CONTENT);
                }
                activityRow.set("CLIENT_IP", activity.opt("CLIENT_IP"));
                activityDO.addRow(activityRow);
            }
            CommonUtil.getPersistence().update(activityDO);
        }
    }

    public static JSONObject enableDisableProfiles(JSONArray profileIds, Boolean enable) throws Exception {
        JSONObject activity = new JSONObject();
        activity.put("ACTIVITY_TYPE_ID", enable ? HDTAuditHandler.ENABLE : HDTAuditHandler.DISABLE);
        activity.put("STATUS", "o365.admin.report_profiles.success_update");
        activity.put("CLIENT_IP", AuthUtil.getUserCredential().getHostName());
        Long[] ids = new Long[profileIds.length()];
        for(int i=0;i<profileIds.length();i++){
            ids[i] = profileIds.getLong(i);
        }
        updateAuditAlertActivities(ids, activity);
        Criteria c = new Criteria(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_ID"), ids, 8);
        UpdateQuery updateQuery = new UpdateQueryImpl("O365ReportProfiles");
        updateQuery.setUpdateColumn("ENABLED",enable);
        updateQuery.setCriteria(c);
        CommonUtil.getPersistence().update(updateQuery);
        if(!enable){
            ScheduleHandler.disableSchedulers(ScheduleConstants.Module.AUDIT);
        }
        return new JSONObject();
    }

    public static void deleteProfiles(JSONArray profileIds, JSONObject activity) throws Exception
    {
        Long[] ids = new Long[profileIds.length()];
        for(int i=0;i<profileIds.length();i++){
            ids[i] = profileIds.getLong(i);
        }
        updateAuditAlertActivities(ids, activity);
        deleteProfileSchedulers(ids);
        Criteria c = new Criteria(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_ID"), ids, 8);
        CommonUtil.getPersistence().delete(c);
        ScheduleHandler.removeEmptySchedules(ScheduleConstants.Module.AUDIT);
    }

    public static void deleteProfileSchedulers(Long[] ids)
    {
        try{

            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
            Criteria c = new Criteria(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_ID"), ids, 8);
            sq.addSelectColumn(Column.getColumn("O365ReportProfiles","SCHEDULE_ID"));
            sq.setCriteria(c);

            DerivedColumn dc = new DerivedColumn("SCHEDULE_ID", sq);
            Criteria deleteCrit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), dc, 8);
            DeleteQuery deleteQuery = new DeleteQueryImpl("Schedule");
            deleteQuery.setCriteria(deleteCrit);
            CommonUtil.getPersistence().delete(deleteQuery);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Creates the default profiles for an Office 365 account, using the product's default locale.
     *
     * @param userId Id of the user who does this task.
     * @param o365AccountId Id of O365 account, for which default profiles should be created.
     */
    public static void populateDefaultProfiles(Long userId, Long o365AccountId) throws Exception
    {
        String locale = CommonUtil.getProductParamValue("DEFAULT_LOCALE");
        if(locale == null || locale.startsWith("--"))
        {
            populateDefaultProfiles(userId, o365AccountId, I18N.getInstance().getBundle(I18NUtil.getLocale("en_US")));
        }
        else
        {
            populateDefaultProfiles(userId, o365AccountId, I18N.getInstance().getBundle(I18NUtil.getLocale(locale)));
        }
    }

}
