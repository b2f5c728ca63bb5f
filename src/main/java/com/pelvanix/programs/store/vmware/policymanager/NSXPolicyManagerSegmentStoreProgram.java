/*
 * Converts a stored policy-manager segment record into a PolicyManagerSegment core object and
 * links it to related objects. transform parses the record's JSON into the library Segment model
 * and fetches or creates the segment object for that path. It then fills in subnets, gateways,
 * name, type and manager, and links the realized L2 network. On-prem records also get their
 * advanced config and, under federation, a global segment. Finally, vnic references are pruned and
 * then gathered from association records per VC manager. Work that cannot be written directly is
 * appended as messages to the caller's sdms list. The vnic steps run on the shared executor and
 * mutate the same segment object from several threads.
 */
package com.pelvanix.programs.store.vmware.policymanager;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.nsx_policy.model.Segment;
import com.pelvanix.collector.config.DPConstants;
import com.pelvanix.common.BatchOperation;
import com.pelvanix.common.Callable;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.NSXTComputeManager;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.NNICL2Mapping;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.model.vmware.nsxt.core.NSXTLayer2Network;
import com.pelvanix.model.vmware.policymanager.KeyValue;
import com.pelvanix.model.vmware.policymanager.PolicyManagerEntity;
import com.pelvanix.model.vmware.policymanager.core.BasePolicyCoreEntity;
import com.pelvanix.model.vmware.policymanager.core.NSXGlobalManager;
import com.pelvanix.model.vmware.policymanager.core.NSXGlobalSegment;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerEnforcementPoint;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerGuidCreator;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerSegment;
import com.pelvanix.model.vmware.policymanager.core.helper.PolicyManagerSddcType;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programs.FieldUpdateData;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.layer2.Layer2Utils;
import com.pelvanix.programs.store.vmware.GenericReferenceUtils;
import com.pelvanix.programs.store.vmware.policymanager.deserializers.PolicyManagerCustomObjectMapper;
import com.pelvanix.programs.store.vmware.vcpolicymanagermappings.PolicyManagerMappingFunctions;
import com.pelvanix.programs.store.vmware.vcpolicymanagermappings.PolicyManagerSegmentVnicMappingUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates PolicyManagerSegment core model object from PolicyManagerSegmentEntity
 */
public class NSXPolicyManagerSegmentStoreProgram extends BaseNsxPolicyStoreConfigProgram {

    private static final Logger logger = LoggerFactory.getLogger(NSXPolicyManagerSegmentStoreProgram.class.getName());
    /**
     * Field name used in the generic-reference message that asks for the segment's
     * realizedEntities to include an L2 network not yet stored.
     */
    private static final String REALIZED_ENTITIES = "realizedEntities";
    /**
     * Segment type value that, together with an L2 network without gateway router interfaces,
     * makes a segment eligible for the L3 domain trigger.
     */
    private static final String DISCONNECTED = "DISCONNECTED";
    /**
     * Field on the DVPG that is overwritten with the segment's model key through a field-update
     * message.
     */
    private static final String NSXT_POLICY_MANAGER_REF = "nsxPolicySegment";

