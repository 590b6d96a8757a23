package com.calvodex.ads.fw.authentication.smartcard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.ads.fw.ssl.SSLHandler;
import com.calvodex.ads.fw.ssl.TrustStoreUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.ldap.LdapName;
import java.security.cert.X509Certificate;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.ssl.asn1.ASN1InputStream;
import org.apache.commons.ssl.asn1.DEREncodable;
import org.apache.commons.ssl.asn1.DERSequence;
import org.apache.commons.ssl.asn1.DERTaggedObject;
import org.apache.commons.ssl.asn1.DERUTF8String;
import org.apache.struts.upload.FormFile;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SmartCardHandler class will handle all the SmartCard related operations
 */
public class SmartCardHandler implements SmartCardConstants {

    private static Logger logger = Logger.getLogger("ADSLogger");

    private static Boolean isRestartRequired = Boolean.FALSE;

    private static String initialClientAuthVal = SSLHandler.getClientAuthValue();

    private static String certificateBackupLocation;

    static {
        certificateBackupLocation = CommonUtil.getProductParamValue("SMARTCARD_CERTIFICATE_BACKUP_LOCATION");
        certificateBackupLocation = (certificateBackupLocation!=null) ? certificateBackupLocation : "Backup";
    }

    /**
     * This method is to check for product restart
     * @return Boolean value for restart enable status
     */
    public static Boolean getIsRestartRequired(){
        return isRestartRequired;
    }

    /**
     * This method is to set product restart details
     * @param restartFlag For setting restart enable status
     */
    public static void setIsRestartRequired(Boolean restartFlag){
        isRestartRequired = restartFlag;
    }

    /**
     * This method is to check whether smart card is enabled for ADSelfService Plus or not
     * @return boolean value on smart card enable status
     */
    public static boolean isSmartCardEnabled(){
        boolean result = Boolean.FALSE;
        try{
            String smartCardStatus = CommonUtil.getProductParamValue("SMART_CARD_STATUS");
            if(smartCardStatus!=null && smartCardStatus.equalsIgnoreCase("true")) {
                result = Boolean.TRUE;
            }
            if(result){
                result = isAnySmartCardConfigEnabled();
            }
        }
        catch(Exception e){
            logger.log(Level.INFO, "", e);
        }
        return result;
    }

    /**
     * This method is to check whether any specific smart card config is enabled or not for singn in
     * @return boolean value on smartcard config enable status
     */
    public static boolean isAnySmartCardConfigEnabled(){
        //Default false
        boolean result = Boolean.FALSE;
        try{
            //Get the list of enabled SmartCard config details
            ArrayList<Hashtable> enabledSmartCardList = getEnabledSmartCardList();
            if(enabledSmartCardList.size()>0){
                result = Boolean.TRUE;
            }
        }
        catch(Exception e){
            logger.log(Level.INFO, "", e);
        }
        return result;
    }

    /**
     * This method is to enable or disable smart card for ADSelfService Plus
     * @param isEnabled SmartCard Enable/Disable status
     * @return boolean value on smart card enable/disable action
     */
    public static boolean enableDisableSmarCard(Boolean isEnabled){
        //Default true
        boolean result = Boolean.TRUE;
        try {
            Long productId = CommonUtil.getProductId();
            //Setting the smart card status
            CommonUtil.setProductParamValue(productId.toString(),"SMART_CARD_STATUS",Boolean.toString(isEnabled));
            //Need to set client ssl for getting certificates from user's browser
            if(isEnabled){
                //When smart card is enabled, need to set ClientAuth as "want"
                updateClientAuth("want");
            }
            else{
                //When smart card is disabled, need to set ClientAuth as "false"
                updateClientAuth("false");
            }
        }
        catch(Exception e){
            logger.log(Level.INFO, "", e);
            result = Boolean.FALSE;
        }
        return result;
    }

