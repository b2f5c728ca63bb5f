/*
 * Organises NSX-V layer-3 routing into a tree of admin domains and fills each domain's lookup
 * tables from a routing graph. The starting points are NAT-enabled edge-router VRFs. Each one is
 * mapped to a domain key, and getNsxFlowContextMkForVrf caches that mapping and records the
 * reverse link in vrfMkByDomainMk. buildDomainTree hangs each domain under the domain of the
 * nearest NAT-enabled VRF found through uplinks, or under root. populateSelfEntries then walks
 * internal links from each NAT VRF, tagging reachable VRFs and interfaces, and
 * populateDelegationLookupEntriesForNonGlobalDomain adds parent-delegation and HCX gateway
 * entries. The visited map is shared, so a VRF is claimed by at most one domain.
 */
package com.pelvanix.programs.layer3;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.EipBasedFlowLookupTable;
import com.pelvanix.model.core.ILayer3DomainAware;
import com.pelvanix.model.core.Layer3Domain;
import com.pelvanix.model.core.LookupEntry;
import com.pelvanix.model.core.NatDomain;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.layer3.L3RouterNode;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.Edge;
import com.pelvanix.model.graph.Graph;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.core.NsxFlowContext;
import com.pelvanix.programs.utils.DomainUniqueIdService;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.programs.utils.NsxAdminDomainUtils;
import com.pelvanix.storage.session.ISession;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

/**
 * NSX-V specialisation of the base admin-domain service; the base class holds the graph, the
 * session, the domain tree root and the caches used here.
 */
public class NsxvAdminDomainService extends BaseNsxAdminDomainService {

    /**
     * The visited map comes from the caller and populateSelfEntries writes to it in place, so VRFs
     * marked here stay marked for the caller.
     */
    NsxvAdminDomainService(
        final int cid,
        final Graph l3Graph,
        final ISession session,
        final Layer3Utils l3Utils,
        final Layer3DomainHelper l3DomainHelper,
        final DomainUniqueIdService uniqueIdService,
        final Map<ModelKey, Boolean> visited) {
        super(cid, l3Graph, session, l3Utils, l3DomainHelper, uniqueIdService, visited);
    }

    /**
     * Selects only nodes whose id parses to the LOGICAL_ROUTER object type, whose data is an
     * L3RouterNode, and which are both NAT enabled and typed as an NSX edge router; a null graph
     * yields an empty list.
     */
    @Override
    protected final List<Node> getStartingVrfsToProcess() {
        if (l3Graph == null) {
            return Collections.emptyList();
        }
        return l3Graph.getNodes(node -> {
            // Nodes with a missing id or data are rejected before ModelKey.create tries to parse
            // the id.
            if (node != null && !NullOrEmpty.isTrue(node.getId()) && node.getData() != null) {
                int objectType = ModelKey.create(node.getId()).getObjectType();
                if (objectType == ObjectType.LOGICAL_ROUTER_VALUE) { // object type of VRFs
                    Object obj = node.getData();
                    if (obj instanceof L3RouterNode) {
                        L3RouterNode routerNode = (L3RouterNode) obj;
                        return isNatEnabledVrfNode(node) && isNsxEdgeRouter(routerNode);
                    }
                }
                return false;
            }
            return false;
        });
    }

    /**
     * Edge routers are recognised by the VMW_EDGE_ROUTER subtype, not by the object type of the
     * node.
     */
    private boolean isNsxEdgeRouter(L3RouterNode routerNode) {
        return routerNode.getSubTypes().contains(ObjectType.VMW_EDGE_ROUTER);
    }


