/*
 * Builds export settings for reports, either for a scheduled run that writes a file to a storage
 * path or for an interactive request that streams, prints or mails the result, and hands them to
 * the inherited ReportsExportHandler. Both entry points load the report's row by REPORT_ID, name
 * the output file as report name plus current epoch milliseconds, and localize the title and
 * header text through the resource bundle. The scheduled path first turns the saved UI inputs into
 * DB filter entries and schedule parameters stored back into scheduleDetails. The interactive path
 * records an audit entry once the export or mail call returns without throwing.
 */
package com.calvodex.o365.server.reports.export;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.export.JRDesignUtil;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.reports.config.ReportConfiguration;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.SimpleTimeZone;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility for exporting the report to different formats. This class acts as an
 * intermediate between the APIs and ReportsExportHandler.
 * 
 *
 */
public class ReportExportUtil extends ReportsExportHandler {
	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Resolves the user's default resource bundle from USER_ID, which must be present or getLong
	 * throws, then delegates to the full overload.
	 */
	public static void sendScheduledReport(JSONObject scheduleDetails) throws Exception {
		Long userId = scheduleDetails.getLong("USER_ID");
		sendScheduledReport(scheduleDetails, HDTAuthHandler.getDefaultADSResourceBundle(userId), userId);
	}

	/**
	 * Generates and sends a scheduled report.
	 *
	 * Generates the report in the configured format and stores it in the given file
	 * location.
	 * 
	 * @param scheduleDetails
	 * @param rb
	 * @throws Exception
	 */
	public static void sendScheduledReport(JSONObject scheduleDetails, ADSResourceBundle rb, Long userId) throws Exception {

		// FILE_STORAGE_PATH, FILE_FORMAT, REPORT_ID, REPORTS_DETAILS and IS_NOTIFICATION_ENABLED
		// are all read with throwing getters, so a schedule missing any of them fails before
		// export.
		String filePath = scheduleDetails.getString("FILE_STORAGE_PATH");
		String fileFormat = scheduleDetails.getString("FILE_FORMAT");
		Long reportId = scheduleDetails.getLong("REPORT_ID");
		// Fails early when the account id is missing.
		scheduleDetails.getLong("O365_ACCOUNT_ID");
		String generationTime = TimeZoneHandler.getCurrentTime(userId);

		// The export handler receives this same object, so the flag and the filter keys added next
		// travel with it.
		scheduleDetails.put("IS_SCHEDULE", true);

		// Must run before generateAndExport, since it writes IS_DB_FILTER, DB_FILTER_ARRAY,
		// SCHEDULE_PARAMS and UPN_FILTER into scheduleDetails.
		setReportFilterProperties(scheduleDetails, scheduleDetails.getJSONArray("REPORTS_DETAILS"));

		JSONObject reportDetails = null;

		DataObject dObj = ReportHandler.getReportDetails(reportId);
		// When no report row exists, the run fails with a clear message.
		if (!dObj.isEmpty()) {
			Row repRow = dObj.getRow("O365Reports");

			reportDetails = DBUtil.rowToJson(repRow);
		}
		if (reportDetails == null) {
			throw new Exception("No report details found for scheduled report id " + reportId);
		}

		// For example REPORT_NAME "Inactive Users", path "/reports" and format "PDF" give
		// "/reports/Inactive Users_1700000000000.pdf" with a Unix separator; the millisecond
		// suffix keeps repeated runs from reusing a name.
		String fileName = reportDetails.getString("REPORT_NAME") + "_" + System.currentTimeMillis();
		String absoluteFilePath = filePath + File.separator + fileName + "." + fileFormat.toLowerCase();
		scheduleDetails.put("REPORT_NAME", reportDetails.getString("REPORT_NAME"));
		scheduleDetails.put("ABSOLUTE_FILE_PATH", absoluteFilePath);

		// DISPLAY_NAME and DESCRIPTION hold resource keys that are localized here, while
		// CUSTOM_DESC is used verbatim when present.
		ReportExporter.ExportConfig exportConfig = new ReportExporter.ExportConfig(rb.getString(reportDetails.getString("DISPLAY_NAME")), userId);
		exportConfig.setFilePath(filePath, fileName);
		exportConfig.setResourceBundle(rb);
		exportConfig.addHeaderProperty(rb.getString("o365.common.text.description"), reportDetails.has("CUSTOM_DESC") ? reportDetails.getString("CUSTOM_DESC") : rb.getString(reportDetails.getString("DESCRIPTION")))
				.addHeaderProperty(rb.getString("o365.common.text.generation_time"), generationTime).setExportType(fileFormat).setUserId(userId);

		// The match is case-sensitive: only a lowercase "csv" for an OBJECT_TYPE containing USER
		// or MAILBOX becomes "csvde"; every other case keeps the format set in the chain above.
		if ((reportDetails.getString("OBJECT_TYPE").contains("USER") || reportDetails.getString("OBJECT_TYPE").contains("MAILBOX")) && ("csv").equals(fileFormat)) {
			exportConfig.setExportType("csvde");
		} else {
			exportConfig.setExportType(fileFormat);
		}

		// A user-level logo, when one exists, is shown only in the first header because logos are
		// excluded from all other headers.
		String logoPath = JRDesignUtil.getLogoPath(userId);
		if (logoPath != null) {
			exportConfig.setLogoPath(logoPath);
			exportConfig.setExcludeLogoInAllHeaders(true);
		}
		// Mail fields are read only when notifications are on; MAIL_PRIORITY defaults to 1 when
		// absent.
		if (scheduleDetails.getBoolean("IS_NOTIFICATION_ENABLED")) {

			exportConfig.setMailSettings(scheduleDetails.getString("MAIL_SUBJECT"), scheduleDetails.getString("MAIL_CONTENT"), scheduleDetails.getString("TO_MAIL_ADDRESS"),
					scheduleDetails.optInt("MAIL_PRIORITY", 1));

			// Empty-report text is set only when empty reports are still to be sent; placeholders
			// are replaced when present, e.g. %reportName% becomes the name wrapped in double
			// quotes.
			if (!scheduleDetails.getBoolean("DONT_SEND_EMPTY_REPORTS")) {
				String message = rb.getString("ads.admin.sch_rep.scheduler.generated_rep_has_no_data");
				message = message.contains("%reportName%") ? message.replace("%reportName%", "\"" + reportDetails.getString("REPORT_NAME") + "\"") : message;
				message = message.contains("%generationTime%") ? message.replace("%generationTime%", generationTime) : message;
				exportConfig.setEmptyReportMailContent(message);
			}
		}
		ReportsExportHandler exportHandler = new ReportsExportHandler();
		exportHandler.generateAndExport(scheduleDetails, exportConfig);

	}

