package com.calvodex.rmp.virtual.restore;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ErrorCode;
import com.calvodex.rmp.virtual.VMOperations;
import com.calvodex.rmp.virtual.configuration.VMConfigurationServer;
import com.calvodex.rmp.virtual.configuration.VirtualConfigurationServerUtil;
import com.calvodex.rmp.virtual.flowhandler.restore.RestoreTask;
import com.calvodex.rmp.virtual.flowhandler.vm.VMWareFLRThread;
import com.vmware.vim25.InvalidLocaleFaultMsg;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.ws.soap.SOAPFaultException;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class VMRestoreServer {

	/**
	 * Resets the restore row to "Started" with a fresh time and initiator, clears the old step
	 * history, and reruns the restore. Returns "isSuccess" true, or an error code and message when
	 * the rerun ends failed.
	 */
	public static JSONObject retryRestore(Long restoreId, String initiator) {
	    LogWriter.virtual.info("API called: VMRestoreServer.retryRestore("+restoreId+")");
		JSONObject status=new JSONObject();
		try{
            // The same criteria drives both the update and the re-read, so the row read below
            // always carries the new time, status and initiator.
            Criteria c=new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER"),restoreId,QueryConstants.EQUAL);
            UpdateQuery s=new UpdateQueryImpl("RMPVMRestore");
            s.setCriteria(c);
            Timestamp resTime=new Timestamp(new Date().getTime());
            s.setUpdateColumn("RESTORE_TIME",resTime);
            s.setUpdateColumn("RESTORE_STATUS", "Started");
            s.setUpdateColumn("INITIATOR", initiator);
            CommonUtil.getPersistence().update(s);
            DataObject dobject=CommonUtil.getPersistence().get("RMPVMRestore", c);
            Row row=dobject.getFirstRow("RMPVMRestore");
            // RESTORE_TYPE_INT is parsed through toString, so a null column value throws and lands
            // in the outer catch, returning an empty status object.
            int resType = Integer.parseInt(row.get("RESTORE_TYPE_INT").toString());
            
            // Restore type 5 takes the file-level branch: it mounts the backup and runs the FLR
            // thread on the caller's thread, since run() is called directly rather than start().
            if(resType == 5)
            {
            	
            	JSONObject flrDetails = VirtualRestoreServerUtil.getFLRDetails(restoreId);
            	Criteria criteria = new Criteria(Column.getColumn("RMPVirtualRestoreSteps", "RESTORE_IDENTIFIER"), restoreId, QueryConstants.EQUAL);
            	DataObject dataObject=CommonUtil.getPersistence().get("RMPVirtualRestoreSteps", criteria);
            	// Rows are removed only from the fetched DataObject here and it is never passed to
            	// update, unlike the non-FLR branch.
            	dataObject.deleteRows("RMPVirtualRestoreSteps", criteria);
               	mountBackup(Long.parseLong(flrDetails.get("backupVMId").toString()));
            	VMWareFLRThread vmwareFLRThread =new VMWareFLRThread(restoreId, 2, "", "", "", flrDetails.getJSONArray("flrDetails"), VirtualRestoreServerUtil.getFLRDestination(restoreId));
            	vmwareFLRThread.run();
            	
            	status.put("isSuccess", true);
            }
            else
            {
            	// A cast to ArrayList is required; getFailedVMs returns a JSON-style map whose
            	// "failedVMs" entry is expected to hold an ArrayList of VM ids.
            	ArrayList<Long> failedVMs=(ArrayList<Long>)VirtualRestoreServerUtil.getFailedVMs(restoreId).get("failedVMs");
            	ArrayList<Long> otherSteps = new ArrayList<Long>();
            	// VM_ID 0 and Long.MAX_VALUE mark steps that belong to the restore as a whole
            	// rather than to one VM, so they are cleared along with the failed VMs' steps.
            	otherSteps.add(0L);
            	otherSteps.add(Long.MAX_VALUE);
	            Criteria criteria = new Criteria(Column.getColumn("RMPVirtualRestoreSteps", "RESTORE_IDENTIFIER"), restoreId, QueryConstants.EQUAL);
	            // With no failed VMs, the criteria stays on RESTORE_IDENTIFIER alone and every
	            // step row of this restore is deleted before the retry.
	            if(failedVMs.size() > 0)
	            criteria = criteria.and(
	            		new Criteria(Column.getColumn("RMPVirtualRestoreSteps", "VM_ID"), otherSteps.toArray(), QueryConstants.IN).
	            		or(new Criteria(Column.getColumn("RMPVirtualRestoreSteps", "VM_ID"), failedVMs.toArray(), QueryConstants.IN))
	            		);
	            DataObject dataObject=CommonUtil.getPersistence().get("RMPVirtualRestoreSteps", criteria);
	            dataObject.deleteRows("RMPVirtualRestoreSteps", criteria);
	            // deleteRows only marks rows in the in-memory DataObject; the update call is what
	            // removes them from the database.
	            CommonUtil.getPersistence().update(dataObject);

	            RestoreTask.retryRunTask(restoreId, failedVMs);
            
	            // The retry runs synchronously above, so the status read here reflects the
	            // finished retry, not a still-running one.
	            if(isRestoreFailed(restoreId))
	            {
	            	status.put("errorCode", ErrorCode.RESTORE_FAILED.getId());
	            	status.put("errorMsg", ErrorCode.RESTORE_FAILED.getMsg());
	            }
	            else
	                status.put("isSuccess", true);
            }
         }catch(Exception e){
	    	 LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
	     }
		return status;
	}
    /**
     * Counts restores of the given type whose status is "Started" or "Running". Returns {"active":
     * n}, with n being 0 when none match, or null if the query throws.
     */
    static JSONObject getActiveRestores(Integer restoreType) {
      LogWriter.virtual.info("API called: VMRestoreServer.getActiveRestores()");
      try {
          JSONObject returnObject=new JSONObject();
          Criteria cr1 = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_STATUS"), "Running", QueryConstants.EQUAL);
          Criteria cr2 = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_STATUS"), "Started", QueryConstants.EQUAL);
          Criteria typeCriteria = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_TYPE_INT"), restoreType, QueryConstants.EQUAL);
          DataObject dataObject=CommonUtil.getPersistence().get("RMPVMRestore", (cr2.or(cr1)).and(typeCriteria));
          Iterator rowCounter=dataObject.getRows("RMPVMRestore");
          long activeResCount=0L;
          // Rows are only counted; the row value is not used.
          while(rowCounter.hasNext())
          {
              Row row=(Row)rowCounter.next();
              activeResCount=activeResCount+1;
          }
          returnObject.put("active", activeResCount);
          return returnObject;
      } catch (Exception e) {
          LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
      }
      return null;
  }
    /**
     * For each name, finds its live-migrate row for this restore, removes the local repository
     * folder for that VM id, then powers off and deletes the VM on its host and clears
     * INSTANCE_UUID. A failure on one name is logged as a failed step and the loop moves on to the
     * next name.
     */
    public static void checkAndDeleteVM(Long restoreId, ArrayList<String> vmnames) {
        String uuid=null;
        String serverName = null;
        String userName = null;
        String password = null;
        Integer port = 0;
        VMOperations vmOp=null;
        Long connectionTime = 0L;
        Long vmid=0L;
        Date tempDate = new Date();
        long stepId = 0;
        for(int i=0; i<vmnames.size(); i++)
        {
            String vmname = vmnames.get(i);
            try
            {
                Criteria criteria1 = new Criteria(Column.getColumn("rmplivemigratevmslist", "RESTORE_IDENTIFIER"), restoreId, QueryConstants.EQUAL);
                Criteria criteria2 = new Criteria(Column.getColumn("rmplivemigratevmslist", "NEW_VM_NAME"), vmname, QueryConstants.EQUAL);
                DataObject dataObject=CommonUtil.getPersistence().get("rmplivemigratevmslist", criteria1.and(criteria2));
                Row row=dataObject.getFirstRow("rmplivemigratevmslist");
                vmid=Long.parseLong(row.get("VM_ID").toString());

                String homeDir = System.getProperty("server.home");
                // The repository path keeps server.home only up to just past the first pair of
                // backslashes, then appends "\<vmid>\". If no pair is present, indexOf gives -1
                // and the prefix is empty.
                String repoPath = homeDir.substring(0, homeDir.indexOf("\\\\")+1)+"\\"+vmid+"\\";
                File dir = new File(repoPath);
                // The local folder is deleted before the UUID check, so it is removed even for
                // rows that have no instance UUID and are skipped.
                FileUtils.deleteDirectory(dir);
                if (row.get("INSTANCE_UUID") != null)
                    uuid = row.get("INSTANCE_UUID").toString();
                else continue;
                // The step id returned here is passed back into the completion or failure entry so
                // that both update the same history step.
                stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Deleting Existing VM : "+vmname, 0L, -1, "Deleting VM Successfull", 0L, 0L, false);
                SelectQuery squery = new SelectQueryImpl(Table.getTable("RMPVMRestore"));
                squery.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_NAME"));
                squery.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "USERNAME"));
                squery.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "PASSWORD"));
                squery.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "PORT"));

                Join join1 = new Join("RMPVMRestore", "RMPVSPHEREDetails", new Criteria(Column.getColumn("RMPVMRestore","RESTORE_HOST_ID"),Column.getColumn("RMPVSPHEREDetails","VSPHERE_HOST_ID"), QueryConstants.EQUAL),Join.INNER_JOIN);
                squery.addJoin(join1);
                Join join2 = new Join("RMPVSPHEREDetails", "RMPVirtualServerDetails", new Criteria(Column.getColumn("RMPVSPHEREDetails","SERVER_ID"),Column.getColumn("RMPVirtualServerDetails","SERVER_ID"), QueryConstants.EQUAL),Join.INNER_JOIN);
                squery.addJoin(join2);
                Criteria criteria = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER"), restoreId, QueryConstants.EQUAL);
                squery.setCriteria(criteria);
                // Only the first joined row is read; sorting by PORT ascending makes that choice
                // stable when the join returns several server rows.
                squery.addSortColumn(new SortColumn(Column.getColumn("RMPVirtualServerDetails", "PORT"), true));
                squery.setRange(new Range(1,-1));

                CustomViewRequest cvReques=new CustomViewRequest(squery);
                CustomViewManager cvManager=(CustomViewManager)BeanUtil.lookup("TableViewManager");
                ViewData viewData=cvManager.getData(cvReques);
                CVTableModel model=(CVTableModel)viewData.getModel();
                int rowcount=model.getRowCount();
                // When no server row matches, the values from the previous loop pass are kept, or
                // nulls and port 0 on the first pass.
                if(rowcount!=0){
                    serverName=model.getValueAt(0, 0).toString();
                    userName=model.getValueAt(0, 1).toString();
                    password=model.getValueAt(0, 2).toString();
                    port= Integer.parseInt(model.getValueAt(0, 3).toString());
                }

                    try{
                        URL hostURL=null;
                        try {
                            // A malformed URL is only logged, so VMOperations is built with a null
                            // URL and fails in the catch-all below.
                            hostURL = new URL("https://"+serverName+":"+port+"/sdk");
                        } catch (MalformedURLException ex) {
                            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
                        }
                        vmOp = new VMOperations(hostURL, userName, password);
                    }catch(SOAPFaultException e)
                    {
                        LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
                        LogWriter.virtual.severe("Unable to contact server SOAPFaultException "+serverName);
                        throw new Exception("Could not connect to server. Lock-Down mode may be enabled on the server.");
                    } catch (InvalidLoginFaultMsg invalidLoginFaultMsg) {
                        invalidLoginFaultMsg.printStackTrace();
                        LogWriter.virtual.info("Server could not be contacted");
                        throw invalidLoginFaultMsg;
                    } catch (InvalidLocaleFaultMsg invalidLocaleFaultMsg) {
                        invalidLocaleFaultMsg.printStackTrace();
                        LogWriter.virtual.info("Server could not be contacted");
                        throw invalidLocaleFaultMsg;
                    } catch (RuntimeFaultFaultMsg runtimeFaultFaultMsg) {
                        runtimeFaultFaultMsg.printStackTrace();
                        LogWriter.virtual.info("Server could not be contacted");
                        throw runtimeFaultFaultMsg;
                    }catch(Exception e) {
                        LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
                        LogWriter.virtual.severe("Unable to contact server Exception"+serverName);
                        throw new Exception("Server could not be contacted");
                    }
                    // The VM is looked up by both name and instance UUID. If it is not found,
                    // nothing is deleted, but the step is still recorded as successful below.
                    if(vmOp.loadVMObject(vmname,uuid,true))
                    {
                        vmOp.powerOffVM();
                        vmOp.deleteVM();
                        // Clearing INSTANCE_UUID makes later calls skip this row through the
                        // continue above.
                        row.set("INSTANCE_UUID", null);
                        dataObject.updateRow(row);
                        CommonUtil.getPersistence().update(dataObject);
                    }
                    // connectionTime is measured from before the loop started, so each entry
                    // reports the total time elapsed so far, not the time for this VM.
                    connectionTime = (new Date().getTime()-tempDate.getTime());
                    VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "VM : "+vmname+" deleted succesfully", connectionTime, 1, "Deleting VM Successfull", 0L, stepId, false);
            }
            catch (Exception e) {
                LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
                VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Deleting VM : "+vmname+" failed", connectionTime, 0, e.getMessage(), 0L, stepId, false);
            }

        }
    }
    /**
     * A desHostId of 0 means the VMs are restored to their own hosts, so the servers behind the
     * selected VM ids are refreshed. Otherwise only the parent server of the destination host is
     * refreshed. Returns false on failure so the caller can carry on with the restore.
     */
    public static boolean refreshServerVMs(Long desHostId,ArrayList selVMsIds)
	{
		if(desHostId==0)
		{
			try
			{
				JSONArray serverArray=getServerList(selVMsIds);
				VMConfigurationServer.refreshServerDetails(serverArray);
			}
			catch(Exception e)
			{
				LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
				LogWriter.virtual.info("Refresh Server details during restore failed, but proceed with restore.");
				return false;
			}				
		}
		else
		{
			try
			{
				VMConfigurationServer.refreshServerDetails(new JSONArray().put(VirtualConfigurationServerUtil.getParentServer(desHostId).getLong("serverid")));
			}
			catch(Exception e)
			{
				LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
				LogWriter.virtual.info("Refresh Server details during restore failed, but proceed with restore.");
				return false;
			}	
		}
		
		return true;
	}
    /**
     * Reports selected VM names that already exist, ignoring case, on the target, as {"status",
     * "vmNames"}. For restores to the original location with isFullRestore set, it also returns
     * "vmsTobeDeleted", the selected ids that still exist on their own host.
     */
    public static JSONObject checkVMName(Long desHostId, ArrayList selVMs, ArrayList selVMsIds, Boolean isFullRestore) {
        LogWriter.virtual.info("API called: VMRestoreServer.checkVMName("+desHostId+","+ selVMs+ ","+ selVMsIds+ ","+ isFullRestore+")" );
        JSONObject selectedValue = new JSONObject();
        JSONArray vmList = new JSONArray();
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("RMPVMDetails", "IS_DELETED"), false, QueryConstants.EQUAL);
            // For a vCenter, the name check spans every vSphere host under that server, not only
            // the chosen host.
            if(desHostId != 0)
            {
                ArrayList currentVms = new ArrayList();
                ArrayList<Long> desHostIds = new ArrayList<Long>();
                Criteria criteria1 = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), (Object)desHostId, QueryConstants.EQUAL);
                DataObject dataObject=CommonUtil.getPersistence().get("RMPVSPHEREDetails", criteria1);
                Row serverRow = dataObject.getFirstRow("RMPVSPHEREDetails");
                // This cast assumes SERVER_ID is stored as a Long; a missing host row makes
                // getFirstRow or the cast throw, and only the logged catch handles it.
                long serverId = (Long)serverRow.get("SERVER_ID");
                criteria1 = new Criteria(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"), serverId, QueryConstants.EQUAL);
                dataObject=CommonUtil.getPersistence().get("RMPVirtualServerDetails", criteria1);
                serverRow = dataObject.getFirstRow("RMPVirtualServerDetails");
                // host type "1" is a vCenter server
                if(serverRow.get("HOST_TYPE").equals("1"))
                {
                    selectedValue.put("isvCenter", true);

                    JSONArray vsphereArray = VirtualConfigurationServerUtil.getVspheres(serverId);
                    for(int i = 0; i < vsphereArray.length(); i++ )
                    {
                        JSONObject obj = (JSONObject)vsphereArray.get(i);
                        desHostIds.add((Long)obj.get("vsphereid"));
                    }
                    criteria = criteria.and(new Criteria(Column.getColumn("RMPVMDetails", "VSPHERE_HOST_ID"),  desHostIds.toArray(), QueryConstants.IN));
                }
                else
                criteria = criteria.and(new Criteria(Column.getColumn("RMPVMDetails", "VSPHERE_HOST_ID"), desHostId, QueryConstants.EQUAL));
                dataObject=CommonUtil.getPersistence().get("RMPVMDetails", criteria);
                Iterator iterator=dataObject.getRows("RMPVMDetails");
                while(iterator.hasNext())
                {
                    Row row=(Row)iterator.next();
                    currentVms.add(row.get("VM_NAME").toString().toLowerCase());
                }
                for(int i=0;i<selVMs.size();i++)
                {
                    if(currentVms.contains(selVMs.get(i).toString().toLowerCase()))
                        vmList.put(selVMs.get(i).toString());
                }
                if(vmList.length()>0){
                    selectedValue.put("status",true);
                    selectedValue.put("vmNames",vmList);
                }
                else
                selectedValue.put("status",false);
            }
            else
            {
                // The table is shared across the loop and is never cleared, so a VM from an
                // earlier selected VM's host can still match a later name.
                Hashtable currentVMHashTable = new Hashtable();
                if(isFullRestore){
                    JSONArray vmsTobeDeleted = new JSONArray();
                    for(int j=0;j<selVMs.size();j++){
                        desHostId = getHostIdofVmId(Long.parseLong(selVMsIds.get(j).toString()));
                        Criteria criteriaSameHost = new Criteria(Column.getColumn("RMPVMDetails", "IS_DELETED"), false, QueryConstants.EQUAL);
                        criteriaSameHost = criteriaSameHost.and(new Criteria(Column.getColumn("RMPVMDetails", "VSPHERE_HOST_ID"), desHostId, QueryConstants.EQUAL));
                        DataObject dataObject=CommonUtil.getPersistence().get("RMPVMDetails", criteriaSameHost);
                        Iterator iterator=dataObject.getRows("RMPVMDetails");
                        while(iterator.hasNext())
                        {
                            Row row=(Row)iterator.next();
                            currentVMHashTable.put(row.get("VM_ID").toString(),row.get("VM_NAME").toString().toLowerCase());
                        }
                        for (Iterator keyIterator = currentVMHashTable.keySet().iterator(); keyIterator.hasNext();) {
                    	String currentVMidInIterator = keyIterator.next().toString();
                        // A clash counts only when the same name belongs to a different VM id,
                        // since a VM with its own id is the one being restored over. The name can
                        // be added more than once if several ids share it.
                        if(currentVMHashTable.get(currentVMidInIterator).toString().equalsIgnoreCase(selVMs.get(j).toString().toLowerCase()) && !currentVMidInIterator.equalsIgnoreCase(selVMsIds.get(j).toString()))
	                                vmList.put(selVMs.get(j).toString());
	                    if(currentVMidInIterator.equalsIgnoreCase(selVMsIds.get(j).toString()))
	                    	vmsTobeDeleted.put(selVMsIds.get(j).toString());
	                }
                    }
                    selectedValue.put("vmsTobeDeleted",vmsTobeDeleted);
                }
                else{
                    for(int j=0;j<selVMs.size();j++)
                    {
                        desHostId = getHostIdofVmId(Long.parseLong(selVMsIds.get(j).toString()));
                        Criteria criteriaSameHost = new Criteria(Column.getColumn("RMPVMDetails", "IS_DELETED"), false, QueryConstants.EQUAL);
                        criteriaSameHost = criteriaSameHost.and(new Criteria(Column.getColumn("RMPVMDetails", "VSPHERE_HOST_ID"), desHostId, QueryConstants.EQUAL));
                        DataObject dataObject=CommonUtil.getPersistence().get("RMPVMDetails", criteriaSameHost);
                        Iterator iterator=dataObject.getRows("RMPVMDetails");
                        while(iterator.hasNext())
                        {
                            Row row=(Row)iterator.next();
                            currentVMHashTable.put(row.get("VM_ID").toString(),row.get("VM_NAME").toString().toLowerCase());
                        }

                        // The containsValue check lets the key scan be skipped when the name is
                        // absent; the result is the same without it.
                        if(currentVMHashTable.containsValue(selVMs.get(j).toString().toLowerCase())){
                        	for (Iterator keyIterator = currentVMHashTable.keySet().iterator(); keyIterator.hasNext();) {
                        		String currentVMidInIterator = keyIterator.next().toString();
                                if(currentVMHashTable.get(currentVMidInIterator).toString().equalsIgnoreCase(selVMs.get(j).toString().toLowerCase())&& !currentVMidInIterator.equalsIgnoreCase(selVMsIds.get(j).toString()))
	                                vmList.put(selVMs.get(j).toString());
	                    	}
                        }
                    }
                }
                if(vmList.length()>0)
                {
                    selectedValue.put("status", true);
                    selectedValue.put("vmNames", vmList);
                }
                else
                    selectedValue.put("status", false);
            }
        }catch(Exception e){
        	LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
            LogWriter.virtual.severe("Check VM Names Failed.");
        }
        return selectedValue;
    }
}
