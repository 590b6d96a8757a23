/*
 * Turns audit events into stored alert records and queued alert e-mails, and purges old alerts.
 * updateAlerts finds the enabled alert report profiles for one profile and account, builds each
 * one's report query, and limits it to rows that are newer than the last stored alert and whose
 * keys are not yet in the alert tables. It then reads the result in pages of 1000, fills the alert
 * message template from each row's columns, stores the rows in O365AlertMessages and hands the
 * mails to AlertMailer. deleteOldAlerts works on its own: per account, it removes alerts older
 * than a retention period of at least 90 days from the main alert table and its meta tables.
 * escapeHtml HTML-encodes values placed in mail bodies.
 */
package com.calvodex.o365.server.alert;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.NotificationTemplateHandler;
import com.calvodex.o365.server.admin.NotificationTemplatesConstants;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBMetaDataHandler;
import com.calvodex.o365.server.db.DBQuery;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.profiles.ProfileConstants;
import com.calvodex.o365.server.profiles.ProfileQueryConstructor;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;

import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertHandler {

	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Uses the default resource bundle, which later translates the report name and the column
	 * display names.
	 */
	public static void updateAlerts(JSONObject auditProps) {
	    updateAlerts(auditProps, HDTAuthHandler.getDefaultADSResourceBundle());
	}
	
	/**
	 * PROFILE_ID is required, because getLong throws without it. The outer catch logs that failure
	 * at INFO, so this method never throws to its caller. O365_ACCOUNT_ID falls back to the
	 * default account. MIN/MAX_EVENT_DATE fall back to -1, which means no time window.
	 */
	public static void updateAlerts(JSONObject auditProps, ADSResourceBundle rb) {
		try {
			Long profileId = auditProps.getLong("PROFILE_ID");
			Long accountId = auditProps.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId());
			Long minTime = auditProps.optLong("MIN_EVENT_DATE", -1l);
			Long maxTime = auditProps.optLong("MAX_EVENT_DATE", -1l);
			// The caller's auditProps is changed in place, but only when both bounds are given.
			// For example, min 1000 and max 2000 become START_TIME 1000 and END_TIME 2000. If only
			// one bound is set, neither is copied, and the window criteria further down are
			// skipped as well.
			if (!minTime.equals(-1l) && !maxTime.equals(-1l)) {
				auditProps.put("START_TIME", minTime);
				auditProps.put("END_TIME", maxTime);
			}
			// Each matching row is one alert report profile that is enabled, of alert type, and
			// belongs to this profile and account. Each row is processed on its own, and a failure
			// in one is logged by the inner catch while the loop moves on to the next.
			Criteria auditCrit = new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_ID"), profileId,
					0);
			auditCrit = auditCrit
					.and(new Criteria(Column.getColumn("O365ReportProfiles", "ENABLED"), true, 0));
			auditCrit = auditCrit.and(new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_TYPE"),
					ProfileConstants.ALERT_PROFILE, 0));
			auditCrit = auditCrit.and(new Criteria(Column.getColumn("O365ReportProfiles", "O365_ACCOUNT_ID"),
					accountId, 0));
			DataObject profiles = CommonUtil.getPersistence().get("O365ReportProfiles", auditCrit);
			if (profiles.isEmpty()) {
				logger.log(Level.INFO, "No Alert Enabled for profile: " + profileId);
			} else {
				Iterator<Row> it = profiles.getRows("O365ReportProfiles");
				while (it.hasNext()) {
					RelationalAPI relAPI = RelationalAPI.getInstance();
					try {
						Row r = it.next();
						Long reportProfileId = (Long) r.get("REPORT_PROFILE_ID");
						logger.log(Level.INFO, "Processing Report profile : " + reportProfileId);
						// profileDetails is a request object that ProfileHandler fills in place.
						// The two column flags are passed along, but the message loop below still
						// checks IS_HIDDEN for each column.
						JSONObject profileDetails = new JSONObject();
						profileDetails.put("REPORT_PROFILE_ID", reportProfileId);
						profileDetails.put("PROFILE_ID", profileId);
						profileDetails.put("ALL_COLUMNS", true);
						profileDetails.put("INCLUDE_HIDDEN_COLUMNS", true);
						
						// USER_ID is taken from the caller first, then from the profile's creator,
						// and last from the default admin user.
						if(auditProps.has("USER_ID")) {
							profileDetails.put("USER_ID", auditProps.get("USER_ID"));
						}
						else {
							if(r.get("CREATED_BY") != null) {
								profileDetails.put("USER_ID", (Long)r.get("CREATED_BY"));
							}
							else {
								profileDetails.put("USER_ID", RoleHandler.getDefaultAdminUserId());
							}
						}

						// This must run before the query builders. It fills COLUMN_DETAILS,
						// COLUMN_INDEX_MAP, BASE_TABLE and KEY_COLUMN, which are read
						// unconditionally below. EVENT_DATE_COLUMN, TARGET_COLUMN and
						// CALLER_COLUMN are read only when present.
						ProfileHandler.getProfileDetails(profileDetails);
						SelectQuery profileQuery = ProfileQueryConstructor.getProfileQuery(profileDetails);
						Criteria profileCriteria = ProfileQueryConstructor.getProfileCriteria(profileDetails);

						JSONArray columns = profileDetails.getJSONArray("COLUMN_DETAILS");
						JSONObject indexMap = profileDetails.getJSONObject("COLUMN_INDEX_MAP");
						// Joins the profile row to its alert settings. If this lookup yields no
						// settings row, the next step fails, and the catch at the end of the loop
						// body logs it and skips this report profile.
						List<String> tables = new ArrayList<String>();
						tables.add("O365ReportProfiles");
						tables.add("O365AlertProfileSettings");
						Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_ID"), profileId,
								0);
						c = c.and(new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_TYPE"), 2l,
								0));
						c = c.and(new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"),
								reportProfileId, 0));
						JSONObject alertSetting = new JSONObject();
						DataObject profileActions = CommonUtil.getPersistence().get(tables, c);
						Row settingRow = profileActions.getFirstRow("O365AlertProfileSettings");
						// Copies every settings column into alertSetting, so that ALERT_MESSAGE,
						// SEVERITY, EMAIL_ALERT and INCLUDE_EVENT_DETAILS can be read by key
						// later.
						for (String key : settingRow.getColumns()) {
							alertSetting.put(key, settingRow.get(key));
						}
						Column eventColumn = null;
						// Resolves the event-date column name to its index through
						// COLUMN_INDEX_MAP, then takes that entry of COLUMN_DETAILS. For example,
						// a map entry "TIME":3 selects columns[3]. The alias falls back to the
						// column name, so ds.getValue(alias) works either way.
						if (profileDetails.has("EVENT_DATE_COLUMN")) {
							JSONObject columnObj = columns
									.getJSONObject(indexMap.getInt(profileDetails.getString("EVENT_DATE_COLUMN")));
							eventColumn = Column.getColumn(columnObj.getString("TABLE_NAME"),
									columnObj.getString("COLUMN_NAME"),
									columnObj.optString("COLUMN_ALIAS", columnObj.getString("COLUMN_NAME")));
						}
						// Finds the newest CREATION_TIME among this report profile's stored
						// alerts. It sorts descending with range 1..1, so at most one row comes
						// back. Only the main table is queried here. A failed lookup leaves
						// maxDateVal null, which the steps below treat as no earlier alerts.
						Column maxDate = Column.getColumn("O365AlertMessages", "CREATION_TIME", "O365AlertMessages/CREATION_TIME");
						SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365AlertMessages"));
						selectQuery.addSelectColumn(maxDate);
						selectQuery.setCriteria(new Criteria(Column.getColumn("O365AlertMessages", "REPORT_PROFILE_ID"),
								reportProfileId, 0));
						RelationalAPI relationalAPI = RelationalAPI.getInstance();
						Connection con = null;
						DataSet dataset = null;
						Timestamp maxDateVal = null;
						try {
							con = relationalAPI.getConnection();
							DBQuery maxQuery = new DBQuery(selectQuery);
							maxQuery.setRange(new Range(1, 1));
							maxQuery.setSortColumn(new SortColumn(
									Column.getColumn("O365AlertMessages", "CREATION_TIME", "O365AlertMessages/CREATION_TIME"),
									false));
							maxQuery.setMinMaxTime(minTime, maxTime);
							dataset = relationalAPI.executeQuery(maxQuery.getSelectSQL(), con);
							if (dataset.next()) {
								maxDateVal = dataset.getAsTimestamp("O365AlertMessages/CREATION_TIME");
							}
						} catch (Exception e) {
							logger.log(Level.INFO, e.getMessage(), e);
						} finally {
							DBUtil.safeClose(con, dataset);
						}
						Criteria alertsCriteria = null;
						ArrayList<String> metaTables = new ArrayList<String>();
						// Meta tables are added only when an earlier alert exists. The main table
						// is always put at index 0.
						if (maxDateVal != null) {
							metaTables.addAll(DBMetaDataHandler.getInstance().getMetaTableNames("O365AlertMessages", minTime,
									maxTime));
						}
						metaTables.add(0, "O365AlertMessages");
						// For each table, builds a sub-select of the OBJECT_IDs already alerted
						// for this report profile and account. The criteria are ANDed, so a key
						// found in any one table is excluded. The sub-select is bounded by the
						// full window when both bounds are given, by NEXT_START_TIME when that and
						// an event column exist, and otherwise covers every stored alert of the
						// profile.
						for (String table : metaTables) {
							SelectQuery subQuery = new SelectQueryImpl(Table.getTable(table));
							Criteria subQeuryCriteria = new Criteria(Column.getColumn(table, "REPORT_PROFILE_ID"),
									profileDetails.get("REPORT_PROFILE_ID"), 0);
							subQeuryCriteria = subQeuryCriteria
									.and(new Criteria(Column.getColumn(table, "O365_ACCOUNT_ID"), accountId, 0));

							if (!minTime.equals(-1l) && !maxTime.equals(-1l)) {
								subQeuryCriteria = subQeuryCriteria.and(new Criteria(Column.getColumn(table, "CREATION_TIME"),
										new Object[] { new Timestamp(minTime), new Timestamp(maxTime) }, 14));
							} else if (auditProps.has("NEXT_START_TIME") && eventColumn != null) {
								subQeuryCriteria = subQeuryCriteria.and(new Criteria(Column.getColumn(table, "CREATION_TIME"),
										new Timestamp(auditProps.getLong("NEXT_START_TIME")),
										4));
							}
							subQuery.setCriteria(subQeuryCriteria);
							subQuery.addSelectColumn(Column.getColumn(table, "OBJECT_ID"));
							DerivedColumn dc = new DerivedColumn(table + "_ALERTS", subQuery);
							Criteria alert = new Criteria(
									Column.getColumn(profileDetails.getString("BASE_TABLE"),
											profileDetails.getString("KEY_COLUMN")),
									dc, 9, true);
							alertsCriteria = alertsCriteria != null ? alertsCriteria.and(alert) : alert;
						}
						if (alertsCriteria != null) {
							profileCriteria = profileCriteria != null ? profileCriteria.and(alertsCriteria) : alertsCriteria;
						}
						// The lower bound on the event date is chosen in order: the newest stored
						// alert time, else NEXT_START_TIME, else minTime. The comparison is
						// strict, so a row stamped exactly at the last alert's time does not
						// qualify again. If none of the three applies, no date bound is added.
						Criteria enabledAccCrit = new Criteria(
								Column.getColumn(profileDetails.getString("BASE_TABLE"), "O365_ACCOUNT_ID"),
								accountId, 0);
						Criteria dataCriteria = enabledAccCrit;
						if (maxDateVal != null) {
							dataCriteria = dataCriteria.and(new Criteria(eventColumn, maxDateVal, 5));
							profileCriteria = profileCriteria != null ? profileCriteria.and(dataCriteria) : dataCriteria;
						} else if (auditProps.has("NEXT_START_TIME") && eventColumn != null) {
							dataCriteria = dataCriteria.and(new Criteria(eventColumn,
									new Date(auditProps.getLong("NEXT_START_TIME")), 5));
							profileCriteria = profileCriteria != null ? profileCriteria.and(dataCriteria) : dataCriteria;
						} else if (!minTime.equals(-1l)) {
							dataCriteria = dataCriteria.and(new Criteria(eventColumn, new Timestamp(minTime), 5));
							profileCriteria = profileCriteria != null ? profileCriteria.and(dataCriteria) : dataCriteria;
						}
						// This is ANDed in every case, so base rows stay limited to the account
						// even when no date bound was added.
						Criteria accountCrit = new Criteria(Column.getColumn(profileDetails.getString("BASE_TABLE"), "O365_ACCOUNT_ID"),
								accountId, 0);
						if (accountCrit != null) {
							profileCriteria = profileCriteria != null ? profileCriteria.and(accountCrit) : accountCrit;
						}
						if (profileCriteria != null) {
							profileQuery.setCriteria(profileCriteria);
						}
						// Sorting ascending stores alerts oldest first within each page.
						SortColumn sort = null;
						if (eventColumn != null) {
							sort = new SortColumn(eventColumn, true);
						} else {
							JSONObject columnObj = columns
									.getJSONObject(indexMap.getInt(profileDetails.getString("EVENT_DATE_COLUMN")));

							sort = new SortColumn(Column.getColumn(columnObj.getString("TABLE_NAME"),
									columnObj.getString("COLUMN_NAME"),
									columnObj.optString("COLUMN_ALIAS", columnObj.getString("COLUMN_NAME"))), true);
						}
						// Date-time columns are formatted with the default admin user's time-zone
						// format. It is fetched once per report profile.
						SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(RoleHandler.getDefaultAdminUserId());
						profileQuery.addSortColumn(sort);
						// The count is taken once before the loop, so the page count is fixed from
						// the start. Each page sets its range on both the query and its wrapper.
						DBQuery dbQuery = new DBQuery(profileQuery);
						dbQuery.setMinMaxTime(minTime, maxTime);
						int totalCount = dbQuery.getCount();
						int recPerPage = 1000;
						int pageNav = 1;
						// Rounded-up division gives the page count. For 2500 rows this yields 3,
						// so the loop runs three pages and every row is read. With 0 rows the
						// count is 0 and the loop body never runs.
						int maxPageNav = (totalCount + recPerPage - 1) / recPerPage;
						while (pageNav <= maxPageNav) {
							if (pageNav == -1 || pageNav > maxPageNav) {
								if (totalCount % recPerPage == 0) {
									pageNav = maxPageNav;
								} else {
									pageNav = maxPageNav + 1;
								}
							}
							// Range start is 1-based. Rows stored on earlier pages drop out of the
							// result through the NOT IN subquery, so every page starts at row 1.
							Range range = new Range(1, recPerPage);
							profileQuery.setRange(range);
							dbQuery.setRange(range);
							pageNav++;
							DataSet ds = null;
							Connection connection = null;
							// Each page gets a new data object and mail list. Rows are stored and
							// mails queued once per page, so a failure on one page is logged while
							// the pages already stored stay stored.
							DataObject alertObject = new WritableDataObject();
							ArrayList<JSONObject> mails = new ArrayList<JSONObject>();
							try {
								connection = relAPI.getConnection();
								ds = relAPI.executeQuery(dbQuery.getSelectSQL(), connection);
								HashMap<String, String> macroValueMap = new HashMap<>();
			                    // Passes the translated report name to the template lookup as
			                    // report_name.
			                    macroValueMap.put("report_name", rb.getString(r.get("REPORT_PROFILE_NAME").toString()));
								DataHandler.DataCustomizer dataCustomizer = new DataHandler.DataCustomizer();
								while (ds.next()) {
									// The template is reset for each row, and each %COLUMN_NAME%
									// is replaced with that row's value. For example, "Login by
									// %USER_NAME%" with the value u1 becomes "Login by u1". A
									// non-null hidden column is replaced with an empty string, and
									// a null value leaves its placeholder as it is.
									// quoteReplacement keeps $ and \ literal.
									String alertMsgReport = alertSetting.getString("ALERT_MESSAGE");
									Row alertRow = new Row("O365AlertMessages");
									for (int k = 0; k < columns.length(); k++) {
										JSONObject columnDetails = columns.getJSONObject(k);
										String valueString = "";
										// OBJECT_ID is set from the key column, which is the value
										// the exclusion sub-selects compare on the next run.
										// O365_ACCOUNT_ID is copied only when it is among the
										// profile's columns.
										if (columnDetails.getString("COLUMN_NAME").equalsIgnoreCase(profileDetails.getString("KEY_COLUMN"))) {
											alertRow.set("OBJECT_ID", ds.getValue(columnDetails.optString("COLUMN_ALIAS", columnDetails.getString("COLUMN_NAME"))));
										}
										if (columnDetails.getString("COLUMN_NAME").equalsIgnoreCase("O365_ACCOUNT_ID")) {
											alertRow.set("O365_ACCOUNT_ID", ds.getValue(columnDetails.optString("COLUMN_ALIAS", columnDetails.getString("COLUMN_NAME"))));
										}
										if(ds.getValue(columnDetails.optString("COLUMN_ALIAS", columnDetails.getString("COLUMN_NAME"))) != null) {
											if (!columnDetails.optBoolean("IS_HIDDEN")) {
												Object value;
												// Column types of 4000 and above are formatted as
												// dates with sdf. All other types go through
												// DataCustomizer by their ColumnDataType.
												if (columnDetails.optLong("COLUMN_TYPE") >= 4000l) {
													value = sdf.format(
															(Object) ds.getValue(columnDetails.optString("COLUMN_ALIAS", columnDetails.getString("COLUMN_NAME"))));
												} else {
													value = dataCustomizer.getCustomizedData(
															ds.getValue(columnDetails.optString("COLUMN_ALIAS", columnDetails.getString("COLUMN_NAME"))),
															ColumnDataType.getColumnDataType(columnDetails.getInt("COLUMN_TYPE")), null);
												}
												valueString = value.toString();
											}
											alertMsgReport = alertMsgReport.replaceAll("%" + columnDetails.getString("COLUMN_NAME") + "%",
													Matcher.quoteReplacement(valueString));
										}
									}
									// TARGET and CALLER are read from the result set by the column
									// label stored in the profile.
									if (profileDetails.has("TARGET_COLUMN")){
										alertRow.set("TARGET", ds.getValue(profileDetails.getString("TARGET_COLUMN")));
									}
									if(profileDetails.has("CALLER_COLUMN")) {
										alertRow.set("CALLER", ds.getValue(profileDetails.getString("CALLER_COLUMN")));
									}
									
									alertRow.set("ALERT_MESSAGE", alertMsgReport);
									alertRow.set("REPORT_PROFILE_ID", reportProfileId.longValue());
									alertRow.set("SEVERITY", alertSetting.get("SEVERITY"));
									alertRow.set("REPORT_PROFILE_VERSION", profileDetails.get("REPORT_PROFILE_VERSION"));
									// CREATION_TIME holds the event time, which is what the
									// newest-alert lookup reads on the next run. Without an event
									// column it is left unset.
									if(eventColumn != null) {
										alertRow.set("CREATION_TIME", ds.getValue(eventColumn.getColumnAlias()));
									}
									alertObject.addRow(alertRow);
									// Mail templates are fetched for each row, and each template
									// produces one message. For example, 3 rows with 2 configured
									// templates give 6 mails.
									if (alertSetting.optBoolean("EMAIL_ALERT")) {
										Boolean includeDetails = alertSetting.optBoolean("INCLUDE_EVENT_DETAILS");
										JSONArray mailProperties = NotificationTemplateHandler.getConfiguredTemplates(NotificationTemplatesConstants.Module.ALERT,
												reportProfileId, true,macroValueMap);
										for(int mailCount=0;mailCount<mailProperties.length();mailCount++) {
											JSONObject msg = new JSONObject();
											JSONObject mailparams = mailProperties.getJSONObject(mailCount);
											String alertMsg = mailparams.getString("MESSAGE");
											String completedetails = "";
											String subject = mailparams.getString("SUBJECT");

											for (int k = 0; k < columns.length(); k++) {
												JSONObject columnDetails = columns.getJSONObject(k);
												// Values in the mail body are HTML-escaped, but
												// values in the subject are not. Columns of type -1
												// are skipped, and a missing type reads as 0 and
												// still counts. Hidden columns are not excluded
												// here.
												if(columnDetails.optLong("COLUMN_TYPE") != -1 && ds.getValue(columnDetails.optString("COLUMN_ALIAS",columnDetails.getString("COLUMN_NAME"))) != null) {
													alertMsg = alertMsg.replaceAll("%" + columnDetails.getString("COLUMN_NAME") + "%",
												 Matcher.quoteReplacement(escapeHtml(dataCustomizer.getCustomizedData(ds.getValue(columnDetails.optString("COLUMN_ALIAS",columnDetails.getString("COLUMN_NAME"))),
															ColumnDataType.getColumnDataType(columnDetails.getInt("COLUMN_TYPE")), null).toString())));

											         subject = subject.replaceAll("%" + columnDetails.getString("COLUMN_NAME") + "%",
											 Matcher.quoteReplacement(dataCustomizer.getCustomizedData(ds.getValue(columnDetails.optString("COLUMN_ALIAS",columnDetails.getString("COLUMN_NAME"))),
															ColumnDataType.getColumnDataType(columnDetails.getInt("COLUMN_TYPE")), null).toString()));
										         
										         // Adds one table row per column, with its translated
										         // display name and its escaped raw value.
										         if(includeDetails) {
										        	 completedetails = completedetails + " <tr><td style=\"border:0px 1px solid black;border-collapse:collapse;padding:15px;text-align:left;"
											        		 + "border-spacing:0px;\">" + rb.getString(columnDetails.getString("COLUMN_DISPLAY_NAME")) + " </td><td>"
											                 + escapeHtml(ds.getValue(columnDetails.optString("COLUMN_ALIAS",columnDetails.getString("COLUMN_NAME"))).toString()) + "</td></tr>"; 
										        	 
										         }
												
												}
											}
											// Wraps the collected rows in a table with a header
											// row and appends it after the message.
											if(completedetails != "") {
												completedetails = "<table style=\"width:100%;border:0px 1px solid black;border-collapse:collapse;"
								                		+ "padding:15px;text-align:left;border-spacing:0px;\" border=\"1\" border=\"1\">"
								                		+ "<tr><th style=\"border:0px 1px solid black;border-collapse:collapse;padding:15px;"
								                		+ "text-align:left;border-spacing:0px;color:white;font-weight:400;"
								                		+ "background-color:#424f56;border-bottom:0 solid #fff;\">" + "Column Name" + "</th>"
								                		+ "<th style=\"border: 0px 1px solid black;border-collapse:collapse;"
								                		+ "padding:15px;text-align:left;border-spacing:0px;color:white;"
								                		+ "font-weight:400;background-color:#424f56;border-bottom:0 solid #fff;\">" + "Value</th></tr>" 
								                		+ completedetails
								                		+ "</table>";
												
											 alertMsg = alertMsg + " " + completedetails;
										}
									    // Places the filled message inside a minimal HTML
									    // document.
									    StringBuffer messagebuff = new StringBuffer();
                                        messagebuff.append("<!DOCTYPE html><html lang=\"en\">" + 
                                        		"<head>" + 
                                        		"\t<meta charset=\"UTF-8\">" + 
                                        		"\t<title>Password</title>" + 
                                        		"\t</head>" + 
                                        		"<body style=\"font-family: &quot;Open Sans&quot;,Helvetica Neue,Helvetica,Arial,sans-serif;\">");
                                        messagebuff.append("<br>" + alertMsg + "<br>");
                                        messagebuff.append("</body></html>");
                                        msg.put("MESSAGE_BODY", messagebuff.toString());
                                        msg.put("TO_ADDRESSES", mailparams.opt("TO_ADDRESSES"));
										msg.put("CC_ADDRESS", mailparams.opt("CC_ADDRESS"));
										msg.put("SUBJECT", subject);
												
										// Maps SEVERITY to MAIL_PRIORITY: 3 gives 1, 2 gives 3,
										// and anything else gives 5. The match uses equals against
										// Long values, so a severity of another numeric type falls
										// through to 5.
										if (alertSetting.opt("SEVERITY").equals(3l)) {
											msg.put("MAIL_PRIORITY", 1l);
										} else if (alertSetting.opt("SEVERITY").equals(2l)) {
											msg.put("MAIL_PRIORITY", 3l);
										} else {
											msg.put("MAIL_PRIORITY", 5l);
										}
												// These are copied from the template. get throws on
												// a missing key, and that failure skips the rest of
												// the page.
												JSONObject mailAttachment = new JSONObject();
												mailAttachment.put("FILE_NAME", mailparams.opt("FILE_NAME"));
												mailAttachment.put("IMG_CONTENT", mailparams.get("IMG_CONTENT"));
												mailAttachment.put("ATTACHMENT_TYPE", mailparams.get("ATTACHMENT_TYPE"));
												mailAttachment.put("DIRECTORY_PATH", mailparams.get("DIRECTORY_PATH"));
												msg.put("ATTACHMENTS", mailAttachment);
												msg.put("HTML_FORMAT", true);
												mails.add(msg);
									      }	
									}
								}
								// Mails are queued only after the rows are added, because an
								// exception from add jumps straight to the catch.
								CommonUtil.getPersistence().add(alertObject);
								if (alertSetting.optBoolean("EMAIL_ALERT") && mails.size() > 0) {
									AlertMailer.addToQueue(mails);
								}
							} catch (Exception e) {
								logger.log(Level.INFO, e.getMessage(), e);
							} finally {
								DBUtil.safeClose(connection, ds);
							}
						}
						logger.log(Level.INFO, "Alerts completed Report profile : " + reportProfileId);
					} catch (Exception e) {
						logger.log(Level.INFO, e.getMessage(), e);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}

	}

	/**
	 * Replaces &, <, >, " and ' with entities and copies every other character unchanged. For
	 * example, a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
	 */
	private static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns early when there are no accounts. All audit configurations are loaded once. For each
	 * account with DELETE_OLD_ALERTS true, ALERT_THRESHOLD days is the retention, with a minimum
	 * of 90: a setting of 30 becomes 90, while 120 stays 120.
	 */
	public static void deleteOldAlerts() throws Exception {
		JSONArray accounts = Office365Handler.getAccounts();
		if (accounts == null || accounts.length() == 0)	 {
			return;
		}
		DataObject dobj = CommonUtil.getPersistence().get("O365AuditConfiguration", (Criteria)null);
		if (!dobj.isEmpty()) {
			for (int i = 0; i < accounts.length();i++) {
				Long accountId = accounts.getJSONObject(i).getLong("O365_ACCOUNT_ID");
				Criteria c = new Criteria(Column.getColumn("O365AuditConfiguration", "O365_ACCOUNT_ID"), accountId,
						0);
				Row r = dobj.getRow("O365AuditConfiguration", c);
				if (r.get("DELETE_OLD_ALERTS") != null && (Boolean) r.get("DELETE_OLD_ALERTS")) {
					Integer period = ((Long) r.get("ALERT_THRESHOLD")).intValue();
					if (period != null) {
						period = period > 90 ? period : 90;
						// The span passed is period in milliseconds, worked out in long arithmetic
						// after longValue(). For example, 90 days gives 7,776,000,000, which is
						// larger than an int can hold.
						ArrayList<String> tables = DBMetaDataHandler.getInstance().getMetaTableNames("O365AlertMessages",
								null, period.longValue() * 24 * 60 * 60 * 1000);
						tables.add(0, "O365AlertMessages");
						for (String table : tables) {
							DeleteQuery dQ = new DeleteQueryImpl(table);
							Criteria crit = new Criteria(Column.getColumn(table, "O365_ACCOUNT_ID"), accountId,
									0);
							// For each table, the threshold is the current time minus period days.
							// Rows of this account with a CREATION_TIME before it are deleted.
							Date now = new Date();
							Calendar cal = new GregorianCalendar();
							cal.setTime(now);
							cal.add(Calendar.DAY_OF_MONTH, -period);
							Date thresholdDate = cal.getTime();
							crit = crit.and(new Criteria(Column.getColumn(table, "CREATION_TIME"), thresholdDate,
									7));
							dQ.setCriteria(crit);
							CommonUtil.getPersistence().delete(dQ);
						}
					}
				}
			}
		}
	}
}
