/*
 * Struts request handlers for virtual machine restore screens. Most handlers URL-decode the JSON
 * in the "req" parameter, read their fields, and call VirtualRestoreServerUtil or
 * FileBrowserHandler. They then print the resulting JSON straight to the response. Every handler
 * returns null, so the printed body is the whole reply. Exceptions are only logged, which leaves
 * the client an empty or partly written body rather than an error object. No state is kept between
 * calls, and the only session value read is the login name in retryRestore.
 */
package com.calvodex.rmp.virtual.restore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.filebrowser.FileBrowserHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ErrorCode;
import com.calvodex.rmp.virtual.flowhandler.vm.RevertUtil;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As a DispatchAction, the public method that runs is chosen by the request parameter named in the
 * Struts mapping, so renaming a method changes the client-facing API.
 */
public class VirtualRestoreClientUtil extends DispatchAction {

	/**
	 * Builds an optional filter in steps and passes it to the server utility along with the parsed
	 * ids and flags; each step adds to whatever criteria earlier steps left, which may still be
	 * null.
	 */
	public ActionForward getBackedVMList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

		LogWriter.virtual.info("API called: VirtualRestoreClientUtil.getBackedVMList()");

		try
		{
			// A missing "req" parameter makes the decode throw, so control goes to the catch block
			// and nothing is written.
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"UTF-8"));
			// The content type is set before getWriter is called so that the UTF-8 charset applies
			// to the writer.
			response.setContentType("application/json;charset=utf-8");
			PrintWriter out = response.getWriter();

			Long		serverId		   = null;
			if(inputJSONObject.has("serverId"))
			{
				// serverId stays null when absent; going through toString lets the client send
				// either a JSON number or a numeric string.
				serverId		   = Long.parseLong(inputJSONObject.get("serverId").toString());
			}
			
			String		operation		   = inputJSONObject.get("operation").toString();
			int			type		       = Integer.parseInt(inputJSONObject.get("type").toString());
			int			restoreType		   = inputJSONObject.getInt("restoreType");
			boolean 	isEasyRestore 	   = false;
			
			if(inputJSONObject.has("isEasyRestore")) {
				isEasyRestore 	   = inputJSONObject.getBoolean("isEasyRestore");
			}
			
			Criteria	criteria		   = null;

			// Restore types 2 and 3 list only VMs that are not marked deleted
			if(restoreType==2 || restoreType==3)
			{
				criteria = new Criteria(Column.getColumn("RMPVMDetails","IS_DELETED"),false,0);
			}
			
			if(operation.equalsIgnoreCase("search"))
			{
				String	searchString	   = inputJSONObject.get("searchstring").toString();
				// The name filter is added on top of the deleted-flag filter when restore type is
				// 2 or 3, and alone otherwise. For example, restoreType 1 with operation "search"
				// uses only the name criteria.
				criteria = VirtualRestoreServerUtil.combineCriteria(criteria,new Criteria(Column.getColumn("RMPVMDetails","VM_NAME"),searchString,2,false));
			}
			
			if(inputJSONObject.has("virtualEnvironment"))
			{
				criteria = VirtualRestoreServerUtil.combineCriteria(criteria,new Criteria(Column.getColumn("RMPVMDetails","VIRTUAL_ENVIRONMENT"),inputJSONObject.getInt("virtualEnvironment"),0));
			}
			
			// When the operation is not a search, the restore type is not 2 or 3 and no
			// virtualEnvironment is given, criteria is still null here.
			JSONObject status = VirtualRestoreServerUtil.getBackedVMList(serverId,criteria,type,restoreType,isEasyRestore);
			
			out.println(status.toString());
		}
		catch (Exception e)
		{
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}

		// Returning null tells Struts not to forward, because the JSON is already in the response.
		return null;
	}

	/**
	 * Returns the server's history JSON unchanged; getthenewRestoreHistorySteps reshapes the same
	 * data for the step view.
	 */
	public ActionForward getRestoreHistorySteps(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{

		try
		{
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"UTF-8"));
			response.setContentType("application/json;charset=utf-8");
			PrintWriter out = response.getWriter();

			Long        restoreId      = Long.parseLong(inputJSONObject.get("restoreId").toString());

			JSONObject  historyDetails = VirtualRestoreServerUtil.getRestoreHistorySteps(restoreId);

			out.println(historyDetails.toString());
		}
		catch(Exception e)
		{
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}

		return null;
	}
	
	public ActionForward getBackedupDiskList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{

		LogWriter.virtual.info("API called: VirtualRestoreClientUtil.getBackedupDiskList()");

		try
		{
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"UTF-8"));
			response.setContentType("application/json;charset=utf-8");
			PrintWriter out = response.getWriter();

			// Both backupVmId and vmId are required; a missing key throws before the server call,
			// so no partial query runs.
			Long        backupVmId     = Long.parseLong(inputJSONObject.get("backupVmId").toString());

			Long		vmId	       = Long.parseLong(inputJSONObject.get("vmId").toString());
			
			JSONObject  backedupDiskList = VirtualRestoreServerUtil.getBackedupDiskList(vmId,backupVmId);

			out.println(backedupDiskList.toString());
		}
		catch(Exception e)
		{
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}

		return null;
	}
	
	/**
	 * Converts the raw history rows into step objects for the UI, keeping the rows in the order
	 * the server returned them.
	 */
	public ActionForward getthenewRestoreHistorySteps(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{

		try
		{
			JSONObject retval	=	new JSONObject();
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"UTF-8"));
			response.setContentType("application/json;charset=utf-8");
			PrintWriter out = response.getWriter();

			Long        restoreId      = Long.parseLong(inputJSONObject.get("restoreId").toString());

			JSONArray  stepHistoryArray = VirtualRestoreServerUtil.getRestoreHistorySteps(restoreId).optJSONArray("historyDetails");
			
			// A missing or non-array "historyDetails" is reported as a database read failure, and
			// "restoresteps" is then absent from the reply.
			if(stepHistoryArray == null)
			{
				retval.put("errorCode",ErrorCode.DB_READ_FAILED.getId());
				retval.put("errorMsg",ErrorCode.DB_READ_FAILED.getMsg());
			}
			else
			{
				JSONArray newStepsArray	=	new JSONArray();
				for(int i=0;i<stepHistoryArray.length();i++)
				{
					JSONObject	temp		=	stepHistoryArray.getJSONObject(i);
					JSONObject	real		=	new JSONObject();
					JSONArray	reportArray	=	new JSONArray();
					// title comes from getString, so a non-string RESTORE_STEP throws and aborts
					// the whole reply; the other fields are copied as whatever type they hold.
					real.put("title",temp.getString("RESTORE_STEP"));
					real.put("subtitle",temp.get("TIME_STAMP"));
					real.put("progress",temp.get("PROGRESS"));
					real.put("status",temp.get("RESTORE_STEP_STATUS"));
					
					// Steps in any status other than -1 or 1 show their message as the reason
					if(temp.getInt("RESTORE_STEP_STATUS") != -1 && temp.getInt("RESTORE_STEP_STATUS") != 1) 
					{
						// A single space, not an empty string, fills the progress text when the
						// step shows a reason instead of a duration.
						real.put("progresstext"," ");
						real.put("hasExpansion",true);
						JSONObject tempObject = new JSONObject();
						tempObject.put("title","Reason");
						tempObject.put("data",temp.get("MESSAGE").toString());
						reportArray.put(tempObject);
					}
					else
					{
						// RESTORE_DURATION is divided by 1000 before formatting, so a stored
						// 125000 becomes 125. Integer division drops the remainder, so 1999 gives
						// 1.
						real.put("progresstext",RevertUtil.formatTimeUnit(temp.getLong("RESTORE_DURATION")/1000));
						real.put("hasExpansion",false);
					}
					real.put("determinate",temp.get("DETERMINATE"));
					real.put("reportdata",reportArray);
					// Every step is sent collapsed; expansion content is only present for steps
					// that carry a reason.
					real.put("closed",true);
					newStepsArray.put(real);
				}
				retval.put("restoresteps",newStepsArray);
			}
			out.println(retval.toString());
		}
		catch(Exception e)
		{
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}

		return null;
	}
	
	/**
	 * Chooses the reply shape from the restore type stored for this restore id, not from anything
	 * the client sends.
	 */
	public ActionForward getRestoredVmList(ActionMapping mapping, ActionForm form,
			 HttpServletRequest request, HttpServletResponse response)
	{ 
		LogWriter.virtual.info("API called: VirtualRestoreClientUtil.getRestoredVmList()");
		try
		{
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"UTF-8"));
			response.setContentType("application/json;charset=utf-8");
			PrintWriter out = response.getWriter();

			Long restoreId = Long.parseLong(inputJSONObject.get("restoreId").toString());

			int restoreType = VirtualRestoreServerUtil.getRestoreType(restoreId);
			
			JSONObject restorationList	=	new JSONObject();
			
			// Restore type 5 returns file level restore details
			if(restoreType == 5) 
			{
				restorationList.put("restoreType",5);
				JSONObject flrDetails = VirtualRestoreServerUtil.getFLRDetails(restoreId);
				
				// Only three fields of the file level restore details are copied, so other keys
				// the server returns are dropped.
				restorationList.put("flrDetails", flrDetails.get("flrDetails"));
				restorationList.put("vmName", flrDetails.get("vmName"));
				restorationList.put("restorePoint", flrDetails.get("restorePoint"));
				
			}
			else 
			{
				// Replaces the empty object built above with the server's result, then adds
				// restoreType to it, so the client always gets the type whichever branch ran.
				restorationList	=	VirtualRestoreServerUtil.getRestoredVmList(restoreId);
				
				restorationList.put("restoreType",restoreType);
			}

			out.println(restorationList.toString());
		}
		catch (Exception e)
		{
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	
	public ActionForward getFailedVMs(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{

		LogWriter.virtual.info("API called: VMRestoreClient.getDetailsForCheckingSnapshots()");

		try
		{
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"UTF-8"));
			response.setContentType("application/json;charset=utf-8");
			PrintWriter out = response.getWriter();

			Long restoreId = Long.parseLong(inputJSONObject.get("restoreId").toString());

			Hashtable<String, ArrayList>	retval	=	VirtualRestoreServerUtil.getFailedVMs(restoreId);

			// The list prints through ArrayList.toString, for example "[12, 15]". For Long ids
			// this is also valid JSON array text.
			ArrayList<Long>	failedVMs	=	retval.get("failedVMs");
			
			out.println(failedVMs.toString());
		}
		catch(Exception e)
		{
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}

		return null;
	}
	
	public ActionForward retryRestore(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{

		LogWriter.virtual.info("API called: VirtualRestoreClientUtil.retryRestore()");
		// getSession() creates a session if none exists, so initiator can be null when no login
		// name was stored. The value is read before the try block.
		HttpSession session		=	request.getSession();
		String	initiator			=	(String)session.getAttribute("LOGIN_NAME");
		try
		{
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"UTF-8"));
			response.setContentType("application/json;charset=utf-8");
			PrintWriter out = response.getWriter();

			Long restoreId = Long.parseLong(inputJSONObject.get("restoreId").toString());


			// The initiator is passed along with the restore id, so the retry is recorded against
			// the logged-in name.
			JSONObject status = VirtualRestoreServerUtil.retryRestore(restoreId,initiator);
			
			out.println(status.toString());
		}
		catch(Exception e)
		{
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}

		return null;
	}

	/**
	 * The only handler that reads no "req" parameter; it needs no input.
	 */
	public ActionForward getActiveRestoreCount(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{

		LogWriter.virtual.info("API called: VirtualRestoreClientUtil.getActiveRestoreCount()");

		try
		{
			JSONObject	retval	=	new JSONObject();

			response.setContentType("application/json;charset=utf-8");
			PrintWriter out = response.getWriter();

			JSONObject backupCount	=	VirtualRestoreServerUtil.getActiveRestores();

			// The whole object from getActiveRestores is nested under "count", so the client reads
			// the figures one level down.
			retval.put("count",backupCount);
			out.println(retval.toString());
		}
		catch(Exception e)
		{
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}

		return null;
	}
	public ActionForward getLocalDirFolders(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse resp)
	{
		try
		{
			// The charset name is given in lower case here; Java charset lookup ignores case, so
			// this matches the "UTF-8" used elsewhere.
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			resp.setContentType("application/json;charset=utf-8");
			PrintWriter out = resp.getWriter();
			// urlToSearch is decoded a second time after the whole request was decoded, so a path
			// sent as "%2520" becomes "%20" and then a space.
			String urlToSearch = URLDecoder.decode(inputJSONObject.get("urlToSearch").toString(), "UTF-8");
			// The cast needs a real JSON boolean; a string "true" throws ClassCastException, which
			// ends in the catch block.
			Boolean needFile = (Boolean) inputJSONObject.get("needFile");
			JSONArray drivesList = inputJSONObject.getJSONArray("drivesList");
			JSONObject status = FileBrowserHandler.getLocalFolders(urlToSearch,needFile,drivesList);
			// Filtering happens only for a successful listing with access granted; otherwise the
			// browser status is printed unchanged.
			if(!status.getBoolean("accessDenied") && status.getBoolean("isSuccess"))
			{
				JSONArray filesArr = (JSONArray) status.get("filesInFolder");
				JSONArray newJson = new JSONArray();
				for(int fileItr = 0 ; fileItr < filesArr.length() ; fileItr++)
				{
					// Each entry must have a folderPath string, or getString throws and nothing is
					// printed.
					JSONObject eachObj = filesArr.getJSONObject(fileItr);
					String folderPath = eachObj.getString("folderPath");
					// Reparse points are left out of the listing
					if(!VirtualRestoreServerUtil.isReparsePoint(folderPath))
					{
						newJson.put(eachObj);
					}
				}
				// Overwrites the original array so the reply keeps every other field of status and
				// only the listing shrinks.
				status.put("filesInFolder", newJson);
			}
			out.println(status.toString());
		}
		catch (Exception e)
		{
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		return null;
	}
}
