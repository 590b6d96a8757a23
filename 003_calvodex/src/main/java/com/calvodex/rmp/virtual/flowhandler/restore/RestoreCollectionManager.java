/*
 * Keeps one process-wide registry of Restore objects keyed by restore ID, created lazily on first
 * access. Registering a restore ID also asks VirtualMachineManager to register that restore's
 * virtual machines, and the Hyper-V path registers the host first. registerRestore and
 * registerHVRestore use putIfAbsent, so that work happens once per ID, while registerAll
 * overwrites existing entries. RestoreTask registers a restore and then fetches the same object
 * through getRestoreObject.
 */
package com.calvodex.rmp.virtual.flowhandler.restore;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.virtual.flowhandler.vm.HVHostManager;
import com.calvodex.rmp.virtual.flowhandler.vm.VirtualMachineManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages the Restore operations, keyed by restore ID.
 *
 */
public class RestoreCollectionManager {

    private static volatile RestoreCollectionManager instance = null;
    /**
     * Shared by every caller of the singleton. Being a ConcurrentHashMap, it rejects null keys and
     * null values with a NullPointerException.
     */
    private ConcurrentHashMap<Long, Restore> restoreHash = null;

    public static RestoreCollectionManager getCollectionManager() {
        // Double-checked locking; instance is volatile, so a thread sees the reference only
        // after construction has finished.
        if (instance == null) {
            synchronized (RestoreCollectionManager.class) {
                if (instance == null) {
                    instance = new RestoreCollectionManager();
                }
            }
        }
        return instance;
    }

    private RestoreCollectionManager() {
		LogWriter.virtual.info("API called: RestoreCollectionManager.RestoreCollectionManager()");
        restoreHash = new ConcurrentHashMap();
    }

    /**
     * Register the restores to process
     * @param hash
     * @throws Exception
     */
    public void registerAll(HashMap hash) throws Exception {
		LogWriter.virtual.info("API called: RestoreCollectionManager.registerAll()");
        Iterator keySetIterator = hash.keySet().iterator();
        while (keySetIterator.hasNext()) {
            // Raw casts: a key that is not a Long or a value that is not a Restore throws
            // ClassCastException. Entries already handled before the failure stay registered.
            Long restoreID = (Long) keySetIterator.next();
            Restore restore = (Restore) hash.get(restoreID);
            // Plain put replaces any Restore already held for this ID, and its VMs are registered
            // again; registerRestore would only log in that case.
            restoreHash.put(restoreID, restore);
            VirtualMachineManager.getCollectionManager().registerAllVirtualMachines(restoreID, false);
        }
    }

    /**
     * Register a Restore
     * @param restoreId
     * @throws Exception
     */
    public void registerRestore(long restoreId) throws Exception {
		LogWriter.virtual.info("API called: RestoreCollectionManager.registerRestore("+restoreId+")");
        // putIfAbsent is atomic, so only one caller with the same ID registers the VMs.
        if (restoreHash.putIfAbsent(restoreId, new Restore(restoreId)) == null) {
            VirtualMachineManager.getCollectionManager().registerAllVirtualMachines(restoreId, false);
            LogWriter.virtual.info("Restore with RestoreId:" + restoreId + " is registered successfully!");
        } else {
            LogWriter.virtual.info("This restore operation with restoreId:" + restoreId + " is already in progress!");
        }
    }

    public void registerHVRestore(long restoreId, String hostServer) throws Exception {
		LogWriter.virtual.info("API called: RestoreCollectionManager.registerHVRestore("+restoreId+")");
        if (restoreHash.putIfAbsent(restoreId, new Restore(restoreId)) == null) {
            // The host is registered before the VMs, and only on first registration of the ID; for
            // an ID already present, hostServer is not used.
            HVHostManager.getCollectionManager().registerHVHost(hostServer);
            VirtualMachineManager.getCollectionManager().registerAllVirtualMachines(restoreId, false);
            LogWriter.virtual.info("registerHVRestore with RestoreId:" + restoreId + " is registered successfully!");
        } else {
            LogWriter.virtual.info("registerHVRestore restore operation with restoreId:" + restoreId + " is already in progress!");
        }
    }

    public Restore getRestoreObject(Long restoreID) {
		LogWriter.virtual.info("API called: RestoreCollectionManager.getRestoreObject("+restoreID+")");
        // Returns null for an ID that was never registered; a null restoreID throws
        // NullPointerException from the map.
        return this.restoreHash.get(restoreID);

    }

}
