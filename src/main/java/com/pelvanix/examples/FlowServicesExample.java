package com.pelvanix.examples;

import com.pelvanix.common.Clock;
import com.pelvanix.common.PelvanixExecutors;
import com.pelvanix.components.computegrid.LocalComputeGrid;
import com.pelvanix.components.computegrid.MessageUtil;
import com.pelvanix.computegrid.task.NetworkPerformanceJobInput;
import com.pelvanix.datacontracts.analytics.FlowSankeyResponse;
import com.pelvanix.datacontracts.troubleshoot.ListApplet;
import com.pelvanix.grid.sdmgraph.SDMGraphRunner;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.EndpointIPEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.denormalized.VirtualNicDO;
import com.pelvanix.model.denormalized.VnicDO;
import com.pelvanix.model.flow.base.FlowInfo;
import com.pelvanix.model.flow.base.FlowKeyTuple;
import com.pelvanix.model.flow.base.FlowSourceType;
import com.pelvanix.model.flow.base.Flows;
import com.pelvanix.model.flow.base.Trigger;
import com.pelvanix.model.flow.base.TriggerType;
import com.pelvanix.model.flow.base.WorkloadDomain;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.Protocol;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programlibrary.FunctionLibraryQueryParams;
import com.pelvanix.programs.analytics.networkperf.DistributedNetworkPerformanceTask;
import com.pelvanix.programs.analytics.networkperf.NetworkPerformanceRequest;
import com.pelvanix.programs.analytics.networkperf.NetworkPerformanceTaskOutput;
import com.pelvanix.programs.flow.FlowStoreProgram;
import com.pelvanix.programs.plan.FlowTierQueryBuilder;
import com.pelvanix.programs.plan.ScopeArgs;
import com.pelvanix.programs.plan.TopPortsByTraffic;
import com.pelvanix.programs.plan.table.DistributedTableProcessor;
import com.pelvanix.programs.plan.table.TableProcessor;
import com.pelvanix.programs.plan.table.TableRow;
import com.pelvanix.programs.plan.table.TableView;
import com.pelvanix.programs.search.ResultAggregator;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.config.ConfigIndexerFactory;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.flowstore.FlowStore;
import com.pelvanix.storage.metrics.MetricStore;
import com.pelvanix.storage.metrics.MetricStoreFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.LoggerFactory;

/**
 * Does the part of the caller of the flow services on the in-memory store: gives them their
 * resource manager and flow store as the API server does at its start
 * ({@link FunctionLibraryQueryParams}), stores three VMs with their vnics and addresses as the
 * vCenter store programs and the denormalizer store them, and runs the flow store program through
 * the start on three flows among them (web-1 to db-1 on 3306, web-2 to db-1 on 3306, web-1 to web-2
 * on 443). Then it asks, for the scope db-1: the flow table grouped by VM ({@link TableProcessor},
 * and on the compute grid, with the flows of each row, {@link DistributedTableProcessor}); how the
 * flows' round trip times spread ({@link DistributedNetworkPerformanceTask}); the top ports of the
 * stored result of a flow search ({@link TopPortsByTraffic}); the flows grouped by their source
 * ({@link ResultAggregator}); and the flow queries of its tiers ({@link FlowTierQueryBuilder}).
 *
 * <pre>mvn -B -q compile exec:java -Dexec.mainClass=com.pelvanix.examples.FlowServicesExample</pre>
 */
public class FlowServicesExample {

    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();

    final int customerId;
    final long time = Clock.instance().getCurrentTimeMillis() - 600_000;
    final ConfigStore store = ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
    final ResourceManager resourceManager = new ResourceManager(store,
            MetricStoreFactory.getInstance().getOrCreateStore(MetricStoreFactory.StoreType.MEMORY, null),
            ConfigIndexerFactory.getOrCreateEsClient(store));

