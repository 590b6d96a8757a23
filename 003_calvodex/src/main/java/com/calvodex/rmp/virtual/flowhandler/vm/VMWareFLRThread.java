/*
 * Runs one VMware file-level restore on its own thread and records how it ended. The first
 * constructor sets up a copy of files from a guest reached by IP to copyToPath; the second sets
 * vmId and restores files into that VM. run picks performFLR or restoreFileToVM by whether vmId is
 * null. On success it updates the restore status with the elapsed milliseconds and sends success
 * mail; a false result or an exception goes to recordFailure.
 */
package com.calvodex.rmp.virtual.flowhandler.vm;

import com.calvodex.rmp.admin.MailInfoVM;
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.admin.constants.OperationstatusMailnotification;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.virtual.restore.VMRestoreServer;
import com.calvodex.rmp.virtual.restore.VirtualRestoreServerUtil;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class VMWareFLRThread implements Runnable {

	Long restoreId = null;
	/**
	 * Left null by the first constructor, which is what makes run call performFLR.
	 */
	Long vmId = null;
	/**
	 * Left null by the second constructor, whose restore path does not pass it.
	 */
	Integer flrType = null;
	String ipAddress = null;
	String guestUserName = null;
	String guestPassword = null;
	JSONArray listOfFiles = new JSONArray();
	String copyToPath = null;
	boolean isOverwrite;
	boolean isWindows;

	public VMWareFLRThread(Long restoreId, int flrRestoreType, String ipAddress, String guestUserName,
			String guestPassword, JSONArray listOfFiles, String copyToPath) {
		this.restoreId = restoreId;
		this.flrType = flrRestoreType;
		this.ipAddress = ipAddress;
		this.guestUserName = guestUserName;
		this.guestPassword = guestPassword;
		this.listOfFiles = listOfFiles;
		this.copyToPath = copyToPath;

		LogWriter.virtual.severe("VMWareFLRThread Object Created");
	}
	
	public VMWareFLRThread(Long restoreId, Long vmId, String guestUserName, String guestPassword, boolean isWindows,JSONArray listOfFiles, boolean isOverwrite){
		this.restoreId = restoreId;
		this.vmId = vmId;
		this.guestUserName = guestUserName;
		this.guestPassword = guestPassword;
		this.isWindows = isWindows;
		this.listOfFiles = listOfFiles;
		this.isOverwrite = isOverwrite;
		
		LogWriter.virtual.severe("VMWareFLRThread VMWareTools Object Created");
		
	}

	@Override
	public void run() {

		// The start time; the elapsed milliseconds from here are stored as the restore duration.
		Date startDate = new Date();
		boolean isSuccess = false;
		try {
			if(vmId == null) {
				isSuccess = VMRestoreServer.performFLR(restoreId, flrType, ipAddress , guestUserName, guestPassword, listOfFiles, copyToPath);
			}else {
				isSuccess = VMRestoreServer.restoreFileToVM(restoreId,vmId,guestUserName, guestPassword,isWindows,listOfFiles,isOverwrite) ;
			}
			if(isSuccess) {
				VirtualRestoreServerUtil.updateRestoreStatus(restoreId, (new Date().getTime() - startDate.getTime()), "Success","File Level Restore completed successfully");
				JSONObject mailData = MailInfoVM.setVMRestoreMailInfo(restoreId, OperationstatusMailnotification.Success, 1);
				LogWriter.general.info("Mail: Calling NotificationAPI.notifyVM() from VMWareFLRThread.run()-vmware success");
				NotificationAPI.notifyVM(NotificationType.VMWareRestore, mailData);
	        }else {
	        	recordFailure(startDate);
	        }
		} catch (Exception ex) {
			// When the restore throws, the restore is recorded as failed and failure mail is sent.
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
			// isSuccess is already true if the exception came from the success status update or
			// the success mail; a failure is then not recorded over it.
			if (!isSuccess) {
				try {
					// A failure while recording the failure is logged and not rethrown.
					recordFailure(startDate);
				} catch (Exception e) {
					LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
				}
			}
		} finally {
			LogWriter.virtual.severe("VMWareFLRThread completed");
		}
	}

	/**
	 * Records the restore as failed and sends the failure mail.
	 */
	private void recordFailure(Date startDate) throws Exception {
		VirtualRestoreServerUtil.updateRestoreStatus(restoreId, (new Date().getTime() - startDate.getTime()), "Failed","File Level Restore failed");
		JSONObject mailData = MailInfoVM.setVMRestoreMailInfo(restoreId, OperationstatusMailnotification.Failure, 1);
		LogWriter.general.info("Mail: Calling NotificationAPI.notifyVM() from VMWareFLRThread.run()-vmware failure");
		NotificationAPI.notifyVM(NotificationType.VMWareRestore, mailData);
	}
}
