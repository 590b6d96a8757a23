// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): how an array element of
// a spec is changed.
package com.vmware.vim25;

public enum ArrayUpdateOperation {

    ADD("add"),
    REMOVE("remove"),
    EDIT("edit");

    private final String value;

    ArrayUpdateOperation(String value) {
        this.value = value;
    }

    /** The wire name, e.g. "add". */
    public String value() {
        return value;
    }

    public static ArrayUpdateOperation fromValue(String v) {
        for (ArrayUpdateOperation c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
