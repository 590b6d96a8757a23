/*
 * Runs the backup of one virtual machine as a Runnable. run waits on the machine's lock and then
 * calls performBackup. performBackup connects through connectToServer, checks the hardware version
 * and can clear a stale snapshot. It then takes a new snapshot with createSnapshot and reads the
 * disks with vmBackup. Every stage opens a progress step with updateSteps at status -1 and closes
 * it through the returned step id: 1 on success, 0 on failure, or 2 when only a warning is
 * recorded. The instance fields carry state between these calls: backupType can be switched to
 * "FullBackup", isStarSupported can be cleared, and snapshotLoaded tells the cleanup whether a
 * snapshot must be removed.
 */
package com.calvodex.rmp.virtual.flowhandler.vm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.virtual.NativeException;
import com.calvodex.rmp.virtual.VMOperations;
import com.calvodex.rmp.virtual.VirtualMachineFilesDownloader;
import com.calvodex.rmp.virtual.backup.VMBackupServer;
import com.calvodex.rmp.virtual.backup.VirtualBackupServerUtil;
import com.calvodex.rmp.virtual.configuration.LicenseHandler;
import com.calvodex.rmp.virtual.flowhandler.schedule.BackupCollector;
import com.calvodex.rmp.virtual.progressbar.diskreadwrite.DiskReadWriteProgress;
import com.calvodex.rmp.virtual.repository.VMRepositoryServer;
import com.calvodex.rmp.virtual.restore.VirtualRestoreServerUtil;
import com.vmware.vim25.InvalidLocaleFaultMsg;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.RuntimeFaultFaultMsg;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.ws.soap.SOAPFaultException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualMachineBackupThread implements Runnable
{
    /**
     * Machine record looked up by VM_ID. Its lock keeps backups of the same machine apart, and its
     * id is passed to every progress step.
     */
    VirtualMachine virtualMachine = null;
    
    /**
     * Keys read here are VM_ID (a Long), VM_NAME, HOST_ID and CHANGE_DETAILS. CHANGE_DETAILS is a
     * table keyed by disk id, and its size counts the disks recorded for this machine.
     */
    Hashtable vmDetails = null;
    /**
     * Holds the connection and state keys read by connectToServer. createSnapshot adds VMXSPEC and
     * SSL to this same table before it is handed to the disk backup calls.
     */
    Hashtable serverDetails = null;
    /**
     * Holds the repository keys REPOSITORY_PATH, REPOSITORY_ID, IS_ENCRYPTED and SECRETKEY. This
     * class adds PATH, REPOSITORY_VM_PATH and backupType to it while the run proceeds.
     */
    Hashtable repoDetails = null;
    /**
     * Id of the backup configuration. It is used to read the schedule settings, the schedule id,
     * the operation order and the stored change ids.
     */
    Long backupId = null;
    /**
     * Requested backup kind. Any value other than "FullBackup" (case-insensitive) is treated as
     * incremental. createSnapshot and vmBackup overwrite it with "FullBackup" when an incremental
     * run is not possible.
     */
    String backupType = null;
    Long repositoryId = null;
    /**
     * Id of this particular run. It is the first argument of every updateSteps call and a
     * component of the storage folder path.
     */
    Long backupIdentifier = null ;
    /**
     * Set to true once run has returned from performBackup or caught an exception. It stays false
     * if lockCheck returns false.
     */
    boolean isCompleted; 
    /**
     * Set from configureCBT during snapshot creation. In vmBackup it chooses between
     * takeFullBackup and takeIncrementalBackup with the full flag. It is cleared, and persisted as
     * false, when that read throws.
     */
    boolean isStarSupported = false;
    /**
     * Becomes true only after loadSnapShotData succeeds. The finally block of performBackup
     * removes the snapshot only when this is set.
     */
    Boolean snapshotLoaded = false;
    /**
     * When true, performBackup first deletes the temporary snapshot of the machine before creating
     * a new one.
     */
    boolean isSnapshotNotRemoved = false;
    /**
     * The first schedule object returned for backupId. Only its "syntheticon" flag is read, in
     * vmBackup.
     */
    JSONObject backupSettings;
    
    /**
     * Stores the given tables and ids and resolves the machine from VM_ID. It loads the schedule
     * settings by asking getBackupDetails for the single backupId with arguments 1 and 1. org.json
     * throws JSONException if the reply lacks a "schedules" array or that array is empty, and the
     * constructor then fails.
     */
    public VirtualMachineBackupThread(Hashtable vmDetails, Hashtable serverDetails, Hashtable repoDetails, Long backupId, String backupType, Long backupIdentifier,boolean isSnapshotNotRemoved) throws JSONException
    {
        LogWriter.virtual.info("API called: VirtualMachineBackupThread.VirtualMachineBackupThread(Hashtable vmDetails, Hashtable serverDetails, Hashtable repoDetails,"+backupId+","+backupType
        		+","+backupIdentifier+")");
        
        // The cast requires VM_ID to be stored as a Long; any other type throws ClassCastException
        // here.
        this.virtualMachine = VirtualMachineManager.getCollectionManager().getVirtualMachine((Long)(vmDetails.get("VM_ID")));
      
        this.serverDetails = serverDetails;
        this.repoDetails = repoDetails;
        this.backupId = backupId;
        this.backupType = backupType;
        this.backupIdentifier = backupIdentifier;
        this.vmDetails = vmDetails; 
	    this.isCompleted = false;
	    this.isSnapshotNotRemoved = isSnapshotNotRemoved;
        // Wraps backupId in a one-element JSONArray and takes element 0 of "schedules", so only
        // one schedule is expected per backup id.
        this.backupSettings = (VirtualBackupServerUtil.getBackupDetails(new JSONArray().put(backupId), 1, 1, null)).getJSONArray("schedules").getJSONObject(0);  
        
        LogWriter.virtual.info("VirtualMachineBackupThread Object Created for vmid ["+this.virtualMachine.getVmId()+"]");
        
    }
        
    /**
     * Records a "queued" step when the machine is already locked and continues only if lockCheck
     * returns true. The finally block releases the lock only when this thread holds it, so a
     * thread that never acquired it does not release another run's lock.
     */
    @Override
    public void run() 
    {
        LogWriter.virtual.info("API called: VirtualMachineBackupThread.run() for vmid ["+this.virtualMachine.getVmId()+"]");
        try
        {
          Long stepId=null;   
          Boolean wasLocked = false;
          
          // Taken before the lock check, so the measured queue time covers the whole wait inside
          // lockCheck.
          Date tempDate = new Date();
          
          if (virtualMachine.isLocked()) 
            {
                wasLocked = true;
                // The returned id is kept so that the "resumed" update closes this same queued
                // step instead of opening a new one.
                stepId = VirtualBackupServerUtil.updateSteps(backupIdentifier,"Backup of " + vmDetails.get("VM_NAME") + " has been queued",0l,-1,
                					vmDetails.get("VM_NAME").toString() + " is in use. Request has been queued.",0l,0l,false);
          }
        	  
          if(virtualMachine.lockCheck())
          {
              if (wasLocked)
              {   
                // Milliseconds waited; it is divided by 1000 with integer division, so 2,999 ms is
                // reported as 2 seconds.
                Long queueTime = new Date().getTime() - tempDate.getTime();
                
                VirtualBackupServerUtil.updateSteps(backupIdentifier,"Backup of " + vmDetails.get("VM_NAME") + " has resumed ",queueTime/1000,1,
                			"Backup has resumed",virtualMachine.getVmId(),stepId,false);
              }
              
              LogWriter.virtual.info("Backup of " + vmDetails.get("VM_NAME").toString() + " with backup id:" + backupId + " has started Running");
              // performBackup catches its own exceptions, so reaching the next line does not mean
              // the backup succeeded.
              performBackup();
              isCompleted = true;
          }
        }
        catch(Exception e)
        {
            isCompleted = true;
            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
        }
        finally
        {
            // Guarding on isHeldByCurrentThread avoids an IllegalMonitorStateException when
            // lockCheck failed or threw before this thread took the lock.
            if (virtualMachine.lock.isHeldByCurrentThread()) 
                virtualMachine.lockRelease();

            LogWriter.virtual.info("Backup of " + vmDetails.get("VM_NAME").toString() + " with backup id:" + backupId + " has finished running and unlocked");
        }
    }
    
          
    /**
     * Any exception in the sequence is logged and not rethrown, so callers only see the outcome
     * through the recorded steps. The finally block runs after success or failure and tries to
     * remove a loaded snapshot before closing the connection.
     */
    private void performBackup() 
    {
        LogWriter.virtual.info("API called: VirtualMachineBackupThread.performBackup()");
        VMOperations vmOp = null;

        try 
        {
          // connectToServer returns null on any failure, after it has already closed its own step
          // as failed.
          vmOp = connectToServer(serverDetails);

          if ( vmOp != null )
          {
            Long stepId = VirtualBackupServerUtil.updateSteps(backupIdentifier,"Checking virtual machine backup compatibility",0l,-1,
                "Checking Virtual Machine backup compatibility", virtualMachine.getVmId(),0l,false);

            // Besides the two sentinel strings, the version is expected as text with a hyphen and
            // a number. For a value like "v-07", split gives "07", which parses to 7 and passes.
            // "v-04" gives 4 and is rejected. A value without a hyphen or a number throws, and the
            // outer catch logs it.
            String vmversion = vmOp.getVMVersion(this.virtualMachine.getUuid());

            // The sentinel values are tested before the split because they carry no numeric part.
            if(vmversion.equalsIgnoreCase("VM VERSION IS UNSUPPORTED"))
            {
              VirtualBackupServerUtil.updateSteps(backupIdentifier,"Checking virtual machine backup compatibility ",0l,0,
              "Virtual machine [" + this.vmDetails.get("VM_NAME").toString() + "] hardware version is  unsupported. Support for backup starts from hardware version 07.",
              this.virtualMachine.getVmId(),stepId,false);

              throw new Exception("Virtual machine [" + this.vmDetails.get("VM_NAME").toString() + "] hardware version is unsupported. Support for backup starts from hardware version 07.");
            }

            if(vmversion.equalsIgnoreCase("VM_NOT_FOUND"))
            {
              VirtualBackupServerUtil.updateSteps(backupIdentifier,"Checking virtual machine backup compatibility ",0l,0,
              "Virtual machine [" + this.vmDetails.get("VM_NAME").toString() + "] could not be found",virtualMachine.getVmId(),stepId,false);

              throw new Exception("Virtual machine [" + this.vmDetails.get("VM_NAME").toString() + "] could not be found");
            }

            if( Long.parseLong((vmversion.split("-"))[1].toString()) < 7 )
            {
              VirtualBackupServerUtil.updateSteps(backupIdentifier,"Checking virtual machine backup compatibility ",0l,0,
              "Virtual machine [" + this.vmDetails.get("VM_NAME").toString() + "] hardware version is "+(vmversion.split("-"))[1].toString()+
              ". Support for backup starts from hardware version 07.",this.virtualMachine.getVmId(),stepId,false);

              throw new Exception("Virtual machine [" + this.vmDetails.get("VM_NAME").toString() + "] hardware version is "+(vmversion.split("-"))[1].toString()+
              ". Support for backup starts from hardware version 07.");
            }

            VirtualBackupServerUtil.updateSteps(backupIdentifier,"Checking virtual machine backup compatibility ",0l,1,
            "Virtual machine hardware version is supported.",virtualMachine.getVmId(),stepId,false);
          }

          // This throws only when the connection failed; the outer catch then logs it, and the
          // finally block finds nothing to clean up.
          if( vmOp == null )
            throw new Exception("Server Connection Could not be Created");

          // Stays 0 if the deletion throws, so the warning step then reports 0 seconds.
          Long snapShotRemovalTime = 0l;

          Long stepId = null;

          try
          {  
            // A failure to remove the stale snapshot is only recorded as a status-2 warning; the
            // backup still goes on to create a new snapshot.
            if(isSnapshotNotRemoved)
            {
              Date tempDate = new Date();
              stepId = VirtualBackupServerUtil.updateSteps(backupIdentifier,"Removing stale snapshots of " + vmDetails.get("VM_NAME"),0l,-1,
                              "Attemting to remove snapshot of " + vmDetails.get("VM_NAME"),virtualMachine.getVmId(),0l,false);
            
              vmOp.deleteTemporarySnapshot(this.virtualMachine.getUuid());
              snapShotRemovalTime = new Date().getTime() - tempDate.getTime();
              VirtualBackupServerUtil.updateSteps(backupIdentifier,"Removed stale snapshots of " + vmDetails.get("VM_NAME"),snapShotRemovalTime/1000,1,
            		            "Snapshot was successfully removed",virtualMachine.getVmId(),stepId,false);   
            }
          }
          catch(Exception e)
          {
        	LogWriter.virtual.info("Inside  VirtualMachineBackupThread.performBackup() Exception while deleting Temporary snapshot");
            VirtualBackupServerUtil.updateSteps(backupIdentifier,"Remove stale snapshots of " + vmDetails.get("VM_NAME"),snapShotRemovalTime/1000,2,
                            vmDetails.get("VM_NAME")+": Snapshot needs to be manually removed",virtualMachine.getVmId(),stepId,false);
        	
            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
          }  

          // createSnapshot returns null after recording its own failed step, and the throw skips
          // vmBackup.
          if ( createSnapshot(vmOp) == null )
             throw new Exception("There was a problem with creation or loading of snapshot");

          // vmBackup handles its own failures and finishes the backup record, so control returns
          // here even when the disk read fails.
          vmBackup(vmOp);
        }
        catch(Exception e) 
        {
            LogWriter.virtual.severe(e.getMessage());
            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));

        } 
        finally 
        {
              // snapshotLoaded is false unless createSnapshot reached loadSnapShotData
              // successfully, so earlier failures skip the removal.
              if(vmOp != null && snapshotLoaded)
              {
                  Long stepId = null;
                  stepId = VirtualBackupServerUtil.updateSteps(backupIdentifier,"Removing snapshot of " + vmDetails.get("VM_NAME"),0l,-1,
                              "Attemting to remove snapshot of " + vmDetails.get("VM_NAME"),virtualMachine.getVmId(),0l,false);

                  Date tempDate = new Date();
                  Long snapShotRemovalTime = 0l;
                  // Allows two removal attempts. If the first fails, the counter drops to 1 and
                  // the loop sleeps 3 seconds. If the second fails, it drops to 0, a status-2
                  // "manual removal" step is written and the loop ends after its sleep. A success
                  // breaks out before the sleep.
                  int repeatAttempt = 2 ;
                  
                  while(repeatAttempt > 0)
                  {
                    try
                    {
                      // A false return is turned into an exception so it follows the same retry
                      // path as a thrown error.
                      if(!vmOp.deleteSnapShot())
                        throw new Exception("Could not remove snapshot");
                      
                      // Measured from before the first attempt, so a failed first try and its
                      // 3-second pause are included in the reported time.
                      snapShotRemovalTime = new Date().getTime() - tempDate.getTime();
                      VirtualBackupServerUtil.updateSteps(backupIdentifier,"Removed snapshot of " + vmDetails.get("VM_NAME"),snapShotRemovalTime/1000,1,
            		                  "Snapshot was successfully removed",virtualMachine.getVmId(),stepId,false); 
                      break ;
                    }
                    catch(Exception ex)
                    {
                      LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));      
                      if( --repeatAttempt <= 0)
                      {
                    	VirtualBackupServerUtil.updateSteps(backupIdentifier,"Remove snapshot of " + vmDetails.get("VM_NAME"),snapShotRemovalTime/1000,2,
                                        vmDetails.get("VM_NAME")+": Snapshot needs to be manually removed",virtualMachine.getVmId(),stepId,false);
                      }
                    }

                    try 
                    {
                      Thread.sleep(3000);    
                    } 
                    catch (InterruptedException ex) 
                    {
                      Logger.getLogger(VirtualMachineBackupThread.class.getName()).log(Level.SEVERE, null, ex);
                     }
                  }
              }
              // The connection is closed whenever one was opened, whether or not a snapshot
              // was loaded.
              if(vmOp != null)
                  vmOp.closeConnection();
        }
    }
    

    /**
     * Reads the server address and credentials, opens a "Connecting" step and rejects servers that
     * need a configuration refresh or are deleted, disabled or unlicensed. It then logs in by
     * constructing VMOperations. Every failure is caught at the end, closes the step as failed
     * with "host: message" and returns null instead of throwing.
     */
    private VMOperations connectToServer(Hashtable serverDetails) 
    {
        LogWriter.virtual.info("API called: VirtualMachineBackupThread.performBackup()");
        
        Long connectionTime = null;
        String hostServer = null;
        String userName = null;
        String password = null;
        Integer port = null;
        Long stepId = null;
            
        try 
        {
            Date tempDate = new Date(); 
            hostServer = (String) serverDetails.get("SERVER_NAME");
            userName = (String) serverDetails.get("USER_NAME");
            password = (String) serverDetails.get("PASSWORD");
            // PORT can be stored as any type, since it is read through toString. A missing PORT
            // throws NullPointerException, and the outer catch reports that with the step id still
            // null.
            port = Integer.parseInt(serverDetails.get("PORT").toString());

            // The step is opened before the validity checks so that each rejection below closes it
            // as failed with its own message.
            stepId = VirtualBackupServerUtil.updateSteps(backupIdentifier,"Connecting to server " + hostServer,0l,-1,
                            "Trying to contact server " + hostServer,virtualMachine.getVmId(),0l,false);
            
            URL hostURL = null;
            try 
            {
                hostURL = new URL("https://" + hostServer + ":" + port + "/sdk");
            } 
            catch (MalformedURLException ex) 
            {
                Logger.getLogger(BackupCollector.class.getName()).log(Level.SEVERE, null, ex);
            }       

            // Compared as text, so a stored 0 of any type counts as needing a configuration
            // refresh.
            if (serverDetails.get("CONFIG_STATUS").toString().equals("0"))
                throw new Exception("Server configuration needs to be updated. Please refresh the server configuration.");

            // These flags are cast to Boolean and unboxed; a missing flag throws
            // NullPointerException, which the outer catch reports as a failed connection.
            if ( ( (Boolean)serverDetails.get("IS_DELETED") ) )
                throw new Exception("Server has been deleted");

            if ( ( (Boolean)serverDetails.get("IS_DISABLED") ) )
                throw new Exception("Server has been disabled");

            // An unlicensed server is still allowed when the schedule id resolves to 0. If
            // getScheduleId throws, the id keeps its default of 0 and the connection goes ahead; a
            // schedule id such as 12 rejects the server.
            if ( !((Boolean)serverDetails.get("IS_LICENSED")) )
            {
                Long scheduleId = 0l;
                try
                {
                    JSONObject returnObject = VirtualBackupServerUtil.getScheduleId(backupId);
                    scheduleId = Long.parseLong(returnObject.get("scheduleid").toString());
                }
                catch(Exception e)
                {
                    LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
                }
                LogWriter.virtual.info("Inside : VirtualMachineBackupThread.performBackup()  scheduleId "+ scheduleId); 
        
                if ( scheduleId.compareTo(0l) != 0 ) 
                    throw new Exception("Server has not been licensed");
            }
            
            VMOperations vmOp = null;

            // A SOAP fault is replaced by a lock-down message. The three vim25 fault types are
            // rethrown unchanged, so their own message reaches the failed step. Any other
            // exception is replaced by a generic "could not be contacted" message.
            try 
            {
                vmOp = new VMOperations(hostURL, userName, password);// Connect to vCenter/ESX Host
            } 
            catch (SOAPFaultException e)
            {
                LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
                throw new Exception("Could not connect to Server. Lock-Down mode may be enabled on the server.");
            } 
            catch (InvalidLoginFaultMsg invalidLoginFaultMsg) 
            {
                invalidLoginFaultMsg.printStackTrace();
                LogWriter.virtual.info("Server could not be contacted");
                throw invalidLoginFaultMsg;
            } 
            catch (InvalidLocaleFaultMsg invalidLocaleFaultMsg) 
            {
                invalidLocaleFaultMsg.printStackTrace();
                LogWriter.virtual.info("Server could not be contacted");
                throw invalidLocaleFaultMsg;
            } 
            catch (RuntimeFaultFaultMsg runtimeFaultFaultMsg) 
            {
                runtimeFaultFaultMsg.printStackTrace();
                LogWriter.virtual.info("Server could not be contacted");
                throw runtimeFaultFaultMsg;
            } 
            catch (Exception e)
            {
                LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
                throw new Exception("Server could not be contacted");
            }
            
            // Covers the validation checks and the login, measured from the time the method
            // started. It is reported in whole seconds.
            connectionTime = new Date().getTime() - tempDate.getTime();
            
            VirtualBackupServerUtil.updateSteps(backupIdentifier,"Connecting to server " + hostServer,(connectionTime/1000),1,
                     "Connection to server has been established",virtualMachine.getVmId(),stepId,false);
            
            return vmOp;
        } 
        catch (Exception ex) 
        {
            // If the failure came before the step was opened, for example while parsing PORT,
            // stepId and possibly hostServer are still null when passed here.
            VirtualBackupServerUtil.updateSteps(backupIdentifier,"Connecting to server " + hostServer,0l,0,
                        hostServer + ": " + ex.getMessage(),virtualMachine.getVmId(),stepId,false);
            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
            return null;
        }
    }

      
    
    /**
     * Loads the machine and saves its configuration and files into the run's folder. It then
     * creates and loads a snapshot, retrying the creation, and sets isStarSupported and
     * snapshotLoaded as it goes. It returns the same VMOperations on success or null after closing
     * the step as failed.
     */
    private VMOperations createSnapshot(VMOperations vmOp) 
    {
        LogWriter.virtual.info("API called: VirtualMachineBackupThread.createSnapshot()");

        String vmName = (String) vmDetails.get("VM_NAME");
        Long snapshotCreationTime = null;
        Long stepId = null;

        try 
        {
            stepId = VirtualBackupServerUtil.updateSteps(backupIdentifier,"Creating snapshot of " + vmName,0l,-1,
                            "Trying to create snapshot of " + vmName, virtualMachine.getVmId(),0l,false);

            Date tempDate = new Date();
            // The cast needs CHANGE_DETAILS to be a Hashtable; if it is missing, size throws and
            // the snapshot step fails.
            Hashtable changedetails = (Hashtable) vmDetails.get("CHANGE_DETAILS"); 
            int numberOfDisksRecorded = changedetails.size();

            // When loadVMObject returns false, the run is forced to a full backup and the
            // operation order for the machine is reset through setOperationOrder.
            if ( !vmOp.loadVMObject(vmName, this.virtualMachine.getUuid(), numberOfDisksRecorded) ) // Gets the VM and verify if the data disks changed for incremental backup 
            {
                backupType = "FullBackup";
                VirtualRestoreServerUtil.setOperationOrder(virtualMachine.getVmId()) ;
            }

            // The "moid=" prefixed spec and the SSL thumbprint are put into serverDetails, which
            // travels with this run to the disk backup calls in vmBackup.
            String vmxSpec="moid="+vmOp.getVmxSpec() ;
            LogWriter.virtual.severe("VMXSPEC "+vmxSpec) ; 
            LogWriter.virtual.severe("HOST_TYPE "+serverDetails.get("HOST_TYPE")) ; 
            LogWriter.virtual.severe("SERVER_ID "+serverDetails.get("SERVER_ID")) ; 
            
            String sslThumbPrint = vmOp.getSSLThumbPrint() ;
            
            LogWriter.virtual.severe("SSL: "+sslThumbPrint);
            
            serverDetails.put("VMXSPEC", vmxSpec) ;
            serverDetails.put("SSL", sslThumbPrint) ;
            
            try
            {
                // Any exception from configureCBT aborts the snapshot stage with "CBT
                // Reconfiguration Failed" instead of going on without it.
                isStarSupported = vmOp.configureCBT(this.virtualMachine.getVmId());
            }
            catch(Exception ex)
            {
                LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
                throw new Exception("CBT Reconfiguration Failed");
            }
            
            // The per-run folder is REPOSITORY_PATH/backupIdentifier/vmId/ with the platform separator. vmBackup later sizes
            // this same folder when recording the backup.
            String append =  File.separator+backupIdentifier+File.separator+this.virtualMachine.getVmId()+File.separator ;

            // On a system whose separator is "/", a REPOSITORY_PATH of "/data/repo" with
            // backupIdentifier 51 and VM id 7 gives "/data/repo/51/7/".
            String vmFullStorage = repoDetails.get("REPOSITORY_PATH") + append ;

            try
            {
                // The configuration is saved before the paths are recorded in repoDetails; a
                // failure aborts the stage.
                vmOp.backupVMConfig(vmFullStorage) ;
            }
            catch(Exception ex)
            {
                LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
                throw new Exception("Could not Backup the configuration parameters");
            }

            // Both keys are set to the same folder; the downloader below reads REPOSITORY_VM_PATH.
            repoDetails.put("REPOSITORY_VM_PATH", vmFullStorage) ;
            repoDetails.put("PATH",vmFullStorage);

            try
            {
            	// Fetches the vmx, vmdk and nvram files into the run's folder for the datacenter
            	// of HOST_ID. Download failures are only logged and do not stop snapshot creation.
            	VirtualMachineFilesDownloader virtualMachineFilesDownloader = new VirtualMachineFilesDownloader(vmOp, vmName,vmOp.getDatacenterName(Long.parseLong(vmDetails.get("HOST_ID").toString())), (String)repoDetails.get("REPOSITORY_VM_PATH"),"vmBackup",new JSONObject());
                
                virtualMachineFilesDownloader.getVMFiles(new ArrayList<>(Arrays.asList("vmx", "vmdk", "nvram")));

            }
            catch(Exception e)
            {
            	LogWriter.virtual.severe("Exception while downloading files during Backup");
            	LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
            }

            boolean snapshotCreationStatus = false ;
            // Allows three creation attempts 30 seconds apart. If attempt 1 fails, the counter
            // drops to 2 and quiescing stays on. If attempt 2 fails, it drops to 1 and quiescing
            // is turned off for the last try. If attempt 3 fails, it drops to 0, deleteLocation is
            // called and the stage fails.
            int repeatAttempt = 3 ;
            boolean isQuiesce = true ;
            
            while(repeatAttempt>0 && !snapshotCreationStatus)
            {
                try
                {
                    // The snapshot description comes from the resource bundle of the default
                    // locale. A missing key throws before createSnapshot is called, and that
                    // counts as a failed attempt.
                    snapshotCreationStatus = vmOp.createSnapshot( isQuiesce, ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale()).getString("rmp.virtual.vmware.default_snapshot_Description") );
                    // A false result is turned into an exception so it uses the same retry and
                    // quiescing path as a thrown error.
                    if (!snapshotCreationStatus)
                        throw new Exception("Snapshot creation was rejected");
                }
                catch(Exception ex)
                {   
                	LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));

                    if( --repeatAttempt == 1)
                        isQuiesce = false ;  

                    if (repeatAttempt <= 0)
                    {   
                        // Before giving up, deleteLocation is called with the VM, this run, the
                        // repository id and every RMPStorageRepository row.
                        if( !snapshotCreationStatus )

                        LicenseHandler.deleteLocation(virtualMachine.getVmId(), backupIdentifier, Long.parseLong(repoDetails.get("REPOSITORY_ID").toString()),( CommonUtil.getPersistence().get("RMPStorageRepository", (Criteria)null) ));

                        throw new Exception("Snapshot creation was rejected") ;
                    }

                    try 
                    {
                        Thread.sleep(30000);
                    } 
                    catch (InterruptedException e) 
                    {
                        LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
                    }
                }
            }

            try 
            {
                Thread.sleep(5000);
            } 
            catch (InterruptedException e) 
            {
                LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
            }

            // If loading fails, snapshotLoaded stays false, so performBackup's cleanup does not
            // try to remove the snapshot.
            if(!vmOp.loadSnapShotData())
            {
                LogWriter.virtual.severe("Snapshot could not be loaded");
                throw new Exception("Snapshot was successfully created but could not be loaded");
            }
            LogWriter.virtual.severe("Snapshot data loaded");
            
            // This is the only place this flag becomes true.
            snapshotLoaded = true;    

            // Measured from the step's start, so it includes the configuration backup, the file
            // download and any 30-second retry pauses.
            snapshotCreationTime = new Date().getTime() - tempDate.getTime();

            VirtualBackupServerUtil.updateSteps(backupIdentifier,"Created snapshot of " + vmName,(snapshotCreationTime/1000),1,
                        "Snapshot has been created",virtualMachine.getVmId(),stepId,false);

            return vmOp;
        } 
        catch (Exception ex) 
        {
        	LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
            // The failure reuses the "Created snapshot" title but with status 0 and "vmName:
            // message" as the detail.
            VirtualBackupServerUtil.updateSteps(backupIdentifier,"Created snapshot of " + vmName,0l,0,
                        vmName + ": " + ex.getMessage(),virtualMachine.getVmId(),stepId,false);
            return null ; 
        }
    }
    
    
    /**
     * Picks one of three disk-read paths: synthetic full, incremental or full. It then measures
     * the run's folder, attaches the new change id to each disk and records the backup and
     * operation order. A NativeException is reported as an interrupted read and any other error
     * with its message; both then call deleteLocation. The finally block finishes the backup
     * operation whatever the outcome.
     */
    private void vmBackup(VMOperations vmOp) 
    {
        LogWriter.virtual.info("API called: VirtualMachineBackupThread.vmBackup()");
        
        String vmName = (String) vmDetails.get("VM_NAME");
        Long stepId = null;
        JSONArray currentDiskDetails = new JSONArray();
            
        try 
        {
            // IS_ENCRYPTED must be a Boolean; it changes only the step titles, not the read path
            // chosen here.
            if((Boolean) repoDetails.get("IS_ENCRYPTED"))
            {
                stepId = VirtualBackupServerUtil.updateSteps(backupIdentifier,"Reading and encrypting the disks of " + vmName,0l,-1,
            		    "Trying to read disks of " + vmName,virtualMachine.getVmId(),0l,false);
            }
            else
            {
                stepId = VirtualBackupServerUtil.updateSteps(backupIdentifier,"Reading the disks of " + vmName,0l,-1,
            		    "Trying to read disks of " + vmName,virtualMachine.getVmId(),0l,false);
            }
            
            Hashtable changedetails = (Hashtable) vmDetails.get("CHANGE_DETAILS");
            // The new change ids are read before the disk read. They are later stored by
            // updateChangeId and copied into each disk entry.
            Hashtable newChangedetails = vmOp.getChangeId();
            // May be null; a null order rules out both the synthetic and the incremental branch.
            Long operationOrder = VirtualBackupServerUtil.getOperationOrder(backupId, virtualMachine.getVmId());
            
            // With syntheticon true, an order above 4 and an incremental request, a synthetic full
            // backup is built; for example order 5 qualifies. getBoolean throws JSONException if
            // "syntheticon" is missing, which the outer catch reports.
            if (this.backupSettings.getBoolean("syntheticon") && operationOrder != null && operationOrder > 4 && !backupType.equalsIgnoreCase("FullBackup"))
            {
                backupType = "FullBackup";
                LogWriter.virtual.severe("Synthetic full backup starting for vm [" + vmName + "]");
                try 
                {
                    JSONObject backupDetails = new JSONObject();
                    backupDetails.put("BACKUP_ID", backupId);
                    backupDetails.put("OPERATION_ORDER", operationOrder);
                    backupDetails.put("FULL_BACKUP_VM_IDENTIFIER", VirtualBackupServerUtil.getFullBackupVmIdentifier(virtualMachine.getVmId(), backupId));
                    // The backup details give setFullDiskDiff the configuration id, the current
                    // order and the identifier of the machine's earlier full backup.
                    currentDiskDetails = vmOp.setFullDiskDiff(serverDetails, repoDetails, changedetails, null, isStarSupported, virtualMachine.getVmId(), backupIdentifier, 6, backupDetails);
                }
                catch (Exception e) 
                {
                    LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
                    // The fallback is recorded as its own step, opened and immediately closed with
                    // status 2, separate from the disk-read step.
                    Long failStepId = VirtualBackupServerUtil.updateSteps(backupIdentifier,  "Synthetic full backup triggered for" + vmName, 0l, -1, "Trying to read disks of " + vmName, virtualMachine.getVmId(), 0l, false);
                    VirtualBackupServerUtil.updateSteps(backupIdentifier, "Synthetic full backup for " + vmName + " failed.", 0l, 2, vmName + ": Disk read was interrupted. Falling back to direct full backup", virtualMachine.getVmId(), failStepId, false);
                    LogWriter.virtual.severe("Synthetic full backup failed for vm [" + vmName + "]. Falling back to direct full backup");
                    backupType = "FullBackup";
                    // The fallback repeats the plain full-backup choice: takeFullBackup without
                    // isStarSupported, otherwise takeIncrementalBackup with its full flag set to
                    // true.
                    if(!isStarSupported)
                    {
                        currentDiskDetails = vmOp.takeFullBackup(serverDetails, repoDetails, virtualMachine.getVmId(), backupIdentifier) ;
                    }
                    else 
                    {
                        try 
                        {
                            repoDetails.put("backupType", "FullBackup");
                            currentDiskDetails = vmOp.takeIncrementalBackup( serverDetails, repoDetails, changedetails, true, virtualMachine.getVmId(), backupIdentifier);
                        } 
                        catch (Exception ex) 
                        {
                            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
                            
                            // When that read throws, IS_STAR_SUPPORTED is set to false in the
                            // machine's RMPVMDetails row and in this object, and the disks are
                            // read again with takeFullBackup.
                            DataObject dataObject = CommonUtil.getPersistence().get("RMPVMDetails", new Criteria(new Column("RMPVMDetails", "VM_ID"), virtualMachine.getVmId(), 0));
                            Row row = dataObject.getFirstRow("RMPVMDetails");
                            row.set("IS_STAR_SUPPORTED", false);
                            dataObject.updateRow(row);
                            CommonUtil.getPersistence().update(dataObject);
                            isStarSupported = false;
                            
                            currentDiskDetails = vmOp.takeFullBackup(serverDetails, repoDetails, virtualMachine.getVmId(), backupIdentifier) ;
                        }
                    }
                }
            }
            else if ((changedetails.size() > 0) && (!backupType.equalsIgnoreCase("FullBackup")) && operationOrder != null && operationOrder <= 4) 
            {
                LogWriter.virtual.severe("Incremental Backup") ;

                try 
                {
                    // The false flag asks takeIncrementalBackup for an incremental read based on
                    // the stored change ids.
                    currentDiskDetails = vmOp.takeIncrementalBackup( serverDetails, repoDetails, changedetails, false, virtualMachine.getVmId(), backupIdentifier);
                } 
                catch (Exception e)
                {
                    LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
                    LogWriter.virtual.severe("Incremental Backup Failed; going for Full Backup");
                    // On failure the run becomes full. IS_STAR_SUPPORTED is cleared in the
                    // database and here, and takeFullBackup runs; if that also throws, the outer
                    // catch reports it.
                    backupType = "FullBackup";
                    
                    DataObject dataObject = CommonUtil.getPersistence().get("RMPVMDetails", new Criteria(new Column("RMPVMDetails", "VM_ID"), virtualMachine.getVmId(), 0));
                    Row row = dataObject.getFirstRow("RMPVMDetails");
                    row.set("IS_STAR_SUPPORTED", false);
                    dataObject.updateRow(row);
                    CommonUtil.getPersistence().update(dataObject);
                    this.isStarSupported = false;
                    
                    DiskReadWriteProgress diskReadWriteProgress = new DiskReadWriteProgress();
                    currentDiskDetails = vmOp.takeFullBackup(serverDetails, repoDetails, virtualMachine.getVmId(), backupIdentifier) ;
                }
            } 
            else 
            {
            	// Reached for a full request, a missing order, empty change details, or an order
            	// above 4 with synthetic backups off.
            	backupType = "FullBackup";
            	LogWriter.virtual.severe("Full Backup starting for vm [" + vmName + "]") ;
            	
                if(!isStarSupported)
                {
                    currentDiskDetails = vmOp.takeFullBackup(serverDetails, repoDetails, virtualMachine.getVmId(), backupIdentifier) ;
                }
                else 
                {
                    try 
                    {
                        // The backupType key put into repoDetails goes with this full read through
                        // takeIncrementalBackup, whose full flag is true.
                        repoDetails.put("backupType", "FullBackup");
                        currentDiskDetails = vmOp.takeIncrementalBackup( serverDetails, repoDetails, changedetails, true, virtualMachine.getVmId(), backupIdentifier);
                    } 
                    catch (Exception e) 
                    {
                        LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
                        
                        DataObject dataObject = CommonUtil.getPersistence().get("RMPVMDetails", new Criteria(new Column("RMPVMDetails", "VM_ID"), virtualMachine.getVmId(), 0));
                        Row row = dataObject.getFirstRow("RMPVMDetails");
                        row.set("IS_STAR_SUPPORTED", false);
                        dataObject.updateRow(row);
                        CommonUtil.getPersistence().update(dataObject);
                        this.isStarSupported = false;
                        
                        currentDiskDetails = vmOp.takeFullBackup(serverDetails, repoDetails, virtualMachine.getVmId(), backupIdentifier) ;
                    }
                }
            }
           
            // Stays 0 if sizing the folder throws, and 0 is then recorded as the backup size.
            long size = 0 ;
            
            String repositoryPath = repoDetails.get("REPOSITORY_PATH").toString();
            try 
            {
                // The replaceAll doubles every backslash: the regex matches one backslash and the
                // replacement writes two, so "C:\repo" becomes "C:\\repo". The run and VM ids are
                // then appended as in createSnapshot, without a trailing separator.
                size = VMRepositoryServer.directorySize((new File(repositoryPath.replaceAll("\\\\","\\\\\\\\") + File.separator + backupIdentifier + File.separator + this.virtualMachine.getVmId()).toPath()));
            } 
            catch (Exception ex) 
            {
            	LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
            }
            
            // Called with both the old and the new change tables before the per-disk entries are
            // updated.
            VMBackupServer.updateChangeId(backupId, this.virtualMachine.getVmId(), changedetails, newChangedetails);

            for(int i=0 ; i < currentDiskDetails.length() ;i++)
            {
                try
                { 
                    // DISK_ID is parsed to an Integer and used as the key into the new change
                    // table; "2000" looks up key 2000. A missing or non-numeric id throws, and the
                    // catch stores an empty CHANGE_ID for that disk.
                    currentDiskDetails.getJSONObject(i).put("CHANGE_ID" ,newChangedetails.get(Integer.parseInt(currentDiskDetails.getJSONObject(i).get("DISK_ID").toString())).toString());
                }
                catch(Exception e)
                {
                	LogWriter.virtual.severe(e.getMessage());
                    currentDiskDetails.getJSONObject(i).put("CHANGE_ID","");
                }
            }

            LogWriter.virtual.info("currentDiskDetails.toString() "+currentDiskDetails.toString());
            // The returned array replaces the local one and is what gets recorded below.
            currentDiskDetails = vmOp.putDatastoreURLinDiskDetails(currentDiskDetails);
            LogWriter.virtual.info("currentDiskDetails.toString() "+currentDiskDetails.toString());

            // Records the backup with the final backupType and isStarSupported, which may differ
            // from what was requested. SECRETKEY must be present, because its toString would
            // otherwise throw into the outer catch.
            long backupVMIdentifier = VirtualBackupServerUtil.populateBackedupDetails("Backup", this.virtualMachine.getVmId(), backupIdentifier, backupId, currentDiskDetails, size,  backupType, isStarSupported, (Boolean)repoDetails.get("IS_ENCRYPTED"), repoDetails.get("SECRETKEY").toString(), false);
            VirtualBackupServerUtil.updateOperationOrder(this.backupId, this.virtualMachine.getVmId(), backupType);
            
            // Only full backups register their record as the machine's full-backup identifier,
            // together with the final isStarSupported value.
            if(backupType.equalsIgnoreCase("FullBackup"))
                VMBackupServer.updateFullBackupVMIdentifierAndIsStarBackup(backupId, this.virtualMachine.getVmId(), backupVMIdentifier, isStarSupported);

            if((Boolean)repoDetails.get("IS_ENCRYPTED"))
            {
                // getBackupType turns the final type into the title prefix, so a run switched to
                // full reports as "Full Backup".
                VirtualBackupServerUtil.updateSteps(backupIdentifier,getBackupType(backupType) + "   : Read and encrypt the disks of " + vmName,0l,1,
                		                "Disks have been backed up",virtualMachine.getVmId(),stepId,false);
            }
            else
            {
                VirtualBackupServerUtil.updateSteps(backupIdentifier,getBackupType(backupType) + "   : Read disks of " + vmName,0l,1,
                        "Disks have been backed up",virtualMachine.getVmId(),stepId,false);
            }
        }
        catch(NativeException ne)
        {
        	// Marks the disk-read step as interrupted, then calls deleteLocation for this run; an
        	// error from deleteLocation is only printed.
        	LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ne));
        	if((Boolean) repoDetails.get("IS_ENCRYPTED"))
            {
        		VirtualBackupServerUtil.updateSteps(backupIdentifier,getBackupType(backupType) + "   : Read and encrypt disks of " + vmName,0l,0,
        				vmName+": Disk read was interrupted",virtualMachine.getVmId(),stepId,false);
            }
            else
            {
            	VirtualBackupServerUtil.updateSteps(backupIdentifier,getBackupType(backupType) + "   : Read disks of " + vmName,0l,0,
        				vmName+": Disk read was interrupted",virtualMachine.getVmId(),stepId,false);
            }
            try 
            { LicenseHandler.deleteLocation(virtualMachine.getVmId(), backupIdentifier, Long.parseLong(repoDetails.get("REPOSITORY_ID").toString()),( CommonUtil.getPersistence().get("RMPStorageRepository", (Criteria)null) )); 
            } 
            catch (Exception ex) 
            {
            ex.printStackTrace();
           }
        }
        catch(Exception ex)
        {
        	// Fails the step with the exception's message. If writing that step throws, a "Disk
        	// not found" step is tried instead. The finally block calls deleteLocation in either
        	// case.
        	LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
            try 
            {
                if((Boolean) repoDetails.get("IS_ENCRYPTED"))
                {
                	 VirtualBackupServerUtil.updateSteps(backupIdentifier,getBackupType(backupType) + "   : Read and encrypt disks of " + vmName,0l,0,
                			 vmName+": " + ex.getMessage(),virtualMachine.getVmId(),stepId,false);
                }
                else
                {
                	VirtualBackupServerUtil.updateSteps(backupIdentifier,getBackupType(backupType) + "   : Read disks of " + vmName,0l,0,
                			vmName+": " + ex.getMessage(),virtualMachine.getVmId(),stepId,false);
                }
            }
            catch(Exception e)
            {
            	LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
                if((Boolean) repoDetails.get("IS_ENCRYPTED"))
                {
                    VirtualBackupServerUtil.updateSteps(backupIdentifier,getBackupType(backupType) + "   : Read and encrypt disks of " + vmName,0l,0,
                		    vmName+": Disk not found",virtualMachine.getVmId(),stepId,false); 
                }
                else
                {
                    VirtualBackupServerUtil.updateSteps(backupIdentifier,getBackupType(backupType) + "   : Read disks of " + vmName,0l,0,
                		    vmName+": Disk not found",virtualMachine.getVmId(),stepId,false);
                }
            }
            finally
            {
              try {
                    LicenseHandler.deleteLocation(virtualMachine.getVmId(), backupIdentifier, Long.parseLong(repoDetails.get("REPOSITORY_ID").toString()),( CommonUtil.getPersistence().get("RMPStorageRepository", (Criteria)null) )); 
              }
              catch (Exception ex1) 
              {
                ex1.printStackTrace();
              }
            }
        }
        finally
      {
        // Runs after success and after both failure paths, passing the repository path with
        // "Started" and "Backup is in progress".
        VMBackupServer.finishPopulatingBackupOperation(backupIdentifier,repoDetails.get("REPOSITORY_PATH").toString(),"Started","Backup is in progress");
      }
    }
    
    /**
     * The parameter shadows the field and is passed the field's current value. Only "FullBackup"
     * (any case) maps to "Full Backup"; every other value maps to "Incremental Backup", and a null
     * value throws NullPointerException.
     */
    private String getBackupType(String backupType)
    {
        if (backupType.equalsIgnoreCase("FullBackup"))
            return "Full Backup"; 
        else
            return "Incremental Backup" ; 
    }
}
