/*
 * Gives callers one shared, lazily created object for running the dashboard Struts actions with
 * only a request and response. Each method builds a new action of the same-named dashboard class
 * and passes it NO_FORWARD with a null form. It turns the returned forward into its path, or null
 * when no forward comes back.
 */
package com.calvodex.o365.client.dashboard.common;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DashboardAction {

	/**
	 * Volatile so the double-checked locking in getInstance cannot let another thread see a partly
	 * built instance.
	 */
	private static volatile DashboardAction instance = null;

	/**
	 * The Struts methods end with mapping.findForward(null): this path has no forwards, the answer
	 * is already written to the response.
	 */
	private static final ActionMapping NO_FORWARD = new ActionMapping() {
		@Override
		public ActionForward findForward(String name) {
			return null;
		}
	};

	/**
	 * Null-safe, because the actions are expected to come back with no forward when they run under
	 * NO_FORWARD.
	 */
	private static String path(ActionForward forward) {
		return forward == null ? null : forward.getPath();
	}

	private DashboardAction(){

	}

	public static DashboardAction getInstance(){
		// The unlocked check skips synchronization once the instance exists, and the check inside
		// the lock stops two threads that both saw null from each creating one.
		if( instance == null ){
			synchronized( DashboardAction.class) {
				if (instance == null) {
					instance = new DashboardAction();
				}
			}
		}
		return instance;
	}

	/**
	 * Lets any checked exception from the wrapped getAlertDetail reach the caller.
	 */
	public String getAlertDetail(HttpServletRequest request, HttpServletResponse response) throws Exception {
		return path(new com.calvodex.o365.client.dashboard.DashboardAction().getAlertDetail(NO_FORWARD, null, request, response));
	}

	public String getDashboardStats(HttpServletRequest request, HttpServletResponse response) {
		return path(new com.calvodex.o365.client.dashboard.DashboardAction().getDashboardStats(NO_FORWARD, null, request, response));
	}

	public String getRecentAlerts(HttpServletRequest request, HttpServletResponse response) {
		return path(new com.calvodex.o365.client.dashboard.DashboardAction().getRecentAlerts(NO_FORWARD, null, request, response));
	}

	public String getTabContainers(HttpServletRequest request, HttpServletResponse response) {
		// This action already takes only request and response and returns a string, so there is no
		// mapping and no path conversion.
		return new com.calvodex.o365.client.dashboard.DashboardAction().getTabContainers(request, response);
	}

	public String getGraph(HttpServletRequest request, HttpServletResponse response) {
		return path(new com.calvodex.o365.client.dashboard.DashboardAction().getGraph(NO_FORWARD, null, request, response));
	}

	public String getLayoutTabs(HttpServletRequest request, HttpServletResponse response) {
		return new com.calvodex.o365.client.dashboard.DashboardAction().getLayoutTabs(request, response);
	}

	public String getExportedGraph(HttpServletRequest request, HttpServletResponse response) {
		return path(new com.calvodex.o365.client.dashboard.DashboardAction().getExportedGraph(NO_FORWARD, null, request, response));
	}

	public String getExportedDashboard(HttpServletRequest request, HttpServletResponse response) {
		return path(new com.calvodex.o365.client.dashboard.DashboardAction().getExportedDashboard(NO_FORWARD, null, request, response));
	}
}
