// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): the hardware of a
// virtual machine.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class VirtualHardware {

    protected int numCPU;
    protected Integer numCoresPerSocket;
    protected int memoryMB;
    protected Boolean virtualSMCPresent;
    protected Boolean virtualICH7MPresent;
    protected List<VirtualDevice> device;

    public int getNumCPU() {
        return numCPU;
    }

    public void setNumCPU(int value) {
        this.numCPU = value;
    }

    public Integer getNumCoresPerSocket() {
        return numCoresPerSocket;
    }

    public void setNumCoresPerSocket(Integer value) {
        this.numCoresPerSocket = value;
    }

    public int getMemoryMB() {
        return memoryMB;
    }

    public void setMemoryMB(int value) {
        this.memoryMB = value;
    }

    public Boolean isVirtualSMCPresent() {
        return virtualSMCPresent;
    }

    public void setVirtualSMCPresent(Boolean value) {
        this.virtualSMCPresent = value;
    }

    public Boolean isVirtualICH7MPresent() {
        return virtualICH7MPresent;
    }

    public void setVirtualICH7MPresent(Boolean value) {
        this.virtualICH7MPresent = value;
    }

    /** The live list: changes to it change this object. */
    public List<VirtualDevice> getDevice() {
        if (device == null) {
            device = new ArrayList<VirtualDevice>();
        }
        return this.device;
    }
}
