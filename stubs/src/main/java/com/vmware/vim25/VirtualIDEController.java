// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): an IDE controller of a
// virtual machine.
package com.vmware.vim25;

public class VirtualIDEController extends VirtualDevice {
}
