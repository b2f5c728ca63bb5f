/*
 * Turns a source and destination PathEndpointV2 into a pair of NetworkEndpoints for path
 * computation. The destination is resolved first with no peer, and the source is then resolved in
 * the FORWARD direction against that destination. When the destination is neither an unknown-IP
 * nor an LB virtual server endpoint, the destination key is resolved again in the REVERSE
 * direction against the source. That second result must have the same model key, so request and
 * response are checked to end on the same endpoint. Each resolution picks its IEndpointSelector
 * through the EndpointStrategySelector.
 */
package com.pelvanix.programs.topology.path;

import com.google.common.base.Preconditions;
import com.pelvanix.common.ErrorCodes;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.programs.topology.ComputeVMToVMTopology;
import com.pelvanix.programs.topology.PathComputationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathEndPointFactoryV2 {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private final EndpointStrategySelector strategySelector;
    private final EndpointValidator validator;
    private final EPSelectorFacade selectorContext;

    public PathEndPointFactoryV2(EndpointStrategySelector strategySelector, EndpointValidator validator,
                                 EPSelectorFacade selectorContext) {
        this.strategySelector = strategySelector;
        this.validator = validator;
        this.selectorContext = selectorContext;
    }

    /**
     * Throws PathComputationException 6018 when the reverse check picks a different model key.
     * Throws NullPointerException (from Preconditions) when any selector returns null.
     */
    public SrcDestHolder selectEndPoints(PathEndpointV2 src, PathEndpointV2 dest) throws Exception {

        validator.validateInputKeys(src.getModelKey(), dest.getModelKey());
        IEndpointSelector destStrategy = strategySelector.getStrategy(dest);
        // A null peer tells selectors that they are resolving the destination; for example, the
        // vnic selector then never falls back to the VM selector.
        NetworkEndpoint destEndpoint = destStrategy.get(dest, ComputeVMToVMTopology.PathDirection.FORWARD, null);
        // The name is read only to fill the error message of the null check that follows.
        String destName = (String) selectorContext.getSession()
                .retrieve(dest.getModelKey(), BaseCoreEntity.PropertyName._name.name())
                .get();
        Preconditions.checkNotNull(destEndpoint, "Could not process destination endpoint %s",
                destName);

        IEndpointSelector srcStrategy = strategySelector.getStrategy(src);
        // The resolved destination is passed as the peer, so the source selector can choose a
        // route or a next hop toward it.
        NetworkEndpoint srcEndpoint = srcStrategy.get(src, ComputeVMToVMTopology.PathDirection.FORWARD, destEndpoint);
        String srcName = (String) selectorContext.getSession()
                .retrieve(src.getModelKey(), BaseCoreEntity.PropertyName._name.name())
                .get();
        Preconditions.checkNotNull(srcEndpoint, "Could not process source endpoint %s",
                srcName);

        logger.info("src NEP {} dest NEP {}", srcEndpoint, destEndpoint);
        boolean isBiDirectionalPath = !destEndpoint.isUnknownIpEp() && !destEndpoint.isLBVirtualServerEP();
        //only if dest is neither an unknown ip nor an LB virtual server
        if (isBiDirectionalPath) {
            // Rebuilt from the resolved endpoint's key rather than the caller's, because a
            // selector may have swapped the input for another object such as the VM's vnic.
            PathEndpointV2 destPeRecomputed = new PathEndpointV2(destEndpoint.getModelKey());
            IEndpointSelector destRecomputeStrategy = strategySelector.getStrategy(destPeRecomputed);
            // The reverse pass uses srcEndpoint as the peer, so the destination's next hop is
            // computed toward the source.
            NetworkEndpoint destEPRecomputed = destRecomputeStrategy.get(destPeRecomputed, ComputeVMToVMTopology.PathDirection.REVERSE, srcEndpoint);
            Preconditions.checkNotNull(destEPRecomputed, "Could not process destination endpoint %s",
                    destName);
            logger.info("destEPRecomputed {} for destPeRecomputed {}", destEPRecomputed, destPeRecomputed);
            if (!destEndpoint.getModelKey().equals(destEPRecomputed.getModelKey())) {
                logger.error("Forward path end vnic [{}] is different than reverse path begin vnic [{}]", destEndpoint, destEPRecomputed);
                throw new PathComputationException(6018, ErrorCodes.getPathErrorMsg("Request and Response take different paths"));
            }
            // Returns the recomputed endpoint, which may carry a next-hop address that the
            // forward-pass destination lacks.
            return new SrcDestHolder(srcEndpoint, destEPRecomputed);
        } else {
            return new SrcDestHolder(srcEndpoint, destEndpoint);
        }
    }


    /**
     * Immutable result pair; its constructor is package-private, so only code in this package
     * creates it.
     */
    public static class SrcDestHolder {
        final NetworkEndpoint src;
        final NetworkEndpoint dest;

        public NetworkEndpoint getSrc() {
            return src;
        }

        public NetworkEndpoint getDest() {
            return dest;
        }

        SrcDestHolder(NetworkEndpoint src, NetworkEndpoint dest) {
            this.src = src;
            this.dest = dest;
        }
    }

}
