/*
 * Converts a generic-device logical router record into a core LogicalRouter (VRF) entity for one
 * customer. The VRF is obtained by a GUID built from the manager id and router FQDN, then given
 * its name, manager, vendor id, router-interface references and router-device reference. Each IPv4
 * route is turned into a core Route, given a GUID and model key, and gathered into a map keyed by
 * that model key. The map goes with the VRF to RouterMapperUtil.updateRoutes, and doL2Mapping then
 * runs ASA interface L2 mapping only when the linked L3 switch device has vendor subtype CISCOASA.
 * The VRF is the only entity returned, and any exception is logged and rethrown unchecked.
 */
package com.pelvanix.programs.store.genericdevice;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.routing.RouteLabel;
import com.pelvanix.model.core.routing.RouterGuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.genericdevice.LogicalRouter;
import com.pelvanix.model.genericdevice.core.BaseGDCoreEntity;
import com.pelvanix.model.genericdevice.core.GDLogicalRouterCoreEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.vmware.nsx.mapper.RouterMapperUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class GDLogicalRouterStoreConfigProgram extends BaseGDStoreConfigProgram<GDLogicalRouterCoreEntity> {

    /**
     * Compared case-insensitively with the L3 switch device's vendor subtype in doL2Mapping to
     * choose the ASA path.
     */
    public static final String CISCOASA = "CISCOASA";

    @Override
    protected List<IEntity> transform(final GDLogicalRouterCoreEntity newObj, final int customerId, final List<SelfDescribingMessageDO> sdms) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        logger.info("Starting transform for {} customerId {}", newObj.getVendorObject().getCprops().getFqdn(), customerId);
        final List<IEntity> ret = new ArrayList<>();

        try {
            final LogicalRouter gdLogicalRouter = newObj.getVendorObject();
            final String managerId = gdLogicalRouter.getCprops().getManagerId();

            ////////////////////
            // Create a new VRF Object
            ////////////////////
            final String vrfGuid = RouterGuidUtils.getLogicalRouterGuid(managerId, gdLogicalRouter.getCprops().getFqdn());
            // Fetched by vrfGuid with the canonical property set, so the fields set below land on
            // that object.
            final com.pelvanix.model.core.routing.LogicalRouter vrf = sessionUtils.getOrCreateObject(customerId, vrfGuid, ObjectType.LOGICAL_ROUTER,
                    BaseCoreEntity.PropertyName._canonical.name());
            final Reference vrfRef = sessionUtils.createRef(customerId, vrfGuid, ObjectType.LOGICAL_ROUTER);
            // The model key comes from a reference built from the same vrfGuid, so the VRF's own
            // key matches vrfRef, which every route below points at.
            vrf.setModelKey(vrfRef.getModelKey());
            vrf.setManager(getManagerRef(newObj, customerId));
            vrf.setName(gdLogicalRouter.getCprops().getName());
            vrf.setObjectGuid(vrfGuid);
            vrf.setVendorId(gdLogicalRouter.getCprops().getVendorId());

            // sets reference for the router interface list
            logger.info("Router interface list is: {}", gdLogicalRouter.getRouterInterfacesList());
            // emptyIfNull turns a missing interface list into an empty one, so the VRF gets an
            // empty reference list rather than failing in getRefs.
            vrf.setRouterInterfaces(getRefs(CollectionUtils.emptyIfNull(gdLogicalRouter.getRouterInterfacesList()), customerId, managerId));
            vrf.setObjectSubTypesEnum(new ObjectType[] { ObjectType.PHYSICAL_ROUTER });
            // sets reference for the router device
            final String routerDeviceGuid = RouterGuidUtils.getRouterDeviceGuid(managerId, gdLogicalRouter.getDevice().getFqdn());
            vrf.setRouterDevice(sessionUtils.createRef(customerId, routerDeviceGuid, ObjectType.ROUTER_DEVICE));
            // This GUID comes from CommonUtils.getObjectGuid(fqdn, managerId), not from the
            // router-device GUID above; this CISCO_L3SWITCH_DEVICE reference is the one set on
            // each route and used by doL2Mapping.
            final String deviceGuid = CommonUtils.getObjectGuid(gdLogicalRouter.getDevice().getFqdn(), managerId);
            final Reference l3SwitchDeviceRef = sessionUtils.createRef(customerId, deviceGuid, ObjectType.CISCO_L3SWITCH_DEVICE);

            // Keyed by model key, so two routes with the same key keep only the one put last.
            Map<ModelKey, Route> allRoutes = new HashMap<>();

            for (com.pelvanix.model.genericdevice.Route gdRoute : CollectionUtils.emptyIfNull(gdLogicalRouter.getRoutesList())) {
                Route route = new Route();
                //TODO: bring in IPv6 support
                // Only handling IPv4 for now
                if (!IpAddressUtils.isIPv4CIDR(gdRoute.getNetwork())) {
                    // A skipped route never reaches allRoutes, so updateRoutes never sees it.
                    logger.error("Field {} is not an IP Address", gdRoute.getNetwork());
                    continue;
                }
                route.setNetwork(gdRoute.getNetwork());
                // Set only when the next hop reads DIRECT; it later decides the source protocol.
                boolean isDirect = false;
                if (gdRoute.hasInterfaceName()) {
                    route.setInterfaceName(gdRoute.getInterfaceName());
                }

                if (gdRoute.hasLeakedVRF()) {
                    route.setLeakedVRF(gdRoute.getLeakedVRF());
                }

                if (gdRoute.hasVpnLabel()) {
                    RouteLabel vpnLabel = new RouteLabel();
                    vpnLabel.setInLabel(gdRoute.getVpnLabel().getInLabel());
                    vpnLabel.setOutLabel(gdRoute.getVpnLabel().getOutLabel());
                    route.setVpnLabel(vpnLabel);
                }

                if (gdRoute.hasTransportLabel()) {
                    RouteLabel transportLabel = new RouteLabel();
                    transportLabel.setInLabel(gdRoute.getTransportLabel().getInLabel());
                    transportLabel.setOutLabel(gdRoute.getTransportLabel().getOutLabel());
                    route.setTransportLabel(transportLabel);
                }

                // TO DO: do we set the L2 nextHop instead?
                if (gdRoute.hasNextHop()) {
                    if (gdRoute.getNextHop().equalsIgnoreCase("DIRECT")) {
                        route.setNextHop(null);
                        isDirect = true;
                    } else {
                        route.setNextHop(gdRoute.getNextHop());
                    }
                }

                // TODO: if route_type not specified, we could deduce it from nextHop fields
                if (gdRoute.hasRouteType()) {
                    if (isDirect) {
                        route.setSourceProtocol("direct");
                    } else {
                        route.setSourceProtocol(gdRoute.getRouteType());
                    }
                } else if (isDirect) {
                    // if route_type is not specified, fill in what we "know" here
                    route.setSourceProtocol("direct");
                }
                route.setDevice(l3SwitchDeviceRef);
                route.setLogicalRouter(vrfRef);
                // The GUID is computed from the route as filled in so far, so fields set after
                // this line do not feed into it.
                final String routeGuid = RouterGuidUtils.getRouteGuid(vrf.getObjectGuid(), route);
                route.setObjectGuid(routeGuid);
                route.setModelKey(sessionUtils.getOrCreateModelKey(customerId, routeGuid, ObjectType.ROUTE));

                // TODO: generating route guid as above assumes nextHop is set to null in case its not available; not sure if thats true?

                if (allRoutes.containsKey(route.getModelKey())) {
                    //Todo: Till we figure out the root cause of duplicates in case there are any more left, we could dedupe at this stage instead, as long as assertion is warranted (ex: passive vs active)
                    Route route2 = allRoutes.get(route.getModelKey());
                    // Duplicates are only logged; the put below then replaces the earlier route
                    // with this one.
                    logger.error("FOUND DUPLICATE ROUTES WITH SAME NETWORK AND NEXTHOP,  ROUTER = {} ROUTE1 = [{}] , ROUTE2 = [{}]", vrf.getObjectGuid(), route,
                            route2);
                }
                allRoutes.put(route.getModelKey(), route);
            }

            // Process routes for gdLogicalRouter
            RouterMapperUtil mapperUtil = new RouterMapperUtil(customerId, session);
            mapperUtil.updateRoutes(vrf, allRoutes, sdms, false);

            // Runs after the routes are updated and reads the router-interface references set on
            // the VRF earlier.
            doL2Mapping(customerId, vrf, l3SwitchDeviceRef);

            ret.add(vrf);
        } catch (Exception e) {
            logger.error("Error in mapping vrf", e);
            // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked
            // ones in a RuntimeException, so the completion log below runs only on success.
            throw Throwables.propagate(e);
        }
        logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}", newObj.getVendorObject().getCprops().getFqdn(),
                customerId, ret.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
        // The elapsed time is read for the log above while the stopwatch is still running.
        stopwatch.stop();
        return ret;
    }

    /**
     * Blocks on session futures with get(), which is why the interrupted and execution exceptions
     * are declared.
     */
    private void doL2Mapping(int customerId, final com.pelvanix.model.core.routing.LogicalRouter vrf, final Reference l3SwitchDeviceRef)
            throws InterruptedException, ExecutionException {

        logger.info("Attempting to find l3switch device using reference {}", l3SwitchDeviceRef);
        // A null result from the future takes the "failed to find" branch below.
        final CiscoL3SwitchDevice cl3SwitchDevice = session.<CiscoL3SwitchDevice>get(l3SwitchDeviceRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();

        // Only handling case where peerDevice is ASA for now
        if (cl3SwitchDevice != null) {
            // The null check comes first, so a device with no subtype is treated as non-ASA
            // instead of throwing.
            if (cl3SwitchDevice.getVendorSubType() != null && cl3SwitchDevice.getVendorSubType().equalsIgnoreCase(CISCOASA)) {
                logger.info("Found the ASA l3switch device");
                List<ModelKey> riMKList = new ArrayList<>();
                // Interface model keys are collected so that every interface is fetched in one
                // getEntities call.
                for (Reference riRef : vrf.getRouterInterfaces()) {
                    riMKList.add(riRef.getModelKey());
                }
                Iterable<RouterInterface> riList = sessionUtils.<RouterInterface>getEntities(riMKList, BaseCoreEntity.PropertyName._canonical.name()).get();
                ASARouterInterfaceL2MapperHelper asaRouterInterfaceL2MapperHelper = new ASARouterInterfaceL2MapperHelper();
                asaRouterInterfaceL2MapperHelper.doL2Mapping(session, dataModel, metricStore, esClient, riList, cl3SwitchDevice, customerId);
            } else {
                logger.info("L3SwitchDevice {} is not ASA, nothing to do", l3SwitchDeviceRef);
            }
        } else {
            logger.info("Failed to find l3switch device {}", l3SwitchDeviceRef);
        }
    }

    @Override
    protected GDLogicalRouterCoreEntity createCoreEntityInstance() {
        // Returns a new, empty entity on each call.
        return new GDLogicalRouterCoreEntity();
    }

}
