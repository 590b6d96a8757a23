/*
 * Maintains ADSMPMDeviceVsApp, the table linking applications to devices, whose rows hold a STATUS
 * string plus sync and modify times, and reads counts and details from it and from
 * ADSMPMApplications. addAppLink creates Queued links and tells the caller whether a push is still
 * needed, updateAppStatus writes statuses reported by a device onto its links, and removeAppLink
 * deletes one link. syncAll and syncAppsToDomain choose device IDs and send them either down the
 * local push path (PushManager.addPendingApps, then DeviceHandler.pushApps) or, when an external
 * MDM server is configured, to the external status calls. Their results are JSON objects whose
 * values are resource keys, which getI18NStatus can translate. Every method except addAppLink logs
 * exceptions from its main work instead of rethrowing them.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.mdm;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.mobile.mobilemanager.profile.ios.IOSProfileConfigHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ApplicationHandler {

  private static Logger out = Logger.getLogger(ApplicationHandler.class.getName());

  public static boolean syncFlag = false;

  /**
   * Counts the whole table when sqApps is null, otherwise only the rows the given query fetches.
   * It returns -1 when the read fails, so a caller can tell a failure from an empty table's 0.
   */
  public static int getAppCount(SelectQuery sqApps) {
    try {

      if (sqApps == null) {
        DataObject deviceDObj = CommonUtil.getPersistence().get("ADSMPMApplications", (Criteria) null);
        return deviceDObj.size("ADSMPMApplications");
      } else {
        DataObject deviceDObj = CommonUtil.getPersistence().get(sqApps);
        return deviceDObj.size("ADSMPMApplications");
      }
    } catch (Exception e) {
      out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
    }
    return -1;
  }

  /**
   * apps maps each bundle ID to the status the device reports for it. For each key, the app row
   * and the device row for installationID are looked up and an existing link row is updated; a key
   * with no link row changes nothing. The try wraps the whole loop, so an exception on one key is
   * logged and skips every later key, despite the throws clause.
   */
  public static void updateAppStatus(JSONObject apps, String installationID) throws Exception {
    try {
      // These are declared outside the loop. A bundle with no application row is skipped, so no
      // earlier app ID is reused for it.
      String appid = "";
      String status = "";
      String deviceid = "";

      for (Iterator<?> appJSONIterator = apps.keys(); appJSONIterator.hasNext(); ) {
        String key = (String) appJSONIterator.next();
        status = apps.getString(key);
        Criteria c = new Criteria(Column.getColumn("ADSMPMApplications", "BUNDLE_ID"), key, QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistence().get("ADSMPMApplications", c);
        Iterator<?> appDOIterator = dObj.getRows("ADSMPMApplications", c);
        if (appDOIterator.hasNext()) {
          Row r = (Row) appDOIterator.next();
          appid = r.get("APP_ID").toString();
        } else {
          continue;
        }
        c = new Criteria(Column.getColumn("ADSMPMEnrolledDevices", "INSTALLATION_ID"), installationID,
            QueryConstants.EQUAL);
        dObj = CommonUtil.getPersistence().get("ADSMPMEnrolledDevices", c);
        appDOIterator = dObj.getRows("ADSMPMEnrolledDevices", c);
        // deviceid is reassigned only when an enrolled device matches; otherwise it keeps its
        // earlier value, which is empty for the first key, and the link lookup below uses that
        // value.
        if (appDOIterator.hasNext()) {
          Row r = (Row) appDOIterator.next();
          deviceid = r.get("DEVICE_ID").toString();
        }
        Criteria criteria = new Criteria(Column.getColumn("ADSMPMDeviceVsApp", "APP_ID"), appid,
            QueryConstants.EQUAL);
        criteria = criteria
            .and(new Criteria(Column.getColumn("ADSMPMDeviceVsApp", "DEVICE_ID"), deviceid, QueryConstants.EQUAL));

        dObj = CommonUtil.getPersistence().get("ADSMPMDeviceVsApp", criteria);
        appDOIterator = dObj.getRows("ADSMPMDeviceVsApp");
        if (appDOIterator.hasNext()) {
          Row statusRow = (Row) appDOIterator.next();
          String prevStatus = (String) statusRow.get("STATUS");
          String prevInstallationTime = statusRow.get("LAST_MODIFIED_TIME").toString();
          Row r = dObj.getFirstRow("ADSMPMDeviceVsApp");
          r.set("STATUS", status);
          // The time moves to now only on a change into Managed. Previous Queued with new Managed
          // stamps the current time, while Managed reported again, or any other status, keeps the
          // stored time.
          r.set("LAST_MODIFIED_TIME",
              (status.equals("Managed") && !prevStatus.equals("Managed")) ? System.currentTimeMillis()
                  : Long.valueOf(prevInstallationTime));
          // Stamped on every report, whatever the status.
          r.set("LAST_SYNCED_TIME", System.currentTimeMillis());
          dObj.updateRow(r);
          CommonUtil.getPersistence().update(dObj);
        }
        CommonUtil.getPersistence().update(dObj);
      }
    } catch (Exception e) {
      out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
    }
  }

  /**
   * apps and users are comma-separated ID lists, and each users entry is stored as a DEVICE_ID.
   * Every app is paired with every entry, so 2 apps and 3 entries give 6 pairs. The result is the
   * string "true" or "false", and exceptions reach the caller.
   */
  public static String addAppLink(String apps, String users) throws Exception {
    String pushApp = "true";
    DataObject dObj = CommonUtil.getPersistence().get("ADSMPMDeviceVsApp", (Criteria) null);
    String[] appsArray = apps.split(",");
    String[] usersArray = users.split(",");
    for (int i = 0; i < appsArray.length; i++) {
      for (int j = 0; j < usersArray.length; j++) {
        Criteria criteria = new Criteria(Column.getColumn("ADSMPMDeviceVsApp", "APP_ID"), appsArray[i],
            QueryConstants.EQUAL);
        criteria = criteria
            .and(new Criteria(Column.getColumn("ADSMPMDeviceVsApp", "DEVICE_ID"), usersArray[j], QueryConstants.EQUAL));
        dObj = CommonUtil.getPersistence().get("ADSMPMDeviceVsApp", criteria);
        // Runs at most once, and only when the pair has no link row. It adds a Queued row with
        // LAST_MODIFIED_TIME 0, which updateAppStatus replaces when the app turns Managed.
        for (Iterator<?> it = dObj.getRows("ADSMPMDeviceVsApp"); !it.hasNext();) {
          Row r = new Row("ADSMPMDeviceVsApp");
          r.set("APP_ID", appsArray[i]);
          r.set("DEVICE_ID", usersArray[j]);
          r.set("STATUS", "Queued");
          r.set("LAST_SYNCED_TIME", System.currentTimeMillis());
          r.set("LAST_MODIFIED_TIME", 0L);
          dObj.addRow(r);
          break;
        }

        // Only the pair's first link row is checked. Managed or AppAlreadyInstalled clears pushApp
        // and nothing sets it back, so one such pair makes the whole call return "false".
        for (Iterator<?> it = dObj.getRows("ADSMPMDeviceVsApp"); it.hasNext(); ) {
          Row r = (Row) it.next();
          String status = (String) r.get("STATUS");
          if (status.equals("Managed") || status.equals("AppAlreadyInstalled")) {
            pushApp = "false";
          }
          break;
        }
        CommonUtil.getPersistence().update(dObj);
      }
    }
    return pushApp;
  }

  /**
   * Deletes the first link row matching both IDs; any failure is only logged.
   */
  public static void removeAppLink(String appID, String deviceID) {
    try {
      Criteria crit = new Criteria(Column.getColumn("ADSMPMDeviceVsApp", "APP_ID"), appID, QueryConstants.EQUAL, false);
      crit = crit.and(new Criteria(Column.getColumn("ADSMPMDeviceVsApp", "DEVICE_ID"), deviceID, QueryConstants.EQUAL,
          false));
      DataObject dObj = CommonUtil.getPersistence().get("ADSMPMDeviceVsApp", crit);
      dObj.deleteRow(dObj.getFirstRow("ADSMPMDeviceVsApp"));
      CommonUtil.getPersistence().update(dObj);
    } catch (Exception e) {
      out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
    }
  }

  /**
   * uniqueID must parse as a long, or the method returns an empty object. It is matched against
   * APP_STORE_ID and APP_ID, so with "42" a row whose store ID or app ID is 42 qualifies. Only the
   * first returned row fills the five string fields.
   */
  public static JSONObject getAppDetails(String uniqueID) {
    JSONObject retValues = new JSONObject();
    try {
      Criteria appCrit = new Criteria(Column.getColumn("ADSMPMApplications", "APP_STORE_ID"),
          Long.parseLong(uniqueID), QueryConstants.EQUAL);
      appCrit = appCrit.or(new Criteria(Column.getColumn("ADSMPMApplications", "APP_ID"),
          Long.parseLong(uniqueID), QueryConstants.EQUAL));
      DataObject dObj = CommonUtil.getPersistence().get("ADSMPMApplications", appCrit);
      for (Iterator<?> it = dObj.getRows("ADSMPMApplications"); it.hasNext(); ) {
        Row r = (Row) it.next();
        retValues.put("APP_ID", r.get("APP_ID").toString());
        retValues.put("APP_NAME", (String) r.get("APP_NAME"));
        retValues.put("APP_STORE_ID", r.get("APP_STORE_ID").toString());
        retValues.put("BUNDLE_ID", (String) r.get("BUNDLE_ID"));
        retValues.put("PLATFORM", (String) r.get("PLATFORM"));
        break;
      }
    } catch (Exception e) {
      out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
    }
    return retValues;
  }

  /**
   * Without an external MDM server, the devices are the distinct DEVICE_IDs already linked; with
   * one, they are all enrolled devices. The result carries a resource key under wSTATUS, sSTATUS
   * or eSTATUS, or is whatever DeviceHandler.pushApps returns.
   */
  public static JSONObject syncAll() throws Exception {
    JSONObject status = new JSONObject();
    Connection connection = null;
    DataSet dataSet = null;
    try {
      boolean isExternalMDMServer = IOSProfileConfigHandler.isExternalMDMServerConfigured();
      if (!isExternalMDMServer) {
        SelectQuery sqDevices = new SelectQueryImpl(Table.getTable("ADSMPMDeviceVsApp"));
        sqDevices.addSelectColumn(Column.getColumn("ADSMPMDeviceVsApp", "DEVICE_ID"));
        // A device linked to several apps has one row per app, so distinct keeps each device ID to
        // a single entry.
        sqDevices.setDistinct(true);
        ArrayList<String> deviceIDList = new ArrayList<String>();
        RelationalAPI relAPI = RelationalAPI.getInstance();
        connection = relAPI.getConnection();
        dataSet = relAPI.executeQuery(sqDevices, connection);
        while (dataSet.next()) {
          String deviceId = ((Long) dataSet.getValue("DEVICE_ID")).toString();
          deviceIDList.add(deviceId);
        }
        dataSet.close();
        // With no linked devices nothing is queued, and the warning key returns early while the
        // finally block still runs.
        if (deviceIDList.size() == 0) {
          status.put("wSTATUS", "ads.configuration.mdm.push.no_devices");
          return status;
        }

        String[] deviceIDS = deviceIDList.toArray(new String[deviceIDList.size()]);

        // Pending apps are queued with the SYNC marker before pushApps runs, and status is then
        // replaced by pushApps's result.
        PushManager.addPendingApps("1", deviceIDS, "SYNC");
        status = DeviceHandler.pushApps(deviceIDS);
      } else {
        ArrayList<String> deviceIDList = new ArrayList<String>();
        DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMEnrolledDevices", (Criteria) null);
        // With no enrolled devices, an empty array is still passed to the external sync.
        if (!dataObject.isEmpty()) {
          for (Iterator it = dataObject.getRows("ADSMPMEnrolledDevices"); it.hasNext(); ) {
            Row row = (Row) it.next();
            deviceIDList.add(((Long) row.get("DEVICE_ID")).toString());
          }
        }
        String[] deviceIDS = deviceIDList.toArray(new String[deviceIDList.size()]);
        JSONObject response = PushManager.syncAppStatusExternalMDM(deviceIDS, null);
        // Success is judged only by an sSTATUS key in the response; any other response maps to the
        // error key.
        if (response.has("sSTATUS")) {
          status.put("sSTATUS", "ads.installation.mdm.pushmanager_settings.app_status_update.success");
        } else {
          status.put("eSTATUS", "ads.installation.mdm.pushmanager_settings.app_status_update.error");
        }
      }
    } catch (Exception e) {
      // This adds eSTATUS to whatever status already holds, for failures in either branch.
      status.put("eSTATUS", "ads.configuration.mdm.push.uid_error");
      out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
    } finally {
      if (dataSet != null) {
        dataSet.close();
      }
      if (connection != null) {
        connection.close();
      }
    }
    return status;
  }

  /**
   * Splits the same way as syncAll, but for the devices DeviceHandler.getDeviceIds finds for these
   * users in domainName. In the external branch, the devices' installation IDs go to
   * updateExternalInstallationStatus and the returned object stays empty, as it also does after a
   * logged exception.
   */
  public static JSONObject syncAppsToDomain(String[] userNames, String domainName) {
    JSONObject status = new JSONObject();
    try {
      boolean isExternalMDMServer = IOSProfileConfigHandler.isExternalMDMServerConfigured();
      String[] deviceIds = DeviceHandler.getDeviceIds(userNames, domainName);
      if (!isExternalMDMServer) {
        PushManager.addPendingApps("1", deviceIds, "SYNC");
        status = DeviceHandler.pushApps(deviceIds);
      } else {
        String selectedUserTokens = DeviceHandler.getInstallationIDs(deviceIds);
        PushManager.updateExternalInstallationStatus(selectedUserTokens);
      }
    } catch (Exception e) {
      out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
    }
    return status;
  }

  /**
   * Translates only the first entry jSTATUS yields. Its value is looked up in rb and the text is
   * stored under the same key, so {"sSTATUS": key} becomes {"sSTATUS": text}.
   */
  public static JSONObject getI18NStatus(ADSResourceBundle rb, JSONObject jSTATUS) {
    JSONObject i18nStatus = new JSONObject();
    try {
      for (Iterator<?> it = jSTATUS.keys(); it.hasNext(); ) {
        String key = (String) it.next();
        String status = rb.getString(jSTATUS.getString(key));
        i18nStatus.put(key, status);
        break;
      }
    } catch (Exception e) {
      out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
    }
    return i18nStatus;
  }

  /**
   * Counts link rows in any of the five listed states. It returns 0 on failure, so unlike
   * getAppCount a failure looks the same as having none.
   */
  public static int getAppInstalledCount() {
    try {
      Criteria ct = new Criteria(Column.getColumn("ADSMPMDeviceVsApp", "STATUS"),
          new String[]{"Managed", "AppAlreadyInstalled", "PromptingForUpdate", "PromptingForManagement",
              "Updating"}, QueryConstants.IN);
      DataObject appDObj = CommonUtil.getPersistence().get("ADSMPMDeviceVsApp", ct);
      return appDObj.size("ADSMPMDeviceVsApp");
    } catch (Exception e) {
      out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
    }
    return 0;
  }

  /**
   * Counts every ADSMPMTaskAuditing row, or returns 0 on failure.
   */
  public static int getTotalAudits() {
    try {
      DataObject appDObj = CommonUtil.getPersistence().get("ADSMPMTaskAuditing", (Criteria) null);
      return appDObj.size("ADSMPMTaskAuditing");
    } catch (Exception e) {
      out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
    }
    return 0;
  }
}
