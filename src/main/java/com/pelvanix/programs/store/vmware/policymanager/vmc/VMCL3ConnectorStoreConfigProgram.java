/*
 * Decodes a Base64 L3 connector protobuf from a policy manager entity into a VMware transit
 * gateway entity, one attachment entity per reported SDDC, and references to VPC attachments,
 * Direct Connect gateway associations and route tables. Alongside the entities it appends side
 * messages to the shared sdms list: generic reference updates that link the related objects back
 * to the gateway or SDDC group, connection mapping and connectivity event messages, and an
 * inventory change message for added or removed SDDC attachments. transform calls the helpers in a
 * fixed order and, on any exception, discards both its entities and every message it appended.
 * postExecute adds at most one domain computation trigger built from this batch's change events.
 */
package com.pelvanix.programs.store.vmware.policymanager.vmc;

import com.google.common.collect.Lists;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.policyManager.L3ConnectorMessage;
import com.pelvanix.model.aws.core.AWSDXGatewayAssociation;
import com.pelvanix.model.aws.core.AWSTGWAttachment;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.CustomEventInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.policymanager.PolicyManagerEntity;
import com.pelvanix.model.vmware.policymanager.core.BasePolicyCoreEntity;
import com.pelvanix.model.vmware.policymanager.core.NSXPolicyManager;
import com.pelvanix.model.vmware.vmc.core.SDDCAttachmentState;
import com.pelvanix.model.vmware.vmc.core.Sddc;
import com.pelvanix.model.vmware.vmc.core.VMCTGWSDDCAttachment;
import com.pelvanix.model.vmware.vmc.core.VMWareTransitGateway;
import com.pelvanix.programlibrary.EventUtils;
import com.pelvanix.programs.FieldUpdateData;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.flow.ConnectionEntityMappingProgram;
import com.pelvanix.programs.store.vmware.GenericReferenceUtils;
import com.pelvanix.programs.store.vmware.nsxt.NSXTSdmUtils;
import com.pelvanix.programs.store.vmware.policymanager.BaseNsxPolicyStoreConfigProgram;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.session.InventoryUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.kerby.util.Base64;

public class VMCL3ConnectorStoreConfigProgram extends BaseNsxPolicyStoreConfigProgram {

