/*
 * Holds one shared, lazily created registry that maps backup ids to Backup objects. Registering a
 * backup also registers its machines with VirtualMachineManager, or, for Hyper-V, registers the
 * host server with HVHostManager. A static JSON object keeps disk file names and capacities per VM
 * id string, changed through one class-synchronized method.
 */
package com.calvodex.rmp.virtual.flowhandler.schedule;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.virtual.flowhandler.vm.HVHostManager;
import com.calvodex.rmp.virtual.flowhandler.vm.VirtualMachineManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupCollectionManager {
	
	/**
	 * Volatile so that threads passing the unsynchronized null check in double-checked locking see
	 * a fully built instance.
	 */
	private static volatile BackupCollectionManager instance = null;
	
	private ConcurrentHashMap<Long,Backup> backupHash = null;
    
    /**
     * Maps a VM id string to an array of {DISK_FILENAME, CAPACITY} objects.
     */
    public static  JSONObject  diskDetails = new JSONObject();
	
	public static BackupCollectionManager getCollectionManager(){
		
		if( instance == null ){
			
			synchronized(BackupCollectionManager.class){
				
				if( instance == null ){
					
					instance =  new BackupCollectionManager();
				}
			}
		}
		return instance;
	}
	
	private BackupCollectionManager(){
		LogWriter.virtual.info("API called: BackupCollectionManager.BackupCollectionManager()");
		backupHash = new ConcurrentHashMap<Long, Backup>();
	}
	
	/**
	 * Unlike registerBackup, this overwrites existing entries. Keys must be Long or the cast
	 * throws; an exception stops the loop and leaves earlier entries registered.
	 */
	public void registerAll( HashMap backupHash ) throws Exception{
		LogWriter.virtual.info("API called: BackupCollectionManager.registerAll()");
		Iterator keySetIterator = backupHash.keySet().iterator();
		while(keySetIterator.hasNext()){
			
			Long backupId = (Long) keySetIterator.next();
			Backup backup = (Backup) backupHash.get(backupId);
			this.backupHash.put( backupId, backup);
			VirtualMachineManager.getCollectionManager().registerAllVirtualMachines(backupId, true);
		}
		
	}
	
	/**
	 * Registering the same id again returns early, so the existing Backup and its lock are kept.
	 * The entry is added atomically, so concurrent callers for the same id share the first stored Backup.
	 */
	public void registerBackup(long backupID) throws Exception{
		LogWriter.virtual.info("API called: BackupCollectionManager.registerBackup("+backupID+")");
		if( backupHash.containsKey(backupID)){
			return ;
		}
		
		Backup backup = new Backup(backupID);
		if( backupHash.putIfAbsent(backupID, backup) != null ){
			return ;
		}
		VirtualMachineManager.getCollectionManager().registerAllVirtualMachines(backupID, true);
	}
	/**
	 * Same duplicate check as registerBackup, but it registers the host server instead of
	 * machines; registerHVvirtualmachines does that step separately.
	 */
	public void registerHVBackup(long backupID,String HOstServer) throws Exception{
		
		if( backupHash.containsKey(backupID)){
			return ;
		}
		
		Backup backup = new Backup(backupID);
		if( backupHash.putIfAbsent(backupID, backup) != null ){
			return ;
		}
		HVHostManager.getCollectionManager().registerHVHost(HOstServer);
	}
	
        public void registerHVvirtualmachines(long backupID) throws Exception{
		
		
		VirtualMachineManager.getCollectionManager().registerAllVirtualMachines(backupID, true);
	}
	
	/**
	 * Returns null for an unregistered id, which BackupTask treats as "no such backup".
	 */
	public Backup getBackupObject( Long backupID ){
		LogWriter.virtual.info("API called: BackupCollectionManager.getBackupObject("+backupID+")");
		return backupHash.get(backupID);
	}
	/**
	 * op true appends one disk to the VM's array, and op false drops the VM's whole entry. The
	 * name is cut after the last backslash, so "D:\vms\disk1.vhdx" becomes "disk1.vhdx"; with no
	 * backslash, lastIndexOf gives -1 and the whole name is kept. Errors, such as a null vmid, are
	 * logged, not thrown.
	 */
	public synchronized static void addorRemoveDiskDetails (String filename, String capacity, Long vmid, boolean op)
         {
            try 
            {
            if(op)
            {
            JSONArray diskdetailsofvm= new JSONArray();
            if (diskDetails.has(vmid.toString()))
            {
            diskdetailsofvm=diskDetails.getJSONArray(vmid.toString());
            }

            filename=filename.substring(filename.lastIndexOf("\\")+1,filename.length());
            LogWriter.virtual.info("came in putDiskdetails FILENAME : "+filename+" CAPACITY : "+capacity);

            JSONObject diskdeatils=new JSONObject();
            diskdeatils.put("DISK_FILENAME",filename);
            diskdeatils.put("CAPACITY",capacity);

			diskdetailsofvm.put(diskdeatils);
            diskDetails.put(vmid.toString(),diskdetailsofvm);
            }
            else
            {
                if(diskDetails.has(vmid.toString()))
                {
                diskDetails.remove(vmid.toString());
                }

            }
            } catch (Exception ex) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            }
    }

	
	
}
