/*
 * Runs one file-level restore of a backed-up Hyper-V VM on a worker thread. run passes the stored
 * guest credentials, file list and target path to HVRestoreServer.performFLR. It then records the
 * outcome through VirtualRestoreServerUtil.updateRestoreStatus with the elapsed milliseconds, and
 * sends a HyperVRestore notification built by MailInfoVM. The success and failure paths differ
 * only in status text, message and mail type. recordFailure holds the failure steps so that the
 * false-result branch and the exception branch share them.
 */
package com.calvodex.rmp.virtual.flowhandler.vm;

import com.calvodex.rmp.admin.MailInfoVM;
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.admin.constants.OperationstatusMailnotification;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.virtual.restore.HVRestoreServer;
import com.calvodex.rmp.virtual.restore.VirtualRestoreServerUtil;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class HyperVFLRThread implements Runnable
{
        Long backupVMID =null;
        Long restoreId = null;
        Integer flrType = null;
        String ipAddress = null;
        String guestUserName = null;
        String guestPassword = null;
        /**
         * The empty array is only an initial value; the constructor always replaces it with the
         * caller's array.
         */
        JSONArray listOfFiles =new JSONArray();
        String copyToPath =null;


        public HyperVFLRThread(Long backupVMID,Long restoreId,int flrRestoreType,String ipAddress,String guestUserName,String guestPassword,JSONArray listOfFiles,String copyToPath)
        {
                this.backupVMID = backupVMID;
                this.restoreId = restoreId;
                // The int argument is boxed into the Integer field.
                this.flrType = flrRestoreType;
                this.ipAddress=ipAddress;
                this.guestUserName=guestUserName;
                this.guestPassword=guestPassword;
                this.listOfFiles=listOfFiles;
                this.copyToPath=copyToPath;
                LogWriter.virtual.severe("HyperVFLRThread Object Created");
        }

		@Override
		public void run()
		{
			boolean isSuccess = false;
			// startDate is taken before performFLR, so the recorded duration covers the whole
			// restore; for example, a start at 1000 ms and a status update at 4500 ms records
			// 3500.
			Date startDate = new Date();
			try {
				// A false result and a thrown exception are both treated as failure: each records a
				// "Failed" status and sends a failure mail.
				isSuccess = HVRestoreServer.performFLR(backupVMID, restoreId, flrType, ipAddress, guestUserName, guestPassword, listOfFiles, copyToPath);
				if (isSuccess) {
					VirtualRestoreServerUtil.updateRestoreStatus(restoreId, (new Date().getTime() - startDate.getTime()), "Success", "File Level Restore completed successfully");
					JSONObject mailData = MailInfoVM.setVMRestoreMailInfo(restoreId, OperationstatusMailnotification.Success, 2);
					LogWriter.general.info("Mail: Calling NotificationAPI.notifyVM() from HyperVFLRThread.run()-hyper-V success");
					NotificationAPI.notifyVM(NotificationType.HyperVRestore, mailData);
				} else {
					recordFailure(startDate);
				}
			} catch (Exception ex) {
				LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
				// If isSuccess is already true, the restore worked and only the success reporting
				// threw, so no Failed status is written over it.
				if (!isSuccess) {
					// The nested try keeps an exception from failure reporting inside run; it is
					// only logged.
					try {
						recordFailure(startDate);
					} catch (Exception e) {
						LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
					}
				}
			} finally {
				LogWriter.virtual.severe("HyperVFLRThread completed");
			}
		}

		/**
		 * Records the restore as failed and sends the failure mail.
		 */
		private void recordFailure(Date startDate) throws Exception {
			// The duration runs up to this moment, so on the exception path it also includes the
			// time spent before the throw was caught.
			VirtualRestoreServerUtil.updateRestoreStatus(restoreId, (new Date().getTime() - startDate.getTime()), "Failed", "File Level Restore failed");
			JSONObject mailData = MailInfoVM.setVMRestoreMailInfo(restoreId, OperationstatusMailnotification.Failure, 2);
			LogWriter.general.info("Mail: Calling NotificationAPI.notifyVM() from HyperVFLRThread.run()-hyper-V failure");
			NotificationAPI.notifyVM(NotificationType.HyperVRestore, mailData);
		}
}
