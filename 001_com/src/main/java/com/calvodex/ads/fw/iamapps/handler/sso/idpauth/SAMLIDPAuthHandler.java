/*
 * Stores and reads SAML identity-provider settings for a service provider and runs its SAML
 * message exchanges. saveSAMLIDPSettings writes one ADSIAMIDPAuthConfig row per provider plus
 * name/value rows in ADSIAMIDPAuthConfigParams, and the getters join those rows back into
 * JSONObjects. Each config is selected by its AUTH_MODE_BIT mask, where LOGIN_AUTH, MFA_AUTH and
 * TFA_AUTH are 1, 2 and 4. getIDPLoginUrl and getIDPLogoutDetails build outgoing redirects, while
 * validateSAMLResponse, isValidSAMLLogoutResponse and isValidSAMLLogoutRequest check incoming
 * messages against the stored certificate and issuer. Pending request ids live in
 * ADSIAMIDPSAMLReqEntries and ADSIAMIDPSAMLLogoutReqEntries, and request and session attributes
 * such as URL_CONFIG_ID, AUTH_FLOW and SAML_SUBJECT carry values between calls.
 */
package com.calvodex.ads.fw.iamapps.handler.sso.idpauth;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.iamapps.handler.sso.SSOSAMLHandler;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.binding.decoding.BaseSAML2MessageDecoder;
import org.opensaml.saml2.binding.decoding.HTTPPostDecoder;
import org.opensaml.saml2.binding.decoding.HTTPRedirectDeflateDecoder;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.validator.AssertionSchemaValidator;
import org.opensaml.saml2.core.validator.ConditionsSpecValidator;
import org.opensaml.saml2.core.validator.LogoutRequestSchemaValidator;
import org.opensaml.saml2.core.validator.LogoutResponseSchemaValidator;
import org.opensaml.saml2.core.validator.ResponseSchemaValidator;
import org.opensaml.saml2.core.validator.StatusSchemaValidator;
import org.opensaml.saml2.core.validator.SubjectSchemaValidator;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.ws.message.MessageContext;
import org.opensaml.ws.transport.http.HttpServletRequestAdapter;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.SignableXMLObject;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.validation.ValidationException;

/**
 * Apart from SAMLIDPLogoutThread and startThread, every member is static. Those two need an
 * instance because the thread class is an inner class.
 */
public class SAMLIDPAuthHandler
{
	/**
	 * Compared with the value of the top-level StatusCode in validateSAMLResponse and
	 * isValidSAMLLogoutResponse. Any other value fails those checks.
	 */
	public static final String SAML2_STATUSCODE_SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";

	/**
	 * Validation failures are logged here at INFO, while most read errors are only printed to
	 * standard error.
	 */
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	/**
	 * Inserts or updates one provider configuration from samlConfigDetails, and either returns
	 * true or throws. AUTH_MODE_NAME, URL_CONFIG_ID and PUBLIC_KEY are required, because getString
	 * throws when they are absent. Every exception is rethrown as a plain Exception that carries
	 * only the original message. Message keys such as ads.saml.sso.certificate.invalid_certificate
	 * therefore reach the caller, but the cause and its stack do not.
	 */
	public static boolean saveSAMLIDPSettings(JSONObject samlConfigDetails) throws Exception
	{
		DataObject dataObject = null;
		Row row = null;
		Criteria c = null;
		boolean isUpdate = false;
		long authConfigId = 0l;

		try {
			// With UPDATE_AUTH_CONFIG_ID, the modes being saved are first cleared from that older
			// config. For example, saving LOGIN_AUTH (1) when the old config holds 5 leaves it
			// with 4. A fresh URL_CONFIG_ID then replaces any the caller supplied.
			if (samlConfigDetails.has("UPDATE_AUTH_CONFIG_ID")) {
				// REMOVING THE REDUNDANT AUTHMODE_BIT FROM OLDER AUTHCONFIG_ID
				updateAuthConfigId(samlConfigDetails.getLong("UPDATE_AUTH_CONFIG_ID"), getAuthModeBitVsName(samlConfigDetails.getString("AUTH_MODE_NAME")));
				// GENERATING A NEW URL CONFIG ID
				samlConfigDetails.put("URL_CONFIG_ID", ProductUniqueSeqGenerator.generateUniqueIdentifier());
			}

			// The certificate is checked before anything is written, so a bad PUBLIC_KEY leaves
			// the tables untouched. isValidCertificate throws instead of returning false, and its
			// message, for example Invalid Ceritificate, is what this method rethrows.
			if (!isValidCertificate(samlConfigDetails.getString("PUBLIC_KEY"))) {
				throw new Exception("ads.saml.sso.certificate.invalid_certificate");
			}

			dataObject = CommonUtil.getPersistence().constructDataObject();
			row = new Row("ADSIAMIDPAuthConfig");

			// AUTH_CONFIG_ID marks an update: the stored config row is loaded and edited in place
			// instead of the fresh Row built above.
			if (samlConfigDetails.has("AUTH_CONFIG_ID")) {
				isUpdate = true;
				authConfigId = samlConfigDetails.getLong("AUTH_CONFIG_ID");
				c = new Criteria(Column.getColumn("ADSIAMIDPAuthConfig", "AUTH_CONFIG_ID"), authConfigId, 0);
				dataObject = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfig", c);
				if (!dataObject.isEmpty()) {
					row = dataObject.getFirstRow("ADSIAMIDPAuthConfig");
				}
			}

			row.set("URL_CONFIG_ID", samlConfigDetails.getString("URL_CONFIG_ID"));
			// When IDP_AUTHENTICATOR_ID is missing, authenticator 1 is used.
			row.set("IDP_AUTHENTICATOR_ID", samlConfigDetails.optLong("IDP_AUTHENTICATOR_ID", 1L));

			// New configs start enabled. AUTH_CONFIG_ID is read from the row after the add,
			// because the caller did not supply it and the parameter rows below need it as their
			// key.
			if (!isUpdate) {
				row.set("AUTH_MODE_BIT", getAuthModeBitVsName(samlConfigDetails.getString("AUTH_MODE_NAME")));
				row.set("IS_ENABLED", true);
				dataObject.addRow(row);
				CommonUtil.getPersistence().add(dataObject);
				authConfigId = (Long) row.get("AUTH_CONFIG_ID");
			}
			else {
				long currAuthModeBit = (Long) row.get("AUTH_MODE_BIT");
				// On update the stored mask is replaced, not merged: saving MFA_AUTH over a config
				// that holds 5 leaves 2.
				row.set("AUTH_MODE_BIT", getAuthModeBitVsName(samlConfigDetails.getString("AUTH_MODE_NAME")));
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);

				// All parameter rows of the config are deleted first. The loop below then re-adds
				// only the keys present in the input, so a parameter left out of an update
				// disappears.
				c = new Criteria(Column.getColumn("ADSIAMIDPAuthConfigParams", "AUTH_CONFIG_ID"), authConfigId, 0, false);
				CommonUtil.getPersistence().delete(c);
			}

			dataObject = CommonUtil.getPersistence().constructDataObject();

			// Only these names are stored as parameters, and any other key in samlConfigDetails is
			// ignored. getSAMLConfigDetails and getSAMLConfigurations return them under the same
			// names.
			String[] samlConfigParams = { "ISSUER_URL", "LOGIN_URL", "PUBLIC_KEY", "LOGOUT_URL", "IDP_PROVIDER_NAME", "IDP_PROVIDER_LOGO_NAME",
					"IDP_PROVIDER_LOGO_PATH", "SAML_MFA_CLASS_LOCATION", "SAML_MFA_METHOD_CALL", "IS_RELAY_STATE_MAND", "SAML_LOGOUT_REQ_SIGNED", "SAML_LOGOUT_RES_SIGNED",
					"SAML_LOGOUT_CLASS_LOCATION", "SAML_LOGOUT_METHOD_CALL" };

			for (int i = 0; i < samlConfigParams.length; i++) {
				if (samlConfigDetails.has(samlConfigParams[i])) {
					row = new Row("ADSIAMIDPAuthConfigParams");
					row.set("AUTH_CONFIG_ID", authConfigId);
					row.set("PARAM_NAME", samlConfigParams[i]);
					row.set("PARAM_VALUE", samlConfigDetails.getString(samlConfigParams[i]));
					dataObject.addRow(row);
				}
			}

			CommonUtil.getPersistence().add(dataObject);
		}
		catch (Exception e) {
			throw new Exception(e.getMessage());
		}

