/*
 * Drives a multi-factor login and tracks failed logins. getAuthDOList loads the authenticators of
 * the MULTI_FACTOR_AUTH service from the AAA PAM tables once and caches them, grouped by execution
 * order. getMultiFactorConfig turns them into a per-login status map of unauthenticated factors.
 * getCurrentAuthFactor, setCurrentAuthFactorStatus and getNextFactorAuth then walk that map in
 * ascending order. On the failed-login side, updateLoginStatus and isUserBlocked share one
 * ADSUsersBadLoginStatus row per login name and domain: the first counts failures and sets the
 * session's showCaptcha flag, the second applies the ADSBlockUserConfig limits.
 */
package com.calvodex.ads.fw.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.captcha.CaptchaUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ADSAuthenticatorUtil {

	private static Logger logger = Logger.getLogger("ADSLogger");
	public static final String AUTHDO_LIST = "AUTHDO_LIST";
	public static final String IS_AUTHENTICATED = "IS_AUTHENTICATED";
	public static final String MULTI_FACTOR_SERVICE = "MULTI_FACTOR_AUTH";
	public static final Long FIRST_FACTOR_AUTH = 1L;
	public static final Long SECOND_FACTOR_AUTH = 2L;
	/**
	 * Cache filled only by getAuthDOList and never cleared here, so PAM configuration changes are
	 * not seen until the class is reloaded.
	 */
	private static TreeMap<Long, List<ADSAuthDO>> multiFactorAuthDOs = null;
	/**
	 * Key read from a domain's details to get its mapped name; it comes from the product parameter
	 * AAALOGIN_VS_DOMAINDETAILS_MAPPING_PARAM, or "DOMAIN_NAME" when that parameter is null.
	 */
	private static String domainDetailsVsAAALoginMappingParam = null;
	/**
	 * Grows by one entry per distinct domain looked up; nothing here removes entries.
	 */
	private static Map<String, String> domainDetailsVsAAALoginDomainMap = null;
	public static final String ADS_AUTHENTICATION = CommonUtil.getApplicationDomainName();

	static {
		domainDetailsVsAAALoginDomainMap = Collections.synchronizedMap(new HashMap<String, String>());
		if (CommonUtil.getProductParamValue("AAALOGIN_VS_DOMAINDETAILS_MAPPING_PARAM") != null) {
			domainDetailsVsAAALoginMappingParam = CommonUtil
					.getProductParamValue("AAALOGIN_VS_DOMAINDETAILS_MAPPING_PARAM");
		} else {
			domainDetailsVsAAALoginMappingParam = "DOMAIN_NAME";
		}
	}

	/**
	 * The application's own domain, matched case-insensitively, maps to itself. Any other domain
	 * is served from the cache, or else looked up in its domain details and cached. A null
	 * domainName, or details lacking the mapping key, throws; the exception is logged and null is
	 * returned with nothing cached.
	 */
	public static String getAAAMappingDomainName(String domainName) {
		String domainMapValue = null;
		try {
			if (domainName.equalsIgnoreCase(ADS_AUTHENTICATION)) {
				domainMapValue = domainName;
			} else if (domainDetailsVsAAALoginDomainMap.containsKey(domainName)) {
				domainMapValue = domainDetailsVsAAALoginDomainMap.get(domainName);
			} else {
				domainMapValue = ADSDomainHandler.getDomainDetails(domainName).getString(domainDetailsVsAAALoginMappingParam);
				domainDetailsVsAAALoginDomainMap.put(domainName, domainMapValue);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return domainMapValue;
	}

	/**
	 * Each call builds a new map, so every login keeps its own IS_AUTHENTICATED flags. Example:
	 * orders 1 and 2 give {1:{AUTHDO_LIST:[..], IS_AUTHENTICATED:false}, 2:{..}}. If an exception
	 * occurs, the entries added so far are returned.
	 */
	public static TreeMap<Long, JSONObject> getMultiFactorConfig() {
		TreeMap<Long, JSONObject> multiFactorConfig = new TreeMap<Long, JSONObject>();
		try {
			TreeMap<Long, List<ADSAuthDO>> authDOs = getAuthDOList();
			Iterator it = authDOs.keySet().iterator();

			while (it.hasNext()) {
				JSONObject details = new JSONObject();
				Long execOrder = (Long) it.next();
				List<ADSAuthDO> authDo = authDOs.get(execOrder);
				details.put(AUTHDO_LIST, authDo);
				details.put(IS_AUTHENTICATED, Boolean.FALSE);
				multiFactorConfig.put(execOrder, details);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getMultiFactorConfig", e);
		}
		return multiFactorConfig;
	}

	/**
	 * Synchronized, so only one thread builds the cache. The first query lists the service's
	 * AaaPamConf rows sorted by EXECORDER. Each row's module is then fetched with its options and
	 * wrapped in an ADSAuthDO. Modules with the same order share one list, e.g. A and B at order 1
	 * and C at order 2 give {1:[A,B], 2:[C]}.
	 */
	public static synchronized TreeMap<Long, List<ADSAuthDO>> getAuthDOList() {
		if (multiFactorAuthDOs == null) {
			TreeMap<Long, List<ADSAuthDO>> authDOMap = new TreeMap<Long, List<ADSAuthDO>>();
			try {
				Table aaaService = Table.getTable("AaaService");
				Table pamConfTable = Table.getTable("AaaPamConf");
				Table pamTable = Table.getTable("AaaPamModule");
				Table pamOptionsTable = Table.getTable("AaaPamModuleOption");


				SelectQuery pamConfQuery = new SelectQueryImpl(pamConfTable);
				// The null table with "*" selects every column of the joined tables.
				pamConfQuery.addSelectColumn(Column.getColumn(null, "*"));
				pamConfQuery.addJoin(new Join(pamConfTable, aaaService, new String[]{"SERVICE_ID"}, new String[]{"SERVICE_ID"}, 2));
				Criteria serCri = new Criteria(Column.getColumn("AaaService", "NAME"), "MULTI_FACTOR_AUTH", 0);
				pamConfQuery.setCriteria(serCri);
				pamConfQuery.addSortColumn(new SortColumn(Column.getColumn("AaaPamConf", "EXECORDER"), true));

				DataObject multiFactor = CommonUtil.getPersistence().get(pamConfQuery);

				if (!multiFactor.isEmpty()) {
					Iterator it = multiFactor.getRows("AaaPamConf");
					// Built once outside the loop; each iteration replaces only its criteria to
					// pick one module.
					SelectQuery pamDetailsQuery = new SelectQueryImpl(pamConfTable);
					pamDetailsQuery.addSelectColumn(Column.getColumn(null, "*"));
					pamDetailsQuery.addJoin(new Join(pamConfTable, pamTable, new String[]{"PAMMODULE_ID"}, new String[]{"PAMMODULE_ID"}, 2));
					pamDetailsQuery.addJoin(new Join(pamConfTable, pamOptionsTable, new String[]{"PAMMODULE_ID"}, new String[]{"PAMMODULE_ID"}, 2));
					pamDetailsQuery.addJoin(new Join(pamConfTable, aaaService, new String[]{"SERVICE_ID"}, new String[]{"SERVICE_ID"}, 2));

					while (it.hasNext()) {
						Row pamConfRow = (Row) it.next();
						Long pamModuleId = (Long) pamConfRow.get("PAMMODULE_ID");
						// EXECORDER arrives as an Integer and is widened so keys compare with Long
						// factor ids such as FIRST_FACTOR_AUTH. Any other type throws and is
						// caught below.
						Long execOrder = (long) (Integer) pamConfRow.get("EXECORDER");

						Criteria c = new Criteria(Column.getColumn("AaaService", "NAME"), "MULTI_FACTOR_AUTH", 0);
						c = c.and(new Criteria(Column.getColumn("AaaPamModule", "PAMMODULE_ID"), pamModuleId, 0));

						pamDetailsQuery.setCriteria(c);

						DataObject pamObj = CommonUtil.getPersistence().get(pamDetailsQuery);
						List<ADSAuthDO> authDOList = new ArrayList<ADSAuthDO>();
						if (authDOMap.containsKey(execOrder)) {
							authDOList = authDOMap.get(execOrder);
						}
						authDOList.add(new ADSAuthDO(pamObj));
						authDOMap.put(execOrder, authDOList);
					}
				}
				// Cached only after a full, error-free build, even if empty. On failure the
				// partial map is returned uncached, so the next call retries.
				multiFactorAuthDOs = authDOMap;
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception in getAuthDOList", e);
				return authDOMap;
			}
		}
		return multiFactorAuthDOs;
	}

	/**
	 * Reads the part after the first '~' as the factor id, e.g. "AUTH~2~x" gives 2. A null input,
	 * no '~' or a non-numeric part returns null.
	 */
	public static Long getCurrentAuthFactor(String authFactorException) {
		try {
			String[] factor = authFactorException.split("~");
			return Long.valueOf(factor[1]);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getCurrentAuthFactor " + e.getMessage());
			return null;
		}
	}

	/**
	 * Updates the factor's JSONObject in place. An unknown factor id gives a null entry, whose
	 * exception is logged, and the map is unchanged.
	 */
	public static void setCurrentAuthFactorStatus(TreeMap<Long, JSONObject> mulitFactorStatus, Long currentFactor, Boolean status) {
		try {
			JSONObject factorDetails = mulitFactorStatus.get(currentFactor);
			factorDetails.put(IS_AUTHENTICATED, status);
			mulitFactorStatus.put(currentFactor, factorDetails);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in setCurrentAuthFactorStatus " + e.getMessage());
		}

	}

	/**
	 * TreeMap keys iterate in ascending order, so this returns the lowest factor not yet
	 * authenticated, e.g. {1:true, 2:false} gives 2. It returns null when all factors are done,
	 * the map is empty, or a flag is missing.
	 */
	public static Long getCurrentAuthFactor(TreeMap<Long, JSONObject> mulitFactorStatus) {
		try {
			Iterator keyIterator = mulitFactorStatus.keySet().iterator();
			while (keyIterator.hasNext()) {
				Long factorId = (Long) keyIterator.next();
				JSONObject factorDetails = mulitFactorStatus.get(factorId);
				Boolean isAuth = factorDetails.getBoolean(IS_AUTHENTICATED);
				if (!isAuth) {
					return factorId;
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getCurrentAuthFactor " + e.getMessage());
		}
		return null;
	}

	/**
	 * higherEntry picks the smallest factor above currentAuthFactor. If that factor is already
	 * authenticated, null is returned without looking further. The implementation class named by
	 * MULTI_FACTOR_AUTH_IMPL_CLASS is instantiated on every call to filter authenticators for the
	 * user. A factor left with none is marked authenticated and skipped by recursion. Example:
	 * factors 1, 2 and 3, current 1, factor 2 filters to empty: 2 is marked done and 3 is
	 * returned.
	 */
	public static Long getNextFactorAuth(TreeMap<Long, JSONObject> multiFactorStatus, Long currentAuthFactor, String userName, String domainName) {
		try {
			Map.Entry<Long, JSONObject> nextFactor = multiFactorStatus.higherEntry(currentAuthFactor);
			if (nextFactor == null) {
				return null;
			}
			JSONObject factorDetails = nextFactor.getValue();
			Boolean isAuth = factorDetails.getBoolean(IS_AUTHENTICATED);
			if (!isAuth) {
				Long factorId = nextFactor.getKey();
				List<ADSAuthDO> authDOs = (List<ADSAuthDO>) factorDetails.get(AUTHDO_LIST);

				// If the parameter is unset or the class cannot be loaded, the exception is caught
				// and null is returned.
				String className = CommonUtil.getProductParamValue("MULTI_FACTOR_AUTH_IMPL_CLASS");
				Class classToInvoke = Class.forName(className);
				ADSAuthInterface authInterface = (ADSAuthInterface) classToInvoke.newInstance();

				authDOs = authInterface.getAuthenticatorsList(factorId, authDOs, userName, domainName);

				// A null list from the implementation throws here and also ends with null.
				if (authDOs.size() > 0) {
					factorDetails.put(AUTHDO_LIST, authDOs);
					multiFactorStatus.put(factorId, factorDetails);
					return factorId;
				}
				factorDetails.put(IS_AUTHENTICATED, true);
				factorDetails.put(AUTHDO_LIST, new ArrayList<ADSAuthDO>());
				multiFactorStatus.put(factorId, factorDetails);

				return getNextFactorAuth(multiFactorStatus, factorId, userName, domainName);
			} else {
				return null;
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getNextFactorAuth " + e.getMessage());
			return null;
		}
	}

	/**
	 * Matches authRule case-insensitively against the names of the given authenticators. Otherwise
	 * it falls back to the database check. A null list or rule is logged and gives false.
	 */
	public static boolean isValidAuthRule(List<ADSAuthDO> authDOs, String authRule) {

		try {
			for (int i = 0; i < authDOs.size(); i++) {
				ADSAuthDO auth = authDOs.get(i);
				if (authRule.equalsIgnoreCase(auth.getName())) {
				  return true;
				}
			}
			if (isValidSecondaryAuthRule(authRule)) {
			  return true;	
			}
			return false;
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in isValidAuthRule", e);
		}

		return false;

	}
	
	/**
	 * True when at least one ADSTFAProviderModes row satisfies the criteria on ENABLED true,
	 * IS_PRIMARY false and MODE_NAME authRule. Query errors give false.
	 */
	public static boolean isValidSecondaryAuthRule (String authRule)	{
		try {
			Criteria criteria =  new Criteria(Column.getColumn("ADSTFAProviderModes", "ENABLED"), true, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSTFAProviderModes", "IS_PRIMARY"), false, 0));
			criteria = criteria.and(new Criteria(Column.getColumn("ADSTFAProviderModes", "MODE_NAME"), authRule, 0));
			DataObject dobj = CommonUtil.getPersistence().get("ADSTFAProviderModes",criteria);
			if(dobj.isEmpty()) {
			  return false;	
			}
			else {
			  return true;	
			}
		}
		catch(Exception ex)	{
			logger.log(Level.INFO,"",ex);
			return false;
		}
	}

	/**
	 * A session EXCLUDE_CAPTCHA of "true" skips all tracking. When captcha is off, counting still
	 * runs if user blocking is enabled, but no showCaptcha flag is written. Any exception, such as
	 * missing captcha settings, is logged and nothing is recorded.
	 */
	public static void updateLoginStatus(String loginName, String domainName, HttpServletRequest request, String loginStatus) {
		HttpSession session = request.getSession();
		JSONObject logonCaptchaSettings = CaptchaUtil.getLogonCaptchaSettings();
		String showCap = CaptchaUtil.getCaptchaParam("SHOW_LOGIN_CAPTCHA");
		boolean isCapEnabled = true;
		try {
			String excludeCaptcha = (String) session.getAttribute("EXCLUDE_CAPTCHA");

			boolean chkCaptcha = (excludeCaptcha != null && "true".equalsIgnoreCase(excludeCaptcha)) ? true : false;

			if(chkCaptcha == true) {
				return;	
			}

			DataObject dO = CommonUtil.getPersistence().get("ADSBlockUserConfig", (Criteria)null);
			JSONObject blockParams = JSONUtil.getTableFirstRowAsJSON(dO, "ADSBlockUserConfig");

			// Short-circuiting means the settings' IS_ENABLED is read only when SHOW_LOGIN_CAPTCHA
			// is set and not "false"; a stale showCaptcha flag is cleared.
			if (showCap == null || showCap.equals("false") || !logonCaptchaSettings.getBoolean("IS_ENABLED")) {
				if (session.getAttribute("showCaptcha") != null) {
					session.removeAttribute("showCaptcha");
				}

				// optBoolean yields false when IS_ENABLED is absent, so a missing block config
				// also ends tracking here.
				if(blockParams.optBoolean("IS_ENABLED") == false) 
					return;

				isCapEnabled = false;
			}

			JSONObject userBadLoginStatus = getUserBadLoginStatus(loginName, domainName);

			if (loginStatus.equalsIgnoreCase("success")) {
				if (userBadLoginStatus.length() != 0) {
					// Writes count 0 but keeps LAST_BAD_LOGIN_TIME. Because attempts is not 1,
					// FIRST_BAD_LOGIN_TIME stays too.
					setUserBadLoginStatus(loginName, domainName, 0, (Timestamp) userBadLoginStatus.get("LAST_BAD_LOGIN_TIME"));
				}
				if (isCapEnabled) {
					session.setAttribute("showCaptcha", "false");
				}
			} else {
				int attempts = 1;
				// The earlier flag is kept so that a captcha, once shown, stays shown on later
				// failures.
				String showCaptcha = (isCapEnabled) ? (String) session.getAttribute("showCaptcha") : null;
				Date date = new Date();
				Timestamp timeStamp = new Timestamp(date.getTime());

				// The count continues when the last failure was within TIME_TO_RESET minutes or
				// blocking is enabled; otherwise it restarts at 1. Example: TIME_TO_RESET 30,
				// count 2 and last failure 10 minutes ago give 3; 40 minutes ago with blocking off
				// gives 1.
				if ((userBadLoginStatus.length() != 0 && (timeStamp.getTime() < ((Timestamp) userBadLoginStatus.get("LAST_BAD_LOGIN_TIME")).getTime()
						+ logonCaptchaSettings.getInt("TIME_TO_RESET") * 60 * 1000))
						|| (userBadLoginStatus.length() != 0 && blockParams.optBoolean("IS_ENABLED"))) {
					attempts = userBadLoginStatus.getInt("BAD_LOGIN_COUNT") + 1;
				}

				setUserBadLoginStatus(loginName, domainName, attempts, timeStamp);

				// Example: MAX_INVALID_LOGIN 3 turns the captcha on at the third counted failure.
				if (isCapEnabled && (attempts >= logonCaptchaSettings.getInt("MAX_INVALID_LOGIN")
						|| (showCaptcha != null && showCaptcha.equals("true")))) {
					session.setAttribute("showCaptcha", "true");
				} else if (isCapEnabled) {
					session.setAttribute("showCaptcha", "false");
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO,
					"Exception while updating login status:: Captcha might not be configured", e);
		}
	}

	/**
	 * Returns an empty object when there is no row or on error; callers test length() for that.
	 * The values are the raw row values, so LAST_BAD_LOGIN_TIME is a Timestamp that callers cast.
	 */
	public static JSONObject getUserBadLoginStatus(String loginName, String domainName) {
		JSONObject loginData = new JSONObject();
		String tableName = "ADSUsersBadLoginStatus";

		try {
			Criteria criteria = new Criteria(Column.getColumn(tableName, "LOGIN_NAME"), loginName, 0);
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0));

			DataObject statusDO = CommonUtil.getPersistence().get(tableName, criteria);

			if (!statusDO.isEmpty()) {
				Row r = statusDO.getRow(tableName);
				loginData.put("BAD_LOGIN_COUNT", r.get("BAD_LOGIN_COUNT"));
				loginData.put("LAST_BAD_LOGIN_TIME", r.get("LAST_BAD_LOGIN_TIME"));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while getting user bad login status");
		}

		return loginData;
	}

	/**
	 * Inserts the row on first use, otherwise updates it. FIRST_BAD_LOGIN_TIME is set only when
	 * attempts is 1, which starts the reset window isUserBlocked measures. BLOCKING_STATUS is not
	 * touched. Errors are printed, not rethrown.
	 */
	private static void setUserBadLoginStatus(String loginName, String domainName, int attempts, Timestamp time) {
		String tableName = "ADSUsersBadLoginStatus";
		try {
			Criteria criteria = new Criteria(Column.getColumn(tableName, "LOGIN_NAME"), loginName, 0);
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0));

			DataObject statsDO = CommonUtil.getPersistence().get(tableName, criteria);

			if (statsDO.isEmpty()) {
				Row r = new Row(tableName);
				r.set("LOGIN_NAME", loginName);
				r.set("DOMAIN_NAME", domainName);
				r.set("BAD_LOGIN_COUNT", attempts);
				r.set("LAST_BAD_LOGIN_TIME", time);
				if (attempts == 1) {
					r.set("FIRST_BAD_LOGIN_TIME", time);
				}

				DataObject dO = CommonUtil.getPersistence().constructDataObject();
				dO.addRow(r);

				CommonUtil.getPersistence().add(dO);
			} else {
				Row r = statsDO.getFirstRow(tableName);
				r.set("BAD_LOGIN_COUNT", attempts);
				r.set("LAST_BAD_LOGIN_TIME", time);

				if (attempts == 1) {
					r.set("FIRST_BAD_LOGIN_TIME", time);
				}

				statsDO.updateRow(r);

				CommonUtil.getPersistence().update(statsDO);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false when blocking is off, the config lacks IS_ENABLED, or the user has no row. A
	 * missing field or null time throws, is logged, and also yields false. Both the block and
	 * reset branches write to the row, so a check can change state.
	 */
	public static boolean isUserBlocked(String loginName, String domainName) {
		// A block lasts for the blocking duration after the last bad login;
		// reaching the maximum attempts within that window blocks the user,
		// and the bad login count is reset once the reset time has passed.
		try {
			DataObject dO = CommonUtil.getPersistence().get("ADSBlockUserConfig", (Criteria)null);
			JSONObject blockParams = JSONUtil.getTableFirstRowAsJSON(dO, "ADSBlockUserConfig");

			if(!blockParams.has("IS_ENABLED") || blockParams.getBoolean("IS_ENABLED") == false) 
				return false;

			String tableName = "ADSUsersBadLoginStatus";
			Criteria cr = new Criteria(Column.getColumn(tableName, "LOGIN_NAME"), loginName, 0);
			Criteria c = cr.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0));

			DataObject statsDO = CommonUtil.getPersistence().get(tableName, c);
			if (statsDO.isEmpty()) {
				return false;
			}

			JSONObject userStats = JSONUtil.getTableFirstRowAsJSON(statsDO, tableName);

			Long curTime = System.currentTimeMillis();

			// Durations are configured in minutes and converted to milliseconds, e.g.
			// BLOCKING_DURATION 15 adds 900000.
			Long blockTime = ((Timestamp) userStats.get("LAST_BAD_LOGIN_TIME")).getTime() + (blockParams.getLong("BLOCKING_DURATION") * 60 * 1000);
			Long resetTime = ((Timestamp) userStats.get("FIRST_BAD_LOGIN_TIME")).getTime() + (blockParams.getLong("RESET_TIME") * 60 * 1000);
			Long bStatus = userStats.getLong("BLOCKING_STATUS");
			Long maxAtt = blockParams.getLong("MAX_ATTEMPTS");
			int curAtt = userStats.getInt("BAD_LOGIN_COUNT");

			// Example: status 1 and 20 minutes past a 15-minute block clears count and status and
			// returns false; within the 15 minutes it returns true.
			if (bStatus == 1) {
				if (curTime > blockTime) {
					Row r = statsDO.getFirstRow(tableName);
					r.set("BAD_LOGIN_COUNT", 0);
					r.set("BLOCKING_STATUS", 0);
					statsDO.updateRow(r);
					CommonUtil.getPersistence().update(statsDO);
					return false;
				}
				return true;
			} else if (curAtt >= maxAtt && curTime < blockTime) {
				Row r = statsDO.getFirstRow(tableName);
				r.set("BLOCKING_STATUS", 1);
				statsDO.updateRow(r);
				CommonUtil.getPersistence().update(statsDO);
				return true;
			} else if (resetTime < curTime) {
				Row r = statsDO.getFirstRow(tableName);
				r.set("BAD_LOGIN_COUNT", 0);
				statsDO.updateRow(r);
				CommonUtil.getPersistence().update(statsDO);
				return false;
			}

		} catch (final Exception e) {
			logger.log(Level.INFO, "Exception while checking block status: ", e);
		}
		return false;
	}

	/**
	 * Clears the count and block flag of the "admin" login in the application domain; if no row
	 * exists, nothing is written. Unlike the other methods, failures are wrapped and rethrown to
	 * the caller.
	 */
	public static void unblockAdminAccount() throws Exception {
		try {
			String loginName = "admin";
			String domainName = ADS_AUTHENTICATION;
			String tableName = "ADSUsersBadLoginStatus";

			Criteria criteria = new Criteria(Column.getColumn(tableName, "LOGIN_NAME"), loginName, 0);
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0));

			DataObject statsDO = CommonUtil.getPersistence().get(tableName, criteria);

			if (!statsDO.isEmpty()) {
				Row r = statsDO.getFirstRow(tableName);
				r.set("BAD_LOGIN_COUNT", 0);
				r.set("BLOCKING_STATUS", 0);
				statsDO.updateRow(r);
				CommonUtil.getPersistence().update(statsDO);
			}
		} catch (Exception e) {
			throw new Exception(e);
		}
	}
}
