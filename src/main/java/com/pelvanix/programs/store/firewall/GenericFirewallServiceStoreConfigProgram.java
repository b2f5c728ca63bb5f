/*
 * Converts a vendor service entity, a protocol plus destination and source ports, into the
 * canonical service record and flags dependent rules when its ports or protocol change. transform
 * parses the JSON into GenericFirewallService and chooses the stored entity type from the vendor
 * and the service type. It fetches or creates the record by guid, snapshots its port and protocol
 * fields with cloneServicePortAndProtocol, resets it and refills it.
 * isServicePortOrProtocolChanged compares the snapshot with the refilled record, and any
 * difference appends denorm messages for the associated rules to sdms. processForVendor runs last,
 * and the record is returned as the only element of the list.
 */
package com.pelvanix.programs.store.firewall;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.googlecode.protobuf.format.JsonFormat;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.firewall.GenericFirewallEntity;
import com.pelvanix.model.firewall.GenericFirewallService;
import com.pelvanix.model.firewall.Ref;
import com.pelvanix.model.firewall.core.GenericFirewallCoreEntity;
import com.pelvanix.model.firewall.core.GenericFirewallServiceData;
import com.pelvanix.model.firewall.core.util.GenericFirewallVendorTypeObjectTypeMapper;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * This class is responsible for translating  GenericFirewallCoreEntity (protobuf representing service) to GenericFirewallServiceData
 */
public class GenericFirewallServiceStoreConfigProgram extends GenericBaseFirewallStoreConfigProgram {
    /**
     * sdms receives any rule denorm messages. The returned list holds only the service record, and
     * any failure is logged with the vendor and rethrown unchecked.
     */
    @Override
    protected List<IEntity> transform(GenericFirewallCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        logger.info("Starting transform for {} customerId {}", getClass(), customerId);

        List<IEntity> resultEntityList = new ArrayList<>();
        GenericFirewallEntity genericFWEntity = newObj.getVendorObject();
        String vendor = null;
        try {
            String managerId = genericFWEntity.getManagerId();
            GenericFirewallService.Builder serviceBuilder = GenericFirewallService.newBuilder();
            JsonFormat.merge(genericFWEntity.getData(), serviceBuilder);
            GenericFirewallService service = serviceBuilder.build();
            vendor = service.getVendor();
            String serviceGuid = generateGuid(managerId, service.getVendorId());
            logger.info("Processing service guid {}", serviceGuid);
            // The stored entity type depends on both the vendor and the service type, with the
            // base entity type passed to the mapper as well.
            String entityType = GenericFirewallVendorTypeObjectTypeMapper.getConfigEntityType(vendor, service.getType(), GenericFirewallServiceData.BASE_ENTITY_TYPE);
            GenericFirewallServiceData serviceData = ConfigStoreUtils.getOrCreateCanonicalObject(configStore, serviceGuid, customerId, entityType, GenericFirewallServiceData.class, currentTime);
            // The snapshot must be taken before resetPrimaryData and the setters; otherwise both
            // sides of the comparison would hold the new values and a change would never be seen.
            GenericFirewallServiceData oldServiceData = cloneServicePortAndProtocol(serviceData);
            serviceData.resetPrimaryData();
            serviceData.setName(service.getName());
            serviceData.setVendorId(service.getVendorId());
            serviceData.setVendor(vendor);
            serviceData.setManager(getManagerRef(newObj, customerId));
            serviceData.setType(service.getType());
            serviceData.setProtocol(service.getProtocol());
            // The raw port strings are handed to the record to split, and the change check later
            // compares only the resulting split fields.
            serviceData.splitAndSetTargetPortData(service.getPort());
            serviceData.splitAndSetSrcPortData(service.getSrcPort());
            serviceData.setObjectGuid(serviceGuid);
            serviceData.setCreator(service.getCreator());

            //featues
            serviceData.setFeatures(getFeatureMultimap(service.getFeaturesList()));

            // Runs after every port and protocol setter, so the new side of the comparison is
            // complete.
            sdms.addAll(createRuleDenormSdmsOnPortChange(oldServiceData, serviceData, service, customerId));
            processForVendor(vendor, serviceData, service, customerId, managerId, session);
            resultEntityList.add(serviceData);
        } catch (Exception e) {
            logger.error("Error in mapping service :{}", vendor, e);
            throw Throwables.propagate(e);
        }
        logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}", getClass(), customerId, resultEntityList.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
        stopwatch.stop();
        return resultEntityList;
    }

    /**
     * Returns an empty list when ports and protocol are unchanged; otherwise it returns messages
     * for every rule listed under "serviceRuleAssociation" in the incoming service.
     */
    private List<SelfDescribingMessageDO> createRuleDenormSdmsOnPortChange(GenericFirewallServiceData oldServiceData,
                                                                           GenericFirewallServiceData newServiceData,
                                                                           GenericFirewallService service,
                                                                           int customerId) {
        if (isServicePortOrProtocolChanged(oldServiceData, newServiceData)) {
            List<Ref> impactedRuleRefs = getAssociatedRefs(service.getAssociationsList(), "serviceRuleAssociation");

            logger.info(" Generating denorm SDMs for {} impacted rules, on service-port change for {}",
                    impactedRuleRefs.size(), generateGuid(service.getManagerId(), service.getVendorId()));
            return generateDenormSdms(impactedRuleRefs, customerId, service.getManagerId(), service.getVendor());
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Copies only the seven fields that the change check reads, and leaves every other field of
     * the new object at its default. Each collection is copied into a new HashSet, so later edits
     * to the live record cannot reach the snapshot. A null collection would make the HashSet
     * constructor throw, which ends up in transform's catch.
     */
    private GenericFirewallServiceData cloneServicePortAndProtocol(GenericFirewallServiceData service) {
        GenericFirewallServiceData clonedService = new GenericFirewallServiceData();
        clonedService.setProtocol(service.getProtocol());
        clonedService.setPortSet(new HashSet<>(service.getPortSet()));
        clonedService.setPortRange(new HashSet<>(service.getPortRange()));
        clonedService.setProtocolType(new HashSet<>(service.getProtocolType()));
        clonedService.setSrcPortSet(new HashSet<>(service.getSrcPortSet()));
        clonedService.setSrcPortRange(new HashSet<>(service.getSrcPortRange()));
        clonedService.setSrcProtocolType(new HashSet<>(service.getSrcProtocolType()));
        return clonedService;
    }

    /**
     * A single differing field is enough, and evaluation stops at the first one. Objects.equals
     * accepts null on either side, and set equality ignores order: ports {80,443} versus {443,80}
     * count as unchanged, while adding 8080 makes the result true.
     */
    private boolean isServicePortOrProtocolChanged(GenericFirewallServiceData s1, GenericFirewallServiceData s2) {
        return !Objects.equals(s1.getProtocol(), s2.getProtocol()) ||
                !Objects.equals(s1.getPortRange(), s2.getPortRange()) ||
                !Objects.equals(s1.getPortSet(), s2.getPortSet()) ||
                !Objects.equals(s1.getProtocolType(), s2.getProtocolType()) ||
                !Objects.equals(s1.getSrcPortSet(), s2.getSrcPortSet()) ||
                !Objects.equals(s1.getSrcPortRange(), s2.getSrcPortRange()) ||
                !Objects.equals(s1.getSrcProtocolType(), s2.getSrcProtocolType());
    }

}
