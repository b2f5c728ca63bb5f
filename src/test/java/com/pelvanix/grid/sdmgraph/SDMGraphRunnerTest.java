/*
 * Tests that drive SDMGraphRunner the way its command does, either by starting programs on a
 * runner and calling run or through the static run entry with file arguments. A program is named
 * by its class, optionally followed by "=Type" to limit which SDM types it receives. Inputs are
 * text-format SDMs read from the example files or from temp copies with changed ids. Results are
 * checked in two places: the MEMORY config store that store() returns, read through max-time
 * sessions or the key-value store, and the text each runner prints to the shared output buffer.
 * Tests that could meet in the store work on their own customer ids or guids.
 */
package com.pelvanix.grid.sdmgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvanix.common.Clock;
import com.pelvanix.events.DuplicateL3SwitchEventGenerationProgram;
import com.pelvanix.model.aws.core.AWSTGWAttachment;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.cisco.core.aci.ACILogicalFabric;
import com.pelvanix.model.cisco.core.aci.ACISwitch;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericTag;
import com.pelvanix.model.core.sdwan.SDWanPolicyEnums;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.sdwan.velocloud.VeloCloudBusinessPolicy;
import com.pelvanix.model.vrni.datasource.CiscoACIDataSource;
import com.pelvanix.programs.store.aws.ec2.AWSTGWAttachmentStoreConfigProgram;
import com.pelvanix.programs.store.cisco.aci.ACIFabricStoreConfigProgram;
import com.pelvanix.programs.store.cisco.aci.ACISwitchStoreConfigProgram;
import com.pelvanix.programs.store.velocloud.VeloCloudPolicyStoreConfigProgram;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.Configuration;
import org.junit.Test;

/**
 * Runs the programs through the start, the way the README's command does.
 */
public class SDMGraphRunnerTest {

    /**
     * Property name under which the store programs write entities and under which every get in
     * this file reads them back.
     */
    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();

    /**
     * Every runner here prints to this buffer, so asserts on emitted SDMs and run reports read it;
     * it is reset between two runs so that only the second run's output is checked.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /**
     * Reads examples/run.properties once and starts each named program on one fresh runner, in the
     * order given; a name may carry "=Type" routing, as in the ACI test.
     */
    private SDMGraphRunner runner(String... programs) throws Exception {
        Configuration properties = SDMGraphRunner.readProperties(new File("examples/run.properties"));
        // Autoflush with UTF-8, so output.toString("UTF-8") decodes exactly what the runner has
        // written so far.
        SDMGraphRunner runner = new SDMGraphRunner(new PrintStream(output, true, "UTF-8"));
        for (String program : programs) {
            runner.start(program, properties);
        }
        return runner;
    }

    /**
     * The in-memory store the runner's programs write to, so reads through it see what a run
     * stored.
     */
    private static ConfigStore store() {
        return ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
    }

    /**
     * Session whose reads see versions up to the given time; the tests pass Long.MAX_VALUE - 1 so
     * that every version a run stored is visible.
     */
    private static SessionUtils session(long time) {
        return new SessionUtils(SessionFactory.getInstance().getVersionMaxTimeSession(store(),
                DataModelFactory.createFromResources(), time, new ChangeEventQueue()));
    }

    @Test
    public void storeProgramTurnsVendorPayloadsIntoCanonicalAttachments() throws Exception {
        List<SelfDescribingMessageDO> inputs =
                SDMGraphRunner.readSDMs(new File("examples/aws-tgw-attachments.sdm.txt"));
        SDMGraphRunner runner = runner(AWSTGWAttachmentStoreConfigProgram.class.getName());
        runner.run(inputs);

        SessionUtils sessionUtils = session(Long.MAX_VALUE - 1);
        // The attachment guid is built as account:type:id. The example file's SDMs are for
        // customer 1, hence the 1 passed to get.
        AWSTGWAttachment toVpc = (AWSTGWAttachment) sessionUtils.get(1,
                "111122223333:AWS_TGW_ATTACHMENT:tgw-attach-1", ObjectType.AWS_TGW_ATTACHMENT, CANONICAL).get();
        assertEquals("available", toVpc.getState());
        assertEquals("prod-attach", toVpc.getName());
        assertEquals("111122223333:AWS_ACCOUNT_MANAGER", toVpc.getManager().getObjectGuid());
        assertEquals("111122223333:AWS_VPC:vpc-1", toVpc.getResource().getObjectGuid());
        AWSTGWAttachment toVpn = (AWSTGWAttachment) sessionUtils.get(1,
                "111122223333:AWS_TGW_ATTACHMENT:tgw-attach-2", ObjectType.AWS_TGW_ATTACHMENT, CANONICAL).get();
        assertEquals("pending", toVpn.getState());
        assertNull(toVpn.getResource());
        // one change SDM per new attachment goes on down the graph
        assertEquals(2, output.toString("UTF-8").split("type: \"com.pelvanix.model.change\"").length - 1);

        // the same input again changes nothing, so no change SDM comes out
        output.reset();
        // The same runner, with its started programs, runs the identical input again against the
        // store the first run filled.
        runner.run(inputs);
        assertTrue(output.toString("UTF-8").isEmpty());
    }

