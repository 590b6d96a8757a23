/*
 * Manages the tenant accounts stored in the O365AccountConfiguration table, along with the
 * credentials and PowerShell or REST sessions used to reach them. The add, update, refresh and
 * delete flows follow one order. They first validate the login through testConnection and
 * getAccountStatus, then write rows, and then clear the caches that depend on those rows. Two
 * static caches are shared by every call: credentialTable, keyed by account ID and then user ID,
 * and accountsCache, a lazily loaded map of account rows without passwords. The domain,
 * paged-object and audit-log helpers read or sync per-account rows and run commands through
 * PSNativeHandler.
 */
package com.calvodex.o365.server.admin;

import static com.calvodex.o365.server.powershell.O365SessionHandler.SessionType.EXCHANGE;
import static com.calvodex.o365.server.powershell.O365SessionHandler.SessionType.MSOL;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.delegation.TechnicianCredential;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.jobs.JobManager;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.monitoring.handler.MonitorHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIAuthentication;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365CredentialProvider.O365Credential;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionInfo;
import com.calvodex.o365.server.powershell.O365SessionHandler.Table.EntryConsumer;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.reports.listener.AbstractListener;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the caches below are shared by every caller in the process rather
 * than held per instance.
 */
public class Office365Handler {

		/**
		 * Fallback returned by getOptAzureEnvironment whenever no environment is given or it
		 * cannot be read. It has no entry in exchangeUris, so accounts in it keep the EXCHANGE_URI
		 * they were sent with.
		 */
		public static final String DEFAULT_AZURE_ENVIRONMENT="AzureCloud";
		private static final String O365_ACCOUNT_CONFIGURATION = "O365AccountConfiguration";
		private static final String O365_ACCOUNT_ID = "O365_ACCOUNT_ID";
		private static final String O365_ACCOUNT = "O365_ACCOUNT";
		private static final String ACCOUNT_NAME = "ACCOUNT_NAME";
		private static final String PASSWORD = "PASSWORD";
		private static final String AZURE_ENVIRONMENT = "AZURE_ENVIRONMENT";
		private static final String EXCHANGE_URI = "EXCHANGE_URI";
		private static final String IS_DEFAULT_ACCOUNT = "IS_DEFAULT_ACCOUNT";
		private static final String HOST_NAME = "HOST_NAME";
		private static final String USER_NAME = "USER_NAME";
		/**
		 * Exchange endpoint that getCredential and getURISettings use when an account's stored URI
		 * is absent, empty or the literal text null.
		 */
		private static final String DEFAULT_EXCHANGE_URI = "https://outlook.office365.com/powershell-liveid/";
		/**
		 * Monitor that guards the one-time build of envDetails. A dedicated object keeps that wait
		 * apart from the class lock held by getAccountsCache and by the cache resets.
		 */
		private static final Object ENV_DETAILS_LOCK = new Object();
		private static Logger logger = Logger.getLogger("O365Logger");
		/**
		 * Per-environment Exchange endpoints. addAccount copies the matching entry into
		 * EXCHANGE_URI, so for these environments the mapped value, not the client's, is stored;
		 * other environments keep EXCHANGE_URI as submitted.
		 */
		private static HashMap<String,String>  exchangeUris = new HashMap<>();
		
		//Azure Environments
				static {
					exchangeUris.put("AzureGermanyCloud","https://outlook.office.de/powershell-liveid/");
					exchangeUris.put("AzureChinaCloud","https://partner.outlook.cn/PowerShell");
				}
		

		
		/**
		 * Credential cache keyed first by account ID and then by user ID; getCredential fills it
		 * and the clearSessionCache methods empty it. Entries carrying the IS_TECHNICIAN property
		 * hold a technician's own login rather than the account's admin login, and the two clear
		 * methods treat them in opposite ways.
		 */
		static private O365SessionHandler.Table<Long, Long, O365Credential> credentialTable = new O365SessionHandler.Table<>();
		static {
			// Replaces the plain table with its synchronized wrapper during class initialisation,
			// before any method can use it, since request threads and the thread started by
			// checkAndEnableUnifiedAuditLog both reach it through getCredential.
			credentialTable = credentialTable.synchronizedTable();
		}

		/**
		 * This method is used to clear the credentials cache for the given accountId,
		 * leaving the technician credentials in place.
		 * 
		 * @param accountId
		 */
		public static void clearSessionCacheForAccount(Long accountId) {
			// Technician entries are skipped, so a technician's own session survives an admin
			// credential change. Every other entry for the account is dropped from the table and
			// its session account deleted through O365SessionHandler. A null row means nothing was
			// cached for the account, and nothing happens.
			Map<Long, O365Credential> row = credentialTable.getRow(accountId);
			if (row != null) {
				for (Entry<Long, O365Credential> O365CredentialEntry : row.entrySet()) {
					if (O365CredentialEntry.getValue().getProperty("IS_TECHNICIAN") != null
							&& Boolean.parseBoolean(O365CredentialEntry.getValue().getProperty("IS_TECHNICIAN").toString())) {
						continue;
					}
					credentialTable.remove(accountId, O365CredentialEntry.getKey());
					O365SessionHandler.deleteO365Account(O365CredentialEntry.getValue());
				}
			}
		}

		/**
		 * Removes every cached credential belonging to userId across all accounts. Only entries
		 * flagged IS_TECHNICIAN also have their session account deleted; the user's other entries
		 * are just dropped from the table. This is the reverse of clearSessionCacheForAccount,
		 * which keeps technician entries and deletes the rest.
		 */
		public static void clearSessionCacheForUser(Long userId) {
			credentialTable.forEach(new EntryConsumer<Long, Long, O365Credential>() {
				@Override
				public void entry(Long accountIdKey, Long userIdKey, O365Credential value) {
					// The test uses userId.equals, so a null userId throws NullPointerException on
					// the first entry visited.
					if (userId.equals(userIdKey)) {
						O365Credential o365Credential = credentialTable.remove(accountIdKey, userIdKey);
						if (o365Credential != null && o365Credential.getProperty("IS_TECHNICIAN") != null
								&& Boolean.parseBoolean(o365Credential.getProperty("IS_TECHNICIAN").toString())) {
							O365SessionHandler.deleteO365Account(o365Credential);
						}
					}
				}
			});
		}

		/**
		 * Walks the account rows in the table's iteration order and returns the first credential
		 * cached for userId that is flagged IS_TECHNICIAN. Non-technician entries are ignored, and
		 * null comes back when there is no match.
		 */
		public static O365CredentialProvider.O365Credential getSessionCacheForUser(Long userId) {
			Iterator<Entry<Long, ConcurrentHashMap<Long, O365CredentialProvider.O365Credential>>> accountIdItr = credentialTable.getRowIterator();
			while(accountIdItr.hasNext()) {
				Entry<Long, ConcurrentHashMap<Long, O365Credential>> credentialEntry = accountIdItr.next();
				O365CredentialProvider.O365Credential cache =  credentialTable.get(credentialEntry.getKey(),userId);
				if(cache != null && cache.getProperty("IS_TECHNICIAN") != null
						&& Boolean.parseBoolean(cache.getProperty("IS_TECHNICIAN").toString())) {
					return cache;
				}
			}
			return null;
		}
		
