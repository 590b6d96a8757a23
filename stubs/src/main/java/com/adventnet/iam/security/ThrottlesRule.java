// Stand-in for the application framework's security-filter throttle rule (not served by any registry): the
// request-rate rule handed to SecurityProvider.getDynamicThrottlesKey. The code only passes it along and names
// its two nested types; SecurityFilter keeps no throttles.
package com.adventnet.iam.security;

public class ThrottlesRule {

    /** What a throttle counts requests by. */
    public enum KeyType {
        IP, USER
    }

    /** Which user key identifies the caller of a user-keyed throttle ("user_id" in SecurityProvider). */
    public enum UserKeysName {
        USER_ID
    }
}
