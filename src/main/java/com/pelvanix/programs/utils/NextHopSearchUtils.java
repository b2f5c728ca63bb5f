/*
 * Maps next-hop IP addresses to the router interfaces that own them, paired with the routes
 * pointing there. A search query selects routes whose next hop is in the list, and each route is
 * then resolved to an interface in one of two ways. Routes with a device get a GUID built from the
 * device's vendor id and the route's interface name, and the interface is looked up by that GUID.
 * Routes with only a logical router match the interface name against the names of that router's
 * interfaces. When a route lacks an interface name, one is inferred from the logical router's
 * direct routes, which changes the loaded route object.
 */
package com.pelvanix.programs.utils;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.mapper.converter.LogicalRouterRuntimeUtil;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.network.l3.forwarding.RoutingService;
import com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util methods to get peer RI, route for next hop ips
 */
public class NextHopSearchUtils {
    public static final Logger logger = LoggerFactory.getLogger(NextHopSearchUtils.class);
    /**
     * Used for single-key reads of devices, logical routers and interfaces; sessionUtils wraps the
     * same session for bulk and GUID-based reads.
     */
    private final ISession session;
    private final SearchUtils searchUtils;
    private final SessionUtils sessionUtils;

    public NextHopSearchUtils(@Nonnull ISession session, @Nonnull SearchUtils searchUtils) {
        Preconditions.checkNotNull(session, "ISession");
        Preconditions.checkNotNull(searchUtils, "SearchUtils");
        this.session = session;
        this.searchUtils = searchUtils;
        sessionUtils = new SessionUtils(session);
    }
    
