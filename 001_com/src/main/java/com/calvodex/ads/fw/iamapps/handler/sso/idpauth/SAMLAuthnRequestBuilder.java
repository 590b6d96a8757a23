/*
 * Each public method fills a caller-supplied JSONObject with one encoded message and returns
 * nothing, reading its inputs and writing its results under fixed keys of that same object. All
 * three bootstrap OpenSAML once, create elements through its builder factory, give the message a
 * fresh "_"-prefixed random id and the SP_ISSUER_URL issuer, and pass it to encode. That step
 * marshals the message to XML, raw DEFLATE compresses it, then Base64 and URL encodes it for a
 * redirect query string.
 */
package com.calvodex.ads.fw.iamapps.handler.sso.idpauth;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLObject;
import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.SAMLVersion;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.NameIDPolicy;
import org.opensaml.saml2.core.SessionIndex;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

/**
 * Builds the SAML 2.0 messages this service provider sends to the identity provider over the
 * HTTP-Redirect binding (OpenSAML 2): the AuthnRequest of a login, the LogoutRequest of a logout
 * and the LogoutResponse to a logout the identity provider started. Each message is put into the
 * given configuration DEFLATE compressed, Base64 and URL encoded, with the id it was given.
 */
public class SAMLAuthnRequestBuilder {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Set only after DefaultBootstrap.bootstrap returns, so a bootstrap that throws is tried again
     * on the next call. Volatile lets the unsynchronized read see it once set.
     */
    private static volatile boolean bootstrapped = false;

