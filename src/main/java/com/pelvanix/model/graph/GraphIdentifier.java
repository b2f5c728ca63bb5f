package com.pelvanix.model.graph;

/**
 * Identifies a computed graph over keys of type T. Here only the kinds of graph, which graph
 * requests name.
 */
public class GraphIdentifier<T> {

    /** The kinds of graph the programs compute. */
    public enum GraphType {
        APPLICATION_TOPOLOGY,
        FLOW_TO_RULE_TOPOLOGY,
        FLOW_TO_RULE_TOPOLOGY_ALL,
        FLOW_TO_RULE_TOPOLOGY_EDGE,
        SEGMENTATION_TOPOLOGY,
        VLAN_TOPOLOGY,
        VM_TO_VM_TOPOLOGY2,
        VM_UNDERLAY_TOPOLOGY,
        VXLAN_TOPOLOGY
    }
}
