/*
 * Builds a short UI path across an AWS Direct Connect tunnel found in a full routing path. The
 * path has three nodes: the entity just before the tunnel, a node for the tunnel's DX connection,
 * and the entity just after it. The DX connection is found by following the "dxConnection"
 * relation from the tunnel in the model graph. The connection node carries a NUM_VIFS property
 * equal to its tunnel count. Side entities whose subtypes include PHYSICAL_ROUTER are recorded in
 * the colo-router map held by the base class.
 */
package com.pelvanix.programs.topology;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.hybridconnect.aws.AWSDxTunnel;
import com.pelvanix.model.core.hybridconnect.aws.VmcAWSDxConnection;
import com.pelvanix.model.core.utils.PathUtils;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.common.ErrorCodeUtils;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class VmcAwsDxHybridConnectionUIPathResolver extends BaseHybridConnectionUIPathResolver {

    private final ModelGraph modelGraph;

    VmcAwsDxHybridConnectionUIPathResolver(ModelGraph modelGraph, ConcurrentHashMap<String, Boolean> coloRouters) {
        super(coloRouters);
        this.modelGraph = modelGraph;
    }

    @Override
    public Path resolvePathOverHybridConnection(List<IEntity> fullRoutingPath) {
        int dxTunnelIndex = PathUtils.getDxTunnelIndexInRoutingPath(fullRoutingPath);
        // The tunnel needs a neighbour on each side. For a path of size 3, index 1 passes, while
        // index 0 or index 2 returns an empty Path instead of throwing.
        if (dxTunnelIndex == -1 || (dxTunnelIndex - 1) < 0 || (dxTunnelIndex + 1) > (fullRoutingPath.size() - 1)) {
            return new Path();
        }

        // The cast relies on the index helper pointing at an AWSDxTunnel.
        AWSDxTunnel dxTunnel = (AWSDxTunnel) fullRoutingPath.get(dxTunnelIndex);
        VmcAWSDxConnection dxConnection = getAwsDxConnection(dxTunnel);
        // A tunnel with no reachable connection is treated as an error, not an empty result, and
        // error 7001 carries the tunnel name.
        if (dxConnection == null) {
            throw new PathComputationException(7001, ErrorCodeUtils.getErrorMessage(7001, dxTunnel.getName()));
        }

        Path p = new Path();

        // Add the LR from where the tunnel originates
        IEntity sourceLR = fullRoutingPath.get(dxTunnelIndex - 1);
        PathNode sourceLRNode = PathUtils.pathNode(sourceLR.getModelKey());
        markColoRouterNode(sourceLR, sourceLRNode);
        p.addPathNode(sourceLRNode);

        // Creating a pseudo node for the DX Connection entity
        PathNode dxConnectionPathNode = PathUtils.pathNode(dxConnection.getModelKey());
        PropertyBag properties = new PropertyBag();
        // A null or empty tunnel list gives 0, so the property is always set. For example, three
        // tunnels give NUM_VIFS 3.
        properties.setProperty("NUM_VIFS", NullOrEmpty.isTrue(dxConnection.getDxTunnels()) ?
                0 : dxConnection.getDxTunnels().size());
        dxConnectionPathNode.getNode().setPropertyBag(properties);
        p.addPathNode(dxConnectionPathNode);

        // Add the next LR
        IEntity destLR = fullRoutingPath.get(dxTunnelIndex + 1);
        PathNode destLRNode = PathUtils.pathNode(destLR.getModelKey());
        markColoRouterNode(destLR, destLRNode);
        p.addPathNode(destLRNode);

        return p;
    }

    @Override
    public void registerColoRouter(String coloRouterMk) {
        // Entries are keyed by model key string, so registering the same router twice leaves a
        // single entry.
        getColoRouters().put(coloRouterMk, true);
    }

    private void markColoRouterNode(IEntity lr, PathNode lrNode) {
        if (lr.getSubTypesEnum().contains(ObjectType.PHYSICAL_ROUTER)) {
            registerColoRouter(lr.getModelKey().getKey());
        }
    }

    /**
     * Returns the raw element of the first vertex reached over "dxConnection", or null when the
     * relation has no target.
     */
    private VmcAWSDxConnection getAwsDxConnection(AWSDxTunnel tunnelEntity) {
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph)
                .start(tunnelEntity.getModelKey().getKey())
                .rel("dxConnection")
                .build();
        if (processor.hasNext()) {
            VmcAWSDxConnection dxConnection = (VmcAWSDxConnection) processor.next().getRawElement();
            return dxConnection;
        }
        return null;
    }
}
