// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): a change of one CPUID
// mask of a virtual machine.
package com.vmware.vim25;

public class VirtualMachineCpuIdInfoSpec {

    protected ArrayUpdateOperation operation;
    protected HostCpuIdInfo info;

    public ArrayUpdateOperation getOperation() {
        return operation;
    }

    public void setOperation(ArrayUpdateOperation value) {
        this.operation = value;
    }

    public HostCpuIdInfo getInfo() {
        return info;
    }

    public void setInfo(HostCpuIdInfo value) {
        this.info = value;
    }
}
