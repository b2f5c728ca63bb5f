/*
 * Expands routing out of an NSX-T logical router and resolves next hops across federated domains,
 * as an override of the general route selection predicate. getAdditionalInterfaces is the entry
 * for extra interfaces: for a router on a supported NSX-T release it walks the graph from the
 * router through its downlink interfaces and attached L2 networks to the distributed routers on
 * those L2s, and returns their downlink interfaces. nextHopExistsViaDomain handles a federated
 * internal routing port by finding the next-hop IP's endpoint entity in the L2's extended L3
 * domain and adding the interface and router found there to the traversal context.
 */
package com.pelvanix.network.l3;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Direction;
import com.pelvanix.graph.traversal.Graph;
import com.pelvanix.graph.traversal.TraversalContext;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.EndpointIPEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.core.layer3.L3L2NetworkNode;
import com.pelvanix.model.core.layer3.L3RouterInterfaceNode;
import com.pelvanix.model.core.layer3.L3RouterNode;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsxt.core.NSXTLayer2Network;
import com.pelvanix.model.vmware.nsxt.core.NSXTManager;
import com.pelvanix.network.l3.forwarding.hybridconnect.VmcDxRouteSelectionPredicate;
import com.pelvanix.network.l3.forwarding.vpn.L3VPNRouteSelectionPredicate;
import com.pelvanix.programs.store.vmware.nsxt.NSXTHelper;
import com.pelvanix.programs.topology.NatService;
import com.pelvanix.programs.topology.VelocloudTopologyHelper;
import com.pelvanix.programs.topology.nsxt.NSXTPathUtils;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class NSXTRouteSelectionPredicate extends RouteSelectionPredicate {
    /*First pass we support only cross vrf to downlinks of DR form the same DR*/
    public static final String INTERNAL_ROUTING_PORT = "INTERNAL_ROUTING_PORT";
    /**
     * Created once per predicate; its release check decides whether getAdditionalInterfaces
     * returns any interfaces.
     */
    private final NSXTHelper nsxtHelper;

    public NSXTRouteSelectionPredicate(String destinationIp, IReadSession session, Graph graph, L3VPNRouteSelectionPredicate l3VpnPredicate, VelocloudTopologyHelper velocloudTopologyHelper, VmcDxRouteSelectionPredicate vmcDxRouteSelectionPredicate, @Nullable ModelKey toVRF, IPolicyManager policyManager, NatService natService, SearchUtils searchUtils) {
        super(destinationIp, session, graph, l3VpnPredicate, velocloudTopologyHelper, vmcDxRouteSelectionPredicate, toVRF, policyManager, natService, searchUtils);
        this.nsxtHelper = new NSXTHelper();
    }

    @Override
    protected List<Vertex> getAdditionalInterfaces(final Vertex fromVertex) {
        // Only logical router vertices are accepted, judged by the object type inside the vertex
        // id; a null vertex or any other type fails with IllegalArgumentException.
        Preconditions.checkArgument(fromVertex != null && ModelKey.create(fromVertex.getId()).getObjectType() == ObjectType.LOGICAL_ROUTER_VALUE, "fromVertex should be of type LOGICAL_ROTUER");
        ModelKey fromVRF = ModelKey.create(fromVertex.getId());
        // The release check runs against the router's own model key, so routers that fail it
        // contribute no extra interfaces.
        if (nsxtHelper.isNSXTFlashOnwards(source, fromVRF)) {
            return getDownlinkRIsOfDR(fromVertex);
        }
        return Collections.emptyList();
    }

    public List<Vertex> getDownlinkRIsOfDR(Vertex<?> vrf) {
        // Each hop builds a hash set, so a vertex reached along several edges is kept once at that
        // stage; the order of the returned list follows hash-set iteration and is not stable.
        Set<Vertex> internalIfaces = (Set) Sets.newHashSet(vrf.getVertices(Direction.OUT)).stream()
                .filter(this::isInternalRouterInterface)
                .collect(Collectors.toSet());

        // Only neighbours that carry L3L2NetworkNode data count; any other vertex reached from a
        // downlink is dropped.
        Set<Vertex> l2s = internalIfaces.stream()
                .flatMap(iface -> Sets.newHashSet((Iterable<Vertex>) iface.getVertices(Direction.OUT)).stream())
                .filter(d -> isL2(d))
                .collect(Collectors.toSet());

        // Two hops out of each L2 (L2 to interface, interface to router) lead to candidate
        // routers, and only those whose subtypes include the NSX-T distributed router type are
        // kept.
        Set<Vertex> drs = l2s.stream()
                .flatMap(l2 -> Sets.newHashSet((Iterable<Vertex>) l2.getVertices(Direction.OUT)).stream())
                .flatMap(iface -> Sets.newHashSet((Iterable<Vertex>) iface.getVertices(Direction.OUT)).stream())
                .filter(dr -> isNSXTDr(dr))
                .collect(Collectors.toSet());

        // The result contains the non-uplink interfaces of the distributed routers found, not the
        // starting router's own downlinks.
        List<Vertex> internalIfacesOfDr = drs.stream()
                .flatMap(dr -> Sets.newHashSet((Iterable<Vertex>) dr.getVertices(Direction.OUT)).stream())
                .filter(ri -> isInternalRouterInterface(ri))
                .collect(Collectors.toList());
        logger.info("DR-downlinks {} for SR {}", internalIfaces, vrf.getId());
        return internalIfacesOfDr;
    }

    @Override
    protected boolean nextHopExistsViaDomain(final Vertex<?> currNicVertex, final Vertex<Node> l2Vertex, final String nextHop,
                                             final TraversalContext context, final ModelGraph modelGraph) throws Exception {
        final ModelKey l2Mk = new ModelKey(l2Vertex.getId());
        // The federation feature flag is read per customer, taken from the L2 network's model key;
        // when it is off no lookups are made and the method returns false.
        boolean isFedPathEnabled = NSXTPathUtils.isFedPathFeatureEnabled(l2Mk.getCustomerId(), source.getConfigStore());
        if (!isFedPathEnabled) {
            return false;
        }
        final Node n = (Node) currNicVertex.getRawElement();
        final L3RouterInterfaceNode rnic = (L3RouterInterfaceNode) n.getData();
        // The router interface entity is loaded through the graph node's reference so that its
        // NSX-T flag and port type can be checked.
        RouterInterface routerInterface = source.<RouterInterface>get(rnic.getRouterInterface().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        if (ModelUtils.isNSXTRouterNic(routerInterface) && INTERNAL_ROUTING_PORT.equalsIgnoreCase(routerInterface.getRouterPortType())) {
                NSXTManager nsxtManager = source.<NSXTManager>get(routerInterface.getManager().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                NSXTLayer2Network nsxtL2 = source.<NSXTLayer2Network>get(ModelKey.create(((Node) l2Vertex.getRawElement()).getId()), BaseCoreEntity.PropertyName._canonical.name()).get();
                // All three conditions must hold: the NIC's manager belongs to a federation, the
                // L2 is defined at global-manager scope, and it extends an L3 domain; otherwise
                // the method falls through to false.
                if (NullOrEmpty.isFalse(nsxtManager.getFederationId())
                        && ScopeType.GLOBAL_MANAGER.equals(nsxtL2.getScopeType())
                        && nsxtL2.getExtendedL3Domain() != null) {
                    long domainId = nsxtL2.getExtendedL3Domain().getModelKey().getObjectId();
                    // The endpoint IP entity is keyed by the next-hop IP, the ENDPOINT address
                    // type and the object id of the extended L3 domain, so the same IP in another
                    // domain resolves to a different entity.
                    String ipEntityGuid = GuidUtils.getIPEntityGuid(nextHop, IPAddressType.ENDPOINT, domainId);
                    logger.info("Looking for nexthop via EIP {}", ipEntityGuid);
                    SessionUtils sessionUtils = (new SessionUtils(source));
                    EndpointIPEntity eip = (EndpointIPEntity) sessionUtils.get(nsxtL2.getModelKey().getCustomerId(),
                            ipEntityGuid, ObjectType.ENDPOINT_IP_ENTITY, BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (eip != null && NullOrEmpty.isFalse(eip.getNumberedNetworkInterfaces())) {
                        // Only the first numbered interface in the entity's collection is used;
                        // other interfaces that hold the same IP are not considered.
                        final Reference ri = eip.getNumberedNetworkInterfaces().iterator().next();
                        final Vertex<Node> nicVertex = graph.getVertex(ri.getModelKey().getKey());
                        final Vertex<Node> routerVertex = getRouterVertex(nicVertex);
                        // If the interface or its router is not in the graph, nothing is added to
                        // the context and the method returns false.
                        if (nicVertex != null && routerVertex != null) {
                            addVerticesToContext(currNicVertex, l2Vertex, nicVertex, routerVertex, context);
                            return true;
                        }
                    } else {
                        logger.info("EIP {} doesnt have any nic", ipEntityGuid);
                    }
                }
        }
        return false;
    }

    private boolean isInternalRouterInterface(Vertex ri) {
        // Any vertex that is not a Node holding L3RouterInterfaceNode data is rejected, so the
        // stream filters can be given vertices of any kind.
        if (ri.getRawElement() instanceof Node && ((Node) ri.getRawElement()).getData() instanceof L3RouterInterfaceNode) {
                L3RouterInterfaceNode rawElement = (L3RouterInterfaceNode) ((Node) ri.getRawElement()).getData();
                return !rawElement.isUplink();
        }
        return false;
    }

    private boolean isL2(Vertex l2) {
        return l2.getRawElement() instanceof Node && ((Node) l2.getRawElement()).getData() instanceof L3L2NetworkNode;
    }

    private boolean isNSXTDr(Vertex vrf) {
        if (vrf.getRawElement() instanceof Node && ((Node) vrf.getRawElement()).getData() instanceof L3RouterNode) {
                L3RouterNode rawElement = (L3RouterNode) ((Node) vrf.getRawElement()).getData();
                // A router vertex qualifies only by its subtype list; L3RouterNode data alone is
                // not enough.
                return rawElement.getSubTypes().contains(ObjectType.NSXT_DISTRIBUTED_ROUTER);
        }
        return false;
    }
}
