package com.pelvanix.model.core.vpn;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * An IPsec VPN tunnel: the endpoint configurations (sessions) it joins, as the programs store it
 * in the config store.
 */
public class IPSecVPNTunnel extends BaseDataEntity {
    private Set<Reference> endpointConfigs = new HashSet<>();

    public Set<Reference> getEndpointConfigs() {
        return endpointConfigs;
    }

    public void setEndpointConfigs(Set<Reference> endpointConfigs) {
        this.endpointConfigs = endpointConfigs;
    }

    public void addEndpointConfig(Reference value) {
        endpointConfigs.add(value);
    }

    public boolean removeEndpointConfig(Reference value) {
        return endpointConfigs.remove(value);
    }
}