    FlowServicesExample(int customerId) {
        this.customerId = customerId;
        // what the API server does at its start
        FunctionLibraryQueryParams.initialize(resourceManager, PelvanixExecutors.instance().getFixedSizeExecutor(
                "flow-services"));
        FunctionLibraryQueryParams.setFlowStore(new FlowStore(store));
    }

    /** Stores a VM with one vnic on dvpg-1 (its denormalized form) and the endpoint IP entity of its address. */
    ModelKey storeVm(String name, String ip) throws Exception {
        ModelKey domain = Layer3DomainHelper.getInstance(store).getDefaultDomain(customerId);
        ModelKey vm = new ModelKey(customerId, ObjectType.VM.getNumber(), store.getOrCreateObjectId(customerId, "vm-" + name).get());
        ModelKey vnic = new ModelKey(customerId, ObjectType.VNIC.getNumber(),
                store.getOrCreateObjectId(customerId, "vnic-" + name).get());
        ModelKey l2 = new ModelKey(customerId, ObjectType.DVPG.getNumber(), store.getOrCreateObjectId(customerId, "dvpg-1").get());
        VirtualMachineData vmData = new VirtualMachineData();
        vmData.setModelKey(vm);
        vmData.setObjectGuid("vm-" + name);
        vmData.setName(name);
        ConfigStoreUtils.store(customerId, store, vmData, CANONICAL, time, false, null);
        VnicDO vnicDO = VnicDO.newBuilder().setModelKey(vnic.getKey())
                .setVirtualMachine(ReferenceDO.newBuilder().setModelKey(vm.getKey()).setName(name))
                .setVirtualNicParent(VirtualNicDO.newBuilder().setLayer2Network(ReferenceDO.newBuilder().setModelKey(l2.getKey())))
                .build();
        store.setPropertyAt(new ConfigKey(customerId, vnic.getObjectType(), vnic.getObjectId()),
                BaseCoreEntity.PropertyName._denorm.name(), time, Base64.getEncoder().encodeToString(vnicDO.toByteArray())).get();
        String guid = GuidUtils.getIPEntityGuid(ip, IPAddressType.ENDPOINT, domain.getObjectId());
        EndpointIPEntity eip = new EndpointIPEntity();
        eip.setModelKey(new ModelKey(customerId, ObjectType.ENDPOINT_IP_ENTITY.getNumber(),
                store.getOrCreateObjectId(customerId, guid).get()));
        eip.setObjectGuid(guid);
        eip.setIpAddress(IpAddress.create(ip, 32, IPAddressType.ENDPOINT));
        eip.setNumberedNetworkInterfaces(Collections.singleton(new Reference(vnic)));
        ConfigStoreUtils.store(customerId, store, eip, CANONICAL, time, false, null);
        return vm;
    }

    static FlowKeyTuple keyTuple(String src, String dst, int port) {
        return FlowKeyTuple.newBuilder().setSrcIP(IpAddressUtils.ipToInt(src))
                .setDstIP(IpAddressUtils.ipToInt(dst)).setDstPortStart(port).setDstPortEnd(port)
                .setProtocol(Protocol.TCP).build();
    }

    /** @return the flow the flow store program stored for the TCP flow from src to dst on the port */
    ModelKey flowKey(String src, String dst, int port) throws Exception {
        ModelKey domain = Layer3DomainHelper.getInstance(store).getDefaultDomain(customerId);
        String guid = GuidUtils.getFlowGuid(keyTuple(src, dst, port), ObjectType.LAYER3_DOMAIN, domain.getObjectId(),
                ObjectType.LAYER3_DOMAIN, domain.getObjectId());
        return new ModelKey(customerId, ObjectType.FLOW_INFO.getNumber(), store.getObjectId(customerId, guid).get());
    }

