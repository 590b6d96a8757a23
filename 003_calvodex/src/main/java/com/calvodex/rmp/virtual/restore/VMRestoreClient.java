/*
 * Struts dispatch handlers for virtual machine restore work. They cover full and disk restores,
 * revert, live migration, file-level restore (FLR), backup mount checks and instant recovery with
 * its later migration and stop steps. Most handlers share one pattern: read the "req" request
 * parameter (URL-decoded again in most methods, parsed raw in a few), parse it as JSON, pass the
 * fields to VMRestoreServer, VirtualRestoreServerUtil or InstantRecoveryUtil, write the result to
 * the response writer, and return null so Struts forwards nowhere. Operations that record who
 * started them take the initiator from the session attribute LOGIN_NAME. Every handler catches
 * Exception and logs or prints it, and the class keeps no fields, so requests share no state here.
 */
package com.calvodex.rmp.virtual.restore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ErrorCode;
import com.calvodex.rmp.jni.RMPNativeManager;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.virtual.VMOperations;
import com.calvodex.rmp.virtual.VirtualMachineUtil;
import com.calvodex.rmp.virtual.flowhandler.instantrecovery.InstantRecoveryTask;
import com.calvodex.rmp.virtual.flowhandler.instantrecovery.InstantRecoveryUtil;
import com.calvodex.rmp.virtual.flowhandler.vm.RevertUtil;
import com.calvodex.rmp.virtual.flowhandler.vm.VMWareFLRThread;
import com.calvodex.rmp.virtual.repository.VMRepositoryServer;
import com.vmware.vim25.InvalidLocaleFaultMsg;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.RuntimeFaultFaultMsg;

import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives the REST request and forwards them to Server classes 
 * 
 */
public class VMRestoreClient extends DispatchAction{
	
