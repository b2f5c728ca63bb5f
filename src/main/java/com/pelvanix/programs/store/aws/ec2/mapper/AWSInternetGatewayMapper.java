/*
 * Fills an AWS internet gateway data object from its vendor record, for use by a store program.
 * map decodes the entity data and sets the vendor id, derived guid and asset identifier. It then
 * sets a reference to the account manager, builds VPC references from the attachments, and applies
 * tags and name. The entity must already carry its data object, since map writes into the one
 * returned by getDataObject. Checked exceptions are wrapped in a RuntimeException naming the
 * object guid, and runtime exceptions pass through unchanged.
 */
package com.pelvanix.programs.store.aws.ec2.mapper;

import com.amazonaws.services.ec2.model.InternetGateway;
import com.amazonaws.services.ec2.model.InternetGatewayAttachment;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.aws.AWSUtils;
import com.pelvanix.model.aws.core.AWSInternetGateway;
import com.pelvanix.model.aws.ec2.AWSEntity;
import com.pelvanix.model.aws.ec2.core.AWSInternetGatewayEntity;
import com.pelvanix.model.aws.ec2.core.AWSInternetGatewayExtended;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.session.ISession;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AWSInternetGatewayMapper extends AbstractAWSMapper<AWSInternetGatewayEntity> {
    public AWSInternetGatewayMapper(AWSInternetGatewayEntity coreObj, ISession session, int customerId,
        ListeningExecutorService executor, List<SelfDescribingMessageDO> sdms) {
        super(coreObj, session, customerId, executor, sdms);
    }

    @Override
    public final void map() {
        logger.info("Mapping data from vendor object {} type {} ", coreObj.getObjectGuid(), coreObj.getEntityType());
        AWSEntity vendorObj = coreObj.getVendorObject();
        AWSInternetGateway dataObj = coreObj.getDataObject();

        try {
            AWSInternetGatewayExtended internetGatewayExtended =
                AWSUtils.getAWSInternetGateway(vendorObj.getEntityData());
            InternetGateway internetGateway = internetGatewayExtended.getInternetGateway();

            // AWS account id
            String accountId = vendorObj.getAccountId();

            // AWS Internet Gateway id
            String internetGatewayId = internetGateway.getInternetGatewayId();
            dataObj.setVendorId(internetGatewayId);

            // AWS Internet Gateway Guid
            String ngwGuid = AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_INTERNET_GATEWAY, internetGatewayId);
            // The guid combines the account id and the gateway id, so the same gateway in two
            // accounts gets two guids.
            dataObj.setObjectGuid(ngwGuid);

            // Set Asset Identifier
            dataObj.setAssetIdentifier(internetGatewayId);

            // Set Manager
            dataObj.setManager(sessionUtils.createRef(customerId,
                AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_ACCOUNT_MANAGER, null),
                ObjectType.AWS_ACCOUNT_MANAGER));

            // get any VPC attached to IG
            Set<Reference> vpcs = new HashSet<>();
            // With null or empty attachments the loop is skipped and the gateway ends up with an
            // empty VPC set rather than null.
            if (NullOrEmpty.isFalse(internetGateway.getAttachments())) {
                // removeNulls drops null attachment entries, so each reference is built from a
                // real attachment's VPC id.
                for (InternetGatewayAttachment igAttachment : CommonUtils
                    .removeNulls(internetGateway.getAttachments())) {
                    vpcs.add(sessionUtils.createRef(customerId,
                        AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_VPC, igAttachment.getVpcId()),
                        ObjectType.AWS_VPC));
                }
            }
            // Set Tags and Name
            AWSUtils.setAWSTagsAndName(dataObj, internetGatewayId, internetGateway.getTags(), session, customerId, logger);
            // The VPC set is assigned after tags and name, replacing whatever set the data object
            // held before.
            dataObj.setVpcs(vpcs);

        } catch (Exception e) {
            // Runtime exceptions are rethrown as they are; only checked ones reach the wrapping
            // line below.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            throw new RuntimeException("Error in mapping vendor object " + coreObj.getObjectGuid(), e);
        }
    }

}
