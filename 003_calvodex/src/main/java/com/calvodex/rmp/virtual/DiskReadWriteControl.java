/*
 * Records a status per disk of one virtual machine so that disk workers can report results and a
 * coordinator can check them; all methods lock the instance.
 */
package com.calvodex.rmp.virtual;

import com.calvodex.rmp.common.LogWriter;

import java.util.Hashtable;

public class DiskReadWriteControl {

    long vmid = 0;
    int numberOfDisks = 0;
    Hashtable<Integer, Integer> statusHash;

    public DiskReadWriteControl(long vmid, int numberOfDisks) {
        LogWriter.virtual.info("API called: DiskReadWriteControl("+vmid+","+numberOfDisks+")");
        this.vmid = vmid;
        this.numberOfDisks = numberOfDisks;
        statusHash = new Hashtable<Integer, Integer>();
    }

    /**
     * Disks 1 to numberOfDisks must each have had setStatus called first, because a missing entry
     * unboxes null. Status 0 blocks; any other value passes.
     */
    public synchronized boolean proceedCheck() {
        for (int i = 1; i <= numberOfDisks; i++) {
            if (statusHash.get(i).intValue() == 0) {
                return false;
            }
        }
        return true;
    }

    public synchronized void setStatus(int diskNumber, int status) {
        LogWriter.virtual.info("API called: DiskReadWriteControl( vmid: " + vmid + ", diskNumber : " + diskNumber + " status :"+ status + ")");
        LogWriter.virtual.info(" DiskReadWriteControl(  statusHash : " + statusHash  + ")");        
        statusHash.put(diskNumber, status);
        LogWriter.virtual.info("Inside  DiskReadWriteControl( vmid: " + vmid + ", diskNumber : " + diskNumber + " status :"+ status + ")");
    }

    /**
     * For statuses {1:1, 2:0, 3:0} this returns 2, the lowest disk with status 0; it returns -1
     * when there is none.
     */
    public synchronized int getFailedDiskNumber() {
        for (int i = 1; i <= numberOfDisks; i++) {
            if (statusHash.get(i).intValue() == 0) {
                return i;
            }
        }
        return -1;
    }
}