    private static synchronized void bootstrap() throws Exception {
        if (!bootstrapped) {
            DefaultBootstrap.bootstrap();
            bootstrapped = true;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends SAMLObject> T build(QName name) {
        // The builder factory is empty until bootstrap runs. T is taken from the caller's
        // assignment, so the QName must belong to that type or the assignment fails with
        // ClassCastException.
        return ((SAMLObjectBuilder<T>) Configuration.getBuilderFactory().getBuilder(name)).buildObject();
    }

    private static Issuer issuer(String value) {
        Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(value);
        return issuer;
    }

    private static String newId() {
        // SAML ids are XML ID values, which may not start with a digit, and a UUID can. The
        // leading underscore makes the 33-character id valid.
        return "_" + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * In: SP_ISSUER_URL, ACS_URL, LOGIN_URL (the identity provider's sign-on address).
     * Out: IDP_SAML_LOGIN_REQUEST (encoded AuthnRequest) and SAML_REQUEST_ID.
     */
    public static void generateSAMLRequest(JSONObject samlConfiguration) throws Exception {
        bootstrap();
        AuthnRequest request = build(AuthnRequest.DEFAULT_ELEMENT_NAME);
        String id = newId();
        request.setID(id);
        request.setVersion(SAMLVersion.VERSION_20);
        request.setIssueInstant(new DateTime());
        // Asks the identity provider to answer by HTTP-POST to ACS_URL, although the request
        // itself travels in a redirect URL.
        request.setProtocolBinding(SAMLConstants.SAML2_POST_BINDING_URI);
        request.setAssertionConsumerServiceURL(samlConfiguration.getString("ACS_URL"));
        // Destination is set only when LOGIN_URL is present; ACS_URL and SP_ISSUER_URL are
        // required, and getString throws when they are absent.
        if (samlConfiguration.optString("LOGIN_URL", null) != null) {
            request.setDestination(samlConfiguration.getString("LOGIN_URL"));
        }
        request.setIssuer(issuer(samlConfiguration.getString("SP_ISSUER_URL")));
        NameIDPolicy policy = build(NameIDPolicy.DEFAULT_ELEMENT_NAME);
        policy.setAllowCreate(true);
        policy.setFormat(NameID.UNSPECIFIED);
        request.setNameIDPolicy(policy);
        // The configuration is changed in place. SAML_REQUEST_ID holds the same id as the
        // request's ID attribute.
        samlConfiguration.put("IDP_SAML_LOGIN_REQUEST", encode(request));
        samlConfiguration.put("SAML_REQUEST_ID", id);
    }

    /**
     * In: SP_ISSUER_URL, LOGOUT_URL, SAML_SUBJECT, SAML_NAMEID_FORMAT, SAML_SESSION_INDEX.
     * Out: IDP_SAML_LOGOUT_REQUEST (encoded LogoutRequest) and SAML_LOGOUT_REQUEST_ID.
     */
    public static void generateSAMLLogoutRequest(JSONObject samlConfiguration) throws Exception {
        bootstrap();
        LogoutRequest request = build(LogoutRequest.DEFAULT_ELEMENT_NAME);
        String id = newId();
        request.setID(id);
        request.setVersion(SAMLVersion.VERSION_20);
        request.setIssueInstant(new DateTime());
        request.setDestination(samlConfiguration.getString("LOGOUT_URL"));
        request.setIssuer(issuer(samlConfiguration.getString("SP_ISSUER_URL")));
        NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
        // A missing SAML_SUBJECT gives an empty NameID value, not an exception.
        nameId.setValue(samlConfiguration.optString("SAML_SUBJECT", ""));
        if (samlConfiguration.optString("SAML_NAMEID_FORMAT", null) != null) {
            nameId.setFormat(samlConfiguration.getString("SAML_NAMEID_FORMAT"));
        }
        request.setNameID(nameId);
        // The SessionIndex element is added only when the login stored a session index.
        if (samlConfiguration.optString("SAML_SESSION_INDEX", null) != null) {
            SessionIndex sessionIndex = build(SessionIndex.DEFAULT_ELEMENT_NAME);
            sessionIndex.setSessionIndex(samlConfiguration.getString("SAML_SESSION_INDEX"));
            request.getSessionIndexes().add(sessionIndex);
        }
        samlConfiguration.put("IDP_SAML_LOGOUT_REQUEST", encode(request));
        samlConfiguration.put("SAML_LOGOUT_REQUEST_ID", id);
    }

    /**
     * In: SP_ISSUER_URL, LOGOUT_URL, SAML_LOGOUT_REQUEST_ID (the request answered), SAML_STATUS.
     * Out: IDP_SAML_LOGOUT_RESPONSE (encoded LogoutResponse).
     */
    public static void generateSAMLLogoutResponse(JSONObject samlConfiguration) throws Exception {
        bootstrap();
        LogoutResponse response = build(LogoutResponse.DEFAULT_ELEMENT_NAME);
        response.setID(newId());
        response.setVersion(SAMLVersion.VERSION_20);
        response.setIssueInstant(new DateTime());
        response.setDestination(samlConfiguration.getString("LOGOUT_URL"));
        response.setInResponseTo(samlConfiguration.optString("SAML_LOGOUT_REQUEST_ID", null));
        response.setIssuer(issuer(samlConfiguration.getString("SP_ISSUER_URL")));
        StatusCode code = build(StatusCode.DEFAULT_ELEMENT_NAME);
        // Without SAML_STATUS the response reports success.
        code.setValue(samlConfiguration.optString("SAML_STATUS", StatusCode.SUCCESS_URI));
        Status status = build(Status.DEFAULT_ELEMENT_NAME);
        status.setStatusCode(code);
        response.setStatus(status);
        samlConfiguration.put("IDP_SAML_LOGOUT_RESPONSE", encode(response));
    }

    private static String encode(XMLObject message) throws Exception {
        Element element = Configuration.getMarshallerFactory().getMarshaller(message).marshall(message);
        String xml = XMLHelper.nodeToString(element);
        logger.log(Level.FINE, xml);
        // nowrap true gives raw DEFLATE with no zlib header or checksum, which the HTTP-Redirect
        // binding expects.
        Deflater deflater = new Deflater(Deflater.DEFLATED, true);
        deflater.setInput(xml.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Output is drained in chunks of up to 4096 bytes until finish() has flushed everything.
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        // Frees the Deflater's native memory. It is skipped if marshalling or writing throws
        // before this point.
        deflater.end();
        // URL encoding turns the Base64 characters +, / and = into percent escapes, so the value
        // can go straight into a query string.
        return URLEncoder.encode(Base64.getEncoder().encodeToString(out.toByteArray()), "UTF-8");
    }
}
