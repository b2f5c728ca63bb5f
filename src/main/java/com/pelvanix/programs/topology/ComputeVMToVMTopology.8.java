package com.pelvanix.programs.topology;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.datacontracts.HostLPortUI;
import com.pelvanix.datacontracts.ListView;
import com.pelvanix.datacontracts.ReferenceUI;
import com.pelvanix.datacontracts.PelvanixBaseUiObject;
import com.pelvanix.features.FeatureManager;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostLPort;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.KubernetesUtils;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.protobufs.ObjectInfo;
import com.pelvanix.network.l3.forwarding.RouteSegment;
import com.pelvanix.programs.topology.nsxt.NSXTPathUtils;
import com.pelvanix.programs.topology.path.NetworkEndpoint;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Builds the VM-to-VM topology graph. It wires host logical port nodes to their hosts, layer 2
 * networks and sites, and attaches firewall context nodes to a routed path.
 */
public class ComputeVMToVMTopology extends BaseComputeTopology {

    private final VMToVMTopologyUtils vmToVMTopologyUtils;
    private final ConcurrentMap<String, PathNode> dummyHostLPMap;
    private UIPathFirewallHelper firewallHelper = null;
    private PANTopologyHelper panTopologyHelper;
    private FortinetTopologyHelper fortinetTopologyHelper;
    private final ConcurrentHashMap<ModelKey, IEntity> vmcGateways;
    private Integer customerId;
    IPolicyManager policyManager;

