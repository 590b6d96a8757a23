/*
 * Exports a report profile's data (audit records, alerts or content results) as a file that is
 * either streamed back on the HTTP response or mailed. The static exportReport gathers the profile
 * name, description, logo and header settings into an ExportConfig, runs the instance method
 * export or exportAsFile, and records an audit activity. Those instance methods build a
 * SelectQuery with getExportQuery or getSchExportQuery, turn EXPORT_COLUMNS into ExportColumn
 * entries, prepare a DBQuery with a time window, and register the instance as data provider and
 * handler on the config. onStart then reads the prepared queries from the instance fields, runs
 * the query, feeds each row to the ReportExporter and closes the connection. handleValue formats
 * single cell values, and onException closes resources after a failure.
 */
package com.calvodex.o365.server.profiles.export;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.NotificationTemplateHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.alert.AlertActionHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBQuery;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.export.ExportInterface;
import com.calvodex.o365.server.export.JRDesignUtil;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.export.ReportExporter.ExportColumn;
import com.calvodex.o365.server.export.ReportExporter.ExportConfig;
import com.calvodex.o365.server.profiles.ProfileConstants;
import com.calvodex.o365.server.profiles.ProfileQueryConstructor;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileExportHandler implements ExportInterface.DataProvider, ExportInterface.DataHandler
{
	private static Logger logger = Logger.getLogger("O365Logger");
	/**
	 * relationalAPI, connection and dataSet are opened in onStart and closed either at the end of
	 * onStart or in onException.
	 */
	RelationalAPI relationalAPI = null;
	Connection connection = null;
	DataSet dataSet = null;
	/**
	 * Set by export or exportAsFile before the export runs; onStart runs it directly only when
	 * dbQuery is null.
	 */
	private SelectQuery exportQuery;
	/**
	 * Assigned from the export config in onStart; handleValue reads it for the severity and
	 * never-logged-on texts.
	 */
	private ADSResourceBundle rb = null;
	/**
	 * Left null when QUERY_OVERWRITTEN is set in exportAsFile; onStart then runs exportQuery as it
	 * stands.
	 */
	private DBQuery dbQuery = null;
	
	/**
	 * Copies CUSTOM_DESCRIPTION, CUSTOM_LOGO_PATH and ALL_HEADER from the first
	 * O365ProfileCustomSettings row for REPORT_PROFILE_ID into reportDetails; with no row nothing
	 * changes, and any error, such as a missing REPORT_PROFILE_ID, is only logged.
	 */
	public static void getCustomExportSettings(JSONObject reportDetails)
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("O365ProfileCustomSettings", "REPORT_PROFILE_ID"), reportDetails.getLong("REPORT_PROFILE_ID"), QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("O365ProfileCustomSettings", crit);
			if (!dataObject.isEmpty())
			{
				Row row = dataObject.getFirstRow("O365ProfileCustomSettings");
				// putOpt ignores a null custom description, so a description already copied from
				// the profile stays; put with a null value removes the key, so a null logo path
				// makes exportReport use JRDesignUtil's logo instead.
				reportDetails.putOpt("DESCRIPTION", row.get("CUSTOM_DESCRIPTION"));
				reportDetails.put("LOGO_PATH", row.get("CUSTOM_LOGO_PATH"));
				reportDetails.put("ALL_HEADER", row.get("ALL_HEADER"));
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}
	
	/**
	 * If USER_ID is missing or not a number, the error is logged and userId stays null, which is
	 * then passed on for the bundle and the rest of the export.
	 */
	public static void exportReport(JSONObject reportDetails, HttpServletRequest request, HttpServletResponse response)
	{
		Long userId = null;
		try
		{
			userId = reportDetails.getLong("USER_ID");
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(),e);
		}
		exportReport(reportDetails, request, response, HDTAuthHandler.getDefaultADSResourceBundle(userId), userId);
	}
	/**
	 * Builds the ExportConfig from the profile and its custom settings, exports by mail or by
	 * response, then writes a success audit; any exception is logged, and the audit is skipped
	 * because it comes after the export call.
	 */
	public static void exportReport(JSONObject reportDetails, HttpServletRequest request, HttpServletResponse response, ADSResourceBundle rb, Long userId)
	{
		try
		{
			// Fallback header text, looked up in the bundle, when neither the profile nor the
			// custom settings supply a DESCRIPTION.
			String desc = "No Description";
			JSONObject reportProfile = new JSONObject();
			reportProfile.put("REPORT_PROFILE_ID",reportDetails.get("REPORT_PROFILE_ID"));
			reportProfile.put("O365_SERVICE",reportDetails.get("O365_SERVICE"));
			// getProfileDetails fills reportProfile, and its REPORT_PROFILE_NAME and optional
			// DESCRIPTION are copied below.
			ProfileHandler.getProfileDetails(reportProfile);
			reportDetails.put("REPORT_PROFILE_NAME", reportProfile.get("REPORT_PROFILE_NAME"));
			if(reportProfile.has("DESCRIPTION"))
			{
				reportDetails.put("DESCRIPTION", reportProfile.optString("DESCRIPTION"));
			}
			// Runs after the profile description is copied, so a non-null custom description
			// overrides it.
			ProfileExportHandler.getCustomExportSettings(reportDetails);
			if(reportDetails.has("DESCRIPTION"))
			{
				desc = reportDetails.getString("DESCRIPTION");
			}
			String fileFormat = reportDetails.optString("FILE_FORMAT");
			String generationTime = TimeZoneHandler.getCurrentTime(userId);
			// The timestamp keeps file names distinct, for example MyProfile_ followed by the
			// current milliseconds; "test" is used when no name is present.
			String fileName = reportDetails.optString("REPORT_PROFILE_NAME","test")+"_"+System.currentTimeMillis();
			String logoPath = null;
			// The title is the bundle text for the profile name; the last argument is true only
			// when there is a response to write to.
			ExportConfig exportConfig = new ExportConfig(rb.getString(reportDetails.optString("REPORT_PROFILE_NAME","test")),userId,Long.valueOf(reportDetails.getLong("O365_ACCOUNT_ID")),response!=null);
			exportConfig.setFilePath(ExportConfig.DEFAULT_FILE_STORAGE_LOCATION, fileName);
			exportConfig.setResourceBundle(rb);
			// Both branches pass the text through rb.getString, so DESCRIPTION is treated as a
			// bundle key just as the profile name is.
			exportConfig.addHeaderProperty(rb.getString("o365.common.text.description"), reportDetails.has("DESCRIPTION")?rb.getString(reportDetails.getString("DESCRIPTION")):rb.getString(desc))
			.addHeaderProperty(rb.getString("o365.common.text.generation_time"), generationTime)
			.setExportType(fileFormat).setUserId(userId).setChartSVG(reportDetails.optString("SVG", null));
			exportConfig.print = reportDetails.optBoolean("IS_PRINT");
			if(reportDetails.has("LOGO_PATH"))
			{
				logoPath = reportDetails.getString("LOGO_PATH");
			}
			else
			{
				logoPath = JRDesignUtil.getLogoPath(userId);
			}
			if (reportDetails.optBoolean("SUMMARY_VIEW"))
			{
				exportConfig.setSdf(TimeZoneHandler.getDateFormat(userId));
			}
			if(logoPath != null)
			{
				// ALL_HEADER defaults to true, so the logo is left out of the other headers only
				// when ALL_HEADER is explicitly false.
				exportConfig.setLogoPath(logoPath).setExcludeLogoInAllHeaders(!reportDetails.optBoolean("ALL_HEADER", true));
			}
			JSONObject activity = new JSONObject();
			activity.put("TARGET", reportDetails.getString("REPORT_PROFILE_NAME"));
			// Category choice: IS_ALERT gives ACTIVITY_ALERT; otherwise a PROFILE_TYPE equal to
			// CONTENT_PROFILE gives MAIL_CONTENT, and anything else gives ACTIVITY_AUDIT.
			activity.put("CATEGORY_ID", (reportDetails.optBoolean("IS_ALERT")?HDTAuditHandler.ACTIVITY_ALERT : (ProfileConstants.CONTENT_PROFILE.equals(reportDetails.optLong("PROFILE_TYPE")) ? HDTAuditHandler.MAIL_CONTENT : HDTAuditHandler.ACTIVITY_AUDIT)));
			// With MAIL_SETTINGS the file is built and mailed through exportAsFile, with
			// report_name available as a template macro; without them the file goes to the
			// response through export.
			if(reportDetails.has("MAIL_SETTINGS"))
			{
				JSONObject mailSettings = reportDetails.getJSONObject("MAIL_SETTINGS");
				HashMap<String, String> macroValueMap = new HashMap<>();
				macroValueMap.put("report_name",rb.getString(reportDetails.optString("REPORT_PROFILE_NAME","test")) );
				exportConfig.setMailSettings(NotificationTemplateHandler.getMailProperties(mailSettings.getJSONArray("MAIL_TEMPLATES"), userId, macroValueMap));
				new ProfileExportHandler().exportAsFile(reportDetails, exportConfig);
				activity.put("ACTIVITY_TYPE_ID",HDTAuditHandler.SEND_MAIL);
			}
			else
			{
				new ProfileExportHandler().export(reportDetails, request, response, exportConfig);
				activity.put("ACTIVITY_TYPE_ID",HDTAuditHandler.EXPORT);
			}
			if(reportDetails.has("O365_ACCOUNT_NAME"))
			{
				activity.put("O365_ACCOUNT_NAME", reportDetails.getString("O365_ACCOUNT_NAME"));
			}
			// Reached only when the export returned without throwing, so only successful exports
			// are audited here.
			activity.put("STATUS","o365.delegation.hdt_audit.success");
			HDTAuditHandler.updateHDDAudit(activity,false);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}
	
	/**
	 * Builds the query for scheduled exports. Errors are logged and rethrown, so a null or partly
	 * built query is never returned.
	 */
	public static SelectQuery getSchExportQuery(JSONObject auditData, ADSResourceBundle rb)
	{
		SelectQuery dataQuery = null;
		try
		{
			// PROFILE_ID is looked up from REPORT_PROFILE_ID only when absent and is written back
			// so the query constructors can read it.
			Long profileId = auditData.has("PROFILE_ID")?auditData.getLong("PROFILE_ID"):ProfileHandler.getProfileId(auditData.getLong("REPORT_PROFILE_ID"));
			auditData.put("PROFILE_ID", profileId);
			if(!auditData.has("UI_COMPONENTS"))
			{
				ProfileHandler.getUIComponents(auditData);
			}
			dataQuery = ProfileQueryConstructor.getScheduleProfileQuery(auditData);
			Criteria filterCriteria = ProfileQueryConstructor.getProfileCriteria(auditData);

			// Every query is limited to one account, the given O365_ACCOUNT_ID or the default
			// account when it is missing.
			Criteria accountCrit = new Criteria(Column.getColumn(auditData.getString("BASE_TABLE"), "O365_ACCOUNT_ID"), auditData.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId()), QueryConstants.EQUAL);
			filterCriteria = filterCriteria != null ? filterCriteria.and(accountCrit) : accountCrit;

			if (auditData.optBoolean("IS_ALERT"))
			{
				if (auditData.has("SELECTED_ALERTS"))
				{
					JSONArray ids = auditData.getJSONArray("SELECTED_ALERTS");
					// An IN criterion is added only for a non-empty SELECTED_ALERTS array, since
					// an empty IN list would be an invalid filter.
					ArrayList alertIds = new ArrayList();
					for (int i = 0; i < ids.length(); i++)
					{
						alertIds.add(ids.get(i));
					}
					if (alertIds.size() > 0)
					{
						Criteria idCrit = new Criteria(Column.getColumn("O365AlertMessages", "ALERT_UNIQUE_ID"), alertIds.toArray(), QueryConstants.IN);
						filterCriteria = filterCriteria != null ? filterCriteria.and(idCrit) : idCrit;
					}
				}
				// alertProfileId is a shared static that is filled once; this scheduled path takes
				// ALL_ALERT_PROFILE_ID when supplied, otherwise it looks up the ALL_ALERT profile.
				if (AlertActionHandler.alertProfileId == null)
				{
					AlertActionHandler.alertProfileId = auditData.has("ALL_ALERT_PROFILE_ID") ? auditData.getLong("ALL_ALERT_PROFILE_ID") : ProfileHandler.getProfileId("ALL_ALERT");
				}
				// Unlike getExportQuery, the scheduled path adds the profile filter whenever
				// REPORT_PROFILE_ID is present, even for the all-alerts profile.
				if(auditData.has("REPORT_PROFILE_ID"))
				{
					Criteria profCrit = new Criteria(Column.getColumn("O365AlertMessages","REPORT_PROFILE_ID"), auditData.optLong("REPORT_PROFILE_ID"), QueryConstants.EQUAL);
					filterCriteria = filterCriteria != null ?filterCriteria.and(profCrit):profCrit;
				}
				Criteria domainCrit = null;
                if (VirtualTenantsHandler.isVirtualTenantSupported())
                {
                    if (auditData.has("DELEGATED_vTENANTS"))
                    {
                        JSONArray domains = auditData.getJSONArray("DELEGATED_vTENANTS");
                        List<Long> vTenant = new ArrayList<>();
                        for (int i = 0; i < domains.length(); i++)
                        {
                            vTenant.add(domains.getLong(i));
                        }
                        // A tenant filter is built only for a non-empty list without -1 and
                        // without the default tenant; for example [5, 7] restricts callers to
                        // those tenants' users, while [-1, 5] adds no filter here.
                        if (vTenant.size() >= 1 && !vTenant.contains(-1L) && !vTenant.contains(VirtualTenantsHandler.getDefaultVTenantId()))
                        {
                          SelectQuery query = new SelectQueryImpl(Table.getTable("O365VTenantsUsers"));
                          query.addSelectColumn(Column.getColumn("O365VTenantsUsers", "USER_PRINCIPAL_NAME"));
                          query.setCriteria(new Criteria(Column.getColumn("O365VTenantsUsers", "VIRTUAL_TENANT_ID"), vTenant.toArray(), QueryConstants.IN));
                          DerivedColumn dc = new DerivedColumn("USER_PRINCIPAL_NAME", query);
                          Function lowerCase = Column.createFunction("LOWER", new Object[] { Column.getColumn(auditData.getString("BASE_TABLE"), "CALLER") });
                          // CALLER is lower-cased before it is matched against the user principal
                          // names selected by the subquery.
                          domainCrit = new Criteria(lowerCase, dc , QueryConstants.IN, true);
                        }
                    }
                }
                else if (auditData.has("DOMAIN_NAMES"))
				{
					JSONArray domains = auditData.getJSONArray("DOMAIN_NAMES");
					for(int i=0;i<domains.length();i++)
					{
						if(domainCrit == null)
						{
							domainCrit = new Criteria(Column.getColumn(auditData.getString("BASE_TABLE"),"CALLER"), domains.getString(i),QueryConstants.CONTAINS);
						}
						else
						{
							domainCrit = domainCrit.or(new Criteria(Column.getColumn(auditData.getString("BASE_TABLE"),"CALLER"), domains.getString(i),QueryConstants.CONTAINS));
						}
					}
				}
				if (domainCrit != null)
				{
					filterCriteria = filterCriteria != null ?filterCriteria.and(domainCrit):domainCrit;
				}
			}
			if(filterCriteria !=null)
			{
				dataQuery.setCriteria(filterCriteria);
			}
			// A ready-made SortColumn object under SORT_COLUMN takes precedence over the profile's
			// own sort column.
			SortColumn sortColumn = auditData.has("SORT_COLUMN") ?(SortColumn) auditData.get("SORT_COLUMN"):ProfileQueryConstructor.getSortColumn(auditData);
			if(sortColumn !=null)
			{
				dataQuery.addSortColumn(sortColumn);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
			throw new RuntimeException(e);
		}
		return dataQuery;
	}
	
	/**
	 * Interactive file export using the default bundle for the query.
	 */
	public void exportAsFile(JSONObject reportDetails, ExportConfig exportConfig) throws Exception
	{
		exportAsFile(reportDetails, exportConfig, HDTAuthHandler.getDefaultADSResourceBundle(), false);
	}

	/**
	 * Scheduled exports build the query with the given rb; others use the bundle held by
	 * exportConfig.
	 */
	public void exportAsFile(JSONObject reportDetails, ExportConfig exportConfig, ADSResourceBundle rb, Boolean isSchedule) throws Exception
	{
		if(isSchedule)
		{
			this.exportQuery = getSchExportQuery(reportDetails, rb);
		}
		else
		{
			this.exportQuery = getExportQuery(reportDetails, exportConfig.getResourceBundle());
		}
		exportConfig.dataProvider = this;
		List<ExportColumn> exportColumnList = new ArrayList<>();
		// EXPORT_COLUMNS must hold the ArrayList of Properties itself, as getExportQuery stores
		// it, not a JSONArray, or this cast fails.
		ArrayList<Properties> exportColumns = (ArrayList<Properties>) reportDetails.get("EXPORT_COLUMNS");
		for (int i = 0; i < exportColumns.size(); i++)
		{
			Properties exportCol = exportColumns.get(i);
			// The index i fixes each column's position in the output row; COLUMN_TYPE must parse
			// as an integer.
			ExportColumn exportColumn = new ExportColumn(
					exportCol.getProperty("COLUMN_ALIAS"),
					exportCol.getProperty("COLUMN_DISPLAY_NAME"),
					i,
					null,
					exportCol.getProperty("O365_COLUMN_NAME", null),Integer.valueOf(exportCol.getProperty("COLUMN_TYPE")));
			exportColumnList.add(exportColumn);
		}
		// When QUERY_OVERWRITTEN is set, dbQuery is not built and onStart runs exportQuery
		// unchanged.
		if(!reportDetails.optBoolean("QUERY_OVERWRITTEN"))
		{
			// Scheduled and alert exports wrap the query just built; other exports get a fresh
			// DBQuery from the profile definition.
			dbQuery = isSchedule || reportDetails.optBoolean("IS_ALERT")?new DBQuery(exportQuery):ProfileQueryConstructor.getProfileQuery(reportDetails, HDTAuthHandler.getDefaultADSResourceBundle());
			// defaults to the last 30 days
			dbQuery.setMinMaxTime(reportDetails.optLong("START_TIME", System.currentTimeMillis() - 2592000000L), reportDetails.optLong("END_TIME", System.currentTimeMillis()));
			// Copying the criteria makes the DBQuery apply the same account, alert and domain
			// filters as exportQuery.
			dbQuery.setCriteria(exportQuery.getCriteria());
		}
		exportConfig.setExportColumns(exportColumnList);
		exportConfig.dataHandler = this;
		logger.log(Level.FINE, "Report exportDetails {0}", exportConfig);
		exportConfig.export();
	}
	
	/**
	 * Same as the two-argument form, using the default resource bundle for column display names.
	 */
	public SelectQuery getExportQuery(JSONObject auditData)
	{
		return getExportQuery(auditData, HDTAuthHandler.getDefaultADSResourceBundle());
	}
	
	/**
	 * Builds the interactive export query and, as a side effect, fills PROFILE_ID, EXPORT_COLUMNS
	 * and SELECT_COLUMNS in auditData. Errors are logged and rethrown.
	 */
	public SelectQuery getExportQuery(JSONObject auditData, ADSResourceBundle rb)
	{
		SelectQuery dataQuery = null;
		try
		{
			Long profileId = auditData.has("PROFILE_ID")?auditData.getLong("PROFILE_ID"):ProfileHandler.getProfileId(auditData.getLong("REPORT_PROFILE_ID"));
			auditData.put("PROFILE_ID", profileId);
			if(!auditData.has("UI_COMPONENTS"))
			{
				ProfileHandler.getUIComponents(auditData);
			}
			dataQuery = ProfileQueryConstructor.getProfileQuery(auditData);
			Criteria filterCriteria = ProfileQueryConstructor.getProfileCriteria(auditData);

			Criteria accountCrit = new Criteria(Column.getColumn(auditData.getString("BASE_TABLE"), "O365_ACCOUNT_ID"), auditData.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId()), QueryConstants.EQUAL);
			filterCriteria = filterCriteria != null ? filterCriteria.and(accountCrit) : accountCrit;

			if (auditData.optBoolean("IS_ALERT"))
			{
				if (auditData.has("SELECTED_ALERTS"))
				{
					JSONArray ids = auditData.getJSONArray("SELECTED_ALERTS");
					ArrayList alertIds = new ArrayList();
					for (int i = 0; i < ids.length(); i++)
					{
						alertIds.add(ids.get(i));
					}
					if (alertIds.size() > 0)
					{
						Criteria idCrit = new Criteria(Column.getColumn("O365AlertMessages", "ALERT_UNIQUE_ID"), alertIds.toArray(), QueryConstants.IN);
						filterCriteria = filterCriteria != null ? filterCriteria.and(idCrit) : idCrit;
					}
				}
				// In this path the shared alertProfileId is always resolved through the ALL_ALERT
				// profile.
				if (AlertActionHandler.alertProfileId == null)
				{
					AlertActionHandler.alertProfileId = ProfileHandler.getProfileId("ALL_ALERT");
				}
				if(auditData.has("REPORT_PROFILE_ID"))
				{
					// The profile filter is skipped when the requested report profile resolves to
					// the all-alerts profile, so exporting that profile covers alerts from every
					// profile.
					if(!AlertActionHandler.alertProfileId.equals(ProfileHandler.getProfileId(auditData.optLong("REPORT_PROFILE_ID"))))
					{
						Criteria profCrit = new Criteria(Column.getColumn("O365AlertMessages","REPORT_PROFILE_ID"), auditData.optLong("REPORT_PROFILE_ID"), QueryConstants.EQUAL);
						filterCriteria = filterCriteria != null ?filterCriteria.and(profCrit):profCrit;
					}
				}
				Criteria domainCrit = null;
                if (VirtualTenantsHandler.isVirtualTenantSupported())
                {
                    if (auditData.has("DELEGATED_vTENANTS"))
                    {
                        JSONArray domains = auditData.getJSONArray("DELEGATED_vTENANTS");
                        List<Long> vTenant = new ArrayList<>();
                        for (int i = 0; i < domains.length(); i++)
                        {
                            vTenant.add(domains.getLong(i));
                        }
                        if (vTenant.size() >= 1 && !vTenant.contains(-1L) && !vTenant.contains(VirtualTenantsHandler.getDefaultVTenantId()))
                        {
                          SelectQuery query = new SelectQueryImpl(Table.getTable("O365VTenantsUsers"));
                          query.addSelectColumn(Column.getColumn("O365VTenantsUsers", "USER_PRINCIPAL_NAME"));
                          query.setCriteria(new Criteria(Column.getColumn("O365VTenantsUsers", "VIRTUAL_TENANT_ID"), vTenant.toArray(), QueryConstants.IN));
                          DerivedColumn dc = new DerivedColumn("USER_PRINCIPAL_NAME", query);
                          Function lowerCase = Column.createFunction("LOWER", new Object[] { Column.getColumn(auditData.getString("BASE_TABLE"), "CALLER") });
                          domainCrit = new Criteria(lowerCase, dc , QueryConstants.IN, true);
                        } 
                        else
                        {
                          SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Users"));
                          selectQuery.addSelectColumn(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"));
                          selectQuery.setCriteria((new Criteria(Column.getColumn("O365Users", "MANAGED"), Boolean.valueOf(false), QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), Long.valueOf(auditData.getLong("O365_ACCOUNT_ID")), QueryConstants.EQUAL)));
                          DerivedColumn dc = new DerivedColumn("USER_PRINCIPAL_NAME", selectQuery);
                          Function lowerCase = Column.createFunction("LOWER", new Object[] { Column.getColumn(auditData.getString("BASE_TABLE"), "CALLER") });
                          domainCrit = new Criteria(lowerCase, dc , QueryConstants.NOT_IN, true);
                        }
                    }
                }
                else if (auditData.has("DOMAIN_NAMES"))
				{
					JSONArray domains = auditData.getJSONArray("DOMAIN_NAMES");
					for(int i=0;i<domains.length();i++)
					{
						if(domainCrit == null)
						{
							domainCrit = new Criteria(Column.getColumn(auditData.getString("BASE_TABLE"),"CALLER"), domains.getString(i),QueryConstants.CONTAINS);
						}
						else
						{
							domainCrit = domainCrit.or(new Criteria(Column.getColumn(auditData.getString("BASE_TABLE"),"CALLER"), domains.getString(i),QueryConstants.CONTAINS));
						}
					}
				}
				if (domainCrit != null)
				{
					filterCriteria = filterCriteria != null ?filterCriteria.and(domainCrit):domainCrit;
				}
			}
			
			// Mail content profiles are further limited to the result rows mapped to this
			// REPORT_PROFILE_ID.
			if (auditData.has("PROFILE_TYPE") && ProfileConstants.MAIL_CONTENT_PROFILE.equals(auditData.getLong("PROFILE_TYPE")))
			{
				Criteria profileIdCrit = new Criteria(Column.getColumn("O365ReportProfileResultMap", "REPORT_PROFILE_ID"), auditData.optLong("REPORT_PROFILE_ID"), QueryConstants.EQUAL);
				filterCriteria = filterCriteria != null ? filterCriteria.and(profileIdCrit) : profileIdCrit;
			}
			if (filterCriteria != null)
			{
				dataQuery.setCriteria(filterCriteria);
			}
			SortColumn sortColumn = ProfileQueryConstructor.getSortColumn(auditData);
			if (sortColumn != null)
			{
				dataQuery.addSortColumn(sortColumn);
			}
			
			// Columns are derived only once; a caller that has already set EXPORT_COLUMNS keeps
			// its own list.
			if (!auditData.has("EXPORT_COLUMNS"))
			{
				ArrayList<Column> selectColumns = new ArrayList<>();
				ArrayList<Properties> columnList = new ArrayList<>();
				JSONArray onlyVisibleColumns = auditData.getJSONArray("SUMMARY_COLUMNS");
				for (int i = 0; i < onlyVisibleColumns.length(); i++)
				{
					JSONObject column = onlyVisibleColumns.getJSONObject(i);
					// ALERT_UNIQUE_ID is used only for selection and filtering and is left out of
					// the exported columns.
					if (!column.getString("COLUMN_NAME").equals("ALERT_UNIQUE_ID"))
					{
						Properties prop = new Properties();
						Long columnId = column.optLong("COLUMN_ID");
						Long columnDataType = column.optLong("COLUMN_TYPE");
						prop.put("COLUMN_ID", columnId.toString());
						prop.put("COLUMN_TYPE", columnDataType.toString());
						prop.put("COLUMN_NAME", column.optString("COLUMN_NAME"));
						// The alias defaults to the column name, and export later reads values by
						// this alias.
						prop.put("COLUMN_ALIAS", column.optString("COLUMN_ALIAS", column.getString("COLUMN_NAME")));
						prop.put("COLUMN_DISPLAY_NAME", rb.getString(column.optString("COLUMN_DISPLAY_NAME")));
						columnList.add(prop);
						selectColumns.add(Column.getColumn(column.getString("TABLE_NAME"), column.optString("COLUMN_NAME"), column.optString("COLUMN_ALIAS", column.getString("COLUMN_NAME"))));
					}
				}
				// The Object cast selects the put overload that stores the ArrayList as is instead
				// of turning it into a JSONArray, which the later casts need.
				auditData.put("EXPORT_COLUMNS", (Object) columnList);
				auditData.put("SELECT_COLUMNS", (Object) selectColumns);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
			throw new RuntimeException(e);
		}
		return dataQuery;
	}
	
	/**
	 * Response export: unlike exportAsFile it always builds dbQuery and writes the result to the
	 * given response.
	 */
	public void export(JSONObject reportDetails, HttpServletRequest request, HttpServletResponse response, ExportConfig exportConfig) throws Exception
	{
		this.exportQuery = getExportQuery(reportDetails, exportConfig.getResourceBundle());
		exportConfig.dataProvider = this;
		List<ExportColumn> exportColumnList = new ArrayList<>();
		ArrayList<Properties> exportColumns = (ArrayList<Properties>) reportDetails.get("EXPORT_COLUMNS");
		for (int i = 0; i < exportColumns.size(); i++)
		{
			Properties exportCol = exportColumns.get(i);
			ExportColumn exportColumn = new ExportColumn(
					exportCol.getProperty("COLUMN_ALIAS"),
					exportCol.getProperty("COLUMN_DISPLAY_NAME"),
					i,
					null,
					exportCol.getProperty("O365_COLUMN_NAME", null),Integer.valueOf(exportCol.getProperty("COLUMN_TYPE")));
			exportColumnList.add(exportColumn);
		}
		// Alert exports wrap exportQuery; other profiles rebuild their query from the profile
		// definition with the default bundle.
		dbQuery = reportDetails.optBoolean("IS_ALERT") ? new DBQuery(exportQuery) : ProfileQueryConstructor.getProfileQuery(reportDetails, HDTAuthHandler.getDefaultADSResourceBundle());
		// defaults to the last 30 days
		dbQuery.setMinMaxTime(reportDetails.optLong("START_TIME", System.currentTimeMillis() - 2592000000L), reportDetails.optLong("END_TIME", System.currentTimeMillis()));
		// Carries the filters from exportQuery over to the DBQuery that onStart will run.
		dbQuery.setCriteria(exportQuery.getCriteria());
		exportConfig.setExportColumns(exportColumnList);
		exportConfig.dataHandler = this;
		logger.log(Level.FINE, "Report exportDetails {0}", exportConfig);
		exportConfig.export(response);
	}
	/**
	 * Turns one cell into text: severity codes become labels, null logon fields read as never
	 * logged on, and other nulls become "-".
	 */
	@Override
	public String handleValue(String columnName, String columnDisplayName, Object value, ExportConfig exportConfig)
	{
		if (!ReportExporter.isNull(value))
		{
			// Severity is matched with or without the table prefix and in any case; a value that
			// is not a number throws NumberFormatException.
			if (columnName.equalsIgnoreCase("SEVERITY") || columnName.equalsIgnoreCase("O365AlertMessages/SEVERITY"))
			{
				// Codes map 1 to attention and 2 to trouble; any other number, for example 3,
				// falls to critical.
				Long severity = Long.parseLong(value.toString());
				if (severity.equals(1L))
				{
					return rb.getString("o365.admin.report_profiles.attention");
				}
				else if (severity.equals(2L))
				{
					return rb.getString("o365.admin.report_profiles.trouble");
				}
				else
				{
					return rb.getString("o365.admin.report_profiles.critical");
				}
			}
			return value.toString();
		}
		else if (columnName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON") || columnName.equalsIgnoreCase("LAST_LOGON_TIME"))
		{
			return rb.getString("o365.reports.inactive.never_logged_on");
		}
		return "-";
	}

	/**
	 * Runs the prepared query on a new connection, converts each row in exportColumns order and
	 * passes it to the ReportExporter, then signals completion and closes the connection and data
	 * set.
	 */
	@Override
	public void onStart(ExportConfig exportConfig) throws Exception
	{
		ReportExporter reportExporter = exportConfig.getReportExporter();
		relationalAPI = RelationalAPI.getInstance();
		connection = relationalAPI.getConnection();
		rb = exportConfig.getResourceBundle();
		if (dbQuery != null)
		{
			// A DBQuery with sort columns is run from its generated SQL; one without them is first
			// converted back to a SelectQuery.
			if (dbQuery.getSortColumns().size() > 0)
			{
				dataSet = relationalAPI.executeQuery(dbQuery.getSelectSQL(), connection);
			}
			else
			{
				dataSet = relationalAPI.executeQuery(dbQuery.toSelectQuery(), connection);
			}
		}
		else
		{
			dataSet = relationalAPI.executeQuery(exportQuery, connection);
		}
		List<ExportColumn> exportColumns = exportConfig.exportColumns;
		DataHandler.DataCustomizer dataCustomizer = new DataHandler.DataCustomizer();
		while (dataSet.next())
		{
			Object[] values = new Object[exportColumns.size()];
			for (int i = 0; i < exportColumns.size(); i++)
			{
				ExportColumn exportColumn = exportColumns.get(i);
				// Non-null values whose type code is at least DATETIME's are formatted with the
				// config's date format, unless they already arrive as strings.
				if(dataSet.getValue(exportColumn.columnName) != null && exportColumn.columnDataType >= ColumnDataType.DATETIME.getColumnDataType())
				{
					Object value = dataSet.getValue(exportColumn.columnName);
					values[i] = (value instanceof String)? value : exportConfig.getSdf().format(value);
				}
				else {
					// Other values, nulls included, pass through DataCustomizer according to their
					// column data type.
					values[i] = dataCustomizer.getCustomizedData(dataSet.getValue(exportColumn.columnName), ColumnDataType.getColumnDataType(exportColumn.columnDataType), null);
				}
			}
			reportExporter.onNext(values);
		}
		reportExporter.onComplete();
		// Reached only after every row has been sent; if an exception is thrown earlier, closing
		// is left to onException.
		DBUtil.safeClose(connection, dataSet);
	}

	/**
	 * Closes the connection and data set held in the fields, then logs the error.
	 */
	@Override
	public void onException(Exception e)
	{
		DBUtil.safeClose(connection, dataSet);
		logger.log(Level.INFO, e.getMessage(), e);
	}
}
