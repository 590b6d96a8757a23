package com.calvodex.o365.server.monitoring.handler;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class MonitorHandler {

    private static Logger logger;

    /**
     * Fills columnProps in place with COLUMN_DETAILS, VISIBLE_COLUMN_LIST, COLUMN_INDEX_MAP and
     * possibly a default sort key. PROFILE_ID and REPORT_PROFILE_ID must both be present, because
     * getLong throws otherwise; the reportProfileId null check therefore never fails. Any
     * exception is logged, and columnProps may be left partly filled.
     */
    public static void getProfileColumnDetails(JSONObject columnProps, ADSResourceBundle rb) {
        try {
            JSONArray allColumns = new JSONArray();
            Long profileId = columnProps.getLong("PROFILE_ID");
            Long reportProfileId = columnProps.getLong("REPORT_PROFILE_ID");

            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MonitorProfileVsColumns"));
            sq.addJoin(new Join("O365MonitorProfileVsColumns", "O365MonitorProfileColumnDetails", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 1));
            Criteria crit = new Criteria(Column.getColumn("O365MonitorProfileVsColumns", "MONITOR_PROFILE_ID"), profileId, 0);
            if (reportProfileId != null) {
                Criteria c1 = new Criteria(Column.getColumn("O365MonitorProfileCustomColumns", "MONITOR_REPORT_PROFILE_ID"), reportProfileId, 0);
                c1 = c1.and(new Criteria(Column.getColumn("O365MonitorProfileColumnDetails", "COLUMN_ID"), Column.getColumn("O365MonitorProfileCustomColumns", "COLUMN_ID"), 0));
                Join profileColumn = new Join("O365MonitorProfileColumnDetails", "O365MonitorProfileCustomColumns", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 1);
                profileColumn.setCriteria(c1);
                sq.addJoin(profileColumn);
                sq.addSelectColumn(Column.getColumn("O365MonitorProfileCustomColumns", "*"));
            }
            // Hidden profile columns are excluded from both loops below.
            crit = crit.and(Column.getColumn("O365MonitorProfileVsColumns", "IS_HIDDEN"), false, 0);

            sq.addSelectColumn(Column.getColumn("O365MonitorProfileVsColumns", "*"));
            sq.addSelectColumn(Column.getColumn("O365MonitorProfileColumnDetails", "*"));
            sq.setCriteria(crit);

            DataObject columnObj = CommonUtil.getPersistence().get(sq);

            Boolean isCustomColAvail = false;
            String table = "O365MonitorProfileVsColumns";

            // A size of -1 means the DataObject holds no O365MonitorProfileCustomColumns table at
            // all; that happens when no report profile join was added or when no custom column
            // rows matched.
            if (columnObj.size("O365MonitorProfileCustomColumns") != -1) {
                columnObj.sortRows("O365MonitorProfileCustomColumns", new SortColumn[]{
                    new SortColumn(Column.getColumn("O365MonitorProfileCustomColumns", "COLUMN_INDEX"), true)});
                isCustomColAvail = true;
                // With custom columns present, their order (COLUMN_INDEX) drives the output, and
                // each custom row is paired below with its O365MonitorProfileVsColumns row by
                // COLUMN_ID.
                table = "O365MonitorProfileCustomColumns";
            } else {
                columnObj.sortRows("O365MonitorProfileVsColumns", new SortColumn[]{
                    new SortColumn(Column.getColumn("O365MonitorProfileVsColumns", "COLUMN_INDEX"), true)});
            }
            Iterator<Row> it = columnObj.getRows(table);

            int index = 0;
            ArrayList<String> tables = new ArrayList<>();
            ArrayList<Long> tablesRowIds = new ArrayList<>();
            JSONArray visibleColumnIds = new JSONArray();
            JSONObject columnIndexMap = new JSONObject();
            ArrayList ids = new ArrayList();

            while (it.hasNext()) {
                Row visibleRow = it.next();
                Row detailRow = null;
                if (table.equalsIgnoreCase("O365MonitorProfileVsColumns")) {
                    detailRow = visibleRow;
                } else {
                    // Looked up from the same DataObject, so detailRow is null if the custom
                    // column has no matching profile column row; the following getColumns call
                    // would then throw and the whole method ends in the catch block.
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
                // A mandatory column counts as visible even when IS_VISIBLE is false. In the
                // custom path IS_VISIBLE comes from the custom row but IS_MANDATORY from the
                // profile row.
                if ((boolean) visibleRow.get("IS_VISIBLE") || (boolean) detailRow.get("IS_MANDATORY")) {
                    visibleColumnIds.put(detailRow.get("COLUMN_ID"));
                    columnObject.put("IS_VISIBLE", true);
                } else {
                    columnObject.put("IS_VISIBLE", false);
                }

                // The details row fields are copied after the profile row fields, so any column
                // name present in both tables takes its value from
                // O365MonitorProfileColumnDetails.
                Row col = columnObj.getRow("O365MonitorProfileColumnDetails", new Criteria(Column.getColumn("O365MonitorProfileColumnDetails", "COLUMN_ID"), detailRow.get("COLUMN_ID"), 0));
                for (String column : col.getColumns()) {
                    if (column.equalsIgnoreCase("COLUMN_DISPLAY_NAME")) {
                        columnObject.put(column, rb.getString(col.get(column).toString()));
                    } else {
                        columnObject.put(column, col.get(column));
                    }
                }
                // The tables list only keeps distinct TABLE_NAME values of visible or mandatory
                // columns; it is filled in here but not written into columnProps.
                if (!(tables.contains(col.get("TABLE_NAME"))) && ((boolean) visibleRow.get("IS_VISIBLE") || (boolean) detailRow.get("IS_MANDATORY"))) {
                    tables.add((String) col.get("TABLE_NAME"));
                }

                if (detailRow.get("IS_DEFAULT_SORT") != null && (boolean) detailRow.get("IS_DEFAULT_SORT")) {
                    // When several rows are flagged as the default sort, the last one iterated
                    // wins.
                    columnProps.put("DEFAULT_SORT", columnObject.get("COLUMN_ID"));
                }
                ids.add(detailRow.get("COLUMN_ID"));
                columnObject.put("COLUMN_ALIAS", col.get("TABLE_NAME") + "/" + col.get("COLUMN_NAME"));
                columnObject.put("SERVER_VALUE", columnObject.get("COLUMN_ID"));
                columnObject.put("CLIENT_VALUE", rb.getString(columnObject.get("COLUMN_DISPLAY_NAME").toString()));
                // Maps the COLUMN_ID string to its position in allColumns, for example {"12": 0,
                // "7": 1}. The index is shared across both loops, so positions stay unique.
                columnIndexMap.put(columnObject.get("COLUMN_ID").toString(), index);
                columnObject.put("COLUMN_INDEX", index++);
                allColumns.put(columnObject);
            }
            // Remaining profile columns that were not listed above (9 = NOT IN)
            Iterator<Row> leftColumns;
            if (ids.size() > 0) {
                // Criteria operator 9 is NOT IN, so this picks up the profile's columns whose
                // COLUMN_ID was not already emitted by the first loop; they are appended after
                // those columns and continue the same running index.
                crit = new Criteria(Column.getColumn("O365MonitorProfileVsColumns", "COLUMN_ID"), ids.toArray(), 9);
                leftColumns = columnObj.getRows("O365MonitorProfileVsColumns", crit);
            } else {
                // With nothing emitted yet, a null criteria returns every
                // O365MonitorProfileVsColumns row, so all of them are handled in this second pass.
                crit = null;
                leftColumns = columnObj.getRows("O365MonitorProfileVsColumns", crit);
            }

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
                    // This loop writes the key IS_DEFAULT_SORT, while the first loop writes
                    // DEFAULT_SORT.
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
     * Creates monitor configuration only for accounts that have no O365MonitorTenantConfiguration
     * row yet, so calling it again does not duplicate schedules. Errors are logged and not
     * rethrown.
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
                    if (monitorConfig.getRow("O365MonitorTenantConfiguration", new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "O365_ACCOUNT_ID"), accountId, 0)) == null) {
                        JSONObject account = new JSONObject();
                        account.put("O365_ACCOUNT_ID", r.get("O365_ACCOUNT_ID"));
                        account.put("ACCOUNT_NAME", r.get("ACCOUNT_NAME"));
                        account.put("IS_ADD", isAdd);
                        MonitorHandler.enableMonitorConfiguration(account);

                        if (!isAdd) {
                            // enableMonitorConfiguration has stored SCHEDULE_ID into account,
                            // which is why it can be read here.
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
     * Adds a disabled tenant configuration row plus an hourly schedule at minute 30 for the
     * account, then seeds the default report profiles. monitorProps is changed in place, and
     * SCHEDULE_ID is added to it.
     */
    public static void enableMonitorConfiguration(JSONObject monitorProps) throws Exception {
        DataObject dObj = CommonUtil.getPersistence().constructDataObject();
        monitorProps.put("TASK_NAME", "MonitoringTask");
        monitorProps.put("SCHEDULE_NAME", "Monitoring -" + monitorProps.getLong("O365_ACCOUNT_ID") + monitorProps.getString("ACCOUNT_NAME"));
        monitorProps.put("DESCRIPTION", "Desc Monitoring -" + monitorProps.getLong("O365_ACCOUNT_ID") + monitorProps.getString("ACCOUNT_NAME"));
        monitorProps.put("SCHEDULE_FREQUENCY", "Hourly");
        monitorProps.put("TIME_OF_DAY", 00L);
        monitorProps.put("MIN_OF_HOUR", 30L);
        SchedulerUtil.populateScheduleTables(monitorProps, dObj);
        Row scheduleRow = new Row("O365MonitorTenantConfiguration");
        scheduleRow.set("O365_ACCOUNT_ID", (long) monitorProps.getLong("O365_ACCOUNT_ID"));
        // SchedulerUtil.populateScheduleTables has placed the Schedule row into dObj, and its
        // generated SCHEDULE_ID links the two records.
        scheduleRow.set("SCHEDULE_ID", dObj.getFirstValue("Schedule", "SCHEDULE_ID"));
        scheduleRow.set("ENABLED", false);
        dObj.addRow(scheduleRow);
        CommonUtil.getPersistence().add(dObj);

        // The row is read back after the add so the persisted SCHEDULE_ID is used to change the
        // schedule status.
        Row scheduleIdRow = CommonUtil.getPersistence().get("O365MonitorTenantConfiguration", new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "O365_ACCOUNT_ID"), (long) monitorProps.getLong("O365_ACCOUNT_ID"), 0)).getFirstRow("O365MonitorTenantConfiguration");
        SchedulerUtil.changeStatus((Long) scheduleIdRow.get("SCHEDULE_ID"), "0");
        monitorProps.put("SCHEDULE_ID", scheduleIdRow.get("SCHEDULE_ID"));

        Long userId = AuthUtil.getUserCredential() != null ? AuthUtil.getUserCredential().getUserId() : null;

        // Without a logged-in user, as during startup seeding, ownership falls back to the default
        // admin.
        userId = userId != null ? userId : RoleHandler.getDefaultAdminUserId();

        populateDefaultMonitorProfiles(userId, (long) monitorProps.getLong("O365_ACCOUNT_ID"));
    }

    public static void populateDefaultMonitorProfiles(Long userId, Long accountId) throws Exception {
        String locale = CommonUtil.getProductParamValue("DEFAULT_LOCALE");
        // A locale value starting with "--" is handled as unset and falls back to en_US.
        if (locale.startsWith("--")) {
            populateDefaultMonitorProfiles(userId, accountId, I18N.getInstance().getBundle(I18NUtil.getLocale("en_US")));
        } else {
            populateDefaultMonitorProfiles(userId, accountId, I18N.getInstance().getBundle(I18NUtil.getLocale(locale)));
        }
    }

    /**
     * Copies every default report profile, with its parameters, into account-specific rows,
     * localizing the name and description. All rows are written in a single update at the end.
     */
    public static void populateDefaultMonitorProfiles(Long userId, Long accountId, ADSResourceBundle rb) throws Exception {
        List<String> tableList = new ArrayList();
        tableList.add("O365MonitorProfileDetails");
        tableList.add("O365MonitorDefaultReportProfiles");
        tableList.add("O365MonitorDefaultReportProfileVsParameters");
        List<String> optTableList = new ArrayList();
        optTableList.add("O365MonitorDefaultReportProfileVsParameters");
        Criteria crit = null;

        DataObject dobj = CommonUtil.getPersistence().get(tableList, optTableList, crit);

        Date tN = new Date();
        Timestamp timeNow = new Timestamp(tN.getTime());

        // Sorting by the default profile id gives a stable creation order, so LHS menu priorities
        // are assigned in that order.
        dobj.sortRows("O365MonitorDefaultReportProfiles", new SortColumn[]{
            new SortColumn(Column.getColumn("O365MonitorDefaultReportProfiles", "MONITOR_REPORT_PROFILE_ID"), true)
        });

        Iterator<Row> defaultProfileRows = dobj.getRows("O365MonitorDefaultReportProfiles");

        while (defaultProfileRows.hasNext()) {
            Row defaultProfileRow = defaultProfileRows.next();
            Row profileRow = new Row("O365MonitorReportProfiles");

            List<String> profileColNames = defaultProfileRow.getColumns();

            for (String profileColName : profileColNames) {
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
            // Generated ids must be filled in before the LHS menu row and the parameter rows can
            // refer to the new MONITOR_REPORT_PROFILE_ID.
            CommonUtil.getPersistence().fillGeneratedValues(dobj);
            dobj.addRow(createMonitoringLHSRow(dobj, profileRow, (String) defaultProfileRow.get("CATEGORY_GROUP"), false));
            Long reportProfileId = (Long) profileRow.get("MONITOR_REPORT_PROFILE_ID");
            Iterator<Row> defProfileParameterRows = dobj.getRows("O365MonitorDefaultReportProfileVsParameters", (new Criteria(Column.getColumn("O365MonitorDefaultReportProfileVsParameters", "MONITOR_REPORT_PROFILE_ID"), defaultProfileRow.get("MONITOR_REPORT_PROFILE_ID"), 0)));

            while (defProfileParameterRows.hasNext()) {
                Row defProfileParameterRow = defProfileParameterRows.next();
                Row profileParamRow = new Row("O365MonitorReportProfileVsParameters");
                List<String> profileParamColumnNames = defProfileParameterRow.getColumns();

                for (String profileParamColumn : profileParamColumnNames) {
                    // Each parameter row is rebound from the default profile id to the newly
                    // created profile id.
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
     * A non-null dObj marks a default-profile build and then no USER_ID is set; a null dObj means
     * a user profile, and the menus are loaded separately. On any error this returns null, or a
     * partly set row, and it never throws.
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
            SortColumn sort = new SortColumn(Column.getColumn("O365MonitorLHSPanelMenus", "PRIORITY"), false);
            // With the rows sorted by PRIORITY descending, the first child that matches the parent
            // gives the current highest priority, and the new row takes the next value. For
            // example, an existing 3 gives 4.
            dObj.sortRows("O365MonitorLHSPanelMenus", new SortColumn[]{sort});
            Row parentRow = dObj.getRow("O365MonitorLHSPanelMenus", c);
            Long parentMenuId = parentRow != null ? (Long) parentRow.get("MENU_ID") : null;

            Row highestPri = dObj.getRow("O365MonitorLHSPanelMenus", new Criteria(Column.getColumn("O365MonitorLHSPanelMenus", "PARENT_MENU_ID"), parentMenuId, 0));
            Integer highestPriority = highestPri != null ? (Integer) highestPri.get("PRIORITY") : 0;
            if (isEdit) {
                // In edit mode the existing menu row for the profile is reused, so getFirstRow
                // must find one.
                row = CommonUtil.getPersistence().get("O365MonitorLHSPanelMenus", new Criteria(Column.getColumn("O365MonitorLHSPanelMenus", "MONITOR_REPORT_PROFILE_ID"), profileDetails.get("MONITOR_REPORT_PROFILE_ID"), 0)).getFirstRow("O365MonitorLHSPanelMenus");
            } else {
                row = new Row("O365MonitorLHSPanelMenus");
            }

            row.set("MENU_NAME", profileDetails.get("REPORT_PROFILE_NAME"));
            row.set("MENU_DISPLAY_NAME", profileDetails.get("REPORT_PROFILE_NAME"));
            row.set("PRIORITY", ++highestPriority);
            if (categoryGroup.equalsIgnoreCase("ALL_SERVICE_HEALTH")) {
                // ALL_SERVICE_HEALTH menus always get priority 0, whatever the count of their
                // siblings.
                row.set("PRIORITY", 00);
            }

            row.set("LINK_TO", "monitoring.viewMonitoring");
            if (!isDefault) {
                row.set("USER_ID", profileDetails.get("CREATED_BY"));
            }
            // If no menu matches the category group, the TAB_ID is taken from the first menu row
            // after sorting.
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
}
