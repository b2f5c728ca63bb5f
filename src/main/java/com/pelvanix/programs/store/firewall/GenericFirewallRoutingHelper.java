/*
 * Builds the routing inventory for one firewall gateway. It takes the vendor's interface and route
 * lists and creates or refreshes router interfaces, a logical router (VRF) holding the routes, and
 * a router device that ties them to the gateway. The session, customer id, gateway data, manager
 * id, vendor and route service are held from the constructor and shared by every method.
 * createOrUpdateRouterDevice drives the flow: each interface passes through guid generation,
 * setVlan and setIpAddress, and the collected interface references then feed the VRF and the
 * device. Entities to store are appended to the caller's result list, and change messages are
 * appended to the caller's message list.
 */
package com.pelvanix.programs.store.firewall;

import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.common.utils.StringUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.routing.RouterGuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.firewall.GenericGatewayInterface;
import com.pelvanix.model.firewall.GenericGatewayRoute;
import com.pelvanix.model.firewall.core.util.GenericFirewallVendorTypeObjectTypeMapper;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.programs.layer2.Layer2Utils;
import com.pelvanix.programs.routing.RouteService;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.InventoryUtils;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericFirewallRoutingHelper {

    private static final Logger logger = LoggerFactory.getLogger(GenericFirewallRoutingHelper.class);
    private ISession session;
    private int customerId;
    private BaseDataEntity gatewayData;
    private String managerId;
    private String vendor;
    private RouteService routeService;

    public GenericFirewallRoutingHelper(ISession session, int customerId, BaseDataEntity gatewayData, String managerId, String vendor, RouteService routeService) {
        this.session = session;
        this.customerId = customerId;
        this.gatewayData = gatewayData;
        this.managerId = managerId;
        this.vendor = vendor;
        this.routeService = routeService;
    }

    /**
     * Returns the canonical router device reference, or null when there are no interfaces. On
     * success it appends each interface, any newly created L2 networks, the VRF (only when routes
     * exist) and the device to resultEntityList, and fills riRefMap from interface guid to
     * reference. Device and VRF guids come only from managerId and the gateway vendor id, so
     * repeated runs for the same gateway resolve to the same objects.
     */
    public Reference createOrUpdateRouterDevice(List<GenericGatewayInterface> vendorInterfaces, List<GenericGatewayRoute> vendorRoutes,
                                                List<IEntity> resultEntityList, List<SelfDescribingMessageDO> returnSdms,
                                                Map<String, Reference> riRefMap) throws Exception {
        /*
        * We currently assume in networking, each gateway device has one logical network only.
        *
        * */
        if (vendorInterfaces.isEmpty()) {
            // Returning before any lookup leaves an already stored device, VRF and interfaces
            // untouched when the gateway reports no interfaces.
            return null;
        }

        String routerDeviceGuid = RouterGuidUtils.getRouterDeviceGuid(managerId, gatewayData.getVendorId());
        Reference routerDeviceRef = ProgramUtils.createCanonicalRef(session.getConfigStore(), customerId, routerDeviceGuid, RouterDevice.ENTITY_TYPE);

        // Passing the gateway vendor id as both the device id and the router id gives exactly one
        // VRF guid per gateway.
        String vrfGuid = RouterGuidUtils.getLogicalRouterGuid(managerId, gatewayData.getVendorId(), gatewayData.getVendorId());
        Reference vrfRef = ProgramUtils.createCanonicalRef(session.getConfigStore(), customerId, vrfGuid, LogicalRouter.ENTITY_TYPE);

        Set<Reference> routerInterfaces = new HashSet<>();
        // vlanIDs is shared across all interfaces in this call. If two interfaces are both on VLAN
        // 10, a newly created L2 network for it is added to the result list only once.
        Set<Integer> vlanIDs = new HashSet<>();

        // A failure here is logged and rethrown, so the device and VRF are not written with that
        // interface missing from their interface sets.
        vendorInterfaces.forEach(interfaceData -> {
            try {
                String logicalInterfaceGuid = generateRouterInterfaceGuid(managerId, gatewayData.getVendorId(), interfaceData.getName(), vendor);

                // The stored canonical interface is loaded if present, so the setters below
                // overwrite its fields. setVlan and setIpAddress null their fields first, so
                // values the vendor no longer reports are dropped.
                RouterInterface logicalInterface = (RouterInterface) ConfigStoreUtils.getOrCreateCanonicalObject(session.getConfigStore(), logicalInterfaceGuid, customerId, "com.pelvanix.model.core.RouterInterface.config", RouterInterface.class, session.getSessionInitTime());
                logicalInterface.setManager(gatewayData.getManager());
                logicalInterface.setObjectGuid(logicalInterfaceGuid);
                logicalInterface.setRouter(vrfRef);
                logicalInterface.setRouterDevice(routerDeviceRef);
                logicalInterface.setInterfaceName(interfaceData.getName());
                setVlan(customerId, session, interfaceData.getVlanId(), logicalInterface, resultEntityList, vlanIDs);
                setIpAddress(interfaceData.getIpCidr(), logicalInterface);
                logicalInterface.setName(interfaceData.getName());
                // The lookup key is the vendor plus a fixed suffix; for vendor "Check Point" it is
                // "Check Point:interface".
                ObjectType interfacOT = GenericFirewallVendorTypeObjectTypeMapper.getObjectTypeForVendorType(vendor + ":" + "interface");
                logicalInterface.setObjectSubTypesEnum(new ObjectType[]{interfacOT});

                Reference reference = ConfigStoreUtils.getOrCreateReference(session.getConfigStore(), customerId,
                        logicalInterfaceGuid, ObjectType.ROUTER_INTERFACE,
                        interfaceData.getName());
                routerInterfaces.add(reference);
                resultEntityList.add(logicalInterface);
                // The key is the interface guid, so the caller can find an interface's reference
                // from the same guid scheme.
                riRefMap.put(logicalInterface.getObjectGuid(), reference);
            } catch (Exception e) {
                logger.error("Error while populating router interfaces", e);
                throw new RuntimeException(e);
            }
        });

        // Without routes the VRF entity is not added to the results, yet the interfaces and the
        // device built here still point at vrfRef.
        if (!vendorRoutes.isEmpty()) {
            /* Storing vrf */
            EntityUtils entityUtils = new EntityUtils();
            // The model key is resolved from the VRF guid so the stored canonical VRF can be
            // loaded and updated in place.
            ModelKey routerMK = entityUtils.getModelKeyFromGuid(session.getConfigStore(),
                    customerId, vrfGuid, LogicalRouter.ENTITY_TYPE, true);

            LogicalRouter vrf = (LogicalRouter) session.get(routerMK, BaseCoreEntity.PropertyName._canonical.name()).get();
            // When nothing is stored yet, the new LogicalRouter gets the same guid and model key,
            // so it is saved under the identity the references already use.
            if (vrf == null) {
                vrf = new LogicalRouter();
                vrf.setObjectGuid(vrfGuid);
                vrf.setModelKey(routerMK);
            }
            vrf.setName(gatewayData.getName());
            vrf.setRouterInterfaces(routerInterfaces);
            vrf.setRouterDevice(routerDeviceRef);
            Iterable<Route> routes = getRoutes(vendorRoutes, getDeviceReference(gatewayData));
            // A non-null message from the route service is handed back to the caller through
            // returnSdms.
            SelfDescribingMessageDO routeDeleteSdm = routeService.updateRoutes(routes, vrf, null, false);
            if (routeDeleteSdm != null) {
                returnSdms.add(routeDeleteSdm);
            }

            ObjectType vrfOT = GenericFirewallVendorTypeObjectTypeMapper.getObjectTypeForVendorType(vendor + ":" + "router");
            vrf.setObjectSubTypesEnum(new ObjectType[]{vrfOT});
            resultEntityList.add(vrf);
        } else {
            logger.warn("No routes found for gateway device ID - {}. Skipping VRF update.", gatewayData.getVendorId());
        }

        /* fetch routerDevice object associated with gateway device and merge*/
        Reference gatewayRef = ProgramUtils.createCanonicalRef(session.getConfigStore(), customerId,
                gatewayData.getObjectGuid(), gatewayData.getEntityType());
        // getRouterDevice resets the device's logical routers to vrfRef alone and adds the gateway
        // as an associated device.
        RouterDevice routerDevice = getRouterDevice(customerId, routerDeviceGuid, gatewayData.getName(),
                vrfRef, gatewayRef, vendor);
        routerDevice.setManager(gatewayData.getManager());
        // The diff against the device's previous interfaces must be taken here, before
        // updateRouterInterfaces replaces them with this run's set.
        updateRouterInterfaces(routerDevice, routerInterfaces, returnSdms);
        resultEntityList.add(routerDevice);

        return routerDeviceRef;
    }

    private Iterable<Route> getRoutes(List<GenericGatewayRoute> routesList, @Nullable Reference deviceReference) {
        List<Route> routes = new ArrayList<>();
        routesList.forEach(gatewayRoute -> {
            Route route = new Route();
            route.setNetwork(gatewayRoute.getNetwork());
            String nextHop = gatewayRoute.getNextHop();
            if (!IpAddressUtils.isIPv4Address(nextHop)) {
                nextHop = null;
            }
            route.setNextHop(nextHop);
            if (NullOrEmpty.isFalse(gatewayRoute.getInterfaceName())) {
                route.setInterfaceName(gatewayRoute.getInterfaceName());
            }
            route.setDevice(deviceReference);
            routes.add(route);
        });
        return routes;
    }

    /**
     * Returns null instead of throwing when the entity or its model key is missing, or when
     * creating the reference fails. In those cases the routes carry no device.
     */
    private Reference getDeviceReference(BaseDataEntity dataEntity) {
        try {
            if (dataEntity == null) {
                return null;
            }
            if (dataEntity.getModelKey() == null) {
                return null;
            }
            return Reference.createRef(dataEntity.getModelKey(), dataEntity.getName());
        } catch (Exception e) {
            logger.error("Unable to retrieve device reference for route", e);
            return null;
        }
    }

    /**
     * Retrieves or creates RouterDevice and ensure fresh object and add new associations
     */
    private RouterDevice getRouterDevice(int customerId, String routerDeviceGuid, String routerDeviceName,
                                         Reference vrfRef, Reference gatewayRef,
                                         String vendor) throws Exception {

        // Loads the stored canonical device or creates a new one under routerDeviceGuid.
        RouterDevice routerDevice = (RouterDevice) new SessionUtils(session).getOrCreateObject(customerId, routerDeviceGuid,
                ObjectType.ROUTER_DEVICE, BaseCoreEntity.PropertyName._canonical.name());
        routerDevice.setName(routerDeviceName);
        //clean all associations
        routerDevice.getLogicalRouters().clear();
        //add new associations
        routerDevice.addLogicalRouter(vrfRef);
        ObjectType objectType = GenericFirewallVendorTypeObjectTypeMapper.getObjectTypeForVendorType(vendor + ":" + "device");
        routerDevice.setObjectSubTypesEnum(new ObjectType[]{objectType});
        // Unlike the logical routers, the associated devices are not cleared here before
        // gatewayRef is added.
        routerDevice.addAssociatedDevice(gatewayRef);

        return routerDevice;
    }

    /**
     * ipCidr format - 203.0.113.5/24
     */
    private void setIpAddress(String ipCidr, RouterInterface logicalInterface) {
        // Clearing first means a null CIDR or one without exactly one "/" leaves the interface
        // with no addresses.
        logicalInterface.setIpAddresses(null);
        if (ipCidr != null) {
            String[] parts = ipCidr.split("/");
            if (parts.length == 2) {
                IpAddress ipAddress = IpAddress.create(parts[0], Integer.parseInt(parts[1]), IPAddressType.ENDPOINT);
                logicalInterface.setIpAddresses(Sets.newHashSet(ipAddress));
            }
        }
    }

    /**
     * In case of firewall devices we only map vlan to L2 and not VMware L3 network
     */
    public static void setVlan(int customerId, ISession session, String tag,
                               RouterInterface logicalInterface, List<IEntity> resultEntityList, Set<Integer> vlanIDs) {

        // A null or non-integer tag, such as "untagged", leaves the interface with neither a VLAN
        // nor an L2 network.
        logicalInterface.setVlan(null);
        if (tag != null && StringUtils.isInteger(tag)) {
            int vlanId = Integer.parseInt(tag);
            Vlan vlan = new Vlan();
            // A single VLAN id is stored as a range whose start and end are equal.
            vlan.setStart(vlanId);
            vlan.setEnd(vlanId);
            logicalInterface.setVlan(vlan);

            try {
                // An existing VLAN-based L2 network is reused and is not added to the result list.
                // Only when none is found is one obtained and added, once per VLAN id, recorded in
                // vlanIDs.
                Layer2Network layer2Network = Layer2Utils.getVlanBasedL2(customerId, vlan, session);
                if (layer2Network == null) {
                    layer2Network = Layer2Utils.getOrCreateVlanBasedL2(customerId, vlan, session);
                    if (!vlanIDs.contains(vlanId)) {
                        resultEntityList.add(layer2Network);
                        vlanIDs.add(vlanId);
                        logger.info("L2 network created for VLAN {}", vlanId);
                    }
                }
                Reference layer2NetworkRef = ProgramUtils.createCanonicalRef(session.getConfigStore(), customerId, layer2Network.getObjectGuid(), layer2Network.getEntityType());
                logicalInterface.setLayer2Network(layer2NetworkRef);
            } catch (Exception e) {
                // Errors are logged, not rethrown, so the interface keeps its VLAN but may lack an
                // L2 network reference, and processing of the other interfaces continues.
                logger.error("Error while creating L2 network for VLAN {}", vlanId, e);
            }
        } else {
            logicalInterface.setLayer2Network(null);
        }
    }

    /**
     * Update RouterDevice routerInterfaces object based on diff
     */
    private void updateRouterInterfaces(RouterDevice routerDevice, Set<Reference> newInterfaces, List<SelfDescribingMessageDO> returnSdms) {
        // The device's current interface set is compared with the new one; a non-null message is
        // returned to the caller through returnSdms.
        SelfDescribingMessageDO interfaceDeleteSDM = new InventoryUtils(session).getInventoryChangeSDM(routerDevice.getRouterInterfaces(), newInterfaces, getClass().getName());
        if (interfaceDeleteSDM != null) {
            returnSdms.add(interfaceDeleteSDM);
        }
        routerDevice.setRouterInterfaces(newInterfaces);
    }


    /**
     * Helper to generate guid for Router interfaces. For Check Point router interfaces guid is generated as gateway_guid + interface_name,
     * for other vendors from the device vendor id joined with the interface name.
     */
    private String generateRouterInterfaceGuid(String managerId, String deviceVendorId, String interfaceName, String vendor) {
        // The vendor string is matched exactly, including case; any other spelling takes the
        // default branch.
        switch (vendor) {
            case "Check Point":
                return new GenericGuid(deviceVendorId, managerId).getGuid() + interfaceName;
            default:
                return new GenericGuid(deviceVendorId + interfaceName, managerId).getGuid();
        }
    }
}
