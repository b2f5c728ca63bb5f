/*
 * Maps one PAN virtual router vendor object onto a LogicalRouter in the config store. transform
 * derives the router guid from the manager hostname and the vendor entity id, and loads the stored
 * router for that guid or starts a new one. It then fills in the router's name, interface
 * references and router device reference. Routes are built from the vendor route list, each tagged
 * with the first device associated with the router device, and handed to a RouteService together
 * with the router. The router is the only entity returned, and any mapping failure is logged and
 * rethrown unchecked.
 */
package com.pelvanix.programs.store.pan.physical;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.routing.RouterGuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.pan.PanReference;
import com.pelvanix.model.pan.PanRoute;
import com.pelvanix.model.pan.PanVirtualRouter;
import com.pelvanix.model.pan.PanVirtualRouterEntity;
import com.pelvanix.model.pan.core.PANVirtualRouterCoreEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.programs.routing.RouteService;
import com.pelvanix.programs.store.pan.BasePANStoreConfigProgram;
import com.pelvanix.programs.utils.ProgramUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

public class PANVirtualRouterStoreConfigProgram extends BasePANStoreConfigProgram<PANVirtualRouterCoreEntity> {

    @Override
    protected List<IEntity> transform(PANVirtualRouterCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        // A RouteService is built on each call, bound to this customer and to the inherited
        // session and executor.
        RouteService routeService = new RouteService(customerId, session, executor);
        EntityUtils entityUtils = new EntityUtils();
        logger.info("Starting transform for {} customerId {} entityId {}", this.getClass(),
                customerId, newObj.getVendorObject().getEntityId());

        List<IEntity> ret = new ArrayList<>();

        try {
            PanVirtualRouterEntity panVirtualRouterEntity = (PanVirtualRouterEntity) newObj.getVendorObject();
            PanVirtualRouter panVirtualRouterVendor = panVirtualRouterEntity.getEntity();
            String managerId = CommonUtils.extractHostname(panVirtualRouterEntity.getManagerId());
            String routerGuid = RouterGuidUtils.getLogicalRouterGuid(managerId, managerId,
                    panVirtualRouterEntity.getEntityId());

            ModelKey routerMK = entityUtils.getModelKeyFromGuid(session.getConfigStore(), customerId,
                    routerGuid, LogicalRouter.ENTITY_TYPE, true);
            LogicalRouter panVRF = session
                    .<LogicalRouter>get(routerMK, BaseCoreEntity.PropertyName._canonical.name()).get();

            // With no stored router for the key, a fresh one gets the guid and model key. An
            // existing one keeps its own and is updated in place, so every later setter overwrites
            // its earlier value.
            if (panVRF == null) {
                panVRF = new LogicalRouter();
                panVRF.setObjectGuid(routerGuid);
                panVRF.setModelKey(routerMK);
            }

            panVRF.setName(panVirtualRouterVendor.getName());
            panVRF.setRouterInterfaces(getRouterInterfaces(customerId, managerId, panVirtualRouterVendor.getInterfaces()));

            // The device guid is keyed by the manager hostname and the vendor logical device id. A
            // vendor router with no logical device throws here, which fails the whole transform.
            String routerDeviceGuid = RouterGuidUtils.getRouterDeviceGuid(managerId, panVirtualRouterVendor.getLogicalDevice().getEntityId());
            Reference routerDeviceRef = ProgramUtils.createCanonicalRef(configStore, customerId,
                    routerDeviceGuid, RouterDevice.ENTITY_TYPE);
            panVRF.setRouterDevice(routerDeviceRef);

            // The router device reference has to exist first, because the device set on each route
            // is read from the stored RouterDevice it points to.
            Iterable<Route> routes = createRoutes(panVirtualRouterVendor, getDeviceReference(routerDeviceRef));

            routeService.updateRoutes(routes, panVRF, null, false);

            panVRF.setObjectSubTypesEnum(new ObjectType[]{ObjectType.PAN_ROUTER});

            ret.add(panVRF);

        } catch (Exception e) {
            logger.error("Error in mapping pan zone", e);
            // Throwables.propagate rethrows runtime exceptions as they are and wraps checked ones
            // in a RuntimeException, so every mapping failure reaches the caller.
            throw Throwables.propagate(e);
        }

        logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}", this.getClass(),
                customerId, ret.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
        stopwatch.stop();
        return ret;
    }

    /**
     * Returns the first device the stored RouterDevice lists as associated. It returns null when
     * the device is absent, lists none, or the lookup throws. With several associated devices,
     * only the one its iterator yields first is used.
     */
    private Reference getDeviceReference(Reference routerDeviceRef) {
        try {
            RouterDevice routerDevice = this.session.<RouterDevice>get(routerDeviceRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.getName()).get();
            if(routerDevice==null || NullOrEmpty.isTrue(routerDevice.getAssociatedDevices())){
                return null;
            }
            return routerDevice.getAssociatedDevices().iterator().next();
        }catch (Exception e){
            logger.error("Error while fetching device reference", e);
            return null;
        }
    }

    /**
     * Builds one Route per vendor route and drops any it cannot map, so the result may be shorter
     * than the input, or empty. The device reference may be null and is set on every kept route as
     * given.
     */
    private Iterable<Route> createRoutes(PanVirtualRouter panVirtualRouterVendor, @Nullable Reference deviceReference) {
        List<Route> routes = new ArrayList<>();
        for (PanRoute r : panVirtualRouterVendor.getRoutes()) {
            try {
                Route route = new Route();
                // A network value that setNetwork rejects skips only this route, after a warning.
                try {
                    route.setNetwork(r.getNetwork());
                } catch (Exception e) {
                    logger.warn("{} is not supported destination network value in route", r.getNetwork());
                    continue;
                }

                if (!r.getNextHop().equalsIgnoreCase("0.0.0.0")) {
                    route.setNextHop(r.getNextHop());
                    route.setSourceProtocol("dynamic");
                } else {
                    route.setSourceProtocol("direct");
                }

                // A next hop that was set but yields no next hop IP is treated as unsupported, and
                // the route is skipped.
                if (route.getNextHop() != null && route.getNextHopIp() == null) {
                    logger.warn("{} is not supported next hop value in route", r.getNextHop());
                    continue;
                }

                route.setDevice(deviceReference);
                route.setInterfaceName(r.getInterfaceName());
                routes.add(route);

            } catch (Exception e) {
                // Any other failure while building a route is logged and loses only that route;
                // the loop goes on with the rest.
                logger.error("Error in create route {}", r, e);
            }
        }
        return routes;
    }

    /**
     * Turns each vendor interface reference into a canonical RouterInterface reference keyed by
     * the manager hostname and the interface entity id. An empty list gives an empty set, and a
     * null list throws.
     */
    private Set<Reference> getRouterInterfaces(int customerId, String managerId, List<PanReference> interfaces) {

        Set<Reference> infRefs = new HashSet<>();

        for (PanReference ref : interfaces) {
            infRefs.add(ProgramUtils.createCanonicalRef(configStore, customerId, generateGuid(managerId, ref.getEntityId()),
                    "com.pelvanix.model.core.RouterInterface.config"));
        }

        return infRefs;
    }

    @Override
    protected PANVirtualRouterCoreEntity createCoreEntityInstance() {
        return new PANVirtualRouterCoreEntity();
    }

}
