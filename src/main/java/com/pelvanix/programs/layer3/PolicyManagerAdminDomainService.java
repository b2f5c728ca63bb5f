/*
 * Builds a tree of flow-context domains for the policy-manager routers in a layer-3 graph and
 * fills each domain's lookup table. Provider routers are picked from the graph and placed under
 * the root, and network routers reached by outgoing edges from a provider become that provider's
 * children. populateSelfEntries then walks the tree, records each router on its flow context and
 * builds IPv4 lookup entries from the segments linked to that router.
 * populateDelegationLookupEntriesForNonGlobalDomain copies each domain's children's non-default
 * entries into it and adds a default entry pointing to its parent. The caches
 * nsxFlowContextMkByVrfMk and vrfMkByDomainMk are filled by getNsxFlowContextMkForVrf during
 * buildDomainTree, and populateSelfEntries can only find routers whose keys were recorded there.
 */
package com.pelvanix.programs.layer3;

import com.google.common.base.Optional;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.EipBasedFlowLookupTable;
import com.pelvanix.model.core.FlowContext;
import com.pelvanix.model.core.ILayer3DomainAware;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.LookupEntry;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.layer3.L3RouterNode;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.graph.Edge;
import com.pelvanix.model.graph.Graph;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.core.NsxFlowContext;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerSegment;
import com.pelvanix.programs.utils.DomainUniqueIdService;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.programs.utils.NsxAdminDomainUtils;
import com.pelvanix.storage.session.ISession;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

public final class PolicyManagerAdminDomainService extends BaseNsxAdminDomainService {

    /**
     * Passes every collaborator, including the shared visited map, straight to the base class.
     */
    PolicyManagerAdminDomainService(int cid, Graph l3Graph, ISession session, Layer3Utils l3Utils,
            Layer3DomainHelper l3DomainHelper, DomainUniqueIdService uniqueIdService,
            Map<ModelKey, Boolean> visited) {
        super(cid, l3Graph, session, l3Utils, l3DomainHelper, uniqueIdService, visited);
    }

    /**
     * Selects graph nodes whose key parses to the logical-router object type and whose data is an
     * L3RouterNode with the provider subtype. Returns an empty list when there is no graph.
     */
    @Override
    protected final List<Node> getStartingVrfsToProcess() {

        if (l3Graph == null) {
            return Collections.emptyList();
        }

        return l3Graph.getNodes(n -> {

            // Nodes without an id or data are dropped here, because ModelKey.create needs the id
            // and the subtype check needs the data.
            if (n == null || NullOrEmpty.isTrue(n.getId()) || n.getData() == null) {
                return false;
            }

            int ot = ModelKey.create(n.getId()).getObjectType();

            // 96: router object type
            if (ot == ObjectType.LOGICAL_ROUTER_VALUE) {
                Object obj = n.getData();
                if (obj instanceof L3RouterNode) {
                    L3RouterNode routerNode = (L3RouterNode) obj;
                    return isProviderRouter(routerNode);
                }
            }
            return false;
        });
    }

    @Override
    protected final IAdminDomainService.Result getDefaultResult() {
        return new IAdminDomainService.Result();
    }

    /**
     * Links each provider's flow context under the root, and each of its network routers' flow
     * contexts under that provider. A provider whose flow-context key cannot be resolved is
     * skipped together with all of its network routers, and a network router without a key is
     * skipped on its own.
     */
    @Override
    protected final void buildDomainTree(List<Node> providerVRFs) throws Exception {

        for (Node providerVRF : providerVRFs) {

            if (NullOrEmpty.isTrue(providerVRF.getId()) || providerVRF.getData() == null) {
                continue;
            }

            ModelKey providerVrfMk = ModelKey.create(providerVRF.getId());

            ModelKey providerDomainMk = getNsxFlowContextMkForVrf(providerVrfMk).orNull();

            if (providerDomainMk == null) {
                continue;
            }

            DomainNode provideDomain = root.getOrCreate(providerDomainMk);
            provideDomain.parentFlowContext = root;
            root.children.add(provideDomain);

            Set<ModelKey> networkVrfs = getAllNetworkRoutersForProvider(providerVrfMk);

            for (ModelKey networkVrf : networkVrfs) {
                ModelKey networkDomainMk = getNsxFlowContextMkForVrf(networkVrf).orNull();

                if (networkDomainMk == null) {
                    continue;
                }

                DomainNode networkDomain = root.getOrCreate(networkDomainMk);
                // parentFlowContext is overwritten on each assignment, so if getOrCreate returns a
                // node that already exists, the last provider to reach it becomes its parent.
                networkDomain.parentFlowContext = provideDomain;
                provideDomain.children.add(networkDomain);

            }
        }
    }