		/**
		 * Counts rows that are licensed (LICENSE_STATUS true) and carry this ID. The result is
		 * true only when at least one row matches, so an unknown or unlicensed account gives
		 * false.
		 */
		public static Boolean isManagedTenant(Long accountId) {
			Criteria managedTenant = new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, "LICENSE_STATUS"),
					true, QueryConstants.EQUAL);
			managedTenant = managedTenant.and(new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, O365_ACCOUNT_ID),
					accountId, QueryConstants.EQUAL));
			return DBUtil.getCount(O365_ACCOUNT_CONFIGURATION, managedTenant) > 0;
		}

		/**
		 * Same as the two-argument form, using the default resource bundle to translate
		 * ACCOUNT_STATUS.
		 */
		public static JSONArray getAccounts(Long userId) {
			return getAccounts(userId, HDTAuthHandler.getDefaultADSResourceBundle());
		}
		/**
		 * Lazily built map from O365_ACCOUNT_ID to the account row as JSON, without its PASSWORD
		 * column. Null means not loaded. addAccount resets it to null and deleteAccount removes
		 * one entry, both under the class lock that getAccountsCache also holds.
		 */
		static private ConcurrentHashMap<Long,JSONObject> accountsCache = null;
		
		public static synchronized ConcurrentHashMap<Long,JSONObject> getAccountsCache(){
			// The whole table is loaded on the first call after a reset, and later calls return
			// the same map until addAccount clears it. The read has no criteria, so unlicensed
			// accounts are included, unlike in getAccounts.
			if(accountsCache == null) {
				accountsCache = new ConcurrentHashMap<Long,JSONObject>();
				try {
					DataObject dObj = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, (Criteria)null);
					if(!dObj.isEmpty()) {
						Iterator<Row> it = dObj.getRows(O365_ACCOUNT_CONFIGURATION);
						while(it.hasNext()) {
							Row accRow = it.next();
							List<String> columns = accRow.getColumns();
							JSONObject account = new JSONObject();
							for(String column : columns) {
								// The password is dropped here, ignoring case, so cached JSON
								// never carries it. getAccountDetails, by contrast, returns it.
								if(!column.equalsIgnoreCase(PASSWORD)) {
									account.put(column, accRow.get(column));
								}
							}
							accountsCache.put(account.getLong(O365_ACCOUNT_ID),account);
						}
					}
				} catch (Exception e) {
					// The map is assigned before loading starts, so a failed load leaves the rows
					// read so far cached, and no reload happens until the next reset.
					e.printStackTrace();
				}
			}
			return accountsCache;
		}
		
		/**
		 * Returns the cached row for id, or null if no row had that ID when the cache was loaded.
		 */
		public static JSONObject getAccountsCache(Long id){
			return getAccountsCache().get(id);
			
		}

		/**
		 * Builds the account list shown to a user. With a userId, rows are narrowed to the user's
		 * delegated accounts and to the tenant IDs in their HDT auth object; without one, every
		 * licensed account is returned. Rows are sorted by O365_ACCOUNT ascending. The result is
		 * null, not an empty array, when no row matches or anything throws, and addAccount,
		 * deleteAccount, isAccountAllowedToAdd and getURISettings all test for that null.
		 */
		public static JSONArray getAccounts(Long userId, ADSResourceBundle rb) {
			JSONArray accounts = null;
			JSONObject accountDetails = null;
			try {
				Criteria crit = null;
				HashSet allowedTenants = new HashSet();
				// A null userId skips both the delegation and tenant filters, and allowedTenants
				// stays empty.
				if (userId != null) {
					JSONArray delegatedAccounts = TechnicianUserHandler.getDelegatedAccounts(userId);
					// A null delegated list means no account restriction rather than zero
					// accounts; the user then sees every licensed account.
					if (delegatedAccounts != null) {
						crit = new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, O365_ACCOUNT),
								JSONUtil.getStringArray(delegatedAccounts), QueryConstants.IN);
					}
					allowedTenants = HDTAuthObject.getHDTAuthObject(userId).allowedTenants;
				}
				Criteria managedTenant = new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, "LICENSE_STATUS"),
						true, QueryConstants.EQUAL);
				if (crit != null) {
					crit = crit.and(managedTenant);
				} else {
					crit = managedTenant;
				}
				// An empty allowed-tenant set applies no tenant filter at all, rather than
				// matching nothing.
				if (allowedTenants.size() > 0) {
					crit = crit.and(new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, O365_ACCOUNT_ID),
							allowedTenants.toArray(), QueryConstants.IN));
				}
				DataObject dObj = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, crit);
				SortColumn sortCol = new SortColumn(Column.getColumn(O365_ACCOUNT_CONFIGURATION, O365_ACCOUNT), true);
				dObj.sortRows(O365_ACCOUNT_CONFIGURATION, new SortColumn[] { sortCol });
				if (!dObj.isEmpty()) {
					accounts = new JSONArray();
					Iterator it = dObj.getRows(O365_ACCOUNT_CONFIGURATION);
					while (it.hasNext()) {
						accountDetails = new JSONObject();
						Row accRow = (Row) it.next();
						List<String> columns = accRow.getColumns();
						for (String column : columns) {
							// AZURE_AD_APP_ENABLED is true only for the value SUCCESS, in any
							// case. For example, CREATED, which addAccount writes after
							// registering the app, gives false.
							if (column.equalsIgnoreCase("AZURE_AD_APP_STATUS")) {
								if (accRow.get("AZURE_AD_APP_STATUS") != null
										&& ((String) accRow.get("AZURE_AD_APP_STATUS")).equalsIgnoreCase("SUCCESS")) {
									accountDetails.put("AZURE_AD_APP_ENABLED", true);
									accountDetails.put("AZURE_AD_APP_STATUS", accRow.get("AZURE_AD_APP_STATUS"));
								} else {
									accountDetails.put("AZURE_AD_APP_ENABLED", false);
									accountDetails.put("AZURE_AD_APP_STATUS", accRow.get("AZURE_AD_APP_STATUS"));
								}
							} else if (accRow.get(column) != null && column.equals("ACCOUNT_STATUS")) {
								accountDetails.put(column, rb.getString(String.valueOf(accRow.get(column))));
							} else if (accRow.get(column) != null && !column.equals(PASSWORD)) {
								accountDetails.put(column, accRow.get(column));
							}
						}
						// CLIENT_VALUE and SERVER_VALUE repeat the account name and ID under the
						// same key pair that getAccountDomains adds to each domain.
						accountDetails.put("CLIENT_VALUE", accRow.get(O365_ACCOUNT));
						accountDetails.put("SERVER_VALUE", accRow.get(O365_ACCOUNT_ID));
						Long accountId = (Long) accRow.get(O365_ACCOUNT_ID);
						JSONArray domains = null;
						// Domain delegation narrows the list only when a user is given and the
						// license enables domain-group delegation; otherwise domains stays null
						// and every domain of the account is read.
						if (userId != null) {
							if (LicenseManager.getInstance().isDomainGroupDelegation()) {
								domains = TechnicianUserHandler.getDelegatedDomainIds(userId,
										(String) accRow.get(O365_ACCOUNT));
							}
						}
						// Passing null for the verified flag returns verified and unverified
						// domains alike, ordered by STATUS and then by name. The result is null
						// when the account has no domains.
						domains = getAccountDomains(accountId, domains, null);
						accountDetails.put("DOMAINS", domains);
						// Joins names with a comma and a space and adds no trailing separator. Two
						// domains a.org and b.org give "a.org, b.org" and DOMAINS_COUNT "2
						// Domains". With no domains, DISPLAY_DOMAINS is empty and DOMAINS_COUNT is
						// absent.
						String domainsToDisplay = "";
						if (domains != null) {
							for (int i = 0; i < domains.length(); i++) {
								domainsToDisplay = domainsToDisplay
										+ domains.getJSONObject(i).getString("DOMAIN_NAME");
								if (i + 1 < domains.length()) {
									domainsToDisplay += ", ";
								}
							}
						}
						accountDetails.put("DISPLAY_DOMAINS", domainsToDisplay);
						if (domains != null) {
							accountDetails.put("DOMAINS_COUNT", (domains.length() + " Domains"));
						}
						accounts.put(accountDetails);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return accounts;
		}

		/**
		 * Uses the logged-in user's delegation when a user credential exists; otherwise it passes
		 * null and returns every licensed account.
		 */
		public static JSONArray getAccounts() {
			Credential cred = AuthUtil.getUserCredential();
			return getAccounts(cred != null ? cred.getUserId() : null);
		}

		/**
		 * Returns every account row with all columns, PASSWORD included, and unlicensed accounts
		 * too. The array is empty rather than null when the table is empty or the read fails.
		 * updateDomains reads ACCOUNT_NAME from each element.
		 */
		public static JSONArray getAccountDetails() {
			JSONArray accountDetails = new JSONArray();
			try {
				DataObject dObj = CommonUtil.getPersistence().get("O365AccountConfiguration", (Criteria) null);
				if (!dObj.isEmpty()) {
					Iterator<Row> it = dObj.getRows(O365_ACCOUNT_CONFIGURATION);
					while (it.hasNext()) {
						Row accRow = it.next();
						List<String> columns = accRow.getColumns();
						JSONObject account = new JSONObject();
						for (String column : columns) {
							account.put(column, accRow.get(column));
						}
						accountDetails.put(account);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return accountDetails;
		}

		/**
		 * Returns all columns of one account row, PASSWORD included. An unknown ID or a failed
		 * read gives an empty JSONObject, never null.
		 */
		public static JSONObject getAccountDetails(Long accountId) {
			JSONObject accountDetails = new JSONObject();
			try {
				Criteria crit = new Criteria(
						Column.getColumn(O365_ACCOUNT_CONFIGURATION, O365_ACCOUNT_ID),
						accountId, QueryConstants.EQUAL);
				DataObject dObj = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, crit);
				if (!dObj.isEmpty()) {
					accountDetails = new JSONObject();
					Row accRow = dObj.getFirstRow(O365_ACCOUNT_CONFIGURATION);
					List<String> columns = accRow.getColumns();
					for (String column : columns) {
						accountDetails.put(column, accRow.get(column));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return accountDetails;
		}

		/**
		 * Resolves the credential for the logged-in user, or for the default admin user when no
		 * user credential is present.
		 */
		public static O365CredentialProvider.O365Credential getCredential(Long accountId) throws Exception {
			Credential cred = AuthUtil.getUserCredential();
			if (cred != null) {
				return getCredential(accountId, cred.getUserId());
			}
			return getCredential(accountId, RoleHandler.getDefaultAdminUserId());
		}

		/**
		 * Returns the cached credential for the pair when present. Otherwise it first tries the
		 * technician's own login, which needs technician credentials with IMPERSONATE_ADMIN false
		 * and a login in one of the account's verified domains. That login is cached with
		 * IS_TECHNICIAN set only if getAccountStatus finds it in the global-admin role; otherwise
		 * the account's admin login is used. Any exception returns whatever was built so far,
		 * possibly null, without caching it.
		 */
		public static O365CredentialProvider.O365Credential getCredential(Long accountId, Long userId) {
			if (credentialTable.hasValueAt(accountId, userId)) {
				return credentialTable.get(accountId, userId);
			}
			O365Credential credential = null;

			Properties props = new Properties();
			JSONObject userDetails = null;
			JSONObject accountDetails = null;

			try {
				logger.log(Level.FINE, "First time setting the json object");
				accountDetails = getAccountDetails(accountId);
				
				JSONObject techCredentials = TechnicianCredential.getTechnicianCredentials(userId);
				// getBoolean throws when IMPERSONATE_ADMIN is missing, which jumps to the catch
				// with credential still null.
				if (techCredentials != null && !techCredentials.getBoolean("IMPERSONATE_ADMIN")) {
					JSONArray domains = getAccountDomains(accountId);
					if (domains != null) {
						String[] domainsAsString = new String[domains.length()];
						for (int i = 0; i < domains.length(); i++) {
							domainsAsString[i] = domains.getJSONObject(i).getString("DOMAIN_NAME");
						}

						// Matches the technician's login rows against the account's verified
						// domain names. Only the first matching row is used, so a technician with
						// logins in several of the tenant's domains signs in with whichever the
						// read returns first.
						Criteria crit = new Criteria(Column.getColumn("AAALogin", "USER_ID"), userId,
								QueryConstants.EQUAL);
						crit = crit.and(new Criteria(Column.getColumn("AAALogin", "DOMAINNAME"), domainsAsString,
								QueryConstants.IN));
						DataObject dObj = CommonUtil.getPersistence().get("AAALogin", crit);
						JSONObject techDetails = JSONUtil.getTableFirstRowAsJSON(dObj, "AAALogin");
						if (techDetails != null) {
							String accName = techDetails.getString("NAME") + "@" + techDetails.getString("DOMAINNAME");
							props.put(PASSWORD, techCredentials.getString(PASSWORD));
							props.put(USER_NAME, accName);
							props.put(AZURE_ENVIRONMENT, getOptAzureEnvironment(accountDetails));

							credential = O365CredentialProvider.getO365CredentialOrCreate(
									props.getProperty(USER_NAME), 
									props.getProperty(PASSWORD), 
									props.getProperty(AZURE_ENVIRONMENT));

							String result = getAccountStatus(credential);
							// getAccountStatus returns a message key, so success is detected by
							// the substring in o365.admin.office_365_stgs.success. None of the
							// failure keys it can return contains that word.
							if (result.contains("success")) {
								logger.log(Level.INFO, "Global Admin Technician");
								credential.setProperty("IS_TECHNICIAN", true);
								credentialTable.put(accountId, userId, credential);
								return credential;
							} else {
								logger.log(Level.INFO, "Normal Technician");
							}
						}
					}
				}
				if(accountDetails == null) {
					return credential;
				}

				// Falls back to the account's stored admin login. For a technician who is not a
				// global admin, this admin credential is cached under the technician's user ID, so
				// later calls skip the technician check until the cache is cleared.
				logger.log(Level.INFO, "Using admin credentials");
				credential = O365CredentialProvider.getO365CredentialOrCreate(
						accountDetails.getString(ACCOUNT_NAME),	accountDetails.getString(PASSWORD),
						getOptAzureEnvironment(accountDetails));

				// A stored URI is used only if it is non-empty and not the literal text null;
				// otherwise DEFAULT_EXCHANGE_URI is set. Either way, every cached admin credential
				// carries an EXCHANGE_URI property.
				if (accountDetails.has(EXCHANGE_URI) 
						&& !accountDetails.getString(EXCHANGE_URI).isEmpty() 
						&& !accountDetails.getString(EXCHANGE_URI).trim().equalsIgnoreCase("null")) {
					credential.getCreds().setProperty(EXCHANGE_URI, accountDetails.getString(EXCHANGE_URI));

				} else {
					credential.getCreds().setProperty(EXCHANGE_URI, DEFAULT_EXCHANGE_URI);
				}

				credentialTable.put(accountId, userId, credential);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return credential;
		}

		/**
		 * This method is used to get office 365 configuration details
		 * 
		 * @param columnName
		 * @param value
		 * @return JSONObject
		 */
		public static JSONObject getO365ConfigurationDetails(String columnName, String value) {
			// Looks up a row by any column name and value and returns four fields of the first
			// match, never the password. An empty object means no match or a failed query.
			JSONObject details = new JSONObject();
			try {
				Criteria criteria = new Criteria(
						Column.getColumn(O365_ACCOUNT_CONFIGURATION, columnName),
						value, QueryConstants.EQUAL);
				DataObject dataObj = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, criteria);
				if (!dataObj.isEmpty()) {
					Row r = dataObj.getRow(O365_ACCOUNT_CONFIGURATION);
					details.put(ACCOUNT_NAME, r.get(ACCOUNT_NAME));
					details.put(O365_ACCOUNT, r.get(O365_ACCOUNT));
					details.put(O365_ACCOUNT_ID, r.get(O365_ACCOUNT_ID));
					details.put("ACCOUNT_STATUS", r.get("ACCOUNT_STATUS"));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return details;
		}

		public static JSONObject addAccount(JSONObject accountDetails) throws Exception {
			return addAccount(accountDetails, HDTAuthHandler.getDefaultADSResourceBundle());
		}

		/**
		 * Checks the host, tests the login, saves the account row, registers the REST application,
		 * then turns on defaults and runs post-configuration. The status returned holds eSTATUS on
		 * a failed check. Otherwise it holds ACCOUNT_STATUS, plus O365_ACCOUNT_ID and CONSENT_URL
		 * when app registration succeeds.
		 */
		public static JSONObject addAccount(JSONObject accountDetails, ADSResourceBundle rb) throws Exception {

			JSONObject status = new JSONObject();
			JSONObject envDetails = getEnvironmentDetails();
			// Requires both PowerShell 3 or later and .NET 4 or later. Each missing combination
			// yields its own translated message, and the connection is tested only when both are
			// present.
			if (!envDetails.getBoolean("HAS_REQUIRED_PSVERSION") && envDetails.getBoolean("HAS_REQUIRED_DOT_NET")) {
				status.put("eSTATUS", rb.getString("o365.admin.office_365_stgs.win_ps_3_must"));
			} else if (envDetails.getBoolean("HAS_REQUIRED_PSVERSION") && !envDetails.getBoolean("HAS_REQUIRED_DOT_NET")) {
				status.put("eSTATUS", rb.getString("o365.admin.office_365_stgs.requires_dot_version_four"));
			} else if (!envDetails.getBoolean("HAS_REQUIRED_PSVERSION") && !envDetails.getBoolean("HAS_REQUIRED_DOT_NET")) {
				status.put("eSTATUS", rb.getString("o365.admin.office_365_stgs.require_dot_net_and_powershell"));
			} else {
				status = testConnection(accountDetails);
				// ACCOUNT_STATUS is copied into accountDetails so it is saved with the row; a
				// missing status is saved as an empty string.
				accountDetails.put("ACCOUNT_STATUS", status.has("ACCOUNT_STATUS") ? status.getString("ACCOUNT_STATUS") : "");
			}

			// Any eSTATUS, from the host check or from testConnection, stops the method here,
			// before anything is written.
			if (status.has("eSTATUS")) {
				return status;
			}
			Row accRow = null;
			DataObject dObj = null;
			// An incoming O365_ACCOUNT_ID loads the stored row with that ID so it is overwritten;
			// without one, a fresh row is built.
			if (accountDetails.has(O365_ACCOUNT_ID)) {
				Criteria crit = new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, O365_ACCOUNT_ID),
						accountDetails.getLong(O365_ACCOUNT_ID), QueryConstants.EQUAL);
				dObj = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, crit);
				accRow = dObj.getRow(O365_ACCOUNT_CONFIGURATION);
			} else {
				dObj = CommonUtil.getPersistence().constructDataObject();
				accRow = new Row(O365_ACCOUNT_CONFIGURATION);
				// A new account becomes the default only when getAccounts() returns null at this
				// moment, that is, when the current user sees no licensed accounts yet.
				accountDetails.put(IS_DEFAULT_ACCOUNT, getAccounts() == null);
			}

			// For the environments listed in exchangeUris, the stored EXCHANGE_URI is forced to
			// the mapped endpoint, overriding any value the caller sent.
			if (exchangeUris.containsKey(getOptAzureEnvironment(accountDetails))) {
				accountDetails.put(EXCHANGE_URI,exchangeUris.get(getOptAzureEnvironment(accountDetails)));
			}
			
			// Only keys that name a column of the table are copied, each converted from its string
			// form to the column's type; other keys in accountDetails are ignored.
			List<String> columns = accRow.getColumns();
			for (String column : columns) {
				if (accountDetails.has(column)) {
					accRow.set(column, MetaDataUtil.convert(accountDetails.getString(column), accRow.getColumnType(column)));
				}
			}
			// On the first save, dObj is empty for a new account, so the row is added; for an
			// existing account it holds the loaded row, which is updated.
			if (dObj.isEmpty()) {
				dObj.addRow(accRow);
			} else {
				dObj.updateRow(accRow);
			}
			// The account row is persisted before registration, and both the app row and the
			// status then read O365_ACCOUNT_ID from accRow.
			CommonUtil.getPersistence().update(dObj);
			try {
				// Registration failures are only printed. The account stays saved without an app
				// row, and status carries neither CONSENT_URL nor O365_ACCOUNT_ID.
				JSONObject napp = MSRestAPIHandler.registerApp(accountDetails);
				DataObject appObj = new WritableDataObject();
				Row appRow = new Row("O365RestAPIDetails");
				appRow.set(O365_ACCOUNT_ID, accRow.get(O365_ACCOUNT_ID));
				appRow.set("APPLICATION_NAME", napp.opt("displayName"));
				appRow.set("APPLICATION_OBJECT_ID", napp.getString("objectId"));
				appRow.set("APPLICATION_ID", napp.getString("appId"));
				appRow.set("APPLICATION_SECRET", napp.getString("SECRET"));
				appRow.set("APPLICATION_URI", napp.getString("identifierUris"));
				appRow.set("APPLICATION_REPLY_URLS", napp.getString("replyUrls"));
				appRow.set("APPLICATION_PROPERTIES", napp.toString());
				status.put("CONSENT_URL", new StringBuilder().append("https://login.microsoftonline.com/")
						.append(accountDetails.getString(USER_NAME)
								.substring(accountDetails.getString(USER_NAME).indexOf("@") + 1))
						.append("/adminconsent?client_id=").append(napp.getString("appId"))
						.append("&state=12345&login_hint=").append(URLEncoder.encode(accountDetails.getString(USER_NAME), "UTF-8"))
						.append("&redirect_uri=").append("http://localhost:8365/webclient/index.html#/admin/o365Settings").toString());
				
				status.put(O365_ACCOUNT_ID, accRow.get(O365_ACCOUNT_ID));
				// CREATED is not SUCCESS, so at this point getAccounts reports
				// AZURE_AD_APP_ENABLED false for the account.
				accRow.set("AZURE_AD_APP_STATUS", "CREATED");
				appObj.addRow(appRow);
				CommonUtil.getPersistence().update(appObj);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// dObj already holds the row from the first save, so this takes the update branch and
			// stores the AZURE_AD_APP_STATUS set above.
			if (dObj.isEmpty()) {
				dObj.addRow(accRow);
			} else {
				dObj.updateRow(accRow);
			}
			CommonUtil.getPersistence().update(dObj);
			// Audit and monitoring are switched on by default, and PostConfiguration is
			// constructed with the account details; all of this happens after both saves.
			AuditHandler.enableAuditByDefault(true);
			MonitorHandler.enableMonitorByDefault(true);
			new PostConfiguration(accountDetails);
			// If accountDetails now holds a TENANT value, that value replaces O365_ACCOUNT and the
			// row is saved a third time. updateDomains is one method that puts TENANT into the
			// JSON it receives.
			if (accountDetails.optString("TENANT", null) != null) {
				accRow.set(O365_ACCOUNT, accountDetails.get("TENANT"));
				dObj.updateRow(accRow);
				CommonUtil.getPersistence().update(dObj);
			}
			// Resetting the cache under the class lock makes the next getAccountsCache call reload
			// every row, this one included.
			synchronized (Office365Handler.class) { accountsCache = null; }
			return status;
		}

		/**
		 * Tests the supplied login and saves the changes only when the test gives no eSTATUS; the
		 * status is returned either way.
		 */
		public static JSONObject updateAccount(JSONObject accountDetails) throws Exception {
			JSONObject status = testConnection(accountDetails);
			accountDetails.put("ACCOUNT_STATUS", status.has("ACCOUNT_STATUS") ? status.getString("ACCOUNT_STATUS") : "");
			if(!status.has("eSTATUS")) {
				updateAccountConfigDetails(accountDetails);
			}
			return status;
		}

		/**
		 * The old login, password and environment are read before the loop overwrites them,
		 * because O365SessionHandler.updateO365Account needs both the old and the new values. The
		 * row must exist; otherwise accRow is null and the method throws.
		 */
		public static void updateAccountConfigDetails(JSONObject accountDetails) throws Exception {
			Criteria crit = new Criteria(
					Column.getColumn(O365_ACCOUNT_CONFIGURATION, O365_ACCOUNT_ID),
					accountDetails.getLong(O365_ACCOUNT_ID), QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, crit);
			Row accRow = dObj.getRow(O365_ACCOUNT_CONFIGURATION);
			String oldUserName = accRow.get(ACCOUNT_NAME).toString();
			String oldPassword = accRow.get(PASSWORD).toString();
			String oldEnvironment = accRow.get(AZURE_ENVIRONMENT).toString();
			List<String> columns = accRow.getColumns();
			for (String column : columns) {
				if (accountDetails.has(column)) {
					accRow.set(column, MetaDataUtil.convert(accountDetails.getString(column), accRow.getColumnType(column)));
				}
			}
			dObj.updateRow(accRow);
			CommonUtil.getPersistence().update(dObj);
			// Cached non-technician credentials for the account are dropped before
			// updateO365Account runs, so the next getCredential rebuilds them from the new row.
			clearSessionCacheForAccount(accountDetails.getLong(O365_ACCOUNT_ID));
			O365SessionHandler.updateO365Account(oldUserName, oldPassword, oldEnvironment, accountDetails.getString(ACCOUNT_NAME),
					accountDetails.getString(PASSWORD), getOptAzureEnvironment(accountDetails));
		}

		/**
		 * Removes an account and what is tied to it: delegated roles named after the account,
		 * users whose login domain belongs to it, the configuration row, cached credentials, the
		 * cache entry, report results and jobs. The row must exist, because its first row is read
		 * without a check to get O365_ACCOUNT.
		 */
		public static void deleteAccount(Long accountId) throws Exception {
			Criteria accCrit = new Criteria(
					Column.getColumn(O365_ACCOUNT_CONFIGURATION, O365_ACCOUNT_ID),
					accountId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, accCrit);
			String accountName = JSONUtil
					.getTableDataAsJSON(dataObject, O365_ACCOUNT_CONFIGURATION).getJSONObject(0).getString(O365_ACCOUNT);
			// Delegated roles are matched by DOMAIN_NAME equal to the account's O365_ACCOUNT
			// value.
			Criteria crit = new Criteria(
					Column.getColumn("ADSTechnicianDelegatedRoles", "DOMAIN_NAME"),
					accountName, QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(crit);
			// Selects AaaUser rows joined to their AaaLogin rows; the criteria are set only after
			// the account's domain names are collected.
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
			selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			selectQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[] { "USER_ID" },
					new String[] { "USER_ID" }, 2));
			crit = new Criteria(Column.getColumn("O365Domains", O365_ACCOUNT_ID), accountId,
					QueryConstants.EQUAL);
			dataObject = CommonUtil.getPersistence().get("O365Domains", crit);
			final ArrayList<String> domains = new ArrayList<>();
			if (dataObject.size("O365Domains") > 0) {
				Iterator<Row> rows = dataObject.getRows("O365Domains");
				while (rows.hasNext()) {
					Row row = rows.next();
					domains.add(row.get("DOMAIN_NAME").toString());
				}
			}
			// Users are chosen by login DOMAINNAME among the account's domains. Deleting the
			// AaaUser rows in the fetched object and then updating removes those users from the
			// database.
			selectQuery.setCriteria(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"),
					domains.toArray(), QueryConstants.IN, false));
			DataObject dO = CommonUtil.getPersistence().get(selectQuery);
			dO.deleteRows("AaaUser", (Criteria) null);
			CommonUtil.getPersistence().update(dO);
			// The configuration row is deleted only after roles and users are gone, and the
			// credential and account caches are cleared afterwards so neither still serves the
			// removed account.
			CommonUtil.getPersistence().delete(accCrit);
			clearSessionCacheForAccount(accountId);
			synchronized (Office365Handler.class) {
				if (accountsCache != null) {
					accountsCache.remove(accountId);
				}
			}
			ReportHandler.removeAllObjectReportResult(accountId);
			// After removal, if no remaining licensed account is flagged default, the first one in
			// O365_ACCOUNT order becomes the default. With no accounts left, getAccounts returns
			// null and nothing is set.
			JSONArray accounts = getAccounts(null);
			if (accounts != null) {
				boolean isDefaultAccountAvail = false;
				for (int i = 0; i < accounts.length(); i++) {
					JSONObject account = accounts.getJSONObject(i);
					if (account.getBoolean(IS_DEFAULT_ACCOUNT)) {
						isDefaultAccountAvail = true;
						break;
					}
				}
				if (!isDefaultAccountAvail) {
					setAsDefault(accounts.getJSONObject(0).getLong(O365_ACCOUNT_ID));
				}
			}
			if (LicenseManager.getInstance().nonProductLicense) {
				ManageLicenseHandler.manageTenants(null);
			}
			JobManager.getInstance().removeAccount(accountId);
		}

		/**
		 * Sets IS_DEFAULT_ACCOUNT true on the row with this ID and false on every other row,
		 * licensed or not. An ID that matches no row leaves all rows false.
		 */
		public static void setAsDefault(Long accountId) throws Exception {
			DataObject dObj = CommonUtil.getPersistence().get("O365AccountConfiguration", (Criteria) null);
			if (!dObj.isEmpty()) {
				Iterator it = dObj.getRows(O365_ACCOUNT_CONFIGURATION);
				while (it.hasNext()) {
					Row accRow = (Row) it.next();
					Boolean isDefaultAccount = accountId.equals(accRow.get(O365_ACCOUNT_ID));
					accRow.set(IS_DEFAULT_ACCOUNT, isDefaultAccount);
					dObj.updateRow(accRow);
				}
				CommonUtil.getPersistence().update(dObj);
			}
		}

		/**
		 * Prefers the row flagged default. If none is flagged, it falls back to the first licensed
		 * account, and it returns null when there is none or the query fails.
		 */
		public static Long getDefaultAccountId() {
			try {
				Criteria crit = new Criteria(Column.getColumn("O365AccountConfiguration", IS_DEFAULT_ACCOUNT),
						true, QueryConstants.EQUAL);
				DataObject dObj = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, crit);
				if(!dObj.isEmpty()) {
					Row row = dObj.getFirstRow(O365_ACCOUNT_CONFIGURATION);
					return (Long) row.get(O365_ACCOUNT_ID);
				} else {
					crit = new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, "LICENSE_STATUS"),
							true, QueryConstants.EQUAL);
					dObj = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, crit);
					if(dObj.isEmpty()) {
						return null;
					}
					Row row = dObj.getFirstRow(O365_ACCOUNT_CONFIGURATION);
					return (Long) row.get(O365_ACCOUNT_ID);
				}
			} catch(Exception e) {
				logger.log(Level.INFO, "",e);
			}
			return null;
		}

		/**
		 * Returns only the account's verified domains, with no ID filter; getCredential uses this
		 * to match a technician's login domain.
		 */
		public static JSONArray getAccountDomains(Long accountId) {
			return getAccountDomains(accountId, null,true);
		}

		/**
		 * Reads one account's domains, optionally narrowed to given domain IDs and by status.
		 * onlyVerifiedDomains true keeps STATUS Verified, false keeps every other status, and null
		 * applies no status filter. Rows are sorted by STATUS descending and then DOMAIN_NAME
		 * ascending, so Verified rows come before Unverified ones. The result is null, not an
		 * empty array, when nothing matches or the query fails.
		 */
		public static JSONArray getAccountDomains(Long accountId, JSONArray domainIds, Boolean onlyVerifiedDomains) {
			JSONArray domains = null;
			
			try {
				Criteria c = new Criteria(Column.getColumn("O365Domains", O365_ACCOUNT_ID), accountId,QueryConstants.EQUAL);
				// A null or empty ID list means all of the account's domains, not none of them.
				if (domainIds != null && domainIds.length() > 0) {
					Long[] ids = new Long[domainIds.length()];
					for (int i = 0; i < domainIds.length(); i++) {
						ids[i] = domainIds.getLong(i);
					}
					c = c.and(new Criteria(Column.getColumn("O365Domains", "O365_DOMAIN_ID"), ids, QueryConstants.IN));
				}
				if (onlyVerifiedDomains != null) {
					if (onlyVerifiedDomains) {
						c = c.and(new Criteria(Column.getColumn("O365Domains", "STATUS"), "Verified", QueryConstants.EQUAL, false));
					} else {
						c = c.and(new Criteria(Column.getColumn("O365Domains", "STATUS"), "Verified", QueryConstants.NOT_EQUAL, false));
					}
				}
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Domains"));
				selectQuery.setCriteria(c);
				selectQuery.addSelectColumn(Column.getColumn("O365Domains", "*"));
				
				SortColumn sortCol = new SortColumn("O365Domains", "STATUS", false);
				selectQuery.addSortColumn(sortCol);
				sortCol = new SortColumn("O365Domains", "DOMAIN_NAME", true);
				selectQuery.addSortColumn(sortCol);
				
				DataObject domainDO = CommonUtil.getPersistence().get(selectQuery);
				if(!domainDO.isEmpty()) {
					domains = new JSONArray();
					Iterator<Row> itr = domainDO.getRows("O365Domains");
					while(itr.hasNext()) {
						Row domainRow = itr.next();
						JSONObject domainDetails = new JSONObject();
						domainDetails.put("O365_DOMAIN_ID", domainRow.get("O365_DOMAIN_ID"));
						domainDetails.put("DOMAIN_NAME", domainRow.get("DOMAIN_NAME"));
						// Each domain repeats its name as CLIENT_VALUE and its ID as SERVER_VALUE,
						// the same key pair getAccounts adds to each account.
						domainDetails.put("CLIENT_VALUE", domainRow.get("DOMAIN_NAME"));
						domainDetails.put("STATUS", domainRow.get("STATUS"));
						domainDetails.put("AUTHENTICATION", domainRow.get("AUTHENTICATION"));
						domainDetails.put("SERVER_VALUE", domainRow.get("O365_DOMAIN_ID"));
						domains.put(domainDetails);
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			return domains;
		}

		/**
		 * Returns one page of an account's domain names plus a NAVIGATION_DOMAIN block. Page size
		 * defaults to 10 and the page number to 1. A page of -1, or one past the last page, is
		 * moved to the last page. DOMAIN_NAMES is null when the page is empty. Any failure,
		 * including a page size of zero dividing by zero, leaves an empty data model.
		 */
		public static JSONObject getAccountDomains(JSONObject requestDetails) {
			JSONObject dataModel = new JSONObject();
			JSONArray domains = null;
			try {
				Long accountId = requestDetails.getLong("ACCOUNT_ID");
				Criteria c = new Criteria(Column.getColumn("O365Domains", O365_ACCOUNT_ID), accountId,QueryConstants.EQUAL);
				if (requestDetails.has("SEARCH_VALUE")) {
					c = c.and(new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), requestDetails.getString("SEARCH_VALUE"), 12, false));
				}

				SelectQuery query = new SelectQueryImpl(Table.getTable("O365Domains"));
				query.addSelectColumn(Column.getColumn("O365Domains", "*"));
				query.setCriteria(c);

				int recPerPage = 10;
				int pageNav = 1;
				int startCount=0;
				int endCount=0;

				recPerPage = requestDetails.has("DOMAIN_RECORDS_PER_PAGE")?Integer.parseInt(requestDetails.getString("DOMAIN_RECORDS_PER_PAGE")):10;
				pageNav = requestDetails.has("DOMAIN_PAGE_NAVIGATION")?Integer.parseInt(requestDetails.getString("DOMAIN_PAGE_NAVIGATION")):1;
				// The total is counted before the range is set, so it covers every matching row,
				// not just this page.
				int totalCount = DBUtil.getQueryResultCount(query);
				int maxPageNav = totalCount/recPerPage;
				// Example: 23 rows at 10 per page give maxPageNav 2; a request for page -1 or page
				// 5 finds remainder 3 and becomes page 3. With 20 rows the remainder is 0, so page
				// 2 is the last.
				if((pageNav==-1)||(pageNav > maxPageNav)) {
					if(totalCount%recPerPage==0) {
						pageNav = maxPageNav;
					}else {
						pageNav = maxPageNav + 1;
					}
				}
				// startCount is 1-based: page 3 at 10 per page starts at row 21, and the range
				// asks for up to recPerPage rows from there.
				startCount = 1 + (recPerPage * pageNav) - recPerPage;		
				query.setRange(new Range(startCount, recPerPage));//startindex+1-- add from startCount to recPerPage
				query.addSortColumn(new SortColumn(Column.getColumn("O365Domains", O365_ACCOUNT_ID), false));
				DataObject domainDO = CommonUtil.getPersistence().get(query);
				if(!domainDO.isEmpty()) {
					domains = new JSONArray();
					Iterator<Row> itr = domainDO.getRows("O365Domains");
					while(itr.hasNext()) {
						Row domainRow = itr.next();
						JSONObject domainDetails = new JSONObject();
						domainDetails.put("O365_DOMAIN_ID", domainRow.get("O365_DOMAIN_ID"));
						domainDetails.put("DOMAIN_NAME", domainRow.get("DOMAIN_NAME"));
						domains.put(domainDetails);
						endCount++;
					}
				}

				JSONObject navigation = new JSONObject();
				navigation.put("START_COUNT",(totalCount < 1)?0:startCount);
				// END_COUNT adds the rows actually read to the rows of earlier pages, so page 3
				// holding 3 rows gives 20 + 3 = 23. With no matches the page number itself becomes
				// 0 and both counts are reported as 0.
				navigation.put("END_COUNT",(totalCount < 1)?0:recPerPage*pageNav-recPerPage+endCount);
				navigation.put("TOTAL_COUNT",totalCount);
				navigation.put("DOMAIN_RECORDS_PER_PAGE",recPerPage);
				navigation.put("DOMAIN_PAGE_NAVIGATION",pageNav);

				dataModel.put("NAVIGATION_DOMAIN", navigation);
				dataModel.put("DOMAIN_NAMES", domains);
			} catch(Exception e) {
				e.printStackTrace();
			}
			return dataModel;
		}

		/**
		 * Generic paged reader over any table with an O365_ACCOUNT_ID column. TABLE_NAME, COLUMNS
		 * (each naming a column by SERVER_VALUE), UNIQUE_ID and SORT_COLUMN all come from the
		 * request. Each row is returned as an object keyed by those column names plus the unique
		 * ID. Paging follows the same rules and arithmetic as getAccountDomains, except the page
		 * size defaults to 25.
		 */
		public static JSONObject getAccountObjects(JSONObject requestDetails) {
			JSONObject dataModel = new JSONObject();
			JSONArray objects = null;
			try {
				Long accountId = requestDetails.getLong("ACCOUNT_ID");
				String tableName = requestDetails.getString("TABLE_NAME");
				Criteria criteria = new Criteria(Column.getColumn(tableName, O365_ACCOUNT_ID), accountId,QueryConstants.EQUAL);
				Criteria searchCrit = null;

				SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
				JSONArray columns = requestDetails.getJSONArray("COLUMNS");
				for(int i=0; i<columns.length(); i++) {
					JSONObject column = columns.getJSONObject(i);
					query.addSelectColumn(Column.getColumn(tableName, column.getString("SERVER_VALUE")));
					// Columns with a non-blank SEARCH_VALUE are OR'd together, and that group is
					// then AND'd with the account filter, so a row of this account matching any
					// one search term is kept.
					if(column.has("SEARCH_VALUE") && !StringUtils.isBlank(column.getString("SEARCH_VALUE"))) {
						Criteria search = new Criteria(Column.getColumn(tableName, column.getString("SERVER_VALUE")), column.get("SEARCH_VALUE"), 12, false);
						if(searchCrit == null) {
							searchCrit = search;
						} else {
							searchCrit = searchCrit.or(search);
						}
					}
				}
				if(searchCrit != null) {
					criteria = criteria.and(searchCrit);
				}
				// UNIQUE_ID is always selected, even when it is not listed in COLUMNS, because
				// every returned object carries it.
				query.addSelectColumn(Column.getColumn(tableName, requestDetails.getString("UNIQUE_ID")));
				query.setCriteria(criteria);

				int recPerPage = 10;
				int pageNav = 1;
				int startCount=0;
				int endCount=0;

				// The initial 10 above is overwritten here; an absent RECORDS_PER_PAGE means 25.
				recPerPage = requestDetails.has("RECORDS_PER_PAGE")?Integer.parseInt(requestDetails.getString("RECORDS_PER_PAGE")):25;
				pageNav = requestDetails.has("PAGE_NAVIGATION")?Integer.parseInt(requestDetails.getString("PAGE_NAVIGATION")):1;
				int totalCount = DBUtil.getQueryResultCount(query);
				int maxPageNav = totalCount/recPerPage;
				if((pageNav==-1)||(pageNav > maxPageNav)) {
					if(totalCount%recPerPage==0) {
						pageNav = maxPageNav;
					}else {
						pageNav = maxPageNav + 1;
					}
				}
				startCount = 1 + (recPerPage * pageNav) - recPerPage;		
				query.setRange(new Range(startCount, recPerPage));//startindex+1-- add from startCount to recPerPage
				// Rows are sorted ascending by the requested SORT_COLUMN; the sort is added after
				// counting, so it does not affect the total.
				query.addSortColumn(new SortColumn(Column.getColumn(tableName, requestDetails.getString("SORT_COLUMN")), true));
				DataObject domainDO = CommonUtil.getPersistence().get(query);
				if(!domainDO.isEmpty()) {
					objects = new JSONArray();
					Iterator<Row> itr = domainDO.getRows(tableName);
					while(itr.hasNext()) {
						Row domainRow = itr.next();
						JSONObject object = new JSONObject();
						for(int i=0; i<columns.length(); i++) {
							object.put(columns.getJSONObject(i).getString("SERVER_VALUE"), domainRow.get(columns.getJSONObject(i).getString("SERVER_VALUE")));
						}
						object.put(requestDetails.getString("UNIQUE_ID"), domainRow.get(requestDetails.getString("UNIQUE_ID")));
						objects.put(object);
						endCount++;
					}
				}

				JSONObject navigation = new JSONObject();
				navigation.put("START_COUNT",(totalCount < 1)?0:startCount);
				navigation.put("END_COUNT",(totalCount < 1)?0:recPerPage*pageNav-recPerPage+endCount);
				navigation.put("TOTAL_COUNT",totalCount);
				navigation.put("RECORDS_PER_PAGE",recPerPage);
				navigation.put("PAGE_NAVIGATION",pageNav);

				dataModel.put("NAVIGATION", navigation);
				dataModel.put("OBJECTS", objects);
			} catch(Exception e) {
				e.printStackTrace();
			}
			return dataModel;
		}

		/**
		 * Tests the login through PowerShell. isValidAccount throws a translated message on a
		 * severe authentication error, and getAccountStatus then picks the success,
		 * not-global-admin or error key. A credential keyed by name, password and environment is
		 * obtained or created before validation.
		 */
		public static String testNativeConnection(JSONObject accountDetails) throws Exception {
			String accountStatus = "";
			Properties credentials = new Properties();
			credentials.put(USER_NAME, accountDetails.get(ACCOUNT_NAME));
			credentials.put(PASSWORD, accountDetails.get(PASSWORD));
			if (accountDetails.has(EXCHANGE_URI)) {
				credentials.put(EXCHANGE_URI, accountDetails.get(EXCHANGE_URI));
				logger.log(Level.FINE,"CUSTOM URI : " + accountDetails.get(EXCHANGE_URI));
			}
			// optBoolean gives false when FORCE_EXCHANGE is absent, so the flag is always present
			// in the properties.
			credentials.put("FORCE_EXCHANGE", accountDetails.optBoolean("FORCE_EXCHANGE"));
			credentials.put(AZURE_ENVIRONMENT,getOptAzureEnvironment(accountDetails));
			O365CredentialProvider.O365Credential credential = O365CredentialProvider
					.getO365CredentialOrCreate(accountDetails.getString(ACCOUNT_NAME),
					accountDetails.getString(PASSWORD), getOptAzureEnvironment(accountDetails));
			isValidAccount(credentials);
			accountStatus = getAccountStatus(credential);
			return accountStatus;
		}

		/**
		 * Tests the login through the REST API. It copies ACCOUNT_NAME into USER_NAME,
		 * authenticates, and returns the success key for a global admin or the not_global_admin
		 * key otherwise. Authentication failures arrive as exceptions, which testConnection sorts
		 * out.
		 */
		public static String testRestAPIConnection(JSONObject accountDetails) throws Exception {
			accountDetails.put(USER_NAME, accountDetails.get(ACCOUNT_NAME));
			accountDetails.put(PASSWORD, accountDetails.get(PASSWORD));
			accountDetails.put(AZURE_ENVIRONMENT,getOptAzureEnvironment(accountDetails));
			MSRestAPIAuthentication.authenticateUser(accountDetails, null);
			String accountStatus = MSRestAPIHandler.isGlobalAdmin(accountDetails) ? "o365.admin.office_365_stgs.success" : "o365.admin.office_365_stgs.not_global_admin";
			return accountStatus;
		}

		/**
		 * Returns ACCOUNT_STATUS with a message key, or eSTATUS with the message of whatever
		 * failed; nothing is thrown to the caller. The duplicate check runs only when IS_UPDATE is
		 * absent or false. With FORCE_EXCHANGE, the PowerShell test decides the status, and the
		 * REST test also runs unless IS_DEFAULT_AZURE_ENVIRONMENT is true. Without FORCE_EXCHANGE,
		 * the REST test alone decides.
		 */
		public static JSONObject testConnection(JSONObject accountDetails) throws Exception {
			JSONObject status = new JSONObject();
			try {
				if (!accountDetails.has("IS_UPDATE") || !accountDetails.getBoolean("IS_UPDATE")) {
					isAccountAllowedToAdd(accountDetails);
				}
				accountDetails.put(USER_NAME, accountDetails.get(ACCOUNT_NAME));
				accountDetails.put(PASSWORD, accountDetails.get(PASSWORD));
				accountDetails.put(AZURE_ENVIRONMENT,getOptAzureEnvironment(accountDetails));
				String accountStatus;
				try {
					accountStatus = accountDetails.optBoolean("FORCE_EXCHANGE")
							? testNativeConnection(accountDetails)
							: testRestAPIConnection(accountDetails);
							
					if(accountDetails.optBoolean("FORCE_EXCHANGE") && !accountDetails.optBoolean("IS_DEFAULT_AZURE_ENVIRONMENT")) {
						testRestAPIConnection(accountDetails);
					}
				} catch (Exception me) {
					me.printStackTrace();
					if (!(me instanceof MSRestAPIException)) {
						throw me;
					}
					if (((MSRestAPIException) me).getStatusCode() != -1) {
						throw new Exception(((MSRestAPIException) me).getCustomMessage());
					}
					accountStatus = testNativeConnection(accountDetails);
				}
				status.put("ACCOUNT_STATUS", accountStatus);

			} catch (Exception e) {
				status.put("eSTATUS", e.getMessage());
			}
			return status;
		}

		public static boolean restApiAuthentication(JSONObject accountDetails) throws MSRestAPIException {
			return MSRestAPIAuthentication.authenticateUser(accountDetails, null);
		}

		/**
		 * The NativeException is filled in by the authentication call and thrown as is when
		 * authentication fails, so callers get the error details instead of false.
		 */
		public static boolean psAuthentication(Properties credentials) throws NativeException {
			NativeException ne = new NativeException();
			boolean isAuthenticated = PSNativeHandler.authenticateOffice365User(credentials, ne);
			if (!isAuthenticated) {
				throw ne;
			}
			return isAuthenticated;
		}

		public static boolean authenticate(JSONObject accountDetails) throws Exception {
			boolean isAuthenticated = false;
			try {
				accountDetails.put(USER_NAME, accountDetails.get(USER_NAME) + "@" + accountDetails.get(HOST_NAME));
				accountDetails.put("DOMAIN", accountDetails.get(HOST_NAME));
				isAuthenticated = restApiAuthentication(accountDetails);
			} catch (MSRestAPIException me) {
				if (me.getStatusCode() != -1) {
					throw me;
				}
				Properties credentials = new Properties();
				credentials.put(USER_NAME, accountDetails.get(USER_NAME));
				credentials.put(PASSWORD, accountDetails.get(PASSWORD));
				credentials.put(AZURE_ENVIRONMENT,getOptAzureEnvironment(accountDetails));
				isAuthenticated = psAuthentication(credentials);
			}
			return isAuthenticated;
		}

		public static String getAccountStatus(O365CredentialProvider.O365Credential credentials) {
			return getAccountStatus(credentials, HDTAuthHandler.getDefaultADSResourceBundle());
		}

		/**
		 * Decides global-admin status by listing the members of the Company Administrator role
		 * through PowerShell and comparing each EmailAddress with the credential's USER_NAME,
		 * ignoring case. It returns a message key rather than translated text: success,
		 * module_not_found, a key from getAccountCustomErrorMsg for severe errors, or
		 * not_global_admin. An exception leaves the empty string.
		 */
		public static String getAccountStatus(O365CredentialProvider.O365Credential credentials, ADSResourceBundle rb) {
			String accountStatus = "";
			try {
				NativeException nativeExeption = new NativeException();
				String[] columnList = { "EmailAddress" };
				String command = "$role = Get-MsolRole -RoleName 'Company Administrator';$EmailAdd=@();"
						+ "$EmailAdd=Get-MsolRoleMember -RoleObjectId $role.ObjectId -MemberObjectTypes 'user' -All;$EmailAdd|select EmailAddress";
				SessionInfo sessionInfo = PSNativeHandler.acquireSessions(credentials, true, MSOL);
				List data = null;
				// With no MSOL session, data stays null, and the result falls through to the error
				// or not-global-admin keys.
				if (sessionInfo != null) {
					data = PSNativeHandler.execMSOnlineCommandSyncList(command, columnList, sessionInfo,
							nativeExeption);
					logger.log(Level.INFO, "Executing global admin check" + sessionInfo);
				}
				logger.log(Level.INFO, "Is Valid Account data::" + data);
				boolean isGlobalAdmin = false;
				if (data != null && !data.isEmpty()) {
					String accountName = (String) credentials.getCreds().get(USER_NAME);
					for (int i = 0; i < data.size(); i++) {
						// Every row is scanned, and one case-insensitive match is enough to mark
						// the user as a global admin.
						if (new JSONObject(data.get(i).toString()).getString("EmailAddress")
								.equalsIgnoreCase(accountName.toLowerCase())) {
							isGlobalAdmin = true;
						}
					}
				}
				if (!isGlobalAdmin) {
					// NoModule is checked before general severity so it gets its own key. Both
					// tests require a recorded severity, so getErrorMessage is read only when an
					// error was recorded.
					String severity = nativeExeption.getSeverityLevel("POWERSHELL");
					if (severity != null && nativeExeption.getErrorMessage().getString("CATEGORY")
							.equalsIgnoreCase("NoModule")) {
						accountStatus = "o365.admin.office_365_stgs.module_not_found";
					} else if (severity != null && severity.equals("SEVERE")) {
						accountStatus = getAccountCustomErrorMsg(nativeExeption.getErrorMessage());
					} else {
						accountStatus = "o365.admin.office_365_stgs.not_global_admin";
					}
					// All sessions held by this credential are destroyed whenever the check fails,
					// severe errors included.
					credentials.destroyAllSessions();
				} else {
					accountStatus = "o365.admin.office_365_stgs.success";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return accountStatus;
		}

		public static boolean isValidAccount(Properties credentials) throws Exception {
			return isValidAccount(credentials, HDTAuthHandler.getDefaultADSResourceBundle());
		}

		/**
		 * Authenticates the properties through PowerShell. A SEVERE PowerShell error becomes an
		 * exception whose message is the translated key from getAccountCustomErrorMsg; other
		 * failures return false without throwing.
		 */
		public static boolean isValidAccount(Properties credentials, ADSResourceBundle rb) throws Exception {
			boolean isValidAccount = false;
			NativeException nativeExeption = new NativeException();
			isValidAccount = PSNativeHandler.authenticateOffice365User(credentials, nativeExeption);
			String severity = nativeExeption.getSeverityLevel("POWERSHELL");
			if (severity != null && severity.equals("SEVERE")) {
				throw new Exception(rb.getString(getAccountCustomErrorMsg(nativeExeption.getErrorMessage())));
			}
			return isValidAccount;
		}

		public static boolean isAccountAllowedToAdd(JSONObject accountDetails) throws Exception {
			String accountName = accountDetails.getString(O365_ACCOUNT);
			JSONArray accounts = getAccounts(null);
			if (accounts != null) {
				for (int i = 0; i < accounts.length(); i++) {
					JSONObject account = accounts.getJSONObject(i);
					String username = account.optString(ACCOUNT_NAME);
					if (accountName.equalsIgnoreCase(account.getString(O365_ACCOUNT))
							|| accountName
									.equalsIgnoreCase(username.substring(username.indexOf("@") + 1))) {
						throw new Exception("o365.admin.office_365_stgs.account_already_exist");
					}
				}
			}
			return true;
		}

		/**
		 * If the check throws, HAS_INTERNET_CONNECTION is absent from the result rather than
		 * false.
		 */
		public static JSONObject getInternetStatus() {
			JSONObject status = new JSONObject();
			try {
				status.put("HAS_INTERNET_CONNECTION", PSNativeHandler.hasInternetConnection());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return status;
		}

		/**
		 * Reports which PowerShell modules a report needs by looking for listener names inside its
		 * CLASS_NAME; more than one flag can be true. An unknown report ID gives an empty object.
		 */
		public static JSONObject getMsolModuleStatus(JSONObject module) {
			JSONObject status = new JSONObject();
			try {
				Criteria c = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), module.getLong("REPORT_ID"), QueryConstants.EQUAL);
				DataObject obj = CommonUtil.getPersistence().get("O365Reports", c);
				if (!obj.isEmpty()) {
					Row repRow = obj.getFirstRow("O365Reports");
					String listenerClass = (String) repRow.get("CLASS_NAME");
					Boolean requiresMsolModule = false;
					Boolean requiresAzureADModule = false;
					Boolean requiresSkypeModule = false;
					if (listenerClass.contains("MSOnlineListener")) {
						requiresMsolModule = true;
					}
					if (listenerClass.contains("AzureADListener")) {
						requiresAzureADModule = true;
					}
					if (listenerClass.contains("SkypeListener")) {
						requiresSkypeModule = true;
					}
					status.put("REQUIRES_MSOL_MODULE", requiresMsolModule);
					status.put("REQUIRES_AZUREAD_MODULE", requiresAzureADModule);
					status.put("REQUIRES_SKYPE_MODULE", requiresSkypeModule);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return status;
		}

		/**
		 * One-time snapshot of the host's PowerShell, .NET and module state. Once set, it is kept
		 * for the life of the process and never refreshed.
		 */
		private static JSONObject envDetails = null;

		/**
		 * Double-checked lazy build: the fast path returns the snapshot once it is set, and the
		 * lock makes the PowerShell check run once. The object is filled in a temporary and
		 * assigned only when complete. A JSONException during the build leaves the field null, so
		 * the next call tries again, while an empty check result caches an empty object.
		 */
		public static JSONObject getEnvironmentDetails() {
			try {
				if (envDetails != null) {
					return envDetails;
				}
				synchronized (ENV_DETAILS_LOCK) {
					if (envDetails == null) {
						JSONObject envDetailsTemp = new JSONObject();
						List data = PSNativeHandler.checkInstallRequirements();
						if (!data.isEmpty()) {
							String valueString = data.get(0).toString();
							JSONObject obtainedDetails = new JSONObject(valueString);
							// .NET support reads only the first character of dotNetVersion as a
							// number, so 4.8 gives 4 and passes. PSVersion must parse as a whole
							// number: 5 passes and 2 fails.
							envDetailsTemp.put("HAS_REQUIRED_DOT_NET", Long.parseLong(obtainedDetails.getString("dotNetVersion").substring(0,1))>= 4 );
							
							envDetailsTemp.put("HAS_REQUIRED_PSVERSION", Long.parseLong(obtainedDetails.getString("PSVersion")) >= 3);
							
							envDetailsTemp.put("HAS_MSOL_MODULE",obtainedDetails.has("hasMsolModule")&&obtainedDetails.getBoolean("hasMsolModule"));
							
							envDetailsTemp.put("HAS_SKYPE_MODULE",obtainedDetails.has("hasSkypeModule")&&obtainedDetails.getBoolean("hasSkypeModule")&&PSNativeHandler.canUseSkypeModule());
							
							envDetailsTemp.put("HAS_AZUREAD_MODULE", obtainedDetails.has("hasAzureADModule")&&obtainedDetails.getBoolean("hasAzureADModule")&&PSNativeHandler.canUseAzureADModule());
							// IS_32_BIT_PRODUCT comes from the product build, not from the
							// PowerShell check.
							envDetailsTemp.put("IS_32_BIT_PRODUCT", ProductHandler.BUILD_ARCHITECTURE.equalsIgnoreCase("32"));
							envDetailsTemp.put("HAS_SIGNIN_ASSISTANT", obtainedDetails.getBoolean("hasSignInAssistant"));
						}
						envDetails = envDetailsTemp;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return envDetails;
		}

		public static JSONObject refreshAccount(Long accountId) throws Exception {
			return refreshAccount(accountId, HDTAuthHandler.getDefaultADSResourceBundle());
		}

		/**
		 * Refuses to refresh while reports are running for the account, logging the running
		 * reports and sessions. Otherwise it re-reads the stored row and retests and resaves it
		 * through updateAccount, with IS_UPDATE set so the duplicate check is skipped. It then
		 * runs PostConfiguration with IS_REFRESH_ACCOUNT even if the test failed. sSTATUS is added
		 * only when no eSTATUS came back.
		 */
		public static JSONObject refreshAccount(Long accountId, ADSResourceBundle rb) throws Exception {

			JSONObject status = new JSONObject();
			AuthUtil.getUserCredential().getUserId();

			if (AbstractListener.isReportsRunningForAccount(accountId)) {
				logger.info(AbstractListener.getRunningReportString());
				O365CredentialProvider.logSessionInfo(true);
				status.put("eSTATUS", rb.getString("o365.admin.office_365_stgs.acc_refresh_running"));
			} else {
				JSONObject accountDetails = getAccountDetails(accountId).put("IS_UPDATE", true);
				status = updateAccount(accountDetails);
				accountDetails.put("IS_REFRESH_ACCOUNT", true);
				new PostConfiguration(accountDetails);
				if (!status.has("eSTATUS")) {
					status.put("sSTATUS", rb.getString("o365.admin.office_365_stgs.acc_refresh_successfully"));
				}
			}
			return status;
		}

		/**
		 * Reads the tenant's unified audit log flag through an Exchange session. The result starts
		 * as true, so a missing session or an empty result reports the log as enabled. A severe
		 * NativeException becomes an Exception carrying the native message, while JSON errors are
		 * printed and the current value returned.
		 */
		public static boolean isUnifiedAuditLogEnabled(Long accountId) throws Exception {
			Boolean auditEnabled = true;
			try {
				String command = "Get-AdminAuditLogConfig|select UnifiedAuditLogIngestionEnabled";
				O365CredentialProvider.O365Credential credentials = getCredential(accountId);
				SessionInfo sessionInfo = PSNativeHandler.acquireSessions(credentials, EXCHANGE);
				if (sessionInfo != null) {
					List data = PSNativeHandler.execExchangeCommandSyncList(command,
							new String[] { "UnifiedAuditLogIngestionEnabled" }, sessionInfo, new NativeException());
					if (data != null && !data.isEmpty()) {
						auditEnabled = new JSONObject(data.get(0).toString()).getBoolean("UnifiedAuditLogIngestionEnabled");
					}
				}
			} catch (NativeException ne) {
				String severity = ne.getSeverityLevel("POWERSHELL");
				if (severity != null && severity.equals("SEVERE")) {
					throw new Exception(ne.getErrorMessage().getString("NATIVE_ERROR_MESSAGE"));
				}
			} catch (JSONException jsonException) {
				jsonException.printStackTrace();
			}
			return auditEnabled;
		}

		public static JSONObject checkAndEnableUnifiedAuditLog(Long o365AccountId) {
			return checkAndEnableUnifiedAuditLog(o365AccountId, HDTAuthHandler.getDefaultADSResourceBundle());
		}

		/**
		 * Starts a new thread that enables the unified audit log and then mailbox auditing, and
		 * returns at once with a triggered message. The outcome of either step is never reported
		 * back to the caller.
		 */
		public static JSONObject checkAndEnableUnifiedAuditLog(final Long o365AccountId, ADSResourceBundle rb) {
			JSONObject status = new JSONObject();
			try {
				new Thread(new Runnable() {

					@Override
					public void run() {
						enableUnifiedAuditLog(o365AccountId);
						enableMailBoxAudit(o365AccountId);
					}
				}).start();
				status.put("sSTATUS", rb.getString("o365.admin.office_365_stgs.unified_auditlog_enable_triggered"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return status;
		}

		public static JSONObject enableUnifiedAuditLog(Long o365AccountId) {
			return enableUnifiedAuditLog(o365AccountId, HDTAuthHandler.getDefaultADSResourceBundle());
		}

		/**
		 * Runs a script that sets the unified audit log flag only when it is false and then reads
		 * it back. A SEVERE error sets eSTATUS and throws; the catch prints it, and the status
		 * with eSTATUS is still returned. A read-back of false also gives eSTATUS. Anything else,
		 * including a null result when no session was acquired, gives sSTATUS.
		 */
		public static JSONObject enableUnifiedAuditLog(Long o365AccountId, ADSResourceBundle rb) {
			JSONObject status = new JSONObject();
			try {
				String command = "$aalc=get-AdminAuditLogConfig; if($aalc.UnifiedAuditLogIngestionEnabled -eq $false){Set-AdminAuditLogConfig -UnifiedAuditLogIngestionEnabled:$True; $aalc  = Get-AdminAuditLogConfig; };$aalc|select UnifiedAuditLogIngestionEnabled;";
				NativeException ne = new NativeException();
				O365CredentialProvider.O365Credential credentials = getCredential(o365AccountId);
				SessionInfo sessionInfo = PSNativeHandler.acquireSessions(credentials, EXCHANGE);
				List result = null;
				if (sessionInfo != null) {
					result = PSNativeHandler.execExchangeCommandSyncList(command, new String[] { "UnifiedAuditLogIngestionEnabled" }, sessionInfo, ne);
				}

				String severity = ne.getSeverityLevel("POWERSHELL");
				if (severity != null && severity.equals("SEVERE")) {
					status.put("eSTATUS", rb.getString("o365.admin.office_365_stgs.unified_auditlog_enable_failed"));
					throw new Exception(ne.getErrorMessage().getString("NATIVE_ERROR_MESSAGE"));
				} else if (result != null && !result.isEmpty() && !new JSONObject(result.get(0).toString()).getBoolean("UnifiedAuditLogIngestionEnabled")) {
					status.put("eSTATUS", rb.getString("o365.admin.office_365_stgs.unified_auditlog_enable_failed"));
				} else {
					status.put("sSTATUS", rb.getString("o365.admin.office_365_stgs.unified_auditlog_enabled"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return status;
		}

		/**
		 * Enables the unified audit log and turns on auditing for every mailbox, with fixed owner,
		 * admin and delegate action lists. A missing session or a severe PowerShell error throws,
		 * but the catch only prints it, so callers never learn of the failure.
		 */
		public static void enableMailBoxAudit(Long o365AccountId) {
			try {
				String command = "Set-AdminAuditLogConfig -UnifiedAuditLogIngestionEnabled:$True;"
						+ "Get-Mailbox -ResultSize unlimited |Set-Mailbox -AuditEnabled $true "
						+ "-AuditOwner Create,HardDelete,MailboxLogin,Move,MoveToDeletedItems,SoftDelete,Update "
						+ "-AuditAdmin  " + " Copy, Create, FolderBind, HardDelete, MessageBind, Move, MoveToDeletedItems, SendAs, SendOnBehalf, SoftDelete, Update "
						+ "-AuditDelegate Create, FolderBind, SendAs, SendOnBehalf, SoftDelete, HardDelete, Update, Move, MoveToDeletedItems;";
				NativeException ne = new NativeException();
				O365CredentialProvider.O365Credential credentials = getCredential(o365AccountId);
				SessionInfo sessionInfo = PSNativeHandler.acquireSessions(credentials, EXCHANGE);
				if (sessionInfo == null) {
					throw new Exception("Session unavailable");
				}
				PSNativeHandler.execExchangeCommandSyncHashtable(command, new String[] {}, sessionInfo, ne);
				String severity = ne.getSeverityLevel("POWERSHELL");
				if (severity != null && severity.equals("SEVERE")) {
					throw new Exception(ne.getErrorMessage().getString("NATIVE_ERROR_MESSAGE"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Builds the account list and a per-account Exchange URI map for the current user's
		 * accounts. URIs are keyed by the account ID as a string and fall back to
		 * DEFAULT_EXCHANGE_URI by the same rule getCredential uses. SELECTED_ACCOUNT is set to the
		 * account flagged default, when that account is visible.
		 */
		public static JSONObject getURISettings() throws Exception {
			JSONObject retObj = new JSONObject();
			JSONObject o365AccountURI = new JSONObject();
			JSONArray o365Accounts = new JSONArray();
			JSONArray tempArr = getAccounts();
			if (tempArr == null) {
				tempArr = new JSONArray();
			}
			for (int i = 0; i < tempArr.length(); i++) {
				JSONObject tempObj = tempArr.getJSONObject(i);
				if (tempObj.has(O365_ACCOUNT_ID)) {
					JSONObject account = new JSONObject();
					account.put("CLIENT_VALUE", tempObj.getString(O365_ACCOUNT));
					account.put("SERVER_VALUE", tempObj.getLong(O365_ACCOUNT_ID));
					if (tempObj.has(EXCHANGE_URI) 
							&& !tempObj.getString(EXCHANGE_URI).isEmpty()
							&& !tempObj.getString(EXCHANGE_URI).trim().equalsIgnoreCase("null")) {
						o365AccountURI.put(tempObj.get(O365_ACCOUNT_ID).toString(),
								tempObj.getString(EXCHANGE_URI));
					} else {
						o365AccountURI.put(tempObj.get(O365_ACCOUNT_ID).toString(),DEFAULT_EXCHANGE_URI);
					}
					o365Accounts.put(account);
					if (tempObj.getBoolean(IS_DEFAULT_ACCOUNT)) {
						retObj.put("SELECTED_ACCOUNT", tempObj.getLong(O365_ACCOUNT_ID));
					}
				}
			}
			retObj.put("O365_ACCOUNTS", o365Accounts);
			retObj.put("O365_ACCOUNT_URI", o365AccountURI);
			return retObj;
		}

		/**
		 * Fills every column missing from the request with its stored value, PASSWORD included, so
		 * updateAccount tests and saves a complete record even when only a few fields were sent.
		 * The row must exist; otherwise accRow is null and the method throws.
		 */
		public static JSONObject updateURISettings(JSONObject accountDetails) throws Exception {
			Criteria crit = new Criteria(
					Column.getColumn(O365_ACCOUNT_CONFIGURATION, O365_ACCOUNT_ID),
					accountDetails.getLong(O365_ACCOUNT_ID), QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, crit);
			Row accRow = dObj.getRow(O365_ACCOUNT_CONFIGURATION);
			List<String> columns = accRow.getColumns();
			for (String column : columns) {
				if (!accountDetails.has(column)) {
					accountDetails.put(column, accRow.get(column));
				}
			}
			JSONObject status = updateAccount(accountDetails);
			return status;
		}

		public static JSONObject getSystemDetails() {
			return ProductHandler.getSystemRequirementStatus();
		}

		/**
		 * Maps a PowerShell error object to a message key. Tests run in a fixed order and the
		 * first match wins; message text, error code and category are each compared in lower case,
		 * apart from the specific code in the first test. A message containing access is denied
		 * returns access_denied even if the category says PermissionDenied. With no match, or when
		 * CATEGORY, ERROR_CODE or UNMODIFIED_ERROR_MSG is missing, the result is -.
		 */
		public static String getAccountCustomErrorMsg(JSONObject errorObject) {
			try {
				String category = (String) errorObject.get("CATEGORY");
				String fqid = (String) errorObject.get("ERROR_CODE");
				String error = (String) errorObject.get("UNMODIFIED_ERROR_MSG");
				// This error-code test is case-sensitive, unlike the later error-code tests, which
				// lowercase the code first.
				if (error.toLowerCase().contains("incorrect") || fqid.contains("0x80048821")) {
					return "o365.admin.office_365_stgs.exception.invalid_username_password";
				}
				if (error.toLowerCase().contains("unable to authenticate")) {
					return "o365.admin.office_365_stgs.exception.check_username_format";
				}
				if (error.toLowerCase().contains("blocked")) {
					return "o365.admin.office_365_stgs.exception.account_blocked";
				}
				if (error.toLowerCase().contains("password must be changed")) {
					return "o365.admin.office_365_stgs.exception.change_password";
				}
				if (error.toLowerCase().contains("credentials could not be authenticated")) {
					return "o365.admin.office_365_stgs.exception.multi_factor_auth";
				}
				if (fqid.toLowerCase().contains("accessdenied") || error.toLowerCase().contains("access denied")
						|| error.toLowerCase().contains("access is denied")) {
					return "o365.admin.office_365_stgs.exception.access_denied";
				}
				if (error.toLowerCase().contains("password expired")) {
					return "o365.admin.office_365_stgs.exception.password_expired";
				}
				if (error.toLowerCase().contains("logon failure") || error.toLowerCase().contains("unknown username")
						|| error.toLowerCase().contains("bad password")) {
					return "o365.admin.office_365_stgs.exception.logon_failure";
				}
				if (error.toLowerCase().contains("hostname could not be parsed")
						|| fqid.toLowerCase().contains("computernotfound")
						|| error.toLowerCase().contains("server name cannot be resolved")) {
					return "o365.admin.office_365_stgs.exception.account_computer_not_found";
				}
				if (fqid.toLowerCase().contains("pssessionopenfailed") || category.toLowerCase().contains("openerror")) {
					return "o365.admin.office_365_stgs.exception.open_error";
				}
				if (category.toLowerCase().contains("invaliddata")) {
					return "o365.admin.office_365_stgs.exception.invalid_data";
				}
				if (category.toLowerCase().contains("permissiondenied")) {
					return "o365.admin.office_365_stgs.exception.permission_denied";
				}
				if (category.toLowerCase().contains("connectionerror")) {
					return "o365.admin.office_365_stgs.exception.connection_error";
				}
				if (category.toLowerCase().contains("authenticationerror")) {
					return "o365.admin.office_365_stgs.exception.authentication_error";
				}
				if (category.toLowerCase().contains("invalidargument")) {
					return "o365.admin.office_365_stgs.exception.invalid_argument";
				}
				if (category.toLowerCase().contains("invalidoperation")) {
					return "o365.admin.office_365_stgs.exception.invalid_operation";
				}
				if (category.toLowerCase().contains("invalidresult")) {
					return "o365.admin.office_365_stgs.exception.invalid_result";
				}
				if (category.toLowerCase().contains("invalidtype")) {
					return "o365.admin.office_365_stgs.exception.invalid_type";
				}
				if (category.toLowerCase().contains("notenabled")) {
					return "o365.admin.office_365_stgs.exception.not_enabled";
				}
				if (category.toLowerCase().contains("notimplemented")) {
					return "o365.admin.office_365_stgs.exception.not_implemented";
				}
				if (category.toLowerCase().contains("notinstalled")) {
					return "o365.admin.office_365_stgs.exception.not_installed";
				}
				if (category.toLowerCase().contains("notspecified")) {
					return "o365.admin.office_365_stgs.exception.not_specified";
				}
				if (category.toLowerCase().contains("objectnotfound")) {
					return "o365.admin.office_365_stgs.exception.object_not_found";
				}
				if (category.toLowerCase().contains("operationstopped")) {
					return "o365.admin.office_365_stgs.exception.operation_stopped";
				}
				if (category.toLowerCase().contains("operationtimeout")) {
					return "o365.admin.office_365_stgs.exception.operation_timeout";
				}
				if (category.toLowerCase().contains("protocolerror")) {
					return "o365.admin.office_365_stgs.exception.protocol_error";
				}
				if (category.toLowerCase().contains("readerror")) {
					return "o365.admin.office_365_stgs.exception.read_error";
				}
				if (category.toLowerCase().contains("resourcebusy")) {
					return "o365.admin.office_365_stgs.exception.resource_busy";
				}
				if (category.toLowerCase().contains("resourceexists")) {
					return "o365.admin.office_365_stgs.exception.resource_exists";
				}
				if (category.toLowerCase().contains("resourceunavailable")) {
					return "o365.admin.office_365_stgs.exception.resource_unavailable";
				}
				if (category.toLowerCase().contains("securityerror")) {
					return "o365.admin.office_365_stgs.exception.security_error";
				}
				if (category.toLowerCase().contains("syntaxerror")) {
					return "o365.admin.office_365_stgs.exception.syntax_error";
				}
				if (category.toLowerCase().contains("parsererror")) {
					return "o365.admin.office_365_stgs.exception.parser_error";
				}
				if (category.toLowerCase().contains("metadataerror")) {
					return "o365.admin.office_365_stgs.exception.meta_data_error";
				}
				if (category.toLowerCase().contains("limitsexceeded")) {
					return "o365.admin.office_365_stgs.exception.limits_exceeded";
				}
				if (category.toLowerCase().contains("closeerror")) {
					return "o365.admin.office_365_stgs.exception.close_error";
				}
				if (category.toLowerCase().contains("deadlockdetected")) {
					return "o365.admin.office_365_stgs.exception.dead_lock_detected";
				}
				if (category.toLowerCase().contains("deviceerror")) {
					return "o365.admin.office_365_stgs.exception.device_error";
				}
				if (category.toLowerCase().contains("fromstderr")) {
					return "o365.admin.office_365_stgs.exception.from_std_err";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "-";
		}

		/**
		 * Lists the tenant's domains through the REST API and falls back to PowerShell only when
		 * the REST call throws MSRestAPIException. The fallback runs Get-MsolDomain with the
		 * default admin user's credential and renames Name to id, Authentication to
		 * authenticationType, and Status Verified to isVerified, so updateDomains reads either
		 * shape the same way. A fallback with no session or no rows yields an empty array.
		 */
		public static JSONArray getDomains(JSONObject accountDetails) throws Exception {
			JSONArray domains = null;
			try {
				domains = MSRestAPIHandler.getDomains(accountDetails, false);
			} catch (MSRestAPIException e) {
				NativeException nativeExeption = new NativeException();
				O365CredentialProvider.O365Credential credentials = getCredential(accountDetails.getLong(O365_ACCOUNT_ID),
						RoleHandler.getDefaultAdminUserId());
				String[] columnList = { "Name", "Status", "Authentication" };
				String command = "Get-Msoldomain";
				SessionInfo sessionInfo = PSNativeHandler.acquireSessions(credentials, MSOL);
				List data = null;
				if (sessionInfo != null) {
					data = PSNativeHandler.execMSOnlineCommandSyncList(command, columnList, sessionInfo,
							nativeExeption);
				}
				domains = new JSONArray();
				if (data != null && !data.isEmpty()) {
					for (int i = 0; i < data.size(); i++) {
						JSONObject domain = new JSONObject(data.get(i).toString());
						domain.put("id", domain.get("Name"));
						domain.put("authenticationType", domain.get("Authentication"));
						if (domain.optString("Status").equalsIgnoreCase("Verified")) {
							domain.put("isVerified", true);
						} else {
							domain.put("isVerified", false);
						}
						domains.put(domain);
					}
				}
			}
			return domains;
		}

		/**
		 * Syncs domains for every stored account row, licensed or not, using each account's own
		 * login name and the default admin user. Failures inside updateDomains(account) are caught
		 * there, so the remaining accounts still run.
		 */
		public static void updateDomains() {
			try {
				JSONArray accounts = getAccountDetails();
				Long userId = RoleHandler.getDefaultAdminUserId();
				for (int i = 0; i < accounts.length(); i++) {
					JSONObject account = accounts.getJSONObject(i);
					account.put(USER_NAME, account.getString(ACCOUNT_NAME));
					account.put("USER_ID", userId);
					updateDomains(account);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Makes the account's O365Domains rows match what getDomains returns. Existing rows, found
		 * by DOMAIN_NAME among the rows already read, are updated, new names are added, and rows
		 * whose names were not returned are deleted, all in one persistence update. TENANT is
		 * written into accountDetails as a side effect.
		 */
		public static void updateDomains(JSONObject accountDetails) {
			try {
				Long accountId = accountDetails.getLong(O365_ACCOUNT_ID);
				Criteria c = new Criteria(Column.getColumn("O365Domains", O365_ACCOUNT_ID),accountId,QueryConstants.EQUAL);
				DataObject domainsDO = CommonUtil.getPersistenceLite().get("O365Domains",c);
				JSONArray domains = getDomains(accountDetails);
				List<String> domainList = new ArrayList<>();
				String tenant = null;
				for (int i = 0; i < domains.length(); i++) {
					JSONObject domain = domains.getJSONObject(i);
					Row r = domainsDO.getRow("O365Domains",new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), domain.get("id"),QueryConstants.EQUAL, false));
					// The tenant name is a domain containing .onmicrosoft.com but not
					// .mail.onmicrosoft.com. If several match, the last one in returned order
					// wins, and TENANT is null when none does.
					if (domain.optString("id").contains(".onmicrosoft.com") && !domain.optString("id").contains(".mail.onmicrosoft.com")) {
						tenant = domain.getString("id");
					}
					if (r != null) {
						r.set("DOMAIN_NAME", domain.get("id"));
						r.set("DOMAIN_DN", domain.get("id"));
						r.set("AUTHENTICATION", domain.get("authenticationType"));
						// Verification is stored as the text Verified or Unverified, the values
						// getAccountDomains filters and sorts on.
						r.set("STATUS", domain.optBoolean("isVerified") ? "Verified" : "Unverified");
						r.set("O365_ACCOUNT_ID", accountId);
						domainsDO.updateRow(r);
					} else {
						r = new Row("O365Domains");
						r.set("DOMAIN_NAME", domain.get("id"));
						r.set("DOMAIN_DN", domain.get("id"));
						r.set("AUTHENTICATION", domain.get("authenticationType"));
						r.set("STATUS", domain.optBoolean("isVerified") ? "Verified" : "Unverified");
						r.set("O365_ACCOUNT_ID", accountId);
						domainsDO.addRow(r);
					}
					domainList.add(domain.getString("id"));
				} 
				accountDetails.put("TENANT", tenant);
				// Deletion is limited to this account's rows by AND-ing with the account criteria,
				// so other accounts' domains are untouched.
				domainsDO.deleteRows("O365Domains", c.and(new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"),domainList.toArray(new String[domainList.size()]), QueryConstants.NOT_IN)));
				CommonUtil.getPersistenceLite().update(domainsDO);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * True when any licensed account has REST_API_AUTH_ENABLED set; a failed query reports
		 * false.
		 */
		public static boolean isRestAPIAuthEnabled() {
			boolean isO365AuthForTechnician = false;
			try {
				Criteria criteria = new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, "LICENSE_STATUS"),
						true, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, "REST_API_AUTH_ENABLED"),
						true, QueryConstants.EQUAL, false));
				DataObject dObj = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, criteria);
				if (!dObj.isEmpty()) {
					isO365AuthForTechnician = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return isO365AuthForTechnician;
		}
		
		/**
		 * Sets the account's REST_API_AUTH_ENABLED flag; an unknown ID changes nothing and raises
		 * no error.
		 */
		public static void enableRestAPIAuth(Long accountId,boolean isEnabled) throws Exception {
			Criteria criteria = new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, O365_ACCOUNT_ID),
					accountId, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, criteria);
			if(!dObj.isEmpty()) {
				Row r = dObj.getFirstRow(O365_ACCOUNT_CONFIGURATION);
				r.set("REST_API_AUTH_ENABLED", isEnabled);
				dObj.updateRow(r);
				CommonUtil.getPersistence().update(dObj);
			}
		}

		/**
		 * True when any licensed account has AZURE_AD_APP_STATUS SUCCESS, the same value
		 * getAccounts treats as enabled.
		 */
		public static boolean isRestAPIEnabledAnyTenant() {
			boolean isRestAPIEnabledTenant = false;
			try {
				Criteria criteria = new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, "LICENSE_STATUS"),
						true, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, "AZURE_AD_APP_STATUS"),
						"SUCCESS", QueryConstants.EQUAL, false));
				DataObject dObj = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, criteria);
				if (!dObj.isEmpty()) {
					isRestAPIEnabledTenant = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return isRestAPIEnabledTenant;
		}
		
		/**
		 * Finds the environment for domainName by reading the account and domain tables under a
		 * domain-name criterion and taking the first account-configuration row. No match, or any
		 * failure, returns null rather than the default.
		 */
		public static String getAzureEnvironment(String domainName) {
			List<String> tables = new ArrayList<String>();
			String azureEnvironment = null;
			try {
				tables.add("O365AccountConfiguration");
				tables.add("O365Domains");
				Criteria c = new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), domainName,
						QueryConstants.EQUAL, false);
				DataObject dObj = CommonUtil.getPersistence().get(tables, c);
				azureEnvironment = dObj.getFirstRow("O365AccountConfiguration").get(AZURE_ENVIRONMENT)
						.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return azureEnvironment;
		}
		
		/**
		 * Each public overload passes exactly one source, so only one branch of the private method
		 * applies.
		 */
		public static String getOptAzureEnvironment(JSONObject object) {
			return getOptAzureEnvironment(object,null);
		}
		
		public static String getOptAzureEnvironment(Properties properties) {
			return getOptAzureEnvironment(null,properties);
		}
		
		/**
		 * Reads AZURE_ENVIRONMENT from whichever source is given; when both are given, the
		 * Properties value wins. A missing JSON key throws, is caught and logged, and, like a
		 * missing property, yields DEFAULT_AZURE_ENVIRONMENT. Callers therefore always get a
		 * non-null name: an object without AZURE_ENVIRONMENT gives AzureCloud.
		 */
		private static String getOptAzureEnvironment(JSONObject object, Properties properties) {
			String azureEnvironment = null;
			try {
				if (object != null) {
					azureEnvironment = (String) object.get(AZURE_ENVIRONMENT);
				}
				if (properties != null) {
					azureEnvironment = (String) properties.get(AZURE_ENVIRONMENT);
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.log(Level.FINE, "Exception while getting Azure Environment, Hence switching to default Azure Environmnet");
			}
			return azureEnvironment != null?azureEnvironment:DEFAULT_AZURE_ENVIRONMENT;
		}
		

}

/*  o365.admin.office_365_stgs.exception.invalid_username_password
	o365.admin.office_365_stgs.exception.check_username_format
	o365.admin.office_365_stgs.exception.account_blocked
	o365.admin.office_365_stgs.exception.change_password
	o365.admin.office_365_stgs.exception.multi_factor_auth
	o365.admin.office_365_stgs.exception.access_denied
	o365.admin.office_365_stgs.exception.password_expired
	o365.admin.office_365_stgs.exception.logon_failure
	o365.admin.office_365_stgs.exception.account_computer_not_found
	o365.admin.office_365_stgs.exception.open_error
	o365.admin.office_365_stgs.exception.invalid_data
	o365.admin.office_365_stgs.exception.permission_denied
	o365.admin.office_365_stgs.exception.connection_error
	o365.admin.office_365_stgs.exception.authentication_error
	o365.admin.office_365_stgs.exception.invalid_argument
	o365.admin.office_365_stgs.exception.invalid_operation
	o365.admin.office_365_stgs.exception.invalid_result
	o365.admin.office_365_stgs.exception.invalid_type
	o365.admin.office_365_stgs.exception.not_enabled
	o365.admin.office_365_stgs.exception.not_implemented
	o365.admin.office_365_stgs.exception.not_installed
	o365.admin.office_365_stgs.exception.not_specified
	o365.admin.office_365_stgs.exception.object_not_found
	o365.admin.office_365_stgs.exception.operation_stopped
	o365.admin.office_365_stgs.exception.operation_timeout
	o365.admin.office_365_stgs.exception.protocol_error
	o365.admin.office_365_stgs.exception.read_error	
	o365.admin.office_365_stgs.exception.resource_busy
	o365.admin.office_365_stgs.exception.resource_exists
	o365.admin.office_365_stgs.exception.resource_unavailable
	o365.admin.office_365_stgs.exception.security_error
	o365.admin.office_365_stgs.exception.syntax_error
	o365.admin.office_365_stgs.exception.parser_error
	o365.admin.office_365_stgs.exception.meta_data_error
	o365.admin.office_365_stgs.exception.limits_exceeded
	o365.admin.office_365_stgs.exception.close_error
	o365.admin.office_365_stgs.exception.dead_lock_detected
	o365.admin.office_365_stgs.exception.device_error
	o365.admin.office_365_stgs.exception.from_std_err
*/
