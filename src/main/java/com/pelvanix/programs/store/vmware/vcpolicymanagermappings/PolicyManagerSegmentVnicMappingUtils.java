/*
 * Builds change-event messages that record a vnic moving between layer-2 segments, and reads or
 * edits the segment reference held on a vnic. The two prepare methods wrap a protobuf mapping
 * payload in a SelfDescribingMessageDO stamped with the vnic's customer id and the current clock
 * time. The getters load canonical entities through the caller's ISession.
 * removeVnicFromOldL2IdAssociation drops the vnic's id associations under every VC manager tied to
 * the old segment's policy manager. getSegmentRefForVnic and setSegmentInVnic use the
 * associated-L2 list for vnics that ModelUtils.isNsxtWithPolicyVnic accepts, and the single
 * layer-2 network field for all others.
 */
package com.pelvanix.programs.store.vmware.vcpolicymanagermappings;

import com.google.protobuf.ByteString;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.policyManager.VMCVnicL2Mapping;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.protobufs.NNICL2Mapping;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerSegment;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.storage.session.ISession;

import java.util.Base64;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Utility functions to update Policy Manager Segment and Vnic mappings.
 */

public class PolicyManagerSegmentVnicMappingUtils {

    /**
     * vnicMk must be non-null because its key and customer id are always read, while either L2 key
     * may be null and then leaves its field unset. The new L2 key is written with toString but the
     * old and vnic keys with getKey, and the payload is the mapping's raw protobuf bytes.
     */
    public static SelfDescribingMessageDO prepareUpdateSegmentInVnicSdm(ModelKey vnicMk,
            ModelKey oldL2Mk, ModelKey newL2Mk, String sourceId, String hashKey, String eventType) {
        VMCVnicL2Mapping.Builder vmcVnicL2MappingBuilder = VMCVnicL2Mapping.newBuilder();
        if (null != newL2Mk) {
            vmcVnicL2MappingBuilder.setNewL2ModelKey(newL2Mk.toString());
        }
        if (null != oldL2Mk) {
            vmcVnicL2MappingBuilder.setOldL2ModelKey(oldL2Mk.getKey());
        }
        vmcVnicL2MappingBuilder.setVnicModelKey(vnicMk.getKey());

        SelfDescribingMessageDO.Builder builder = SelfDescribingMessageDO.newBuilder();
        builder.setSourceId(sourceId).setCustomerId(vnicMk.getCustomerId()).setHashKey(hashKey)
                .setTimestamp(Clock.instance().getCurrentTimeMillis()).setType(eventType)
                .addPayloads(vmcVnicL2MappingBuilder.build().toByteString());
        return builder.build();
    }

    /**
     * Unlike prepareUpdateSegmentInVnicSdm, the message type is fixed rather than passed in. The
     * payload is the serialized NNICL2Mapping turned into Base64 text and stored as UTF-8 bytes,
     * so readers must decode both layers. A null l2Mk leaves the L2 key unset.
     */
    public static SelfDescribingMessageDO prepareUpdateVnicRefsInSegmentSdm(ModelKey vnicMk,
        ModelKey l2Mk, String sourceId, String hashKey, NNICL2Mapping.NNICL2MappingType nnicL2MappingType) {
        NNICL2Mapping.Builder vmcVnicL2MappingBuilder = NNICL2Mapping.newBuilder();
        if (null != l2Mk) {
            vmcVnicL2MappingBuilder.setL2ModelKey(l2Mk.getKey());
        }
        vmcVnicL2MappingBuilder.setNnicModelKey(vnicMk.getKey());
        vmcVnicL2MappingBuilder.setMappingType(nnicL2MappingType);

        SelfDescribingMessageDO.Builder builder = SelfDescribingMessageDO.newBuilder();
        builder.setSourceId(sourceId).setCustomerId(vnicMk.getCustomerId()).setHashKey(hashKey)
                .setTimestamp(Clock.instance().getCurrentTimeMillis())
                .setType("com.pelvanix.model.change.MapNNICLayer2").addPayloads(
                ByteString.copyFromUtf8(Base64.getEncoder().encodeToString(vmcVnicL2MappingBuilder.build().toByteArray())));
        return builder.build();
    }

    /**
     * The canonical entity stored at the key is cast to the expected type, so a key of another
     * entity type fails with ClassCastException; getVMInstanceUUIDForVnic treats a null result as
     * a missing entity.
     */
    public static PolicyManagerSegment getSegment(ModelKey segmentMk, ISession session) throws Exception {
        return (PolicyManagerSegment) session.get(segmentMk, 
            BaseCoreEntity.PropertyName._canonical.name()).get();
    }