    /**
     * Returns at once if the root has no children. Otherwise it maps each domain back to its
     * router through vrfMkByDomainMk and processes that router's graph node. Domains with no
     * recorded router or no graph node are skipped.
     */
    @Override
    protected final void populateSelfEntries() throws Exception {

        if (NullOrEmpty.isTrue(root.children)) {
            return;
        }

        Queue<DomainNode> inOrder = getInorderTraversalOfDomainMap();
        // This is a new map made on each call, separate from the one given to the constructor, so
        // each router is processed at most once per call.
        Map<ModelKey, Boolean> visited = new HashMap<>();

        for (DomainNode node : inOrder) {
            if (node.isRoot()) {
                continue;
            }

            ModelKey vrfMk = vrfMkByDomainMk.get(node.flowContext);

            if (vrfMk == null) {
                continue;
            }

            Node vrfNode = l3Graph.getNode(vrfMk.getKey());

            if (vrfNode == null) {
                continue;
            }

            processVrfNode(vrfNode, node.flowContext, visited);
        }
    }

    /**
     * Resolves the flow-context key for a router and caches it. On the first call for a key, it
     * reads the router's GUIDs from the config store, derives the policy-manager flow-context
     * GUID, and gets or creates its model key. Absent results, including those from exceptions,
     * are cached as well, so a router that fails once is not looked up again.
     */
    @Override
    protected final Optional<ModelKey> getNsxFlowContextMkForVrf(ModelKey vrfMk) {

        return nsxFlowContextMkByVrfMk.computeIfAbsent(vrfMk, mk -> {
            try {
                String nsxtFlowContextGuid = getPolicyManagerFlowContextGuid(vrfMk);

                if (NullOrEmpty.isTrue(nsxtFlowContextGuid)) {
                    return Optional.absent();
                }

                // Get flow context mk
                ModelKey nsxtAdminDomainMk = sessionUtils.getOrCreateModelKey(cid,
                        nsxtFlowContextGuid, ObjectType.POLICYMANAGER_FLOW_CONTEXT);

                // This reverse mapping is the only way populateSelfEntries finds the router for a
                // domain.
                vrfMkByDomainMk.put(nsxtAdminDomainMk, mk);

                return Optional.of(nsxtAdminDomainMk);

            } catch (Exception e) {
                logger.error("Error in fetching aws flow context for vrf {}", vrfMk, e);
                return Optional.absent();
            }
        });
    }

    /**
     * This service adds no entries to the global lookup table.
     */
    @Override
    protected final Set<LookupEntry> getLookupEntriesForGlobalLookupTableImpl() {
        return Collections.emptySet();
    }

    /**
     * Handles every non-root domain except the global one. It appends each child's lookup entries,
     * minus the child's default entry, to the domain's own table. It then adds a default entry
     * that delegates to the parent domain. Domains or children that have no flow context or no
     * lookup table are skipped.
     */
    @Override
    protected final void populateDelegationLookupEntriesForNonGlobalDomain() throws Exception {

        Stack<DomainNode> postOrder = getPostOrderTraversalOfDomainMap();

        while (!postOrder.isEmpty()) {
            DomainNode node = postOrder.pop();

            if (node == null || node.isRoot() || globalDomainMk.equals(node.flowContext)) {
                continue;
            }

            // Copy lookup entries from child to parent
            NsxFlowContext currFlowContext =
                    getOrCreateNsxFlowContext(node.flowContext).orNull();

            if (currFlowContext == null || currFlowContext.getFlowLookupTable() == null) {
                continue;
            }

            // Add children lookup entries
            for (DomainNode child : node.children) {
                NsxFlowContext childFlowContext =
                        getOrCreateNsxFlowContext(child.flowContext).orNull();

                if (childFlowContext == null || childFlowContext.getFlowLookupTable() == null) {
                    continue;
                }

                ((EipBasedFlowLookupTable) currFlowContext.getFlowLookupTable()).getLookupEntries()
                        .addAll(NsxAdminDomainUtils
                                .removeDefaultLookupEntry(
                                        ((EipBasedFlowLookupTable) childFlowContext
                                                .getFlowLookupTable()).getLookupEntries()));

            }

            // Create delegation lookup entry. Default lookup entry of the parent
            if (node.parentFlowContext != null && node.parentFlowContext.flowContext != null) {
                ((EipBasedFlowLookupTable) currFlowContext.getFlowLookupTable()).getLookupEntries()
                        .add(NsxAdminDomainUtils.getDefaultLookupEntry(
                                new Reference(node.parentFlowContext.flowContext)));
            }

        }
    }

