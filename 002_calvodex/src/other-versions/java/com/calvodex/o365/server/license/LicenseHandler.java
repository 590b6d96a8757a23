/*
 * Reads the active license through the framework license manager and turns it into counts, header
 * messages and license upgrades for the O365 server. The count methods parse component entries
 * from the license JSON, mostly keyed NumberOf plus the component name, and use -1 for unlimited.
 * An upgrade starts in upgrade, which saves the uploaded file under the working directory's
 * license folder and test-parses it. It then goes through getProductName and applyLicense, which
 * installs the license and refreshes technicians, log forwarding and product params, and ends in
 * handleParentAppLicense. The shared state is the static licenseName on the package's
 * LicenseManager, which is read both before and after a license is applied.
 */
package com.calvodex.o365.server.license;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.license.LicenseXMLParser;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.logforward.LogForwardHandler;
import com.me.tools.zcutil.METrack;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.struts.upload.FormFile;
import org.json.JSONArray;
import org.json.JSONObject;

public class LicenseHandler
{
    private static Logger out = Logger.getLogger("O365Logger");
    /**
     * Component counts holding this word, in any letter case, are reported as -1.
     */
    public static final String UNLIMITED = "unlimited";
    public static String productName;

    public static String licenseName = null;

    /**
     * True only when the framework license code is exactly R; any other code, or a null one, gives
     * false.
     */
    public static boolean isLicensePurchased()
    {
        return "R".equals(com.calvodex.ads.fw.license.LicenseManager.getLicenseCode());
    }

    /**
     * Picks a user component and a domain component, then reports the user count. Users wins over
     * Mailboxes when both exist, and CloudDirectory, Domains and Tenants are tried in that order.
     * With only a domain component it returns -1, the unlimited value; with neither, or on any
     * parse failure, it returns 0. Example: Users holding NumberOfUsers "250" gives 250, and
     * "Unlimited" gives -1.
     */
    public static Long getUserLicenseCount()
    {
        try
        {
            JSONObject componenetDetails = com.calvodex.ads.fw.license.LicenseManager.getComponentDetails();
            JSONObject userComponent = null;
            String userComponenetName = null, domainComponenetName = null;
            if (componenetDetails.has("Mailboxes"))
            {
                userComponenetName = "Mailboxes";
            }
            if (componenetDetails.has("Users"))
            {
                userComponenetName = "Users";
            }
            if (componenetDetails.has("CloudDirectory"))
            {
                domainComponenetName = "CloudDirectory";
            } else if (componenetDetails.has("Domains"))
            {
                domainComponenetName = "Domains";
            } else if (componenetDetails.has("Tenants"))
            {
                domainComponenetName = "Tenants";
            }
            // The user-and-domain case and the user-only case below read the count the same way;
            // the domain component is checked only for presence.
            if (userComponenetName != null && domainComponenetName != null)
            {
                userComponent = new JSONObject(componenetDetails.getString(userComponenetName));
                if (UNLIMITED.equalsIgnoreCase(userComponent.getString("NumberOf" + userComponenetName)))
                {
                    return -1L;
                }
                // org.json's getLong also accepts the number when it is stored as a string.
                return userComponent.getLong("NumberOf" + userComponenetName);
            } else if (domainComponenetName != null)
            {
                return -1L;
            } 
            else if(userComponenetName != null)
            {
                userComponent = new JSONObject(componenetDetails.getString(userComponenetName));
                if (UNLIMITED.equalsIgnoreCase(userComponent.getString("NumberOf" + userComponenetName)))
                {
                    return -1L;
                }
                return userComponent.getLong("NumberOf" + userComponenetName);
            }

        } catch (Exception e)
        {
            out.log(Level.INFO, e.getMessage(), e);
        }
        return 0L;
    }

