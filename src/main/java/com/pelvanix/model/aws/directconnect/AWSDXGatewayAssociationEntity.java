package com.pelvanix.model.aws.directconnect;

import com.pelvanix.model.aws.AWSUtils;
import com.pelvanix.model.aws.core.AWSDXGatewayAssociation;
import com.pelvanix.model.aws.ec2.AWSEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.protobufs.ObjectType;

/**
 * A AWS vendor object as its store program receives it, with the canonical object built from it.
 */
public class AWSDXGatewayAssociationEntity extends BaseCoreEntity<AWSEntity, AWSDXGatewayAssociation> {

    public static final String ENTITY_TYPE = "com.pelvanix.model.aws.directconnect.AWSDXGatewayAssociationEntity.inventory";

    /**
     * The guid of the object: built from the account and the resource id.
     */
    @Override
    public String getObjectGuid() {
        AWSEntity vendorObject = getVendorObject();
        return AWSUtils.getAWSEntityGuid(vendorObject.getAccountId(), ObjectType.AWS_DX_GATEWAY_ASSOCIATION, vendorObject.getEntityId());
    }

    @Override
    public String getEntityType() {
        return ENTITY_TYPE;
    }
}
