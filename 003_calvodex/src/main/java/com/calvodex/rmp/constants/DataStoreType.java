/*
 * Identifies data stores by id, each with a default size; only RecentOperationInfo has a nonzero
 * default, 25.
 */
package com.calvodex.rmp.constants;

public enum DataStoreType {
	DomainInfo(1,0), DeleteLocalCache(3000,0), RecentOperationInfo(1000,25), RunningOperationInfo(2001,0);
	   
	   
	   DataStoreType(int id, int defaultSize) {
		   this.id = id;
		   this.defaultSize = defaultSize;
	   }
	   
	   public int id;
	   public int defaultSize;

}
