package com.pelvanix.model.graph;

import com.pelvanix.model.core.system.ModelKey;

/**
 * What a topology graph builder is asked to do: for which graph, customer and time, whether the
 * nodes' entities become list views, and whether container members' names are resolved.
 */
public class TopologySpec {
    public final GraphIdentifier<ModelKey> graphIdentifier;
    public final boolean transformToListView;
    /** Whether the events of the entities are fetched with them. */
    public final boolean fetchEvents;
    public final boolean resolveContainerMemberNames;
    public final int customerId;
    public final long time;

    public TopologySpec(GraphIdentifier<ModelKey> graphIdentifier, boolean transformToListView, int customerId, long time,
                        boolean resolveContainerMemberNames) {
        this.graphIdentifier = graphIdentifier;
        this.transformToListView = transformToListView;
        this.fetchEvents = transformToListView;
        this.resolveContainerMemberNames = resolveContainerMemberNames;
        this.customerId = customerId;
        this.time = time;
    }

    public TopologySpec(boolean transformToListView, boolean fetchEvents, boolean resolveContainerMemberNames,
                        int customerId, long time) {
        this.graphIdentifier = null;
        this.transformToListView = transformToListView;
        this.fetchEvents = fetchEvents;
        this.resolveContainerMemberNames = resolveContainerMemberNames;
        this.customerId = customerId;
        this.time = time;
    }
}
