// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): the fault a failed task
// ended with.
package com.vmware.vim25;

public class LocalizedMethodFault {

    protected String localizedMessage;

    public String getLocalizedMessage() {
        return localizedMessage;
    }

    public void setLocalizedMessage(String value) {
        this.localizedMessage = value;
    }
}
