/*
 * Handles a user's personalization through a Struts dispatch action: reading settings with the
 * export password masked, saving settings with an optional logo upload and locale change, changing
 * the login password, and restoring defaults. Each method acts for the user from
 * AuthUtil.getUserCredential, delegates persistence to PersonalizeHandler and writes JSON through
 * CommonUtil.setResponseText. A locale change also updates the HDTAuthObject held by
 * HDTAuthHandler and can clear dashboard graph caches.
 */
package com.calvodex.o365.client.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.dashboard.DashboardHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.upload.FormFile;
import org.json.JSONObject;

public class Personalize extends DispatchAction {

	private static Logger logger = Logger.getLogger("O365Logger");
	/**
	 * A non-empty stored EXPORT_PASSWORD is replaced by a fixed mask and IS_PROTECTION_REQUIRED is
	 * set to true, so the client learns only that a password exists. An empty or absent value is
	 * sent as stored.
	 */
	public ActionForward getSettings(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		try {
			Long userId = AuthUtil.getUserCredential().getUserId();
			JSONObject personalizeSettings = PersonalizeHandler.getPersonalizeSettings(userId);	
			if ((personalizeSettings.has("EXPORT_PASSWORD")) && (personalizeSettings.getString("EXPORT_PASSWORD").length() > 0))
			{
				personalizeSettings.put("EXPORT_PASSWORD", "++++++++");
				personalizeSettings.put("IS_PROTECTION_REQUIRED", true);
				
			}
			CommonUtil.setResponseText(response, personalizeSettings.toString());
		} catch (Exception e) {
			logger.log(Level.INFO,e.getMessage(),e);
		}
		return mapping.findForward(null);
	}
	
