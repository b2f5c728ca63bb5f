package com.pelvanix.model.cisco.core.aci;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.HashSet;
import java.util.Set;

public class ACILayer2Bridge extends BaseDataEntity {
    private String associatedBridgedLayer2Network;
    private Set<ACISubnetInfo> subnets = new HashSet<>();

    public String getAssociatedBridgedLayer2Network() {
        return associatedBridgedLayer2Network;
    }

    public void setAssociatedBridgedLayer2Network(String associatedBridgedLayer2Network) {
        this.associatedBridgedLayer2Network = associatedBridgedLayer2Network;
    }

    public Set<ACISubnetInfo> getSubnets() {
        return subnets;
    }

    public void setSubnets(Set<ACISubnetInfo> subnets) {
        this.subnets = subnets;
    }
}
