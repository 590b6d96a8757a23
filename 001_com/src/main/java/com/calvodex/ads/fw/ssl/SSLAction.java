/*
 * Serves an SSL certificate admin screen as a Struts dispatch action: each public method handles
 * one request kind, writes a JSON status or a file to the response, and returns a forward looked
 * up with a null name. CSR generation stores the CSR file name in the HTTP session, and
 * downloadCSR later reads it back, so generateCSR must succeed first in the same session. Upload
 * paths copy files into the certificate directory through getCertificateDirFile, pass them to
 * SSLCertificationTool, and then run SSLHandler.applyCertificate. Failures are logged and turned
 * into an eSTATUS message, mostly through SSLErrorHandler codes.
 */
package com.calvodex.ads.fw.ssl;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.bouncycastle.openssl.PEMException;
import org.bouncycastle.util.encoders.DecoderException;
import org.json.JSONArray;
import org.json.JSONObject;

public class SSLAction extends DispatchAction {
    /**
     * Every failure in this class is logged at INFO level with a blank message, so the stack trace
     * carries all the detail.
     */
    private static Logger out = Logger.getLogger("ADSLogger");
    static ThreadLocal<String> generatedP12File = new ThreadLocal<>();
    static ThreadLocal<String> generatedP12FilePassword = new ThreadLocal<>();
    static ThreadLocal<String> primaryCertCN = new ThreadLocal<>();
    static ThreadLocal<JSONArray> sanNames = new ThreadLocal<>();

    /**
     * The success entry holds the bundle key as-is, while the failure entry is resolved through
     * the request's resource bundle.
     */
    public ActionForward generateCSR(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject status = new JSONObject();
        try {
            new SSLGenerationTool().createCSR(getSSLSettings(request));
            // The stored name is COMMON_NAME with each '*' replaced by '_' plus ".csr", so
            // "*.example.com" becomes "_.example.com.csr". A missing COMMON_NAME throws
            // NullPointerException here, and the catch turns that into the failure status.
            request.getSession().setAttribute("CSR_FILE_NAME", request.getParameter("COMMON_NAME").replace("*", "_") + ".csr");
            status.put("sSTATUS", "ads.admin.ssl_tool.csr_generation_success");
        }
        catch(Exception e) {
            out.log(Level.INFO, " ", e);
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            status.put("eSTATUS", rb.getString("ads.admin.ssl_tool.csr_generation_failed"));
        }
        response.getWriter().write(status.toString());
        // The JSON body is already written, so the forward is not used to render a page.
        return actionmapping.findForward(null);
    }

    public ActionForward applySelfSignedCertificate(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse servletResponse) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        JSONArray statusArr = new JSONArray();
        JSONObject response = new JSONObject();
        try {
            new SSLGenerationTool().applySelfSignedCertificate(getSSLSettings(request));
            String[] prodParam = request.getParameter("PRODUCTS") != null ? request.getParameter("PRODUCTS").split(",") : new String[]{CommonUtil.getProductId().toString()};
            // The handler fills statusArr, which is returned unchanged under CERT_APPLY_STATUS.
            new SSLHandler().applyCertificate(request, statusArr);
            response.put("CERT_APPLY_STATUS", statusArr);
        }
        catch(Exception e) {
            out.log(Level.INFO, " ", e);
            response.put("eSTATUS", rb.getString("ads.admin.ssl_tool.apply_selfsigned_certificate_falied"));
        }
        
