/*
 * Turns a policy-manager group entity into a PolicyGroupsRuntime object plus the relationship
 * entities it needs. transform decodes Base64 entity data into a protobuf of effective IP
 * addresses and builds the group guid from the manager hostname and group path. It looks up the
 * stored object id for that guid and loads or creates the runtime under that key. map then
 * rebuilds the runtime's IP and range sets and passes them to the translation store. transform
 * writes the customerId and managerId fields that map and createNSGroupFWTranslationEntity read,
 * so those helpers rely on transform setting them first in the same call.
 */
package com.pelvanix.programs.store.vmware.policymanager;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelvanix.collector.config.DPConstants;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.policyManager.PolicyGroupsEffectiveIpAddresses;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpAddressRange;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.core.SecurityGroupRuntime;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.policymanager.PolicyGroups;
import com.pelvanix.model.vmware.policymanager.PolicyManagerEntity;
import com.pelvanix.model.vmware.policymanager.core.BasePolicyCoreEntity;
import com.pelvanix.model.vmware.policymanager.core.PolicyGroupsRuntime;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerGuidCreator;
import com.pelvanix.model.vmware.vcenter.core.GOFWRelationshipEntity;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.security.store.GOIPTranslationStore;
import com.pelvanix.programs.store.vmware.vcpolicymanagermappings.PolicyManagerMappingFunctions;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;

public class PolicyGroupsRuntimeStoreConfigProgram extends BaseNsxPolicyStoreConfigProgram {

    /**
     * Hostname form of the entity's manager id, overwritten on every transform call; helpers read
     * it instead of taking it as a parameter.
     */
    private String managerId;

    private int customerId;

