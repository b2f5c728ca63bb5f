/*
 * Acts as a graph-traversal predicate that decides whether a T0 router vertex can route over AWS
 * Direct Connect. Starting from the router, it takes adjacent L3 tunnel vertices whose keys
 * identify AWS DX tunnels. When a next hop is given, it keeps only tunnels whose peering-config IP
 * equals it. For each remaining tunnel, every L3 router vertex found next to it becomes a
 * two-vertex path segment [tunnel, router], and each segment is recorded in the traversal context.
 * The predicate is true only if at least one segment was recorded; any exception is logged and
 * yields false.
 */
package com.pelvanix.network.l3.forwarding.hybridconnect;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.TraversalContext;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.hybridconnect.aws.AWSDxTunnel;
import com.pelvanix.model.core.hybridconnect.aws.GenericRouterDxPeeringConfig;
import com.pelvanix.model.core.layer3.L3RouterNode;
import com.pelvanix.model.core.layer3.L3Tunnel;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.network.l3.CloudRouteSelectionPredicate;
import com.pelvanix.network.l3.forwarding.GraphWalkerHelper;
import com.pelvanix.storage.session.IReadSession;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Predicate logic that determines whether we can route via AWS DX :
 *   1. Check if there are any AWS DX tunnels connected to the T0 router
 */
public class VmcDxRouteSelectionPredicate extends CloudRouteSelectionPredicate {
    private static final Logger logger = LoggerFactory.getLogger(VmcDxRouteSelectionPredicate.class.getName());

    /**
     * Used only by `isNeighbor`, to load each tunnel and its peering config in canonical form.
     */
    private final IReadSession session;

    public VmcDxRouteSelectionPredicate(IReadSession session) {
        this.session = session;
    }

    @Override
    public <K extends TraversalContext> boolean apply(@Nullable Vertex input, K context) {
        // A null next hop turns off next-hop filtering, so every AWS DX tunnel is a candidate.
        return apply(input, null, context);
    }

    public <K extends TraversalContext> boolean apply(@Nullable Vertex input, @Nullable String nextHop, K context) {
        try {
            if(input == null) {
                logger.error("Input vertex is null.");
                return false;
            }

            logger.info("Applying Dx Route Selection in T0 Router {}", input.getId());

            List<List<Vertex>> segments = getPathViaAwsDxTunnel(input, nextHop);

            // When nothing is found the context is left untouched.
            if(NullOrEmpty.isTrue(segments)) return false;

            // Segments are recorded only after gathering finishes, so an exception during the
            // search adds nothing to the context.
            for (List<Vertex> segment : segments) {
                context.addVisitedPathSegment(segment);
            }
            logger.info("Found Route Via DX ");
            return true;

        } catch (Exception e) {
            CommonUtils.logException(logger, e, String.format("Exception occurred while applying VmcDxRouteSelectionPredicate for input %s", input.getId()));
        }

        return false;
    }

    /**
     * For example, with two DX tunnels of which only the first has a config IP equal to `nextHop`,
     * and that tunnel touching two routers, the result is two segments that both start with the
     * first tunnel.
     */
    private List<List<Vertex>> getPathViaAwsDxTunnel(Vertex t0router, @Nullable String nextHop) throws Exception {
        List<Vertex> awsDxTunnels = getAwsDxTunnels(t0router);

        if (NullOrEmpty.isTrue(awsDxTunnels)) return Collections.emptyList();

        List<List<Vertex>> segments = new ArrayList<>();

        for (Vertex awsDxTunnel : awsDxTunnels) {
            if(nextHop != null &&
               !isNeighbor(new ModelKey(awsDxTunnel.getId()), nextHop)) {
                logger.info("Skipping AwsDxTunnel {} as nextHopIp {} is not the Vif IP.",awsDxTunnel.getId(), nextHop);
                continue;
            }

            List<Vertex> neighborRouters = GraphWalkerHelper.getVerticesOfType(awsDxTunnel, L3RouterNode.class, t0router.getId());

            if(NullOrEmpty.isTrue(neighborRouters)) continue;

            // Each neighbouring router produces its own segment, so a tunnel touching three
            // routers contributes three entries.
            for (Vertex neighborRouter : neighborRouters) {
                List<Vertex> segment = new ArrayList<>();
                segment.add(awsDxTunnel);
                segment.add(neighborRouter);
                segments.add(segment);
            }
        }
        return segments;
    }

    private List<Vertex> getAwsDxTunnels(Vertex router) {
        // Only adjacent `L3Tunnel` vertices are examined; the filter below keeps those whose id
        // parses to an AWS DX tunnel key.
        List<Vertex> l3tunnels = GraphWalkerHelper.getVerticesOfType(router, L3Tunnel.class);
        if(NullOrEmpty.isTrue(l3tunnels)) return Collections.emptyList();

        return l3tunnels.stream().filter(v -> ModelUtils.isAwsDxTunnel(new ModelKey(v.getId()))).collect(Collectors.toList());
    }

    // check if the provided nextHop ip is the same as the Vif ip
    private boolean isNeighbor(ModelKey awsDxTunnelMk, String nextHop) throws Exception {
        // Runs two chained lookups, first the tunnel and then its DX tunnel config. Any missing
        // link returns false instead of throwing.
        AWSDxTunnel awsDxTunnel = (AWSDxTunnel) session.get(awsDxTunnelMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        if(awsDxTunnel == null) {
            logger.error("AwxDxTunnel is null for mk {}", awsDxTunnelMk);
            return false;
        }

        if(awsDxTunnel.getDxTunnelConfig() == null) {
            logger.error("Dx Tunnel Config is null for Aws Dx Tunnel {}", awsDxTunnelMk);
            return false;
        }

        GenericRouterDxPeeringConfig awsDxTunnelConfig = (GenericRouterDxPeeringConfig) session.get(awsDxTunnel.getDxTunnelConfig().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        if(awsDxTunnelConfig == null) {
            logger.error("AWS DX Tunnel Config is null for mk {}", awsDxTunnel.getDxTunnelConfig().getModelKey());
            return false;
        }

        // This is exact string equality, so the next hop must be written exactly as the config
        // IP's address string to match.
        return awsDxTunnelConfig.getIp().getIpAddress().equals(nextHop);
    }
}
