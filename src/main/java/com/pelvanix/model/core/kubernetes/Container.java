/*
 * A BaseDataEntity recording a container's id, image id, image name and state as four unvalidated
 * strings.
 */
package com.pelvanix.model.core.kubernetes;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * Entity: container.
 */
public class Container extends BaseDataEntity {
    private String containerId;
    private String imageId;
    private String imageName;
    /**
     * A free-form string rather than an enum, so any value is accepted.
     */
    private String state;

    /**
     * Declared after the instance fields. Placement does not matter for a static constant.
     */
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.kubernetes.Container.config";

    public String getContainerId() {
        return containerId;
    }

    public void setContainerId(String containerId) {
        this.containerId = containerId;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
