// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): a virtual disk: its
// size, its file ("[datastore] folder/name.vmdk") and its change-tracking id (the SDK keeps the last two in the disk
// backing).
package com.vmware.vim25;

public class VirtualDisk extends VirtualDevice {

    protected Long capacityInBytes;
    protected String fileName;
    protected String changeId;

    public Long getCapacityInBytes() {
        return capacityInBytes;
    }

    public void setCapacityInBytes(Long value) {
        this.capacityInBytes = value;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String value) {
        this.fileName = value;
    }

    public String getChangeId() {
        return changeId;
    }

    public void setChangeId(String value) {
        this.changeId = value;
    }
}
