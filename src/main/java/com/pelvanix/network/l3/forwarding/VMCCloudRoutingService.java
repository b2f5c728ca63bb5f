/*
 * Computes the next hops for a source router in a VMC topology. `getNextHop` dispatches on the
 * router's kind. A network router yields no hop when the destination lies in one of its segments,
 * and otherwise its first default gateway. A provider router yields the downstream network router
 * whose segments contain the destination; failing that, it yields its IPsec VPN service and a DX
 * connection whose learnt subnets cover the destination. Segments, network routers and DX
 * connections are loaded in canonical form from the shared read session, blocking on each lookup.
 * Missing segments, gateways or downstream networks abort the computation with a
 * `PathComputationException` carrying a numeric code.
 */
package com.pelvanix.network.l3.forwarding;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IRoutingFunction;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.hybridconnect.aws.VmcAWSDxConnection;
import com.pelvanix.model.core.routing.interfaces.ILogicalRouter;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerSegment;
import com.pelvanix.programs.topology.PathComputationException;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionUtils;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VMCCloudRoutingService implements ICloudRoutingService {
    private static final Logger logger = LoggerFactory.getLogger(VMCCloudRoutingService.class.getName());

    /**
     * Read session shared by every lookup. It is also wrapped once in `sessionUtils`, which
     * `isDestinationDirectlyRoutable` uses for bulk fetches.
     */
    final IReadSession session;
    final SessionUtils sessionUtils;


    public VMCCloudRoutingService(IReadSession session) {
        this.session = session;
        this.sessionUtils = new SessionUtils(session);
    }

    @Override
    public NextHopInfo getNextHop(String srcIp, IRoutingFunction srcRoutingFunction, String destIp, ModelKey destEP) throws Exception {
        // Any routing function that is not an `ILogicalRouter` fails here with an
        // `IllegalArgumentException` before any lookup happens.
        Preconditions.checkArgument(srcRoutingFunction instanceof ILogicalRouter, "srcRoutingFunction argument must implement ILogicalRouter");
        ILogicalRouter router = (ILogicalRouter) srcRoutingFunction;
        if (router.isVMCNetwork()) {
            Reference nextHop = handleVMCNetwork(router, destIp);
            // A null hop means the destination sits in one of the router's own segments, so the
            // result carries an empty set rather than a gateway.
            Set<Reference> nextHopRefs = nextHop == null ? Collections.emptySet() : Collections.singleton(nextHop);
            return new NextHopInfo(nextHopRefs);
        } else if (router.isVMCProvider()) {
            return new NextHopInfo(handleVMCProvider(router, destIp));
        } else {
            logger.error("The provided router {} is niether a VMC network nor provider", router.getModelKey());
            String errorMessage = String.format("The provided router %s is niether a VMC network nor provider", router.getModelKey());
            throw new IllegalArgumentException(errorMessage);
        }
    }

    /**
     * Returns null when the destination is local to the router, or its upstream gateway when it is
     * not. With no segments or no default gateway it throws instead.
     */
    private Reference handleVMCNetwork(ILogicalRouter router, String destIp) throws Exception {
        if (NullOrEmpty.isTrue(router.getDirectlyConnectedNetworks())) {
            logger.warn("VMC Network router {} has no segments", router.getModelKey());
            String errorMessage = getErrorMessage("No segments associated with Network router %s", router.getName());
            throw new PathComputationException(6033, errorMessage);
        }

        if (isDestinationDirectlyRoutable(router, destIp)) {
            return null;
        }

        if (NullOrEmpty.isTrue(router.getDefaultGateways())) {
            logger.error("VMC Network router {} has no upstream Providers", router.getModelKey());
            String errorMessage = getErrorMessage("No upstream Provider found for Network router %s", router.getName());
            throw new PathComputationException(6044, errorMessage);
        } else {
            // If several default gateways exist, the one returned depends only on the set's
            // iteration order.
            return router.getDefaultGateways().iterator().next();
        }
    }

    /**
     * Resolves a provider's next hops by first looking for a downstream network router that owns
     * the destination, then falling back to VPN and DX. The returned set may be empty when neither
     * fallback applies.
     */
    private Set<Reference> handleVMCProvider(ILogicalRouter logicalRouter, String destIp) throws Exception {
        if (NullOrEmpty.isTrue(logicalRouter.getDirectlyConnectedGateways())) {
            logger.warn("No VMC Network router found for provider {}", logicalRouter.getModelKey());
            String errorMessage = getErrorMessage("No downstream Network found for Provider router %s", logicalRouter.getName());
            throw new PathComputationException(6055, errorMessage);
        }

        // Gateway references are reduced to model keys, so duplicate references collapse into one
        // fetch.
        Set<ModelKey> networkRefs = logicalRouter.getDirectlyConnectedGateways().stream().map(r -> r.getModelKey()).collect(Collectors.toSet());
        SessionUtils sessionUtils = new SessionUtils(session);
        Iterable<ILogicalRouter> networkRouters = sessionUtils.<ILogicalRouter>getEntities(networkRefs, BaseCoreEntity.PropertyName._canonical.name()).get();

        if (NullOrEmpty.isTrue(networkRouters)) {
            logger.warn("No VMC Network router found for provider {}", logicalRouter.getModelKey());
            String errorMessage = getErrorMessage("No downstream Network found for Provider router %s", logicalRouter.getName());
            throw new PathComputationException(6055, errorMessage);
        }

        // The first network router with a matching segment wins. A router with no segments met
        // before any match raises `PathComputationException` rather than being skipped.
        for (ILogicalRouter networkRouter : networkRouters) {
            if (isDestinationDirectlyRoutable(networkRouter, destIp)) {
                return Collections.singleton(Reference.createCanonicalRef(networkRouter));
            }
        }

        Set<Reference> nextHopRefs = new HashSet<>();
        // Not directly routable: offer the IPsec VPN service and a reachable DX connection as next hops
        if(logicalRouter.getIpsecVPNService() != null) {
            nextHopRefs.add(logicalRouter.getIpsecVPNService());
        }
        // Only one DX connection is considered, even if the provider has several among its default
        // gateways.
        Reference dxConnection = filterDxConnection(logicalRouter.getDefaultGateways());
        if(dxConnection != null && isReachableViaDx(dxConnection, destIp)) {
            nextHopRefs.add(dxConnection);
        }
        return nextHopRefs;
    }

    /**
     * Returns one default gateway whose key identifies a VMC AWS DX connection, or null when the
     * set is null, empty or holds no such gateway.
     */
    public static Reference filterDxConnection(Set<Reference> defaultGateways) {
        if (NullOrEmpty.isTrue(defaultGateways)) return null;
        Set<Reference> dxConnections = defaultGateways.stream().filter(x -> ModelUtils.isVmcAwsDxConnection(x.getModelKey())).collect(Collectors.toSet());
        if(NullOrEmpty.isTrue(dxConnections)) return null;
        return dxConnections.iterator().next();
    }

    @VisibleForTesting
    String getErrorMessage(String errorMessage, String... params) {
        return String.format(errorMessage, params);
    }

    /**
     * True when `destIp` falls inside any subnet of any segment directly connected to the router.
     * Throws when the router lists no segments or none of them can be loaded.
     */
    private boolean isDestinationDirectlyRoutable(ILogicalRouter router, String destIp) throws InterruptedException, ExecutionException {
        if (NullOrEmpty.isTrue(router.getDirectlyConnectedNetworks())) {
            logger.warn("VMC Network router {} has no segments", router.getModelKey());
            String errorMessage = getErrorMessage("No segments associated with Network router %s", router.getName());
            throw new PathComputationException(6033, errorMessage);
        }
        Set<ModelKey> segmentMks = router.getDirectlyConnectedNetworks().stream().map(r -> r.getModelKey()).collect(Collectors.toSet());
        Iterable<PolicyManagerSegment> segments = sessionUtils.<PolicyManagerSegment>getEntities(segmentMks, BaseCoreEntity.PropertyName._canonical.name()).get();

        if (NullOrEmpty.isTrue(segments)) {
            logger.warn("VMC Network router {} has no segments", router.getModelKey());
            String errorMessage = getErrorMessage("No segments associated with Network router %s", router.getName());
            throw new PathComputationException(6033, errorMessage);
        }

        for (PolicyManagerSegment segment : segments) {
            Set<IpAddress> subnets = segment.getNetworkAddresses();
            for (IpAddress subnet : subnets) {
                if (IpAddressUtils.isInRange(destIp, subnet)) {
                    logger.info("Found segment {} for destination ip address {}", segment.getModelKey(), destIp);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Loads the DX connection and checks the destination against the subnets it has learnt. A
     * missing connection or an empty subnet list gives false.
     */
    private boolean isReachableViaDx(Reference dxConnection, String destinationIp) throws Exception {
        VmcAWSDxConnection vmcAWSDxConnection = (VmcAWSDxConnection) this.session.get(dxConnection.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        if (vmcAWSDxConnection == null) return false;

        if (NullOrEmpty.isTrue(vmcAWSDxConnection.getLearntSubnets())) {
            logger.error("Learnt subnets are Empty for DX Connection {}", dxConnection.getModelKey());
            return false;
        }
        for (IpAddress subnet : vmcAWSDxConnection.getLearntSubnets()) {
            if (subnet.getIpAddress().equals("0.0.0.0")) {
                return true;
            } else {
                if (IpAddressUtils.isInRange(destinationIp, subnet)) {
                    return true;
                }
            }

        }
        return false;
    }

}