        servletResponse.getWriter().write(response.toString());
        return actionmapping.findForward(null);
    }

    /**
     * Maps request parameters to the keys the generation tool reads, renaming some of them
     * (ORGANIZATION_UNIT to OU, CITY to LOCALITY, PUBLIC_KEY_LENGTH to KEY_LENGTH). Any exception
     * is logged and the partly filled object is still returned. With org.json, putting a null
     * value removes the key, so a missing parameter without a default leaves its key absent.
     */
    private JSONObject getSSLSettings(HttpServletRequest request) {
        JSONObject sslSettings = new JSONObject();
        try {
            String cn = request.getParameter("COMMON_NAME");
            sslSettings.put("COMMON_NAME", cn);
            sslSettings.put("OU", request.getParameter("ORGANIZATION_UNIT"));
            sslSettings.put("ORGANIZATION", request.getParameter("ORGANIZATION"));
            sslSettings.put("LOCALITY", request.getParameter("CITY"));
            sslSettings.put("STATE", request.getParameter("STATE"));
            sslSettings.put("COUNTRY_CODE", request.getParameter("COUNTRY_CODE"));
            sslSettings.put("PASSWORD", request.getParameter("PASSWORD"));
            String pkl = request.getParameter("PUBLIC_KEY_LENGTH");
            // A supplied key length stays a String, while the default is the Integer 2048, so
            // readers of KEY_LENGTH must accept both types.
            sslSettings.put("KEY_LENGTH", pkl != null ? pkl : Integer.valueOf(2048));

            String sanNames = request.getParameter("SAN_NAMES");
            // An absent or empty SAN list falls back to the common name, so COMMON_NAME
            // "host.local" with SAN_NAMES "" gives SAN_NAMES "host.local".
            sslSettings.put("SAN_NAMES", (sanNames != null && !Objects.equals(sanNames, "")) ? sanNames : cn);

            String alg = request.getParameter("SIGN_ALG");
            sslSettings.put("SIGN_ALG", alg != null ? alg : "RSA");

            String validity = request.getParameter("VALIDITY");
            // The same mixed typing applies here: a supplied validity is a String, and the default
            // is the Integer 90.
            sslSettings.put("VALIDITY", validity != null ? validity : Integer.valueOf(90));
        }
        catch(Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return  sslSettings;
    }

    public ActionForward downloadCSR(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Without a prior successful generateCSR in this session, the attribute is null and
        // nothing is written.
        String filename = (String) request.getSession().getAttribute("CSR_FILE_NAME");
        if(filename != null) {
            response.setContentType("text/html");
            response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");

            PrintWriter out = response.getWriter();
            // The session name is resolved through getCertificateDirFile, so a name leading
            // outside the certificate directory throws IllegalArgumentException. A missing file
            // throws FileNotFoundException, and both propagate out of this method. The file is
            // copied one byte at a time into the character writer.
            try(FileInputStream fileInputStream = new FileInputStream(getCertificateDirFile(filename))) {
                int i;
                while((i = fileInputStream.read()) != -1) {
                    out.write(i);
                }
            }
            out.close();
            // The download is counted only after the whole file has been written.
            SSLHandler.addMETrackEntry("CSR_DOWNLOAD_COUNT");
        }
        return actionmapping.findForward(null);
    }

    public ActionForward addNewCertificate(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse servletResponse) throws Exception {
        JSONArray statusArr = new JSONArray();
        FileOutputStream fOut = null;
        JSONObject response = new JSONObject();
        try {
            String type = request.getParameter("UPLOAD_TYPE");
            // The certificate directory is prepared before any branch copies a file into it.
            SSLCertificationTool.initCertDirectory();

            // UPLOAD_TYPE selects one of three modes. An unknown value throws
            // IllegalArgumentException and maps to code 00006019. A missing value makes the switch
            // throw NullPointerException, which reaches the last catch.
            switch (type) {
                case "CERT_FILE": {
                    JSONArray ca = FileUtil.getFilesFromRequest(request, "CA_FILES");
                    JSONObject certFile = FileUtil.getFileFromRequest(request, actionform, "CERT_FILE");
                    File[] caFiles = new File[ca.length()];
                    for (int i = 0; i < ca.length(); i++) {
                        // The CA files keep the order in which they were uploaded.
                        caFiles[i] = (File) ca.getJSONObject(i).get("FILE");
                    }
                    String fileName = certFile.getString("FILE_NAME");
                    File cert = getCertificateDirFile(fileName);
                    FileUtils.copyFile((File) certFile.get("FILE"), cert);
                    try {
                        // The format is the lowercased extension of the uploaded name, so
                        // "Server.PFX" is handled as "pfx".
                        SSLCertificationTool.handleCertFile(cert, caFiles, FilenameUtils.getExtension(fileName).toLowerCase(), request.getParameter("CERT_PASSWORD"));
                    } finally {
                        // The working copy is deleted whether or not handling succeeds.
                        FileUtils.deleteQuietly(cert);
                    }
                    break;
                }
                case "ZIP": {
                    JSONObject uploadedFile= FileUtil.getFileFromRequest(request, actionform, "ZIP");
                    File zipFile = (File) uploadedFile.get("FILE");
                    String fileName = uploadedFile.getString("FILE_NAME");
                    File targetZip = getCertificateDirFile(fileName);
                    fOut = new FileOutputStream(targetZip);
                    // The whole upload is read into memory before it is written to the certificate
                    // directory.
                    fOut.write(Files.readAllBytes(zipFile.toPath()));
                    fOut.close();
                    // This branch leaves the copied archive in the certificate directory.
                    SSLCertificationTool.HandleZIPUpload(targetZip, request.getParameter("ZIP_PASSWORD"));
                    break;
                }
                case "CERT_CONTENT": {
                    SSLCertificationTool.handleRawCertData(request.getParameter("CERT_CONTENT"), request.getParameter("KEY_PASS_PHRASE"));
                    break;
                }
                default: {
                    throw new IllegalArgumentException();
                }
            }
            // All three modes reach this step only if their handling did not throw. The tracking
            // key is built from the type, for example "ZIP_UPLOAD_COUNT".
            new SSLHandler().applyCertificate(request, statusArr);
            response.put("CERT_APPLY_STATUS", statusArr);
            SSLHandler.addMETrackEntry(type + "_UPLOAD_COUNT");
        }
        catch(CertificateException | PEMException | DecoderException e){
            out.log(Level.INFO, " ", e);
            response.put("eSTATUS", SSLErrorHandler.getErrorObject("00006006").getString("STATUS_MESSAGE"));
        }
        catch(IllegalArgumentException e){
            out.log(Level.INFO, " ", e);
            response.put("eSTATUS", SSLErrorHandler.getErrorObject("00006019").getString("STATUS_MESSAGE"));
        }
        catch (FileNotFoundException e) {
            out.log(Level.INFO, " ", e);
            response.put("eSTATUS", SSLErrorHandler.getErrorObject("00006030").getString("STATUS_MESSAGE"));
        }
        catch (Exception e) {
            out.log(Level.INFO, " ", e);
            // Any other exception's message is used as the error code passed to SSLErrorHandler.
            response.put("eSTATUS", SSLErrorHandler.getErrorObject(e.getMessage()).getString("STATUS_MESSAGE"));
        }
        finally {
            try {
                // Closes the archive stream when the ZIP branch failed before its own close.
                if (fOut != null) {
                    fOut.close();
                }
            }
            catch (Exception e){
                out.log(Level.INFO, " ", e);
            }
        }
        servletResponse.getWriter().write(response.toString());
        return actionmapping.findForward(null);
    }
    
    /**
     * Both SAN_NAMES and PRIMARY_CN arrive Base64-encoded, and the SAN value decodes to JSON array
     * text. Bytes become a String using the platform default charset. If decoding or the handler
     * throws, status stays the empty object and gets only the error entry.
     */
    public ActionForward applyCertificate(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject status = new JSONObject();
        try {
            JSONArray sanNames = new JSONArray(new String(Base64.decodeBase64(request.getParameter("SAN_NAMES"))));
            String primaryCertCN = new String(Base64.decodeBase64(request.getParameter("PRIMARY_CN")));
            status = SSLHandler.applyCertificate(request, primaryCertCN, sanNames);
        } 
        catch (Exception e) {
            out.log(Level.INFO, " ", e);
            status.put("eSTATUS", SSLErrorHandler.getErrorObject(e.getMessage()).getString("STATUS_MESSAGE"));
        }
        response.getWriter().write(status.toString());
        return actionmapping.findForward(null);
    }
    
    public ActionForward getSSLToolSettings(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject settings = new JSONObject();
        // The handler's settings are wrapped under a single "products" key.
        settings.put("products", SSLHandler.getSSLToolSettings());
        response.getWriter().write(settings.toString());
        return actionmapping.findForward(null);
    }
    
    /**
     * Resolves a name under SERVER_HOME/DEFAULT_CERTIFICATE_DIR. The canonical path must start
     * with the base path plus a separator, so "a/../../b.crt" or an absolute path throws
     * IllegalArgumentException. A name such as "." that resolves to the base directory itself is
     * rejected as well.
     */
    private static File getCertificateDirFile(String fileName) throws IOException {
        File baseDir = new File(SSLConstants.SERVER_HOME + File.separator + SSLConstants.DEFAULT_CERTIFICATE_DIR);
        File file = new File(baseDir, fileName);
        if (!file.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
            throw new IllegalArgumentException();
        }
        return file;
    }

    public ActionForward restartProduct(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // A missing or non-numeric PRODUCT_ID throws NumberFormatException, which this method does
        // not catch.
        Long productId = Long.valueOf(request.getParameter("PRODUCT_ID"));
        // Boolean.valueOf is true only for "true", ignoring case, so a missing or other value
        // means false.
        boolean isRequestFromParentProduct = Boolean.valueOf(request.getParameter("FROM_PARENT_PRODUCT"));
        response.getWriter().write(SSLHandler.restartProduct(productId, isRequestFromParentProduct).toString());
        return actionmapping.findForward(null);
    }
}
