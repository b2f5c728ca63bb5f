/*
 * Maps an NSX logical switch vendor record into a VxlanLayer2ManagementDomain data object and
 * links it to its NSX manager, its VC manager's DVS and DVPG references, its transport zone and
 * the matching VXLAN layer2 network. It also emits DVPG-to-VXLAN mapping messages. doMap first
 * builds the VDS backings, which fills objectIdForDvsMk, and only then builds the mapping messages
 * that read that map, so this order must be kept. A universal switch seen through a secondary or
 * transit manager reuses the primary manager's data object. Otherwise doMap fills the domain and
 * stores the NSX manager, manager group and layer2 network. postExecute adds a retyped copy of
 * each change message whose update touches layer2ManagementDomains.
 */
package com.pelvanix.programs.store.vmware.nsx;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.ManagerRoleType;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.core.VxlanLayer2Network;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.DVPGVxlanMapping;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsx.core.NSXManagerGroupInfo;
import com.pelvanix.model.vmware.nsx.core.VDSContextWithBacking;
import com.pelvanix.model.vmware.nsx.core.VxlanLayer2ManagementDomain;
import com.pelvanix.model.vmware.nsx.core.VxlanLayer2ManagementDomainEntity;
import com.pelvanix.model.vmware.nsx.v4_0.LogicalSwitch;
import com.pelvanix.model.vmware.nsx.v4_0.LogicalSwitchEntity;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.programs.layer2.Layer2Utils;
import com.pelvanix.programs.store.BaseStoreConfigProgram;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Store program whose entity wraps a LogicalSwitchEntity vendor object and whose data object is
 * the VXLAN layer2 management domain.
 */
public class VxlanLayer2ManagementDomainProgram extends BaseStoreConfigProgram<VxlanLayer2ManagementDomainEntity,VxlanLayer2ManagementDomain>  {
    /**
     * Compared against the lower-cased backing type, so "Portgroup" and "PORTGROUP" both match.
     */
    private static final String PORTGROUP = "portgroup";
    /**
     * Type given to the extra change messages that postExecute derives from
     * layer2ManagementDomains updates.
     */
    public static final String L2_DOMAIN_CHANGE = "com.pelvanix.model.change.Layer2ManagementDomainsChange";
    /**
     * Maps a DVS model key string to that DVS's vendor object id. It is replaced at the start of
     * each doMap, filled by getVdsContextWithBackings and read by getDvpgVxlanMappingSdms.
     */
    private HashMap<String,String> objectIdForDvsMk;