    /**
     * @param dummyHostLPMap dummy host logical port path nodes by key
     */
    private void processHostLPort(ConcurrentMap<String, PathNode> dummyHostLPMap) throws Exception {
        // An empty map returns before the federation flag is read, so no config store lookup is
        // made.
        if (dummyHostLPMap.isEmpty()) {
            logger.info("dummyHostLPMap is empty, nothing to process");
            return;
        }
        // This flag gates both the pre-pass below and the object type 17 branch in the second
        // loop. With it off, those ports are dropped from the graph.
        boolean isFedPathEnabled = NSXTPathUtils.isFedPathFeatureEnabled(customerId, session.getConfigStore());

        // Keyed by L2 vendor id, so two type 191 L2s with the same vendor id share one synthetic
        // global L2 key. That shared node is what joins them in the graph.
        Map<String, ModelKey> globalL2Map = new HashMap<>();
        Map<ModelKey, ModelKey> managerToSiteMap = new HashMap<>();
        Map<ModelKey, Set<ModelKey>> managerToGlobalL2s = new HashMap<>();
        // The pre-pass must finish before the wiring loop, which only reads these maps. Because of
        // that, a global L2 or site found on any port is visible to every port, whatever the key
        // order.
        if (isFedPathEnabled) {
            for (String key : dummyHostLPMap.keySet()) {
                Node node = dummyHostLPMap.get(key).getNode();
                HostLPort hostLPort = ((HostLPort) (node.getData()));
                Reference lpRef = hostLPort.getLogicalPort();
                Reference l2Ref = hostLPort.getLayer2Network();
                Reference tnRef = hostLPort.getHost();
                if (lpRef != null && lpRef.getModelKey().getObjectType() == 17
                        && l2Ref != null && l2Ref.getModelKey().getObjectType() == 191) {
                    IEntity l2 = (IEntity) session.get(l2Ref.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (l2 != null) {
                        ModelKey gblL2Mk = null;
                        if (globalL2Map.containsKey(l2.getVendorId())) {
                            gblL2Mk = globalL2Map.get(l2.getVendorId());
                        } else {
                            // One synthetic object of type 982 per vendor id. Its object id is
                            // random, so the key differs on every run. Example: ports on L2s with
                            // vendor id "x" under managers A and B give one key g, and
                            // managerToGlobalL2s becomes A->{g}, B->{g}.
                            gblL2Mk = new ModelKey(l2Ref.getModelKey().getCustomerId(), 982, VMToVMTopologyUtils.getRandomObjId());
                            globalL2Map.put(l2.getVendorId(), gblL2Mk);
                        }

                        if (managerToGlobalL2s.containsKey(l2.getManager().getModelKey())) {
                            managerToGlobalL2s.get(l2.getManager().getModelKey()).add(gblL2Mk);
                        } else {
                            managerToGlobalL2s.put(l2.getManager().getModelKey(), Sets.newHashSet(gblL2Mk));
                        }

                        // The site traversal runs once per manager. If it returns several sites,
                        // only one taken from the set is kept.
                        if (!managerToSiteMap.containsKey(l2.getManager().getModelKey())) {
                            Set<Reference> siteRefs = vmToVMTopologyUtils.traverseRelation(l2Ref.getModelKey(), "manager->site", modelGraph);

                            // A null or empty result leaves the manager without a site, so later
                            // site edges for it are skipped.
                            if (NullOrEmpty.isFalse(siteRefs)) {
                                managerToSiteMap.put(l2.getManager().getModelKey(), siteRefs.iterator().next().getModelKey());
                            }
                        }
                    }
                } else if (lpRef != null && lpRef.getModelKey().getObjectType() == 801 && tnRef != null
                        && tnRef.getModelKey().getObjectType() == 843) {
                    IEntity tn = (IEntity) session.get(tnRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (tn != null && !managerToSiteMap.containsKey(tn.getManager().getModelKey())) {
                        Set<Reference> siteRefs = vmToVMTopologyUtils.traverseRelation(tnRef.getModelKey(), "manager->site", modelGraph);

                        if (NullOrEmpty.isFalse(siteRefs)) {
                            managerToSiteMap.put(tn.getManager().getModelKey(), siteRefs.iterator().next().getModelKey());
                        }
                    }
                }
            }
        }

        // Wiring pass. Each node's data is replaced by a UI view, then edges are added according
        // to the L2 or port object type. The first matching branch wins.
        for (String key : dummyHostLPMap.keySet()) {
            Node node = dummyHostLPMap.get(key).getNode();
            String id = node.getId();
            HostLPort hostLPort = ((HostLPort) (node.getData()));
            HostLPortUI uiObject = new HostLPortUI();
            Reference hostRef = hostLPort.getHost();
            Reference lpRef = hostLPort.getLogicalPort();
            Reference l2Ref = hostLPort.getLayer2Network();

            // The UI object gets the L2 reference when there is one, otherwise the logical port,
            // never both.
            if (l2Ref != null) {
                uiObject.setLayer2Network(new ReferenceUI(l2Ref.getModelKey().getKey(), l2Ref.getName()));
            } else if (lpRef != null) {
                uiObject.setLogicalPort(new ReferenceUI(lpRef.getModelKey().getKey(), lpRef.getName()));
            }

            if (hostRef != null) {
                uiObject.setHost(new ReferenceUI(hostRef.getModelKey().getKey(), hostRef.getName()));
            }

            uiObject.setName(hostLPort.getName());
            uiObject.setModelKey(hostLPort.getModelKey().getKey());
            ListView<PelvanixBaseUiObject> view = new ListView<>();
            view.setConfig(uiObject);
            // hostLPort was read before this replacement. After it, casting node.getData() to
            // HostLPort again would fail, so this loop cannot run twice over the same nodes.
            node.setData(view);

            if (l2Ref != null && l2Ref.getModelKey().getObjectType() == 613) {
                // For type 613, the host reference serves as the VPC end of the edge.
                Reference vpcRef = hostLPort.getHost();
                logger.info("Adding edge hostLPort {} <-> vpc {}", id, vpcRef.getModelKey().getKey());
                graphBuilder.addNode(node);
                graphBuilder.addNode(id);
                graphBuilder.addUndirectedEdge(id, vpcRef.getModelKey().getKey());
            } else if (l2Ref != null && l2Ref.getModelKey().getObjectType() == 950) {
                logger.info("Adding edge hostLPort {} <-> host {}", id, hostRef.getModelKey().getKey());
                graphBuilder.addNode(node);
                graphBuilder.addNode(id);
                graphBuilder.addUndirectedEdge(id, hostRef.getModelKey().getKey());
                graphBuilder.addNode(hostLPort.getLayer2Network().getModelKey().getKey());
                graphBuilder.addUndirectedEdge(hostLPort.getLayer2Network().getModelKey().getKey(), hostRef.getModelKey().getKey());
            } else if (l2Ref != null && l2Ref.getModelKey().getObjectType() == 1210) {
                graphBuilder.addNode(node);
                graphBuilder.addNode(id);
                graphBuilder.addNode(l2Ref.getModelKey().getKey());
            } else if (l2Ref != null && l2Ref.getModelKey().getObjectType() == 192) {
                graphBuilder.addNode(node);
                graphBuilder.addNode(l2Ref.getModelKey().getKey());
                graphBuilder.addUndirectedEdge(id, l2Ref.getModelKey().getKey());
            } else if (lpRef != null && lpRef.getModelKey().getObjectType() == 17
                    && hostRef != null && l2Ref != null) {
                // The UI view is already set before this skip, but the node never enters the
                // graph.
                if (!isFedPathEnabled) {
                    continue;
                }
                graphBuilder.addNode(node);
                graphBuilder.addNode(id);
                graphBuilder.addNode(hostRef.getModelKey().getKey());
                graphBuilder.addNode(lpRef.getModelKey().getKey());
                graphBuilder.addUndirectedEdge(id, hostRef.getModelKey().getKey());
                graphBuilder.addUndirectedEdge(hostRef.getModelKey().getKey(), lpRef.getModelKey().getKey());
                graphBuilder.addUndirectedEdge(id, lpRef.getModelKey().getKey());

                IEntity l2 = (IEntity) session.get(l2Ref.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                if (l2 != null) {
                    // Only vendor ids registered in the pre-pass get global L2 edges. Since the
                    // pre-pass registers only type 191 L2s, other L2 types get none here.
                    if (globalL2Map.containsKey(l2.getVendorId())) {
                        ModelKey gblL2Mk = globalL2Map.get(l2.getVendorId());
                        graphBuilder.addNode(gblL2Mk.getKey());
                        graphBuilder.addNode(l2Ref.getModelKey().getKey());
                        graphBuilder.addUndirectedEdge(gblL2Mk.getKey(), hostRef.getModelKey().getKey());
                        graphBuilder.addUndirectedEdge(gblL2Mk.getKey(), l2Ref.getModelKey().getKey());
                        graphBuilder.addUndirectedEdge(gblL2Mk.getKey(), id);

                        if (managerToSiteMap.containsKey(l2.getManager().getModelKey())) {
                            String siteMk = managerToSiteMap.get(l2.getManager().getModelKey()).getKey();
                            graphBuilder.addNode(siteMk);
                            graphBuilder.addUndirectedEdge(hostRef.getModelKey().getKey(), siteMk);
                        }
                    }
                }
            } else {
                // Fallback: the L2 is resolved by following the port's layer2Network relation in
                // the model graph. Only the first result is used.
                Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).start(lpRef.getModelKey().getKey()).rel("->layer2Network").build();

                if (processor.hasNext()) {
                    logger.info("Adding edge HostLPort {} <-> host {}", id, hostRef.getModelKey().getKey());
                    graphBuilder.addNode(node);
                    graphBuilder.addNode(hostRef.getModelKey().getKey());
                    graphBuilder.addNode(lpRef.getModelKey().getKey());
                    graphBuilder.addUndirectedEdge(id, hostRef.getModelKey().getKey());

                    l2Ref = (Reference) processor.next().getRawElement();
                    logger.info("Adding edge l2 {} <-> host {}", l2Ref.getModelKey().getKey(), hostRef.getModelKey().getKey());
                    graphBuilder.addNode(l2Ref.getModelKey().getKey());
                    graphBuilder.addUndirectedEdge(l2Ref.getModelKey().getKey(), hostRef.getModelKey().getKey());

                    if (isFedPathEnabled) {
                        IEntity l2 = (IEntity) session.get(l2Ref.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                        if (l2 != null) {
                            if (globalL2Map.containsKey(l2.getVendorId())) {
                                ModelKey gblL2Mk = globalL2Map.get(l2.getVendorId());
                                graphBuilder.addNode(gblL2Mk.getKey());
                                graphBuilder.addUndirectedEdge(gblL2Mk.getKey(), hostRef.getModelKey().getKey());
                                graphBuilder.addUndirectedEdge(gblL2Mk.getKey(), l2Ref.getModelKey().getKey());
                                graphBuilder.addUndirectedEdge(gblL2Mk.getKey(), id);
                            }
                        }

                        // The host entity is loaded only to find its manager, which keys the site
                        // and global L2 maps.
                        IEntity tn = (IEntity) session.get(hostRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                        if (tn != null && managerToSiteMap.containsKey(tn.getManager().getModelKey())) {
                            ModelKey siteMk = managerToSiteMap.get(tn.getManager().getModelKey());
                            graphBuilder.addNode(siteMk.getKey());
                            graphBuilder.addUndirectedEdge(hostRef.getModelKey().getKey(), siteMk.getKey());

                            // Every global L2 seen under this manager is linked to the host, not
                            // only this port's own L2.
                            Set<ModelKey> gblL2s = managerToGlobalL2s.get(tn.getManager().getModelKey());
                            for (ModelKey gl2 : CollectionUtils.emptyIfNull(gblL2s)) {
                                graphBuilder.addNode(gl2.getKey());
                                graphBuilder.addUndirectedEdge(gl2.getKey(), hostRef.getModelKey().getKey());
                            }
                        }
                    }
                } else {
                    //handle case where layer2 entity is not present
                    logger.warn("layer2network is not present for LP {}.", lpRef.getModelKey().getKey());
                }
            }
        }
    }

    /**
     * Adds the firewall context nodes to the path.
     *
     * @param begin    The begin endpoint
     * @param end      The end endpoint
     * @param segments The list of segments for the path
     */
    private void addFirewallContextNodes(NetworkEndpoint begin, NetworkEndpoint end, List<RouteSegment> segments) throws Exception {
        // No segments means no firewall context is added at all.
        if (segments.isEmpty()) {
            return; //nothing to do;
        }
        // A nic stays null when its endpoint is neither a vnic nor a CIF, and that null is passed
        // on to the firewall helpers.
        NumberedNetworkInterface nic1 = null;
        NumberedNetworkInterface nic2 = null;
        // Fetch the source nic if the source is a vnic or a Kubernetes CIF
        if (ModelUtils.isVnic(begin.getModelKey()) || KubernetesUtils.isCIF(begin.getModelKey())) {
            nic1 = (NumberedNetworkInterface) session.get(begin.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        }
        // the following is not redundant. It considers cases where destination is a VM, or a container
        if (ModelUtils.isVnic(end.getModelKey()) || KubernetesUtils.isCIF(end.getModelKey())) {
            nic2 = (NumberedNetworkInterface) session.get(end.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        }
        // Now get the firewall keys associated with these nics
        Set<ModelKey> fwMks1 = firewallHelper.getFirewallModelKeys(nic1);
        Set<ModelKey> fwMks2 = firewallHelper.getFirewallModelKeys(nic2);
        Set<ModelKey> gfw1 = getGatewayFirewalls(fwMks1);
        Set<ModelKey> gfw2 = getGatewayFirewalls(fwMks2);
        logger.debug("DFW MKs source {}, dest {}", fwMks1, fwMks2);
        logger.debug("GFW MKs source {}, dest {}", gfw1, gfw2);
        // The pair holds the same set objects as fwMks1 and fwMks2. Third-party additions and the
        // removeAll calls below therefore change the sets in the pair.
        Pair<Set<ModelKey>, Set<ModelKey>> fwMks = Pair.of(fwMks1, fwMks2);
        // This function in turn also adds if any third party firewall mk
        addThirdPartyFirewallMks(fwMks, nic1, nic2);
        // The following check avoids the whole if block if both fwMks lists are empty
        if (NullOrEmpty.isFalse(fwMks.getLeft()) || NullOrEmpty.isFalse(fwMks.getRight())) {
            // Remove the gateway firewalls and process them separately
            fwMks1.removeAll(gfw1);
            // Emptiness is checked before gateway firewalls are removed. A nic with only gateway
            // firewalls still enters this block and gets gateway context.
            fwMks2.removeAll(gfw2);
            // Unknown end IP or a single segment: the first segment's rules serve both ends
            if (end.isUnknownIpEp() || segments.size() == 1) {
                logger.info("Adding Firewall Context for single segment");
                Set<ModelKey> fwRules = fetchFirewallRulesByQuery(segments.get(0));
                // Now add the firewall context <nics, fws and fwrs> into the graph
                addFirewallContextNode(nic1, nic2, fwMks.getKey(), fwRules, nic1);
                addFirewallContextNode(nic1, nic2, fwMks.getValue(), fwRules, nic2);
                // Add gateway firewalls
                firewallHelper.addFirewallContextNodeForPolicyGateways(begin, end, gfw1, vmcGateways, segments.get(0));
                firewallHelper.addFirewallContextNodeForPolicyGateways(begin, end, gfw2, vmcGateways, segments.get(0));
            } else {
                logger.info("Adding Firewall Context for multiple segments");
                // Get query for source NIC
                Set<ModelKey> fwRules = fetchFirewallRulesByQuery(segments.get(0));
                // Get DFW context node for source NIC
                addFirewallContextNode(nic1, nic2, fwMks.getKey(), fwRules, nic1);
                // Get query for destination NIC to get DFW context node
                Set<ModelKey> fwRulesDest = fetchFirewallRulesByQuery(segments.get(segments.size() - 1));
                addFirewallContextNode(nic1, nic2, fwMks.getValue(), fwRulesDest, nic2);
                // Add gateway firewalls
                firewallHelper.addFirewallContextNodeForPolicyGateways(begin, end, gfw1, vmcGateways, segments.get(0));
                // Destination gateway firewalls are attached to the last segment, matching the
                // destination rules.
                firewallHelper.addFirewallContextNodeForPolicyGateways(begin, end, gfw2, vmcGateways, segments.get(segments.size() - 1));
            }
        }
    }

    /**
     * Adds third-party firewall keys to the pair's sets. Only vnic interfaces resolve to a VM, so
     * a CIF endpoint leaves its VM null.
     */
    private void addThirdPartyFirewallMks(Pair<Set<ModelKey>, Set<ModelKey>> fwMks,
                                          @Nullable NumberedNetworkInterface nic1, @Nullable NumberedNetworkInterface nic2) throws Exception {
        VirtualMachineData vm1 = null;
        VirtualMachineData vm2 = null;
        if (nic1 != null && ModelUtils.isVnic(nic1)) {
            ModelKey beginVmMk = ModelUtils.getVmForInterface(nic1);
            vm1 = (VirtualMachineData) session.get(beginVmMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        }
        if (nic2 != null && ModelUtils.isVnic(nic2)) {
            ModelKey endVmMk = ModelUtils.getVmForInterface(nic2);
            vm2 = (VirtualMachineData) session.get(endVmMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        }
        ModelKey cluster1Mk = vmToVMTopologyUtils.getClusterMkViaTraversal(session, vm1);
        ModelKey cluster2Mk = vmToVMTopologyUtils.getClusterMkViaTraversal(session, vm2);
        // The cluster-based helpers are skipped only when both clusters are missing. A single
        // missing cluster is passed through as null.
        if (cluster1Mk == null && cluster2Mk == null) {
            logger.info("Clusters not found for both the vms for cid {}", customerId);
        } else {
            addCheckpointFWMks(fwMks, cluster1Mk, cluster2Mk);
            panTopologyHelper.addPANFirewallMks(fwMks, cluster1Mk, cluster2Mk);
        }

        // Fortinet firewalls
        try {
            // A failure here is logged and swallowed. Keys already added by the cluster-based
            // helpers stay, and path building continues without this vendor's keys.
            FeatureManager featureManager = FeatureManager.createFrom(policyManager);
            if (featureManager.isFeatureEnabled(customerId, ObjectInfo.FeatureType.FORTINET)) {
                fortinetTopologyHelper.addFortinetFirewallMks(fwMks, vm1, vm2);
            } else {
                logger.info("Fortinet feature not supported, skipping firewall fetch.");
            }
        } catch (Exception e) {
            logger.error("Exception while fetching feature value from FeatureManager", e);
        }
    }

    private Set<ModelKey> fetchFirewallRulesByQuery(RouteSegment segment) throws Exception {
        String query = String.format("rules where source ip = '%s' and dest ip = '%s'",
                segment.getSrcIp().getIpAddress(), segment.getDstIp().getIpAddress());
        Set<ModelKey> fwRulesMks = firewallHelper.runQuery(query);
        logger.info("Query={} Firewall Modelkeys Count={}", query, fwRulesMks.size());
        return fwRulesMks;
    }
}