    /**
     * Returns the help-desk technician count: the NumberOfUsers value of the HelpDeskUsers
     * component, or -1 when that value says unlimited. Without that component, a Log360 license
     * name also yields -1 and a license code of T yields 3. Anything else, or a failure, yields 0.
     */
    public static Long purchasedTechniciansCount()
    {
        try
        {
            JSONObject licenseDetails = com.calvodex.ads.fw.license.LicenseManager.getLicenseDetails();
            String licenseCode = licenseDetails.getString("LICENSE_TYPE_CODE");
            JSONObject componentDetails = licenseDetails.getJSONObject("COMPONENT_DETAILS");
            JSONObject properties = null, userComponent = null;

            // Reached through getInstance before the static licenseName is read in the Log360
            // check below.
            LicenseManager.getInstance();

            if (componentDetails.has("HelpDeskUsers"))
            {
                userComponent = new JSONObject(componentDetails.getString("HelpDeskUsers"));
                String technicians = userComponent.getString("NumberOfUsers");
                if (technicians.equalsIgnoreCase(UNLIMITED))
                {
                    return -1L; // For "Unlimited" return -1L
                }
                return userComponent.getLong("NumberOfUsers");
            } else if (LicenseConstants.LOG_360.equals(LicenseManager.licenseName))
            {
                return -1L;
            }
            if (licenseCode.equalsIgnoreCase("T"))
            {
                return 3L;
            }

        } catch (Exception e)
        {
            out.log(Level.INFO, e.getMessage(), e);
        }
        return 0L;
    }

    /**
     * Returns the Domains count if that component exists, else the Tenants count, each as -1 when
     * unlimited. When neither component exists or parsing fails it also returns -1, whereas the
     * other count methods fall back to 0.
     */
    public static Long getTenantLicenseCount()
    {
        try
        {
            JSONObject componenetDetails = com.calvodex.ads.fw.license.LicenseManager.getComponentDetails();
            JSONObject tenantComponent = null;
            if (componenetDetails.has("Domains"))
            {
                tenantComponent = new JSONObject(componenetDetails.getString("Domains"));
                if (UNLIMITED.equalsIgnoreCase(tenantComponent.getString("NumberOfDomains")))
                {
                    return -1L;
                }
                return tenantComponent.getLong("NumberOfDomains");
            } else if (componenetDetails.has("Tenants"))
            {
                tenantComponent = new JSONObject(componenetDetails.getString("Tenants"));
                if (UNLIMITED.equalsIgnoreCase(tenantComponent.getString("NumberOfTenants")))
                {
                    return -1L;
                }
                return tenantComponent.getLong("NumberOfTenants");
            }

        } catch (Exception e)
        {
            out.log(Level.INFO, e.getMessage(), e);
        }
        return -1L;
    }

