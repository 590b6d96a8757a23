/*
 * Holds per-VM state for a flow. The constructor loads the instance UUID and a star-support flag
 * from the RMPVMDetails table by VM id, and sets status to -1. Status is read and written under
 * this object's monitor. The public ReentrantLock lets callers serialize work on one VM: lockCheck
 * blocks until the lock is held, and lockRelease frees it. lockRelease must run on the thread that
 * called lockCheck, because ReentrantLock.unlock throws IllegalMonitorStateException for a thread
 * that does not hold the lock.
 */
package com.calvodex.rmp.virtual.flowhandler.vm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

import java.util.concurrent.locks.ReentrantLock;

public class VirtualMachine {

    private Long vmId = null;
    private Long status = null;
    private String uuid = null;
    private String biosuuid = null;
    private Boolean starSupported = false;

    public String getBiosuuid() {
        LogWriter.virtual.info("API called: VirtualMachine.getBiosuuid()");
        return biosuuid;
    }

    public String getUuid() {
        LogWriter.virtual.info("API called: VirtualMachine.getUuid(): vmid [" + vmId + "] :uuid [" + uuid + "]");
        return uuid;
    }

    public final ReentrantLock lock = new ReentrantLock();

    public VirtualMachine(Long vmId) throws Exception {
        LogWriter.virtual.info("API called: VirtualMachine.VirtualMachine(" + vmId + ")");
        this.vmId = vmId;
        status = -1l;
        Criteria cri = new Criteria(Column.getColumn("RMPVMDetails", "VM_ID"), vmId, 0);
        DataObject dob = CommonUtil.getPersistenceLite().get("RMPVMDetails", cri);
        // If no row matches the VM id, uuid stays null and starSupported stays false.
        if (!dob.isEmpty()) {
            uuid = dob.getFirstRow("RMPVMDetails").get("INSTANCE_UUID").toString();
            // Boolean.parseBoolean gives true only for the text "true" in any letter case; any
            // other stored text gives false.
            starSupported = Boolean.parseBoolean(dob.getFirstRow("RMPVMDetails").get("IS_STAR_SUPPORTED").toString());
        }
    }

    public Boolean isStarSupported() {
        return starSupported;
    }

    public Long getVmId() {
        LogWriter.virtual.info("API called: VirtualMachine.getVmId() : vmid [" + vmId + "]");
        return this.vmId;
    }

    public synchronized Long getStatus() {
        LogWriter.virtual.info("API called: VirtualMachine.getStatus()");
        return this.status;
    }

    public synchronized void setStatus(Long status) {
        LogWriter.virtual.info("API called: VirtualMachine.setStatus()");
        this.status = status;
    }

    /**
     * Sleeps one second before sampling while holding this object's monitor, so getStatus and
     * setStatus on the same VM wait during that second. The result says whether any thread holds
     * the lock, not whether the caller does.
     */
    public synchronized boolean isLocked() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            LogWriter.virtual.info("Interrupted Exception inside isLocked()");
        }
        return (lock.isLocked());
    }

    public boolean lockCheck() {
        LogWriter.virtual.info("API called: VirtualMachine.lockCheck()");
        boolean locked = true;
        LogWriter.virtual.severe("Inside LockCheck " + Thread.currentThread().getId());
        // Waits with no timeout. The lock is reentrant, so a thread that calls this twice must
        // call lockRelease twice. The returned value is always true.
        lock.lock();
        LogWriter.virtual.severe("Outside LockCheck " + Thread.currentThread().getId());
        return locked;
    }

    public void lockRelease() {
        LogWriter.virtual.info("API called: VirtualMachine.lockRelease()");
        lock.unlock();
    }
}
