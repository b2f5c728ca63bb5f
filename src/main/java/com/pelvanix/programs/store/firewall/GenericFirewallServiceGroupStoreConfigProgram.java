/*
 * Converts a vendor service-group entity into the canonical service-group record and raises
 * messages for rules that depend on its membership. transform parses the JSON data into a
 * GenericFirewallServiceGroup and fetches or creates the stored record by a guid built from the
 * manager id and the vendor id. It snapshots the current members, resets the record and refills
 * name, vendor, manager, creator, features and members. Each member Ref is resolved to a store
 * Reference, which is created if absent. If the new member set differs from the snapshot, denorm
 * messages for the associated rules are appended to the caller's sdms list before processForVendor
 * runs.
 */
package com.pelvanix.programs.store.firewall;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.googlecode.protobuf.format.JsonFormat;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.firewall.GenericFirewallEntity;
import com.pelvanix.model.firewall.GenericFirewallServiceGroup;
import com.pelvanix.model.firewall.Ref;
import com.pelvanix.model.firewall.core.GenericFirewallCoreEntity;
import com.pelvanix.model.firewall.core.GenericFirewallServiceGroupData;
import com.pelvanix.model.firewall.core.util.GenericFirewallVendorTypeObjectTypeMapper;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * This class is responsible for translating  GenericFirewallCoreEntity (protobuf representing servicegroup) to  GenericFirewallServiceGroupData
 */
public class GenericFirewallServiceGroupStoreConfigProgram extends GenericBaseFirewallStoreConfigProgram {
    /**
     * sdms works as an output parameter that receives any rule denorm messages. The returned list
     * holds only the group record, and failures are logged and rethrown unchecked.
     */
    @Override
    protected List<IEntity> transform(GenericFirewallCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        logger.info("Starting transform for {} customerId {}", getClass(), customerId);
        List<IEntity> resultEntityList = new ArrayList<>();
        GenericFirewallEntity genericFWEntity = newObj.getVendorObject();
        // The vendor stays null until the JSON is parsed, so a parse failure is logged with a null
        // vendor.
        String vendor = null;
        try {
            String managerId = genericFWEntity.getManagerId();
            GenericFirewallServiceGroup.Builder serviceGroupBuilder = GenericFirewallServiceGroup.newBuilder();
            JsonFormat.merge(genericFWEntity.getData(), serviceGroupBuilder);
            GenericFirewallServiceGroup serviceGroup = serviceGroupBuilder.build();
            vendor = serviceGroup.getVendor();
            String serviceGroupGuid = generateGuid(managerId, serviceGroup.getVendorId());
            logger.info("Processing service group guid {}", serviceGroupGuid);
            String entityType = GenericFirewallServiceGroupData.getEntityType(vendor);
            GenericFirewallServiceGroupData serviceGroupData = ConfigStoreUtils.getOrCreateCanonicalObject(configStore, serviceGroupGuid, customerId, entityType, GenericFirewallServiceGroupData.class, currentTime);
            // The snapshot is a separate HashSet copy, so later changes to the record's member set
            // cannot alter it.
            Set<Reference> oldMembers = new HashSet<>(serviceGroupData.getMembers());
            // The reset must come after the snapshot and before the setters below refill the
            // record.
            serviceGroupData.resetPrimaryData();
            serviceGroupData.setName(serviceGroup.getName());
            serviceGroupData.setVendorId(serviceGroup.getVendorId());
            serviceGroupData.setVendor(vendor);
            serviceGroupData.setManager(getManagerRef(newObj, customerId));
            serviceGroupData.setCreator(serviceGroup.getCreator());
            // features
            serviceGroupData.setFeatures(getFeatureMultimap(serviceGroup.getFeaturesList()));
            List<Ref> members = serviceGroup.getServicesList();
            serviceGroupData.setObjectGuid(serviceGroupGuid);
            // An empty services list yields an empty member set, which replaces the old members.
            if (members != null) {
                // A lambda may only capture effectively final locals, and vendor is reassigned
                // above, so it is copied into finalVendor.
                String finalVendor = vendor;
                Set<Reference> serviceGrpMembers = new HashSet<>();
                members.forEach((Ref member) -> {
                    String guid = generateGuid(managerId, member.getVendorId());
                    try {
                        ObjectType ot = GenericFirewallVendorTypeObjectTypeMapper.getObjectTypeForVendorType(finalVendor + ":" + member.getType());
                        Reference reference = ConfigStoreUtils.getOrCreateReference(configStore, customerId, guid, ot, member.getName());
                        // Null references are skipped, so the member set holds only references
                        // that resolved.
                        if (reference != null) {
                            serviceGrpMembers.add(reference);
                        }
                    } catch (Exception e) {
                        logger.error("Error in creating reference for: " + guid, e);
                        // propagate always throws, so the exception leaves forEach and the outer
                        // catch fails the whole group.
                        Throwables.propagate(e);
                    }
                });
                serviceGroupData.setMembers(serviceGrpMembers);

            }
            // The members are read back from the record, so the comparison uses exactly the set
            // the record now holds.
            Set<Reference> newMembers = serviceGroupData.getMembers();
            // Messages are appended to the caller's list before processForVendor runs and before
            // the record is returned.
            sdms.addAll(createRuleDenormSdmsOnMemberChange(oldMembers, newMembers, serviceGroup, customerId));
            processForVendor(vendor, serviceGroupData, serviceGroup, customerId, managerId, session);
            resultEntityList.add(serviceGroupData);
        } catch (Exception e) {
            logger.error("Error in mapping service group :{}", vendor, e);
            throw Throwables.propagate(e);
        }
        logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}", getClass(), customerId, resultEntityList.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
        stopwatch.stop();
        return resultEntityList;
    }

    /**
     * Returns an empty list when membership is unchanged. Set equality ignores order, so {A,B}
     * versus {B,A} raises nothing, while {A,B} versus {A} raises messages for every rule listed
     * under "serviceRuleAssociation".
     */
    private List<SelfDescribingMessageDO> createRuleDenormSdmsOnMemberChange(Set<Reference> oldMembers,
                                                                             Set<Reference> newMembers,
                                                                             GenericFirewallServiceGroup serviceGroup,
                                                                             int customerId) {
        if (!oldMembers.equals(newMembers)) {

            // The impacted rules come from the association list in the incoming protobuf, not from
            // the stored record.
            List<Ref> impactedRuleRefs = getAssociatedRefs(serviceGroup.getAssociationsList(), "serviceRuleAssociation");
            logger.info(" Generating denorm SDMs for {} impacted rules, on service-group member change for {}",
                    impactedRuleRefs.size(), generateGuid(serviceGroup.getManagerId(), serviceGroup.getVendorId()));
            return generateDenormSdms(impactedRuleRefs, customerId, serviceGroup.getManagerId(), serviceGroup.getVendor());
        } else {
            return new ArrayList<>();
        }
    }

}
