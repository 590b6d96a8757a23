/*
 * Manages product licenses. One path is instance-based: the two-argument constructor writes
 * uploaded license XML to disk, isValidateLicense checks it against the installed license, and
 * applyLicense copies it into place, in that order. Static helpers read the active license through
 * Wield and turn it into JSON. Others keep the expiry-notification rows in ADSLicenseExpiration. A
 * shared parent-application license file under server.home/conf is stored, parsed and pushed to
 * each integrated product through its REST upgrade APIs. Failures in most static helpers are
 * logged and turned into null, empty or partial results rather than thrown.
 */
package com.calvodex.ads.fw.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.me.tools.zcutil.ZCUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LicenseManager {
    
    /**
     * Set by isValidateLicense and used again by applyLicense to copy the file, so applyLicense
     * only works on an instance that has already passed validation.
     */
    private Validation validator = null;
    /**
     * Obtained in isValidateLicense; applyLicense calls validateInvoke on it after the copy.
     */
    private Wield wield = null;
    /**
     * Directory of the installed license, one level above user.dir, assigned in isValidateLicense
     * before validation.
     */
    private String existingLicenseFile = null;
    /**
     * Absolute path of the uploaded license written by the two-argument constructor; stays null
     * for an instance built with the no-argument constructor.
     */
    private String newLicenseFile = null;
    /**
     * Component passed to validateInvoke after both a failed validation and a successful apply.
     */
    private String componentName = null;
    private static Logger logger = Logger.getLogger("ADSLogger");

    public LicenseManager() throws Exception{
    }
    
    /**
     * Writes the given content to user.dir/license/CalvoDexLicense.xml, replacing any earlier
     * file there, and remembers its path for validation.
     */
    public LicenseManager(String componentName, String fileContent) throws Exception {
        
        try {
            String serverHome          = System.getProperty("user.dir");
            String directory           = new String(serverHome + File.separator + "license");
            String fileName            = "CalvoDexLicense.xml";
            
            // The name is fixed, so each upload overwrites the previous uploaded file at the same
            // path.
            newLicenseFile = storeToFile(directory,fileName,fileContent);
            this.componentName = componentName;
            
        } catch(Exception e){
            // Any failure is rethrown as a plain Exception carrying only the original message.
            throw new Exception(e.getMessage()) ;
        }
    }
    
    /**
     * Creates the directory if needed, writes the whole content with the platform default
     * encoding, and returns the absolute path of the written file.
     */
    private String storeToFile(String directory,String fileName,String fileContent) throws Exception{
        
       BufferedWriter out = null;
       
        try {
            File saveDir     = new File(directory);
            
            // mkdirs creates every missing parent; its boolean result is ignored, so a failure
            // shows up only when the FileWriter cannot open the file.
            if (!saveDir.exists()) {
                 saveDir.mkdirs();
            }
    
            File saveFile  = new File(directory + File.separator + fileName);
            // FileWriter truncates an existing file, so the old content is replaced rather than
            // appended to.
            FileWriter fstream = new FileWriter(saveFile);
            out = new BufferedWriter(fstream);
    
            out.write(fileContent);
            // Closing here flushes the buffer before the path is returned; the second close in
            // finally has no effect on an already closed BufferedWriter.
            out.close();
    
            return saveFile.getAbsolutePath();
        } catch(Exception e) {
            throw new Exception(e.getMessage()) ;
        } finally {
            try {
                if(out != null){
                   out.close();
                }
            } catch (Exception e){
                logger.log(Level.INFO, " ", e);
            }
        }    
    }

    /**
     * Validates the uploaded file against the installed license and returns true, or throws an
     * Exception whose message is an i18n key; it must run after the two-argument constructor and
     * before applyLicense.
     */
    public boolean isValidateLicense() throws Exception {
        try {
            String serverHome = System.getProperty("user.dir");
            // Points one directory above the working directory with a trailing separator, where
            // doValidation looks for the installed license.
            existingLicenseFile = serverHome + File.separator + ".." + File.separator;
            
            CMDClass cmd = new CMDClass();
            wield = Wield.getInstance();
            validator = Validation.getInstance();
            // Only the first user listed in the uploaded file is used; an empty list makes
            // elementAt throw, which surfaces as an Exception.
            String user = (String) (String) cmd.getUserList(newLicenseFile).elementAt(0);
            if (!validator.doValidation(existingLicenseFile, user, newLicenseFile, false)) {
                // validateInvoke is called before throwing, so the component's license state is
                // refreshed even when the upload is rejected.
                wield.validateInvoke(componentName);
                logger.log(Level.SEVERE, "Invalid License File! Component Name : "+componentName);
                throw new Exception("ads.header.tab_component.license.invalid_license");
            }
    
            return true;
        } catch(Exception e){
            throw new Exception(e.getMessage());
        }
    }
    
    /**
     * Copies the validated file over the installed license and re-invokes validation for the
     * component; it relies on the fields set by a prior successful isValidateLicense.
     */
    public void applyLicense() throws Exception {
        try {
            validator.copyLicenseFile(existingLicenseFile,newLicenseFile);
            wield.validateInvoke(componentName);
        } catch(Exception e){
            throw new Exception(e.getMessage());
        }
    }
    
    public String getLicenseFileLocation(){
        return newLicenseFile;
    }
    
    /**
     * Builds the JSON shown for the current license: edition key, expiry fields depending on the
     * license code, version and build, and per-module properties; on any error it returns whatever
     * keys were added up to that point.
     */
    public static JSONObject getLicenseDetails() {
        JSONObject licenseDetails = new JSONObject();
        try {
            Wield licenseObj = Wield.getInstance();
            String  licenseType       = licenseObj.getLicenseTypeString();
            String  licenseCode       = LicenseManager.getLicenseCode();
            String  licenseTo         = licenseObj.getCompanyName();
            // The results of getUserType here and getEvaluationDays below are discarded.
            licenseObj.getUserType();
            String  productName       = licenseObj.getProductName();
            String  expiryDate        = licenseObj.getEvaluationExpiryDate();
            String  licenseMailID     = null;
            licenseObj.getEvaluationDays();
            
            try {
                // The expiry date is expected as "yyyy MM dd" and is reformatted to "MMM dd,
                // yyyy"; a non-date value such as "never" fails to parse and is kept unchanged,
                // which the checks below rely on.
                Date date          =  new SimpleDateFormat("yyyy MM dd").parse(expiryDate);
                expiryDate         =  new SimpleDateFormat("MMM dd, yyyy").format(date.getTime());
            } catch (Exception ex) {
                logger.log(Level.INFO,"In getLicenseDetails() method. Error occurred while parsing expiryDate: "+expiryDate);
            }
            
            // getLicenseCode yields only F, T or R, so exactly one of these branches runs.
            if(licenseCode.equals("F")) {
                // A free edition has no expiry, so -1 is stored as the days value and no expiry
                // date is added.
                licenseDetails.put("DAYS_TO_EXPIRE",-1L);
                licenseType = "ads.header.tab_component.license.free_edition";
            } else if(licenseCode.equals("T")) {
                licenseDetails.put("EXPIRY_DATE",expiryDate);
                // This compares the possibly reformatted string, so it only matches when the raw
                // value was "never" and could not be parsed.
                if(!"never".equalsIgnoreCase(expiryDate)) {
                    licenseDetails.put("DAYS_TO_EXPIRE",LicenseManager.getDaysToExpire(licenseObj));
                }
                
                licenseType = "ads.header.tab_component.license.eval_edition";
            } else if(licenseCode.equals("R")) {
                licenseDetails.put("LICENSE_TO",licenseTo);
                if(!"never".equalsIgnoreCase(expiryDate)) {
                    licenseDetails.put("DAYS_TO_EXPIRE",LicenseManager.getDaysToExpire(licenseObj));
                }
                else
                {
                    // With no license expiry, the days count comes from the AMS expiry date
                    // instead; it can be null, in which case JSONObject.put removes the key rather
                    // than storing it.
                    licenseDetails.put("DAYS_TO_EXPIRE",LicenseManager.getAMSDaysToExpire(licenseObj));
                }
                
                licenseDetails.put("EXPIRY_DATE",expiryDate);
                try {
                    // The primary contact mail is read only for the R code; for the other codes
                    // LICENSE_MAIL_ID is put as null, which leaves the key absent.
                    licenseMailID = licenseObj.getModuleProperties("LicenseDetails").getProperty("PrimaryContact");
                } catch (Exception ex) {
                     logger.log(Level.INFO, " ", ex);
                }
            }
            
            licenseDetails.put("VERSION",CommonUtil.getProductVerion());
            licenseDetails.put("BUILD_NO",CommonUtil.getBuildNumber());
            licenseDetails.put("PRODUCT_NAME",productName);
            licenseDetails.put("LICENSE_TYPE",licenseType);
            licenseDetails.put("LICENSE_TYPE_CODE",licenseCode);
            licenseDetails.put("LICENSE_MAIL_ID",licenseMailID);
            licenseDetails.put("PRODUCT_CID",new ZCUtil().getCreatorId());
            
            JSONObject componentDetails = new JSONObject();
            ArrayList props             = licenseObj.getAllModules();
            Iterator it                 = props.iterator();
            
            // Each module name from getAllModules becomes a key whose value is that module's
            // properties converted by CommonUtil.getJSONString.
            while(it.hasNext()){
                String moduleName = (String) it.next();
                componentDetails.put(moduleName,CommonUtil.getJSONString(licenseObj.getModuleProperties(moduleName)));
            }
            
            licenseDetails.put("COMPONENT_DETAILS",componentDetails);

        } catch(Exception e){
            logger.log(Level.INFO, " ", e);
        }
        
        return licenseDetails;
    }    
    
    /**
     * Normalizes the Wield user type to one of three codes: R and T are kept, and null or any
     * other value becomes F.
     */
    public static String getLicenseCode()
    {
        Wield wield     = Wield.getInstance();
        String licenseTypeCode = wield.getUserType();
        if((licenseTypeCode == null) || (!licenseTypeCode.equals("R") && ! licenseTypeCode.equals("T"))){
            licenseTypeCode = "F";
        }
        
        return licenseTypeCode;
    }
    
    /**
     * Reads the ADSLicenseExpirySettings row tied to the named product and copies its non-null
     * columns into JSON; returns null when no such row exists or the read fails.
     */
    public static JSONObject getLicenseExpirySettings(String productName)
     {
         JSONObject licenseExpirySettings = null;
         
         try {
             Persistence per = CommonUtil.getPersistence();
             DataObject obj = per.get(Arrays.asList("ADSLicenseExpirySettings","ADSProducts"),new Criteria(Column.getColumn("ADSProducts","PRODUCT_NAME"),productName,QueryConstants.EQUAL));

             if(obj.containsTable("ADSLicenseExpirySettings")){
                 licenseExpirySettings  = new JSONObject() ;
                 // Only the first row is used if several are returned.
                 Row row = obj.getFirstRow("ADSLicenseExpirySettings");
                 List<String> columns = row.getColumns();
                 for (String col : columns) {
                     if(row.get(col)!= null)
                         licenseExpirySettings.put(col,row.get(col));
                 }
             }
         } catch (Exception e) {
             logger.log(Level.INFO, " ", e);
         }

         return licenseExpirySettings;
     }
    
    
    /**
     * Returns the same per-module property map that getLicenseDetails puts under
     * COMPONENT_DETAILS, or an empty object on error.
     */
    public static JSONObject getComponentDetails() {
        JSONObject licObj = new JSONObject();
        
        try {
            Wield licenseObj    = Wield.getInstance();
            ArrayList props     = licenseObj.getAllModules();
            Iterator it         = props.iterator();
            
            while(it.hasNext()) { 
                String moduleName = (String) it.next();
                licObj.put(moduleName,CommonUtil.getJSONString(licenseObj.getModuleProperties(moduleName)));
            }
        } catch(Exception e){
            logger.log(Level.INFO, " ", e);
        }
        
        return licObj;            
    }
    
    
    /**
     * Collects every enabled ADSLicenseExpiration row as JSON keyed by its DAYS value in string
     * form; returns null when no row is enabled.
     */
    public static JSONObject getNotificationInterval(){
        JSONObject notificationInterval = null;
        try {
            Criteria c = new Criteria(Column.getColumn("ADSLicenseExpiration","IS_ENABLED"),true,QueryConstants.EQUAL);
            DataObject obj = CommonUtil.getPersistence().get("ADSLicenseExpiration",c);
            
            if(!obj.isEmpty()) {
                notificationInterval = new JSONObject();
                Iterator iterator = obj.getRows("ADSLicenseExpiration");
                while(iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    JSONObject interval = new JSONObject();
                    List<String> columns = row.getColumns();
                    for(String col : columns) {
                        if(row.get(col)!= null)
                            interval.put(col,row.get(col));
                        
                    }
                    // Rows sharing a DAYS value collapse into one key, the later row replacing the
                    // earlier.
                    notificationInterval.put(String.valueOf(row.get("DAYS")),interval);
                }
            }
        } catch(Exception e ){
            logger.log(Level.INFO, " ", e);
        }
        return notificationInterval;
    }
    
    /**
     * Returns the license's remaining evaluation days, forced to -1 when the expiry date is today
     * or the count is already negative; for example 0 days on the expiry day gives -1, and -3
     * gives -1.
     */
    private static long getDaysToExpire(Wield licenseObj) throws Exception{
        Long daysToExpire = licenseObj.getEvaluationDays(); // getting license expiry days
        String expiryDate = licenseObj.getEvaluationExpiryDate(); // getting license expiry date
        String todaysDate = null;
        try {
            Date date           =  new SimpleDateFormat("yyyy MM dd").parse(expiryDate);
            expiryDate          =  new SimpleDateFormat("MMM dd, yyyy").format(date.getTime());
            // Both dates are formatted the same way so the equality check below compares calendar
            // days, not times.
            todaysDate          =  new SimpleDateFormat("MMM dd, yyyy").format(new Date());
        } catch (Exception ex) {
            logger.log(Level.INFO,"In getDaysToExpire() method. Error occurred while parsing expiryDate: "+expiryDate);
        }
        // If parsing failed, todaysDate stays null and equals returns false, so only the negative
        // check can force -1.
        if( expiryDate.equals(todaysDate) || daysToExpire < 0 ) { //if expiry date is today or already expired, days to expire is -1.
            daysToExpire = -1L;
        }
        return daysToExpire;
    }
    
    /**
     * Writes the given license text as UTF-8 to the parent license path, replacing any existing
     * file, and returns the canonical path.
     */
    public static String storeParentAppLicense(String parentLicense) throws Exception
    {
        File licenseFile = new File(getParentAppLicenseFile());
        FileUtils.writeStringToFile(licenseFile, parentLicense, "UTF-8");
        return licenseFile.getCanonicalPath();
    }
    
    /**
     * Copies an existing license file to the parent license path and returns the canonical path.
     */
    public static String storeParentAppLicense(File parentLicenseFile) throws Exception
    {
        File licenseFile = new File(getParentAppLicenseFile());
        FileUtils.copyFile(parentLicenseFile, licenseFile);
        return licenseFile.getCanonicalPath();
    }
    
    /**
     * Looks up COMPONENT_NAME in the stored product details; returns null, after printing the
     * stack trace, when the product or the key cannot be found.
     */
    public static String getProductComponentName(String productName) 
    {
        try
        {
            JSONObject productDetails = CommonUtil.getADSProductDetails(productName);
            String componentName = productDetails.getString("COMPONENT_NAME");
            return componentName;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
        
    public static String getParentAppComponentName()
    {
        return getProductComponentName(CommonUtil.getParentAppName());
    }
    
    /**
     * Builds server.home/conf/<parent app>_License.xml, taking the parent app name from CommonUtil
     * or, when that is null, from the DEFAULT_LIC_PARENT_APP product parameter, trimmed either
     * way.
     */
    public static String getParentAppLicenseFile() throws Exception
    {
        String serverHome = System.getProperty("server.home");
        String parentAppName = (CommonUtil.getParentAppName() != null) ? CommonUtil.getParentAppName().trim() : CommonUtil.getProductParamValue("DEFAULT_LIC_PARENT_APP").trim();

        String licenseFileName = serverHome + File.separator + "conf" + File.separator + parentAppName + "_License" + ".xml";
        File licenseFile = new File(licenseFileName);
        return licenseFile.getCanonicalPath();
    }
    
    /**
     * Returns null when the parent license file does not exist. Otherwise the object holds
     * PARENT_LICENSE with the full file text plus one entry per product whose license section is
     * found in the file, keyed by product name. It is left empty when ADSProducts has no rows.
     */
    public static JSONObject getParentAppLicense() throws Exception
    {
        JSONObject license = null;
        try
        {
            String licenseFileName = LicenseManager.getParentAppLicenseFile();
            File licenseFile = new File(licenseFileName);
            
            if (licenseFile.exists())
            {
                license = new JSONObject();
                LicenseXMLParser xmlParser = new LicenseXMLParser(licenseFileName);
                
                DataObject dataObject = CommonUtil.getPersistence().get("ADSProducts", (Criteria) null);
                if (!dataObject.isEmpty())
                {
                    // The raw file text is read with the platform default encoding.
                    license.put("PARENT_LICENSE", FileUtils.readFileToString(licenseFile));
                    
                    Iterator<Row> it = dataObject.getRows("ADSProducts", (Criteria) null);
                    while (it.hasNext())
                    {
                        Row row = it.next();
                        String productName   = (String)row.get("PRODUCT_NAME");
                        
                        String componentName = (String)row.get("COMPONENT_NAME");
                        
                        // A product's section is looked up first by its component name and only
                        // then by its product name; a product matching neither gets no entry.
                        if (xmlParser.isComponentPresent(componentName))
                        {
                            license.put(productName, xmlParser.getComponentLicense(componentName));
                        }
                        else if (xmlParser.isComponentPresent(productName))
                        {
                            license.put(productName, xmlParser.getComponentLicense(productName));
                        }
                        
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return license;
    }
    
    /**
     * Pushes the parent license to every integrated product and returns a map from product name to
     * the API response text or an error key; products that are skipped get no entry.
     */
    public static JSONObject applyParentAppLicense()
    {
        JSONObject status = new JSONObject();
        try {
            JSONObject parentAppLicense = LicenseManager.getParentAppLicense();
            DataObject dao = CommonUtil.getPersistence().get("ADSProducts", (Criteria) null);
            JSONObject productList = JSONUtil.getTableDataAsJSON(dao, "ADSProducts", "PRODUCT_NAME");
            
            Iterator<String> iter = productList.keys();
            
            while (iter.hasNext()) {
                    String productName =iter.next();
                    // Products that are not integrated are passed over, so they receive neither
                    // API call.
                    if(!CommonUtil.isProductIntegrated(productName)){
                        continue;
                    }
                    
                    // When the product exposes UPGRADE_BUNDLED_LICENSE it gets the whole parent
                    // license file; otherwise it gets only its own section through
                    // UPGRADE_LICENSE.
                    boolean isAPIPresent = RestAPIUtil.checkApiExists(CommonUtil.getProductId(productName), "UPGRADE_BUNDLED_LICENSE");
                    
                    // The current product is excluded from both paths, and only falls through to
                    // the else branch, where the same exclusion stops it again.
                    if(isAPIPresent && !productName.equals(CommonUtil.getProductName())) {
                        // getString throws if the parent license is null or lacks PARENT_LICENSE;
                        // the outer catch then stops the loop and returns the statuses gathered so
                        // far.
                        status.put(productName, applyBundledParentLicense(productName,parentAppLicense.getString("PARENT_LICENSE")));
                    } else {
                        String license = parentAppLicense.optString(productName, null);
                        try {
                            // The per-product call is made only when the parent license has an
                            // entry under this product name.
                            if(!productName.equals(CommonUtil.getProductName())&&parentAppLicense.has(productName)){ //No I18N
                                status.put(productName,applyProductLicense(productName,license));
                            }
                        } catch(Exception e) {
                            // A failure for one product is recorded as an error key for it and the
                            // loop goes on to the next product.
                            status.put(productName,"ads.header.tab_component.license.component_unable_to_upgrade");
                        }
                    }
            }
            
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return status;
    }
    
    /**
     * Returns the parent license entry stored under the product's component name, or null when
     * there is no such entry or on any error.
     */
    public static String getProductLicense(String productName)
    {
        try
        {
            JSONObject parentAppLicense = getParentAppLicense();
            String componentName = getProductComponentName(productName);
            if (!parentAppLicense.has(componentName))
            {
                return null;
            }
            return parentAppLicense.getString(componentName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Reports whether the parent license has an entry under the product's component name; any
     * error gives false.
     */
    public static boolean isProductLicensePresent(String productName)
    {
        try
        {
            JSONObject parentAppLicense = getParentAppLicense();
            String componentName = getProductComponentName(productName);
            return parentAppLicense.has(componentName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
    
    
        /**
         * Calls the product's UPGRADE_LICENSE API with its own license and, when the parent
         * license file exists, the whole parsed parent license as JSON text, and returns the
         * response text.
         */
        public static String applyProductLicense(String productName,String license) throws Exception {
        String responseResult = "";
            Long productId =  CommonUtil.getProductId(productName);
            Properties params = new Properties();
            params.put("license",license);
            JSONObject parentAppLicense = LicenseManager.getParentAppLicense();
                // getParentAppLicense returns null when the file is missing, and only then is the
                // parentAppLicense parameter left out.
                if(parentAppLicense != null) {
                        params.put("parentAppLicense",parentAppLicense.toString());
                }
                RestAPI api = new RestAPI();
                api.execute(productId,"UPGRADE_LICENSE",params);
                responseResult=api.getResponseText();
            logger.log(Level.INFO,"applyProductLicense("+ productName +") : responseResult : "+responseResult);
        return responseResult;
    }
    
    /**
     * Returns the license section named after the product only when the product's IS_ENABLED flag
     * is true and the section exists; otherwise, or on any error, null.
     */
    public static String  getComponentLicense(LicenseXMLParser xmlParser, String productName) throws Exception {
        String componentLicense = null;
        try {
            JSONObject productDetails = CommonUtil.getADSProductDetails(productName);
            // The results of getLong here and of the IS_PRIMARY_PRODUCT read below are discarded,
            // but both reads throw when the key is absent, which ends in a null result.
            productDetails.getLong("PRODUCT_ID");
            Boolean isComponentEnabled = productDetails.getBoolean("IS_ENABLED");
            productDetails.getBoolean("IS_PRIMARY_PRODUCT");
            
            if(xmlParser.isComponentPresent(productName) && isComponentEnabled) {
                componentLicense = xmlParser.getComponentLicense(productName);
            } 
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception in getComponentsLicense:"+e.getMessage());
        }
        
        return componentLicense;
        
    }
        
    /**
     * Returns one property of a license module; the default is an empty string if the lookup
     * throws, while a property the module lacks yields null from Properties.getProperty.
     */
    public static String getPropertyValue(String component,String property){
        String propValue = "";
        try {
            Wield licenseObj  = Wield.getInstance();
            propValue = licenseObj.getModuleProperties(component).getProperty(property);
        } catch(Exception e ){
            logger.log(Level.INFO, " ", e);
        }
        return propValue;
    }
    
    /**
     * Same shape as getNotificationInterval but selects the IS_PRIMARY rows, which act as the mail
     * templates for the custom intervals written by setLicenseExpiryDays.
     */
    public static JSONObject getPrimaryNotificationInterval(){
        JSONObject notificationInterval = null;
        try {
            Criteria c = new Criteria(Column.getColumn("ADSLicenseExpiration","IS_PRIMARY"),true,QueryConstants.EQUAL);
            DataObject obj = CommonUtil.getPersistence().get("ADSLicenseExpiration",c);
            if(!obj.isEmpty()) {
                notificationInterval = new JSONObject();
                Iterator iterator    = obj.getRows("ADSLicenseExpiration");
                while(iterator.hasNext()) {
                    Row row              = (Row) iterator.next();
                    JSONObject interval  = new JSONObject();
                    List<String> columns = row.getColumns();
                    for(String col : columns) {
                        if(row.get(col)!= null)
                            interval.put(col,row.get(col));
                        
                    }
                    notificationInterval.put(String.valueOf(row.get("DAYS")),interval);
                }
            }
        } catch(Exception e ){
            logger.log(Level.INFO, " ", e);
        }
        return notificationInterval;
    }
    
    /**
     * Replaces the custom notification intervals: it builds one row per requested day count,
     * deletes all non-primary rows, adds the new ones and disables the primary rows. When there
     * are no primary rows, interval is null, the first iteration throws and the exception is
     * logged before anything is deleted.
     */
    public static void setLicenseExpiryDays(JSONArray noOfDays){
        try {
            JSONObject interval = getPrimaryNotificationInterval();
            DataObject obj = CommonUtil.getPersistence().constructDataObject(); 
            for(int i = 0 ; i < noOfDays.length(); i++){
                int days     = noOfDays.getInt(i);
                // The primary keys are scanned afresh for each requested day count.
                Iterator<String> it = interval.keys();
                
                Row r = new Row("ADSLicenseExpiration");
                while(it.hasNext()) {
                  int day = Integer.parseInt(it.next());
                  // take the mail template of the primary interval in the same range (more than one day, today, expired or exactly one day)
                  if((days!=1 && day!=1 && days > 0 && day > 0) || (days == 0 && day == 0) || (days < 0 && day < 0) || (days == 1 && day == 1)) {
                      JSONObject config            =  interval.getJSONObject(String.valueOf(day));
                      r.set("SUBJECT",config.getString("SUBJECT"));
                      r.set("CONTENT",config.getString("CONTENT"));
                      r.set("SUBJECT_AMS",config.getString("SUBJECT_AMS"));
                      r.set("CONTENT_AMS",config.getString("CONTENT_AMS"));
                      r.set("TEMPLATE_ID",config.getLong("TEMPLATE_ID"));
                      r.set("TEMPLATE_ID_AMS",config.getLong("TEMPLATE_ID_AMS"));
                      break;
                  }
                }
                // DAYS is always set, so a request whose bucket has no primary row still becomes a
                // row, but without subject, content or template ids.
                r.set("DAYS",noOfDays.getInt(i));
                obj.addRow(r);
            }
            Criteria c = new Criteria(Column.getColumn("ADSLicenseExpiration","IS_PRIMARY"),false,QueryConstants.EQUAL);
            // Removes every non-primary row, including any enabled custom intervals set earlier,
            // before the new set is added.
            CommonUtil.getPersistence().delete(c);
            CommonUtil.getPersistence().add(obj);
            UpdateQuery s = new UpdateQueryImpl("ADSLicenseExpiration");
            Criteria cri = new Criteria(new Column("ADSLicenseExpiration", "IS_PRIMARY"), true, QueryConstants.EQUAL);
            s.setCriteria(cri);
            // Disabling the primary rows leaves them only as templates, so
            // getNotificationInterval, which reads enabled rows only, returns the custom ones.
            s.setUpdateColumn("IS_ENABLED", false);
            CommonUtil.getPersistence().update(s);
        } catch(Exception e) {
            logger.log(Level.INFO, " ", e);
        }
    }
    
    /**
     * Clears IS_MAIL_SENT on every row where it is true, so each interval's mail can be sent
     * again.
     */
    public static void resetSentExpiryMail(){
        try {
                UpdateQuery s = new UpdateQueryImpl("ADSLicenseExpiration");
                Criteria cri = new Criteria(new Column("ADSLicenseExpiration", "IS_MAIL_SENT"), true, QueryConstants.EQUAL);
                s.setCriteria(cri);
                s.setUpdateColumn("IS_MAIL_SENT", false);
                CommonUtil.getPersistence().update(s);
        } catch(Exception e) {
            logger.log(Level.INFO, " ", e);
        }
    }
    
    /**
     * Marks every row with the given DAYS value as sent.
     */
    public static void setSentExpiryMail(Long days){
        try {
                UpdateQuery s = new UpdateQueryImpl("ADSLicenseExpiration");
                Criteria cri = new Criteria(new Column("ADSLicenseExpiration", "DAYS"), days, QueryConstants.EQUAL);
                s.setCriteria(cri);
                s.setUpdateColumn("IS_MAIL_SENT", true);
                CommonUtil.getPersistence().update(s);
        } catch(Exception e) {
            logger.log(Level.INFO, " ", e);
        }
    }
    
    /**
     * Deletes the parent license file if present. The path is built as in getParentAppLicenseFile
     * but without canonicalizing it, so both must stay in step. Errors are only logged.
     */
    public static void purgeParentAppLicenseFile(){
        try{
            String parentAppName = (CommonUtil.getParentAppName() != null) ? CommonUtil.getParentAppName().trim() : CommonUtil.getProductParamValue("DEFAULT_LIC_PARENT_APP").trim();
	    String licenseFileName = System.getProperty("server.home") + File.separator + "conf" + File.separator + parentAppName + "_License" + ".xml";
            File file              = new File(licenseFileName);
            if(file.exists()){
              FileUtils.forceDelete(file);
              logger.log(Level.INFO,"parentAppLicense file deleted");
            }   
        } catch(Exception e) {
            logger.log(Level.INFO, " ", e);
        }
    }
    
    
    /**
     * Picks one license section from the given file and returns it under COMPONENT_LICENSE, with
     * COMPONENT_NAME always holding a product name. The first match wins in this order: the
     * current product's name, its component name, then each secondary component in ascending
     * PRIORITY_ID, by product name before component name. Returns an empty object when nothing
     * matches or an error occurs.
     */
    public static JSONObject getValidComponentLicense(String licensePath)
    {
        JSONObject componentLicense = new JSONObject();
        try
        {
            LicenseXMLParser xmlParser = new LicenseXMLParser(licensePath);
            
            String productName = CommonUtil.getProductName();
            String productComponent = CommonUtil.getADSProductDetails(productName).getString("COMPONENT_NAME");
            if (xmlParser.isComponentPresent(productName))
            {
                componentLicense.put("COMPONENT_NAME", productName);
                componentLicense.put("COMPONENT_LICENSE", xmlParser.getComponentLicense(productName));
                return componentLicense;
            }
            else if (xmlParser.isComponentPresent(productComponent))
            {
                componentLicense.put("COMPONENT_NAME", productName);
                componentLicense.put("COMPONENT_LICENSE", xmlParser.getComponentLicense(productComponent));
                return componentLicense;
            }
            
            String tableName = "ADSSecondaryLicComponents";
            Table baseTable = new Table("ADSProducts");
            Table componentTable = new Table(tableName);
            
            SelectQuery sq = new SelectQueryImpl(baseTable);
            Column componentCols = Column.getColumn(tableName, "*");
            Column productCols = Column.getColumn("ADSProducts", "*");
            ArrayList colList = new ArrayList();
            colList.add(componentCols);
            colList.add(productCols);
            sq.addSelectColumns(colList);
            
            // Joins ADSProducts to ADSSecondaryLicComponents on PRODUCT_ID, so only products
            // listed as secondary components are tried.
            sq.addJoin(new Join(baseTable, componentTable, new String[] { "PRODUCT_ID" }, new String[] { "PRODUCT_ID" }, 2));
            sq.addSortColumn(new SortColumn(Column.getColumn(tableName, "PRIORITY_ID"), true));
            
            DataObject componentDO = CommonUtil.getPersistence().get(sq);
            Iterator rowsIterator = componentDO.getRows("ADSProducts");
            while (rowsIterator.hasNext())
            {
                Row row = (Row) rowsIterator.next();
                String componentName = (String) row.get("PRODUCT_NAME");
                String adsComponentName = (String) row.get("COMPONENT_NAME");
                if (xmlParser.isComponentPresent(componentName))
                {
                    componentLicense.put("COMPONENT_NAME", componentName);
                    componentLicense.put("COMPONENT_LICENSE", xmlParser.getComponentLicense(componentName));
                    return componentLicense;
                }
                else if (xmlParser.isComponentPresent(adsComponentName))
                {
                    componentLicense.put("COMPONENT_NAME", componentName);
                    componentLicense.put("COMPONENT_LICENSE", xmlParser.getComponentLicense(adsComponentName));
                    return componentLicense;
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while parsing parent license: ", e);
        }
        
        return componentLicense;
    }
    
    /**
     * Sends the parent license to the product's bundled license upgrade API, if that API exists.
     * When no license is given, it is read from the parent license file.
     *
     * @return the API response text, or an empty string when nothing was sent
     */
    public static String applyBundledParentLicense(String productName,String appliedLicense) throws Exception {
        String responseResult = "";
        Long productId =  CommonUtil.getProductId(productName);
        Properties params = new Properties();
        if(appliedLicense == null) {
            String licenseFileName = LicenseManager.getParentAppLicenseFile();
            File licenseFile = new File(licenseFileName);
            appliedLicense = licenseFile.exists() ? FileUtils.readFileToString(licenseFile) : appliedLicense;
        }
        if(appliedLicense != null) {
            // The API check is repeated here because callers may invoke this method directly,
            // without the check made in applyParentAppLicense.
            if( RestAPIUtil.checkApiExists(productId,"UPGRADE_BUNDLED_LICENSE") ) {
                params.put("PARENT_LICENSE",appliedLicense);
                RestAPI api = new RestAPI();
                api.execute(productId,"UPGRADE_BUNDLED_LICENSE",params);
                responseResult=api.getResponseText();
                logger.log(Level.INFO,"applyBundledParentLicense("+ productName +") : responseResult : "+responseResult);
                return responseResult;
            }
             //bundled license api is not present in child application
            return responseResult;
        } else {
            return responseResult;
        }
      }

        
    /**
     * Returns whole days until the AMS expiry date, or -1 once that date has passed, or null when
     * there is no AMS date or it cannot be read.
     */
    public static Long getAMSDaysToExpire(Wield licenseObj){
        Long daysToExpire = null;
        try{
            Date  amsExpiryDate = LicenseManager.getAMSExpiryDate(licenseObj);
            if(amsExpiryDate != null){
                Date cd = new Date();
                Long diff = amsExpiryDate.getTime() - cd.getTime();
                // Integer division truncates toward zero, so 36 hours remaining gives 1 and 12
                // hours gives 0.
                daysToExpire = diff /(24 * 60 * 60 * 1000);
                // A date already passed gives a negative difference, so both tests agree and the
                // result is -1.
                if( amsExpiryDate.compareTo(cd) < 0 || daysToExpire < 0 ) {
                    daysToExpire = -1L;
                }
            }
        } catch(Exception e){
            logger.log(Level.INFO,"Exception while calculating AMS expiry days: ",e);
        }
        return daysToExpire;
    }
    
    /**
     * Parses the AMS expiry string as "yyyy-MM-dd", using the current Wield instance when null is
     * passed; returns null when the string is absent or unparseable.
     */
    public static Date getAMSExpiryDate(Wield licenseObj){
        Date amsExpiryDate = null;
        try{
            if(licenseObj == null){
                licenseObj = Wield.getInstance();
            }
            String amsExpiryDateStr = licenseObj.getAMSExpiry();
            if(amsExpiryDateStr != null){
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                amsExpiryDate = sdf.parse(amsExpiryDateStr);
            }
        } catch(Exception e){
            logger.log(Level.INFO,"Exception while getting AMS expiry date: ",e);
        }
        
        return amsExpiryDate;
    }
}
