/*
 * Manages audit and alert report profiles stored in O365ReportProfiles, each built on a base
 * profile in O365ProfileDetails, together with their left-panel menu rows, chosen actions, target
 * and caller lists, alert settings, custom views and per-user column layouts. Listing and detail
 * methods read these rows into org.json objects, turn resource keys into text through an
 * ADSResourceBundle, and trim results to the services the license allows. A second group of
 * methods supports background gathering. addProfileToQueue hands work to a shared ProfilesTaskPool
 * thread, while getExecutionStartTime, addProfileExecutionDetails, getColumnAttributeMap and
 * updateNextStartDate read and write O365ProfileGenerationDetails, so a run can start from the
 * NEXT_START_TIME stored by the last successful one. The static state is the parsed column map,
 * the task pool and the ALL_ALERT profile id, all set once in the static block.
 */
package com.calvodex.o365.server.profiles.handler;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.profiles.ProfilesTaskPool;
import com.calvodex.o365.server.profiles.export.ProfileExportHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members, so callers use it without creating an instance.
 */
public class ProfileHandler
{

    /**
     * PROFILE_TYPE values: 1 marks an audit report profile and 2 an alert one. getProfiles and
     * addReportProfile choose between them with the IS_ALERT flag.
     */
    public static final Long AUDIT_PROFILE      = 1L;
    public static final Long ALERT_PROFILE      = 2L;
    /**
     * These are negative counterparts of the two kinds. createAuditLHSRow takes the absolute value
     * of PROFILE_TYPE, so -1 and -2 get the same menu link as 1 and 2.
     */
    public static final Long ALERT_DATA_PROFILE = -2L;
    public static final Long PROFILE_DETAILS = -1L;
    /**
     * VIEW_TYPE value for a profile's default view; it shares -1 with PROFILE_DETAILS.
     * getViewDetails looks this value up, and user views created elsewhere use 1.
     */
    public static final Long VIEW_ONLY_PROFILE  = -1L;

    public static final String PROFILE_TABLE = "O365ProfileDetails";
    public static final String REPORT_PROFILE_TABLE = "O365ReportProfiles";

    /**
     * JSON map from a target kind to the column names in its table. USER_NAME and UPN name the
     * display-name and principal-name columns used for searching, BASE_TABLE is looked up as a
     * REPORT_NAME in O365Reports, and DELETE names the deletion flag. The GROUPS entry carries
     * DISPLAY_NAME, EMAIL_ADDRESS and GROUP_TYPE keys instead of USER_NAME and UPN.
     */
    public static String columnDetails = "{\"MAILBOX\":{\"USER_NAME\":\"MAILBOX_DISPLAY_NAME\",\"UPN\":\"MAILBOX_UPN\",\"BASE_TABLE\":\"O365_MAILBOXES\",\"DELETE\":\"DELETED\" },"
                                       + "\"USERS\":{\"USER_NAME\":\"DISPLAY_NAME\",\"UPN\":\"USER_PRINCIPAL_NAME\",\"BASE_TABLE\":\"ALL_USERS\",\"DELETE\":\"IS_DELETED\" },"
                                       + "\"GROUPS\":{\"DISPLAY_NAME\":\"DISPLAY_NAME\",\"EMAIL_ADDRESS\":\"USER_PRINCIPAL_NAME\",\"BASE_TABLE\":\"ALL_GROUPS\",\"GROUP_TYPE\":\"GROUP_TYPE\" } }";

    /**
     * Id of the base profile named ALL_ALERT; it stays null if the lookup in the static block
     * fails.
     */
    static Long             ALERT_PROFILE_ID  = null;
    /**
     * Parsed form of columnDetails, read by getAccountUsers to pick column names for the table
     * being listed.
     */
    static JSONObject tableColumns = null;
	private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * One worker thread shared by all callers. addProfileToQueue replaces it with a new instance
     * once it has terminated.
     */
    private static ProfilesTaskPool profileThreadPool;

