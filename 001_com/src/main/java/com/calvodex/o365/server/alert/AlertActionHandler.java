/*
 * Serves Office 365 alert data: severity counts, the most recent alerts, paged alert report views,
 * the field list of a single alert, deletion of alert rows and the alert retention settings. Most
 * methods read their parameters from a JSONObject and write their results back into that same
 * object. Unless the user is a super admin for the account, alert queries inner-join
 * O365ReportProfiles and keep only alerts of delegated report profiles that the user created. Read
 * queries are wrapped in DBQuery, which takes the time window, and run through RelationalAPI on a
 * connection that a finally block closes with DBUtil.safeClose.
 */
package com.calvodex.o365.server.alert;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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
import com.calvodex.o365.server.profiles.handler.ProfileHandler;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static. Callers pass request JSON in and read the added keys back out of the
 * same object afterwards.
 */
public class AlertActionHandler
{
    /**
     * Profile id of the ALL_ALERT profile. It is null until getAlertData first looks it up, and
     * that value is then shared by every later call in the process.
     */
    public static Long alertProfileId = null;


    /**
     * Get the Alert Messages for all profiles associated with the logged in user
     *
     * @param alertProps
     * @throws Exception
     */
    public static void getAlertMessages(JSONObject alertProps) throws Exception
    {

        // Rights come from the session's auth object. The other readers here instead build the
        // auth object from a USER_ID.
        HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
        ArrayList actions = new ArrayList(authObject.getDelegatedReportProfile());
        SelectQuery alertQuery = new SelectQueryImpl(Table.getTable("O365AlertMessages"));
        alertQuery.addSelectColumn(Column.getColumn("O365AlertMessages", "*"));
        // When the user has no delegated profiles, no profile filter is added and the query spans
        // all alert rows.
        if(actions.size() > 0)
        {
            alertQuery.setCriteria(new Criteria(Column.getColumn("O365AlertMessages", "REPORT_PROFILE_ID"), actions.toArray(), QueryConstants.IN));
        }
        // With no NAVIGATION supplied, the default is page 1 of 25 records.
        JSONObject navigation = alertProps.has("NAVIGATION") ? alertProps.getJSONObject("NAVIGATION") : new JSONObject("{\"START_COUNT\":1,\"RECORDS_PER_PAGE\":25,\"END_COUNT\":25,\"PAGE_NAVIGATION\":1}");
        // The total is counted before the range is set, so it covers every matching row and not
        // just one page.
        int totalCount = DBUtil.getQueryResultCount(alertQuery);
        int startCount = 1;
        int recPerPage = navigation.getInt("RECORDS_PER_PAGE");

        // Integer division gives the number of full pages. RECORDS_PER_PAGE must be nonzero, or
        // this throws ArithmeticException.
        int maxPageNav = totalCount / recPerPage;
        int pageNav = navigation.getInt("PAGE_NAVIGATION");
        // A page of -1 or a page past the end is moved to the last page. For example, 60 rows at
        // 25 per page give maxPageNav 2, and the remainder of 10 makes the last page 3.
        if (pageNav == -1 || pageNav > maxPageNav)
        {
            if (totalCount % recPerPage == 0)
            {
                pageNav = maxPageNav;
            } else
            {
                pageNav = maxPageNav + 1;
            }
        }

        // The start is the 1-based first row of the page. Page 3 at 25 per page gives 1 + 75 - 25
        // = 51. With no rows at all, the start is 0.
        startCount = (totalCount != 0) ? (1 + (recPerPage * pageNav - recPerPage)) : 0;
        alertQuery.setRange(new Range(startCount, recPerPage));

    }


