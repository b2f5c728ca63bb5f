package com.pelvanix.model.graph;

/**
 * Gives the graph node id for a domain id (e.g. a model key string).
 */
public interface INodeIdProvider {
    String getNodeId(String domainId);
}
