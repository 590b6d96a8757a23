package com.calvodex.ads.fw.iamapps.handler.sso.idpauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import com.calvodex.ads.fw.ssl.CertificateUtil;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.CookieManager;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.Deflater;
import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** The identity provider's certificate is the PUBLIC_KEY of a SAML log-in setting (rows as the settings store them). */
class SAMLIDPAuthServletTest {

    private static final String ISSUER = "https://idp.saml33.test/";
    private static final String LOGOUT = "https://idp.saml33.test/logout";
    private static KeyPair idp;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        idp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Principal name = new X500Principal("CN=saml33 idp");
        String certificate = Base64.getEncoder().encodeToString(new CertificateUtil().signCert(idp, name, name, 1, null).getEncoded());
        ProgramRunning.sql("insert into \"adsiamidpauthconfig\" (\"auth_config_id\", \"auth_mode_bit\", \"idp_authenticator_id\", \"is_enabled\", \"url_config_id\")"
                + " values (9203301, 1, 1, true, 'saml33')");
        ProgramRunning.sql("insert into \"adsiamidpauthconfigparams\" values (9203301, 'ISSUER_URL', ?), (9203301, 'PUBLIC_KEY', ?), (9203301, 'LOGOUT_URL', ?)",
                ISSUER, certificate, LOGOUT);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"adsiamidpauthconfigparams\" where \"auth_config_id\" = 9203301");
        ProgramRunning.sql("delete from \"adsiamidpauthconfig\" where \"auth_config_id\" = 9203301");
    }

    /** The log-in answer to the identity provider's response for the user, signed by the key; the session's page after it. */
    private static int[] logIn(String user, PrivateKey key) throws Exception {
        return logIn(HttpClient.newBuilder().cookieHandler(new CookieManager()).build(), user, key, "");
    }

    /** As above, with an assertion whose audience and bearer recipient are the service provider address (none when empty). */
    private static int[] logIn(HttpClient browser, String user, PrivateKey key, String serviceProvider) throws Exception {
        String destination = "http://localhost:" + System.getProperty("http.port") + "/samlLogin/saml33";
        String now = Instant.now().toString();
        String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
                + " ID=\"_r33\" Version=\"2.0\" IssueInstant=\"" + now + "\" Destination=\"" + destination + "\"><saml:Issuer>" + ISSUER + "</saml:Issuer>"
                + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
                + "<saml:Assertion ID=\"_a33\" Version=\"2.0\" IssueInstant=\"" + now + "\"><saml:Issuer>" + ISSUER + "</saml:Issuer>"
                + "<saml:Subject><saml:NameID>" + user + "</saml:NameID>" + (serviceProvider.isEmpty() ? "" : "<saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\">"
                        + "<saml:SubjectConfirmationData Recipient=\"" + serviceProvider + "\"/></saml:SubjectConfirmation>") + "</saml:Subject>"
                + "<saml:Conditions NotBefore=\"" + Instant.now().minusSeconds(60) + "\" NotOnOrAfter=\"" + Instant.now().plusSeconds(300) + "\">"
                + (serviceProvider.isEmpty() ? "" : "<saml:AudienceRestriction><saml:Audience>" + serviceProvider + "</saml:Audience></saml:AudienceRestriction>") + "</saml:Conditions>"
                + "<saml:AuthnStatement AuthnInstant=\"" + now + "\" SessionIndex=\"_s33\"/></saml:Assertion></samlp:Response>";
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        Element response = document.getDocumentElement();
        response.setIdAttributeNS(null, "ID", true);
        XMLSignatureFactory signatures = XMLSignatureFactory.getInstance("DOM");
        Reference reference = signatures.newReference("#_r33", signatures.newDigestMethod(DigestMethod.SHA256, null),
                List.of(signatures.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                        signatures.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
        signatures.newXMLSignature(signatures.newSignedInfo(signatures.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                signatures.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), List.of(reference)), null)
                .sign(new DOMSignContext(key, response, response.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:protocol", "Status").item(0)));
        StringWriter signed = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(signed));

        String samlResponse = Base64.getEncoder().encodeToString(signed.toString().getBytes(StandardCharsets.UTF_8));
        ProgramRunning.send(browser, "/samlLogin/saml33", "SAMLResponse=" + URLEncoder.encode(samlResponse, StandardCharsets.UTF_8));
        // the browser follows the servlet's redirect to the log-in step
        HttpResponse<String> login = ProgramRunning.send(browser, "/j_security_check?j_username=" + user + "&j_password=******&AUTHRULE_NAME=SAML&IS_SAML_LOGIN=true", null);
        return new int[] {login.statusCode(), ProgramRunning.send(browser, "/AppsPaneAction.do?methodToCall=securityTokenValidator", null).statusCode()};
    }

    @Test
    void aResponseSignedByTheIdentityProviderLogsItsUserIn() throws Exception {
        int[] answers = logIn("admin", idp.getPrivate());
        assertEquals(List.of(302, 200), List.of(answers[0], answers[1]));
    }

    @Test
    void anAssertionForAnotherServiceProviderIsRefused() throws Exception {
        int[] answers = logIn(HttpClient.newBuilder().cookieHandler(new CookieManager()).build(), "admin", idp.getPrivate(), "https://other-sp.saml33.test/acs");
        assertEquals(List.of(401, 401), List.of(answers[0], answers[1]));
    }

    @Test
    void aResponseSignedByAnotherKeyIsRefused() throws Exception {
        int[] answers = logIn("admin", KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        assertEquals(List.of(401, 401), List.of(answers[0], answers[1]));
    }

    /** The answer to the identity provider's logout request, for which no signature is made, is sent unsigned instead of with "Signature=null". */
    @Test
    void theAnswerToALogoutRequestOfTheIdentityProviderHasNoEmptySignature() throws Exception {
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        logIn(browser, "admin", idp.getPrivate(), "");
        String request = "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_l33\""
                + " Version=\"2.0\" IssueInstant=\"" + Instant.now() + "\"><saml:Issuer>" + ISSUER + "</saml:Issuer><saml:NameID>admin</saml:NameID></samlp:LogoutRequest>";
        Deflater deflater = new Deflater(Deflater.DEFLATED, true);
        deflater.setInput(request.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        byte[] deflated = new byte[4096];
        String samlRequest = Base64.getEncoder().encodeToString(Arrays.copyOf(deflated, deflater.deflate(deflated)));
        HttpResponse<String> answer = ProgramRunning.send(browser, "/samlLogout/saml33?SAMLRequest=" + URLEncoder.encode(samlRequest, StandardCharsets.UTF_8), null);
        String location = answer.headers().firstValue("Location").orElse("");
        assertTrue(location.startsWith(LOGOUT + "?SAMLResponse="), answer.statusCode() + " " + location);
        assertFalse(location.contains("Signature="), location);
    }
}
