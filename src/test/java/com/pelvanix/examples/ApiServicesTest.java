package com.pelvanix.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.util.concurrent.MoreExecutors;
import com.pelvanix.common.ErrorCodes;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.datacontracts.analytics.FlowSankeyResponse;
import com.pelvanix.grid.sdmgraph.SDMGraphRunner;
import com.pelvanix.ip.subnet.SubnetServiceException;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SecurityGroup;
import com.pelvanix.model.core.kubernetes.K8SDataEntity;
import com.pelvanix.model.core.kubernetes.KubernetesService;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.Graph;
import com.pelvanix.model.graph.GraphIdentifier;
import com.pelvanix.model.graph.TopologySpec;
import com.pelvanix.model.protobufs.CustomEventInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.GOFWRelationshipEntity;
import com.pelvanix.programlibrary.ComputeSGFirewallTopology;
import com.pelvanix.programlibrary.graphbuilders.TopologyBuilder;
import com.pelvanix.programlibrary.graphbuilders.TopologyGraphBuilder;
import com.pelvanix.programs.plan.rules.Artifact;
import com.pelvanix.programs.plan.rules.ArtifactGeneratorFactory;
import com.pelvanix.programs.plan.rules.ArtifactGeneratorType;
import com.pelvanix.programs.plan.rules.GeneratedRule;
import com.pelvanix.programs.plan.rules.GeneratedRuleSet;
import com.pelvanix.programs.plan.rules.RuleGenMessages;
import com.pelvanix.programs.plan.table.TableRow;
import com.pelvanix.programs.plan.table.TableView;
import com.pelvanix.programs.topology.groups.ComputeGroupingObjectsTopology;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.config.ConfigIndexerFactory;
import com.pelvanix.storage.metrics.MetricStoreFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The services the product's API calls, each run as its example runs it, on the example's input:
 * user subnets, the underlay path, the flow table, top ports and network performance of a scope, the
 * rules recommended from flows, the VM-to-VM underlay, the inventory consistency checker, security
 * group parents, the grouping-object topology and the closing of stream-based events.
 */
public class ApiServicesTest {

    /** A subnet inside an existing one is refused as overlapping; the existing one stays the only one. */
    @Test
    public void subnetOverlappingAnExistingSubnetIsRefused() throws Exception {
        SubnetServiceExample example = new SubnetServiceExample(2081);
        example.subnetService.createUserDefinedSubnet(2081, "10.20.0.0/16", 20, example.time);
        try {
            example.subnetService.createUserDefinedSubnet(2081, "10.20.30.0/24", 21, example.time + 1);
            fail("10.20.30.0/24 overlaps 10.20.0.0/16");
        } catch (SubnetServiceException e) {
            assertEquals(ErrorCodes.SubnetErrorCode.OVERLAP, e.getErrorCode());
            assertTrue(e.getMessage(), e.getMessage().contains("10.20.0.0/16"));
        }
        example.subnetService.createUserDefinedSubnet(2081, "10.21.0.0/24", 0, example.time + 2);
        assertEquals(Arrays.asList("10.20.0.0/16 vlan 20", "10.21.0.0/24 vlan 0"), example.cidrs());
    }

    /** The underlay path runs from the first switch out of its uplink and in through the second's. */
    @Test
    public void underlayPathRunsFromOneHostSwitchToTheOtherInOrder() throws Exception {
        UnderlayPathsExample example = new UnderlayPathsExample(2101);
        List<ModelKey> switches = example.storeInventory();
        assertEquals(Collections.singletonList(Arrays.asList("esx1 vSwitch0", "esx1 vmnic0", "esx2 vmnic0", "esx2 vSwitch0")),
                example.underlayPaths(switches.get(0), switches.get(1)));
    }

    /** The flow table of a VM lists the VMs it talks to, as the flow store program stored their flows. */
    @Test
    public void flowTableOfAVmListsItsPeers() throws Exception {
        FlowServicesExample example = new FlowServicesExample(2116);
        ModelKey db = example.storeInventoryAndFlows();
        List<TableView> table = example.flowTable(db);
        assertEquals(1, table.size());
        Set<String> rows = new TreeSet<>();
        for (TableRow row : table.get(0).payload) {
            rows.add(row.source.value + " -> " + row.destination.value);
        }
        assertEquals(new TreeSet<>(Arrays.asList("web-1 -> db-1", "web-2 -> db-1")), rows);
    }

