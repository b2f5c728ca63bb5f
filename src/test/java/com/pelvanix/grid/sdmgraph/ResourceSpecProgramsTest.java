/*
 * Starts programs that rely on class-path spec resources, feeds them SDMs from files under INPUTS
 * or built in code, and checks their effects in the in-memory store or in the runner's printed
 * output. Several tests seed the store before running, either with denormalized objects or with an
 * event opened through EventManager, so that a program finds prior state at start. Objects are
 * checked by reading every object of a type that is alive at a given time, and model keys come
 * from guids through the store's getOrCreateObjectId, so a key built by a test matches the one a
 * program makes for the same guid. Properties come from examples/run.properties plus per-test
 * overrides, and each test uses its own customer id (1710 to 1716).
 */
package com.pelvanix.grid.sdmgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvanix.common.Clock;
import com.pelvanix.events.change.ChangeEventStoreProgram;
import com.pelvanix.events.HostBasedEventGenerationProgram;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.ThresholdExceededEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.HostDataDO;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.denormalized.VirtualMachineDataDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.ModelKeyProto;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.protobufs.VmcSddcVCenterAssocationProto;
import com.pelvanix.programs.consistency.BaseConsistencyReportDO;
import com.pelvanix.programs.consistency.ConsistencyType;
import com.pelvanix.programs.consistency.ConsistencyUtils;
import com.pelvanix.programs.consistency.generic.GenericConsistencyProgram;
import com.pelvanix.programs.events.EventManager;
import com.pelvanix.programs.infra.KeyProducerProgram;
import com.pelvanix.programs.store.vmware.management.NSXManagerConfigStoreProgram;
import com.pelvanix.programs.store.vmware.management.VcManagerConfigStoreProgram;
import com.pelvanix.programs.store.vmware.policymanager.vmc.VmcSddcVCenterAssociationProgram;
import com.pelvanix.programs.store.vmware.vcenter.ClusterStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsx.events.NSXSystemEventsProcessor;
import com.pelvanix.programs.store.vmware.vcenter.HostStoreConfigProgram;
import com.pelvanix.programs.threshold.StaleThresholdEventsCleaner;
import com.pelvanix.programs.threshold.ThresholdDetector;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;

/**
 * Runs through the start the programs that read the class-path resources change-processor-spec.txt,
 * key-consumer-spec.txt, generic-consistency-spec.txt, threshold_rules.txt,
 * system-event-severity.txt and problem-event-properties.txt, and checks that they use them.
 */
public class ResourceSpecProgramsTest {

    /**
     * Property name under which the store keeps an object's canonical JSON; objects() reads this
     * property.
     */
    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();
    /**
     * Property name under which the seeded denormalized objects are stored and deleted.
     */
    private static final String DENORM = BaseCoreEntity.PropertyName._denorm.name();
    private static final String INPUTS = "src/test/resources/sdm/resource-spec/";

    /**
     * Shared by every runner a test creates; tests that start a second runner reset it first, so
     * their assertions see only that run's printed SDMs.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /**
     * Starts the specs in the given order with the same properties; the order matters where one
     * program must run ahead of another, as with the key producer and the host program.
     */
    private SDMGraphRunner runner(Configuration properties, String... programs) throws Exception {
        SDMGraphRunner runner = new SDMGraphRunner(new PrintStream(output, true, "UTF-8"));
        for (String program : programs) {
            runner.start(program, properties);
        }
        return runner;
    }

