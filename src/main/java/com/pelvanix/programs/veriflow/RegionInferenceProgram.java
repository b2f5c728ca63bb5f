/*
 * Creates, updates and prunes region objects for NSX entities in a network snapshot.
 * inferNSXRegions groups the snapshot's virtual host switches, virtual host routers and NSX-T MP
 * nodes by host reference and then by transport-node reference. It stores one edge-node region per
 * transport node and one hypervisor region per host that holds those edge regions, then deletes
 * stored NSX regions that were not touched. createOrUpdateRegion builds each region key from an
 * object id obtained for a string made of the entity's type and id, and getRegionRefForEntity
 * rebuilds the same key to find an edge region's parent. removeStaleMembersInRegions then rewrites
 * each region whose members include references deleted at the snapshot timestamp.
 */
package com.pelvanix.programs.veriflow;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denorm.DenormEntity;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.denormalized.RegionType;
import com.pelvanix.model.denormalized.VeriflowRegionDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.veriflow.NetworkSnapshot;
import com.pelvanix.model.veriflow.SnapshotDeviceData;
import com.pelvanix.model.vmware.nsxt.core.NSXTMPNode;
import com.pelvanix.model.vmware.vcenter.core.VirtualHostRouter;
import com.pelvanix.model.vmware.vcenter.core.VirtualHostSwitch;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.snapshot.PipelineTrigger;
import com.pelvanix.snapshot.TriggerType;
import com.pelvanix.storage.utils.ConfigStoreUtils;
import com.pelvanix.storage.utils.VfConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Infers NSX regions for a network snapshot and removes stale members from regions.
 */
public class RegionInferenceProgram extends BaseSDMProcessor {

    /**
     * Colour assigned to every region created here.
     */
    public static final String NSX_COLOR = "#000000";

    /**
     * Name prefix for every region type other than NSX_EDGE_NODE; an entity named esx-01 gives the
     * region name "Host esx-01".
     */
    public static final String HYPERVISOR_PREFIX = "Host";

    /**
     * Prefix for edge-node regions; a transport node named tn-7 gives the region name "Edge tn-7".
     */
    public static final String EDGE_PREFIX = "Edge";

