/*
 * Reads, creates, updates, disables and deletes technicians and their delegations through the
 * persistence API, and builds two export data providers. Each delegation links a role, a tenant
 * and a virtual tenant, and a technician can also have delegated licences, templates and domains.
 * The two listing methods, getTechnicians and getDetailedTechnician, each run one paged query for
 * users and load the delegation tables once. They then match rows to each technician in memory and
 * build JSON for the client. addTechnician checks the purchased technician count before it creates
 * users, updateTechnician replaces or extends delegation rows, and both write audit entries. The
 * export providers page through the listing methods until a page comes back empty.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.delegation.TechnicianCredential;
import com.calvodex.ads.fw.delegation.TechnicianHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.client.admin.Technicians;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.common.NotificationCenter;
import com.calvodex.o365.server.common.TableSetterHandler;
import com.calvodex.o365.server.dashboard.DashboardHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.export.ExportInterface;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and the only field with state is the logger, so each result depends on
 * the arguments, the database and the caches of the classes called.
 */
public class TechnicianUserHandler {

    /**
     * This value is stored in DELEGATED_TENANT in place of an account name to mean every account.
     * getTechnicians reports it with SERVER_VALUE -1, and getDelegatedAccounts returns null for a
     * user holding it. addTechnician skips its same-tenant check when it is the first delegated
     * account and licence checks are ignored.
     */
    public static final String ALLOW_ALL_ACCOUNTS = "o365.admin.technicians.delegated_object.all_accounts";
    /**
     * These are the columns getTechnicians adds to its select from AaaUser, AaaUserStatus and
     * ADSTechnicianCredentials; the row loop reads STATUS and IMPERSONATE_ADMIN from them.
     */
    public static final String[] AAAUSER_COLUMNS = {"DESCRIPTION", "FIRST_NAME"};
    public static final String[] AAAUSERSTATUS_COLUMNS = {"STATUS"};
    public static final String[] ADSDELEGATEDROLE_COLUMNS = {"ROLE_ID", "DOMAIN_NAME", "DELEGATED_ROLE_ID"};
    public static final String[] ADSCRED_COLUMNS = {"IMPERSONATE_ADMIN"};
    public static final String[] AAALOGIN_COLUMNS = {"LOGIN_ID", "NAME", "DOMAINNAME"};
    /**
     * Table of templates delegated per technician and tenant, keyed by USER_ID, DOMAIN_NAME and
     * TEMPLATE_ID.
     */
    public static final String DELEGATED_TEMPLATES = "ADSTechnicianDelegatedTemplates";
    /**
     * Table of other delegated objects per technician and tenant. OBJECT_TYPE tells the kinds
     * apart: updateTechnician writes LICENSES and DOMAINS, and OBJECT_VALUE holds the licence or
     * domain.
     */
    public static final String DELEGATED_OBJECTS = "ADSTechnicianDelegatedObjects";
    private static final String USER_ID = "USER_ID";
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * An empty request gives page 1 with 10 rows, with SORT_TYPE taken as true.
     */
    public static JSONObject getTechnicians() {
        return getTechnicians(new JSONObject());
    }

