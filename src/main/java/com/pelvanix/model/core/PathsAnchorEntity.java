package com.pelvanix.model.core;

/**
 * Entity: paths anchor entity.
 */
public class PathsAnchorEntity extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.PathsAnchorEntity.config";

    private Reference anchorEntityRef;

    public Reference getAnchorEntityRef() {
        return anchorEntityRef;
    }

    public void setAnchorEntityRef(Reference anchorEntityRef) {
        this.anchorEntityRef = anchorEntityRef;
    }
}
