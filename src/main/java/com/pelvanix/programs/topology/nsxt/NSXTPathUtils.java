/*
 * Helpers for NSX-T path computation. Three instance methods rebuild a graph without certain
 * router nodes. Each first copies the nodes, recording the key of every node it skips in a set,
 * and then copies only the edges whose ends are in none of those sets, so the node pass must
 * finish before the edge pass. The static methods compare two L2 networks through the read
 * session. They report whether the networks are one federated, stretched segment (gated by a
 * feature flag), or whether one is an NSX-T segment backed by the other's VLAN network.
 */
package com.pelvanix.programs.topology.nsxt;

import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.features.FeatureManager;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.core.layer3.L3RouterNode;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.NSXTModelUtils;
import com.pelvanix.model.graph.Edge;
import com.pelvanix.model.graph.Graph;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.protobufs.ObjectInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsxt.core.NSXTLayer2Network;
import com.pelvanix.model.vmware.nsxt.core.NSXTManager;
import com.pelvanix.programlibrary.graphbuilders.DefaultGraphBuilder;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.session.IReadSession;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NSXTPathUtils {

    public static final Logger logger = LoggerFactory.getLogger(NSXTPathUtils.class);
    public static final String srOpMode="routerDevice->operationMode";
    public static final String srInterfaces="routerInterfaces";

    /**
     * Returns false when either nic or its L2 network is missing; otherwise it delegates using the
     * two L2 model keys.
     */
    public static boolean areNicsAcrossSites(
            NumberedNetworkInterface srcNic, NumberedNetworkInterface destNic, IReadSession session)
            throws Exception {
        if (srcNic == null
                || destNic == null
                || srcNic.getLayer2Network() == null
                || destNic.getLayer2Network() == null) return false;

        return NSXTPathUtils.isStretchedL2AcrossSites(
                srcNic.getLayer2Network().getModelKey(),
                destNic.getLayer2Network().getModelKey(),
                session);
    }

    /**
     * removes all the NSXTier routers
     */
    public Graph filterNSXTTierRouters(Graph g) {
        // Drops routers whose only subtype is tier-0 or tier-1 and keeps every other node.
        DefaultGraphBuilder graphBuilder = DefaultGraphBuilder.newBuilder();
        Set<String> tierKeys = new HashSet<>();
        Set<String> icmpSourceKeys = new HashSet<>();
        for (Node n : g.getNodes()) {
            if (n.getData() instanceof L3RouterNode) {
                L3RouterNode router = (L3RouterNode) n.getData();
                // The size check means only pure tier routers are removed. For example, subtypes
                // {TIER1} is dropped, but {TIER1, SERVICE_ROUTER} is kept.
                if (router.getSubTypes().size() == 1
                        && (router.getSubTypes().contains(ObjectType.NSXT_TIER0_ROUTER)
                                || router.getSubTypes().contains(ObjectType.NSXT_TIER1_ROUTER))) {
                    logger.info("Skipping tier router {}", router.getKey());
                    tierKeys.add(router.getKey());
                    continue;
                }
            }
            graphBuilder.addNode(n);
        }
        for (Edge e : g.getEdges()) {
            // Any edge touching a dropped router is skipped, so no copied edge refers to a node
            // that was not added.
            if (shouldFilterEdgeForNode(tierKeys, e)) continue;
            graphBuilder.addEdge(
                    e.getToNodeId(), e.getFromNodeId(), e.getEdgeRelationship(), e.getEdgeDirection());
        }
        return graphBuilder.build();
    }

    /**
     * Same two-pass copy, but it removes service routers that are in standby and have IPsec VPN
     * enabled.
     */
    public Graph filterStandbySRRoutersWithL3VPNEnabled(Graph g) {
        DefaultGraphBuilder graphBuilder = DefaultGraphBuilder.newBuilder();
        Set<String> standbySRKeys = new HashSet<>();
        for (Node n : g.getNodes()) {
            if (n.getData() instanceof L3RouterNode) {
                if (isNSXTStandbyRouterWithL3VPN(standbySRKeys, n)) continue;
            }
            graphBuilder.addNode(n);
        }
        for (Edge e : g.getEdges()) {
           if( shouldFilterEdgeForNode(standbySRKeys, e)) continue;

            graphBuilder.addEdge(
                    e.getToNodeId(), e.getFromNodeId(), e.getEdgeRelationship(), e.getEdgeDirection());
        }
        return graphBuilder.build();
    }



    /**
     * Both tests and records: when it returns true it also adds the router key to standbySRKeys,
     * which the caller's edge pass reads. The cast assumes the caller already checked that the
     * node data is an L3RouterNode.
     */
    private boolean isNSXTStandbyRouterWithL3VPN(Set<String> standbySRKeys, Node n) {
        L3RouterNode router = (L3RouterNode) n.getData();
        // All three conditions must hold. An active service router, or a standby one without IPsec
        // VPN, stays in the graph.
        if (router.getSubTypes().contains(ObjectType.NSXT_SERVICE_ROUTER)
                && !router.isActive()
                && router.isIpsecVpnEnabled()) {
            logger.info("Skipping service router {} in stand-by mode with L3 VPN configured", router.getKey());
            standbySRKeys.add(router.getKey());
            return true;
        }
        return false;
    }

    public Graph filterNSXTTierRoutersAndStandbyL3VPNRouters(Graph g) {
        DefaultGraphBuilder graphBuilder = DefaultGraphBuilder.newBuilder();
        Set<String> tierKeys = new HashSet<>();
        Set<String> standbySRKeys = new HashSet<>();
        for (Node n : g.getNodes()) {
            if (n.getData() instanceof L3RouterNode) {
                L3RouterNode router = (L3RouterNode) n.getData();
                // The tier test runs first. A pure tier router goes only into tierKeys and is
                // never passed to the standby check; any other router falls through to it. Unlike
                // filterNSXTTierRouters, this skip is not logged.
                if (router.getSubTypes().size() == 1
                        && (router.getSubTypes().contains(ObjectType.NSXT_TIER0_ROUTER)
                        || router.getSubTypes().contains(ObjectType.NSXT_TIER1_ROUTER))) {
                    tierKeys.add(router.getKey());
                    continue;
                }
                else if (isNSXTStandbyRouterWithL3VPN(standbySRKeys, n)) {
                    continue;
                }
            }
            graphBuilder.addNode(n);
        }
        for (Edge e : g.getEdges()) {
            // An edge is dropped when either end belongs to either removed set.
            if ( shouldFilterEdgeForNode(tierKeys, e) || shouldFilterEdgeForNode(standbySRKeys, e)) continue;
            graphBuilder.addEdge(
                    e.getToNodeId(), e.getFromNodeId(), e.getEdgeRelationship(), e.getEdgeDirection());
        }
        return graphBuilder.build();
    }

    /**
     * Matches by string equality between the edge's node ids and the recorded router keys,
     * checking both ends.
     */
    private boolean shouldFilterEdgeForNode(Set<String> filteredKeys, Edge e) {
        if( filteredKeys.contains(e.getToNodeId()) ||
                filteredKeys.contains(e.getFromNodeId())){
            return true;
        }
        return false;
    }

    public static boolean isStretchedL2AcrossSites(
            ModelKey srcL2Mk, ModelKey destL2Mk, IReadSession session) throws Exception {
        // Both keys must name NSX-T L2 networks; any other kind of network gives false.
        if (!NSXTModelUtils.isNSXTL2(srcL2Mk) || !NSXTModelUtils.isNSXTL2(destL2Mk)) return false;

        // The same network on both sides is not treated as stretched across sites, so this returns
        // false.
        if (srcL2Mk != null && srcL2Mk.equals(destL2Mk)) return false;

        // Check if Federation feature is enabled
        if (!isFedPathFeatureEnabled(srcL2Mk.getCustomerId(), session.getConfigStore())) return false;

        // Both networks are loaded in their canonical form before their scope, vendor id and
        // manager are compared.
        NSXTLayer2Network srcL2 =
                (NSXTLayer2Network)
                        session.get(srcL2Mk, BaseCoreEntity.PropertyName._canonical.name()).get();
        NSXTLayer2Network destL2 =
                (NSXTLayer2Network)
                        session.get(destL2Mk, BaseCoreEntity.PropertyName._canonical.name()).get();

        // Both networks must be global-manager scoped and share a vendor id. For example, two
        // GLOBAL_MANAGER segments with vendor ids "a" and "a" pass, while "a" and "b" return
        // false.
        if (srcL2 == null
                || destL2 == null
                || !ScopeType.GLOBAL_MANAGER.equals(srcL2.getScopeType())
                || !ScopeType.GLOBAL_MANAGER.equals(destL2.getScopeType())
                || !srcL2.getVendorId().equals(destL2.getVendorId())) return false;

        // Each manager is loaded through the reference on its own L2 network. The final check
        // requires a non-empty federation id on the source manager, so two managers that both lack
        // one are not treated as federated.
        NSXTManager srcManager =
                (NSXTManager)
                        session.get(
                                        srcL2.getManager().getModelKey(),
                                        BaseCoreEntity.PropertyName._canonical.name())
                                .get();

        NSXTManager destManager =
                (NSXTManager)
                        session.get(
                                        destL2.getManager().getModelKey(),
                                        BaseCoreEntity.PropertyName._canonical.name())
                                .get();

        // Only check if both managers are part of same federated environment
        return srcManager != null
                && destManager != null
                && NullOrEmpty.isFalse(srcManager.getFederationId())
                && srcManager.getFederationId().equals(destManager.getFederationId());
    }

    /**
     * Checks whether one of the L2 networks is an NSX-T L2 backed by the other, physical VLAN L2.
     */
    public static boolean compareNSXTWithPhysicalL2(
            ModelKey srcL2Mk, ModelKey destL2Mk, IReadSession session) throws Exception {

        // Null on either side gives false before any type check.
        if (srcL2Mk == null || destL2Mk == null) return false;

        // Puts the NSX-T side first in either order. Two NSX-T keys, two VLAN keys, or any other
        // pair return false.
        if (NSXTModelUtils.isNSXTL2(srcL2Mk) && destL2Mk.getObjectType() == ObjectType.VLAN_L2_NETWORK_VALUE) {
            return _compareNSXTWithPhysicalL2(srcL2Mk, destL2Mk, session);
        } else if (srcL2Mk.getObjectType() == ObjectType.VLAN_L2_NETWORK_VALUE
                && NSXTModelUtils.isNSXTL2(destL2Mk)) {
            return _compareNSXTWithPhysicalL2(destL2Mk, srcL2Mk, session);
        }

        return false;
    }

    private static boolean _compareNSXTWithPhysicalL2(
            ModelKey nsxtL2Mk, ModelKey vlanL2Mk, IReadSession session) throws Exception {

        NSXTLayer2Network nsxtL2 =
                (NSXTLayer2Network)
                        session.get(nsxtL2Mk, BaseCoreEntity.PropertyName._canonical.name()).get();

        // Only NSX-T segments that NSXTModelUtils treats as standalone VLAN are compared; every
        // other segment gives false.
        if (!NSXTModelUtils.isStandaloneVlan(nsxtL2)) return false;

        // True when the VLAN network this segment points to is exactly the given VLAN key.
        return vlanL2Mk.equals(nsxtL2.getVlanLayer2Network().getModelKey());
    }

    /**
     * Loads the policy manager from the config store on every call. Any exception during the
     * lookup yields false, which turns the federation checks off.
     */
    public static boolean isFedPathFeatureEnabled(int customerId, ConfigStore configStore) {
        boolean isFedPathEnabled = false;
        try {
            IPolicyManager policyManager = PolicyManager.loadFromSystemProperties(configStore);
            isFedPathEnabled =
                    FeatureManager.createFrom(policyManager)
                            .isFeatureEnabled(customerId, ObjectInfo.FeatureType.NSXT_FEDERATION_PATH);
        } catch (Exception polExc) {
            logger.error(
                    "Failed to find info about Federation feature flag, setting it to false", polExc);
        }
        return isFedPathEnabled;
    }
}
