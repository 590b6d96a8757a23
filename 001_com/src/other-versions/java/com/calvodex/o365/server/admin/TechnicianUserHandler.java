/*
 * Serves the technician administration screens. It lists technicians one page at a time together
 * with their delegated roles, accounts and domains. It builds a per-role detailed view that covers
 * actions, adds technicians within the purchased licence count, rewrites their delegations,
 * changes their status or deletes them, and supplies export providers. All state lives in the
 * database: login rows in AaaUser, AaaLogin and AaaUserStatus, one ADSTechnicianDelegatedRoles row
 * per (user, role, account name), and per-account domain rows in ADSTechnicianDelegatedObjects
 * with OBJECT_TYPE "DOMAINS". The export providers call the list methods again and again on a
 * shared config, raising its PAGE_NAVIGATION until a page comes back empty.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.delegation.TechnicianCredential;
import com.calvodex.ads.fw.delegation.TechnicianHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.client.admin.Technicians;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.common.NotificationCenter;
import com.calvodex.o365.server.common.TableSetterHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.export.ExportInterface;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.license.LicenseManager;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and constants, so callers share nothing through instances; every call
 * reads and writes the database directly.
 */
public class TechnicianUserHandler
{

    /**
     * Stored in place of an account name in ADSTechnicianDelegatedRoles.DOMAIN_NAME;
     * getDelegatedAccounts returns null for a technician holding such a row, and updateTechnician
     * deletes that row whenever it writes account-specific delegations. It also serves as the
     * audit parameter name for the IMPERSONATE_ADMIN setting.
     */
    public static final String ALLOW_ALL_ACCOUNTS = "o365.admin.technicians.delegated_object.all_accounts";

    /**
     * Column names handed to DBUtil.getSelectColumnList to build the select list of the technician
     * list query in getTechnicians, one array per joined table.
     */
    public static final String[] AAAUSER_COLUMNS =
    {
        "DESCRIPTION",
        "FIRST_NAME"
    };
    public static final String[] AAAUSERSTATUS_COLUMNS =
    {
        "STATUS"
    };
    public static final String[] ADSDELEGATEDROLE_COLUMNS =
    {
        "ROLE_ID",
        "DOMAIN_NAME",
        "DELEGATED_ROLE_ID"
    };
    public static final String[] ADSCRED_COLUMNS =
    {
        "IMPERSONATE_ADMIN"
    };
    public static final String[] AAALOGIN_COLUMNS =
    {
        "LOGIN_ID",
        "NAME",
        "DOMAINNAME"
    };
    /**
     * Used only by updateTechnician's catch block; the other methods print stack traces instead.
     */
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * This method is used to fetch the technician details info object.
     *
     * @return technician details info object.
     */
    public static JSONObject getTechnicians()
    {
        // Starts from an empty request, so every default of the full overload applies: SORT_TYPE
        // true, page 1, ten rows per page and no search.
        return getTechnicians(new JSONObject());
    }

    /**
     * This method is used to fetch the technician details info object.
     *
     * @return technician details info object.
     */
    public static JSONObject getTechnicians(JSONObject requestObject)
    {
        // Takes its resource bundle from HDTAuthHandler's default, which is used for every
        // localized text in the returned rows.
        return getTechnicians(requestObject, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * This method is used to fetch the technician details info object.
     *
     * @return technician details info object.
     */
    public static JSONObject getTechnicians(JSONObject requestObject, ADSResourceBundle rb)
    {
        // Returns a JSON object with NAVIGATION, TECHNICIAN_DETAILS, TOTAL_USED_LICENSE,
        // EXPORT_DETAILS and PURCHASED_LICENSE. If any step throws, the stack trace is printed and
        // the object is returned with only the keys set before the failure, possibly none, so
        // callers such as the export provider test for TECHNICIAN_DETAILS instead of assuming it.
        JSONObject dataModel = new JSONObject();
        JSONArray technicians = null;
        RelationalAPI relationalAPI = null;
        Connection connection = null;
        DataSet dataSet = null;
        try 
        {
            // Loads every account configuration and domain row with no criteria. For each tenant
            // technician, the loop looks up in memory the account that owns the login's domain,
            // which avoids one query per row.
            List accountDomainTables = new ArrayList();
            accountDomainTables.add("O365AccountConfiguration");
            accountDomainTables.add("O365Domains");
            DataObject accDomainDO = CommonUtil.getPersistence().get(accountDomainTables, (Criteria)null);

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
            // The AaaLogin and AaaUserStatus joins share one join type and the
            // ADSTechnicianCredentials join uses another. The loop copes with a null
            // IMPERSONATE_ADMIN, which is what a technician without a credentials row yields.
            selectQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[]
            {
                "USER_ID"
            }, new String[]
             {
                 "USER_ID"
            }, 2));
            selectQuery.addJoin(new Join("AaaUser", "AaaUserStatus", new String[]
            {
                "USER_ID"
            }, new String[]
             {
                 "USER_ID"
            }, 2));
            selectQuery.addJoin(new Join("AaaUser", "ADSTechnicianCredentials", new String[]
            {
                "USER_ID"
            }, new String[]
             {
                 "USER_ID"
            }, 1));

            selectQuery.addSelectColumns(DBUtil.getSelectColumnList("AaaUser", AAAUSER_COLUMNS));
            selectQuery.addSelectColumns(DBUtil.getSelectColumnList("AaaUserStatus", AAAUSERSTATUS_COLUMNS));
            selectQuery.addSelectColumns(DBUtil.getSelectColumnList("ADSTechnicianCredentials", ADSCRED_COLUMNS));
            // Selects every AaaLogin column, which supplies USER_ID, NAME, LOGIN_ID and DOMAINNAME
            // for the row loop below.
            selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));

            // SORT_TYPE defaults to true when absent and is echoed back in NAVIGATION, so the
            // client can send the same order with the next page request.
            Boolean sortType = requestObject.optBoolean("SORT_TYPE", true);
            SortColumn sortCol = new SortColumn(Column.getColumn("AaaLogin", "NAME"), sortType.booleanValue());
            selectQuery.addSortColumn(sortCol);

            List<String> tableList = new ArrayList();
            tableList.add("ADSTechnicianDelegatedRoles");
            tableList.add("ADSRoles");
            Criteria c2 = null;

            // Search values narrow both the counted total and the page. USER_NAME filters on the
            // login name. ROLE_NAME keeps only users whose delegated roles match, through a
            // USER_ID subquery.
            if (requestObject.has("SEARCH_OBJECT"))
            {
                JSONObject search = requestObject.getJSONObject("SEARCH_OBJECT");
                if (search.has("USER_NAME"))
                {
                    Criteria c1 = new Criteria(Column.getColumn("AaaLogin", "NAME"), search.getString("USER_NAME"), 12, false);
                    selectQuery.setCriteria(c1);
                }
                // When both USER_NAME and ROLE_NAME are given, the role filter is ANDed onto the
                // user-name criteria set just above.
                if (search.has("ROLE_NAME"))
                {
                    // The subquery returns the USER_ID of every delegation row whose joined role
                    // name meets c2. Wrapping it as a DerivedColumn lets the outer query compare
                    // AaaUser.USER_ID against that set.
                    SelectQuery q1 = new SelectQueryImpl(Table.getTable("ADSTechnicianDelegatedRoles"));
                    q1.addJoin(new Join("ADSTechnicianDelegatedRoles", "ADSRoles", new String[]
                    {
                        "ROLE_ID"
                    }, new String[]
                     {
                         "ROLE_ID"
                    }, 2));

                    c2 = new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), search.getString("ROLE_NAME"), 12, false);

