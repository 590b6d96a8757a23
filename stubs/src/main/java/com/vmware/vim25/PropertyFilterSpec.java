// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): a property retrieval:
// which objects and which properties.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class PropertyFilterSpec {

    protected List<PropertySpec> propSet;
    protected List<ObjectSpec> objectSet;

    /** The live list: changes to it change this object. */
    public List<PropertySpec> getPropSet() {
        if (propSet == null) {
            propSet = new ArrayList<PropertySpec>();
        }
        return this.propSet;
    }

    /** The live list: changes to it change this object. */
    public List<ObjectSpec> getObjectSet() {
        if (objectSet == null) {
            objectSet = new ArrayList<ObjectSpec>();
        }
        return this.objectSet;
    }
}
