/*
 * Drives the graph runner end to end against the in-memory config and metric stores. Each test
 * starts the programs it needs, each given as a class name with the message type routed to it
 * after "=". It feeds recorded or code-built messages, waits for the work to finish and then reads
 * the results back from the same stores. Some tests seed objects through an init-time session
 * before the run so the programs find them, and others build messages and write them to a
 * temporary file. Each test uses its own customer id, because the memory stores come from
 * getOrCreate calls and may still hold objects from earlier tests.
 */
package com.pelvanix.grid.sdmgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.TextFormat;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.MetricCommonUtils;
import com.pelvanix.deployment.BrickSize;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.denormalized.InterfacePairInfoDO;
import com.pelvanix.model.protobufs.ManagedObjectReferenceDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.PerformanceMetric;
import com.pelvanix.model.protobufs.PerformanceMetricBatch;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.protobufs.TimeSeries;
import com.pelvanix.model.sdwan.velocloud.VeloCloudEdge;
import com.pelvanix.model.sdwan.velocloud.VeloCloudEnterprise;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.model.vrni.node.InfraNode;
import com.pelvanix.programs.eip.EndpointIpEntityNicRelationProgram;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.programs.layer2.metrics.Layer2MetricComputationProgram;
import com.pelvanix.programs.metrics.MetricStoreProgram;
import com.pelvanix.programs.store.genericdevice.GDSwitchStoreConfigProgram;
import com.pelvanix.programs.store.infra.InfraNodeStoreProgram;
import com.pelvanix.programs.store.latency.InterfaceLatencyStoreConfigProgram;
import com.pelvanix.programs.store.latency.NetopaLatencyStoreConfigProgram;
import com.pelvanix.programs.store.velocloud.VeloCloudEdgeStoreConfigProgram;
import com.pelvanix.programs.store.velocloud.VeloCloudEnterpriseStoreConfigProgram;
import com.pelvanix.programs.store.veriflow.CatalogStoreProgram;
import com.pelvanix.programs.store.veriflow.DeviceStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsxt.NSXTRouterDeviceStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.HostStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.VirtualMachineStoreConfigProgram;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.metrics.MetricStore;
import com.pelvanix.storage.metrics.MetricStoreFactory;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;
import com.pelvanix.storage.utils.VfSnapshotUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.Configuration;
import org.junit.Test;

/**
 * Runs the metric store, the latency, SD-WAN enterprise, infra node and path-verification store
 * programs through the start, each after the store programs whose objects it reads, routed by type.
 */
public class MetricAndLatencyProgramsTest {

    /**
     * Name of the canonical property group; each seed and lookup in this file uses it.
     */
    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();
    /**
     * Relative directory of the properties file and the recorded inputs; run resolves any relative
     * input name against it.
     */
    private static final String DIR = "src/test/resources/sdm/metric-latency/";

    /**
     * Collects everything the runner prints. JUnit makes a new test instance for each test, so
     * each test starts with an empty buffer and its failure message shows only its own run.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /**
     * Each program string has the form "class=type", and programs are started in the order given.
     * After the input is run, awaitWork is called before the failure count is taken, so the
     * asserts that follow read the stores after the queued work is done.
     */
    private void run(String input, String... programs) throws Exception {
        Configuration properties = SDMGraphRunner.readProperties(new File(DIR + "run.properties"));
        SDMGraphRunner runner = new SDMGraphRunner(new PrintStream(output, true, "UTF-8"));
        for (String program : programs) {
            runner.start(program, properties);
        }
        // An absolute path, such as the one write returns for its temporary file, is used as
        // given; any other name is read from DIR.
        runner.run(SDMGraphRunner.readSDMs(new File(input).isAbsolute() ? new File(input) : new File(DIR + input)));
        runner.awaitWork();
        // The captured runner output is the assertion message, so a failing run shows what the
        // programs printed.
        assertEquals(output.toString("UTF-8"), 0, runner.failures());
    }