    /** The top ports of a stored flow search count the stored flows of each port and sum their bytes. */
    @Test
    public void topPortsOfAStoredFlowSearchSumTheirFlowsAndBytes() throws Exception {
        FlowServicesExample example = new FlowServicesExample(2117);
        ModelKey db = example.storeInventoryAndFlows();
        assertEquals(Collections.singletonList("3306: 2 flow(s), 12000 bytes"), example.topPorts(db));
    }

    /** The network performance job puts each flow of the scope in its round trip time range, abnormal or not. */
    @Test
    public void networkPerformanceSpreadsTheFlowsOfAScopeOverRanges() throws Exception {
        FlowServicesExample example = new FlowServicesExample(2118);
        ModelKey db = example.storeInventoryAndFlows();
        List<FlowSankeyResponse.Bucket> buckets = example.networkPerformance(db);
        assertEquals(2, buckets.size());
        assertEquals(1000, buckets.get(0).getUpperBound());
        assertEquals(1, buckets.get(0).getAbnormalFlowCount());
        assertEquals(0, buckets.get(0).getNormalFlowCount());
        assertEquals(10000, buckets.get(1).getUpperBound());
        assertEquals(0, buckets.get(1).getAbnormalFlowCount());
        assertEquals(1, buckets.get(1).getNormalFlowCount());
    }

    /** The rule recommended for the edge between two security groups comes from the flows stored between them. */
    @Test
    public void ruleRecommendedForAnEdgeBetweenSecurityGroupsComesFromTheirStoredFlows() throws Exception {
        RecommendedRulesExample example = new RecommendedRulesExample(2126);
        example.storeInventoryAndFlows();
        assertEquals(Collections.singletonList("web-sg -> db-sg: TCP 3306 (2 flows)"), example.recommendedRules());
    }

    /** The underlay between two VMs on two hosts runs from the source VM to the destination VM, each with its address. */
    @Test
    public void underlayBetweenTwoVmsListsThemInOrderWithTheirAddresses() throws Exception {
        PathUnderlayExample example = new PathUnderlayExample(new java.io.PrintStream(new java.io.ByteArrayOutputStream()));
        example.run();
        assertEquals(0, example.runner.failures());
        assertEquals(Arrays.asList("web-1 (10.5.0.7)", "db-1 (10.5.0.8)"), example.underlay(example.vm("vm-100"),
                example.vm("vm-101")));
    }

    /** The checker lists the VM that no inventory of its vCenter lists. */
    @Test
    public void consistencyCheckerListsTheVmMissingFromItsInventory() throws Exception {
        InventoryConsistencyExample example = new InventoryConsistencyExample(2091);
        example.storeInventory();
        Set<String> missing = example.vmsInNoInventory();
        assertEquals(1, missing.size());
        assertTrue(missing.toString(), missing.iterator().next().startsWith("db-1 "));
    }

    /** The parents of the groups and IP sets the manager's security group inventory lists are found. */
    @Test
    public void securityGroupParentsAreFoundThroughTheManagersInventory() throws Exception {
        SecurityGroupServicesExample example = new SecurityGroupServicesExample(2086);
        example.storeInventory();
        Map<String, Set<String>> parents = example.parents();
        assertEquals(Collections.singleton("all-web"), parents.get("web-tier"));
        assertEquals(Collections.singleton("all-web"), parents.get("web-ips"));
        assertEquals(Collections.emptySet(), parents.get("all-web"));
    }

    /** A recommended rule between two stored groups gives the NSX firewall rule and its service. */
    @Test
    public void recommendedRuleBetweenStoredGroupsGivesItsNsxArtifacts() throws Exception {
        SecurityGroupServicesExample example = new SecurityGroupServicesExample(2089);
        example.storeInventory();
        assertEquals(new HashSet<>(Arrays.asList("nsx-1: NSX_FIREWALL_RULE FIREWALL_RULE-web-tier-all-web-TCP",
                "nsx-1: SERVICE SERVICE-TCP-3306")), new HashSet<>(example.recommendedRuleArtifacts()));
    }

