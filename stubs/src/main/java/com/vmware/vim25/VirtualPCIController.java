// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): the PCI controller of a
// virtual machine.
package com.vmware.vim25;

public class VirtualPCIController extends VirtualDevice {
}