    /**
     * Arguments are key, value pairs laid onto run.properties, for example ("PERSIST_REPORT",
     * "true"); an odd count fails on keyValues[i + 1], and no arguments returns the file's values
     * unchanged.
     */
    private static Configuration properties(String... keyValues) throws Exception {
        Configuration properties = SDMGraphRunner.readProperties(new File("examples/run.properties"));
        for (int i = 0; i < keyValues.length; i += 2) {
            properties.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return properties;
    }

    /**
     * Concatenates the files' SDMs in argument order, which the load-balancer test relies on so
     * the down event comes before the up event.
     */
    private static List<SelfDescribingMessageDO> inputs(String... files) throws Exception {
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        for (String file : files) {
            sdms.addAll(SDMGraphRunner.readSDMs(new File(INPUTS + file)));
        }
        return sdms;
    }

    private static ConfigStore store() {
        return ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
    }

    /** @return the stored JSON of the customer's objects of the type alive at the time */
    private static List<String> objects(int customerId, ObjectType type, long time) throws Exception {
        // Collects the canonical JSON of every object of the type alive at time; entries without a
        // value are skipped, so an object deleted by then leaves the list empty.
        List<String> objects = new ArrayList<>();
        for (Pair<Long, ConfigStore.ValueWithVersion<String>> object : store().getAllObjectsAt(customerId,
                type.getNumber(), CANONICAL, time, ConfigStore.Indexable.INDEX).get()) {
            if (object.getRight() != null && object.getRight().value != null) {
                objects.add(object.getRight().value);
            }
        }
        return objects;
    }

    private static ModelKey key(int customerId, String guid, ObjectType type) throws Exception {
        // Reuses the object id a program already created for the guid, or creates it, so keys made
        // before and after a run agree.
        return ModelKey.create(customerId, type.getNumber(), store().getOrCreateObjectId(customerId, guid).get());
    }

    @Test
    public void changeOfVmReachesItsChangeProcessorsAndTheirEventsAreStored() throws Exception {
        int customerId = 1710;
        runner(properties(), ChangeEventStoreProgram.class.getName() + "=com.pelvanix.model.change")
                .run(inputs("vm-changes.sdm.txt"));

        // At 1700000300000 only the rename has happened, leaving one properties change event with
        // the new name vm-app-1b.
        List<String> renamed = objects(customerId, ObjectType.EntityPropertiesChangeEvent, 1700000300000L);
        assertEquals(renamed.toString(), 1, renamed.size());
        assertTrue(renamed.get(0), renamed.get(0).contains("\"newValue\":\"vm-app-1b\""));
        // the datastore path is taken by the VM datastore processor, whose priority is higher
        List<String> datastore = objects(customerId, ObjectType.VMDatastoreChangeEvent, 1700000301000L);
        assertEquals(datastore.toString(), 1, datastore.size());
        assertTrue(datastore.get(0), datastore.get(0).contains("\"added\":[{\"modelKey\":{\"customerId\":1710,\"objectId\":7,\"objectType\":135}"));
        // At 1700000301000 the rename's event is gone, and the datastore change did not produce a
        // properties event of its own.
        assertEquals(Collections.emptyList(), objects(customerId, ObjectType.EntityPropertiesChangeEvent, 1700000301000L));
        // a change event is stored and deleted one millisecond later
        assertEquals(Collections.emptyList(), objects(customerId, ObjectType.VMDatastoreChangeEvent, 1700000301001L));
    }

    @Test
    public void hostKeysOfTheKeyProducerReachTheHostProgramAtTheNextStart() throws Exception {
        int customerId = 1711;
        String hostProgram = HostBasedEventGenerationProgram.class.getName()
                + "=HostBasedEventGenerationProgram.K.HOST";
        // a first start stores the host and starts the producer's schedule, which sprays the host
        // keys and keeps the time of its spray in the store
        SDMGraphRunner first = runner(properties("REJECT_IF_MANAGER_NOT_FOUND", "false"),
                HostStoreConfigProgram.class.getName() + "=HostSystem", KeyProducerProgram.class.getName(), hostProgram);
        first.run(inputs("hosts.sdm.txt"));
        // Row in customer 0's key-value store where the producer records the time of its spray;
        // its presence shows that the spray happened.
        String bookmark = "HostBasedEventGenerationProgram-HOST";
        // The spray runs on the producer's schedule rather than inside run(), so this waits for it
        // up to 100 times 100 ms, about ten seconds.
        for (int i = 0; i < 100 && store().getKeyValStore().get(0, bookmark).get() == null; i++) {
            Thread.sleep(100);
        }
        // Shuts down the first runner so that its schedule stops before the second start.
        first.shutdown();
        assertNotNull("no spray of the host keys", store().getKeyValStore().get(0, bookmark).get());
        ModelKey host = key(customerId, "[vc-keys.lab.test]-[host-71]", ObjectType.HOST);
        // Key of the row in which the host program keeps that host's events; it is still empty
        // after the first run.
        String hostEvents = customerId + ":HostBasedEventGenerationProgram-" + host.getKey() + "-events";
        assertNull(store().getKeyValStore().get(customerId, hostEvents).get());

        // the next start stores a change of the host made since, sprays at once the hosts changed
        // since the last spray, and the host program after the producer takes them in the same run
        Thread.sleep(1100);
        // Drops the first run's output so the assertions below match only what the second run
        // prints.
        output.reset();
        SDMGraphRunner next = runner(properties("REJECT_IF_MANAGER_NOT_FOUND", "false"),
                HostStoreConfigProgram.class.getName() + "=HostSystem", KeyProducerProgram.class.getName(), hostProgram);
        try {
            // Only the first SDM of the file is used, restamped to the current time so the change
            // falls after the spray time recorded by the first run.
            next.run(Collections.singletonList(inputs("host-change.sdm.txt").get(0).toBuilder()
                    .setTimestamp(Clock.instance().getCurrentTimeMillis()).build()));
        } finally {
            next.shutdown();
        }
        // Emitted SDMs are printed in text form, so finding the host program's type and this
        // host's hash key shows the sprayed key was sent on.
        String out = output.toString("UTF-8");
        assertTrue(out, out.contains("type: \"HostBasedEventGenerationProgram.K.HOST\""));
        assertTrue(out, out.contains("hashKey: \"" + host.getKey() + "\""));
        // The host program took the key in this run and wrote the events row for the host.
        assertNotNull(store().getKeyValStore().get(customerId, hostEvents).get());
    }

    @Test
    public void genericConsistencyReportsTheVmWhoseHostIsDeleted() throws Exception {
        int customerId = 1712;
        long t0 = 1700000000000L;
        ModelKey host = key(customerId, "host-cons-1", ObjectType.HOST);
        ModelKey liveHost = key(customerId, "host-cons-2", ObjectType.HOST);
        ModelKey vm = key(customerId, "vm-cons-1", ObjectType.VM);
        ModelKey vmOnLiveHost = key(customerId, "vm-cons-2", ObjectType.VM);
        // Two hosts and two VMs are seeded at t0, each VM referencing its host by key.
        ConfigStoreUtils.storeDenormObject(store(), host, HostDataDO.getDefaultInstance(), DENORM, t0, false);
        ConfigStoreUtils.storeDenormObject(store(), liveHost, HostDataDO.getDefaultInstance(), DENORM, t0, false);
        ConfigStoreUtils.storeDenormObject(store(), vm, VirtualMachineDataDO.newBuilder()
                .setHost(ReferenceDO.newBuilder().setModelKey(host.getKey())).build(), DENORM, t0, false);
        ConfigStoreUtils.storeDenormObject(store(), vmOnLiveHost, VirtualMachineDataDO.newBuilder()
                .setHost(ReferenceDO.newBuilder().setModelKey(liveHost.getKey())).build(), DENORM, t0, false);
        // Only the first host is deleted, one hour (3_600_000 ms) after t0; vm still references it
        // and vmOnLiveHost does not.
        ConfigStoreUtils.delete(customerId, store(), host, DENORM, t0 + 3_600_000L, false);

        // PERSIST_REPORT=true makes the program store its report under the key read below.
        runner(properties("PERSIST_REPORT", "true"),
                GenericConsistencyProgram.class.getName() + "=GenericConsistencyProgram.K.ObjectType")
                .run(inputs("vm-consistency-key.sdm.txt"));

        // The report is stored as a Base64-encoded BaseConsistencyReportDO; its key list must hold
        // only vm, because vmOnLiveHost's host is still alive.
        String report = store().getKeyValStore().get(customerId,
                ConsistencyUtils.getReportKey(customerId, ObjectType.VM, ConsistencyType.GENERIC)).get();
        assertNotNull(report);
        assertEquals(Collections.singletonList(vm.getKey()),
                BaseConsistencyReportDO.parseFrom(Base64.decodeBase64(report)).getKeysList());
    }

    @Test
    public void staleThresholdEventOfARuleIsClosed() throws Exception {
        int customerId = 1713;
        long opened = 1700000000000L;
        ObjectType rule = ObjectType.SwitchPortRxNetworkUsageThresholdExceededEvent;
        ModelKey port = key(customerId, "sw-thr-1:Ethernet1/3", ObjectType.SWITCH_PORT);
        // opened by the threshold detector of the rule, at its interval (1800 s), long ago
        ThresholdExceededEvent event = new ThresholdExceededEvent(rule);
        // The port serves as the event's server, its only anchor, and its only related entity.
        Reference anchor = new Reference(port, "Ethernet1/3");
        event.setServer(anchor);
        event.setAnchorEntities(Collections.singleton(anchor));
        event.setRelatedEntities(Collections.singleton(anchor));
        event.setMetricName("net.received.rate.average.kiloBytesPerSecond");
        // An observed value of 130000 against a threshold of 100000 puts the event over its
        // threshold.
        event.setObserved(130000);
        event.setThreshold(100000);
        event.setEventType(ObjectType.PROBLEM);
        event.setObjectGuid("thr-event-1713");
        event.setTimestampInMs(opened);
        // Namespace and bookmark are derived the same way the detector derives them for an 1800 s
        // rule on this port, so the cleaner finds the event's bookmark row.
        String namespace = ThresholdDetector.getNamespace(1800);
        String bookmark = ThresholdDetector.makeBookmarkKey(port, rule.getNumber());
        // openEvent must report that it opened the event, and the event is then alive at its
        // opening time.
        assertTrue(new EventManager(store()).openEvent(customerId, namespace, bookmark, event, true));
        assertEquals(1, objects(customerId, rule, opened).size());

        // The cleaner gets no inputs; what it closes is decided from the state seeded above.
        runner(properties(), StaleThresholdEventsCleaner.class.getName()).run(Collections.emptyList());

        // No event of the rule is alive any longer, and its bookmark row has been removed as well.
        assertEquals(Collections.emptyList(), objects(customerId, rule, Clock.instance().getCurrentTimeMillis()));
        assertNull(store().getKeyValStore().get(customerId,
                EventManager.makeKVStoreRowKey(store(), customerId, namespace, bookmark)).get());
    }

    @Test
    public void staleThresholdEventWhoseBookmarkIsFreshStaysOpenWithItsBookmark() throws Exception {
        int customerId = 1716;
        ObjectType rule = ObjectType.SwitchPortRxNetworkUsageThresholdExceededEvent;
        ModelKey port = key(customerId, "sw-thr-2:Ethernet1/4", ObjectType.SWITCH_PORT);
        // opened long ago, and the detector saw the breach again just now
        ThresholdExceededEvent event = new ThresholdExceededEvent(rule);
        Reference anchor = new Reference(port, "Ethernet1/4");
        event.setServer(anchor);
        event.setAnchorEntities(Collections.singleton(anchor));
        event.setEventType(ObjectType.PROBLEM);
        event.setObjectGuid("thr-event-1716");
        event.setTimestampInMs(1700000000000L);
        String namespace = ThresholdDetector.getNamespace(1800);
        String bookmark = ThresholdDetector.makeBookmarkKey(port, rule.getNumber());
        EventManager events = new EventManager(store());
        assertTrue(events.openEvent(customerId, namespace, bookmark, event, true));
        // The stored bookmark is rewritten with its latest timestamp set to now, so the breach
        // looks freshly seen even though the event opened long ago.
        long now = Clock.instance().getCurrentTimeMillis();
        events.writeBookmarks(namespace, customerId, bookmark, Collections.singleton(new EventManager.EventKeyHashable(
                events.getBookmarks(namespace, bookmark, customerId).iterator().next().get().toBuilder()
                        .setLatestTimestamp(now).build())));

        runner(properties(), StaleThresholdEventsCleaner.class.getName()).run(Collections.emptyList());

        // Unlike the stale case, the event stays alive and its bookmark row remains.
        assertEquals(1, objects(customerId, rule, Clock.instance().getCurrentTimeMillis()).size());
        assertNotNull(store().getKeyValStore().get(customerId,
                EventManager.makeKVStoreRowKey(store(), customerId, namespace, bookmark)).get());
    }

    @Test
    public void loadBalancerDownSystemEventOpensAnEventThatItsEndCloses() throws Exception {
        int customerId = 1714;
        // The VC and NSX manager store programs are started before the events processor, with the
        // manager SDMs first, then the down event, then the up event.
        runner(properties(), VcManagerConfigStoreProgram.class.getName() + "=VCManager",
                NSXManagerConfigStoreProgram.class.getName() + "=NSXManager",
                NSXSystemEventsProcessor.class.getName() + "=NSXSystemEvents")
                .run(inputs("nsx-managers.sdm.txt", "nsx-lb-down.sdm.txt", "nsx-lb-up.sdm.txt"));

        // 30302 is opened with the severity system-event-severity.txt gives it
        List<String> open = objects(customerId, ObjectType.GenericNSXSystemEvent, 1700000150000L);
        assertEquals(open.toString(), 1, open.size());
        // The stored event carries its severity as Warning and includes the pool message.
        assertTrue(open.get(0), open.get(0).contains("\"eventSeverity\":\"Warning\""));
        assertTrue(open.get(0), open.get(0).contains("Pool pool-7 is down"));
        // 30301 closes it (problem-event-properties.txt: the event 30301 tells the end of)
        assertEquals(Collections.emptyList(), objects(customerId, ObjectType.GenericNSXSystemEvent, 1700000200000L));
    }

    @Test
    public void vmcClusterAboveItsHostLimitRaisesTheLimitEvent() throws Exception {
        int customerId = 1715;
        // The first run stores the VC manager, so the association in the second run can refer to
        // it by key.
        runner(properties(), VcManagerConfigStoreProgram.class.getName() + "=VCManager").run(inputs("vmc-cluster.sdm.txt"));
        ModelKey vc = key(customerId, "vc-vmc.lab.test", ObjectType.VC_MANAGER);
        ModelKey sddc = key(customerId, "sddc-vmc-1", ObjectType.VMC_SDDC);
        // Association SDM built in code, linking the VC manager to the SDDC through their model
        // keys, with its hash key set to the VC manager's key.
        SelfDescribingMessageDO association = SelfDescribingMessageDO.newBuilder().setCustomerId(customerId)
                .setSourceId("coll-vmc").setTimestamp(1700000001000L).setHashKey(vc.getKey())
                .setType("VmcSddcVCenterAssociation")
                .addPayloads(VmcSddcVCenterAssocationProto.newBuilder()
                        .setVcMk(ModelKeyProto.newBuilder().setCustomerId(customerId)
                                .setObjectType(ObjectType.VC_MANAGER).setObjectId(vc.getObjectId()))
                        .setSddcMk(ModelKeyProto.newBuilder().setCustomerId(customerId)
                                .setObjectType(ObjectType.VMC_SDDC).setObjectId(sddc.getObjectId()))
                        .build().toByteString())
                .build();
        // The association comes first, ahead of the cluster SDMs from the same file, so it is
        // stored before the clusters are handled.
        List<SelfDescribingMessageDO> inputs = new ArrayList<>();
        inputs.add(association);
        inputs.addAll(inputs("vmc-cluster.sdm.txt"));
        // Drops the first run's output so the check below sees only the second run.
        output.reset();

        runner(properties(), VmcSddcVCenterAssociationProgram.class.getName() + "=VmcSddcVCenterAssociation",
                ClusterStoreConfigProgram.class.getName() + "=ClusterComputeResource").run(inputs);

        String out = output.toString("UTF-8");
        // The limit event's type name in the printed output shows that the cluster was judged
        // above its SDDC host limit.
        assertTrue(out, out.contains("VMCHostPerClusterLimitExceededEvent"));
    }
}