    /** A grouping-object topology asked for a group and a VM, not a group, still gives the group its node. */
    @Test
    public void groupingObjectTopologyOfAGroupAndAVmHasTheGroup() throws Exception {
        SecurityGroupServicesExample example = new SecurityGroupServicesExample(2087);
        example.storeInventory();
        ModelKey group = example.webTier.getModelKey();
        GraphIdentifier<ModelKey> id = new GraphIdentifier<>(GraphIdentifier.GraphType.GROUPING_OBJECT_TOPOLOGY, 2087,
                Arrays.asList(group, example.webTier.getMembers().iterator().next().getModelKey()));
        TopologyBuilder builder = new TopologyBuilder(new TopologyGraphBuilder(MoreExecutors.newDirectExecutorService(),
                new TopologySpec(id, false, 2087, example.time, false), example.session, example.dataModel,
                MetricStoreFactory.getInstance().getOrCreateStore(MetricStoreFactory.StoreType.MEMORY, null)));
        Graph graph = new ComputeGroupingObjectsTopology(id, example.session, builder).call().build().getGraph();
        assertTrue(graph.getNode(group.getKey()) != null);
    }

    /** The firewall topology of a group whose ancestors name each other as parents ends, with the group's node. */
    @Test
    public void firewallTopologyOfAGroupUnderAParentCycleEnds() throws Exception {
        SecurityGroupServicesExample example = new SecurityGroupServicesExample(2088);
        example.storeInventory();
        String canonical = BaseCoreEntity.PropertyName._canonical.name();
        SecurityGroup allApps = example.sessionUtils.getOrCreateObject(2088, "nsx-1:securitygroup-3",
                ObjectType.SECURITY_GROUP, canonical);
        allApps.setModelKey(example.sessionUtils.getOrCreateModelKey(2088, "nsx-1:securitygroup-3",
                ObjectType.SECURITY_GROUP));
        allApps.getParents().add(Reference.createCanonicalRef(example.allWeb));
        example.allWeb.getParents().add(Reference.createCanonicalRef(allApps));
        example.webTier.getParents().add(Reference.createCanonicalRef(example.allWeb));
        ModelKey group = example.webTier.getModelKey();
        GOFWRelationshipEntity rules = example.sessionUtils.getOrCreateObject(2088, GuidUtils.getGOFWGuid(group),
                ObjectType.GO_FW_RELATIONSHIP_ENTITY, canonical);
        for (BaseDataEntity entity : Arrays.asList(allApps, example.allWeb, example.webTier, rules)) {
            example.session.store(2088, canonical, entity, DebugContext.create("test"));
        }
        GraphIdentifier<ModelKey> id = new GraphIdentifier<>(GraphIdentifier.GraphType.SECURITY_GROUP_FW_TOPOLOGY, 2088,
                Collections.singletonList(group));
        TopologyBuilder builder = new TopologyBuilder(new TopologyGraphBuilder(MoreExecutors.newDirectExecutorService(),
                new TopologySpec(id, false, 2088, example.time, false), example.session, example.dataModel,
                MetricStoreFactory.getInstance().getOrCreateStore(MetricStoreFactory.StoreType.MEMORY, null)));
        Graph graph = new ComputeSGFirewallTopology(id, example.session, builder, null).call().build().getGraph();
        assertTrue(graph.getNode(group.getKey()) != null);
    }

    /** Namespace rules split into batches give the network policies and labels that one batch gives, each once. */
    @Test
    public void namespaceRulesInBatchesGiveEachPolicyAndLabelOnce() throws Exception {
        List<List<String>> artifacts = kubernetesArtifacts(2092, ObjectType.KUBERNETES_NAMESPACE);
        // 4 policies, the headers of the two label lists and a label row per namespace
        assertEquals(8, artifacts.get(0).size());
        assertEquals(artifacts.get(0), artifacts.get(1));
    }

    /** Service rules split into batches give the network policies and labels that one batch gives, each once. */
    @Test
    public void serviceRulesInBatchesGiveEachPolicyAndLabelOnce() throws Exception {
        List<List<String>> artifacts = kubernetesArtifacts(2093, ObjectType.KUBERNETES_SERVICE);
        // 4 policies, the headers of the two label lists and a service and a namespace label row per service
        assertEquals(10, artifacts.get(0).size());
        assertEquals(artifacts.get(0), artifacts.get(1));
    }

