package com.pelvanix.examples;

import com.pelvanix.common.Clock;
import com.pelvanix.common.PelvanixExecutors;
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
import com.pelvanix.programs.flow.FlowStoreProgram;
import com.pelvanix.components.computegrid.LocalComputeGrid;
import com.pelvanix.programs.plan.table.DistributedTableProcessor;
import com.pelvanix.programs.plan.table.TableProcessor;
import com.pelvanix.programs.plan.table.TableRow;
import com.pelvanix.programs.plan.table.TableView;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.config.ConfigIndexerFactory;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.flowstore.FlowStore;
import com.pelvanix.storage.metrics.MetricStoreFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Does the part of the caller of the flow table ({@link TableProcessor}: the flows of a scope,
 * grouped) on the in-memory store: gives the flow services their resource manager and flow store
 * as the API server does at its start ({@link FunctionLibraryQueryParams}), stores three VMs with
 * their vnics and addresses as the vCenter store programs and the denormalizer store them, runs the
 * flow store program through the start on three flows among them (web-1 to db-1 on 3306, web-2 to
 * db-1 on 3306, web-1 to web-2 on 443), then asks for the flow table of scope db-1, grouped by VM,
 * and prints its rows.
 *
 * <pre>mvn -B -q compile exec:java -Dexec.mainClass=com.pelvanix.examples.FlowTableExample</pre>
 */
public class FlowTableExample {

    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();

    final int customerId;
    final long time = Clock.instance().getCurrentTimeMillis() - 600_000;
    final ConfigStore store = ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
    final ResourceManager resourceManager = new ResourceManager(store,
            MetricStoreFactory.getInstance().getOrCreateStore(MetricStoreFactory.StoreType.MEMORY, null),
            ConfigIndexerFactory.getOrCreateEsClient(store));

    FlowTableExample(int customerId) {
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

    /** @return an SDM of collector 3 with an active flow from src to dst on the TCP port */
    SelfDescribingMessageDO flow(String src, String dst, int port) {
        FlowKeyTuple keyTuple = FlowKeyTuple.newBuilder().setSrcIP(IpAddressUtils.ipToInt(src))
                .setDstIP(IpAddressUtils.ipToInt(dst)).setDstPortStart(port).setDstPortEnd(port)
                .setProtocol(Protocol.TCP).build();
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
        SDMGraphRunner runner = new SDMGraphRunner(new PrintStream(new java.io.ByteArrayOutputStream()));
        runner.start(FlowStoreProgram.class.getName() + "=com.pelvanix.model.flow.base.Flows",
                SDMGraphRunner.readProperties(new File("examples/run.properties")));
        runner.run(Arrays.asList(flow("10.0.0.1", "10.0.0.3", 3306), flow("10.0.0.2", "10.0.0.3", 3306),
                flow("10.0.0.1", "10.0.0.2", 443)));
        return db;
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

    public static void main(String[] args) throws Exception {
        FlowTableExample example = new FlowTableExample(2115);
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
        System.exit(0);
    }
}
