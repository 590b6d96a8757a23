// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): one CPUID register mask
// of a host or virtual machine.
package com.vmware.vim25;

public class HostCpuIdInfo {

    protected int level;
    protected String vendor;
    protected String eax;
    protected String ebx;
    protected String ecx;
    protected String edx;

    public int getLevel() {
        return level;
    }

    public void setLevel(int value) {
        this.level = value;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String value) {
        this.vendor = value;
    }

    public String getEax() {
        return eax;
    }

    public void setEax(String value) {
        this.eax = value;
    }

    public String getEbx() {
        return ebx;
    }

    public void setEbx(String value) {
        this.ebx = value;
    }

    public String getEcx() {
        return ecx;
    }

    public void setEcx(String value) {
        this.ecx = value;
    }

    public String getEdx() {
        return edx;
    }

    public void setEdx(String value) {
        this.edx = value;
    }
}
