package com.calvodex.rmp.virtual.restore;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.virtual.NativeException;
import com.calvodex.rmp.virtual.VMNativeHandler;
import com.calvodex.rmp.virtual.VirtualConstants;
import com.calvodex.rmp.virtual.beans.RestoreOptions;
import com.calvodex.rmp.virtual.repository.VMRepositoryServer;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONObject;

public class VMRestoreServer {

	/**
	 * Runs a file level restore and records each phase as a restore history step. It returns false
	 * on any failure and never throws. Every exception is caught here, followed by a best-effort
	 * unmount.
	 */
	public static boolean performFLR(Long restoreId, int flrRestoreType, String ipAddress, String guestUserName, String guestPassword, final JSONArray listOfFiles, String copyToPath){
		boolean isSuccess=true;
		try{
			String vmIpAddress = "\\\\" + ipAddress;
			Date startDate = new Date();
			// The returned step id is passed back when the step finishes, so the result is linked
			// to this started step.
			long stepId=VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Connecting to VM using IP address/destination path", 0, -1, "Trying to connect", VirtualConstants.FLR_VM_ID, 0, false);
			boolean isConnected = false;
			String errorMessage = "";
			// Type 2 checks the destination path. Any other type checks the VM's C drive over the
			// network.
			if(flrRestoreType == 2) {
				String tempPath = "";
				// A three-character path such as "C:\" is a drive root and is checked as is.
				// Otherwise the last component is dropped, so "D:\out\files" is checked as
				// "D:\out". A path with no backslash makes substring throw, and the catch block
				// handles that.
				if(copyToPath.length() != 3) {
					tempPath = copyToPath.substring(0, copyToPath.lastIndexOf("\\"));	
				}else {
					tempPath = copyToPath;
				}
				boolean isLocal = true;
				// A path starting with two backslashes is a UNC share, so it is validated as
				// remote.
				if(copyToPath.startsWith("\\\\")) {
					isLocal = false;
				}
				JSONObject connectStatus = VMRepositoryServer.validateBackupRepository(tempPath, guestUserName, guestPassword, isLocal);
				// Only a retVal of "Success", in any case, counts as connected. Any other text
				// becomes the error message shown in history.
				if((connectStatus.get("retVal")).toString().equalsIgnoreCase("Success")) {
		           isConnected = true;
		        }
		        else {
		            errorMessage = connectStatus.getString("retVal");
		        }
			}else {
				JSONObject connectStatus = VMRepositoryServer.validateBackupRepository(vmIpAddress+"\\c$", guestUserName, guestPassword, false);
				if((connectStatus.get("retVal")).toString().equalsIgnoreCase("Success")) {
			           isConnected = true;
			        }
			    else {
			            errorMessage = connectStatus.getString("retVal");
			        }
			}
			
			if(isConnected){
				VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Connected to VM using IP address/destination path", (new Date().getTime() - startDate.getTime()), 1, "Connected successfully", VirtualConstants.FLR_VM_ID, stepId, false);
				String filesList = "";
				String downloadPath = copyToPath;
				LogWriter.virtual.info("copytopath : "+copyToPath);
				// the native call takes the paths as one string, each entry followed by "<?>"
				for (int i = 0; i < listOfFiles.length(); i++) {
					JSONObject fileDetails = (JSONObject) listOfFiles.getJSONObject(i);
					String filePath = fileDetails.get("folderPath").toString();
					String filePathActual = fileDetails.get("folderUncPath").toString();
					filesList += filePath;
					LogWriter.virtual.severe("filename : "+filePath);
					LogWriter.virtual.severe("filePathActual : "+filePathActual);
					filesList += "<?>";
				}
				LogWriter.virtual.severe("filesList: "+filesList);
				NativeException nativeException = new NativeException();
				startDate = new Date();
				stepId=VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Performing File Level Restore", 0, -1, "FLR initiated", VirtualConstants.FLR_VM_ID, 0, false);
				// driveMapStatic is a class-wide static passed to every call, not a per-restore
				// value.
				String result = VMNativeHandler.performFLR(flrRestoreType, vmIpAddress, guestUserName, guestPassword, filesList, driveMapStatic, downloadPath, nativeException);
				// Only the exact text "FLR completed", ignoring case, counts as success. Any other
				// result marks the restore failed, but unmount and post-processing still run.
				if(result.equalsIgnoreCase("FLR completed")) {
					VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "File Level Restore completed successfully", (new Date().getTime() - startDate.getTime()), 1, "FLR completed", VirtualConstants.FLR_VM_ID, stepId, false);
				}else {
					VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "File Level Restore failed", (new Date().getTime() - startDate.getTime()), 0, "File Level Restore failed", VirtualConstants.FLR_VM_ID, stepId, false);
					isSuccess=false;
				}
				LogWriter.virtual.severe("result :" + result);
				
				startDate =new Date();
				stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Unmounting Virtual Disk(s)", 0, -1, "Trying to unmount", VirtualConstants.FLR_VM_ID, 0, false);
				boolean unmountStatus = false;
				// Unmount is tried at most five times with no pause between tries. A failed
				// unmount is recorded but does not change the returned result.
				for(int retry=0; retry<5; retry++){
					unmountStatus = (unmountBackup()).getBoolean("success");
					LogWriter.virtual.info("UnmountStatus - "+retry+" : "+unmountStatus);
					if(unmountStatus){
						break;
					}
				}
				if(unmountStatus){
					VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Virtual Disk(s) unmounted successfully", (new Date().getTime() - startDate.getTime()), 1, "Unmount successful", VirtualConstants.FLR_VM_ID, stepId, false);
				} else{
					VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Virtual Disk(s) unmount failed", (new Date().getTime() - startDate.getTime()), 0, "Unmount failed", VirtualConstants.FLR_VM_ID, stepId, false);
				}
				
				startDate = new Date();
				stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Post-processing operations  ", 0, -1, "Post-processing operations   has been started", Long.MAX_VALUE, 0, false);
				VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Post-processing operations  ", (new Date().getTime() - startDate.getTime()), 1, "Post-processing operations   completed successfully", Long.MAX_VALUE, stepId, false);
			}else {
				VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Connecting to VM using IP address/destination path failed", (new Date().getTime() - startDate.getTime()), 0, errorMessage, VirtualConstants.FLR_VM_ID, stepId, false);			
				isSuccess=false;
				// Throwing sends control to the catch block below, so an unmount is attempted even
				// when the connection was never made.
				throw new Exception("Unable to connect to IP address/destination path reason : "+ errorMessage);
				
			}

		}catch(Exception ex){
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
			isSuccess=false;
			// This is nested so a failure while unmounting or writing history is only logged. It
			// cannot escape the method.
			try{
				Date startDate = new Date();
				long stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Unmounting Virtual Disk(s)", 0, -1, "Trying to unmount", VirtualConstants.FLR_VM_ID, 0, false);
				boolean unmountStatus = false;
				for(int retry=0; retry<5; retry++){
					unmountStatus = (unmountBackup()).getBoolean("success");
					LogWriter.virtual.info("UnmountStatus - "+retry+" : "+unmountStatus);
					if(unmountStatus){
						break;
					}
				}
				if(unmountStatus){
					VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Virtual Disk(s) unmounted successfully", (new Date().getTime() - startDate.getTime()), 1, "Unmount successful", VirtualConstants.FLR_VM_ID, stepId, false);
				} else{
					VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Virtual Disk(s) unmount failed", (new Date().getTime() - startDate.getTime()), 0, "Unmount failed", VirtualConstants.FLR_VM_ID, stepId, false);
				}
			} catch(Exception e){
				LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
			}
		}
		return isSuccess;
	}

	/**
	 * Reads the OPTIONS column of the row whose primary key matches and parses it as JSON. It
	 * returns null when there is no row, when OPTIONS is null, or when the query or parse fails.
	 * Callers must handle null.
	 */
	public static JSONObject getOptions(String tableName, String primaryKeyColumnName, Long primaryKeyValue)
	{
		try{
			Criteria criteria = new Criteria(Column.getColumn(tableName, primaryKeyColumnName), primaryKeyValue, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);

			if(!dataObject.isEmpty())
			{
				Row row = dataObject.getFirstRow(tableName);

				if(row.get("OPTIONS") != null)
				{
					JSONObject dbOptions = new JSONObject(row.get("OPTIONS").toString());
					return dbOptions;
				}
				else
				{
					LogWriter.virtual.info("Unable to get options from table "+tableName+" for the primaryKeyValue : "+primaryKeyValue);
				}
			}
			else
			{
				LogWriter.virtual.info("Unable to get options from table "+tableName+" for the primaryKeyValue : "+primaryKeyValue);
			}
		}
		catch(Exception e)
		{
			LogWriter.virtual.info("Unable to get options from table "+tableName+" for the primaryKeyValue : "+primaryKeyValue);
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Records a new migration as in progress and returns its generated identifier. It returns -2
	 * if the VM already has an in-progress migration, and -1 on any error. Synchronized so that
	 * two callers in this JVM cannot both pass the check below and insert duplicate rows for the
	 * same VM.
	 */
	public static synchronized long populateMigrationDetails(long targetHostId, long restoreIdentifier, long vmId, JSONObject options, String initiator){
		LogWriter.virtual.info("API called: VMRestoreServer.populateMigrationDetails()");
		try{
			Criteria criteria1 = new Criteria(Column.getColumn("RMPVMMigrationDetails", "VM_ID"), vmId, QueryConstants.EQUAL);
			// A status of -1 marks a migration in progress. This check depends on the -1 written
			// when the row is inserted.
			Criteria criteria3 = new Criteria(Column.getColumn("RMPVMMigrationDetails", "MIGRATION_STATUS"), -1, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPVMMigrationDetails", criteria1.and(criteria3));
			if(!dataObject.isEmpty()){
				LogWriter.virtual.severe("Migration is already in progress for this vm");
				return -2;
			} else{
				RestoreOptions restoreOptions = new RestoreOptions();
				// A missing or mistyped option key throws here before anything is written, so the
				// method returns -1.
				restoreOptions.setDatastore(options.getString("DATASTORE"));
				restoreOptions.setPowerStatus(options.getBoolean("POWERSTATUS"));
				restoreOptions.setResourcePool(options.getJSONObject("RESOURCE_POOL_OBJECT"));
				restoreOptions.setVmName(options.getString("NEW_VM_NAME"));
				restoreOptions.setMigrationType(options.getInt("MIGRATION_TYPE"));
				DataObject dataObject1 = CommonUtil.getPersistence().constructDataObject();
				Row insertRow = new Row("RMPVMMigrationDetails");
				// This fills MIGRATION_IDENTIFIER on the row before it is added, which is why it
				// can be read back as the return value.
				DataAccess.generateValues(insertRow);
				insertRow.set("TARGET_HOST_ID", targetHostId);
				insertRow.set("RESTORE_ID", restoreIdentifier);
				insertRow.set("VM_ID", vmId);
				insertRow.set("MIGRATION_START_TIME", new Date().getTime());
				insertRow.set("MIGRATION_DURATION", 0l);
				// The row starts as in progress with a duration of zero. finalizeMigrationDetails
				// later sets the real status and duration.
				insertRow.set("MIGRATION_STATUS", -1);
				insertRow.set("OPTIONS", restoreOptions.toString());
				insertRow.set("INITIATOR", initiator);
				dataObject1.addRow(insertRow);
				CommonUtil.getPersistence().add(dataObject1);
				return (long)insertRow.get("MIGRATION_IDENTIFIER");
			}
		} catch(Exception e){
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		return -1;
	}

	/**
	 * Records the end status and duration for a migration. An unknown identifier is silently
	 * ignored, and errors are only printed, so callers get no signal of failure.
	 */
	public static void finalizeMigrationDetails(long migrationIdentifier, long status){
		try{
			Criteria criteria = new Criteria(Column.getColumn("RMPVMMigrationDetails", "MIGRATION_IDENTIFIER"), migrationIdentifier, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPVMMigrationDetails", criteria);
			if(!dataObject.isEmpty()){
				Row updateRow = dataObject.getFirstRow("RMPVMMigrationDetails");
				long durationInSeconds = ((new Date()).getTime() - (new Date(Long.parseLong(updateRow.get("MIGRATION_START_TIME").toString()))).getTime())/1000 % 60 + 1;
				updateRow.set("MIGRATION_DURATION", durationInSeconds);
				updateRow.set("MIGRATION_STATUS", status);
				dataObject.updateRow(updateRow);
				CommonUtil.getPersistence().update(dataObject);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	static String driveMapStatic = "";

}
