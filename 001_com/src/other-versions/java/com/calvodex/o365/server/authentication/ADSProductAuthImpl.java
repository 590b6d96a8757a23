/*
 * Decides whether a login and password belong to a product super admin. Once the inherited
 * isValidProductUser check passes, it loads the account under the System service in the
 * application domain and matches its authorised roles against SUPER_ADMIN_ROLES.
 */
package com.calvodex.o365.server.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.authentication.ADSProductAuthenticator;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.List;
import java.util.logging.Logger;

public class ADSProductAuthImpl extends ADSProductAuthenticator{

    public static final String[] SUPER_ADMIN_ROLES = new String[] {"PRODUCT_USER"};
    protected static Logger out = Logger.getLogger("ADSLogger");
    protected static String service = "System";

    /**
     * Returns true on the first matching role, and false when the user is invalid or holds no
     * listed role. Exceptions propagate unchanged.
     */
    public Boolean isProductSuperAdmin(String loginName, String password) throws Exception {
        try {
            if (isValidProductUser(loginName, password)) {
                DataObject accountDO = AuthDBUtil.getAccountDO(loginName, service, CommonUtil.getApplicationDomainName());
                List<String> rolesList = AuthDBUtil.getAuthorizedRoles(accountDO);
                for (String superAdminRole : SUPER_ADMIN_ROLES) {
                    if (rolesList.contains(superAdminRole)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        }
        return false;
    }
}
