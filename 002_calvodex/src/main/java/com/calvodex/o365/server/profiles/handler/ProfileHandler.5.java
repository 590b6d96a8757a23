package com.calvodex.o365.server.profiles.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileHandler {

    private static Logger logger;


    public static JSONObject getProfileActions(JSONObject criteria, ArrayList params, ADSResourceBundle rb) throws Exception {

        JSONObject categoryInfo = new JSONObject();
        JSONArray actions = new JSONArray();
        Criteria c = null;
        DataObject auditActionsObj = null;
        String table = "";
        SelectQuery query = null;


        // A report profile takes precedence: its actions are read from the profile's action list
        // together with the report profile's chosen parameters. Otherwise the actions come from
        // the base profile found by service and/or profile id. This branch still needs PROFILE_ID
        // in criteria to filter the actions.
        if (criteria.has("REPORT_PROFILE_ID") && criteria.get("REPORT_PROFILE_ID") != null) {

            query = new SelectQueryImpl(Table.getTable("O365AuditVsActions"));
            Join auditAction = new Join("O365AuditVsActions", "O365Parameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, 1);
            Join paramValues = new Join("O365AuditVsActions", "O365ParameterValues", new String[]{"PARAMETER_VALUE_ID"}, new String[]{"PARAMETER_VALUE_ID"}, 1);
            Join profileActions = new Join("O365AuditVsActions", "O365ReportProfileVsParameters", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1);
            // This criteria is attached to the join itself rather than the WHERE clause, so
            // actions not chosen by the report profile still appear with null report-profile
            // columns.
            c = new Criteria(Column.getColumn("O365ReportProfileVsParameters", "REPORT_PROFILE_ID"), criteria.get("REPORT_PROFILE_ID"), 0);
            c = c.and(new Criteria(Column.getColumn("O365ReportProfileVsParameters", "ACTION_ID"), Column.getColumn("O365AuditVsActions", "ACTION_ID"), 0));
            profileActions.setCriteria(c);
            query.addJoin(profileActions);
            query.addJoin(auditAction);
            query.addJoin(paramValues);
            query.addSelectColumn(Column.getColumn("O365ReportProfileVsParameters", "*"));
            query.addSelectColumn(Column.getColumn("O365Parameters", "*"));
            query.addSelectColumn(Column.getColumn("O365ParameterValues", "*"));
            Column cd = Column.getColumn("O365AuditVsActions", "ACTION_ID", "BASE_ACTION_ID");
            query.addSelectColumn(cd);
            query.addSelectColumn(Column.getColumn("O365AuditVsActions", "ACTION_DISPLAY_NAME"));
            c = new Criteria(Column.getColumn("O365Parameters", "PARAMETER_TYPE"), 1L, 0);
            c = c.and(new Criteria(Column.getColumn("O365AuditVsActions", "PROFILE_ID"), criteria.get("PROFILE_ID"), 0));
            if (params != null) {
                // params limits the result to the listed parameter values (IN). A null params
                // means no limit.
                c = c.and(new Criteria(Column.getColumn("O365AuditVsActions", "PARAMETER_VALUE_ID"), params.toArray(), 8));
            }
            query.setCriteria(c);
            // Sorting by PRIORITY ascending fixes the order in which actions are shown.
            query.addSortColumn(new SortColumn(Column.getColumn("O365AuditVsActions", "PRIORITY"), true));
            table = "O365ReportProfileVsParameters";

            auditActionsObj = CommonUtil.getPersistence().get(query);
        } else {

            if (criteria.has("O365_SERVICE")) {
                c = new Criteria(Column.getColumn("O365ProfileDetails", "O365_SERVICE"), criteria.get("O365_SERVICE"), 0);
            }

            if (criteria.has("PROFILE_ID")) {
                c = (c != null) ? c.and(new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), criteria.get("PROFILE_ID"), 0)) : new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), criteria.get("PROFILE_ID"), 0);
            } //TODO setting Criteria error handling

            // If neither O365_SERVICE nor PROFILE_ID is given, c stays null and the lookup has no
            // filter. Only the first row is used then.
            DataObject dObj = CommonUtil.getPersistence().get("O365ProfileDetails", c);
            Row r = dObj.getRow("O365ProfileDetails");

            if (r != null) {
                categoryInfo.put("PROFILE_ID", r.get("PROFILE_ID"));
                // Unlike the report-profile branch, this joins O365Parameters with join type 2
                // rather than 1.
                Join actionJoin = new Join("O365AuditVsActions", "O365Parameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, 2);
                Join paramValues = new Join("O365AuditVsActions", "O365ParameterValues", new String[]{"PARAMETER_VALUE_ID"}, new String[]{"PARAMETER_VALUE_ID"}, 1);
                query = new SelectQueryImpl(Table.getTable("O365AuditVsActions"));
                c = new Criteria(Column.getColumn("O365Parameters", "PARAMETER_TYPE"), 1L, 0);
                query.addJoin(actionJoin);
                query.addJoin(paramValues);
                query.addSelectColumn(Column.getColumn("O365Parameters", "*"));
                query.addSelectColumn(Column.getColumn("O365ParameterValues", "*"));
                Column cd = Column.getColumn("O365AuditVsActions", "ACTION_ID", "BASE_ACTION_ID");
                query.addSelectColumn(Column.getColumn("O365AuditVsActions", "ACTION_DISPLAY_NAME"));
                query.addSelectColumn(cd);
                c = c.and(new Criteria(Column.getColumn("O365AuditVsActions", "PROFILE_ID"), r.get("PROFILE_ID"), 0));

                if (params != null) {
                    c = c.and(new Criteria(Column.getColumn("O365AuditVsActions", "PARAMETER_VALUE_ID"), params.toArray(), 8));
                }

                query.setCriteria(c);
                query.addSortColumn(new SortColumn(Column.getColumn("O365AuditVsActions", "PRIORITY"), true));
                table = "O365Parameters";
            }
        }

        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet ds = null;

        try {
            connection = relationalAPI.getConnection();
            // Builds the SQL for the query but discards the result. If neither branch built a
            // query (no matching profile row), query is null, and the failure here is caught and
            // logged below, so only PROFILE_ID, if anything, is returned.
            relationalAPI.getSelectSQL(query);

            ds = relationalAPI.executeQuery(query, connection);
            // Each row becomes one action. A row that comes from an action has no
            // ACTION_DISPLAY_NAME, so the parameter value's display key is used as the
            // resource-bundle key instead. Either key must be a String present in rb.
            while (ds.next()) {
                JSONObject action = new JSONObject();
                action.put("SERVER_VALUE", ds.getValue("BASE_ACTION_ID"));
                action.put("CLIENT_VALUE", rb.getString((String) ((ds.getValue("ACTION_DISPLAY_NAME") == null) ? ds.getValue("PARAMETER_VALUE_DISPLAY") : ds.getValue("ACTION_DISPLAY_NAME"))));
                // The profile-level query never joins report-profile settings, so every action it
                // returns is listed as disabled.
                if (table.equalsIgnoreCase("O365Parameters")) {
                    action.put("ENABLED", false);
                } else {
                    // REPORT_PROFILE_ID is non-null only when the join to
                    // O365ReportProfileVsParameters matched this action for the requested report
                    // profile. That is how configured actions get flagged as enabled.
                    if (ds.getValue("REPORT_PROFILE_ID") != null) {
                        action.put("ENABLED", true);
                    } else {
                        action.put("ENABLED", false);
                    }
                }
                actions.put(action);

            }

            if (criteria.has("REPORT_PROFILE_ID") && criteria.get("REPORT_PROFILE_ID") != null) {
                // For alerts, the stored alert settings row is merged into the caller's
                // PROFILE_DETAILS. That object is changed in place, and a missing settings row
                // makes r null.
                if(criteria.optBoolean("IS_ALERT")){
                    Criteria alertCrit = new Criteria(Column.getColumn("O365AlertProfileSettings", "REPORT_PROFILE_ID"), criteria.get("REPORT_PROFILE_ID"), 0);
                    Row r = ((DataObject)CommonUtil.getPersistence().get("O365AlertProfileSettings",alertCrit)).getRow("O365AlertProfileSettings",alertCrit);
                    List<String> alertColumns = r.getColumns();
                    JSONObject alertDetails = criteria.getJSONObject("PROFILE_DETAILS");
                    for(String column : alertColumns) {
                        alertDetails.put(column,r.get(column));
                    }
                    // REPORT_PROFILE_ID must be a numeric string here, or parsing fails and the
                    // whole try block is abandoned.
                    alertDetails.put("MAIL_TEMPLATES",NotificationTemplateHandler.getOnlyTemplateProperties("ALERT",Long.parseLong(criteria.getString("REPORT_PROFILE_ID"))));
                    categoryInfo.put("PROFILE_DETAILS",alertDetails);
                }else{
                    categoryInfo.put("PROFILE_DETAILS", criteria.get("PROFILE_DETAILS"));
                }
                ProfileHandler.setConfiguredRules(categoryInfo.getJSONObject("PROFILE_DETAILS"), rb);
            }
            categoryInfo.put("O365_ACTIONS", actions);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, ds);
        }

        return categoryInfo;

    }

    /**
     * Uses the default resource bundle for callers that have no request-specific one.
     */
    public static JSONObject getAccountUsers(JSONObject targetProps) {
        return getAccountUsers(targetProps, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    public static JSONObject getMailboxes(JSONObject targetProps) {
    	return getMailboxes(targetProps, HDTAuthHandler.getDefaultADSResourceBundle());
    }


}
