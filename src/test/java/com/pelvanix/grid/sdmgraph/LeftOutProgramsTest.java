package com.pelvanix.grid.sdmgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelvanix.deployment.BrickSize;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.denormalized.InterfacePairInfoDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.sdwan.velocloud.VeloCloudEdge;
import com.pelvanix.model.sdwan.velocloud.VeloCloudEnterprise;
import com.pelvanix.model.vrni.node.InfraNode;
import com.pelvanix.programs.eip.EndpointIpEntityNicRelationProgram;
import com.pelvanix.programs.metrics.MetricStoreProgram;
import com.pelvanix.programs.store.genericdevice.GDSwitchStoreConfigProgram;
import com.pelvanix.programs.store.infra.InfraNodeStoreProgram;
import com.pelvanix.programs.store.latency.InterfaceLatencyStoreConfigProgram;
import com.pelvanix.programs.store.velocloud.VeloCloudEdgeStoreConfigProgram;
import com.pelvanix.programs.store.velocloud.VeloCloudEnterpriseStoreConfigProgram;
import com.pelvanix.programs.store.veriflow.CatalogStoreProgram;
import com.pelvanix.programs.store.veriflow.DeviceStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsxt.NSXTRouterDeviceStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.HostStoreConfigProgram;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.metrics.MetricStoreFactory;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;
import com.pelvanix.storage.utils.VfSnapshotUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Collections;

import org.apache.commons.configuration2.Configuration;
import org.junit.Test;

/**
 * Runs the programs that were left out of the build (the metric store, the latency, SD-WAN
 * enterprise, infra node and path-verification store programs) through the start, each after the
 * store programs whose objects it reads, routed by type.
 */
public class LeftOutProgramsTest {

    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();
    private static final String DIR = "src/test/resources/sdm/left-out/";

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    private void run(String input, String... programs) throws Exception {
        Configuration properties = SDMGraphRunner.readProperties(new File(DIR + "run.properties"));
        SDMGraphRunner runner = new SDMGraphRunner(new PrintStream(output, true, "UTF-8"));
        for (String program : programs) {
            runner.start(program, properties);
        }
        runner.run(SDMGraphRunner.readSDMs(new File(DIR + input)));
        runner.awaitWork();
        assertEquals(output.toString("UTF-8"), 0, runner.failures());
    }

    private static ConfigStore store() {
        return ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
    }

    private static SessionUtils session() {
        return new SessionUtils(SessionFactory.getInstance().getVersionMaxTimeSession(store(),
                DataModelFactory.createFromResources(), Long.MAX_VALUE - 1, new ChangeEventQueue()));
    }

    private static String metrics() throws Exception {
        ByteArrayOutputStream metrics = new ByteArrayOutputStream();
        MetricStoreFactory.getInstance().getOrCreateStore(MetricStoreFactory.StoreType.MEMORY, null)
                .printContents(new PrintStream(metrics, true, "UTF-8"));
        return metrics.toString("UTF-8");
    }

    private static long objectId(int customerId, String guid) throws Exception {
        Long objectId = store().getObjectId(customerId, guid).get();
        assertNotNull(guid, objectId);
        return objectId;
    }

    /** A vCenter host's metric batch is stored on the host the host store program stored. */
    @Test
    public void metricOfAVCenterHostIsStoredOnTheHost() throws Exception {
        run("vc-host-metric.sdm.txt", HostStoreConfigProgram.class.getName() + "=HostSystem",
                MetricStoreProgram.class.getName() + "=com.pelvanix.vcenter.metric");
        long host = objectId(1990, "[vcA.lab.test]-[host-301]");
        assertTrue(metrics(), metrics().contains("customer 1990 object 4:" + host
                + " metric net.packetsRx.delta.summation.number resolution 300s {1710000300000=4200.0}"));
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
        run("latency-vtep-pair.sdm.txt", HostStoreConfigProgram.class.getName() + "=HostSystem",
                EndpointIpEntityNicRelationProgram.class.getName() + "=com.pelvanix.model.change.NICCreateChange",
                InterfaceLatencyStoreConfigProgram.class.getName()
                        + "=com.pelvanix.model.vmware.netopa.interfacepairlatency.config");
        String vmk1 = "[vcB.lab.test]-[host-401]-[vmk1]";
        String vmk2 = "[vcB.lab.test]-[host-402]-[vmk1]";
        ModelKey pairMk = ModelKey.create(1992, ObjectType.INTERFACE_PAIR_INFO, objectId(1992, vmk1 + "-" + vmk2));
        InterfacePairInfoDO pair = (InterfacePairInfoDO) ConfigStoreUtils.retrieveDenormObjectAsync(store(), pairMk,
                InterfacePairInfoDO.newBuilder(), Long.MAX_VALUE - 1).get();
        assertEquals("[10.61.0.11]-[10.61.0.12]", pair.getName());
        assertEquals(ModelKey.create(1992, ObjectType.VMKNIC, objectId(1992, vmk1)).getKey(),
                pair.getVirtualInterface1().getModelKey());
        assertEquals(ModelKey.create(1992, ObjectType.VMKNIC, objectId(1992, vmk2)).getKey(),
                pair.getVirtualInterface2().getModelKey());
        assertEquals("esxi-gamma", pair.getHost1().getName());
        assertEquals("esxi-delta", pair.getHost2().getName());
    }

