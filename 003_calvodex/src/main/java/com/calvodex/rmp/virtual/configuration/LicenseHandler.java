/*
 * Keeps the licensed flag on vSphere host rows in step with a new list of host ids, and cleans up
 * backup data for hosts that lose their license. applyLicense first clears the flag on every
 * licensed host through getLicensedHostFromDB, which saves that change at once. It then sets the
 * flag for the new ids. Hosts that were licensed but are not in the new list go to
 * removeHostEntries, which drops their VMs from scheduled backups and can also delete restore
 * points and their directories through removeRestorePoints and deleteLocation. Every method except
 * deleteLocation catches and logs its own exceptions, so a failure part way through leaves earlier
 * writes in place.
 */
package com.calvodex.rmp.virtual.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.virtual.NativeException;
import com.calvodex.rmp.virtual.VMNativeHandler;
import com.calvodex.rmp.virtual.VirtualMachineUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class LicenseHandler {
	/**
	 * newHostList holds Long host ids. Example: hosts {1,2,3} are licensed and the new list is
	 * {2,4}, so hosts 2 and 4 end up licensed and hosts 1 and 3 are cleaned up.
	 */
	public static void applyLicense(ArrayList newHostList,boolean isRemoveBackups){
		LogWriter.virtual.info("API called: LicenseHandler.applyLicense("+newHostList+","+isRemoveBackups+")");
		try {
			// This call has already saved IS_LICENSED=false for every licensed host, so the loop
			// below needs to set the flag only for the new ids.
			ArrayList oldHostList = getLicensedHostFromDB();
			
			// Loaded after the reset, so every row here already carries false.
			DataObject dobject = CommonUtil.getPersistence().get("RMPVSPHEREDetails", (Criteria)null);
			Iterator itr = newHostList.iterator();
			while(itr.hasNext()) {
				Long hostId = (Long) itr.next();
				// remove(Object) matches by equality, so after the loop only hosts that lost their
				// license remain; in the example that leaves {1,3}.
				oldHostList.remove(hostId);
				Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), hostId, QueryConstants.EQUAL);
				Row vSphereRow = dobject.getRow("RMPVSPHEREDetails", criteria);
				vSphereRow.set("IS_LICENSED", true);
				dobject.updateRow(vSphereRow);
			}
			
			if(oldHostList.size() > 0) {
				// Runs before the new license flags are saved.
				removeHostEntries(oldHostList, isRemoveBackups);
			}
			CommonUtil.getPersistence().update(dobject);
			
			// Stamps BACKUP_FILTER_TIME with the current epoch milliseconds on every host not in
			// the new list, whether or not it was ever licensed.
			UpdateQuery updateQuery = new UpdateQueryImpl("RMPVSPHEREDetails");
			Criteria cri1 = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), newHostList.toArray(), QueryConstants.NOT_IN);
			updateQuery.setCriteria(cri1);
			updateQuery.setUpdateColumn("BACKUP_FILTER_TIME", new Date().getTime());
			CommonUtil.getPersistence().update(updateQuery);
		} catch(Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * For each host, the VM ids are fetched once and shared by both cleanup steps. Restore points
	 * are touched only when isRemoveBackups is set. The helpers log their own failures, so one bad
	 * host does not stop the rest.
	 */
	public static void removeHostEntries(ArrayList hostIdList, boolean isRemoveBackups) {
		LogWriter.virtual.info("API called: LicenseHandler.removeHostEntries("+hostIdList+","+isRemoveBackups+")");
		try {
			Iterator itr = hostIdList.iterator();
			while(itr.hasNext()) {
				Long hostId = (Long) itr.next();
				ArrayList vmList = getHostVMList(hostId);
				removeBackupObjects(hostId, vmList);
				if(isRemoveBackups) {
					removeRestorePoints(vmList);
				}
			}
			
		} catch(Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
	}

	private static void removeBackupObjects(Long hostId, ArrayList vmList) {
		LogWriter.virtual.info("API called: LicenseHandler.removeBackupObjects("+vmList+")");
		try {
			// Collects the BACKUP_ID of each schedule whose SCHEDULE_ID is not 0. A SCHEDULE_ID of
			// 0 marks an unscheduled backup, the same test removeRestorePoints uses.
			Criteria criteria = new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "SCHEDULE_ID"), 0L, QueryConstants.NOT_EQUAL);
			DataObject dataObject =  CommonUtil.getPersistence().get("RMPVirtualBackupSchedule",criteria);
			Iterator iterator = dataObject.getRows("RMPVirtualBackupSchedule");
			ArrayList backupIds = new ArrayList();
			while(iterator.hasNext()){
				Row row = (Row)iterator.next();
				Long backupId=Long.parseLong(row.get("BACKUP_ID").toString());
				backupIds.add(backupId);
			}
			LogWriter.virtual.info("Inside  LicenseHandler.removeBackupObjects backupIds for Normal Backups "+backupIds +"");
			Criteria cri1 = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "VM_ID"), vmList.toArray(), QueryConstants.IN);
			Criteria cri2 = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "BACKUP_ID"), backupIds.toArray(), QueryConstants.IN);
			// Deletes only rows that match both a VM of this host and a scheduled backup, so
			// objects of unscheduled backups stay.
			CommonUtil.getPersistence().delete(cri1.and(cri2));
			// Update server status
			JSONObject serverDetails = VirtualConfigurationServerUtil.getParentServer(hostId);
			VirtualConfigurationServerUtil.updateServerStatus(serverDetails);
		} catch(Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * The backup operation table and the repository table are each loaded once. Size changes are
	 * made in memory and written in a single update at the end. For each backed-up VM row, the
	 * operation is found by its identifier and then the schedule by BACKUP_ID.
	 */
	private static void removeRestorePoints(ArrayList vmList) {
		LogWriter.virtual.info("API called: LicenseHandler.removeRestorePoints("+vmList+")");
		try {
			DataObject backupDobj = CommonUtil.getPersistence().get("RMPVirtualBackupOperation", (Criteria)null);
			DataObject repoDobj = CommonUtil.getPersistence().get("RMPStorageRepository", (Criteria)null);
			Criteria cri1 = new Criteria(Column.getColumn("RMPVMBackedupDetails", "VM_ID"), vmList.toArray(), QueryConstants.IN);
			ArrayList delRows = new ArrayList();
			
			DataObject dobject = CommonUtil.getPersistence().get("RMPVMBackedupDetails", cri1);
			Iterator itr = dobject.getRows("RMPVMBackedupDetails");
			while(itr.hasNext()) {
				Row vmRow = (Row) itr.next();
				Long vmId = (Long) vmRow.get("VM_ID");
				Long backupIdentifier = (Long) vmRow.get("BACKUP_IDENTIFIER");
				Long vmBackupSize = Long.parseLong(vmRow.get("BACKUP_SIZE").toString());
				
				//look up the schedule the backup belongs to
				Criteria criteria=new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_IDENTIFIER"),backupIdentifier,QueryConstants.EQUAL);
				DataObject dataObject=CommonUtil.getPersistence().get("RMPVirtualBackupOperation", criteria);
				Row row=dataObject.getRow("RMPVirtualBackupOperation");
				Long backupId=Long.parseLong(row.get("BACKUP_ID").toString());
				Criteria criteria2=new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"),backupId,QueryConstants.EQUAL);
				DataObject dataObject2=CommonUtil.getPersistence().get("RMPVirtualBackupSchedule", criteria2);
				Row row2=dataObject2.getRow("RMPVirtualBackupSchedule");
				Long scheduleId=Long.parseLong(row2.get("SCHEDULE_ID").toString());
				LogWriter.virtual.info("Inside  LicenseHandler.removeRestorePoints backupId "+backupId+" scheduleId "+scheduleId +"");			
				// The continue skips the delRows.add below, so restore points of unscheduled
				// backups keep their detail row as well as their files.
				if(scheduleId.compareTo(0L)==0){
					LogWriter.virtual.info("Inside  LicenseHandler.removeRestorePointscContinuing bcoz backupId "+backupId+" scheduleId "+scheduleId +"");
					continue;//no schedule, leave this restore point
				}else{//scheduled backup: delete the stored files and adjust the backup size
					Criteria crt = new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL);
					Row backupRow = backupDobj.getRow("RMPVirtualBackupOperation", crt);
					Long repoId = (Long) backupRow.get("REPOSITORY_ID");
	
					try {
						// The operation's size changes only when the files were really deleted.
						// Example: BACKUP_SIZE 500 and VM size 200 leave 300; a VM size of 500
						// leaves 0, so the operation row is deleted.
						if(deleteLocation(vmId, backupIdentifier, repoId, repoDobj)) {
							Long backupSize = Long.parseLong(backupRow.get("BACKUP_SIZE").toString());
							backupSize -= vmBackupSize;
							if(backupSize > 0) {
								backupRow.set("BACKUP_SIZE", backupSize);
								backupDobj.updateRow(backupRow);
							}else {
								backupDobj.deleteRow(backupRow);
							}
							
						} else {
							LogWriter.virtual.info("Unable to delete the file in physical location.");
						}
					} catch (Exception e) {
						// A failure for one VM is logged and the loop goes on. The VM's detail row
						// is still queued for deletion.
						LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
					}
				}
				// Reached for every scheduled row, even when the files could not be deleted, so
				// its detail row is removed either way.
				delRows.add(vmRow.get("BACKUP_VM_IDENTIFIER"));
			}
			
			if(delRows.size() > 0) {
				Criteria crit = new Criteria(Column.getColumn("RMPVMBackedupDetails", "BACKUP_VM_IDENTIFIER"), delRows.toArray(), QueryConstants.IN);
				CommonUtil.getPersistence().delete(crit);
			}
			
			CommonUtil.getPersistence().update(backupDobj);
		} catch(Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Returns true only when the repository row exists and the VM's directory existed and was
	 * deleted. Returns false when the row is missing, a remote connect returns false, or the
	 * directory is absent. Throws when a native error is reported on connect or disconnect.
	 */
	public static boolean deleteLocation(Long vmId, Long backupIdentifier, Long repoId, DataObject repoDobj) throws Exception{
		LogWriter.virtual.info("API called: LicenseHandler.deleteLocation("+vmId+","+backupIdentifier+","+repoId+","+"DataObject repoDobj)");
		Criteria crt = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), repoId, QueryConstants.EQUAL);
		Row row = repoDobj.getRow("RMPStorageRepository", crt);
		
		if(row != null) {
			Hashtable repoDetails = new Hashtable();
			repoDetails.put("REPOSITORY_PATH", row.get("REPOSITORY_PATH"));
			repoDetails.put("USERNAME", row.get("REPOSITORY_USERNAME"));
			repoDetails.put("PASSWORD", row.get("REPOSITORY_PASSWORD"));
			
			// For a local repository the connect call is skipped, because || short-circuits, and
			// ne stays unset.
			boolean isLocal = (boolean)row.get("IS_LOCAL");
			
			NativeException ne=new NativeException();
			if(isLocal || VMNativeHandler.validateConnectRepository(repoDetails, "connect",ne)) {
				if(ne.isExceptionOccured()){
					LogWriter.virtual.severe(ne.toString());
					throw new Exception("A native error has been detected");
				}	
				
				long backupId = VirtualMachineUtil.getbackupIdfrombackupIdentifier(backupIdentifier);
				int virtualEnvironment = VirtualMachineUtil.getvirtualEnvironmentfrombackupId(backupId);
				String append;
				// Environment 2 uses the layout repo\backupId\backupIdentifier\hvVmId\; other
				// environments use repo\backupIdentifier\vmId\. Example: identifier 7 and VM 12
				// give "\7\12\".
				if(virtualEnvironment==2){
		        	String hvVmId=VirtualMachineUtil.getHVVMIdfromVMId(vmId);		        	
		        	append = "\\" + backupId + "\\" + backupIdentifier + "\\" + hvVmId + "\\";
		        }
				else{
					append="\\" + backupIdentifier + "\\" + vmId + "\\";
				}
				String vmFullStorage = repoDetails.get("REPOSITORY_PATH") + append;
				File sFile = new File(vmFullStorage);
				// If the directory is absent, false is returned; a remote repository is disconnected
				// either way.
				boolean isDeleted = false;
				try {
					if(sFile.exists()) {
						FileUtils.deleteDirectory(sFile);
						isDeleted = true;
					}
				} finally {
					if(!isLocal) {
						NativeException ne1=new NativeException();
						VMNativeHandler.validateConnectRepository(repoDetails, "disconnect",ne1);
						if(ne1.isExceptionOccured()){
							LogWriter.virtual.severe(ne1.toString());
							throw new Exception("A native error has been detected");
						}		
			        }
				}
				if(isDeleted) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the VM_ID values for the host. The list is empty when there are none or the query
	 * fails.
	 */
	private static ArrayList getHostVMList(Long hostId) {
		LogWriter.virtual.info("API called: LicenseHandler.getHostVMList("+hostId+")");
		ArrayList retVal = new ArrayList();
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPVMDetails", "VSPHERE_HOST_ID"), hostId, QueryConstants.EQUAL);
			DataObject dobject = CommonUtil.getPersistence().get("RMPVMDetails", criteria);
			Iterator itr = dobject.getRows("RMPVMDetails");
			while(itr.hasNext()) {
				Row vmRow = (Row) itr.next();
				retVal.add(vmRow.get("VM_ID"));
			}
		} catch(Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		LogWriter.virtual.info("Return value: "+retVal);
		return retVal;
	}

	/**
	 * Reads the licensed hosts and clears their flag in the same pass, saving it at once. The
	 * returned ids therefore stand for the state before the reset.
	 */
	private static ArrayList getLicensedHostFromDB(){
		LogWriter.virtual.info("API called: LicenseHandler.getLicensedHostFromDB()");
		ArrayList retVal = new ArrayList();
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "IS_LICENSED"), true, QueryConstants.EQUAL);
			DataObject dobject = CommonUtil.getPersistence().get("RMPVSPHEREDetails", criteria);
			Iterator itr = dobject.getRows("RMPVSPHEREDetails");
			while(itr.hasNext()) {
				Row vsphereRow = (Row) itr.next();
				retVal.add(vsphereRow.get("VSPHERE_HOST_ID"));
				vsphereRow.set("IS_LICENSED", false);
				dobject.updateRow(vsphereRow);
			}
			CommonUtil.getPersistence().update(dobject);
		} catch(Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		LogWriter.virtual.info("Return value: "+retVal);
		return retVal;
	}
	
	/**
	 * Sets PARAM_VALUE to "true" on the IS_VM_CONFIGURED row. Being an update, it adds no row if
	 * none exists.
	 */
	public static void updateIsVMConfigured()
	{
		LogWriter.virtual.info("API called: LicenseHandler.updateIsVMConfigured()");
		try
		{
			// 1. UPDATE "IS_VM_CONFIGURED" VALUE IN SystemParams TABLE
			UpdateQuery s = new UpdateQueryImpl("SystemParams");
			Criteria c = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "IS_VM_CONFIGURED", QueryConstants.EQUAL);
			s.setCriteria(c);
			s.setUpdateColumn("PARAM_VALUE", "true");
			CommonUtil.getPersistence().update(s);
		}
		catch (Exception e)
		{
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
	}
}
