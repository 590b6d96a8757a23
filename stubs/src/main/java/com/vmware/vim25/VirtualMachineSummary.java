// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): the summary of a virtual
// machine.
package com.vmware.vim25;

public class VirtualMachineSummary {

    protected ManagedObjectReference vm;
    protected VirtualMachineConfigSummary config;
    protected VirtualMachinePowerState powerState;

    public ManagedObjectReference getVm() {
        return vm;
    }

    public void setVm(ManagedObjectReference value) {
        this.vm = value;
    }

    public VirtualMachineConfigSummary getConfig() {
        return config;
    }

    public void setConfig(VirtualMachineConfigSummary value) {
        this.config = value;
    }

    public VirtualMachinePowerState getPowerState() {
        return powerState;
    }

    public void setPowerState(VirtualMachinePowerState value) {
        this.powerState = value;
    }
}
