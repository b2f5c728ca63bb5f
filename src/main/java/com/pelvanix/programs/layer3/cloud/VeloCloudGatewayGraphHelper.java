/*
 * Adds a VeloCloud gateway to the layer 3 graph as one gateway node, keyed by the gateway's model
 * key, with subtype VELOCLOUD_GATEWAY. No edges are added here.
 */
package com.pelvanix.programs.layer3.cloud;

import com.google.common.base.Preconditions;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.layer3.L3GatewayNode;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.sdwan.velocloud.VeloCloudGateway;
import com.pelvanix.programlibrary.graphbuilders.DefaultGraphBuilder;
import com.pelvanix.storage.session.IReadSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VeloCloudGatewayGraphHelper implements ILayer3GraphHelper {

    private static final Logger logger = LoggerFactory.getLogger(VeloCloudGatewayGraphHelper.class.getName());

    @Override
    public void build(IReadSession session, DefaultGraphBuilder graphBuilder, IEntity gateway) throws Exception {

        // Any other entity type fails with IllegalArgumentException before the graph is touched.
        Preconditions.checkArgument(gateway instanceof  VeloCloudGateway);
        logger.info("Adding VeloCloud Gateway node {} to L3 graph", gateway.getModelKey());
        ModelKey veloCloudGatewayMk = gateway.getModelKey();
        Node<L3GatewayNode> node = graphBuilder.getOrCreateNode(veloCloudGatewayMk.getKey());
        // Reuses data already on the node so an earlier node keeps its data object; only key, name
        // and subtype are overwritten, and other fields stay as they were.
        L3GatewayNode l3GatewayNode = node.getData() == null ? new L3GatewayNode() : (L3GatewayNode) node.getData();
        l3GatewayNode.setKey(veloCloudGatewayMk.getKey());
        l3GatewayNode.setName(gateway.getName());
        l3GatewayNode.setSubType(ObjectType.VELOCLOUD_GATEWAY);
        node.setData(l3GatewayNode);
        graphBuilder.addNode(node);
    }
}
