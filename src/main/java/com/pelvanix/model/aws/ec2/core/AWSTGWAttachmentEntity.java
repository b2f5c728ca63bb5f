package com.pelvanix.model.aws.ec2.core;

import com.pelvanix.model.aws.AWSUtils;
import com.pelvanix.model.aws.core.AWSTGWAttachment;
import com.pelvanix.model.aws.ec2.AWSEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.protobufs.ObjectType;

/**
 * A transit gateway attachment as received from AWS, mapped into an {@link AWSTGWAttachment}.
 */
public class AWSTGWAttachmentEntity extends BaseCoreEntity<AWSEntity, AWSTGWAttachment> {

    public static final String ENTITY_TYPE = "com.pelvanix.model.aws.ec2.TransitGatewayAttachment.inventory";

    /**
     * The guid of the canonical attachment: built from the account and the attachment id.
     */
    @Override
    public String getObjectGuid() {
        AWSEntity vendorObject = getVendorObject();
        return AWSUtils.getAWSEntityGuid(vendorObject.getAccountId(), ObjectType.AWS_TGW_ATTACHMENT,
                vendorObject.getEntityId());
    }

    @Override
    public String getEntityType() {
        return ENTITY_TYPE;
    }
}
