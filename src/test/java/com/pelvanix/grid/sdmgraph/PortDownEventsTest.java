/*
 * Tests how switch-port down events are opened and closed by feeding SDMs through an
 * SDMGraphRunner that runs the store programs, and the close program where it is used. read loads
 * SDMs from resource files and stamps them with a chosen time, or a test builds them inline. Each
 * test then reads entities back with get at chosen times, using guids built by eventGuid. Opening
 * an event is checked by reading it at the latest time, and closing by finding it at the down time
 * but not at the latest time.
 */
package com.pelvanix.grid.sdmgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.google.protobuf.ByteString;
import com.pelvanix.common.Clock;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.genericdeviceevent.NetworkInterfaceEvent;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Port-down events of a switch's ports, run through the start: the switch program stores the
 * ports, the link-down events open on them, and the close program closes the event of a port
 * that is up.
 */
public class PortDownEventsTest {

    /**
     * Resource files named in read are resolved against this path, relative to the working
     * directory.
     */
    private static final String DIR = "src/test/resources/sdm/port-events/";
    /**
     * The property name handed to SessionUtils.get on each read.
     */
    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();
    /**
     * Every read in get uses this customer id, and the inline SDMs of the second test are built
     * for it too.
     */
    private static final int CUSTOMER = 2293;

    /** The SDMs of the file sent at the time (a link event's device time too). */
    private static List<SelfDescribingMessageDO> read(String file, long time) throws Exception {
        // Every SDM gets the same timestamp, so a file can be placed at a point in the past, such
        // as three hours before now.
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        for (SelfDescribingMessageDO sdm : SDMGraphRunner.readSDMs(new File(DIR + file))) {
            SelfDescribingMessageDO.Builder b = sdm.toBuilder().setTimestamp(time);
            // For GDNetworkInterfaceEvent messages only the first payload is rewritten, and any
            // later payloads are left as they are. If that payload fails to parse, parseFrom
            // throws and the whole read fails.
            if (sdm.getType().equals("GDNetworkInterfaceEvent")) {
                b.setPayloads(0, NetworkInterfaceEvent.parseFrom(sdm.getPayloads(0)).toBuilder()
                        .setDeviceTimeStamp(time).build().toByteString());
            }
            sdms.add(b.build());
        }
        return sdms;
    }

