// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): the pointing device of a
// virtual machine.
package com.vmware.vim25;

public class VirtualPointingDevice extends VirtualDevice {
}
