package com.calvodex.winhost;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.MailboxEnumerator;
import com.calvodex.rmp.office365.NativeException;
import com.calvodex.rmp.office365.flowhandler.mailbox.FolderBackupThread;
import com.calvodex.rmp.office365.flowhandler.mailbox.MailboxRestoreThread;
import com.calvodex.rmp.server.ServerManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import org.json.JSONObject;
import com.calvodex.rmp.jni.*;

/** Stands in for ExchangeManagedNative's native library: TODO. */
public final class ExchangeManagedNative {

    private ExchangeManagedNative() {
    }

    public static void initializeJNIIDs() {
        return; // TODO
    }

    public static HashMap connectToOrganization(Properties properties, String orgId, long startTime, int connectionTimeout) {
        return null; // TODO
    }

    public static HashMap syncFolders(Properties properties, String upn, long startTime, int connectionTimeout, boolean tracking, int folderCountLimit) {
        return null; // TODO
    }

    public static HashMap syncItems(Properties properties, String upn, long startTime, int connectionTimeout, HashMap trackingIds, String folderId, FolderBackupThread thread) {
        return null; // TODO
    }

    public static ArrayList parseDataStream(ArrayList data) {
        return null; // TODO
    }

    public static ArrayList checkAndUpdateFolderStatus(Properties properties, String upn, long startTime, int connectionTimeout, ArrayList foldersToCheck) {
        return null; // TODO
    }

    public static void restoreItems(Properties properties, String upn, long startTime, int connectionTimeout, ArrayList serialisedItems, HashMap folderDetails, HashMap attachmentDetails, MailboxRestoreThread thread, long availableMemory) {
        return; // TODO
    }

    public static boolean checkAndSaveAttachment(HashMap attDetails, boolean discSizeExceeded) {
        return false; // TODO
    }

    public static String getAttachmentContent(HashMap attDetails) {
        return null; // TODO
    }

    public static String getEmbeddedRtfBody(HashMap itemDetails) {
        return null; // TODO
    }

    public static JSONObject testConnection(String url, String user, String password, int authType) {
        return null; // TODO
    }

    public static boolean checkImpersonation(String url, String user, String password, int authType, boolean ignoreSSLErrors) throws NativeException {
        return false; // TODO
    }

    public static boolean getMailboxes(String url, String user, String password, int authType, MailboxEnumerator mailboxEnumerator) {
        return false; // TODO
    }

    public static boolean hasInternetConnection() {
        return false; // TODO
    }

    public static void closeExchangePowerShellRunspaces() {
        return; // TODO
    }
}
