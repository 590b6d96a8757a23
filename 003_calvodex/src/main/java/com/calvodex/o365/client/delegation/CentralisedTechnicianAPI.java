/*
 * Handles centralised technician requests that create, delete, enable, disable or modify help desk
 * technicians for users of one or more domains in a single call. Each public handler reads servlet
 * parameters such as userDetails, delegations, userName, domainName, domainFlatName and
 * isProductUser. It resolves the requesting user and the target users, builds a technician-details
 * JSON object and passes it to TechnicianUserHandler. It then writes a JSON response with STATUS,
 * ERROR_CODE and a MESSAGE array of per-domain status groups. When isLog360License is true, a
 * requester whose only role is "Operator Extended" may act only on technicians holding that same
 * single role and on managed tenants. The static domainNameMap links each resolved domain name
 * back to the name the request sent, so error reports can echo it; a domain must be resolved
 * before its errors are reported.
 */
package com.calvodex.o365.client.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.util.DelegationUtil;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CentralisedTechnicianAPI {

    /**
     * Lazily created shared instance. It is volatile so the double-checked locking in getInstance
     * sees a fully built object.
     */
    private static volatile CentralisedTechnicianAPI instance = null;
    /**
     * Error codes placed in ERROR_CODE for tenant, role and unknown-user failures. The other codes
     * in this class are written inline as literals.
     */
    private final static String TENANT_DISABLED = "HDT009";
    private final static String ROLE_NOT_AVAILABLE = "HDT010";
    private final static String USER_NOT_FOUND = "HDT011";
    public static final Logger LOGGER = Logger.getLogger("O365Logger");

    /**
     * The first null check skips the lock once the instance exists. The second check, inside the
     * lock, keeps two racing threads from each creating an instance.
     */
    public static CentralisedTechnicianAPI getInstance() {
        if (instance == null) {
            synchronized (CentralisedTechnicianAPI.class) {
                if (instance == null) {
                    instance = new CentralisedTechnicianAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Shared by every request and instance. Keys are lowercased resolved domain names, and values
     * are the domain names exactly as a request sent them. A later request for the same key
     * overwrites the value. Reads and writes lock on the map itself.
     */
    public static HashMap domainNameMap = new HashMap<>();

    /**
     * The userDetails parameter is a JSON array of {domainName, userList} entries, and delegations
     * is an object whose "Tenant" array holds {name, delegatedRoleNames} entries. One
     * technician-details object is built per domain entry and passed to addTechnician. An early
     * return writes the response and stops, but domain entries already processed stay added.
     */
    public void createTechnician(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException {

        JSONObject responseJSON = new JSONObject();
        // STATUS starts as SUCCESS and changes to FAILURE only on an error path or when
        // setResponseErrorMessage records a per-user error.
        responseJSON.put("STATUS", "SUCCESS");
        // One statusData array serves every domain entry, so a single response lists errors from
        // all domains processed.
        JSONArray statusData = new JSONArray();
        try {
            JSONArray userDataArray = new JSONArray(request.getParameter("userDetails"));

            // The requester's id is resolved once here and reused for the permission check on
            // every delegated tenant.
            Long currentUserId = getCurrentUserIdFromRequest(request);
            for (int k = 0; k < userDataArray.length(); k++) {
                JSONObject userData = userDataArray.getJSONObject(k);

                String domainName = userData.optString("domainName");
                JSONArray userList = userData.getJSONArray("userList");
                HashMap requestUserMap = new HashMap();
                // A domain named PRODUCT_AUTHENTICATION, in any letter case, is rejected with
                // HDT003 before any lookup happens.
                if (domainName.equalsIgnoreCase("PRODUCT_AUTHENTICATION")) {
                    responseJSON.put("STATUS", "FAILURE");
                    responseJSON.put("ERROR_CODE", "HDT003");
                    response.getWriter().write(responseJSON.toString());

                    return;
                }

                // The resolved name replaces the requested one for the rest of this entry.
                // getTechnicianDomainName also records the mapping so errors can be reported under
                // the requested name.
                domainName = getTechnicianDomainName(domainName);

                if (!ADSDomainHandler.checkDomainExists(domainName)) {
                    responseJSON.put("STATUS", "FAILURE");
                    responseJSON.put("ERROR_CODE", "HDT005");
                    response.getWriter().write(responseJSON.toString());

                    return;
                }
                for (int i = 0; i < userList.length(); i++) { //Updating to UPN names inside the List
                    // This must run before the next line overwrites the entry. For a user "JSmith"
                    // it stores "jsmith" -> "JSmith", and setResponseErrorMessage later uses that
                    // to give back the requested spelling. The list entry then becomes "JSmith@"
                    // plus the resolved domain.
                    requestUserMap.put(userList.get(i).toString().toLowerCase(), userList.get(i).toString());
                    userList.put(i, userList.get(i) + "@" + domainName);
                }
                JSONArray delegationRows = new JSONArray();
                // The delegations parameter is parsed again for each domain entry, so every
                // domain's users receive the same tenant and role set.
                JSONObject delegationData = new JSONObject(request.getParameter("delegations"));
                JSONArray delegationDataArray = delegationData.getJSONArray("Tenant");
                JSONArray delegatedTenants = new JSONArray();
                // An empty Tenant array fails the whole request with HDT003.
                if (delegationDataArray.length() == 0) {
                    //Delegation Data is not in the valid Format
                    responseJSON.put("STATUS", "FAILURE");
                    responseJSON.put("ERROR_CODE", "HDT003");
                    response.getWriter().write(responseJSON.toString());

                    return;
                }
                // All ADSRoles rows are loaded once with no criteria. Each delegated role name is
                // then matched against them in memory instead of through one query per role.
                DataObject dataObject = CommonUtil.getPersistence().get("ADSRoles", (Criteria) null);
                for (int i = 0; i < delegationDataArray.length(); i++) {
                    JSONObject jsonObject = delegationDataArray.getJSONObject(i);
                    String delegatedTenant = jsonObject.getString("name");
                    delegatedTenants.put(new JSONObject().put("ACCOUNT_NAME", delegatedTenant));
                    Long tenantId = Office365Handler.getAccountId(delegatedTenant);
                    // For each tenant, the requester needs either the HELP_DESK_TECHNICIAN menu on
                    // that tenant or the single limited role under the license check. Otherwise
                    // the response is HDTOO2 and processing stops.
                    if (!DelegationUtil.isMenuAllowedForUser(currentUserId, tenantId, "HELP_DESK_TECHNICIAN") && !isLimitedRoleTechnicianAuthorized(RoleHandler.getUserRoles(currentUserId))) {
                        responseJSON.put("STATUS", "FAILURE");
                        responseJSON.put("ERROR_CODE", "HDTOO2");
                        response.getWriter().write(responseJSON.toString());
                        return;
                    }
                    JSONArray delegatedroles = jsonObject.getJSONArray("delegatedRoleNames");
                    // One delegation row is produced per tenant and role pair, so tenant A with
                    // roles [R1, R2] yields two rows. Each row carries the tenant name as both
                    // SERVER_VALUE and CLIENT_VALUE and pairs the role id with the role name.
                    for (int j = 0; j < delegatedroles.length(); j++) {
                        JSONObject delegationRow = new JSONObject();
                        delegationRow.put("ACCOUNT_DETAIL", new JSONObject().put("SERVER_VALUE", delegatedTenant).put("CLIENT_VALUE", delegatedTenant));
                        String roleName = delegatedroles.getString(j);
                        Criteria roleCriteria = new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), roleName, 0);
                        // Any exception in this lookup goes to the generic catch, which reports
                        // HDT003 unless its message matches one of the known keys.
                        String roleId = dataObject.getRow("ADSRoles", roleCriteria).get("ROLE_ID").toString();
                        delegationRow.put("ROLE_DETAIL", new JSONObject().put("SERVER_VALUE", roleId).put("CLIENT_VALUE", roleName));
                        delegationRows.put(delegationRow);
                    }

                }
                JSONObject technicianDetails = new JSONObject();
                technicianDetails.put("PASSWORD", "");
                technicianDetails.put("OVERWRITE_EXISTING", true);
                technicianDetails.put("IMPERSONATE_ADMIN", false);
                technicianDetails.put("USERS", userList);
                technicianDetails.put("DELEGATION_ROWS", delegationRows);
                // USER_TYPE is PRODUCT_USER only when the resolved domain equals
                // AuthConstants.O365_AUTHENTICATION, ignoring case; any other domain gives
                // AD_USER.
                technicianDetails.put("USER_TYPE", domainName.equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION) ? "PRODUCT_USER" : "AD_USER");
                technicianDetails.put("UPN_COMPUTED_FROM_LOGON_NAME", true);
                technicianDetails.put("CREATED_BY", getUserName(request));
                technicianDetails.put("IGNORE_LICENSE_COUNT", false);
                technicianDetails.put("AD_DOMAIN_NAME", domainName);
                technicianDetails.put("IS_CENTRALISED_REQUEST", true);
                technicianDetails.put("DELEGATED_TENANTS", delegatedTenants);
                // Nothing here reads a result from this call, so only an exception from it can
                // stop the add.
                TechnicianUserHandler.isAuthorizedForUser(currentUserId, technicianDetails);
                // Under the license check, every delegated tenant must be managed, and the
                // distinct role names must reduce to exactly "Operator Extended". For example,
                // [Operator Extended, Operator Extended] collapses to one entry and passes, while
                // [Operator Extended, X] fails with role_not_available, which becomes HDT010.
                if (LicenseManager.isLog360License()) {
                    List<String> rolesList = new ArrayList<>();
                    for (int index = 0; index < delegationRows.length(); index++) {
                        String roleName = delegationRows.getJSONObject(index).getJSONObject("ROLE_DETAIL").getString("CLIENT_VALUE");
                        // The tenant is checked on every row before roles are deduplicated. The
                        // first disabled tenant throws the tenant_disabled key, which the catch
                        // maps to HDT009.
                        if (this.isDisabledTenant(delegationRows.getJSONObject(index).getJSONObject("ACCOUNT_DETAIL").getString("CLIENT_VALUE"))) {
                            throw new Exception("o365.delegation.hdt_config.tenant_disabled");
                        } else if (!rolesList.contains(roleName)) {
                            rolesList.add(roleName);
                        }
                    }
                    if (!this.isCentralisedLimitedTechnician(new JSONArray(rolesList))) {
                        throw new Exception("o365.delegation.hdt_config.role_not_available");
                    }
                }
                // The returned errors are read by setResponseErrorMessage as objects with NAME,
                // MESSAGE and optional DOMAIN_NAME. NAME is translated back to the requested
                // spelling through requestUserMap.
                JSONArray errorArray = TechnicianUserHandler.addTechnician(technicianDetails);
                setResponseErrorMessage(requestUserMap, domainName, statusData, errorArray, responseJSON);
            }
        } catch (BaseStatusCode bs) {
            LOGGER.log(Level.INFO, "Exception in create Technician", bs);
            responseJSON.put("STATUS", "FAILURE");
            responseJSON.put("MESSAGE", bs.getDisplayText());
            responseJSON.put("ERROR_CODE", "HDT007");
        } catch (Exception ex) {
            // The maximum-technician case compares against the resource bundle's text. The role,
            // tenant and invalid-UPN cases compare against the raw keys that the code above
            // throws.
            String errorCode = "HDT003";
            if (HDTAuthHandler.getDefaultADSResourceBundle().getString("o365.license.count_exceeded.maximum_technician").equals(ex.getMessage())) {
                errorCode = "HDT006";
            } else if ("o365.delegation.hdt_config.role_not_available".equals(ex.getMessage())) {
                errorCode = ROLE_NOT_AVAILABLE;
            } else if ("o365.delegation.hdt_config.tenant_disabled".equals(ex.getMessage())) {
                errorCode = TENANT_DISABLED;
            } else if ("00000008".equals(ex.getMessage())) {
                errorCode = "HDTOO2";
            } else if ("o365.admin.technicians.invalid_upn".equalsIgnoreCase(ex.getMessage())) {
                responseJSON.put("MESSAGE", HDTAuthHandler.getDefaultADSResourceBundle().getString("o365.admin.technicians.invalid_upn"));
                errorCode = "HDT007";
            }
            responseJSON.put("STATUS", "FAILURE");
            responseJSON.put("ERROR_CODE", errorCode);
            LOGGER.log(Level.INFO, "Exception in create Technician", ex);
        }
        // Reached only when no early return has already written the response.
        response.getWriter().write(responseJSON.toString());
    }

    /**
     * Under the license check, a requester holding only the limited role cannot delete a
     * technician who has other roles. Those users are removed and reported with user_not_auth. An
     * empty array is passed as the not-found list, so unknown users are not reported by this
     * handler.
     */
    public void deleteTechnician(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException {
        JSONObject responseJSON = new JSONObject();
        JSONArray statusData = new JSONArray();
        responseJSON.put("STATUS", "SUCCESS");
        try {
            boolean isLimitedTechnician = this.isCentralisedLimitedTechnician(RoleHandler.getUserRoles(getCurrentUserIdFromRequest(request)));
            JSONObject userDetails = getUserDetails(request);
            JSONArray userArray = userDetails.getJSONArray("userDetailsArray");
            JSONArray errorArray = new JSONArray();
            if (LicenseManager.isLog360License()) {
                // The loop runs backwards so that remove(i) shifts only entries already visited.
                // Removing index 3 of 5 leaves indices 0 to 2 still waiting to be checked.
                for (int i = userArray.length() - 1; i >= 0; i--) {
                    Long userId = userArray.getJSONObject(i).getLong("LOGIN_ID");
                    String userName = userArray.getJSONObject(i).optString("LOGIN_NAME", null), domainName = userArray.getJSONObject(i).optString("DOMAIN_NAME", null), errorMsg = null;
                    // errorMsg is set only when the requester is limited, so a requester who is
                    // not limited keeps every user in the array.
                    if(!this.isCentralisedLimitedTechnician(RoleHandler.getUserRoles(userId))) {
                        if(isLimitedTechnician) {
                            errorMsg = "o365.delegation.hdt_config.user_not_auth";
                        }
                        if(errorMsg != null) {
                            userArray.remove(i);
                            generateManageActionsError(errorArray, errorMsg, userName, domainName);
                        }
                    }
                }
            }
            JSONObject technicianDetails = new JSONObject();
            technicianDetails.put("TECHNICIAN_DETAILS", userArray);
            technicianDetails.put("ACTION", "delete");
            technicianDetails.put("IS_CENTRALISED_REQUEST", true);
            technicianDetails.put("TECHNICIAN_NAME", getUserName(request));

            this.manageActions(responseJSON, statusData, errorArray, technicianDetails, userArray, new JSONArray());
        } catch (BaseStatusCode bs) {
            LOGGER.log(Level.INFO, "Exception in delete Technician", bs);
            // The catch replaces the whole response object, discarding any partial MESSAGE groups.
            responseJSON = new JSONObject();
            responseJSON.put("STATUS", "FAILURE");
            responseJSON.put("MESSAGE", bs.getDisplayText());
            responseJSON.put("ERROR_CODE", "HDT007");
        } catch (Exception ex) {
            responseJSON = new JSONObject();
            responseJSON.put("STATUS", "FAILURE");
            responseJSON.put("ERROR_CODE", "HDT003");
            LOGGER.log(Level.INFO, "Exception in delete Technician", ex);
        }
        response.getWriter().write(responseJSON.toString());

    }

    /**
     * Builds an error in the same NAME, MESSAGE and DOMAIN_NAME shape that setResponseErrorMessage
     * reads, so pre-check errors and handler errors are reported alike. DOMAIN_NAME is added only
     * when non-null.
     */
    private void generateManageActionsError(JSONArray errorArray, String message, String userName, String domainName) {
        JSONObject error = new JSONObject();
        error.put("MESSAGE", message);
        error.put("NAME", userName);
        if(domainName != null) {
            error.put("DOMAIN_NAME", domainName);
        }
        errorArray.put(error);
    }

    /**
     * An action parameter equal to "enable" sets ACTION to ACTIVE, and any other value sets
     * DISABLED. A missing action parameter throws, and the generic catch turns that into HDT003.
     */
    public void enableDisableTechnician(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException {
        JSONObject responseJSON = new JSONObject();
        JSONArray statusData = new JSONArray();
        responseJSON.put("STATUS", "SUCCESS");
        JSONArray errorArray = new JSONArray();
        try {
            JSONObject technicianDetails = new JSONObject();
            JSONObject userDetails = getUserDetails(request);
            JSONArray userArray = userDetails.getJSONArray("userDetailsArray"), usersNotFound = userDetails.getJSONArray("usersNotFound");
            boolean isLimitedTechnician = this.isCentralisedLimitedTechnician(RoleHandler.getUserRoles(getCurrentUserIdFromRequest(request))), isEnableRequest = request.getParameter("action").equals("enable");
            if(isEnableRequest) {
                technicianDetails.put("ACTION", "ACTIVE");
            } else {
                technicianDetails.put("ACTION", "DISABLED");
            }
            if(LicenseManager.isLog360License()) {
                // The loop runs backwards for the same index-shift reason as in deleteTechnician.
                // A try block wraps each user so one user's failure is recorded and the loop goes
                // on.
                for (int i = userArray.length() - 1; i >= 0; i--) {
                    Long userId = userArray.getJSONObject(i).getLong("LOGIN_ID");
                    String userName = userArray.getJSONObject(i).optString("LOGIN_NAME", null), domainName = userArray.getJSONObject(i).optString("DOMAIN_NAME", null), errorMsg = null;
                    try {
                        // For a target who is not limited, a limited requester gets user_not_auth.
                        // A requester who is not limited gets role_not_available only when
                        // enabling, so disabling such a user is allowed.
                        if (!this.isCentralisedLimitedTechnician(RoleHandler.getUserRoles(userId))) {
                            if (isLimitedTechnician) {
                                errorMsg = "o365.delegation.hdt_config.user_not_auth";
                            } else if (isEnableRequest) {
                                errorMsg = "o365.delegation.hdt_config.role_not_available";
                            }
                        }
                        // Only enabling checks tenants. When getDelegatedAccounts returns null,
                        // every account in the accounts cache is checked instead. Any disabled
                        // tenant sets tenant_disabled, and later tenants only set the same message
                        // again.
                        if(isEnableRequest && errorMsg == null) {
                            JSONArray delegatedTenants = TechnicianUserHandler.getDelegatedAccounts(userId);
                            if (delegatedTenants == null) {
                                delegatedTenants = new JSONArray();
                                for (JSONObject accountDetails : Office365Handler.getAccountsCache().values()) {
                                    delegatedTenants.put(accountDetails.getString("O365_ACCOUNT"));
                                }
                            }
                            for (int index = 0; index < delegatedTenants.length(); index++) {
                                if (this.isDisabledTenant(delegatedTenants.optString(index))) {
                                    errorMsg = "o365.delegation.hdt_config.tenant_disabled";
                                }
                            }
                        }
                        // The user is removed and the exception thrown so the catch records the
                        // error. An exception from the lookups above also lands in the catch and
                        // is reported, but that user stays in userArray.
                        if(errorMsg != null) {
                            userArray.remove(i);
                            throw new Exception(errorMsg);
                        }
                    } catch (Exception e) {
                        generateManageActionsError(errorArray, e.getMessage(), userName, domainName);
                    }
                }
            }
            // These keys are added after filtering, so only the users that passed the checks are
            // sent on.
            technicianDetails.put("IS_CENTRALISED_REQUEST", true);
            technicianDetails.put("TECHNICIAN_NAME", getUserName(request));
            technicianDetails.put("TECHNICIAN_DETAILS", userArray);

            // Unlike deleteTechnician, the real not-found list is passed, so unknown users are
            // reported with user_not_found.
            this.manageActions(responseJSON, statusData, errorArray, technicianDetails, userArray, usersNotFound);
        } catch (BaseStatusCode bs) {
            LOGGER.log(Level.INFO, "Exception in delete Technician", bs);
            responseJSON = new JSONObject();
            responseJSON.put("STATUS", "FAILURE");
            responseJSON.put("MESSAGE", bs.getDisplayText());
            responseJSON.put("ERROR_CODE", "HDT007");
        } catch (Exception ex) {
            responseJSON = new JSONObject();
            responseJSON.put("STATUS", "FAILURE");
            responseJSON.put("ERROR_CODE", "HDT003");
            LOGGER.log(Level.INFO, "Exception in delete Technician", ex);
        }
        response.getWriter().write(responseJSON.toString());
    }

    /**
     * Handler errors are appended after any pre-check errors already in errorArray, and not-found
     * errors are appended after those. With an empty errorArray, setResponseErrorMessage adds
     * nothing, so STATUS stays SUCCESS and no MESSAGE key is written.
     */
    private void manageActions(JSONObject responseJSON, JSONArray statusData, JSONArray errorArray, JSONObject technicianDetails, JSONArray userArray, JSONArray usersNotFound) throws Exception {
        // The handler is skipped when filtering removed every user.
        if (!userArray.isEmpty()) {
            JSONArray error = TechnicianUserHandler.manageActions(technicianDetails);
            for (int i = 0; i < error.length(); i++) {
                errorArray.put(error.get(i));
            }
        }
        if (!usersNotFound.isEmpty()) {
            for (int i = 0; i < usersNotFound.length(); i++) {
                JSONObject user = usersNotFound.getJSONObject(i);
                generateManageActionsError(errorArray, "o365.delegation.hdt_config.user_not_found", user.optString("USER_NAME"), user.optString("DOMAIN_NAME", null));
            }
        }
        // A null requestUserMap makes each NAME be used as given, and DOMAIN_NAME on each error
        // supplies its group.
        setResponseErrorMessage(null, null, statusData, errorArray, responseJSON);
    }

    /**
     * If any requested user has no login, the whole request is handed to createTechnician, which
     * writes the response itself. This method then returns without writing again.
     */
    public void modifyTechnician(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException {

        JSONObject responseJSON = new JSONObject();
        JSONArray statusData = new JSONArray();
        responseJSON.put("STATUS", "SUCCESS");
        try {
            JSONObject userDetailsJSON = getUserDetails(request);
            if (!userDetailsJSON.getJSONArray("usersNotFound").isEmpty()) {
                createTechnician(request, response);
                return;
            }

            JSONArray userDetails = userDetailsJSON.getJSONArray("userDetailsArray");
            Object userIdArray = userDetailsJSON.get("userIdArray");
            List<String> tableList = new ArrayList<>();
            tableList.add("AaaUser");
            tableList.add("AaaLogin");
            tableList.add("O365DelegatedVTenants");
            // One query loads AaaUser, AaaLogin and O365DelegatedVTenants rows for all found user
            // ids. getDelegationJSON reads virtual tenant rows from this shared DataObject.
            Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userIdArray, 8);
            DataObject delegaiondataObject = CommonUtil.getPersistence().get(tableList, criteria);
            boolean isLimitedUser = this.isCentralisedLimitedTechnician(RoleHandler.getUserRoles(getCurrentUserIdFromRequest(request)));
            for (int i = 0; i < userDetails.length(); i++) {
                String domainName = userDetails.getJSONObject(i).getString("DOMAIN_NAME");
                // The domain here comes from the AaaLogin row. A PRODUCT_AUTHENTICATION domain
                // ends the request with HDT003, and users updated before it stay updated.
                if (domainName.equalsIgnoreCase("PRODUCT_AUTHENTICATION")) {
                    responseJSON.put("STATUS", "FAILURE");
                    responseJSON.put("ERROR_CODE", "HDT003");
                    response.getWriter().write(responseJSON.toString());

                    return;
                }
                // Delegation rows are rebuilt from the same delegations parameter for every user,
                // so each user gets the same rows.
                JSONArray delegatedRows = getDelegationJSON(request, delegaiondataObject);

                JSONObject technicianDetails = new JSONObject();
                technicianDetails.put("OVERWRITE_EXISTING", true);
                technicianDetails.put("IMPERSONATE_ADMIN", true);
                technicianDetails.put("USER_ID", userDetails.getJSONObject(i).get("LOGIN_ID"));
                // USER_NAME joins the login name and the stored domain name, for example
                // "jdoe@CORP".
                technicianDetails.put("USER_NAME", userDetails.getJSONObject(i).getString("LOGIN_NAME") + "@" + domainName);
                technicianDetails.put("DELEGATED_TENANTS", delegatedRows);
                technicianDetails.put("IS_CENTRALISED_REQUEST", true);
                technicianDetails.put("MODIFIED_BY", getUserName(request));
                // Errors are caught per user and recorded under that user's name, so the loop
                // continues with the next user.
                try {
                    if (LicenseManager.isLog360License()) {
                        // A limited requester may modify only technicians whose single role is
                        // "Operator Extended".
                        if (isLimitedUser && !this.isCentralisedLimitedTechnician(RoleHandler.getUserRoles((Long) userDetails.getJSONObject(i).get("LOGIN_ID")))) {
                            throw new Exception("o365.delegation.hdt_config.user_not_auth");
                        }
                        // Each row is checked for a disabled tenant first and then for its role.
                        // Any row whose role is not "Operator Extended" fails the user with
                        // role_not_available.
                        for (int index = 0; index < delegatedRows.length(); index++) {
                            if (this.isDisabledTenant(delegatedRows.getJSONObject(index).getString("ACCOUNT_NAME"))) {
                                throw new Exception("o365.delegation.hdt_config.tenant_disabled");
                            }
                            if (!this.isCentralisedLimitedRoleName(delegatedRows.getJSONObject(index).getString("ROLE_NAME"))) {
                                throw new Exception("o365.delegation.hdt_config.role_not_available");
                            }
                        }
                    }
                    TechnicianUserHandler.updateTechnician(technicianDetails, HDTAuthHandler.getDefaultADSResourceBundle(getCurrentUserIdFromRequest(request)));
                } catch (Exception ex) {
                    // The stored domain name is mapped back through domainNameMap using its
                    // lowercase form. This works because getUserDetails recorded the mapping when
                    // it resolved the request's domains.
                    setResponseErrorMessage(userDetails.getJSONObject(i).getString("LOGIN_NAME"), getRequestDomainName(userDetails.getJSONObject(i).getString("DOMAIN_NAME")), statusData, ex.getMessage(), responseJSON);
                }
            }

        } catch (BaseStatusCode bs) {
            LOGGER.log(Level.INFO, "Exception in create Technician", bs);
            responseJSON.put("STATUS", "FAILURE");
            responseJSON.put("MESSAGE", bs.getDisplayText());
            responseJSON.put("ERROR_CODE", "HDT007");
        } catch (Exception ex) {
            // The generic failure here is HDT007, whereas the other handlers use HDT003.
            responseJSON.put("STATUS", "FAILURE");
            responseJSON.put("ERROR_CODE", "HDT007");
            LOGGER.log(Level.INFO, "Exception in create Technician", ex);
        }
        response.getWriter().write(responseJSON.toString());

    }

    /**
     * Produces flat rows {ACCOUNT_NAME, ROLE_ID, ROLE_NAME, vTENANT_ID}. ADSRoles is queried once
     * per tenant for just that tenant's role names, and each name is then matched in memory.
     */
    private JSONArray getDelegationJSON(HttpServletRequest request, DataObject delegaiondataObject) throws DataAccessException {
        JSONArray delegationRows = new JSONArray();
        JSONObject delegationData = new JSONObject(request.getParameter("delegations"));
        JSONArray delegationDataArray = delegationData.getJSONArray("Tenant");
        for (int i = 0; i < delegationDataArray.length(); i++) {
            JSONObject jsonObject = delegationDataArray.getJSONObject(i);
            String delegatedTenant = jsonObject.getString("name");
            JSONArray delegatedroles = jsonObject.getJSONArray("delegatedRoleNames");
            DataObject dataObject = CommonUtil.getPersistence().get("ADSRoles", new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), JSONUtil.toArray(delegatedroles), 8));
            for (int j = 0; j < delegatedroles.length(); j++) {
                JSONObject delegationRow = new JSONObject();
                delegationRow.put("ACCOUNT_NAME", delegatedTenant);
                String roleName = delegatedroles.getString(j);
                Criteria roleCriteria = new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), roleName, 0);
                String roleId = dataObject.getRow("ADSRoles", roleCriteria).get("ROLE_ID").toString();
                delegationRow.put("ROLE_ID", roleId);
                delegationRow.put("ROLE_NAME", roleName);
                JSONArray vTenantArray = new JSONArray();
                // Virtual tenant rows are matched on both role id and tenant name within the
                // preloaded DataObject, with no further query.
                Criteria delegationCriteria = new Criteria(Column.getColumn("O365DelegatedVTenants", "ROLE_ID"), roleId, 0);
                delegationCriteria = delegationCriteria.and(new Criteria(Column.getColumn("O365DelegatedVTenants", "DELEGATED_TENANT"), delegatedTenant, 0));
                Iterator iterator = delegaiondataObject.getRows("O365DelegatedVTenants", delegationCriteria);
                // The default virtual tenant is used only when nothing matched. A tenant T with
                // role R and no stored rows gives vTENANT_ID [default]; with stored rows v1 and v2
                // it gives [v1, v2].
                if (!iterator.hasNext()) {
                    vTenantArray.put(VirtualTenantsHandler.getDefaultVTenantId());
                }
                while (iterator.hasNext()) {
                    vTenantArray.put(((Row) iterator.next()).get("VIRTUAL_TENANT_ID"));
                }
                delegationRow.put("vTENANT_ID", vTenantArray);
                delegationRows.put(delegationRow);
            }
        }
        return delegationRows;
    }

    // return the user id of the requesting user, resolved from the request parameters.
    private Long getCurrentUserIdFromRequest(HttpServletRequest request) throws Exception {
        String userName = request.getParameter("userName");
        String domainName = request.getParameter("domainName");
        String domainFlatName = request.getParameter("domainFlatName");
        String isProductUser = request.getParameter("isProductUser");
        // A true isProductUser forces the product authentication domain, whatever domainFlatName
        // says. Otherwise domainFlatName is used when present and derived from domainName when
        // absent.
        if(Boolean.parseBoolean(isProductUser)) {
            domainFlatName = AuthConstants.O365_AUTHENTICATION;
        }
        if (domainFlatName == null) {
            domainFlatName = UserHandler.handleADDomainName(domainName);
        }
        if(!Boolean.parseBoolean(isProductUser)) {
            // AD users are found by the sAMAccountNameMapping property, whose value joins name and
            // domain with an underscore, so "jdoe" in "CORP" looks up "jdoe_CORP".
            return UserHandler.getUserIdByProperty("sAMAccountNameMapping", userName + "_" + domainFlatName);
        } else {
            // Product users are found directly in AaaLogin by login name and domain. The first
            // matching row's USER_ID is returned.
            Criteria c = new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, 0, false);
            c = c.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainFlatName, 0, false));
            DataObject aaaLoginDO = CommonUtil.getPersistence().get("AaaLogin", c);
            return (Long) aaaLoginDO.getRow("AaaLogin").get("USER_ID");
        }
    }

    //method to look up the users named in the request and collect those that were not found
    private JSONObject getUserDetails(HttpServletRequest request) throws Exception {
        // This expects the same userDetails structure as createTechnician: an array of
        // {domainName, userList} entries.
        JSONArray userDetails = new JSONArray(request.getParameter("userDetails"));
        JSONArray usersInReq = new JSONArray();
        Criteria criteria = null;
        for(int i = 0; i < userDetails.length(); i++) {
            JSONObject domainJSON = userDetails.getJSONObject(i);
            String domainName = domainJSON.optString("domainName");
            // Resolving the domain here also records its mapping, which later error reporting
            // relies on.
            domainName = getTechnicianDomainName(domainName);
            JSONArray userList = domainJSON.optJSONArray("userList");
             Long[] userArray = new Long[userList.length()];
            for(int k = 0; k < userList.length(); k++) {
                JSONObject userData = new JSONObject();
                String userName = userList.getString(k);
                // Each user's id is looked up the same way AD requesters are. The per-domain
                // criteria on AaaLogin are OR-ed together so one query covers all domains.
                Long userId = UserHandler.getUserIdByProperty("sAMAccountNameMapping", userName + "_" + domainName);
                userData.put("USER_NAME", userName);
                userData.put("DOMAIN_NAME", domainName);
                usersInReq.put(userData);
                userArray[k] = userId;
            }
            Criteria userCriteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userArray, 8, false);
            criteria = criteria == null ? userCriteria : criteria.or(userCriteria);
        }
        DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", criteria);
        Iterator iterator = dataObject.getRows("AaaLogin");
        // The array is sized to the row count. Math.max keeps a negative size from making the
        // array constructor throw.
        Long[] userIdArray = new Long[Math.max(dataObject.size("AaaLogin"), 0)];
        int pos = 0;
        JSONArray userDetailsArray = new JSONArray();
        while (iterator.hasNext()) {
            JSONObject userJSON = new JSONObject();
            Row row = (Row) iterator.next();
            userJSON.put("LOGIN_ID", row.get("USER_ID"));
            userIdArray[pos++] = (Long) row.get("USER_ID");
            userJSON.put("LOGIN_NAME", row.get("NAME"));
            userJSON.put("DOMAIN_NAME", row.get("DOMAINNAME"));
            userDetailsArray.put(userJSON);
        }
        // Not-found detection runs only when fewer logins came back than were requested. It then
        // removes every requested entry whose USER_NAME exactly equals a found LOGIN_NAME,
        // whatever the domain. For a request of [a, b, c] where a and c are found, usersNotFound
        // ends as [b].
        if(usersInReq.length() > userDetailsArray.length()) {
            for(int index = 0; index < userDetailsArray.length(); index++) {
                String userName = userDetailsArray.getJSONObject(index).getString("LOGIN_NAME");
                // The loop runs backwards so removals do not skip entries. Every duplicate of a
                // found name is removed.
                for(int innerIndex = usersInReq.length() - 1; innerIndex >= 0; innerIndex--) {
                    if(usersInReq.getJSONObject(innerIndex).getString("USER_NAME").equals(userName)) {
                        usersInReq.remove(innerIndex);
                    }
                }
            }
        } else {
            usersInReq = new JSONArray();
        }
        JSONObject userDataDetails = new JSONObject();
        userDataDetails.put("userDetailsArray", userDetailsArray);
        // The Java array is stored as is. modifyTechnician reads it back with get and passes it
        // straight to a Criteria on AaaUser.USER_ID.
        userDataDetails.put("userIdArray", userIdArray);
        userDataDetails.put("usersNotFound", usersInReq);
        return userDataDetails;
    }

    /**
     * Stores lowercase resolved name to requested name, so a resolved "CORP" is stored under
     * "corp". A later request for the same resolved name replaces the stored value.
     */
    private String getTechnicianDomainName(String domainName) {
        String technicianDomain = UserHandler.handleADDomainName(domainName);

        synchronized (domainNameMap) {
            domainNameMap.put(technicianDomain.toLowerCase(), domainName);
        }
        return technicianDomain;
    }

    /**
     * Returns null when no request has recorded this domain.
     */
    private String getRequestDomainName(String technicianDomain) {
        synchronized (domainNameMap) {
            return (String) domainNameMap.get(technicianDomain.toLowerCase());
        }
    }

    /**
     * Product users are named by userName alone, and others as userName@flatName, for example
     * "jdoe@CORP". The flat name is derived from domainName when the request omits it.
     */
    private String getUserName(HttpServletRequest request) {
        String userName = request.getParameter("userName");
        String domainName = request.getParameter("domainName");
        String domainFlatName = request.getParameter("domainFlatName");
        String isProductUser = request.getParameter("isProductUser");
        if ("true".equalsIgnoreCase(isProductUser)) {
            return userName;
        }
        if (domainFlatName == null) {
            domainFlatName = UserHandler.handleADDomainName(domainName);
        }
        return userName + "@" + domainFlatName;
    }

    /**
     * Each error's NAME is translated through requestUserMap when one is given. Its keys are
     * lowercase logon names, so a NAME that does not match a key yields a null userName. Because
     * domainName is reassigned, an error without DOMAIN_NAME takes the domain of the error before
     * it, or the passed-in domain for the first error.
     */
    private void setResponseErrorMessage(HashMap requestUserMap, String domainName, JSONArray statusData, JSONArray errorArray, JSONObject responseJSON) throws JSONException {
        for (int k = 0; k < errorArray.length(); k++) {
            JSONObject status = errorArray.getJSONObject(k);
            String userName = requestUserMap != null ? (String)requestUserMap.get(status.optString("NAME")) : status.optString("NAME"), message = status.optString("MESSAGE");
            domainName = status.optString("DOMAIN_NAME", domainName);
            setResponseErrorMessage(userName, getRequestDomainName(domainName), statusData, message, responseJSON);
        }
    }
    /**
     * Groups messages by domain. Two errors for the same domain land in one {domainName,
     * MESSAGE:[...]} group, and a new domain appends a new group.
     */
    private void setResponseErrorMessage(String userName, String domainName, JSONArray statusData, String message, JSONObject responseJSON) throws JSONException {
        JSONArray statusArray = new JSONArray();
        // A null result means no group exists yet for this domain, and the branch below creates
        // one.
        JSONObject domainJSON = JSONUtil.getJSONObject(statusData, "domainName", domainName);
        if (domainJSON == null) {   //No status for same domain is added
            domainJSON = new JSONObject();
            domainJSON.put("domainName", domainName);
            domainJSON.put("MESSAGE", statusArray);
            statusData.put(domainJSON);
        } else {
            statusArray = domainJSON.optJSONArray("MESSAGE");
        }
        JSONObject statusJSON = new JSONObject();
        responseJSON.put("STATUS", "FAILURE");
        statusJSON.put("MESSAGE", message);
        // License, AD-user-not-found and duplicate cases compare against localized bundle text,
        // while the others compare raw keys. A message matching none of them gets no ERROR_CODE.
        if (message.equals(HDTAuthHandler.getDefaultADSResourceBundle().getString("o365.delegation.hdt_config.purchase_to_add"))
                || message.equals(HDTAuthHandler.getDefaultADSResourceBundle().getString("o365.license.count_exceeded.maximum_technician"))) {
            statusJSON.put("ERROR_CODE", "HDT006");
        } else if (message.equals(HDTAuthHandler.getDefaultADSResourceBundle().getString("o365.delegation.hdt_config.ad_user_not_found"))) {
            statusJSON.put("ERROR_CODE", "HDT008");
        } else if (message.equals("o365.delegation.hdt_config.tenant_disabled")) {
            statusJSON.put("ERROR_CODE", TENANT_DISABLED);
        } else if (message.equals("o365.delegation.hdt_config.role_not_available")) {
            statusJSON.put("ERROR_CODE", ROLE_NOT_AVAILABLE);
        } else if (message.equals("o365.delegation.hdt_config.user_not_auth") || message.equals("00000008")) {
            statusJSON.put("ERROR_CODE", "HDTOO2");
        } else if (message.equals("o365.delegation.hdt_config.user_not_found")) {
            statusJSON.put("ERROR_CODE", USER_NOT_FOUND);
        } else if (message.equals(HDTAuthHandler.getDefaultADSResourceBundle().getString("o365.delegation.hdt_config.duplicate_entry"))) {
            statusJSON.put("ERROR_CODE", "HDT001");
        }
        statusJSON.put("userName", userName);
        statusArray.put(statusJSON);
        // The shared statusData array is put on every call, so the response always carries every
        // group added so far.
        responseJSON.put("MESSAGE", statusData);
    }

    public static boolean isCentralisedLimitedRoleName(String roleName) {
        // The match is exact and case-sensitive.
        return roleName.equals("Operator Extended");
    }

    public static boolean isCentralisedLimitedTechnician(JSONArray rolesArray) {
        // True only for exactly one role that is the limited role; an empty array or two roles
        // gives false.
        return rolesArray.length() == 1 && isCentralisedLimitedRoleName(rolesArray.getString(0));
    }

    /**
     * Needs both the license check and the single limited role.
     */
    public static boolean isLimitedRoleTechnicianAuthorized(JSONArray rolesArray) {
        return LicenseManager.isLog360License() && isCentralisedLimitedTechnician(rolesArray);
    }

        private static boolean isDisabledTenant(String tenantName) {
        // The tenant name is resolved to its account id and then to its cached details. A tenant
        // counts as disabled when that account is not managed.
        JSONObject accountDetails = Office365Handler.getAccountsCache(Office365Handler.getAccountId(tenantName));
        return !Office365Handler.isManagedTenant(accountDetails.getLong("O365_ACCOUNT_ID"));
    }
}