    /**
     * @return the artifacts and label rows the Kubernetes generator for the group type gives, in
     *         one batch and in batches of one, for two rules (TCP 80 and 443) from web to db,
     *         namespaces or services of the cluster c1
     */
    private static List<List<String>> kubernetesArtifacts(int customerId, ObjectType groupType) throws Exception {
        SecurityGroupServicesExample example = new SecurityGroupServicesExample(customerId);
        String canonical = BaseCoreEntity.PropertyName._canonical.name();
        BaseDataEntity cluster = example.sessionUtils.getOrCreateObject(customerId, "c1", ObjectType.KUBERNETES_CLUSTER,
                canonical);
        cluster.setName("c1");
        example.session.store(customerId, canonical, cluster, DebugContext.create("test"));
        List<GeneratedRule.Entity> ends = new ArrayList<>();
        for (String name : Arrays.asList("web", "db")) {
            K8SDataEntity namespace = example.sessionUtils.getOrCreateObject(customerId, "ns-" + name,
                    ObjectType.KUBERNETES_NAMESPACE, canonical);
            namespace.setName(name);
            namespace.setCluster(Reference.createCanonicalRef(cluster));
            example.session.store(customerId, canonical, namespace, DebugContext.create("test"));
            K8SDataEntity group = namespace;
            if (groupType == ObjectType.KUBERNETES_SERVICE) {
                KubernetesService service = example.sessionUtils.getOrCreateObject(customerId, "svc-" + name,
                        ObjectType.KUBERNETES_SERVICE, canonical);
                service.setName(name);
                service.setCluster(Reference.createCanonicalRef(cluster));
                service.setNamespace(Reference.createCanonicalRef(namespace));
                example.session.store(customerId, canonical, service, DebugContext.create("test"));
                group = service;
            }
            ends.add(new GeneratedRule.Entity(new GeneratedRule.Reference(group.getModelKey().getKey(), name),
                    group.getModelKey().getKey()));
        }
        ResourceManager resourceManager = new ResourceManager(example.store,
                MetricStoreFactory.getInstance().getOrCreateStore(MetricStoreFactory.StoreType.MEMORY, null),
                ConfigIndexerFactory.getOrCreateEsClient(example.store));
        List<List<String>> artifacts = new ArrayList<>();
        for (int batchSize : new int[] {10, 1}) {
            List<GeneratedRule> rules = new ArrayList<>();
            for (int port : new int[] {80, 443}) {
                rules.add(new GeneratedRule(Collections.singleton("TCP"), Collections.singletonMap(
                        new GeneratedRule.Range(port, port), String.valueOf(port)), Collections.singleton(ends.get(0)),
                        Collections.singleton(ends.get(1)), Collections.emptyList(), new GeneratedRule.RelatedFlows(1, ""),
                        new HashSet<>(Collections.singleton("VM_ASSOCIATED"))));
            }
            ListMultimap<String, Artifact> byCluster = ArrayListMultimap.create();
            RuleGenMessages messages = ArtifactGeneratorFactory.getArtifactGenerator(ArtifactGeneratorType.KUBERNETES,
                    resourceManager, null, false, groupType).generateArtifacts(new GeneratedRuleSet(rules,
                    new ArrayList<>()), customerId, example.time + 1, batchSize, byCluster, new TimeTracker());
            List<String> names = new ArrayList<>();
            byCluster.entries().forEach(e -> names.add(e.getKey() + ": " + e.getValue().name));
            names.addAll(messages.getMessageList(RuleGenMessages.MessageType.CONTAINER_NAMESPACE_LABELS_MESSAGE));
            names.addAll(messages.getMessageList(RuleGenMessages.MessageType.CONTAINER_SERVICE_LABELS_MESSAGE));
            Collections.sort(names);
            artifacts.add(names);
        }
        return artifacts;
    }

    /** A host with an open stream-based event gets a CLOSE SDM for it, which closes it when run. */
    @Test
    public void streamBasedEventsOfAnEntityWithOpenEventsAreClosed() throws Exception {
        StreamEventClosureExample example = new StreamEventClosureExample(new java.io.PrintStream(
                new java.io.ByteArrayOutputStream()));
        example.runner.run(SDMGraphRunner.readSDMs(new File(StreamEventClosureExample.INPUT)));
        ModelKey host = example.host();
        assertEquals(1, example.openEvents(host).size());

        List<SelfDescribingMessageDO> sdms = example.closingSDMs(host);
        assertEquals(1, sdms.size());
        CustomEventInfo close = CustomEventInfo.parseFrom(sdms.get(0).getPayloads(0));
        assertEquals(CustomEventInfo.OperationType.CLOSE, close.getEventOperation());
        assertEquals(ObjectType.HostUnHealthyEvent.getNumber(), close.getEventObjectType());
        assertEquals(host.getKey(), close.getAnchorKey());

        example.runner.run(sdms);
        assertEquals(0, example.openEvents(host).size());
        assertEquals(0, example.runner.failures());
    }
}
