/*
 * Keeps the push-manager settings for iOS enrollment in the database and builds the key,
 * certificate and profile files that enrollment needs. Most methods read or write the first row of
 * ADSMPMProperties (unique ID, step, server name, port, protocol, organization token,
 * configuration type) or of ADSMPMAPNsDetails (the push certificate's UID, common name, dates,
 * email and renewal flag). The file steps depend on each other. createCSR ensures a unique ID and
 * writes identity.csr and identity.key. createApns pairs an uploaded certificate with a private
 * key into PushCert.p12, records its details and calls template, which fills Enroll.mobileconfig
 * from PushCert.p12 and the certnew.cer that writeCACertificate writes. The unique ID doubles as
 * the PKCS#12 password, and organization registration goes through CreatorAPI, with the returned
 * server details stored by addOrgDetails.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.profile.ios;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.CreatorAPI;
import com.calvodex.ads.fw.mobile.mobilemanager.enrollment.DeviceEnrollHandler;
import com.calvodex.ads.fw.mobile.mobilemanager.mdm.IOSOperations;
import com.calvodex.ads.fw.mobile.mobilemanager.mdm.MDMConstants;
import com.calvodex.ads.fw.ssl.CertificateUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FileUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.x500.X500Principal;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.Store;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every member is static and the class keeps no instance state; the state it shares between calls
 * lives in the two tables and in the files under MDM_CERTS_DIR.
 */
public class IOSProfileConfigHandler {
    private static Logger out = Logger.getLogger(IOSProfileConfigHandler.class.getName());

    static {
        // Registering the Bouncy Castle provider once at class load lets signMobileConfig ask for
        // the provider by the name "BC"; without this, building its signer and digest calculator
        // would fail and the profile would come back unsigned.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Returns true at the first element with this tag whose SSLEnabled attribute is exactly
     * "true". The match is case-sensitive, so "TRUE" or "yes" do not count, and a document with no
     * such element, or none with the attribute, gives false.
     */
    public static boolean checkSSL(Element root, String tagName) {
        NodeList nodelist = root.getElementsByTagName(tagName);
        for(int i=0;i<nodelist.getLength();i++) {
            Node node = nodelist.item(i);
            // getElementsByTagName searches all descendants of root, not only its direct children;
            // the node-type test guards the cast to Element below.
            if(node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element)nodelist.item(i);
                if(element.hasAttribute("SSLEnabled")) {
                    String sslVal = element.getAttribute("SSLEnabled");
                    if(sslVal.equals("true")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reads server.xml at a path relative to the process's working directory, written with
     * backslash separators, and reports whether any Connector element has SSL enabled. A missing
     * file, a parse error or any other exception is logged and reported as false, the same as a
     * config without SSL.
     */
    public static boolean verifyServerXML() {
        boolean result = false;
        try {
            File serverXML = new File("..\\conf\\server.xml");
            Document doc = IOSOperations.parseXmlFile(new FileInputStream(serverXML));
            Element root = doc.getDocumentElement();
            result = checkSSL(root,"Connector");
            out.log(Level.INFO,"verifyServerXML SSL result - "+result);
        } catch(Exception e) {
            out.log(Level.WARNING,Arrays.toString(e.getStackTrace()));
        }
        return result;
    }

    /**
     * Copies each key of the JSON into the column of the same name on the first ADSMPMProperties
     * row, then saves the row. Each value is cast to String, so a number or boolean value throws
     * before updateRow and none of the changes are saved. With an empty table nothing is written,
     * since no row is created here.
     */
    public static void setMPMProperties(JSONObject mpmProperties) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria) null);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSMPMProperties");
                Iterator it = mpmProperties.keys();
                while(it.hasNext()) {
                    String key = (String) it.next();
                    String val = (String) mpmProperties.get(key);
                    row.set(key,val);
                }
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when a first row exists and its CSR_UNIQUE_ID is non-null; an empty table, a null
     * ID or any lookup error all give false.
     */
    public static Boolean checkDBForUniqueID() throws Exception {
        try {
            DataObject dObj = CommonUtil.getPersistence().get("ADSMPMProperties",(Criteria) null);
            Iterator it = dObj.getRows("ADSMPMProperties",(Criteria) null);
            if(it.hasNext()) {
                Row r = (Row) it.next();
                if(r.get("CSR_UNIQUE_ID") != null) {
                    return true;
                }
            }
        } catch(Exception e) {
            out.log(Level.WARNING,Arrays.toString(e.getStackTrace()));
        }
        return false;
    }

    /**
     * Adds a row holding a fresh random UUID as CSR_UNIQUE_ID, but only when the table has no
     * rows. If a row already exists it is left unchanged and "Success" is still returned;
     * putSteptoDB is the method here that fills a missing ID into an existing row.
     */
    public static String addUniqueIDtoDB() throws Exception {
        try {
            DataObject dObj = CommonUtil.getPersistence().get("ADSMPMProperties",(Criteria) null);
            Iterator it = dObj.getRows("ADSMPMProperties",(Criteria) null);
            if(!it.hasNext()) {
                String uuid = UUID.randomUUID().toString();
                Row r = new Row("ADSMPMProperties");
                r.set("CSR_UNIQUE_ID",uuid);
                dObj.addRow(r);
                CommonUtil.getPersistence().update(dObj);
            }
            return "Success";
        } catch(Exception e) {
            out.log(Level.WARNING,Arrays.toString(e.getStackTrace()));
        }
        return "error";
    }

    /**
     * Stores the DNS name, port and protocol on the first row and returns true only when that row
     * existed. With an empty table no row is inserted and the result is false, so callers need a
     * row from addUniqueIDtoDB or putSteptoDB first.
     */
    public static Boolean addServerSettings(String dnsName, String port, String protocol) throws Exception {
        Boolean status = false;
        try {
            DataObject dObj = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria) null);
            Iterator it = dObj.getRows("ADSMPMProperties", (Criteria) null);
            if (it.hasNext()) {
                out.log(Level.INFO, "UNIQUEID table was already populated");
                Row r = dObj.getFirstRow("ADSMPMProperties");
                r.set("DNS_NAME", dnsName);
                r.set("PORT", port);
                r.set("PROTOCOL", protocol);
                dObj.updateRow(r);
                CommonUtil.getPersistence().update(dObj);
                status = true;
            }
            CommonUtil.getPersistence().update(dObj);
        } catch(Exception e) {
            out.log(Level.WARNING,Arrays.toString(e.getStackTrace()));
        }
        return status;
    }

    /**
     * Returns the first row's CSR_UNIQUE_ID as text, or null for an empty table. A row whose ID
     * column is null makes toString throw, which is logged and also ends in null.
     */
    public static String getUniqueID() throws Exception {
        try {
            DataObject dObj = CommonUtil.getPersistence().get("ADSMPMProperties",(Criteria) null);
            Iterator it = dObj.getRows("ADSMPMProperties",(Criteria) null);
            if (it.hasNext()) {
                Row r = (Row) it.next();
                return r.get("CSR_UNIQUE_ID").toString();
            }
        } catch(Exception e) {
            out.log(Level.WARNING,Arrays.toString(e.getStackTrace()));
        }
        return null;
    }

    /**
     * Records the setup step. On an empty table it inserts a row with STEP only, so that new row
     * has no unique ID yet. On an existing row it updates STEP and assigns a random UUID when
     * CSR_UNIQUE_ID is still null. Returns true when the save succeeds and false after a logged
     * error.
     */
    public static Boolean putSteptoDB(String step) throws Exception {
        try {
            DataObject dObj = CommonUtil.getPersistence().get("ADSMPMProperties",(Criteria) null);
            Iterator it = dObj.getRows("ADSMPMProperties",(Criteria) null);
            if(!it.hasNext()) {
                Row r = new Row("ADSMPMProperties");
                r.set("STEP",step);
                dObj.addRow(r);
                CommonUtil.getPersistence().update(dObj);
            }
            else {
                Row r = dObj.getFirstRow("ADSMPMProperties");
                r.set("STEP",step);
                if(r.get("CSR_UNIQUE_ID") == null) {
                    String uuid = UUID.randomUUID().toString();
                    r.set("CSR_UNIQUE_ID",uuid);
                }
                dObj.updateRow(r);
                CommonUtil.getPersistence().update(dObj);
            }
            return true;
        } catch(Exception e) {
            out.log(Level.WARNING,Arrays.toString(e.getStackTrace()));
        }
        return false;
    }

    /**
     * Returns the first row's STEP as text; an empty table gives null, and a null STEP column
     * throws inside toString and also ends in null after logging.
     */
    public static String getStepfromDB() throws Exception {
        try {
            DataObject dObj = CommonUtil.getPersistence().get("ADSMPMProperties",(Criteria) null);
            Iterator it = dObj.getRows("ADSMPMProperties",(Criteria) null);
            if(it.hasNext()) {
                Row r = (Row) it.next();
                return r.get("STEP").toString();
            }
        } catch(Exception e) {
            out.log(Level.WARNING,Arrays.toString(e.getStackTrace()));
        }
        return null;
    }

    /**
     * Asks the JVM for the local machine's host name. This can differ from getHostName, which
     * returns the DNS_NAME stored in the database. On failure it returns an empty string rather
     * than null.
     */
    public static String getServerName() throws Exception {
        String hostname="";
        try{
            InetAddress inetAddress = InetAddress.getLocalHost();
            hostname = inetAddress.getHostName();
        } catch(Exception e) {
            out.log(Level.WARNING,Arrays.toString(e.getStackTrace()));
        }
        return hostname;
    }

    /**
     * Generates a new RSA key pair and a PKCS#10 request for it, writing the request as PEM and
     * the private key as DER into MDM_CERTS_DIR. Each call replaces both files, so a certificate
     * issued for an earlier request no longer matches the stored key. Failures in key generation,
     * subject parsing or file writing propagate to the caller.
     */
    public static JSONObject createCSR(JSONObject sslSettings) throws Exception{
        JSONObject jStatus = new JSONObject();
        // The unique ID is created before any key material, because createApns and template later
        // read it as the PKCS#12 password.
        if(!checkDBForUniqueID()) {
            if(addUniqueIDtoDB().equals("error")) {
                jStatus.put("error", "ads.configuration.mdm.pushmanager_settings.csr_generation.error_in_DB");
            } else {
                out.log(Level.INFO,"New password for MPM has been created");
            }
        }


        // Builds the subject as an RFC 2253 string from the non-blank entries, joined with ", ".
        // For example {CN:"mdm", O:"Acme", OU:""} gives "CN=mdm, O=Acme" in the JSON's key order.
        // Values go through escapeSpecialChar, so a comma, quote or semicolon stays inside its
        // value. An all-blank input gives an empty subject.
        Iterator it = sslSettings.keys();
        boolean isFirst = true;
        StringBuilder ldapName = new StringBuilder();
        while (it.hasNext()) {
            String key = (String) it.next();
            String val = (String) sslSettings.get(key);
            if (val != null && !val.trim().equals("")) {
                if (!isFirst) {
                    ldapName.append(", ");
                }
                ldapName.append(key).append("=").append(escapeSpecialChar(val));
                isFirst = false;
            }
        }
        //generating keypair
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        // 2048-bit RSA; the same private key signs this request and must later be paired with the
        // certificate issued for it.
        keyGen.initialize(2048);
        KeyPair keyPair = keyGen.generateKeyPair();
        PrivateKey privateKey = keyPair.getPrivate();
        PublicKey publicKey = keyPair.getPublic();

        //creating X500 name
        X500Principal subject = new X500Principal(ldapName.toString());
        // The request is signed with its own private key, which shows the holder has that key.
        // This builder uses the default provider, unlike signMobileConfig, which names "BC".
        ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256withRSA").build(privateKey);

        //create CSR
        PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subject, publicKey);
        PKCS10CertificationRequest csr = builder.build(contentSigner);

        // JcaPEMWriter emits the request as a PEM "CERTIFICATE REQUEST" block; FileWriter
        // overwrites any previous identity.csr.
        JcaPEMWriter pemWriter = new JcaPEMWriter(new FileWriter(new File(MDMConstants.MDM_CERTS_DIR, "identity.csr")));
        pemWriter.writeObject(csr);
        pemWriter.close();

        // This path is built by string concatenation, unlike the File(dir, name) form above, so it
        // is correct only when MDM_CERTS_DIR ends with a path separator; the same holds for every
        // MDM_CERTS_DIR + name path in this class.
        encodePrivateKey(privateKey, MDMConstants.MDM_CERTS_DIR + "identity.key");
        jStatus.put("success", "ads.configuration.mdm.pushmanager_settings.csr_generation.success");
        return jStatus;
    }


