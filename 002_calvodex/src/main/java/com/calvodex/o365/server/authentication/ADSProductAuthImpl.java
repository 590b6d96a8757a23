/*
 * Decides whether a login holds a super-admin role in the product. After isValidProductUser
 * accepts the credentials, it loads the account for the System service in the application domain.
 * It returns true if any of the account's authorized roles appears in SUPER_ADMIN_ROLES.
 */
package com.calvodex.o365.server.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.authentication.ADSProductAuthenticator;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.List;
import java.util.logging.Logger;

public class ADSProductAuthImpl extends ADSProductAuthenticator
{
    /**
     * Roles that count as super admin; it holds only the product user role, so adding entries
     * widens who passes the check.
     */
    public static final String[] SUPER_ADMIN_ROLES = new String[] { AuthConstants.PRODUCT_USER };
    protected static Logger out = Logger.getLogger("O365Logger");
    protected static String service = "System";

    @Override
    public Boolean isProductSuperAdmin(String loginName, String password) throws Exception
    {
        try
        {
            if(isValidProductUser(loginName, password))
            {
                DataObject accountDO = AuthDBUtil.getAccountDO(loginName, service, CommonUtil.getApplicationDomainName());
                List<String> rolesList = AuthDBUtil.getAuthorizedRoles(accountDO);
                for(String superAdminRole : SUPER_ADMIN_ROLES)
                {
                    if(rolesList.contains(superAdminRole))
                    {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        }
        // False covers both rejected credentials and accounts holding none of the listed roles.
        return false;
    }


}