    /**
     * Lets a test build messages in code and still feed them through the file-based runner. Each
     * message is printed in protobuf text form, with a "---" line between consecutive messages and
     * none after the last.
     */
    private static String write(List<SelfDescribingMessageDO> sdms) throws Exception {
        // deleteOnExit removes the file only when the JVM ends, so it stays readable for the whole
        // run.
        File input = File.createTempFile("metric-latency", ".sdm.txt");
        input.deleteOnExit();
        Files.write(input.toPath(), sdms.stream().map(sdm -> TextFormat.printer().printToString(sdm))
                .collect(Collectors.joining("---\n")).getBytes(StandardCharsets.UTF_8));
        return input.getPath();
    }

    /**
     * Returns the in-memory config store the runner's programs write into, so tests can seed it
     * before a run and read it afterwards.
     */
    private static ConfigStore store() {
        return ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
    }

    /**
     * Reads at time Long.MAX_VALUE - 1, so each lookup sees the latest stored version of an
     * object.
     */
    private static SessionUtils session() {
        return new SessionUtils(SessionFactory.getInstance().getVersionMaxTimeSession(store(),
                DataModelFactory.createFromResources(), Long.MAX_VALUE - 1, new ChangeEventQueue()));
    }

    /**
     * Text dump of the in-memory metric store. Tests search it for one exact line of the form
     * "customer C object T:ID metric NAME resolution 300s {TIME=VALUE}".
     */
    private static String metrics() throws Exception {
        return print(MetricStoreFactory.getInstance().getOrCreateStore(MetricStoreFactory.StoreType.MEMORY, null));
    }

    /** The long-term series the layer-2 metric program writes the rolled-up points it is done with to. */
    private static String series() throws Exception {
        // Prints the series store behind the time-series metric store, which is a different store
        // from the one metrics prints.
        return print(MetricStoreFactory.getInstance()
                .getOrCreateTsdbMetricStore(MetricStoreFactory.StoreType.MEMORY, null).getSeriesStore());
    }

    /**
     * printContents writes into a UTF-8 stream and the buffer is decoded as UTF-8, so the dump
     * reads back as it was printed.
     */
    private static String print(MetricStore store) throws Exception {
        ByteArrayOutputStream metrics = new ByteArrayOutputStream();
        store.printContents(new PrintStream(metrics, true, "UTF-8"));
        return metrics.toString("UTF-8");
    }

    /**
     * Maps a guid to the numeric id the store gave the object. The guid is the assertion message,
     * so a missing object fails with its guid named instead of with a NullPointerException on
     * unboxing.
     */
    private static long objectId(int customerId, String guid) throws Exception {
        Long objectId = store().getObjectId(customerId, guid).get();
        assertNotNull(guid, objectId);
        return objectId;
    }

    /**
     * A vCenter host's metric batch is stored on the host the host store program stored, at the end of
     * the five minutes it was sampled in.
     */
    @Test
    public void metricOfAVCenterHostIsStoredOnTheHost() throws Exception {
        // The host program is started before the metric program, so the host exists by the time
        // the batch is matched to it.
        run("vc-host-metric.sdm.txt", HostStoreConfigProgram.class.getName() + "=HostSystem",
                MetricStoreProgram.class.getName() + "=com.pelvanix.vcenter.metric");
        // The host's guid is the manager id and the host's reference, each in brackets.
        long host = objectId(1990, "[vcA.lab.test]-[host-301]");
        // 1710000300000 is 5700001 × 300000, an exact five-minute boundary, and the sample is
        // printed as a double.
        assertTrue(metrics(), metrics().contains("customer 1990 object 4:" + host
                + " metric net.packetsRx.delta.summation.number resolution 300s {1710000300000=4200.0}"));
    }