    /**
     *
     * @param newObj               object retrieved from db
     * @param customerId           customer id
     * @param sdms                 list of sdms
     * @return list of core objects to write to db
     */
    @Override
    protected List<IEntity> transform(final BasePolicyCoreEntity newObj, final int customerId, final List<SelfDescribingMessageDO> sdms) {
        // Objects to persist: the global segment first when federation applies, then always the
        // segment itself.
        final List<IEntity> ret = Lists.newArrayList();
        logger.info("Starting transform for {} customerId {}", newObj.getVendorObject().getEntityId(), customerId);
        final PolicyManagerEntity entity = newObj.getVendorObject();
        final String segmentJson = entity.getEntityData();
        final Stopwatch sw = Stopwatch.createStarted();

        // managerId is the value extractHostname returns for the entity's manager id; the segment,
        // router, realized L2 network and association keys below are all built from it, so they
        // must agree with how other programs derive it.
        final String managerId = CommonUtils.extractHostname(entity.getManagerId());
        // Owning manager reference, set on the segment and used later to find the VC managers tied
        // to this policy manager.
        Reference managerRef = getManagerRef(newObj, customerId);

        try {

            // A parse failure lands in the catch below, is logged with the entity id and rethrown,
            // so nothing is returned for this record.
            Segment segment = PolicyManagerCustomObjectMapper.SINGLETON_INSTANCE.readValue(segmentJson, Segment.class);

            String segmentGuid = Layer2Utils.getLayer2NetworkGuid(managerId, ILayer2Network.BackingNetworkType.POLICYSEGMENT, segment.getPath());
            // Looked up by manager id and path, so vnic references already held by a stored object
            // carry into this run and are pruned further down.
            PolicyManagerSegment segmentL2 = Layer2Utils.getOrCreatePolicyManagerSegment(customerId, managerId, segment.getPath(), super.session);

            // Subnets, gateways and gateway entities are only rewritten when the segment lists
            // subnets; with a null subnet list the values already on segmentL2 stay untouched.
            if (null != segment.getSubnets()) {
                Set<IpAddress> segmentSubnets = Sets.newHashSet();
                Set<String> gateways = Sets.newHashSet();
                segment.getSubnets().stream().forEach(s -> {
                    // Only IPv4 CIDR networks are kept, and a gateway is kept only alongside its
                    // IPv4 subnet; a segment whose subnets are all IPv6 ends with empty subnet and
                    // gateway sets.
                    if (IpAddressUtils.isIPv4CIDR(s.getNetwork())) {
                        segmentSubnets.add(IpAddress.createFromCidr(s.getNetwork(), IPAddressType.SUBNET));
                        if (s.getGatewayAddress() != null) {
                            gateways.add(s.getGatewayAddress());
                        }
                    }
                });
                segmentL2.setNetworkAddresses(segmentSubnets);
                segmentL2.setGateways(gateways);

                String gatewayEntityId = null;
                // The last matching key wins: if both tier1Id and tier0Id appear, whichever comes
                // later in the list decides. For tier1 the segment's parent path is the router id,
                // for tier0 the association value is.
                for (KeyValue kv : entity.getAssociatedEntities()) {
                    if(kv.getKey().equals("tier1Id")){
                        gatewayEntityId = segment.getParentPath(); // path refers to the entity id for tier1
                    }else if(kv.getKey().equals("tier0Id")){
                        gatewayEntityId = kv.getValue(); //value refers to the entity id for tier0
                    }
                }
                // The router is stored as a single-element set; with no tier key the set is
                // cleared so a router link from an earlier run does not remain.
                if (gatewayEntityId != null) {
                    String gatewayEntityGuid = getGuidCreator().createGuid(ObjectType.LOGICAL_ROUTER, managerId, gatewayEntityId);
                    Reference gatewayEntityRef = sessionUtils.createRef(customerId, gatewayEntityGuid, ObjectType.LOGICAL_ROUTER);
                    segmentL2.setGatewayEntities(Collections.singleton(gatewayEntityRef));
                } else {
                    segmentL2.setGatewayEntities(Collections.emptySet());
                }
            }

            segmentL2.setName(segment.getDisplayName());
            segmentL2.setManager(managerRef);
            segmentL2.setVendorId(entity.getEntityId());
            segmentL2.setObjectGuid(segmentGuid);
            segmentL2.setType(segment.getType());
            // valueOf throws for an sddc type string with no matching constant, which aborts the
            // whole transform through the catch below.
            segmentL2.setSddcType(PolicyManagerSddcType.valueOf(entity.getSddcType()));


            // Segment reference used as the source key for realized-entity messages, the
            // association record and vnic change messages.
            Reference segmentRef = sessionUtils.createRef(customerId, segmentGuid, ObjectType.POLICYMANAGER_SEGMENT);
            PolicyManagerMappingFunctions policyManagerMappingFunctions = new PolicyManagerMappingFunctions(session);
            EntityAssociationService entityAssocSvc = new EntityAssociationService(session);

            // Value of the first realized_segment entry, or null; when null or empty, realization
            // linking and the association record are skipped.
            String realizedSegmentId = getRealizationIdForSegment(entity.getAssociatedEntities());
            segmentL2.setRealizedSegmentId(realizedSegmentId);
            if(NullOrEmpty.isFalse(realizedSegmentId)) {
                // Realized L2 linking applies only to on-prem records; the L2 guid pairs the
                // realized id with the host part of the policy manager guid.
                if (DPConstants.PolicyManagerDPConstants.SDDC_TYPE.ONPREM
                        == DPConstants.PolicyManagerDPConstants.SDDC_TYPE.valueOf(entity.getSddcType())) {
                    String nsxtManagerId = PolicyManagerGuidCreator.getHostNameFromPolicyManagerGuid(managerId);
                    String nsxtL2NGuid = NSXTGuidCreator.createGuid(ObjectType.NSXT_L2_NETWORK, realizedSegmentId, nsxtManagerId);
                    Reference nsxtL2nRef = sessionUtils.createRef(customerId, nsxtL2NGuid, ObjectType.NSXT_L2_NETWORK);
                    // A stored L2 network is linked directly; otherwise a generic-reference
                    // message naming the segment key, the L2 key and the realizedEntities field is
                    // queued in sdms with the record's hash key and currentTime.
                    if (sessionUtils.checkEntityExistence(nsxtL2nRef)) {
                        segmentL2.addRealizedEntity(nsxtL2nRef);
                        // The L3 trigger is considered only when the customer's standalone L2
                        // domain feature is on and the L2 network exists.
                        if (isNSXTStandaloneL2DomainFeatureEnabled(customerId)) {
                            triggerL3DomainComputation(customerId, segmentL2, nsxtL2nRef, sdms);
                        }
                    } else {
                        logger.info("NSXTL2Network entity doesn't exist: {}", nsxtL2nRef);
                        SelfDescribingMessageDO sdm0 = GenericReferenceUtils.createGenericReferenceSDM(segmentRef.getModelKey().getKey(),
                                Sets.newHashSet(nsxtL2nRef.getModelKey().getKey()),
                                REALIZED_ENTITIES, customerId, entity.getHashKey(),
                                currentTime);
                        sdms.add(sdm0);
                    }
                }
                // Runs for every sddc type once a realized id exists; a failure inside is rethrown
                // and fails the transform.
                createAssociatedEntity(customerId, entityAssocSvc, policyManagerMappingFunctions, segmentRef.getModelKey(), realizedSegmentId, managerId);
            }
            // Pruning happens before new vnic references are added below, so it only checks
            // references carried over on the fetched object.
            if(segmentL2.getVnics().size() > 0) {
                removeObsoleteVnicReferences(segmentL2);
            }

            // Advanced config and federation fields are read by key from the raw JSON with Gson,
            // and only for on-prem records.
            if (DPConstants.PolicyManagerDPConstants.SDDC_TYPE.ONPREM
                    == DPConstants.PolicyManagerDPConstants.SDDC_TYPE.valueOf(entity.getSddcType())) {
                JsonParser parser = new JsonParser();
                JsonObject advancedConfig = CommonUtils.getJsonObject(parser.parse(segmentJson).getAsJsonObject(),
                        "advanced_config");
                if(advancedConfig != null) {
                    // Errors in setAdvancedConfig are logged and swallowed, so a malformed
                    // advanced_config never fails the segment. It runs after setObjectGuid, which
                    // the DVPG step relies on.
                    setAdvancedConfig(customerId, managerId, segmentL2, advancedConfig, sdms);
                }

                // With federation enabled and a FEDERATION_ID present, the segment is linked to
                // its global segment, scoped to the global manager, and the global segment is
                // returned ahead of it.
                if (loadFederationFlag(customerId)) {
                    String fedId = getAssociatedValue("FEDERATION_ID", entity);
                    if (NullOrEmpty.isFalse(fedId)) {
                        NSXGlobalSegment globalSegment = getGlobalSegment(customerId, fedId, entity, segmentRef);
                        Reference globalSegmentRef = sessionUtils.createRef(customerId, globalSegment.getObjectGuid(), ObjectType.NSX_GBL_SEGMENT);
                        segmentL2.setNsxGlobalSegment(globalSegmentRef);
                        segmentL2.setScopeType(ScopeType.GLOBAL_MANAGER);
                        ret.add(globalSegment);
                    }
                }
            }

            ret.add(segmentL2);

            // Vnic membership comes from association records stored per VC manager, keyed by
            // realized segment id, VNIC type and the VC's name.
            Set<VCManager> vcs = policyManagerMappingFunctions.getVCManagersForPolicy(customerId, managerRef.getModelKey());
            if(NullOrEmpty.isTrue(vcs)){
                logger.info("No VC Manager found for Policy Manager {}", managerRef.getModelKey());
            }else{
                for(VCManager vc: vcs) {
                    // A missing association for one VC skips only that VC; the rest are still
                    // processed.
                    IdAssociationEntity vnicAssociationEntity = entityAssocSvc.get(customerId, realizedSegmentId, ObjectType.VNIC, vc.getName());
                    if(vnicAssociationEntity == null){
                        logger.info("No information available about VNICs associated with segment {}", segment.getDisplayName());
                        continue;
                    }
                    logger.info("Sending SDM for associating VNICs and Segments");
                    addVnicReferences(segmentL2, segmentRef, vnicAssociationEntity, sdms);
                }
            }

        } catch (Exception e) {
            // Any failure is logged and rethrown unchecked; the stopwatch stops in finally, but
            // the completion log below runs only on success.
            logger.error("Could not transform Segment entity {} for customer {}", newObj.getVendorObject().getEntityId(), customerId, e);
            throw Throwables.propagate(e);
        } finally {
            sw.stop();
        }

        logger.info("Completed transform of Segment entity {} for customer {} in {} ms", newObj.getVendorObject().getEntityId(), customerId, sw.elapsed(TimeUnit.MILLISECONDS));
        return ret;
    }


