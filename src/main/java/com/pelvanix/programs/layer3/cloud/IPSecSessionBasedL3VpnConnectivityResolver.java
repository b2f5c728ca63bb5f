/*
 * Builds links between the two ends of each IPSec tunnel and the VRFs those ends belong to. The
 * constructor indexes services and sessions by model key. build() then walks each tunnel and asks
 * getSessionPairForTunnel for its ordered session pairs. For each pair it looks up both sessions'
 * services and their logical routers to form a SessionVRFRelation. A usable tunnel yields two
 * pairs, one per direction, so its relations come out both ways, while tunnels, pairs or services
 * missing from the maps are logged and skipped instead of failing the whole build.
 */
package com.pelvanix.programs.layer3.cloud;

import com.google.common.base.Joiner;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.vpn.IPSecVPNService;
import com.pelvanix.model.core.vpn.IPSecVPNSession;
import com.pelvanix.model.core.vpn.IPSecVPNTunnel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves VRF relations based on IPSecTunnel--> IPSecVPNSession --> IPSecVPNService -> LogicalRouter
 */
public class IPSecSessionBasedL3VpnConnectivityResolver implements IPSecL3VpnConnectivityResolver {

    private static final Logger logger = LoggerFactory.getLogger(
            IPSecSessionBasedL3VpnConnectivityResolver.class.getName());

    /**
     * Filled only in the constructor, and a later entry with the same model key replaces an
     * earlier one. Every service lookup in build goes through this map, so a service absent from
     * the constructor input counts as missing.
     */
    Map<ModelKey, IPSecVPNService> servicesByModelKeys = new HashMap<>();
    Map<ModelKey, IPSecVPNSession> sessionsByModelKeys = new HashMap<>();
    /**
     * Stored as given and iterated again on each build() call, so it must be re-iterable if
     * build() runs more than once.
     */
    private final Iterable<IPSecVPNTunnel> tunnels;
    /**
     * A tunnel is used only when exactly this many of its endpoint configs match sessions known to
     * this resolver.
     */
    private static final int NUM_SESSIONS_IN_TUNNEL = 2;


    /**
     * Initialize resolver including caching entities
     *
     * @param services
     * @param sessions
     * @param tunnels
     */
    public IPSecSessionBasedL3VpnConnectivityResolver(Iterable<IPSecVPNService> services,
                                                      Iterable<IPSecVPNSession> sessions,
                                                      Iterable<IPSecVPNTunnel> tunnels) {
        // HashMap.put keeps the last entity seen for a duplicate model key.
        services.forEach(s -> servicesByModelKeys.put(s.getModelKey(), s));
        sessions.forEach(session -> sessionsByModelKeys.put(session.getModelKey(), session));
        this.tunnels = tunnels;
    }


    /**
     * Build session to VRF relations <p>
     * This uses the entities cached at construction and resolves interconnect among vpn sessions among the cached
     * vpn sessions themselves
     *
     * @return Returns set of relation between IPSecVPNSession endpoint and VRF. Relations are added for both
     * directions of each tunnel.
     */
    @Override
    public Set<SessionVRFRelation> build() {
        // Filled as pairs succeed and returned even when an exception cuts the tunnel loop short,
        // so callers may get a partial set.
        Set<SessionVRFRelation> sessionVrfRelations = new HashSet<>();
        try {
            for (IPSecVPNTunnel tunnel : tunnels) {
                List<IPSecVPNSessionPair> vpnSessionPairs = getSessionPairForTunnel(tunnel);
                // An empty list means the tunnel had no endpoint configs, or did not have exactly
                // two known sessions; the tunnel is skipped.
                if (NullOrEmpty.isTrue(vpnSessionPairs)) {
                    logger.warn("Tunnel {} does not contain information about all sessions.", tunnel.getModelKey());
                    continue;
                }

                // Each pair has its own try, so one failing pair does not stop the other direction
                // or later tunnels.
                vpnSessionPairs.forEach(vpnSessionPair -> {
                    try {
                        IPSecVPNSession localVPNSession = vpnSessionPair.localVPNSession;
                        // If the session has no service reference, the getModelKey call throws a
                        // NullPointerException, which is caught and logged at the inner catch.
                        IPSecVPNService localVPNService = servicesByModelKeys.get(localVPNSession.getIpsecVPNService().getModelKey());
                        if (localVPNService == null) {
                            logger.warn("Skipping processing of VPN session {} since VPN service {} does not exist",
                                    localVPNSession.getModelKey(), localVPNSession.getIpsecVPNService().getModelKey());
                            // Returning from the lambda only skips this pair, acting like
                            // continue.
                            return;
                        }

                        IPSecVPNSession remoteVpnSession = vpnSessionPair.remoteVPNSession;
                        IPSecVPNService remoteVpnService = servicesByModelKeys.get(remoteVpnSession.getIpsecVPNService().getModelKey());
                        if (remoteVpnService == null) {
                            logger.warn("Skipping processing of VPN session {} since VPN service {} does not exist",
                                    remoteVpnSession.getModelKey(), remoteVpnSession.getIpsecVPNService().getModelKey());
                            return;
                        }

                        // A VRF is identified by the model key of the logical router that owns the
                        // session's VPN service.
                        ModelKey localVrfMk = localVPNService.getLogicalRouter().getModelKey();
                        ModelKey remoteVrfMk = remoteVpnService.getLogicalRouter().getModelKey();
                        IPSecL3VpnConnectivityResolver.VPNSessionDescriptor localVpnSessionDesc =
                               new IPSecL3VpnConnectivityResolver.VPNSessionDescriptor(localVPNSession.getModelKey(),
                                        localVPNService.getModelKey(), localVrfMk, tunnel.getModelKey());
                        IPSecL3VpnConnectivityResolver.VPNSessionDescriptor remoteVpnSessionDesc =
                                new IPSecL3VpnConnectivityResolver.VPNSessionDescriptor(remoteVpnSession.getModelKey(),
                                        remoteVpnService.getModelKey(), remoteVrfMk, tunnel.getModelKey());
                        // The first descriptor is the local end. Because getSessionPairForTunnel
                        // supplies both orders, a tunnel between sessions A and B gives (A, B) and
                        // (B, A).
                        SessionVRFRelation sessionVrfRelation = new SessionVRFRelation(localVpnSessionDesc,
                                remoteVpnSessionDesc);
                        sessionVrfRelations.add(sessionVrfRelation);
                    } catch (Exception e1) {
                        logger.error("Error while processing IPSec VPN Session Pair {}", vpnSessionPair, e1);
                    }
                });
            }
        } catch (Exception e) {
            // Reached if iterating the tunnels or building their pairs throws; the remaining
            // tunnels are not processed.
            logger.error(" Not all VPN entities information is available.", e);
        }
        return sessionVrfRelations;
    }

