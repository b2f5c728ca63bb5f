/*
 * Aggregates a connection's route preference, local ASN, subnets advertised with success or
 * failure, learnt subnets and references to its tunnels in a BaseDataEntity. Each set starts
 * empty, keeps insertion order and is returned live. Callers can fill the sets through the getters
 * or replace them with the setters.
 */
package com.pelvanix.model.core.hybridconnect.aws;

import com.pelvanix.model.core.hybridconnect.RoutePreference;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: vmc AWS dx connection.
 */
public class VmcAWSDxConnection extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.hybridconnect.aws.VmcAWSDxConnection.config";
    /**
     * Null until set, otherwise one of the two RoutePreference values.
     */
    private RoutePreference routePreference;
    /**
     * A primitive int defaulting to 0. By contrast, AWSDxTunnel's remoteAsn is a nullable Integer.
     */
    private int localAsn;

    /**
     * Nothing stops one subnet from being in both the failed set and the success set.
     */
    private Set<IpAddress> advertisedSubnetsFailed = new LinkedHashSet<>();
    private Set<IpAddress> advertisedSubnetsSuccess = new LinkedHashSet<>();
    private Set<Reference> dxTunnels = new LinkedHashSet<>();
    /**
     * Separate from the advertised sets. No code here relates them.
     */
    private Set<IpAddress> learntSubnets = new LinkedHashSet<>();

    public Set<IpAddress> getAdvertisedSubnetsFailed() {
        return advertisedSubnetsFailed;
    }

    public void setAdvertisedSubnetsFailed(Set<IpAddress> advertisedSubnetsFailed) {
        this.advertisedSubnetsFailed = advertisedSubnetsFailed;
    }

    public Set<IpAddress> getAdvertisedSubnetsSuccess() {
        return advertisedSubnetsSuccess;
    }

    public void setAdvertisedSubnetsSuccess(Set<IpAddress> advertisedSubnetsSuccess) {
        this.advertisedSubnetsSuccess = advertisedSubnetsSuccess;
    }

    public Set<Reference> getDxTunnels() {
        return dxTunnels;
    }

    public void setDxTunnels(Set<Reference> dxTunnels) {
        this.dxTunnels = dxTunnels;
    }

    public Set<IpAddress> getLearntSubnets() {
        return learntSubnets;
    }

    public void setLearntSubnets(Set<IpAddress> learntSubnets) {
        this.learntSubnets = learntSubnets;
    }

    public int getLocalAsn() {
        return localAsn;
    }

    public void setLocalAsn(int localAsn) {
        this.localAsn = localAsn;
    }

    public RoutePreference getRoutePreference() {
        return routePreference;
    }

    public void setRoutePreference(RoutePreference routePreference) {
        this.routePreference = routePreference;
    }
}
