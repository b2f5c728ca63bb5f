/*
 * Builds paths across an SD-WAN overlay from a source segment router vertex toward a destination
 * endpoint or destination router, and records them as segments in the traversal context. Graph
 * lookups go through the SD-WAN graph walker supplied at construction. With no virtual destination
 * router, an unknown destination endpoint makes every gateway of the source edge its own
 * one-vertex segment. A known endpoint must be a VNIC whose path to its physical router gives the
 * destination segment. The path between the two segment routers is then joined with the tail of
 * that path to physical.
 */
package com.pelvanix.network.l3;

import com.google.common.base.Throwables;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.PredicateWithContext;
import com.pelvanix.graph.traversal.TraversalContext;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.common.ErrorCodeUtils;
import com.pelvanix.programs.layer3.SDWanHelper;
import com.pelvanix.programs.topology.PathComputationException;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Selection predicate for cloud network.
 */
public class VelocloudRouteSelectionPredicate implements PredicateWithContext<Vertex> {

    private static final Logger logger = LoggerFactory.getLogger(VelocloudRouteSelectionPredicate.class.getName());

    private final String srcIp;
    private final String destinationIp;
    private final ModelKey fromVrf;
    private final ModelKey toVrf;
    private final ModelKey destEP;
    private final SDWanHelper.SDWANGraphWalker sdwanGraphWalker;

    public VelocloudRouteSelectionPredicate(final SDWanHelper.SDWANGraphWalker sdwanGraphWalker,
                                            final String srcIp,
                                            final String destinationIp,
                                            final ModelKey fromVrf,
                                            final ModelKey toVrf,
                                            final ModelKey destEP) {
        this.sdwanGraphWalker = sdwanGraphWalker;
        // Both addresses are reduced to the network address of their CIDR; they are used only in
        // log messages here.
        this.srcIp = IpAddress.createFromCidr(srcIp).getNetworkAddress();
        this.destinationIp = IpAddress.createFromCidr(destinationIp).getNetworkAddress();
        this.fromVrf = fromVrf;
        this.toVrf = toVrf;
        this.destEP = destEP;
    }

    @Override
    public <K extends TraversalContext> boolean apply(@Nullable Vertex input, K context) {

        if (input == null) {
            logger.error("Input vertex is null. Cannot determine path for srcIp {}, destinationIp {}, fromVrf {}, toVrf {}", srcIp, destinationIp, fromVrf, toVrf);
            return false;
        }
        try {
            ModelKey srcSegmentVrf = new ModelKey(input.getId());
            List<Vertex> pathToPhysical = null;
            ModelKey destSegmentVrf = toVrf;
            // If destination vrf is not specified or is not a virtual vrf.
            if (toVrf == null || toVrf.getObjectType() != ObjectType.VELOCLOUD_LOGICAL_ROUTER_VALUE) {
                // Destination IP is not known
                if (ModelUtils.isUnknownIp(destEP)) {
                    //Find all gateways from this vrf.
                    List<Vertex> gateways = sdwanGraphWalker.getGatewaysForEdge(srcSegmentVrf);
                    if (NullOrEmpty.isTrue(gateways)) {
                        // Having no gateway from the source segment is an error (code 6089), not a
                        // false result.
                        throw new PathComputationException(6089, ErrorCodeUtils.getErrorMessage(6089, srcSegmentVrf));
                    }

                    for (Vertex gateway : gateways) {
                        List<Vertex> list = new ArrayList<>();
                        //Add each gateway also to a separate path within the context.
                        list.add(gateway);
                        // Each gateway is recorded as a separate one-vertex segment, so N gateways
                        // yield N alternative segments.
                        context.addVisitedPathSegment(list);
                    }
                    return true;

                }

                // Destination EP should be a VNIC at this point
                if (!ModelUtils.isVnic(destEP)) {
                    // A known destination endpoint that is not a VNIC fails with code 6087.
                    throw new PathComputationException(6087, ErrorCodeUtils.getErrorMessage(6087, destEP));
                }

                // Find the path from the destination EP to its physical vrf
                pathToPhysical = sdwanGraphWalker.getPathToPhysicalVrf(destEP);
                if (NullOrEmpty.isTrue(pathToPhysical)) {
                    logger.error("Velocloud Edge not found for destEp={}", destEP);
                    return false;
                }
                logger.info("Path to physical found {}", pathToPhysical);
                //We use this to determine the destination segment vrf
                destSegmentVrf = new ModelKey(pathToPhysical.get(0).getId());
                if (srcSegmentVrf.getKey().equals(destSegmentVrf.getKey())) {
                    // When source and destination share a segment, a five-vertex path to physical
                    // adds its vertices at indexes 1 to 4 as the segment; any other length still
                    // returns true but records nothing.
                    if (pathToPhysical.size() == 5) {
                        List<Vertex> sameSegmentPath = pathToPhysical.subList(1, 5);
                        context.addVisitedPathSegment(sameSegmentPath);
                    }
                    return true;
                }
            }

            //Source and destination are on different segments. Find path from src segment to dst segment.
            List<Vertex> vertices =  sdwanGraphWalker.getPathBetweenSegmentVrfs(srcSegmentVrf, destSegmentVrf);
            // An empty inter-segment path returns false and leaves the context unchanged.
            if (NullOrEmpty.isTrue(vertices)) {
                logger.warn("No path found for srcIp {}, destIp {},  fromVrf {} and toVrf {}", srcIp, destinationIp, fromVrf, toVrf);
                return false;
            }
            if (NullOrEmpty.isFalse(pathToPhysical)) {
                int startIndex;
                int endIndex;
                // The endpoint tail drops the segment router, which already ends the inter-segment
                // path: for a five-vertex path [seg, a, b, c, d] it appends a, b, c, d, and for
                // any other length only the vertex at index 1.
                if (pathToPhysical.size() == 5) {
                    startIndex = 1;
                    endIndex = 5;
                } else {
                    startIndex = 1;
                    endIndex = 2;
                }
                vertices.addAll(pathToPhysical.subList(startIndex, endIndex));
            }
            context.addVisitedPathSegment(vertices);
            return true;
        } catch (Exception e) {
            logger.error("Unable to apply route selection for input {}", input.getId(), e);
            // PathComputationException thrown above is also caught here and rethrown through
            // Throwables.propagate after logging.
            throw Throwables.propagate(e);
        }
    }

    //First vrf
    private static final int SEGMENT_VRF_INDEX = 0;
    //L3H to L2 Velocloud
    private static final int LAN_INTERFACE_INDEX = 1;
    //Velocloud L2 to L3 Velocloud
    private static final int VELOCLOUD_L2_INDEX = 2;

    //NextHop is either DX gw, VPN end point etc.
    private static final int NEXT_HOP_VRF_INDEX = 4;
}
