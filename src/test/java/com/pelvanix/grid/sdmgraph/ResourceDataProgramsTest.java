/*
 * Starts programs by name through SDMGraphRunner, feeds them SDMs parsed from text files, and
 * checks what they leave behind. Depending on the test, the results are read from the in-memory
 * config store, a local column store queried over JDBC, static mapping fields, or files written on
 * disk. Each runner reads examples/run.properties, with the metric store forced to memory, and
 * prints into one byte buffer per test instance. System properties that point a program at a port
 * or a bin directory are set before the programs start and cleared in finally blocks, so they do
 * not carry over into later tests. Each test uses its own customer id (1760, 1761, 1762, 1790), so
 * objects in the shared store do not collide.
 */
package com.pelvanix.grid.sdmgraph;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.denormalized.FlowInfoDO;
import com.pelvanix.model.flow.base.FlowKeyTuple;
import com.pelvanix.model.protobufs.ModelKeyProto;
import com.pelvanix.model.protobufs.ObjectInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.Protocol;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.veriflow.NetworkSnapshot;
import com.pelvanix.model.veriflow.SnapshotDeviceData;
import com.pelvanix.model.veriflow.SnapshotDeviceStage;
import com.pelvanix.model.veriflow.SnapshotPipelineStage;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData;
import com.pelvanix.programs.dpi.DpiStoreProgram;
import com.pelvanix.programs.flow.FlowStoreProgram;
import com.pelvanix.programs.plan.rules.RuleGeneratorHelper;
import com.pelvanix.programs.store.cisco.n5k.CiscoN5KEntityStoreConfigProgram;
import com.pelvanix.programs.store.cisco.n5k.VlanBridgingService;
import com.pelvanix.programs.store.vmware.management.VcManagerConfigStoreProgram;
import com.pelvanix.programs.store.vmware.vcenter.DistributedVirtualPortgroupStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.mapper.NativeVlanMappingService;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.programs.veriflow.OrchestratorProgram;
import com.pelvanix.programs.veriflow.SnapshotManagerStreamProgram;
import com.pelvanix.snapshot.PipelineTrigger;
import com.pelvanix.snapshot.TriggerType;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.flowstore.dpi.InMemoryColumnStoreServer;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;
import com.pelvanix.storage.utils.VfFileUtils;
import com.pelvanix.storage.utils.VfSnapshotUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.configuration2.Configuration;
import org.junit.Test;

import ru.yandex.clickhouse.ClickHouseDataSource;

/**
 * Runs through the start the programs that read a shipped resource or run an outside program: the
 * flow and DPI programs name ports from port_info.configuration, the DPI rows go to the column
 * store, the port-group and N5K store programs read their (empty) VLAN mappings, and the veriflow
 * orchestrator runs the network builder's stand-in under stubs/veriflow/bin.
 */
public class ResourceDataProgramsTest {

    /**
     * Input files are found by plain string concatenation onto this path, relative to the working
     * directory, so the trailing slash is required.
     */
    private static final String INPUTS = "src/test/resources/sdm/resource-data/";

    /**
     * JUnit makes a new instance for each test method, so every test starts with an empty buffer.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /**
     * Each spec has the form "class=type" and is started in the order given, all with the same
     * properties; the caller then hands the returned runner its SDMs through run().
     */
    private SDMGraphRunner runner(String... programs) throws Exception {
        Configuration properties = SDMGraphRunner.readProperties(new File("examples/run.properties"));
        // Replaces whatever run.properties sets for the metric store, so the programs keep their
        // metrics in memory.
        properties.setProperty("METRIC_STORE_TYPE", "MEMORY");
        // The stream autoflushes and writes UTF-8, so the buffer holds all of a program's output
        // once run() returns.
        SDMGraphRunner runner = new SDMGraphRunner(new PrintStream(output, true, "UTF-8"));
        for (String program : programs) {
            runner.start(program, properties);
        }
        return runner;
    }

    /**
     * The tests read the programs' results through this call, so they rely on it returning the
     * same memory store the programs write to.
     */
    private static ConfigStore store() {
        return ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
    }

