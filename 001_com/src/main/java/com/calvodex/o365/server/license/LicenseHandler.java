/*
 * Reads the installed license through the framework's LicenseManager and turns its component
 * details into counts, where -1 means unlimited, and into a localized expiry banner object. An
 * upload follows one path: upgrade stores the file in the license folder under the working
 * directory and checks it with a hardened XML parse. It then picks the product name from the file,
 * applies it through applyLicense, and applies any parent-application license found in the same
 * file. applyLicense must run its steps in order, because later steps read details that exist only
 * once the framework has applied the new license.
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

public class LicenseHandler {
	
	/**
	 * Shared by the methods that log; the count methods print failures to standard error instead
	 * and return a fallback value.
	 */
	private static Logger out = Logger.getLogger("O365Logger");
	
	/**
	 * Compared case-insensitively against NumberOf values; a match makes the count methods return
	 * -1.
	 */
	public static final String UNLIMITED = "unlimited";
	public static String productName;
	public static String licenseName = null;
	
	/**
	 * True only for license type code R; every other code gives false.
	 */
	public static boolean isLicensePurchased() {
 	   return "R".equals(com.calvodex.ads.fw.license.LicenseManager.getLicenseCode());
    }
	
	/**
	 * Each component value is itself a JSON string, so it is parsed again before NumberOf plus the
	 * component name is read. Users overrides Mailboxes when both exist because it is checked
	 * second. A user component gives its count, or -1 for unlimited; a domain-type component alone
	 * gives -1; neither gives 0, as does any exception. Example: a Users value of
	 * {"NumberOfUsers":"50"} returns 50.
	 */
	public static Long getUserLicenseCount() {
		try {
			JSONObject componenetDetails = com.calvodex.ads.fw.license.LicenseManager.getComponentDetails();
			JSONObject userComponent = null;
			String userComponenetName = null;
			String domainComponenetName = null;
			if(componenetDetails.has("Mailboxes")) {
				userComponenetName = "Mailboxes";
			}
			if(componenetDetails.has("Users")) {
				userComponenetName = "Users";
			}
			if(componenetDetails.has("CloudDirectory")) {
				domainComponenetName = "CloudDirectory";
			}
			else if(componenetDetails.has("Domains")) {
				domainComponenetName = "Domains";
			}
			else if(componenetDetails.has("Tenants")) {
				domainComponenetName = "Tenants";
			}
			if(userComponenetName != null && domainComponenetName != null) {
				userComponent = new JSONObject(componenetDetails.getString(userComponenetName));
				if(UNLIMITED.equalsIgnoreCase(userComponent.getString("NumberOf"+ userComponenetName))) {
					return -1L;
				}
				return userComponent.getLong("NumberOf"+ userComponenetName);
			}
			else if(domainComponenetName != null) {
				return -1L;
			}
			else if(userComponenetName != null) {
				userComponent = new JSONObject(componenetDetails.getString(userComponenetName));
				if(UNLIMITED.equalsIgnoreCase(userComponent.getString("NumberOf"+ userComponenetName))) {
					return -1L;
				}
				return userComponent.getLong("NumberOf"+ userComponenetName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0L;
	}
	
	/**
	 * A HelpDeskUsers component, when present, decides the count, with -1 for unlimited. Otherwise
	 * the license code gives a fixed value: T gives 3, F gives 0, and R gives 5. R gives 0 instead
	 * when the package-level LicenseManager names Exchange Reporter Plus and allowAllServices is
	 * false. Any other code, or an exception, gives 0.
	 */
	public static Long purchasedTechniciansCount(){
		  try {
			  JSONObject licenseDetails = com.calvodex.ads.fw.license.LicenseManager.getLicenseDetails();
			  String licenseCode = licenseDetails.getString("LICENSE_TYPE_CODE");
			  JSONObject componentDetails = licenseDetails.getJSONObject("COMPONENT_DETAILS");
			  JSONObject properties = null;
			  JSONObject userComponent = null;
			  if(componentDetails.has("HelpDeskUsers")) {
				  userComponent = new JSONObject(componentDetails.getString("HelpDeskUsers"));
				  String technicians = userComponent.getString("NumberOfUsers");

				  if(technicians.equalsIgnoreCase("unlimited")) {
					  return -1L;
				  }
				  return userComponent.getLong("NumberOfUsers");
			  }else if(licenseCode.equalsIgnoreCase("T")){
				  return 3L;
			  }else if(licenseCode.equalsIgnoreCase("F")) {
				  return 0L; 
			  }else if(licenseCode.equalsIgnoreCase("R")) {
				  if(LicenseManager.licenseName.equalsIgnoreCase("Exchange Reporter Plus") && !LicenseManager.allowAllServices)  {
					  return 0L;
				  }
				  return 5L;
			  }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0L;
	}
	
	/**
	 * Domains is checked before Tenants. Unlike the user count, a missing component or an
	 * exception yields -1 rather than 0, so callers see the same value as an unlimited tenant
	 * license.
	 */
	public static Long getTenantLicenseCount() {
		try {
			JSONObject componentDetails = com.calvodex.ads.fw.license.LicenseManager.getComponentDetails();
			JSONObject tenantComponent = null;
			if(componentDetails.has("Domains")) {
				tenantComponent = new JSONObject(componentDetails.getString("Domains"));
				if(UNLIMITED.equalsIgnoreCase(tenantComponent.getString("NumberOfDomains"))) {
					return -1L;
				}
				return tenantComponent.getLong("NumberOfDomains");
			}
			else if(componentDetails.has("Tenants")) {
				tenantComponent = new JSONObject(componentDetails.getString("Tenants"));
				if(UNLIMITED.equalsIgnoreCase(tenantComponent.getString("NumberOfTenants"))) {
					return -1L;
				}
				return tenantComponent.getLong("NumberOfTenants");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1L;
	}
	
	public static void applyLicense(com.calvodex.ads.fw.license.LicenseManager licenseManager, String productName) throws Exception{
        try {

            // Runs before applyLicense, so if validation throws, none of the later steps run.
            licenseManager.isValidateLicense();

            licenseManager.applyLicense();

            // Runs after the framework has applied the license, so the refreshed details come from
            // the new file.
            LicenseManager.getInstance().updateLicenseDetails();

            ManageLicenseHandler.manageTechnicians();

            LogForwardHandler.updateLicenseDetails();
            com.calvodex.ads.fw.license.LicenseManager.resetSentExpiryMail();

            String tableName = "ADSProductParams";
            // The last slot becomes EXPIRY_DATE only when the applied code is not F, so a free
            // license keeps its stored expiry date while the three LATER_TIME params are always
            // removed.
            String[] deleteParams = {"DEMO_REQUEST_LATER_TIME", "PRICE_QUOTE_LATER_TIME", "EXTEND_TRIAL_LATER_TIME", ""};
            if (!com.calvodex.ads.fw.license.LicenseManager.getLicenseCode().equals("F")) {
                deleteParams[deleteParams.length - 1] = "EXPIRY_DATE";
            }
            CommonUtil.removeProductParams(CommonUtil.getProductId(),deleteParams);

        } catch (Exception e) {
            out.log(Level.SEVERE, "Exception while upgrading the license file ", e);
            // Rethrown with only the message, so callers get the text but not the original stack,
            // which is logged just above.
            throw new Exception(e.getMessage());
        }
    }
	
    public static void upgrade(FormFile browsedLicenseFile) throws Exception {
        try {
            // Files land in a license folder under the JVM working directory; an existing file
            // with the same name is overwritten.
            String serverHome = System.getProperty("user.dir");
            String directory = new String(serverHome + File.separator + "license");

            String licenseFileDir = storeFile(browsedLicenseFile, directory);
            // The return value is not checked: isXmlSafe throws on a file that fails the hardened
            // parse, which stops the upgrade before LicenseXMLParser reads it.
            isXmlSafe(new File(licenseFileDir));

            LicenseXMLParser xmlParser = new LicenseXMLParser(licenseFileDir);
            String productName = getProductName(xmlParser);
            String productLicense = xmlParser.getProductLicense(productName);

            com.calvodex.ads.fw.license.LicenseManager licenseManager = new com.calvodex.ads.fw.license.LicenseManager(productName, productLicense);

            applyLicense(licenseManager,productName);

            // Runs only after the product license is applied; its own failures are caught inside
            // it and never fail the upgrade.
            handleParentAppLicense(licenseFileDir);

        } catch (Exception e) {
            out.log(Level.SEVERE, "Exception while upgrading the license file ", e);
            throw new Exception(e.getMessage());
        }
    }
    
    /**
     * Writes the whole uploaded byte array in one call and returns the absolute path of the saved
     * file. The stream is closed in finally even when writing fails, and a close error is only
     * printed.
     */
    private static String storeFile(FormFile formFile, String directory) throws Exception {
        FileOutputStream  fOut = null;
        try {
            String fileName = formFile.getFileName();
            // keep only the base name so the upload cannot escape the license directory
            if (fileName != null) {
                fileName = new File(fileName).getName();
            }
            byte[] file = formFile.getFileData();

            File saveDir = new File(directory);
            if (!saveDir.exists()) {
                // The result of mkdirs is not checked; if the folder cannot be created, opening
                // the stream below throws instead.
                saveDir.mkdirs();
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
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public static JSONObject getLicenseMessage() {
		return getLicenseMessage(HDTAuthHandler.getDefaultADSResourceBundle());
	}
    
    /**
     * Fills display to mark that a banner applies. It also sets eLSTATUS for an expired message,
     * wLSTATUS for an expiry warning, cLSTATUS for a trial notice and wLSTATUS_AMS for licenses
     * whose expiry date is never. Any exception is logged at FINE, and whatever was put so far is
     * returned.
     */
    public static JSONObject getLicenseMessage(ADSResourceBundle rb) {
        JSONObject licenseStatus = new JSONObject();
        try {
        	 JSONObject licenseDetails = com.calvodex.ads.fw.license.LicenseManager.getLicenseDetails();
             String licenseCode = licenseDetails.getString("LICENSE_TYPE_CODE");
             String expiryDate = licenseDetails.has("EXPIRY_DATE")
                     ? licenseDetails.getString("EXPIRY_DATE")
                     : null;
             // A missing DAYS_TO_EXPIRE counts as 0, which sends T and R licenses into the
             // expired-or-today branch below.
             long daysToExpire = licenseDetails.has("DAYS_TO_EXPIRE")
                     ? licenseDetails.getLong("DAYS_TO_EXPIRE")
                     : 0;
             CommonUtil.isProductIntegrated();

             // R licenses whose expiry date is never skip this branch and reach the wLSTATUS_AMS
             // one.
             if (licenseCode.equals("T") || (licenseCode.equals("R") && !"never".equalsIgnoreCase(expiryDate))) {
                 if (daysToExpire <= 0) {
                     licenseStatus.put("display", true);
                     SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
                     String todaysDate = sdf.format(new Date());
                     // With 0 days left, the license counts as expired only when today's date,
                     // formatted as MMM dd, yyyy, equals EXPIRY_DATE; otherwise it gets the
                     // expires-today warning. A negative count is always expired.
                     if (todaysDate.equals(expiryDate) || daysToExpire < 0) {
                         String temp = licenseCode.equals("T") ? "eval_license_expired_moving_free_edition" : "license_expired_moving_free_edition";
                         licenseStatus.put("eLSTATUS", rb.getString("o365.header.tab_component.license."+temp));
                     } else {
                         String temp = licenseCode.equals("T") ? "eval_license_going_to_expire_today" : "license_going_to_expire_today";
                         licenseStatus.put("wLSTATUS",rb.handleGetObject("o365.header.tab_component.license."+temp, new String[]{String.valueOf(daysToExpire)}));
                     }
                 } else if (0 < daysToExpire && daysToExpire <= 15) {
                     licenseStatus.put("display", true);
                     String temp = licenseCode.equals("T") ? "eval_license_expire_x_days" : "license_going_expire_x_days";
                     temp = rb.handleGetObject("o365.header.tab_component.license."+temp, new String[]{String.valueOf(daysToExpire)});
                     licenseStatus.put("wLSTATUS", temp);
                 } else if (licenseCode.equalsIgnoreCase("T")) {
                     licenseStatus.put("cLSTATUS", rb.getString("o365.header.tab_component.trail_edition"));
                 }
             }else if("never".equalsIgnoreCase(expiryDate)) {
                 // Each message receives the METrack customer ID. The ranges are negative, exactly
                 // 0, and 1 to 15 days; above 15 nothing is added.
                 if(daysToExpire < 0) {
                     licenseStatus.put("display", true);
                     licenseStatus.put("wLSTATUS_AMS", rb.handleGetObject("o365.header.tab_component.license.ams_license_expired",new String[]{String.valueOf(METrack.getCustomerID())}));
                 }else if(daysToExpire == 0) {
                     licenseStatus.put("display", true);
                     licenseStatus.put("wLSTATUS_AMS", rb.handleGetObject("o365.header.tab_component.license.ams_license_going_to_expire_today",new String[]{String.valueOf(METrack.getCustomerID())}));
                 }else if(daysToExpire <= 15) {
                     licenseStatus.put("display", true);
                     licenseStatus.put("wLSTATUS_AMS", rb.handleGetObject("o365.header.tab_component.license.ams_license_going_expire_x_days",new String[]{String.valueOf(daysToExpire),String.valueOf(METrack.getCustomerID())}));
                 }
             }else if (licenseCode.equals("F")) {
                 licenseStatus.put("eLSTATUS", rb.getString("o365.header.tab_component.license."+"common_license_expired_moving_free_edition"));
                 licenseStatus.put("display", true);
             }

        } catch (Exception ex) {
        	out.log(Level.FINE, "", ex);
        }
        return licenseStatus;
    }
    
    /**
     * An exact match with the installed product name wins and stops the loop. Otherwise an entry
     * containing ADManager Plus sets that name even over an earlier Exchange Reporter Plus pick,
     * while Exchange Reporter Plus is taken only if nothing was picked yet. Example: a file
     * listing Exchange Reporter Plus and then ADManager Plus returns the ADManager name. No match
     * throws.
     */
    public static String getProductName(LicenseXMLParser xmlParser ) throws Exception {
        String productName = CommonUtil.getProductName();
        JSONArray productNames = xmlParser.getAllProductNames();
        String product = null;
        for (int i = 0; i < productNames.length(); i++) {
            if (productName.equals(productNames.getString(i))) {
                product = productName;
                break;
            }else if(productNames.getString(i).contains("ADManager Plus")){
        		product = "AdventNet CalvoDex ADManager Plus";
        	}else if(productNames.getString(i).contains("Exchange Reporter Plus") && product == null){
        		product = "CalvoDex Exchange Reporter Plus";
        	}
        }
        if (product!= null) {
            return product;
        }
        throw new Exception("Unsupported product license");
    }
    
    /**
     * Tries two sources in order. First, a parent license string embedded in the file is stored as
     * text. Second, a product license under the parent application's name causes the whole file to
     * be stored. If getProductLicense throws, only an info line is logged and nothing is applied.
     * All exceptions end here, so the caller never fails on this step.
     */
    public static void handleParentAppLicense(String licenseFile) {
        try {
            boolean isParentAppLicense = false;
            LicenseXMLParser xmlParser = new LicenseXMLParser(licenseFile);
            String parentAppLicense = xmlParser.getParentAppLicense();
            if (parentAppLicense != null && !parentAppLicense.isEmpty()) {
                isParentAppLicense = true;
                com.calvodex.ads.fw.license.LicenseManager.storeParentAppLicense(parentAppLicense);
            } else {
                try {
                    parentAppLicense = xmlParser.getProductLicense(CommonUtil.getParentAppName());
                    isParentAppLicense = true;
                    com.calvodex.ads.fw.license.LicenseManager.storeParentAppLicense(new File(licenseFile));
                } catch (Exception e) {
                	out.log(Level.INFO, "ParentApp License not found, ", e.getMessage());
                }
            }
            if (isParentAppLicense) {
                JSONObject status = com.calvodex.ads.fw.license.LicenseManager.applyParentAppLicense();
                out.log(Level.INFO, "ParentApp License Apply Status: ", status);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Parses the whole file with DOCTYPE declarations, external entities, external DTD loading and
     * XInclude turned off. It either returns true or rethrows, so callers rely on the exception
     * rather than a false result. A parser that does not support one of these features also throws
     * here.
     */
    public static Boolean isXmlSafe(File xmlFile) throws Exception {
		DocumentBuilderFactory dbf  = DocumentBuilderFactory.newInstance();
		Boolean isSafe = false;
		String FEATURE  = null;
		try {
			FEATURE = "http://apache.org/xml/features/disallow-doctype-decl";
			dbf.setFeature(FEATURE,true);
			FEATURE = "http://xml.org/sax/features/external-general-entities";
			dbf.setFeature(FEATURE,false);
			FEATURE = "http://xml.org/sax/features/external-parameter-entities";
			dbf.setFeature(FEATURE,false);
			FEATURE = "http://apache.org/xml/features/nonvalidating/load-external-dtd";
			dbf.setFeature(FEATURE,false);
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder  document = dbf.newDocumentBuilder();
			document.parse(xmlFile);
			isSafe = true;
			return isSafe;
		}catch(Exception e) {
			out.log(Level.SEVERE , "XML is not safe to parse. "+e.getMessage()+" File Name : "+xmlFile.getName());
			throw e;
		}
	}
}