    /**
     * Example: endpoint configs S1, S2 and S3 with only S1 and S2 known give two valid sessions,
     * so the result is (S1, S2) then (S2, S1). With only S1 known the count is one and the list is
     * empty.
     */
    private List<IPSecVPNSessionPair> getSessionPairForTunnel(IPSecVPNTunnel tunnel) {
        if (NullOrEmpty.isTrue(tunnel.getEndpointConfigs())) {
            logger.warn("IPSec VPN tunnel does not contain any sessions {}", tunnel.getModelKey());
            return Collections.emptyList();
        }

        // Only endpoint configs whose model key is a cached session count; the others are dropped
        // silently here.
        Set<Reference> validSessions = tunnel.getEndpointConfigs().stream()
                .filter(ec -> sessionsByModelKeys.containsKey(ec.getModelKey()))
                .collect(Collectors.toSet());
        if (validSessions.size() != NUM_SESSIONS_IN_TUNNEL) {
            logger.warn("Skipping tunnel {} since it does not contain all related sessions", tunnel.getModelKey());
            StringBuilder sessionsInfo = new StringBuilder();
            // Joins the model key strings of all endpoint configs, known or not, with "<->" so the
            // log shows what the tunnel referenced.
            Joiner.on("<->").appendTo(sessionsInfo,
                    tunnel.getEndpointConfigs().stream().map(ec -> ec.getModelKey().getKey())
                            .collect(Collectors.toSet()));
            logger.info("Sessions in tunnel : {}", sessionsInfo.toString());
            return Collections.emptyList();
        }

        logger.info("Processing tunnel {} to obtain session-vrf relations. Number of endpoint configs {}",
                tunnel.getModelKey(), tunnel.getEndpointConfigs().size());
        // The iteration order of the known sessions decides which session is treated as local in the
        // first pair.
        Iterator<Reference> vpnSessionsIter = validSessions.iterator();
        // Two next() calls are always possible here, because the size check above guarantees
        // exactly two entries.
        IPSecVPNSession localSession = sessionsByModelKeys.get(vpnSessionsIter.next().getModelKey());
        IPSecVPNSession remoteSession = sessionsByModelKeys.get(vpnSessionsIter.next().getModelKey());

        // return two entries for each sessions so that 2nd relation can be used for relation in reverse direction
        List<IPSecVPNSessionPair> sessionPairs = new ArrayList<>();
        sessionPairs.add(new IPSecVPNSessionPair(localSession, remoteSession));
        sessionPairs.add(new IPSecVPNSessionPair(remoteSession, localSession));
        return sessionPairs;
    }

    /**
     * A directed pairing of sessions; its toString is what the error log in build prints for a
     * failed pair.
     */
    private static class IPSecVPNSessionPair {
        private final IPSecVPNSession localVPNSession;
        private final IPSecVPNSession remoteVPNSession;

        private IPSecVPNSessionPair(IPSecVPNSession localVPNSession,
                                    IPSecVPNSession remoteVPNSession) {
            this.localVPNSession = localVPNSession;
            this.remoteVPNSession = remoteVPNSession;
        }

        @Override
        public String toString() {
            return String.format("VPNSession(%s) <--> VPNSession(%s)", localVPNSession.getModelKey(),
                    remoteVPNSession.getModelKey());
        }
    }


}
