/*
 * Decodes a Base64 VPC attachment protobuf and refreshes the subnet sets and route table of an AWS
 * TGW attachment that must already be stored, then queues a connection mapping message between
 * that attachment's manager and the attachment. It never creates the attachment: if none is found,
 * the event is logged and no entities are returned. postExecute adds domain computation triggers
 * for advertised subnet change events.
 */
package com.pelvanix.programs.store.vmware.policymanager.vmc;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.dp.policyManager.VPCAttachmentMessage;
import com.pelvanix.model.aws.core.AWSTGWAttachment;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.policymanager.PolicyManagerEntity;
import com.pelvanix.model.vmware.policymanager.core.BasePolicyCoreEntity;
import com.pelvanix.programlibrary.EventUtils;
import com.pelvanix.programs.flow.ConnectionEntityMappingProgram;
import com.pelvanix.programs.store.vmware.policymanager.BaseNsxPolicyStoreConfigProgram;
import com.pelvanix.programs.utils.ProgramUtils;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class VMCVPCAttachmentStoreConfigProgram extends BaseNsxPolicyStoreConfigProgram {

    /**
     * Updates the AWS TGW VPC attachment from the VPC attachment SDM
     */
    @Override
    protected List<IEntity> transform(BasePolicyCoreEntity newObj, int customerId, final List<SelfDescribingMessageDO> sdms) {
        List<IEntity> entities = new ArrayList<>();
        try {
            PolicyManagerEntity vendorObj = newObj.getVendorObject();
            logger.info("Transforming VPC Attachment SDM SDM for attachId={} from managerId={}", vendorObj.getEntityId(), newObj.getVendorObject().getManagerId());

            // An invalid Base64 string or protobuf throws here and is caught below, leaving the
            // result empty.
            VPCAttachmentMessage vpcAttachmentMessage = VPCAttachmentMessage
                    .newBuilder()
                    .mergeFrom(Base64.getDecoder().decode(vendorObj.getEntityData()))
                    .build();

            // Uses the same type, account number and attach id scheme as the L3 connector
            // program's VPC attachment references, so both point at one object.
            String vpcAttachmentGuid = getGuidCreator().createGuid(ObjectType.AWS_TGW_ATTACHMENT, vpcAttachmentMessage.getAccountNumber(), vpcAttachmentMessage.getAttachId());
            // A plain get rather than get-or-create, so only attachments already in the store are
            // updated.
            AWSTGWAttachment vpcAttachment = (AWSTGWAttachment) sessionUtils.get(customerId, vpcAttachmentGuid, ObjectType.AWS_TGW_ATTACHMENT, BaseCoreEntity.PropertyName._canonical.name()).get();
            if(vpcAttachment == null){
                logger.error("AWS TGW VPC Attachment is null for guid={}", vpcAttachmentGuid);
                return entities;
            }
            // All three subnet sets are replaced from the message; an empty list clears the stored
            // set.
            vpcAttachment.setLearntSubnets(vpcAttachmentMessage.getLearntSubnetsList().stream()
                    .map(IpAddress::createFromCidr)
                    .collect(Collectors.toSet()));
            vpcAttachment.setSuccessfulAdvertisedSubnets(
                    vpcAttachmentMessage.getSuccessfulAdvertisedSubnetsList().stream()
                    .map(IpAddress::createFromCidr)
                    .collect(Collectors.toSet()));
            vpcAttachment.setFailedAdvertisedSubnets(vpcAttachmentMessage.getFailedAdvertisedSubnetsList().stream()
                    .map(IpAddress::createFromCidr)
                    .collect(Collectors.toSet()));

            //setting the info needed for mapping
            String rtbGuid = getGuidCreator().createGuid(ObjectType.AWS_TGW_ROUTE_TABLE, vpcAttachmentMessage.getShadowAccountNumber(), vpcAttachmentMessage.getRouteTableId());
            // The route table is keyed by the message's shadow account number, not by the
            // attachment's own account number.
            Reference routeTableRef = sessionUtils.createRef(customerId, rtbGuid, ObjectType.AWS_TGW_ROUTE_TABLE);

            vpcAttachment.setRouteTable(routeTableRef);

            //Create a connection mapping entity for the manager <--> VPC attachment
            SelfDescribingMessageDO connectionEntityAddSDM = ConnectionEntityMappingProgram.getConnectionEntityAddSDM(
                    customerId,
                    session.getSessionInitTime(),
                    newObj.getVendorObject().getManagerId(),
                    VMCVPCAttachmentStoreConfigProgram.class.getName(),
                    vpcAttachment.getManager().getModelKey(),
                    vpcAttachment.getModelKey(),
                    vpcAttachment.getSuccessfulAdvertisedSubnets(),
                    vpcAttachment.getLearntSubnets());
            // Built after the subnet sets are assigned, so the mapping carries the new subnets
            // rather than the stored ones.
            sdms.add(connectionEntityAddSDM);

            entities.add(vpcAttachment);
        } catch (Exception e) {
            CommonUtils.logException(logger, e, String.format("Exception occurred while processing vTGW Route Message for routeId=%s from managerId=%s",
                    newObj.getVendorObject().getEntityId(), newObj.getVendorObject().getManagerId()));
        }
        // Empty when the attachment was not found or processing threw.
        return entities;
    }

    @Override
    public List<SelfDescribingMessageDO> postExecute(List<SelfDescribingMessageDO> sdms) {
        // Unlike the L3 connector program, only advertised subnet change events are matched, and
        // every matching result is appended rather than just one.
        List<SelfDescribingMessageDO> outSdms = super.postExecute(sdms);

        //trigger domain computation - if advertised subnet change event
        outSdms.addAll(ProgramUtils.getFilteredSDMs(sdms,
                sdm -> "com.pelvanix.model.change".equals(sdm.getType()) &&
                        EventUtils.isAdvertisedSubnetsChangeEvent(EventUtils.getChangeEvent(sdm)),
                "com.pelvanix.model.change.AdminDomainVpnComputation", "L3GraphTrigger"));
        return outSdms;
    }
}