    @Override
    protected Reference getManagerRef(VxlanLayer2ManagementDomainEntity newObj, int customerId) {
        LogicalSwitchEntity vendorObject = (LogicalSwitchEntity)newObj.getVendorObject();
        // The hostname taken from the vendor manager id serves as both the id and the display name
        // of the NSX manager reference.
        String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());
        return sessionUtils.createRefWithName(customerId, managerId, ObjectType.NSX_MANAGER, managerId);
    }

    @Override
    protected void storeVendorEntity(VxlanLayer2ManagementDomainEntity entity, String propertyName, long timestamp, ConfigKey key) {

    }

    @Override
    protected void doMap(VxlanLayer2ManagementDomainEntity obj, int customerId, List<SelfDescribingMessageDO> sdms) {
        // Reset per call so vendor ids from a previously mapped switch can never be used as hash
        // keys for this one.
        objectIdForDvsMk = new HashMap<>();
        try {
            LogicalSwitchEntity vendorData = (LogicalSwitchEntity) obj.getVendorObject();
            // With no vendor record nothing is added to sdms and the data object is left
            // untouched.
            if (vendorData == null) {
                logger.error("Invalid vendor l2MgmtDomain for VxlanLayer2ManagementDomainEntity");
                return;
            }

            VmwareUtils vmwareUtils = new VmwareUtils(session);
            String nsxManagerId = CommonUtils.extractHostname(vendorData.getManagerId());
            Reference nsxManagerRef = sessionUtils.createRefWithName(customerId, nsxManagerId, ObjectType.NSX_MANAGER, nsxManagerId);
            //mapping the universal flag from the entity to the data object.
            LogicalSwitch logicalSwitch = vendorData.getEntity();
            if(logicalSwitch == null) {
                logger.error("Empty logical switch got for {}", vendorData.getEntityId());
                return;
            }
            // A missing universal flag is treated as not universal.
            boolean universal = (logicalSwitch.isIsUniversal() != null) ? logicalSwitch.isIsUniversal() : false;

            // The NSX manager must already be stored as of currentTime, because its role decides
            // the branch below and it is later updated.
            Optional<NSXManager> nsxManagerOptional = ConfigStoreUtils.retrieveCanonicalObject(configStore, nsxManagerRef.getModelKey(), NSXManager.class, currentTime);
            if(!nsxManagerOptional.isPresent()) {
               logger.error("Failed to find NSX manager for id {}",nsxManagerId);
               return;
            }
            NSXManager nsxManager = nsxManagerOptional.get();

            // The VC manager is required because DVS guids are built from its object guid, DVPG
            // lookups use its manager id and the layer2 network guid uses its name.
            Optional<VCManager> vcManagerOptional = vmwareUtils.getVCForNSX(customerId, nsxManagerId);
            if(!vcManagerOptional.isPresent()) {
                logger.error("Failed to find vc manager of nsx {}", nsxManagerId);
                return;
            }
            VCManager vcManager = vcManagerOptional.get();

            Set<VDSContextWithBacking> vdsContextWithBackings = getVdsContextWithBackings(customerId,logicalSwitch,vcManager);
            // Only backings that carry a DVS take part. For example, two backings on the same DVS
            // give one distinct key but a count of two, so no mapping messages are produced, since
            // objectIdForDvsMk holds one vendor id per DVS.
            Set<ModelKey> dvsMKs = vdsContextWithBackings.stream().filter(context -> context.getDvs() != null).map(context -> context.getDvs().getModelKey()).collect(Collectors.toSet());
            long dvsBackingCount = vdsContextWithBackings.stream().filter(context -> context.getDvs() != null).count();
            if (dvsMKs.size() != dvsBackingCount)
                logger.error("More than 1 DVPGs reported in VDS Backing belonging to same DVS, can not use this info to populate vxlan properties. Backing = {}", vdsContextWithBackings);
            else {
                List<SelfDescribingMessageDO> dvpgVxlanMappingSdms = getDvpgVxlanMappingSdms(customerId, logicalSwitch, vdsContextWithBackings);
                sdms.addAll(dvpgVxlanMappingSdms);
            }

            //This is the case of Universal Entity in secondary NSX manager
            //if universal then try to get existing data object and use that
            boolean isNsxManagerSecondaryOrTransit = ManagerRoleType.SECONDARY.equals(nsxManager.getRole()) ||
                    ManagerRoleType.TRANSIT.equals(nsxManager.getRole());
            // In this branch the domain's fields, associations and related stores below are all
            // skipped; only the data object is replaced.
            if(universal && isNsxManagerSecondaryOrTransit) { //if universal and not in primary nsx manager
                NSXManager primaryNSXManager = vmwareUtils.getPrimaryNSXManager(nsxManager);
                if(primaryNSXManager != null) {
                    // The guid is built from the same switch entity id but with the primary
                    // manager's id, so it points at the object the primary manager produced.
                    String objectGuid = VMwareModelUtils.getObjectGuid(((LogicalSwitchEntity) obj
                            .getVendorObject()).getEntityId(), primaryNSXManager.getManagerId());
                    VxlanLayer2ManagementDomain oldDataObject = getOldDataObject(objectGuid, customerId,
                            VxlanLayer2ManagementDomain.ENTITY_TYPE, VxlanLayer2ManagementDomain.class,
                            BaseCoreEntity.PropertyName._canonical.name());
                    obj.setDataObject(oldDataObject);
                } else {
                    logger.error(String.format("Could not fetch primaryNsxManager to set " +
                                    "VxlanLayer2ManagementDomain for universal entities in " +
                                    "secondary nsx manager %s",
                    nsxManager.getModelKey()));
                }
            } else { //if not universal or is in primary nsx manager
                // The data object must already be set on obj; if it is null, setName throws and
                // the catch below rethrows.
                VxlanLayer2ManagementDomain l2MgmtDomain = (VxlanLayer2ManagementDomain) obj.getDataObject();
                l2MgmtDomain.setName(logicalSwitch.getName());
                l2MgmtDomain.setObjectGuid(obj.getObjectGuid());
                l2MgmtDomain.setScopeType((universal) ? ScopeType.MULTI_MANAGER : ScopeType.SINGLE_MANAGER);
                Reference vxlanL2DomainRef = ProgramUtils.createRef(configStore,
                        customerId, l2MgmtDomain.getObjectGuid(),
                        VxlanLayer2ManagementDomain.ENTITY_TYPE,
                        BaseCoreEntity.PropertyName._canonical.name());
                IEntityAssociationService associationService = new EntityAssociationService(session);
                // The association key combines the VNI and the NSX manager id, so the same VNI
                // under two managers gives two distinct keys.
                associationService.add(customerId, vxlanL2DomainRef.getModelKey(), nsxManagerRef, nsxManagerId,
                        VxlanLayer2ManagementDomain.getLayer2ManagementDomainGuid(
                                Integer.toString(logicalSwitch.getVdnId()), nsxManagerId));
                // Only the primary manager records universal domains in its manager group. The
                // Optional get throws when the group object is absent, and that is rethrown by the
                // outer catch.
                if (universal && ManagerRoleType.PRIMARY.equals(nsxManager.getRole())){
                    Reference mgiRef = nsxManager.getNsxManagerGroup();
                    if (mgiRef != null){
                        NSXManagerGroupInfo mgi = session.<NSXManagerGroupInfo>get(mgiRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                        mgi.addUniversalVxlansL2MgmtDomain(vxlanL2DomainRef);
                        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(),
                                mgi, DebugContext.create(this.getClass().getSimpleName()));

                    }
                }

                l2MgmtDomain.setManager(nsxManagerRef);
                l2MgmtDomain.setVdsContextWithBacking(vdsContextWithBackings);
                // The VNI of the switch is stored as the domain's segment id and is also used
                // below to build the layer2 network guid.
                int vxlanId = logicalSwitch.getVdnId();
                l2MgmtDomain.setSegmentId(vxlanId);
                String vdnScopeId = logicalSwitch.getVdnScopeId();
                Reference vdnScopeRef = null;
                // Without a scope id no transport zone is set and vdnScopeRef stays null, so a
                // null reference is what gets written into the backing network later.
                if(NullOrEmpty.isFalse(vdnScopeId)){
                    vdnScopeRef = sessionUtils.createRef(customerId, VMwareModelUtils.getObjectGuid(vdnScopeId,nsxManagerId), ObjectType.TRANSPORT_ZONE);
                    l2MgmtDomain.setTransportZone(vdnScopeRef);
                }

                //Add reference of Layer2ManagementDomain to NSX Manager
                nsxManager.addLayer2ManagementDomain(vxlanL2DomainRef);
                // store nsxManager
                ConfigStoreUtils.store(nsxManager.getModelKey(),configStore, nsxManager, BaseCoreEntity.PropertyName._canonical.name(), currentTime,false, changeEventQueue);

                //Generate the layer2 network guid of the vxlan.
                String layer2NetworkGuid = Layer2Utils.getLayer2NetworkGuid(vcManager.getName(),
                        ILayer2Network.BackingNetworkType.VIRTUAL_WIRE, "" + vxlanId);

                //As per the layer2 network guid generated above, we try to fetch vxlan layer2 network.
                Optional<VxlanLayer2Network> vxlanL2NetworkOptional = ConfigStoreUtils.retrieveCanonicalObjectByGuid(customerId,
                        configStore, layer2NetworkGuid, VxlanLayer2Network.ENTITY_TYPE, VxlanLayer2Network.class, currentTime);

                // If the VXLAN layer2 network is not stored yet, the domain is left without a
                // layer2 network reference and nothing is linked back.
                if(vxlanL2NetworkOptional.isPresent()) {
                    //Get the vxlan layer2 network.
                    VxlanLayer2Network vxlanLayer2Network = vxlanL2NetworkOptional.get();
                    //Store the layer2network reference inside VxlanLayer2ManagementDomain
                    l2MgmtDomain.setLayer2Network(Reference.createCanonicalRef(vxlanLayer2Network));
                    //Update the vxlan layer2 network with the newly added VxlanLayer2ManagementDomain
                    vxlanLayer2Network.addLayer2ManagementDomain(vxlanL2DomainRef);
                    //Store layer2 domain name inside vxlan layer2 network.
                    vxlanLayer2Network.updateName(l2MgmtDomain.getName());
                    // Without a backing network only the transport zone update is skipped; the
                    // network is still stored with its new domain reference and name.
                    if(vxlanLayer2Network.getBackingNetwork() == null){
                        logger.info("Unable to set transport zone in vxlan {} as its backing network is null", vxlanLayer2Network.getModelKey());
                    }
                    else {
                        vxlanLayer2Network.getBackingNetwork().setTransportZoneRef(vdnScopeRef);
                    }
                    //Store the vxlan layer2 network.
                    ConfigStoreUtils.store(vxlanLayer2Network.getModelKey(), configStore, vxlanLayer2Network,
                            BaseCoreEntity.PropertyName._canonical.name(), currentTime, true, changeEventQueue);
                }
            }
        } catch (Exception e) {
            logger.error("Exception occurred", e);
            // Checked exceptions are wrapped in a RuntimeException, so any failure aborts mapping
            // of this entity after logging.
            throw Throwables.propagate(e);
        }
    }

    /**
     * Builds one mapping message per backing whose DVPG resolves and whose DVS has a vendor id in
     * objectIdForDvsMk. Each message uses the DVS vendor id as its hash key, so all mappings for
     * one DVS share a key.
     */
    private List<SelfDescribingMessageDO> getDvpgVxlanMappingSdms(int customerId, LogicalSwitch logicalSwitch, Set<VDSContextWithBacking> vdsContextWithBackings) {
        List <SelfDescribingMessageDO> sdms = new ArrayList<>();
        vdsContextWithBackings.forEach(vdsContextWithBackingIterator -> {
            Reference dvpgRef = vdsContextWithBackingIterator.getDvpg();
            if (dvpgRef != null) {
                try{
                    // The Optional get throws when the DVPG is not stored. That exception, like
                    // any other raised for this backing, is caught below, so only this backing is
                    // skipped.
                    DistributedVirtualPortgroupData dvpg = session.<DistributedVirtualPortgroupData>get(dvpgRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                    // A backing that has a DVPG but no DVS reference fails here and lands in the
                    // same catch.
                    String dvsMk = vdsContextWithBackingIterator.getDvs().getModelKey().toString();

                    // The DVS check relies on objectIdForDvsMk having been filled by
                    // getVdsContextWithBackings earlier in the same doMap call.
                    if (dvpg != null && objectIdForDvsMk.containsKey(dvsMk)) {
                        DVPGVxlanMapping dvpgVxlanMapping = DVPGVxlanMapping.newBuilder().
                                setDvpgMk(dvpg.getModelKey().toString()).
                                setVxlanId(logicalSwitch.getVdnId()).
                                setLogicalSwitchName(logicalSwitch.getName()).
                                setVendorObjectId(logicalSwitch.getObjectId()).
                                setDvsVendorId(objectIdForDvsMk.get(dvsMk)).
                                build();
                        if (dvpgVxlanMapping != null){
                            sdms.add(SelfDescribingMessageDO.newBuilder().
                                    setCustomerId(customerId).
                                    setSourceId(this.getClass().getName()).
                                    setType("com.pelvanix.model.vmware.nsx.DvpgVxlanMapper").
                                    setHashKey(objectIdForDvsMk.get(dvsMk)).
                                    setTimestamp(currentTime).
                                    addPayloads(dvpgVxlanMapping.toByteString()).
                                    build());
                        }
                    }
                } catch (Exception e) {
                    logger.error(String.format("Could not fetch dvpg for dvpgRef - %s to emit emit SDM for setting vxLan properties into dvpg.",dvpgRef.getModelKey()));
                }
            }
        });
        return sdms;
    }

    /**
     * Turns each vendor backing into a VDSContextWithBacking with its MTU, an optional DVS
     * reference and an optional DVPG reference. As a side effect it records the vendor id of each
     * DVS it resolves.
     */
    private Set<VDSContextWithBacking> getVdsContextWithBackings(int customerId, LogicalSwitch logicalSwitch, VCManager vcManager) throws Exception {
        Set<VDSContextWithBacking> vdsContextWithBackings = new HashSet<>();

        for(LogicalSwitch.VdsContextWithBacking vdsContextWithBackingIter : logicalSwitch.getVdsContextWithBacking()) {
            VDSContextWithBacking vdsContextWithBacking = new VDSContextWithBacking();
            vdsContextWithBacking.setMtu(vdsContextWithBackingIter.getMtu());
            String vcManagerId = vcManager.getObjectGuid();

            if (vdsContextWithBackingIter.getSwitch() != null) {
                String dvsId = vdsContextWithBackingIter.getSwitch().getObjectId();
                if (NullOrEmpty.isFalse(dvsId)) {
                    // The DVS guid combines the vendor DVS id with the VC manager guid, matching
                    // how the VC side keys its DVS objects.
                    Reference dvs = sessionUtils.createRef(customerId, VMwareModelUtils.getObjectGuid(dvsId, vcManagerId), ObjectType.DVS);
                    vdsContextWithBacking.setDvs(dvs);
                    // Keyed by the model key string so the mapping step can find the vendor id
                    // from the backing's DVS reference.
                    objectIdForDvsMk.put(dvs.getModelKey().toString(), dvsId);
                }
            }

            // The backing type must be non-null here; only port group backings carry a DVPG id in
            // the backing value.
            if (vdsContextWithBackingIter.getBackingType().toLowerCase().equals(PORTGROUP)) {
                String dvpgId = vdsContextWithBackingIter.getBackingValue();
                if (NullOrEmpty.isFalse(dvpgId)) {

                    IEntityAssociationService iIdEntityAssociateService = new EntityAssociationService(session);
                    // The DVPG is resolved through entity associations by vendor id within the VC
                    // manager, not by building a guid.
                    Set<Reference> dvpgRefs = iIdEntityAssociateService.getAssociatedReferences(customerId,
                            dvpgId, ObjectType.DVPG, vcManager.getManagerId());
                    if(NullOrEmpty.isTrue(dvpgRefs)) {
                        logger.info("No non-deleted DVPG references found for dvpgId {}, maganer {} for customer {} at time {}",
                                dvpgId, vcManager.getManagerId(), customerId, currentTime);
                    } else {
                        // A DVPG is set only when exactly one reference matches. With zero or
                        // several matches the backing keeps no DVPG, so getDvpgVxlanMappingSdms
                        // emits nothing for it.
                        if(dvpgRefs.size() != 1) {
                            logger.info("More than one non-deleted DVPG references {} found for dvpgId {}, maganer {} for customer {} at time {}",
                                    dvpgRefs, dvpgId, vcManager.getManagerId(), customerId, currentTime);
                        } else {
                            Reference dvpgRef = dvpgRefs.iterator().next();
                            logger.info("Set dvpgRef {} in vds for customer {} at time {}", dvpgRef, customerId, currentTime);
                            vdsContextWithBacking.setDvpg(dvpgRef);
                        }
                    }
                }
            }
            // Every vendor backing yields an entry, even one with neither a DVS nor a DVPG.
            vdsContextWithBackings.add(vdsContextWithBacking);
        }
        return vdsContextWithBackings;
    }

    @Override
    protected VxlanLayer2ManagementDomainEntity createCoreEntityInstance() {
        return new VxlanLayer2ManagementDomainEntity();
    }

    @Override
    protected VxlanLayer2ManagementDomain getOrCreateDataEntityInstance(VxlanLayer2ManagementDomainEntity newObj, int customerId) {
        // Reusing the stored data object keeps fields from earlier runs that this update does not
        // set, such as the layer2 network reference.
        VxlanLayer2ManagementDomain vxlanLayer2ManagementDomain = getOldDataObject(newObj,customerId, newObj.getEntityType());
        if (vxlanLayer2ManagementDomain != null)
            return vxlanLayer2ManagementDomain;
        return new VxlanLayer2ManagementDomain();
    }

    @Override
    protected String getVendorType() {
        // Yields the enum constant's name as the vendor type string.
        return String.valueOf(VendorType.vmware);
    }

    @Override
    protected void storeManagerRef(VxlanLayer2ManagementDomainEntity obj, int customerId){
        Reference managerRef = this.getManagerRef(obj,customerId);
        // Overwrites the manager on the data object with the NSX manager reference derived from
        // the vendor manager id.
        obj.getDataObject().setManager(managerRef);
    }

    @Override
    public List<SelfDescribingMessageDO> postExecute(List<SelfDescribingMessageDO> sdms) {
        // The original messages are kept in order, and derived messages are appended after them.
        List<SelfDescribingMessageDO> retSDMs = Lists.newArrayList(sdms);
        for(SelfDescribingMessageDO sdm : sdms) {
            // Only messages whose type is exactly this generic change type are inspected; derived
            // messages from earlier runs carry a different type and are not matched.
            if(sdm.getType().equals("com.pelvanix.model.change")) {
                for(ByteString payload : sdm.getPayloadsList()) {
                    try {
                        // Each payload is parsed on its own, so a bad payload is logged and
                        // skipped without affecting the others.
                        ChangeEvent changeEvent = ChangeEvent.newBuilder().mergeFrom(payload).build();
                        if(changeEvent.getEventType() == ChangeEventType.UPDATE) {
                            for(PropertyChange pc : changeEvent.getChangeList()) {
                                // The break stops at the first matching property change, so a
                                // payload listing several matching changes still yields only one
                                // derived message.
                                if(pc.getPropertyPath().equalsIgnoreCase("layer2ManagementDomains")) {
                                    // The copy keeps every other field of the source message but
                                    // carries only this payload, the derived type and a fixed hash
                                    // key shared by all such copies.
                                    retSDMs.add(SelfDescribingMessageDO.newBuilder().mergeFrom(sdm).clearPayloads().addPayloads(payload)
                                            .setType(L2_DOMAIN_CHANGE).setHashKey("L3GraphTrigger").build());
                                    break;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        logger.error("Unexpected error", ex);
                    }
                }
            }
        }

        return retSDMs;
    }
}
