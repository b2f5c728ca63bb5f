/*
 * Runs the key producer and the inventory store programs end to end through SDMGraphRunner and
 * checks what reaches the programs downstream. Two tests store hosts with HostStoreConfigProgram
 * and start KeyProducerProgram ahead of HostBasedEventGenerationProgram. They then search the
 * printed output for a key SDM of each host, and the key-value store for the per-host events
 * entry. One test sets the producer's last KeySpray bookmark so that only the host changed after
 * it is keyed. The other overwrites the bookmark and lets the scheduled phases run for three
 * seconds. The third stores a vCenter, a host and the host inventory, then checks the inventory's
 * members, its manager and the host's firewall runtime state.
 */
package com.pelvanix.grid.sdmgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvanix.common.Clock;
import com.pelvanix.events.HostBasedEventGenerationProgram;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseManager;
import com.pelvanix.model.core.HostRuntime;
import com.pelvanix.model.core.InventoryData;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.ProgramStateType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.firewall.HostFirewallRuntimeComputeTimedProcessor;
import com.pelvanix.programs.infra.KeyProducerProgram;
import com.pelvanix.programs.infra.state.ProgramStateUtils;
import com.pelvanix.programs.store.InventoryStoreConfigProgram;
import com.pelvanix.programs.store.vmware.management.VcManagerConfigStoreProgram;
import com.pelvanix.programs.store.vmware.vcenter.HostStoreConfigProgram;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.Configuration;
import org.junit.Test;

/**
 * Runs through the start the key producer's changed-object keys (key-consumer-spec.txt) into a
 * keyed program, and the collector's inventory of a manager into the programs that read the
 * inventory's members.
 */
public class KeyAndInventoryProgramsTest {

    /**
     * Property name the entities are read under, taken from the _canonical enum constant.
     */
    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();
    private static final String INPUTS = "src/test/resources/sdm/keys-inventory/";

    /**
     * Every runner prints into this buffer; the first test resets it between runs so only the
     * second run's output is searched.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /** How long the runners' rounds of checkpoints and scheduled phases go on (s). */
    private String scheduledRunSecs = "0";

    /**
     * Both properties are set on every runner; the first two tests start no manager store program
     * at all.
     */
    private SDMGraphRunner runner(String... programs) throws Exception {
        Configuration properties = SDMGraphRunner.readProperties(new File("examples/run.properties"));
        properties.setProperty("REJECT_IF_MANAGER_NOT_FOUND", "false");
        // The field is read at each call, so a test must change scheduledRunSecs before calling
        // runner for the new value to apply.
        properties.setProperty("SCHEDULED_RUN_SECS", scheduledRunSecs);
        SDMGraphRunner runner = new SDMGraphRunner(new PrintStream(output, true, "UTF-8"));
        for (String program : programs) {
            runner.start(program, properties);
        }
        return runner;
    }

    private static List<SelfDescribingMessageDO> inputs(String file) throws Exception {
        return SDMGraphRunner.readSDMs(new File(INPUTS + file));
    }

    private static ConfigStore store() {
        return ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
    }

    private static ISession session() {
        return SessionFactory.getInstance().getVersionMaxTimeSession(store(),
                DataModelFactory.createFromResources(), Long.MAX_VALUE - 1, new ChangeEventQueue());
    }

    /**
     * Builds the HOST model key from the object id the store assigned to the guid; get() blocks,
     * and the guid must already be stored.
     */
    private static ModelKey host(int customerId, String guid) throws Exception {
        return ModelKey.create(customerId, ObjectType.HOST.getNumber(), store().getObjectId(customerId, guid).get());
    }

    /** @return whether the output holds the host program's key SDM of the host */
    private static boolean keyed(String output, ModelKey host) {
        // Matches a text-format SDM print with the hashKey, customerId, one payloads line and the
        // type line in that order; .* stops at a newline, so a payload must print on one line, and
        // find() searches the whole output.
        return Pattern.compile("hashKey: \"" + host.getKey() + "\"\ncustomerId: " + host.getCustomerId()
                + "\npayloads: .*\ntype: \"HostBasedEventGenerationProgram.K.HOST\"").matcher(output).find();
    }

