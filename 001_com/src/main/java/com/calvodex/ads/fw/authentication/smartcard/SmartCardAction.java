/*
 * Serves the smart-card logon settings screens as a Struts dispatch action. Each public method
 * handles one request: it reads request parameters or an uploaded X.509 certificate and hands
 * storage, keystore and on/off work to SmartCardHandler. It answers in one of three ways: by
 * writing JSON text to the response, by setting RESPONSE_JSON and forwarding to SmartCard or
 * SmartCardRows, or, when a forwardTo request attribute is present, by putting the result in
 * SMART_CARD_DETAILS and returning null. The older add flow keeps its outcome in static fields,
 * which showSmartCardConfiguredRows reads on a later request, so those two calls depend on each
 * other's order.
 */
package com.calvodex.ads.fw.authentication.smartcard;

import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.ads.fw.ssl.SSLHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FileUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DispatchAction picks which public method runs from the request parameter named in the action
 * mapping, so every method here shares the same Struts signature.
 */
public class SmartCardAction extends DispatchAction implements SmartCardConstants {

	private static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * Written by addSmartCardConfiguration and read back by showSmartCardConfiguredRows; being
	 * static, it is shared by every session and concurrent request, and the last writer wins.
	 */
	static Boolean isAddCASuccess = Boolean.FALSE;
	/**
	 * Holds already-localized text rather than a resource key, because it is resolved with the
	 * bundle of the request that set it.
	 */
	static String addCAMessage = "";

	/**
	 * Always returns null, so nothing is rendered directly; the outcome is visible only through
	 * addCAMessage and isAddCASuccess on the next rows request. On the SSL branch only the message
	 * is set, and isAddCASuccess keeps whatever the previous call left.
	 */
	public ActionForward addSmartCardConfiguration(final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		if(!SSLHandler.isSSLEnabled()){
		    addCAMessage = rb.getString("ads.admin.logon_settings.smartcard_settings.alert_enable_ssl_port");
		    return null;
		}
		try {
			// Takes the uploaded file from the multipart field named cretFileUpload; FILE and
			// FILE_NAME come back in a JSON wrapper.
			JSONObject certFileJson = FileUtil.getFileFromRequest(request, form, "cretFileUpload");
			File certFile = (File) certFileJson.opt("FILE");
			String certFileName = certFileJson.optString("FILE_NAME");
			// This stream is consumed by the certificate parse below, which is why a fresh
			// FileInputStream is opened again when the keystore import is called.
			InputStream licenseFileContents = new FileInputStream(certFile);
			String smartCardParams = request.getParameter("smartCardParams");
			JSONObject jsonObj = new JSONObject(smartCardParams);
			X509Certificate x509Cert = null;
			try {
				// Parses one certificate from the stream; any parse failure is reported as an
				// import failure, and the method returns before anything is stored.
				x509Cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(licenseFileContents);
			} catch (Exception e) {
				addCAMessage = rb.getString("ads.admin.logon_settings.smartcard_settings.alert_root_certificate_import_failed");
				isAddCASuccess = Boolean.FALSE;
				logger.log(Level.INFO, "", e);
				return null;
			}
			// A certificate is rejected when its notAfter instant is before now; for example, one
			// that expired a day ago sets the expired message and stops here.
			Date expiredOn = x509Cert.getNotAfter();
			Date currentDate = new Date();
			if (expiredOn.before(currentDate)) {
				addCAMessage = rb.getString("ads.admin.logon_settings.smartcard_settings.alert_root_certificate_expired");
				isAddCASuccess = Boolean.FALSE;
				return null;
			}
			// Nothing is stored unless both mapping attributes are present; otherwise the method
			// falls through with the static status fields untouched.
			if (jsonObj.has("CRETIFICATE_MAPPING_ATTRIBUTE") && jsonObj.has("AD_MAPPING_ATTRIBUTE")) {
				JSONObject linkedDomainIds = new JSONObject();
				JSONObject linkedDomains = (JSONObject) jsonObj.get("LINKED_DOMAINS");
				// Each linked domain key is looked up through ADSDomainHandler; a lookup that
				// throws lands in the outer catch as a failed add. The rebuilt object maps each
				// name to itself and drops the submitted values.
				Iterator it = linkedDomains.keys();
				while (it.hasNext()) {
					String domainName = (String) it.next();
					ADSDomainHandler.getDomainDetails(domainName).getString("DOMAIN_NAME");
					linkedDomainIds.put(domainName, domainName);
				}
				jsonObj.put("LINKED_DOMAINS", linkedDomainIds);

				// The keystore alias is the current time in milliseconds, so two adds within the
				// same millisecond would get the same alias.
				Long randomAliasName = System.currentTimeMillis();

				logger.log(Level.INFO, "Add Certificate To Trusted Store is called");
				String result = SmartCardHandler.addCertificateToTrustedStore(response, certFileName,
						new FileInputStream(certFile), randomAliasName);
				logger.log(Level.INFO, "Certificate To Trusted Store is result" + result);
				// Any non-empty result from the keystore import is treated as success, and the
				// certificate plus config are then saved.
				if (result != "" && result != null) {
					SmartCardHandler.addSmartCardDetails(x509Cert, jsonObj, certFileName, randomAliasName);
					addCAMessage = rb.getString("ads.admin.logon_settings.smartcard_settings.successfully_added_smartcard");
					isAddCASuccess = Boolean.TRUE;
				} else {
					addCAMessage = rb.getString("ads.admin.logon_settings.smartcard_settings.failed_to_add_smartcard");
					isAddCASuccess = Boolean.FALSE;
				}
				// This runs after both the success and the failure branch, so a first add attempt
				// turns global smart-card logon on either way.
				if (!SmartCardHandler.isSmartCardEnabled()) {
					SmartCardHandler.enableDisableSmarCard(Boolean.TRUE);
				}
			}

		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
			addCAMessage = rb.getString("ads.admin.logon_settings.smartcard_settings.failed_to_add_smartcard");
			isAddCASuccess = Boolean.FALSE;
		}
		return null;
	}

