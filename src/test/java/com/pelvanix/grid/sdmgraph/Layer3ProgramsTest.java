package com.pelvanix.grid.sdmgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.TextFormat;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.EndpointIPEntity;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.Layer3Domain;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.core.vpn.IPSecVPNTunnel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.model.vmware.nsxt.core.NSXTPolicyBasedIPSecVPNSession;
import com.pelvanix.programs.eip.Layer2EndpointIPEntityUpdateProgram;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.programs.ipsecvpn.IPSecVPNSessionInTunnelSetterProgram;
import com.pelvanix.programs.layer3.L3DomainLifeCycleManagementProgram;
import com.pelvanix.programs.layer3.Layer3GraphComputationTimedProgram;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.programs.ipsecvpn.IPSecVPNTunnelStoreConfigProgram;
import com.pelvanix.programs.ipsecvpn.IPSecVpnHelper;
import com.pelvanix.programs.store.vmware.management.NSXTManagerConfigStoreProgram;
import com.pelvanix.programs.store.vmware.nsxt.NSXTPolicyBasedIPSecVPNSessionStoreConfigProgram;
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
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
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

    /** Runs the SDMs, through an input file, in the runner's run; none may fail. */
    private static void run(SDMGraphRunner runner, SelfDescribingMessageDO... sdms) throws Exception {
        File input = File.createTempFile("layer3", ".sdm.txt");
        input.deleteOnExit();
        Files.write(input.toPath(), Arrays.stream(sdms).map(TextFormat.printer()::printToString)
                .collect(Collectors.toList()), StandardCharsets.UTF_8);
        runner.run(SDMGraphRunner.readSDMs(input));
        assertEquals(0, runner.failures());
    }

    private void run(String program, SelfDescribingMessageDO... sdms) throws Exception {
        run(runner(program), sdms);
    }

    @Test
    public void tunnelOfNsxtSessionIsStoredAndDeletedWithItsLastSession() throws Exception {
        int cid = 1201;
        // the session program stores the session and its endpoints and sends the tunnel on
        SDMGraphRunner runner = runner(NSXTManagerConfigStoreProgram.class.getName() + "=NodePropertiesEntity",
                NSXTPolicyBasedIPSecVPNSessionStoreConfigProgram.class.getName() + "=PolicyBasedIPSecVPNSessionEntity",
                IPSecVPNTunnelStoreConfigProgram.class.getName() + "=com.pelvanix.ipsecvpn.core.IPSecVpnTunnel.config",
                IPSecVPNSessionInTunnelSetterProgram.class.getName() + "=com.pelvanix.ipsecvpn.core.IPSecVpnInTunnel.unset");
        runner.run(SDMGraphRunner.readSDMs(new File("src/test/resources/sdm/layer3/nsxt-ipsec.sdm.txt")));
        assertEquals(0, runner.failures());

        SessionUtils utils = session(Long.MAX_VALUE - 1);
        NSXTPolicyBasedIPSecVPNSession vpn = utils.<NSXTPolicyBasedIPSecVPNSession>get(cid,
                GuidUtils.getIpSecVpnSessionGuid("10.0.0.1", "192.0.2.1"), ObjectType.NSXT_POLICY_BASED_IPSEC_VPN_SESSION,
                CANONICAL).get();
        IPSecVPNTunnel tunnel = utils.<IPSecVPNTunnel>get(cid, GuidUtils.getIpSecVpnTunnelGuid("10.0.0.1", "192.0.2.1"),
                ObjectType.IPSEC_VPN_TUNNEL, CANONICAL).get();
        assertEquals(vpn.getModelKey(), tunnel.getEndpointConfigs().iterator().next().getModelKey());

        // the session's unset (no program of the build sends it) leaves the tunnel without sessions
        output.reset();
        run(runner, new IPSecVpnHelper().createUnsetIPSecVPNinTunnelSDM(Reference.createCanonicalRef(tunnel),
                Reference.createCanonicalRef(vpn), tunnel.getObjectGuid(), "collector-1", cid, 1700000003000L));
        String out = output.toString("UTF-8");
        assertTrue(out.substring(out.indexOf("IPSecVPNSessionInTunnelSetterProgram process"))
                .contains("payloads: \"[\\\"" + tunnel.getModelKey().getKey() + "\\\"]\""));
    }

    /** An NSX-V edge router with NAT, in the customer's default domain, and its two interfaces. */
    private static LogicalRouter storeEdgeRouter(int cid, ModelKey domain, String id, String... ips) throws Exception {
        ISession session = initSession();
        SessionUtils utils = new SessionUtils(session);
        LogicalRouter router = utils.getOrCreateObject(cid, VMwareModelUtils.getObjectGuid(id, MANAGER),
                ObjectType.LOGICAL_ROUTER, CANONICAL);
        router.setName(id);
        router.setNatEnabled(true);
        router.setObjectSubTypesEnum(ObjectType.VMW_EDGE_ROUTER);
        router.setLayer3Domain(new Reference(domain));
        Set<Reference> interfaces = new HashSet<>();
        for (String ip : ips) {
            RouterInterface ri = utils.getOrCreateObject(cid, VMwareModelUtils.getObjectGuid(id + "-" + ip, MANAGER),
                    ObjectType.ROUTER_INTERFACE, CANONICAL);
            ri.setName(ip);
            ri.setInterfaceName("vNic-" + ip);
            ri.setLayer3Domain(new Reference(domain));
            ri.setIpAddresses(Collections.singleton(IpAddress.create(ip, 24)));
            ri.setRouter(Reference.createCanonicalRef(router));
            session.store(cid, CANONICAL, ri, DebugContext.create("test"));
            interfaces.add(Reference.createCanonicalRef(ri));
        }
        router.setRouterInterfaces(interfaces);
        session.store(cid, CANONICAL, router, DebugContext.create("test"));
        return router;
    }

    @Test
    public void domainLifeCycleGivesEachNsxEdgeRouterItsOwnDomain() throws Exception {
        int cid = 1205;
        // seeded directly: the NSX edge store program fails on an edge with NAT rules ("No entity
        // type registered for com.pelvanix.model.vmware.nsx.core.EdgeNatRule")
        ModelKey defaultDomain = Layer3DomainHelper.getInstance(store()).getDefaultDomain(cid);
        LogicalRouter edge1 = storeEdgeRouter(cid, defaultDomain, "edge-1", "10.1.0.1", "10.2.0.1");
        LogicalRouter edge2 = storeEdgeRouter(cid, defaultDomain, "edge-2", "10.3.0.1", "10.4.0.1");

        // the graph program's scheduled run emits the L3 network change the life-cycle program acts on
        runner(Layer3GraphComputationTimedProgram.class.getName(), L3DomainLifeCycleManagementProgram.class.getName())
                .run(Collections.emptyList());

        ISession read = SessionFactory.getInstance().getVersionMaxTimeSession(store(),
                DataModelFactory.createFromResources(), Long.MAX_VALUE - 1, new ChangeEventQueue());
        Set<ModelKey> domains = new HashSet<>();
        for (LogicalRouter edge : Arrays.asList(edge1, edge2)) {
            LogicalRouter router = (LogicalRouter) read.get(edge.getModelKey(), CANONICAL).get();
            Layer3Domain domain = (Layer3Domain) read.get(router.getLayer3Domain().getModelKey(), CANONICAL).get();
            assertEquals(edge.getModelKey(), domain.getVrf().getModelKey());
            assertEquals(defaultDomain, domain.getParentDomain().getModelKey());
            assertEquals(edge.getRouterInterfaces(), domain.getRouterInterfaces());
            domains.add(domain.getModelKey());
        }
        assertEquals(2, domains.size());
    }

    @Test
    public void layer2DomainUpdatePutsItsVnicIpsInEndpointIpEntities() throws Exception {
        int cid = 1206;
        ISession session = initSession();
        SessionUtils utils = new SessionUtils(session);
        ModelKey domain = Layer3DomainHelper.getInstance(store()).getDefaultDomain(cid);
        Vnic vnic = utils.getOrCreateObject(cid, VMwareModelUtils.getObjectGuid("vm-1:4000", "vc1"), ObjectType.VNIC,
                CANONICAL);
        IpAddress address = IpAddress.create("10.5.0.7", 24, IPAddressType.ENDPOINT);
        address.setSource(IpAddress.IpAddressSource.config);
        vnic.addIpAddress(address);
        Layer2Network l2 = utils.getOrCreateObject(cid, VMwareModelUtils.getObjectGuid("dvportgroup-1", "vc1"),
                ObjectType.CUSTOM_L2_NETWORK, CANONICAL);
        l2.setName("pg1");
        l2.setLayer3Domain(new Reference(domain));
        l2.setNumberedNetworkInterfaces(new HashSet<>(Collections.singleton(Reference.createCanonicalRef(vnic))));
        session.store(cid, CANONICAL, l2, DebugContext.create("test"));
        vnic.setLayer2Network(Reference.createCanonicalRef(l2));
        session.store(cid, CANONICAL, vnic, DebugContext.create("test"));

        // the key message the changed-objects sprayer sends for the layer2 network
        run(Layer2EndpointIPEntityUpdateProgram.class.getName(), SelfDescribingMessageDO.newBuilder().setCustomerId(cid)
                .setType("Layer2EndpointIPEntityUpdateProgram.K.CUSTOM_L2_NETWORK").setHashKey(l2.getModelKey().getKey())
                .setSourceId("ChangedObjectsKeySprayer").setTimestamp(2000).addPayloads(KeyMessage.newBuilder()
                        .setKey(l2.getModelKey().getKey()).setTimeinstant(2000).build().toByteString()).build());

        EndpointIPEntity eip = session(Long.MAX_VALUE - 1).<EndpointIPEntity>get(cid,
                GuidUtils.getIPEntityGuid(address, domain.getObjectId()), ObjectType.ENDPOINT_IP_ENTITY, CANONICAL).get();
        assertEquals(Collections.singleton(vnic.getModelKey()), eip.getNumberedNetworkInterfaces().stream()
                .map(Reference::getModelKey).collect(Collectors.toSet()));
    }
}
