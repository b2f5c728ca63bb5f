package com.pelvanix.model.aws.ec2.core;

import com.pelvanix.model.aws.AWSUtils;
import com.pelvanix.model.aws.core.AWSInstanceData;
import com.pelvanix.model.aws.ec2.AWSEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.protobufs.ObjectType;

/**
 * A AWS vendor object as its store program receives it, with the canonical object built from it.
 */
public class AWSVMEntity extends BaseCoreEntity<AWSEntity, AWSInstanceData> {

    public static final String ENTITY_TYPE = "com.pelvanix.model.aws.ec2.core.AWSVMEntity.inventory";

    /**
     * The guid of the object: built from the account and the resource id.
     */
    @Override
    public String getObjectGuid() {
        AWSEntity vendorObject = getVendorObject();
        return AWSUtils.getAWSEntityGuid(vendorObject.getAccountId(), ObjectType.AWS_INSTANCE, vendorObject.getEntityId());
    }

    @Override
    public String getEntityType() {
        return ENTITY_TYPE;
    }
}
