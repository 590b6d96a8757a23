/*
 * Keeps one process-wide registry that maps a virtual machine id to a single VirtualMachine
 * object, filled either from the backup schedule or from a restore's VM list for an operation.
 * Callers get the shared instance through getCollectionManager, register ids, then look machines
 * up by id. Registering an id again keeps the existing object, and the class offers no removal, so
 * entries last as long as the singleton.
 */
package com.calvodex.rmp.virtual.flowhandler.vm;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.virtual.backup.VirtualBackupServerUtil;
import com.calvodex.rmp.virtual.restore.VirtualRestoreServerUtil;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

public class VirtualMachineManager {

    private static volatile VirtualMachineManager instance = null;

    /**
     * Double-checked lazy creation. The field is volatile, so other threads observe only a fully
     * built instance.
     */
    public static VirtualMachineManager getCollectionManager() {
        if (instance == null) {
            synchronized (VirtualMachineManager.class) {
                if (instance == null) {
                    instance = new VirtualMachineManager();
                }
            }
        }
        return instance;
    }

    /**
     * Being concurrent lets getVirtualMachine read without taking the instance lock that the
     * register methods hold.
     */
    private ConcurrentHashMap<Long, VirtualMachine> virtualMachineHash = null;

    private VirtualMachineManager() {
        LogWriter.virtual.info("API called: VirtualMachineManager.VirtualMachineManager()");
        virtualMachineHash = new ConcurrentHashMap<Long, VirtualMachine>();
    }

    /**
     * Each element's "vmid" is read as a string and parsed, so a non-numeric value throws
     * NumberFormatException out of the loop and leaves the earlier ids registered; an empty array
     * registers nothing.
     */
    public synchronized void registerAllVirtualMachines(Long operationId, boolean isBackup) throws Exception {
        LogWriter.virtual.info("API called: VirtualMachineManager.registerAllVirtualMachines(" + operationId + "," + isBackup + ")");
        JSONArray VMDetailsArray;
        if (isBackup) {
            VMDetailsArray = VirtualBackupServerUtil.getScheduledVMs(operationId);//array
            for (int i = 0; i < VMDetailsArray.length(); i++) {
                registerVirtualMachine(Long.parseLong(VMDetailsArray.getJSONObject(i).get("vmid").toString()));
            }
        } else {
            VMDetailsArray = VirtualRestoreServerUtil.getRestoredVmList(operationId).getJSONArray("vmDetails");//array
            for (int i = 0; i < VMDetailsArray.length(); i++) {
                registerVirtualMachine(Long.parseLong(VMDetailsArray.getJSONObject(i).get("vmid").toString()));
            }
        }
    }

    public synchronized void registerVirtualMachine(long vmId) throws Exception {
        LogWriter.virtual.info("API called: VirtualMachineManager.registerVirtualMachine(" + vmId + ")");
        // The check and the put run under the instance lock, so two calls with the same id still
        // leave one VirtualMachine.
        if (!virtualMachineHash.containsKey(vmId)) {
            virtualMachineHash.put(vmId, new VirtualMachine(vmId));
        }
    }

    /**
     * Returns null for an id that was never registered.
     */
    public VirtualMachine getVirtualMachine(Long VMId) {
        LogWriter.virtual.info("API called: VirtualMachineManager.getVirtualMachine(" + VMId + ")");
        return virtualMachineHash.get(VMId);
    }
}