    @Override
    protected List<IEntity> transform(BasePolicyCoreEntity newObj, int customerId, final List<SelfDescribingMessageDO> sdms) {
        // Holds the SDDC attachment entities added by getSDDCAttachments; the gateway itself is
        // appended last, so it is returned only if every earlier step succeeded.
        List<IEntity> entities = new ArrayList<>();
        // Marks where this call's own messages begin so the catch block removes exactly those. For
        // example, with 3 messages on entry and 7 at failure, entries 3 to 6 are cleared and the
        // caller's original 3 remain.
        final int sdmCountBefore = sdms.size();

        try {
            PolicyManagerEntity l3ConnectorMsg = newObj.getVendorObject();
            logger.info("Transforming VMC L3Connector SDM for l3ConnectorId={} from managerId={}",
                    l3ConnectorMsg.getEntityId(), newObj.getVendorObject().getManagerId());

            // A payload that is not valid Base64 or not a valid L3ConnectorMessage throws here and
            // goes to the catch, which yields an empty result.
            L3ConnectorMessage l3ConnectorMessage = L3ConnectorMessage
                    .newBuilder()
                    .mergeFrom(Base64.decodeBase64(l3ConnectorMsg.getEntityData()))
                    .build();

            // The guid depends only on owner account number and connector id, so a connector
            // reported again resolves to the same stored gateway, loaded with its existing
            // attachments, while an unseen one is created.
            String l3ConnectorGuid = getGuidCreator().createGuid(ObjectType.VMWARE_TRANSIT_GATEWAY, l3ConnectorMessage.getOwnerAccountNumber(), l3ConnectorMessage.getId());
            VMWareTransitGateway vmwareTransitGateway = (VMWareTransitGateway) sessionUtils.getOrCreateObject(customerId, l3ConnectorGuid, ObjectType.VMWARE_TRANSIT_GATEWAY, BaseCoreEntity.PropertyName._canonical.name());
            vmwareTransitGateway.setVendorId(l3ConnectorMessage.getId());
            vmwareTransitGateway.setName(l3ConnectorMessage.getId());
            vmwareTransitGateway.setOrgId(l3ConnectorMessage.getOrgId());
            vmwareTransitGateway.setOwnerAccountId(l3ConnectorMessage.getOwnerAccountNumber());
            vmwareTransitGateway.setRegion(l3ConnectorMessage.getRegion());
            // Only a reference to the SDDC group is built from org id and deployment group id; the
            // group object itself is not loaded or created here.
            String groupGuid = getGuidCreator().createGuid(ObjectType.VMC_SDDC_GROUP, l3ConnectorMessage.getOrgId(), l3ConnectorMessage.getDeploymentGroupId());
            Reference sddcGroupRef = sessionUtils.createRef(customerId, groupGuid, ObjectType.VMC_SDDC_GROUP);
            vmwareTransitGateway.setSddcGroup(sddcGroupRef);
            // tgwRef uses the gateway's own guid; the helpers put its key into related objects so
            // they point back at this gateway.
            Reference tgwRef = sessionUtils.createRef(customerId, l3ConnectorGuid, ObjectType.VMWARE_TRANSIT_GATEWAY);

            Set<Reference> attachments = new HashSet<>();
            // Both helpers append messages to sdms, and the SDDC helper also appends its
            // attachment entities to entities; any exception they throw triggers the rollback
            // below.
            Set<Reference> vpcAttachments = getVPCAttachments(customerId, tgwRef, l3ConnectorMessage.getAwsAccountsList(), sdms);
            Set<Reference> sddcAttachments = getSDDCAttachments(customerId, l3ConnectorMessage.getOrgId(), tgwRef, sddcGroupRef, l3ConnectorMessage.getSddcsList(), l3ConnectorMessage.getOwnerAccountNumber(), sdms, entities);

            // checking added / removed vtgw attachment (object type 1289: the SDDC attachments)
            Set<Reference> oldSddcAttachments = vmwareTransitGateway.getAttachments().stream()
                    .filter(ref -> ref.getModelKey().getObjectType() == ObjectType.VMC_TGW_SDDC_ATTACHMENT_VALUE)
                    .collect(Collectors.toSet());
            // The old SDDC attachment references are read from the stored gateway before
            // setAttachments replaces them below; doing it afterwards would compare the new set
            // with itself and never report a change.
            InventoryUtils inventoryUtils = new InventoryUtils(session);
            // Compares old and new SDDC attachment sets; a null result is skipped, so nothing is
            // queued in that case.
            SelfDescribingMessageDO sdm = inventoryUtils.getInventoryChangeSDM(oldSddcAttachments, sddcAttachments, VMCL3ConnectorStoreConfigProgram.class.getCanonicalName());
            if (sdm != null) {
                sdms.add(sdm);
            }

            // The stored set is replaced by this union, so an attachment missing from the current
            // message drops off the gateway.
            attachments.addAll(sddcAttachments);
            attachments.addAll(vpcAttachments);
            vmwareTransitGateway.setAttachments(attachments);

            // Each association reference is paired with a queued message that sets the
            // association's associated gateway to this gateway.
            Set<Reference> dxGatewayAssociations = getDxGatewayAssociations(customerId, tgwRef, l3ConnectorMessage.getDxGwAssociationsList(), sdms);
            vmwareTransitGateway.setGatewayAssociations(dxGatewayAssociations);

            // Route tables are keyed by the gateway's owner account, the same scheme
            // getSDDCAttachments uses for each SDDC's route table.
            Set<Reference> routeTables = getRouteTables(customerId, l3ConnectorMessage.getOwnerAccountNumber(), l3ConnectorMessage.getRouteTableIdsList());
            vmwareTransitGateway.setRouteTables(routeTables);

            // Appended only after every step has succeeded, so a failure never returns a partly
            // filled gateway.
            entities.add(vmwareTransitGateway);
        } catch (Exception e) {
            // Clears the SDDC attachment entities already collected so the caller stores nothing
            // from a failed message.
            entities.clear();
            sdms.subList(sdmCountBefore, sdms.size()).clear();
            CommonUtils.logException(logger, e, String.format("Exception occurred while processing VMC L3Connector Message for l3ConnectorId=%s from managerId=%s",
                    newObj.getVendorObject().getEntityId(), newObj.getVendorObject().getManagerId()));
        }

        return entities;
    }

