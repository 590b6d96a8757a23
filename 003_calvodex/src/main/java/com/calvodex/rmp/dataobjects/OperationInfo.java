/*
 * Records one operation: domain, type, initiator, status, count and timing. init stamps the start
 * time and assigns an id, fetching a generated one when -1 is passed. The finish methods set the
 * final status and derive timeTaken from that start time, so init must run before finish.
 */
package com.calvodex.rmp.dataobjects;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.ad.backup.BackupImpl;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.constants.StatusId;

import java.util.Calendar;
import java.util.Date;

public class OperationInfo implements Cloneable {

	public Long domainId;
	public OperationType operationType;	
	public Date startTime;
	public Long timeTaken;
	public OperationStatus status;
	public long statusId;
	public Integer count;
	public String initiator;
	public Object data;
	public String backupType;
	public String clientIp;
	public String loggedInUserDomainName;
	public String sessionLoginName;
	public Long operationId;
	public Long loginId;

	public OperationInfo() {

	}	

	public OperationInfo(Long domainId, OperationType operationType, String initiator, long statusId, long operationId) {
		init(domainId, operationType, initiator, statusId, operationId);
	}

	/**
	 * Shallow copy: startTime and data are shared with the original, and null comes back if
	 * cloning fails.
	 */
	@Override
	public Object clone() {
		try {
			return (OperationInfo) super.clone();
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}

	public void init(Long domainId, OperationType operationType, String initiator, long statusId, long operationId) {
		this.domainId = domainId;
		this.operationType = operationType;
		this.initiator = initiator;
		this.startTime = Calendar.getInstance().getTime();
		this.timeTaken = 0L;
		this.status = OperationStatus.Initiated;
		this.data = "{}";
		this.count = 0;
		this.statusId = statusId;
		// -1 asks for a fresh generated id; any other value, 0 included, is used as given.
		if(operationId ==-1) {
			this.operationId = getNewOperationId();
		} else {
			this.operationId = operationId;
		}
	}

	public void update() {
	}

	public void finish(Integer count, long statusId, OperationStatus status) {
		this.statusId = statusId;
		// Elapsed milliseconds since init; a start at 10:00:00.000 and a finish at 10:00:02.500
		// give 2500. startTime must be set, or this throws.
		this.timeTaken = Calendar.getInstance().getTime().getTime() - startTime.getTime();
		this.status = status;
		this.count=count;
	}
	
	public void finish(BackupImpl backupImpl, Integer count) {
		// A failed directory read or sync-state save fails the backup, as an exception of the run
		// does; otherwise a non-zero GPO error code is stored as the statusId, with status
		// PartiallyCompleted.
		if(backupImpl.syncFailed) {
			finish(count,StatusId.ServerNotOperational.value,OperationStatus.Failed);
		} else if(backupImpl.gpoBackup.gpoErrorCode!=0) {
			finish(count,backupImpl.gpoBackup.gpoErrorCode,OperationStatus.PartiallyCompleted);
		} else {
			finish(count,StatusId.BackedUpObjects.value,OperationStatus.Completed);
		}
	}

	/**
	 * Leaves status and timing alone; only the progress count and status id change.
	 */
	public void update(Integer count, long statusId) {
		this.statusId = statusId;
		this.count = count;
	}

	public String startTimeToTimestamp() {
		return DateUtil.DateToTimestamp(this.startTime);
	}

	/**
	 * Gets an id by having DataAccess fill the generated values of a new, unsaved RMPOperationInfo
	 * row, and returns 0 if that fails.
	 */
	public static long getNewOperationId() {
		try {
			Row p = new Row("RMPOperationInfo");
			DataAccess.generateValues(p);
			return (Long)p.get("OPERATION_ID");
		}
		catch (Exception e){
			return 0;
		}
	}

}
