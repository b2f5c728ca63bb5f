package com.pelvanix.model.sdwan.velocloud;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A VeloCloud edge cluster as the store program keeps it: its enterprise, the edges that form it
 * and the hub configurations (profile, segment) that use it as a VPN hub.
 */
public class VeloCloudCluster extends BaseDataEntity {
    private String description;
    private Reference enterprise;
    private Set<Reference> edges = new LinkedHashSet<>();
    private Set<VPNHubConfiguration> hubConfigurations = new LinkedHashSet<>();

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Reference getEnterprise() {
        return enterprise;
    }

    public void setEnterprise(Reference enterprise) {
        this.enterprise = enterprise;
    }

    public Set<Reference> getEdges() {
        return edges;
    }

    public void setEdges(Set<Reference> edges) {
        this.edges = edges;
    }

    public Set<VPNHubConfiguration> getHubConfigurations() {
        return hubConfigurations;
    }

    public void setHubConfigurations(Set<VPNHubConfiguration> hubConfigurations) {
        this.hubConfigurations = hubConfigurations;
    }
}
