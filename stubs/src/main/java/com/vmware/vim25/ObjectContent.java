// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): the properties retrieved
// for one server object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ObjectContent {

    protected ManagedObjectReference obj;
    protected List<DynamicProperty> propSet;

    public ManagedObjectReference getObj() {
        return obj;
    }

    public void setObj(ManagedObjectReference value) {
        this.obj = value;
    }

    /** The live list: changes to it change this object. */
    public List<DynamicProperty> getPropSet() {
        if (propSet == null) {
            propSet = new ArrayList<DynamicProperty>();
        }
        return this.propSet;
    }
}