    @Test
    public void hostsChangedSinceTheLastSprayReachTheHostProgramInTheRunThatStoresThem() throws Exception {
        // Each test uses its own customer id, so hosts other tests store in the shared in-memory
        // store do not match its lookups.
        int customerId = 2230;
        long now = Clock.instance().getCurrentTimeMillis();
        List<SelfDescribingMessageDO> hosts = inputs("hosts.sdm.txt");
        // esx-rkeys-1 is stored two hours ago, the producer's last spray of the host program's keys
        // was an hour ago (kept in the store as a spray keeps it)
        runner(HostStoreConfigProgram.class.getName() + "=HostSystem")
                .run(Collections.singletonList(hosts.get(0).toBuilder().setTimestamp(now - 7_200_000L).build()));
        // Bookmark one hour back (3_600_000 ms): host-81, stamped two hours back (7_200_000 ms),
        // is older, and host-82, stamped one minute back (60_000 ms), is newer, so only host-82
        // counts as changed.
        ProgramStateUtils.updateBookmark("HostBasedEventGenerationProgram-HOST", ProgramStateType.KeySpray,
                now - 3_600_000L, store().getKeyValStore());

        // Drops the first run's output so that keyed() sees only the run under test.
        output.reset();

        // one run: esx-rkeys-2 is stored, the producer sprays at once the hosts changed since its
        // last spray, the host program after it takes their keys
        SDMGraphRunner runner = runner(HostStoreConfigProgram.class.getName() + "=HostSystem",
                KeyProducerProgram.class.getName(),
                HostBasedEventGenerationProgram.class.getName() + "=HostBasedEventGenerationProgram.K.HOST");
        // The finally shuts the runner down even when run throws.
        try {
            runner.run(Collections.singletonList(hosts.get(1).toBuilder().setTimestamp(now - 60_000L).build()));
        } finally {
            runner.shutdown();
        }

        String out = output.toString("UTF-8");
        // hosts.sdm.txt holds host-81 first and host-82 second, matching the two stamps set above.
        ModelKey unchanged = host(customerId, "[vc-rkeys.lab.test]-[host-81]");
        ModelKey changed = host(customerId, "[vc-rkeys.lab.test]-[host-82]");
        assertTrue(out, keyed(out, changed));
        assertFalse(out, keyed(out, unchanged));
        // The events entry key is the customer, a colon, the program name, the host key and
        // "-events", e.g. "2230:HostBasedEventGenerationProgram-<key>-events"; its presence shows
        // the host program handled that host.
        assertNotNull(store().getKeyValStore().get(customerId,
                customerId + ":HostBasedEventGenerationProgram-" + changed.getKey() + "-events").get());
        assertNull(store().getKeyValStore().get(customerId,
                customerId + ":HostBasedEventGenerationProgram-" + unchanged.getKey() + "-events").get());
    }

    @Test
    public void hostsStoredInARunReachTheHostProgramFromAStoreWithoutASprayWhenTheScheduledPhasesGoOn() throws Exception {
        int customerId = 2232;
        long now = Clock.instance().getCurrentTimeMillis();
        // no last spray of the host program's keys: the producer sprays them on its schedule (every
        // second), the objects changed in the last 26 hours, and the start's rounds hand them on
        store().getKeyValStore().set(0, "HostBasedEventGenerationProgram-HOST", "", Long.MAX_VALUE).get();
        // Three seconds of scheduled rounds, set before runner() reads the field below.
        scheduledRunSecs = "3";
        SDMGraphRunner runner = runner(HostStoreConfigProgram.class.getName() + "=HostSystem",
                KeyProducerProgram.class.getName(),
                HostBasedEventGenerationProgram.class.getName() + "=HostBasedEventGenerationProgram.K.HOST");
        try {
            // Reuses host-82 from hosts.sdm.txt, moved to this test's customer and stamped one
            // minute back.
            runner.run(Collections.singletonList(inputs("hosts.sdm.txt").get(1).toBuilder().setCustomerId(customerId)
                    .setTimestamp(now - 60_000L).build()));
        } finally {
            runner.shutdown();
        }

        String out = output.toString("UTF-8");
        ModelKey host = host(customerId, "[vc-rkeys.lab.test]-[host-82]");
        assertTrue(out, keyed(out, host));
        assertNotNull(store().getKeyValStore().get(customerId,
                customerId + ":HostBasedEventGenerationProgram-" + host.getKey() + "-events").get());
        // the store keeps the spray
        assertTrue(ProgramStateUtils.getLastState(store().getKeyValStore(), "HostBasedEventGenerationProgram-HOST")
                .getLastRunTime() >= now);
    }

    @Test
    public void hostOfTheCollectorsHostInventoryIsAMemberOfItsVCentersInventoryThatTheHostFirewallReads() throws Exception {
        int customerId = 2231;
        // InventoryStoreConfigProgram is started for SDMs typed with the host inventory's class
        // name; the firewall processor is started with no type after '='.
        SDMGraphRunner runner = runner(VcManagerConfigStoreProgram.class.getName() + "=VCManager",
                HostStoreConfigProgram.class.getName() + "=HostSystem",
                InventoryStoreConfigProgram.class.getName() + "=com.pelvanix.model.vmware.vcenter.HostSystem.inventory",
                HostFirewallRuntimeComputeTimedProcessor.class.getName());
        // No failure count is checked here; the assertions below read the stored results directly.
        runner.run(inputs("vc-host-inventory.sdm.txt"));

        SessionUtils sessionUtils = new SessionUtils(session());
        BaseManager vc = sessionUtils.<BaseManager>get(customerId, "vc-rkinv.lab.test", ObjectType.VC_MANAGER, CANONICAL).get();
        // Picks the first HOST_INVENTORY reference; if the manager holds none, get() throws
        // NoSuchElementException.
        Reference hostInventory = vc.getInventorySet().stream()
                .filter(inventory -> inventory.getModelKey().getObjectType() == ObjectType.HOST_INVENTORY.getNumber())
                .findFirst().get();
        InventoryData inventory = (InventoryData) session().get(hostInventory.getModelKey(), CANONICAL).get();
        ModelKey host = host(customerId, "[vc-rkinv.lab.test]-[host-91]");
        // The inventory must list exactly one member, host-91's key.
        assertEquals(Collections.singletonList(host.getKey()), inventory.getInventory().getMemberModelKeyList());
        assertEquals(vc.getModelKey(), inventory.getManager().getModelKey());

        // Reads the _runtime property of the host rather than its canonical one.
        HostRuntime runtime = sessionUtils.<HostRuntime>get(customerId, "[vc-rkinv.lab.test]-[host-91]", ObjectType.HOST,
                BaseCoreEntity.PropertyName._runtime.name()).get();
        // String.valueOf turns a null state into "null", so a missing state fails the assertion
        // instead of throwing.
        assertEquals("UNINSTALLED", String.valueOf(runtime.getFirewallState()));
    }
}