    /**
     * Memoised per VRF through computeIfAbsent, and Optional.absent() is a non-null value, so a
     * failed lookup is cached too and is not retried. On each miss it also records domain key to
     * VRF key in vrfMkByDomainMk, which populateSelfEntries later reads.
     */
    @Override
    protected final Optional<ModelKey> getNsxFlowContextMkForVrf(ModelKey natEnabledVrfMk) {
        return nsxFlowContextMkByVrfMk.computeIfAbsent(natEnabledVrfMk, mk -> {
            try {
                // Any exception here, including a failed cast when the stored entity is not a
                // LogicalRouter, is caught below, logged, and turned into absent.
                final LogicalRouter vrf =
                    (LogicalRouter) session.get(mk, BaseCoreEntity.PropertyName._canonical.name()).get();
                if (vrf == null) {
                    return Optional.absent();
                }
            /*
                1. If the vrf belongs to a non-root domain, use that domain
                2. else create a new layer3 domain model key for it
             */
                if (vrf.getLayer3Domain() != null
                    && !vrf.getLayer3Domain().getModelKey().equals(root.flowContext)) {
                    vrfMkByDomainMk.put(vrf.getLayer3Domain().getModelKey(), mk);
                    return Optional.of(vrf.getLayer3Domain().getModelKey());
                } else {
                    // Because of the cache above, this runs at most once per VRF for a given
                    // service instance.
                    ModelKey natDomainMk = sessionUtils.getOrCreateModelKey(cid, GuidUtils.getLayer3Guid(),
                        ObjectType.LAYER3_DOMAIN);
                    vrfMkByDomainMk.put(natDomainMk, mk);
                    return Optional.of(natDomainMk);
                }
            } catch (Exception e) {
                logger.error("Error in fetching nsxv nat enabled vrf {}", mk, e);
            }
            return Optional.absent();
        });
    }

    /**
     * The default result holds a single lookup entry that delegates to the global domain.
     */
    @Override
    protected final IAdminDomainService.Result getDefaultResult() {
        return getResult(
            Sets.newHashSet(NsxAdminDomainUtils.getDefaultLookupEntry(new Reference(globalDomainMk))));
    }

