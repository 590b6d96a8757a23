// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): the super I/O controller
// of a virtual machine.
package com.vmware.vim25;

public class VirtualSIOController extends VirtualDevice {
}