    /**
     * Writes a CiscoL3SwitchDevice straight into the store through an init-time session at the
     * given time. getOrCreateObject makes the object if the guid is new, and the manager is only a
     * reference by guid of type L3SWITCH_MANAGER. The store call is what commits the device under
     * CANONICAL.
     */
    private static void storeSwitch(int customerId, long time, String guid, String hostname, String manager)
            throws Exception {
        ISession session = SessionFactory.getInstance().getInitTimeSession(store(),
                DataModelFactory.createFromResources(), time, new ChangeEventQueue());
        SessionUtils sessionUtils = new SessionUtils(session);
        CiscoL3SwitchDevice device = sessionUtils.getOrCreateObject(customerId, guid,
                ObjectType.CISCO_L3SWITCH_DEVICE, CANONICAL);
        device.setHostname(hostname);
        device.setManager(sessionUtils.createRef(customerId, manager, ObjectType.L3SWITCH_MANAGER));
        session.store(customerId, CANONICAL, device, DebugContext.create("test"));
    }

    @Test
    public void eventProgramReportsSwitchNameUnderTwoManagersOnce() throws Exception {
        // Worked case: core1 stands under mgr-a and mgr-b and is a duplicate, while edge1 twice
        // under mgr-a shares one manager and is not. That gives exactly one scheduled SDM.
        int customerId = 42;
        // The switches are stored a minute earlier than the clock time at which the runner then
        // runs the event program.
        long time = Clock.instance().getCurrentTimeMillis() - 60_000;
        storeSwitch(customerId, time, "sw-a", "core1", "mgr-a");
        storeSwitch(customerId, time, "sw-b", "core1", "mgr-b");
        storeSwitch(customerId, time, "sw-c", "edge1", "mgr-a");
        storeSwitch(customerId, time, "sw-d", "edge1", "mgr-a");

        SDMGraphRunner runner = runner(DuplicateL3SwitchEventGenerationProgram.class.getName());
        // No input SDMs: the event program acts on the stored switches alone.
        runner.run(java.util.Collections.emptyList());
        String first = output.toString("UTF-8");
        assertTrue(first, first.contains("DuplicateL3SwitchEventGenerationProgram scheduled: 1 SDM(s)"));
        assertTrue(first.contains("type: \"com.pelvanix.model.event.DuplicateL3SwitchEvent\""));
        assertTrue(first.contains("customerId: 42"));
        // The program keeps its open events in the key-value store under
        // "<customerId>:DuplicateL3SwitchEventGenerationProgram-events", here
        // "42:DuplicateL3SwitchEventGenerationProgram-events".
        assertNotNull(store().getKeyValStore().get(customerId,
                customerId + ":DuplicateL3SwitchEventGenerationProgram-events").get());

        // the problem is still there: it is carried over, not opened again
        output.reset();
        runner.run(java.util.Collections.emptyList());
        assertTrue(output.toString(StandardCharsets.UTF_8.name()).isEmpty());
    }

