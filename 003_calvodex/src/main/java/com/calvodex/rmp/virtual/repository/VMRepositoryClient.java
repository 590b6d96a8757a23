/*
 * Serves the repository settings screens as a Struts dispatch action, where each public method
 * handles one request. Each handler reads a "req" parameter, URL-decodes it and parses it as a
 * JSON object. Most handlers then URL-decode individual fields again, pass them to
 * VMRepositoryServer or a file-browser helper, and print that call's JSON result to the response.
 * Every handler returns null, so Struts forwards nowhere and the printed JSON is the whole reply.
 * Add, edit, delete and enable/disable also record an admin audit entry, and a failure while
 * building that entry is logged without changing the reply.
 */
package com.calvodex.rmp.virtual.repository;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.filebrowser.FileBrowserHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ErrorCode;
import com.calvodex.rmp.util.RMPAuditHandler;
import com.calvodex.rmp.virtual.VirtualMachineUtil;
import com.calvodex.rmp.virtual.flowhandler.instantrecovery.InstantRecoveryUtil;

import java.io.PrintWriter;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class VMRepositoryClient extends DispatchAction {

	/**
	 * Adds a backup repository in three steps: check the name, validate the path and credentials,
	 * then create the repository and refine its stored backup size. If the name contains
	 * characters that VirtualMachineUtil.checkName rejects, the handler returns at once with an
	 * errorCode/errorMsg object, before any server call and without an audit entry. The response
	 * body is the create status on success, or the validation result when validation fails.
	 */
	public ActionForward addRepository(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		LogWriter.virtual.info("API called: VMRepositoryClient.addRepository()");
		try{
			// Stays null unless a branch below assigns it, and whatever value it ends with becomes
			// the STATUS of the audit entry.
			String auditStatus = null;
			JSONObject returningObject = new JSONObject();
			// The whole "req" value is URL-decoded once here, and each string field is decoded a
			// second time below. A field must therefore reach this point still percent-encoded, or
			// any '%' or '+' in it is changed by the second decode.
			JSONObject inputJSONObject= new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			response.setContentType("application/json;charset=utf-8");
			PrintWriter out=response.getWriter();
			String repoName = URLDecoder.decode(inputJSONObject.get("repName").toString(), "UTF-8");
			if(!VirtualMachineUtil.checkName(repoName)) {
				JSONObject retval = new JSONObject();
				retval.put("errorCode",ErrorCode.REPOSITORY_NAME_CONTAINS_SPECIAL_CHARECTERS.getId());
				retval.put("errorMsg",ErrorCode.REPOSITORY_NAME_CONTAINS_SPECIAL_CHARECTERS.getMsg());
				out.println(retval.toString());
				return null;
			}
			String repoPath = URLDecoder.decode(inputJSONObject.get("repPath").toString(), "UTF-8");
			String repoUser = URLDecoder.decode(inputJSONObject.get("repUser").toString(), "UTF-8");
			String repoPass = URLDecoder.decode(inputJSONObject.get("repPass").toString(), "UTF-8");
			// parseBoolean accepts a JSON boolean or a string, and any value other than "true"
			// (ignoring case) gives false, meaning a shared repository.
			Boolean isLocal = Boolean.parseBoolean(inputJSONObject.get("isLocal").toString());
			JSONObject validationResult = VMRepositoryServer.validateBackupRepository(repoPath, repoUser, repoPass, isLocal);
			// Only the exact retVal "Success" continues to creation, and any other retVal is
			// passed back to the caller unchanged as the error.
			if((validationResult.get("retVal").toString()).equals("Success")){
				JSONObject status = new JSONObject();
				// Integer.parseInt needs a whole number here, so a value such as "12.5" throws.
				// The outer catch then only logs, and the client receives no JSON. For example,
				// freespace 120 becomes the string "120 GB".
				String freeSpace = Integer.parseInt(validationResult.get("freespace").toString())+" GB";
				String capacity = Integer.parseInt(validationResult.get("capacity").toString())+" GB";
				Long backupSize = Long.parseLong(validationResult.get("backupSize").toString());
				status = VMRepositoryServer.createBackupRepository(repoName, repoPath, repoUser, repoPass, freeSpace, capacity,backupSize,isLocal);
				// The presence of "repositoryid" is taken as a successful create, and any other
				// status is expected to carry the failure in retVal.
				if(status.has("repositoryid")) {
					Long backupSizeDb = VMRepositoryServer.getBackupSize(status.getLong("repositoryid"));
					// Keeps the smaller of the two sizes. For example, a validated size of 500 and
					// a stored size of 300 give 300, and the repository is then updated with that
					// value.
					backupSize = (backupSize<backupSizeDb ? backupSize : backupSizeDb);
					// A second write is needed because the size read back from the database is
					// only known once the row exists.
					VMRepositoryServer.updateBackupRepository(status.getLong("repositoryid"), repoName, repoPath, repoUser, repoPass, freeSpace, capacity,backupSize,isLocal);
					auditStatus = "Success";
				}
				else {
					auditStatus = status.getString("retVal");
				}
				returningObject = status;
			}
			else{
				auditStatus = validationResult.get("retVal").toString();
				returningObject = validationResult;
			}
			// Audit failures are caught here so the client still receives returningObject even
			// when no audit entry could be written.
			try {
				JSONObject auditObject = new JSONObject();
				auditObject.put("TEHNICIAN_NAME", AuthUtil.getUserCredential().getLoginName());
			    auditObject.put("MODULE_ID", RMPAuditHandler.ADMIN);
			    auditObject.put("CATEGORY_ID", RMPAuditHandler.RMP_SETTINGS);
			    // Activity type 50 is used for repository add. Edit uses 51, enable 52, disable 53
			    // and delete 54.
			    auditObject.put("ACTIVITY_TYPE_ID", 50);
			    auditObject.put("ACTIVITY_OBJECT", repoName);
			    auditObject.put("STATUS", auditStatus);
				JSONObject normalParams = new JSONObject();
				// The audit records only the repository type and path. Credentials from the
				// request are not added to the audit parameters.
				normalParams.put("Repository Type", isLocal ? "Local" : "Shared");
				normalParams.put("Repository Path", repoPath);
				auditObject.put("AUDIT_PARAMS", new JSONObject().put("NORMAL", normalParams));
				RMPAuditHandler.fillAuditDetails(auditObject, false);
			}
			catch(Exception e) {
				LogWriter.general.info("Exception in filling audit for repository add");
				e.printStackTrace();
			}
			out.println(returningObject.toString());
		}catch(Exception e){
			LogWriter.virtual.severe("Exception Stack Trace : "+ LogWriter.getStackTrace(e));
		}
		return null;
	}
	/**
	 * Lists folders on a device so the user can browse to a repository location. At the root
	 * level, the list is reduced to entries whose name is three characters ending in "$/". For
	 * example, "C$/" is kept and "Data/" is dropped. Unlike the other handlers, it writes no entry
	 * log and prints failures only as a stack trace.
	 */
	public ActionForward getDirectoryFolders(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse resp){
    	try{
    		JSONObject inputJSONObject= new JSONObject(URLDecoder.decode(request.getParameter("req"), "UTF-8"));
    		resp.setContentType("application/json;charset=utf-8");
    		PrintWriter out=resp.getWriter();
    		String deviceName = URLDecoder.decode(inputJSONObject.get("deviceName").toString(), "UTF-8");
    		String adminUserName = URLDecoder.decode(inputJSONObject.get("adminUserName").toString(), "UTF-8");
    		String adminPassword = URLDecoder.decode(inputJSONObject.get("adminPassword").toString(), "UTF-8");
    		String urlToSearch = URLDecoder.decode(inputJSONObject.get("urlToSearch").toString(), "UTF-8");
    		// A direct cast, so "needFile" must be a JSON boolean. A string such as "true" throws
    		// ClassCastException, and nothing is printed.
    		Boolean needFile = (Boolean) inputJSONObject.get("needFile");
    		JSONObject status = FileBrowserHandler.getFolders(deviceName, urlToSearch, needFile, adminUserName, adminPassword);
    		// The unbraced nested ifs mean filtering happens only when access was not denied and
    		// the lookup succeeded. In every case the status object is printed below as it stands.
    		if(!status.getBoolean("accessDenied"))
    		    if(status.getBoolean("isSuccess")){
    		        // An empty search path means the root of the device is being listed.
    		        boolean isRootLevel = urlToSearch.isEmpty();
    		        JSONArray filesArr = (JSONArray) status.get("filesInFolder");
    		        JSONArray newJson = new JSONArray();
    		        if(isRootLevel){
    		            for(int i=0;i<filesArr.length();i++){
    		                JSONObject eachObj = filesArr.getJSONObject(i);
    		                String folderName = eachObj.getString("folderName");
    		                if(folderName.length() == 3 && folderName.endsWith("$/")){
    		                    newJson.put(eachObj);
    		                }
    		            }
    		            // Replaces the full listing with the filtered array, so callers browsing
    		            // the root see only the matched entries.
    		            status.put("filesInFolder",newJson); 
    		        }
    		    }
    		out.println(status.toString());
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return null;
	}
	/**
	 * Checks an NFS repository path and credentials against a machine, without saving anything. On
	 * success it prints an empty JSON object, so callers should treat "{}" as success and any
	 * other body as the validation error.
	 */
	public ActionForward validateRepository(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		LogWriter.virtual.info("API called: VMRepositoryClient.validateRepository()");
		try{
			JSONObject inputJSONObject= new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			response.setContentType("application/json;charset=utf-8");
			PrintWriter out=response.getWriter();
			String repoName = URLDecoder.decode(inputJSONObject.get("repName").toString(), "UTF-8");
			String repoPath = URLDecoder.decode(inputJSONObject.get("repPath").toString(), "UTF-8");
			String repoUser = URLDecoder.decode(inputJSONObject.get("repUser").toString(), "UTF-8");
			String repoPass = URLDecoder.decode(inputJSONObject.get("repPass").toString(), "UTF-8");
			String machineName = URLDecoder.decode(inputJSONObject.get("machineName").toString(), "UTF-8");
			Boolean isLocal = Boolean.parseBoolean(inputJSONObject.get("isLocal").toString());
			JSONObject validationResult = VMRepositoryServer.validateNFSRepository(repoPath, repoUser, repoPass,machineName,isLocal);
			if((validationResult.get("retVal").toString()).equals("Success")){
				JSONObject status = new JSONObject();
				out.println(status.toString());
			}
			else{
				out.println(validationResult.toString());
			}
		}catch(Exception e){
			LogWriter.virtual.severe("Exception Stack Trace : "+ LogWriter.getStackTrace(e));
		}
		return null;
	}
	/**
	 * Returns the server name from InstantRecoveryUtil as "ipAddress", always paired with
	 * "isSuccess" true. The "req" parameter must still be present and valid JSON, because it is
	 * parsed before the reply is built.
	 */
	public ActionForward getServerIp(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		LogWriter.virtual.info("API called: VMRepositoryClient.checkingOSCompatibility()");
		try{

		JSONObject inputJSONObject= new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
		response.setContentType("application/json;charset=utf-8");
		PrintWriter out=response.getWriter();
		String ipaddress =InstantRecoveryUtil.getRmpServerName();
		JSONObject isSuccess = new JSONObject();
		isSuccess.put("isSuccess", true);
		isSuccess.put("ipAddress", ipaddress);
		out.println(isSuccess.toString());
		}catch(Exception e){
			LogWriter.virtual.severe("Exception Stack Trace : "+ LogWriter.getStackTrace(e));
		}
		return null;
	}
	/**
	 * Forwards the repository credentials, machine name and local flag to
	 * VMRepositoryServer.checkOSCompatibility and prints its result unchanged.
	 */
	public ActionForward checkingOSCompatibility(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		LogWriter.virtual.info("API called: VMRepositoryClient.checkingOSCompatibility()");
		try{

		JSONObject inputJSONObject= new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
		response.setContentType("application/json;charset=utf-8");
		PrintWriter out=response.getWriter();
		String repoUser = URLDecoder.decode(inputJSONObject.get("repUser").toString(), "UTF-8");
		String repoPass = URLDecoder.decode(inputJSONObject.get("repPass").toString(), "UTF-8");
		String machineName = URLDecoder.decode(inputJSONObject.get("machineName").toString(), "UTF-8");
		Boolean isLocal = Boolean.parseBoolean(inputJSONObject.get("isLocal").toString());

		JSONObject isSuccess = VMRepositoryServer.checkOSCompatibility(repoUser, repoPass,machineName,isLocal);
		
		out.println(isSuccess.toString());
		}catch(Exception e){
			LogWriter.virtual.severe("Exception Stack Trace : "+ LogWriter.getStackTrace(e));
		}
		return null;
	}
	/**
	 * Registers an NFS server from the username, password, server name, mount folder path and
	 * local flag in the request, and prints the server call's result.
	 */
	public ActionForward addNfsServer(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		LogWriter.virtual.info("API called: VMRepositoryClient.addNfsServer()");
		try{

		JSONObject inputJSONObject= new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
		response.setContentType("application/json;charset=utf-8");
		PrintWriter out=response.getWriter();

		// The request keys here are all lowercase ("username", "islocal"), unlike the camel-case
		// keys used by the repository handlers.
		String userName = URLDecoder.decode(inputJSONObject.get("username").toString(), "UTF-8");
		String passWord = URLDecoder.decode(inputJSONObject.get("password").toString(), "UTF-8");
		String serverName = URLDecoder.decode(inputJSONObject.get("servername").toString(), "UTF-8");
		String mountFolderPath = URLDecoder.decode(inputJSONObject.get("mountfolderpath").toString(), "UTF-8");
		Boolean isLocal = Boolean.parseBoolean(inputJSONObject.get("islocal").toString());
		
		JSONObject isSuccess = VMRepositoryServer.addNfsServer(userName, passWord, serverName,mountFolderPath,isLocal);
		
		out.println(isSuccess.toString());
		}catch(Exception e){
			LogWriter.virtual.severe("Exception Stack Trace : "+ LogWriter.getStackTrace(e));
		}
		return null;
	}
	 /**
	  * Returns one page of NFS servers. "rangestart" and "limit" are parsed as ints and passed
	  * straight to getAllNfsServers, so a non-numeric value ends in the catch with no output.
	  */
	 public ActionForward getNfsServers( ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) {
			LogWriter.virtual.info("API called: VMRepositoryClient.getNfsServers()");
			try{
				JSONObject inputJSONObject= new JSONObject(URLDecoder.decode(request.getParameter("req"), "UTF-8"));
				response.setContentType("application/json;charset=utf-8");
				PrintWriter out=response.getWriter();
				int rangeStart = Integer.parseInt(inputJSONObject.get("rangestart").toString());
				int limit = Integer.parseInt(inputJSONObject.get("limit").toString());
				JSONObject repositoryGroup=VMRepositoryServer.getAllNfsServers(rangeStart, limit);
				out.println(repositoryGroup.toString());
			}catch(Exception e){
				LogWriter.virtual.severe("Exception Stack Trace : "+ LogWriter.getStackTrace(e));
			}
			return null;
	}
	 /**
	  * Looks up one NFS server by its numeric "serverid" and prints the stored details returned by
	  * the server layer.
	  */
	 public ActionForward getIndividualNfsServerInfo( ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) {
		LogWriter.virtual.info("API called: VMRepositoryClient.getIndividualNfsServerInfo()");
		try{
			JSONObject inputJSONObject= new JSONObject(URLDecoder.decode(request.getParameter("req"), "UTF-8"));
			response.setContentType("application/json;charset=utf-8");
			PrintWriter out=response.getWriter();
			Long serverid = Long.parseLong(inputJSONObject.get("serverid").toString());
			JSONObject repositoryGroup=VMRepositoryServer.getIndividualNfsServerInfo(serverid);
			out.println(repositoryGroup.toString());
		}catch(Exception e){
			LogWriter.virtual.severe("Exception Stack Trace : "+ LogWriter.getStackTrace(e));
		}
		return null;
	 }
	/**
	 * Replaces the username and password stored for one NFS server, identified by "serverid", and
	 * prints the update result.
	 */
	public ActionForward updateNfsServerInfo( ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) {
		LogWriter.virtual.info("API called: VMRepositoryClient.updateNfsServerInfo()");
		try{
			JSONObject inputJSONObject= new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			response.setContentType("application/json;charset=utf-8");
			PrintWriter out=response.getWriter();
			Long serverid = Long.parseLong(inputJSONObject.get("serverid").toString());
			String newusername = URLDecoder.decode(inputJSONObject.get("newusername").toString(), "UTF-8");
			String newpassword = URLDecoder.decode(inputJSONObject.get("newpassword").toString(), "UTF-8");
			JSONObject updatedResult=VMRepositoryServer.updateNfsServerInfo(serverid, newusername, newpassword);
			out.println(updatedResult.toString());
		}catch(Exception e){
			LogWriter.virtual.severe("Exception Stack Trace : "+ LogWriter.getStackTrace(e));
		}
		return null;
	}
	/**
	 * Deletes the NFS server named by "serverid". No audit entry is written, unlike the repository
	 * delete below.
	 */
	public ActionForward deleteNfsServer( ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) {
		LogWriter.virtual.info("API called: VMRepositoryClient.deleteNfsServer()");
		try{
			JSONObject inputJSONObject= new JSONObject(URLDecoder.decode(request.getParameter("req"), "UTF-8"));
			response.setContentType("application/json;charset=utf-8");
			PrintWriter out=response.getWriter();
			Long serverid = Long.parseLong(inputJSONObject.get("serverid").toString());
			JSONObject deleteResult=VMRepositoryServer.deleteNfsServer(serverid);
			out.println(deleteResult.toString());
		}catch(Exception e){
			LogWriter.virtual.severe("Exception Stack Trace : "+ LogWriter.getStackTrace(e));
		}
		return null;
	}
	/**
	 * Changes the credentials of one local repository, identified by "repositoryid", and prints
	 * the server layer's result.
	 */
	public ActionForward updateLocalCredentials(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		LogWriter.virtual.info("API called: VMRepositoryClient.updateLocalCredentials()");
		try{
			JSONObject inputJSONObject= new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			response.setContentType("application/json;charset=utf-8");
			PrintWriter out=response.getWriter();
			String newusername = URLDecoder.decode(inputJSONObject.get("newusername").toString(), "UTF-8");
			String newpassword = URLDecoder.decode(inputJSONObject.get("newpassword").toString(), "UTF-8");
			Long repositoryid = Long.parseLong(inputJSONObject.get("repositoryid").toString());
			JSONObject result = VMRepositoryServer.updateLocalCredentials(newusername, newpassword,repositoryid);
			out.println(result.toString());
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : "+ LogWriter.getStackTrace(e));
		}
		return null;
	}
	/**
	 * Looks up the repository used by a backed-up VM. The key is the "backupVmId" field rather
	 * than a repository id.
	 */
	public ActionForward getBackupRepositoryInfo( ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) {
		LogWriter.virtual.info("API called: VMRepositoryClient.getBackupRepositoryInfo()");
		try{
			JSONObject inputJSONObject= new JSONObject(URLDecoder.decode(request.getParameter("req"), "UTF-8"));
			response.setContentType("application/json;charset=utf-8");
			PrintWriter out=response.getWriter();
			Long backupVmId = Long.parseLong(inputJSONObject.get("backupVmId").toString());
			JSONObject resultOfRepo=VMRepositoryServer.getBackupRepositoryInfo(backupVmId);
			out.println(resultOfRepo.toString());
		}catch(Exception e){
			LogWriter.virtual.severe("Exception Stack Trace : "+ LogWriter.getStackTrace(e));
		}
		return null;
	}
	/**
	 * Tests connectivity between a backup repository and an NFS server. It reads both sets of
	 * credentials, plus the NFS domain and local flag, and prints the server layer's JSON
	 * unchanged.
	 */
	public ActionForward checkConnBtwBackupRepoAndNfs(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,HttpServletResponse response) {
		LogWriter.virtual.info("API called: VMRepositoryClient.checkConnBtwBackupRepoAndNfs()");
		try{
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(
				request.getParameter("req"), "utf-8"));
			response.setContentType("application/json;charset=utf-8");
			PrintWriter out = response.getWriter();

			// The repository and NFS fields use snake_case keys such as "repo_username" and
			// "nfs_servername".
			String repouserName = URLDecoder.decode(inputJSONObject.get("repo_username").toString(), "UTF-8");
			String repopassWord = URLDecoder.decode(inputJSONObject.get("repo_password").toString(), "UTF-8");
			String repoPath = URLDecoder.decode(inputJSONObject.get("repo_path").toString(), "UTF-8");
			
			String nfsServerName = URLDecoder.decode(inputJSONObject.get("nfs_servername").toString(), "UTF-8");
			String nfsuserName = URLDecoder.decode(inputJSONObject.get("nfs_username").toString(), "UTF-8");
			String nfspassWord = URLDecoder.decode(inputJSONObject.get("nfs_password").toString(), "UTF-8");
			String nfsdomain = URLDecoder.decode(inputJSONObject.get("nfs_domain").toString(), "UTF-8");
			Boolean isLocal = Boolean.parseBoolean(inputJSONObject.get("islocal").toString());

			JSONObject resultOfRepo = VMRepositoryServer
					.checkConnBtwBackupRepoAndNfs(repouserName, repopassWord,repoPath,nfsServerName, nfsuserName,nfspassWord,nfsdomain,isLocal);
			out.println(resultOfRepo.toString());
		}catch(Exception e){
			LogWriter.virtual.severe("Exception Stack Trace : "
					+ LogWriter.getStackTrace(e));
		}
		return null;
	}
    /**
     * Edits an existing repository. It validates the new path and credentials, keeps the stored
     * backup size from growing, and audits the changed name and username as "old to new" pairs.
     */
    public ActionForward editRepository(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		LogWriter.virtual.info("API called: VMRepositoryClient.editRepository()");
		try{
			JSONObject returningObject = new JSONObject();
			String auditStatus = null;
			JSONObject inputJSONObject= new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			response.setContentType("application/json;charset=utf-8");
			PrintWriter out=response.getWriter();
			Long repoId = Long.parseLong(inputJSONObject.get("repId").toString());
			String repoName = URLDecoder.decode(inputJSONObject.get("repName").toString(), "UTF-8");
			String repoPath = URLDecoder.decode(inputJSONObject.get("repPath").toString(), "UTF-8");
			String repoUser = URLDecoder.decode(inputJSONObject.get("repUser").toString(), "UTF-8");
			String repoPass = URLDecoder.decode(inputJSONObject.get("repPass").toString(), "UTF-8");
			// A direct cast, so "isLocal" must be a JSON boolean here, whereas addRepository also
			// accepts a string. A string value throws, and nothing is printed.
			Boolean isLocal = (Boolean) inputJSONObject.get("isLocal");
			// Reads the stored row before the update, so the audit can name the repository by its
			// old name and show what changed. This row is needed even when validation fails.
			JSONObject repoDetails = VMRepositoryServer.getBackupRepository(repoId).getJSONObject("selectedValue");
			JSONObject validationResult = VMRepositoryServer.validateBackupRepository(repoPath, repoUser, repoPass, isLocal);
			if((validationResult.get("retVal").toString()).equals("Success")){
				String freeSpace = Integer.parseInt(validationResult.get("freespace").toString())+" GB";
				String capacity = Integer.parseInt(validationResult.get("capacity").toString())+" GB";
				Long backupSize = Long.parseLong(validationResult.get("backupSize").toString());
				Long backupSizeDb = VMRepositoryServer.getBackupSize(repoId);
				// Same rule as on add: keep the smaller size. For example, a new size of 800
				// against a stored 600 saves 600.
				backupSize = (backupSize<backupSizeDb ? backupSize : backupSizeDb);
				JSONObject status = VMRepositoryServer.updateBackupRepository(repoId, repoName, repoPath, repoUser, repoPass, freeSpace, capacity,backupSize,isLocal);
				returningObject = status;
				// A "retVal" key in the update status is taken as a failure message, and its
				// absence counts as "Success" for the audit.
				if(status.has("retVal"))
					auditStatus = status.getString("retVal");
				else
					auditStatus = "Success";
			}
			else{
				returningObject = validationResult;
				auditStatus = validationResult.getString("retVal");
			}
			try {
				JSONObject auditObject = new JSONObject();
				auditObject.put("TEHNICIAN_NAME", AuthUtil.getUserCredential().getLoginName());
			    auditObject.put("MODULE_ID", RMPAuditHandler.ADMIN);
			    auditObject.put("CATEGORY_ID", RMPAuditHandler.RMP_SETTINGS);
			    auditObject.put("ACTIVITY_TYPE_ID", 51);
			    // ACTIVITY_OBJECT is the name before the edit, so a renamed repository is audited
			    // under its previous name.
			    auditObject.put("ACTIVITY_OBJECT", repoDetails.getString("REPOSITORY_NAME"));
			    auditObject.put("STATUS", auditStatus);
				JSONObject normalParams = new JSONObject();
				normalParams.put("Repository Type", isLocal ? "Local" : "Shared");
				normalParams.put("Repository Path", repoPath);
				// A rename is logged as, for example, "Repo1 to Repo2". Nothing is added when the
				// name or username is unchanged, and the password is never compared or recorded.
				if(!repoDetails.getString("REPOSITORY_NAME").equals(repoName))
					normalParams.put("REPOSITORY NAME", repoDetails.getString("REPOSITORY_NAME") + " to " + repoName);
				if(!repoDetails.getString("REPOSITORY_USERNAME").equals(repoUser))
					normalParams.put("REPOSITORY USERNAME", repoDetails.getString("REPOSITORY_USERNAME") + " to " + repoUser);
				auditObject.put("AUDIT_PARAMS", new JSONObject().put("NORMAL", normalParams));
				RMPAuditHandler.fillAuditDetails(auditObject, false);
			}
			catch(Exception e) {
				LogWriter.general.info("Exception in filling audit for repository edit");
				e.printStackTrace();
			}
			out.println(returningObject.toString());
		}catch(Exception e){
			LogWriter.virtual.severe("Exception Stack Trace : "+ LogWriter.getStackTrace(e));
		}
    	return null;
    }
    /**
     * Deletes a repository and writes an audit entry. The delete status is printed whether or not
     * auditing succeeded.
     */
    public ActionForward deleteRepository(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		LogWriter.virtual.info("API called: VMRepositoryClient.deleteRepository()");
    	try{
			JSONObject inputJSONObject= new JSONObject(URLDecoder.decode(request.getParameter("req"), "UTF-8"));
			response.setContentType("application/json;charset=utf-8");
			PrintWriter out=response.getWriter();
			Long repoId = Long.parseLong(inputJSONObject.get("repId").toString());
			// The details are read before deletion, because the name, type and path are needed for
			// the audit after the row is gone. If this lookup throws, the delete is never
			// attempted.
			JSONObject repoDetails = VMRepositoryServer.getBackupRepository(repoId).getJSONObject("selectedValue");
			JSONObject status = VMRepositoryServer.deleteBackupRepository(repoId);
			try {
				JSONObject auditObject = new JSONObject();
				auditObject.put("TEHNICIAN_NAME", AuthUtil.getUserCredential().getLoginName());
			    auditObject.put("MODULE_ID", RMPAuditHandler.ADMIN);
			    auditObject.put("CATEGORY_ID", RMPAuditHandler.RMP_SETTINGS);
			    auditObject.put("ACTIVITY_TYPE_ID", 54);
			    auditObject.put("ACTIVITY_OBJECT", repoDetails.getString("REPOSITORY_NAME"));
			    // As elsewhere, any "retVal" in the status is recorded as the outcome, and its
			    // absence counts as "Success".
			    auditObject.put("STATUS", status.has("retVal") ? status.get("retVal").toString() : "Success");
				JSONObject normalParams = new JSONObject();
				normalParams.put("Repository Type", repoDetails.getBoolean("IS_LOCAL") ? "Local" : "Shared");
				normalParams.put("Repository Path", repoDetails.getString("REPOSITORY_PATH"));
				auditObject.put("AUDIT_PARAMS", new JSONObject().put("NORMAL", normalParams));
				RMPAuditHandler.fillAuditDetails(auditObject, false);
			}
			catch(Exception e) {
				LogWriter.general.info("Exception in filling audit for repository delete");
				e.printStackTrace();
			}
			out.println(status.toString());
    	}catch(Exception e){
    		LogWriter.virtual.severe("Exception Stack Trace : "+ LogWriter.getStackTrace(e));
    	}
    	return null;
    }
    /**
     * Reports whether backups are configured on a repository, so the client can check this before,
     * for example, deleting it. JSONObject.getLong accepts "repId" as either a JSON number or a
     * numeric string.
     */
    public ActionForward checkRepositoryForBackup(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		LogWriter.virtual.info("API called: VMRepositoryClient.checkRepositoryForBackup()");
    	try{
			JSONObject inputJSONObject= new JSONObject(URLDecoder.decode(request.getParameter("req"), "UTF-8"));
			response.setContentType("application/json;charset=utf-8");
			PrintWriter out=response.getWriter();
			Long repoId = inputJSONObject.getLong("repId");
			
			JSONObject status = VMRepositoryServer.checkRepositoryForBackupConfigured(repoId);
			out.println(status.toString());
    	}catch(Exception ex){
    		LogWriter.virtual.severe("Exception Stack Trace : "+ LogWriter.getStackTrace(ex));
    		LogWriter.virtual.severe("Error in checking repository for backup configured in VMRepositoryClient.checkRepositoryForBackup(). returning null");
    	}
    	return null;
    }
    /**
     * Enables or disables a repository, then audits the change as activity 52 or 53 according to
     * the requested state.
     */
    public ActionForward toggleRepository(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		LogWriter.virtual.info("API called: VMRepositoryClient.toggleRepository()");
    	try{
			JSONObject inputJSONObject= new JSONObject(URLDecoder.decode(request.getParameter("req"), "UTF-8"));
			response.setContentType("application/json;charset=utf-8");
			PrintWriter out=response.getWriter();
			Long repoId = Long.parseLong(inputJSONObject.get("repId").toString());
			// Any value other than "true" (ignoring case) means disable.
			Boolean isEnabled = Boolean.parseBoolean(inputJSONObject.get("isEnabled").toString());
			int activityId = isEnabled ? 52 : 53;
			JSONObject status = VMRepositoryServer.toggleBackupRepository(repoId,isEnabled);
			// The details are read after the toggle has run, so they reflect the stored row at
			// that point. If this lookup throws, the toggle has already happened, but neither the
			// audit nor the reply is produced.
			JSONObject repoDetails = VMRepositoryServer.getBackupRepository(repoId).getJSONObject("selectedValue");
			try {
				JSONObject auditObject = new JSONObject();
				auditObject.put("TEHNICIAN_NAME", AuthUtil.getUserCredential().getLoginName());
			    auditObject.put("MODULE_ID", RMPAuditHandler.ADMIN);
			    auditObject.put("CATEGORY_ID", RMPAuditHandler.RMP_SETTINGS);
			    auditObject.put("ACTIVITY_TYPE_ID", activityId);
			    auditObject.put("ACTIVITY_OBJECT", repoDetails.getString("REPOSITORY_NAME"));
			    auditObject.put("STATUS", status.has("retVal") ? status.get("retVal").toString() : "Success");
				JSONObject normalParams = new JSONObject();
				normalParams.put("Repository Type", repoDetails.getBoolean("IS_LOCAL") ? "Local" : "Shared");
				normalParams.put("Repository Path", repoDetails.getString("REPOSITORY_PATH"));
				auditObject.put("AUDIT_PARAMS", new JSONObject().put("NORMAL", normalParams));
				RMPAuditHandler.fillAuditDetails(auditObject, false);
			}
			catch(Exception e) {
				LogWriter.general.info("Exception in filling audit for repository enable disable");
				e.printStackTrace();
			}
			out.println(status.toString());
    	}catch(Exception e){
    		LogWriter.virtual.severe("Exception Stack Trace : "+ LogWriter.getStackTrace(e));
    	}
    	return null;
    }
	/**
	 * Returns one page of repositories of a single kind, local or shared, selected by "isLocal".
	 * Paging uses the same "rangestart"/"limit" integers as getNfsServers.
	 */
	public ActionForward getAllRepository( ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) {
		LogWriter.virtual.info("API called: VMRepositoryClient.getAllRepository()");
		try{
			JSONObject inputJSONObject= new JSONObject(URLDecoder.decode(request.getParameter("req"), "UTF-8"));
			response.setContentType("application/json;charset=utf-8");
			PrintWriter out=response.getWriter();
			int rangeStart = Integer.parseInt(inputJSONObject.get("rangestart").toString());
			int limit = Integer.parseInt(inputJSONObject.get("limit").toString());
			Boolean isLocal = Boolean.parseBoolean(inputJSONObject.get("isLocal").toString());
			JSONObject repositoryGroup=VMRepositoryServer.getAllBackupRepository(rangeStart, limit, isLocal);
			out.println(repositoryGroup.toString());
		}catch(Exception e){
			LogWriter.virtual.severe("Exception Stack Trace : "+ LogWriter.getStackTrace(e));
		}
		return null;
	}
    /**
     * Prints the whole result of getBackupRepository, so the client receives the repository
     * wrapped under "selectedValue", as the edit, delete and toggle handlers read it.
     */
    public ActionForward getRepository(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		LogWriter.virtual.info("API called: VMRepositoryClient.getRepository()");
    	try{
			JSONObject inputJSONObject= new JSONObject(URLDecoder.decode(request.getParameter("req"), "UTF-8"));
			response.setContentType("application/json;charset=utf-8");
			PrintWriter out=response.getWriter();
			Long repoId = Long.parseLong(inputJSONObject.get("repId").toString());
			JSONObject selectedValue = VMRepositoryServer.getBackupRepository(repoId);
			out.println(selectedValue.toString());
    	}catch(Exception e){
    		LogWriter.virtual.severe("Exception Stack Trace : "+ LogWriter.getStackTrace(e));
    	}
    	return null;
    }
    /**
     * Asks the server layer to refresh one repository's free space and prints its result. The
     * second argument is always false from this entry point.
     */
    public ActionForward updateFreeSpace(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		LogWriter.virtual.info("API called: VMRepositoryClient.updateFreeSpace()");
    	try{
    		JSONObject inputJSONObject= new JSONObject(URLDecoder.decode(request.getParameter("req"), "UTF-8"));
			response.setContentType("application/json;charset=utf-8");
			PrintWriter out=response.getWriter();
			Long repoId = Long.parseLong(inputJSONObject.get("repId").toString());
			JSONObject retValue = VMRepositoryServer.updateFreeSpace(repoId,false);
			out.println(retValue.toString());
    	}catch(Exception e){
    		LogWriter.virtual.severe("Exception Stack Trace : "+ LogWriter.getStackTrace(e));
    	}
    	return null;
    }
    /**
     * Returns the top repositories for the dashboard. This is the only handler that does not read
     * the "req" parameter, so it works without one.
     */
    public ActionForward getDataForDashboard(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		LogWriter.virtual.info("API called: VMRepositoryClient.getDataForDashboard()");
    	try{
			response.setContentType("application/json;charset=utf-8");
			PrintWriter out=response.getWriter();
			JSONObject retValue = VMRepositoryServer.getTopRepositories();
			out.println(retValue.toString());
    	}catch(Exception e){
    		LogWriter.virtual.severe("Exception Stack Trace : "+ LogWriter.getStackTrace(e));
    	}
    	return null;
    }
}
