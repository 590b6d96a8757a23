package com.calvodex.o365.server.profiles.handler;

import com.adventnet.authentication.util.AuthUtil;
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
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.scheduler.SchedulerUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileHandler {

    private static Logger logger;


    public static JSONArray getProfileMacros(Long reportProfileId,String profileName,ADSResourceBundle rb) throws Exception {
        JSONArray macros = new JSONArray();

        List<String> tables = new ArrayList<>();
        tables.add("O365ProfileDetails");
        tables.add("O365ProfileVsColumns");
        tables.add("O365ProfileColumnDetails");
        tables.add("O365AttributeDetails");

        Criteria c = new Criteria(Column.getColumn("O365ProfileColumnDetails","IS_HIDDEN"),true,1);

        if(reportProfileId!=null){
            c = c.and(new Criteria(Column.getColumn("O365ProfileVsColumns","PROFILE_ID"),reportProfileId,0));
        }else if(profileName!=null){
            c = c.and(new Criteria(Column.getColumn("O365ProfileDetails","PROFILE_NAME"),profileName,0));
        }

        c = c.and(new Criteria(Column.getColumn("O365ProfileColumnDetails","FILTERABLE"),0,1));

        DataObject dObj = CommonUtil.getPersistence().get(tables,c);

        if(!dObj.isEmpty()){
            Iterator<Row> it = dObj.getRows("O365ProfileColumnDetails");
            while(it.hasNext()){
                Row r = it.next();
                JSONObject macro = DBUtil.rowToJson(r);
                macro.put("SERVER_VALUE",r.get("COLUMN_NAME"));
                macro.put("CLIENT_VALUE",rb.getString((String)r.get("COLUMN_DISPLAY_NAME")));
                macro.put("COLUMN_DISPLAY_NAME",rb.getString((String)r.get("COLUMN_DISPLAY_NAME")));
                macro.put("ATTRIBUTE", dObj.getRow("O365AttributeDetails", new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), r.get("ATTRIB_ID"), 0)).get("ATTRIB_NAME"));
                macro.put("COLUMN_TYPE",r.get("COLUMN_TYPE"));
                macros.put(macro);
            }
        }

        return macros;
    }

    public static JSONArray getFilterableColumns(Long reportProfileId,String profileName,ADSResourceBundle rb) throws Exception {
        JSONArray macros = new JSONArray();

        List<String> tables = new ArrayList<>();
        tables.add("O365ProfileDetails");
        tables.add("O365ProfileVsColumns");
        tables.add("O365ProfileColumnDetails");
        tables.add("O365AttributeDetails");

        Criteria c = new Criteria(Column.getColumn("O365ProfileColumnDetails","FILTERABLE"),0,1);

        if(reportProfileId!=null){
            c = c.and(new Criteria(Column.getColumn("O365ProfileVsColumns","PROFILE_ID"),reportProfileId,0));
        }else if(profileName!=null){
            c = c.and(new Criteria(Column.getColumn("O365ProfileDetails","PROFILE_NAME"),profileName,0));
        }

        DataObject dObj = CommonUtil.getPersistence().get(tables,c);

        SortColumn sortColumn = new SortColumn(Column.getColumn("O365ProfileColumnDetails","FILTERABLE"),false);

        dObj.sortRows("O365ProfileColumnDetails", new SortColumn[]{sortColumn});
        if(!dObj.isEmpty()){
            Iterator<Row> it = dObj.getRows("O365ProfileColumnDetails");
            while(it.hasNext()){
                Row r = it.next();
                JSONObject macro = DBUtil.rowToJson(r);
                macro.put("SERVER_VALUE",r.get("COLUMN_NAME"));
                macro.put("CLIENT_VALUE",rb.getString((String)r.get("COLUMN_DISPLAY_NAME")));
                macro.put("COLUMN_DISPLAY_NAME",rb.getString((String)r.get("COLUMN_DISPLAY_NAME")));
                macro.put("ATTRIBUTE", dObj.getRow("O365AttributeDetails", new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), r.get("ATTRIB_ID"), 0)).get("ATTRIB_NAME"));
                macro.put("COLUMN_TYPE",r.get("COLUMN_TYPE"));
                macros.put(macro);
            }
        }

        return macros;
    }

    public static JSONArray getProfileMacros(){
        JSONArray macros = new JSONArray();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();

            String[] deprecatedProfilesSubCategory = {"AZURE_ACCOUNT_LOGON"};

            SelectQuery query = new SelectQueryImpl(Table.getTable("O365ProfileColumnDetails"));

            query.addJoin(new Join("O365ProfileColumnDetails","O365ProfileVsColumns",new String[]{"COLUMN_ID"},new String[]{"COLUMN_ID"},1));
            query.addJoin(new Join("O365ProfileVsColumns","O365ProfileDetails",new String[]{"PROFILE_ID"},new String[]{"PROFILE_ID"},1));

            query.addSelectColumn(Column.getColumn("O365ProfileColumnDetails","COLUMN_NAME"));
            query.addSelectColumn(Column.getColumn("O365ProfileColumnDetails","COLUMN_DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn("O365ProfileDetails","CATEGORY_DISPLAY_NAME"));

            query.addGroupByColumn(Column.getColumn("O365ProfileColumnDetails","COLUMN_NAME"));
            query.addGroupByColumn(Column.getColumn("O365ProfileColumnDetails","COLUMN_DISPLAY_NAME"));
            query.addGroupByColumn(Column.getColumn("O365ProfileDetails","CATEGORY_DISPLAY_NAME"));

            Criteria criteria = new Criteria(Column.getColumn("O365ProfileColumnDetails","IS_HIDDEN"),true,1);
            criteria = criteria.and(new Criteria(Column.getColumn("O365ProfileColumnDetails","FILTERABLE"),0,1));
            criteria = criteria.and(new Criteria(Column.getColumn("O365ProfileDetails","PROFILE_BASE_TYPE"),1,0));
            criteria = criteria.and(new Criteria(Column.getColumn("O365ProfileDetails","SUB_CATEGORY"),deprecatedProfilesSubCategory,9));

            query.setCriteria(criteria);

            RelationalAPI relationalAPI =  RelationalAPI.getInstance();
            connection =  relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query,connection);
            JSONObject macroHeaderMap =  new JSONObject();

            while(dataSet.next()){
                String headerValue = (String)dataSet.getAsString("CATEGORY_DISPLAY_NAME");
                if(headerValue!=null){

                    if(!macroHeaderMap.has(headerValue)){
                        macroHeaderMap.put(headerValue,new JSONArray());
                    }

                    JSONObject macro =  new JSONObject();

                    macro.put("CLIENT_VALUE",rb.getString((String)dataSet.getAsString("COLUMN_DISPLAY_NAME")));
                    macro.put("SERVER_VALUE",dataSet.getValue("COLUMN_NAME"));
                    macroHeaderMap.getJSONArray(headerValue).put(macro);
                }

            }

            Iterator keys  = macroHeaderMap.keys();

            while(keys.hasNext()){
                String key = (String)keys.next();
                macros.put(new JSONObject().put("MACRO_HEADER",rb.getString(key)).put("CHILD_MACROS",macroHeaderMap.get(key)));
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while fetching Macros", e);
        }finally {
            DBUtil.safeClose(connection,dataSet);
        }
        return macros;
    }

    public static void getUIComponents(JSONObject uiComponents) {
        getUIComponents(uiComponents, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    public static void getUIComponents(JSONObject uiComponents, ADSResourceBundle rb) {
        JSONArray components = null;
        try {
            Criteria crit = null;
            if (!uiComponents.has("PROFILE_ID")) {
                getProfileDetails(uiComponents);
            }
            List<String> tablesList = new ArrayList<>();
            tablesList.add("O365ProfileVsComponents");
            tablesList.add("O365UIComponents");
            tablesList.add("O365ProfileCriteriaMap");

            crit = new Criteria(Column.getColumn("O365ProfileVsComponents", "PROFILE_ID"), uiComponents.getLong("PROFILE_ID"), 0);
            crit = crit.and(Column.getColumn("O365UIComponents", "COMPONENT_ID"), Column.getColumn("O365ProfileVsComponents", "COMPONENT_ID"), 0);

            Join compJoin = new Join("O365ProfileVsComponents", "O365UIComponents", crit, 1);

            SelectQuery query = new SelectQueryImpl(Table.getTable("O365ProfileVsComponents"));
            query.setCriteria(crit);
            query.addJoin(compJoin);
            query.addSelectColumn(Column.getColumn("O365UIComponents", "*"));
            query.addSelectColumn(Column.getColumn("O365ProfileVsComponents", "*"));

            DataObject dT = CommonUtil.getPersistence().get(tablesList, crit);
            if (!dT.isEmpty()) {
                components = new JSONArray();
                Iterator iterator = dT.getRows("O365UIComponents");
                while (iterator.hasNext()) {
                    JSONObject componentDataModel = new JSONObject();
                    Row comRow = (Row) iterator.next();
                    List<String> columns = comRow.getColumns();
                    for (String column : columns) {
                        if (column.equals("COMPONENT_TYPE")) {
                            componentDataModel.put((String) comRow.get(column), true);
                        } else if (column.equals("COMPONENT_LABEL_PREFIX") || column.equals("COMPONENT_LABEL_SUFFIX")) {
                            componentDataModel.put(column, rb.getString((String) comRow.get(column)));
                        } else {
                            componentDataModel.put(column, comRow.get(column));
                        }
                        if (column.equals("COMPONENT_NAME")) {
                            String componentName = comRow.get(column).toString();
                            if (componentName.equalsIgnoreCase("DB_TIME_PERIOD")) {
                                // Start of the current day minus 31 days, up to one day ahead
                                componentDataModel.put("START_TIME", (System.currentTimeMillis() / (1000 * 60 * 60 * 24)) * (1000 * 60 * 60 * 24) - 31L * 1000 * 60 * 60 * 24);
                                componentDataModel.put("END_TIME", (System.currentTimeMillis() + (1000 * 60 * 60 * 24)));
                                componentDataModel.put("DEFAULT_VALUE", 30);
                            } else if (componentName.equals("BUSINESS_HOURS")) {
                                if (uiComponents.getInt("BUSINESS_HOUR_TYPE") != 1) {
                                    componentDataModel.put("DISABLED", true);
                                    componentDataModel.put("TOOLTIP_TEXT", rb.getString("o365.admin.report_profile_business_hour_disabled"));
                                    componentDataModel.put("BUSINESS_VAL", (uiComponents.getInt("BUSINESS_HOUR_TYPE") == 2) ? "true" : "false");
                                    componentDataModel.put("IS_BUSINESS_HOURS", (uiComponents.getInt("BUSINESS_HOUR_TYPE") == 2));
                                }
                            }
                        }
                    }
                    comRow = dT.getRow("O365ProfileVsComponents", new Criteria(Column.getColumn("O365ProfileVsComponents", "COMPONENT_ID"), comRow.get("COMPONENT_ID"), 0));
                    comRow = dT.getRow("O365ProfileCriteriaMap", new Criteria(Column.getColumn("O365ProfileCriteriaMap", "CRITERIA_ID"), comRow.get("CRITERIA_ID"), 0));
                    columns = comRow.getColumns();
                    for (String column : columns) {
                        componentDataModel.put(column, comRow.get(column));
                    }
                    components.put(componentDataModel);
                }
            }

            uiComponents.put("UI_COMPONENTS", components);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    public static void customizeColumns(JSONObject auditData) throws Exception{
        Long userId = AuthUtil.getUserCredential().getUserId();
        Long reportProfileId = auditData.getLong("REPORT_PROFILE_ID");
        JSONArray allColumns = new JSONArray(auditData.getString("COLUMN_DETAILS"));

        Criteria c = new Criteria(Column.getColumn("O365ReportProfileCustomColumns","REPORT_PROFILE_ID"),reportProfileId,0);
        c = c.and(new Criteria(Column.getColumn("O365ReportProfileCustomColumns","USER_ID"),userId,0));

        DataObject customColumns = CommonUtil.getPersistence().get("O365ReportProfileCustomColumns",c);

        for(int i=0; i<allColumns.length(); i++){
            JSONObject column = (JSONObject) allColumns.getJSONObject(i);
            Row oldRow = customColumns.getRow("O365ReportProfileCustomColumns",new Criteria(Column.getColumn("O365ReportProfileCustomColumns","COLUMN_ID"),column.get("COLUMN_ID"),0));
            if(oldRow!=null){
                oldRow.set("IS_VISIBLE",column.get("IS_VISIBLE"));
                oldRow.set("COLUMN_INDEX",column.getLong("COLUMN_INDEX"));
                if(column.has("SORT_TYPE")){
                    oldRow.set("SORT_ASC", column.getString("SORT_TYPE").equalsIgnoreCase("asc"));
                }else{
                    oldRow.set("SORT_ASC", null);
                }
                customColumns.updateRow(oldRow);
            }else{
                Row newRow = new Row("O365ReportProfileCustomColumns");
                newRow.set("REPORT_PROFILE_ID",reportProfileId);
                newRow.set("USER_ID",userId);
                newRow.set("COLUMN_ID",column.getLong("COLUMN_ID"));
                newRow.set("IS_VISIBLE",column.get("IS_VISIBLE"));
                newRow.set("COLUMN_INDEX",column.getLong("COLUMN_INDEX"));
                if(column.has("SORT_TYPE")){
                    newRow.set("SORT_ASC", column.getString("SORT_TYPE").equalsIgnoreCase("asc"));
                }else{
                    newRow.set("SORT_ASC", null);
                }
                customColumns.addRow(newRow);
            }
        }
        CommonUtil.getPersistence().update(customColumns);
    }

    public static void resetCustomizeColumn(Long reportProfileId){
        try {
            Long userId = AuthUtil.getUserCredential().getUserId();

            Criteria criteria = new Criteria(Column.getColumn("O365ReportProfileCustomColumns","REPORT_PROFILE_ID"),reportProfileId,0);
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportProfileCustomColumns","USER_ID"),userId,0));

            CommonUtil.getPersistence().delete(criteria);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    public static void createNewView(JSONObject auditData) throws Exception {
        Long reportProfileId = auditData.getLong("REPORT_PROFILE_ID");

        Long userId = AuthUtil.getUserCredential().getUserId();

        createViewIfNotAvailable(reportProfileId,userId);

        DataObject dObj = CommonUtil.getPersistenceLite().get("O365ReportProfileCustomView",
                new Criteria(Column.getColumn("O365ReportProfileCustomView","REPORT_PROFILE_ID"),reportProfileId,0)
                        .and(Column.getColumn("O365ReportProfileCustomView","VIEW_NAME"),auditData.getString("VIEW_NAME"),0,false));
        if(!dObj.isEmpty()){
            throw new Exception("o365.audit.view_audit.custom_view_already_exists");
        }
        Row r = new Row("O365ReportProfileCustomView");
        r.set("REPORT_PROFILE_ID",reportProfileId);
        r.set("USER_ID",userId);
        r.set("VIEW_NAME",auditData.getString("VIEW_NAME"));
        r.set("VIEW_TYPE",1L);

        if(auditData.has("GROUP_BY_COLUMNS")){
            r.set("VIEW_COLUMNS",auditData.optString("GROUP_BY_COLUMNS"));
        }
        if(auditData.has("FILTER")){
            r.set("VIEW_FILTER",auditData.optString("FILTER"));
        }

        dObj.addRow(r);

        CommonUtil.getPersistence().add(dObj);
    }

    public static void deleteCustomView(JSONObject auditData) throws Exception{
        Long reportProfileId = auditData.getLong("REPORT_PROFILE_ID");

        Criteria c = new Criteria(Column.getColumn("O365ReportProfileCustomView","REPORT_PROFILE_ID"),reportProfileId,0);
        c = c.and(new Criteria(Column.getColumn("O365ReportProfileCustomView","VIEW_ID"),auditData.getString("VIEW_ID"),0));
        CommonUtil.getPersistence().delete(c);
    }
    public static Boolean isUserSpecifiedProfile(Long userId,Long reportProfile){
        try {
            Criteria criteria = new Criteria(Column.getColumn("O365ProfileLHSPanelMenus","REPORT_PROFILE_ID"),reportProfile,0);
            criteria = criteria.and(new Criteria(Column.getColumn("O365ProfileLHSPanelMenus","USER_ID"),userId,0));
            DataObject dO = CommonUtil.getPersistence().get("O365ProfileLHSPanelMenus",criteria);
            return dO.size("O365ProfileLHSPanelMenus") > 0;
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return false;
    }

    public static ArrayList<JSONObject> getProfileTargets(long reportProfileId){
       ArrayList<JSONObject> targets  = new ArrayList<>();
        try {
            DataObject dO = CommonUtil.getPersistenceLite().get("O365ReportProfileVsTarget",new Criteria(Column.getColumn("O365ReportProfileVsTarget","REPORT_PROFILE_ID"),Long.valueOf(reportProfileId),0));

            Iterator<Row> rows = dO.getRows("O365ReportProfileVsTarget");
            while(rows.hasNext()){
                Row r = rows.next();
                JSONObject target = new JSONObject();
                target.put("OBJECT_ID",r.get("OBJECT_ID"));
                target.put("USER_PRINCIPAL_NAME",r.get("USER_PRINCIPAL_NAME"));
                target.put("OBJECT_TYPE",r.get("OBJECT_TYPE"));
                targets.add(target);
            }

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return targets;
    }

    public static JSONObject convertTempProfileToPermanent(JSONObject details) throws Exception{

        Criteria c = (new Criteria(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_ID"),details.get("REPORT_PROFILE_ID"),0)).or(new Criteria(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_NAME"),
                details.get("REPORT_PROFILE_NAME"),0,false));
        DataObject dObj = CommonUtil.getPersistenceLite().get("O365ReportProfiles",
                c);
        if(!dObj.isEmpty()){
            Row r = dObj.getRow("O365ReportProfiles", new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_NAME"), details.get("REPORT_PROFILE_NAME"), 0, false));
            if(r!=null && !r.get("REPORT_PROFILE_ID").equals(details.get("REPORT_PROFILE_ID"))){
                throw new Exception("Name already exists");
            }
            Row profileRow = dObj.getRow("O365ReportProfiles",new Criteria(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_ID"),details.get("REPORT_PROFILE_ID"),0));

            profileRow.set("REPORT_PROFILE_NAME",details.get("REPORT_PROFILE_NAME"));
            profileRow.set("IS_TEMPORARY",false);
            if(details.has("SCHEDULE_DETAILS")){
                JSONObject scd = details.getJSONObject("SCHEDULE_DETAILS");
                scd.put("TASK_NAME", "O365ContentSearchTask");
                scd.put("SCHEDULE_NAME", "MAIL_CONTENT_"+details.getString("REPORT_PROFILE_NAME"));
                scd.put("DESCRIPTION",details.getString("REPORT_PROFILE_NAME"));
                DataObject schDo = new WritableDataObject();
                SchedulerUtil.populateScheduleTables(scd, schDo);
                CommonUtil.getPersistenceLite().update(schDo);

                profileRow.set("SCHEDULE_ID",schDo.getRow("Schedule").get("SCHEDULE_ID"));

            }

            Row lhsRow = ProfileHandler.createAuditLHSRow(profileRow, details.optString("CATEGORY_GROUP"), null, false); // No I18N

            dObj.addRow(lhsRow);

            dObj.updateRow(profileRow);
            CommonUtil.getPersistenceLite().update(dObj);

            JSONObject lhs = DBUtil.rowToJson(lhsRow);
            lhs.put("MODEL_ID",profileRow.get("REPORT_PROFILE_ID"));
            details.put("LHS_MENU",lhs);

        }
        return details;

    }

}