    /**
     * Visits every non-root domain in the order of the in-order traversal. For each one it
     * resolves the Layer3Domain, attaches its NAT VRF and name, creates the NAT domain, and then
     * walks depth-first through internal interfaces into non-NAT VRFs. With the shared visited
     * map, a VRF reachable from two NAT VRFs goes to whichever domain is reached first.
     */
    @Override
    protected final void populateSelfEntries() throws Exception {
        if (NullOrEmpty.isTrue(root.children)) {
            return;
        }
        // The traversal order decides which domain claims a VRF that several domains can reach.
        Queue<DomainNode> inOrder = getInorderTraversalOfDomainMap();
        for (DomainNode node : inOrder) {
            if (node.isRoot()) {
                continue;
            }
            // Domains that do not resolve to a Layer3Domain, or that have no recorded NAT VRF, get
            // no self entries.
            NsxFlowContext nsxFlowContext = getOrCreateNsxFlowContext(node.flowContext).orNull();
            if (nsxFlowContext == null || !(nsxFlowContext instanceof Layer3Domain)) {
                continue;
            }

            Layer3Domain nsxvFlowContext = (Layer3Domain) nsxFlowContext;
            ModelKey natVrfMk = vrfMkByDomainMk.get(node.flowContext);
            if (natVrfMk == null) {
                continue;
            }

            Reference natVrfRef = new Reference(natVrfMk);
            nsxvFlowContext.setVrf(natVrfRef);

            /*
                1. For each NAT enabled VRF, create a NAT Domain object
                2. Traverse and find all the internal networks reachable from the nat enabled vrf
                3. Link every internal vrf to the NAT domain
             */

            Node n = l3Graph.getNode(natVrfMk.getKey());
            // A NAT VRF missing from the graph is marked visited so that later walks do not pick
            // it up.
            if (n == null || n.getData() == null) {
                visited.put(natVrfMk, true);
                continue;
            }

            if (n.getData() instanceof L3RouterNode) {
                String name = ((L3RouterNode) n.getData()).getName();
                if (NullOrEmpty.isFalse(name)) {
                    nsxvFlowContext.setName(name);
                }
            }

            // Failing to create a NAT domain key or a NAT domain also marks the VRF visited and
            // skips the domain.
            ModelKey natDomainMk = getOrCreateNatDomainMkByVrf(natVrfMk).orNull();
            if (natDomainMk == null) {
                visited.put(natVrfMk, true);
                continue;
            }
            NatDomain natDomain = getOrCreateNatDomain(natDomainMk).orNull();
            if (natDomain == null) {
                visited.put(natVrfMk, true);
                continue;
            }

            // Records admin domain to NAT domain only once both exist, so the mapping never points
            // at a NAT domain that failed.
            adminDomainToNatDomainMapping.put(node.flowContext, natDomainMk);
            natDomain.setVrf(natVrfRef);
            natDomain.setName(nsxvFlowContext.getName());

            Reference nsxvAdminDomainRef = new Reference(node.flowContext);
            Reference natDomainRef = new Reference(natDomainMk);

            // Depth-first stack seeded with the NAT VRF itself, so the NAT VRF is tagged as part
            // of its own domain.
            Stack<Node> stack = new Stack<>();
            stack.push(n);

            Set<LookupEntry> selfLookupEntries = new HashSet<>();
            Set<ModelKey> ris = new HashSet<>();

            while (!stack.isEmpty()) {
                Node curr = stack.pop();
                if (curr == null || NullOrEmpty.isTrue(curr.getId())) {
                    continue;
                }
                final ModelKey currMk = ModelKey.create(curr.getId());
                // The visited map is shared across domains, which is how a VRF already claimed by
                // an earlier domain is kept out of this one.
                if (visited.containsKey(currMk)) {
                    continue;
                }
                visited.put(currMk, true);

                // The VRF is marked visited even when no domain-aware entity is found for it, so
                // it is not retried.
                ILayer3DomainAware currVrf = getChildNode(currMk).orNull();
                if (currVrf == null) {
                    continue;
                }
                currVrf.setLayer3Domain(nsxvAdminDomainRef);
                currVrf.setNatDomain(natDomainRef);

                // Persists the VRF with its new layer-3 and NAT domain references before its
                // neighbours are explored.
                session.store(cid, BaseCoreEntity.PropertyName._canonical.name(), currVrf, ctx);

                Set<Reference> internalRIs = sortReferencesByObjectId(
                    l3Utils.getInternalRouterInterfaces(currMk));
                // A VRF with no internal interfaces adds no children and no lookup entries,
                // because the continue also skips the addAll at the end of the loop.
                if (NullOrEmpty.isTrue(internalRIs)) {
                    continue;
                }
                Set<ModelKey> internalRIMks = Reference.toModelKeys(internalRIs);
                ris.addAll(internalRIMks);
                for (ModelKey riMk : internalRIMks) {
                    addDomainAwareChild(nsxvAdminDomainRef, natDomainRef, riMk.getKey());
                }
                // The keys are edges whose target nodes become domain-aware children; the values
                // list the edges from an interface out to neighbouring VRFs.
                Map<Edge, List<Edge>> connectivityMap = l3Utils.getConnectivityMap(currMk, internalRIs);
                for (Edge e : connectivityMap.keySet()) {
                    addDomainAwareChild(nsxvAdminDomainRef, natDomainRef, e.getToNodeId());
                }
                for (List<Edge> riToVrfs : connectivityMap.values()) {
                    for (Edge e : riToVrfs) {
                        if (NullOrEmpty.isFalse(e.getToNodeId())) {
                            ModelKey childVrfMk = ModelKey.create(e.getToNodeId());
                            if (visited.containsKey(childVrfMk)) {
                                continue;
                            }
                            // Stops the walk at a node whose key equals the parent domain's key.
                            if (childVrfMk.equals(node.parentFlowContext.flowContext)) {
                                continue;
                            }
                            Node childVrfNode = l3Graph.getNode(e.getToNodeId());
                            // A NAT-enabled neighbour starts its own domain, so it is a boundary
                            // and is not pushed.
                            if (childVrfNode == null || isNatEnabledVrfNode(childVrfNode)) {
                                continue;
                            }
                            stack.push(childVrfNode);
                            // Only interfaces that lead to a VRF that was pushed are added as
                            // children and collected.
                            addDomainAwareChild(nsxvAdminDomainRef, natDomainRef, e.getFromNodeId());
                            ris.add(ModelKey.create(e.getFromNodeId()));
                        }
                    }
                }
                // Lookup entries are built from this VRF's internal interfaces only, and are
                // gathered across the whole walk.
                selfLookupEntries.addAll(
                    getFlowLookupContextTable(nsxvAdminDomainRef, internalRIMks).getLookupEntries());
            }

            ((EipBasedFlowLookupTable) nsxvFlowContext.getFlowLookupTable()).setLookupEntries(selfLookupEntries);
            nsxvFlowContext.setRouterInterfaces(Reference.toReferences(ris));
        }
    }

