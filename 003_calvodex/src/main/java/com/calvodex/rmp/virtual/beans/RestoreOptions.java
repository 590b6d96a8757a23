/*
 * Builds the options object sent with a restore. Each setter stores its value under a fixed key
 * looked up in the shared properties map. toString first adds every listed key that was never set,
 * with an empty string as its value, and then serializes. getOptions parses that text into a new
 * JSONObject, so callers always see the full key set.
 */
package com.calvodex.rmp.virtual.beans;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.virtual.VirtualConstants;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestoreOptions {
    /**
     * Per-instance store written by the setters; calling a setter again replaces the earlier value
     * for that key.
     */
    private JSONObject options = new JSONObject();
    /**
     * Shared by all instances and only read after class initialization. Each key maps to itself,
     * so the map serves as the list of keys that toString must fill.
     */
    private static HashMap properties = new HashMap();
    static {
        properties.put("DATASTORE","DATASTORE");
        properties.put("RESOURCE_POOL_OBJECT","RESOURCE_POOL_OBJECT");
        properties.put("POWERSTATUS","POWERSTATUS");
        properties.put("NFS_IDENTIFIER","NFS_IDENTIFIER");
        properties.put("VHD_PATH_LOCATION","VHD_PATH_LOCATION");
        properties.put("SELECTED_DISKS","SELECTED_DISKS");
        properties.put(VirtualConstants.FLR_TYPE, VirtualConstants.FLR_TYPE);
        properties.put("IS_STATE_REQUIRED","IS_STATE_REQUIRED");
        properties.put("POWERSTATUS","POWERSTATUS");
        properties.put("NEW_VM_NAME","NEW_VM_NAME");
        properties.put("MIGRATION_TYPE","MIGRATION_TYPE");
    }

    /**
     * org.json drops a key when put is given a null value. So setFlrType(null) leaves FLR_TYPE
     * unset, and toString later writes it as an empty string.
     */
    public void setFlrType(Long flrType) throws Exception {
        options.put(properties.get(VirtualConstants.FLR_TYPE).toString(), flrType);
    }

    public void setMigrationType(int migrationType) throws Exception {
        options.put(properties.get("MIGRATION_TYPE").toString(), migrationType);
    }

    public void setPowerStatus(boolean powerStatus) throws Exception {
        options.put(properties.get("POWERSTATUS").toString(),powerStatus);
    }

    public void setDatastore(String datastore) throws Exception {
        options.put(properties.get("DATASTORE").toString(),datastore);
    }

    public void setVmName(String vmName) throws Exception {
        options.put(properties.get("NEW_VM_NAME").toString(),vmName);
    }

    public void setResourcePool(JSONObject resourcePool) throws Exception {
        options.put(properties.get("RESOURCE_POOL_OBJECT").toString(),resourcePool);
    }

    public void setSelectedDisks(JSONArray selectedDisks) throws Exception {
        options.put(properties.get("SELECTED_DISKS").toString(),selectedDisks);
    }

    public void setNfsIdentifier(Long nfsIdentifier) throws Exception {
        options.put(properties.get("NFS_IDENTIFIER").toString(),nfsIdentifier);
    }

    public void setVhdPathLocation(String vhdPathLocation) throws Exception {
        options.put(properties.get("VHD_PATH_LOCATION").toString(),vhdPathLocation);
    }

    public void setIsStateRequired(Boolean isStateRequired) throws Exception {
        options.put(properties.get("IS_STATE_REQUIRED").toString(),isStateRequired);
    }

    @Override
    public String toString() {
        try {
            // Example: if only setDatastore("ds1") was called, the output holds DATASTORE "ds1"
            // and every other listed key as "". The filled values stay in options, so a later
            // setter still overwrites them.
            Iterator iterator = properties.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next().toString();
                if (!options.has(key)) {
                    options.put(key,"");
                }
            }
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
        }
        return options.toString();
    }

    /**
     * Parsing the text yields an object separate from options, so changes made by the caller do
     * not reach this instance.
     */
    public JSONObject getOptions() throws Exception {
        return new JSONObject(toString());
    }
}
