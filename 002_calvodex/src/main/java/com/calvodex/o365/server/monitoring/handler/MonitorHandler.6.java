package com.calvodex.o365.server.monitoring.handler;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class MonitorHandler {

    public static final Integer SERVICE_PROFILE = 0;
    public static final Long HEALTHY = -1L;

    private static Logger logger = Logger.getLogger(com.calvodex.o365.server.monitoring.handler.MonitorHandler.class.getName());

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

            // A null account id falls back to the default account before any query is built.
            accountId = accountId != null ? accountId : Office365Handler.getDefaultAccountId();

            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365MonitorGenerationDetails"));

            subQuery.setCriteria(
                    new Criteria(Column.getColumn("O365MonitorGenerationDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)
                            .and(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_STATUS"), "SUCCESS", QueryConstants.EQUAL));

            subQuery.addSelectColumn(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_ID").maximum());

            if (DBUtil.getQueryResultCount(subQuery) > 0) {

                Criteria delegatedServicesCriteria = new Criteria(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_TYPE"), SERVICE_PROFILE, QueryConstants.EQUAL);

                // Users other than the default admin see only services reachable from their
                // delegated report profiles for this account; an empty delegation list gives an
                // empty IN set.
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



                // The latest successful generation id is embedded as a subquery, so every
                // per-service query and the final timestamp lookup read the same generation.
                DerivedColumn genIdColumn = new DerivedColumn("GENERATION_ID", subQuery);
                HashMap<String, JSONObject> map = new HashMap<String, JSONObject>();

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

                    // Each profile names its own result table, so the incident query is built per
                    // row against that table.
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

                    // Newest incident update first, then report profile id ascending, decides
                    // which duplicate row of an event is kept and the order of each list.
                    columns.add(new SortColumn(Column.getColumn("O365ServiceIncidents", "LAST_UPDATED_TIME"), false));
                    columns.add(new SortColumn(Column.getColumn("o365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), true));

                    sq.addSortColumns(columns);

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
                    // The count is taken from a separate query run, so it can differ from what the
                    // open data set returns if rows change in between.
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
                            // The literal string is stored, not an id, and FEATURE_NAME is written
                            // twice with the same value.
                            temp.put("MONITORING_ID", "MONITORING_ID");
                            temp.put("FEATURE_NAME", ds.getValue("REPORT_PROFILE_NAME"));
                            temp.put("MESSAGES", ds.getValue("MESSAGES"));


                            if (map.get(serviceName) == null) {
                                JSONObject values = new JSONObject();
                                // SEVERITY 0 goes to ADVISORY and 1 to INCIDENT; any other value
                                // leaves both lists empty but still creates the service entry.
                                values.put("ADVISORY", ds.getAsLong("SEVERITY") == 0 ? new JSONArray().put(temp) : new JSONArray());
                                values.put("INCIDENT", ds.getAsLong("SEVERITY") == 1 ? new JSONArray().put(temp) : new JSONArray());
                                values.put("MONITOR_REPORT_PROFILE_ID", serviceDatSet.getValue("MONITOR_PROFILE_ID"));
                                eventIds.add(String.valueOf(temp.get("EVENT_ID")));
                                map.put(serviceName, values);
                            } else {

                                // Event ids are tracked per service row, so the same event reached
                                // through several report profiles or parameters is added once; the
                                // first row wins because of the sort order above.
                                if (!eventIds.contains(temp.getString("EVENT_ID"))) {
                                    JSONObject values = map.get(serviceName);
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
                        // its latest generation recorded a row with that severity.
                        sq.setCriteria(criteria.and(accountCriteria).and(Column.getColumn(tableName, "SEVERITY"), HEALTHY, QueryConstants.EQUAL));
                        if( DBUtil.getUnmodifiedQueryCount(sq) > 0) {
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

                // Totals count every incident and advisory across all services regardless of the
                // filter, while the overview list honours it. Example: two services with 1
                // incident and 2 advisories each give INCIDENT 2 and ADVISORY 4 even when the
                // filter is 1.
                for (Map.Entry<String, JSONObject> data : map.entrySet()) {
                    JSONObject service = new JSONObject();
                    service.put("SERVICE_NAME", data.getKey());

                    JSONObject incidents = data.getValue();

                    incident += incidents.getJSONArray("INCIDENT").length();
                    advisory += incidents.getJSONArray("ADVISORY").length();

                    if (incidents.has("HEALTHY")) {
                        healthy++;
                        // Filter -1 shows only healthy services, 1 only services with incidents, 0
                        // only services with advisories; null shows all, each service once.
                        if (incidentFilter == null || incidentFilter.longValue() == -1L) {
                            service.put("SERVICE_ERRORS", incidents);
                            healthOverView.put(service);
                        }
                    }

                    if (incidents.getJSONArray("INCIDENT").length() != 0) {
                        if (incidentFilter == null || incidentFilter.longValue() == 1L) {
                            // This is the same object held in the map, so clearing ADVISORY here
                            // also changes what the later advisory check sees; with filter 1 that
                            // check is skipped anyway.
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

                // Reads the generation row again by the same subquery id to report when that
                // generation ran.
                DataObject dataObject = CommonUtil.getPersistence().get("O365MonitorGenerationDetails",
                        new Criteria(Column.getColumn("O365MonitorGenerationDetails", "GENERATION_ID"), genIdColumn, QueryConstants.EQUAL));


                // The display time uses the user's time zone, while the millis value is zone
                // independent.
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
            // Closes the shared connection and the last per-service data set; the service data set
            // is closed inside the try.
            DBUtil.safeClose(connection, ds);
        }

        return allServices;
    }

    /**
     * Convenience overload that uses the default resource bundle.
     */
    public static JSONObject getOverviewGraph(JSONObject graphDetails) {
        return getOverviewGraph(graphDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    }

}
