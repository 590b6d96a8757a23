package com.calvodex.rmp.virtual.restore;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ErrorCode;
import com.calvodex.rmp.virtual.VMOperations;
import com.calvodex.rmp.virtual.flowhandler.vm.VirtualMachine;
import com.calvodex.rmp.virtual.flowhandler.vm.VirtualMachineManager;
import com.vmware.vim25.InvalidLocaleFaultMsg;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.ws.soap.SOAPFaultException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Restore-side checks against the virtual servers: VM snapshot presence, restore status, restore
 * history and live disk details. Every public method here logs its own exceptions and returns a
 * partial or default result instead of throwing.
 */
public class VMRestoreServer {

	/**
	 * Returns flags and the names and ids of selected VMs that already have snapshots. An empty
	 * list gives no VMs, isVMLocked false and isConnectionEstablished true. Any exception escaping
	 * the loop returns an empty JSONObject without these keys.
	 */
	public static JSONObject checkSnapshots(ArrayList<Long> selVMList){
		LogWriter.virtual.info("API called: VMRestoreServer.checkSnapshots("+selVMList.toString()+")");
		JSONObject retVal = new JSONObject();
		// hostId, serverId, uuid, vmName and vmOp are declared outside the loop, so a lookup that
		// finds no row or throws for one VM keeps the previous VM's values. In that case the
		// previous connection and uuid are used for this VM's snapshot check.
		Long serverId = null;
		Long hostId = null;
		VMOperations vmOp= null;
		String uuid = null;
		JSONArray snapshotsExistingVMs = new JSONArray();
		JSONArray snapshotsExistingVMIds = new JSONArray();
		String vmName=null;
		boolean isVMLocked=false;
		boolean isConnectionEstablished=true;
	    try {
			for(int i =0;i<selVMList.size();i++)
			{
				Long vmId = selVMList.get(i);
				VirtualMachineManager.getCollectionManager().registerVirtualMachine(vmId);
				VirtualMachine virtualMachine = VirtualMachineManager.getCollectionManager().getVirtualMachine(vmId);
				// The first locked VM stops the loop, so VMs after it are neither registered nor
				// checked. Snapshot lists then cover only the VMs before it.
				if(virtualMachine.isLocked()){
					isVMLocked = true;
					break;
				}
				try {
	                Criteria criteria = new Criteria(Column.getColumn("RMPVMDetails", "VM_ID"), vmId, 0);
					DataObject dataObject = CommonUtil.getPersistence().get("RMPVMDetails", criteria);
					// The lookup is by VM_ID, and only the first matching row is read.
					if(dataObject.size("RMPVMDetails") != -1) {
						Row vmRow = dataObject.getFirstRow("RMPVMDetails");
						hostId = (Long) vmRow.get("VSPHERE_HOST_ID");
						uuid = (String) vmRow.get("INSTANCE_UUID");
						vmName = (String) vmRow.get("VM_NAME");
						LogWriter.virtual.info("Inside checkSnapshots() after getting serverId "+hostId);
					}
				}
				catch(Exception e) {
					LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
				}

				try {
	                // A null hostId, left when no VM row was read on the first pass, is passed
	                // into this criteria as is.
	                Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), hostId, 0);
					DataObject dataObject = CommonUtil.getPersistence().get("RMPVSPHEREDetails", criteria);
					if(dataObject.size("RMPVSPHEREDetails") != -1) {
						Row vSphereRow = dataObject.getFirstRow("RMPVSPHEREDetails");
						serverId = (Long) vSphereRow.get("SERVER_ID");
						LogWriter.virtual.info("Inside checkSnapshots() after getting serverId "+serverId);
					}
				}
				catch(Exception e) {
					LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
				}
				try {
	                Criteria criteria = new Criteria(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"), serverId, 0);
					DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualServerDetails", criteria);
					if(dataObject.size("RMPVirtualServerDetails") != -1) {
						Row serverRow = dataObject.getFirstRow("RMPVirtualServerDetails");
						String serverName = serverRow.get("SERVER_NAME").toString();
						String userName = serverRow.get("USERNAME").toString();
						String password = serverRow.get("PASSWORD").toString();
						Integer port = Integer.parseInt(serverRow.get("PORT").toString());
						// A new connection is opened for every VM in the list, even when
						// consecutive VMs share a server.
						try {
					    	URL hostURL = null;
							try {
								// The port is parsed from the stored value first, so a non-numeric
								// PORT throws NumberFormatException. That is caught by the outer
								// handler and marks the connection as failed.
								hostURL = new URL("https://"+serverName+":"+port+"/sdk");
							} catch (MalformedURLException ex) {
								// On a malformed URL, hostURL stays null and the VMOperations
								// constructor still runs with it.
								isConnectionEstablished = false;
								LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
							}
					    	vmOp = new VMOperations(hostURL,userName,password);
					    }
					    catch (SOAPFaultException e) {
					    	isConnectionEstablished = false;
					    	LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
					    	LogWriter.virtual.severe("Unable to contact server SOAPFaultException "+serverName );
					    	// The rethrown exceptions here are all caught by the handler below.
					    	// That handler sets isConnectionEstablished false and continues with
					    	// the next VM, so one unreachable server does not end the loop.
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
						}
					    catch (Exception e) {
					    	isConnectionEstablished = false;
					    	LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
					    	LogWriter.virtual.severe("Unable to contact server Exception"+serverName);
					    	throw new Exception("Server could not be contacted");
					    }
					}
				}
				catch(Exception e) {
					isConnectionEstablished = false;
					LogWriter.virtual.info("Inside VMRestoreServer.checkSnapshots()  Exceptions while getting serverID in RMP_VSPHERE_DETAILS");
					LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
				}
				// vmOp is never reset, so a VM whose connection failed can still be checked
				// through an earlier VM's connection.
				if(vmOp != null) {
					if(vmOp.checkForSnapshots(uuid))
					{
						snapshotsExistingVMs.put(vmName);
						snapshotsExistingVMIds.put(vmId);
					}
				}
			}
			retVal.put("isVMLocked",isVMLocked);
			retVal.put("isConnectionEstablished",isConnectionEstablished);
			retVal.put("VMsContainingSnapshots", snapshotsExistingVMs);
			retVal.put("VMsContainingSnapshotsIds", snapshotsExistingVMIds);
	    }catch(Exception e) {

	    	LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
	    }
	    return retVal;
	}

	/**
	 * Returns true only when a matching restore row exists and its status is "Failed", compared
	 * ignoring case. No row, any other status or any exception gives false.
	 */
	public static Boolean isRestoreFailed(long restoreIdentifier) {
		Boolean restoreFailed = false;
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER"), restoreIdentifier,0);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPVMRestore", criteria);
            if(dataObject.isEmpty())
            	return restoreFailed;
            // getRow returns a single row, so if more than one restore shares this identifier, the
            // one used is not chosen by this code.
            Row row = dataObject.getRow("RMPVMRestore");
            if(!row.get("RESTORE_STATUS").toString().equalsIgnoreCase("Failed"))
            	return restoreFailed;
            restoreFailed = true;
            return restoreFailed;
		}
		catch (Exception ex) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
		}
		return restoreFailed;

	}
	/**
	 * This method returns the restore schedule history of the records matching the criteria,
	 * sorted by restore identifier in descending order
	 *
	 * @param criteria Criteria to perform the search
	 * @return JSONArray
	 */
	public static JSONArray getRestoreScheduleHistory(Criteria criteria)
	{
		LogWriter.virtual.info("API Called: VMBackupServer.getRestoreScheduleHistory()");
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("RMPVMRestore", criteria);
			// Sorting is done in memory on the fetched DataObject, newest identifier first, with
			// no limit on the number of rows.
			dataObject.sortRows("RMPVMRestore", new SortColumn[]{new SortColumn("RMPVMRestore", "RESTORE_IDENTIFIER", false)});
			Iterator rowIterator = dataObject.getRows("RMPVMRestore");
			JSONArray scheduleHistoryArray = new JSONArray();

			while (rowIterator.hasNext()) {
				JSONObject jSONObject = new JSONObject();
				Row row = (Row) rowIterator.next();
				// The unboxing casts throw NullPointerException if an identifier, duration or type
				// column is null. Any such row makes the whole method return null, not a partial
				// array.
				long restoreIdentifier = ((Long) row.get("RESTORE_IDENTIFIER")).longValue();
				long restoreDuration = ((Long) row.get("RESTORE_DURATION")).longValue();
				int restoreType = ((Integer) row.get("RESTORE_TYPE_INT")).intValue();
				String status = row.get("RESTORE_STATUS").toString();
				JSONObject optionsColumn = null;
				if(row.get("OPTIONS") != null) {optionsColumn = new JSONObject(row.get("OPTIONS").toString());}
				// A new formatter is created per row. SimpleDateFormat is not thread-safe, so a
				// single shared instance would need synchronization.
				SimpleDateFormat timestampFormat = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss");
				Object restoreTime = row.get("RESTORE_TIME");
				if (restoreTime != null) {
					restoreTime = timestampFormat.format((Timestamp)restoreTime);
				}
				jSONObject.put("restoreIdentifier",restoreIdentifier);
				jSONObject.put("restoreTime",restoreTime);
				jSONObject.put("restoreDuration",restoreDuration);
				jSONObject.put("restoreType",restoreType);
				jSONObject.put("status",status);
				JSONArray selectedDisksInfo = new JSONArray();
				String resourcePoolName = "VMs' Original Resource Pool";
				String datastoreName = "VMs' Original Datastore";
				// Types 3 and 2 report selected disks. Types 1 and 4 report target pool and
				// datastore, with fallback labels when OPTIONS lacks them. Type 5 reports the FLR
				// mode. Other types get only the common fields.
				if( restoreType==3 || restoreType==2 ){
					if(optionsColumn != null) {
						if(optionsColumn.has("SELECTED_DISKS") && !optionsColumn.get("SELECTED_DISKS").toString().isEmpty()) { //No I18N
							selectedDisksInfo = new JSONArray(optionsColumn.get("SELECTED_DISKS").toString());
							jSONObject.put("selectedDisks",selectedDisksInfo);
						}
					}

				}
				else if( (restoreType==1 || restoreType==4) ){
					if(optionsColumn != null) {
						if(optionsColumn.has("RESOURCE_POOL_OBJECT") && !optionsColumn.get("RESOURCE_POOL_OBJECT").toString().isEmpty()) { //No I18N
							JSONObject resourcePoolObject = new JSONObject(optionsColumn.get("RESOURCE_POOL_OBJECT").toString()); //No I18N
							resourcePoolName = resourcePoolObject.get("resPoolName").toString(); //No I18N
						}
						if(optionsColumn.has("DATASTORE") && !optionsColumn.get("DATASTORE").toString().isEmpty()) { //No I18N
							datastoreName = optionsColumn.get("DATASTORE").toString(); //No I18N
						}
					}
					jSONObject.put("dataStore",datastoreName);
					jSONObject.put("resourcePool",resourcePoolName);
				}
				else if(restoreType == 5){
					// For type 5, a null OPTIONS column throws NullPointerException, and a missing
					// FLR_TYPE key throws JSONException. Either one makes the method return null.
					// FLR_TYPE values other than 0, 1 and 2 leave flrType unset.
					long flrType = optionsColumn.getLong("FLR_TYPE");
					if(flrType==0)
					{
						jSONObject.put("flrType","Keep");
					}
					else if(flrType==1)
					{
						jSONObject.put("flrType","OverWrite");
					}
					else if(flrType==2)
					{
						jSONObject.put("flrType","Copy");
					}
				}
				scheduleHistoryArray.put(jSONObject);
			}
			return scheduleHistoryArray;
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
			return null;
		}
	}
	/**
	 * Connects to the server hosting the VM that matches criteria and returns its current disks
	 * under liveDiskDetails. On failure, the result holds errorCode and errorMsg instead, and no
	 * exception reaches the caller.
	 */
	public static JSONObject getLiveDiskDetails(Criteria criteria) {
		LogWriter.virtual.info("API Called: VMRestoreServer.getLiveDiskDetails()");
		String uuid = null;
		String vmName = null;
		String serverName = null;
		String userName = null;
		String password = null;
		Integer port = 0;
		VMOperations vmOp = null;
		JSONArray diskDetails = new JSONArray();
		JSONObject returningDetails = new JSONObject();

    	try {
    		try {
	    		SelectQuery squery = new SelectQueryImpl(Table.getTable("RMPVMDetails")); //No I18N
	    		squery.addSelectColumn(Column.getColumn("RMPVMDetails", "INSTANCE_UUID")); //No I18N
				squery.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_NAME")); //No I18N
				squery.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "USERNAME")); //No I18N
				squery.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "PASSWORD")); //No I18N
				squery.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "PORT")); //No I18N
				squery.addSelectColumn(Column.getColumn("RMPVMDetails", "VM_NAME")); //No I18N
				// Join type 2 with equality (0) on the host id and then on the server id links
				// each VM row to its host and then to its server. Only the first row, in ascending
				// INSTANCE_UUID order, is used.
				Join join1 = new Join("RMPVMDetails","RMPVSPHEREDetails", new Criteria(Column.getColumn("RMPVMDetails","VSPHERE_HOST_ID"),Column.getColumn("RMPVSPHEREDetails","VSPHERE_HOST_ID"), 0),2); //No I18N
				squery.addJoin(join1);
				Join join2 = new Join("RMPVSPHEREDetails","RMPVirtualServerDetails", new Criteria(Column.getColumn("RMPVSPHEREDetails","SERVER_ID"),Column.getColumn("RMPVirtualServerDetails","SERVER_ID"), 0),2); //No I18N
				squery.addJoin(join2);
				squery.setCriteria(criteria);
				squery.addSortColumn(new SortColumn(Column.getColumn("RMPVMDetails", "INSTANCE_UUID"), true)); //No I18N
				squery.setRange(new Range(1, -1));
				CustomViewRequest cvRequest = new CustomViewRequest(squery);
				CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager"); //No I18N
				ViewData viewData = cvManager.getData(cvRequest);
				CVTableModel model = (CVTableModel) viewData.getModel();
				int rowcount = model.getRowCount();
				if(rowcount != 0){
					uuid = model.getValueAt(0, 0).toString();
					serverName = model.getValueAt(0, 1).toString();
					userName = model.getValueAt(0, 2).toString();
					password = model.getValueAt(0, 3).toString();
					port = Integer.parseInt(model.getValueAt(0, 4).toString());
					vmName = model.getValueAt(0,5).toString();
				}
    		}
    		catch(Exception e) {
    			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
    			// The first block to fail sets the error code. Later handlers add their own code
    			// only when none is present yet, so the most specific cause is the one returned.
    			returningDetails.put("errorCode", ErrorCode.COULD_NOT_FETCH_SERVER_DETAILS.getId());
				returningDetails.put("errorMsg", ErrorCode.COULD_NOT_FETCH_SERVER_DETAILS.getMsg());
				throw new Exception("Unable to fetch Server details");
    		}
    		try {
    			try {
		    		URL hostURL = null;
					try {
						hostURL = new URL("https://"+serverName+":"+port+"/sdk");
					} catch (MalformedURLException ex) {
						LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
					}
			    	vmOp = new VMOperations(hostURL,userName,password);
			    }
			    catch (SOAPFaultException e) {
			    	LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
			    	LogWriter.virtual.severe("Unable to contact server SOAPFaultException "+serverName );
			    	returningDetails.put("errorCode", ErrorCode.COULD_NOT_CONNECT_TO_SERVER_LOCK_DOWN.getId()); //No I18N
					returningDetails.put("errorMsg", ErrorCode.COULD_NOT_CONNECT_TO_SERVER_LOCK_DOWN.getMsg());
			    	throw new Exception("Could not connect to server. Lock-Down mode may be enabled on the server.");
			    } catch (InvalidLoginFaultMsg e) {
			    	LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
			    	LogWriter.virtual.severe("Unable to contact server InvalidLoginFaultMsg "+serverName);
			    	returningDetails.put("errorCode", ErrorCode.AUTHENTICATION_FAILED.getId());
			    	returningDetails.put("errorMsg", ErrorCode.AUTHENTICATION_FAILED.getMsg());
			    	throw e;
				}
			    catch (Exception e) {
			    	LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
			    	LogWriter.virtual.severe("Unable to contact server Exception"+serverName);
			    	returningDetails.put("errorCode", ErrorCode.COULD_NOT_CONNECT_TO_SERVER.getId());
			    	returningDetails.put("errorMsg", ErrorCode.COULD_NOT_CONNECT_TO_SERVER.getMsg());
			    	throw new Exception("Server could not be contacted");
			    }
    			// When loading fails, the generic disk-details error code is set, because no
    			// earlier code exists at that point.
    			if(!vmOp.loadVMObject(vmName,uuid,true)){
	    			throw new Exception("The VM at selected Backup Point has no UUID");
	    		}
	    		diskDetails = vmOp.getDisksInfo();
	    		LogWriter.virtual.info("liveDiskDetails:"+diskDetails);
	    		returningDetails.put("liveDiskDetails", diskDetails);
    		}
    		catch(Exception e) {
    			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
    			if(!returningDetails.has("errorCode")) {
    				returningDetails.put("errorCode", ErrorCode.COULD_NOT_FETCH_DISK_DETAILS.getId());
    				returningDetails.put("errorMsg", ErrorCode.COULD_NOT_FETCH_DISK_DETAILS.getMsg());
    			}
				throw e;
    		}
    	}
    	catch(Exception e) {
			// Every rethrown exception ends here. It is logged a second time and then swallowed,
			// so callers must check for errorCode.
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		return returningDetails;
	}
}