    public static Vnic getVnic(ModelKey vnicMk, ISession session) throws Exception {
        return (Vnic) session.get(vnicMk, BaseCoreEntity.PropertyName._canonical.name() ).get();
    } 

    /**
     * Returns null when the vnic cannot be loaded, otherwise delegates to the overload that takes
     * the loaded vnic.
     */
    public static String getVMInstanceUUIDForVnic(ModelKey vnicMk, ISession session) throws Exception {
        Vnic vnic = getVnic(vnicMk, session);
        if(vnic == null) {
            return null;
        }
        return getVMInstanceUUIDForVnic(session, vnic);
    }

    /**
     * Looks up the VM referenced by the vnic and returns its VM UUID,
     * or null if the vnic has no VM reference or the VM is not found.
     */
    public static String getVMInstanceUUIDForVnic(ISession session, Vnic vnic) throws Exception {
        if(vnic.getVirtualMachine() == null) {
            return null;
        }
        VirtualMachineData vm  = (VirtualMachineData) session.get(vnic.getVirtualMachine().getModelKey(),
                                  BaseCoreEntity.PropertyName._canonical.name() ).get();
        if(vm == null ) {
            return null;
        }
        return vm.getVmUUID();
    }

    /**
     * oldL2ModelKey arrives as a string and is parsed with ModelKey.create. Each association is
     * removed by namespace (a VC manager's name) and uuid (the segment's realized id). A missing
     * segment or an empty VC set only logs and removes nothing.
     */
    public static void removeVnicFromOldL2IdAssociation(ISession session, ModelKey vnicMk, 
                                  String oldL2ModelKey, Logger logger) throws Exception {
        logger.info("Removing vnic ref {} from old l2s {} IdAssociationEntity", vnicMk, oldL2ModelKey);
        PolicyManagerSegment segment = (PolicyManagerSegment) session.get(ModelKey.create(oldL2ModelKey), 
                BaseCoreEntity.PropertyName._canonical.name()).get();
        if(segment == null) {
            logger.info("Policy Manager Segment mk={} does not exists.", oldL2ModelKey);
            return;
        }
        // Association entities are keyed by the realized id, not by the segment's model key, so
        // this value is needed for every removal below.
        String realizedSegmentId = segment.getRealizedSegmentId(); 
        PolicyManagerMappingFunctions policyManagerMappingFunctions =
                new PolicyManagerMappingFunctions(session);
        EntityAssociationService entityAssociationService =
                new EntityAssociationService(session);
        // The lookup combines the vnic's customer id with the old segment's manager, so only VC
        // managers linked to that manager are visited.
        Set<VCManager> vcs = policyManagerMappingFunctions.getVCManagersForPolicy(vnicMk.getCustomerId(),
                                   segment.getManager().getModelKey());
        if(NullOrEmpty.isTrue(vcs)) {
            logger.info("No VC Manager found for Policy Manager {}", segment.getManager().getModelKey());
        } else {
            for(VCManager vc: vcs) {
                entityAssociationService.remove(vnicMk.getCustomerId(), vnicMk, vc.getName(), realizedSegmentId);
                logger.info("Removed vnic mk = {} from Old L2 {} IdAssociation entity with namespace={} uuid={}",
                            vnicMk, oldL2ModelKey, vc.getName(), realizedSegmentId);
            }
        }

    }

    /**
     * Returns null for a null vnic, and otherwise whatever reference the chosen source holds.
     */
    public static Reference getSegmentRefForVnic(Vnic vnic) {
        if(vnic == null) {
            return null;
        }
        Reference segment = null;
        if(ModelUtils.isNsxtWithPolicyVnic(vnic)) {
            segment = ModelUtils.getAssociatedSegmentFromVnic(vnic);
        } else {
            segment = vnic.getLayer2Network();
        }
        return segment;
    }

    /**
     * Does nothing when the vnic or the new segment is null. For policy vnics the old reference is
     * removed before the new one is added, so the list does not keep both. For other vnics the
     * single field is overwritten and oldSegment is ignored.
     */
    public static void setSegmentInVnic(Vnic vnic, ModelKey oldSegment, Reference newSegment) {
        if(vnic == null || newSegment == null) {
            return;
        }
        if(ModelUtils.isNsxtWithPolicyVnic(vnic)) {
            if(oldSegment != null) {
                // removeIf drops every reference whose model key equals oldSegment, so duplicate
                // entries for the old segment all go.
                vnic.getAssociatedL2Networks().removeIf(reference -> reference.getModelKey().equals(oldSegment));
            }
            vnic.addAssociatedL2Network(newSegment);
        }else {
            vnic.setLayer2Network(newSegment);
        }
    }
}
