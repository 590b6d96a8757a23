/*
 * Answers role and admin questions for the Office 365 server's logins by querying the persistence
 * layer over the login, role, action, report and delegation tables. The built-in "admin" login's
 * user id is looked up once when the class loads and cached in DEFAULT_ADMIN; the admin checks
 * compare against that cache and fall back to a query when it is empty. The default admin password
 * is cached in a static field after its first computation, which may probe the cloud instance
 * metadata address. Every method catches and logs its own exceptions and returns false, null or an
 * empty array, apart from canChangePassword and the two user-id getters.
 */
package com.calvodex.o365.server.authentication.account;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTRoleHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoleHandler {

    private static Logger out = Logger.getLogger("O365Logger");

    /**
     * Role name matched against ADSRoles.ROLE_NAME to decide super admin status.
     */
    public static final String SUPER_ADMIN = "Super Admin";
   
    /**
     * Cached result of getAdminDefaultPassword; null until its first call.
     */
    private static String admin_default_password=null;
    /**
     * User id of the built-in "admin" login, filled by the static block below, or null if that
     * lookup threw.
     */
    static Long DEFAULT_ADMIN;

    public static final String CUSTOM_ROLE = "Operator Extended";

    static {
    	DEFAULT_ADMIN = null;
        // A failed lookup is only logged, so class loading still succeeds and isDefaultAdmin falls
        // back to its own query.
        try {
        	DEFAULT_ADMIN = getDefaultAdminUserId();
        } catch (Exception e) {
        	out.log(Level.INFO,e.getMessage(), e);
        }
    }

    public static Boolean isDefaultAdmin(Long userId) {
		try {
			// Fast path through the cached id; a null userId throws here, is caught below and
			// yields false.
			if(DEFAULT_ADMIN != null) {
				return userId.equals(DEFAULT_ADMIN);
			}

			// The login must match the user id, the name "admin" and the O365 authentication
			// domain all at once.
			Criteria c = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("AaaLogin", "NAME"), "admin", QueryConstants.EQUAL))
					.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), AuthConstants.O365_AUTHENTICATION,
							QueryConstants.EQUAL));
			DataObject dO = CommonUtil.getPersistence().get("AaaLogin", c);
			return !dO.isEmpty();
		} catch (Exception ex) {
			out.log(Level.INFO,ex.getMessage(), ex);
		}
		return false;
	}

	public static Boolean isSuperAdmin(Long userId) {
		try {
			// The built-in admin counts as a super admin without holding any role row.
			if (RoleHandler.isDefaultAdmin(userId)) {
				return true;
			}
			// The inner join keeps only delegation rows whose role is named "Super Admin", so any
			// such row for the user grants the status.
			Criteria c = new Criteria(Column.getColumn("O365DelegatedVTenants", "USER_ID"), userId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), SUPER_ADMIN, QueryConstants.EQUAL));
			SelectQuery query = new SelectQueryImpl(Table.getTable("O365DelegatedVTenants"));
			query.addJoin(new Join("O365DelegatedVTenants", "ADSRoles", new String[] { "ROLE_ID" },
					new String[] { "ROLE_ID" }, Join.INNER_JOIN));
			query.setCriteria(c);

			query.addSelectColumn(Column.getColumn(null, "*"));

			DataObject dO = CommonUtil.getPersistence().get(query);
			return !dO.isEmpty();
		} catch (Exception ex) {
			out.log(Level.INFO,ex.getMessage(), ex);
		}
		return false;
	}
	
	/**
	 * Unlike the one-argument form, this skips the built-in admin shortcut and also requires the
	 * delegation to belong to the given account.
	 */
	public static Boolean isSuperAdmin(Long userId,Long accountId) {
		try {
			Criteria c = new Criteria(Column.getColumn("O365DelegatedVTenants", "USER_ID"), userId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), SUPER_ADMIN, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
			SelectQuery query = new SelectQueryImpl(Table.getTable("O365DelegatedVTenants"));
			query.addJoin(new Join("O365DelegatedVTenants", "ADSRoles", new String[] { "ROLE_ID" },
					new String[] { "ROLE_ID" }, Join.INNER_JOIN));
			// The delegation's DOMAIN_NAME is matched to the account configuration's O365_ACCOUNT
			// so that the O365_ACCOUNT_ID criterion can filter by account.
			query.addJoin(new Join("O365DelegatedVTenants", "O365AccountConfiguration", new String[] { "DOMAIN_NAME" },
					new String[] { "O365_ACCOUNT" }, Join.LEFT_JOIN));
			query.setCriteria(c);

			query.addSelectColumn(Column.getColumn(null, "*"));

			DataObject dO = CommonUtil.getPersistence().get(query);
			return !dO.isEmpty();
		} catch (Exception ex) {
			out.log(Level.INFO,ex.getMessage(), ex);
		}
		return false;
	}
    
    public static Long getDefaultAdminUserId() throws DataAccessException {
    	// Returns the cached id when present; otherwise it queries again on every call, which is
    	// also how the static block fills the cache.
    	if(DEFAULT_ADMIN == null) {
    		return AuthUtil.getUserId("admin", AuthConstants.O365_AUTHENTICATION);
    	}
    	return DEFAULT_ADMIN;
    }
    
    /**
     * Prefers the logged-in user's id and falls back to the built-in admin when no credential is
     * bound.
     */
    public static Long getDefaultOrCurrentUserId() throws DataAccessException {
    	if(AuthUtil.getUserCredential() != null) {
    		return AuthUtil.getUserCredential().getUserId();
    	}
    	
    	if(DEFAULT_ADMIN == null) {
    		return AuthUtil.getUserId("admin", AuthConstants.O365_AUTHENTICATION);
    	}
    	return DEFAULT_ADMIN;
    }
    
    /**
     * Returns true when the admin's stored password hash differs from the default password hashed
     * with the same stored salt and algorithm. Any failure, such as a missing password row, is
     * logged and reported as unchanged.
     */
    public static Boolean isAdminPwdChanged() {
    		try {
    			DataObject accountDO = AuthDBUtil.getAccountPasswordDO("admin", "System", AuthConstants.O365_AUTHENTICATION);
            	Row passRow = accountDO.getFirstRow("currentPass");
            	String salt = (String) passRow.get("SALT");
            	String algorithm = (String) passRow.get("ALGORITHM");
            	String password = (String) passRow.get("PASSWORD");
            	
            	String adminDefaultPwd = getAdminDefaultPassword();
            	// Hashing with the stored salt and algorithm makes the result directly comparable
            	// with the stored PASSWORD value.
            	String adminPassword = AuthUtil.getEncryptedPassword(adminDefaultPwd, salt, algorithm);
            	
            	if(!password.equals(adminPassword)) {
            		return true;
            	} else {
            		return false;
            	}
    		} catch (Exception ex) {
            	out.log(Level.INFO,ex.getMessage(), ex);
            }
    		return false;
    }
    
    /**
     * On the first call the value becomes "admin", and it is then replaced by the instance id if
     * the metadata lookup succeeds. Later calls return the cached value without probing again.
     */
    public static String getAdminDefaultPassword() {
    	if(admin_default_password == null) {
    		admin_default_password="admin";
    	}else {
    		return admin_default_password;
    	}

    	 String isAWSImage = CommonUtil.getProductParamValue(CommonUtil.getProductId(), "IS_AWS_IMAGE");
         // A missing IS_AWS_IMAGE parameter is treated like "true", so the probe runs until the
         // parameter is saved as "false".
         if(isAWSImage == null || isAWSImage.equalsIgnoreCase("true")) {
             //checking for AWS Image
             //connecting to AWS Magic IP
             String product_id = CommonUtil.getProductId().toString();
             try {
                 String line, EC2Id = null;
            URL EC2MetaData = new URL("http://169.254.169.254/latest/meta-data/instance-id");
            URLConnection EC2MD = EC2MetaData.openConnection();
                         try (BufferedReader in = new BufferedReader(new InputStreamReader(EC2MD.getInputStream()))) {
            // Only the last line read is kept as the instance id.
            while ((line = in.readLine()) != null)
            {
              EC2Id = line;
            }
            admin_default_password = EC2Id;
            }
            // Saving the outcome as a product parameter lets later checks skip the probe once the
            // result is "false".
            CommonUtil.setProductParamValue(product_id , "IS_AWS_IMAGE", "true");
            out.log(Level.INFO,"Connected to AWS Magic IP.This is an AWS Instance.");
             } catch(Exception e) {
                 // Any connection or read failure marks the product as not running on AWS and
                 // leaves the password as "admin".
                 CommonUtil.setProductParamValue(product_id , "IS_AWS_IMAGE", "false");
                 out.log(Level.INFO,"Unable to connect to AWS Magic IP.This is not an AWS Instance.");
             }
         }
    	return admin_default_password;
    }
    

    /*
     * *****************************DASHBOARD RELATED UTIL*******************************
     */

    public static JSONArray getRoles() {
        // Stays null, not empty, when the table has no rows or the query fails.
        JSONArray roles = null;
        try {
            DataObject dbObj = CommonUtil.getPersistence().get("ADSRoles", (Criteria) null);
            if (!dbObj.isEmpty()) {
                roles = new JSONArray();
                Iterator iter = dbObj.getRows("ADSRoles");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    JSONObject roleDetails = new JSONObject();
                    roleDetails.put("ROLE_ID", (Long) row.get("ROLE_ID"));
                    roleDetails.put("ROLE_NAME", (String) row.get("ROLE_NAME"));
                    // The id and name are repeated under SERVER_VALUE and CLIENT_VALUE. For
                    // example, row (3, "Operator") gives
                    // {"ROLE_ID":3,"ROLE_NAME":"Operator","SERVER_VALUE":3,"CLIENT_VALUE":"Operator"}.
                    roleDetails.put("SERVER_VALUE", (Long) row.get("ROLE_ID"));
                    roleDetails.put("CLIENT_VALUE", (String) row.get("ROLE_NAME"));
                    roles.put(roleDetails);
                }
            }
        } catch (Exception ex) {
            out.log(Level.INFO,ex.getMessage(), ex);
        }
        return roles;
    }

    /**
     * Returns the names of the roles tied to the user's delegation rows, or null when there are
     * none or the query fails.
     */
    public static JSONArray getUserRoles(Long userId) {
        JSONArray roles = null;
        try {
            List<String> tableList = new ArrayList();
            tableList.add("ADSRoles");
            tableList.add("O365DelegatedVTenants");
            Criteria crit = new Criteria(Column.getColumn("O365DelegatedVTenants", "USER_ID"), userId,
                    QueryConstants.EQUAL);
            // Both tables are fetched together under a criterion on the delegation table's
            // USER_ID, and role names are then read from the ADSRoles rows of the result.
            DataObject dbObj = CommonUtil.getPersistence().get(tableList, crit);
            if (!dbObj.isEmpty()) {
                roles = new JSONArray();
                Iterator iter = dbObj.getRows("ADSRoles");
                while (iter.hasNext()) {

                    Row row = (Row) iter.next();
                    roles.put((String) row.get("ROLE_NAME"));
                }
            }
        } catch (Exception ex) {
            out.log(Level.INFO,ex.getMessage(), ex);
        }
        return roles;
    }

    /**
     * Only logins in the O365 authentication domain, compared case-insensitively, may change their
     * password; domainName must not be null.
     */
    public static boolean canChangePassword(String domainName) {
        if (domainName.equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION)) {
            return true;
        }
        return false;
    }

    public static JSONArray getAssociatedUsers(Long roleId) {
        return RoleHandler.getAssociatedUsers(roleId, null);
    }
    
    /**
     * Lists the display names of logins delegated the given role, optionally narrowed to names
     * containing the given text. A null or empty name applies no filter.
     */
    public static JSONArray getAssociatedUsers(Long roleId, String name) {
    	DataSet dataSet = null;
        Connection connection = null;
        JSONArray userNames = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));

            Criteria criteria = new Criteria(Column.getColumn("O365DelegatedVTenants", "ROLE_ID"), roleId,
                    QueryConstants.EQUAL);
            if (name != null && !name.equals("")) {
                // The false flag makes the substring match ignore case.
                criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "NAME"), name, QueryConstants.CONTAINS, false));
            }
            query.addJoin(
                    new Join("AaaLogin", "O365DelegatedVTenants", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.INNER_JOIN));
            query.setCriteria(criteria);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            // The set removes duplicate names that arise when one login holds several delegation
            // rows for the role, so the output order is not fixed.
            HashSet<String> users = new HashSet<String>();
            
            while (dataSet.next()) {
                String domain = dataSet.getAsString("DOMAINNAME");
                if (domain.equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION)) {
                	users.add(dataSet.getAsString("NAME"));
                } else {
                	users.add (dataSet.getAsString("NAME") + "@" + domain);
                }
            }
            for(String user : users) {
            	userNames.put(user);
            }
        } catch(Exception e) {
        	out.log(Level.INFO, e.getMessage(), e);
		} 
        finally {
            // The connection and result set are released even when the query throws.
            DBUtil.safeClose(connection, dataSet);
        }
        return userNames;
        
    }
    
    /**
     * Builds the role's actions, ordered by ascending PRIORITY, into the hierarchy produced by
     * HDTRoleHandler. It returns an empty array on failure.
     */
    public static JSONArray getDelegatedActionIds(Long roleId) {
        JSONArray array = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSActions"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(
                    new Join("ADSActions", "ADSRoleVsActions", new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, Join.INNER_JOIN));
            query.addJoin(new Join("ADSRoleVsActions", "ADSRoles", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.INNER_JOIN));
            query.setCriteria(new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL));
            SortColumn sortCol = new SortColumn(Column.getColumn("ADSActions", "PRIORITY"), true);
            DataObject dObj = CommonUtil.getPersistence().get(query);
            // Rows are sorted in memory after fetching so that the hierarchy builder receives them
            // in priority order.
            dObj.sortRows("ADSActions", new SortColumn[] { sortCol });

            array = HDTRoleHandler.getActionsHierarchy(dObj, "ADSActions", null, 0,-1);
        } catch (Exception e) {
        	out.log(Level.INFO,e.getMessage(), e);
        }

        return array;
    }
    
    public static boolean hasLhsProperty(ArrayList lhsmenus, String menu) {    	    	    	
    	return lhsmenus.contains(menu);	     
	}
    

    /**
     * Default and super admins see every report; others need a delegated role that includes an
     * action mapped to the report.
     */
    public static boolean isDelegatedReport(Long userId, Long reportId,Long accountId) {
        if (RoleHandler.isDefaultAdmin(userId) || RoleHandler.isSuperAdmin(userId,accountId)) {
            return true;
        }
        
        Boolean allowed = false;
        try {
            // The join chain goes from report to action to role to the technician's delegated
            // role, and a single surviving row grants access.
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365ActionVsReports"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join("O365ActionVsReports", "ADSRoleVsActions", new String[] { "ACTION_ID" },
                    new String[] { "ACTION_ID" }, Join.INNER_JOIN));
            query.addJoin(new Join("ADSRoleVsActions", "ADSRoles", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" },
                    Join.INNER_JOIN));
            query.addJoin(new Join("ADSRoles", "ADSTechnicianDelegatedRoles", new String[] { "ROLE_ID" },
                    new String[] { "ROLE_ID" }, Join.INNER_JOIN));

            Criteria c = new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"), userId,
                    QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("O365ActionVsReports", "REPORT_ID"), reportId, QueryConstants.EQUAL));
            
            // With an account given, the delegation must be for that account or carry the
            // all-accounts domain marker; with null, any delegation of the user counts.
            if (accountId != null) {
				query.addJoin(new Join("ADSTechnicianDelegatedRoles", "O365AccountConfiguration",
						new String[] { "DOMAIN_NAME" }, new String[] { "O365_ACCOUNT" }, Join.LEFT_JOIN));
				Criteria accountCrit = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"),
						accountId, QueryConstants.EQUAL);
				
				accountCrit = accountCrit
						.or(new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "DOMAIN_NAME"), "o365.admin.technicians.delegated_object.all_accounts", QueryConstants.EQUAL));
				
				c = c.and(accountCrit);
			}
            
            query.setCriteria(c);

            DataObject dObj = CommonUtil.getPersistence().get(query);

            if (dObj.size("O365ActionVsReports") > 0) {
                allowed = true;
            }
        } catch (Exception e) {
        	out.log(Level.INFO,e.getMessage(), e);
        }
        return allowed;
    }
    
    /**
     * Returns one id per delegation row holding the role, so a user with several rows for it
     * appears more than once. Errors are logged and yield whatever was collected before the
     * failure.
     */
    public static ArrayList<Long> getAssociatedUserIds(Long roleId) throws Exception{
    	ArrayList<Long> loginIds = new ArrayList<>();
		try {
			Criteria c = new Criteria(Column.getColumn("O365DelegatedVTenants", "ROLE_ID"), roleId, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("O365DelegatedVTenants", c);
			if (!dObj.isEmpty()) {
				Iterator itr = dObj.getRows("O365DelegatedVTenants");
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					loginIds.add((Long) row.get("USER_ID"));
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO,e.getMessage(), e);
		}
		return loginIds;
	}
    
    
}
