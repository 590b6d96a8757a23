/*
 * Handles archive requests: reading and saving archive settings, starting an archive run,
 * reporting whether one is running, listing archived files, and restoring an archived file or
 * dropping a restored one. While ArchiveHandler reports an archive-to-file run in progress, a
 * settings change is refused with a message and a new run is skipped. A settings change, a restore
 * and a re-archive each add a record through ArchiveUtil.addToHDDAudit. Every method answers with
 * JSON text, using sSTATUS for outcomes and eSTATUS for errors, which carry either a message key
 * or the exception message.
 */
package com.calvodex.o365.client.archive;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.archive.ArchiveHandler;
import com.calvodex.o365.server.archive.ArchiveUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class ArchiveAction extends DispatchAction{
	
	/**
	 * On failure the client receives only an eSTATUS message key instead of the settings.
	 */
	public ActionForward getArchiveSettings(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		
		try{
			JSONObject archConfig=ArchiveUtil.getArchiveSettings();
			CommonUtil.setResponseText(response,archConfig.toString());
		}catch(Exception ex){
			ex.printStackTrace();
			CommonUtil.setResponseText(response,new JSONObject().put("eSTATUS", "o365.archive.settings_error").toString());
		}
		return mapping.findForward(null);
	}
	
	public ActionForward setArchiveSettings(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws Exception{
		JSONObject message=new JSONObject();
		try{
			// Settings are saved only when no archive-to-file run is active. Otherwise the reply
			// carries archive_error_running under sSTATUS, not eSTATUS, and nothing is audited.
			if(!ArchiveHandler.getInstance().isIsArchiveToFileInProgress()){
				JSONObject settings=new JSONObject(request.getParameter("ARCHIVE_SETTINGS"));
				ArchiveUtil.setArchiveSettings(settings,true);
				message.put("sSTATUS", "o365.archive.settings_success");
				// optBoolean returns false for a missing key, so an audit record is written unless
				// the client sends NO_CHANGE true. ARCHIVE_ENABLED also defaults to false, so a
				// request without it is audited as DISABLE.
				if(!settings.optBoolean("NO_CHANGE")){
					JSONObject hdtInfo=new JSONObject();
					hdtInfo.put("TARGET", settings.optString("O365_ACCOUNT"));				
					hdtInfo.put("ACTIVITY_TYPE_ID",settings.optBoolean("ARCHIVE_ENABLED")?HDTAuditHandler.ENABLE:HDTAuditHandler.DISABLE);
					ArchiveUtil.addToHDDAudit(hdtInfo);
				}
			}
			else{
				message.put("sSTATUS", "o365.archive.archive_error_running");
			}
		}catch(Exception ex){
			message.put("eSTATUS", ex.getMessage());
			ex.printStackTrace();
		}
		CommonUtil.setResponseText(response,message.toString());
		return mapping.findForward(null);
	}

	public ActionForward archiveNow(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws Exception{
		JSONObject message=new JSONObject();
		try{			
			ArchiveHandler arc = ArchiveHandler.getInstance();
			if(!arc.isIsArchiveToFileInProgress()){
				JSONObject settings=new JSONObject(request.getParameter("ARCHIVE_SETTINGS"));
				// ARCHIVE_CONFIG_ID is optional; without it, null is passed to
				// archiveTablesToFile.
				Long archiveConfigId = settings.has("ARCHIVE_CONFIG_ID")?settings.getLong("ARCHIVE_CONFIG_ID"):null;
				ArchiveHandler.getInstance().archiveTablesToFile(archiveConfigId);
			}
			// These are set whether a new run was started or one was already in progress, so the
			// client sees ARCHIVE_PROGRESS true in both cases. An exception before this point
			// yields eSTATUS alone.
			message.put("sSTATUS","o365.archive.archive_success");
			message.put("ARCHIVE_PROGRESS",true);
		}
		catch(Exception ex){
			message.put("eSTATUS", ex.getMessage());
			ex.printStackTrace();
		}
		CommonUtil.setResponseText(response,message.toString());
		return mapping.findForward(null);
	}

	public ActionForward getArchiveStatus(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws Exception{
		JSONObject message=new JSONObject();
		try{
			boolean status=ArchiveHandler.getInstance().isIsArchiveToFileInProgress();
			message.put("ARCHIVE_PROGRESS",status);
		}
		catch(Exception ex){
			message.put("eSTATUS","o365.archive.settings_error");
			ex.printStackTrace();
		}
		CommonUtil.setResponseText(response,message.toString());
		return mapping.findForward(null);
	}
	
	public ActionForward getArchiveHistory(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws Exception{
		JSONObject foldersAndFiles=null;
		try{
			JSONObject settings = new JSONObject(request.getParameter("ARCHIVE_SETTINGS"));
			foldersAndFiles = ArchiveUtil.getArchivedFiles(settings);
		}
		catch(Exception ex){
			// Any partial result is discarded; the client gets an object holding only the failure
			// key.
			foldersAndFiles = new JSONObject();
			foldersAndFiles.put("eSTATUS", "o365.archive.archive_history_fail");
			ex.printStackTrace();
		}
		CommonUtil.setResponseText(response,foldersAndFiles.toString());
		return mapping.findForward(null);
	}

	public ActionForward restoreFromArchive(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws Exception{
		JSONObject message=new JSONObject();
		try{
			JSONObject file=new JSONObject(request.getParameter("FILE"));
			ArchiveHandler arc = ArchiveHandler.getInstance();
			
			// The audit entry below is written only after the restore call returns. If the call
			// throws, the reply holds just the exception message under eSTATUS, and no stack trace
			// is printed here.
			arc.restoreFileToTable(file);

			message.put("FILE", file);
			message.put("sSTATUS", "o365.archive.restore_success");
			JSONObject hdtInfo = new JSONObject();
			hdtInfo.put("TARGET", file.optString("ARCHIVED_FILE_NAME"));
			hdtInfo.put("ACTIVITY_TYPE_ID",HDTAuditHandler.RESTORE);
			ArchiveUtil.addToHDDAudit(hdtInfo);
		}
		catch(Exception ex){
			message.put("eSTATUS",ex.getMessage());
		}
		CommonUtil.setResponseText(response,message.toString());
		return mapping.findForward(null);
	}

	public ActionForward archiveToFile(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws Exception{
		JSONObject message=new JSONObject();
		try{
			JSONObject file=new JSONObject(request.getParameter("FILE"));
			// Follows the same order as restoreFromArchive: the file is echoed back and audited as
			// ARCHIVE only after dropRestoredFile succeeds. Any failure returns the fixed
			// archive_error key instead of the exception message.
			ArchiveHandler.getInstance().dropRestoredFile(file);
			message.put("FILE", file);
			message.put("sSTATUS", "o365.archive.archive_success");
			JSONObject hdtInfo = new JSONObject();
			hdtInfo.put("TARGET", file.optString("ARCHIVED_FILE_NAME"));
			hdtInfo.put("ACTIVITY_TYPE_ID", HDTAuditHandler.ARCHIVE);
			ArchiveUtil.addToHDDAudit(hdtInfo);
		}
		catch(Exception ex){
			message.put("eSTATUS", "o365.archive.archive_error");
			ex.printStackTrace();
		}
		CommonUtil.setResponseText(response,message.toString());
		return mapping.findForward(null);
	}
}
