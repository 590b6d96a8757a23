// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): the PS/2 controller of a
// virtual machine.
package com.vmware.vim25;

public class VirtualPS2Controller extends VirtualDevice {
}