	/**
	 * Every field read with getString/getInt is required; a missing one throws, is logged, and the
	 * method still forwards to SmartCardRows without a RESPONSE_JSON attribute. IS_ENABLED alone
	 * is optional and becomes null.
	 */
	public ActionForward updateSmartCardConfiguration(final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		JSONObject json = new JSONObject();
		try {
			String smartCardParams = request.getParameter("params");
			JSONObject jsonObj = new JSONObject(smartCardParams);
			String smartCardId = jsonObj.getString("SMARTCARD_ID");
			String cretMappingAttr = jsonObj.getString("CRETIFICATE_MAPPING_ATTRIBUTE");
			String adMappingAttr = jsonObj.getString("AD_MAPPING_ATTRIBUTE");
			String ocspServerName = jsonObj.getString("OCSP_SERVER_NAME");
			Integer ocspServerPort = jsonObj.getInt("OCSP_SERVER_PORT");
			Boolean isEnabled = jsonObj.has("IS_ENABLED") ? jsonObj.getBoolean("IS_ENABLED") : null;

			// Each linked domain name must resolve through getDomainDetails, or the whole update
			// fails in the catch.
			JSONObject linkedDomains = (JSONObject) jsonObj.get("LINKED_DOMAINS");
			JSONObject linkedDomainIds = new JSONObject();
			Iterator it = linkedDomains.keys();
			while (it.hasNext()) {
				String domainName = (String) it.next();
				String domainId = ADSDomainHandler.getDomainDetails(domainName).getString("DOMAIN_NAME");
				linkedDomainIds.put(domainId, domainId);
			}
			jsonObj.put("LINKED_DOMAINS", linkedDomainIds);
			// Holds a resource key, not text; it is localized only when placed into the response.
			String message = null;
			if (SmartCardHandler.updateSmartCardDetails(smartCardId, cretMappingAttr, adMappingAttr, ocspServerName,
					ocspServerPort, isEnabled, linkedDomains)) {
				message = "ads.admin.logon_settings.smartcard_settings.update_smartcard_success";
			} else {
				message = "ads.admin.logon_settings.smartcard_settings.update_smartcard_failed";
			}
			// The global status and the full list are sent back with the message so the page can
			// redraw every row after the update.
			json.put("smartCardStatus", SmartCardHandler.isSmartCardEnabled());
			json.put("configuredSmartCardList", SmartCardHandler.getSmartCardList());
			json.put("statusMessage", rb.getString(message));
			request.setAttribute("RESPONSE_JSON", json);
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
			e.printStackTrace();
		}
		return mapping.findForward("SmartCardRows");
	}