    /**
     * Returns the latest stored version of mk's denormalized object, parsed through the given
     * builder; the final get() fails if nothing is stored.
     */
    private static <T extends Message> T denorm(ModelKey mk, Message.Builder builder) throws Exception {
        return ConfigStoreUtils.<T>retrieveDenormObjectWithTime(store(), mk, builder, Long.MAX_VALUE - 1).get().value;
    }

    @Test
    public void flowOnAWellKnownPortIsNamedAfterItsService() throws Exception {
        int cid = 1760;
        runner(FlowStoreProgram.class.getName() + "=com.pelvanix.model.flow.base.Flows")
                .run(SDMGraphRunner.readSDMs(new File(INPUTS + "flows.sdm.txt")));

        // The flow guid is built from both endpoints' layer-3 domains, and here both are the
        // customer's default domain, so the lookup key must be rebuilt in exactly this way.
        ModelKey domain = Layer3DomainHelper.getInstance(store()).getDefaultDomain(cid);
        FlowKeyTuple keyTuple = FlowKeyTuple.newBuilder().setSrcIP(IpAddressUtils.ipToInt("10.176.0.1"))
                .setDstIP(IpAddressUtils.ipToInt("10.176.0.2")).setDstPortStart(443).setDstPortEnd(443)
                .setProtocol(Protocol.TCP).build();
        String guid = GuidUtils.getFlowGuid(keyTuple, ObjectType.LAYER3_DOMAIN, domain.getObjectId(),
                ObjectType.LAYER3_DOMAIN, domain.getObjectId());
        // The guid is turned into an object id first; get() fails here if the flow program never
        // stored the flow.
        FlowInfoDO flow = denorm(new ModelKey(cid, ObjectType.FLOW_INFO.getNumber(),
                store().getObjectId(cid, guid).get()), FlowInfoDO.newBuilder());
        // The port name comes from port_info.configuration, where 443 is listed as https; from it
        // come the IANA display "443 [https]" and the bare display "443".
        assertEquals("https", flow.getPort().getIanaName());
        assertEquals("443 [https]", flow.getPort().getIanaPortDisplay());
        assertEquals("443", flow.getPort().getDisplay());
        // The name itself is passed as the failure message, so a mismatch shows the actual service
        // endpoint name.
        assertTrue(flow.getSvcEp().getName(), flow.getSvcEp().getName().endsWith("port: 443 [https]"));

        // a rule planned from the flow takes its port display; the network policy made of the
        // rule reads the port back from it
        assertEquals(443, RuleGeneratorHelper.toK8sPorts(Collections.singleton("TCP"),
                Collections.singleton(flow.getPort().getIanaPortDisplay())).get(0).getPort().getIntValue().intValue());
    }

    @Test
    public void dpiRowIsStoredInTheColumnStoreAndReadBack() throws Exception {
        // Port 0 lets the OS choose a free port, which getPort() then reports; the DDL creates the
        // HTTP table that the query below reads.
        InMemoryColumnStoreServer columnStore = InMemoryColumnStoreServer.start(0, InMemoryColumnStoreServer.DPI_HTTP_DDL);
        // The DPI program finds the column store through this property, so it has to be set before
        // the runner starts.
        System.setProperty("clickhouse.port", String.valueOf(columnStore.getPort()));
        // each batch is inserted as it comes, not on the inserter's timer
        System.setProperty("clickhouse.batchInsertSizeLimit", "1");
        try {
            // Turns on the DPI feature in the store's policies before the program starts.
            PolicyManager.loadFromSystemProperties(store()).setSystemValue(0, IPolicyManager.NAMESPACE.FEATURES.value,
                    ObjectInfo.FeatureType.DPI.name(), true);
            runner(DpiStoreProgram.class.getName() + "=com.pelvanix.ipfix.DpiInfo")
                    .run(SDMGraphRunner.readSDMs(new File(INPUTS + "dpi.sdm.txt")));

            // Connects to the same port the program wrote to; the filter on cid 1761 keeps the
            // query to this test's rows.
            try (Connection connection = new ClickHouseDataSource("jdbc:clickhouse://localhost:" + columnStore.getPort()
                    + "/default").getConnection();
                 ResultSet rows = connection.createStatement().executeQuery(
                         "SELECT host, path, method, portDisplay, count, status FROM distHttp WHERE cid = 1761")) {
                // Exactly one aggregated row is expected, since the final next() must return
                // false; its port display matches the flow test's "443 [https]".
                assertTrue(rows.next());
                assertEquals("portal.resource-data.test", rows.getString("host"));
                assertEquals("/login", rows.getString("path"));
                assertEquals("GET", rows.getString("method"));
                assertEquals("443 [https]", rows.getString("portDisplay"));
                assertEquals(2, rows.getInt("count"));
                // status is an array column, read back as int[] and compared element by element.
                assertArrayEquals(new int[] {200}, (int[]) rows.getArray("status").getArray());
                assertFalse(rows.next());
            }
        } finally {
            // Cleared even when an assertion fails, so no later test finds the port or the batch
            // size still set; the column store is stopped last.
            System.clearProperty("clickhouse.port");
            System.clearProperty("clickhouse.batchInsertSizeLimit");
            columnStore.stop();
        }
    }

