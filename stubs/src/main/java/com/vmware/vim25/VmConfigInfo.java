// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): the vApp settings of a
// virtual machine.
package com.vmware.vim25;

public class VmConfigInfo {

    protected boolean installBootRequired;
    protected int installBootStopDelay;
    protected String ipAssignment;

    public boolean isInstallBootRequired() {
        return installBootRequired;
    }

    public void setInstallBootRequired(boolean value) {
        this.installBootRequired = value;
    }

    public int getInstallBootStopDelay() {
        return installBootStopDelay;
    }

    public void setInstallBootStopDelay(int value) {
        this.installBootStopDelay = value;
    }

    public String getIpAssignment() {
        return ipAssignment;
    }

    public void setIpAssignment(String value) {
        this.ipAssignment = value;
    }
}