    /** @return an SDM of collector 3 with an active flow from src to dst on the TCP port */
    SelfDescribingMessageDO flow(String src, String dst, int port) {
        FlowKeyTuple keyTuple = keyTuple(src, dst, port);
        long ts = time + 60_000;
        Flows flows = Flows.newBuilder().setCollectorId(3).addFlows(FlowInfo.newBuilder().setKeyTuple(keyTuple)
                .setWorkloadDomain(WorkloadDomain.newBuilder().setSrcWorkloadDomain(1).setDstWorkloadDomain(1))
                .setTrigger(Trigger.newBuilder().setType(TriggerType.ACTIVE).setTs(ts))
                .addAttribute(FlowInfo.FlowAttribute.newBuilder().setType(FlowSourceType.VDS).setAllowed(true)
                        .setReporterIp(IpAddressUtils.ipToInt("10.0.0.100")))).build();
        return SelfDescribingMessageDO.newBuilder().setCustomerId(customerId).setSourceId("collector-3")
                .setTimestamp(ts + 1000).setType("com.pelvanix.model.flow.base.Flows").addPayloads(flows.toByteString())
                .build();
    }

    /** Stores web-1, web-2 and db-1 and runs the flow store program on their three flows. @return db-1 */
    ModelKey storeInventoryAndFlows() throws Exception {
        storeVm("web-1", "10.0.0.1");
        storeVm("web-2", "10.0.0.2");
        ModelKey db = storeVm("db-1", "10.0.0.3");
        storeFlows();
        return db;
    }

    /** Runs the flow store program through the start on the three flows. */
    void storeFlows() throws Exception {
        SDMGraphRunner runner = new SDMGraphRunner(new PrintStream(new java.io.ByteArrayOutputStream()));
        runner.start(FlowStoreProgram.class.getName() + "=com.pelvanix.model.flow.base.Flows",
                SDMGraphRunner.readProperties(new File("examples/run.properties")));
        runner.run(Arrays.asList(flow("10.0.0.1", "10.0.0.3", 3306), flow("10.0.0.2", "10.0.0.3", 3306),
                flow("10.0.0.1", "10.0.0.2", 443)));
    }

    /** @return the flow table of the scope grouped by VM, in the hour after the flows were seen */
    List<TableView> flowTable(ModelKey scope) throws Exception {
        MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        params.putSingle("lowerBound", String.valueOf(time));
        params.putSingle("upperBound", String.valueOf(time + 3_600_000));
        return new TableProcessor(resourceManager, params, Arrays.asList(scope.getKey(),
                new ModelKey(customerId, ObjectType.VM.getNumber(), 0L).getKey()), time + 3_600_000, customerId).call();
    }

    /** @return the same table, computed as a grid task ({@link DistributedTableProcessor}), with the flows of each row */
    List<TableView> distributedFlowTable(ModelKey scope) throws Exception {
        MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        params.putSingle("lowerBound", String.valueOf(time));
        params.putSingle("upperBound", String.valueOf(time + 3_600_000));
        return new DistributedTableProcessor(resourceManager, params, new LocalComputeGrid(), Arrays.asList(scope.getKey(),
                new ModelKey(customerId, ObjectType.VM.getNumber(), 0L).getKey()), time + 3_600_000, customerId).call();
    }

    static final String BYTES = "flow.totalBytes.delta.summation.bytes";
    static final String RTT = "flow.rtt.average.microsecond";
    static final String RTT_DEVIATION = "flow.rttDeviation.average.millisecond";
    static final String RTT_DEVIATION_PERCENT = "flow.rttDeviationPercent.average.percent";