    /**
     * Writes the key's PKCS#8 bytes as raw DER, not PEM, to destPath, replacing any existing file.
     * The two catch clauses only rethrow, so failures reach the caller unchanged. The finally
     * block closes the stream if the write failed partway; closing an already-closed
     * FileOutputStream has no effect.
     */
    public static void encodePrivateKey(PrivateKey privateKey, String destPath) throws Exception {
        out.log(Level.INFO,"Encoding private key - identity.key");
        // For a JCA private key, getEncoded already returns PKCS#8 DER, so wrapping it in
        // PKCS8EncodedKeySpec writes the same bytes.
        PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(privateKey.getEncoded());
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(destPath));
            fos.write(pkcs8EncodedKeySpec.getEncoded());
            fos.close();
        } catch (FileNotFoundException ex) {
            throw ex;
        } catch (IOException ex) {
            throw ex;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Validates an uploaded push certificate and, if accepted, rebuilds PushCert.p12 from it and
     * the given private key, stores its details and regenerates Enroll.mobileconfig. The result
     * holds a success or an error message key. If the properties table is empty, it returns an
     * empty object with neither key.
     */
    public static JSONObject createApns(String appleEmailID, String privateKeyPath, String pemFilePath) throws Exception {
        JSONObject jstatus = new JSONObject();
        boolean p12Replaced = false;
        try {
            //Get Password from the DB
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria) null);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSMPMProperties");
                // The CSR_UNIQUE_ID column is the PKCS#12 password passed to createPKCS12File
                // below; template later writes the same value into the profile.
                String password = (String) row.get("CSR_UNIQUE_ID");
                PrivateKey privateKey = CertificateUtil.readPrivateKey(new File(privateKeyPath));
                X509Certificate x509Cert = CertificateUtil.readX509Certificate(new File(pemFilePath));
                // The chain stored in the PKCS#12 holds only the uploaded certificate itself.
                ArrayList<X509Certificate> certList = new ArrayList<X509Certificate>();
                certList.add(x509Cert);
                //Checks Certificate expired or not
                Long expiryTime = x509Cert.getNotAfter().getTime();
                // An expired upload is rejected and the uploaded PEM is removed. This runs before
                // the old p12 is replaced, so an expired upload leaves the existing push
                // certificate on disk.
                if (System.currentTimeMillis() > expiryTime) {
                    out.log(Level.INFO, "Uploaded expired APNs certificate");
                    jstatus.put("error", "ads.configuration.mdm.pushmanager_settings.apns_certificate.expired");
                    FileUtil.deleteFile(MDMConstants.MDM_CERTS_DIR + "MDM_ Northwind Traders_Certificate.pem");
                    return jstatus;
                }

                // UID and CN come from the certificate subject. A subject missing either usually
                // throws inside readAPNsCertInfo and lands in the catch block below with the
                // generic error.
                Hashtable apnsInfo = readAPNsCertInfo(x509Cert);                //Checks whether apns topics are not empty
                String userID = (String) apnsInfo.get("UserID");
                String commonName = (String) apnsInfo.get("CN");

                // An empty UID or CN rejects the file with the subject error, before anything on
                // disk or in the database changes.
                if ((userID == null) || (commonName == null) || (userID.equals("")) || (commonName.equals(""))) {
                    jstatus.put("error", "ads.configuration.mdm.pushmanager_settings.file_upload.error_message.file_subj_error");
                } else {
                    // getAPNSInfo returns an empty object when no push certificate is stored yet,
                    // so a first-time upload skips the renewal UID check.
                    JSONObject apnsDetails = getAPNSInfo();
                    if((apnsDetails != null) && (apnsDetails.length() != 0)) {
                        // When a renewal is flagged, the new certificate must carry the same UID
                        // as the stored one. A renewal with a different UID is rejected and the
                        // uploaded PEM is deleted. If IS_RENEWAL is null in the row, this unboxing
                        // throws and the catch block below deletes the uploaded PEM.
                        boolean isAPNsRenewal = (Boolean) apnsDetails.get("IS_RENEWAL");
                        if(isAPNsRenewal) {
                            String certificateUID = (String) apnsDetails.get("CERTIFICATE_UID");
                            if(!userID.equals(certificateUID)) {
                                jstatus.put("error", "ads.configuration.mdm.pushmanager_settings.file_upload.error_message.certificate.mismatch");
                                FileUtil.deleteFile(MDMConstants.MDM_CERTS_DIR + "MDM_ Northwind Traders_Certificate.pem");
                                return jstatus;
                            }
                        }
                    }
                    //Deleting Old .P12 file
                    p12Replaced = true;
                    FileUtil.deleteFile(MDMConstants.MDM_CERTS_DIR + "PushCert.p12");
                    // Creation uses MDM_CERTS_DIR_REL_PATH while deletion above and reading in
                    // template use MDM_CERTS_DIR; both must point at the same folder for the new
                    // file to replace the old one.
                    CertificateUtil.createPKCS12File(x509Cert, certList, privateKey, password, MDMConstants.MDM_CERTS_DIR_REL_PATH+"PushCert.p12");
                    apnsInfo.put("AppleEmail", appleEmailID);
                    // template runs only if addAPNsInfo succeeded, and receives the certificate
                    // UID as the push topic. If either fails the new PushCert.p12 stays on disk
                    // and the no_template error is returned.
                    if (addAPNsInfo(apnsInfo) && template(userID).equals("success")) {
                        jstatus.put("success", "ads.configuration.mdm.pushmanager_settings.file_upload.success_message_final");
                    } else
                        jstatus.put("error", "ads.configuration.mdm.pushmanager_settings.file_upload.error_message.no_template");
                }
            }
        }
        catch (Exception e) {
            // Any exception, including one from template's database reads, ends here. The uploaded
            // PEM is removed, and the new PKCS#12 is removed only when p12Replaced shows the old
            // one was already deleted.
            out.log(Level.WARNING," Expection while Creating APNs Certificate :: ",e);
            jstatus.put("error", "ads.configuration.mdm.pushmanager_settings.file_upload.error_message");
            FileUtil.deleteFile(MDMConstants.MDM_CERTS_DIR + "MDM_ Northwind Traders_Certificate.pem");
            if (p12Replaced) {
                FileUtil.deleteFile(MDMConstants.MDM_CERTS_DIR + "PushCert.p12");
            }
        }
        return jstatus;
    }

    /**
     * Collects the subject's UID and CN and the validity dates as epoch milliseconds under the
     * keys addAPNsInfo reads. org.json's get throws on an absent key and Hashtable rejects null
     * values, so a missing field surfaces as an exception, not as a null entry.
     */
    public static Hashtable readAPNsCertInfo(X509Certificate apnsCert) throws Exception {
        Hashtable apnsInfo = new Hashtable();
        JSONObject apnsCN = CertificateUtil.getCertificateSubject(apnsCert);
        apnsInfo.put("UserID", (String) apnsCN.get("UID"));
        apnsInfo.put("CN", (String) apnsCN.get("CN"));

        apnsInfo.put("CreationDate", apnsCert.getNotBefore().getTime());
        apnsInfo.put("ExpiryDate", apnsCert.getNotAfter().getTime());

        return apnsInfo;
    }

    /**
     * Saves push-certificate details keyed by certificate UID and returns true on success. With a
     * new UID, every row in ADSMPMAPNsDetails is deleted before the new row is added, so the table
     * then holds that one certificate, and the renewal flag stays unset. With a UID already
     * stored, that record's name, dates and email are updated. Any exception gives false.
     */
    public static boolean addAPNsInfo(Hashtable apnsInfo) {
        boolean status=false;
        try {

            out.log(Level.INFO,"Adding APNs certificate Info into DB");
            String certUID = (String) apnsInfo.get("UserID");
            String commonName = (String) apnsInfo.get("CN");
            Long creationDate = (Long) apnsInfo.get("CreationDate");
            Long expiryDate = (Long) apnsInfo.get("ExpiryDate");
            String appleEmail = (String) apnsInfo.get("AppleEmail");


            // Selects the stored rows whose CERTIFICATE_UID matches this certificate's UID.
            Criteria cri = new Criteria(new Column("ADSMPMAPNsDetails", "CERTIFICATE_UID"), certUID, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMAPNsDetails", cri);
            if(dataObject.isEmpty()) {
                Row row = new Row("ADSMPMAPNsDetails");
                row.set("COMMON_NAME", commonName);
                row.set("CERTIFICATE_UID", certUID);
                row.set("CREATION_DATE", creationDate);
                row.set("EXPIRY_DATE", expiryDate);
                row.set("APPLE_EMAIL", appleEmail);
                dataObject.addRow(row);

                // The new row is already staged in dataObject, and the delete runs through the
                // separate PersistenceLite handle. The old rows must be gone before add, or the
                // table would keep the previous certificate alongside the new one.
                DeleteQuery deleteQuery = new DeleteQueryImpl("ADSMPMAPNsDetails");
                CommonUtil.getPersistenceLite().delete(deleteQuery);

                CommonUtil.getPersistence().add(dataObject);
            } else {
                Iterator it = dataObject.getRows("ADSMPMAPNsDetails");
                Row row = (Row) it.next();
                Row updateRow = new Row("ADSMPMAPNsDetails");
                updateRow.set("COMMON_NAME", commonName);
                updateRow.set("CERTIFICATE_UID", row.get("CERTIFICATE_UID"));
                updateRow.set("CREATION_DATE", creationDate);
                updateRow.set("EXPIRY_DATE", expiryDate);
                updateRow.set("APPLE_EMAIL", appleEmail);
                // IS_RENEWAL is set only when the flag is currently true, read from the table's
                // first row; otherwise the update row leaves that column unset.
                if(isAPNsRenewal()) {
                    updateRow.set("IS_RENEWAL", true);
                }
                dataObject.updateRow(updateRow);
                CommonUtil.getPersistence().update(dataObject);
            }

            status=true;

        }catch(Exception e){
            status=false;
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Fills the bundled profile template line by line and writes the result to
     * Enroll.mobileconfig, returning "success" or "error". The unique ID, port and DNS name are
     * read before the try block, so a null column there throws straight to the caller. With an
     * empty table they stay null and appear as "null" in the URLs and password.
     */
    public static String template(String topic) throws Exception{
        out.log(Level.INFO,"Generating Profile file - Enroll.mobileconfig");
        String message = "success";
        BufferedReader br = null;
        BufferedWriter bw = null;
        InputStream fis = null;
        String line = null;
        String port = null;
        String serverName = null;
        String organization = "NORTHWIND";
        String certpass = null;
        DataObject dObj = CommonUtil.getPersistence().get("ADSMPMProperties",(Criteria) null);
        Iterator it = dObj.getRows("ADSMPMProperties",(Criteria) null);
        if(it.hasNext()) {
            Row r = (Row) it.next();
            certpass = r.get("CSR_UNIQUE_ID").toString();
            port = r.get("PORT").toString();
            serverName = r.get("DNS_NAME").toString();
        }
        String contextPath = IOSProfileConfigHandler.getContextPath();
        // All three URLs are fixed to https whatever the stored PROTOCOL is. Host and port come
        // from DNS_NAME and PORT, and the check-in and fetch URLs insert the context path from
        // getContextPath, while the app catalog URL does not.
        String S_URL = "https://"+serverName+":"+port+contextPath+"/MPMFetchTask?USER_NAME";
        String C_URL = "https://"+serverName+":"+port+contextPath+"/MPMcheckin?USER_NAME";
        String appCatalog_URL = "https://"+serverName+":"+port+"/m/mAppCatalog?USER_NAME";
        String companyName = "Fabrikam MDM Config";
        try {
            // getResourceAsStream returns null when the template is missing from the classpath;
            // the InputStreamReader then throws, and the method reports "error".
            InputStream in = IOSProfileConfigHandler.class.getResourceAsStream("/com/calvodex/ads/fw/mobile/mobilemanager/profile/ios/ProfileTemplate.mobileconfig");
            br = new BufferedReader(new InputStreamReader(in));
            String enrollpath = MDMConstants.MDM_CERTS_DIR +"Enroll.mobileconfig";

            UUID uuid1 = UUID.randomUUID();
            UUID uuid2 = UUID.randomUUID();
            UUID uuid3 = UUID.randomUUID();
            UUID uuid4 = UUID.randomUUID();
            // PushCert.p12 and certnew.cer must both exist, from createApns and
            // writeCACertificate. A missing file throws and yields "error", which leaves any
            // partly written profile in place.
            fis = new FileInputStream(new File(MDMConstants.MDM_CERTS_DIR, "PushCert.p12"));
            byte[] csrBytes = new byte[fis.available()];
            fis.read(csrBytes);
            fis.close();
            String csr = Base64.encodeBase64String(csrBytes);
            fis = new FileInputStream(new File(MDMConstants.MDM_CERTS_DIR, "certnew.cer"));
            csrBytes = new byte[fis.available()];
            fis.read(csrBytes);
            fis.close();
            String server_cert = Base64.encodeBase64String(csrBytes);
            bw = new BufferedWriter(new FileWriter(enrollpath));
            // Every placeholder is checked on every line, in this fixed order. String.replace
            // substitutes all occurrences in the line, and later checks see the text already
            // substituted. Each line is written with a "\n" ending in the platform's default
            // charset, whatever the template used.
            while((line = br.readLine()) != null) {
                // Each of the four UUIDs is freshly random on every call, so two generated
                // profiles never share these identifiers.
                if(line.contains("UUID1")) {
                    line = line.replace("UUID1",uuid1.toString());
                }
                if(line.contains("UUID2")) {
                    line = line.replace("UUID2",uuid2.toString());
                }
                if(line.contains("UUID3")) {
                    line = line.replace("UUID3",uuid3.toString());
                }
                if(line.contains("UUID4")) {
                    line = line.replace("UUID4",uuid4.toString());
                }
                if(line.contains("SERVER_CHECKIN")) {
                    line = line.replace("SERVER_CHECKIN",C_URL);
                }
                if(line.contains("SERVER_SERVER")) {
                    line = line.replace("SERVER_SERVER",S_URL);
                }
                if(line.contains("APP_URL")) {
                    line = line.replace("APP_URL",appCatalog_URL);
                }
                if(line.contains("TOPIC_A")) {
                    line = line.replace("TOPIC_A",topic);
                }
                if(line.contains("ORG_A")) {
                    line = line.replace("ORG_A",organization);
                }
                // The PKCS#12 password goes into the profile as plain text, next to the Base64
                // PKCS#12 that it opens.
                if(line.contains("CERT_PASS")) {
                    line = line.replace("CERT_PASS",certpass);
                }
                if(line.contains("CERT_A")) {
                    line = line.replace("CERT_A",csr);
                }
                if(line.contains("CERT_SERVER")) {
                    line = line.replace("CERT_SERVER",server_cert);
                }
                if(line.contains("NAME_A")) {
                    line = line.replace("NAME_A",companyName);
                }
                bw.write(line+"\n");
            }
            br.close();
            bw.close();
        } catch(Exception e) {
            message = "error";
            out.log(Level.WARNING,Arrays.toString(e.getStackTrace()));
        } finally {
            IOUtils.closeQuietly(fis);
            IOUtils.closeQuietly(br);
            IOUtils.closeQuietly(bw);
        }
        return message;
    }

    /**
     * Returns the first stored push-certificate record as JSON, or an empty object when there is
     * none or on error, and never null. org.json's put with a null value leaves the key out, so a
     * null column such as IS_RENEWAL is absent, not present as null.
     */
    public static JSONObject getAPNSInfo() {
        JSONObject apnsDetails = new JSONObject();
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMAPNsDetails", (Criteria) null);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSMPMAPNsDetails");

                apnsDetails.put("COMMON_NAME", row.get("COMMON_NAME"));
                apnsDetails.put("CERTIFICATE_UID", row.get("CERTIFICATE_UID"));
                apnsDetails.put("CREATION_DATE", row.get("CREATION_DATE"));
                apnsDetails.put("EXPIRY_DATE", row.get("EXPIRY_DATE"));
                apnsDetails.put("APPLE_EMAIL", row.get("APPLE_EMAIL"));
                apnsDetails.put("IS_RENEWAL", row.get("IS_RENEWAL"));
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return apnsDetails;
    }

    /**
     * Puts a backslash before each double quote, comma and semicolon so the value stays one RFC
     * 2253 attribute value; for example a,b;c becomes a\,b\;c. None of the three is a regex
     * metacharacter, so replaceAll treats each as a literal. The Java literal "\\\\" is two
     * backslashes, which Matcher reads as one literal backslash in the replacement. Other
     * characters pass through unchanged, and null stays null.
     */
    public static String escapeSpecialChar(String text) {
        if(text==null){
            return null;
        }
    String[] chars= {"\"",",",";"};
        String ret = text;
        for(String s : chars) {
            if(ret.contains(s)) {
                ret = ret.replaceAll(s, "\\\\" + s);
            }
        }
        return ret;
    }

    /**
     * Turns a PEM file into DER by dropping every line that contains BEGIN or END and
     * Base64-decoding the rest. The commons-codec decoder skips the newlines kept between the
     * lines. If the file holds several PEM blocks their bodies end up in one decoded array. Read
     * and write failures reach the caller.
     */
    public static void convertToDer(String inPath,String outPath) throws Exception {
        Logger.getLogger(IOSProfileConfigHandler.class.getName()).log(Level.INFO,"Converting "+inPath+" to DER encoded format");
        BufferedReader in = new BufferedReader(new FileReader(inPath));
        String line = null;
        StringBuilder sb = new StringBuilder();
        while((line = in.readLine()) != null) {
            if(line.contains("BEGIN") || line.contains("END")) {
                continue;
            }
            sb.append(line);
            sb.append("\n");
        }
        in.close();
        byte[] derContent = Base64.decodeBase64(sb.toString());
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outPath);
            fos.write(derContent);
            fos.close();
        } catch (FileNotFoundException ex) {
            throw ex;
        } catch (IOException ex) {
            throw ex;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hands the upload to the DeviceEnrollHandler's MDS instance; any exception it throws is
     * logged and reported as false, the same as a refused upload.
     */
    public static boolean uploadFile(String fileName, HttpServletRequest request, String fileType) {
        boolean status = false;
        try {
            status = DeviceEnrollHandler.getMDSInstance().uploadFile(fileName, request, fileType);
        }catch (Exception e){
            out.log(Level.WARNING,Arrays.toString(e.getStackTrace()));
        }

        return status;
    }

    /**
     * Returns TO_MAIL from the first row, or null when the table is empty, the column is null
     * (toString throws and is logged) or the lookup fails.
     */
    public static String getToMailID() {
        String toMailList = null;
        try {
            Criteria criteria = null;
            DataObject dObj = CommonUtil.getPersistence().get("ADSMPMProperties", criteria);
            if (dObj.isEmpty()) {
                return null;
            }

            toMailList = dObj.getFirstRow("ADSMPMProperties").get("TO_MAIL").toString();

        } catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return toMailList;
    }

    /**
     * Returns the server connection settings only once an organization token is stored; otherwise,
     * or on error, it returns null. The column DNS_NAME is exposed under the key SERVER_NAME.
     */
    public static JSONObject getMDMServerConfig() {
        JSONObject mdmConfig = null;
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria) null);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSMPMProperties");
                String orgToken = (String) row.get("ORGANIZATION_TOKEN");
                if(orgToken != null && !orgToken.equals("")) {
                    mdmConfig = new JSONObject();
                    mdmConfig.put("ORGANIZATION_TOKEN", (String) row.get("ORGANIZATION_TOKEN"));
                    mdmConfig.put("ADMIN_NAME", (String) row.get("ADMIN_NAME"));
                    mdmConfig.put("MAIL_DOMAIN", (String) row.get("MAIL_DOMAIN"));
                    mdmConfig.put("PROTOCOL", (String) row.get("PROTOCOL"));
                    mdmConfig.put("SERVER_NAME", (String) row.get("DNS_NAME"));
                    mdmConfig.put("PORT", (String) row.get("PORT"));
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return mdmConfig;
    }

    /**
     * Parses the remote registration response and, when its status equals "success" in any case,
     * copies the server and organization fields onto the first properties row. optString gives ""
     * for a missing status, so that case fails the check. A missing required field throws and
     * gives false, and an empty table also gives false, since no row is created.
     */
    public static boolean addOrgDetails(String orgDetails) {
        boolean result = false;
        try {
            out.log(Level.INFO,"Adding organization details to DB");
            JSONObject orgRegistration = new JSONObject(orgDetails);
            String status = orgRegistration.optString("status");
            if(status != null && status.equalsIgnoreCase("SUCCESS")) {
                 String orgToken = (String) orgRegistration.get("ORGANIZATION_TOKEN");
                 String orgName = (String) orgRegistration.get("ADMIN_NAME");
                 String orgMail = (String) orgRegistration.get("ADMIN_MAIL");
                 String protocol = (String) orgRegistration.get("SERVER_PROTOCOL");
                 String port = (String) orgRegistration.get("SERVER_PORT");
                 String serverName = (String) orgRegistration.get("SERVER_NAME");
                // opt(...).toString() accepts the count as either a JSON number or a string, for
                // example 25 or "25" both give 25L. A missing count makes opt return null,
                // throwing NullPointerException, and the method returns false.
                Long maxProfilesCount = Long.parseLong(orgRegistration.opt("MAX_PROFILE_COUNT").toString());
                Long usedProfilesCount = Long.parseLong(orgRegistration.opt("USED_PROFILE_COUNT").toString());

                DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria) null);
                if (!dataObject.isEmpty()) {
                    Row row = dataObject.getFirstRow("ADSMPMProperties");
                    row.set("PROTOCOL", protocol);
                    row.set("PORT", port);
                    row.set("DNS_NAME", serverName);
                    row.set("ORGANIZATION_TOKEN", orgToken);
                    row.set("ADMIN_NAME", orgName);
                    // The ADMIN_MAIL value is stored in the MAIL_DOMAIN column, which
                    // getMDMServerConfig reads back as MAIL_DOMAIN.
                    row.set("MAIL_DOMAIN", orgMail);
                    row.set("PROFILES_INSTALLED", usedProfilesCount);
                    row.set("MAX_PROFILE_COUNT", maxProfilesCount);
                    dataObject.updateRow(row);
                    CommonUtil.getPersistence().update(dataObject);
                    result = true;
                }
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getOrganizationToken() {
        String organizationToken = null;
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria) null);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSMPMProperties");
                organizationToken = (String) row.get("ORGANIZATION_TOKEN");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return organizationToken;
    }

    /**
     * Sends the CSR details as one JSON string to a remote form through CreatorAPI and, when the
     * server's reply marks success and carries PLIST_ENCODED, decrypts that value and writes it to
     * VendorSignedCSR.plist. The showDefaultError flag is cleared only on that path, so the
     * finally block adds the error key on every other outcome, exceptions included, and the result
     * holds exactly one of success or error.
     */
    public static JSONObject autoSignCSR(JSONObject csrDetails) {
        JSONObject jStatus = new JSONObject();
        boolean showDefaultError = true;
        try {
            out.log(Level.INFO,"Auto signing of CSR is initiated");
            JSONObject creatorApiIdentityDetails = CreatorAPI.getCreatorDetails("MDM");
            CreatorAPI creatorApi = new CreatorAPI(creatorApiIdentityDetails.getString("AUTH_TOKEN"),
        creatorApiIdentityDetails.getString("OWNER_NAME"), creatorApiIdentityDetails.getString("APP_LINK_NAME"));
            JSONObject creatorParams = new JSONObject().put("MPMServerData", csrDetails.toString());
            JSONObject response = creatorApi.addRecord("ADSMPMAutoCSRSign", creatorParams);
            int responseCode = response.getInt("RESPONSE_CODE");
            if (responseCode == 200) {
                String responseStr = (String) response.get("RESPONSE_STR");
                JSONObject creatorResponse = new JSONObject(responseStr);
                // The add result is read from the element at index 1 of the formname array and
                // then of its operation array. A response of a different shape throws
                // JSONException and ends with the default error.
                JSONObject addOp = creatorResponse.getJSONArray("formname").getJSONObject(1).getJSONArray("operation").getJSONObject(1);
                String addStatus = addOp.optString("status");
                if (addStatus != null && addStatus.equals("Success")) {

                    Long recordId = (Long) addOp.getJSONObject("values").get("ID");
                    // The new record is fetched back by its ID from the report, because the
                    // server's reply is read from that record's MPMServerResponse field, not from
                    // the add response.
                    response = creatorApi.viewRecords("ADSMPMAutoCSRSign_Report", "ID=" + recordId);
                    responseCode = response.getInt("RESPONSE_CODE");
                    if (responseCode == 200) {
                        responseStr = (String) response.get("RESPONSE_STR");
                        creatorResponse = new JSONObject(responseStr);
                        String mpmServerResStr = creatorResponse.getJSONArray("ADSMPMAutoCSRSign").getJSONObject(0).getString("MPMServerResponse");
                        JSONObject mpmServerResponse = new JSONObject(mpmServerResStr);
                        String status = (String) mpmServerResponse.opt("status");
                        if (status != null && status.equalsIgnoreCase("success") && mpmServerResponse.has("PLIST_ENCODED")) {
                            out.log(Level.INFO,"Auto CSR Signing Success...");
                            // The plist arrives encrypted and is decrypted with AuthUtil before
                            // being written, replacing any earlier VendorSignedCSR.plist.
                            String plistContent = AuthUtil.decryptString((String) mpmServerResponse.get("PLIST_ENCODED"));
                            FileWriter fw = new FileWriter(new File(MDMConstants.MDM_CERTS_DIR, "VendorSignedCSR.plist"));
                            fw.write(plistContent);
                            fw.flush();
                            fw.close();
                            showDefaultError = false;
                            jStatus.put("success", "ads.configuration.mdm.pushmanager_settings.auto_csr_sign.success");
                        } else {
                            out.log(Level.WARNING,"Auto CSR Signing failed...");
                        }
                    } else {
                        out.log(Level.WARNING,"Status code from an HTTP response message is not 200:HTTP_OK");
                    }
                } else {
                    out.log(Level.WARNING,"Creator form addStatus - " + addStatus);
                }
            } else {
                out.log(Level.WARNING,"Status code from an HTTP response message is not 200:HTTP_OK");
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (showDefaultError) {
                    out.log(Level.INFO,"Error in Auto Signing of CSR by the MDM server");
                    jStatus.put("error", "ads.configuration.mdm.pushmanager_settings.auto_csr_sign.error");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jStatus;
    }

    /**
     * Sets the renewal flag on the first stored push-certificate record; with no record stored,
     * nothing is written and no error is raised.
     */
    public static void setAPNsRenewal(boolean isRenewal) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMAPNsDetails", (Criteria) null);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSMPMAPNsDetails");
                row.set("IS_RENEWAL", isRenewal);
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * False when no record exists or on error. A null IS_RENEWAL column throws while unboxing, is
     * caught, and also reads as false.
     */
    public static boolean isAPNsRenewal() {
        boolean isRenewal = false;
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMAPNsDetails", (Criteria) null);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSMPMAPNsDetails");
                isRenewal = (Boolean) row.get("IS_RENEWAL");
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return isRenewal;
    }

    /**
     * Registers the organization on the remote form and, on success, stores the returned server
     * details through addOrgDetails. A "Duplicate values" add status clears the default error and
     * returns a specific message that the mail domain is already registered. The finally block
     * adds the generic unregistered error on every other failure, including a failed
     * addOrgDetails.
     */
    public static JSONObject registerOrganization(JSONObject orgDetails) {
        JSONObject status = new JSONObject();
        boolean showDefaultError = true;
        try {
            JSONObject creatorApiIdentityDetails = CreatorAPI.getCreatorDetails("MDM");
            CreatorAPI creatorApi = new CreatorAPI(creatorApiIdentityDetails.getString("AUTH_TOKEN"),
                    creatorApiIdentityDetails.getString("OWNER_NAME"), creatorApiIdentityDetails.getString("APP_LINK_NAME"));
            JSONObject parameters = new JSONObject();
            parameters.put("MailDomain", (String) orgDetails.get("MAIL_DOMAIN"));
            parameters.put("AdminName", (String) orgDetails.get("ADMIN_NAME"));
            parameters.put("ServerProtocol", (String) orgDetails.get("SERVER_PROTOCOL"));
            parameters.put("ServerName", (String) orgDetails.get("SERVER_NAME"));
            parameters.put("ServerPort", (String) orgDetails.get("SERVER_PORT"));
            JSONObject response = creatorApi.addRecord("ADSMPMOrganizationReg", parameters);
            int responseCode = response.getInt("RESPONSE_CODE");
            if(responseCode == 200) {
                String responseStr = (String) response.get("RESPONSE_STR");
                JSONObject creatorResponse = new JSONObject(responseStr);
                JSONObject addOp = creatorResponse.getJSONArray("formname").getJSONObject(1).getJSONArray("operation").getJSONObject(1);
                String addStatus = addOp.optString("status");
                if (addStatus != null && addStatus.equals("Success")) {
                    Long recordId = (Long) addOp.getJSONObject("values").get("ID");
                    response = creatorApi.viewRecords("ADSMPMOrganizationReg_Report", "ID=" + recordId);
                    responseCode = response.getInt("RESPONSE_CODE");
                    if (responseCode == 200) {
                        responseStr = (String) response.get("RESPONSE_STR");
                        creatorResponse = new JSONObject(responseStr);
                        String mpmServerResStr = creatorResponse.getJSONArray("ADSMPMOrganizationReg").getJSONObject(0).getString("MPMServerResponse");
                        if (addOrgDetails(mpmServerResStr)) {
                            showDefaultError = false;
                            status.put("success", "ads.configuration.mdm.pushmanager_settings.mdm_server.registered");
                        } else {
                            out.log(Level.INFO,"Error while adding org details");
                            showDefaultError = true;
                        }
                    } else {
                        out.log(Level.WARNING, "Status code from an HTTP response message is not 200:HTTP_OK");
                    }
                }
                else if(addStatus.contains("Duplicate values")) {
                    out.log(Level.INFO, "Mail domain already configured");
                    showDefaultError = false;
                    status.put("error", "ads.configuration.mdm.pushmanager_settings.mdm_server.email_registered");
                }
                else {
                    out.log(Level.WARNING, "Creator form addStatus - " + addStatus);
                }
            } else {
                out.log(Level.WARNING, "Status code from an HTTP response message is not 200:HTTP_OK");
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(showDefaultError) {
                    status.put("error", "ads.configuration.mdm.pushmanager_settings.mdm_server.unregistered");
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return status;
    }

    /**
     * Updates the remote organization record chosen by mail domain and token, marks it active, and
     * stores the server's reply through addOrgDetails. The quoted criteria text is built from the
     * two values as given. After a successful update, the criteria string returned in the update
     * operation is reused to view the record.
     */
    public static JSONObject updateOrganization(JSONObject orgDetails) {
        JSONObject status = new JSONObject();
        boolean showDefaultError = true;
        try {
            JSONObject creatorApiIdentityDetails = CreatorAPI.getCreatorDetails("MDM");
            CreatorAPI creatorApi = new CreatorAPI(creatorApiIdentityDetails.getString("AUTH_TOKEN"),
                    creatorApiIdentityDetails.getString("OWNER_NAME"), creatorApiIdentityDetails.getString("APP_LINK_NAME"));
            JSONObject parameters = new JSONObject();
            parameters.put("MailDomain", (String) orgDetails.get("MAIL_DOMAIN"));
            parameters.put("AdminName", (String) orgDetails.get("ADMIN_NAME"));
            parameters.put("ServerProtocol", (String) orgDetails.get("SERVER_PROTOCOL"));
            parameters.put("ServerName", (String) orgDetails.get("SERVER_NAME"));
            parameters.put("ServerPort", (String) orgDetails.get("SERVER_PORT"));
            parameters.put("OrganizationToken", (String) orgDetails.get("ORGANIZATION_TOKEN"));
            parameters.put("isActive", "true");
            String criteria = "MailDomain==\"" + (String) orgDetails.get("MAIL_DOMAIN") + "\" && ";
            criteria += "OrganizationToken==\"" + (String) orgDetails.get("ORGANIZATION_TOKEN") + "\"";
            JSONObject response = creatorApi.updateRecord("ADSMPMOrganizationReg", parameters, criteria);
            int responseCode = response.getInt("RESPONSE_CODE");
            if(responseCode == 200) {
                String responseStr = (String) response.get("RESPONSE_STR");
                JSONObject creatorResponse = new JSONObject(responseStr);
                JSONObject updateOp = creatorResponse.getJSONArray("formname").getJSONObject(1).getJSONArray("operation").getJSONObject(1);
                String updateStatus = updateOp.optString("status");
                if (updateStatus != null && updateStatus.equals("Success")) {
                    criteria = updateOp.optString("criteria");
                    response = creatorApi.viewRecords("ADSMPMOrganizationReg_Report", criteria);
                    responseCode = response.getInt("RESPONSE_CODE");
                    if (responseCode == 200) {
                        responseStr = (String) response.get("RESPONSE_STR");
                        creatorResponse = new JSONObject(responseStr);
                        String mpmServerResStr = creatorResponse.getJSONArray("ADSMPMOrganizationReg").getJSONObject(0).getString("MPMServerResponse");
                        if (addOrgDetails(mpmServerResStr)) {
                            showDefaultError = false;
                            status.put("success", "ads.configuration.mdm.pushmanager_settings.mdm_server.update_success");
                        } else {
                            out.log(Level.WARNING, "Error in adding server details - addOrgDetails");
                            showDefaultError = true;
                        }
                    } else {
                        out.log(Level.WARNING, "Status code from an HTTP response message is not 200:HTTP_OK");
                    }
                }
                else {
                    showDefaultError = true;
                    out.log(Level.WARNING, "Creator form updateStatus - " + updateStatus);
                }
            } else {
                out.log(Level.WARNING, "Status code from an HTTP response message is not 200:HTTP_OK");
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(showDefaultError) {
                    out.log(Level.INFO,"Error while updating org details");
                    status.put("error", "ads.configuration.mdm.pushmanager_settings.mdm_server.update_failure");
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return status;
    }

    /**
     * Marks the remote organization record inactive by token. The outcome is only logged and
     * nothing is returned, so callers cannot tell success from failure, and the locally stored
     * token and server settings are left as they are.
     */
    public static void removeOrganization(String orgToken) {
        try {
            JSONObject creatorApiIdentityDetails = CreatorAPI.getCreatorDetails("MDM");
            CreatorAPI creatorApi = new CreatorAPI(creatorApiIdentityDetails.getString("AUTH_TOKEN"),
                    creatorApiIdentityDetails.getString("OWNER_NAME"), creatorApiIdentityDetails.getString("APP_LINK_NAME"));
            JSONObject parameters = new JSONObject();
            parameters.put("isActive", "false");
            String criteria = "OrganizationToken==\"" + orgToken + "\"";
            JSONObject response = creatorApi.updateRecord("ADSMPMOrganizationReg", parameters, criteria);
            int responseCode = response.getInt("RESPONSE_CODE");
            if(responseCode == 200) {
                String responseStr = (String) response.get("RESPONSE_STR");
                JSONObject creatorResponse = new JSONObject(responseStr);
                JSONObject updateOp = creatorResponse.getJSONArray("formname").getJSONObject(1).getJSONArray("operation").getJSONObject(1);
                String updateStatus = updateOp.optString("status");
                if (updateStatus != null && updateStatus.equals("Success")) {
                    out.log(Level.INFO, "Organization removed successfully");
                } else {
                    out.log(Level.WARNING, "Creator form updateStatus - " + updateStatus);
                }
            } else {
                out.log(Level.WARNING, "Status code from an HTTP response message is not 200:HTTP_OK");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the configuration type as its toString text; getConfigurationType reads it back with
     * valueOf, so that text must equal the constant's name. With an empty table nothing is stored.
     */
    public static void setConfigurationType(MDMConstants.MPM_CONFIGURATION_TYPE configType) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria) null);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSMPMProperties");
                row.set("CONFIGURATION_TYPE", configType.toString());
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored configuration type, or null when the table is empty, the column is null
     * or empty, or the text is not a constant name, since valueOf throws and is caught. Null is
     * what isMPMConfigured treats as not configured.
     */
    public static MDMConstants.MPM_CONFIGURATION_TYPE getConfigurationType() {
        MDMConstants.MPM_CONFIGURATION_TYPE configType = null;
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria) null);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSMPMProperties");
                String config = (String) row.get("CONFIGURATION_TYPE");
                if(config != null && !config.equals("")) {
                    configType = MDMConstants.MPM_CONFIGURATION_TYPE.valueOf(config);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return configType;
    }

    /**
     * Clears the configuration type, so isMPMConfigured turns false, then empties the
     * push-certificate, notified-user, enrolled-device and device-app tables and disables the MDM
     * schedulers. An exception at any step skips all later steps. The unique ID, server settings
     * and certificate files are kept.
     */
    public static void resetApnsConfiguration() {
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria) null);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSMPMProperties");
                row.set("CONFIGURATION_TYPE", null);
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);
            }

            DeleteQuery deleteQuery = new DeleteQueryImpl("ADSMPMAPNsDetails");
            CommonUtil.getPersistenceLite().delete(deleteQuery);

            deleteQuery = new DeleteQueryImpl("ADSMPMNotifiedUsers");
            CommonUtil.getPersistenceLite().delete(deleteQuery);

            deleteQuery = new DeleteQueryImpl("ADSMPMEnrolledDevices");
            CommonUtil.getPersistenceLite().delete(deleteQuery);

            deleteQuery = new DeleteQueryImpl("ADSMPMDeviceVsApp");
            CommonUtil.getPersistenceLite().delete(deleteQuery);

            DeviceEnrollHandler.getMDSInstance().disableMDMSchedulers();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These three checks each query the database afresh through getConfigurationType, so they
     * reflect the stored value at the time of the call.
     */
    public static boolean isMPMConfigured() {
        return (getConfigurationType() != null);
    }

    public static boolean isExternalMDMServerConfigured() {
        return (getConfigurationType() == MDMConstants.MPM_CONFIGURATION_TYPE.EXTERNAL_MPM);
    }

    public static boolean isInBuiltMDMServer() {
        return (getConfigurationType() == MDMConstants.MPM_CONFIGURATION_TYPE.IN_BUILT_MPM);
    }

    /**
     * Returns "ExternalMDM" for an external server and an empty string for built-in or
     * unconfigured setups.
     */
    public static String getMDMSuffix() {
        String suffix = "";
        if(isExternalMDMServerConfigured()) {
            suffix = "ExternalMDM";
        }

        return suffix;
    }

    /**
     * Returns the file's bytes sized from available(), or null if the file cannot be opened or
     * read.
     */
    public static byte[] readFile(String filePath) {
        byte[] fileBytes = null;
        try {
            InputStream fis = new FileInputStream(filePath);
            fileBytes = new byte[fis.available()];
            fis.read(fileBytes);
            fis.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return fileBytes;
    }

    /**
     * Empties the local device tables, deactivates the remote organization with the stored token,
     * and disables the external status sync schedulers. The configuration type and the
     * organization token stay in ADSMPMProperties, and an exception stops the remaining steps.
     */
    public static void resetExternalMDMData() {
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("ADSMPMNotifiedUsers");
            CommonUtil.getPersistenceLite().delete(deleteQuery);

            deleteQuery = new DeleteQueryImpl("ADSMPMEnrolledDevices");
            CommonUtil.getPersistenceLite().delete(deleteQuery);

            deleteQuery = new DeleteQueryImpl("ADSMPMDeviceVsApp");
            CommonUtil.getPersistenceLite().delete(deleteQuery);

            removeOrganization(getOrganizationToken());
            DeviceEnrollHandler.getMDSInstance().disableExternalStatusSyncSchedulers();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored DNS_NAME, the host used in the profile URLs, or null when nothing is
     * stored or on error.
     */
    public static String getHostName() {
        String hostName = null;
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria) null);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSMPMProperties");
                hostName = (String) row.get("DNS_NAME");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return hostName;
    }

    /**
     * Writes the CA certificate in DER form to certnew.cer, which template embeds in the profile,
     * creating the directory if needed. The result has sSTATUS on success and eSTATUS when no CA
     * certificate is available. After an exception the object is empty, with neither key.
     */
    public static JSONObject writeCACertificate() {
        JSONObject status = new JSONObject();
        try {
            out.log(Level.INFO,"Writing CA certificate to certnew.cer");
            File path = new File(MDMConstants.MDM_CERTS_DIR);
            File file = new File(MDMConstants.MDM_CERTS_DIR, "certnew.cer");
            X509Certificate rootCertificate = CertificateUtil.getCACertificate();
            if(rootCertificate == null) {
                out.log(Level.INFO, "No Root Certificate");
                status.put("eSTATUS", "No Root Certificate");
                return status;
            }
            if(!path.isDirectory()) {
                path.mkdirs();
            }
            file.createNewFile();
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file.getAbsoluteFile());
                fos.write(rootCertificate.getEncoded());
                fos.close();
            } catch (FileNotFoundException ex) {
                throw ex;
            } catch (IOException ex) {
                throw ex;
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            status.put("sSTATUS", "success");
        }catch(Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * True only when a built-in setup has a stored push certificate whose expiry, in epoch
     * milliseconds, is already past. An external server, no record, a null expiry (unboxing
     * throws) or any error all give false.
     */
    public static boolean isAPNsExpired() {
        boolean isPushCertExpired=false;
        try {
            if (!isExternalMDMServerConfigured()) {
                DataObject dObj = CommonUtil.getPersistence().get("ADSMPMAPNsDetails", (Criteria) null);
                if (!dObj.isEmpty()) {
                    Row r = dObj.getFirstRow("ADSMPMAPNsDetails");
                    Long expireTime = (Long) r.get("EXPIRY_DATE");
                    Long currentTime = System.currentTimeMillis();
                    if(currentTime > expireTime) {
                        isPushCertExpired = true;
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return isPushCertExpired;
    }

    /**
     * Reports whether the key file and the certificate's public key form a pair, as decided by
     * CertificateUtil.verifyKeyPair; an unreadable file or any other failure gives false.
     */
    public static boolean verifyCertificatePrivatekeyMatch(String privateKeyPath,String certPath) {
        boolean isCertMatchesPrivatekey = false;
        try{
            PrivateKey privateKey = CertificateUtil.readPrivateKey(new File(privateKeyPath));
            PublicKey publicKey = CertificateUtil.readX509Certificate(new File(certPath)).getPublicKey();
            isCertMatchesPrivatekey = CertificateUtil.verifyKeyPair(privateKey,publicKey);
        }catch (Exception e){
            e.printStackTrace();
        }
        out.log(Level.INFO, "isCertMatchesPrivatekey: "+isCertMatchesPrivatekey);
        return  isCertMatchesPrivatekey;
    }

    // Wraps the profile in CMS signed data using the server certificate; returns it unsigned on failure
    public static byte[] signMobileConfig(byte[] mobileConfig) {
        try {
            Certificate serverCertificate = CertificateUtil.getPrimaryCertificate();
            List<Certificate> certChain = Arrays.asList(CertificateUtil.getCertificateChain());
            Store certificateChain = new JcaCertStore(certChain);
            PrivateKey inKey = CertificateUtil.getPrivateKey();
            // The signer uses the private key that goes with getPrimaryCertificate, and that
            // certificate is named as the signer below; if key and certificate do not match, the
            // signature will not verify against it.
            ContentSigner sha256Signer = new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(inKey);
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            JcaDigestCalculatorProviderBuilder digestProviderBuilder = new JcaDigestCalculatorProviderBuilder().setProvider("BC");
            JcaSignerInfoGeneratorBuilder generatotBuilder = new JcaSignerInfoGeneratorBuilder(digestProviderBuilder.build());
            generator.addSignerInfoGenerator(generatotBuilder.build(sha256Signer, new X509CertificateHolder(serverCertificate.getEncoded())));
            // The whole chain is put into the signed data so a receiver can build a path from the
            // server certificate without fetching other certificates.
            generator.addCertificates(certificateChain);
            CMSProcessableByteArray bytes = new CMSProcessableByteArray(mobileConfig);
            // Passing true encapsulates the profile bytes inside the CMS structure, so the output
            // is the complete signed profile, not a detached signature.
            CMSSignedData signedData = generator.generate(bytes, true);

            mobileConfig = signedData.getEncoded();
            out.log(Level.INFO,"signMobileConfig - Success");
        } catch(Exception e) {
            e.printStackTrace();
            out.log(Level.INFO,"signMobileConfig - Failed  - returning Unsigned Profile");
        }

        return mobileConfig;
    }

    /**
     * Adds a leading slash when it is missing, for example "ctx" becomes "/ctx" and "/ctx" is
     * unchanged; a null or empty value is returned as it came.
     */
    public static String getContextPath() throws Exception {
        String contextPath = CommonUtil.getContextPath();
        if(contextPath != null && !contextPath.equals("")) {
            contextPath = contextPath.startsWith("/") ? contextPath : "/"+contextPath;
        }
        return contextPath;
    }
}