    /** A vCenter's metric batch of a VM's nic (named by its device key) is stored on the vnic the VM program stored. */
    @Test
    public void metricOfAVmNicIsStoredOnTheVnicTheVmProgramStored() throws Exception {
        // Minimal VM record in JSON with one network adapter of device key 4000; the metric batch
        // below names that key as its instance.
        String vm = "{\"managerId\": \"vcM.lab.test\", \"name\": \"app-1\", \"mor\": {\"type\": \"VirtualMachine\", "
                + "\"value\": \"vm-931\"}, \"config\": {\"instanceUuid\": \"5023-931\", \"hardware\": {\"numCPU\": 2, \"memoryMB\": 1024, \"device\": [{\"_typeName\": \"VirtualVmxnet3\", "
                + "\"key\": 4000, \"deviceInfo\": {\"label\": \"Network adapter 1\"}}]}}, \"runtime\": {\"connectionState\": "
                + "\"connected\", \"powerState\": \"poweredOn\"}, \"guest\": {\"hostName\": \"app-1\"}, \"summary\": {}}";
        // Two messages for one customer: the VM record first, then the later metric batch. The
        // batch's mor value equals the VM's mor and its instance name "4000" selects the nic.
        run(write(List.of(SelfDescribingMessageDO.newBuilder().setCustomerId(1989).setSourceId("coll-9")
                .setTimestamp(1710000001000L).setHashKey("VirtualMachine").setType("VirtualMachine")
                .addPayloads(com.google.protobuf.ByteString.copyFromUtf8(vm)).build(),
                SelfDescribingMessageDO.newBuilder().setCustomerId(1989).setSourceId("metric-coll")
                .setTimestamp(1710000300000L).setHashKey("vm-931").setType("com.pelvanix.vcenter.metric")
                .addPayloads(PerformanceMetricBatch.newBuilder().setManagerType("VCManager").setManagerId("vcM.lab.test")
                        .setMor(ManagedObjectReferenceDO.newBuilder().setType("VirtualMachine").setVal("vm-931"))
                        .addPerformanceMetrics(PerformanceMetric.newBuilder().setInstanceName("4000")
                                .setMetricName("net.droppedRx.delta.summation.number").setInterval(300)
                                .addTimeSeries(TimeSeries.newBuilder().setTimestamp(1710000300000L).setLongValue(12)))
                        .build().toByteString()).build())),
                VirtualMachineStoreConfigProgram.class.getName() + "=VirtualMachine",
                MetricStoreProgram.class.getName() + "=com.pelvanix.vcenter.metric");
        // The vnic's guid appends the device key to the manager and the VM's mor, so the batch's
        // "4000" leads to this object.
        long vnic = objectId(1989, "[vcM.lab.test]-[vm-931]-[4000]");
        // The long sample 12 is stored as 12.0 at the sample's own time stamp.
        assertTrue(metrics(), metrics().contains("customer 1989 object 18:" + vnic
                + " metric net.droppedRx.delta.summation.number resolution 300s {1710000300000=12.0}"));
    }

    /** An NSX-T manager's metric batch on a logical router is stored on the router device. */
    @Test
    public void metricOfAnNsxtRouterIsStoredOnTheRouter() throws Exception {
        run("nsxt-router-metric.sdm.txt", NSXTRouterDeviceStoreConfigProgram.class.getName() + "=LogicalRouterEntity",
                MetricStoreProgram.class.getName() + "=com.pelvanix.nsxt.metric");
        long router = objectId(1991, "[nsxa.corp.test]-[lrt-zeta]");
        assertTrue(metrics(), metrics().contains("customer 1991 object 413:" + router
                + " metric net.packetsTx.delta.summation.number resolution 300s {1710000300000=900.0}"));
    }

