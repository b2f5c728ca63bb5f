package com.pelvanix.model.core.layer3;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import java.util.ArrayList;
import java.util.List;

/**
 * Entity: multi path node.
 */
public class MultiPathNode extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.layer3.MultiPathNode.config";

    private Reference destNode;
    private ModelKey key;
    private Reference sourceNode;
    private List<List<Reference>> viaEntities = new ArrayList<>();

    public Reference getDestNode() {
        return destNode;
    }

    public void setDestNode(Reference destNode) {
        this.destNode = destNode;
    }

    public ModelKey getKey() {
        return key;
    }

    public void setKey(ModelKey key) {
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