    static
    {
        // The three steps run in order inside one try, so a failure in an earlier step leaves the
        // later fields null. The error is only printed, and class loading still succeeds.
        try
        {
            tableColumns = new JSONObject(columnDetails);
            profileThreadPool = new ProfilesTaskPool();
            // This runs a database query while the class initialises. If persistence is not ready
            // yet, the exception is caught and ALERT_PROFILE_ID stays null.
            ALERT_PROFILE_ID = getProfileId("ALL_ALERT");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Maps a report profile id to the id of its base profile. When no row matches, the lookup
     * throws, the error is printed and null is returned.
     */
    public static Long getProfileId(Long reportProfileId)
    {
        Long profileId = null;
        try
        {
            Persistence persistence = CommonUtil.getPersistence();
            Criteria c = new Criteria(Column.getColumn(REPORT_PROFILE_TABLE, "REPORT_PROFILE_ID"), reportProfileId, 0);
            Row r = persistence.get(REPORT_PROFILE_TABLE, c).getFirstRow(REPORT_PROFILE_TABLE);

            profileId = (Long) r.get("PROFILE_ID");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return profileId;
    }

    /**
     * Reverse of getProfileId(Long): it returns the REPORT_PROFILE_ID of the first report profile
     * built on profileId. It returns 0 when no row is found or the query fails. If several rows
     * carry the same PROFILE_ID, only the first one returned is used.
     */
    public static Long getReportProfileId(Long profileId)
    {
        Long reportProfileId = 0l;
        try
        {
            Persistence persistence = CommonUtil.getPersistence();
            Criteria c = new Criteria(Column.getColumn(REPORT_PROFILE_TABLE, "PROFILE_ID"), profileId, 0);
            Row r = persistence.get(REPORT_PROFILE_TABLE, c).getFirstRow(REPORT_PROFILE_TABLE);

            reportProfileId = (Long) r.get("REPORT_PROFILE_ID");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return reportProfileId;
    }

    /**
     * Uses the default resource bundle for labels.
     */
    public static void getProfiles(JSONObject profiles) throws Exception
    {
        getProfiles(profiles, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Fills profiles with one page of report profiles under PROFILES and a NAVIGATION block. The
     * filter keys it reads are IS_ALERT, O365_ACCOUNT_ID, O365_SERVICE, PROFILE_ID, ENABLED,
     * SEARCH_PROFILE_NAME and SORT_COLUMN. The total is counted with the full criteria before
     * paging, so an out-of-range page number can be clamped.
     */
    public static void getProfiles(JSONObject profiles, ADSResourceBundle rb) throws Exception
    {
        HDTAuthObject authObject = HDTAuthHandler.getAuthObject();

        // Joins each report profile to its base profile on PROFILE_ID. The per-row lookup of the
        // base-profile row further down depends on both tables being in the result.
        Join profileJoin = new Join(REPORT_PROFILE_TABLE, PROFILE_TABLE, new String[] { "PROFILE_ID" }, new String[] { "PROFILE_ID" }, 1);

        SelectQuery query = new SelectQueryImpl(Table.getTable(REPORT_PROFILE_TABLE));
        query.addJoin(profileJoin);

        List<String> columnsList = new ArrayList<String>();
        // Report-profile columns are selected under their own names. A base-profile column that
        // shares a name gets a "1" suffix as alias, e.g. PROFILE_ID of O365ProfileDetails becomes
        // PROFILE_ID1, so the two tables' values do not collide.
        for (String column : new Row(REPORT_PROFILE_TABLE).getColumns())
        {
            query.addSelectColumn(Column.getColumn(REPORT_PROFILE_TABLE, column, column));
            columnsList.add(column);
        }

        for (String column : new Row(PROFILE_TABLE).getColumns())
        {
            if (!columnsList.contains(column))
            {
                query.addSelectColumn(Column.getColumn(PROFILE_TABLE, column));
            }
            else
            {
                query.addSelectColumn(Column.getColumn(PROFILE_TABLE, column, column + "1"));
            }
        }

        JSONArray profileArray = new JSONArray();

        // Starts from the profile kind: PROFILE_TYPE 2 when IS_ALERT is true, otherwise 1.
        Criteria c = new Criteria(Column.getColumn(REPORT_PROFILE_TABLE, "PROFILE_TYPE"), profiles.optBoolean("IS_ALERT") ? ALERT_PROFILE : AUDIT_PROFILE, 0);

        // The default page is the first 25 records. The same defaults are applied again below when
        // a supplied NAVIGATION lacks a key.
        JSONObject navigation = profiles.has("NAVIGATION") ? profiles.getJSONObject("NAVIGATION") : new JSONObject("{\"START_COUNT\":1,\"RECORDS_PER_PAGE\":25,\"END_COUNT\":25,\"PAGE_NAVIGATION\":1}");

        if (profiles.has("O365_ACCOUNT_ID"))
        {
            Criteria crit = new Criteria(Column.getColumn(REPORT_PROFILE_TABLE, "O365_ACCOUNT_ID"), profiles.get("O365_ACCOUNT_ID"), 0);

            c = c.and(crit);

            // The default admin and super admins of the account see every profile of the kind.
            // Other users see only alerts they created, or audits they created plus those in their
            // auth object's report-profile list.
            if (!authObject.isDefaultAdmin && !authObject.isSuperAdmin(profiles.getLong("O365_ACCOUNT_ID")))
            {
                Criteria createdCriteria = new Criteria(Column.getColumn(REPORT_PROFILE_TABLE, "CREATED_BY"), AuthUtil.getUserCredential().getUserId(), 0);
                if (profiles.optBoolean("IS_ALERT"))
                {
                    c = c.and(createdCriteria);
                }
                else
                {
                    Criteria userSpecified = new Criteria(Column.getColumn(REPORT_PROFILE_TABLE, "REPORT_PROFILE_ID"), authObject.getReportProfiles().toArray(), 8);

                    userSpecified = userSpecified.or(createdCriteria);

                    c = c.and(userSpecified);
                }
            }
        }

        LicenseManager licenseManager = LicenseManager.getInstance();
        // If the license does not cover all services and lists AUDIT services other than ALL, only
        // base profiles of those services are returned. If AUDIT is absent from the map, no
        // service filter is added here.
        if (!LicenseManager.allowAllServices)
        {
            HashMap<String, HashSet<String>> moduleVsServices = LicenseManager.moduleVsService;
            if (moduleVsServices.containsKey("AUDIT"))
            {
                if (!moduleVsServices.get("AUDIT").contains("ALL"))
                {
                    c = c.and(new Criteria(Column.getColumn(PROFILE_TABLE, "O365_SERVICE"), moduleVsServices.get("AUDIT").toArray(), 8));
                }
            }
        }

        if (profiles.has("O365_SERVICE"))
        {
            c = c.and(new Criteria(Column.getColumn(PROFILE_TABLE, "O365_SERVICE"), profiles.optString("O365_SERVICE"), 0));
        }

        if (profiles.has("PROFILE_ID"))
        {
            c = c.and(new Criteria(Column.getColumn(PROFILE_TABLE, "PROFILE_ID"), profiles.optLong("PROFILE_ID"), 0));
        }

        if (profiles.has("ENABLED"))
        {
            c = c.and(new Criteria(Column.getColumn(REPORT_PROFILE_TABLE, "ENABLED"), profiles.optBoolean("ENABLED"), 0));
        }

        if (profiles.has("SEARCH_PROFILE_NAME"))
        {
            c = c.and(new Criteria(Column.getColumn(REPORT_PROFILE_TABLE, "REPORT_PROFILE_NAME"), profiles.opt("SEARCH_PROFILE_NAME"), 12, false));
        }

        query.setCriteria(c);

        // Counts with the final criteria but before the range is set, so totalCount is the size of
        // the whole filtered set rather than of the page.
        int totalCount = DBUtil.getQueryResultCount(query);
        int startCount = 1;
        int recPerPage = navigation.has("RECORDS_PER_PAGE") ? navigation.getInt("RECORDS_PER_PAGE") : 25;
        // Only whole pages are counted here; a partial last page is added in the branch below.
        int maxPageNav = totalCount / recPerPage;
        int pageNav = navigation.has("PAGE_NAVIGATION") ? navigation.getInt("PAGE_NAVIGATION") : 1;

        // Clamping example: 53 rows at 25 per page gives maxPageNav 2, so a requested page of -1
        // or 4 becomes 3 because 53 % 25 leaves 3 rows over. With 50 rows it becomes 2. With 0
        // rows it becomes 0, and startCount is then set to 0.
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

        if (totalCount != 0)
        {
            // First row of the page, counted from one: page 3 at 25 per page starts at 1 + 75 - 25
            // = 51.
            startCount = startCount + ((recPerPage * pageNav) - recPerPage);
        }
        else
        {
            startCount = 0;
        }

        // The range is applied after counting, so only the page's rows are fetched.
        query.setRange(new Range(startCount, recPerPage));

        if (profiles.has("SORT_COLUMN"))
        {
            JSONObject sortColumn = profiles.getJSONObject("SORT_COLUMN");

            // The sort column comes from the caller's TABLE_NAME and COLUMN_NAME. IS_ASCENDING
            // falls back to false when absent.
            query.addSortColumn(new SortColumn(Column.getColumn(sortColumn.getString("TABLE_NAME"), sortColumn.getString("COLUMN_NAME")), sortColumn.optBoolean("IS_ASCENDING")));
        }
        else
        {
            // The default order puts the most recently modified profile first.
            query.addSortColumn(new SortColumn(Column.getColumn(REPORT_PROFILE_TABLE, "MODIFIED_TIME"), false));
        }

        Persistence persistence = CommonUtil.getPersistence();
        DataObject reportprofiles = persistence.get(query);
        reportprofiles.sortRows(REPORT_PROFILE_TABLE);
        // Dates are formatted for the user in USER_ID, or for the default admin when that key is
        // missing.
        SimpleDateFormat format = TimeZoneHandler.getSimpleDateFormat(profiles.optLong("USER_ID", RoleHandler.getDefaultAdminUserId()));
        int endCount = 0;
        Iterator<Row> it = reportprofiles.getRows(REPORT_PROFILE_TABLE);
        while (it.hasNext())
        {
            Row r = it.next();
            List<String> columns = r.getColumns();

            JSONObject profile = new JSONObject();

            for (String column : columns)
            {
                // MODIFIED_TIME is turned into text; other columns keep their stored types.
                if (column.equals("MODIFIED_TIME"))
                {
                    profile.put(column, format.format(r.get(column)));
                }
                else
                {
                    profile.put(column, r.get(column));
                }

                // DISABLED is added as the inverse of ENABLED for the client.
                if (column.equalsIgnoreCase("ENABLED"))
                {
                    profile.put("DISABLED", !(boolean) r.get(column));
                }
            }

            // Reuses c to find this row's base profile in the same data object; the filter
            // criteria are no longer needed once the query has run.
            c = new Criteria(Column.getColumn(PROFILE_TABLE, "PROFILE_ID"), r.get("PROFILE_ID"), 0);
            r = reportprofiles.getRow(PROFILE_TABLE, c);
            List<String> auditDetails = r.getColumns();
            for (String column : auditDetails)
            {
                // Base-profile columns other than DESCRIPTION are copied, and a key already set
                // from the report-profile row is replaced.
                if (!column.equalsIgnoreCase("description"))
                {
                    // These three columns hold resource-bundle keys and are sent as localised
                    // text.
                    if (column.equals("SERVICE_DISPLAY_NAME") || column.equals("DISPLAY_NAME") || column.equals("CATEGORY_DISPLAY_NAME"))
                    {
                        profile.put(column, rb.getString((String) r.get(column)));
                    }
                    else
                    {
                        profile.put(column, r.get(column));
                    }
                }
            }

            profileArray.put(profile);

            endCount++;
        }

        profiles.put("PROFILES", profileArray);

        navigation.put("START_COUNT", startCount);
        // END_COUNT is the index, counted from one, of the last row shown: 51 + 3 - 1 = 53 for
        // three rows starting at 51. It is 0 when the page is empty.
        navigation.put("END_COUNT", endCount != 0 ? (startCount + endCount) - 1 : endCount);
        navigation.put("TOTAL_COUNT", totalCount);
        navigation.put("PAGE_NAVIGATION", pageNav);

        profiles.put("NAVIGATION", navigation);
    }

    /**
     * Copies every non-null column of base profile profileId into auditProps, overwriting keys
     * with the same name. Nothing changes when the profile is missing or the query fails.
     */
    public static void getProfileClassification(Long profileId, JSONObject auditProps)
    {
        Criteria c = new Criteria(Column.getColumn(PROFILE_TABLE, "PROFILE_ID"), profileId, 0);
        try
        {
            Persistence persistence = CommonUtil.getPersistence();
            DataObject auditDetails = persistence.get(PROFILE_TABLE, c);
            if (!auditDetails.isEmpty())
            {
                Row r = auditDetails.getFirstRow(PROFILE_TABLE);
                List<String> columns = r.getColumns();
                for (String column : columns)
                {
                    if (r.get(column) != null)
                    {
                        auditProps.put(column, r.get(column));
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Synchronized so that the state check and the start or replacement of profileThreadPool
     * cannot interleave between callers. The item is queued before start(), so it is already
     * waiting when the thread begins. A terminated Java thread cannot be started again, so that
     * case builds a fresh pool.
     */
    public static synchronized void addProfileToQueue(JSONObject auditProps)
    {
        try
        {
            if (profileThreadPool.getState() == Thread.State.NEW)
            {
                profileThreadPool.addProfileToQueue(auditProps);
                profileThreadPool.start();
            }
            else if (profileThreadPool.getState() == Thread.State.RUNNABLE || profileThreadPool.getState() == Thread.State.WAITING || profileThreadPool.getState() == Thread.State.TIMED_WAITING || profileThreadPool.getState() == Thread.State.BLOCKED)
            {
                profileThreadPool.addProfileToQueue(auditProps);
            }
            else if (profileThreadPool.getState() == Thread.State.TERMINATED)
            {
                profileThreadPool = new ProfilesTaskPool();
                profileThreadPool.addProfileToQueue(auditProps);
                profileThreadPool.start();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the newest successful generation of this profile for the account, meaning the one
     * with the highest AUDIT_GENERATION_ID, and copies its NEXT_START_TIME into auditProps. Failed
     * or still-running generations are ignored. If no row matches or the query fails, auditProps
     * gets neither NEXT_START_TIME nor START_TIME.
     */
    public static void getExecutionStartTime(JSONObject auditProps)
    {
        DataObject auditGenDetail;
        try
        {
            Criteria c = new Criteria(Column.getColumn("O365ProfileGenerationDetails", "O365_ACCOUNT_ID"), auditProps.getLong("O365_ACCOUNT_ID"), 0);
            c = c.and(new Criteria(Column.getColumn("O365ProfileGenerationDetails", "PROFILE_ID"), auditProps.getLong("PROFILE_ID"), 0));
            c = c.and(new Criteria(Column.getColumn("O365ProfileGenerationDetails", "AUDIT_STATUS"), "SUCCESS", 0));
            c = c.and(new Criteria(Column.getColumn("O365ProfileGenerationDetails", "NEXT_START_TIME"), null, 1));

            Persistence persistence = CommonUtil.getPersistence();
            auditGenDetail = persistence.get("O365ProfileGenerationDetails", c);
            // The descending sort makes getRow return the latest matching generation.
            auditGenDetail.sortRows("O365ProfileGenerationDetails", new SortColumn[] { new SortColumn(Column.getColumn("O365ProfileGenerationDetails", "AUDIT_GENERATION_ID"), false) });
            Row genRow = auditGenDetail.getRow("O365ProfileGenerationDetails");
            if (genRow != null)
            {
                if (genRow.get("NEXT_START_TIME") != null)
                {
                    // START_TIME is text, not a number: the stored epoch milliseconds formatted in
                    // UTC inside a [DateTime] cast. For example, 0 gives " ([DateTime]'01/01/1970
                    // 00:00:00')", including the leading space.
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                    sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));
                    java.util.Date startDate = new java.util.Date((Long) genRow.get("NEXT_START_TIME"));
                    auditProps.put("NEXT_START_TIME", genRow.get("NEXT_START_TIME"));
                    auditProps.put("START_TIME", " ([DateTime]'" + sdf.format(startDate) + "')");
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();;
        }
    }

    /**
     * Opens a generation record with status Started and the current time for the account and
     * profile in auditProps. It returns the record's AUDIT_GENERATION_ID, which
     * updateNextStartDate needs later to close the record, or null if the insert fails.
     */
    public static Long addProfileExecutionDetails(JSONObject auditProps)
    {
        Long id = null;
        try
        {
            Persistence persistence = CommonUtil.getPersistence();
            DataObject dataObj = persistence.constructDataObject();
            Row r = new Row("O365ProfileGenerationDetails");
            r.set("START_TIME", new Timestamp(System.currentTimeMillis()));
            r.set("AUDIT_STATUS", "Started");
            r.set("O365_ACCOUNT_ID", auditProps.get("O365_ACCOUNT_ID"));
            r.set("PROFILE_ID", auditProps.get("PROFILE_ID"));
            dataObj.addRow(r);
            persistence.add(dataObj);
            // The id is read from the same row after add, which depends on persistence filling the
            // generated key into that row.
            id = (Long) r.get("AUDIT_GENERATION_ID");
        }
        catch (Exception e)
        {
            e.printStackTrace();;
        }
        return id;
    }

    /**
     * Builds auditProps.TABLE_DETAILS, keyed by table name, for each table of the profile flagged
     * IS_GATHERING. Each entry holds COLUMN_DETAILS (column name to attribute name),
     * UNIQUE_ATTRIBUTES in UNIQUE_COLUMN_INDEX order, KEY_COLUMN and, when the key column is among
     * the profile's columns, KEY_ATTRIBUTE. Tables with no column rows get no entry. On failure
     * the error is logged and TABLE_DETAILS is not set.
     */
    public static void getColumnAttributeMap(JSONObject auditProps)
    {
        try
        {
            DataObject tableObj;
            Criteria c = new Criteria(Column.getColumn("O365ProfileVsTables", "PROFILE_ID"), auditProps.getLong("PROFILE_ID"), 0);
            c = c.and(new Criteria(Column.getColumn("O365ProfileVsTables", "IS_GATHERING"), true, 0));
            Persistence persistence = CommonUtil.getPersistence();
            tableObj = persistence.get("O365ProfileVsTables", c);

            JSONObject tableMap = new JSONObject();
            // Tables are visited in ascending PRIORITY.
            tableObj.sortRows("O365ProfileVsTables", new SortColumn[] { new SortColumn(Column.getColumn("O365ProfileVsTables", "PRIORITY"), true) });
            if (!tableObj.isEmpty())
            {
                Iterator<Row> it = tableObj.getRows("O365ProfileVsTables");
                while (it.hasNext())
                {
                    Row row = it.next();
                    // Reads the profile's columns for this one table, with their column details
                    // and attribute names, in a single fetch over three tables.
                    c = new Criteria(Column.getColumn("O365ProfileVsColumns", "PROFILE_ID"), auditProps.getLong("PROFILE_ID"), 0);
                    c = c.and(new Criteria(Column.getColumn("O365ProfileColumnDetails", "TABLE_NAME"), row.get("TABLE_NAME"), 0));
                    List<String> tableList = new ArrayList<String>();
                    tableList.add("O365ProfileVsColumns");
                    tableList.add("O365ProfileColumnDetails");
                    tableList.add("O365AttributeDetails");
                    DataObject dObj = persistence.get(tableList, c);
                    if (!dObj.isEmpty())
                    {
                        JSONObject columnDetails = new JSONObject();
                        ArrayList<String> uniqueAttribs = new ArrayList<String>();
                        JSONObject map = new JSONObject();
                        // Ascending UNIQUE_COLUMN_INDEX fixes the order of UNIQUE_ATTRIBUTES.
                        dObj.sortRows("O365ProfileVsColumns", new SortColumn[] { new SortColumn(Column.getColumn("O365ProfileVsColumns", "UNIQUE_COLUMN_INDEX"), true) });
                        Iterator<Row> columns = dObj.getRows("O365ProfileVsColumns");
                        while (columns.hasNext())
                        {
                            Row colR = columns.next();
                            Row r = dObj.getRow("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"), colR.get("COLUMN_ID"), 0));

                            String attribName = (String) dObj.getRow("O365AttributeDetails", new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), colR.get("ATTRIB_ID"), 0))
                                    .get("ATTRIB_NAME");

                            if (colR.get("UNIQUE_COLUMN") != null && (boolean) colR.get("UNIQUE_COLUMN"))
                            {
                                uniqueAttribs.add(attribName);
                            }

                            // EVENT_DATE_COLUMN is stored on auditProps itself rather than per
                            // table, so if several columns are flagged, the last one visited wins.
                            if (colR.get("EVENT_DATE_COLUMN") != null && (boolean) colR.get("EVENT_DATE_COLUMN"))
                            {
                                auditProps.put("EVENT_DATE_COLUMN", attribName);
                            }

                            columnDetails.put((String) r.get("COLUMN_NAME"), attribName);

                            // KEY_ATTRIBUTE is the attribute name of the column named in the
                            // table's KEY_COLUMN.
                            if (r.get("COLUMN_NAME").equals(row.get("KEY_COLUMN")))
                            {
                                map.put("KEY_ATTRIBUTE", attribName);
                            }
                        }

                        map.put("COLUMN_DETAILS", columnDetails);
                        map.put("UNIQUE_ATTRIBUTES", uniqueAttribs);
                        map.put("KEY_COLUMN", row.get("KEY_COLUMN"));
                        tableMap.put((String) row.get("TABLE_NAME"), map);
                    }
                }
            }
            auditProps.put("TABLE_DETAILS", tableMap);
        }
        catch (Exception e)
        {
			logger.log(Level.INFO,"test",e);
        }

    }

    /**
     * Closes the generation record opened by addProfileExecutionDetails: it stores eventStartDate
     * as NEXT_START_TIME and sets END_TIME. AUDIT_STATUS becomes SUCCESS, or the
     * NATIVE_ERROR_MESSAGE text when ne carries an error message. getExecutionStartTime reads back
     * only SUCCESS rows, so a failed run does not move the next start point. The account's
     * O365AuditConfiguration row then gets the same status and the current time.
     */
    public static void updateNextStartDate(Long generationId, Long eventStartDate, Long lastEventDate, JSONObject auditProps, NativeException ne) throws Exception
    {
        Persistence persistence = CommonUtil.getPersistence();
        DataObject auditGenRow = persistence.get("O365ProfileGenerationDetails", new Criteria(Column.getColumn("O365ProfileGenerationDetails", "AUDIT_GENERATION_ID"), generationId, 0));
        Row genRow = auditGenRow.getRow("O365ProfileGenerationDetails");
        genRow.set("NEXT_START_TIME", eventStartDate);

        if (ne != null && ne.getErrorMessage() != null)
        {
            // getString throws when the error object lacks NATIVE_ERROR_MESSAGE, and then neither
            // table is updated.
            genRow.set("AUDIT_STATUS", ne.getErrorMessage().getString("NATIVE_ERROR_MESSAGE"));
        }
        else
        {
            genRow.set("AUDIT_STATUS", "SUCCESS");
        }

        genRow.set("END_TIME", new Timestamp(System.currentTimeMillis()));
        auditGenRow.updateRow(genRow);

        persistence.update(auditGenRow);

        UpdateQuery update = new UpdateQueryImpl("O365AuditConfiguration");
        Criteria c = new Criteria(Column.getColumn("O365AuditConfiguration", "O365_ACCOUNT_ID"), genRow.get("O365_ACCOUNT_ID"), 0);

        update.setCriteria(c);

        update.setUpdateColumn("LAST_AUDIT_TIME", new Timestamp(System.currentTimeMillis()));
        update.setUpdateColumn("LAST_AUDIT_STATUS", genRow.get("AUDIT_STATUS"));

        persistence.update(update);
    }

    /**
     * Uses the logged-in user both as owner and to pick the resource bundle.
     */
    public static JSONObject addReportProfile(JSONObject profileDetails) throws Exception
    {
        Long userId = AuthUtil.getUserCredential().getUserId();
        return addReportProfile(profileDetails, HDTAuthHandler.getDefaultADSResourceBundle(userId), userId);
    }

    /**
     * Creates a report profile with its menu row, actions, default view, optional alert settings,
     * and targets or callers. Names must be unique across all report profiles, whatever the
     * account or kind; a duplicate throws "Name already exists". PROFILE_ID must be a parseable
     * string and O365_ACTIONS a JSON array text of action ids. TARGETS and CALLERS, when present,
     * are JSON array texts of objects with OBJECT_ID, USER_PRINCIPAL_NAME and TARGET_TYPE. The new
     * id is written back into profileDetails; the returned object is empty.
     */
    public static JSONObject addReportProfile(JSONObject profileDetails, ADSResourceBundle rb, Long userId) throws Exception
    {
        JSONObject profile = new JSONObject();
        Criteria c = new Criteria(Column.getColumn(REPORT_PROFILE_TABLE, "REPORT_PROFILE_NAME"), profileDetails.optString("REPORT_PROFILE_NAME"), 0);
        Persistence persistence = CommonUtil.getPersistence();
        DataObject dObj = persistence.get(REPORT_PROFILE_TABLE, c);

        if (dObj.isEmpty())
        {
            Row r = new Row(REPORT_PROFILE_TABLE);
            List<String> columns = r.getColumns();
            // These keys are set on profileDetails itself, so the caller's object changes, and the
            // column loop below copies them into the row.
            profileDetails.put("CREATED_TIME", new Timestamp(System.currentTimeMillis()));
            profileDetails.put("MODIFIED_TIME", new Timestamp(System.currentTimeMillis()));
            profileDetails.put("ENABLED", true);
            profileDetails.put("PROFILE_ID", Long.parseLong(profileDetails.getString("PROFILE_ID")));
            profileDetails.put("CREATED_BY", userId);
            profileDetails.put("MODIFIED_BY", userId);
            profileDetails.put("PROFILE_TYPE", profileDetails.optBoolean("IS_ALERT") ? 2L : 1L);

            // ALL_TARGET and ALL_CALLER are true exactly when no explicit list was given.
            if (profileDetails.has("TARGETS"))
            {
                profileDetails.put("ALL_TARGET", false);
            }
            else
            {
                profileDetails.put("ALL_TARGET", true);
            }

            if (profileDetails.has("CALLERS"))
            {
                profileDetails.put("ALL_CALLER", false);
            }
            else
            {
                profileDetails.put("ALL_CALLER", true);
            }

            for (String column : columns)
            {
                // Only keys that match a column of O365ReportProfiles are copied.
                // REPORT_PROFILE_ID is skipped so that its value is generated.
                if (!column.equalsIgnoreCase("REPORT_PROFILE_ID"))
                {
                    if (profileDetails.has(column))
                    {
                        r.set(column, profileDetails.opt(column));
                    }
                }
            }
            dObj.addRow(r);

            // Generated ids are filled in before the menu row is built, because createAuditLHSRow
            // copies REPORT_PROFILE_ID from r.
            persistence.fillGeneratedValues(dObj);

            // No priority is passed. When CATEGORY_GROUP matches no menu, createAuditLHSRow
            // returns null and the profile is saved without a menu row.
            Row lhsRow = createAuditLHSRow(r, profileDetails.optString("CATEGORY_GROUP"), null);
            if (lhsRow != null)
            {
                dObj.addRow(lhsRow);
            }
            persistence.update(dObj);
            Long reportProfileId = (Long) r.get("REPORT_PROFILE_ID");

            // Stored back before the alert row is built, so the alert-settings loop below also
            // picks up REPORT_PROFILE_ID from profileDetails.
            profileDetails.put("REPORT_PROFILE_ID", reportProfileId);

            DataObject actionObj = new WritableDataObject();

            if (profileDetails.optBoolean("IS_ALERT"))
            {
                Row alertRow = new Row("O365AlertProfileSettings");
                for (String key : alertRow.getColumns())
                {
                    if (profileDetails.has(key))
                    {
                        alertRow.set(key, profileDetails.get(key));
                    }
                }

                actionObj.addRow(alertRow);
            }
            // Every action id becomes an enabled O365ReportProfileVsParameters row.
            JSONArray actions = new JSONArray(profileDetails.getString("O365_ACTIONS"));
            for (int i = 0; i < actions.length(); i++)
            {
                Row row = new Row("O365ReportProfileVsParameters");
                row.set("REPORT_PROFILE_ID", reportProfileId);
                row.set("ACTION_ID", actions.getLong(i));
                row.set("ENABLED", true);
                actionObj.addRow(row);
            }

            // The default view belongs to the creating user and has the VIEW_ONLY_PROFILE type
            // that getViewDetails looks for.
            Row viewRow = new Row("O365ReportProfileCustomView");
            viewRow.set("REPORT_PROFILE_ID", reportProfileId);
            viewRow.set("VIEW_NAME", rb.getString("o365.admin.report_profile.default_view"));
            viewRow.set("USER_ID", userId);
            viewRow.set("VIEW_TYPE", VIEW_ONLY_PROFILE);
            actionObj.addRow(viewRow);
            // Alert settings, actions and the default view go in one add; targets and callers
            // follow in a separate add.
            persistence.add(actionObj);
            DataObject target = new WritableDataObject();
            List<String> tablesList = new ArrayList<String>();
            tablesList.add("O365ReportProfileVsTarget");
            tablesList.add("O365ReportProfileVsCaller");

            for (String tableName : tablesList)
            {
                // Target rows come from TARGETS and caller rows from CALLERS. The TARGET_TYPE of
                // each entry is stored as OBJECT_TYPE.
                String idType = tableName.equalsIgnoreCase("O365ReportProfileVsTarget") ? "TARGETS" : "CALLERS";
                if (profileDetails.has(idType))
                {
                    JSONArray targetArray = new JSONArray(profileDetails.optString(idType));
                    for (int i = 0; i < targetArray.length(); i++)
                    {
                        Row targetRow = new Row(tableName);
                        JSONObject targteObj = targetArray.getJSONObject(i);
                        targetRow.set("REPORT_PROFILE_ID", reportProfileId);
                        targetRow.set("OBJECT_ID", targteObj.getString("OBJECT_ID"));
                        targetRow.set("USER_PRINCIPAL_NAME", targteObj.getString("USER_PRINCIPAL_NAME"));
                        targetRow.set("OBJECT_TYPE", targteObj.getString("TARGET_TYPE"));
                        target.addRow(targetRow);
                    }
                }
            }

            persistence.add(target);
        }
        else
        {
            throw new Exception("Name already exists");
        }

        return profile;
    }

    /**
     * Updates an existing report profile from profileDetails, which must carry REPORT_PROFILE_ID,
     * REPORT_PROFILE_NAME, PROFILE_TYPE, O365_ACCOUNT_ID and O365_ACTIONS. A name may repeat
     * across accounts or kinds, but another profile with the same name, kind and account makes
     * this throw "Name already exists". Actions, targets and callers are replaced, not merged.
     * Returns an empty object.
     */
    public static JSONObject editReportProfile(JSONObject profileDetails) throws Exception
    {
        JSONObject profile = new JSONObject();
        Criteria c = new Criteria(Column.getColumn(REPORT_PROFILE_TABLE, "REPORT_PROFILE_NAME"), profileDetails.get("REPORT_PROFILE_NAME"), 0);

        c = c.and(new Criteria(Column.getColumn(REPORT_PROFILE_TABLE, "PROFILE_TYPE"), profileDetails.get("PROFILE_TYPE"), 0));
        c = c.and(new Criteria(Column.getColumn(REPORT_PROFILE_TABLE, "O365_ACCOUNT_ID"), profileDetails.get("O365_ACCOUNT_ID"), 0));

        Persistence persistence = CommonUtil.getPersistence();
        // Loads the whole report-profile and menu tables and filters them in memory below. An
        // empty report-profile table throws "Profile Not Found".
        DataObject dObj = persistence.get(REPORT_PROFILE_TABLE, (Criteria) null);
        DataObject dObjlhs = persistence.get("O365ProfileLHSPanelMenus", (Criteria) null);
        if (!dObj.isEmpty())
        {
            Row r = dObj.getRow(REPORT_PROFILE_TABLE, c);
            Long reportProfileId = profileDetails.getLong("REPORT_PROFILE_ID");

            // Proceeds when no profile shares the name, kind and account, or when the match found
            // is this profile itself.
            if (r == null || r.get("REPORT_PROFILE_ID").equals(reportProfileId))
            {
                r = dObj.getRow(REPORT_PROFILE_TABLE, new Criteria(Column.getColumn(REPORT_PROFILE_TABLE, "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), 0));
                Row r1 = dObjlhs.getRow("O365ProfileLHSPanelMenus", new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), 0));

                List<String> columns = r.getColumns();
                profileDetails.put("MODIFIED_TIME", new Timestamp(System.currentTimeMillis()));
                Long userId = AuthUtil.getUserCredential().getUserId();
                profileDetails.put("MODIFIED_BY", userId);
                // ALL_TARGET and ALL_CALLER are recomputed from whether lists were sent, as in
                // addReportProfile.
                profileDetails.put("ALL_TARGET", !profileDetails.has("TARGETS"));
                profileDetails.put("ALL_CALLER", !profileDetails.has("CALLERS"));
                Boolean menuNameUpdate = false;
                for (String column : columns)
                {
                    if (profileDetails.has(column))
                    {
                        // When REPORT_PROFILE_NAME is sent, it is mirrored into the menu row's
                        // MENU_NAME and MENU_DISPLAY_NAME. The menu table is saved only in that
                        // case.
                        if (column.equalsIgnoreCase("REPORT_PROFILE_NAME"))
                        {
                            menuNameUpdate = true;
                            r1.set("MENU_NAME", profileDetails.get(column));
                            r1.set("MENU_DISPLAY_NAME", profileDetails.get(column));
                        }
                        r.set(column, profileDetails.get(column));
                    }
                }
                dObj.updateRow(r);
                persistence.update(dObj);
                if(menuNameUpdate) {
                	dObjlhs.updateRow(r1);
                	persistence.update(dObjlhs);
                }
                JSONArray actions = new JSONArray(profileDetails.getString("O365_ACTIONS"));

                // Existing action rows are deleted in the data object and new ones are added to
                // it, so the update further down replaces the whole set in one call.
                DataObject actionObj = persistence.get("O365ReportProfileVsParameters", new Criteria(Column.getColumn("O365ReportProfileVsParameters", "REPORT_PROFILE_ID"), reportProfileId, 0));
                actionObj.deleteRows("O365ReportProfileVsParameters", (Criteria) null);

                for (int i = 0; i < actions.length(); i++)
                {
                    Row row = new Row("O365ReportProfileVsParameters");
                    row.set("REPORT_PROFILE_ID", reportProfileId);
                    row.set("ACTION_ID", actions.getLong(i));
                    row.set("ENABLED", true);
                    actionObj.addRow(row);
                }

                // Alert settings are changed in place by an UpdateQuery limited to the keys
                // present in profileDetails; columns that were not sent keep their values.
                if (profileDetails.optBoolean("IS_ALERT"))
                {
                    Row alertRow = new Row("O365AlertProfileSettings");
                    UpdateQuery up = new UpdateQueryImpl("O365AlertProfileSettings");
                    up.setCriteria(new Criteria(Column.getColumn("O365AlertProfileSettings", "REPORT_PROFILE_ID"), reportProfileId, 0));
                    for (String key : alertRow.getColumns())
                    {
                        if (profileDetails.has(key))
                        {
                            up.setUpdateColumn(key, profileDetails.get(key));
                        }
                    }

                    persistence.update(up);
                }

                persistence.update(actionObj);
                JSONArray tableNames = new JSONArray("['O365ReportProfileVsTarget','O365ReportProfileVsCaller']");
                List<String> tablesList = new ArrayList<String>();
                tablesList.add("O365ReportProfileVsTarget");
                tablesList.add("O365ReportProfileVsCaller");

                for (String tableName : tablesList)
                {
                    // Old rows are removed from both tables on every edit. New ones are added only
                    // when the list key is present and ALL_TARGETS or ALL_CALLERS is not true in
                    // profileDetails.
                    Criteria deltarget = new Criteria(Column.getColumn(tableName, "REPORT_PROFILE_ID"), reportProfileId, 0);
                    DataObject target = persistence.get(tableName, deltarget);
                    target.deleteRows(tableName, deltarget);
                    String idType = tableName.equalsIgnoreCase("O365ReportProfileVsTarget") ? "TARGETS" : "CALLERS";
                    if (profileDetails.has(idType))
                    {
                        if (!profileDetails.optBoolean("ALL_" + idType))
                        {
                            JSONArray targetArray = new JSONArray(profileDetails.optString(idType));
                            for (int i = 0; i < targetArray.length(); i++)
                            {
                                Row targetRow = new Row(tableName);
                                JSONObject targteObj = targetArray.getJSONObject(i);
                                targetRow.set("REPORT_PROFILE_ID", reportProfileId);
                                targetRow.set("OBJECT_ID", targteObj.getString("OBJECT_ID"));
                                targetRow.set("USER_PRINCIPAL_NAME", targteObj.getString("USER_PRINCIPAL_NAME"));
                                targetRow.set("OBJECT_TYPE", targteObj.getString("TARGET_TYPE"));

                                target.addRow(targetRow);
                            }
                        }
                    }
                    persistence.update(target);

                }
            }
            else
            {
                throw new Exception("Name already exists");
            }
        }
        else
        {
            throw new Exception("Profile Not Found");
        }
        return profile;
    }

    /**
     * Copies RECIPIENT_TYPE_DETAILS from the account's mailbox rows onto the entries of users
     * whose USER_PRINCIPAL_NAME matches MAILBOX_UPN, ignoring case. The array is changed in place
     * and also returned, and entries with no mailbox keep what they had. Every result row is
     * compared with every user, so the cost grows with their product. Errors are printed, and the
     * array is returned as far as it was updated.
     */
    public static JSONArray updateRecipientTypes(JSONArray users, Long accountId)
    {
        DataSet dataSet = null;
        Connection connection = null;
        try
        {
            // Collects the principal names so that one query fetches all matching mailboxes.
            String list[] = new String[users.length()];
            for (int i = 0; i < users.length(); i++)
            {
                list[i] = users.getJSONObject(i).getString("USER_PRINCIPAL_NAME");
            }
            Criteria crit = new Criteria(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"), accountId, 0);
            crit = crit.and(new Criteria(Column.getColumn("O365Mailboxes", "MAILBOX_UPN"), list, 8));
            String[] columnList = new String[] { "OBJECT_ID", "MAILBOX_UPN", "RECIPIENT_TYPE_DETAILS" };
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365Mailboxes"));
            query.addSelectColumns(DBUtil.getSelectColumnList("O365Mailboxes", columnList));
            query.setCriteria(crit);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);

            if (dataSet.next())
            {
                do
                {
                    for (int i = 0; i < users.length(); i++)
                    {
                        if (users.getJSONObject(i).getString("USER_PRINCIPAL_NAME").equalsIgnoreCase((String) dataSet.getValue("MAILBOX_UPN")))
                        {
                            users.getJSONObject(i).put("RECIPIENT_TYPE_DETAILS", dataSet.getValue("RECIPIENT_TYPE_DETAILS"));
                        }
                    }
                }
                while (dataSet.next());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The data set is closed before its connection, and each close has its own catch, so a
            // failure in one does not skip the other.
            if (dataSet != null)
            {
                try
                {
                    dataSet.close();
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
            if (connection != null)
            {
                try
                {
                    connection.close();
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return users;
    }

    /**
     * Counts the rows of tableName that satisfy crit after the join. O365groups is counted by
     * GROUP_ID and other tables by OBJECT_ID. Returns null when counting fails.
     */
    public static Long getCount(String tableName, Join join, Criteria crit)
    {
        Long count = null;

        try
        {
            SelectQuery countQuery = new SelectQueryImpl(Table.getTable(tableName));

            countQuery.addSelectColumn(Column.getColumn(tableName, tableName.equalsIgnoreCase("O365groups") ? "GROUP_ID" : "OBJECT_ID"));
            countQuery.addJoin(join);
            countQuery.setCriteria(crit);

            count = (long) ReportHandler.getQueryResultCount(countQuery);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return count;
    }


    /**
     * Writes one O365HDTActivityDetails row for each report profile found among ids. The row
     * records the profile name, the technician's login, the time, the client IP, the account name
     * when the profile has one, and an audit or alert category. Ids with no row are skipped.
     * Callers run this before changing or deleting the profiles, so the names can still be read.
     */
    private static void updateAuditAlertActivities(Long[] ids, JSONObject activity) throws Exception {
        Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), ids, 8);
        DataObject dataObject = CommonUtil.getPersistence().get("O365ReportProfiles", c);
        if (!dataObject.isEmpty()) {
            Iterator<Row> iterator = dataObject.getRows("O365ReportProfiles");
            DataObject activityDO = CommonUtil.getPersistence().constructDataObject();
            while (iterator.hasNext()) {
                Row reportProfile = iterator.next();
                Row activityRow = new Row("O365HDTActivityDetails");
                activityRow.set("TARGET", reportProfile.get("REPORT_PROFILE_NAME"));
                activityRow.set("ACTIVITY_TYPE_ID", activity.getString("ACTIVITY_TYPE_ID"));
                activityRow.set("STATUS", activity.getString("STATUS"));
                activityRow.set("ACTIVITY_TIME", new Timestamp(System.currentTimeMillis()));
                activityRow.set("TECHNICIAN_NAME", AuthUtil.getUserCredential().getLoginName());
                if (reportProfile.get("O365_ACCOUNT_ID") != null)
                    activityRow.set("O365_ACCOUNT_NAME", Office365Handler.getAccountDetails((Long) reportProfile.get("O365_ACCOUNT_ID")).get("O365_ACCOUNT"));
                // Only a PROFILE_TYPE whose text is "1" counts as audit; any other value,
                // including -1, is filed as alert.
                if (reportProfile.get("PROFILE_TYPE").toString().equals("1"))
                    activityRow.set("CATEGORY_ID", HDTAuditHandler.ACTIVITY_AUDIT);
                else
                    activityRow.set("CATEGORY_ID", HDTAuditHandler.ACTIVITY_ALERT);
                activityRow.set("CLIENT_IP", activity.opt("CLIENT_IP"));
                activityDO.addRow(activityRow);
            }
            CommonUtil.getPersistence().update(activityDO);
        }
    }

    /**
     * Records an enable or disable activity for each profile, then sets ENABLED on all of them
     * with one UpdateQuery. Returns an empty object.
     */
    public static JSONObject enableDisableProfiles(JSONArray profileIds, Boolean enable) throws Exception
    {
        JSONObject activity = new JSONObject();
        activity.put("ACTIVITY_TYPE_ID", enable.booleanValue() ? HDTAuditHandler.ENABLE : HDTAuditHandler.DISABLE);
        // STATUS holds a resource key, not display text.
        activity.put("STATUS", "o365.admin.report_profiles.success_update");
        activity.put("CLIENT_IP", AuthUtil.getUserCredential().getHostName());
        Long[] ids = new Long[profileIds.length()];
        for (int i = 0; i < profileIds.length(); i++)
            ids[i] = profileIds.getLong(i);
        updateAuditAlertActivities(ids, activity);
        Criteria c = new Criteria(Column.getColumn(REPORT_PROFILE_TABLE, "REPORT_PROFILE_ID"), ids, 8);
        UpdateQuery updateQuery = new UpdateQueryImpl(REPORT_PROFILE_TABLE);
        updateQuery.setUpdateColumn("ENABLED", enable);
        updateQuery.setCriteria(c);
        CommonUtil.getPersistence().update(updateQuery);
        return new JSONObject();
    }

    /**
     * Records the caller's activity first, because updateAuditAlertActivities reads
     * REPORT_PROFILE_NAME from the rows this method then deletes. activity must carry
     * ACTIVITY_TYPE_ID and STATUS.
     */
    public static void deleteProfiles(JSONArray profileIds, JSONObject activity) throws Exception {
        Long[] ids = new Long[profileIds.length()];
        for (int i = 0; i < profileIds.length(); i++)
            ids[i] = profileIds.getLong(i);
        updateAuditAlertActivities(ids, activity);
        Criteria c = new Criteria(Column.getColumn(REPORT_PROFILE_TABLE, "REPORT_PROFILE_ID"), ids, 8);
        // Deletes the report-profile rows whose ids are in the list.
        CommonUtil.getPersistence().delete(c);
    }

    /**
     * Picks the bundle from the DEFAULT_LOCALE product parameter, falling back to en_US when it is
     * null or starts with "--".
     */
    public static void populateDefaultProfiles(Long userId, Long o365AccountId) throws Exception {
        String locale = CommonUtil.getProductParamValue("DEFAULT_LOCALE");
        if (locale == null || locale.startsWith("--"))
            populateDefaultProfiles(userId, o365AccountId, I18N.getInstance().getBundle(I18NUtil.getLocale("en_US")));
        else
            populateDefaultProfiles(userId, o365AccountId, I18N.getInstance().getBundle(I18NUtil.getLocale(locale)));
    }

    /**
     * Creates one report profile for o365AccountId from each O365DefaultAuditProfiles row, in
     * ascending PRIORITY. Each gets a menu row, a default view, an optional filtered view, alert
     * settings when PROFILE_TYPE is 2, and copied actions. Nothing is created when the license
     * neither allows all services nor includes AUDIT. New rows are collected in dobj and saved by
     * one update at the end; errors are printed, not thrown.
     */
    public static void populateDefaultProfiles(Long userId, Long o365AccountId, ADSResourceBundle rb)
    {
        Persistence persistence = null;
        Connection connection = null;
        DataSet dataset = null;
        try
        {
            LicenseManager licenseManager = LicenseManager.getInstance();
            if (!licenseManager.allowAllServices && !licenseManager.moduleVsService.containsKey("AUDIT"))
            {
                return;
            }
            persistence = CommonUtil.getPersistence();
            List<String> tableList = new ArrayList<String>();
            tableList.add(PROFILE_TABLE);
            tableList.add("O365DefaultAuditProfiles");
            tableList.add("O365DefaultProfileVsActions");
            List<String> optTableList = new ArrayList<String>();
            optTableList.add("O365DefaultProfileVsActions");
            Criteria crit = null;
            // Integrated products limit the defaults to the license's AUDIT services.
            if (ProductHandler.isIntegratedProduct)
            {
                Column column = Column.getColumn(PROFILE_TABLE, "O365_SERVICE");
                crit = new Criteria(column, licenseManager.moduleVsService.get("AUDIT").toArray(), 8, false);
            }
            // O365DefaultProfileVsActions is fetched as an optional table, so defaults that have
            // no actions are still returned.
            DataObject dobj = persistence.get(tableList, optTableList, crit);
            dobj.sortRows("O365DefaultAuditProfiles", new SortColumn[]
            { new SortColumn("O365DefaultAuditProfiles", "PRIORITY", true) });
            Date tN = new Date();
            Timestamp timeNow = new Timestamp(tN.getTime());

            Iterator<Row> defProfileRows = dobj.getRows("O365DefaultAuditProfiles");

            while (defProfileRows.hasNext())
            {
                Row defProfileRow = defProfileRows.next();

                Row profileRow = new Row(REPORT_PROFILE_TABLE);
                List<String> profileColNames = defProfileRow.getColumns();
                Integer priority = (Integer) defProfileRow.get("PRIORITY");

                for (String profileColName : profileColNames)
                {
                    // The skipped columns are either generated or moved to other rows: the view
                    // name and filter go to a custom view, the message and severity to alert
                    // settings, and CATEGORY_GROUP and PRIORITY to the menu row.
                    if (profileColName.equalsIgnoreCase("REPORT_PROFILE_ID") || profileColName.equalsIgnoreCase("VIEW_FILTER") || profileColName.equalsIgnoreCase("VIEW_NAME") || profileColName.equalsIgnoreCase("CATEGORY_GROUP") || profileColName.equalsIgnoreCase("ALERT_MESSAGE") || profileColName.equalsIgnoreCase("SEVERITY") || profileColName.equalsIgnoreCase("PRIORITY"))
                    {
                        continue;
                    }

                    // The default's name and description are resource keys and are stored as
                    // localised text.
                    if (profileColName.equalsIgnoreCase("REPORT_PROFILE_NAME") || profileColName.equalsIgnoreCase("DESCRIPTION")){
                        profileRow.set(profileColName, rb.getString((String)defProfileRow.get(profileColName)));
                    }else{
                        profileRow.set(profileColName, defProfileRow.get(profileColName));
                    }

                }

                profileRow.set("CREATED_TIME", timeNow);
                profileRow.set("MODIFIED_TIME", timeNow);
                profileRow.set("CREATED_BY", userId);
                profileRow.set("MODIFIED_BY", userId);
                profileRow.set("O365_ACCOUNT_ID", o365AccountId);

                dobj.addRow(profileRow);

                // Ids are filled inside the loop, so this profile's REPORT_PROFILE_ID is known
                // before the menu, view, alert and action rows that refer to it are built.
                persistence.fillGeneratedValues(dobj);
                // Passing dobj makes createAuditLHSRow leave USER_ID unset and merge the menu
                // table into dobj. Menu rows added for earlier defaults therefore count when the
                // next priority is picked. For example, two defaults in a group whose highest
                // existing child has priority 4 get 5 and then 6.
                dobj.addRow(createAuditLHSRow(dobj, profileRow, (String) defProfileRow.get("CATEGORY_GROUP"), priority));
                Long reportProfileId = (Long) profileRow.get("REPORT_PROFILE_ID");

                // The default view has no USER_ID, and getCustomViews includes views with a null
                // USER_ID, so every user sees it.
                Row defaultView = new Row("O365ReportProfileCustomView");

                defaultView.set("VIEW_NAME", rb.getString("o365.admin.report_profile.default_view"));

                defaultView.set("REPORT_PROFILE_ID", reportProfileId);
                defaultView.set("VIEW_TYPE", VIEW_ONLY_PROFILE);
                dobj.addRow(defaultView);

                // A default with a VIEW_FILTER also gets a user view of VIEW_TYPE 1 owned by
                // userId, named from its VIEW_NAME key.
                if (defProfileRow.get("VIEW_FILTER") != null)
                {
                    Row customViewRow = new Row("O365ReportProfileCustomView");
                    customViewRow.set("VIEW_NAME", rb.getString((String) defProfileRow.get("VIEW_NAME")));
                    customViewRow.set("VIEW_FILTER", defProfileRow.get("VIEW_FILTER"));
                    customViewRow.set("USER_ID", userId);
                    customViewRow.set("REPORT_PROFILE_ID", reportProfileId);
                    customViewRow.set("VIEW_TYPE", Long.valueOf(1L));
                    dobj.addRow(customViewRow);
                }

                // Alert defaults get a settings row. A null message falls back to the default
                // alert-message key, and a null severity to 1.
                if (((Long) defProfileRow.get("PROFILE_TYPE")).longValue() == 2L)
                {
                    Row alertSettingsRow = new Row("O365AlertProfileSettings");
                    alertSettingsRow.set("REPORT_PROFILE_ID",reportProfileId);

                    if (defProfileRow.get("ALERT_MESSAGE")!= null)
                    {
                        alertSettingsRow.set("ALERT_MESSAGE", rb.getString((String)defProfileRow.get("ALERT_MESSAGE")));
                    }
                    else
                    {
                        alertSettingsRow.set("ALERT_MESSAGE", rb.getString("o365.alert.default_alert_message"));
                    }

                    if (defProfileRow.get("SEVERITY") != null)
                    {
                        alertSettingsRow.set("SEVERITY", defProfileRow.get("SEVERITY"));
                    }
                    else
                    {
                        alertSettingsRow.set("SEVERITY", Long.valueOf(1L));
                    }

                    dobj.addRow(alertSettingsRow);
                }

                // The default's actions are found by the default's own REPORT_PROFILE_ID and
                // copied with that column replaced by the new id.
                Iterator<Row> defProfileActionRows = dobj.getRows("O365DefaultProfileVsActions", new Criteria(Column.getColumn("O365DefaultProfileVsActions", "REPORT_PROFILE_ID"), defProfileRow.get("REPORT_PROFILE_ID"), 0));

                while (defProfileActionRows.hasNext())
                {
                    Row defProfileActionRow = defProfileActionRows.next();

                    Row profileActionRow = new Row("O365ReportProfileVsParameters");
                    List<String> profileActionColNames = defProfileActionRow.getColumns();

                    for (String profileActionColName : profileActionColNames)
                    {
                        if (profileActionColName.equalsIgnoreCase("REPORT_PROFILE_ID"))
                        {
                            profileActionRow.set("REPORT_PROFILE_ID", reportProfileId);
                        }
                        else
                        {
                            profileActionRow.set(profileActionColName, defProfileActionRow.get(profileActionColName));
                        }
                    }

                    dobj.addRow(profileActionRow);
                }
            }

            persistence.update(dobj);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            DBUtil.safeClose(connection, dataset);
        }
    }

    /**
     * Builds a user-owned menu row, reading the menu table fresh from the database.
     */
    public static Row createAuditLHSRow(Row profileDetails, String catGroup, Integer priority)
    {
        return createAuditLHSRow(null, profileDetails, catGroup, priority);
    }

    /**
     * Builds, without saving, an O365ProfileLHSPanelMenus row for a report profile under the menu
     * whose CATEGORY_GROUP equals catGroup. Its PRIORITY is one above the highest child of that
     * menu, or 1 when the menu has no children. Without a matching menu, PRIORITY is priority + 1
     * and PARENT_MENU_ID stays null. Any exception, including a null priority in that last case,
     * is logged and null is returned.
     */
    public static Row createAuditLHSRow(DataObject dataObject, Row profileDetails, String catGroup, Integer priority)
    {
        Row r = null;
        try
        {
            // A supplied dataObject marks a default profile, and USER_ID is then left unset.
            Boolean isDefault = dataObject != null;
            Persistence persistence = CommonUtil.getPersistence();
            Criteria c = new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "CATEGORY_GROUP"), catGroup, 0);
            if (dataObject == null)
            {
                dataObject = persistence.get("O365ProfileLHSPanelMenus", (Criteria) null);
            }
            else if (!dataObject.containsTable("O365ProfileLHSPanelMenus"))
            {
                dataObject.merge(persistence.get("O365ProfileLHSPanelMenus", (Criteria) null));
            }

            // The descending sort makes getRow return the highest-priority match, both for the
            // child lookup and for the TAB_ID fallback.
            SortColumn sort = new SortColumn(Column.getColumn("O365ProfileLHSPanelMenus", "PRIORITY"), false);
            dataObject.sortRows("O365ProfileLHSPanelMenus", new SortColumn[]
            { sort });
            Row parentRow = dataObject.getRow("O365ProfileLHSPanelMenus", c);
            Long parentMenuId = parentRow != null ? (Long) parentRow.get("MENU_ID") : null;
            Row highestPri = dataObject.getRow("O365ProfileLHSPanelMenus", new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "PARENT_MENU_ID"), parentMenuId, 0));
            // Example: when the parent's children have PRIORITY 3 and 7, this picks 7 and the new
            // row gets 8; with no children it picks 0 and the row gets 1.
            Integer highestPriority = parentMenuId == null ? priority : highestPri != null ? (Integer) highestPri.get("PRIORITY") : 0;

            Long profileType = (Long) profileDetails.get("PROFILE_TYPE");

            r = new Row("O365ProfileLHSPanelMenus");
            r.set("MENU_NAME", profileDetails.get("REPORT_PROFILE_NAME"));
            r.set("MENU_DISPLAY_NAME", profileDetails.get("REPORT_PROFILE_NAME"));
            r.set("PRIORITY", (Integer) (highestPriority + 1));
            r.set("REPORT_PROFILE_ID", profileDetails.get("REPORT_PROFILE_ID"));
            // LINK_TO is chosen by the absolute PROFILE_TYPE: 1 and -1 open the audit view, 2 and
            // -2 the alert view, and any other value leaves it unset.
            if (Math.abs(profileType) == 1L)
                r.set("LINK_TO", "audit.viewProfile");
            else if (Math.abs(profileType) == 2L)
                r.set("LINK_TO", "alert.viewAlert");
            if (!isDefault)
            {
                r.set("USER_ID", profileDetails.get("CREATED_BY"));
            }
            // Without a parent menu, TAB_ID is taken from the highest-priority row of the menu
            // table.
            r.set("TAB_ID", parentRow != null ? parentRow.get("TAB_ID") : dataObject.getFirstRow("O365ProfileLHSPanelMenus").get("TAB_ID"));
            r.set("PARENT_MENU_ID", parentMenuId);
            r.set("PROFILE_TYPE", profileType);
            r.set("PROFILE_ID", profileDetails.get("PROFILE_ID"));
            r.set("O365_ACCOUNT_ID", profileDetails.get("O365_ACCOUNT_ID"));
        }
        catch(Exception e){
        	logger.info("Error occurred during createAuditLHSRow");
        	logger.info("profileDetails:"+profileDetails.toString());
        	logger.info("catGroup:"+catGroup);
        	e.printStackTrace();;
        }
        return r;
    }


    /**
     * Uses the default resource bundle for labels.
     */
    public static void getProfileDetails(JSONObject profileDetails) throws Exception
    {
        getProfileDetails(profileDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Fills profileDetails with the report profile named by its REPORT_PROFILE_ID, then its base
     * profile, then the custom export settings. Base-profile columns come second and replace keys
     * with the same name; the base profile's DESCRIPTION is not copied.
     */
    public static void getProfileDetails(JSONObject profileDetails, ADSResourceBundle rb) throws Exception
    {
        Persistence persistence;
        ArrayList tables = new ArrayList();
        tables.add(PROFILE_TABLE);
        tables.add(REPORT_PROFILE_TABLE);
        persistence = CommonUtil.getPersistence();
        // One fetch over both tables filtered by REPORT_PROFILE_ID; the base-profile row is then
        // read from the same data object.
        DataObject profileObj = persistence.get(tables, new Criteria(Column.getColumn(REPORT_PROFILE_TABLE, "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), 0));
        Row r = profileObj.getFirstRow(REPORT_PROFILE_TABLE);
        for (String column : r.getColumns())
        {
            if (column.equalsIgnoreCase("ENABLED"))
            {
                // DISABLED is added as the inverse of ENABLED.
                profileDetails.put("DISABLED", !(boolean) r.get(column));
            }
            profileDetails.put(column, r.get(column));
        }
        r = profileObj.getFirstRow(PROFILE_TABLE);
        for (String column : r.getColumns())
        {
            if (!column.equalsIgnoreCase("DESCRIPTION"))
            {
                if (column.equalsIgnoreCase("DISPLAY_NAME") || column.equalsIgnoreCase("CATEGORY_DISPLAY_NAME")
                    || column.equalsIgnoreCase("SERVICE_DISPLAY_NAME"))
                {
                    profileDetails.put(column, rb.getString((String) r.get(column)));
                }
                else
                {
                    profileDetails.put(column, r.get(column));
                }
            }
        }
        ProfileExportHandler.getCustomExportSettings(profileDetails);
        // Disables the profile when the license does not cover its service.
        LicenseManager licenseManager = LicenseManager.getInstance();
        JSONObject errorObject = licenseManager.getErrorObject("AUDIT", "PROFESSIONAL", profileDetails.getString("O365_SERVICE"));
        // The license check changes only the returned JSON, adding ENABLED false, a status message
        // and promotion fields; the stored row keeps its value. ALL_ALERT profiles are exempt
        // whenever the license has any AUDIT entry.
        if (errorObject.optString("ERROR_MESSAGE", null) != null)
        {
            if (profileDetails.getString("O365_SERVICE").equalsIgnoreCase("ALL_ALERT") && LicenseManager.getInstance().moduleVsService.containsKey("AUDIT"))
                return;
            String string = errorObject.getString("ERROR_MESSAGE");
            profileDetails.put("lSTATUS", rb.handleGetObject(string, new String[] { LicenseManager.getInstance().licenseName }));
            profileDetails.put("PROMOTION_URL", errorObject.getString("PROMOTION_URL"));
            profileDetails.put("PROMOTION_TEXT", errorObject.getString("PROMOTION_TEXT"));
            profileDetails.put("ENABLED", false);
        }
    }

    /**
     * Uses the default resource bundle for labels.
     */
    public static JSONObject getProfileClassification(ArrayList profiles)
    {
        return getProfileClassification(profiles, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Lists the enabled base profiles as category options, grouped by licensed service. Each
     * O365_SERVICE value maps to an array of {SERVER_VALUE profile id, CLIENT_VALUE localised
     * name, CATEGORY_GROUP}. ALL_SERVICES holds one {CLIENT_VALUE, SERVER_VALUE} per service, and
     * ALL_CATEGORIES holds each DISPLAY_NAME key once. A non-null profiles list limits the result
     * to those profile ids. On failure the object is returned as far as it was built.
     */
    public static JSONObject getProfileClassification(ArrayList profiles, ADSResourceBundle rb)
    {
        JSONObject auditDetails = new JSONObject();
        SelectQuery query = new SelectQueryImpl(Table.getTable(PROFILE_TABLE));

        List<Column> columns = new ArrayList<Column>();
        columns.add(Column.getColumn(PROFILE_TABLE, "PROFILE_ID"));
        columns.add(Column.getColumn(PROFILE_TABLE, "CATEGORY_GROUP"));
        columns.add(Column.getColumn(PROFILE_TABLE, "DISPLAY_NAME"));
        columns.add(Column.getColumn(PROFILE_TABLE, "O365_SERVICE"));
        columns.add(Column.getColumn(PROFILE_TABLE, "SERVICE_DISPLAY_NAME"));

        // Grouping by every selected column merges identical rows into one.
        GroupByClause gr = new GroupByClause(columns);
        query.addSelectColumns(columns);
        query.setGroupByClause(gr);

        Criteria c = new Criteria(Column.getColumn(PROFILE_TABLE, "PROFILE_BASE_TYPE"), 0L, 5);

        c = c.and(new Criteria(Column.getColumn(PROFILE_TABLE, "DEFAULT_ENABLED"), true, 0));

        if (profiles != null)
        {
            c = c.and(new Criteria(Column.getColumn(PROFILE_TABLE, "PROFILE_ID"), profiles.toArray(), 8));
        }

        LicenseManager licenseManager = LicenseManager.getInstance();
        if (!LicenseManager.allowAllServices)
        {
            HashMap<String, HashSet<String>> moduleVsServices = LicenseManager.moduleVsService;
            if (moduleVsServices.containsKey("AUDIT"))
            {
                if (!moduleVsServices.get("AUDIT").contains("ALL"))
                {
                    c = c.and(new Criteria(Column.getColumn(PROFILE_TABLE, "O365_SERVICE"), moduleVsServices.get("AUDIT").toArray(), 8));
                }
            }
        }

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

            while (ds.next())
            {
                String service = ds.getValue("O365_SERVICE").toString();
                // The first row of a service creates its array and its ALL_SERVICES entry. The
                // label key is built by lower-casing the service, so a service SVC reads
                // o365.audit.service_name.svc.
                if (!auditDetails.has(service))
                {
                    JSONArray categories = new JSONArray();
                    services.put(new JSONObject().put("CLIENT_VALUE", rb.getString("o365.audit.service_name." + service.toLowerCase())).put("SERVER_VALUE", service));
                    JSONObject cat = new JSONObject();
                    cat.put("SERVER_VALUE", ds.getValue("PROFILE_ID"));
                    cat.put("CLIENT_VALUE", rb.getString((String) ds.getValue("DISPLAY_NAME")));
                    cat.put("CATEGORY_GROUP", ds.getValue("CATEGORY_GROUP"));
                    categories.put(cat);
                    // ALL_CATEGORIES keeps the first occurrence of each DISPLAY_NAME key. If
                    // services A and B, read in that order, both have a profile with the same key,
                    // only A's entry, with A's profile id, is listed.
                    if (!catList.contains(ds.getValue("DISPLAY_NAME")))
                    {
                        catList.add(ds.getValue("DISPLAY_NAME"));
                        allCategories.put(cat);
                    }

                    auditDetails.put((String) ds.getValue("O365_SERVICE"), categories);
                }
                else
                {
                    JSONArray categories = auditDetails.getJSONArray((String) ds.getValue("O365_SERVICE"));
                    JSONObject cat = new JSONObject();
                    cat.put("SERVER_VALUE", ds.getValue("PROFILE_ID"));
                    cat.put("CLIENT_VALUE", rb.getString((String) ds.getValue("DISPLAY_NAME")));
                    cat.put("CATEGORY_GROUP", ds.getValue("CATEGORY_GROUP"));
                    categories.put(cat);
                    if (!catList.contains(ds.getValue("DISPLAY_NAME")))
                    {
                        catList.add(ds.getValue("DISPLAY_NAME"));
                        allCategories.put(cat);;
                    }

                    auditDetails.put((String) ds.getValue("O365_SERVICE"), categories);
                }
            }

            auditDetails.put("ALL_SERVICES", services);
            auditDetails.put("ALL_CATEGORIES", allCategories);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            DBUtil.safeClose(con, ds);
        }

        return auditDetails;
    }

    public static JSONArray getProfileCategory(String service) throws Exception
    {
        return getProfileCategory(service, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Returns {SERVER_VALUE, CLIENT_VALUE} for the CATEGORY of each enabled base profile of
     * service, the label being the localised CATEGORY key. Profiles that share a category each add
     * their own entry.
     */
    public static JSONArray getProfileCategory(String service, ADSResourceBundle rb) throws Exception
    {
        JSONArray categories = new JSONArray();

        Persistence persistence = CommonUtil.getPersistence();

        Criteria c = new Criteria(Column.getColumn(PROFILE_TABLE, "O365_SERVICE"), service, 0);
        c = c.and(new Criteria(Column.getColumn(PROFILE_TABLE, "DEFAULT_ENABLED"), true, 0));

        DataObject dObj = persistence.get(PROFILE_TABLE, c);

        Iterator it = dObj.getRows(PROFILE_TABLE);
        while (it.hasNext())
        {
            Row r = (Row) it.next();

            JSONObject category = new JSONObject();
            category.put("SERVER_VALUE", r.get("CATEGORY"));
            category.put("CLIENT_VALUE", rb.getString((String) r.get("CATEGORY")));

            categories.put(category);
        }

        return categories;
    }

    public static JSONObject getProfileActions(JSONObject criteria, ArrayList params) throws Exception
    {
        return getProfileActions(criteria, params, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Returns O365_ACTIONS: the actions of a base profile whose parameter type is 1, each with
     * SERVER_VALUE as its action id, a localised label and ENABLED. With REPORT_PROFILE_ID set,
     * ENABLED shows whether the report profile has chosen the action. Otherwise the base profile
     * is found by O365_SERVICE and PROFILE_ID, and every action has ENABLED false. For alerts, the
     * stored alert settings are merged into criteria's PROFILE_DETAILS.
     */
    public static JSONObject getProfileActions(JSONObject criteria, ArrayList params, ADSResourceBundle rb) throws Exception
    {
        JSONObject categoryInfo = new JSONObject();
        JSONArray actions = new JSONArray();
        Criteria c = null;
        Persistence persistence = CommonUtil.getPersistence();
        DataObject auditActionsObj = null;
        String table = "";
        SelectQuery query = null;

        if (criteria.has("REPORT_PROFILE_ID")&&criteria.get("REPORT_PROFILE_ID")!=null)
        {
            query = new SelectQueryImpl(Table.getTable("O365AuditVsActions"));

            Join auditAction = new Join("O365AuditVsActions", "O365Parameters", new String[] { "PARAMETER_ID" }, new String[] { "PARAMETER_ID" }, 1);

            Join paramValues = new Join("O365AuditVsActions", "O365ParameterValues", new String[] { "PARAMETER_VALUE_ID" }, new String[] { "PARAMETER_VALUE_ID" }, 1);

            // The join criteria match REPORT_PROFILE_ID and ACTION_ID. Below, ENABLED is true only
            // for rows where REPORT_PROFILE_ID comes back non-null.
            Join profileActions = new Join("O365AuditVsActions", "O365ReportProfileVsParameters", new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, 1);

            c = new Criteria(Column.getColumn("O365ReportProfileVsParameters", "REPORT_PROFILE_ID"), criteria.get("REPORT_PROFILE_ID"), 0);
            c = c.and(new Criteria(Column.getColumn("O365ReportProfileVsParameters", "ACTION_ID"), Column.getColumn("O365AuditVsActions", "ACTION_ID"), 0));
            profileActions.setCriteria(c);

            query.addJoin(profileActions);
            query.addJoin(auditAction);
            query.addJoin(paramValues);

            query.addSelectColumn(Column.getColumn("O365ReportProfileVsParameters", "*"));
            query.addSelectColumn(Column.getColumn("O365Parameters", "*"));
            query.addSelectColumn(Column.getColumn("O365ParameterValues", "*"));
            // ACTION_ID of O365AuditVsActions is selected as BASE_ACTION_ID so it stays apart from
            // the ACTION_ID of the joined parameter table; SERVER_VALUE reads this alias.
            Column cd = Column.getColumn("O365AuditVsActions", "ACTION_ID", "BASE_ACTION_ID");
            query.addSelectColumn(cd);
            c = new Criteria(Column.getColumn("O365Parameters", "PARAMETER_TYPE"), 1l, 0);
            c = c.and(new Criteria(Column.getColumn("O365AuditVsActions", "PROFILE_ID"), criteria.get("PROFILE_ID"), 0));
            query.setCriteria(c);
            table = "O365ReportProfileVsParameters";
            auditActionsObj = persistence.get(query);
        }
        else
        {
            if (criteria.has("O365_SERVICE"))
            {
                c = new Criteria(Column.getColumn(PROFILE_TABLE, "O365_SERVICE"), criteria.get("O365_SERVICE"), 0);
            }

            if (criteria.has("PROFILE_ID"))
            {
                c = c != null ? c.and(new Criteria(Column.getColumn(PROFILE_TABLE, "PROFILE_ID"), criteria.get("PROFILE_ID"), 0)) : new Criteria(Column.getColumn(PROFILE_TABLE, "PROFILE_ID"), criteria.get("PROFILE_ID"), 0);
            }

            DataObject dObj = persistence.get(PROFILE_TABLE, c);

            // getRow takes the first matching base profile. If none matches, no query is built.
            Row r = dObj.getRow(PROFILE_TABLE);
            if(r!=null) {
            categoryInfo.put("PROFILE_ID", r.get("PROFILE_ID"));
            Join actionJoin = new Join("O365AuditVsActions", "O365Parameters", new String[] { "PARAMETER_ID" }, new String[] { "PARAMETER_ID" }, 2);
            Join paramValues = new Join("O365AuditVsActions", "O365ParameterValues", new String[] { "PARAMETER_VALUE_ID" }, new String[] { "PARAMETER_VALUE_ID" }, 1);

            query = new SelectQueryImpl(Table.getTable("O365AuditVsActions"));
            c = new Criteria(Column.getColumn("O365Parameters", "PARAMETER_TYPE"), 1l, 0);
            query.addJoin(actionJoin);
            query.addJoin(paramValues);
            query.addSelectColumn(Column.getColumn("O365Parameters", "*"));
            query.addSelectColumn(Column.getColumn("O365ParameterValues", "*"));
            Column cd = Column.getColumn("O365AuditVsActions", "ACTION_ID", "BASE_ACTION_ID");
            query.addSelectColumn(cd);
            query.setCriteria(c.and(new Criteria(Column.getColumn("O365AuditVsActions", "PROFILE_ID"), r.get("PROFILE_ID"), 0)));
            table = "O365Parameters";
            }
        }
        // params replaces the criteria set above with c plus a PARAMETER_VALUE_ID filter and
        // criteria's PROFILE_ID. In the second mode that PROFILE_ID takes the place of the one
        // found by the base-profile lookup.
        if (params != null)
        {
            c = c.and(new Criteria(Column.getColumn("O365AuditVsActions", "PARAMETER_VALUE_ID"), params.toArray(), 8));
            c = c.and(new Criteria(Column.getColumn("O365AuditVsActions", "PROFILE_ID"), criteria.get("PROFILE_ID"), 0));
            query.setCriteria(c);
        }

        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet ds = null;
        try
        {
            connection = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query, connection);
            while (ds.next())
            {
                JSONObject action = new JSONObject();
                action.put("SERVER_VALUE", ds.getValue("BASE_ACTION_ID"));
                action.put("CLIENT_VALUE", rb.getString((String) ds.getValue("PARAMETER_VALUE_DISPLAY")));
                if (table.equalsIgnoreCase("O365Parameters"))
                {
                    action.put("ENABLED", false);
                }
                else
                {
                    if (ds.getValue("REPORT_PROFILE_ID") != null)
                    {
                        action.put("ENABLED", true);
                    }
                    else
                    {
                        action.put("ENABLED", false);
                    }
                }
                actions.put(action);
            }
            // Alert settings are merged into criteria's PROFILE_DETAILS object, which must exist.
            // If getJSONObject throws, the error is printed and O365_ACTIONS is not set.
            if (criteria.has("REPORT_PROFILE_ID") && criteria.get("REPORT_PROFILE_ID") != null && criteria.optBoolean("IS_ALERT")) {
                Criteria alertCrit = new Criteria(Column.getColumn("O365AlertProfileSettings", "REPORT_PROFILE_ID"), criteria.get("REPORT_PROFILE_ID"), 0);
                Row r = persistence.get("O365AlertProfileSettings", alertCrit).getRow("O365AlertProfileSettings", alertCrit);
                List<String> alertColumns = r.getColumns();
                JSONObject alertDetails = criteria.getJSONObject("PROFILE_DETAILS");
                for (String column : alertColumns) {
                    alertDetails.put(column, r.get(column));
                }
                categoryInfo.put("PROFILE_DETAILS", alertDetails);
            }

            categoryInfo.put("O365_ACTIONS", actions);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            DBUtil.safeClose(connection, ds);
        }
        return categoryInfo;
    }

    public static JSONObject getAccountUsers(JSONObject targetProps)
    {
        return getAccountUsers(targetProps, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Returns one page of an account's users, mailboxes or groups for target selection. The model
     * holds NAVIGATION, TABLE_NAME, REPORT_ID, MANAGED_USERS, IS_SEARCH, localised TARGET_COLUMNS
     * and, when rows exist, USERS. Rows are limited to the objects in the report generation that
     * ReportsActionHandler.getReportGenId returns for the current user and account. Errors are
     * printed, and the model is returned as far as it was built.
     */
    public static JSONObject getAccountUsers(JSONObject targetProps, ADSResourceBundle rb)
    {
        JSONObject dataModel = new JSONObject();
        JSONArray users = null;
        DataSet dataSet = null;
        Connection connection = null;
        JSONObject columnObject = null;
        try
        {
            long reportId = 0;
            Long accountId = targetProps.getLong("O365_ACCOUNT_ID");
            String tableName = targetProps.getString("TABLE_NAME");
            String tableColumn = targetProps.getString("TABLE_COLUMN");
            // O365Users is swapped for the table that ManageLicenseHandler.getTableName() returns,
            // joined on OBJECT_ID instead of the supplied TABLE_COLUMN.
            if (tableName.equalsIgnoreCase("O365Users"))
            {
                tableName = ManageLicenseHandler.getTableName();
                tableColumn = "OBJECT_ID";
            }
            String selectTable = targetProps.getString("SELECT_TABLE");

            JSONObject profileDetails = targetProps.optJSONObject("PROFILE_DETAILS");
            JSONObject navigation = targetProps.has("NAVIGATION") ? targetProps.getJSONObject("NAVIGATION") : null;
            JSONObject filterObj = targetProps.has("GROUP_FILTERS") ? targetProps.getJSONObject("GROUP_FILTERS") : null;

            // Column names come from tableColumns: the MAILBOX entry for mailboxes, otherwise the
            // entry named by TARGET_TYPE.
            if (tableName.equalsIgnoreCase("O365Mailboxes"))
            {
                columnObject = tableColumns.getJSONObject("MAILBOX");
            }
            else
            {

                columnObject = tableColumns.getJSONObject(targetProps.getString("TARGET_TYPE"));
            }
            Criteria crit = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, 0);

            int recPerPage = 25;
            int pageNav = 1;
            int startCount = 0;
            int endCount = 0;

            Persistence pObj = CommonUtil.getPersistence();

            // The report is found by the BASE_TABLE value, e.g. ALL_USERS for USERS. Its
            // generation id limits rows through the join with O365ObjectReportResult.
            Criteria c = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), columnObject.getString("BASE_TABLE"), 0);
            DataObject dObj = pObj.get("O365Reports", c);
            reportId = Long.parseLong(dObj.getFirstRow("O365Reports").get("REPORT_ID").toString());
            Long reportGenId = ReportsActionHandler.getReportGenId(reportId, AuthUtil.getUserCredential().getUserId(), accountId, false, null, true);
            crit = crit.and(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenId, 0));
            Join join = new Join(Table.getTable(tableName), Table.getTable("O365ObjectReportResult"), new String[] { tableColumn }, new String[] { tableColumn }, 2);

            Boolean showManage = true;
            Boolean isSearch = false;
            Criteria searchC = null;

            // Each TARGET_COLUMNS entry with a SEARCH_VALUE adds a condition on its SERVER_VALUE
            // column, and all of the conditions must hold.
            if (targetProps.has("TARGET_COLUMNS"))
            {
                JSONArray tableColumns = new JSONArray(targetProps.getString("TARGET_COLUMNS"));
                for (int i = 0; i < tableColumns.length(); i++)
                {
                    if (tableColumns.getJSONObject(i).has("SEARCH_VALUE"))
                    {
                        Criteria searchNew = new Criteria(Column.getColumn(tableName, tableColumns.getJSONObject(i).getString("SERVER_VALUE")), tableColumns.getJSONObject(i).get("SEARCH_VALUE"), 12, false);
                        searchC = searchC != null ? searchC.and(searchNew) : searchNew;
                    }
                }
            }

            if (searchC != null)
            {
                isSearch = true;
                crit = crit.and(searchC);
            }

            // For non-group tables of an account other than -1, rows are narrowed by the UPN
            // column and by the technician's domains for the account when any are listed. Unless
            // ALLOW_ALL is set, they are also limited to MANAGED rows.
            if (!tableName.equalsIgnoreCase("O365Groups") && accountId != -1L)
            {
                HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
                String accountName = Office365Handler.getAccountDetails(accountId).getString("O365_ACCOUNT");
                crit = crit.and(new Criteria(Column.getColumn(tableName, columnObject.getString("UPN")), "", 12));
                if (authObject.accountVsDomainIds.containsKey(accountName) && authObject.accountVsDomainIds.get(accountName).size()>0)
                    crit = crit.and(new Criteria(Column.getColumn(tableName, "O365_DOMAIN_ID"), authObject.accountVsDomainIds.get(accountName).toArray(), 8));
                if (!targetProps.optBoolean("ALLOW_ALL"))
                {
                    crit = crit.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, 0));
                }
            }

            int selectedCount;
            if (navigation != null)
            {
                // Paging values are read as strings and parsed, so the client may send them as
                // text or as numbers.
                recPerPage = navigation.has("RECORDS_PER_PAGE") ? Integer.parseInt(navigation.optString("RECORDS_PER_PAGE", "25")) : 25;
                pageNav = navigation.has("PAGE_NAVIGATION") ? Integer.parseInt(navigation.optString("PAGE_NAVIGATION", "1")) : 1;

                if (navigation.has("SEARCH_QUERY"))
                {
                    JSONObject searchQuery = navigation.getJSONObject("SEARCH_QUERY");
                    if (searchQuery.has("USER_NAME") && !searchQuery.getString("USER_NAME").equalsIgnoreCase(""))
                    {
                        crit = crit.and(new Criteria(Column.getColumn(tableName, columnObject.getString("USER_NAME")), searchQuery.getString("USER_NAME"), 12, false));
                    }

                    if (searchQuery.has("UPN") && !searchQuery.getString("UPN").equalsIgnoreCase(""))
                    {
                        crit = crit.and(new Criteria(Column.getColumn(tableName, columnObject.getString("UPN")), searchQuery.getString("UPN"), 12, false));
                    }
                }

                if (navigation.has("FILTER_BY_MANAGED"))
                {
                    crit = crit.and(new Criteria(Column.getColumn(tableName, "MANAGED"), navigation.getBoolean("FILTER_BY_MANAGED"), 0));
                }

                // MANAGED_USERS is recounted when a filter or search is sent or the client did not
                // send SELECTED_COUNT; otherwise the client's count is reused. The count adds
                // MANAGED = true except for groups.
                if (navigation.has("FILTER_BY_MANAGED") || navigation.has("SEARCH_QUERY") || navigation.has("SEARCH_RECPIENT") || !navigation.has("SELECTED_COUNT"))
                {
                    Criteria countCriteria = crit;
                    if (!tableName.equalsIgnoreCase("O365groups"))
                    {
                        countCriteria = countCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, 0));
                    }

                    selectedCount = getCount(tableName, join, countCriteria).intValue();
                }
                else
                {
                    selectedCount = navigation.getInt("SELECTED_COUNT");
                }
            }
            else
            {
                int tot = getCount(tableName, join, crit).intValue();

                Criteria countCriteria = crit;
                if (!tableName.equalsIgnoreCase("O365Groups"))
                {
                    countCriteria = countCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, 0));
                }
                selectedCount = getCount(tableName, join, countCriteria).intValue();
            }

            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));

            // When a profile is given, the target or caller table in SELECT_TABLE is joined on
            // OBJECT_ID for that REPORT_PROFILE_ID. Its REPORT_PROFILE_ID column shows whether the
            // row is already chosen, and IS_ENABLED switches the join type.
            if (profileDetails != null&&profileDetails.has("REPORT_PROFILE_ID"))
            {
                Criteria c1 = new Criteria(Column.getColumn(selectTable, "REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"), 0);
                Join profileJoin = new Join(Table.getTable(tableName), Table.getTable(selectTable), new String[] { tableColumn }, new String[] { "OBJECT_ID" }, targetProps.optBoolean("IS_ENABLED") ? 2 : 1);
                Criteria c2 = new Criteria(Column.getColumn(tableName, tableColumn), Column.getColumn(selectTable, "OBJECT_ID"), 0);
                profileJoin.setCriteria(c1.and(c2));
                query.addJoin(profileJoin);
                query.addSelectColumn(Column.getColumn(selectTable, "REPORT_PROFILE_ID"));
            }

            query.addJoin(join);
            String[] columnList = null;
            String upn = "";
            // Column order matters: the loop below reads index 0 as the id, 1 as the display name
            // and 2 as the principal name or mail address.
            if (tableName.equalsIgnoreCase("O365Users"))
            {
                columnList = new String[] { "OBJECT_ID", "DISPLAY_NAME", "USER_PRINCIPAL_NAME", "MANAGED", "IS_DELETED", "RECIPIENT_TYPE_DETAILS" };
                upn = "USER_PRINCIPAL_NAME";
                query.addSortColumn(new SortColumn(tableName, "USER_PRINCIPAL_NAME", true));
            }
            else if (tableName.equalsIgnoreCase("O365Mailboxes"))
            {
                columnList = new String[] { "OBJECT_ID", "MAILBOX_DISPLAY_NAME", "MAILBOX_UPN", "MANAGED", "RECIPIENT_TYPE_DETAILS" };
                upn = "MAILBOX_UPN";
                query.addSortColumn(new SortColumn(tableName, "MAILBOX_UPN", true));
            }
            else if (tableName.equalsIgnoreCase("O365Groups"))
            {
                columnList = new String[] { tableColumn, "DISPLAY_NAME", "EMAIL_ADDRESS", "GROUP_TYPE" };
                upn = "EMAIL_ADDRESS";
                query.addSortColumn(new SortColumn(tableName, "DISPLAY_NAME", true));
            }
            query.addSelectColumns(DBUtil.getSelectColumnList(tableName, columnList));
            query.setCriteria(crit);

            if (filterObj != null)
            {
                // GROUPS keeps only members of the chosen groups, matched by principal name or
                // mail address against O365GroupMembers.EMAIL_ADDRESS. REPORT_ID then points to
                // the group-members report, and if that report has no generation, an eSTATUS
                // message asks for it.
                if (filterObj.has("GROUPS"))
                {
                    String[] groupIds = JSONUtil.getStringArray(filterObj.getJSONArray("GROUPS"));
                    query.addJoin(new Join(Table.getTable(tableName), Table.getTable("O365GroupMembers"), new String[] { upn }, new String[] { "EMAIL_ADDRESS" }, 2));
                    crit = crit.and(Column.getColumn("O365GroupMembers", "GROUP_ID"), groupIds, 8);
                    crit = crit.and(Column.getColumn("O365GroupMembers", "O365_ACCOUNT_ID"), accountId, 0);
                    query.setCriteria(crit);
                    reportId = ReportHandler.getReportId("GROUP_MEMBERS");

                    Long groupMembersGenId = ReportsActionHandler.getReportGenId(reportId, AuthUtil.getUserCredential().getUserId(), accountId, false, null, true);
                    if (groupMembersGenId == null)
                    {
                        dataModel.put("eSTATUS", rb.getString("o365.component.users_selection.generate_report"));
                    }
                }
                else if (filterObj.has("USERS"))
                {
                    // USERS keeps only the listed object ids.
                    String[] userId = JSONUtil.getStringArray(filterObj.getJSONArray("USERS"));
                    crit = crit.and(Column.getColumn(tableName, "OBJECT_ID"), userId, 8);
                    query.setCriteria(crit);
                }
            }

            // Clamping works as in getProfiles, but an empty result gives page 1 rather than 0.
            // With 0 rows, maxPageNav is 0, the page becomes 1 and startCount 1, while START_COUNT
            // and END_COUNT are reported as 0.
            int totalUsers = ReportHandler.getQueryResultCount(query);
            int maxPageNav = totalUsers / recPerPage;

            if (pageNav == -1 || pageNav > maxPageNav)
            {
                if (totalUsers % recPerPage == 0)
                {
                    pageNav = Math.max(maxPageNav, 1);
                }
                else
                {
                    pageNav = maxPageNav + 1;
                }
            }

            startCount = 1 + ((recPerPage * pageNav) - recPerPage);

            query.setRange(new Range(startCount, recPerPage));

            RelationalAPI relationalAPI = RelationalAPI.getInstance();

            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            users = new JSONArray();

            if (dataSet.next())
            {
                do
                {
                    JSONObject usersDetails = new JSONObject();
                    usersDetails.put("OBJECT_ID", dataSet.getValue(columnList[0]));
                    Object upnObject = dataSet.getValue(columnList[2]);
                    String upnValue = upnObject != null ? upnObject.toString() : null;
                    // Missing or empty principal names are shown as "-".
                    if (upnValue != null && !upnValue.equals(""))
                    {
                        usersDetails.put("USER_PRINCIPAL_NAME", upnValue);
                    }
                    else
                    {
                        usersDetails.put("USER_PRINCIPAL_NAME", "-");
                    }

                    usersDetails.put("DISPLAY_NAME", dataSet.getValue(columnList[1]));
                    // ENABLED checks the REPORT_PROFILE_ID key of NAVIGATION, not of
                    // PROFILE_DETAILS, and is true only when the joined row has a value.
                    if (navigation != null && navigation.has("REPORT_PROFILE_ID") && dataSet.getValue("REPORT_PROFILE_ID") != null)
                    {
                        usersDetails.put("ENABLED", true);
                    }
                    else
                    {
                        usersDetails.put("ENABLED", false);
                    }
                    if (tableName.equalsIgnoreCase("O365Users"))
                    {
                        usersDetails.put("RECIPIENT_TYPE_DETAILS", dataSet.getValue("RECIPIENT_TYPE_DETAILS"));
                        usersDetails.put("TARGET_TYPE", "USERS");
                    }
                    else
                    {
                    	if(tableName.equalsIgnoreCase("O365Groups")) {
                    		usersDetails.put("RECIPIENT_TYPE_DETAILS", dataSet.getValue("GROUP_TYPE"));
                    		usersDetails.put("TARGET_TYPE", "GROUPS");
                    	}else {
                    		usersDetails.put("RECIPIENT_TYPE_DETAILS", dataSet.getValue("RECIPIENT_TYPE_DETAILS"));
                    		usersDetails.put("TARGET_TYPE", "USERS");
                    	}
                    }
                    users.put(usersDetails);
                    endCount++;
                }
                while (dataSet.next());

                // User rows get recipient types from mailboxes, overriding the value read above
                // wherever a mailbox matches.
                if (tableName.equalsIgnoreCase("O365Users"))
                {
                    users = updateRecipientTypes(users, accountId);
                }
                dataModel.put("USERS", users);
            }

            if (navigation == null)
                navigation = new JSONObject();
            navigation.put("START_COUNT", totalUsers < 1 ? 0 : startCount);
            // END_COUNT example: page 3 at 25 per page with 3 rows gives 50 + 3 = 53.
            navigation.put("END_COUNT", totalUsers < 1 ? 0 : ((recPerPage * pageNav) - recPerPage) + endCount);
            navigation.put("TOTAL_COUNT", totalUsers);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);
            dataModel.put("NAVIGATION", navigation);
            dataModel.put("TABLE_NAME", tableName);
            dataModel.put("REPORT_ID", reportId);
            dataModel.put("MANAGED_USERS", selectedCount);
            dataModel.put("IS_SEARCH", isSearch);
            JSONArray targetColumns;
            if (targetProps.getString("TARGET_TYPE").equalsIgnoreCase("USERS"))
            {
                // Localised labels are escaped with JSONObject.quote before being placed in the
                // JSON text.
                targetColumns = new JSONArray("[{'CLIENT_VALUE':" + JSONObject.quote(rb.getString("o365.client_value.display_name")) + ",'SERVER_VALUE':'DISPLAY_NAME'},{'CLIENT_VALUE':"
                                              + JSONObject.quote(rb.getString("o365.client_value.email_address")) + ",'SERVER_VALUE':'USER_PRINCIPAL_NAME'}," + "{'CLIENT_VALUE':" + JSONObject.quote(rb.getString("o365.client_value.recipient")) + ","
                                              + "'SERVER_VALUE':'RECIPIENT_TYPE_DETAILS'}]");
            }
            else
            {
                targetColumns = new JSONArray("[{'CLIENT_VALUE':" + JSONObject.quote(rb.getString("o365.client_value.display_name")) + ",'SERVER_VALUE':'DISPLAY_NAME'},{'CLIENT_VALUE':"
                                              + JSONObject.quote(rb.getString("o365.client_value.mail_address")) + ",'SERVER_VALUE':'EMAIL_ADDRESS'},{'CLIENT_VALUE':"
                                              + JSONObject.quote(rb.getString("o365.client_value.group_type")) + ",'SERVER_VALUE':'GROUP_TYPE'}]");

            }
            // Mailboxes replace the header set chosen by TARGET_TYPE with one that uses their own
            // column names.
            if (tableName.equalsIgnoreCase("O365Mailboxes"))
            {
                targetColumns = new JSONArray("[{'CLIENT_VALUE':" + JSONObject.quote(rb.getString("o365.client_value.display_name")) + ",'SERVER_VALUE':'MAILBOX_DISPLAY_NAME'},{'CLIENT_VALUE':"
                                              + JSONObject.quote(rb.getString("o365.client_value.email_address")) + ",'SERVER_VALUE':'MAILBOX_UPN'}," + "{'CLIENT_VALUE':" + JSONObject.quote(rb.getString("o365.client_value.recipient")) + ","
                                              + "'SERVER_VALUE':'RECIPIENT_TYPE_DETAILS'}]");
            }

            dataModel.put("TARGET_COLUMNS", targetColumns);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            DBUtil.safeClose(connection, dataSet);
        }

        return dataModel;
    }

    /**
     * Copies one custom view into profileDetails: the profile's default view when VIEW_TYPE is -1,
     * otherwise the view with VIEW_ID. VIEW_COLUMNS and VIEW_FILTER are parsed from JSON text and
     * flagged through SUMMARY_VIEW and FILTER_VIEW. Nothing is added when no view matches, and
     * errors are printed.
     */
    public static void getViewDetails(JSONObject profileDetails)
    {
        try
        {
            Persistence persistence;
            Criteria c = null;
            // equals is called with the int literal -1, so only an Integer -1 selects the default
            // view; a Long -1 goes to the VIEW_ID lookup.
            if (profileDetails.opt("VIEW_TYPE").equals(-1))
            {
                c = new Criteria(Column.getColumn("O365ReportProfileCustomView", "REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"), 0);
                c = c.and(new Criteria(Column.getColumn("O365ReportProfileCustomView", "VIEW_TYPE"), VIEW_ONLY_PROFILE, 0));
            }
            else
            {
                c = new Criteria(Column.getColumn("O365ReportProfileCustomView", "VIEW_ID"), profileDetails.getLong("VIEW_ID"), 0);
            }
            persistence = CommonUtil.getPersistence();
            DataObject dObj = persistence.get("O365ReportProfileCustomView", c);

            if (!dObj.isEmpty())
            {
                Row r = dObj.getFirstRow("O365ReportProfileCustomView");
                List<String> columns = r.getColumns();

                for (String column : columns)
                {
                    if (column.equalsIgnoreCase("VIEW_COLUMNS"))
                    {
                        if (r.get(column) == null)
                        {
                            profileDetails.put("SUMMARY_VIEW", false);
                        }
                        else
                        {
                            profileDetails.put(column, new JSONArray(r.get(column).toString()));
                            profileDetails.put("SUMMARY_VIEW", true);
                        }
                    }
                    else if (column.equalsIgnoreCase("VIEW_FILTER"))
                    {
                        if (r.get(column) == null)
                        {
                            profileDetails.put("FILTER_VIEW", false);
                        }
                        else
                        {
                            profileDetails.put(column, new JSONArray(r.get(column).toString()));
                            profileDetails.put("FILTER_VIEW", true);
                        }
                    }
                    else
                    {
                        profileDetails.put(column, r.get(column));
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Puts CUSTOM_VIEWS: the VIEW_ID, VIEW_NAME and VIEW_TYPE of the report profile's views owned
     * by the current user or by no user. It is an empty array when there are none.
     */
    public static void getCustomViews(JSONObject auditData) throws Exception
    {
        Persistence persistence;
        Long reportProfileId = auditData.getLong("REPORT_PROFILE_ID");

        Criteria c = new Criteria(Column.getColumn("O365ReportProfileCustomView", "REPORT_PROFILE_ID"), reportProfileId, 0);
        Criteria userCrit = new Criteria(Column.getColumn("O365ReportProfileCustomView", "USER_ID"), AuthUtil.getUserCredential().getUserId(), 0);
        userCrit = userCrit.or(new Criteria(Column.getColumn("O365ReportProfileCustomView", "USER_ID"), null, 0));
        c = c.and(userCrit);
        persistence = CommonUtil.getPersistence();
        DataObject dObj = persistence.get("O365ReportProfileCustomView", c);

        JSONArray views = new JSONArray();
        // Ascending VIEW_TYPE orders the -1 default view before user views of type 1.
        dObj.sortRows("O365ReportProfileCustomView", new SortColumn[] { new SortColumn(Column.getColumn("O365ReportProfileCustomView", "VIEW_TYPE"), true) });

        if (!dObj.isEmpty())
        {
            List<String> columns = new Row("O365ReportProfileCustomView").getColumns();

            Iterator<Row> it = dObj.getRows("O365ReportProfileCustomView", c);
            while (it.hasNext())
            {
                Row r = it.next();
                JSONObject view = new JSONObject();

                view.put("VIEW_ID", r.get("VIEW_ID"));
                view.put("VIEW_NAME", r.get("VIEW_NAME"));
                view.put("VIEW_TYPE", r.get("VIEW_TYPE"));

                views.put(view);
            }
        }

        auditData.put("CUSTOM_VIEWS", views);
    }

    /**
     * Copies every column of the report profile into reportDetails, which is left unchanged when
     * the id is unknown.
     */
    public static void getReportProfileDetails(JSONObject reportDetails) throws Exception
    {
        Persistence persistence;
        persistence = CommonUtil.getPersistence();
        DataObject dObj = persistence.get(REPORT_PROFILE_TABLE, new Criteria(Column.getColumn(REPORT_PROFILE_TABLE, "REPORT_PROFILE_ID"), reportDetails.getLong("REPORT_PROFILE_ID"), 0));

        if (!dObj.isEmpty())
        {
            Row r = dObj.getFirstRow(REPORT_PROFILE_TABLE);
            List<String> columns = r.getColumns();

            for (String column : columns)
            {
                reportDetails.put(column, r.get(column));
            }

        }
    }

    /**
     * Looks up a base profile by PROFILE_NAME. No match ends in an exception, which the static
     * block catches for ALL_ALERT.
     */
    public static Long getProfileId(String name) throws Exception
    {
        Persistence persistence = CommonUtil.getPersistence();
        Row r = persistence.get(PROFILE_TABLE, new Criteria(Column.getColumn(PROFILE_TABLE, "PROFILE_NAME"), name, 0)).getFirstRow(PROFILE_TABLE);

        return (Long) r.get("PROFILE_ID");
    }

    /**
     * Returns false when the report profile does not exist.
     */
    public static boolean isProfileEnabled(Long reportProfileId) throws Exception
    {
        Persistence persistence;
        boolean isProfileEnabled = false;
        persistence = CommonUtil.getPersistence();
        DataObject dObj = persistence.get(REPORT_PROFILE_TABLE, new Criteria(Column.getColumn(REPORT_PROFILE_TABLE, "REPORT_PROFILE_ID"), reportProfileId, 0));

        if (!dObj.isEmpty())
        {
            Row r = dObj.getFirstRow(REPORT_PROFILE_TABLE);
            isProfileEnabled = (boolean) r.get("ENABLED");
        }

        return isProfileEnabled;
    }

    public static JSONArray getProfileMacros(Long reportProfileId) throws Exception
    {
        return getProfileMacros(reportProfileId, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Lists, as {SERVER_VALUE column name, CLIENT_VALUE localised display name}, the columns
     * linked to the given id through O365ProfileVsColumns.PROFILE_ID and filtered on COLUMN_TYPE
     * against -1.
     */
    public static JSONArray getProfileMacros(Long reportProfileId, ADSResourceBundle rb) throws Exception
    {
        JSONArray macros = new JSONArray();
        List<String> tables = new ArrayList<String>();
        tables.add("O365ProfileVsColumns");
        tables.add("O365ProfileColumnDetails");

        Persistence persistence = CommonUtil.getPersistence();
        Criteria c = new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_TYPE"), -1l, 1);

        c = c.and(new Criteria(Column.getColumn("O365ProfileVsColumns", "PROFILE_ID"), reportProfileId, 0));

        DataObject dObj = persistence.get(tables, c);

        if (!dObj.isEmpty())
        {
            Iterator<Row> it = dObj.getRows("O365ProfileColumnDetails");
            while (it.hasNext())
            {
                JSONObject macro = new JSONObject();
                Row r = it.next();

                macro.put("SERVER_VALUE", r.get("COLUMN_NAME"));
                macro.put("CLIENT_VALUE", rb.getString((String) r.get("COLUMN_DISPLAY_NAME")));
                macros.put(macro);
            }
        }

        return macros;
    }

    public static void getUIComponents(JSONObject uiComponents)
    {
        getUIComponents(uiComponents, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Puts UI_COMPONENTS. For each UI component of the base profile it holds the component's
     * columns, a true flag keyed by its COMPONENT_TYPE value, a localised label prefix and suffix,
     * and the columns of its O365ProfileCriteriaMap row. When PROFILE_ID is missing,
     * getProfileDetails first fills it from REPORT_PROFILE_ID. Errors are printed.
     */
    public static void getUIComponents(JSONObject uiComponents, ADSResourceBundle rb)
    {
        try
        {
            Criteria crit = null;
            JSONArray components = null;

            if (!uiComponents.has("PROFILE_ID"))
            {
                getProfileDetails(uiComponents);
            }

            Persistence persistence;
            List<String> tablesList = new ArrayList<String>();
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
            persistence = CommonUtil.getPersistence();
            DataObject dT = persistence.get(tablesList, crit);

            if (!dT.isEmpty())
            {

                components = new JSONArray();
                Iterator iterator = dT.getRows("O365UIComponents");
                while (iterator.hasNext())
                {

                    JSONObject componentDataModel = new JSONObject();
                    Row comRow = (Row) iterator.next();
                    List<String> columns = comRow.getColumns();

                    for (String column : columns)
                    {
                        // The component type becomes a key; a COMPONENT_TYPE of X adds "X": true.
                        if (column.equals("COMPONENT_TYPE"))
                        {
                            componentDataModel.put((String) comRow.get(column), true);
                        }
                        else if (column.equals("COMPONENT_LABEL_PREFIX") || column.equals("COMPONENT_LABEL_SUFFIX"))
                        {
                            componentDataModel.put(column, rb.getString((String) comRow.get(column)));
                        }
                        else
                        {
                            componentDataModel.put(column, comRow.get(column));
                        }

                        // Any column whose value is DB_TIME_PERIOD adds a default window:
                        // START_TIME 31 days back (2,678,400,000 ms) and END_TIME one day ahead
                        // (86,400,000 ms).
                        if (comRow.get(column).toString().equalsIgnoreCase("DB_TIME_PERIOD"))
                        {
                            componentDataModel.put("START_TIME", System.currentTimeMillis() - (31L * 24 * 60 * 60 * 1000));
                            componentDataModel.put("END_TIME", System.currentTimeMillis() + (24 * 60 * 60 * 1000));
                        }
                    }

                    // Goes from the component to its profile link row and then to the criteria-map
                    // row named by CRITERIA_ID. Those columns are added last and replace keys with
                    // the same name.
                    comRow = dT.getRow("O365ProfileVsComponents", new Criteria(Column.getColumn("O365ProfileVsComponents", "COMPONENT_ID"), comRow.get("COMPONENT_ID"), 0));
                    comRow = dT.getRow("O365ProfileCriteriaMap", new Criteria(Column.getColumn("O365ProfileCriteriaMap", "CRITERIA_ID"), comRow.get("CRITERIA_ID"), 0));

                    columns = comRow.getColumns();
                    for (String column : columns)
                    {
                        componentDataModel.put(column, comRow.get(column));
                    }

                    components.put(componentDataModel);
                }
            }

            // components stays null when nothing matched, and org.json removes a key that is put
            // with null, so UI_COMPONENTS is then absent.
            uiComponents.put("UI_COMPONENTS", components);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Saves the current user's column layout for a report profile from COLUMN_DETAILS, a JSON
     * array text of {COLUMN_ID, IS_VISIBLE, COLUMN_INDEX, SORT_TYPE}. Rows that exist for a
     * COLUMN_ID are updated and the others added, all in one update. Columns not listed keep their
     * rows.
     */
    public static void customizeColumns(JSONObject auditData) throws Exception
    {
        Persistence persistence;
        Long userId = AuthUtil.getUserCredential().getUserId();
        Long reportProfileId = auditData.getLong("REPORT_PROFILE_ID");
        JSONArray allColumns = new JSONArray(auditData.getString("COLUMN_DETAILS"));
        Criteria c = new Criteria(Column.getColumn("O365ReportProfileCustomColumns", "REPORT_PROFILE_ID"), reportProfileId, 0);
        c = c.and(new Criteria(Column.getColumn("O365ReportProfileCustomColumns", "USER_ID"), userId, 0));
        persistence = CommonUtil.getPersistence();
        DataObject customColumns = persistence.get("O365ReportProfileCustomColumns", c);

        for (int i = 0; i < allColumns.length(); i++)
        {
            JSONObject column = allColumns.getJSONObject(i);

            Row oldRow = customColumns.getRow("O365ReportProfileCustomColumns", new Criteria(Column.getColumn("O365ReportProfileCustomColumns", "COLUMN_ID"), column.get("COLUMN_ID"), 0));

            if (oldRow != null)
            {
                oldRow.set("IS_VISIBLE", column.get("IS_VISIBLE"));
                oldRow.set("COLUMN_INDEX", column.getLong("COLUMN_INDEX"));
                if (column.has("SORT_TYPE"))
                {
                    // SORT_ASC is true for "asc" in any case, false for any other SORT_TYPE, and
                    // null when SORT_TYPE is absent.
                    oldRow.set("SORT_ASC", column.getString("SORT_TYPE").equalsIgnoreCase("asc"));
                }
                else
                {
                    oldRow.set("SORT_ASC", null);
                }
                customColumns.updateRow(oldRow);
            }
            else
            {
                Row newRow = new Row("O365ReportProfileCustomColumns");
                newRow.set("REPORT_PROFILE_ID", reportProfileId);
                newRow.set("USER_ID", userId);
                newRow.set("COLUMN_ID", column.getLong("COLUMN_ID"));
                newRow.set("IS_VISIBLE", column.get("IS_VISIBLE"));
                newRow.set("COLUMN_INDEX", column.getLong("COLUMN_INDEX"));
                if (column.has("SORT_TYPE"))
                {
                    newRow.set("SORT_ASC", column.getString("SORT_TYPE").equalsIgnoreCase("asc"));
                }
                else
                {
                    newRow.set("SORT_ASC", null);
                }

                customColumns.addRow(newRow);
            }
        }

        persistence.update(customColumns);
    }

    /**
     * Deletes the current user's column layout rows for the profile; errors are printed.
     */
    public static void resetCustomizeColumn(Long reportProfileId)
    {
        try
        {
            Persistence persistence;
            Long userId = AuthUtil.getUserCredential().getUserId();
            Criteria criteria = new Criteria(Column.getColumn("O365ReportProfileCustomColumns", "REPORT_PROFILE_ID"), reportProfileId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportProfileCustomColumns", "USER_ID"), userId, 0));
            persistence = CommonUtil.getPersistence();
            persistence.delete(criteria);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Adds a user view of VIEW_TYPE 1 for the current user. GROUP_BY_COLUMNS and FILTER_CONTAINER
     * are stored as text in VIEW_COLUMNS and VIEW_FILTER, which getViewDetails parses back as JSON
     * arrays.
     */
    public static void createNewView(JSONObject auditData) throws Exception
    {
        Persistence persistence;
        Long reportProfileId = auditData.getLong("REPORT_PROFILE_ID");
        Long userId = AuthUtil.getUserCredential().getUserId();
        DataObject dObj = new WritableDataObject();
        Row r = new Row("O365ReportProfileCustomView");
        r.set("REPORT_PROFILE_ID", reportProfileId);
        r.set("USER_ID", userId);
        r.set("VIEW_NAME", auditData.getString("VIEW_NAME"));
        r.set("VIEW_TYPE", Long.valueOf(1L));

        if (auditData.has("GROUP_BY_COLUMNS"))
        {
            r.set("VIEW_COLUMNS", auditData.optString("GROUP_BY_COLUMNS"));
        }

        if (auditData.has("FILTER_CONTAINER"))
        {
            r.set("VIEW_FILTER", auditData.optString("FILTER_CONTAINER"));
        }

        dObj.addRow(r);

        persistence = CommonUtil.getPersistence();
        persistence.add(dObj);
    }

    /**
     * Deletes the view with VIEW_ID under the report profile; VIEW_ID is passed as text.
     */
    public static void deleteCustomView(JSONObject auditData) throws Exception
    {
        Persistence persistence;
        Long reportProfileId = auditData.getLong("REPORT_PROFILE_ID");
        Criteria c = new Criteria(Column.getColumn("O365ReportProfileCustomView", "REPORT_PROFILE_ID"), reportProfileId, 0);
        c = c.and(new Criteria(Column.getColumn("O365ReportProfileCustomView", "VIEW_ID"), auditData.getString("VIEW_ID"), 0));
        persistence = CommonUtil.getPersistence();
        persistence.delete(c);
    }



    /**
     * True when a menu row for the report profile carries USER_ID userId, as addReportProfile sets
     * for the creating user. Menus of default profiles have no USER_ID. Also returns false on
     * error.
     */
    public static Boolean isUserSpecifiedProfile(Long userId,Long reportProfile){
    	try {
    	Persistence persistence = CommonUtil.getPersistence();
    	Criteria criteria = new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "REPORT_PROFILE_ID"), reportProfile, 0);
    	criteria= criteria.and(new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "USER_ID"), userId, 0));
    	DataObject dO = persistence.get("O365ProfileLHSPanelMenus",criteria);
    	return dO.size("O365ProfileLHSPanelMenus")>0;
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return false;
    }
}
