/*
 * Turns an NSX security group translation record into the runtime object of a security group that
 * is already stored, filling it with the IP addresses and ranges listed in the record's IP nodes.
 * transform finds the group's object id from a guid built from the vendor id and the manager
 * hostname. It then loads or creates a universal or regular runtime object and calls map to
 * rebuild its addresses. It adds a firewall relationship entity when none is linked, then passes
 * the collected addresses and the mapped vCenter keys to GOIPTranslationStore. configStore,
 * currentTime, session, sessionUtils and sdmProcessorInstanceId are not declared here, so they
 * come from the superclass.
 */
package com.pelvanix.programs.store.vmware.nsx;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpAddressRange;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.core.SecurityGroupRuntime;
import com.pelvanix.model.core.UniversalSecurityGroupRuntime;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.protobufs.ModelKeyDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsx.core.SecurityGroupRuntimeEntity;
import com.pelvanix.model.vmware.nsx.v4_0.IpNode;
import com.pelvanix.model.vmware.nsx.v4_0.NSXEntity;
import com.pelvanix.model.vmware.nsx.v4_0.SecurityGroupTranslationEntity;
import com.pelvanix.model.vmware.nsx.v4_0.SecurityGroupTranslationIps;
import com.pelvanix.model.vmware.vcenter.core.GOFWRelationshipEntity;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.security.store.GOIPTranslationStore;
import com.pelvanix.programs.store.GenericStoreConfigProgram;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Store program for SecurityGroupRuntimeEntity records; the entities it returns from transform are
 * runtime objects plus, at most once per group, a relationship entity.
 */
public class SecurityGroupRuntimeStoreConfigProgram extends GenericStoreConfigProgram<SecurityGroupRuntimeEntity> {

    @Override
    protected boolean shouldStoreVendorEntity() {
        // Paired with the empty storeVendorEntity below, so this program writes no copy of the
        // vendor record itself.
        return false;
    }