    /**
     * Validates and installs the given framework license, then brings dependent state in line with
     * it. The previous license name is captured before updateLicenseDetails refreshes it, so a
     * move away from Log360 can be detected and the technicians created for SSO disabled. Any
     * failure is logged and rethrown as a plain Exception that carries only the message.
     */
    public static void applyLicense(com.calvodex.ads.fw.license.LicenseManager reportsLicenseManager,String productName) throws Exception
    {
        try
        {
            LicenseManager.getInstance();
            String oldLicenseName = LicenseManager.licenseName;
            reportsLicenseManager.isValidateLicense();
            reportsLicenseManager.applyLicense();

            // Must run before the comparison below, which reads the refreshed name.
            LicenseManager.getInstance().updateLicenseDetails();
            if(oldLicenseName.equals(LicenseConstants.LOG_360)){
                 LicenseManager.getInstance();
                 if(!LicenseManager.licenseName.equals(LicenseConstants.LOG_360)){
                     ManageLicenseHandler.disableAllTechniciansCreatedForSSO();
                 }
            }
            ManageLicenseHandler.manageTechnicians();
            LogForwardHandler.updateLicenseDetails();
            com.calvodex.ads.fw.license.LicenseManager.resetSentExpiryMail();

            String tableName = "ADSProductParams";
            // The last slot starts empty and is set to EXPIRY_DATE only when the new code is not
            // F, so EXPIRY_DATE is listed for removal only in that case.
            String deleteParams[] = {"DEMO_REQUEST_LATER_TIME", "PRICE_QUOTE_LATER_TIME", "EXTEND_TRIAL_LATER_TIME",""};
                if(!com.calvodex.ads.fw.license.LicenseManager.getLicenseCode().equals("F")){
                    deleteParams[deleteParams.length-1] = "EXPIRY_DATE";
                }
                CommonUtil.removeProductParams(CommonUtil.getProductId(), deleteParams);
            }
        catch (Exception e)
        {
            out.log(Level.SEVERE, "Exception while upgrading the license file ", e);
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Handles an uploaded license file from start to finish. The file is written under the license
     * folder of user.dir, then parsed once by isXmlSafe, which throws and stops the upgrade if
     * that parse fails. Only after that is the framework parser built on the file, the product
     * chosen, the license applied and any parent-app license handled. Errors are logged and
     * rethrown with the message only.
     */
    public static void upgrade(FormFile browsedLicenseFile) throws Exception
    {
        try {
            // Resolves to the process's working directory.
            String serverHome = System.getProperty("user.dir");
            String directory = new String(serverHome + File.separator + "license");
            String licenseFileDir = storeFile(browsedLicenseFile,directory);

            isXmlSafe(new File(licenseFileDir));

            LicenseXMLParser xmlParser = new LicenseXMLParser(licenseFileDir);
                String productName = getProductName(xmlParser);
                String productLicense = xmlParser.getProductLicense(productName);

                com.calvodex.ads.fw.license.LicenseManager licenseManager = new com.calvodex.ads.fw.license.LicenseManager(productName, productLicense);

                applyLicense(licenseManager,productName);
                // Reuses the stored path; failures inside are logged there and do not fail the
                // upgrade.
                handleParentAppLicense(licenseFileDir);

            } catch (Exception e) {
                out.log(Level.SEVERE, "Exception while upgrading the license file ", e);
                throw new Exception(e.getMessage());
        }
    }

    /**
     * Writes the upload's bytes to directory/name, creating the directory if needed and
     * overwriting any existing file of that name, and returns the absolute path. Errors while
     * writing propagate, while an error on close is only logged.
     */
    private static String storeFile(FormFile formFile, String directory) throws Exception
    {
        FileOutputStream fOut = null;
        try {
            String fileName = formFile.getFileName();
            // keep only the last path segment so the upload stays inside the directory
            if (fileName != null) {
                fileName = new File(fileName).getName();
            }
            byte[] file = formFile.getFileData();

            File saveDir = new File(directory);
            if (!saveDir.exists()) {
                saveDir.mkdirs();//Create directory if doesnt exist
            }
            File saveFile = new File(directory + File.separator + fileName);
            fOut = new FileOutputStream(saveFile);
            fOut.write(file);
            return saveFile.getAbsolutePath();

        } finally {
            try {
                if (fOut != null) {
                    fOut.close();
                }
            } catch (Exception e) {
                out.log(Level.INFO, e.getMessage(), e);
            }

        }
    }

    /**
     * Delegates with the default resource bundle from HDTAuthHandler.
     */
    public static JSONObject getLicenseMessage()
    {
        return getLicenseMessage(HDTAuthHandler.getDefaultADSResourceBundle());
    }
    /**
     * Builds the license status messages shown in the header, using the given resource bundle.
     */
    public static JSONObject getLicenseMessage(ADSResourceBundle rb)
    {
        JSONObject licenseStatus = new JSONObject();
        try
        {
            // Demo installs get an empty object. Otherwise the branches are tried in order: code T
            // or code R with a real expiry date, then a never expiry date, then code F, and
            // anything else leaves the object empty. Any exception is logged at FINE and the
            // partly filled object is returned.
            if(!CommonUtil.isDemo())
            {
            JSONObject licenseDetails = com.calvodex.ads.fw.license.LicenseManager.getLicenseDetails();
            String licenseCode = licenseDetails.getString("LICENSE_TYPE_CODE");
            String expiryDate = licenseDetails.has("EXPIRY_DATE") ? licenseDetails.getString("EXPIRY_DATE") : null;
            long daysToExpire = licenseDetails.has("DAYS_TO_EXPIRE") ? licenseDetails.getLong("DAYS_TO_EXPIRE") : 0L;
            CommonUtil.isProductIntegrated();

            if (licenseCode.equals("T") || (licenseCode.equals("R") && !"never".equalsIgnoreCase(expiryDate)))
            {
                // license case
                if (daysToExpire <= 0L)
                {
                    licenseStatus.put("display",true);

                    // At zero or fewer days left, the current date in this format is compared with
                    // EXPIRY_DATE. Only when daysToExpire is exactly 0 and the strings differ does
                    // it warn of expiry today; a negative count or a matching date selects the
                    // expired message. Example: daysToExpire -2 gives the expired text.
                    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
                    String todaysDate = sdf.format(new Date());
                    if (!todaysDate.equals(expiryDate) && daysToExpire >= 0L )
                    {
                        String temp = licenseCode.equals("T") ? "eval_license_going_to_expire_today" : "license_going_to_expire_today";
                        // Passes the day count as the message argument.
                        licenseStatus.put("wLSTATUS", rb.handleGetObject("o365.header.tab_component.license." + temp, new String[]{String.valueOf(daysToExpire)}));
                    } else
                    {
                        String temp = licenseCode.equals("T") ? "eval_license_expired_moving_free_edition" : "license_expired_moving_free_edition";
                        licenseStatus.put("eLSTATUS", rb.getString("o365.header.tab_component.license." + temp));
                    }
                }
                else if (0L < daysToExpire && daysToExpire <= 15L)
                {
                    // From 1 to 15 days inclusive a warning with the count is shown; for example,
                    // 7 days gives the x-days text with 7.
                    licenseStatus.put("display",true);
                    String temp = licenseCode.equals("T") ? "eval_license_expire_x_days" : "license_going_expire_x_days";
                    temp = rb.handleGetObject("o365.header.tab_component.license."+temp, new String[]{String.valueOf(daysToExpire)});
                    licenseStatus.put("wLSTATUS", temp);
                }
                else if (licenseCode.equalsIgnoreCase("T"))
                {
                    // A trial with more than 15 days left gets only the edition note and leaves
                    // display unset.
                    licenseStatus.put("cLSTATUS",rb.getString("o365.header.tab_component.trail_edition"));
                }

            }
            else if ("never".equalsIgnoreCase(expiryDate))
                {
                    // For never-expiring licenses the day count is used only if DAYS_TO_EXPIRE
                    // exists: 0 warns of expiry today, 1 to 15 warns with the count, and above 15
                    // shows nothing. A missing field or a negative count shows the expired
                    // message, and the has check matters because daysToExpire defaults to 0 when
                    // the field is absent. Each message also carries METrack's customer ID.
                    if (daysToExpire >= 0L && licenseDetails.has("DAYS_TO_EXPIRE"))
                    {
                        if (daysToExpire == 0L)
                        {
                            licenseStatus.put("display",true);
                            licenseStatus.put("wLSTATUS_AMS",rb.handleGetObject("o365.header.tab_component.license.ams_license_going_to_expire_today",new String[]{String.valueOf(METrack.getCustomerID())}));
                        } else if (daysToExpire <= 15L)
                        {
                            licenseStatus.put("display",true);
                            licenseStatus.put("wLSTATUS_AMS",rb.handleGetObject("o365.header.tab_component.license.ams_license_going_expire_x_days",new String[]{String.valueOf(daysToExpire),String.valueOf(METrack.getCustomerID())}));
                        }
                    }
                    else{
                        licenseStatus.put("display",true);
                        licenseStatus.put("wLSTATUS_AMS",rb.handleGetObject("o365.header.tab_component.license.ams_license_expired",new String[]{String.valueOf(METrack.getCustomerID())}));
                    }
                }
            else if (licenseCode.equals("F"))
            {
                // Code F shows the moving-to-free text plus the licensed user count when a Users
                // component exists; display is false only when DEFAULT_LOCALE is ja_JP, ignoring
                // case.
                licenseStatus.put("eLSTATUS",rb.getString("o365.header.tab_component.license.common_license_expired_moving_free_edition"));
                JSONObject componentDetails = licenseDetails.getJSONObject("COMPONENT_DETAILS");
                if(componentDetails.has("Users")){
                    JSONObject userDetails = new JSONObject(componentDetails.getString("Users"));
                    licenseStatus.put("NumberOfUsersLicensed",userDetails.optString("NumberOfUsers"));
                }
                licenseStatus.put("display",!CommonUtil.getProductParamValue("DEFAULT_LOCALE").equalsIgnoreCase("ja_JP") ? true : false);
            }
            }
        }
        catch (Exception e)
        {
            out.log(Level.FINE, "", e);
        }
        return licenseStatus;
    }

    /**
     * Chooses which product's license to read from the file. An exact match with the installed
     * product name wins and stops the scan. Otherwise an entry containing ADManager Plus overrides
     * any earlier pick, while Exchange Reporter Plus is taken only if nothing was picked yet. With
     * both present, in either order, the result is the ADManager name, and with no pick it throws
     * Unsupported product license.
     */
    public static String getProductName(LicenseXMLParser xmlParser) throws Exception
    {

        String productName = CommonUtil.getProductName();
        String product = null;
        JSONArray productNames = xmlParser.getAllProductNames();

        for (int i = 0; i < productNames.length(); i++) {
            if (productName.equals(productNames.getString(i))) {
                product = productName;
                break;
            } else if (productNames.getString(i).contains("ADManager Plus")) {
                product = "AdventNet CalvoDex ADManager Plus";
            } else if (productNames.getString(i).contains("Exchange Reporter Plus") && product == null) {
                product = "CalvoDex Exchange Reporter Plus";
            }
        }
        if (product != null) {
            return product;
        } else {
            throw new Exception("Unsupported product license");
        }
    }

    /**
     * Installs a parent-application license bundled in the same file. An embedded parent license
     * string is stored directly; failing that, if the file holds a license under the parent app's
     * name, the whole file is stored. The license is applied and its status logged only when one
     * was stored. No exception escapes: all are logged at INFO.
     */
    public static void handleParentAppLicense(String licenseFile)
    {
        try
        {
            boolean isParentAppLicense = false;
            LicenseXMLParser xmlParser = new LicenseXMLParser(licenseFile);

            String parentAppLicense = xmlParser.getParentAppLicense();
            if(parentAppLicense != null && !parentAppLicense.isEmpty())
            {
                isParentAppLicense = true;
                com.calvodex.ads.fw.license.LicenseManager.storeParentAppLicense(parentAppLicense);
            }
            else{
                try
                {
                    // If this lookup throws, nothing is stored and no parent license is applied.
                    parentAppLicense = xmlParser.getProductLicense(CommonUtil.getParentAppName());
                    isParentAppLicense = true;
                    com.calvodex.ads.fw.license.LicenseManager.storeParentAppLicense(new File(licenseFile));
                }catch (Exception e){
                    out.log(Level.INFO,"ParentApp License not found, ",e.getMessage());
                }
            }

            if(isParentAppLicense)
            {
                JSONObject status = com.calvodex.ads.fw.license.LicenseManager.applyParentAppLicense();
                out.log(Level.INFO, "ParentApp License Apply Status: ", status);
            }

        } catch (Exception e)
        {
            out.log(Level.INFO, e.getMessage(), e);
        }
    }
    /**
     * Parses the file once with a factory that rejects any DOCTYPE and turns off external general
     * and parameter entities, external DTD loading, XInclude and entity-reference expansion. It
     * returns true on a successful parse. On any failure, including a factory that does not
     * support one of these features, it logs the file name and rethrows, so upgrade stops before
     * the license is read.
     */
    public static Boolean isXmlSafe(File xmlFile) throws Exception
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        Boolean isSafe;

        String FEATURE = null;
        try
        {
            FEATURE = "http://apache.org/xml/features/disallow-doctype-decl";
            dbf.setFeature(FEATURE, true);
            FEATURE = "http://xml.org/sax/features/external-general-entities";
            dbf.setFeature(FEATURE, false);
            FEATURE = "http://xml.org/sax/features/external-parameter-entities";
            dbf.setFeature(FEATURE, false);
            FEATURE = "http://apache.org/xml/features/nonvalidating/load-external-dtd";
            dbf.setFeature(FEATURE, false);
            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
            documentBuilder.parse(xmlFile);
            isSafe = true;

        }
        catch(Exception e){
            isSafe = false;
            out.log(Level.SEVERE, "XML is not safe to parse. "+ e.getMessage()+ " File Name : "+xmlFile.getName());
            throw e;
        }
        return isSafe;
    }
}
