package com.pelvanix.programs.topology;

import akka.dispatch.ExecutionContexts;
import akka.dispatch.Futures;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.FutureUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.features.FeatureManager;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.aws.core.AwsInterface;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.denormalized.FirewallContext;
import com.pelvanix.model.firewall.core.GenericFirewallDeviceData;
import com.pelvanix.model.firewall.core.GenericFirewallDeviceGroupData;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathComponent;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.protobufs.ObjectInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.network.l3.forwarding.RouteSegment;
import com.pelvanix.programs.topology.path.NetworkEndpoint;
import com.pelvanix.programs.utils.Layer3DomainHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

/**
 * Builds a topology graph between two endpoints, key1 and key2, and adds firewall context nodes
 * for the PAN, Checkpoint, Cisco ASA and Fortinet firewalls found on the routing path.
 */
public class ComputeVMToVMTopology extends BaseComputeTopology {

    private ModelKey key1;
    private ModelKey key2;
    private final VMToVMTopologyUtils vmToVMTopologyUtils;
    /**
     * Stays null until assigned; every addFirewallContextNodeFor* method dereferences it, so it
     * must be set before any of them runs.
     */
    private UIPathFirewallHelper firewallHelper = null;
    private final Layer3DomainHelper l3DomainHelper;
    private PANTopologyHelper panTopologyHelper;
    private FortinetTopologyHelper fortinetTopologyHelper;
    private final HybridConnectionPathResolverFactory hybridConnectionPathResolverFactory;
    private Integer customerId;
    IPolicyManager policyManager;


    /**
     * One firewall-backed routing instance on a path, keyed by mk, with the path nodes just before
     * and after it. The firewall field is filled in after construction and stays null when no
     * matching device is found.
     */
    public static class GenericFirewallVRF {
        ModelKey mk;
        ModelKey ingressInterface;
        ModelKey egressInterface;
        Reference firewall;
        ModelKey device;

        public GenericFirewallVRF(ModelKey mk, ModelKey ingressInterface, ModelKey egressInterface) {
            this.mk = mk;
            this.ingressInterface = ingressInterface;
            this.egressInterface = egressInterface;
        }

        @Override
        public String toString() {
            return "GenericFirewallVRF{" +
                    "mk=" + mk +
                    ", ingressInterface=" + ingressInterface +
                    ", egressInterface=" + egressInterface +
                    ", firewall=" + firewall +
                    '}';
        }

        public Reference getFirewall() {
            return firewall;
        }

        public ModelKey getDevice() {
            return device;
        }
    }