    /**
     * The latency reporter's pair of VMkernel nics is stored as an interface pair of the two nics
     * and their hosts, found by the nics' addresses.
     */
    @Test
    public void latencyPairOfTwoVmkernelNicsIsStoredWithTheirHosts() throws Exception {
        // Started in this order: hosts, then the nic-address relation program, then the latency
        // program that finds each nic and its host by address.
        run("latency-vtep-pair.sdm.txt", HostStoreConfigProgram.class.getName() + "=HostSystem",
                EndpointIpEntityNicRelationProgram.class.getName() + "=com.pelvanix.model.change.NICCreateChange",
                InterfaceLatencyStoreConfigProgram.class.getName()
                        + "=com.pelvanix.model.vmware.netopa.interfacepairlatency.config");
        String vmk1 = "[vcB.lab.test]-[host-401]-[vmk1]";
        String vmk2 = "[vcB.lab.test]-[host-402]-[vmk1]";
        // The pair's guid is the first nic's guid, a "-", and then the second nic's guid.
        ModelKey pairMk = ModelKey.create(1992, ObjectType.INTERFACE_PAIR_INFO, objectId(1992, vmk1 + "-" + vmk2));
        // The pair is read in its denormalized form at the latest time, which carries the names of
        // the linked nics and hosts.
        InterfacePairInfoDO pair = (InterfacePairInfoDO) ConfigStoreUtils.retrieveDenormObjectAsync(store(), pairMk,
                InterfacePairInfoDO.newBuilder(), Long.MAX_VALUE - 1).get();
        // The pair's name brackets the two nic addresses, in the pair's order.
        assertEquals("[10.61.0.11]-[10.61.0.12]", pair.getName());
        // Each nic is checked by the VMKNIC model key the store gave it, not only by its guid.
        assertEquals(ModelKey.create(1992, ObjectType.VMKNIC, objectId(1992, vmk1)).getKey(),
                pair.getVirtualInterface1().getModelKey());
        assertEquals(ModelKey.create(1992, ObjectType.VMKNIC, objectId(1992, vmk2)).getKey(),
                pair.getVirtualInterface2().getModelKey());
        assertEquals("esxi-gamma", pair.getHost1().getName());
        assertEquals("esxi-delta", pair.getHost2().getName());
    }

    /**
     * The NSX latency program's tunnel (VTEP-VTEP) config of the same two VMkernel nics is stored as
     * their interface pair, as the interface latency program stores it.
     */
    @Test
    public void netopaTunnelLatencyConfigIsStoredAsTheInterfacePair() throws Exception {
        // The message type the latency configs are retyped to, and the type the netopa program is
        // started for.
        String tunnel = "com.pelvanix.model.vmware.netopa.vtepvteplatency.config";
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        // Reuses the interface-pair recording under customer 2410, so objects stored by the other
        // latency test are not found.
        for (SelfDescribingMessageDO sdm : SDMGraphRunner.readSDMs(new File(DIR + "latency-vtep-pair.sdm.txt"))) {
            SelfDescribingMessageDO.Builder builder = sdm.toBuilder().setCustomerId(2410);
            // Only the latency config messages change type. Host and nic messages keep theirs, so
            // the same store programs still handle them.
            sdms.add((sdm.getType().endsWith("latency.config") ? builder.setType(tunnel) : builder).build());
        }
        run(write(sdms), HostStoreConfigProgram.class.getName() + "=HostSystem",
                EndpointIpEntityNicRelationProgram.class.getName() + "=com.pelvanix.model.change.NICCreateChange",
                NetopaLatencyStoreConfigProgram.class.getName() + "=" + tunnel);
        String vmk1 = "[vcB.lab.test]-[host-401]-[vmk1]";
        // The tunnel config must produce the same pair guid as the interface latency config does:
        // the two nic guids joined by "-".
        ModelKey pairMk = ModelKey.create(2410, ObjectType.INTERFACE_PAIR_INFO,
                objectId(2410, vmk1 + "-[vcB.lab.test]-[host-402]-[vmk1]"));
        InterfacePairInfoDO pair = (InterfacePairInfoDO) ConfigStoreUtils.retrieveDenormObjectAsync(store(), pairMk,
                InterfacePairInfoDO.newBuilder(), Long.MAX_VALUE - 1).get();
        assertEquals(ModelKey.create(2410, ObjectType.VMKNIC, objectId(2410, vmk1)).getKey(),
                pair.getVirtualInterface1().getModelKey());
    }

