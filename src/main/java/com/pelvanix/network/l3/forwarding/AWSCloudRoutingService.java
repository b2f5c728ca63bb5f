/*
 * Computes the next hop of a forwarding path that starts at an AWS routing function, reading
 * entities from the read session and adjacency from the graph. getNextHop sends a VRF to
 * handleAWSVRF, which looks up the route table of the source subnet, takes its longest-prefix
 * route and turns it into a gateway or peering-connection reference. It sends a gateway routing
 * function to handleAWSGatewayRoutingFunction, which takes the first gateway route covering the
 * destination and keeps only the VPN sessions attached to the VPC's VPN gateway. Both handlers
 * first check whether the destination interface sits in a subnet attached to the VRF. Failures
 * surface as PathComputationException with a numeric code.
 */
package com.pelvanix.network.l3.forwarding;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Direction;
import com.pelvanix.graph.traversal.Edge;
import com.pelvanix.graph.traversal.Element;
import com.pelvanix.graph.traversal.Graph;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.model.aws.AWSUtils;
import com.pelvanix.model.aws.core.AWSAccountManager;
import com.pelvanix.model.aws.core.AWSGatewayRoutingFunction;
import com.pelvanix.model.aws.core.AWSInstanceData;
import com.pelvanix.model.aws.core.AWSNextHopType;
import com.pelvanix.model.aws.core.AWSRoute;
import com.pelvanix.model.aws.core.AWSSubnet;
import com.pelvanix.model.aws.core.AWSVPC;
import com.pelvanix.model.aws.core.AWSVPCRouteTable;
import com.pelvanix.model.aws.core.AwsInterface;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IRoutingFunction;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.layer3.L3L2NetworkNode;
import com.pelvanix.model.core.layer3.L3VPNSessionNode;
import com.pelvanix.model.core.routing.GatewayRoute;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.topology.PathComputationException;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AWSCloudRoutingService implements ICloudRoutingService {
  private static final Logger logger = LoggerFactory.getLogger(AWSCloudRoutingService.class.getName());

  /**
   * Every entity fetch by model key goes through this session; the constructor also wraps it in
   * sessionUtils to build references.
   */
  final IReadSession session;
  private final SessionUtils sessionUtils;
  /**
   * Topology graph whose vertices are looked up by model-key strings in getConnectedVertices.
   */
  private final Graph graph;

  public AWSCloudRoutingService(IReadSession session, Graph graph) {
    this.session = session;
    this.sessionUtils = new SessionUtils(session);
    this.graph = graph;
  }

  @Override
  public NextHopInfo getNextHop(String srcIp, IRoutingFunction srcRoutingFunction, String destIp, ModelKey destEP)
      throws Exception {
    // Gateway routing functions are tested first. A LogicalRouter is accepted only when it reports
    // itself as an AWS VRF, and any other value, null included, ends in IllegalArgumentException.
    if (srcRoutingFunction instanceof AWSGatewayRoutingFunction) {
      return this.handleAWSGatewayRoutingFunction((AWSGatewayRoutingFunction) srcRoutingFunction, srcIp, destIp, destEP);
    } else if ((srcRoutingFunction instanceof LogicalRouter) && (((LogicalRouter) srcRoutingFunction).isAWSVRF())) {
      return this.handleAWSVRF((LogicalRouter) srcRoutingFunction, srcIp, destIp, destEP);
    } else {
      String msg = "Unsupported router type " + srcRoutingFunction + ", expected AWS VRF or Gateway Routing Function";
      AWSCloudRoutingService.logger.error(msg);
      throw new IllegalArgumentException(msg);
    }
  }

  /**
   * Resolves the next hop from an AWS VRF. A directly routable destination yields only a
   * best-match route. Otherwise the source subnet's route table picks the route, and its next-hop
   * type decides which reference is returned.
   */
  private NextHopInfo handleAWSVRF(LogicalRouter awsVRF, String srcIp, String destIp, ModelKey destEP)
      throws Exception {
    int customerId = awsVRF.getModelKey().getCustomerId();

    Reference vrfRef = sessionUtils.createRef(
        customerId,
        awsVRF.getObjectGuid(),
        ObjectType.LOGICAL_ROUTER);

    // The subnets are the L3L2NetworkNode neighbours of the VRF vertex, and this one set serves
    // both the direct-route check and the route-table lookups.
    Iterable<Vertex> subnetVertices = this.getConnectedVertices(vrfRef, L3L2NetworkNode.class);
    if (this.isDestinationDirectlyRoutable(destIp, subnetVertices, destEP)) {
      AWSCloudRoutingService.logger.info("Destination {}, directly routable from {}", destIp, awsVRF.getModelKey());
      NextHopInfo ret = new NextHopInfo();

      // In the direct case the table belongs to the destination's subnet, not the source's, and no
      // next-hop reference is set, so nextHops stays the empty default.
      AWSVPCRouteTable awsvpcRouteTable = this.getRouteTableForIp(destIp, subnetVertices);

      // Pick the route with the longest prefix match for the destination.
      AWSRoute matchingRoute = this.getMatchingRoute(destIp, awsvpcRouteTable);

      ret.setBestMatchRoutes(Collections.singleton(matchingRoute));
      return ret;
    }

    // Find the source route table by using src ip.
    AWSVPCRouteTable awsvpcRouteTable = this.getRouteTableForIp(srcIp, subnetVertices);

    // Pick the route with the longest prefix match for the destination.
    AWSRoute matchingRoute = this.getMatchingRoute(destIp, awsvpcRouteTable);
    if (matchingRoute == null) {
      AWSCloudRoutingService.logger.warn("No route available for dest ip {} from AWS VRF {}", destIp,
          awsVRF.getModelKey());
      String error = String.format("No routes found for destination IP %s in route table %s", destIp,
          awsvpcRouteTable.getName());
      throw new PathComputationException(6070, error);
    }

    Reference nextHopRef;
    // valueOf needs the stored next-hop type string to equal an AWSNextHopType constant name
    // exactly; any other string throws IllegalArgumentException before a case is chosen.
    switch (AWSNextHopType.valueOf(matchingRoute.getNextHopType())) {
    case GATEWAY:
      nextHopRef = handleGatewayHop(awsVRF, srcIp, destIp, customerId, matchingRoute, awsvpcRouteTable);
      break;
    case PEERING_CONNECTION:
      if (IpAddressUtils.isInternetIPAddress(destIp) || destIp.equals("0.0.0.0")) {
        AWSCloudRoutingService.logger.warn("No route available for dest ip {} from AWS VRF {}", destIp,
            awsVRF.getModelKey());
        String error = String.format("No routes found for destination IP %s in route table %s", destIp,
            awsvpcRouteTable.getName());
        throw new PathComputationException(6070, error);
      }
      String peerId = matchingRoute.getNextHop();
      // The peering-connection guid is built with a null manager id, while the gateway guids in
      // handleGatewayHop use the account manager's id.
      String peerConnGuid = AWSUtils.getAWSEntityGuid(
          null,
          ObjectType.AWS_VPC_PEERING_CONNECTION,
          peerId);
      nextHopRef = sessionUtils.createRef(
          customerId,
          peerConnGuid,
          ObjectType.AWS_VPC_PEERING_CONNECTION);
      break;
    default:
      AWSCloudRoutingService.logger.info("No path found for src {}, dest {}, from AWS VRF {}", srcIp, destIp, awsVRF);
      String error = String.format("No routes found for destination IP %s in route table %s", destIp,
          awsvpcRouteTable.getName());
      throw new PathComputationException(6070, error);
    }

    AWSCloudRoutingService.logger.info("Next hop from {}, for SrcIp: {}, DestIP: {} -> {}", awsVRF.getModelKey(),
        srcIp, destIp, nextHopRef.getModelKey());
    // The single next-hop reference and the route that chose it are returned together as
    // one-element sets.
    NextHopInfo ret = new NextHopInfo();
    ret.setNextHops(Collections.singleton(nextHopRef));
    ret.setBestMatchRoutes(Collections.singleton(matchingRoute));
    return ret;
  }

  /**
   * Maps a GATEWAY route's next-hop id to a VPN or internet gateway reference. The VRF's account
   * manager is fetched first because its manager id is part of both gateway guids.
   */
  private Reference handleGatewayHop(LogicalRouter awsVRF, String srcIp, String destIp, int customerId,
      AWSRoute matchingRoute, AWSVPCRouteTable awsvpcRouteTable) throws Exception {
    Reference nextHopRef;
    String gatewayId = matchingRoute.getNextHop();
    Reference managerRef = awsVRF.getManager();
    AWSAccountManager awsAccountManager = (AWSAccountManager) this.session.get(
        managerRef.getModelKey(),
        BaseCoreEntity.PropertyName._canonical.name()).get();
    // A missing manager stops with code 6073 before the gateway id prefix is examined.
    if (awsAccountManager == null) {
      AWSCloudRoutingService.logger.error("Could not fatch AWS Account Manager {}", managerRef.getModelKey());
      String error = String.format("Unable to find AWS VPN Gateway %s", gatewayId);
      throw new PathComputationException(6073, error);
    }

    // The route's next-hop id is told apart by its AWS id prefix, vgw for a virtual private
    // gateway and igw for an internet gateway; any other prefix ends the path with 6070.
    if (gatewayId.startsWith("vgw")) {
      String vpnGatewayGuid = AWSUtils.getAWSEntityGuid(
          awsAccountManager.getManagerId(),
          ObjectType.AWS_VPN_GATEWAY,
          gatewayId);
      nextHopRef = sessionUtils.createRef(
          customerId,
          vpnGatewayGuid,
          ObjectType.AWS_VPN_GATEWAY);
    } else if (gatewayId.startsWith("igw")) {
      // destIp 0.0.0.0 is let through to the internet gateway.
      if (IpAddressUtils.isNonInternetIPAddress(destIp) && !destIp.equals("0.0.0.0")) {
        AWSCloudRoutingService.logger.warn("No route available for dest ip {} from AWS VRF {}", destIp,
            awsVRF.getModelKey());
        String error = String.format("No routes found for destination IP %s in route table %s", destIp,
            awsvpcRouteTable.getName());
        throw new PathComputationException(6070, error);
      }
      String internetGatewayGuid = AWSUtils.getAWSEntityGuid(
          awsAccountManager.getManagerId(),
          ObjectType.AWS_INTERNET_GATEWAY,
          gatewayId);
      nextHopRef = sessionUtils.createRef(
          customerId,
          internetGatewayGuid,
          ObjectType.AWS_INTERNET_GATEWAY);
    } else {
      AWSCloudRoutingService.logger.info("No path found for src {}, dest {}, from AWS VRF {}", srcIp, destIp, awsVRF);
      String error = String.format("No routes found for destination IP %s in route table %s", destIp,
          awsvpcRouteTable.getName());
      throw new PathComputationException(6070, error);
    }
    return nextHopRef;
  }

  /**
   * Resolves the next hop from a gateway routing function. Either the attached VRF is returned,
   * when the destination is directly routable, or the VPN sessions of the first gateway route
   * covering destIp.
   */
  private NextHopInfo handleAWSGatewayRoutingFunction(AWSGatewayRoutingFunction gwRoutingFunction, String srcIp,
      String destIp, ModelKey destEP) throws Exception {
    // getConnectedVrf throws 6061 when no logical router is among the directly connected gateways.
    Reference connectedVrf = this.getConnectedVrf(gwRoutingFunction);
    Iterable<Vertex> subnets = this.getConnectedVertices(connectedVrf, L3L2NetworkNode.class);

    if (this.isDestinationDirectlyRoutable(destIp, subnets, destEP)) {
      AWSCloudRoutingService.logger.info("Destination {}, directly routable from {}", destIp, gwRoutingFunction);
      NextHopInfo ret = new NextHopInfo();
      // When the destination is directly routable, the VRF itself is the single next hop and no
      // best-match route is set.
      ret.setNextHops(Collections.singleton(connectedVrf));
      return ret;
    }
    // The VPC is needed for its VPN gateway when filtering sessions, and for its vendor id in the
    // final error.
    AWSVPC awsVpc = (AWSVPC) this.session.get(
        gwRoutingFunction.getVpc().getModelKey(),
        BaseCoreEntity.PropertyName._canonical.name()).get();
    if (awsVpc == null) {
      AWSCloudRoutingService.logger.info("Could not fetch AWS VPC {}", gwRoutingFunction.getVpc().getModelKey());
      String error = "Unable to find AWS VPC";
      throw new PathComputationException(6059, error);
    }

    // Routes are tried in the order getRoutes yields them, and the first one whose network
    // contains destIp wins; unlike the VRF path, prefix lengths are not compared.
    for (GatewayRoute route : gwRoutingFunction.getRoutes()) {
      if (IpAddressUtils.isInRange(destIp, route.getNetworkIp())) {
        Set<Reference> nextHopRefs = route.getNextHopRefs();
        // A covering route with no next-hop references counts as malformed and raises 6066.
        if (NullOrEmpty.isTrue(nextHopRefs)) {
          AWSCloudRoutingService.logger.info("Malformed AWS Gateway Routing Function {} , route {}",
              gwRoutingFunction.getModelKey(), route);
          String errorMessage = String.format("Unable to fetch VPN Connection routes for %s",
              route.getRouteSource().getName());
          throw new PathComputationException(6066, errorMessage);
        }
        // Available session would be part of AWSVPC.vpngateway
        Set<Reference> validSessionRefs = this.getValidSessions(awsVpc, route.getNextHopRefs());
        AWSCloudRoutingService.logger.info("Found next hop sessions {}, from {} for dest {}, valid session: {}",
            nextHopRefs, gwRoutingFunction.getModelKey(), destIp, validSessionRefs);
        NextHopInfo ret = new NextHopInfo();
        // The filtered session set may be empty, and it is returned as is without an error.
        ret.setNextHops(new HashSet<>(validSessionRefs));
        // A new Route holding only the matched network CIDR is reported as the best match.
        Route matchingRoute = new Route();
        matchingRoute.setNetwork(route.getNetworkIp().getCidr());
        ret.setBestMatchRoutes(Collections.singleton(matchingRoute));
        return ret;
      }
    }
    // This is reached only when no gateway route covers destIp; the VPC's vendor id names the VPC
    // in the error.
    String vpc = awsVpc.getVendorId();
    String error = String.format("No path found from AWS VPC %s", vpc);
    throw new PathComputationException(6058, error);
  }

  /**
   * Finds the route table of the attached subnet that contains the IP. It fails with 6068 when no
   * subnet covers the IP and with 6069 when the table entity cannot be fetched.
   */
  private AWSVPCRouteTable getRouteTableForIp(String subnetSourceIp, Iterable<Vertex> subnetVertices) throws Exception {
    // Find the route table of the subnet containing the given ip.
    AWSSubnet srcSubnet = this.getSubnetForIP(subnetSourceIp, subnetVertices);
    if (srcSubnet == null) {
      AWSCloudRoutingService.logger.info("AWS Subnet not found for src IP {}", subnetSourceIp);
      String error = String.format("Unable to find AWS Subnet for IP %s", subnetSourceIp);
      throw new PathComputationException(6068, error);
    }
    AWSVPCRouteTable awsvpcRouteTable = (AWSVPCRouteTable) this.session.get(
        srcSubnet.getRouteTable().getModelKey(),
        BaseCoreEntity.PropertyName._canonical.name()).get();
    if (awsvpcRouteTable == null) {
      AWSCloudRoutingService.logger.info("AWS route table: {} not found for subnet {}",
          srcSubnet.getRouteTable().getModelKey(),
          srcSubnet.getModelKey());
      String error = String.format("Unable to fetch AWS Route Table for Subnet %s", srcSubnet.getName());
      throw new PathComputationException(6069, error);
    }
    return awsvpcRouteTable;
  }

  private AWSRoute getMatchingRoute(String routeDestinationIp, AWSVPCRouteTable awsvpcRouteTable) throws Exception {
    Set<AWSRoute> matchingRoutes = new HashSet<>();
    for (Reference routeRef : awsvpcRouteTable.getRoutes()) {
      AWSRoute route = (AWSRoute) this.session.get(
          routeRef.getModelKey(),
          BaseCoreEntity.PropertyName._canonical.name()).get();
      if (route == null) {
        AWSCloudRoutingService.logger.info("Unable to fetch route: {}", routeRef);
        String error = String.format("Unable to fetch Routes from Route Table %s", awsvpcRouteTable.getName());
        throw new PathComputationException(6078, error);
      }
      if (IpAddressUtils.isInRange(routeDestinationIp, route.getNetworkIp())) {
        matchingRoutes.add(route);
      }
    }
    if (matchingRoutes.size() == 0) {
      return null;
    }
    // Starting at -1 lets a /0 route win when it is the only match. Because the test is strictly
    // greater, a tie keeps whichever route the HashSet yields first.
    int longestMask = -1;
    AWSRoute longestMatch = null;
    for (AWSRoute r : matchingRoutes) {
      if (r.getNetworkIp().getPrefixLength() > longestMask) {
        longestMatch = r;
        longestMask = r.getNetworkIp().getPrefixLength();
      }
    }
    AWSCloudRoutingService.logger.info("Got route {}, using longest prefix matching for DestIp: {} and route table {}",
        longestMatch == null ? null : longestMatch.getModelKey(), routeDestinationIp,
        awsvpcRouteTable.getModelKey());

    return longestMatch;
  }

  // fetches the AWS Subnet for the given IP address
  private AWSSubnet getSubnetForIP(String srcIp, Iterable<Vertex> subnetVertices) throws Exception {
    // The break leaves only the inner CIDR loop, so if several subnets contain the IP, the last
    // one met in iteration order is returned; null means no subnet matched.
    AWSSubnet srcSubnet = null;
    for (Vertex subnetVertex : subnetVertices) {
      Node subnet = (Node) subnetVertex.getRawElement();
      L3L2NetworkNode subnetData = (L3L2NetworkNode) subnet.getData();
      for (IpAddress cidr : subnetData.getNetworkAddresses()) {
        if (IpAddressUtils.isInRange(srcIp, cidr)) {
          // The subnet entity is fetched by the graph node's own key, whereas
          // isDestinationDirectlyRoutable fetches it through the node's layer-2 network reference.
          srcSubnet = (AWSSubnet) this.session.get(new ModelKey(subnetData.getKey()),
              BaseCoreEntity.PropertyName._canonical.name()).get();
          break;
        }
      }
    }
    return srcSubnet;
  }

  /**
   * Returns true only when destEP is an AWS interface, destIp lies in one of the subnets, and the
   * interface's instance is in that subnet's VPC. A missing subnet, interface or instance gives
   * false. An instance in another VPC raises 6075, or 6059 when that VPC's name cannot be read,
   * rather than falling back to table routing.
   */
  private boolean isDestinationDirectlyRoutable(String destIp, Iterable<Vertex> subnets, ModelKey destEP)
      throws Exception {
    // Only destinations that are AWS interfaces can be directly routable
    if ((destEP == null) || (destEP.getObjectType() != ObjectType.AWS_INTERFACE_VALUE)) {
      AWSCloudRoutingService.logger.info("destEP {} is not aws interface", destEP);
      return false;
    }
    // Only the first subnet CIDR that contains destIp is examined, since every branch inside the
    // match returns.
    for (Vertex subnetVertex : subnets) {
      Node subnetNode = (Node) subnetVertex.getRawElement();
      Iterable<IpAddress> cidrs = ((L3L2NetworkNode) subnetNode.getData()).getNetworkAddresses();
      for (IpAddress cidr : cidrs) {
        if (IpAddressUtils.isInRange(destIp, cidr)) {
          Reference layer2Network = ((L3L2NetworkNode) subnetNode.getData()).getLayer2Network();
          AWSSubnet awsSubnet = (AWSSubnet) this.session.get(layer2Network.getModelKey(),
              BaseCoreEntity.PropertyName._canonical.name()).get();
          if (awsSubnet == null) {
            AWSCloudRoutingService.logger.error("Could not fetch AWS Subnet {}, ", layer2Network.getModelKey());
            return false;
          }
          AwsInterface awsInterface = (AwsInterface) this.session.get(
              destEP,
              BaseCoreEntity.PropertyName._canonical.name()).get();
          if (awsInterface == null) {
            AWSCloudRoutingService.logger.info("AWS Interface {} doesnt exists", destEP);
            return false;
          }
          AWSInstanceData destAwsInstanceData = (AWSInstanceData) this.session.get(awsInterface
              .getVirtualMachine().getModelKey(),
              BaseCoreEntity.PropertyName._canonical.name()).get();
          if (destAwsInstanceData == null) {
            AWSCloudRoutingService.logger.info("AWS Instance {} doesnt exits",
                awsInterface.getVirtualMachine().getModelKey());
            return false;
          }
          Reference destInstanceVpc = destAwsInstanceData.getVpc();
          // The VPCs are compared by model key: the subnet's VPC reference against the destination
          // instance's VPC reference.
          if (!awsSubnet.getVpc().getModelKey().equals(destInstanceVpc.getModelKey())) {
            AWSCloudRoutingService.logger.info("Dest VM {} is outside source VPC {}",
                destAwsInstanceData.getModelKey(), awsSubnet.getVpc().getModelKey());
            // The VPC name is retrieved only to build the error text.
            String awsVpcName = (String) this.session.retrieve(awsSubnet.getVpc().getModelKey(),
                BaseCoreEntity.PropertyName._name.name()).get();
            if (NullOrEmpty.isTrue(awsVpcName)) {
              AWSCloudRoutingService.logger.info("Could not fetch name of AWS VPC {}", awsSubnet.getVpc().getModelKey());
              String error = "Unable to find AWS VPC";
              throw new PathComputationException(6059, error);
            }
            String error = String.format("Destination VM %s, is outside source VPC %s", destAwsInstanceData.getName(),
                awsVpcName);
            throw new PathComputationException(6075, error);
          }
          AWSCloudRoutingService.logger.info("Found subnet {}, for destination IP address {}",
              ((L3L2NetworkNode) subnetNode.getData()).getKey(), destIp);
          return true;
        }
      }
    }
    // No subnet attached to the VRF contains destIp.
    return false;
  }

  /**
   * Keeps the route's session references that are also L3VPNSessionNode neighbours of the VPC's
   * VPN gateway, matching vertex ids against model-key strings.
   */
  private Set<Reference> getValidSessions(AWSVPC awsVPC, Set<Reference> sessionRefs) {
    Reference vpnGatewayRef = awsVPC.getVpnGateway();
    Set<Vertex> connectedSessions = getConnectedVertices(vpnGatewayRef, L3VPNSessionNode.class);
    Set<String> connectedSessionKeys = connectedSessions.stream()
        .map(Element::getId)
        .collect(Collectors.toSet());
    return sessionRefs.stream()
        .filter(s -> connectedSessionKeys.contains(s.getModelKey().getKey()))
        .collect(Collectors.toSet());
  }

  /**
   * Collects the vertices reached over the outgoing edges of fromRef's vertex whose node data is
   * an instance of connectedNodeType, subclasses included. The start vertex is looked up by the
   * reference's model-key string.
   */
  public Set<Vertex> getConnectedVertices(Reference fromRef, Class connectedNodeType) {
    Set<Vertex> ret = new HashSet<>();
    Vertex<?> fromVertex = this.graph.getVertex(fromRef.getModelKey().getKey());
    for (Edge edge : fromVertex.getEdges(Direction.OUT)) {
      Vertex toVertex = edge.getVertex(Direction.OUT);
      Node n = (Node) toVertex.getRawElement();
      if (connectedNodeType.isAssignableFrom(n.getData().getClass())) {
        ret.add(toVertex);
      }
    }
    return ret;
  }

  /**
   * Picks the first directly connected gateway whose model key has the LOGICAL_ROUTER object type;
   * when there is none, it raises 6061.
   */
  private Reference getConnectedVrf(AWSGatewayRoutingFunction awsGatewayRoutingFunction) {
    Optional<Reference> vrfRef = awsGatewayRoutingFunction.getDirectlyConnectedGateways()
        .stream()
        .filter(gw -> gw.getModelKey().getObjectType() == ObjectType.LOGICAL_ROUTER_VALUE)
        .findFirst();
    if (vrfRef.isPresent()) {
      return vrfRef.get();
    }
    AWSCloudRoutingService.logger.warn("Could not fetch VRF connected to Gateway Routing Function {}",
        awsGatewayRoutingFunction.getModelKey().getKey());
    String errorMessage = String.format("No Routing Tables found for AWS VPC %s",
        awsGatewayRoutingFunction.getAssetIdentifier());
    throw new PathComputationException(6061, errorMessage);
  }
}
