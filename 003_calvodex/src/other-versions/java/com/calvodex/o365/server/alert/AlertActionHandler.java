/*
 * Builds and runs the queries behind the alert screens, reading parameters from a caller-supplied
 * JSONObject and writing results back into that same object rather than returning them. It covers
 * severity counts, the latest alerts, paged alert rows for a profile and the full detail of one
 * alerted object, plus deleting alerts and storing alert-retention settings. Read methods first
 * check the caller's HDTAuthObject: super or default admins see every alert of the account, while
 * other users are held to their delegated report profiles. Result sets come from RelationalAPI
 * connections and are closed in each finally block through DBUtil.safeClose. getAlertData caches
 * the ALL_ALERT profile id in a static field shared by every call.
 */
package com.calvodex.o365.server.alert;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBBaseQueryBuilder;
import com.calvodex.o365.server.db.DBQuery;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.profiles.ProfileQueryConstructor;
import com.calvodex.o365.server.profiles.ReportProfileType;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertActionHandler {
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Works out the paging window for the caller's alert messages, limited to the delegated report
     * profiles of the current session user, using the same page arithmetic as getAlertData.
     */
    public static void getAlertMessages(final JSONObject alertProps) throws Exception {
        final HDTAuthObject authObject = HDTAuthHandler.getAuthObject();

        // Copies the delegated profile ids into a list so they can be turned into a criteria array
        // below.
        final ArrayList actions = new ArrayList(authObject.getDelegatedReportProfile());
        final SelectQuery alertQuery = new SelectQueryImpl(Table.getTable("O365AlertMessages"));
        alertQuery.addSelectColumn(Column.getColumn("O365AlertMessages", "*"));

        // With no delegated profiles, no profile restriction is set and the count covers every
        // alert message.
        if(actions.size() > 0){
            Criteria actionCrit = new Criteria(Column.getColumn("O365AlertMessages", "REPORT_PROFILE_ID"), actions.toArray(), 8);
            alertQuery.setCriteria(actionCrit);
        }

        // Without NAVIGATION the first page of 25 rows is assumed; RECORDS_PER_PAGE must be
        // non-zero, because it is used as a divisor below.
        final JSONObject navigation = alertProps.has("NAVIGATION") ? alertProps.getJSONObject("NAVIGATION") : new JSONObject("{\"START_COUNT\":1,\"RECORDS_PER_PAGE\":25,\"END_COUNT\":25,\"PAGE_NAVIGATION\":1}");

        final int totalCount = DBUtil.getQueryResultCount(alertQuery);

        int startCount = 1;
        final int recPerPage = navigation.getInt("RECORDS_PER_PAGE");
        // Integer division gives the number of full pages only; for example, 53 rows at 25 per
        // page gives 2.
        int maxPageNav = totalCount / recPerPage;
        int pageNav = navigation.getInt("PAGE_NAVIGATION");


        // A page of -1 or past the end moves to the last page, which is partial when rows remain;
        // 53 rows at 25 per page gives 53 % 25 = 3, so the page is 3.
        if ((pageNav == -1) || (pageNav > maxPageNav)) {
            if (totalCount % recPerPage == 0) {
                pageNav = maxPageNav;
            } else {
                pageNav = maxPageNav + 1;
            }
        }

        if (totalCount != 0) {
            // Converts the 1-based page into a 1-based first row, so page 3 at 25 per page starts
            // at 1 + 75 - 25 = 51; with no rows the start is 0.
            startCount = 1 + ((recPerPage * pageNav) - (recPerPage));
        } else {
            startCount = 0;
        }

        alertQuery.setRange(new Range(startCount, recPerPage));

    }

    /**
     * Fills alertDetails with one count per severity label (CRITICAL, TROUBLE, ATTENTION) for one
     * account and time window. Labels with no matching rows are not written, and query errors are
     * logged, not thrown.
     */
    public static void getAlertSummary(final JSONObject alertDetails) throws Exception {
        // When the licence has no ALERT module the method returns without writing any key.
        if(!LicenseManager.getInstance().moduleVsService.containsKey("ALERT")) return;

        // USER_ID and O365_ACCOUNT_ID are optional in the input; they default to the logged-in
        // user and the default account, and both are written back at the end.
        Long userId = alertDetails.has("USER_ID") ? alertDetails.getLong("USER_ID") : AuthUtil.getUserCredential().getUserId();
        Long accountId;
        if(alertDetails.has("O365_ACCOUNT_ID")){
            accountId = alertDetails.getLong("O365_ACCOUNT_ID");
        }else{
            accountId = Office365Handler.getDefaultAccountId();
        }

        // The auth object is loaded for the resolved user id, not taken from the current session,
        // so a summary can be built for another user.
        final HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
        final ArrayList actions = new ArrayList(authObject.getDelegatedReportProfile());
        final List<Column> groupBycolumns = new ArrayList<Column>();
        groupBycolumns.add(Column.getColumn("O365AlertMessages", "SEVERITY", "O365AlertMessages/SEVERITY"));
        final GroupByClause gr = new GroupByClause(groupBycolumns);
        final SelectQuery dataQuery = new SelectQueryImpl(Table.getTable("O365AlertMessages"));
        dataQuery.addSelectColumns(groupBycolumns);
        dataQuery.setGroupByClause(gr);
        // Every summary is limited to a single account; the profile and UI filters below are ANDed
        // onto this criterion.
        Criteria c = new Criteria(Column.getColumn("O365AlertMessages","O365_ACCOUNT_ID"), accountId, 0);

        // Non-default admins are held to alerts whose report profile is among their delegated
        // profiles and is either shared or created by them.
        if (!authObject.isDefaultAdmin) {
            dataQuery.addJoin(new Join("O365AlertMessages","O365ReportProfiles",new String[]{"REPORT_PROFILE_ID"},new String[]{"REPORT_PROFILE_ID"}, 2));
            dataQuery.addJoin(new Join("O365ReportProfiles","O365ProfileLHSPanelMenus",new String[]{"REPORT_PROFILE_ID"},new String[]{"REPORT_PROFILE_ID"}, 1));
            Criteria userCriteria = new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "REPORT_PROFILE_ID"), authObject.getDelegatedReportProfile().toArray(), 8);
            // A null USER_ID in O365ProfileLHSPanelMenus is treated as a shared menu, so the row
            // passes with or without a CREATED_BY match.
            userCriteria = userCriteria.and(new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "USER_ID"), null, 0).or(new Criteria(Column.getColumn("O365ReportProfiles", "CREATED_BY"), userId, 0)));
            if (c != null) {
                c = c.and(userCriteria);
            } else {
                c = userCriteria;
            }
        }
        // Dashboard calls skip the profile UI filters. Other calls load UI_COMPONENTS when the
        // caller did not supply them, and then AND the resulting criteria.
        if(!alertDetails.optBoolean("IS_DASHBOARD")){
            if (!alertDetails.has("UI_COMPONENTS")) {
                ProfileHandler.getUIComponents(alertDetails);
            }
            ProfileQueryConstructor.fillProfileColumnDetails(alertDetails);
            final Criteria dataCrit = ProfileQueryConstructor.getUIComponentCriteria(alertDetails.optJSONArray("UI_COMPONENTS"), alertDetails);
            c = (dataCrit != null) ? (c.and(dataCrit)) : c;
        }
        // Written back so later steps and the caller see the user and account that were actually
        // used.
        alertDetails.put("USER_ID",userId);
        alertDetails.put("O365_ACCOUNT_ID",accountId);
        dataQuery.setCriteria(c);
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet ds = null;
        try {
            connection = relationalAPI.getConnection();
            final DBQuery dbQuery = new DBQuery(dataQuery);
            // START_TIME and END_TIME default to a window of the last 2592000000 ms, which is 30 ×
            // 24 × 3600 × 1000, or 30 days, ending now.
            dbQuery.setMinMaxTime(alertDetails.optLong("START_TIME", System.currentTimeMillis() - 2592000000L), alertDetails.optLong("END_TIME", System.currentTimeMillis()));
            final String query = dbQuery.getSelectSQL();
            ds = relationalAPI.executeQuery(query, connection);
            final String column = "O365AlertMessages/SEVERITY";
            while (ds.next()) {
                // Severity 3 maps to CRITICAL, 2 to TROUBLE and any other value to ATTENTION. If
                // several other severity values occur, each one writes the same ATTENTION key, so
                // the last row read is the one kept.
                String level = (ds.getValue(column).equals(3L)) ?"CRITICAL": (ds.getValue(column).equals(2L)) ?"TROUBLE":"ATTENTION";
                alertDetails.put(level, ds.getValue("COUNT_COLUMN"));
            }
        } catch (Exception e) {
            // The exception is only logged, so the caller cannot tell a failure from an empty
            // result except by the missing keys.
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, ds);
        }
    }

    /**
     * Uses the default resource bundle for the error text returned when access is refused.
     */
    public static void getRecentAlerts(final JSONObject alertProps) throws Exception {
        getRecentAlerts(alertProps, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Puts up to 25 alerts for one account from the last 30 days into RECENT_ALERTS, one
     * JSONObject per row keyed by column name. Users without access get an empty array and an
     * eSTATUS message instead.
     */
    public static void getRecentAlerts(final JSONObject alertProps, final ADSResourceBundle rb) throws Exception {

        if(!LicenseManager.getInstance().moduleVsService.containsKey("ALERT")) return;

        // USER_ID is read with getLong here, so it must be present; a missing key throws before
        // any query is built.
        final HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(alertProps.getLong("USER_ID"));
        Long accountId;
        if(alertProps.has("O365_ACCOUNT_ID")){
            accountId = alertProps.getLong("O365_ACCOUNT_ID");
        }else{
            accountId = Office365Handler.getDefaultAccountId();
        }

        // Access is granted by the ALERT tab, by a missing account id or by super-admin rights on
        // the account.
        if (authObject.tabs.contains("ALERT") || accountId == null || authObject.isSuperAdmin(accountId)) {

            final ArrayList actions = new ArrayList(authObject.getDelegatedReportProfile());
            final Long userId = alertProps.has("USER_ID") ? alertProps.getLong("USER_ID") : AuthUtil.getUserCredential().getUserId();
            Criteria c = new Criteria(Column.getColumn("O365AlertMessages", "O365_ACCOUNT_ID"), accountId, 0);

            final SelectQuery alertQuery = new SelectQueryImpl(Table.getTable("O365AlertMessages"));

            // Non-super-admins see only alerts from their delegated profiles, and only from
            // profiles they created themselves; unlike getAlertSummary, shared profiles are not
            // admitted here.
            if (!authObject.isSuperAdmin(accountId)) {
                alertQuery.addJoin(new Join("O365AlertMessages", "O365ReportProfiles", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, 2));

                if (actions != null) {
                    c = c.and(new Criteria(Column.getColumn("O365AlertMessages", "REPORT_PROFILE_ID"), actions.toArray(), 8));
                }
                c = c.and(new Criteria(Column.getColumn("O365ReportProfiles", "CREATED_BY"), userId, 0));
            }

            // A Row of O365AlertMessages lists the table's columns, so every column is selected,
            // each under a "table/column" alias that is used again when reading values.
            final Row row = new Row("O365AlertMessages");

            ArrayList<Column> columns = new ArrayList<Column>();
            for (String col : row.getColumns()) {
                columns.add(Column.getColumn("O365AlertMessages", col,"O365AlertMessages/"+col));
            }
            alertQuery.addSelectColumns(columns);
            // Fixed page of 25 rows; no NAVIGATION input is read in this method.
            alertQuery.setRange(new Range(0, 25));
            alertQuery.setCriteria(c);
            // Descending by creation time, so the newest alerts fill the 25 slots.
            alertQuery.addSortColumn(new SortColumn(Column.getColumn("O365AlertMessages","CREATION_TIME","O365AlertMessages/CREATION_TIME"), false));

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            Connection connection = null;
            DataSet ds = null;
            try {
                connection = relationalAPI.getConnection();
                final DBQuery dbQuery = new DBQuery(alertQuery);
                // Fixed 30-day window ending now; START_TIME and END_TIME in the input are not
                // consulted here.
                dbQuery.setMinMaxTime(System.currentTimeMillis()-2592000000l, System.currentTimeMillis());
                final String query = dbQuery.getSelectSQL();
                DBBaseQueryBuilder.logger.info("queryss:" + query);

                ds = relationalAPI.executeQuery(query, connection);
                JSONArray alerts = new JSONArray();
                // Timestamps are formatted in the time zone of the resolved user id.
                final SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(userId);
                final Row alerMessagesTablw = new Row("O365AlertMessages");
                while (ds.next()) {
                    final JSONObject alert = new JSONObject();
                    for (Column column : columns) {
                        // CREATION_TIME is read as a timestamp and sent as formatted text; every
                        // other column keeps the raw value under its plain column name.
                        if (column.getColumnName().equalsIgnoreCase("CREATION_TIME"))
                            alert.put(column.getColumnName(), sdf.format(ds.getAsTimestamp(column.getColumnAlias())));
                        else
                            alert.put(column.getColumnName(), ds.getValue(column.getColumnAlias()));
                    }
                    alerts.put(alert);
                }
                alertProps.put("RECENT_ALERTS", alerts);
            } catch (Exception e) {
                // Unlike the other read methods, errors here are rethrown after logging, so
                // RECENT_ALERTS is left unset on failure.
                logger.log(Level.INFO, e.getMessage(), e);
                throw e;
            } finally {
                DBUtil.safeClose(connection, ds);
            }
        } else {
            // Refused callers still get a RECENT_ALERTS key, so a reader of the key gets an empty
            // list.
            alertProps.put("RECENT_ALERTS", new JSONArray());
            alertProps.put("eSTATUS",rb.getString("o365.restapi.error.api_not_allowed_for_user"));
        }
    }

    /**
     * Deletes the alert messages whose ALERT_UNIQUE_ID is in the given array; each entry must be
     * convertible to a long, or getLong throws before anything is deleted.
     */
    public static void deleteAlertMessages(final JSONArray deleteIds) throws Exception {
        final Long[] ids = new Long[deleteIds.length()];
        for(int i =0 ; i< deleteIds.length() ; i++){
            ids[i] = deleteIds.getLong(i);
        }
        // All ids go into one criterion, so the deletion runs as a single persistence call.
        final Criteria c = new Criteria(Column.getColumn("O365AlertMessages","ALERT_UNIQUE_ID"), ids, 8);
        (CommonUtil.getPersistence()).delete(c);
    }

    /**
     * Stores the DELETE_OLD_ALERTS flag and the ALERT_THRESHOLD value on the audit configuration
     * of one account.
     */
    public static void scheduleAlertDeletion(final JSONObject deleteSettings) throws Exception {

        // Both settings keys are read with strict getters, so a missing or mistyped value throws
        // before the update is issued.
        final Criteria c = new Criteria(Column.getColumn("O365AuditConfiguration","O365_ACCOUNT_ID"), deleteSettings.get("O365_ACCOUNT_ID"), 0);
        final UpdateQuery update = new UpdateQueryImpl("O365AuditConfiguration");
        update.setCriteria(c);
        update.setUpdateColumn("DELETE_OLD_ALERTS", deleteSettings.getBoolean("DELETE_OLD_ALERTS"));
        update.setUpdateColumn("ALERT_THRESHOLD", deleteSettings.getLong("ALERT_THRESHOLD"));
        (CommonUtil.getPersistence()).update(update);
    }

    /**
     * Cached id of the ALL_ALERT profile, looked up on the first getAlertData call and reused by
     * every later call.
     */
    public static Long alertProfileId = null;

    /**
     * Loads one page of alert rows for a profile into DATA_ARRAY, with column details and
     * NAVIGATION counts. A disabled profile other than ALL_ALERT only gets ENABLED set to false
     * and no data.
     */
    public static void getAlertData(final JSONObject profileDetails) throws Exception {

        // The account id defaults to the default account; the same default is used again for the
        // account criterion further down.
        final Long accountId = profileDetails.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId());
        final Long userId = profileDetails.has("USER_ID") ? profileDetails.getLong("USER_ID") : AuthUtil.getUserCredential().getUserId();
        final HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
        if(alertProfileId == null) alertProfileId = ProfileHandler.getProfileId("ALL_ALERT");
        Criteria filterCriteria = null;
        ProfileHandler.getProfileDetails(profileDetails);
        // The ALL_ALERT profile is queried even when its ENABLED flag is off.
        if(!profileDetails.optBoolean("ENABLED") && profileDetails.getLong("PROFILE_ID") != alertProfileId) {
            profileDetails.put("ENABLED", false);
        }else{
            final Long reportProfileId = profileDetails.optLong("REPORT_PROFILE_ID");
            // A specific alert profile is narrowed to its own REPORT_PROFILE_ID here. PROFILE_ID
            // is then replaced by the ALL_ALERT id, so columns and the base query come from the
            // ALL_ALERT profile.
            if (profileDetails.has("PROFILE_ID") && profileDetails.getLong("PROFILE_ID") != alertProfileId) {
                filterCriteria = new Criteria(Column.getColumn("O365AlertMessages", "REPORT_PROFILE_ID"), profileDetails.optLong("REPORT_PROFILE_ID"), 0);
            }
            profileDetails.put("PROFILE_ID", alertProfileId);

            if (!profileDetails.has("UI_COMPONENTS")) {
                ProfileHandler.getUIComponents(profileDetails);
            }
            // Hidden columns are selected too, so every entry of COLUMN_DETAILS has a value to
            // read from the result set.
            profileDetails.put("INCLUDE_HIDDEN_COLUMNS", true);
            SelectQuery dataQuery = ProfileQueryConstructor.getProfileQuery(profileDetails);
            Criteria c = ProfileQueryConstructor.getUIComponentCriteria(profileDetails.optJSONArray("UI_COMPONENTS"), profileDetails);

            // Non-super-admins get the same delegated-profile and shared-or-own-profile
            // restriction as in getAlertSummary.
            if (!authObject.isSuperAdmin(accountId)) {
                dataQuery.addJoin(new Join("O365AlertMessages", "O365ReportProfiles", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, 2));
                dataQuery.addJoin(new Join("O365ReportProfiles", "O365ProfileLHSPanelMenus", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, 1));
                Criteria userCriteria = new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "REPORT_PROFILE_ID"), authObject.getDelegatedReportProfile().toArray(), 8);
                userCriteria = userCriteria.and(new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "USER_ID"), null, 0).or(new Criteria(Column.getColumn("O365ReportProfiles", "CREATED_BY"), userId, 0)));
                if (filterCriteria != null) {
                    filterCriteria = filterCriteria.and(userCriteria);
                } else {
                    filterCriteria = userCriteria;
                }
            }
            // Each optional filter is ANDed onto filterCriteria in turn; null results from the
            // builders are skipped, so any of them may be absent.
            if (c != null) {
                filterCriteria = (filterCriteria != null) ? (filterCriteria.and(c)) : c;
            }
            if (profileDetails.has("SEARCH_DATA")) {
                c = ProfileQueryConstructor.getSearchCriteria(profileDetails.optJSONObject("SEARCH_DATA"), profileDetails);
                if (c != null) {
                    filterCriteria = (filterCriteria != null) ? (filterCriteria.and(c)) : c;
                }
            }

            // Rule and business-hour filters apply only when the profile type is not AlertProfile.
            if (!ReportProfileType.AlertProfile.equals(ReportProfileType.getReportProfileType(profileDetails.getInt("PROFILE_TYPE")))) {
                if (profileDetails.has("RULES")) {
                    c = ProfileQueryConstructor.getRuleCriteria(profileDetails);
                    if (c != null) {
                        filterCriteria = (filterCriteria != null) ? (filterCriteria.and(c)) : c;
                    }
                }

                if (profileDetails.has("BUSINESS_HOUR_TYPE")) {
                    final int timeRange = profileDetails.getInt("BUSINESS_HOUR_TYPE");
                    // BUSINESS_HOUR_TYPE 1 adds no time filter; 2 sets IS_BUSINESS_HOURS true and
                    // any other value sets it false.
                    if (timeRange != 1) {
                        final JSONObject details = new JSONObject();
                        details.put("IS_BUSINESS_HOURS", timeRange == 2);
                        final Column businessHoursColumn = ProfileQueryConstructor.getBusinessHourColumn(profileDetails);
                        if (businessHoursColumn != null) {
                            final Criteria filter = ProfileQueryConstructor.getBusinessHoursCriteria(details, businessHoursColumn);
                            if (filter != null) {
                                filterCriteria = (filterCriteria != null) ? (filterCriteria.and(filter)) : filter;
                            }
                        }
                    }
                }
            }
            Criteria domainCrit = null;
            // Virtual-tenant filtering takes priority over DOMAIN_NAMES; when it is supported and
            // DELEGATED_vTENANTS is given, the domain list is ignored.
            if (VirtualTenantsHandler.isVirtualTenantSupported() && profileDetails.has("DELEGATED_vTENANTS")) {
                HashSet<Long> vtenant = new HashSet<Long>();
                final JSONArray vTenantArray = profileDetails.getJSONArray("DELEGATED_vTENANTS");
                for(int i=0;i<vTenantArray.length();i++){
                    vtenant.add(vTenantArray.getLong(i));
                }
                // If the default virtual tenant is among those delegated, no caller restriction is
                // added. Otherwise the lower-cased CALLER must appear among the user principal
                // names of users in those tenants, through a subquery.
                if(!vtenant.contains(VirtualTenantsHandler.getDefaultVTenantId())){
                    final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365VTenantsUsers"));
                    selectQuery.addSelectColumn(Column.getColumn("O365VTenantsUsers","USER_PRINCIPAL_NAME"));
                    selectQuery.setCriteria(new Criteria(Column.getColumn("O365VTenantsUsers","VIRTUAL_TENANT_ID"),vtenant.toArray(),8));
                    final DerivedColumn dc = new DerivedColumn("USER_PRINCIPAL_NAME", selectQuery);
                    final Function lowerCase = Column.createFunction("LOWER", new Object[]{Column.getColumn(profileDetails.getString("BASE_TABLE"),"CALLER")});
                    domainCrit = new Criteria(lowerCase,dc,8,false);
                }
            } else if(profileDetails.has("DOMAIN_NAMES")) {
                final JSONArray jsonArray = profileDetails.getJSONArray("DOMAIN_NAMES");
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (domainCrit == null) {
                        // Each domain adds a CALLER criterion against "@" plus the domain, and the
                        // domains are ORed together; for example, two domains give two ORed
                        // criteria.
                        domainCrit = new Criteria(Column.getColumn(profileDetails.getString("BASE_TABLE"),"CALLER"), "@"+jsonArray.getString(i), 12, false);
                    } else {
                        domainCrit = domainCrit.or(new Criteria(Column.getColumn(profileDetails.getString("BASE_TABLE"),"CALLER"), "@"+jsonArray.getString(i), 12, false));
                    }
                }
            }
            if(domainCrit != null){
                filterCriteria = (filterCriteria != null) ? (filterCriteria.and(domainCrit)) : domainCrit;
            }
            // The account criterion is always ANDed last, so filterCriteria is never null after
            // this point.
            final Criteria accountCrit = new Criteria(Column.getColumn(profileDetails.getString("BASE_TABLE"),"O365_ACCOUNT_ID"),profileDetails.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId()),0);
            filterCriteria = (filterCriteria != null) ? (filterCriteria.and(accountCrit)) : accountCrit;


            if (filterCriteria != null) {
                dataQuery.setCriteria(filterCriteria);
            }

            final JSONArray columnIds = profileDetails.getJSONArray("VISIBLE_COLUMN_LIST");
            final JSONObject columnMap = profileDetails.getJSONObject("COLUMN_INDEX_MAP");

            final JSONArray allColumns = profileDetails.getJSONArray("COLUMN_DETAILS");

            final SortColumn sort = ProfileQueryConstructor.getSortColumn(profileDetails);
            if (sort != null) {
                dataQuery.addSortColumn(sort);
            }
            // Same default paging as getAlertMessages: first page of 25 rows.
            final JSONObject navigation = profileDetails.has("NAVIGATION") ? profileDetails.getJSONObject("NAVIGATION") : new JSONObject("{\"START_COUNT\":1,\"RECORDS_PER_PAGE\":25,\"END_COUNT\":25,\"PAGE_NAVIGATION\":1}");
            final DBQuery dbQuery = new DBQuery(dataQuery);
            dbQuery.setMinMaxTime(profileDetails.optLong("START_TIME", System.currentTimeMillis() - 2592000000L), profileDetails.optLong("END_TIME", System.currentTimeMillis()));
            // The total uses the same criteria and time window as the data query, but before the
            // range is applied.
            final int totalCount = dbQuery.getCount();


            int startCount = 1;
            final int recPerPage = navigation.getInt("RECORDS_PER_PAGE");
            // Worked case: 0 rows at 25 per page gives maxPageNav 0, so page 1 is past the end, 0
            // % 25 is 0 and the page becomes 0, which gives a start of 0.
            int maxPageNav = totalCount / recPerPage;
            int pageNav = navigation.getInt("PAGE_NAVIGATION");

            if ((pageNav == -1) || (pageNav > maxPageNav)) {
                if (totalCount % recPerPage == 0) {
                    pageNav = maxPageNav;
                } else {
                    pageNav = maxPageNav + 1;
                }
            }
            if (totalCount != 0) {
                startCount = 1 + ((recPerPage * pageNav) - (recPerPage));
            } else {
                startCount = 0;
            }
            // Clamps for the empty case traced above: the page 0 is reported as 1, and the start
            // stays 0 because it is not negative.
            startCount = (startCount < 0) ? 1 : startCount;
            pageNav = (pageNav == 0) ? 1 : pageNav;
            dbQuery.setRange(new Range(startCount, recPerPage));

            final RelationalAPI relAPI = RelationalAPI.getInstance();
            Connection connection = null;
            DataSet ds = null;
            JSONArray dataRow = new JSONArray();
            final ArrayList<String> columns = (ArrayList) profileDetails.get("VISIBLE_COLUMNS");
            SimpleDateFormat sdf;
            int endCount = 0;
            try {
                connection = relAPI.getConnection();
                ds = relAPI.executeQuery(dbQuery.getSelectSQL(), connection);

                // Summary and graph views use the format from getDateFormat, and all other views
                // use getSimpleDateFormat; both take the logged-in user's id, not USER_ID from the
                // input.
                if (profileDetails.optBoolean("SUMMARY_VIEW") || profileDetails.optBoolean("GRAPH_VIEW")) {
                    sdf = TimeZoneHandler.getDateFormat(AuthUtil.getUserCredential().getUserId());
                } else {
                    sdf = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());
                }

                while (ds.next()) {
                    final JSONArray rowObj = new JSONArray();
                    for (int i = 0; i < allColumns.length(); i++) {
                        JSONObject column = allColumns.getJSONObject(i);

                        // The value is looked up by COLUMN_ALIAS when present, otherwise by
                        // COLUMN_NAME.
                        final Object value = ds.getValue(column.optString("COLUMN_ALIAS",column.getString("COLUMN_NAME")));
                        // Non-null values of column types 4000 and above are passed through the
                        // date formatter. Null or empty values become "-", and any other value is
                        // kept as read.
                        if((column.getLong("COLUMN_TYPE") >= 4000L) && value != null) {
                            rowObj.put(sdf.format(ds.getValue(column.optString("COLUMN_ALIAS",column.getString("COLUMN_NAME")))));
                        } else if(value == null || value.toString().isEmpty()){
                            rowObj.put("-");
                        } else {
                            rowObj.put(ds.getValue(column.optString("COLUMN_ALIAS",column.getString("COLUMN_NAME"))));
                        }
                    }
                    dataRow.put(rowObj);
                    endCount = endCount + 1;
                }
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
            } finally {
                DBUtil.safeClose(connection, ds);
            }
            // Custom views report SUMMARY_COLUMNS as the column details, although the rows above
            // were built from every entry of COLUMN_DETAILS.
            profileDetails.put("COLUMN_DETAILS", profileDetails.optBoolean("CUSTOM_VIEW") ? profileDetails.get("SUMMARY_COLUMNS") : allColumns);
            profileDetails.put("UNMODIFIED_COLUMN_IDS", profileDetails.get("VISIBLE_COLUMN_LIST"));
            profileDetails.put("DATA_ARRAY", dataRow);
            navigation.put("START_COUNT", startCount);
            // END_COUNT is the 1-based last row shown; for example, start 51 with 3 rows gives 53.
            // With start 0 and no rows, -1 is clamped to 0.
            navigation.put("END_COUNT", ((startCount + endCount) - 1) < 0 ? 0 : (startCount + endCount) - 1);
            navigation.put("TOTAL_COUNT", totalCount);
            navigation.put("PAGE_NAVIGATION", pageNav);
            profileDetails.put("NAVIGATION", navigation);
        }

    }

    /**
     * Looks up the resource bundle for USER_ID; a missing USER_ID is read as 0 by optLong.
     */
    public static void getAlertDetail(final JSONObject alertDetails) throws Exception{
        getAlertDetail(alertDetails,HDTAuthHandler.getDefaultADSResourceBundle(alertDetails.optLong("USER_ID")));
    }

    /**
     * Fills ALERT_DATA with [display name, value] pairs for every non-hidden column of the record
     * whose key equals OBJECT_ID, using the tables and columns of the profile tied to
     * REPORT_PROFILE_ID.
     */
    public static void getAlertDetail(final JSONObject alertDetails , final ADSResourceBundle rb) throws Exception {

        final JSONObject profileDetails = new JSONObject();
        // The profile is found from the alert's report profile id, and its table and column
        // details are then filled in with the bundle used for display names.
        profileDetails.put("PROFILE_ID", ProfileHandler.getProfileId(alertDetails.optLong("REPORT_PROFILE_ID")));
        final RelationalAPI relAPI = RelationalAPI.getInstance();
        final SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(alertDetails.optLong("USER_ID"));
        ProfileQueryConstructor.getProfileTables(profileDetails);
        profileDetails.put("ALL_COLUMNS", true);
        ProfileQueryConstructor.fillProfileColumnDetails(profileDetails, rb);
        // The first entry of TABLE_DETAILS is the base table; the key column of the base table is
        // also what OBJECT_ID is matched against.
        final JSONArray tables = profileDetails.getJSONArray("TABLE_DETAILS");
        final JSONObject baseTable = tables.getJSONObject(0);
        String prevTable = baseTable.getString("TABLE_NAME");
        final SelectQuery sq = new SelectQueryImpl(Table.getTable(prevTable));
        String prevColumn = baseTable.getString("KEY_COLUMN");

        final JSONArray allColumns = profileDetails.getJSONArray("COLUMN_DETAILS");
        final ArrayList<String> visibleTables = (ArrayList) profileDetails.get("VISIBLE_TABLES");
        // Tables are joined as a chain: each table joins the previous one on that table's key
        // column, using the JOIN_TYPE given for it.
        for (int i = 1; i < tables.length(); i++) {
            final JSONObject table = tables.getJSONObject(i);
            final Join join = new Join(Table.getTable(prevTable), Table.getTable(table.getString("TABLE_NAME")), new String[]{prevColumn}, new String[]{table.getString("KEY_COLUMN")}, table.getInt("JOIN_TYPE"));
            sq.addJoin(join);
            prevTable = table.getString("TABLE_NAME");
            prevColumn = table.getString("KEY_COLUMN");
        }

        sq.addSelectColumns(ProfileQueryConstructor.addSelectColumns(profileDetails));

        // OBJECT_ID is compared with the base table's key column, and its value is used as stored
        // in the input.
        final Criteria c = new Criteria(Column.getColumn(baseTable.getString("TABLE_NAME"), baseTable.getString("KEY_COLUMN")), alertDetails.get("OBJECT_ID"), 0);
        sq.setCriteria(c);

        Connection connection = null;
        DataSet ds = null;
        JSONArray data = new JSONArray();

        try {
            connection = relAPI.getConnection();
            final DBQuery dbQuery = new DBQuery(sq);
            ds = relAPI.executeQuery(dbQuery.getSelectSQL(), connection);

            while (ds.next()) {
                for (int i = 0; i < allColumns.length(); i++) {
                    JSONObject column = allColumns.getJSONObject(i);

                    // Columns marked IS_HIDDEN are skipped. If several rows match, the pairs of
                    // every row are appended to one flat list.
                    if(!column.optBoolean("IS_HIDDEN")) {
                        JSONArray row = new JSONArray();
                        row.put(rb.getString(column.getString("COLUMN_DISPLAY_NAME")));

                        // Date-type columns here read COLUMN_ALIAS with getString, so such a
                        // column must carry an alias. A null value in such a column goes to
                        // sdf.format, and the exception it raises ends the loop in the catch
                        // below.
                        if ((column.getLong("COLUMN_TYPE") >= 4000L)) {
                            row.put(sdf.format(ds.getValue(column.getString("COLUMN_ALIAS"))));
                        } else{
                            row.put(ds.getValue(column.optString("COLUMN_ALIAS", column.getString("COLUMN_NAME"))));
                        }
                        data.put(row);
                    }
                }
            }
        } catch (Exception e) {
            // Errors are logged and not thrown, so ALERT_DATA still gets whatever pairs were built
            // before the failure.
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, ds);
        }
        // Written even when the query fails or matches nothing, in which case the array is empty
        // or partial.
        alertDetails.put("ALERT_DATA",data);
    }
}
