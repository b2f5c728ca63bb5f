/*
 * Adds an AWS VPC peering connection to the layer-3 graph as a peering node that joins the VRFs of
 * its accepter and requester VPCs. Both VPCs are loaded from the read session first. If either
 * cannot be loaded or lacks a VRF, the method logs and returns without touching the graph, so no
 * peering node is added with only one side resolved. After the node is created or refreshed, each
 * side gets a pair of opposite directed edges, but only when that VRF's node is already in the
 * builder.
 */
package com.pelvanix.programs.layer3.cloud;

import com.google.common.base.Preconditions;
import com.pelvanix.model.aws.core.AWSVPC;
import com.pelvanix.model.aws.core.AWSVpcPeeringConnection;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.layer3.L3PeeringNode;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programlibrary.graphbuilders.DefaultGraphBuilder;
import com.pelvanix.storage.session.IReadSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AWSL3PeeringGraphHelper implements ILayer3GraphHelper {

    private static final Logger logger = LoggerFactory.getLogger(AWSL3PeeringGraphHelper.class.getName());

    @Override
    public void build(final IReadSession session, final DefaultGraphBuilder graphBuilder, IEntity peeringConnection) throws Exception {
        // Both preconditions throw IllegalArgumentException; a null would also fail the instanceof
        // test on the next line.
        Preconditions.checkArgument(peeringConnection!= null);
        Preconditions.checkArgument(peeringConnection instanceof AWSVpcPeeringConnection);
        ModelKey peeringConnectionMk = peeringConnection.getModelKey();

        Reference accepterVpcRef = ((AWSVpcPeeringConnection) peeringConnection).getAcceptorVpc();
        Reference requesterVpcRef = ((AWSVpcPeeringConnection) peeringConnection).getRequesterVpc();

        // Both lookups run before any check, so the requester is fetched even when the accepter is
        // missing. The order of the checks below decides which warning appears when both are
        // absent: the accepter's comes first.
        AWSVPC accepterVpc = (AWSVPC) session.get(accepterVpcRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        AWSVPC requesterVpc = (AWSVPC) session.get(requesterVpcRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();

        if(accepterVpc == null) {

            logger.warn("Cannot fetch peered vpc {}, skip adding peering connection node to L3 graph", accepterVpcRef);
            return;
        }

        if(accepterVpc.getVrf() == null) {

            logger.warn("Accepter vpc's {} vrf not set, skip adding peering connection to L3 graph", accepterVpcRef);
            return;
        }

        if(requesterVpc == null) {

            logger.warn("Cannot fetch peered vpc {}, skip adding peering connection to L3 graph", requesterVpcRef);
            return;
        }

        if(requesterVpc.getVrf() == null) {

            logger.warn("Requester vpc's {} vrf not set, skip adding peering connection to L3 graph", requesterVpcRef);
            return;
        }

        // Existing node data is reused when present, so building the same peering twice updates
        // one node instead of starting from empty data.
        Node<L3PeeringNode> node = graphBuilder.getOrCreateNode(peeringConnectionMk.getKey());
        L3PeeringNode l3PeeringNode = node.getData() == null ? new L3PeeringNode() : node.getData();
        l3PeeringNode.setKey(peeringConnectionMk.getKey());
        l3PeeringNode.setName(peeringConnection.getName());
        l3PeeringNode.setSubType(ObjectType.AWS_VPC_PEERING_CONNECTION);
        node.setData(l3PeeringNode);
        graphBuilder.addNode(node);

        // Each side is linked on its own. If only the accepter VRF has a node, the peering is
        // connected to that side alone, with no warning for the other.
        if (graphBuilder.isNodeExist(peeringConnectionMk.getKey()) && graphBuilder.isNodeExist(accepterVpc.getVrf().getModelKey().getKey())) {
            graphBuilder.addDirectedEdge(peeringConnectionMk.getKey(), accepterVpc.getVrf().getModelKey().getKey());
            graphBuilder.addDirectedEdge(accepterVpc.getVrf().getModelKey().getKey(), peeringConnectionMk.getKey());
        }

        if (graphBuilder.isNodeExist(peeringConnectionMk.getKey()) && graphBuilder.isNodeExist(requesterVpc.getVrf().getModelKey().getKey())) {
            graphBuilder.addDirectedEdge(peeringConnectionMk.getKey(), requesterVpc.getVrf().getModelKey().getKey());
            graphBuilder.addDirectedEdge(requesterVpc.getVrf().getModelKey().getKey(), peeringConnectionMk.getKey());
        }




    }
}
