/*
 * Backs the mobile device management flows and admin pages. It records which directory users were
 * notified to enroll, optionally with tokens from an external MDM server. It stores and removes
 * enrolled devices and queues and pushes the app install to them. It also builds the paged,
 * filtered device and user lists that the pages render. Data lives in persistence tables for
 * notified users, enrolled devices, device-vs-app status, restricted devices and properties, and
 * in per-domain user tables whose names derive from the domain name. List methods build a
 * SelectQuery, run it over a RelationalAPI connection, turn rows into JSON and put paging state on
 * the request through setRequestAttributes. With an external MDM server, getConfiguredDevices
 * syncs up to 25 devices inline and hands the rest to one background thread guarded by the shared
 * isStatusUpdateThreadRunning flag.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.mdm;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mobile.mobilemanager.enrollment.DeviceEnrollHandler;
import com.calvodex.ads.fw.mobile.mobilemanager.profile.ios.IOSProfileConfigHandler;
import com.calvodex.ads.fw.mobile.mobilemanager.profile.ios.IOSProfileInstallationHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceHandler
{
    private static Logger out = Logger.getLogger(DeviceHandler.class.getName());
    /**
     * Shared flag that the page load reads to decide whether an external status sync is needed.
     * startStatusThread and ExternalMDMStatusThread set it while holding the DeviceHandler class
     * lock, so only one background sync thread runs at a time.
     */
    public static volatile boolean isStatusUpdateThreadRunning=false;
    
     /**
      * Counts the rows a query yields by walking the whole result set, or returns the row count of
      * a whole table when no query is given. A result of -1 means the count failed. tableName is
      * used only in the null-query case.
      */
     public static int getRecordCount(SelectQuery sqUsers,String tableName) 
     {
        Connection connection = null;
        DataSet dataSet = null;
        try
        {
            // With a null query the entire table is loaded into a DataObject just to read its
            // size, so the cost grows with the table.
            if(sqUsers==null)
            {
             DataObject deviceDObj=CommonUtil.getPersistence().get(tableName,(Criteria)null);
             return deviceDObj.size(tableName);
            }
            // This replaces the range on the caller's own query object, so the page range set by
            // getSelectQueryForDevices is gone after this call. getConfiguredDevices calls this
            // only after it has read its page rows, and that order must stay.
            sqUsers.setRange(new Range(1,0));
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(sqUsers, connection);
            int count = 0;
            // Counts by iterating every row rather than asking for an aggregate, so a large result
            // is read in full just to be counted.
            while(dataSet.next())
                count++;
            dataSet.close();
            return count;
        }
        catch (final Exception e)
        {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        finally 
        {
            try 
            {
                // The success path already closed the dataset, and the isClosed check keeps it
                // from being closed a second time. The connection is closed here on every path.
                if(dataSet!=null && !dataSet.isClosed())
                {
                    dataSet.close();
                }
                if(connection!=null)
                {
                    connection.close();
                }
            } 
            catch (Exception e) 
            {
                out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
            }
        }
        // Reached only after an exception. getConfiguredDevices passes this -1 on as the total.
        // With a range of 25, setRequestAttributes then computes -1/25 = 0 plus 1 for the nonzero
        // remainder, giving one page.
        return -1;
        
    }
    
    /**
     * Delegates with a null sendMailError, so a user entry that lacks STATUS_MESSAGE is stored
     * with a null status.
     */
    public static void addNotifiedUsers(JSONArray usrArr,String domainName,String[] usrGuids) 
    {
       addNotifiedUsers(usrArr,domainName,usrGuids,null);
    }
    
    
    /**
     * Records a notification batch in ADSMPMNotifiedUsers. Existing rows for usrGuids get a fresh
     * NOTIFIED_TIME. Then each usrArr entry is either inserted as a new row or has its
     * STATUS_MESSAGE overwritten. A user's status is the entry's STATUS_MESSAGE when present, else
     * sendMailError. Every row touched by one call gets the same timestamp.
     */
    public static void addNotifiedUsers(JSONArray usrArr,String domainName,String[] usrGuids,String sendMailError)
    {
        try
        {
            // Only GUIDs listed in usrGuids are seen as already stored. An entry whose GUID has a
            // row but is missing from usrGuids takes the insert branch below, so usrGuids should
            // cover every GUID in usrArr.
            Criteria crit=new Criteria(Column.getColumn("ADSMPMNotifiedUsers", "OBJECT_GUID"),usrGuids,8);
            DataObject dObj=CommonUtil.getPersistence().get("ADSMPMNotifiedUsers",crit);
            Long curTime=System.currentTimeMillis();
            Iterator notifiedItr= dObj.getRows("ADSMPMNotifiedUsers");
            ArrayList<String> usrGuidList=new ArrayList<String>();
            while(notifiedItr.hasNext())
            {
                Row r= (Row)notifiedItr.next();
                r.set("NOTIFIED_TIME",curTime);
                usrGuidList.add((String)r.get("OBJECT_GUID"));
                dObj.updateRow(r);
            }
            // Timestamp updates are written first. The variable is then reused for an empty
            // DataObject that collects only the new rows.
            CommonUtil.getPersistence().update(dObj);
            dObj=CommonUtil.getPersistence().constructDataObject();
            for(int i=0;i<usrArr.length();i++)
            {
                JSONObject usrObj=usrArr.getJSONObject(i);
                // usrGuidList is an ArrayList, so each lookup is a linear scan. For n users that
                // is up to n squared comparisons.
                if(!usrGuidList.contains(usrObj.getString("OBJECT_GUID")))
                {
                    Row r=new Row("ADSMPMNotifiedUsers");
                    r.set("USER_NAME",usrObj.getString("USER_NAME"));
                    r.set("DOMAIN_NAME",domainName);
                    r.set("OBJECT_GUID",usrObj.getString("OBJECT_GUID"));
                    // A missing STATUS_MESSAGE key falls back to sendMailError, which may itself
                    // be null.
                    if(!usrObj.has("STATUS_MESSAGE") || usrObj.getString("STATUS_MESSAGE")==null)
                    {
                        r.set("STATUS_MESSAGE", sendMailError);
                    }
                    else
                    {
                        r.set("STATUS_MESSAGE", usrObj.getString("STATUS_MESSAGE"));
                    }
                    r.set("NOTIFIED_TIME",curTime);
                    dObj.addRow(r);
                }
                else
                {

                    // Each existing user is re-read and saved in its own update, so an existing
                    // user costs one query and one write on top of the batch timestamp update
                    // above.
                    Criteria cri=new Criteria(new Column("ADSMPMNotifiedUsers", "OBJECT_GUID"),usrObj.getString("OBJECT_GUID"),0);
                    DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMNotifiedUsers", cri);
                    if(!dataObject.isEmpty()){
                        Row row = dataObject.getFirstRow("ADSMPMNotifiedUsers");
                        if(!usrObj.has("STATUS_MESSAGE") || usrObj.getString("STATUS_MESSAGE")==null)
                        {
                            row.set("STATUS_MESSAGE", sendMailError);
                        }
                        else
                        {
                            row.set("STATUS_MESSAGE", usrObj.getString("STATUS_MESSAGE"));
                        }
                        dataObject.updateRow(row);
                        CommonUtil.getPersistence().update(dataObject);
                }

                }
            }
            // All new rows go in one add. An exception earlier in the method skips these inserts,
            // while the timestamp and status updates already written stay stored.
            CommonUtil.getPersistence().add(dObj);
        }
        catch(Exception e)
        {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
    }
    
    /**
     * Delegates with a null sendMailError, so entries without STATUS_MESSAGE get a null status.
     */
    public static void addExternalNotifiedUsers(JSONArray usrArr,String mpmUserListStr,String domainName,String[] usrGuids,JSONObject guidUserKeyMappingObj)
    {
        addExternalNotifiedUsers(usrArr,mpmUserListStr,domainName,usrGuids,guidUserKeyMappingObj,null);
    }
    
    /**
     * Same flow as addNotifiedUsers, plus each user's external MDM token is stored in
     * EXTERNAL_USER_TOKEN. mpmUserListStr is JSON whose MPM_USER_LIST object is keyed by per-user
     * keys, and guidUserKeyMappingObj maps each GUID to such a key, like getUserTokens'
     * GUID_USERKEY_MAP. Example: GUID g1 maps to key k1 and MPM_USER_LIST.k1.MPM_USER_TOKEN is t1,
     * so the row for g1 gets token t1.
     */
    public static void addExternalNotifiedUsers(JSONArray usrArr,String mpmUserListStr,String domainName,String[] usrGuids,JSONObject guidUserKeyMappingObj,String sendMailError)
    {
        JSONObject mpmUserList = null;
        try
        {
            // A null string skips all token handling. Rows are still timestamped, inserted and
            // given statuses.
            if(mpmUserListStr!=null) {
                mpmUserList =  new JSONObject(mpmUserListStr);
                // If MPM_USER_LIST is missing, get throws before any write and the whole batch is
                // abandoned.
                mpmUserList = (JSONObject)mpmUserList.get("MPM_USER_LIST");
            }
            Criteria crit=new Criteria(Column.getColumn("ADSMPMNotifiedUsers", "OBJECT_GUID"),usrGuids,8);
            DataObject dObj=CommonUtil.getPersistence().get("ADSMPMNotifiedUsers",crit);
            Long curTime=System.currentTimeMillis();
            Iterator notifiedItr= dObj.getRows("ADSMPMNotifiedUsers");
            ArrayList<String> usrGuidList=new ArrayList<String>();
            while(notifiedItr.hasNext())
            {
                Row r= (Row)notifiedItr.next();
                String objGuid = (String)r.get("OBJECT_GUID");
                if(mpmUserList!=null) {
                    // A GUID missing from either mapping leaves that user's token unset; the
                    // other users of the batch are still saved.
                    JSONObject userProp = mpmUserList.optJSONObject(guidUserKeyMappingObj.optString(objGuid));
                    if(userProp!=null) {
                        r.set("EXTERNAL_USER_TOKEN",(String)userProp.get("MPM_USER_TOKEN"));
                    }
                }
                r.set("NOTIFIED_TIME",curTime);
                usrGuidList.add(objGuid);
                dObj.updateRow(r);
            }
            CommonUtil.getPersistence().update(dObj);
            dObj=CommonUtil.getPersistence().constructDataObject();
            for(int i=0;i<usrArr.length();i++)
            {
                JSONObject usrObj=usrArr.getJSONObject(i);
                if(!usrGuidList.contains(usrObj.getString("OBJECT_GUID")))
                {
                    String guid=usrObj.getString("OBJECT_GUID");
                    Row r=new Row("ADSMPMNotifiedUsers");
                    r.set("USER_NAME",usrObj.getString("USER_NAME"));
                    r.set("DOMAIN_NAME",domainName);
                    r.set("OBJECT_GUID",guid);
                    r.set("NOTIFIED_TIME",curTime);
                    // guidUserKeyMappingObj is read only when mpmUserList is non-null, so it may
                    // be null whenever no list string is passed.
                    JSONObject userProp = mpmUserList==null ? null : mpmUserList.optJSONObject(guidUserKeyMappingObj.optString(guid));
                    if(userProp!=null) {
                        r.set("EXTERNAL_USER_TOKEN",(String)userProp.get("MPM_USER_TOKEN"));
                    }
                    if(!usrObj.has("STATUS_MESSAGE") || usrObj.getString("STATUS_MESSAGE")==null)
                    {
                        r.set("STATUS_MESSAGE", sendMailError);
                    }
                    else
                    {
                        r.set("STATUS_MESSAGE", usrObj.getString("STATUS_MESSAGE"));
                    }
                    dObj.addRow(r);
                }
                else
                {

                    // An already stored user is re-read and saved alone. Its token was set in the
                    // first loop, and only its status changes here.
                    Criteria cri=new Criteria(new Column("ADSMPMNotifiedUsers", "OBJECT_GUID"),usrObj.getString("OBJECT_GUID"),0);
                    DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMNotifiedUsers", cri);
                    if(!dataObject.isEmpty()){
                        Row row = dataObject.getFirstRow("ADSMPMNotifiedUsers");
                        if(!usrObj.has("STATUS_MESSAGE") || usrObj.getString("STATUS_MESSAGE")==null)
                        {
                            row.set("STATUS_MESSAGE", sendMailError);
                        }
                        else
                        {
                            row.set("STATUS_MESSAGE", usrObj.getString("STATUS_MESSAGE"));
                        }
                        dataObject.updateRow(row);
                        CommonUtil.getPersistence().update(dataObject);
                }

                }
            }
            CommonUtil.getPersistence().add(dObj);
        }
        catch(Exception e)
        {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
    }
    
    // Returns 0 when the user has an enrolled device, 1 otherwise
    public static int isEnrolledDevice(String domainName,String userName) 
    {
        try
        {
            // Joins each login to its enrolled devices and matches both the login name and the
            // domain name.
            SelectQuery sqUsers= new SelectQueryImpl(Table.getTable("AaaLogin"));
            sqUsers.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            sqUsers.addSelectColumn(Column.getColumn("ADSMPMEnrolledDevices", "*"));
            sqUsers.addJoin(new Join("AaaLogin","ADSMPMEnrolledDevices",new String[]{"LOGIN_ID"}
                    ,new String[]{"USER_ID"},2));
            Criteria crit= new Criteria(Column.getColumn("AaaLogin", "NAME"),userName,0,false);
            crit=crit.and(Column.getColumn("AaaLogin", "DOMAINNAME"),domainName,0,false);
            sqUsers.setCriteria(crit);
            DataObject usersDObj=CommonUtil.getPersistence().get(sqUsers);
            // Any device row for the login counts as enrolled. A failed lookup also returns 1, so
            // an error reads the same as not enrolled.
            if(usersDObj.size("ADSMPMEnrolledDevices")>0) 
            {
                return 0;
            }
            else
            {
                return 1;
            } 
        }
        catch(Exception e)
        {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return 1;
    }
    /**
     * On failure this returns an empty array instead of null, so setRequestAttributes always
     * stores an array as DOMAIN_DETAILS.
     */
    public static  JSONArray getDomainDetails(Long loginId) 
    {
        JSONArray domainDetails=new JSONArray();
        try
        {
            return DeviceEnrollHandler.getMDSInstance().getDomainList(loginId);
            
        }
        catch(Exception e)
        {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return domainDetails;
    }
    
    
    
    /**
     * Returns null when the delegate fails. getSearchParams relies on this when the request names
     * no domain.
     */
    public static String getDefaultDomainName(Long loginId) 
    {
        try
        {
            return DeviceEnrollHandler.getMDSInstance().getDefaultDomainName(loginId)
            ;
        }
        catch(Exception e)
        {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        
        return null;
        
    }
    
    
    /**
     * Completes a native enrollment. The installation ID is looked up in the shared
     * IOSProfileInstallationHandler.iIDUSERMAPING to get the user and domain, and the user must
     * exist in that domain's user table. The device row for the command's Token is then inserted
     * or overwritten with the login, push magic, token and installation ID. Device-info and
     * install commands for app 1 are then queued and a push is sent. The method declares Exception
     * but catches everything itself.
     */
    public static void addDeviceToDb(JSONObject command,String installationID) throws Exception 
    {
        try {
            out.log(Level.INFO, "addDevicetoDB is being called");
            String token = command.getString("Token");
            String pushMagic = command.getString("PushMagic");
            JSONObject iIDUSERMAPING = IOSProfileInstallationHandler.iIDUSERMAPING;
            // The mapping value must have the form user-@-domain. For example "user1-@-corp.local"
            // splits into userName "user1" and domainName "corp.local". A value without the
            // separator makes index 1 throw, so nothing is stored.
            String[] userDomainName = iIDUSERMAPING.getString(installationID).split("-@-");
            String userName = userDomainName[0];
            String domainName = userDomainName[1];
            Criteria c = null;
            // Builds the table name by upper-casing the domain, appending ".Users" and turning
            // every dot and hyphen into an underscore. For example, "corp.local" becomes "CORP_LOCAL_USERS".
            // Like getDomainUserTableName, this replaces '-', but it upper-cases the
            // suffix.
            String domainUserTable=domainName.toUpperCase().concat(".Users").replace(".", "_").replace("-", "_");
            {
                c=new Criteria(Column.getColumn(domainUserTable, "SAM_ACCOUNT_NAME"), userName,0);
            }
            DataObject dObj1 = CommonUtil.getPersistence().get(domainUserTable,c);
            DataObject dObj2 = CommonUtil.getPersistence().get("AaaLogin",(Criteria)null);
            Iterator<?> it1 = dObj1.getRows(domainUserTable, c);
            if (it1.hasNext()) 
            {
                Row r1 = (Row) it1.next();
                // The directory user's DISPLAY_NAME becomes DEVICE_NAME, falling back to the
                // account name when it is null.
                String displayName=r1.get("DISPLAY_NAME")== null ? userName : r1.get("DISPLAY_NAME").toString();
                c = new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, 0);
                c=c.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0));
                dObj2 = CommonUtil.getPersistence().get("AaaLogin", c);
                // Devices are matched by DEVICE_TOKEN, so enrolling again with the same token
                // reuses the existing row instead of adding one.
                Criteria devCrit = new Criteria(Column.getColumn("ADSMPMEnrolledDevices", "DEVICE_TOKEN"), token, 0);
                DataObject deviceDObj = CommonUtil.getPersistence().get("ADSMPMEnrolledDevices", devCrit);
                Iterator<?> it2 = dObj2.getRows("AaaLogin", c);
                if (it2.hasNext()) 
                {
                    Row r3 = (Row) it2.next();
                    Row r2 = new Row("ADSMPMEnrolledDevices");
                    r2.set("USER_ID", r3.get("LOGIN_ID"));
                    r2.set("PUSH_MAGIC", pushMagic);
                    r2.set("DEVICE_NAME", displayName);
                    r2.set("DEVICE_TOKEN", token);
                    r2.set("INSTALLATION_ID", installationID);
                    // A new row gets the current time. An existing row keeps its DEVICE_ID and
                    // first ENROLLED_TIME, so re-enrolling does not reset the enrollment date.
                    if(deviceDObj.isEmpty()){
                        r2.set("ENROLLED_TIME",System.currentTimeMillis());
                        deviceDObj.addRow(r2);
                        CommonUtil.getPersistence().add(deviceDObj);
                    }else{
                        Row row = deviceDObj.getFirstRow("ADSMPMEnrolledDevices");
                        r2.set("DEVICE_ID", row.get("DEVICE_ID"));
                        r2.set("ENROLLED_TIME", row.get("ENROLLED_TIME"));
                        deviceDObj.updateRow(r2);
                        CommonUtil.getPersistence().update(deviceDObj);
                    }
                    // The pending entry in the shared static mapping is removed only after the
                    // device row is written. If no login matched, the entry stays.
                    iIDUSERMAPING.remove(installationID);
                }
                // This runs even when no login row matched. If no device row carries this
                // installation ID, getString throws and the queueing and push below are skipped.
                String deviceID=getDeviceDetails(installationID).getString("DEVICE_ID");
                out.log(Level.INFO, "Installing ADSelfServicePlus app on device - " + deviceID);
                // Both pending commands for app 1 are queued before pushApps sends the push for
                // the same device ID.
                PushManager.addPendingApps("1", new String[] {deviceID}, "DEVICEINFO");
                PushManager.addPendingApps("1", new String[] {deviceID}, "install");
                pushApps(new String[] {deviceID});
            }
        }
        catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
    }
    
    public static void updateDeviceName(String installationID,String deviceName)
    {
        try
        {
            // Only the first row with this installation ID is renamed. A missing row ends in the
            // catch with a log entry.
            Criteria c=new Criteria(Column.getColumn("ADSMPMEnrolledDevices", "INSTALLATION_ID"),installationID,0);
            DataObject dObj= CommonUtil.getPersistence().get("ADSMPMEnrolledDevices",c);
            Row updateRow=dObj.getFirstRow("ADSMPMEnrolledDevices");
            updateRow.set("DEVICE_NAME",deviceName);
            dObj.updateRow(updateRow);
            CommonUtil.getPersistence().update(dObj);
        }
        catch(Exception e)
        {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
    }
    
   
     /**
      * Deletes the enrolled-device rows for an installation ID. The returned JSON object is always
      * empty, so callers learn nothing about whether a row existed.
      */
     public static JSONObject removeDeviceFromDB(JSONObject command,String installationID) throws Exception {
        JSONObject jstatus = new JSONObject();
        try{
            String userid = "";
            Criteria c = new Criteria(Column.getColumn("ADSMPMEnrolledDevices", "INSTALLATION_ID"),installationID,0);
            DataObject dObj = CommonUtil.getPersistence().get("ADSMPMEnrolledDevices",c);
            Iterator<?> it = dObj.getRows("ADSMPMEnrolledDevices", c);
            if(it.hasNext()){
                Row r = (Row) it.next();
                userid = r.get("USER_ID").toString();
            }
            // The delete uses the same criteria as the lookup, so every row with this installation
            // ID is removed, not only the one read above.
            CommonUtil.getPersistence().delete(c);
        
        }catch (Exception e){
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return jstatus;
    }
     
    private static ArrayList<String> getConfiguredUsers(String domainName)
    {
        ArrayList<String>  jArr=new ArrayList<String>();
        try
        {

            // Collects the login names of the domain joined with their enrolled devices. On
            // failure the list is empty, and setConfiguredDevicesFilter then builds its name
            // criterion from an empty array.
            SelectQuery sqLink= new SelectQueryImpl(Table.getTable("AaaLogin"));
            sqLink.setCriteria(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0));
            sqLink.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            sqLink.addJoin(new Join("AaaLogin","ADSMPMEnrolledDevices",new String[]{"LOGIN_ID"},
                    new String[]{"USER_ID"},2));
            DataObject userDO=CommonUtil.getPersistence().get(sqLink);
            Iterator<Row> it = userDO.getRows("AaaLogin");
            while(it.hasNext())
            {
                Row r = it.next();
                jArr.add(r.get("NAME").toString());
            }
        }
        catch(Exception e)
        {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return jArr;
    }
      
      public static void pushAppsToDomain(String[] userNames,String domainName) 
      {
          try
          {
             boolean isExternalMDMServer = IOSProfileConfigHandler.isExternalMDMServerConfigured();
             // getDeviceIds returns an empty array on failure, so the pushes below then run over
             // no devices.
             String[] devArr = getDeviceIds(userNames,domainName);
             if(isExternalMDMServer)
             {
                 // The external path sends one comma-joined string of installation IDs, trailing
                 // comma included, instead of per-device push data.
                 String selectedUserTokens=getInstallationIDs(devArr);
                 PushManager.pushAppExternalMDM("1", selectedUserTokens);
             }
             else
             {
                 // Here install is queued before DEVICEINFO, the reverse of addDeviceToDb. Both
                 // are queued before the push is sent.
                 PushManager.addPendingApps("1", devArr, "install");
                 PushManager.addPendingApps("1", devArr, "DEVICEINFO");
                 pushApps(devArr);
             }
          }
          catch(Exception e)
          {
          out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
          }

      }
        
      /**
       * Takes device identifiers (DEVICE_ID or INSTALLATION_ID, see getDeviceDetails) despite the
       * parameter name. It sends one batched push carrying each device's push magic, token and
       * installation ID. If any identifier is not found, getString throws, the whole batch is
       * dropped and an empty status object is returned.
       */
      public static JSONObject pushApps(String[] selectedUsersArray) throws Exception {
        JSONObject jSTATUS = new JSONObject();
        JSONArray mobdetails = new JSONArray();
        JSONObject mobapp = new JSONObject();
        Integer i = 0;
        try
        {
            for(i= 0;i<selectedUsersArray.length;i++){
                mobapp = new JSONObject();
                JSONObject appDetails=getDeviceDetails(selectedUsersArray[i]);
                mobapp.put("PUSH_MAGIC", appDetails.getString("PUSH_MAGIC"));
                mobapp.put("DEVICE_TOKEN", appDetails.getString("DEVICE_TOKEN"));
                mobapp.put("INSTALL_ID", appDetails.getString("INSTALLATION_ID"));
                mobdetails.put(mobapp);
            }
            // One pushApplication call covers every device in the array.
            jSTATUS = PushManager.pushApplication(mobdetails);
        }
        catch(Exception e){
         out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return jSTATUS;
    }
     
   
    
    public static void addTaskAudit(String installationID,String platform,String task)
    {
        try
        {
            SelectQuery joinQuery = new SelectQueryImpl(Table.getTable("ADSMPMEnrolledDevices"));
            joinQuery.addSelectColumn(Column.getColumn("ADSMPMEnrolledDevices", "*"));
            joinQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            joinQuery.addJoin(new Join("ADSMPMEnrolledDevices", "AaaLogin", new String[]{"USER_ID"}, new String[]{"LOGIN_ID"}, 2));
            joinQuery.setCriteria(new Criteria(Column.getColumn("ADSMPMEnrolledDevices", "INSTALLATION_ID"), installationID, 0, false));
            DataObject tempDObj = CommonUtil.getPersistence().get(joinQuery);
            Iterator<?> userIt = tempDObj.getRows("AaaLogin");
            Iterator<?> deviceIt = tempDObj.getRows("ADSMPMEnrolledDevices");
            // Audits only when the installation ID resolves to both a device row and its login
            // row. Otherwise nothing is written.
            if (userIt.hasNext() && deviceIt.hasNext())
            {
                Row userRow = (Row) userIt.next();
                Row deviceRow = (Row) deviceIt.next();
                String userName = userRow.get("NAME").toString();
                String domainName = userRow.get("DOMAINNAME").toString();
                String deviceName = deviceRow.get("DEVICE_NAME").toString();
                // The whole audit table is read into memory just to append one row, so each call
                // gets slower as the audit history grows.
                DataObject auditObj = CommonUtil.getPersistence().get("ADSMPMTaskAuditing",(Criteria)null);
                Row auditRecord = new Row("ADSMPMTaskAuditing");
                auditRecord.set("USER_NAME", userName);
                auditRecord.set("DOMAIN_NAME", domainName);
                auditRecord.set("DEVICE_NAME", deviceName);
                auditRecord.set("PLATFORM", platform);
                auditRecord.set("TASK", task);
                // STATUS_MESSAGE is always "success". Callers record tasks only through this
                // method.
                auditRecord.set("STATUS_MESSAGE", "success");
                auditObj.addRow(auditRecord);
                CommonUtil.getPersistence().update(auditObj);
           }
        }
        catch(Exception e)
         {
           out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));  
         }

    }
    
    /**
     * Accepts either a DEVICE_ID or an installation ID. A value that parses as a long, such as
     * "42", is matched against DEVICE_ID, and anything else against INSTALLATION_ID. An
     * installation ID made only of digits would therefore be looked up as a device ID. With no
     * match the returned object is empty.
     */
    public static JSONObject getDeviceDetails(String uniqueID) throws Exception {
        JSONObject jObj = new JSONObject();
        try{
                Criteria criteria;
                
                try 
                {
                    // The Long is built only so that a non-numeric value throws
                    // NumberFormatException. The value itself is discarded.
                    new Long(uniqueID);
                    criteria = new Criteria(Column.getColumn("ADSMPMEnrolledDevices", "DEVICE_ID"),uniqueID,0);
                }
                catch(NumberFormatException numE)
                {
                    criteria = new Criteria(Column.getColumn("ADSMPMEnrolledDevices", "INSTALLATION_ID"),uniqueID,0);
                }
                DataObject dObj = CommonUtil.getPersistence().get("ADSMPMEnrolledDevices",criteria);
                Iterator<?> it = dObj.getRows("ADSMPMEnrolledDevices",criteria);
                if(it.hasNext())
                {
                    Row r = (Row) it.next();
                    jObj.put("PUSH_MAGIC",(String) r.get("PUSH_MAGIC"));
                    jObj.put("INSTALLATION_ID",(String) r.get("INSTALLATION_ID"));
                    jObj.put("DEVICE_TOKEN", r.get("DEVICE_TOKEN"));
                    jObj.put("DEVICE_ID",  r.get("DEVICE_ID"));
                }
        }
        catch(Exception e){
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return jObj;
    }

    /**
     * Builds the device list page. It reads filters from the request, may sync status from the
     * external MDM server, runs the paged device query, and looks up each device's app link row
     * narrowed to the requested status type. A device with a matching link row becomes a full
     * record. A device without one is listed only when type is "all". Returns {"DEVICE_DETAILS":
     * [...]} and puts paging and filter state on the request.
     */
    public static JSONObject getConfiguredDevices(Hashtable<String,Object> searchProps,HttpServletRequest request) throws Exception {
        ADSResourceBundle rb=I18N.getInstance().getBundle(request);
        JSONObject jObj = new JSONObject();
        Connection connection = null;
        DataSet dataSet = null;
         try
        {
            request.getSession();
            Credential cred = AuthUtil.getUserCredential();
            // Without a credential the login ID defaults to 1. It is used only to load the domain
            // list in setRequestAttributes.
            Long loginId = cred !=null ? cred.getLoginId().longValue() : 1;
            SelectQuery sqLink= new SelectQueryImpl(Table.getTable("ADSMPMDeviceVsApp"));
            
            sqLink.addSelectColumn(Column.getColumn("ADSMPMDeviceVsApp", "*"));
            // The whole device-vs-app table is loaded once. The per-device lookups below filter it
            // in memory with getRows instead of querying per device.
            sqLink.setCriteria((Criteria)null);
            String searchUserName=request.getParameter("SEARCH_STRING_USERNAME");
            String startDateEnrolled=request.getParameter("START_DATE_ENROLLED");
            String endDateEnrolled=request.getParameter("END_DATE_ENROLLED");
            String startDateInstalled=request.getParameter("START_DATE_INSTALLED");
            String endDateInstalled=request.getParameter("END_DATE_INSTALLED");
            String type = request.getParameter("type") ;
            String domainName=(String)searchProps.get("DOMAIN_NAME");
            String platform=rb.getString("ads.configuration.mdm.devices.platform.ios");
            boolean isExternalMDMServer = IOSProfileConfigHandler.isExternalMDMServerConfigured();
            boolean isFilterApplied=false;
            // Filters are copied into searchProps so getSelectQueryForDevices applies them. A date
            // range needs both ends, and a lone start or end is ignored.
            if(searchUserName != null && !searchUserName.isEmpty())
            {
                searchProps.put("SEARCH_STRING_USERNAME",searchUserName);
                isFilterApplied=true;
            }
            if(startDateEnrolled!= null && !startDateEnrolled.isEmpty() && endDateEnrolled!=null && !endDateEnrolled.isEmpty())
            {
                searchProps.put("START_DATE_ENROLLED",startDateEnrolled);
                searchProps.put("END_DATE_ENROLLED",endDateEnrolled);
                isFilterApplied=true;
            }
            if(startDateInstalled!= null && !startDateInstalled.isEmpty() && endDateInstalled!=null && !endDateInstalled.isEmpty())
            {
                searchProps.put("START_DATE_INSTALLED",startDateInstalled);
                searchProps.put("END_DATE_INSTALLED",endDateInstalled);
                isFilterApplied=true;
            }
            if(isExternalMDMServer)
            {
                String[] deviceIds = getDeviceIds(null,domainName);
                String installationIds = new String();
                // Number of devices synced inside the request. Example: with 60 devices, the first
                // 25 are synced now and the remaining 35 go to the background thread.
                int nSyncOnLoad = 25;
                boolean isDisenrollmentNeeded = !CommonUtil.getPersistence().get("ADSMPMRestrictedDevices",(Criteria)null).isEmpty();
                // && binds tighter than ||, so any row in ADSMPMRestrictedDevices forces a sync
                // even with filters applied, a thread running or clear given. When no filter is
                // applied, a missing type parameter throws here and the method returns an empty
                // object.
                boolean isStatusRequestNeeded = !isFilterApplied && type.equalsIgnoreCase("all")  && !isStatusUpdateThreadRunning
                                                        && deviceIds.length>0 && request.getParameter("clear")==null || isDisenrollmentNeeded;
                boolean isThreadStartNeeded = false;
                if(isStatusRequestNeeded)  //for every first page load of configured_devices page the external mdm will be queried
                {
                    // Only the first 25 IDs are synced here. deviceIds is then cut to the
                    // remainder, which is later passed to the thread.
                    if(deviceIds.length>nSyncOnLoad)
                    {
                        installationIds = getInstallationIDs(Arrays.copyOfRange(deviceIds,0,nSyncOnLoad));
                        deviceIds = Arrays.copyOfRange(deviceIds,nSyncOnLoad,deviceIds.length);
                        isThreadStartNeeded = true;
                    }
                    else
                    {
                        installationIds = getInstallationIDs(deviceIds);
                    }
                    out.log(Level.INFO,"Syncing device and app data from the MDM Server ...");
                    PushManager.updateExternalInstallationStatus(installationIds);
                    if(isThreadStartNeeded)
                    {
                        out.log(Level.INFO,"Going to start MDM datasync thread ...");
                        // A fresh instance is needed because ExternalMDMStatusThread is an inner
                        // class. If a thread is already running, startStatusThread returns at once
                        // and the remaining devices are not synced on this load.
                        new DeviceHandler().startStatusThread(getInstallationIDs(deviceIds));
                    }
                }


            }
            SelectQuery sqUsers= getSelectQueryForDevices(searchProps);
            DataObject deviceLinkDObj=CommonUtil.getPersistence().get(sqLink);
            DataObject appDObj=CommonUtil.getPersistence().get("ADSMPMApplications",(Criteria)null);
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(sqUsers, connection);
            JSONArray deviceDetails=new JSONArray();
            int numofRecords=0;
            while(dataSet.next()) 
            {
        
                String deviceName=dataSet.getValue("DEVICE_NAME").toString();
                String deviceid=dataSet.getValue("DEVICE_ID").toString();
                String userName=dataSet.getValue("NAME").toString();
                Long enrolledTime=(Long)dataSet.getValue("ENROLLED_TIME");
                JSONObject oneRecord=new JSONObject();
                // DEVICE_ID is matched using its string form taken from the dataset.
                Criteria linkCriteria = new Criteria(Column.getColumn("ADSMPMDeviceVsApp", "DEVICE_ID"),deviceid,0);
                if(type.equalsIgnoreCase("installed"))
                {
                    // not_installed below uses this same seven-status list with the other
                    // comparison operator, so the two lists must be edited together. Any type not
                    // handled here, "all" included, adds no status condition, so any link row of
                    // the device matches.
                    linkCriteria=linkCriteria.and(new Criteria(new Column("ADSMPMDeviceVsApp", "STATUS"),new String[]{"Managed","AppAlreadyInstalled","PromptingForUpdate","PromptingForUpdateLogin","PromptingForManagement","Updating","UserInstalledApp"}, 8));
                }
                else if(type.equalsIgnoreCase("not_installed"))    //case for handling devices not installed
                {
                    linkCriteria=linkCriteria.and(new Criteria(new Column("ADSMPMDeviceVsApp", "STATUS"),new String[]{"Managed","AppAlreadyInstalled","PromptingForUpdate","PromptingForUpdateLogin","PromptingForManagement","Updating","UserInstalledApp"}, 9));               
                }
                else if(type.equalsIgnoreCase("uninstalled"))    
                {
                    linkCriteria=linkCriteria.and(new Criteria(new Column("ADSMPMDeviceVsApp", "STATUS"),new String[]{"ManagedButUninstalled"}, 8));               
                }
                else if(type.equalsIgnoreCase("queued"))
                {
                    linkCriteria=linkCriteria.and(new Criteria(new Column("ADSMPMDeviceVsApp", "STATUS"),new String[]{"Prompting","PromptingForLogin","Installing","Queued"}, 8));  
                }
                else if(type.equalsIgnoreCase("cancelled"))
                {
                    linkCriteria=linkCriteria.and(new Criteria(new Column("ADSMPMDeviceVsApp", "STATUS"),new String[]{"ManagementRejected","UpdateRejected","UserRejected"}, 8));  
                }
                else if(type.equalsIgnoreCase("failure"))
                {
                    linkCriteria=linkCriteria.and(new Criteria(new Column("ADSMPMDeviceVsApp", "STATUS"),new String[]{"Unknown","Failed"}, 8));  
                }
                Iterator<?> deviceLinkIterator=deviceLinkDObj.getRows("ADSMPMDeviceVsApp",linkCriteria);
                // Only the first matching link row of a device is used, even when several exist.
                if(deviceLinkIterator.hasNext())
                {
                    
                    oneRecord.put("USER_NAME",userName);
                    oneRecord.put("DEVICE_ID", deviceid);
                    oneRecord.put("PLATFORM", platform);
                    oneRecord.put("DEVICE_NAME", deviceName);
                    
                    Row linkRows=(Row)deviceLinkIterator.next();
                    String appid=linkRows.get("APP_ID").toString();
                    Criteria appsCrit=new Criteria(Column.getColumn("ADSMPMApplications", "APP_ID"),appid,0);
                    Iterator<?> appsIterator=appDObj.getRows("ADSMPMApplications",appsCrit);
                    if(appsIterator.hasNext())
                    {
                        Row appsRow=(Row)appsIterator.next();
                        oneRecord.put("APP_ICON_URL",appsRow.get("APP_ICON_URL").toString());
                        // The app name is fixed text. Only the icon URL comes from the
                        // applications row.
                        oneRecord.put("APP_NAME","CalvoDex ADSelfServicePlus");
                    }
                    // The stored status becomes an i18n key. For example "Managed" becomes
                    // "ads.configuration.mdm.devices.installation_status.managed".
                    String i18nstr = "ads.configuration.mdm.devices.installation_status."+ linkRows.get("STATUS").toString().toLowerCase();
                    String lastSyncedTime=linkRows.get("LAST_MODIFIED_TIME").toString();
                    oneRecord.put("APP_STATUS",i18nstr);
                    oneRecord.put("SYNCED_TIME",rb.getString("ads.configuration.mdm.devices.last_synced")+" "+getTimeinCustomFormat(Long.valueOf(linkRows.get("LAST_SYNCED_TIME").toString()),request));
                    // INSTALLATION_TIME comes from LAST_MODIFIED_TIME. A stored 0 is passed on as
                    // the string "0" instead of being formatted.
                    oneRecord.put("INSTALLATION_TIME",lastSyncedTime.equals("0") ? "0" : getTimeinCustomFormat(Long.valueOf(lastSyncedTime), request));
                    oneRecord.put("ENROLLED_TIME", enrolledTime!=null ? getTimeinCustomFormat(enrolledTime,request) : "-");
                    deviceDetails.put(oneRecord);
                    numofRecords++;
                }
                else if(type.equalsIgnoreCase("all"))
                {
                    oneRecord.put("DEVICE_ID", deviceid);
                    oneRecord.put("PLATFORM", platform);
                    oneRecord.put("DEVICE_NAME", deviceName);
                    oneRecord.put("USER_NAME",userName);
                    oneRecord.put("ENROLLED_TIME", enrolledTime!=null ? getTimeinCustomFormat(enrolledTime,request) : "-");
                    deviceDetails.put(oneRecord);
                    numofRecords++;
                }
            }
            jObj.put("DEVICE_DETAILS", deviceDetails);
            // This runs after the loop because getRecordCount replaces the query's range.
            // numofRecords counts only rows kept after the type filter, while the total counts
            // every row of the query with no type filter. For types other than "all" the two can
            // disagree.
            int totalRecords=getRecordCount(sqUsers,"ADSMPMEnrolledDevices");
            setRequestAttributes(searchProps, request, numofRecords, totalRecords, loginId);
            if(searchUserName != null && !searchUserName.isEmpty())
            {
                // The user-name filter is echoed back URL-encoded, so "a b" becomes "a+b".
                request.setAttribute("SEARCH_STRING_USERNAME", URLEncoder.encode(searchUserName,"UTF-8"));
            }
            if(startDateEnrolled!= null && !startDateEnrolled.isEmpty() && endDateEnrolled!=null && !endDateEnrolled.isEmpty())
            {
                request.setAttribute("START_DATE_ENROLLED",startDateEnrolled);
                request.setAttribute("END_DATE_ENROLLED",endDateEnrolled);
            }
            if(startDateInstalled!= null && !startDateInstalled.isEmpty() && endDateInstalled!=null && !endDateInstalled.isEmpty())
            {
                request.setAttribute("START_DATE_INSTALLED",startDateInstalled);
                request.setAttribute("END_DATE_INSTALLED",endDateInstalled);
            }
            request.setAttribute("type", type);
            
        }
         catch(Exception e){
            // Unlike most methods here, failures are printed to standard error instead of the
            // class logger.
            e.printStackTrace();
        } finally {
            try {
                if(dataSet!= null)
                {
                    dataSet.close();
                }
                if(connection!=null)
                {
                    connection.close();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return jObj;
    }
    
     /**
      * Builds the paged device query. Enrolled devices are joined to logins, app status and the
      * domain's user table. The query is narrowed by domain, optional OU or group membership,
      * device-name and user-name substrings, and enrolled or installed date ranges. It is sorted
      * by the requested column, then by DEVICE_ID. Returns null on any failure, such as a missing
      * START_INDEX or an unparsable date.
      */
     private static SelectQuery getSelectQueryForDevices(Hashtable<?,?> searchCriteria) {
        try
        {
            String domainUserTable = getDomainUserTableName(((String) searchCriteria.get("DOMAIN_NAME")));
            int startIndex = Integer.parseInt(searchCriteria.get("START_INDEX").toString());
            int numOfObjects = Integer.parseInt(searchCriteria.get("NUM_OF_OBJECTS").toString());
            String[] samNames = new String[]{};
            boolean isOUFilterApplied = false;
            // OU and group selections become a list of account names from the MDS user list, with
            // paging turned off by the -1 start and count. AaaLogin NAME is then restricted to
            // those names.
            if (searchCriteria.get("OU_LIST") != null || searchCriteria.get("GROUP_LIST") != null)
            {
                isOUFilterApplied = true;
                Hashtable queryData = new Hashtable();
                queryData.put("DOMAIN_NAME", ((String) searchCriteria.get("DOMAIN_NAME")));
                if (searchCriteria.get("OU_LIST") != null)
                {
                    queryData.put("OU_LIST", ((ArrayList) searchCriteria.get("OU_LIST")));
                }
                if (searchCriteria.get("GROUP_LIST") != null)
                {
                    queryData.put("GROUP_GUID_LIST", ((ArrayList) searchCriteria.get("GROUP_LIST")));
                }
                queryData.put("START_INDEX", -1);
                queryData.put("NUM_OF_OBJECTS", -1);
                ArrayList<?> userList = DeviceEnrollHandler.getMDSInstance().getUsersList(queryData);
                // When the selection yields no users, samNames stays empty and the name criterion
                // below is still added with an empty array.
                if ((userList != null) && (userList.size() > 0))
                {
                    samNames = new String[userList.size()];
                    int i = 0;
                    for (Object element : userList)
                    {
                        Properties p = (Properties) element;
                        String samName = p.getProperty("SAM_ACCOUNT_NAME");
                        samNames[(i++)] = samName;
                    }
                }
            }
            SelectQuery sqUsers = new SelectQueryImpl(Table.getTable("ADSMPMEnrolledDevices"));

            sqUsers.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
            sqUsers.addSelectColumn(Column.getColumn("ADSMPMEnrolledDevices", "*"));

            sqUsers.addJoin(new Join("ADSMPMEnrolledDevices", "AaaLogin", new String[]{"USER_ID"}, new String[]{"LOGIN_ID"}, 1));
            sqUsers.addJoin(new Join("ADSMPMEnrolledDevices", "ADSMPMDeviceVsApp", new String[]{"DEVICE_ID"}, new String[]{"DEVICE_ID"}, 1));
            // The join matches NAME to SAM_ACCOUNT_NAME in the per-domain table named by
            // getDomainUserTableName, so that table must exist for the domain.
            sqUsers.addJoin(new Join("AaaLogin", domainUserTable, new String[]{"NAME"}, new String[]{"SAM_ACCOUNT_NAME"}, 2));
            sqUsers.setCriteria(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), searchCriteria.get("DOMAIN_NAME").toString(),0,false));
            if (isOUFilterApplied == true) {
                sqUsers.setCriteria(sqUsers.getCriteria().and(new Criteria(Column.getColumn("AaaLogin", "NAME"), samNames, 8, false)));
                }
            if (searchCriteria.containsKey("SEARCH_STRING")) {
                // Search text is wrapped in "*" on both sides, so "ipad" becomes "*ipad*".
                sqUsers.setCriteria(sqUsers.getCriteria().and(new Criteria(Column.getColumn("ADSMPMEnrolledDevices", "DEVICE_NAME"), "*" + searchCriteria.get("SEARCH_STRING").toString() + "*", 2, false)));
              }
            if (searchCriteria.containsKey("SEARCH_STRING_USERNAME")) 
            {
                sqUsers.setCriteria(sqUsers.getCriteria().and(new Criteria(Column.getColumn("AaaLogin", "NAME"), "*" + searchCriteria.get("SEARCH_STRING_USERNAME").toString() + "*",2, false)));
            }
            SimpleDateFormat sdf=null;
            if (searchCriteria.containsKey("START_DATE_ENROLLED") && searchCriteria.containsKey("END_DATE_ENROLLED")) 
            {
                // Dates must follow "dd-MM-yyyy hh:mm a": day, month, four-digit year, 12-hour
                // hour, minutes and an AM/PM marker. Parsing uses the server's default time zone,
                // and both bounds become epoch milliseconds.
                sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a");
                Long startTime = sdf.parse(searchCriteria.get("START_DATE_ENROLLED").toString()).getTime();
                Long endTime = sdf.parse(searchCriteria.get("END_DATE_ENROLLED").toString()).getTime();
                sqUsers.setCriteria(sqUsers.getCriteria().and(new Criteria(new Column("ADSMPMEnrolledDevices", "ENROLLED_TIME"),new Long[]{startTime,endTime}, 14)));                               
            }
            if (searchCriteria.containsKey("START_DATE_INSTALLED") && searchCriteria.containsKey("END_DATE_INSTALLED")) 
            {
                // The formatter is reused when the enrolled-date branch already created it.
                sdf=sdf==null ? new SimpleDateFormat("dd-MM-yyyy hh:mm a")  : sdf;
                Long startTime = sdf.parse(searchCriteria.get("START_DATE_INSTALLED").toString()).getTime();
                Long endTime = sdf.parse(searchCriteria.get("END_DATE_INSTALLED").toString()).getTime();
                sqUsers.setCriteria(sqUsers.getCriteria().and(new Criteria(new Column("ADSMPMDeviceVsApp", "LAST_MODIFIED_TIME"),new Long[]{startTime,endTime}, 14)));                               
            }
            // The requested sort comes first. DEVICE_ID is added after it as a tiebreaker, so rows
            // with equal sort values keep a stable order across pages.
            if (searchCriteria.containsKey("SORT_COLUMN")) {
                sqUsers.addSortColumn(new SortColumn("ADSMPMEnrolledDevices", searchCriteria.get("SORT_COLUMN").toString(), searchCriteria.get("ASCENDING").toString().equals("true")));
            }
            // The range starts at START_INDEX, which is 1-based as in the paging links, and covers
            // NUM_OF_OBJECTS rows.
            sqUsers.setRange( new Range(startIndex, numOfObjects));
            sqUsers.addSortColumn(new SortColumn("ADSMPMEnrolledDevices", "DEVICE_ID", true));
            return sqUsers;
        }
        catch (Exception e)
        {
          out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return null;
    }
     
     
    public static String getDomainGroupTableName(String domainName)
    {
        // Example: "corp.local" becomes "CORP_LOCAL_Groups".
        return getDomainTableName(domainName) + "_Groups";
    }
     
      public static String getDomainTableName(String domainName)
     {
            // Upper-cases the domain and turns each '-' and '.' into '_', copying every other
            // character unchanged. Example: "my-corp.local" becomes "MY_CORP_LOCAL".
            String sidTableName = domainName.toUpperCase();
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < sidTableName.length(); ++i)
            {
                    if (sidTableName.charAt(i) == '-' || sidTableName.charAt(i) == '.')
                    {
                            buf.append("_");
                    }
                    else
                    {
                            buf.append(sidTableName.charAt(i));
                    }
            }
            return buf.toString();

     }
     
      public static String getDomainUserTableName(String domainName)
     {
            // Example: "my-corp.local" becomes "MY_CORP_LOCAL_Users", the table that user and
            // device queries join on.
            return getDomainTableName(domainName)+"_Users";
     }
      
      /**
       * Puts paging and filter state on the request for both list pages: totals, page count,
       * current page, first, last, previous and next links, the domain list, and the index span of
       * the rows shown. Any failure here leaves the remaining attributes unset.
       */
      private static void setRequestAttributes(Hashtable searchProps,HttpServletRequest request,int actualCount,int totalRecords, long userID){
        try
        {
            String queryStr = request.getQueryString();
            int range=(Integer)searchProps.get("NUM_OF_OBJECTS");
            // The base URL keeps the query string up to the character before FROM_INDEX. Example:
            // "DOMAIN_NAME=x&FROM_INDEX=26&RANGE=25" gives "MDMAllUsers.do?DOMAIN_NAME=x". A
            // missing FROM_INDEX or query string throws, so no attribute is set.
            String forwardToURL = "MDMAllUsers.do?"+queryStr.substring(0, queryStr.indexOf("FROM_INDEX")-1);
            // Ceiling division: 60 records with a range of 25 give 2 + 1 = 3 pages, and 50 give 2.
            // A range of 0 throws and ends the method.
            int totalPages=(totalRecords/range)+((totalRecords%range == 0) ? 0 : 1);
            int startIndex = ((Integer)searchProps.get("START_INDEX")).intValue();
            String searchTxt = (String)searchProps.get("SEARCH_STRING");

            request.setAttribute("SEARCH_STRING", searchTxt);
            // SEARCH_STRING is first set as given, which may be null, then overwritten URL-encoded
            // when present.
            if (searchTxt != null) {
              request.setAttribute("SEARCH_STRING", URLEncoder.encode(searchTxt, "UTF-8"));
            }

            request.setAttribute("TOTAL_RECORDS", Integer.valueOf(totalRecords));
            request.setAttribute("FORWARD_TO", forwardToURL);
            request.setAttribute("SELECTED_DOMAIN", (String)searchProps.get("DOMAIN_NAME"));
            request.setAttribute("DOMAIN_DETAILS", getDomainDetails(userID));
            // Example: start index 26 with range 25 gives 26/25 + 1 = page 2.
            request.setAttribute("PAGE_NUMBER", Integer.valueOf((startIndex/range) + 1));
            request.setAttribute("FIRST_LINK", forwardToURL + "&FROM_INDEX=1&RANGE=" + range);
            // Example: 3 pages of 25 give a last link with FROM_INDEX=51.
            request.setAttribute("LAST_LINK", forwardToURL + "&FROM_INDEX=" + ((totalPages - 1) * range + 1) + "&RANGE=" + range);
            request.setAttribute("PREVIOUS_LINK", forwardToURL + "&FROM_INDEX=" + (startIndex - range) + "&RANGE=" + range);
            // Example: from FROM_INDEX 26 with range 25, the previous link gets 1 and the next
            // gets 51.
            request.setAttribute("NEXT_LINK", forwardToURL + "&FROM_INDEX=" + (startIndex + range) + "&RANGE=" + range);
            request.setAttribute("OU_FILTERED",  (searchProps.get("OU_LIST") != null) || (searchProps.get("GROUP_LIST") != null));
            request.setAttribute("TOTAL_PAGES", Integer.valueOf(totalPages));
            request.setAttribute("RECORDS_PER_PAGE", searchProps.get("NUM_OF_OBJECTS"));
            request.setAttribute("FROM_INDEX", searchProps.get("START_INDEX"));
            // Example: start 26 with 25 rows shown gives TO_INDEX 50.
            request.setAttribute("TO_INDEX", Integer.valueOf(startIndex - 1 + actualCount));
        }
        catch(Exception e){
         out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }

        
    }
    
    /**
     * Builds the users list page. It reads filters from the request, runs the user query with
     * notification columns added, converts rows with populateUserDetails, counts the total with a
     * separate count query, and puts the list, paging, filters and sort state on the request. The
     * returned JSON object is always empty, and the data travels in the USER_DETAILS attribute.
     */
    public static JSONObject getAllUserDetails(Hashtable searchProps,HttpServletRequest request)
    {
        JSONObject tobeReturned = new JSONObject();
        Connection connection = null;
        DataSet dataSet = null;
        JSONArray usersArray;
        try
        {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            request.getSession();
            Credential cred = AuthUtil.getUserCredential();
            Long loginId = cred !=null ? cred.getLoginId().longValue() : 1;
             String type = request.getParameter("type") ;
             String usersType = request.getParameter("USERS_TYPE") ;
             String emailId=request.getParameter("SEARCH_STRING_EMAIL");
             String startDate=request.getParameter("START_DATE");
             String endDate=request.getParameter("END_DATE");
             SelectQuery sq=getSQForMPMUsers(searchProps,type,emailId,startDate,endDate,usersType);
             // When the query cannot be built, the method returns before setting any attribute, so
             // the page gets no USER_DETAILS.
             if(sq ==null)
             {
                 return tobeReturned;
             }
            // populateUserDetails reads positions 1 to 3 as account name, email and GUID, and 4
            // and 5 as these two columns. The select order must stay in step with that.
            sq.addSelectColumn(Column.getColumn("ADSMPMNotifiedUsers", "NOTIFIED_TIME", "NOTIFIED_TIME"));
            sq.addSelectColumn(Column.getColumn("ADSMPMNotifiedUsers"  , "STATUS_MESSAGE", "STATUS_MESSAGE"));
            dataSet = relAPI.executeQuery(sq, connection);
            usersArray = new JSONArray();
            int userCount=populateUserDetails(usersArray,dataSet,(String)searchProps.get("DOMAIN_NAME"),request);
            // The count query puts IS_COUNT_QUERY into searchProps and leaves it there, so
            // searchProps should not be reused for a list query afterwards.
            int totalRecords=getOuAndGroupsUsersCount(searchProps,type,emailId,startDate,endDate,usersType);
            setRequestAttributes(searchProps, request, userCount, totalRecords,loginId);
            request.setAttribute("USER_DETAILS", usersArray);
            if(emailId!=null && !emailId.isEmpty())
            {
            request.setAttribute("SEARCH_STRING_EMAIL", URLEncoder.encode(emailId,"UTF-8"));
            }
            if(startDate!=null && !startDate.isEmpty())
            {
                request.setAttribute("START_DATE",startDate);
            }
            if(endDate!=null && !endDate.isEmpty())
            {
                request.setAttribute("END_DATE",endDate);
            }
            // With no SORT_COLUMN, a false ASCENDING marks user name as sorted descending. With a
            // SORT_COLUMN, the same flag marks the email column.
            if(searchProps.get("SORT_COLUMN")==null)
            {
                if(searchProps.get("ASCENDING") !=null && !(Boolean)searchProps.get("ASCENDING"))
                {
                    request.setAttribute("SORT_DESC_USERNAME", true);
                }
            }
            else
            {
                 if(searchProps.get("ASCENDING")!=null && !(Boolean)searchProps.get("ASCENDING"))
                 {
                    request.setAttribute("SORT_DESC_EMAILID", true);
                 }
            }
            // If no descending flag was set above, SORT_USERNAME and SORT_EMAILID decide: "desc"
            // gives true and any other value false.
            if(request.getAttribute("SORT_DESC_USERNAME")==null && request.getParameter("SORT_USERNAME") !=null)
            {
                request.setAttribute("SORT_DESC_USERNAME", request.getParameter("SORT_USERNAME").equals("desc"));
            }
            if(request.getAttribute("SORT_DESC_EMAILID")==null && request.getParameter("SORT_EMAILID") !=null)
            {
                request.setAttribute("SORT_DESC_EMAILID", request.getParameter("SORT_EMAILID").equals("desc"));
            }
            request.setAttribute("type", type);
            request.setAttribute("USERS_TYPE", usersType);
        } catch (final Exception e) 
        {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        } finally {
            try {
                if (dataSet != null) {
                dataSet.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
            }
        }
        
        return tobeReturned;
    }
    
    /**
     * Starts from the MDS user query and narrows it by configured status. It then joins the
     * notification table on OBJECT_GUID and ANDs a status filter chosen by type, an email
     * substring and a notified-time range. Returns null on any failure, including a null type.
     */
    private static SelectQuery getSQForMPMUsers(Hashtable searchProps, String type,String emailId,String startDate,String endDate,String usersType)
   {
       try
       {
           String domainName = (String)searchProps.get("DOMAIN_NAME");
        String domainUserTable = getDomainUserTableName(domainName);
        // GROUP_LIST is copied into searchProps under GROUP_GUID_LIST, the key
        // getSelectQueryForDevices also uses for getUsersList. The copy stays in the caller's
        // table.
        if (searchProps.get("GROUP_LIST") != null) {
            searchProps.put("GROUP_GUID_LIST", searchProps.get("GROUP_LIST"));
        }
        SelectQuery sq = getSQForUsers(searchProps);
        setConfiguredDevicesFilter(domainName,usersType, sq);
        // getSQForUsers returns null on failure. This addJoin then throws, and the method returns
        // null too.
        Join join = new Join(Table.getTable(domainUserTable), Table.getTable("ADSMPMNotifiedUsers"), new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 1);
        sq.addJoin(join); 
        Criteria notifyCri = null;
        // "notified" covers three message keys: notified, otp_expired and max_limit_reached.
        // "failure" uses the same three with the other operator, so both lists must be edited
        // together. Any other type, "all" included, adds no notification filter.
        if (type.equalsIgnoreCase("notified")) {
            notifyCri = new Criteria(new Column("ADSMPMNotifiedUsers", "STATUS_MESSAGE"), new String[]{"ads.configuration.mdm.users.notified", "ads.configuration.mdm.users.otp_expired", "ads.configuration.mdm.users.max_limit_reached"}, 8);
        } else if (type.equalsIgnoreCase("not_notified")) {
            // not_notified compares the joined notification OBJECT_GUID with null.
            notifyCri = new Criteria(new Column("ADSMPMNotifiedUsers", "OBJECT_GUID"), null, 0);
        } else if (type.equalsIgnoreCase("failure")) {
            notifyCri = new Criteria(new Column("ADSMPMNotifiedUsers", "STATUS_MESSAGE"), new String[]{"ads.configuration.mdm.users.notified", "ads.configuration.mdm.users.otp_expired", "ads.configuration.mdm.users.max_limit_reached"}, 9);
        } else if (type.equalsIgnoreCase("otp_expired")) {
            notifyCri = new Criteria(new Column("ADSMPMNotifiedUsers", "STATUS_MESSAGE"), "ads.configuration.mdm.users.otp_expired", 0);
        } else if (type.equalsIgnoreCase("max_limit_reached")) {
            notifyCri = new Criteria(new Column("ADSMPMNotifiedUsers", "STATUS_MESSAGE"), "ads.configuration.mdm.users.max_limit_reached", 0);
        }
        if (notifyCri != null) {
            sq.setCriteria(sq.getCriteria() == null ? notifyCri : sq.getCriteria().and(notifyCri));
        }
        Criteria emailCriteria = null;
        if(emailId!= null && !emailId.isEmpty()){
            // The email text is wrapped in "*", so "sales" becomes "*sales*".
            emailCriteria = new Criteria(new Column(domainUserTable, "E_MAIL"), "*" + emailId + "*", 12,false);
        }
        if(emailCriteria!= null){
           sq.setCriteria(sq.getCriteria() == null ? emailCriteria : sq.getCriteria().and(emailCriteria));
        }
        // Same date pattern as the device filters. Both dates must be non-empty for a range to be
        // added.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a");
        Criteria dateBetweenCriteria = null;
        if(startDate!= null && !startDate.isEmpty() && endDate!=null && !endDate.isEmpty()){
            Long startTime = sdf.parse(startDate).getTime();
            Long endTime = sdf.parse(endDate).getTime();
            dateBetweenCriteria = new Criteria(new Column("ADSMPMNotifiedUsers", "NOTIFIED_TIME"),new Long[]{startTime,endTime}, 14);
        }
        if(dateBetweenCriteria != null){
            sq.setCriteria(sq.getCriteria() == null ? dateBetweenCriteria : sq.getCriteria().and(dateBetweenCriteria));
        }
      return sq; 
       }
       catch(Exception e)
       {
         out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));  
       }
       return null;   
   }
    
    private static String getTimeinCustomFormat(Long time, HttpServletRequest request){
        try {
            // On failure this returns "-", the same placeholder the pages use for missing values.
            return DeviceEnrollHandler.getMDSInstance().getTimeinCustomFormat(time, request);
        } catch(Exception e){
           out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return "-";
    }

    
    private static ArrayList getParentOUs(ArrayList ouList)
    {
      // Unlike the other delegates here, this one has no catch, so exceptions reach the caller.
      return DeviceEnrollHandler.getMDSInstance().getParentOUs(ouList);
    }
    
    private static SelectQuery getSQForUsers(Hashtable searchCriteria)
    {
        try{
          // A null result makes getSQForMPMUsers fail on its first use of the query and return
          // null as well.
          return DeviceEnrollHandler.getMDSInstance().getSQForUsers(searchCriteria);
        } catch(Exception e){
          out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return null;
    }
    
    public static void setConfiguredDevicesFilter(String domainName,String type,SelectQuery sq)  throws Exception
    {
        // "all" leaves the query unchanged. "configured" keeps domain accounts that appear in
        // getConfiguredUsers, and any other value uses the same names with the other operator. A
        // null type throws.
        if(type.equalsIgnoreCase("all"))
        {
            return;
        }
        ArrayList<String> configuredUsers=getConfiguredUsers(domainName);
        // The names are copied into an array because the Criteria value here is an array. The list
        // is read fresh on every call.
        String[] configuredUsersArr = new String[configuredUsers.size()];
        configuredUsers.toArray(configuredUsersArr);
        Criteria crit = new Criteria(Column.getColumn(getDomainUserTableName(domainName), "SAM_ACCOUNT_NAME"),configuredUsersArr,9);
        if(type.equalsIgnoreCase("configured"))
        {
             crit = new Criteria(Column.getColumn(getDomainUserTableName(domainName), "SAM_ACCOUNT_NAME"),configuredUsersArr,8);
        }
        sq.setCriteria(sq.getCriteria() != null ? sq.getCriteria().and(crit) : crit);
    }
    
    
   private static int populateUserDetails(JSONArray usersArray,DataSet dataSet,String domainName,HttpServletRequest request)
   {
       int userCount = 0;
       // Unless NOTIFY_SECONDARY is "true", each user's address list is cut down with
       // DeviceEnrollHandler.getFirstValidMailID.
       Boolean notifyAll = "true".equals(CommonUtil.getProductParamValue("NOTIFY_SECONDARY"));
       try
       {
           String usersType=request.getParameter("USERS_TYPE");
           ArrayList<String> configuredUsers=null;
           // Configured users are loaded only for USERS_TYPE "all". For the other types the status
           // follows the filter: "configured" marks every row configured and anything else marks
           // it not configured. A missing USERS_TYPE throws, so no rows are added.
           if(usersType.equalsIgnoreCase("all"))
           {
            configuredUsers=getConfiguredUsers(domainName);
           }
            while(dataSet.next())
            {
             JSONObject returnJSON = new JSONObject();
             String samAccName = (String)dataSet.getValue(1);
             returnJSON.put("OBJECT_GUID", (String)dataSet.getValue(3));
             returnJSON.put("USER_NAME",samAccName);
             // A null email becomes "-", which is then split and kept as the single value.
             String email=dataSet.getValue(2)==null ? "-" : (String) dataSet.getValue(2);
             String[] mailIds = email.split(",");
             if(  !notifyAll) {
                  email=DeviceEnrollHandler.getFirstValidMailID(mailIds);
                  mailIds = email.split(",");
             }
        
             // LinkedHashSet drops repeated addresses and keeps first-seen order, so "m1,m2,m1"
             // becomes "m1,m2".
             Set<String> emailSet = new  LinkedHashSet<String>();
             for(String s:mailIds) emailSet.add(s);
             email = "";
             for(String s:emailSet)  {
              if(!email.equals("")) {
                email = email + ",";
               }
              email = email + s;
            }
            returnJSON.put("E_MAIL",email);
            returnJSON.put("DOMAIN_NAME", domainName);
            String configStatus="ads.configuration.mdm.users.not_configured";
            // With a non-empty configured list, membership of the account name decides the status.
            if(configuredUsers !=null && configuredUsers.size()>0)
            {
                configStatus=configuredUsers.contains(samAccName) ? "ads.configuration.mdm.users.configured" :   configStatus;
            }
            else
            {
                configStatus=usersType.equalsIgnoreCase("configured") ? "ads.configuration.mdm.users.configured" : configStatus;
            }
            returnJSON.put("USER_CONFIG_STATUS",configStatus);
            try
            {
             // A non-null column 4 means a notification row was joined. Its status is copied as
             // stored and its time formatted.
             if(dataSet.getValue(4) != null) 
                {
                    returnJSON.put("STATUS",dataSet.getValue(5));
                    returnJSON.put("LAST_NOTIFIED",getTimeinCustomFormat(Long.valueOf(dataSet.getValue(4).toString()), request));
                }
             else
                {
                    returnJSON.put("STATUS","-");
                    returnJSON.put("LAST_NOTIFIED","-");
                }                 
            }
    
            catch(Exception e){
                // A failure while reading notification columns still lists the user, with "-" in
                // both fields.
                returnJSON.put("STATUS","-");
                returnJSON.put("LAST_NOTIFIED","-");
            }
               
           usersArray.put(returnJSON); 
           userCount++;
        
           }
        
       }
       catch(Exception e)
       {
           out.log(Level.INFO,"Exception occured while populating user details "+e.getMessage());
       }
       
       return userCount;
   }
   
    /**
     * Runs the same user query with IS_COUNT_QUERY set and takes column 1 of the last row as the
     * total. The query must yield a count in that column. Returns 0 when anything fails.
     */
    private static int getOuAndGroupsUsersCount(Hashtable searchProps, String type,String emailId,String startDate,String endDate,String usersType)
    {
        DataSet dataSet = null;
        Connection connection = null;
        RelationalAPI relAPI = RelationalAPI.getInstance();
        int result = 0;
        try {
        connection = relAPI.getConnection();
        String domainName = (String)searchProps.get("DOMAIN_NAME");
        String domainUserTable = getDomainUserTableName(domainName);
        searchProps.put("IS_COUNT_QUERY", true);
        SelectQuery sq=getSQForMPMUsers(searchProps,type,emailId,startDate,endDate,usersType);
        dataSet = relAPI.executeQuery(sq, connection);
        while (dataSet.next()) {
                // A non-numeric column 1 makes valueOf throw, and the result stays 0.
                result = Integer.valueOf(dataSet.getValue(1).toString()).intValue();
        }
    }
    catch(Exception e) {
        out.log(Level.INFO, "Exception occured at getOuandGroupUsersCount " + e.getLocalizedMessage());
    }
    finally {
        try {
            dataSet.close();
            connection.close();
        }
        catch(Exception e) {
            out.log(Level.INFO, "SQLException occured at getOuandGroupUsersCount " + e.getLocalizedMessage());
        }
    }
    return result;
}
   
   /**
    * Returns null on failure. getSearchParams then leaves that OU out of OU_LIST.
    */
   private static String getOuDN(String guid, String domainName) {
        try {
            return DeviceEnrollHandler.getMDSInstance().getOuDN(guid, domainName);
        } catch (Exception e){
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
            return null;
        }
     }
   
   /**
    * Turns request parameters into the search table used by both list pages. That covers the
    * domain (defaulting to the login's default domain), OU DNs and group keys from the
    * storeSelElem JSON, search text, sort column, a false ASCENDING flag, paging start and size,
    * and fixed select columns.
    */
   public static Hashtable<String, Object> getSearchParams(HttpServletRequest request) {
        Hashtable<String, Object> searchParams = new Hashtable();
        try
        {
            request.getSession();
            String domainName = request.getParameter("DOMAIN_NAME");
            if ((domainName == null) || (domainName
              .length() == 0)) {
              Credential cred = AuthUtil.getUserCredential();
              Long loginId = cred !=null ? cred.getLoginId().longValue() : 1;
              domainName = getDefaultDomainName(loginId);
            }
            // Hashtable rejects null values. If no default domain is found, this put throws and an
            // empty table is returned.
            searchParams.put("DOMAIN_NAME", domainName);
            String selectedElements = request.getParameter("storeSelElem");
            if ((selectedElements != null) && (!selectedElements.equals("")))
            {
              // storeSelElem holds "ou" and "group" objects whose keys are URL-encoded
              // identifiers. Only the keys are used, and the values are ignored.
              JSONObject storeSelElem = new JSONObject(selectedElements);

              JSONObject ouObj = storeSelElem.optJSONObject("ou");
              JSONObject grpObj = storeSelElem.optJSONObject("group");
              boolean wholeDomainSelected = false;
              if (ouObj != null)
              {
                Iterator ouIterator = ouObj.keys();
                ArrayList ouDNs = new ArrayList();
                while (ouIterator.hasNext()) {
                  // OU keys are decoded and resolved to DNs. Group keys below are only decoded.
                  String ouDN = getOuDN(URLDecoder.decode((String)ouIterator.next(), "UTF-8"), domainName);
                  if (ouDN != null) {
                    ouDNs.add(ouDN);
                  }
                }
                searchParams.put("OU_LIST", ouDNs);
                // If OUs were selected but none resolved to a DN, group filtering is skipped.
                // OU_LIST is still stored as an empty list.
                if ((ouObj.length() > 0) && (ouDNs.size() == 0)) {
                  wholeDomainSelected = true;
                }
              }
              if ((!wholeDomainSelected) && (grpObj != null))
              {
                Iterator grpIterator = grpObj.keys();
                ArrayList grpDNs = new ArrayList();
                while (grpIterator.hasNext()) {
                  String grpDN = (String)grpIterator.next();
                  if (grpDN != null) {
                    grpDNs.add(URLDecoder.decode(grpDN, "UTF-8"));
                  }
                }
                searchParams.put("GROUP_LIST", grpDNs);
              }
            }
            if (request.getParameter("SEARCH_STRING") != null) {
              searchParams.put("SEARCH_STRING", request.getParameter("SEARCH_STRING"));
            }
            if (request.getParameter("SORT_COLUMN") != null) {
              searchParams.put("SORT_COLUMN", request.getParameter("SORT_COLUMN"));
              }
            // ASCENDING is stored only when it is explicitly false. An absent value means
            // ascending.
            if ((request.getParameter("ASCENDING") != null) && (!Boolean.parseBoolean(request.getParameter("ASCENDING")))) {
              searchParams.put("ASCENDING", Boolean.valueOf(false));
            }
            // FROM_INDEX and RANGE are required. A missing or non-numeric value throws here, so
            // the paging and select-column keys are missing while earlier keys stay.
            searchParams.put("START_INDEX", Integer.valueOf(Integer.parseInt(request.getParameter("FROM_INDEX"))));
            searchParams.put("NUM_OF_OBJECTS", Integer.valueOf(Integer.parseInt(request.getParameter("RANGE"))));
            searchParams.put("SELECT_COLUMNS", new String[] { "E_MAIL", "OBJECT_GUID" });
            searchParams.put("DISTINCT_COLUMN", "SAM_ACCOUNT_NAME");
        }
        catch (Exception e){
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        } 
        return searchParams;
   }
   
   
   public static JSONArray getUserDetails(String[] userGuids,String domainName)
   {
       JSONArray usrArr = new JSONArray();
       try
       {
            Boolean notifyAll = "true".equals(CommonUtil.getProductParamValue("NOTIFY_SECONDARY"));
            String domainTableName = getDomainUserTableName(domainName);
            SelectQuery sq = new SelectQueryImpl(Table.getTable(domainTableName));
            sq.addSelectColumn(Column.getColumn(domainTableName, "*"));
            sq.setCriteria(new Criteria(Column.getColumn(domainTableName, "OBJECT_GUID"), userGuids,8));
            DataObject usersDO = CommonUtil.getPersistence().get(sq);
            Iterator usrIterator = usersDO.getRows(domainTableName);
            while(usrIterator.hasNext())
            {
                Row usrRow = (Row)usrIterator.next();
                String samAccountName = (String)usrRow.get("SAM_ACCOUNT_NAME");
                String email = (String)usrRow.get("E_MAIL");
                // Users with a null or empty E_MAIL are left out of the result entirely.
                if( email !=null && !email.equals(""))
                {
                   String[] emailArray=email.split(",");
                    // Duplicate addresses are removed while keeping first-seen order, as in
                    // populateUserDetails.
                    Set<String> emailSet = new  LinkedHashSet<String>();
                    for(String s:emailArray) {
                        emailSet.add(s);
                    }
                    email = "";
                    for(String s:emailSet) 
                     {
                      if(!email.equals("")) 
                      {
                        email = email + ",";
                      }
                      email = email + s;
                     }
                    JSONObject usrObj = new JSONObject();
                    usrObj.put("USER_NAME", samAccountName);
                    usrObj.put("OBJECT_GUID", (String)usrRow.get("OBJECT_GUID"));
                    usrObj.put("DOMAIN_NAME", domainName);
                    usrObj.put("E_MAIL", email);
                    
                     usrArr.put(usrObj);
                }
               
              
            }
       }
       catch(Exception e)
       {
        out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
       }
       
       return usrArr;
   }
   
   public static boolean isUserNotified(String loginName,String domainName,HttpServletRequest request)
   {
       boolean  userNotified=false;
       try
       {
          ADSResourceBundle rb=I18N.getInstance().getBundle(request);
            Criteria cri=new Criteria(new Column("ADSMPMNotifiedUsers", "USER_NAME"),loginName,0);
            cri=cri.and(new Criteria(new Column("ADSMPMNotifiedUsers", "DOMAIN_NAME"),domainName,0));
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMNotifiedUsers", cri);
            if(!dataObject.isEmpty()){
                Row row = dataObject.getFirstRow("ADSMPMNotifiedUsers");
                String status = (String) row.get("STATUS_MESSAGE");
                // Only the exact "ads.configuration.mdm.users.notified" status counts. otp_expired
                // and max_limit_reached give false, and a null status throws and is caught, also
                // giving false.
                if(status.equals("ads.configuration.mdm.users.notified"))
                { userNotified=true;
                    
                }
            }
         }
       
       catch(Exception e)
       {
         out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));  
       }
       
       
       return userNotified;
   }
   
   public static String getExternalMDMToken(String loginName,String domainName)
   {
      String  mdmUserToken=null;
       try
       {
            Criteria cri=new Criteria(new Column("ADSMPMNotifiedUsers", "USER_NAME"),loginName,0);
            cri=cri.and(new Criteria(new Column("ADSMPMNotifiedUsers", "DOMAIN_NAME"),domainName,0));
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMNotifiedUsers", cri);
            if(!dataObject.isEmpty()){
                 Row row = dataObject.getFirstRow("ADSMPMNotifiedUsers");
                 // Returns the first matching row's token, or null when the user has no
                 // notification row.
                 mdmUserToken = (String) row.get("EXTERNAL_USER_TOKEN");
        }
            
        }
       catch(Exception e)
       {
        out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));   
       }
       
       return mdmUserToken;
   }
   
   /**
    * Builds the user list sent to the external MDM server. Each GUID in MDM_USER_LIST gets a fresh
    * random UUID key, paired with its stored EXTERNAL_USER_TOKEN. GUID_USERKEY_MAP records GUID to
    * key so a reply keyed by these UUIDs can be traced back, as addExternalNotifiedUsers does.
    * Example: GUID g1 with token t1 gives {"USER_GUID": uuid, "USER_TOKEN": "t1"} and map entry g1
    * to uuid.
    */
   public static JSONObject getUserTokens(String[] userGuids,JSONObject mpmUserList)
   {
       try
       {
           JSONObject tokenMapping = new JSONObject();
           // Tokens are loaded for userGuids, but the loop walks MDM_USER_LIST. A GUID found only
           // in the latter gets an empty token.
           Criteria cri=new Criteria(Column.getColumn("ADSMPMNotifiedUsers", "OBJECT_GUID"),userGuids,8);
           DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMNotifiedUsers", cri);
           if(!dataObject.isEmpty()){
               Iterator it = dataObject.getRows("ADSMPMNotifiedUsers");
                while (it.hasNext())
                {
                      Row row = (Row) it.next();
                      String usrGuid = (String) row.get("OBJECT_GUID");
                      String extToken = (String)row.get("EXTERNAL_USER_TOKEN");
                      tokenMapping.put(usrGuid, extToken);
                }
            }
           // The cast requires MDM_USER_LIST to be a JSON array. A missing key throws and null is
           // returned.
           JSONArray mdmUserList = (JSONArray)mpmUserList.get("MDM_USER_LIST");
           JSONArray userList = new JSONArray();
           JSONObject guidUserKeyMapping = new JSONObject();
           for( int i=0;i<mdmUserList.length();i++)
           {
               String guid =  (String)mdmUserList.get(i);
               String token =  (String)tokenMapping.opt(guid);
               token = (token!=null)? token: "";
               // Keys are regenerated on every call, so a mapping is only valid with the list
               // built in the same call.
               String newUserKey = UUID.randomUUID().toString();
               guidUserKeyMapping.put(guid, newUserKey);
               JSONObject currentUser = new JSONObject();
               currentUser.put("USER_GUID",newUserKey);
               currentUser.put("USER_TOKEN",token);
               userList.put(currentUser);
           }
           JSONObject mpmList = new JSONObject();
           mpmList.put("MDM_USER_LIST", userList);
           mpmList.put("GUID_USERKEY_MAP", guidUserKeyMapping);
           
           return mpmList;
           
       }
       catch(Exception e)
       {
           out.log(Level.WARNING, Arrays.toString(e.getStackTrace())); 
       }
       
       return null;
   }
   
   
    public static boolean isEnrolledDevice(String installationID)
    {
        boolean isDeviceEnrolled = false;
        try
        {
            // True when at least one enrolled-device row carries this installation ID.
            Criteria cri = new Criteria(new Column("ADSMPMEnrolledDevices", "INSTALLATION_ID"), installationID, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMEnrolledDevices", cri);
            if (!dataObject.isEmpty())
            {
                isDeviceEnrolled = true;
            }
            out.log(Level.INFO,"Device enroll status - "+isDeviceEnrolled);
        }
        catch(Exception e) 
        {
            e.printStackTrace();
        }
        return isDeviceEnrolled;
    }
    
    /**
     * Applies one enrollment entry from the external server. USER_TOKEN is looked up among
     * notified users to find user and domain, and then the login ID. The device row for
     * INSTALLATION_ID is then updated with name and enrollment time, or created. Returns the login
     * ID, or null when no login matches.
     */
    public static Long addExternalEnrolledUsers(JSONObject userProps)
    {
        Long loginId=null;
        try
        {
            String deviceName = (String)userProps.get("DEVICE_NAME");
            String installationID = (String)userProps.get("INSTALLATION_ID");
            String userToken = (String)userProps.get("USER_TOKEN");
            Long enrolledTime = (Long) userProps.get("LAST_ENROLLED_TIME");
            Criteria cri = new Criteria(new Column("ADSMPMNotifiedUsers", "EXTERNAL_USER_TOKEN"), userToken, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMNotifiedUsers", cri);
            String userName=null;
            String domainName=null;
            if(!dataObject.isEmpty())
            {
                Row row = dataObject.getFirstRow("ADSMPMNotifiedUsers");
                 userName = (String) row.get("USER_NAME");
                 domainName = (String) row.get("DOMAIN_NAME");
            }
            // If no notified row has this token, userName and domainName stay null and the login
            // lookup runs with null values. Nothing is stored unless that lookup finds a row.
            cri=new Criteria(new Column("AaaLogin", "NAME"),userName,0);
            cri=cri.and(new Criteria(new Column("AaaLogin", "DOMAINNAME"),domainName,0));
            dataObject = CommonUtil.getPersistence().get("AaaLogin", cri);
            if(!dataObject.isEmpty())
            {
                Row row = dataObject.getFirstRow("AaaLogin");
                loginId = (Long) row.get("LOGIN_ID");
                Criteria devCrit=new Criteria(Column.getColumn("ADSMPMEnrolledDevices", "INSTALLATION_ID"),installationID,0);
                DataObject deviceDObj=CommonUtil.getPersistence().get("ADSMPMEnrolledDevices",devCrit);
                Iterator<?> it2 = deviceDObj.getRows("ADSMPMEnrolledDevices");
                // An existing device keeps its USER_ID. Only its name and enrollment time change.
                if (it2.hasNext())
                {
                    Row updateRow = deviceDObj.getFirstRow("ADSMPMEnrolledDevices");
                    updateRow.set("DEVICE_NAME",deviceName);
                    updateRow.set("INSTALLATION_ID",installationID);
                    updateRow.set("ENROLLED_TIME",enrolledTime);
                    deviceDObj.updateRow(updateRow);
                }
                else
                {
                    row=new Row("ADSMPMEnrolledDevices");
                    row.set("USER_ID", loginId);
                    row.set("DEVICE_NAME", deviceName);
                    row.set("INSTALLATION_ID", installationID);
                    // Placeholder values fill the push columns that only native enrollment
                    // supplies, so pushApps would send these for such a device.
                    row.set("PUSH_MAGIC","Dummy");
                    row.set("DEVICE_TOKEN","Dummy");
                    row.set("ENROLLED_TIME", enrolledTime);
                    deviceDObj.addRow(row);
                }
                // A single update call writes either the changed row or the added row.
                CommonUtil.getPersistence().update(deviceDObj);
                
            }
        }
        catch(Exception e)
        {
         out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));   
        }
       return loginId;
    }
    
    /**
     * Stores the install status reported for one device. The entry's USER_TOKEN value is used as
     * the installation ID. The device's ADSMPMDeviceVsApp row is updated or created with
     * STATUS_MESSAGE, the current sync time, and LAST_INSTALL_TIME as the modified time. Returns
     * the device ID, or null when no device matched.
     */
    public static Long addExternalInstallationStatus(JSONObject user)
    {
        Long deviceId=null;
        try
        {
            String installationID = (String)user.get("USER_TOKEN");
            Criteria cri=new Criteria(new Column("ADSMPMEnrolledDevices", "INSTALLATION_ID"),installationID,0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMEnrolledDevices", cri);
            if(!dataObject.isEmpty())
            {
                Row row = dataObject.getFirstRow("ADSMPMEnrolledDevices");
                deviceId = (Long) row.get("DEVICE_ID");
                
            }
            // If no device matched, deviceId is null and both the link lookup and any new row use
            // a null DEVICE_ID.
            cri=new Criteria(new Column("ADSMPMDeviceVsApp", "DEVICE_ID"),deviceId,0);
            dataObject = CommonUtil.getPersistence().get("ADSMPMDeviceVsApp", cri);   
            Row row = new Row("ADSMPMDeviceVsApp");
            row.set("STATUS",(String)user.get("STATUS_MESSAGE"));
            row.set("DEVICE_ID", deviceId);
            row.set("LAST_SYNCED_TIME", System.currentTimeMillis());
            row.set("LAST_MODIFIED_TIME", (Long) user.get("LAST_INSTALL_TIME"));
            if(!dataObject.isEmpty())
            {
               Row r =dataObject.getFirstRow("ADSMPMDeviceVsApp");
               row.set("APP_ID",r.get("APP_ID"));
               dataObject.updateRow(row);
            }
            else
            {
               // New link rows get APP_ID 1, the same app ID the pushes in this class queue.
               row.set("APP_ID",1L);
               dataObject.addRow(row);
            }
            CommonUtil.getPersistence().update(dataObject);   
            
        }
        catch(Exception e)
        {
         out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));   
        }
        return deviceId;
    }
    
    public static void updateProfileCount(Long usedProfileCount,Long maxProfileCount)
    {
        try
        {
            DataObject dataObject =CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria)null);
            // Only the first properties row is written. With no row, the counts are dropped.
            if(!dataObject.isEmpty())
            {
                Row row = dataObject.getFirstRow("ADSMPMProperties");
                row.set("PROFILES_INSTALLED", usedProfileCount);
                row.set("MAX_PROFILE_COUNT", maxProfileCount);
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);
                
            }
        }
        catch(Exception e)
        {
         out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));   
        }
    }
    
    public static JSONObject getProfilesCount(){
        JSONObject profileCountDetails = new JSONObject();
        try{
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria)null);
            if(!dataObject.isEmpty()){
                Row row = dataObject.getFirstRow("ADSMPMProperties");
                Long usedProfileCount = (Long) row.get("PROFILES_INSTALLED");
                // Defaults apply when the columns are null: 0 installed and a maximum of 10. With
                // no properties row the returned object is empty.
                usedProfileCount = usedProfileCount != null ? usedProfileCount : 0;
                Long maxProfileCount = (Long) row.get("MAX_PROFILE_COUNT");
                maxProfileCount = maxProfileCount != null ? maxProfileCount : 10;
                profileCountDetails.put("PROFILES_INSTALLED", usedProfileCount);
                profileCountDetails.put("MAX_PROFILE_COUNT", maxProfileCount);
            }
        }
        catch(Exception e){
          out.log(Level.WARNING, Arrays.toString(e.getStackTrace())); 
        }
        return profileCountDetails;
    }
  
   public static  String getInstallationIDs(String[] deviceIDs)
   {
       String installationIds = null;
       try
       {
           StringBuilder sb = new StringBuilder();
           // Comma-joins the installation IDs of the given devices, with a trailing comma: two
           // devices give "idA,idB,". Order follows the persistence rows, not the input. No match
           // gives "", and a failure gives null.
           Criteria cri=new Criteria(new Column("ADSMPMEnrolledDevices", "DEVICE_ID"), deviceIDs, 8);
           DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMEnrolledDevices", cri);
           if(!dataObject.isEmpty())
           {
               Iterator it = dataObject.getRows("ADSMPMEnrolledDevices");
               while(it.hasNext())
               {
                    Row row = (Row) it.next();
                    String instID = (String) row.get("INSTALLATION_ID");
                    sb.append(instID);
                    sb.append(",");
               }
           }
            // Unlike getRestrictedDevices, an empty match still yields "" rather than null.
            installationIds = sb.toString();
        }
       catch(Exception e)
       {
        out.log(Level.WARNING, Arrays.toString(e.getStackTrace())); 
       }
       return installationIds;
   }
   
   public static String[] getDeviceIds(String[] userNames,String domainName)
   {
        String[] deviceIds=new String[]{};
       try
       {
              
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
            sq.addSelectColumn(Column.getColumn("ADSMPMEnrolledDevices", "*"));
            Criteria crit=new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0);
            // A null userNames selects every enrolled device of the domain, which is how
            // getConfiguredDevices gets all IDs.
            if(userNames !=null)
            {
                crit=crit.and(new Criteria(Column.getColumn("AaaLogin", "NAME"), userNames, 8));
            }
            sq.setCriteria(crit);
            sq.addJoin(new Join("AaaLogin", "ADSMPMEnrolledDevices", new String[] { "LOGIN_ID" }, new String[] { "USER_ID" }, 2));
            DataObject linkObj = CommonUtil.getPersistence().get(sq);
            Iterator it = linkObj.getRows("ADSMPMEnrolledDevices");
            ArrayList<String> arrList=new ArrayList<String>();
            while(it.hasNext())
            arrList.add(((Long)(((Row) it.next()).get("DEVICE_ID"))).toString());
            deviceIds=new String[arrList.size()];
            arrList.toArray(deviceIds);
           
       }
       catch (Exception e)
       {
           out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
       }
       
       return deviceIds;
   }
   
    public static void addNotificationAudit(JSONObject notifRes,String mdmUserToken)
   {
       try
       {
           // Both "status" and "reason" must be present, since get throws on a missing key and
           // nothing is stored.
           String status = (String) notifRes.get("status");
           String reason=(String) notifRes.get("reason");

           // The reason replaces STATUS_MESSAGE on the first notified user with this external
           // token.
           Criteria cri=new Criteria(new Column("ADSMPMNotifiedUsers", "EXTERNAL_USER_TOKEN"),mdmUserToken,0);
           DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMNotifiedUsers", cri);   
           if(!dataObject.isEmpty())
           {
              Row row = dataObject.getFirstRow("ADSMPMNotifiedUsers");
              row.set("STATUS_MESSAGE",reason);
              dataObject.updateRow(row);
              CommonUtil.getPersistence().update(dataObject);
           }
       }
       catch(Exception e)
        {
          out.log(Level.WARNING,Arrays.toString(e.getStackTrace()));   
        }
   }
   
   
   /**
    * Applies an external MDM status reply in a fixed order. Disenrolled devices are removed,
    * enrolled devices upserted, install statuses stored and profile counts updated, and the
    * restricted-device list is cleared when DISENROLLMENT_STATUS is true. Each section is
    * optional. The method locks DeviceHandler.class, the same lock that guards
    * isStatusUpdateThreadRunning, so replies are applied one at a time. An exception stops the
    * remaining sections.
    */
   public synchronized static void handleStatusResponse(JSONObject mpmServerResponse)
   {
       
      try
      {
          JSONArray disnerolledUsers = (JSONArray) mpmServerResponse.opt("DISENROLLED_USERS");
          if(disnerolledUsers!=null)
          {
          String[] disenrollIds = new String[disnerolledUsers.length()];
          for(int i = 0; i<disnerolledUsers.length();i++)
          {
              String installationId = (String) disnerolledUsers.get(i);
              // Removal runs before enrollment, so a device listed in both sections ends up
              // enrolled again.
              removeDeviceFromDB(new JSONObject(),installationId);
              disenrollIds[i] = installationId;
          }    
          }
          // A missing ORG_ENROLLMENT_STATUS array skips enrollment.
          JSONObject enrollmentStatus = (JSONObject) mpmServerResponse.opt("ENROLLMENT_STATUS");
          if(enrollmentStatus !=null)
          {
              JSONArray orgEnrollmentStatus = (JSONArray) enrollmentStatus.opt("ORG_ENROLLMENT_STATUS");
              Long[] addedUsers = new Long[1];
           if(orgEnrollmentStatus !=null)
           {           
            addedUsers = new Long[orgEnrollmentStatus.length()];
            for(int i=0;i<orgEnrollmentStatus.length();i++)
            {
                JSONObject user = orgEnrollmentStatus.getJSONObject(i);
                Long loginId = addExternalEnrolledUsers(user);
                addedUsers[i]= loginId;
            }
           }
          }
           // Each entry is stored separately. A failing entry is logged inside
           // addExternalInstallationStatus and the loop goes on.
           JSONObject installationStatus = (JSONObject) mpmServerResponse.opt("INSTALLATION_STATUS");
           if(installationStatus !=null)
           {
            JSONArray orgInstallationStatus = (JSONArray) installationStatus.opt("ORG_INSTALLATION_STATUS");
            if(orgInstallationStatus!=null)
            {
                for(int i=0;i<orgInstallationStatus.length();i++)
                {
                  JSONObject user = orgInstallationStatus.getJSONObject(i);
                  addExternalInstallationStatus(user);
                }
            }          
           }
           JSONObject orgProfileCount = (JSONObject) mpmServerResponse.opt("ORG_PROFILE_COUNT");
           if(orgProfileCount != null)
           {
            // Counts are read through toString, so they may arrive as numbers or strings. A
            // missing key throws and skips the restricted-device clear below.
            Long usedProfileCount =Long.parseLong(orgProfileCount.opt("USED_PROFILE_COUNT").toString());
            Long maxProfileCount = Long.parseLong(orgProfileCount.opt("MAX_PROFILE_COUNT").toString());
            updateProfileCount(usedProfileCount, maxProfileCount);
           }
           
           Boolean disenrollmentStatus = (Boolean) mpmServerResponse.opt("DISENROLLMENT_STATUS");
           if(disenrollmentStatus !=null && disenrollmentStatus)
           {
            // Deletes every restricted-device row. The next device page load then sees no
            // disenrollment need.
            DeleteQuery deleteQuery = new DeleteQueryImpl("ADSMPMRestrictedDevices");
            CommonUtil.getPersistenceLite().delete(deleteQuery);
           }
      }
      catch(Exception e)
      {
       e.printStackTrace();
      }
   }
   
   public static String getRestrictedDevices()
   {
        String installationIds = null;
       try
       {
           StringBuilder sb = new StringBuilder();
        
           DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMRestrictedDevices", (Criteria)null);
           // Comma-joined installation IDs with a trailing comma. Returns null, not "", when the
           // table is empty or reading fails.
           if(!dataObject.isEmpty())
           {
               Iterator it = dataObject.getRows("ADSMPMRestrictedDevices");
               while(it.hasNext())
               {
                    Row row = (Row) it.next();
                    String instID = (String) row.get("INSTALLATION_ID");
                    sb.append(instID);
                    sb.append(",");
               }
            installationIds = sb.toString();
           }
        }
       catch(Exception e)
       {
        out.log(Level.WARNING, Arrays.toString(e.getStackTrace())); 
       }
       return installationIds;
   }

    public void startStatusThread(String installationIds )
    {
        try{
            // Test-and-set under the class lock, so at most one sync thread is started. The caller
            // returns without waiting for it.
            synchronized(DeviceHandler.class){
                if(isStatusUpdateThreadRunning)
                {
                    return;
                }
                isStatusUpdateThreadRunning=true;
            }
            ExternalMDMStatusThread thread = new ExternalMDMStatusThread(installationIds);
            Thread t = new Thread(thread);
            t.start();
        }catch(Exception e){
            // If creating or starting the thread throws, the flag is cleared so a later page load
            // can start a sync.
            synchronized(DeviceHandler.class){
                isStatusUpdateThreadRunning=false;
            }
            e.printStackTrace();
        }
    }
   
     /**
      * Runnable that syncs the given comma-separated installation IDs through PushManager. It is
      * an inner class, so it is created from a DeviceHandler instance.
      */
     public class ExternalMDMStatusThread implements  Runnable {

       private String selectedInstallationIds;
    
       public ExternalMDMStatusThread(String installationIds ) 
       {
         this.selectedInstallationIds = installationIds;
       }
    
       @Override
       public void run()
       {
            try {
                synchronized(DeviceHandler.class){
                    out.log(Level.INFO,"ExternalStatusUpdateThread - started");
                    isStatusUpdateThreadRunning=true;
                }
                // The whole remaining set is sent in one call on this background thread.
                PushManager.updateExternalInstallationStatus(selectedInstallationIds);
            }
            catch(Exception e){
                e.printStackTrace();
            } finally {
               // Cleared whether the sync succeeded or threw, so a later unfiltered page load can
               // start a new sync.
               synchronized(DeviceHandler.class){
                   isStatusUpdateThreadRunning=false;
                   out.log(Level.INFO,"ExternalStatusUpdateThread - finished executing");
               }
            }
        }
    }
}
