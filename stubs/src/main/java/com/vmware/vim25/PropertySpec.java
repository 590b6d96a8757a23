// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): which properties to
// retrieve from objects of one type: all of them, or those in pathSet.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class PropertySpec {

    protected String type;
    protected Boolean all;
    protected List<String> pathSet;

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public Boolean isAll() {
        return all;
    }

    public void setAll(Boolean value) {
        this.all = value;
    }

    /** The live list: changes to it change this object. */
    public List<String> getPathSet() {
        if (pathSet == null) {
            pathSet = new ArrayList<String>();
        }
        return this.pathSet;
    }
}