    @Test
    public void portGroupAndSwitchStoreProgramsReadTheirVlanMappingsAndKeepTheVlans() throws Exception {
        // Both files are merged into one list, port-group SDMs first, so a single run carries the
        // inputs of all three programs.
        List<SelfDescribingMessageDO> inputs = new ArrayList<>(SDMGraphRunner.readSDMs(new File(INPUTS + "dvpg.sdm.txt")));
        inputs.addAll(SDMGraphRunner.readSDMs(new File(INPUTS + "n5k.sdm.txt")));
        runner(VcManagerConfigStoreProgram.class.getName() + "=VCManager",
                DistributedVirtualPortgroupStoreConfigProgram.class.getName() + "=DistributedVirtualPortgroup",
                CiscoN5KEntityStoreConfigProgram.class.getName() + "=SwitchEntity").run(inputs);

        // both mappings are read (a missing one stays unread), and they map nothing
        assertNotNull(NativeVlanMappingService.vlanMappings);
        assertNotNull(VlanBridgingService.deviceVlanMappings);
        assertEquals(176, VlanBridgingService.getBridgedVlan(176, "10.176.3.30"));
        // Reads the port group's canonical object by guid at the latest time, through a session
        // over the store and the data model loaded from resources.
        DistributedVirtualPortgroupData portgroup = (DistributedVirtualPortgroupData) new SessionUtils(SessionFactory
                .getInstance().getVersionMaxTimeSession(store(), DataModelFactory.createFromResources(), Long.MAX_VALUE - 1,
                        new ChangeEventQueue())).get(1762, "[vc-res.example.net]-[pgkey-dvportgroup-176]", ObjectType.DVPG,
                BaseCoreEntity.PropertyName._canonical.name()).get();
        // Nothing in the mappings remaps the VLAN, so the first VLAN keeps start 176 and is not
        // flagged as default.
        Vlan vlan = portgroup.getVlans().iterator().next();
        assertEquals(176, vlan.getStart());
        assertFalse(vlan.isDefault());
    }

