/*
 * End-to-end tests that start veriflow programs in an SDMGraphRunner, feed them self-describing
 * messages (SDMs), and then check what the programs wrote to the in-memory config store. Each test
 * first seeds objects through store() or a session. It then starts programs as "class=type" specs,
 * so each program receives the SDMs of that type, or as a bare class name for the timed snapshot
 * program. Inputs are text-format SDM files built by input(), intentResult() and dvsOfHost().
 * Results are read back at time Long.MAX_VALUE - 1. Every helper and assertion reaches the same
 * memory store, so tests keep their data apart by using different customer ids and guids. Runs
 * that need the verification feature set DeploymentUtils.VERIFLOW_ENABLED first and clear it in a
 * finally block.
 */
package com.pelvanix.grid.sdmgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Iterables;
import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.pelvanix.common.Clock;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.veriflow.HSRPConfigurationEvent;
import com.pelvanix.model.core.events.veriflow.LinkMtuMismatchEvent;
import com.pelvanix.model.core.events.veriflow.STPPathCostMethodInconsistencyEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.denormalized.IntentDO;
import com.pelvanix.model.denormalized.IntentProcessingState;
import com.pelvanix.deploymentdef.DeploymentUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.veriflow.NetworkSnapshot;
import com.pelvanix.model.veriflow.SnapshotDeviceStage;
import com.pelvanix.model.veriflow.SnapshotPipelineStage;
import com.pelvanix.model.veriflow.core.Device;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.programs.store.InventoryStoreConfigProgram;
import com.pelvanix.programs.store.vmware.management.NSXTManagerConfigStoreProgram;
import com.pelvanix.programs.veriflow.vmware.VeriflowNsxTFirewallConverter;
import com.pelvanix.programs.veriflow.vmware.VeriflowNsxTProgram;
import com.pelvanix.programs.veriflow.DeviceModelerProgram;
import com.pelvanix.programs.veriflow.SnapshotManagerStreamProgram;
import com.pelvanix.programs.veriflow.SnapshotManagerTimedProgram;
import com.pelvanix.programs.veriflow.TopologyInferenceProgram;
import com.pelvanix.programs.veriflow.vmware.VeriflowVdsConvertor;
import com.pelvanix.programs.veriflow.vmware.VeriflowVsphereStreamProgram;
import com.pelvanix.programs.store.vmware.management.VcManagerConfigStoreProgram;
import com.pelvanix.programs.store.vmware.vcenter.DistributedVirtualSwitchStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.HostStoreConfigProgram;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.storage.utils.VfConfigStoreUtils;
import com.pelvanix.storage.utils.VfSnapshotUtils;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.veriflow.intent.BaseIntentCoreEntity;
import com.pelvanix.programs.veriflow.intents.VeriflowHSRPConfigurationStoreConfigMapper;
import com.pelvanix.programs.veriflow.intents.VeriflowIntentsStoreConfigProgram;
import com.pelvanix.programs.veriflow.intents.VeriflowMtuMismatchEventStoreConfigMapper;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.modelnew.core.NSXTFabricNode;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;
import org.apache.commons.configuration2.Configuration;
import org.junit.Test;

/** Runs the veriflow programs through the runner, on inputs as the verification engine sends them. */
public class VeriflowProgramsTest {

    /**
     * Customer id of the three intent tests, which intentResult() always stamps on its message.
     * The other tests use CID + 1 up to CID + 7, so their objects in the shared memory store never
     * share a customer.
     */
    private static final int CID = 91;

    /**
     * Collects everything the runner prints. JUnit 4 makes a new instance for each test, so each
     * test starts with an empty buffer; the scheduled snapshot test parses it back into SDMs.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /**
     * Builds a runner from examples/run.properties with the metric store switched to MEMORY, then
     * starts each spec in the order given. Messages a program emits can reach programs started
     * later, so the snapshot tests list their specs in pipeline order.
     */
    private SDMGraphRunner runner(String... programs) throws Exception {
        Configuration properties = SDMGraphRunner.readProperties(new File("examples/run.properties"));
        properties.setProperty("METRIC_STORE_TYPE", "MEMORY");
        // Autoflush plus UTF-8 lets the test decode the buffer with toString("UTF-8") as soon as
        // run() returns.
        SDMGraphRunner runner = new SDMGraphRunner(new PrintStream(output, true, "UTF-8"));
        for (String program : programs) {
            runner.start(program, properties);
        }
        return runner;
    }

    /**
     * Wraps a session that reads versions up to the given time. The tests pass Long.MAX_VALUE - 1
     * to see the latest state the runner left behind.
     */
    private static SessionUtils session(long time) {
        return new SessionUtils(SessionFactory.getInstance().getVersionMaxTimeSession(store(),
                DataModelFactory.createFromResources(), time, new ChangeEventQueue()));
    }

    /**
     * The seeding, the runner's writes and the assertions all go through this call, so the tests
     * rely on each call reaching the same memory store data.
     */
    private static ConfigStore store() {
        return ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
    }