    /**
     * Copies connectivity and urpf_mode from advanced_config onto the segment when non-empty, and
     * resolves origin_id into a DVPG link. Each field is independent: an empty value leaves the
     * segment's existing value untouched. Any exception is logged and not rethrown, so later
     * fields may be left unset after an earlier failure.
     */
    private void setAdvancedConfig(final int customerId, final String managerId, final PolicyManagerSegment segmentL2,
                                   final JsonObject advancedConfig,
                                   final List<SelfDescribingMessageDO> sdms) {

        try {
            String connectivity = CommonUtils.getAsString(advancedConfig, "connectivity");
            if (NullOrEmpty.isFalse(connectivity)) {
                segmentL2.setConnectivity(connectivity);
            }

            String urpfMode = CommonUtils.getAsString(advancedConfig, "urpf_mode");
            if (NullOrEmpty.isFalse(urpfMode)) {
                segmentL2.setUrpfMode(urpfMode);
            }

            String originId = CommonUtils.getAsString(advancedConfig, "origin_id");
            if (NullOrEmpty.isFalse(originId)) {
                setDVPGReference(customerId, originId, managerId, segmentL2, sdms);
            }
        } catch (Exception e) {
            CommonUtils.logException(logger, e, "Exception while getting PolicySegmentAdvancedConfig");
        }
    }

