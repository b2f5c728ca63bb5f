/*
 * Route selection for VMC cloud routers: for each router vertex it asks the VMC cloud routing
 * service for the next hops toward a destination and turns the answer into path segments in the
 * traversal context. An empty next-hop set means the destination is reached directly, and no
 * segment is added. Otherwise the next hops are sorted into a VPN service, a DX connection or
 * neither. A VPN next hop is handed to the L3 VPN predicate first, and a DX next hop is tried
 * after that with the DX predicate. With neither kind present, the inherited addNodesToPath links
 * the router to one next-hop node.
 */
package com.pelvanix.network.l3;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.TraversalContext;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IRoutingFunction;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.hybridconnect.aws.VmcAWSDxConnection;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.network.l3.forwarding.ICloudRoutingService;
import com.pelvanix.network.l3.forwarding.VMCCloudRoutingService;
import com.pelvanix.network.l3.forwarding.hybridconnect.VmcDxRouteSelectionPredicate;
import com.pelvanix.network.l3.forwarding.vpn.L3VPNRouteSelectionPredicate;
import com.pelvanix.storage.session.IReadSession;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Addresses are stored in network-address form and shared by every apply call.
 */
public class VMCRouteSelectionPredicate extends CloudRouteSelectionPredicate {

    private static final Logger logger = LoggerFactory.getLogger(VMCRouteSelectionPredicate.class.getName());

    private final IReadSession session;
    private final VMCCloudRoutingService routingService;
    private final L3VPNRouteSelectionPredicate l3vpnPredicate;
    private final VmcDxRouteSelectionPredicate dxPredicate;
    private final String srcIp;
    private final String destinationIp;
    private final ModelKey destEP;

    public VMCRouteSelectionPredicate(IReadSession session,
                                      VMCCloudRoutingService routingService,
                                      L3VPNRouteSelectionPredicate l3vpnPredicate,
                                      VmcDxRouteSelectionPredicate dxPredicate,
                                      String srcIp,
                                      String destinationIp,
                                      ModelKey destEP) {
        Preconditions.checkNotNull(srcIp, "srcIp cannot be null");
        Preconditions.checkNotNull(destinationIp, "destinationIp cannot be null");

        this.session = session;
        this.routingService = routingService;
        this.l3vpnPredicate = l3vpnPredicate;
        this.dxPredicate = dxPredicate;
        // Both addresses are reduced to the network address of the given CIDR before any routing
        // query, so the constructor fails for a null address and the routing service always
        // receives normalized values.
        this.srcIp = IpAddress.createFromCidr(srcIp).getNetworkAddress();
        this.destinationIp = IpAddress.createFromCidr(destinationIp).getNetworkAddress();
        this.destEP = destEP;
    }

    @Override
    public <K extends TraversalContext> boolean apply(@Nullable Vertex input, K context) {
        try {
            if (input == null) {
                logger.error("Input vertex is null. Cannot determine path for destination IP {}", destinationIp);
                return false;
            }

            ModelKey sourceMk = ModelKey.create(input.getId());
            // The input vertex id is read as the model key of a routing function; a missing entity
            // ends the search with false instead of an exception.
            IRoutingFunction vrf = (IRoutingFunction) session.get(sourceMk, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (vrf == null) {
                logger.error("No VRF found for model key {}", sourceMk);
                return false;
            }

            ICloudRoutingService.NextHopInfo nextHopInfo = routingService.getNextHop(srcIp, vrf, destinationIp, destEP);
            Set<Reference> nextHopRefs = nextHopInfo.getNextHops();
            // If the next hop is null, we can route directly to the server over spine/leaf fabric
            if (NullOrEmpty.isTrue(nextHopRefs)) {
                logger.info("Destination IP {} is directly routable from vrf {}", destinationIp, sourceMk);
                return true;
            } else {
                return selectAndApplyNextHop(input, context, nextHopRefs);
            }
        } catch (Exception e) {
            // Any failure, including one from the VPN or DX predicate, is logged and rethrown
            // through Throwables.propagate, so checked exceptions reach the caller wrapped in an
            // unchecked one.
            logger.error("Unable to apply route selection for input {}", input.getId(), e);
            throw Throwables.propagate(e);
        }
    }

    private boolean selectAndApplyNextHop(Vertex input, TraversalContext finalContext, Set<Reference> nextHopRefs) throws Exception {
        // At most one DX connection and one VPN reference are picked from the next hops; any
        // others are ignored.
        Reference dxConnection = VMCCloudRoutingService.filterDxConnection(nextHopRefs);
        Reference vpnService = filterVpnEntity(nextHopRefs);
        //Take the first quagga connection if any other connection isn't found
        //CHECKSTYLE.OFF: EmptyBlock
        if (dxConnection == null && vpnService == null) {
            /*TODO:
            Multiple quaggas can be connected to the DX or DLR connected to multiple L2's.
            In this case we should use the L2 route to figure out which interface to take. Then return from this method.
            For now just returning the first hop.
            */
            return addNodesToPath(input, nextHopRefs.iterator().next(), finalContext);
        } else {
            //DX gw or Quagga L2
            if (vpnService != null) {
                // Apply VPN predicate. VPN predicate will itself perform the filtering of context to return the correct next hops.
                boolean routeFound = l3vpnPredicate.apply(input, finalContext);
                // The VPN predicate writes straight into the final context; if it finds no route,
                // the DX connection is still tried.
                if (routeFound) {
                    logger.info("Route found to destination ip {}  over VPN", destinationIp);
                    return true;
                }
            }

            // The DX predicate gets its own context, so its segments are copied into the final
            // context only after the DX route is both found and accepted.
            TraversalContext dxContext = new TraversalContext();
            // check if DX connection type (and if routing to BGP peer) and route via that.
            if (dxConnection!=null && dxPredicate.apply(input, dxContext)) {
                //DX is preferred over VPN
                if (isDXPreferredOverVPN(dxConnection)) {
                    // Every segment the DX predicate recorded is copied in the order it was
                    // visited.
                    for (List<Vertex> segment : dxContext.getVisitedPathSegments()) {
                        finalContext.addVisitedPathSegment(segment);
                    }
                    return true;
                }
            }

        }
        //CHECKSTYLE.ON: EmptyBlock
        return false;
    }

    /**
     * Returns true exactly when the DX connection entity can be loaded from the session, and false
     * with a warning when it is absent.
     */
    private boolean isDXPreferredOverVPN(final Reference dxConnection) throws Exception {
        VmcAWSDxConnection vmcAWSDxConnection = session.<VmcAWSDxConnection>get(dxConnection.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        if (vmcAWSDxConnection == null) {
            logger.warn("VmcAwsDxConnection is null for mk {}", dxConnection.getModelKey());
            return false;
        }
        return true;
    }

    private Reference filterVpnEntity(Set<Reference> nextHopRefs) {
        // Only next hops whose object type passes shouldApplyL3VPNRoutingPredicate are treated as
        // VPN services.
        Set<Reference> vpnServices = nextHopRefs.stream().filter(x -> shouldApplyL3VPNRoutingPredicate(x.getModelKey().getObjectType())).collect(Collectors.toSet());
        if (NullOrEmpty.isTrue(vpnServices)) {
            return null;
        } else {
            return vpnServices.iterator().next();
        }
    }

    private boolean shouldApplyL3VPNRoutingPredicate(int objectType) {
        return 931 == objectType || ObjectType.POLICYMANAGER_POLICY_BASED_IPSEC_VPN_SESSION_VALUE == objectType || 940 == objectType;
    }
}
