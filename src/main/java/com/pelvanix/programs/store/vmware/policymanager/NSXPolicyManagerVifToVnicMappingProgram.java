/*
 * Finds the vNIC behind an NSX policy VIF and copies the VIF's logical port attachment id onto it.
 * The VIF arrives as a Base64-encoded protobuf inside the policy manager entity, and its JSON
 * payload is parsed into the NSX policy VirtualNetworkInterface model. transform sets the
 * policyManagerId field before calling setLportAttachmentIdForVnic, which reads it to build the
 * mapper and the manager GUID. The manager is then loaded from the session. For an on-prem SDDC
 * the lookup goes through a fabric node found by host id; for any other SDDC type the manager
 * itself is passed to VifToVnicMapper. The result holds the one updated vNIC, or is empty when the
 * manager, its SDDC type, the fabric node or the vNIC is not found.
 */
package com.pelvanix.programs.store.vmware.policymanager;

import com.google.common.base.Throwables;
import com.vmware.nsx_policy.model.VirtualNetworkInterface;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.dp.nsxt.Vif;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.policymanager.PolicyManagerEntity;
import com.pelvanix.model.vmware.policymanager.core.BasePolicyCoreEntity;
import com.pelvanix.model.vmware.policymanager.core.NSXPolicyManager;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerGuidCreator;
import com.pelvanix.model.vmware.policymanager.core.helper.PolicyManagerSddcType;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.modelnew.core.NSXTFabricNode;
import com.pelvanix.programs.store.vmware.nsx.mapper.VifToVnicMapper;
import com.pelvanix.programs.store.vmware.policymanager.deserializers.PolicyManagerCustomObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class NSXPolicyManagerVifToVnicMappingProgram extends BaseNsxPolicyStoreConfigProgram {

    /**
     * Overwritten at the start of each transform call and read later by
     * setLportAttachmentIdForVnic, so it must be assigned before that helper runs.
     */
    private String policyManagerId;

    @Override
    protected List<IEntity> transform(BasePolicyCoreEntity newObj, int customerId,
                                      List<SelfDescribingMessageDO> sdms) {
        List<IEntity> ret = new ArrayList<>();
        PolicyManagerEntity policyEntity = newObj.getVendorObject();
        // Only the host part of the manager id is kept; it keys both the manager GUID and the
        // VifToVnicMapper.
        policyManagerId = CommonUtils.extractHostname(policyEntity.getManagerId());
        logger.debug("Starting transform for {} customerId {}", policyEntity.getEntityId(), customerId);
        try {
            // Base64-decodes the entity data string and merges the bytes into a fresh Vif builder;
            // a decode or parse failure lands in the catch below.
            Vif vif = (Vif.Builder.class.cast(Vif.newBuilder().mergeFrom(Base64.decodeBase64(policyEntity.getEntityData().getBytes())))).build();
            ret.addAll(setLportAttachmentIdForVnic(customerId, vif));
            logger.info("Transformed Policy Manger entity for customerId={} and policyManagerId={}", customerId, policyEntity.getManagerId());
            return ret;
        } catch (Exception e) {
            logger.error("Error setting lportAttachmentId for vif={}", policyEntity.getEntityId());
            // Guava's propagate rethrows a RuntimeException as it is and wraps a checked exception
            // in a RuntimeException, so transform declares no checked exceptions.
            throw Throwables.propagate(e);
        }
    }

    private List<IEntity> setLportAttachmentIdForVnic(int customerId, Vif vifproto) throws Exception {
        // The protobuf carries the VIF as a JSON string, which is read with the
        // policy-manager-specific object mapper.
        VirtualNetworkInterface vif = PolicyManagerCustomObjectMapper.SINGLETON_INSTANCE.readValue(vifproto.getJsonVif(), VirtualNetworkInterface.class);

        VifToVnicMapper vifToVnicMapper = new VifToVnicMapper(policyManagerId, session, logger);
        String pmGuid = new PolicyManagerGuidCreator().getNSXPolicyManagerGuid(policyManagerId);
        Reference pmRef = sessionUtils.createRef(customerId, pmGuid, ObjectType.NSX_POLICY_MANAGER);
        NSXPolicyManager nsxPolicyManager = (NSXPolicyManager) session.get(pmRef.getModelKey(),
                BaseCoreEntity.PropertyName._canonical.name()).get();

        // Both the stored manager and its SDDC type are needed to choose the lookup path; without
        // either, nothing is returned.
        if (null != nsxPolicyManager && null != nsxPolicyManager.getSddcType()) {
            PolicyManagerSddcType sddcType = nsxPolicyManager.getSddcType();
            Vnic vnic = null;
            if (PolicyManagerSddcType.ONPREM.equals(sddcType)) {//on prem
                // The fabric node GUID combines the VIF's host id with the manager name, so the
                // same host under another manager gives a different node.
                String nodeGuid = new GenericGuid(vif.getHostId(), nsxPolicyManager.getName()).getGuid();
                ModelKey fnMK = sessionUtils.getOrCreateModelKey(customerId, nodeGuid,
                        ObjectType.NSXT_FABRIC_NODE);
                NSXTFabricNode fn = (NSXTFabricNode) session.get(fnMK,
                        BaseCoreEntity.PropertyName._canonical.name()).get();
                if (null != fn) {
                    vnic = vifToVnicMapper.getVnicForVif(customerId, vifproto.getManagedByServer(), vifproto.getInstanceUuid(), vif.getDeviceKey(), fn);
                }
            } else {
                vnic = vifToVnicMapper.getVnicForVif(customerId, vifproto.getManagedByServer(), vifproto.getInstanceUuid(), vif.getDeviceKey(), nsxPolicyManager);
            }
            if (vnic == null) {
                logger.warn("Vnic not found for vif externalId={}", vif.getExternalId());
                return Collections.emptyList();
            }
            // The vNIC is changed in place and handed back in the list so the caller can persist
            // it.
            vnic.setLportAttachmentId(vif.getLportAttachmentId());
            return Collections.<IEntity>singletonList(vnic);
        } else {
            logger.info("Could not fetch the Policy Manager from the DB {}", policyManagerId);
            return Collections.emptyList();
        }
    }


}
