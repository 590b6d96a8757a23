/*
 * Holds one host name and the lock that backup and restore threads take before working on that
 * host. lockCheck blocks until the lock is free and lockRelease frees it.
 */
package com.calvodex.rmp.virtual.flowhandler.vm;

import com.calvodex.rmp.common.LogWriter;

import java.util.concurrent.locks.ReentrantLock;

public class HVHost {
	private String hvHostName = null;

	/**
	 * The lock is reentrant, so a thread can take it more than once, but it must release it the
	 * same number of times.
	 */
	public final ReentrantLock lock = new ReentrantLock();

	public HVHost(String name) {
			this.hvHostName = name;
	}

	public String gethvHostName() {
		return this.hvHostName;
	}

	public boolean lockCheck() {
                LogWriter.general.severe("Inside HVHost LockCheck");
		// lock() waits with no timeout, so the method returns true only once the lock is held.
		this.lock.lock();
                LogWriter.general.severe("Outside HVHost LockCheck");
		return true;
	}

	public void lockRelease() {
		lock.unlock();
	}
}
