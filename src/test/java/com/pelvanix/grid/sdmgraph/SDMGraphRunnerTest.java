package com.pelvanix.grid.sdmgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvanix.common.Clock;
import com.pelvanix.events.DuplicateL3SwitchEventGenerationProgram;
import com.pelvanix.model.aws.core.AWSTGWAttachment;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.cisco.core.aci.ACISwitch;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.aws.ec2.AWSTGWAttachmentStoreConfigProgram;
import com.pelvanix.programs.store.cisco.aci.ACISwitchStoreConfigProgram;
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
import java.util.List;

import org.apache.commons.configuration2.Configuration;
import org.junit.Test;

/**
 * Runs the programs through the start, the way the README's command does.
 */
public class SDMGraphRunnerTest {

    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    private SDMGraphRunner runner(String... programs) throws Exception {
        Configuration properties = SDMGraphRunner.readProperties(new File("examples/run.properties"));
        SDMGraphRunner runner = new SDMGraphRunner(new PrintStream(output, true, "UTF-8"));
        for (String program : programs) {
            runner.start(program, properties);
        }
        return runner;
    }

    private static ConfigStore store() {
        return ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
    }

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
        runner.run(inputs);
        assertTrue(output.toString("UTF-8").isEmpty());
    }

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
        int customerId = 42;
        long time = Clock.instance().getCurrentTimeMillis() - 60_000;
        storeSwitch(customerId, time, "sw-a", "core1", "mgr-a");
        storeSwitch(customerId, time, "sw-b", "core1", "mgr-b");
        storeSwitch(customerId, time, "sw-c", "edge1", "mgr-a");
        storeSwitch(customerId, time, "sw-d", "edge1", "mgr-a");

        SDMGraphRunner runner = runner(DuplicateL3SwitchEventGenerationProgram.class.getName());
        runner.run(java.util.Collections.emptyList());
        String first = output.toString("UTF-8");
        assertTrue(first, first.contains("DuplicateL3SwitchEventGenerationProgram scheduled: 1 SDM(s)"));
        assertTrue(first.contains("type: \"com.pelvanix.model.event.DuplicateL3SwitchEvent\""));
        assertTrue(first.contains("customerId: 42"));
        assertNotNull(store().getKeyValStore().get(customerId,
                customerId + ":DuplicateL3SwitchEventGenerationProgram-events").get());

        // the problem is still there: it is carried over, not opened again
        output.reset();
        runner.run(java.util.Collections.emptyList());
        assertTrue(output.toString(StandardCharsets.UTF_8.name()).isEmpty());
    }

    @Test
    public void eventProgramReadsTheSwitchesTheStoreProgramStoredInTheSameRun() throws Exception {
        SDMGraphRunner runner = runner(ACISwitchStoreConfigProgram.class.getName(),
                DuplicateL3SwitchEventGenerationProgram.class.getName());
        runner.run(SDMGraphRunner.readSDMs(new File("examples/aci-switches.sdm.txt")));

        SessionUtils sessionUtils = session(Long.MAX_VALUE - 1);
        ACISwitch apic1Leaf = (ACISwitch) sessionUtils.get(1, "apic1.example.net:topology/pod-1/node-101",
                ObjectType.ACI_SWITCH, CANONICAL).get();
        ACISwitch apic2Leaf = (ACISwitch) sessionUtils.get(1, "apic2.example.net:topology/pod-1/node-101",
                ObjectType.ACI_SWITCH, CANONICAL).get();
        assertEquals("leaf-101", apic2Leaf.getHostname());
        // leaf-101 stands under two APICs: one event, anchored on both switches; leaf-102 raises none
        String out = output.toString("UTF-8");
        String[] events = out.split("type: \"com.pelvanix.model.event.DuplicateL3SwitchEvent\"");
        assertEquals(out, 2, events.length);
        String event = events[0].substring(events[0].lastIndexOf("payloads:"));
        for (ACISwitch leaf : new ACISwitch[] {apic1Leaf, apic2Leaf}) {
            assertTrue(event, event.contains("\\\"objectType\\\":9,\\\"objectId\\\":"
                    + leaf.getModelKey().getObjectId() + "}"));
        }
    }
}