    /**
     * Get the count of Alerts for different severity for a user
     *
     * @param alertDetails
     * @throws Exception
     */
    public static void getAlertSummary(JSONObject alertDetails) throws Exception
    {
        LicenseManager.getInstance();
        HashMap<String, HashSet<String>> moduleVsServices = LicenseManager.moduleVsService;

        // Without an ALERT module in the license map, the method returns and leaves alertDetails
        // unchanged.
        if (!moduleVsServices.containsKey("ALERT"))
        {
            return;
        }
        // An explicit USER_ID is used first. Otherwise the id of the logged-in credential is used,
        // and the account falls back to the default account in the same way.
        Long userId = alertDetails.has("USER_ID") ? alertDetails.getLong("USER_ID") : AuthUtil.getUserCredential().getUserId();
        Long accountId;
        if (alertDetails.has("O365_ACCOUNT_ID"))
        {
            accountId = alertDetails.getLong("O365_ACCOUNT_ID");
        } else
        {
            accountId = Office365Handler.getDefaultAccountId();
        }
        // The auth object is built for the resolved user, so counts can be computed for a user
        // other than the session user.
        HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
        Collection actions = authObject.getDelegatedReportProfile();

        List<Column> groupBycolumns = new ArrayList<Column>();
        groupBycolumns.add(Column.getColumn("O365AlertMessages", "SEVERITY", "O365AlertMessages/SEVERITY"));
        GroupByClause gr = new GroupByClause(groupBycolumns);
        SelectQuery dataQuery = new SelectQueryImpl(Table.getTable("O365AlertMessages"));
        dataQuery.addSelectColumns(groupBycolumns);
        dataQuery.setGroupByClause(gr);

        // Every count is limited to the one account.
        Criteria c = new Criteria(Column.getColumn("O365AlertMessages", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);

        /*
         * add criteria for User Alerts
         * SUPER ADMIN can view all alerts
         * Normal user can view only their associated Profile alerts.
         */
        if (actions != null && accountId != null && !authObject.isSuperAdmin(accountId))
        {
            dataQuery.addJoin(new Join("O365AlertMessages", "O365ReportProfiles", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, Join.INNER_JOIN));

            Criteria criteria = new Criteria(Column.getColumn("O365ReportProfiles", "CREATED_BY"), userId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), actions.toArray(), QueryConstants.IN));
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportProfiles", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
            c = c.and(criteria);
        }