	/**
	 * Starts a full or disk-level restore and prints the JSON status returned by
	 * VMRestoreServer.createRestore. On any exception the error is logged and the status is set to
	 * 500. Output written before the failure point stays in the body.
	 */
	public ActionForward createRestore(ActionMapping mapping, ActionForm form,  HttpServletRequest request,HttpServletResponse response){
        LogWriter.virtual.info("API called: VMRestoreClient.createRestore()");
        HttpSession session  =  request.getSession();
        
        // Read before the try block. request.getSession() creates a session when none exists, so
        // for a fresh session the initiator is null and is passed on as null.
        String initiator = (String)session.getAttribute("LOGIN_NAME");
        JSONObject resourcePoolObj = null;
		try{
            // The "req" parameter is decoded once more before parsing. If the parameter is absent,
            // URLDecoder.decode throws a NullPointerException, which the catch below turns into a
            // logged 500.
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
            response.setContentType("application/json;charset=utf-8");
            PrintWriter out = response.getWriter();     
            String resLabel=(String)inputJSONObject.get("resLabel");
            // An invalid label produces an error JSON with the normal status and an early return,
            // so VMRestoreServer.createRestore is never reached.
            if(!VirtualMachineUtil.checkName(resLabel)){
            	JSONObject retval = new JSONObject();
            	retval.put("errorCode",ErrorCode.RESTORE_NAME_CONTAINS_SPECIAL_CHARECTERS.getId());
                retval.put("errorMsg",ErrorCode.RESTORE_NAME_CONTAINS_SPECIAL_CHARECTERS.getMsg());
                out.println(retval.toString());
                return null;
            }
            // The casts require JSON types: resType must be parsed as an integer and isSameHost as
            // a boolean. A quoted "2" or "true" throws ClassCastException, which ends up in the
            // catch.
            Integer resType =(Integer)inputJSONObject.get("resType");
            Boolean isSameHost=(Boolean)inputJSONObject.get("isSameHost");
            // Going through toString and parseLong accepts the host id either as a JSON number or
            // as a numeric string, for example 42 or "42".
            Long resHostId=Long.parseLong(inputJSONObject.get("resHostId").toString());
            JSONArray selVMList=(JSONArray)inputJSONObject.get("selVMList");
            // Every "%" is escaped to "%25" and every "+" to "%2B" before decoding, so decoding
            // gives back the text unchanged. For example "D:\50%+x" becomes "D:\50%25%2Bx", which
            // decodes back to "D:\50%+x" instead of losing the plus sign to a space.
            String vhdPathLocation = URLDecoder.decode(inputJSONObject.get("vhdPathLocation").toString().replaceAll("%", "%25").replaceAll("\\+", "%2B"),"UTF-8");
            // Defaults to an empty array, so restore types other than 2 pass an empty disk list to
            // the server rather than null.
            JSONArray selectedDisks=new JSONArray();
            // restore type 2: only the selected disks are restored
            if(resType.intValue() == 2){
            	selectedDisks=(JSONArray)inputJSONObject.get("selectedDisks");
            }
            // Stays null when the key is absent. Re-parsing from toString accepts either a nested
            // JSON object or a string holding JSON text.
            if(inputJSONObject.has("resourcePoolObject")){
            	resourcePoolObj = new JSONObject(inputJSONObject.get("resourcePoolObject").toString());
            }
            // getBoolean on "powerstatus" accepts a JSON boolean or the strings "true"/"false". A
            // missing key throws and aborts the request.
            JSONObject status=VMRestoreServer.createRestore(resLabel, resType , isSameHost, resHostId,selVMList, inputJSONObject.getBoolean("powerstatus"),vhdPathLocation,resourcePoolObj,selectedDisks,initiator);
            out.println(status.toString());
		} catch (Exception e){
            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
            // This method and instantRecovery are the only handlers that report failure through
            // the HTTP status. The others only log.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        return null;
	}
	
	/**
	 * Live-migrates the selected VMs to a host and datastore and prints the server's JSON status.
	 * Unlike createRestore, a failure is only logged, so the client gets the default status and
	 * possibly an empty body.
	 */
	public ActionForward liveMigrateVM(ActionMapping mapping, ActionForm form,  HttpServletRequest request,HttpServletResponse response){
        LogWriter.virtual.info("API called: VMRestoreClient.liveMigrateVM()");
        String datastoreName = null;
        JSONObject resourcePoolObj = null;
        try{
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
            response.setContentType("application/json;charset=utf-8");
            PrintWriter out = response.getWriter();     
            String resLabel=(String)inputJSONObject.get("resLabel");
            if(!VirtualMachineUtil.checkName(resLabel)){
            	JSONObject retval = new JSONObject();
            	// A bad label here is reported with the repository-name error code, not the
            	// restore-name code used by createRestore.
            	retval.put("errorCode",ErrorCode.REPOSITORY_NAME_CONTAINS_SPECIAL_CHARECTERS.getId());
                retval.put("errorMsg",ErrorCode.REPOSITORY_NAME_CONTAINS_SPECIAL_CHARECTERS.getMsg());
                out.println(retval.toString());
                return null;
            }
            Integer resType =(Integer)inputJSONObject.get("resType");
            Long resHostId=Long.parseLong(inputJSONObject.get("resHostId").toString());
            JSONArray selVMList=(JSONArray)inputJSONObject.get("selVMList");
            // The datastore name is decoded without the "%" and "+" pre-escaping used in
            // createRestore, so "+" turns into a space and %XX sequences are decoded. For example
            // "ds+1" becomes "ds 1".
            datastoreName = URLDecoder.decode(inputJSONObject.get("vhdPathLocation").toString(), "UTF-8");
            
            // Boolean.parseBoolean gives true only for a case-insensitive "true". Any other value
            // gives false, while a missing key makes get throw.
            Boolean stateSync = Boolean.parseBoolean(inputJSONObject.get("stateSync").toString());
            
            if(inputJSONObject.has("resourcePoolObject")){
                resourcePoolObj = new JSONObject(inputJSONObject.get("resourcePoolObject").toString());
            }
            // The session is read only after the input has parsed and the label has passed, so a
            // rejected request never touches the session.
            HttpSession session  =  request.getSession();
            String initiator = (String)session.getAttribute("LOGIN_NAME");
            JSONObject status=VMRestoreServer.liveMigrateVM(resLabel, resType ,resHostId,selVMList, inputJSONObject.getBoolean("powerstatus"), datastoreName,resourcePoolObj,stateSync,initiator);
            out.println(status.toString());
        } 
        catch (Exception e){
            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
        }
        return null;
    }
	
	/**
     * For selected VMs of a restore, snapshots will be deleted
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward deleteAllSnapshots(ActionMapping mapping, ActionForm form,  HttpServletRequest request, HttpServletResponse response){
        LogWriter.virtual.info("API called: VMRestoreClient.deleteAllSnapshots()");
        try{
        	
            // The decoded input must carry "VMsIDList" as a JSON array. The cast throws if the
            // value is any other type.
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"UTF-8"));
            response.setContentType("application/json;charset=utf-8");
            PrintWriter out = response.getWriter();
            JSONArray vmsIDList=(JSONArray)inputJSONObject.get("VMsIDList");
            String operation = inputJSONObject.get("operation").toString();
            // The raw JSON array is handed to the server unchanged, and its result object is
            // printed as is.
            JSONObject retObj = VMRestoreServer.deleteAllSnapshots(vmsIDList);
            out.println(retObj.toString());
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
        }
        return null;
    }

	
	/**
     * For selected VMs of a restore, check if any snapshot of same name exists.
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward checkSnapshots(ActionMapping mapping, ActionForm form,  HttpServletRequest request, HttpServletResponse response){
        LogWriter.virtual.info("API called: VMRestoreClient.checkSnapshots()");
        try{
        	
            // Unlike most handlers, this one parses "req" without URL-decoding it first, so the
            // client must send plain JSON text here.
            JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
            response.setContentType("application/json;charset=utf-8");
            PrintWriter out = response.getWriter();     
            JSONArray selVMList=(JSONArray)inputJSONObject.get("selVMList");
            String operation = inputJSONObject.get("operation").toString();
            // Each element's vmId is collected as a Long, whether it is sent as a number or a
            // numeric string. For example [{"vmId":12},{"vmId":"15"}] gives [12, 15].
            ArrayList<Long> selVMsIds = new ArrayList<Long>();
            JSONArray jArray = (JSONArray)inputJSONObject.get("selVMList");
            if(jArray!=null){
	            for(int i=0;i<jArray.length();i++){
	                selVMsIds.add(Long.parseLong(jArray.getJSONObject(i).get("vmId").toString()));
	            }
            }
            // Only the id list reaches the server. Any other fields in the VM objects are ignored.
            JSONObject retObj = VMRestoreServer.checkSnapshots(selVMsIds);
            out.println(retObj.toString());     
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
        }
        return null;
    }
   /**
    * get datastore list based on hostId
    * @param mapping
    * @param form
    * @param request
    * @param response
    * @return
    */
    public ActionForward getDatastoreAndResourcepoolList(ActionMapping mapping, ActionForm form,  HttpServletRequest request, HttpServletResponse response){
        LogWriter.virtual.info("API called: VMRestoreClient.getDatastoreAndResourcepoolList()");
        // obj collects the lookup result under "retVal" and, always last, the
        // isConnectionEstablished flag. The flag starts true and is cleared by every failure path
        // below.
        JSONObject obj=new JSONObject();
        boolean isConnectionEstablished=true;
        try{
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"UTF-8"));
            response.setContentType("application/json;charset=utf-8");
            PrintWriter out = response.getWriter();     
            Long hostId = Long.parseLong(inputJSONObject.get("hostId").toString());
            String operation = inputJSONObject.get("operation").toString();
            
            Long serverId = null;
            VMOperations vmOp = null;
            try{
                LogWriter.virtual.info("Inside getDatastoresOfHost() Querying hostId : "+hostId);
                // First lookup: the RMPVSPHEREDetails row for this host gives SERVER_ID. A failure
                // here is only logged and leaves serverId null, which the next block turns into an
                // error.
                Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), hostId, 0);
                DataObject dataObject = CommonUtil.getPersistence().get("RMPVSPHEREDetails", criteria);
                if(dataObject.size("RMPVSPHEREDetails")!=-1){
                    LogWriter.virtual.info("Inside getDatastoresOfHost() before getting row");
                    Row vSphereRow = dataObject.getFirstRow("RMPVSPHEREDetails");
                    LogWriter.virtual.info("Inside getDatastoresOfHost() before getting serverId "+serverId);
                    serverId = (Long)vSphereRow.get("SERVER_ID");
                    LogWriter.virtual.info("Inside getDatastoresOfHost() after getting serverId "+serverId);
                }
            }catch(Exception e){
                LogWriter.virtual.info("Inside VMOperations.getDatastoresOfHost()  Exceptions while getting serverID in RMP_VSPHERE_DETAILS");
                LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
            }
            try{
                LogWriter.virtual.info("Inside getDatastoresOfHost() Querying serverId : "+serverId);
                // A null serverId is thrown on purpose so the outer catch of this block clears the
                // flag. The response then has no "retVal" and isConnectionEstablished is false.
                if(serverId == null){
                    throw new Exception("Server details not found for host "+hostId);
                }
                // Second lookup: the RMPVirtualServerDetails row for that server supplies the
                // name, username, password and port used to open the SOAP connection.
                Criteria criteria = new Criteria(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"), serverId, 0);
                DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualServerDetails", criteria);
                if(dataObject.size("RMPVirtualServerDetails")!=-1){
                    LogWriter.virtual.info("Inside getDatastoresOfHost() before getting RMP_VIRTUAL_SERVER_DETAILS details");
                    Row serverRow = dataObject.getFirstRow("RMPVirtualServerDetails");
                    String serverName = serverRow.get("SERVER_NAME").toString();
                    String userName = serverRow.get("USERNAME").toString();
                    String password = serverRow.get("PASSWORD").toString();
                    // PORT goes through toString and parseInt, so a non-numeric value throws and
                    // is handled by the outer catch like any other lookup failure.
                    Integer port = Integer.parseInt(serverRow.get("PORT").toString());
                    try{
                        URL hostURL = null;
                        try{
                            hostURL = new URL("https://"+serverName+":"+port+"/sdk");
                        }
                        catch(MalformedURLException ex){
                            // A malformed URL clears the flag and is logged, but execution
                            // continues with hostURL still null into the VMOperations constructor.
                            isConnectionEstablished=false;
                            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
                        }
                        vmOp = new VMOperations(hostURL, userName, password);
                        JSONObject retVal=vmOp.getDatastoreAndResourcepoolList(hostId);
                        obj.put("retVal", retVal);
                    }
                    catch(SOAPFaultException e){
                        isConnectionEstablished=false;
                        LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
                        LogWriter.virtual.severe("Unable to contact server SOAPFaultException "+serverName);
                        throw new Exception("Could not connect to server. Lock-Down mode may be enabled on the server.");
                    } 
                    catch (InvalidLoginFaultMsg invalidLoginFaultMsg) {
                        invalidLoginFaultMsg.printStackTrace();
                        LogWriter.virtual.info("Server could not be contacted");
                        throw invalidLoginFaultMsg;
                    } 
                    catch (InvalidLocaleFaultMsg invalidLocaleFaultMsg) {
                        invalidLocaleFaultMsg.printStackTrace();
                        LogWriter.virtual.info("Server could not be contacted");
                        throw invalidLocaleFaultMsg;
                    } 
                    catch (RuntimeFaultFaultMsg runtimeFaultFaultMsg) {
                        runtimeFaultFaultMsg.printStackTrace();
                        LogWriter.virtual.info("Server could not be contacted");
                        throw runtimeFaultFaultMsg;
                    } 
                    catch(Exception e){
                        LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
                        isConnectionEstablished=false;
                        LogWriter.virtual.severe("Unable to contact server Exception"+serverName);
                        throw new Exception("Server could not be contacted");
                        
                    }
                }
            }
            catch(Exception e){
                isConnectionEstablished=false;
                LogWriter.virtual.info("Inside VMOperations.getDatastoresOfHost()  Exceptions while getting server detiails");
                LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
            }
            // Written after both lookup blocks, so the flag is present in every response that gets
            // this far, even when "retVal" is missing.
            obj.put("isConnectionEstablished", isConnectionEstablished);
    		out.println(obj.toString());     
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
        }
        return null;
    }
	
	/**
     * For getting the restore details
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward getAllRestoreDetails(ActionMapping mapping, ActionForm form,  HttpServletRequest request, HttpServletResponse response){
        try{
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"UTF-8"));
            response.setContentType("application/json;charset=utf-8");
            PrintWriter out = response.getWriter();
            // Paging bounds for the restore list. Both go through toString and parseInt, so
            // numbers and numeric strings are accepted.
            int rangeStart=Integer.parseInt(inputJSONObject.get("rangestart").toString());
            int limit=Integer.parseInt(inputJSONObject.get("limit").toString());
            
            // The VIRTUAL_ENVIRONMENT condition is ANDed with the RESTORE_TYPE_INT condition
            // below, so a restore is listed only when it meets both.
            Criteria virtualCriteria = new Criteria(Column.getColumn("RMPVMRestore", "VIRTUAL_ENVIRONMENT"), 1, 0);
            Criteria criteria = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_TYPE_INT"), 6, 1);
            JSONObject restoreDetail = VirtualRestoreServerUtil.getAllRestoreDetails(rangeStart,limit,null,criteria.and(virtualCriteria));
            out.println(restoreDetail.toString());
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
        }
        return null;
    }

    /**
     * Same paging input as getAllRestoreDetails, but no extra criteria are passed, so the
     * filtering of instant recovery rows is left entirely to the server utility.
     */
    public ActionForward getAllInstantRecoveryDetails(ActionMapping mapping, ActionForm form,  HttpServletRequest request, HttpServletResponse response){
        try{
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"UTF-8"));
            response.setContentType("application/json;charset=utf-8");
            PrintWriter out = response.getWriter();
            int rangeStart=Integer.parseInt(inputJSONObject.get("rangestart").toString());
            int limit=Integer.parseInt(inputJSONObject.get("limit").toString());
            
            JSONObject restoreDetail = VirtualRestoreServerUtil.getAllInstantRecoveryDetails(rangeStart,limit,null);
            out.println(restoreDetail.toString());
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
        }
        return null;
    }
    /**
     * Get id of the last migration of a particular restore
     * @param mapping
     * @param form
     * @param request
     * @param resp
     * @return
     */
    public ActionForward getLastMigrationIdentifier(ActionMapping mapping, ActionForm form,  HttpServletRequest request, HttpServletResponse resp){
        LogWriter.virtual.info("API called: VMRestoreClient.getLastMigrationIdentifier()");
        JSONObject retval = null;
        try{
            // retval is created first, but it is printed only after the lookup succeeds. An
            // exception leaves the body empty.
            retval = new JSONObject();
            resp.setContentType("application/json;charset=utf-8");
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"UTF-8"));
            Long restoreId =Long.parseLong(inputJSONObject.get("restoreid").toString());
            Long migrationIdentifier = VMRestoreServer.getLastMigrationIdentifier(restoreId);
            // With org.json, putting a null value removes the key. If the server finds no
            // migration, the body is "{}" rather than a null field.
            retval.put("migrationidentifier",migrationIdentifier);
            resp.getWriter().print(retval.toString());
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
        }
        return null;
    }
    /**
     * Get a list if migration details for a restore
     * @param mapping
     * @param form
     * @param request
     * @param resp
     * @return
     */
    public ActionForward getMigrationHistory(ActionMapping mapping, ActionForm form,  HttpServletRequest request, HttpServletResponse resp){
        JSONObject retval = null;
        try{
            retval = new JSONObject();
            resp.setContentType("application/json;charset=utf-8");
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"UTF-8"));
            Long restoreIdentifier = Long.parseLong(inputJSONObject.get("restoreid").toString());
            // Selects every migration row whose RESTORE_ID matches the given restore id.
            Criteria crit = new Criteria(Column.getColumn("RMPVMMigrationDetails", "RESTORE_ID"), restoreIdentifier, 0);
            JSONArray scheduleHistoryArray = VMRestoreServer.getMigrationHistory(crit);
            // A null array is reported as a DB read failure. An empty array is still a success and
            // is returned as an empty "schedulehistory".
            if(scheduleHistoryArray==null){
                retval.put("errorCode",ErrorCode.DB_READ_FAILED.getId());
                retval.put("errorMsg",ErrorCode.DB_READ_FAILED.getMsg());   
            }
            else{
                retval.put("schedulehistory",scheduleHistoryArray);
            }
            resp.getWriter().print(retval.toString());
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
        }
        return null;
    }
    /**
     * For viewing the restore profile
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward getRestoreHistorySteps(ActionMapping mapping, ActionForm form,  HttpServletRequest request, HttpServletResponse response){
        try{
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"UTF-8"));
            response.setContentType("application/json;charset=utf-8");
            PrintWriter out = response.getWriter(); 
            // This handler reads "restoreId" in camel case, while the migration handlers read
            // lowercase "restoreid".
            Long restoreId=Long.parseLong(inputJSONObject.get("restoreId").toString());
            
            // The server's history JSON is printed without the per-step reshaping that
            // getthenewRestoreHistorySteps applies.
            JSONObject historyDetails =VMRestoreServer.getRestoreHistorySteps(restoreId);
            out.println(historyDetails.toString());
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
        }
        return null;
    }

	
	 /**
	  * Returns the schedule history rows of one restore, filtered on RESTORE_IDENTIFIER. A null
	  * result is mapped to the DB read failure code, the same way as getMigrationHistory.
	  */
	 public ActionForward getRestoreHistory(ActionMapping mapping, ActionForm form,  HttpServletRequest request, HttpServletResponse resp){
	        LogWriter.virtual.info("API called: VMBackupClient.getRestoreHistory()");
	        JSONObject retval = null;
	        try{
	            retval = new JSONObject();
	            resp.setContentType("application/json;charset=utf-8");
	            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"UTF-8"));
	            // getLong accepts the id as a number or a numeric string. A missing key throws,
	            // and the catch only logs it.
	            Criteria crit = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER"), inputJSONObject.getLong("restoreId"), 0);
	            LogWriter.virtual.info("restoreId:"+inputJSONObject.getLong("restoreId"));
	            JSONArray scheduleHistoryArray = VMRestoreServer.getRestoreScheduleHistory(crit);
	            if(scheduleHistoryArray==null){
	                retval.put("errorCode",ErrorCode.DB_READ_FAILED.getId());
	                retval.put("errorMsg",ErrorCode.DB_READ_FAILED.getMsg());   
	            }
	            else{
	                retval.put("schedulehistory",scheduleHistoryArray);
	            }
	            resp.getWriter().print(retval.toString());
	        } catch (Exception e) {
	            
	            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
	        }
	        return null;
	    }
	 /**
	  * Looks up one VM's disk details by VM_ID and prints the server's JSON unchanged. No content
	  * is written if the lookup throws.
	  */
	 public ActionForward getLiveDiskDetails(ActionMapping mapping, ActionForm form,  HttpServletRequest request, HttpServletResponse resp){
	        LogWriter.virtual.info("API called: VMBackupClient.getLiveDiskDetails()");
	        try{
	            resp.setContentType("application/json;charset=utf-8");
	            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"UTF-8"));
	            Criteria crit = new Criteria(Column.getColumn("RMPVMDetails", "VM_ID"), inputJSONObject.getLong("vmId"), 0);
	            LogWriter.virtual.info("vmId:"+inputJSONObject.getLong("vmId"));
	            JSONObject getDiskDetails =VMRestoreServer.getLiveDiskDetails(crit);
	        	resp.getWriter().print(getDiskDetails.toString());
	        } catch (Exception e) {
	        	LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
	        }
	        return null;
	    }
	
	/**
     * Get a migration history steps of a particular migration
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward getMigrationHistorySteps(ActionMapping mapping, ActionForm form,  HttpServletRequest request, HttpServletResponse response){

        JSONObject retval = null;
        try{
            retval = new JSONObject();
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"UTF-8"));
            response.setContentType("application/json;charset=utf-8");
            PrintWriter out = response.getWriter(); 
            Long migrationId=Long.parseLong(inputJSONObject.get("migrationid").toString());
            // optJSONArray yields null when "historyDetails" is absent or not an array, which
            // triggers the DB read failure reply. A null result from the server call itself throws
            // a NullPointerException, which the catch logs.
            JSONArray stepHistoryArray = VMRestoreServer.getMigrationHistorySteps(migrationId).optJSONArray("historyDetails");
            if(stepHistoryArray==null){
                retval.put("errorCode",ErrorCode.DB_READ_FAILED.getId());
                retval.put("errorMsg",ErrorCode.DB_READ_FAILED.getMsg());   
            }
            else{
                JSONArray newStepsArray=new JSONArray();
                // Each stored step is rebuilt into a display entry with title, subtitle
                // (timestamp), progress, status and determinate. Each entry starts collapsed
                // ("closed" true) and carries a report list that is empty unless a reason is
                // added.
                for(int i=0;i<stepHistoryArray.length();i++){
                    JSONObject temp=stepHistoryArray.getJSONObject(i);
                    JSONObject real=new JSONObject();
                    JSONArray reportArray = new JSONArray();
                    real.put("title", temp.getString("MIGRATION_STEP"));   
                    real.put("subtitle", temp.get("TIME_STAMP"));               
                    real.put("progress", temp.get("PROGRESS"));
                    real.put("status", temp.get("MIGRATION_STEP_STATUS"));
                    // Steps with status -1 or 1 show their duration. MIGRATION_DURATION is in
                    // milliseconds and is divided by 1000 before formatting, so 125000 becomes 125
                    // seconds. Any other status gets a blank progress text and an expandable
                    // "Reason" entry.
                    if(temp.getInt("MIGRATION_STEP_STATUS")==-1 || temp.getInt("MIGRATION_STEP_STATUS")==1){                       
                        real.put("progresstext", RevertUtil.formatTimeUnit(temp.getLong("MIGRATION_DURATION")/1000));
                        real.put("hasExpansion",false);
                    }
                    else{
                        real.put("progresstext", " ");
                        real.put("hasExpansion",true);
                        JSONObject tempObject = new JSONObject();
                        tempObject.put("title", "Reason");
                        // MESSAGE must exist for these statuses. get throws on a missing key,
                        // which aborts the whole list, not just this step.
                        tempObject.put("data", temp.get("MESSAGE").toString());
                        reportArray.put(tempObject);
                    }                   
                    real.put("determinate", temp.get("DETERMINATE"));
                    real.put("reportdata", reportArray);
                    real.put("closed", true);
                    newStepsArray.put(real);    
                }
                // The rebuilt list keeps the order of the stored history.
                retval.put("migrationsteps", newStepsArray);                            
            }
            out.println(retval.toString());
        } catch (Exception e) {
            
            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
        }
        return null;
    }
	
	/**
     * For viewing the restore profile
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward getthenewRestoreHistorySteps(ActionMapping mapping, ActionForm form,  HttpServletRequest request, HttpServletResponse response){

        JSONObject retval = null;
        try{
            retval = new JSONObject();
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"UTF-8"));
            response.setContentType("application/json;charset=utf-8");
            PrintWriter out = response.getWriter(); 
            Long restoreId=Long.parseLong(inputJSONObject.get("restoreId").toString());
            // Same reshaping as getMigrationHistorySteps, but it reads the RESTORE_* columns and
            // replies under "restoresteps". A missing "historyDetails" array gives the DB read
            // failure code.
            JSONArray stepHistoryArray =VMRestoreServer.getRestoreHistorySteps(restoreId).optJSONArray("historyDetails");
            if(stepHistoryArray==null){
                retval.put("errorCode",ErrorCode.DB_READ_FAILED.getId());
                retval.put("errorMsg",ErrorCode.DB_READ_FAILED.getMsg());   
            }
            else{
                JSONArray newStepsArray=new JSONArray();
                for(int i=0;i<stepHistoryArray.length();i++){
                    JSONObject temp=stepHistoryArray.getJSONObject(i);
                    JSONObject real=new JSONObject();
                    JSONArray reportArray = new JSONArray();
                    real.put("title", temp.getString("RESTORE_STEP"));   
                    real.put("subtitle", temp.get("TIME_STAMP"));               
                    real.put("progress", temp.get("PROGRESS"));
                    real.put("status", temp.get("RESTORE_STEP_STATUS"));
                    // For example a step with status 1 and RESTORE_DURATION 90500 gets
                    // progresstext formatTimeUnit(90), since the integer division drops the 500
                    // ms.
                    if(temp.getInt("RESTORE_STEP_STATUS")==-1 || temp.getInt("RESTORE_STEP_STATUS")==1){                       
                        real.put("progresstext", RevertUtil.formatTimeUnit(temp.getLong("RESTORE_DURATION")/1000));
                        real.put("hasExpansion",false);
                    }
                    else{
                        real.put("progresstext", " ");

                        real.put("hasExpansion",true);
                        JSONObject tempObject = new JSONObject();
                        tempObject.put("title", "Reason");
                        // Every step whose status is neither -1 nor 1 needs a MESSAGE value, or
                        // the reply for the whole restore fails.
                        tempObject.put("data", temp.get("MESSAGE").toString());
                        reportArray.put(tempObject);
                    }                   
                    real.put("determinate", temp.get("DETERMINATE"));
                    real.put("reportdata", reportArray);
                    real.put("closed", true);
                    newStepsArray.put(real);    
                }
                retval.put("restoresteps", newStepsArray);                            
            }
            out.println(retval.toString());
        } catch (Exception e) {
            
            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
        }
        return null;
    }
	
	/**
     * For getting the list of the restored vm list
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward getRestoredVmList(ActionMapping mapping, ActionForm form,  HttpServletRequest request, HttpServletResponse response){
    	LogWriter.virtual.info("API called: VMRestoreClient.getRestoredVmList()");
        try{
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"UTF-8"));
            response.setContentType("application/json;charset=utf-8");
            PrintWriter out = response.getWriter(); 
            // The id goes through toString and parseLong, so "17" and 17 both work. The server's
            // VM list JSON is printed as is.
            Long restoreId=Long.parseLong(inputJSONObject.get("restoreId").toString());
            JSONObject vmListDetails =VMRestoreServer.getRestoredVmList(restoreId);
            out.println(vmListDetails.toString());
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
        }
        return null;
    }

	 /**
	  * Prints the failed VM ids of a restore using ArrayList.toString, which gives text such as
	  * "[3, 8]". If the result has no "failedVMs" entry, the list is null, toString throws, and
	  * nothing is written.
	  */
	 public ActionForward getFailedVMs(ActionMapping mapping, ActionForm form,  HttpServletRequest request, HttpServletResponse response){
	        LogWriter.virtual.info("API called: VMRestoreClient.getDetailsForCheckingSnapshots()");
	        try{
	            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"UTF-8"));
	            response.setContentType("application/json;charset=utf-8");
	            PrintWriter out = response.getWriter(); 
	            Long restoreId=Long.parseLong(inputJSONObject.get("restoreId").toString());
	            // This is an unchecked cast. The list's element type is not verified here, and
	            // only its toString form reaches the client.
	            ArrayList<Long> failedVMs = (ArrayList<Long>)VirtualRestoreServerUtil.getFailedVMs(restoreId).get("failedVMs");
	            out.println(failedVMs.toString());
	        } catch (Exception e) {
	            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
	        }
	        return null;
	    }

	 /**
	  * Retries an existing restore by id. The current session's login name is recorded as the
	  * initiator of the retry.
	  */
	 public ActionForward retryRestore(ActionMapping mapping, ActionForm form,  HttpServletRequest request, HttpServletResponse response){
	        LogWriter.virtual.info("API called: VMRestoreClient.retryRestore()");
	        try{
	        	HttpSession session  =  request.getSession();
	            String initiator = (String)session.getAttribute("LOGIN_NAME");
	            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"UTF-8"));
	            response.setContentType("application/json;charset=utf-8");
	            PrintWriter out = response.getWriter(); 
	            Long restoreId=Long.parseLong(inputJSONObject.get("restoreId").toString());
	            // The server's JSON status is printed unchanged. Failures are only logged.
	            JSONObject status = VMRestoreServer.retryRestore(restoreId,initiator);
	            out.println(status.toString());
	        } catch (Exception e) {
	            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
	        }
	        return null;
	    }

	/**
	 * check the destination host vm name on new restore
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward checkVMName(ActionMapping mapping, ActionForm form,  HttpServletRequest request, HttpServletResponse response){
		LogWriter.virtual.info("API called: VMRestoreClient.checkVMName()");
		try{
			// This handler reads its input from the "query" parameter, not "req".
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("query"),"utf-8"));
			response.setContentType("application/json;charset=utf-8");
			PrintWriter out = response.getWriter();
			Long desHostId= Long.parseLong(inputJSONObject.get("desHostId").toString());
			Boolean isFullRestore = Boolean.parseBoolean(inputJSONObject.get("isFullRestore").toString());
			ArrayList<String> selVMs = new ArrayList<String>();
			ArrayList<Long> selVMsIds = new ArrayList<Long>();
			// Names and ids are kept in two lists filled in the same order, so the same index
			// refers to the same VM in both.
			JSONArray jArray = (JSONArray)inputJSONObject.get("selVMs");
			if(jArray!=null){
				for(int i=0;i<jArray.length();i++){
					// Each VM name is URL-decoded again after the whole query was decoded once, so
					// names are expected to be double-encoded.
					selVMs.add(URLDecoder.decode(jArray.getJSONObject(i).get("nameOfVm").toString(),"UTF-8"));
					selVMsIds.add(Long.parseLong(jArray.getJSONObject(i).get("vmId").toString()));
				}
			}
			// checkConflict runs first. When its status is true, that result is returned directly
			// and no name check is done. Only when it is false are the host's VMs refreshed and
			// the names checked.
			JSONObject retval = VMRestoreServer.checkConflict(desHostId, selVMsIds);
			if(!Boolean.parseBoolean(retval.get("status").toString())){
				// The refresh is called for the same host and ids just before checkVMName, so the
				// name check runs after the refreshed VM data for that host.
				VMRestoreServer.refreshServerVMs(desHostId,selVMsIds);
				retval = VMRestoreServer.checkVMName(desHostId,selVMs,selVMsIds,isFullRestore);
			}
			out.println(retval.toString());
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
     * Revert a virtual machine to a particualr restore point(snapshot)
     * @param mapping
     * @param form
     * @param request
     * @param resp
     * @return
     */
	public ActionForward createRevert(ActionMapping mapping, ActionForm form,  HttpServletRequest request, HttpServletResponse resp){
        LogWriter.virtual.info("API called: VMConfigurationClient.getDashboardData()");
        JSONObject retval = null;
        HttpSession session  =  request.getSession();
        String initiator = (String)session.getAttribute("LOGIN_NAME");
        try{
            resp.setContentType("application/json;charset=utf-8");
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"UTF-8"));
            // The label is checked like createRestore, but a bad label is reported with the
            // repository-name error code.
            String resLabel=(String)inputJSONObject.get("resLabel");
            if(!VirtualMachineUtil.checkName(resLabel)){
            	retval = new JSONObject();
            	retval.put("errorCode",ErrorCode.REPOSITORY_NAME_CONTAINS_SPECIAL_CHARECTERS.getId());
                retval.put("errorMsg",ErrorCode.REPOSITORY_NAME_CONTAINS_SPECIAL_CHARECTERS.getMsg());
                resp.getWriter().print(retval.toString());
                return null;
            }
            Integer resType =(Integer)inputJSONObject.get("resType");
            // Unlike createRestore, selectedDisks is read unconditionally, so the key must be
            // present for every revert request.
            JSONArray selectedDisks = (JSONArray)inputJSONObject.get("selectedDisks");
            Boolean isSameHost=(Boolean)inputJSONObject.get("isSameHost");
            Boolean powerStatus = (Boolean)inputJSONObject.get("powerstatus");
            Long resHostId=inputJSONObject.getLong("resHostId");
            JSONArray vmArray = inputJSONObject.getJSONArray("vmArray");
            JSONArray tempArray = new JSONArray();
            // Only vmid, resPointofVM, nameOfVm and backupvmid are copied into the new objects,
            // and nameOfVm is URL-decoded on the way. Any other per-VM fields are dropped.
            for(int i=0;i<vmArray.length();i++){
                JSONObject vmObject = new JSONObject();
                vmObject.put("vmid",vmArray.getJSONObject(i).get("vmid"));
                vmObject.put("resPointofVM",vmArray.getJSONObject(i).get("resPointofVM"));
                vmObject.put("nameOfVm",URLDecoder.decode(vmArray.getJSONObject(i).get("nameOfVm").toString(),"UTF-8"));
                vmObject.put("backupvmid",vmArray.getJSONObject(i).get("backupvmid"));
                tempArray.put(vmObject);
            }
                // The server call's result is not inspected. The reply is always the plain text
                // "Revert Triggered", despite the JSON content type, and it is sent only after
                // createRevert returns.
                VMRestoreServer.createRevert(resLabel, resType,isSameHost,resHostId, tempArray,powerStatus,initiator,selectedDisks);
                resp.getWriter().print("Revert Triggered");
            
        } catch (Exception e){
            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
        }
        return null;
    }
	
	/**
	 * mounts the selected backup
	 * @param mapping
	 * @param form
	 * @param request
	 * @param resp
	 * @return
	 */
	public ActionForward mountBackup(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		LogWriter.virtual.info("API called: VMRestoreClient.mountBackup()");
		try {
			JSONObject response = new JSONObject();
			// The raw "req" parameter is parsed without URL-decoding. backupVMId must be numeric.
			JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
			long backupVMId = inputJSONObject.getLong("backupVMId");
			// The empty object created above is replaced by the server's mount result, which is
			// printed as is.
			response = VMRestoreServer.mountBackup(backupVMId);
			resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().print(response.toString());
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
			LogWriter.virtual.severe("Exception in VMRestoreClient.mountBackup()" + e);
		}
		return null;
	}
	
	/**
	 * check details in copytoDetails
	 * @param mapping
	 * @param form
	 * @param request
	 * @param resp
	 * @return
	 */
	public ActionForward checkCopyToDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		LogWriter.virtual.info("API called: VMRestoreClient.checkCopyToDetails()");
		try {
			JSONObject response = new JSONObject();
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"UTF-8"));
			// Defaults: no credentials, empty IP address and null path. Each is filled only when
			// the matching key is present in copyToDetailsFlr.
			String guestUserName = null, guestPassword = null, ipAddress="",path=null;
			boolean isIpPresent = false;
			if(inputJSONObject.getJSONObject("copyToDetailsFlr").has("ipAddress")){
				isIpPresent = true;
				// The IP address is taken through GeneralUtil.replaceChar and then URL-decoded.
				// The path below is decoded directly.
				ipAddress = URLDecoder.decode(GeneralUtil.replaceChar(inputJSONObject.getJSONObject("copyToDetailsFlr"), "ipAddress"), "UTF-8");
			}
			if(inputJSONObject.getJSONObject("copyToDetailsFlr").has("path")){
				path =  URLDecoder.decode(inputJSONObject.getJSONObject("copyToDetailsFlr").get("path").toString(), "UTF-8");
			}
			boolean isLocal = false;
			// Only the presence of "isLocal" counts, not its value, so {"isLocal": false} still
			// marks the target as local.
			if(inputJSONObject.getJSONObject("copyToDetailsFlr").has("isLocal")) {
				isLocal = true;
			}
			// With an IP address the path is turned into a UNC path. For example host "fs01" with
			// path "D:\backups" gives "D$\backups" and then "\\fs01\D$\backups".
			if(isIpPresent) {
				path = path.replace(":", "$");
				path = "\\\\"+ipAddress+"\\"+path;
			}
			// Credentials are read only for non-local targets. They must then be present, or get
			// throws and the request ends with only a log entry.
			if(!isLocal) {
				guestUserName = URLDecoder.decode(inputJSONObject.getJSONObject("copyToDetailsFlr").get("username").toString(), "UTF-8");
				guestPassword = (URLDecoder.decode(inputJSONObject.getJSONObject("copyToDetailsFlr").get("password").toString(), "UTF-8"));
			}
			LogWriter.virtual.info("ipAddress : " + ipAddress);
			LogWriter.virtual.info("guestUserName : " + guestUserName);
			LogWriter.virtual.info("path : " + path);
			JSONObject result = VMRepositoryServer.validateBackupRepository(path, guestUserName, guestPassword,isLocal);
			// A retVal equal to "Success" in any letter case counts as success. Any other text is
			// sent back as the message with isSuccess false.
			if( result.get("retVal").toString().equalsIgnoreCase("Success"))
			{
				response.put("isSuccess", true);
			} 
			else
			{
				response.put("isSuccess",false);
				response.put("message",result.get("retVal").toString());
				
			}
			LogWriter.virtual.info("result : " + result.toString());
			resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().print(response.toString());
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	/**
	 * check guest machine credentials
	 * @param mapping
	 * @param form
	 * @param request
	 * @param resp
	 * @return
	 */
	public ActionForward checkGuestCredentials(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		LogWriter.virtual.info("API called: VMRestoreClient.checkGuestCredentials()");
		try {
			JSONObject response = new JSONObject();
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"UTF-8"));
			JSONObject guestCredentials = new JSONObject();
			String guestUserName = null, guestPassword = null, ipAddress="";
			Long vmId = null;
			// With an IP address the check targets that address and vmId stays null. Otherwise
			// vmId is read and the address stays "". The server receives both values.
			if(inputJSONObject.getJSONObject("guestCredentials").has("ipAddress")){
				ipAddress = URLDecoder.decode(GeneralUtil.replaceChar(inputJSONObject.getJSONObject("guestCredentials"), "ipAddress"), "UTF-8");
			}
			else {
				vmId = Long.parseLong(inputJSONObject.getJSONObject("guestCredentials").get("vmId").toString());
			}
			// Username and password are always required here and are URL-decoded after the whole
			// request was decoded once.
			guestUserName = URLDecoder.decode(inputJSONObject.getJSONObject("guestCredentials").get("username").toString(), "UTF-8");
			guestPassword = (URLDecoder.decode(inputJSONObject.getJSONObject("guestCredentials").get("password").toString(), "UTF-8"));
			guestCredentials.put("username", guestUserName);
			LogWriter.virtual.info("ipAddress : " + ipAddress);
			LogWriter.virtual.info("vmId : " + vmId);
			LogWriter.virtual.info("guestUserName : " + guestUserName);
			// The server's result replaces the empty response object and is printed unchanged.
			response = VMRestoreServer.checkGuestCredentials(ipAddress, guestUserName, guestPassword,vmId);
			resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().print(response.toString());
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * unmounts the selected backup
	 * @param mapping
	 * @param form
	 * @param request
	 * @param resp
	 * @return
	 */
	public ActionForward unmountBackup(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		LogWriter.virtual.info("API called: VMRestoreClient.unmountBackup()");
		try {
			JSONObject response = new JSONObject();
			JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
			// The unmount call takes no arguments. The response is whatever the server returns.
			response = VMRestoreServer.unmountBackup();
			resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().print(response.toString());
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
			LogWriter.virtual.severe("Exception in VMRestoreClient.unmountBackup()" + e);
		}
		return null;
	}
	
	/**
	 * Asks the server about the tools state of one VM, given by vmId in the raw, undecoded "req"
	 * JSON, and prints the server's answer.
	 */
	public ActionForward checkVMwareTools(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		Long vmId = null;
		try {
			JSONObject response = new JSONObject();
			JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
			vmId = Long.parseLong(inputJSONObject.get("vmId").toString());
			response = VMRestoreServer.checkVMwareTools(vmId);
			resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().print(response.toString());
		} catch (Exception ex) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	/**
	 * initiate FLR Restore
	 * @param mapping
	 * @param form
	 * @param request
	 * @param resp
	 * @return
	 */
	public ActionForward initiateFlr(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		LogWriter.virtual.info("API called: VMRestoreClient.initiateFlr()");
		try {
			HttpSession session  =  request.getSession();
			String initiator = (String)session.getAttribute("LOGIN_NAME");
			JSONObject response = new JSONObject();
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"UTF-8"));
			// The label goes through GeneralUtil.replaceChar and URL-decoding before the same name
			// check the other create handlers use.
			String restoreLabel = URLDecoder.decode(GeneralUtil.replaceChar(inputJSONObject,"resLabel"),"UTF-8");
			if(!VirtualMachineUtil.checkName(restoreLabel)){
				response.put("errorCode",ErrorCode.REPOSITORY_NAME_CONTAINS_SPECIAL_CHARECTERS.getId());
				response.put("errorMsg",ErrorCode.REPOSITORY_NAME_CONTAINS_SPECIAL_CHARECTERS.getMsg());
	            resp.getWriter().print(response.toString());
	            return null;
	        }
			Long backupVMIdFlr = inputJSONObject.getLong("backupVMIdFlr");
			int flrRestoreType = inputJSONObject.getInt("type");
			String copyToPath = "";
			// The file list arrives as an encoded string inside the JSON and is parsed into an
			// array only after decoding.
			JSONArray listOfFiles = new JSONArray(URLDecoder.decode(GeneralUtil.replaceChar(inputJSONObject,"listOfFiles"),"UTF-8"));
			JSONObject guestCredentials = new JSONObject();
			String guestUserName = null, guestPassword = null, ipAddress="";
			boolean isVmIpPresent = false;
			boolean isLocal = false;
			Long vmId = null;
			// type 2 copies the files to a path, other types restore into the guest
			if(flrRestoreType != 2) {
				// For in-guest restores, an IP address selects the address-based FLR path below.
				// Without one, vmId selects the path that runs through the VM's tools.
				if(inputJSONObject.getJSONObject("guestCredentials").has("ipAddress")){
					isVmIpPresent = true;
					ipAddress = URLDecoder.decode(GeneralUtil.replaceChar(inputJSONObject.getJSONObject("guestCredentials"), "ipAddress"), "UTF-8");
				}
				else {
					vmId = Long.parseLong(inputJSONObject.getJSONObject("guestCredentials").get("vmId").toString());
				}
				guestUserName = URLDecoder.decode(inputJSONObject.getJSONObject("guestCredentials").get("username").toString(), "UTF-8");
				guestPassword = (URLDecoder.decode(inputJSONObject.getJSONObject("guestCredentials").get("password").toString(), "UTF-8"));
				// guestCredentials is filled with the decoded username and password for the
				// in-guest case.
				guestCredentials.put("username", guestUserName);
				guestCredentials.put("password", guestPassword);
			} else {
				// For a copy-to restore, the "guestCredentials" object carries the target address,
				// the path and the local flag instead of guest details.
				String copyToIpAddress = "";
				boolean isIpPresent = false;
				if(inputJSONObject.getJSONObject("guestCredentials").has("ipAddress")) {
					isIpPresent = true;
					copyToIpAddress = URLDecoder.decode(GeneralUtil.replaceChar(inputJSONObject.getJSONObject("guestCredentials"), "ipAddress"), "UTF-8");
				}
				if(inputJSONObject.getJSONObject("guestCredentials").has("path")) {
					copyToPath = URLDecoder.decode(inputJSONObject.getJSONObject("guestCredentials").get("path").toString(), "UTF-8");
				}
				// As in checkCopyToDetails, only the presence of "isLocal" matters, not its value.
				if(inputJSONObject.getJSONObject("guestCredentials").has("isLocal")) {
					isLocal = true;
				}
				if(isIpPresent) {
					copyToPath = copyToPath.replace(":", "$");
					copyToPath = "\\\\"+copyToIpAddress+"\\"+copyToPath;
				}
				// Ensures the path ends with a backslash. For example "\\fs01\D$\out" becomes
				// "\\fs01\D$\out\", and a path already ending in "\" is left unchanged.
				if(!copyToPath.endsWith("\\")) {
					copyToPath = copyToPath+"\\";
				}
				if(!isLocal) {
				guestUserName = URLDecoder.decode(inputJSONObject.getJSONObject("guestCredentials").get("username").toString(), "UTF-8");
				guestPassword = (URLDecoder.decode(inputJSONObject.getJSONObject("guestCredentials").get("password").toString(), "UTF-8"));
				// Opens the share connection through the native layer before any copy. Both
				// outcomes are only logged and execution continues either way.
				Properties props =  RMPNativeManager.checkCredentials(copyToPath, guestUserName, guestPassword, "connect");
				LogWriter.virtual.severe("flr Cpp out : "+props.toString());
				if(props.get("Success")!=null && props.get("Success").toString().equals("1219"))
				{
					LogWriter.virtual.info("Connection success"); 
				}
				else
				{
					LogWriter.virtual.info("Connection failure"); 
				}
				}
				else
				{
					LogWriter.virtual.info("isLocal copyToPath : "+copyToPath); 
				}
			}
			// The try/finally makes sure the share connection opened above is closed whether the
			// FLR steps finish, return early or throw.
			try {
			LogWriter.virtual.info("type : "+flrRestoreType);
			boolean isOverwrite = false;
			// Only restore type 1 sets overwrite, and the flag is used only by the tools-based
			// thread.
			if(flrRestoreType == 1) {
				isOverwrite = true;
			}
			LogWriter.virtual.info("isOverwrite : "+isOverwrite);
			// Creates the FLR restore record. Only the presence of "isSuccess" is checked, not its
			// value, and then restoreId must be present and numeric.
			JSONObject createFLR = VirtualRestoreServerUtil.createFLR(backupVMIdFlr, restoreLabel, 5, true, new Long(flrRestoreType), listOfFiles, true,initiator,copyToPath,1);
			Long restoreId = 0L;
			if(createFLR.has("isSuccess")) {
				restoreId = Long.parseLong(createFLR.get("restoreId").toString());
			} else {
				// When creation fails, the client gets success false and the method returns. The
				// finally block still runs the disconnect for a non-local copy-to path.
				response.put("success", false);
				resp.setContentType("application/json;charset=utf-8");
				resp.getWriter().print(response.toString());
				return null;
			}
			boolean isSuccess = false;
			if(flrRestoreType != 2) {
				if(isVmIpPresent) {
					LogWriter.virtual.info("FLR using IP address");
					VMWareFLRThread vmwareFLRThread = new VMWareFLRThread(restoreId, flrRestoreType, ipAddress, guestUserName, guestPassword, listOfFiles, copyToPath);
					// run() is called directly, so the FLR work runs on the request thread and the
					// response is written only after it returns.
					vmwareFLRThread.run();
					LogWriter.virtual.info("FLR using IP address isSuccess : " + isSuccess);
				}else {
					LogWriter.virtual.info("FLR using VMware tools");
			        // The tools-based variant gets the vmId, the overwrite flag and the file list,
			        // but no copy-to path.
			        VMWareFLRThread vmwareFLRThread = new VMWareFLRThread(restoreId, vmId, guestUserName, guestPassword, true, listOfFiles, isOverwrite);
					vmwareFLRThread.run();
					LogWriter.virtual.severe("FLR using VMware tools isSuccess : " + isSuccess);
				}
			}
			else {
				LogWriter.virtual.info("FLR using copytopath : " + copyToPath);
				// For type 2 the thread gets the ipAddress variable, which this branch leaves
				// empty (the copy-to address lives in copyToIpAddress), together with the fully
				// built copyToPath.
				VMWareFLRThread vmwareFLRThread = new VMWareFLRThread(restoreId, flrRestoreType, ipAddress, guestUserName, guestPassword, listOfFiles, copyToPath);
				vmwareFLRThread.run();
				LogWriter.virtual.info("FLR using copytopath isSuccess : " + isSuccess);
			}
			} finally {
				// The disconnect runs under the same condition as the connect above (type 2 and
				// not local), so only a connection that was opened gets closed.
				if(flrRestoreType == 2 && !isLocal) {
				Properties props =  RMPNativeManager.checkCredentials(copyToPath, guestUserName, guestPassword, "disconnect");
				LogWriter.virtual.severe("flr disconnect Cpp out : "+props.toString());
				}
			}
			// Reached whenever no exception was thrown, so success true means the FLR steps ran,
			// not that the restore itself reports success.
			response.put("success", true);
			resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().print(response.toString());
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
			LogWriter.virtual.severe("Exception in VMRestoreClient.mountBackup()" + e);
		}
		return null;
	}

	/**
	 * Pre-checks an instant recovery request and replies with an errorcode and errorMsg. It
	 * returns VERSION_CONFLICT when checkConflict reports true, NAME_CONFLICT when the name
	 * already exists, and ALL_OK otherwise. The key is spelled "errorcode" here, not "errorCode"
	 * as in other handlers.
	 */
	public ActionForward verifyIRdata(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		LogWriter.virtual.info("API called: VMRestoreClient.verifyIRdata()");
		JSONObject retObject = new JSONObject();
		try {
			HttpSession session  =  request.getSession();
			String initiator = (String)session.getAttribute("LOGIN_NAME");
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"UTF-8"));
			String restoreLabel = URLDecoder.decode(inputJSONObject.getString("restorelabel"),"UTF-8");
			Long vmid = inputJSONObject.getLong("vmid");
			Long backupvmidentifier = inputJSONObject.getLong("backupvmidentifier");
			Boolean isSameHost = inputJSONObject.getBoolean("isSameHost");
			Long destinationHostId = inputJSONObject.getLong("destinationhostid");
			String vmname = URLDecoder.decode(inputJSONObject.getString("vmname"),"UTF-8");
			String restorePoint = inputJSONObject.getString("restorepoint");
			JSONObject options = inputJSONObject.getJSONObject("options");
			
			// Choosing to delete the existing VM skips both conflict checks and replies ALL_OK.
			if(!options.getBoolean("deleteexistingvm")) {
				ArrayList vmIdList = new ArrayList();
				vmIdList.add(vmid);
				ArrayList vmNameList = new ArrayList();
				vmNameList.add(vmname);
				// The same order as checkVMName: a conflict check first, then a refresh and a name
				// check only when no conflict is reported.
				JSONObject retval = VMRestoreServer.checkConflict(destinationHostId, vmIdList);
				if(!Boolean.parseBoolean(retval.get("status").toString())){
					VMRestoreServer.refreshServerVMs(destinationHostId,vmIdList);
					JSONObject retVal = VMRestoreServer.checkVMName(destinationHostId,vmNameList,vmIdList,false);
					if(retVal.getBoolean("status")){
						// The "isvCenter" key only changes which log message is written. The
						// client reply is NAME_CONFLICT in both cases.
						if(retVal.has("isvCenter")){
							LogWriter.virtual.info("Name conflict for virtual machine "+vmNameList.toString());
							LogWriter.virtual.info("The vCenter managing the selected host already contains VMs with specified name(s) in restore operation." +
									" Please change VM Names in host and retry (or) initiate new restore.");
						}else{
							LogWriter.virtual.info("Name conflict for virtual machine "+vmNameList.toString());
							LogWriter.virtual.info("The Destination Host already contains the VMs with specified name(s) in restore operation." +
									" Please change VM Names in host and retry (or) initiate new restore");
						}
						LogWriter.virtual.info("Name conflict for virtual machine "+vmNameList.toString());
						retObject.put("errorcode",ErrorCode.NAME_CONFLICT.getId());
						retObject.put("errorMsg",ErrorCode.NAME_CONFLICT.getMsg());
					}
					else{
						retObject.put("errorcode",ErrorCode.ALL_OK.getId());
						retObject.put("errorMsg",ErrorCode.ALL_OK.getMsg());
					}
				}
				else{
					LogWriter.virtual.info("version conflict for virtual machine "+vmNameList.toString());
					retObject.put("errorcode",ErrorCode.VERSION_CONFLICT.getId());
					retObject.put("errorMsg",ErrorCode.VERSION_CONFLICT.getMsg());
				}	
			}
			else {
				retObject.put("errorcode",ErrorCode.ALL_OK.getId());
				retObject.put("errorMsg",ErrorCode.ALL_OK.getMsg());
			}
			// PrintWriter.print(Object) writes the object's toString form. On failure the stack
			// trace is only printed, not logged through LogWriter.
			resp.getWriter().print(retObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public ActionForward getInstantRecoverySessionStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		LogWriter.virtual.info("API called: VMRestoreClient.getInstantRecoverySessionStatus()");
		try {
			HttpSession session  =  request.getSession();
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
			Long restoreIdentifier = inputJSONObject.getLong("restoreidentifier");
			
			// The recovered VM's details supply VM_ID, which both history rows below record.
			Hashtable vmDetails = InstantRecoveryUtil.getInstantRecoveredVirtualMachineDetails(restoreIdentifier);
			
			// Start time for the elapsed time written to the closing history row, in milliseconds.
			// For example, a check finishing 350 ms later records 350.
			Date tempDate = new Date();
			// The opening history row has duration 0 and status -1. The step id it returns is
			// passed to the closing call below.
			long stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier,"Instant recovery status check",0L,-1,"Instant recovery status check initiated",(Long)vmDetails.get("VM_ID"),0l,false);
			JSONObject sessionStatus = InstantRecoveryUtil.getInstantRecoverySessionStatus(restoreIdentifier);
			
			// step status 2 marks an error, 1 a success
			if(sessionStatus.getInt("status") == 0) {
				// Status 0 from the session check records a failed step with the reported errorMsg
				// and also marks the whole restore as Error. Any other status records a success
				// step.
				VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier,"Instant recovery status check",(new Date().getTime() - tempDate.getTime()),2,sessionStatus.getString("errorMsg") ,(Long)vmDetails.get("VM_ID"),stepId,false);
				VirtualRestoreServerUtil.updateRestoreStatus(restoreIdentifier,0l,"Error","Instant recovery status check failed");
			}
			else {
				VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier,"Instant recovery status check",(new Date().getTime() - tempDate.getTime()),1,"Instant recovery status check initiated successful" ,(Long)vmDetails.get("VM_ID"),stepId,false);
			}
			
			// The session status JSON is returned to the client whatever its value, after the
			// history rows are written.
			resp.getWriter().print(sessionStatus);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public ActionForward instantRecovery(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		LogWriter.virtual.info("API called: VMRestoreClient.instantRecovery()");
		JSONObject retObject = new JSONObject();
		try {
			HttpSession session  =  request.getSession();
			String initiator = (String)session.getAttribute("LOGIN_NAME");
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"UTF-8"));
			String restoreLabel = URLDecoder.decode(inputJSONObject.getString("restorelabel"),"UTF-8");
			Long vmid = inputJSONObject.getLong("vmid");
			Long backupvmidentifier = inputJSONObject.getLong("backupvmidentifier");
			Boolean isSameHost = inputJSONObject.getBoolean("isSameHost");
			Long destinationHostId = inputJSONObject.getLong("destinationhostid");
			String publishedvmname = URLDecoder.decode(inputJSONObject.getString("vmname"),"UTF-8");
			String restorePoint = inputJSONObject.getString("restorepoint");
			JSONObject options = inputJSONObject.getJSONObject("options");
			
			// "nfsemulator" is required. When a matching NFS server row exists, its datastore name
			// is added to the options as DATASTORE. Otherwise the options are passed on unchanged.
			Long nfsServerIdentifier = options.getLong("nfsemulator");
			Row row = InstantRecoveryUtil.getNfsServerRow(nfsServerIdentifier);
			if(row != null) {
				String datastoreName = (String)row.get("DATASTORE_NAME");
				options.put("DATASTORE",datastoreName);
			}
			
			// All decoded fields and the possibly extended options go to the server, whose JSON
			// result is printed.
			retObject = VMRestoreServer.createInstantRecovery(restoreLabel, vmid, publishedvmname, isSameHost, destinationHostId, restorePoint, backupvmidentifier, initiator, options);
			
			resp.getWriter().print(retObject);
		} catch (Exception e) {
			e.printStackTrace();
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
			// This handler also sets status 500 on failure, after logging the stack trace both
			// ways.
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return null;
	}
	
	public ActionForward verifyMigrationInfo(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		LogWriter.virtual.info("API called: VMRestoreClient.migrateVirtualMachine()");
		JSONObject retStatus = new JSONObject();
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"UTF-8"));
			Long resoreIdentifier = inputJSONObject.getLong("restoreidentifier");
			
			// The recovered VM details are loaded twice, once for VM_ID and once for
			// PUBLISHED_VM_ID. The conflict checks use the published VM.
			Long vmid = (Long) InstantRecoveryUtil.getInstantRecoveredVirtualMachineDetails(resoreIdentifier).get("VM_ID");
			Long publishedVmId = (Long) InstantRecoveryUtil.getInstantRecoveredVirtualMachineDetails(resoreIdentifier).get("PUBLISHED_VM_ID");
			
			Long targetHostIdentifier = inputJSONObject.getLong("desthostid");
			JSONObject options = inputJSONObject.getJSONObject("options");
			
			ArrayList vmIdList = new ArrayList();
			vmIdList.add(publishedVmId);
			ArrayList vmNameList = new ArrayList();
			// NEW_VM_NAME must be in the options. It is the name that must not already exist on
			// the target host.
			vmNameList.add(options.getString("NEW_VM_NAME"));
			JSONObject retval = VMRestoreServer.checkConflict(targetHostIdentifier, vmIdList);
			if(!Boolean.parseBoolean(retval.get("status").toString()))
			{
				VMRestoreServer.refreshServerVMs(targetHostIdentifier,vmIdList);
				JSONObject retVal = VMRestoreServer.checkVMName(targetHostIdentifier,vmNameList,vmIdList,false);
				if(retVal.getBoolean("status")){
					if(retVal.has("isvCenter")){
						LogWriter.virtual.info("Name conflict for virtual machine "+vmNameList.toString());
						LogWriter.virtual.info("The vCenter managing the selected host already contains VMs with specified name(s) in restore operation." +
								" Please change VM Names in host and retry (or) initiate new restore.");
					}else{
						LogWriter.virtual.info("Name conflict for virtual machine "+vmNameList.toString());
						LogWriter.virtual.info("The Destination Host already contains the VMs with specified name(s) in restore operation." +
								" Please change VM Names in host and retry (or) initiate new restore");
					}
					LogWriter.virtual.info("Name conflict for virtual machine "+vmNameList.toString());
					retStatus.put("isSuccess", false);
					retStatus.put("msgInfo", ErrorCode.NAME_CONFLICT.getMsg());
				}
				else{
					// The session is read only once both checks have passed, to record the
					// initiator on the new migration row.
					HttpSession session  =  request.getSession();
					String initiator = (String)session.getAttribute("LOGIN_NAME");
					
					Long migrationIdentifier = VMRestoreServer.populateMigrationDetails(targetHostIdentifier, resoreIdentifier, vmid, options,initiator);
					// populateMigrationDetails signals failure with negative ids: -2 is reported
					// as a migration already in progress and -1 as not started. Any other value is
					// returned as migrationIdentifier for the later migrateVirtualMachine call.
					if(migrationIdentifier == -2) {
						retStatus.put("isSuccess", false);
						retStatus.put("msgInfo", "VM Migration is already in progress");
					}
					else if(migrationIdentifier == -1) {
						retStatus.put("isSuccess", false);
						retStatus.put("msgInfo", "Migration could not be started");
					}
					else {
						retStatus.put("isSuccess", true);
						retStatus.put("migrationIdentifier", migrationIdentifier);
						retStatus.put("msgInfo", "Migration Info verified");
					}
				}
			}
			else{
				LogWriter.virtual.info("version conflict for virtual machine "+vmNameList.toString());
				retStatus.put("isSuccess", false);
				retStatus.put("msgInfo", ErrorCode.VERSION_CONFLICT.getMsg());
			}
			
			resp.getWriter().print(retStatus);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Second step after verifyMigrationInfo. The client passes back the migrationidentifier it
	 * received, and the options are reloaded from that RMPVMMigrationDetails row rather than taken
	 * from this request.
	 */
	public ActionForward migrateVirtualMachine(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		LogWriter.virtual.info("API called: VMRestoreClient.migrateVirtualMachine()");
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"UTF-8"));
			Long resoreIdentifier = inputJSONObject.getLong("restoreidentifier");
			
			Long originalvmid = (Long) InstantRecoveryUtil.getInstantRecoveredVirtualMachineDetails(resoreIdentifier).get("VM_ID");
			Long publishedvmid = (Long) InstantRecoveryUtil.getInstantRecoveredVirtualMachineDetails(resoreIdentifier).get("PUBLISHED_VM_ID");
			Long targetHostIdentifier = inputJSONObject.getLong("desthostid");
			Long migrationIdentifier = inputJSONObject.getLong("migrationidentifier");
			JSONObject options = VMRestoreServer.getOptions("RMPVMMigrationDetails", "MIGRATION_IDENTIFIER", migrationIdentifier);
			// The task is built for the published VM of this instant recovery, moving to the
			// requested target host.
			InstantRecoveryTask instantRecoveryTask = new InstantRecoveryTask(resoreIdentifier, targetHostIdentifier, publishedvmid, options);
					
			instantRecoveryTask.migrateVirtualMachine(migrationIdentifier);

			// The plain text reply is written only after migrateVirtualMachine returns. A failure
			// is printed to stderr and nothing is written.
			resp.getWriter().print("migration started");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public ActionForward verifyStopPublishing(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		LogWriter.virtual.info("API called: VMRestoreClient.verifyStopPublishing()");
		JSONObject retStatus = new JSONObject();
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
			Long resoreIdentifier = inputJSONObject.getLong("restoreidentifier");
			
					// Unregistering is allowed only when no migration is running for this restore.
					// Otherwise an error message is added.
					if(!InstantRecoveryUtil.isMigrationRunning(resoreIdentifier)) {
						retStatus.put("canBeUnregistered", true);
					} else {
						retStatus.put("canBeUnregistered", false);
						retStatus.put("errorMsg", "Migrations are in active");
					}
			resp.getWriter().print(retStatus.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public ActionForward stopPublishing(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		LogWriter.virtual.info("API called: VMRestoreClient.stopPublishing()");
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
			Long resoreIdentifier = inputJSONObject.getLong("restoreidentifier");
			
			Long publishedVmId = (Long) InstantRecoveryUtil.getInstantRecoveredVirtualMachineDetails(resoreIdentifier).get("PUBLISHED_VM_ID");
			// Built with target host 0 and empty options, since only the restore id and the
			// published VM id are used for stopping here.
			InstantRecoveryTask instantRecoveryTask = new InstantRecoveryTask(resoreIdentifier,0L, publishedVmId, new JSONObject());
			instantRecoveryTask.stopInstantRecovery();
			// The reply is sent after stopInstantRecovery returns. A failure leaves the body
			// empty.
			resp.getWriter().print("stopPublishing started");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public ActionForward addNfsServer(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		LogWriter.virtual.info("API called: VMRestoreClient.addNfsServer()");
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"UTF-8"));
			String rmpServerName = InstantRecoveryUtil.getRmpServerName();
			// The current time in milliseconds is appended to the datastore name. For example
			// "irds" with getTime() 1234 gives "irds1234", so two adds of the same name in
			// different milliseconds get distinct names. "islocal" must be a boolean or
			// "true"/"false" text.
			JSONObject opStatus = InstantRecoveryUtil.addNfsShareToProduct(inputJSONObject.getString("servername"), inputJSONObject.getString("username"), inputJSONObject.getString("password"), inputJSONObject.getString("mountfolderpath"),inputJSONObject.getString("datastorename")+(new Date().getTime()),inputJSONObject.getBoolean("islocal"));
			resp.getWriter().print(opStatus.toString());
		} catch (Exception e) {
			e.printStackTrace();
			LogWriter.virtual.severe("Exception in VMRestoreClient.mountBackup()" + e);
		}
		return null;
	}
}
