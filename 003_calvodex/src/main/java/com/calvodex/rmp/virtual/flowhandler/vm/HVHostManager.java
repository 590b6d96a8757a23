/*
 * Keeps one process-wide registry of HVHost objects keyed by host name. The registry is created
 * lazily with double-checked locking. getHVHost looks a name up, and on a miss it re-registers
 * every host name from VirtualMachineUtil.getallHVHosts before reading the map again. A caller
 * gets null only when the name is still unknown or that refresh throws. Registration never
 * replaces an entry that already exists.
 */
package com.calvodex.rmp.virtual.flowhandler.vm;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.virtual.VirtualMachineUtil;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class HVHostManager {

	/**
	 * volatile is what makes the double-checked locking below correct: a thread seeing a non-null
	 * instance also sees its map constructed.
	 */
	private static volatile HVHostManager instance = null;

	private ConcurrentHashMap<String, HVHost> hvHostHash = null;

	public static HVHostManager getCollectionManager() {

		if (instance == null) {
			synchronized (HVHostManager.class) {
				if (instance == null) {
					instance = new HVHostManager();
				}
			}
		}

		return instance;
	}

	private HVHostManager() {
		this.hvHostHash = new ConcurrentHashMap<String, HVHost>();
	}

	public void registerAllHVHosts() throws Exception {

		ArrayList<String> alldHVHosts = VirtualMachineUtil.getallHVHosts();

		for (int i = 0; i < alldHVHosts.size(); i++) {
			registerHVHost(alldHVHosts.get(i).toString());
		}

        }

	public void registerHVHost(String hvHostName) {
		// Two threads can both create an HVHost, but putIfAbsent keeps only the first one stored.
		if(!this.hvHostHash.containsKey(hvHostName)) {
			this.hvHostHash.putIfAbsent(hvHostName, new HVHost(hvHostName));
		}
        }

	public HVHost getHVHost(String hvHostName) {

                try
                {
                        // A single missing name triggers a refresh of every host, not just this
                        // one.
                        if(this.hvHostHash.get(hvHostName) == null) {
                                registerAllHVHosts();
                        }

                }
                catch (Exception ex)
                {
                        // A failed refresh is only logged, and the lookup below still runs on
                        // whatever is already registered.
                        LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
                }

		return this.hvHostHash.get(hvHostName);
	}
}
