// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): a configuration to
// create a virtual machine with, or a change of one.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub declares only these fields. The SDK's VirtualMachineConfigSpec also has many others,
 * such as version, files, tools, extraConfig and bootOptions, so a spec built against this stub
 * can carry only the settings listed here.
 */
public class VirtualMachineConfigSpec {

    protected String name;
    protected String guestId;
    protected String uuid;
    protected String instanceUuid;
    protected String changeVersion;
    protected String locationId;
    protected String annotation;
    protected Long memoryMB;
    protected Integer numCPUs;
    protected Integer numCoresPerSocket;
    protected Boolean virtualSMCPresent;
    protected Boolean virtualICH7MPresent;
    protected Boolean changeTrackingEnabled;
    protected VmConfigSpec vAppConfig;
    protected List<VirtualDeviceConfigSpec> deviceChange;
    protected List<VirtualMachineCpuIdInfoSpec> cpuFeatureMask;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getGuestId() {
        return guestId;
    }

    public void setGuestId(String value) {
        this.guestId = value;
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

    public String getChangeVersion() {
        return changeVersion;
    }

    public void setChangeVersion(String value) {
        this.changeVersion = value;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String value) {
        this.locationId = value;
    }

    public String getAnnotation() {
        return annotation;
    }

    public void setAnnotation(String value) {
        this.annotation = value;
    }

    public Long getMemoryMB() {
        return memoryMB;
    }

    public void setMemoryMB(Long value) {
        this.memoryMB = value;
    }

    public Integer getNumCPUs() {
        return numCPUs;
    }

    public void setNumCPUs(Integer value) {
        this.numCPUs = value;
    }

    public Integer getNumCoresPerSocket() {
        return numCoresPerSocket;
    }

    public void setNumCoresPerSocket(Integer value) {
        this.numCoresPerSocket = value;
    }

    public Boolean isVirtualSMCPresent() {
        return virtualSMCPresent;
    }

    public void setVirtualSMCPresent(Boolean value) {
        this.virtualSMCPresent = value;
    }

    public Boolean isVirtualICH7MPresent() {
        return virtualICH7MPresent;
    }

    public void setVirtualICH7MPresent(Boolean value) {
        this.virtualICH7MPresent = value;
    }

    public Boolean isChangeTrackingEnabled() {
        return changeTrackingEnabled;
    }

    public void setChangeTrackingEnabled(Boolean value) {
        this.changeTrackingEnabled = value;
    }

    public VmConfigSpec getVAppConfig() {
        return vAppConfig;
    }

    public void setVAppConfig(VmConfigSpec value) {
        this.vAppConfig = value;
    }

    /** The live list: changes to it change this object. */
    public List<VirtualDeviceConfigSpec> getDeviceChange() {
        if (deviceChange == null) {
            deviceChange = new ArrayList<VirtualDeviceConfigSpec>();
        }
        return this.deviceChange;
    }

    /** The live list: changes to it change this object. */
    public List<VirtualMachineCpuIdInfoSpec> getCpuFeatureMask() {
        if (cpuFeatureMask == null) {
            cpuFeatureMask = new ArrayList<VirtualMachineCpuIdInfoSpec>();
        }
        return this.cpuFeatureMask;
    }
}
