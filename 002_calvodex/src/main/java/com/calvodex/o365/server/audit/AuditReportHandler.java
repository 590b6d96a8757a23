/*
 * Builds the filters and row output for audit reports on top of the generic profile report flow.
 * getCriteria either selects one record by its key or ANDs together four filters: the profile's
 * default criteria, an account filter, optional rule filters and the parent's own criteria. The
 * default criteria come from the profile's criteria map rows. Some rows limit a caller column to
 * managed or delegated users through subqueries, and the rest are grouped by type and combined
 * with the report's configured parameter values. resultToJSONArray then turns each result row into
 * formatted cells. The steps share inherited fields such as columnIdMap and selectedColumns, and
 * keys written back into the profile details JSON.
 */
package com.calvodex.o365.server.audit;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.collect.HashBasedTable;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.profiles.handler.ProfileReportHandler;
import com.calvodex.o365.server.query.QueryResult;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.rules.Condition;
import com.calvodex.o365.server.rules.Operator;
import com.calvodex.o365.server.rules.Rule;
import com.calvodex.o365.server.rules.RuleUtil;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuditReportHandler extends ProfileReportHandler {

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Reads the summary-view flag and, when needed, loads view details into the same JSON before
     * VIEW_COLUMNS is read from it. If getViewDetails fails, or if reading VIEW_COLUMNS fails, the
     * error is only logged and construction continues with the view fields left as they were.
     */
    public AuditReportHandler(JSONObject details) {
        super(details);
        try {
            this.isSummaryView = details.optBoolean("IS_SUMMARY_VIEW");
            if (this.isSummaryView) {
                ProfileHandler.getViewDetails(details);
                summaryViewColumns = CollectionUtil.getJSONToLongArray(details.getJSONArray("VIEW_COLUMNS"));
            } else if (details.has("VIEW_ID")) {
                ProfileHandler.getViewDetails(details);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    @Override
    public JSONObject getData(JSONObject details) throws Exception {
        return super.getData(details);
    }

    @Override
    public DataObject getReportDetails(JSONObject details) throws DataAccessException, JSONException {
        return super.getReportDetails(details);
    }

    @Override
    public List<DBColumn> getColumns(JSONObject details, DataObject dO) throws DataAccessException, JSONException {
        return super.getColumns(details, dO);
    }

    /**
     * With a PK key the result is a single equality on the base table's key column, and no
     * account, default, rule or parent criteria are added. Otherwise up to four parts are ANDed in
     * a fixed order.
     */
    @Override
    public Criteria getCriteria(JSONObject profileDetails, DataObject dO) {

        Criteria criteria = null;
        try {

            if (profileDetails.has("PK")) {
                criteria = new Criteria(Column.getColumn(profileDetails.getString("BASE_TABLE"), profileDetails.getString("KEY_COLUMN")), profileDetails.get("PK"), 0);
            } else {

                // Runs first because getDefaultCriteria writes CALLER_COLUMN and TARGET_COLUMN
                // into profileDetails, and those keys are then visible to the parent criteria
                // built below.
                criteria = DBUtil.andCriteria(criteria, getDefaultCriteria(profileDetails));
                // Without an O365_ACCOUNT_ID the report falls back to the default account, so a
                // report is always tied to one account. Later helpers fall back to the same
                // default account.
                criteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn(profileDetails.getString("BASE_TABLE"), "O365_ACCOUNT_ID"), profileDetails.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId()), 0));

                // Rule filters are added only when the profile details carry a RULES key; the rule
                // itself is loaded again by report profile id.
                if (profileDetails.has("RULES")) {
                    criteria = DBUtil.andCriteria(criteria, getRuleCriteria(profileDetails));
                }

                criteria = DBUtil.andCriteria(criteria, super.getCriteria(profileDetails, dO));

            }
        } catch (Exception e) {
            // Unlike the private helpers, which log errors and return what they built so far, a
            // failure here is rethrown unchecked, so the report query is not built at all.
            logger.log(Level.INFO, e.getMessage(), e);
            throw new RuntimeException(e);
        }
        return criteria;
    }

    /**
     * UI components are loaded only when they are absent from details and ignoreUIComponents is
     * not set. Configured rules are placed into details before the parent builds the query. The
     * parent's return value is discarded, and the reportQuery field it fills is returned instead.
     */
    @Override
    public ReportQuery getQuery(JSONObject details) throws Exception {
        if (!details.has("UI_COMPONENTS") && !ignoreUIComponents) {
            ProfileHandler.getUIComponents(details);
        }
        ProfileHandler.setConfiguredRules(details, this.rb);
        super.getQuery(details);
        return this.reportQuery;
    }

    @Override
    public JSONArray getTables(JSONObject profileDetails, DataObject dO) throws DataAccessException, JSONException {
        return super.getTables(profileDetails, dO);
    }

    /**
     * For each result row, the visible and selected columns are emitted in selectedColumns order
     * and wrapped as {"DATA": [...]}. Date columns are read as dates and formatted for the user,
     * and other values go through DataCustomizer. The row count is written back as BATCH_COUNT:
     * for example, three rows give BATCH_COUNT 3, and no rows give an empty array with BATCH_COUNT
     * 0.
     */
    @Override
    public JSONArray resultToJSONArray(JSONObject details, QueryResult result, ReportQuery reportQuery) throws SQLException, JSONException {
        JSONArray data = new JSONArray();
        DataHandler.DataCustomizer dataCustomizer = new DataHandler.DataCustomizer(details.getLong("REPORT_PROFILE_ID"), details.getLong("USER_ID"), ProductHandler.isESEnabled);
        // The format object is chosen once per call, so every date cell in the batch uses the same
        // user-specific format. Summary view uses getDateFormat, and the normal view uses
        // getSimpleDateFormat.
        SimpleDateFormat sdf = isSummaryView ? TimeZoneHandler.getDateFormat(details.getLong("USER_ID")) : TimeZoneHandler.getSimpleDateFormat(details.getLong("USER_ID"));
        int count = 0;
        while (result.next()) {
            JSONArray row = new JSONArray();
            for (DBColumn column : selectedColumns) {
                if (!column.isHidden() && column.isSelected()) {
                    // The value is fetched by column alias, so each selected column's alias must
                    // match a column in the query result.
                    Object value = column.getColumnDataType().isDateColumn() ? result.getAsDate(column.getColumnAlias()) : result.getValue(column.getColumnAlias());
                    row.put(column.getColumnDataType().isDateColumn() ? sdf.format(value) : dataCustomizer.getCustomizedData(value, column.getColumnDataType(), null));
                }
            }
            JSONObject o = new JSONObject();
            o.put("DATA", row);
            data.put(o);
            count++;
        }
        details.put("BATCH_COUNT", count);
        return data;
    }

    @Override
    public JSONObject resultToJSONObject(QueryResult result, List<DBColumn> columns) {
        return super.resultToJSONObject(result, columns);
    }

    /**
     * Loads this profile's criteria map rows whose CRITERIA_TYPE compares to 0 under operator 1,
     * then makes two passes over them. The first pass builds caller-column restrictions, and the
     * second groups rows by type for getParameterCriteria. It returns null when the profile has no
     * such rows.
     */
    private Criteria getDefaultCriteria(JSONObject profileDetails) throws Exception {
        Criteria defaultCriteria = null;

        Criteria typeCriteria = new Criteria(Column.getColumn("O365ProfileCriteriaMap", "PROFILE_ID"), profileDetails.get("PROFILE_ID"), 0);
        typeCriteria = typeCriteria.and(new Criteria(Column.getColumn("O365ProfileCriteriaMap", "CRITERIA_TYPE"), 0L, 1));

        DataObject dObj = CommonUtil.getPersistence().get("O365ProfileCriteriaMap", typeCriteria);
        if (!dObj.isEmpty()) {

            Criteria managedCriteria = null;

            Iterator it = dObj.getRows("O365ProfileCriteriaMap");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                // COLUMN_ID must be a key of the inherited columnIdMap, because the column's alias
                // is read right after the lookup.
                DBColumn column = columnIdMap.get(r.get("COLUMN_ID"));

                // Types 4 and 5 mark the caller column, and each such row adds its own
                // managed-user criterion, ANDed together. Types 2 and 3 only record the target
                // column alias. If several rows share a role, the alias from the last row read is
                // the one left in profileDetails.
                if (r.get("CRITERIA_TYPE").equals(4L) || r.get("CRITERIA_TYPE").equals(5L)) {
                    profileDetails.put("CALLER_COLUMN", column.getColumnAlias());
                    managedCriteria = DBUtil.andCriteria(managedCriteria, getManagedCriteria(column, profileDetails));
                } else if (r.get("CRITERIA_TYPE").equals(2L) || r.get("CRITERIA_TYPE").equals(3L)) {
                    profileDetails.put("TARGET_COLUMN", column.getColumnAlias());
                }
            }

            defaultCriteria = DBUtil.andCriteria(defaultCriteria, managedCriteria);

            // Remaining criteria types are grouped by type for the parameter criteria
            HashMap<Object, HashSet<Pair<DBColumn, Object>>> parameterColumnMap = new HashMap<>();
            // This filters the already loaded rows in memory, using operator 9 against types 2, 3,
            // 4, 5 and 7. getParameterCriteria reads only keys 1L and 6L from the resulting map.
            Iterator<Row> paramRows = dObj.getRows("O365ProfileCriteriaMap", new Criteria(Column.getColumn("O365ProfileCriteriaMap", "CRITERIA_TYPE"), new Long[]{2L, 3L, 4L, 5L, 7L}, 9));
            while (paramRows.hasNext()) {
                Row r = paramRows.next();
                DBColumn column = columnIdMap.get(r.get("COLUMN_ID"));
                // Each type maps to a set of (column, QUERY_CONSTANT) pairs; Pair compares by its
                // elements, so duplicate rows collapse. For example, two type-6 rows on different
                // columns give key 6L with two pairs.
                if (parameterColumnMap.containsKey(r.get("CRITERIA_TYPE"))) {
                    parameterColumnMap.get(r.get("CRITERIA_TYPE")).add(Pair.of(column, r.get("QUERY_CONSTANT")));
                } else {
                    HashSet<Pair<DBColumn, Object>> columnPairs = new HashSet<>();
                    columnPairs.add(Pair.of(column, r.get("QUERY_CONSTANT")));
                    parameterColumnMap.put(r.get("CRITERIA_TYPE"), columnPairs);
                }
            }

            Criteria paramCrit = getParameterCriteria(profileDetails, parameterColumnMap);
            defaultCriteria = DBUtil.andCriteria(defaultCriteria, paramCrit);
        }
        return defaultCriteria;
    }

    /**
     * Works in two modes. Without virtual tenants, it limits the caller column through a subquery
     * on the license table and optionally by delegated mail domains. With virtual tenants, it
     * limits the column to users of the delegated tenants. It returns null when nothing applies.
     */
    private Criteria getManagedCriteria(DBColumn column, JSONObject profileDetails) {

        Criteria criteria = null;

        try {

            if (!VirtualTenantsHandler.isVirtualTenantSupported()) {

                String tableName = ManageLicenseHandler.getTableName();

                String columnName;
                // Only an O365Users license table selects USER_PRINCIPAL_NAME; any other table
                // name selects MAILBOX_UPN.
                if (tableName.equalsIgnoreCase("O365Users")) {
                    columnName = "USER_PRINCIPAL_NAME";
                } else {
                    columnName = "MAILBOX_UPN";
                }

                SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
                query.addSelectColumn(Column.getColumn(tableName, columnName));
                Criteria unManagedCrit = new Criteria(Column.getColumn(tableName, "MANAGED"), false, 0);
                Criteria accountCriteria = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), profileDetails.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId()), 0);
                query.setCriteria(unManagedCrit.and(accountCriteria));
                int unManagedUsers = DBUtil.getQueryResultCount(query);
                // With no unmanaged users in the account, no managed-user criterion is added; the
                // domain filter below can still apply.
                if (unManagedUsers > 0) {
                    boolean isUnManagaed = false;
                    Criteria managedCrit = new Criteria(Column.getColumn(tableName, "MANAGED"), true, 0);
                    query.setCriteria(managedCrit.and(accountCriteria));
                    // The subquery lists whichever group is smaller. For example, 10 unmanaged and
                    // 500 managed users give the 10 unmanaged names with operator 9. 300 unmanaged
                    // and 200 managed users give the managed names with operator 8. Equal counts
                    // keep the managed list.
                    if (DBUtil.getQueryResultCount(query) > unManagedUsers) {
                        query.setCriteria(unManagedCrit.and(accountCriteria));
                        isUnManagaed = true;
                    }
                    // The same query object is reused and its criteria are reset above. The
                    // derived column therefore wraps whichever criteria were set last, and the
                    // order of these setCriteria calls matters.
                    DerivedColumn dc = new DerivedColumn("USER_PRINCIPAL_NAME", query);
                    criteria = new Criteria(column, dc, isUnManagaed ? 9 : 8, false);
                }
                // Delegated domains add one operator-11 criterion per domain on "@domain", and
                // these are ORed together before being ANDed on. When the technician holds as many domains as the
                // account has, the domain filter is dropped.
                if (profileDetails.has("DELEGATED_DOMAINS")) {
                    JSONArray domains = profileDetails.getJSONArray("DELEGATED_DOMAINS");
                    int length = domains.length();

                    JSONArray accountDomains = TechnicianUserHandler.getAccountDomains(profileDetails.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId()), "O365_DOMAIN_ID");
                    //since it is criteria based multiple and to be applied
                    if (length == accountDomains.length()) {
                        domains = new JSONArray();
                    } else if (domains.length() > 0) {
                        // For example, domains ["a.com","b.com"] give the column under operator 11
                        // with "@a.com", ORed with the same for "@b.com".
                        Criteria domainCriteria = null;
                        for (int i = 0; i < domains.length(); i++) {
                            domainCriteria = DBUtil.orCriteria(domainCriteria, new Criteria(column, "@" + domains.get(i).toString(), 11));
                        }
                        criteria = DBUtil.andCriteria(criteria, domainCriteria);
                    }
                }
            } else {
                // With virtual tenants enabled but no DELEGATED_vTENANTS key, no user restriction
                // is returned.
                if (!profileDetails.has("DELEGATED_vTENANTS")) {
                    return criteria;
                }
                JSONArray domains = profileDetails.getJSONArray("DELEGATED_vTENANTS");
                List<Long> vTenant = new ArrayList<>();
                for (int i = 0; i < domains.length(); i++) {
                    vTenant.add(domains.getLong(i));
                }
                // An empty tenant list, -1 or the default tenant id all fall back to the
                // unmanaged-users subquery on O365Users for the account, under operator 9.
                // Otherwise the column is matched under operator 8 against users of the listed
                // tenants.
                if (vTenant.size() < 1 || vTenant.contains(-1L) || vTenant.contains(VirtualTenantsHandler.getDefaultVTenantId())) {
                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Users"));
                    selectQuery.addSelectColumn(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"));
                    selectQuery.setCriteria(new Criteria(Column.getColumn("O365Users", "MANAGED"), false, 0).and(new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), profileDetails.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId()), 0)));
                    DerivedColumn dc = new DerivedColumn("USER_PRINCIPAL_NAME", selectQuery);
                    criteria = new Criteria(column, dc, 9, false);
                    return criteria;
                }


                SelectQuery query = new SelectQueryImpl(Table.getTable("O365VTenantsUsers"));
                query.addSelectColumn(Column.getColumn("O365VTenantsUsers", "USER_PRINCIPAL_NAME"));
                query.setCriteria(new Criteria(Column.getColumn("O365VTenantsUsers", "VIRTUAL_TENANT_ID"), vTenant.toArray(), 8));
                DerivedColumn dc = new DerivedColumn("USER_PRINCIPAL_NAME", query);
                criteria = new Criteria(column, dc, 8, false);
            }

        } catch (Exception e) {
            // Errors are only logged, so a criterion built before the failure, such as the
            // managed-user one without its domain part, is still returned.
            logger.log(Level.INFO, e.getMessage(), e);
        }

        return criteria;
    }

    /**
     * Produces one criterion per audit action of the report profile and ORs them together. Each
     * action's criterion ANDs a parameter-value part (type 1 columns) with a custom-value part
     * (type 6 columns). It returns null when neither part applies to any action or when loading
     * fails.
     */
    private Criteria getParameterCriteria(JSONObject profileDetails, Map<Object, HashSet<Pair<DBColumn, Object>>> columnsMap) {

        Criteria queryCriteria = null;

        try {

            Long reportProfileId = profileDetails.getLong("REPORT_PROFILE_ID");

            List<String> tables = new ArrayList<>();
            tables.add("O365ReportProfileVsParameters");
            tables.add("O365AuditVsActions");
            tables.add("O365ParameterValues");

            Criteria criteria = new Criteria(Column.getColumn("O365ReportProfileVsParameters", "REPORT_PROFILE_ID"), reportProfileId, 0);

            // The user is taken from LOGIN_ID, else USER_ID, else the current credential, else the
            // default admin. The fallback argument is evaluated before optLong runs, even when
            // USER_ID is present.
            Long userId = profileDetails.has("LOGIN_ID") ? profileDetails.getLong("LOGIN_ID") : profileDetails.optLong("USER_ID", AuthUtil.getUserCredential() != null ? AuthUtil.getUserCredential().getUserId() : RoleHandler.getDefaultAdminUserId());
            Long accountId = profileDetails.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId());

            HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
            // For non-default admins, parameter values are limited to those delegated for the
            // chosen virtual tenants. These tenants are either listed in DELEGATED_vTENANTS or
            // looked up for this account and report profile. If no delegated values are found, no
            // limit is added.
            if (!authObject.isDefaultAdmin) {

                if (profileDetails.has("DELEGATED_vTENANTS")) {
                    JSONArray delegatedVTs = profileDetails.getJSONArray("DELEGATED_vTENANTS");
                    HashSet<Long> delegatedParams = new HashSet<>();
                    for (int i = 0; i < delegatedVTs.length(); i++) {
                        if (authObject.getDelegatedParams(accountId, delegatedVTs.getLong(i)) != null) {
                            delegatedParams.addAll(authObject.getDelegatedParams(accountId, delegatedVTs.getLong(i)));
                        }
                    }
                    if (delegatedParams.size() > 0) {
                        criteria = criteria.and(new Criteria(Column.getColumn("O365ParameterValues", "PARAMETER_VALUE_ID"), delegatedParams.toArray(), 8));
                    }
                } else {
                    HashSet<Long> vTenants = authObject.getAccountsVTsReportProfiles(accountId, reportProfileId);
                    HashSet<Long> delegatedParams = new HashSet<>();
                    for (Long vTenantId : vTenants) {
                        if (authObject.getDelegatedParams(accountId, vTenantId) != null) {
                            delegatedParams.addAll(authObject.getDelegatedParams(accountId, vTenantId));
                        }
                    }
                    if (delegatedParams.size() > 0) {
                        criteria = criteria.and(new Criteria(Column.getColumn("O365ParameterValues", "PARAMETER_VALUE_ID"), delegatedParams.toArray(), 8));
                    }
                }
            }

            // Fetches the rows of all three tables that match the profile and any delegation
            // limit. The action rows and their parameter rows are then read from this one
            // DataObject.
            DataObject dObj = CommonUtil.getPersistence().get(tables, criteria);

            if (!dObj.isEmpty()) {
                Iterator<Row> iterator = dObj.getRows("O365AuditVsActions");
                while (iterator.hasNext()) {

                    Row actionRow = iterator.next();
                    Criteria parameterCriteria = null;
                    if (columnsMap.containsKey(1L)) {
                        // The parameter row is looked up within the fetched rows by the action's
                        // PARAMETER_VALUE_ID.
                        Row parameterRow = dObj.getRow("O365ParameterValues", new Criteria(Column.getColumn("O365ParameterValues", "PARAMETER_VALUE_ID"), actionRow.get("PARAMETER_VALUE_ID"), 0));

                        // For example, VALUE_TYPE 2 compares with operator 0, and any other type
                        // uses operator 12. Each type-1 column gets the same value and operator,
                        // and the columns are ORed.
                        int queryConst = parameterRow.get("VALUE_TYPE").equals(2L) ? 0 : 12;
                        for (Pair<DBColumn, Object> columnPair : columnsMap.get(1L)) {
                            if (parameterCriteria == null) {
                                parameterCriteria = new Criteria(columnPair.getKey(), parameterRow.get("PARAMETER_VALUE"), queryConst);
                            } else {
                                parameterCriteria = parameterCriteria.or(new Criteria(columnPair.getKey(), parameterRow.get("PARAMETER_VALUE"), queryConst));
                            }
                        }
                    }
                    Criteria customCriteria = null;
                    // Type-6 columns apply only when the action has a CRITERIA_VALUE. Each
                    // column's QUERY_CONSTANT is parsed as the operator number, so a non-numeric
                    // constant throws and ends the loop through the catch below.
                    if (columnsMap.containsKey(6L) && actionRow.get("CRITERIA_VALUE") != null) {
                        for (Pair<DBColumn, Object> columnPair : columnsMap.get(6L)) {
                            if (customCriteria == null) {
                                customCriteria = new Criteria(columnPair.getKey(), actionRow.get("CRITERIA_VALUE"), Integer.parseInt(columnPair.getValue().toString()), false);
                            } else {
                                customCriteria = customCriteria.or(new Criteria(columnPair.getKey(), actionRow.get("CRITERIA_VALUE"), Integer.parseInt(columnPair.getValue().toString()), false));
                            }
                        }
                    }
                    // If both parts are present, an action matches only when both hold. For
                    // example, a type-1 part (c1 = x OR c2 = x) and a type-6 part (c3 op v) become
                    // their AND.
                    parameterCriteria = DBUtil.andCriteria(parameterCriteria, customCriteria);
                    if (parameterCriteria != null) {
                        queryCriteria = queryCriteria == null ? parameterCriteria : queryCriteria.or(parameterCriteria);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }

        return queryCriteria;
    }

    /**
     * Only the first O365ReportProfileRules row of the profile is used. Its conditions are folded
     * left to right: a condition whose getFilterCondition is true is ORed onto everything built so
     * far, and any other is ANDed. For example, A, then B with true, then C with false gives ((A
     * or B) and C). The first condition's flag is not consulted.
     */
    private Criteria getRuleCriteria(JSONObject profileDetails) {
        Criteria ruleCriteria = null;
        try {
            ArrayList<String> tables = new ArrayList<>();
            tables.add("O365ReportProfiles");
            tables.add("O365ReportProfileRules");
            DataObject dObj = CommonUtil.getPersistenceLite().get(tables, new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"), 0));
            if (!dObj.isEmpty()) {
                Rule rule = RuleUtil.getRuleById((Long) dObj.getFirstRow("O365ReportProfileRules").get("RULE_ID"));

                if (rule != null) {

                    for (Condition condition : rule.getConditions()) {

                        Criteria filterCriteria = null;
                        ColumnDataType dataType = condition.getDataType();
                        Operator operator = condition.getOperator();
                        // IN and NOT_IN on audit-target columns are expanded into subqueries over
                        // users, mailboxes or group members rather than compared literally.
                        if (dataType.equals(ColumnDataType.AUDIT_TARGETS) && (operator.equals(Operator.IN) || operator.equals(Operator.NOT_IN))) {
                            filterCriteria = getTargetObjectsCriteria(condition, profileDetails);
                        } else if (dataType.getColumnDataType() >= ColumnDataType.DATETIME.getColumnDataType()) {
                            if (operator.equals(Operator.GREATER_THAN) || operator.equals(Operator.LESS_THAN)) {
                                filterCriteria = new Criteria(Column.getColumn(condition.getTableName(), condition.getColumnName()), TimeZoneHandler.getUTCDate(Long.parseLong(String.valueOf(condition.getValue()))), operator.getOperator());
                            } else if (operator.equals(Operator.EQUAL) || operator.equals(Operator.NOT_EQUAL)) {
                                JSONObject values = new JSONObject(condition.getValue().toString());
                                // A range whose start equals its end is widened by 86,400,000 ms,
                                // one day. For example, start and end both 1000 become end
                                // 86,401,000, so EQUAL and NOT_EQUAL become BETWEEN and
                                // NOT_BETWEEN over a whole day.
                                if (Long.valueOf(values.getLong("START_DATE")).equals(values.getLong("END_DATE"))) {
                                    values.put("END_DATE", values.getLong("END_DATE") + (24 * 60 * 60 * 1000));
                                }
                                filterCriteria = new Criteria(Column.getColumn(condition.getTableName(), condition.getColumnName()), new Date[]{TimeZoneHandler.getUTCDate(values.getLong("START_DATE")), TimeZoneHandler.getUTCDate(values.getLong("END_DATE"))}, operator.equals(Operator.EQUAL) ? Operator.BETWEEN.getOperator() : Operator.NOT_BETWEEN.getOperator());
                            } else {
                                JSONObject values = new JSONObject(condition.getValue().toString());
                                // START_DATE and END_DATE are read from values right after this
                                // call, so it must leave both keys set.
                                com.calvodex.o365.server.util.CommonUtil.setRelativeTimePeriod(values);
                                filterCriteria = new Criteria(Column.getColumn(condition.getTableName(), condition.getColumnName()), new Date[]{TimeZoneHandler.getUTCDate(values.getLong("START_DATE")), TimeZoneHandler.getUTCDate(values.getLong("END_DATE"))}, operator.getOperator());
                            }
                        } else {
                            if (operator.equals(Operator.IN) || operator.equals(Operator.NOT_IN)) {
                                // A multi-value condition must hold an ArrayList. A single value
                                // is split on commas, so "a,b" gives the two values "a" and "b".
                                filterCriteria = new Criteria(Column.getColumn(condition.getTableName(), condition.getColumnName()), condition.isMultiValue() ? ((ArrayList) condition.getValue()).toArray() : condition.getValue().toString().split(","), operator.getOperator(), false);
                            } else if (operator.equals(Operator.LIKE) || operator.equals(Operator.NOT_LIKE)) {
                                // The value is wrapped in asterisks, so "abc" is matched as
                                // "*abc*".
                                filterCriteria = new Criteria(Column.getColumn(condition.getTableName(), condition.getColumnName()), "*" + condition.getValue().toString() + "*", operator.getOperator(), false);
                            } else {
                                filterCriteria = new Criteria(Column.getColumn(condition.getTableName(), condition.getColumnName()), condition.isMultiValue() ? ((ArrayList) condition.getValue()).toArray() : condition.getValue(), operator.getOperator(), false);
                            }
                        }
                        if (ruleCriteria == null) {
                            ruleCriteria = filterCriteria;
                        } else {
                            ruleCriteria = condition.getFilterCondition() ? ruleCriteria.or(filterCriteria) : ruleCriteria.and(filterCriteria);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return ruleCriteria;
    }

    /**
     * Each value is a JSON string naming a table, a column and a value. Values are grouped per
     * table and column, and each group becomes one subquery criterion on the condition's column.
     * The groups are ORed for IN and ANDed otherwise. For example, NOT_IN with user and group
     * values gives the target outside the user subquery AND outside the group subquery.
     */
    private Criteria getTargetObjectsCriteria(Condition condition, JSONObject profileDetails) throws Exception {
        Criteria targetCriteria = null;
        Operator operator = condition.getOperator();

        Boolean castColumn = false;

        SelectQuery columnIdQuery = new SelectQueryImpl(Table.getTable("O365ProfileColumnDetails"));
        // The column id is matched through a subquery on the condition's table and column name,
        // and only the first matching criteria map row decides castColumn.
        columnIdQuery.setCriteria(new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_NAME"), condition.getColumnName(), 0).and(new Criteria(Column.getColumn("O365ProfileColumnDetails", "TABLE_NAME"), condition.getTableName(), 0)));
        columnIdQuery.addSelectColumn(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"));

        DerivedColumn columnId = new DerivedColumn("COLUMN_ID_1", columnIdQuery);
        Criteria criteria = new Criteria(Column.getColumn("O365ProfileCriteriaMap", "PROFILE_ID"), profileDetails.getLong("PROFILE_ID"), 0);
        criteria = criteria.and(new Criteria(Column.getColumn("O365ProfileCriteriaMap", "COLUMN_ID"), columnId, 8));

        DataObject obj = CommonUtil.getPersistenceLite().get("O365ProfileCriteriaMap", criteria);
        if (!obj.isEmpty()) {
            Long profileCriteriaType = (Long) obj.getFirstRow("O365ProfileCriteriaMap").get("CRITERIA_TYPE");
            // Criteria type 3 compares the upper-cased target column with the upper-cased part before
            // "@" of the subquery's addresses, instead of the full addresses.
            castColumn = profileCriteriaType.equals(3L);
        }

        ArrayList<Object> values = null;

        if (condition.getValue() instanceof ArrayList) {
            values = (ArrayList<Object>) condition.getValue();
        } else {
            values = new ArrayList<>();
            values.add(condition.getValue());
        }

        Iterator iterator = values.iterator();
        HashBasedTable<String, String, HashSet<String>> valuesMap = HashBasedTable.create();
        while (iterator.hasNext()) {
            // Each list element must be a String of JSON holding TABLE_NAME, COLUMN_NAME and
            // COLUMN_VALUE; values for the same table and column collect into one set.
            JSONObject value = new JSONObject((String) iterator.next());
            String tableName = value.getString("TABLE_NAME");
            String columnName = value.getString("COLUMN_NAME");
            String columnvalue = value.getString("COLUMN_VALUE");
            if (valuesMap.contains(tableName, columnName)) {
                valuesMap.get(tableName, columnName).add(columnvalue);
            } else {
                valuesMap.put(tableName, columnName, new HashSet<>());
                valuesMap.get(tableName, columnName).add(columnvalue);
            }
        }
        for (com.google.common.collect.Table.Cell<String, String, HashSet<String>> cell : valuesMap.cellSet()) {

            String tableName = cell.getRowKey();
            String columnName = cell.getColumnKey();
            HashSet<String> columnValues = cell.getValue();
            Criteria c = null;
            // For O365Groups the COLUMN_NAME is not used: the values are matched under operator 8
            // against O365GroupMembers.GROUP_ID, and the members' EMAIL_ADDRESS is selected.
            if (!cell.getRowKey().equals("O365Groups")) {
                SelectQuery userQuery = new SelectQueryImpl(Table.getTable(tableName));
                userQuery.setCriteria(new Criteria(Column.getColumn(tableName, columnName), columnValues.toArray(), 8));

                // O365Mailboxes subqueries select MAILBOX_UPN; every other table is expected to
                // have USER_PRINCIPAL_NAME.
                Column selectColumn = Column.getColumn(tableName, tableName.equals("O365Mailboxes") ? "MAILBOX_UPN" : "USER_PRINCIPAL_NAME");
                userQuery.addSelectColumn(castColumn ? DBUtil.toUpperCase(DBUtil.getSubStringColumn(selectColumn, "@")) : selectColumn);

                DerivedColumn dc = new DerivedColumn("COLUMN_1", userQuery);
                Column targetColumn = Column.getColumn(condition.getTableName(), condition.getColumnName());
                // The condition's own operator is applied between the target column and the
                // subquery. Only for IN are the per-table results ORed, so a value found in any
                // group matches.
                c = new Criteria(castColumn ? DBUtil.toUpperCase(targetColumn) : targetColumn, dc, operator.getOperator(), false);
            } else {
                SelectQuery memberQuery = new SelectQueryImpl(Table.getTable("O365GroupMembers"));
                memberQuery.setCriteria(new Criteria(Column.getColumn("O365GroupMembers", "GROUP_ID"), columnValues.toArray(), 8));

                Column selectColumn = Column.getColumn("O365GroupMembers", "EMAIL_ADDRESS");
                memberQuery.addSelectColumn(castColumn ? DBUtil.toUpperCase(DBUtil.getSubStringColumn(selectColumn, "@")) : selectColumn);

                DerivedColumn dc = new DerivedColumn("COLUMN_2", memberQuery);
                Column targetColumn = Column.getColumn(condition.getTableName(), condition.getColumnName());
                c = new Criteria(castColumn ? DBUtil.toUpperCase(targetColumn) : targetColumn, dc, operator.getOperator(), false);
            }
            targetCriteria = (targetCriteria == null) ? c : (operator == Operator.IN ? targetCriteria.or(c) : targetCriteria.and(c));
        }
        return targetCriteria;
    }
}
