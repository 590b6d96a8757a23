/*
 * Resolves the installed license into process-wide static state and applies it to other
 * subsystems. The constructor, reached through getInstance, and updateLicenseDetails both do the
 * same work. They read the framework license details and derive licenseName, licenseType,
 * licenseCode and the allow-all flag. They then call updateModulesMap to reload moduleVsService
 * and moduleVsMenu from the supported-license tables. Finally they switch off audit,
 * password-expiry notification, automation, log forwarding or monitoring that the rebuilt maps do
 * not cover. The static checks and getErrorObject answer from these fields, so they reflect
 * whatever the last resolution left.
 */
package com.calvodex.o365.server.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import com.calvodex.o365.server.automation.AutomationUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.logforward.LogForwardHandler;
import com.calvodex.o365.server.monitoring.handler.MonitorHandler;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class LicenseManager {

    public static final String UNLIMITED = "unlimited";
    /**
     * Set from ProductHandler in the constructor and, for the exact default product name, replaced
     * by the license PRODUCT_NAME; updateLicenseDetails works on a local copy and leaves this
     * field unchanged.
     */
    public static String productName;
    /**
     * Normalized label chosen by the substring branches and used as the LICENSE_NAME key for the
     * module tables; it keeps its previous value (null at start) when no branch matches.
     */
    public static String licenseName = null;
    public static String modifiedProductName = null;
    /**
     * False only for the home product branch; when true, supportedModuleService consults the maps
     * and log forwarding profiles are disabled.
     */
    public static Boolean nonProductLicense = false;
    /**
     * Reset to false at each resolution and set true only in the branch that reads the
     * ALLOW_ALL_SERVICES product parameter on a non-integrated install; when true, service checks
     * pass and most disabling steps are skipped.
     */
    public static Boolean allowAllServices = false;
    /**
     * Copied from the UI_RESTRICTED column of the matched license row; false if that row or value
     * is missing.
     */
    public static Boolean uiRestricted = false;
    /**
     * Module name to licensed service names, where the entry ALL grants every service of that
     * module; updateModulesMap assigns a new map rather than editing this one.
     */
    public static HashMap<String, HashSet<String>> moduleVsService = new HashMap();
    /**
     * Module name to licensed menu names with the same ALL wildcard; the delegation and admin-menu
     * checks test membership here.
     */
    public static HashMap<String, HashSet<String>> moduleVsMenu = new HashMap();
    public static LicenseManager manager = null;

    /**
     * Lazily builds the single instance; construction runs the whole license resolution and its
     * disabling side effects, so the static state is populated the first time any caller asks for
     * the instance.
     */
    public static LicenseManager getInstance() {
        if (manager == null) {
            manager = new LicenseManager();
        }
        return manager;
    }

    /**
     * Raw LICENSE_TYPE_CODE; the codes R and F steer how licenseType is picked.
     */
    public static String licenseCode = null;
    /**
     * Edition used with licenseName to select the license row, for example PROFESSIONAL, a
     * LICENSE_TYPE value, or STANDARD_4_0.
     */
    public static String licenseType = null;
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Creates a new instance of LicenseManager
     */
    public LicenseManager() {
        try {
            // Reset first so a branch that never reads the product parameter cannot inherit an
            // earlier true.
            allowAllServices = false;
            productName = ProductHandler.productName;
            JSONObject licenseDetails = com.calvodex.ads.fw.license.LicenseManager.getLicenseDetails();
            licenseCode = licenseDetails.getString("LICENSE_TYPE_CODE");
            // Default edition; only code R takes the edition from LICENSE_TYPE, and code F is
            // forced back to PROFESSIONAL further down.
            licenseType = "PROFESSIONAL";
            if (licenseCode.equalsIgnoreCase("R")) {
                licenseType = licenseDetails.getString("LICENSE_TYPE");
            }
            String version = null;
            JSONObject componentDetails = licenseDetails.getJSONObject("COMPONENT_DETAILS");
            // Only the exact default product name reads the license file and may be renamed; any
            // other ProductHandler name goes straight to the substring branches.
            if (productName.equalsIgnoreCase("CalvoDex Office365 Manager Plus")) {
                String licenseFile = LUtil.getDir() + File.separator + LUtil.getLicenseDir() + File.separator + "AdventNetLicense.xml";
                InputFileParser exp = new InputFileParser(licenseFile);
                DataClass data = exp.getDataClass();
                // Product version from the ID details of the license file, needed only for the
                // STANDARD suffix rule below.
                version = data.getDetails("ID").getProductVersion();
                productName = licenseDetails.getString("PRODUCT_NAME");
                if (componentDetails.has("LicenseDetails")) {
                    // LicenseDetails is stored as a JSON string inside COMPONENT_DETAILS, so it is
                    // parsed again before LicensedProductName is read.
                    JSONObject licenseDetail = new JSONObject(componentDetails.getString("LicenseDetails"));
                    if (licenseDetail.has("LicensedProductName")) {
                        String licenseProduct = licenseDetail.getString("LicensedProductName");
                        // A licensed name containing this string replaces productName and forces
                        // PROFESSIONAL, routing resolution to the last product branch below.
                        if (licenseProduct.contains("Log360")) {
                            productName = licenseDetail.getString("LicensedProductName");
                            licenseType = "PROFESSIONAL";
                        }
                    }
                }
                // Example: default name, type STANDARD and version 4.1.0 give STANDARD_4_0, which
                // selects a separate row in O365SupportedLicenses; version 4.2.0 keeps STANDARD.
                if (productName.equalsIgnoreCase("CalvoDex Office365 Manager Plus") && (version != null) && licenseType.equalsIgnoreCase("STANDARD") && (version.equalsIgnoreCase("4.0.0") || version.equalsIgnoreCase("4.1.0"))) {
                    licenseType += "_4_0";
                }
            }
            // Applied after the suffix rule, so code F always ends as plain PROFESSIONAL.
            if (licenseCode.equalsIgnoreCase("F")) {
                licenseType = "PROFESSIONAL";
            }
            // Substring tests in a fixed order where the first match wins; a name matching none
            // leaves licenseName and nonProductLicense as they were.
            if (productName.contains("Office365 Manager Plus")) {
                nonProductLicense = false;
                licenseName = "Office365 Manager Plus";
            } else if (productName.contains("Exchange Reporter Plus")) {
                nonProductLicense = true;
                licenseName = "Exchange Reporter Plus";
                if (!ProductHandler.isIntegratedProduct) {
                    String productId = CommonUtil.getProductId().toString();
                    // Allow-all comes from a stored product parameter and holds only when that
                    // string is true ignoring case; null or any other text keeps it false.
                    String isAllow = CommonUtil.getProductParamValue(Long.parseLong(productId), "ALLOW_ALL_SERVICES");
                    allowAllServices = ((isAllow != null) && isAllow.equalsIgnoreCase("true"));
                }
            } else if (productName.contains("ADManager Plus")) {
                nonProductLicense = true;
                licenseName = "ADManager Plus";
            } else if (productName.contains("ADAudit Plus")) {
                nonProductLicense = true;
                licenseName = "ADAudit Plus";
            } else if (productName.contains("Log360")) {
                nonProductLicense = true;
                licenseName = "Log360";
                licenseType = "PROFESSIONAL";
            }
            // Must run before the checks below, since they read the maps this call rebuilds.
            updateModulesMap(licenseName, licenseType);
            if (!allowAllServices) {
                // Without an AUDIT entry all audit is disabled; with a list lacking ALL, audit
                // profiles are limited to the listed services.
                if (!moduleVsService.containsKey("AUDIT")) {
                    AuditHandler.disableAudit();
                } else if (!moduleVsService.get("AUDIT").contains("ALL")) {
                    AuditHandler.updateProfileStatus(moduleVsService.get("AUDIT"));
                }
                // Password-expiry notification survives only when the ADMIN menus contain ALL or
                // PASSWORD_EXPIRY_NOTIFICATION.
                if (!moduleVsMenu.containsKey("ADMIN") || (!moduleVsMenu.get("ADMIN").contains("ALL") && !moduleVsMenu.get("ADMIN").contains("PASSWORD_EXPIRY_NOTIFICATION"))) {
                    PasswordExpiryHandler.disablePasswordExpiryNotification();
                }
                if (nonProductLicense) {
                    LogForwardHandler.disableAllLogForwardProfiles();
                }
                if (!moduleVsService.containsKey("AUTOMATION")) {
                    AutomationUtil.disableAutomations();
                }
            }
            // Outside the allow-all guard, so monitoring is disabled even with allowAllServices
            // true whenever MONITORING is unlicensed or the last product branch runs under code F.
            if (!moduleVsService.containsKey("MONITORING") || (licenseName.equalsIgnoreCase("Log360") && licenseCode.equalsIgnoreCase("F"))) {
                MonitorHandler.disableMonitoring();
            }
        } catch (Exception e) {
            // Any failure is logged at INFO and the remaining steps are skipped, leaving the
            // fields set so far in place.
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Re-resolves the license at runtime with the same steps as the constructor, then stores the
     * outcome as product parameters and re-applies tenant, technician, authorization and
     * virtual-tenant limits.
     */
    public void updateLicenseDetails() {
        try {
            JSONObject licenseDetails = com.calvodex.ads.fw.license.LicenseManager.getLicenseDetails();
            allowAllServices = false;
            String productId = CommonUtil.getProductId().toString();
            // This local shadows the static productName, which this method never updates.
            String productName = licenseDetails.getString("PRODUCT_NAME");
            CommonUtil.setProductParamValue(productId, "LICENSED_PRODUCT_NAME", licenseName);
            licenseCode = licenseDetails.getString("LICENSE_TYPE_CODE");
            String version = null;
            licenseType = "PROFESSIONAL";
            JSONObject componentDetails = licenseDetails.getJSONObject("COMPONENT_DETAILS");
            if (licenseCode.equalsIgnoreCase("R")) {
                licenseType = licenseDetails.getString("LICENSE_TYPE");
            }
            Boolean isPaidO365 = true;
            // Unlike the constructor, any name containing the home product string reads the
            // license file and may be renamed, not just the exact default name.
            if (productName.contains("Office365 Manager Plus")) {
                String licenseFile = LUtil.getDir() + File.separator + LUtil.getLicenseDir() + File.separator + "AdventNetLicense.xml";
                InputFileParser exp = new InputFileParser(licenseFile);
                DataClass data = exp.getDataClass();
                version = data.getDetails("ID").getProductVersion();
                if (componentDetails.has("LicenseDetails")) {
                    JSONObject licenseDetail = new JSONObject(componentDetails.getString("LicenseDetails"));
                    if (licenseDetail.has("LicensedProductName")) {
                        String licenseProduct = licenseDetail.getString("LicensedProductName");
                        if (licenseProduct.contains("Log360")) {
                            productName = licenseDetail.getString("LicensedProductName");
                            licenseType = "PROFESSIONAL";
                        }
                    }
                } else {
                    productName = licenseDetails.getString("PRODUCT_NAME");
                }
                if (productName.equalsIgnoreCase("CalvoDex Office365 Manager Plus") && (version != null) && licenseType.equalsIgnoreCase("STANDARD") && (version.equalsIgnoreCase("4.0.0") || version.equalsIgnoreCase("4.1.0"))) {
                    licenseType += "_4_0";
                }
            }
            if (licenseCode.equalsIgnoreCase("F")) {
                licenseType = "PROFESSIONAL";
            }
            if (productName.contains("Office365 Manager Plus")) {
                licenseName = "Office365 Manager Plus";
                nonProductLicense = false;
            } else if (productName.contains("Exchange Reporter Plus")) {
                licenseName = "Exchange Reporter Plus";
                nonProductLicense = true;
                if (!ProductHandler.isIntegratedProduct) {
                    String isAllow = CommonUtil.getProductParamValue(Long.parseLong(productId), "ALLOW_ALL_SERVICES");
                    allowAllServices = ((isAllow != null) && isAllow.equalsIgnoreCase("true"));
                }
            } else if (productName.contains("ADManager Plus")) {
                nonProductLicense = true;
                licenseName = "ADManager Plus";
            } else if (productName.contains("Log360")) {
                nonProductLicense = true;
                licenseName = "Log360";
                licenseType = "PROFESSIONAL";
            }
            // Stored after resolution so later reads of LICENSED_PRODUCT_NAME and
            // ALLOW_ALL_SERVICES, such as the constructor's allow-all lookup, see this outcome.
            CommonUtil.setProductParamValue(productId, "LICENSED_PRODUCT_NAME", licenseName);
            CommonUtil.setProductParamValue(productId, "ALLOW_ALL_SERVICES", allowAllServices.toString());
            updateModulesMap(licenseName, licenseType);
            if (!allowAllServices) {
                if (!moduleVsService.containsKey("AUDIT")) {
                    AuditHandler.disableAudit();
                } else if (!moduleVsService.get("AUDIT").contains("ALL")) {
                    AuditHandler.updateProfileStatus(moduleVsService.get("AUDIT"));
                }
                if (!moduleVsMenu.containsKey("ADMIN") || (!moduleVsMenu.get("ADMIN").contains("ALL") && !moduleVsMenu.get("ADMIN").contains("PASSWORD_EXPIRY_NOTIFICATION"))) {
                    PasswordExpiryHandler.disablePasswordExpiryNotification();
                }
                if (!moduleVsService.containsKey("AUTOMATION")) {
                    AutomationUtil.disableAutomations();
                }
                if (nonProductLicense) {
                    LogForwardHandler.disableAllLogForwardProfiles();
                }
            }
            if (!moduleVsService.containsKey("MONITORING") || (licenseName.equalsIgnoreCase("Log360") && licenseCode.equalsIgnoreCase("F"))) {
                MonitorHandler.disableMonitoring();
            }

            //Manage technician, tenant and group delegation
            ManageLicenseHandler.manageTenants(LicenseHandler.getTenantLicenseCount());
            // Technician management, clearing the cached authorization object and resetting
            // virtual-tenant support come after the map rebuild so they work from the new license.
            ManageLicenseHandler.manageTechnicians();
            HDTAuthObject.clearAuthObject();
            VirtualTenantsHandler.resetVTSupport();
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Reads UI_RESTRICTED from the first O365SupportedLicenses row and parses it as text, so only
     * true ignoring case counts; a missing row or value ends in the catch and returns false.
     */
    public static Boolean requiresUIRestriction(DataObject dObj) {
        Boolean isUiRestricted = false;
        try {
            Row row = dObj.getFirstRow("O365SupportedLicenses");
            isUiRestricted = Boolean.parseBoolean(row.get("UI_RESTRICTED").toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return isUiRestricted;
    }

    /**
     * The delegation checks look only at menus and ignore allowAllServices and nonProductLicense;
     * a missing DELEGATION entry means false.
     */
    public static Boolean isCrossTenantDelegation() {
        return (moduleVsMenu.containsKey("DELEGATION") && moduleVsMenu.get("DELEGATION").contains("CROSS_TENANT_DELEGATION"));
    }

    public static Boolean isDomainGroupDelegation() {
        return (moduleVsMenu.containsKey("DELEGATION") && moduleVsMenu.get("DELEGATION").contains("DOMAIN_GROUP_DELEGATION"));
    }

    public static Boolean isVTenantDelegation() {
        return (moduleVsMenu.containsKey("DELEGATION") && moduleVsMenu.get("DELEGATION").contains("VIRTUAL_TENANT"));
    }

    /**
     * Example: allowAllServices false and REPORTS holding only SkypeOnline gives true; adding ALL
     * or AzureActiveDirectory, or setting allowAllServices, gives false.
     */
    public static Boolean isAzureNotSupported() {
        return !allowAllServices && (!moduleVsService.containsKey("REPORTS") || (!moduleVsService.get("REPORTS").contains("ALL") && !moduleVsService.get("REPORTS").contains("AzureActiveDirectory")));
    }

    /**
     * Mirror of the Azure check with the opposite sense, for the SkypeOnline service.
     */
    public static Boolean isSkypeModuleSupported() {
        return allowAllServices || (moduleVsService.containsKey("REPORTS") && (moduleVsService.get("REPORTS").contains("ALL") || moduleVsService.get("REPORTS").contains("SkypeOnline")));
    }

    /**
     * Maps modules to service names by resolving each O365LicenseModuleMap row's MODULE_ID and
     * SERVICE_ID within the same data object. Rows whose module or service is absent are skipped
     * and duplicates collapse in the set. An exception returns whatever was gathered so far.
     */
    public static HashMap getModuleService(DataObject dObj) {
        HashMap<String, HashSet<String>> moduleService = new HashMap<>();
        try {
            Iterator<Row> rows = dObj.getRows("O365LicenseModuleMap");
            while (rows.hasNext()) {
                Row row = rows.next();
                Row moduleRow = dObj.getRow("O365SupportedModules", new Criteria(Column.getColumn("O365SupportedModules", "MODULE_ID"), row.get("MODULE_ID"), 0));
                Row serviceRow = dObj.getRow("O365SupportedServices", new Criteria(Column.getColumn("O365SupportedServices", "SERVICE_ID"), row.get("SERVICE_ID"), 0));
                if ((moduleRow != null) && (serviceRow != null)) {
                    String module = (String) moduleRow.get("MODULE_NAME");
                    String service = (String) serviceRow.get("SERVICE_NAME");
                    if (!moduleService.containsKey(module)) {
                        moduleService.put(module, new HashSet<>());
                    }
                    moduleService.get(module).add(service);
                }
            }

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return moduleService;
    }

    /**
     * Same construction as getModuleService, over the menu link table and O365SupportedMenus.
     */
    public static HashMap getModuleMenu(DataObject dObj) {
        HashMap<String, HashSet<String>> moduleMenu = new HashMap<>();
        try {
            Iterator<Row> rows = dObj.getRows("O365LicenseModuleMenuMap");
            while (rows.hasNext()) {
                Row row = rows.next();
                Row moduleRow = dObj.getRow("O365SupportedModules", new Criteria(Column.getColumn("O365SupportedModules", "MODULE_ID"), row.get("MODULE_ID"), 0));
                Row menuRow = dObj.getRow("O365SupportedMenus", new Criteria(Column.getColumn("O365SupportedMenus", "MENU_ID"), row.get("MENU_ID"), 0));
                if ((moduleRow != null) && (menuRow != null)) {
                    String module = (String) moduleRow.get("MODULE_NAME");
                    String menu = (String) menuRow.get("MENU_NAME");
                    if (!moduleMenu.containsKey(module)) {
                        moduleMenu.put(module, new HashSet<>());
                    }
                    moduleMenu.get(module).add(menu);
                }
            }

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return moduleMenu;
    }

    /**
     * Uses one criteria on license name and type for three loads: the license row alone, the
     * license with its menu tables, and the license with its module and service tables. It then
     * replaces both maps and uiRestricted. If a load fails before the assignments, the previous
     * maps stay in effect.
     */
    public static void updateModulesMap(String productName, String licenseType) {
        try {
            List supporteModule = new ArrayList();
            supporteModule.add("O365SupportedLicenses");
            supporteModule.add("O365LicenseModuleMap");
            supporteModule.add("O365SupportedModules");
            supporteModule.add("O365SupportedServices");
            List supportedMenu = new ArrayList();
            supportedMenu.add("O365SupportedLicenses");
            supportedMenu.add("O365SupportedMenus");
            supportedMenu.add("O365LicenseModuleMenuMap");
            supportedMenu.add("O365SupportedModules");
            Criteria criteria = (new Criteria(Column.getColumn("O365SupportedLicenses", "LICENSE_NAME"), productName, 12, false)).and(new Criteria(Column.getColumn("O365SupportedLicenses", "LICENSE_TYPE"), licenseType, 0, false));
            DataObject dataObject = CommonUtil.getPersistence().get("O365SupportedLicenses", criteria);
            DataObject menuObject = CommonUtil.getPersistence().get(supportedMenu, criteria);
            DataObject moduleObject = CommonUtil.getPersistence().get(supporteModule, criteria);
            moduleVsService = getModuleService(moduleObject);
            moduleVsMenu = getModuleMenu(menuObject);
            uiRestricted = requiresUIRestriction(dataObject);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Always true for the home product or with allowAllServices; otherwise the module must list
     * the service or ALL. Example: REPORTS={SkypeOnline} allows SkypeOnline but not
     * AzureActiveDirectory.
     */
    public static Boolean supportedModuleService(String module, String service) {
        HashMap<String, HashSet<String>> moduleVsServices = LicenseManager.moduleVsService;
        return (!nonProductLicense || allowAllServices || (moduleVsServices.containsKey(module) && (moduleVsServices.get(module).contains(service) || moduleVsServices.get(module).contains("ALL"))));
    }

    /**
     * Unlike the service check, menus get no home-product or allow-all shortcut.
     */
    public static Boolean supportedModuleMenu(String module, String menu) {
        HashMap<String, HashSet<String>> moduleVsMenus = LicenseManager.moduleVsMenu;
        return (moduleVsMenus.containsKey(module) && (moduleVsMenus.get(module).contains(menu) || moduleVsMenus.get(module).contains("ALL")));
    }

    /**
     * Module-level variant: with no service, a licensed module yields no error unless the
     * monitoring rule applies.
     */
    public static JSONObject getErrorObject(String module, String supportedLicenseType) {
        return getErrorObject(module, supportedLicenseType, null);
    }

    /**
     * Builds the UI payload for an unlicensed feature. licenseType and licenseName are read before
     * the try, so a call before any resolution throws instead of returning an empty object.
     */
    public static JSONObject getErrorObject(String module, String supportedLicenseType, String service) {
        JSONObject errorObject = new JSONObject();
        String errorMessage = null;
        String promotionURL = null;
        // Example: STANDARD_4_0 becomes Standard_4_0 and PROFESSIONAL becomes Professional for
        // display.
        String customLicenseType = StringUtils.capitalize(licenseType.toLowerCase());
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        String customLicenseName = licenseName.equalsIgnoreCase("Office365 Manager Plus") ? "O365 Manager Plus" : licenseName;
        try {
            // Allow-all suppresses the error for every module except MONITORING, matching the
            // monitoring rule that ignores allow-all.
            if (allowAllServices && !module.equalsIgnoreCase("MONITORING")) {
                errorMessage = null;
            } else if (moduleVsService.containsKey(module)) {
                // A licensed module errors only for a named service outside its list; ALL or a
                // null service passes.
                if (!moduleVsService.get(module).contains("ALL") && service != null && !moduleVsService.get(module).contains(service)) {
                    // For code F the text is resolved here with the display name; otherwise a
                    // bundle key is chosen and resolved on the common path below.
                    errorMessage = licenseCode.equalsIgnoreCase("F") ? rb.handleGetObject("o365.license.upgrade_to_professional.free", new String[]{customLicenseName}) : licenseName.equals("Office365 Manager Plus") ? "o365.license.upgrade_to_professional" : "o365.license.upgrade_to_professional.non_product";
                    // Example: the home product gives the pricing URL followed by
                    // #Editioncompare?prdLM= and licenseName; any other product gets #pricing
                    // instead.
                    promotionURL = MessageFormat.format(rb.getString("o365.support.pricing_url") + "#{0}?prdLM={1}", new Object[]{getInstance().licenseName.equals("Office365 Manager Plus") ? "Editioncompare" : "pricing", getInstance().licenseName});
                } else if (module.equalsIgnoreCase("MONITORING") && licenseName.equalsIgnoreCase("Log360") && licenseCode.equalsIgnoreCase("F")) {
                    errorMessage = rb.handleGetObject("o365.license.upgrade_to_professional.free", new String[]{customLicenseName});
                    promotionURL = "https://www.vendor.example/log-management/get-quote.html#";
                }
            } else {
                // An unlicensed module always errors; the key depends on home product versus other
                // and, for the home product, on code F.
                errorMessage = licenseName.equals("Office365 Manager Plus") ? licenseCode.equalsIgnoreCase("F") ? "o365.license.upgrade_to_professional.free" : "o365.license.upgrade_to_professional" : "o365.license.upgrade_to_professional.non_product";
                promotionURL = MessageFormat.format(rb.getString("o365.support.pricing_url") + "#{0}?prdLM={1}", new Object[]{licenseName.equals("Office365 Manager Plus") ? "Editioncompare" : "pricing", getInstance().licenseName});
            }
            if (errorMessage != null) {
                // Bundle placeholders receive the display product name and the capitalized
                // edition.
                errorObject.put("ERROR_MESSAGE", rb.handleGetObject(errorMessage, new String[]{customLicenseName, customLicenseType}));
            }
            // Promotion text and names are set even when there is no error; a null promotionURL
            // leaves no PROMOTION_URL key because org.json put removes a key given null.
            errorObject.put("PROMOTION_TEXT", rb.getString(licenseName.equals("Office365 Manager Plus") ? "o365.license.compare_editions" : "o365.common.text.buy_now"));
            errorObject.put("PROMOTION_URL", promotionURL);
            errorObject.put("CUSTOM_PRODUCT_NAME", licenseName);
            errorObject.put("LICENSED_PRODUCT_NAME", customLicenseName);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }

        return errorObject;
    }

    /**
     * Goes through getInstance so the license is resolved before the name is compared.
     */
    public static Boolean isLog360License() {
        return getInstance().licenseName.equals("Log360");
    }

}
