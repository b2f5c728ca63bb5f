/*
 * Maps one AWS transit gateway attachment vendor record into a single canonical attachment object
 * for a customer, and stores no vendor record for it. transform decodes the vendor payload and
 * finds or creates the canonical object by a GUID built from the account, the object type and the
 * attachment id. It then fills in the identity, state, tags and account-manager reference and, for
 * VPC attachments only, a VPC reference. getManagerRef supplies the account-manager reference that
 * transform sets.
 */
package com.pelvanix.programs.store.aws.ec2;

import com.amazonaws.services.ec2.model.TransitGatewayAttachment;
import com.google.common.base.Throwables;
import com.pelvanix.model.aws.AWSUtils;
import com.pelvanix.model.aws.core.AWSTGWAttachment;
import com.pelvanix.model.aws.ec2.AWSEntity;
import com.pelvanix.model.aws.ec2.core.AWSTGWAttachmentEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.GenericStoreConfigProgram;
import com.pelvanix.storage.common.ConfigKey;

import java.util.ArrayList;
import java.util.List;

public class AWSTGWAttachmentStoreConfigProgram extends GenericStoreConfigProgram<AWSTGWAttachmentEntity> {

    @Override
    protected List<IEntity> transform(AWSTGWAttachmentEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        List<IEntity> entities = new ArrayList<>();
        logger.info("Mapping data from vendor object {} type {} for customerId {}",
                newObj.getObjectGuid(), newObj.getEntityType(), customerId);
        AWSEntity vendorObj = (AWSEntity) newObj.getVendorObject();
        try {
            // The entity data is decoded into the AWS SDK attachment type; its attachment id feeds
            // the GUID, the asset identifier and the vendor id below.
            com.amazonaws.services.ec2.model.TransitGatewayAttachment attachment = AWSUtils.getTransitGatewayAttachment(vendorObj.getEntityData());
            String accountId = vendorObj.getAccountId();
            String attachmentGuid = AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_TGW_ATTACHMENT, attachment.getTransitGatewayAttachmentId());
            // Fetches the existing canonical attachment for this GUID or creates one, so the same
            // attachment always resolves to the same object.
            AWSTGWAttachment attachmentObject = (AWSTGWAttachment)this.sessionUtils.getOrCreateObject(customerId, attachmentGuid, ObjectType.AWS_TGW_ATTACHMENT, BaseCoreEntity.PropertyName._canonical.name());
            AWSUtils.setAWSTagsAndName(attachmentObject, attachment.getTransitGatewayAttachmentId(), attachment.getTags(), this.session, customerId, this.logger);
            attachmentObject.setAssetIdentifier(attachment.getTransitGatewayAttachmentId());
            attachmentObject.setVendorId(attachment.getTransitGatewayAttachmentId());
            attachmentObject.setState(attachment.getState());
            attachmentObject.setManager(this.getManagerRef(newObj, customerId));
            // Only VPC attachments get a resource reference: a resource type of "vpc" links to the
            // VPC GUID, and any other type leaves the resource unset. That GUID uses the resource
            // owner's account rather than the attachment's, so a VPC owned by another account
            // resolves under that account.
            if (attachment.getResourceType().equals("vpc")) {
                String vpcGuid = AWSUtils.getAWSEntityGuid(attachment.getResourceOwnerId(), ObjectType.AWS_VPC, attachment.getResourceId());
                attachmentObject.setResource(this.sessionUtils.createRef(customerId, vpcGuid, ObjectType.AWS_VPC));
            }
            entities.add(attachmentObject);
            logger.info("Successfully transformed AWS TGW Attachment entity {} for Transit Gateway {} for customerId {}", new Object[]{attachmentGuid, attachment.getTransitGatewayId(), customerId});
            return entities;
        }
        catch (Exception e) {
            // Runtime exceptions are rethrown unchanged; checked ones are wrapped with the vendor
            // GUID and the customer id.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            throw new RuntimeException("Error in mapping vendor object " + newObj.getObjectGuid() + " for customer Id " + customerId, e);
        }
    }
    @Override
    protected boolean shouldStoreVendorEntity() {
        // Vendor records are not stored for this type, and storeVendorEntity below has an empty
        // body to match.
        return false;
    }

    @Override
    protected Reference getManagerRef(AWSTGWAttachmentEntity newObj, int customerId) {
        // The account-manager GUID is built from the account id alone, with a null entity id, so
        // every attachment in one account points at the same manager.
        String accountGuid = AWSUtils.getAWSEntityGuid(((AWSEntity) newObj.getVendorObject()).getAccountId(), ObjectType.AWS_ACCOUNT_MANAGER, null);
        return this.sessionUtils.createRef(customerId, accountGuid, ObjectType.AWS_ACCOUNT_MANAGER);
    }

    @Override
    protected void storeVendorEntity(AWSTGWAttachmentEntity entity, String propertyName, long timestamp, ConfigKey key) {

    }

    @Override
    protected AWSTGWAttachmentEntity createCoreEntityInstance() {
        return new AWSTGWAttachmentEntity();
    }

    @Override
    protected String getVendorType() {
        return VendorType.aws.name();
    }
}
