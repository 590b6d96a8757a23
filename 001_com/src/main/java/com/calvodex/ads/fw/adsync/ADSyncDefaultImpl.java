/*
 * Provides a do-nothing ADSyncInterface whose hooks ignore their input, so a sync run through it
 * changes nothing but reports success.
 */
package com.calvodex.ads.fw.adsync;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public class ADSyncDefaultImpl implements ADSyncInterface{
	@Override
	public void addRow(Properties prop) {
		
	}
	@Override
	public boolean isCompleted(){
		return true;
	}
	@Override
	public void initialize(String domainName, ArrayList m_Event, boolean flag) {}
	@Override
	public String initialize(String type, boolean isFullSync, String searchString, ArrayList params) {return searchString;}
	@Override
	public void waitForCompletion() {}
	@Override
	public boolean waitForCompletion(String type) {return true;}
	@Override
	public void postNativeUpdation(Hashtable ht) {}
	@Override
	public void handleDeletedObjects(String type) throws Exception {}
	@Override
	public void updateOtherObjects(final Properties domainDetails) throws Exception {}
	@Override
	public boolean handleError(Properties errProp) {return false;}
}
