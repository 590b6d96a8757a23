/*
 * Struts dispatch actions that return report table data and report parameters as JSON text.
 * processRequest turns HTTP parameters into one request-details JSON object holding ids, paging,
 * sorting, filters, search, real-time flags and a domain-limited UPN filter. getTableData passes
 * that object, together with the column details, to ReportsActionHandler.getReport, and adds a
 * no-internet status when an empty real-time report comes back. getReportData and generateReport
 * both write getTableData's result to the response, while getReportParams returns
 * ReportConfiguration's report details. Most failures are printed and swallowed, so callers can
 * receive partly filled JSON.
 */
package com.calvodex.o365.client.management;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.management.reports.ReportsActionHandler;
import com.calvodex.o365.server.management.reports.config.ReportConfiguration;
import com.calvodex.o365.server.powershell.PSNativeHandler;

import java.util.Collection;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsAction extends DispatchAction {
	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Any exception, for example a missing REPORT_ID, O365_ACCOUNT_ID or TASK_ID (Long.parseLong
	 * throws NumberFormatException on null), is printed and the partly filled object is returned.
	 * Keys set before the failing step are present and all later ones are absent.
	 */
	public JSONObject processRequest(HttpServletRequest request) {
		JSONObject requestDetails = new JSONObject();
		try {
			
			Long reportId = Long.parseLong(request.getParameter("REPORT_ID"));
			Long userId = com.adventnet.authentication.util.AuthUtil.getUserCredential().getUserId();
			Long accntId = Long.parseLong(request.getParameter("O365_ACCOUNT_ID"));
			Long taskId = Long.parseLong(request.getParameter("TASK_ID"));
			
			//Customize the columns in the report
         if(request.getParameter("COLUMN_DETAILS")!=null){
				String columnDetails = request.getParameter("COLUMN_DETAILS");
				JSONObject json = new JSONObject(columnDetails);
				ReportsActionHandler.customizeColumns(reportId,userId,json);
        	 }
             
          JSONArray reportInputs;
	      // Inputs sent by the client take precedence. Otherwise the stored UI components for this
	      // report, user and account are loaded.
	      if (request.getParameter("REPORT_INPUTS")!=null) { 
	        	reportInputs = new JSONArray(request.getParameter("REPORT_INPUTS").toString());
			} else {
				reportInputs = ReportConfiguration.getUIComponentDetails(reportId, userId, accntId);
			}	
			
			requestDetails.put("REPORT_ID", reportId);
			requestDetails.put("O365_ACCOUNT_ID", accntId);
			requestDetails.put("USER_ID", userId);
			requestDetails.put("TASK_ID",taskId);
			requestDetails.put("IS_FOR_PREVIEW", Boolean.valueOf(request.getParameter("IS_FOR_PREVIEW")));
			
			JSONArray domains = new JSONArray();
			boolean isDomainScoped = false;
			// An account id of -1 skips the delegation lookup, leaving domains empty and unscoped.
			// Otherwise the account's DOMAINS, if the auth object lists any for this account name,
			// become the allowed set.
			if (accntId != -1L) {
				HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
				String accountName = Office365Handler.getAccountDetails(accntId).getString("O365_ACCOUNT");
				if (authObject.accountObjects.contains("DOMAINS", accountName)) {
					domains = new JSONArray(
							(Collection) authObject.accountObjects.get("DOMAINS", accountName));
					isDomainScoped = true;
				}
			}
			if(request.getParameter("DELEGATED_DOMAINS")!=null){
				JSONArray requestedDomains = new JSONArray(request.getParameter("DELEGATED_DOMAINS"));
				// For a domain-scoped user the requested domains are narrowed to the allowed ones.
				// An unscoped user gets the requested list as sent.
				domains = isDomainScoped ? restrictDomains(requestedDomains, domains) : requestedDomains;
			}
		
			JSONArray columnIds = new JSONArray();
			// Only components whose COMPONENT_TYPE is UPN_FILTERS, ignoring case, contribute a
			// COLUMN_ID. getString throws if COMPONENT_TYPE is absent.
			for (int i = 0; ((reportInputs != null) && (i < reportInputs.length())); i++) {
				JSONObject component = reportInputs.getJSONObject(i);
				if (component.getString("COMPONENT_TYPE").equalsIgnoreCase("UPN_FILTERS")) {
					columnIds.put(component.getLong("COLUMN_ID"));
				}
			}
			JSONObject upnFilter = new JSONObject();
				upnFilter.put("DELEGATED_DOMAINS", domains);
				upnFilter.put("COLUMN_IDS", columnIds);

				// UPN_FILTER is added only when at least one UPN column exists, so the domain list
				// has no effect on reports without such a column.
				if(columnIds.length() > 0){
				requestDetails.put("UPN_FILTER", upnFilter);
				}

			// The defaults are 25 rows and page 1. A non-numeric value throws and aborts the rest
			// of the parsing.
			int count = Integer.parseInt(request.getParameter("ROW_COUNT") != null ? request.getParameter("ROW_COUNT") : "25");
			int page  =    Integer.parseInt(request.getParameter("PAGE") != null ? request.getParameter("PAGE") : "1");

			requestDetails.put("ROW_COUNT", count);
			requestDetails.put("PAGE", page);

			if (request.getParameter("SORT_COLUMN") != null) {
				requestDetails.put("SORT_COLUMN", request.getParameter("SORT_COLUMN"));
			}

			// Sorting is ascending unless SORT_TYPE equals "desc" in any case. For example, "DESC"
			// gives false, while "asc" or an absent value gives true.
			boolean isSortAsc = (request.getParameter("SORT_TYPE") == null || !request.getParameter("SORT_TYPE").equalsIgnoreCase("desc"));
			requestDetails.put("IS_ASCENDING", isSortAsc);

			// This block and the next two always set their IS_ key to true or false. The array is
			// parsed only when the flag reads "true" (Boolean.valueOf ignores case), and a null or
			// malformed array then throws.
			if ( request.getParameter("IS_FILTER") != null && Boolean.valueOf(request.getParameter("IS_FILTER"))
					) {
				String filterTxt = request.getParameter("FILTER_ARRAY");
				JSONArray filterArray = new JSONArray(filterTxt);
				requestDetails.put("IS_FILTER", true);
				requestDetails.put("FILTER_ARRAY", filterArray);
			} else {
				requestDetails.put("IS_FILTER", false);
			}
			
			if ( request.getParameter("IS_DB_FILTER") != null && Boolean.valueOf(request.getParameter("IS_DB_FILTER"))
					) {
				String filterTxt = request.getParameter("DB_FILTER_ARRAY");
				JSONArray filterObj = new JSONArray(filterTxt);
				requestDetails.put("IS_DB_FILTER", true);
				requestDetails.put("DB_FILTER_ARRAY", filterObj);
			} else {
				requestDetails.put("IS_DB_FILTER", false);
			}
			
			if ( request.getParameter("IS_SEARCH") != null && Boolean.valueOf(request.getParameter("IS_SEARCH"))
					) {
				String searchTxt = request.getParameter("SEARCH_ARRAY");
				requestDetails.put("IS_SEARCH", true);
				requestDetails.put("SEARCH_ARRAY", new JSONArray(searchTxt));
			} else {
				requestDetails.put("IS_SEARCH", false);
			}
			if ( request.getParameter("IS_REAL_TIME") != null && Boolean.valueOf(request.getParameter("IS_REAL_TIME"))) {
				requestDetails.put("IS_REAL_TIME", true);
			} else {
				requestDetails.put("IS_REAL_TIME", false);
			}
			requestDetails.put("IS_GRAPH", false);
			
			if (request.getParameter("DB_CUSTOM_PARAMS") != null) {
				String customParams = request.getParameter("DB_CUSTOM_PARAMS");
				JSONObject json = new JSONObject(customParams);
				requestDetails.put("DB_CUSTOM_PARAMS", json);
			}
			if(request.getParameter("IS_SAVED_REPORT")!=null){
				requestDetails.put("IS_SAVED_REPORT", Boolean.valueOf(request.getParameter("IS_SAVED_REPORT")));
			}
			
			if(request.getParameter("GET_PREV_REPORT")!=null && Boolean.valueOf(request.getParameter("GET_PREV_REPORT"))) {
				requestDetails.put("GET_PREV_REPORT", true);
			} else {
				requestDetails.put("GET_PREV_REPORT", false);
			}
			if(request.getParameter("SEARCH_STRING")!=null && !request.getParameter("SEARCH_STRING").isEmpty()){
				requestDetails.put("SEARCH_STRING", request.getParameter("SEARCH_STRING"));
			}
			if(request.getParameter("RTM_INIT_INFO")!=null && !request.getParameter("RTM_INIT_INFO").isEmpty()){
				requestDetails.put("RTM_INIT_INFO", new JSONObject(request.getParameter("RTM_INIT_INFO")));
			}
			if(request.getParameter("RTM_INIT_CALL")!=null){
				requestDetails.put("RTM_INIT_CALL", Boolean.valueOf(request.getParameter("RTM_INIT_CALL")));
			}
			
			if(request.getParameter("SELECT_CRITERIA_INFO")!=null){
				requestDetails.put("SELECT_CRITERIA_INFO", new JSONObject(request.getParameter("SELECT_CRITERIA_INFO")));
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		return requestDetails;
	}

	/**
	 * Keeps each requested domain that matches an allowed one ignoring case, storing the allowed
	 * entry's own spelling, in request order; repeated requests are kept. If nothing matches, the
	 * full allowed list is returned instead of an empty one. Example: requested ["A.com","x.org"]
	 * with allowed ["a.com","b.com"] gives ["a.com"], while requested ["x.org"] gives
	 * ["a.com","b.com"].
	 */
	private static JSONArray restrictDomains(JSONArray requested, JSONArray allowed) {
		JSONArray result = new JSONArray();
		for (int i = 0; i < requested.length(); i++) {
			String domain = requested.optString(i);
			for (int j = 0; j < allowed.length(); j++) {
				if (domain.equalsIgnoreCase(allowed.optString(j))) {
					result.put(allowed.opt(j));
					break;
				}
			}
		}
		return result.length() > 0 ? result : allowed;
	}

	/**
	 * REPORT_ID is parsed here as well, so a missing id fails before processRequest runs. Any
	 * error sets status 500 and returns an object without TABLE_DATA.
	 */
	public JSONObject getTableData(HttpServletRequest request, HttpServletResponse response) {
		JSONObject tableData = new JSONObject();
		try {
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			
			Long reportId = Long.parseLong(request.getParameter("REPORT_ID"));
			Long userId = AuthUtil.getUserCredential().getUserId();
			JSONObject requestDetails = processRequest(request);
			// Preview requests take the task's preview columns; other requests use the user's
			// column params for the report and task. getLong("TASK_ID") throws if processRequest
			// failed before storing it.
			JSONArray columnParams = requestDetails.optBoolean("IS_FOR_PREVIEW")? ReportsActionHandler.getReportPreviewColDetails(requestDetails.getLong("TASK_ID"), reportId, rb) : ReportsActionHandler.getColumnParams(reportId, userId,requestDetails.getLong("TASK_ID"));
			JSONObject reportData = ReportsActionHandler.getReport(requestDetails, columnParams);
			reportData.put("COLUMN_DETAILS", columnParams);

            JSONArray allRows = null;

            if(reportData.has("ROWS")) {
                allRows = reportData.getJSONArray("ROWS");
            }

			 // The status is added only when ROWS exists and is empty, there is no connection, and
			 // the report is real time. getBoolean throws if IS_REAL_TIME was never set.
			 if (allRows != null && allRows.length() == 0 && !PSNativeHandler.hasInternetConnection() && requestDetails.getBoolean("IS_REAL_TIME")) {
				 JSONObject status = new JSONObject();
				 status.put("eSTATUS", rb.getString("o365.application.no_internet"));
				 reportData.put("status", status);
			 }

			tableData.put("TABLE_DATA", reportData);
		} catch(Exception e) {
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return tableData;
	}

	/**
	 * Writes getTableData's JSON straight into the response body; generateReport below produces
	 * identical output.
	 */
	public ActionForward getReportData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			JSONObject tableData = getTableData(request, response);
			CommonUtil.setResponseText(response, tableData.toString());
		} catch(Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	public ActionForward generateReport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			JSONObject tableData = getTableData(request, response);
			CommonUtil.setResponseText(response, tableData.toString());
		} catch(Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	/**
	 * There is no catch here, so parse errors propagate to the framework. O365_ACCOUNT_ID is
	 * optional and passed as null when absent, unlike in processRequest, where it is required.
	 */
	public ActionForward getReportParams(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Long reportId = Long.parseLong(request.getParameter("REPORT_ID"));
		Long taskId = Long.parseLong(request.getParameter("TASK_ID"));
		Long userId = AuthUtil.getUserCredential().getUserId();
		Long accountId =  (request.getParameter("O365_ACCOUNT_ID") != null ? Long.valueOf(Long.parseLong(request.getParameter("O365_ACCOUNT_ID"))) : null);
		JSONObject reportDetails = ReportConfiguration.getReportDetails(reportId, accountId, userId, taskId);
		CommonUtil.setResponseText(response, reportDetails.toString());
		return mapping.findForward(null);
	}

}
