/*
 * Builds the JSON that describes one report for display: its title and description looked up
 * through the user's resource bundle, flags read from the report's row, the Office 365 accounts as
 * client/server value pairs, column parameters and the report's configured input components.
 * getReportDetails gets the inputs through getUIComponentDetails, which calls getUIComponents with
 * scheduling turned off. Both methods print and swallow exceptions, so callers receive whatever
 * was built before a failure.
 */
package com.calvodex.o365.server.management.reports.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.management.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportConfiguration
{
     private static Logger out = Logger.getLogger("O365Logger");

   public static JSONObject getReportDetails(Long reportId, Long accountId, Long userId, Long taskId)
   {
     JSONObject reportDetails = new JSONObject();
     try
     {
       ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
       JSONArray accounts = Office365Handler.getAccounts();
       JSONArray o365Accounts = new JSONArray();
       for (int i = 0; i < accounts.length(); i++) {
         JSONObject account = accounts.getJSONObject(i);
         JSONObject newAccnt = new JSONObject();
         // Each account becomes a pair: its O365_ACCOUNT value is shown as CLIENT_VALUE and its
         // O365_ACCOUNT_ID value is sent back as SERVER_VALUE.
         newAccnt.put("CLIENT_VALUE", account.get("O365_ACCOUNT"));
         newAccnt.put("SERVER_VALUE", account.get("O365_ACCOUNT_ID"));
         o365Accounts.put(newAccnt);
       }
       DataObject dataObject = ReportHandler.getReportDetails(reportId);
       Row reportRow = dataObject.getFirstRow("O365Reports");
       JSONObject reportParams = new JSONObject();
       // DISPLAY_NAME and DESCRIPTION are used as keys into the resource bundle, not shown
       // directly.
       reportParams.put("REPORT_TITLE", rb.getString((String)reportRow.get("DISPLAY_NAME")));
       reportParams.put("REPORT_DESC", rb.getString((String)reportRow.get("DESCRIPTION")));
       // The cast and unboxing throw if the column is null; the catch below then leaves
       // reportDetails empty.
       reportParams.put("IS_SAVED_REPORT", ((Boolean)reportRow.get("IS_SAVED_REPORT")).booleanValue());
       List<String> unifiedAuditObjectType = Arrays.asList(new String[] { "UNIFIED_AUDIT_LOG", "ONEDRIVE_USER_ACTIVITY", "ADMIN_ACTIVITY_LOG" });
       // True only when OBJECT_TYPE is one of these three names, compared case-sensitively.
       reportParams.put("IS_UNIFIED_AUDIT_REPORT", Boolean.valueOf(unifiedAuditObjectType.contains((String)reportRow.get("OBJECT_TYPE"))));
       JSONArray columnParams = ReportsActionHandler.getColumnParams(reportId, userId, taskId);
       

       JSONArray reportInputs = getUIComponentDetails(reportId, userId, accountId);
       reportParams.put("HAS_GRAPH", ((Boolean)reportRow.get("HAS_GRAPH")).booleanValue());
       // getUIComponents returns null when no component rows match or the lookup fails, so this
       // keeps REPORT_INPUTS an array in both cases.
       if (reportInputs == null) {
         reportInputs = new JSONArray();
       }
       reportParams.put("REPORT_INPUTS", reportInputs);
       reportParams.put("ACCOUNTS", o365Accounts);
       reportParams.put("SELECTED_ACCOUNT", accountId);
       reportParams.put("COLUMN_DETAILS", columnParams);
       
       // REPORT_PARAMS is attached only after every earlier step succeeds, so a failure anywhere
       // above yields an empty object.
       reportDetails.put("REPORT_PARAMS", reportParams);
     }
     catch (Exception e)
     {
       e.printStackTrace();
     }
     return reportDetails;
   }
   
   public static JSONArray getUIComponentDetails(Long reportId, Long userId, Long accountId)
   {
     // userId and accountId are not passed on; components are always built in non-schedule mode.
     return getUIComponents(reportId, Boolean.valueOf(false));
   }
   
   public static JSONArray getUIComponents(Long reportId, Boolean isSchedule)
   {
     JSONArray components = null;
     try
     {
       Criteria crit = null;
       // With a null reportId no REPORT_ID filter is applied to the query.
       if (reportId != null) {
         crit = new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), reportId, 0);
       }
       DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get("O365ReportUIComponents", crit);
       // components stays null when no rows match, so callers get null rather than an empty array.
       if (!dObj.isEmpty())
       {
         components = new JSONArray();
         Iterator iterator = dObj.getRows("O365ReportUIComponents");
         while (iterator.hasNext())
         {
           JSONObject componentDataModel = new JSONObject();
           Row comRow = (Row)iterator.next();
           List<String> columns = comRow.getColumns();
           // Every column is copied unchanged, and COMPONENT_TYPE also adds a boolean flag to the
           // same object.
           for (String column : columns)
           {
             componentDataModel.put(column, comRow.get(column));
             if (column.equals("COMPONENT_TYPE")) {
               // Scheduled reports show time period inputs as a count
               if ((isSchedule.booleanValue()) && 
                 ((comRow.get(column).toString().equalsIgnoreCase("TIME_PERIOD")) || 
                 (comRow.get(column).toString().equalsIgnoreCase("DB_TIME_PERIOD"))))
               {
                 // A matching type, compared ignoring case, gets COUNT instead of a key named
                 // after the type.
                 componentDataModel.put("COUNT", true);
               }
               else
               {
                 // The type's value itself becomes a key, so a TIME_PERIOD component read outside
                 // scheduling gets TIME_PERIOD set to true.
                 componentDataModel.put((String)comRow.get(column), true);
               }
             }
           }
           components.put(componentDataModel);
         }
       }
     }
     catch (Exception e)
     {
       e.printStackTrace();
     }
     return components;
   }
}
