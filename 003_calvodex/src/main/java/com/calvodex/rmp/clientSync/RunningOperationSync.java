/*
 * Mirrors operation progress to ClientSyncManager as positional JSON rows keyed by operation id.
 * Running operations share one store, while recent ones go to a store per domain whose id is the
 * base id plus the domain id. remove writes the final row to the recent store before deleting it
 * from the running store.
 */
package com.calvodex.rmp.clientSync;

import com.calvodex.me.clientSync.ClientSyncManager;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.DataStoreType;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.dataobjects.OperationInfo;
import com.calvodex.rmp.util.ADObjectsUtil;

import java.sql.Timestamp;

import org.json.JSONArray;
import org.json.JSONObject;

public class RunningOperationSync {
	
	public static Boolean add(OperationInfo operationInfo){
		// The store id is an offset: domain 3 maps to RecentOperationInfo.id + 3.
		ClientSyncManager.update("0",DataStoreType.RecentOperationInfo.id+operationInfo.domainId.intValue(),operationInfo.operationId,prepareData(operationInfo));
		return true;
	}
	
	public static Boolean update(OperationInfo operationInfo){
		ClientSyncManager.update("0",DataStoreType.RunningOperationInfo.id,operationInfo.operationId,prepareData(operationInfo));
		return true;
	}
	
	 public static Boolean update(JSONArray data){
		try {
			// The row's first element is used as the key, so callers must place the operation id
			// there; failures return false.
			ClientSyncManager.update("0",DataStoreType.RunningOperationInfo.id,data.getLong(0),data);
		} catch (Exception e) {
			LogWriter.clientSync.severe(String.format("RunningOperationSync.update %s",e));
			return false;
		}
		return true;
	}
	
	public static Boolean remove(OperationInfo operationInfo){
		ClientSyncManager.update("0",DataStoreType.RecentOperationInfo.id+operationInfo.domainId.intValue(),operationInfo.operationId,prepareData(operationInfo));
		ClientSyncManager.remove("0",DataStoreType.RunningOperationInfo.id,operationInfo.operationId);
		return true;
	}
	
	private static JSONArray prepareData(OperationInfo operationInfo){
		JSONArray data = new JSONArray();
		try {
			long initbkp=BackupUtil.getInitBackupId(operationInfo.domainId);
 		// A backup is reported as FullBackup when it is the domain's initial backup or when no
 		// initial backup id exists (0).
 		if(operationInfo.operationType==OperationType.Backup &&(operationInfo.operationId == initbkp||initbkp==0)){
 			data.put(OperationType.FullBackup.ordinal());
 		}else{		 
 			data.put(operationInfo.operationType.ordinal());
 			}

			// Row layout by index: 0 type, 1 count, 2 status, 3 UTC start, 4 time taken, 5
			// initiator, 6 operation id, 7 status id, 8 domain id, 9 data.
			data.put(operationInfo.count);
			data.put(operationInfo.status.ordinal());
			data.put(DateUtil.getUtcDate(Timestamp.valueOf(operationInfo.startTimeToTimestamp())));
			data.put(operationInfo.timeTaken);
			data.put(operationInfo.initiator);
			data.put(operationInfo.operationId);
			data.put(operationInfo.statusId);
			data.put(operationInfo.domainId);
			// For a backup with data other than "{}", slot 9 holds a JSON string pairing the
			// domain's total object counts with this backup's data.
			if(operationInfo.operationType == OperationType.Backup && !operationInfo.data.equals("{}")) {
				JSONObject objectTracking = new JSONObject();
				objectTracking.put("TotalObjectTracking",ADObjectsUtil.getObjectsCount(operationInfo.domainId));
				objectTracking.put("CurrentBackupTracking",operationInfo.data);
				data.put(objectTracking.toString());
			} else {
				data.put(operationInfo.data);
			}
		} catch (Exception e) {
			// On failure the row is cut short at the failing slot, yet it is still returned and
			// synced.
			LogWriter.general.warning(String.format("RunningOperationSync.prepareData: %s",e));
		}
		return data;
	}
	
}
