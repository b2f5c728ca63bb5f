package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter physical nic cdp info object as the collector sends it, read from JSON.
 */
public class PhysicalNicCdpInfo {
    private String devId;
    private String portId;
    private String systemName;

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public String getPortId() {
        return portId;
    }

    public void setPortId(String portId) {
        this.portId = portId;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }
}
