package com.pelvanix.model.cisco.aci;

import java.util.ArrayList;
import java.util.List;

/**
 * A Cisco ACI object as the collector sends it (read from JSON).
 */
public class ACIEndpointCollection extends ACIBase {
    private List<ACIEndpoint> endpoints = new ArrayList<>();
    private String nodeId;

    public List<ACIEndpoint> getEndpoints() {
        return endpoints;
    }

    public void setEndpoints(List<ACIEndpoint> endpoints) {
        this.endpoints = endpoints;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }
}
