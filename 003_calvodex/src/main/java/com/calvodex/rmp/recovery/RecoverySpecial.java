/*
 * Restores Active Directory attributes that a plain value write cannot handle, during object
 * recovery. A static map, keyed by LDAP attribute id, holds one handler per such attribute. Each
 * handler gets the current and restore values, the object's RecoveryHandler and a JSON data
 * object. It either acts on the directory at once (moving or renaming the object, or running a
 * separate single-attribute RecoveryHandler), or it appends attribute descriptor Hashtables to
 * obj.propList for the caller to write. Many handlers return null when the value already matches
 * or when they only queued entries. Two static helpers clear the disabled bit of a
 * userAccountControl value and reset a computer account through netdom.
 */
package com.calvodex.rmp.recovery;

import com.calvodex.ads.fw.iamapps.util.CountryUtil;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADErrorHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADException;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.ad.rangedattributes.BackLinkAttrManager;
import com.calvodex.rmp.ad.rangedattributes.ForwardLink;
import com.calvodex.rmp.ad.rangedattributes.PrimaryGroupManager;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.PsOperations;
import com.calvodex.rmp.common.RMPCommonUtil;
import com.calvodex.rmp.constants.RmpConstants;
import com.calvodex.rmp.dataobjects.LdapAttribute;
import com.calvodex.rmp.errors.RMPErrorId;
import com.calvodex.rmp.jni.powershellmanager.PowershellHandler;
import com.calvodex.rmp.util.ExecUtil;
import com.calvodex.rmp.util.LdapUtil;
import com.calvodex.rmp.util.RmpPaths;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecoverySpecial {
	
	/**
	 * Filled once by the static block below and keyed by LdapAttribute.ldapAttributeId; at most
	 * one handler per attribute, since a second put for the same id would replace the first.
	 */
	public static HashMap<Integer,IAttributeHandler> handler = new HashMap<Integer,IAttributeHandler>();
	static{
		
		// Moves the object back under the parent container of the restored DN. It returns null
		// when the DN already matches or when it skips the move, true when the move succeeds, and
		// the error check's status when the move fails.
		handler.put(LdapAttribute.distinguishedName.ldapAttributeId, new IAttributeHandler() {
			
			public Boolean invoke(Object currentValue, Object restoreValue, RecoveryHandler obj,JSONObject data) {
				try{
					// The current DN comes from obj.ADValues, not from currentValue. currentValue
					// is only checked for null, and a restored DN that names a deleted object is
					// skipped.
					String currentDN=BackupUtil.getString(obj.ADValues, "distinguishedName");
					if(restoreValue!=null && currentValue !=null && !LdapUtil.isObjectDeleted(restoreValue.toString())){
						if(restoreValue.toString().equalsIgnoreCase(currentDN))
						{
							return null;
						}
						// Only the parent of the restored DN is used as the target, so the move
						// keeps the object's present RDN. For example, restoring
						// "CN=A,OU=Sales,DC=x" moves the object into "OU=Sales,DC=x".
						ADSADErrorHandler errHandler=ADSNativeHandler.moveObject(obj.domainDetails, obj.distinguishedName, LdapUtil.getParentDNFromDN(restoreValue.toString()));
					    if(errHandler.getErrors()==null || errHandler.getErrors().isEmpty())
					    {
					    	// The DN changes after a move, so it is read again by GUID.
					    	// obj.distinguishedName is updated so that later steps on this
					    	// RecoveryHandler use the new location.
					    	String dn=LdapUtil.getDistinguishedNameFromAD(obj.domainDetails, obj.objectGuid, obj.objectType);
							if(dn!=null)
							{
								obj.distinguishedName=dn;
								retreiverClass.updateDNafterRecovery(Long.valueOf(obj.domainDetails.get("DOMAIN_ID").toString()), obj.objectGuid, obj.distinguishedName);
							}
					    	// Success is reported even when the fresh DN lookup returns null; in
					    	// that case obj.distinguishedName keeps the old value.
					    	return true;
					    }
					    //else error handling method
					    Boolean status = obj.checkADSADExecptions(errHandler,RMPCommonUtil.escapeString(obj.distinguishedName,RmpConstants.DN_ESCAPE_CHARECTERS));
					    // Only the first recorded error id is examined and replaced. Any failure
					    // status from the error check is returned as is.
					    if(!status)
					    {
					       // a missing object while moving means the target location does not exist
					       if(obj.recoverObjErrorId.get(0)==RMPErrorId.NO_SUCH_OBJECT_EXIST.value)
					    	{
					    		obj.recoverObjErrorId.set(0, (long)RMPErrorId.NO_SUCH_LOCATION_EXIST.value);
					    	}
					    }
					    return status;
					}
				}
				catch(Exception e)
				{
					// Any exception, including one from a failed DN lookup, is logged and reported
					// as false.
					LogWriter.recovery.severe(String.format("RecoverySpecial.invoke attrId: %s %s",LdapAttribute.distinguishedName.ldapAttributeId,e));
					return false;
				}
				return null;
			}
		});
		// restoreValue holds the primary group's RID. The handler finds the group in this domain
		// and handles the member link first. Only then does it write primaryGroupId through a
		// separate RecoveryHandler.
		handler.put(LdapAttribute.primaryGroup.ldapAttributeId, new IAttributeHandler() {
			
			public Boolean invoke(Object currentValue, Object restoreValue, RecoveryHandler obj,JSONObject data) {
				try{
					ArrayList<String> objectList = new ArrayList<String>();
					HashMap<String, String> localGuid = new HashMap<String, String>();
					// A null restoreValue, or a lookup that returns null, throws here; the catch
					// then logs it and the method returns false.
					JSONObject objectDetail = PrimaryGroupManager.getObjectDetailByRid(obj.domainDetails.get("DOMAIN_ID").toString(), restoreValue.toString());
					localGuid.put(objectDetail.get("OBJECT_GUID").toString(),objectDetail.get("OBJECT_DN").toString());
					objectList.add(objectDetail.get("OBJECT_GUID").toString());
					
					// The group's GUID-to-DN map is passed with ForwardLink.member and this
					// object's DN, so the member link is processed before primaryGroupId is
					// written. Active Directory accepts a primary group only if the object is
					// already a member of it.
					BackLinkAttrManager.fillRestoreObjects(obj.domainDetails,objectList, 3,ForwardLink.member,obj.distinguishedName,localGuid,true);
					if(!LdapUtil.isObjectDeleted(objectDetail.get("OBJECT_DN").toString())){
						LogWriter.recovery.info("primaryGroup attribute restore initiated in recoverySpecial");
						// A fresh RecoveryHandler carries only primaryGroupId, so the attribute is
						// written on its own and its outcome becomes this handler's result.
						RecoveryHandler handler = new RecoveryHandler(obj.domainDetails,obj.objectType,obj.objectGuid,obj.distinguishedName);
						Hashtable primaryGroup = new Hashtable();
						primaryGroup.put("ATTRIB_VALUE_COUNT", new Long(1));
						primaryGroup.put("ATTRIB_LDAP_NAME", "primaryGroupId");
						primaryGroup.put("DATA_HANDLER_TYPE", new Long(3));
						primaryGroup.put("ATTRIB_VALUE", restoreValue);
						handler.propList.add(primaryGroup);
						return handler.recoverObject();
					}
				}
				catch(Exception e)
				{
					LogWriter.recovery.severe(String.format("RecoverySpecial.invoke attrId: %s %s",LdapAttribute.distinguishedName.ldapAttributeId,e));
				}
				// This point is reached when the group's DN names a deleted object, or after an
				// exception.
				return false;
			}
		});	
		
		
	// restoreValue is a JSON array. Only its first element is compared with the current descriptor
	// string (case-insensitively) and queued as a single value of handler type 8.
	handler.put(LdapAttribute.nTSecurityDescriptor.ldapAttributeId, new IAttributeHandler() {
			
			public Boolean invoke(Object currentValue, Object restoreValue, RecoveryHandler obj,JSONObject data) {
				try{
					String ntsec=BackupUtil.getString(obj.ADValues,"nTSecurityDescriptor");
					Hashtable attributeValue = new Hashtable();
					attributeValue.put("ATTRIB_LDAP_NAME", "nTSecurityDescriptor");
					attributeValue.put("DATA_HANDLER_TYPE", new Long(8) );
				    JSONArray jArr = new JSONArray(restoreValue.toString());
				    // An unchanged descriptor returns null and queues nothing.
				    if(jArr.get(0).toString().equalsIgnoreCase(ntsec)){
				    	return null;
				    }
					attributeValue.put("ATTRIB_VALUE", jArr.get(0));
					attributeValue.put("ATTRIB_VALUE_COUNT",Long.parseLong("1") );
					obj.propList.add(attributeValue);
				}
				catch(Exception e)
				{
					LogWriter.recovery.severe(String.format("RecoverySpecial.invoke attrId: %s %s",LdapAttribute.nTSecurityDescriptor.ldapAttributeId,e));
					return false;
				}
				return null;
			}
		});	
		
		// Each stored DNS record is a JSON array of byte values. The handler turns it into a hex
		// string, compares the comma-joined result with the current records, and queues the new
		// value plus a dNSTombstoned reset.
		handler.put(LdapAttribute.dnsRecord.ldapAttributeId, new IAttributeHandler() {
			
			public Boolean invoke(Object currentValue, Object restoreValue, RecoveryHandler obj,JSONObject data) {
				try{
			
					Hashtable attributeValue = new Hashtable();
					String currentrecval="";
					if(obj.ADValues.containsKey("dnsRecord"))
					{
						// ArrayList.toString gives "[a, b]"; dropping the brackets and spaces
						// leaves "a,b", the same comma-joined form built from the restored records
						// below.
						currentrecval=((ArrayList)obj.ADValues.get("dnsRecord")).toString().replace("[","").replace("]", "").replace(" ", "");
					}
					attributeValue.put("ATTRIB_LDAP_NAME", "dnsRecord");
					attributeValue.put("DATA_HANDLER_TYPE", new Long(8) );
				    JSONArray jsonArray = new JSONArray(restoreValue.toString());
				    ArrayList<String> valueList = new ArrayList<String>();
					for(int i=0 ; i<jsonArray.length();i++)
					{
						JSONArray jarr=(JSONArray) jsonArray.get(i);
						String retval="";
						int val;
						for(int j=0;j<jarr.length();j++){
							val = jarr.getInt(j);
							// Each byte becomes two lowercase hex digits, padded with a leading
							// zero. For example, [1, 255, 16] becomes "01ff10".
							String hex=Integer.toHexString(val);
							if(hex.length()==1){
								hex="0"+hex;
							}
							retval=retval.concat(hex);
						}
						valueList.add(retval);
					}
					// The value count equals the number of records, while ATTRIB_VALUE carries
					// them all as one comma-separated string.
					attributeValue.put("ATTRIB_VALUE_COUNT",Long.parseLong(valueList.size()+"") );
					String attrval="";
					for(int i=0;i<valueList.size();i++){
						attrval+=valueList.get(i);
						if(i!=valueList.size()-1){
							attrval+=",";
						}
						
					}
					
					// The comparison ignores case, so the current records may use uppercase hex
					// and still match; a match returns null and queues nothing.
					if(attrval.equalsIgnoreCase(currentrecval))
					{
						return null;
					}
					attributeValue.put("ATTRIB_VALUE", attrval);
					obj.propList.add(attributeValue);
					// dNSTombstoned is queued as false (handler type 6) together with the records,
					// so that restoring the data also clears the tombstone flag.
					Hashtable boolvalue = new Hashtable();
					boolvalue.put("ATTRIB_LDAP_NAME", "dNSTombstoned");
					boolvalue.put("DATA_HANDLER_TYPE", new Long(6) );
					boolvalue.put("ATTRIB_VALUE_COUNT",new Long(1) );
					boolvalue.put("ATTRIB_VALUE","false");
					obj.propList.add(boolvalue);
				}
				catch(Exception e)
				{
					LogWriter.recovery.severe(String.format("RecoverySpecial.invoke attrId: %s %s",LdapAttribute.dnsRecord.ldapAttributeId,e));
					return false;
				}
				// True is returned whenever the records differ and both entries were queued.
				return true;
			}
		});	
		
		// Restores co and keeps countryCode and c in step with it. The code is looked up through
		// CountryUtil, and the three attributes are cleared together when no value is restored.
		handler.put(LdapAttribute.Co.ldapAttributeId, new IAttributeHandler() {
			public Boolean invoke(Object currentValue, Object restoreValue, RecoveryHandler obj,JSONObject data) {
				try{
					String currentCountry=BackupUtil.getString(obj.ADValues, "co");
					// A restored value equal to the current one, ignoring case, returns null. A
					// null restoreValue skips this check and goes to the clearing branch.
					if(restoreValue!=null && restoreValue.toString().equalsIgnoreCase(currentCountry))
					{
						return null;
					}
					Hashtable cohashtable = new Hashtable();
					cohashtable.put("ATTRIB_VALUE_COUNT",1L);
					cohashtable.put("ATTRIB_LDAP_NAME","co");
					cohashtable.put("DATA_HANDLER_TYPE",new Long(3));

					Hashtable cchashtable = new Hashtable();
					cchashtable.put("ATTRIB_VALUE_COUNT",new Long(1));
					cchashtable.put("ATTRIB_LDAP_NAME","countryCode");
					cchashtable.put("DATA_HANDLER_TYPE",new Long(3));

					Hashtable chashtable = new Hashtable();
					chashtable.put("ATTRIB_VALUE_COUNT",new Long(1));
					chashtable.put("ATTRIB_LDAP_NAME","c");
					chashtable.put("DATA_HANDLER_TYPE",new Long(3));
					if(restoreValue!=null)
					{
						String countryValue=restoreValue.toString();
						cohashtable.put("ATTRIB_VALUE",countryValue);
						String countryCode="";
						// The "b"-prefixed country code is used only when the "b"-prefixed co in
						// data equals the value being restored, so the code and the name come from
						// the same record. Otherwise the "o"-prefixed country code is used if it
						// is present.
						if(data.has("b"+LdapAttribute.Co.ldapAttributeId) && data.get("b"+LdapAttribute.Co.ldapAttributeId).toString().
								equalsIgnoreCase(countryValue) &&data.has("b"+LdapAttribute.CountryCode.ldapAttributeId)){
							countryCode=data.get("b"+LdapAttribute.CountryCode.ldapAttributeId).toString();
						}
						else if(data.has("o"+LdapAttribute.CountryCode.ldapAttributeId)){
							countryCode=data.get("o"+LdapAttribute.CountryCode.ldapAttributeId).toString();
						}
						JSONObject countryValues=CountryUtil.getCountryDetails("COUNTRY_CODE",countryCode);
						// When the lookup finds nothing, countryCode and c get no ATTRIB_VALUE and
						// are dropped below; only co is then written.
						if(countryValues!=null){
							cchashtable.put("ATTRIB_VALUE",countryValues.get("COUNTRY_CODE"));
							chashtable.put("ATTRIB_VALUE",countryValues.get("C"));
						}
					}
					else
					{
							// no value to restore: clear the existing country attributes
							cohashtable.put("ATTRIB_VALUE","");
							// countryCode is cleared to "0" with no control code, while co and c
							// are cleared to empty strings with DW_CONTROL_CODE 1.
							cchashtable.put("ATTRIB_VALUE","0");
							chashtable.put("ATTRIB_VALUE","");
							cohashtable.put("DW_CONTROL_CODE",new Long(1));
							chashtable.put("DW_CONTROL_CODE",new Long(1));
					}
					// Only descriptors that received a value are queued. This is how a failed
					// country lookup leaves countryCode and c untouched.
					if(cohashtable.containsKey("ATTRIB_VALUE"))
					obj.propList.add(cohashtable);
					if(cchashtable.containsKey("ATTRIB_VALUE"))
					obj.propList.add(cchashtable);
					if(chashtable.containsKey("ATTRIB_VALUE"))
					obj.propList.add(chashtable);
					}
				catch(Exception e)
				{
					LogWriter.recovery.severe(String.format("RecoverySpecial.invoke attrId: %s %s",LdapAttribute.Co.ldapAttributeId,e));
					return false;
				}
				return null;
			}
		});
		
		handler.put(LdapAttribute.LogonHours.ldapAttributeId, new IAttributeHandler() {
			
			public Boolean invoke(Object currentValue, Object restoreValue, RecoveryHandler obj,JSONObject data) {
				try{
					return true;
				}
				catch(Exception e)
				{
					return false;
				}
			}
		});
		
		// Renames the object to the restored name when it differs. After the rename it refreshes
		// the DN as the move handler does, and it records an error id on failure.
		handler.put(LdapAttribute.Name.ldapAttributeId, new IAttributeHandler() {
			public Boolean invoke(Object currentValue, Object restoreValue, RecoveryHandler obj,JSONObject data) {
				try{
				// A null restored name returns false without touching the directory.
				if(restoreValue!=null){
				try{
					if(restoreValue.toString().equalsIgnoreCase(BackupUtil.getString(obj.ADValues, "name")))
					{
						return null;
					}
					// The last argument is true when the DN's first attribute is not "cn". For
					// example, "OU=Sales,DC=x" gives true and "CN=Bob,OU=Sales" gives false.
					Long result=ADSNativeHandler.modifyFullName(obj.domainDetails, obj.distinguishedName, restoreValue.toString(), !obj.distinguishedName.toLowerCase().startsWith("cn"));
					// A result of 0 counts as success. Any other code appends the generic
					// attribute-setting error and returns false.
					if(result==0)
					{
						String dn=LdapUtil.getDistinguishedNameFromAD(obj.domainDetails, obj.objectGuid, obj.objectType);
						if(dn!=null)
						{
							obj.distinguishedName=dn;
							retreiverClass.updateDNafterRecovery(Long.valueOf(obj.domainDetails.get("DOMAIN_ID").toString()), obj.objectGuid, obj.distinguishedName);
						}
						return true;
					}
					else{
						obj.recoverObjErrorId.add(Long.valueOf(RMPErrorId.SETTITNG_ATTRIBUTES.value));
						return false;
					}
				}
				catch(ADSADException e)
				{
					// The exception's message and code are mapped to a status id, which is
					// appended to the error list rather than replacing its first entry.
					obj.recoverObjErrorId.add(Long.valueOf(RMPErrorId.getStatusIdFromErrorMessage(e.getExceptionMsg(), e.getExceptionCode())));
					return false;
				 }
				}
				else{
					return false;
				}
				}
				catch(Exception e)
				{
					// Exceptions other than ADSADException are only logged and fall through to
					// false.
					LogWriter.recovery.severe(String.format("RecoverySpecial.invoke attrId: %s %s",LdapAttribute.Name.ldapAttributeId,e));
				}
				return false;
			}
		});
		
		// Queues userAccountControl exactly as given, as handler type 3. It returns false in every
		// path, including after the entry has been queued.
		handler.put(LdapAttribute.UserAccountControl.ldapAttributeId, new IAttributeHandler() {
			
			public Boolean invoke(Object currentValue, Object restoreValue, RecoveryHandler obj,JSONObject data) {
				try{
					Hashtable uac = new Hashtable();
					uac.put("ATTRIB_VALUE_COUNT", new Long(1));
					uac.put("ATTRIB_LDAP_NAME","userAccountControl");
					uac.put("DATA_HANDLER_TYPE", new Long(3) );
					uac.put("ATTRIB_VALUE", restoreValue);	
					obj.propList.add(uac);
				}				
				catch(Exception e)
				{
					LogWriter.recovery.severe(String.format("RecoverySpecial.invoke attrId: %s %s",LdapAttribute.UserAccountControl.ldapAttributeId,e));
				}
				return false;
			}
		});
		
		handler.put(LdapAttribute.PwdLastSet.ldapAttributeId, new IAttributeHandler() {
			
			public Boolean invoke(Object currentValue, Object restoreValue, RecoveryHandler obj,JSONObject data) {
				try{
					// restoreValue must be a String. Any other type, or a non-numeric string,
					// throws and gives false.
					long pwdSetValue = Long.parseLong((String)restoreValue);
					Hashtable pwdLastSet = new Hashtable();
					pwdLastSet.put("ATTRIB_VALUE_COUNT", new Long(1));
					pwdLastSet.put("ATTRIB_LDAP_NAME","pwdLastSet");
					pwdLastSet.put("DATA_HANDLER_TYPE", new Long(10) );
					// Active Directory accepts only 0 or -1 for pwdLastSet, and -1 stamps the
					// current time. So a stored positive timestamp such as 133000000000000000 is
					// written as -1, while 0 is kept unchanged.
					if(pwdSetValue>0)
						pwdSetValue=-1;
					pwdLastSet.put("ATTRIB_VALUE", pwdSetValue);	
					obj.propList.add(pwdLastSet);
				}
				catch(Exception e)
				{
					LogWriter.recovery.severe(String.format("RecoverySpecial.invoke attrId: %s %s",LdapAttribute.PwdLastSet.ldapAttributeId,e));
					return false;
				}
				return null;
			}

		});
		
		// Restores homeMTA through its own single-attribute RecoveryHandler when the value differs
		// and does not name a deleted object.
		handler.put(LdapAttribute.homeMTA.ldapAttributeId, new IAttributeHandler() {
			
			public Boolean invoke(Object currentValue, Object restoreValue, RecoveryHandler obj,JSONObject data) {
				try{
				// This check runs before the deleted-object test. An equal value returns null, and
				// a null restoreValue throws and ends in false.
				if(restoreValue.toString().equalsIgnoreCase(BackupUtil.getString(obj.ADValues, "homeMTA")))
				{
					return null;
				}
				if(!LdapUtil.isObjectDeleted(restoreValue.toString())){
					LogWriter.recovery.info("homeMta attribute restore initiated in recoverySpecial");
					RecoveryHandler handler = new RecoveryHandler(obj.domainDetails,obj.objectType,obj.objectGuid,obj.distinguishedName);
					Hashtable homeMTA = new Hashtable();
					homeMTA.put("ATTRIB_VALUE_COUNT", new Long(1));
					homeMTA.put("ATTRIB_LDAP_NAME", "homeMTA");
					homeMTA.put("DATA_HANDLER_TYPE", new Long(3));
					homeMTA.put("ATTRIB_VALUE", restoreValue);
					handler.propList.add(homeMTA);
					return handler.recoverObject();
				}
				else
				{
					LogWriter.recovery.info("homeMta attribute value points to deleted object, so restore skipped");
				}
				}
				catch(Exception e)
				{
					LogWriter.recovery.severe(String.format("RecoverySpecial.invoke attrId: %s %s",LdapAttribute.homeMTA.ldapAttributeId,e));
				}
				// False is returned when the value names a deleted object or after an exception.
				return false;
			}
		});
		
		// Like homeMTA, except that the deleted-object test comes first. A deleted DN therefore
		// returns false even when it equals the current homeMDB.
		handler.put(LdapAttribute.homeMDB.ldapAttributeId, new IAttributeHandler() {
			
			public Boolean invoke(Object currentValue, Object restoreValue, RecoveryHandler obj,JSONObject data) {
				try{
					if(!LdapUtil.isObjectDeleted(restoreValue.toString())){
						if(restoreValue.toString().equalsIgnoreCase(BackupUtil.getString(obj.ADValues, "homeMDB")))
						{
							return null;
						}
						LogWriter.recovery.info("homeMDB attribute restore initiated in recoverySpecial");
						RecoveryHandler handler = new RecoveryHandler(obj.domainDetails,obj.objectType,obj.objectGuid,obj.distinguishedName);
						Hashtable homeMDB = new Hashtable();
						homeMDB.put("ATTRIB_VALUE_COUNT", new Long(1));
						homeMDB.put("ATTRIB_LDAP_NAME", "homeMDB");
						homeMDB.put("DATA_HANDLER_TYPE", new Long(3));
						homeMDB.put("ATTRIB_VALUE", restoreValue);
						handler.propList.add(homeMDB);
						return handler.recoverObject();	
					}
					else
					{
						LogWriter.recovery.info("homeMDB attribute value points to deleted object, so restore skipped");
					}
				}
				catch(Exception e)
				{
					LogWriter.recovery.severe(String.format("RecoverySpecial.invoke attrId: %s %s",LdapAttribute.homeMDB.ldapAttributeId,e));
					
				}
				return false;
			}
		});
		
		// Queues reportToOriginator as a boolean (handler type 6). A null value clears it with
		// DW_CONTROL_CODE 1, and "true" also clears reportToOwner so the two flags are not both
		// set by this code.
		handler.put(LdapAttribute.reportToOriginator.ldapAttributeId, new IAttributeHandler() {
			
			public Boolean invoke(Object currentValue, Object restoreValue, RecoveryHandler obj,JSONObject data) {
				try{
					Hashtable orighashtable = new Hashtable();
					Hashtable ownerhashtable =null;
					orighashtable.put("ATTRIB_VALUE_COUNT",1L);
					orighashtable.put("ATTRIB_LDAP_NAME","reportToOriginator");
					orighashtable.put("DATA_HANDLER_TYPE",new Long(6));
					if(restoreValue==null)
					{
						orighashtable.put("ATTRIB_VALUE","");
						orighashtable.put("DW_CONTROL_CODE",1L);
					}
					else if(restoreValue.toString().equalsIgnoreCase("true"))
					{
						ownerhashtable = new Hashtable();
						ownerhashtable.put("ATTRIB_VALUE_COUNT",new Long(1));
						ownerhashtable.put("ATTRIB_LDAP_NAME","reportToOwner");
						ownerhashtable.put("DATA_HANDLER_TYPE",new Long(6));
						ownerhashtable.put("ATTRIB_VALUE","");
						ownerhashtable.put("DW_CONTROL_CODE",1L);
						orighashtable.put("ATTRIB_VALUE","true");
					}
					else if(restoreValue.toString().equalsIgnoreCase("false"))
					{
						orighashtable.put("ATTRIB_VALUE","false");
					}
					
						obj.propList.add(orighashtable);
					if(ownerhashtable!=null)
					{
						obj.propList.add(ownerhashtable);
					}
					return null;
				} 
				catch (Exception e) {
					LogWriter.recovery.severe(String.format("RecoverySpecial.invoke attrId: %s %s",LdapAttribute.reportToOriginator.ldapAttributeId,e));
				}
				return false;
			}
		});
		// Mirrors the reportToOriginator handler with the roles swapped. Setting reportToOwner to
		// true needs a current managedBy value.
		handler.put(LdapAttribute.reportToOwner.ldapAttributeId, new IAttributeHandler() {
			
			public Boolean invoke(Object currentValue, Object restoreValue, RecoveryHandler obj,JSONObject data) {
				try{
					Hashtable ownerhashtable = new Hashtable();
					Hashtable orighashtable =null;
					ownerhashtable.put("ATTRIB_VALUE_COUNT", 1L);
					ownerhashtable.put("ATTRIB_LDAP_NAME","reportToOwner");
					ownerhashtable.put("DATA_HANDLER_TYPE",new Long(6));
					if(restoreValue==null)
					{
						ownerhashtable.put("ATTRIB_VALUE","");
						ownerhashtable.put("DW_CONTROL_CODE",1L);
					}
					else if(restoreValue.toString().equalsIgnoreCase("true"))
					{
						// With no managedBy in the current values, the handler returns false and
						// queues nothing, not even the owner entry.
						if(BackupUtil.getString(obj.ADValues,"managedBy")==null)
						{
							return false;
						}
						orighashtable = new Hashtable();
						orighashtable.put("ATTRIB_VALUE_COUNT",new Long(1));
						orighashtable.put("ATTRIB_LDAP_NAME","reportToOriginator");
						orighashtable.put("DATA_HANDLER_TYPE",new Long(6));
						orighashtable.put("ATTRIB_VALUE","");
						orighashtable.put("DW_CONTROL_CODE",1L);
						ownerhashtable.put("ATTRIB_VALUE","true");
					}
					else if(restoreValue.toString().equalsIgnoreCase("false"))
					{
						ownerhashtable.put("ATTRIB_VALUE","false");
					}
					obj.propList.add(ownerhashtable);
					if(orighashtable!=null)
					{
						obj.propList.add(orighashtable);
					}
					return null;
				} 
				catch (Exception e) {
					LogWriter.recovery.severe(String.format("RecoverySpecial.invoke attrId: %s %s",LdapAttribute.reportToOwner.ldapAttributeId,e));
				}
				return false;
			}
		});
		
		// restoreValue is a JSON array of policy values. An absent or empty list clears
		// msExchPoliciesExcluded; otherwise the list is written and msExchPoliciesIncluded is
		// cleared alongside it.
		handler.put(LdapAttribute.msExchPoliciesExcluded.ldapAttributeId, new IAttributeHandler() {
			
			public Boolean invoke(Object currentValue, Object restoreValue, RecoveryHandler obj,JSONObject data) {
				try{
					Hashtable excludehashtable = new Hashtable();
					Hashtable includehashtable =null;
					excludehashtable.put("ATTRIB_LDAP_NAME","msExchPoliciesExcluded");
					excludehashtable.put("DATA_HANDLER_TYPE",new Long(3));
				    ArrayList<String> valueList = new ArrayList<String>();
				    if(restoreValue!=null)
				    {
					    JSONArray jsonArray = new JSONArray(restoreValue.toString());
						for(int i=0 ; i<jsonArray.length();i++)
						{
							valueList.add(jsonArray.get(i).toString());
						}
						excludehashtable.put("ATTRIB_VALUE_COUNT",Long.parseLong(valueList.size()+"") );
				    }
					// When the list is empty, the count of 1 overwrites the 0 set above, so the
					// clear request carries one empty value with DW_CONTROL_CODE 1.
					if(valueList.isEmpty())
					{
						excludehashtable.put("ATTRIB_VALUE", "");
						excludehashtable.put("ATTRIB_VALUE_COUNT",Long.parseLong("1"));
						excludehashtable.put("DW_CONTROL_CODE", 1L);
					}
					else
					{
						includehashtable = new Hashtable();
						includehashtable.put("ATTRIB_LDAP_NAME","msExchPoliciesIncluded");
						includehashtable.put("DATA_HANDLER_TYPE",new Long(3));
						includehashtable.put("ATTRIB_VALUE", "");
						includehashtable.put("ATTRIB_VALUE_COUNT",Long.parseLong("1"));
						includehashtable.put("DW_CONTROL_CODE", 1L);
						// One value is stored as a String and several as the ArrayList itself, so
						// ATTRIB_VALUE has a different type depending on the count.
						if(valueList.size()==1)
						{
							excludehashtable.put("ATTRIB_VALUE", valueList.get(0));
						}
						else if(valueList.size()>1)
						{
							excludehashtable.put("ATTRIB_VALUE", valueList);
						}
					}
					obj.propList.add(excludehashtable);
					if(includehashtable!=null)
					{
						obj.propList.add(includehashtable);
					}
				} 
				catch (Exception e) {
					LogWriter.recovery.severe(String.format("RecoverySpecial.invoke attrId: %s %s",LdapAttribute.msExchPoliciesExcluded.ldapAttributeId,e));
					return false;
				}
				return null;
			}
		});
		
		// Mirror of the excluded-policies handler. A non-empty included list is written and
		// msExchPoliciesExcluded is cleared.
		handler.put(LdapAttribute.msExchPoliciesIncluded.ldapAttributeId, new IAttributeHandler() {
			
			public Boolean invoke(Object currentValue, Object restoreValue, RecoveryHandler obj,JSONObject data) {
				try{
					Hashtable includehashtable = new Hashtable();
					Hashtable excludehashtable =null;
					includehashtable.put("ATTRIB_LDAP_NAME","msExchPoliciesIncluded");
					includehashtable.put("DATA_HANDLER_TYPE",new Long(3));
				    ArrayList<String> valueList = new ArrayList<String>();
				    if(restoreValue!=null)
				    {
					    JSONArray jsonArray = new JSONArray(restoreValue.toString());
						for(int i=0 ; i<jsonArray.length();i++)
						{
							valueList.add(jsonArray.get(i).toString());
						}
						includehashtable.put("ATTRIB_VALUE_COUNT",Long.parseLong(valueList.size()+"") );
				    }
					if(valueList.isEmpty())
					{
						includehashtable.put("ATTRIB_VALUE", "");
						includehashtable.put("ATTRIB_VALUE_COUNT",Long.parseLong("1"));
						includehashtable.put("DW_CONTROL_CODE", 1L);
					}
					else
					{
						excludehashtable = new Hashtable();
						excludehashtable.put("ATTRIB_LDAP_NAME","msExchPoliciesExcluded");
						excludehashtable.put("DATA_HANDLER_TYPE",new Long(3));
						excludehashtable.put("ATTRIB_VALUE", "");
						excludehashtable.put("ATTRIB_VALUE_COUNT",Long.parseLong("1"));
						excludehashtable.put("DW_CONTROL_CODE", 1L);
						if(valueList.size()==1)
						{
							includehashtable.put("ATTRIB_VALUE", valueList.get(0));
						}
						else if(valueList.size()>1)
						{
							includehashtable.put("ATTRIB_VALUE", valueList);
						}
					}
					obj.propList.add(includehashtable);
					if(excludehashtable!=null)
					{
						obj.propList.add(excludehashtable);
					}
				} 
				catch (Exception e) {
					LogWriter.recovery.severe(String.format("RecoverySpecial.invoke attrId: %s %s",LdapAttribute.msExchPoliciesIncluded.ldapAttributeId,e));
					return false;
				}
				return null;
			}
		});
		// Restores proxyAddresses from a JSON array. The handler also takes the primary SMTP
		// address, and when it differs from the current mail value, that address is queued as
		// mail.
		handler.put(LdapAttribute.proxyAddresses.ldapAttributeId, new IAttributeHandler() {
			
			public Boolean invoke(Object currentValue, Object restoreValue, RecoveryHandler obj,JSONObject data) {
				try{
					Hashtable proxyhashtable = new Hashtable();
					Hashtable mailhashtable =null;
					proxyhashtable.put("ATTRIB_LDAP_NAME","proxyAddresses");
					proxyhashtable.put("DATA_HANDLER_TYPE",new Long(3));
				    ArrayList<String> valueList = new ArrayList<String>();
				    String recMail=null;
				    String currMail=null;
				    if(restoreValue!=null)
				    {
					    JSONArray jsonArray = new JSONArray(restoreValue.toString());
						for(int i=0 ; i<jsonArray.length();i++)
						{
							String val =jsonArray.get(i).toString();
							valueList.add(val);
							if(val.startsWith("SMTP")){
								recMail=val.split(":")[1]; 
							}
						}
						// An empty array clears proxyAddresses with DW_CONTROL_CODE 1, and mail is
						// left unchanged.
						if(valueList.isEmpty())
						{
							proxyhashtable.put("ATTRIB_VALUE", "");
							proxyhashtable.put("ATTRIB_VALUE_COUNT",Long.parseLong("1"));
							proxyhashtable.put("DW_CONTROL_CODE", 1L);
						}
						else
						{
							proxyhashtable.put("ATTRIB_VALUE_COUNT",Long.parseLong(valueList.size()+"") );
							if(valueList.size()==1)
							{
								proxyhashtable.put("ATTRIB_VALUE", valueList.get(0));
							}
							else if(valueList.size()>1)
							{
								proxyhashtable.put("ATTRIB_VALUE", valueList);
							}
							if(recMail!=null){
								currMail=BackupUtil.getString(obj.ADValues, "mail");
								// The comparison with the current mail is case-sensitive, so an
								// address that differs only in letter case is still queued.
								if(!recMail.equals(currMail)){
									mailhashtable = new Hashtable();
									mailhashtable.put("ATTRIB_LDAP_NAME", "mail");
									mailhashtable.put("DATA_HANDLER_TYPE", new Long(3));
									mailhashtable.put("ATTRIB_VALUE",recMail);
									mailhashtable.put("ATTRIB_VALUE_COUNT",Long.parseLong("1"));
								}
							}
						}
				    }
					// With a null restoreValue, this descriptor is queued with only its name and
					// handler type and no value.
					obj.propList.add(proxyhashtable);
					if(mailhashtable!=null)
					{
						obj.propList.add(mailhashtable);
					}
				} 
				catch (Exception e) {
					LogWriter.recovery.severe(String.format("RecoverySpecial.invoke attrId: %s %s",LdapAttribute.msExchPoliciesIncluded.ldapAttributeId,e));
					return false;
				}
				return null;
			}
		});
	}
	/**
	 * Returns the userAccountControl value with its ACCOUNTDISABLE bit (0x2) cleared. For example,
	 * 514 becomes 512. A value that is not an integer is only logged and returned unchanged.
	 */
	public static Object checkAndEnableUserAccount(Object recoveryValue )
	{
		try{
			// A null recoveryValue throws here, is logged and comes back as null. When the bit is
			// cleared the result is a String; otherwise the original object is returned with its
			// original type.
			Integer uac=Integer.parseInt(recoveryValue.toString());
			// clear the account-disabled flag
			if((uac & 2)!=0)
			{
				uac &=~2;
				recoveryValue=uac.toString();
			}
		}
		catch(Exception e)
		{
			LogWriter.recovery.severe(String.format("RecoverySpecial.checkUACValue %s",e));
		}
		return recoveryValue;
	}
	/**
	 * Resets the computer account's secure channel password with "netdom reset" against the first
	 * listed domain controller. It falls back to a remote script when the first attempt exits
	 * non-zero, and it only logs the outcome.
	 */
	public static void resetComputerAccount(Properties domainDetails,String computerName)
	{
		try
		{
			String domainName = domainDetails.getProperty("DOMAIN_NAME");
			// DOMAIN_CONTROLLER_LIST must be a non-empty ArrayList of names. An empty or missing
			// list throws, and the exception is only logged.
			String dcName =(((ArrayList<String>)domainDetails.get("DOMAIN_CONTROLLER_LIST")).get(0));
			String userName = domainDetails.getProperty("USER_NAME");  
			String password = domainDetails.getProperty("PASSWORD");
			String userDomainName = (String) domainDetails.get("USER_DOMAIN_NAME");
			String cmdlet="netdom.exe reset "+computerName+" /d:"+domainName+" /s:"+dcName;
			int exitCode =  PowershellHandler.netDomCmdlet(domainName,dcName,userName,password,cmdlet);
			// A non-zero exit code from the direct netdom call triggers a second attempt through
			// RemCmdExe.vbs in the product bin directory.
			if(exitCode!=0){
				ArrayList<String> arguments=RMPCommonUtil.remoteCmdArgs(domainName,dcName,domainDetails.getProperty("USER_NAME"),password,userDomainName,"",PsOperations.NetDom,"");
				// Index 5 of the argument list from remoteCmdArgs is overwritten with the netdom
				// command line, so the script runs that command.
				arguments.set(5, cmdlet);
				exitCode=ExecUtil.executeProcess(RmpPaths.RMP_BIN_DIR, "RemCmdExe.vbs",arguments,true,true,true);
			}
			// The logged exit code comes from the fallback when it ran, and from the first attempt
			// otherwise.
			LogWriter.recovery.info(String.format("RecoverySpecial.resetComputerAccount domainName:%1$s objName:%2$s exitCode:%3$s",domainName,computerName,exitCode));
		}
		catch(Exception e)
		{
			LogWriter.recovery.severe(String.format("RecoverySpecial.resetComputerAccount %s",e));
		}
		
	}
	
}
