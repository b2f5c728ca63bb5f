/*
 * Holds the route target inside a PolicyRouteDetails: a name, a type string, a data center address
 * and the backhaul edges, with flags for automatic edge selection and gateway bypass.
 */
package com.pelvanix.model.sdwan.velocloud;

import java.util.Set;
import java.util.LinkedHashSet;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.IpAddress;
/**
 * A SD-WAN object as the collector sends it (read from JSON).
 */
public class PolicyRouteConfig {
    /**
     * LinkedHashSet keeps edges in the order they were added and drops a Reference equal to one
     * already present.
     */
    private Set<Reference> backHaulEdges = new LinkedHashSet<>();
    /**
     * The auto selection flag and the edge set are stored apart; nothing clears the set when the
     * flag is true.
     */
    private boolean backhaulEdgesAutoSelection;
    private boolean bypassGateway;
    private IpAddress dataCenterIp;
    private String name;
    private String type;

    public Set<Reference> getBackHaulEdges() {
        return backHaulEdges;
    }

    public void setBackHaulEdges(Set<Reference> backHaulEdges) {
        this.backHaulEdges = backHaulEdges;
    }

    /**
     * Adds to the current set without a null check, so after setBackHaulEdges(null) this call
     * throws NullPointerException.
     */
    public void addBackHaulEdge(Reference value) {
        backHaulEdges.add(value);
    }

    public boolean isBackhaulEdgesAutoSelection() {
        return backhaulEdgesAutoSelection;
    }

    public void setBackhaulEdgesAutoSelection(boolean backhaulEdgesAutoSelection) {
        this.backhaulEdgesAutoSelection = backhaulEdgesAutoSelection;
    }

    public boolean isBypassGateway() {
        return bypassGateway;
    }

    public void setBypassGateway(boolean bypassGateway) {
        this.bypassGateway = bypassGateway;
    }

    public IpAddress getDataCenterIp() {
        return dataCenterIp;
    }

    public void setDataCenterIp(IpAddress dataCenterIp) {
        this.dataCenterIp = dataCenterIp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
