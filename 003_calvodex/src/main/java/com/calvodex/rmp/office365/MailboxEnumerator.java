/*
 * Compares the mailboxes one account reports against those stored for it, inserting new rows,
 * updating changed ones and then flagging the ones not seen. run() loads the stored mailboxes of
 * both types into lookup maps, then calls a native enumerator, online or on-premises by exchange
 * type, with this object. The updateMailboxes overloads record each reported mailbox and remove it
 * from the stored-mailbox maps. After a successful native call, the pending new rows are
 * persisted, and updateLicenseDetails licenses the new mailboxes and passes on whatever is left in
 * those maps as deleted. In a PPM run, stored mailboxes are keyed by primary SMTP address and
 * matched against the reported upn instead of by GUID.
 */
package com.calvodex.rmp.office365;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.jni.ExchangeManagedNative;
import com.calvodex.rmp.jni.ExchangeUnmanagedNative;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.server.ServerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailboxEnumerator implements Runnable{
	O365Account o365Account = null;
	Long o365AccountId = null;
	JSONObject tenantParams= null;
	/**
	 * Collects new mailbox rows; it is replaced after each 5000-row flush, and the last partial
	 * batch is added after the native call succeeds.
	 */
	DataObject newDobj = null;
	DataObject updateDobj = null;
	/**
	 * Per GUID, a one-entry map from primary SMTP address to display name, used to tell whether a
	 * stored mailbox changed; filled only outside PPM.
	 */
	HashMap<String, HashMap<String, String>> guidVsPropsMap = null;
	HashMap<String, HashMap<String, String>> archiveGuidVsPropsMap = null;
	JSONArray liveMailboxes = null;
	/**
	 * IDs of the rows inserted in this run; only these are licensed when updateLicense is false.
	 */
	JSONArray newlyDiscoveredMailboxes = null;
	/**
	 * Stays null on success; it is set when the internet is missing or on a native connection
	 * error, and MailboxDiscovery reads it.
	 */
	JSONObject connectionStatus = null;
	boolean updateLicense;
	boolean isCompleted;
	int exchangeType;
	boolean isPpm;
	
	/**
	 * Stored primary SMTP addresses, filled only in PPM runs; a reported upn found here is updated
	 * rather than inserted.
	 */
	List<String> upnsList = null;
	List<String> archiveUpnsList = null;
	/**
	 * Stored mailbox IDs keyed by GUID, or by primary SMTP address in PPM. Each reported mailbox
	 * is removed, so entries left at the end were not reported and are passed on as deleted.
	 */
	Map<String, Long> mailboxesInDb;
	Map<String, Long> archiveMailboxesInDb;
	
	/**
	 * Counts inserted rows across both mailbox types to time the 5000-row flushes.
	 */
	int mailboxesCount = 0;
	
	/**
	 * Defaults isPpm to false.
	 */
	public MailboxEnumerator(O365Account o365Account, Long o365AccountId, JSONObject tenantParams, boolean updateLicense, int exchangeType) {
		this(o365Account, o365AccountId, tenantParams, updateLicense, exchangeType, false);
	}
	
	public MailboxEnumerator(O365Account o365Account, Long o365AccountId, JSONObject tenantParams, boolean updateLicense, int exchangeType, boolean isPpm){
		LogWriter.office365.info("API called: MailboxEnumerator.MailboxEnumerator(O365Account o365Account,,"+o365AccountId+", JSONObject tenantParams)");
		this.o365Account = o365Account;
		this.o365AccountId = o365AccountId;
		this.tenantParams = tenantParams;
		newDobj = new WritableDataObject();
		updateDobj = null;
		liveMailboxes = new JSONArray();
		newlyDiscoveredMailboxes = new JSONArray();
		this.updateLicense = updateLicense;
		this.exchangeType = exchangeType;
		this.isPpm = isPpm;

		mailboxesInDb = new HashMap<>();
		archiveMailboxesInDb = new HashMap<>();
		upnsList = new ArrayList<>();
		archiveUpnsList = new ArrayList<>();
		guidVsPropsMap = new HashMap<>();
		archiveGuidVsPropsMap = new HashMap<>();
		
		LogWriter.office365.info("MailboxEnumerator Object Created for accountId ["+o365AccountId+"]");
	}
	
	@Override
	public void run() {
		LogWriter.office365.info("API called: MailboxEnumerator.run() for accountId ["+o365AccountId+"]");
		try {
			// Work proceeds only when lockCheck returns true; the finally block releases the
			// account lock only if this thread holds it.
			boolean lockCheck = o365Account.lockCheck();
			if(lockCheck) {
				LogWriter.office365.severe("MailboxEnumerator with accountId id : ["+o365AccountId+"] started Running");
				// Both stored sets must be loaded before enumeration, because reported mailboxes
				// are matched against them and removed from them.
				getMailboxesList(O365Constants.MailboxType.NORMAL);
				getMailboxesList(O365Constants.MailboxType.ARCHIVE);
				
				// Type 1 enumerates the online service and type 2 an on-premises server, whose
				// details are reloaded when the passed parameters lack SERVER_NAME.
				if(exchangeType == 1){
					startEnumeration();
				}
				else if(exchangeType == 2){
					if(!tenantParams.has("SERVER_NAME")) {
						tenantParams = TenantConfigurationServer.getAccountDetails(o365AccountId, 2, true);
					}
					startExchangeEnumeration();
				}
			}
		} catch (Exception e) {
			// This catch block is the only place isCompleted is set.
			isCompleted = true;
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		finally {
			if(o365Account.lock.isHeldByCurrentThread()) {
				o365Account.lockRelease(); 
			}
			LogWriter.office365.info("Mailbox Enumeration of "+o365AccountId+" has finished running and unlocked");
		}
	}
	
	public void startEnumeration(){
		String userName = null;
		String password = null;
		int azureEnvironment = 0;
		try {
			// Credentials come from the passed parameters when they carry O365_ACCOUNT; otherwise
			// they come from the stored account row.
			if(tenantParams.has("O365_ACCOUNT")){
				userName = tenantParams.getString("ACCOUNT_NAME");
				password = tenantParams.getString("PASSWORD");
				azureEnvironment = tenantParams.getInt("AZURE_ENVIRONMENT");
			}
			else{
				DataObject dObj = TenantConfigurationServer.getO365AccountDo(o365AccountId);
				Row row = dObj.getFirstRow("RMPO365AccountConfiguration");
				userName = row.get("ACCOUNT_NAME").toString();
				password = row.get("PASSWORD").toString();
				azureEnvironment = (Integer)row.get("AZURE_ENVIRONMENT");
			}
			
			if(!ServerManager.isInternetConnected()){
				connectionStatus = new JSONObject().put("envErrorMsg", "rmp.o365.configuration.no_internet");
			}
			else{
				// This enumerator is handed to the native call; only when the call reports success
				// are the pending rows in newDobj added and licensing run.
				boolean isSuccessful = ExchangeManagedNative.getMailboxes(O365Constants.getPSEndPoint(azureEnvironment), userName, password, O365Constants.AuthenticationMechanism.Basic.ordinal(), this);
				if(isSuccessful){
					CommonUtil.getPersistence().add(newDobj);
					updateLicenseDetails();
				}
			}
		} 
		catch (NativeException ex){
			LogWriter.office365.severe("Exception in refreshing mailbox details : "+ LogWriter.getStackTrace(ex));
			try {
				// The user-facing message from the native error becomes connectionStatus.
				connectionStatus = new JSONObject().put("statusMsg", ex.getUserFriendlyErrorMsg());
			}
			catch (JSONException e) {
				LogWriter.office365.info(LogWriter.getStackTrace(e));
			}
		} 
		catch (Exception ex) {
			LogWriter.office365.severe("Exception in refreshing mailbox details : "+ LogWriter.getStackTrace(ex));
		}
	}

	public void startExchangeEnumeration(){
		try {
			String serverName = tenantParams.getString("SERVER_NAME");
			String username = tenantParams.getString("USERNAME");
			String password = tenantParams.getString("PASSWORD");

			boolean updateInDB = false;
			// Server type 2 uses the unmanaged interface and counts as success once that call
			// returns; other types go through remote PowerShell.
			if(tenantParams.getInt("SERVER_TYPE") == 2){
				Properties serverProps = new Properties();
				serverProps.put("SERVER_NAME", serverName);
				serverProps.put("USERNAME", username);
				serverProps.put("PASSWORD", password);

				ExchangeUnmanagedNative.getMailEnabledUsers(serverProps, this);
				updateInDB = true;
			}
			else{
				String protocol;
				int authenticationMechanism;

				if(tenantParams.getBoolean("USE_SSL")){
					protocol = "https://";
					authenticationMechanism = O365Constants.AuthenticationMechanism.Basic.ordinal();
				}
				else{
					protocol = "http://";
					authenticationMechanism = O365Constants.AuthenticationMechanism.Kerberos.ordinal();
				}
				String connectionUri = protocol + serverName + "/PowerShell/";
				updateInDB = ExchangeManagedNative.getMailboxes(connectionUri, username, password, authenticationMechanism, this);
			}

			// Finishes the same way as startEnumeration: first the pending rows, then licensing.
			if(updateInDB) {
				CommonUtil.getPersistence().add(newDobj);
				updateLicenseDetails();
			}

		}
		catch (NativeException ex){
			LogWriter.office365.severe("Exception in refreshing mailbox details : "+ LogWriter.getStackTrace(ex));
			try {
				connectionStatus = new JSONObject().put("statusMsg", ex.getUserFriendlyErrorMsg());
			}
			catch (JSONException e) {
				LogWriter.office365.info(LogWriter.getStackTrace(e));
			}
		}
		catch(Exception e){
			LogWriter.office365.info(LogWriter.getStackTrace(e));
		}
	}

	
	public void updateLicenseDetails(){
		LogWriter.office365.info("API called MailboxEnumerator::updateLicenseDetails()");
		try{
			// call to update license details
			JSONObject licenseDetails = MailboxManagerServer.getLicenseDetails(TenantConfigurationServer.getAccountsDetails());

			JSONArray tenantVsLinceseDetails = licenseDetails.getJSONArray("TENANT_VS_LICENSEDETAILS");
			JSONObject tenantVsLicenseInfo = new JSONObject();

			// Stops at the entry whose account ID matches this account.
			for(int i=0; i<tenantVsLinceseDetails.length(); i++){
				tenantVsLicenseInfo = tenantVsLinceseDetails.getJSONObject(i);
				Long tenantId = tenantVsLicenseInfo.getLong("O365_ACCOUNT_ID");

				if(o365AccountId.equals(tenantId))
					break;
			}

			// This account's totals overwrite the totals in the details passed on.
			licenseDetails.put("TOTAL_MAILBOXES", tenantVsLicenseInfo.get("TOTAL_MAILBOXES"));
			licenseDetails.put("TENANT_VS_LICENSE_COUNT", tenantVsLicenseInfo.get("LICENSED_MAILBOXES"));

			// With updateLicense the whole account's mailboxes are reprocessed; otherwise only the
			// newly inserted IDs are licensed, matched by MAILBOX_ID.
			if(updateLicense)
				MailboxManagerServer.manageAllMailboxes(o365AccountId, licenseDetails, false);
			
			else{
				if(newlyDiscoveredMailboxes.length()>0)
					MailboxManagerServer.manageMailboxLicense(o365AccountId, newlyDiscoveredMailboxes, true, licenseDetails.put("CRITERIA_FIELD", "MAILBOX_ID"), false, false);
				
				// After licensing, the IDs still in the stored maps were not reported in this run
				// and are passed on as deleted.
				MailboxManagerServer.updateDeletedFlag(o365AccountId);
				MailboxManagerServer.updateDeletedMailboxStatus(o365AccountId, mailboxesInDb.values());
				MailboxManagerServer.updateDeletedMailboxStatus(o365AccountId, archiveMailboxesInDb.values());
			}
		}
		catch(Exception ex){
			LogWriter.office365.info("Exception in updateLicenseDetails() : "+ ex.toString());
			return;
		}
	}
	
	/**
	 * Counts proxy addresses that start with the case-sensitive prefix "SMTP:", which marks the
	 * primary address; lowercase "smtp:" entries are ignored. Exactly one must exist, and its text
	 * after the prefix is appended to primarySMTPAddress. For ["SMTP:alias", "smtp:other"] it
	 * appends "alias" and returns true; with two "SMTP:" entries it returns false.
	 */
	private boolean validateProxyAddressesList(ArrayList proxyAddressesList, StringBuilder primarySMTPAddress){
		
		try{
			int count = 0;
			for(Object proxyAddress : proxyAddressesList){
				
				if(proxyAddress.toString().startsWith("SMTP:")){
					if(++count > 1){
						LogWriter.office365.info("User has more than one Primary SMTP addresses. Invalidating the user mailbox !!");
						return false;
					}
				
					primarySMTPAddress.append(proxyAddress.toString().substring(5));
				}
			}
			
			if(count == 0){
				LogWriter.office365.info("No Primary SMTP address configured. Invalidating the mailbox !!");
				return false;
			}
			
		} catch(Exception ex){
			LogWriter.office365.info("Exception in validateProxyAddressesList : "+LogWriter.getStackTrace(ex));
		}
		return true;
	}
	
	/*
	 * Method to update Mailbox properties. 
	 */
	
	public void updateMailboxes(String guid, String displayName, ArrayList proxyAddressesList, int mailboxType){
		
		try {
			
			// A mailbox without exactly one primary SMTP address is dropped. The GUID is also
			// lowercased, so "{AB-12}" becomes "ab-12", the same form this path stores.
			StringBuilder primarySmtpAddress = new StringBuilder();
			if(validateProxyAddressesList(proxyAddressesList, primarySmtpAddress)){
				guid = guid.substring(1,(guid.length()-1)).toLowerCase(); //Strip the surrounding braces from the GUID string
				// Passes null as upn, so this path always matches on GUID.
				updateMailboxes(guid, displayName, primarySmtpAddress.toString(), mailboxType, null);
			}
			
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in updating mailbox details : "+ LogWriter.getStackTrace(ex));
		}
	}
	
	public void updateMailboxes(String guid, String displayName, String primarySMTPAddress, int mailboxType, String upn){
		try{
			String keyToBeUsed;
			if(!isPpm) {
				// Outside PPM, a known GUID is updated only when its address or display name
				// differs from the stored pair. A new GUID is inserted, and an unchanged one needs
				// no write.
				HashMap<String, HashMap<String, String>> mapToCheck = mailboxType == O365Constants.MailboxType.NORMAL.ordinal() ?
						guidVsPropsMap: archiveGuidVsPropsMap;
				HashMap<String, String> hashMap = new HashMap<String , String>();
				hashMap.put(primarySMTPAddress, displayName);
				boolean exists = mapToCheck.containsKey(guid);
				if(exists && !mapToCheck.get(guid).equals(hashMap)) {
					updateMailboxes(guid, primarySMTPAddress, displayName, mailboxType, true, upn);
				}
				else if(!exists) {
					updateMailboxes(guid, primarySMTPAddress, displayName, mailboxType, false, upn);
				}
				keyToBeUsed = guid;
			} else {
				// In PPM the mailbox is updated when its upn matches a stored primary address and
				// inserted otherwise, with no check for changes.
				List<String> listToCheck = mailboxType == O365Constants.MailboxType.NORMAL.ordinal() ?
						upnsList: archiveUpnsList;
				updateMailboxes(guid, primarySMTPAddress, displayName, mailboxType, listToCheck.contains(upn), upn);
				keyToBeUsed = upn;
			}
			Map<String, Long> mailboxesInDbToUpdate = (mailboxType == O365Constants.MailboxType.NORMAL.ordinal() ?
					mailboxesInDb : archiveMailboxesInDb);
			// Removal marks the mailbox as seen, so it is not flagged as deleted later; this
			// happens even when nothing was written.
			mailboxesInDbToUpdate.remove(keyToBeUsed);
		}
		catch(Exception ex){
			LogWriter.office365.severe("Exception in updating mailbox details : "+ LogWriter.getStackTrace(ex));
		}
	}
	
	/**
	 * The argument order differs from the public overload: the address comes before the display
	 * name.
	 */
	private void updateMailboxes(String guid, String primarySMTPAddress, String displayName, int mailboxType, boolean isUpdate, String upn){
		try{
			String criteriaField, criteriaVal;
			// A PPM call with a upn finds the row by PRIMARY_SMTP_ADDRESS; otherwise the row is
			// found by GUID.
			if(isPpm && upn!=null){
				criteriaField = "PRIMARY_SMTP_ADDRESS";
				criteriaVal = upn;
			}
			else{
				criteriaField = "GUID";
				criteriaVal = guid;
			}
			if(isUpdate){
				updateDobj = getMailboxDO(criteriaField, criteriaVal, mailboxType);
				Row updateRow = updateDobj.getFirstRow("RMPO365Mailboxes");
				updateRow.set("DISPLAY_NAME", displayName);
				updateRow.set("PRIMARY_SMTP_ADDRESS", primarySMTPAddress);
				// In PPM the reported GUID is written onto the stored row; outside PPM the row was
				// found by that GUID, so it is left as is.
				if(isPpm) {
					updateRow.set("GUID", guid);
				}
				// A mailbox that reappears loses any earlier deleted flag.
				updateRow.set("IS_DELETED", false);
				updateDobj.updateRow(updateRow);
				CommonUtil.getPersistence().update(updateDobj);
			}
			else{
				Row addRow = new Row("RMPO365Mailboxes");
				// Fills the row's generated values, including MAILBOX_ID, which is read back below
				// for licensing.
				DataAccess.generateValues(addRow);
				addRow.set("O365_ACCOUNT_ID", o365AccountId);
				addRow.set("DISPLAY_NAME", displayName);
				addRow.set("PRIMARY_SMTP_ADDRESS", primarySMTPAddress);
				addRow.set("IS_DELETED", false);
				addRow.set("MAILBOX_TYPE", mailboxType);
				addRow.set("GUID", guid);
				
				newDobj.addRow(addRow);
				mailboxesCount++;
				// Every 5000th insert flushes the batch. For 12000 inserts, rows go out at 5000
				// and 10000, and the remaining 2000 are added by the enumeration method after the
				// native call.
				if(mailboxesCount % 5000 == 0) {
					CommonUtil.getPersistence().add(newDobj);
					newDobj = new WritableDataObject();
				}
				newlyDiscoveredMailboxes.put(((Long)addRow.get("MAILBOX_ID")).longValue());
			}
		}
		catch (Exception ex) {
			LogWriter.office365.severe("Exception in updating mailbox details : "+ LogWriter.getStackTrace(ex));
		}
	}

	private void getMailboxesList(O365Constants.MailboxType mailboxType) throws Exception{
		// These locals shadow the fields, so one body fills either the normal set or the archive
		// set.
		List<String> upnsList;
		HashMap<String, HashMap<String, String>> guidVsPropsMap;
		Map<String, Long> mailboxesInDb;
		if(mailboxType == O365Constants.MailboxType.NORMAL) {
			upnsList = this.upnsList;
			guidVsPropsMap = this.guidVsPropsMap;
			mailboxesInDb = this.mailboxesInDb;
		}
		else {
			 upnsList = archiveUpnsList;
			guidVsPropsMap = archiveGuidVsPropsMap;
			mailboxesInDb = archiveMailboxesInDb;
		}
		try{
			SelectQuery o365AccountQuery = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
			o365AccountQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "*"));

			Criteria accountNameCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes","O365_ACCOUNT_ID"), o365AccountId, 0);
			accountNameCriteria = accountNameCriteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes","MAILBOX_TYPE"), mailboxType.ordinal(), 0));
			o365AccountQuery.setCriteria(accountNameCriteria);

			DataObject dObj = CommonUtil.getPersistence().get(o365AccountQuery);
			if(!dObj.isEmpty()){
				Iterator itr = dObj.getRows("RMPO365Mailboxes");
				while(itr.hasNext()){
					Row mbxRow = (Row)itr.next();
					// PPM keys the maps by primary SMTP address; otherwise they are keyed by GUID,
					// and rows with no GUID are skipped.
					if(isPpm) {
						String primarySMTPAddress = mbxRow.get("PRIMARY_SMTP_ADDRESS").toString();
						upnsList.add(primarySMTPAddress);
						mailboxesInDb.put(primarySMTPAddress, (Long)mbxRow.get("MAILBOX_ID"));
					}
					else {
						Object guid = mbxRow.get("GUID");
						if(guid != null) {
							HashMap<String, String> propsMap = new HashMap<String, String>();
							propsMap.put(mbxRow.get("PRIMARY_SMTP_ADDRESS").toString(),
									mbxRow.get("DISPLAY_NAME").toString());
							guidVsPropsMap.put(guid.toString(), propsMap);
							mailboxesInDb.put(guid.toString(), (Long) mbxRow.get("MAILBOX_ID"));
						}
					}
				}
			}
		}
		catch(Exception ex){
			LogWriter.office365.severe("Exception in getMailboxesList : "+ LogWriter.getStackTrace(ex));
			// Rethrown so that run() stops before enumerating against partly loaded maps.
			throw ex;
		}
	}
	
	/**
	 * Returns the rows of this account and mailbox type whose criteriaField equals criteriaVal;
	 * the caller uses the first row.
	 */
	public DataObject getMailboxDO(String criteriaField, String criteriaVal, int mailboxType) throws Exception{
		try{
			SelectQuery o365AccountQuery = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
			o365AccountQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "*"));
			Criteria accountNameCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes","O365_ACCOUNT_ID"), o365AccountId, 0);
			Criteria upnCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes",criteriaField), criteriaVal, 0);
			Criteria mailboxTypeCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes","MAILBOX_TYPE"), mailboxType, 0);
			
			o365AccountQuery.setCriteria(accountNameCriteria.and(upnCriteria.and(mailboxTypeCriteria)));
			
			return CommonUtil.getPersistence().get(o365AccountQuery);
		}
		catch(Exception ex){
			LogWriter.office365.severe("Exception in getting o365 acccountDo : "+ LogWriter.getStackTrace(ex));
			// Rethrows with only the message, so the original stack trace exists only in this log
			// entry.
			throw new Exception(ex.getMessage());
		}
	}
	

}
