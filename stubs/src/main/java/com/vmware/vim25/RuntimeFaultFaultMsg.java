// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): the fault of a call the
// server cannot carry out (unknown object, no session, bad argument).
package com.vmware.vim25;

public class RuntimeFaultFaultMsg extends Exception {

    private static final long serialVersionUID = 1L;

    public RuntimeFaultFaultMsg(String message) {
        super(message);
    }

    public RuntimeFaultFaultMsg(String message, Throwable cause) {
        super(message, cause);
    }
}
