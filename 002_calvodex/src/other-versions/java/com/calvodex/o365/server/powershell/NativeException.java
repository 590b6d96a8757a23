/*
 * Collects error records into a table where each caller-chosen key holds an ordered list of
 * records, and turns those records into JSON. setErrorList builds each record as a Hashtable with
 * ERROR_SEVERITY, MODULE_NAME, CATEGORY, NATIVE_ERROR_MESSAGE and, when given, ERROR_CODE, and
 * creates the table on first use. The readers look up a key's list, pick a SEVERE record or the
 * record at index 0, or remove that record. getErrorMessage and getFirstErrorMessage copy a
 * record's fields into a JSONObject. They pass its message through getCustomErrorMsg, which scans
 * the lowercased message, category and code, then returns an o365.native.exception resource key or
 * the message text itself.
 */
package com.calvodex.o365.server.powershell;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Carries the records as exception state, so code can fill them with setErrorList before throwing
 * and a catcher can read them back. The table stays null until the first record is added, so
 * getErrors can return null and the other readers of the table test for that first.
 */
public class NativeException extends Exception {
	/**
	 * Used only to log exceptions raised while a record is turned into JSON, at INFO level.
	 */
	private static Logger logger = Logger.getLogger("O365Logger");
	/**
	 * Maps each key to an ArrayList of record Hashtables in the order they were added. The types
	 * are raw, so each read casts the stored value.
	 */
	private Hashtable errors = null;

	public Hashtable getErrors() {
		return errors;
	}

	/**
	 * Gives an empty list only while no record has ever been added. Once the table exists, an
	 * unknown key returns null from the lookup, not an empty list.
	 */
	public ArrayList<Hashtable> getErrorList(Object key) {
		ArrayList<Hashtable> errorList = new ArrayList<Hashtable>();
		if(errors!=null) {
			errorList = (ArrayList<Hashtable>)errors.get(key);
		} 
		return errorList;
	}

	/**
	 * Delegates with whichever key the Hashtable enumeration yields first. Hashtable order is
	 * unspecified, so with several keys the key used is not tied to insertion order. Returns null
	 * when there is no table or it is empty.
	 */
	public Hashtable getCriticalError() {
		if(errors!=null) {
			Enumeration e = errors.keys();
			if(e.hasMoreElements()) {
				return getCriticalError(e.nextElement());
			} 
		}
		return null;
	}
	
	/**
	 * Scans the key's records in insertion order and returns the first whose ERROR_SEVERITY equals
	 * the exact string SEVERE. Returns null when the key is absent or no record matches.
	 */
	public Hashtable getCriticalError(Object key) {
		if(errors!=null) {
			ArrayList<Hashtable> errorList = (ArrayList<Hashtable>)errors.get(key);
			if(errorList!=null) {
				for(int i=0; i<errorList.size(); i++) {
					Hashtable hash = errorList.get(i);
					if(hash.get("ERROR_SEVERITY").equals("SEVERE")) {
						return hash;
					}
				}
			} 
		}
		return null;
	}
	
	/**
	 * Walks every key and every record, building the same fields that getFirstErrorMessage builds.
	 * Returns null when there is no table or every list is empty.
	 */
	public JSONObject getErrorMessage() {
		JSONObject errorMessage = null;
		if(errors!=null) {
			// Any exception thrown while building is logged and not rethrown, for example a
			// ClassCastException from a non-String key or category. The object built so far is
			// still returned, so it may lack the later fields.
			try{
				Enumeration enumeration = errors.keys();
				while (enumeration.hasMoreElements()) {
					String key = (String)enumeration.nextElement();
					ArrayList<Hashtable> list = (ArrayList<Hashtable>)errors.get(key);

					if(list!=null && !list.isEmpty()){
						for (Hashtable<?,?> hashtable : list) {				
							// Each record gets a fresh object that replaces the previous one. The
							// result therefore describes only the last record reached: the last
							// record of the key that is enumerated last.
							errorMessage = new JSONObject();
							String category = (String)hashtable.get("CATEGORY");
							String fqId = (String)hashtable.get("ERROR_CODE");
							String msg = (String)hashtable.get("NATIVE_ERROR_MESSAGE");
							errorMessage.put("ERROR_SEVERITY",hashtable.get("ERROR_SEVERITY"));
							// With org.json, putting a null value removes the key instead of
							// storing null. A record stored without ERROR_CODE therefore yields no
							// ERROR_CODE field.
							errorMessage.put("ERROR_CODE",fqId);
							errorMessage.put("MODULE_NAME",hashtable.get("MODULE_NAME"));
							errorMessage.put("CATEGORY",category);
							// Keeps the trimmed text exactly as stored, while NATIVE_ERROR_MESSAGE
							// below gets the mapped resource key or text.
							errorMessage.put("UNMODIFIED_ERROR_MSG",msg);
							// A record without ERROR_CODE gives a null fqid, and lowercasing it
							// throws NullPointerException. The catch then returns this object with
							// every field except NATIVE_ERROR_MESSAGE.
							errorMessage.put("NATIVE_ERROR_MESSAGE",getCustomErrorMsg(msg, category, fqId));
							
						}
					}
				}
			}catch(Exception e){
				logger.log(Level.INFO,e.getMessage(),e);
			}
		}

		return errorMessage;
	}

