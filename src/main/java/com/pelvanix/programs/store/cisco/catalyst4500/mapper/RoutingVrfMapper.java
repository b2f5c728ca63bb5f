/*
 * Decodes a Base64-encoded LogicalRouter protobuf and appends one Route to the caller's list for
 * each of its routes whose network is an IPv4 CIDR. Interface name, leaked VRF, transport label
 * and VPN label are copied only when present. A next hop of DIRECT turns the route into a direct
 * route with no next hop. Input that fails to parse is logged and adds no routes.
 */
package com.pelvanix.programs.store.cisco.catalyst4500.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.routing.RouteLabel;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.genericdevice.LogicalRouter;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.common.switchentity.mapper.AbstractRoutingVrfMapper;
import com.pelvanix.storage.session.ISession;

import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class RoutingVrfMapper extends AbstractRoutingVrfMapper
{
    public RoutingVrfMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId, ListeningExecutorService executor,
            List<SelfDescribingMessageDO> sdms)
    {
        super(coreObj, session, customerId, executor, sdms);
    }

    @Override
    protected void processContent(String content, List<Route> routes)
    {
        // Content that NullOrEmpty reports as empty adds nothing to the list.
        if (NullOrEmpty.isTrue(content))
            return;
        LogicalRouter gdlogicalRouter = null;

        try {
            byte[] bytes = Base64.decodeBase64(content);
            gdlogicalRouter = LogicalRouter.parseFrom(bytes);
        } catch (InvalidProtocolBufferException e) {
            logger.warn("Unexpected input");
            return;
        }
        if (null == gdlogicalRouter) {
            logger.warn("Null logicalrouter. Unexpected input");
            return;
        }

        // A null route list is treated as empty, so a router with no routes adds nothing.
        for (com.pelvanix.model.genericdevice.Route gdRoute : CollectionUtils.emptyIfNull(gdlogicalRouter.getRoutesList())) {
            // Networks that fail the IPv4 CIDR check are logged and skipped, so fewer routes can
            // be added than the router holds.
            if (!IpAddressUtils.isIPv4CIDR(gdRoute.getNetwork())) {
                logger.error("Field {} is not an IP Address", gdRoute.getNetwork());
                continue;
            }

            Route route = new Route();
            route.setNetwork(gdRoute.getNetwork());

            if (gdRoute.hasInterfaceName())
                route.setInterfaceName(gdRoute.getInterfaceName());

            if (gdRoute.hasLeakedVRF()) {
                route.setLeakedVRF(gdRoute.getLeakedVRF());
            }

            if (gdRoute.hasTransportLabel()) {
                // Each label is copied into a new core RouteLabel, so the core route keeps no
                // generic-device objects.
                RouteLabel transportLabel = new RouteLabel();
                com.pelvanix.model.genericdevice.RouteLabel gdTransportLabel = gdRoute.getTransportLabel();
                transportLabel.setInLabel(gdTransportLabel.getInLabel());
                transportLabel.setOutLabel(gdTransportLabel.getOutLabel());
                route.setTransportLabel(transportLabel);
            }
            if (gdRoute.hasVpnLabel()) {
                RouteLabel vpnLabel = new RouteLabel();
                com.pelvanix.model.genericdevice.RouteLabel gdVpnLabel = gdRoute.getVpnLabel();
                vpnLabel.setInLabel(gdVpnLabel.getInLabel());
                vpnLabel.setOutLabel(gdVpnLabel.getOutLabel());
                route.setVpnLabel(vpnLabel);
            }

            // isDirect stays false when no next hop is present, so such routes never get the
            // "direct" protocol.
            boolean isDirect = false;
            if (gdRoute.hasNextHop()) {
                // A next hop of 'DIRECT' is cleared and the route is treated as a direct route
                if (gdRoute.getNextHop().equalsIgnoreCase("DIRECT")) {
                    route.setNextHop(null);
                    isDirect = true;
                } else
                    route.setNextHop(gdRoute.getNextHop());
            }

            // A direct route gets "direct" whatever route type it carries: next hop "direct" with
            // type "ospf" ends as next hop null and protocol "direct". A non-direct route copies
            // its route type, and one without a type leaves the protocol unset.
            if (gdRoute.hasRouteType()) {
                if (isDirect) {
                    route.setSourceProtocol("direct");
                } else {
                    route.setSourceProtocol(gdRoute.getRouteType());
                }
            } else {
                // No route type present: mark direct routes as such
                if (isDirect) {
                    route.setSourceProtocol("direct");
                }
            }
            // Routes are appended in the router's order, and the list passed in is not cleared, so
            // earlier entries stay.
            routes.add(route);
        }
    }
}
