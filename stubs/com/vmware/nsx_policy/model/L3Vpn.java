// Stand-in for com.vmware.nsx_policy.model.L3Vpn, a model class of the network manager SDK, which
// no registry serves: a data holder with only the members the project calls; what is set is what is
// read back.
package com.vmware.nsx_policy.model;

import com.vmware.vapi.bindings.StaticStructure;
import com.vmware.vapi.bindings.Structure;

public class L3Vpn implements StaticStructure {

    private String displayName;
    private Boolean enabled;
    private String localAddress;
    private String remotePublicAddress;
    private String remotePrivateAddress;
    private Structure l3vpnSession;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getLocalAddress() {
        return localAddress;
    }

    public void setLocalAddress(String localAddress) {
        this.localAddress = localAddress;
    }

    public String getRemotePublicAddress() {
        return remotePublicAddress;
    }

    public void setRemotePublicAddress(String remotePublicAddress) {
        this.remotePublicAddress = remotePublicAddress;
    }

    public String getRemotePrivateAddress() {
        return remotePrivateAddress;
    }

    public void setRemotePrivateAddress(String remotePrivateAddress) {
        this.remotePrivateAddress = remotePrivateAddress;
    }

    public Structure getL3vpnSession() {
        return l3vpnSession;
    }

    public void setL3vpnSession(Structure l3vpnSession) {
        this.l3vpnSession = l3vpnSession;
    }
}
