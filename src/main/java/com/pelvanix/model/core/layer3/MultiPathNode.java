/*
 * Data entity linking a source node and a destination node by reference, with its own key and a
 * nested list of via entities.
 */
package com.pelvanix.model.core.layer3;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * Entity: multi path node.
 */
public class MultiPathNode extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.layer3.MultiPathNode.config";

    private Reference destNode;
    /**
     * Its own key string: this class extends BaseDataEntity, not L3Node, so it does not inherit
     * the key of L3Node.
     */
    private String key;
    private Reference sourceNode;
    /**
     * A list of lists of references: both levels keep order and duplicates, unlike the Set fields
     * of the layer-3 nodes, and an empty outer list is the initial state.
     */
    private List<List<Reference>> viaEntities = new ArrayList<>();

    public Reference getDestNode() {
        return destNode;
    }

    public void setDestNode(Reference destNode) {
        this.destNode = destNode;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Reference getSourceNode() {
        return sourceNode;
    }

    public void setSourceNode(Reference sourceNode) {
        this.sourceNode = sourceNode;
    }

    public List<List<Reference>> getViaEntities() {
        return viaEntities;
    }

    public void setViaEntities(List<List<Reference>> viaEntities) {
        this.viaEntities = viaEntities;
    }
}
