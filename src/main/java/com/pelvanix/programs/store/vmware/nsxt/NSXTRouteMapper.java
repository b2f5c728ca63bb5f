/*
 * Turns NSX-T routing data (forwarding tables reported per edge node, plus static routes from the
 * logical router config) into the store's Route objects for one router or for an aggregate VRF
 * view. When the fetcher version is "v1" the constructor first expands the compressed route form
 * into plain NSXTRoute records using integer-indexed dictionaries. getRoutes and getAggRoutes each
 * set the target device reference, the interface-name map, the filter predicates and the dedup key
 * function, then run _getRoutes, which maps forwarding routes before static routes. Deduplication
 * relies on processedStatus, which is shared state that getRoutes never clears, so keys recorded
 * by one call also suppress matching routes in later calls.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.nsxt.LrCompIdDict;
import com.pelvanix.dp.nsxt.LrPortIdDict;
import com.pelvanix.dp.nsxt.NSXTLogicalRouterConfig;
import com.pelvanix.dp.nsxt.NSXTRoute;
import com.pelvanix.dp.nsxt.NSXTRoutes;
import com.pelvanix.dp.nsxt.NSXTRoutesFromEdgeNodes;
import com.pelvanix.dp.nsxt.OptimizedNSXTRoute;
import com.pelvanix.dp.nsxt.RouteTypeDict;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NSXTRouteMapper {
    /**
     * These route-type names are matched case-insensitively against NSXTRoute.getRouteType() in
     * the filter predicates below.
     */
    public static final String NSX_STATIC = "NSX_STATIC";
    public static final String STATIC_ROUTES = "STATIC";
    public static final String ROUTER_LINK = "ROUTER_LINK";
    public static final String NSX_CONNECTED = "NSX_CONNECTED";
    public static final String T1_LB_VIP = "T1_LB_VIP";
    public static final String T1_NAT = "T1_NAT";
    /**
     * Per-edge-node forwarding data; in non-v1 mode each element's plain route list is read
     * directly, in v1 mode it is expanded once into fibRoutes.
     */
    private final List<NSXTRoutes> fibRoutesList;
    private final List<NSXTRoute> staticRoutes;
    private final int customerId;
    private final String managerId;
    private final SessionUtils sessionUtils;
    private final Map<String, String> linkedRouterToRiMap;
    private final Logger logger = LoggerFactory.getLogger(getClass().getName());
    /**
     * Keys produced by computeKey for vendor routes already mapped; a route whose key is present
     * is skipped, which both removes duplicates and lets earlier lists take precedence over later
     * ones.
     */
    private Map<String, Boolean> processedStatus;
    private Reference routerDeviceRef;
    private final Map<String, String> riIdToName;
    /**
     * Assigned only by getRoutes and getAggRoutes, so _getRoutes and notProcessed depend on one of
     * those having run first.
     */
    private Function<NSXTRoute, String> computeKey;
    /**
     * Set only in v1 mode and read only when sdmVersionCheck holds; otherwise it stays null.
     */
    private List<NSXTRoute> fibRoutes;
    private final String fetcherVersion;
    /**
     * Routes whose network string equals one of these entries are dropped before mapping.
     */
    private Set<String> ignoreNetworks = Sets.newHashSet("127.0.0.1/32");

    public NSXTRouteMapper(NSXTRoutesFromEdgeNodes routesFromEdgeNodes, NSXTLogicalRouterConfig lrConfig, int customerId, String managerId,
                           SessionUtils sessionUtils, String fetcherVersion, Map<String, String> linkedRouterToRiMap) {

        // A null edge-node payload becomes an empty list, so both modes simply yield no forwarding
        // routes.
        this.fibRoutesList = routesFromEdgeNodes == null ? Collections.emptyList() : routesFromEdgeNodes.getRoutesList();
        this.customerId = customerId;
        this.managerId = managerId;
        this.sessionUtils = sessionUtils;
        this.linkedRouterToRiMap = linkedRouterToRiMap;
        this.processedStatus = new HashMap<>();
        this.riIdToName = new HashMap<>();
        this.fetcherVersion = fetcherVersion;
        // In v1 mode static routes arrive compressed and are decoded with the config's own
        // dictionaries, separately from each edge node's dictionaries.
        if (sdmVersionCheck()) {
            this.fibRoutes = flattenOptimizedNSXTRoute(fibRoutesList);
            this.staticRoutes = (List<NSXTRoute>)
                convertOptimizedNSXTRouteToNSXTRoute(lrConfig.getOptimizedStaticRouteList(),
                    retrieveIntToLrCompId(lrConfig.getLrCompIdsList()),
                    retrieveIntToLrPortId(lrConfig.getLrPortIdsList()),
                    retrieveIntToRouteType(lrConfig.getRouteTypesList()));
            logger.info("For managerId {}, uncompressed static routes count: {}, compressed static routes count; {}, count of lrCompId: {}, count of lrPortId: {},"
                    + " count of routeTypes: {}",managerId, this.staticRoutes.size(), lrConfig.getOptimizedStaticRouteCount(), lrConfig.getLrCompIdsCount(), lrConfig
                .getLrPortIdsCount(), lrConfig.getRouteTypesCount());
        } else {
            // Non-v1 static routes are used exactly as stored in the config.
            this.staticRoutes = lrConfig.getStaticRouteList();
        }
    }

    /**
     * True only for the exact string "v1"; any other value, or an empty or null version, selects
     * the uncompressed path.
     */
    private boolean sdmVersionCheck() {
        return NullOrEmpty.isFalse(fetcherVersion) && fetcherVersion.equals("v1");
    }

    /**
     * Each edge node carries its own index dictionaries, so indexes are decoded per node before
     * that node's routes are appended to one combined list.
     */
    private List<NSXTRoute> flattenOptimizedNSXTRoute(List<NSXTRoutes> fibRoutesList) {

        List<NSXTRoute> allFibRoutes = new ArrayList<>();
        AtomicInteger compressedFibRoutes = new AtomicInteger();
        fibRoutesList.forEach(nsxtRoutes -> {
            Map<Integer, String> intToLrCompId = retrieveIntToLrCompId(nsxtRoutes.getLrCompIdsList());
            Map<Integer, String> intToLrPortId = retrieveIntToLrPortId(nsxtRoutes.getLrPortIdsList());
            Map<Integer, String> intToRouteType = retrieveIntToRouteType(nsxtRoutes.getRouteTypesList());
            List<NSXTRoute> fibRoutes = (List<NSXTRoute>)
                convertOptimizedNSXTRouteToNSXTRoute(nsxtRoutes.getOptimizedRouteList(), intToLrCompId, intToLrPortId,
                    intToRouteType);
            allFibRoutes.addAll(fibRoutes);
            logger.info("For Edge node: {}, compressed fib routes count: {}, uncompressed fib routes count: {}, count of lrCompIds: {}, count of lrPortIds: {},"
                            + " count of routeTypes: {}", nsxtRoutes.getEdgeId(), nsxtRoutes.getOptimizedRouteCount(), fibRoutes.size(),
                    nsxtRoutes.getLrCompIdsCount(), nsxtRoutes.getLrPortIdsCount(), nsxtRoutes.getRouteTypesCount());
            // Accumulates compressed entry counts across nodes, so the final log line compares the
            // expanded total against the compressed total.
            compressedFibRoutes.addAndGet(nsxtRoutes.getOptimizedRouteCount());
        });
        logger.info("Total Fib routes: {}, before compression: {}", allFibRoutes.size(), compressedFibRoutes.get());
        return allFibRoutes;
    }

    /**
     * Expands every compressed route into one NSXTRoute per IP integer in each of its route
     * values, copying the shared key fields onto each. For example, one compressed route with two
     * values of three IPs each yields six routes. Any index missing from a dictionary leaves that
     * field unset instead of failing.
     */
    public static Collection<? extends NSXTRoute> convertOptimizedNSXTRouteToNSXTRoute(List<OptimizedNSXTRoute> routeList, Map<Integer, String> intToLrCompId,
                                                                                       Map<Integer, String> intToLrPortId, Map<Integer, String> intToRouteType) {

        List<NSXTRoute> nsxtRoutes = new ArrayList<>();
        routeList.forEach(optimizedNSXTRoute -> optimizedNSXTRoute.getRouteValuesList().
            forEach(routeValue -> routeValue.getNetwork().getIpList().forEach(ip -> {
                NSXTRoute.Builder nsxtRoute = NSXTRoute.newBuilder();
                Optional.ofNullable(intToLrCompId.get(optimizedNSXTRoute.getRouteKey().getLrCompId()))
                    .ifPresent(nsxtRoute::setLrComponentId);
                Optional.ofNullable(intToLrPortId.get(optimizedNSXTRoute.getRouteKey().getLPortId()))
                    .ifPresent(nsxtRoute::setLogicalRouterPortId);
                // The component type is resolved through the enum's valueOf and written as its
                // name only when the key carries one.
                if (optimizedNSXTRoute.getRouteKey().hasLrComponentType()) {
                    OptimizedNSXTRoute.LrComponentType lrComponentType =
                        OptimizedNSXTRoute.LrComponentType.valueOf(optimizedNSXTRoute.getRouteKey().getLrComponentType());
                    if (lrComponentType != null) {
                        nsxtRoute.setLrComponentType(lrComponentType.name());
                    }
                }
                if (NullOrEmpty.isFalse(optimizedNSXTRoute.getBgpNeighborGuidsList())) {
                    nsxtRoute.addAllBgpNeighborGuids(optimizedNSXTRoute.getBgpNeighborGuidsList());
                }
                // The next hop is kept as an integer in the key and turned into an address string
                // here; when absent the field stays at the builder default.
                if (optimizedNSXTRoute.getRouteKey().hasNextHopIp()) {
                    nsxtRoute.setNextHop(IpAddressUtils.intToIp(optimizedNSXTRoute.getRouteKey().getNextHopIp()));
                }
                Optional.ofNullable(intToRouteType.get(optimizedNSXTRoute.getRouteKey().getRouteType()))
                    .ifPresent(nsxtRoute::setRouteType);
                // Each IP is combined with the value's prefix length and passed through
                // getNetworkAddressCidr, so the stored network is whatever CIDR string that helper
                // returns.
                nsxtRoute.setNetwork(
                    IpAddress.getNetworkAddressCidr(
                        IpAddress.create(
                            IpAddressUtils.intToIp(ip.intValue()),
                            routeValue.getNetwork().getPrefixLength()
                        )
                    )
                );
                nsxtRoutes.add(nsxtRoute.build());
            })));
        return nsxtRoutes;
    }

    /**
     * Collectors.toMap throws IllegalStateException if two entries share an idx, which aborts the
     * whole conversion; the same holds for the two dictionary builders below.
     */
    public static Map<Integer, String> retrieveIntToRouteType(List<RouteTypeDict> routeTypesList) {
        return routeTypesList.stream().collect(Collectors.toMap(RouteTypeDict::getIdx, RouteTypeDict::getRouteType));
    }

    public static Map<Integer, String> retrieveIntToLrPortId(List<LrPortIdDict> lrPortIdsList) {
        return lrPortIdsList.stream().collect(Collectors.toMap(LrPortIdDict::getIdx, LrPortIdDict::getLPortId));
    }

    public static Map<Integer, String> retrieveIntToLrCompId(List<LrCompIdDict> lrCompIdsList) {
        return lrCompIdsList.stream().collect(Collectors.toMap(LrCompIdDict::getIdx, LrCompIdDict::getLrCompId));
    }

    /**
     * Maps the routes of a single logical router; the dedup key includes the component id, so the
     * same network and next hop on different components are kept apart.
     */
    public Set<Route> getRoutes(Reference routerDeviceRef, String lrId, Map<String, String> interfaceIdToName, String t1DrId, boolean skipFibRoutes) {
        logger.debug("Getting routes for logical router id {}, customer id {}", lrId, customerId);
        this.routerDeviceRef = routerDeviceRef;
        populateRIMap(interfaceIdToName);
        // Keeps routes whose component is lrId, with NSX_STATIC allowed only when that component
        // is also t1DrId, and T1_NAT allowed only when skipFibRoutes is set. For example, a T1_NAT
        // route on lrId is dropped when skipFibRoutes is false.
        Predicate<? super NSXTRoute> criteriaBasedOnLRId = route -> lrId.equals(route.getLrComponentId())
                && (!NSX_STATIC.equalsIgnoreCase(route.getRouteType())
                || t1DrId.equals(route.getLrComponentId())) && (
                !T1_NAT.equalsIgnoreCase(route.getRouteType())
                    || skipFibRoutes && T1_NAT.equalsIgnoreCase(route.getRouteType()));
        // Applied only to forwarding routes; with skipFibRoutes set it removes lrId's own
        // forwarding entries, leaving its static routes to come from the config.
        Predicate<? super NSXTRoute> criteriaForFib = route -> !skipFibRoutes || !lrId.equals(route.getLrComponentId());
        computeKey = route -> route.getLrComponentId() + ":" + route.getNetwork() + ":" + route.getNextHop();
        return _getRoutes(criteriaBasedOnLRId, criteriaForFib);
    }

    /**
     * Builds the aggregate route set for a parent VRF, clearing processedStatus first so that keys
     * from earlier calls do not hide routes here.
     */
    public Set<Route> getAggRoutes(Reference parentVrfRef, Map<String, String> allRIIdToName, Set<String> internalRIIds, Set<String> SRDRIps, String t1DrId,
                                   boolean skipFibRoutes, String lrId) {
        logger.info("Aggregating routes for logical router {} customer id {}", parentVrfRef.getObjectGuid(), customerId);
        routerDeviceRef = parentVrfRef;
        populateRIMap(allRIIdToName);
        processedStatus.clear();
        // Drops routes learned on internal interfaces, STATIC routes pointing at an SR/DR address,
        // router links, connected and LB VIP routes, NSX_STATIC unless on t1DrId, and T1_NAT
        // unless skipFibRoutes is set.
        Predicate<? super NSXTRoute> criteriaForOuterRouter = route -> !internalRIIds
            .contains(route.getLogicalRouterPortId())
            && !(SRDRIps.contains(route.getNextHop()) && STATIC_ROUTES.equalsIgnoreCase(route.getRouteType()))
            && !ROUTER_LINK.equalsIgnoreCase(route.getRouteType())
            && (!NSX_STATIC.equalsIgnoreCase(route.getRouteType()) || t1DrId.equals(route.getLrComponentId()))
            && !NSX_CONNECTED.equalsIgnoreCase(route.getRouteType()) && !T1_LB_VIP
            .equalsIgnoreCase(route.getRouteType())
            && (!T1_NAT.equalsIgnoreCase(route.getRouteType())
            || skipFibRoutes && T1_NAT.equalsIgnoreCase(route.getRouteType()));
        Predicate<? super NSXTRoute> criteriaForFib = route -> !skipFibRoutes || !lrId.equals(route.getLrComponentId());
        computeKey = route -> route.getNetwork() + ":" + route.getNextHop();
        return _getRoutes(criteriaForOuterRouter, criteriaForFib);
    }

    public Set<Route> _getRoutes(Predicate<? super NSXTRoute> criteria, Predicate<? super NSXTRoute> criteriaForFib) {
        Set<Route> fibRoutes;
        // v1 reads the pre-expanded list; otherwise each edge node's routes are filtered and
        // mapped in turn, so a key already taken by an earlier node is skipped for later nodes.
        if (sdmVersionCheck()) {
            fibRoutes = mapRoutes(
                this.fibRoutes.stream().filter(criteriaForFib).collect(Collectors.toList()), criteria)
                .stream().collect(Collectors.toSet());
        } else {
            fibRoutes = fibRoutesList.stream()
                .flatMap(r -> mapRoutes(r.getRouteList().stream().filter(criteriaForFib)
                    .collect(Collectors.toList()), criteria).stream())
                .collect(Collectors.toSet());
        }
        // Static routes are mapped after forwarding routes, so a static route whose key matches an
        // already mapped forwarding route is left out.
        Set<Route> sRoutes = mapRoutes(staticRoutes, criteria);
        Set<Route> allRoutes = new HashSet<>(fibRoutes);
        allRoutes.addAll(sRoutes);
        return allRoutes;
    }

    private Set<Route> mapRoutes(List<NSXTRoute> vendorRoutes, Predicate<? super NSXTRoute> criteria) {
        // notProcessed runs lazily per element and the key is recorded inside the map step, so
        // duplicates within the same list are also filtered.
        return CollectionUtils.emptyIfNull(vendorRoutes).stream()
            .filter(criteria)
            .filter(vendorRoute -> !ignoreNetworks.contains(vendorRoute.getNetwork()))
            .filter(this::notProcessed)
            .map(vendorRoute -> {
                // mapping vendor data to present model class
                try {
                    Route route = new Route();
                    route.setNetwork(vendorRoute.getNetwork());
                    route.setNextHop(Strings.emptyToNull(vendorRoute.getNextHop()));
                    route.setSourceProtocol(vendorRoute.getRouteType());
                    route.setDevice(routerDeviceRef);

                    String interfaceName = null;
                    String interfaceGuid = null;
                    String vendorRiId = vendorRoute.getLogicalRouterPortId();
                    // A port known directly in riIdToName wins; otherwise the linked-router map
                    // redirects the port to another interface id, whose name may still be absent.
                    if (riIdToName.containsKey(vendorRiId)) {
                        interfaceName = riIdToName.get(vendorRiId);
                        interfaceGuid = NSXTGuidCreator.createGuid(ObjectType.ROUTER_INTERFACE, vendorRiId,
                            managerId);
                    } else if (linkedRouterToRiMap.containsKey(vendorRiId)) {
                        String ri = linkedRouterToRiMap.get(vendorRiId);
                        interfaceName = riIdToName.get(ri);
                        interfaceGuid = NSXTGuidCreator.createGuid(ObjectType.ROUTER_INTERFACE, ri,
                            managerId);
                    }
                    route.setInterfaceName(interfaceName);
                    // A router interface reference is created only when a name was found; without
                    // one the route carries no interface reference.
                    if (NullOrEmpty.isFalse(interfaceName)) {
                        route.setRouterInterface(sessionUtils.createRef(customerId, interfaceGuid,
                            ObjectType.ROUTER_INTERFACE));
                    } else {
                        route.setRouterInterface(null);
                    }
                    // Each neighbor reference is named with the IP that NSXTGuidCreator derives
                    // from its GUID.
                    if (NullOrEmpty.isFalse(vendorRoute.getBgpNeighborGuidsList())) {
                        Set<Reference> bgpNeighborRefs = vendorRoute.getBgpNeighborGuidsList().stream()
                            .map(bgpGuid ->
                                sessionUtils.createRefWithName(customerId, bgpGuid, ObjectType.BGP_NEIGHBOR,
                                    NSXTGuidCreator.getBGPNeighborIpFromGuid(bgpGuid))).collect(Collectors.toSet());
                        route.setBgpNeighbors(bgpNeighborRefs);
                    }
                    // The key is recorded before the direct-route check, so a dropped direct route
                    // still suppresses later routes with the same key, while a route that threw
                    // before this line does not.
                    processedStatus.put(this.computeKey.apply(vendorRoute), true);
                    // Routes reporting isDirect are discarded when no interface name could be
                    // resolved.
                    if (route.isDirect() && Strings.isNullOrEmpty(route.getInterfaceName())) {
                        logger.info("Direct route {} doesnt have interface name attached to it.will be" +
                            " skipped. " +
                            "customerId {}.", route, customerId);
                        return null;
                    }
                    return route;
                } catch (Exception e) {
                    logger.warn("Error while mapping vendor data {} to route for customer id {}, error " +
                            "message {}",
                        vendorRoute, customerId, e.getMessage());
                }
                // Failed conversions return null and are removed by the nonNull filter instead of
                // stopping the stream.
                return null;
            })
            .filter(Objects::nonNull).collect(Collectors.toSet());

    }

    private boolean notProcessed(NSXTRoute vendorRoute) {
        String key = this.computeKey.apply(vendorRoute);
        return !processedStatus.containsKey(key);
    }

    /**
     * Replaces the whole map on each call, so interface names from a previous router never leak
     * into the next mapping.
     */
    private void populateRIMap(Map<String, String> interfaceIdToName) {
        riIdToName.clear();
        riIdToName.putAll(interfaceIdToName);
    }
}