	/**
	 * Builds the same fields as getErrorMessage but uses only index 0 of each key's list. The loop
	 * still visits every key and overwrites the result, so it holds the first record of the key
	 * that is enumerated last.
	 */
	public JSONObject getFirstErrorMessage() {
		JSONObject errorMessage = null;
		if(errors!=null) {
			try{
				Enumeration enumeration = errors.keys();
				while (enumeration.hasMoreElements()) {
					String key = (String)enumeration.nextElement();
					ArrayList<Hashtable> list = (ArrayList<Hashtable>)errors.get(key);
					if(list!=null && !list.isEmpty()){
						Hashtable<?,?> hashtable = list.get(0);				
						errorMessage = new JSONObject();
						String category = (String)hashtable.get("CATEGORY");
						String fqId = (String)hashtable.get("ERROR_CODE");
						String msg = (String)hashtable.get("NATIVE_ERROR_MESSAGE");
						errorMessage.put("ERROR_SEVERITY",hashtable.get("ERROR_SEVERITY"));
						errorMessage.put("ERROR_CODE",fqId);
						errorMessage.put("MODULE_NAME",hashtable.get("MODULE_NAME"));
						errorMessage.put("CATEGORY",category);
						errorMessage.put("UNMODIFIED_ERROR_MSG",msg);
						errorMessage.put("NATIVE_ERROR_MESSAGE",getCustomErrorMsg(msg, category, fqId));
						
					}
				}
			}catch(Exception e){
				logger.log(Level.INFO,e.getMessage(),e);
			}
		}
		return errorMessage;
	}

	/**
	 * Returns the severity of the key's record at index 0, which is the earliest one appended.
	 * Returns null when there is no table, the key is unknown or the list is empty.
	 */
	public String getSeverityLevel(String key) {
		String s = null;
		if(errors!=null) {
			ArrayList<Hashtable> errorList = (ArrayList<Hashtable>)errors.get(key);
			if(errorList!=null && !errorList.isEmpty()) {
				Hashtable h = errorList.get(0);
				s = (String)h.get("ERROR_SEVERITY");	
			} 
		}	
		return s;
	}
	/**
	 * Appends one record to the key's list and creates the table and list when needed. Repeated
	 * calls with the same key accumulate in call order, and that order is what getCriticalError
	 * and the index-0 readers depend on.
	 */
	public void setErrorList(Object key, String errorSeverity, Object errorCode, Object moduleName, Object category, Object nativeErrorMessage) {
		if(errors==null) {
			errors = new Hashtable();
		}
		ArrayList<Hashtable> errorList = (ArrayList<Hashtable>)errors.get(key);
		if(errorList==null) {
			errorList = new ArrayList<Hashtable>();
		} 

		Hashtable errorTable = new Hashtable();
		errorTable.put("ERROR_SEVERITY",errorSeverity);
		// ERROR_CODE is left out when null because Hashtable rejects null values. The next two
		// puts get their arguments directly, so moduleName and category must be non-null or put
		// throws NullPointerException.
		if(errorCode!=null)
			errorTable.put("ERROR_CODE",errorCode);
		errorTable.put("MODULE_NAME",moduleName);
		errorTable.put("CATEGORY",category);
		if(nativeErrorMessage!=null) {
			// The message must be a String despite the Object parameter. It is trimmed before
			// storing, and a null message is replaced by the unknown_error resource key.
			nativeErrorMessage = ((String)nativeErrorMessage).trim();
			errorTable.put("NATIVE_ERROR_MESSAGE",nativeErrorMessage);
		}else {
			// This stored key later goes through getCustomErrorMsg like any other message. Unless
			// a category or code rule matches it, the key comes back unchanged through the final
			// fallback.
			errorTable.put("NATIVE_ERROR_MESSAGE","o365.native.exception.unknown_error");
		}
		errorList.add(errorTable);
		// Storing the list here is what records a newly created list. For an existing list it
		// stores the same object again.
		errors.put(key, errorList);
	} 

