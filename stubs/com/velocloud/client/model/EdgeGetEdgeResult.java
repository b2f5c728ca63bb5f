// Stand-in for com.velocloud.client.model.EdgeGetEdgeResult, a model class of the SD-WAN orchestrator
// client, which no registry serves: only the edge states the project compares against.
package com.velocloud.client.model;

public class EdgeGetEdgeResult {

    /** The state of an edge as the orchestrator reports it. */
    public enum EdgeStateEnum {
        CONNECTED
    }
}