    /**
     * The global table holds only the default entry that points at the global domain.
     */
    @Override
    protected final Set<LookupEntry> getLookupEntriesForGlobalLookupTableImpl() {
        logger.info("Populate Global lookup entries for gloabl domain {}", root.flowContext);
        return Sets.newHashSet(NsxAdminDomainUtils.getDefaultLookupEntry(new Reference(globalDomainMk)));
    }

    /**
     * Skips the root and the global domain. For each remaining domain it copies the HCX gateway
     * entries from its direct children, then adds a default entry that delegates to its parent
     * domain.
     */
    @Override
    protected final void populateDelegationLookupEntriesForNonGlobalDomain() {
        Stack<DomainNode> postOrder = getPostOrderTraversalOfDomainMap();
        while (!postOrder.isEmpty()) {
            DomainNode node = postOrder.pop();
            if (node == null || node.isRoot() ||  globalDomainMk.equals(node.flowContext)) { // skip global admin domain
                continue;
            }

            NsxFlowContext currFlowContext = getOrCreateNsxFlowContext(node.flowContext).orNull();
            if (currFlowContext == null || currFlowContext.getFlowLookupTable() == null) { // skip if no flow lookup
                continue;
            }

            // Copies come only from direct children; a child without a flow lookup table
            // contributes nothing.
            for(DomainNode child: node.children) {
                NsxFlowContext childFlowContext = getOrCreateNsxFlowContext(child.flowContext).orNull();
                if (childFlowContext == null || childFlowContext.getFlowLookupTable() == null) { // skip if lookup entries are not generated
                    continue;
                }
                Set<LookupEntry> hcxL2eGatewayEntries =  ((EipBasedFlowLookupTable) childFlowContext.getFlowLookupTable())
                    .getLookupEntries().stream().filter(L2ExtensionAdminDomainUtils::isHcxGatewayEntry).collect(Collectors.toSet());

                ((EipBasedFlowLookupTable) currFlowContext.getFlowLookupTable()).getLookupEntries().addAll(hcxL2eGatewayEntries);
            }

            logger.info("Populate delegation entries for nsx admin domain {}", node.flowContext);
            // A domain without a parent key gets no delegation entry; its inherited HCX entries
            // stay.
            if (node.parentFlowContext == null || node.parentFlowContext.flowContext == null) {
                continue;
            }
            ((EipBasedFlowLookupTable) currFlowContext.getFlowLookupTable()).getLookupEntries().add(
                NsxAdminDomainUtils.getDefaultLookupEntry(new Reference(node.parentFlowContext.flowContext)));
        }
    }

