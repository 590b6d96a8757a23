package com.calvodex.ads.fw.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Checks that a request comes from the product's super administrator, by the user name and
 * password it carries (parameters userName and password), against the product's own log-in
 * domain. A product names its subclass in a product parameter to narrow who counts.
 */
public class ADSProductAuthenticator {

    private static Logger logger = Logger.getLogger("ADSLogger");

    protected static final String SERVICE_NAME = "System";

    public boolean isProductSuperAdmin(HttpServletRequest request) throws Exception {
        String loginName = request.getParameter("userName");
        String password = request.getParameter("password");
        if (loginName == null || password == null) {
            return false;
        }
        Boolean isAdmin = isProductSuperAdmin(loginName, password);
        return isAdmin != null && isAdmin;
    }

    /** By default every valid user of the product's own log-in domain. */
    public Boolean isProductSuperAdmin(String loginName, String password) throws Exception {
        return isValidProductUser(loginName, password);
    }

    /** True when the password is the current one of the login in the product's own domain. */
    public boolean isValidProductUser(String loginName, String password) throws Exception {
        DataObject passwordDO = AuthDBUtil.getAccountPasswordDO(loginName, SERVICE_NAME, CommonUtil.getApplicationDomainName());
        if (passwordDO.isEmpty() || !passwordDO.containsTable("AaaPassword")) {
            logger.log(Level.INFO, "No product account for {0}", loginName);
            return false;
        }
        Row passwordRow = passwordDO.getFirstRow("AaaPassword");
        String stored = (String) passwordRow.get("PASSWORD");
        String hashed = AuthUtil.getEncryptedPassword(password, (String) passwordRow.get("SALT"), (String) passwordRow.get("ALGORITHM"));
        return stored != null && java.security.MessageDigest.isEqual(stored.getBytes(java.nio.charset.StandardCharsets.UTF_8),
                hashed.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
