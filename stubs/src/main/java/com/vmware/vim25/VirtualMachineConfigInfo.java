// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): the configuration of a
// virtual machine.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub declares only these fields. The SDK's VirtualMachineConfigInfo also has many others,
 * such as files, tools, flags and extraConfig, and calls on this class cannot reach any of them.
 */
public class VirtualMachineConfigInfo {

    protected String name;
    protected String guestId;
    protected String uuid;
    protected String instanceUuid;
    protected String changeVersion;
    protected String version;
    protected String locationId;
    protected String annotation;
    protected boolean template;
    protected Boolean changeTrackingEnabled;
    protected VirtualHardware hardware;
    protected VmConfigInfo vAppConfig;
    protected List<HostCpuIdInfo> cpuFeatureMask;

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

    /** The hardware version ("vmx-13"). */
    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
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

    public boolean isTemplate() {
        return template;
    }

    public void setTemplate(boolean value) {
        this.template = value;
    }

    public Boolean isChangeTrackingEnabled() {
        return changeTrackingEnabled;
    }

    public void setChangeTrackingEnabled(Boolean value) {
        this.changeTrackingEnabled = value;
    }

    public VirtualHardware getHardware() {
        return hardware;
    }

    public void setHardware(VirtualHardware value) {
        this.hardware = value;
    }

    public VmConfigInfo getVAppConfig() {
        return vAppConfig;
    }

    public void setVAppConfig(VmConfigInfo value) {
        this.vAppConfig = value;
    }

    /** The live list: changes to it change this object. */
    public List<HostCpuIdInfo> getCpuFeatureMask() {
        if (cpuFeatureMask == null) {
            cpuFeatureMask = new ArrayList<HostCpuIdInfo>();
        }
        return this.cpuFeatureMask;
    }
}
