package com.calvodex.rmp.ad.gpo.manager;

import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ModificationResult;
import com.calvodex.rmp.jni.powershellmanager.PowershellHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Restores the settings of one group policy object: the settings to put back are collected with
 * modifyPolicy, written as the GPO's restore folder under <server.home>/gpo/<domain>/{gpoId} and
 * imported on a domain controller by finalizeRestoreGpo. A deleted GPO is reanimated from the
 * deleted objects container, then its settings are imported from the same folder.
 */
public class GpoRestore {

    /** The group policy object being restored and the domain controller used for it. */
    public static class GpoProp {
        public String domainName;
        public String dcName;
        public String distinguishedName;
        public String gpoId;
        public String gpoGuid;
    }

    public GpoProp gpoProp = new GpoProp();
    /** Result of the last native call: 0 for success. */
    public int exitCode = 0;

    private final Properties domainDetails;
    /** Setting mask to its value, and the path of the setting when the caller gave one. */
    private final TreeMap<Integer, Object> settings = new TreeMap<Integer, Object>();
    private final TreeMap<Integer, String> settingPaths = new TreeMap<Integer, String>();

    public GpoRestore(Properties domainDetails) {
        this.domainDetails = domainDetails;
        gpoProp.domainName = domainDetails.getProperty("DOMAIN_NAME");
        Object dcList = domainDetails.get("DOMAIN_CONTROLLER_LIST");
        if (dcList instanceof ArrayList && !((ArrayList) dcList).isEmpty()) {
            gpoProp.dcName = ((ArrayList) dcList).get(0).toString();
        } else {
            gpoProp.dcName = gpoProp.domainName;
        }
    }

    /** Starts the restore of the GPO with this DN and objectGUID; earlier pending settings are dropped. */
    public void initRestoreGpo(String distinguishedName, UUID gpoGuid, boolean isDeleted) {
        gpoProp.distinguishedName = distinguishedName;
        gpoProp.gpoId = GpoUtil.getGpoId(distinguishedName);
        gpoProp.gpoGuid = gpoGuid.toString();
        settings.clear();
        settingPaths.clear();
        exitCode = 0;
        LogWriter.gpo.info("GpoRestore.initRestoreGpo " + gpoProp.gpoId + " deleted:" + isDeleted);
    }

    /** Queues one setting (by its change mask) to be put back to value. */
    public void modifyPolicy(Object value, Integer attrMask, String settingPath) {
        settings.put(attrMask, value);
        if (settingPath != null && !settingPath.isEmpty()) {
            settingPaths.put(attrMask, settingPath);
        }
    }

    /**
     * Writes the queued settings to the GPO's restore folder and imports them on the domain
     * controller; discard drops them instead. exitCode holds the native result.
     */
    public void finalizeRestoreGpo(boolean discard) {
        try {
            if (discard || settings.isEmpty()) {
                settings.clear();
                settingPaths.clear();
                return;
            }
            File folder = getRestoreFolder(gpoProp.gpoId);
            JSONObject settingsData = new JSONObject();
            for (Map.Entry<Integer, Object> entry : settings.entrySet()) {
                JSONObject setting = new JSONObject().put("value", entry.getValue() == null ? JSONObject.NULL : entry.getValue());
                if (settingPaths.containsKey(entry.getKey())) {
                    setting.put("path", settingPaths.get(entry.getKey()));
                }
                settingsData.put(entry.getKey().toString(), setting);
            }
            JSONObject restoreData = new JSONObject().put("gpoId", gpoProp.gpoId).put("gpoGuid", gpoProp.gpoGuid)
                .put("distinguishedName", gpoProp.distinguishedName).put("settings", settingsData);
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(folder, "settings.json")), StandardCharsets.UTF_8)) {
                writer.write(restoreData.toString());
            }
            exitCode = PowershellHandler.groupPolicyRestore(gpoProp.domainName, gpoProp.dcName, domainDetails.getProperty("USER_NAME"),
                domainDetails.getProperty("PASSWORD"), gpoProp.gpoId, folder.getAbsolutePath());
            LogWriter.gpo.info("GpoRestore.finalizeRestoreGpo " + gpoProp.gpoId + " settings:" + settings.size() + " exitCode:" + exitCode);
            settings.clear();
            settingPaths.clear();
        } catch (Throwable e) {
            exitCode = -1;
            LogWriter.gpo.severe("GpoRestore.finalizeRestoreGpo " + gpoProp.gpoId + " : " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Reanimates the deleted groupPolicyContainer of this GPO id and imports its settings from the
     * GPO's restore folder.
     */
    public ModificationResult restoreDeletedGpo(String gpoId, String deletedDn) {
        try {
            gpoProp.gpoId = gpoId.replace("{", "").replace("}", "").toLowerCase();
            gpoProp.distinguishedName = GpoUtil.getGpoDn(gpoProp.gpoId, gpoProp.domainName);
            long errorCode = ADSNativeHandler.restoreDeletedObject(domainDetails, deletedDn, gpoProp.distinguishedName);
            if (errorCode != 0) {
                exitCode = (int) errorCode;
                LogWriter.gpo.severe("GpoRestore.restoreDeletedGpo " + gpoId + " reanimate errorCode:" + errorCode);
                return ModificationResult.Failed;
            }
            exitCode = PowershellHandler.groupPolicyRestore(gpoProp.domainName, gpoProp.dcName, domainDetails.getProperty("USER_NAME"),
                domainDetails.getProperty("PASSWORD"), gpoProp.gpoId, getRestoreFolder(gpoProp.gpoId).getAbsolutePath());
            return exitCode == 0 ? ModificationResult.Modified : ModificationResult.Failed;
        } catch (Throwable e) {
            exitCode = -1;
            LogWriter.gpo.severe("GpoRestore.restoreDeletedGpo " + gpoId + " : " + LogWriter.getStackTrace(e));
            return ModificationResult.Failed;
        }
    }

    /** The restore folder of a GPO: <server.home>/gpo/<domain>/{gpoId}, made when missing; the AD backup copies its settings there. */
    public File getRestoreFolder(String gpoId) {
        String home = System.getProperty("server.home", System.getProperty("server.dir", "."));
        File folder = new File(home + File.separator + "gpo" + File.separator + gpoProp.domainName + File.separator + "{" + gpoId + "}");
        folder.mkdirs();
        return folder;
    }
}
