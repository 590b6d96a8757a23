/*
 * Struts dispatch action behind a scheduler page for mobile agent tasks. It lists schedules, loads
 * one for editing, saves the edited values and toggles a schedule's admin status. State that spans
 * requests lives in the session form bean "AgentSchedulerBean" and a session "isEdit" flag.
 * editScheduler sets that flag, saveValues requires it and clears it after saving. Lookups and
 * persistence go through DeviceEnrollHandler.getMDSInstance(). For the task MADStatusUpdateTask,
 * when an external MDM server is configured, saving and toggling also act on a paired
 * external-status schedule.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.mdm;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mobile.mobilemanager.enrollment.DeviceEnrollHandler;
import com.calvodex.ads.fw.mobile.mobilemanager.profile.ios.IOSProfileConfigHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.validator.DynaValidatorForm;

public class MDMSchedulers extends DispatchAction {
	private static Logger logger = Logger.getLogger(MDMSchedulers.class.getName());

	/**
	 * Any exception is logged and swallowed, so the MobileAppScheduler page is still forwarded to
	 * even when loading failed.
	 */
	public ActionForward view(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		try {
			HttpSession session = request.getSession();

			DynaValidatorForm bean = (DynaValidatorForm) session.getAttribute("AgentSchedulerBean");

			// The bean is reset to its mapping defaults only on a plain request that has no
			// "action" parameter and has init=true.
			if (request.getParameter("action") == null) {

				String init = request.getParameter("init");
				if ((init != null) && (init.equalsIgnoreCase("true"))) {

					bean.initialize(mapping);
				}
			}
			// A missing sdomain becomes an empty string, and the schedule list is fetched for that
			// value.
			String domainName = request.getParameter("sdomain") != null ? request.getParameter("sdomain") : "";
			DeviceEnrollHandler.getMDSInstance().viewScheduler(request, bean);
			request.setAttribute("scheduleList",
					DeviceEnrollHandler.getMDSInstance().getTaskSchedulers(domainName, request));
			request.setAttribute("selDomain", domainName);
		} catch (Exception e) {
			logger.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}

		return mapping.findForward("MobileAppScheduler");
	}

	/**
	 * Loads one agent's schedule into the session bean and marks the session as editing. A missing
	 * or non-numeric agentId makes Long.parseLong throw, which is caught and logged, so the isEdit
	 * flag is then not set.
	 */
	public ActionForward editScheduler(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		try {
			HttpSession session = request.getSession();
			DynaValidatorForm bean = (DynaValidatorForm) session.getAttribute("AgentSchedulerBean");
			String selDomain = request.getParameter("selDomain") != null ? request.getParameter("selDomain") : "";
			Long agentId = Long.parseLong(request.getParameter("agentId"));
			ArrayList domainList = (ArrayList) bean.get("domainList");
			Properties domainProps = new Properties();
			// The loop matches DOMAIN_NAME ignoring case; with no match, domainProps is left as
			// the last list entry, or as the empty Properties if the list is empty.
			for (int j = 0; j < domainList.size(); j++) {
				domainProps = (Properties) domainList.get(j);
				if (((String) domainProps.get("DOMAIN_NAME")).equalsIgnoreCase(selDomain)) {
					break;
				}
			}
			// Clears the domain and OU/group selections in the bean before
			// getAgentSchedulerDetails loads this agent's details into it.
			bean.set("domains", new String[0]);
			bean.set("domainOUList", new Hashtable());
			bean.set("domainGroupList", new Hashtable());
			DeviceEnrollHandler.getMDSInstance().getAgentSchedulerDetails(request, bean);
			request.setAttribute("MANAGED_APP_CONFIG", DeviceEnrollHandler.getManagedAppConfigStatus());
			request.setAttribute("scheduleList",
					DeviceEnrollHandler.getMDSInstance().getTaskSchedulers(selDomain, agentId, request));
			ArrayList selGuids = DeviceEnrollHandler.getMDSInstance().getSelectedObjectsGuids(agentId, domainProps);
			request.setAttribute("selGuids", selGuids);
			request.setAttribute("selDomain", selDomain);
			request.setAttribute("selDomainDispName",
					request.getParameter("selDomainDispName") != null ? request.getParameter("selDomainDispName") : "");
			request.setAttribute("selDomainDnc",
					request.getParameter("selDomainDnc") != null ? request.getParameter("selDomainDnc") : "");
			// The flag is set on the request for the page and on the session, where saveValues
			// checks it.
			request.setAttribute("isEdit", "true");
			session.setAttribute("isEdit", "true");
		} catch (Exception e) {
			logger.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
		return mapping.findForward("MobileAppScheduler");
	}

	/**
	 * Unlike the other handlers, this one rethrows after logging, so failures reach the container
	 * instead of re-rendering the page.
	 */
	public ActionForward saveValues(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		ADSResourceBundle rb = I18N.getInstance().getBundle();
		String message = rb.getString("adssp.common.text.success_update");
		try {
			HttpSession session = request.getSession();
			// A save that did not follow editScheduler is treated as a view request.
			if (session.getAttribute("isEdit") == null) {
				return view(mapping, form, request, response);
			}
			DynaValidatorForm bean = (DynaValidatorForm) session.getAttribute("AgentSchedulerBean");
			Long agentId = (Long) bean.get("AGENT_ID");
			String taskName = (String) bean.get("TASK_NAME");
			String domainName = request.getParameter("sdomain") != null ? request.getParameter("sdomain") : "";
			ArrayList domainList = (ArrayList) bean.get("domainList");
			Properties domainProps = new Properties();
			for (int j = 0; j < domainList.size(); j++) {
				domainProps = (Properties) domainList.get(j);
				// Same domain lookup as in editScheduler, keyed by sdomain; the same last-entry
				// fallback applies.
				if (((String) domainProps.get("DOMAIN_NAME")).equalsIgnoreCase(domainName))
					break;
			}
			DeviceEnrollHandler.getMDSInstance().setSelectedObjectsGuids(bean, domainProps);

			// SCHEDULE_TYPE comes from the request, while the other schedule fields come from the
			// session bean.
			Hashtable scheduleProps = new Hashtable();
			String schType = request.getParameter("SCHEDULE_TYPE");
			scheduleProps.put("SCHEDULE_ID", bean.get("SCHEDULE_ID"));
			scheduleProps.put("SCHEDULE_NAME", bean.get("SCHEDULE_NAME"));
			scheduleProps.put("DESCRIPTION", bean.get("DESCRIPTION"));
			scheduleProps.put("SCHEDULE_TYPE", schType);
			scheduleProps.put("DAY_OF_WEEK", bean.get("DAY_OF_WEEK"));
			scheduleProps.put("DATE_OF_MONTH", bean.get("DATE_OF_MONTH"));
			scheduleProps.put("domainOUList", bean.get("domainOUList"));
			scheduleProps.put("domainGroupList", bean.get("domainGroupList"));
			scheduleProps.put("dnDomainNameMap", bean.get("dnDomainNameMap"));
			scheduleProps.put("TASK_ID", bean.get("TASK_ID"));
			scheduleProps.put("ADMIN_STATUS", Integer.valueOf(3));

			Long timeOfDay;
			Long minOfHour = null;

			// For Hourly schedules, TIME_PERIOD is stored under TIME_OF_DAY and
			// HOURLY_MINS_OF_HOUR under MINS_OF_HOUR, so saveSchedulers reads the same two keys
			// for every schedule type.
			if ("Hourly".equalsIgnoreCase(schType)) {
				timeOfDay = (Long) bean.get("TIME_PERIOD");
				minOfHour = (Long) bean.get("HOURLY_MINS_OF_HOUR");
			} else {
				timeOfDay = (Long) bean.get("TIME_OF_DAY");
				minOfHour = (Long) bean.get("MINS_OF_HOUR");
			}

			scheduleProps.put("TIME_OF_DAY", timeOfDay);
			scheduleProps.put("MINS_OF_HOUR", minOfHour);

			if ((taskName.equalsIgnoreCase("MADStatusUpdateTask"))
					&& (IOSProfileConfigHandler.isExternalMDMServerConfigured())) {
				Properties syncProp = DeviceEnrollHandler.getMDSInstance()
						.getExternalStatusSchedulerDetails(domainName);
				// Hashtable.clone is shallow, so the copy shares the OU, group and DN map tables
				// with scheduleProps; only the identity fields and the time are replaced.
				Hashtable syncStatusProps = (Hashtable) scheduleProps.clone();
				syncStatusProps.put("SCHEDULE_ID", syncProp.get("SCHEDULE_ID"));
				syncStatusProps.put("SCHEDULE_NAME", syncProp.get("SCHEDULE_NAME"));
				syncStatusProps.put("DESCRIPTION", syncProp.get("DESCRIPTION"));
				syncStatusProps.put("TASK_ID", syncProp.get("TASK_ID"));
				// The external status sync runs one hour before the status update, wrapping past midnight
				Long timeOfSch = ((timeOfDay).longValue() - 1L) >= 0L ? (timeOfDay).longValue() - 1L
						: 24L + ((timeOfDay).longValue() - 1L);
				// Example: a timeOfDay of 5 gives 4, and a timeOfDay of 0 gives -1, which becomes
				// 24 + (-1) = 23.
				syncStatusProps.put("TIME_OF_DAY", timeOfSch);

				// The paired schedule is saved first; if this call throws, the main schedule is
				// not saved.
				DeviceEnrollHandler.getMDSInstance().saveSchedulers(syncStatusProps, (Long) syncProp.get("AGENT_ID"),
						domainProps, (Hashtable) syncStatusProps.get("domainOUList"),
						(Hashtable) syncStatusProps.get("domainGroupList"), request);
			}
			DeviceEnrollHandler.getMDSInstance().saveSchedulers(scheduleProps, bean, request, domainProps);
			request.setAttribute("scheduleList",
					DeviceEnrollHandler.getMDSInstance().getTaskSchedulers(domainName, request));
			request.setAttribute("message", message);
			// Removing the flag makes a repeated save without a new edit fall back to view.
			session.removeAttribute("isEdit");
		} catch (Exception e) {
			logger.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
			throw e;
		}
		return mapping.findForward("MobileAppScheduler");
	}

	/**
	 * Answers with a status string written straight to the response body rather than with a page;
	 * the forward is looked up with a null name.
	 */
	public ActionForward enableDisableScheduler(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		try {
			String schId = request.getParameter("scheduleId");
			Long agentId = Long.parseLong(request.getParameter("agentId"));
			String taskName = request.getParameter("taskname") != null ? request.getParameter("taskname") : "";
			String domainName = request.getParameter("sdomain") != null ? request.getParameter("sdomain") : "";

			Credential cred = AuthUtil.getUserCredential();
			// With no logged-in credential, the change is attributed to login id 1.
			Long loginId = cred != null ? Long.valueOf(cred.getLoginId()) : Long.valueOf(1L);

			if ((taskName.equalsIgnoreCase("MADStatusUpdateTask"))
					&& (IOSProfileConfigHandler.isExternalMDMServerConfigured())) {
				Properties syncProp = DeviceEnrollHandler.getMDSInstance()
						.getExternalStatusSchedulerDetails(domainName);
				// The paired external-status schedule is toggled on its own before the requested
				// one, and its returned status is not written out.
				DeviceEnrollHandler.getMDSInstance().changeAdminStatus(String.valueOf(syncProp.get("SCHEDULE_ID")),
						loginId);
			}

			String status = DeviceEnrollHandler.getMDSInstance().changeAdminStatus(schId, loginId);

			response.getWriter().write(status);
		} catch (Exception e) {
			e.printStackTrace();
			// sendError is only possible while the response is uncommitted, for example before
			// written status text has been flushed.
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
		return mapping.findForward(null);
	}

	/**
	 * Returns the OU distinguished name for a GUID in the domain, or null if the lookup throws.
	 */
	private static String getOuDN(String guid, String domainName) {
		try {
			return DeviceEnrollHandler.getMDSInstance().getOuDN(guid, domainName);
		} catch (Exception e) {
			logger.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
		return null;
	}
}
