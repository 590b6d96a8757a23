/*
 * Collects errors raised by native command execution, grouped per key in a table of lists, and
 * turns them into JSON with a message key suited for display. setErrorList appends entries and
 * creates the table and each list on first use. The getters read the earliest entry, the first
 * SEVERE entry or a whole list, and clearLastError drops the earliest entry. getErrorMessage and
 * getFirstErrorMessage copy an entry's fields into a JSONObject and map its raw text, category and
 * code through getCustomErrorMsg to a message key, falling back to the raw text. Hashtable key
 * order is unspecified, so any method that walks or picks among keys depends on that order.
 */
package com.calvodex.o365.server.powershell;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class NativeException extends Exception {
    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Maps each key to an ArrayList of per-error Hashtables holding ERROR_SEVERITY, ERROR_CODE
     * (only when given), MODULE_NAME, CATEGORY and NATIVE_ERROR_MESSAGE. It stays null until the
     * first setErrorList call.
     */
    private Hashtable errors = null;

    public Hashtable getErrors() {
        return errors;
    }

    /**
     * Returns an empty list when no error was ever recorded, but null when errors exist and none
     * is under this key. A non-empty result is the stored list itself, so changing it changes this
     * exception's state.
     */
    public ArrayList<Hashtable> getErrorList(Object key) {
        ArrayList<Hashtable> errorList = new ArrayList<>();
        if (errors != null) {
            errorList = (ArrayList<Hashtable>) errors.get(key);
        }
        return errorList;
    }

    /**
     * Looks only at the key the enumeration yields first, so with several keys the result depends
     * on Hashtable order. It returns null when that key has no SEVERE entry, even if another key
     * has one.
     */
    public Hashtable getCriticalError() {
        if (errors != null) {
            Enumeration e = errors.keys();
            if (e.hasMoreElements()) {
                return getCriticalError(e.nextElement());
            }
        }
        return null;
    }

    public Hashtable getCriticalError(Object key) {
        // first error with SEVERE severity for the key
        if (errors != null) {
            ArrayList<Hashtable> errorList = (ArrayList<Hashtable>) errors.get(key);
            if (errorList != null) {
                for (int i = 0; i < errorList.size(); i++) {
                    Hashtable hash = errorList.get(i);
                    // Every entry made by setErrorList holds ERROR_SEVERITY, since that method
                    // always puts it and Hashtable rejects null values, so for those entries this
                    // call never meets a missing value.
                    if (hash.get("ERROR_SEVERITY").equals("SEVERE")) {
                        return hash;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Each entry overwrites errorMessage, so the result describes only the last entry of the last
     * key enumerated. It is null when nothing was recorded or every list is empty. A failure
     * part-way, such as a null category reaching getCustomErrorMsg, is printed, and the JSON built
     * so far is returned.
     */
    public JSONObject getErrorMessage() {
        JSONObject errorMessage = null;

        if (errors != null) {
            try {
                Enumeration enumeration = errors.keys();
                while (enumeration.hasMoreElements()) {

                    // Keys are cast to String here, so a non-String key given to setErrorList
                    // makes this throw ClassCastException, which the catch below absorbs.
                    String key = (String) enumeration.nextElement();
                    ArrayList<Hashtable> list = (ArrayList<Hashtable>) errors.get(key);

                    if (list != null && !list.isEmpty()) {
                        for (Hashtable hashtable : list) {
                            errorMessage = new JSONObject();

                            String category = (String) hashtable.get("CATEGORY");
                            String fqId = (String) hashtable.get("ERROR_CODE");
                            String msg = (String) hashtable.get("NATIVE_ERROR_MESSAGE");

                            errorMessage.put("ERROR_SEVERITY", hashtable.get("ERROR_SEVERITY"));
                            errorMessage.put("ERROR_CODE", fqId);
                            errorMessage.put("MODULE_NAME", hashtable.get("MODULE_NAME"));
                            errorMessage.put("CATEGORY", category);
                            errorMessage.put("UNMODIFIED_ERROR_MSG", msg);

                            // UNMODIFIED_ERROR_MSG keeps the stored text, while
                            // NATIVE_ERROR_MESSAGE gets the mapped key or, when nothing matches,
                            // that same text.
                            errorMessage.put("NATIVE_ERROR_MESSAGE", getCustomErrorMsg(msg, category, fqId));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return errorMessage;
    }

    /**
     * Reports the severity of the earliest entry for the key, not the highest one. It returns null
     * when the key has no entries.
     */
    public String getSeverityLevel(String key) {
        String s = null;
        if (errors != null) {
            ArrayList<Hashtable> errorList = (ArrayList<Hashtable>) errors.get(key);
            if (errorList != null && !errorList.isEmpty()) {
                Hashtable h = errorList.get(0);
                s = (String) h.get("ERROR_SEVERITY");
            }
        }
        return s;
    }

    /**
     * Appends rather than replaces, so repeated calls for one key build a list in insertion order,
     * with index 0 always the earliest. moduleName, category and errorSeverity must be non-null,
     * because Hashtable.put throws NullPointerException on a null value. errorCode may be null and
     * is then left out. nativeErrorMessage must be a String, since it is cast before trimming; for
     * example, "  Access is denied. " is stored as "Access is denied.".
     */
    public void setErrorList(Object key, String errorSeverity, Object errorCode, Object moduleName, Object category, Object nativeErrorMessage) {
        if (errors == null) {
            errors = new Hashtable();
        }
        ArrayList<Hashtable> errorList = (ArrayList<Hashtable>) errors.get(key);
        if (errorList == null) {
            errorList = new ArrayList<>();
        }
        Hashtable errorTable = new Hashtable();
        errorTable.put("ERROR_SEVERITY", errorSeverity);
        if (errorCode != null) {
            errorTable.put("ERROR_CODE", errorCode);
        }
        errorTable.put("MODULE_NAME", moduleName);
        errorTable.put("CATEGORY", category);
        if (nativeErrorMessage != null) {
            nativeErrorMessage = ((String) nativeErrorMessage).trim();
            errorTable.put("NATIVE_ERROR_MESSAGE", nativeErrorMessage);
        } else {
            // A missing message is stored as the unknown_error key, so every entry made here has
            // NATIVE_ERROR_MESSAGE and getCustomErrorMsg receives text for it.
            errorTable.put("NATIVE_ERROR_MESSAGE", "o365.native.exception.unknown_error");
        }
        errorList.add(errorTable);
        // Putting the list back is needed only when it was just created; for an existing list it
        // stores the same reference again.
        errors.put(key, errorList);
    }

    public Hashtable getLastError(Object key) {
        if (errors != null) {
            ArrayList<Hashtable> errorList = (ArrayList<Hashtable>) errors.get(key);
            if (errorList != null && !errorList.isEmpty()) {
                // A list emptied by clearLastError falls through and yields
                // null.
                return errorList.get(0);
            }
        }
        return null;
    }

    /**
     * Removes the earliest error for the key. It returns true when the list holds an error, and
     * false if the list is missing or already empty.
     */
    public boolean clearLastError(Object key) {
        if (errors != null) {
            ArrayList<Hashtable> errorList = (ArrayList<Hashtable>) errors.get(key);
            if (errorList != null && !errorList.isEmpty()) {
                errorList.remove(0);
                errors.put(key, errorList);
                return true;
            }
        }
        return false;

    }

    /**
     * Lowercases the message, category and code, then tests the branches in order and returns the
     * first match. A specific phrase must therefore be checked before any broader one that also
     * fits it. For example, the license-pool message with its double space reaches
     * license_count_exceeded before the generic "unable to assign this license because" branch,
     * and "Account is blocked" reaches account_blocked only after every earlier test fails. error
     * and category must be non-null, since both are lowercased unconditionally.
     */
    private String getCustomErrorMsg(String error, String category, String fqid) {
        String errorCopy = error;
        error = error.toLowerCase();
        category = category.toLowerCase();
        // the error code is optional in setErrorList
        fqid = fqid == null ? "" : fqid.toLowerCase();
        // && binds tighter than ||, so this matches in three cases: both "the operation couldn't
        // be performed" and "couldn't be found", or "user not found" alone, or "aadsts50034"
        // alone.
        if (error.contains("the operation couldn't be performed") && error.toLowerCase().contains("couldn't be found") || error.contains("user not found") || error.contains("aadsts50034")) {
            return "o365.native.exception.user_object_not_found";
        } else if (error.contains("unable to assign this license because the  number of allowed licenses have been assigned")) {
            return "o365.native.exception.license_count_exceeded";
        } else if (fqid.contains("invalidoperationongroupinheritedlicenseexception")) {
            return "o365.native.exception.group_inherited_license";
        } else if (error.contains("user or group") && error.contains("wasn't found")) {
            // This branch, like the recipient check further down, returns the lowercased message
            // itself rather than a key, so the original casing is lost.
            return error;
        } else if(error.contains("uniqueness violation")) {
           return "o365.native.exception.uniqueness_violation";
        } else if (error.contains("unable to assign this license because")) {
            return "o365.native.exception.invalid_license_unable_to_assign";
        } else if (error.contains("tenant is disabled for this service")) {
            return "o365.native.exception.tenant_disabled_service";
        } else if (error.contains("unable to connect to the remote server")) {
            return "o365.native.exception.unable_to_connect";
        }else if (error.contains("federated user")) {
            return "o365.native.exception.cant_perform_on_federated_user";
        }else if (error.contains("fail to create a runspace because you have exceeded the maximum number of connections allowed")) {
            return "o365.native.exception.maximum_allowed_connections_exceeded";
        } else if (error.contains("because the object is being synchronized from your on-premises organization")) {
            return "o365.native.exception.cant_perform_this_operation_on_synced_user";
        } else if (error.contains("you must provide a required property: parameter name: usagelocation")) {
            return "o365.native.exception.you_must_provide_usage_location";
        } else if (error.contains("parameter name: user.preferredlanguage.") && error.contains("invalid")) {
            return "o365.native.exception.invalid_language";
        } else if (error.contains("unable to create this user because the user principal name provided is not on a verified domain")) {
            return "o365.native.exception.upn_not_verified_domain";
        } else if (error.contains("unable to assign this license because the  number of allowed licenses have been assigned")) {
            return "o365.native.exception.license_count_exceeded";
        } else if (error.contains("unable to add this user because a user with this user principal name already exists")) {
            return "o365.native.exception.upn_already_exists";
        } else if (error.contains("federateduser.sourceanchor") && error.contains("you must provide a required property")) {
            return "o365.native.exception.source_anchor_is_empty";
        } else if (error.contains("object") && error.contains("already exists")) {
            return "o365.native.exception.object_already_exists";
        } else if (error.contains(" is not recognized as the name of a cmdlet")) {
            return "o365.native.exception.cmdlet_not_found";
        } else if (error.contains("you must choose a strong password that contains ")) {
            return "o365.native.exception.strong_password";
        } else if (error.contains("the password is invalid") && error.contains("another password that contains") && error.contains(", a combination of letters")) {
            return "o365.native.exception.new_password_invalid";
        } else if (error.contains("retaindeleteditemsfor") && error.contains("exceeds the maximum allowed for")) {
            return "o365.native.exception.retain_deleted_items_for_exceeded";
        } else if (error.contains("the recipient ") && error.contains("isn't a member of the group")) {
            return error;
        } else if (fqid.toLowerCase().equalsIgnoreCase("AddressListRoleNotEnabled")) {
            // fqid is already lowercase, so this match depends on equalsIgnoreCase: an ERROR_CODE
            // of "AddressListRoleNotEnabled" becomes "addresslistrolenotenabled" and still
            // matches.
            return "o365.native.exception.address_list_role_not_enabled";
        } else if (error.toLowerCase().contains("hostname could not be parsed") || fqid.toLowerCase().contains("computernotfound") || fqid.toLowerCase().contains("connecting to remote server")) {
            return "o365.native.exception.computer_not_found";
        } else if (fqid.toLowerCase().equalsIgnoreCase("UnifiedAuditLogNotEnabled")) {
            return "o365.native.exception.unified_auditlog_not_enabled";
        } else if ((error.contains("user name") || error.contains("password")) && error.contains("incorrect") || fqid.contains("0x80048821")) {
            // The condition groups as ((user name or password) and incorrect) or the code
            // 0x80048821. "The user name or password is incorrect" matches, as does any error
            // whose code contains 0x80048821.
            return "o365.native.exception.invalid_username_password";
        } else if (error.contains("unable to authenticate") || error.contains("potentially a proxy issue")) {
            return "o365.native.exception.check_username_format";
        } else if (error.contains("unable to execute commands for the server")) {
            return "o365.native.exception.unable_to_execute_commands";
        } else if (error.contains("blocked")) {
            return "o365.native.exception.account_blocked";
        } else if (error.contains("password must be changed")) {
            return "o365.native.exception.change_password";
        } else if (error.contains("credentials could not be authenticated")) {
            return "o365.native.exception.multi_factor_auth";
        } else if (error.contains("error number: \"53\"")) {
            return "o365.native.exception.error_53";
        } else if (fqid.contains("accessdenied") || error.contains("access denied") || error.contains("access is denied")) {
            return "o365.native.exception.access_denied";
        } else if (error.contains("password expired")) {
            return "o365.native.exception.password_expired";
        } else if (error.contains("logon failure") || error.contains("unknown username") || error.contains("bad password")) {
            return "o365.native.exception.logon_failure";
        } else if (fqid.contains("pssessionopenfailed") || category.contains("openerror")) {
            return "o365.native.exception.open_error";
        } else if (category.contains("invaliddata")) {
            // From this branch to fromstderr, the choice rests on the category alone. A category
            // of "InvalidArgument" whose message matched nothing earlier is lowercased to
            // "invalidargument" and yields invalid_argument.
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
        } else if (error.contains("unknown_user_type: unknown user type")) {
            // These two message checks come after every category check, so they apply only when no
            // category test matched.
            return "o365.native.exception.unknown_user_type";
        } else if (error.contains("msonline module does not support azure environment")) {
            return "o365.native.exception.azure_env_unsupported";
        }

        // With no match, the message comes back in its original case, which is why errorCopy was
        // kept before lowercasing.
        return errorCopy;
    }

	/**
	 * Takes the earliest entry of each key but keeps overwriting, so the result holds the first
	 * entry of the last key enumerated, or null when no list has entries. Failures, such as a null
	 * category, are logged at INFO, and the JSON built so far is returned.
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
}
