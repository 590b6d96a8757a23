/*
 * Serves monitoring of tenant accounts. It saves and lists monitor report profiles, runs
 * monitoring generations, and turns stored results into paged tables, graphs and a per-service
 * health overview. generateMonitors inserts an O365MonitorGenerationDetails row first, and report
 * queries join outward from that table. Report reads share one mutable JSONObject that is filled
 * in order: getProfileTables writes TABLE_DETAILS, getProfileColumnDetails writes the column lists
 * and index map, getBaseQuery writes the joins and selected columns, and constructCriteria with
 * getCriteria supplies the filters. Profile writes keep report profiles, parameter links, alert
 * and polling settings and menu rows together.
 */
package com.calvodex.o365.server.monitoring.handler;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.query.QueryUtil;

import java.sql.Connection;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.google.common.base.MoreObjects;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.rules.Operator;
import java.util.Iterator;
import java.util.Properties;
import org.apache.commons.lang3.StringUtils;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.scheduler.util.SchedulerUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.scheduler.tasks.O365MonitoringTask;
import java.util.HashMap;
import java.util.HashSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.o365.server.dashboard.DashboardHandler;
import com.calvodex.o365.server.scheduler.ScheduleConstants;
import com.calvodex.o365.server.scheduler.ScheduleHandler;
import com.adventnet.ds.query.DerivedColumn;
import java.util.Map;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;

public class MonitorHandler {
   /**
    * Profile type codes. They are compared with the MONITOR_PROFILE_TYPE and MONITOR_REPORT_TYPE
    * columns and with the REPORT_PROFILE_TYPE key of report requests. ALL_SERVICE_PROFILE is the
    * type the static block looks up to find the all-service profile.
    */
   public static final Integer ENDPOINT_PROFILE = 1;
   public static final Integer SERVICE_PROFILE = 0;
   public static final Integer ALL_SERVICE_PROFILE = -1;
   /**
    * HEALTH_OVERVIEW is a REPORT_PROFILE_TYPE value that changes the base query joins and adds
    * service and account criteria. The four values from FEATURE_HEALTH_STATUS to
    * ENDPOINTS_PERFORMANCE are the GRAPH_TYPE codes that getOverviewGraph uses as keys of its
    * column table.
    */
   public static final Integer HEALTH_OVERVIEW = 2;
   public static final Integer FEATURE_HEALTH_STATUS = 5;
   public static final Integer ENDPOINTS_HEALTH_STATUS = 6;
   public static final Integer FEATURE_PERFORMANCE = 7;
   public static final Integer ENDPOINTS_PERFORMANCE = 8;
   /**
    * Matched against MONITOR_REPORT_TYPE so that deleteMonitorProfiles leaves the
    * all-service-health report profile in place.
    */
   public static final Integer ALL_SERVICE_HEALTH = -1;
   /**
    * PARAMETER_TYPE value that getReportProfileDetails reads to list every feature parameter of an
    * all-service profile.
    */
   public static final Long FEATURE_PARAMETER = 1L;
   public static final Long FINAL_OCCURRENCE = 2L;
   /**
    * Long form of the all-service type. saveMonitorProfile uses it when O365_SERVICE is
    * ALL_SERVICE_HEALTH.
    */
   public static final Long ALL_SERVICE = -1L;
   /**
    * Severity codes stored in the SEVERITY column of result tables. getMonitorData maps counts for
    * 1 and 0 to the INCIDENT and ADVISORY keys and any other value to HEALTHY. getAllServiceHealth
    * files severity 0 rows as advisories and severity 1 rows as incidents.
    */
   public static final Long HEALTHY = -1L;
   public static final Long ADVISORY = 0L;
   public static final Long INCIDENT = 1L;
   /**
    * Filled once by the static block below. It stays null if that lookup fails.
    */
   public static Long allServiceProfileId = null;
   private static Logger logger = Logger.getLogger("O365Logger");

