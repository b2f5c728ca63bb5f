/*
 * Builds or refreshes the runtime view of an NSXT NSGroup from its effective-IP entity. transform
 * looks up the group's object id and gives up quietly if none exists. Otherwise it loads the
 * runtime object as of the current time, or starts a new one, and resets its identity fields. It
 * then calls map, which rebuilds the IP and range sets from the JSON entity data and refreshes the
 * compute manager keys. map also writes the IP data to the translation store. Once per runtime
 * object, transform also creates the firewall relationship entity and the numeric-range reference,
 * and returns them together with the runtime.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpAddressRange;
import com.pelvanix.model.core.NSGroupRuntime;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.core.SecurityGroupRuntime;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsxt.NSXTEffectiveIPs;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;
import com.pelvanix.model.vmware.vcenter.core.GOFWRelationshipEntity;
import com.pelvanix.programs.security.store.GOIPTranslationStore;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NSGroupRuntimeStoreConfigProgram extends BaseNsxtStoreConfigProgram<BaseNsxtCoreEntity> {

    @Override
    protected List<IEntity> transform(BaseNsxtCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        List<IEntity> ret = new ArrayList<>();
        NSXTEntity nsxtEntity = (NSXTEntity) newObj.getVendorObject();
        logger.info("Starting transform for {} customerId {}", nsxtEntity.getEntityId(), customerId);
        String managerId = CommonUtils.extractHostname(nsxtEntity.getManagerId());
        // The guid is built from the entity id and the host name of the manager, so the object id
        // lookup below depends on both.
        String entityGuid = generateGuid(nsxtEntity.getEntityId(), managerId);
        Long objectId;
        try {
            // getObjectId only looks the id up and never creates it, unlike the get-or-create call
            // in the effective-LP program.
            objectId = configStore.getObjectId(customerId, entityGuid).get();
            logger.info(" Received object id for nsgroup {} : {}", entityGuid, objectId);
        } catch (Exception e) {
            logger.error("Failed to get the object id for entity {} at time {}: {}", entityGuid, currentTime, e.getMessage(), e);
            throw Throwables.propagate(e);
        }
        if (objectId == null) {
            logger.info("No NSGroup object found for {} at time {}", entityGuid, currentTime);
            // An NSGroup that is not yet known produces no runtime object. This is not treated as
            // an error.
            return ret;
        }
        try {
            ModelKey mk = ModelKey.create(customerId, ObjectType.NSGROUP.getNumber(), objectId);
            // The runtime is read as of currentTime. If none exists, a new empty object is filled
            // in and then stored through the returned list.
            Optional<NSGroupRuntime> op = ConfigStoreUtils.retrieveRuntimeObject(configStore, mk, NSGroupRuntime.class, currentTime);
            NSGroupRuntime nsgr;
            //SG doesn't exist
            if (!op.isPresent()) {
                nsgr = new NSGroupRuntime();
            } else {
                nsgr = op.get();
            }
            // The guid is also used as the name, and the name goes into the relationship entity's
            // reference.
            nsgr.setObjectGuid(entityGuid);
            nsgr.setName(entityGuid);
            nsgr.setModelKey(mk);
            nsgr.setVendorId(nsxtEntity.getEntityId());
            // The manager must be set before map runs, because map reads nsgr.getManager() to find
            // the compute managers.
            nsgr.setManager(getManagerRef(newObj, customerId));
            map(nsgr, nsxtEntity, sdms, mk);
            //Always SINGLE_MANAGER
            nsgr.setScopeType(ScopeType.SINGLE_MANAGER);
            // The relationship entity is created only while the runtime has no reference to one,
            // so reprocessing an existing group does not emit it again.
            if (nsgr.getGoFwRelationshipEntity() == null) {
                logger.info("createAndUpdateGOFWRelationshipEntity() for NSGroup {} : mk : {}", entityGuid, mk.getKey());
                createAndUpdateGOFWRelationshipEntity(customerId, nsgr, ret);
            }
            if (nsgr.getRangeAndIpInclusions() == null) {
                logger.info("creating ref of GO_NUMERIC_RANGE_ENTITY for NSGroup {} : mk : {}", entityGuid, mk.getKey());
                // The reference guid comes from the group's model key, so every run gives the same
                // guid for the same group.
                nsgr.setRangeAndIpInclusions(sessionUtils.createRef(customerId, SecurityGroupRuntime.getRangeAndIpInclusionGuid(mk.getKey()),
                        ObjectType.GO_NUMERIC_RANGE_ENTITY));
            }
            ret.add(nsgr);
            return ret;
        } catch (Exception e) {
            logger.error("Failed to get or create canonical object for NSGroup runtime {} at time {}: {}", nsxtEntity.getEntityId(), currentTime, e.getMessage(), e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Links the group to a firewall relationship entity whose guid comes from the group's model
     * key. The entity points back to the group through a reference, and the runtime gets a session
     * reference to the entity. The entity is added to the returned list so it is stored along with
     * the runtime.
     */
    private void createAndUpdateGOFWRelationshipEntity(int customerId, SecurityGroupRuntime sgr, List<IEntity> returnList) {
        GOFWRelationshipEntity gofwRelationshipEntity = new GOFWRelationshipEntity();
        ModelKey sgMk = sgr.getModelKey();
        String guid = GuidUtils.getGOFWGuid(sgMk);
        gofwRelationshipEntity.setObjectGuid(guid);
        gofwRelationshipEntity.setManager(sgr.getManager());
        gofwRelationshipEntity.setGoRef(Reference.createRef(sgMk, sgr.getName()));
        sgr.setGoFwRelationshipEntity(sessionUtils.createRef(customerId, guid, ObjectType.GO_FW_RELATIONSHIP_ENTITY));
        returnList.add(gofwRelationshipEntity);
    }

    /**
     * All IP data is rebuilt from scratch on each call. Collections are reset before parsing, so
     * addresses that left the group are dropped rather than kept from the previous runtime.
     */
    public void map(NSGroupRuntime nsgr, NSXTEntity nsxtEntity, List<SelfDescribingMessageDO> sdms, ModelKey sgMk) {
        try {

            //Set up Collections
            nsgr.setMacs(Sets.newHashSet());
            nsgr.setIps(Sets.newHashSet());
            nsgr.setIpRanges(Sets.newHashSet());
            // Both firewall info fields are cleared on every run.
            nsgr.setFirewallInfo(null);
            nsgr.setIndirectFirewallInfo(null);

            //Set IP and IPRanges
            NSXTEffectiveIPs effectiveIPs = (NSXTEffectiveIPs) CommonUtils.parseObjectFromJson(nsxtEntity.getEntityData());
            for (String rawIps : effectiveIPs.getIpAddresses()) {
                logger.debug("Adding translated member ip {} to security group runtime {}", rawIps, nsgr.getObjectGuid());

                // try direct parsing IP Ranges and Networks
                Set<IpAddressRange> ranges = IpAddressUtils.parseIpRanges(rawIps, false);
                for (IpAddressRange range : ranges) {
                    nsgr.addIpRange(range);
                }
                Set<IpAddress> networks = new HashSet<>();
                try {
                    networks = IpAddressUtils.parseNetworks(rawIps);
                } catch (IllegalArgumentException e) {
                    // A string that is not a valid network address is logged and skipped. Any
                    // ranges parsed from it have already been added.
                    logger.error("Error in parsing as network address: " + rawIps);
                }
                for (IpAddress network : networks) {
                    nsgr.addIp(network);
                }
            }

            Optional<Set<ModelKey>> cmsOpt = new VmwareUtils(session).getComputeManagersFromNSXT(nsgr.getManager().getModelKey());
            //set computemanagerKeys in NSGroup
            Set<ModelKey> cmMks = cmsOpt.or(new HashSet<>());
            boolean republish = false;
            // republish becomes true only when a non-empty set of compute managers differs from
            // the keys already stored.
            if (!cmMks.isEmpty() && !nsgr.getComputeManagerMks().equals(cmMks)) {
                republish = true;
                nsgr.setComputeManagerMks(cmMks);
            }
            logger.info("nsgroup translation diff store for nsg {}, computeMgrMks {}", sgMk, cmMks);
            //store IP ranges in diff
            GOIPTranslationStore translationStore = new GOIPTranslationStore(configStore.getKeyValStore());
            // The diff is written as of the session init time, with an empty set passed in the
            // fourth data slot. republish and sdms are passed through for the store to use.
            translationStore.storeIPRangeData(session.getSessionInitTime(), sgMk, nsgr.getIps(), nsgr.getIpRanges(), Sets.newHashSet(), cmMks, sdmProcessorInstanceId, sdms, republish);
        } catch (Exception e) {
            // Unchecked exceptions pass through as they are. Only checked ones are wrapped with
            // the group guid and the message.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            String message = String.format("Error in processing NSGroup [%s] Error [%s] ", nsgr.getObjectGuid(), e.getMessage());
            throw new RuntimeException(message, e);
        }
    }

    private String generateGuid(String vendorId, String managerId) {
        return new GenericGuid(vendorId, managerId).getGuid();
    }
}
