/*
 * Holds process-wide static strings that stay null until assigned; LoginAction sets
 * isDefaultPassword to "false".
 */
package com.calvodex.rmp.common;

public class AppData {

	public static String isDefaultPassword;
	public static String appUrl;
	public static String appUrlHostAddress;
}