    /**
     * Builds a reference for each VPC attachment id listed under each external AWS account, keyed
     * by that account's number and the attach id. The attachments are not loaded or modified;
     * instead one generic reference message per attachment adds this gateway's key to its TGW
     * field. Empty account or attachment lists yield an empty set and no messages.
     */
    private Set<Reference> getVPCAttachments(int customerId, Reference tgwRef, List<L3ConnectorMessage.AWSExternalAccount> awsExternalAccountList, List<SelfDescribingMessageDO> sdms) {
        Set<Reference> attachments = new HashSet<>();

        for (L3ConnectorMessage.AWSExternalAccount awsExternalAccount: awsExternalAccountList) {
            for (L3ConnectorMessage.AWSExternalAccount.VPCAttachment attachment: awsExternalAccount.getVpcAttachmentIdsList()) {
                String attachmentGuid = getGuidCreator().createGuid(ObjectType.AWS_TGW_ATTACHMENT, awsExternalAccount.getAccountNumber(), attachment.getAttachId());
                Reference attachmentRef = sessionUtils.createRef(customerId, attachmentGuid, ObjectType.AWS_TGW_ATTACHMENT);

                attachments.add(attachmentRef);

                FieldUpdateData fieldUpdateData = GenericReferenceUtils.createFieldUpdateData(FieldUpdateData.ActionTypeEnum.ADD, AWSTGWAttachment.FieldsEnum.TGW.getFieldName(), Lists.newArrayList(tgwRef.getModelKey().getKey()));
                sdms.add(GenericReferenceUtils.createGenericReferenceSDM(attachmentRef.getModelKey().getKey(), Lists.newArrayList(fieldUpdateData),
                        customerId, attachment.getAttachId(), session.getSessionInitTime()));
            }
        }
        return attachments;
    }

