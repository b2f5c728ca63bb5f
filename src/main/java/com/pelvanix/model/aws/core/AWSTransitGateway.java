/*
 * Holds a transit gateway's list of attachment references, and unlike its neighbours declares no
 * ENTITY_TYPE.
 */
package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * A canonical AWS object of the config store.
 */
public class AWSTransitGateway extends BaseDataEntity {
    /**
     * A list, so order is kept and the same reference may appear twice.
     */
    private List<Reference> attachments = new ArrayList<>();

    public List<Reference> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Reference> attachments) {
        this.attachments = attachments;
    }
}