    /**
     * Builds the key of a CID object from the type's number and the object id that
     * getOrCreateObjectId gives the guid. Because of this, calling it twice with one guid yields
     * equal keys, which lets the tests recompute keys they stored earlier.
     */
    private static ModelKey key(ObjectType type, String guid) throws Exception {
        return new ModelKey(CID, type.getNumber(), store().getOrCreateObjectId(CID, guid).get());
    }

    @Test
    public void mtuMismatchIntentResultOpensAnEventForTheLink() throws Exception {
        // the user's intent (a protobuf message in the store) and the markers of the devices (the
        // catalog store program that writes them is not in the build) are stored here
        ConfigStore store = store();
        // Intent and device markers are stored 1000 ms in the past, so they already exist at the
        // time the runner's programs read the store.
        long now = Clock.instance().getCurrentTimeMillis();
        ModelKey intent = key(ObjectType.INTENT, "intent-mtu");
        // The intent starts in VERIFICATION_PENDING; the assertion below expects the program to
        // move it to VERIFICATION_COMPLETED after one result.
        ConfigStoreUtils.storeDenormObject(store, intent, IntentDO.newBuilder().setModelKey(intent.toString())
                .setName("MTU consistency").setEnabled(true).setProcessingState(IntentProcessingState.VERIFICATION_PENDING)
                .build(), BaseCoreEntity.PropertyName._denorm.name(), now - 1000, true);
        ModelKey switch1 = key(ObjectType.ARISTA_SWITCH, "switch-a");
        ModelKey switch2 = key(ObjectType.ARISTA_SWITCH, "switch-b");
        // Both switches get a marker so the devices named in the result are known to the store.
        ConfigStoreUtils.storeDeviceMarker(store, switch1, String.valueOf(now), now - 1000);
        ConfigStoreUtils.storeDeviceMarker(store, switch2, String.valueOf(now), now - 1000);
        ModelKey port1 = key(ObjectType.SWITCH_PORT, "switch-a-eth1");
        ModelKey port2 = key(ObjectType.SWITCH_PORT, "switch-b-eth1");

        // The result mirrors the engine's shape: generic.sub_results holds one link. Its primitive
        // names both devices and both interfaces, and its own sub_results give one entry per
        // interface, with the MTU as the string in meta_info.reason.
        ObjectMapper json = new ObjectMapper();
        ObjectNode result = json.createObjectNode();
        ObjectNode link = result.putObject("generic").putArray("sub_results").addObject();
        link.putObject("primitive").put("source_device_id", switch1.toString()).put("target_device_id", switch2.toString())
                .put("source_interface_id", port1.toString()).put("target_interface_id", port2.toString());
        // The second set() call is typed as ObjectNode so putObject can follow it on the new
        // entry.
        link.putArray("sub_results").addObject().<ObjectNode>set("meta_info", json.createObjectNode().put("reason", "9000"))
                .putObject("primitive").put("interface_id", port1.toString());
        // withArray returns the sub_results array already created above, so the second interface
        // is appended to it. Calling putArray here would replace the array and drop the first
        // interface.
        link.withArray("sub_results").addObject().<ObjectNode>set("meta_info", json.createObjectNode().put("reason", "1500"))
                .putObject("primitive").put("interface_id", port2.toString());
        // The intents program is bound to BaseIntentCoreEntity.ENTITY_TYPE, the type
        // intentResult() sets on every message it writes.
        SDMGraphRunner runner = runner(VeriflowIntentsStoreConfigProgram.class.getName() + "="
                + BaseIntentCoreEntity.ENTITY_TYPE);
        runner.run(SDMGraphRunner.readSDMs(intentResult(intent, result)));

        // Reads back the denormalized intent at the latest time to see the processing state the
        // program left.
        IntentDO stored = ConfigStoreUtils.<IntentDO>retrieveDenormObjectAsync(store, intent, IntentDO.newBuilder(),
                Long.MAX_VALUE - 1).get();
        assertEquals(IntentProcessingState.VERIFICATION_COMPLETED, stored.getProcessingState());
        // The test runs the same JSON through the MTU mapper and applies adjustEventGuid with the
        // intent key. That reproduces the guid under which the program stored the event; one link
        // gives one event, hence get(0).
        IEvent mapped = new VeriflowMtuMismatchEventStoreConfigMapper(json.writeValueAsString(result), CID).map().get(0);
        VeriflowIntentsStoreConfigProgram.adjustEventGuid(mapped, intent.toString());
        LinkMtuMismatchEvent event = session(Long.MAX_VALUE - 1).<LinkMtuMismatchEvent>get(CID, mapped.getObjectGuid(),
                ObjectType.LinkMtuMismatchEvent, BaseCoreEntity.PropertyName._canonical.name()).get();
        // mtu1 comes from the reason of the first interface entry ("9000") and mtu2 from the
        // second ("1500").
        assertEquals(9000, event.getMtu1());
        assertEquals(1500, event.getMtu2());
        // The event's alert config reference carries the name of the intent that produced it.
        assertEquals("MTU consistency", event.getAlertConfigRef().getName());

        // the next result of the intent reports no mismatch: the event is closed
        ObjectNode none = json.createObjectNode();
        // An empty sub_results array is a result with no link in it.
        none.putObject("generic").putArray("sub_results");
        runner.run(SDMGraphRunner.readSDMs(intentResult(intent, none)));
        // Reusing the same runner means the second result reaches the program that opened the
        // event.
        assertEquals(0, runner.failures());
        // After the empty result the event is no longer found at the latest time, so get() yields
        // null.
        assertNull(session(Long.MAX_VALUE - 1).get(CID, mapped.getObjectGuid(), ObjectType.LinkMtuMismatchEvent,
                BaseCoreEntity.PropertyName._canonical.name()).get());
    }

