/*
 * Runs store programs through the graph runner for objects not yet in the in-memory config store,
 * then reads back what they stored. run starts the programs given as "class=type" in order, feeds
 * a file from the new-objects resource directory and fails if the runner reports any failure.
 * stored reads an object back at the latest version in a chosen property group. The runner's
 * output is discarded, so a failing test shows only the failure count.
 */
package com.pelvanix.grid.sdmgraph;

import static org.junit.Assert.assertEquals;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.core.vpn.IPSecVPNTunnel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsxt.core.NSXTL2ForwarderStatus;
import com.pelvanix.model.vmware.nsxt.core.NSXTLayer2NetworkRuntime;
import com.pelvanix.programs.ipsecvpn.IPSecVPNTunnelStoreConfigProgram;
import com.pelvanix.programs.store.vmware.management.NSXTManagerConfigStoreProgram;
import com.pelvanix.programs.store.vmware.nsxt.NSXTLogicalSwitchStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsxt.NSXTPolicyBasedIPSecVPNSessionStoreConfigProgram;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.apache.commons.configuration2.Configuration;
import org.junit.Test;

/**
 * Objects new to the store, run through the start: a program tells a new object by its missing
 * model key (SessionUtils.getOrCreateObject), and the store gives it its key when it is stored.
 */
public class NewObjectsTest {

    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();
    /**
     * Runtime property group, read by the logical switch test instead of the canonical group.
     */
    private static final String RUNTIME = BaseCoreEntity.PropertyName._runtime.name();

    private SDMGraphRunner run(String input, String... programs) throws Exception {
        Configuration properties = SDMGraphRunner.readProperties(new File("examples/run.properties"));
        SDMGraphRunner runner = new SDMGraphRunner(new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
        for (String program : programs) {
            runner.start(program, properties);
        }
        runner.run(SDMGraphRunner.readSDMs(new File("src/test/resources/sdm/new-objects/" + input)));
        assertEquals(0, runner.failures());
        return runner;
    }

    /**
     * Unchecked cast to the type the caller assigns the result to; a mismatch fails with
     * ClassCastException at the caller.
     */
    @SuppressWarnings("unchecked")
    private static <T> T stored(int customerId, String guid, ObjectType type, String group) throws Exception {
        // Reads the memory store at Long.MAX_VALUE - 1, so the latest stored version is found.
        return (T) new SessionUtils(SessionFactory.getInstance().getVersionMaxTimeSession(
                ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY),
                DataModelFactory.createFromResources(), Long.MAX_VALUE - 1, new ChangeEventQueue()))
                .get(customerId, guid, type, group).get();
    }

    /** The tunnel program names only a tunnel new to the store, after its two endpoints. */
    @Test
    public void newIpsecTunnelIsNamedAfterItsEndpoints() throws Exception {
        // The manager and session programs are started before the tunnel program, which reads the
        // objects they store.
        run("nsxt-ipsec-session.sdm.txt", NSXTManagerConfigStoreProgram.class.getName() + "=NodePropertiesEntity",
                NSXTPolicyBasedIPSecVPNSessionStoreConfigProgram.class.getName() + "=PolicyBasedIPSecVPNSessionEntity",
                IPSecVPNTunnelStoreConfigProgram.class.getName() + "=com.pelvanix.ipsecvpn.core.IPSecVpnTunnel.config");

        // The tunnel's guid is built from its two endpoint addresses, the same two its name uses.
        IPSecVPNTunnel tunnel = stored(2260, GuidUtils.getIpSecVpnTunnelGuid("10.0.0.1", "192.0.2.1"),
                ObjectType.IPSEC_VPN_TUNNEL, CANONICAL);
        // Each endpoint is given /32 and the two are joined by "-".
        assertEquals("10.0.0.1/32-192.0.2.1/32", tunnel.getName());
    }

    /**
     * A new runtime group object (its class names no entity type) passes the store program's
     * deleted-lately check, which reads the entity type of an object without a model key.
     */
    @Test
    public void newRuntimeOfALogicalSwitchIsStored() throws Exception {
        run("nsxt-logical-switch-status.sdm.txt",
                NSXTLogicalSwitchStoreConfigProgram.class.getName() + "=LogicalSwitchEntity");

        // The runtime object is read from the runtime group under the logical switch's guid.
        NSXTLayer2NetworkRuntime runtime = stored(2261, "[nsxa.corp.test]-[lsw-red]", ObjectType.NSXT_L2_NETWORK,
                RUNTIME);
        NSXTL2ForwarderStatus status = runtime.getL2ForwarderStatuses().iterator().next();
        assertEquals("UP", status.getStatus());
        // The status refers to its transport node by guid.
        assertEquals("[nsxa.corp.test]-[tn-1]", status.getTransportNode().getObjectGuid());
    }
}
