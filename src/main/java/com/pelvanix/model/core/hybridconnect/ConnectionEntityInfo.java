/*
 * A plain value object, not a BaseDataEntity, that pairs one connection entity reference with sets
 * of source and destination subnets. Instances are collected in ConnectionEntityMap.
 */
package com.pelvanix.model.core.hybridconnect;

import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A connection entity info, as part of the model.
 */
public class ConnectionEntityInfo {
    private Reference connectionEntity;
    /**
     * The LinkedHashSet keeps subnets in insertion order and drops repeats as judged by IpAddress
     * equality. The getter exposes this live set.
     */
    private Set<IpAddress> destSubnets = new LinkedHashSet<>();
    private Set<IpAddress> sourceSubnets = new LinkedHashSet<>();

    public Reference getConnectionEntity() {
        return connectionEntity;
    }

    public void setConnectionEntity(Reference connectionEntity) {
        this.connectionEntity = connectionEntity;
    }

    public Set<IpAddress> getDestSubnets() {
        return destSubnets;
    }

    public void setDestSubnets(Set<IpAddress> destSubnets) {
        this.destSubnets = destSubnets;
    }

    public Set<IpAddress> getSourceSubnets() {
        return sourceSubnets;
    }

    public void setSourceSubnets(Set<IpAddress> sourceSubnets) {
        this.sourceSubnets = sourceSubnets;
    }
}
