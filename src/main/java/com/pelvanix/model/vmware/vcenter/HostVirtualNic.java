package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter host virtual nic object as the collector sends it, read from JSON.
 */
public class HostVirtualNic {
    private String device;
    private String portgroup;
    private HostVirtualNicSpec spec;

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getPortgroup() {
        return portgroup;
    }

    public void setPortgroup(String portgroup) {
        this.portgroup = portgroup;
    }

    public HostVirtualNicSpec getSpec() {
        return spec;
    }

    public void setSpec(HostVirtualNicSpec spec) {
        this.spec = spec;
    }
}
