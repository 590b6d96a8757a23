/*
 * Declares the hooks a sync run calls: it sets the search up, takes fetched rows one at a time,
 * waits until they are handled, and handles errors and deleted objects.
 */
package com.calvodex.ads.fw.adsync;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public interface ADSyncInterface {

	public void initialize(String domainName, ArrayList filter, boolean deviationReduced);
	public String initialize(String type, boolean isFullSync, String searchString, ArrayList attributes);

	public boolean handleError(Properties errProperties);
	public void postNativeUpdation(Hashtable domainDetails);
	public void addRow(Properties prop);
	public boolean isCompleted();
	public void waitForCompletion();
	public boolean waitForCompletion(String type);

	/**
	 * ADSyncListener calls this with "initial", "error" or "completed" around a USN-based fetch.
	 */
	public void handleDeletedObjects(String type) throws Exception;
	public void updateOtherObjects(final Properties domainDetails) throws Exception;
}
