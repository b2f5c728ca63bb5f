/*
 * Turns one vendor firewall device-group record into a canonical device-group config object.
 * transform parses the record's JSON payload into a GenericFirewallDeviceGroup message. It then
 * fetches or creates the stored object under a GUID built from the manager id and the group's
 * vendor id, and copies the scalar fields onto it. Next it resolves references for the members,
 * the firewall and the cluster, passes interfaces and routes to a routing helper, and runs
 * vendor-specific processing. Any failure is logged and rethrown unchecked.
 */
package com.pelvanix.programs.store.firewall;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.googlecode.protobuf.format.JsonFormat;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.denormalized.VirtualMachineDataDO;
import com.pelvanix.model.firewall.GenericFirewallDeviceGroup;
import com.pelvanix.model.firewall.GenericFirewallEntity;
import com.pelvanix.model.firewall.Ref;
import com.pelvanix.model.firewall.core.GenericFirewallCoreEntity;
import com.pelvanix.model.firewall.core.GenericFirewallDeviceGroupData;
import com.pelvanix.model.firewall.core.util.GenericFirewallVendorTypeObjectTypeMapper;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsx.core.FabricAgentAppliance;
import com.pelvanix.programs.routing.RouteService;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class GenericFirewallDeviceGroupStoreConfigProgram extends GenericBaseFirewallStoreConfigProgram {

    /**
     * Returns the entities to persist, and on success the device-group data is the last one this
     * method adds. sdms is handed to the routing helper, and the result list is shared with it
     * too.
     */
    @Override
    protected List<IEntity> transform(GenericFirewallCoreEntity newObj, int customerId,
                                      List<SelfDescribingMessageDO> sdms) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        logger.info("Starting transform for {} customerId {}",
                getClass(), customerId);
        List<IEntity> resultEntityList = new ArrayList<IEntity>();
        GenericFirewallEntity genericFWEntity = newObj.getVendorObject();
        String vendor = null;

        try {
            String managerId = genericFWEntity.getManagerId();
            GenericFirewallDeviceGroup.Builder deviceGroupBuilder = GenericFirewallDeviceGroup.newBuilder();
            // Parses the JSON text into the builder, and malformed data throws here, which the
            // outer catch rethrows.
            JsonFormat.merge(genericFWEntity.getData(), deviceGroupBuilder);
            GenericFirewallDeviceGroup deviceGroup = deviceGroupBuilder.build();

            vendor = deviceGroup.getVendor();
            logger.info("Processing gateway device group with id: {}, name: {} for vendor - {}",
                    deviceGroup.getVendorId(), deviceGroup.getName(), vendor);
            // The GUID combines manager id and vendor id, so the same vendor id under two managers
            // gives two objects, while a rerun for the same pair reaches the same stored object.
            String gatewayGuid = generateGuid(managerId, deviceGroup.getVendorId());
            String entityType = GenericFirewallVendorTypeObjectTypeMapper.getConfigEntityType(vendor,
                    deviceGroup.getType(), GenericFirewallDeviceGroupData.BASE_ENTITY_TYPE);
            // Fetches the stored object for this GUID or creates one, so the setters below update
            // it rather than build a fresh copy.
            GenericFirewallDeviceGroupData deviceGroupData = (GenericFirewallDeviceGroupData) ConfigStoreUtils.getOrCreateCanonicalObject(configStore,
                    gatewayGuid, customerId, entityType, GenericFirewallDeviceGroupData.class, currentTime);
            deviceGroupData.setName(deviceGroup.getName());
            deviceGroupData.setVendorId(deviceGroup.getVendorId());
            deviceGroupData.setVendor(vendor);
            deviceGroupData.setType(deviceGroup.getType());

            Reference managerRef = getManagerRef(newObj, customerId);
            deviceGroupData.setManager(managerRef);

            // The IP is written only when present and non-empty, and only its hostname part is
            // kept; otherwise setIpAddress is not called at all.
            if(deviceGroup.hasIpAddress() && NullOrEmpty.isFalse(deviceGroup.getIpAddress())) {
                deviceGroupData.setIpAddress(CommonUtils.extractHostname(deviceGroup.getIpAddress()));
            }
            deviceGroupData.setObjectGuid(gatewayGuid);
            deviceGroupData.setCreator(deviceGroup.getCreator());
            deviceGroupData.setFeatures(getFeatureMultimap(deviceGroup.getFeaturesList()));

            // The lambda needs an effectively final copy because vendor is assigned after its
            // declaration.
            final String finalVendor = vendor;
            // A set, so member references that are equal by Reference.equals are stored once.
            Set<Reference> members = new HashSet<>();
            List<Ref> grpMembers = deviceGroup.getMemberList();
            grpMembers.forEach(member -> {
                // Get Guid
                String guid = generateGuid(managerId, member.getVendorId());
                try {
                    // The lookup key is vendor, a colon, then the member type, e.g. vendor "v" and
                    // type "t" give "v:t".
                    ObjectType ot1 = GenericFirewallVendorTypeObjectTypeMapper.getObjectTypeForVendorType(finalVendor +
                            ":" + member.getType());
                    Reference reference = ConfigStoreUtils.getOrCreateReference(configStore, customerId, guid, ot1,
                            member.getName());
                    // Null references are skipped instead of added to the set.
                    if (null != reference) {
                        members.add(reference);
                    }
                } catch (Exception e) {
                    logger.error("Error in creating reference for: " + guid, e);
                    // Rethrows the failure unchecked, so one bad member aborts the whole transform
                    // through the outer catch.
                    Throwables.propagate(e);
                }
            });
            deviceGroupData.setMembers(members);

            // Creating firewall reference
            Ref firewallRef = deviceGroup.getFirewall();
            // A firewall link needs both a vendor id and a name; otherwise the field is set to
            // null, clearing any link stored before.
            if(firewallRef != null && NullOrEmpty.isFalse(firewallRef.getVendorId()) && NullOrEmpty.isFalse(firewallRef.getName())) {
                String firewallGuid = generateGuid(managerId, firewallRef.getVendorId());
                ObjectType ot = GenericFirewallVendorTypeObjectTypeMapper.getObjectTypeForVendorType(vendor + ":" + firewallRef.getType());
                Reference firewallReference = ConfigStoreUtils.getOrCreateReference(configStore, customerId, firewallGuid, ot, firewallRef.getName());
                deviceGroupData.setFirewall(firewallReference);
            } else {
                deviceGroupData.setFirewall(null);
            }

            // Creating cluster reference
            if (grpMembers.size() > 0) {
                Reference clusterReference = null;
                String memberName = grpMembers.get(0).getName();
                // The appliance GUID is derived from the first member's name, so the lookup
                // assumes members are named after their appliances.
                String memberGuid = GuidUtils.getApplianceInfoGuid(memberName, ObjectType.FABRIC_AGENT_APPLIANCE);
                // get() blocks until the session lookup completes.
                FabricAgentAppliance appliance = (FabricAgentAppliance) sessionUtils.get(customerId, memberGuid,
                        ObjectType.FABRIC_AGENT_APPLIANCE, BaseCoreEntity.PropertyName._canonical.name()).get();
                // Prefer the cluster of the appliance's virtual machine, fall back to the group's
                // own cluster reference, and leave the cluster unchanged when neither exists.
                if (appliance != null) {
                    VirtualMachineDataDO virtualMachineDataDO = (VirtualMachineDataDO) ConfigStoreUtils.retrieveDenormObjectAsync(configStore,
                            appliance.getDevice().getModelKey(), VirtualMachineDataDO.newBuilder(), System.currentTimeMillis()).get();
                    ReferenceDO clusterRefDO = virtualMachineDataDO.getCluster();
                    clusterReference = Reference.createFromReferenceDO(clusterRefDO);
                    deviceGroupData.setCluster(clusterReference);
                } else if (deviceGroup.hasCluster()) {
                    Ref clusterRef = deviceGroup.getCluster();
                    // This GUID uses the cluster reference's own manager id, not the group's
                    // managerId.
                    String clusterGuid = generateGuid(clusterRef.getManagerId(), clusterRef.getVendorId());
                    clusterReference = ConfigStoreUtils.getOrCreateReference(configStore, customerId, clusterGuid, ObjectType.CLUSTER,
                            clusterRef.getName());
                    deviceGroupData.setCluster(clusterReference);
                }
            }

            GenericFirewallRoutingHelper routingHelper = new GenericFirewallRoutingHelper(session, customerId, deviceGroupData, managerId,
                    vendor, new RouteService(customerId, session, executor));
            // A fresh empty map is passed and not read afterwards.
            Reference routerDevRef = routingHelper.createOrUpdateRouterDevice(deviceGroup.getInterfacesList(),deviceGroup.getRoutesList(),
                    resultEntityList, sdms, new HashMap<>());
            // A null result leaves any router device already on the object unchanged.
            if (routerDevRef != null) {
                deviceGroupData.setRouterDevice(routerDevRef);
            }
            // Runs after every generic field is set, so vendor code sees the filled object before
            // it is added to the result.
            processForVendor(vendor, deviceGroupData, deviceGroup, customerId, managerId, session);
            resultEntityList.add(deviceGroupData);

        } catch (Exception e) {
            logger.error("Error in mapping gateway data for vendor: {}", vendor, e);
            // The completion log below runs only on success.
            throw Throwables.propagate(e);
        }
        // Elapsed time is read before stop(), so it covers the whole transform.
        logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}",
                getClass(), customerId, resultEntityList.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
        stopwatch.stop();
        return resultEntityList;
    }
}