	/**
	 * Writes the details of one configuration as JSON text. A missing uniqueId yields "{}", and a
	 * non-numeric one makes new Long throw; that exception is logged, and "{}" is still written.
	 */
	public ActionForward getSmartCardConfiguration(final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		JSONObject json = new JSONObject();
		try {
			String uniqueId = request.getParameter("uniqueId");
			if (uniqueId != null) {
				json = SmartCardHandler.getSmartCardDetails(new Long(uniqueId));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		CommonUtil.setResponseText(response, json.toString());
		return null;
	}

	/**
	 * Builds the full settings page model (list, global status and every domain) and forwards to
	 * the SmartCard view.
	 */
	public ActionForward showSmartCardConfigured(final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		try {
			JSONObject json = new JSONObject();
			json.put("configuredSmartCardList", SmartCardHandler.getSmartCardList());
			json.put("smartCardStatus", SmartCardHandler.isSmartCardEnabled());
			json.put("domainList", ADSDomainHandler.getAllDomainDetails());
			request.setAttribute("RESPONSE_JSON", json);
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return mapping.findForward("SmartCard");
	}

	/**
	 * Returns the rows view together with the message and flag left by the last
	 * addSmartCardConfiguration call in any session.
	 */
	public ActionForward showSmartCardConfiguredRows(final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		try {
			JSONObject json = new JSONObject();
			json.put("configuredSmartCardList", SmartCardHandler.getSmartCardList());
			json.put("statusMessage", addCAMessage);
			json.put("isAddCASuccess", isAddCASuccess);
			json.put("smartCardStatus", SmartCardHandler.isSmartCardEnabled());
			request.setAttribute("RESPONSE_JSON", json);
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return mapping.findForward("SmartCardRows");
	}

	/**
	 * Not wrapped in try, so handler exceptions propagate to Struts. Without a uniqueId it
	 * forwards with no RESPONSE_JSON.
	 */
	public ActionForward deleteSmartCardDetails(final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		JSONObject json = new JSONObject();
		String uniqueId = request.getParameter("uniqueId");
		if (uniqueId != null) {
			SmartCardHandler.deleteSmartCardDetails(new Long(uniqueId));
			// When the last configuration is removed, smart-card logon is switched off and
			// updateClientAuth receives "false".
			if (SmartCardHandler.isSmartCardDetailsEmpty()) {
				SmartCardHandler.enableDisableSmarCard(Boolean.FALSE);
				SmartCardHandler.updateClientAuth("false");
			}
			json.put("configuredSmartCardList", SmartCardHandler.getSmartCardList());
			json.put("statusMessage", rb.getString("ads.admin.logon_settings.smartcard_settings.delete_smartcard_success"));
			json.put("smartCardStatus", SmartCardHandler.isSmartCardEnabled());
			request.setAttribute("RESPONSE_JSON", json);
		}
		return mapping.findForward("SmartCardRows");
	}

	/**
	 * Boolean.parseBoolean yields true only for "true" in any case; null or any other value
	 * disables.
	 */
	public ActionForward updateSmartCardStatus(final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		JSONObject json = new JSONObject();
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		String smartCardStatus = request.getParameter("smartCardStatus");
		SmartCardHandler.enableDisableSmarCard(Boolean.parseBoolean(smartCardStatus));
		// The status is read back from the handler after the change rather than echoed from the
		// parameter, so the message matches what is actually stored.
		if (SmartCardHandler.isSmartCardEnabled()) {
			json.put("smartCardStatus", Boolean.TRUE);
			json.put("statusMessage", rb.getString("ads.admin.logon_settings.smartcard_settings.successfully_enabled_smartcard"));
		} else {
			json.put("smartCardStatus", Boolean.FALSE);
			json.put("statusMessage", rb.getString("ads.admin.logon_settings.smartcard_settings.successfully_disabled_smartcard"));
		}
		json.put("configuredSmartCardList", SmartCardHandler.getSmartCardList());
		request.setAttribute("RESPONSE_JSON", json);
		return mapping.findForward("SmartCardRows");
	}


	/**
	 * Assembles the whole configuration for the newer settings UI: global flags, the stored
	 * configurations, the domain choices and the allowed mapping attributes.
	 */
	public ActionForward getSmartCardConfig(final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		try {
			JSONObject smartCardDetails = new JSONObject();
			boolean isSmartCardEnabled = SmartCardHandler.isSmartCardEnabled();
			smartCardDetails.put("IS_ENABLED", isSmartCardEnabled);
			smartCardDetails.put("IS_SSL_ENABLED", SSLHandler.isSSLEnabled());
			// Restart is flagged only when smart card is enabled and the handler reports a restart
			// is pending; enabled=true with no pending restart gives false.
			smartCardDetails.put("SMARTCARD_NEEDS_RESTART", isSmartCardEnabled && SmartCardHandler.getIsRestartRequired());

			JSONObject smartCardList = new JSONObject();
			if(request.getAttribute("forwardTo") != null) {
				smartCardList.put("ROW_COUNT", -1);
			}
			// An empty JSONObject is passed as the request filter. The count comes from the full
			// list, so it is the total rather than the size of the returned page.
			smartCardDetails.put("SMARTCARD_LIST", SmartCardHandler.getSmartCardDetails(new JSONObject()));
			smartCardDetails.put("SMARTCARD_LIST_COUNT", SmartCardHandler.getSmartCardList().size());

			JSONArray domainList = new JSONArray();
			JSONArray domainDetails = ADSDomainHandler.getAllDomainDetails();
			// Each domain becomes a row with IS_ENABLED false, its DOMAIN_NAME as ID, and a
			// display name that falls back to the DNS name when DOMAIN_DISPLAY_NAME is absent.
			for (int i = 0; i < domainDetails.length(); i++) {
				JSONObject domDetails = domainDetails.getJSONObject(i);
				JSONObject details = new JSONObject();
				details.put("IS_ENABLED", false);
				details.put("ID", domDetails.getString("DOMAIN_NAME"));
				details.put("DOMAIN_DNS_NAME", domDetails.getString("DOMAIN_DNS_NAME"));
				String displayName = domDetails.has("DOMAIN_DISPLAY_NAME") ? domDetails.getString("DOMAIN_DISPLAY_NAME")
						: domDetails.getString("DOMAIN_DNS_NAME");
				details.put("DISPLAY_NAME", displayName);
				domainList.put(details);
			}
			smartCardDetails.put("DOMAIN_LIST", domainList);
			smartCardDetails.put("MAPPING_ATTIBIUTES_IN_CERTIFICATE", SmartCardHandler.getCertificateMappingAttributes());
			smartCardDetails.put("MAPPING_ATTIBIUTES_IN_AD", SmartCardHandler.getADMappingAttributes());
			// A forwardTo attribute marks an internal call from another action: the details go
			// into a request attribute, and null is returned so this action writes nothing itself.
			if(request.getAttribute("forwardTo") != null) {
				request.setAttribute("SMART_CARD_DETAILS", smartCardDetails);
				return null;
			}
			CommonUtil.setResponseText(response, smartCardDetails.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return mapping.findForward(null);
	}

	/**
	 * Same list as getSmartCardConfig, but the request parameters converted to JSON are passed as
	 * the filter; the count is still the size of the full list.
	 */
	public ActionForward getSmartCardTableConfig(final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		try {
			JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
			JSONObject smartCardDetails = new JSONObject();
			smartCardDetails.put("SMARTCARD_LIST", SmartCardHandler.getSmartCardDetails(requestDetails));
			smartCardDetails.put("SMARTCARD_LIST_COUNT", SmartCardHandler.getSmartCardList().size());
			CommonUtil.setResponseText(response, smartCardDetails.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return mapping.findForward(null);
	}

	/**
	 * The certificate comes from the CERTIFICATE_PATH upload or, when there is no upload, from the
	 * CERTIFICATE_FILE and CERTIFICATE_NAME request attributes set by a forwarding caller.
	 */
	public ActionForward addSmartCardConfig(final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		JSONObject result = new JSONObject();
		try {
			JSONObject smartCardConfig = new JSONObject();
			JSONObject certFileJson = FileUtil.getFileFromRequest(request, form, "CERTIFICATE_PATH");
			File certFile = (File) certFileJson.opt("FILE");
			String certFileName = certFileJson.optString("FILE_NAME");
			String licenseFileMD5Sum = null;
			if(certFile == null){
			    certFile = (File) request.getAttribute("CERTIFICATE_FILE");
			    certFileName = (String) request.getAttribute("CERTIFICATE_NAME");
			    licenseFileMD5Sum = CipherUtil.getMD5Sum(certFile);
			}
			InputStream licenseFileContents = new FileInputStream(certFile);
			// The MD5 sum of the file content is what identifies an identical certificate that was
			// imported earlier.
			licenseFileMD5Sum = CipherUtil.getMD5Sum(certFile);
			String config =request.getParameter("SMARTCARD_CONFIG");
			smartCardConfig =  new JSONObject(config);
			X509Certificate x509Cert = null;
			try {
				x509Cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(licenseFileContents);
			} catch (Exception e) {
				result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.alert_root_certificate_import_failed");
				// Rethrown so the outer catch logs it; because eSTATUS is already set, the outer
				// catch keeps this more specific key.
				throw e;
			}
			Date expiredOn = x509Cert.getNotAfter();
			Date currentDate = new Date();
			// Valid only while now is strictly before notAfter; at or after that instant the
			// expired key is returned and nothing is stored.
			if (currentDate.before(expiredOn)) {
				if (smartCardConfig.has("CRETIFICATE_MAPPING_ATTRIBUTE") && smartCardConfig.has("AD_MAPPING_ATTRIBUTE")) {
					Long randomAliasName = System.currentTimeMillis();
					String certificateResult = null;
					// A certificate with the same MD5 sum already in the store is reused instead of imported again
					File existingCertificateFile = SmartCardHandler.getExistingCertificateFile(licenseFileMD5Sum);
					if(existingCertificateFile == null) {
					    // A new file name is made unique by the handler before import, so a new
					    // certificate does not collide with a stored file of the same name.
					    certFileName = SmartCardHandler.getUnqiueSmartCardCerFileName(certFileName);
					    certificateResult = SmartCardHandler.addCertificateToTrustedStore(response, certFileName,
								new FileInputStream(certFile), randomAliasName);
						logger.log(Level.INFO, "Certificate To Trusted Store is result" + certificateResult);
					}
					// Import success is recognised only by the keytool-style prefix "Certificate
					// was added to keystore"; any other output is returned as eSTATUS verbatim, as
					// raw text rather than a resource key.
					if(existingCertificateFile == null
					        && !certificateResult.startsWith("Certificate was added to keystore")) {
						result.put("eSTATUS", certificateResult);
					} else {
					    // For a reused certificate, the existing file name is used to look up its
					    // stored alias; if none is found, the timestamp alias is used instead.
					    String fileName = existingCertificateFile != null ? existingCertificateFile.getName() : certFileName;
					    Long aliasName = SmartCardHandler.getAliasName(fileName);
					    aliasName = aliasName != null ? aliasName : randomAliasName;
						SmartCardHandler.addSmartCardDetails(x509Cert, smartCardConfig, fileName, aliasName);
						result.put("sSTATUS", "ads.admin.logon_settings.smartcard_settings.successfully_added_smartcard");
					}
					// Global smart-card logon is switched on after any attempt that passed the
					// mapping check, including a failed import.
					if (!SmartCardHandler.isSmartCardEnabled()) {
						SmartCardHandler.enableDisableSmarCard(Boolean.TRUE);
					}
				}
			} else {
				result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.alert_root_certificate_expired");
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
			if(!result.has("eSTATUS")) {
				result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.failed_to_add_smartcard");
			}
		}
		// The result goes either to SMART_CARD_DETAILS for an internal forwardTo caller or
		// straight to the response as JSON text, never both.
		if(request.getAttribute("forwardTo") != null) {
			request.setAttribute("SMART_CARD_DETAILS", result);
			return null;
		}
		CommonUtil.setResponseText(response, result.toString());
		return mapping.findForward(null);
	}

	/**
	 * The configuration arrives as a JSON string in the UDPATE_SMARTCARD_CONFIG parameter. The
	 * OCSP name and port are optional and become null; SMARTCARD_ID, both mapping attributes,
	 * IS_ENABLED and LINKED_DOMAINS are required, and a missing one gives update_smartcard_failed.
	 */
	public ActionForward updateSmartCardConfig(final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		JSONObject result = new JSONObject();
		try {
			JSONObject resquestDetails = JSONUtil.convertRequestToJSON(request);
			JSONObject smartCardDetails = new JSONObject(resquestDetails.getString("UDPATE_SMARTCARD_CONFIG"));
			String smartCardId = smartCardDetails.getString("SMARTCARD_ID");
			String cretMappingAttr = smartCardDetails.getString("CRETIFICATE_MAPPING_ATTRIBUTE");
			String adMappingAttr = smartCardDetails.getString("AD_MAPPING_ATTRIBUTE");
			String ocspServerName = smartCardDetails.has("OCSP_SERVER_NAME") ? smartCardDetails.getString("OCSP_SERVER_NAME") : null;
			Integer ocspServerPort = smartCardDetails.has("OCSP_SERVER_PORT") ? smartCardDetails.getInt("OCSP_SERVER_PORT") : null;
			Boolean isEnabled = smartCardDetails.getBoolean("IS_ENABLED");
			JSONObject linkedDomains = smartCardDetails.getJSONObject("LINKED_DOMAINS");
			if (SmartCardHandler.updateSmartCardDetails(smartCardId, cretMappingAttr, adMappingAttr, ocspServerName,
					ocspServerPort, isEnabled, linkedDomains)) {
				result.put("sSTATUS", "ads.admin.logon_settings.smartcard_settings.update_smartcard_success");
			} else {
				result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.update_smartcard_failed");
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
			result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.update_smartcard_failed");
		}
		if(request.getAttribute("forwardTo") != null) {
			request.setAttribute("SMART_CARD_DETAILS", result);
			return null;
		}
		CommonUtil.setResponseText(response, result.toString());
		return mapping.findForward(null);
	}

	/**
	 * SMARTCARD_ID must parse as a long, or the delete_smartcard_failed key is returned. The
	 * deleted id is echoed back so the client can drop that row.
	 */
	public ActionForward deleteSmartCardConfig(final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		JSONObject result = new JSONObject();
		try {
			JSONObject smartCardDetails = JSONUtil.convertRequestToJSON(request);
			Long smartCardId = smartCardDetails.getLong("SMARTCARD_ID");
			SmartCardHandler.deleteSmartCardDetails(smartCardId);
			result.put("sSTATUS", "ads.admin.logon_settings.smartcard_settings.delete_smartcard_success");
			result.put("SMARTCARD_ID", smartCardId);
			// Checked after the delete, so removing the last configuration turns global smart-card
			// logon off.
			if (SmartCardHandler.getSmartCardList().size() == 0) {
				SmartCardHandler.enableDisableSmarCard(Boolean.FALSE);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
			result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.delete_smartcard_failed");
		}
		if(request.getAttribute("forwardTo") != null) {
			request.setAttribute("SMART_CARD_DETAILS", result);
			return null;
		}
		CommonUtil.setResponseText(response, result.toString());
		return mapping.findForward(null);
	}


	/**
	 * Toggles a single configuration rather than the global switch. If an exception occurs, the
	 * result stays "{}" with neither status key, and this method has no forwardTo branch.
	 */
	public ActionForward enableDisableSmartCardConfig(final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		JSONObject result = new JSONObject();
		try{
			JSONObject smartCardDetails = JSONUtil.convertRequestToJSON(request);
			Long smartCardId = smartCardDetails.getLong("SMARTCARD_ID");
			Boolean isEnabled = smartCardDetails.getBoolean("IS_ENABLED");
			if(SmartCardHandler.enableDisableSmartCardConfig(smartCardId, isEnabled)) {
				result.put("sSTATUS", "ads.admin.logon_settings.smartcard_settings.enable_disable_success");
				result.put("SMARTCARD_ID", smartCardId);
				result.put("IS_ENABLED", isEnabled);
			} else {
				result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.enable_disable_failed");
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		CommonUtil.setResponseText(response, result.toString());
		return mapping.findForward(null);
	}

	/**
	 * Toggles the global switch; the handler's boolean return decides between the success and
	 * failure keys.
	 */
	public ActionForward enableDisableSmartCard(final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		JSONObject result = new JSONObject();
		try{
			JSONObject smartCardDetails = JSONUtil.convertRequestToJSON(request);
			Boolean isEnabled = smartCardDetails.getBoolean("IS_ENABLED");
			if(SmartCardHandler.enableDisableSmarCard(isEnabled)) {
				// Restart is reported only when enabling; disabling always gives false here.
				result.put("SMARTCARD_NEEDS_RESTART", isEnabled && SmartCardHandler.getIsRestartRequired());
				result.put("sSTATUS", "ads.admin.logon_settings.smartcard_settings.enable_disable_success");
				result.put("IS_ENABLED", isEnabled);
			} else {
				result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.enable_disable_failed");
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
			result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.enable_disable_failed");
		}
		if(request.getAttribute("forwardTo") != null) {
			request.setAttribute("SMART_CARD_DETAILS", result);
			return null;
		}
		CommonUtil.setResponseText(response, result.toString());
		return mapping.findForward(null);
	}
}
