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

public class MonitorHandler {
   public static final Integer ENDPOINT_PROFILE = 1;
   public static final Integer SERVICE_PROFILE = 0;
   public static final Integer ALL_SERVICE_PROFILE = -1;
   public static final Integer HEALTH_OVERVIEW = 2;
   public static final Integer FEATURE_HEALTH_STATUS = 5;
   public static final Integer ENDPOINTS_HEALTH_STATUS = 6;
   public static final Integer FEATURE_PERFORMANCE = 7;
   public static final Integer ENDPOINTS_PERFORMANCE = 8;
   public static final Integer ALL_SERVICE_HEALTH = -1;
   public static final Long FEATURE_PARAMETER = 1L;
   public static final Long FINAL_OCCURRENCE = 2L;
   public static final Long ALL_SERVICE = -1L;
   public static final Long HEALTHY = -1L;
   public static final Long ADVISORY = 0L;
   public static final Long INCIDENT = 1L;
   public static Long allServiceProfileId = null;
   private static Logger logger = Logger.getLogger("O365Logger");

   // Resolve the id of the profile that covers all services
   static {
      try {
         allServiceProfileId = (Long) CommonUtil.getPersistenceLite().get("O365MonitorProfileDetails", new Criteria(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"), ALL_SERVICE_PROFILE, 0)).getFirstRow("O365MonitorProfileDetails").get("MONITOR_PROFILE_ID");
      } catch (Exception e) {
         logger.log(Level.INFO, e.getMessage(), e);
      }
   }
   
   public static void getMonitorProfileDetails(JSONObject serviceDetails) throws Exception {
      getMonitorProfileDetails(serviceDetails, HDTAuthHandler.getDefaultADSResourceBundle());
   }

   /**
    * Fills profileDetails with the profile's columns, a 30-day window shifted to the user's
    * offset, the monitoring flag and any license error. Access by any user other than the default
    * admin is audited.
    */
   public static void getMonitorProfileDetails(JSONObject profileDetails, ADSResourceBundle rb) throws Exception {
      Long userId = profileDetails.getLong("USER_ID");
      ArrayList tables = new ArrayList();
      tables.add("O365MonitorReportProfiles");
      tables.add("O365MonitorProfileDetails");
      DataObject profileObj = CommonUtil.getPersistence(new boolean[0]).get(tables, new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"), 0));
      Row r = profileObj.getFirstRow("O365MonitorProfileDetails");
      String[] columns = r.getColumns();
      int columnCount = columns.length;

      int index;
      String column;
      for(index = 0; index < columnCount; ++index) {
         column = columns[index];
         // These columns hold resource-bundle keys and are localized before being returned.
         if (column.equalsIgnoreCase("DISPLAY_NAME") || column.equalsIgnoreCase("CATEGORY_DISPLAY_NAME") || column.equalsIgnoreCase("SERVICE_DISPLAY_NAME")) {
            profileDetails.put(column, rb.getString(r.get(column).toString()));
         } else {
            profileDetails.put(column, r.get(column));
         }
      }

      // Report-profile columns are copied after the profile-details columns, so on any shared name
      // the report-profile value wins.
      r = profileObj.getFirstRow("O365MonitorReportProfiles");
      columns = r.getColumns();
      columnCount = columns.length;

      for(index = 0; index < columnCount; ++index) {
         column = columns[index];
         profileDetails.put(column, r.get(column));
      }

      Long startTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30L);
      Long endTime = System.currentTimeMillis();
      int offsetMinutes = TimeZoneHandler.getOffsetInMintes(userId);
      profileDetails.put("END_DATE", endTime + ((long)offsetMinutes * 60L * 1000L));
      profileDetails.put("START_DATE", startTime + (long)offsetMinutes * 60L * 1000L);
      Row confRow = CommonUtil.getPersistence(new boolean[0]).get("O365MonitorTenantConfiguration", new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "O365_ACCOUNT_ID"), profileDetails.getLong("O365_ACCOUNT_ID"), 0)).getFirstRow("O365MonitorTenantConfiguration");
      profileDetails.put("MONITORING_ENABLED", confRow.get("ENABLED"));
      LicenseManager.getInstance();
      JSONObject errorObject = LicenseManager.getErrorObject("MONITORING", "PROFESSIONAL", profileDetails.getString("CATEGORY"));
      // A license error disables the profile and adds the message, with the license name as its
      // argument, plus promotion details.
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

      if (!HDTAuthHandler.getAuthObject().isDefaultAdmin) {
         JSONObject activity = new JSONObject();
         // r is still the report-profile row from the second copy loop.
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
    * Builds the report query from profileDetails. For a normal view it adds one page of formatted
    * rows, navigation, severity percentages and the default period. The connection is always
    * released in the finally block.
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
      // With neither SORT_COLUMN nor DEFAULT_SORT, the first visible column is sorted descending.
      if (!profileDetails.has("SORT_COLUMN") && !profileDetails.has("DEFAULT_SORT")) {
         columnObj = allColumns.getJSONObject(indexMap.getInt(profileDetails.getJSONArray("VISIBLE_COLUMN_LIST").getString(0)));
         sortColumn = new SortColumn(Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"), columnObj.optString("COLUMN_ALIAS", columnObj.getString("COLUMN_NAME"))), profileDetails.optBoolean("SORT_ASCENDING", false));
      } else {
         sortColumnId = profileDetails.has("SORT_COLUMN") ? profileDetails.get("SORT_COLUMN").toString() : profileDetails.get("DEFAULT_SORT").toString();
         columnObj = allColumns.getJSONObject(indexMap.getInt(sortColumnId));
         sortColumn = new SortColumn(Column.getColumn(columnObj.getString("TABLE_NAME"), columnObj.getString("COLUMN_NAME"), columnObj.optString("COLUMN_ALIAS", columnObj.getString("COLUMN_NAME"))), profileDetails.optBoolean("SORT_ASCENDING", false));
         // A default sort is written back as SORT_COLUMN, descending, so the caller sees the sort
         // in effect.
         if (!profileDetails.has("SORT_COLUMN")) {
            profileDetails.put("SORT_COLUMN", sortColumnId);
            profileDetails.put("SORT_ASCENDING", false);
         }
      }

      query.setCriteria(crit);
      // Graph and export requests get only the built query and read no rows here.
      if (profileDetails.has("IS_GRAPH")) {
         profileDetails.put("SELECT_QUERY", query);
      } else {
         // The count query is cloned before select columns, sort and range are added, so the
         // severity grouping later runs on the bare filtered query.
         SelectQuery countQuery = (SelectQuery)query.clone();
         query.addSelectColumns((ArrayList)profileDetails.get("SELECT_COLUMN_LISTS"));
         // The select list has now been attached to the query and is cleared from the JSON, so a
         // repeat call on the same object would add no columns.
         profileDetails.put("SELECT_COLUMN_LISTS", (Object)null);
         query.addSortColumn(sortColumn);
         if (profileDetails.has("IS_EXPORT")) {
            profileDetails.put("SELECT_QUERY", query);
         } else {
            JSONObject navigationDetails = profileDetails.has("NAVIGATION_DETAILS") ? profileDetails.getJSONObject("NAVIGATION_DETAILS") : new JSONObject();

            try {
               int startCount = 0;
               int endCount = 0;
               // Defaults are 25 rows per page and page 1. A page of -1 means the last page.
               int recPerPage = navigationDetails.optInt("RECORDS_PER_PAGE", 25);
               int pageNav = navigationDetails.optInt("PAGE_NAVIGATION", 1);
               int totalUsers = DBUtil.getQueryResultCount(query);
               // recPerPage must not be zero, or this division throws ArithmeticException.
               int maxPageNav = totalUsers / recPerPage;
               // A page of -1 or past the end selects the last page
               if (pageNav == -1 || pageNav > maxPageNav) {
                  // The last page is the ceiling of totalUsers / recPerPage: 50 rows at 25 per
                  // page gives page 2, and 51 rows gives page 3. With zero rows this yields page
                  // 0.
                  pageNav = totalUsers % recPerPage == 0 ? maxPageNav : maxPageNav + 1;
               }

               // The start row is 1-based: page 3 at 25 per page starts at row 51. Page 0, reached
               // only on an empty result, would give -24, so the next check resets it.
               startCount = 1 + recPerPage * pageNav - recPerPage;
               // An empty result or a non-positive page number becomes page 1 with start count 0,
               // which the navigation block reports as-is.
               if (pageNav <= 0) {
                  pageNav = 1;
                  startCount = 0;
               }

               query.setRange(new Range(startCount, recPerPage));
               connection = relationalAPI.getConnection();
               dataSet = relationalAPI.executeQuery(query, connection);
               JSONArray selectedColumns = profileDetails.getJSONArray("SELECTED_COLUMNS");
               JSONArray dataRow = new JSONArray();
               SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());

               while(dataSet.next()) {
                  JSONArray rowObj = new JSONArray();

                  for(int i = 0; i < selectedColumns.length(); ++i) {
                     JSONObject column = selectedColumns.getJSONObject(i);
                     Object value = dataSet.getValue(column.getString("COLUMN_ALIAS"));
                     if (value != null && !value.toString().isEmpty()) {
                        // Type codes of 4000 and above are formatted as dates in the current
                        // user's time zone.
                        if (column.getLong("COLUMN_TYPE") >= 4000L) {
                           rowObj.put(sdf.format(value));
                        } else if (column.getString("COLUMN_NAME").equalsIgnoreCase("PARAMETER_VALUE")) {
                           // The %domain% placeholder becomes the first dot-separated label of the
                           // account name: "contoso.onmicrosoft.com" gives "contoso".
                           rowObj.put(value.toString().replace("%domain%", accDetails.getString("O365_ACCOUNT").split("\\.")[0]));
                        } else if (column.getLong("COLUMN_TYPE") == 3000L) {
                           Boolean val = (Boolean)value;
                           rowObj.put(val ? rb.getString("o365.input_fields.true") : rb.getString("o365.input_fields.false"));
                        } else if (value != null) {
                           rowObj.put(value);
                        }
                     } else if (column.getString("COLUMN_NAME").equalsIgnoreCase("STATUS") && column.getString("TABLE_NAME").equalsIgnoreCase("O365ServiceIncidents")) {
                        rowObj.put(rb.getString("o365.monitoring.view.service_healthy"));
                     } else {
                        rowObj.put("-");
                     }
                  }

                  dataRow.put(rowObj);
                  ++endCount;
               }

               // The page data set is closed before the count query runs on the same connection.
               // The finally block closes it again.
               DBUtil.safeClose(dataSet);
               if (profileDetails.getInt("REPORT_PROFILE_TYPE") != HEALTH_OVERVIEW) {
                  Column column = Column.getColumn(profileDetails.getJSONArray("TABLE_DETAILS").getJSONObject(0).getString("TABLE_NAME"), "SEVERITY");
                  countQuery.addGroupByColumn(column);
                  Column countCol = column.count();
                  countCol.setColumnAlias("COUNT_COLUMN");
                  countQuery.addSelectColumn(countCol);
                  countQuery.addSelectColumn(column);
                  // This is not a copy. Removing SEVERITY_FILTER changes the caller's
                  // profileDetails as well, so the counts cover every severity rather than only
                  // the filtered ones.
                  JSONObject countObject = profileDetails;
                  countObject.put("SEVERITY_FILTER", (Object)null);
                  countQuery.setCriteria(constructCriteria(countObject));
                  DataSet ds = relationalAPI.executeQuery(countQuery, connection);
                  Long total = 0L;

                  String level;
                  while(ds.next()) {
                     // Any severity other than INCIDENT (1) or ADVISORY (0) is counted as HEALTHY.
                     level = ds.getValue("SEVERITY").equals(INCIDENT) ? "INCIDENT" : (ds.getValue("SEVERITY").equals(ADVISORY) ? "ADVISORY" : "HEALTHY");
                     profileDetails.put(level, ds.getValue("COUNT_COLUMN"));
                     total = total + ds.getAsLong("COUNT_COLUMN");
                  }

                  // Raw counts are replaced by percentages of the total with at most two decimals:
                  // 3 incidents out of 8 gives "37.5". A missing severity is reported as 0.
                  profileDetails.put("INCIDENT", profileDetails.has("INCIDENT") ? decimalFormat.format((double)profileDetails.getLong("INCIDENT") / (double)total * 100.0D) : 0);
                  profileDetails.put("ADVISORY", profileDetails.has("ADVISORY") ? decimalFormat.format((double)profileDetails.getLong("ADVISORY") / (double)total * 100.0D) : 0);
                  profileDetails.put("HEALTHY", profileDetails.has("HEALTHY") ? decimalFormat.format((double)profileDetails.getLong("HEALTHY") / (double)total * 100.0D) : 0);
                  DBUtil.safeClose(ds);
               }

               // With no custom period, or one without START_DATE, the default is the last 30
               // days. CUSTOM_PERIOD holds the times shifted by the user's offset, while
               // START_DATE and END_DATE hold the unshifted times.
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
               // The last row shown is the rows before this page plus the rows read: page 3 at 25
               // per page with 7 rows read gives 57.
               navigation.put("END_COUNT", recPerPage * pageNav - recPerPage + endCount);
               navigation.put("TOTAL_COUNT", totalUsers);
               navigation.put("RECORDS_PER_PAGE", recPerPage);
               navigation.put("PAGE_NAVIGATION", pageNav);
               profileDetails.put("NAVIGATION", navigation);
               profileDetails.put("DATA_ARRAY", dataRow);
            } finally {
               DBUtil.safeClose(connection, dataSet);
            }

         }
      }
   }

   /**
    * Combines every filter in profileDetails with AND, always starting from the account filter. It
    * uses the default account when O365_ACCOUNT_ID is absent.
    */
   public static Criteria constructCriteria(JSONObject profileDetails) throws Exception {
      JSONObject table = profileDetails.getJSONArray("TABLE_DETAILS").getJSONObject(0);
      Long userId = profileDetails.getLong("USER_ID");
      Criteria criteria = null;
      criteria = new Criteria(Column.getColumn("O365MonitorGenerationDetails", "O365_ACCOUNT_ID"), profileDetails.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId()), 0);
      Criteria localCrit;
      if (profileDetails.has("CUSTOM_PERIOD")) {
         localCrit = null;
         JSONObject customePeriod = profileDetails.getJSONObject("CUSTOM_PERIOD");
         int minute = TimeZoneHandler.getOffsetInMintes(userId);
         Column filCol = Column.createFunction("DATEADD", new Object[]{Column.getColumn("O365MonitorGenerationDetails", "GENERATION_TIME"), new Function.ReservedParameter("" + minute), new Function.ReservedParameter("minute")});
         // 93 is java.sql.Types.TIMESTAMP, so the shifted column compares as a timestamp.
         filCol.setType(93);
         Date startDate;
         Date endDate;
         // Without an explicit start, the raw generation time is compared with the last 30 days.
         // An explicit period is instead compared with the generation time shifted by the user's
         // offset, matching the shifted values stored in CUSTOM_PERIOD.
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

      if (profileDetails.has("BUSINESS_HOURS")) {
         if (profileDetails.getJSONObject("BUSINESS_HOURS").optBoolean("BUSINESS_HOUR_ENABLED")) {
            localCrit = QueryUtil.getBusinessHoursCriteria(profileDetails.getJSONObject("BUSINESS_HOURS").optBoolean("IS_BUSINESS_HOURS"), new DBColumn("O365MonitorGenerationDetails", "GENERATION_TIME"), userId, false);
            if (localCrit != null) {
               criteria = criteria != null ? criteria.and(localCrit) : localCrit;
            }
         }
      }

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

      if (profileDetails.has("SEVERITY_FILTER")) {
         List<Integer> severityFil = new ArrayList<>();
         JSONArray filArray = profileDetails.getJSONArray("SEVERITY_FILTER");

         for(int i = 0; i < filArray.length(); ++i) {
            severityFil.add(filArray.getInt(i));
         }

         // Keeps only the severities listed. An empty array still adds this criterion.
         localCrit = new Criteria(Column.getColumn(table.getString("TABLE_NAME"), "SEVERITY"), severityFil.toArray(), 8);
         if (localCrit != null) {
            criteria = criteria != null ? criteria.and(localCrit) : localCrit;
         }
      }

      // For health overviews, rows are restricted to the requested service and account on the
      // report table itself.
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
}
