// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): the vSphere web
// service port, the calls the product makes on a vCenter / ESXi server. VimService hands out a port that answers
// from an in-memory inventory and never reaches the network; it is also a javax.xml.ws.BindingProvider, as a JAX-WS
// port is. Task calls carry the change out at once and return the reference of a finished task, whose "info"
// property (TaskInfo) tells success or the error.
package com.vmware.vim25;

import java.util.List;

public interface VimPortType {

    /** The service content of the server; opens the HTTP session (its cookie is in the response headers). */
    ServiceContent retrieveServiceContent(ManagedObjectReference serviceInstance) throws RuntimeFaultFaultMsg;

    UserSession login(ManagedObjectReference sessionManager, String userName, String password, String locale)
            throws InvalidLocaleFaultMsg, InvalidLoginFaultMsg, RuntimeFaultFaultMsg;

    void logout(ManagedObjectReference sessionManager) throws RuntimeFaultFaultMsg;

    /** The properties that the specs name, for the objects they reach. Properties with no value are left out. */
    List<ObjectContent> retrieveProperties(ManagedObjectReference propertyCollector, List<PropertyFilterSpec> specSet)
            throws RuntimeFaultFaultMsg;

    /**
     * The virtual machine (vmSearch) or host with that BIOS uuid (or instance uuid when instanceUuid is true),
     * within the datacenter when one is given; null when there is none.
     */
    ManagedObjectReference findByUuid(ManagedObjectReference searchIndex, ManagedObjectReference datacenter, String uuid,
            boolean vmSearch, Boolean instanceUuid) throws RuntimeFaultFaultMsg;

    /**
     * The areas of a disk (by device key) changed since changeId ("*": every allocated area), in the window that
     * starts at startOffset, as the virtual machine is now or as the snapshot holds it.
     */
    DiskChangeInfo queryChangedDiskAreas(ManagedObjectReference vm, ManagedObjectReference snapshot, int deviceKey,
            long startOffset, String changeId) throws RuntimeFaultFaultMsg;

    ManagedObjectReference createSnapshotTask(ManagedObjectReference vm, String name, String description, boolean memory,
            boolean quiesce) throws RuntimeFaultFaultMsg;

    ManagedObjectReference removeSnapshotTask(ManagedObjectReference snapshot, boolean removeChildren, Boolean consolidate)
            throws RuntimeFaultFaultMsg;

    ManagedObjectReference powerOnVMTask(ManagedObjectReference vm, ManagedObjectReference host) throws RuntimeFaultFaultMsg;

    ManagedObjectReference powerOffVMTask(ManagedObjectReference vm) throws RuntimeFaultFaultMsg;

    ManagedObjectReference reconfigVMTask(ManagedObjectReference vm, VirtualMachineConfigSpec spec) throws RuntimeFaultFaultMsg;

    /** Creates a virtual machine in the datacenter of the folder, on the host (or the datacenter's first host). */
    ManagedObjectReference createVMTask(ManagedObjectReference folder, VirtualMachineConfigSpec config,
            ManagedObjectReference pool, ManagedObjectReference host) throws RuntimeFaultFaultMsg;

    /** Registers the virtual machine whose .vmx file is at path ("[datastore] folder/name.vmx"). */
    ManagedObjectReference registerVMTask(ManagedObjectReference folder, String path, String name, boolean asTemplate,
            ManagedObjectReference pool, ManagedObjectReference host) throws RuntimeFaultFaultMsg;

    void unregisterVM(ManagedObjectReference vm) throws RuntimeFaultFaultMsg;

    /** Deletes a powered-off virtual machine with its snapshots. */
    ManagedObjectReference destroyTask(ManagedObjectReference entity) throws RuntimeFaultFaultMsg;
}
