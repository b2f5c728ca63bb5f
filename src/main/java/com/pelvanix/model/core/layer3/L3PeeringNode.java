/*
 * Layer-3 graph node for a peering, carrying a name and one ObjectType sub-type next to the
 * inherited L3Node key.
 */
package com.pelvanix.model.core.layer3;

import com.pelvanix.model.protobufs.ObjectType;

/**
 * Entity: L3 peering node.
 */
public class L3PeeringNode extends L3Node {
    /**
     * Entity type key built from the class name plus ".config".
     */
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.layer3.L3PeeringNode.config";

    private String name;
    private ObjectType subType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ObjectType getSubType() {
        return subType;
    }

    public void setSubType(ObjectType subType) {
        this.subType = subType;
    }
}