	/**
	 * Returns the record at index 0, which is the earliest appended for this key, not the most
	 * recent. An existing but empty list makes get(0) throw IndexOutOfBoundsException.
	 */
	public Hashtable getLastError(Object key) {
		if(errors!=null) {
			ArrayList<Hashtable> errorList = (ArrayList<Hashtable>)errors.get(key);
			if(errorList!=null) {
				Hashtable hash = errorList.get(0);
				return hash;
			} 
		} 
		return null;
	}

	/**
	 * Removes the record at index 0, the same record getLastError returns, so alternating the two
	 * walks a key's records from oldest to newest. Returns false only when there is no table or no
	 * list for the key. An empty list throws IndexOutOfBoundsException instead.
	 */
	public boolean clearLastError(Object key) {
		if(errors!=null) {
			ArrayList<Hashtable> errorList = (ArrayList<Hashtable>)errors.get(key);
			if(errorList!=null) {
				Hashtable hash = errorList.get(0);
				errorList.remove(0);
				errors.put(key, errorList);
				return true;
			} 
		} 
		return false;
		}

	/**
	 * Maps a raw message by an ordered chain of substring tests on the lowercased message,
	 * category and code, and the first match wins. A specific rule must therefore sit above any
	 * broader rule that would also match it. All three arguments must be non-null, because each
	 * one is lowercased up front.
	 */
	private String getCustomErrorMsg(String error,String category, String fqid){
		String errorCopy = error;
		error = error.toLowerCase();
		category = category.toLowerCase();
		fqid=fqid.toLowerCase();
		if (error.contains("only members can be owners of a group")) {
			return "o365.native.exception.only_members_can_be_owners";
		} else if(error.contains("queried reference-property") && error.contains("objects are not present") && error.contains("removegroupmember")) {
			return "o365.native.exception.member_reference_not_exist";
		} else if(error.contains("queried reference-property") && error.contains("objects are not present") && error.contains("removegroupowner")) {
			return "o365.native.exception.owner_reference_not_exist";
		} else if(error.contains("couldn't be found") && fqid.contains("newmailcontact")){
			return errorCopy;
		} else if(error.contains("it's out of the current user's write scope") && fqid.contains("setmailbox")){
			return errorCopy;
		} else if(error.contains("couldn't be found") && fqid.contains("newdistributiongroup")){
			return errorCopy;
		}  else if(error.contains("couldn't find object")){
			return errorCopy;
		} else if(error.contains("no active public folder mailbozes were found")){
			return errorCopy;
		} else if(error.contains("cannot save changes made to an item to store") && category.contains("notspecified")){
			return "o365.native.exception.unable_to_make_changes_to_store";
		} else if(error.contains("property validation failed") && category.contains("notspecified")){
			return "o365.native.exception.same_domain_to_trust_not_allowed";
		} else if(error.contains("not available for use at the moment") && category.contains("notspecified")){
			return errorCopy;
		} else if(error.contains("oes not exist or one of its queried reference-property objects are not present")){
			return "o365.native.exception.sec_grp_not_present";
		} else if(error.contains("please disable them for mail before removing the public folder")){
			return "o365.native.exception.plz_disable_mail_folder";
		} else if(error.contains("root folder cannot be deleted")){
			return "o365.native.exception.root_folder_not_deleted";
		} else if(error.contains("the command completed successfully but no settings of") && error.contains("have been modified")){
			return "o365.native.exception.no_setting_modified";
		}  else if(error.contains("your request is too frequent")){
			return "o365.native.exception.too_frequent";
		} else if(error.contains("a unified group cannot be added as a member of a distribution list or security group")){
			return "o365.native.exception.unified_grp_can_be_added";
		}  else if(error.contains("shared mailbox") && error.contains("cannot be enabled")){
			return "o365.native.exception.shared_mbx_cant_enable";
		}  else if(error.contains("the valid range is from") && error.contains("exception setting")  || error.contains("conflicting service plans")  || error.contains("a group with active licenses assigned cannot be deleted")){
			return errorCopy;
		} else if(error.contains("mail enabling a public folder as a subtree root or under non_ipm_subtree isn't allowed")){
			return "o365.native.exception.mail_enabling_pub_folder_not_allow";
		}  else if(error.contains("'prohibitsendreceivequota' must be greater than or equal to that of property 'prohibitsendquota'")){
			return "o365.native.exception.please_enter_valid_prohibit_quota";
		}  else if(error.contains("'issuewarningquota' must be less than or equal to that of property 'prohibitsendquota'")){
			return "o365.native.exception.please_enter_valid_issue_war_quota";
		} else if(error.contains("group must have at least one owner")){
			return "o365.native.exception.atlest_one_owner";
		}  else if(error.contains("smtp address is being used by another") || error.contains("is already being used by the proxy addresses")){
			return "o365.native.exception.smtp_already_used";
		} else if(error.contains("objects currently undergoing migration")){
			return "o365.native.exception.onprem_object";
		} else if(error.contains("couldn't be found") && fqid.contains("clearmobiledevice")){
			return "o365.native.exception.associated_mailbox_not_found";
		} else if(error.contains("it's out of the current user's write scope")){
			return "o365.native.exception.out_of_scope";
		} else if((error.contains("references already exist") && error.contains("members")) || error.contains("already a member of the group")){
			return "o365.native.exception.member_reference_already_exist";
		} else if(error.contains("references already exist") && error.contains("owners")){
			return "o365.native.exception.owner_reference_already_exist";
		} else if(error.contains("not a valid smtp address.")){
			return "o365.native.exception.invalid_smtp";
		} else if(error.contains("is already present in the collection")){
			return "o365.native.exception.already_present";
		} else if(error.contains("userprincipalname value cannot be used to delete this account because another account with the same userprincipalname already exists")){
			return "o365.native.exception.upn_cant_used_to_hard_del";
		} else if(error.contains("invalid operation name")){
			return "o365.native.exception.invalid_operation_name";
		} else if(error.contains("user not found in the microsoft online directory deleted users container.")){
			return "o365.native.exception.soft_deleted_first";
		} else if(error.contains("user principal name that already exists")) {
			return "o365.native.exception.upn_already_exists";
		} else if((error.contains("the operation couldn't be performed") && error.toLowerCase().contains("couldn't be found")) || error.contains("user not found") || error.contains("aadsts50034")){
			return "o365.native.exception.user_object_not_found";
		} else if(error.contains("because the number of allowed licenses have been assigned")){
			return "o365.native.exception.license_count_exceeded";
		} else if(error.contains("unable to assign this license set because it would cause a license violation")){
			return "o365.native.exception.unable_to_assign_license";
		} else if(error.contains("unable to add a user with a license because the number of allowed licenses have been assigned")){
			return "o365.native.exception.unable_to_add_user_with_license";
		} else if(error.contains("the public folder is mail enabled")){
			return "o365.native.exception.public_folder_mail_enabled";
		} else if(error.contains("the specified user account cannot be restored because of the following error:")){
			return "o365.native.exception.cannot_restore_user";
		}else if(error.contains("the owner of the group should have the following recipient type details: usermailbox,legacymailbox,sharedmailbox,teammailbox,mailuser,linkedmailbox,remoteusermailbox,remotesharedmailbox,remoteteammailbox,mailcontact,user,universalsecuritygroup,mailuniversalsecuritygroup,roommailbox")){
			return "o365.native.exception.group_owner_recipient_type";
		}  else if(error.contains("cannot resolve") && category.contains("invalidargument")){
			return "o365.native.exception.cannot_resolve_identity";
		}  else if(fqid.toLowerCase().equalsIgnoreCase("InvalidGroupType")){
			return "o365.native.exception.invalid_group_type";
		} else if(fqid.contains("invalidoperationongroupinheritedlicenseexception")){
			return "o365.native.exception.group_inherited_license";
		} else if(error.contains("user or group") && error.contains("wasn't found")){
			// Returns the lowercased message rather than errorCopy, so the caller gets it without
			// its original capitalization.
			return error;
		} else if(error.contains("uniqueness violation")){
			return errorCopy;
		} else if(error.contains("unable to assign this license because the  number of allowed licenses have been assigned")){
			return "o365.native.exception.license_count_exceeded";
		} else if(error.contains("unable to assign this license because")){
			return "o365.native.exception.invalid_license_unable_to_assign";
		} else if(error.contains("tenant is disabled for this service")){
			return "o365.native.exception.tenant_disabled_service";
		} else if(error.contains("unable to connect to the remote server")) {
			return "o365.native.exception.unable_to_connect";
		} else if(error.contains("federated user")){
			return "o365.native.exception.cant_perform_on_federated_user";
		}else if(error.contains("fail to create a runspace because you have exceeded the maximum number of connections allowed")){
			return "o365.native.exception.maximum_allowed_connections_exceeded";
		} else if(error.contains("because the object is being synchronized from your on-premises organization")){
			return "o365.native.exception.cant_perform_this_operation_on_synced_user";
		} else if(error.contains("you must provide a required property: parameter name: usagelocation")){
			return "o365.native.exception.you_must_provide_usage_location";
		} else if(error.contains("parameter name: user.preferredlanguage.") && error.contains("invalid")){
			return "o365.native.exception.invalid_language";
		}  else if(error.contains("user principal name provided is not on a verified domain")){
			return "o365.native.exception.upn_not_verified_domain";
		} else if(error.contains("unable to add this user because a user with this user principal name already exists")){
			return "o365.native.exception.upn_already_exists";
		} else if(error.contains("federateduser.sourceanchor") && error.contains("you must provide a required property")){
			return "o365.native.exception.source_anchor_is_empty";
		} else if(error.contains("object") && error.contains("already exists")){
			return "o365.native.exception.object_already_exists";
		} else if(error.contains(" is not recognized as the name of a cmdlet")){
			return "o365.native.exception.cmdlet_not_found";
		} else if(error.contains("you must choose a strong password that contains ")){
			return "o365.native.exception.strong_password";
		}  else if(error.contains("operation exceeds the throttling budget")){
			return "o365.native.exception.exceeds_throttling";
		} else if(error.contains("the password is invalid") && error.contains("another password that contains") && error.contains(", a combination of letters")) {
			return "o365.native.exception.new_password_invalid";
		} else if(error.contains("retaindeleteditemsfor") && error.contains("exceeds the maximum allowed for")){
			return "o365.native.exception.retain_deleted_items_for_exceeded";
		} else if(error.contains("the recipient ") && error.contains("isn't a member of the group")){
			// Like the user-or-group rule above, this returns the lowercased text rather than the
			// original.
			return error;
		} else if(fqid.toLowerCase().equalsIgnoreCase("AddressListRoleNotEnabled")) {
			return "o365.native.exception.address_list_role_not_enabled";
		} else if(error.toLowerCase().contains("hostname could not be parsed") || fqid.toLowerCase().contains("computernotfound") || fqid.toLowerCase().contains("connecting to remote server")){
			return "o365.native.exception.computer_not_found";
		} else if(fqid.toLowerCase().equalsIgnoreCase("UnifiedAuditLogNotEnabled")) {
			return "o365.native.exception.unified_auditlog_not_enabled";
		} else if (((error.contains("user name") || error.contains("password")) && error.contains("incorrect"))  || (fqid.contains("0x80048821"))) {
			return "o365.native.exception.invalid_username_password";
		} else if (error.contains("unable to authenticate") || error.contains("potentially a proxy issue")) {
			return "o365.native.exception.check_username_format";
		} else if (error.contains("unable to execute commands for the server")) {
			return "o365.native.exception.unable_to_execute_commands";
		} else if (error.contains("msonline module not found")) {
			return "o365.native.exception.msol_module_not_found";
		} else if (error.contains("blocked")) {
			return "o365.native.exception.account_blocked";
		} else if (error.contains("password must be changed")) {
			return "o365.native.exception.change_password";
		} else if (error.contains("credentials could not be authenticated")) {
			return "o365.native.exception.multi_factor_auth";
		} else if (error.contains("error number: \"53\"")) {
			return "o365.native.exception.error_53";
		} else if (fqid.contains("usernotfoundexception")) {
			return "o365.native.exception.user_object_not_found";
		} else if (fqid.contains("accessdenied") || error.contains("access denied") || error.contains("access is denied")) {
			return "o365.native.exception.access_denied";
		} else if (error.contains("password expired")) {
			return "o365.native.exception.password_expired";
		} else if (!(error.contains("logon failure") || error.contains("unknown username") || error.contains("bad password"))) {
			if (error.contains("don't have permission to share this calendar")) {
				return "o365.native.exception.insufficient_permission_share_calendar";
			} else if(error.contains("there is no existing permission entry found for user")){
				return errorCopy;
			} else if (error.contains("unable to get smtp address of the given user")) {
				return "o365.native.exception.unable_get_smtp_address";
			} else if (fqid.contains("winrmoperationtimeout")) {
				return "o365.native.exception.operation_timeout";
			} else if (fqid.contains("pssessionopenfailed") || category.contains("openerror")) {
				return "o365.native.exception.open_error";
			}
			else if(fqid.contains("invalidinternaluseridexception") || fqid.contains("invalidexternaluseridexception")){
				return errorCopy;
			}
			else if(fqid.contains("objectnotfoundexception")) {
				return "o365.native.exception.object_not_found";
			}
			else if(fqid.contains("cannotchangepermissionsonfolderexception")) {
				return "o365.native.exception.cannot_change_permission_onfolder";
			}
			else if(fqid.contains("invalidrequestexception") && ( fqid.contains("addmailboxfolderpermission") || fqid.contains("setmailboxfolderpermission"))) {
				return errorCopy;
			}
			else if((fqid.contains("argumentoutofrangeexception") || fqid.contains("delegatecollectionupdatefailedexception") || fqid.contains("delegateuservalidationexception")) && (fqid.contains("addmailboxfolderpermission") || fqid.contains("setmailboxfolderpermission"))) {
				return "o365.native.exception.permission_cannot_be_assigned";
			}
			else if (category.contains("invaliddata")) {
				return "o365.native.exception.invalid_data";
			} else if (category.contains("permissiondenied")) {
				return "o365.native.exception.permission_denied";
			} else if (category.contains("connectionerror")) {
				return "o365.native.exception.connection_error";
			} else if (category.contains("authenticationerror")) {
				return "o365.native.exception.authentication_error";
			} else if (category.contains("invalidargument")) {
				return "o365.native.exception.invalid_argument";
			} else if (category.contains("invalidoperation")) {
				return "o365.native.exception.invalid_operation";
			} else if (category.contains("invalidresult")) {
				return "o365.native.exception.invalid_result";
			} else if (category.contains("invalidtype")) {
				return "o365.native.exception.invalid_type";
			} else if (category.contains("notenabled")) {
				return "o365.native.exception.not_enabled";
			} else if (category.contains("notimplemented")) {
				return "o365.native.exception.not_implemented";
			} else if (category.contains("notinstalled")) {
				return "o365.native.exception.not_installed";
			} else if (category.contains("notspecified")) {
				// A NotSpecified category ends here with not_specified unless one of the earlier
				// notspecified rules matched. The message text is then no longer returned.
				return "o365.native.exception.not_specified";
			} else if (category.contains("objectnotfound")) {
				return "o365.native.exception.object_not_found";
			} else if (category.contains("operationstopped")) {
				return "o365.native.exception.operation_stopped";
			} else if (category.contains("operationtimeout")) {
				return "o365.native.exception.operation_timeout";
			} else if (category.contains("protocolerror")) {
				return "o365.native.exception.protocol_error";
			} else if (category.contains("readerror")) {
				return "o365.native.exception.read_error";
			} else if (category.contains("resourcebusy")) {
				return "o365.native.exception.resource_busy";
			} else if (category.contains("resourceexists")) {
				return "o365.native.exception.resource_exists";
			} else if (category.contains("resourceunavailable")) {
				return "o365.native.exception.resource_unavailable";
			} else if (category.contains("securityerror")) {
				return "o365.native.exception.security_error";
			} else if (category.contains("syntaxerror")) {
				return "o365.native.exception.syntax_error";
			} else if (category.contains("parsererror")) {
				return "o365.native.exception.parser_error";
			} else if (category.contains("metadataerror")) {
				return "o365.native.exception.meta_data_error";
			} else if (category.contains("limitsexceeded")) {
				return "o365.native.exception.limits_exceeded";
			} else if (category.contains("closeerror")) {
				return "o365.native.exception.close_error";
			} else if (category.contains("deadlockdetected")) {
				return "o365.native.exception.dead_lock_detected";
			} else if (category.contains("deviceerror")) {
				return "o365.native.exception.device_error";
			} else if (category.contains("fromstderr")) {
				return "o365.native.exception.from_std_err";
			} else if(error.contains("unknown_user_type: unknown user type")){
				return "o365.native.exception.unknown_user_type";
			} else if(error.contains("msonline module does not support azure environment")){
				return "o365.native.exception.azure_env_unsupported";
			} else
				return errorCopy;
		} else {
			return "o365.native.exception.logon_failure";
		}
	}
}