    @Test
    public void networkBuilderOfASnapshotDeviceRunsAndTheSnapshotCompletes() throws Exception {
        int cid = 1790;
        ConfigStore store = store();
        // Times are offset from now: the device data is at now - 2000 and the snapshot at now -
        // 1000, so the device model is older than the snapshot it belongs to.
        long now = Clock.instance().getCurrentTimeMillis();
        ModelKey snapMk = VfSnapshotUtils.getSnapshotMk(cid, store);
        ModelKey device = new ModelKey(cid, ObjectType.ARISTA_SWITCH.getNumber(), store.getOrCreateObjectId(cid, "switch-vf").get());
        // the snapshot as the device modeler leaves it: the device modelled, its model (dpa) written
        NetworkSnapshot snapshot = new NetworkSnapshot();
        snapshot.setModelKey(snapMk);
        snapshot.setSnapshotTs(now - 1000);
        snapshot.setStage(SnapshotPipelineStage.TI_DONE);
        SnapshotDeviceData deviceData = VfSnapshotUtils.createSnapshotDeviceData(device, now - 2000, now - 2000, false, store);
        deviceData.setStage(SnapshotDeviceStage.DM_DONE);
        snapshot.addDevice(deviceData);
        VfSnapshotUtils.storeSnapshot(snapshot, store, new ChangeEventQueue());
        // The file path is derived from the device and the time now - 2000, with the type name as
        // the kind; the same pair later locates the VFD and IDPA outputs.
        Path dpa = Paths.get(VfFileUtils.getPathOnPlatform(device, now - 2000, VfFileUtils.Type.DPA.name()));
        Files.createDirectories(dpa.getParent());
        Files.write(dpa, "device model of switch-vf".getBytes(StandardCharsets.UTF_8));

        // readSDMs takes a File, so the trigger text is written to a temporary file that is
        // deleted when the JVM exits.
        File input = File.createTempFile("nb-trigger", ".sdm.txt");
        input.deleteOnExit();
        Files.write(input.toPath(), nbTrigger(snapMk, device, now - 1000).getBytes(StandardCharsets.UTF_8));
        // Points the orchestrator at the executables in stubs/veriflow/bin, as an absolute path
        // ending in a slash.
        System.setProperty(OrchestratorProgram.SYS_PROP_NETWORK_BUILDER_BIN_PATH, new File("stubs/veriflow/bin").getAbsolutePath() + "/");
        try {
            // The snapshot manager runs in the same runner as the orchestrator, so the update SDM
            // the orchestrator emits is handled in this same run, which the stage checks below
            // depend on.
            runner(OrchestratorProgram.class.getName() + "=com.pelvanix.network.snapshot.nb.trigger",
                    SnapshotManagerStreamProgram.class.getName() + "=com.pelvanix.network.snapshot.update")
                    .run(SDMGraphRunner.readSDMs(input));
        } finally {
            System.clearProperty(OrchestratorProgram.SYS_PROP_NETWORK_BUILDER_BIN_PATH);
        }

        // the builder's outputs are there, and its NB_DONE completes the snapshot
        assertArrayEquals(Files.readAllBytes(dpa), Files.readAllBytes(Paths.get(
                VfFileUtils.getPathOnPlatform(device, now - 2000, VfFileUtils.Type.VFD.name()))));
        // For IDPA only the file's existence is checked, while the VFD output must equal the DPA
        // bytes written above.
        assertTrue(Files.exists(Paths.get(VfFileUtils.getPathOnPlatform(device, now - 2000, VfFileUtils.Type.IDPA.name()))));
        // Reads the stored snapshot as of the latest time, so the check sees the stage written by
        // the snapshot manager.
        NetworkSnapshot done = VfSnapshotUtils.getNetworkSnapshot(store, snapMk, Long.MAX_VALUE - 1, true);
        assertEquals(SnapshotPipelineStage.NB_DONE, done.getStage());
        assertEquals(SnapshotDeviceStage.NB_DONE, done.getDevices().get(0).getStage());
    }

    /** @return the snapshot manager's SDM that triggers the network builder for the device */
    private static String nbTrigger(ModelKey snapMk, ModelKey device, long snapTs) {
        // The trigger carries snapTs = now - 1000, the same time the stored snapshot was given,
        // and TriggerType.NB.
        PipelineTrigger trigger = PipelineTrigger.newBuilder().setSnapMK(proto(snapMk)).setDeviceMK(proto(device))
                .setTriggerType(TriggerType.NB).setSnapTs(snapTs).build();
        // Printed in protobuf text format because readSDMs parses that form; the type string
        // matches the orchestrator's spec, and the hash key is the device's key.
        return TextFormat.printer().printToString(SelfDescribingMessageDO.newBuilder().setCustomerId(snapMk.getCustomerId())
                .setSourceId("SnapshotManagerStreamProgram").setTimestamp(snapTs).setHashKey(device.getKey())
                .setType("com.pelvanix.network.snapshot.nb.trigger").addPayloads(trigger.toByteString()).build());
    }

    /**
     * ObjectType.valueOf(int) maps the model key's numeric type back to the enum constant that the
     * proto field needs.
     */
    private static ModelKeyProto proto(ModelKey mk) {
        return ModelKeyProto.newBuilder().setCustomerId(mk.getCustomerId())
                .setObjectType(ObjectType.valueOf(mk.getObjectType())).setObjectId(mk.getObjectId()).build();
    }
}