    /**
     * Gets or creates one attachment entity per reported SDDC, fills its name, ids, subnets, route
     * table, state and gateway link, and returns their references. When the SDDC is already known,
     * it also queues a message adding the SDDC to the group and, if the SDDC's manager can be
     * loaded, a connection mapping message and possibly a connectivity event. Throws on session
     * failures, which transform turns into a full rollback.
     */
    private Set<Reference> getSDDCAttachments(int customerId, String orgId, Reference tgwRef, Reference sddcGroupRef, List<L3ConnectorMessage.SDDC> sddcsList,
                                              String ownerAccountNumber, List<SelfDescribingMessageDO> sdms,
                                              List<IEntity> entities) throws Exception {
        EntityAssociationService entityAssociationService = new EntityAssociationService(session);
        Set<Reference> sddcAttachments = new HashSet<>();

        for (L3ConnectorMessage.SDDC sddc: sddcsList) {
            // Keyed by org id and SDDC id, so an SDDC listed twice resolves to the same object and
            // adds only one reference to the set.
            String sddcAttachmentGuid = getGuidCreator().createGuid(ObjectType.VMC_TGW_SDDC_ATTACHMENT, orgId, sddc.getSddcId());
            VMCTGWSDDCAttachment vmcTgwSddcAttachment = (VMCTGWSDDCAttachment) sessionUtils.getOrCreateObject(customerId, sddcAttachmentGuid, ObjectType.VMC_TGW_SDDC_ATTACHMENT, BaseCoreEntity.PropertyName._canonical.name());

            vmcTgwSddcAttachment.setName(String.format("tgw-attach-sddc-%s", sddc.getSddcId()));
            // For org "o1" and SDDC "s1" this gives vendor id "o1-s1", while the name above is
            // "tgw-attach-sddc-s1".
            vmcTgwSddcAttachment.setVendorId(String.format("%s-%s", orgId, sddc.getSddcId()));
            // Both subnet sets are rebuilt from CIDR strings on every run; an empty list in the
            // message leaves an empty set.
            vmcTgwSddcAttachment.setSuccessfulAdvertisedSubnets(sddc.getSuccessfulAdvertisedSubnetsList().stream()
                    .map(IpAddress::createFromCidr)
                    .collect(Collectors.toSet()));
            vmcTgwSddcAttachment.setLearntSubnets(sddc.getLearntSubnetsList().stream()
                    .map(IpAddress::createFromCidr)
                    .collect(Collectors.toSet()));

            // The route table guid uses the gateway's owner account number with the SDDC's route
            // table id, not any account of the SDDC.
            String routeTableGuid = getGuidCreator().createGuid(ObjectType.AWS_TGW_ROUTE_TABLE, ownerAccountNumber, sddc.getRouteTableId());
            Reference routeTableRef = sessionUtils.createRef(customerId, routeTableGuid, ObjectType.AWS_TGW_ROUTE_TABLE);
            vmcTgwSddcAttachment.setRouteTable(routeTableRef);
            Reference sddcAttachmentRef = sessionUtils.createRef(customerId, sddcAttachmentGuid, ObjectType.VMC_TGW_SDDC_ATTACHMENT);

            // When no SDDC entity is associated with this id under the org, the attachment is
            // still stored, but without an SDDC link, group update, mapping or connectivity event.
            Set<Reference> sddcs = entityAssociationService.getAssociatedReferences(customerId, sddc.getSddcId(), ObjectType.VMC_SDDC, orgId);
            if (!sddcs.isEmpty()) {
                // Only the single associated SDDC reference is used, both for the link here and as
                // the target of the group update message below.
                vmcTgwSddcAttachment.setSddc(CommonUtils.firstAndOnlyOf(sddcs));
                FieldUpdateData fieldUpdateData = GenericReferenceUtils.createFieldUpdateData(FieldUpdateData.ActionTypeEnum.ADD, Sddc.FieldsEnum.GROUP.getFieldName(), Lists.newArrayList(sddcGroupRef.getModelKey().getKey()));
                sdms.add(GenericReferenceUtils.createGenericReferenceSDM(CommonUtils.firstAndOnlyOf(sddcs).getModelKey().getKey(), Lists.newArrayList(fieldUpdateData),
                        customerId, sddc.getSddcId(), session.getSessionInitTime()));


                //Create a connection mapping entity for the NSXTManager <--> TGW Attachment ordering
                NSXPolicyManager managerSDDC = getManagerForSDDC(CommonUtils.firstAndOnlyOf(sddcs).getModelKey());
                // The manager is null when the SDDC entity cannot be loaded from the session; then
                // no mapping or event is queued.
                if(managerSDDC != null) {
                    SelfDescribingMessageDO connectionEntityAddSDM = ConnectionEntityMappingProgram.getConnectionEntityAddSDM(
                            customerId,
                            session.getSessionInitTime(),
                            managerSDDC.getObjectGuid(),
                            VMCL3ConnectorStoreConfigProgram.class.getName(),
                            managerSDDC.getModelKey(),
                            sddcAttachmentRef.getModelKey(),
                            vmcTgwSddcAttachment.getSuccessfulAdvertisedSubnets(),
                            vmcTgwSddcAttachment.getLearntSubnets());
                    sdms.add(connectionEntityAddSDM);

                    // Must run before setState below, because the event compares the incoming
                    // state with the state still stored on the attachment; afterwards they would
                    // always match and no event would be produced.
                    SelfDescribingMessageDO sdmConnectivityEventSDM = getSDDCConnectivityStateEventSDM(sddc, vmcTgwSddcAttachment, managerSDDC.getModelKey(), tgwRef, sddcAttachmentRef, sddcGroupRef);
                    if(sdmConnectivityEventSDM != null){
                        sdms.add(sdmConnectivityEventSDM);
                    }

                }
            }
            // Now records the incoming state, which the next run compares against.
            vmcTgwSddcAttachment.setState(sddc.getState());
            vmcTgwSddcAttachment.setTgw(tgwRef);

            entities.add(vmcTgwSddcAttachment);
            sddcAttachments.add(sddcAttachmentRef);
        }
        return sddcAttachments;
    }

