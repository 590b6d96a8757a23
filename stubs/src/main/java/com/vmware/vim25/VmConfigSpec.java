// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): a change of the vApp
// settings of a virtual machine.
package com.vmware.vim25;

public class VmConfigSpec {

    protected Boolean installBootRequired;
    protected Integer installBootStopDelay;
    protected String ipAssignment;

    public Boolean isInstallBootRequired() {
        return installBootRequired;
    }

    public void setInstallBootRequired(Boolean value) {
        this.installBootRequired = value;
    }

    public Integer getInstallBootStopDelay() {
        return installBootStopDelay;
    }

    public void setInstallBootStopDelay(Integer value) {
        this.installBootStopDelay = value;
    }

    public String getIpAssignment() {
        return ipAssignment;
    }

    public void setIpAssignment(String value) {
        this.ipAssignment = value;
    }
}
