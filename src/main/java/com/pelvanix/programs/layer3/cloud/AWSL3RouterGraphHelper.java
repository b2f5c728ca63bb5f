/*
 * Registers a logical router that is an AWS VRF as a router node in the layer-3 graph. The node is
 * keyed by the router's model key, the same key the other cloud helpers use when they link to a
 * VPC's VRF.
 */
package com.pelvanix.programs.layer3.cloud;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.pelvanix.model.core.layer3.L3RouterNode;
import com.pelvanix.model.core.routing.interfaces.ILogicalRouter;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programlibrary.graphbuilders.DefaultGraphBuilder;
import com.pelvanix.storage.session.IReadSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AWSL3RouterGraphHelper implements ICloudLayer3RouterGraphHelper {

    private static final Logger logger = LoggerFactory.getLogger(AWSL3RouterGraphHelper.class.getName());

    @Override
    public void build(final IReadSession session, final DefaultGraphBuilder graphBuilder,
                      ILogicalRouter logicalRouter) throws Exception {

        // Only AWS VRFs are accepted; anything else fails with IllegalArgumentException.
        Preconditions.checkArgument(logicalRouter.isAWSVRF());
        final String awsVRFMk = logicalRouter.getModelKey().getKey();

        Node<L3RouterNode> node = graphBuilder.getOrCreateNode(awsVRFMk);
        L3RouterNode routerNode = node.getData() == null ? new L3RouterNode() : node.getData();
        routerNode.setKey(awsVRFMk);
        routerNode.setName(logicalRouter.getName());
        // The subtypes are replaced with a fresh one-element set, so any subtypes already on a
        // reused node are dropped.
        routerNode.setSubTypes(Sets.newHashSet(ObjectType.AWS_VRF));
        node.setData(routerNode);
        graphBuilder.addNode(node);

    }
}
