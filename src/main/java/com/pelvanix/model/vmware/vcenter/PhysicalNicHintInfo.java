package com.pelvanix.model.vmware.vcenter;

public class PhysicalNicHintInfo {
    private PhysicalNicCdpInfo connectedSwitchPort;
    private String device;
    private LinkLayerDiscoveryProtocolInfo lldpInfo;

    public PhysicalNicCdpInfo getConnectedSwitchPort() {
        return connectedSwitchPort;
    }

    public void setConnectedSwitchPort(PhysicalNicCdpInfo connectedSwitchPort) {
        this.connectedSwitchPort = connectedSwitchPort;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public LinkLayerDiscoveryProtocolInfo getLldpInfo() {
        return lldpInfo;
    }

    public void setLldpInfo(LinkLayerDiscoveryProtocolInfo lldpInfo) {
        this.lldpInfo = lldpInfo;
    }
}