    /**
     * Puts the round trip times of the three flows in the metric store (web-1 to db-1: 800 us, 30%
     * above its usual, 2 ms; web-2 to db-1: 3000 us, as usual; web-1 to web-2: 200 us) and asks the
     * network performance job ({@link DistributedNetworkPerformanceTask}, on the compute grid) how
     * the flows of db-1 spread over the round trip time ranges, those 20% and 1 ms above their
     * usual counted abnormal.
     *
     * @return the buckets of the ranges that hold flows
     */
    List<FlowSankeyResponse.Bucket> networkPerformance(ModelKey scope) throws Exception {
        long at = time + 120_000;
        Object[][] flows = {{"10.0.0.1", "10.0.0.3", 3306, 800.0, 2.0, 3000.0}, {"10.0.0.2", "10.0.0.3", 3306, 3000.0, 0.0, 0.0},
                {"10.0.0.1", "10.0.0.2", 443, 200.0, 0.0, 0.0}};
        for (Object[] f : flows) {
            ModelKey flow = flowKey((String) f[0], (String) f[1], (Integer) f[2]);
            ConfigKey key = new ConfigKey(customerId, flow.getObjectType(), flow.getObjectId());
            resourceManager.getMetricStore().putMetricPoint(key, RTT, new MetricStore.MetricPoint(at, (Double) f[3], 300));
            resourceManager.getMetricStore().putMetricPoint(key, RTT_DEVIATION, new MetricStore.MetricPoint(at, (Double) f[4], 300));
            resourceManager.getMetricStore().putMetricPoint(key, RTT_DEVIATION_PERCENT,
                    new MetricStore.MetricPoint(at, (Double) f[5], 300));
        }
        NetworkPerformanceRequest request = new NetworkPerformanceRequest(customerId,
                "flows where dstVm.modelKey = '" + scope.getKey() + "'",
                " between timestamp " + time + " and timestamp " + (time + 3_600_000) + " ", 20, 1,
                Arrays.asList(Pair.of(0L, 1000L), Pair.of(1000L, 10000L)),
                Arrays.asList(Pair.of(0L, 500L), Pair.of(500L, 1000L), Pair.of(1000L, 5000L), Pair.of(5000L, 10000L)),
                RTT, RTT_DEVIATION_PERCENT, RTT_DEVIATION);
        NetworkPerformanceTaskOutput output = new LocalComputeGrid().execute(new DistributedNetworkPerformanceTask(),
                NetworkPerformanceJobInput.newBuilder().setRequestPayload(MessageUtil.serializeBytes(request)).build()).get();
        if (output.exception != null) {
            throw new IllegalStateException(output.exception.getMessage());
        }
        return output.buckets;
    }

    /**
     * Stores the result of a search of the flows to the scope, as the product's search page does,
     * puts the flows' bytes in the metric store, and asks for the top ports of the stored flows
     * ({@link TopPortsByTraffic}).
     *
     * @return per port: its name, its flows and its bytes
     */
    List<String> topPorts(ModelKey scope) throws Exception {
        SearchUtils searchUtils = new SearchUtils(resourceManager.getDataModel(), resourceManager.getSchema(), store,
                resourceManager.getMetricStore(), resourceManager.getEsClient(), true);
        QueryContext context = searchUtils.createContext(false, time + 3_600_000);
        context.setStoreQueryResults(true);
        ModelKey stored = searchUtils.runSearch(customerId, "flows where dstVm.modelKey = '" + scope.getKey() + "'",
                Collections.emptyList(), context).get().queryResultContext.getKey();
        Object[][] bytes = {{"10.0.0.1", "10.0.0.3", 3306, 5000.0}, {"10.0.0.2", "10.0.0.3", 3306, 7000.0},
                {"10.0.0.1", "10.0.0.2", 443, 9000.0}};
        for (Object[] b : bytes) {
            ModelKey flow = flowKey((String) b[0], (String) b[1], (Integer) b[2]);
            resourceManager.getMetricStore().putMetricPoint(new ConfigKey(customerId, flow.getObjectType(), flow.getObjectId()),
                    BYTES, new MetricStore.MetricPoint(time + 120_000, (Double) b[3], 300));
        }
        ScopeArgs args = new ScopeArgs(new ScopeArgs.Scope(null, Collections.singletonList(stored.getKey()), null), null,
                ObjectType.VM.getNumber(), time, time + 3_600_000);
        List<String> ports = new ArrayList<>();
        for (ListApplet.Record record : new TopPortsByTraffic(searchUtils, customerId).computeTopPortsByTraffic(args)) {
            ports.add(record.fields.get(0).value + ": " + record.fields.get(1).value + " flow(s), "
                    + record.fields.get(2).value + " bytes");
        }
        return ports;
    }

