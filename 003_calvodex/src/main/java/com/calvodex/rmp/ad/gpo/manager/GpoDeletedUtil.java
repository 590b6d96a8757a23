package com.calvodex.rmp.ad.gpo.manager;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.jni.powershellmanager.PowershellHandler;

import java.util.Properties;

/**
 * Deletes one group policy object (its container and SYSVOL folder) on a domain controller, as
 * the rollback of a GPO that a recovery brought back.
 */
public class GpoDeletedUtil {

    private final Properties domainDetails;
    private final String distinguishedName;

    public GpoDeletedUtil(Properties domainDetails, String distinguishedName) {
        this.domainDetails = domainDetails;
        this.distinguishedName = distinguishedName;
    }

    /** True when the native delete succeeded; its exit code is also kept on gpoRestore. */
    public boolean deleteGroupPolicy(GpoRestore gpoRestore) {
        try {
            GpoRestore restore = gpoRestore != null ? gpoRestore : new GpoRestore(domainDetails);
            String gpoId = GpoUtil.getGpoId(distinguishedName);
            int exitCode = PowershellHandler.groupPolicyDelete(restore.gpoProp.domainName, restore.gpoProp.dcName,
                domainDetails.getProperty("USER_NAME"), domainDetails.getProperty("PASSWORD"), gpoId,
                restore.getRestoreFolder(gpoId).getAbsolutePath());
            restore.exitCode = exitCode;
            LogWriter.gpo.info("GpoDeletedUtil.deleteGroupPolicy " + distinguishedName + " exitCode:" + exitCode);
            return exitCode == 0;
        } catch (Throwable e) {
            LogWriter.gpo.severe("GpoDeletedUtil.deleteGroupPolicy " + distinguishedName + " : " + LogWriter.getStackTrace(e));
            return false;
        }
    }
}
