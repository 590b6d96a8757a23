/*
 * Serves the archive screens as Struts dispatch methods. Each reads at most one JSON request
 * parameter (ARCHIVE_SETTINGS or FILE), hands it to ArchiveUtil or the ArchiveHandler singleton,
 * writes a JSON reply as response text and returns mapping.findForward(null). Outcomes go under
 * sSTATUS and most failures under eSTATUS. The handler's archive-to-file progress flag is the
 * shared state: setArchiveSettings refuses to save while it is set, archiveNow starts work only
 * when it is clear, and getArchiveStatus reports it. Settings changes, restores and
 * archive-to-file calls that succeed are recorded through ArchiveUtil.addToHDDAudit with a TARGET
 * and an ACTIVITY_TYPE_ID.
 */
package com.calvodex.o365.client.archive;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.archive.ArchiveHandler;
import com.calvodex.o365.server.archive.ArchiveUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class ArchiveAction extends DispatchAction {

	private static Logger logger = Logger.getLogger("O365Logger");
	
	public ArchiveAction() {
		super();
	}

	public ActionForward getArchiveSettings(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) {
		try {
			// Settings are looked up by the logged-in user's id from the authentication
			// credential, so no request parameter is read.
			Long userId = AuthUtil.getUserCredential().getUserId();
			JSONObject archiveSettings = ArchiveUtil.getArchiveSettings(userId);
			CommonUtil.setResponseText(response, archiveSettings.toString());
		}
		catch (Exception exception) {
			ArchiveAction.logger.log(Level.INFO, exception.getMessage(), exception);
			CommonUtil.setResponseText(response, new JSONObject().put("eSTATUS", "o365.archive.settings_error").toString());
		}
		// On failure the client gets an error key rather than the settings.
		return mapping.findForward(null);
	}
	
	public ActionForward setArchiveSettings(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		try {
			ArchiveHandler archiveHandler = ArchiveHandler.getInstance();
			// While an archive-to-file run is in progress the settings are left untouched. The
			// refusal is reported under sSTATUS, not eSTATUS, so the key alone does not tell
			// success from refusal.
			if (archiveHandler.isIsArchiveToFileInProgress() == true) {
				status.put("sSTATUS", "o365.archive.archive_error_running");
			}
			else {
				JSONObject archiveSettings = new JSONObject(request.getParameter("ARCHIVE_SETTINGS"));
				ArchiveUtil.setArchiveSettings(archiveSettings, true);
				status.put("sSTATUS", "o365.archive.settings_success");
				// optBoolean yields false when NO_CHANGE is missing, so the audit event is written
				// unless NO_CHANGE is true. It is reached only after setArchiveSettings returned
				// without throwing.
				if(!archiveSettings.optBoolean("NO_CHANGE")) {
					JSONObject event = new JSONObject();
					event.put("TARGET", archiveSettings.optString("O365_ACCOUNT"));
					// A missing ARCHIVE_ENABLED also reads as false, so such a save is audited as
					// DISABLE.
					event.put("ACTIVITY_TYPE_ID", archiveSettings.optBoolean("ARCHIVE_ENABLED") ? HDTAuditHandler.ENABLE : HDTAuditHandler.DISABLE);
					ArchiveUtil.addToHDDAudit(event);
				}
			}
		}
		catch (Exception exception) {
			// The raw exception message is returned here, whereas getArchiveStatus,
			// getArchiveHistory and archiveToFile return a fixed message key.
			status.put("eSTATUS", exception.getMessage());
			ArchiveAction.logger.log(Level.INFO, exception.getMessage(), exception);
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
	public ActionForward archiveNow(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {	
		JSONObject status = new JSONObject();
		try {
			ArchiveHandler arc = ArchiveHandler.getInstance();
			// A new run starts only when none is in progress. Otherwise nothing is started, yet
			// the reply below is the same, so a repeated request during a run just reports that
			// the archive is running.
			if (arc.isIsArchiveToFileInProgress()==false) {
				JSONObject archiveSettings = new JSONObject(request.getParameter("ARCHIVE_SETTINGS"));
				// Without ARCHIVE_CONFIG_ID the handler receives null instead of an id.
				Long archiveConfigId = archiveSettings.has("ARCHIVE_CONFIG_ID") ? 
						archiveSettings.getLong("ARCHIVE_CONFIG_ID") 
						: null;
				ArchiveHandler.getInstance().archiveTablesToFile(archiveConfigId);
			}
			status.put("sSTATUS", "o365.archive.archive_running");
			status.put("ARCHIVE_PROGRESS", true);
		}
		catch (Exception exception) {
			status.put("eSTATUS", exception.getMessage());
			ArchiveAction.logger.log(Level.INFO, exception.getMessage(), exception);
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
	public ActionForward getArchiveStatus(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		try {
			// Only the progress flag is read and returned, so this can be polled after archiveNow
			// until the run ends.
			status.put("ARCHIVE_PROGRESS", ArchiveHandler.getInstance().isIsArchiveToFileInProgress());
		}
		catch (Exception exception) {
			status.put("eSTATUS", "o365.archive.settings_error");
			ArchiveAction.logger.log(Level.INFO, exception.getMessage(), exception);
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
	public ActionForward getArchiveHistory(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// status stays null until getArchivedFiles returns. The catch block replaces it with an
		// error object, so there is an object to write when an exception occurs.
		JSONObject status = null;
		try {
			JSONObject archiveSettings = new JSONObject(request.getParameter("ARCHIVE_SETTINGS"));
			status = ArchiveUtil.getArchivedFiles(archiveSettings);
		}
		catch (Exception exception) {
			status = new JSONObject();
			status.put("eSTATUS", "o365.archive.archive_history_fail");
			ArchiveAction.logger.log(Level.INFO, exception.getMessage(), exception);
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
	public ActionForward restoreFromArchive(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		try{
			JSONObject file = new JSONObject(request.getParameter("FILE"));
			ArchiveHandler.getInstance().restoreFileToTable(file);
			status.put("FILE", file);
			status.put("sSTATUS", "o365.archive.restore_success");
			JSONObject event = new JSONObject();
			event.put("TARGET", file.optString("ARCHIVED_FILE_NAME"));
			event.put("ACTIVITY_TYPE_ID", HDTAuditHandler.RESTORE);
			// The RESTORE audit event is written only after restoreFileToTable returns. If it
			// throws, no event is recorded and only the exception message is returned.
			ArchiveUtil.addToHDDAudit(event);
		}
		catch (Exception exception) {
			status.put("eSTATUS", exception.getMessage());
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
	public ActionForward archiveToFile(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		try {
			JSONObject file = new JSONObject(request.getParameter("FILE"));
			// This calls dropRestoredFile with the FILE object rather than archiving anew. Success
			// is audited as ARCHIVE, with the archived file name as the target.
			ArchiveHandler.getInstance().dropRestoredFile(file);
			status.put("FILE", file);
			status.put("sSTATUS", "o365.archive.archive_success");
			JSONObject event = new JSONObject();
			event.put("TARGET", file.optString("ARCHIVED_FILE_NAME"));
			event.put("ACTIVITY_TYPE_ID", HDTAuditHandler.ARCHIVE);
			ArchiveUtil.addToHDDAudit(event);
		}
		catch (Exception exception) {
			status.put("eSTATUS", "o365.archive.archive_error");
			ArchiveAction.logger.log(Level.INFO, exception.getMessage(), exception);
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
}