                    q1.addSelectColumn(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"));
                    q1.setCriteria(c2);
                    DerivedColumn dc = new DerivedColumn("USER_ID", q1);
                    selectQuery.setCriteria(DBUtil.andCriteria(selectQuery.getCriteria(), new Criteria(Column.getColumn("AaaUser", "USER_ID"), dc, 8)));
                }
            }

            // Loads delegation and role rows once for the whole page so that the per-technician
            // loops search memory. c2 stays null unless a ROLE_NAME search was given; in that case
            // the same role-name criteria also limits the rows loaded here.
            DataObject dO = CommonUtil.getPersistence().get(tableList, c2);
            int startCount = 0;
            int endCount = 0;

            // Both values are read as strings and parsed. A non-numeric value throws
            // NumberFormatException, and a RECORDS_PER_PAGE of 0 throws ArithmeticException at the
            // division below; either one ends in the catch with a near-empty result.
            int recPerPage = (requestObject.has("RECORDS_PER_PAGE")) ? Integer.parseInt(requestObject.getString("RECORDS_PER_PAGE")) : 10;
            int pageNav = (requestObject.has("PAGE_NAVIGATION")) ? Integer.parseInt(requestObject.getString("PAGE_NAVIGATION")) : 1;

            // Counted before setRange, so totalCount is the number of all matching technicians,
            // not the size of this page.
            int totalCount = DBUtil.getQueryResultCount(selectQuery);
            int maxPageNav = totalCount / recPerPage;
            // A PAGE_NAVIGATION of -1 asks for the last page. With 25 matches at 10 per page,
            // maxPageNav is 2 and the remainder 5 is not 0, so page 3 is used. With 20 matches the
            // remainder is 0, so page 2 is used.
            if (pageNav == -1)
            {
                if ((totalCount % recPerPage) == 0)
                {
                    pageNav = maxPageNav;
                }
                else
                {
                    pageNav = maxPageNav + 1;
                }
            }
            // Gives a 1-based first row: page 3 at 10 per page gives 1 + (30 - 10) = 21.
            startCount = 1 + ((recPerPage * pageNav) - recPerPage);
            // An export request overrides the paging: EXPORT_START_COUNT becomes the first row and
            // EXPORT_END_COUNT replaces recPerPage, the second Range argument, which the
            // NAVIGATION values then report as well.
            if (requestObject.has("EXPORT_START_COUNT"))
            {
                startCount = requestObject.getInt("EXPORT_START_COUNT");
                recPerPage = requestObject.getInt("EXPORT_END_COUNT");
            }

            selectQuery.setRange(new Range(startCount, recPerPage));
            relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            // Runs through RelationalAPI on a connection of its own. The finally block must close
            // both connection and dataSet, whether the loop completes or throws.
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            technicians = new JSONArray();

            while (dataSet.next())
            {
                // Counts the rows actually returned on this page; NAVIGATION's END_COUNT adds it
                // to the rows of earlier pages.
                endCount++;
                JSONObject technicianDetails = new JSONObject();

                Long userId = dataSet.getAsLong("USER_ID");
                // The stored login name is passed through the resource bundle, so a name that is a
                // bundle key turns into its localized text. That translated value feeds the
                // description key, the admin check and USER_NAME below.
                String loginName = rb.getString(dataSet.getAsString("NAME"));
                String domainName = dataSet.getAsString("DOMAINNAME");

                technicianDetails.put("NAME", loginName);
                technicianDetails.put("USER_ID", userId);
                technicianDetails.put("LOGIN_ID", dataSet.getValue("LOGIN_ID"));
                // A description appears only when the bundle holds a key built from the login
                // name, for example "o365.hdt_user.text.admin_desc" for login admin; otherwise "-"
                // is shown.
                if (rb.containsKey("o365.hdt_user.text." + loginName + "_desc"))
                {
                    technicianDetails.put("DESCRIPTION", rb.getString("o365.hdt_user.text." + loginName + "_desc"));
                }
                else
                {
                    technicianDetails.put("DESCRIPTION", "-");
                }
                technicianDetails.put("DOMAINNAME", domainName);

                // Logins whose domain equals AuthConstants.O365_AUTHENTICATION are product
                // technicians and keep their bare name. Any other domain marks a tenant login,
                // shown as name@domain.
                if (domainName.equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION))
                {
                    technicianDetails.put("USER_NAME", loginName);
                    technicianDetails.put("AUTHENTICATION", rb.getString("o365.delegation.hdt_config.product_auth"));
                    technicianDetails.put("IS_PRODUCT_TECHNICIAN", true);
                    // The check ignores case, so "Admin" is flagged too; the key is only ever set
                    // to true and is left out otherwise.
                    if(loginName.equalsIgnoreCase("admin"))
                    {
                        technicianDetails.put("IS_DEFAULT_ADMIN", true);
                    }
                }
                else
                {
                    technicianDetails.put("USER_NAME", loginName + "@" + domainName);
                    technicianDetails.put("AUTHENTICATION", rb.getString("o365.delegation.hdt_config.office365_auth"));
                    technicianDetails.put("IS_PRODUCT_TECHNICIAN", false);
                    // Searches the preloaded account rows for the one whose linked O365Domains row
                    // has this login's domain. When none matches, O365_TENANT_ID is simply left
                    // out.
                    Row accDomainDORow = accDomainDO.getRow("O365AccountConfiguration", new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), domainName, 0, false));
                    if (accDomainDORow != null)
                    {
                        technicianDetails.put("O365_TENANT_ID", accDomainDORow.get("O365_ACCOUNT_ID"));
                    }
                }

                // The status text itself becomes a key with value true, for example "ACTIVE":
                // true. The export provider reads exactly that key to print the status.
                technicianDetails.put(dataSet.getAsString("STATUS"), true);

                // These collections are rebuilt for each technician. The sets drop duplicate role
                // names and ids that arise when one role is delegated on several accounts.
                HashSet delegatedAccounts = new HashSet();
                Criteria crit = new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"), userId, 0);

                HashSet roleNames = new HashSet();
                HashSet roleIds = new HashSet();
                JSONArray accVsRoles = new JSONArray();

                // Groups this user's delegation rows by account into accVsRoles. Rows (A, role 1),
                // (a, role 2), (B, role 1) give [{A, [1, 2]}, {a, ...}] merged case-insensitively
                // into two entries, A with [1, 2] and B with [1]. A matching entry's ROLES array
                // is reused and the entry replaced at its old position, so order of first
                // appearance is kept.
                Iterator delegateRows = dO.getRows("ADSTechnicianDelegatedRoles", crit);
                while (delegateRows.hasNext())
                {
                    JSONObject obj = new JSONObject();
                    JSONArray roleArray = new JSONArray();
                    Row delegateRow = (Row) delegateRows.next();
                    Long roleId = (Long) delegateRow.get("ROLE_ID");
                    String accName = (String) delegateRow.get("DOMAIN_NAME");
                    Integer position = null;
                    for(int j=0; j <accVsRoles.length(); j++)
                    {
                        if(accVsRoles.getJSONObject(j).getString("ACCOUNT_NAME").equalsIgnoreCase(accName))
                        {
                            roleArray = accVsRoles.getJSONObject(j).getJSONArray("ROLES");
                            position = j;
                        }
                    }
                    roleArray.put(roleId);
                    obj.put("ACCOUNT_NAME", accName);
                    obj.put("ROLES", roleArray);
                    // Fetches the account's delegated domains with a separate query on every
                    // delegation row, so an account with three roles is queried three times and
                    // keeps the last result.
                    obj.put("DOMAINS", getDelegatedDomains(userId, accName));
                    if(position != null)
                    {
                        accVsRoles.put(position.intValue(), obj);
                    }
                    else            
                    {
                        accVsRoles.put(obj);    
                    }
                    delegatedAccounts.add(accName);
                    JSONArray roles = new JSONArray();

                    crit = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, 0);
                    Iterator roleRows = dO.getRows("ADSRoles", crit);
                    while (roleRows.hasNext())
                    {
                        Row roleRow = (Row) roleRows.next();
                        JSONObject roleObject = new JSONObject();
                        roleObject.put("ROLE_NAME", roleRow.get("ROLE_NAME"));
                        roleObject.put("ROLE_ID", roleRow.get("ROLE_ID"));                        
                        roleNames.add(roleRow.get("ROLE_NAME"));
                        roleIds.add(roleRow.get("ROLE_ID"));

                        roles.put(roleObject);
                    }
                }
                // Builds the inverse view, one entry per role name with the localized account
                // names it is delegated on, by scanning every loaded role and then this user's
                // rows for that role. Only roles delegated to this user produce an entry.
                JSONArray roleVsAcc = new JSONArray();

                Iterator roleRows = dO.getRows("ADSRoles", (Criteria)null);

                while(roleRows.hasNext())
                {
                    Row roleRow = (Row)roleRows.next();
                    String roleName = roleRow.get("ROLE_NAME").toString();
                    crit = new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"), userId, 0);
                    crit = crit.and(new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "ROLE_ID"), roleRow.get("ROLE_ID"), 0));

                    boolean isAvailable = false;
                    Iterator delegateRows1 = dO.getRows("ADSTechnicianDelegatedRoles", crit);
                    while (delegateRows1.hasNext())
                    {
                        Row delegateRow = (Row) delegateRows1.next();

                        for(int j=0; j<roleVsAcc.length(); j++)
                        {
                            if(roleVsAcc.getJSONObject(j).getString("ROLE_NAME").equalsIgnoreCase(roleName))
                            {
                                // Account names are passed through the bundle here. The export
                                // provider later passes these same strings through the bundle
                                // again when it formats the ROLE_NAME column.
                                roleVsAcc.getJSONObject(j).getJSONArray("ACCOUNT_NAME").put(rb.getString(((String)(delegateRow.get("DOMAIN_NAME")))));
                                isAvailable = true;
                            }
                        }
                        if(!isAvailable)
                        {
                            roleVsAcc.put(new JSONObject().put("ROLE_NAME", roleName).put("ACCOUNT_NAME", new JSONArray().put(rb.getString(((String)(delegateRow.get("DOMAIN_NAME")))))));
                        }
                    }
                }
                // Defaults to true, so a technician without a credentials row or with a null flag
                // is reported with IMPERSONATE_ADMIN true.
                Boolean impersonate = true;
                if (dataSet.getValue("IMPERSONATE_ADMIN") != null)
                {
                    impersonate = dataSet.getAsBoolean("IMPERSONATE_ADMIN");
                }
                technicianDetails.put("IMPERSONATE_ADMIN", impersonate);
                technicianDetails.put("ACCOUNT_ROLES", accVsRoles);

                // roleNames is a HashSet, so which name comes first is not defined. With two roles
                // the string is one of them followed by "...", for example "Auditor...", and with
                // none it is the empty string from optString.
                JSONArray role = new JSONArray(roleNames);
                String roleName = role.optString(0);

                if (role.length() > 1)
                {
                    roleName = roleName + "...";
                }

                technicianDetails.put("DELEGATED_ROLES_STRING", roleName);

                technicianDetails.put("DELEGATED_ROLES", role);
                technicianDetails.put("DELEGATED_ROLES_IDS", new JSONArray(roleIds));
                technicianDetails.put("ROLE_ACCOUNTS",roleVsAcc);
                technicianDetails.put("DELEGATED_ACCOUNTS", new JSONArray(delegatedAccounts));

                technicians.put(technicianDetails);
            }
            JSONObject navigation = new JSONObject();
            // Both counts are 0 when nothing matches. Otherwise END_COUNT is the rows before this
            // page plus the rows read: page 3 at 10 per page with 5 rows gives 20 + 5 = 25.
            navigation.put("START_COUNT", (totalCount < 1) ? 0 : startCount);
            navigation.put("END_COUNT", (totalCount < 1) ? 0 : ((recPerPage * pageNav) - recPerPage) + endCount);
            navigation.put("TOTAL_COUNT", totalCount);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);
            navigation.put("SORT_TYPE", sortType);

            dataModel.put("NAVIGATION", navigation);
            dataModel.put("TECHNICIAN_DETAILS", technicians);
            // Uses the same licence figure that addTechnician and manageActions check against, so
            // the screen shows the count those methods enforce.
            dataModel.put("TOTAL_USED_LICENSE", totalUsedLicense());

            dataModel.put("EXPORT_DETAILS", TableSetterHandler.getExportDetails("HDT_CONFIG"));
            Long purchasedCount;
            if (navigation.has("PURCHASED_COUNT"))
            {
                purchasedCount = navigation.getLong("PURCHASED_COUNT");
            }
            else
            {
                // Without an override, the purchased count comes from LicenseHandler, where -1
                // means an unlimited licence, as addTechnician treats it.
                purchasedCount = LicenseHandler.purchasedTechniciansCount();
            }
            dataModel.put("PURCHASED_LICENSE",purchasedCount);   
        }
        catch (Exception e)
        {
            // Failures are only printed. The partly built dataModel is still returned and the
            // finally block still releases the database resources.
            e.printStackTrace();
        }
        finally
        {
            // Runs on success and on failure alike; connection and dataSet may still be null if
            // the failure came before the query ran.
            DBUtil.safeClose(connection, dataSet);
        }
        return dataModel;
    }

    public static JSONArray getDelegatedDomains(Long userId, Long accountId)
    {
        // Returns null when accountId is null and an empty array when the account lookup or the
        // name-based overload throws. Otherwise it resolves the id to its O365_ACCOUNT name and
        // delegates to the other overload.
        JSONArray domains = null;
        try
        {
            if(accountId != null)
            {
                domains =  getDelegatedDomains(userId, Office365Handler.getAccountDetails(accountId).getString("O365_ACCOUNT"));
            }
        }
        catch(Exception e)
        {
            domains = new JSONArray();
        }
        return domains;
    }

    public static JSONArray getDelegatedDomains(Long userId, String account)
    {
        // Reads OBJECT_VALUE from every ADSTechnicianDelegatedObjects row of this user and account
        // whose OBJECT_TYPE is "DOMAINS". It returns an empty array when there are none or when
        // the read throws.
        JSONArray domains = new JSONArray();
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "USER_ID"), userId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "DOMAIN_NAME"), account, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "OBJECT_TYPE"), "DOMAINS", 0));
            DataObject dObj = CommonUtil.getPersistence().get("ADSTechnicianDelegatedObjects", criteria);

            if (dObj.size("ADSTechnicianDelegatedObjects") > 0)
            {
                Iterator<Row> iterator = dObj.getRows("ADSTechnicianDelegatedObjects");

                while (iterator.hasNext())
                {
                    Row row = iterator.next();
                    domains.put(row.get("OBJECT_VALUE"));
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return domains;
    }

    public static JSONArray getDelegatedDomainIds(Long userId, String account)
    {
        // Translates the same delegated domain names into O365Domains.O365_DOMAIN_ID values in one
        // query and keeps O365Domains row order. A delegated name that has no O365Domains row adds
        // nothing, and a failure yields an empty array.
        JSONArray domains = new JSONArray();
        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSTechnicianDelegatedObjects"));
            Criteria criteria = new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "USER_ID"), userId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "DOMAIN_NAME"), account, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "OBJECT_TYPE"), "DOMAINS", 0));
            selectQuery.addSelectColumn(Column.getColumn("ADSTechnicianDelegatedObjects", "OBJECT_VALUE"));
            selectQuery.setCriteria(criteria);
            // The inner query selects OBJECT_VALUE under the derived name DOMAIN_NAME, and the
            // outer query then compares O365Domains.DOMAIN_NAME against that set.
            DerivedColumn dc = new DerivedColumn("DOMAIN_NAME", selectQuery);

            selectQuery = new SelectQueryImpl(Table.getTable("O365Domains"));
            selectQuery.addSelectColumn(Column.getColumn("O365Domains", "O365_DOMAIN_ID"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), dc, 8));

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (dataObject.size("O365Domains") > 0)
            {
                Iterator<Row> iterator = dataObject.getRows("O365Domains");

                while (iterator.hasNext())
                {
                    Row row = iterator.next();
                    domains.put(row.get("O365_DOMAIN_ID"));
                }  
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return domains;
    }

    public static Long totalUsedLicense()
    {

        // Returns one less than the number of ACTIVE status rows, so 6 active users give 5 and no
        // active users give -1. addTechnician and manageActions subtract this from the purchased
        // count.
        Criteria criteria = new Criteria(Column.getColumn("AaaUserStatus", "STATUS"), "ACTIVE", 0);
        return DBUtil.getCount("AaaUserStatus", criteria) - 1L;
    }

    public static Criteria getCriteria(JSONArray filter) throws Exception
    {
        // Turns each FILTER entry into a test that AaaLogin.USER_ID is in a subquery and folds the
        // tests left to right: AND_OR absent or 0 ANDs the next test onto the result so far, and
        // any other value ORs it. An empty array returns null. Any missing key or table name
        // outside the allowed list throws out of the method.
        Criteria c = null;
        for (int i = 0; i < filter.length(); i++)
        {
            JSONObject obj = filter.getJSONObject(i);
            Criteria crit;

            if (obj.has("FILTER_ACTIONS"))
            {
                // An action filter selects users holding a role whose AdsRoleVsActions rows meet
                // the entry's CRITERIA comparator on the listed ACTION_ID values; each entry of
                // FILTER_ACTIONS must be readable as a long.
                SelectQuery q1 = new SelectQueryImpl(Table.getTable("ADSTechnicianDelegatedRoles"));
                q1.addJoin(new Join("ADSTechnicianDelegatedRoles", "AdsRoleVsActions", new String[]
                {
                    "ROLE_ID"
                }, new String[]
                 {
                     "ROLE_ID"
                }, 2));

                ArrayList<Long> actions = new ArrayList<Long>();

                JSONArray actionArray = obj.getJSONArray("FILTER_ACTIONS");
                for (int j = 0; j < actionArray.length(); j++)
                {
                    actions.add(actionArray.getLong(j));
                }
                crit = new Criteria(Column.getColumn("AdsRoleVsActions", "ACTION_ID"), actions.toArray(), obj.getInt("CRITERIA"));

                q1.addSelectColumn(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"));
                q1.setCriteria(crit);
                DerivedColumn dc = new DerivedColumn("USER_ID", q1);
                crit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), dc, 8);
                // The default admin, from RoleHandler, is ORed in, so this filter always keeps
                // that user whatever actions are chosen.
                crit = crit.or(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), RoleHandler.getDefaultAdminUserId(), 0));
            }
            else
            {
                SelectQuery q1;
                // Filtering on OBJECT_VALUE reads the delegated objects table directly; TABLE_NAME
                // must name that table, in any letter case.
                if (obj.getString("COLUMN_NAME").equalsIgnoreCase("OBJECT_VALUE"))
                {
                    String tableName = getFilterTable(obj, "ADSTechnicianDelegatedObjects");
                    q1 = new SelectQueryImpl(Table.getTable(tableName));
                    q1.setCriteria(new Criteria(Column.getColumn(tableName, obj.getString("COLUMN_NAME")), obj.get("VALUE"), obj.getInt("CRITERIA"), false));
                    q1.addSelectColumn(Column.getColumn(tableName, "USER_ID"));
                }
                else
                {
                    q1 = new SelectQueryImpl(Table.getTable("ADSTechnicianDelegatedRoles"));
                    q1.addJoin(new Join("ADSTechnicianDelegatedRoles", "ADSRoles", new String[]
                    {
                        "ROLE_ID"
                    }, new String[]
                     {
                         "ROLE_ID"
                    }, 2));

                    Criteria crit1;
                    String tableName = getFilterTable(obj, "ADSTechnicianDelegatedRoles", "ADSRoles");
                    // An account filter also applies the same comparator to the fixed text
                    // "o365.admin.technicians.", the leading part of ALLOW_ALL_ACCOUNTS, alongside
                    // the requested value. Other columns use the requested value alone on either
                    // the delegation or the roles table.
                    if (obj.getString("COLUMN_NAME").equalsIgnoreCase("DOMAIN_NAME"))
                    {
                        crit1 = new Criteria(Column.getColumn(tableName, obj.getString("COLUMN_NAME")), obj.get("VALUE"), obj.getInt("CRITERIA"), false);
                        crit1 = crit1.or(new Criteria(Column.getColumn(tableName, obj.getString("COLUMN_NAME")), "o365.admin.technicians.", obj.getInt("CRITERIA"), false));
                    }
                    else
                    {
                        crit1 = new Criteria(Column.getColumn(tableName, obj.getString("COLUMN_NAME")), obj.get("VALUE"), obj.getInt("CRITERIA"), false);
                    }

                    q1.addSelectColumn(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"));
                    q1.setCriteria(crit1); 
                }
                DerivedColumn dc = new DerivedColumn("USER_ID", q1);
                crit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), dc, 8);                    
                
            }
            // The first entry's AND_OR is never read, because there is nothing yet to combine it
            // with.
            if (c == null)
            {
                c = crit;
            }
            else
            {
              if (obj.optInt("AND_OR", 0) == 0)
              {
                c = c.and(crit);
              }
              else
              {
                c = c.or(crit);
              }
            }
        }
        return c;
    }

    private static String getFilterTable(JSONObject obj, String... allowedTables) throws Exception
    {
        // Matches TABLE_NAME case-insensitively against the allowed names and returns the allowed
        // spelling, so "adsroles" becomes "ADSRoles". Any other value throws an Exception naming
        // it.
        String tableName = obj.getString("TABLE_NAME");
        for (String allowedTable : allowedTables)
        {
            if (allowedTable.equalsIgnoreCase(tableName))
            {
                return allowedTable;
            }
        }
        throw new Exception("Invalid filter table " + tableName);
    }

    public static JSONObject getDetailedTechnician(JSONObject requestObject)
    {
        // Resolves the current user's id from AuthUtil. That id picks both the resource bundle and
        // the per-user column settings.
        Long user = (Long) AuthUtil.getUserCredential().getUserId();

        return getDetailedTechnician(requestObject, HDTAuthHandler.getDefaultADSResourceBundle(user), user);
    }

    public static JSONObject getDetailedTechnician(JSONObject requestObject, ADSResourceBundle rb, Long user)
    {
        // Builds one page of technicians, each with one entry per delegated role name that gives
        // its accounts, domains and action menus. It also returns the user's column settings. On
        // failure it prints the trace and returns what was filled so far.
        JSONArray technicians = new JSONArray();
        JSONObject dataModel = new JSONObject();
        try
        {
            Long tableId = TableSetterHandler.getTableIDFromName("HDT_DETAILS");
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));

            SortColumn sortCol = new SortColumn(Column.getColumn("AaaLogin", "USER_ID"), true);
            selectQuery.addSortColumn(sortCol);
            // Selects every column of the query's tables, and the row loop later copies every
            // non-null AaaLogin column into the result.
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));

            Criteria criteria = null;
            // Filter, search and hidden filter are ANDed in that order; any of them may be absent,
            // and with none the query is unfiltered.
            if (requestObject.has("FILTER"))
            {
                Criteria filterCriteria = getCriteria(requestObject.getJSONArray("FILTER"));
                if (criteria != null)
                {
                    criteria = criteria.and(filterCriteria);
                }
                else
                {
                  criteria = filterCriteria;
                }
            }
            
            // SEARCH must carry USER_NAME whenever it is present, or getString throws and the
            // method returns through its catch.
            if (requestObject.has("SEARCH"))
            {
                JSONObject searchObj = requestObject.getJSONObject("SEARCH");
                Criteria searchCrit = new Criteria(Column.getColumn("AaaLogin", "NAME"), searchObj.getString("USER_NAME"), 12, false);
                if (criteria != null)
                {
                    criteria = criteria.and(searchCrit);
                }
                else
                {
                    criteria = searchCrit;
                }
            } 
            
            // HIDDEN_FILTER narrows the view to one USER_ID, which is read as a string and
            // compared with the same flag as the search.
            if(requestObject.has("HIDDEN_FILTER"))
            {
                JSONObject object = requestObject.getJSONObject("HIDDEN_FILTER");
                Criteria filterCriteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), object.getString("USER_ID"), 0, false);
                if (criteria == null)
                {
                    criteria = filterCriteria; 
                }
                else
                {
                    criteria = criteria.and(filterCriteria);
                }
            }
       
            selectQuery.setCriteria(criteria);

            // The new column layout is saved before it is read back below, so the response already
            // holds the layout just sent.
            if (requestObject.has("COLUMN_DETAILS"))
            {
                TableSetterHandler.saveColumnConfigurationForUser(user, tableId, requestObject.getJSONArray("COLUMN_DETAILS"));
            }

            // The first call returns the full column list. The second, with true as its third
            // argument, is the list used as visible columns, and it sets both the width and the
            // order of each role's ACTIONS_ARRAY.
            JSONArray columnsArray = TableSetterHandler.getUserColumnDetailsForTableId(tableId, user, false, false);
            JSONArray visibleColumnsArray = TableSetterHandler.getUserColumnDetailsForTableId(tableId, user, true, false);
            int recPerPage = 0;
            int pageNav = 0;
            int startCount = 0;
            int endCount = 0;

            recPerPage = (requestObject.has("RECORDS_PER_PAGE")) ? Integer.parseInt(requestObject.getString("RECORDS_PER_PAGE")) : 10;
            pageNav = (requestObject.has("PAGE_NAVIGATION")) ? Integer.parseInt(requestObject.getString("PAGE_NAVIGATION")) : 1;
            int totalCount = DBUtil.getQueryResultCount(selectQuery);

            // Paging follows the same rules as getTechnicians: -1 means the last page, start rows
            // are 1-based and export counts override the range.
            int maxPageNav = totalCount / recPerPage;
            if (pageNav == -1)
            {
                if ((totalCount % recPerPage) == 0)
                {
                    pageNav = maxPageNav;
                }
                else
                {
                    pageNav = maxPageNav + 1;
                }
            }

            startCount = 1 + ((recPerPage * pageNav) - recPerPage);

            if (requestObject.has("EXPORT_START_COUNT"))
            {
                startCount = requestObject.getInt("EXPORT_START_COUNT");
                recPerPage = requestObject.getInt("EXPORT_END_COUNT");
            }

            selectQuery.setRange(new Range(startCount, recPerPage));
            // Fetched through the persistence layer as a DataObject, so unlike getTechnicians
            // there is no connection to close.
            DataObject dObj = CommonUtil.getPersistence().get(selectQuery);

            if (!dObj.isEmpty())
            {
                technicians = new JSONArray();
                // Every delegation row of every user is loaded once; the loops below pick out the
                // current technician's rows in memory.
                DataObject dO = CommonUtil.getPersistence().get("ADSTechnicianDelegatedRoles", (Criteria)null);
                Iterator techRows = dObj.getRows("AaaLogin");

                while (techRows.hasNext())
                {
                    JSONObject technicianDetails = new JSONObject();

                    Row techRow = (Row) techRows.next();
                    Long userId = (Long) techRow.get("USER_ID");
                    List<String> columns = techRow.getColumns();
                    // Only non-null columns are copied, so a null AaaLogin value leaves its key
                    // out instead of writing JSON null.
                    for (String column : columns)
                    {
                        if (techRow.get(column) != null)
                        {
                            technicianDetails.put(column, techRow.get(column));
                        }
                    }
                    String loginName = technicianDetails.getString("NAME");
                    String domainName = technicianDetails.getString("DOMAINNAME");

                    if (domainName.equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION))
                    {
                        technicianDetails.put("TECHNICIAN", loginName);
                        technicianDetails.put("DOMAIN", rb.getString("o365.delegation.hdt_config.product_auth"));
                    }
                    else
                    {
                        technicianDetails.put("TECHNICIAN", loginName + "@" + domainName);
                        technicianDetails.put("DOMAIN",rb.getString("o365.delegation.hdt_config.office365_auth"));
                    }
                    JSONArray delegatedRoles = new JSONArray();

                    // Handles one delegation row at a time, but a role name already present is
                    // skipped later on, so a role held on several accounts yields a single entry.
                    Criteria crit = new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"), userId, 0);

                    Iterator techDelegateRows = dO.getRows("ADSTechnicianDelegatedRoles", crit);

                    while (techDelegateRows.hasNext())
                    {
                        JSONObject object = new JSONObject();
                        Row delegateRow = (Row) techDelegateRows.next();
                        Long role = (Long) delegateRow.get("ROLE_ID");
                        crit = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), role, 0);

                        // Queries ADSRoles once per delegation row, so the number of queries grows
                        // with the number of delegations on the page.
                        DataObject dORole = CommonUtil.getPersistence().get("ADSRoles", crit);

                        HashSet deleatedAcc = new HashSet();

                        Iterator roleRows = dORole.getRows("ADSRoles");

                        while (roleRows.hasNext())
                        {
                            Row roleRow = (Row) roleRows.next();
                            object.put("ROLE_NAME", roleRow.get("ROLE_NAME"));

                            // Collects every account this user holds the role on, localized
                            // through the bundle. A role on accounts A and B gives one entry
                            // listing both.
                            crit = new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "ROLE_ID"), role, 0);
                            crit = crit.and(new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"), userId, 0));
                            Iterator delegateRows = dO.getRows("ADSTechnicianDelegatedRoles", crit);

                            while (delegateRows.hasNext())
                            {
                                Row row = (Row) delegateRows.next();
                                deleatedAcc.add(rb.getString(((String) (row.get("DOMAIN_NAME")))));
                            }
                            object.put("DELEGATED_ACCOUNTS", new JSONArray(deleatedAcc));
                        }
                        // Reads this user's delegated object rows whose DOMAIN_NAME is among the
                        // collected account names, without filtering on OBJECT_TYPE, and keeps
                        // each distinct OBJECT_VALUE.
                        Criteria domainCrit = new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "DOMAIN_NAME"), deleatedAcc.toArray(), 8);
                        domainCrit = domainCrit.and(new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "USER_ID"), userId, 0));
                        DataObject dODomains = CommonUtil.getPersistence().get("ADSTechnicianDelegatedObjects", domainCrit);

                        HashSet domains = new HashSet();

                        Iterator<Row> domainRows = dODomains.getRows("ADSTechnicianDelegatedObjects");

                        while (domainRows.hasNext())
                        {
                            Row domainRow = domainRows.next();
                            domains.add(domainRow.get("OBJECT_VALUE"));
                        }
                        object.put("OBJECT_VALUE", new JSONArray(domains));
                        boolean isPresent = false;

                        // Compares role names ignoring case; a repeat of an earlier role is
                        // dropped, and that earlier entry already listed all of that role's
                        // accounts.
                        for (int i = 0; i < delegatedRoles.length(); i++)
                        {
                            if (delegatedRoles.getJSONObject(i).getString("ROLE_NAME").equalsIgnoreCase(object.getString("ROLE_NAME")))
                            {
                                isPresent = true;
                            }
                        }

                        if (!isPresent)
                        {
                            // Each action of the role is also stored on the object under its
                            // ACTION_NAME with its SUB_MENU, and the export reads these keys for
                            // columns named after actions.
                            JSONArray actions = RoleHandler.getDelegatedActionIds(role);
                            JSONArray actionsArray = new JSONArray();
                            if(actions!=null)
                            {
                                for (int i = 0; i < actions.length(); i++)
                                {   
                                    JSONObject obj = actions.getJSONObject(i);
                                    object.put(obj.getString("ACTION_NAME"), obj.getJSONArray("SUB_MENU"));
                                }

                                // Builds one ACTIONS_ARRAY slot per visible column, holding the
                                // SUB_MENU of the action whose name equals the column name, or
                                // null. Visible columns [TECHNICIAN, MAILBOX] with a single
                                // MAILBOX action give [null, its sub-menu]. If two actions match a
                                // column, the later one wins.
                                for(int j=0; j < visibleColumnsArray.length(); j++)
                                {
                                    JSONObject column = visibleColumnsArray.getJSONObject(j);
                                    JSONArray action = null;
                                    for (int i = 0; i < actions.length(); i++)
                                    {   
                                        JSONObject obj = actions.getJSONObject(i);
                                        if(obj.getString("ACTION_NAME").equalsIgnoreCase(column.getString("COLUMN_NAME")))
                                        {
                                            action = obj.getJSONArray("SUB_MENU");
                                        }
                                    }
                                    actionsArray.put(action);
                                }
                            }
                            else
                            {
                                // Without actions every slot is null, so the array still has one
                                // slot per visible column.
                                for(int j=0; j < visibleColumnsArray.length(); j++)
                                {
                                    actionsArray.put((JSONObject)null);
                                }
                            }
                            object.put("ACTIONS_ARRAY", actionsArray);
                            delegatedRoles.put(object);
                        }
                    }
                    technicianDetails.put("ROLES", delegatedRoles);
                    technicians.put(technicianDetails);
                    // Counts only technicians that were processed, and NAVIGATION's END_COUNT adds
                    // this number to the rows of earlier pages.
                    endCount++;
                }
            }
            JSONObject navigation = new JSONObject();
            navigation.put("START_COUNT", (totalCount < 1) ? 0 : startCount);
            // Same arithmetic as getTechnicians: page 2 at 10 per page with 4 rows gives 10 + 4 =
            // 14, and 0 when nothing matched.
            navigation.put("END_COUNT", (totalCount < 1) ? 0 : ((recPerPage * pageNav) - recPerPage) + endCount);
            navigation.put("TOTAL_COUNT", totalCount);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);

            dataModel.put("NAVIGATION", navigation);
            dataModel.put("DETAILED_VIEW", technicians);
            dataModel.put("COLUMN_DETAILS", columnsArray);
            dataModel.put("EXPORT_DETAILS", TableSetterHandler.getExportDetails("HDT_DETAILS"));
            dataModel.put("VISIBLE_COLUMN_DETAILS", visibleColumnsArray);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return dataModel;
    }

    public static JSONArray getAuthentications()
    {
        JSONArray autenticationTypes = null;
        try
        {
            // Always returns two options: the product authentication constant and a fixed text
            // label for tenant logins. The catch exists only because JSONObject.put declares a
            // checked exception.
            autenticationTypes = new JSONArray();
            JSONObject o365Auth = new JSONObject();
            JSONObject microsoftAuth = new JSONObject();
            o365Auth.put("CLIENT_VALUE", AuthConstants.O365_AUTHENTICATION);
            microsoftAuth.put("CLIENT_VALUE", "Microsoft Office 365 Authentication");
            autenticationTypes.put(o365Auth);
            autenticationTypes.put(microsoftAuth);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return autenticationTypes;
    }

    /*
     * This method is used to add the o365 product technician.
     *
     * @config - technician details info Object.
     */
    public static JSONArray addTechnician(JSONObject technicianDetails) throws Exception
    {
        
        // Uses the default resource bundle for error messages; the licence check can still throw
        // out of the full overload.
        return addTechnician(technicianDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /*
     * This method is used to add the o365 product technician.
     *
     * @config - technician details info Object.
     */
    public static JSONArray addTechnician(JSONObject technicianDetails, ADSResourceBundle rb) throws Exception
    {
        // Creates one login per USERS entry and writes each login's role and domain delegations
        // from DELEGATED_ACCOUNT_ROLES. It returns one error object, with NAME and MESSAGE, per
        // user who was not added. It throws only when no licence is free at all or when a USERS
        // entry lacks '@'.
        JSONArray user = technicianDetails.getJSONArray("USERS");
        JSONArray errorArray = new JSONArray();

        // With 10 purchased and 8 used, 2 are free. A purchased count of -1 skips the limit by
        // making the free count equal to the number of users asked for.
        Long purchaseCount = LicenseHandler.purchasedTechniciansCount();
        Long totalCount = totalUsedLicense();
        Long availableCount = purchaseCount - totalCount;
        Long usersLength = (long) user.length();
        List accountDomainTables = new ArrayList();
        accountDomainTables.add("O365AccountConfiguration");
        accountDomainTables.add("O365Domains");

        // -1 means an unlimited technician licence
        if (purchaseCount.longValue() == -1L)
        {
            availableCount = usersLength;
        }
        if (availableCount <= 0l && purchaseCount.longValue() != -1L)
        {
            throw new Exception(rb.getString("o365.license.count_exceeded.maximum_technician"));
        }
        // The number of users to try. With 2 free and 5 asked for, it is 2, and every rejection
        // inside the loop raises it by one so the next user can take the freed slot.
        Long toBeAdded = Math.min(availableCount, usersLength);

        // Both limits apply: toBeAdded may keep growing through rejections, but the loop never
        // reads past the last USERS entry.
        for (int iter = 0; iter < toBeAdded && iter < usersLength; iter++)
        {
            JSONArray auditParameters = new JSONArray();
            JSONObject error = new JSONObject();
            // Each entry is lowercased and split at the first '@' into login name and domain. An
            // entry without '@' makes indexOf return -1 and substring throw, and because this is
            // outside the try the whole call fails.
            String upn = user.getString(iter).toLowerCase();
            int index = upn.indexOf('@');
            String userName = upn.substring(0, index);
            error.put("NAME", userName);

            // Logins are created with an empty password here; tenant logins get credential details
            // stored later through TechnicianCredential.
            String password = "";
            String domainName = upn.substring(index + 1, upn.length()).toLowerCase();
            try
            {   
                // A user whose address equals a configured account's ACCOUNT_NAME is rejected.
                // Each matching account adds an error and raises toBeAdded by one.
                JSONArray configuredTenants = Office365Handler.getAccountDetails();
                Boolean isAllowedToAdd = true;
                for(int i = 0; i < configuredTenants.length(); i++)
                {
                    JSONObject tenant = configuredTenants.getJSONObject(i);
                    if(tenant.getString("ACCOUNT_NAME").equalsIgnoreCase(upn))
                    {
                        error.put("MESSAGE", rb.getString("o365.admin.technicians.account_cant_be_technician"));
                        isAllowedToAdd = false;
                        errorArray.put(error);
                        toBeAdded++;
                    }
                }

                // Cross Tenant Checking.
                LicenseManager.getInstance();
                // Without cross-tenant delegation, every requested account must have an
                // O365AccountConfiguration row linked to the user's own domain. The first account
                // that does not rejects the user and stops the check.
                if(!LicenseManager.isCrossTenantDelegation())
                {
                    JSONArray delegatedAccounts = technicianDetails.getJSONArray("DELEGATED_ACCOUNT_ROLES");
                    for(int accIndex = 0; accIndex < delegatedAccounts.length(); accIndex++)
                    {
                        DataObject accDomainDO = CommonUtil.getPersistence().get(accountDomainTables, new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), domainName, 0, false).and(new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), delegatedAccounts.getJSONObject(accIndex).getString("ACCOUNT_NAME"), 0, false)));
                        if(accDomainDO.size("O365AccountConfiguration") < 1)
                        {
                            error.put("MESSAGE", rb.getString("o365.admin.technicians.cross_tenant_not_supported"));
                            isAllowedToAdd = false;
                            errorArray.put(error);
                            toBeAdded++;
                            break;
                        }
                    }
                }
                if (isAllowedToAdd)
                {
                    // Rows are written only when addUser reports success. The audit entry below is
                    // still written for an allowed user even if addUser returned false.
                    if (UserHandler.addUser(userName, password, domainName))
                    {
                        Long userId = AuthUtil.getUserId(userName, domainName);
                        
                        // All delegation rows for this user are gathered in one DataObject and
                        // written by a single update after the account loop.
                        JSONArray delegatedAccountsVsRole = technicianDetails.getJSONArray("DELEGATED_ACCOUNT_ROLES"); 
                        DataObject dObj = CommonUtil.getPersistence().constructDataObject();
                        
                        for(int i = 0; i < delegatedAccountsVsRole.length(); i++)
                        {
                            JSONObject accountRole = delegatedAccountsVsRole.getJSONObject(i);  
                            String accountName = accountRole.getString("ACCOUNT_NAME");
                            JSONArray roles = accountRole.getJSONArray("ROLES");
                            String roleName = "";
                            
                            int length = roles.length();
                            for (int j = 0; j < length; j++)
                            {
                                JSONObject object1 = roles.getJSONObject(j);

                                Row delegateRow = new Row("ADSTechnicianDelegatedRoles");
                                delegateRow.set("USER_ID", userId);
                                // ROLE_ID is read with getString and stored as given, so the
                                // request may send it as a string or a number.
                                delegateRow.set("ROLE_ID", object1.getString("ROLE_ID"));
                                delegateRow.set("DOMAIN_NAME", accountName);
                                dObj.addRow(delegateRow);
                                // Builds the audit text for the account's roles: roles "Reader"
                                // and "Editor" give "Reader, Editor", with no separator after the
                                // last.
                                roleName = roleName + object1.getString("ROLE_NAME") + (j < (length-1) ? ", ":"");                                
                            }                     
                            JSONObject auditParam = new JSONObject();
                            auditParam.put("SUB_CATEGORY_ID", HDTAuditHandler.ACCOUNT_VS_ROLE);
                            auditParam.put("PARAMETER_NAME", accountName);
                            auditParam.put("PARAMETER_VALUE", roleName);
                            auditParameters.put(auditParam);
                            
                            // Domains are optional per account. Each one becomes a delegated
                            // object row of type "DOMAINS", and the audit entry is added only when
                            // at least one domain was given.
                            if(accountRole.has("DOMAINS"))
                            {
                               JSONArray domains = accountRole.getJSONArray("DOMAINS");
                               String domainNames = "";
                                for (int j = 0; j < domains.length(); j++) 
                                {
                                    Row delegateDomains = new Row("ADSTechnicianDelegatedObjects");
                                    delegateDomains.set("USER_ID", userId);
                                    delegateDomains.set("DOMAIN_NAME", accountName);
                                    delegateDomains.set("OBJECT_VALUE", domains.getString(j));
                                    delegateDomains.set("OBJECT_TYPE","DOMAINS");
                                    dObj.addRow(delegateDomains);
                                    domainNames += domains.getString(j) + (j < (domains.length()-1) ? ", ":""); 
                                }
                                if(!domainNames.equals(""))
                                {
                                    auditParam = new JSONObject();
                                    auditParam.put("SUB_CATEGORY_ID", HDTAuditHandler.ACCOUNT_VS_DOMAINS);
                                    auditParam.put("PARAMETER_NAME", accountName);
                                    auditParam.put("PARAMETER_VALUE", domainNames);
                                    auditParameters.put(auditParam);
                                }
                            }
                        }
                        // Writes the role and domain rows only after the whole account loop, so a
                        // failure while building them leaves none of this user's delegations
                        // stored.
                        CommonUtil.getPersistence().update(dObj);
                        // Tenant logins also get credentials: USER_ID is written into the shared
                        // request object, replacing the previous user's id, and then passed on as
                        // a whole, and the IMPERSONATE_ADMIN choice is audited.
                        if (!domainName.equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION))
                        {
                            technicianDetails.put("USER_ID", userId);
                            TechnicianCredential.setTechnicianCredentials(technicianDetails);
                            JSONObject auditParam = new JSONObject();
                            auditParam.put("SUB_CATEGORY_ID", HDTAuditHandler.IMPERSONATE_ADMIN);
                            auditParam.put("PARAMETER_NAME", ALLOW_ALL_ACCOUNTS);
                            auditParam.put("PARAMETER_VALUE", technicianDetails.optBoolean("IMPERSONATE_ADMIN"));
                            auditParameters.put(auditParam);
                        }
                        NotificationCenter.updateUserVsNotifications(userId);
                    }
                    // The audit names the current logged-in technician from AuthUtil as the actor
                    // and the new user as the one managed on.
                    JSONObject auditbject = new JSONObject();
                    auditbject.put("AUDIT_PARAMS", auditParameters);
                    auditbject.put("MANAGED_ON", userName);
                    auditbject.put("CATEGORY_ID", HDTAuditHandler.TECHNICIAN);
                    auditbject.put("TECHNICIAN_NAME", AuthUtil.getUserCredential().getLoginName());
                    auditbject.put("AUDIT_ACTION_ID", HDTAuditHandler.CREATED);
                    HDTAuditHandler.updateHDDAudit(auditbject,true);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Any failure while adding this user is reported with the duplicate-entry message,
                // whatever its cause, and frees a slot for the next user.
                error.put("MESSAGE", rb.getString("o365.delegation.hdt_config.duplicate_entry"));
                errorArray.put(error);
                toBeAdded++;
            }
        }
        // Users past the final toBeAdded get the purchase message. With 5 asked, 2 free and the
        // first one rejected, toBeAdded reaches 3, users 1 and 2 are added, and users 3 and 4 get
        // this error.
        for (int iter = toBeAdded.intValue(); iter < usersLength; iter++)
        {
            JSONObject error = new JSONObject();
            String upn = user.getString(iter);
            int index = upn.indexOf('@');
            String userName = upn.substring(0, index);
            error.put("NAME", userName);
            error.put("MESSAGE", rb.getString("o365.delegation.hdt_config.purchase_to_add"));
            errorArray.put(error);
        }
        // For copy requests, the users without an error are added to the single
        // O365DelegationTracking row, or that row is created: 5 asked with 2 errors adds 3.
        if (technicianDetails.optBoolean("IS_COPY_TECH"))
        {
            Long copyTechs = usersLength - errorArray.length();

            DataObject dO = CommonUtil.getPersistence().get("O365DelegationTracking", (Criteria)null);

            if (dO.size("O365DelegationTracking") > 0)
            {
                Row row = dO.getFirstRow("O365DelegationTracking");

                Long count = (Long) row.get("NO_OF_COPY_TECHS");

                row.set("NO_OF_COPY_TECHS", (count + copyTechs));
                dO.updateRow(row);
            }
            else
            {
                Row row = new Row("O365DelegationTracking");
                row.set("NO_OF_COPY_TECHS", copyTechs);
                dO.addRow(row);
            }
            CommonUtil.getPersistence().update(dO);
        }
        return errorArray;
    }

    /**
     * This method is used to manage the delegated object's to the 
     * corresponding user
     * @config - technician id's.
     * @return errorArray - reference object.
     */
    public static JSONArray manageActions(JSONObject params) throws Exception
    {
        // Uses the default resource bundle; error messages are looked up in it by exception
        // message.
        return manageActions(params, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * This method is used to manage the delegated object's to the 
     * corresponding user
     * @config - technician id's.
     * @return errorArray - reference object.
     */
    public static JSONArray manageActions(JSONObject params, ADSResourceBundle rb) throws Exception
    {
        // Applies ACTION to each listed technician on its own, so one failure becomes an error
        // entry and does not stop the others. It returns the error entries, each with NAME and a
        // localized MESSAGE.
        JSONArray errorArray = new JSONArray();
        String action = params.getString("ACTION");
        Long actionId;

        // Only "delete" and "active", in any letter case, are told apart; any other action is
        // audited as DISABLED.
        if (action.equalsIgnoreCase("delete"))
        {
            actionId = HDTAuditHandler.DELETED;
        }
        else if (action.equalsIgnoreCase("active"))
        {
            actionId = HDTAuditHandler.ACTIVE;
        }
        else
        {
            actionId = HDTAuditHandler.DISABLED;
        }
        JSONArray array = params.getJSONArray("TECHNICIAN_DETAILS");

        for (int i = 0; i < array.length(); i++)
        {
            // The LOGIN_ID field is used as the user id for the permission check, the delete and
            // the status update.
            Long userId = array.getJSONObject(i).getLong("LOGIN_ID");
            String userName = array.getJSONObject(i).getString("LOGIN_NAME");
            try
            {
                // Checked before any change, so a technician this caller may not manage is not
                // touched and lands in the error array.
                Technicians.isPermissionAllowed(userId);
                if (action.equalsIgnoreCase("delete"))
                {
                    // Deleting goes through the AaaUser row for the id, the same criteria
                    // deleteTechnician uses.
                    Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0);
                    CommonUtil.getPersistence().delete(crit);
                }
                else
                {
                    // The licence is checked only when activating: with 10 purchased and 10 used
                    // nothing is free and the activation throws the count-exceeded key, unless the
                    // purchased count is -1.
                    Long purchaseCount = LicenseHandler.purchasedTechniciansCount();
                    Long availableCount = purchaseCount - totalUsedLicense();

                    if (action.equalsIgnoreCase("ACTIVE") && availableCount < 1l && purchaseCount.longValue() != -1L)
                    {
                        throw new Exception(rb.getString("o365.license.count_exceeded.maximum_technician"));
                    }
                    Criteria crit = new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userId, 0);
                    UpdateQuery updateQuery = new UpdateQueryImpl("AaaUserStatus");
                    // The ACTION text is stored as STATUS exactly as sent, so its letter case
                    // reaches the database unchanged.
                    updateQuery.setUpdateColumn("STATUS", action);
                    updateQuery.setCriteria(crit);
                    CommonUtil.getPersistence().update(updateQuery);
                }
                // The audit details are written into params itself, so each technician's audit
                // call sees the whole request with this technician's MANAGED_ON.
                params.put("AUDIT_ACTION_ID", actionId);
                params.put("MANAGED_ON", userName);
                params.put("CATEGORY_ID", HDTAuditHandler.TECHNICIAN);
                HDTAuditHandler.updateHDDAudit(params, true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                JSONObject error = new JSONObject();
                // The exception message is used as a bundle key, which matches the count-exceeded
                // exception thrown above.
                error.put("MESSAGE", rb.getString(e.getMessage()));
                error.put("NAME", userName);
                errorArray.put(error);
            }
        }
        return errorArray;
    }

    /**
     * This method is used to update the delegated roles and domains of a technician.
     * @config - technician user details object.
     */
    public static JSONArray updateTechnician(JSONObject technicianDetails) throws Exception
    {
        // Uses the default resource bundle; errors are returned as entries, not thrown, once the
        // login lookup has succeeded.
        return updateTechnician(technicianDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * This method is used to update the delegated roles and domains of a technician.
     * @config - technician user details object.
     */
    public static JSONArray updateTechnician(JSONObject technicianDetails, ADSResourceBundle rb) throws Exception
    {
        // Rewrites one technician's delegations account by account. For each account it first
        // deletes the rows being replaced (all of them with OVERWRITE_EXISTING, else exact
        // duplicates), then writes every new row in one update. It then refreshes credentials,
        // reinitializes the cached authorization object and audits the change.
        JSONArray errorArray = new JSONArray();
        JSONArray delegatedAccounts = technicianDetails.getJSONArray("DELEGATED_ACCOUNTS");
        Boolean impersonate = technicianDetails.optBoolean("IMPERSONATE_ADMIN");
        Boolean overwriteExisting = technicianDetails.optBoolean("OVERWRITE_EXISTING");
        DataObject dObj = CommonUtil.getPersistence().constructDataObject();
        List accountDomainTables = new ArrayList();
        accountDomainTables.add("O365AccountConfiguration");
        accountDomainTables.add("O365Domains");
        JSONArray auditParameters = new JSONArray();
        Long userId = technicianDetails.getLong("USER_ID");
        // Runs before the try, so a USER_ID with no AAALogin row throws out of the method instead
        // of producing an error entry. The login name and domain come from this row, not from the
        // request.
        JSONObject useLoginDetails = JSONUtil.getTableDataAsJSON(CommonUtil.getPersistence().get("AAALogin", new Criteria(Column.getColumn("AAALogin", "USER_ID"), userId, 0)), "AAALogin").getJSONObject(0);
        String userName = useLoginDetails.getString("NAME");
        technicianDetails.put("USER_NAME", userName);

        try
        {
            Technicians.isPermissionAllowed(userId);
            Boolean isAllowedToAdd = true;
            // Cross Tenant Checking.
            LicenseManager.getInstance();
            // The cross-tenant check is skipped for product logins and when cross-tenant
            // delegation is allowed. Otherwise each account must be linked to the technician's own
            // domain.
            if(!LicenseManager.isCrossTenantDelegation() && !(useLoginDetails.getString("DOMAINNAME").equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION)))
            {
                for(int accIndex = 0; accIndex < delegatedAccounts.length(); accIndex++)
                {
                    DataObject accDomainDO = CommonUtil.getPersistence().get(accountDomainTables, new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), useLoginDetails.getString("DOMAINNAME"), 0, false).and(new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), delegatedAccounts.getJSONObject(accIndex).getString("ACCOUNT_NAME"), 0, false)));
                    if(accDomainDO.size("O365AccountConfiguration") < 1)
                    {
                        JSONObject error = new JSONObject();
                        error.put("NAME", userName);
                        // Here MESSAGE holds the bundle key itself, not its localized text as in
                        // addTechnician.
                        error.put("MESSAGE", "o365.admin.technicians.cross_tenant_not_supported");
                        isAllowedToAdd = false;
                        errorArray.put(error);
                        break;
                    }
                }
            }
            if (isAllowedToAdd)
            {
                for (int i = 0; i < delegatedAccounts.length(); i++)
                {

                    JSONObject delegatedObjects = delegatedAccounts.getJSONObject(i);
                    String accountName = delegatedObjects.getString("ACCOUNT_NAME");

                    JSONArray delegatedRoles = delegatedObjects.getJSONArray("DELEGATED_ROLES");
                    JSONArray delegatedRoleNames = delegatedObjects.getJSONArray("DELEGATED_ROLES_NAME");
                    // crit matches all of this user's delegation rows. optional grows into an OR
                    // of one exact (user, role, account) test per requested role, so that the
                    // non-overwrite path removes just the rows about to be written again.
                    Criteria crit = new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"), userId, 0);
                    Criteria optional = null;
                    String roleName = "";
                    int roleLength = delegatedRoles.length();
                    
                    for (int j = 0; j < roleLength; j++)
                    {
                        Long roleId = delegatedRoles.getLong(j);
                        Criteria crit2 = new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "ROLE_ID"), roleId, 0);
                        crit2 = crit2.and(new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "DOMAIN_NAME"), accountName, 0));
                        
                        crit2 = crit2.and(crit);
                        if (optional == null)
                        {
                            optional = crit2;
                        }
                        else
                        {
                            optional = optional.or(crit2);
                        }
                        // DELEGATED_ROLES_NAME must be at least as long as DELEGATED_ROLES,
                        // because the name at the same index is read for the audit text.
                        Row delegateRow = new Row("ADSTechnicianDelegatedRoles");
                        delegateRow.set("USER_ID", userId);
                        delegateRow.set("ROLE_ID", roleId);
                        delegateRow.set("DOMAIN_NAME", accountName);
                        dObj.addRow(delegateRow);
                        roleName= roleName + delegatedRoleNames.getString(j) + (j < (roleLength-1) ? ", ":"");
                    }
                    // With an empty DELEGATED_ROLES list no audit entry is written for this
                    // account's roles.
                    if(!roleName.equals(""))
                    {
                        JSONObject auditParam = new JSONObject();
                        auditParam.put("SUB_CATEGORY_ID", HDTAuditHandler.ACCOUNT_VS_ROLE);
                        auditParam.put("PARAMETER_NAME", accountName);
                        auditParam.put("PARAMETER_VALUE", roleName);
                        auditParameters.put(auditParam);
                    }
                    
                    // duplicateCrit matches the exact existing rows for the requested domains, so
                    // that they are removed before being written again.
                    Criteria duplicateCrit = null;
                    Criteria objectsCrit = new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "USER_ID"), userId, 0);
                    String domainName  = "";
                    if(delegatedObjects.has("DELEGATED_DOMAINS"))
                    {
                        JSONArray delegatedDomains = delegatedObjects.getJSONArray("DELEGATED_DOMAINS");
                        int domainsLength = delegatedDomains.length();
                        for(int j = 0; j < domainsLength; j++)
                        {
                            Criteria c1 = new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "DOMAIN_NAME"), accountName, 0);
                            c1 = c1.and(new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "OBJECT_VALUE"), delegatedDomains.getString(j), 0));
                            
                            c1 = c1.and(objectsCrit);
                            if (duplicateCrit == null)
                            {
                                duplicateCrit = c1;
                            }
                            else
                            {
                                duplicateCrit = duplicateCrit.or(c1);
                            }
                            Row delegateDomains = new Row("ADSTechnicianDelegatedObjects");
                            delegateDomains.set("USER_ID", userId);
                            delegateDomains.set("DOMAIN_NAME", accountName);
                            delegateDomains.set("OBJECT_VALUE", delegatedDomains.getString(j));
                            delegateDomains.set("OBJECT_TYPE","DOMAINS");
                            dObj.addRow(delegateDomains);
                            domainName += delegatedDomains.getString(j) + (j < (domainsLength-1) ? ", ":"");
                        }
                        if(!domainName.equals(""))
                        {
                            JSONObject auditParam = new JSONObject();
                            auditParam.put("SUB_CATEGORY_ID", HDTAuditHandler.ACCOUNT_VS_DOMAINS);
                            auditParam.put("PARAMETER_NAME", accountName);
                            auditParam.put("PARAMETER_VALUE", domainName);
                            auditParameters.put(auditParam);
                        }
                    }
                    else
                    {
                        // Without DELEGATED_DOMAINS, objectsCrit is narrowed to this account, so
                        // an overwrite removes only this account's delegated objects. With domains
                        // given, it still covers all of the user's objects, so the overwrite
                        // clears them on every account.
                        objectsCrit = objectsCrit.and(new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "DOMAIN_NAME"), accountName, 0));
                    }
                    // Overwrite removes every role row of the user on the first account; later
                    // accounts in the same call only delete rows this call has not written yet,
                    // because dObj is written only after the loop. Otherwise only exact duplicates
                    // are removed; an account without roles or domains has none to remove.
                    if (overwriteExisting)
                    {
                        CommonUtil.getPersistence().delete(crit);
                        CommonUtil.getPersistence().delete(objectsCrit);
                    }
                    else
                    {
                        if (optional != null)
                        {
                            CommonUtil.getPersistence().delete(optional);
                        }
                        if (duplicateCrit != null)
                        {
                            CommonUtil.getPersistence().delete(duplicateCrit);
                        }
                    }

                    // drop any "all accounts" delegation of this technician
                    crit = crit.and(new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "DOMAIN_NAME"), ALLOW_ALL_ACCOUNTS, 0));
                    // crit is rebuilt for each account at the top of the loop, so this AND never
                    // piles up across accounts.
                    CommonUtil.getPersistence().delete(crit);
                }
                // All new rows for every account are written here, after every delete has run.
                CommonUtil.getPersistence().update(dObj);
                // The stored credentials change only when the request gives IMPERSONATE_ADMIN.
                if (TechnicianHandler.isDomainUser(userId) && technicianDetails.has("IMPERSONATE_ADMIN"))
                {
                    JSONObject techDetails = new JSONObject();
                    techDetails.put("USER_ID", userId);
                    techDetails.put("IMPERSONATE_ADMIN", impersonate);
                    techDetails.put("PASSWORD", "");
                    TechnicianCredential.setTechnicianCredentials(techDetails);
                }
                if (technicianDetails.has("IMPERSONATE_ADMIN"))
                {
                    JSONObject auditParam = new JSONObject();
                    auditParam.put("SUB_CATEGORY_ID", HDTAuditHandler.IMPERSONATE_ADMIN);
                    auditParam.put("PARAMETER_NAME", ALLOW_ALL_ACCOUNTS);
                    auditParam.put("PARAMETER_VALUE", impersonate);
                    auditParameters.put(auditParam);
                }
                JSONObject audit = new JSONObject();
                audit.put("AUDIT_ACTION_ID", HDTAuditHandler.MODIFIED);
                audit.put("MANAGED_ON", userName);
                audit.put("CATEGORY_ID", HDTAuditHandler.TECHNICIAN);
                audit.put("TECHNICIAN_NAME", AuthUtil.getUserCredential().getLoginName());
                if(auditParameters.length() > 0)
                {
                    audit.put("AUDIT_PARAMS", auditParameters);
                }

                // Called after the rows and credentials are stored, and before the audit entry is
                // written.
                HDTAuthObject.reinitHDTAuthObject(userId);
                HDTAuditHandler.updateHDDAudit(audit,true);
            }
        }
        catch (Exception e)
        {
            JSONObject error = new JSONObject();
            // The exception message is used as a bundle key, and the error is also logged at INFO
            // level.
            error.put("MESSAGE", rb.getString(e.getMessage()));
            error.put("NAME", userName);
            errorArray.put(error);
            logger.log(Level.INFO, "Exception in updateTechnician {0}" + e.getMessage());
        }

        return errorArray;

    }

    public static void deleteTechnician(Long userId) throws Exception
    {
        // Deletes by the AaaUser row for the id, the same way manageActions does for "delete", but
        // with no permission check or audit here.
        Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0);
        CommonUtil.getPersistence().delete(crit);
    }

    public static JSONArray getDelegatedAccounts(Long userId)
    {
        // Returns null when the user has no rows, holds an ALLOW_ALL_ACCOUNTS delegation or the
        // read throws. Otherwise it returns one account name per delegation row, so an account
        // held with two roles appears twice.
        JSONArray delegatedAccounts = null;
        try
        {
            List<String> tableList = new ArrayList();
            tableList.add("AaaUser");
            tableList.add("AaaLogin");
            tableList.add("ADSRoles");
            tableList.add("ADSTechnicianDelegatedRoles");

            Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0);
            DataObject dObj = CommonUtil.getPersistence().get(tableList, crit);

            if (dObj.isEmpty())
            {
                return delegatedAccounts;
            }
            Criteria c = new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "DOMAIN_NAME"), ALLOW_ALL_ACCOUNTS, 0);

            // A row carrying ALLOW_ALL_ACCOUNTS as its account means no list is built, and null
            // reaches the caller.
            if (dObj.getRow("ADSTechnicianDelegatedRoles", c) == null)
            {
                delegatedAccounts = new JSONArray();

                Iterator delegateRows = dObj.getRows("ADSTechnicianDelegatedRoles", crit);

                while (delegateRows.hasNext())
                {
                    Row delegateRow = (Row) delegateRows.next();
                    delegatedAccounts.put(delegateRow.get("DOMAIN_NAME"));
                }
                return delegatedAccounts;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return delegatedAccounts;
    }

    public static JSONObject getTechnicianDetails(Long technician_id)
    {
        // Returns the login columns of the first AaaLogin row found for the id, plus USER_NAME,
        // AUTHENTICATION and delegation keys. An unknown id or a failure yields an empty object.
        JSONObject technicianDetails = new JSONObject();
        try
        {
            List<String> tableList = new ArrayList();
            tableList.add("AaaUser");
            tableList.add("AaaLogin");
            tableList.add("ADSRoles");
            tableList.add("ADSTechnicianDelegatedRoles");

            DataObject dObj = CommonUtil.getPersistence().get(tableList, new Criteria(Column.getColumn("AaaLogin", "USER_ID"), technician_id, 0));

            SortColumn sortCol = new SortColumn(Column.getColumn("AaaLogin", "NAME"), true);
            // Rows are sorted by login name before the first one is taken; the criteria on the id
            // normally leaves just one.
            dObj.sortRows("AaaLogin", new SortColumn[]
                          {
                              sortCol
                          });

            if (!dObj.isEmpty())
            {
                Row techRow = dObj.getFirstRow("AaaLogin");

                Long userId = (Long) techRow.get("USER_ID");
                List<String> columns = techRow.getColumns();
                for (String column : columns)
                {
                    if (techRow.get(column) != null)
                    {
                        technicianDetails.put(column, techRow.get(column));
                    }
                }
                String loginName = technicianDetails.getString("NAME");
                String domainName = technicianDetails.getString("DOMAINNAME");

                if (domainName.equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION))
                {
                    technicianDetails.put("USER_NAME", loginName);
                    technicianDetails.put("AUTHENTICATION", AuthConstants.O365_AUTHENTICATION);
                }
                else
                {
                    technicianDetails.put("USER_NAME", loginName + "@" + domainName);
                    technicianDetails.put("AUTHENTICATION", "Microsoft Office 365 Authentication");
                }
                JSONArray delegatedAccounts = new JSONArray();

                Criteria crit = new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"), userId, 0);

                Iterator delegateRows = dObj.getRows("ADSTechnicianDelegatedRoles", crit);

                while (delegateRows.hasNext())
                {
                    Row delegateRow = (Row) delegateRows.next();
                    Long roleId = (Long) delegateRow.get("ROLE_ID");

                    // One account name is added per delegation row, without removing repeats.
                    delegatedAccounts.put(delegateRow.get("DOMAIN_NAME"));

                    JSONArray delegatedRoles = new JSONArray();
                    JSONArray delegatedRoleIds = new JSONArray();
                    crit = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, 0);
                    Iterator roleRows = dObj.getRows("ADSRoles", crit);

                    while (roleRows.hasNext())
                    {
                        Row roleRow = (Row) roleRows.next();
                        delegatedRoles.put(roleRow.get("ROLE_NAME"));
                        delegatedRoleIds.put(roleRow.get("ROLE_ID"));
                    }
                    technicianDetails.put("DELEGATED_ROLES", delegatedRoles);
                    technicianDetails.put("DELEGATED_ROLES_IDS", delegatedRoleIds);

                }

                technicianDetails.put("DELEGATED_ACCOUNTS", delegatedAccounts);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return technicianDetails;
    }

    public static ExportInterface.DataProvider getTechnicianConfig(final JSONObject config)
    {
        // Exports the technician list by fetching it page by page through getTechnicians with the
        // shared config. Each technician becomes one exported row whose cells are filled by column
        // name.
        return new ExportInterface.DataProvider()
        {
            @Override
            public void onStart(ReportExporter.ExportConfig exportConfig) throws Exception
            {

                ReportExporter reportExporter = exportConfig.getReportExporter();
                // Always starts at page 1, whatever page the config came with; the loop raises it
                // after each page.
                config.put("PAGE_NAVIGATION", 1);
                ADSResourceBundle rb = exportConfig.getResourceBundle();
                JSONArray technicians = null;
                JSONObject details = null;
                // Stops once a page returns no technicians or getTechnicians returns no
                // TECHNICIAN_DETAILS, as after a caught failure. 23 technicians at 10 per page
                // give pages of 10, 10 and 3, and the empty page 4 ends the loop.
                do
                {
                    details = TechnicianUserHandler.getTechnicians(config);
                    if (details.has("TECHNICIAN_DETAILS"))
                    {

                        technicians = details.getJSONArray("TECHNICIAN_DETAILS");
                        for (int i = 0; i < technicians.length(); i++)
                        {

                            JSONObject technician = technicians.getJSONObject(i);
                            Object vals[] = new Object[exportConfig.exportColumns.size()];

                            for (ReportExporter.ExportColumn exportColumn : exportConfig.exportColumns)
                            {
                                String columnName = exportColumn.columnName;

                                // The role column lists each role with its accounts, one line per
                                // role, for example "Auditor : Sales,Support,\n"; each account
                                // name is looked up in the export's resource bundle.
                                if (columnName.equalsIgnoreCase("ROLE_NAME"))
                                {
                                    String roleName = "";
                                    JSONArray accVsRoles = technician.getJSONArray("ROLE_ACCOUNTS");
                                    for (int roleIndex = 0; roleIndex < accVsRoles.length(); roleIndex++)
                                    {
                                        JSONObject account = accVsRoles.getJSONObject(roleIndex);
                                        roleName += account.getString("ROLE_NAME") + " : ";

                                        JSONArray accArray = account.getJSONArray("ACCOUNT_NAME");
                                        for (int acc = 0; acc < accArray.length(); acc++)
                                        {
                                            roleName += rb.getString(accArray.getString(acc)) + ",";
                                        }

                                        roleName += "\n";
                                    }
                                    vals[exportColumn.columnIndex.intValue()] = roleName;

                                }
                                else if (columnName.equalsIgnoreCase("STATUS"))
                                {
                                    // A technician counts as ACTIVE only when getTechnicians set
                                    // an "ACTIVE" key from its status; every other status is
                                    // exported as DISABLED.
                                    if (technician.optBoolean("ACTIVE"))
                                    {
                                        vals[exportColumn.columnIndex.intValue()] = "ACTIVE";
                                    }
                                    else
                                    {
                                        vals[exportColumn.columnIndex.intValue()] = "DISABLED";
                                    }
                                }
                                else
                                {
                                    // Any other column must exist as a string-readable key on the
                                    // technician, or getString throws out of onStart.
                                    vals[exportColumn.columnIndex.intValue()] = technician.getString(columnName);
                                }

                            }
                            reportExporter.onNext(vals);
                        }
                        // Moves to the next page only after the whole page has been passed to the
                        // exporter.
                        config.put("PAGE_NAVIGATION", config.getInt("PAGE_NAVIGATION") + 1);
                    }
                    else
                    {
                        details = null;
                    }
                }
                while (technicians != null && technicians.length() > 0 && details != null && details.has("TECHNICIAN_DETAILS"));
                reportExporter.onComplete();
            }

            @Override
            public void onException(Exception e)
            {
                e.printStackTrace();
            }

        };
    }

    public static String getChildNames(JSONArray parent, ADSResourceBundle rb) throws Exception
    {
        // Walks two SUB_MENU levels below each parent entry and joins the localized DISPLAY_NAME
        // of the third-level items. Each group is separated by ", " and ends in ". ", so two items
        // X and Y under one node give "X, Y. ". Entries without SUB_MENU add nothing.
        String children = "";
        for (int i = 0; i < parent.length(); i++)
        {
            JSONObject firstChild = parent.getJSONObject(i);

            if (firstChild.has("SUB_MENU"))
            {

                JSONArray childSubMenu = firstChild.getJSONArray("SUB_MENU");
                for (int j = 0; j < childSubMenu.length(); j++)
                {
                    JSONObject childObject = childSubMenu.getJSONObject(j);
                    if (childObject.has("SUB_MENU"))
                    {
                        JSONArray childArray = childObject.getJSONArray("SUB_MENU");

                        for (int k = 0; k < childArray.length(); k++)
                        {
                            JSONObject child = childArray.getJSONObject(k);
                            children += rb.getString(child.getString("DISPLAY_NAME"));
                            children = (k < childArray.length() - 1) ? children + ", " : children + ". "; 
                        }
                    }
                }
            }
        }
        return children;
    }

    public static ExportInterface.DataProvider getDetailedTechnicianRows(final JSONObject config)
    {
        // Exports the detailed view: it pages through getDetailedTechnician and writes one row per
        // role of each technician, not one per technician.
        return new ExportInterface.DataProvider()
        {
            @Override
            public void onStart(ReportExporter.ExportConfig exportConfig) throws Exception
            {
                ReportExporter reportExporter = exportConfig.getReportExporter();
                JSONObject details = null;
                JSONArray technicians = null;

                config.put("PAGE_NAVIGATION", 1);
                ADSResourceBundle rb = exportConfig.getResourceBundle();
                do
                {
                    details = TechnicianUserHandler.getDetailedTechnician(config);

                    if (details.has("DETAILED_VIEW"))
                    {
                        technicians = details.getJSONArray("DETAILED_VIEW");
                        for (int i = 0; i < technicians.length(); i++)
                        {

                            JSONObject technician = technicians.getJSONObject(i);
                            String userName = technician.getString("TECHNICIAN");
                            JSONArray roles = technician.getJSONArray("ROLES");

                            // Each role entry from getDetailedTechnician becomes its own exported
                            // row, repeating the technician's name in the USER_NAME column.
                            for(int index = 0; index < roles.length(); index++)
                            {

                                JSONObject role = roles.getJSONObject(index);
                                JSONArray accounts = role.getJSONArray("DELEGATED_ACCOUNTS");

                                String roleName = role.getString("ROLE_NAME");
                                Object vals[] = new Object[exportConfig.exportColumns.size()];

                                for (ReportExporter.ExportColumn exportColumn : exportConfig.exportColumns)
                                {
                                    if(exportColumn.columnName.equalsIgnoreCase("USER_NAME"))
                                    {
                                        vals[exportColumn.columnIndex.intValue()] = userName;
                                    }
                                    else if(exportColumn.columnName.equalsIgnoreCase("DOMAIN_NAME"))
                                    {
                                        // Accounts are localized and joined as "Sales, Support.";
                                        // a role with no accounts leaves the empty string.
                                        String account = "";
                                        for(int k=0; k < accounts.length(); k++)
                                        {
                                            account += rb.getString(accounts.getString(k));
                                            account = (k < accounts.length()-1) ? account + ", " : account + ".";
                                        }
                                        vals[exportColumn.columnIndex.intValue()] = account;
                                    }
                                    else if(exportColumn.columnName.equalsIgnoreCase("ROLE_NAME"))
                                    {
                                        vals[exportColumn.columnIndex.intValue()] = roleName;

                                    }
                                    else if(exportColumn.columnName.equalsIgnoreCase("OBJECT_VALUE"))
                                    {
                                        String domainsName = "";
                                        JSONArray domains = role.getJSONArray("OBJECT_VALUE");
                                        for (int k=0; k < domains.length(); k++ )
                                        {
                                            domainsName += rb.getString(domains.getString(k));
                                            domainsName = (k < domains.length()-1) ? domainsName + ", " : domainsName + ".";
                                        }
                                        vals[exportColumn.columnIndex.intValue()] = domainsName;
                                    }
                                    else if(role.has(exportColumn.columnName))
                                    {
                                        // A column named after an action the role holds shows that
                                        // action's sub-menu names, through getChildNames.
                                        vals[exportColumn.columnIndex.intValue()] = getChildNames(role.getJSONArray(exportColumn.columnName),rb);
                                    }
                                    else if(roleName.equalsIgnoreCase("Super Admin"))
                                    {
                                        // A role literally named "Super Admin" shows the bundle's
                                        // "all" text in every action column it has no key for;
                                        // other roles leave such cells null.
                                        vals[exportColumn.columnIndex.intValue()] = rb.getString("o365.delegation.text.all");
                                    }
                                }
                                reportExporter.onNext(vals);
                            }
                        }
                        config.put("PAGE_NAVIGATION", config.getInt("PAGE_NAVIGATION") + 1);
                    }
                    else
                    {
                        details = null;
                    }
                    
                }
                while (technicians != null && technicians.length() != 0 && details.has("DETAILED_VIEW"));
                reportExporter.onComplete();

            }

            @Override
            public void onException(Exception e)
            {
                e.printStackTrace();
            }

        };
    }

    public static ExportInterface.DataProvider getExportDataProvider(JSONObject config, ReportExporter.ExportConfig exportConfig)
    {
        // Chooses the per-role provider when DETAILED_VIEW is true and the per-technician one
        // otherwise; both page through the same config object.
        if (config.optBoolean("DETAILED_VIEW"))
        {
            return getDetailedTechnicianRows(config);
        }
        return getTechnicianConfig(config);
    }
}
