// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): a change of one device
// of a virtual machine.
package com.vmware.vim25;

public class VirtualDeviceConfigSpec {

    protected VirtualDeviceConfigSpecOperation operation;
    protected VirtualDevice device;

    public VirtualDeviceConfigSpecOperation getOperation() {
        return operation;
    }

    public void setOperation(VirtualDeviceConfigSpecOperation value) {
        this.operation = value;
    }

    public VirtualDevice getDevice() {
        return device;
    }

    public void setDevice(VirtualDevice value) {
        this.device = value;
    }
}
