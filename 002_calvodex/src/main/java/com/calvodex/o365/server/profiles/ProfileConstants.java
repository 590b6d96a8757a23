/*
 * Shared constants for report profiles: numeric profile type ids, key names, table names and
 * business-hour filter codes, on top of whatever CommonConstants defines. Ids 1 to 4 match the
 * codes in ReportProfileType.
 */
package com.calvodex.o365.server.profiles;

import com.calvodex.o365.server.common.CommonConstants;

public class ProfileConstants extends CommonConstants{
	
	public static final Long ALERT_PROFILE = 2L;
	public static final Long AUDIT_PROFILE = 1L;
	/**
	 * Same value as MAIL_CONTENT_PROFILE, so a check against either constant matches the other.
	 */
	public static final Long  CONTENT_PROFILE = 3L;// the default profile is Mailcontentprofile.
	public static final Long  MAIL_CONTENT_PROFILE = 3L;
	public static final Long FILE_CONTENT_PROFILE = 4L;
	public static final Long ALERT_DATA_PROFILE = -2L;
	/**
	 * Shares -1 with VIEW_ONLY_PROFILE, so comparing a value cannot tell the two apart.
	 */
	public static final Long PROFILE_DETAILS = -1L;
	public static final Long VIEW_ONLY_PROFILE = -1L;
	

	public static final String REPORT_PROFILE_ID = "REPORT_PROFILE_ID";
	public static final String REPORT_PROFILE_NAME = "REPORT_PROFILE_NAME";
	public static final String PROFILE_TYPE = "PROFILE_TYPE";

	public static final String REPORT_PROFILES_TABLE = "O365ReportProfiles";
	public static final String PROFILES_TABLE = "O365ProfileDetails";
	public static final String PROFILE_COLUMN_DETAILS_TABLE = "O365ProfileColumnDetails";
	public static final String REPORT_PROFILE_COLUMN_TABLE = "O365ProfileVsColumns";
	
	/**
	 * Codes for the business-hours filter, from 1 to 3.
	 */
	public static final int ALL_BUSINESS_HOURS = 1;
	public static final int BUSINESS_HOURS = 2;
	public static final int NON_BUSINESS_HOURS = 3;
}
