// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): how a device of a
// virtual machine is changed.
package com.vmware.vim25;

public enum VirtualDeviceConfigSpecOperation {

    ADD("add"),
    REMOVE("remove"),
    EDIT("edit");

    private final String value;

    VirtualDeviceConfigSpecOperation(String value) {
        this.value = value;
    }

    /** The wire name, e.g. "add". */
    public String value() {
        return value;
    }

    public static VirtualDeviceConfigSpecOperation fromValue(String v) {
        for (VirtualDeviceConfigSpecOperation c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
