package com.calvodex.ads.fw.db.backup;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.VersionHandler;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;

import org.json.JSONObject;

/**
 * Version hook used to stamp backups and check restore compatibility by build number and database
 * name.
 */
public class VersionHandlerImpl implements VersionHandler {

    /**
     * This returns the current product details (build number, backup time,
     * product name and DB name) as a JSON string.
     *
     * @return the current version details. <br>
     *
     */
    public String getCurrentVersion(){
        // Returns null if building the JSON fails. isCompatible then fails to parse it, and
        // because the values it compares stay at their starting values, it ends up refusing the
        // restore.
        String versionProperties = null;
        JSONObject productDetails = new JSONObject();
        try {
        productDetails.put("versionNo", CommonUtil.getBuildNumber());
        productDetails.put("backupTime", System.currentTimeMillis());
        productDetails.put("productName", CommonUtil.getProductName());
        productDetails.put("dbName", PersistenceInitializer.getConfigurationValue("DBName"));
        versionProperties = productDetails.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return versionProperties;
    }

    /**
     * This method is used to check whether the input build number and database
     * are compatible with the current ones <br>
     *
     * @param buildNumberZip string input for which compatibility is checked.
     * @return <code>true</code> if the current build number is compatible
     * with the input else <code>false</code><br>
     *
     */
    public boolean isCompatible(String buildNumberZip){
        // Build number and database name must both match, compared without case. The build number
        // is checked first, so only one mismatch message is printed.
        String buildNumberConf = this.getCurrentVersion();
        String dbNameConf = "";
        String dbNameZip = "";
        boolean isCompatible = true;
        try {
        JSONObject buildNoConfFile = new JSONObject(buildNumberConf);
        buildNumberConf = buildNoConfFile.getString("versionNo");
        dbNameConf = buildNoConfFile.getString("dbName");

        JSONObject BuildNoZip = new JSONObject(buildNumberZip);
        buildNumberZip = BuildNoZip.getString("versionNo");
        dbNameZip = BuildNoZip.getString("dbName");
        } catch (Exception e) {
            e.printStackTrace();
            isCompatible = false;
        }
        if (buildNumberConf != null && !buildNumberConf.equalsIgnoreCase(buildNumberZip)) {
            ConsoleOut.println("\n Cannot restore backup.\n Expected build number: " + buildNumberConf+"\tBuild Number found in backup: " + buildNumberZip);
            isCompatible = false;
        }
        else if (dbNameConf != null && !dbNameConf.equalsIgnoreCase(dbNameZip)) {
            ConsoleOut.println("\n Cannot restore backup.\n Expected Database: " + dbNameConf+"\tDatabase found in backup: " + dbNameZip);
            isCompatible = false;
        }
        // Deletes the restore_started marker under server.home/bin when the restore is refused.
        // Failures there are printed and ignored.
        if (!isCompatible) {
            try {
                String restoreFilePathName = System.getProperty("server.home")+File.separator+"bin"+File.separator+"restore_started";
                File restoreFile = new File(restoreFilePathName);
                restoreFile.delete();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return isCompatible;
    }

    public long getCurrentBuildNumber()
    {
        // Throws NumberFormatException if the build number is not a plain integer.
        return Long.parseLong(CommonUtil.getBuildNumber());
    }


}
