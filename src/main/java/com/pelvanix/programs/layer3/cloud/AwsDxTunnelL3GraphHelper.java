/*
 * Places an AWSDxTunnel into the layer-3 graph as a tunnel node linked both ways to its gateway
 * router and to every neighbor router found through its peering configuration. The gateway
 * router's node must already be in the builder. The tunnel config is loaded from the session, then
 * each neighbor config it lists is loaded in turn, keeping only routing entities whose nodes
 * exist. The tunnel node and its edges are added only when the gateway router is present and at
 * least one neighbor remains, so the tunnel is never connected on one side only.
 */
package com.pelvanix.programs.layer3.cloud;

import com.google.common.base.Preconditions;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.hybridconnect.aws.AWSDxTunnel;
import com.pelvanix.model.core.hybridconnect.aws.GenericRouterDxPeeringConfig;
import com.pelvanix.model.graph.Node;
import com.pelvanix.programlibrary.graphbuilders.DefaultGraphBuilder;
import com.pelvanix.programs.layer3.Layer3NodeUtils;
import com.pelvanix.storage.session.IReadSession;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AwsDxTunnelL3GraphHelper implements ILayer3GraphHelper {

    private static final Logger logger = LoggerFactory.getLogger(AwsDxTunnelL3GraphHelper.class.getName());


    @Override
    public void build(IReadSession session, final DefaultGraphBuilder graphBuilder, IEntity entity) throws Exception {

        // Any entity other than AWSDxTunnel fails with IllegalArgumentException before the cast.
        Preconditions.checkArgument(entity instanceof AWSDxTunnel);
        AWSDxTunnel awsDxTunnel = (AWSDxTunnel)entity;

        // This check comes before the neighbor lookups, so no session reads happen when the
        // gateway side cannot be connected.
        if (!graphBuilder.isNodeExist(awsDxTunnel.getGatewayRouter().getModelKey().getKey())) {
            logger.warn("Gateway Router: L3Router Node does not exists in graph for key {}.",awsDxTunnel.getGatewayRouter().getModelKey().getKey());
            return;
        }

        Set<Reference> neighborRouters = getNeighborRoutersForDxTunnel(session,graphBuilder,awsDxTunnel);

        // Covers both an empty set from the helper's early returns and a set left empty because
        // every neighbor was filtered out.
        if (NullOrEmpty.isTrue(neighborRouters)) {
            logger.warn("No neighbor routers found for AwsDxTunnel {}",awsDxTunnel.getModelKey());
            return;
        }

        // The tunnel node comes from Layer3NodeUtils rather than being filled in here. The edges
        // below address it by the tunnel model key's key string.
        Node l3TunnelNode = Layer3NodeUtils.createL3TunnelNode(awsDxTunnel.getModelKey());
        graphBuilder.addNode(l3TunnelNode);

        // gateway router <-> tunnel
        graphBuilder.addDirectedEdge(awsDxTunnel.getGatewayRouter().getModelKey().getKey(),awsDxTunnel.getModelKey().getKey());
        graphBuilder.addDirectedEdge(awsDxTunnel.getModelKey().getKey(),awsDxTunnel.getGatewayRouter().getModelKey().getKey());

        // Each neighbor here already passed the node-existence check in the helper, so no check is
        // repeated before adding the edge pair.
        for (Reference neighborRouter: neighborRouters) {
            // tunnel <-> neighbor router
            graphBuilder.addDirectedEdge(awsDxTunnel.getModelKey().getKey(),neighborRouter.getModelKey().getKey());
            graphBuilder.addDirectedEdge(neighborRouter.getModelKey().getKey(),awsDxTunnel.getModelKey().getKey());
        }

    }

    /**
     * Loads the tunnel's peering config and follows each neighbor config reference to its own
     * config, collecting that config's routing entity. Returns an empty set when the tunnel config
     * cannot be loaded or lists no neighbors.
     */
    private Set<Reference> getNeighborRoutersForDxTunnel(IReadSession session, DefaultGraphBuilder graphBuilder, AWSDxTunnel awsDxTunnel) throws Exception {

        GenericRouterDxPeeringConfig srcPeeringConfig = (GenericRouterDxPeeringConfig) session.get(awsDxTunnel.getDxTunnelConfig().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        if (srcPeeringConfig == null) {
            logger.error("AWS DX Tunnel Config is null for mk {}",awsDxTunnel.getDxTunnelConfig().getModelKey());
            return Collections.emptySet();
        }

        if (NullOrEmpty.isTrue(srcPeeringConfig.getNeighborConfig())) {
            logger.warn("No Neighbor configs found for AwsDxTunnel {} with peering config {}",awsDxTunnel.getModelKey(),srcPeeringConfig.getModelKey());
            return Collections.emptySet();
        }

        Set<Reference> neighborRouters = new HashSet<>();
        for(Reference neighborConfigRef : srcPeeringConfig.getNeighborConfig()) {

            // A neighbor config that cannot be loaded is logged as an error and skipped, so the
            // remaining neighbors are still collected.
            GenericRouterDxPeeringConfig neighborPeeringConfig = (GenericRouterDxPeeringConfig) session.get(neighborConfigRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            if (neighborPeeringConfig == null) {
                logger.error("Neighbor Peering Config is null for mk {}",neighborConfigRef.getModelKey());
                continue;
            }

            // Filtering by node existence here lets build add neighbor edges without checking each
            // router again.
            if (!graphBuilder.isNodeExist(neighborPeeringConfig.getRoutingEntity().getModelKey().getKey())) {
                logger.warn("Neighbor Router: L3Router Node does not exists in graph for key {}",neighborPeeringConfig.getRoutingEntity().getModelKey());
                continue;
            }

            neighborRouters.add(neighborPeeringConfig.getRoutingEntity());
        }

        return neighborRouters;
    }
}
