// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): the fault of a log-in
// with a wrong user name or password.
package com.vmware.vim25;

public class InvalidLoginFaultMsg extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidLoginFaultMsg(String message) {
        super(message);
    }

    public InvalidLoginFaultMsg(String message, Throwable cause) {
        super(message, cause);
    }
}
