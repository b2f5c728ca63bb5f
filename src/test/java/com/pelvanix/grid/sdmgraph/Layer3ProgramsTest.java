package com.pelvanix.grid.sdmgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.TextFormat;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.core.vpn.IPSecVPNTunnel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsxt.core.NSXTIPSecVPNLocalEndpoint;
import com.pelvanix.model.vmware.nsxt.core.NSXTIPSecVPNPeerEndpoint;
import com.pelvanix.model.vmware.nsxt.core.NSXTPolicyBasedIPSecVPNSession;
import com.pelvanix.programs.ipsecvpn.IPSecVPNSessionInTunnelSetterProgram;
import com.pelvanix.programs.ipsecvpn.IPSecVPNTunnelStoreConfigProgram;
import com.pelvanix.programs.ipsecvpn.IPSecVpnHelper;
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
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.Configuration;
import org.junit.Test;

/**
 * Runs the layer-3, path, IPsec VPN, endpoint IP and subnet programs through the start on what the
 * store programs stored first, and reads what they stored.
 */
public class Layer3ProgramsTest {

    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();
    private static final String MANAGER = "nsx1.example.net";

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
        return new SessionUtils(SessionFactory.getInstance().getVersionMaxTimeSession(store(),
                DataModelFactory.createFromResources(), time, new ChangeEventQueue()));
    }

    private static ConfigStore store() {
        return ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
    }

    private static ISession initSession() {
        return SessionFactory.getInstance().getInitTimeSession(store(), DataModelFactory.createFromResources(),
                1000, new ChangeEventQueue());
    }

    private void run(String program, SelfDescribingMessageDO... sdms) throws Exception {
        File input = File.createTempFile("layer3", ".sdm.txt");
        input.deleteOnExit();
        Files.write(input.toPath(), Arrays.stream(sdms).map(TextFormat.printer()::printToString)
                .collect(Collectors.toList()), StandardCharsets.UTF_8);
        runner(program).run(SDMGraphRunner.readSDMs(input));
    }

    @Test
    public void tunnelOfNsxtSessionIsStoredAndDeletedWithItsLastSession() throws Exception {
        int cid = 1201;
        ISession session = initSession();
        SessionUtils utils = new SessionUtils(session);
        NSXTIPSecVPNLocalEndpoint local = utils.getOrCreateObject(cid, VMwareModelUtils.getObjectGuid("le-1", MANAGER),
                ObjectType.NSXT_IPSEC_VPN_LOCAL_ENDPOINT, CANONICAL);
        local.setNetworkAddress(IpAddress.create("10.0.0.1", 32));
        session.store(cid, CANONICAL, local, DebugContext.create("test"));
        NSXTIPSecVPNPeerEndpoint peer = utils.getOrCreateObject(cid, VMwareModelUtils.getObjectGuid("pe-1", MANAGER),
                ObjectType.NSXT_IPSEC_VPN_PEER_ENDPOINT, CANONICAL);
        peer.setNetworkAddress(IpAddress.create("192.0.2.1", 32));
        session.store(cid, CANONICAL, peer, DebugContext.create("test"));
        NSXTPolicyBasedIPSecVPNSession vpn = utils.getOrCreateObject(cid,
                GuidUtils.getIpSecVpnSessionGuid("10.0.0.1", "192.0.2.1"), ObjectType.NSXT_POLICY_BASED_IPSEC_VPN_SESSION,
                CANONICAL);
        vpn.setLocalEndpoint(Reference.createCanonicalRef(local));
        vpn.setPeerEndpoint(Reference.createCanonicalRef(peer));
        session.store(cid, CANONICAL, vpn, DebugContext.create("test"));

        run(IPSecVPNTunnelStoreConfigProgram.class.getName(), new IPSecVpnHelper().getIpSecTunnelSdm("10.0.0.1",
                "192.0.2.1", Reference.createCanonicalRef(vpn), "collector-1", cid, 2000));

        IPSecVPNTunnel tunnel = session(Long.MAX_VALUE - 1).<IPSecVPNTunnel>get(cid,
                GuidUtils.getIpSecVpnTunnelGuid("10.0.0.1", "192.0.2.1"), ObjectType.IPSEC_VPN_TUNNEL, CANONICAL).get();
        assertEquals(vpn.getModelKey(), tunnel.getEndpointConfigs().iterator().next().getModelKey());

        run(IPSecVPNSessionInTunnelSetterProgram.class.getName(), new IPSecVpnHelper().createUnsetIPSecVPNinTunnelSDM(
                Reference.createCanonicalRef(tunnel), Reference.createCanonicalRef(vpn), tunnel.getObjectGuid(),
                "collector-1", cid, 3000));
        String out = output.toString("UTF-8");
        assertTrue(out.substring(out.indexOf("IPSecVPNSessionInTunnelSetterProgram process"))
                .contains("payloads: \"[\\\"" + tunnel.getModelKey().getKey() + "\\\"]\""));
    }
}
