/*
 * Turns one vendor firewall device record into a canonical device config object, plus its routing
 * and NAT data. transform parses the JSON payload, fetches or creates the stored object under a
 * manager-id/vendor-id GUID, and copies fields onto it. It links a service VM when a fabric agent
 * appliance with the device's name exists, and resolves the firewall reference. The routing helper
 * then builds the router device and shares riMap with NAT processing. NAT rules are processed
 * against the first LogicalRouter in the result list, and the messages they produce are appended
 * to the caller's sdms.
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
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.firewall.GenericFirewallDevice;
import com.pelvanix.model.firewall.GenericFirewallEntity;
import com.pelvanix.model.firewall.Ref;
import com.pelvanix.model.firewall.core.GenericFirewallCoreEntity;
import com.pelvanix.model.firewall.core.GenericFirewallDeviceData;
import com.pelvanix.model.firewall.core.util.GenericFirewallVendorTypeObjectTypeMapper;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsx.core.FabricAgentAppliance;
import com.pelvanix.programs.routing.RouteService;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class GenericFirewallDeviceStoreConfigProgram extends GenericBaseFirewallStoreConfigProgram {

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
            GenericFirewallDevice.Builder gatewayBuilder = GenericFirewallDevice.newBuilder();
            JsonFormat.merge(genericFWEntity.getData(), gatewayBuilder);
            GenericFirewallDevice gatewayDevice = gatewayBuilder.build();
            vendor = gatewayDevice.getVendor();
            logger.info("Processing gateway device with id: {}, name: {} for vendor - {}",
                    gatewayDevice.getVendorId(), gatewayDevice.getName(), vendor);
            String gatewayGuid = generateGuid(managerId, gatewayDevice.getVendorId());
            String entityType = GenericFirewallVendorTypeObjectTypeMapper.getConfigEntityType(vendor,
                    gatewayDevice.getType(), GenericFirewallDeviceData.BASE_ENTITY_TYPE);
            GenericFirewallDeviceData gatewayData = (GenericFirewallDeviceData) ConfigStoreUtils.getOrCreateCanonicalObject(configStore,
                    gatewayGuid, customerId, entityType, GenericFirewallDeviceData.class, currentTime);
            gatewayData.setName(gatewayDevice.getName());
            gatewayData.setVendorId(gatewayDevice.getVendorId());
            gatewayData.setVendor(vendor);
            gatewayData.setType(gatewayDevice.getType());
            // The model is taken from the message's hardware field.
            gatewayData.setVersion(gatewayDevice.getVersion());
            gatewayData.setModel(gatewayDevice.getHardware());

            Reference managerRef = getManagerRef(newObj, customerId);
            gatewayData.setManager(managerRef);

            if(gatewayDevice.hasIpAddress() && NullOrEmpty.isFalse(gatewayDevice.getIpAddress())) {
                gatewayData.setIpAddress(CommonUtils.extractHostname(gatewayDevice.getIpAddress()));
            }
            gatewayData.setObjectGuid(gatewayGuid);
            gatewayData.setCreator(gatewayDevice.getCreator());
            gatewayData.setFeatures(getFeatureMultimap(gatewayDevice.getFeaturesList()));

            // The appliance GUID is built from the device name, and the service VM is set only
            // when that appliance is found.
            String applianceInfoGuid = GuidUtils.getApplianceInfoGuid(gatewayDevice.getName(),
                    ObjectType.FABRIC_AGENT_APPLIANCE);
            FabricAgentAppliance appliance = (FabricAgentAppliance) sessionUtils.get(customerId, applianceInfoGuid,
                    ObjectType.FABRIC_AGENT_APPLIANCE, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (appliance !=  null) {
                gatewayData.setServiceVM(appliance.getDevice());
            }
            // Added before the routing helper runs, so the device data comes ahead of anything the
            // helper appends to this list.
            resultEntityList.add(gatewayData);

            // Creating firewall reference
            Ref firewallRef = gatewayDevice.getFirewall();
            // Needs both a vendor id and a name; otherwise the firewall field is explicitly
            // cleared to null.
            if(firewallRef != null && NullOrEmpty.isFalse(firewallRef.getVendorId()) && NullOrEmpty.isFalse(firewallRef.getName())) {
                String firewallGuid = generateGuid(managerId, firewallRef.getVendorId());
                ObjectType ot = GenericFirewallVendorTypeObjectTypeMapper.getObjectTypeForVendorType(vendor + ":" + firewallRef.getType());
                Reference firewallReference = ConfigStoreUtils.getOrCreateReference(configStore, customerId, firewallGuid, ot, firewallRef.getName());
                gatewayData.setFirewall(firewallReference);
            } else {
                gatewayData.setFirewall(null);
            }

            GenericFirewallRoutingHelper routingHelper = new GenericFirewallRoutingHelper(session, customerId, gatewayData, managerId,
                    vendor, new RouteService(customerId, session, executor));

            // Add interfaces and static routes
            Map<String, Reference> riMap = new HashMap<>();
            Reference routerDevRef = routingHelper.createOrUpdateRouterDevice(gatewayDevice.getInterfacesList(),gatewayDevice.getRoutesList(),
                    resultEntityList, sdms, riMap);
            // A null router device leaves the stored value unchanged.
            if (routerDevRef != null) {
                gatewayData.setRouterDevice(routerDevRef);
            }
            processForVendor(vendor, gatewayData, gatewayDevice, customerId, managerId, session);

            // The NAT step works on the first LogicalRouter found among the entities built so far,
            // or null if there is none.
            LogicalRouter logicalRouter = getLogicalRouter(resultEntityList);

            // Add Nat tables
            List<SelfDescribingMessageDO> sdmsOut = processNatRules(vendor, session, gatewayDevice,
                    Layer3DomainHelper.getInstance(configStore), false, customerId, logicalRouter, riMap);

            // natEnabled is set only when NAT rules exist and a router was found; otherwise the
            // flag is not touched.
            if (NullOrEmpty.isFalse(gatewayDevice.getNatRulesList()) && logicalRouter != null) {
                logicalRouter.setNatEnabled(true);
                logger.info("Checkpoint device {} has {} nat rules", gatewayData.getName(), gatewayDevice.getNatRulesCount());

            }
            // The caller's sdms list is changed in place, and nothing is added when
            // processNatRules returns null or empty.
            if (NullOrEmpty.isFalse(sdmsOut)) {
                sdms.addAll(sdmsOut);
            }
        } catch (Exception e) {
            logger.error("Error in mapping gateway data for vendor: {}", vendor, e);
            // Rethrown unchecked after logging, so the caller never gets a partial list.
            throw Throwables.propagate(e);
        }
        logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}",
                getClass(), customerId, resultEntityList.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
        stopwatch.stop();
        return resultEntityList;
    }

    /**
     * Linear scan returning the first LogicalRouter by instanceof, or null for an empty list or no
     * match.
     */
    LogicalRouter getLogicalRouter(List<IEntity> resultEntityList) {
        for (IEntity result : resultEntityList) {
            if (result instanceof LogicalRouter) {
                return (LogicalRouter) result;
            }
        }
        return null;
    }
}
