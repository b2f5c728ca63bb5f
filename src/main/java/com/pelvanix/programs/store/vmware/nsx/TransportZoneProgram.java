/*
 * Turns an NSX VdnScope vendor object into a canonical VirtualNetworkScope and links it into the
 * NSX manager that reported it. doMap resolves that manager by hostname from the config store
 * along with its paired vCenter, copies name, counts and control plane mode, adds a member
 * reference for each cluster known under that vCenter, and gives the scope a model key from its
 * object GUID. A universal scope is marked multi-manager and also recorded on the manager group,
 * and the scope is added to the NSX manager, which is stored back. getManagerRef and
 * storeManagerRef derive the same manager reference from the vendor manager id.
 */
package com.pelvanix.programs.store.vmware.nsx;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsx.core.ControlPlaneMode;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsx.core.NSXManagerGroupInfo;
import com.pelvanix.model.vmware.nsx.core.TransportZoneEntity;
import com.pelvanix.model.vmware.nsx.core.VirtualNetworkScope;
import com.pelvanix.model.vmware.nsx.v4_0.ClusterObj;
import com.pelvanix.model.vmware.nsx.v4_0.VdnScope;
import com.pelvanix.model.vmware.nsx.v4_0.VdnScopeEntity;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.store.BaseStoreConfigProgram;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.List;