    /**
     * The latency collector's sample of a pair of VMkernel nics, its batch naming the pair by the
     * pair's id, is stored on the interface pair the latency store program stored.
     */
    @Test
    public void latencySampleIsStoredOnItsInterfacePair() throws Exception {
        // Four programs in the order their objects are needed: hosts, nic addresses, the pair, and
        // then the metric that lands on the pair.
        run("latency-pair-metric.sdm.txt", HostStoreConfigProgram.class.getName() + "=HostSystem",
                EndpointIpEntityNicRelationProgram.class.getName() + "=com.pelvanix.model.change.NICCreateChange",
                InterfaceLatencyStoreConfigProgram.class.getName()
                        + "=com.pelvanix.model.vmware.netopa.interfacepairlatency.config",
                MetricStoreProgram.class.getName() + "=com.pelvanix.netopa.metric");
        // The pair's guid joins both nic guids with "-".
        long pair = objectId(2400, "[vcL.lab.test]-[host-2401]-[vmk1]-[vcL.lab.test]-[host-2402]-[vmk1]");
        assertTrue(metrics(), metrics().contains("customer 2400 object 242:" + pair
                + " metric net.latency.absolute.average.millisecond resolution 300s {1710000300000=3.0}"));
    }

    /**
     * The latency reporter's pair of two vnics on its host is stored with their VMs and the host: a
     * vnic id names its VM before the last "." and the vnic's guest interface name after it (here the
     * VMs the collector's VM records hold, with their vnics' guest interface names).
     */
    @Test
    public void latencyPairOfTwoVnicsIsStoredWithTheirVmsAndHost() throws Exception {
        // Seeds VMs and vnics directly into the store at a fixed init time, before the run.
        ISession seed = SessionFactory.getInstance().getInitTimeSession(store(),
                DataModelFactory.createFromResources(), 1710000000000L, new ChangeEventQueue());
        SessionUtils utils = new SessionUtils(seed);
        // Each row holds a VM's mor and name; its vnic's guid is that mor plus "-4000".
        for (String[] vm : new String[][] {{"vm-601", "web-01.corp"}, {"vm-602", "db-01.corp"}}) {
            VirtualMachineData vmData = utils.getOrCreateObject(1996, VMwareModelUtils.getObjectGuid(vm[0], "vcC.lab.test"),
                    ObjectType.VM, CANONICAL);
            vmData.setName(vm[1]);
            Vnic vnic = utils.getOrCreateObject(1996, VMwareModelUtils.getObjectGuid(vm[0] + "-4000", "vcC.lab.test"),
                    ObjectType.VNIC, CANONICAL);
            vnic.setName(vm[1] + " nic 1");
            // eth0 is the guest interface name that a vnic id in the latency message must carry
            // after its last "." to match this vnic.
            vnic.setGuestInterfaceName("eth0");
            vnic.setVirtualMachine(Reference.createCanonicalRef(vmData));
            // The vnic is stored first, then the VM is given a reference back to it and stored, so
            // each side holds the other's reference.
            seed.store(1996, CANONICAL, vnic, DebugContext.create("test"));
            vmData.setVnics(Collections.singleton(Reference.createCanonicalRef(vnic)));
            seed.store(1996, CANONICAL, vmData, DebugContext.create("test"));
        }

        run("latency-vnic-pair.sdm.txt", HostStoreConfigProgram.class.getName() + "=HostSystem",
                EndpointIpEntityNicRelationProgram.class.getName() + "=com.pelvanix.model.change.NICCreateChange",
                InterfaceLatencyStoreConfigProgram.class.getName()
                        + "=com.pelvanix.model.vmware.netopa.interfacepairlatency.config");
        // The pair's guid joins the two vnic guids with "-"; the asserts below expect vm-601's
        // vnic first.
        String vnic1 = VMwareModelUtils.getObjectGuid("vm-601-4000", "vcC.lab.test");
        String vnic2 = VMwareModelUtils.getObjectGuid("vm-602-4000", "vcC.lab.test");
        ModelKey pairMk = ModelKey.create(1996, ObjectType.INTERFACE_PAIR_INFO, objectId(1996, vnic1 + "-" + vnic2));
        InterfacePairInfoDO pair = (InterfacePairInfoDO) ConfigStoreUtils.retrieveDenormObjectAsync(store(), pairMk,
                InterfacePairInfoDO.newBuilder(), Long.MAX_VALUE - 1).get();
        assertEquals("web-01.corp nic 1", pair.getVirtualInterface1().getName());
        assertEquals("db-01.corp nic 1", pair.getVirtualInterface2().getName());
        assertEquals("web-01.corp", pair.getVm1().getName());
        assertEquals("db-01.corp", pair.getVm2().getName());
        // Only the first host is checked.
        assertEquals("esxi-eps", pair.getHost1().getName());
    }

