package com.calvodex.ads.fw.authentication.tfa;

import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;

/**
 * Two-factor authentication state for the log-in flows that only need to know whether it applies.
 */
public class ADSTFAHandler {

    public static boolean isTFAEnabled() {
        return ADSTwoFactorHandler.isTwoFactorAuthEnabled();
    }
}
