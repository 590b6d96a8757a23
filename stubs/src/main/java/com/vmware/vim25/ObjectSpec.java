// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): where a property
// retrieval starts: an object and, when it is a container (folder, datacenter, host, virtual machine), every object
// below it; skip leaves the object itself out. (The SDK's traversal specs are not modelled.)
package com.vmware.vim25;

public class ObjectSpec {

    protected ManagedObjectReference obj;
    protected Boolean skip;

    public ManagedObjectReference getObj() {
        return obj;
    }

    public void setObj(ManagedObjectReference value) {
        this.obj = value;
    }

    public Boolean isSkip() {
        return skip;
    }

    public void setSkip(Boolean value) {
        this.skip = value;
    }
}