    /**
     * A VLAN network's net metrics are rolled up from the metrics its vnics have: the packets its
     * two vnics received in the same five minutes add up on the network. The metrics are stored
     * by the metric store program from the vCenter's batches, at times the computation's window
     * (the last two hours, ten minutes behind now) holds, and in the same run the network's key (of
     * the key producer's type) reaches the layer-2 metric program after the points are stored (the
     * metric store program writes them at its checkpoint), as the producer hands keys on.
     */
    @Test
    public void layer2NetworkSumsThePacketsItsVnicsReceived() throws Exception {
        int customerId = 1997;
        String vc = "vcD.lab.test";
        // Uses real time because the computation's window is measured from now.
        long now = Clock.instance().getCurrentTimeMillis();
        // lowerAlign is given 300, and 30 minutes are taken off the result. The sample therefore
        // sits about half an hour before now, inside a window that spans two hours and ends ten
        // minutes before now.
        long interval = MetricCommonUtils.lowerAlign(now, 300) - 30 * 60_000;
        // The seed session is a further 30 minutes back, so the network and vnics exist before the
        // sample time.
        ISession seed = SessionFactory.getInstance().getInitTimeSession(store(),
                DataModelFactory.createFromResources(), interval - 30 * 60_000, new ChangeEventQueue());
        SessionUtils utils = new SessionUtils(seed);
        Layer2Network network = utils.getOrCreateObject(customerId, VMwareModelUtils.getObjectGuid("dvportgroup-71", vc),
                ObjectType.VLAN_L2_NETWORK, CANONICAL);
        network.setName("PG-Green");
        List<SelfDescribingMessageDO> inputs = new ArrayList<>();
        // Key message routed to the layer-2 program. It carries the network's model key and now as
        // its time instant.
        inputs.add(SelfDescribingMessageDO.newBuilder().setCustomerId(customerId).setSourceId("key-producer")
                .setTimestamp(now).setHashKey("l2").setType("Layer2MetricComputationProgram.K.VLAN_L2_NETWORK")
                .addPayloads(KeyMessage.newBuilder().setKey(utils.getOrCreateModelKey(customerId, network.getObjectGuid(),
                        ObjectType.VLAN_L2_NETWORK).getKey()).setTimeinstant(now).build().toByteString()).build());
        // The first vnic reports 100 packets and the second 150 after the += 50, so the network's
        // expected sum is 250.
        long packets = 100;
        for (String vm : new String[] {"vm-701", "vm-702"}) {
            // The guid is built from the VM's mor, the manager and device key 4000, the same key
            // the batch's instance name gives.
            Vnic vnic = utils.getOrCreateObject(customerId, VMwareModelUtils.getInstanceObjectGuid(vm, vc, "4000"),
                    ObjectType.VNIC, CANONICAL);
            vnic.setName(vm + " nic 1");
            seed.store(customerId, CANONICAL, vnic, DebugContext.create("test"));
            // Each vnic is linked as a numbered interface of the network; the test expects the
            // network's sum to cover every vnic linked here.
            network.addNumberedNetworkInterface(Reference.createCanonicalRef(vnic));
            // the vCenter's batch of the VM's metrics, the nic's named by its device key
            inputs.add(SelfDescribingMessageDO.newBuilder().setCustomerId(customerId).setSourceId("metric-coll")
                    .setTimestamp(interval).setHashKey(vm).setType("com.pelvanix.vcenter.metric")
                    .addPayloads(PerformanceMetricBatch.newBuilder().setManagerType("VCManager").setManagerId(vc)
                            .setMor(ManagedObjectReferenceDO.newBuilder().setType("VirtualMachine").setVal(vm))
                            .addPerformanceMetrics(PerformanceMetric.newBuilder().setInstanceName("4000")
                                    .setMetricName("net.packetsRx.delta.summation.number").setInterval(300)
                                    .addTimeSeries(TimeSeries.newBuilder().setTimestamp(interval).setLongValue(packets)))
                            .build().toByteString()).build());
            packets += 50;
        }
        // Stored only after both vnics are added, so the stored network lists both.
        seed.store(customerId, CANONICAL, network, DebugContext.create("test"));
        run(write(inputs), MetricStoreProgram.class.getName() + "=com.pelvanix.vcenter.metric",
                Layer2MetricComputationProgram.class.getName() + "=Layer2MetricComputationProgram.K.VLAN_L2_NETWORK");
        // The rolled-up point lands in the series store at the sample's own time: 100 + 150 =
        // 250.0.
        assertTrue(series(), series().contains("customer 1997 object " + network.getModelKey().getObjectType() + ":"
                + network.getModelKey().getObjectId() + " metric net.packetsRx.delta.summation.number resolution 300s {"
                + interval + "=250.0}"));
    }

