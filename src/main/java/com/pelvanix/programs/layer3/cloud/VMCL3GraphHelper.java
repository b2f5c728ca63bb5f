package com.pelvanix.programs.layer3.cloud;

import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.layer3.L3RouterNode;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.interfaces.ILogicalRouter;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programlibrary.graphbuilders.DefaultGraphBuilder;
import com.pelvanix.storage.session.IReadSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VMC network L3 Graph helper
 */
class VMCL3GraphHelper implements ICloudLayer3RouterGraphHelper {

    private static final Logger logger = LoggerFactory.getLogger(VMCL3GraphHelper.class.getName());

    @Override
    public void build(IReadSession session,
                      DefaultGraphBuilder graphBuilder,
                      ILogicalRouter logicalRouter) throws Exception {

        // A router that is neither a VMC network nor a VMC provider adds nothing to the graph.
        if (logicalRouter.isVMCNetwork()) {

            buildNetworkLRGraph(session, graphBuilder, logicalRouter);

        } else if (logicalRouter.isVMCProvider()) {

            buildProviderLRGraph(session, graphBuilder, logicalRouter);
        }
    }

    /**
     * Build a VMC-Network LR graph.
     *
     * <p><b>Nodes:</b>
     *
     *     <ol>
     *         <li>The VMC Network LR itself.</li>
     *         <li>DirectlyConnected Segments: Segments should have already populated in the Graph. Verify if
     *         they are present and in positive case add the Edge among them and VMC LR.</li>
     *
     *      </ol>
     * <p><b>Edges:</b>
     * For each present segment we will add two edges:
     * <ol>
     *     <li>Network LR --> Segment</li>
     *     <li>Segment --> Network LR</li>
     * </ol>
     *
     * @param session       Storage read session used to send the queries.
     * @param graphBuilder  Layer 3 graph builder
     * @param logicalRouter Network Logical Router
     */
    private void buildNetworkLRGraph(IReadSession session,
                                     DefaultGraphBuilder graphBuilder,
                                     ILogicalRouter logicalRouter) throws Exception {
        // 1 Add self, VMC-Network Logical Router
        String networkLRMk = logicalRouter.getModelKey().getKey();

        // 1.1 Model Node
        Node<L3RouterNode> node = graphBuilder.getOrCreateNode(logicalRouter.getModelKey().getKey());
        // Existing node data is reused so fields set earlier are kept; key, name and subtypes are
        // overwritten below.
        L3RouterNode routerNode = node.getData() == null ? new L3RouterNode() : (L3RouterNode) node.getData();
        routerNode.setKey(networkLRMk);
        routerNode.setName(logicalRouter.getName());
        // Subtypes are replaced, not merged with any earlier ones.
        routerNode.setSubTypes(Sets.newHashSet(ObjectType.POLICYMANAGER_NETWORK));
        node.setData(routerNode);
        graphBuilder.addNode(node);

        // 2. Segments: VMC Network is directly connected to Segments. Since Segments are added to Graph early on,
        // verify if the edges associated with Network and Segment should be added or not.
        for (Reference segmentRef : logicalRouter.getDirectlyConnectedNetworks()) {
            // 2.1 Model edges. If Segment doesn't exist ignore it.
            String segmentMk = segmentRef.getModelKey().getKey();
            // Segments are never created here; a segment not already in the graph gets no edges.
            if (graphBuilder.isNodeExist(segmentMk) && graphBuilder.isNodeExist(networkLRMk)) {
                graphBuilder.addDirectedEdge(networkLRMk, segmentMk);
                // Edges go both ways so the path can be followed from either side.
                graphBuilder.addDirectedEdge(segmentMk, networkLRMk); //Reverse
            }
        }
    }

    /**
     * Build a VMC-Provider LR graph.
     *
     * <p><b>Nodes:</b>
     *
     *     <ol>
     *         <li>The VMC Provider LR itself, carrying the provider's VpnService.</li>
     *         <li>DirectlyConnectedGateways: Network LRs.</li>
     *
     *      </ol>
     * <p><b>Edges:</b>
     * For each Network LR we will add two edges:
     * <ol>
     *     <li>Provider LR --> Network LR</li>
     *     <li>Network LR --> Provider LR</li>
     * </ol>
     *
     * @param session       Storage read session used to send the queries.
     * @param graphBuilder  Layer 3 graph builder
     * @param logicalRouter Provider Logical Router
     */
    private void buildProviderLRGraph(IReadSession session,
                                      DefaultGraphBuilder graphBuilder,
                                      ILogicalRouter logicalRouter) throws Exception {
        // 1 Add self, VMC-Provider Logical Router
        String providerMk = logicalRouter.getModelKey().getKey();

        // 1.1 Model Node
        Node<L3RouterNode> node = graphBuilder.getOrCreateNode(providerMk);
        L3RouterNode providerNode = node.getData() == null ? new L3RouterNode() : (L3RouterNode) node.getData();
        // The key is taken from the node id rather than directly from the model key.
        providerNode.setKey(node.getId());
        providerNode.setName(logicalRouter.getName());
        providerNode.setSubTypes(Sets.newHashSet(ObjectType.POLICYMANAGER_PROVIDER));
        // The provider node carries the router's IPSec VPN service.
        providerNode.setVpnService(logicalRouter.getIpsecVPNService());
        node.setData(providerNode);
        graphBuilder.addNode(node);


        // 2. Adding direct gateways: the Network LRs are read from storage by model key.
        if (NullOrEmpty.isTrue(logicalRouter.getDirectlyConnectedGateways())) {
            logger.warn("Provider LR {} currently has no directly connected Network LR", logicalRouter.getModelKey());
            return;
        }
        for (Reference networkLRRef : logicalRouter.getDirectlyConnectedGateways()) {
            // 2.1 Load Network LR
            ModelKey mk = networkLRRef.getModelKey();
            // Each Network LR is read from storage in its canonical form; a missing one is
            // skipped, not failed.
            LogicalRouter networkLR = (LogicalRouter) session.get(mk, BaseCoreEntity.PropertyName._canonical.name())
                    .get();
            if (networkLR == null) {
                logger.warn("No network LR found with model key {}", mk);
                continue;
            }
            String networkLRMk = networkLR.getModelKey().getKey();

            // 2.2 Model Node
            Node<L3RouterNode> directGwNode = graphBuilder.createNode(networkLRMk, null);
            // A fresh L3RouterNode is built here, unlike the provider node, which reuses existing
            // data.
            L3RouterNode routerNode = new L3RouterNode();
            routerNode.setKey(networkLRMk);
            routerNode.setName(networkLR.getName());
            routerNode.setSubTypes(Sets.newHashSet(ObjectType.POLICYMANAGER_NETWORK));
            directGwNode.setData(routerNode);
            graphBuilder.addNode(directGwNode);

            // 2.3 Model Edges.
            // Only add edges only if nodes are added to the graph.
            if (graphBuilder.isNodeExist(providerMk) && graphBuilder.isNodeExist(networkLRMk)) {
                // Edges are added in both directions between provider and network router.
                graphBuilder.addDirectedEdge(providerMk, networkLRMk);
                graphBuilder.addDirectedEdge(networkLRMk, providerMk);
            }
        }
    }
}
