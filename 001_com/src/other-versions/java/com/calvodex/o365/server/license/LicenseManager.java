/*
 * Works out the installed license as a product label, a license type and per-module allow-lists,
 * and offers checks and error payloads based on them. The constructor (run through getInstance)
 * and updateLicenseDetails both read the license details and choose licenseName and licenseType.
 * Each then calls updateModulesMap, which queries the supported-license tables and rebuilds the
 * static moduleVsService, moduleVsMenu and uiRestricted. Both then turn off audit, password-expiry
 * notification, log forwarding or monitoring where the new maps do not cover them. The static
 * checks and getErrorObject read only these shared static fields, so they reflect whichever of the
 * two ran last.
 */
package com.calvodex.o365.server.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.tools.prevalent.DataClass;
import com.adventnet.tools.prevalent.InputFileParser;
import com.adventnet.tools.prevalent.LUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.PasswordExpiryHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.logforward.LogForwardHandler;
import com.calvodex.o365.server.monitoring.handler.MonitorHandler;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class LicenseManager {
    /**
     * Product label picked from the detected product name; updateModulesMap matches it against
     * LICENSE_NAME, and error payloads display it.
     */
    public static String licenseName=null;
    public static String  productName;
    public static String modifiedProductName = null;
    /**
     * True when the license belongs to a product other than the one these files build, and only
     * then does supportedModuleService consult the module maps.
     */
    public static Boolean nonProductLicense = false;
    /**
     * Set from the ALLOW_ALL_SERVICES product parameter in a single product branch, and only when
     * the product is not integrated; when true, module checks pass and the disabling steps are
     * skipped.
     */
    public static Boolean allowAllServices = false;
    public static Boolean uiRestricted = false;
    /**
     * Module name mapped to the service names the current license allows, rebuilt by
     * updateModulesMap; a set holding "ALL" allows every service of that module.
     */
    public static HashMap<String,HashSet<String>> moduleVsService=new HashMap<>();
    /**
     * Module name mapped to allowed menu names, read with the same "ALL" convention as the service
     * map.
     */
    public static HashMap<String,HashSet<String>> moduleVsMenu=new HashMap<>();

    public static LicenseManager manager = null;
    /**
     * licenseCode is the raw LICENSE_TYPE_CODE: "R" takes the type from the license itself, while
     * "F" later forces STANDARD.
     */
    public static String licenseCode = null , licenseType = null;
    public static final String UNLIMITED = "unlimited";

    /**
     * Lazily creates the shared instance; the first call runs the constructor, which loads the
     * license state into the static fields.
     */
    public static LicenseManager getInstance() {
        if(manager == null){
            manager = new LicenseManager();
        }
        return manager;
    }

    /**
     * Derives the license state at startup; any exception is printed and leaves whichever static
     * fields were already assigned.
     */
    public LicenseManager() {
        try {
            allowAllServices = false;
            productName = ProductHandler.productName;
            JSONObject licenseDetails = com.calvodex.ads.fw.license.LicenseManager.getLicenseDetails();
            licenseCode = licenseDetails.getString("LICENSE_TYPE_CODE");
            // Defaults to PROFESSIONAL unless the code is R, in which case the license's own
            // LICENSE_TYPE is used.
            licenseType = "PROFESSIONAL";
            if(licenseCode.equalsIgnoreCase("R")){
                licenseType = (String) licenseDetails.getString("LICENSE_TYPE");
            }
            String version = null;
            JSONObject componentDetails = licenseDetails.getJSONObject("COMPONENT_DETAILS");
            // Entered only on an exact, case-insensitive match of the full product name: the
            // version comes from the license XML, and an embedded LicenseDetails JSON can replace
            // the product name, which also resets the type to PROFESSIONAL.
            if(productName.equalsIgnoreCase("CalvoDex Office365 Manager Plus")){
                String licenseFile = LUtil.getDir() + File.separator + LUtil.getLicenseDir() + File.separator + "AdventNetLicense.xml";
                InputFileParser exp = new InputFileParser(licenseFile);
                DataClass data = exp.getDataClass();
                version = (String) data.getDetails("ID").getProductVersion();
                productName = licenseDetails.getString("PRODUCT_NAME");
                if(componentDetails.has("LicenseDetails")){
                    JSONObject licenseDetail = new JSONObject(componentDetails.getString("LicenseDetails"));
                    if (licenseDetail.has("LicensedProductName")) {
                        String licenseProduct = licenseDetail.getString("LicensedProductName");
                        if(licenseProduct.contains("Log360")){
                            productName = licenseDetail.getString("LicensedProductName");
                            licenseType = "PROFESSIONAL";
                        }
                    }
                }
                // Standard licenses on versions 4.0.0 or 4.1.0 get a suffix, so STANDARD becomes
                // STANDARD_4_0 and then matches only rows stored with that suffixed LICENSE_TYPE.
                if( productName.equalsIgnoreCase("CalvoDex Office365 Manager Plus") && version != null && licenseType.equalsIgnoreCase("STANDARD")){

                    if(version.equalsIgnoreCase("4.0.0") || version.equalsIgnoreCase("4.1.0")){
                        licenseType += "_4_0";
                    }
                }
            }
            // Free-code licenses use the STANDARD feature set, overriding any type chosen above.
            if(licenseCode.equalsIgnoreCase("F")){
                licenseType = "STANDARD";
            }
            // The product name is matched by substring and the first matching branch wins; a name
            // that matches no branch keeps licenseName at its previous value.
            if(productName.contains("Office365 Manager Plus")){
                nonProductLicense = false;
                licenseName = "Office365 Manager Plus";
            }
            else if(productName.contains("Exchange Reporter Plus")){
                nonProductLicense = true;
                licenseName = "Exchange Reporter Plus";
                // The parameter counts only when its stored string equals true, ignoring case; a
                // missing value leaves allowAllServices false.
                if(!ProductHandler.isIntegratedProduct) {
                    String productId = CommonUtil.getProductId().toString();
                    String isAllow = (String) CommonUtil.getProductParamValue(Long.valueOf(Long.parseLong(productId)), "ALLOW_ALL_SERVICES");
                    allowAllServices = isAllow!=null && isAllow.equalsIgnoreCase("true");
                }
            }
            else if(productName.contains("ADManager Plus")){
                nonProductLicense = true;
                licenseName = "ADManager Plus";
            }
            else if(productName.contains("ADAudit Plus")){
                nonProductLicense = true;
                licenseName = "ADAudit Plus";
            }
            else if(productName.contains("Log360")){
                nonProductLicense = true;
                licenseName = "Log360";
                licenseType = "PROFESSIONAL";
            }
            // Must run before the checks below, which read the freshly rebuilt maps.
            LicenseManager.updateModulesMap(licenseName, licenseType);

            // With no AUDIT module, audit is disabled entirely; an AUDIT set without ALL narrows
            // the audit profiles to the listed services.
            if(!allowAllServices) {
                if (!moduleVsService.containsKey("AUDIT")) {
                    AuditHandler.disableAudit();
                } else if (!moduleVsService.get("AUDIT").contains("ALL")) {
                    AuditHandler.updateProfileStatus(moduleVsService.get("AUDIT"));
                }
                // Password-expiry notification survives only if the ADMIN menus include ALL or
                // that exact menu.
                if (!moduleVsMenu.containsKey("ADMIN") || (!moduleVsMenu.get("ADMIN").contains("ALL") && !moduleVsMenu.get("ADMIN").contains("PASSWORD_EXPIRY_NOTIFICATION"))) {
                    PasswordExpiryHandler.disablePasswordExpiryNotification();
                }
                if (nonProductLicense) {
                    LogForwardHandler.disableAllLogForwardProfiles();
                }
            }
            // Runs even when allowAllServices is true: monitoring is disabled if no MONITORING
            // module is mapped, or for a free code on the one product name tested here.
            if(!moduleVsService.containsKey("MONITORING") || (licenseName.equalsIgnoreCase("Log360") && licenseCode.equalsIgnoreCase("F"))) {
               MonitorHandler.disableMonitoring();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Re-reads the license details after a change, repeats the constructor's derivation, and
     * stores LICENSED_PRODUCT_NAME and ALLOW_ALL_SERVICES as product parameters. It then re-syncs
     * tenants and technicians and clears the cached auth object.
     */
    public void updateLicenseDetails(){
        try {
            JSONObject licenseDetails = com.calvodex.ads.fw.license.LicenseManager.getLicenseDetails();
            allowAllServices = false;
            String productId = CommonUtil.getProductId().toString();
            String productName = licenseDetails.getString("PRODUCT_NAME");
            CommonUtil.setProductParamValue(productId, "LICENSED_PRODUCT_NAME", licenseName);
            licenseCode = licenseDetails.getString("LICENSE_TYPE_CODE");
            String version = null;
            licenseType = "PROFESSIONAL";
            JSONObject componentDetails = licenseDetails.getJSONObject("COMPONENT_DETAILS");
            if(licenseCode.equalsIgnoreCase("R")){
                licenseType = (String) licenseDetails.getString("LICENSE_TYPE");
            }
            Boolean ServiceAccessApprovalRequired = true;
            // Unlike the constructor, this branch is entered on a substring match of the product
            // name rather than an exact match of the full name.
            if(productName.contains("Office365 Manager Plus")){
                String licenseFile = LUtil.getDir() + File.separator + LUtil.getLicenseDir() + File.separator + "AdventNetLicense.xml";
                InputFileParser exp = new InputFileParser(licenseFile);
                DataClass data = exp.getDataClass();
                version = (String) data.getDetails("ID").getProductVersion();
                if(componentDetails.has("LicenseDetails")){
                    JSONObject licenseDetail = new JSONObject(componentDetails.getString("LicenseDetails"));
                    if (licenseDetail.has("LicensedProductName")) {
                        String licenseProduct = licenseDetail.getString("LicensedProductName");
                        if(licenseProduct.contains("Log360")){
                            productName = licenseDetail.getString("LicensedProductName");
                            licenseType = "PROFESSIONAL";
                        }
                    }
                }
                else{
                    productName = licenseDetails.getString("PRODUCT_NAME");
                }
                if( productName.equalsIgnoreCase("CalvoDex Office365 Manager Plus") && version != null && licenseType.equalsIgnoreCase("STANDARD")){

                    if(version.equalsIgnoreCase("4.0.0") || version.equalsIgnoreCase("4.1.0")) {
                        licenseType += "_4_0";
                    }
                }
            }
            if(licenseCode.equalsIgnoreCase("F")){
                licenseType = "STANDARD";
            }
            // Names that match none of these branches leave licenseName and nonProductLicense at
            // their previous values.
            if(productName.contains("Office365 Manager Plus")){
                licenseName = "Office365 Manager Plus";
                nonProductLicense = false;
            }
            else if(productName.contains("Exchange Reporter Plus")){
                licenseName = "Exchange Reporter Plus";
                nonProductLicense = true;
                if (!ProductHandler.isIntegratedProduct) {
                    String isAllow = (String) CommonUtil.getProductParamValue(Long.valueOf(Long.parseLong(productId)), "ALLOW_ALL_SERVICES");
                    allowAllServices = isAllow!=null && isAllow.equalsIgnoreCase("true");
                }
            }
            else if(productName.contains("ADManager Plus")){
                nonProductLicense = true;
                licenseName = "ADManager Plus";
            }
            else if(productName.contains("Log360")){
                nonProductLicense = true;
                licenseName = "Log360";
                licenseType = "PROFESSIONAL";
            }

            // Written after the branches, so the stored values reflect the newly chosen
            // licenseName and allowAllServices.
            CommonUtil.setProductParamValue(productId, "LICENSED_PRODUCT_NAME", licenseName);
            CommonUtil.setProductParamValue(productId, "ALLOW_ALL_SERVICES", allowAllServices.toString());

            LicenseManager.updateModulesMap(licenseName, licenseType);

            if(!allowAllServices) {
                if (!moduleVsService.containsKey("AUDIT")) {
                    AuditHandler.disableAudit();
                } else if (!moduleVsService.get("AUDIT").contains("ALL")) {
                    AuditHandler.updateProfileStatus(moduleVsService.get("AUDIT"));
                }
                if (!moduleVsMenu.containsKey("ADMIN") || (!moduleVsMenu.get("ADMIN").contains("ALL") && !moduleVsMenu.get("ADMIN").contains("PASSWORD_EXPIRY_NOTIFICATION"))) {
                    PasswordExpiryHandler.disablePasswordExpiryNotification();
                }
                if (nonProductLicense) {
                    LogForwardHandler.disableAllLogForwardProfiles();
                }
            }  if(!moduleVsService.containsKey("MONITORING") || (licenseName.equalsIgnoreCase("Log360") && licenseCode.equalsIgnoreCase("F"))) {
                MonitorHandler.disableMonitoring();
            }
            // Runs after the maps are rebuilt, so tenant and technician limits are applied under
            // the new license.
            ManageLicenseHandler.manageTenants(LicenseHandler.getTenantLicenseCount());
            ManageLicenseHandler.manageTechnicians();
            HDTAuthObject.clearAuthObject();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads UI_RESTRICTED from the first O365SupportedLicenses row; if no row or value is there,
     * the exception is printed and false is returned.
     */
    public static Boolean requiresUIRestriction(DataObject dObj){
        Boolean isUiRestricted = false;
        try {
            Row row = dObj.getFirstRow("O365SupportedLicenses");
            isUiRestricted = Boolean.parseBoolean(row.get("UI_RESTRICTED").toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isUiRestricted;
    }
    /**
     * Both delegation checks need the DELEGATION menu set to name the specific menu; an ALL entry
     * does not count here.
     */
    public static Boolean isCrossTenantDelegation(){
        return moduleVsMenu.containsKey("DELEGATION") && moduleVsMenu.get("DELEGATION").contains("CROSS_TENANT_DELEGATION");
    }
    public static Boolean isDomainGroupDelegation(){
        return moduleVsMenu.containsKey("DELEGATION") && moduleVsMenu.get("DELEGATION").contains("DOMAIN_GROUP_DELEGATION");
    }
   /**
    * True when services are not all allowed and the REPORTS set is absent or lacks both ALL and
    * the Azure directory entry.
    */
   public static Boolean isAzureNotSupported(){
        return !allowAllServices && (!moduleVsService.containsKey("REPORTS") || !(moduleVsService.get("REPORTS").contains("ALL") || moduleVsService.get("REPORTS").contains("AzureActiveDirectory")));
    }
    /**
     * Joins each O365LicenseModuleMap row to its module and service rows by ID and groups service
     * names under module names. Mappings whose module or service row is missing are skipped, and
     * duplicates collapse in the set. If an exception occurs, the entries gathered so far are
     * returned.
     */
    public static HashMap getModuleService(DataObject dObj){
        HashMap<String, HashSet<String>> moduleService = new HashMap<>();
        try {
            Iterator<Row> rows = dObj.getRows("O365LicenseModuleMap");

            while (rows.hasNext()) {
                Row row = rows.next();
                Row moduleRow = dObj.getRow("O365SupportedModules", new Criteria(Column.getColumn("O365SupportedModules", "MODULE_ID"), row.get("MODULE_ID"), QueryConstants.EQUAL));
                Row serviceRow = dObj.getRow("O365SupportedServices", new Criteria(Column.getColumn("O365SupportedServices", "SERVICE_ID"), row.get("SERVICE_ID"), QueryConstants.EQUAL));
                if (moduleRow != null && serviceRow != null) {
                    String module = (String) moduleRow.get("MODULE_NAME");
                    String service = (String) serviceRow.get("SERVICE_NAME");
                    if (!moduleService.containsKey(module)) {
                        moduleService.put(module, new HashSet<>());
                    }
                    moduleService.get(module).add(service);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return moduleService;
    }
    /**
     * Same join for menus, through O365LicenseModuleMenuMap, O365SupportedModules and
     * O365SupportedMenus.
     */
    public static HashMap getModuleMenu(DataObject dObj){
        HashMap<String, HashSet<String>> moduleMenu = new HashMap<>();
        try{
            Iterator<Row> rows = dObj.getRows("O365LicenseModuleMenuMap");
            while(rows.hasNext()) {
                Row row = rows.next();
                Row moduleRow = dObj.getRow("O365SupportedModules", new Criteria(Column.getColumn("O365SupportedModules", "MODULE_ID"), row.get("MODULE_ID"), QueryConstants.EQUAL));
                Row menuRow = dObj.getRow("O365SupportedMenus", new Criteria(Column.getColumn("O365SupportedMenus", "MENU_ID"), row.get("MENU_ID"), QueryConstants.EQUAL));
                if(moduleRow != null && menuRow != null) {
                    String module = (String) moduleRow.get("MODULE_NAME");
                    String menu = (String) menuRow.get("MENU_NAME");
                    if (!moduleMenu.containsKey(module)) {
                        moduleMenu.put(module, new HashSet<>());
                    }
                    moduleMenu.get(module).add(menu);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return moduleMenu;
    }
    /**
     * The parameter productName shadows the static field, and callers pass licenseName. Matching
     * license rows are loaded with their joins, and then both maps and uiRestricted are replaced.
     */
    public static void updateModulesMap(String productName,String licenseType)
    {
        try {
            List supporteModule = new ArrayList<>();
            supporteModule.add("O365SupportedLicenses");
            supporteModule.add("O365LicenseModuleMap");
            supporteModule.add("O365SupportedModules");
            supporteModule.add("O365SupportedServices");
            List supportedMenu = new ArrayList<>();
            supportedMenu.add("O365SupportedLicenses");
            supportedMenu.add("O365SupportedMenus");
            supportedMenu.add("O365LicenseModuleMenuMap");
            supportedMenu.add("O365SupportedModules");
            // Matches rows whose LICENSE_NAME contains the name and whose LICENSE_TYPE equals the
            // type, both ignoring case; for example, type STANDARD_4_0 matches only rows stored
            // with that exact suffix.
            Criteria criteria = new Criteria(Column.getColumn("O365SupportedLicenses", "LICENSE_NAME"), productName, QueryConstants.CONTAINS, false).and(new Criteria(Column.getColumn("O365SupportedLicenses", "LICENSE_TYPE"), licenseType, QueryConstants.EQUAL, false));
            DataObject dataObject = CommonUtil.getPersistence().get("O365SupportedLicenses", criteria);
            DataObject menuObject = CommonUtil.getPersistence().get(supportedMenu, criteria);
            DataObject moduleObject = CommonUtil.getPersistence().get(supporteModule, criteria);
            // The maps are replaced, not merged; if a fetch throws before this point, the previous
            // maps stay.
            moduleVsService = getModuleService(moduleObject);
            moduleVsMenu = getModuleMenu(menuObject);
            uiRestricted = requiresUIRestriction(dataObject);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Passes when the license is not a non-product one, when all services are allowed, or when the
     * module's set holds the service or ALL. Example: with nonProductLicense true and REPORTS
     * mapped to {X}, the pair (REPORTS, X) passes, while (REPORTS, Y) or an unmapped module fails.
     */
    public static Boolean supportedModuleService(String module, String service){
        HashMap<String,HashSet<String>> moduleVsServices = moduleVsService;
        return  !nonProductLicense || allowAllServices ||(moduleVsServices.containsKey(module) && (moduleVsServices.get(module).contains(service) || moduleVsServices.get(module).contains("ALL")));

    }
    /**
     * Module-level variant without a service, so inside a mapped module only the free-monitoring
     * case can produce a message.
     */
    public static JSONObject getErrorObject(String module, String supportedLicenseType) {
        return getErrorObject(module, supportedLicenseType, null);
    }
    /**
     * Builds the JSON returned when a feature is blocked: ERROR_MESSAGE appears only when a
     * message is chosen, next to the promotion text, the URL and two display names.
     */
    public static JSONObject getErrorObject(String module,String supportedLicenseType, String service){
        JSONObject errorObject = new JSONObject();
        String errorMessage = null, promotionURL = null;
        // Turns, for example, STANDARD into Standard for use as a message argument.
        String customLicenseType = StringUtils.capitalize(licenseType.toLowerCase());
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        // Shortens one product name for display; every other name passes through unchanged.
        String customLicenseName = licenseName.equalsIgnoreCase("Office365 Manager Plus") ?  "O365 Manager Plus" : licenseName;
        try {
            // With all services allowed, nothing is reported, except for MONITORING, which still
            // goes through the checks below.
            if(allowAllServices && !module.equalsIgnoreCase("MONITORING")){
                errorMessage = null;
            } else if(moduleVsService.containsKey(module)) {
                // A mapped module blocks a service only when its set lacks both ALL and that
                // service; a null service never blocks here.
                if (!moduleVsService.get(module).contains("ALL") && service!=null && !moduleVsService.get(module).contains(service)) {
                    errorMessage = licenseCode.equalsIgnoreCase("F") ? rb.handleGetObject("o365.license.upgrade_to_professional.free", new String[]{customLicenseName}) : ((licenseName.equals("Office365 Manager Plus")) ? "o365.license.upgrade_to_professional" : "o365.license.upgrade_to_professional.non_product");

                    promotionURL = MessageFormat.format("https://www.vendor.example/office365-management-reporting/pricing-details.html#{0}?prdLM={1}", (getInstance().licenseName.equals("Office365 Manager Plus") ? "Editioncompare" : "pricing"), getInstance().licenseName);
                } else if (module.equalsIgnoreCase("MONITORING") && licenseName.equalsIgnoreCase("Log360") && licenseCode.equalsIgnoreCase("F")) {
                    errorMessage = rb.handleGetObject("o365.license.upgrade_to_professional.free", new String[]{customLicenseName});
                    promotionURL = "https://www.vendor.example/log-management/get-quote.html#";
                }
            }
            else{
                errorMessage = (licenseName.equals("Office365 Manager Plus")) ? ((licenseCode.equalsIgnoreCase("F")) ? "o365.license.upgrade_to_professional.free" : "o365.license.upgrade_to_professional") : "o365.license.upgrade_to_professional.non_product";

                promotionURL = MessageFormat.format("https://www.vendor.example/office365-management-reporting/pricing-details.html#{0}?prdLM={1}", (licenseName.equals("Office365 Manager Plus") ? "Editioncompare" : "pricing"), getInstance().licenseName);
            }
            // The chosen key is resolved with the display name and the formatted type as
            // arguments.
            if(errorMessage!= null){
                errorObject.put("ERROR_MESSAGE", rb.handleGetObject(errorMessage, new String[]{customLicenseName,customLicenseType}));
            }
            // Promotion text and both names are added even when no message was chosen, and
            // PROMOTION_URL may be null.
            errorObject.put("PROMOTION_TEXT", rb.getString((licenseName.equals("Office365 Manager Plus") ? "o365.license.compare_editions" : "o365.common.text.buy_now")));
            errorObject.put("PROMOTION_URL", promotionURL);
            errorObject.put("CUSTOM_PRODUCT_NAME", licenseName);
            errorObject.put("LICENSED_PRODUCT_NAME", customLicenseName);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return errorObject;
    }
}
