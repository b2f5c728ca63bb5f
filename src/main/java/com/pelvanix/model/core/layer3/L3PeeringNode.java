package com.pelvanix.model.core.layer3;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;

/**
 * Entity: L3 peering node.
 */
public class L3PeeringNode extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.layer3.L3PeeringNode.config";

    private ModelKey key;
    private ObjectType subType;

    public ModelKey getKey() {
        return key;
    }

    public void setKey(ModelKey key) {
        this.key = key;
    }

    public ObjectType getSubType() {
        return subType;
    }

    public void setSubType(ObjectType subType) {
        this.subType = subType;
    }
}