    /**
     * Returns early for nodes without the provider or network subtype, for routers already
     * visited, and for routers whose flow context cannot be obtained. Otherwise it points the flow
     * context at the router, copies over a non-empty router name, and registers the router and
     * each of its segments under the flow context and the global NAT domain. Finally it rebuilds
     * the lookup table from those segments.
     */
    private void processVrfNode(Node vrfNode, ModelKey flowContextMk,
            Map<ModelKey, Boolean> visited) throws Exception {

        // Check if the vrf node is a provider/network router of policy manager
        if (!isPolicyManagerRouter(vrfNode)) {
            logger.info("Skip processing: Vrf {} is not policy manager router", vrfNode.getId());
            return;
        }

        ModelKey vrfMk = ModelKey.create(vrfNode.getId());

        // Check if its visited already
        if (visited.containsKey(vrfMk)) {
            logger.info("Skip processing: Vrf {} is already visited", vrfMk);
            return;
        }

        // The router is marked visited before its flow context is fetched, so a router whose flow
        // context is missing is not retried in the same pass.
        visited.put(vrfMk, true);

        // Get the flow context
        NsxFlowContext nsxtFlowContext = getOrCreateNsxFlowContext(flowContextMk).orNull();

        if (nsxtFlowContext == null) {
            return;
        }

        // Build the entities as well as the flow context
        // ------------------------------------------
        // VRF Node
        // ------------------------------------------
        // Add vrf to vrf set of the flow context
        nsxtFlowContext.setVrf(new Reference(vrfMk));

        // Update the flow context name
        if (vrfNode.getData() != null && vrfNode.getData() instanceof L3RouterNode) {
            String name = ((L3RouterNode) vrfNode.getData()).getName();

            if (NullOrEmpty.isFalse(name)) {
                nsxtFlowContext.setName(name);
            }
        }

        Reference nsxtFlowContextRef = sessionUtils.createRef(cid,
                nsxtFlowContext.getObjectGuid(), ObjectType.POLICYMANAGER_FLOW_CONTEXT);

        addVrf(nsxtFlowContextRef, globalNatDomainRef, vrfNode.getId());

        // ------------------------------------------
        // Segment/Subnet nodes
        // ------------------------------------------
        Set<ModelKey> segments = getSegmentsForVrf(vrfMk);

        // When the router has no segments, the flow context keeps whatever lookup table it already
        // had.
        if (NullOrEmpty.isTrue(segments)) {
            return;
        }

        for (ModelKey segment : segments) {
            addDomainAwareChild(nsxtFlowContextRef, globalNatDomainRef, segment.getKey());
        }

        nsxtFlowContext.setFlowLookupTable(
                getFlowLookupContextTableForSegments(nsxtFlowContextRef, segments));
    }

    /**
     * Starts from the stored table of the flow context, or from a new one if there is none. It
     * keeps only HCX gateway entries whose connection entity still exists, then adds one entry for
     * each IPv4 network address of each segment. For example, a segment with two IPv4 addresses
     * and no extending domain yields two entries, each built from one address and this flow
     * context's reference.
     */
    private EipBasedFlowLookupTable getFlowLookupContextTableForSegments(Reference nsxFlowContext,
            Set<ModelKey> segments) {

        FlowContext<EipBasedFlowLookupTable> nsxFlowContextEntity =
                getFlowContextInfo(nsxFlowContext.getModelKey()).orNull();

        EipBasedFlowLookupTable lookupTable =
                nsxFlowContextEntity == null ? new EipBasedFlowLookupTable()
                        : nsxFlowContextEntity.getFlowLookupTable();

        if (lookupTable == null) {
            lookupTable = new EipBasedFlowLookupTable();
        }

        Set<LookupEntry> lookupEntries = lookupTable.getLookupEntries().stream()
                .filter(L2ExtensionAdminDomainUtils::isHcxGatewayEntry) // Keep the hcx gateway entries
                // Keep only entries whose connection entity still exists
                .filter(le -> checkEntityExistence(new Reference(new ModelKey(le.getConnectionId()))))
                .collect(Collectors.toSet());

        if (NullOrEmpty.isFalse(segments)) {

            for (ModelKey mk : segments) {

                ILayer3DomainAware domainAware = getChildNode(mk).orNull();

                // Child nodes that are not policy-manager segments contribute no entries.
                if (domainAware == null || !(domainAware instanceof PolicyManagerSegment)) {
                    continue;
                }

                PolicyManagerSegment segment = (PolicyManagerSegment) domainAware;

                if (NullOrEmpty.isFalse(segment.getNetworkAddresses())) {

                    for (IpAddress ip : segment.getNetworkAddresses()) {

                        // Null, empty and non-IPv4 addresses are skipped.
                        if (ip == null || NullOrEmpty.isTrue(ip.getIpAddress())
                                || !IpAddressUtils.isIPv4Address(ip.getIpAddress())) {
                            continue;
                        }

                        // Check if there is a remote domain like hcx that is extending this segment
                        Reference extendedL3DomainForL2 =
                                getExtendedL3DomainForL2(segment);

                        if (extendedL3DomainForL2 != null) {
                            lookupEntries
                                    .add(NsxAdminDomainUtils.getLookupEntry(ip, extendedL3DomainForL2));
                        } else {
                            lookupEntries
                                    .add(NsxAdminDomainUtils.getLookupEntry(ip, nsxFlowContext));
                        }
                    }
                }
            }
        }

        // The whole entry set is replaced, so entries not kept by the filters above are dropped.
        lookupTable.setLookupEntries(lookupEntries);

        return lookupTable;

    }