    /**
     * An SD-WAN enterprise is stored with its contact, address, segments and profiles, and the edges
     * the edge store program stores refer to it.
     */
    @Test
    public void sdwanEnterpriseIsStoredAndItsEdgesReferToIt() throws Exception {
        // The enterprise program is started first, so the edges can refer to the stored
        // enterprise.
        run("sdwan-enterprise-edges.sdm.txt", VeloCloudEnterpriseStoreConfigProgram.class.getName() + "=VeloCloudEnterprise",
                VeloCloudEdgeStoreConfigProgram.class.getName() + "=VeloCloudEdge");
        String manager = "https://vco-emea.example.org/portal";
        // The enterprise guid is the manager address in brackets followed by two bracketed ids.
        VeloCloudEnterprise enterprise = (VeloCloudEnterprise) session().get(1993,
                "[" + manager + "]-[14]-[1202]", ObjectType.VELOCLOUD_ENTERPRISE, CANONICAL).get();
        assertEquals("Contoso Retail", enterprise.getName());
        assertEquals("Ada Rowe", enterprise.getContactDetail().getContactName());
        assertEquals("53.8", enterprise.getAddressDetail().getLatitude());
        assertEquals(2, enterprise.getSegments().size());
        // Only the first profile's guid is checked.
        assertEquals("[" + manager + "]-[7]-[1211]",
                enterprise.getProfiles().iterator().next().getObjectGuid());
        // Each edge guid is the manager address, a bracketed id and a bracketed edge uuid, then a
        // final bracketed id.
        for (String edgeId : new String[] {"[14]-[3c4d5e6f-7081-92a3-b4c5-d6e7f8091a2b]",
                "[14]-[9a8b7c6d-5e4f-3a2b-1c0d-ef1234567890]"}) {
            VeloCloudEdge edge = (VeloCloudEdge) session().get(1993,
                    "[" + manager + "]-" + edgeId + "-[1203]", ObjectType.VELOCLOUD_EDGE, CANONICAL).get();
            // Compared by model key, so each edge must point at the very enterprise object read
            // above.
            assertEquals(enterprise.getModelKey(), edge.getEnterprise().getModelKey());
        }
    }

