package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * The attachment of a resource (a VPC, VPN, peering, ...) to an AWS transit gateway.
 */
public class AWSTGWAttachment extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSTGWAttachment.config";

    /** The attachment state as AWS reports it, e.g. "available". */
    private String state;
    /** The attached resource; set for VPC attachments. */
    private Reference resource;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Reference getResource() {
        return resource;
    }

    public void setResource(Reference resource) {
        this.resource = resource;
    }
}