    /**
     * Follows outgoing edges from the provider to logical-router nodes, other than the provider
     * itself, that are in the graph and carry the network subtype. The keys are collected into a
     * set, so several edges to the same router yield one key.
     */
    private Set<ModelKey> getAllNetworkRoutersForProvider(ModelKey providerVrf) {

        List<Edge> providerToNetworkVrfEdges =
                l3Graph.getOutgoingEdges(providerVrf.getKey(), e -> {
                    if (e == null || NullOrEmpty.isTrue(e.getToNodeId())) {
                        return false;
                    }

                    ModelKey vrfMK = ModelKey.create(e.getToNodeId());

                    int objectType = vrfMK.getObjectType();

                    // 96: router object type
                    if (objectType == ObjectType.LOGICAL_ROUTER_VALUE
                            && !vrfMK.equals(providerVrf)) {

                        Node n = l3Graph.getNode(vrfMK.getKey());

                        if (n != null && n.getData() != null
                                && n.getData() instanceof L3RouterNode) {
                            return isNetworkRouter((L3RouterNode) n.getData());
                        }
                    }

                    return false;
                });

        if (NullOrEmpty.isTrue(providerToNetworkVrfEdges)) {
            return Collections.emptySet();
        }

        return providerToNetworkVrfEdges.stream().map(e -> ModelKey.create(e.getToNodeId()))
                .collect(Collectors.toSet());
    }

    /**
     * Returns the keys of every target of an outgoing edge whose key has the policy-manager
     * segment type. Unlike the router search, it does not check that the target node exists in the
     * graph.
     */
    private Set<ModelKey> getSegmentsForVrf(ModelKey vrf) {

        List<Edge> providerToNetworkVrfEdges = l3Graph.getOutgoingEdges(vrf.getKey(), e -> {
            if (e == null || NullOrEmpty.isTrue(e.getToNodeId())) {
                return false;
            }

            ModelKey vrfMK = ModelKey.create(e.getToNodeId());

            int objectType = vrfMK.getObjectType();

            // 950: policy manager segment object type
            return (objectType == ObjectType.POLICYMANAGER_SEGMENT_VALUE);
        });

        if (NullOrEmpty.isTrue(providerToNetworkVrfEdges)) {
            return Collections.emptySet();
        }

        return providerToNetworkVrfEdges.stream().map(e -> ModelKey.create(e.getToNodeId()))
                .collect(Collectors.toSet());

    }

    /**
     * A node counts as a policy-manager router only if its data is an L3RouterNode with the
     * provider or network subtype.
     */
    private boolean isPolicyManagerRouter(Node vrfNode) {

        if (vrfNode.getData() != null && vrfNode.getData() instanceof L3RouterNode) {
            L3RouterNode n = (L3RouterNode) vrfNode.getData();
            return isProviderRouter(n) || isNetworkRouter(n);
        }

        return false;
    }

    /**
     * Assumes getSubTypes never returns null, since contains is called on the result directly.
     */
    private boolean isProviderRouter(L3RouterNode routerNode) {
        return routerNode.getSubTypes().contains(ObjectType.POLICYMANAGER_PROVIDER);
    }

    private boolean isNetworkRouter(L3RouterNode routerNode) {
        return routerNode.getSubTypes().contains(ObjectType.POLICYMANAGER_NETWORK);
    }

    /**
     * Returns null when the config store has no GUID for the router's object id. Otherwise only
     * the first GUID in iteration order is used to derive the flow-context GUID.
     */
    private String getPolicyManagerFlowContextGuid(ModelKey vrfMk) throws Exception {

        Iterable<String> guids = session.getConfigStore()
                .getObjectGUIDForId(cid, vrfMk.getObjectId()).get();

        if (NullOrEmpty.isTrue(guids)) {
            return null;
        }

        return GuidUtils.getPolicyManagerFlowContextGuid(guids.iterator().next());
    }

}