	/**
	 * Same bundle lookup as the scheduled overload, keyed by USER_ID in the request details.
	 */
	public static void exportReport(JSONObject reportDetails, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Long userId = reportDetails.getLong("USER_ID");
		exportReport(reportDetails, request, response, HDTAuthHandler.getDefaultADSResourceBundle(userId), userId);
	}

	/**
	 * Generates the report and exports it to the chosen format.
	 * 
	 * @param reportDetails
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public static void exportReport(JSONObject reportDetails, HttpServletRequest request, HttpServletResponse response, ADSResourceBundle rb, Long userId) throws Exception {
		Long reportId = reportDetails.getLong("REPORT_ID");
		String fileFormat = reportDetails.getString("FILE_FORMAT");
		String generationTime = TimeZoneHandler.getCurrentTime(userId);

		// Unlike the scheduled path, a missing row does not stop the run, but the getString reads
		// below for DISPLAY_NAME, REPORT_NAME and OBJECT_TYPE then need those keys already in
		// reportDetails or they throw.
		DataObject dObj = ReportHandler.getReportDetails(reportId);
		if (!dObj.isEmpty()) {
			Row repRow = dObj.getRow("O365Reports");
			DBUtil.rowToJson(repRow, reportDetails);
		}

		// This form also passes O365_ACCOUNT_ID, so the request details must carry it.
		ReportExporter.ExportConfig exportConfig = new ReportExporter.ExportConfig(rb.getString(reportDetails.getString("DISPLAY_NAME")), userId, reportDetails.getLong("O365_ACCOUNT_ID"));

		String fileName = reportDetails.getString("REPORT_NAME") + "_" + System.currentTimeMillis();
		// Interactive exports always use the handler's default storage location rather than a
		// caller-supplied path.
		exportConfig.setFilePath(ReportExporter.ExportConfig.DEFAULT_FILE_STORAGE_LOCATION, fileName);
		exportConfig.setResourceBundle(rb);
		exportConfig.addHeaderProperty(rb.getString("o365.common.text.description"), reportDetails.has("CUSTOM_DESC") ? reportDetails.getString("CUSTOM_DESC") : rb.getString(reportDetails.getString("DESCRIPTION")))
				.addHeaderProperty(rb.getString("o365.common.text.generation_time"), generationTime).setUserId(userId);

		if ((reportDetails.getString("OBJECT_TYPE").contains("USER") || reportDetails.getString("OBJECT_TYPE").contains("MAILBOX")) && ("csv").equals(fileFormat)) {
			exportConfig.setExportType("csvde");
		} else {
			exportConfig.setExportType(fileFormat);
		}
		// Any value of IS_PRINT, even empty, turns on print mode; only its absence leaves it off.
		if (request.getParameter("IS_PRINT") != null) {
			exportConfig.print = true;
		}
		// optString with a null default leaves the chart SVG unset when the request sent none.
		exportConfig.setChartSVG(reportDetails.optString("SVG",null));
		String logoPath = null;
		// A LOGO_PATH in the request takes precedence; the user's stored logo is looked up only
		// when it is absent.
		if (reportDetails.has("LOGO_PATH")) {
			logoPath = reportDetails.getString("LOGO_PATH");
		}
		if (logoPath == null) {

			logoPath = JRDesignUtil.getLogoPath(userId);
		}
		if (logoPath != null) {
			// ALL_HEADER is read only when a logo exists, so it is required then; true keeps the
			// logo in every header.
			exportConfig.setLogoPath(logoPath).setExcludeLogoInAllHeaders(!reportDetails.getBoolean("ALL_HEADER"));
		}

		JSONObject activity = new JSONObject();

		// The audit target is the raw DISPLAY_NAME key, not its localized text.
		activity.put("TARGET", reportDetails.get("DISPLAY_NAME"));
		activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_REPORT);
		// MAIL_SETTINGS is a JSON string whose SUBJECT, DESCRIPTION and TO_MAIL keys are required;
		// with it the report goes out as a mailed file instead of being written to the response.
		if (request.getParameter("MAIL_SETTINGS") != null) {
			JSONObject mailSettings = new JSONObject(request.getParameter("MAIL_SETTINGS"));
			exportConfig.setMailSettings(mailSettings.getString("SUBJECT"), mailSettings.getString("DESCRIPTION"), mailSettings.getString("TO_MAIL"), mailSettings.optInt("MAIL_PRIORITY", 1));
			ReportsExportHandler exportHandler = new ReportsExportHandler();
			exportHandler.exportAsFile(reportDetails, exportConfig);
			activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.SEND_MAIL);
			activity.put("EXTENDED_PROPERTIES", mailSettings.toString());
		} else {
			ReportsExportHandler exportHandler = new ReportsExportHandler();
			exportHandler.export(reportDetails, request, response, exportConfig);
			activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.EXPORT);
		}

		// Reached only if the export or mail call above returned normally, so a thrown exception
		// leaves no audit record.
		activity.put("STATUS", "o365.delegation.hdt_audit.success");
		activity.put("O365_ACCOUNT_NAME", reportDetails.getString("O365_ACCOUNT_NAME"));
		HDTAuditHandler.updateHDDAudit(activity, false);
	}

	/**
	 * Add filter properties to the given reportDetails.
	 * 
	 * @param reportDetails
	 * @param params
	 */
	private static void setReportFilterProperties(JSONObject reportDetails, JSONArray params) throws Exception {
		try {
			JSONArray filterArray = null;

			// Branches below are checked in order, so name checks for INACTIVE_DAYS and WITHIN win
			// over the type checks that follow them, and a component that matches no branch adds
			// nothing.
			JSONArray reportInputs = ReportConfiguration.getUIComponents(reportDetails.getLong("REPORT_ID"), false);

			if (params != null && reportInputs != null) {

				filterArray = new JSONArray();
				for (int i = 0; i < reportInputs.length(); i++) {

					// UI Component inputs that are available in the report.
					JSONObject inputObject = reportInputs.getJSONObject(i);

					String componentName = inputObject.getString("COMPONENT_NAME");
					String paramValue = null;
					// Parameters passed from the UI.
					JSONObject filter = new JSONObject();
					for (int j = 0; j < params.length(); j++) {
						JSONObject paramDetails = params.getJSONObject(j);
						// The last entry in params that carries componentName wins; if none does,
						// paramValue stays null and the branches below that parse it throw, which
						// fails the scheduled run.
						if (paramDetails.has(componentName)) {
							paramValue = paramDetails.getString(componentName);
						}
						// These keys are copied for every component pass, so the last params entry
						// that has them sets the final values.
						if (paramDetails.has("IS_BUSINESS_HOURS")) {
							reportDetails.put("IS_BUSINESS_HOURS", paramDetails.get("IS_BUSINESS_HOURS"));
							reportDetails.put("FILTER_COLUMN_ID", paramDetails.get("FILTER_COLUMN_ID"));
						}
						if (paramDetails.has("UPN_FILTER")) {
							// UPN_FILTER arrives as a JSON string; when DELEGATED_DOMAINS is
							// missing it is filled from the user's delegated domains for the
							// account.
							JSONObject upnFilter = new JSONObject(paramDetails.getString("UPN_FILTER"));
							if (!upnFilter.has("DELEGATED_DOMAINS")) {
								upnFilter.put("DELEGATED_DOMAINS", TechnicianUserHandler.getDelegatedDomains(reportDetails.getLong("USER_ID"), reportDetails.getLong("O365_ACCOUNT_ID")));
							}
							reportDetails.put("UPN_FILTER", upnFilter);
						}
					}

					filter.put("COMPONENT_TYPE", inputObject.optString("COMPONENT_TYPE"));
					filter.put("COMPONENT_NAME", componentName);
					// Adds two entries on the same column, one holding the passed value with
					// condition 0 and one holding JSON null with condition 1.
					if (inputObject.getString("COMPONENT_NAME").equalsIgnoreCase("INACTIVE_DAYS")) {

						reportDetails.put("IS_DB_FILTER", true);

						filter.put("COLUMN_ID", inputObject.get("COLUMN_ID").toString());
						filter.put("FILTER_VALUE", paramValue);
						filter.put("FILTER_CONDITION", 0);
						filterArray.put(filter);
						filter = new JSONObject();
						filter.put("COMPONENT_TYPE", inputObject.optString("COMPONENT_TYPE"));
						filter.put("COLUMN_ID", inputObject.get("COLUMN_ID").toString());
						filter.put("FILTER_VALUE", JSONObject.NULL);
						filter.put("FILTER_CONDITION", 1);
						filterArray.put(filter);
					}

					else if (inputObject.getString("COMPONENT_TYPE").equalsIgnoreCase("TIME_PERIOD")) {

						// Values are day counts; for "30" this gives 30 × 86,400,000 =
						// 2,592,000,000 ms, computed in long since parseLong returns a long.
						Long daysInMillis = Long.parseLong(paramValue) * 1000 * 60 * 60 * 24;
						Long currentTimeInMillis = System.currentTimeMillis();
						// Dates are formatted in UTC with a 12-hour hour field and AM/PM marker,
						// e.g. "01/31/2024 02:05:00 PM", and embedded into a DateTime parameter
						// string.
						SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
						sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));
						Date startDate = new Date(currentTimeInMillis - daysInMillis);
						Date endDate = new Date(currentTimeInMillis);
						String date = "StartDate ([DateTime]'" + sdf.format(startDate) + "') -EndDate ([DateTime]'" + sdf.format(endDate) + "')";

						Properties cmd = new Properties();
						cmd.put("CUSTOM_PARAMETER", date);
						// Goes to SCHEDULE_PARAMS rather than the filter array and is replaced by
						// each later TIME_PERIOD component.
						reportDetails.put("SCHEDULE_PARAMS", cmd);

					}

					else if (inputObject.getString("COMPONENT_NAME").equalsIgnoreCase("WITHIN")) {
						reportDetails.put("IS_DB_FILTER", true);

						filter.put("COLUMN_ID", inputObject.get("COLUMN_ID").toString());
						filter.put("FILTER_VALUE", paramValue);
						filter.put("FILTER_CONDITION", 0);
						// Same shape as the INACTIVE_DAYS value entry, plus FILTER_CRITERIA 6.
						filter.put("FILTER_CRITERIA", 6);
						filterArray.put(filter);
					}

					else if (inputObject.getString("COMPONENT_TYPE").equalsIgnoreCase("DB_TIME_PERIOD")) {
						JSONObject dateObject = new JSONObject();
						reportDetails.put("IS_DB_FILTER", true);

						// paramValue denotes no.of days. Columns time is stored in milliseconds in db.
						dateObject.put("START_DATE", System.currentTimeMillis() - (Long.parseLong(paramValue) * 24 * 60 * 60 * 1000));
						dateObject.put("END_DATE", System.currentTimeMillis());

						filter.put("FILTER_VALUE", dateObject.toString());
						filter.put("COLUMN_ID", inputObject.get("COLUMN_ID").toString());
						filter.put("FILTER_CONDITION", 0);
						filterArray.put(filter);
					}
					else if (inputObject.getString("COMPONENT_TYPE").equalsIgnoreCase("HIDDEN_FILTER")
							|| inputObject.getString("COMPONENT_TYPE").equalsIgnoreCase("HIDDEN_FILTER_AND")) {

						reportDetails.put("IS_DB_FILTER", true);

						filter.put("COLUMN_ID", inputObject.get("COLUMN_ID").toString());
						// Hidden filters take their value from the component's DEFAULT_VALUE and
						// ignore paramValue.
						filter.put("FILTER_VALUE", inputObject.getString("DEFAULT_VALUE"));
						filter.put("FILTER_CONDITION", 1);
						filter.put("FILTER_CRITERIA", 0);
						filterArray.put(filter);
					}

					else if (inputObject.getString("COMPONENT_TYPE").equalsIgnoreCase("DUPLICATE")) {
						reportDetails.put("IS_DB_FILTER", true);
						// paramValue must be a JSON object whose COLUMN_ID is an array, or the
						// cast throws; only its first column is used.
						JSONObject selParams = new JSONObject(paramValue);
						JSONArray colSelect = (JSONArray) selParams.get("COLUMN_ID");

						filter.put("COLUMN_ID", colSelect.get(0));

						filter.put("FILTER_CRITERIA", 0);
						filterArray.put(filter);
					}

					else if (inputObject.getString("COMPONENT_TYPE").equalsIgnoreCase("EMPTY")) {
						reportDetails.put("IS_DB_FILTER", true);

						JSONObject selParams = new JSONObject(paramValue);
						JSONArray colSelect = (JSONArray) selParams.get("COLUMN_ID");
						// Unlike DUPLICATE, the whole column array is stored as a string along
						// with the selected choice.
						filter.put("COLUMN_ID", colSelect.toString());
						filter.put("COMPONENT_CHOICE", selParams.getString("CHOICE_SELECTED"));
						filter.put("FILTER_CRITERIA", 0);
						filterArray.put(filter);

					}

					else if (inputObject.getString("COMPONENT_NAME").equalsIgnoreCase("LICENSES")) {
						reportDetails.put("IS_DB_FILTER", true);

						JSONObject selParams = new JSONObject(paramValue);
						// SERVICES must be a JSON array and is stored as its string form; the
						// column comes from the component, not from paramValue.
						JSONArray servSel = (JSONArray) selParams.get("SERVICES");
						filter.put("COLUMN_ID", inputObject.get("COLUMN_ID").toString());
						filter.put("SERVICES", servSel.toString());
						filter.put("COMPONENT_CHOICE", selParams.getString("CHOICE_SELECTED"));
						filter.put("FILTER_CRITERIA", 0);
						filterArray.put(filter);
					}

				}

				reportDetails.put("DB_FILTER_ARRAY", filterArray);
			}

		} catch (Exception e) {
			// Prints and rethrows, so the scheduled run still fails on any parsing or lookup
			// error.
			e.printStackTrace();
			throw e;
		}

	}
}