    @Override
    public Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {

        logger.info("Snapshot lifecycle event type {}", inputSDM.getType());
        ByteString payload = inputSDM.getPayloads(0);

        List<SelfDescribingMessageDO> sdmList = new ArrayList<>();
        try {
            PipelineTrigger riTrig = PipelineTrigger.newBuilder().mergeFrom(payload).build();
            // A non-RI trigger throws IllegalArgumentException, which is caught below, so the
            // method returns an empty list rather than an absent result.
            Preconditions.checkArgument(riTrig.getTriggerType() == TriggerType.RI);
            ModelKey snapMK = ModelKey.create(riTrig.getSnapMK());
            long snapTs = riTrig.getSnapTs();
            NetworkSnapshot snapshot = ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore, snapMK, NetworkSnapshot.class, snapTs).get();
            if (snapshot == null) {
                logger.error("Snapshot not found for key {} at ts {}", snapMK, snapTs);
                return Optional.absent();
            }
            // Inference runs first, and stale-member removal then reads all regions again from the
            // store.
            inferNSXRegions(snapshot, snapTs);
            removeStaleMembersInRegions(snapshot, snapTs);
            return Optional.of(ImmutableList.copyOf(sdmList));
        } catch (Exception e) {
            logger.error("Exception occurred: {} with exception {}", e.getMessage(), e);
        }
        return Optional.of(ImmutableList.copyOf(sdmList));
    }

    /**
     * Creates or update a Region given an reference to the associated entity, the region type and list of members.
     * The param nsxRegionSet is used to find out the orphaned NSX-T regions, which should then be deleted later.
     *
     * @param entity          entity object behind the region
     * @param customerId      customer id of the region
     * @param type            region type
     * @param members         list of members belong to the region
     * @param nsxRegionSet    set of NSX region keys
     * @param parentEntityRef reference to parent entity
     * @return region model key if the region is created successfully, null otherwise.
     */
    public ModelKey createOrUpdateRegion(Reference entity, int customerId, RegionType type, List<ModelKey> members,
                                         Set<String> nsxRegionSet, Reference parentEntityRef, long timestamp) {
        try {
            // The entity is null for devices without a transport node, which includes every MP
            // node. The caller then adds the device keys straight into the hypervisor region.
            if (entity == null) {
                return null;
            }
            ModelKey entityMk = entity.getModelKey();
            // A missing or empty name means no region is stored, and this entity's region key
            // stays in nsxRegionSet.
            String entityName = ConfigStoreUtils.retrieveNameAsync(configStore, entityMk, timestamp).get();
            if (NullOrEmpty.isTrue(entityName)) {
                return null;
            }
            String name = (type == RegionType.NSX_EDGE_NODE ? EDGE_PREFIX : HYPERVISOR_PREFIX) + " " + entityName;
            ReferenceDO entityDO = ReferenceDO.newBuilder().setModelKey(entityMk.getKey()).setName(entityName).build();
            VeriflowRegionDO.Builder regionBuilder = VeriflowRegionDO.newBuilder()
                    .setName(name)
                    .addSearchTags(name.toLowerCase())
                    .setExpanded(false)
                    .setRegionType(type)
                    .setEntity(entityDO)
                    .setRegionColor(NSX_COLOR);
            // The guid joins object type and object id as text; for example, type 601 and id 42
            // give "60142".
            String regionGuid = entityMk.getObjectType() + String.valueOf(entityMk.getObjectId());
            // The orphan check below depends on this key matching the key of the stored region for
            // the same entity.
            long oid = configStore.getOrCreateObjectIdWithStatus(customerId, regionGuid).get().getKey();
            ModelKey mk = new ModelKey(customerId, ObjectType.VERIFLOW_REGION.getNumber(), oid);
            regionBuilder.setModelKey(mk.getKey());
            // Only edge regions get a parent; hypervisor regions are always created with a null
            // parent reference.
            if (parentEntityRef != null && type == RegionType.NSX_EDGE_NODE) {
                // Edge regions are stored before their host region, so on the first run for a host
                // the parent lookup finds no region name and no parent is set. The parent is set
                // on a later run.
                ReferenceDO parentRefDO = getRegionRefForEntity(customerId, parentEntityRef, timestamp);
                if (parentRefDO != null) {
                    regionBuilder.setParent(parentRefDO);
                }
            }
            // A null member list is treated as empty.
            for (ModelKey memberMk : CollectionUtils.emptyIfNull(members)) {
                regionBuilder.addMembers(ReferenceDO.newBuilder().setModelKey(memberMk.getKey()).build());
            }
            // Removing the key marks the region as still present, so it is not deleted as an
            // orphan. If an exception occurs, the set is cleared so that no region is deleted as
            // an orphan on this run.
            nsxRegionSet.remove(mk.getKey());
            VfConfigStoreUtils.storeRegion(configStore, mk, regionBuilder.build(), timestamp);
            logger.info("Inferred NSX region {} is stored.", name);
            return mk;
        } catch (Exception e) {
            // Returning null makes the caller add the raw device keys to the host region instead.
            logger.error("Exception occurred: {} with error {}", e.getMessage(), e);
            nsxRegionSet.clear();
            return null;
        }
    }


    /**
    * This method returns the reference of a VeriflowRegionDO for an entity
    */
    private ReferenceDO getRegionRefForEntity(int customerId, Reference parentEntityRef, long timestamp){
        ReferenceDO parentReferenceDO = null;
        try {
            ModelKey parentEntityMk = parentEntityRef.getModelKey();
            String parentEntityName = ConfigStoreUtils.retrieveNameAsync(configStore, parentEntityMk, timestamp).get();
            if (NullOrEmpty.isTrue(parentEntityName)) {
                return null;
            }
            // Uses the same guid scheme as createOrUpdateRegion, so it yields the key of the
            // parent entity's region.
            String parentRegionGuid = (parentEntityMk.getObjectType() + String.valueOf(parentEntityMk.getObjectId()));
            long parentOid = configStore.getOrCreateObjectIdWithStatus(customerId, parentRegionGuid).get().getKey();
            ModelKey parentRegionMk = new ModelKey(customerId, ObjectType.VERIFLOW_REGION.getNumber(), parentOid);
            // An empty name means the host region has not been stored at this timestamp.
            String parentRegionName = ConfigStoreUtils.retrieveNameAsync(configStore, parentRegionMk, timestamp).get();
            if (NullOrEmpty.isTrue(parentRegionName)) {
                logger.info("Host region is not present for entity {}", parentEntityName);
                return null;
            }
            parentReferenceDO = ReferenceDO.newBuilder()
                    .setName(parentRegionName)
                    .setModelKey(parentRegionMk.getKey())
                    .build();
        } catch (Exception ex){
            // Errors are logged and null is returned, so the edge region is stored without a
            // parent.
            logger.error("Error while getting parent region reference for entityMk {}", parentEntityRef.getModelKey(), ex);
        }
        return parentReferenceDO;
    }


    /**
     * Infer NSX regions based on the input NetworkSnapshot and store the regions in config store.
     * For NSX-T the regions are determined by comparing with the relationship between:
     * VirtualHostSwitch, VirtualHostRouter and NSXTMPNode with Host and TransportNode references.
     *
     * @param snapshot  input NetworkSnapshot
     * @param timestamp update timestamp
     */
    public void inferNSXRegions(NetworkSnapshot snapshot, long timestamp) {
        try {
            logger.info("Inferring NSX regions on snapshot {} at time {}.", snapshot.getModelKey(), timestamp);
            int customerId = snapshot.getModelKey().getCustomerId();
            List<SnapshotDeviceData> deviceDataList = snapshot.getDevices();
            // find out what hypervisors and edge nodes are present in current view
            // structure: <Host, <EdgeNode, List<Device>>>
            Map<Reference, Map<Reference, List<ModelKey>>> currentNSXRegions = new HashMap<>();
            // Null and unknown devices are skipped, and so is any object type other than the three
            // handled here.
            for (SnapshotDeviceData deviceData : deviceDataList) {
                if (deviceData == null || deviceData.isUnknown()) {
                    continue;
                }
                ModelKey dmk = deviceData.getDevice().getModelKey();
                // edgeRef stays null for MP nodes, so they are grouped under a null edge key
                // within their host.
                Reference hostRef, edgeRef = null;
                if (dmk.getObjectType() == ObjectType.VIRTUAL_HOST_SWITCH.getNumber()) {
                    VirtualHostSwitch vhs = ConfigStoreUtils.retrieveObjectAsync(configStore, dmk,
                            BaseCoreEntity.PropertyName._canonical.name(), VirtualHostSwitch.class, timestamp).get();
                    hostRef = vhs.getHost();
                    edgeRef = vhs.getTransportNode();
                } else if (dmk.getObjectType() == ObjectType.VIRTUAL_HOST_ROUTER.getNumber()) {
                    VirtualHostRouter vrt = ConfigStoreUtils.retrieveObjectAsync(configStore, dmk,
                            BaseCoreEntity.PropertyName._canonical.name(), VirtualHostRouter.class, timestamp).get();
                    hostRef = vrt.getHost();
                    edgeRef = vrt.getTransportNode();
                } else if (dmk.getObjectType() == ObjectType.NSXT_MP_NODE.getNumber()) {
                    NSXTMPNode nsxtmpNode = ConfigStoreUtils.retrieveObjectAsync(configStore, dmk,
                            BaseCoreEntity.PropertyName._canonical.name(), NSXTMPNode.class, timestamp).get();
                    hostRef = nsxtmpNode.getHost();
                } else {
                    continue;
                }
                // For example, switches s1 and s2 on host H with transport node T, plus an MP node
                // m on H, give {H: {T: [s1, s2], null: [m]}}.
                currentNSXRegions.putIfAbsent(hostRef, new HashMap<>());
                currentNSXRegions.get(hostRef).putIfAbsent(edgeRef, new ArrayList<>());
                currentNSXRegions.get(hostRef).get(edgeRef).add(dmk);
            }
            // get existing regions from config store.
            Set<String> nsxRegionSet = new HashSet<>();
            Iterable<DenormEntity> regions = ConfigStoreUtils.retrieveAllLatestAt(configStore,
                    BaseCoreEntity.PropertyName._denorm.name(), ObjectType.VERIFLOW_REGION.getNumber(),
                    DenormEntity.class, timestamp, customerId);
            for (DenormEntity denormEntity : CollectionUtils.emptyIfNull(regions)) {
                VeriflowRegionDO region = VeriflowRegionDO.newBuilder().mergeFrom(denormEntity.getMessage()).build();
                RegionType regionType = region.getRegionType();
                if (regionType == RegionType.NSX_HYPERVISOR || regionType == RegionType.NSX_EDGE_NODE) {
                    nsxRegionSet.add(region.getModelKey());
                }
            }
            for (Map.Entry<Reference, Map<Reference, List<ModelKey>>> hostPair : currentNSXRegions.entrySet()) {
                // create edge regions and add them into hypervisor region
                List<ModelKey> members = new ArrayList<>();
                // The edge region's key becomes a host member. If no region could be made, the
                // edge group's device keys are added instead.
                for (Map.Entry<Reference, List<ModelKey>> edgePair : hostPair.getValue().entrySet()) {
                    ModelKey edgeRegionMk = createOrUpdateRegion(edgePair.getKey(), customerId,
                            RegionType.NSX_EDGE_NODE, edgePair.getValue(), nsxRegionSet, hostPair.getKey(), timestamp);
                    if (edgeRegionMk != null) {
                        members.add(edgeRegionMk);
                    } else {
                        members.addAll(edgePair.getValue());
                    }
                }
                // A null host reference or an empty host name yields no hypervisor region.
                createOrUpdateRegion(hostPair.getKey(), customerId, RegionType.NSX_HYPERVISOR, members,
                        nsxRegionSet, null, timestamp);
            }
            // delete orphaned NSX-T regions from configStore
            for (String regionMkStr : nsxRegionSet) {
                // Regions still in the set belong to hosts or transport nodes not found in this
                // snapshot, and they are deleted at the snapshot timestamp.
                VfConfigStoreUtils.deleteRegion(customerId, configStore, new ModelKey(regionMkStr), timestamp);
                logger.info("NSX region {} is deleted.", regionMkStr);
            }
            logger.info("Finished inferring NSX regions.");
        } catch (Exception e) {
            // An exception anywhere here, including while reading a device object, stops the
            // method, so no orphan deletion happens on that run.
            logger.error("Exception occurred: {} with error {}", e.getMessage(), e);
        }
    }

    /**
     * Runs over every stored region of the customer, not only NSX ones, and drops members whose
     * canonical object is marked deleted at the timestamp.
     */
    public void removeStaleMembersInRegions(NetworkSnapshot snapshot, long timestamp) {
        try {
            logger.info("Removing stale devices in snapshot {} at time {}", snapshot.getModelKey(), timestamp);
            int customerId = snapshot.getModelKey().getCustomerId();
            Iterable<DenormEntity> regions = ConfigStoreUtils.retrieveAllLatestAt(configStore,
                                                                                  BaseCoreEntity.PropertyName._denorm.name(),
                                                                                  ObjectType.VERIFLOW_REGION.getNumber(),
                                                                                  DenormEntity.class, timestamp, customerId);
            for (DenormEntity denormEntity : CollectionUtils.emptyIfNull(regions)) {
                VeriflowRegionDO region = VeriflowRegionDO.newBuilder().mergeFrom(denormEntity.getMessage()).build();
                try {
                    // A HashSet merges duplicate references, so duplicates alone also change the
                    // size and trigger a rewrite; member order is not kept.
                    Collection<ReferenceDO> nonStaleMembers = new HashSet<>();

                    for (ReferenceDO referenceDO : CollectionUtils.emptyIfNull(region.getMembersList())) {
                        // Null references and references with an empty key are dropped as well.
                        if (null != referenceDO && NullOrEmpty.isFalse(referenceDO.getModelKey())
                                && !isDeleted(ModelKey.create(referenceDO.getModelKey()), timestamp)) {
                            nonStaleMembers.add(referenceDO);
                        }
                    }
                    // For example, a region with 5 members of which 2 are deleted keeps 3 and is
                    // stored again; with none removed, nothing is written.
                    if (nonStaleMembers.size() != region.getMembersList().size()) {
                        VeriflowRegionDO.Builder regionBuilder = VeriflowRegionDO.newBuilder(region);
                        regionBuilder.clearMembers().addAllMembers(nonStaleMembers);
                        VfConfigStoreUtils.storeRegion(configStore,
                                                       ModelKey.create(region.getModelKey()),
                                                       regionBuilder.build(), timestamp);
                    }
                } catch (Exception e) {
                    // A failure on one region is logged and the loop moves on to the next.
                    CommonUtils.logException(logger, e, String.format("Error while removing stale devices from regionMk %s at time %d", region.getModelKey(), timestamp));
                }
            }
        } catch (Exception ex) {
            CommonUtils.logException(logger, ex, String.format("Error while removing stale devices from region in snapshot %s at time %d", snapshot.getModelKey().getKey(), timestamp));
        }
    }

    private boolean isDeleted(ModelKey modelKey, long timestamp) throws ExecutionException, InterruptedException {
        // The store returns a pair, and only its left flag is used as the deleted marker.
        return ConfigStoreUtils.isDeleted(configStore, modelKey, BaseCoreEntity.PropertyName._canonical.name(), timestamp).get().getLeft();
    }


}