    /**
     * Resolves an origin id of the form computeManagerId:dvpgId into a DVPG reference on the
     * segment. The lookup chain runs from compute manager to VC manager to DVPG and stops quietly
     * at the first object not found. Exceptions are only logged. The segment's object guid must
     * already be set, because the DVPG update message uses the segment's model key built from it.
     */
    private void setDVPGReference(final int customerId,
                                  final String originId,
                                  final String managerId,
                                  final PolicyManagerSegment segmentL2,
                                  final List<SelfDescribingMessageDO> sdms) {
        if (!originId.contains(":")) {
            logger.warn("Origin Id of incorrect format {}", originId);
            return;
        }
        // The limit of 2 keeps any further colons in the DVPG part, e.g. "cm-1:dvportgroup:7"
        // gives "cm-1" and "dvportgroup:7".
        String[] originIdArray = originId.split(":", 2);
        String computeManagerId = originIdArray[0];
        String dvpgId = originIdArray[1];
        String nsxtManagerId = PolicyManagerGuidCreator.getHostNameFromPolicyManagerGuid(managerId);

        // Compute manager guid combines its id with the host part of the policy manager guid,
        // matching how the compute manager object was keyed.
        String cmGuid = new GenericGuid(computeManagerId, nsxtManagerId).getGuid();
        logger.info("Guid for compute manager {}", cmGuid);

        Reference dvpgRef = null;
        try {
            NSXTComputeManager nsxtComputeManager = (NSXTComputeManager) sessionUtils.get(customerId, cmGuid, ObjectType.NSXT_COMPUTE_MANAGER,
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if (nsxtComputeManager != null) {
                Reference vcRef = nsxtComputeManager.getVcRef();
                VCManager vcManager = (VCManager) sessionUtils.get(customerId, vcRef.getObjectGuid(), ObjectType.VC_MANAGER,
                        BaseCoreEntity.PropertyName._canonical.name()).get();
                if (vcManager != null) {
                    String vcGuid = vcManager.getObjectGuid();
                    // The DVPG guid is derived from its id and the VC guid, so the same DVPG id
                    // under two VCs maps to two objects.
                    String dvpgGuid = VMwareModelUtils.getDVPGPortKeyGuid(dvpgId, vcGuid);
                    logger.info("Guid for dvpg {}", dvpgGuid);
                    DistributedVirtualPortgroupData dvpg = (DistributedVirtualPortgroupData) sessionUtils.get(customerId, dvpgGuid, ObjectType.DVPG,
                            BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (dvpg != null) {
                        logger.info("Returning dvpg ref");
                        dvpgRef = sessionUtils.createRefWithName(customerId, dvpg.getObjectGuid(), ObjectType.DVPG, dvpg.getName());
                        if (dvpgRef != null) {
                            segmentL2.setDvpg(dvpgRef);
                        }

                        if (dvpg.getDvsVendorId() != null) {
                            String vcManagerId = String.format("%s%s%s%s", "https://", vcGuid, ":443", "/sdk");
                            String dvpgHashKey = vcManagerId.concat("_").concat(dvpg.getDvsVendorId());
                            logger.info("hashkey for DVPG store {}", dvpgHashKey);
                            ModelKey l2Mk = sessionUtils.getOrCreateModelKey(customerId, segmentL2.getObjectGuid(), ObjectType.POLICYMANAGER_SEGMENT);
                            if (l2Mk != null) {
                                logger.info("ModelKey of l2 {}", l2Mk.getKey());

                                List<FieldUpdateData> fieldUpdateDataList = new ArrayList<>();
                                // The message overwrites the DVPG's nsxPolicySegment field with
                                // this segment's model key, replacing any earlier segment link.
                                fieldUpdateDataList.add(GenericReferenceUtils.createFieldUpdateDataToOverwrite(NSXT_POLICY_MANAGER_REF, l2Mk.getKey()));
                                SelfDescribingMessageDO sdm = GenericReferenceUtils.createGenericReferenceSDM(dvpg.getModelKey().getKey(),
                                        fieldUpdateDataList,
                                        0,
                                        customerId,
                                        dvpgHashKey,
                                        session.getSessionInitTime());

                                sdms.add(sdm);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            CommonUtils.logException(logger, e, "Exception while setting DVPG Ref");
        }
    }

    /**
     * Queues one L3 network change message, hash key L3GraphTrigger and stamped with the session
     * start time. This happens only when the segment is DISCONNECTED, its stored L2 network has no
     * gateway router interfaces, and the L2 network's layer 3 domain is absent or of another
     * object type.
     */
    private void triggerL3DomainComputation(final int customerId,
                                            final PolicyManagerSegment segmentL2,
                                            final Reference nsxtL2nRef,
                                            final List<SelfDescribingMessageDO> sdms) throws Exception {
        if (segmentL2.getType().equals(DISCONNECTED) ) {
            NSXTLayer2Network nsxtLayer2Network = (NSXTLayer2Network) session.get(nsxtL2nRef.getModelKey(),
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if( nsxtLayer2Network != null && nsxtLayer2Network.getGatewayRouterNetworkInterfaces().size() == 0 ) {
                // 669 is the object type of the layer 3 domain
                if(nsxtLayer2Network.getLayer3Domain() == null
                || nsxtLayer2Network.getLayer3Domain().getModelKey().getObjectType() != ObjectType.NSXT_MANAGER_FLOW_CONTEXT_VALUE) {
                    logger.info("Triggered L3 sdm for L2 ModelKey {}", nsxtL2nRef.getModelKey());
                    sdms.add(SelfDescribingMessageDO.newBuilder().
                            setCustomerId(customerId)
                            .setTimestamp(session.getSessionInitTime())
                            .setType("com.pelvanix.model.change.L3NetworkChange")
                            .setHashKey("L3GraphTrigger")
                            .setSourceId(NSXPolicyManagerSegmentStoreProgram.class.getName()).build());
                }
            }
        }
    }

    /**
     * Builds or updates the global segment shared across sites. Its guid comes from the federation
     * id and the record's unique_id, so site segments with the same pair land on one object, each
     * added as a site segment. Name and global VNI come from display_name and
     * federation_config.global_overlay_id. The global manager link is set only when that manager
     * is already stored.
     */
    private NSXGlobalSegment getGlobalSegment(final int customerId,
                                              final String fedId,
                                              final PolicyManagerEntity entity,
                                              final Reference segmentRef) throws Exception {
        JsonObject globalSegmentObject = new JsonParser().parse(entity.getEntityData()).getAsJsonObject();
        JsonObject globalSegmentFederationConfigObject = CommonUtils.getJsonObject(globalSegmentObject,
                "federation_config");

        long globalVni = CommonUtils.getAsLong(globalSegmentFederationConfigObject, "global_overlay_id");
        String globalSegmentName = CommonUtils.getAsString(globalSegmentObject, "display_name");

        String uniqueId = CommonUtils.getAsString(globalSegmentObject, "unique_id");
        String globalSegmentGuid = PolicyManagerGuidCreator.getGlobalEntityGuid(fedId, uniqueId);
        NSXGlobalSegment globalSegment = (NSXGlobalSegment) sessionUtils.getOrCreateObject(customerId, globalSegmentGuid, ObjectType.NSX_GBL_SEGMENT,
                BaseCoreEntity.PropertyName._canonical.name());
        globalSegment.setName(globalSegmentName);
        globalSegment.setGlobalVni(globalVni);
        globalSegment.addSitePolicySegment(segmentRef);
        NSXGlobalManager globalManager = (NSXGlobalManager) sessionUtils.get(customerId,
                PolicyManagerGuidCreator.getGlobalManagerGuid(fedId), ObjectType.NSX_GBL_MANAGER,
                BaseCoreEntity.PropertyName._canonical.name()).get();

        if (globalManager != null) {
            Reference globalManagerRef = Reference.createCanonicalRefWithName(globalManager);
            globalSegment.setManager(globalManagerRef);
        }

        return globalSegment;
    }

    /**
     * Returns a vnic L2 change message that moves the vnic from its current segment to segmentMk.
     * Returns null when the VM instance UUID cannot be found or the vnic already points at
     * segmentMk.
     */
    private SelfDescribingMessageDO createVnicL2ChangeSdm(final ModelKey segmentMk , final Vnic vnic) throws Exception {
        String vmUUID = PolicyManagerSegmentVnicMappingUtils.getVMInstanceUUIDForVnic(session, vnic);
        Reference oldL2Ref = PolicyManagerSegmentVnicMappingUtils.getSegmentRefForVnic(vnic);
        ModelKey oldL2Mk = (oldL2Ref == null) ? null : oldL2Ref.getModelKey();

        if(vmUUID != null && isL2Changed(oldL2Mk, segmentMk)) {
            SelfDescribingMessageDO sdm = PolicyManagerSegmentVnicMappingUtils.prepareUpdateSegmentInVnicSdm(vnic.getModelKey(),
                    oldL2Mk, segmentMk, this.getClass().getName(), vmUUID, "com.pelvanix.model.change.VmcVnicL2Change");
            logger.info("Generated a VMC_L2_VNIC_Association SDM for segment {} and vnic {}", segmentMk, vnic.getModelKey());
            return sdm;
        }
        return null;
    }

    /**
     * Two nulls count as unchanged; otherwise any difference counts, e.g. old null and new S gives
     * true, old S and new S gives false, old S and new null gives true.
     */
    private boolean isL2Changed(final ModelKey oldL2Mk, final ModelKey segmentMk) {
        return (oldL2Mk != null && segmentMk == null) || (segmentMk != null && !segmentMk.equals(oldL2Mk));
    }

    /**
     * Checks each vnic reference in a parallel task and removes it when the vnic is no longer
     * stored, has no segment, or points at another segment. complete() waits for all tasks before
     * transform continues. The tasks remove references from the one shared segmentL2 concurrently.
     */
    private void removeObsoleteVnicReferences(final PolicyManagerSegment segmentL2) throws Exception {
        BatchOperation batchOperation = new BatchOperation(executor, logger);

        for (Reference vnicRef : segmentL2.getVnics()) {
            batchOperation.submit(() -> {
                Vnic vnic = (Vnic) session.get(vnicRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                Reference associatedSegmentRef = PolicyManagerSegmentVnicMappingUtils.getSegmentRefForVnic(vnic);
                if (vnic == null
                        || null == associatedSegmentRef
                        || !associatedSegmentRef.getModelKey().equals(segmentL2.getModelKey())) {
                    logger.info("Removing VNIC {} from Segment {} in thread ID {}", vnicRef.getModelKey(),
                            segmentL2.getModelKey(), Thread.currentThread().getId());
                    segmentL2.removeNumberedNetworkInterface(vnicRef);
                }
            });
        }
        batchOperation.complete();
    }

    /**
     * Adds each vnic from the association that is still stored, in parallel tasks. Change messages
     * are collected in a concurrent queue and appended to sdms only after complete() returns, so
     * the caller's list is written from this thread alone.
     */
    private void addVnicReferences(final PolicyManagerSegment segmentL2, final Reference segmentL2Ref,
                                   final IdAssociationEntity vnicAssociationEntity, final List<SelfDescribingMessageDO> sdms) throws Exception {
        Collection<SelfDescribingMessageDO> concurrentList = new ConcurrentLinkedQueue<>();
        BatchOperation batchOperation = new BatchOperation(executor, logger);

        for (Reference vnicRef : vnicAssociationEntity.getAssociatedEntities()) {
            batchOperation.submit(new Callable() {
                @Override
                public void call() throws Exception {
                    Vnic vnic = PolicyManagerSegmentVnicMappingUtils.getVnic(vnicRef.getModelKey(), session);
                    if (null != vnic) {
                        logger.info("Adding VNIC {} to Segment {} in thread ID {}", vnicRef.getModelKey(), segmentL2.getModelKey(), Thread.currentThread().getId());
                        segmentL2.addNumberedNetworkInterface(vnicRef);

                        // Set old segment info for operational data
                        getOldSegmentRemoveSdmForVnic(vnic, segmentL2.getModelKey());

                        // Computed after the vnic is added, against the vnic's own stored segment
                        // reference, so only vnics moving in from another segment produce a
                        // message.
                        SelfDescribingMessageDO vnicL2ChangeSdm = createVnicL2ChangeSdm(segmentL2Ref.getModelKey(), vnic);
                        if (vnicL2ChangeSdm != null) {
                            concurrentList.add(vnicL2ChangeSdm);
                        }
                    }
                }
            });
        }
        batchOperation.complete();
        sdms.addAll(concurrentList);
    }

    /**
     * Records realizedSegmentId against the segment key under the enforcement point's IP address.
     * When no enforcement point is found it warns and returns without recording. Other failures
     * are rethrown unchecked and fail transform.
     */
    void createAssociatedEntity(final int customerId, final EntityAssociationService entityAssocSvc,
                                final PolicyManagerMappingFunctions policyManagerMappingFunctions, final ModelKey segmentMk,
                                final String realizedSegmentId, final String managerId) {

        PolicyManagerEnforcementPoint enforcementPoint = null;
        try {
            enforcementPoint = policyManagerMappingFunctions.getEnforcementPointForPolicyInVMC(customerId, managerId);
            if (null == enforcementPoint) {
                logger.warn("No enforcement point for policy manager: {}", managerId);
                return;
            }
            entityAssocSvc.add(customerId, segmentMk, enforcementPoint.getIpAddress(), realizedSegmentId);
        } catch (Exception e) {
            logger.error("Could not create entity association for policy manager: {} segment: {}", managerId, segmentMk, e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Linear scan returning the value of the first realized_segment entry, or null when the list
     * has none.
     */
    private String getRealizationIdForSegment(final List<KeyValue> keyValues){
        for(KeyValue kv: keyValues){
            if(kv.getKey().equals("realized_segment")){
                return kv.getValue();
            }
        }
        return null;
    }

    /**
     * Looks up the vnic's previous segment and, when it differs from newSegmentMk and is still
     * stored, prepares a REMOVE mapping update naming that segment's vendor id.
     */
    private void getOldSegmentRemoveSdmForVnic(final Vnic vnic, final ModelKey newSegmentMk) throws Exception {
        Reference oldSegmentRef = PolicyManagerSegmentVnicMappingUtils.getSegmentRefForVnic(vnic);
        if(oldSegmentRef != null && isL2Changed(oldSegmentRef.getModelKey(), newSegmentMk)) {
            PolicyManagerSegment oldL2Segment = PolicyManagerSegmentVnicMappingUtils.getSegment(oldSegmentRef.getModelKey(), this.session);
            if(oldL2Segment != null) {
                PolicyManagerSegmentVnicMappingUtils.prepareUpdateVnicRefsInSegmentSdm(vnic.getModelKey(), oldSegmentRef.getModelKey(), this.getClass().getName(), oldL2Segment.getVendorId(),
                        NNICL2Mapping.NNICL2MappingType.REMOVE);
            }
        }
    }

    /**
     * Reads the customer's standalone L2 domain feature flag from the features namespace, with
     * false passed as the default.
     */
    private boolean isNSXTStandaloneL2DomainFeatureEnabled(int customerId) {
        return policyManager.getSystemValue(customerId, IPolicyManager.NAMESPACE.FEATURES.value,
                IPolicyManager.PROPERTY.ENABLE_NSXT_STANDALONE_L2_DOMAIN.value, false);
    }
}