    /**
     * An SD-WAN enterprise is stored with its contact, address, segments and profiles, and the edges
     * the edge store program stores refer to it.
     */
    @Test
    public void sdwanEnterpriseIsStoredAndItsEdgesReferToIt() throws Exception {
        run("sdwan-enterprise-edges.sdm.txt", VeloCloudEnterpriseStoreConfigProgram.class.getName() + "=VeloCloudEnterprise",
                VeloCloudEdgeStoreConfigProgram.class.getName() + "=VeloCloudEdge");
        String manager = "https://vco-emea.example.org/portal";
        VeloCloudEnterprise enterprise = (VeloCloudEnterprise) session().get(1993,
                "VeloCloud:VELOCLOUD_ENTERPRISE:14:" + manager, ObjectType.VELOCLOUD_ENTERPRISE, CANONICAL).get();
        assertEquals("Contoso Retail", enterprise.getName());
        assertEquals("Ada Rowe", enterprise.getContactDetail().getContactName());
        assertEquals("53.8", enterprise.getAddressDetail().getLatitude());
        assertEquals(2, enterprise.getSegments().size());
        assertEquals("VeloCloud:VELOCLOUD_PROFILE:7:" + manager,
                enterprise.getProfiles().iterator().next().getObjectGuid());
        for (String edgeId : new String[] {"[14]-[3c4d5e6f-7081-92a3-b4c5-d6e7f8091a2b]",
                "[14]-[9a8b7c6d-5e4f-3a2b-1c0d-ef1234567890]"}) {
            VeloCloudEdge edge = (VeloCloudEdge) session().get(1993,
                    "VeloCloud:VELOCLOUD_EDGE:" + edgeId + ":" + manager, ObjectType.VELOCLOUD_EDGE, CANONICAL).get();
            assertEquals(enterprise.getModelKey(), edge.getEnterprise().getModelKey());
        }
    }

    /**
     * A platform node's report updates its stored node: the new address, and the default name
     * made from the old address becomes the one made from the new; its settings are stored.
     */
    @Test
    public void infraNodeReportStoresTheNodeUnderItsNewDefaultName() throws Exception {
        ISession seed = SessionFactory.getInstance().getInitTimeSession(store(),
                DataModelFactory.createFromResources(), 1710000000000L, new ChangeEventQueue());
        InfraNode node = new SessionUtils(seed).getOrCreateObject(1994, "platform-node:pn-1", ObjectType.PLATFORM_NODE,
                CANONICAL);
        node.setIid("pn-1");
        node.setName("platform-10.70.0.5");
        node.setIpAddresses(Collections.singleton(IpAddress.create("10.70.0.5", 32)));
        seed.store(1994, CANONICAL, node, DebugContext.create("test"));

        run("infra-node.sdm.txt", InfraNodeStoreProgram.class.getName() + "=com.pelvanix.model.infra.NodeInfo");
        InfraNode stored = (InfraNode) session().get(1994, "platform-node:pn-1", ObjectType.PLATFORM_NODE,
                CANONICAL).get();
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
        run("veriflow-device-catalog.sdm.txt", GDSwitchStoreConfigProgram.class.getName() + "=L3SwitchDevice",
                DeviceStoreConfigProgram.class.getName() + "=" + veriflowEntity,
                CatalogStoreProgram.class.getName() + "=com.pelvanix.model.veriflow.catalog");
        CiscoL3SwitchDevice device = (CiscoL3SwitchDevice) session().get(1995, "[10.85.0.1]-[dc-sw-85a.lab]",
                ObjectType.CISCO_L3SWITCH_DEVICE, CANONICAL).get();
        assertEquals("00:1b:85:0a:00:01", device.getSystemMacAddress());
        assertEquals(Collections.singleton("8000.001b850a0001"), device.getStpRoots());
        assertTrue(device.getDeviceCompliance().isDefaultPasswordUsed());
        assertTrue(VfSnapshotUtils.isSupportedDeviceType(ObjectType.CISCO_L3SWITCH_DEVICE.getNumber(), 1995, store()));
    }
}