   // Resolve the id of the profile that covers all services
   static {
      try {
         allServiceProfileId = (Long) CommonUtil.getPersistenceLite().get("O365MonitorProfileDetails", new Criteria(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"), ALL_SERVICE_PROFILE, 0)).getFirstRow("O365MonitorProfileDetails").get("MONITOR_PROFILE_ID");
      } catch (Exception e) {
         // The exception is only logged, so the class still loads and allServiceProfileId stays
         // null.
         logger.log(Level.INFO, e.getMessage(), e);
      }
   }
   
   public static void getMonitorProfileDetails(JSONObject serviceDetails) throws Exception {
      getMonitorProfileDetails(serviceDetails, HDTAuthHandler.getDefaultADSResourceBundle());
   }

   /**
    * Fills profileDetails in place with every column of the report profile given by
    * REPORT_PROFILE_ID and of its monitor profile. It also adds a default 30-day window, the
    * tenant's MONITORING_ENABLED flag and, when the license check fails, the license error fields.
    * USER_ID and REPORT_PROFILE_ID must be present on entry, or the JSONObject getters throw.
    */
   public static void getMonitorProfileDetails(JSONObject profileDetails, ADSResourceBundle rb) throws Exception {
      Long userId = profileDetails.getLong("USER_ID");
      ArrayList tables = new ArrayList();
      tables.add("O365MonitorReportProfiles");
      tables.add("O365MonitorProfileDetails");
      // Rows of both listed tables come back in one DataObject and are read below with
      // getFirstRow, profile details first.
      DataObject profileObj = CommonUtil.getPersistence(new boolean[0]).get(tables, new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"), 0));
      Row r = profileObj.getFirstRow("O365MonitorProfileDetails");
      String[] columns = r.getColumns().toArray(new String[0]);
      int columnCount = columns.length;

      int index;
      String column;
      for(index = 0; index < columnCount; ++index) {
         column = columns[index];
         // Display-name columns hold resource keys, so they are localized through rb. All other
         // values are copied as stored.
         if (column.equalsIgnoreCase("DISPLAY_NAME") || column.equalsIgnoreCase("CATEGORY_DISPLAY_NAME") || column.equalsIgnoreCase("SERVICE_DISPLAY_NAME")) {
            profileDetails.put(column, rb.getString(r.get(column).toString()));
         } else {
            profileDetails.put(column, r.get(column));
         }
      }

      // Report profile columns are copied after the profile columns. A column name present in both
      // tables therefore ends with the report profile's value.
      r = profileObj.getFirstRow("O365MonitorReportProfiles");
      columns = r.getColumns().toArray(new String[0]);
      columnCount = columns.length;

      for(index = 0; index < columnCount; ++index) {
         column = columns[index];
         profileDetails.put(column, r.get(column));
      }

      // The default window is the last 30 days, with both ends moved by the user's offset in
      // minutes from TimeZoneHandler. For example, an offset of 330 adds 330 × 60 × 1000 =
      // 19,800,000 ms to each bound.
      Long startTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30L);
      Long endTime = System.currentTimeMillis();
      int offsetMinutes = TimeZoneHandler.getOffsetInMintes(userId);
      profileDetails.put("END_DATE", endTime + ((long)offsetMinutes * 60L * 1000L));
      profileDetails.put("START_DATE", startTime + (long)offsetMinutes * 60L * 1000L);
      // The tenant configuration row for the account is read here, and its ENABLED flag is exposed
      // as MONITORING_ENABLED.
      Row confRow = CommonUtil.getPersistence(new boolean[0]).get("O365MonitorTenantConfiguration", new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "O365_ACCOUNT_ID"), profileDetails.getLong("O365_ACCOUNT_ID"), 0)).getFirstRow("O365MonitorTenantConfiguration");
      profileDetails.put("MONITORING_ENABLED", confRow.get("ENABLED"));
      LicenseManager.getInstance();
      // When the license check returns an ERROR_MESSAGE, that key is localized with the license
      // name as its argument. The promotion fields are then copied and ENABLED is forced to false.
      JSONObject errorObject = LicenseManager.getErrorObject("MONITORING", "PROFESSIONAL", profileDetails.getString("CATEGORY"));
      if (errorObject.optString("ERROR_MESSAGE", (String)null) != null) {
         String string = errorObject.getString("ERROR_MESSAGE");
         String[] licenseArgs = new String[1];
         LicenseManager.getInstance();
         licenseArgs[0] = LicenseManager.licenseName;
         profileDetails.put("lSTATUS", rb.handleGetObject(string, licenseArgs));
         profileDetails.put("PROMOTION_URL", errorObject.getString("PROMOTION_URL"));
         profileDetails.put("PROMOTION_TEXT", errorObject.getString("PROMOTION_TEXT"));
         profileDetails.put("ENABLED", false);
      }

      // Only non-default admins get an access audit entry. At this point r is the report profile
      // row, so TARGET is the report profile name and the account comes from that row.
      if (!HDTAuthHandler.getAuthObject().isDefaultAdmin) {
         JSONObject activity = new JSONObject();
         activity.put("TARGET", r.get("REPORT_PROFILE_NAME"));
         activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_MONITORING);
         activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.ACCESS);
         activity.put("STATUS", "o365.monitoring.view.access_report");
         activity.put("O365_ACCOUNT_NAME", Office365Handler.getAccountDetails((Long)r.get("O365_ACCOUNT_ID")).get("O365_ACCOUNT"));
         HDTAuditHandler.updateHDDAudit(activity, false);
      }

   }

   public static void getMonitorData(JSONObject serviceDetails) throws Exception {
      getMonitorData(serviceDetails, HDTAuthHandler.getDefaultADSResourceBundle());
   }

   /**
    * Builds the report table for a profile. The steps run in a fixed order because each reads keys
    * the previous one wrote: tables, columns, base query, criteria. With IS_GRAPH it stops after
    * storing the filtered query. With IS_EXPORT it stops after adding columns and sort. Otherwise
    * it pages the query and writes DATA_ARRAY, NAVIGATION and, except for health overview
    * profiles, severity percentages.
    */
   public static void getMonitorData(JSONObject profileDetails, ADSResourceBundle rb) throws Exception {
      Long userId = profileDetails.getLong("USER_ID");
      DecimalFormat decimalFormat = new DecimalFormat();
      decimalFormat.setMaximumFractionDigits(2);
      RelationalAPI relationalAPI = RelationalAPI.getInstance();
      Connection connection = null;
      DataSet dataSet = null;
      getProfileTables(profileDetails);
      getProfileColumnDetails(profileDetails);
      SelectQuery query = getBaseQuery(profileDetails);
      Criteria crit = constructCriteria(profileDetails);
      JSONArray allColumns = profileDetails.getJSONArray("COLUMN_DETAILS");
      JSONObject indexMap = profileDetails.getJSONObject("COLUMN_INDEX_MAP");
      JSONObject accDetails = Office365Handler.getAccountDetails(profileDetails.getLong("O365_ACCOUNT_ID"));
      SortColumn sortColumn = null;
      JSONObject columnObj;
      String sortColumnId;
      // Choice of sort column. With neither SORT_COLUMN nor DEFAULT_SORT, the first visible column
      // is used; otherwise SORT_COLUMN wins over DEFAULT_SORT. Either id is mapped to its
      // COLUMN_DETAILS entry through COLUMN_INDEX_MAP. The direction defaults to descending unless
      // SORT_ASCENDING is true.
      if (!profileDetails.has("SORT_COLUMN") && !profileDetails.has("DEFAULT_SORT")) {
         columnObj = allColumns.getJSONObject(indexMap.getInt(profileDetails.getJSONArray("VISIBLE_COLUMN_LIST").getString(0)));
         sortColumn = new SortColumn(Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"), columnObj.optString("COLUMN_ALIAS", columnObj.getString("COLUMN_NAME"))), profileDetails.optBoolean("SORT_ASCENDING", false));
      } else {
         sortColumnId = profileDetails.has("SORT_COLUMN") ? profileDetails.get("SORT_COLUMN").toString() : profileDetails.get("DEFAULT_SORT").toString();
         columnObj = allColumns.getJSONObject(indexMap.getInt(sortColumnId));
         sortColumn = new SortColumn(Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"), columnObj.optString("COLUMN_ALIAS", columnObj.getString("COLUMN_NAME"))), profileDetails.optBoolean("SORT_ASCENDING", false));
         // The first use of a default sort is written back as SORT_COLUMN with descending order.
         // The response then tells the client which column the table is sorted on.
         if (!profileDetails.has("SORT_COLUMN")) {
            profileDetails.put("SORT_COLUMN", sortColumnId);
            profileDetails.put("SORT_ASCENDING", false);
         }
      }

      query.setCriteria(crit);
      // For graphs, the query keeps its joins and criteria but gets no select columns or sort.
      // getGraph adds its own grouping and aggregate to it.
      if (profileDetails.has("IS_GRAPH")) {
         profileDetails.put("SELECT_QUERY", query);
      } else {
         // Cloned before select columns and sort are added, so the severity count query below
         // starts from joins and criteria only.
         SelectQuery countQuery = (SelectQuery)query.clone();
         query.addSelectColumns((ArrayList)profileDetails.get("SELECT_COLUMN_LISTS"));
         // Putting null removes the key in org.json, so the list of Column objects does not stay
         // in the details.
         profileDetails.put("SELECT_COLUMN_LISTS", (Object)null);
         query.addSortColumn(sortColumn);
         if (profileDetails.has("IS_EXPORT")) {
            profileDetails.put("SELECT_QUERY", query);
         } else {
            JSONObject navigationDetails = profileDetails.has("NAVIGATION_DETAILS") ? profileDetails.getJSONObject("NAVIGATION_DETAILS") : new JSONObject();

            try {
               int startCount = 0;
               int endCount = 0;
               // Paging example: 60 rows, 25 per page and PAGE_NAVIGATION 5 give maxPageNav 2.
               // Since 5 exceeds it and 60 % 25 is 10, page 3 is used with startCount 1 + 75 − 25
               // = 51. With 0 rows, pageNav becomes 0, and the check below resets it to 1 with
               // startCount 0.
               int recPerPage = navigationDetails.optInt("RECORDS_PER_PAGE", 25);
               int pageNav = navigationDetails.optInt("PAGE_NAVIGATION", 1);
               // Counted before the range is set, so TOTAL_COUNT is the size of the whole filtered
               // result, not of one page.
               int totalUsers = DBUtil.getQueryResultCount(query);
               int maxPageNav = totalUsers / recPerPage;
               // A page of -1 or past the end selects the last page
               if (pageNav == -1 || pageNav > maxPageNav) {
                  pageNav = totalUsers % recPerPage == 0 ? maxPageNav : maxPageNav + 1;
               }

               startCount = 1 + recPerPage * pageNav - recPerPage;
               if (pageNav <= 0) {
                  pageNav = 1;
                  startCount = 0;
               }

               query.setRange(new Range(startCount, recPerPage));
               connection = relationalAPI.getConnection();
               dataSet = relationalAPI.executeQuery(query, connection);
               JSONArray selectedColumns = profileDetails.getJSONArray("SELECTED_COLUMNS");
               JSONArray dataRow = new JSONArray();
               // Dates are formatted for the logged-in user taken from the credential, not for the
               // USER_ID in the details.
               SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());

               while(dataSet.next()) {
                  JSONArray rowObj = new JSONArray();

                  for(int i = 0; i < selectedColumns.length(); ++i) {
                     JSONObject column = selectedColumns.getJSONObject(i);
                     // Values are read by the TABLE/COLUMN alias set in getBaseQuery, in the order
                     // of SELECTED_COLUMNS. Each row array therefore lines up with the column
                     // headers.
                     Object value = dataSet.getValue(column.getString("COLUMN_ALIAS"));
                     if (value != null && !value.toString().isEmpty()) {
                        // Type codes of 4000 and above are rendered through the user's date
                        // format. PARAMETER_VALUE has its %domain% placeholder replaced by the
                        // part of the tenant name before the first dot; an account named a.b.c
                        // gives a. Type 3000 values are cast to Boolean and shown as the localized
                        // true or false text.
                        if (column.getLong("COLUMN_TYPE") >= 4000L) {
                           rowObj.put(sdf.format(value));
                        } else if (column.getString("COLUMN_NAME").equalsIgnoreCase("PARAMETER_VALUE")) {
                           rowObj.put(value.toString().replace("%domain%", accDetails.getString("O365_ACCOUNT").split("\\.")[0]));
                        } else if (column.getLong("COLUMN_TYPE") == 3000L) {
                           Boolean val = (Boolean)value;
                           rowObj.put(val ? rb.getString("o365.input_fields.true") : rb.getString("o365.input_fields.false"));
                        } else if (value != null) {
                           rowObj.put(value);
                        }
                     } else if (column.getString("COLUMN_NAME").equalsIgnoreCase("STATUS") && column.getString("TABLE_NAME").equalsIgnoreCase("O365ServiceIncidents")) {
                        // An empty STATUS on the incidents table is shown as the localized healthy
                        // text. getCriteria maps a filter for that text back to null or empty
                        // status.
                        rowObj.put(rb.getString("o365.monitoring.view.service_healthy"));
                     } else {
                        // Every other empty value becomes '-', which getCriteria treats as a
                        // request for empty cells.
                        rowObj.put("-");
                     }
                  }

                  dataRow.put(rowObj);
                  ++endCount;
               }

               // The page result set is closed before the count query runs on the same connection.
               // The finally block passes it to safeClose again.
               DBUtil.safeClose(dataSet);
               // Severity breakdown: rows are counted per SEVERITY of the first profile table,
               // under the same criteria minus the severity filter. Each count is then turned into
               // a percentage with at most two decimals.
               if (profileDetails.getInt("REPORT_PROFILE_TYPE") != HEALTH_OVERVIEW) {
                  Column column = Column.getColumn(profileDetails.getJSONArray("TABLE_DETAILS").getJSONObject(0).getString("TABLE_NAME"), "SEVERITY");
                  countQuery.addGroupByColumn(column);
                  Column countCol = column.count();
                  countCol.setColumnAlias("COUNT_COLUMN");
                  countQuery.addSelectColumn(countCol);
                  countQuery.addSelectColumn(column);
                  // countObject is the same object as profileDetails. Removing SEVERITY_FILTER
                  // here also removes it from what the caller gets back.
                  JSONObject countObject = profileDetails;
                  countObject.put("SEVERITY_FILTER", (Object)null);
                  countQuery.setCriteria(constructCriteria(countObject));
                  DataSet ds = relationalAPI.executeQuery(countQuery, connection);
                  Long total = 0L;

                  String level;
                  while(ds.next()) {
                     // Severity 1 is stored as INCIDENT, 0 as ADVISORY and any other value as
                     // HEALTHY. Each count put here is replaced by its percentage below.
                     level = ds.getValue("SEVERITY").equals(INCIDENT) ? "INCIDENT" : (ds.getValue("SEVERITY").equals(ADVISORY) ? "ADVISORY" : "HEALTHY");
                     profileDetails.put(level, ds.getValue("COUNT_COLUMN"));
                     total = total + ds.getAsLong("COUNT_COLUMN");
                  }

                  // Example: INCIDENT 3, ADVISORY 1 and HEALTHY 6 give a total of 10 and the
                  // strings 30, 10 and 60. A severity with no rows gets 0.
                  profileDetails.put("INCIDENT", profileDetails.has("INCIDENT") ? decimalFormat.format((double)profileDetails.getLong("INCIDENT") / (double)total * 100.0D) : 0);
                  profileDetails.put("ADVISORY", profileDetails.has("ADVISORY") ? decimalFormat.format((double)profileDetails.getLong("ADVISORY") / (double)total * 100.0D) : 0);
                  profileDetails.put("HEALTHY", profileDetails.has("HEALTHY") ? decimalFormat.format((double)profileDetails.getLong("HEALTHY") / (double)total * 100.0D) : 0);
                  DBUtil.safeClose(ds);
               }

               // When no start date was supplied, the default 30-day window is echoed back.
               // CUSTOM_PERIOD gets the offset-shifted bounds, while START_DATE and END_DATE get
               // the unshifted ones.
               if (!profileDetails.has("CUSTOM_PERIOD") || profileDetails.has("CUSTOM_PERIOD") && !profileDetails.getJSONObject("CUSTOM_PERIOD").has("START_DATE")) {
                  JSONObject customPeriod = new JSONObject();
                  Long startTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30L);
                  Long endTime = System.currentTimeMillis();
                  int offsetMinutes = TimeZoneHandler.getOffsetInMintes(userId);
                  customPeriod.put("START_DATE", startTime + (long)offsetMinutes * 60L * 1000L);
                  customPeriod.put("END_DATE", endTime + ((long)offsetMinutes * 60L * 1000L));
                  profileDetails.put("CUSTOM_PERIOD", customPeriod);
                  profileDetails.put("END_DATE", endTime);
                  profileDetails.put("START_DATE", startTime);
               }

               JSONObject navigation = new JSONObject();
               navigation.put("START_COUNT", startCount);
               // END_COUNT is the 1-based position of the last row on the page. For example, page
               // 3 at 25 per page with 10 rows gives 50 + 10 = 60.
               navigation.put("END_COUNT", recPerPage * pageNav - recPerPage + endCount);
               navigation.put("TOTAL_COUNT", totalUsers);
               navigation.put("RECORDS_PER_PAGE", recPerPage);
               navigation.put("PAGE_NAVIGATION", pageNav);
               profileDetails.put("NAVIGATION", navigation);
               profileDetails.put("DATA_ARRAY", dataRow);
            } finally {
               // Closes the connection and the page result set whether or not the read succeeded.
               // The count result set is closed inside the block.
               DBUtil.safeClose(connection, dataSet);
            }

         }
      }
   }

   /**
    * Builds the WHERE clause for monitor data. It starts with the account of the generation row
    * (O365_ACCOUNT_ID, or the default account), then ANDs period, business-hour, search, filter,
    * severity and health-overview conditions when their keys are present. TABLE_DETAILS must
    * already be set, since its first table supplies the SEVERITY, O365_SERVICE and account
    * columns.
    */
   public static Criteria constructCriteria(JSONObject profileDetails) throws Exception {
      JSONObject table = profileDetails.getJSONArray("TABLE_DETAILS").getJSONObject(0);
      Long userId = profileDetails.getLong("USER_ID");
      Criteria criteria = null;
      criteria = new Criteria(Column.getColumn("O365MonitorGenerationDetails", "O365_ACCOUNT_ID"), profileDetails.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId()), 0);
      Criteria localCrit;
      // Without START_DATE, the raw GENERATION_TIME is compared with the last 30 days. With it,
      // the generation time is shifted by the user's offset in minutes through DATEADD, so the
      // client's user-local bounds are compared with user-local times.
      if (profileDetails.has("CUSTOM_PERIOD")) {
         localCrit = null;
         JSONObject customePeriod = profileDetails.getJSONObject("CUSTOM_PERIOD");
         int minute = TimeZoneHandler.getOffsetInMintes(userId);
         Column filCol = Column.createFunction("DATEADD", new Object[]{Column.getColumn("O365MonitorGenerationDetails", "GENERATION_TIME"), new Function.ReservedParameter("" + minute), new Function.ReservedParameter("minute")});
         filCol.setType(93);
         Date startDate;
         Date endDate;
         if (!customePeriod.has("START_DATE")) {
            startDate = new Timestamp(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30L));
            endDate = new Timestamp(System.currentTimeMillis());
            localCrit = new Criteria(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_TIME"), new Date[]{startDate, endDate}, 14);
         } else {
            startDate = new Timestamp(customePeriod.getLong("START_DATE"));
            endDate = new Timestamp(customePeriod.getLong("END_DATE"));
            localCrit = new Criteria(filCol, new Date[]{startDate, endDate}, 14, false);
         }

         criteria = criteria != null ? criteria.and(localCrit) : localCrit;
      }

      // Business hours apply only when BUSINESS_HOUR_ENABLED is true. IS_BUSINESS_HOURS and the
      // user id are passed to QueryUtil, which judges GENERATION_TIME.
      if (profileDetails.has("BUSINESS_HOURS")) {
         if (profileDetails.getJSONObject("BUSINESS_HOURS").optBoolean("BUSINESS_HOUR_ENABLED")) {
            localCrit = QueryUtil.getBusinessHoursCriteria(profileDetails.getJSONObject("BUSINESS_HOURS").optBoolean("IS_BUSINESS_HOURS"), new DBColumn("O365MonitorGenerationDetails", "GENERATION_TIME"), userId, false);
            if (localCrit != null) {
               criteria = criteria != null ? criteria.and(localCrit) : localCrit;
            }
         }
      }

      // SEARCH_QUERY and FILTER_ARRAY share one entry format. Both are parsed by getCriteria and
      // each non-null result is ANDed on.
      if (profileDetails.has("SEARCH_QUERY")) {
         localCrit = getCriteria(profileDetails.getJSONArray("SEARCH_QUERY"), userId);
         if (localCrit != null) {
            criteria = criteria != null ? criteria.and(localCrit) : localCrit;
         }
      }

      if (profileDetails.has("FILTER_ARRAY")) {
         localCrit = getCriteria(profileDetails.getJSONArray("FILTER_ARRAY"), userId);
         if (localCrit != null) {
            criteria = criteria != null ? criteria.and(localCrit) : localCrit;
         }
      }

      // SEVERITY_FILTER is a list of severity codes, passed as one criterion with the whole list
      // on the first table's SEVERITY column.
      if (profileDetails.has("SEVERITY_FILTER")) {
         List<Integer> severityFil = new ArrayList<>();
         JSONArray filArray = profileDetails.getJSONArray("SEVERITY_FILTER");

         for(int i = 0; i < filArray.length(); ++i) {
            severityFil.add(filArray.getInt(i));
         }

         localCrit = new Criteria(Column.getColumn(table.getString("TABLE_NAME"), "SEVERITY"), severityFil.toArray(), 8);
         if (localCrit != null) {
            criteria = criteria != null ? criteria.and(localCrit) : localCrit;
         }
      }

      // Health overview profiles also filter on the service and account columns of their own first
      // table, not only on the generation row.
      if (profileDetails.has("REPORT_PROFILE_TYPE") && profileDetails.getInt("REPORT_PROFILE_TYPE") == HEALTH_OVERVIEW && profileDetails.has("O365_SERVICE")) {
         localCrit = new Criteria(Column.getColumn(table.getString("TABLE_NAME"), "O365_SERVICE"), profileDetails.getString("O365_SERVICE"), 0);
         criteria = criteria != null ? criteria.and(localCrit) : localCrit;
      }

      if (profileDetails.has("REPORT_PROFILE_TYPE") && profileDetails.getInt("REPORT_PROFILE_TYPE") == HEALTH_OVERVIEW && profileDetails.has("O365_ACCOUNT_ID")) {
         localCrit = new Criteria(Column.getColumn(table.getString("TABLE_NAME"), "O365_ACCOUNT_ID"), profileDetails.getLong("O365_ACCOUNT_ID"), 0);
         criteria = criteria != null ? criteria.and(localCrit) : localCrit;
      }
      return criteria;
   }

    /**
     * Turns an array of filter entries into one Criteria, or null when no entry yields a
     * condition. Each entry names TABLE_NAME, COLUMN_NAME and COLUMN_TYPE and has either a
     * DATE_TIME range or a FILTER_VALUE. A FILTER_CONDITION other than 0 ORs the entry with
     * everything combined so far; otherwise it is ANDed. Example: entries A, B and C, with C's
     * condition 1, give (A AND B) OR C.
     */
    public static Criteria getCriteria(JSONArray filterArray, Long userId) throws Exception {
        Criteria filterCrit = null;
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        for(int i =0;i<filterArray.length();i++){
            JSONObject filter = filterArray.getJSONObject(i);
            Criteria crit=null;
            // Entries with neither a non-blank FILTER_VALUE nor DATE_TIME are skipped entirely and
            // do not affect how later entries combine.
            if((filter.has("FILTER_VALUE") && StringUtils.isNotBlank(filter.optString("FILTER_VALUE"))) || filter.has("DATE_TIME")) {

                if (filter.has("DATE_TIME")) {
                    JSONObject dateObj = filter.getJSONObject("DATE_TIME");
                    // QUERY_CONSTANT picks the operator, defaulting to 14. The bounds are
                    // START_DATE and END_DATE from DATE_TIME, judged for this user.
                    crit = QueryUtil.getDateCriteria(Column.getColumn(filter.getString("TABLE_NAME"), filter.getString("COLUMN_NAME")), dateObj.getLong("START_DATE"), dateObj.getLong("END_DATE"), Operator.getOperator(filter.optInt("QUERY_CONSTANT",14)), false, userId, false);
                } else {
                    List<Object> vals = new ArrayList<>();
                    // Blank values were skipped above, so the else branch below is reached only
                    // for the value '-', the text shown for empty cells.
                    if (!StringUtils.isBlank(filter.optString("FILTER_VALUE")) && !filter.optString("FILTER_VALUE").equals("-")) {
                        // Stored parameter values hold %domain% in place of the tenant prefix. The
                        // typed value is therefore also tried with its first dot-separated part
                        // and, separately, its first dash-separated part replaced. Example:
                        // a-b.c.d gives %domain%.c.d and %domain%-b.c.d, plus a-b.c.d itself.
                        if(filter.getString("COLUMN_NAME").equalsIgnoreCase("PARAMETER_VALUE")){
                            String[] param = filter.optString("FILTER_VALUE").split("\\.");
                            vals.add(filter.optString("FILTER_VALUE").replace(param[0],"%domain%"));
                            param = filter.optString("FILTER_VALUE").split("-");
                            vals.add(filter.optString("FILTER_VALUE").replace(param[0],"%domain%"));
                        }else if (filter.getString("COLUMN_NAME").equalsIgnoreCase("STATUS") && filter.getString("TABLE_NAME").equalsIgnoreCase("O365ServiceIncidents")) {
                            // For incident STATUS, a value that is part of the localized healthy
                            // text also matches null and empty status. Those are the rows
                            // getMonitorData shows with that text.
                            if (rb.getString("o365.monitoring.view.service_healthy").contains(filter.optString("FILTER_VALUE"))) {
                                vals.add(null);
                                vals.add("");
                            }
                        }
                        vals.add(filter.optString("FILTER_VALUE"));
                    } else {
                        // Matching '-' means matching cells that render as '-': null, '-' itself
                        // and the empty string. Type codes from 1000 to 1999, other than 1101, get
                        // one more null.
                        if(filter.getLong("COLUMN_TYPE") != 1101 && filter.getLong("COLUMN_TYPE") >= 1000 && filter.getLong("COLUMN_TYPE") < 2000){
                            vals.add(null);
                        }
                        // an empty value on a 1101 column adds no criteria for this filter
                        if (filter.getLong("COLUMN_TYPE") ==1101) {
                            continue;
                        }
                        vals.add(null);
                        vals.add("-");
                        vals.add("");
                    }
                    // Operator precedence: FILTER_CRITERIA first, then QUERY_CONSTANT, then 0 for
                    // type 1101 and 12 for any other type.
                    int originalCriteriaType = filter.optInt("FILTER_CRITERIA",filter.optInt("QUERY_CONSTANT",filter.getLong("COLUMN_TYPE") ==1101?0:12));
                    int modifiedCriteriaType = originalCriteriaType;
                    // negative comparators are evaluated as their positive form and negated afterwards
                    switch (originalCriteriaType){
                        case 1: {
                            modifiedCriteriaType = 0;
                            break;
                        }
                        case 3: {
                            modifiedCriteriaType = 2;
                            break;
                        }
                        case 9: {
                            modifiedCriteriaType = 8;
                            break;
                        }
                        case 13: {
                            modifiedCriteriaType = 12;
                            break;
                        }
                    }
                    // Each value gets its own criterion and all of them are ORed, so the entry
                    // matches a row for any one value. For a negative operator the OR is negated
                    // afterwards. Example: values v1, v2 and v3 with operator 1 become NOT (v1 OR
                    // v2 OR v3), each built under operator 0.
                    Criteria modifiedValuesCriteria = null;
                    for(Object val: vals) {
                        // Operator 2 wraps the value in * characters, so abc becomes *abc*.
                        // Operator 8 turns the value into an array: text starting with [ is parsed
                        // as a JSON array, anything else is split on commas, so 1,2 becomes [1,
                        // 2].
                        switch (modifiedCriteriaType){
                            case 2:{
                                val = "*" + MoreObjects.firstNonNull(val, "") + "*";
                                break;
                            }
                            case 8:{
                                val = MoreObjects.firstNonNull(val,"");
                                String value = val.toString();
                                val =value.startsWith("[")?CollectionUtil.toArray(new JSONArray(value)):value.split(",");
                                break;
                            }
                        }

                        modifiedValuesCriteria = DBUtil.orCriteria(modifiedValuesCriteria, new Criteria(Column.getColumn(filter.getString("TABLE_NAME"), filter.getString("COLUMN_NAME")), val, modifiedCriteriaType,false));
                    }
                    if(modifiedValuesCriteria!=null) {
                        switch (originalCriteriaType){
                            case 1:
                            case 3:
                            case 9:
                            case 13:{
                                crit = modifiedValuesCriteria.negate();
                                break;
                            }
                            default:{
                                crit = modifiedValuesCriteria;
                            }
                        }
                    }
                }
                // The first entry is always ANDed, because filterCrit is still null at that point.
                if (filter.optInt("FILTER_CONDITION", 0) != 0 && filterCrit != null) {
                    filterCrit = DBUtil.orCriteria(filterCrit, crit);
                } else {
                    filterCrit = DBUtil.andCriteria(filterCrit, crit);
                }
            }
        }
        return filterCrit;
    }

    /**
     * Loads the table list of monitor profile PROFILE_ID into TABLE_DETAILS in ascending PRIORITY
     * order. Index 0 is the table getBaseQuery joins first and that other methods read SEVERITY
     * and RESPONSE_TIME from. It also records BASE_TABLE and KEY_COLUMN from the row flagged
     * IS_BASE_TABLE. When the profile has no rows, TABLE_DETAILS is not written.
     */
    public static void getProfileTables(JSONObject profilaDetails) throws Exception {
        DataObject tableObj = CommonUtil.getPersistence(new boolean[0]).get("O365MonitorProfileVsTables", new Criteria(Column.getColumn("O365MonitorProfileVsTables","MONITOR_PROFILE_ID"),profilaDetails.get("PROFILE_ID"),0));
        if(!tableObj.isEmpty()){
            tableObj.sortRows("O365MonitorProfileVsTables",new SortColumn[]{new SortColumn(Column.getColumn("O365MonitorProfileVsTables","PRIORITY" ),true)});
            JSONArray tables = new JSONArray();
            for(Iterator<Row> it = tableObj.getRows("O365MonitorProfileVsTables");it.hasNext();){
                Row r = it.next();
                JSONObject columnDetails = new JSONObject();
                // Every column of the row is copied, including TABLE_NAME, JOIN_COLUMN, KEY_COLUMN
                // and JOIN_TYPE, which getBaseQuery reads.
                for(String column:r.getColumns()){
                    columnDetails.put(column,r.get(column));
                    if(r.get("IS_BASE_TABLE")!=null && (boolean)r.get("IS_BASE_TABLE")){
                        profilaDetails.put("BASE_TABLE",r.get("TABLE_NAME"));
                        profilaDetails.put("KEY_COLUMN",r.get("KEY_COLUMN"));
                    }
                }
                tables.put(columnDetails);
            }
            profilaDetails.put("TABLE_DETAILS",tables);
        }
    }

    public static SelectQuery getBaseQuery(JSONObject profilaDetails){
        return getBaseQuery(profilaDetails,HDTAuthHandler.getDefaultADSResourceBundle());
    }
    /**
     * Builds the monitor data query and the column lists for display. It needs TABLE_DETAILS,
     * VISIBLE_COLUMN_LIST, COLUMN_DETAILS, COLUMN_INDEX_MAP and REPORT_PROFILE_TYPE, so
     * getProfileTables and getProfileColumnDetails must run first. It writes SELECT_COLUMN_LISTS,
     * SELECTED_COLUMNS and VISIBLE_COLUMNS. Any exception is logged, and the query built so far,
     * or null, is returned.
     */
    public static SelectQuery getBaseQuery(JSONObject profilaDetails,ADSResourceBundle rb){
        SelectQuery sq = null;
        try{
            JSONArray tables = profilaDetails.getJSONArray("TABLE_DETAILS");
            sq = new SelectQueryImpl(Table.getTable("O365MonitorGenerationDetails"));
            String prevTable = "O365MonitorGenerationDetails",prevColumn ="GENERATION_ID";
            JSONArray newColumns = new JSONArray();
            ArrayList<String> visibleColumns = new ArrayList<>();
            JSONArray visibleIds = profilaDetails.getJSONArray("VISIBLE_COLUMN_LIST");
            // Tables are chained from the generation row: each one joins the previous table's key
            // column to its own JOIN_COLUMN. Example: table A with JOIN_COLUMN GENERATION_ID and
            // KEY_COLUMN X, followed by B with JOIN_COLUMN X, gives GENERATION_ID =
            // A.GENERATION_ID and A.X = B.X.
            for(int i=0;i<tables.length();i++){
                JSONObject table = tables.getJSONObject(i);
                Join join = new Join(Table.getTable(prevTable),Table.getTable(table.getString("TABLE_NAME")),new String[]{prevColumn},new String[]{table.getString("JOIN_COLUMN")},table.getInt("JOIN_TYPE"));
                sq.addJoin(join);
                prevTable = table.getString("TABLE_NAME");
                prevColumn = table.getString("KEY_COLUMN");
            }
            // Endpoint profiles also join the parameter name and the profile-to-parameter links.
            // The join criterion on o365MonitorReportProfileVsParameters keeps only parameters
            // linked to this REPORT_PROFILE_ID.
            if(profilaDetails.getInt("REPORT_PROFILE_TYPE") == ENDPOINT_PROFILE){
                Join paramJoin = new Join(tables.getJSONObject(0).getString("TABLE_NAME"),"O365MonitorProfileVsParameters",new String[]{"PARAMETER_ID"},new String[]{"PARAMETER_ID"},2);
                Join paramVsProfileJoin = new Join("O365MonitorProfileVsParameters","o365MonitorReportProfileVsParameters",new String[]{"MONITOR_PROFILE_PARAM_ID"},new String[]{"MONITOR_PROFILE_PARAM_ID"}, 2);
                paramVsProfileJoin.setCriteria(new Criteria(Column.getColumn("o365MonitorReportProfileVsParameters","MONITOR_REPORT_PROFILE_ID"),profilaDetails.getLong("REPORT_PROFILE_ID"),0).and(Column.getColumn("O365MonitorProfileVsParameters","MONITOR_PROFILE_PARAM_ID"),Column.getColumn("o365MonitorReportProfileVsParameters","MONITOR_PROFILE_PARAM_ID"),0));
                sq.addJoin(new Join(tables.getJSONObject(0).getString("TABLE_NAME"),"O365MonitorParameters",new String[]{"PARAMETER_ID"},new String[]{"PARAMETER_ID"},1));
                sq.addJoin(paramJoin);
                sq.addJoin(paramVsProfileJoin);
            }
            else if(!(profilaDetails.getInt("REPORT_PROFILE_TYPE") == HEALTH_OVERVIEW)){
                // Feature profiles join the same parameter links plus the service incident of each
                // row. Health overview profiles get no extra joins.
                Join join = new Join(tables.getJSONObject(0).getString("TABLE_NAME"),"O365ServiceIncidents",new String[]{"INCIDENT_ID"},new String[]{"INCIDENT_ID"},1);
                Join paramJoin = new Join(tables.getJSONObject(0).getString("TABLE_NAME"),"O365MonitorProfileVsParameters",new String[]{"PARAMETER_ID"},new String[]{"PARAMETER_ID"},2);
                Join paramVsProfileJoin = new Join("O365MonitorProfileVsParameters","o365MonitorReportProfileVsParameters",new String[]{"MONITOR_PROFILE_PARAM_ID"},new String[]{"MONITOR_PROFILE_PARAM_ID"}, 2);
                paramVsProfileJoin.setCriteria(new Criteria(Column.getColumn("o365MonitorReportProfileVsParameters","MONITOR_REPORT_PROFILE_ID"),profilaDetails.getLong("REPORT_PROFILE_ID"),0).and(Column.getColumn("O365MonitorProfileVsParameters","MONITOR_PROFILE_PARAM_ID"),Column.getColumn("o365MonitorReportProfileVsParameters","MONITOR_PROFILE_PARAM_ID"),0));
                sq.addJoin(paramJoin);
                sq.addJoin(paramVsProfileJoin);
                sq.addJoin(join);

            }
            JSONArray allColumns = profilaDetails.getJSONArray("COLUMN_DETAILS");
            JSONObject indexMap = profilaDetails.getJSONObject("COLUMN_INDEX_MAP");
            ArrayList<Column> selectColumns = new ArrayList<>();
            // A visible entry is either an object naming TABLE_NAME and COLUMN_NAME, found by
            // scanning COLUMN_DETAILS, or a column id mapped through COLUMN_INDEX_MAP.
            for(int i=0;i<visibleIds.length();i++){
                JSONObject columnObj = null;
                if(visibleIds.optJSONObject(i) != null){
                    for(int k=0; k<allColumns.length(); k++){
                        JSONObject col = allColumns.getJSONObject(k);
                        if(col.get("TABLE_NAME").equals(visibleIds.getJSONObject(i).get("TABLE_NAME")) && col.get("COLUMN_NAME").equals(visibleIds.getJSONObject(i).get("COLUMN_NAME"))){
                            columnObj = col;
                            break;
                        }
                    }
                }else{
                    columnObj = allColumns.getJSONObject(indexMap.getInt(visibleIds.get(i).toString()));
                }
                columnObj.put("CLIENT_VALUE",rb.getString(columnObj.optString("CLIENT_VALUE","")));
                columnObj.put("COLUMN_DISPLAY_NAME",rb.getString(columnObj.optString("COLUMN_DISPLAY_NAME","")));
                // The TABLE/COLUMN alias keeps same-named columns of different tables apart. It is
                // also the key getMonitorData and getOverviewData use to read values.
                String columnAlias = columnObj.getString("TABLE_NAME") + "/" + columnObj.getString("COLUMN_NAME");
                Column column= Column.getColumn(columnObj.getString("TABLE_NAME"),columnObj.getString("COLUMN_NAME"),columnAlias);
                // columnObj is the shared COLUMN_DETAILS entry, so the alias and display values
                // written here also change COLUMN_DETAILS.
                columnObj.put("COLUMN_ALIAS",columnAlias);
                newColumns.put(columnObj);
                selectColumns.add(column);
                visibleColumns.add(columnObj.getString("COLUMN_NAME"));
            }
            profilaDetails.put("SELECT_COLUMN_LISTS",(Object) selectColumns);
            profilaDetails.put("SELECTED_COLUMNS",newColumns);
            profilaDetails.put("VISIBLE_COLUMNS",visibleColumns);

        }catch (Exception e){
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return sq;
    }

    /**
     * Scheduler variant of getBaseQuery with the same joins. It calls getProfileColumnDetails
     * itself and writes SELECT_COLUMNS and EXPORT_COLUMNS. Each Properties entry in EXPORT_COLUMNS
     * carries the column id, localized header, header key, table, column, type and alias.
     * Exceptions are logged and the query built so far, or null, is returned.
     */
    public static SelectQuery getSchBaseQuery(JSONObject profilaDetails,ADSResourceBundle rb){
        SelectQuery sq = null;
        try{
            JSONArray tables = profilaDetails.getJSONArray("TABLE_DETAILS");
            sq = new SelectQueryImpl(Table.getTable("O365MonitorGenerationDetails"));
            String prevTable = "O365MonitorGenerationDetails",prevColumn ="GENERATION_ID";
            for(int i=0;i<tables.length();i++){
                JSONObject table = tables.getJSONObject(i);
                Join join = new Join(Table.getTable(prevTable),Table.getTable(table.getString("TABLE_NAME")),new String[]{prevColumn},new String[]{table.getString("JOIN_COLUMN")},table.getInt("JOIN_TYPE"));
                sq.addJoin(join);
                prevTable = table.getString("TABLE_NAME");
                prevColumn = table.getString("KEY_COLUMN");
            }
            if(profilaDetails.getInt("REPORT_PROFILE_TYPE") == ENDPOINT_PROFILE){
                Join paramJoin = new Join(tables.getJSONObject(0).getString("TABLE_NAME"),"O365MonitorProfileVsParameters",new String[]{"PARAMETER_ID"},new String[]{"PARAMETER_ID"},2);
                Join paramVsProfileJoin = new Join("O365MonitorProfileVsParameters","o365MonitorReportProfileVsParameters",new String[]{"MONITOR_PROFILE_PARAM_ID"},new String[]{"MONITOR_PROFILE_PARAM_ID"}, 2);
                paramVsProfileJoin.setCriteria(new Criteria(Column.getColumn("o365MonitorReportProfileVsParameters","MONITOR_REPORT_PROFILE_ID"),profilaDetails.getLong("REPORT_PROFILE_ID"),0).and(Column.getColumn("O365MonitorProfileVsParameters","MONITOR_PROFILE_PARAM_ID"),Column.getColumn("o365MonitorReportProfileVsParameters","MONITOR_PROFILE_PARAM_ID"),0));
                sq.addJoin(new Join(tables.getJSONObject(0).getString("TABLE_NAME"),"O365MonitorParameters",new String[]{"PARAMETER_ID"},new String[]{"PARAMETER_ID"},1));
                sq.addJoin(paramJoin);
                sq.addJoin(paramVsProfileJoin);
            }
            else if(!(profilaDetails.getInt("REPORT_PROFILE_TYPE") == HEALTH_OVERVIEW)){
                Join join = new Join(tables.getJSONObject(0).getString("TABLE_NAME"),"O365ServiceIncidents",new String[]{"INCIDENT_ID"},new String[]{"INCIDENT_ID"},1);
                Join paramJoin = new Join(tables.getJSONObject(0).getString("TABLE_NAME"),"O365MonitorProfileVsParameters",new String[]{"PARAMETER_ID"},new String[]{"PARAMETER_ID"},2);
                Join paramVsProfileJoin = new Join("O365MonitorProfileVsParameters","o365MonitorReportProfileVsParameters",new String[]{"MONITOR_PROFILE_PARAM_ID"},new String[]{"MONITOR_PROFILE_PARAM_ID"}, 2);
                paramVsProfileJoin.setCriteria(new Criteria(Column.getColumn("o365MonitorReportProfileVsParameters","MONITOR_REPORT_PROFILE_ID"),profilaDetails.getLong("REPORT_PROFILE_ID"),0).and(Column.getColumn("O365MonitorProfileVsParameters","MONITOR_PROFILE_PARAM_ID"),Column.getColumn("o365MonitorReportProfileVsParameters","MONITOR_PROFILE_PARAM_ID"),0));
                sq.addJoin(paramJoin);
                sq.addJoin(paramVsProfileJoin);
                sq.addJoin(join);

            }
            // Column lists are built only when SELECT_COLUMNS is absent. Later calls with the same
            // details reuse the stored lists and only rebuild the joins.
            if(!profilaDetails.has("SELECT_COLUMNS")){
                getProfileColumnDetails(profilaDetails,rb);
                JSONArray visibleIds = profilaDetails.getJSONArray("VISIBLE_COLUMN_LIST");
                JSONArray allColumns = profilaDetails.getJSONArray("COLUMN_DETAILS");
                JSONObject indexMap = profilaDetails.getJSONObject("COLUMN_INDEX_MAP");
                ArrayList<Column> selectColumns = new ArrayList<>();
                ArrayList<Properties> exportColumns = new ArrayList<>();
                for(int i=0;i<visibleIds.length();i++){
                    JSONObject columnObj = null;
                    if(visibleIds.optJSONObject(i) != null){
                        for(int k=0; k<allColumns.length(); k++){
                            JSONObject col = allColumns.getJSONObject(k);
                            if(col.get("TABLE_NAME").equals(visibleIds.getJSONObject(i).get("TABLE_NAME")) && col.get("COLUMN_NAME").equals(visibleIds.getJSONObject(i).get("COLUMN_NAME"))){
                                columnObj = col;
                                break;
                            }
                        }
                    }else{
                        columnObj = allColumns.getJSONObject(indexMap.getInt(visibleIds.get(i).toString()));
                    }
                    Properties properties = new Properties();
                    properties.put("COLUMN_ID",columnObj.get("COLUMN_ID"));
                    properties.put("COLUMN_DISPLAY_NAME",rb.getString(columnObj.optString("COLUMN_DISPLAY_NAME","")));
                    properties.put("COLUMN_DISPLAY_NAME_KEY",columnObj.optString("COLUMN_DISPLAY_NAME",""));
                    properties.put("TABLE_NAME",columnObj.get("TABLE_NAME"));
                    properties.put("COLUMN_NAME",columnObj.get("COLUMN_NAME"));
                    properties.put("COLUMN_TYPE",columnObj.get("COLUMN_TYPE").toString());
                    String columnAlias = columnObj.getString("TABLE_NAME") + "/" + columnObj.getString("COLUMN_NAME");
                    properties.put("COLUMN_ALIAS",columnAlias);
                    exportColumns.add(properties);
                    Column column= Column.getColumn(columnObj.getString("TABLE_NAME"),columnObj.getString("COLUMN_NAME"),columnAlias);
                    selectColumns.add(column);
                }

                profilaDetails.put("SELECT_COLUMNS",(Object) selectColumns);
                profilaDetails.put("EXPORT_COLUMNS",(Object) exportColumns);
            }

        }catch (Exception e){
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return sq;
    }

    public static void getProfileColumnDetails(JSONObject columnProps) {
        getProfileColumnDetails(columnProps, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Builds COLUMN_DETAILS, VISIBLE_COLUMN_LIST and COLUMN_INDEX_MAP for PROFILE_ID, applying the
     * column order and visibility a user saved for REPORT_PROFILE_ID through customizeColumns.
     * Hidden profile columns are left out. Customized columns come first in their saved order,
     * then the remaining profile columns. Example: profile order A, B, C with saved order C, A
     * gives C, A, B and the map {C:0, A:1, B:2}. Exceptions are only logged, leaving the keys
     * unset.
     */
    public static void getProfileColumnDetails(JSONObject columnProps, ADSResourceBundle rb) {
        try {
            JSONArray allColumns = new JSONArray();
            Long profileId = columnProps.getLong("PROFILE_ID");
            Long reportProfileId = columnProps.getLong("REPORT_PROFILE_ID");

            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MonitorProfileVsColumns"));
            sq.addJoin(new Join("O365MonitorProfileVsColumns", "O365MonitorProfileColumnDetails", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 1));
            Criteria crit = new Criteria(Column.getColumn("O365MonitorProfileVsColumns", "MONITOR_PROFILE_ID"), profileId, 0);
            // The custom-column join is limited to this report profile and, when USER_ID is given,
            // to that user's saved rows.
            if (reportProfileId != null) {
                Criteria c1 = new Criteria(Column.getColumn("O365MonitorProfileCustomColumns", "MONITOR_REPORT_PROFILE_ID"), reportProfileId, 0);
                c1 = c1.and(new Criteria(Column.getColumn("O365MonitorProfileColumnDetails", "COLUMN_ID"), Column.getColumn("O365MonitorProfileCustomColumns", "COLUMN_ID"), 0));
                if (columnProps.has("USER_ID")) {
                    c1 = c1.and(new Criteria(Column.getColumn("O365MonitorProfileCustomColumns", "USER_ID"), columnProps.getLong("USER_ID"), 0));
                }
                Join profileColumn = new Join("O365MonitorProfileColumnDetails", "O365MonitorProfileCustomColumns", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 1);
                profileColumn.setCriteria(c1);
                sq.addJoin(profileColumn);
                sq.addSelectColumn(Column.getColumn("O365MonitorProfileCustomColumns", "*"));
            }
            crit = crit.and(Column.getColumn("O365MonitorProfileVsColumns", "IS_HIDDEN"), false, 0);

            sq.addSelectColumn(Column.getColumn("O365MonitorProfileVsColumns", "*"));
            sq.addSelectColumn(Column.getColumn("O365MonitorProfileColumnDetails", "*"));
            sq.setCriteria(crit);

            DataObject columnObj = CommonUtil.getPersistence().get(sq);

            String table = "O365MonitorProfileVsColumns";

            // When the result holds custom rows, they drive the first pass and its order.
            // Otherwise the profile's own COLUMN_INDEX order is used, every profile column is
            // handled in the first pass, and the second pass finds none left.
            if (columnObj.size("O365MonitorProfileCustomColumns") != -1) {
                columnObj.sortRows("O365MonitorProfileCustomColumns", new SortColumn[]{
                    new SortColumn(Column.getColumn("O365MonitorProfileCustomColumns", "COLUMN_INDEX"), true)});
                table = "O365MonitorProfileCustomColumns";
            } else {
                columnObj.sortRows("O365MonitorProfileVsColumns", new SortColumn[]{
                    new SortColumn(Column.getColumn("O365MonitorProfileVsColumns", "COLUMN_INDEX"), true)});
            }
            Iterator<Row> it = columnObj.getRows(table);

            int index = 0;
            ArrayList<String> tables = new ArrayList<>();
            JSONArray visibleColumnIds = new JSONArray();
            JSONObject columnIndexMap = new JSONObject();
            ArrayList ids = new ArrayList();

            while (it.hasNext()) {
                Row visibleRow = it.next();
                Row detailRow = null;
                // detailRow is always the profile-column row, and visibleRow is the custom row
                // when one exists. Visibility therefore follows the user's choice, while
                // IS_MANDATORY from the profile still forces a column visible.
                if (table.equalsIgnoreCase("O365MonitorProfileVsColumns")) {
                    detailRow = visibleRow;
                } else {
                    detailRow = columnObj.getRow("O365MonitorProfileVsColumns", new Criteria(Column.getColumn("O365MonitorProfileVsColumns", "COLUMN_ID"), visibleRow.get("COLUMN_ID"), 0));
                }
                JSONObject columnObject = new JSONObject();
                List<String> keys = detailRow.getColumns();
                for (String column : keys) {
                    if (column.equalsIgnoreCase("COLUMN_DISPLAY_NAME")) {
                        columnObject.put(column, rb.getString(detailRow.get(column).toString()));
                    } else {
                        columnObject.put(column, detailRow.get(column));
                    }
                }
                if ((boolean) visibleRow.get("IS_VISIBLE") || (boolean) detailRow.get("IS_MANDATORY")) {
                    visibleColumnIds.put(detailRow.get("COLUMN_ID"));
                    columnObject.put("IS_VISIBLE", true);
                } else {
                    columnObject.put("IS_VISIBLE", false);
                }

                // Column metadata such as TABLE_NAME, COLUMN_NAME and COLUMN_TYPE comes from
                // O365MonitorProfileColumnDetails and is merged over the profile-column values.
                Row col = columnObj.getRow("O365MonitorProfileColumnDetails", new Criteria(Column.getColumn("O365MonitorProfileColumnDetails", "COLUMN_ID"), detailRow.get("COLUMN_ID"), 0));
                for (String column : col.getColumns()) {
                    if (column.equalsIgnoreCase("COLUMN_DISPLAY_NAME")) {
                        columnObject.put(column, rb.getString(col.get(column).toString()));
                    } else {
                        columnObject.put(column, col.get(column));
                    }
                }
                if (!(tables.contains(col.get("TABLE_NAME"))) && ((boolean) visibleRow.get("IS_VISIBLE") || (boolean) detailRow.get("IS_MANDATORY"))) {
                    tables.add((String) col.get("TABLE_NAME"));
                }

                // A flagged column becomes DEFAULT_SORT, which getMonitorData and getOverviewData
                // use when the request has no SORT_COLUMN.
                if (detailRow.get("IS_DEFAULT_SORT") != null && (boolean) detailRow.get("IS_DEFAULT_SORT")) {
                    columnProps.put("DEFAULT_SORT", columnObject.get("COLUMN_ID"));
                }
                ids.add(detailRow.get("COLUMN_ID"));
                columnObject.put("COLUMN_ALIAS", col.get("TABLE_NAME") + "/" + col.get("COLUMN_NAME"));
                columnObject.put("SERVER_VALUE", columnObject.get("COLUMN_ID"));
                columnObject.put("CLIENT_VALUE", rb.getString(columnObject.get("COLUMN_DISPLAY_NAME").toString()));
                // COLUMN_INDEX_MAP maps the column id, as text, to its position in COLUMN_DETAILS.
                // Ids in VISIBLE_COLUMN_LIST and SORT_COLUMN are resolved through it.
                columnIndexMap.put(columnObject.get("COLUMN_ID").toString(), index);
                columnObject.put("COLUMN_INDEX", index++);
                allColumns.put(columnObject);
            }
            // Remaining profile columns that were not listed above (9 = NOT IN)
            Iterator<Row> leftColumns;
            if (ids.size() > 0) {
                crit = new Criteria(Column.getColumn("O365MonitorProfileVsColumns", "COLUMN_ID"), ids.toArray(), 9);
                leftColumns = columnObj.getRows("O365MonitorProfileVsColumns", crit);
            } else {
                crit = null;
                leftColumns = columnObj.getRows("O365MonitorProfileVsColumns", crit);
            }

            // Second pass: profile columns the user never customized are appended after the
            // customized ones and continue the index. Their visibility comes from the profile
            // row's own IS_VISIBLE.
            while (leftColumns.hasNext()) {
                Row detailRow = leftColumns.next();
                JSONObject columnObject = new JSONObject();
                List<String> keys = detailRow.getColumns();
                for (String column : keys) {
                    if (column.equalsIgnoreCase("COLUMN_DISPLAY_NAME")) {
                        columnObject.put(column, rb.getString(detailRow.get(column).toString()));
                    } else {
                        columnObject.put(column, detailRow.get(column));
                    }
                }
                if ((boolean) detailRow.get("IS_VISIBLE") || (boolean) detailRow.get("IS_MANDATORY")) {
                    visibleColumnIds.put(detailRow.get("COLUMN_ID"));
                    columnObject.put("IS_VISIBLE", true);
                } else {
                    columnObject.put("IS_VISIBLE", false);
                }

                Row col = columnObj.getRow("O365MonitorProfileColumnDetails", new Criteria(Column.getColumn("O365MonitorProfileColumnDetails", "COLUMN_ID"), detailRow.get("COLUMN_ID"), 0));
                for (String column : col.getColumns()) {
                    if (column.equalsIgnoreCase("COLUMN_DISPLAY_NAME")) {
                        columnObject.put(column, rb.getString(col.get(column).toString()));
                    } else {
                        columnObject.put(column, col.get(column));
                    }
                }
                if (!(tables.contains(col.get("TABLE_NAME"))) && ((boolean) detailRow.get("IS_VISIBLE") || (boolean) detailRow.get("IS_MANDATORY"))) {
                    tables.add((String) col.get("TABLE_NAME"));
                }

                if (detailRow.get("IS_DEFAULT_SORT") != null && (boolean) detailRow.get("IS_DEFAULT_SORT")) {
                    columnProps.put("IS_DEFAULT_SORT", columnObject.get("COLUMN_ID"));
                }
                columnObject.put("COLUMN_ALIAS", columnObject.get("TABLE_NAME") + "/" + columnObject.get("COLUMN_NAME"));
                columnObject.put("SERVER_VALUE", columnObject.get("COLUMN_ID"));
                columnObject.put("CLIENT_VALUE", rb.getString(columnObject.get("COLUMN_DISPLAY_NAME").toString()));
                columnIndexMap.put(columnObject.get("COLUMN_ID").toString(), index);
                columnObject.put("COLUMN_INDEX", index++);
                allColumns.put(columnObject);
            }
            columnProps.put("COLUMN_DETAILS", allColumns);
            columnProps.put("VISIBLE_COLUMN_LIST", visibleColumnIds);
            columnProps.put("COLUMN_INDEX_MAP", columnIndexMap);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Gives each configured account that has no monitor tenant configuration a schedule, a tenant
     * row and the default report profiles. isAdd is passed on as IS_ADD; when it is false, the new
     * schedule's status is set to 0 once more. Errors are logged, and accounts after the failing
     * one are not handled.
     */
    public static void enableMonitorByDefault(Boolean isAdd) {
        try {
            DataObject dObj = CommonUtil.getPersistence().get("O365AccountConfiguration", (Criteria) null);
            DataObject monitorConfig = CommonUtil.getPersistence().get("O365MonitorTenantConfiguration", (Criteria) null);
            if (!dObj.isEmpty()) {
                Iterator<Row> it = dObj.getRows("O365AccountConfiguration");
                while (it.hasNext()) {
                    Row r = it.next();
                    Long accountId = (Long) r.get("O365_ACCOUNT_ID");
                    // Accounts that already have a tenant configuration row are left untouched, so
                    // running this again adds nothing for them.
                    if (monitorConfig.getRow("O365MonitorTenantConfiguration", new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "O365_ACCOUNT_ID"), accountId, 0)) == null) {
                        JSONObject account = new JSONObject();
                        account.put("O365_ACCOUNT_ID", r.get("O365_ACCOUNT_ID"));
                        account.put("ACCOUNT_NAME", r.get("ACCOUNT_NAME"));
                        account.put("IS_ADD", isAdd);
                        MonitorHandler.enableMonitorConfiguration(account);

                        if (!isAdd) {
                            SchedulerUtil.changeStatus(account.getLong("SCHEDULE_ID"), "0");
                        }
                    }
                }
                logger.info("Monitor schedule enabled by default");
            }

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Creates an account's monitoring schedule and tenant configuration row, then the default
     * report profiles. It needs O365_ACCOUNT_ID and ACCOUNT_NAME. It adds TASK_NAME, the schedule
     * names, frequency fields and finally SCHEDULE_ID to monitorProps, which
     * enableMonitorByDefault reads afterwards.
     */
    public static void enableMonitorConfiguration(JSONObject monitorProps) throws Exception {
        DataObject dObj = CommonUtil.getPersistence().constructDataObject();
        monitorProps.put("TASK_NAME", "MonitoringTask");
        monitorProps.put("SCHEDULE_NAME", "Monitoring -" + monitorProps.getLong("O365_ACCOUNT_ID") + monitorProps.getString("ACCOUNT_NAME"));
        monitorProps.put("DESCRIPTION", "Desc Monitoring -" + monitorProps.getLong("O365_ACCOUNT_ID") + monitorProps.getString("ACCOUNT_NAME"));
        // put returns the object it was called on, so only SERVER_VALUE CUSTOM goes into
        // FREQUENCY. REPEAT_FREQUENCY Hourly, REPEAT_VALUE 1 and START_DATE_TIME_MIN 30 land on
        // monitorProps itself.
        monitorProps.put("FREQUENCY", new JSONObject().put("SERVER_VALUE", "CUSTOM")).put("REPEAT_FREQUENCY", "Hourly").put("REPEAT_VALUE", 1L).put("START_DATE_TIME_MIN", 30);
        monitorProps.put("TIME_OF_DAY", 00L);
        monitorProps.put("MIN_OF_HOUR", 30L);
        SchedulerUtil.populateScheduleTables(monitorProps, dObj);
        Row scheduleRow = new Row("O365MonitorTenantConfiguration");
        scheduleRow.set("O365_ACCOUNT_ID", monitorProps.getLong("O365_ACCOUNT_ID"));
        scheduleRow.set("SCHEDULE_ID", dObj.getFirstValue("Schedule", "SCHEDULE_ID"));
        // Monitoring starts with ENABLED false. updateMonitorConfiguration is where the flag and
        // the schedule status are switched on.
        scheduleRow.set("ENABLED", false);
        dObj.addRow(scheduleRow);
        CommonUtil.getPersistence().add(dObj);

        // The row is read back after the add, so SCHEDULE_ID holds the value the persistence layer
        // stored. Status 0 is the value updateMonitorConfiguration uses for a disabled account.
        Row scheduleIdRow = CommonUtil.getPersistence().get("O365MonitorTenantConfiguration", new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "O365_ACCOUNT_ID"), monitorProps.getLong("O365_ACCOUNT_ID"), 0)).getFirstRow("O365MonitorTenantConfiguration");
        SchedulerUtil.changeStatus((Long) scheduleIdRow.get("SCHEDULE_ID"), "0");
        monitorProps.put("SCHEDULE_ID", scheduleIdRow.get("SCHEDULE_ID"));

        // Without a logged-in credential, the default admin is recorded as creator of the default
        // profiles.
        Long userId = AuthUtil.getUserCredential() != null ? AuthUtil.getUserCredential().getUserId() : null;

        userId = userId != null ? userId : RoleHandler.getDefaultAdminUserId();

        populateDefaultMonitorProfiles(userId, monitorProps.getLong("O365_ACCOUNT_ID"));
    }

    /**
     * A DEFAULT_LOCALE beginning with -- selects the en_US bundle for localizing default profile
     * names and descriptions.
     */
    public static void populateDefaultMonitorProfiles(Long userId, Long accountId) throws Exception {
        String locale = CommonUtil.getProductParamValue("DEFAULT_LOCALE");
        if (locale.startsWith("--")) {
            populateDefaultMonitorProfiles(userId, accountId, I18N.getInstance().getBundle(I18NUtil.getLocale("en_US")));
        } else {
            populateDefaultMonitorProfiles(userId, accountId, I18N.getInstance().getBundle(I18NUtil.getLocale(locale)));
        }
    }

    /**
     * Copies each row of O365MonitorDefaultReportProfiles, in ascending id order, into
     * O365MonitorReportProfiles for the account. Each copy gets a localized name and description,
     * audit fields, a left-hand menu row and copies of its default parameter links. All new rows
     * are collected in the fetched DataObject and written by one update at the end.
     */
    public static void populateDefaultMonitorProfiles(Long userId, Long accountId, ADSResourceBundle rb) throws Exception {
        List<String> tableList = new ArrayList();
        tableList.add("O365MonitorProfileDetails");
        tableList.add("O365MonitorDefaultReportProfiles");
        tableList.add("O365MonitorDefaultReportProfileVsParameters");
        // The parameter-link table is optional in the fetch, so default profiles without links are
        // still returned.
        List<String> optTableList = new ArrayList();
        optTableList.add("O365MonitorDefaultReportProfileVsParameters");
        Criteria crit = null;

        DataObject dobj = CommonUtil.getPersistence().get(tableList, optTableList, crit);

        Date tN = new Date();
        Timestamp timeNow = new Timestamp(tN.getTime());

        dobj.sortRows("O365MonitorDefaultReportProfiles", new SortColumn[]{
            new SortColumn(Column.getColumn("O365MonitorDefaultReportProfiles", "MONITOR_REPORT_PROFILE_ID"), true)
        });

        Iterator<Row> defaultProfileRows = dobj.getRows("O365MonitorDefaultReportProfiles");

        while (defaultProfileRows.hasNext()) {
            Row defaultProfileRow = defaultProfileRows.next();
            Row profileRow = new Row("O365MonitorReportProfiles");

            List<String> profileColNames = defaultProfileRow.getColumns();

            for (String profileColName : profileColNames) {
                // The default id is not copied, so the new row gets its own id. CATEGORY_GROUP is
                // used only to place the menu row.
                if (!profileColName.equalsIgnoreCase("MONITOR_REPORT_PROFILE_ID")
                        && !profileColName.equalsIgnoreCase("CATEGORY_GROUP")) {
                    if (profileColName.equalsIgnoreCase("REPORT_PROFILE_NAME")
                            || profileColName.equalsIgnoreCase("DESCRIPTION")) {
                        profileRow.set(profileColName, rb.getString((String) defaultProfileRow.get(profileColName)));
                    } else {
                        profileRow.set(profileColName, defaultProfileRow.get(profileColName));
                    }
                }
            }

            profileRow.set("CREATED_TIME", timeNow);
            profileRow.set("MODIFIED_TIME", timeNow);
            profileRow.set("CREATED_BY", userId);
            profileRow.set("MODIFIED_BY", userId);
            profileRow.set("O365_ACCOUNT_ID", accountId);

            dobj.addRow(profileRow);
            // Generated values are filled right after each add, so MONITOR_REPORT_PROFILE_ID is
            // known for the menu row and the parameter links built below.
            CommonUtil.getPersistence().fillGeneratedValues(dobj);
            dobj.addRow(createMonitoringLHSRow(dobj, profileRow, (String) defaultProfileRow.get("CATEGORY_GROUP"), false));
            Long reportProfileId = (Long) profileRow.get("MONITOR_REPORT_PROFILE_ID");
            // Links are matched on the default profile's id and re-pointed to the new id.
            Iterator<Row> defProfileParameterRows = dobj.getRows("O365MonitorDefaultReportProfileVsParameters", (new Criteria(Column.getColumn("O365MonitorDefaultReportProfileVsParameters", "MONITOR_REPORT_PROFILE_ID"), defaultProfileRow.get("MONITOR_REPORT_PROFILE_ID"), 0)));

            while (defProfileParameterRows.hasNext()) {
                Row defProfileParameterRow = defProfileParameterRows.next();
                Row profileParamRow = new Row("O365MonitorReportProfileVsParameters");
                List<String> profileParamColumnNames = defProfileParameterRow.getColumns();

                for (String profileParamColumn : profileParamColumnNames) {
                    if (!profileParamColumn.equalsIgnoreCase("MONITOR_REPORT_PROFILE_ID")) {
                        profileParamRow.set(profileParamColumn, defProfileParameterRow.get(profileParamColumn));
                    } else {
                        profileParamRow.set("MONITOR_REPORT_PROFILE_ID", reportProfileId);
                    }
                }
                dobj.addRow(profileParamRow);
            }
        }
        CommonUtil.getPersistence().update(dobj);
    }

    /**
     * Builds, but does not save, the left-hand menu row for a report profile under the menu whose
     * CATEGORY_GROUP matches categoryGroup. With dObj given, menus are read from it (merged in
     * when absent) and USER_ID is left empty. With null, menus are loaded fresh and USER_ID is the
     * profile's CREATED_BY. isEdit reloads the profile's existing menu row instead of making a new
     * one. Errors are logged and the row built so far, or null, is returned.
     */
    public static Row createMonitoringLHSRow(DataObject dObj, Row profileDetails, String categoryGroup, Boolean isEdit) throws Exception {
        Row row = null;
        try {
            Boolean isDefault = dObj != null;
            Criteria c = new Criteria(Column.getColumn("O365MonitorLHSPanelMenus", "CATEGORY_GROUP"), categoryGroup, 0);
            if (dObj == null) {
                dObj = CommonUtil.getPersistence().get("O365MonitorLHSPanelMenus", (Criteria) null);
            } else if (!dObj.containsTable("O365MonitorLHSPanelMenus")) {
                dObj.merge(CommonUtil.getPersistence().get("O365MonitorLHSPanelMenus", (Criteria) null));
            }
            // Sorting by PRIORITY descending makes getRow return the sibling with the highest
            // priority, and the new row gets one more. Example: siblings at 1 to 4 give priority
            // 5. A second default profile in the same batch then finds that row in dObj and gets
            // 6.
            SortColumn sort = new SortColumn(Column.getColumn("O365MonitorLHSPanelMenus", "PRIORITY"), false);
            dObj.sortRows("O365MonitorLHSPanelMenus", new SortColumn[]{sort});
            Row parentRow = dObj.getRow("O365MonitorLHSPanelMenus", c);
            Long parentMenuId = parentRow != null ? (Long) parentRow.get("MENU_ID") : null;

            Row highestPri = dObj.getRow("O365MonitorLHSPanelMenus", new Criteria(Column.getColumn("O365MonitorLHSPanelMenus", "PARENT_MENU_ID"), parentMenuId, 0));
            Integer highestPriority = highestPri != null ? (Integer) highestPri.get("PRIORITY") : 0;
            if (isEdit) {
                row = CommonUtil.getPersistence().get("O365MonitorLHSPanelMenus", new Criteria(Column.getColumn("O365MonitorLHSPanelMenus", "MONITOR_REPORT_PROFILE_ID"), profileDetails.get("MONITOR_REPORT_PROFILE_ID"), 0)).getFirstRow("O365MonitorLHSPanelMenus");
            } else {
                row = new Row("O365MonitorLHSPanelMenus");
            }

            row.set("MENU_NAME", profileDetails.get("REPORT_PROFILE_NAME"));
            row.set("MENU_DISPLAY_NAME", profileDetails.get("REPORT_PROFILE_NAME"));
            row.set("PRIORITY", ++highestPriority);
            // The all-service-health menu is pinned at priority 0.
            if (categoryGroup.equalsIgnoreCase("ALL_SERVICE_HEALTH")) {
                row.set("PRIORITY", 00);
            }

            row.set("LINK_TO", "monitoring.viewMonitoring");
            if (!isDefault) {
                row.set("USER_ID", profileDetails.get("CREATED_BY"));
            }
            // The tab comes from the parent menu, or from the first menu row when no parent
            // matched.
            row.set("TAB_ID", parentRow != null ? parentRow.get("TAB_ID") : dObj.getFirstRow("O365MonitorLHSPanelMenus").get("TAB_ID"));
            row.set("PARENT_MENU_ID", parentMenuId);
            row.set("MONITOR_REPORT_PROFILE_ID", profileDetails.get("MONITOR_REPORT_PROFILE_ID"));
            row.set("MONITOR_PROFILE_ID", profileDetails.get("MONITOR_PROFILE_ID"));
            row.set("O365_ACCOUNT_ID", profileDetails.get("O365_ACCOUNT_ID"));

        } catch (Exception e) {
            logger.info("Error occurred during createAuditLHSRow");
            logger.info("profileDetails:" + profileDetails.toString());
            logger.info("catGroup:" + categoryGroup.toString());
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return row;

    }

	public static JSONObject getProfileConfiguation() throws Exception
	{
		return getProfileConfiguation(null);
	}
	
	public static JSONObject getProfileConfiguation(String menuName) throws Exception
	{
		return getProfileConfiguation(menuName, HDTAuthHandler.getDefaultADSResourceBundle());
	}
	
	/**
	 * Returns, for each monitored account the user may see, its tenant configuration keyed by
	 * account id, plus ACCOUNTS as value/label pairs and DEFAULT_ACCOUNT. Only accounts with
	 * LICENSE_STATUS true are included.
	 */
	public static JSONObject getProfileConfiguation(String menuName, ADSResourceBundle rb) throws Exception
	{
		HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
		JSONObject profileConfiguration = new JSONObject();
		SelectQuery configQuery = new SelectQueryImpl(Table.getTable("O365MonitorTenantConfiguration"));
		configQuery.addJoin(new Join("O365MonitorTenantConfiguration","O365AccountConfiguration",new String[]{"O365_ACCOUNT_ID"},new String[]{"O365_ACCOUNT_ID"},1));
		Criteria managedTenant = new Criteria(Column.getColumn("O365AccountConfiguration", "LICENSE_STATUS"), true, 0);
		// Delegated users are limited to the accounts granted for menuName, through both menu and
		// tab grants, or, with no menu name, to those granted the MONITORING tab. An id of -1
		// among them lifts the limit.
		if(!authObject.isDefaultAdmin){
			HashSet accIds = new HashSet();
			if(menuName != null){
				HashMap<String,HashSet<Long>> menuVsAccounts = authObject.getMenuVsAccounts();
				if(menuVsAccounts.containsKey(menuName)){
					accIds.addAll(menuVsAccounts.get(menuName));
				}
				if(authObject.accountVsTabs.containsKey(menuName)){
					accIds.addAll(authObject.accountVsTabs.get(menuName));		
				}
			}
			else if(authObject.accountVsTabs.containsKey("MONITORING"))
			{
				accIds.addAll(authObject.accountVsTabs.get("MONITORING"));
			}
			if(!accIds.contains(-1l))
				managedTenant = managedTenant.and(new Criteria(Column.getColumn("O365MonitorTenantConfiguration","O365_ACCOUNT_ID"),accIds.toArray(),8));
		}
		configQuery.setCriteria(managedTenant);
		configQuery.addSelectColumn(Column.getColumn("O365AccountConfiguration","*"));
		configQuery.addSelectColumn(Column.getColumn("O365MonitorTenantConfiguration", "*"));
		DataObject dObj = CommonUtil.getPersistence().get(configQuery);
		SimpleDateFormat dateFormat = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());
		JSONArray accounts = new JSONArray();
		if(dObj != null)
		{
			Iterator it = dObj.getRows("O365MonitorTenantConfiguration");
			Long defaultAccount = null;
			while(it.hasNext())
			{
				JSONObject data = new JSONObject();
				JSONObject account = new JSONObject();
				Row r = (Row) it.next();
				data.put("O365_ACCOUNT_ID",r.get("O365_ACCOUNT_ID"));
				data.put("SCHEDULE_ID",r.get("SCHEDULE_ID"));
				data.put("ENABLED",r.get("ENABLED"));
				data.put("POLLING_PERIOD",r.get("POLLING_PERIOD"));
				data.put("LAST_READ_TIME",r.get("LAST_READ_TIME") != null ? dateFormat.format(r.get("LAST_READ_TIME")):"-");
				data.put("STATUS",r.get("STATUS") == null ? "-":rb.getString(r.get("STATUS").toString()));
				// IS_MONITOR_RUNNING reads the flag generateMonitors sets to true while a
				// generation runs and back to false when it ends.
				data.put("IS_MONITOR_RUNNING", O365MonitoringTask.monitoringQueue.optBoolean(r.get("O365_ACCOUNT_ID").toString(),false));
				data.put("DELETE_OLD_RECORD",r.get("DELETE_OLD_RECORD"));
				data.put("DELETE_THRESHOLD",r.get("DELETE_THRESHOLD"));
				data.put("DELETE_ONLY_HEALTHY",r.get("DELETE_ONLY_HEALTHY"));
				profileConfiguration.put(r.get("O365_ACCOUNT_ID").toString(),data);
				
				JSONObject accountDetails = Office365Handler.getAccountDetails((Long)r.get("O365_ACCOUNT_ID"));
				account.put("SERVER_VALUE", accountDetails.get("O365_ACCOUNT_ID"));
				account.put("CLIENT_VALUE", accountDetails.get("O365_ACCOUNT"));
				accounts.put(account);
				if(accountDetails.optBoolean("IS_DEFAULT_ACCOUNT",false))
				{
					defaultAccount = accountDetails.getLong("O365_ACCOUNT_ID");
				}
			}
			profileConfiguration.put("ACCOUNTS", accounts);
			// The account flagged IS_DEFAULT_ACCOUNT wins. Otherwise the first listed account is
			// used, or null when there are none.
			profileConfiguration.put("DEFAULT_ACCOUNT", defaultAccount != null ? defaultAccount : accounts.length() > 0 ? accounts.getJSONObject(0).getString("SERVER_VALUE") : null);
		}
		return profileConfiguration;
	}
	
	public static JSONObject getReportProfiles(JSONObject navigationDetails,ArrayList monitorProfiles)
	{
		return getReportProfiles(navigationDetails, monitorProfiles, HDTAuthHandler.getDefaultADSResourceBundle());
	}
	
	/**
	 * Lists one page of report profiles of O365_ACCOUNT_ID with their alert settings and service
	 * name, plus the services and feature/endpoint categories available for filtering.
	 * navigationDetails carries the filters, SORT_COLUMN, paging and USER_ID. Errors are logged
	 * and whatever was filled is returned.
	 */
	public static JSONObject getReportProfiles(JSONObject navigationDetails,ArrayList delegatedMonitorProfiles,ADSResourceBundle rb)
	{
		JSONObject dataModel = new JSONObject();
		Connection connection = null;
		DataSet ds = null;
		try
		{
			HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MonitorReportProfiles"));
			sq.addJoin(new Join("O365MonitorReportProfiles", "O365MonitorProfileAlertSettings", new String[]{"MONITOR_REPORT_PROFILE_ID"}, new String[]{"MONITOR_REPORT_PROFILE_ID"}, 1));
			sq.addJoin(new Join("O365MonitorReportProfiles", "O365MonitorProfileDetails", new String[]{"MONITOR_PROFILE_ID"}, new String[]{"MONITOR_PROFILE_ID"}, 1));
			sq.addJoin(new Join("O365MonitorReportProfiles", "O365MonitorLHSPanelMenus", new String[]{"MONITOR_REPORT_PROFILE_ID"}, new String[]{"MONITOR_REPORT_PROFILE_ID"}, 1));
			Criteria crit = new Criteria(Column.getColumn("O365MonitorReportProfiles", "O365_ACCOUNT_ID"), navigationDetails.getLong("O365_ACCOUNT_ID"), 0);
			// Only service, endpoint and all-service report types are listed.
			crit =crit.and(new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_TYPE"), new Integer[]{SERVICE_PROFILE,ENDPOINT_PROFILE,ALL_SERVICE_PROFILE}, 8));
			// When the license lists specific monitoring services instead of ALL, only profiles of
			// those categories are shown. The same rule limits the service list built below.
			if(LicenseManager.getInstance().moduleVsService.containsKey("MONITORING") && !LicenseManager.getInstance().moduleVsService.get("MONITORING").contains("ALL")){
				crit = crit.and(new Criteria(Column.getColumn("O365MonitorProfileDetails", "CATEGORY"), LicenseManager.getInstance().moduleVsService.get("MONITORING").toArray(), 8));
			}
			if(navigationDetails.has("O365_SERVICE")){
				crit = crit.and(new Criteria(Column.getColumn("O365MonitorProfileDetails", "O365_SERVICE"), navigationDetails.getString("O365_SERVICE"), 0));
			}
			if(navigationDetails.has("MONITOR_TYPE")){
				// Any MONITOR_TYPE other than SERVICE_PROFILE shows endpoint profiles.
				// SERVICE_PROFILE shows feature profiles together with the all-service profile.
				crit = crit.and(new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_TYPE"), navigationDetails.getLong("MONITOR_TYPE") != MonitorHandler.SERVICE_PROFILE ? new Integer[]{MonitorHandler.ENDPOINT_PROFILE} : new Integer[]{MonitorHandler.SERVICE_PROFILE,MonitorHandler.ALL_SERVICE_PROFILE}, 8));
			}
			if(navigationDetails.has("PROFILE_FILTER"))
			{
				crit = crit.and(Column.getColumn("O365MonitorReportProfiles", "ENABLED"), navigationDetails.get("PROFILE_FILTER"), 0);
			}
			if(navigationDetails.has("SEARCH_QUERY")){
				JSONArray searchQuery = navigationDetails.getJSONArray("SEARCH_QUERY");
				for(int i=0;i<searchQuery.length();i++){
					JSONObject searchObj = searchQuery.getJSONObject(i);
					crit = crit.and(Column.getColumn("O365MonitorReportProfiles", searchObj.getString("COLUMN_NAME")), searchObj.getString("SEARCH_VALUE"), 12,false);
				}
			}
			String sortCol = navigationDetails.getJSONObject("SORT_COLUMN").getString("COLUMN_NAME");
			// O365_SERVICE is sorted on the profile details table; any other column name is taken
			// from O365MonitorReportProfiles. The order is ascending unless IS_ASCENDING is false.
			sq.addSortColumn(new SortColumn(Column.getColumn(sortCol.equalsIgnoreCase("O365_SERVICE") ? "O365MonitorProfileDetails":"O365MonitorReportProfiles", navigationDetails.getJSONObject("SORT_COLUMN").getString("COLUMN_NAME")), navigationDetails.getJSONObject("SORT_COLUMN").optBoolean("IS_ASCENDING", true)));
			sq.addSelectColumn(Column.getColumn("O365MonitorReportProfiles", "*"));
			int startCount = 0;
			int endCount = 0;
			int recPerPage = navigationDetails.optInt("RECORDS_PER_PAGE",25);
			int pageNav = navigationDetails.optInt("PAGE_NAVIGATION",1);
			// Users who are neither default admin nor super admin of the account see profiles
			// delegated to them or created by them. Even then, the menu row must be shared (no
			// user or no account) or belong to them for this account.
			if(navigationDetails.has("O365_ACCOUNT_ID") && !authObject.isDefaultAdmin && !authObject.isSuperAdmin(navigationDetails.getLong("O365_ACCOUNT_ID")))
			{
				Long userId = AuthUtil.getUserCredential().getUserId();
				Criteria createdCriteria = new Criteria(Column.getColumn("O365MonitorReportProfiles", "CREATED_BY"), userId, 0);
				Criteria userSpecified = new Criteria(Column.getColumn("O365MonitorLHSPanelMenus", "MONITOR_REPORT_PROFILE_ID"), authObject.getDelegatedMonitors().toArray(), 8);
				Criteria userCrit = new Criteria(Column.getColumn("O365MonitorLHSPanelMenus", "USER_ID"), null, 0).or(new Criteria(Column.getColumn("O365MonitorLHSPanelMenus", "O365_ACCOUNT_ID"), null, 0));
				userCrit = userCrit.or(new Criteria(Column.getColumn("O365MonitorLHSPanelMenus", "USER_ID"), userId, 0).and(new Criteria(Column.getColumn("O365MonitorLHSPanelMenus", "O365_ACCOUNT_ID"), navigationDetails.getLong("O365_ACCOUNT_ID"), 0)));
				userSpecified = userSpecified.or(createdCriteria);
				crit = crit.and(userSpecified).and(userCrit);
			}
			sq.setCriteria(crit);
			int totalUsers = DBUtil.getQueryResultCount(sq);
			// Same paging rule as getMonitorData: a page of -1 or past the end becomes the last
			// page, and an empty result gives page 1 starting at 0.
			int maxPageNav = totalUsers / recPerPage;
			if(pageNav == -1 || pageNav > maxPageNav)
			{
				pageNav = totalUsers % recPerPage == 0 ? maxPageNav : (maxPageNav + 1);
			}
			startCount = 1 + (recPerPage * pageNav) - recPerPage;
			if(pageNav <= 0)
			{
				pageNav = 1;
				startCount = 0;
			}
			// Both tables are loaded whole once and searched in memory for each listed profile.
			DataObject profileDObj = CommonUtil.getPersistence().get("O365MonitorProfileDetails", (Criteria)null);
			DataObject profileAlertDObj = CommonUtil.getPersistence().get("O365MonitorProfileAlertSettings", (Criteria)null);
			sq.setRange(new Range(startCount,recPerPage));
			DataObject dObj = CommonUtil.getPersistence().get(sq);
			Iterator it = dObj.getRows("O365MonitorReportProfiles");
			JSONArray reportProfiles = new JSONArray();
			SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(navigationDetails.getLong("USER_ID"));
			while(it.hasNext())
			{
				JSONObject data = new JSONObject();
				JSONObject alertData = new JSONObject();
				Row row = (Row) it.next();
				// A profile without alert settings gets no NOTIFICATION_SETTINGS key.
				Row alertRow = profileAlertDObj.getRow("O365MonitorProfileAlertSettings", new Criteria(Column.getColumn("O365MonitorProfileAlertSettings", "MONITOR_REPORT_PROFILE_ID"),row.get("MONITOR_REPORT_PROFILE_ID") ,0));
				List<String> columns = row.getColumns();
				for(String column :columns){
					if(column.equalsIgnoreCase("REPORT_PROFILE_NAME")){
						data.put(column, rb.getString(row.get(column).toString()));
					}
					else if(column.equalsIgnoreCase("MODIFIED_TIME"))
					{
						data.put(column, sdf.format(row.get(column)));
					}
					else{
						data.put(column, row.get(column));	
					}
				}
				if(alertRow != null)
				{
					List<String> alertColumns = alertRow.getColumns();
					for(String column :alertColumns){
						alertData.put(column,alertRow.get(column));
					}
					data.put("NOTIFICATION_SETTINGS",alertData);
				}
				Row profileRow = profileDObj.getRow("O365MonitorProfileDetails", new Criteria(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_ID"),row.get("MONITOR_PROFILE_ID") ,0));
				data.put("O365_SERVICE",rb.getString(profileRow.get("SERVICE_DISPLAY_NAME").toString()));
				reportProfiles.put(data);
				endCount++;
			}
			// Distinct service values and display names of feature and endpoint profiles. The list
			// is limited by license and, when delegatedMonitorProfiles is given, to those profile
			// ids.
			SelectQuery serviceQuery = new SelectQueryImpl(Table.getTable("O365MonitorProfileDetails"));
			serviceQuery.addJoin(new Join("O365MonitorProfileDetails", "O365MonitorReportProfiles", new String[]{"MONITOR_PROFILE_ID"}, new String[]{"MONITOR_PROFILE_ID"}, 1));
			serviceQuery.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "SERVICE_DISPLAY_NAME"));
			serviceQuery.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "O365_SERVICE"));
			List columns = new ArrayList();
			columns.add(Column.getColumn("O365MonitorProfileDetails", "O365_SERVICE"));
			columns.add(Column.getColumn("O365MonitorProfileDetails", "SERVICE_DISPLAY_NAME"));
			serviceQuery.addGroupByColumns(columns);
			Criteria criteria = new Criteria(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"), new Integer[]{SERVICE_PROFILE,ENDPOINT_PROFILE}, 8);
			if(LicenseManager.getInstance().moduleVsService.containsKey("MONITORING") && !LicenseManager.getInstance().moduleVsService.get("MONITORING").contains("ALL")){
				criteria = criteria.and(new Criteria(Column.getColumn("O365MonitorProfileDetails", "CATEGORY"), LicenseManager.getInstance().moduleVsService.get("MONITORING").toArray(), 8));
			}
			if(delegatedMonitorProfiles != null){
				criteria = criteria.and(new Criteria(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_ID"), delegatedMonitorProfiles.toArray(), 8));
			}
			serviceQuery.setCriteria(criteria);
			// Cloned before MONITOR_PROFILE_TYPE is added, so the second query groups by service,
			// display name and type, giving one row per service and type.
			SelectQuery categoryQuery = (SelectQuery) serviceQuery.clone();
			connection = relationalAPI.getConnection();
			ds = relationalAPI.executeQuery(serviceQuery,connection);
			JSONArray allServices = new JSONArray();
			while(ds.next())
			{
				JSONObject obj = new JSONObject();
				obj.put("SERVER_VALUE",ds.getValue("O365_SERVICE"));
				obj.put("CLIENT_VALUE",rb.getString(ds.getValue("SERVICE_DISPLAY_NAME").toString()));
				allServices.put(obj);
			}
			DBUtil.safeClose(ds);
			categoryQuery.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"));
			categoryQuery.addGroupByColumn(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"));
			ds = relationalAPI.executeQuery(categoryQuery,connection);
			JSONObject categories = new JSONObject();
			while(ds.next())
			{
				String service = ds.getAsString("O365_SERVICE");
				JSONObject categoryValue = new JSONObject();
				categoryValue.put("SERVER_VALUE",ds.getAsLong("MONITOR_PROFILE_TYPE") == Long.valueOf(ENDPOINT_PROFILE.intValue()) ? MonitoringDataHandler.ENDPOINT_PARAMS : MonitoringDataHandler.SERVICE_PARAMS);
				categoryValue.put("CLIENT_VALUE",ds.getAsLong("MONITOR_PROFILE_TYPE") == Long.valueOf(ENDPOINT_PROFILE.toString()) ? rb.getString("o365.monitoring.name.endpoints") : rb.getString("o365.monitoring.name.features"));
				// A service seen again gets its next option appended to its existing array.
				if(categories.has(service)){
					categories.put(service,categories.getJSONArray(service).put(categoryValue));
				}
				else{
					categories.put(service,new JSONArray().put(categoryValue));
				}
			}

			JSONObject navigation = new JSONObject();
			navigation.put("START_COUNT", startCount);
			navigation.put("END_COUNT", (recPerPage * pageNav) - recPerPage + endCount);
			navigation.put("TOTAL_COUNT", totalUsers);
			navigation.put("RECORDS_PER_PAGE",recPerPage);
			navigation.put("PAGE_NAVIGATION",pageNav);
			dataModel.put("NAVIGATION", navigation);
			dataModel.put("REPORT_PROFILES", reportProfiles);
			dataModel.put("AVAILABLE_SERVICES", allServices);
			dataModel.put("AVAILABLE_CATEGORIES", categories);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		finally
		{
			DBUtil.safeClose(connection,ds);
		}
		return dataModel;
	}

    /**
     * Applies the settings form for one account: schedule on or off, polling interval in minutes,
     * cleanup options on the tenant row, and a dashboard cache reset. It needs O365_ACCOUNT_ID,
     * ENABLED, SCHEDULE_ID and POLLING_PERIOD.
     */
    public static void updateMonitorConfiguration(JSONObject profileDetails) throws Exception {

        Long accountId = profileDetails.getLong("O365_ACCOUNT_ID");
        Boolean isNowEnabled = profileDetails.getBoolean("ENABLED");

        SchedulerUtil.changeStatus(profileDetails.getLong("SCHEDULE_ID"), profileDetails.getBoolean("ENABLED") ? "1" : "0");

        // Turning monitoring off also disables the module's schedulers for this account.
        if(!isNowEnabled) {
            ScheduleHandler.disableSchedulers(ScheduleConstants.Module.MONITOR, accountId);
        }
       
        // POLLING_PERIOD is stored as the Periodic TIME_PERIOD with UNIT_OF_TIME Minutes.
        Long minOfHour = profileDetails.getLong("POLLING_PERIOD");
        String unitOfTime = "Minutes";

        Criteria c = new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), profileDetails.getLong("SCHEDULE_ID"), QueryConstants.EQUAL);
        DataObject periodicDO = CommonUtil.getPersistence().get("Periodic", c);
        Row r = periodicDO.getRow("Periodic");
        r.set("TIME_PERIOD", minOfHour);
        r.set("UNIT_OF_TIME", unitOfTime);
        periodicDO.updateRow(r);
        CommonUtil.getPersistence().update(periodicDO);

        DataObject tenantConfObj = CommonUtil.getPersistence().get("O365MonitorTenantConfiguration", new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "SCHEDULE_ID"), profileDetails.getLong("SCHEDULE_ID"), QueryConstants.EQUAL));
        Row tenantRow = tenantConfObj.getRow("O365MonitorTenantConfiguration");
        // The schedule status is set again when the stored flag differs from the new one, before
        // the new flag is saved.
        if ((Boolean) tenantRow.get("ENABLED") != isNowEnabled) {
            SchedulerUtil.changeStatus(profileDetails.getLong("SCHEDULE_ID"), isNowEnabled ? "1" : "0");
        }
        tenantRow.set("ENABLED", profileDetails.get("ENABLED"));
        tenantRow.set("POLLING_PERIOD", profileDetails.get("POLLING_PERIOD"));
        // Cleanup keys missing from the request clear the stored values to null.
        tenantRow.set("DELETE_OLD_RECORD", profileDetails.has("DELETE_OLD_RECORD") ? profileDetails.get("DELETE_OLD_RECORD") : null);
        tenantRow.set("DELETE_THRESHOLD", profileDetails.has("DELETE_THRESHOLD") ? profileDetails.get("DELETE_THRESHOLD") : null);
        tenantRow.set("DELETE_ONLY_HEALTHY", profileDetails.has("DELETE_ONLY_HEALTHY") ? profileDetails.get("DELETE_ONLY_HEALTHY") : null);
        tenantConfObj.updateRow(tenantRow);
        CommonUtil.getPersistence().update(tenantConfObj);

        // invalidate the cached dashboard Service Monitoring tile when the enabled state changes
        if (isNowEnabled != profileDetails.optBoolean("ALREADY_ENABLED")) {
            DashboardHandler.invalidateMonitorServiceTileCache(accountId);
        }
    }

    /**
     * Sets ENABLED on each listed report profile in one update and writes an enable or disable
     * audit entry per profile under the account's name. It then disables the monitor module's
     * schedulers.
     */
    public static void enableMonitorProfiles(JSONArray profileIds, Boolean isEnable, Long accId) throws Exception {

        Criteria c = new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), CollectionUtil.getJSONToLongArray(profileIds).toArray(), QueryConstants.IN);

        UpdateQuery updateQuery = new UpdateQueryImpl("O365MonitorReportProfiles");
        updateQuery.setCriteria(c);
        updateQuery.setUpdateColumn("ENABLED", isEnable);
        CommonUtil.getPersistence().update(updateQuery);

        DataObject dObj = CommonUtil.getPersistence().get("O365MonitorReportProfiles", c);
        Iterator it = dObj.getRows("O365MonitorReportProfiles");
        String accountName = Office365Handler.getAccountDetails(accId).getString("O365_ACCOUNT");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            JSONObject activity = new JSONObject();
            activity.put("TARGET", row.get("REPORT_PROFILE_NAME"));
            activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_MONITORING);
            activity.put("ACTIVITY_TYPE_ID", isEnable ? HDTAuditHandler.ENABLE : HDTAuditHandler.DISABLE);
            activity.put("STATUS", "o365.admin.monitor_config.success_update");
            activity.put("O365_ACCOUNT_NAME", accountName);
            HDTAuditHandler.updateHDDAudit(activity, false);
        }
        ScheduleHandler.disableSchedulers(ScheduleConstants.Module.MONITOR);
    }

    /**
     * Deletes the listed report profiles except the all-service-health one, writing a delete audit
     * entry for each, then drops monitor schedules left empty. If the list contained the
     * all-service profile, the others are already deleted when the exception is thrown.
     */
    public static void deleteMonitorProfiles(JSONArray profileIds, Long accId) throws Exception {
        Long[] ids = CollectionUtil.getJSONToLongArray(profileIds).toArray(new Long[]{});
        Criteria c = new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), ids, QueryConstants.IN)
                .and(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_TYPE"), MonitorHandler.ALL_SERVICE_HEALTH, QueryConstants.NOT_EQUAL);
        DataObject dObj = CommonUtil.getPersistence().get("O365MonitorReportProfiles", c);
        Iterator it = dObj.getRows("O365MonitorReportProfiles");
        String accountName = Office365Handler.getAccountDetails(accId).getString("O365_ACCOUNT");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            JSONObject activity = new JSONObject();
            activity.put("TARGET", row.get("REPORT_PROFILE_NAME"));
            activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_MONITORING);
            activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.DELETE_ACTIVITY);
            activity.put("STATUS", "o365.delegation.hdt_audit.success");
            activity.put("O365_ACCOUNT_NAME", accountName);
            HDTAuditHandler.updateHDDAudit(activity, false);
        }
        CommonUtil.getPersistence().delete(c);
        ScheduleHandler.removeEmptySchedules(ScheduleConstants.Module.MONITOR);
        // Re-queries the requested ids limited to the all-service type. A hit means the request
        // named that profile.
        dObj = CommonUtil.getPersistence().get("O365MonitorReportProfiles", new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), ids, QueryConstants.IN)
                .and(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_TYPE"), MonitorHandler.ALL_SERVICE_HEALTH, QueryConstants.EQUAL));
        if (dObj != null && !dObj.isEmpty()) {
            throw new Exception("Should not delete ALl Service Health");
        }
    }

    /**
     * Runs a generation on a new thread and returns at once. Failures are only logged by that
     * thread.
     */
    public static void startMonitoring(Long accountId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    logger.info("Monitoring schedule started.");
                    generateMonitors(accountId);
                } catch (Exception e) {
                    logger.info("Monitoring schedule fail.");
                    logger.log(Level.INFO, e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Runs one monitoring pass for an account. The generation row is inserted first with status
     * STARTED, so its GENERATION_ID exists for the result rows. The data steps then run in order.
     * The finally block always clears the running flag, records time and status on the tenant
     * configuration, resets the dashboard tile and saves the final generation status.
     */
    public static void generateMonitors(Long accountId) throws Exception {
        Row genRow = new Row("O365MonitorGenerationDetails");
        DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
        Timestamp generationTime = new Timestamp(System.currentTimeMillis());
        String statusMessage = "o365.common.text.success";                          // No I18N
        try {
            // Marks the account as running; getProfileConfiguation reports this as
            // IS_MONITOR_RUNNING.
            O365MonitoringTask.monitoringQueue.put(accountId.toString(), true);

            genRow.set("GENERATION_TIME", generationTime);
            genRow.set("O365_ACCOUNT_ID", accountId);
            genRow.set("GENERATION_STATUS", "STARTED"); // No I18N
            dataObject.addRow(genRow);
            CommonUtil.getPersistence().add(dataObject);

            // Without an internet connection no data is collected, and the generation ends as
            // NO_INTERNET with a matching status key.
            if (com.calvodex.o365.server.util.CommonUtil.hasInternetConnection()) {
                
                // Endpoint and service data are written first. The overview update, old-record
                // cleanup and real-time alerts then run for the same generation id.
                MonitoringDataHandler.generateEndPointData(accountId, genRow.get("GENERATION_ID"));
                MonitoringDataHandler.generateServiceData(genRow.get("GENERATION_ID"), accountId);

                MonitoringDataHandler.updateOverviewTable(accountId, generationTime, (Long) genRow.get("GENERATION_ID"));

                MonitoringDataHandler.deleteOldRecord(accountId);

                MonitoringDataHandler.sendRealTimeAlert(accountId, (Long) genRow.get("GENERATION_ID"));
                genRow.set("GENERATION_STATUS", "SUCCESS"); // No I18N
            } else {
                genRow.set("GENERATION_STATUS", "NO_INTERNET"); // No I18N
                statusMessage = "o365.monitoring.endpoint.no_internet"; // No I18N
            }
        } catch (Exception e) {
            // The exception message itself becomes GENERATION_STATUS. getAllServiceHealth, which
            // only considers SUCCESS, therefore skips this generation.
            genRow.set("GENERATION_STATUS", e.getMessage());
            statusMessage = "o365.common.text.failure"; // No I18N
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            O365MonitoringTask.monitoringQueue.put(accountId.toString(), false);
            updateProfileGeneration(accountId, generationTime, statusMessage);
            DashboardHandler.invalidateMonitorServiceTileCache(accountId);
            dataObject.updateRow(genRow);
            CommonUtil.getPersistence().update(dataObject);
        }
    }

    /**
     * Stamps the account's tenant configuration with the generation time and a status resource
     * key. getProfileConfiguation shows them as LAST_READ_TIME and localized STATUS.
     */
    public static void updateProfileGeneration(Long accountId, Timestamp generationTime, String status) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("O365MonitorTenantConfiguration");
        updateQuery.setCriteria(new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
        updateQuery.setUpdateColumn("LAST_READ_TIME", generationTime);
        updateQuery.setUpdateColumn("STATUS", status);
        CommonUtil.getPersistence().update(updateQuery);
    }

    public static JSONObject getGraph(JSONObject profileDetails) {
        return getGraph(profileDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Builds a response-time line graph over generation times. It asks getMonitorData for the
     * filtered query by setting IS_GRAPH, then groups by GENERATION_TIME. Endpoint profiles
     * average RESPONSE_TIME over rows above 0; other profiles take the maximum. Errors are logged
     * and an empty object is returned.
     */
    public static JSONObject getGraph(JSONObject profileDetails, ADSResourceBundle rb) {
        Connection connection = null;
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        JSONArray repData = new JSONArray();
        JSONObject graphData = new JSONObject();
        JSONObject graph = new JSONObject();

        DataSet ds = null;

        try {
            // IS_GRAPH stays set on profileDetails after the call.
            profileDetails.put("IS_GRAPH", true); // No I18N
            getMonitorData(profileDetails);
            JSONArray tables = profileDetails.getJSONArray("TABLE_DETAILS"); // No I18N
            SelectQuery sq = (SelectQuery) profileDetails.get("SELECT_QUERY");

            sq.addSortColumn(new SortColumn(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_TIME"), true)); // No I18N

            connection = relationalAPI.getConnection();

            // Each series starts with its label, so a length above 1 below means at least one
            // point. Example: rows at t1 with 120 and t2 with 140 give [DATE, t1, t2] and [label,
            // 120, 140].
            JSONArray dateArray = new JSONArray("[\"DATE\"]"); // No I18N
            String gType = "line"; // No I18N
            Integer type = 4;
            Boolean isDateTime = true;
            JSONArray valueArray;

            String operationColumn = "";
            String operationTable = "";

            if (profileDetails.getInt("REPORT_PROFILE_TYPE") == MonitorHandler.ENDPOINT_PROFILE) {
                valueArray = new JSONArray("[\"" + rb.getString("o365.monitoring.col_name.avg_response_time") + "\"]"); // No I18N
                operationTable = profileDetails.getJSONArray("TABLE_DETAILS").getJSONObject(0).getString("TABLE_NAME"); // No I18N
                operationColumn = "RESPONSE_TIME";
            } else {
                valueArray = new JSONArray("[\"" + rb.getString("o365.monitoring.col_name.response_time") + "\"]"); // No I18N
                operationTable = tables.getJSONObject(0).getString("TABLE_NAME"); // No I18N
                operationColumn = "RESPONSE_TIME";
            }
            String axisTitle = rb.getString("o365.monitoring.graph.monitoring_time");

            sq.addGroupByColumn(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_TIME")); // No I18N

            Column avgColumn = Column.getColumn(operationTable, operationColumn);

            if (profileDetails.getInt("REPORT_PROFILE_TYPE") == ENDPOINT_PROFILE) {
                // Zero response times are excluded before endpoint rows are averaged.
                sq.setCriteria(sq.getCriteria().and(Column.getColumn(operationTable, operationColumn), 0,
                        QueryConstants.GREATER_THAN));
                avgColumn = avgColumn.average();
            } else {
                avgColumn = avgColumn.maximum();
            }

            avgColumn.setColumnAlias(operationColumn);

            sq.addSelectColumn(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_TIME"));
            sq.addSelectColumn(avgColumn);

            ds = relationalAPI.executeQuery(sq, connection);

            while (ds.next()) {
                Date date = (Timestamp) ds.getValue("GENERATION_TIME"); // No I18N
                dateArray.put(date.getTime());
                valueArray.put(ds.getValue(operationColumn));
            }

            if (valueArray.length() > 1) {
                repData.put(dateArray);
                repData.put(valueArray);
            }

            graphData.put("gtype", gType);
            graphData.put("repData", repData);
            graphData.put("isDateTime", isDateTime);
            graphData.put("axis_title", axisTitle);
            graphData.put("GRAPH_DATA_MODEL", new JSONObject(
                    "{\"axis_title\":\"" + axisTitle + "\",\"axis_label\":\"HEALTH_TYPE\",\"type\":" + type + "}"));
            String genClass = "com.calvodex.o365.server.graphs.GraphGenerator";

            // DashboardHandler.generateGraph builds the result from graphData using the named
            // generator class.
            graph = DashboardHandler.generateGraph(genClass, graphData);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, ds);
        }
        return graph;
    }

    /**
     * Paged table reader for overview profiles. It uses the same preparation, sort choice and
     * paging as getMonitorData, but cells are only formatted as dates or '-' and no severity
     * counts are added. With IS_GRAPH or IS_EXPORT it returns early after storing SELECT_QUERY.
     * Read errors are logged and rethrown.
     */
    public static void getOverviewData(JSONObject profileDetails) throws Exception {

        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet dataSet = null;

        getProfileTables(profileDetails);
        getProfileColumnDetails(profileDetails);
        SelectQuery query = getBaseQuery(profileDetails);
        Criteria crit = constructCriteria(profileDetails);

        JSONArray allColumns = profileDetails.getJSONArray("COLUMN_DETAILS");
        JSONObject indexMap = profileDetails.getJSONObject("COLUMN_INDEX_MAP");
        SortColumn sortColumn = null;
        if (!profileDetails.has("SORT_COLUMN") && !profileDetails.has("DEFAULT_SORT")) {
            JSONObject columnObj = allColumns.getJSONObject(indexMap.getInt(profileDetails.getJSONArray("VISIBLE_COLUMN_LIST").getString(0)));
            sortColumn = new SortColumn(Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"), columnObj.optString("COLUMN_ALIAS", columnObj.getString("COLUMN_NAME"))), profileDetails.optBoolean("SORT_ASCENDING", false));
        } else {
            String sortColumnId = profileDetails.has("SORT_COLUMN") ? profileDetails.get("SORT_COLUMN").toString() : profileDetails.get("DEFAULT_SORT").toString();
            JSONObject columnObj = allColumns.getJSONObject(indexMap.getInt(sortColumnId));
            sortColumn = new SortColumn(Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"), columnObj.optString("COLUMN_ALIAS", columnObj.getString("COLUMN_NAME"))), profileDetails.optBoolean("SORT_ASCENDING", false));
            if (!profileDetails.has("SORT_COLUMN")) {
                profileDetails.put("SORT_COLUMN", sortColumnId);
                profileDetails.put("SORT_ASCENDING", false);
            }
        }

        query.setCriteria(crit);

        if (profileDetails.has("IS_GRAPH")) {
            profileDetails.put("SELECT_QUERY", query);
            return;
        } else {
            query.addSelectColumns((ArrayList<Column>) profileDetails.get("SELECT_COLUMN_LISTS"));
            profileDetails.put("SELECT_COLUMN_LISTS", (Object) null);
            query.addSortColumn(sortColumn);
        }

        if (profileDetails.has("IS_EXPORT")) {
            profileDetails.put("SELECT_QUERY", query); // No I18N
            return;
        }

        JSONObject navigationDetails = profileDetails.has("NAVIGATION_DETAILS") ? profileDetails.getJSONObject("NAVIGATION_DETAILS") : new JSONObject();

        try {
            connection = relationalAPI.getConnection();
            int startCount = 0, endCount = 0;
            int recPerPage = navigationDetails.optInt("RECORDS_PER_PAGE", 25);// No I18N
            int pageNav = navigationDetails.optInt("PAGE_NAVIGATION", 1);// No I18N
            int totalUsers = DBUtil.getQueryResultCount(query);

            int maxPageNav = totalUsers / recPerPage;

            if (pageNav == -1 || pageNav > maxPageNav) {
                pageNav = totalUsers % recPerPage == 0 ? maxPageNav : maxPageNav + 1;
            }

            startCount = ((recPerPage * pageNav) - recPerPage) + 1;

            if (pageNav <= 0) {
                pageNav = 1;
                startCount = 0;
            }

            query.setRange(new Range(startCount, recPerPage));
            dataSet = relationalAPI.executeQuery(query, connection);

            JSONArray selectedColumns = profileDetails.getJSONArray("SELECTED_COLUMNS");
            JSONArray dataRow = new JSONArray();
            SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(profileDetails.getLong("USER_ID"));

            while (dataSet.next()) {
                JSONArray rowObj = new JSONArray();
                for (int i = 0; i < selectedColumns.length(); i++) {
                    JSONObject column = selectedColumns.getJSONObject(i);

                    Object value = dataSet.getValue(column.getString("COLUMN_ALIAS"));
                    // Empty values become '-'. Type codes of 4000 and above are formatted with the
                    // date format of the USER_ID in the details; anything else is passed through.
                    if (value == null || value.toString().isEmpty()) {
                        rowObj.put("-");
                    } else if (column.getLong("COLUMN_TYPE") >= 4000) {
                        rowObj.put(sdf.format(value));
                    } else if (value != null) {
                        rowObj.put(value);
                    }
                }

                dataRow.put(rowObj);
                endCount++;
            }

            JSONObject navigation = new JSONObject();
            navigation.put("START_COUNT", startCount);
            navigation.put("END_COUNT", ((recPerPage * pageNav) - recPerPage) + endCount);
            navigation.put("TOTAL_COUNT", totalUsers);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);
            profileDetails.put("NAVIGATION", navigation);
            profileDetails.put("DATA_ARRAY", dataRow);

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            throw e;
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
    }

    // Builds the per-service health overview of an Office 365 account from its latest successful monitor generation.
    public static JSONObject getAllServiceHealth(Long accountId, Long incidentFilter, Long userId) throws Exception {
        JSONObject allServices = new JSONObject();
        JSONArray healthOverView = new JSONArray();

        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = relationalAPI.getConnection();
        DataSet ds = null;
        try {

            Long healthy = 0L;
            Long advisory = 0L;
            Long incident = 0L;

            // A null accountId falls back to the default account.
            accountId = accountId != null ? accountId : Office365Handler.getDefaultAccountId();

            // The subquery's maximum GENERATION_ID is wrapped below as a derived column and
            // compared with each table's GENERATION_ID, so every table is read at the same
            // generation.
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365MonitorGenerationDetails"));

            subQuery.setCriteria(
                    new Criteria(Column.getColumn("O365MonitorGenerationDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)
                            .and(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_STATUS"), "SUCCESS", QueryConstants.EQUAL));

            subQuery.addSelectColumn(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_ID").maximum());

            // The overview is built only when the count query reports a row. Otherwise an empty
            // object is returned.
            if (DBUtil.getQueryResultCount(subQuery) > 0) {

                Criteria delegatedServicesCriteria = new Criteria(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"), SERVICE_PROFILE, QueryConstants.EQUAL);

                // Users other than the default admin see only services of the report profiles
                // delegated to them for this account, through a sub-select on O365_SERVICE.
                if(!RoleHandler.getDefaultAdminUserId().equals(userId)) {
                    HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
                    SelectQuery delegatedServicesQuery = new SelectQueryImpl(Table.getTable("O365MonitorReportProfiles"));

                    delegatedServicesQuery.addJoin(new Join("O365MonitorReportProfiles", "O365MonitorProfileDetails",
                            new String[]{"MONITOR_PROFILE_ID"},
                            new String[]{"MONITOR_PROFILE_ID"},
                            1));

                    delegatedServicesQuery.setCriteria(new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), authObject.getDelegatedMonitors(accountId).toArray(), QueryConstants.IN));
                    delegatedServicesQuery.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "O365_SERVICE"));

                    DerivedColumn delegatedServices = new DerivedColumn("DELEGATED_SERVICES", delegatedServicesQuery);

                    delegatedServicesCriteria = delegatedServicesCriteria.and(new Criteria(Column.getColumn("O365MonitorProfileDetails", "O365_SERVICE"), delegatedServices, QueryConstants.IN));
                }



                DerivedColumn genIdColumn = new DerivedColumn("GENERATION_ID", subQuery);
                HashMap<String, JSONObject> map = new HashMap<String, JSONObject>();

                // One row per feature profile and result table. Each row gives a service whose
                // latest data is read from that table.
                SelectQuery serviceQuery = new SelectQueryImpl(Table.getTable("O365MonitorProfileDetails"));

                serviceQuery.addJoin(new Join("O365MonitorProfileDetails", "O365MonitorProfileVsTables",
                        new String[]{"MONITOR_PROFILE_ID"},
                        new String[]{"MONITOR_PROFILE_ID"},
                        1));
                serviceQuery.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "*"));
                serviceQuery.addSelectColumn(Column.getColumn("O365MonitorProfileVsTables", "TABLE_NAME"));
                serviceQuery.setCriteria(delegatedServicesCriteria);
                DataSet serviceDatSet = relationalAPI.executeQuery(serviceQuery, connection);

                while (serviceDatSet.next()) {

                    String serviceName = serviceDatSet.getAsString("O365_SERVICE");
                    String tableName = serviceDatSet.getAsString("TABLE_NAME");

                    SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));

                    sq.addJoin(new Join(tableName, "O365MonitorProfileVsParameters",
                            new String[]{"PARAMETER_ID"},
                            new String[]{"PARAMETER_ID"},
                            1));

                    sq.addJoin(new Join(tableName, "O365ServiceIncidents",
                            new String[]{"INCIDENT_ID"},
                            new String[]{"INCIDENT_ID"},
                            1));

                    sq.addJoin(new Join("O365MonitorProfileVsParameters", "O365MonitorReportProfileVsParameters",
                            new String[]{"MONITOR_PROFILE_PARAM_ID"},
                            new String[]{"MONITOR_PROFILE_PARAM_ID"},
                            1));

                    sq.addJoin(new Join("O365MonitorReportProfileVsParameters", "o365MonitorReportProfiles",
                            new String[]{"MONITOR_REPORT_PROFILE_ID"},
                            new String[]{"MONITOR_REPORT_PROFILE_ID"},
                            1));

                    List columns = new ArrayList();

                    // Latest updates come first, then rows are ordered by report profile id.
                    columns.add(new SortColumn(Column.getColumn("O365ServiceIncidents", "LAST_UPDATED_TIME"), false));
                    columns.add(new SortColumn(Column.getColumn("o365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), true));

                    sq.addSortColumns(columns);

                    // Rows must belong to this monitor profile, to the latest successful
                    // generation, to a report profile of this account, and to an unresolved
                    // incident.
                    Criteria criteria = new Criteria(Column.getColumn("O365MonitorProfileVsParameters", "MONITOR_PROFILE_ID"), serviceDatSet.getValue("MONITOR_PROFILE_ID"), QueryConstants.EQUAL)
                            .and(Column.getColumn(tableName, "GENERATION_ID"), genIdColumn, QueryConstants.EQUAL);

                    Criteria incidentCriteria = new Criteria(Column.getColumn("O365ServiceIncidents", "IS_RESOLVED"), false, QueryConstants.EQUAL);

                    Criteria accountCriteria = new Criteria(Column.getColumn("o365MonitorReportProfiles", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
                    Criteria finalCriteria = criteria.and(accountCriteria).and(incidentCriteria);
                    sq.setCriteria(finalCriteria);

                    sq.addSelectColumn(Column.getColumn(tableName, "*"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "AFFECTED_TENANTS_COUNT"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "AFFECTED_USERS_COUNT"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "AFFECTED_REGIONS"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "EVENT_ID"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "LAST_UPDATED_TIME"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "START_TIME"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "END_TIME"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "USER_IMPACT"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "TITLE"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "STATUS"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "STATUS_ID"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "IS_RESOLVED"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "POST_INCIDENT_URL"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "OCCURRENCE_KEY"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "MESSAGES"));
                    sq.addSelectColumn(Column.getColumn("O365ServiceIncidents", "O365_ACCOUNT_ID"));
                    sq.addSelectColumn(Column.getColumn("o365MonitorReportProfiles", "REPORT_PROFILE_NAME"));
                    sq.addSelectColumn(Column.getColumn("o365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"));

                    ds = relationalAPI.executeQuery(sq, connection);
                    // A non-empty result fills the ADVISORY and INCIDENT lists. An empty one falls
                    // through to the healthy check.
                    if (DBUtil.getUnmodifiedQueryCount(sq) > 0) {

                        ArrayList<String> eventIds = new ArrayList<String>();
                        while (ds.next()) {
                            JSONObject temp = new JSONObject();
                            temp.put("EVENT_ID", ds.getValue("EVENT_ID"));
                            temp.put("TITLE", ds.getValue("TITLE"));
                            temp.put("STATUS", ds.getValue("STATUS"));
                            temp.put("FEATURE_NAME", ds.getValue("REPORT_PROFILE_NAME"));
                            temp.put("USER_IMPACT", ds.getAsString("USER_IMPACT"));
                            temp.put("START_TIME", ds.getAsString("START_TIME") + " (UTC)");
                            temp.put("END_TIME", ds.getAsString("END_TIME") != null ? ds.getAsString("END_TIME") + " (UTC)" : "-");
                            temp.put("LAST_UPDATED_TIME", ds.getAsString("LAST_UPDATED_TIME") + " (UTC)");
                            temp.put("MONITORING_ID", "MONITORING_ID");
                            temp.put("FEATURE_NAME", ds.getValue("REPORT_PROFILE_NAME"));
                            temp.put("MESSAGES", ds.getValue("MESSAGES"));


                            // The first open row for a service creates its entry. Severity 0 goes
                            // to ADVISORY, 1 to INCIDENT, and any other severity to neither list.
                            if (map.get(serviceName) == null) {
                                JSONObject values = new JSONObject();
                                values.put("ADVISORY", ds.getAsLong("SEVERITY") == 0 ? new JSONArray().put(temp) : new JSONArray());
                                values.put("INCIDENT", ds.getAsLong("SEVERITY") == 1 ? new JSONArray().put(temp) : new JSONArray());
                                values.put("MONITOR_REPORT_PROFILE_ID", serviceDatSet.getValue("MONITOR_PROFILE_ID"));
                                // eventIds is new for each table, so an EVENT_ID is skipped only
                                // when it already came from the same table.
                                eventIds.add(String.valueOf(temp.get("EVENT_ID")));
                                map.put(serviceName, values);
                            } else {

                                if (!eventIds.contains(temp.getString("EVENT_ID"))) {
                                    JSONObject values = map.get(serviceName);
                                    // An open row found in a later table ends a healthy entry
                                    // that an earlier table gave the service.
                                    values.remove("HEALTHY");
                                    values.put("ADVISORY", ds.getAsLong("SEVERITY") == 0 ? values.getJSONArray("ADVISORY").put(temp) : values.getJSONArray("ADVISORY"));
                                    values.put("INCIDENT", ds.getAsLong("SEVERITY") == 1 ? values.getJSONArray("INCIDENT").put(temp) : values.getJSONArray("INCIDENT"));
                                    values.put("MONITOR_REPORT_PROFILE_ID", serviceDatSet.getValue("MONITOR_PROFILE_ID"));
                                    eventIds.add(String.valueOf(temp.get("EVENT_ID")));
                                    map.put(serviceName, values);
                                }
                            }
                        }
                    } else {
                        // Reuses the same query with the unresolved-incident filter swapped for
                        // SEVERITY equal to HEALTHY, so a service is listed as healthy only when
                        // its latest generation recorded a row with that severity and no earlier
                        // table of the service gave it an entry.
                        sq.setCriteria(criteria.and(accountCriteria).and(Column.getColumn(tableName, "SEVERITY"), HEALTHY, QueryConstants.EQUAL));
                        if( DBUtil.getUnmodifiedQueryCount(sq) > 0 && map.get(serviceName) == null) {
                            JSONObject values = new JSONObject();
                            values.put("ADVISORY", new JSONArray());
                            values.put("INCIDENT", new JSONArray());
                            values.put("HEALTHY", new JSONArray());
                            values.put("MONITOR_REPORT_PROFILE_ID", serviceDatSet.getValue("MONITOR_PROFILE_ID"));
                            map.put(serviceName, values);
                        }
                    }

                    DBUtil.safeClose(ds);
                }

                DBUtil.safeClose(serviceDatSet);

                // Totals count list entries across all services before the filter is applied, so
                // the INCIDENT and ADVISORY totals do not depend on incidentFilter.
                for (Map.Entry<String, JSONObject> data : map.entrySet()) {
                    JSONObject service = new JSONObject();
                    service.put("SERVICE_NAME", data.getKey());

                    JSONObject incidents = data.getValue();

                    incident += incidents.getJSONArray("INCIDENT").length();
                    advisory += incidents.getJSONArray("ADVISORY").length();

                    if (incidents.has("HEALTHY")) {
                        healthy++;
                        // incidentFilter -1 keeps healthy services, 1 keeps incidents, 0 keeps
                        // advisories and null keeps everything. errors is the same object as the
                        // map entry, so clearing the other list for a filtered view changes that
                        // entry.
                        if (incidentFilter == null || incidentFilter.longValue() == -1L) {
                            service.put("SERVICE_ERRORS", incidents);
                            healthOverView.put(service);
                        }
                    }

                    if (incidents.getJSONArray("INCIDENT").length() != 0) {
                        if (incidentFilter == null || incidentFilter.longValue() == 1L) {
                            JSONObject errors = incidents;
                            if (incidentFilter != null) {
                                errors.put("ADVISORY", new JSONArray());
                            }
                            service.put("SERVICE_ERRORS", errors);
                            healthOverView.put(service);
                        }
                    }

                    if (incidents.getJSONArray("ADVISORY").length() != 0) {
                         // Without a filter, a service with incidents is already listed above.
                         if (incidentFilter == null && incidents.getJSONArray("INCIDENT").length() == 0 || incidentFilter != null && incidentFilter.longValue() == 0L) {
                             JSONObject errors = incidents;
                             if (incidentFilter != null)
                             {
                                 errors.put("INCIDENT", new JSONArray());
                             }
                             service.put("SERVICE_ERRORS", errors);
                             healthOverView.put(service);
                         }
                    }
                }

                // The generation row at the latest successful id supplies LAST_UPDATED_TIME, both
                // as user-formatted text and in milliseconds.
                DataObject dataObject = CommonUtil.getPersistence().get("O365MonitorGenerationDetails",
                        new Criteria(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_ID"), genIdColumn, QueryConstants.EQUAL));


                SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(userId);
                allServices.put("LAST_UPDATED_TIME", sdf.format(dataObject.getFirstRow("O365MonitorGenerationDetails").get("GENERATION_TIME")));
                allServices.put("LAST_UPDATED_TIME_MILLIS", ((Date)dataObject.getFirstRow("O365MonitorGenerationDetails").get("GENERATION_TIME")).getTime());

                allServices.put("HEALTH_OVERVIEW", healthOverView);
                allServices.put("HEALTHY", healthy);
                allServices.put("ADVISORY", advisory);
                allServices.put("INCIDENT", incident);
            }

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, ds);
        }

        return allServices;
    }

    public static JSONObject getOverviewGraph(JSONObject graphDetails) {
        return getOverviewGraph(graphDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Builds an overview graph from O365ServiceHealthOverview through the profile's base query and
     * criteria. GRAPH_TYPE selects the columns from graphColumns: health status types make a pie
     * of averaged percentages, and performance types make a line over OVERVIEW_DATE. A GRAPH_TYPE
     * outside the four keys throws; the exception is logged and an empty graph is returned.
     */
    public static JSONObject getOverviewGraph(JSONObject graphDetails, ADSResourceBundle rb) {
		JSONObject graph = new JSONObject();
		DataSet ds = null;
		Connection connection = null;
		RelationalAPI relationalAPI = null;
		try
		{
			JSONObject graphData = new JSONObject();
			// Graph columns and their display-name keys, per graph type
			JSONObject graphColumns = new JSONObject("{\""+FEATURE_HEALTH_STATUS+"\": {\"GRAPH_COLUMNS\":[\"ADVISORY_FEATURES_PERCENT\", \"INCIDENT_FEATURES_PERCENT\", \"HEALTHY_FEATURES_PERCENT\"],\"GRAPH_COLUMN_NAME\":[\"o365.monitoring.health.advisory\", \"o365.monitoring.health.incident\", \"o365.monitoring.health.healthy\"]}, \""+ENDPOINTS_PERFORMANCE+"\": {\"GRAPH_COLUMNS\":[\"AVERAGE_RESPONSE_TIME\"],\"GRAPH_COLUMN_NAME\":[\"o365.monitoring.col_name.avg_response_time\"]}, \""+FEATURE_PERFORMANCE+"\": {\"GRAPH_COLUMNS\": [\"ADVISORY_FEATURES_COUNT\", \"INCIDENT_FEATURES_COUNT\", \"HEALTHY_FEATURES_COUNT\"],\"GRAPH_COLUMN_NAME\":[\"o365.monitoring.health.advisory\", \"o365.monitoring.health.incident\", \"o365.monitoring.health.healthy\"] }, \"" +ENDPOINTS_HEALTH_STATUS+ "\": {\"GRAPH_COLUMNS\": [\"HEALTHY_ENDPOINTS_PERCENT\", \"ADVISORY_ENDPOINTS_PERCENT\",\"INCIDENT_ENDPOINTS_PERCENT\"], \"GRAPH_COLUMN_NAME\": [\"o365.monitoring.health.healthy\", \"o365.monitoring.health.advisory\",\"o365.monitoring.health.incident\"] } }" );
			JSONArray repData = new JSONArray();
			getProfileTables(graphDetails);
			getProfileColumnDetails(graphDetails);
			SelectQuery query = getBaseQuery(graphDetails);
			Criteria crit = constructCriteria(graphDetails);
			String axisTitle = rb.getString("o365.charts.axis_title.response_time");
			relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			String gType;
			Boolean isDateTime;
			int type;
			if (graphDetails.getInt("GRAPH_TYPE") == FEATURE_HEALTH_STATUS || graphDetails.getInt("GRAPH_TYPE") == ENDPOINTS_HEALTH_STATUS) {
				// Health status: pie of the averaged percentages
				gType = "pie";
				isDateTime = false;
				type = 3;
				JSONObject graphColObj = graphColumns.getJSONObject(graphDetails.getString("GRAPH_TYPE"));
				JSONArray columns = graphColObj.getJSONArray("GRAPH_COLUMNS");
				JSONArray columnsDisplayName = graphColObj.getJSONArray("GRAPH_COLUMN_NAME");
				// Each percentage column is averaged over all rows that match the criteria and
				// keeps its own name as alias.
				for (int i = 0; i < columns.length(); i++) {
					Column column = Column.getColumn("O365ServiceHealthOverview", columns.getString(i)).average();
					column.setColumnAlias(columns.getString(i));
					query.addSelectColumn(column);
				}
				query.setCriteria(crit);
				ds = relationalAPI.executeQuery(query, connection);
				JSONArray sourceArray = new JSONArray("[\"HEALTH\"]");
				JSONArray data = new JSONArray("[\"" + rb.getString("o365.monitoring.graph.percentage") + "\"]");
				graphData.put("IS_PERCENTAGE", true);
				// Only slices above 0 are added. Example: averages of advisory 10, incident 0 and
				// healthy 90 give [HEALTH, advisory label, healthy label] and [percentage label,
				// 10, 90].
				Long dataValue = 0L;
				while (ds.next()) {
					for (int i = 0; i < columns.length(); i++) {
						if (ds.getAsLong(columns.getString(i)) > dataValue) {
							data.put(ds.getAsLong(columns.getString(i)));
							sourceArray.put(rb.getString(columnsDisplayName.getString(i)));
						}
					}
				}
				if (sourceArray.length() > 1) {
					repData.put(sourceArray).put(data);
				}
			} else {
				// Feature performance plots counts, so its axis title changes. Endpoint
				// performance keeps the response-time title.
				if (graphDetails.getInt("GRAPH_TYPE") == FEATURE_PERFORMANCE) {
					axisTitle = rb.getString("o365.charts.axis_title.count");
				}
				gType = "line";
				isDateTime = true;
				type = 4;
				JSONArray graphCol = graphColumns.getJSONObject(graphDetails.getString("GRAPH_TYPE")).getJSONArray("GRAPH_COLUMNS");
				JSONArray graphColName = graphColumns.getJSONObject(graphDetails.getString("GRAPH_TYPE")).getJSONArray("GRAPH_COLUMN_NAME");
				JSONArray sourceArray = new JSONArray("[\"DATE\"]");
				JSONObject data = new JSONObject();
				query.addSelectColumn(Column.getColumn("O365ServiceHealthOverview", "*"));
				query.addSortColumn(new SortColumn(Column.getColumn("O365ServiceHealthOverview", "OVERVIEW_DATE"), true));
				query.setCriteria(crit);
				ds = relationalAPI.executeQuery(query, connection);
				// Each row adds its date to the DATE series and one value to each column series,
				// whose first element is the localized label.
				while (ds.next()) {
					sourceArray.put(ds.getAsTimestamp("OVERVIEW_DATE").getTime());
					for (int i = 0; i < graphCol.length(); i++) {
						if (!data.has(graphCol.getString(i))) {
							data.put(graphCol.getString(i), new JSONArray("[\"" + rb.getString(graphColName.getString(i)) + "\"]"));
						}
						data.put(graphCol.getString(i), data.getJSONArray(graphCol.getString(i)).put(ds.getValue(graphCol.getString(i))));
					}
				}
				if (sourceArray.length() > 1) {
					repData.put(sourceArray);
					for (int i = 0; i < graphCol.length(); i++) {
						repData.put(data.get(graphCol.getString(i)));
					}
				}
			}
			graphData.put("gtype", gType);
			graphData.put("repData", repData);
			graphData.put("isDateTime", isDateTime);
			graphData.put("axis_title", axisTitle);
			graphData.put("GRAPH_DATA_MODEL", new JSONObject("{\"axis_title\":\"" + axisTitle + "\","
					+ "\"type\":" + type + "}"));
			String genClass = "com.calvodex.o365.server.graphs.GraphGenerator";
			graph = DashboardHandler.generateGraph(genClass, graphData);
		}
		catch(Exception e){
			logger.log(Level.INFO, e.getMessage(), e);
		}	
		finally{
			DBUtil.safeClose(connection, ds);	
		}
		return graph;
	}
	
	/**
	 * This method is used to get incident details for selected generation id
	 */
	public static void getOverviewIncidentDetails(JSONObject incidentParams) {
		RelationalAPI relationalAPI = null;
		Connection connection = null;
		DataSet ds = null;
		JSONArray incidents = new JSONArray();
		try{
			relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			// IS_SERVICE selects the feature table of the service, otherwise its endpoint table,
			// from MonitoringDataHandler.getFeatureDetails keyed by the profile type as text.
			Boolean isService =  incidentParams.getBoolean("IS_SERVICE");
			Long severity = incidentParams.getLong("SEVERITY");
			Long genId = incidentParams.getLong("GENERATION_ID");
			String service = incidentParams.getString("O365_SERVICE");
			HashMap serviceVsTables = MonitoringDataHandler.getFeatureDetails();
			String tableName = ((JSONObject) serviceVsTables.get(service)).getString(isService ?SERVICE_PROFILE.toString():ENDPOINT_PROFILE.toString());
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			Criteria criteria = new Criteria(Column.getColumn(tableName,"SEVERITY"),severity,0)
				  .and(Column.getColumn(tableName,"GENERATION_ID"),genId,0);
			if(incidentParams.get("REPORT_PROFILE_TYPE") == SERVICE_PROFILE) {
				criteria = criteria.and(Column.getColumn(tableName,"O365_SERVICE"),service,0);
			}
			query.addSelectColumn(Column.getColumn(tableName,"*"));
			query.setCriteria(criteria);
			// Feature rows are joined to their incidents, newest update first.
			if(isService) {
				query.addJoin(new Join(tableName,"O365ServiceIncidents",new String[]{"INCIDENT_ID"},new String[]{"INCIDENT_ID"},1));
				query.addSelectColumn(Column.getColumn("O365ServiceIncidents","*"));
				query.addSortColumn(new SortColumn(Column.getColumn("O365ServiceIncidents", "LAST_UPDATED_TIME"), false));
			}
			ds = relationalAPI.executeQuery(query,connection);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			while(ds.next()) {
				JSONObject data = new JSONObject();
				int len = ds.getColumnCount();
				for(int i=1;i<=len;i++) {
					String column = ds.getColumnName(i);
					// Time columns are formatted as yyyy-MM-dd HH:mm:ss with a (UTC) suffix; null
					// gives an empty string.
					if(column.equalsIgnoreCase("START_TIME") || column.equalsIgnoreCase("END_TIME") || column.equalsIgnoreCase("LAST_UPDATED_TIME")) {
						data.put(column, ds.getValue(column) != null?sdf.format(ds.getValue(column))+ " (UTC)":"");
					}else {
						data.put(column,ds.getValue(column));
					}
				}
				incidents.put(data);
			}
			// On error INCIDENT_ARRAY is not set; the exception is only logged.
			incidentParams.put("INCIDENT_ARRAY",incidents);
		}catch(Exception e){
			logger.log(Level.INFO, e.getMessage(), e);
		}finally{
			DBUtil.safeClose(connection, ds);
		}
	}
	
	/**
	 * Saves one user's column order and visibility for a report profile. COLUMN_DETAILS is JSON
	 * text of entries with COLUMN_ID, IS_VISIBLE and COLUMN_INDEX. Existing rows are updated and
	 * others added, all in one write; getProfileColumnDetails reads them back.
	 */
	public static void customizeColumns(JSONObject columnDetails) throws Exception {
		Long userId = columnDetails.getLong("USER_ID");
		Long reportProfileId = columnDetails.getLong("MONITOR_REPORT_PROFILE_ID");
		JSONArray allColumns = new JSONArray(columnDetails.getString("COLUMN_DETAILS"));
		Criteria c = new Criteria(Column.getColumn("O365MonitorProfileCustomColumns", "MONITOR_REPORT_PROFILE_ID"),reportProfileId,0);
		c = c.and(new Criteria(Column.getColumn("O365MonitorProfileCustomColumns", "USER_ID"),userId,0));
		DataObject customColumns = CommonUtil.getPersistence().get("O365MonitorProfileCustomColumns",c);
		for(int i=0;i<allColumns.length();i++) {
			JSONObject column = allColumns.getJSONObject(i);
			Row oldRow = customColumns.getRow("O365MonitorProfileCustomColumns",new Criteria(Column.getColumn("O365MonitorProfileCustomColumns", "COLUMN_ID"), column.get("COLUMN_ID"),0));
			if(oldRow != null) {
				oldRow.set("IS_VISIBLE",column.get("IS_VISIBLE"));
				oldRow.set("COLUMN_INDEX",Long.valueOf(column.getLong("COLUMN_INDEX")));
				customColumns.updateRow(oldRow);
			}else {
				Row newRow = new Row("O365MonitorProfileCustomColumns");
				newRow.set("MONITOR_REPORT_PROFILE_ID",reportProfileId);
				newRow.set("USER_ID",userId);
				newRow.set("COLUMN_ID",Long.valueOf(column.getLong("COLUMN_ID")));
				newRow.set("IS_VISIBLE",column.get("IS_VISIBLE"));
				newRow.set("COLUMN_INDEX",Long.valueOf(column.getLong("COLUMN_INDEX")));
				customColumns.addRow(newRow);
			}
		}
		CommonUtil.getPersistence().update(customColumns);
	}
	
	/**
	 * Deletes the user's saved columns for the report profile, so getProfileColumnDetails falls
	 * back to the profile's own order and visibility.
	 */
	public static void resetcustomizeColumns(JSONObject columnDetails) throws Exception {
		Long userId = columnDetails.getLong("USER_ID");
		Criteria criteria = new Criteria(Column.getColumn("O365MonitorProfileCustomColumns", "MONITOR_REPORT_PROFILE_ID"),Long.valueOf(columnDetails.getLong("MONITOR_REPORT_PROFILE_ID")),0);
		criteria = criteria.and(new Criteria(Column.getColumn("O365MonitorProfileCustomColumns", "USER_ID"),userId,0));
		CommonUtil.getPersistence().delete(criteria);
	}
	
	/**
	 * Returns the newest entry of an event, by LAST_UPDATED_TIME, as column/value pairs with times
	 * as UTC-suffixed text. An unknown event gives an empty object.
	 */
	public static JSONObject getMessageByEventId(String eventId) throws Exception {
		JSONObject incidentDetails = new JSONObject();
		DataObject dObj = CommonUtil.getPersistence().get("O365ServiceIncidents",new Criteria(Column.getColumn("O365ServiceIncidents","EVENT_ID"),eventId,0));
		if(!dObj.isEmpty()) {
			dObj.sortRows("O365ServiceIncidents", new SortColumn[] {new SortColumn(Column.getColumn("O365ServiceIncidents","LAST_UPDATED_TIME"),false)});
			Iterator it = dObj.getRows("O365ServiceIncidents");
			// The column list comes from an empty row of the table, so every defined column is
			// visited. org.json drops keys put with null, so null non-time values are left out.
			List<String> columns = new Row("O365ServiceIncidents").getColumns();
			Row r = (Row) it.next();
			for (String column : columns) {
				if(column.equalsIgnoreCase("START_TIME") || column.equalsIgnoreCase("END_TIME") || column.equalsIgnoreCase("LAST_UPDATED_TIME")) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					incidentDetails.put(column, r.get(column) != null?sdf.format(r.get(column))+ " (UTC)":"");
				}
				else {
					incidentDetails.put(column, r.get(column));
				}
			}
		}
		return incidentDetails;
	}
	
	/**
	 * Stores export settings on the report profile row: a new row through addJSONToTable when none
	 * exists, otherwise an update. Returns true when the helper reports success.
	 */
	public static Boolean setExportSettings(Long reportProfileId, JSONObject settings) throws Exception {
		settings.put("MONITOR_REPORT_PROFILE_ID", reportProfileId);
		Criteria crit = new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), reportProfileId, 0);
		DataObject dO = CommonUtil.getPersistence().get("O365MonitorReportProfiles", crit);
		Boolean result = false;
		if(dO.isEmpty()) {
			if (CommonUtil.addJSONToTable("O365MonitorReportProfiles", "REPORT_PROFILE_ID", settings) != null) {
				result = true;
			}
		}
		else if(CommonUtil.updateRow("O365MonitorReportProfiles", crit, settings)) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Turns monitoring off for every account. Scheduled tasks joined to a tenant configuration get
	 * the disabled admin status, every tenant row gets ENABLED false, and the module's schedulers
	 * are disabled.
	 */
	public static void disableMonitoring() throws Exception {
		UpdateQuery updateQuery = new UpdateQueryImpl("Scheduled_Task");
		updateQuery.addJoin(new Join("Scheduled_Task", "O365MonitorTenantConfiguration", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 2));
		updateQuery.setUpdateColumn("ADMIN_STATUS", SchedulerUtil.ADMIN_STATUS_DISABLE);
		CommonUtil.getPersistence().update(updateQuery);
		UpdateQuery updateTenant = new UpdateQueryImpl("O365MonitorTenantConfiguration");
		updateTenant.setUpdateColumn("ENABLED", false);
		CommonUtil.getPersistence().update(updateTenant);
		ScheduleHandler.disableSchedulers(ScheduleConstants.Module.MONITOR);
	}

    /**
     * Lists one page of parameters that can be picked for a report profile of O365_SERVICE and
     * MONITOR_REPORT_TYPE. The %domain% in each PARAMETER_VALUE is replaced by the tenant prefix
     * for display.
     */
    public static JSONObject getMonitorComponents(JSONObject compDetails,ArrayList delegatedMonitorProfiles)throws Exception {
        HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
        String o365Service = compDetails.getString("O365_SERVICE");
        Long paramType = Long.parseLong(compDetails.getString("MONITOR_REPORT_TYPE"));
        // NAVIGATION arrives as JSON text and is parsed. Without it, the defaults of 25 rows on
        // page 1 apply.
        JSONObject navigationDetails = compDetails.has("NAVIGATION") ? new JSONObject(compDetails.getString("NAVIGATION").toString()) : new JSONObject();
        JSONObject componentDetails = new JSONObject();
        JSONObject accDetails = Office365Handler.getAccountDetails(compDetails.getLong("O365_ACCOUNT_ID"));
        Connection connection = null;
        RelationalAPI relationalAPI = null;
        SelectQuery query = null;
        if(!compDetails.getString("O365_SERVICE").equalsIgnoreCase("ALL_SERVICE_HEALTH")){
            query = new SelectQueryImpl(Table.getTable("O365MonitorProfileDetails"));
            query.addJoin(new Join("O365MonitorProfileDetails", "O365MonitorProfileVsParameters", new String[]{"MONITOR_PROFILE_ID"}, new String[]{"MONITOR_PROFILE_ID"}, 1));
            query.addJoin(new Join("O365MonitorProfileVsParameters", "O365MonitorParameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, 1));
            query.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_ID"));
        }else{
            query = new SelectQueryImpl(Table.getTable("O365MonitorParameters"));
            query.addJoin(new Join("O365MonitorParameters", "O365MonitorProfileVsParameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, 1));
        }
        query.addSelectColumn(Column.getColumn("O365MonitorProfileVsParameters", "MONITOR_PROFILE_PARAM_ID"));
        query.addSelectColumn(Column.getColumn("O365MonitorParameters", "PARAMETER_VALUE"));
        query.addSelectColumn(Column.getColumn("O365MonitorParameters", "PORT"));
        // ALL_SERVICE_HEALTH matches PARAMETER_TYPE against ENDPOINT_PROFILE's value instead of
        // the requested type, and reads parameters without the profile details join.
        Criteria crit = new Criteria(Column.getColumn("O365MonitorParameters", "PARAMETER_TYPE"), compDetails.getString("O365_SERVICE").equalsIgnoreCase("ALL_SERVICE_HEALTH") ? ENDPOINT_PROFILE : paramType, 0);
        if(paramType == MonitoringDataHandler.ENDPOINT_PARAMS){
            crit = crit.or(Column.getColumn("O365MonitorParameters", "PARAMETER_TYPE"), MonitoringDataHandler.ENDPOINT_URI_PARAMS, 0);
        }
        // For delegated users, both the profile and the parameter must be among those granted for
        // the account.
        if(delegatedMonitorProfiles != null){
            crit =  crit.and(Column.getColumn("O365MonitorProfileVsParameters", "MONITOR_PROFILE_ID"), delegatedMonitorProfiles.toArray(), 8);
            crit =  crit.and(Column.getColumn("O365MonitorProfileVsParameters", "PARAMETER_ID"), authObject.getDelegatedMonitorParams(compDetails.getLong("O365_ACCOUNT_ID")).toArray(), 8);
        }
        if(!compDetails.getString("O365_SERVICE").equalsIgnoreCase("ALL_SERVICE_HEALTH")) {
            crit = crit.and(Column.getColumn("O365MonitorProfileDetails", "O365_SERVICE"), o365Service, 0);
        }
        if(compDetails.has("COMPONENT_SEARCH")) {
            Criteria searchCrit = null;
            JSONObject searchValue = compDetails.getJSONObject("COMPONENT_SEARCH");
            String value = searchValue.getString("PARAMETER_VALUE");
            if(StringUtils.isNotBlank(value)) {
                // Stored values hold a %domain% placeholder for the tenant prefix, so match the search against it
                if(accDetails.getString("O365_ACCOUNT").split("\\.")[0].contains(value) && StringUtils.isNotBlank(value)){
                    // Example: with tenant prefix abc, searching ab becomes %domain% in both
                    // forms, since ab has no dot or dash. A search outside the prefix is matched
                    // as typed.
                    String[] param = value.split("\\.");
                    searchCrit = new Criteria(Column.getColumn("O365MonitorParameters", "PARAMETER_VALUE"), value.replace(param[0],"%domain%"), 12,false);
                    param = value.split("-");
                    searchCrit = searchCrit.or(new Criteria(Column.getColumn("O365MonitorParameters", "PARAMETER_VALUE"), value.replace(param[0],"%domain%"), 12,false));
                }else{
                    searchCrit = new Criteria(Column.getColumn("O365MonitorParameters", "PARAMETER_VALUE"), value , 12,false);
                }
                crit = crit.and(searchCrit);
            }
        }
        query.setCriteria(crit);
        query.addSortColumn(new SortColumn(Column.getColumn("O365MonitorParameters", "PARAMETER_VALUE"), true));
        // The count runs outside the try, so a failing count is thrown to the caller, while
        // failures after it return a partly filled result.
        int startCount = 0;
        int endCount = 0;
        int recPerPage = navigationDetails.optInt("RECORDS_PER_PAGE", 25);
        int pageNav = navigationDetails.optInt("PAGE_NAVIGATION", 1);
        int totalUsers = DBUtil.getQueryResultCount(query);
        int maxPageNav = totalUsers/recPerPage;
        if (pageNav == -1 || pageNav > maxPageNav) {
            pageNav = ((totalUsers % recPerPage) == 0) ? maxPageNav : maxPageNav + 1;
        }
        startCount = 1+(recPerPage*pageNav)-recPerPage;
        if(pageNav <= 0){
            pageNav=1;
            startCount = 0;
        }
        query.setRange(new Range(startCount, recPerPage));
        DataSet ds = null;
        try {
            relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query, connection);
            JSONArray components = new JSONArray();
            while (ds.next()) {
                JSONObject component = new JSONObject();
                component.put("SERVER_VALUE", ds.getValue("MONITOR_PROFILE_PARAM_ID"));
                // Placeholder replacement uses the text before the first dot of the account name.
                component.put("PARAMETER_VALUE", ds.getAsString("PARAMETER_VALUE").replace("%domain%", accDetails.getString("O365_ACCOUNT").split("\\.")[0]));
                component.put("PORT", ds.getValue("PORT"));
                components.put(component);
                endCount++;
            }
            JSONObject navigation = new JSONObject();
            navigation.put("START_COUNT", startCount);
            navigation.put("END_COUNT", (recPerPage * pageNav) - recPerPage + endCount);
            navigation.put("TOTAL_COUNT", totalUsers);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);
            componentDetails.put("NAVIGATION", navigation);
            componentDetails.put("DATA_ARRAY", components);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return componentDetails;
        } finally {
            DBUtil.safeClose(connection, ds);
        }
        return componentDetails;
    }

    /**
     * Creates a report profile, or updates one when MONITOR_REPORT_PROFILE_ID is given, together
     * with its alert, polling, parameter and menu rows. It then manages mail templates, writes an
     * added or edited audit entry, and calls removeOldAuthObject for the user.
     */
    public static void saveMonitorProfile(JSONObject profileDetails)throws Exception {
        Long profileType = profileDetails.getString("O365_SERVICE").equalsIgnoreCase("ALL_SERVICE_HEALTH") ? ALL_SERVICE : profileDetails.getLong("MONITOR_PROFILE_TYPE");
        DataObject dataObject = CommonUtil.getPersistence().get("O365MonitorProfileDetails", (new Criteria(Column.getColumn("O365MonitorProfileDetails", "O365_SERVICE"), profileDetails.getString("O365_SERVICE"), 0)).and(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"), profileType, 0));
        Row profileDetailRow = dataObject.getFirstRow("O365MonitorProfileDetails");
        // For the duplicate check, the name is trimmed and runs of spaces are collapsed within the
        // same account; for example, '  Mail  alerts ' is checked as 'Mail alerts'. When editing,
        // the profile's own id is added to the condition.
        Criteria nameCrit = new Criteria(Column.getColumn("O365MonitorReportProfiles","REPORT_PROFILE_NAME"), profileDetails.getString("REPORT_PROFILE_NAME").trim().replaceAll(" +"," ") , 0, false).and(Column.getColumn("O365MonitorReportProfiles","O365_ACCOUNT_ID"),profileDetails.get("O365_ACCOUNT_ID"),0);
        Boolean isNameChanged = profileDetails.optBoolean("IS_NAME_CHANGED", false);
        if(profileDetails.has("MONITOR_REPORT_PROFILE_ID")){
            nameCrit = nameCrit.and(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), profileDetails.get("MONITOR_REPORT_PROFILE_ID"), 1);
        }
        DataObject dataObj = CommonUtil.getPersistence().get("O365MonitorReportProfiles", nameCrit);
        // A match always blocks a new profile, and blocks an edit only when IS_NAME_CHANGED is
        // true.
        if(!dataObj.isEmpty() && (!profileDetails.has("MONITOR_REPORT_PROFILE_ID") || isNameChanged)) {
            throw new Exception("Profile Name Already Exists");
        }
        DataObject dObj = CommonUtil.getPersistence().constructDataObject();
        Row profileRow = new Row("O365MonitorReportProfiles");
        if(profileDetails.has("MONITOR_REPORT_PROFILE_ID")) {
            profileRow.set("MONITOR_REPORT_PROFILE_ID", profileDetails.getLong("MONITOR_REPORT_PROFILE_ID"));
        }
        profileRow.set("MONITOR_PROFILE_ID", profileDetailRow.get("MONITOR_PROFILE_ID"));
        profileRow.set("REPORT_PROFILE_NAME", profileDetails.getString("REPORT_PROFILE_NAME"));
        profileRow.set("ENABLED", true);
        profileRow.set("MONITOR_REPORT_TYPE", profileDetailRow.get("MONITOR_PROFILE_TYPE"));
        Long userId = profileDetails.getLong("USER_ID");
        Date tN = new Date();
        Timestamp timeNow = new Timestamp(tN.getTime());
        profileRow.set("CREATED_BY", userId);
        profileRow.set("MODIFIED_BY", userId);
        profileRow.set("CREATED_TIME", timeNow);
        profileRow.set("MODIFIED_TIME", timeNow);
        profileRow.set("O365_ACCOUNT_ID", profileDetails.get("O365_ACCOUNT_ID"));
        profileRow.set("ALERT_MESSAGE", profileDetails.get("ALERT_MESSAGE"));
        dObj.addRow(profileRow);
        Object reportProfileId = profileRow.get("MONITOR_REPORT_PROFILE_ID");
        // Alert settings are written only when ALERT_ENABLED is present. A false value stores just
        // ALERT_ENABLED false.
        if(profileDetails.has("ALERT_ENABLED")) {
            Row notifyRow = new Row("O365MonitorProfileAlertSettings");
            notifyRow.set("MONITOR_REPORT_PROFILE_ID", reportProfileId);
            if (profileDetails.optBoolean("ALERT_ENABLED")) {
                notifyRow.set("ALERT_ENABLED", profileDetails.getBoolean("ALERT_ENABLED"));
                notifyRow.set("NOTIFY_ON", profileDetails.getLong("NOTIFY_ON"));
                notifyRow.set("NOTIFY_FOR", profileDetails.getLong("NOTIFY_FOR"));
                notifyRow.set("INCLUDE_EVENT_DETAILS", profileDetails.getBoolean("INCLUDE_EVENT_DETAILS"));
            }else{
                notifyRow.set("ALERT_ENABLED",false);
            }
            dObj.addRow(notifyRow);
        }
        // Polling thresholds are saved only for advanced configuration, and all six values must be
        // present.
        if(profileDetails.optBoolean("IS_ADVANCE_CONFIG")){
            Row pollRow = new Row("O365MonitorProfilePollingSettings");
            pollRow.set("MONITOR_REPORT_PROFILE_ID", reportProfileId);
            pollRow.set("INCIDENT_THRESHOLD_GT", profileDetails.getLong("INCIDENT_THRESHOLD_GT"));
            pollRow.set("ADVISORY_THRESHOLD_GT", profileDetails.getLong("ADVISORY_THRESHOLD_GT"));
            pollRow.set("HEALTHY_THRESHOLD_LT", profileDetails.getLong("HEALTHY_THRESHOLD_LT"));
            pollRow.set("UP_TO_DOWN_FREQUENCY", profileDetails.getLong("UP_TO_DOWN_FREQUENCY"));
            pollRow.set("DOWN_TO_UP_FREQUENCY", profileDetails.getLong("DOWN_TO_UP_FREQUENCY"));
            pollRow.set("POLLING_TIMEOUT", profileDetails.getLong("POLLING_TIMEOUT"));
            dObj.addRow(pollRow);
        }
        JSONArray components = profileDetails.getJSONArray("SELECTED_COMPONENTS");
        for (int i = 0; i < components.length(); i++) {
            Row reportVsParams = new Row("O365MonitorReportProfileVsParameters");
            reportVsParams.set("MONITOR_REPORT_PROFILE_ID", reportProfileId);
            reportVsParams.set("MONITOR_PROFILE_PARAM_ID", components.getLong(i));
            dObj.addRow(reportVsParams);
        }
        // Existing profiles reload and update their menu row; new ones get a fresh row.
        Row lhsRow = createMonitoringLHSRow(null,profileRow,profileDetailRow.get("CATEGORY_GROUP").toString(),profileDetails.has("MONITOR_REPORT_PROFILE_ID"));
        dObj.addRow(lhsRow);
        // Edits go through updateReportProfile, which writes only the differences from what is
        // stored.
        if(profileDetails.has("MONITOR_REPORT_PROFILE_ID")) {
            updateReportProfile(dObj, profileDetails.getLong("MONITOR_REPORT_PROFILE_ID"));
        } else {
            CommonUtil.getPersistence().add(dObj);
        }
        Long monitorReportProfileId = null;
        if (profileDetails.has("MONITOR_REPORT_PROFILE_ID")) {
            monitorReportProfileId = profileDetails.getLong("MONITOR_REPORT_PROFILE_ID");
        } else {
            // A new profile's id is found again by its exact name and account after the add.
            monitorReportProfileId = (Long) CommonUtil.getPersistence().get("O365MonitorReportProfiles", new Criteria(Column.getColumn("O365MonitorReportProfiles", "REPORT_PROFILE_NAME"), profileDetails.get("REPORT_PROFILE_NAME"), 0).and(Column.getColumn("O365MonitorReportProfiles", "O365_ACCOUNT_ID"), profileDetails.get("O365_ACCOUNT_ID"), 0)).getFirstRow("O365MonitorReportProfiles").get("MONITOR_REPORT_PROFILE_ID");
        }
        if (profileDetails.optBoolean("ALERT_ENABLED")) {
            NotificationTemplateHandler.manageConfiguredTemplates("MONITORING", monitorReportProfileId, profileDetails.getJSONArray("MAIL_TEMPLATES"));
        } else {
            NotificationTemplateHandler.manageConfiguredTemplates("MONITORING", monitorReportProfileId, null);
        }
        JSONObject activity = new JSONObject();
        activity.put("TARGET", profileDetails.get("REPORT_PROFILE_NAME"));
        activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_MONITORING);
        activity.put("ACTIVITY_TYPE_ID", profileDetails.has("MONITOR_REPORT_PROFILE_ID") ? HDTAuditHandler.EDITED : HDTAuditHandler.ADDED);
        activity.put("STATUS", "o365.delegation.hdt_audit.success");
        activity.put("O365_ACCOUNT_NAME", Office365Handler.getAccountDetails(profileDetails.getLong("O365_ACCOUNT_ID")).get("O365_ACCOUNT"));
        HDTAuditHandler.updateHDDAudit(activity,false);
        HDTAuthObject.removeOldAuthObject(profileDetails.getLong("USER_ID"));
    }

    /**
     * Loads the stored profile with its parameter links, alert, polling and menu rows, diffs them
     * against newDO and writes the result. CREATED_TIME and CREATED_BY of the stored row are kept.
     */
    public static void updateReportProfile(DataObject newDO,Long reportProfileId)throws Exception {
        Criteria crit = new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), reportProfileId, 0);
        List<String> tableList = new ArrayList<>();
        tableList.add("O365MonitorReportProfiles");
        tableList.add("O365MonitorReportProfileVsParameters");
        tableList.add("O365MonitorProfileAlertSettings");
        tableList.add("O365MonitorProfilePollingSettings");
        tableList.add("O365MonitorLHSPanelMenus");
        List<String> optionalTables = new ArrayList<>();
        optionalTables.add("O365MonitorProfileAlertSettings");
        optionalTables.add("O365MonitorProfilePollingSettings");
        optionalTables.add("O365MonitorReportProfileVsParameters");
        // The alert, polling and parameter tables are optional, so a profile without such rows
        // still loads.
        DataObject oldDO = CommonUtil.getPersistence().get(tableList, optionalTables, crit);
        DataObject diffDO = oldDO.diff(newDO);
        // Keep the original creation details on the updated profile row
        if (diffDO.size("O365MonitorReportProfiles") > 0) {
            Row monitorReportO = oldDO.getFirstRow("O365MonitorReportProfiles");
            Row monitorReportN = diffDO.getFirstRow("O365MonitorReportProfiles");
            monitorReportN.set("CREATED_TIME", monitorReportO.get("CREATED_TIME"));
            monitorReportN.set("CREATED_BY", monitorReportO.get("CREATED_BY"));
            diffDO.updateRow(monitorReportN);
        }
        CommonUtil.getPersistence().update(diffDO);
    }

    /**
     * Collects one report profile for the edit form: all profile columns plus category, service,
     * alert and polling settings. It also adds SELECTED_COMPONENTS with tenant-resolved parameter
     * values, a comma-joined localized SELECTED_COMPONENTS_VALUE and MAIL_TEMPLATES. Errors are
     * logged and the keys filled so far are returned.
     */
    public static JSONObject getReportProfileDetails(Long reportProfileId) throws Exception
    {
        
        JSONObject reportDetails = new JSONObject();
        Connection con = null;
        DataSet ds = null;
        
        try
        {
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();

            final RelationalAPI relationalAPI = RelationalAPI.getInstance();
            
            // get report details from O365MonitorReportProfiles table
            SelectQuery sq = new SelectQueryImpl(Table
                    .getTable("O365MonitorReportProfiles"));
            
            // relation with O365MonitorProfileDetails
            Join reportVsProfile = new Join("O365MonitorReportProfiles",
                                            "O365MonitorProfileDetails",
                                            new String[] { "MONITOR_PROFILE_ID" },
                                            new String[] { "MONITOR_PROFILE_ID" },
                                            1);
            
            // relation with O365MonitorProfileAlertSettings
            Join reportVsAlert = new Join("O365MonitorReportProfiles",
                                          "O365MonitorProfileAlertSettings",
                                          new String[] { "MONITOR_REPORT_PROFILE_ID" },
                                          new String[] { "MONITOR_REPORT_PROFILE_ID" },
                                          1);
            
            // relation with O365MonitorProfilePollingSettings
            Join reportVsPolling = new Join("O365MonitorReportProfiles",
                                            "O365MonitorProfilePollingSettings",
                                            new String[] {
                                                    "MONITOR_REPORT_PROFILE_ID" },
                                            new String[] {
                                                    "MONITOR_REPORT_PROFILE_ID" },
                                            1);

            sq.addJoin(reportVsProfile);
            sq.addJoin(reportVsAlert);
            sq.addJoin(reportVsPolling);
            
            // add column for report profile table
            sq.addSelectColumn(Column.getColumn("O365MonitorReportProfiles", "*"));
            
            // add column for profile details
            sq.addSelectColumn(Column
                    .getColumn("O365MonitorProfileDetails", "CATEGORY"));
            sq.addSelectColumn(Column
                    .getColumn("O365MonitorProfileDetails", "O365_SERVICE"));
            
            // add specific columns from alert profile settings
            String[] columnList = { "ALERT_ENABLED", "MAIL_ID", "MAIL_SUBJECT", "MAIL_BODY",
                    "MAIL_PRIORITY", "NOTIFY_ON", "NOTIFY_FOR", "INCLUDE_EVENT_DETAILS" };

            sq.addSelectColumns(DBUtil
                    .getSelectColumnList("O365MonitorProfileAlertSettings",
                                         columnList));
            
            // add specific columns from polling settings
            columnList = new String[] { "INCIDENT_THRESHOLD_GT", "ADVISORY_THRESHOLD_GT",
                    "HEALTHY_THRESHOLD_LT", "UP_TO_DOWN_FREQUENCY", "DOWN_TO_UP_FREQUENCY",
                    "POLLING_TIMEOUT" };

            sq.addSelectColumns(
                                DBUtil.getSelectColumnList(
                                                           "O365MonitorProfilePollingSettings",
                                                           columnList));
            
            // add criteria report profile id
            sq.setCriteria(new Criteria(Column
                    .getColumn("O365MonitorReportProfiles",
                               "MONITOR_REPORT_PROFILE_ID"),
                    reportProfileId, 0));
            
            // get connection and Data
            con = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(sq, con);
            
            // Data to  JSON
            int columnCount = ds.getColumnCount();
            // Values are copied by column name. If the joins return several rows, the last row's
            // values remain.
            while (ds.next())
            {

                for (int i = 1; i <= columnCount; i++)
                {
                    reportDetails.put(ds.getColumnName(i), ds.getValue(i));
                }

            }
            DBUtil.safeClose(ds);
            
            // get account & domain details
            JSONObject accDetails = Office365Handler.getAccountDetails(
                                                                       reportDetails
                                                                               .getLong("O365_ACCOUNT_ID"));
            
            // sq for get SELECTED_COMPONENTS
            SelectQuery componentsQuery = new SelectQueryImpl(
                    Table.getTable("O365MonitorReportProfileVsParameters"));
            
            // relation with params on profile
            componentsQuery.addJoin(new Join("O365MonitorReportProfileVsParameters",
                    "O365MonitorProfileVsParameters",
                    new String[] { "MONITOR_PROFILE_PARAM_ID" },
                    new String[] { "MONITOR_PROFILE_PARAM_ID" },
                    1));
            
            // relation with  params for name
            componentsQuery.addJoin(new Join("O365MonitorProfileVsParameters",
                    "O365MonitorParameters",
                    new String[] { "PARAMETER_ID" },
                    new String[] { "PARAMETER_ID" },
                    1));

            componentsQuery.addSelectColumn(Column
                    .getColumn("O365MonitorReportProfileVsParameters", "*"));
            componentsQuery.addSelectColumn(
                                            Column.getColumn("O365MonitorParameters",
                                                             "PARAMETER_VALUE"));
            componentsQuery
                    .addSelectColumn(Column.getColumn("O365MonitorParameters", "PORT"));
            
            // add criteria report profile id
            componentsQuery.setCriteria(new Criteria(Column
                    .getColumn("O365MonitorReportProfileVsParameters",
                               "MONITOR_REPORT_PROFILE_ID"),
                    reportProfileId, 0));
            
            ds = relationalAPI.executeQuery(componentsQuery, con);
            
            // Data to JSONArray
            JSONArray params = new JSONArray();
            String components = "";
            // Only profiles that are not all-service list their linked parameters. For the
            // all-service type, the loop stops at the first row.
            while (ds.next())
            {
                if (reportDetails
                        .getLong("MONITOR_REPORT_TYPE") != ALL_SERVICE_PROFILE)
                {
                    
                    JSONObject data = new JSONObject();
                    
                    data.put("SERVER_VALUE", ds.getValue("MONITOR_PROFILE_PARAM_ID"));
                    data.put("PORT", ds.getValue("PORT"));
                    String paramValue = ds
                            .getAsString("PARAMETER_VALUE")
                            .replace("%domain%",
                                     accDetails.getString("O365_ACCOUNT")
                                             .split("\\.")[0]);
                    data.put("PARAMETER_VALUE", paramValue);
                    params.put(data);
                    
                    components += rb.getString(paramValue) + ",";
                }
                else
                {
                    break;
                }

            }

            reportDetails.put("SELECTED_COMPONENTS", params);

            DataObject dObj = CommonUtil.getPersistence().get("O365MonitorParameters",
                                                              new Criteria(
                                                                           Column
                                                                                   .getColumn(
                                                                                              "O365MonitorParameters",
                                                                                              "PARAMETER_TYPE"),
                                                                           FEATURE_PARAMETER,
                                                                           0));
            Iterator parameters = dObj.getRows("O365MonitorParameters");
            // The all-service profile instead names every feature parameter, joined with commas
            // and no trailing one. Other types leave this loop at once.
            while (parameters.hasNext())
            {
                if (reportDetails.getLong("MONITOR_REPORT_TYPE") == ALL_SERVICE_PROFILE)
                {
                    Row param = (Row) parameters.next();
                    components += rb.getString(param.get("PARAMETER_VALUE")
                            .toString());

                    if (parameters.hasNext())
                    {
                        components += ",";
                    }

                }
                else
                {
                    break;
                }

            }

            reportDetails.put("SELECTED_COMPONENTS_VALUE", components);

            
            reportDetails.put("MAIL_TEMPLATES", NotificationTemplateHandler
                    .getOnlyTemplateProperties("MONITORING",
                                               reportProfileId));
            
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        finally
        {
            DBUtil.safeClose(con, ds);
        }
        return reportDetails;

    }

    /**
     * Returns the non-hidden columns of the monitor profile for O365_SERVICE and
     * MONITOR_PROFILE_TYPE as value/label pairs: the column name and its localized display name.
     */
    public static JSONArray getMonitorProfileMacros(JSONObject profileDetails) throws Exception
    {
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();

        DataObject dataObject = CommonUtil.getPersistence().get(
                                                                "O365MonitorProfileDetails",
                                                                new Criteria(
                                                                             Column
                                                                                     .getColumn(
                                                                                                "O365MonitorProfileDetails",
                                                                                                "O365_SERVICE"),
                                                                             profileDetails
                                                                                     .getString("O365_SERVICE"),
                                                                             0)
                                                                                                  .and(
                                                                                                    Column
                                                                                                            .getColumn(
                                                                                                                    "O365MonitorProfileDetails",
                                                                                                                    "MONITOR_PROFILE_TYPE"),
                                                                                                    profileDetails
                                                                                                            .getLong("MONITOR_PROFILE_TYPE"),
                                                                                                    0));

        Row profileRow = dataObject.getFirstRow("O365MonitorProfileDetails");

        JSONArray macros = new JSONArray();

        List<String> tables = new ArrayList<>();
        tables.add("O365MonitorProfileVsColumns");
        tables.add("O365MonitorProfileColumnDetails");

        Criteria c = new Criteria(
                Column.getColumn("O365MonitorProfileVsColumns",
                                 "MONITOR_PROFILE_ID"),
                profileRow.get("MONITOR_PROFILE_ID"), 0).and(
                                                             Column.getColumn("O365MonitorProfileVsColumns",
                                                                              "IS_HIDDEN"),
                                                             false,
                                                             0);

        DataObject dObj = CommonUtil.getPersistence().get(tables, c);

        if (!dObj.isEmpty())
        {
            Iterator<Row> it = dObj.getRows("O365MonitorProfileColumnDetails");

            while (it.hasNext())
            {
                JSONObject macro = new JSONObject();
                Row r = it.next();
                macro.put("SERVER_VALUE", r.get("COLUMN_NAME"));
                macro.put("CLIENT_VALUE",
                          rb.getString((String) r.get("COLUMN_DISPLAY_NAME")));

                macros.put(macro);
            }
        }

        return macros;
    }

    /**
     * Returns all non-hidden columns of feature and endpoint profiles, grouped under a localized
     * header per type. Grouping by type, name and display name lists a column shared by several
     * profiles once per type. Errors are logged and whatever was built is returned.
     */
    public static JSONArray getMonitorProfileMacros()
    {
        JSONArray macros = new JSONArray();
        Connection connection = null;
        DataSet dataSet = null;

        try
        {
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            SelectQuery query = new SelectQueryImpl(
                    Table.getTable("O365MonitorProfileColumnDetails"));

            query.addJoin(new Join("O365MonitorProfileColumnDetails",
                    "O365MonitorProfileVsColumns",
                    new String[] { "COLUMN_ID" },
                    new String[] { "COLUMN_ID" }, 1));

            query.addJoin(new Join("O365MonitorProfileVsColumns",
                    "O365MonitorProfileDetails",
                    new String[] { "MONITOR_PROFILE_ID" },
                    new String[] { "MONITOR_PROFILE_ID" }, 1));

            query.addSelectColumn(Column.getColumn("O365MonitorProfileColumnDetails",
                    "COLUMN_NAME"));
            query.addSelectColumn(
                                  Column.getColumn("O365MonitorProfileColumnDetails",
                                                   "COLUMN_DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn("O365MonitorProfileDetails",
                    "MONITOR_PROFILE_TYPE"));

            query.addGroupByColumn(Column.getColumn("O365MonitorProfileDetails",
                    "MONITOR_PROFILE_TYPE"));
            query.addGroupByColumn(Column.getColumn("O365MonitorProfileColumnDetails",
                    "COLUMN_NAME"));
            query.addGroupByColumn(Column.getColumn("O365MonitorProfileColumnDetails",
                    "COLUMN_DISPLAY_NAME"));

            query.setCriteria(new Criteria(
                    Column.getColumn("O365MonitorProfileVsColumns",
                                     "IS_HIDDEN"),
                    false, 0)
                            .and(new Criteria(
                                              Column.getColumn(
                                                               "O365MonitorProfileDetails",
                                                               "MONITOR_PROFILE_TYPE"),
                                              new int[] { 0, 1 },
                                              8)));

            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);

            String headerValue = null;

            JSONObject macroHeaderMap = new JSONObject();

            while (dataSet.next())
            {

                headerValue = null;

                // Type 0 is listed under the features header and type 1 under endpoints; the
                // criteria already limit rows to these two.
                switch (Integer
                        .parseInt(dataSet.getAsString("MONITOR_PROFILE_TYPE")))
                {

                    case 0:
                    {
                        headerValue = "o365.lhs_menus.monitoring.features";
                        break;
                    }

                    case 1:
                    {
                        headerValue = "o365.lhs_menus.monitoring.endpoints";
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                if (headerValue != null)
                {

                    if (!macroHeaderMap.has(headerValue))
                    {
                        macroHeaderMap.put(headerValue, new JSONArray());
                    }

                    JSONObject macro = new JSONObject();
                    macro.put("CLIENT_VALUE",
                              rb.getString(dataSet.getAsString("COLUMN_DISPLAY_NAME")));
                    macro.put("SERVER_VALUE",
                              dataSet.getValue("COLUMN_NAME"));
                    macroHeaderMap.getJSONArray(headerValue).put(macro);
                }

            }

            Iterator keys = macroHeaderMap.keys();

            while (keys.hasNext())
            {
                String key = (String) keys.next();
                macros.put(new JSONObject().put("MACRO_HEADER", rb.getString(key))
                        .put("CHILD_MACROS", macroHeaderMap.get(key)));
            }

        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while fetching Macros", e);
        }
        finally
        {
            DBUtil.safeClose(connection, dataSet);
        }

        return macros;
    }

    /**
     * Returns the id of the account's report profile of type ALL_SERVICE_PROFILE. Any exception,
     * including one from an account that has no such profile, is logged and gives null.
     */
    public static Long getProfileIdByName(String profileName, Long accId)
    {
        Long profileId = null;

        try
        {
            DataObject dataObj = CommonUtil.getPersistence().get(
                                                                 "O365MonitorReportProfiles",
                                                                 new Criteria(
                                                                              Column
                                                                                      .getColumn(
                                                                                                 "O365MonitorReportProfiles",
                                                                                                 "MONITOR_REPORT_TYPE"),
                                                                              ALL_SERVICE_PROFILE,
                                                                              0)
                                                                                                   .and(
                                                                                                     Column
                                                                                                             .getColumn(
                                                                                                                        "O365MonitorReportProfiles",
                                                                                                                        "O365_ACCOUNT_ID"),
                                                                                                     accId,
                                                                                                     0));

            Row profileRow = dataObj.getFirstRow("O365MonitorReportProfiles");

            profileId = (Long) profileRow.get("MONITOR_REPORT_PROFILE_ID");
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
        }

        return profileId;
    }
}
