/*
 * Serves JSON for the client UI, picking a route by exact request URI, and handles GET and POST
 * the same way. Each route fills one JSON object, which is written as application/json; an
 * unmatched URI or the notification route writes an empty object, and any failure sets status 500
 * instead. The JS bundle route first may store the browser's language and country into the locale
 * table. Integrated-to-ADMP mode changes which session keys and locale table are read.
 */
package com.calvodex.rmp.init;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.rmp.admin.ServerSettings;
import com.calvodex.rmp.common.DidHandler;
import com.calvodex.rmp.common.i18n.JsMessage;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.db.dbhelper.GetAttributeData;
import com.calvodex.rmp.es.cluster.ESClusterHealthCheck;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.settings.DomainSettings;
import com.calvodex.rmp.technician.RMPTechnicianHandler;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.Reflector;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class Init extends HttpServlet {

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			JSONObject json = new JSONObject();
			HttpSession session = request.getSession();

			// Matching uses equals on the whole URI, so a trailing slash or extra segment matches
			// no branch and yields {}.
			if (request.getRequestURI().equals("/application/getUserInfo")) {
				// In integrated mode a reflective call through Reflector runs before the user info
				// is built.
				if (GeneralUtil.isRMPIntegratedToADMP()) {
					Reflector.licenseMgr.invoke(Reflector.getInstance);
				}
				json.put("userInfo", getUserInfo(session, request));
			} else if (request.getRequestURI().equals("/application/GetTabs")) {
				JSONObject actions = RMPTechnicianHandler.getActions(session, request, response);
				json.put("actions", actions);
			} else if (request.getRequestURI().equals("/application/getJSBundle")) {
				// Runs before the bundle lookup so any locale update is stored first.
				setBrowserDefaultLocale(request);
				JsMessage jsResourceBundle = ResourceBundleMgr.getInstance()
						.getJsMessageBundle(I18NUtil.getDefaultLocale());
				json.put("jsRb", jsResourceBundle.getJsonObject().toString());
			} else if (request.getRequestURI().equals("/application/getDomainDetails")) {
				json.put("domainDetails", DomainSettings.get(request));
			} else if (request.getRequestURI().equals("/application/getIsTabsDeprecated")) {
				json.put("isTabsDisplayed", GeneralUtil.displayDeprecatedTabs());
			} else if (request.getRequestURI().equals("/application/setESNotifications")) {
				// Adds nothing to json, so the response body is {}.
				ESClusterHealthCheck.setNotifications();
			}
			// Every route, including unmatched ones, reaches this write.
			response.setContentType("application/json;charset=utf-8");
			response.getWriter().print(json);
		} catch (Exception ex) {
			ex.printStackTrace();
			// Printing is the last step of the try, so a failure before it leaves the body empty.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Exceptions are printed and swallowed, so the bundle request goes on with whatever locale is
	 * stored.
	 */
	protected void setBrowserDefaultLocale(HttpServletRequest request) {
		try {
			Long loginId = GeneralUtil.getLoginIdFromSession(request.getSession());
			Long localeId = null;
			// With no locale id, for example no admpuserspersonal row, the longValue() calls below
			// throw and no update runs.
			if (GeneralUtil.isRMPIntegratedToADMP()) {
				localeId = getADMPLocaleId(loginId);
			} else {
				localeId = I18NUtil.getLocaleId(loginId);
			}

			// Only overwrite the stored locale while the user still has the default one
			if (((!GeneralUtil.isRMPIntegratedToADMP()) && localeId.longValue() == 1L)
					|| (GeneralUtil.isRMPIntegratedToADMP()
							&& ((localeId.longValue() == -1L)
									|| (localeId.longValue() == 0L)))) {
				Locale locale = request.getLocale();
				String language = locale.getLanguage();
				String country = locale.getCountry();
				if (language != null && country != null) {
					// Updates the single adslocaledetails row whose LOCALE_ID is 1, not a row per
					// user; a browser locale en-US stores language en and country US.
					UpdateQuery updateQuery = new UpdateQueryImpl("adslocaledetails");
					Criteria localeIdCriteria = new Criteria(Column.getColumn("adslocaledetails", "LOCALE_ID"),
							Long.valueOf(1L), 0);
					updateQuery.setUpdateColumn("LANGUAGE", language);
					updateQuery.setUpdateColumn("COUNTRY", country);
					updateQuery.setCriteria(localeIdCriteria);
					CommonUtil.getPersistence().update(updateQuery);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns LOCALE_ID from the first admpuserspersonal row for the login, or null when there is
	 * no row or the query fails.
	 */
	public static Long getADMPLocaleId(Long userId) {
		Long localeId = null;
		try {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("admpuserspersonal"));
			query.addSelectColumn(Column.getColumn("admpuserspersonal", "*"));
			Criteria crit = new Criteria(Column.getColumn("admpuserspersonal", "LOGIN_ID"), userId,
					0);
			query.setCriteria(crit);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if (!dataObj.isEmpty()) {
				Row localeIdRow = dataObj.getFirstRow("admpuserspersonal");
				localeId = (Long) localeIdRow.get("LOCALE_ID");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return localeId;
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// POST reuses the GET routing.
		doGet(request, response);
	}

	/**
	 * Reads its values from the session and settings; any exception propagates to doGet, which
	 * answers 500.
	 */
	private JSONObject getUserInfo(HttpSession session, HttpServletRequest request) throws Exception {
		JSONObject userInfo = new JSONObject();
		String loginName;
		Long loginId;
		if (GeneralUtil.isRMPIntegratedToADMP()) {
			loginName = (String) session.getAttribute("username");
			if (loginName == null) {
				// An unauthenticated request gives a null principal, so this throws.
				loginName = request.getUserPrincipal().getName();
			}
			loginId = (Long) session.getAttribute("SESSION_LOGIN_ID");
		} else {
			loginName = (String) session.getAttribute("LOGIN_NAME");
			loginId = (Long) session.getAttribute("LOGIN_ID");
		}

		String subscriptionType = (String) session.getAttribute("subscriptionType");
		String links = (String) session.getAttribute("links");

		// In standalone mode a missing session value leaves links null, and org.json's put with a
		// null value leaves LINKS out, as with other null session values below.
		if (GeneralUtil.isRMPIntegratedToADMP() && links == null) {
			links = LicenseUtil.getLicensingLinks().toString();
		}

		// Always reported as false.
		userInfo.put("IS_INTERNET_CONNECTED", false);

		// The mail server counts as configured only when the mailer settings contain
		// ADMIN_MAIL_ID.
		boolean isMailServerConfigured = ServerSettings.getMailerSettings(null).has("ADMIN_MAIL_ID");

		userInfo.put("IS_MAILSERVER_CONFIGURED", isMailServerConfigured);
		userInfo.put("IS_DEMO", LicenseUtil.isDemo());
		userInfo.put("IS_PPM_BUILD", GeneralUtil.displayDeprecatedTabs());
		userInfo.put("SUBSCRIPTION_TYPE", subscriptionType);
		userInfo.put("DOMAIN_VS_ROLES", (JSONObject) session.getAttribute("domainVsRoles"));
		userInfo.put("LOGON_USER", loginName);
		userInfo.put("IS_DOMAIN_USER", (Boolean) session.getAttribute("isDomainUser"));
		userInfo.put("ALL_DOMAINS_DELEGATED", (Boolean) session.getAttribute("allDomainsDelegated"));
		if (session.getAttribute("notification") != null) {
			userInfo.put("NOTIFICATION", (String) session.getAttribute("notification"));
		}
		userInfo.put("LINKS", links);
		userInfo.put("RMP_DID", DidHandler.rmpDid);

		JSONObject productSettingsServerXml = new XMLHandler("server.xml").getConnectionSettings();
		if (productSettingsServerXml.has("HTTP")) {
			// The cast throws if the HTTP entry is not text, failing the whole request.
			userInfo.put("HTTP_PORT", (String) productSettingsServerXml.get("HTTP"));
		}
		userInfo.put("CURRENTLY_TRACKING", LicenseUtil.getEnableUserCount());
		JSONObject licenseDetails = LicenseManager.getLicenseDetails();
		userInfo.put("DAYS_TO_EXPIRE",
				licenseDetails.has("DAYS_TO_EXPIRE") ? licenseDetails.getInt("DAYS_TO_EXPIRE") : -1);
		userInfo.put("MULTI_VALUE", GetAttributeData.getMultiValueDetails());
		userInfo.put("GPO_DETAILS", GetAttributeData.getGpoData());
		userInfo.put("CUSTOM_GPO", GetAttributeData.getCustomGpo());
		userInfo.put("ATTRIBUTE_DATA", GetAttributeData.getAttributeDetails());
		userInfo.put("VERSION_NUMBER", GeneralUtil.getBuildProperty("product.version"));
		userInfo.put("BUILD_NUMBER", GeneralUtil.getBuildProperty("product.build_number"));
		userInfo.put("PROCESSOR_ARCHITECTURE", GeneralUtil.getBuildProperty("product.processor_architecture"));
		userInfo.put("PRODUCT_HOME", System.getProperty("server.dir"));
		userInfo.put("IS_GDPR_ENABLED", GeneralUtil.isGDPREnabled());
		userInfo.put("IS_REMOTE", GeneralUtil.isRemoteRequest(request));
		userInfo.put("IS_RMP_INTEGRATED_TO_ADMP", GeneralUtil.isRMPIntegratedToADMP());
		userInfo.put("TIME_ZONE", DateTimeUtil.getTimeZone());
		// Order matters: E becomes d only after d was uppercased, so "EEE dd/MM/yyyy" becomes "EEE
		// DD/MM/YYYY" and then "ddd DD/MM/YYYY".
		userInfo.put("DATE_TIME_FORMAT", DateTimeUtil.getDateTimeFormat().replace('d', 'D').replace('y', 'Y').replace('E', 'd'));
		userInfo.put("DATE_FORMAT", DateTimeUtil.getDateFormat().replace('d', 'D').replace('y', 'Y').replace('E', 'd'));
		// Sent unchanged, unlike the two patterns above.
		userInfo.put("TIME_FORMAT", DateTimeUtil.getTimeFormat());
		return userInfo;
	}
}