    @Test
    public void eventProgramReadsTheSwitchesTwoStoreProgramsStoredInTheSameRunRoutedByType() throws Exception {
        // the README's example: the fabric program takes the ACIFabric SDM, the switch program the
        // ACINode ones (neither gets the other's SDMs nor the change SDMs they send on)
        SDMGraphRunner runner = runner(ACIFabricStoreConfigProgram.class.getName() + "=ACIFabric",
                ACISwitchStoreConfigProgram.class.getName() + "=ACINode",
                DuplicateL3SwitchEventGenerationProgram.class.getName());
        // Fabric SDMs come before switch SDMs in one list, and one run feeds both files to the
        // routed store programs and the event program.
        List<SelfDescribingMessageDO> inputs = new ArrayList<>(SDMGraphRunner.readSDMs(new File("examples/aci-fabric.sdm.txt")));
        inputs.addAll(SDMGraphRunner.readSDMs(new File("examples/aci-switches.sdm.txt")));
        runner.run(inputs);
        assertEquals(0, runner.failures());

        SessionUtils sessionUtils = session(Long.MAX_VALUE - 1);
        // An ACI switch guid is "[apic]-[dn]", so the same node-101 under two APICs yields two
        // distinct switches.
        ACISwitch apic1Leaf = (ACISwitch) sessionUtils.get(1, "[apic1.example.net]-[topology/pod-1/node-101]",
                ObjectType.ACI_SWITCH, CANONICAL).get();
        ACISwitch apic2Leaf = (ACISwitch) sessionUtils.get(1, "[apic2.example.net]-[topology/pod-1/node-101]",
                ObjectType.ACI_SWITCH, CANONICAL).get();
        assertEquals("leaf-101", apic2Leaf.getHostname());
        ACILogicalFabric fabric = (ACILogicalFabric) sessionUtils.get(1, "[apic1.example.net]-[topology]",
                ObjectType.ACI_LOGICAL_FABRIC, CANONICAL).get();
        // The fabric stored by one program holds a reference to a switch stored by the other in
        // the same run.
        assertTrue(fabric.getSwitches().stream().anyMatch(s -> s.getModelKey().equals(apic1Leaf.getModelKey())));
        // leaf-101 stands under two APICs: one event, anchored on both switches; leaf-102 raises none
        String out = output.toString("UTF-8");
        String[] events = out.split("type: \"com.pelvanix.model.event.DuplicateL3SwitchEvent\"");
        // Splitting on the event type gives one more piece than there are events, so a length of 2
        // means exactly one event.
        assertEquals(out, 2, events.length);
        // Printed SDMs put payloads before type, so the last "payloads:" in the text before the
        // event's type line starts that event's payload.
        String event = events[0].substring(events[0].lastIndexOf("payloads:"));
        for (ACISwitch leaf : new ACISwitch[] {apic1Leaf, apic2Leaf}) {
            // The references sit as escaped JSON inside the printed payload string, hence the
            // backslashes around each key.
            assertTrue(event, event.contains("\\\"objectType\\\":9,\\\"objectId\\\":"
                    + leaf.getModelKey().getObjectId() + "}"));
        }
    }

