package com.calvodex.ads.fw.security;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.ThrottlesRule;

import javax.servlet.http.HttpServletRequest;

/**
 * Hook of the security filter for request-rate limits: a product subclass tells which key a
 * user-keyed throttle counts requests under.
 */
public class SecurityProvider {

    /** The key the throttle counts this request under; null when the product keeps none. */
    public String getDynamicThrottlesKey(HttpServletRequest request, ActionRule actionRule, ThrottlesRule throttlesRule, String userKeyName, ThrottlesRule.KeyType keyType) {
        return null;
    }
}
