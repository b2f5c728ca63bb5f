/*
 * Decides, vertex by vertex during a graph traversal, whether a path toward a destination IP may
 * continue through an AWS node, and adds the nodes it routes through to the traversal context.
 * apply dispatches on the vertex's object type. Logical routers and VPN gateways get a next-hop
 * lookup from the routing service, while attachments, peerings, internet gateways and one further
 * listed type pass through without routing. When the context is a PathContext, the best-match
 * routes are recorded on it as well. Source and destination are normalised once in the constructor
 * and shared by every call.
 */
package com.pelvanix.network.l3;

import com.google.common.base.Throwables;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Direction;
import com.pelvanix.graph.traversal.Edge;
import com.pelvanix.graph.traversal.TraversalContext;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.model.aws.core.AWSIPSecVPNService;
import com.pelvanix.model.aws.core.AWSRoute;
import com.pelvanix.model.aws.core.AWSVPC;
import com.pelvanix.model.aws.core.AWSVpnGateway;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IRoutingFunction;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.layer3.L3RouterNode;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.network.l3.forwarding.AWSCloudRoutingService;
import com.pelvanix.network.l3.forwarding.ICloudRoutingService;
import com.pelvanix.network.l3.forwarding.L3GraphNodesWalker;
import com.pelvanix.programs.topology.PathComputationException;
import com.pelvanix.programs.topology.PathContext;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AWSRouteSelectionPredicate extends CloudRouteSelectionPredicate {

    private static final Logger logger = LoggerFactory.getLogger(AWSRouteSelectionPredicate.class.getName());

    private final IReadSession session;
    private final AWSCloudRoutingService routingService;
    private final String srcIp;
    private final String destinationIp;
    private final ModelKey destEP;

    /**
     * Both IP strings are parsed as CIDR text and kept only as the network address that IpAddress
     * reports. destEP is passed unchanged to every next-hop lookup.
     */
    public AWSRouteSelectionPredicate(IReadSession session, AWSCloudRoutingService routingService, String srcIp, String destinationIp, ModelKey destEP) {
        this.session = session;
        this.routingService = routingService;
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
            
            logger.info("Applying AWS route selection predicate on {}, for dest Ip {}", input.getId(), destinationIp);
            switch (sourceMk.getObjectType()) {
                case ObjectType.LOGICAL_ROUTER_VALUE :
                    return applyVRF(input, context, sourceMk);
                case ObjectType.AWS_VPN_GATEWAY_VALUE :
                    return applyVPNGateway(input, context, sourceMk);
                case ObjectType.AWS_TGW_ATTACHMENT_VALUE :
                // This literal type is handled exactly like a TGW attachment: it is accepted with
                // no route lookup.
                case 940 :
                    logger.info("Encountered VPN Node {}, no routing required, return true", input.getId());
                    return true;
                case ObjectType.AWS_VPC_PEERING_CONNECTION_VALUE:
                    logger.info("Encountered AWS peering connection {}, no routing required, return true", input.getId());
                    return true;
                case ObjectType.AWS_INTERNET_GATEWAY_VALUE:
                    logger.info("Encountered AWS Internet Gateway {}, no routing required, return true", input.getId());
                    return true;
                // Unlisted types end this branch of the traversal with false rather than an
                // exception.
                default:
                    logger.error("Unexpected Vertex type {}, Cannot determine path for destination {}", sourceMk, destinationIp);
                    return false;
            }
        } catch (Exception e) {
            logger.error("Unable to apply route selection for input {}", input.getId(), e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Loads the VRF as a routing function and asks the routing service for next hops toward the
     * destination. When the context tracks routes, each best-match route that is an AWSRoute is
     * recorded under its route table's key, and other route kinds are not recorded. An empty
     * next-hop set means the destination is reached from this VRF. Only the first next hop is
     * followed: a peering connection adds the connection and the peer VRF as one segment once the
     * destination has been checked against the peer VPC, and any other hop is handed to
     * addNodesToPath.
     */
    private <K extends TraversalContext> boolean applyVRF(Vertex input, K context, ModelKey sourceMk) throws Exception {
        IRoutingFunction awsVRF = (IRoutingFunction) session.get(sourceMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (awsVRF == null) {
            logger.warn("Could not fetch AWS VRF {}, ", sourceMk);
            return false;
        }

        //doing a lpr lookup for the vrf
        ICloudRoutingService.NextHopInfo nextHopInfo = routingService.getNextHop(srcIp, awsVRF, destinationIp, destEP);
        if (context instanceof PathContext) {
            PathContext pathContext = (PathContext) context;
            nextHopInfo.getBestMatchRoutes().forEach(r -> {
                if (r instanceof AWSRoute) {
                    AWSRoute awsRoute = (AWSRoute) r;
                    pathContext.addRoute(awsRoute.getRouteTable().getModelKey(), r);
                }
            });
        }

        Set<Reference> nextHopRefs = nextHopInfo.getNextHops();
        if (NullOrEmpty.isTrue(nextHopRefs)) {
            logger.info("Destination IP {} is directly routable from vrf {}", destinationIp, sourceMk);
            return true;
        }

        //If peering connection add the other VRF to path as well
        Reference nextHopRef = nextHopRefs.iterator().next();
        if (nextHopRef.getModelKey().getObjectType() == ObjectType.AWS_VPC_PEERING_CONNECTION_VALUE) {
            Vertex peerVrfVertex = getPeerVRFVertex(sourceMk, nextHopRef);

            //verify that we are heading to the correct vpc
            checkDestVPC(peerVrfVertex);

            List<Vertex> peeringVertices = new ArrayList<>();
            Vertex peeringConnectionVertex = getConnectedVertex(input, nextHopRef);
            if (peeringConnectionVertex == null) {
                logger.info("Could not find peering connection connected to AWS VRF {}", input.getId());
                return false;
            }
            peeringVertices.add(peeringConnectionVertex);
            peeringVertices.add(peerVrfVertex);
            // The connection vertex goes in before the peer VRF vertex, so the segment lists the
            // hop across the peering in traversal order.
            context.addVisitedPathSegment(peeringVertices);
            return true;
        }
        return addNodesToPath(input, nextHopRef, context);
    }

    /**
     * Goes from the peer VRF vertex to its router device, read as an AWS VPC, and requires the
     * destination network address to lie inside that VPC's CIDR block. A missing VRF, a missing
     * VPC, or an out-of-range destination each throw PathComputationException. The two
     * missing-object cases share one code, and the range mismatch uses another.
     */
    private void checkDestVPC(Vertex peerVrfVertex) throws Exception {
        ModelKey peerVRFMk = new ModelKey(peerVrfVertex.getId());
        LogicalRouter peerVrf = (LogicalRouter) session.get(peerVRFMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (peerVrf == null) {
            logger.warn("Unable to fetch AWS VRF {}", peerVRFMk);
            throw new PathComputationException(6071, "Unable to find Peered VPC");
        }
        AWSVPC peerVPC = (AWSVPC) session.get(peerVrf.getRouterDevice().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        if (peerVPC == null) {
            logger.warn("Unable to fetch AWS VPC {}", peerVrf.getRouterDevice().getModelKey());
            throw new PathComputationException(6071, "Unable to find Peered VPC");
        }

        if (!IpAddressUtils.isInRange(destinationIp, peerVPC.getCidrBlock())) {
            logger.warn("Destination IP {} is not in peer vpc {} cidr", destinationIp, peerVPC.getModelKey());
            String error = String.format("Destination IP address not found in peered VPC %s", peerVPC.getName());
            throw new PathComputationException(6072, error);
        }
    }

    /**
     * Asks the routing service for the L3 router vertices attached to the peering connection and
     * picks the first whose id differs from the source VRF's key, which is the far side of the
     * peering. It throws rather than returning null when no such vertex exists, for example when
     * the only connected vertex is the source VRF itself.
     */
    private Vertex getPeerVRFVertex(ModelKey sourceVRFMk, Reference peeringConnectionRef) {
        Set<Vertex> connectedVRFs = routingService.getConnectedVertices(peeringConnectionRef, L3RouterNode.class);
        Optional<Vertex> peerVrfOpt = connectedVRFs.stream().filter(v -> !v.getId().equals(sourceVRFMk.getKey())).findFirst();
        if (!peerVrfOpt.isPresent()) {
            logger.warn("Cannot find peered VRF to VRF {}", peeringConnectionRef.getModelKey());
            throw new PathComputationException(6071, "Unable to find Peered VPC");
        }

        Vertex peerVrfVertex = peerVrfOpt.get();
        return peerVrfVertex;
    }

    /**
     * Follows the gateway to its IPSec VPN service and then to that service's logical router,
     * returning false if any of the three cannot be loaded, and does a next-hop lookup on that
     * router. Best-match routes are recorded under the gateway vertex's own key rather than a
     * route table key. Each TGW-attachment next hop is walked from the gateway with
     * L3GraphNodesWalker. When any walk is kept, each kept walk becomes its own path segment and
     * addNodesToPath is not called.
     */
    private <K extends TraversalContext> boolean applyVPNGateway(Vertex input, K context, ModelKey sourceMk) throws Exception {
        AWSVpnGateway awsVpnGateway = (AWSVpnGateway) session.get(sourceMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (awsVpnGateway == null) {
            logger.error("Unable to fetch AWS VPN Gateway {}. Cannot determine path for destination {}", sourceMk, destinationIp);
            return false;
        }

        Reference awsIPSecVPNServiceRef = awsVpnGateway.getAwsIPSecVPNService();
        AWSIPSecVPNService awsIPSecVPNService = (AWSIPSecVPNService) session.get(awsIPSecVPNServiceRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        if (awsIPSecVPNService == null) {
            logger.error("Unable to fetch AWS IPSecVPNService {}. Cannot determine path for destination {}", awsIPSecVPNServiceRef.getModelKey(), destinationIp);
            return false;
        }

        Reference awsGWFunctionRef = awsIPSecVPNService.getLogicalRouter();
        IRoutingFunction routingFunction = (IRoutingFunction) session.get(awsGWFunctionRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        if (routingFunction == null) {
            logger.error("Unable to fetch AWS GatewayRoutingFunction {}. Cannot determine path for destination {}", awsGWFunctionRef.getModelKey(), destinationIp);
            return false;
        }

        //doing a lpr lookup for the gateway routing function -> this will contain the VPN node or Direct Connect Node
        ICloudRoutingService.NextHopInfo nextHopInfo = routingService.getNextHop(srcIp, routingFunction, destinationIp, destEP);
        Set<Reference> nextHopRefs = nextHopInfo.getNextHops();

        if (context instanceof PathContext) {
            PathContext pathContext = (PathContext) context;
            nextHopInfo.getBestMatchRoutes().forEach(r -> pathContext.addRoute(ModelKey.create(input.getId()), r));
        }

        // As in applyVRF, an empty next-hop set counts as reachable from here; routes were already
        // recorded above.
        if (NullOrEmpty.isTrue(nextHopRefs)) {
            return true;
        }

        //Next hops can be direct connect which is not supported yet or VPN nodes
        List<List<Vertex>> vpnNodesList = new ArrayList<>();
        for (Reference nextHopRef : nextHopRefs) {
            if (nextHopRef.getModelKey().getObjectType() == ObjectType.AWS_TGW_ATTACHMENT_VALUE) {

                L3GraphNodesWalker nodesWalker = new L3GraphNodesWalker();
                List<Vertex> l3VPNNodes = nodesWalker.walk(input, nextHopRef.getModelKey());
                logger.info("Found {} l3 VPN nodes", l3VPNNodes.size());

                // Walks returning any other number of vertices are dropped. If every walk is
                // dropped, control falls through to addNodesToPath with the first next hop.
                if(l3VPNNodes.size() == 4) {
                    vpnNodesList.add(l3VPNNodes);
                }
            }
        }

        if (!vpnNodesList.isEmpty()) {
            vpnNodesList.forEach(context::addVisitedPathSegment);
            return true;
        }

        //add the rest of the nodes
        return addNodesToPath(input, nextHopRefs.iterator().next(), context);
    }


    /**
     * Scans the vertex's outgoing edges for one whose OUT-side vertex has the next hop's key as
     * its id. It returns null when none matches, which applyVRF turns into a false result.
     */
    private Vertex getConnectedVertex(Vertex input, Reference nextHopRef) {
        Iterable<Edge> edges = input.getEdges(Direction.OUT);
        for (Edge e : edges) {
            Vertex currentVertex = e.getVertex(Direction.OUT);
            if (currentVertex.getId().equals(nextHopRef.getModelKey().getKey())) {
                return currentVertex;
            }
        }
        return null;
    }
}
