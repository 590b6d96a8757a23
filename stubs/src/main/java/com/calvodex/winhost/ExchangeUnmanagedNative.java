package com.calvodex.winhost;

import com.calvodex.rmp.office365.MailboxEnumerator;
import com.calvodex.rmp.office365.NativeException;
import com.calvodex.rmp.office365.configuration.Organization;
import java.util.Properties;
import com.calvodex.rmp.jni.*;

/** Stands in for ExchangeUnmanagedNative's native library: TODO. */
public final class ExchangeUnmanagedNative {

    private ExchangeUnmanagedNative() {
    }

    public static void initializeJNIIDs() {
        return; // TODO
    }

    public static String getGC() {
        return null; // TODO
    }

    public static boolean getOrganizations(Properties properties, Organization org) {
        return false; // TODO
    }

    public static boolean getExchangeServers(Properties properties, Organization org, String organization) throws NativeException {
        return false; // TODO
    }

    public static void getMailEnabledUsers(Properties properties, MailboxEnumerator mailboxEnumerator) throws NativeException {
        return; // TODO
    }
}
