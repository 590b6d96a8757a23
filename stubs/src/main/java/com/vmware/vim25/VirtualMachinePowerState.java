// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): the power state of a
// virtual machine.
package com.vmware.vim25;

public enum VirtualMachinePowerState {

    POWERED_OFF("poweredOff"),
    POWERED_ON("poweredOn"),
    SUSPENDED("suspended");

    private final String value;

    VirtualMachinePowerState(String value) {
        this.value = value;
    }

    /** The wire name, e.g. "poweredOff". */
    public String value() {
        return value;
    }

    public static VirtualMachinePowerState fromValue(String v) {
        for (VirtualMachinePowerState c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