public class TransportZoneProgram extends BaseStoreConfigProgram<TransportZoneEntity, VirtualNetworkScope>{
    @Override
    protected Reference getManagerRef(TransportZoneEntity newObj, int customerId) {

        // The vendor object is cast to VdnScopeEntity; the manager id is cut down to its hostname,
        // which serves as both GUID and name of the canonical NSXManager reference.
        VdnScopeEntity vendorObject = (VdnScopeEntity)newObj.getVendorObject();
        String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());
        return ProgramUtils.createCanonicalRef(configStore, customerId, managerId, NSXManager.ENTITY_TYPE, managerId);
    }

    @Override
    protected void storeVendorEntity(TransportZoneEntity entity, String propertyName, long timestamp, ConfigKey key) {
        // No need to mutate vendor entity.
    }

    @Override
    protected void doMap(TransportZoneEntity obj, int customerId, List<SelfDescribingMessageDO> sdms) {

        VdnScopeEntity vendorData = (VdnScopeEntity)obj.getVendorObject();
        VirtualNetworkScope data = (VirtualNetworkScope)obj.getDataObject();
        // Missing vendor data or a null VdnScope ends mapping early and leaves the data object
        // untouched.
        if (vendorData == null) {
            logger.error("Invalid vendor data for VxlanLayer2ManagementDomainEntity");
            return;
        }

        String managerId;
        VdnScope vdnScope = vendorData.getEntity();
        if (vdnScope == null) {
            logger.error("Empty vdn scope got for {}", vendorData.getEntityId());
            return;
        }

        managerId = CommonUtils.extractHostname(vendorData.getManagerId());

        //now get the NSX manager and the VCManager for this VdnScope
        Optional<VCManager> vcManager;
        NSXManager nsxManager;
        Reference managerRef = ProgramUtils.createCanonicalRef(configStore, customerId, managerId, NSXManager.ENTITY_TYPE, managerId);
        // Both the canonical NSX manager at currentTime and its vCenter must be found; if either
        // is absent or a lookup throws, nothing is mapped or stored.
        try {
            Optional<NSXManager> nsxManagerOptional = ConfigStoreUtils.retrieveCanonicalObject(configStore, managerRef.getModelKey(), NSXManager.class, currentTime);
            if(!nsxManagerOptional.isPresent()){
                logger.error("Failed to find NSX manager for {}", managerId);
                return;
            }
            nsxManager = nsxManagerOptional.get();
            VmwareUtils vmwareUtils = new VmwareUtils(session);
            vcManager = vmwareUtils.getVCForNSX(customerId, managerId);
            if(!vcManager.isPresent()) {
                logger.error("Failed to find vc manager of nsx {}", managerId);
                return;
            }
        }catch (Exception e){
            logger.error("Failed to find vc manager of nsx {}", managerId, e);
            return;
        }

        data.setName(vdnScope.getName());
        //Add Members for TransportZone
        if (vdnScope.getClusters() != null && vdnScope.getClusters().getCluster() != null) {
            // Each cluster with a non-blank id becomes a member reference; entries without a
            // cluster object, or whose cluster is not yet known to the config store, are skipped.
            for (VdnScope.Clusters.Cluster cluster : vdnScope.getClusters().getCluster()) {
                ClusterObj clusterObj = cluster.getCluster();
                if (clusterObj == null) {
                    continue;
                }

                String clusterId = clusterObj.getObjectId();
                if (!clusterId.trim().isEmpty()) {
                    Reference clusterRef = getClusterRefFromId(customerId, clusterId, vcManager);
                    if (clusterRef != null) {
                        data.addMember(clusterRef);
                    }
                }
            }
        }

        String objectGuid = obj.getObjectGuid();
        Long objectId;
        try{
            // The numeric id for the scope GUID comes from the config store; if this fails,
            // mapping stops here, so only the name and members set above are on the data object.
            objectId = configStore.getOrCreateObjectId(customerId, objectGuid).get();
        } catch (Exception e) {
            logger.error("Failed to find object id for {}", objectGuid, e);
            return;
        }

        ModelKey objectMK = ModelKey.create(customerId, ObjectType.TRANSPORT_ZONE.getNumber(), objectId.longValue());
        data.setObjectGuid(objectGuid);
        data.setName(vdnScope.getName());
        data.setModelKey(objectMK);
        data.setManager(managerRef);
        data.setVirtualNetworkCount(vdnScope.getVirtualWireCount());
        data.setControlPlaneMode(ControlPlaneMode.getControlPlaneMode(vdnScope.getControlPlaneMode()));
        // Built only after the model key is set, because the reference is taken from the data
        // object; this is the value added to the manager and manager group below.
        Reference tzRef = Reference.createCanonicalRef(data);

        // A null universal flag counts as false, giving a single-manager scope.
        boolean isUniversal = vdnScope.isIsUniversal() != null ? vdnScope.isIsUniversal():false;
        ScopeType scopeType = ScopeType.SINGLE_MANAGER;
        if(isUniversal) {
            scopeType = ScopeType.MULTI_MANAGER;
            // For a universal scope the manager group, when referenced and found, records this
            // zone and is stored with false as the sixth argument; a failure here is rethrown as
            // unchecked, unlike the manager update below.
            Reference mgrGroupRef = nsxManager.getNsxManagerGroup();
            if(mgrGroupRef != null) {
                try {
                    Optional<NSXManagerGroupInfo> mgrGroupOp = ConfigStoreUtils.retrieveCanonicalObject(configStore, mgrGroupRef.getModelKey(), NSXManagerGroupInfo.class, currentTime);
                    if(mgrGroupOp.isPresent()) {
                        NSXManagerGroupInfo mgrGroup = mgrGroupOp.get();
                        mgrGroup.addUniversalTransportZone(tzRef);
                        ConfigStoreUtils.store(mgrGroup.getModelKey(), configStore, mgrGroup,
                                BaseCoreEntity.PropertyName._canonical.name(), currentTime, false, changeEventQueue);
                    }
                } catch(Exception e) {
                    String msg = String.format("Failed to get nsx manager group for MK %s at time %s: %s",
                            mgrGroupRef.getModelKey(), currentTime, e.getMessage());
                    logger.error(msg, e);
                    throw Throwables.propagate(e);
                }
            }
        }

        data.setScopeType(scopeType);
        try {
            // The zone is registered on its NSX manager, which is stored back with true; a failure
            // is only logged and doMap returns normally.
            nsxManager.addTransportZone(tzRef);
            ConfigStoreUtils.store(nsxManager.getModelKey(), configStore, nsxManager,
                    BaseCoreEntity.PropertyName._canonical.name(), currentTime, true, changeEventQueue);
        } catch(Exception e) {
            logger.error("Failed to retrieve nsx manager for {}", managerRef, e);
        }
    }

    private Reference getClusterRefFromId(int customerId, String clusterId, Optional<VCManager> vcManager) {
        // Cluster GUIDs take the form [vcGuid]-[clusterId], so vCenter GUID vc1 and cluster
        // domain-c7 give [vc1]-[domain-c7]. The Optional must be present, which doMap ensures
        // before calling.
        String clusterObjectGuid = String.format("[%s]-[%s]", vcManager.get().getObjectGuid(), clusterId);
        Long clusterObjectId;
        try {
            clusterObjectId = configStore.getObjectId(customerId, clusterObjectGuid).get();
        } catch (Exception e) {
            logger.error("Failed to find objectId for cluster {}", clusterId, e);
            return null;
        }
        // Only getObjectId is used, so a cluster unknown to the store yields null and no member
        // rather than a new id.
        if (clusterObjectId == null) {
            logger.error("Failed to find objectId for cluster {}", clusterId);
            return null;
        }
        // The reference points at the canonical property of the cluster under the CLUSTER object
        // type.
        ModelKey clusterMK = ModelKey.create(customerId, ObjectType.CLUSTER.getNumber(), clusterObjectId.longValue());
        return Reference.createRef(clusterMK, clusterObjectGuid, BaseCoreEntity.PropertyName._canonical.name());
    }

    @Override
    protected TransportZoneEntity createCoreEntityInstance() {
        return new TransportZoneEntity();
    }

    @Override
    protected VirtualNetworkScope getOrCreateDataEntityInstance(TransportZoneEntity newObj, int customerId) {
        // A scope stored by an earlier run is reused so mapping updates it; otherwise an empty
        // scope is made.
        VirtualNetworkScope transportZone = getOldDataObject(newObj, customerId, newObj.getEntityType());
        if (transportZone != null) {
            return transportZone;
        }
        return new VirtualNetworkScope();
    }

    @Override
    protected String getVendorType() {
        return String.valueOf(VendorType.vmware);
    }

    @Override
    protected void storeManagerRef(TransportZoneEntity obj, int customerId) {
        // Recomputes the manager reference from the vendor manager id and sets it on the data
        // object, the same reference doMap sets.
        Reference managerRef = getManagerRef(obj, customerId);
        logger.info("Storing NSX manager ref {} for {}", managerRef, ((VirtualNetworkScope) obj.getDataObject()).getObjectGuid());
        ((VirtualNetworkScope) obj.getDataObject()).setManager(managerRef);
    }
}
