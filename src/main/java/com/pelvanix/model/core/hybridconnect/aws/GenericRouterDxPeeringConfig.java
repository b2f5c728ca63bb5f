/*
 * Holds one peering's ASN, IP address and PeeringState, plus references to its routing entity and
 * to neighbor configs, in a BaseDataEntity.
 */
package com.pelvanix.model.core.hybridconnect.aws;

import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.hybridconnect.PeeringState;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: generic router dx peering config.
 */
public class GenericRouterDxPeeringConfig extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.hybridconnect.aws.GenericRouterDxPeeringConfig.config";

    /**
     * A primitive int that is 0 until set. There is no range check, so any int is accepted.
     */
    private int asn;
    private IpAddress ip;
    /**
     * An insertion-ordered set that starts empty. Repeats collapse by Reference equality, and the
     * getter returns this same set for callers to modify.
     */
    private Set<Reference> neighborConfig = new LinkedHashSet<>();
    /**
     * Null until set, otherwise UP, DOWN or UNKNOWN.
     */
    private PeeringState peeringStatus;
    private Reference routingEntity;

    public int getAsn() {
        return asn;
    }

    public void setAsn(int asn) {
        this.asn = asn;
    }

    public IpAddress getIp() {
        return ip;
    }

    public void setIp(IpAddress ip) {
        this.ip = ip;
    }

    public Set<Reference> getNeighborConfig() {
        return neighborConfig;
    }

    public void setNeighborConfig(Set<Reference> neighborConfig) {
        this.neighborConfig = neighborConfig;
    }

    public PeeringState getPeeringStatus() {
        return peeringStatus;
    }

    public void setPeeringStatus(PeeringState peeringStatus) {
        this.peeringStatus = peeringStatus;
    }

    public Reference getRoutingEntity() {
        return routingEntity;
    }

    public void setRoutingEntity(Reference routingEntity) {
        this.routingEntity = routingEntity;
    }
}