    /**
     * Builds one reference per Direct Connect gateway association, keyed by the association's own
     * owner account number and id, and queues a message adding this gateway's key to its
     * associated gateway field. The associations are referenced, never loaded.
     */
    private Set<Reference> getDxGatewayAssociations(int customerId, Reference tgwRef, List<L3ConnectorMessage.DxGWAssociation> dxGWAssociationsList, List<SelfDescribingMessageDO> sdms) {
        Set<Reference> dxGwAssociaitons = new HashSet<>();

        for (L3ConnectorMessage.DxGWAssociation dxGWAssociation: dxGWAssociationsList) {
            String dxAssocGuid = getGuidCreator().createGuid(ObjectType.AWS_DX_GATEWAY_ASSOCIATION, dxGWAssociation.getOwnerAccountNumber(), dxGWAssociation.getId());
            Reference associationRef = sessionUtils.createRef(customerId, dxAssocGuid, ObjectType.AWS_DX_GATEWAY_ASSOCIATION);

            dxGwAssociaitons.add(associationRef);

            FieldUpdateData fieldUpdateData = GenericReferenceUtils.createFieldUpdateData(FieldUpdateData.ActionTypeEnum.ADD, AWSDXGatewayAssociation.FieldsEnum.ASSOCIATEDGATEWAY.getFieldName(), Lists.newArrayList(tgwRef.getModelKey().getKey()));
            sdms.add(GenericReferenceUtils.createGenericReferenceSDM(associationRef.getModelKey().getKey(), Lists.newArrayList(fieldUpdateData), customerId, dxGWAssociation.getId(), session.getSessionInitTime()));
        }
        return dxGwAssociaitons;
    }

    /**
     * Maps each route table id to a reference under the owner account; duplicate ids collapse into
     * one reference in the set.
     */
    private Set<Reference> getRouteTables(int customerId, String ownerAccountNumber, List<String> routeTableIds) {
        Set<Reference> routeTables = new HashSet<>();

        for(String rtbId: routeTableIds){
            String rtbGuid = getGuidCreator().createGuid(ObjectType.AWS_TGW_ROUTE_TABLE, ownerAccountNumber, rtbId);
            Reference rtbRef = sessionUtils.createRef(customerId, rtbGuid, ObjectType.AWS_TGW_ROUTE_TABLE);
            routeTables.add(rtbRef);
        }
        return routeTables;
    }

