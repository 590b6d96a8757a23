/*
 * Stores and reads feedback settings kept in persistence tables (name/value pairs in
 * ADSFeedbackParams, one row per alert in ADSFeedbackAlerts, plus forms, fields and products) and
 * turns them into JSON for a feedback UI. getFeedbackStatus holds the central decision: it first
 * probes the support form URL, then picks at most one alert from the license type, trying phased
 * trial alerts, a help alert for type "R", a promotion alert and a rate-us alert in that order.
 * Alert state is shared through the STATUS, REMINDER_TIME and END_TIME columns, and getAlertStatus
 * rewrites them through updateAlertSettings as a side effect of reading. Each public method
 * catches exceptions, logs them at INFO and returns what it had built so far, or false.
 */
package com.calvodex.ads.fw.feedback;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.license.promotion.LicensePromotionHandler;
import com.calvodex.ads.fw.promotion.PromotionHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless helper; all members are static and each call reads the tables afresh.
 */
public class FeedbackUtil {
	
	/**
	 * Shared named logger, so these messages land with the rest of the product's logging.
	 */
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	/**
	 * Upserts each key/value pair of params into ADSFeedbackParams, unless UPDATE_REMINDER is set,
	 * in which case the whole object is treated as alert-row columns instead.
	 */
	public static void updateFeedbackParams(JSONObject params)
	{
		try {
			if(params.optBoolean("UPDATE_REMINDER")){
				// The flag is removed first so it is not written as a column by
				// updateAlertSettings.
				params.remove("UPDATE_REMINDER");
				updateAlertSettings(params);
				return;
			}
			Iterator iterator = params.keys();
			String paramName;
			String paramValue;
			while(iterator.hasNext())
			{
				paramName = (String) iterator.next();
				// Values must be strings; any other type throws, stopping the loop, while pairs
				// already handled stay saved because each is committed on its own.
				paramValue = (String) params.get(paramName);
				Criteria cr = new Criteria(Column.getColumn("ADSFeedbackParams", "PARAM_NAME"), paramName, 0);
				DataObject paramDO = CommonUtil.getPersistence().get("ADSFeedbackParams", cr);
				// An existing row for the name is updated in place; otherwise a new row is
				// inserted.
				if(!paramDO.isEmpty())
				{
					Row r = paramDO.getFirstRow("ADSFeedbackParams");
					r.set("PARAM_VALUE", paramValue);
					paramDO.updateRow(r);
					CommonUtil.getPersistence().update(paramDO);
				}
				else
				{
					Row r = new Row("ADSFeedbackParams");
					r.set("PARAM_NAME", paramName);
					r.set("PARAM_VALUE", paramValue);
					paramDO.addRow(r);
					CommonUtil.getPersistence().add(paramDO);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception while setting feedback params: ",e);
		}
	}
	
	/**
	 * Finds the alert row by ALERT_NAME and copies every key of params onto it as a column, so
	 * keys must be column names of ADSFeedbackAlerts; if no row matches, nothing is written.
	 */
	public static void updateAlertSettings(JSONObject params)
	{
		try{
			String alertName = params.optString("ALERT_NAME");
			Criteria cr = new Criteria(Column.getColumn("ADSFeedbackAlerts", "ALERT_NAME"), alertName, 0);
			DataObject dO = CommonUtil.getPersistence().get("ADSFeedbackAlerts", cr);
			if(!dO.isEmpty())
			{
				Row r = dO.getFirstRow("ADSFeedbackAlerts");
				Iterator iter = params.keys();
				while(iter.hasNext())
				{
					String key = (String) iter.next();
					r.set(key, params.get(key));
				}
				dO.updateRow(r);
				CommonUtil.getPersistence().update(dO);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception while updating feedback alert settings: ",e);
		}
	}
	
	public static JSONObject getFeedbackParams()
	{
		JSONObject params = new JSONObject();
		try{
			// A null Criteria fetches every row, so the result holds all stored parameters as
			// strings.
			DataObject paramDO = CommonUtil.getPersistence().get("ADSFeedbackParams", (Criteria) null);
			Iterator iter = paramDO.getRows("ADSFeedbackParams");
			while(iter.hasNext())
			{
				Row r = (Row) iter.next();
				params.put((String) r.get("PARAM_NAME"), (String) r.get("PARAM_VALUE"));
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception while getting feedback params: ",e);
		}
		return params;
	}
	
	/**
	 * Builds the JSON the UI uses to decide whether and which feedback alert to show; on any
	 * exception the partly filled object is returned as is.
	 */
	public static JSONObject getFeedbackStatus() 
	{
		JSONObject feedbackStatus = new JSONObject();
		try {
			JSONObject feedbackParams = getFeedbackParams();
			JSONObject licenseDetails = LicenseManager.getLicenseDetails();
			// A missing SUPPORT_FORM_URL makes getString throw, so the method returns an empty
			// object; an unreachable URL returns only IS_CONNECTION_AVAILABLE false.
			boolean isConnectionAvailable = checkConnection(feedbackParams.getString("SUPPORT_FORM_URL"));
			if(!isConnectionAvailable)
			{
				feedbackStatus.put("IS_CONNECTION_AVAILABLE", false);
				logger.log(Level.INFO ,"Connection to site cannot be established. Feedback disabled");
				return feedbackStatus;
			}
			Long reminderDays = Long.valueOf(feedbackParams.optString("REMINDER_DAYS","10"));
			boolean isTrial = licenseDetails.getString("LICENSE_TYPE_CODE").equals("T");
			// Rating is shown unless DISABLE_RATING parses as true (case-insensitively).
			boolean showRating = !feedbackParams.has("DISABLE_RATING") || !Boolean.parseBoolean(feedbackParams.getString("DISABLE_RATING"));
			boolean isRated =false;
			
			Long todayTime = System.currentTimeMillis();
			// isRated also counts as true while a postponement is pending: with
			// PRODUCT_RATING_LATER_TIME set to now plus one day, the rate-us alert is held back
			// until that moment; the default 0 is always in the past.
			if(showRating)
			{
				if(feedbackParams.has("IS_RATED") && Boolean.parseBoolean(feedbackParams.getString("IS_RATED")))
				{
					isRated = true;
				}
				else
				{
					Long productRatingLaterTime = Long.parseLong(feedbackParams.optString("PRODUCT_RATING_LATER_TIME","0"));
					if(todayTime >= productRatingLaterTime)
					{
						isRated = false;		
					}
					else
					{
						isRated = true;
					}
				}
			}
			
			// Demo mode short-circuits before any license logic, with a fixed DEMO_ALERT and
			// IS_TRIAL forced to true.
			if(CommonUtil.isDemo())
			{
				feedbackStatus.put("SHOW_ALERT", true);
				feedbackStatus.put("ALERT_NAME", "DEMO_ALERT");
				feedbackStatus.put("IS_CONNECTION_AVAILABLE", isConnectionAvailable);
				feedbackStatus.put("IS_TRIAL", true);
				feedbackStatus.put("SUPPORT_FORM_URL", feedbackParams.optString("SUPPORT_FORM_URL",""));
				feedbackStatus.put("POPUP_STATE", feedbackParams.optString("POPUP_STATE","2"));
				feedbackStatus.put("DD_OPTIONS", getDDoptions(true));
				feedbackStatus.put("SHOW_ATTACH_LOGS", "0");
				feedbackStatus.put("SHOW_RATING",showRating);
				logger.log(Level.FINE ,"Demo feedback");
				return feedbackStatus;
			}
			
			// Trial phases are tried in order from 1 to PHASE_COUNT, and the first one that
			// matches returns at once.
			if(isTrial){
				Long evalPeriod = Long.valueOf(feedbackParams.optString("EVALUATION_PERIOD", "30"));
				int phaseCount = Integer.valueOf(feedbackParams.getString("PHASE_COUNT"));
				for(int i = 1; i <= phaseCount; i++)
				{
					// feedbackStatus is replaced on each pass, so if no phase matches, the last
					// phase's status flows on to the common fields at the end.
					feedbackStatus = getCurrentPhaseStatus(feedbackParams, "PHASE"+i);
					Long evalDays = feedbackParams.has("PHASE"+i+"_EVAL_DAYS") ? Long.valueOf(feedbackParams.getString("PHASE"+i+"_EVAL_DAYS")) : null;
					Long evalDaysStart = null;
					Long evalDaysEnd = null;
					// Re-read on every pass, so the reassignment below never carries over between
					// phases.
					Long daysToExpire = licenseDetails.getLong("DAYS_TO_EXPIRE");
					Boolean isRange = false;
					
					if(evalDays == null){
						evalDaysStart = Long.valueOf(feedbackParams.getString("PHASE"+i+"_EVAL_DAYS_START"));
						evalDaysEnd = Long.valueOf(feedbackParams.getString("PHASE"+i+"_EVAL_DAYS_END"));
						isRange = true;
					}
					else{
						// A positive PHASEn_EVAL_DAYS compares days left; a non-positive one
						// switches to days elapsed (evalPeriod - daysToExpire).
						daysToExpire = evalDays>0 ? daysToExpire : evalPeriod - daysToExpire;
						logger.log(Level.FINE,"fixed days:"+ daysToExpire);
					}
					
					// With period 30 and EVAL_DAYS 5, 27 days left gives 27 >= 25, a match for the
					// first five days; with EVAL_DAYS -20 and 8 days left, elapsed 22 >= 10
					// matches from day 10 on. A range such as START 10 / END 3 matches 3 to 10
					// days left, and a match also needs an alert in the phase with STATUS other
					// than -1.
					if(((evalDays != null && daysToExpire >= (evalPeriod - Math.abs(evalDays))) || 
							(isRange && daysToExpire <= evalDaysStart && daysToExpire >= evalDaysEnd)) &&
						feedbackStatus.has("ALERT_STATUS")){
						
						JSONObject alertDetails = getAlertSettings(feedbackStatus.getString("ALERT_NAME"));
						Long showAlertLaterTime = alertDetails.optLong("REMINDER_TIME", 0);
						// STATUS 0 with a REMINDER_TIME still in the future means the alert was
						// snoozed, so it is hidden; otherwise it is shown.
						if(feedbackStatus.getInt("ALERT_STATUS") == 0 && todayTime < showAlertLaterTime){
							feedbackStatus.put("SHOW_ALERT", false);
						}
						else{
							feedbackStatus.put("SHOW_ALERT",true);
							logger.log(Level.INFO ,"Feedback Alert");
						}
						feedbackStatus.put("IS_CONNECTION_AVAILABLE", isConnectionAvailable);
						feedbackStatus.put("CC_ADDRESS", feedbackParams.optString("CC_ADDRESS", ""));
						feedbackStatus.put("IS_TRIAL", isTrial);
						feedbackStatus.put("SUPPORT_FORM_URL", feedbackParams.optString("SUPPORT_FORM_URL",""));
						feedbackStatus.put("DD_OPTIONS", getDDoptions(isTrial));
						feedbackStatus.put("SHOW_ATTACH_LOGS", feedbackParams.optString("SHOW_ATTACH_LOGS", "1"));
						feedbackStatus.put("SHOW_RATING",showRating);
						logger.log(Level.FINE ,"Feedback Status: ",feedbackStatus.toString());
						return feedbackStatus;
					}
				}
			}
			else if(licenseDetails.getString("LICENSE_TYPE_CODE").equals("R") && !getAlertSettings("HELP_ALERT").getBoolean("IS_TRIAL_ALERT") && getAlertStatus("HELP_ALERT"))
			{
				System.out.println("HELP_ALERT");
				feedbackStatus.put("SHOW_ALERT", true);
				feedbackStatus.put("ALERT_NAME", "HELP_ALERT");
				logger.log(Level.INFO ,"Implementation help Alert");
			}
			
			else if(LicensePromotionHandler.isPromotionEnabled())
			{
				// Collects enabled promotion rows into a map from product tag name to PRODUCT_ID;
				// the alert is raised only if at least one row exists.
				Criteria cri = new Criteria(Column.getColumn("ADSLicPromotionSettings", "IS_PROMOTION_ENABLED"),true,0);
				DataObject dO = CommonUtil.getPersistence().get("ADSLicPromotionSettings",cri);
				JSONObject promotionComponents = new JSONObject();
				if(!dO.isEmpty())
				{
					JSONObject promotionDetails = JSONUtil.getTableDataAsJSON(dO,"ADSLicPromotionSettings","PRIORITY");
					Iterator iter = promotionDetails.keys();
					while(iter.hasNext())
					{
						String key = (String) iter.next();
						JSONObject currentRow = promotionDetails.getJSONObject(key);
						promotionComponents.put(CommonUtil.getProductTagName(currentRow.getLong("PRODUCT_ID")),currentRow.getLong("PRODUCT_ID"));
					}
				}
				if(promotionComponents.length()!=0)
				{
					feedbackStatus.put("PROMOTION_COMPONENTS",promotionComponents);
					feedbackStatus.put("SHOW_ALERT", true);
					feedbackStatus.put("ALERT_NAME", "PROMOTION_ALERT");
					logger.log(Level.INFO ,"Free Subscription Alert");
				}
				
				String parentApp = CommonUtil.getParentAppName();
				// HAS_PARENT_APP is set whenever this branch runs, even when no promotion alert
				// was raised.
				if(CommonUtil.isParentProduct() || CommonUtil.isProductIntegrated(parentApp)){
					feedbackStatus.put("HAS_PARENT_APP", true);
				}
				else{
					feedbackStatus.put("HAS_PARENT_APP", false);
				}
			}
			
			else if(showRating && !isRated){
				
				feedbackStatus.put("SHOW_ALERT", true);
				feedbackStatus.put("ALERT_NAME", "RATEUS_ALERT");
				logger.log(Level.INFO ,"Rate Us Alert");
			}
			
			// License type "F" is treated as trial only for the dropdown options and IS_TRIAL
			// below, after the branch choice.
			isTrial = licenseDetails.getString("LICENSE_TYPE_CODE").equals("F") ||isTrial;
			// With no chosen alert, an empty object makes POPUP_STATE default to -1; otherwise
			// POPUP_STATE comes from the chosen alert's own row.
			JSONObject alertDetails = feedbackStatus.has("ALERT_NAME")? getAlertSettings(feedbackStatus.getString("ALERT_NAME")) : new JSONObject();
			feedbackStatus.put("IS_CONNECTION_AVAILABLE",isConnectionAvailable);
			feedbackStatus.put("IS_TRIAL",isTrial);
			feedbackStatus.put("DD_OPTIONS", getDDoptions(isTrial));
			feedbackStatus.put("CC_ADDRESS", feedbackParams.optString("CC_ADDRESS", ""));
			feedbackStatus.put("SUPPORT_FORM_URL", feedbackParams.optString("SUPPORT_FORM_URL",""));
			feedbackStatus.put("POPUP_STATE", alertDetails.optInt("POPUP_STATE",-1));
			feedbackStatus.put("SHOW_ATTACH_LOGS", feedbackParams.optString("SHOW_ATTACH_LOGS", "1"));
			feedbackStatus.put("SHOW_RATING",showRating);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO ,"Exception while getting feedbacksettings: ",e);
		}
		
		return feedbackStatus;
	}
	
	/**
	 * Returns every feedback form keyed by FORM_NAME, each with its fields (name and mandatory
	 * flag), field order, success status and mail subject.
	 */
	public static JSONObject getFeedbackForms() 
	{
		JSONObject formDetails = new JSONObject();
		try{
			DataObject dO = CommonUtil.getPersistence().get("ADSFeedbackForms",(Criteria)null);
			JSONObject formObj= JSONUtil.getTableDataAsJSON(dO,"ADSFeedbackForms","FORM_NAME");
			Iterator iter = formObj.keys();
			while(iter.hasNext())
			{
				String key = (String) iter.next();
				JSONObject currentRow = formObj.getJSONObject(key);
				Long formId = currentRow.getLong("FORM_ID");
				
				SelectQuery query = new SelectQueryImpl(Table.getTable("ADSFeedbackFields"));
				Column fields = Column.getColumn("ADSFeedbackFields", "*");
				Column mapping = Column.getColumn("ADSFeedbackFormsvsFields", "*");
				ArrayList colList = new ArrayList();
				colList.add(fields);
				colList.add(mapping);
				query.addSelectColumns(colList);
				// Joins fields to their form mapping on FIELD_ID so each field row carries the
				// mapping columns, IS_MANDATORY and PRIORITY among them.
				query.addJoin(new Join(Table.getTable("ADSFeedbackFields"),Table.getTable("ADSFeedbackFormsvsFields"),new String[]{"FIELD_ID"},new String[]{"FIELD_ID"},2));
				Criteria cr = new Criteria(Column.getColumn("ADSFeedbackFormsvsFields", "FORM_ID"), formId, 0);
				query.addSortColumn(new SortColumn(Column.getColumn("ADSFeedbackFormsvsFields", "PRIORITY"),true));
				query.setCriteria(cr);
				
				DataObject dObj= CommonUtil.getPersistence().get(query);
				JSONObject singleFormDetails = new JSONObject();
				if(!dObj.isEmpty())
				{
					JSONArray fieldList = new JSONArray();
					Iterator iterator = dObj.getRows("ADSFeedbackFields");
					while(iterator.hasNext())
					{
						JSONObject fieldData = new JSONObject();
						Row r = (Row)iterator.next();
						
						// Looks up the mapping row for this field inside the same result to read
						// IS_MANDATORY; a null value counts as not mandatory.
						Criteria cri = new Criteria(Column.getColumn("ADSFeedbackFormsvsFields", "FIELD_ID"), r.get("FIELD_ID"), 0);
						Row mapRow = dObj.getRow("ADSFeedbackFormsvsFields",cri);
						Boolean isMandatory = mapRow.get("IS_MANDATORY")!=null && (Boolean)mapRow.get("IS_MANDATORY");
						
						fieldData.put("FIELD_NAME", r.get("FIELD_NAME"));
						fieldData.put("IS_MANDATORY", isMandatory);
						fieldList.put(fieldData);
					}
					singleFormDetails.put("FORM_FIELDS",fieldList);
				}
				
				if(currentRow.has("FORM_ORDER") && !currentRow.getString("FORM_ORDER").equals(""))
				{
					// StringTokenizer skips empty tokens, so "name,,email" becomes
					// ["name","email"].
					StringTokenizer st = new StringTokenizer(currentRow.getString("FORM_ORDER"),",");
					JSONArray formArray = new JSONArray();
					while (st.hasMoreTokens()) {
						formArray.put(st.nextToken());
					}
					singleFormDetails.put("FORM_ORDER", formArray);
				}
				
				if(currentRow.has("SUCCESS_STATUS"))
				{
					singleFormDetails.put("SUCCESS_STATUS", currentRow.optString("SUCCESS_STATUS"));
				}
				
				// In demo mode a DEMO_MAIL_SUBJECT, if present, takes the place of MAIL_SUBJECT.
				if(CommonUtil.isDemo() && currentRow.has("DEMO_MAIL_SUBJECT"))
				{
					singleFormDetails.put("MAIL_SUBJECT", currentRow.optString("DEMO_MAIL_SUBJECT"));
				}
				
				else if(currentRow.has("MAIL_SUBJECT") )
				{
					singleFormDetails.put("MAIL_SUBJECT", currentRow.optString("MAIL_SUBJECT"));
				}
				
				singleFormDetails.put("FORM_NAME",currentRow.getString("FORM_NAME"));
				// Forms sharing a FORM_NAME overwrite each other, and the last one read is kept.
				formDetails.put(currentRow.getString("FORM_NAME"),singleFormDetails);
				logger.log(Level.FINE ,"Form Details: ",formDetails.toString());
			}
		
		}
		catch(Exception e)
		{
			logger.log(Level.INFO ,"Exception while getting feedback form details: ",e);
		}
		return formDetails;
	}
	
	/**
	 * Walks the comma-separated PHASEn_ALERTS list in order and returns the first alert whose
	 * STATUS is not -1, with its status, name and POPUP_STATE. If all are -1 the result is empty,
	 * and an alert name with no row throws and also leaves it empty.
	 */
	private static JSONObject getCurrentPhaseStatus(JSONObject feedbackParams, String phase) {
		JSONObject status = new JSONObject();
		try{
			String phaseAlerts = feedbackParams.getString(phase+"_ALERTS");
			DataObject dO = CommonUtil.getPersistence().get("ADSFeedbackAlerts",(Criteria)null);
			JSONObject alertDetails = JSONUtil.getTableDataAsJSON(dO,"ADSFeedbackAlerts","ALERT_NAME");
			
			StringTokenizer st = new StringTokenizer(phaseAlerts,",");
			List<String> alertList = new ArrayList<>();
			while (st.hasMoreTokens()) {
				alertList.add(st.nextToken());
			}
			for(String alert : alertList)
			{
				JSONObject currentAlert = alertDetails.getJSONObject(alert);
				int alertStatus = currentAlert.getInt("STATUS");
				if(alertStatus!=-1)
				{
					status.put("ALERT_STATUS", alertStatus);
					status.put("ALERT_NAME", alert);
					status.put("POPUP_STATE", currentAlert.getInt("POPUP_STATE"));
					break;
				}
			}
		}
		catch(Exception e){
			logger.log(Level.INFO,"Exception while getting phase status: ",e);
		}
		return status;
	}
	
	/**
	 * Reports whether a direct connection, bypassing any proxy, opens within 15 seconds; any
	 * exception gives false. No response code is read, so an HTTP error reply still counts as
	 * reachable.
	 */
	public static boolean checkConnection(String site) throws SocketException 
	{
		boolean connectivity;
		URLConnection conn = null;
		try {
			URL url = new URL(site);	
			conn = url.openConnection(Proxy.NO_PROXY);
			conn.setConnectTimeout(15000);
			conn.connect();
			connectivity = true;
			
		} 
		catch (Exception e) {
			connectivity = false;
		}  
		finally {
			// Only HTTP connections are released here; the flag is already decided.
			if(conn instanceof HttpURLConnection)
			{
				((HttpURLConnection) conn).disconnect();
			}
		}
		return connectivity;
	}
	
	/**
	 * Lists custom fields as HIDDEN_FIELDS and TEXT_FIELDS; hidden fields also get values from a
	 * provider named by the FEEDBACK_CUSTOM_FIELDS_PROVIDER product parameter, or the default
	 * ADSFeedbackProvider.
	 */
	public static JSONObject getCustomFields(){ 
		JSONObject fields = new JSONObject();
		try{
			Criteria cri = new Criteria(Column.getColumn("ADSFeedbackFields", "IS_CUSTOM_FIELD"), true, 0);
			DataObject dO = CommonUtil.getPersistence().get("ADSFeedbackFields",cri);
			
			JSONObject customValues = new JSONObject();
			
			String className = CommonUtil.getProductParamValue("FEEDBACK_CUSTOM_FIELDS_PROVIDER");
			// The provider class is loaded reflectively and needs a public no-argument
			// constructor.
			ADSFeedbackProvider provider = className!=null? (ADSFeedbackProvider)Class.forName(className).newInstance() : new ADSFeedbackProvider();
			customValues = provider.getCustomFieldValues();
			
			if(!dO.isEmpty())
			{
				JSONArray hiddenFields = new JSONArray();
				JSONArray textFields = new JSONArray();
				JSONObject fieldVals;
				
				Iterator iterator = dO.getRows("ADSFeedbackFields");
				while(iterator.hasNext())
				{
					fieldVals = new JSONObject();
					Row r = (Row)iterator.next();
					String type = (String)r.get("FIELD_TYPE");
					if(type.equalsIgnoreCase("hidden"))
					{
						fieldVals.put("FIELD_NAME", r.get("FIELD_PLACEHOLDER"));
						fieldVals.put("FIELD_ID", r.get("FIELD_NAME"));							
						// When the provider returns values, each hidden field name must be a key
						// in them, or getString throws and the result stays empty, because both
						// arrays are added only at the end.
						if(customValues.length()!=0)
						{
							fieldVals.put("FIELD_VALUE", customValues.getString((String)r.get("FIELD_NAME")));
						}
						hiddenFields.put(fieldVals);
					}
					else if(type.equalsIgnoreCase("text"))
					{
						fieldVals.put("FIELD_NAME", r.get("FIELD_PLACEHOLDER"));
						fieldVals.put("FIELD_ID", r.get("FIELD_NAME"));		
						textFields.put(fieldVals);
					}
					fieldVals = new JSONObject();
				}
				fields.put("HIDDEN_FIELDS", hiddenFields);
				fields.put("TEXT_FIELDS", textFields);
			}
		}
		
		catch(Exception e){
			logger.log(Level.INFO,"Exception while getting custom fields: ",e);
		}
		
		return fields;
		
	}

	/**
	 * Returns each product keyed by TAG_NAME with its non-null columns, merged with its
	 * ADSProductDetails row when one exists.
	 */
	public static JSONObject getFeedbackProductDetails() {
		JSONObject productDetails = new JSONObject();
		try{
			DataObject obj = CommonUtil.getPersistence().get(Arrays.asList("ADSProducts", "ADSProductDetails"), Arrays.asList("ADSProductDetails"), null);
			if(!obj.isEmpty())
			{
				Iterator it = obj.getRows("ADSProducts");
				while(it.hasNext())
				{
					JSONObject settings = new JSONObject();
					Row row = (Row)it.next();
					List<String> columns = row.getColumns();
					for(String col : columns)
					{
						if(row.get(col)!=null)
						{
							settings.put(col,row.get(col));
						}
					}
					
					Criteria c = new Criteria(Column.getColumn("ADSProductDetails","PRODUCT_ID"),row.get("PRODUCT_ID"),0);
					Row r = obj.getRow("ADSProductDetails",c);
					if(r!=null)
					{
						List<String> cols = r.getColumns();
						for(String col : cols)
						{
							if(r.get(col)!=null)
							{
								settings.put(col,r.get(col));
							}
						}
						// IS_INTEGRATED is added only for products that have a details row; detail
						// columns overwrite same-named product columns.
						settings.put("IS_INTEGRATED",true);
					}
					String key = (String) row.get("TAG_NAME");
					productDetails.put(key.toString(), settings);
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO,"Exception while getting product details for feedback: ",e);
		}
		return productDetails;
	}
	
	/**
	 * Returns, as a JSON string, a readable state for each alert (-1 Submitted, 0 Cancelled, 1
	 * Idle) plus the promotion audit under WEB_NOTIFICATION.
	 */
	public static String getFeedbackTrackingStatus() {
		JSONObject feedbackDetails = new JSONObject();
		try {
			HashMap<Integer,String> status = new HashMap<>();
			status.put(-1,"Submitted");
			status.put(0,"Cancelled");
			status.put(1,"Idle");
			DataObject dO = CommonUtil.getPersistence().get("ADSFeedbackAlerts", (Criteria)null);
			JSONArray feedbackAlerts = JSONUtil.getTableDataAsJSON(dO, "ADSFeedbackAlerts");
			for(int i=0; i < feedbackAlerts.length();i++){
				JSONObject alertDetails = feedbackAlerts.getJSONObject(i);
				String alertName = alertDetails.getString("ALERT_NAME");
				// An unmapped STATUS yields null, and org.json's put with a null value removes the
				// key, so such alerts do not appear.
				String alertStatus = status.get(alertDetails.getInt("STATUS"));
				feedbackDetails.put(alertName, alertStatus);
			}
			feedbackDetails.put("WEB_NOTIFICATION", PromotionHandler.getPromotionAudit());
		}
		catch (Exception e) {
			logger.log(Level.INFO,"Exception while getting feedback tracking status: ",e);
		}
		return feedbackDetails.toString();
	}
	
	/**
	 * Decides whether an alert is active and persists the state changes that the check implies.
	 */
	public static boolean getAlertStatus(String alertName) {
    	try	{
    		
    		JSONObject alertDetails = getAlertSettings(alertName);
    		// optInt gives 0 for a missing STATUS, so a missing row is treated like a snoozed
    		// alert with no reminder time.
    		Integer status = alertDetails.optInt("STATUS");
    		if(status == -1){
    			return false;
    		}
    		
    		Long todayTime = System.currentTimeMillis();
    		Long scheduledTime = alertDetails.optLong("REMINDER_TIME",0);
    		Long endTime = alertDetails.optLong("END_TIME",0);
    		
    		// END_TIME is fixed the first time the alert is checked: DURATION 7 sets it to now
    		// plus 604,800,000 ms and saves it.
    		if(endTime == 0 && alertDetails.has("DURATION")){
    			Long resetInterval = TimeUnit.DAYS.toMillis(alertDetails.getLong("DURATION"));
    			endTime = System.currentTimeMillis() + resetInterval;
    			alertDetails.put("END_TIME", endTime);
    			updateAlertSettings(alertDetails);
    		}
    		
    		// Once past END_TIME the alert is marked submitted (-1) and dropped from the dropdown,
    		// so later checks return false at once.
    		if(todayTime>endTime && endTime!=0)
    		{
    			alertDetails.put("STATUS", -1);
    			alertDetails.put("SHOW_DD", false);
    			updateAlertSettings(alertDetails);
    			return false;
    		}
    		// A snooze that has run out turns the alert back to 1 and clears REMINDER_TIME.
    		if(status==0 && scheduledTime<=todayTime){
    			alertDetails.put("STATUS", 1);
    			alertDetails.put("REMINDER_TIME", 0L);
    			updateAlertSettings(alertDetails);
    			return true;
    		}
    		else if(status ==1)
    			return true;
    		else 
    			return false;
    	}
    	catch (Exception e){
    		logger.log(Level.INFO, "Exeption while getting alert status: ",e);
    	}
    	return false;
    }
	
	/**
	 * Returns the named alert's row as JSON, or an empty object when none matches.
	 */
	public static JSONObject getAlertSettings(String alertName) {

		JSONObject alertDetails = new JSONObject();
		try 
		{
			Criteria cr = new Criteria(Column.getColumn("ADSFeedbackAlerts", "ALERT_NAME"), alertName, 0);
			DataObject dO = CommonUtil.getPersistence().get("ADSFeedbackAlerts",cr);
			if(!dO.isEmpty())
				alertDetails = JSONUtil.getTableFirstRowAsJSON(dO,"ADSFeedbackAlerts");
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Exception while getting alert settings: ",e);
		}
		return alertDetails;
	}
	
	/**
	 * Lists names of alerts whose IS_TRIAL_ALERT equals the flag and whose SHOW_DD is true;
	 * getAlertStatus clears SHOW_DD when an alert expires, which removes it from this list.
	 */
	public static JSONArray getDDoptions(boolean isTrial) 
	{
		JSONArray options = new JSONArray();
		
		try {
			
			Criteria cr = new Criteria(Column.getColumn("ADSFeedbackAlerts", "IS_TRIAL_ALERT"), isTrial, 0);
			cr = cr.and(new Criteria(Column.getColumn("ADSFeedbackAlerts", "SHOW_DD"), true, 0));
			DataObject dO = CommonUtil.getPersistence().get("ADSFeedbackAlerts",cr);
			if(!dO.isEmpty()){
				Iterator iter= dO.getRows("ADSFeedbackAlerts");
				while(iter.hasNext()){
					Row r = (Row) iter.next();
					options.put((String) r.get("ALERT_NAME"));
				}
			}
			
		} 
		catch (Exception e) {
			logger.log(Level.INFO, "Exception while getting feedback DD Options: ",e);
		}
			return options;
		
	}
}