    /**
     * Temp file removed when the JVM exits; the bad-SDM, store-file and store-copy tests build
     * their inputs with it.
     */
    private static File write(String suffix, String text) throws Exception {
        File file = File.createTempFile("runner", suffix);
        file.deleteOnExit();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void aFailedSDMIsReportedAndTheRunGoesOnToTheDump() throws Exception {
        // an SDM whose payload is no attachment makes the unrouted program throw
        File bad = write(".sdm.txt", "customerId: 2190\nsourceId: \"c\"\ntimestamp: 1700000000000\n"
                + "hashKey: \"bad-1\"\ntype: \"ACINode\"\npayloads: 'not json'\n");
        // A copy of the attachment file moved to customer 2190, so its objects do not mix with the
        // customer 1 objects of the first test.
        File attachments = write(".sdm.txt", new String(Files.readAllBytes(
                new File("examples/aws-tgw-attachments.sdm.txt").toPath()), StandardCharsets.UTF_8)
                .replace("customerId: 1\n", "customerId: 2190\n"));
        // Arguments are the properties file, the program, then each SDM file in turn.
        int exit = SDMGraphRunner.run(new String[] {"examples/run.properties",
                AWSTGWAttachmentStoreConfigProgram.class.getName(), bad.getPath(), attachments.getPath()},
                new PrintStream(output, true, "UTF-8"));

        // Exit code 1 reports the failed SDM. The output still holds the store dump, and the later
        // file's attachment is stored, so the run went on past the failure.
        assertEquals(1, exit);
        String out = output.toString("UTF-8");
        assertTrue(out, out.contains("# ==== config store MEMORY"));
        assertNotNull(session(Long.MAX_VALUE - 1).get(2190, "111122223333:AWS_TGW_ATTACHMENT:tgw-attach-2",
                ObjectType.AWS_TGW_ATTACHMENT, CANONICAL).get());
    }

    @Test
    public void aRunStartsFromItsStoreFileAndWritesItBack() throws Exception {
        // a data source the product's API would have made, given in the store file
        File storeFile = write(".store.json", new String(Files.readAllBytes(new File("examples/aci-store.json").toPath()),
                StandardCharsets.UTF_8).replace("\"customerId\": 1,", "\"customerId\": 2191,")
                .replace("\"customer\": 1,", "\"customer\": 2191,").replace("\"id\": 1,", "\"id\": 900001,")
                .replace("\"objectId\": 1,", "\"objectId\": 900001,"));
        // Only the store type and the store file are given; the runner loads this file into the
        // MEMORY store before the run.
        File properties = write(".properties", "CONFIG_STORE_TYPE=MEMORY\nCONFIG_STORE_FILE=" + storeFile.getPath() + "\n");
        File fabric = write(".sdm.txt", new String(Files.readAllBytes(new File("examples/aci-fabric.sdm.txt").toPath()),
                StandardCharsets.UTF_8).replace("customerId: 1", "customerId: 2191"));
        assertEquals(0, SDMGraphRunner.run(new String[] {properties.getPath(),
                ACIFabricStoreConfigProgram.class.getName() + "=ACIFabric", fabric.getPath()},
                new PrintStream(output, true, "UTF-8")));

        // the fabric program found the data source of its dpId and gave it the APIC as manager
        CiscoACIDataSource dataSource = (CiscoACIDataSource) session(Long.MAX_VALUE - 1).get(2191, "aci-ds-1",
                ObjectType.CISCO_ACI_DATA_SOURCE, CANONICAL).get();
        // The data source came only from the store file, and the fabric program set its manager to
        // the APIC guid.
        assertEquals("[apic1.example.net]", dataSource.getManager().getObjectGuid());
        String written = new String(Files.readAllBytes(storeFile.toPath()), StandardCharsets.UTF_8);
        // After the run the store file is rewritten with the fabric object and the loaded data
        // source; the writer's format puts a space before the colon, as in "\"id\" : 900001".
        assertTrue(written, written.contains("\"ACI_LOGICAL_FABRIC\"") && written.contains("\"id\" : 900001"));
    }

    @Test
    public void storeProgramStoresAnEdgePolicyWithItsCategoryMatchAndSequence() throws Exception {
        File input = File.createTempFile("policy", ".sdm.txt");
        input.deleteOnExit();
        // entityData is a JSON string inside the JSON payload, which itself sits in a
        // single-quoted text-format field, hence the doubled escaping in the Java literal.
        Files.write(input.toPath(), ("customerId: 7\nsourceId: \"collector-1\"\ntimestamp: 1700000000000\n"
                + "hashKey: \"vco.example:r-1\"\ntype: \"VeloCloudBusinessPolicyEntity\"\n"
                + "payloads: '{\"managerId\": \"https://vco.example/portal\", \"entityId\": \"r-1\", "
                + "\"associatedEntities\": [{\"key\": \"sequence\", \"value\": \"3\"}], \"entityData\": "
                + "\"{\\\\\"ruleLogicalId\\\\\": \\\\\"r-1\\\\\", \\\\\"name\\\\\": \\\\\"web\\\\\", "
                + "\\\\\"enterpriseId\\\\\": 9, \\\\\"edgeId\\\\\": \\\\\"12\\\\\", \\\\\"segmentId\\\\\": \\\\\"0\\\\\", "
                + "\\\\\"match\\\\\": {\\\\\"app\\\\\": {\\\\\"appId\\\\\": -1, \\\\\"classId\\\\\": 4}, "
                + "\\\\\"source\\\\\": {\\\\\"osVersion\\\\\": -1}}}\"}'\n").getBytes(StandardCharsets.UTF_8));
        runner(VeloCloudPolicyStoreConfigProgram.class.getName()).run(SDMGraphRunner.readSDMs(input));

        VeloCloudBusinessPolicy policy = (VeloCloudBusinessPolicy) session(Long.MAX_VALUE - 1).get(7,
                "[https://vco.example/portal]-[r-1]-[574]",
                ObjectType.VELOCLOUD_BUSINESS_POLICY, CANONICAL).get();
        assertEquals("web", policy.getName());
        // The sequence 3 comes from the associatedEntities entry with key "sequence".
        assertEquals(3, policy.getSequence());
        assertEquals(SDWanPolicyEnums.Scope.Edge, policy.getType());
        // The application reference is built from the manager, enterpriseId 9 and classId 4 of the
        // match's app.
        assertEquals("[https://vco.example/portal]-[9]-[4]-[583]",
                policy.getMatch().getApplication().getApp().getObjectGuid());
        // an OS version of -1 means none
        assertNull(policy.getMatch().getSource().getOs());
        assertTrue(policy.getTags().stream().map(GenericTag::getKey).collect(Collectors.toSet())
                .contains("veloCloudL7ApplicationCategory"));
    }
}
