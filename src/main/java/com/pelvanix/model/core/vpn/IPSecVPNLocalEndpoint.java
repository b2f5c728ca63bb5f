/*
 * A plain bean for the local endpoint: a reference to the IPsec VPN service it belongs to, a local
 * identifier string and one network address. Every field starts null, and each setter replaces its
 * value without checks, so passing null clears a field.
 */
package com.pelvanix.model.core.vpn;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;

/**
 * The local endpoint of IPsec VPN sessions, as the programs store it in the config store.
 */
public class IPSecVPNLocalEndpoint extends BaseDataEntity {
    private Reference ipsecVPNService;
    private String localId;
    private IpAddress networkAddress;

    public Reference getIpsecVPNService() {
        return ipsecVPNService;
    }

    public void setIpsecVPNService(Reference ipsecVPNService) {
        this.ipsecVPNService = ipsecVPNService;
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public IpAddress getNetworkAddress() {
        return networkAddress;
    }

    public void setNetworkAddress(IpAddress networkAddress) {
        this.networkAddress = networkAddress;
    }
}