    /**
     * Returns a map of peer RI and the route pointing to it for a list of next hop ips
     * for a customer
     * @return  returns empty map if no route exists
     */
    public Map<RouterInterface, Route> getPeerRIsForNextHop(int customerId, List<String> nextHopIPs)  {
        StringBuilder qsb = new StringBuilder();
        qsb.append("route where next hop in (");
        qsb.append(Joiner.on(",").join(nextHopIPs));
        qsb.append(")");
        logger.info("Search query {} ", qsb.toString());
        
        Map<RouterInterface, Route> result = new HashMap<>();
        
        // create query context for program
        QueryContext context = QueryContext.createFilterOnlyContext(DateTimeZone.UTC);
        context.setQuerySource(QueryContext.QuerySource.PROGRAM);
        context.setMaxDocIdCountForProj(0);
        // Caches switch devices per model key so that routes sharing a device fetch it once; a
        // missing device is not cached, so each of its routes repeats the read and is skipped.
        Map<ModelKey,CiscoL3SwitchDevice> mkToL3SwitchDeviceMap = new HashMap<>();
        try {
            SearchUtils.QueryResult queryResult = searchUtils.runSearch(customerId,
                qsb.toString(), null, context, 0, -1).get();
            Set<ModelKey> routesSet = DocIds.toMksSet((queryResult.getDocIds()));
                        
            Iterable<Route> allRoutes= sessionUtils
                .<Route>getEntities(routesSet, BaseCoreEntity.PropertyName._canonical.name())
                .get();
            // Each route adds at most one entry, and a later route that resolves to an equal
            // interface overwrites the earlier one in the HashMap.
            for (Route peerRoute : allRoutes) {
                if(null != peerRoute.getDevice()) {
                    ModelKey l3SwitchDeviceMK = peerRoute.getDevice().getModelKey();
                    CiscoL3SwitchDevice l3SwitchDevice;
                    if(mkToL3SwitchDeviceMap.containsKey(l3SwitchDeviceMK)) {
                        l3SwitchDevice = mkToL3SwitchDeviceMap.get(l3SwitchDeviceMK);
                    }
                    else {
                        l3SwitchDevice = session.<CiscoL3SwitchDevice>get(l3SwitchDeviceMK,
                            BaseCoreEntity.PropertyName._canonical.name()).get();
                        if(l3SwitchDevice == null) {
                            logger.info("no switch found for mk {}", l3SwitchDeviceMK);
                            continue;
                        }
                        mkToL3SwitchDeviceMap.put(l3SwitchDeviceMK, l3SwitchDevice);
                    }
                    
                    //The route may lack the interface name, so try to figure it out
                    //from the routes of its logical router
                    if (NullOrEmpty.isTrue(peerRoute.getInterfaceName()) && 
                        null != peerRoute.getLogicalRouter()) {
                        // Reached only when the name is empty and a logical router is referenced;
                        // if the router cannot be read or inference fails, the route keeps no
                        // name, and the following check logs it and adds nothing.
                        LogicalRouter router = session.<LogicalRouter>get(peerRoute.getLogicalRouter().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                        if(null != router) {
                            logger.info("Trying to find interface name for peer route {}, logical router {}", peerRoute.getModelKey(), peerRoute.getLogicalRouter().getModelKey());
                            findInterFaceNameForRoute(peerRoute, router);
                        }
                    }
                    
                    if (NullOrEmpty.isFalse(peerRoute.getInterfaceName())){
                        //generate a guid using vendor id & interface name of route
                        String peerInterfaceName = peerRoute.getInterfaceName();
                        String peerRIGUID=null;
                        logger.info("Generating peer RI guid using {} & {}", l3SwitchDevice.getVendorId(), peerInterfaceName);
                        // The test ignores case: a name containing "vlan" in any case, such as
                        // Vlan100, uses the generic object GUID, and any other name, such as
                        // Ethernet1/1, uses the routed-port GUID.
                        if(peerInterfaceName.toLowerCase().contains("Vlan".toLowerCase())){
                            peerRIGUID = CiscoUtils.getObjectGuid(l3SwitchDevice.getVendorId(), peerInterfaceName);
                        }
                        else{
                            peerRIGUID = CiscoUtils.getRoutedPortGuid(l3SwitchDevice.getVendorId(), peerInterfaceName);
                        }
                        logger.info("Peer interface name and guid: {}, {}", peerInterfaceName, peerRIGUID);
                        // Looks the interface up by customer, GUID and ROUTER_INTERFACE type; a
                        // miss is only logged.
                        RouterInterface peerRI = sessionUtils.<RouterInterface>get(customerId, peerRIGUID, ObjectType.ROUTER_INTERFACE, BaseCoreEntity.PropertyName._canonical.name()).get();
                        if(null != peerRI) {
                            result.put(peerRI, peerRoute);
                        }
                        else {
                            logger.info("Unable to find RI for peer using guid {}", peerRIGUID);
                        }
                    }
                    else {
                        logger.info("Could not find interface name for route {}", peerRoute);
                    }
                }
                else if(null != peerRoute.getLogicalRouter()) {
                    String peerInterfaceName = peerRoute.getInterfaceName();
                    LogicalRouter router = session.<LogicalRouter>get(peerRoute.getLogicalRouter().getModelKey(),
                        BaseCoreEntity.PropertyName._canonical.name()).get();
                    if(null == router) {
                        logger.info("no logical router found for route {}", peerRoute.getModelKey());
                        continue;
                    }
                    // An inferred name is compared as it is, while a name already present on the
                    // route is first converted through getServerNetworkInterfaceName with the
                    // router's name before comparing.
                    if(NullOrEmpty.isTrue(peerInterfaceName)) {
                        logger.info("Trying to find interface name for peer route {}", peerRoute.getModelKey());
                        findInterFaceNameForRoute(peerRoute, router);
                        peerInterfaceName = peerRoute.getInterfaceName();
                        if(NullOrEmpty.isTrue(peerInterfaceName)) {
                            logger.info("Could not find interface name for route {}", peerRoute);
                            continue;
                        }
                    }
                    else {
                        peerInterfaceName = ProgramFunctions.getServerNetworkInterfaceName
                            (router.getName(), peerRoute.getInterfaceName());
                    }
                    logger.info("Found peer interface name {}",
                        peerRoute.getInterfaceName());
                    // Reads only each interface's _name property, loads the full canonical
                    // interface for the first exact, case-sensitive match and stops there; if
                    // nothing matches, nothing is added.
                    for(Reference ri:router.getRouterInterfaces()) {
                        String riName = session.retrieve(ri.getModelKey(), 
                                    BaseCoreEntity.PropertyName._name.name()).get();
                         if(riName.equals(peerInterfaceName)) {
                            RouterInterface peerRI = session.<RouterInterface>get(ri.getModelKey(),
                                BaseCoreEntity.PropertyName._canonical.name()).get();
                            logger.info("Adding peer interface name and peerRI {}, {}",
                                peerInterfaceName, peerRI.getModelKey());
                            result.put(peerRI,peerRoute);
                            break;
                         }
                     }
                }
                else {
                    logger.info("Unable to find physical or logical router for route {}", peerRoute.getModelKey());
                }
            }
        }
        catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            logger.error("got exception", e);
        }
        return result;
    }
    
    /**
     * Loads the router's routes, drops references that resolve to nothing, keeps only direct
     * routes and lets RoutingService set the interface name on the given route. Exceptions are
     * logged and swallowed, so callers re-check the name afterwards.
     */
    private void findInterFaceNameForRoute(Route route, LogicalRouter router) {
        EntityUtils entityUtils = new EntityUtils();
        try {
            List<Route> routes = entityUtils.resolveReferencesRemoveNull
                (LogicalRouterRuntimeUtil.getRoutes(session, router),session);
            // only directly connected routes are used to resolve the interface name
            List<Route> directRoutes = routes.stream().filter(p->p.isDirect()).collect(Collectors.toList());
            RoutingService routingService= new RoutingService();
            routingService.updateInterfaceName(route,directRoutes);
        }
        catch(Exception e ) {
            logger.info("Got exception",e);
        }
    }
}
