/*
 * Supplies per-user throttling keys: when the key name is user_id, in any case, it returns the
 * user id of the HDTAuthObject stored in the session under HDT_AUTH_OBJECT, as a string; for every
 * other key name it returns null.
 */
package com.calvodex.o365.client.filter;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.ThrottlesRule;
import com.calvodex.o365.server.delegation.HDTAuthObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * @apiNote for setting dynamic throttles key from request
 */
public class SecurityProvider extends com.calvodex.ads.fw.security.SecurityProvider {

    @Override
    public String getDynamicThrottlesKey(HttpServletRequest request, ActionRule actionRule, ThrottlesRule throttlesRule, String userKeyName, ThrottlesRule.KeyType keyType) {
        if ("user_id".equalsIgnoreCase(userKeyName)) {
            // getSession() with no argument creates a session if none exists.
            HttpSession session = request.getSession();
            HDTAuthObject authObject = (HDTAuthObject) session.getAttribute("HDT_AUTH_OBJECT");
            Long userId = authObject.getUserId();
            return String.valueOf(userId);
        }
        return null;
    }
}
