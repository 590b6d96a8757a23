/*
 * Static helpers that read and update the virtual-backup tables (host details, VM details, backup
 * schedules, operations and their steps) through the persistence layer, and that turn numeric
 * error codes into localized messages. Most lookups build an equality Criteria, fetch a DataObject
 * and walk its rows. When several rows match, the loop keeps the last one; a few methods read only
 * the first. Nearly every method catches its own failures, logs or prints them, and returns a
 * sentinel such as "-", -1, "" or "NOT FOUND", so callers must test for these. The helpers chain
 * into one another: VM ids resolve to host ids, then host names, then stored credentials, and the
 * VHD path getters read back the columns that the update methods write.
 */
package com.calvodex.rmp.virtual;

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
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.virtual.backup.HVBackupServer;
import com.calvodex.rmp.virtual.configuration.VirtualConfigurationServerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

public class VirtualMachineUtil {

	
	/**
	 * Returns the stored login of a non-deleted host entry, split into DOMAINNAME, USERNAME and
	 * PASSWORD. A null or "-" user stores "-" under all three keys. If several rows match, later
	 * rows overwrite earlier keys. With no row, or after a failure, the Properties come back
	 * empty, so get() on any key yields null.
	 */
	public static Properties getHVCredentials(String hostServer){
		Properties credentials = new Properties();
		try{
			Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "HOST_NAME"), hostServer, 0);
			criteria = criteria.and((new Criteria(Column.getColumn("RMPVSPHEREDetails", "IS_DELETED"), false, 0)));
			DataObject dataObject = CommonUtil.getPersistence().get("RMPVSPHEREDetails", criteria);
			Iterator rowIterator = dataObject.getRows("RMPVSPHEREDetails");
			if(rowIterator != null){
				while (rowIterator.hasNext()) {
					Row row = (Row) rowIterator.next();
					String userName=(String) row.get("USERNAME");
					if((userName!=null) && !(userName.equalsIgnoreCase("-")))
					{
						// The Java literal "\\\\" is a regex for one backslash. "DOM\\svc" gives
						// domain DOM and user svc. A plain "svc" has one piece, so hostServer
						// becomes the domain. In "a\\b\\c" only a and b are used.
						String[] domainuserName=userName.split("\\\\");
						String domainName=(domainuserName.length > 1) ? domainuserName[0] : hostServer;
						userName=(domainuserName.length > 1) ? domainuserName[1] : domainuserName[0];

						String password=(String) row.get("PASSWORD");
						credentials.put("DOMAINNAME",domainName);
						credentials.put("USERNAME",userName);
						credentials.put("PASSWORD",password);
					}
					else{
						credentials.put("DOMAINNAME","-");
						credentials.put("USERNAME","-");
						credentials.put("PASSWORD","-");
					}
				}
			}
		}catch(Exception ex){
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
		}
		return credentials;
	}
	
	/**
	 * Answers false in only two cases: no row for the id, or a row whose VIRTUAL_ENVIRONMENT is 2
	 * and whose CONFIGURATIONSTATUS is not 1. Rows of any other environment count as configured.
	 * IS_DELETED is not filtered here. A query or parse failure is logged and leaves the default
	 * true.
	 */
	public static Boolean isHypervServerConfigured(long vsphereId){
		Boolean isConfigured = true;
		try{
			Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), vsphereId,
					0);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPVSPHEREDetails", criteria);
			Row row = dataObject.getRow("RMPVSPHEREDetails");
			if(row != null){
				// Both columns are read through toString and then parsed, so a null value throws
				// and the catch returns true.
				int configStatus = Integer.parseInt(row.get("CONFIGURATIONSTATUS").toString());
				int virtualEnvironment = Integer.parseInt(row.get("VIRTUAL_ENVIRONMENT").toString());
				if((configStatus != 1) && (virtualEnvironment == 2)){
					isConfigured = false;
				}
			}else{
				return false;
			}
		}catch(Exception ex){
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
		}
		return isConfigured;
	}
	
	/**
	 * Reads back the HYPERV_LASTBACKUPVHDPATHS value that updatelastbackupVHDPathforVM stores. The
	 * result is "-" when no non-deleted VM has this id, and null when the column itself is null.
	 */
	public static String getlastbackupVHDPathsforthisVM(String hvvmId){
		String vhdpaths = "-";
		try{
			Criteria criteria = new Criteria(Column.getColumn("RMPVMDetails", "HYPERV_VMID"), hvvmId, 0);
			criteria = criteria.and((new Criteria(Column.getColumn("RMPVMDetails", "IS_DELETED"), false, 0)));
			DataObject dataObject = CommonUtil.getPersistence().get("RMPVMDetails", criteria);
			Iterator rowIterator = dataObject.getRows("RMPVMDetails");
			if(rowIterator != null){
				while (rowIterator.hasNext()) {
					Row row = (Row) rowIterator.next();
					vhdpaths = (String) row.get("HYPERV_LASTBACKUPVHDPATHS");
				}
			}
		}catch(Exception ex){
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
		}
		return vhdpaths;
	}
	
	/**
	 * Expects an array of objects, each carrying a numeric "vmid" key, collects those ids and
	 * delegates to the list overload.
	 */
	public static Hashtable<String,ArrayList<String>> groupHVVMsbasedonhostServer(JSONArray vmIds){
		Hashtable<String,ArrayList<String>> servertoVMMap = new Hashtable<String, ArrayList<String>>();
		ArrayList<Long> vmIdList = new ArrayList<Long>();
		try{
			for(int i=0;i<vmIds.length();i++) {
				JSONObject vmIdjson = (JSONObject) vmIds.get(i);
				Long vmId = vmIdjson.getLong("vmid");
				vmIdList.add(vmId);
			}
			// The map is replaced only after every element has parsed, so one malformed element
			// yields an empty map rather than a partial grouping.
			servertoVMMap = groupHVVMsbasedonhostServer(vmIdList);
		}catch(Exception ex){
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
		}
		return servertoVMMap;
	}
	
	/**
	 * Builds a map from host name to that host's VM ids by chaining three lookups per VM: VM_ID to
	 * VSPHERE_HOST_ID, host id to HOST_NAME, and VM_ID to HYPERV_VMID. A VM is skipped when any
	 * step returns its sentinel (-1 or "-"), so deleted or unlinked VMs drop out without an error.
	 * Example: VMs 5 and 7 on host h1 and VM 9 on host h2 give {h1=[id of 5, id of 7], h2=[id of
	 * 9]}, with ids kept in input order.
	 */
	public static Hashtable<String,ArrayList<String>> groupHVVMsbasedonhostServer(ArrayList<Long> vmIdList){
		Hashtable<String,ArrayList<String>> servertoVMMap = new Hashtable<String, ArrayList<String>>();
		try{
			for(int i=0;i<vmIdList.size();i++){
				Long vmId = vmIdList.get(i);
				Long hostId = getHostIdfromVMId(vmId);
				if(hostId != -1){
					String hostName = getHostNamefromHostId(hostId);
					if(!hostName.equals("-")){
						String hvvmId = getHVVMIdfromVMId(vmId);
						if(!hvvmId.equals("-")){
							// The list taken from the map is the stored object itself, so adding
							// to it updates the entry; the put stores the same reference back.
							if(servertoVMMap.containsKey(hostName)){
								ArrayList<String> vmList = servertoVMMap.get(hostName);
								vmList.add(hvvmId);
								servertoVMMap.put(hostName, vmList);
							}else{
								ArrayList<String> vmList = new ArrayList<String>();
								vmList.add(hvvmId);
								servertoVMMap.put(hostName, vmList);
							}
						}
					}
				}
			}
		}catch(Exception ex){
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
		}
		return servertoVMMap;
	}
	
	/**
	 * Returns the HYPERV_VMID text of the non-deleted VM row, or "-" when none matches or the
	 * query fails.
	 */
	public static String getHVVMIdfromVMId(Long vmId){
		String hvvmId = "-";
		try{
			Criteria criteria = new Criteria(Column.getColumn("RMPVMDetails", "VM_ID"), vmId, 0);
			criteria = criteria.and((new Criteria(Column.getColumn("RMPVMDetails", "IS_DELETED"), false, 0)));
			DataObject dataObject = CommonUtil.getPersistence().get("RMPVMDetails", criteria);
			Iterator rowIterator = dataObject.getRows("RMPVMDetails");
			if(rowIterator != null){
				while (rowIterator.hasNext()) {
					Row row = (Row) rowIterator.next();
					hvvmId = (String) row.get("HYPERV_VMID");
				}
			}
		}catch(Exception ex){
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
		}
		return hvvmId;
	}
	
	/**
	 * Returns -1 when no non-deleted VM row matches or the query fails.
	 * groupHVVMsbasedonhostServer relies on this sentinel to skip the VM.
	 */
	public static Long getHostIdfromVMId(Long vmId){
		Long hostId = -1L;
		try{
			Criteria criteria = new Criteria(Column.getColumn("RMPVMDetails", "VM_ID"), vmId, 0);
			criteria = criteria.and((new Criteria(Column.getColumn("RMPVMDetails", "IS_DELETED"), false, 0)));
			DataObject dataObject = CommonUtil.getPersistence().get("RMPVMDetails", criteria);
			Iterator rowIterator = dataObject.getRows("RMPVMDetails");
			if(rowIterator != null){
				while (rowIterator.hasNext()) {
					Row row = (Row) rowIterator.next();
					hostId = (Long) row.get("VSPHERE_HOST_ID");
				}
			}
		}catch(Exception ex){
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
		}
		return hostId;
	}
	
	/**
	 * Resolves a VM's host name by joining host details to VM details on VSPHERE_HOST_ID and
	 * reading the result through the table view manager. Neither table is filtered on IS_DELETED,
	 * so a VM or host marked deleted can still resolve here, unlike in getHostNamefromHostId.
	 */
	public static String getSourceHostfromVMIdForFullRestore(Long vmId) {
		String hostName = "-";
		try {
		      SelectQueryImpl squery = new SelectQueryImpl(Table.getTable("RMPVSPHEREDetails"));
		      squery.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"));
		      squery.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "HOST_NAME"));
		      squery.addSelectColumn(Column.getColumn("RMPVMDetails", "VM_ID"));
		      Criteria criteria1 = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), Column.getColumn("RMPVMDetails", "VSPHERE_HOST_ID"), 0);
		      Join join = new Join("RMPVSPHEREDetails", "RMPVMDetails", criteria1, 2);
		      squery.addJoin(join);
		      Criteria criteria=new Criteria(Column.getColumn("RMPVMDetails", "VM_ID"), vmId, 0);
		      squery.setCriteria(criteria);
		      squery.setCriteria(criteria);
		      squery.addSortColumn(new SortColumn(Column.getColumn("RMPVMDetails", "VM_ID"), true));
		      squery.setRange(new Range(1, -1));
		      CustomViewRequest cvRequest = new CustomViewRequest(squery);
		      CustomViewManager cvManager = (CustomViewManager)BeanUtil.lookup("TableViewManager");
		      ViewData viewData = cvManager.getData(cvRequest);
		      CVTableModel model = (CVTableModel)viewData.getModel();
		      int rowcount=model.getRowCount();
		      for(int i=0;i<rowcount;i++)
		      {
		    	 // Index 1 is HOST_NAME because model columns follow the order of the
		    	 // addSelectColumn calls. With several rows the last one wins; with none, "-" is
		    	 // kept.
		    	 hostName = model.getValueAt(i, 1).toString();
		      }
		    } catch (Exception ex) {
		    	LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
		    } 
		return hostName;
		}
	
	
	/**
	 * Returns the HOST_NAME of the non-deleted host row, or "-" when none matches.
	 * groupHVVMsbasedonhostServer uses this value as its map key.
	 */
	public static String getHostNamefromHostId(Long hostId){
		String hostName = "-";
		try{
			Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), hostId, 0);
			criteria = criteria.and((new Criteria(Column.getColumn("RMPVSPHEREDetails", "IS_DELETED"), false, 0)));
			DataObject dataObject = CommonUtil.getPersistence().get("RMPVSPHEREDetails", criteria);
			Iterator rowIterator = dataObject.getRows("RMPVSPHEREDetails");
			if(rowIterator != null){
				while (rowIterator.hasNext()) {
					Row row = (Row) rowIterator.next();
					hostName = (String) row.get("HOST_NAME");
				}
			}
		}catch(Exception ex){
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
		}
		return hostName;
	}
	
	
	/**
	 * Reads only the first matching operation row. next() is called without hasNext(), so an empty
	 * result throws inside the try, is logged, and -1 is returned.
	 */
	public static Long getbackupIdfrombackupIdentifier(Long backupIdentifier){
		Long backupId = -1L;
		try{
			Criteria criteria = new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_IDENTIFIER") , backupIdentifier, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupOperation", criteria);
			Iterator rowIterator = dataObject.getRows("RMPVirtualBackupOperation");
			if(rowIterator != null){
				Row row = (Row)rowIterator.next();
				backupId =(Long) row.get("BACKUP_ID");
			}
		}catch(Exception ex){
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
		}
		return backupId;
	}

	// Fetches the parent server details of the given vSphere host
	public static Hashtable getServerDetails(long vsphereHostId){
		// Result keys are SERVER_ID (Long), USER_NAME, PASSWORD and SERVER_NAME (String), PORT and
		// HOST_TYPE (Integer), and IS_DISABLED (Boolean). No match gives an empty Hashtable. Any
		// failure, including a null cell whose toString throws, gives null, so callers must handle
		// both outcomes.
		Hashtable serverDetails = new Hashtable();
		try{
			SelectQuery squery = (SelectQuery)new SelectQueryImpl(Table.getTable("RMPVirtualServerDetails"));
			squery.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"));
			squery.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "USERNAME"));
			squery.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "PASSWORD"));
			squery.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "PORT"));
			squery.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "HOST_TYPE"));
			squery.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_NAME"));
			squery.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "IS_DISABLED"));

			Criteria criter = new Criteria(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"), Column.getColumn("RMPVSPHEREDetails", "SERVER_ID"), 0);
			Join join = new Join("RMPVirtualServerDetails", "RMPVSPHEREDetails", criter, 2);
			squery.addJoin(join);
			Criteria criteria=new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), vsphereHostId, 0);
			squery.setCriteria(criteria);
			squery.addSortColumn(new SortColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"), true));
			squery.setRange(new Range(1, -1));
			CustomViewRequest cvRequest = new CustomViewRequest(squery);
			CustomViewManager cvManager = (CustomViewManager)BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel)viewData.getModel();
			int rowcount = model.getRowCount();
			
			//only the first entry is processed
			if(rowcount != 0){
				// Indexes 0 to 6 follow the order of the addSelectColumn calls above. Adding or
				// reordering select columns means updating these indexes too.
				serverDetails.put("SERVER_ID", Long.parseLong(model.getValueAt(0,0).toString()));
				serverDetails.put("USER_NAME", model.getValueAt(0,1).toString());
				serverDetails.put("PASSWORD", model.getValueAt(0,2).toString());
				serverDetails.put("PORT", Integer.parseInt(model.getValueAt(0,3).toString()));
				serverDetails.put("HOST_TYPE", Integer.parseInt(model.getValueAt(0,4).toString()));
				serverDetails.put("SERVER_NAME", model.getValueAt(0,5).toString());
				// Boolean.valueOf yields true only for the text "true", in any case; every other
				// text gives false.
				serverDetails.put("IS_DISABLED", Boolean.valueOf(model.getValueAt(0,6).toString()));
			}
		}catch(Exception e){
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
			return null;
		}
		return serverDetails;
	}
	
	
	// This is the method to know VM is of VMWare or HyperV
	public static int getvirtualEnvironmentfrombackupId(Long backupId){
		// Returns -1 in two cases: no schedule row exists for the backup (the unguarded next()
		// throws and the catch keeps the default), or VIRTUAL_ENVIRONMENT is null or not an
		// integer.
		int virtualEnvironment = -1;
		try{
			Criteria criteria = new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID") , backupId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupSchedule", criteria);
			Iterator rowIterator = dataObject.getRows("RMPVirtualBackupSchedule");
			if(rowIterator != null){
				Row row = (Row)rowIterator.next();
				virtualEnvironment =Integer.parseInt(row.get("VIRTUAL_ENVIRONMENT").toString());
			}
		}catch(Exception ex){
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
		}
		return virtualEnvironment;
	}
	
	// This is the function to know VM environment based on restore ID
	public static int getvirtualEnvironmentfromrestoreId(Long restoreId){
		// Matches on RESTORE_IDENTIFIER, so the argument is that identifier value. Returns -1 when
		// no row exists or the value cannot be parsed.
		int virtualEnvironment = -1;
		try{
			Criteria criteria = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER") , restoreId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPVMRestore", criteria);
			Iterator rowIterator = dataObject.getRows("RMPVMRestore");
			if(rowIterator != null){
				Row row = (Row)rowIterator.next();
				virtualEnvironment = Integer.valueOf(row.get("VIRTUAL_ENVIRONMENT").toString());
			}
		}catch(Exception ex){
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
		}
		return virtualEnvironment;
	}

	// This is the function to get vm list for a particular backup
	public static ArrayList<Long> getvmListforbackupId(Long backupId){
		// Collects VM_ID from every backup-object row of the backup, in DataObject order. Returns
		// an empty list when there are no rows or the query fails.
		ArrayList<Long> vmList=new ArrayList<Long>();
		try{
			Criteria criteria = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "BACKUP_ID") , backupId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupObjects", criteria);
			Iterator rowIterator = dataObject.getRows("RMPVirtualBackupObjects");
			if(rowIterator != null){
				while (rowIterator.hasNext()) {
				Row row = (Row) rowIterator.next();
				vmList.add((Long) row.get("VM_ID"));
				}
			}
		}catch(Exception ex){
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
		}
		return vmList;
	}
	
	// This is the function to map the RPC error code for HV servers
	public static String getRPCErrorMessage(Integer rpcExceptionCode){
		// Builds "RPC Error Code <n>: ", adds a specific text for 1722 or 1726, then adds the
		// check-backup-service text for every code. Any other code gets only the prefix and that
		// closing text. A null code throws at toString, is logged, and yields an empty string.
		try{
			RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
			String error = "RPC Error Code "+rpcExceptionCode.toString()+": ";	
			switch(rpcExceptionCode){
				case 1722 : error += resBundle.getString("rmp.virtual.hyperv.rpc.rpc_unavailable");
							break;
					
				case 1726 : error += resBundle.getString("rmp.virtual.hyperv.rpc.remote_call_failed");
							break;
			}
			error += resBundle.getString("rmp.virtual.hyperv.rpc.check_backup_service");
			return error;
			
		}catch(Exception ex){
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
			LogWriter.virtual.severe("I18N conversion failed for errorcode: "+rpcExceptionCode);
			return "";
		}
	}
	/**
	 * Builds the localized message for a backup code in this order: the
	 * rmp.virtual.hyperv.error_code prefix, the code, ": ", the text for that code, then a fixed
	 * support-contact sentence. Example: 405 gives prefix + "405: " + the empty_vm_list text + the
	 * contact sentence. Codes 457 to 461 use healthcheck keys rather than backup keys.
	 */
	public static String getBackupErrorMessage(Integer backupExceptionCode){
		try{	
			RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
			String error = resBundle.getString("rmp.virtual.hyperv.error_code")+backupExceptionCode.toString()+": ";
			switch(backupExceptionCode){
			
			case 400 : error += resBundle.getString("rmp.virtual.hyperv.backup.backup_failed");
			 			break;
			 
			case 401 : error += resBundle.getString("rmp.virtual.hyperv.backup.repository_connection_failed");
			 			break;
			 	 
			case 402 : error += resBundle.getString("rmp.virtual.hyperv.backup.vss_library_failed");
							break;
		
			case 403 : error += resBundle.getString("rmp.virtual.hyperv.backup.repository_storage_unavailable");
						break;
					 
			case 404 : error += resBundle.getString("rmp.virtual.hyperv.backup.vss_not_supported");
						break;
						 
			case 405 : error += resBundle.getString("rmp.virtual.hyperv.backup.empty_vm_list");
						break;
						 
			case 406 : error += resBundle.getString("rmp.virtual.hyperv.backup.vss_failed");
						break;
						
			case 407 : error += resBundle.getString("rmp.virtual.hyperv.backup.backup_file_notfound");
						break;
			
			case 408 : error += resBundle.getString("rmp.virtual.hyperv.backup.initialize_wmi_failed");
						break;
			
			case 409 : error += resBundle.getString("rmp.virtual.hyperv.backup.snapshot_not_found");
						break;
			
			case 410 : error += resBundle.getString("rmp.virtual.hyperv.backup.vm_not_found");
						break;
					
			case 411 : error += resBundle.getString("rmp.virtual.hyperv.backup.error_copying_files");
						break;
			
			case 412 : error += resBundle.getString("rmp.virtual.hyperv.backup.reading_metadata_failed");
						break;
						
			case 421 : error += resBundle.getString("rmp.virtual.hyperv.backup.backup_components_not_loaded");
						break;

			case 450 : error += resBundle.getString("rmp.virtual.hyperv.backup.backup_repository_creation_failed");
						break;
			
			case 451 : error += resBundle.getString("rmp.virtual.hyperv.backup.error_create_checkpoint_failed");
						break;
						
			case 452 : error += resBundle.getString("rmp.virtual.hyperv.backup.error_export_vm_failed");
						break;
					
			case 453 : error += resBundle.getString("rmp.virtual.hyperv.backup.error_convert_checkpoint_reference_failed");
						break;	
			
			case 454 : error += resBundle.getString("rmp.virtual.hyperv.backup.error_export_reference_point_failed");
						break;
						
			case 455 : error += resBundle.getString("rmp.virtual.hyperv.backup.error_import_reference_point_failed");
						break;
						
			case 456 : error += resBundle.getString("rmp.virtual.hyperv.backup.ensure_hyperv_host_have_permission_on_network_share");
						break;
						
			case 457 : error += resBundle.getString("rmp.virtual.hyperv.healthcheck.failed_to_generate_hash");
						break;
						 

			case 458 : error += resBundle.getString("rmp.virtual.hyperv.healthcheck.could_not_generate_hash_failed_open_backup_files");
						break;

			case 459 : error += resBundle.getString("rmp.virtual.hyperv.healthcheck.could_not_generate_hash_failed_read_backup_files");
						break;
			
			
			case 460 : error += resBundle.getString("rmp.virtual.hyperv.healthcheck.health_check_failed");
						break;
						
			case 461 : error += resBundle.getString("rmp.virtual.hyperv.healthcheck.health_check_failed_could_not_open_files");
						break;
						
			case 601 : error += resBundle.getString("rmp.virtual.hyperv.backup.create_process_failed");
						break;
			
			case 602 : error += resBundle.getString("rmp.virtual.hyperv.backup.rpc_connection_failed");
						break;
						
			case 603 : error += resBundle.getString("rmp.virtual.hyperv.backup.unexpected_error");
						break;
						
			// Codes with no case, such as 413, reuse the 400 text, so those messages differ from a
			// 400 message only in the number.
			default : error += resBundle.getString("rmp.virtual.hyperv.backup.backup_failed");						
			}
			// The contact sentence is appended straight after the code text, with no separator
			// added.
			error+="Contact Support: support@backup-vendor.example";
			return error;
		}catch(Exception ex){
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
			LogWriter.virtual.severe("I18N conversion failed for errorcode: "+backupExceptionCode);
			// If the bundle lookup fails, the caller still gets the contact sentence on its own,
			// so this method never returns an empty string.
			return " Contact Support: support@backup-vendor.example";
		}
	}
	/**
	 * Same layout as getBackupErrorMessage, for restore and migration codes. 601 to 603 and codes
	 * 801, 802, 804 and 808 reuse backup resource keys, so their texts match the backup messages.
	 * 858 to 865 use migration keys. Codes with no case, such as 807 or 853, fall back to the
	 * restore_failed text used for 800.
	 */
	public static String getRestoreErrorMessage(Integer restoreExceptionCode){
		try{	
			RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
			String error = resBundle.getString("rmp.virtual.hyperv.error_code")+restoreExceptionCode.toString()+": ";
			switch(restoreExceptionCode){

			case 601 : error+= resBundle.getString("rmp.virtual.hyperv.backup.create_process_failed");
						break;

			case 602 : error+= resBundle.getString("rmp.virtual.hyperv.backup.rpc_connection_failed");
						break;

			case 603 : error+= resBundle.getString("rmp.virtual.hyperv.backup.unexpected_error");
						break;

			case 800 : error+= resBundle.getString("rmp.virtual.hyperv.restore.restore_failed");
						break;

			case 801: error+= resBundle.getString("rmp.virtual.hyperv.backup.repository_connection_failed");
						break;

			case 802 : error+= resBundle.getString("rmp.virtual.hyperv.backup.vss_library_failed");
						break;

			case 803 : error+= resBundle.getString("rmp.virtual.hyperv.restore.vm_shutdown_failed");
						break;

			case 804 : error+= resBundle.getString("rmp.virtual.hyperv.backup.backup_components_not_loaded");
						break;

			case 805 : error+= resBundle.getString("rmp.virtual.hyperv.restore.nothing_to_restore");
						break;

			case 806 : error+= resBundle.getString("rmp.virtual.hyperv.restore.full_restore_failed");
						break;

			case 808 : error+= resBundle.getString("rmp.virtual.hyperv.backup.initialize_wmi_failed");
						break;

			case 809 : error+= resBundle.getString("rmp.virtual.hyperv.restore.increment_restore_failed");
						break;

			case 810 : error+= resBundle.getString("rmp.virtual.hyperv.restore.vm_creation_failed");
						break;

			case 811 : error+= resBundle.getString("rmp.virtual.hyperv.restore.novm_try_full_restore");
						break;

			case 812 : error+= resBundle.getString("rmp.virtual.hyperv.restore.no_backup_directory");
						break;

			case 813 : error+= resBundle.getString("rmp.virtual.hyperv.restore.config_file_not_found");
						break;

			case 814 : error+= resBundle.getString("rmp.virtual.hyperv.restore.disk_file_not_found");
						break;

			case 815 : error+= resBundle.getString("rmp.virtual.hyperv.restore.few_backup_files_notfound");
						break;

			case 816 : error+= resBundle.getString("rmp.virtual.hyperv.restore.vm_failed_to_realize");
						break;

			case 817 : error+= resBundle.getString("rmp.virtual.hyperv.restore.define_new_virtual_system_failed");
						break;

			case 818 : error+= resBundle.getString("rmp.virtual.hyperv.restore.scsi_controller_attachment_failed");
						break;

			case 819 : error+= resBundle.getString("rmp.virtual.hyperv.restore.synthetic_attachment_failed");
						break;

			case 820 : error+= resBundle.getString("rmp.virtual.hyperv.restore.hd_attachment_failed");
						break;

			case 821 : error+= resBundle.getString("rmp.virtual.hyperv.restore.attach_drivers_and_vhdfiles_failed");
						break;

			case 822 : error+= resBundle.getString("rmp.virtual.hyperv.restore.nwadapter_attachment_failed");
						break;

			case 823 : error+= resBundle.getString("rmp.virtual.hyperv.restore.switch_attachment_failed");
						break;

			case 824 : error+= resBundle.getString("rmp.virtual.hyperv.restore.create_nwadapter_failed");
						break;

			case 825 : error+= resBundle.getString("rmp.virtual.hyperv.restore.modify_system_settings_failed");
						break;

			case 826 : error+= resBundle.getString("rmp.virtual.hyperv.restore.modify_resource_settings_failed");
						break;

			case 827 : error+= resBundle.getString("rmp.virtual.hyperv.restore.not_enough_space_to_restore_the_vm");
						break;

			case 828 : error+= resBundle.getString("rmp.virtual.hyperv.restore.vm_failed_to_start");
						break;

			case 850 : error+= resBundle.getString("rmp.virtual.hyperv.restore.invalid_restore_type");
						break;

			case 851 : error+= resBundle.getString("rmp.virtual.hyperv.restore.import_vm_failed");
						break;

			case 852 : error+= resBundle.getString("rmp.virtual.hyperv.restore.live_migration_to_same_host_for_2016");
						break;

			case 854 : error+= resBundle.getString("rmp.virtual.hyperv.restore.copy_files_prev_backup_failed");
						break;

			case 856 : error+= resBundle.getString("rmp.virtual.hyperv.restore.decompress_failure");
						break;

			case 857 : error+= resBundle.getString("rmp.virtual.hyperv.restore.disk_restore_not_supported");
						break;

			case 858 : error+= resBundle.getString("rmp.virtual.hyperv.migration.migration_not_supported_incompatible_network_adapter");
						break;

			case 859 : error+= resBundle.getString("rmp.virtual.hyperv.migration.migration_not_supported_virtual_hard_drive_not_found");
						break;

			case 860 : error+= resBundle.getString("rmp.virtual.hyperv.migration.migration_not_supported_if_vhd_in_shared_path");
						break;

			case 861 : error+= resBundle.getString("rmp.virtual.hyperv.migration.migration_failed_because_of_no_privilege");
						break;

			case 862 : error+= resBundle.getString("rmp.virtual.hyperv.migration.migration_failed_because_no_vm_found");
						break;

			case 863 : error+= resBundle.getString("rmp.virtual.hyperv.migration.migration_failed_because_hyperv_module_not_found");
						break;

			case 864 : error+= resBundle.getString("rmp.virtual.hyperv.migration.migration_failed_because_not_enough_disk_space_at_destination");
						break;

			case 865 : error+= resBundle.getString("rmp.virtual.hyperv.migration.live_migration_failed");
						break;

			default : error+= resBundle.getString("rmp.virtual.hyperv.restore.restore_failed");						
			}
			error+="Contact Support: support@backup-vendor.example";
			return error;
		}catch(Exception ex){
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
			LogWriter.virtual.severe("I18N conversion failed for errorcode: "+restoreExceptionCode);
			return " Contact Support: support@backup-vendor.example";
		}
	}

	// This is the method to know host type  from the server id
	public static Long getHostTypefromserverId(Long parentserverId){
		// HOST_TYPE is read through toString and parsed as a Long, and the last matching row wins.
		// Server rows are not filtered on IS_DELETED. -1 means no row was found or the read
		// failed.
		Long parentHostType = -1L;
		try{
			Criteria criteria = new Criteria(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"), parentserverId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualServerDetails", criteria);
			Iterator rowIterator = dataObject.getRows("RMPVirtualServerDetails");
			if(rowIterator != null){
				while (rowIterator.hasNext()) {
					Row row = (Row) rowIterator.next();
					parentHostType = Long.parseLong(row.get("HOST_TYPE").toString());
				}
			}
		}catch(Exception ex){
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
		}
		return parentHostType;
	}
	
	/**
	 * Writes the given path string into HYPERV_VHDPATHS of the first non-deleted VM row with this
	 * id; any other matches stay untouched. updateRow only marks the change inside the DataObject,
	 * so the persistence update call that follows is needed to store it.
	 */
	public static void updateVHDPathforVM(String hypervVMId, String vhdPathlatestString){
		try{
		Criteria criteria1 = new Criteria(Column.getColumn("RMPVMDetails", "HYPERV_VMID"), hypervVMId, 0);
		criteria1 = criteria1.and(new Criteria(Column.getColumn("RMPVMDetails", "IS_DELETED"), false, 0));
		DataObject dataObject = CommonUtil.getPersistence().get("RMPVMDetails", criteria1);
		
	  	Row updateRow = dataObject.getFirstRow("RMPVMDetails");
			// A missing VM is logged at info level and treated as a no-op, not as an error.
			if(updateRow == null){
				LogWriter.virtual.info("No Such Row with HV_VM_ID");
				return;
			}
			updateRow.set("HYPERV_VHDPATHS",vhdPathlatestString);
	  	dataObject.updateRow(updateRow);
	  	CommonUtil.getPersistence().update(dataObject);
		}catch(Exception e){
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
	}
	/**
	 * Same flow as updateVHDPathforVM, but it writes HYPERV_LASTBACKUPVHDPATHS, the column that
	 * getlastbackupVHDPathsforthisVM reads back.
	 */
	public static void updatelastbackupVHDPathforVM(String hypervVMId, String vhdPathlatestString){
		try{
			Criteria criteria1 = new Criteria(Column.getColumn("RMPVMDetails", "HYPERV_VMID"), hypervVMId, 0);
			criteria1 = criteria1.and(new Criteria(Column.getColumn("RMPVMDetails", "IS_DELETED"), false, 0));
			DataObject dataObject = CommonUtil.getPersistence().get("RMPVMDetails", criteria1);
			Row updateRow = dataObject.getFirstRow("RMPVMDetails");
				if(updateRow == null){
					LogWriter.virtual.info("No Such Row with HV_VM_ID");
					return;
				}
				updateRow.set("HYPERV_LASTBACKUPVHDPATHS",vhdPathlatestString);
		  		dataObject.updateRow(updateRow);
		  		CommonUtil.getPersistence().update(dataObject);
		}catch(Exception e){
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Lists the names of hosts with environment code 2, the code isHypervServerConfigured checks,
	 * that are not deleted and are licensed. Order follows the DataObject. An empty list means no
	 * such host or a failed query.
	 */
	public static ArrayList<String> getallHVHosts(){
		ArrayList<String> allHVHosts = new ArrayList<String>();
		try{
			Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VIRTUAL_ENVIRONMENT"), 2L, 0);
			criteria = criteria.and((new Criteria(Column.getColumn("RMPVSPHEREDetails", "IS_DELETED"), false, 0)));
			criteria = criteria.and((new Criteria(Column.getColumn("RMPVSPHEREDetails", "IS_LICENSED"), true, 0)));
			DataObject dataObject = CommonUtil.getPersistence().get("RMPVSPHEREDetails", criteria);
			Iterator rowIterator = dataObject.getRows("RMPVSPHEREDetails");
			if(rowIterator != null){
				while (rowIterator.hasNext()) {
					Row row = (Row) rowIterator.next();
					allHVHosts.add((String) row.get("HOST_NAME"));
				}
			}
		}catch(Exception e){
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		return allHVHosts;
	}
	
	/**
	 * Maps an environment code from the VIRTUAL_ENVIRONMENT columns to a display name. Any code
	 * other than 1 or 2, including the -1 sentinel from the lookups above, gives an empty string.
	 */
	public static String convertVirtualConstantToName(int virtualConstant){
		 switch(virtualConstant){
		  case 1 :	return "VMware";
			 
		  case 2 : return "Hyper-V";
		 
		  default : return "";
		  }
	 }
	
	/**
	 * Turns text of the form "{ key = value; ... }" into XML under a root element by first
	 * rewriting it into JSON that org.json accepts. Returns "-" on any failure: null input, a
	 * string with no braces, or text that still does not parse.
	 */
	public static String convertjsonstringtoXMLstring(String jsonString){
		LogWriter.virtual.info("convertjsonstringtoXMLstring jsonString -> "+jsonString);
		String xmlString = "-";
		try{
			if(!jsonString.startsWith("{")){
				// Text before the first '{' and after the last '}' is dropped, so "out: { A = 1; }
				// end" keeps "{ A = 1; }". With no '{', indexOf returns -1, substring throws, and
				// the result is "-".
				jsonString = jsonString.substring(jsonString.indexOf('{'),jsonString.lastIndexOf('}')+1);
				LogWriter.virtual.info("convertjsonstringtoXMLstring jsonString modified -> "+jsonString);
			}

			LogWriter.virtual.info("convertjsonstringtoXMLstring Converting to jsonstring..!");

			if(jsonString.contains("ParentPath")){
				LogWriter.virtual.info("convertjsonstringtoXMLstring contains ParentPath..");
			}
			// Order matters. An opening quote goes after each "= " and a closing quote before each
			// ";". Backslashes are doubled next, so literal backslashes, as in paths, survive JSON
			// escaping. Only then does " = " become " : ". Example: "{ Name = vm1; }" becomes "{
			// Name = "vm1; }", then "{ Name = "vm1"; }", then "{ Name : "vm1"; }".
			jsonString = jsonString.replace("= ", "= \"");
			jsonString = jsonString.replace(";", "\";");
			jsonString = jsonString.replace("\\", "\\\\");
			jsonString = jsonString.replace(" = ", " : ");
			LogWriter.virtual.info("convertjsonstringtoXMLstring jsonstring Replaced..-> "+jsonString);

			// org.json accepts unquoted keys and ';' between pairs, so the example parses to
			// {"Name":"vm1"}, and XML.toString then gives <root><Name>vm1</Name></root>.
			JSONObject json = new JSONObject(jsonString);
			LogWriter.virtual.info("convertjsonstringtoXMLstring DONE Converting to jsonstring..!");

			// convert the jsonobject to xml
			xmlString = XML.toString(json,"root");
			LogWriter.virtual.info("convertjsonstringtoXMLstring Converted to xmlString..!");
			LogWriter.virtual.info("convertjsonstringtoXMLstring DONE Converting to xmlString..!");

			}catch(Exception e){
				LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
				xmlString = "-";
			}
		LogWriter.virtual.info("convertjsonstringtoXMLstring xmlString -> "+xmlString);
		return xmlString;
	}
	
	/**
	 * Returns the VERSION text of the non-deleted host with this name; the last row wins if
	 * several match. Returns "-" when none matches, or null when the column is null.
	 */
	public static String getosVersion(String serverName){
		String osVersion = "-";
		try{
			Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "HOST_NAME"), serverName, 0);
			criteria = criteria.and((new Criteria(Column.getColumn("RMPVSPHEREDetails", "IS_DELETED"), false, 0)));
			DataObject dataObject = CommonUtil.getPersistence().get("RMPVSPHEREDetails", criteria);
			Iterator rowIterator = dataObject.getRows("RMPVSPHEREDetails");
			if(rowIterator != null){
				while (rowIterator.hasNext()) {
					Row row = (Row) rowIterator.next();
					osVersion = (String) row.get("VERSION");
				}
			}
		}catch(Exception ex){
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
		}
		return osVersion;
	}
	
	/**
	 * Looks up an agent by AGENT_NAME through the lite persistence and returns the AGENT_GUID text
	 * of the first row. Any failure, including no matching agent or a null GUID, returns "NOT
	 * FOUND". getInstalledAgentGuid returns an empty string in the same case, so callers of the
	 * two methods test for different sentinels.
	 */
	public static String getAgentGuid(String agentName){
		String agentGuid = "" ;
		LogWriter.virtual.info("In virtualmachineutil.java : getAgentGuid function called with agent name "+agentName);
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAgentConfiguration"));
			selectQuery.addSelectColumn(new Column("ADSAgentConfiguration","AGENT_ID"));
			selectQuery.addSelectColumn(new Column("ADSAgentConfiguration","AGENT_GUID"));
			Criteria criteria = new Criteria(Column.getColumn("ADSAgentConfiguration","AGENT_NAME"), (Object)agentName, 0);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
			Row serverRow = dataObject.getFirstRow("ADSAgentConfiguration");
			agentGuid = serverRow.get("AGENT_GUID").toString();
			LogWriter.virtual.info("In virtualmachineutil.java : getAgentGuid : retrieved the version of the agent "+agentName+ " as "+agentGuid);
			return agentGuid;
		}catch(Exception e){
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
			return "NOT FOUND";
		}
	}
	
	/**
	 * Reads the AGENT_GUID recorded on the host row for this id, with no IS_DELETED filter. A
	 * missing row or a null GUID ends in the catch, which returns the empty string set before the
	 * query.
	 */
	public static String getInstalledAgentGuid(Long vSphereHostId){
		 String agentGuid = "" ;
			LogWriter.virtual.info("In virtualmachineutil.java : getInstalledAgentGuid function called with host id "+vSphereHostId);
			try{  
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPVSPHEREDetails"));
				selectQuery.addSelectColumn(new Column("RMPVSPHEREDetails","VSPHERE_HOST_ID"));
				selectQuery.addSelectColumn(new Column("RMPVSPHEREDetails","AGENT_GUID"));
				Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails","VSPHERE_HOST_ID"), (Object)vSphereHostId, 0);
				selectQuery.setCriteria(criteria);
				DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
				Row serverRow = dataObject.getFirstRow("RMPVSPHEREDetails");
				agentGuid = serverRow.get("AGENT_GUID").toString();
				LogWriter.virtual.info("In virtualmachineutil.java : getInstalledAgentGuid : retrieved the version of the host id "+vSphereHostId+ " as "+agentGuid);
				return agentGuid;
			}catch(Exception e){
				LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
				return agentGuid;
			}
	}
	
	/**
	 * Returns the host id as decimal text. It returns "NOT FOUND" both when no non-deleted host
	 * has this name and when the query fails, so callers must rule that out before parsing the
	 * result.
	 */
	public static String getVSphereHostId(String serverName){
		String vSphereHostId = "" ;
		LogWriter.virtual.info("In virtualmachineutil.java : getVSphereHostId function called with serverName "+serverName);
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPVSPHEREDetails"));
			selectQuery.addSelectColumn(new Column("RMPVSPHEREDetails","VSPHERE_HOST_ID"));
			Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails","HOST_NAME"), (Object)serverName, 0);
			criteria = VirtualConfigurationServerUtil.combineCriteria(criteria, new Criteria(Column.getColumn("RMPVSPHEREDetails","IS_DELETED"), (Object)false, 0));
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
			// isEmpty is checked first, so a missing host gets the sentinel directly instead of
			// failing on a null row.
			if(dataObject.isEmpty()){
				vSphereHostId = "NOT FOUND";
				LogWriter.virtual.info("In virtualmachineutil.java : getVSphereHostId : retrieved the vSphereHostId of the serverName "+serverName+ " as "+vSphereHostId);
			}else{
				Row serverRow = dataObject.getFirstRow("RMPVSPHEREDetails");
				vSphereHostId = serverRow.get("VSPHERE_HOST_ID").toString();
				LogWriter.virtual.info("In virtualmachineutil.java : getVSphereHostId : retrieved the vSphereHostId of the serverName "+serverName+ " as "+vSphereHostId);
			}
		}catch(Exception e){
			vSphereHostId = "NOT FOUND";
			LogWriter.virtual.info("In virtualmachineutil.java : getVSphereHostId : exception occurred");
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		return vSphereHostId;
	}
	
	/**
	 * Finds the latest successful run of a backup. It selects operations of this backup whose
	 * message equals "Backup has been Completed" exactly, joins them to their step rows on
	 * BACKUP_IDENTIFIER with a further condition comparing BACKUP_STEP to "Initiating Backup", and
	 * orders them on BACKUP_TIME. Returns the BACKUP_IDENTIFIER of the first operation row, or -1
	 * when none qualifies or the query fails.
	 */
	public static Long getlastsuccessfulbackupIdentifier(Long backupId){
		Long lastsuccessfulbackupIdentifier = -1L;
		try{
			SelectQuery selectquery = new SelectQueryImpl(Table.getTable("RMPVirtualBackupOperation"));
			selectquery.addSelectColumn(new Column("RMPVirtualBackupOperation","BACKUP_ID"));
			selectquery.addSelectColumn(new Column("RMPVirtualBackupOperation","BACKUP_TIME"));
			selectquery.addSelectColumn(new Column("RMPVirtualBackupOperation","BACKUP_IDENTIFIER"));
			selectquery.addSelectColumn(new Column("RMPVirtualBackupOperation","BACKUP_MESSAGE"));
			selectquery.addSelectColumn(new Column("RMPVirtualBackupSteps","UNIQUE_ID"));
			selectquery.addSelectColumn(new Column("RMPVirtualBackupSteps","BACKUP_IDENTIFIER"));
			selectquery.addSelectColumn(new Column("RMPVirtualBackupSteps","BACKUP_STEP"));
			// This Join form pairs columns by name, with BACKUP_IDENTIFIER on both sides.
			Join join = new Join("RMPVirtualBackupOperation", "RMPVirtualBackupSteps", new String[]{"BACKUP_IDENTIFIER"}, new String[]{"BACKUP_IDENTIFIER"}, 2);
			selectquery.addJoin(join);
			
			Criteria Criteria = new Criteria(Column.getColumn("RMPVirtualBackupOperation","BACKUP_ID"), backupId , 0);
			Criteria = Criteria.and(new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_MESSAGE"), "Backup has been Completed", 0));
	
			Criteria = Criteria.and(new Criteria(Column.getColumn("RMPVirtualBackupSteps","BACKUP_STEP"), "Initiating Backup", 12));
			selectquery.setCriteria(Criteria);
			selectquery.addSortColumn(new SortColumn(new Column("RMPVirtualBackupOperation","BACKUP_TIME"),false));
			
			DataObject dataObject = CommonUtil.getPersistence().get(selectquery);
			if(!dataObject.isEmpty()){
				Row row = dataObject.getFirstRow("RMPVirtualBackupOperation");
				lastsuccessfulbackupIdentifier = (Long)row.get("BACKUP_IDENTIFIER");
			}
		}catch(Exception ex){
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
		}
		return lastsuccessfulbackupIdentifier;
	}
	
	
	public static String getdefaultVHDLocationforHVServer(String serverName){
		String defaultVHDLocation = "-";
		try{
			Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "HOST_NAME"), serverName, 0);
			criteria = criteria.and((new Criteria(Column.getColumn("RMPVSPHEREDetails", "IS_DELETED"), false, 0)));
			DataObject dataObject = CommonUtil.getPersistence().get("RMPVSPHEREDetails", criteria);
			Iterator rowIterator = dataObject.getRows("RMPVSPHEREDetails");
			if(rowIterator != null){
				while (rowIterator.hasNext()) {
					Row row = (Row) rowIterator.next();
					defaultVHDLocation = (String) row.get("VHD_DEFAULT_LOCATION");
				}
			}
		}catch(Exception ex){
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
		}
		return defaultVHDLocation;
	}
	/**
	 * Returns LAST_RUN_TIME of the first schedule row as text. Returns "" when the column is null,
	 * when no row exists (next throws and is caught) or when the query fails. Errors here go to
	 * printStackTrace, not to the virtual log.
	 */
	public static String getLastBackupRuntime(long backupId){
		LogWriter.virtual.info("In virtualmachineutil.java : getlastbackupruntime function called with backupId "+backupId);
		String lasRunTime="";
		try{
			Criteria criteria = new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID") , (Object)backupId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupSchedule", criteria);
			Iterator rowIterator = dataObject.getRows("RMPVirtualBackupSchedule");
			if(rowIterator != null){
				Row row = (Row)rowIterator.next();
				if(row.get("LAST_RUN_TIME") != null){

					lasRunTime = (row.get("LAST_RUN_TIME")).toString();
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		LogWriter.virtual.info("In virtualmachineutil.java : getlastbackupruntime function returning lasRunTime "+lasRunTime);
		return lasRunTime;
	}
	
	/**
	 * Returns the BACKUP_IDENTIFIER of a completed operation of this backup, or -1 if there is
	 * none. No sort is set, so when several runs completed, the last row in DataObject order wins.
	 * getlastsuccessfulbackupIdentifier applies a BACKUP_TIME ordering instead.
	 */
	public static Long getBackupIdentifier(Long backupId){
		LogWriter.virtual.info("In virtualmachineutil.java : getbackupIdentifier function called with backupId "+backupId);
		Long backupIdentifier =-1L;
		try{
			Criteria criteria = new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_ID") , (Object)backupId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("RMPVirtualBackupOperation","BACKUP_STATUS"), (Object)"Completed", 0));
			DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualBackupOperation", criteria);
			Iterator rowIterator = dataObject.getRows("RMPVirtualBackupOperation");
			if(rowIterator != null){
				while (rowIterator.hasNext()) {
					Row row = (Row) rowIterator.next();
					backupIdentifier = (Long)row.get("BACKUP_IDENTIFIER");
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		LogWriter.virtual.info("In virtualmachineutil.java : getbackupIdentifier function returning backupIdentifier "+backupIdentifier);
		return backupIdentifier;
	}
	
	/**
	 * Looks up the per-VM record of one backup run by VM_ID and BACKUP_IDENTIFIER, such as an
	 * identifier from getBackupIdentifier. Returns its BACKUP_VM_IDENTIFIER, or -1 when no record
	 * exists or the query fails.
	 */
	public static Long getbackupVMIdentifier(Long vmId,Long backupIdentifier){
		LogWriter.virtual.info("In virtualmachineutil.java : getbackupVMIdentifier function called with vmId "+vmId + " and backupIdentifier "+backupIdentifier);
		Long backupVMIdentifier = -1L;
		try{
			Criteria criteria = new Criteria(Column.getColumn("RMPVMBackedupDetails", "VM_ID") , (Object)vmId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("RMPVMBackedupDetails","BACKUP_IDENTIFIER"), (Object)backupIdentifier, 0));
			DataObject dataObject = CommonUtil.getPersistence().get("RMPVMBackedupDetails", criteria);
			Iterator rowIterator = dataObject.getRows("RMPVMBackedupDetails");
			if(rowIterator != null){
				while (rowIterator.hasNext()) {
					Row row = (Row)rowIterator.next();
					backupVMIdentifier = (Long)row.get("BACKUP_VM_IDENTIFIER");
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		LogWriter.virtual.info("In virtualmachineutil.java : getbackupVMIdentifier function returning backupVMIdentifier "+backupVMIdentifier);
		return backupVMIdentifier;
	}
	
	/**
	 * Asks the host live for its default VHD location and stores it in VHD_DEFAULT_LOCATION, which
	 * getdefaultVHDLocationforHVServer reads. The location is read from the first map of the list
	 * that HVManagedNative.getallHypervVMs returns, under the key VHDdefaultLocation.
	 */
	public static String getAndUpdateDefaultVHDLocationforHVServer(String serverName){
		String defaultVHDLocation = "-";
		try{
			Properties credentials=VirtualMachineUtil.getHVCredentials(serverName);
			// getHVCredentials returns empty Properties when the host has no row, so get() yields
			// null, toString throws, and the method returns "-" without calling the host.
			String userName=credentials.get("USERNAME").toString();
			String password=credentials.get("PASSWORD").toString();
			ArrayList<HashMap<String, String>> vmDetails = new ArrayList<HashMap<String, String>>();
			vmDetails= HVManagedNative.getallHypervVMs(serverName, userName, password,"true");
			JSONObject hostdetails = new JSONObject(vmDetails.get(0));
			defaultVHDLocation = hostdetails.getString("VHDdefaultLocation");
			
			Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "HOST_NAME"), serverName, 0);
			criteria = criteria.and((new Criteria(Column.getColumn("RMPVSPHEREDetails", "IS_DELETED"), false, 0)));
			DataObject dataObject = CommonUtil.getPersistence().get("RMPVSPHEREDetails", criteria);
			dataObject.getRows("RMPVSPHEREDetails");
		  	Row updateRow = dataObject.getFirstRow("RMPVSPHEREDetails");
				// If the host row is gone, the fetched location is still returned but not saved. A
				// failure after the fetch, such as in the update, also returns the fetched value;
				// a failure before it returns "-".
				if(updateRow == null){
					LogWriter.virtual.info("No Such Row with HOST_NAME");
					return defaultVHDLocation;
				}
				updateRow.set("VHD_DEFAULT_LOCATION",defaultVHDLocation);
		  		dataObject.updateRow(updateRow);
		  CommonUtil.getPersistence().update(dataObject);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return defaultVHDLocation;
	}
	
	
	
	/**
	 * Dispatches a callback by name to HVBackupServer, matching the name without regard to case
	 * and splitting parameters on ';'. Being static synchronized, calls into it run one at a time
	 * on the class lock. An unknown name does nothing, and the return value is always "-". Unlike
	 * the other methods it has no catch, so too few parameters (split also drops trailing empty
	 * pieces), a null argument or a non-numeric third value throws to the caller.
	 */
	public static synchronized String javaCommonCallBackMethod(String functionName, String parameters) {
		  String retVal = "-";
		  String[] parametersArray = parameters.split(";");
		 
			  if(functionName.equalsIgnoreCase("updateCorrutedBackupPoints")){
			  HVBackupServer.updateCorrutedBackupPoints(parametersArray[0],parametersArray[1]);
			  }else if(functionName.equalsIgnoreCase("updateHcBackupTypeofVM")){
			  // Example: parameters "a;b;3" call updateHcBackupTypeofVM("a", "b", 3).
			  HVBackupServer.updateHcBackupTypeofVM(parametersArray[0],parametersArray[1],Integer.parseInt(parametersArray[2]));
			  }
		  return retVal;
		 }
	
    /**
     * Accepts a name only if it has one or more ASCII letters, digits, underscores, spaces or
     * hyphens. "vm-01 test" passes, while "vm.01" and the empty string fail. A null name throws
     * inside the try and the method returns false.
     */
    public static boolean checkName(String name) {
    	boolean result = false;
        try{
            Pattern pattern = Pattern.compile("^[a-zA-Z0-9_ -]+$");
            Matcher matcher = pattern.matcher(name);
            result =  matcher.matches();
            		LogWriter.virtual.info("In virtualmachineutil.java - checkOperationName result : "+result);        	
        }catch(Exception ex){
        	LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
        }
        return result;
    }

}
