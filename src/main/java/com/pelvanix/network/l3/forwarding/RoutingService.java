/*
 * Keeps an in-memory routing table and answers which routes carry traffic toward a destination
 * IPv4 address. addAllRoutes places each route into one of three stores: a default set, a
 * direct-route queue, or a prefix map keyed by RouteWrapper. It then fills in missing interface
 * names from the direct route whose subnet contains each next hop. getBestMatchRoutes consults
 * direct routes, then the longest prefix matches, then default routes. When the chosen route has
 * no interface, it recurses on that route's next hop and counts the depth against
 * maxRecursionCount. Routes must be loaded before lookups are made.
 */
package com.pelvanix.network.l3.forwarding;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.ByteUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.network.l3.forwarding.vpn.MPLSEVPNPathComputationHelper;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.net.util.SubnetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoutingService implements IRoutingService
{
    public static final Logger logger = LoggerFactory.getLogger(RoutingService.class);

    public static final String DEFAULT_ADDRESS = "0.0.0.0";
    /**
     * Depth limit used by the no-argument constructor for next-hop recursion.
     */
    private static final int DEFAULT_MAX_RECURSION_COUNT = 5;
    /**
     * Non-direct, non-default routes. The RouteWrapper key performs the prefix matching, and the
     * value is the route returned to callers.
     */
    private ConcurrentHashMap<RouteWrapper, Route> routes = new ConcurrentHashMap<>();
    /**
     * Connected routes, scanned in insertion order; each is guaranteed by addRoute to have an
     * interface name and a properly masked network.
     */
    private ConcurrentLinkedQueue<Route> directRoutes = new ConcurrentLinkedQueue<>();
    /**
     * Plain HashSet, so when several default routes exist, the one reached first by iteration is
     * arbitrary.
     */
    private Set<Route> defaultRoutes = new HashSet<>();
    private int maxRecursionCount = DEFAULT_MAX_RECURSION_COUNT;

    public RoutingService()
    {
    }

    public RoutingService(int maxRecursionCount)
    {
        this.maxRecursionCount = maxRecursionCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Route> getBestMatchRoutes(InetAddress destinationIp, int recursionCount) throws Exception
    {
        Preconditions.checkNotNull(destinationIp, "ip");

        logger.info("In getBestMatchRoutes for {} {}",destinationIp, recursionCount);
        if (recursionCount > this.maxRecursionCount)
        {
            logger.error("Failed to find route after recursionCount {}", recursionCount);
            return null;
        }
        List<Route> directRoutes = getDirectRoute(destinationIp);
        List<Route> longestPrefixRoutes = getLongestPrefixRoutes(destinationIp, recursionCount);
        logger.info("directRoutes {}", directRoutes);
        logger.info("longestPrefixRoutes {}", longestPrefixRoutes);
        if (NullOrEmpty.isFalse(directRoutes) && NullOrEmpty.isFalse(longestPrefixRoutes)){

            for (Route longestlongestPrefixRoute : longestPrefixRoutes) {
                // Skip host routes whose next hop is the host itself
                if (!(longestlongestPrefixRoute.getNetworkIp().getPrefixLength() == 32 &&
                        longestlongestPrefixRoute.getNetworkIp().getIpAddress().equals(longestlongestPrefixRoute.getNextHop()))){
                    boolean islongest=true;
                    for (Route directRoute : directRoutes){
                        islongest = islongest && isLongerRoute(longestlongestPrefixRoute, directRoute);
                    }
                    if (islongest)
                    {
                        logger.info("returning longestPrefixRoutes {}", longestPrefixRoutes);

                        // The whole prefix list is returned, including any self-pointing host
                        // routes that were skipped during the comparison.
                        return longestPrefixRoutes;
                    }
                }
            }
        }
        // With no longer prefix match, a direct match is preferred over any prefix match.
        if (NullOrEmpty.isFalse(directRoutes))
        {
            logger.info("returning directRoutes {}", directRoutes);
            return directRoutes;
        }

        else if (NullOrEmpty.isFalse(longestPrefixRoutes)) {
            logger.info("returning longestPrefixRoutes1 {}", longestPrefixRoutes);
            return longestPrefixRoutes;
        }

        // Last resort, reached only when neither a direct nor a prefix match exists.
        if (!this.defaultRoutes.isEmpty())
        {
            Set<Route> routesWithInterfaceName = Sets.filter(this.defaultRoutes, new Predicate<Route>()
            {
                @Override
                public boolean apply(@Nullable Route input)
                {
                    return isInterfaceNamePresent(input);
                }
            });
            // All default routes that already know their outgoing interface are returned together.
            if (!routesWithInterfaceName.isEmpty())
            {
                return Lists.newArrayList(routesWithInterfaceName);
            }
            // Otherwise a single default route is resolved through its next hop, one level deeper.
            // Default routes without a next hop are returned unresolved.
            Route selected = this.defaultRoutes.iterator().next();
            if (selected.getNextHop() != null)
            {
                return getBestMatchRoutes(InetAddress.getByName(selected.getNextHop()), ++recursionCount);
            }
            return Lists.newArrayList(this.defaultRoutes);
        }

        return null;
    }

    private boolean isInterfaceNamePresent(Route route)
    {
        if(null==route){
            return false;
        }
        return NullOrEmpty.isFalse(route.getInterfaceName());
    }

    /**
     * Strictly greater, so equal prefix lengths report false and the direct route keeps the tie.
     */
    private boolean isLongerRoute(Route r1, Route r2){
        logger.info("isLongerRoute {} > {} {}",
                r1.getNetworkIp().getPrefixLength(), r2.getNetworkIp().getPrefixLength(),
                r1.getNetworkIp().getPrefixLength() > r2.getNetworkIp().getPrefixLength());
        return r1.getNetworkIp().getPrefixLength() > r2.getNetworkIp().getPrefixLength();
    }


    private List<Route> getDirectRoute(InetAddress destinationIp)
    {
        for (Route routeConfig : this.directRoutes)
        {
            IpAddress cidr = routeConfig.getNetworkIp();
            String destNetworkAddress = IpAddress.create(destinationIp.getHostAddress(), cidr.getPrefixLength())
                    .getNetworkAddress();
            logger.debug(String.format("Direct Route : network address [%s] destination IP [%s] " +
                            "dest. IP network address [%s] outgoing interface [%s]",
                    cidr.getIpAddress(), destinationIp.getHostAddress(), destNetworkAddress,
                    routeConfig.getInterfaceName()));
            if (destNetworkAddress.equals(cidr.getIpAddress()))
            {
                return Lists.newArrayList(routeConfig);
            }
        }
        return null;
    }

    /**
     * Maps the longest-matching wrappers back to their Route values. If any of them is resolvable,
     * it returns all of them, including unresolved siblings. A route counts as resolvable if it
     * has an interface, a leaked VRF, or is an MPLS/EVPN VPN route. Otherwise only the first
     * route's next hop is followed, through a recursive best-match lookup one level deeper.
     */
    private List<Route> getLongestPrefixRoutes(InetAddress destinationIp, int recursionCount) throws Exception
    {

        List<RouteWrapper> longestPrefixRoutes = findLongestPrefixMatchRoute(destinationIp);
        logger.debug("longestPrefixRoutes {}", longestPrefixRoutes);
        if (longestPrefixRoutes != null && longestPrefixRoutes.size() > 0)
        {
            // Membership uses RouteWrapper equality against the list from
            // findLongestPrefixMatchRoute.
            List<Route> rs = routes.entrySet().stream()
                    .filter(route -> longestPrefixRoutes.contains(route.getKey()))
                    .map(Map.Entry::getValue).collect(Collectors.toList());
            logger.debug("Routes {}", rs);

            List<Route> rsWithInterfaceNameOrLeakedVRF = rs.stream().filter(r ->
                    r.isInterfaceNamePresent() || (null != r.getLeakedVRF()) || MPLSEVPNPathComputationHelper.isVPNRoute(r)).collect(Collectors.toList());
            if (rsWithInterfaceNameOrLeakedVRF.size()>0)
            {
                logger.debug("rsWithInterfaceNameOrLeakedVRF {}", rsWithInterfaceNameOrLeakedVRF);
                return rs;
            }
                // An unresolved route with no next hop cannot be forwarded any further, so the
                // lookup gives up with null.
                if(rs.size()!=0 && rs.get(0).getNextHop()==null){
                    logger.info("Failed to find the outgoing interface for selected route {}", rs);
                    return null;
                }
                else
                {
                    logger.info("Selected route {} do not have interface name set, trying to find route with destination as the nextHop {} recursionCount {}",
                    rs.get(0), rs.get(0).getNextHop(), recursionCount);
                    return getBestMatchRoutes(InetAddress.getByName(rs.get(0).getNextHop()), ++recursionCount);
                }
            }
        return null;
    }

    /**
     * Swallows failures so that one bad route does not abort loading. The route is then left
     * without an interface name.
     */
    private Route updateInterfaceNameIfPossible(Route route)
    {
        try
        {
            return updateInterfaceName(route, this.directRoutes);
        } catch (Exception e)
        {
            logger.error("Exception updating interfacename for route {}", route, e);
            return route;
        }
    }

    /**
     * Mutates the given route in place. It copies the interface name of the first direct route
     * whose subnet contains the route's next hop. If none contains it, the route is logged and
     * returned unchanged. Any exception, such as a missing next-hop IP, is rethrown as a
     * RuntimeException.
     */
    public Route updateInterfaceName(Route route, Collection<Route> directRoutes)
    {
        try
        {
            logger.debug(String.format("Determining outgoing interface of chosen route " +
                            "network [%s] next hop [%s]", route.getNetwork(),
                    route.getNextHop()));
            Route matchingDirectRoute = null;
            for (Route directRoute : directRoutes)
            {
                IpAddress cidr = directRoute.getNetworkIp();
                SubnetUtils subnetUtils = new SubnetUtils(cidr.getCidr());
                subnetUtils.setInclusiveHostCount(true);
                SubnetUtils.SubnetInfo subnetInfo = subnetUtils.getInfo();
                // Masking at /32 leaves the next hop's own address, in the form isInRange expects.
                String ip2 = IpAddress.create(route.getNextHopIp().getIpAddress(),
                        32).getNetworkAddress();
                logger.debug(String.format("Matching direct route network [%s] " +
                                "interface name [%s] with route having next hop [%s]",
                        directRoute.getNetwork(), directRoute.getInterfaceName(),
                        route.getNextHop()));
                logger.debug(String.format("Matching direct route network address [%s] " +
                        "next hop network address [%s]", cidr.getCidr(), ip2));
                if (subnetInfo.isInRange(ip2))
                {
                    logger.info("NextHop {} belongs to network for direct route {}", ip2, route);
                    matchingDirectRoute = directRoute;
                    break;
                }
            }
            if (matchingDirectRoute == null)
            {
                logger.error(String.format("No direct route found for the next hop [%s] " +
                                "network [%s]", route.getNextHop(),
                        route.getNetwork()));
            }
            if (matchingDirectRoute != null)
                route.setInterfaceName(matchingDirectRoute.getInterfaceName());
            return route;
        } catch (Exception e)
        {
            String msg = String.format("Error in Updating interface name " +
                    "[%s]", e.getMessage());
            logger.error(msg, e);
            throw new RuntimeException(msg, e);
        }
    }


    private List<RouteWrapper> findLongestPrefixMatchRoute(InetAddress destinationIp)
    {

        ByteBuffer longestPrefix;
        List<RouteWrapper> longestPrefixRoute = new ArrayList<>();

        try
        {
            longestPrefix = ByteBuffer.wrap(InetAddress.getByName(DEFAULT_ADDRESS).getAddress());
            for (RouteWrapper s : routes.keySet())
            {
                InetAddress prefix = s.longestPrefixMatch(destinationIp);
                if (prefix != null && prefix instanceof Inet4Address)
                {
                    ByteBuffer tmp = ByteBuffer.wrap(prefix.getAddress());
                    if (ByteUtils.compareByteBuffers(tmp, longestPrefix) > 0)
                    {
                        longestPrefix = tmp;
                        longestPrefixRoute = Lists.newArrayList(s);
                    } else if (ByteUtils.compareByteBuffers(tmp, longestPrefix) == 0 && longestPrefixRoute.size() > 0)
                    {
                        longestPrefixRoute.add(s);
                    }
                }
            }
            return longestPrefixRoute;
        } catch (Exception e)
        {
            logger.error(String.format("Error in getting longest prefix match for " +
                            "destination IP [%s] Error [%s]", destinationIp.getHostAddress(),
                    e.getMessage()), e);
        }
        return null;
    }

    /**
     * Interface names are filled only after every route is stored, so a direct route listed later
     * can still resolve an earlier route. Per-route failures are logged and skipped, and the
     * boolean from addRoute is ignored.
     */
    public void addAllRoutes(Iterable<Route> allRoutes)
    {
        for (Route r : allRoutes)
        {
            addRoute(r);
        }
        for (Route route : this.routes.values())
        {
            if (!isInterfaceNamePresent(route))
            {
                updateInterfaceNameIfPossible(route);
            }
        }
        for (Route r : this.defaultRoutes)
        {
            if (!isInterfaceNamePresent(r))
            {
                updateInterfaceNameIfPossible(r);
            }
        }
    }

    /**
     * Add and store routes at default, direct or other route storage based on the
     * property.
     *
     * @param routeConfig
     *         route model config to store. Should not be null
     * @return true for a successful storage, false otherwise
     */
    private boolean addRoute(Route routeConfig)
    {
        Preconditions.checkNotNull(routeConfig, "route config");
        logger.debug(String.format("Adding route nw [%s] hop [%s] direct [%s] default [%s]",
                routeConfig.getNetwork(), routeConfig.getNextHop(),
                routeConfig.isDirect(), routeConfig.isDefaultRoute()));
        // Checked before isDirect, so a route flagged as both default and direct is stored only as
        // a default route.
        if (routeConfig.isDefaultRoute())
        {
            defaultRoutes.add(routeConfig);
            return true;
        }
        if (routeConfig.isDirect())
        {
            // A direct route without an interface is dropped with false. Such a route could never
            // supply a name in updateInterfaceName.
            if (!routeConfig.isInterfaceNamePresent())
            {
                String msg = String.format("Illegal route : No interface set for direct route : " +
                                "network [%s] next hop [%s]",
                        routeConfig.getNetwork(), routeConfig.getNextHop());
                logger.error(msg);
                return false;
            }

            SubnetUtils subnetUtils = new SubnetUtils(routeConfig.getNetworkIp().getCidr());
            if (!subnetUtils.getInfo().getAddress().equals(subnetUtils.getInfo().getNetworkAddress()))
            {
                String msg = String.format("Direct Route with network address [%s] " +
                                "is not masked properly ",
                        routeConfig.getNetwork());
                logger.error(msg);
                throw new RuntimeException(msg);
            }
            directRoutes.offer(routeConfig);
            return true;
        }
        RouteWrapper route = new RouteWrapper(routeConfig);
        // A later route with an equal wrapper replaces the earlier entry.
        this.routes.put(route, routeConfig);
        return true;
    }

    /**
     * Returns the live internal set, so changes made by the caller affect later lookups.
     */
    public final Set<Route> getDefaultRoutes()
    {
        return defaultRoutes;
    }

    /**
     * Builds a new set on each call. Route equality decides which duplicates across the three
     * stores are merged.
     */
    public final Set<Route> getAllRoutes(){
        Set<Route> allRoutes = Sets.newHashSet();
        if(NullOrEmpty.isFalse(this.defaultRoutes)){
            allRoutes.addAll(this.defaultRoutes);
        }
        if(NullOrEmpty.isFalse(this.directRoutes)){
            allRoutes.addAll(this.directRoutes);
        }
        if(NullOrEmpty.isFalse(this.routes) && NullOrEmpty.isFalse(this.routes.values())){
            allRoutes.addAll(this.routes.values());
        }
        return allRoutes;
    }
}
