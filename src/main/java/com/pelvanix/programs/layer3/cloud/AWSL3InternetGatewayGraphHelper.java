/*
 * Adds an AWS internet gateway to the layer-3 graph as a gateway node and links it in both
 * directions to the VRF of each VPC it references. Each VPC reference is loaded from the read
 * session. A VPC that cannot be loaded or carries no VRF is logged and skipped. The gateway node
 * is created only once a VPC passes those checks. Edges are added only when the VRF's node is
 * already in the builder, so whatever adds VRF nodes has to run first.
 */
package com.pelvanix.programs.layer3.cloud;

import com.google.common.base.Preconditions;
import com.pelvanix.model.aws.core.AWSInternetGateway;
import com.pelvanix.model.aws.core.AWSVPC;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.layer3.L3GatewayNode;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programlibrary.graphbuilders.DefaultGraphBuilder;
import com.pelvanix.storage.session.IReadSession;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AWSL3InternetGatewayGraphHelper implements ILayer3GraphHelper {

    private static final Logger logger = LoggerFactory.getLogger(AWSL3InternetGatewayGraphHelper.class.getName());

    @Override
    public void build(final IReadSession session, final DefaultGraphBuilder graphBuilder, IEntity gateway) throws Exception {

        // Any other entity type fails with IllegalArgumentException before the cast below.
        Preconditions.checkArgument(gateway instanceof AWSInternetGateway);
        ModelKey internetGatewayMk = gateway.getModelKey();
        Set<Reference> vpcRefs = ((AWSInternetGateway) gateway).getVpcs();
        for(Reference vpcRef: vpcRefs) {

            AWSVPC awsvpc = (AWSVPC) session.get(vpcRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            if(awsvpc == null) {

                logger.warn("Cannot fetch vpc {}, skip adding internet gateway node to L3 graph", vpcRef);
                continue;
            }

            if(awsvpc.getVrf() == null) {

                logger.warn("Vpc {} has no vrf, skip adding internet gateway node to L3 graph", vpcRef);
                continue;
            }


            // Runs once per qualifying VPC on the same key, reusing existing node data rather than
            // replacing it. Several VPCs therefore leave one node with the same key, name and
            // subtype.
            Node<L3GatewayNode> node = graphBuilder.getOrCreateNode(internetGatewayMk.getKey());
            L3GatewayNode l3GatewayNode = node.getData() == null ? new L3GatewayNode() : node.getData();
            l3GatewayNode.setKey(internetGatewayMk.getKey());
            l3GatewayNode.setName(gateway.getName());
            l3GatewayNode.setSubType(ObjectType.AWS_INTERNET_GATEWAY);
            node.setData(l3GatewayNode);
            graphBuilder.addNode(node);

            // If the VRF has no node yet, this pair of edges is skipped with no log. The two
            // opposite directed edges let traversal go from gateway to VRF and back.
            if (graphBuilder.isNodeExist(internetGatewayMk.getKey()) && graphBuilder.isNodeExist(awsvpc.getVrf().getModelKey().getKey())) {
                graphBuilder.addDirectedEdge(internetGatewayMk.getKey(), awsvpc.getVrf().getModelKey().getKey());
                graphBuilder.addDirectedEdge(awsvpc.getVrf().getModelKey().getKey(), internetGatewayMk.getKey());
            }

        }



    }
}
