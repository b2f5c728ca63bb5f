/*
 * Maps one ACI route vendor object into a canonical Route and returns it as the only element of
 * the result list. The route is fetched or created in the config store under a GUID built from the
 * manager id and vendor id. It is then filled with name, interface, protocol, network and a
 * logical-router reference. When a next hop is present and the logical router's canonical record
 * can be read from the session, the route and router are handed to RouteService for next-hop
 * handling.
 */
package com.pelvanix.programs.store.cisco.aci;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.pelvanix.model.cisco.aci.ACIRoute;
import com.pelvanix.model.cisco.aci.core.ACIRouteCoreEntity;
import com.pelvanix.model.cisco.aci.core.BaseACICoreEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.routing.RouteService;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ACIRouteStoreConfigProgram extends BaseACIStoreConfigProgram<ACIRouteCoreEntity> {

    @Override
    protected boolean shouldStoreVendorEntity() {
        return false;
    }

    @Override
    protected List<IEntity> transform(ACIRouteCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        // Timing covers only the successful path; on failure the exception is rethrown before the
        // completion log is written.
        Stopwatch stopwatch = Stopwatch.createStarted();
        logger.debug("Starting transform for {} customerId {}", newObj.getVendorObject().getId(), customerId);
        List<IEntity> ret = new ArrayList<IEntity>();

        try {
            ACIRoute aciRoute = newObj.getVendorObject();
            String managerId = aciRoute.getManagerId();

            String routeGuid = generateGuid(managerId, aciRoute.getId());
            Route route = ConfigStoreUtils.getOrCreateCanonicalObject(configStore, routeGuid, customerId,
                    Route.ENTITY_TYPE, Route.class, currentTime);

            // manager relationship
            route.setManager(getManagerRef(newObj, customerId));
            route.setName(aciRoute.getName());
            route.setObjectGuid(routeGuid);
            route.setVendorId(aciRoute.getId());
            route.setInterfaceName(aciRoute.getInterfaceName());
            route.setSourceProtocol(aciRoute.getRouteType());
            route.setNetwork(aciRoute.getNetwork());
            route.setLogicalRouter(getRef(aciRoute.getContext(), customerId));

            if (null != aciRoute.getNextHop()) {
                route.setNextHop(aciRoute.getNextHop().split("/")[0]);
                if (null != route.getLogicalRouter()) {
                    // The canonical property of the logical router is read from the session, and
                    // the RouteService step runs only when that lookup yields a router.
                    LogicalRouter router = (LogicalRouter) this.session.get(route.getLogicalRouter().getModelKey(),
                            BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (null != router) {
                        RouteService routeService = new RouteService(customerId, this.session, this.executor);
                        routeService.setNextHop(router, route);
                    }
                }
            }
            ret.add(route);
        }
        catch (Exception e) {
            logger.error("Error in mapping aci route", e);
            // Throwables.propagate rethrows a RuntimeException as is and wraps checked exceptions,
            // so one bad route fails the whole call and nothing is returned.
            throw Throwables.propagate(e);
        }
        logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}",
                newObj.getVendorObject().getId(), customerId, ret.size(),
                stopwatch.elapsed(TimeUnit.MILLISECONDS));
        stopwatch.stop();
        return ret;
    }

    @Override
    protected ACIRouteCoreEntity createCoreEntityInstance() {
        return new ACIRouteCoreEntity();
    }

}
