// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): one property value of a
// server object, by its path (e.g. "name", "summary", "runtime.powerState").
package com.vmware.vim25;

public class DynamicProperty {

    protected String name;
    protected Object val;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public Object getVal() {
        return val;
    }

    public void setVal(Object value) {
        this.val = value;
    }
}