    /**
     * This method is to enable or disable SmartCard configuration
     * @param  smartCardId for fetching the corresponding SmartCard config record
     * @param  isEnabled SmartCard config Enable/Disable status
     * @return  boolean value on smartcard configuration enable/disable action
     */
    public static boolean enableDisableSmartCardConfig(Long smartCardId, Boolean isEnabled){
        //Default true
        boolean result = Boolean.TRUE;
        try {
            //Get the SmartCard config details based on smartCardId
            Criteria configCri = new Criteria(Column.getColumn("ADSSmartCardDetails", "SMARTCARD_ID"), smartCardId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSSmartCardDetails", configCri);
            if(!dataObj.isEmpty()) {
                Row row = dataObj.getRow("ADSSmartCardDetails");
                //Setting the isEnabled value to selected SmartCard config record
                row.set("IS_ENABLED", isEnabled);
                dataObj.updateRow(row);
                CommonUtil.getPersistence().update(dataObj);
            }
            //When a config gets enabled while the smart card status is false, the smart card status is set to true
            String smartCardStatus = CommonUtil.getProductParamValue("SMART_CARD_STATUS");
            if(isEnabled && !"true".equalsIgnoreCase(smartCardStatus)){
                Long productId = CommonUtil.getProductId();
                //Setting the smart card status
                CommonUtil.setProductParamValue(productId.toString(),"SMART_CARD_STATUS",Boolean.toString(isEnabled));
            }
        }
        catch(Exception e){
            logger.log(Level.INFO, "", e);
            result = Boolean.FALSE;
        }
        return result;
    }



    /**
     * For setting the client ssl when need to enable/disable ssl client authentication for getting certificates from user's browser when SSL is enabled
     * @param newClientAuthVal false/want/true
     */
    public static void updateClientAuth(String newClientAuthVal){
        try{
            String clientAuthValue = SSLHandler.getClientAuthValue();
            if (!clientAuthValue.equalsIgnoreCase(newClientAuthVal)) {
                SSLHandler.setClientAuthValue(newClientAuthVal);
                setIsRestartRequired(Boolean.TRUE);
            }
            //If the client ssl have to be updated to initial SSL status, then no need to restart the product since there are no actual changes in SSL
            if(initialClientAuthVal.equalsIgnoreCase(newClientAuthVal)){
                setIsRestartRequired(Boolean.FALSE);
            }
        }
        catch(Exception e){
            logger.log(Level.INFO," ", e);
        }
    }

    /**
     * This method is to get the smart card details with list of linked domains using array[]
     * @return Smart card details list with list linked domains
     */
    public static ArrayList<Hashtable> getSmartCardList(){
        //Default list
        ArrayList<Hashtable> smartCardList = new ArrayList<Hashtable>();
        try {
            ArrayList<String> tableList = new ArrayList<String>();
            tableList.add("ADSSmartCardDetails");
            tableList.add("ADSSmartCardVsDomain");
            DataObject dataObj = CommonUtil.getPersistence().get(tableList, (Criteria) null);
            Iterator iterator = dataObj.getRows("ADSSmartCardDetails");
            while(iterator.hasNext()){
                Row r = (Row)iterator.next();
                Properties prop = new Properties();
                Long smartCardId = (Long)r.get("SMARTCARD_ID");
                //Get the list of linked domains
                JSONArray linkedDomains = getLinkedDomain(smartCardId,dataObj);
                if(linkedDomains.length()!=0) {
                    prop.put("SMARTCARD_ID", smartCardId);
                    prop.put("CERTIFICATE_NAME", (String) r.get("CERTIFICATE_NAME"));
                    prop.put("CA_DN", (String) r.get("CA_DN"));
                    prop.put("EXPIRES_ON", new Date((Long) r.get("EXPIRES_ON")));
                    prop.put("CRETIFICATE_MAPPING_ATTRIBUTE", (String) r.get("CRETIFICATE_MAPPING_ATTRIBUTE"));
                    prop.put("AD_MAPPING_ATTRIBUTE", (String) r.get("AD_MAPPING_ATTRIBUTE"));
                    if (r.get("OCSP_SERVER_NAME")!=null && r.get("OCSP_SERVER_PORT")!=null){
                        prop.put("OCSP_SERVER_NAME", (String) r.get("OCSP_SERVER_NAME"));
                        prop.put("OCSP_SERVER_PORT", (Integer) r.get("OCSP_SERVER_PORT"));
                    }
                    prop.put("IS_ENABLED", (Boolean) r.get("IS_ENABLED"));
                    prop.put("LINKED_DOMAINS", linkedDomains);
                    smartCardList.add(prop);
                }

            }
        }
        catch(Exception e){
            logger.log(Level.INFO," ", e);
        }
        return smartCardList;
    }

    /**
     * This method is to get the enabled smart card details with list of linked domains using array[]
     * @return Smart card details list with list linked domains
     */
    public static ArrayList<Hashtable> getEnabledSmartCardList(){
        //Default list
        ArrayList<Hashtable> smartCardList = new ArrayList<Hashtable>();
        try {
            ArrayList<String> tableList = new ArrayList<String>();
            tableList.add("ADSSmartCardDetails");
            tableList.add("ADSSmartCardVsDomain");
            //Adding the criteria to check enabled status
            Criteria enabledCriteria = new Criteria(Column.getColumn("ADSSmartCardDetails", "IS_ENABLED"), Boolean.TRUE, 0);
            DataObject dataObj = CommonUtil.getPersistence().get(tableList, enabledCriteria);
            Iterator iterator = dataObj.getRows("ADSSmartCardDetails");
            while(iterator.hasNext()){
                Row r = (Row)iterator.next();
                Properties prop = new Properties();
                Long smartCardId = (Long)r.get("SMARTCARD_ID");
                //Get the list of linked domains
                JSONArray linkedDomains = getLinkedDomain(smartCardId,dataObj);
                if(linkedDomains.length()!=0) {
                    prop.put("SMARTCARD_ID", smartCardId);
                    prop.put("CERTIFICATE_NAME", (String) r.get("CERTIFICATE_NAME"));
                    prop.put("CA_DN", (String) r.get("CA_DN"));
                    prop.put("EXPIRES_ON", new Date((Long) r.get("EXPIRES_ON")));
                    prop.put("CRETIFICATE_MAPPING_ATTRIBUTE", (String) r.get("CRETIFICATE_MAPPING_ATTRIBUTE"));
                    prop.put("AD_MAPPING_ATTRIBUTE", (String) r.get("AD_MAPPING_ATTRIBUTE"));
                    if (r.get("OCSP_SERVER_NAME")!=null && r.get("OCSP_SERVER_PORT")!=null){
                        prop.put("OCSP_SERVER_NAME", (String) r.get("OCSP_SERVER_NAME"));
                        prop.put("OCSP_SERVER_PORT", (Integer) r.get("OCSP_SERVER_PORT"));
                    }
                    prop.put("IS_ENABLED", (Boolean) r.get("IS_ENABLED"));
                    prop.put("LINKED_DOMAINS", linkedDomains);
                    smartCardList.add(prop);
                }

            }
        }
        catch(Exception e){
            logger.log(Level.INFO," ", e);
        }
        return smartCardList;
    }


    /**
     * This method is to get the SmartCard config details from the DB in JSONArray format with linked domains according to row count and page number for listing page
     * @param queryParams rowcount & page number details
     * @return jsonarray containing the smartcard config details
     */
    public static JSONArray getSmartCardDetails(JSONObject queryParams){
        JSONArray smartCardList = new JSONArray();
        try{
            /*Create query object for ADSSmartCardDetails table and set select columns, sort columns, row count and page navigation*/
            SelectQuery smartCardQuery = new SelectQueryImpl(Table.getTable("ADSSmartCardDetails"));
            smartCardQuery.addSelectColumn(Column.getColumn("ADSSmartCardDetails", "*"));
            smartCardQuery.addSortColumn(new SortColumn(Column.getColumn("ADSSmartCardDetails", "SMARTCARD_ID"),true));

            //setting required initial values
            int recPerPage =(queryParams.has("ROW_COUNT"))? queryParams.getInt("ROW_COUNT") : 5;
            int pageNav =(queryParams.has("PAGE"))? queryParams.getInt("PAGE") : 1;
            int startCount = 1 + ((recPerPage * pageNav) - recPerPage);
            startCount = (startCount < 0) ? 0 : startCount;
            //set query range to get specific no. of records
            if(recPerPage != -1) {
                smartCardQuery.setRange(new Range(startCount,recPerPage));
            }
            //get the rows and columns of ADSSmartCardDetails
            DataObject smartCardDObj = CommonUtil.getPersistence().get(smartCardQuery);

            /*Create query object for ADSSmartCardVsDomain table and set select column*/
            SelectQuery domainLinkQuery = new SelectQueryImpl(Table.getTable("ADSSmartCardVsDomain"));
            domainLinkQuery.addSelectColumn(Column.getColumn("ADSSmartCardVsDomain", "*"));
            //get the rows and columns of ADSSmartCardVsDomain
            DataObject domainLinkDObj = CommonUtil.getPersistence().get(domainLinkQuery);

            Iterator iterator = smartCardDObj.getRows("ADSSmartCardDetails");
            while(iterator.hasNext()){
                Row r = (Row)iterator.next();
                JSONObject smartCardDetails = new JSONObject();
                Long smartCardId = (Long)r.get("SMARTCARD_ID");
                //Get the list of linked domains
                JSONArray linkedDomains = getLinkedDomain(smartCardId,domainLinkDObj);
                if(linkedDomains.length()!=0) {
                    smartCardDetails.put("SMARTCARD_ID", smartCardId);
                    smartCardDetails.put("CERTIFICATE_NAME", (String) r.get("CERTIFICATE_NAME"));
                    smartCardDetails.put("CERTIFICATE_FILE_NAME", (String) r.get("CERTIFICATE_FILE_NAME"));
                    smartCardDetails.put("CA_DN", (String) r.get("CA_DN"));
                    smartCardDetails.put("EXPIRES_ON", new Date((Long) r.get("EXPIRES_ON")));
                    smartCardDetails.put("CRETIFICATE_MAPPING_ATTRIBUTE", (String) r.get("CRETIFICATE_MAPPING_ATTRIBUTE"));
                    smartCardDetails.put("AD_MAPPING_ATTRIBUTE", (String) r.get("AD_MAPPING_ATTRIBUTE"));
                    if (r.get("OCSP_SERVER_NAME")!=null && r.get("OCSP_SERVER_PORT")!=null){
                        smartCardDetails.put("OCSP_SERVER_NAME", (String) r.get("OCSP_SERVER_NAME"));
                        smartCardDetails.put("OCSP_SERVER_PORT", (Integer) r.get("OCSP_SERVER_PORT"));
                    }
                    smartCardDetails.put("IS_ENABLED", (Boolean) r.get("IS_ENABLED"));
                    smartCardDetails.put("LINKED_DOMAINS", linkedDomains);
                    smartCardList.put(smartCardDetails);
                }
            }
        }
        catch(Exception e){
            logger.log(Level.INFO," ", e);
        }
        return smartCardList;
    }

    /**
     * This method is to get the smart card details based on smart card Id in JSONObject format
     * @param smartCardId For fetching the smart card details
     * @return JSONObject containing the smart card details
     */
    public static JSONObject getSmartCardDetails(Long smartCardId){
        //Default Json object
        JSONObject smartCardDetails = new JSONObject();
        try {
            ArrayList<String> tableList = new ArrayList<String>();
            tableList.add("ADSSmartCardDetails");
            tableList.add("ADSSmartCardVsDomain");
            //Create the criteria for smart card id
            Criteria smartCardCri = new Criteria(Column.getColumn("ADSSmartCardDetails", "SMARTCARD_ID"), smartCardId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get(tableList, smartCardCri);
            Iterator iterator = dataObj.getRows("ADSSmartCardDetails");
            while(iterator.hasNext()){
                Row r = (Row)iterator.next();
                Long scId = (Long)r.get("SMARTCARD_ID");
                //Get the list of linked domains
                JSONArray linkedDomains = getLinkedDomain(scId,dataObj);
                if(linkedDomains.length()!=0) {
                    smartCardDetails.put("SMARTCARD_ID", scId);
                    smartCardDetails.put("CERTIFICATE_NAME", (String) r.get("CERTIFICATE_NAME"));
                    smartCardDetails.put("EXPIRES_ON", new Date((Long) r.get("EXPIRES_ON")));
                    smartCardDetails.put("CRETIFICATE_MAPPING_ATTRIBUTE", (String) r.get("CRETIFICATE_MAPPING_ATTRIBUTE"));
                    smartCardDetails.put("AD_MAPPING_ATTRIBUTE", (String) r.get("AD_MAPPING_ATTRIBUTE"));
                    if (r.get("OCSP_SERVER_NAME")!=null && r.get("OCSP_SERVER_PORT")!=null){
                        smartCardDetails.put("OCSP_SERVER_NAME", (String) r.get("OCSP_SERVER_NAME"));
                        smartCardDetails.put("OCSP_SERVER_PORT", (Integer) r.get("OCSP_SERVER_PORT"));
                    }
                    smartCardDetails.put("IS_ENABLED", (Boolean) r.get("IS_ENABLED"));
                    smartCardDetails.put("LINKED_DOMAINS", linkedDomains);
                }
            }
        }
        catch(Exception e){
            logger.log(Level.INFO," ", e);
        }
        return smartCardDetails;
    }

    /**
     * This method is get the list linked domain for a particular smartcard
     * @param smartCardId For fetch the linked domains
     * @param dataObj Dataobject containing domain link details
     * @return JSONArray containing domain link details
     */
    private static JSONArray getLinkedDomain(Long smartCardId, DataObject dataObj){
        //Default array
        JSONArray domainsList = new JSONArray();
        try{
            //Create the criteria for smart card id
            Criteria crit = new Criteria(Column.getColumn("ADSSmartCardVsDomain", "SMARTCARD_ID"), smartCardId, 0);
            //Get the domains based on the smart Card Id
            Iterator iterator = dataObj.getRows("ADSSmartCardVsDomain", crit);
            while (iterator.hasNext()) {
                Row r = (Row) iterator.next();
                String domainName = (String) r.get("DOMAIN_DNS_NAME");
                domainsList.put(domainName);
            }
        }
        catch(Exception e){
            logger.log(Level.INFO,"Exception in getLinkedDomain : "+e.getMessage());
        }
        return domainsList;
    }

    /**
     * This method is to check whether the smart card details table is empty
     * @return boolean value - true --> for empty table
     *                       - false --> for having records
     */
    public static boolean isSmartCardDetailsEmpty(){
        //Default false
        boolean isEmpty = Boolean.FALSE;
        try {
            //Get the data object for smart details table
            DataObject dataObj = CommonUtil.getPersistence().get("ADSSmartCardDetails", (Criteria) null);
            if(dataObj.isEmpty()){
                isEmpty = Boolean.TRUE;
            }
        }
        catch(Exception e){
            logger.log(Level.INFO,"Exception in isSmartCardDetailsEmpty : "+e.getMessage());
        }
        return isEmpty;
    }

    /**
     * This method is to delete the smart card details row based on smart card Id
     * @param smartCardId For delete the smart card details row
     */
    public static void deleteSmartCardDetails(Long smartCardId){
        try {
            //Create the criteria for smart card id
            Criteria criteria = new Criteria(Column.getColumn("ADSSmartCardDetails", "SMARTCARD_ID"), smartCardId, 0);
            //Get the data object for smart details table
            DataObject dObj = CommonUtil.getPersistence().get("ADSSmartCardDetails", criteria);
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("ADSSmartCardDetails");
                //Get the alias name which is the random number of the uploaded certificate
                String aliasName = (String) row.get("ALIAS_NAME");
                String certFileName = (String) row.get("CERTIFICATE_FILE_NAME");
                Criteria aliasCri = new Criteria(Column.getColumn("ADSSmartCardDetails", "ALIAS_NAME"), aliasName, 0);
                //Count the alias records
                Long noOfSameAlias = DBUtil.getCount("ADSSmartCardDetails", aliasCri);
                if(noOfSameAlias == 1l) {
                    //If only one alias record available in SmartCard detail table, we need to delete the alias from cacerts file and smart card certificate from server location
                    TrustStoreUtil.removeCertificateFromTrustedStore(aliasName);
                    File certificateFile = new File(System.getProperty("server.dir") + File.separator + certificateBackupLocation + File.separator + certFileName);
                    //Check whether certificate file available in the server side backup location, if so delete
                    if(certificateFile.exists()) {
                        try {
                            FileUtils.forceDelete(certificateFile);
                        }
                        catch (Exception ex){
                            logger.log(Level.INFO,"Unable to delete smartcard file : "+ex.getMessage());
                        }
                    }
                }
            }
            /*If same alias records present then just delete the alias record in the SmartCard detail table,
              no need to delete from cacerts file and removing cert file in server side backup location,
              because there are smart card config records using the same cerificate*/
            CommonUtil.getPersistence().delete(criteria);
        }
        catch(Exception e){
            logger.log(Level.INFO,"Exception in deleteSmartCardDetails : "+e.getMessage());
        }
    }

    /**
     * This method is to add corresponding smart card details and actual linked domains into tables
     * @param x509Cert For extracting the details
     * @param jsonObj Details for preparing the smart card details row
     * @param certFileName Name of the certificate which need to be added in database
     * @param randomAliasName Alias for the certificate
     * @throws Exception Throws any exception while processing
     */
    public static void addSmartCardDetails(X509Certificate x509Cert, JSONObject jsonObj, String certFileName, Long randomAliasName) throws Exception{
        try {
            /**
             * Need to extract the details from passed x509Cert, if any problem while extracting the details then exception will be thrown
             */
            String caName = x509Cert.getSubjectDN().getName();
            LdapName ldapName = new LdapName(caName);
            String cretName = ldapName.getRdn(ldapName.size() - 1).getValue().toString();
            Date expiredOn = x509Cert.getNotAfter();
            String cretMappingAttr = jsonObj.getString("CRETIFICATE_MAPPING_ATTRIBUTE");
            String adMappingAttr = jsonObj.getString("AD_MAPPING_ATTRIBUTE");
            String ocspServerName = (jsonObj.has("OCSP_SERVER_NAME"))? jsonObj.getString("OCSP_SERVER_NAME") : null;
            Integer ocspServerPort = (jsonObj.has("OCSP_SERVER_PORT"))? Integer.valueOf(jsonObj.getInt("OCSP_SERVER_PORT")) : null;
            JSONObject linkedDomains = (JSONObject) jsonObj.get("LINKED_DOMAINS");

            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("ADSSmartCardDetails");
            row.set("CERTIFICATE_NAME",cretName);
            row.set("CA_DN",caName);
            row.set("CERTIFICATE_FILE_NAME",certFileName);
            row.set("ALIAS_NAME",randomAliasName.toString());
            row.set("EXPIRES_ON", expiredOn.getTime());
            row.set("CRETIFICATE_MAPPING_ATTRIBUTE", cretMappingAttr);
            row.set("AD_MAPPING_ATTRIBUTE", adMappingAttr);
            row.set("OCSP_SERVER_NAME", ocspServerName);
            row.set("OCSP_SERVER_PORT", ocspServerPort);
            if(jsonObj.has("IS_ENABLED")){
                row.set("IS_ENABLED", jsonObj.getBoolean("IS_ENABLED"));
            }
            dataObj.addRow(row);
            Iterator itr = linkedDomains.keys();
            while(itr.hasNext()){
                Row linkedDomainRow = new Row("ADSSmartCardVsDomain");
                String domainName = (String) itr.next();
                linkedDomainRow.set("DOMAIN_DNS_NAME", domainName);
                linkedDomainRow.set("SMARTCARD_ID", row.get("SMARTCARD_ID"));
                dataObj.addRow(linkedDomainRow);
            }
            CommonUtil.getPersistence().add(dataObj);

        }
        catch (Exception e)
        {
            logger.log(Level.INFO,"Exception in addSmartCardDetails : "+e.getMessage());
            throw e;
        }
    }

    /**
     * This method is to check whether the file already added or not, even though the file is uploaded with different name
     * @param licenseFileMD5Sum For comparison with existing uploaded files
     * @return Existing File object if it is used by a smart card config, otherwise null
     */
    public static File getExistingCertificateFile(String licenseFileMD5Sum){
        try{
            String certificateDirectory = System.getProperty("server.dir") + File.separator + certificateBackupLocation;
            if(new File(certificateDirectory).exists()) {
                Iterator it = FileUtils.iterateFiles(new File(certificateDirectory), null, false);
                while (it.hasNext()) {
                    File file = (File) it.next();
                    String fileMD5 = CipherUtil.getMD5Sum(file);
                    if (fileMD5.equalsIgnoreCase(licenseFileMD5Sum)) {
                        //If a smart card config uses the same content file, it is returned
                        //Otherwise the file is renamed with the current millisecond appended
                        String fileName = file.getName();
                        //Create the criteria for smart card cerificate file name
                        Criteria criteria = new Criteria(Column.getColumn("ADSSmartCardDetails", "CERTIFICATE_FILE_NAME"), fileName, 0);
                        Long numberOfmatches = DBUtil.getCount("ADSSmartCardDetails", criteria);
                        if (numberOfmatches > 0l) {//same file uploaded before also
                            return file;
                        }
                        String base = FilenameUtils.removeExtension(fileName);
                        String extension = FilenameUtils.getExtension(fileName);
                        String newFileName = base+ "_" + System.currentTimeMillis()+ "." + extension;
                        File newFile = new File(file.getParent() + File.separator + newFileName);
                        file.renameTo(newFile);
                    }
                }
            }
        }
        catch (Exception e){
            logger.log(Level.INFO,"",e);
        }
        return null;
    }


    /**
     * This method is to store the uploading certificate file
     * @param response For print the response if needed
     * @param certFile Name of the certificate file
     * @param licenseFileContents FileInputStream object for reading the certificate information
     * @param randomAliasName For using as alias name for smartcard certificate
     * @return randomly generated number for alias name if successfully added otherwise null
     * @throws Exception For handling any exception while processing
     */
    public static String addCertificateToTrustedStore(HttpServletResponse response, FormFile certFile, FileInputStream licenseFileContents, Long randomAliasName) throws Exception{
        return addCertificateToTrustedStore(response, certFile.getFileName(), licenseFileContents, randomAliasName);
    }

    /**
     * This method is to store the uploading certificate file
     * @param response For print the response if needed
     * @param certFileName Name of the certificate file
     * @param licenseFileContents Stream of file data
     * @param randomAliasName For using as alias name for smartcard certificate
     * @return randomly generated number for alias name if successfully added otherwise null
     * @throws Exception For handling any exception while processing
     */
    public static String addCertificateToTrustedStore(HttpServletResponse response, String certFileName, FileInputStream licenseFileContents, Long randomAliasName) throws Exception{
        try {
            if (licenseFileContents != null) {
                int certFileSize = licenseFileContents.available();
                byte[] b = new byte[certFileSize];
                if (b.length > 16777216) {
                    return null;
                }
            }
            FileInputStream certBAIS = null;
            String home = System.getProperty("server.dir");
            String filename = certFileName;
            String certificateDirectory = home + File.separator + certificateBackupLocation;
            if(!new File(certificateDirectory).exists()){
                new File(certificateDirectory).mkdirs();
            }
            File tmpCertFile = new File(certificateDirectory + File.separator + filename);
            String canonicalCertDirectory = new File(certificateDirectory).getCanonicalPath() + File.separator;
            if (!tmpCertFile.getCanonicalPath().startsWith(canonicalCertDirectory)) {
                return null;
            }
            FileOutputStream certFos = new FileOutputStream(tmpCertFile);
            try {
                certBAIS = licenseFileContents;
                int data = 0;
                while ((data = certBAIS.read()) != -1) {
                    char c = (char) data;
                    certFos.write(c);
                }
                certFos.flush();
                certFos.close();
            } catch (Exception e) {
                logger.log(Level.INFO, "", e);
                throw e;
            } finally {
                certBAIS.close();
                certFos.close();
            }
            return TrustStoreUtil.addCertificateToTrustedStore(tmpCertFile,String.valueOf(randomAliasName));
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * This method is to update the values in the ADSSmartCardDetails table and ADSSmartCardVsDomain table for the smart card with smartCardId
     * @param smartCardId For which the corresponding smart card details need to be updated/saved
     * @param cretMappingAttr Cerificate mapping attribute
     * @param adMappingAttr AD mapping attribute
     * @param ocspServerName OCSP server name
     * @param ocspServerPort OCSP server port
     * @param isEnabled Updated enabled status
     * @param linkedDomains List of linked domains (along with the smart card Id) for listing in the ADSSmartCardVsDomain table
     * @return boolean value denoting whether the values are updated/saved or not
     */
    public static boolean updateSmartCardDetails(String smartCardId,String cretMappingAttr,String adMappingAttr,String ocspServerName, Integer ocspServerPort, Boolean isEnabled,JSONObject linkedDomains) {
        DataObject dataObj = null;
        try {
            logger.log(Level.INFO,"Update Smart Card Details is called "+smartCardId);
            //Create the criteria for smart card id
            Criteria crit= new Criteria(Column.getColumn("ADSSmartCardDetails", "SMARTCARD_ID"),smartCardId, 0);
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSSmartCardDetails"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(crit);
            Join join = new Join("ADSSmartCardDetails", "ADSSmartCardVsDomain", new String[] {"SMARTCARD_ID"}, new String[] {"SMARTCARD_ID"}, 2);
            query.addJoin(join);
            dataObj = CommonUtil.getPersistence().get(query);
            Row row = dataObj.getRow("ADSSmartCardDetails", (Criteria) null);
            //Setting the mapping values
            if(row != null) {
                row.set("CRETIFICATE_MAPPING_ATTRIBUTE", cretMappingAttr);
                row.set("AD_MAPPING_ATTRIBUTE", adMappingAttr);
                row.set("OCSP_SERVER_NAME", ocspServerName);
                row.set("OCSP_SERVER_PORT", ocspServerPort);
                if (isEnabled != null) {
                    row.set("IS_ENABLED", isEnabled);
                }
                dataObj.updateRow(row);
            }
            ArrayList<String> domainList = new ArrayList<String>();
            //Create the criteria for smart card id
            crit= new Criteria(Column.getColumn("ADSSmartCardVsDomain", "SMARTCARD_ID"),smartCardId, 0);
            Iterator itr = linkedDomains.keys();
            while(itr.hasNext()){
                domainList.add((String) itr.next());
            }
            Iterator it = dataObj.getRows("ADSSmartCardVsDomain", crit);
            while(it.hasNext()){
                Row r1 = (Row)it.next();
                String domainName = (String) r1.get("DOMAIN_DNS_NAME");
                if(domainList.contains(domainName)){
                    domainList.remove(domainName);
                }
                else{
                    dataObj.deleteRow(r1);
                }
            }
            for (String domainName : domainList) {
                //Adding new domains
                Row linkedDomainRow = new Row("ADSSmartCardVsDomain");
                linkedDomainRow.set("DOMAIN_DNS_NAME", domainName);
                linkedDomainRow.set("SMARTCARD_ID", smartCardId);
                dataObj.addRow(linkedDomainRow);
            }
            CommonUtil.getPersistence().update(dataObj);
            return Boolean.TRUE;
        }
        catch(Exception e){
            logger.log(Level.INFO,"",e);
            return false;
        }
    }

    /**
     * This method is to autherize user login using smart card certificates
     * @param request For getting the smart card certificates sent from user
     * @return Hashtable contains user details
     */
    public static Hashtable<String,Object> authorizeUsingCertificates(HttpServletRequest request) {
        Hashtable<String,Object> hash = new Hashtable<String,Object>();
        try {
            ArrayList<Hashtable> smartCardHashList = SmartCardHandler.getEnabledSmartCardList();
            String errorMessage = new String();
            if(getIsRestartRequired()) {
                errorMessage="ads.login.smartcard_authentication_error.restart_product_for_smartcard_changes_to_reflect";
            }
            else {
                for (Hashtable smartCardHash : smartCardHashList) {
                    String certAttribute = (String) smartCardHash.get("CRETIFICATE_MAPPING_ATTRIBUTE");
                    String caName = (String) smartCardHash.get("CA_DN");
                    String adAttribute = (String) smartCardHash.get("AD_MAPPING_ATTRIBUTE");
                    String ocspServerName = (String) smartCardHash.get("OCSP_SERVER_NAME");
                    Integer ocspServerPort = (Integer) smartCardHash.get("OCSP_SERVER_PORT");
                    JSONArray linkedDomains = (JSONArray) smartCardHash.get("LINKED_DOMAINS");

                    //Set isCAMatched as false as default and set flag status as true when the certificate issuer matches the configured CA
                    Boolean isCAMatched = Boolean.FALSE;
                    String attValue = null;
                    java.security.cert.X509Certificate inputCertificate = null;
                    //Get the certArray sent from the user
                    java.security.cert.X509Certificate[] certArray = (java.security.cert.X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
                    if (certArray != null && certArray.length > 0) {
                        for (int i = 0; i < certArray.length; i++) {
                            inputCertificate = certArray[i];
                            if (caName.equals(inputCertificate.getIssuerDN().getName()) || isCAMatched) {
                                isCAMatched = Boolean.TRUE;
                                try {
                                    attValue = getCertificateAttrValue(inputCertificate, certAttribute);
                                    if (attValue == null && i == certArray.length - 1) {
                                        errorMessage="ads.login.smartcard_authentication_error.unable_to_fetch_user_details_from_certificate_please_contact_adminstrator";
                                    }
                                } catch (Exception e) {
                                    errorMessage="ads.login.smartcard_authentication_error.unable_to_fetch_user_details_from_certificate_please_contact_adminstrator";
                                    logger.log(Level.INFO, "", e);
                                }
                                if (attValue != null) {
                                    for (int domainCounter = 0; domainCounter < linkedDomains.length(); domainCounter++) {
                                        //get the user credentials from ad
                                        Properties userProps = getUserDetailsAndCertificate(adAttribute, attValue, (String) linkedDomains.get(domainCounter));
                                        String userDN = (String) userProps.get("distinguishedName");
                                        if (userDN != null && !userDN.equalsIgnoreCase("-")) {
                                            Hashtable userHash = smartCardADAuthentication(userProps, inputCertificate, (String) linkedDomains.get(domainCounter));
                                            if (userHash.containsKey("IS_AUTHORIZED") && (Boolean) userHash.get("IS_AUTHORIZED")) {
                                                if("-".equals(ocspServerName) || ocspServerPort ==null || ocspServerPort == 0 ){
                                                    //Prepare userhash need to send, since no ocsp flow need to be executed because details not given
                                                    hash.put("IS_AUTHORIZED", Boolean.TRUE);
                                                    hash.put("LOGIN_NAME", (String) userHash.get("LOGIN_NAME"));
                                                    hash.put("DOMAIN_NAME", (String) userHash.get("DOMAIN_NAME"));
                                                    hash.put("DOMAIN_DNS_NAME", (String) userHash.get("DOMAIN_DNS_NAME"));
                                                    hash.put("DOMAIN_FLAT_NAME", (String) userHash.get("DOMAIN_FLAT_NAME"));
                                                    return hash;
                                                }
                                                //If ocsp details are available, checking for revocation.
                                                try {
                                                    String ocspMessage = ocspValidate(inputCertificate, ocspServerName, ocspServerPort);
                                                    if (ocspMessage.equals("SUCCESS")) {
                                                        //Prepare userhash need to send
                                                        hash.put("IS_AUTHORIZED", Boolean.TRUE);
                                                        hash.put("LOGIN_NAME", (String) userHash.get("LOGIN_NAME"));
                                                        hash.put("DOMAIN_NAME", (String) userHash.get("DOMAIN_NAME"));
                                                        hash.put("DOMAIN_DNS_NAME", (String) userHash.get("DOMAIN_DNS_NAME"));
                                                        hash.put("DOMAIN_FLAT_NAME", (String) userHash.get("DOMAIN_FLAT_NAME"));
                                                        return hash;
                                                    } else {
                                                        errorMessage="ads.login.smartcard_authentication_error.certificate_is_in_revocation_list";
                                                    }
                                                } catch (Exception e) {
                                                    errorMessage="ads.login.smartcard_authentication_error.unable_to_bind_with_ocsp_server";
                                                    logger.log(Level.INFO, "", e);
                                                }
                                            } else {
                                                if(!userHash.containsKey("IS_AUTHORIZED")){
                                                    errorMessage= (String) userHash.get("ErrorMessage");
                                                }
                                                else {
                                                    errorMessage="ads.login.smartcard_authentication_error.unable_to_authorize_using_smart_card_certificates";
                                                }
                                            }
                                        } else{
                                            errorMessage="ads.login.smartcard_authentication_error.unable_to_find_tech_using_the_ad_mapping";
                                        }
                                    }
                                }
                            } else {
                                /**
                                 * errorMessage will be updated only if no other error message is already set
                                 */
                                if(errorMessage.equalsIgnoreCase("")){
                                    errorMessage = "ads.login.smartcard_authentication_error.certificate_issuer_is_not_authorized";//if CA is differed in this case error will be returned
                                }
                                break;
                            }
                        }

                    } else {
                        errorMessage = "ads.login.smartcard_authentication_error.unable_to_fetch_user_certificate";
                    }
                }
            }

            //Prepare error hashtable
            hash.put("IS_AUTHORIZED", Boolean.FALSE);
            hash.put("ErrorMessage", errorMessage);

            return hash;
        }
        catch(Exception e){
            logger.log(Level.INFO,"",e);
            return hash;
        }
    }

    /**
     * This method is to get certificate attribute value based on certificate mapping
     * @param inputCertificate For getting the specific attribute value
     * @param certAttribute Attribute name which need to extract from certificate
     * @return respective cert certificate attribute value
     */
    private static  String getCertificateAttrValue(java.security.cert.X509Certificate inputCertificate, String certAttribute){
        String attValue = null;
        try {
            if(certAttribute.startsWith("SAN")){
                attValue =  getSANValue(inputCertificate.getSubjectAlternativeNames(),certAttribute);
            }
            else if(certAttribute.equalsIgnoreCase("CommonName") || certAttribute.equalsIgnoreCase("Subject")){  //getting common name of a user from the subject of the given certificate
                String cert = inputCertificate.getSubjectX500Principal().toString();
                int index = cert.indexOf("CN=");
                if(index != -1) {
                    cert = cert.substring(index);
                    index = cert.indexOf(","); //cert attribute string format is CN=<common name>, ......OU=...., OU = .........
                    attValue = (index != -1) ? cert.substring(3, index) : cert.substring(3);
                }
            }
            else if(certAttribute.equalsIgnoreCase("emailaddress") || certAttribute.indexOf("email")>0){  //getting emailaddress of a user using emailaddress attribute of the given certilcate
                String cert = inputCertificate.getSubjectX500Principal().toString();
                int index = cert.indexOf("E=");
                if(index != -1) {
                    cert = cert.substring(index);
                    index = cert.indexOf(","); //cert attribute string format is E=<emaiiladdress>, ......OU=...., OU = .........
                    attValue = cert.substring(2, index);
                }
                index = cert.indexOf("EMAILADDRESS=");
                if(index != -1){
                    cert = cert.substring(index);
                    index = cert.indexOf(","); //cert attribute string format is EMAILADDRESS=<emaiiladdress>, ......OU=...., OU = .........
                    attValue = cert.substring(13, index);
                }
            }
            else if(certAttribute.equals("DN") || certAttribute.toLowerCase().indexOf("distinguished")!= -1){
                attValue = inputCertificate.getSubjectX500Principal().getName();
            }
            else{
                String subject = inputCertificate.getSubjectX500Principal().toString();
                //cert attribute string format is CN=<common name>, ......OU=...., OU = .........
                int index = -1;
                if(subject!= null) {
                    index = subject.indexOf(certAttribute);
                }
                if(index!=-1){
                    subject = subject.substring(index);
                    index = subject.indexOf(",");//cert attribute string format is sAMAccountName=scard, ..., ...., .....prop=value
                    subject = subject.substring(0, index);
                    String[] sNumber= subject.split("=");
                    attValue =sNumber[1].trim();
                }
            }
            //if the value is enclosed by double quotes (Eg: in CN) then filtering the double quotes
            if(attValue!=null && attValue.startsWith("\"") && attValue.endsWith("\"")){
                attValue = attValue.substring(1,attValue.length()-1);
            }
        }
        catch (Exception e){
            logger.log(Level.INFO,"",e);
        }
        return attValue;
    }

    /**
     * The method is to perform the AD authentication for user using the certificate which user produces and AD userCertificate for the user
     * @param userProp Properties consisting of the AD values for the specific users
     * @param inputCertificate Certificate which user has sent
     * @param domainName Domain name which is currently considering for fetching the user and performing certificate comparison
     * @return the hashtable consisting of user deatils if the user is authorized successfully, otherwise error
     */
    public static Hashtable<String,Object> smartCardADAuthentication(Properties userProp, java.security.cert.X509Certificate inputCertificate, String domainName){
        Hashtable<String,Object> hash = new Hashtable<String,Object>();
        try {
            /*
             * For each certificate of the userCertificate prop of the user
             *      Construct the certificate object from string using the stream of bytes readed
             *      Comparing the above certificate with the certificate which the user has sent
             **/
            Boolean userHasCertificate = Boolean.FALSE;
            String loginName = (String) userProp.get("sAMAccountName");
            ArrayList certsList = (ArrayList) userProp.get("userCertificate");
            for (int counter = 0; counter < certsList.size(); counter++) {
                String certs = (String) certsList.get(counter);
                    userHasCertificate = Boolean.TRUE;
                    try {
                        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                        java.security.cert.X509Certificate userADCert = (java.security.cert.X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(hexStringToByteArray(certs)));
                        //comparing with the certificate which the user has sent
                        if (inputCertificate.equals(userADCert)) {
                            JSONObject domainJSON = ADSDomainHandler.getDomainDetails(domainName);
                            hash.put("IS_AUTHORIZED", Boolean.TRUE);
                            hash.put("LOGIN_NAME", loginName);
                            hash.put("DOMAIN_NAME", domainJSON.get("DOMAIN_NAME"));
                            hash.put("DOMAIN_DNS_NAME", domainJSON.get("DOMAIN_DNS_NAME"));
                            hash.put("DOMAIN_FLAT_NAME", domainJSON.get("DOMAIN_FLAT_NAME"));
                            return hash;
                        } else {
                            //When the two certificates are not equal
                            hash.put("IS_AUTHORIZED", Boolean.FALSE);
                            hash.put("ErrorMessage", "ads.login.smartcard_authentication_error.user_certificate_does_not_matches");
                        }
                    } catch (Exception e) {
                        logger.log(Level.INFO, "", e);
                        hash.put("IS_AUTHORIZED", Boolean.FALSE);
                        hash.put("ErrorMessage", "ads.login.smartcard_authentication_error.unable_to_find_user_provided_user_certificate_in_AD");
                    }
            }
            if(!userHasCertificate){
                hash.put("IS_AUTHORIZED", Boolean.FALSE);
                hash.put("ErrorMessage", "ads.login.smartcard_authentication_error.unable_to_find_provided_user_certificate_in_AD");
            }
        }
        catch(Exception e){
            logger.log(Level.INFO,"",e);
        }
        return hash;
    }

    /**
     * This method is to get Subject Alternative name (SAN) subfield value based on mapping value
     * @param col Array[] consisting of the total alternative name values
     * @param certAttribute mapping value which need to be extracted from the array[] values
     * @return alternative name sub field value
     */
    public static String getSANValue(Collection col, String certAttribute)
    {
        String sanValue = null;
        try {
            if (col != null && !col.isEmpty()) {
                Iterator itr =  col.iterator();
                while(itr.hasNext()){
                    List list = (List) itr.next();
                    Integer val = (Integer) list.get(0);
                    if(val==0 && certAttribute.equals("SAN.OtherName")) {//OtherName has value in DER-encoded format
                        byte[] aVal = (byte[]) list.get(1);
                        ASN1InputStream decoder = new ASN1InputStream(aVal);
                        DERSequence otherNme = (DERSequence) decoder.readObject();
                        DERTaggedObject derTaggedObj = (DERTaggedObject)otherNme.getObjectAt(1);
                        DEREncodable g = derTaggedObj.getObject();
                        DERTaggedObject otherName = (DERTaggedObject)g;
                        DERUTF8String derUTF8Str = (DERUTF8String)otherName.getObject();
                        sanValue = derUTF8Str.getString();
                        break;
                    }
                    else if(val==1 && certAttribute.equals("SAN.RFC822Name")){
                        sanValue = (String) list.get(1);
                        break;
                    }
                    else if(val==2 && certAttribute.equals("SAN.DNSName")){
                        sanValue = (String) list.get(1);
                        break;
                    }
                    else if(val==4 && certAttribute.equals("SAN.DirName")){
                        sanValue = (String) list.get(1);
                        break;
                    }
                    else if(val==6 && certAttribute.equals("SAN.URI")){
                        sanValue = (String) list.get(1);
                        break;
                    }
                }
            }
        }catch (Exception e){
            logger.log(Level.INFO,"",e);
        }
        return sanValue;
    }

    /**
     * This method is to convert hexString to Bytes
     * @param s Value which need to be converted as bytes
     * @return Converted Byte array from hejdecimal
     */
    public static byte[] hexStringToByteArray(String s) {
        byte[] b = null;
        try {
            b = new byte[s.length() / 2];
            String file_string= new String();
            for (int i = 0; i < b.length; i++) {
                int index = i * 2;
                int v = Integer.parseInt(s.substring(index, index + 2), 16);
                b[i] = (byte) v;
                file_string=file_string+ b[i];
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO,"", e);
        }
        return b;
    }

    /**
     * This method is to validate the revocation for the Certificate
     * @param certificate Given certificate in order to check whether in revocation list or not
     * @param ocspServerName OCSP server anme
     * @param ocspServerPort OCSP server port number
     * @return message denpending on the revocation details
     */
    public static String ocspValidate(java.security.cert.X509Certificate certificate, String ocspServerName, Integer ocspServerPort) {
        try {
            Security.setProperty("ocsp.enable","true");
            CertPath cp = null;
            Vector certs = new Vector();
            certs.add(certificate);
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            cp = cf.generateCertPath(certs);

            KeyStore keyStore = KeyStore.getInstance( KeyStore.getDefaultType());
            String password = "changeit";
            String home = System.getProperty("server.dir");
            String trustStoreFile = home+ File.separator+ "jre/lib/security/cacerts";
            FileInputStream fis = null;
            try{
                fis = new FileInputStream(trustStoreFile);
                keyStore.load(fis, password.toCharArray());
            }catch(Exception e){
                logger.log(Level.INFO,"",e);
            }finally {
                if(fis!=null){
                    try {
                        fis.close();
                    }catch (Exception e){
                        logger.log(Level.INFO,"",e);
                    }
                }
            }

            PKIXParameters params = new PKIXParameters(keyStore);

            params.setRevocationEnabled(true);

            CertPathValidator pathValidator = CertPathValidator.getInstance("PKIX");
            PKIXRevocationChecker revocationChecker = (PKIXRevocationChecker) pathValidator.getRevocationChecker();
            revocationChecker.setOcspResponder(URI.create("http://" + ocspServerName + ":" + ocspServerPort));
            params.addCertPathChecker(revocationChecker);
            pathValidator.validate(cp, params);
            return "SUCCESS";
        }
        catch (CertPathValidatorException e) {
            String errMessage = e.getMessage();
            if(errMessage != null && (errMessage.equals("Must specify the location of an OCSP Responder") || errMessage.equals("Cannot find the location of the OCSP Responder"))){
                return "SUCCESS";
            }
            logger.log(Level.INFO, e.getMessage(), e);
            return e.getMessage();
        }
        catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(), e);
            return e.getMessage();
        }
    }

    /**
     * This method is to get user details and his certificate from AD for a particular domain
     * @param adAttribute Attribute name
     * @param mappingValue Value for attribute
     * @param domainName Domain for getting user details in AD
     * @return User details Properties
     */
    public static Properties getUserDetailsAndCertificate(String adAttribute,String mappingValue, String domainName) {
        Properties ret = new Properties();
        try {
            String[] props = {"distinguishedName","userCertificate","sAMAccountName"};
            ArrayList attributeList = new ArrayList();
            for (int i = 0; i < props.length; i++)
                attributeList.add(props[i]);

            String searchString = "(&(objectClass=user)(objectCategory=person)(" + adAttribute + "=" + escapeLDAPFilterValue(mappingValue) + "))";
            Properties domainDetails = ADSDomainHandler.getDomainCredentialValues(domainName);
            ArrayList list = ADSNativeHandler.getObjectsWithOutListener(domainDetails, (String) domainDetails.get("DEFAULT_NAMING_CONTEXT"), attributeList, searchString);
            if (list.size() > 0) {
                Properties p = (Properties) list.get(0);
                for (int i = 0; i < props.length; i++) {
                    ArrayList values = (ArrayList) p.get(props[i]);
                    String key = props[i];
                    if (key.equals("userCertificate")) {
                        if (values != null && values.size() > 0) {
                            ret.put(key, values);
                        } else {
                            ret.put(key, new ArrayList());// putting empty array list instead of "-"
                        }
                    } else {
                        if (values != null && values.size() > 0) {
                            ret.put(key, values.get(0));
                        } else {
                            ret.put(key, "-");
                        }
                    }

                }
            }
        }
        catch(Exception e){
            logger.log(Level.INFO,"", e);
        }
        return  ret;
    }

    /**
     * Escapes the characters which have a special meaning inside an LDAP search filter value
     * @param value Value taken from the certificate
     * @return escaped value
     */
    private static String escapeLDAPFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * This method is to get alias name based on certificate file name stored in database
     * @param fileName Certificate file name
     * @return Alias name
     */
    public static Long getAliasName(String fileName){
        Long aliasName = null;
        try{
            //Create the criteria for smart card cerificate file name
            Criteria fileNameCriteria = new Criteria(Column.getColumn("ADSSmartCardDetails", "CERTIFICATE_FILE_NAME"), fileName, 0);
            //Get the data object for smart details table
            DataObject dObj = CommonUtil.getPersistence().get("ADSSmartCardDetails", fileNameCriteria);
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("ADSSmartCardDetails");
                aliasName = Long.valueOf((String) row.get("ALIAS_NAME"));
            }
        }
        catch(Exception e){
            logger.log(Level.INFO,"",e);
        }
        logger.log(Level.INFO, "getAliasName : "+ aliasName);
        return aliasName;
    }

    /**
     * This method is to get the certificate mapping attribute list from database
     * @return JSONArray list containing the certificate mapping attribute list
     */
    public static JSONArray getCertificateMappingAttributes(){
        JSONArray certificateAttributes = new JSONArray();
        try{
            //additional certificate mapping attribute list collection
            List<String> newCertAttributes = new ArrayList<String>();
            //taking defautl list to add some additional attribute from database
            List<String> certAttributes = new ArrayList<String>(Arrays.asList(MAPPING_ATTIBIUTES_IN_CERTIFICATE));
            //get the data object for smart details table
            DataObject dObj = CommonUtil.getPersistence().get("ADSSmartCardDetails", (Criteria) null);
            if (!dObj.isEmpty()) {
                Iterator it = dObj.getRows("ADSSmartCardDetails");
                while(it.hasNext()){
                    Row row = (Row) it.next();
                    String certificateMapping = (String) row.get("CRETIFICATE_MAPPING_ATTRIBUTE");
                    if(!certAttributes.contains(certificateMapping) && !newCertAttributes.contains(certificateMapping)){
                        //if certificate mapping is not available in default list then add to additonal list
                        newCertAttributes.add(certificateMapping);
                    }
                }
            }
            if(newCertAttributes.size()>0){
                //adding default mapping list for showing in config page
                newCertAttributes.addAll(certAttributes);
                certificateAttributes = new JSONArray(newCertAttributes);
            }
            else {
                //adding only default mapping list since no additional attribute need to be added
                certificateAttributes = new JSONArray(certAttributes);
            }
        }
        catch(Exception e){
            logger.log(Level.INFO,"",e);
        }
        return certificateAttributes;
    }

    /**
     * This method is to get the AD mapping attribute list from database
     * @return JSONArray list containing the AD mapping attribute list
     */
    public static JSONArray getADMappingAttributes(){
        JSONArray adAttributes = new JSONArray();
        try{
            //additional ad mapping attribute list collection
            List<String> newAttributes = new ArrayList<String>();
            //taking defautl list to add some additional attribute from database
            List<String> attributes = new ArrayList<String>(Arrays.asList(MAPPING_ATTIBIUTES_IN_AD));
            //get the data object for smart details table
            DataObject dObj = CommonUtil.getPersistence().get("ADSSmartCardDetails", (Criteria) null);
            if (!dObj.isEmpty()) {
                Iterator it = dObj.getRows("ADSSmartCardDetails");
                while(it.hasNext()){
                    Row row = (Row) it.next();
                    String adMapping = (String) row.get("AD_MAPPING_ATTRIBUTE");
                    if(!attributes.contains(adMapping)){
                        //if AD mapping is not available in default list then add to additonal list
                        newAttributes.add(adMapping);
                    }
                }
            }
            if(newAttributes.size()>0){
                //adding default mapping list for showing in config page
                newAttributes.addAll(attributes);
                adAttributes = new JSONArray(newAttributes);
            }
            else {
                //adding only default list since no additional attribute need to be added
                adAttributes = new JSONArray(attributes);
            }
        }
        catch(Exception e){
            logger.log(Level.INFO,"",e);
        }
        return adAttributes;
    }

    /**
     * This methos is to make the certificate file name as unique if same name file exist in the backup location
     * @param filename Name of the uploaded file
     * @return upadted unique file name if same name file exist in the backup location
     */
    public static String getUnqiueSmartCardCerFileName(String filename){
        try{
            String certificateDirectory = System.getProperty("server.dir") + File.separator + certificateBackupLocation;
            if(!new File(certificateDirectory).exists()){
                new File(certificateDirectory).mkdirs();
            }
            String tempCertFileName = certificateDirectory + File.separator + filename;
            //if same name file is exist in the backup location then rename the file with current millisecond appended at last of the name
            if(new File(tempCertFileName).exists()){
                String base = FilenameUtils.removeExtension(filename);
                String extension = FilenameUtils.getExtension(filename);
                filename = base+ "_" + System.currentTimeMillis()+ "." + extension;
            }
        }
        catch (Exception e){
            logger.log(Level.INFO,"",e);
        }
        return filename;
    }

    /**
     * This method is to delete the smartcard details if linked domain getting deleted
     * @param domainDnsName The domain dns name which getting delete
     */
    public static void deleteSmartCardDetails(String domainDnsName){
        try {
            List<Long> delteSmartCardIds = new ArrayList<Long>();
            Criteria cri = new Criteria(Column.getColumn("ADSSmartCardVsDomain", "DOMAIN_DNS_NAME"), domainDnsName, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSSmartCardVsDomain", cri);
            DataObject dataObjClone = (DataObject) dataObj.clone();
            Iterator iterator = dataObjClone.getRows("ADSSmartCardVsDomain");
            while(iterator.hasNext()) {
                Row smartCardRow = (Row) iterator.next();
                Long smartCardId = (Long) smartCardRow.get("SMARTCARD_ID");
                //check count of the smart id in the ADSSmartCardVsDomain table
                Long count = DBUtil.getCount("ADSSmartCardVsDomain", new Criteria(Column.getColumn("ADSSmartCardVsDomain", "SMARTCARD_ID"), smartCardId, 0));
                if (count.longValue() == 1L) {
                    //if the count value is one, need to delete corresponding smartcard from the ADSSmartCardDetails table
                    delteSmartCardIds.add(smartCardId);
                } else {
                    //if the count value is greater than one, just delete the record corresponding to the smartcardId and domainDnsName from the ADSSmartCardVsDomain table
                    dataObj.deleteRow(smartCardRow);
                }
            }
            CommonUtil.getPersistence().update(dataObj);
            for(int i=0; i< delteSmartCardIds.size(); i++){
                deleteSmartCardDetails(delteSmartCardIds.get(i));
            }
        }
        catch(Exception e){
            logger.log(Level.INFO,"",e);
        }
    }
}
