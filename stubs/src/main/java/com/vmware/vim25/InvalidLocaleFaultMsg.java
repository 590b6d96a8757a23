// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): the fault of a log-in
// with a locale the server does not know.
package com.vmware.vim25;

public class InvalidLocaleFaultMsg extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidLocaleFaultMsg(String message) {
        super(message);
    }

    public InvalidLocaleFaultMsg(String message, Throwable cause) {
        super(message, cause);
    }
}