    /**
     * For each starting VRF, searches depth-first along uplink interfaces until the first
     * NAT-enabled VRF is found; the domain of that VRF becomes the parent, otherwise the root
     * does. A domain that already has a parent keeps it and logs a warning, so the first VRF
     * processed wins.
     */
    @Override
    protected final void buildDomainTree(final List<Node> vrfsToProcess) throws Exception {
        for (Node natEnabledVrfNode : vrfsToProcess) {
            if (NullOrEmpty.isTrue(natEnabledVrfNode.getId()) || natEnabledVrfNode.getData() == null) {
                continue;
            }
            ModelKey natEnabledVrfMk = ModelKey.create(natEnabledVrfNode.getId());

            Stack<Node> stack = new Stack<>();
            // Visit marks are local to each starting VRF and separate from the shared visited map,
            // so the same upstream VRFs can be searched again for every start.
            Map<ModelKey, Boolean> localVisited = new HashMap<>();
            stack.push(natEnabledVrfNode);

            ModelKey natDomainMk = getNsxFlowContextMkForVrf(natEnabledVrfMk).orNull();
            if (natDomainMk == null) {
                continue;
            }
            DomainNode natDomainNode = root.getOrCreate(natDomainMk);
            if (natDomainNode.parentFlowContext != null) {
                logger.warn("For NAT Domain {} parent domain {} already set",
                    natDomainNode.flowContext, natDomainNode.parentFlowContext);
                continue;
            }
            ModelKey natEnabledParentVrfMk = null;
            // The search ends as soon as a NAT-enabled parent is found or the stack runs out.
            while (natEnabledParentVrfMk == null && !stack.isEmpty()) {
                Node n = stack.pop();
                if (NullOrEmpty.isTrue(n.getId()) || n.getData() == null) {
                    continue;
                }
                final ModelKey vrfMk = ModelKey.create(n.getId());
                if (localVisited.containsKey(vrfMk)) {
                    continue;
                }
                localVisited.put(vrfMk, true);
                Set<Reference> uplinkRIs =
                    sortReferencesByObjectId(l3Utils.getUplinkRouterInterfaces(vrfMk));
                if (NullOrEmpty.isTrue(uplinkRIs)) {
                    continue;
                }

                Map<Edge, List<Edge>> connectivityMap
                    = l3Utils.getConnectivityMap(vrfMk, uplinkRIs);

                for (List<Edge> v : connectivityMap.values()) {
                    for (Edge e : v) {
                        if (NullOrEmpty.isFalse(e.getToNodeId())) {
                            ModelKey uplinkVrfMk = ModelKey.create(e.getToNodeId());
                            if (localVisited.containsKey(uplinkVrfMk)) {
                                continue;
                            }
                            Node uplinkVrfNode = l3Graph.getNode(e.getToNodeId());
                            if (uplinkVrfNode == null) {
                                continue;
                            }
                            // The starting VRF is already in localVisited, so it cannot be chosen
                            // as its own parent.
                            if (isNatEnabledVrfNode(uplinkVrfNode)) {
                                natEnabledParentVrfMk = uplinkVrfMk;
                                break;
                            }
                            stack.push(uplinkVrfNode);
                        }
                    }
                }
            }
            DomainNode parentDomainNode;
            // When no NAT-enabled uplink is found, or the parent VRF has no domain key, the domain
            // is attached directly to the root.
            if (natEnabledParentVrfMk == null) {
                parentDomainNode = this.root;
            } else {
                ModelKey parentDomainMk = getNsxFlowContextMkForVrf(natEnabledParentVrfMk).orNull();
                if (parentDomainMk != null) {
                    parentDomainNode = this.root.getOrCreate(parentDomainMk);
                } else {
                    parentDomainNode = this.root;
                }
            }

            // If detectCycle reports that this parent would close a cycle, the domain falls back
            // to the root.
            if (detectCycle(natDomainMk, parentDomainNode)) {
                logger.info("Cycle detected for child domain {} and parent domain {}", natDomainMk,
                    parentDomainNode.flowContext);
                parentDomainNode = this.root;
            }

            // The child list and the parent pointer are set together so that both traversals see
            // the same tree.
            parentDomainNode.children.add(natDomainNode);
            natDomainNode.parentFlowContext = parentDomainNode;
        }
    }

    /**
     * Unlike the start selection, this does not require the edge-router subtype, so NAT-enabled
     * routers of any kind act as domain boundaries and parents.
     */
    private boolean isNatEnabledVrfNode(Node node) {
        Object obj = node.getData();
        return obj != null && obj instanceof L3RouterNode
            && ((L3RouterNode) obj).isNatEnabled();
    }
}
