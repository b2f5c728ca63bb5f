/*
 * Turns one vendor dynamic-group record into a canonical dynamic-group config object. transform
 * parses the JSON payload into a DynamicGroup message, fetches or creates the stored object under
 * a manager-id/vendor-id GUID and copies the scalar fields. For each device mapping it builds a
 * GenericFirewallDynamicGroupMapping from the anyScope flag, a scope reference and the member
 * references, each resolved through getReferenceFromRef. After vendor-specific processing, the
 * returned list holds just that one object.
 */
package com.pelvanix.programs.store.firewall;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.googlecode.protobuf.format.JsonFormat;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.firewall.DynamicGroup;
import com.pelvanix.model.firewall.DynamicGroupMapping;
import com.pelvanix.model.firewall.GenericFirewallEntity;
import com.pelvanix.model.firewall.Ref;
import com.pelvanix.model.firewall.core.GenericFirewallCoreEntity;
import com.pelvanix.model.firewall.core.GenericFirewallDynamicGroupData;
import com.pelvanix.model.firewall.core.GenericFirewallDynamicGroupMapping;
import com.pelvanix.model.firewall.core.util.GenericFirewallVendorTypeObjectTypeMapper;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class GenericFirewallDynamicGroupStoreConfigProgram extends GenericBaseFirewallStoreConfigProgram {

    @Override
    protected List<IEntity> transform(GenericFirewallCoreEntity newObj, int customerId,
                                      List<SelfDescribingMessageDO> sdms) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        logger.info("Starting transform for {} customerId {}", getClass(), customerId);
        List<IEntity> resultEntityList = new ArrayList<>();
        GenericFirewallEntity genericFWEntity = newObj.getVendorObject();
        // Kept outside the try so the catch can log it; it stays null if parsing fails.
        String vendor = null;
        try {
            String managerId = genericFWEntity.getManagerId();
            DynamicGroup.Builder dynamicGroupBuilder = DynamicGroup.newBuilder();
            JsonFormat.merge(genericFWEntity.getData(), dynamicGroupBuilder);
            DynamicGroup dynamicGroup = dynamicGroupBuilder.build();

            vendor = dynamicGroup.getVendor();
            String type = dynamicGroup.getType();
            // This is the dynamic group's own GUID, built from the manager id and the group's
            // vendor id.
            String firewallGuid = generateGuid(managerId, dynamicGroup.getVendorId());
            String entityType = GenericFirewallVendorTypeObjectTypeMapper.getConfigEntityType(vendor,
                    type, GenericFirewallDynamicGroupData.BASE_ENTITY_TYPE);
            // Fetches or creates the stored object for that GUID, so the setters below update it
            // in place.
            GenericFirewallDynamicGroupData dynamicGroupData = (GenericFirewallDynamicGroupData) ConfigStoreUtils.getOrCreateCanonicalObject(configStore,
                    firewallGuid, customerId, entityType, GenericFirewallDynamicGroupData.class, currentTime);
            dynamicGroupData.setName(dynamicGroup.getName());
            dynamicGroupData.setVendorId(dynamicGroup.getVendorId());
            dynamicGroupData.setVendor(vendor);
            dynamicGroupData.setType(type);

            Reference managerRef = getManagerRef(newObj, customerId);
            dynamicGroupData.setManager(managerRef);

            dynamicGroupData.setObjectGuid(firewallGuid);
            dynamicGroupData.setCreator(dynamicGroup.getCreator());
            dynamicGroupData.setFeatures(getFeatureMultimap(dynamicGroup.getFeaturesList()));
            // A set, so mappings that are equal by their equals method collapse into one entry.
            Set<GenericFirewallDynamicGroupMapping> deviceMappingReferences = new HashSet<>();
            for(DynamicGroupMapping mapping : dynamicGroup.getDeviceMappingsList()) {
                GenericFirewallDynamicGroupMapping dynamicGroupMapping = new GenericFirewallDynamicGroupMapping();
                dynamicGroupMapping.setAnyScope(mapping.getAnyScope());
                // The scope is resolved and added whatever the anyScope flag says.
                Ref scopeRef = mapping.getScope();
                Reference scopeReference = getReferenceFromRef(scopeRef, customerId, vendor, configStore, managerId);
                dynamicGroupMapping.addScope(scopeReference);
                Set<Reference> memberReferences = new HashSet<>();
                // Each member is resolved with the same vendor and manager id as the group itself.
                for(Ref memberRef : mapping.getMembersList()) {
                    memberReferences.add(getReferenceFromRef(memberRef, customerId, vendor, configStore, managerId));
                }
                dynamicGroupMapping.setMembers(memberReferences);
                deviceMappingReferences.add(dynamicGroupMapping);
            }

            // Replaces the mappings with the freshly built set, so no device mappings in the input
            // gives an empty set.
            dynamicGroupData.setDeviceMappings(deviceMappingReferences);
            // Vendor processing runs after all generic fields are set and before the object joins
            // the result list.
            processForVendor(vendor, dynamicGroupData, dynamicGroup, customerId, managerId, session);
            resultEntityList.add(dynamicGroupData);
        } catch (Exception e) {
            logger.error("Error in mapping firewall data for vendor: {}", vendor, e);
            // Any parse or lookup failure aborts the whole transform as an unchecked exception.
            throw Throwables.propagate(e);
        }
        // Logged only on success, with the elapsed time read before the stopwatch is stopped.
        logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}",
                getClass(), customerId, resultEntityList.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
        stopwatch.stop();
        return resultEntityList;
    }
}
