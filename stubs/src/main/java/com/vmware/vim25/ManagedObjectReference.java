// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): the reference of a
// server object: its type (e.g. "VirtualMachine") and its id (value).
package com.vmware.vim25;

import java.util.Objects;

public class ManagedObjectReference {

    protected String value;
    protected String type;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ManagedObjectReference)) {
            return false;
        }
        ManagedObjectReference other = (ManagedObjectReference) o;
        return Objects.equals(type, other.type) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, value);
    }

    @Override
    public String toString() {
        return type + ":" + value;
    }
}
