/*
 * Supplies product-specific values to the framework's data provider: a browser title built from
 * the signed-in user's personalize settings, a list of built-in technician accounts, and the
 * application domain display name. The title lookup falls back to the product display name if any
 * step throws. The account list takes one of two fixed role sets, chosen by the running product
 * name.
 */
package com.calvodex.o365.client.common;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.ProductDataProvider;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSDataProvider extends ProductDataProvider
{
    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Role names for the first product; getAllDefaultAccounts turns each entry into one JSON
     * object, and uses the second set for any other product.
     */
    String[] mmpDefaultAccounts = new String[]{"admin","operator","helpdesk","hrassociate"};        
    String[] mspDefaultAccounts = new String[]{"admin","securityAdministrator", "securityAnalyst", "incidentCoordinator"};
    
    
    @Override
    public String getBrowserTitle(HttpServletRequest request) {
        try
        {
            // The user id drives both the resource bundle and the personalize-settings lookup
            // below.
            Long userId = AuthUtil.getUserCredential().getUserId();
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
            JSONObject personalizeSettings = PersonalizeHandler.getPersonalizeSettings(userId);
            // BROWSER_TITLE is used as a resource key in the user's bundle; when it is absent, the
            // product display name serves as the key instead.
            return rb.getString(personalizeSettings.optString("BROWSER_TITLE", CommonUtil.getProductDisplayName(CommonUtil.getProductId())));
        }
        catch(Exception e)
        {
            // Any failure, such as having no user credential, is logged at INFO and falls through
            // to the display name, which is returned without bundle lookup.
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return CommonUtil.getProductDisplayName(CommonUtil.getProductId());
    }

    @Override
    public JSONArray getAllDefaultAccounts() {
        
        JSONArray defaultAccounts = new JSONArray();
        // A case-insensitive match on one fixed product name picks the first set; every other name
        // gets the second.
        String[] technicians = ProductHandler.productName.equalsIgnoreCase("CalvoDex Office365 Manager Plus") ? mmpDefaultAccounts : mspDefaultAccounts;
        for(String account : technicians)
        {
            JSONObject accountDetail = new JSONObject();
            accountDetail.put("USER_NAME", account);
            accountDetail.put("SERVICE_NAME", "System");
            accountDetail.put("DOMAIN_NAME",CommonUtil.getApplicationDomainName());
            accountDetail.put("DEFAULT_PASSWORD", "admin");
            // Only the entry named exactly "admin" is flagged as default admin, and both sets
            // contain it.
            accountDetail.put("IS_DEFAULT_ADMIN", account.equals("admin"));                
            accountDetail.put("FORCE_LOGIN_CHANGE_PASSWORD_ENABLED", true);
            defaultAccounts.put(accountDetail);
        }
        
        return defaultAccounts;
    }

    @Override
    public String getProductApplicationDomainDisplayName() {
        // This is the same value written into each default account's DOMAIN_NAME.
        return CommonUtil.getApplicationDomainName();
    }
}
