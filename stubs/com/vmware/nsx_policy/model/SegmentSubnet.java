// Stand-in for com.vmware.nsx_policy.model.SegmentSubnet, a model class of the network manager SDK,
// which no registry serves: a data holder with only the members the project calls; what is set is
// what is read back.
package com.vmware.nsx_policy.model;

import com.vmware.vapi.bindings.StaticStructure;
import com.vmware.vapi.bindings.Structure;

public class SegmentSubnet implements StaticStructure {

    private String network;
    private String gatewayAddress;
    private Structure dhcpConfig;

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getGatewayAddress() {
        return gatewayAddress;
    }

    public void setGatewayAddress(String gatewayAddress) {
        this.gatewayAddress = gatewayAddress;
    }

    public Structure getDhcpConfig() {
        return dhcpConfig;
    }

    public void setDhcpConfig(Structure dhcpConfig) {
        this.dhcpConfig = dhcpConfig;
    }
}
