/*
 * Keeps one shared manager that starts the native RMP driver, attaches drive letters to it, and
 * stops it once no module needs it. startAttachDriver starts or restarts the driver and attaches
 * the volume. Only when that succeeds does it record the module and drive letter in driverHash.
 * stopDriver removes a module's entry and stops the driver only when the map is empty and the
 * local instant recovery count allows it. Both methods lock the same instance, and
 * startAttachDriver calls stopDriver under that lock, which Java's reentrant monitors permit.
 */
package com.calvodex.rmp.driver;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.jni.RMPMountManager;
import com.calvodex.rmp.virtual.flowhandler.instantrecovery.InstantRecoveryUtil;

import java.util.concurrent.ConcurrentHashMap;

//For Mount Manager
public class RMPDriverManager {
	public static RMPDriverManager instance = null;
	/**
	 * Maps each module name whose attach succeeded to its drive letter; stopDriver only considers
	 * stopping the driver once this is empty.
	 */
	private ConcurrentHashMap<String, String> driverHash = null;
	private Boolean driverStatus = null;

	/**
	 * The check and the creation run under a lock on the class, so concurrent first calls share
	 * one instance.
	 */
	public static RMPDriverManager getDriverManager() {
		synchronized (RMPDriverManager.class) {
			if (instance == null) {
				instance = new RMPDriverManager();
			}
		}
		return instance;
	}
	private RMPDriverManager(){

			driverHash = new ConcurrentHashMap<String, String>();
	}

	public synchronized boolean startAttachDriver(String moduleName, String driveLetter) {

		// Every call first asks the native layer to start; a result of 0 or 4 (4 is the status
		// later logged as already started) counts as running.
		int initialDriverStatus = RMPMountManager.startRMPDriver();
		if (initialDriverStatus == 4 || initialDriverStatus == 0) {   //need to refactor this and remove hard-coded value and use proper constant
			driverStatus = true;
		} else {
			driverStatus = false;
		}

		// Both branches run the same steps; a module already present only adds one log line, and a
		// successful re-call overwrites its drive letter.
		if (driverHash.containsKey(moduleName) == false) {
			if (driverStatus == null || driverStatus == false) {
				int startStatus = RMPMountManager.startRMPDriver();
				// On 4 the driver is stopped and started again, and driverStatus holds only if the
				// second start returns 0: 4 then 0 gives true, 4 then 4 gives false.
				if (startStatus == 4) {
					LogWriter.general.info("RMPDriver already in start state hence restarting");

					boolean stopStatus = stopDriver(moduleName);
					LogWriter.general.info("stopStatus : " + stopStatus);

					startStatus = RMPMountManager.startRMPDriver();
					LogWriter.general.info("startStatus : " + startStatus);
				}
				driverStatus = (startStatus == 0) ? true : false;
			}

			if (driverStatus == true) {

				LogWriter.general.info("calling start driver for - " + moduleName);
				int attachStatus = RMPMountManager.attachVolume(driveLetter);
				LogWriter.general.info("RMPDriver attachStatus: " + attachStatus);
				// A failed attach calls stopDriver, which finds no entry for a new module but can
				// still stop the driver when no other module is registered.
				if (attachStatus != 0) {
					LogWriter.general.info("RMPDriver unable to attach driver hence stopping driver");

					boolean stopStatus = stopDriver(moduleName);
					LogWriter.general.info("stopStatus : " + stopStatus);

					driverStatus = false;
				}
			}

		} else {
			if (driverStatus == null || driverStatus == false) {
				int startStatus = RMPMountManager.startRMPDriver();
				if (startStatus == 4) {
					LogWriter.general.info("RMPDriver already in start state hence restarting");

					boolean stopStatus = stopDriver(moduleName);
					LogWriter.general.info("stopStatus : " + stopStatus);

					startStatus = RMPMountManager.startRMPDriver();
					LogWriter.general.info("startStatus : " + startStatus);
				}
				driverStatus = (startStatus == 0) ? true : false;
			}

			if (driverStatus == true) {
				LogWriter.general.info("calling start driver for - " + moduleName);
				int attachStatus = RMPMountManager.attachVolume(driveLetter);
				LogWriter.general.info("RMPDriver attachStatus: " + attachStatus);
				if (attachStatus != 0) {
					LogWriter.general.info("RMPDriver unable to attach driver hence stopping driver");

					boolean stopStatus = stopDriver(moduleName);
					LogWriter.general.info("stopStatus : " + stopStatus);

					driverStatus = false;
				}
			}

			LogWriter.general.info("driver already started for - " + moduleName);
		}

		if (driverStatus == true) {
			driverHash.put(moduleName, driveLetter);
		}

		return driverStatus;
	}

	public synchronized boolean stopDriver(String moduleName) {
		if(driverHash.containsKey(moduleName)) {
			driverHash.remove(moduleName);
			LogWriter.general.info("driver running for other modules, but removed for - " + moduleName);
		}

		// With other modules left the driver keeps running. With none, it stops when no local
		// instant recovery is counted, or when the caller is module IR (any case) and exactly one
		// is counted.
		if(driverHash.size()==0) {
			int localInstantRecoveryCount = InstantRecoveryUtil.getLocalInstantRecoveryCount();
			if(localInstantRecoveryCount == 0 || (moduleName.equalsIgnoreCase("IR") && localInstantRecoveryCount == 1 )) {
				// stopRMPDriver returning 0 marks the driver stopped; any other result leaves
				// driverStatus true.
				driverStatus = RMPMountManager.stopRMPDriver() == 0 ? false : true;
				LogWriter.general.info("driver stopped since no module is in use");
			}
		}

		// Returns true whether or not the driver was stopped.
		return true;
	}
}