    /**
     * function to get the manager for the given SDDC
     */
    private NSXPolicyManager getManagerForSDDC(final ModelKey sddcMk) throws ExecutionException, InterruptedException {
        // Blocks on the session future; a missing SDDC is logged and yields null, which the caller
        // treats as no manager.
        final Sddc sddc = (Sddc) session.get(sddcMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        if(sddc == null) {
            logger.error("SDDC is null for mk={}", sddcMk);
            return null;
        }

        // Loads the manager through the SDDC's manager reference, again waiting on the future.
        return (NSXPolicyManager) session.get(sddc.getManager().getModelKey(),  BaseCoreEntity.PropertyName._canonical.name()).get();

    }

    @Override
    public List<SelfDescribingMessageDO> postExecute(List<SelfDescribingMessageDO> sdms) {
        // The parent's output is kept, and at most one extra trigger message is appended to it.
        List<SelfDescribingMessageDO> outSdms = super.postExecute(sdms);
        //trigger domain computation - if tgw attachment create change event or advertised subnet change event
        List<SelfDescribingMessageDO> vpnDomainComputationSdms = new ArrayList<>();
        // Selects change events in the batch that either create an SDDC TGW attachment or change
        // advertised subnets, passing the computation type and trigger label to getFilteredSDMs.
        vpnDomainComputationSdms.addAll( ProgramUtils.getFilteredSDMs(sdms,
                sdm -> "com.pelvanix.model.change".equals(sdm.getType()) &&
                        (EventUtils.isCreateChangeEventOfOT(EventUtils.getChangeEvent(sdm), ObjectType.VMC_TGW_SDDC_ATTACHMENT) || EventUtils.isAdvertisedSubnetsChangeEvent(EventUtils.getChangeEvent(sdm))),
                "com.pelvanix.model.change.AdminDomainVpnComputation", "L3GraphTrigger"));
        //we only need one sdm
        if (NullOrEmpty.isFalse(vpnDomainComputationSdms)) outSdms.add(vpnDomainComputationSdms.iterator().next());
        return outSdms;
    }

    /**
     * Returns an OPEN or CLOSE connectivity-failed event only when the incoming state differs,
     * ignoring case, from the stored one. For example, stored "AVAILABLE" and incoming "failed"
     * opens the event, stored "FAILED" and incoming "AVAILABLE" closes it, and equal states return
     * null. The caller sets the attachment's SDDC before calling, which the event needs as its
     * subject.
     */
    private SelfDescribingMessageDO getSDDCConnectivityStateEventSDM(L3ConnectorMessage.SDDC sddc, VMCTGWSDDCAttachment vmcTgwSddcAttachment, ModelKey managerMk, Reference tgwRef, Reference sddcAttachmentRef, Reference sddcGroupRef) {
        if(!sddc.getState().equalsIgnoreCase(vmcTgwSddcAttachment.getState())){
            // Either the connectivity state is just changed from an already created SDDC TGW attachment OR its a new attachment with connectivity state not available
            if(SDDCAttachmentState.FAILED.name().equalsIgnoreCase(sddc.getState())) {
                // The event carries the manager, gateway, attachment and SDDC group keys as
                // related objects and the SDDC as its subject.
                return NSXTSdmUtils.createCustomEventSDM(ObjectType.VMCSDDCTGWConnectivityFailedEvent,vmcTgwSddcAttachment.getSddc().getModelKey(), Lists.newArrayList(managerMk, tgwRef.getModelKey(), sddcAttachmentRef.getModelKey(), sddcGroupRef.getModelKey()),managerMk, CustomEventInfo.OperationType.OPEN, session.getSessionInitTime());
            }
            //Close the alert if the state was not failed - this could mean that it was created successfully or became available
            return NSXTSdmUtils.createCustomEventSDM(ObjectType.VMCSDDCTGWConnectivityFailedEvent,vmcTgwSddcAttachment.getSddc().getModelKey(), Lists.newArrayList(managerMk, tgwRef.getModelKey(), sddcAttachmentRef.getModelKey(), sddcGroupRef.getModelKey()),managerMk, CustomEventInfo.OperationType.CLOSE, session.getSessionInitTime());
        }
        // No state change means no event is emitted.
        return null;
    }

}