    /**
     * Uses the default resource bundle for all labels and translated names.
     */
    public static JSONObject getTechnicians(JSONObject requestObject) {
        return getTechnicians(requestObject, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Returns one page of technicians with their delegations, licences, templates and domains,
     * plus NAVIGATION counts and licence totals. Any exception is logged and the model built so
     * far is returned, so a failure can yield an object without TECHNICIAN_DETAILS; the exporter
     * in getTechnicianConfig relies on that key to stop.
     */
    public static JSONObject getTechnicians(JSONObject requestObject, ADSResourceBundle rb) {
        JSONObject dataModel = new JSONObject();
        JSONArray technicians = null;
        RelationalAPI relationalAPI = null;
        Connection connection = null;
        DataSet dataSet = null;
        try {
            List accountDomainTables = new ArrayList();
            accountDomainTables.add("O365AccountConfiguration");
            accountDomainTables.add("O365Domains");

            // These four lookups and the delegation query below load whole tables once, not
            // filtered by page, so the per-technician loop can match rows in memory with getRow
            // and getRows instead of querying per user.
            DataObject accDomainDO = CommonUtil.getPersistence().get(accountDomainTables, (Criteria) null);
            DataObject technicianLicenseDO = CommonUtil.getPersistence().get(DELEGATED_OBJECTS, new Criteria(Column.getColumn(DELEGATED_OBJECTS, "OBJECT_TYPE"), "LICENSES", QueryConstants.EQUAL, false));
            DataObject technicianDomainDO = CommonUtil.getPersistence().get(DELEGATED_OBJECTS, new Criteria(Column.getColumn(DELEGATED_OBJECTS, "OBJECT_TYPE"), "DOMAINS", QueryConstants.EQUAL, false));
            DataObject templateDO = CommonUtil.getPersistence().get(DELEGATED_TEMPLATES, (Criteria) null);


            SelectQuery vTenantQuery = new SelectQueryImpl(Table.getTable("O365DelegatedVTenants"));
            // Delegations need a login and a role, so those are inner joins. Virtual tenant and
            // account details are left joins, so a tenant name with no configured account still
            // yields a delegation row.
            vTenantQuery.addJoin(new Join("O365DelegatedVTenants", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
            vTenantQuery.addJoin(new Join("O365DelegatedVTenants", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
            vTenantQuery.addJoin(new Join("O365DelegatedVTenants", "O365VirtualTenantDetails", new String[]{"VIRTUAL_TENANT_ID"}, new String[]{"VIRTUAL_TENANT_ID"}, Join.LEFT_JOIN));
            vTenantQuery.addJoin(new Join("O365DelegatedVTenants", "O365AccountConfiguration", new String[]{"DELEGATED_TENANT"}, new String[]{"O365_ACCOUNT"}, Join.LEFT_JOIN));
            vTenantQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject vTenantTech = CommonUtil.getPersistence().get(vTenantQuery);

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
            // The inner joins to AaaLogin and AaaUserStatus keep only users that have both. The
            // credentials table and the role chain are left joins, so IMPERSONATE_ADMIN and
            // AAA_ROLE_NAME may be null.
            selectQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("AaaUser", "AaaUserStatus", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("AaaUser", "ADSTechnicianCredentials", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumns(DBUtil.getSelectColumnList("AaaUser", AAAUSER_COLUMNS));
            selectQuery.addSelectColumns(DBUtil.getSelectColumnList("AaaUserStatus", AAAUSERSTATUS_COLUMNS));
            selectQuery.addSelectColumns(DBUtil.getSelectColumnList("ADSTechnicianCredentials", ADSCRED_COLUMNS));
            selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            // The AaaRole columns get aliases so they do not clash with AaaLogin.NAME, which the
            // loop reads as the login name.
            selectQuery.addSelectColumn(Column.getColumn("AaaRole", "NAME", "AAA_ROLE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID", "AAA_ROLE_ID"));

            // SORT_TYPE defaults to true. It is passed as the sort flag for login name and echoed
            // back in NAVIGATION.
            Boolean sortType = requestObject.optBoolean("SORT_TYPE", true);
            SortColumn sortCol = new SortColumn(Column.getColumn("AaaLogin", "NAME"), sortType);
            selectQuery.addSortColumn(sortCol);

            List<String> tableList = new ArrayList<>();
            tableList.add("O365DelegatedVTenants");
            tableList.add("ADSRoles");

            Criteria c2 = null;
            if (requestObject.has("SEARCH_OBJECT")) {
                JSONObject search = requestObject.getJSONObject("SEARCH_OBJECT");
                if (search.has("USER_NAME")) {
                    // When ROLE_NAME is also given, the role subquery set below is ANDed onto
                    // this name filter.
                    Criteria c1 = new Criteria(Column.getColumn("AaaLogin", "NAME"), search.getString("USER_NAME"), QueryConstants.CONTAINS, false);
                    selectQuery.setCriteria(c1);
                }
                if (search.has("ROLE_NAME")) {
                    // To match by role, a subquery collects the USER_IDs of delegations whose role
                    // name contains ROLE_NAME, and the outer query then keeps only users IN that
                    // set.
                    SelectQuery q1 = new SelectQueryImpl(Table.getTable("O365DelegatedVTenants"));
                    q1.addJoin(new Join("O365DelegatedVTenants", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
                    c2 = new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), search.getString("ROLE_NAME"), QueryConstants.CONTAINS, false);
                    q1.addSelectColumn(Column.getColumn("O365DelegatedVTenants", "USER_ID"));
                    q1.setCriteria(c2);
                    DerivedColumn dc = new DerivedColumn("USER_ID", q1);
                    selectQuery.setCriteria(DBUtil.andCriteria(selectQuery.getCriteria(), new Criteria(Column.getColumn("AaaUser", "USER_ID"), (Object) dc, QueryConstants.IN)));
                }
            }

            // Range
            int startCount = 0;
            int endCount = 0;
            // Paging inputs arrive as strings and are parsed here; a non-numeric value throws, and
            // the outer catch logs it.
            int recPerPage = requestObject.has("RECORDS_PER_PAGE") ? Integer.parseInt(requestObject.getString("RECORDS_PER_PAGE")) : 10;
            int pageNav = requestObject.has("PAGE_NAVIGATION") ? Integer.parseInt(requestObject.getString("PAGE_NAVIGATION")) : 1;
            int totalCount = DBUtil.getQueryResultCount(selectQuery);
            // PAGE_NAVIGATION -1 asks for the last page. With 25 rows at 10 per page, 25/10 = 2
            // with remainder 5, so the page is 3; with 20 rows the page is 2. A RECORDS_PER_PAGE
            // of 0 makes this division throw, which ends in the outer catch.
            int maxPageNav = totalCount / recPerPage;
            if (pageNav == -1) {
                if (totalCount % recPerPage == 0) {
                    pageNav = maxPageNav;
                } else {
                    pageNav = maxPageNav + 1;
                }
            }

            // This is the first row number of the page, counting from 1: page 3 at 10 per page
            // gives 1 + 30 - 10 = 21.
            startCount = 1 + (recPerPage * pageNav) - recPerPage;

            // An export request overrides the page. EXPORT_START_COUNT becomes the first row, and
            // EXPORT_END_COUNT is used as the row count passed to Range.
            if (requestObject.has("EXPORT_START_COUNT")) {
                startCount = requestObject.getInt("EXPORT_START_COUNT");
                recPerPage = requestObject.getInt("EXPORT_END_COUNT");
            }

            selectQuery.setRange(new Range(startCount, recPerPage));
            // The page is read as a raw DataSet on a connection that the finally block closes,
            // even when the loop throws.
            relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);

            technicians = new JSONArray();
            while (dataSet.next()) {
                // endCount counts the rows actually returned, which can be fewer than recPerPage
                // on the last page.
                endCount++;
                JSONObject technicianDetails = new JSONObject();
                Long userId = (Long) dataSet.getAsLong("USER_ID");
                // The stored login name goes through the bundle first. That translated name is
                // what the description key, the admin check and USER_NAME are built from.
                String loginName = rb.getString(dataSet.getAsString("NAME"));
                String domainName = dataSet.getAsString("DOMAINNAME");
                String aaaRoleName = (String) dataSet.getAsString("AAA_ROLE_NAME");
                technicianDetails.put("NAME", loginName);
                technicianDetails.put("USER_ID", userId);
                technicianDetails.put("LOGIN_ID", dataSet.getValue("LOGIN_ID"));
                // A description is shown only if the bundle has a key built from the name; for
                // example, admin gives o365.hdt_user.text.admin_desc. Otherwise a dash is shown.
                if (rb.containsKey("o365.hdt_user.text." + loginName + "_desc")) {
                    technicianDetails.put("DESCRIPTION", rb.getString("o365.hdt_user.text." + loginName + "_desc"));
                } else {
                    technicianDetails.put("DESCRIPTION", "-");
                }
                technicianDetails.put("DOMAINNAME", domainName);

                // Product-authenticated users are shown by bare name. Other users are shown as
                // name@domain, labelled AD when their AaaRole is AD_USER and Office 365 otherwise.
                if (domainName.equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION)) {
                    technicianDetails.put("USER_NAME", loginName);
                    technicianDetails.put("AUTHENTICATION", rb.getString("o365.delegation.hdt_config.product_auth"));
                    technicianDetails.put("USER_AUTH_TYPE", "PRODUCT_USER");
                    technicianDetails.put("IS_PRODUCT_TECHNICIAN", true);

                    if (loginName.equalsIgnoreCase("admin")) {
                        technicianDetails.put("IS_DEFAULT_ADMIN", true);
                    }
                } else {
                    technicianDetails.put("USER_NAME", loginName + "@" + domainName);
                    technicianDetails.put("AUTHENTICATION", "AD_USER".equalsIgnoreCase(aaaRoleName) ? rb.getString("o365.delegation.hdt_config.ad_auth") : rb.getString("o365.delegation.hdt_config.office365_auth"));
                    technicianDetails.put("USER_AUTH_TYPE", "AD_USER".equalsIgnoreCase(aaaRoleName) ? "AD_USER" : "O365_USER");
                    technicianDetails.put("IS_PRODUCT_TECHNICIAN", false);
                    // Finds the configured account that owns the technician's domain among the
                    // account and domain rows loaded at the start. If none matches, O365_TENANT_ID
                    // is left out.
                    Row accDomainDORow = accDomainDO.getRow("O365AccountConfiguration", new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
                    if (accDomainDORow != null) {
                        technicianDetails.put("O365_TENANT_ID", accDomainDORow.get("O365_ACCOUNT_ID"));
                    }
                }

                // The status value itself becomes a key set to true, for example ACTIVE: true. The
                // export's STATUS column reads it with optBoolean("ACTIVE").
                technicianDetails.put(dataSet.getAsString("STATUS"), true);

                // These are the user's delegation rows from the preloaded query. Each becomes one
                // DELEGATION_ROWS entry with SERVER_VALUE and CLIENT_VALUE pairs for role, virtual
                // tenant and account.
                Iterator<Row> rows = vTenantTech.getRows("O365DelegatedVTenants", new Criteria(Column.getColumn("O365DelegatedVTenants", USER_ID), userId, QueryConstants.EQUAL));
                JSONArray vTenantRoles = new JSONArray();
                // The sets collect distinct role names and ids across the user's delegations, so a
                // role delegated for several tenants is listed once.
                HashSet roleNames = new HashSet();
                HashSet roleIds = new HashSet();
                while (rows.hasNext()) {
                    Row row = rows.next();
                    Long roleId = (Long) row.get("ROLE_ID");
                    Long vTenantId = (Long) row.get("VIRTUAL_TENANT_ID");
                    String delegatedTenant = (String) row.get("DELEGATED_TENANT");

                    // Role and virtual tenant names come from the same preloaded DataObject. The
                    // role row is present because ADSRoles was inner-joined.
                    String roleName = (String) vTenantTech.getRow("ADSRoles", new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL)).get("ROLE_NAME");
                    String vTenantName = (String) vTenantTech.getRow("O365VirtualTenantDetails", new Criteria(Column.getColumn("O365VirtualTenantDetails", "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL)).get("VIRTUAL_TENANT_NAME");
                    JSONObject roleObj = new JSONObject()
                            .put("ROLE_DETAIL", new JSONObject().put("SERVER_VALUE", roleId).put("CLIENT_VALUE", roleName))
                            .put("vTENANT_DETAIL", new JSONObject().put("SERVER_VALUE", vTenantId).put("CLIENT_VALUE", vTenantName));
                    roleNames.add(roleName);
                    roleIds.add(roleId);
                    // ACCOUNT_DETAIL has three outcomes. The all-accounts marker gets SERVER_VALUE
                    // -1, a configured account gets its O365_ACCOUNT_ID, and any other tenant name
                    // gets no ACCOUNT_DETAIL at all.
                    if (delegatedTenant.equalsIgnoreCase(ALLOW_ALL_ACCOUNTS)) {
                        roleObj.put("ACCOUNT_DETAIL", new JSONObject().put("SERVER_VALUE", -1).put("CLIENT_VALUE", delegatedTenant));
                    } else if (vTenantTech.getRow("O365AccountConfiguration", new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), delegatedTenant, QueryConstants.EQUAL, false)) != null) {
                        Long tenantId = (Long) vTenantTech.getRow("O365AccountConfiguration", new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), delegatedTenant, QueryConstants.EQUAL, false)).get("O365_ACCOUNT_ID");
                        roleObj.put("ACCOUNT_DETAIL", new JSONObject().put("SERVER_VALUE", tenantId).put("CLIENT_VALUE", delegatedTenant));
                    }
                    vTenantRoles.put(roleObj);
                }
                technicianDetails.put("DELEGATION_ROWS", vTenantRoles);

                JSONArray licenseServiceArr = new JSONArray();
                // Licence delegations are this user's rows with OBJECT_TYPE LICENSES, taken from
                // the table preloaded before the loop.
                Iterator<Row> licenseItr = technicianLicenseDO.getRows(DELEGATED_OBJECTS, (new Criteria(Column.getColumn(DELEGATED_OBJECTS, USER_ID), userId, QueryConstants.EQUAL)));
                while (licenseItr.hasNext()) {
                    Row row = licenseItr.next();
                    JSONObject tenantLicenseObj = new JSONObject();
                    tenantLicenseObj.put("TENANT_NAME", row.get("DOMAIN_NAME"));
                    String licenseService = (String) row.get("OBJECT_VALUE");
                    // OBJECT_VALUE is split on semicolons: the text before the first one is the
                    // licence, and the text after the last one is the service, in upper case. For
                    // example, E3;exchange gives E3 and EXCHANGE. A value with no semicolon makes
                    // substring throw, which stops the whole listing in the outer catch.
                    String licenseName = licenseService.substring(0, licenseService.indexOf(";"));
                    String service = licenseService.substring(licenseService.lastIndexOf(";") + 1).toUpperCase();
                    tenantLicenseObj.put("LICENSE_NAME", licenseName);
                    tenantLicenseObj.put("SERVICE_NAME", service);
                    licenseServiceArr.put(tenantLicenseObj);
                }
                technicianDetails.put("DELEGATED_LICENSE_SERVICE", licenseServiceArr);

                JSONArray tempaltesArr = new JSONArray();
                // Templates delegated to this user, one object per row, with the tenant under
                // TENANT_NAME.
                Iterator<Row> templateItr = templateDO.getRows(DELEGATED_TEMPLATES, (new Criteria(Column.getColumn(DELEGATED_TEMPLATES, USER_ID), userId, QueryConstants.EQUAL)));
                while (templateItr.hasNext()) {
                    Row row = templateItr.next();
                    JSONObject template = new JSONObject();
                    template.put("TENANT_NAME", row.get("DOMAIN_NAME"));
                    template.put("TEMPLATE_ID", row.get("TEMPLATE_ID"));
                    tempaltesArr.put(template);
                }
                technicianDetails.put("DELEGATED_TEMPLATES_ARRAY", tempaltesArr);

                JSONArray domainArray = new JSONArray();
                Iterator<Row> domainItr = technicianDomainDO.getRows(DELEGATED_OBJECTS, (new Criteria(Column.getColumn(DELEGATED_OBJECTS, USER_ID), userId, QueryConstants.EQUAL)));
                while (domainItr.hasNext()) {
                    Row row = domainItr.next();
                    // A delegated domain is reported only when its tenant name matches an account
                    // row present in the preloaded delegation query, which also supplies
                    // O365_ACCOUNT_ID. Domains under other tenants are dropped.
                    Row vtAccountRow = vTenantTech.getRow("O365AccountConfiguration", (new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), row.get("DOMAIN_NAME"), QueryConstants.EQUAL, false)));
                    if (vtAccountRow != null) {
                        Long tenantId = (Long) vtAccountRow.get("O365_ACCOUNT_ID");
                        JSONObject domainObj = new JSONObject();
                        domainObj.put("TENANT_NAME", row.get("DOMAIN_NAME"));
                        domainObj.put("O365_ACCOUNT_ID", tenantId);
                        domainObj.put("DOMAIN", row.get("OBJECT_VALUE"));
                        domainArray.put(domainObj);
                    }
                }
                technicianDetails.put("DELEGATED_DOMAINS_ARRAY", domainArray);

                // A technician without a credentials row, where the left join gives null, is
                // reported with IMPERSONATE_ADMIN true.
                Boolean impersonate = true;
                if (dataSet.getValue("IMPERSONATE_ADMIN") != null) {
                    impersonate = (Boolean) dataSet.getAsBoolean("IMPERSONATE_ADMIN");
                }
                technicianDetails.put("IMPERSONATE_ADMIN", impersonate);
                // DELEGATED_ROLES_STRING shows one role name, with ... appended when there are
                // more; two roles give Name.... The set has no defined order, so which name is
                // shown is not fixed. An empty set gives an empty string through optString.
                JSONArray role = new JSONArray(roleNames);
                String roleName = role.optString(0);
                if (role.length() > 1) {
                    roleName = roleName + "...";
                }
                technicianDetails.put("DELEGATED_ROLES_STRING", roleName);
                technicianDetails.put("DELEGATED_ROLES", role);
                technicianDetails.put("DELEGATED_ROLES_IDS", new JSONArray(roleIds));

                technicians.put(technicianDetails);

            }
            JSONObject navigation = new JSONObject();

            // With no matching rows, both counts are 0. Otherwise END_COUNT is the rows before
            // this page plus the rows read: page 3 at 10 per page with 5 rows gives 20 + 5 = 25.
            navigation.put("START_COUNT", totalCount < 1 ? 0 : startCount);
            navigation.put("END_COUNT", totalCount < 1 ? 0 : ((recPerPage * pageNav) - recPerPage) + endCount);
            navigation.put("TOTAL_COUNT", totalCount);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);
            navigation.put("SORT_TYPE", sortType);

            dataModel.put("NAVIGATION", navigation);
            dataModel.put("TECHNICIAN_DETAILS", technicians);
            // TOTAL_USED_LICENSE is the adjusted active-user count from totalUsedLicense;
            // PURCHASED_LICENSE is added below.
            dataModel.put("TOTAL_USED_LICENSE", totalUsedLicense());
            dataModel.put("EXPORT_DETAILS", TableSetterHandler.getExportDetails("HDT_CONFIG"));

            Long purchasedCount;
            if (navigation.has("PURCHASED_COUNT")) {
                purchasedCount = navigation.getLong("PURCHASED_COUNT");
            } else {
                purchasedCount = LicenseHandler.purchasedTechniciansCount();
            }
            dataModel.put("PURCHASED_LICENSE", purchasedCount);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);

        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return dataModel;
    }

    /**
     * Returns the domain names delegated to the user within the account. When there are none, or
     * the lookup fails, it returns every DOMAIN_NAME of the account instead. A null accountId
     * gives null from getDelegatedDomains and so also falls back.
     */
    public static JSONArray getDelegatedOrAllDomains(Long userId, Long accountId) {
        JSONArray domains = getDelegatedDomains(userId, accountId);
        if (domains != null && domains.length() > 0) {
            return domains;
        } else {
            return getAccountDomains(accountId, "DOMAIN_NAME");
        }
    }

    /**
     * Resolves the account id to its O365_ACCOUNT name through Office365Handler's account cache,
     * then looks up DOMAINS delegations under that name. Returns null when accountId is null and
     * an empty array when the lookup throws.
     */
    public static JSONArray getDelegatedDomains(Long userId, Long accountId) {
        JSONArray domains = null;
        try {
            if (accountId != null) {
                domains = getDelegatedDomains(userId, Office365Handler.getAccountsCache(accountId).getString("O365_ACCOUNT"));
            }
        } catch (Exception e) {
            domains = new JSONArray();
        }
        return domains;
    }

    /**
     * Lists one column, named by selectColumn, from every O365Domains row of the account;
     * getDelegatedOrAllDomains asks for DOMAIN_NAME. A failure is logged and yields what was
     * collected so far.
     */
    public static JSONArray getAccountDomains(Long accountId, String selectColumn) {
        JSONArray domains = new JSONArray();
        try {
            DataObject domainOBJ = CommonUtil.getPersistence().get("O365Domains", (new Criteria(Column.getColumn("O365Domains", "O365_ACCOUNT_ID"), (Object) accountId, QueryConstants.EQUAL)));
            if (!domainOBJ.isEmpty()) {
                Iterator<Row> rows = domainOBJ.getRows("O365Domains");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    domains.put(row.get(selectColumn));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return domains;
    }

    /**
     * Turns the domain names delegated to the user under the account into O365Domains ids. The
     * first query selects the delegated OBJECT_VALUE names and is wrapped as a subquery in the
     * second, which keeps domains whose DOMAIN_NAME is IN that list.
     */
    public static JSONArray getDelegatedDomainIds(Long userId, String account) {
        JSONArray domains = new JSONArray();
        try {
            SelectQuery selectQuery = new SelectQueryImpl((Table) Table.getTable("ADSTechnicianDelegatedObjects"));
            Criteria criteria = new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "USER_ID"), userId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "DOMAIN_NAME"), account, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "OBJECT_TYPE"), "DOMAINS", QueryConstants.EQUAL));

            selectQuery.addSelectColumn(Column.getColumn("ADSTechnicianDelegatedObjects", "OBJECT_VALUE"));
            selectQuery.setCriteria(criteria);

            DerivedColumn dc = new DerivedColumn("DOMAIN_NAME", selectQuery);
            // selectQuery is reused for the outer query; the inner query lives on inside the
            // DerivedColumn.
            selectQuery = new SelectQueryImpl((Table) Table.getTable("O365Domains"));
            selectQuery.addSelectColumn(Column.getColumn("O365Domains", "O365_DOMAIN_ID"));

            selectQuery.setCriteria(new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), (Object) dc, QueryConstants.IN));

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

            if (dataObject.size("O365Domains") > 0) {
                Iterator<Row> iterator = dataObject.getRows("O365Domains");
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    domains.put(row.get("O365_DOMAIN_ID"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return domains;
    }


    /**
     * Plain OBJECT_VALUE strings of the user's DOMAINS delegations under the tenant name.
     */
    public static JSONArray getDelegatedDomains(Long userId, String account) {
        return getDelegatedObjects(userId, account, "DOMAINS");
    }

    /**
     * Same lookup as getDelegatedDomains, with LICENSE as the type argument.
     */
    public static JSONArray getDelegatedLicense(Long userId, String account) {
        return getDelegatedObjects(userId, account, "LICENSE");
    }

    /**
     * Collects OBJECT_VALUE from every delegated-object row that matches the user, tenant name and
     * object type. Errors are logged and give an empty or partial array.
     */
    public static JSONArray getDelegatedObjects(Long userId, String account, String type) {
        JSONArray objects = new JSONArray();
        try {
            Criteria criteria = new Criteria(Column.getColumn(DELEGATED_OBJECTS, USER_ID), userId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(DELEGATED_OBJECTS, "DOMAIN_NAME"), account, QueryConstants.EQUAL, false));
            criteria = criteria.and(new Criteria(Column.getColumn(DELEGATED_OBJECTS, "OBJECT_TYPE"), type, QueryConstants.EQUAL, false));
            DataObject dObj = CommonUtil.getPersistence().get(DELEGATED_OBJECTS, criteria);
            if (dObj.size(DELEGATED_OBJECTS) > 0) {
                Iterator<Row> iterator = dObj.getRows(DELEGATED_OBJECTS);
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    objects.put(row.get("OBJECT_VALUE"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return objects;
    }

    /**
     * Returns the domain names of the given virtual tenants. If the set holds the default virtual
     * tenant id, the result is empty at once and no query runs. Callers therefore get an empty
     * array both in that case and for virtual tenants with no domains.
     */
    public static JSONArray getDelegatedDomains(HashSet allowedVTS) {
        JSONArray domains = new JSONArray();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            if (allowedVTS.contains(VirtualTenantsHandler.getDefaultVTenantId())) {
                return domains;
            } else {
                SelectQuery selectQuery = new SelectQueryImpl((Table) Table.getTable("O365VTenantsDomains"));
                // All given ids go into one IN criteria, so a single query serves the whole set.
                selectQuery.setCriteria(new Criteria(Column.getColumn("O365VTenantsDomains", "VIRTUAL_TENANT_ID"), allowedVTS.toArray(), QueryConstants.IN));
                selectQuery.addSelectColumn(Column.getColumn("O365VTenantsDomains", "DOMAIN_NAME"));

                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(selectQuery, connection);
                while (dataSet.next()) {
                    domains.put(dataSet.getAsString("DOMAIN_NAME"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception " + e);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return domains;
    }

    /**
     * Counts users whose AaaUserStatus STATUS is ACTIVE and subtracts one; with 5 active users it
     * returns 4. addTechnician and manageActions compare this with the purchased count.
     */
    public static Long totalUsedLicense() {
        Criteria criteria = new Criteria(Column.getColumn("AaaUserStatus", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
        return DBUtil.getCount("AaaUserStatus", criteria) - 1L;
    }

    /**
     * Builds a criteria on AaaLogin.USER_ID from a client filter list. Each entry becomes a
     * USER_ID IN subquery, with CRITERIA as the numeric comparison code handed to Criteria.
     * Entries are folded left to right: later ones join with AND when AND_OR is 0 or absent and
     * with OR otherwise. So [A, B with AND_OR 1, C] gives (A or B) and C, and an empty list
     * returns null.
     */
    public static Criteria getCriteria(JSONArray filter) throws Exception {
        Criteria c = null;
        for (int i = 0; i < filter.length(); i++) {
            Criteria crit;
            JSONObject obj = filter.getJSONObject(i);
            if (obj.has("FILTER_ACTIONS")) {
                // An action filter selects users whose delegated roles have an action id that
                // matches the given ids under the CRITERIA operator.
                SelectQuery q1 = new SelectQueryImpl(Table.getTable("O365DelegatedVTenants"));
                q1.addJoin(new Join("O365DelegatedVTenants", "AdsRoleVsActions", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
                ArrayList<Long> actions = new ArrayList<>();
                JSONArray actionArray = obj.getJSONArray("FILTER_ACTIONS");
                for (int j = 0; j < actionArray.length(); j++) {
                    actions.add(Long.valueOf(actionArray.getLong(j)));
                }

                crit = new Criteria(Column.getColumn("AdsRoleVsActions", "ACTION_ID"), actions.toArray(), obj.getInt("CRITERIA"));
                q1.addSelectColumn(Column.getColumn("O365DelegatedVTenants", "USER_ID"));
                q1.setCriteria(crit);
                DerivedColumn dc = new DerivedColumn("USER_ID", q1);
                crit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), (Object) dc, QueryConstants.IN);
                // The default admin user id is ORed in, so that user matches every action filter.
                crit = crit.or(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), RoleHandler.getDefaultAdminUserId(), QueryConstants.EQUAL));
            } else {
                SelectQuery q1;
                // An OBJECT_VALUE filter queries the named table, which getFilterTable allows only
                // to be the delegated-objects table. Other columns filter delegations joined to
                // roles, with the table limited to those two.
                if (obj.getString("COLUMN_NAME").equalsIgnoreCase("OBJECT_VALUE")) {
                    String tableName = getFilterTable(obj, DELEGATED_OBJECTS);
                    q1 = new SelectQueryImpl(Table.getTable(tableName));
                    q1.setCriteria(new Criteria(Column.getColumn(tableName, obj.getString("COLUMN_NAME")), obj.get("VALUE"), obj.getInt("CRITERIA"), false));
                    q1.addSelectColumn(Column.getColumn(tableName, USER_ID));
                } else {
                    String tableName = getFilterTable(obj, "O365DelegatedVTenants", "ADSRoles");
                    q1 = new SelectQueryImpl(Table.getTable("O365DelegatedVTenants"));
                    q1.addJoin(new Join("O365DelegatedVTenants", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
                    Criteria crit1;
                    if (obj.getString("COLUMN_NAME").equalsIgnoreCase("DELEGATED_TENANT")) {
                        crit1 = new Criteria(Column.getColumn(tableName, obj.getString("COLUMN_NAME")), obj.get("VALUE"), obj.getInt("CRITERIA"), false);
                        // For DELEGATED_TENANT, the value is also compared under the same operator
                        // with the literal o365.admin.technicians., which is the leading part of
                        // ALLOW_ALL_ACCOUNTS. With a matching operator, users delegated all
                        // accounts are included as well.
                        crit1 = crit1.or(new Criteria(Column.getColumn(tableName, obj.getString("COLUMN_NAME")), "o365.admin.technicians.", obj.getInt("CRITERIA"), false));
                    } else {
                        crit1 = new Criteria(Column.getColumn(tableName, obj.getString("COLUMN_NAME")), obj.get("VALUE"), obj.getInt("CRITERIA"), false);
                    }
                    q1.addSelectColumn(Column.getColumn("O365DelegatedVTenants", USER_ID));
                    q1.setCriteria(crit1);
                }

                DerivedColumn dc = new DerivedColumn("USER_ID", q1);
                crit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), (Object) dc, QueryConstants.IN);

            }
            if (c == null) {
                c = crit;
            } else if (obj.optInt("AND_OR", 0) == 0) {
                c = c.and(crit);
            } else {
                c = c.or(crit);
            }
        }
        return c;
    }

    /**
     * Matches the client's TABLE_NAME against the allowed names, ignoring case, and returns the
     * allowed spelling, so only listed tables reach Table.getTable. Any other name throws, which
     * makes getCriteria throw too.
     */
    private static String getFilterTable(JSONObject obj, String... allowedTables) throws Exception {
        String tableName = obj.getString("TABLE_NAME");
        for (String allowedTable : allowedTables) {
            if (allowedTable.equalsIgnoreCase(tableName)) {
                return allowedTable;
            }
        }
        throw new Exception("Unsupported filter table : " + tableName);
    }

    /**
     * Labels use the bundle of the logged-in user, whose id is also the owner of the saved column
     * layout.
     */
    public static JSONObject getDetailedTechnician(JSONObject requestObject) {
        Long user = AuthUtil.getUserCredential().getUserId();
        return getDetailedTechnician(requestObject, HDTAuthHandler.getDefaultADSResourceBundle(user), user);
    }

    /**
     * Returns a page of technicians for the detailed view, plus the column layout of the
     * HDT_DETAILS table. Each technician comes with its roles and, per role, its accounts, virtual
     * tenants, domains and action menus. Exceptions are logged and the model built so far is
     * returned.
     */
    public static JSONObject getDetailedTechnician(JSONObject requestObject, ADSResourceBundle rb, Long user) {
        JSONArray technicians = new JSONArray();
        JSONObject dataModel = new JSONObject();
        try {
            Long tableId = TableSetterHandler.getTableIDFromName("HDT_DETAILS");
            // The role chain is left-joined so logins without an authorized role still appear, and
            // rows are sorted by USER_ID.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
            selectQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN));

            SortColumn sortCol = new SortColumn(Column.getColumn("AaaLogin", "USER_ID"), true);
            selectQuery.addSortColumn(sortCol);

            selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            selectQuery.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));

            // Aliases keep the role-chain columns apart from AaaLogin columns of the same name,
            // such as LOGIN_ID and NAME.
            Column accLogin = new Column("AaaAccount", "LOGIN_ID", "AAAACCOUNT_LOGIN_ID");
            selectQuery.addSelectColumn(accLogin);
            Column authAccountId = new Column("AaaAuthorizedRole", "ACCOUNT_ID", "AAAAUTHORIZEDROLE_ACCOUNT_ID");
            selectQuery.addSelectColumn(authAccountId);
            Column authRoleId = new Column("AaaAuthorizedRole", "ROLE_ID", "AAAAUTHORIZEDROLE_ROLE_ID");
            selectQuery.addSelectColumn(authRoleId);
            Column aaaroleId = new Column("AaaRole", "ROLE_ID", "AAAROLE_ROLE_ID");
            selectQuery.addSelectColumn(aaaroleId);
            Column aaaroleName = new Column("AaaRole", "NAME", "AAAROLE_NAME");
            selectQuery.addSelectColumn(aaaroleName);


            Criteria criteria = null;
            // FILTER, SEARCH and HIDDEN_FILTER are each optional and are ANDed in that order. With
            // none of them, the query has no criteria and pages through all logins.
            if (requestObject.has("FILTER")) {
                Criteria filterCriteria = getCriteria(requestObject.getJSONArray("FILTER"));
                if (criteria != null) {
                    criteria = criteria.and(filterCriteria);
                } else {
                    criteria = filterCriteria;
                }

            }
            if (requestObject.has("SEARCH")) {
                JSONObject searchObj = requestObject.getJSONObject("SEARCH");
                Criteria searchCrit = new Criteria(Column.getColumn("AaaLogin", "NAME"), searchObj.getString("USER_NAME"), QueryConstants.CONTAINS, false);
                if (criteria != null) {
                    criteria = criteria.and(searchCrit);
                } else {
                    criteria = searchCrit;
                }
            }

            if (requestObject.has("HIDDEN_FILTER")) {
                JSONObject object = requestObject.getJSONObject("HIDDEN_FILTER");
                // HIDDEN_FILTER pins the result to one USER_ID, which is given as a string.
                Criteria filterCriteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), object.getString("USER_ID"), QueryConstants.EQUAL, false);
                if (criteria != null) {
                    criteria = criteria.and(filterCriteria);
                } else {
                    criteria = filterCriteria;
                }
            }
            selectQuery.setCriteria(criteria);


            // The layout is saved before the two reads below, so they already see the new
            // COLUMN_DETAILS.
            if (requestObject.has("COLUMN_DETAILS")) {

                TableSetterHandler.saveColumnConfigurationForUser(user, tableId, requestObject.getJSONArray("COLUMN_DETAILS"));
            }
            JSONArray columnsArray = TableSetterHandler.getUserColumnDetailsForTableId(tableId, user, false, false);
            JSONArray visibleColumnsArray = TableSetterHandler.getUserColumnDetailsForTableId(tableId, user, true, false);
            // range
            int recPerPage = 0;
            int pageNav = 0;
            int startCount = 0;
            int endCount = 0;
            recPerPage = requestObject.has("RECORDS_PER_PAGE") ? Integer.parseInt(requestObject.getString("RECORDS_PER_PAGE")) : 10;
            pageNav = requestObject.has("PAGE_NAVIGATION") ? Integer.parseInt(requestObject.getString("PAGE_NAVIGATION")) : 1;

            // Paging works as in getTechnicians: -1 selects the last page, and the export keys
            // override the start and the length.
            int totalCount = DBUtil.getQueryResultCount(selectQuery);
            int maxPageNav = totalCount / recPerPage;
            if (pageNav == -1) {
                if (totalCount % recPerPage == 0) {
                    pageNav = maxPageNav;
                } else {
                    pageNav = maxPageNav + 1;
                }
            }

            startCount = 1 + (recPerPage * pageNav) - recPerPage;

            if (requestObject.has("EXPORT_START_COUNT")) {
                startCount = requestObject.getInt("EXPORT_START_COUNT");
                recPerPage = requestObject.getInt("EXPORT_END_COUNT");
            }

            selectQuery.setRange(new Range(startCount, recPerPage));

            logger.log(Level.FINE, RelationalAPI.getInstance().getSelectSQL(selectQuery));

            // dObj holds the page's logins with their role-chain rows. The delegated-objects table
            // is loaded whole for the domain lookups below.
            DataObject dObj = CommonUtil.getPersistence().get(selectQuery);
            DataObject domainObj = CommonUtil.getPersistence().get(DELEGATED_OBJECTS, (Criteria) null);
            if (!dObj.isEmpty()) {
                technicians = new JSONArray();

                List<String> tables = new ArrayList<>();
                tables.add("O365DelegatedVTenants");
                tables.add("O365VirtualTenantDetails");
                tables.add("ADSRoles");

                List<String> roleTables = new ArrayList<>();
                roleTables.add("AaaAccount");
                roleTables.add("AaaAuthorizedRole");
                roleTables.add("AaaRole");


                // Delegations, virtual tenants and roles are read whole, once, and matched to each
                // technician in memory.
                DataObject dO = CommonUtil.getPersistence().get(tables, (Criteria) null);

                Iterator techRows = dObj.getRows("AaaLogin");
                while (techRows.hasNext()) {
                    JSONObject technicianDetails = new JSONObject();
                    Row techRow = (Row) techRows.next();
                    Long userId = (Long) techRow.get("USER_ID");
                    // Every non-null AaaLogin column is copied into the result under its own name,
                    // so NAME and DOMAINNAME are there for the label logic below.
                    List<String> columns = techRow.getColumns();
                    for (String column : columns) {
                        if (techRow.get(column) != null) {
                            technicianDetails.put(column, techRow.get(column));
                        }
                    }

                    // getDataObject with the login row pulls that login's account, authorized-role
                    // and role rows out of dObj. AaaRole may be absent, which gives a null role
                    // row.
                    DataObject authorizedRoleDO = dObj.getDataObject(roleTables, techRow);
                    Row authorizedRoleRow = authorizedRoleDO.containsTable("AaaRole") ? authorizedRoleDO.getFirstRow("AaaRole") : null;

                    String loginName = technicianDetails.getString("NAME");
                    String domainName = technicianDetails.getString("DOMAINNAME");
                    // TECHNICIAN is the bare name for product users and name@domain otherwise.
                    // DOMAIN is the AD label when the role is AD_USER and the Office 365 label
                    // otherwise.
                    if (domainName.equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION)) {
                        technicianDetails.put("TECHNICIAN", loginName);
                        technicianDetails.put("DOMAIN", rb.getString("o365.delegation.hdt_config.product_auth"));
                    } else if (authorizedRoleRow != null && authorizedRoleRow.get("NAME").equals("AD_USER")) {
                        technicianDetails.put("TECHNICIAN", loginName + "@" + domainName);
                        technicianDetails.put("DOMAIN", rb.getString("o365.delegation.hdt_config.ad_auth"));
                    } else {
                        technicianDetails.put("TECHNICIAN", loginName + "@" + domainName);
                        technicianDetails.put("DOMAIN", rb.getString("o365.delegation.hdt_config.office365_auth"));
                    }


                    JSONArray delegatedRoles = new JSONArray();

                    // Each delegation row of the user yields one role object. Rows that share a
                    // role are merged by the inner scan and then de-duplicated by name below.
                    Criteria crit = new Criteria(Column.getColumn("O365DelegatedVTenants", USER_ID), userId, QueryConstants.EQUAL);
                    Iterator techDelegateRows = dO.getRows("O365DelegatedVTenants", crit);
                    while (techDelegateRows.hasNext()) {
                        JSONObject object = new JSONObject();
                        Row delegateRow = (Row) techDelegateRows.next();
                        Long role = (Long) delegateRow.get("ROLE_ID");
                        crit = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), role, QueryConstants.EQUAL);
                        HashSet deleatedAcc = new HashSet();
                        HashSet deleatedVtenants = new HashSet();
                        Iterator roleRows = dO.getRows("ADSRoles", crit);
                        while (roleRows.hasNext()) {
                            Row roleRow = (Row) roleRows.next();
                            object.put("ROLE_NAME", roleRow.get("ROLE_NAME"));
                            // For the role, every delegation row of this user is scanned again to
                            // collect translated tenant names and virtual tenant names into sets,
                            // so a role delegated on two tenants lists both, once each.
                            crit = new Criteria(Column.getColumn("O365DelegatedVTenants", "ROLE_ID"), role, QueryConstants.EQUAL);
                            crit = crit.and(new Criteria(Column.getColumn("O365DelegatedVTenants", USER_ID), userId, QueryConstants.EQUAL));
                            Iterator delegateRows = dO.getRows("O365DelegatedVTenants", crit);
                            while (delegateRows.hasNext()) {
                                Row row = (Row) delegateRows.next();
                                deleatedAcc.add(rb.getString((String) row.get("DELEGATED_TENANT")));
                                Long vTenantId = (Long) row.get("VIRTUAL_TENANT_ID");
                                Row vtRow = dO.getRow("O365VirtualTenantDetails", new Criteria(Column.getColumn("O365VirtualTenantDetails", "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
                                deleatedVtenants.add(rb.getString((String) vtRow.get("VIRTUAL_TENANT_NAME")));
                            }
                            object.put("DELEGATED_ACCOUNTS", new JSONArray(deleatedAcc));
                            object.put("VIRTUAL_TENANT_NAME", new JSONArray(deleatedVtenants));

                            // Domains delegated to the user for any of the collected tenants, with
                            // OBJECT_TYPE DOMAINS.
                            Criteria domainCrit = new Criteria(Column.getColumn(DELEGATED_OBJECTS, USER_ID), userId, QueryConstants.EQUAL)
                                    .and(new Criteria(Column.getColumn(DELEGATED_OBJECTS, "DOMAIN_NAME"), deleatedAcc.toArray(), QueryConstants.IN, false)
                                            .and(new Criteria(Column.getColumn(DELEGATED_OBJECTS, "OBJECT_TYPE"), "DOMAINS", QueryConstants.EQUAL, false)));
                            JSONArray domainsArray = new JSONArray();
                            Iterator<Row> domainRow = domainObj.getRows(DELEGATED_OBJECTS, domainCrit);
                            while (domainRow.hasNext()) {
                                domainsArray.put(domainRow.next().get("OBJECT_VALUE"));
                            }
                            object.put("DELEGATED_DOMAINS", domainsArray);
                        }
                        // skip roles that were already added for this technician

                        boolean isPresent = false;
                        // Role objects are compared by ROLE_NAME, ignoring case. A repeated role
                        // is built again but not added.
                        for (int i = 0; i < delegatedRoles.length(); i++) {
                            if (delegatedRoles.getJSONObject(i).getString("ROLE_NAME").equalsIgnoreCase(object.getString("ROLE_NAME"))) {
                                isPresent = true;
                            }
                        }
                        if (!isPresent) {
                            // Each action's SUB_MENU is stored under its ACTION_NAME on the role
                            // object. getDetailedTechnicianRows later renders those keys through
                            // getChildNames.
                            JSONArray actions = RoleHandler.getDelegatedActionIds(role);
                            JSONArray actionsArray = new JSONArray();
                            JSONArray temp = new JSONArray();
                            if (actions != null) {
                                for (int i = 0; i < actions.length(); i++) {
                                    JSONObject obj = actions.getJSONObject(i);
                                    object.put(obj.getString("ACTION_NAME"), obj.getJSONArray("SUB_MENU"));
                                }
                                // ACTIONS_ARRAY is aligned by index with the visible columns. Each
                                // column gets the SUB_MENU of the action whose name matches the
                                // column name, or null. Columns marked IS_HIDDEN get a null slot
                                // and are left out of temp.
                                for (int j = 0; j < visibleColumnsArray.length(); j++) {
                                    JSONObject column = visibleColumnsArray.getJSONObject(j);
                                    JSONArray action = null;
                                    if (!column.optBoolean("IS_HIDDEN", false)) {
                                        for (int i = 0; i < actions.length(); i++) {
                                            JSONObject obj = actions.getJSONObject(i);
                                            if (obj.getString("ACTION_NAME").equalsIgnoreCase(column.getString("COLUMN_NAME"))) {
                                                action = obj.getJSONArray("SUB_MENU");
                                            }
                                        }
                                        temp.put(column);
                                    }
                                    actionsArray.put(action);
                                }

                                // visibleColumnsArray is replaced by the non-hidden columns, so
                                // later roles and the returned VISIBLE_COLUMN_DETAILS use the
                                // filtered list.
                                visibleColumnsArray = temp;
                            } else {
                                // A role without actions gets one null per visible column, which
                                // keeps ACTIONS_ARRAY the same length as that list.
                                for (int j = 0; j < visibleColumnsArray.length(); j++) {
                                    actionsArray.put((Object) null);
                                }
                            }
                            object.put("ACTIONS_ARRAY", actionsArray);
                            delegatedRoles.put(object);
                        }
                    }
                    technicianDetails.put("ROLES", delegatedRoles);
                    technicians.put(technicianDetails);
                    // endCount counts technicians, not roles, for the END_COUNT below.
                    endCount++;
                }

            }

            JSONObject navigation = new JSONObject();
            navigation.put("START_COUNT", totalCount < 1 ? 0 : startCount);
            navigation.put("END_COUNT", totalCount < 1 ? 0 : ((recPerPage * pageNav) - recPerPage) + endCount);
            navigation.put("TOTAL_COUNT", totalCount);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);
            dataModel.put("NAVIGATION", navigation);
            dataModel.put("DETAILED_VIEW", technicians);
            dataModel.put("COLUMN_DETAILS", columnsArray);
            dataModel.put("EXPORT_DETAILS", TableSetterHandler.getExportDetails("HDT_DETAILS"));
            dataModel.put("VISIBLE_COLUMN_DETAILS", visibleColumnsArray);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return dataModel;
    }

    /**
     * Returns the three authentication choices as CLIENT_VALUE objects: the product's own first,
     * then Office 365, then Active Directory.
     */
    public static JSONArray getAuthentications() {
        JSONArray autenticationTypes = null;
        try {
            autenticationTypes = new JSONArray();
            JSONObject o365Auth = new JSONObject();
            JSONObject microsoftAuth = new JSONObject();
            JSONObject adAuth = new JSONObject();

            o365Auth.put("CLIENT_VALUE", AuthConstants.O365_AUTHENTICATION);
            microsoftAuth.put("CLIENT_VALUE", "Microsoft Office 365 Authentication");
            adAuth.put("CLIENT_VALUE", "Active Directory Authentication");

            autenticationTypes.put(o365Auth);
            autenticationTypes.put(microsoftAuth);
            autenticationTypes.put(adAuth);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return autenticationTypes;
    }

    /**
     * Adds one technician who is delegated all accounts.
     */
    public static Boolean addTechnician(String loginName, String domainName, String roleName, String createdBy, Boolean ignoreLicenseCount) throws Exception {
        return addTechnician(loginName, domainName, roleName, ALLOW_ALL_ACCOUNTS, createdBy, ignoreLicenseCount);
    }

    /**
     * Adds one technician with a single role and tenant by building the request that the JSON
     * addTechnician expects. The role is looked up by exact name, and an unknown role makes the
     * call throw. Returns true when no error entry came back.
     */
    public static Boolean addTechnician(String loginName, String domainName, String roleName, String delegatedTenant, String createdBy, Boolean ignoreLicenseCount) throws Exception {
        Long roleId = Long.parseLong(CommonUtil.getPersistence().get("ADSRoles", new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), roleName, QueryConstants.EQUAL)).getFirstRow("ADSRoles").get("ROLE_ID").toString());
        JSONObject delegationRow = new JSONObject();
        delegationRow.put("ACCOUNT_DETAIL", new JSONObject().put("SERVER_VALUE", delegatedTenant).put("CLIENT_VALUE", delegatedTenant));
        delegationRow.put("ROLE_DETAIL", new JSONObject().put("SERVER_VALUE", roleId).put("CLIENT_VALUE", roleName));
        JSONObject technicianDetails = new JSONObject();
        // A login name that contains @ is used as the full user name. Otherwise name@domain is
        // built, which is the form the JSON addTechnician splits again.
        JSONArray users = new JSONArray().put(loginName.contains("@") ? loginName : new StringBuilder(loginName).append("@").append(domainName));
        technicianDetails.put("PASSWORD", "");
        technicianDetails.put("OVERWRITE_EXISTING", true);
        technicianDetails.put("IMPERSONATE_ADMIN", false);
        technicianDetails.put("USERS", users);
        technicianDetails.put("DELEGATION_ROWS", new JSONArray().put(delegationRow));
        technicianDetails.put("DELEGATED_ACCOUNTS", new JSONArray().put(delegatedTenant));
        // USER_TYPE is PRODUCT_USER for the product domain and AD_USER for any other domain.
        technicianDetails.put("USER_TYPE", domainName.equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION) ? "PRODUCT_USER" : "AD_USER");
        technicianDetails.put("CREATED_BY", createdBy);
        technicianDetails.put("IGNORE_LICENSE_COUNT", ignoreLicenseCount);
        JSONArray error = addTechnician(technicianDetails);
        logger.log(Level.INFO, "Unable to add Technician : " + error.toString());
        return error.length() > 0 ? false : true;
    }

    public static JSONArray addTechnician(JSONObject technicianDetails) throws Exception {
        return addTechnician(technicianDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Creates one technician per USERS entry, each given as name@domain, and returns an array of
     * {NAME, MESSAGE} errors; users added successfully put nothing in it. USER_TYPE and
     * DELEGATION_ROWS are required. The purchased technician count limits how many users are
     * tried, unless IGNORE_LICENSE_COUNT is set.
     */
    public static JSONArray addTechnician(JSONObject technicianDetails, ADSResourceBundle rb) throws Exception {
        JSONArray user = technicianDetails.getJSONArray("USERS");
        Boolean ignoreLicenseAndAdd = technicianDetails.optBoolean("IGNORE_LICENSE_COUNT", false);
        // With licence checks ignored, the first DELEGATED_ACCOUNTS entry decides below whether
        // the same-tenant check is skipped. Otherwise this stays null, and the check runs whenever
        // it applies.
        String delegatedDomain = ignoreLicenseAndAdd && technicianDetails.has("DELEGATED_ACCOUNTS") ? technicianDetails.getJSONArray("DELEGATED_ACCOUNTS").getString(0) : null;
        JSONArray errorArray = new JSONArray();
        Long purchaseCount = LicenseHandler.purchasedTechniciansCount();
        Long totalCount = totalUsedLicense();
        // Free slots are purchased minus used: 5 purchased and 3 used leave 2.
        Long availableCount = purchaseCount - totalCount;
        Long usersLength = (long) user.length();

        List accountDomainTables = new ArrayList();
        accountDomainTables.add("O365AccountConfiguration");
        accountDomainTables.add("O365Domains");

        // a purchase count of -1 means unlimited technicians
        if (purchaseCount == -1L) {
            availableCount = usersLength;
        }
        // With no free slot, the whole call throws, unless purchases are unlimited or licence
        // checks are ignored.
        if (availableCount <= 0 && purchaseCount != -1L && !ignoreLicenseAndAdd) {
            throw new Exception(rb.getString("o365.license.count_exceeded.maximum_technician"));
        }

        // toBeAdded is the number of users that may be tried, and each rejected user raises it by
        // one, so a failure does not use a slot. With 2 free slots and 4 users, if the first user
        // fails, users 0 to 2 are tried and user 3 is reported as needing a purchase. With licence
        // checks ignored, the loop tries every user.
        Long toBeAdded = Math.min(availableCount, usersLength);
        for (int iter = 0; (iter < toBeAdded || ignoreLicenseAndAdd) && iter < usersLength; iter++) {
            JSONObject error = new JSONObject();
            // Each entry must contain @. This parsing runs before the per-user try, so an entry
            // without @ makes substring throw out of the whole call. The name is lower-cased
            // first.
            String upn = user.getString(iter).toLowerCase();
            int index = upn.indexOf("@");
            String userName = upn.substring(0, index);
            error.put("NAME", userName);
            String password = "";
            String domainName = upn.substring(index + 1, upn.length()).toLowerCase();
            // Lower-casing may change the spelling of the product domain, so a match is mapped
            // back to the constant's exact form, which the later checks and addUser receive.
            domainName = domainName.equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION) ? AuthConstants.O365_AUTHENTICATION : domainName;

            try {
                Boolean isAllowedToAdd = true;

                // AD users must exist in the directory, looked up under AD_DOMAIN_NAME or else the
                // user's own domain. If the lookup throws, its message is used as a bundle key for
                // the error.
                if (technicianDetails.getString("USER_TYPE").equalsIgnoreCase("AD_USER")) {
                    try {
                        if(!ADDomainHandler.isADUserPresent(upn, technicianDetails.optString("AD_DOMAIN_NAME", domainName))) {
                            error.put("MESSAGE", rb.getString("o365.delegation.hdt_config.ad_user_not_found"));
                            errorArray.put(error);
                            isAllowedToAdd = false;
                            toBeAdded++;
                        }
                    } catch (Exception e) {
                        logger.log(Level.FINE, e.getMessage(), e);
                        error.put("MESSAGE", rb.getString(e.getMessage()));
                        errorArray.put(error);
                        isAllowedToAdd = false;
                        toBeAdded++;
                    }
                }


                // Non-AD users whose UPN equals a configured account's ACCOUNT_NAME are refused.
                if (!technicianDetails.getString("USER_TYPE").equalsIgnoreCase("AD_USER") && isAllowedToAdd) {
                    ConcurrentHashMap<Long, JSONObject> configuredTenants = Office365Handler.getAccountsCache();
                    for (Map.Entry<Long, JSONObject> account : configuredTenants.entrySet()) {
                        JSONObject o365Account = account.getValue();
                        if (o365Account.getString("ACCOUNT_NAME").equalsIgnoreCase(upn)) {
                            error.put("MESSAGE", rb.getString("o365.admin.technicians.account_cant_be_technician"));
                            isAllowedToAdd = false;
                            errorArray.put(error);
                            toBeAdded++;
                        }
                    }
                }

                if (isAllowedToAdd && !technicianDetails.getString("USER_TYPE").equals("AD_USER")) {

                    // When the licence does not allow cross-tenant delegation, each delegated
                    // account must own the user's domain. The joined account and domain query must
                    // find that account name together with that domain. Otherwise the user is
                    // refused and the remaining rows are skipped.
                    if (!LicenseManager.getInstance().isCrossTenantDelegation() && !ALLOW_ALL_ACCOUNTS.equals(delegatedDomain)) {
                        JSONArray delegatedAccounts = technicianDetails.getJSONArray("DELEGATION_ROWS");
                        for (int accIndex = 0; accIndex < delegatedAccounts.length(); accIndex++) {
                            DataObject accDomainDO = CommonUtil.getPersistence().get(accountDomainTables, new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false).and(new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), delegatedAccounts.getJSONObject(accIndex).getJSONObject("ACCOUNT_DETAIL").getString("CLIENT_VALUE"), QueryConstants.EQUAL, false)));
                            if (accDomainDO.size("O365AccountConfiguration") < 1) {
                                error.put("MESSAGE", rb.getString("o365.admin.technicians.cross_tenant_not_supported"));
                                isAllowedToAdd = false;
                                errorArray.put(error);
                                toBeAdded++;
                                break;
                            }
                        }
                    }
                }
                if (isAllowedToAdd) {
                    // If addUser returns false, the rows below are skipped, no error is added and
                    // toBeAdded is unchanged.
                    if (UserHandler.addUser(userName, password, domainName, technicianDetails.optString("USER_TYPE", null), technicianDetails.optString("CREATED_BY", null))) {

                        JSONArray auditParameters = new JSONArray();
                        // The new user's id is read back by name and domain, then written on every
                        // delegation row.
                        Long userId = AuthUtil.getUserId(userName, domainName);

                        DataObject dObj = CommonUtil.getPersistence().constructDataObject();
                        JSONArray delegationRows = technicianDetails.getJSONArray("DELEGATION_ROWS");
                        for (int i = 0; i < delegationRows.length(); i++) {
                            JSONObject delegationRow = delegationRows.getJSONObject(i);
                            Row row = new Row("O365DelegatedVTenants");
                            row.set("USER_ID", userId);
                            row.set("ROLE_ID", delegationRow.getJSONObject("ROLE_DETAIL").getLong("SERVER_VALUE"));
                            row.set("DELEGATED_TENANT", delegationRow.getJSONObject("ACCOUNT_DETAIL").getString("CLIENT_VALUE"));
                            // A delegation without vTENANT_DETAIL goes to the default virtual
                            // tenant.
                            if (!delegationRow.has("vTENANT_DETAIL")) {
                                row.set("VIRTUAL_TENANT_ID", VirtualTenantsHandler.getDefaultVTenantId());
                            } else {
                                row.set("VIRTUAL_TENANT_ID", delegationRow.getJSONObject("vTENANT_DETAIL").getLong("SERVER_VALUE"));
                            }
                            dObj.addRow(row);
                            JSONObject auditParam = new JSONObject();
                            auditParam.put("SUB_CATEGORY_ID", HDTAuditHandler.ACCOUNT_VS_ROLE);
                            auditParam.put("PARAMETER_NAME", delegationRow.getJSONObject("ACCOUNT_DETAIL").getString("CLIENT_VALUE"));
                            auditParam.put("PARAMETER_VALUE", delegationRow.getJSONObject("ROLE_DETAIL").getString("CLIENT_VALUE"));
                            auditParameters.put(auditParam);
                        }
                        // All delegation rows are written in one update. The audit parameters
                        // record each pair of account and role.
                        CommonUtil.getPersistence().update(dObj);


                        // Credentials are stored only for users outside the product domain, using
                        // the same request object with USER_ID added. Its IMPERSONATE_ADMIN value
                        // is audited under the all-accounts name.
                        if (!domainName.equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION)) {
                            technicianDetails.put("USER_ID", userId);
                            TechnicianCredential.setTechnicianCredentials(technicianDetails);

                            JSONObject auditParam = new JSONObject();
                            auditParam.put("SUB_CATEGORY_ID", HDTAuditHandler.IMPERSONATE_ADMIN);
                            auditParam.put("PARAMETER_NAME", ALLOW_ALL_ACCOUNTS);
                            auditParam.put("PARAMETER_VALUE", technicianDetails.optBoolean("IMPERSONATE_ADMIN"));
                            auditParameters.put(auditParam);
                        }
                        NotificationCenter.updateUserVsNotifications(userId);

                        JSONObject auditbject = new JSONObject();
                        auditbject.put("AUDIT_PARAMS", auditParameters);
                        auditbject.put("MANAGED_ON", userName);
                        auditbject.put("CATEGORY_ID", HDTAuditHandler.TECHNICIAN);
                        // The audit names CREATED_BY as the actor, or else the logged-in user, or
                        // else unknown.
                        auditbject.put("TECHNICIAN_NAME", technicianDetails.optString("CREATED_BY",
                                AuthUtil.getUserCredential() == null ? "unknown" : AuthUtil.getUserCredential().getLoginName()));
                        auditbject.put("AUDIT_ACTION_ID", HDTAuditHandler.CREATED);
                        HDTAuditHandler.updateHDDAudit(auditbject, true);
                    }
                }
            } catch (Exception e) {
                // Any other failure for this user, including the database writes, is reported with
                // the duplicate-entry message and raises toBeAdded, as the checks above do.
                logger.log(Level.INFO, e.getMessage(), e);
                error.put("MESSAGE", rb.getString("o365.delegation.hdt_config.duplicate_entry"));
                errorArray.put(error);
                toBeAdded++;
            }
        }
        // Users from the index toBeAdded onward are reported as needing a purchase. When licence
        // checks are ignored, every user was tried above, and none is reported.
        for (int iter = toBeAdded.intValue(); !ignoreLicenseAndAdd && iter < usersLength; iter++) {
            JSONObject error = new JSONObject();
            String upn = user.getString(iter);
            int index = upn.indexOf("@");
            String userName = upn.substring(0, index);
            error.put("NAME", userName);
            error.put("MESSAGE", rb.getString("o365.delegation.hdt_config.purchase_to_add"));
            errorArray.put(error);
        }

        // For copy requests, the number of users without an error entry is added to the single
        // O365DelegationTracking row, which is created when missing. 5 users with 1 error add 4.
        if (technicianDetails.optBoolean("IS_COPY_TECH")) {
            Long copyTechs = usersLength - errorArray.length();
            DataObject dO = CommonUtil.getPersistence().get("O365DelegationTracking", (Criteria) null);
            if (dO.size("O365DelegationTracking") > 0) {
                Row row = dO.getFirstRow("O365DelegationTracking");
                Long count = (Long) row.get("NO_OF_COPY_TECHS");
                row.set("NO_OF_COPY_TECHS", count + copyTechs);
                dO.updateRow(row);
            } else {
                Row row = new Row("O365DelegationTracking");
                row.set("NO_OF_COPY_TECHS", copyTechs);
                dO.addRow(row);
            }
            CommonUtil.getPersistence().update(dO);
        }
        return errorArray;
    }

    public static JSONArray manageActions(JSONObject params) throws Exception {
        return manageActions(params, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Applies ACTION to each entry of TECHNICIAN_DETAILS and returns {MESSAGE, NAME} errors; one
     * failing technician does not stop the rest. ACTION is delete, active, or any other value,
     * which is audited as disabled. The LOGIN_ID field is used as the user id.
     */
    public static JSONArray manageActions(JSONObject params, ADSResourceBundle rb) throws Exception {
        JSONArray errorArray = new JSONArray();
        String action = params.getString("ACTION");
        Long actionId;
        if (action.equalsIgnoreCase("delete")) {
            actionId = HDTAuditHandler.DELETED;
        } else if (action.equalsIgnoreCase("active")) {
            actionId = HDTAuditHandler.ACTIVE;
        } else {
            actionId = HDTAuditHandler.DISABLED;
        }

        JSONArray array = params.getJSONArray("TECHNICIAN_DETAILS");
        for (int i = 0; i < array.length(); i++) {
            Long userId = array.getJSONObject(i).getLong("LOGIN_ID");
            String userName = array.getJSONObject(i).getString("LOGIN_NAME");
            try {
                // Technicians.isPermissionAllowed runs first, and any exception from it is caught
                // below and reported for this technician.
                Technicians.isPermissionAllowed(userId);
                if (action.equalsIgnoreCase("delete")) {
                    // Before the user row is deleted, the templates assigned to the user move to
                    // the default admin.
                    NotificationTemplateHandler.changeAssignedTemplatesOwner(userId, RoleHandler.getDefaultAdminUserId());
                    Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
                    CommonUtil.getPersistence().delete(crit);
                } else {
                    Long purchaseCount = LicenseHandler.purchasedTechniciansCount();
                    Long availableCount = purchaseCount - totalUsedLicense();
                    // Only activation checks the licence, since it is the only action that adds an
                    // active user. With no free slots, it fails unless purchases are unlimited
                    // (-1).
                    if (action.equalsIgnoreCase("ACTIVE") && availableCount < 1 && purchaseCount != -1L) {
                        throw new Exception(rb.getString("o365.license.count_exceeded.maximum_technician"));
                    }
                    Criteria crit = new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userId, QueryConstants.EQUAL);
                    UpdateQuery updateQuery = new UpdateQueryImpl("AaaUserStatus");
                    // STATUS is set to the ACTION text itself, which getTechnicians later turns
                    // into a flag key.
                    updateQuery.setUpdateColumn("STATUS", action);
                    updateQuery.setCriteria(crit);
                    CommonUtil.getPersistence().update(updateQuery);
                    if (!action.equalsIgnoreCase("ACTIVE")) {
                        // reinitHDTAuthObject is called for every action except activation.
                        HDTAuthObject.reinitHDTAuthObject(userId);
                    }
                }
                // The same params object is reused as the audit record, and its per-technician
                // fields are overwritten on each pass.
                params.put("AUDIT_ACTION_ID", actionId);
                params.put("MANAGED_ON", userName);
                params.put("CATEGORY_ID", HDTAuditHandler.TECHNICIAN);
                HDTAuditHandler.updateHDDAudit(params, true);
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
                JSONObject error = new JSONObject();
                // The exception message is used as a bundle key for the error text.
                error.put("MESSAGE", rb.getString(e.getMessage()));
                error.put("NAME", userName);
                errorArray.put(error);
            }
        }
        return errorArray;
    }

    public static void updateTechnician(JSONObject technicianDetails) throws Exception {
        updateTechnician(technicianDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Rewrites a technician's delegations from DELEGATED_TENANTS and the optional licence,
     * template and domain lists. It then audits the change and refreshes the user's cached
     * authorisation object and dashboard caches. Errors whose message contains
     * o365.admin.technicians are rethrown unchanged; all others become the generic update-failed
     * key.
     */
    public static void updateTechnician(JSONObject technicianDetails, ADSResourceBundle rb) throws Exception {
        try {
            Boolean impersonate = technicianDetails.optBoolean("IMPERSONATE_ADMIN");
            Boolean overwriteExisting = technicianDetails.optBoolean("OVERWRITE_EXISTING");
            // USER_ID and USER_NAME are required; if one is missing, the call throws and the error
            // surfaces as the generic failure key.
            Long userId = technicianDetails.getLong("USER_ID");
            String userName = technicianDetails.getString("USER_NAME");
            // Called before any row is deleted.
            Technicians.isPermissionAllowed(userId);
            JSONArray delegatedRows = technicianDetails.getJSONArray("DELEGATED_TENANTS");
            JSONArray delegatedLicenses = technicianDetails.optJSONArray("DELEGATED_LICENSES");
            JSONArray delegatedTemplates = technicianDetails.optJSONArray("DELEGATED_TEMPLATES");
            JSONArray delegatedDomains = technicianDetails.optJSONArray("DELEGATED_DOMAINS");
            DataObject dataObject = null;

            // With OVERWRITE_EXISTING, or when cross-tenant delegation is not licensed, every
            // delegation, delegated object and template of the user is deleted and rebuilt from
            // the request. Otherwise the existing delegation rows are loaded so new ones can be
            // added beside them. In that mode, licence, template and domain rows from the request
            // are added without deleting earlier ones.
            if (overwriteExisting || !LicenseManager.getInstance().isCrossTenantDelegation()) {
                CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("O365DelegatedVTenants", USER_ID), userId, QueryConstants.EQUAL));
                CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(DELEGATED_OBJECTS, USER_ID), userId, QueryConstants.EQUAL));
                CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(DELEGATED_TEMPLATES, USER_ID), userId, QueryConstants.EQUAL));
                dataObject = new WritableDataObject();
            } else {
                dataObject = CommonUtil.getPersistence().get("O365DelegatedVTenants", new Criteria(Column.getColumn("O365DelegatedVTenants", USER_ID), userId, QueryConstants.EQUAL));
            }

            JSONArray auditParameters = new JSONArray();
            for (int i = 0; i < delegatedRows.length(); i++) {
                JSONObject delegatedRow = delegatedRows.getJSONObject(i);
                // Each DELEGATED_TENANTS entry needs ROLE_ID and ACCOUNT_NAME. ROLE_NAME is
                // optional and used only in the audit.
                Long roleid = delegatedRow.getLong("ROLE_ID");
                String tenantName = delegatedRow.getString("ACCOUNT_NAME");

                JSONObject auditParam = new JSONObject();
                auditParam.put("SUB_CATEGORY_ID", HDTAuditHandler.ACCOUNT_VS_ROLE);
                auditParam.put("PARAMETER_NAME", tenantName);
                auditParam.put("PARAMETER_VALUE", delegatedRow.optString("ROLE_NAME"));
                auditParameters.put(auditParam);

                // skipCrit finds an existing row for this user and role whose tenant is this
                // tenant or the all-accounts marker. Together with the virtual tenant added below,
                // it detects a delegation the user already holds, which is then not added again.
                Criteria skipCrit = new Criteria(Column.getColumn("O365DelegatedVTenants", "USER_ID"), userId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("O365DelegatedVTenants", "ROLE_ID"), roleid, QueryConstants.EQUAL));
                Criteria tenantCrit = new Criteria(Column.getColumn("O365DelegatedVTenants", "DELEGATED_TENANT"), ALLOW_ALL_ACCOUNTS, QueryConstants.EQUAL)
                        .or(new Criteria(Column.getColumn("O365DelegatedVTenants", "DELEGATED_TENANT"), tenantName, QueryConstants.EQUAL, false));
                skipCrit = tenantCrit.and(skipCrit);

                // Without cross-tenant licensing, any vTENANT_ID is ignored and each row goes to
                // the default virtual tenant.
                if (!LicenseManager.getInstance().isCrossTenantDelegation()) {
                    Row row = new Row("O365DelegatedVTenants");
                    row.set("VIRTUAL_TENANT_ID", VirtualTenantsHandler.getDefaultVTenantId());
                    row.set("ROLE_ID", roleid);
                    row.set("DELEGATED_TENANT", tenantName);
                    row.set("USER_ID", userId);
                    dataObject.addRow(row);
                } else {
                    JSONArray vTenantArray = delegatedRow.getJSONArray("vTENANT_ID");
                    // An empty vTENANT_ID list falls back to the default virtual tenant only when
                    // virtual tenants are not supported; otherwise that entry adds no row.
                    if (vTenantArray.length() == 0 && !VirtualTenantsHandler.isVirtualTenantSupported()) {
                        vTenantArray.put(VirtualTenantsHandler.getDefaultVTenantId());
                    }
                    for (int j = 0; j < vTenantArray.length(); j++) {
                        Criteria vTenantCrit = skipCrit.and(new Criteria(Column.getColumn("O365DelegatedVTenants", "VIRTUAL_TENANT_ID"), vTenantArray.getLong(j), QueryConstants.EQUAL));
                        if (dataObject.getRow("O365DelegatedVTenants", vTenantCrit) == null) {
                            Row row = new Row("O365DelegatedVTenants");
                            row.set("VIRTUAL_TENANT_ID", vTenantArray.getLong(j));
                            row.set("ROLE_ID", roleid);
                            row.set("DELEGATED_TENANT", tenantName);
                            row.set("USER_ID", userId);
                            dataObject.addRow(row);
                        }
                    }
                }

            }
            // The stored credentials change only when the request gives IMPERSONATE_ADMIN.
            if (TechnicianHandler.isDomainUser(userId) && technicianDetails.has("IMPERSONATE_ADMIN")) {
                JSONObject techDetails = new JSONObject();
                techDetails.put("USER_ID", userId);
                techDetails.put("IMPERSONATE_ADMIN", impersonate);
                techDetails.put("PASSWORD", "");
                TechnicianCredential.setTechnicianCredentials(techDetails);
            }
            // Licence, template and domain rows go into the same DataObject, so one update call
            // writes them together with the delegations.
            if (delegatedLicenses != null) {
                for (int i = 0; i < delegatedLicenses.length(); i++) {
                    JSONObject jsonObject = delegatedLicenses.getJSONObject(i);
                    String tenantName = jsonObject.getString("TENANT_NAME");
                    JSONArray array = jsonObject.getJSONArray("LICENSE_SERVICES");
                    for (int j = 0; j < array.length(); j++) {
                        Row row = new Row(DELEGATED_OBJECTS);
                        row.set("USER_ID", userId);
                        row.set("DOMAIN_NAME", tenantName);
                        row.set("OBJECT_TYPE", "LICENSES");
                        row.set("OBJECT_VALUE", array.getString(j));
                        dataObject.addRow(row);
                    }
                }
            }
            if (delegatedTemplates != null) {
                for (int i = 0; i < delegatedTemplates.length(); i++) {
                    JSONObject jsonObject = delegatedTemplates.getJSONObject(i);
                    String tenantName = jsonObject.getString("TENANT_NAME");
                    JSONArray array = jsonObject.getJSONArray("TEMPLATES");
                    for (int j = 0; j < array.length(); j++) {
                        Row row = new Row(DELEGATED_TEMPLATES);
                        row.set("USER_ID", userId);
                        row.set("DOMAIN_NAME", tenantName);
                        row.set("TEMPLATE_ID", array.getLong(j));
                        dataObject.addRow(row);
                    }
                }
            }
            if (delegatedDomains != null) {
                for (int i = 0; i < delegatedDomains.length(); i++) {
                    JSONObject jsonObject = delegatedDomains.getJSONObject(i);
                    String tenantName = jsonObject.getString("TENANT_NAME");
                    JSONArray array = jsonObject.getJSONArray("DOMAINS");
                    for (int j = 0; j < array.length(); j++) {
                        Row row = new Row(DELEGATED_OBJECTS);
                        row.set("USER_ID", userId);
                        row.set("DOMAIN_NAME", tenantName);
                        row.set("OBJECT_TYPE", "DOMAINS");
                        row.set("OBJECT_VALUE", array.getString(j));
                        dataObject.addRow(row);
                    }
                }
            }
            CommonUtil.getPersistence().update(dataObject);

            JSONObject auditObject = new JSONObject();
            auditObject.put("AUDIT_PARAMS", auditParameters);
            auditObject.put("MANAGED_ON", userName);
            auditObject.put("CATEGORY_ID", HDTAuditHandler.TECHNICIAN);
            auditObject.put("TECHNICIAN_NAME",
                    AuthUtil.getUserCredential() == null ? "unknown" : AuthUtil.getUserCredential().getLoginName());
            auditObject.put("AUDIT_ACTION_ID", HDTAuditHandler.MODIFIED);
            HDTAuditHandler.updateHDDAudit(auditObject, true);

            // The cached authorisation object and dashboard graphs of the user are refreshed only
            // after the update and the audit succeed.
            HDTAuthObject.reinitHDTAuthObject(userId);
            DashboardHandler.invalidateGraphCachesForUsers(userId);

        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().contains("o365.admin.technicians")) {
                throw e;
            }
            throw new Exception("o365.admin.technicians.user_updated_failed");
        }
    }

    /**
     * Throws BaseStatusCode unless the user may give the technician the delegations of
     * DELEGATION_ROWS (ACCOUNT_DETAIL.SERVER_VALUE, the tenant): the default administrator may
     * delegate every tenant, any other user only the tenants delegated to them.
     */
    public static void isAuthorizedForUser(Long userId, JSONObject technicianDetails) throws BaseStatusCode {
        HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
        // The default administrator may delegate anything, so no row is checked.
        if (authObject.isDefaultAdmin) {
            return;
        }
        JSONArray delegationRows = technicianDetails.optJSONArray("DELEGATION_ROWS");
        // A missing DELEGATION_ROWS passes the check.
        for (int i = 0; delegationRows != null && i < delegationRows.length(); i++) {
            // SERVER_VALUE is read as a tenant name string and resolved through
            // Office365Handler.getAccountId. A name with no account id is refused, like an account
            // outside the caller's delegations, and the first refused row ends the check.
            String tenant = delegationRows.getJSONObject(i).getJSONObject("ACCOUNT_DETAIL").getString("SERVER_VALUE");
            Long accountId = Office365Handler.getAccountId(tenant);
            if (accountId == null || !authObject.delegatedAccounts.contains(accountId)) {
                logger.log(Level.INFO, "User {0} may not delegate the tenant {1}", new Object[] {userId, tenant});
                throw new BaseStatusCode("HDT002", HDTAuthHandler.getDefaultADSResourceBundle().getString("o365.delegation.hdt_config.user_not_auth"));
            }
        }
    }

    /**
     * Deletes the AaaUser row by id, without the template reassignment and audit that
     * manageActions performs for delete.
     */
    public static void deleteTechnician(Long userId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
        CommonUtil.getPersistence().delete(crit);
    }

    /**
     * Returns the tenant names delegated to the user, or null in two cases: no rows for the user,
     * or a delegation to ALLOW_ALL_ACCOUNTS. Errors are logged and also give null or a partial
     * array.
     */
    public static JSONArray getDelegatedAccounts(Long userId) {
        JSONArray delegatedAccounts = null;
        try {

            List<String> tableList = new ArrayList<>();
            tableList.add("AaaUser");
            tableList.add("AaaLogin");
            tableList.add("ADSRoles");
            tableList.add("O365DelegatedVTenants");

            Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get(tableList, crit);
            if (dObj.isEmpty()) {
                return delegatedAccounts;
            }

            Criteria c = new Criteria(Column.getColumn("O365DelegatedVTenants", "DELEGATED_TENANT"), ALLOW_ALL_ACCOUNTS, QueryConstants.EQUAL);
            if (dObj.getRow("O365DelegatedVTenants", c) == null) {
                delegatedAccounts = new JSONArray();
                Iterator delegateRows = dObj.getRows("O365DelegatedVTenants", crit);
                while (delegateRows.hasNext()) {
                    Row delegateRow = (Row) delegateRows.next();
                    delegatedAccounts.put(delegateRow.get("DELEGATED_TENANT"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return delegatedAccounts;
    }

    /**
     * Returns the user's AaaLogin columns, a display USER_NAME and AUTHENTICATION label, the
     * delegated tenant names and role fields. An unknown id or a failure gives an empty or partial
     * object.
     */
    public static JSONObject getTechnicianDetails(Long technician_id) {
        JSONObject technicianDetails = new JSONObject();
        try {
            List<String> tableList = new ArrayList<>();
            tableList.add("AaaUser");
            tableList.add("AaaLogin");
            tableList.add("ADSRoles");
            tableList.add("O365DelegatedVTenants");

            DataObject dObj = CommonUtil.getPersistence().get(tableList, new Criteria(Column.getColumn("AaaLogin", "USER_ID"), technician_id, QueryConstants.EQUAL));
            SortColumn sortCol = new SortColumn(Column.getColumn("AaaLogin", "NAME"), true);
            dObj.sortRows("AaaLogin", new SortColumn[]{sortCol});

            if (!dObj.isEmpty()) {

                Row techRow = dObj.getFirstRow("AaaLogin");
                Long userId = (Long) techRow.get("USER_ID");
                List<String> columns = techRow.getColumns();
                for (String column : columns) {
                    if (techRow.get(column) != null) {
                        technicianDetails.put(column, techRow.get(column));
                    }
                }
                String loginName = technicianDetails.getString("NAME");
                String domainName = technicianDetails.getString("DOMAINNAME");
                // Product users keep the bare name and the product label; all other users get
                // name@domain and the Office 365 label.
                if (domainName.equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION)) {
                    technicianDetails.put("USER_NAME", loginName);
                    technicianDetails.put("AUTHENTICATION", AuthConstants.O365_AUTHENTICATION);
                } else {
                    technicianDetails.put("USER_NAME", loginName + "@" + domainName);
                    technicianDetails.put("AUTHENTICATION", "Microsoft Office 365 Authentication");
                }

                JSONArray delegatedAccounts = new JSONArray();
                Criteria crit = new Criteria(Column.getColumn("O365DelegatedVTenants", USER_ID), userId, QueryConstants.EQUAL);
                Iterator delegateRows = dObj.getRows("O365DelegatedVTenants", crit);
                while (delegateRows.hasNext()) {

                    Row delegateRow = (Row) delegateRows.next();
                    Long roleId = (Long) delegateRow.get("ROLE_ID");

                    delegatedAccounts.put(delegateRow.get("DELEGATED_TENANT"));

                    JSONArray delegatedRoles = new JSONArray();
                    JSONArray delegatedRoleIds = new JSONArray();
                    crit = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL);
                    Iterator roleRows = dObj.getRows("ADSRoles", crit);
                    while (roleRows.hasNext()) {
                        Row roleRow = (Row) roleRows.next();
                        delegatedRoles.put(roleRow.get("ROLE_NAME"));
                        delegatedRoleIds.put(roleRow.get("ROLE_ID"));
                    }
                    technicianDetails.put("DELEGATED_ROLES", delegatedRoles);
                    technicianDetails.put("DELEGATED_ROLES_IDS", delegatedRoleIds);
                }
                technicianDetails.put("DELEGATED_ACCOUNTS", delegatedAccounts);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return technicianDetails;
    }

    /**
     * Export source for the summary list. onStart pages through getTechnicians from page 1, writes
     * one row per technician, and stops at the first page that is empty or lacks
     * TECHNICIAN_DETAILS. It writes PAGE_NAVIGATION into the caller's config, so that object is
     * changed.
     */
    public static ExportInterface.DataProvider getTechnicianConfig(JSONObject config) {
        return new ExportInterface.DataProvider() {
            @Override
            public void onStart(ReportExporter.ExportConfig exportConfig) throws Exception {
                ReportExporter reportExporter = exportConfig.getReportExporter();
                config.put("PAGE_NAVIGATION", 1);
                ADSResourceBundle rb = exportConfig.getResourceBundle();
                JSONArray technicians = null;
                JSONObject details = null;

                do {
                    // getTechnicians catches its own errors. A failed page lacks
                    // TECHNICIAN_DETAILS, which sets details to null and ends the loop.
                    details = getTechnicians(config);
                    if (details.has("TECHNICIAN_DETAILS")) {
                        technicians = details.getJSONArray("TECHNICIAN_DETAILS");
                        for (int i = 0; i < technicians.length(); i++) {
                            JSONObject technician = technicians.getJSONObject(i);
                            Object[] vals = new Object[exportConfig.exportColumns.size()];
                            for (ReportExporter.ExportColumn exportColumn : exportConfig.exportColumns) {
                                String columnName = exportColumn.columnName;
                                // ROLE_NAME joins the translated role names with commas and ends
                                // with a full stop; two roles A and B give A, B.
                                if (columnName.equalsIgnoreCase("ROLE_NAME")) {
                                    String roleName = "";
                                    JSONArray roles = technician.getJSONArray("DELEGATED_ROLES");
                                    int roleLength = roles.length();
                                    for (int roleIndex = 0; roleIndex < roleLength; roleIndex++) {
                                        roleName = roleName + rb.getString(roles.getString(roleIndex));
                                        if (roleIndex < roleLength - 1) {
                                            roleName = roleName + ", ";
                                        } else {
                                            roleName = roleName + ".";
                                        }
                                    }
                                    vals[exportColumn.columnIndex] = roleName;

                                } else if (columnName.equalsIgnoreCase("STATUS")) {
                                    // STATUS is read from the ACTIVE flag that getTechnicians sets
                                    // from the status value.
                                    if (technician.optBoolean("ACTIVE")) {
                                        vals[exportColumn.columnIndex] = rb.getString("o365.delegation.activity_type.enabled");
                                    } else {
                                        vals[exportColumn.columnIndex] = rb.getString("o365.delegation.activity_type.disabled");
                                    }
                                } else {
                                    // Any other column is copied by name with getString, which
                                    // throws if the technician lacks it, and the exception leaves
                                    // onStart.
                                    vals[exportColumn.columnIndex] = technician.getString(columnName);
                                }
                            }
                            reportExporter.onNext(vals);
                        }
                        // Moves to the next page; the loop ends when a page returns no
                        // technicians.
                        config.put("PAGE_NAVIGATION", config.getInt("PAGE_NAVIGATION") + 1);
                    } else {
                        details = null;
                    }
                } while (technicians != null && technicians.length() > 0 && details != null && details.has("TECHNICIAN_DETAILS"));
                reportExporter.onComplete();
            }

            @Override
            public void onException(Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }
        };
    }

    /**
     * Flattens a three-level menu. For each SUB_MENU entry of an item that has its own SUB_MENU,
     * the translated DISPLAY_NAME values of that innermost list are joined with commas and closed
     * with a full stop and a space. Two groups [a, b] and [c] give "a, b. c. ". Items without
     * SUB_MENU add nothing.
     */
    public static String getChildNames(JSONArray parent, ADSResourceBundle rb) throws Exception {
        String children = "";
        for (int i = 0; i < parent.length(); i++) {
            JSONObject firstChild = parent.getJSONObject(i);
            if (firstChild.has("SUB_MENU")) {
                JSONArray childSubMenu = firstChild.getJSONArray("SUB_MENU");
                for (int j = 0; j < childSubMenu.length(); j++) {
                    JSONObject childObject = childSubMenu.getJSONObject(j);
                    if (childObject.has("SUB_MENU")) {
                        JSONArray childArray = childObject.getJSONArray("SUB_MENU");
                        for (int k = 0; k < childArray.length(); k++) {
                            JSONObject child = childArray.getJSONObject(k);
                            children += rb.getString(child.getString("DISPLAY_NAME"));
                            if (k < childArray.length() - 1) {
                                children = children + ", ";
                            } else {
                                children = children + ". ";
                            }
                        }
                    }
                }
            }
        }
        return children;
    }

    /**
     * Export source for the detailed view. It pages through getDetailedTechnician as
     * getTechnicianConfig does, but writes one row per technician role rather than one per
     * technician.
     */
    public static ExportInterface.DataProvider getDetailedTechnicianRows(JSONObject config) {
        return new ExportInterface.DataProvider() {
            @Override
            public void onStart(ReportExporter.ExportConfig exportConfig) throws Exception {
                ReportExporter reportExporter = exportConfig.getReportExporter();
                JSONObject details = null;
                JSONArray technicians = null;
                config.put("PAGE_NAVIGATION", 1);
                ADSResourceBundle rb = exportConfig.getResourceBundle();
                do {
                    // A failed page comes back without DETAILED_VIEW, which sets details to null
                    // and ends the loop.
                    details = getDetailedTechnician(config);
                    if (details.has("DETAILED_VIEW")) {
                        technicians = details.getJSONArray("DETAILED_VIEW");
                        for (int i = 0; i < technicians.length(); i++) {
                            JSONObject technician = technicians.getJSONObject(i);
                            String userName = technician.getString("TECHNICIAN");
                            JSONArray roles = technician.getJSONArray("ROLES");
                            for (int index = 0; index < roles.length(); index++) {
                                JSONObject role = roles.getJSONObject(index);
                                JSONArray accounts = role.getJSONArray("DELEGATED_ACCOUNTS");
                                String roleName = role.getString("ROLE_NAME");
                                Object[] vals = new Object[exportConfig.exportColumns.size()];
                                for (ReportExporter.ExportColumn exportColumn : exportConfig.exportColumns) {
                                    if (exportColumn.columnName.equalsIgnoreCase("USER_NAME")) {
                                        vals[exportColumn.columnIndex] = userName;
                                    } else if (exportColumn.columnName.equalsIgnoreCase("DOMAIN_NAME")
                                            || exportColumn.columnName.equalsIgnoreCase("DELEGATED_TENANT")) {
                                        String account = "";
                                        for (int k = 0; k < accounts.length(); k++) {
                                            account = (account + rb.getString(accounts.getString(k)));
                                            if (k < accounts.length() - 1) {
                                                account = account + ", ";
                                            } else {
                                                account = account + ".";
                                            }
                                        }
                                        vals[exportColumn.columnIndex] = account;

                                    } else if (exportColumn.columnName.equalsIgnoreCase("ROLE_NAME")) {
                                        vals[exportColumn.columnIndex] = roleName;
                                    } else if (exportColumn.columnName.equalsIgnoreCase("VIRTUAL_TENANT_NAME")) {
                                        String domainsName = "";
                                        JSONArray domains = role.getJSONArray("VIRTUAL_TENANT_NAME");
                                        for (int k = 0; k < domains.length(); k++) {
                                            domainsName = (domainsName + rb.getString(domains.getString(k)));
                                            if (k < domains.length() - 1) {
                                                domainsName = domainsName + ", ";
                                            } else {
                                                domainsName = domainsName + ".";
                                            }
                                        }
                                        vals[exportColumn.columnIndex] = domainsName;
                                    } else if (exportColumn.columnName.equalsIgnoreCase("DELEGATED_DOMAINS")) {
                                        String domainsName = "";
                                        JSONArray domains = role.getJSONArray("DELEGATED_DOMAINS");
                                        for (int k = 0; k < domains.length(); k++) {
                                            domainsName = (domainsName + rb.getString(domains.getString(k)));
                                            if (k < domains.length() - 1) {
                                                domainsName = domainsName + ", ";
                                            } else {
                                                domainsName = domainsName + ".";
                                            }
                                        }
                                        vals[exportColumn.columnIndex] = domainsName;
                                    } else if (role.has(exportColumn.columnName)) {
                                        vals[exportColumn.columnIndex] = getChildNames(role.getJSONArray(exportColumn.columnName), rb);
                                    } else {
                                        // Columns the role lacks stay empty, except for the role
                                        // named Super Admin, which shows the all text.
                                        if (roleName.equalsIgnoreCase("Super Admin")) {
                                            vals[exportColumn.columnIndex] = rb.getString("o365.delegation.text.all");
                                        }
                                    }
                                }

                                reportExporter.onNext(vals);
                            }
                        }
                        config.put("PAGE_NAVIGATION", config.getInt("PAGE_NAVIGATION") + 1);
                    } else {
                        details = null;
                    }
                } while (technicians != null && technicians.length() != 0 && details != null && details.has("DETAILED_VIEW"));
                reportExporter.onComplete();
            }

            @Override
            public void onException(Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }
        };
    }

    /**
     * DETAILED_VIEW true picks the per-role export; anything else picks the summary export.
     */
    public static ExportInterface.DataProvider getExportDataProvider(JSONObject config, final ReportExporter.ExportConfig exportConfig) {
        if (config.optBoolean("DETAILED_VIEW")) {
            return getDetailedTechnicianRows(config);
        } else {
            return getTechnicianConfig(config);
        }
    }
}
