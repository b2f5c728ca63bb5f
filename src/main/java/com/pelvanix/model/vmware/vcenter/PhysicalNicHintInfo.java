/*
 * Pairs a NIC device name with what its neighbours announce: CDP data in connectedSwitchPort and
 * LLDP data in lldpInfo. It only stores them.
 */
package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter physical nic hint info object as the collector sends it, read from JSON.
 */
public class PhysicalNicHintInfo {
    /**
     * Typed as PhysicalNicCdpInfo, so it carries device id, port id and system name; it stays null
     * unless set.
     */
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
