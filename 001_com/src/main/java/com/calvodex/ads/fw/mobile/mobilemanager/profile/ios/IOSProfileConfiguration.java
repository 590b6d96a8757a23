package com.calvodex.ads.fw.mobile.mobilemanager.profile.ios;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mobile.mobilemanager.mdm.MDMConstants;
import com.calvodex.ads.fw.ssl.CertificateUtil;
import com.calvodex.ads.fw.util.FileUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class IOSProfileConfiguration extends DispatchAction
{

	private static Logger logger = Logger.getLogger(IOSProfileConfiguration.class.getName());

	/** This method used to show the iOS profile configuration panel.
	 * This will be the Default method(Unspecified Case) and iOS profile configuration will be viewed in this method.
	 * This method used to direct the administrators to MPM configuration panel as administrator have to configure the iOS
	 * profile management configuration in order to use this feature. If the Push Manager settings has been configured,then administrator
	 * will be redirected to 'Configure APNs' panel. */
	public ActionForward unspecified(ActionMapping map, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		I18N.getInstance().getBundle(request);

		try
		{
			// The in-built APNs flow is used only when MPM is configured and no external MDM
			// server is in use. Otherwise the external server settings page is shown.
			if(IOSProfileConfigHandler.isMPMConfigured() && !IOSProfileConfigHandler.isExternalMDMServerConfigured()) /* Check if MPM settings is configured */
			{
				return configureAPNs(map, form, request, response);
			}
			else /* If no mdm server has been configured, then we will be displaying 'configure mpm screen'.*/
			{
				JSONObject jObject = IOSProfileConfigHandler.getMDMServerConfig();
				// A null config falls through to the pmConfig forward after the try block.
				if(jObject != null)
				{
					request.setAttribute("RESPONSE", jObject.toString());
					return map.findForward("success");
				}
			}
		}
		catch(Exception ex)
		{
			// Exceptions are only logged, and the user is sent to the pmConfig page.
			logger.log(Level.WARNING, Arrays.toString(ex.getStackTrace()));
		}

		return map.findForward("pmConfig");
	}


	/** This method managed the flow of configuring APNs
	 * This method checks for the current status of APNs configuration and redirects the administraotr accordingly. */
	public ActionForward configureAPNs(ActionMapping map, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		try
		{
			File csrFile = new File(MDMConstants.MDM_CERTS_DIR, "identity.csr");
			File keyFile = new File(MDMConstants.MDM_CERTS_DIR, "identity.key");
			File cerFile = new File(MDMConstants.MDM_CERTS_DIR, "certnew.cer");
			File plistFile = new File(MDMConstants.MDM_CERTS_DIR, "VendorSignedCSR.plist");
			File pemFile = new File(MDMConstants.MDM_CERTS_DIR, "MDM_ Sample Vendor_Certificate.pem");
			boolean isHTTPSEnabled = request.isSecure();
			boolean isCertAvailable = true;
			String step = IOSProfileConfigHandler.getStepfromDB();

			if(isHTTPSEnabled)
			{
				if(CertificateUtil.getCertificateChainLength() > 1)
				{
					// A missing certnew.cer, or a step forced back to step0, restarts the CA
					// certificate export before any CSR work.
					if(!cerFile.exists() || step.equals("step0")) /* Check if certnew.cer file exists in MDM mdm directory */
					{
						String url = "https://" + request.getServerName() + ":" + String.valueOf(request.getLocalPort()); /* No I18N */

						// The chain length of the server's own certificate is checked again
						// through the live URL. A count of 1 here means the running connector
						// still serves a self-signed certificate, even if the stored certificate
						// already has a chain.
						if(CertificateUtil.getCertificateChainLength(url) > 1) /* To check if the certificate is self signed , we check the certificate chain length.In case of self signed certificate , the length will be 1 */
						{
							JSONObject cObject = IOSProfileConfigHandler.writeCACertificate();
							if(cObject.has("eSTATUS"))
							{
								request.setAttribute("eSTATUS", cObject.getString("eSTATUS"));
								return map.findForward("pmConfig");
							}
							// Moving to step1 here makes the CSR block below run in this same
							// request.
							step = "step1"; /* No I18N */
							IOSProfileConfigHandler.putSteptoDB(step);
						}
						else /* The running server does not serve the CA signed certificate yet, so a restart is needed */
						{
							logger.log(Level.INFO, "Product restart needed");
							step = "step0"; /* No I18N */
							IOSProfileConfigHandler.putSteptoDB(step);
							request.setAttribute("wSTATUS", rb.getString("ads.configuration.mdm.pushmanager_settings.server_restart"));
							request.setAttribute("selected_mdm_step", IOSProfileConfigHandler.getStepfromDB());
							return map.findForward("pmConfig");
						}
					}

					// Runs either right after the CA export above or when the CSR file is gone.
					// The step read from the DB at the start can also bring the flow here.
					if(!csrFile.exists() || step.equals("step1")) /* Generate the CSR if it does not exist or the flow is at step1 */
					{
						JSONObject jObject = CertificateUtil.getCertificateSubject();
						request.setAttribute("CERT_PROPS", jObject);

						String hostName = (String)jObject.get("CN");
						// A wildcard common name is rejected and the flow is pinned at step1. The
						// CSR is then not generated, so the admin must supply a concrete host
						// name.
						if((hostName != null) && hostName.contains("*"))
						{
							request.setAttribute("wSTATUS", rb.getString("ads.configuration.mdm.pushmanager_settings.wildcard.tool_tip"));
							IOSProfileConfigHandler.putSteptoDB("step1"); /* No I18N */

							request.setAttribute("selected_mdm_step", IOSProfileConfigHandler.getStepfromDB());
							return map.findForward("pmConfig");
						}
						csr(map, form, request, response);
					}
				}
			}

			// Without HTTPS the flow always drops to step0, whatever was stored. The admin gets
			// either a restart hint or a no-SSL error, depending on the server.xml check.
			if(!isHTTPSEnabled)
			{
				step = "step0"; /* No I18N */
				IOSProfileConfigHandler.putSteptoDB(step);
				if(IOSProfileConfigHandler.verifyServerXML())
				{
					request.setAttribute("wSTATUS", rb.getString("ads.configuration.mdm.pushmanager_settings.restart_server"));
				}
				else
				{
					request.setAttribute("eSTATUS", URLEncoder.encode(rb.getString("ads.configuration.mdm.pushmanager_settings.no_ssl"), "UTF-8"));
				}
			}
			else /* If using self signed certificate */
			{
				// A chain length of 1 or less means a self-signed certificate. The progress
				// restore below is then skipped through isCertAvailable.
				if(CertificateUtil.getCertificateChainLength() <= 1)
				{
					isCertAvailable = false;
					step = "step0"; /* No I18N */
					IOSProfileConfigHandler.putSteptoDB(step);
					request.setAttribute("selected_mdm_step", IOSProfileConfigHandler.getStepfromDB());
					request.setAttribute("eSTATUS", rb.getString("ads.configuration.mdm.pushmanager_settings.self_signed_cert_error"));
				}
			}


			/* Based on the files existence, we will restore the progress of APNs configuration */
			if(isHTTPSEnabled && isCertAvailable)
			{
				if(cerFile.exists()) /* Check if CER file exists */
				{
					// The step is rebuilt from the files on disk and the DB, not only from the
					// stored value. Rules applied in order: missing csr, key or unique id gives
					// step1; everything present gives step2; a stored step3 retries auto signing;
					// a plist or a stored step4 gives step4; a pem with a stored step5 gives
					// step5.
					boolean isDbConsistent = false;

					isDbConsistent = IOSProfileConfigHandler.checkDBForUniqueID(); /* Check if DB holds the unique id */
					String newStep = new String();

					// The step is read again because the HTTPS block above may have moved it
					// through the CA export or csr().
					step = IOSProfileConfigHandler.getStepfromDB();

					if(cerFile.exists() && (!csrFile.exists() || !keyFile.exists() || !isDbConsistent))
					{
						newStep = "step1"; /* No I18N */
						JSONObject jObject = CertificateUtil.getCertificateSubject();
						request.setAttribute("CERT_PROPS", jObject);
					}
					else if(cerFile.exists() && csrFile.exists() && keyFile.exists() && isDbConsistent)
					{
						newStep = "step2"; /* No I18N */
					}
					// A stored step3 means the last auto-sign attempt failed, so it is retried
					// here. The handler then decides the resulting step.
					if(step.equals("step3"))
					{
						autoSignCSR(map, form, request, response);
						newStep = IOSProfileConfigHandler.getStepfromDB();
					}
					else if(plistFile.exists() || step.equals("step4"))
					{
						newStep = "step4"; /* No I18N */
						if(IOSProfileConfigHandler.isAPNsRenewal()) /*To display new APNs details */
						{
							JSONObject jObject = IOSProfileConfigHandler.getAPNSInfo();
							request.setAttribute("APNS_PROPS", jObject);
						}
					}

					// step5 is kept only when both the pem file exists and the DB already says
					// step5. A pem file alone does not advance the flow.
					if(pemFile.exists() && step.equals("step5"))
					{
						newStep = "step5"; /* No I18N */
						JSONObject apnInfo = IOSProfileConfigHandler.getAPNSInfo();
						// If the APNs info row is empty, it is rebuilt from the uploaded pem. The
						// Apple e-mail is unknown in that case, so "-" is stored.
						if(apnInfo.length() == 0)
						{
							Hashtable table = IOSProfileConfigHandler.readAPNsCertInfo(CertificateUtil.readX509Certificate(pemFile));
							table.put("AppleEmail", "-"); /* No I18N */
							IOSProfileConfigHandler.addAPNsInfo(table);
						}
						apnInfo = IOSProfileConfigHandler.getAPNSInfo();
						request.setAttribute("APNS_PROPS", apnInfo);
					}

					// If the files show a later step but the DB was still at step0, the CSR is
					// generated again. That case follows the CA export after a restart.
					if(isHTTPSEnabled && (newStep.equals("step2") || newStep.equals("step4") || newStep.equals("step5")) && step.equals("step0"))
					{
						JSONObject jObject = CertificateUtil.getCertificateSubject();
						request.setAttribute("CERT_PROPS", jObject);
						csr(map, form, request, response);
						newStep = IOSProfileConfigHandler.getStepfromDB();
					}

					// Whatever step the restore settled on is written back to the DB, so the next
					// request starts from it.
					IOSProfileConfigHandler.putSteptoDB(newStep);
					request.setAttribute("selected_mdm_step", newStep);
				}
				else
				{
					// If there is no CER file, none of the later artifacts count and the flow goes
					// back to the first step.
					IOSProfileConfigHandler.putSteptoDB("step0"); /* No I18N */
					request.setAttribute("selected_mdm_step", IOSProfileConfigHandler.getStepfromDB());
				}
			}
			request.setAttribute("EDITION", "NT");
		}
		catch(Exception ex)
		{
			logger.log(Level.WARNING, Arrays.toString(ex.getStackTrace()));
		}
		return map.findForward("pmConfig");
	}


	/** This method used to register the organization
	 * This method registers or updates the organization details with the external MDM server. */
	public ActionForward registerOrganization(ActionMapping map, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);

		JSONObject jObject = null;
		try
		{
			JSONObject details = new JSONObject();
			details.put("SERVER_PROTOCOL", request.getParameter("SERVER_PROTOCOL"));
			details.put("SERVER_NAME", request.getParameter("SERVER_NAME"));
			details.put("SERVER_PORT", request.getParameter("SERVER_PORT"));
			details.put("ADMIN_NAME", request.getParameter("ADMIN_NAME"));
			details.put("MAIL_DOMAIN", request.getParameter("MAIL_DOMAIN"));

			String token = IOSProfileConfigHandler.getOrganizationToken();
			JSONObject info = null;
			// When an organization token already exists, the registration is sent as an update. A
			// null or empty token means a first registration.
			if((token != null) && (!token.equals("")))
			{
				details.put("ORGANIZATION_TOKEN", token);
				info = IOSProfileConfigHandler.updateOrganization(details);
			}
			else
			{
				info = IOSProfileConfigHandler.registerOrganization(details);
			}

			String eMessage = null;
			String eStatus = null;
			// Assumes the handler returns a non-null object. Error and success values are
			// resource-bundle keys, not display text.
			if(info.has("error")) /* Check if an error occurred at the time of registering the server */
			{
				eStatus = "eSTATUS"; /* No I18N */
				eMessage = rb.getString((String)info.get("error"));
			}
			else if(info.has("success")) /* Success message will be returned,if the server registration is completed.**/
			{
				// The configuration type switches to external only on a successful registration.
				IOSProfileConfigHandler.setConfigurationType(MDMConstants.MPM_CONFIGURATION_TYPE.EXTERNAL_MPM);
				eStatus = "sSTATUS"; /* No I18N */
				eMessage = rb.getString((String)info.get("success"));
			}

			JSONObject defaultObject = IOSProfileConfigHandler.getMDMServerConfig();
			if(defaultObject != null)
			{
				jObject = defaultObject;
			}
			else
			{
				jObject = new JSONObject();
			}

			// The status is merged into the current server config so the page shows both the
			// settings and the outcome.
			if((eMessage != null) && (eStatus != null))
			{
				jObject.put(eStatus, eMessage);
			}
			if(jObject != null)
			{
				request.setAttribute("RESPONSE", jObject);
			}

			request.setAttribute("EDITION", "T");
		}
		catch(Exception ex)
		{
			// On failure, RESPONSE carries only the generic error.
			request.setAttribute("RESPONSE", new JSONObject().put("eSTATUS", rb.getString("ads.configuration.mdm.pushmanager_settings.unexpected.error")));
			logger.log(Level.WARNING, Arrays.toString(ex.getStackTrace()));
		}
		return map.findForward("success");
	}


	/** This method used to generate CSR
	 * This method used to generate CSR for configuring APNs.
	 * The CSR details are taken from the CERT_PROPS request attribute, or from the request parameters when it is absent.
	 * After the successful generation of CSR, the server settings are stored and the CSR is sent for auto signing. */
	public ActionForward csr(ActionMapping map, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		try
		{
			logger.log(Level.INFO, "Creating CSR for APNs certificate");

			// The step is set to step1 before generation, so a failure leaves the flow at step1.
			String step = "step1"; /* No I18N */
			IOSProfileConfigHandler.putSteptoDB(step);
			request.setAttribute("selected_mdm_step", IOSProfileConfigHandler.getStepfromDB());

			JSONObject jObject = (JSONObject)request.getAttribute("CERT_PROPS");
			// If CERT_PROPS was set by the caller, the certificate subject is reused. Otherwise
			// the subject fields come from the submitted form.
			if(jObject == null)
			{
				jObject = new JSONObject();
				jObject.put("CN", request.getParameter("COMMON_NAME"));
				jObject.put("OU", request.getParameter("OU"));
				jObject.put("O", request.getParameter("ORGANIZATION"));
				jObject.put("L", request.getParameter("CITY"));
				jObject.put("ST", request.getParameter("STATE"));
				jObject.put("C", request.getParameter("COUNTRY_CODE"));
			}

			JSONObject jStatus = IOSProfileConfigHandler.createCSR(jObject);
			Iterator keys = jStatus.keys();
			while(keys.hasNext())
			{
				String key = (String)keys.next();
				// An "error" key stops the loop. Any other key counts as success and moves the
				// flow to step2.
				if(key.equals("error"))
				{
					request.setAttribute("eSTATUS", rb.getString(jStatus.getString(key)));
					break;
				}
				else
				{
					step = "step2"; /* No I18N */
					IOSProfileConfigHandler.putSteptoDB(step);
					request.setAttribute("selected_mdm_step", IOSProfileConfigHandler.getStepfromDB());
					request.setAttribute("sSTATUS", rb.getString(jStatus.getString(key)));
				}

				// Server settings are saved with the CSR common name, the local port and the
				// lowercased HTTPS label. Auto signing starts only if that save succeeds.
				boolean addServerSettingsStatus = IOSProfileConfigHandler.addServerSettings(jObject.getString("CN"), Integer.toString(request.getLocalPort()), rb.getString("adssp.admin.general.connection.https").toLowerCase());

				if(!addServerSettingsStatus)
				{
					request.setAttribute("eSTATUS", rb.getString("ads.configuration.mdm.pushmanager_settings.csr_generation.error"));
				}
				else
				{
					autoSignCSR(map, form, request, response);
				}
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.WARNING, Arrays.toString(ex.getStackTrace()));
			request.setAttribute("eSTATUS", rb.getString("ads.configuration.mdm.pushmanager_settings.csr_generation.error"));
		}
		return map.findForward("pmConfig");
	}


	/** This method used to send the CSR to the MDM server for auto signing */
	public ActionForward autoSignCSR(ActionMapping map, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		try
		{
			logger.log(Level.INFO, "Auto Signing of CSR by MDM server");

			// The PEM CSR is converted to DER first. If no DER file results, nothing is sent and
			// the step stays unchanged.
			IOSProfileConfigHandler.convertToDer(MDMConstants.MDM_CERTS_DIR + "identity.csr", MDMConstants.MDM_CERTS_DIR + "customer.der"); /* To export CSR as a DER file */
			File derFile = new File(MDMConstants.MDM_CERTS_DIR, "customer.der"); /* Create a reference of customer.der file */
			if(derFile.exists()) /* Send the contents of customer.der file to the MDM server */
			{
				byte[] data = IOSProfileConfigHandler.readFile(MDMConstants.MDM_CERTS_DIR + "customer.der"); /* Extract the der file as a byte array */
				StringBuffer csr_bytes = new StringBuffer();
				for(int i = 0; i < data.length; i++)
				{
					// Each DER byte is rendered as its signed decimal value (-128 to 127),
					// encrypted on its own, and joined with commas with no trailing comma. A
					// 3-byte file yields three encrypted tokens and two commas.
					csr_bytes.append(AuthUtil.encryptString((Byte.toString(data[i]))));
					if(i != (data.length - 1))
					{
						csr_bytes.append(",");
					}
				}

				// The same bytes are also sent a second way: Base64-encoded as one string, then
				// encrypted, so CSR_CONTENT and CSR_BYTES carry the same payload in two forms.
				String encodeString = AuthUtil.encryptString(Base64.encodeBase64String(data));
				// This one-argument encode uses the platform default charset, unlike the explicit
				// UTF-8 used for the no_ssl message.
				String csr = URLEncoder.encode(encodeString);  /* URL-encode characters such as = and + */

				JSONObject jObj = new JSONObject().put("CSR_BYTES", csr_bytes).put("CSR_CONTENT", csr);
				JSONObject jStatus = IOSProfileConfigHandler.autoSignCSR(jObj);

				Iterator keys = jStatus.keys();
				while(keys.hasNext())
				{
					String key = (String)keys.next();

					// A failed signing leaves the flow at step3, which configureAPNs retries on
					// its next load. Success moves the flow to step4.
					if(key.equals("error"))
					{
						String step = "step3"; /* No I18N */
						IOSProfileConfigHandler.putSteptoDB(step);
						request.setAttribute("eSTATUS", rb.getString(jStatus.getString(key)));
						break;
					}
					else
					{
						String step = "step4"; /* No I18N */
						IOSProfileConfigHandler.putSteptoDB(step);
						if(IOSProfileConfigHandler.isAPNsRenewal()) /* To get the new APNs details */
						{
							JSONObject jAPNSobj = IOSProfileConfigHandler.getAPNSInfo();
							request.setAttribute("APNS_PROPS", jAPNSobj);
						}
						request.setAttribute("sSTATUS", rb.getString(jStatus.getString(key)));
					}
				}
				request.setAttribute("selected_mdm_step", IOSProfileConfigHandler.getStepfromDB());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			IOSProfileConfigHandler.putSteptoDB("step3"); /* No I18N */
			request.setAttribute("eSTATUS", rb.getString("ads.configuration.mdm.pushmanager_settings.unexpected.error"));
			request.setAttribute("selected_mdm_step", IOSProfileConfigHandler.getStepfromDB());
		}
		return map.findForward("pmConfig");
	}



	/** This method used to send email to MDM Vendor,asking them to get the certificate */
	public ActionForward sendMail(ActionMapping map, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);

		JSONObject jObject = new JSONObject();
		try
		{
			String toMailId = IOSProfileConfigHandler.getToMailID();
			String fromMailId = request.getParameter("fromID");
			// The fromID parameter is a comma list. Its first entry is the sender, and the whole
			// list, including the sender, is copied. A missing parameter throws here, and the
			// exception message is shown to the user.
			String[] ccMailArray = fromMailId.split(",");
			logger.log(Level.INFO, "Mail will be sent to " + toMailId);

			jObject.put("TO_ADDRESSES", toMailId);
			jObject.put("CC_ADDRESS", ccMailArray);
			jObject.put("SUBJECT", "Encode the CSR for MDM");
			jObject.put("MESSAGE", "Kindly encode the attached CSR and send us the plist file.");
			jObject.put("ATTACHMENT_TYPE", "FILE");
			jObject.put("DIRECTORY_PATH", MDMConstants.MDM_CERTS_DIR);
			jObject.put("FILE_NAME", "identity.csr");
			jObject.put("FROM_MAIL_ID", ccMailArray[0]);

			MailAction.sendMail(jObject, rb);
			request.setAttribute("sSTATUS", rb.getString("ads.configuration.server_settings.mail_settings.sent_success"));
			// The flow moves to step4 once the mail is sent, because the vendor-signed plist is
			// expected next.
			IOSProfileConfigHandler.putSteptoDB("step4");
			request.setAttribute("selected_mdm_step", IOSProfileConfigHandler.getStepfromDB());
			if(IOSProfileConfigHandler.isAPNsRenewal()) /* To get new APNs details */
			{
				JSONObject apnObj = IOSProfileConfigHandler.getAPNSInfo();
				request.setAttribute("APNS_PROPS", apnObj);
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.WARNING, Arrays.toString(ex.getStackTrace()));
			request.setAttribute("eSTATUS", ex.getMessage());
			request.setAttribute("selected_mdm_step", IOSProfileConfigHandler.getStepfromDB());
		}
		return map.findForward("pmConfig");
	}


	/** This method used to upload APNs file
	 * This method imports the uploaded APNs push certificate (.pem file) into the mobile device management server. */
	public ActionForward upload(ActionMapping map, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		File cerFile = new File(MDMConstants.MDM_CERTS_DIR, "certnew.cer");
		String step = IOSProfileConfigHandler.getStepfromDB();
		// Upload needs the CA certificate from the first step. Without it the no_https message is
		// shown.
		if (cerFile.exists())
		{
			// Upload is allowed only when the CA file exists
			try
			{
				logger.log(Level.INFO, "APNs Push Certificate (.pem file) is uploading");

				boolean isAPNsRenew = IOSProfileConfigHandler.isAPNsRenewal();
				boolean status = IOSProfileConfigHandler.uploadFile("MDM_ Sample Vendor_Certificate.pem", request, "pemFile"); /* NO I18N */

				if(!status) /* Failure case in File upload process */
				{
					request.setAttribute("eSTATUS", rb.getString("ads.configuration.mdm.pushmanager_settings.file_upload.error_message"));
					request.setAttribute("selected_mdm_step", step);
					if(isAPNsRenew) /* In case:APNs renewal failure, the APNs details should be viewed */
					{
						JSONObject renewObj = IOSProfileConfigHandler.getAPNSInfo();
						request.setAttribute("APNS_PROPS", renewObj);
					}
					return map.findForward("pmConfig");
				}

				// On a first setup, the uploaded certificate must match the existing private key,
				// and a mismatch deletes the pem file. On a renewal this check is skipped.
				if(!isAPNsRenew)
				{
					if(!IOSProfileConfigHandler.verifyCertificatePrivatekeyMatch(MDMConstants.MDM_CERTS_DIR + "identity.key", MDMConstants.MDM_CERTS_DIR + "MDM_ Sample Vendor_Certificate.pem")) /* Verifies Certificate Private key Match */
					{
						FileUtil.deleteFile(MDMConstants.MDM_CERTS_DIR + "MDM_ Sample Vendor_Certificate.pem");
						request.setAttribute("eSTATUS", rb.getString("ads.configuration.mdm.pushmanager_settings.file_upload.no_certificate_match_private_key"));
						request.setAttribute("selected_mdm_step", step);
						return map.findForward("pmConfig");
					}
				}

				String appleEmail = request.getParameter("APPLE_EMAIL");
				String identity = MDMConstants.MDM_CERTS_DIR + "identity.key";
				String certificate = MDMConstants.MDM_CERTS_DIR + "MDM_ Sample Vendor_Certificate.pem";

				JSONObject jStatus = IOSProfileConfigHandler.createApns(appleEmail, identity, certificate);
				Iterator keys = jStatus.keys();
				for(;keys.hasNext(); )
				{
					String key = (String)keys.next();
					if(key.equals("error"))
					{
						// The pem file is removed when creating the APNs entry fails, so a later
						// configureAPNs does not treat it as uploaded.
						FileUtil.deleteFile(MDMConstants.MDM_CERTS_DIR + "MDM_ Sample Vendor_Certificate.pem");
						request.setAttribute("eSTATUS", rb.getString(jStatus.getString(key)));
						request.setAttribute("selected_mdm_step", step);
						if(isAPNsRenew)
						{
							JSONObject renewObj = IOSProfileConfigHandler.getAPNSInfo();
							request.setAttribute("APNS_PROPS", renewObj);
						}
						break;
					}
					else
					{
						request.setAttribute("sSTATUS", rb.getString(jStatus.getString(key)));
						step = "step5";
						IOSProfileConfigHandler.putSteptoDB(step);

						if(isAPNsRenew)
						{
							IOSProfileConfigHandler.setAPNsRenewal(false);
						}
						else
						{
							// A successful in-built setup replaces any external MDM configuration.
							if(IOSProfileConfigHandler.isExternalMDMServerConfigured())		// If external MDM already configured
							{
								IOSProfileConfigHandler.resetExternalMDMData();
							}
							IOSProfileConfigHandler.setConfigurationType(MDMConstants.MPM_CONFIGURATION_TYPE.IN_BUILT_MPM);
						}

						request.setAttribute("selected_mdm_step", IOSProfileConfigHandler.getStepfromDB()); // No I18N
						JSONObject jObject = IOSProfileConfigHandler.getAPNSInfo();
						request.setAttribute("APNS_PROPS", jObject);
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				request.setAttribute("eSTATUS", rb.getString("ads.configuration.mdm.pushmanager_settings.file_upload.error_message"));
				request.setAttribute("selected_mdm_step", step);
			}
		}
		else
		{
			request.setAttribute("eSTATUS", rb.getString("ads.configuration.mdm.pushmanager_settings.no_https"));
			request.setAttribute("selected_mdm_step", step);
		}
		return map.findForward("pmConfig");
	}


	/** This method used to renew APNs
	 * This method initiate the renewal process by backing up the existing .p12, .pem and plist files and then auto signing the CSR again. */
	public ActionForward renewAPNs(ActionMapping map, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			logger.log(Level.INFO, "Renew process initiated");
			IOSProfileConfigHandler.setAPNsRenewal(true);
			// A millisecond timestamp gives each renewal its own backup directory.
			Long currentTime=System.currentTimeMillis();
			File moveToDir=new File(MDMConstants.MDM_CERTS_DIR+currentTime+"_renew"); /* New Directory was created to store the old files */
			if(!moveToDir.isDirectory())
			{
				moveToDir.mkdirs(); /* Create new directory only if not exists */
			}

			/* Backup the existing APNs files */
			FileUtil.moveFile(MDMConstants.MDM_CERTS_DIR + "PushCert.p12",moveToDir + File.separator + "PushCert.p12");
			FileUtil.moveFile(MDMConstants.MDM_CERTS_DIR + "MDM_ Sample Vendor_Certificate.pem",moveToDir + File.separator + "MDM_ Sample Vendor_Certificate.pem");
			File plistFile = new File(MDMConstants.MDM_CERTS_DIR,"VendorSignedCSR.plist");

			if(plistFile.exists())
			{
				FileUtil.moveFile(MDMConstants.MDM_CERTS_DIR + "VendorSignedCSR.plist",moveToDir + File.separator + "VendorSignedCSR.plist"); /* Backup old Plist file */
			}

			// The CSR and key are kept, so the flow resumes at signing. autoSignCSR below then
			// sets step3 or step4.
			IOSProfileConfigHandler.putSteptoDB("step2"); /* Skip step0 and step1 as they were existing */
			request.setAttribute("selected_mdm_step", IOSProfileConfigHandler.getStepfromDB()); // No I18N
		}
		catch(Exception ex)
		{
			logger.log(Level.WARNING, Arrays.toString(ex.getStackTrace()));
		}
		// Signing runs even if the backup above threw.
		return autoSignCSR(map, form, request, response);
	}


	/** This method used to change the configure step
	 * From any step to any step in APNs configuration,the administrator will be able to change the configuration step.
	 * This will be able to change from one step to any other required step. */
	public ActionForward changeToStep(ActionMapping map, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String step = request.getParameter("step");
		try
		{
			logger.log(Level.INFO, "Requested change to step " + step);
			if("step1".equals(step))
			{
				// Going back to step1 discards the CSR, key and plist, so a new CSR is generated
				// from the current certificate subject.
				FileUtil.deleteFile(MDMConstants.MDM_CERTS_DIR + "identity.csr");
				FileUtil.deleteFile(MDMConstants.MDM_CERTS_DIR + "identity.key");
				FileUtil.deleteFile(MDMConstants.MDM_CERTS_DIR + "VendorSignedCSR.plist");
				JSONObject jObject = CertificateUtil.getCertificateSubject();
				request.setAttribute("CERT_PROPS", jObject);
			}
			else if("step2".equals(step))
			{
				FileUtil.deleteFile(MDMConstants.MDM_CERTS_DIR + "customer.der");
				FileUtil.deleteFile(MDMConstants.MDM_CERTS_DIR + "VendorSignedCSR.plist");
			}
		}
		catch (Exception e) {e.printStackTrace();}
		finally
		{
			// The requested step is stored even if file deletion failed. Any step value, including
			// null or an unknown one, is written as given.
			IOSProfileConfigHandler.putSteptoDB(step);
			request.setAttribute("selected_mdm_step", IOSProfileConfigHandler.getStepfromDB()); // No I18N
		}
		return map.findForward("pmConfig");
	}

	/** This method used to reset the APNs configuration details
	 * Whenever the administrator want to clear all the details related to APNs,this method will be used to clear all the APNs configuration details.
	 * Resetting the APNs configuration also includes moving all the files related to APNs configuration to a backup directory. */
	public ActionForward resetProgress(ActionMapping map, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			logger.log(Level.INFO, "Requested reset APNs config");
			String step = "step0";
			Long currentTime=System.currentTimeMillis();
			// Each reset gets its own backup directory named by millisecond time, so earlier
			// backups are never overwritten.
			File moveToDir=new File(MDMConstants.MDM_CERTS_DIR+currentTime+"_reset");  /* To backup the old files */ /* NO I18N */
			if(!moveToDir.isDirectory()) /* Create new directory only if not exists */
			{
				moveToDir.mkdirs();
			}
			FileUtil.moveFile(MDMConstants.MDM_CERTS_DIR + "certnew.cer",moveToDir + File.separator + "certnew.cer"); /* No I18N */
			FileUtil.moveFile(MDMConstants.MDM_CERTS_DIR + "identity.csr",moveToDir + File.separator + "identity.csr");
			FileUtil.moveFile(MDMConstants.MDM_CERTS_DIR + "identity.key",moveToDir + File.separator + "identity.key");
			FileUtil.moveFile(MDMConstants.MDM_CERTS_DIR + "VendorSignedCSR.plist",moveToDir + File.separator + "VendorSignedCSR.plist");
			FileUtil.moveFile(MDMConstants.MDM_CERTS_DIR + "customer.der",moveToDir + File.separator + "customer.der");
			FileUtil.moveFile(MDMConstants.MDM_CERTS_DIR + "MDM_ Sample Vendor_Certificate.pem",moveToDir + File.separator + "MDM_ Sample Vendor_Certificate.pem");
			FileUtil.moveFile(MDMConstants.MDM_CERTS_DIR + "PushCert.p12",moveToDir + File.separator + "PushCert.p12");
			FileUtil.moveFile(MDMConstants.MDM_CERTS_DIR + "Enroll.mobileconfig",moveToDir + File.separator + "Enroll.mobileconfig");
			FileUtil.moveFile(MDMConstants.MDM_CERTS_DIR + "EnrollUser.mobileconfig",moveToDir + File.separator + "EnrollUser.mobileconfig");
			// The step is reset before the configuration is cleared. configureAPNs then rebuilds
			// the page state from the now-empty directory.
			IOSProfileConfigHandler.putSteptoDB(step); /* Reset the state to step0 */
			IOSProfileConfigHandler.resetApnsConfiguration();
			configureAPNs(map, form, request, response);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return map.findForward("pmConfig");
	}
}
