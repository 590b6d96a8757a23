// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): the summary of a virtual
// machine's configuration.
package com.vmware.vim25;

/**
 * This stub keeps only these fields. The SDK's summary also has others, such as annotation,
 * numEthernetCards and numVirtualDisks.
 */
public class VirtualMachineConfigSummary {

    protected String name;
    protected String vmPathName;
    protected String uuid;
    protected String instanceUuid;
    protected String guestId;
    protected Integer memorySizeMB;
    protected Integer numCpu;
    protected boolean template;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getVmPathName() {
        return vmPathName;
    }

    public void setVmPathName(String value) {
        this.vmPathName = value;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String value) {
        this.uuid = value;
    }

    public String getInstanceUuid() {
        return instanceUuid;
    }

    public void setInstanceUuid(String value) {
        this.instanceUuid = value;
    }

    public String getGuestId() {
        return guestId;
    }

    public void setGuestId(String value) {
        this.guestId = value;
    }

    public Integer getMemorySizeMB() {
        return memorySizeMB;
    }

    public void setMemorySizeMB(Integer value) {
        this.memorySizeMB = value;
    }

    public Integer getNumCpu() {
        return numCpu;
    }

    public void setNumCpu(Integer value) {
        this.numCpu = value;
    }

    public boolean isTemplate() {
        return template;
    }

    public void setTemplate(boolean value) {
        this.template = value;
    }
}