    /**
     * The unchecked cast lets the caller's variable type choose T, so a wrong type only shows up
     * as a ClassCastException at the caller.
     */
    @SuppressWarnings("unchecked")
    private static <T> T get(long time, String guid, ObjectType type) throws Exception {
        // Each call opens a new versioned session at the given time on the MEMORY config store and
        // reads one entity by guid and type.
        return (T) new SessionUtils(SessionFactory.getInstance().getVersionMaxTimeSession(
                ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY),
                DataModelFactory.createFromResources(), time, new ChangeEventQueue()))
                .get(CUSTOMER, guid, type, CANONICAL).get();
    }

    /**
     * For a port whose model key is K, this gives "Event_K_SwitchPortOperationalDownEvent".
     */
    private static String eventGuid(SwitchPort port) {
        return "Event_" + port.getModelKey().getKey() + "_SwitchPortOperationalDownEvent";
    }

    @Test
    public void closeProgramClosesTheDownEventOfAPortThatIsUp() throws Exception {
        // the close program looks at events of the last 30 days opened more than an hour ago
        long now = Clock.instance().getCurrentTimeMillis();
        // Ports are stored at now minus 3 hours and link events at now minus 2 hours, so every
        // event is more than the hour old that the close program requires.
        long down = now - 2 * 3_600_000L;
        List<SelfDescribingMessageDO> inputs = read("cisco-ports.sdm.txt", now - 3 * 3_600_000L);
        inputs.addAll(read("cisco-port-events.sdm.txt", down));
        // Runner output goes to a buffer that is never read.
        SDMGraphRunner runner = new SDMGraphRunner(new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
        for (String program : new String[] {
                "com.pelvanix.programs.store.cisco.catalyst4500.CiscoL3SwitchEntityStoreConfigProgram=SwitchEntity",
                "com.pelvanix.programs.store.genericdevice.genericdeviceevent.GDNetworkInterfaceEventStoreConfigProgram"
                        + "=GDNetworkInterfaceEvent",
                "com.pelvanix.events.ClosePortOperationalDownEventProgram"}) {
            // Programs start in array order with the same properties: first the two store
            // programs, then the close program.
            runner.start(program, SDMGraphRunner.readProperties(new File("examples/run.properties")));
        }
        runner.run(inputs);
        assertEquals(0, runner.failures());

        // Reading at Long.MAX_VALUE - 1 sees the state after every input timestamp.
        SwitchPort up = get(Long.MAX_VALUE - 1, "[10.9.0.7]-[TenGigabitEthernet1/7]", ObjectType.SWITCH_PORT);
        // The event exists at the down time but is gone at the latest time, which shows it was
        // closed after being opened.
        assertNotNull(get(down, eventGuid(up), ObjectType.SwitchPortOperationalDownEvent));
        assertNull(get(Long.MAX_VALUE - 1, eventGuid(up), ObjectType.SwitchPortOperationalDownEvent));
        // A port that stays down keeps its event open, so the close program does not close every
        // event.
        SwitchPort stillDown = get(Long.MAX_VALUE - 1, "[10.9.0.7]-[TenGigabitEthernet1/8]", ObjectType.SWITCH_PORT);
        assertNotNull(get(Long.MAX_VALUE - 1, eventGuid(stillDown), ObjectType.SwitchPortOperationalDownEvent));
    }

    /** One of the SDM's link events fails to parse; the event after it is still opened. */
    @Test
    public void linkDownEventAfterAPayloadThatFailsIsOpened() throws Exception {
        long now = Clock.instance().getCurrentTimeMillis();
        SelfDescribingMessageDO.Builder sdm = SelfDescribingMessageDO.newBuilder().setCustomerId(CUSTOMER)
                .setSourceId("coll-harbor").setHashKey("10.41.3.9");
        List<SelfDescribingMessageDO> inputs = new ArrayList<>();
        // The port is stored one minute before its link event arrives.
        inputs.add(sdm.clone().setTimestamp(now - 120_000).setType("SwitchEntity").addPayloads(ByteString.copyFromUtf8(
                "{\"managerId\": \"10.41.3.9\", \"entityType\": \"EthernetInterface\", \"entityId\": "
                        + "\"TenGigabitEthernet1/9\", \"entityData\": \"TenGigabitEthernet1/9 is down, line protocol "
                        + "is down (notconnect)\\n\"}")).build());
        // This SDM carries two payloads, and the test expects the runner to count exactly one
        // failure.
        inputs.add(sdm.clone().setTimestamp(now - 60_000).setType("GDNetworkInterfaceEvent")
                .addPayloads(ByteString.copyFrom(new byte[] {0x0a, 0x05}))
                .addPayloads(NetworkInterfaceEvent.newBuilder().setCprops(com.pelvanix.model.genericdeviceevent.CommonProps
                        .newBuilder().setFqdn("TenGigabitEthernet1/9").setManagerId("10.41.3.9")).setDeviceTimeStamp(now - 60_000)
                        .setEventDescription("Te1/9 link down").setOpenevent(true).build().toByteString()).build());
        SDMGraphRunner runner = new SDMGraphRunner(new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
        for (String program : new String[] {
                "com.pelvanix.programs.store.cisco.catalyst4500.CiscoL3SwitchEntityStoreConfigProgram=SwitchEntity",
                "com.pelvanix.programs.store.genericdevice.genericdeviceevent.GDNetworkInterfaceEventStoreConfigProgram"
                        + "=GDNetworkInterfaceEvent"}) {
            runner.start(program, SDMGraphRunner.readProperties(new File("examples/run.properties")));
        }
        runner.run(inputs);
        assertEquals(1, runner.failures());

        SwitchPort down = get(Long.MAX_VALUE - 1, "[10.41.3.9]-[TenGigabitEthernet1/9]", ObjectType.SWITCH_PORT);
        // Despite that failure, the down event of port 1/9 is open at the latest time.
        assertNotNull(get(Long.MAX_VALUE - 1, eventGuid(down), ObjectType.SwitchPortOperationalDownEvent));
    }
}