        // Dashboard calls skip the profile's UI filters. Other callers get the UI components
        // filled in first and their criteria ANDed on.
        if (!alertDetails.optBoolean("IS_DASHBOARD"))
        {
            if (!alertDetails.has("UI_COMPONENTS"))
            {
                ProfileHandler.getUIComponents(alertDetails);
            }
            ProfileQueryConstructor.fillProfileColumnDetails(alertDetails);
            Criteria dataCrit = ProfileQueryConstructor.getUIComponentCriteria(alertDetails.optJSONArray("UI_COMPONENTS"), alertDetails);
            c = dataCrit != null ? c.and(dataCrit) : c;
        }
        // The resolved ids are written back so that callers and the later profile code see the
        // values actually used.
        alertDetails.put("USER_ID", userId);
        alertDetails.put("O365_ACCOUNT_ID", accountId);
        dataQuery.setCriteria(c);
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet ds = null;
        try
        {
            connection = relationalAPI.getConnection();
            DBQuery dbQuery = new DBQuery(dataQuery);
            // The default window is the last 30 days. The 30L keeps the product in long
            // arithmetic, because 2,592,000,000 ms is larger than the int maximum of
            // 2,147,483,647.
            dbQuery.setMinMaxTime(alertDetails.optLong("START_TIME", System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000), alertDetails.optLong("END_TIME", System.currentTimeMillis()));
            String query = dbQuery.getSelectSQL();
            ds = relationalAPI.executeQuery(query, connection);
            String column = "O365AlertMessages/SEVERITY";
            while (ds.next())
            {
                // Each grouped row yields one key: severity 3 gives CRITICAL, 2 gives TROUBLE, and
                // any other value gives ATTENTION. A severity with no rows leaves its key absent.
                String level = ds.getValue(column).equals(3L) ? "CRITICAL" : ds.getValue(column).equals(2L) ? "TROUBLE" : "ATTENTION";
                alertDetails.put(level, ds.getValue("COUNT_COLUMN"));
            }
        } catch (Exception e)
        {
            // Failures are printed and swallowed, so the caller receives only the keys set before
            // the error.
            e.printStackTrace();
        } finally
        {
            DBUtil.safeClose(connection, ds);
        }

    }


    /**
     * Get Recent 25 Alerts generated for a User
     *
     * @param alertProps
     * @throws Exception
     */
    public static void getRecentAlerts(JSONObject alertProps) throws Exception
    {
        // This overload uses the default resource bundle for the error message text.
        getRecentAlerts(alertProps, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    public static void getRecentAlerts(JSONObject alertProps, ADSResourceBundle rb) throws Exception
    {
        LicenseManager.getInstance();
        HashMap<String, HashSet<String>> moduleVsServices = LicenseManager.moduleVsService;

        if(!moduleVsServices.containsKey("ALERT"))
        {
            return;
        }

        // The user is taken from USER_ID when present, otherwise from the logged-in credential.
        HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(alertProps.has("USER_ID") ? alertProps.getLong("USER_ID") : AuthUtil.getUserCredential().getUserId());

        Long accountId;
        if(alertProps.has("O365_ACCOUNT_ID"))
        {
            accountId = alertProps.getLong("O365_ACCOUNT_ID");
        }
        else
        {
            accountId = Office365Handler.getDefaultAccountId();
        }

        // A user without the ALERT tab who is not super admin gets an empty list and a localized
        // error in eSTATUS instead of data. With a null account, this check is skipped.
        if(!authObject.tabs.contains("ALERT") && accountId != null && !authObject.isSuperAdmin(accountId))
        {
            alertProps.put("RECENT_ALERTS", new JSONArray());
            alertProps.put("eSTATUS", rb.getString("o365.restapi.error.api_not_allowed_for_user"));
            return;
        }

        ArrayList actions = new ArrayList(authObject.getDelegatedReportProfile());
        Long userId = alertProps.has("USER_ID") ? alertProps.getLong("USER_ID") : AuthUtil.getUserCredential().getUserId();
        Criteria c = new Criteria(Column.getColumn("O365AlertMessages","O365_ACCOUNT_ID"),accountId,QueryConstants.EQUAL);

        SelectQuery alertQuery = new SelectQueryImpl(Table.getTable("O365AlertMessages"));

        /*
        * add criteria for User Alerts
        * SUPER ADMIN can view all alerts
        * Normal user can view only their associated Profile alerts.
        * */
        if (!authObject.isSuperAdmin(accountId))
        {
            alertQuery.addJoin(new Join("O365AlertMessages", "O365ReportProfiles", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, Join.INNER_JOIN));
            if(actions!=null)
            {
                c = c.and(new Criteria(Column.getColumn("O365AlertMessages","REPORT_PROFILE_ID"), actions.toArray(), QueryConstants.IN));
            }
            c = c.and(new Criteria(Column.getColumn("O365ReportProfiles", "CREATED_BY"), userId, QueryConstants.EQUAL));
        }

        Row row = new Row("O365AlertMessages");
        // The select list is every column of O365AlertMessages, each aliased as table/column. The
        // alias is what the DataSet is read by below.
        List<String> columns = row.getColumns();
        ArrayList<Column> alertColumns = new ArrayList<>();

        for(String col : columns)
        {
            alertColumns.add(Column.getColumn("O365AlertMessages", col, "O365AlertMessages/" + col));
        }
        alertQuery.addSelectColumns(alertColumns);
        // The query returns at most 25 rows, sorted by CREATION_TIME descending so that the newest
        // come first.
        alertQuery.setRange(new Range(0, 25));
        alertQuery.setCriteria(c);
        alertQuery.addSortColumn(new SortColumn(Column.getColumn("O365AlertMessages", "CREATION_TIME", "O365AlertMessages/CREATION_TIME"), false));

        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet ds=null;
        try
        {
            connection = relationalAPI.getConnection();
            DBQuery dbQuery=new DBQuery(alertQuery);
            // The window is always the last 30 days. START_TIME and END_TIME are not read here.
            dbQuery.setMinMaxTime(System.currentTimeMillis()-30L * 24 * 60 * 60 * 1000, System.currentTimeMillis());
            String query = dbQuery.getSelectSQL();
            DBBaseQueryBuilder.logger.info("queryss:" + query);
            ds = relationalAPI.executeQuery(query, connection);
            JSONArray alerts=new JSONArray();
            // Times are formatted in the time zone of the resolved user.
            SimpleDateFormat sdf=TimeZoneHandler.getSimpleDateFormat(userId);
            new Row("O365AlertMessages");
            while (ds.next())
            {
                JSONObject alert = new JSONObject();
                for(Column column:alertColumns)
                {
                    // Keys use the bare column name. Only CREATION_TIME is formatted as a date
                    // string; every other value is stored as the DataSet returns it.
                    if(column.getColumnName().equalsIgnoreCase("CREATION_TIME"))
                    {
                        alert.put(column.getColumnName(),sdf.format(ds.getAsTimestamp(column.getColumnAlias())));
                    }
                    else
                    {
                        alert.put(column.getColumnName(),ds.getValue(column.getColumnAlias()));
                    }
                }
                alerts.put(alert);
            }
            alertProps.put("RECENT_ALERTS", alerts);
        } catch (Exception e)
        {
            // Unlike getAlertSummary, the error is rethrown after printing. The finally block
            // still closes the connection.
            e.printStackTrace();
            throw e;
        } finally
        {
            DBUtil.safeClose(connection, ds);
        }
    }


    /**
     * Delete Alert entry with respect to Alert id
     *
     * @param deleteIds
     * @throws Exception
     */
    public static void deleteAlertMessages(JSONArray deleteIds) throws Exception
    {
        // The JSON ids are copied into a Long array for the IN criteria. getLong throws
        // JSONException if an element is not numeric.
        Long[] ids = new Long[deleteIds.length()];
        for (int i = 0; i < deleteIds.length(); i++)
        {
            ids[i] = deleteIds.getLong(i);
        }
        Criteria c = new Criteria(Column.getColumn("O365AlertMessages", "ALERT_UNIQUE_ID"), ids, QueryConstants.IN);
        // Every alert row whose ALERT_UNIQUE_ID is in the list is deleted in a single persistence
        // call.
        CommonUtil.getPersistence().delete(c);
    }


    /**
     * set parameter to delete Alert entry from db table according to the setting periodically
     *
     * @param deleteSettings
     * @throws Exception
     */
    public static void scheduleAlertDeletion(JSONObject deleteSettings) throws Exception
    {
        // O365_ACCOUNT_ID, DELETE_OLD_ALERTS and ALERT_THRESHOLD are all required, since get,
        // getBoolean and getLong throw JSONException when a key is missing. The update touches the
        // audit configuration row or rows of that account.
        Criteria c = new Criteria(Column.getColumn("O365AuditConfiguration", "O365_ACCOUNT_ID"), deleteSettings.get("O365_ACCOUNT_ID"), QueryConstants.EQUAL);
        UpdateQuery update = new UpdateQueryImpl("O365AuditConfiguration");
        update.setCriteria(c);
        update.setUpdateColumn("DELETE_OLD_ALERTS", deleteSettings.getBoolean("DELETE_OLD_ALERTS"));
        update.setUpdateColumn("ALERT_THRESHOLD", deleteSettings.getLong("ALERT_THRESHOLD"));
        CommonUtil.getPersistence().update(update);
    }


    /**
     * Get View page for Alert Profile
     *
     * @param profileDetails
     */
    public static void getAlertData(JSONObject profileDetails) throws Exception
    {
        // The account defaults to the default account, and the user defaults to the logged-in
        // credential.
        Long accountId = profileDetails.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId());
        Long userId = profileDetails.has("USER_ID") ? profileDetails.getLong("USER_ID") : AuthUtil.getUserCredential().getUserId();
        HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
        // The ALL_ALERT id is looked up once and then cached in the static field.
        if (alertProfileId == null)
        {
            alertProfileId = ProfileHandler.getProfileId("ALL_ALERT");
        }
        Criteria filterCriteria = null;
        ProfileHandler.getProfileDetails(profileDetails);
        // A disabled profile other than ALL_ALERT only gets ENABLED set to false. No query runs,
        // and no data or navigation keys are added.
        if (!profileDetails.optBoolean("ENABLED") && profileDetails.getLong("PROFILE_ID") != alertProfileId)
        {
            profileDetails.put("ENABLED", false);
        } else
        {
            // For a specific alert profile, rows are limited to its REPORT_PROFILE_ID. PROFILE_ID
            // is then replaced by ALL_ALERT, so the query, columns and UI filters come from the
            // all-alerts profile.
            if (profileDetails.has("PROFILE_ID") && profileDetails.getLong("PROFILE_ID") != alertProfileId)
            {
                    filterCriteria = new Criteria(Column.getColumn("O365AlertMessages", "REPORT_PROFILE_ID"), profileDetails.optLong("REPORT_PROFILE_ID"), QueryConstants.EQUAL);
            }
            profileDetails.put("PROFILE_ID", alertProfileId);
            if (!profileDetails.has("UI_COMPONENTS"))
            {
                ProfileHandler.getUIComponents(profileDetails);
            }
            // Hidden columns are requested so that columns used only for filtering are still
            // present in the built query.
            profileDetails.put("INCLUDE_HIDDEN_COLUMNS", true);
            SelectQuery dataQuery = ProfileQueryConstructor.getProfileQuery(profileDetails);
            Criteria c = ProfileQueryConstructor.getUIComponentCriteria(profileDetails.optJSONArray("UI_COMPONENTS"), profileDetails);
            // Non-super-admins get the same profile join and ownership filter as the other
            // readers, ANDed with any profile filter.
            if (!authObject.isSuperAdmin(accountId))
            {
                dataQuery.addJoin(new Join("O365AlertMessages", "O365ReportProfiles", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, Join.INNER_JOIN));
                Criteria userCriteria = new Criteria(Column.getColumn("O365AlertMessages", "REPORT_PROFILE_ID"), authObject.getDelegatedReportProfile().toArray(), QueryConstants.IN);
                userCriteria = userCriteria.and(new Criteria(Column.getColumn("O365ReportProfiles", "CREATED_BY"), userId, QueryConstants.EQUAL));
                if (filterCriteria != null)
                {
                    filterCriteria = filterCriteria.and(userCriteria);
                }
                else
                {
                    filterCriteria = userCriteria;
                }
            }
            // Each optional filter, namely UI components, search data and domains, is ANDed only
            // when it exists, so a null criteria is never combined.
            if (c != null)
            {
                filterCriteria = filterCriteria != null ? filterCriteria.and(c) : c;
            }

            if(profileDetails.has("SEARCH_DATA"))
            {
                c = com.calvodex.o365.server.profiles.ProfileQueryConstructor.getSearchCriteria(profileDetails.optJSONObject("SEARCH_DATA"),profileDetails);
                if (c != null)
                {
                    filterCriteria = (filterCriteria != null) ? filterCriteria.and(c) : c;
                }
            }
            Criteria domainCrit = null;
            // The domains are ORed together. For ["a.com","b.com"], CALLER must contain "@a.com"
            // or "@b.com". An empty array adds no filter.
            if(profileDetails.has("DOMAIN_NAMES"))
            {
                JSONArray domains=profileDetails.getJSONArray("DOMAIN_NAMES");
                for (int i = 0; i < domains.length(); i++)
                {
                    if (domainCrit == null)
                    {
                        domainCrit = new Criteria(Column.getColumn(profileDetails.getString("BASE_TABLE"), "CALLER"),"@"+domains.getString(i),QueryConstants.CONTAINS,false);
                    }
                    else
                    {
                        domainCrit=domainCrit.or(new Criteria(Column.getColumn(profileDetails.getString("BASE_TABLE"), "CALLER"),"@"+domains.getString(i),QueryConstants.CONTAINS,false));
                    }
                }
            }
            if(domainCrit != null)
            {
                filterCriteria = (filterCriteria != null) ? filterCriteria.and(domainCrit) : domainCrit;
            }

            // The account criterion is always ANDed on, so filterCriteria is non-null from here
            // on.
            Criteria accountCrit = new Criteria(Column.getColumn(profileDetails.getString("BASE_TABLE"), "O365_ACCOUNT_ID"), profileDetails.optLong("O365_ACCOUNT_ID",Office365Handler.getDefaultAccountId()), QueryConstants.EQUAL);
            filterCriteria= (filterCriteria != null) ? filterCriteria.and(accountCrit) : accountCrit;
            if (filterCriteria != null)
            {
                dataQuery.setCriteria(filterCriteria);
            }
            JSONArray visibleColumns = profileDetails.getJSONArray("VISIBLE_COLUMN_LIST");
            JSONObject profileColumns = profileDetails.getJSONObject("COLUMN_INDEX_MAP");
            JSONArray allColumns = profileDetails.getJSONArray("COLUMN_DETAILS");
            SortColumn sort = ProfileQueryConstructor.getSortColumn(profileDetails);
            if (sort != null)
            {
                dataQuery.addSortColumn(sort);
            }
            JSONObject navigation = profileDetails.has("NAVIGATION") ? profileDetails.getJSONObject("NAVIGATION") : new JSONObject("{\"START_COUNT\":1,\"RECORDS_PER_PAGE\":25,\"END_COUNT\":25,\"PAGE_NAVIGATION\":1}");
            DBQuery dbQuery = new DBQuery(dataQuery);
            dbQuery.setMinMaxTime(profileDetails.optLong("START_TIME", System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000), profileDetails.optLong("END_TIME", System.currentTimeMillis()));
            int totalCount = dbQuery.getCount();
            int startCount = 1;
            int recPerPage = navigation.getInt("RECORDS_PER_PAGE");
            // The paging math matches getAlertMessages, but the count comes from DBQuery with the
            // time window already applied.
            int maxPageNav = totalCount / recPerPage;
            int pageNav = navigation.getInt("PAGE_NAVIGATION");
            if (pageNav == -1 || pageNav > maxPageNav)
            {
                if (totalCount % recPerPage == 0)
                {
                    pageNav = maxPageNav;
                }
                else
                {
                    pageNav = maxPageNav + 1;
                }
            }
            // These clamps cover inputs the earlier step lets through. A page of -2 gives 1 +
            // (-50) - 25 = -74, so the start becomes 1. With no rows, the page is reset from 0 to
            // 1.
            startCount = (totalCount != 0) ? (1 + (recPerPage * pageNav - recPerPage)) : 0;
            startCount = (startCount < 0) ? 1 : startCount;
            pageNav = (pageNav == 0) ? 1 : pageNav;
            dbQuery.setRange(new Range(startCount, recPerPage));
            RelationalAPI relAPI = RelationalAPI.getInstance();
            Connection connection = null;
            DataSet ds = null;
            JSONArray dataRow = new JSONArray();
            JSONArray columns = profileDetails.getJSONArray("VISIBLE_COLUMNS");
            int endCount = 0;
            try
            {
                connection = relAPI.getConnection();
                ds = relAPI.executeQuery(dbQuery.getSelectSQL(), connection);
                SimpleDateFormat sdf;
                // Summary and graph views use the date-only formatter; other views use the full
                // one. Both are chosen for the logged-in credential user, not USER_ID.
                if (profileDetails.optBoolean("SUMMARY_VIEW") || profileDetails.optBoolean("GRAPH_VIEW"))
                {
                     sdf = TimeZoneHandler.getDateFormat(AuthUtil.getUserCredential().getUserId());
                }
                else
                {
                     sdf = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());
                }
                // endCount counts the rows read, and it is used later to compute END_COUNT.
                for (; ds.next(); endCount++)
                {
                    JSONArray rowObj = new JSONArray();
                    for (int i = 0; i < allColumns.length(); i++)
                    {
                        JSONObject column = allColumns.getJSONObject(i);
                        // Values are read by COLUMN_ALIAS, falling back to COLUMN_NAME, following
                        // the order of COLUMN_DETAILS.
                        Object value = ds.getValue(column.optString("COLUMN_ALIAS", column.getString("COLUMN_NAME")));
                        // Column type 3 marks a date column, which is formatted as text. A null or
                        // empty value in any other column is shown as "-".
                        if(column.getLong("COLUMN_TYPE")==3 && value != null){
                            rowObj.put(sdf.format(value));
                        }
                        else
                        {
                            if(value == null || value.toString().isEmpty())
                            {
                                rowObj.put("-");
                            }
                            else
                            {
                                rowObj.put(ds.getValue(column.optString("COLUMN_ALIAS", column.getString("COLUMN_NAME"))));
                            }
                        }
                    }

                    dataRow.put(rowObj);
                }

            } catch (Exception e)
            {
                e.printStackTrace();
                throw e;
            } finally
            {
                DBUtil.safeClose(connection, ds);
            }
            // CUSTOM_VIEW replaces the column details with SUMMARY_COLUMNS in the output. The rows
            // were still built from the full column list.
            profileDetails.put("COLUMN_DETAILS",profileDetails.optBoolean("CUSTOM_VIEW") ? profileDetails.get("SUMMARY_COLUMNS") : allColumns);
            profileDetails.put("UNMODIFIED_COLUMN_IDS",profileDetails.get("VISIBLE_COLUMN_LIST"));
            profileDetails.put("DATA_ARRAY", dataRow);
            navigation.put("START_COUNT", startCount);
            // END_COUNT is the last row shown, never below 0. A start of 51 with 10 rows gives 60;
            // no rows gives 0 + 0 - 1, which is clamped to 0.
            navigation.put("END_COUNT", (startCount + endCount - 1) < 0 ? 0 : startCount + endCount - 1);
            navigation.put("TOTAL_COUNT",totalCount);
            navigation.put("PAGE_NAVIGATION", pageNav);
            profileDetails.put("NAVIGATION",navigation);
        }
    }


    /**
     * Get details of an alert based on alertId
     * @param alertDetails
     * @throws Exception
     */
    public static void getAlertDetail(JSONObject alertDetails)throws Exception
    {
        // The bundle is chosen for USER_ID. optLong yields 0 when the key is absent.
        getAlertDetail(alertDetails, HDTAuthHandler.getDefaultADSResourceBundle(Long.valueOf(alertDetails.optLong("USER_ID"))));
    }

    public static void getAlertDetail(JSONObject alertDetails, ADSResourceBundle rb)throws Exception
    {
        JSONObject profileDetails = new JSONObject();
        // The profile is resolved from the alert's REPORT_PROFILE_ID, so the detail view uses that
        // profile's tables and columns.
        profileDetails.put("PROFILE_ID", ProfileHandler.getProfileId(Long.valueOf(alertDetails.optLong("REPORT_PROFILE_ID"))));
        RelationalAPI relAPI = RelationalAPI.getInstance();
        SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(alertDetails.optLong("USER_ID"));
        ProfileQueryConstructor.getProfileTables(profileDetails);
        profileDetails.put("ALL_COLUMNS",true);
        // ALL_COLUMNS requests every column of the profile, not just the visible ones.
        ProfileQueryConstructor.fillProfileColumnDetails(profileDetails);
        JSONArray tables = profileDetails.getJSONArray("TABLE_DETAILS");
        JSONObject baseTable = tables.getJSONObject(0);
        String prevTable = baseTable.getString("TABLE_NAME");
        SelectQuery sq = new SelectQueryImpl(Table.getTable(prevTable));
        String prevColumn = baseTable.getString("KEY_COLUMN");
        JSONArray allColumns = profileDetails.getJSONArray("COLUMN_DETAILS");
        ArrayList<String> visibleTables = (ArrayList) profileDetails.get("VISIBLE_TABLES");
        // The tables are chained in list order. Each one joins the previous table on the previous
        // key column equal to its own key column, so A, B, C gives A.a = B.b, then B.b = C.c,
        // using each entry's JOIN_TYPE.
        for (int i = 1; i < tables.length(); i++)
        {
            JSONObject table = tables.getJSONObject(i);
            Join join = new Join(Table.getTable(prevTable), Table.getTable(table.getString("TABLE_NAME")), new String[]{prevColumn}, new String[]{table.getString("KEY_COLUMN")}, table.getInt("JOIN_TYPE"));
            sq.addJoin(join);
            prevTable = table.getString("TABLE_NAME");
            prevColumn = table.getString("KEY_COLUMN");
        }
        sq.addSelectColumns(ProfileQueryConstructor.addSelectColumns(profileDetails));
        // The base table's key column must equal OBJECT_ID, which selects the one alert object.
        Criteria c = new Criteria(Column.getColumn(baseTable.getString("TABLE_NAME"), baseTable.getString("KEY_COLUMN")), alertDetails.get("OBJECT_ID"), QueryConstants.EQUAL);
        sq.setCriteria(c);
        Connection connection = null;
        DataSet ds = null;
        JSONArray data = new JSONArray();
        try
        {
            connection = relAPI.getConnection();
            DBQuery dbQuery = new DBQuery(sq);
            ds = relAPI.executeQuery(dbQuery.getSelectSQL(), connection);
            while (ds.next())
            {
                for (int i = 0; i < allColumns.length(); i++)
                {
                    JSONObject column = allColumns.getJSONObject(i);
                    // Columns with COLUMN_TYPE -1 are left out of the output, and every column
                    // entry must carry COLUMN_TYPE.
                    if(!column.opt("COLUMN_TYPE").equals(-1L)) {
                        JSONArray row = new JSONArray();
                        // Each field becomes a pair of the localized display name and its value.
                        // Dates of type 3 are formatted with the user's formatter.
                        row.put(rb.getString(column.getString("COLUMN_DISPLAY_NAME")));
                        if(column.getLong("COLUMN_TYPE")==3){
                            row.put(sdf.format(ds.getValue(column.getString("COLUMN_ALIAS"))));
                        }
                        else
                        {
                                row.put(ds.getValue(column.optString("COLUMN_ALIAS", column.getString("COLUMN_NAME"))));
                        }
                        data.put(row);
                    }
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        } finally
        {
            DBUtil.safeClose(connection, ds);
        }
        // ALERT_DATA is a flat list of pairs. If the key matches several joined rows, their pairs
        // follow one another.
        alertDetails.put("ALERT_DATA", data);
    }
}
