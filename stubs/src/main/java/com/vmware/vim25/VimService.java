// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): the vSphere web
// service. The vCenter / ESXi servers the product commands are not rebuilt here: the port this service hands out
// answers from an in-memory server per endpoint host (VimServer), whose inventory is given through the static
// methods below or an inventory file. The SDK calls never reach the network; the server's HTTPS front page is
// VimHttpsFront.
package com.vmware.vim25;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public class VimService {

    public VimService() {
    }

    /** A new port; set its endpoint address (BindingProvider.ENDPOINT_ADDRESS_PROPERTY) before the first call. */
    public VimPortType getVimPort() {
        return new VimPort();
    }

    /**
     * Adds a log-in account to the server at the endpoint (a URL or host name). A server with no accounts accepts
     * any non-empty user name.
     */
    public static void addAccount(String endpoint, String userName, String password) {
        server(endpoint).addAccount(userName, password);
    }

    /** Adds a host (ESXi) in the named datacenter, made when missing; returns the host, or the one of that name. */
    public static ManagedObjectReference addHost(String endpoint, String datacenter, String hostName) {
        return server(endpoint).addHost(datacenter, hostName, null);
    }

    /** Adds a datastore (sizes in bytes) mounted on the named host; returns it. */
    public static ManagedObjectReference addDatastore(String endpoint, String hostName, String datastoreName, String url,
            long capacity, long freeSpace) {
        return server(endpoint).addDatastore(hostName, datastoreName, url, capacity, freeSpace);
    }

    /**
     * Adds a powered-off virtual machine on the named host. Its disks (VirtualDisk devices of config.hardware) lie
     * on the datastore named in their file name ("[ds] vm/vm.vmdk"), else on the host's first datastore; missing
     * uuids are made.
     */
    public static ManagedObjectReference addVirtualMachine(String endpoint, String hostName, VirtualMachineConfigInfo config) {
        return server(endpoint).addVirtualMachine(hostName, config);
    }

    /**
     * Records a write to an area (bytes) of a disk (device key) of the named virtual machine: the changed-block queries
     * for change ids issued before it report that area.
     */
    public static void writeDisk(String endpoint, String vmName, int diskKey, long start, long length) {
        server(endpoint).writeDisk(vmName, diskKey, start, length);
    }

    /**
     * Loads an inventory file into the server at the endpoint. The file is JSON:
     * <pre>
     * {"accounts": {"root": "secret"},
     *  "datacenters": [{"name": "dc1", "hosts": [{"name": "esx1", "uuid": "...", "hardwareVersion": "vmx-13",
     *     "datastores": [{"name": "ds1", "url": "ds:///vmfs/volumes/ds1/", "capacity": 107374182400, "freeSpace": 53687091200}],
     *     "vms": [{"name": "vm1", "uuid": "...", "instanceUuid": "...", "guestId": "otherGuest64", "memoryMB": 2048,
     *              "numCPU": 2, "powerState": "poweredOn", "changeTrackingEnabled": true, "version": "vmx-13",
     *              "disks": [{"key": 2000, "capacityInBytes": 10737418240, "fileName": "[ds1] vm1/vm1.vmdk",
     *                         "written": [[0, 1048576]]}]}]}]}]}
     * </pre>
     * A virtual machine without "version" has its host's "hardwareVersion" (vmx-13 when the host names none);
     * "written" lists areas (start, length) written after the disk's first change id.
     * A server not yet known is also loaded from "&lt;vim.inventory.dir&gt;/&lt;endpoint host&gt;.json" on its first
     * call when the system property vim.inventory.dir is set.
     */
    public static void loadInventory(String endpoint, File file) throws IOException {
        VimServer.get(endpoint, true).load(file);
    }

    private static VimServer server(String endpoint) {
        try {
            return VimServer.get(endpoint, true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