    @Override
    protected Reference getManagerRef(SecurityGroupRuntimeEntity newObj, int customerId) {
        NSXEntity vendorObject = newObj.getVendorObject();
        // Only the hostname part of the manager id is kept, the same reduction transform applies
        // before building the group guid, so the manager reference and the guid agree on the
        // manager name.
        String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());
        return ProgramUtils.createCanonicalRef(configStore, customerId, managerId, NSXManager.ENTITY_TYPE, managerId);
    }

    @Override
    protected void storeVendorEntity(SecurityGroupRuntimeEntity entity, String propertyName, long timestamp,
                                     ConfigKey key) {
    }

    @Override
    protected List<IEntity> transform(SecurityGroupRuntimeEntity newObj, int customerId,
                                      List<SelfDescribingMessageDO> sdms) {
        SecurityGroupTranslationEntity vendorObject = newObj.getVendorObject();
        logger.info("Starting transform for {} customerId {} entityId {}", this.getClass(), customerId, vendorObject.getEntityId());
        List<IEntity> ret = new ArrayList<>();

        // rebuild the security group guid from the vendor id and the manager hostname

        String nsxManagerId = CommonUtils.extractHostname(vendorObject.getManagerId());
        // The guid must match the one the security group was stored under, because it is the only
        // key used to find the object id below.
        String entityGuid = generateGuid(vendorObject.getEntityId(), nsxManagerId);

        long objectId = 0;
        try {
            // A lookup failure is logged and rethrown unchecked, so transform never goes on with
            // an unknown object id.
            objectId = configStore.getObjectId(customerId, entityGuid).get();
        } catch (Exception e) {
            logger.error("Failed to get the object id for entity {} at time {}: {}, {}", entityGuid, currentTime, e.getMessage(), e);
            throw Throwables.propagate(e);
        }
        // An object id of 0 means no security group is stored for this guid yet; an empty list is
        // returned and nothing is written or published.
        if (objectId == 0) {
            logger.info("No security group object found for {} at time {}", entityGuid, currentTime);
            return ret;
        }
        try {
            SecurityGroupRuntime runtimeObject;
            /**
             *  Contains processing for universal security group.
             */
            Reference managerRef = getManagerRef(newObj, customerId);
            ModelKey sgModelKey = null;
            boolean isUniversal = false;

            Set<IpAddress> ipAddresses = new HashSet<>();
            Set<IpAddressRange> ipAddressRanges = new HashSet<>();

            // isIsUniversal returns a Boolean that may be null; null is treated the same as false,
            // giving a regular single-manager group.
            if (vendorObject.isIsUniversal() != null && vendorObject.isIsUniversal()) {
                isUniversal = true;
                // Universal and regular groups share the object id but differ in object type, so
                // they get different model keys and different stored runtime objects.
                sgModelKey = ModelKey.create(customerId, ObjectType.UNIVERSAL_SECURITY_GROUP.getNumber(), objectId);

                Optional<UniversalSecurityGroupRuntime> op =
                        ConfigStoreUtils.retrieveRuntimeObject(configStore, sgModelKey, UniversalSecurityGroupRuntime.class, currentTime);
                if (!op.isPresent()) {
                    runtimeObject = new UniversalSecurityGroupRuntime();
                }
                else {
                    runtimeObject = op.get();
                }
                runtimeObject.setObjectGuid(entityGuid);
                runtimeObject.setModelKey(sgModelKey);
                runtimeObject.setVendorId(vendorObject.getEntityId());
                // The inclusion reference guid is derived from the model key, so each group always
                // points at the same numeric range entity.
                runtimeObject.setRangeAndIpInclusions(sessionUtils.createRef(customerId, SecurityGroupRuntime.getRangeAndIpInclusionGuid(sgModelKey.getKey()), ObjectType.GO_NUMERIC_RANGE_ENTITY));
                // map replaces rather than merges the addresses, so IPs dropped from the vendor
                // record also disappear from a reloaded runtime object.
                map(runtimeObject, vendorObject); // does the address updates and builds the translated security group.
                ipAddresses.addAll(runtimeObject.getIps());
                ipAddressRanges.addAll(runtimeObject.getIpRanges());
                // universal groups carry no firewall info from a previously stored object
                runtimeObject.setManager(managerRef);
                runtimeObject.setScopeType(ScopeType.MULTI_MANAGER);
                // Firewall links are cleared on every pass for universal groups, even when a
                // previously stored object had them.
                runtimeObject.setFirewallInfo(null);
                runtimeObject.setIndirectFirewallInfo(null);
                ret.add(runtimeObject);
            }
            else {

                sgModelKey = ModelKey.create(customerId, ObjectType.SECURITY_GROUP.getNumber(), objectId);

                Optional<SecurityGroupRuntime> op =
                        ConfigStoreUtils.retrieveRuntimeObject(configStore, sgModelKey, SecurityGroupRuntime.class, currentTime);
                if (!op.isPresent()) {
                    runtimeObject = new SecurityGroupRuntime();
                }
                else {
                    runtimeObject = op.get();
                }
                runtimeObject.setObjectGuid(entityGuid);
                runtimeObject.setModelKey(sgModelKey);
                runtimeObject.setVendorId(vendorObject.getEntityId());
                runtimeObject.setRangeAndIpInclusions(sessionUtils.createRef(customerId, SecurityGroupRuntime.getRangeAndIpInclusionGuid(sgModelKey.getKey()), ObjectType.GO_NUMERIC_RANGE_ENTITY));
                map(runtimeObject, vendorObject); // does the address updates and builds the translated security group.
                ipAddresses.addAll(runtimeObject.getIps());
                ipAddressRanges.addAll(runtimeObject.getIpRanges());
                runtimeObject.setManager(managerRef);
                runtimeObject.setScopeType(ScopeType.SINGLE_MANAGER);
                ret.add(runtimeObject);
            }
            // The manager is set before this call because the relationship entity copies it from
            // the runtime object; a reloaded object that already holds the reference gets no new
            // entity.
            if(runtimeObject.getGoFwRelationshipEntity() == null) {
                createAndUpdateGOFWRelationshipEntity(customerId, runtimeObject, ret);
            }
            ModelKey nsxModelKey = managerRef.getModelKey();

            VmwareUtils vmwareUtils = new VmwareUtils(session);
            Set<ModelKey> vcModelKeys = vmwareUtils.getAssociatedVCModelKeys(nsxModelKey);
            Optional<VCManager> vcManagerOptional = vmwareUtils.getVCForNSX(customerId, nsxManagerId);
            ModelKey directMappedVcModelKey = null;
            if (vcManagerOptional.isPresent()) {
                directMappedVcModelKey = vcManagerOptional.get().getModelKey();
            }
            logger.info("Mapped VC {} to nsx {}", directMappedVcModelKey, nsxManagerId);
            boolean republish = false;
            Set<ModelKey> mappedVcModelKeys = new HashSet<>();
            // Both the associated vCenter set and a directly mapped vCenter are needed; otherwise
            // mappedVcModelKeys stays empty and republish stays false.
            if (vcModelKeys != null && directMappedVcModelKey != null) {
                // Universal groups are published to every associated vCenter, regular groups only
                // to the one mapped directly to this NSX manager.
                mappedVcModelKeys = isUniversal ? vcModelKeys : Sets.newHashSet(directMappedVcModelKey);
                // The stored compute manager keys are compared with the full associated set, even
                // for regular groups, and a change forces republishing.
                if (!runtimeObject.getComputeManagerMks().equals(vcModelKeys)) {
                    republish = true;
                    runtimeObject.setComputeManagerMks(vcModelKeys);
                }

            }
            logger.info("sec group translation diff store for {}, nsxmk {}, vcmks {}, isUniversal {}", sgModelKey, nsxModelKey, mappedVcModelKeys, isUniversal);
            GOIPTranslationStore translationStore = new GOIPTranslationStore(configStore.getKeyValStore());
            // The collected addresses and ranges go to the translation store under the group's
            // model key, with an empty third set and the session init time as the timestamp.
            translationStore.storeIPRangeData(session.getSessionInitTime(), sgModelKey, ipAddresses, ipAddressRanges, Sets.newHashSet(), mappedVcModelKeys, sdmProcessorInstanceId, sdms, republish);
            return ret;
        } catch (Exception e) {
            // Any failure after the object id was found, including in map or the translation
            // store, is logged with the vendor id and rethrown unchecked.
            logger.error("Failed to get or create canonical object for security group runtime {} at time {}: {}, {}",
                    vendorObject.getEntityId(), currentTime, e.getMessage(), e);
            throw Throwables.propagate(e);
        }
    }

    private void createAndUpdateGOFWRelationshipEntity(int customerId, SecurityGroupRuntime sgr, List<IEntity> returnList) {
        GOFWRelationshipEntity gofwRelationshipEntity = new GOFWRelationshipEntity();
        // The relationship guid comes from the group's model key, so the same group always gets
        // the same relationship guid.
        String guid = GuidUtils.getGOFWGuid(sgr.getModelKey());
        gofwRelationshipEntity.setObjectGuid(guid);
        gofwRelationshipEntity.setManager(sgr.getManager());
        gofwRelationshipEntity.setGoRef(Reference.createCanonicalRef(sgr));
        // The runtime object keeps only a reference, while the entity itself goes into the
        // returned list to be stored with it.
        sgr.setGoFwRelationshipEntity(sessionUtils.createRef(customerId, guid, ObjectType.GO_FW_RELATIONSHIP_ENTITY));
        returnList.add(gofwRelationshipEntity);
    }

    public void map(SecurityGroupRuntime dataObj, SecurityGroupTranslationEntity vendorObj) {
        // The name is set to the object guid, so callers must set the guid before calling map, as
        // transform does.
        dataObj.setName(dataObj.getObjectGuid());
        try {
            // All four collections are replaced with empty sets first, so the result reflects only
            // the current vendor record.
            dataObj.setMacs(Sets.<String>newHashSet());
            dataObj.setIps(Sets.<IpAddress>newHashSet());
            dataObj.setIpRanges(Sets.<IpAddressRange>newHashSet());
            dataObj.setTranslatedMembers(Sets.<String>newHashSet());

            if (vendorObj.getIps() != null) {
                SecurityGroupTranslationIps translationIps = vendorObj.getIps();
                for (IpNode ipNode : translationIps.getIpNode()) {
                    // IP nodes without an address list are skipped rather than treated as errors.
                    if(ipNode.getIpAddresses() == null)
                        continue;

                    for (String rawIps : ipNode.getIpAddresses().getString()) {
                        logger.debug("Adding translated member ip {} to security group runtime {}", rawIps, dataObj.getObjectGuid());
                        // Each raw string is parsed twice, as ranges and as networks; both results
                        // are added, so one entry can show up in both collections.
                        Set<IpAddressRange> ranges = IpAddressUtils.parseIpRanges(rawIps);
                        for (IpAddressRange range : ranges) {
                            dataObj.addIpRange(range);
                        }
                        Set<IpAddress> networks = new HashSet<>();
                        try {
                            networks = IpAddressUtils.parseNetworks(rawIps);
                        } catch (IllegalArgumentException e) {
                            logger.error("Error in parsing as network address: " + rawIps);
                        }
                        for (IpAddress network : networks) {
                            dataObj.addIp(network);
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Unchecked exceptions pass through unchanged; checked ones are wrapped with a message
            // naming the group guid.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            String message = String.format("Error in processing Security Group [%s] Error [%s] ", dataObj.getObjectGuid(), e.getMessage());
            throw new RuntimeException(message, e);
        }
    }

    private ModelKeyDO mkDO(final String mkeyString) {
        // Parses the model key string and copies its customer id, object type and object id into
        // the protobuf form; mk below does the reverse.
        ModelKey modelKey = new ModelKey(mkeyString);
        return ModelKeyDO.newBuilder().setCid(modelKey.getCustomerId()).setOt(modelKey.getObjectType())
                .setOid(modelKey.getObjectId()).build();
    }

    private static ModelKey mk(ModelKeyDO goMk) {
        return new ModelKey(goMk.getCid(), goMk.getOt(), goMk.getOid());
    }

    private String generateGuid(String vendorId, String managerId) {
        // Combines vendor id and manager hostname into the guid used to look up the stored
        // security group.
        return new GenericGuid(vendorId, managerId).getGuid();
    }

    @Override
    protected SecurityGroupRuntimeEntity createCoreEntityInstance() {
        return new SecurityGroupRuntimeEntity();
    }

    @Override
    protected String getVendorType() {
        // Reports the vmware vendor type by its enum constant name.
        return VendorType.vmware.name();
    }
}
