package com.pelvanix.model.core.vpn;

import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import java.util.Set;

/**
 * What a IP sec VPN tunnel offers.
 */
public interface IPSecVPNTunnel extends IEntity {
    Set<Reference> getEndpointConfigs();

    void addEndpointConfig(Reference value);

    boolean removeEndpointConfig(Reference value);
}