    @Test
    public void hsrpProblemsOfTwoGroupsOnOneInterfaceOpenAnEventEach() throws Exception {
        ModelKey intent = key(ObjectType.INTENT, "intent-hsrp");
        // This intent has no processing state set; the test only checks the events, not the
        // intent.
        ConfigStoreUtils.storeDenormObject(store(), intent, IntentDO.newBuilder().setModelKey(intent.toString())
                .setName("HSRP configuration").setEnabled(true).build(), BaseCoreEntity.PropertyName._denorm.name(),
                Clock.instance().getCurrentTimeMillis() - 1000, true);
        ModelKey router = key(ObjectType.ARISTA_SWITCH, "switch-h");
        ModelKey vlan10 = key(ObjectType.SWITCH_PORT, "switch-h-vlan10");
        // the engine's result: the master of group 10 is down, group 20 has two masters, both on one interface
        ObjectMapper json = new ObjectMapper();
        ObjectNode result = json.createObjectNode();
        // Each entry of generic.sub_results is one HSRP group, with meta_info holding the problem
        // title and the group id.
        ArrayNode groups = result.putObject("generic").putArray("sub_results");
        for (String[] group : new String[][] {{"Down Master Interface", "10"}, {"2 Active Master Interfaces", "20"}}) {
            ObjectNode entry = groups.addObject();
            entry.putObject("meta_info").put("title", group[0]).put("group_id", group[1]);
            // Two nested sub_results levels lead to the candidate. Its primitive id is the router,
            // and below it lies the interface, so both groups name the same router and the same
            // vlan10 interface.
            ObjectNode candidate = entry.putArray("sub_results").addObject().putArray("sub_results").addObject();
            candidate.putObject("primitive").put("id", router.toString());
            candidate.putArray("sub_results").addObject().putObject("primitive").put("id", vlan10.toString());
        }
        SDMGraphRunner runner = runner(VeriflowIntentsStoreConfigProgram.class.getName() + "="
                + BaseIntentCoreEntity.ENTITY_TYPE);
        // The event type string selects the HSRP mapping instead of the MTU default of the
        // two-argument intentResult().
        runner.run(SDMGraphRunner.readSDMs(intentResult(intent, "HSRPConfigurationEvent", result)));
        assertEquals(0, runner.failures());

        // Mapping the same JSON gives the events in group order, so index 0 is group 10 and index
        // 1 is group 20. Each guid is adjusted with the intent key before lookup, exactly as for
        // the MTU event.
        List<IEvent> mapped = new VeriflowHSRPConfigurationStoreConfigMapper(json.writeValueAsString(result), CID).map();
        for (int i = 0; i < 2; i++) {
            VeriflowIntentsStoreConfigProgram.adjustEventGuid(mapped.get(i), intent.toString());
            HSRPConfigurationEvent event = session(Long.MAX_VALUE - 1).<HSRPConfigurationEvent>get(CID,
                    mapped.get(i).getObjectGuid(), ObjectType.HSRPConfigurationEvent,
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            // Two distinct events are found, one per group. This shows that sharing one interface
            // does not merge them.
            assertEquals(i == 0 ? "10" : "20", event.getProtoGroupId());
        }
    }

    @Test
    public void stpPathCostInconsistencyOfOneDomainOpensOneEvent() throws Exception {
        ModelKey intent = key(ObjectType.INTENT, "intent-stp");
        // The intent is stored without a processing state; only the event count is checked here.
        ConfigStoreUtils.storeDenormObject(store(), intent, IntentDO.newBuilder().setModelKey(intent.toString())
                .setName("STP path cost").setEnabled(true).build(), BaseCoreEntity.PropertyName._denorm.name(),
                Clock.instance().getCurrentTimeMillis() - 1000, true);
        // the engine's result: in one domain, switch-s1 uses the short path cost method and switch-s2 the long one
        ObjectMapper json = new ObjectMapper();
        ObjectNode result = json.createObjectNode();
        // One domain entry whose sub_results hold one group per path cost method.
        ArrayNode methods = result.putObject("generic").putArray("sub_results").addObject().putArray("sub_results");
        for (String[] method : new String[][] {{"Short path cost", "switch-s1"}, {"Long path cost", "switch-s2"}}) {
            ObjectNode group = methods.addObject();
            // The title names the method; the single primitive below it is the switch using that
            // method.
            group.putObject("meta_info").put("title", method[0]);
            // key() stores the switches under CID, the customer of the intent result.
            group.putArray("sub_results").addObject().putObject("primitive").put("id",
                    key(ObjectType.ARISTA_SWITCH, method[1]).toString());
        }
        SDMGraphRunner runner = runner(VeriflowIntentsStoreConfigProgram.class.getName() + "="
                + BaseIntentCoreEntity.ENTITY_TYPE);
        // StpMetricInconsistencyEvent is the event type string the intents program receives for
        // this result.
        runner.run(SDMGraphRunner.readSDMs(intentResult(intent, "StpMetricInconsistencyEvent", result)));
        // the engine reports the same result again
        runner.run(SDMGraphRunner.readSDMs(intentResult(intent, "StpMetricInconsistencyEvent", result)));
        assertEquals(0, runner.failures());

        // Exactly one event of this type exists for CID after the identical result was processed
        // twice. This shows that a repeated result updates rather than duplicates the event.
        assertEquals(1, Iterables.size(ConfigStoreUtils.retrieveAllLatestAt(store(),
                BaseCoreEntity.PropertyName._canonical.name(), ObjectType.STPPathCostMethodInconsistencyEvent.getNumber(),
                STPPathCostMethodInconsistencyEvent.class, Long.MAX_VALUE - 1, CID)));
    }

    @Test
    public void scheduledSnapshotOfTheMarkedDevicesIsCreatedAndItsTopologyInferred() throws Exception {
        ConfigStore store = store();
        // CID + 1 keeps this snapshot and its devices apart from the intent tests' objects in the
        // shared store.
        int cid = CID + 1;
        long now = Clock.instance().getCurrentTimeMillis();
        // the parsed model of a switch and the markers of the devices are stored here: the device and
        // catalog store programs that write them are not in the build
        ModelKey device = new ModelKey(cid, ObjectType.ARISTA_SWITCH.getNumber(), store.getOrCreateObjectId(cid, "switch-c").get());
        Device model = new Device();
        model.setModelKey(device);
        model.setId(device.toString());
        // The switch's parsed model is stored 2000 ms in the past, with its id set to its model
        // key's string form.
        VfConfigStoreUtils.storeDeviceAsVendorObject(cid, model, now - 2000, store);
        // The marker's value and its store time are the same past time as the model.
        ConfigStoreUtils.storeDeviceMarker(store, device, String.valueOf(now - 2000), now - 2000);
        // a device whose parsed model is missing is left out, and its marker deleted
        ModelKey unparsed = new ModelKey(cid, ObjectType.ARISTA_SWITCH.getNumber(), store.getOrCreateObjectId(cid, "switch-d").get());
        // switch-d has only a marker and no parsed model; the assertions below expect only
        // switch-c in the snapshot.
        ConfigStoreUtils.storeDeviceMarker(store, unparsed, String.valueOf(now - 2000), now - 2000);
        // the snapshot manager creates the snapshot on its schedule, topology inference takes the
        // trigger, and the snapshot manager then asks the device modeler for the devices
        SDMGraphRunner runner = runner(SnapshotManagerTimedProgram.class.getName(),
                SnapshotManagerStreamProgram.class.getName() + "=com.pelvanix.network.snapshot.create",
                TopologyInferenceProgram.class.getName() + "=com.pelvanix.network.snapshot.ti.trigger",
                SnapshotManagerStreamProgram.class.getName() + "=com.pelvanix.network.snapshot.update");
        // No input is passed, so the timed program starts the pipeline on its own while the flag
        // is set. The flag is cleared in finally so later tests do not inherit it.
        System.setProperty(DeploymentUtils.VERIFLOW_ENABLED, "true");
        try {
            runner.run(Collections.emptyList());
        } finally {
            System.clearProperty(DeploymentUtils.VERIFLOW_ENABLED);
        }
        assertEquals(0, runner.failures());

        // Loads the latest version of this customer's snapshot through the snapshot key that
        // getSnapshotMk gives for cid.
        NetworkSnapshot snapshot = VfSnapshotUtils.getNetworkSnapshot(store, VfSnapshotUtils.getSnapshotMk(cid, store),
                Long.MAX_VALUE - 1, true);
        assertEquals(1, snapshot.getDevices().size());
        assertEquals(device, snapshot.getDevices().get(0).getDevice().getModelKey());
        // TI_DONE shows the snapshot passed topology inference, driven by the ti.trigger and
        // update bindings above.
        assertEquals(SnapshotPipelineStage.TI_DONE, snapshot.getStage());
        // The device-timestamp pairs of the snapshot hold switch-c alone.
        assertEquals(Collections.singleton(device),
                VfSnapshotUtils.getDeviceTsPairsForSnapshot(store, Long.MAX_VALUE - 1, cid).keySet());
        File out = File.createTempFile("snapshot-out", ".sdm.txt");
        out.deleteOnExit();
        // Only the text before the first "# ==== config store" line is written out and parsed as
        // SDMs; the text from that line on is left out.
        Files.write(out.toPath(), output.toString("UTF-8").split("# ==== config store")[0].getBytes(StandardCharsets.UTF_8));
        // Messages are filtered to this test's customer, so anything emitted for other customers
        // in the shared store is not counted.
        List<SelfDescribingMessageDO> sent = SDMGraphRunner.readSDMs(out).stream().filter(m -> m.getCustomerId() == cid)
                .collect(Collectors.toList());
        // Exactly one topology trigger was sent, and at least one device modeler trigger followed
        // it.
        assertEquals(1, sent.stream().filter(m -> m.getType().equals("com.pelvanix.network.snapshot.ti.trigger")).count());
        assertTrue(sent.stream().anyMatch(m -> m.getType().equals("com.pelvanix.network.snapshot.dm.trigger")));
    }

    @Test
    public void deviceOfTheSnapshotIsModeledAfterItsTopology() throws Exception {
        ConfigStore store = store();
        // CID + 6 is another customer, so this snapshot is built from switch-e alone.
        int cid = CID + 6;
        long now = Clock.instance().getCurrentTimeMillis();
        ModelKey device = new ModelKey(cid, ObjectType.ARISTA_SWITCH.getNumber(), store.getOrCreateObjectId(cid, "switch-e").get());
        Device model = new Device();
        model.setModelKey(device);
        model.setId(device.toString());
        VfConfigStoreUtils.storeDeviceAsVendorObject(cid, model, now - 2000, store);
        // The same setup as the scheduled snapshot test, with one parsed and marked switch.
        ConfigStoreUtils.storeDeviceMarker(store, device, String.valueOf(now - 2000), now - 2000);
        // the device enters the device pipeline at the topology stage's end: the device modeler takes
        // it, and the snapshot manager after it records the device modeled
        SDMGraphRunner runner = runner(SnapshotManagerTimedProgram.class.getName(),
                SnapshotManagerStreamProgram.class.getName() + "=com.pelvanix.network.snapshot.create",
                TopologyInferenceProgram.class.getName() + "=com.pelvanix.network.snapshot.ti.trigger",
                SnapshotManagerStreamProgram.class.getName() + "=com.pelvanix.network.snapshot.update",
                DeviceModelerProgram.class.getName() + "=com.pelvanix.network.snapshot.dm.trigger",
                SnapshotManagerStreamProgram.class.getName() + "=com.pelvanix.network.snapshot.update");
        System.setProperty(DeploymentUtils.VERIFLOW_ENABLED, "true");
        try {
            runner.run(Collections.emptyList());
        } finally {
            System.clearProperty(DeploymentUtils.VERIFLOW_ENABLED);
        }
        assertEquals(0, runner.failures());

        NetworkSnapshot snapshot = VfSnapshotUtils.getNetworkSnapshot(store, VfSnapshotUtils.getSnapshotMk(cid, store),
                Long.MAX_VALUE - 1, true);
        // DM_DONE on the only device shows it went through the device modeler after topology
        // inference.
        assertEquals(SnapshotDeviceStage.DM_DONE, snapshot.getDevices().get(0).getStage());
    }

    @Test
    public void distributedSwitchOfAHostIsConvertedIntoAVerificationDevice() throws Exception {
        // CID + 3 separates this test's objects in the shared store.
        int cid = CID + 3;
        String vc = "vc9.example.net";
        // Each store program is bound to the collector type of the object it stores. The stream
        // program is bound to the fetcher trigger that the switch program sends on.
        SDMGraphRunner runner = runner(VcManagerConfigStoreProgram.class.getName() + "=VCManager",
                HostStoreConfigProgram.class.getName() + "=HostSystem",
                DistributedVirtualSwitchStoreConfigProgram.class.getName() + "=VmwareDistributedVirtualSwitch",
                VeriflowVsphereStreamProgram.class.getName() + "=com.pelvanix.model.vsphere.fetcher.trigger");
        List<SelfDescribingMessageDO> inputs = SDMGraphRunner.readSDMs(dvsOfHost(cid, vc));
        // the switch program sends the trigger of the host on the switch's ports on to the verification program
        System.setProperty(DeploymentUtils.VERIFLOW_ENABLED, "true");
        try {
            runner.run(inputs);
        } finally {
            System.clearProperty(DeploymentUtils.VERIFLOW_ENABLED);
        }
        assertEquals(0, runner.failures());

        // The switch's key comes from the object id of the guid that getObjectGuid builds from
        // "dvs-90" and the manager id. The same pair is written by dvsOfHost().
        ModelKey dvs = new ModelKey(cid, ObjectType.DVS.getNumber(),
                store().getObjectId(cid, VMwareModelUtils.getObjectGuid("dvs-90", vc)).get());
        // The converter derives the host switch key from the distributed switch's key and the
        // host's object reference value.
        ModelKey hostSwitch = new VeriflowVdsConvertor(store(), new ChangeEventQueue()).getVirtualHostModelKey(dvs.getKey(), "host-90");
        Device device = VfConfigStoreUtils.getDevice(hostSwitch, Long.MAX_VALUE - 1, store());
        // The converted device is stored with its id equal to its key's string, as for the
        // switches in the snapshot tests.
        assertEquals(hostSwitch.getKey(), device.getId());
    }

    @Test
    public void switchOfAHostWhoseNsxtTransportNodeIsNotStoredYetIsConverted() throws Exception {
        // CID + 7 separates this test's objects, including the host seeded below.
        int cid = CID + 7;
        String vc = "vc11.example.net";
        // the host is prepared by NSX-T: its fabric node names a transport node not stored yet
        ISession session = SessionFactory.getInstance().getInitTimeSession(store(), DataModelFactory.createFromResources(),
                Clock.instance().getCurrentTimeMillis() - 60_000, new ChangeEventQueue());
        SessionUtils sessionUtils = new SessionUtils(session);
        NSXTFabricNode fabricNode = sessionUtils.getOrCreateObject(cid, "fabric-node-11", ObjectType.NSXT_FABRIC_NODE,
                BaseCoreEntity.PropertyName._canonical.name());
        // Only a key is made for the transport node; no transport node object is stored, so the
        // reference points at nothing yet.
        fabricNode.setTransportNode(new Reference(key(ObjectType.NSXT_TRANSPORT_NODE, "transport-node-11")));
        session.store(cid, BaseCoreEntity.PropertyName._canonical.name(), fabricNode, DebugContext.create("test"));
        HostData host = sessionUtils.getOrCreateObject(cid, VMwareModelUtils.getObjectGuid("host-90", vc), ObjectType.HOST,
                BaseCoreEntity.PropertyName._canonical.name());
        // The host gets the fabric node as its only node. Its guid is built the same way as the
        // HostSystem message of dvsOfHost(), so the host store program sees an existing host.
        host.setNodes(new LinkedHashSet<>(Collections.singleton(new Reference(fabricNode.getModelKey()))));
        session.store(cid, BaseCoreEntity.PropertyName._canonical.name(), host, DebugContext.create("test"));

        SDMGraphRunner runner = runner(VcManagerConfigStoreProgram.class.getName() + "=VCManager",
                HostStoreConfigProgram.class.getName() + "=HostSystem",
                DistributedVirtualSwitchStoreConfigProgram.class.getName() + "=VmwareDistributedVirtualSwitch",
                VeriflowVsphereStreamProgram.class.getName() + "=com.pelvanix.model.vsphere.fetcher.trigger");
        System.setProperty(DeploymentUtils.VERIFLOW_ENABLED, "true");
        try {
            runner.run(SDMGraphRunner.readSDMs(dvsOfHost(cid, vc)));
        } finally {
            System.clearProperty(DeploymentUtils.VERIFLOW_ENABLED);
        }
        assertEquals(0, runner.failures());

        ModelKey dvs = new ModelKey(cid, ObjectType.DVS.getNumber(),
                store().getObjectId(cid, VMwareModelUtils.getObjectGuid("dvs-90", vc)).get());
        ModelKey hostSwitch = new VeriflowVdsConvertor(store(), new ChangeEventQueue()).getVirtualHostModelKey(dvs.getKey(), "host-90");
        // The device still appears, with its id equal to its key, even though the host's transport
        // node was never stored.
        assertEquals(hostSwitch.getKey(), VfConfigStoreUtils.getDevice(hostSwitch, Long.MAX_VALUE - 1, store()).getId());
    }

    /** @return the vCenter, its host esx9 (host-90) and the distributed switch DSwitch9 on the host, as the collector sends them */
    private static File dvsOfHost(int cid, String vc) throws Exception {
        // Three messages follow in this order: manager, host and distributed switch. The manager
        // id ties them together, and the host's reference value host-90 recurs in the switch's
        // host list, in port 7's proxy host and in its connectee. That connectee is the host's
        // pnic vmnic0.
        return input(cid, "VCManager", "{'managerId': '" + vc
                + "', 'fqdn': '" + vc + "', 'ipAddress': '192.0.2.90'}", "HostSystem", "{'managerId': '" + vc
                + "', 'name': 'esx9', 'mor': {'type': 'HostSystem', 'value': 'host-90'}, 'vm': [], 'config': {'network': "
                + "{'pnic': [{'device': 'vmnic0', 'mac': '00:50:56:00:00:09'}]}}, 'summary': {'runtime': {'connectionState': "
                + "'connected'}}}", "VmwareDistributedVirtualSwitch", "{'managerId': '"
                + vc + "', 'name': 'DSwitch9', 'mor': {'type': 'VmwareDistributedVirtualSwitch', 'value': 'dvs-90'}, "
                + "'dvs': {'managerId': '" + vc + "', 'name': 'DSwitch9', 'mor': {'val': 'dvs-90'}, 'host': [{'val': "
                + "'host-90', 'type': 'HostSystem'}], 'port': [{'key': '7', 'pgKey': 'dvportgroup-91', 'conflict': false, "
                + "'proxyHost': {'val': 'host-90', 'type': 'HostSystem'}, 'state': {'linkUp': true}, 'connectee': {"
                + "'nicKey': 'vmnic0', 'nicType': 'pnic', 'connectedEntity': {'val': 'host-90', 'type': 'HostSystem'}}}]}}");
    }

    @Test
    public void distributedSwitchOfAHostGoesIntoTheScheduledSnapshot() throws Exception {
        // CID + 4 gives this test its own snapshot.
        int cid = CID + 4;
        String vc = "vc10.example.net";
        // the verification device the switch's host is converted into is picked by the snapshot manager
        SDMGraphRunner runner = runner(VcManagerConfigStoreProgram.class.getName() + "=VCManager",
                HostStoreConfigProgram.class.getName() + "=HostSystem",
                DistributedVirtualSwitchStoreConfigProgram.class.getName() + "=VmwareDistributedVirtualSwitch",
                VeriflowVsphereStreamProgram.class.getName() + "=com.pelvanix.model.vsphere.fetcher.trigger",
                SnapshotManagerTimedProgram.class.getName(),
                SnapshotManagerStreamProgram.class.getName() + "=com.pelvanix.network.snapshot.create");
        System.setProperty(DeploymentUtils.VERIFLOW_ENABLED, "true");
        try {
            runner.run(SDMGraphRunner.readSDMs(dvsOfHost(cid, vc)));
        } finally {
            System.clearProperty(DeploymentUtils.VERIFLOW_ENABLED);
        }
        assertEquals(0, runner.failures());

        ModelKey dvs = new ModelKey(cid, ObjectType.DVS.getNumber(),
                store().getObjectId(cid, VMwareModelUtils.getObjectGuid("dvs-90", vc)).get());
        ModelKey hostSwitch = new VeriflowVdsConvertor(store(), new ChangeEventQueue()).getVirtualHostModelKey(dvs.getKey(), "host-90");
        NetworkSnapshot snapshot = VfSnapshotUtils.getNetworkSnapshot(store(), VfSnapshotUtils.getSnapshotMk(cid, store()),
                Long.MAX_VALUE - 1, true);
        // The snapshot holds exactly one device, the converted host switch, and nothing else.
        assertEquals(Collections.singletonList(hostSwitch), snapshot.getDevices().stream()
                .map(d -> d.getDevice().getModelKey()).collect(Collectors.toList()));
    }

    @Test
    public void nsxtEdgeHostSwitchAndFirewallBecomeVerificationDevicesOfTheManager() throws Exception {
        // CID + 5 is the customer the resource file is rewritten to.
        int cid = CID + 5;
        // Prefix of the store programs given only by class name string; each is bound to the
        // collector entity type it stores.
        String t = "com.pelvanix.programs.store.vmware.nsxt.";
        // the NSX-T manager, its edge transport node with its host switch, and its firewall, then the manager's key
        SDMGraphRunner runner = runner(NSXTManagerConfigStoreProgram.class.getName() + "=NodePropertiesEntity",
                t + "NSXTTransportZoneStoreConfigProgram=TransportZoneEntity", t + "NSXTFabricNodeStoreConfigProgram=NodeEntity",
                t + "NSXTTransportNodeStoreConfigProgram=TransportNodeEntity", t + "NSXTIPSetStoreConfigProgram=IPSetEntity",
                t + "NSGroupStoreConfigProgram=NSGroupEntity", t + "NSXTFirewallRuleStoreConfigProgram=FirewallRuleEntity",
                t + "NSXTFirewallConfigStoreConfigProgram=FirewallConfigEntity",
                InventoryStoreConfigProgram.class.getName() + "=NSXT_TRANSPORT_NODE|NSGROUP|NSXT_IPSET",
                VeriflowNsxTProgram.class.getName() + "=KeyMessage");
        File input = File.createTempFile("nsxt", ".sdm.txt");
        input.deleteOnExit();
        // The resource's messages carry customer 7. Each exact "customerId: 7" line is rewritten
        // to this test's customer, so its objects land apart from the others.
        Files.write(input.toPath(), new String(Files.readAllBytes(new File("src/test/resources/sdm/veriflow/nsxt-manager-tn-fw.sdm.txt")
                .toPath()), StandardCharsets.UTF_8).replace("customerId: 7\n", "customerId: " + cid + "\n").getBytes(StandardCharsets.UTF_8));
        System.setProperty(DeploymentUtils.VERIFLOW_ENABLED, "true");
        try {
            runner.run(SDMGraphRunner.readSDMs(input));
            // The manager's key exists only after the first run has stored the manager, so it is
            // looked up between the two runs.
            ModelKey manager = session(Long.MAX_VALUE - 1).getModelKey(cid, "nsxA.corp.test", ObjectType.NSXT_MANAGER);
            long time = Clock.instance().getCurrentTimeMillis();
            File key = File.createTempFile("nsxt-key", ".sdm.txt");
            key.deleteOnExit();
            // The KeyMessage names the manager by its key, as both hash key and payload key. Its
            // time instant equals the message timestamp, and it is the type VeriflowNsxTProgram is
            // bound to.
            Files.write(key.toPath(), TextFormat.printer().printToString(SelfDescribingMessageDO.newBuilder().setCustomerId(cid)
                    .setSourceId("collector-1").setTimestamp(time).setHashKey(manager.getKey()).setType("KeyMessage")
                    .addPayloads(KeyMessage.newBuilder().setKey(manager.getKey()).setTimeinstant(time).build().toByteString())
                    .build()).getBytes(StandardCharsets.UTF_8));
            // The key message runs inside the same try block, so the verification flag stays set
            // for both runs.
            runner.run(SDMGraphRunner.readSDMs(key));
        } finally {
            System.clearProperty(DeploymentUtils.VERIFLOW_ENABLED);
        }
        assertEquals(0, runner.failures());

        // the edge's host switch (its guid nsxA.corp.test|edge-node-1|nsxHostSwitch) and the firewall's shared ACL device
        ModelKey hostSwitch = new ModelKey(cid, ObjectType.VIRTUAL_HOST_SWITCH.getNumber(),
                store().getObjectId(cid, "[nsxA.corp.test]-[[edge-node-1|nsxHostSwitch]-[VF]]").get());
        // The firewall's shared ACL device key is derived from the firewall's model key, which is
        // looked up by its guid.
        ModelKey firewall = VeriflowNsxTFirewallConverter.getAclSharedDeviceMk(session(Long.MAX_VALUE - 1)
                .getModelKey(cid, "[nsxA.corp.test]-[NSXT_FIREWALL]", ObjectType.NSXT_FIREWALL), store());
        assertEquals(hostSwitch.getKey(), VfConfigStoreUtils.getDevice(hostSwitch, Long.MAX_VALUE - 1, store()).getId());
        assertEquals(firewall.getKey(), VfConfigStoreUtils.getDevice(firewall, Long.MAX_VALUE - 1, store()).getId());
    }

    /** @return an input file with one SDM of the customer per type and JSON (written with ' for ") */
    private static File input(int customerId, String... typesAndJson) throws Exception {
        // Arguments come in pairs: an even index holds the type, and the next index holds its
        // JSON. For example, six arguments give three messages, and an odd count fails at i + 1.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < typesAndJson.length; i += 2) {
            // Each message uses its type as the hash key as well, and its JSON becomes the single
            // UTF-8 payload.
            text.append(TextFormat.printer().printToString(SelfDescribingMessageDO.newBuilder().setCustomerId(customerId)
                    .setSourceId("collector-1").setTimestamp(Clock.instance().getCurrentTimeMillis())
                    .setHashKey(typesAndJson[i]).setType(typesAndJson[i])
                    .addPayloads(ByteString.copyFromUtf8(typesAndJson[i + 1].replace('\'', '"'))).build())).append("---\n");
        }
        // The temp file is deleted on JVM exit, not when the test ends.
        File input = File.createTempFile("veriflow", ".sdm.txt");
        input.deleteOnExit();
        Files.write(input.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        return input;
    }

    /** @return an input file with the engine's result of the MTU intent, as the collector sends it */
    private static File intentResult(ModelKey intent, ObjectNode result) throws Exception {
        // With no type given, the result is treated as an MTU mismatch result.
        return intentResult(intent, "MtuMismatchEvent", result);
    }

    /** @return an input file with the engine's result of an intent of the event type, as the collector sends it */
    private static File intentResult(ModelKey intent, String eventType, ObjectNode result) throws Exception {
        ObjectMapper json = new ObjectMapper();
        // The result is written as a JSON string inside entityData, so it is encoded twice.
        // entityId carries the intent key's string, which ties the result to its stored intent.
        ObjectNode entity = json.createObjectNode().put("entityType", eventType).put("entityId", intent.toString())
                .put("entityData", json.writeValueAsString(result));
        File input = File.createTempFile("intents", ".sdm.txt");
        input.deleteOnExit();
        // One message for CID with the intent entity type as its SDM type and the wrapper as its
        // payload; no hash key is set.
        Files.write(input.toPath(), TextFormat.printer().printToString(SelfDescribingMessageDO.newBuilder().setCustomerId(CID)
                .setSourceId("veriflow-1").setTimestamp(Clock.instance().getCurrentTimeMillis())
                .setType(BaseIntentCoreEntity.ENTITY_TYPE)
                .addPayloads(ByteString.copyFromUtf8(json.writeValueAsString(entity))).build()).getBytes(StandardCharsets.UTF_8));
        return input;
    }
}
