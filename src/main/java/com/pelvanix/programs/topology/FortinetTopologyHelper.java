/*
 * Finds Fortinet firewall objects and rules along a VM-to-VM path. For each VM's host it queries
 * for Fortinet policy packages and adds the keys to a caller-supplied pair of sets. For a forward
 * path it walks the interior nodes and picks out Fortinet logical routers, recording each one's
 * neighbouring nodes as ingress and egress. It then follows the graph from each router to its
 * firewall device. The resulting GenericFirewallVRF values feed getApplicableFWRules, which puts
 * the device and interface keys into a rule query. Query text goes through the injected function,
 * entity reads through the session, and device lookup through the model graph.
 */
package com.pelvanix.programs.topology;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.firewall.core.GenericFirewallDeviceData;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathComponent;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FortinetTopologyHelper {
    public static final Logger logger = LoggerFactory.getLogger(FortinetTopologyHelper.class);

    /**
     * Filled in order with source IP, destination IP, device key, ingress interface key and egress
     * interface key. Each any-flag acts as a wildcard that matches whatever devices or interfaces
     * are listed, and only policies with disabled = false are returned.
     */
    public static final String FORTINET_PHYSICAL_RULES_QUERY = "fortinet policy where disabled = false and realizedRules in " +
            "(fortinet realized policy where sourceIP = '%s' and destIP= '%s' and " +
            "(anyDevice = true or devices.modelKey = '%s') and " +
            "(anySrcInterface = true or srcInterfaces.modelKey = '%s') and (anyDstInterface = true or dstInterfaces.modelKey = '%s'))";

    private IReadSession session;
    private SessionUtils sessionUtils;
    private ModelGraph modelGraph;
    /**
     * Runs a query string and returns the matching keys; both the policy-package lookup and the
     * rule lookup go through it, so the caller decides how queries execute.
     */
    private Function<String, Set<ModelKey>> runQueryFunction;

    public FortinetTopologyHelper(IReadSession session, ModelGraph modelGraph, Function<String, Set<ModelKey>> runQueryFunction) {
        this.session = session;
        this.modelGraph = modelGraph;
        this.runQueryFunction = runQueryFunction;
        this.sessionUtils = new SessionUtils(session);
    }

    /**
     * Populate the set of Fortinet FW Mks to be fetched for the hosts of the given VMs
     *
     * @param pairofEndPointFwSets : Holds input Left and Right FW Mk sets (one for each VM)
     * @param vm1                  : Virtual Machine 1
     * @param vm2                  : Virtual Machine 2
     */

    public void addFortinetFirewallMks(Pair<Set<ModelKey>, Set<ModelKey>> pairofEndPointFwSets, VirtualMachineData vm1, VirtualMachineData vm2) {
        // Any failure, such as a VM without a host, is logged and swallowed, and keys already
        // added to the left set stay there.
        try {
            ModelKey vm1HostMk = (vm1 != null) ? vm1.getHost().getModelKey() : null; // fetch host
            ModelKey vm2HostMk = (vm2 != null) ? vm2.getHost().getModelKey() : null;

            Set<ModelKey> vm1PolicyPkgMks = (vm1HostMk != null) ? getFortinetPolicyPackagesForHost(vm1HostMk) : null;
            // When both VMs sit on the same host, the first result is reused, so the query runs
            // once and both sides receive the same keys; a null VM leaves its side untouched.
            Set<ModelKey> vm2PolicyPkgMks = (vm2HostMk != null) ? (vm2HostMk.equals(vm1HostMk) ? vm1PolicyPkgMks : getFortinetPolicyPackagesForHost(vm2HostMk)) : null;

            if (NullOrEmpty.isFalse(vm1PolicyPkgMks))
                pairofEndPointFwSets.getLeft().addAll(vm1PolicyPkgMks); //Add for VM1
            if (NullOrEmpty.isFalse(vm2PolicyPkgMks))
                pairofEndPointFwSets.getRight().addAll(vm2PolicyPkgMks); //Add for VM2
        } catch (Exception e) {
            logger.error("Error while getting fortinet fw mks", e);
        }
    }


    private Set<ModelKey> getFortinetPolicyPackagesForHost(ModelKey hostMk) {
        // Chains three lookups: adoms whose NSX fabric agents sit on the host, then vdoms in those
        // adoms with a matching vendor id, then policy packages installed on those vdoms.
        String query = "fortinet policy package where installedDevices in (fortinet vdom where vendorId like 'FGTVMX' and adom in " +
                "(fortinet adom where nsxFabricAgents.host.modelKey = '%s'))";
        query = String.format(query, hostMk);
        Set<ModelKey> policyPkgMks = runQueryFunction.apply(query);
        if (!policyPkgMks.isEmpty()) {
            logger.info("Found fortinet policy packages {} for host {}", policyPkgMks, hostMk);
        }
        return policyPkgMks;
    }


    /**
     * Get set of Fortinet RULES that rule the VRF based on fortinetVRF filter range
     *
     * @param ip1
     * @param ip2
     * @param fortinetVRF
     * @return set of rules that rule the VRF
     */
    public Set<ModelKey> getApplicableFWRules(String ip1, String ip2, ComputeVMToVMTopology.GenericFirewallVRF fortinetVRF) {
        // ip1 fills the source slot and ip2 the destination, so matching the reverse direction
        // means calling again with the IPs swapped.
        String queryFwd = String.format(FORTINET_PHYSICAL_RULES_QUERY,
                ip1, ip2, fortinetVRF.device, fortinetVRF.ingressInterface, fortinetVRF.egressInterface);
        Set<ModelKey> physical_rules = runQueryFunction.apply(queryFwd);
        return physical_rules;
    }

    /**
     * Create a map containing vrfMK to vrf mapping
     *
     * @param fwdPath path from source VM to destination VM
     * @return map of VRF MKS to VRFs.
     */
    public Map<ModelKey, ComputeVMToVMTopology.GenericFirewallVRF> getFortinetVRFs(Path fwdPath) {

        Map<ModelKey, ComputeVMToVMTopology.GenericFirewallVRF> fortinetRouters = new HashMap<>();
        try {
            List<PathComponent> pathNodes = fwdPath.getPathNodes();
            // Starts after the first node and stops before the last so that i - 1 and i + 1 are
            // always valid indexes for the ingress and egress neighbours.
            for (int i = 1; i < pathNodes.size() - 1; ++i) {

                PathComponent comp = pathNodes.get(i);
                PathNode pathNode = (PathNode) comp;

                // Nodes tagged with the dumyDDR property are skipped before any key is built from
                // them.
                if (pathNode.getPropertyBag().getProperty("dumyDDR") != null) {//is ddr node
                    continue;
                }

                ModelKey pathMK = ModelKey.create(pathNode.getNode().getId());

                // Only logical-router keys are loaded from the session; other node types are
                // passed over without a read.
                if (pathMK.getObjectType() == ObjectType.LOGICAL_ROUTER.getNumber()) { //collect only router objects
                    IEntity vrf = session.get(pathMK, BaseCoreEntity.PropertyName._canonical.name()).get();
                    // For example, in a path vmA, ri1, fw, ri2, vmB the router fw sits at index 2,
                    // so ri1 becomes its ingress and ri2 its egress.
                    if (vrf.getSubTypesEnum().contains(ObjectType.FORTINET_ROUTER)) {  //i - 1 = incoming routing instance ;, i + 1 = outgoing routing instance
                        PathNode incomingRI = (PathNode) pathNodes.get(i - 1);
                        ModelKey ingressRIMK = ModelKey.create(incomingRI.getNode().getId());
                        PathNode egressRI = (PathNode) pathNodes.get(i + 1);
                        ModelKey egressRIMK = ModelKey.create(egressRI.getNode().getId());

                        ComputeVMToVMTopology.GenericFirewallVRF fortinetVRF = createFortinetVRF(pathMK, ingressRIMK, egressRIMK);
                        // The map is keyed by router key, so a router that shows up twice keeps
                        // the neighbours of its later occurrence.
                        fortinetRouters.put(pathMK, fortinetVRF);
                    }
                }
            }
        } catch (Exception ex) {
            // An error stops the walk, but the routers collected so far are still returned.
            logger.error("Error while getting Fortinet routers in path", ex);
        }
        return fortinetRouters;
    }

    public ComputeVMToVMTopology.GenericFirewallVRF createFortinetVRF(ModelKey vrfMK, ModelKey ingressRIMK, ModelKey egressRIMK) {
        ComputeVMToVMTopology.GenericFirewallVRF fortinetVRF = new ComputeVMToVMTopology.GenericFirewallVRF(vrfMK, ingressRIMK, egressRIMK);

        // Walks from the router along routerDevice.associatedDevices and keeps only devices whose
        // firewall reference is set.
        Processor<Vertex, ModelVertex> processor = new PathProcessorBuilder(modelGraph).start(fortinetVRF.mk.getKey())
                .rel("routerDevice.associatedDevices")
                .filterFunction((Vertex input) ->
                {
                    if (input.getRawElement() != null) {
                        GenericFirewallDeviceData device = (GenericFirewallDeviceData) input.getRawElement();
                        return device != null && device.getFirewall() != null;
                    }

                    return false;
                })
                .build();

        // Only the first matching device is used; if none matches, device and firewall stay as the
        // constructor left them.
        if (processor.hasNext()) {
            GenericFirewallDeviceData device = (GenericFirewallDeviceData) processor.next().getRawElement();
            fortinetVRF.device = device.getModelKey();
            fortinetVRF.firewall = device.getFirewall();
        }
        return fortinetVRF;
    }
}
