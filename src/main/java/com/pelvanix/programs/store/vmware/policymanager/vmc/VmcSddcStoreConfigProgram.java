/*
 * Decodes a Base64-encoded VMCSddc protobuf carried by a policy-manager entity and turns it into a
 * stored Sddc entity with its descriptive fields and its manager, NSX manager, vCenter and org
 * references. transform does the work and, besides its returned list, appends messages to the
 * caller's sdms list: one that adds the SDDC reference to the NSX policy manager's SDDC field and,
 * while the linked VC manager has no SDDC, one that asks for the SDDC-to-VC association. The
 * policy manager and its vCenter must already be stored; if either is missing, transform returns
 * an empty list.
 */
package com.pelvanix.programs.store.vmware.policymanager.vmc;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.policyManager.VMCSddc;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.protobufs.VmcSddcVCenterAssocationProto;
import com.pelvanix.model.vmware.policymanager.PolicyManagerEntity;
import com.pelvanix.model.vmware.policymanager.core.BasePolicyCoreEntity;
import com.pelvanix.model.vmware.policymanager.core.NSXPolicyManager;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerGuidCreator;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.model.vmware.vmc.core.Sddc;
import com.pelvanix.programs.FieldUpdateData;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.store.vmware.GenericReferenceUtils;
import com.pelvanix.programs.store.vmware.policymanager.BaseNsxPolicyStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcpolicymanagermappings.PolicyManagerMappingFunctions;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

/**
 * This program stores the VMC Sddc entity into the config store as {@link Sddc}.
 */
public class VmcSddcStoreConfigProgram extends BaseNsxPolicyStoreConfigProgram {