    /**
     * Returns an empty list when no object id exists for the group guid. Otherwise any
     * relationship entities come first and the runtime is the last element. Lookup and mapping
     * failures are rethrown unchecked.
     */
    @Override
    protected List<IEntity>
    transform(BasePolicyCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        List<IEntity> ret = new ArrayList<>();
        PolicyManagerEntity policyEntity = newObj.getVendorObject();
        logger.debug("Starting transform for {} customerId {}", policyEntity.getEntityId(), customerId);
        this.customerId = customerId;
        this.managerId = CommonUtils.extractHostname(policyEntity.getManagerId());
        PolicyGroupsEffectiveIpAddresses effectiveIPs = null;
        try {
            effectiveIPs = PolicyGroupsEffectiveIpAddresses.newBuilder().
                    mergeFrom(Base64.decodeBase64(policyEntity.getEntityData())).build();
        } catch (InvalidProtocolBufferException e) {
            logger.error("Failed to parse entityData from entity={} for manager={}. Exception : {}",
                    policyEntity.getEntityId(), managerId, e);
            // Throwables.propagate always throws, so effectiveIPs is never null past this try
            // block.
            Throwables.propagate(e);
        }
        String policyGroupPath = effectiveIPs.getGroupPath();
        // Guid inputs are the group object type, manager hostname and group path, so the same
        // group path under the same manager always yields the same lookup key.
        String entityGuid = getGuidCreator().createGuid(ObjectType.POLICY_GROUPS, managerId, policyGroupPath);
        Long objectId;
        try {
            objectId = this.configStore.getObjectId(customerId, entityGuid).get();
        } catch (Exception e) {
            logger.error("Failed to get the object id for entity {} at time {}: {}", entityGuid, currentTime,
                    e.getMessage(), e);
            throw Throwables.propagate(e);
        }

        // A null id means the group itself is not stored yet, so there is no model key to attach a
        // runtime to and nothing is emitted.
        if (objectId == null) {
            logger.info("No PolicyGroups object found for {} at time {}", entityGuid, currentTime);
            return ret;
        }

        try {
            ModelKey mk = ModelKey.create(customerId, ObjectType.POLICY_GROUPS.getNumber(), objectId);
            // Loads the runtime as of currentTime; when none exists a fresh one is built, and the
            // setters below overwrite identity fields in both cases.
            Optional<PolicyGroupsRuntime> op = ConfigStoreUtils.retrieveRuntimeObject(this.configStore, mk,
                    PolicyGroupsRuntime.class, this.currentTime);
            PolicyGroupsRuntime policyGroupRuntime;
            if (!op.isPresent()) {
                policyGroupRuntime = new PolicyGroupsRuntime();
            } else {
                policyGroupRuntime = op.get();
            }
            policyGroupRuntime.setObjectGuid(entityGuid);
            policyGroupRuntime.setName(entityGuid);
            policyGroupRuntime.setModelKey(mk);
            policyGroupRuntime.setVendorId(policyGroupPath);
            policyGroupRuntime.setManager(getManagerRef(newObj, customerId));
            // Runs after the model key and guid are set because map passes the key to the
            // translation store and uses the guid in its log and error messages.
            map(policyGroupRuntime, sdms, mk, effectiveIPs.getIpAddressesList());
            policyGroupRuntime.setScopeType(ScopeType.SINGLE_MANAGER);

            // Creates the relationship entity only when the runtime has no reference to one; the
            // helper sets that reference, so a runtime loaded with it already set skips this step.
            if (policyGroupRuntime.getGoFwRelationshipEntity() == null) {
                createAndUpdateGOFWRelationshipEntity(customerId, policyGroupRuntime, ret);
            }

            // NSGroup relationship entities are only produced for on-prem SDDC entities; other
            // SDDC types get just the entity keyed to the runtime itself.
            if (DPConstants.PolicyManagerDPConstants.SDDC_TYPE.ONPREM.name().equals(policyEntity.getSddcType())) {
                createNSGroupFWTranslationEntity(policyGroupRuntime, ret);
            }

            // The inclusion reference is derived from the runtime's model key, so it is only
            // filled in when missing and keeps the same guid afterwards.
            if (policyGroupRuntime.getRangeAndIpInclusions() == null) {
                policyGroupRuntime.setRangeAndIpInclusions((sessionUtils.createRef(customerId,
                        SecurityGroupRuntime.getRangeAndIpInclusionGuid(mk.getKey()),
                        ObjectType.GO_NUMERIC_RANGE_ENTITY)));
            }
            ret.add(policyGroupRuntime);
            return ret;
        } catch (Exception e) {
            logger.error("Failed to get or create canonical object for PolicyGroups runtime {} at time {}: {}",
                    policyEntity.getEntityId(), currentTime, e.getMessage(), e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Loads the canonical PolicyGroups by the runtime guid and, for each realized reference of
     * NSGroup type, adds a relationship entity keyed by that NSGroup's model key. Every failure is
     * logged and swallowed, so transform still returns the runtime.
     */
    private void createNSGroupFWTranslationEntity(PolicyGroupsRuntime policyGroupRuntime, List<IEntity> ret) {
        try {
            PolicyGroups policyGroupCanonical = this.sessionUtils.<PolicyGroups>get(customerId,
                    policyGroupRuntime.getObjectGuid(), ObjectType.POLICY_GROUPS, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (policyGroupCanonical == null) {
                logger.warn("Policy Group is not present. Cannot create GO_FW_RELATIONSHIP_ENTITY for {}", policyGroupRuntime.getObjectGuid());
            } else {
                // The manager reference uses the hostname parsed out of the managerId field as
                // both its guid and its name.
                String nsxtManagerId = PolicyManagerGuidCreator.getHostNameFromPolicyManagerGuid(managerId);
                Reference nsxtManagerRef = this.sessionUtils.createRefWithName(customerId, nsxtManagerId,
                        ObjectType.NSXT_MANAGER, nsxtManagerId);
                policyGroupCanonical.getRealizedEntities().forEach(reference -> {
                    // only realized NSGroup entities
                    if (ObjectType.NSGROUP_VALUE == reference.getModelKey().getObjectType()) {
                        String guid = GuidUtils.getGOFWGuid(reference.getModelKey());
                        try {
                            // Skips NSGroups whose relationship entity already exists in the
                            // store, so repeated runs do not re-emit it.
                            boolean entityExists = this.sessionUtils.checkEntityExistence(this.sessionUtils.createRef(customerId,
                                    guid, ObjectType.GO_FW_RELATIONSHIP_ENTITY));
                            if (!entityExists) {
                                GOFWRelationshipEntity gofwRelationshipEntity = new GOFWRelationshipEntity();
                                gofwRelationshipEntity.setObjectGuid(guid);
                                gofwRelationshipEntity.setManager(nsxtManagerRef);
                                gofwRelationshipEntity.setGoRef(reference);
                                logger.info("Creating GOFWRelationshipEntity for NSGroup: {} and policy group guid {}",
                                        reference.getModelKey(), policyGroupRuntime.getObjectGuid());
                                ret.add(gofwRelationshipEntity);
                            }
                        } catch (Exception e1) {
                            logger.error("Failed to create GO_FW_RELATIONSHIP_ENTITY for NSGroup: {} and PolicyGroup:{}. Error: {}",
                                    reference.getModelKey(), policyGroupRuntime.getModelKey(), e1.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            logger.error("Failed to fetch Policy group canonical object. guid: {}",
                    policyGroupRuntime.getObjectGuid(), e);
        }
    }

    /**
     * The relationship guid is derived from the runtime's model key, and the entity points back to
     * the runtime by key and name. Storing a reference on the runtime is what stops transform from
     * creating it again.
     */
    private void createAndUpdateGOFWRelationshipEntity(int customerId, SecurityGroupRuntime sgr,
                                                       List<IEntity> returnList) {
        GOFWRelationshipEntity gofwRelationshipEntity = new GOFWRelationshipEntity();
        ModelKey sgMk = sgr.getModelKey();
        String guid = GuidUtils.getGOFWGuid(sgMk);
        gofwRelationshipEntity.setObjectGuid(guid);
        gofwRelationshipEntity.setManager(sgr.getManager());
        gofwRelationshipEntity.setGoRef(Reference.createRef(sgMk, sgr.getName()));
        sgr.setGoFwRelationshipEntity(this.sessionUtils.createRef(customerId, guid,
                ObjectType.GO_FW_RELATIONSHIP_ENTITY));
        returnList.add(gofwRelationshipEntity);
    }

    /**
     * Replaces the macs, ips and ranges sets with new empty ones, so members absent from
     * ipAddresses are dropped rather than merged. Each raw string is parsed twice: once for ranges
     * and once for whole network addresses. Any checked exception is wrapped with the runtime
     * guid.
     */
    public void map(PolicyGroupsRuntime policyGroupsRuntime, List sdms,
                    ModelKey sgMk, List<String> ipAddresses) {

        try {
            policyGroupsRuntime.setMacs(Sets.newHashSet());
            policyGroupsRuntime.setIps(Sets.newHashSet());
            policyGroupsRuntime.setIpRanges(Sets.newHashSet());

            for (String rawIps : ipAddresses) {
                logger.debug("Adding translated member ip {} to security group runtime {}",
                        rawIps, policyGroupsRuntime.getObjectGuid());

                // start with IP ranges/subnets
                Set<IpAddressRange> ranges = IpAddressUtils.parseIpRanges(rawIps);
                for (IpAddressRange range : ranges) {
                    policyGroupsRuntime.addIpRange(range);
                }

                // now see if its a complete network address
                Set<IpAddress> networks = new HashSet<>();
                try {
                    // A string that is not a network address only logs; networks stays empty, and
                    // any ranges parsed from the same string are kept.
                    networks = IpAddressUtils.parseNetworks(rawIps);
                } catch (IllegalArgumentException e) {
                    logger.error("Error in parsing as network address: " + rawIps);
                }
                for (IpAddress network : networks) {
                    policyGroupsRuntime.addIp(network);
                }
            }

            // VC managers are resolved from the customerId and managerId fields set in transform.
            Set<VCManager> vcs = new PolicyManagerMappingFunctions(this.session).getVCManagersForPolicy(this.customerId,
                    managerId);
            if (NullOrEmpty.isFalse(vcs)) {
                GOIPTranslationStore translationStore =
                        new GOIPTranslationStore(this.configStore.getKeyValStore());
                Set<ModelKey> vcMks = vcs.stream().map(BaseDataEntity::getModelKey).collect(Collectors.toSet());

                if (NullOrEmpty.isFalse(vcMks)) {
                    boolean republish = false;
                    // Set equality ignores order, so republish is set only when membership
                    // changes, e.g. a stored {A} against a current {A, B}; the new set then
                    // replaces the old one.
                    if (!policyGroupsRuntime.getComputeManagerMks().equals(vcMks)) {
                        republish = true;
                        policyGroupsRuntime.setComputeManagerMks(vcMks);
                    }

                    logger.info("PolicyGroups translation diff store for {}, sgmk {}, vcmks {}", managerId, sgMk, vcMks);
                    // Passes the freshly rebuilt ips and ranges with an empty set in the third
                    // slot, along with the session start time and processor instance id.
                    translationStore.storeIPRangeData(this.session.getSessionInitTime(), sgMk,
                            policyGroupsRuntime.getIps(), policyGroupsRuntime.getIpRanges(), Sets.newHashSet(),
                            vcMks, this.sdmProcessorInstanceId, sdms, republish);
                }
            } else {
                logger.info("No vc available hence, won't store translation diff for PolicyGroups {}", sgMk);
            }
        } catch (Exception e) {
            // Runtime exceptions pass through unchanged; only checked ones reach the wrapping
            // below.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            String message = String.format("Error in processing PolicyGroups [%s] Error [%s] ",
                    policyGroupsRuntime.getObjectGuid(), e.getMessage());
            throw new RuntimeException(message, e);
        }
    }
}
