/*
 * Names of the METracker forms that MeTrackerUtil passes to METrack.updateRecord, one for each
 * kind of usage record.
 */
package com.calvodex.rmp.metracker;

public class MeTrackFormName {

	public static String environmentInfo = "EnvironmentInfo";
	public static String licenseDetails = "LicenseDetails";
	public static String input_configurations = "input_configurations";
	public static String recovery = "recovery";
	public static String inputload = "inputload";
	public static String login = "login";
	public static String virtualEnvironment = "input_vm_configurations";
	public static String exchange = "input_ExchangeDetails";
}