    /**
     * Returns a one-element list holding the Sddc only when every lookup succeeds; each early
     * return gives an empty list, but messages already appended to sdms stay there. Any exception
     * is logged and rethrown unchecked.
     */
    @Override
    protected List<IEntity> transform(BasePolicyCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        logger.info("Transforming entityType={}, entityId={}, managerId={} for customerId={}",
                newObj.getVendorObject().getEntityType(),
                newObj.getVendorObject().getEntityId(),
                newObj.getVendorObject().getManagerId(),
                customerId);
        List<IEntity> ret = new ArrayList<>();
        PolicyManagerEntity policyManagerEntity = newObj.getVendorObject();
        // Only the hostname part of the manager id is kept; it feeds the SDDC guid, the policy
        // manager guid lookup and the manager-update message.
        String managerId = CommonUtils.extractHostname(policyManagerEntity.getManagerId());
        PolicyManagerGuidCreator guidCreator = getGuidCreator();

        try {
            // The entity data is Base64 text of a serialized VMCSddc; malformed Base64 or protobuf
            // bytes throw and end in the catch below.
            VMCSddc sddc = VMCSddc.parseFrom(
                    Base64.getDecoder().decode(policyManagerEntity.getEntityData()));
            String orgId = sddc.getOrgid();
            String orgName = sddc.getOrgName();
            EntityAssociationService entityAssociationService = new EntityAssociationService(session);
            // The vendor SDDC id is prefixed with the org id, so org "o1" and SDDC "s9" give
            // "o1-s9", which together with managerId forms the guid.
            String sddcId = String.format("%s-%s", orgId, sddc.getId());
            String sddcGuid = guidCreator.createGuid(ObjectType.VMC_SDDC, managerId, sddcId);
            // An SDDC already stored under this guid is returned rather than a new one, so fields
            // not set below, such as the group, keep their earlier values.
            Sddc vmcSddc = sessionUtils.getOrCreateObject(
                    customerId,
                    sddcGuid,
                    ObjectType.VMC_SDDC,
                    BaseCoreEntity.PropertyName._canonical.name());

            vmcSddc.setManager(getManagerRef(newObj, customerId));
            vmcSddc.setName(sddc.getName());
            vmcSddc.setVendorId(sddc.getId());
            vmcSddc.setOrgId(orgId);
            vmcSddc.setOrgName(orgName);
            // Each IP is stored as a /32 endpoint address, that is a single host.
            vmcSddc.setVcPrivateIp(IpAddress.create(sddc.getVcPrivateIp(), 32, IPAddressType.ENDPOINT));
            vmcSddc.setVcPublicIp(IpAddress.create(sddc.getVcPublicIp(), 32, IPAddressType.ENDPOINT));
            vmcSddc.setVcFqdn(sddc.getVcFqdn());
            vmcSddc.setNsxMgrPrivateIp(IpAddress.create(sddc.getNsxMgrPrivateIp(), 32, IPAddressType.ENDPOINT));
            vmcSddc.setNsxMgrFqdn(sddc.getNsxMgrFqdn());
            vmcSddc.setNumHosts(sddc.getNumHosts());
            vmcSddc.setRegion(sddc.getRegion());
            // The policy manager is looked up here rather than earlier; if it is missing, nothing
            // is returned and no message is appended to sdms.
            NSXPolicyManager pm = getNsxPolicyManager(customerId, guidCreator, managerId);
            if (pm == null) {
                logger.warn("Skipping storage of SDDC entity {} since associated policy manager does not exist",
                        policyManagerEntity.getEntityId());
                return ret;
            }
            vmcSddc.setNsxManager(new Reference(pm.getModelKey()));
            // The reference is built from the same guid and type as the entity, so its model key
            // identifies this SDDC in the messages and association below.
            Reference sddcRef = sessionUtils.createRef(customerId, sddcGuid, ObjectType.VMC_SDDC);
            // update nsx policy manager sddc list
            sdms.add(getSDMtoSetSDDCRefInManager(pm.getModelKey(), sddcRef.getModelKey(), managerId));
            // The association is added before the vCenter checks, so it happens even when those
            // checks end the method early.
            entityAssociationService.add(customerId, sddcRef.getModelKey(), orgId, sddc.getId());

            // update vc reference in sddc
            if (NullOrEmpty.isTrue(pm.getVCenters())) {
                logger.warn("Skipping storage of SDDC entity {} since associated VCenter manager does not exist",
                        policyManagerEntity.getEntityId());
                return ret;
            }
            // Only the first vCenter in the manager's set is used, so when there are several the
            // set's iteration order decides which one.
            vmcSddc.setVCenter(pm.getVCenters().iterator().next());
            PolicyManagerMappingFunctions pmMappingFunctions = new PolicyManagerMappingFunctions(session);
            // This second check looks at the VC managers mapped to the policy manager, not at the
            // manager's own vCenter references.
            Set<VCManager> vcManager = pmMappingFunctions.getVCManagersForPolicy(
                    customerId,
                    pm.getModelKey());

            if (NullOrEmpty.isTrue(vcManager)) {
                logger.warn("Skipping storage of SDDC entity {} since associated VCenter manager does not exist",
                        policyManagerEntity.getEntityId());
                return ret;
            }
            // Emit an SDDC to VC association if the VC has no SDDC yet
            if (vcManager.iterator().next().getSddc() == null) {
                // The message pairs this SDDC's key with the first vCenter's key and uses the
                // first VC manager's id as hash key; it is sent only while that VC manager has no
                // SDDC, so an existing link is not replaced here.
                sdms.add(
                        getSddcVcAssociationSdm(
                                customerId,
                                currentTime,
                                sessionUtils.createRef(customerId, sddcGuid, ObjectType.VMC_SDDC).getModelKey(),
                                pm.getVCenters().iterator().next().getModelKey(),
                                vcManager.iterator().next().getManagerId()));
            }
            // update org reference in sddc
            String orgGuid = getGuidCreator().createGuid(ObjectType.VMC_ORG, orgId, orgId);
            vmcSddc.setOrg(sessionUtils.createRef(customerId, orgGuid, ObjectType.VMC_ORG));
            if (vmcSddc.getGroup() != null) {
                // Clear the group unless a TGW SDDC Attachment has been discovered
                String sddcAttachmentGuid = getGuidCreator().createGuid(ObjectType.VMC_TGW_SDDC_ATTACHMENT, orgId, sddc.getId());
                // The attachment guid is built from the org id and vendor SDDC id, without the org
                // prefix used in the SDDC guid.
                Reference sddcAttachmentRef = sessionUtils.createRef(customerId, sddcAttachmentGuid, ObjectType.VMC_TGW_SDDC_ATTACHMENT);
                // An existing group is kept only when a TGW SDDC attachment with this guid exists.
                if (!sessionUtils.checkEntityExistence(sddcAttachmentRef)) {
                    vmcSddc.setGroup(null);
                }
            }
            // The Sddc is added only after every check has passed.
            ret.add(vmcSddc);
        } catch (Exception ex) {
            logger.error("Error transforming VMC Org DTO object for entity {}.", policyManagerEntity.getEntityId(), ex);
            // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked
            // ones in a RuntimeException.
            throw Throwables.propagate(ex);
        }

        return ret;
    }

