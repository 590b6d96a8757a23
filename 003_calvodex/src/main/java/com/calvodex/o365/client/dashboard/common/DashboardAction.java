package com.calvodex.o365.client.dashboard.common;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Singleton facade that forwards each dashboard request to a new instance of the same-named class
 * one package up; it holds no state of its own.
 */
public class DashboardAction {

	/**
	 * Volatile so the double-checked lock in getInstance publishes a fully constructed object to
	 * other threads.
	 */
	private static volatile DashboardAction instance = null;

	private DashboardAction(){

	}

	public static DashboardAction getInstance(){
		// Checked again inside the lock because two threads can both see null here before either
		// enters the block.
		if( instance == null ){
			synchronized( DashboardAction.class) {
				if (instance == null) {
					instance = new DashboardAction();
				}
			}
		}
		return instance;
	}

	public String getAlertDetail(HttpServletRequest request, HttpServletResponse response) throws Exception {
		return new com.calvodex.o365.client.dashboard.DashboardAction().getAlertDetail(request, response);
	}

	public String getDashboardStats(HttpServletRequest request, HttpServletResponse response) {
		return new com.calvodex.o365.client.dashboard.DashboardAction().getDashboardStats(request, response);
	}

	public String getRecentAlerts(HttpServletRequest request, HttpServletResponse response) {
		return new com.calvodex.o365.client.dashboard.DashboardAction().getRecentAlerts(request, response);
	}

	public String getTabContainers(HttpServletRequest request, HttpServletResponse response) {
		return new com.calvodex.o365.client.dashboard.DashboardAction().getTabContainers(request, response);
	}

	public String getGraph(HttpServletRequest request, HttpServletResponse response) {
		// The third argument is always true on this path; other callers of getGraph may pass a
		// different value.
		return new com.calvodex.o365.client.dashboard.DashboardAction().getGraph(request, response, true);
	}

	public String getLayoutTabs(HttpServletRequest request, HttpServletResponse response) {
		return new com.calvodex.o365.client.dashboard.DashboardAction().getLayoutTabs(request, response);
	}

	public String getExportedGraph(HttpServletRequest request, HttpServletResponse response) {
		return new com.calvodex.o365.client.dashboard.DashboardAction().getExportedGraph(request, response);
	}

	public String getExportedDashboard(HttpServletRequest request, HttpServletResponse response) {
		return new com.calvodex.o365.client.dashboard.DashboardAction().getExportedDashboard(request, response);
	}
}