    /**
     * VNIC endpoints are replaced by their owning VM, so the traversal starts and ends at VMs. If
     * the VNIC or its VM cannot be loaded, the VNIC key itself is kept. The order start, end is
     * kept in the ids list.
     */
    private void setIds() throws Exception {
        ModelKey startKey = key1;
        ModelKey endKey = key2;

        if (key1.getObjectType() == ObjectType.VNIC.getNumber()) {
            Vnic vnic = (Vnic) session.get(key1, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (vnic != null && vnic.getVirtualMachine() != null) {
                startKey = vnic.getVirtualMachine().getModelKey();
            }
        }
        if (key2.getObjectType() == ObjectType.VNIC.getNumber()) {
            Vnic vnic = (Vnic) session.get(key2, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (vnic != null && vnic.getVirtualMachine() != null) {
                endKey = vnic.getVirtualMachine().getModelKey();
            }
        }

        graphBuilder.setIds(Arrays.asList(startKey.getKey(), endKey.getKey()));
    }


    /**
     * Adds at most one firewall context node per PAN VRF on the forward path. Any exception is
     * logged and swallowed, so the topology is still built without these nodes.
     */
    private void addFirewallContextNodeForPANVrf(ModelKey beginVmMk, ModelKey endVmMk, Path routingPath, List<RouteSegment> segments) {
        try {
            Map<ModelKey, PANTopologyHelper.PanVRF> fwdPanVRFs = panTopologyHelper.getPANVRFs(routingPath);
            if (fwdPanVRFs.isEmpty()) {
                return;
            }
            // Rule lookup uses the source and destination IPs of the first segment in the global
            // NAT domain. If there is none, no context is added, because translated addresses
            // would not match the firewall rules.
            RouteSegment rs = null;
            for (RouteSegment s : segments) {
                if (s.getNatDomain() != null && l3DomainHelper.isGlobalNatDomain(s.getNatDomain())) {
                    rs = s;
                    break;
                }
            }
            if (rs == null) {
                logger.error("Default segment not found in segments {}", segments);
                return;
            }
            logger.info("Pan VRFs in fwd path {}", fwdPanVRFs);
            Map<ModelKey, Set<ModelKey>> vrfFWRulesMap = new HashMap<>();

            for (PANTopologyHelper.PanVRF panVRF : fwdPanVRFs.values()) {
                logger.debug("FWD PAN VRF {}", panVRF);
                // Rules are fetched only for VRFs that contain a firewall. For any other VRF the
                // map lookup below returns null and the VRF is skipped.
                if (panTopologyHelper.vrfContainsFirewall(panVRF)) {
                    vrfFWRulesMap.put(panVRF.mk, panTopologyHelper.getApplicableFWRules(rs.getSrcIp().getIpAddress(), rs.getDstIp().getIpAddress(), panVRF));
                }
            }
            for (ModelKey panVRF : fwdPanVRFs.keySet()) {
                Set<ModelKey> fwRules = vrfFWRulesMap.get(panVRF);
                if (NullOrEmpty.isFalse(fwRules)) {
                    Reference firewallRef = fwdPanVRFs.get(panVRF).firewall;
                    if(firewallRef !=null) {
                        Set<FirewallContext> fwContexts = firewallHelper.getContextData(fwRules, beginVmMk, endVmMk,
                                Sets.newHashSet(firewallRef.getModelKey()), panVRF);
                        if (!fwContexts.isEmpty()) {
                            // Only the first context the set's iterator yields is added. Further
                            // contexts for the same VRF are dropped.
                            FirewallContext fwContext = fwContexts.iterator().next();
                            graphProgramHelper.addFirewallContextNode(graphBuilder, fwContext);
                        } else {
                            logger.info("No context for panVRF {}", panVRF);
                        }
                    }

                }
            }

        } catch (Exception ex) {
            logger.error("Exception occurred in adding pan firewall context", ex);
        }

    }

    /**
     * Same flow as the PAN variant, but for Checkpoint routers found directly on the path.
     * Exceptions are logged and swallowed.
     */
    private void addFirewallContextNodeForCheckpoint(ModelKey beginVmMk, ModelKey endVmMk, Path routingPath, List<RouteSegment> segments){
        try {
            Map<ModelKey, GenericFirewallVRF> fwdCheckpointVRFs = getCheckpointVRFs(routingPath);
            if (fwdCheckpointVRFs.isEmpty()) {
                return;
            }
            RouteSegment rs = null;
            for (RouteSegment s : segments) {
                if (s.getNatDomain() != null && l3DomainHelper.isGlobalNatDomain(s.getNatDomain())) {
                    rs = s;
                    break;
                }
            }
            if (rs == null) {
                logger.error("Default segment not found in segments {}", segments);
                return;
            }
            logger.info("Checkpoint VRFs in fwd path are: {}", fwdCheckpointVRFs);
            Map<ModelKey, Set<ModelKey>> vrfFWRulesMap = new HashMap<>();
            for (GenericFirewallVRF checkpointVRF : fwdCheckpointVRFs.values()) {
                // VRFs whose device lookup found no firewall get no rule query and are skipped in
                // the next loop.
                if (checkpointVRF.firewall != null) {
                    vrfFWRulesMap.put(checkpointVRF.mk,
                            getApplicableFWRulesCheckpoint(rs.getSrcIp().getIpAddress(), rs.getDstIp().getIpAddress(), checkpointVRF));
                }
            }
            for(ModelKey cpVRFMk : fwdCheckpointVRFs.keySet()) {
                Set<ModelKey> fwRules = vrfFWRulesMap.get(cpVRFMk);
                logger.info("firewall Rules {} for checkpoint vrf {}", fwRules, cpVRFMk);
                if (NullOrEmpty.isFalse(fwRules)) {
                    Reference firewallRef = fwdCheckpointVRFs.get(cpVRFMk).firewall;
                    if (firewallRef != null) {
                        Set<FirewallContext> fwContexts = firewallHelper.getContextData(fwRules, beginVmMk, endVmMk,
                                Sets.newHashSet(firewallRef.getModelKey()), cpVRFMk);
                        if (!fwContexts.isEmpty()) {
                            FirewallContext fwContext = fwContexts.iterator().next();
                            graphProgramHelper.addFirewallContextNode(graphBuilder, fwContext);
                        } else {
                            logger.info("No context for checkpoint vrf {}", cpVRFMk);
                        }
                    }
                }
            }
        }catch(Exception ex){
            logger.error("Exception occurred in adding checkpoint firewall context", ex);
        }
    }

    /**
     * Only enabled rules that match this exact source and destination IP on this VRF's firewall
     * are returned. The caller must ensure checkpointVRF.firewall is non-null.
     */
    private Set<ModelKey> getApplicableFWRulesCheckpoint(String ip1, String ip2, GenericFirewallVRF checkpointVRF) throws Exception {
        String queryFwd =  String.format("checkpoint policy where source ip = '%s' and destination ip = '%s' and firewall.modelKey = '%s' and disabled = false", ip1, ip2, checkpointVRF.firewall.getModelKey());
        Set<ModelKey> rules = firewallHelper.runQuery(queryFwd);
        logger.info("Query For Check Point Rules :: [{}] , Results Size [{}]",queryFwd,rules.size());
        return rules;
    }

    /**
     * Collects Checkpoint logical routers on the path, each with its neighbouring path nodes as
     * ingress and egress. If an exception occurs, the entries gathered so far are still returned.
     */
    private Map<ModelKey, GenericFirewallVRF> getCheckpointVRFs(Path fwdPath) {
        Map<ModelKey, GenericFirewallVRF> checkpointVRFMap = new HashMap<>();
        try {
            List<PathComponent> pathNodes = fwdPath.getPathNodes();
            // The last node is never examined, which keeps pathNodes.get(i + 1) within bounds.
            for (int i = 0; i < pathNodes.size()-1; i++) {
                PathNode pathNode = (PathNode) pathNodes.get(i);
                // Nodes carrying this property are skipped without any entity lookup.
                if(pathNode.getPropertyBag().getProperty("dumyDDR") != null){
                    continue;
                }
                ModelKey pathMK = ModelKey.create(pathNode.getNode().getId());
                if (pathMK.getObjectType() == ObjectType.LOGICAL_ROUTER.getNumber()) {
                    IEntity vrf = (IEntity) session.get(pathMK, BaseCoreEntity.PropertyName._canonical.name()).get();
                    // A router is taken as Checkpoint only by its subtype list. Other logical
                    // routers on the path are ignored.
                    if (vrf.getSubTypesEnum().contains(ObjectType.CHECKPOINT_ROUTER)) {
                        PathNode incomingRI = (PathNode) pathNodes.get(i - 1);
                        ModelKey ingressRIMK = ModelKey.create(incomingRI.getNode().getId());
                        PathNode egressRI = (PathNode) pathNodes.get(i + 1);
                        ModelKey egressRIMK = ModelKey.create(egressRI.getNode().getId());
                        GenericFirewallVRF checkpointVRF = createCheckpointVRF(pathMK, ingressRIMK, egressRIMK);
                        checkpointVRFMap.put(pathMK, checkpointVRF);
                    }
                }
            }
        }catch(Exception ex){
            logger.error("Exception occurred in adding firewall context for Checkpoint physical firewalls", ex);

        }
        return checkpointVRFMap;
    }

    private GenericFirewallVRF createCheckpointVRF(ModelKey vrfMK, ModelKey ingressRIMK, ModelKey egressRIMK) throws Exception {
        GenericFirewallVRF checkpointVRF = new GenericFirewallVRF(vrfMK, ingressRIMK, egressRIMK);
        // Follows routerDevice.associatedDevices from the VRF and uses only the first device that
        // passes the filter.
        Processor<Vertex, ModelVertex> processor = new PathProcessorBuilder(modelGraph)
                .start(checkpointVRF.mk.getKey())
                .rel("routerDevice.associatedDevices")
                .filterFunction((vertex) -> _lambda$createCheckpointVRF$8((Vertex) vertex)).build();
        if(processor.hasNext()) {
            IEntity device = (IEntity) processor.next().getRawElement();
            // Only generic firewall devices or device groups supply a firewall reference. Any
            // other device type leaves firewall null.
            if (device instanceof GenericFirewallDeviceData) {
                checkpointVRF.firewall = ((GenericFirewallDeviceData) device).getFirewall();
            } else if (device instanceof GenericFirewallDeviceGroupData) {
                checkpointVRF.firewall = ((GenericFirewallDeviceGroupData) device).getFirewall();
            }
        }
        return checkpointVRF;
    }

    /**
     * Same flow as the Checkpoint variant, with VRF discovery and rule lookup delegated to a
     * CiscoASATopologyHelper created for each call.
     */
    public void addFirewallContextNodeForCiscoASA(ModelKey beginVmMk, ModelKey endVmMk, Path routingPath, List<RouteSegment> segments) {
        try {
            CiscoASATopologyHelper asaHelper = new CiscoASATopologyHelper(session, searchUtils, modelGraph);
            Map<ModelKey, GenericFirewallVRF> asaVrfMap = asaHelper.getCiscoASAVRFs(routingPath);
            if (asaVrfMap.isEmpty()) {
                return;
            }

            RouteSegment rs = null;
            for (RouteSegment s : segments) {
                if (s.getNatDomain() != null && l3DomainHelper.isGlobalNatDomain(s.getNatDomain())) {
                    rs = s;
                    break;
                }
            }
            if (rs == null) {
                logger.error("Default segment not found in segments {}", segments);
                return;
            }
            logger.info("ASA VRFs in fwd path are: {}", asaVrfMap);
            Map<ModelKey, Set<ModelKey>> vrfFWRulesMap = new HashMap<>();
            for (GenericFirewallVRF asaVRF : asaVrfMap.values()) {
                if (asaVRF.firewall != null) {
                    vrfFWRulesMap.put(asaVRF.mk,
                            asaHelper.getApplicableCiscoASAFWRules(rs.getSrcIp().getIpAddress(), rs.getDstIp().getIpAddress(), asaVRF));
                }
            }

            for (ModelKey asaVrfMk : asaVrfMap.keySet()) {
                Set<ModelKey> fwRules = vrfFWRulesMap.get(asaVrfMk);
                logger.info("firewall Rules {} for ASA vrf {}", fwRules, asaVrfMk);
                if (NullOrEmpty.isFalse(fwRules)) {
                    Reference firewallRef = asaVrfMap.get(asaVrfMk).firewall;
                    if (firewallRef != null) {
                        Set<FirewallContext> fwContexts = firewallHelper.getContextData(fwRules, beginVmMk, endVmMk,
                                Sets.newHashSet(firewallRef.getModelKey()), asaVrfMk);
                        if (!fwContexts.isEmpty()) {
                            FirewallContext fwContext = fwContexts.iterator().next();
                            graphProgramHelper.addFirewallContextNode(graphBuilder, fwContext);
                        } else {
                            logger.info("No context for ASA vrf {}", asaVrfMk);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("Exception occurred in adding ASA firewall context", ex);
        }
    }


    private void addFirewallContextNodeForFortinetVrf(ModelKey beginVmMk, ModelKey endVmMk, Path routingPath, List<RouteSegment> segments) {
        try {
            // The feature gate is checked per customer before any path inspection, so disabled
            // customers pay no lookup cost.
            FeatureManager featureManager = FeatureManager.createFrom(policyManager);
            if (!featureManager.isFeatureEnabled(customerId, ObjectInfo.FeatureType.FORTINET)) {
                logger.info("Fortinet feature not supported, skipping VRF fetch.");
                return;
            }
            Map<ModelKey, GenericFirewallVRF> fwdFortinetVRFs = fortinetTopologyHelper.getFortinetVRFs(routingPath);
            if (fwdFortinetVRFs.isEmpty()) {
                return;
            }
            RouteSegment rs = null;
            for (RouteSegment s : segments) {
                if (s.getNatDomain() != null && l3DomainHelper.isGlobalNatDomain(s.getNatDomain())) {
                    rs = s;
                    break;
                }
            }
            if (rs == null) {
                logger.error("Default segment not found in segments {}", segments);
                return;
            }
            logger.info("Fortinet VRFs in fwd path {}", fwdFortinetVRFs);
            Map<ModelKey, Set<ModelKey>> vrfFWRulesMap = new HashMap<>();
            for (GenericFirewallVRF fortinetVRF : fwdFortinetVRFs.values()) {
                if (fortinetVRF.firewall != null) {
                    vrfFWRulesMap.put(fortinetVRF.mk, fortinetTopologyHelper.getApplicableFWRules(rs.getSrcIp().getIpAddress(), rs.getDstIp().getIpAddress(), fortinetVRF));
                }
            }
            for (ModelKey fortinetVRF : fwdFortinetVRFs.keySet()) {
                Set<ModelKey> fwRules = vrfFWRulesMap.get(fortinetVRF);
                if (NullOrEmpty.isFalse(fwRules)) {
                    Reference firewallRef = fwdFortinetVRFs.get(fortinetVRF).firewall;
                    if (firewallRef != null) {
                        Set<FirewallContext> fwContexts = firewallHelper.getContextData(fwRules, beginVmMk, endVmMk,
                                Sets.newHashSet(firewallRef.getModelKey()), fortinetVRF);
                        if (!fwContexts.isEmpty()) {
                            FirewallContext fwContext = fwContexts.iterator().next();
                            graphProgramHelper.addFirewallContextNode(graphBuilder, fwContext);
                        } else {
                            logger.info("No context for fortinetVRF {}", fortinetVRF);
                        }
                    }

                }
            }

        } catch (Exception ex) {
            logger.error("Exception occurred in adding fortinet firewall context", ex);
        }

    }




    /**
     * Endpoints are handled in key1, key2 order. VMs, AWS interfaces and VNICs become VM keys
     * expanded together below. Unknown IPs and load-balancer virtual servers are added as
     * standalone nodes. Any other key type adds nothing.
     */
    private void addEndPointsToGraph() throws Exception {
        List<ModelKey> vmModelKeys = new ArrayList<>();

        if (ModelUtils.isVirtualMachine(key1)) {
            vmModelKeys.add(key1);
        } else if (ModelUtils.isAWSInterface(key1)) {
            AwsInterface awsInterface = (AwsInterface) session.get(key1, BaseCoreEntity.PropertyName._canonical.name()).get();
            vmModelKeys.add(awsInterface.getVirtualMachine().getModelKey());
        } else if (ModelUtils.isVnic(key1)) {
            Vnic vnic = (Vnic) session.get(key1, BaseCoreEntity.PropertyName._canonical.name()).get();
            vmModelKeys.add(vnic.getVirtualMachine().getModelKey());
        } else if (ModelUtils.isUnknownIp(key1)) {
            addUnknownIpAddressNode(key1);
        } else if (ModelUtils.isLBVirtualServer(key1)) {
            addLBVirtualServerNode(key1);
        }

        if (ModelUtils.isVirtualMachine(key2)) {
            vmModelKeys.add(key2);
        } else if (ModelUtils.isAWSInterface(key2)) {
            AwsInterface awsInterface = (AwsInterface) session.get(key2, BaseCoreEntity.PropertyName._canonical.name()).get();
            vmModelKeys.add(awsInterface.getVirtualMachine().getModelKey());
        } else if (ModelUtils.isVnic(key2)) {
            Vnic vnic = (Vnic) session.get(key2, BaseCoreEntity.PropertyName._canonical.name()).get();
            vmModelKeys.add(vnic.getVirtualMachine().getModelKey());
        } else if (ModelUtils.isUnknownIp(key2)) {
            addUnknownIpAddressNode(key2);
        } else if (ModelUtils.isLBVirtualServer(key2)) {
            addLBVirtualServerNode(key2);
        }

        addVMsToGraph(vmModelKeys);
    }

    /**
     * Starts one async traversal per relation and then blocks until all of them finish. Null keys
     * are skipped.
     */
    private void addVMsToGraph(Iterable<ModelKey> vms) {
        List<Future<List<ModelVertex>>> futures = new ArrayList<>();
        for (ModelKey vmKey : vms) {
            if (vmKey != null) {
                // VNICs are fetched for every VM, including NSX-T managed ones, before the branch
                // below.
                futures.add(process(vmKey, "vnics"));
                if(vmToVMTopologyUtils.isVMNetworkManagedByNSXT(modelGraph, vmKey)){
                    // NSX-T managed VMs are expanded synchronously here and skip the host or VPC
                    // traversal.
                    vmToVMTopologyUtils.processVMFromNSXT(modelGraph, graphBuilder, vmKey);
                    continue;
                }
                if (isCloudVM(vmKey)) {
                    futures.add(process(vmKey, "vpc"));
                } else {
                    futures.add(process(vmKey, "host"));
                }
            }
        }
        try {
            // Waits without a timeout. A failure is only logged, so the method returns normally
            // with whatever the graph builder already holds.
            Await.result(FutureUtils.successfulAsList(futures), Duration.Inf());
        } catch (Exception ex) {
            logger.error("Exception occured", ex);
        }

    }

    /**
     * Decided from the object type alone, with no entity lookup.
     */
    private boolean isCloudVM(ModelKey vmKey){
        return vmKey.getObjectType() == 601;
    }

    /**
     * Returns null when the routing path has no nodes, so callers must null-check before awaiting.
     * Otherwise the logical path is computed on the executor.
     */
    private Future<Path> processPath(Path routingPath, NetworkEndpoint dest, UIPathResolverFactory uiPathResolverFactory, Map<String, IEntity> pathEntitiesMap) throws Exception {
        Future<Path> logicalPathFuture = null;
        if (!routingPath.getPathNodes().isEmpty()) {
            logger.info("Scheduling computation of logical path...");
            logicalPathFuture = Futures.<Path>future(() -> new PathComputationFunction(modelGraph, vmToVMTopologyUtils, routingPath, session, dest, uiPathResolverFactory, hybridConnectionPathResolverFactory, pathEntitiesMap).compute(), ExecutionContexts.fromExecutor(executor));
        }
        return logicalPathFuture;
    }


}
