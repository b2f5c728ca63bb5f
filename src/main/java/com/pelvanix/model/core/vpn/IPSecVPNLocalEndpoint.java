package com.pelvanix.model.core.vpn;

import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;

/**
 * What a IP sec VPN local endpoint offers.
 */
public interface IPSecVPNLocalEndpoint extends IEntity {
    Reference getIpsecVPNService();

    void setIpsecVPNService(Reference ipsecVPNService);

    String getLocalId();

    void setLocalId(String localId);

    IpAddress getNetworkAddress();

    void setNetworkAddress(IpAddress networkAddress);

    void setManager(Reference manager);
}
