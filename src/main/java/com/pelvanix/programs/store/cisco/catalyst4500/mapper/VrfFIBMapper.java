/*
 * Maps the text route table of one VRF, held as the entity data of a Cisco L3 switch vendor
 * object, onto a physical router device, a logical router for the VRF, and that router's routes.
 * map() first parses the text with processRoutes. It then gets or creates the router device and
 * logical router through a RouterMapperUtil and links them to each other and to the manager. Next
 * it turns each parsed StaticRoute into a Route keyed by a model key built from the router guid,
 * and stores the router and the device. Finally it gives the matching CiscoL3SwitchDevice, if one
 * is already stored, a reference back to the router device.
 */
package com.pelvanix.programs.store.cisco.catalyst4500.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.cisco.core.CiscoL3SwitchEntityData;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.StaticRoute;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.routing.RouterGuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.vmware.nsx.mapper.RouterMapperUtil;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class VrfFIBMapper extends CiscoL3SwitchEntityMapper<CiscoL3SwitchEntity> {


    /**
     * Built from the same customer id and session as the mapper; it finds or creates the router
     * device and logical router and writes the route set onto the router.
     */
    private final RouterMapperUtil util;

    private final List<SelfDescribingMessageDO> sdms;
    public VrfFIBMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId,
                        ListeningExecutorService executor, List<SelfDescribingMessageDO> sdms) {
        super(coreObj, session, customerId, executor);

        this.util = new RouterMapperUtil(customerId, session);
        this.sdms = sdms;
    }

    /**
     * Creates a router device, logical router and the routes
     */
    @Override
    public void map() {
        // Fully qualified because the vendor model class shares its simple name with the imported
        // core CiscoL3SwitchEntity; its entity data is the route table text and its entity id is
        // the VRF name.
        com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity vendorObject = coreObj.getVendorObject();
        logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
                coreObj.getObjectGuid(), coreObj.getEntityType(), ((CiscoL3SwitchEntityData)coreObj.getDataObject()).getVendorId(),vendorObject.getEntityType());
        try {

            String content = vendorObject.getEntityData();
            // With no text there is nothing to map, so no router, device or route is created or
            // stored.
            if (NullOrEmpty.isTrue(content)) {
                return;
            }

            String managerId = vendorObject.getManagerId();
            String routingInstanceName = vendorObject.getEntityId();

            // The inherited isEmpty check is a second early exit, again taken before anything is
            // created.
            if (isEmpty(content, vendorObject.getEntityType(), vendorObject.getEntityId())) {
                return;
            }

            List<StaticRoute> routes = processRoutes(content);
            logger.info("Cisco Router {} Number of VRF Routes found {}  ", coreObj.getObjectGuid(), routes.size());
            // Zero routes is only logged; the router and device are still created and stored, with
            // an empty route map.
            if (routes.size() == 0) {
                logger.info("No routes found for device {}, vrf {}", managerId, routingInstanceName);
            }

            // The guid is built from the manager id alone; the resulting device reference is set
            // on every route and later used to load the switch device.
            String deviceGuid = CommonUtils.getObjectGuid(managerId, managerId);
            Reference device = sessionUtils.createRef(customerId, deviceGuid,
                    ObjectType.CISCO_L3SWITCH_DEVICE);

            // All three string arguments are the manager id; only the logical router below takes
            // the VRF name.
            RouterDevice routerDevice = util.getOrCreateRouterDevice(customerId,
                    managerId, managerId, managerId,
                    ObjectType.PHYSICAL_ROUTER_DEVICE);
            routerDevice.addAssociatedDevice(device);


            LogicalRouter router = util.getOrCreateLogicalRouter(customerId, managerId, managerId, routingInstanceName);
            // Router and device reference each other: this line points the router at the device,
            // and addLogicalRouter below adds the router to the device.
            router.setRouterDevice(Reference.createCanonicalRef(routerDevice));
            router.setObjectSubTypesEnum(new ObjectType[]{ObjectType.PHYSICAL_ROUTER});
            // The name joins manager and VRF, e.g. manager 'sw1' with VRF 'blue' gives 'sw1-blue'.
            router.setName(managerId + "-" + routingInstanceName);
            router.setVendorId(routingInstanceName);
            routerDevice.addLogicalRouter(Reference.createCanonicalRef(router));
            // Both objects get a reference to the L3 switch manager named by the vendor object's
            // manager id.
            updateManagerRef(router, vendorObject.getManagerId(), customerId, ObjectType.L3SWITCH_MANAGER);
            updateManagerRef(routerDevice, vendorObject.getManagerId(), customerId, ObjectType.L3SWITCH_MANAGER);

            // map routes
            Map<ModelKey, Route> allRoutes = new HashMap<>();
            for (StaticRoute route : routes) {
                Route coreRoute = new Route();
                coreRoute.setInterfaceName(route.getInterfaceName());
                coreRoute.setNetwork(route.getNetwork());
                coreRoute.setNextHop(route.getNextHop());
                coreRoute.setSourceProtocol(route.getSourceProtocol());
                coreRoute.setDevice(device);
                // The model key is derived from this guid, and the guid is built from the router
                // guid and the route, so routes with equal guids collide in allRoutes below.
                String routeGuid = RouterGuidUtils.getRouteGuid(router.getObjectGuid(), coreRoute);
                coreRoute.setObjectGuid(routeGuid);
                coreRoute.setModelKey(sessionUtils.getOrCreateModelKey(customerId, routeGuid,
                        ObjectType.ROUTE));

                // A duplicate key is only logged; the put below replaces the earlier route, so the
                // last line parsed wins.
                if (allRoutes.containsKey(coreRoute.getModelKey())) {
                    Route existingRoute = allRoutes.get(coreRoute.getModelKey());
                    logger.error("FOUND DUPLICATE ROUTES WITH SAME NETWORK AND NEXTHOP, " +
                                    " ROUTER = {} ROUTE1 = [{}] , ROUTE2 = [{}]", router.getObjectGuid(), coreRoute,
                            existingRoute
                    );
                }

                allRoutes.put(coreRoute.getModelKey(), coreRoute);
            }

            // updates the router with routes

            util.updateRoutes(router, allRoutes, sdms, false);
            // The router is stored after updateRoutes has run on it, followed by the router
            // device, both as canonical entities.
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), router,
                    DebugContext.create(this.getClass().getSimpleName()));
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), routerDevice,
                    DebugContext.create(this.getClass().getSimpleName()));
            // update the CiscoL3SwitchDevice with link to routerDevice

            CiscoL3SwitchDevice l3Device;
            // Loads the switch device through the model key of the reference created above; only
            // when a stored device is found is it given a link to the router device and stored
            // again.
            if ((l3Device = (CiscoL3SwitchDevice)session.get(device.getModelKey(),
                    BaseCoreEntity.PropertyName._canonical.name()).get()) != null) {
                l3Device.setRouterDevice(Reference.createCanonicalRef(routerDevice));
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), l3Device,
                        DebugContext.create(this.getClass().getSimpleName()));

            } else {
                logger.info("CiscoL3SwitchDevice does not exist for manager {}", managerId);
            }
        } catch (Exception e) {
            // Runtime exceptions pass through unchanged; any other exception, e.g. a checked one
            // from processRoutes, is logged and wrapped in a RuntimeException that names the
            // vendor and canonical types.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            String msg = String.format("Error in mapping vendor type [%s] canonical type [%s]", vendorObject.getEntityType(),
                    LogicalRouter.ENTITY_TYPE);
            logger.error(msg);
            throw new RuntimeException(msg, e);
        }

    }

    private List<StaticRoute> processRoutes(String content) throws Exception {
        List<StaticRoute> routes = new ArrayList<>();
        // An AtomicInteger serves as a counter the anonymous action can update; it counts only
        // three-field lines rejected for their next hop, network or interface.
        final AtomicInteger skipped = new AtomicInteger(0);


        TextProcessor tp = new TextProcessorBuilder()
                .rule(new TextProcessorBuilder.Rule().pattern("Access denied|-More-").action(new Action() {
                    @Override
                    public void execute(String[] fields, String line, int lineNum) {
                        // The pattern is a regex alternation, so any line containing 'Access
                        // denied' or '-More-' throws here, treating the text as captured without
                        // privileged mode.
                        throw new IllegalArgumentException("Non privileged mode access");
                    }
                }))
                .rule(new TextProcessorBuilder.Rule()
                        .pattern(".*")
                        .action(new Action() {
                            @Override
                            public void execute(String[] fields, String line, int lineNum) {
                                if (fields.length == 3) {
                                    String networkCidr = fields[0];
                                    if (networkCidr.startsWith("*")) {
                                        // a leading '*' means the entry is selected
                                        networkCidr  = fields[0].substring(1);
                                    }
                                    String nextHop = fields[1];
                                    String interfaceName = fields[2];
                                    StaticRoute route = new StaticRoute();

                                    // handle next hop
                                    if (nextHop != null && nextHop.equalsIgnoreCase("Attached")) {
                                        // 'Attached', in any case, marks a directly connected
                                        // network; the route is kept with a null next hop.
                                        route.setNextHop(null);
                                    } else if (nextHop == null || !IpAddressUtils.isIPv4Address(nextHop)) {
                                        // Any other next hop must be a literal IPv4 address, so
                                        // any other value skips the line.
                                        logger.debug("Invalid nextHop [{}]. Skipping line {}", nextHop, line);
                                        skipped.incrementAndGet();
                                        return;
                                    } else {
                                        route.setNextHop(nextHop);
                                    }

                                    // network
                                    if (!IpAddressUtils.isIPv4CIDR(networkCidr)) {
                                        // The network must pass the IPv4 CIDR check; otherwise the
                                        // line is skipped and counted.
                                        logger.debug("Network [{}] is not CIDR, SKIPPING LINE {}", networkCidr, line);
                                        skipped.incrementAndGet();
                                        return;
                                    }
                                    route.setNetwork(networkCidr);

                                    // Interface
                                    if (interfaceName == null || interfaceName.equalsIgnoreCase("Null0")
                                            || interfaceName.equalsIgnoreCase("sup-eth1")) {
                                        // Routes out of Null0 or sup-eth1, compared
                                        // case-insensitively, are dropped.
                                        logger.debug("Invalid Interface name [{}]. SKIPPING LINE {}", interfaceName, line);
                                        skipped.incrementAndGet();
                                        return;
                                    }
                                    route.setInterfaceName(interfaceName);

                                    // update list
                                    routes.add(route);
                                } else {
                                    logger.debug("Skipping line {}", line);
                                }
                            }
                        }))
                .build();
        tp.process(new StringReader(content));

        logger.info("TOTAL skipped/routes {}/{}", skipped.get(), routes.size());
        return routes;
    }



}
