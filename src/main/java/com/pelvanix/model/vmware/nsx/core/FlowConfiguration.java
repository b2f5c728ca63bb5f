/*
 * Describes a flow collection setting in canonical form: switches for collecting and ignoring
 * flows, source and destination containers, services, and source and destination IPs and ports
 * kept as strings. Fields are only stored and returned; nothing here parses the IP or port strings
 * or checks them against the containers.
 */
package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical flow configuration as the programs store it in the config store.
 */
public class FlowConfiguration extends BaseDataEntity {
    /**
     * All three booleans default to false, so a fresh object has flow collection off and ignores
     * neither blocked nor layer-2 flows.
     */
    private boolean collectFlows;
    /**
     * Container and service sets start empty and are HashSets, so order is lost and duplicates are
     * judged by the element classes' equals and hashCode.
     */
    private Set<FlowEntityContainer> destinationContainer = new HashSet<>();
    /**
     * IP and port lists are raw strings held exactly as given; each is null until set.
     */
    private String destinationIPs;
    private String destinationPorts;
    private boolean ignoreBlockedFlows;
    private boolean ignoreLayer2Flows;
    private Set<FlowService> service = new HashSet<>();
    private Set<FlowEntityContainer> sourceContainer = new HashSet<>();
    private String sourceIPs;

    public boolean isCollectFlows() {
        return collectFlows;
    }

    public void setCollectFlows(boolean collectFlows) {
        this.collectFlows = collectFlows;
    }

    public Set<FlowEntityContainer> getDestinationContainer() {
        return destinationContainer;
    }

    public void setDestinationContainer(Set<FlowEntityContainer> destinationContainer) {
        this.destinationContainer = destinationContainer;
    }

    public String getDestinationIPs() {
        return destinationIPs;
    }

    public void setDestinationIPs(String destinationIPs) {
        this.destinationIPs = destinationIPs;
    }

    public String getDestinationPorts() {
        return destinationPorts;
    }

    public void setDestinationPorts(String destinationPorts) {
        this.destinationPorts = destinationPorts;
    }

    public boolean isIgnoreBlockedFlows() {
        return ignoreBlockedFlows;
    }

    public void setIgnoreBlockedFlows(boolean ignoreBlockedFlows) {
        this.ignoreBlockedFlows = ignoreBlockedFlows;
    }

    public boolean isIgnoreLayer2Flows() {
        return ignoreLayer2Flows;
    }

    public void setIgnoreLayer2Flows(boolean ignoreLayer2Flows) {
        this.ignoreLayer2Flows = ignoreLayer2Flows;
    }

    public Set<FlowService> getService() {
        return service;
    }

    public void setService(Set<FlowService> service) {
        this.service = service;
    }

    public Set<FlowEntityContainer> getSourceContainer() {
        return sourceContainer;
    }

    public void setSourceContainer(Set<FlowEntityContainer> sourceContainer) {
        this.sourceContainer = sourceContainer;
    }

    public String getSourceIPs() {
        return sourceIPs;
    }

    public void setSourceIPs(String sourceIPs) {
        this.sourceIPs = sourceIPs;
    }
}
