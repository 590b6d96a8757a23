/*
 * Builds a monitoring report export from a JSON request, writes it to a file or to the servlet
 * response, and records one audit entry per attempt. exportMonitor applies the profile's custom
 * description, fills the JSON through MonitorHandler according to MONITOR_REPORT_TYPE, turns
 * SELECTED_COLUMNS into export columns and configures a ReportExporter.ExportConfig. For the
 * all-service-health type, rows are built in memory from EXPORT_DATA; other types read rows
 * through the SELECT_QUERY found in the JSON. The instance registers itself as the data handler,
 * so handleValue formats each cell using the bundle that exportMonitor loads first.
 */
package com.calvodex.o365.server.monitoring.export;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.export.ExportInterface;
import com.calvodex.o365.server.export.JRDesignUtil;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.monitoring.handler.MonitorHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonitoringExportHandler implements ExportInterface.DataHandler{

		/**
		 * Target folder for generated files, built from ProductHandler.INSTALL_LOCATION with
		 * backslash separators.
		 */
		public static final String DEFAULT_FILE_STORAGE_LOCATION = ProductHandler.INSTALL_LOCATION + "\\webapps\\o365\\Monitoring";
		/**
		 * Set at the start of exportMonitor and read by handleValue during the export, so
		 * handleValue relies on exportMonitor having run on this instance.
		 */
		private ADSResourceBundle rb = null;

	/**
	 * Overwrites DESCRIPTION with the profile's CUSTOM_DESCRIPTION only when the profile row
	 * exists and that column is non-null; otherwise reportDetails is left unchanged. getLong
	 * throws if MONITOR_REPORT_PROFILE_ID is absent.
	 */
	public static void getCustomExportSettings(JSONObject reportDetails) throws Exception {

		Criteria crit = new Criteria(Column.getColumn("O365MonitorReportProfiles","MONITOR_REPORT_PROFILE_ID"),reportDetails.getLong("MONITOR_REPORT_PROFILE_ID"),QueryConstants.EQUAL);
		DataObject profiles = CommonUtil.getPersistence().get("O365MonitorReportProfiles", crit);

		if (!profiles.isEmpty()) {
			Row row = profiles.getFirstRow("O365MonitorReportProfiles");
			if (row.get("CUSTOM_DESCRIPTION") != null) {
				reportDetails.put("DESCRIPTION", row.get("CUSTOM_DESCRIPTION"));
			}
		}
	}

	public void exportMonitor(JSONObject reportDetails, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject activity = new JSONObject();

		try {
			rb = I18N.getInstance().getBundle();
			getCustomExportSettings(reportDetails);

			// Falls back to the logged-in account id when the request has no USER_ID; the
			// millisecond timestamp separates the file names of repeated exports of the same
			// profile.
			Long userId = reportDetails.optLong("USER_ID", AuthUtil.getUserCredential().getAccountId());
			String fileName = reportDetails.optString("MONITOR_REPORT_PROFILE_NAME", "Monitoring") + "_" + System.currentTimeMillis();
			String logoPath = null;
			// Fixed two-column layout that is applied only to the all-service-health type; its
			// display names are already localized here.
			String jsonColumn = "[" +
					"{\"COLUMN_NAME\":\"SERVICE_NAME\"," +
					"\"COLUMN_DISPLAY_NAME\":\""+rb.getString("o365.monitoring.col_name.service_name") + "\"}," +
					"{\"COLUMN_NAME\":\"HEALTH_STATUS\"," +
					"\"COLUMN_DISPLAY_NAME\":\""+rb.getString("o365.monitoring.col_name.health_status") + "\"}" +
					"]";
			JSONArray allServiceColumn = new JSONArray(jsonColumn);
			// Marks the request as an export for the MonitorHandler calls that receive this same
			// object.
			reportDetails.put("IS_EXPORT",true);
			JSONObject incidents = null;
			JSONArray dataArray = new JSONArray();
			if(reportDetails.getInt("MONITOR_REPORT_TYPE") == MonitorHandler.HEALTH_OVERVIEW)
			{
				MonitorHandler.getOverviewData(reportDetails);
			}
			else if(reportDetails.getInt("MONITOR_REPORT_TYPE") == MonitorHandler.ALL_SERVICE_HEALTH)
			{
				JSONObject obj = null;
				String healthStatus = "";
				reportDetails.put("SELECTED_COLUMNS", allServiceColumn);
				JSONArray overviewArray = reportDetails.getJSONArray("EXPORT_DATA");
				// Builds one row per service. For example, INCIDENT 2 and ADVISORY 1 give
				// "<incident label> - 2 | <advisory label> - 1", and both zero give only the
				// healthy label; a negative count with the other at zero leaves the text empty.
				for(int i =0;i<overviewArray.length(); i++){
					obj = new JSONObject();
					incidents = overviewArray.getJSONObject(i);
					obj.put("SERVICE_NAME",incidents.getString("SERVICE_NAME"));
					healthStatus = "";
					if(incidents.getLong("INCIDENT") >0){
						healthStatus = healthStatus + rb.getString("o365.monitoring.health.incident")+" - "+ incidents.getLong("INCIDENT");
					}
					if(incidents.getLong("ADVISORY") >0){
						if(incidents.getLong("INCIDENT") >0){
							healthStatus = healthStatus + " | ";
						}
						healthStatus = healthStatus + rb.getString("o365.monitoring.health.advisory") +" - "+incidents.getLong("ADVISORY");
					}
					if(incidents.getLong("ADVISORY")==0 && incidents.getLong("INCIDENT") ==0){
						healthStatus = healthStatus + rb.getString("o365.monitoring.health.healthy");
					}
					obj.put("HEALTH_STATUS",healthStatus);
					dataArray.put(obj);
				}
			}
			else
			{
				MonitorHandler.getMonitorData(reportDetails);
			}
			// Runs for every report type before SELECTED_COLUMNS is read, so for the
			// all-service-health type the column list is the fixed one set above unless this call
			// replaces it.
			MonitorHandler.getMonitorProfileDetails(reportDetails);
			JSONArray columnDetails = reportDetails.getJSONArray("SELECTED_COLUMNS");

			ReportExporter.ExportColumn exportColumn = null;
			JSONObject column = null;
			List<ReportExporter.ExportColumn> exportColumnList = new ArrayList<>();
			for (int i = 0; i < columnDetails.length(); i++) {
				column = columnDetails.getJSONObject(i);
				// Skipping GENERATION_ID does not stop i from advancing, so each ExportColumn
				// keeps its original index, with a gap where the skipped column was.
				if(column.getString("COLUMN_NAME").equalsIgnoreCase("GENERATION_ID"))
				{
					continue;
				}
				// COLUMN_ALIAS, when present, names the data field in place of COLUMN_NAME, and
				// COLUMN_DISPLAY_NAME is looked up as a bundle key.
				exportColumn = new ReportExporter.ExportColumn(column.optString("COLUMN_ALIAS", column.getString("COLUMN_NAME")), rb.getString(column.getString("COLUMN_DISPLAY_NAME")), i);
				exportColumnList.add(exportColumn);
			}

			// The audit fields are filled before the export, so the record written in finally
			// carries them even when a later step fails; a failure before this point leaves them
			// out.
			activity.put("TARGET",reportDetails.getString("REPORT_PROFILE_NAME"));
			activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_MONITORING);
			activity.put("O365_ACCOUNT_NAME", Office365Handler.getAccountDetails(reportDetails.getLong("O365_ACCOUNT_ID")).get("O365_ACCOUNT"));

			ReportExporter.ExportConfig exportConfig = new ReportExporter.ExportConfig(reportDetails.getString("REPORT_PROFILE_NAME"), userId, reportDetails.getLong("O365_ACCOUNT_ID"));
			exportConfig.addHeaderProperty(rb.getString("o365.common.text.description"), reportDetails.getString("DESCRIPTION"));
			// Query-backed types add the custom period to the header when one is given; the
			// all-service type uses the in-memory rows and shows LAST_UPDATED_TIME instead.
			if(reportDetails.getInt("MONITOR_REPORT_TYPE") != MonitorHandler.ALL_SERVICE_HEALTH) {
				exportConfig.dataProvider = new ReportExporter.DefaultDataProvider((SelectQuery) reportDetails.get("SELECT_QUERY"));
				if (reportDetails.has("CUSTOM_PERIOD")) {
					SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());
					// The user's date pattern is kept but its zone is forced to GMT, so the values
					// from getUTCDate are printed without a further zone shift.
					sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
					String timePeriod = sdf.format(TimeZoneHandler.getUTCDate(reportDetails.getJSONObject("CUSTOM_PERIOD").getLong("START_DATE"))) + " - " + sdf.format(TimeZoneHandler.getUTCDate(reportDetails.getJSONObject("CUSTOM_PERIOD").getLong("END_DATE")));
					exportConfig.addHeaderProperty(rb.getString("o365.monitoring.export.report_period"), timePeriod);
				}
			}
			else{
				exportConfig.dataProvider = new ReportExporter.DefaultDataProvider(dataArray);
				exportConfig.addHeaderProperty(rb.getString("o365.monitoring.view.last_update_on"), reportDetails.getString("LAST_UPDATED_TIME"));
			}
			exportConfig.setExportColumns(exportColumnList);
			exportConfig.setFilePath(DEFAULT_FILE_STORAGE_LOCATION, fileName);
			exportConfig.setExportType(reportDetails.getString("FILE_FORMAT"));
			exportConfig.print = reportDetails.optBoolean("IS_PRINT");
			exportConfig.setUserId(AuthUtil.getUserCredential().getUserId());
			exportConfig.setChartSVG(reportDetails.optString("SVG", null));
			exportConfig.dataHandler = this;
		
			// Starts as an export activity and becomes send-mail when MAIL_SETTINGS is present, in
			// which case all four mail fields are required.
			activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.EXPORT);
			if (reportDetails.has("MAIL_SETTINGS")) {
				activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.SEND_MAIL);
				JSONObject mailSettings = reportDetails.getJSONObject("MAIL_SETTINGS");
				exportConfig.setMailSettings(mailSettings.getString("SUBJECT"), mailSettings.getString("DESCRIPTION"), mailSettings.getString("TO_MAIL"), mailSettings.getInt("MAIL_PRIORITY"));
			}
			// A LOGO_PATH in the request overrides the user's stored logo; with neither, no logo
			// is set. ALL_HEADER defaults to true, which keeps the logo in every header.
			if(reportDetails.has("LOGO_PATH")) {
				logoPath = reportDetails.getString("LOGO_PATH");
			}
			else{
				logoPath = JRDesignUtil.getLogoPath(userId);
			}
			if(logoPath != null)
			{
				exportConfig.setLogoPath(logoPath).setExcludeLogoInAllHeaders(!reportDetails.optBoolean("ALL_HEADER", true));
			}
			// && binds tighter than ||, so the export runs when the query has rows or the
			// in-memory array has rows. With no data nothing is written, yet STATUS still becomes
			// success.
			if (reportDetails.has("SELECT_QUERY") && DBUtil.getQueryResultCount((SelectQuery) reportDetails.get("SELECT_QUERY")) > 0 || dataArray.length() > 0) {
				// A null response writes the output to the configured file path; otherwise it is
				// streamed to the HTTP response.
				if (response == null) {
					exportConfig.export();
				}
				else {
					exportConfig.export(response);
				}

			}
			activity.put("STATUS", "o365.common.text.success");
		}
		catch (Exception e) {
			// The exception is only printed and not rethrown, so callers never see the failure; it
			// appears only as a failure STATUS in the audit record.
			activity.put("STATUS", "o365.common.text.failure");
			e.printStackTrace();
		}
		finally {
			// Runs on both success and failure, so each call writes exactly one audit record.
			HDTAuditHandler.updateHDDAudit(activity, false);
		}

	}

	@Override
	public String handleValue(String columnName, String columnDisplayName, Object value, ReportExporter.ExportConfig exportConfig) {
		if (!ReportExporter.isNull(value)) {
			if (columnName.contains("SEVERITY")) {
				Long severity = Long.parseLong(value.toString());
				if (severity.equals(MonitorHandler.ADVISORY))
					return rb.getString("o365.monitoring.health.advisory");
				else if (severity.equals(MonitorHandler.INCIDENT))
					return rb.getString("o365.monitoring.health.incident");
				else
					return rb.getString("o365.monitoring.health.healthy");
			} else
				return value.toString();
		} else
			return "-";
	}

}
