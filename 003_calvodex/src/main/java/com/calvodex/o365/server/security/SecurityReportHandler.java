/*
 * Serves paged report data and single-row detail views for stored mail records, driven by
 * report-profile metadata held in the database. getData calls getQuery(JSONObject), which loads
 * the profile through getReportDetails, turns its rows into DBColumn objects with getColumns,
 * chains the profile's tables with getTables, and then applies sorts and criteria. getData then
 * pages and runs the query, and datasetToJSONArray turns each row into icons plus cells. The
 * caller's details JSONObject is the shared state: steps write keys such as ALL_COLUMNS,
 * COLUMNS_MAP, DBCOLUMNS and BATCH_COUNT that later steps read, so the call order matters.
 * getRowDetail reads one mail row and, when it has attachments, fetches their list from the Graph
 * REST API.
 */
package com.calvodex.o365.server.security;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBQuery;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.db.reportQuery.ReportQueryBuildImpl;
import com.calvodex.o365.server.db.reportQuery.ReportQueryBuilder;
import com.calvodex.o365.server.msrestapi.MSRestAPIAuthentication;
import com.calvodex.o365.server.msrestapi.MSRestAPIDataCollector;
import com.calvodex.o365.server.profiles.ProfileQueryConstructor;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIUtil;
import com.microsoft.azure.credentials.ApplicationTokenCredentials;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityReportHandler extends ReportQueryBuildImpl implements ReportQueryBuilder {

  /**
   * One logger shared by all instances. Failures in the query methods are written here and, except
   * in getQuery(JSONObject), not rethrown.
   */
  private static Logger logger = Logger.getLogger("O365Logger");
  /**
   * Singleton holder, assigned only inside getInstance while the class lock is held.
   */
  private static SecurityReportHandler instance = null;

  /**
   * Lazily creates one shared instance under the class lock.
   */
  public static SecurityReportHandler getInstance() {
    synchronized (SecurityReportHandler.class) {
      if (instance == null) {
        instance = new SecurityReportHandler();
      }
    }
    return instance;
  }

  /**
   * Reads conversation id, last-modified time and subject from the mail table, ordered ascending
   * by conversation and then by modified time, with a Range of (0, 100). Each result row becomes a
   * JSON object keyed by column name. Query errors are logged, not thrown.
   */
  public void getQuery(Long reportProfileId) throws Exception {
    SelectQuery dbQuery = new SelectQueryImpl(Table.getTable("O365OutlookMails"));
    SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
    sq.addJoin(new Join("O365ReportProfiles", "O365ProfileDetails", new String[] {"PROFILE_ID"},
        new String[] {"PROFILE_ID"}, 1));
    sq.addJoin(new Join("O365ProfileDetails", "O365ProfileVsColumns", new String[] {"PROFILE_ID"},
        new String[] {"PROFILE_ID"}, 1));
    sq.addJoin(new Join("O365ProfileVsColumns", "O365ProfileColumnDetails",
        new String[] {"COLUMN_ID"}, new String[] {"COLUMN_ID"}, 1));
    sq.addJoin(new Join("O365ProfileVsColumns", "O365ReportProfileCustomColumns",
        new String[] {"COLUMN_ID"}, new String[] {"COLUMN_ID"}, 1));
    sq.addSelectColumn(Column.getColumn(null, "*"));
    sq.setCriteria(new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"),
        reportProfileId, 0));
    dbQuery.addSelectColumn(Column.getColumn("O365OutlookMails", "CONVERSATION_ID"));
    dbQuery.addSelectColumn(Column.getColumn("O365OutlookMails", "LAST_MODIFIED_DATE_TIME"));
    dbQuery.addSelectColumn(Column.getColumn("O365OutlookMails", "SUBJECT"));
    List<SortColumn> sort = new ArrayList<>();
    sort.add(new SortColumn(Column.getColumn("O365OutlookMails", "CONVERSATION_ID"), true));
    sort.add(new SortColumn(Column.getColumn("O365OutlookMails", "LAST_MODIFIED_DATE_TIME"), true));
    dbQuery.addSortColumns(sort);
    dbQuery.setRange(new Range(0, 100));
    RelationalAPI relationalAPI = RelationalAPI.getInstance();
    Connection connection = null;
    DataSet ds = null;
    try {
      connection = relationalAPI.getConnection();
      ds = relationalAPI.executeQuery(dbQuery, connection);
      JSONArray array = new JSONArray();
      while (ds.next()) {
        JSONObject obj = new JSONObject();
        obj.put("CONVERSATION_ID", ds.getValue("CONVERSATION_ID"));
        obj.put("LAST_MODIFIED_DATE_TIME", ds.getValue("LAST_MODIFIED_DATE_TIME"));
        obj.put("SUBJECT", ds.getValue("SUBJECT"));
        array.put(obj);
      }
      DBQuery dbQuery1 = new DBQuery();
      dbQuery1.getSelectSQL();
    } catch (Exception e) {
      logger.log(Level.SEVERE, "", e);
    } finally {
      // Runs in finally, so the connection and dataset are released whether the query succeeded or
      // failed.
      DBUtil.safeClose(connection, ds);
    }
  }

  @Override
  public int getCount() {
    return 0;
  }

  /**
   * Returns one page of report rows plus navigation, column metadata and group-sort metadata.
   * Paging comes from details.NAVIGATION, sorting and filtering from the query getQuery builds,
   * and the row count from the BATCH_COUNT key that datasetToJSONArray leaves in details.
   */
  @Override
  public JSONObject getData(JSONObject details) throws Exception {
    // UI components are loaded only for saved profiles that lack them. The response at the end
    // reads UI_COMPONENTS optionally, since temporary profiles carry none.
    if (!details.has("UI_COMPONENTS") && !details.optBoolean("IS_TEMPORARY")) {
      ProfileHandler.getUIComponents(details);
    }
    // Besides building the query, this call fills details with ALL_COLUMNS, COLUMNS_MAP and
    // DBCOLUMNS. The column loop below and datasetToJSONArray both read those keys.
    DBQuery dbQuery = getQuery(details);


    // The default used when the client sends no navigation is page 1 with 25 rows per page. TOTAL
    // of -1 marks the row count as not yet known.
    JSONObject navigation =
        details.has("NAVIGATION") ? details.getJSONObject("NAVIGATION") : new JSONObject(
            "{\"START\":1,\"RECORDS_PER_PAGE\":25,\"END\":25,\"PAGE\":1,\"TOTAL\":-1}");
    // A total of -1 stays unknown unless a last-page request counts the rows, or a short page lets
    // the total be inferred further down.
    int totalCount = navigation.optInt("TOTAL", -1);
    int recPerPage = navigation.getInt("RECORDS_PER_PAGE");
    int page = navigation.optInt("PAGE", 1);

    // Page 0 is treated as the first page, and any total the client sent is dropped so that it is
    // derived again.
    if (page == 0) {
      page = 1;
      totalCount = -1;
    }
    // Page -1 asks for the last page, so all matching rows are counted first. With 60 rows at 25
    // per page, 60/25 = 2 with remainder 10, so page 3. With 50 rows the remainder is 0, so page
    // 2.
    if (page == -1) {
      totalCount = DBUtil.getQueryResultCount(dbQuery.toSelectQuery());
      int maxPageNav = totalCount / recPerPage;
      if (totalCount % recPerPage == 0) {
        page = maxPageNav;
      } else {
        page = maxPageNav + 1;
      }
    }
    // The 1-based index of the first row on the page. Page 3 at 25 per page gives (3-1)*25+1 = 51.
    int startCount = ((page - 1) * recPerPage) + 1;

    // The range starts at that 1-based row and spans one page of records.
    dbQuery.setRange(new Range(startCount, recPerPage));

    RelationalAPI relationalAPI = RelationalAPI.getInstance();
    Connection connection = null;
    DataSet dataSet = null;
    JSONArray data = null;
    try {
      connection = relationalAPI.getConnection();
      SelectQuery sq = dbQuery.toSelectQuery();
      dataSet = relationalAPI.executeQuery(sq, connection);
      // Besides the rows, this leaves BATCH_COUNT in details, which the navigation block below
      // needs.
      data = datasetToJSONArray(details, dataSet, dbQuery);
    } catch (Exception e) {
      // A failed query is only logged. The response is still built from whatever data holds.
      logger.log(Level.SEVERE, "", e);
    } finally {
      DBUtil.safeClose(connection, dataSet);
    }
    JSONObject d = new JSONObject();
    d.put("DATA", data);
    // The number of data rows on this page. Group header rows that datasetToJSONArray inserts are
    // not counted.
    int batchCount = details.getInt("BATCH_COUNT");
    // The last 1-based row index shown. A start of 51 with 10 rows gives 60. Page 1 with no rows
    // gives 1+0-1 = 0, and then START and TOTAL are both reported as 0.
    int end = (startCount + batchCount) < 0 ? 0 : (startCount + batchCount) - 1;
    navigation.put("START", end == 0 ? 0 : startCount);
    navigation.put("END", end);
    // When the total is unknown and the page came back short, it must be the final page, so its
    // end is the total. Page 3 at 25 per page with 10 rows gives end 60, which is below 75, so the
    // total is 60. A full page leaves the total at -1.
    if (totalCount == -1 && end < recPerPage * page) {
      totalCount = end;
    }
    navigation.put("PAGE", page);
    navigation.put("TOTAL", end == 0 ? 0 : totalCount);
    d.put("NAVIGATION", navigation);
    // Describes every profile column to the client. VISIBLE uses the same rule as the cell loop in
    // datasetToJSONArray (not hidden, and mandatory or selected), so headers line up with row
    // cells.
    JSONArray cols = new JSONArray();
    ADSResourceBundle rb = (ADSResourceBundle) details.get("RBUNDLE");
    for (DBColumn column : (List<DBColumn>) details.get("ALL_COLUMNS")) {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("SERVER_VALUE", column.getColumnId());
      jsonObject.put("COLUMN_NAME", column.getColumnName());
      // Both the display name and the client value are the bundle text for the column's display
      // key.
      jsonObject.put("COLUMN_DISPLAY_NAME", rb.getString(column.getDisplayKey()));
      jsonObject.put("CLIENT_VALUE", rb.getString(column.getDisplayKey()));
      jsonObject.put("COLUMN_ID", column.getColumnId());
      jsonObject.put("SORT", column.isSortable());
      jsonObject.put("SORT_ENABLED", column.isSortable());
      jsonObject.put("SORTED", column.isSortBy());
      jsonObject.put("IS_SORTED", column.isSortBy());
      jsonObject.put("SORT_ASC", column.isSortAsc());
      jsonObject.put("GROUP_SORTED", column.isGroupSortBy());
      jsonObject.put("GROUP_SORT_ASC", column.isGroupSortAsc());
      jsonObject.put("VISIBLE", !column.isHidden() && (column.isMandatory() || column.isSelected()));
      jsonObject.put("MANDATORY", column.isMandatory());
      jsonObject.put("SELECTABLE", !column.isHidden() && column.isSelected());
      jsonObject.put("FILTERABLE", !column.isHidden());
      jsonObject.put("HIDDEN", column.isHidden());
      jsonObject.put("COLUMN_TYPE", column.getColumnDataType().getColumnDataType());
      cols.put(jsonObject);
    }
    // Lists the columns the query groups by, in group-sort order. The cast holds because getQuery
    // builds every group SortColumn from a DBColumn.
    JSONArray groupSorts = new JSONArray();
    for (SortColumn col : dbQuery.getGroupSortColumn()) {
      DBColumn column = (DBColumn) col.getColumn();
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("SERVER_VALUE", column.getColumnId());
      jsonObject.put("COLUMN_NAME", column.getColumnName());
      jsonObject.put("COLUMN_DISPLAY_NAME", rb.getString(column.getDisplayKey()));
      jsonObject.put("CLIENT_VALUE", rb.getString(column.getDisplayKey()));
      jsonObject.put("COLUMN_ID", column.getColumnId());
      jsonObject.put("SORT", column.isSortable());
      jsonObject.put("SORT_ENABLED", column.isSortable());
      jsonObject.put("SORTED", column.isSortBy());
      jsonObject.put("IS_SORTED", column.isSortBy());
      jsonObject.put("SORT_ASC", column.isSortAsc());
      jsonObject.put("GROUP_SORTED", column.isGroupSortBy());
      jsonObject.put("GROUP_SORT_ASC", column.isGroupSortAsc());
      jsonObject.put("VISIBLE", !column.isHidden() && (column.isMandatory() || column.isSelected()));
      jsonObject.put("MANDATORY", column.isMandatory());
      jsonObject.put("FILTERABLE", !column.isHidden());
      jsonObject.put("SELECTABLE", !column.isHidden() && column.isSelected());
      jsonObject.put("COLUMN_TYPE", column.getColumnDataType().getColumnDataType());
      groupSorts.put(jsonObject);
    }
    d.put("COLUMNS", cols);
    d.put("GROUP_SORT_COLUMNS", groupSorts);
    // optJSONArray yields null when no UI components were loaded, as for temporary profiles.
    d.put("UI_COMPONENTS", details.optJSONArray("UI_COMPONENTS"));
    return d;

  }

  /**
   * Loads every row linked to the report profile: the profile, its columns, tables, column details
   * and report-level custom columns, which are joined on REPORT_PROFILE_ID. The first
   * profile-details row and the first report-profile row are handed to DBUtil.rowToJson together
   * with details, and the whole DataObject is returned for getColumns.
   */
  @Override
  public DataObject getReportDetails(JSONObject details) throws DataAccessException, JSONException {
    SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
    sq.addJoin(new Join("O365ReportProfiles", "O365ProfileDetails", new String[] {"PROFILE_ID"},
        new String[] {"PROFILE_ID"}, 1));
    sq.addJoin(new Join("O365ProfileDetails", "O365ProfileVsColumns", new String[] {"PROFILE_ID"},
        new String[] {"PROFILE_ID"}, 1));
    sq.addJoin(new Join("O365ProfileDetails", "O365ProfileVsTables", new String[] {"PROFILE_ID"},
        new String[] {"PROFILE_ID"}, 1));
    sq.addJoin(new Join("O365ProfileVsColumns", "O365ProfileColumnDetails",
        new String[] {"COLUMN_ID"}, new String[] {"COLUMN_ID"}, 1));
    sq.addJoin(new Join("O365ReportProfiles", "O365ReportProfileCustomColumns",
        new String[] {"REPORT_PROFILE_ID"}, new String[] {"REPORT_PROFILE_ID"}, 1));
    sq.addSelectColumn(Column.getColumn(null, "*"));
    Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"),
        details.get("REPORT_PROFILE_ID"), 0);
    sq.setCriteria(c);
    DataObject profileDO = CommonUtil.getPersistenceLite().get(sq);
    DBUtil.rowToJson(profileDO.getFirstRow("O365ProfileDetails"), details);
    DBUtil.rowToJson(profileDO.getFirstRow("O365ReportProfiles"), details);
    return profileDO;
  }

  /**
   * Builds the report's ordered column list from the profile DataObject. Per-report custom column
   * rows come first, in their COLUMN_INDEX order, and take their visibility and index from that
   * row. Every other profile column is then appended once. Both the list and an id-to-column map
   * are stored in details.
   */
  @Override
  public List<DBColumn> getColumns(JSONObject details, DataObject dO)
      throws DataAccessException, JSONException {
    String table = "O365ProfileVsColumns";
    // A size other than -1 for the custom table selects the custom path. Only the custom table is
    // sorted then, so the remaining profile columns follow in DataObject row order.
    if (dO.size("O365ReportProfileCustomColumns") != -1) {
      dO.sortRows("O365ReportProfileCustomColumns",
          new SortColumn[] {
              new SortColumn(Column.getColumn("O365ReportProfileCustomColumns", "COLUMN_INDEX"), true)});
      table = "O365ReportProfileCustomColumns";
    } else {
      dO.sortRows("O365ProfileVsColumns", new SortColumn[] {
          new SortColumn(Column.getColumn("O365ProfileVsColumns", "COLUMN_INDEX"), true)});
    }
    List<DBColumn> columns = new ArrayList<>();
    HashMap<Long, DBColumn> columnsMap = new HashMap<>();
    HashSet<Long> columnIds = new HashSet<>();
    if (table.equalsIgnoreCase("O365ReportProfileCustomColumns")) {
      Iterator<Row> rows = dO.getRows(table);
      while (rows.hasNext()) {
        Row customRow = rows.next();
        // Column definitions such as table, name, display key, type, hidden and sortable always
        // come from the shared column-details table, whichever path is taken.
        Row columnDetail = dO.getRow("O365ProfileColumnDetails",
            new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"),
                customRow.get("COLUMN_ID"), 0));
        Row profileColumn = dO.getRow("O365ProfileVsColumns",
            new Criteria(Column.getColumn("O365ProfileVsColumns", "COLUMN_ID"),
                customRow.get("COLUMN_ID"), 0));
        DBColumn dbColumn = new DBColumn((String) columnDetail.get("TABLE_NAME"),
            (String) columnDetail.get("COLUMN_NAME"),
            columnDetail.get("TABLE_NAME") + "/" + columnDetail.get("COLUMN_NAME"));
        dbColumn.setColumnId((Long) columnDetail.get("COLUMN_ID"));
        dbColumn.setDisplayKey((String) columnDetail.get("COLUMN_DISPLAY_NAME"));
        dbColumn.setHidden((Boolean) columnDetail.get("IS_HIDDEN"));
        dbColumn.setSortable((Boolean) columnDetail.get("SORT_ENABLED"));
        dbColumn.setIndex((Long) customRow.get("COLUMN_INDEX"));
        dbColumn.setSelected((Boolean) customRow.get("IS_VISIBLE"));
        dbColumn
            .setDataType(ColumnDataType.getColumnDataType(((Long) columnDetail.get("COLUMN_TYPE")).intValue()));
        // A non-null DEFAULT_GROUP_SORT marks the column as a group-sort column, and its boolean
        // value sets the ascending flag.
        if (profileColumn.get("DEFAULT_GROUP_SORT") != null) {
          dbColumn.setGroupSortBy(true);
          dbColumn.setGroupSortAsc((Boolean) profileColumn.get("DEFAULT_GROUP_SORT"));
        }
        dbColumn.setMandatory((Boolean) profileColumn.get("IS_MANDATORY"));
        columnIds.add((Long) columnDetail.get("COLUMN_ID"));
        columns.add(dbColumn);
        columnsMap.put(dbColumn.getColumnId(), dbColumn);
      }
    }
    // This second pass covers every profile column. Ids already built from custom rows are
    // skipped, so custom rows 5 and 7 with profile rows 5, 6 and 7 yield the order 5, 7, 6.
    Iterator<Row> rows = dO.getRows("O365ProfileVsColumns");
    while (rows.hasNext()) {
      Row customRow = rows.next();
      Row columnDetail = dO.getRow("O365ProfileColumnDetails",
          new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"),
              customRow.get("COLUMN_ID"), 0));
      if (!columnIds.contains(columnDetail.get("COLUMN_ID"))) {
        DBColumn dbColumn = new DBColumn((String) columnDetail.get("TABLE_NAME"),
            (String) columnDetail.get("COLUMN_NAME"),
            columnDetail.get("TABLE_NAME") + "/" + columnDetail.get("COLUMN_NAME"));
        dbColumn.setColumnId((Long) columnDetail.get("COLUMN_ID"));
        dbColumn.setDisplayKey((String) columnDetail.get("COLUMN_DISPLAY_NAME"));
        dbColumn.setHidden((Boolean) columnDetail.get("IS_HIDDEN"));
        // The profile's DEFAULT_SORT flag is read only on this pass.
        dbColumn.setSortBy((Boolean) customRow.get("DEFAULT_SORT"));
        dbColumn.setSortable((Boolean) columnDetail.get("SORT_ENABLED"));
        dbColumn.setIndex((Long) customRow.get("COLUMN_INDEX"));
        dbColumn.setSelected((Boolean) customRow.get("IS_VISIBLE"));
        dbColumn
            .setDataType(ColumnDataType.getColumnDataType(((Long) columnDetail.get("COLUMN_TYPE")).intValue()));
        if (customRow.get("DEFAULT_GROUP_SORT") != null) {
          dbColumn.setGroupSortBy(true);
          dbColumn.setGroupSortAsc((Boolean) customRow.get("DEFAULT_GROUP_SORT"));
        }
        dbColumn.setMandatory((Boolean) customRow.get("IS_MANDATORY"));
        columns.add(dbColumn);
        columnsMap.put(dbColumn.getColumnId(), dbColumn);
      }
    }
    // The map holds the same DBColumn objects as the list. Sort flags that getQuery later sets
    // through the map therefore show up in the metadata getData returns.
    details.put("ALL_COLUMNS", (Object) columns);
    details.put("COLUMNS_MAP", (Object) columnsMap);
    return columns;
  }

  @Override
  public Criteria getCriteria(JSONObject details, DataObject dO) {
    return null;
  }

  /**
   * Turns the profile into a DBQuery: a base table, chained joins, group and plain sort columns,
   * selected columns and an ANDed criteria chain. Sort and group-sort columns from the request
   * replace the profile defaults, and the defaults apply only when the request sends none.
   */
  @Override
  public DBQuery getQuery(JSONObject details) throws Exception {
    DataObject dO = getReportDetails(details);
    List<DBColumn> columns = getColumns(details, dO);
    JSONArray tables = getTables(details, dO);
    DBQuery dbQuery = new DBQuery();
    // getTables sorts tables by PRIORITY ascending, so the lowest-priority entry becomes the base
    // table.
    dbQuery.setBaseTable(tables.getJSONObject(0).getString("TABLE_NAME"));
    List<Table> tables1 = new ArrayList<>();
    for (int i = 0; i < tables.length(); i++) {
      tables1.add(Table.getTable(tables.getJSONObject(i).getString("TABLE_NAME")));
    }
    dbQuery.setTables(tables1);

    try {
      JSONObject baseTable = tables.getJSONObject(0);

      String prevTable = baseTable.getString("TABLE_NAME");
      String prevColumn = baseTable.getString("KEY_COLUMN");

      // Tables are chained, each joined to the one before it by that table's KEY_COLUMN against
      // its own, using its JOIN_TYPE. Tables A, B, C with keys a, b, c give the joins A.a=B.b and
      // B.b=C.c.
      for (int i = 1; i < tables.length(); i++) {
        JSONObject tableObj = tables.getJSONObject(i);

        Join join = new Join(Table.getTable(prevTable),
            Table.getTable(tableObj.getString("TABLE_NAME")), new String[] {prevColumn},
            new String[] {tableObj.getString("KEY_COLUMN")}, tableObj.getInt("JOIN_TYPE"));

        dbQuery.join(join);

        prevTable = tableObj.getString("TABLE_NAME");
        prevColumn = tableObj.getString("KEY_COLUMN");
      }
    } catch (Exception e) {
      logger.log(Level.SEVERE, "", e);
      // Unlike the other query steps, a join failure is rethrown after logging, so no half-built
      // query is returned.
      throw e;
    }
    List<SortColumn> groupSortColumnList = new ArrayList<>();
    List<SortColumn> sortColumnList = new ArrayList<>();
    ArrayList<Column> selectedColumns = new ArrayList<>();
    boolean customGroupSort = false;
    // Request group sorts are resolved by COLUMN_ID through COLUMNS_MAP, which getColumns filled.
    // An id not in the map makes the lookup null and the call fails.
    if (details.has("GROUP_SORT_COLUMNS") && details.getJSONArray("GROUP_SORT_COLUMNS").length() > 0) {
      JSONArray groupSort = details.getJSONArray("GROUP_SORT_COLUMNS");
      HashMap<Long, DBColumn> columnsMap = (HashMap<Long, DBColumn>) details.get("COLUMNS_MAP");
      for (int i = 0; i < groupSort.length(); i++) {
        JSONObject jsonObject = groupSort.getJSONObject(i);
        Long col = jsonObject.getLong("COLUMN_ID");

        columnsMap.get(col).getColumn();
        DBColumn dbColumn = columnsMap.get(col);
        dbColumn.setGroupSortBy(true);
        // optBoolean gives false when GROUP_SORT_ASC is absent, so such a column sorts descending.
        dbColumn.setGroupSortAsc(jsonObject.optBoolean("GROUP_SORT_ASC"));
        SortColumn sortColumn = new SortColumn(dbColumn, dbColumn.isGroupSortAsc());
        groupSortColumnList.add(sortColumn);
      }
      customGroupSort = true;
    }
    boolean customSort = false;
    // Request sort columns follow the same rule: they replace the profile defaults, and a missing
    // SORT_ASC means descending.
    if (details.has("SORT_COLUMNS") && details.getJSONArray("SORT_COLUMNS").length() > 0) {
      JSONArray sortColumns = details.getJSONArray("SORT_COLUMNS");
      HashMap<Long, DBColumn> columnsMap = (HashMap<Long, DBColumn>) details.get("COLUMNS_MAP");
      for (int i = 0; i < sortColumns.length(); i++) {
        JSONObject jsonObject = sortColumns.getJSONObject(i);
        Long col = jsonObject.getLong("COLUMN_ID");

        DBColumn dbColumn = columnsMap.get(col);
        dbColumn.setSortBy(true);
        dbColumn.setSortAsc(jsonObject.optBoolean("SORT_ASC"));
        SortColumn sortColumn = new SortColumn(dbColumn, dbColumn.isSortAsc());
        sortColumnList.add(sortColumn);
      }
      customSort = true;
    }
    // One pass adds profile default sorts (only when the request sent none) and picks the selected
    // columns. A column is selected if it is selected and not hidden, if it is mandatory, or if
    // ROW_DETAILS asks for all columns.
    for (DBColumn column : columns) {
      if (!customGroupSort && column.isGroupSortBy()) {
        groupSortColumnList.add(new SortColumn(column, column.isGroupSortAsc()));
      }
      if (!customSort && column.isSortBy()) {
        sortColumnList.add(new SortColumn(column, column.isSortAsc()));
      }
      if ((column.isSelected() && !column.isHidden()) || details.optBoolean("ROW_DETAILS")
          || column.isMandatory()) {
        selectedColumns.add(column);
      }
    }
    // datasetToJSONArray walks this list to emit cells in profile order.
    details.put("DBCOLUMNS", (Object) columns);
    dbQuery.addGroupSortColumns(groupSortColumnList);
    dbQuery.addSortColumns(sortColumnList);
    dbQuery.setColumns(selectedColumns);
    ProfileQueryConstructor.fillProfileColumnDetails(details);
    // Every query is limited to result-map rows of this report profile. Saved profiles add their
    // UI-component criteria, then any FILTER and SEARCH criteria are ANDed on.
    Criteria c = new Criteria(Column.getColumn("O365ReportProfileResultMap", "REPORT_PROFILE_ID"),
        details.get("REPORT_PROFILE_ID"), 0);
    if (!details.optBoolean("IS_TEMPORARY")) {
      c = c.and(ProfileQueryConstructor.getUIComponentCriteria(details.getJSONArray("UI_COMPONENTS"),
          details));
    }

    if (details.has("FILTER")) {
      Criteria filter =
          ProfileQueryConstructor.getFilterCriteria(details.getJSONArray("FILTER"), details);
      c = c.and(filter);
    }

    if (details.has("SEARCH")) {
      Criteria filter =
          ProfileQueryConstructor.getSearchCriteria(details.getJSONObject("SEARCH"), details);
      c = c.and(filter);
    }
    dbQuery.setCriteria(c);
    return dbQuery;
  }

  /**
   * Reads the profile's table list straight from persistence, not from dO, sorted by PRIORITY
   * ascending. Each row becomes a JSON object of all its columns. Returns null when the profile
   * has no table rows.
   */
  @Override
  public JSONArray getTables(JSONObject profileDetails, DataObject dO)
      throws DataAccessException, JSONException {
    DataObject tableObj = CommonUtil.getPersistence().get("O365ProfileVsTables",
        new Criteria(Column.getColumn("O365ProfileVsTables", "PROFILE_ID"), profileDetails.get("PROFILE_ID"),
            0));
    JSONArray tables = null;
    if (!tableObj.isEmpty()) {
      tableObj.sortRows("O365ProfileVsTables",
          new SortColumn[] {new SortColumn(Column.getColumn("O365ProfileVsTables", "PRIORITY"), true)});
      tables = new JSONArray();
      Iterator<Row> it = tableObj.getRows("O365ProfileVsTables");
      while (it.hasNext()) {
        Row r = it.next();
        JSONObject columnDetails = new JSONObject();
        for (String column : r.getColumns()) {
          columnDetails.put(column, r.get(column));
          // The row flagged IS_BASE_TABLE also records BASE_TABLE and KEY_COLUMN in details. If
          // several rows carry the flag, the last one in priority order wins.
          if (r.get("IS_BASE_TABLE") != null && (Boolean) r.get("IS_BASE_TABLE")) {
            profileDetails.put("BASE_TABLE", r.get("TABLE_NAME"));
            profileDetails.put("KEY_COLUMN", r.get("KEY_COLUMN"));
          }
        }
        tables.put(columnDetails);
      }
    }
    return tables;
  }

  /**
   * Converts result rows to client rows. Each row is an action cell of status icons followed by
   * visible data cells. A group header entry is inserted whenever the group-sort values change.
   * BATCH_COUNT is left in details for getData.
   */
  @Override
  public JSONArray datasetToJSONArray(JSONObject details, DataSet dataSet, DBQuery dbQuery)
      throws SQLException, JSONException {
    JSONArray data = new JSONArray();
    ADSResourceBundle rb = (ADSResourceBundle) details.get("RBUNDLE");
    // Holds the last group-sort values seen. It starts as nulls, so the first row always opens a
    // group.
    Object[] sortGroupValues = new Object[dbQuery.getGroupSortColumn().size()];
    DataHandler.DataCustomizer dataCustomizer =
        new DataHandler.DataCustomizer(details.getLong("REPORT_PROFILE_ID"),
            details.getLong("USER_ID"));
    int count = 0;
    while (dataSet.next()) {
      JSONArray row = new JSONArray();
      JSONArray j = new JSONArray();
      // Exactly one status icon per row: draft takes precedence over read, and otherwise the mail
      // is shown as unread.
      if (dataSet.getAsBoolean("O365OutlookMails/IS_DRAFT")) {
        JSONObject m = new JSONObject();
        m.put("CLASS", "o365-icon icn-mail-draft");
        m.put("TOOLTIP", rb.getString("o365.content_search.tooltip.mail_draft"));
        j.put(m);
      } else if (dataSet.getAsBoolean("O365OutlookMails/IS_READ")) {
        JSONObject m = new JSONObject();
        m.put("CLASS", "o365-icon icn-mail-read");
        m.put("TOOLTIP", rb.getString("o365.content_seatch.tooltip.mail_read"));
        j.put(m);
      } else {
        JSONObject m = new JSONObject();
        m.put("CLASS", "o365-icon icn-mail-unread");
        m.put("TOOLTIP", rb.getString("o365.content_seatch.tooltip.mail_unread"));
        j.put(m);
      }
      // Importance "normal" maps to the mid icon and "high" to the high icon. Any other value,
      // including null, gets the low icon.
      if ("normal".equals(dataSet.getValue("O365OutlookMails/IMPORTANCE"))) {
        JSONObject m = new JSONObject();
        m.put("CLASS", "o365-icon icn-priority-mid");
        m.put("TOOLTIP", rb.getString("o365.content_seatch.tooltip.normal_priority"));
        j.put(m);
      } else if ("high".equals(dataSet.getValue("O365OutlookMails/IMPORTANCE"))) {
        JSONObject m = new JSONObject();
        m.put("CLASS", "o365-icon icn-priority-high");
        m.put("TOOLTIP", rb.getString("o365.content_seatch.tooltip.high_priority"));
        j.put(m);
      } else {
        JSONObject m = new JSONObject();
        m.put("CLASS", "o365-icon icn-priority-low");
        m.put("TOOLTIP", rb.getString("o365.content_seatch.tooltip.low_priority"));
        j.put(m);
      }
      // The attachment icon is added only when the flag is set, so the action list holds two or
      // three icons.
      if (dataSet.getAsBoolean("O365OutlookMails/HAS_ATTACHMENTS")) {
        JSONObject m = new JSONObject();
        m.put("CLASS", "o365-icon icn-mail-attachment");
        m.put("TOOLTIP", rb.getString("o365.content_seatch.tooltip.mail_attachment"));
        j.put(m);
      }
      JSONObject t = new JSONObject();
      t.put("ACTION", true);
      t.put("ACTIONS", j);
      // The first cell of each row holds the action icons. Data cells follow in DBCOLUMNS order,
      // but only for columns that are visible and either selected or mandatory.
      row.put(t);
      // Cell values pass through DataCustomizer, which is built for this report profile and user,
      // before reaching the client.
      for (DBColumn column : (List<DBColumn>) details.get("DBCOLUMNS")) {
        if (!column.isHidden() && (column.isMandatory() || column.isSelected())) {
          row.put(dataCustomizer.getCustomizedData(dataSet.getValue(column.getColumnAlias()),
              column.getColumnDataType(), null));
        }
      }
      // The current group-sort values are compared in order, stopping at the first difference.
      // Grouping rows by sender A, A, B yields header A, row, row, header B, row.
      boolean sortGroupChanged = false;
      List<SortColumn> sorts = dbQuery.getGroupSortColumn();
      for (int i = 0; i < sorts.size(); i++) {
        DBColumn sortColumn = (DBColumn) sorts.get(i).getColumn();
        Object value = dataCustomizer.getCustomizedData(
            dataSet.getValue(sortColumn.getColumnAlias()), sortColumn.getColumnDataType(), null);
        if (!value.equals(sortGroupValues[i])) {
          sortGroupChanged = true;
          break;
        }
      }
      if (sortGroupChanged) {
        JSONArray groupSortValues = new JSONArray();
        // A change refreshes every stored group value, not only the one that differed, so the
        // header shows the full current group key.
        for (int i = 0; i < sorts.size(); i++) {
          DBColumn sortColumn = (DBColumn) sorts.get(i).getColumn();
          sortGroupValues[i] = dataCustomizer.getCustomizedData(
              dataSet.getValue(sortColumn.getColumnAlias()), sortColumn.getColumnDataType(), null);
          groupSortValues.put(sortGroupValues[i]);
        }
        JSONObject groupSortData = new JSONObject();
        groupSortData.put("DATA", groupSortValues);
        groupSortData.put("IS_SORT_GROUP", true);
        data.put(groupSortData);
      }
      JSONObject o = new JSONObject();
      // Each row is keyed by its base-table primary key, read through the alias table/column.
      o.put("PK", dataSet.getValue(dbQuery.getBaseTable() + '/' + dbQuery.getPKColumn()));
      o.put("DATA", row);
      data.put(o);
      count++;
    }
    // Only data rows are counted here, never group headers.
    details.put("BATCH_COUNT", count);
    return data;
  }

  @Override
  public JSONObject datasetToJSONObject(DataSet dataSet, List<DBColumn> columns) {
    return null;
  }

  /**
   * Builds the same profile-details query as getReportDetails but joins custom columns on
   * COLUMN_ID and returns it without running it.
   */
  public SelectQuery getReportDetailsQuery(JSONObject details) throws JSONException {
    SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
    sq.addJoin(new Join("O365ReportProfiles", "O365ProfileDetails", new String[] {"PROFILE_ID"},
        new String[] {"PROFILE_ID"}, 1));
    sq.addJoin(new Join("O365ProfileDetails", "O365ProfileVsColumns", new String[] {"PROFILE_ID"},
        new String[] {"PROFILE_ID"}, 1));
    sq.addJoin(new Join("O365ProfileDetails", "O365ProfileVsTables", new String[] {"PROFILE_ID"},
        new String[] {"PROFILE_ID"}, 1));
    sq.addJoin(new Join("O365ProfileVsColumns", "O365ProfileColumnDetails",
        new String[] {"COLUMN_ID"}, new String[] {"COLUMN_ID"}, 1));
    sq.addJoin(new Join("O365ProfileVsColumns", "O365ReportProfileCustomColumns",
        new String[] {"COLUMN_ID"}, new String[] {"COLUMN_ID"}, 1));
    sq.addSelectColumn(Column.getColumn(null, "*"));
    sq.setCriteria(new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"),
        details.get("REPORT_PROFILE_ID"), 0));
    return sq;
  }

  /**
   * Counts every row matching the built query, with no page range, and stores the count as
   * TOTAL_COUNT in the details object, which it returns.
   */
  public JSONObject getDataCount(JSONObject details) throws Exception {
    DBQuery dbQuery = getQuery(details);
    int count = DBUtil.getQueryResultCount(dbQuery.toSelectQuery());
    details.put("TOTAL_COUNT", count);
    return details;
  }

  /**
   * Loads one mail row by its hash id and returns its values under DATA, and the localized labels
   * for those columns under CUSTOM_DATA. When the row has attachments, their list is fetched from
   * the REST API and added under ATTACHMENTS.
   */
  public JSONObject getRowDetail(JSONObject details) throws Exception {
    SelectQuery sq = new SelectQueryImpl(Table.getTable("O365OutlookMails"));
    ADSResourceBundle rb = (ADSResourceBundle) details.get("RBUNDLE");
    DataObject dO = getReportDetails(details);
    List<DBColumn> columns = getColumns(details, dO);
    JSONObject customData = new JSONObject();
    for (DBColumn c : columns) {
      // Only profile columns from the mail table are selected, and each gets its label from the
      // resource bundle.
      if (c.getTableAlias().equalsIgnoreCase("O365OutlookMails")) {
        sq.addSelectColumn(c);
        customData.put(c.getColumnName(), rb.getString(c.getDisplayKey()));
      }
    }
    sq.setCriteria(new Criteria(Column.getColumn("O365OutlookMails", "HASH_ID"), details.get("ROW_ID"),
        0));
    RelationalAPI relationalAPI = RelationalAPI.getInstance();
    Connection connection = null;
    DataSet dataSet = null;
    JSONObject data = new JSONObject();
    try {
      connection = relationalAPI.getConnection();
      dataSet = relationalAPI.executeQuery(sq, connection);
      DataHandler.DataCustomizer dataCustomizer =
          new DataHandler.DataCustomizer(details.getLong("REPORT_PROFILE_ID"),
              details.getLong("USER_ID"));
      Long accountId = details.getLong("O365_ACCOUNT_ID");
      while (dataSet.next()) {
        for (DBColumn column : columns) {
          // HASH_ID and O365_ACCOUNT_ID are selected but left out of the returned values.
          if (column.getTableAlias().equalsIgnoreCase("O365OutlookMails")
              && !column.getColumnName().equalsIgnoreCase("HASH_ID")
              && !column.getColumnName().equalsIgnoreCase("O365_ACCOUNT_ID")) {
            // Body content is returned as text with line breaks turned into <br> tags for HTML
            // display, bypassing DataCustomizer.
            if (column.getColumnName().contains("BODY_CONTENT")) {
              data.put(column.getColumnName(), dataSet.getAsString(column.getColumnAlias())
                  .replace("\n", "<br>"));
            } else {
              data.put(column.getColumnName(), dataCustomizer.getCustomizedData(
                  dataSet.getValue(column.getColumnAlias()), column.getColumnDataType(), null));
            }
          }
        }
      }
      // Fetching attachments needs MESSAGE_ID and MAILBOX_UPN among the selected columns. If
      // either is missing, getString throws, and the error is caught and logged below.
      if (data.optBoolean("HAS_ATTACHMENTS")) {
        String messageId = data.getString("MESSAGE_ID");
        String mailboxUpn = data.getString("MAILBOX_UPN");
        RestAPIRequest attachmentAPI = RestAPIUtil.getRestAPIRequest("GET_MESSAGE_ATTACHMENTS");
        attachmentAPI.setPathValue("{user_id}", mailboxUpn);
        attachmentAPI.setPathValue("{message_id}", messageId);
        ApplicationTokenCredentials applicationTokenCredentials =
            MSRestAPIAuthentication.getAppToken(accountId, null, true);
        String env = Office365Handler.getAccountsCache(accountId).getString("AZURE_ENVIRONMENT");
        // For Graph requests, the base URL is taken from the account's configured Azure
        // environment, and the default Graph host in the request URL is replaced with it.
        if (attachmentAPI.getName().equalsIgnoreCase("GRAPH_API")) {
          attachmentAPI.setBaseUrl(MSRestAPIAuthentication.environmnetVsEndpointsMap
              .getJSONObject(env).getString("GRAPH_ENDPOINT"));
          attachmentAPI.setUrl(attachmentAPI.getUrl().replace("https://graph.microsoft.com",
              attachmentAPI.getBaseUrl()));
        }
        // The token is requested for the request's base URL and attached as the bearer header.
        String token = applicationTokenCredentials.getToken(attachmentAPI.getBaseUrl());
        attachmentAPI.setHeader("BEARER_TOKEN", token);
        JSONObject message = MSRestAPIDataCollector.getInstance().getObject(attachmentAPI);
        // Attachments come from the response's "value" array.
        JSONArray attachments = message.getJSONArray("value");
        for (int i = 0; i < attachments.length(); i++) {
          JSONObject a = attachments.getJSONObject(i);
          // Each attachment gets a short type: image, pdf or csv from its content type. Any other
          // type is also labelled pdf.
          if (a.get("contentType") != null) {
            String type = a.getString("contentType");
            if (type.contains("image")) {
              type = "image";
            } else if (type.contains("pdf")) {
              type = "pdf";
            } else if (type.contains("csv")) {
              type = "csv";
            } else {
              type = "pdf";
            }
            a.put("type", type);
          }
          if (a.has("size") && a.get("size") != null) {
            // The size is read as a string, parsed to a long and formatted for display under
            // customSize.
            a.put("customSize",
                DataHandler.getUICustomizedSize(Long.valueOf(a.getString("size")).longValue()));
          }
        }
        customData.put("ATTACHMENTS", rb.getString("o365.audit.col_name.attachments"));
        data.put("ATTACHMENTS", attachments);
      }
    } catch (Exception e) {
      // Any failure, whether in the database or in the REST call, is only logged. The response
      // still carries whatever values were gathered before it.
      logger.log(Level.SEVERE, "", e);
    } finally {
      DBUtil.safeClose(connection, dataSet);
    }
    JSONObject d = new JSONObject();
    d.put("DATA", data);
    d.put("CUSTOM_DATA", customData);
    return d;
  }
}