	/**
	 * Whether TIME_ZONE is present decides the branch. With it, a logo goes to images/uploaded
	 * under LOGO_PATH. Without it, the logo goes to images/reports under REPORTS_LOGO_PATH,
	 * ALL_HEADER follows whether an "include" parameter exists, and EXPORT_PASSWORD is normalized.
	 */
	public ActionForward updateSettings(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		String msg = rb.getString("o365.admin.personalize.failed_to_update");
		try {
			Long userId = AuthUtil.getUserCredential().getUserId();
			JSONObject personalizeSettings = new JSONObject(request.getParameter("PERSONALIZE_SETTINGS"));
			if(personalizeSettings.has("USER_LOCALE")){
				Long localeId = personalizeSettings.getLong("USER_LOCALE");
				
				// OLD_USER_LOCALE is optional, and graph caches are cleared only when it is given
				// and differs from the new locale.
				Long currentLocaleId = personalizeSettings.has("OLD_USER_LOCALE")?personalizeSettings.getLong("OLD_USER_LOCALE"):null;
			    if (currentLocaleId != null && (!localeId.equals(currentLocaleId))) {
			        DashboardHandler.invalidateGraphCachesForUsers(userId);
			    }
				
				I18NUtil.setUserLocale(userId, localeId);
				HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
				// When the chosen id equals the browser-default id, the session takes the
				// request's locale instead of a fixed one.
				authObject.defaultLocale = localeId.equals(PersonalizeHandler.getBrowserDefaultLocaleId()) ? request.getLocale() : I18NUtil.getLocale(localeId);
				HDTAuthHandler.setAuthObject(authObject);
			}			
			
			String folderName;
            String key;
            if(personalizeSettings.has("TIME_ZONE")){
                folderName = "uploaded";
                key = "LOGO_PATH";
            }
            else{
                folderName = "reports";
                key = "REPORTS_LOGO_PATH";
                if(request.getParameter("include") != null){
                    personalizeSettings.put("ALL_HEADER",Boolean.TRUE); 
                } else {
                    personalizeSettings.put("ALL_HEADER",Boolean.FALSE);
                }
                // An absent EXPORT_PASSWORD becomes "", while an explicitly empty one is put as
                // null. org.json then removes the key, so updateSettings receives no
                // EXPORT_PASSWORD entry at all.
                if(!personalizeSettings.has("EXPORT_PASSWORD")){
                    personalizeSettings.put("EXPORT_PASSWORD","");	
                } else if (personalizeSettings.getString("EXPORT_PASSWORD").length()==0) {
                    personalizeSettings.put("EXPORT_PASSWORD",(String)null);
                }
            }
			
			FormFile browsedFile = (FormFile) ((DynaActionForm) form).get("UPLOADED_FILE");
            if(browsedFile.getFileSize() != 0)
            {
                browsedFile.getContentType();
                // Only the file name's extension is checked, case-insensitively. "Logo.PNG"
                // passes, while "logo.svg" throws and ends as failed_to_update.
                if(browsedFile.getFileName() == null || !browsedFile.getFileName().toLowerCase().matches(".*\\.(png|jpg|jpeg|gif|bmp)$")){
                    throw new Exception("Uploaded file is not a supported image");
                }
				String serverHome = ProductHandler.INSTALL_LOCATION;
                String directory = new String(serverHome + ProductHandler.getRelativeWebappDirectory() + File.separator
                		+ "images" + File.separator + folderName);
				String fileName = null;
				// The default admin's upload always overwrites PRODUCT_LOGO.png whatever its
				// format; other users get a timestamped copy under the bare name.
				if(RoleHandler.isDefaultAdmin(userId)){
					fileName = "PRODUCT_LOGO.png";
				}else{
					fileName = System.currentTimeMillis() + "_" + new File(browsedFile.getFileName()).getName();
				}
				PersonalizeHandler.storeFile(browsedFile, directory, fileName);
                // The saved path is relative and uses forward slashes, unlike the disk directory
                // built with File.separator.
                String fileDir = "images" + "/" + folderName + "/" + fileName;
				personalizeSettings.put(key, fileDir);
            } else {
                // With no upload, a logoChanged flag sets REPORTS_LOGO_PATH to an empty string on
                // either branch.
                if(personalizeSettings.has("logoChanged")){
                    personalizeSettings.put("REPORTS_LOGO_PATH","");
                }
            }
                
			PersonalizeHandler.updateSettings(userId, personalizeSettings);
			status.put("sSTATUS",rb.getString("o365.admin.personalize.updated_success"));
		} catch (Exception e) {
			status.put("eSTATUS",msg);
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
	/**
	 * If either password is missing or empty, nothing changes and the response is an empty object.
	 * Failures are told apart by substrings of the lowercased exception message, and
	 * String.valueOf makes a null message the text "null".
	 */
	public ActionForward changePassword(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {
			String oldPass = request.getParameter("OLD_PASSWORD");
			String newPass = request.getParameter("NEW_PASSWORD");
			if(oldPass != null && !oldPass.equals("") && newPass != null && !newPass.equals("")){
				PersonalizeHandler.changePassword(oldPass, newPass);
				status.put("sSTATUS", rb.getString("o365.admin.personalize.change_pwd_success"));
			}
		} catch (Exception e) {
			String errMsg = String.valueOf(e.getMessage()).toLowerCase();
			if(errMsg.contains("length of the new password is smaller")){
				status.put("eSTATUS", rb.getString("o365.admin.personalize.pwd_length_smaller"));
			}
			else if(errMsg.contains("length of the new password is greater than expected value")){
				status.put("eSTATUS", rb.getString("o365.admin.personalize.pwd_length_greater"));
			}
			else{
				status.put("eSTATUS",rb.getString("o365.admin.personalize.failed_change_pwd"));
			}
			logger.log(Level.INFO,e.getMessage(),e);
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
	public ActionForward restoreDefaults(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {
			Long userId = AuthUtil.getUserCredential().getUserId();
			// PersonalizeHandler.restoreDefaults receives only the user id and decides which
			// settings are reset.
			PersonalizeHandler.restoreDefaults(userId);
			status.put("sSTATUS",rb.getString("o365.admin.personalize.restored_success"));
		} catch (Exception e) {
			status.put("eSTATUS",rb.getString("o365.admin.personalize.failed_to_restore"));			
			logger.log(Level.INFO,e.getMessage(),e);
		}
		CommonUtil.setResponseText(response, status.toString());	
		return mapping.findForward(null);
	}
}