		return true;
	}

	/**
	 * Returns the named column of the ADSIAMIDPAuthType row whose AUTH_TYPE_ID is 1. It returns
	 * null when that row is absent or when reading or casting fails. Callers pass AUTH_LOGIN_URL
	 * and place the result between the host part and URL_CONFIG_ID when they build ACS and issuer
	 * URLs.
	 */
	public static String getAuthParamValue(String paramName)
	{
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSIAMIDPAuthType", "AUTH_TYPE_ID"), 1, 0);
			DataObject dO = CommonUtil.getPersistence().get("ADSIAMIDPAuthType", crit);

			if (dO.isEmpty()) {
				return null;
			}

			Row row = dO.getRow("ADSIAMIDPAuthType");
			return (String) row.get(paramName);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Clears the bits of redAuthModeBit from the config's AUTH_MODE_BIT and saves the row; errors
	 * are printed, not thrown. Example: a stored 7 with redAuthModeBit 5 becomes 7 & ~5 = 2. Bits
	 * that are already clear stay clear, so repeating the call changes nothing.
	 */
	public static void updateAuthConfigId(long authConfigId, long redAuthModeBit)
	{
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSIAMIDPAuthConfig", "AUTH_CONFIG_ID"), authConfigId, 0);
			DataObject dO = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfig", crit);
			long currAuthModeBit = 0l;

			if (!dO.isEmpty()) {
				Iterator it = dO.getRows("ADSIAMIDPAuthConfig");

				while (it.hasNext()) {
					Row row = (Row) it.next();
					currAuthModeBit = (Long) row.get("AUTH_MODE_BIT");
					row.set("AUTH_MODE_BIT", (currAuthModeBit & ~redAuthModeBit));

					dO.updateRow(row);
					CommonUtil.getPersistence().update(dO);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shortcut for getSAMLConfigurations with LOGIN_AUTH. That method builds its result before its
	 * own try, so the object returned here is never null, though it may be empty.
	 */
	public static JSONObject getSAMLLoginConfigurations()
	{
		JSONObject samlLoginConfig = null;

		try {
			samlLoginConfig = getSAMLConfigurations("LOGIN_AUTH");
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return samlLoginConfig;
	}

	/**
	 * Collects every stored config whose mask contains all bits of authMode, keyed by
	 * AUTH_CONFIG_ID as a string. Each entry holds the config's own columns, its authenticator's
	 * ICON_STYLE and IDP_AUTHENTICATOR, and all of its parameters as top-level keys. A read error
	 * stops the scan and returns whatever was gathered so far.
	 */
	public static JSONObject getSAMLConfigurations(String authMode)
	{
		JSONObject samlConfigurations = new JSONObject();
		JSONObject samlConfiguration = null;
		Criteria crit1 = null;
		Criteria crit2 = null;
		DataObject dO = null;
		Row row1 = null;
		Row row2 = null;
		Long reqModeBit = getAuthModeBitVsName(authMode);

		try {
			DataObject dataobject = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfig", (Criteria) null);
			if (!dataobject.isEmpty()) {
				Iterator it1 = dataobject.getRows("ADSIAMIDPAuthConfig");
				while (it1.hasNext()) {
					samlConfiguration = new JSONObject();
					row1 = (Row) it1.next();
					Long authModeBit = (Long) row1.get("AUTH_MODE_BIT");
					// Subset test: for LOGIN_AUTH (1), a row with mask 5 passes because 1 & 5 = 1,
					// and a row with mask 2 fails. An unknown authMode gives 0, and since 0 & x ==
					// 0, every row passes.
					if ((reqModeBit & authModeBit) == reqModeBit) {
						Long authConfigId = (Long) row1.get("AUTH_CONFIG_ID");
						Long authenticatorId = (Long) row1.get("IDP_AUTHENTICATOR_ID");

						samlConfiguration.put("AUTH_CONFIG_ID", authConfigId);
						samlConfiguration.put("IDP_AUTHENTICATOR_ID", row1.get("IDP_AUTHENTICATOR_ID"));

						crit1 = new Criteria(Column.getColumn("ADSIAMIDPAuthenticators", "IDP_AUTHENTICATOR_ID"), authenticatorId, 0);
						dO = CommonUtil.getPersistence().get("ADSIAMIDPAuthenticators", crit1);
						if (!dO.isEmpty()) {
							Iterator it2 = dO.getRows("ADSIAMIDPAuthenticators");
							while (it2.hasNext()) {
								row2 = (Row) it2.next();
								samlConfiguration.put("ICON_STYLE", (String) row2.get("ICON_STYLE"));
								samlConfiguration.put("IDP_AUTHENTICATOR", (String) row2.get("IDP_AUTHENTICATOR"));
							}
						}

						samlConfiguration.put("AUTH_MODE_BIT", row1.get("AUTH_MODE_BIT"));
						samlConfiguration.put("URL_CONFIG_ID", row1.get("URL_CONFIG_ID"));

						crit2 = new Criteria(Column.getColumn("ADSIAMIDPAuthConfigParams", "AUTH_CONFIG_ID"), authConfigId, 0);
						dO = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfigParams", crit2);
						if (!dO.isEmpty()) {
							Iterator it2 = dO.getRows("ADSIAMIDPAuthConfigParams");
							while (it2.hasNext()) {
								row2 = (Row) it2.next();
								samlConfiguration.put((String) row2.get("PARAM_NAME"), (String) row2.get("PARAM_VALUE"));
							}
						}

						samlConfigurations.put(authConfigId.toString(), samlConfiguration);
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return samlConfigurations;
	}

	/**
	 * Lists the authenticators with AUTH_TYPE_ID 1, mapping each id string to its id and
	 * IDP_AUTHENTICATOR name. The result is empty when there are no rows or on error.
	 */
	public static JSONObject getSAMLIdpList()
	{
		JSONObject samlIDPAuthList = new JSONObject();
		JSONObject samlIDPAuthenticator = null;
		Row row = null;

		try {
			Criteria crit = new Criteria(Column.getColumn("ADSIAMIDPAuthenticators", "AUTH_TYPE_ID"), 1L, 0);
			DataObject dataobject = CommonUtil.getPersistence().get("ADSIAMIDPAuthenticators", crit);
			if (!dataobject.isEmpty()) {
				Iterator it = dataobject.getRows("ADSIAMIDPAuthenticators");
				while (it.hasNext()) {
					samlIDPAuthenticator = new JSONObject();
					row = (Row) it.next();
					samlIDPAuthenticator.put("IDP_AUTHENTICATOR_ID", row.get("IDP_AUTHENTICATOR_ID").toString());
					samlIDPAuthenticator.put("IDP_AUTHENTICATOR", row.get("IDP_AUTHENTICATOR"));
					samlIDPAuthList.put(row.get("IDP_AUTHENTICATOR_ID").toString(), samlIDPAuthenticator);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return samlIDPAuthList;
	}

	/**
	 * Builds the base URL from the local machine's host name, not from the request's Host header,
	 * plus the request's port and scheme. It then asks for the LOGIN_AUTH redirect, with a relay
	 * state pointing at /samlLogin on the same base. If the host lookup fails, acsUrl and
	 * relayState stay null and are passed on as null.
	 */
	public static JSONObject getIDPLoginUrl(HttpServletRequest request) throws Exception
	{
		String acsUrl = null;
		String relayState = null;
		String portNumber = "";
		String protocol = "http";
		int serverport = request.getServerPort();
		boolean isProtocolSecured = request.isSecure();

		try {
			if ((serverport != 80) && (serverport != 443)) {
				portNumber = ":" + String.valueOf(serverport);
			}

			if (isProtocolSecured) {
				protocol = "https";
			}

			acsUrl = protocol + "://" + InetAddress.getLocalHost().getHostName() + portNumber;
			relayState = protocol + "://" + InetAddress.getLocalHost().getHostName() + portNumber + "/samlLogin";
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return getIDPLoginUrl(1L, acsUrl, null, relayState);
	}

	/**
	 * These overloads fill in authModeBit 1 (LOGIN_AUTH), no authConfigId, and no relay state
	 * where none is given.
	 */
	public static JSONObject getIDPLoginUrl(String acsUrl) throws Exception
	{
		return getIDPLoginUrl(1L, acsUrl, null, null);
	}

	public static JSONObject getIDPLoginUrl(String acsUrl, String relayState) throws Exception
	{
		return getIDPLoginUrl(1L, acsUrl, null, relayState);
	}

	public static JSONObject getIDPLoginUrl(Long authModeBit, String acsUrl, String relayState) throws Exception
	{
		return getIDPLoginUrl(authModeBit, acsUrl, null, relayState);
	}

	public static JSONObject getIDPLoginUrl(Long authModeBit, String acsUrl) throws Exception
	{
		return getIDPLoginUrl(authModeBit, acsUrl, null, null);
	}

	/**
	 * Handles each config whose mask contains authModeBit; when authConfigId is null the read has
	 * no criteria. For each match it fills ACS_URL, URL_CONFIG_ID, SP_ISSUER_URL, LOGIN_URL and
	 * ISSUER_URL, has SAMLAuthnRequestBuilder add IDP_SAML_LOGIN_REQUEST, and stores
	 * SAML_REDIRECT_URL. All matches write the same keys, so the last matching row wins. On error
	 * the partly filled object is returned, so callers must check for SAML_REDIRECT_URL.
	 */
	public static JSONObject getIDPLoginUrl(Long authModeBit, String acsUrl, Long authConfigId, String relayState) throws Exception
	{
		JSONObject samlConfiguration = new JSONObject();

		try {
			String loginUrl = null;
			String issuerUrl = null;
			String samlRequest = null;
			Criteria crit = null;

			if (authConfigId != null) {
				crit = new Criteria(Column.getColumn("ADSIAMIDPAuthConfig", "AUTH_CONFIG_ID"), authConfigId, 0);
			}

			DataObject dO = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfig", crit);
			DataObject dataObject = null;
			// Read once, before the loop. ACS and issuer URLs take the form acsUrl + this path +
			// "/" + URL_CONFIG_ID.
			String samlLoginPath = getAuthParamValue("AUTH_LOGIN_URL");

			if (!dO.isEmpty()) {
				Iterator it1 = dO.getRows("ADSIAMIDPAuthConfig");
				while (it1.hasNext()) {
					Row row1 = (Row) it1.next();
					if ((authModeBit & (Long) row1.get("AUTH_MODE_BIT")) == authModeBit) {
						samlConfiguration.put("ACS_URL", acsUrl + samlLoginPath + "/" + (String) row1.get("URL_CONFIG_ID"));
						samlConfiguration.put("URL_CONFIG_ID", (String) row1.get("URL_CONFIG_ID"));
						// validateSAMLResponse checks audiences against getAccessUrl(request) +
						// this path + "/" + URL_CONFIG_ID. A change to this shape must be made
						// there too.
						samlConfiguration.put("SP_ISSUER_URL", acsUrl + samlLoginPath + "/" + (String) row1.get("URL_CONFIG_ID"));

						crit = new Criteria(Column.getColumn("ADSIAMIDPAuthConfigParams", "AUTH_CONFIG_ID"), (Long) row1.get("AUTH_CONFIG_ID"), 0);
						dataObject = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfigParams", crit);
						Iterator it2 = dataObject.getRows("ADSIAMIDPAuthConfigParams");
						while (it2.hasNext()) {
							Row row2 = (Row) it2.next();
							if ("LOGIN_URL".equals((String) row2.get("PARAM_NAME"))) {
								loginUrl = (String) row2.get("PARAM_VALUE");
							}

							if ("ISSUER_URL".equals((String) row2.get("PARAM_NAME"))) {
								issuerUrl = (String) row2.get("PARAM_VALUE");
							}
						}

						samlConfiguration.put("LOGIN_URL", loginUrl);
						samlConfiguration.put("ISSUER_URL", issuerUrl);
						// The builder reads the keys set just above and must put
						// IDP_SAML_LOGIN_REQUEST into the same object, or the getString below
						// throws.
						SAMLAuthnRequestBuilder.generateSAMLRequest(samlConfiguration);
						samlRequest = samlConfiguration.getString("IDP_SAML_LOGIN_REQUEST");
						// SAMLRequest is joined with & when LOGIN_URL already has a query string,
						// and with ? otherwise. If no LOGIN_URL parameter was stored, loginUrl is
						// null, this line throws, and SAML_REDIRECT_URL is never set.
						loginUrl = loginUrl.contains("?") ? loginUrl + "&SAMLRequest=" + samlRequest : loginUrl + "?SAMLRequest=" + samlRequest;

						// SSOSAMLHandler Base64-encodes the relay state. It always follows
						// SAMLRequest, so it is joined with &. A null or empty relay state adds
						// nothing.
						if (relayState != null && !"".equals(relayState)) {
							relayState = SSOSAMLHandler.base64Encode(relayState);
							loginUrl += "&RelayState=" + relayState;
						}

						samlConfiguration.put("SAML_REDIRECT_URL", loginUrl);
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return samlConfiguration;
	}

	/**
	 * Redirects the browser to the LOGIN_AUTH IdP URL. If no URL could be built, getString throws,
	 * the error is printed, and no redirect is sent.
	 */
	public static void sendSAMLRequest(HttpServletRequest request, HttpServletResponse response)
	{
		try {
			JSONObject idpLoginDetails = getIDPLoginUrl(request);

			String idpLoginUrl = idpLoginDetails.getString("SAML_REDIRECT_URL");
			response.sendRedirect(idpLoginUrl);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True exactly when a row with this REQUEST_ID exists in ADSIAMIDPSAMLReqEntries; read errors
	 * give false. validateSAMLResponse uses it to require that a factor-authentication response
	 * answers a request recorded here.
	 */
	public static boolean isInResponseToValid(String inResponseTo)
	{
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSIAMIDPSAMLReqEntries", "REQUEST_ID"), inResponseTo, 0);

			DataObject dO = CommonUtil.getPersistence().get("ADSIAMIDPSAMLReqEntries", crit);

			if (dO.isEmpty()) {
				return false;
			}
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public static String getAccessUrl(HttpServletRequest request) throws Exception
	{
		String accessUrl = null;
		String serverPortStr = "";
		String serverProtocolStr = "http";
		String contextPath = null;
		int serverPort = request.getServerPort();
		boolean isSecuredProtocol = request.isSecure();

		try {
			if (serverPort != 80 && serverPort != 443) {
				serverPortStr = ":" + String.valueOf(serverPort);
			}

			if (isSecuredProtocol) {
				serverProtocolStr = "https";
			}

			contextPath = request.getContextPath();

			accessUrl = serverProtocolStr + "://" + InetAddress.getLocalHost().getHostName() + serverPortStr;

			if (!"".equals(contextPath)) {
				accessUrl += contextPath;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return accessUrl;
	}

	/**
	 * This overload and those below read SAML_SESSION_INDEX, SAML_SUBJECT and SAML_NAMEID_FORMAT
	 * from the session, and SAML_LOGOUT_REQUEST_ID from the request, where
	 * isValidSAMLLogoutRequest sets it. They all funnel into the nine-argument form with
	 * LOGIN_AUTH. This one also sends getAccessUrl as the relay state.
	 */
	public static JSONObject getIDPLogoutDetails(HttpServletRequest request, Boolean isSAMLLogoutReq) throws Exception
	{
		String accessUrl = null;
		String samlSessionIndex = null;
		String samlSubject = null;
		String samlNameIDFormat = null;
		String reqId = null;

		try {
			accessUrl = getAccessUrl(request);
			samlSessionIndex = (String) request.getSession().getAttribute("SAML_SESSION_INDEX");
			samlSubject = (String) request.getSession().getAttribute("SAML_SUBJECT");
			samlNameIDFormat = (String) request.getSession().getAttribute("SAML_NAMEID_FORMAT");
			reqId = (String) request.getAttribute("SAML_LOGOUT_REQUEST_ID");
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return getIDPLogoutDetails(accessUrl, samlSessionIndex, samlSubject, samlNameIDFormat, isSAMLLogoutReq, reqId);
	}

	public static JSONObject getIDPLogoutDetails(HttpServletRequest request, String relayState, Boolean isSAMLLogoutReq) throws Exception
	{
		String accessUrl = null;
		String samlSessionIndex = null;
		String samlSubject = null;
		String samlNameIDFormat = null;
		String reqId = null;

		try {
			accessUrl = getAccessUrl(request);
			samlSessionIndex = (String) request.getSession().getAttribute("SAML_SESSION_INDEX");
			samlSubject = (String) request.getSession().getAttribute("SAML_SUBJECT");
			samlNameIDFormat = (String) request.getSession().getAttribute("SAML_NAMEID_FORMAT");
			reqId = (String) request.getAttribute("SAML_LOGOUT_REQUEST_ID");
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return getIDPLogoutDetails(accessUrl, relayState, samlSessionIndex, samlSubject, samlNameIDFormat, isSAMLLogoutReq, reqId);
	}

	/**
	 * Uses the given accessUrl instead of deriving one from the request.
	 */
	public static JSONObject getIDPLogoutDetails(HttpServletRequest request, String accessUrl, String relayState, Boolean isSAMLLogoutReq) throws Exception
	{
		String samlSessionIndex = null;
		String samlSubject = null;
		String samlNameIDFormat = null;
		String reqId = null;

		try {
			samlSessionIndex = (String) request.getSession().getAttribute("SAML_SESSION_INDEX");
			samlSubject = (String) request.getSession().getAttribute("SAML_SUBJECT");
			samlNameIDFormat = (String) request.getSession().getAttribute("SAML_NAMEID_FORMAT");
			reqId = (String) request.getAttribute("SAML_LOGOUT_REQUEST_ID");
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return getIDPLogoutDetails(accessUrl, relayState, samlSessionIndex, samlSubject, samlNameIDFormat, isSAMLLogoutReq, reqId);
	}

	public static JSONObject getIDPLogoutDetails(String accessUrl, String samlSessionIndex, String samlSubject, String samlNameIDFormat, Boolean isSAMLLogoutReq, String reqId)
			throws Exception
	{
		// Passes accessUrl a second time as the relay state, so the relay state sent is the base
		// URL itself.
		return getIDPLogoutDetails(accessUrl, accessUrl, samlSessionIndex, samlSubject, samlNameIDFormat, isSAMLLogoutReq, reqId);
	}

	public static JSONObject getIDPLogoutDetails(String accessUrl, String relayState, String samlSessionIndex, String samlSubject, String samlNameIDFormat, Boolean isSAMLLogoutReq,
			String reqId) throws Exception
	{
		// Fixes authModeBit at 1 (LOGIN_AUTH) and leaves authConfigId null, so the config read has
		// no criteria.
		return getIDPLogoutDetails(1L, accessUrl, relayState, null, samlSessionIndex, samlSubject, samlNameIDFormat, isSAMLLogoutReq, reqId);
	}

	/**
	 * Builds either an outgoing LogoutRequest (isSAMLLogoutReq true) or a LogoutResponse to the
	 * IdP's request. It does this for each config whose mask contains authModeBit and that has a
	 * LOGOUT_URL parameter. The request form leaves URL assembly to the caller and adds
	 * IDP_SAML_RELAYSTATE and IDP_SAML_REQUEST_SIGALG to the builder's output; the response form
	 * returns a ready SAML_LOGOUT_URL. A null isSAMLLogoutReq makes unboxing throw, and that error
	 * is caught.
	 */
	public static JSONObject getIDPLogoutDetails(Long authModeBit, String accessUrl, String relayState, Long authConfigId, String samlSessionIndex, String samlSubject,
			String samlNameIDFormat, Boolean isSAMLLogoutReq, String reqId) throws Exception
	{
		JSONObject samlConfiguration = new JSONObject();

		try {
			String logoutUrl = "";
			String samlLogoutResponse = null;
			String samlSignature = null;
			Boolean isSAMLLogoutSigned = false;
			Criteria criteria = null;

			if (authConfigId != null) {
				criteria = new Criteria(Column.getColumn("ADSIAMIDPAuthConfig", "AUTH_CONFIG_ID"), authConfigId, 0);
			}

			DataObject dO1 = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfig", criteria);
			DataObject dO2 = null;
			String samlLoginPath = getAuthParamValue("AUTH_LOGIN_URL");

			if (!dO1.isEmpty()) {
				Iterator it1 = dO1.getRows("ADSIAMIDPAuthConfig");
				while (it1.hasNext()) {
					Row row1 = (Row) it1.next();
					if ((authModeBit & (Long) row1.get("AUTH_MODE_BIT")) == authModeBit) {
						samlConfiguration.put("SP_ISSUER_URL", accessUrl + samlLoginPath + "/" + (String) row1.get("URL_CONFIG_ID"));
						samlConfiguration.put("SAML_SESSION_INDEX", samlSessionIndex);
						samlConfiguration.put("SAML_SUBJECT", samlSubject);
						samlConfiguration.put("SAML_NAMEID_FORMAT", samlNameIDFormat);

						criteria = new Criteria(Column.getColumn("ADSIAMIDPAuthConfigParams", "AUTH_CONFIG_ID"), (Long) row1.get("AUTH_CONFIG_ID"), 0);
						dO2 = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfigParams", criteria);
						Iterator it2 = dO2.getRows("ADSIAMIDPAuthConfigParams");
						while (it2.hasNext()) {
							Row row2 = (Row) it2.next();
							if ("LOGOUT_URL".equals((String) row2.get("PARAM_NAME"))) {
								logoutUrl = (String) row2.get("PARAM_VALUE");
							}

							// Only the flag for the kind of message being built is read:
							// SAML_LOGOUT_REQ_SIGNED for requests, SAML_LOGOUT_RES_SIGNED for
							// responses. If the flag is absent, false is kept.
							if (isSAMLLogoutReq && "SAML_LOGOUT_REQ_SIGNED".equals((String) row2.get("PARAM_NAME"))) {
								isSAMLLogoutSigned = Boolean.parseBoolean((String) row2.get("PARAM_VALUE"));
							}
							else if (!isSAMLLogoutReq && "SAML_LOGOUT_RES_SIGNED".equals((String) row2.get("PARAM_NAME"))) {
								isSAMLLogoutSigned = Boolean.parseBoolean((String) row2.get("PARAM_VALUE"));
							}
						}

						// A row without a LOGOUT_URL parameter stops here, after SP_ISSUER_URL and
						// the three session values.
						if (!"".equals(logoutUrl)) {
							samlConfiguration.put("SAML_STATUS", "urn:oasis:names:tc:SAML:2.0:status:Success");
							// Without a session index or a subject, the status drops to
							// RequestDenied before the message is built.
							if (samlSessionIndex == null || samlSubject == null) {
								samlConfiguration.put("SAML_STATUS", "urn:oasis:names:tc:SAML:2.0:status:RequestDenied");
							}
							samlConfiguration.put("LOGOUT_URL", logoutUrl);
							samlConfiguration.put("IS_SIGNED_SAML_LOGOUT", isSAMLLogoutSigned);
							if (isSAMLLogoutReq) {
								SAMLAuthnRequestBuilder.generateSAMLLogoutRequest(samlConfiguration);
								samlConfiguration.put("IDP_SAML_RELAYSTATE", SSOSAMLHandler.base64Encode(relayState));
								samlConfiguration.put("IDP_SAML_REQUEST_SIGALG", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
							}
							else {
								// The id of the IdP's LogoutRequest goes to the builder under
								// SAML_LOGOUT_REQUEST_ID. The same key triggers the record written
								// after the try.
								samlConfiguration.put("SAML_LOGOUT_REQUEST_ID", reqId);
								SAMLAuthnRequestBuilder.generateSAMLLogoutResponse(samlConfiguration);
								samlLogoutResponse = samlConfiguration.getString("IDP_SAML_LOGOUT_RESPONSE");
								// The response is always appended with ?.
								logoutUrl += "?SAMLResponse=" + samlLogoutResponse;
								if (samlSignature != null) {
									logoutUrl += "&Signature=" + samlSignature + "&SigAlg=" + URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", "UTF-8");
								}
								samlConfiguration.put("SAML_LOGOUT_URL", logoutUrl);
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// This runs even after a caught error. Whenever SAML_LOGOUT_REQUEST_ID ended up in the
		// object, the id is recorded in ADSIAMIDPSAMLLogoutReqEntries. There
		// isSAMLLogoutRequestExists and SAMLIDPLogoutThread look for it, and
		// isValidSAMLLogoutResponse deletes it.
		if (samlConfiguration.has("SAML_LOGOUT_REQUEST_ID")) {
			addSAMLLogoutRequestId(samlConfiguration.getString("SAML_LOGOUT_REQUEST_ID"));
		}

		return samlConfiguration;
	}

	/**
	 * Records a pending request in ADSIAMIDPSAMLReqEntries. LOGIN_ID and EXPIRY_TIME arrive as
	 * strings and are parsed to long. A non-numeric value or a missing key skips the insert and
	 * prints the error.
	 */
	public static void setSAMLReqProps(JSONObject samlReqProps)
	{
		try {
			DataObject dO = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row("ADSIAMIDPSAMLReqEntries");
			row.set("REQUEST_ID", samlReqProps.getString("REQUEST_ID"));
			row.set("OPERATION", samlReqProps.getString("OPERATION"));
			row.set("LOGIN_ID", Long.parseLong(samlReqProps.getString("LOGIN_ID")));
			row.set("PARAMS", samlReqProps.getString("PARAMS"));
			row.set("EXPIRY_TIME", Long.parseLong(samlReqProps.getString("EXPIRY_TIME")));
			dO.addRow(row);
			CommonUtil.getPersistence().add(dO);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills samlReqProps in place with the stored request's LOGIN_ID, OPERATION, PARAMS and
	 * EXPIRY_TIME, then deletes that request, so each entry can be read only once. A second call
	 * finds nothing and leaves the object unchanged. REQUEST_ID is escaped with
	 * StrUtil.queryEscape before the lookup, and if several rows match, the last one's values
	 * remain.
	 */
	public static void getSAMLReqProps(JSONObject samlReqProps)
	{
		try {
			String requestId = StrUtil.queryEscape(samlReqProps.getString("REQUEST_ID"));
			Criteria crit = new Criteria(Column.getColumn("ADSIAMIDPSAMLReqEntries", "REQUEST_ID"), requestId, 0);
			DataObject dO = CommonUtil.getPersistence().get("ADSIAMIDPSAMLReqEntries", crit);

			if (!dO.isEmpty()) {
				Iterator it = dO.getRows("ADSIAMIDPSAMLReqEntries");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					samlReqProps.put("LOGIN_ID", (Long) row.get("LOGIN_ID"));
					samlReqProps.put("OPERATION", (String) row.get("OPERATION"));
					samlReqProps.put("PARAMS", (String) row.get("PARAMS"));
					samlReqProps.put("EXPIRY_TIME", (Long) row.get("EXPIRY_TIME"));
				}
				CommonUtil.getPersistence().delete(crit);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up one config by URL_CONFIG_ID, after escaping it. Returns the config's
	 * AUTH_CONFIG_ID, its AUTH_MODE_BIT and every parameter as top-level keys. An unknown id or a
	 * read error gives an empty object, and callers' getLong(AUTH_MODE_BIT) then throws.
	 */
	public static JSONObject getSAMLConfigDetails(String urlConfigId)
	{
		JSONObject samlConfigDetails = new JSONObject();

		try {
			urlConfigId = StrUtil.queryEscape(urlConfigId);
			Criteria c = new Criteria(Column.getColumn("ADSIAMIDPAuthConfig", "URL_CONFIG_ID"), urlConfigId, 0);

			DataObject dataObject = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfig", c);
			if (!dataObject.isEmpty()) {
				Row r = dataObject.getFirstRow("ADSIAMIDPAuthConfig");
				Long authConfigId = (Long) r.get("AUTH_CONFIG_ID");

				samlConfigDetails.put("AUTH_CONFIG_ID", r.get("AUTH_CONFIG_ID"));
				samlConfigDetails.put("AUTH_MODE_BIT", (Long) r.get("AUTH_MODE_BIT"));

				c = new Criteria(Column.getColumn("ADSIAMIDPAuthConfigParams", "AUTH_CONFIG_ID"), authConfigId, 0);
				DataObject dO = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfigParams", c);
				if (!dO.isEmpty()) {
					Iterator it = dO.getRows("ADSIAMIDPAuthConfigParams");
					while (it.hasNext()) {
						Row row = (Row) it.next();
						samlConfigDetails.put((String) row.get("PARAM_NAME"), (String) row.get("PARAM_VALUE"));
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return samlConfigDetails;
	}

	/**
	 * Sums the bits of a comma-separated list of names, where LOGIN_AUTH is 1, MFA_AUTH 2 and
	 * TFA_AUTH 4; LOGIN_AUTH,TFA_AUTH gives 5. Names must match exactly, with no spaces. Values
	 * are added, not OR-ed, so a repeated name counts twice. On an unknown name the error is
	 * printed and the sum so far is returned, and a null name returns 0.
	 */
	public static long getAuthModeBitVsName(String authModeName)
	{
		Long authModeBit = 0l;
		try {
			JSONObject authModeBitVsName = new JSONObject("{LOGIN_AUTH:1,MFA_AUTH:2,TFA_AUTH:4}");
			String authModes[] = authModeName.split(",");
			for (int i = 0, length = authModes.length; i < length; i++) {
				authModeBit += Long.parseLong(authModeBitVsName.getString(authModes[i]));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return authModeBit.longValue();
	}

	/**
	 * Reverses getAuthModeBitVsName: 5 gives LOGIN_AUTH and TFA_AUTH, each followed by a comma, in
	 * the order the JSONObject iterates its keys. 0 or null gives the empty string.
	 */
	public static String getAuthModeNameVsBit(Long authModeBit)
	{
		String authModeName = "";

		try {
			JSONObject authModeBitVsName = new JSONObject("{LOGIN_AUTH:1,MFA_AUTH:2,TFA_AUTH:4}");

			Iterator keysAuthMode = authModeBitVsName.keys();
			while (keysAuthMode.hasNext()) {
				String authKey = (String) keysAuthMode.next();
				Long authBit = Long.parseLong(authModeBitVsName.getString(authKey));
				if ((authModeBit & authBit) == authBit) {
					authModeName += authKey + ",";
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return authModeName;
	}

	/**
	 * Checks a POSTed SAML Response and returns the user's NameID, format and session index, or
	 * null when validation fails. On failure the failure's message key goes into the request
	 * attribute statusMessage. The caller must first set request attributes URL_CONFIG_ID and
	 * AUTH_FLOW, a value getAuthFlow returns. The method sets session attribute SAML_FLOW and
	 * request attribute REQUEST_ID for later steps. Checks run in this order: schema and status,
	 * issuer, InResponseTo, mode bit, signatures, time window, audience and recipient.
	 */
	public static JSONObject validateSAMLResponse(HttpServletRequest request) throws Exception
	{
		Response samlResponse = null;
		Assertion assertion = null;
		Subject samlSubject = null;
		Conditions samlConditions = null;
		Status status = null;
		StatusCode statusCode = null;
		JSONObject userDetails = null;
		String samlNameID = null;
		String samlNameIDFormat = null;
		boolean isValidated = false;

		try {
			// Initialises OpenSAML's configuration on every call; the decoder and validators below
			// depend on it.
			DefaultBootstrap.bootstrap();

			MessageContext messageContext = new BasicSAMLMessageContext();
			messageContext.setInboundMessageTransport(new HttpServletRequestAdapter(request));

			HTTPPostDecoder samlMessageDecoder = new HTTPPostDecoder();
			// Only the HTTP-POST binding is decoded here, so the message is read from the
			// SAMLResponse form parameter.
			samlMessageDecoder.decode(messageContext);

			samlResponse = (Response) messageContext.getInboundMessage();

			try {
				new ResponseSchemaValidator().validate(samlResponse);

				status = samlResponse.getStatus();
				new StatusSchemaValidator().validate(status);
				statusCode = status.getStatusCode();

				String statusMessage = statusCode.getValue();

				if (!SAML2_STATUSCODE_SUCCESS.equals(statusMessage)) {
					throw new Exception("ads.login.common.error.saml_response_status_not_success");
				}

				// Only the first assertion is checked and used; later ones are ignored.
				if (samlResponse.getAssertions().size() > 0) {
					assertion = samlResponse.getAssertions().get(0);
				}
				new AssertionSchemaValidator().validate(assertion);
			}
			catch (ValidationException ve) {
				LOGGER.log(Level.INFO, "EXCEPTION :: " + ve.getMessage());
				throw new Exception("ads.login.common.error.invalid_saml_response_or_assertion");
			}

			// The issuer comes from the assertion, not from the Response element. requestID, read
			// from the session with the issuer as key, is only logged.
			String issuerUrl = assertion.getIssuer().getValue();
			String requestID = (String) request.getSession().getAttribute(issuerUrl);
			String inResponseTo = samlResponse.getInResponseTo();
			String urlConfigId = (String) request.getAttribute("URL_CONFIG_ID");
			String authFlow = (String) request.getAttribute("AUTH_FLOW");
			String relayState = request.getParameter("RelayState");
			relayState = SSOSAMLHandler.decode(relayState);

			LOGGER.log(Level.INFO, "\nIssuer URL :: " + issuerUrl + "\t Request ID :: " + requestID + "\t InResponseTo :: " + inResponseTo);

			// The assertion's issuer must exactly equal the ISSUER_URL stored for the request's
			// URL_CONFIG_ID.
			if (!isValidIssuerUrl(issuerUrl, urlConfigId)) {
				throw new Exception("ads.login.common.error.invalid_issuer_url_found");
			}

			// Factor authentication accepts only responses that carry InResponseTo and that answer
			// a request recorded in ADSIAMIDPSAMLReqEntries. If the AUTH_FLOW attribute is null,
			// this line throws and validation fails.
			if (authFlow.equals("FACTOR_AUTHENTICATION")) {
				if (inResponseTo == null) {
					throw new Exception("ads.login.common.error.idp_initiated_saml");
				}
				if (!isInResponseToValid(inResponseTo)) {
					throw new Exception("ads.login.common.error.invalid_saml_invalid_inresponseto");
				}
			}

			// SAML_FLOW becomes SP_INITIATED_SAML_SSO only for SAML_LOGIN with InResponseTo; every
			// other case keeps IDP_INITIATED_SAML_SSO.
			String samlFlow = "IDP_INITIATED_SAML_SSO";
			if (authFlow.equals("SAML_LOGIN") && inResponseTo != null) {
				samlFlow = "SP_INITIATED_SAML_SSO";
			}
			request.getSession().setAttribute("SAML_FLOW", samlFlow);
			request.setAttribute("REQUEST_ID", inResponseTo);

			JSONObject samlConfigDetails = getSAMLConfigDetails(urlConfigId);
			// For factor authentication the required mode is the last path segment of the decoded
			// relay state. A relay state ending /factorAuth/MFA_AUTH asks for MFA_AUTH, bit 2, and
			// the config's mask must contain that bit.
			String authMode = "SAML_LOGIN".equals(authFlow) ? "LOGIN_AUTH" : relayState.substring(relayState.lastIndexOf("/") + 1, relayState.length());
			long reqAuthBit = getAuthModeBitVsName(authMode);
			long assignedAuthBit = samlConfigDetails.getLong("AUTH_MODE_BIT");

			if ((reqAuthBit & assignedAuthBit) != reqAuthBit) {
				throw new Exception("ads.login.common.error.invalid_saml_config_id_found");
			}

			if (samlConfigDetails.length() > 0) {
				try {
					// At least one of the Response and the assertion must be signed, and each one
					// that is signed must verify against the config's PUBLIC_KEY. Any
					// SecurityException becomes the invalid_saml_signature key.
					if (!samlResponse.isSigned() && !assertion.isSigned()) {
						throw new SecurityException("SAML Signature not found");
					}

					if (samlResponse.isSigned()) {
						validateSignature(samlResponse, samlConfigDetails);
					}

					if (assertion.isSigned()) {
						validateSignature(assertion, samlConfigDetails);
					}
				}
				catch (SecurityException se) {
					throw new Exception("ads.login.common.error.invalid_saml_signature");
				}

				try {
					samlConditions = assertion.getConditions();

					// Both bounds are compared with the current UTC time and must be present; a
					// missing one throws a NullPointerException, which the outer catch reports as
					// a failure. Equal times fail both checks: NotBefore must be strictly earlier
					// than now and NotOnOrAfter strictly later, with no clock skew allowed.
					DateTime notBefore = samlConditions.getNotBefore();
					DateTime notOnOrAfter = samlConditions.getNotOnOrAfter();
					TimeZone tz = TimeZone.getDefault();
					new Date((new Date().getTime() - tz.getRawOffset()));

					DateTime sysDateTime = new DateTime(DateTimeZone.UTC);
					if (!notBefore.isBefore(sysDateTime)) {
						throw new Exception("ads.login.common.error.incorrect_saml_assertion_notbefore");
					}

					if (!notOnOrAfter.isAfter(sysDateTime)) {
						throw new Exception("ads.login.common.error.incorrect_saml_assertion_notonorafter");
					}

					new ConditionsSpecValidator().validate(samlConditions);

					// Each audience restriction must name this service provider's entity id, the
					// issuer its log-in requests carry.
					String spEntityId = getAccessUrl(request) + getAuthParamValue("AUTH_LOGIN_URL") + "/" + urlConfigId;
					// A Conditions element with no audience restrictions passes this loop.
					for (AudienceRestriction audienceRestriction : samlConditions.getAudienceRestrictions()) {
						boolean isAudience = false;
						for (Audience audience : audienceRestriction.getAudiences()) {
							isAudience = isAudience || spEntityId.equals(audience.getAudienceURI());
						}
						if (!isAudience) {
							throw new Exception("ads.login.common.error.invalid_saml_response_or_assertion");
						}
					}

					samlSubject = assertion.getSubject();
					new SubjectSchemaValidator().validate(samlSubject);

					// A subject confirmation's recipient must be the address the response was posted to.
					for (SubjectConfirmation subjectConfirmation : samlSubject.getSubjectConfirmations()) {
						// A confirmation with no data or no Recipient is skipped. One with a
						// Recipient must match the full request URL as the container reports it,
						// including scheme, host and port.
						String recipient = subjectConfirmation.getSubjectConfirmationData() != null ? subjectConfirmation.getSubjectConfirmationData().getRecipient() : null;
						if (recipient != null && !recipient.equals(request.getRequestURL().toString())) {
							throw new Exception("ads.login.common.error.invalid_saml_response_or_assertion");
						}
					}

					samlNameID = samlSubject.getNameID().getValue();
					samlNameIDFormat = samlSubject.getNameID().getFormat();
				}
				catch (ValidationException ve) {
					LOGGER.log(Level.INFO, "EXCEPTION :: " + ve.getMessage());
					throw new Exception("ads.login.common.error.incorret_invalid_saml_subject");
				}

				// Reached only when every check passed, and the finally block builds the result
				// only in that case.
				isValidated = true;
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.INFO, "EXCEPTION while validating SAML Response " + e.getMessage());
			request.setAttribute("statusMessage", e.getMessage());
		}
		finally {
			// An empty NameID leaves userDetails null. A missing AuthnStatement throws the
			// saml_subject_nameid_not_found key out of this method. That is the one failure thrown
			// to the caller instead of stored in statusMessage.
			if (isValidated) {
				try {
					samlNameID = assertion.getSubject().getNameID().getValue();
					if (!"".equals(samlNameID)) {
						userDetails = new JSONObject();
						userDetails.put("userName", samlNameID);
						userDetails.put("SAML_SUBJECT", samlNameID);
						userDetails.put("SAML_NAMEID_FORMAT", samlNameIDFormat);
						userDetails.put("SAML_SESSION_INDEX", assertion.getAuthnStatements().get(0).getSessionIndex());
					}
				}
				catch (Exception e) {
					LOGGER.log(Level.INFO, "EXCEPTION :: " + e.getMessage());
					throw new Exception("ads.login.common.error.saml_subject_nameid_not_found");
				}
			}
		}
		return userDetails;
	}

	/**
	 * Verifies samlObject's signature with the RSA key from the stored PUBLIC_KEY certificate. Any
	 * failure, including a missing signature, a bad certificate or a non-RSA key, throws
	 * SecurityException, and the cause is only logged. The signature-profile check runs before the
	 * cryptographic check.
	 */
	public static void validateSignature(SignableXMLObject samlObject, JSONObject samlConfigDetails) throws SecurityException
	{
		KeySpec publicKeySpec = null;
		BasicX509Credential credential = new BasicX509Credential();

		try {
			String pubKey = samlConfigDetails.getString("PUBLIC_KEY");
			// Accepts either a bare Base64 body or full PEM text. A bare body is wrapped in BEGIN
			// and END lines, and PEM text gets a line break after BEGIN so the body starts on its
			// own line.
			if (!pubKey.contains("-----BEGIN CERTIFICATE-----")) {
				pubKey = "-----BEGIN CERTIFICATE-----\n" + pubKey + "-----END CERTIFICATE-----";
			}
			else {
				pubKey = pubKey.replaceAll("-----BEGIN CERTIFICATE-----", "-----BEGIN CERTIFICATE-----\n");
			}

			byte[] certByte = pubKey.getBytes();
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			InputStream certInputStream = new ByteArrayInputStream(certByte);
			Certificate certificate = certificateFactory.generateCertificate(certInputStream);
			// The key is rebuilt from the certificate's encoded form with an RSA KeyFactory, so a
			// certificate holding any other key type fails here.
			publicKeySpec = new X509EncodedKeySpec(certificate.getPublicKey().getEncoded());
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);

			credential.setPublicKey(publicKey);
			new SAMLSignatureProfileValidator().validate(samlObject.getSignature());
			SignatureValidator signatureValidator = new SignatureValidator(credential);
			signatureValidator.validate(samlObject.getSignature());
		}
		catch (Exception e) {
			LOGGER.log(Level.INFO, "EXCEPTION :: " + e.getMessage());
			throw new SecurityException("SAML Signature could not be validated");
		}
	}

	/**
	 * True when a config with this URL_CONFIG_ID exists, after escaping the id with
	 * StrUtil.queryEscape; errors give false.
	 */
	public static boolean isValidUrlConfigId(String urlConfigId) throws Exception
	{
		try {
			urlConfigId = StrUtil.queryEscape(urlConfigId);
			Criteria crit = new Criteria(Column.getColumn("ADSIAMIDPAuthConfig", "URL_CONFIG_ID"), urlConfigId, 0);
			DataObject dO = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfig", crit);

			if (dO.isEmpty()) {
				return false;
			}

			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * True only when the config for urlConfigId has an ISSUER_URL parameter exactly equal to
	 * issuerUrl, case and trailing slash included. A missing config, a missing parameter or a null
	 * issuer gives false.
	 */
	public static boolean isValidIssuerUrl(String issuerUrl, String urlConfigId) throws Exception
	{
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSIAMIDPAuthConfig", "URL_CONFIG_ID"), urlConfigId, 0);
			DataObject dO = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfig", crit);

			if (dO.isEmpty()) {
				return false;
			}

			Row row = dO.getFirstRow("ADSIAMIDPAuthConfig");
			Long authConfigId = (Long) row.get("AUTH_CONFIG_ID");

			crit = new Criteria(Column.getColumn("ADSIAMIDPAuthConfigParams", "AUTH_CONFIG_ID"), authConfigId, 0);
			crit = crit.and(new Criteria(Column.getColumn("ADSIAMIDPAuthConfigParams", "PARAM_NAME"), "ISSUER_URL", 0));
			dO = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfigParams", crit);
			if (dO.isEmpty()) {
				return false;
			}

			Row r = dO.getFirstRow("ADSIAMIDPAuthConfigParams");
			String idpIssuerUrl = (String) r.get("PARAM_VALUE");

			if (!idpIssuerUrl.equals(issuerUrl)) {
				return false;
			}

			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Parses the certificate after PEM normalisation and checks its validity dates against now. It
	 * never returns false. Expiry and not-yet-valid end in the last catch and come out as Invalid
	 * Ceritificate, with the specific message only logged. A CertificateParsingException or
	 * CertificateEncodingException keeps its own message.
	 */
	public static boolean isValidCertificate(String publicKey) throws Exception
	{
		boolean isValid = true;

		try {
			// Both markers must be present for the text to count as PEM. Text with only the BEGIN
			// marker is wrapped again and then fails to parse.
			if (publicKey.contains("-----BEGIN CERTIFICATE-----") && publicKey.contains("-----END CERTIFICATE-----")) {
				publicKey = publicKey.replaceAll("-----BEGIN CERTIFICATE-----", "-----BEGIN CERTIFICATE-----\n");
			}
			else {
				publicKey = "-----BEGIN CERTIFICATE-----\n" + publicKey + "-----END CERTIFICATE-----";
			}

			byte[] certByte = publicKey.getBytes();
			@SuppressWarnings("unused")
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			InputStream certInputStream = new ByteArrayInputStream(certByte);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Certificate c = cf.generateCertificate(certInputStream);

			try {
				((X509Certificate) c).checkValidity();
			}
			catch (CertificateExpiredException ce) {
				throw new Exception("Certificate Expired Exception");
			}
			catch (CertificateNotYetValidException ce) {
				throw new Exception("Ceritificate Not Yet Valid Exception");
			}
		}
		catch (CertificateEncodingException ce) {
			throw new Exception("Certificate Encoding Exception");
		}
		catch (CertificateParsingException ce) {
			throw new Exception("Certificate Parsing Exception");
		}
		catch (Exception e) {
			LOGGER.log(Level.INFO, e.getMessage());
			throw new Exception("Invalid Ceritificate");
		}
		return isValid;
	}

	/**
	 * Works out which flow a posted response belongs to from its RelayState. It returns SAML_LOGIN
	 * or FACTOR_AUTHENTICATION, or null when the relay state is rejected, matches neither, or
	 * causes an error. A relay state that is present, or that IS_RELAY_STATE_MAND requires, is
	 * decoded and must use the request's scheme and port.
	 */
	public static String getAuthFlow(HttpServletRequest request, String urlConfigId) throws Exception
	{
		try {
			Boolean isValidUrl = true;
			Boolean isRelayStateMand = false;
			Boolean isPortValid = false;
			String relayState = request.getParameter("RelayState");
			if (relayState == null || "".equals(relayState)) {
				relayState = "samlLogin";
			}

			JSONObject samlConfigParams = getSAMLConfigDetails(urlConfigId);
			if (samlConfigParams.has("IS_RELAY_STATE_MAND")) {
				isRelayStateMand = Boolean.parseBoolean(samlConfigParams.getString("IS_RELAY_STATE_MAND"));
			}

			if (!relayState.equals("samlLogin") || isRelayStateMand) {
				if (!relayState.equals("samlLogin")) {
					relayState = SSOSAMLHandler.decode(relayState);
				}

				URI actualUri = new URI(relayState);
				String samlrequestProtocol = request.getScheme();
				int samlRequestPort = Integer.valueOf(request.getServerPort());

				if (actualUri.getPort() == -1 && (samlRequestPort == 80 || samlRequestPort == 443)) {
					isPortValid = true;
				}

				isValidUrl = samlrequestProtocol.equalsIgnoreCase(actualUri.getScheme()) && ((samlRequestPort == actualUri.getPort()) || isPortValid);
			}

			// samlLogin is tested before factorAuth, so a relay state that contains both gives
			// SAML_LOGIN.
			if (!isValidUrl) {
				return null;
			}
			else if (relayState.contains("samlLogin")) {
				return "SAML_LOGIN";
			}
			else if (relayState.contains("factorAuth")) {
				return "FACTOR_AUTHENTICATION";
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.INFO, e.getMessage());
		}

		return null;
	}

	/**
	 * Decodes a LogoutResponse from either binding. Returns true when it is schema-valid, has
	 * Success status, its config holds LOGIN_AUTH and any signature verifies. Every failure is
	 * printed and gives false. URL_CONFIG_ID must already be set as a request attribute.
	 */
	public static boolean isValidSAMLLogoutResponse(HttpServletRequest request) throws Exception
	{
		LogoutResponse logoutResponse = null;
		Status status = null;
		StatusCode statusCode = null;
		String urlConfigId = (String) request.getAttribute("URL_CONFIG_ID");

		try {
			DefaultBootstrap.bootstrap();

			MessageContext messageContext = new BasicSAMLMessageContext();
			messageContext.setInboundMessageTransport(new HttpServletRequestAdapter(request));

			String reqMethod = request.getMethod();
			BaseSAML2MessageDecoder httpDecoder = null;

			// POST uses the HTTP-POST binding; any other method is treated as HTTP-Redirect with
			// deflated content.
			if ("POST".equalsIgnoreCase(reqMethod)) {
				httpDecoder = new HTTPPostDecoder();
				((HTTPPostDecoder) httpDecoder).decode(messageContext);
			}
			else {
				httpDecoder = new HTTPRedirectDeflateDecoder();
				((HTTPRedirectDeflateDecoder) httpDecoder).decode(messageContext);
			}

			logoutResponse = (LogoutResponse) messageContext.getInboundMessage();

			String reqId = logoutResponse.getInResponseTo();
			// The pending logout entry is removed as soon as the response is decoded, before
			// validation. SAMLIDPLogoutThread therefore will not invalidate the session for it,
			// even if the checks below fail.
			deleteSAMLLogoutRequestId(reqId);

			try {
				new LogoutResponseSchemaValidator().validate(logoutResponse);
				status = logoutResponse.getStatus();
				new StatusSchemaValidator().validate(status);
				statusCode = status.getStatusCode();

				String statusMessage = statusCode.getValue();

				if (!SAML2_STATUSCODE_SUCCESS.equals(statusMessage)) {
					throw new Exception("ads.login.common.error.saml_response_status_not_success");
				}
			}
			catch (ValidationException ve) {
				ve.printStackTrace();
				throw new Exception("ads.login.common.error.unable_to_validate_saml_logout_response");
			}

			JSONObject samlConfig = getSAMLConfigDetails(urlConfigId);
			long reqModeBit = getAuthModeBitVsName("LOGIN_AUTH");
			long assignedAuthBit = samlConfig.getLong("AUTH_MODE_BIT");
			if ((reqModeBit & assignedAuthBit) != reqModeBit) {
				throw new Exception("ads.login.common.error.invalid_saml_config_id_found");
			}

			try {
				// An unsigned LogoutResponse is accepted, but a signed one must verify.
				if (logoutResponse.isSigned()) {
					validateSignature(logoutResponse, samlConfig);
				}
			}
			catch (SecurityException se) {
				throw new Exception("ads.login.common.error.invalid_saml_signature");
			}

			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Decodes a LogoutRequest and returns true when it is schema-valid, its config holds
	 * LOGIN_AUTH, any signature verifies, and its NameID equals the session's SAML_SUBJECT. The
	 * request id is stored as request attribute SAML_LOGOUT_REQUEST_ID before the checks, where
	 * getIDPLogoutDetails reads it to build the response.
	 */
	public static boolean isValidSAMLLogoutRequest(HttpServletRequest request) throws Exception
	{
		LogoutRequest logoutRequest = null;
		String urlConfigId = (String) request.getAttribute("URL_CONFIG_ID");

		try {
			DefaultBootstrap.bootstrap();

			MessageContext messageContext = new BasicSAMLMessageContext();
			messageContext.setInboundMessageTransport(new HttpServletRequestAdapter(request));

			String reqMethod = request.getMethod();
			BaseSAML2MessageDecoder httpDecoder = null;

			if ("POST".equalsIgnoreCase(reqMethod)) {
				httpDecoder = new HTTPPostDecoder();
				((HTTPPostDecoder) httpDecoder).decode(messageContext);
			}
			else {
				httpDecoder = new HTTPRedirectDeflateDecoder();
				((HTTPRedirectDeflateDecoder) httpDecoder).decode(messageContext);
			}

			logoutRequest = (LogoutRequest) messageContext.getInboundMessage();

			try {
				new LogoutRequestSchemaValidator().validate(logoutRequest);
			}
			catch (ValidationException ve) {
				ve.printStackTrace();
				throw new Exception("ads.login.common.error.unable_to_validate_saml_logout_request");
			}

			JSONObject samlConfig = getSAMLConfigDetails(urlConfigId);
			String reqId = logoutRequest.getID();
			request.setAttribute("SAML_LOGOUT_REQUEST_ID", reqId);

			long reqModeBit = getAuthModeBitVsName("LOGIN_AUTH");
			long assignedAuthBit = samlConfig.getLong("AUTH_MODE_BIT");
			if ((reqModeBit & assignedAuthBit) != reqModeBit) {
				throw new Exception("ads.login.common.error.invalid_saml_config_id_found");
			}

			try {
				if (logoutRequest.isSigned()) {
					validateSignature(logoutRequest, samlConfig);
				}
			}
			catch (SecurityException se) {
				throw new Exception("ads.login.common.error.invalid_saml_signature");
			}

			String samlSubjectSess = (String) request.getSession().getAttribute("SAML_SUBJECT");
			String samlSubject = logoutRequest.getNameID().getValue();

			// A session without SAML_SUBJECT, a request without a NameID value, or a different
			// subject each give false.
			if ((samlSubjectSess == null) || (samlSubject == null) || !samlSubject.equals(samlSubjectSess)) {
				return false;
			}
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Records an outstanding logout request id under authenticator SAML_AUTHENTICATOR; errors are
	 * printed, not thrown.
	 */
	public static void addSAMLLogoutRequestId(String requestId) throws Exception
	{
		try {
			DataObject dO = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row("ADSIAMIDPSAMLLogoutReqEntries");
			row.set("REQUEST_ID", requestId);
			row.set("IDP_AUTHENTICATOR", "SAML_AUTHENTICATOR");
			dO.addRow(row);
			CommonUtil.getPersistence().add(dO);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the entry for requestId. A null id passes a null criteria to the delete.
	 */
	public static void deleteSAMLLogoutRequestId(String requestId) throws Exception
	{
		try {
			Criteria crit = null;
			if (requestId != null) {
				crit = new Criteria(Column.getColumn("ADSIAMIDPSAMLLogoutReqEntries", "REQUEST_ID"), requestId, 0);
			}
			CommonUtil.getPersistence().delete(crit);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True while the logout id is still recorded; errors give false.
	 */
	public static boolean isSAMLLogoutRequestExists(String requestId)
	{
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSIAMIDPSAMLLogoutReqEntries", "REQUEST_ID"), requestId, 0);
			DataObject dO = CommonUtil.getPersistence().get("ADSIAMIDPSAMLLogoutReqEntries", crit);

			if (dO.isEmpty()) {
				return false;
			}

			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * An inner class, not static, so it can only be created through an instance, as startThread
	 * does. It holds the id of an outgoing logout request and the session to end if no
	 * LogoutResponse removes that id in time.
	 */
	public class SAMLIDPLogoutThread implements Runnable
	{
		String requestId;
		HttpSession session;

		public SAMLIDPLogoutThread(String requestId, HttpSession session)
		{
			this.requestId = requestId;
			this.session = session;
		}

		/**
		 * Runs the timer on the thread that startThread creates.
		 */
		@Override
		public void run()
		{
			clockTimer();
		}

		public void clockTimer()
		{
			try {
				// Waits 60000 ms, one minute. If isValidSAMLLogoutResponse has not deleted the id
				// by then, the session is invalidated and the id removed. If the session is
				// already invalid, invalidate throws IllegalStateException, the error is printed,
				// and the id stays recorded.
				Thread.sleep(60000);
				if (isSAMLLogoutRequestExists(requestId)) {
					session.invalidate();
					deleteSAMLLogoutRequestId(requestId);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each call starts one new thread running SAMLIDPLogoutThread for this id and session, and
	 * returns at once.
	 */
	public void startThread(String requestId, HttpSession session)
	{
		try {
			SAMLIDPLogoutThread logoutThread = new SAMLIDPLogoutThread(requestId, session);
			Thread t = new Thread(logoutThread);
			t.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Calls the logout hook stored for the config. SAML_LOGOUT_CLASS_LOCATION must name a class
	 * with a public no-argument constructor, and SAML_LOGOUT_METHOD_CALL a public method taking
	 * (HttpServletRequest, HttpServletResponse). A missing parameter, class or method, or an
	 * exception from the hook, is printed and ignored.
	 */
	public static void doLogout(String urlConfigId, HttpServletRequest request, HttpServletResponse response)
	{
		try {
			JSONObject samlConfigParams = getSAMLConfigDetails(urlConfigId);
			Class<?> samlLogoutClass = Class.forName(samlConfigParams.getString("SAML_LOGOUT_CLASS_LOCATION"));
			Object samlLogoutObj = samlLogoutClass.newInstance();
			Method samlLogoutMeth = samlLogoutObj.getClass().getMethod(samlConfigParams.getString("SAML_LOGOUT_METHOD_CALL"), HttpServletRequest.class, HttpServletResponse.class);
			samlLogoutMeth.invoke(samlLogoutObj, request, response);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