    /**
     * A platform node's report updates its stored node: the new address, and the default name
     * made from the old address becomes the one made from the new; its settings are stored.
     */
    @Test
    public void infraNodeReportStoresTheNodeUnderItsNewDefaultName() throws Exception {
        // Seeds the node under its old address, with the default name built from that address.
        ISession seed = SessionFactory.getInstance().getInitTimeSession(store(),
                DataModelFactory.createFromResources(), 1710000000000L, new ChangeEventQueue());
        InfraNode node = new SessionUtils(seed).getOrCreateObject(1994, "platform-node:pn-1", ObjectType.PLATFORM_NODE,
                CANONICAL);
        node.setIid("pn-1");
        // The name has the default form "platform-" plus the address, so the program replaces it
        // when the address changes.
        node.setName("platform-10.70.0.5");
        node.setIpAddresses(Collections.singleton(IpAddress.create("10.70.0.5", 32)));
        seed.store(1994, CANONICAL, node, DebugContext.create("test"));

        run("infra-node.sdm.txt", InfraNodeStoreProgram.class.getName() + "=com.pelvanix.model.infra.NodeInfo");
        InfraNode stored = (InfraNode) session().get(1994, "platform-node:pn-1", ObjectType.PLATFORM_NODE,
                CANONICAL).get();
        // Both the name and the first address now follow the new address 10.70.0.6.
        assertEquals("platform-10.70.0.6", stored.getName());
        assertEquals("10.70.0.6", stored.getIpAddresses().iterator().next().getIpAddress());
        assertEquals(Collections.singleton("10.70.0.2"), stored.getDnsConfig().getIpAddress());
        assertEquals("10.70.0.1", stored.getRouteConfig().getDefaultGateway());
        assertEquals(8, stored.getCpuInfo().getCpuCores());
        assertEquals(32768, stored.getMemoryMB());
        assertEquals(BrickSize.UNKNOWN, stored.getBrickSize());
    }

    /**
     * The path-verification model of a generic switch updates the L3 switch device the generic
     * device store program stored, and its collection catalog marks that device as collected.
     */
    @Test
    public void veriflowDeviceUpdatesTheSwitchAndItsCatalogMarksIt() throws Exception {
        String veriflowEntity = "com.pelvanix.model.veriflow.GenericVeriflowEntity.inventory";
        // The generic switch program stores the device, the path-verification program updates it,
        // and the catalog program marks its type.
        run("veriflow-device-catalog.sdm.txt", GDSwitchStoreConfigProgram.class.getName() + "=L3SwitchDevice",
                DeviceStoreConfigProgram.class.getName() + "=" + veriflowEntity,
                CatalogStoreProgram.class.getName() + "=com.pelvanix.model.veriflow.catalog");
        // The device guid is its address and its host name, each in brackets.
        CiscoL3SwitchDevice device = (CiscoL3SwitchDevice) session().get(1995, "[10.85.0.1]-[dc-sw-85a.lab]",
                ObjectType.CISCO_L3SWITCH_DEVICE, CANONICAL).get();
        assertEquals("00:1b:85:0a:00:01", device.getSystemMacAddress());
        assertEquals(Collections.singleton("8000.001b850a0001"), device.getStpRoots());
        assertTrue(device.getDeviceCompliance().isDefaultPasswordUsed());
        // The catalog's mark is read through isSupportedDeviceType, using this device type's
        // number for customer 1995.
        assertTrue(VfSnapshotUtils.isSupportedDeviceType(ObjectType.CISCO_L3SWITCH_DEVICE.getNumber(), 1995, store()));
    }
}