    /**
     * @return the flows to the scope grouped by the name of their source VM ({@link ResultAggregator}):
     *         per source, how many flows and the query of the group
     */
    Map<String, String> flowsBySource(ModelKey scope) throws Exception {
        SearchUtils searchUtils = new SearchUtils(resourceManager.getDataModel(), resourceManager.getSchema(), store,
                resourceManager.getMetricStore(), resourceManager.getEsClient(), true);
        Map<String, String> groups = new TreeMap<>();
        for (ResultAggregator.GroupBy group : new ResultAggregator(searchUtils, LoggerFactory.getLogger(getClass()))
                .group(FunctionLibraryQueryParams.getFlowStore(), store, customerId, "srcVm.name",
                        "flows where dstVm.modelKey = '" + scope.getKey() + "'",
                        "between timestamp " + time + " and timestamp " + (time + 3_600_000))) {
            groups.put(group.groupId, group.memberKeys.size() + " flow(s): " + group.query);
        }
        return groups;
    }

    /** @return the queries of the flows between the groups of a scope, within them and out of it (FlowTierQueryBuilder) */
    List<String> tierQueries(ModelKey scope) throws Exception {
        ScopeArgs args = new ScopeArgs(new ScopeArgs.Scope(null, Collections.singletonList(scope.getKey()), null), null,
                ObjectType.VM.getNumber(), time, time + 3_600_000);
        List<String> queries = new ArrayList<>();
        for (com.pelvanix.model.search.Query query : new FlowTierQueryBuilder(args, resourceManager,
                FunctionLibraryQueryParams.getFlowStore()).buildQuery()) {
            queries.add(query.toString());
        }
        return queries;
    }

    public static void main(String[] args) throws Exception {
        FlowServicesExample example = new FlowServicesExample(2115);
        ModelKey db = example.storeInventoryAndFlows();
        for (TableView view : example.flowTable(db)) {
            System.out.println("# flow table of db-1 by VM: " + view.payload.size() + " row(s)");
            for (TableRow row : view.payload) {
                System.out.println("#   " + row.source.value + " -> " + row.destination.value);
            }
        }
        for (TableView view : example.distributedFlowTable(db)) {
            System.out.println("# the same on the compute grid: " + view.payload.size() + " row(s)");
            for (TableRow row : view.payload) {
                System.out.println("#   " + row.source.value + " -> " + row.destination.value + ": "
                        + row.related_flows.value + " flow(s)");
            }
        }
        for (FlowSankeyResponse.Bucket bucket : example.networkPerformance(db)) {
            System.out.println("# round trip times of db-1's flows, " + bucket.getLowerBound() + " to " + bucket.getUpperBound()
                    + " us: " + bucket.getNormalFlowCount() + " normal, " + bucket.getAbnormalFlowCount() + " abnormal");
        }
        SearchUtils searchUtils = new SearchUtils(example.resourceManager.getDataModel(), example.resourceManager.getSchema(),
                example.store, example.resourceManager.getMetricStore(), example.resourceManager.getEsClient(), true);
        System.out.println("# top ports of the flows to db-1: " + example.topPorts(db));
        example.flowsBySource(db).forEach((source, group) -> System.out.println("# flows to db-1 from " + source + ": " + group));
        for (String query : example.tierQueries(db)) {
            System.out.println("# tier query of db-1 (" + searchUtils.runSearch(example.customerId, query).get().totalHits
                    + " flows): " + query);
        }
        System.exit(0);
    }
}
