/*
 * Builds one special firewall exclusion per NSX manager from edge-device and fabric-agent
 * inventory messages and stores it as a FirewallExclusion instead of the inventory. transform
 * resolves the inventory's member moids to references, loads the manager at currentTime and
 * gathers VMs. An edge-device message collects edge servers and the VMs of the manager's
 * controllers, and a fabric-agent message collects the agents' service devices. Both add the
 * manager VM. Three per-manager caches on the instance let each message type add the VMs gathered
 * by the latest message of the other type, so the list is complete only after both kinds have been
 * seen.
 */
package com.pelvanix.programs.store.vmware.nsx;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Inventory;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelConstants;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.InventoryEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.core.EdgeDevice;
import com.pelvanix.model.vmware.nsx.core.FabricAgent;
import com.pelvanix.model.vmware.nsx.core.NSXController;
import com.pelvanix.model.vmware.nsx.core.NSXControllerCluster;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.vcenter.core.FirewallConfigData;
import com.pelvanix.model.vmware.vcenter.core.FirewallExclusion;
import com.pelvanix.programs.store.GenericStoreConfigProgram;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public class FirewallSpecialExclusionListStoreProgram extends GenericStoreConfigProgram<Inventory>
{
    /**
     * The inventory itself is not kept as a vendor entity; storeVendorEntity is left empty to
     * match.
     */
    @Override
    protected boolean shouldStoreVendorEntity()
    {
        return false;
    }
    
    /**
     * VMs per NSX manager hostname, kept across transform calls on this instance: controller and
     * edge VMs are refreshed by edge-device messages, fabric agent VMs by fabric-agent messages,
     * and each message type reads the other caches to build a full list.
     */
    private final HashMap<String, Set<Reference>> controllerVms = new HashMap<>();
    private final HashMap<String, Set<Reference>> edgeVms = new HashMap<>();
    private final HashMap<String, Set<Reference>> fabricAgentVms = new HashMap<>();

    @Override
    protected Reference getManagerRef(Inventory newObj, int customerId)
    {
        InventoryEntity vendorObject = (InventoryEntity) newObj.getVendorObject();
        String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());
        // The type table maps an inventory type to a pair: the right side gives the entity type
        // for the manager reference, the left side, read in transform, the object type of the
        // members.
        String entityType = ModelConstants.inventoryMessageObjectType.get(vendorObject.getType()).getRight();
        return ProgramUtils.createRef(configStore, customerId, managerId, entityType,
                BaseCoreEntity.PropertyName._canonical.name());
    }

    @Override
    protected void storeVendorEntity(Inventory entity, String propertyName, long timestamp, ConfigKey key)
    {
    }

    @Override
    protected List<IEntity> transform(Inventory newObj, int customerId, List<SelfDescribingMessageDO> sdms)
    {
        List<IEntity> ret = new ArrayList<>();
        InventoryEntity vendorObj = (InventoryEntity) newObj.getVendorObject();
        ObjectType objectType = ModelConstants.inventoryMessageObjectType.get(vendorObj.getType()).getLeft();
        // A pair whose left side is null fails here with a NullPointerException from Preconditions
        // instead of further down.
        Preconditions.checkNotNull(objectType, "No object type found for [%]", vendorObj.getType());
        if (ObjectType.NSX_CONTROLLER_CLUSTER.getNumber() == objectType.getNumber()) { // Controller Cluster membership is not used in exclusion
            return ret;
        }
        String managerId = CommonUtils.extractHostname(vendorObj.getManagerId());
        NSXManager nsxManager;
        try {
            // The manager is read by its hostname guid at currentTime; when absent nothing is
            // stored for this message, and a read failure is rethrown unchecked.
            Optional<NSXManager> nsxManagerOp =
                            ConfigStoreUtils.retrieveCanonicalObjectByGuid(customerId, configStore, managerId,
                                    NSXManager.ENTITY_TYPE, NSXManager.class, currentTime);
            if (!nsxManagerOp.isPresent()) {
                logger.error("No NSX Manager present for id {} at time {}", managerId, currentTime);
                return ret;
            }
            nsxManager = nsxManagerOp.get();
        } catch (Exception e) {
            logger.error("Failed to get object for {} at time {}: {}", managerId, currentTime, e.getMessage());
            throw Throwables.propagate(e);
        }
        Set<Reference> invMembersRef = new HashSet<>();
        // Each moid becomes a guid scoped to the manager, then an object id through
        // getOrCreateObjectIdWithStatus, whose status flag is ignored. The key uses the member
        // object type, so an edge inventory with two moids yields two EDGE_DEVICE references. A
        // moid giving an empty guid is skipped.
        for (String moId : vendorObj.getMoidsList()) {
            String guidDetails = VMwareModelUtils.getObjectGuid(moId, managerId);
            if (NullOrEmpty.isFalse(guidDetails)) {
                try {
                    Pair<Long, Boolean> id =
                                            configStore.getOrCreateObjectIdWithStatus(customerId, guidDetails).get();
                    ModelKey mk = ModelKey.create(customerId, objectType.getNumber(), id.getLeft());
                    invMembersRef.add(Reference.createRef(mk, moId));
                } catch (Exception e) {
                    logger.error("Failed to get or create object id for {}: {}", moId, e.getMessage());
                    throw Throwables.propagate(e);
                }
            }
        }
        // If several references share one of these types, the last in iteration order wins; the
        // three refs feed only the check below.
        Set<Reference> inventorySet = nsxManager.getInventorySet();
        Reference edgeInventoryRef = null;
        Reference controllerInventoryRef = null;
        Reference fabricAgentInventoryRef = null;
        for (Reference ref : inventorySet) {
            if (ObjectType.EDGE_DEVICE_INVENTORY.getNumber() == ref.getModelKey().getObjectType()) {
                edgeInventoryRef = ref;
            }
            if (ObjectType.NSX_CONTROLLER_CLUSTER_INVENTORY.getNumber() == ref.getModelKey().getObjectType()) {
                controllerInventoryRef = ref;
            }
            if (ObjectType.NSX_FABRIC_AGENT_INVENTORY.getNumber() == ref.getModelKey().getObjectType()) {
                fabricAgentInventoryRef = ref;
            }
        }
        // Missing inventories are only logged; the exclusion is still built.
        if (edgeInventoryRef == null && controllerInventoryRef == null && fabricAgentInventoryRef == null) {
            logger.error("Edge, Controller and Fabric Agent inventory references are null");
        }

        Set<Reference> vmExclusionList = new HashSet<>();

        switch (objectType) {
        case EDGE_DEVICE:
            /* Edge device VMs + NSX Controller VMs + Fabric Agent VMs */
            edgeVms.computeIfAbsent(managerId, k -> new HashSet<>()).clear();
            for (Reference ref : invMembersRef) {
                try {
                    Optional<EdgeDevice> edgeDeviceOp =
                                                  ConfigStoreUtils.retrieveCanonicalObject(configStore, ref.getModelKey(),
                                                          EdgeDevice.class, currentTime);
                    if (edgeDeviceOp.isPresent()) {
                        EdgeDevice edgeDevice = edgeDeviceOp.get();
                        // Both the list and the cache get the edge's servers; an edge not stored
                        // at currentTime is logged and skipped.
                        vmExclusionList.addAll(edgeDevice.getServers());
                        edgeVms.computeIfAbsent(managerId, k -> new HashSet<>()).addAll(edgeDevice.getServers());
                    } else {
                        logger.info("Edge {} not present at time {}", ref.getModelKey(), currentTime);
                    }
                } catch (Exception e) {
                    logger.error("Failed to get edge object for {}: {}", ref.getModelKey(), e.getMessage());
                    // Throwables.propagate always throws, so a read failure ends the transform
                    // here even without a throw keyword.
                    Throwables.propagate(e);
                }
            }

            // Now include nsx controllers
            Reference controllerCluster = nsxManager.getControllerCluster();
            // The controller cache is cleared only when the manager has a controller cluster;
            // otherwise controller VMs cached earlier stay and are still used by fabric-agent
            // messages.
            if (controllerCluster != null) {
                controllerVms.computeIfAbsent(managerId, k -> new HashSet<>()).clear();

                try {
                    Optional<NSXControllerCluster> nsxControllerClusterOp =
                                                                          ConfigStoreUtils.retrieveCanonicalObject(configStore,
                                                                                  controllerCluster.getModelKey(),
                                                                                  NSXControllerCluster.class, currentTime);
                    if (nsxControllerClusterOp.isPresent()) {
                        NSXControllerCluster nsxControllerCluster = nsxControllerClusterOp.get();
                        Set<Reference> controllers = nsxControllerCluster.getControllers();
                        // Each stored controller contributes its one VM; a controller or cluster
                        // not stored at currentTime is logged and adds nothing.
                        for (Reference ref : controllers) {
                            Optional<NSXController> nsxControllerOp =
                                                                    ConfigStoreUtils.retrieveCanonicalObject(configStore,
                                                                            ref.getModelKey(), NSXController.class,
                                                                            currentTime);
                            if (nsxControllerOp.isPresent()) {
                                NSXController nsxController = nsxControllerOp.get();
                                vmExclusionList.add(nsxController.getVm());
                                controllerVms.computeIfAbsent(managerId, k -> new HashSet<>())
                                                .add(nsxController.getVm());
                            } else {
                                logger.info("NSX Controller {} not present at time {}", ref.getModelKey(),
                                        currentTime);
                            }
                        }
                    } else {
                        logger.info("NSX Controller Cluster {} not present at time {}",
                                controllerCluster.getModelKey(), currentTime);
                    }
                } catch (Exception e) {
                    logger.error(String.format("Failed to get nsx controller cluster object for %s: %s",
                            controllerCluster.getModelKey().getKey(), e.getMessage()), e);
                    Throwables.propagate(e);
                }
            }
            
            // Also exclude the fabric agent VMs seen so far
            vmExclusionList.addAll(fabricAgentVms.computeIfAbsent(managerId, k -> new HashSet<>()));
            break;
        case NSX_FABRIC_AGENT:
            /* Fabric Agent VMs + Edge device VMs + NSX Controller VMs */
            fabricAgentVms.computeIfAbsent(managerId, k -> new HashSet<>()).clear();
            
            for (Reference ref : invMembersRef) {
                try {
                    Optional<FabricAgent> fabricAgentOptional =
                                                              ConfigStoreUtils.retrieveCanonicalObject(configStore, ref.getModelKey(),
                                                                      FabricAgent.class, currentTime);
                    if (fabricAgentOptional.isPresent()) {
                        FabricAgent fabricAgent = fabricAgentOptional.get();
                        // Service devices of each stored fabric agent go into both the list and
                        // the cache.
                        vmExclusionList.addAll(fabricAgent.getServiceDevices());
                        fabricAgentVms.computeIfAbsent(managerId, k -> new HashSet<>()).addAll(fabricAgent.getServiceDevices());
                    } else {
                        logger.info("Fabric Agent {} not present at time {}", ref.getModelKey(), currentTime);
                    }
                } catch (Exception e) {
                    logger.error("Failed to get fabric agent for {}: {}", ref.getModelKey(), e.getMessage());
                    Throwables.propagate(e);
                }
            }
            // Edge and controller VMs come only from the caches filled by the latest edge-device
            // message for this manager.
            vmExclusionList.addAll(edgeVms.computeIfAbsent(managerId, k -> new HashSet<>()));
            vmExclusionList.addAll(controllerVms.computeIfAbsent(managerId, k -> new HashSet<>()));
            break;
        // Any other object type gets an exclusion holding only the manager VM.
        default:
        }
        
        // Always exclude the VM of NSX Manager
        if (nsxManager.getVm() != null) {
            vmExclusionList.add(nsxManager.getVm());
        }

        // The guid depends only on the manager, so every message for one manager rewrites the same
        // exclusion entity. Example: edge servers {v1,v2}, controller VM v4, cached fabric agent
        // VMs {v3} and manager VM m give the list {v1,v2,v3,v4,m}.
        String guid = VMwareModelUtils.getObjectGuid("nsx-firewall-special-exclusion", managerId);
        FirewallExclusion fwEx = getOrCreateDataEntityInstance(customerId, guid);
        fwEx.setObjectGuid(guid);
        fwEx.setManager(Reference.createCanonicalRef(nsxManager));
        fwEx.setName("nsx-firewall-special-exclusion");
        // The list replaces the stored one wholesale; it is not merged with earlier entries.
        fwEx.setExclusionList(vmExclusionList);
        fwEx.setExclusionType(FirewallExclusion.FirewallExclusionType.Special);
        // The firewall reference is built from a guid derived from the manager, linking the
        // exclusion to that manager's FirewallConfigData.
        String firewallGuid = VMwareModelUtils.getObjectGuid("NSX_FIREWALL", managerId);
        Reference firewallRef = ProgramUtils.createCanonicalRef(configStore, customerId, firewallGuid, FirewallConfigData.ENTITY_TYPE);
        fwEx.setFirewall(firewallRef);
        ret.add(fwEx);
        return ret;
    }

    /**
     * Returns the stored canonical exclusion for this guid when one exists, so its fields carry
     * over, and a new one otherwise.
     */
    @SuppressWarnings("unchecked")
    protected FirewallExclusion getOrCreateDataEntityInstance(int customerId, String guid)
    {
        FirewallExclusion fwEx = getOldDataObject(guid, customerId, FirewallExclusion.ENTITY_TYPE,
                FirewallExclusion.class, BaseCoreEntity.PropertyName._canonical.name());

        if (fwEx != null) {
            return fwEx;
        } else {
            return new FirewallExclusion();
        }
    }

    @Override
    protected Inventory createCoreEntityInstance()
    {
        return new Inventory();
    }

    @Override
    protected String getVendorType()
    {
        return null;
    }
}
