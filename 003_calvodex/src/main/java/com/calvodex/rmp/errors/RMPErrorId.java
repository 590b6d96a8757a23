/*
 * Maps error reports onto numeric result codes, each enum constant carrying the int code it stands
 * for. Native error numbers go through getErrorMsgFromNativeErrorCode. A message text plus an
 * optional error code string goes through getStatusIdFromErrorMessage, and setErrorIds runs that
 * method over a list of error entries, appending results to the caller's list. Both mapping
 * methods fall back to SETTITNG_ATTRIBUTES's code, 10008, when nothing matches.
 */
package com.calvodex.rmp.errors;

import com.calvodex.rmp.constants.StatusId;

import java.util.ArrayList;
import java.util.Hashtable;

public enum RMPErrorId {
	SUCCESS(1),
	UNKNOWN_ERROR(0),
	SETTING_ACCOUNT_PROPERTIES(10007),
	SETTITNG_ATTRIBUTES(10008),
	SETTING_PASSWORD(10009),
	ADD_USER_TO_GROUP(100010),
	ACCESS_GROUP_NO_READ_PERMISSION(100011),
	ACCESS_GROUP(100012),
	NO_VIEW_PERMISSION(100013),
	NO_SUCH_USER_MATCHED(100014),
	ACCESS_CONTAINER(100015),
	NO_SUCH_CONTACT_MATCHED(100016),
	NO_SUCH_GROUP_MATCHED(100017),
	NO_SUCH_OU_MATCHED(100018),
	NO_SUCH_DNSNODE_MATCHED(100019),
	NO_SUCH_DNSZONE_MATCHED(100020),
	NO_SUCH_OBJECT_EXIST(100021),
	OBJECT_ALREADY_EXIST(100022),
	DELETED_OBJECT_CONTAINER__EMPTY(100023),
	INSUFFICIENT_ACCESS_RIGHTS(100024),
	UNABLE_TO_MODIFY(100025),
	UNABLE_TO_DELETE(100026),
	NO_SUCH_LOCATION_EXIST(100027),
	CANNOT_RECYCLE_SITE(100028),
	CAN_MODIFY_ONLY_GPLINKS_FOR_SITE(100029),
	CANNOT_MODIFY_DELETED_SITE(100030),
	UNABLE_TO_MOVE_TO_THAT_OU(100031);

	/**
	 * The code the mapping methods return, widened to long.
	 */
	public int value;

	private RMPErrorId(int value) {
		this.value = value;
	}
	/**
	 * Only native codes 68 and 50 are recognised: 68 gives 100022 and 50 gives 100024, while any
	 * other number, such as 5, gives 10008.
	 */
	public static long getErrorMsgFromNativeErrorCode(long errorCode){
		try {
			if(errorCode == 68) 
				return OBJECT_ALREADY_EXIST.value;
			else if(errorCode == 50)
				return INSUFFICIENT_ACCESS_RIGHTS.value;
		} catch (Exception e) {
		}
		return SETTITNG_ATTRIBUTES.value;
	}
	/**
	 * Checks run in order and the first match wins, so a longer substring must come before one it
	 * contains. For example, "access_group_no_read_permission" must precede both "access_group"
	 * and "no_read_permission". Matching is case-sensitive. Some branches return StatusId values
	 * instead of this enum's. errorCode is read only after the earlier message checks miss. A null
	 * errorMsg throws, and the catch returns the fallback.
	 */
	public static long getStatusIdFromErrorMessage(String errorMsg,String errorCode){
		try {
			if(errorMsg.contains("setting_attributes"))
				return SETTITNG_ATTRIBUTES.value;
			else if(errorMsg.contains("setting_account_properties"))
				return SETTING_ACCOUNT_PROPERTIES.value;
			else if(errorMsg.contains("setting_password"))
				return SETTING_PASSWORD.value;
			else if(errorMsg.contains("add_user_to_group"))
				return ADD_USER_TO_GROUP.value;
			else if(errorMsg.contains("access_group_no_read_permission"))
				return ACCESS_GROUP_NO_READ_PERMISSION .value;
			else if(errorMsg.contains("no_view_permission"))
				return NO_VIEW_PERMISSION.value;
			else if(errorMsg.contains("access_group"))
				return ACCESS_GROUP.value;
			else if(errorMsg.contains("invalid_user_pwd"))
				return StatusId.InvalidCredentials.value;
			else if(errorMsg.contains("user/system.no_adminprivilege"))
				return StatusId.AccessDeniedCredentials.value;
			else if(errorMsg.contains("no_read_permission"))
				return StatusId.AccessDeniedCredentials.value;
			else if(errorMsg.contains("servers_not_operational"))
				return StatusId.ServerNotOperational.value;
			else if(errorMsg.contains("some_authentication_problem"))
				return StatusId.AuthenticationProblem.value;
			else if(errorCode != null && errorCode.contains("80070005"))
				return StatusId.AccessDenied.value;
			else if(errorCode != null && errorCode.equals("80072030"))
				return NO_SUCH_OBJECT_EXIST.value;
			else if(errorMsg.contains("no_such_user_matched"))
				return NO_SUCH_USER_MATCHED.value;
			else if(errorMsg.contains("access_container"))
				return ACCESS_CONTAINER.value;
			else if(errorMsg.contains("no_such_contact_matched"))
				return NO_SUCH_CONTACT_MATCHED.value;
			else if(errorMsg.contains("no_such_group_matched"))
				return NO_SUCH_GROUP_MATCHED.value;
			else if(errorMsg.contains("no_such_ou_matched"))
				return NO_SUCH_OU_MATCHED.value;
			else if(errorMsg.contains("no_such_DnsNode_matched"))
				return NO_SUCH_DNSNODE_MATCHED.value;
			else if(errorMsg.contains("no_such_DnsZone_matched"))
				return NO_SUCH_DNSZONE_MATCHED.value;
			else if(errorMsg.contains("The object already exists"))
				return OBJECT_ALREADY_EXIST.value;
		} catch (Exception e) {
		}
		
		// Reached when no check matches or a null message throws, so a caller cannot tell either
		// case from a real setting_attributes match, since all give 10008.
		return SETTITNG_ATTRIBUTES.value;
	}
	/**
	 * Appends one code per entry in list order, reading each Hashtable's ERROR_MESSAGE and
	 * ERROR_CODE keys; a missing message maps to 10008. A value that is not a String throws
	 * ClassCastException, which the catch swallows, ending the loop but keeping codes already
	 * added; a null errorList adds nothing.
	 */
	public static void setErrorIds(ArrayList<Hashtable> errorList,ArrayList<Long> recoverObjErrorId){
		try {
			for(int i=0;i<errorList.size();i++)
				recoverObjErrorId.add(getStatusIdFromErrorMessage((String) errorList.get(i).get("ERROR_MESSAGE"),(String) errorList.get(i).get("ERROR_CODE")));
		} catch (Exception e) {
		}
	}
}
