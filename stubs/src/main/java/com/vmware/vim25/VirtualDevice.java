// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): a device of a virtual
// machine, known by its key.
package com.vmware.vim25;

public class VirtualDevice {

    protected int key;
    protected Integer controllerKey;
    protected Integer unitNumber;

    public int getKey() {
        return key;
    }

    public void setKey(int value) {
        this.key = value;
    }

    public Integer getControllerKey() {
        return controllerKey;
    }

    public void setControllerKey(Integer value) {
        this.controllerKey = value;
    }

    public Integer getUnitNumber() {
        return unitNumber;
    }

    public void setUnitNumber(Integer value) {
        this.unitNumber = value;
    }
}