    /**
     * Reads the canonical NSX policy manager whose guid is derived from the hostname; returns null
     * and logs a warning when none is stored.
     */
    private NSXPolicyManager getNsxPolicyManager(int customerId, PolicyManagerGuidCreator guidCreator, String policyManagerId) throws Exception {
        String pmGuid = guidCreator.getNSXPolicyManagerGuid(policyManagerId);
        NSXPolicyManager pm = sessionUtils.<NSXPolicyManager>get(
                customerId,
                pmGuid,
                ObjectType.NSX_POLICY_MANAGER,
                BaseCoreEntity.PropertyName._canonical.name()).get();
        if (pm == null) {
            logger.warn("Cannot find policy manager for id {}", policyManagerId);
            return null;
        }
        return pm;
    }

    /**
     * Create SelfDescribingMessageDO for SDDC to VC association.
     *
     * @param customerId     Customer id.
     * @param currentTime    timestamp of the message.
     * @param sddcModelKey   sddc key.
     * @param vcModelKey     vc model Key.
     * @param vcManagerId    vc manager id.
     * @return SDM of SDDC to VC association.
     */
    @VisibleForTesting
    static SelfDescribingMessageDO getSddcVcAssociationSdm(
            int customerId,
            long currentTime,
            ModelKey sddcModelKey,
            ModelKey vcModelKey,
            String vcManagerId) {
        VmcSddcVCenterAssocationProto message = VmcSddcVCenterAssocationProto.newBuilder()
                .setSddcMk(sddcModelKey.toMkProto())
                .setVcMk(vcModelKey.toMkProto())
                .build();
        // The message carries exactly one payload, the association proto, which matches the
        // single-payload check in VmcSddcVCenterAssociationProgram; the caller's time becomes the
        // message timestamp.
        SelfDescribingMessageDO associationSDM = SelfDescribingMessageDO.newBuilder()
                .setCustomerId(customerId)
                .setType("com.pelvanix.model.change.VmcSddcCreated")
                .setSourceId(VmcSddcStoreConfigProgram.class.getName())
                .setHashKey(vcManagerId)
                .setTimestamp(currentTime)
                .addPayloads(message.toByteString())
                .build();
        return associationSDM;
    }

    /**
     * Builds an ADD update on the manager's SDDC field holding the SDDC key; the customer id comes
     * from the manager's model key and the time from the session's init time.
     */
    private SelfDescribingMessageDO getSDMtoSetSDDCRefInManager(ModelKey managerMk, ModelKey sddcMk,
                                                                String managerId) {
        FieldUpdateData fieldUpdateData = GenericReferenceUtils.createFieldUpdateData(
                FieldUpdateData.ActionTypeEnum.ADD,
                NSXPolicyManager.FieldsEnum.SDDC.getFieldName(),
                Lists.newArrayList(sddcMk.getKey()));
        return GenericReferenceUtils.createGenericReferenceSDM(
                managerMk.getKey(),
                Lists.newArrayList(fieldUpdateData),
                managerMk.getCustomerId(),
                managerId, session.getSessionInitTime());
    }

}
