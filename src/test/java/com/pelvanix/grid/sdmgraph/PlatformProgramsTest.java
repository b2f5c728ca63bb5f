package com.pelvanix.grid.sdmgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.protobuf.TextFormat;
import com.pelvanix.common.Clock;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VlanLayer2NetworkRuntime;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.programs.graph.persistence.GraphComputationProgram;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.configuration2.Configuration;
import org.junit.Test;

/**
 * Runs the platform programs (graph, index, consistency, inventory, ...) through the start on
 * inputs as their senders make them, on what the store programs stored, and checks what they store.
 */
public class PlatformProgramsTest {

    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();
    private static final String VC = "vc1.example.net";

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    private SDMGraphRunner runner(String... programs) throws Exception {
        Configuration properties = SDMGraphRunner.readProperties(new File("examples/run.properties"));
        SDMGraphRunner runner = new SDMGraphRunner(new PrintStream(output, true, "UTF-8"));
        for (String program : programs) {
            runner.start(program, properties);
        }
        return runner;
    }

    private static SessionUtils session(long time) {
        return new SessionUtils(SessionFactory.getInstance().getVersionMaxTimeSession(
                ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY),
                DataModelFactory.createFromResources(), time, new ChangeEventQueue()));
    }

    private void run(Class<?> program, SelfDescribingMessageDO sdm) throws Exception {
        File input = File.createTempFile("platform", ".sdm.txt");
        input.deleteOnExit();
        Files.write(input.toPath(), TextFormat.printer().printToString(sdm).getBytes(StandardCharsets.UTF_8));
        runner(program.getName()).run(SDMGraphRunner.readSDMs(input));
    }

    private static ISession sessionAt(long time) {
        return SessionFactory.getInstance().getInitTimeSession(
                ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY),
                DataModelFactory.createFromResources(), time, new ChangeEventQueue());
    }

    /** A VLAN network with more VM NICs than the threshold gets its topology stored on its runtime. */
    @Test
    public void topologyOfALargeVlanNetworkIsStoredOnItsRuntime() throws Exception {
        int customerId = 64;
        ISession session = sessionAt(Clock.instance().getCurrentTimeMillis() - 60_000);
        SessionUtils utils = new SessionUtils(session);
        Layer2Network network = utils.getOrCreateObject(customerId,
                VMwareModelUtils.getObjectGuid("dvportgroup-1", VC), ObjectType.VLAN_L2_NETWORK, CANONICAL);
        network.setName("VM Network");
        for (int i = 0; i < 51; i++) {
            BaseDataEntity vnic = utils.getOrCreateObject(customerId,
                    VMwareModelUtils.getObjectGuid("vm-" + i + "-4000", VC), ObjectType.VNIC, CANONICAL);
            vnic.setName("nic" + i);
            session.store(customerId, CANONICAL, vnic, DebugContext.create("test"));
            network.addNumberedNetworkInterface(Reference.createCanonicalRef(vnic));
        }
        session.store(customerId, CANONICAL, network, DebugContext.create("test"));
        run(GraphComputationProgram.class, SelfDescribingMessageDO.newBuilder()
                .setCustomerId(customerId).setSourceId("key-producer").setTimestamp(1700000000000L).setHashKey("g")
                .setType("KeyMessage").addPayloads(KeyMessage.newBuilder().setKey(network.getModelKey().getKey())
                        .setTimeinstant(1700000000000L).build().toByteString()).build());
        VlanLayer2NetworkRuntime runtime = session(Long.MAX_VALUE - 1).<VlanLayer2NetworkRuntime>get(customerId,
                network.getObjectGuid(), ObjectType.VLAN_L2_NETWORK, BaseCoreEntity.PropertyName._runtime.name()).get();
        assertEquals("VM Network", runtime.getName());
        assertNotNull(runtime.getTopology());
    }
}
