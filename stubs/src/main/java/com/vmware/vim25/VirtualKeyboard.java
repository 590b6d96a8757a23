// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): the keyboard of a
// virtual machine.
package com.vmware.vim25;

public class VirtualKeyboard extends VirtualDevice {
}
