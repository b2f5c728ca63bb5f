/*
 * Starts chains of store, layer-2, layer-3, IPsec VPN, endpoint IP and topology programs in an
 * SDMGraphRunner, feeds them SDM files or SDMs built in the test, and then checks either what
 * landed in the in-memory config store or what the runner printed. Programs are started through
 * runner() as "class=sdmType" entries, and SDMs reach them through run() or runner.run(). Each
 * test uses its own customer id because every test reads and writes the same memory store from
 * store(). Reads use sessions at Long.MAX_VALUE - 1, a time later than any millisecond timestamp
 * the programs store.
 */
package com.pelvanix.grid.sdmgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.TextFormat;
import com.google.protobuf.ByteString;
import com.google.common.util.concurrent.MoreExecutors;
import com.pelvanix.model.core.Layer3NetworkRuntime;
import com.pelvanix.model.core.layer3.L3RouterNode;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.EndpointIPEntity;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.Layer3Domain;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.RouterGuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VlanLayer2Network;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.core.vpn.IPSecVPNTunnel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.graph.GraphIdentifier;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.graph.TopologySpec;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsxt.core.NSXTPolicyBasedIPSecVPNSession;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programlibrary.graphbuilders.TopologyBuilder;
import com.pelvanix.programlibrary.graphbuilders.TopologyGraphBuilder;
import com.pelvanix.programs.eip.Layer2EndpointIPEntityUpdateProgram;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.programs.ipsecvpn.IPSecVPNSessionInTunnelSetterProgram;
import com.pelvanix.programs.layer3.L3DomainLifeCycleManagementProgram;
import com.pelvanix.programs.layer3.Layer3GraphComputationTimedProgram;
import com.pelvanix.programs.routing.VMRouteSelector;
import com.pelvanix.programs.topology.ComputeVMToVMTopology;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.programs.ipsecvpn.IPSecVPNTunnelStoreConfigProgram;
import com.pelvanix.programs.ipsecvpn.IPSecVpnHelper;
import com.pelvanix.programs.store.vmware.management.NSXManagerConfigStoreProgram;
import com.pelvanix.programs.store.vmware.management.NSXTManagerConfigStoreProgram;
import com.pelvanix.programs.store.vmware.management.VcManagerConfigStoreProgram;
import com.pelvanix.programs.store.vmware.nsx.GatewayServicesEdgeStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsxt.NSXTPolicyBasedIPSecVPNSessionStoreConfigProgram;
import com.pelvanix.programs.layer2.Layer2Utils;
import com.pelvanix.programs.layer2.vmware.Layer2MessageType;
import com.pelvanix.programs.layer2.vmware.Layer2NumberedNetworkInterfacesComputationProgram;
import com.pelvanix.programs.layer2.vmware.VmwareL2CreationProgram;
import com.pelvanix.programs.layer2.vmware.dvs.DVSProcessorProgram;
import com.pelvanix.programs.store.vmware.vcenter.DistributedVirtualPortgroupStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.DistributedVirtualSwitchStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.HostStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.VirtualMachineStoreConfigProgram;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.metrics.MetricStoreFactory;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.Configuration;
import org.junit.Test;

/**
 * Runs the layer-3, path, IPsec VPN, endpoint IP and subnet programs through the start on what the
 * store programs stored first, and reads what they stored.
 */
public class Layer3ProgramsTest {

    /**
     * Property name that every read and store in these tests passes to get the entity's canonical
     * data.
     */
    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();
    /**
     * NSX manager host that the domain test passes, together with each edge name and the "default"
     * vrf, to derive the edge routers' guids.
     */
    private static final String MANAGER = "nsx1.example.net";

    /**
     * Collects everything the runners print, across the whole test. Tests reset it just before the
     * step they inspect so that output from earlier steps cannot satisfy a check.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /**
     * Starts the programs in the given order, each with the properties from
     * examples/run.properties. The runner prints into the shared output buffer.
     */
    private SDMGraphRunner runner(String... programs) throws Exception {
        Configuration properties = SDMGraphRunner.readProperties(new File("examples/run.properties"));
        // Autoflush is on so the buffer already holds a step's output when the test reads it right
        // after run() returns.
        SDMGraphRunner runner = new SDMGraphRunner(new PrintStream(output, true, "UTF-8"));
        for (String program : programs) {
            runner.start(program, properties);
        }
        return runner;
    }

    /**
     * Builds a new session over the memory store for each call, so it sees whatever was stored
     * before the call at or below the given time.
     */
    private static SessionUtils session(long time) {
        return new SessionUtils(SessionFactory.getInstance().getVersionMaxTimeSession(store(),
                DataModelFactory.createFromResources(), time, new ChangeEventQueue()));
    }

    /**
     * The tests depend on getOrCreateStore returning the same memory store on every call: programs
     * write to it and the checks read from the same store.
     */
    private static ConfigStore store() {
        return ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
    }

    /** Runs the SDMs, through an input file, in the runner's run; none may fail. */
    private static void run(SDMGraphRunner runner, SelfDescribingMessageDO... sdms) throws Exception {
        // Going through a file means these SDMs are parsed by the same readSDMs path as the
        // resource files used elsewhere in the tests.
        File input = File.createTempFile("layer3", ".sdm.txt");
        input.deleteOnExit();
        // Each SDM is printed in protobuf text format as one list element, so Files.write puts
        // each one on its own line or lines, followed by a line separator.
        Files.write(input.toPath(), Arrays.stream(sdms).map(TextFormat.printer()::printToString)
                .collect(Collectors.toList()), StandardCharsets.UTF_8);
        runner.run(SDMGraphRunner.readSDMs(input));
        // Checked after every run, so a program that fails makes the test fail at the step that
        // triggered it.
        assertEquals(0, runner.failures());
    }

    @Test
    public void tunnelOfNsxtSessionIsStoredAndDeletedWithItsLastSession() throws Exception {
        // Customer id used for every entity of this test, so its reads cannot pick up another
        // test's entities in the shared store.
        int cid = 1201;
        // the session program stores the session and its endpoints and sends the tunnel on
        SDMGraphRunner runner = runner(NSXTManagerConfigStoreProgram.class.getName() + "=NodePropertiesEntity",
                NSXTPolicyBasedIPSecVPNSessionStoreConfigProgram.class.getName() + "=PolicyBasedIPSecVPNSessionEntity",
                IPSecVPNTunnelStoreConfigProgram.class.getName() + "=com.pelvanix.ipsecvpn.core.IPSecVpnTunnel.config",
                IPSecVPNSessionInTunnelSetterProgram.class.getName() + "=com.pelvanix.ipsecvpn.core.IPSecVpnInTunnel.unset");
        runner.run(SDMGraphRunner.readSDMs(new File("src/test/resources/sdm/layer3/nsxt-ipsec.sdm.txt")));
        assertEquals(0, runner.failures());

        SessionUtils utils = session(Long.MAX_VALUE - 1);
        // The session's guid is derived from its local and peer addresses. The tunnel guid on the
        // next line uses the same pair, which ties the two entities together.
        NSXTPolicyBasedIPSecVPNSession vpn = utils.<NSXTPolicyBasedIPSecVPNSession>get(cid,
                GuidUtils.getIpSecVpnSessionGuid("10.0.0.1", "192.0.2.1"), ObjectType.NSXT_POLICY_BASED_IPSEC_VPN_SESSION,
                CANONICAL).get();
        IPSecVPNTunnel tunnel = utils.<IPSecVPNTunnel>get(cid, GuidUtils.getIpSecVpnTunnelGuid("10.0.0.1", "192.0.2.1"),
                ObjectType.IPSEC_VPN_TUNNEL, CANONICAL).get();
        // The tunnel's first endpoint config must refer to the stored session, which shows that
        // the tunnel built from the session program's output points back at it.
        assertEquals(vpn.getModelKey(), tunnel.getEndpointConfigs().iterator().next().getModelKey());

        // the session's unset (no program of the build sends it) leaves the tunnel without sessions
        output.reset();
        // The unset names the tunnel and the session by canonical references, with the tunnel
        // guid, a collector id, the customer and a fixed timestamp.
        run(runner, new IPSecVpnHelper().createUnsetIPSecVPNinTunnelSDM(Reference.createCanonicalRef(tunnel),
                Reference.createCanonicalRef(vpn), tunnel.getObjectGuid(), "collector-1", cid, 1700000003000L));
        String out = output.toString("UTF-8");
        // Only the text after the setter program's process line is searched. If that line is
        // missing, indexOf returns -1 and substring throws, which fails the test. For a tunnel key
        // K, the escaped text being looked for is payloads: "[\"K\"]".
        assertTrue(out.substring(out.indexOf("IPSecVPNSessionInTunnelSetterProgram process"))
                .contains("payloads: \"[\\\"" + tunnel.getModelKey().getKey() + "\\\"]\""));
    }

    @Test
    public void domainLifeCycleGivesEachNsxEdgeRouterItsOwnDomain() throws Exception {
        int cid = 1205;
        // the edge program stores each edge's vrf with its NAT rules; the graph program's scheduled
        // run emits the L3 network change the life-cycle program acts on
        SDMGraphRunner runner = runner(VcManagerConfigStoreProgram.class.getName() + "=VCManager",
                NSXManagerConfigStoreProgram.class.getName() + "=NSXManager",
                GatewayServicesEdgeStoreConfigProgram.class.getName() + "=GatewayServicesEdge",
                Layer3GraphComputationTimedProgram.class.getName(),
                L3DomainLifeCycleManagementProgram.class.getName() + "=com.pelvanix.model.change.L3NetworkChange");
        runner.run(SDMGraphRunner.readSDMs(new File("src/test/resources/sdm/layer3/nsx-edges-nat.sdm.txt")));
        assertEquals(0, runner.failures());

        // The default domain's key, which each edge's new domain must name as its parent.
        ModelKey defaultDomain = Layer3DomainHelper.getInstance(store()).getDefaultDomain(cid);
        // A raw session is needed here because the domain is read by the key held in the router's
        // reference, not by guid.
        ISession read = SessionFactory.getInstance().getVersionMaxTimeSession(store(),
                DataModelFactory.createFromResources(), Long.MAX_VALUE - 1, new ChangeEventQueue());
        Set<ModelKey> domains = new HashSet<>();
        for (String edge : Arrays.asList("edge-1", "edge-2")) {
            LogicalRouter router = new SessionUtils(read).<LogicalRouter>get(cid, RouterGuidUtils.getLogicalRouterGuid(MANAGER, edge,
                    "default"), ObjectType.LOGICAL_ROUTER, CANONICAL).get();
            // Each edge's vrf must have NAT enabled, as the edge program stored it from the NAT
            // rules.
            assertTrue(router.isNatEnabled());
            Layer3Domain domain = (Layer3Domain) read.get(router.getLayer3Domain().getModelKey(),
                    CANONICAL).get();
            // The domain's vrf is the edge router itself, and the next checks require the domain
            // to be a child of the default domain and to carry the same router interfaces.
            assertEquals(router.getModelKey(), domain.getVrf().getModelKey());
            assertEquals(defaultDomain, domain.getParentDomain().getModelKey());
            assertEquals(router.getRouterInterfaces(), domain.getRouterInterfaces());
            domains.add(domain.getModelKey());
        }
        // Two distinct domain keys for the two edges prove that the edges do not share a domain.
        assertEquals(2, domains.size());
    }

    /** The SDM of the type whose payload is the key message of the entity, as the key sprayer sends it. */
    private static SelfDescribingMessageDO key(String type, ModelKey key) {
        // One time value serves as both the SDM timestamp and the key message's time instant.
        long time = System.currentTimeMillis();
        // The hash key and the payload's key are both the entity's key string, and the SDM carries
        // exactly one payload.
        return SelfDescribingMessageDO.newBuilder().setCustomerId(key.getCustomerId()).setSourceId("ChangedObjectsKeySprayer")
                .setTimestamp(time).setHashKey(key.getKey()).setType(type).addPayloads(KeyMessage.newBuilder()
                        .setKey(key.getKey()).setTimeinstant(time).build().toByteString()).build();
    }

    /**
     * SDM type on which the endpoint IP program is started, and which the key SDMs for the VLAN
     * network carry.
     */
    private static final String EIP_KEY = "Layer2EndpointIPEntityUpdateProgram.K.VLAN_L2_NETWORK";

    /**
     * Runs the VM of vm-on-vlan-portgroup.sdm.txt as the customer's: the vCenter store programs, the
     * layer-2 programs that put the VM's nic on its portgroup's VLAN network, the layer-3 programs
     * that put that network in the default domain, then the endpoint IP program on the network's key
     * (the key sprayer sends the portgroup's key, then the VLAN network's).
     */
    private SDMGraphRunner vmOnVlanNetworkInDefaultDomain(int cid) throws Exception {
        // Message type of the VLAN network spray, on which the numbered-interfaces program is
        // started and which the second key SDM carries.
        String spray = Layer2MessageType.SPRAY_VLAN_L2_NETWORK.getMsgType();
        SDMGraphRunner runner = runner(VcManagerConfigStoreProgram.class.getName() + "=VCManager",
                HostStoreConfigProgram.class.getName() + "=HostSystem",
                DistributedVirtualSwitchStoreConfigProgram.class.getName() + "=VmwareDistributedVirtualSwitch",
                DistributedVirtualPortgroupStoreConfigProgram.class.getName() + "=DistributedVirtualPortgroup",
                VirtualMachineStoreConfigProgram.class.getName() + "=VirtualMachine",
                DVSProcessorProgram.class.getName() + "=" + DVSProcessorProgram.DVPG_CREATE_SDM_TYPE,
                VmwareL2CreationProgram.class.getName() + "=KeyMessage",
                Layer2NumberedNetworkInterfacesComputationProgram.class.getName() + "=" + spray,
                Layer3GraphComputationTimedProgram.class.getName(),
                L3DomainLifeCycleManagementProgram.class.getName() + "=com.pelvanix.model.change.L3NetworkChange",
                Layer2EndpointIPEntityUpdateProgram.class.getName() + "=" + EIP_KEY);
        List<SelfDescribingMessageDO> inputs = new ArrayList<>();
        // Every SDM in the file is rewritten to this test's customer id before it is run, so the
        // same resource can serve several tests.
        for (SelfDescribingMessageDO sdm : SDMGraphRunner.readSDMs(new File("src/test/resources/sdm/layer3/vm-on-vlan-portgroup.sdm.txt"))) {
            inputs.add(sdm.toBuilder().setCustomerId(cid).build());
        }
        runner.run(inputs);
        assertEquals(0, runner.failures());
        // The portgroup's key goes out as a KeyMessage SDM, which drives VmwareL2CreationProgram.
        // Its key is looked up with the guid derived from the portgroup id and vCenter host.
        run(runner, key("KeyMessage", session(Long.MAX_VALUE - 1).getModelKey(cid,
                VMwareModelUtils.getDVPGPortKeyGuid("dvportgroup-20", "vc1.example.net"), ObjectType.DVPG)));
        // Both the spray and the endpoint IP key carry the VLAN network's key. The spray runs
        // before the endpoint IP key, so the numbered-interfaces step has already been run when
        // the endpoint IP program processes the network.
        run(runner, key(spray, vlanNetwork(cid)));
        run(runner, key(EIP_KEY, vlanNetwork(cid)));
        return runner;
    }

    /**
     * Looks up the key of the VLAN network whose guid is derived from the fabric
     * "default-layer2-fabric", the VLAN backing type and VLAN id "10".
     */
    private ModelKey vlanNetwork(int cid) throws Exception {
        return session(Long.MAX_VALUE - 1).getModelKey(cid, Layer2Utils.getLayer2NetworkGuid("default-layer2-fabric",
                ILayer2Network.BackingNetworkType.VLAN, "10"), ObjectType.VLAN_L2_NETWORK);
    }

    @Test
    public void layer2DomainUpdatePutsItsVnicIpsInEndpointIpEntities() throws Exception {
        int cid = 1206;
        vmOnVlanNetworkInDefaultDomain(cid);

        ModelKey domain = Layer3DomainHelper.getInstance(store()).getDefaultDomain(cid);
        // The vnic's guid is the VM's guid followed by "-[4000]".
        ModelKey vnic = session(Long.MAX_VALUE - 1).getModelKey(cid, VMwareModelUtils.getObjectGuid("vm-100", "vc1.example.net")
                + "-[4000]", ObjectType.VNIC);
        EndpointIPEntity eip = session(Long.MAX_VALUE - 1).<EndpointIPEntity>get(cid, GuidUtils.getIPEntityGuid(
                IpAddress.create("10.5.0.7", 24, IPAddressType.ENDPOINT), domain.getObjectId()),
                ObjectType.ENDPOINT_IP_ENTITY, CANONICAL).get();
        // The set of keys the entity refers to must be exactly the one vnic: no other interface
        // and no duplicates.
        assertEquals(Collections.singleton(vnic), eip.getNumberedNetworkInterfaces().stream()
                .map(Reference::getModelKey).collect(Collectors.toSet()));
    }

    @Test
    public void layer2LeavingItsDomainSendsTheDeleteOfItsEmptiedEndpointIpEntity() throws Exception {
        int cid = 4131;
        // as above: the VM's nic is on the VLAN network, which is in the default domain, so its IP has an endpoint IP entity
        SDMGraphRunner runner = vmOnVlanNetworkInDefaultDomain(cid);
        ModelKey l2 = vlanNetwork(cid);
        // Only the key is taken here, before the network is changed, because the check below looks
        // for it in the delete that the program prints.
        ModelKey eip = session(Long.MAX_VALUE - 1).getModelKey(cid, GuidUtils.getIPEntityGuid(IpAddress.create("10.5.0.7", 24,
                IPAddressType.ENDPOINT), Layer3DomainHelper.getInstance(store()).getDefaultDomain(cid).getObjectId()),
                ObjectType.ENDPOINT_IP_ENTITY);

        // the network leaves its domain at the time of its next key: the entity loses its only nic and is deleted
        SelfDescribingMessageDO next = key(EIP_KEY, l2).toBuilder().setTimestamp(System.currentTimeMillis() + 1000).build();
        VlanLayer2Network network = (VlanLayer2Network) SessionFactory.getInstance().getVersionMaxTimeSession(store(),
                DataModelFactory.createFromResources(), Long.MAX_VALUE - 1, new ChangeEventQueue()).get(l2, CANONICAL).get();
        // Clearing the reference and storing the network again under the next SDM's timestamp is
        // what makes the network leave its domain before the program runs.
        network.setLayer3Domain(null);
        ConfigStoreUtils.store(cid, store(), network, CANONICAL, next.getTimestamp(), false, null);
        output.reset();
        run(runner, next);
        String out = output.toString("UTF-8");
        // The whole output is passed as the assertion message. The expected text needs the
        // entity's key as the only payload, immediately followed by the inventory change type.
        assertTrue(out, out.contains("payloads: \"[\\\"" + eip.getKey() + "\\\"]\"\ntype: \"com.pelvanix.model.inventory.change\""));
    }

    /**
     * The VM-to-VM path from a VM of a VMC vCenter with no route to the other VM, whose only nic is
     * on a VLAN portgroup and not on a segment, fails for want of a nic on a segment.
     */
    @Test
    public void vmcVmWithItsNicOnNoSegmentHasNoNicOnASegment() throws Exception {
        int cid = 1208;
        String spray = Layer2MessageType.SPRAY_VLAN_L2_NETWORK.getMsgType();
        SDMGraphRunner runner = runner(VcManagerConfigStoreProgram.class.getName() + "=VCManager",
                HostStoreConfigProgram.class.getName() + "=HostSystem",
                DistributedVirtualSwitchStoreConfigProgram.class.getName() + "=VmwareDistributedVirtualSwitch",
                DistributedVirtualPortgroupStoreConfigProgram.class.getName() + "=DistributedVirtualPortgroup",
                VirtualMachineStoreConfigProgram.class.getName() + "=VirtualMachine",
                DVSProcessorProgram.class.getName() + "=" + DVSProcessorProgram.DVPG_CREATE_SDM_TYPE,
                VmwareL2CreationProgram.class.getName() + "=KeyMessage",
                Layer2NumberedNetworkInterfacesComputationProgram.class.getName() + "=" + spray);
        // the two VMs of the example on a VMC vCenter, web-1 without its routing table and db-1 at 10.6.0.8
        List<SelfDescribingMessageDO> inputs = new ArrayList<>();
        for (SelfDescribingMessageDO sdm : SDMGraphRunner.readSDMs(new File("examples/vm-to-vm.sdm.txt"))) {
            inputs.add(sdm.toBuilder().setCustomerId(cid).setPayloads(0, ByteString.copyFromUtf8(sdm.getPayloads(0)
                    .toStringUtf8().replace("\"fqdn\"", "\"sddcType\": \"VMC\", \"fqdn\"").replace("10.5.0.8", "10.6.0.8")
                    .replaceAll("\"ipStack\": \\[.*\\]\\}, ", "\"ipStack\": []}, "))).build());
        }
        // Only the store and layer-2 programs run, so no layer-3 domain is computed before the
        // path is asked for.
        runner.run(inputs);
        assertEquals(0, runner.failures());
        run(runner, key("KeyMessage", session(Long.MAX_VALUE - 1).getModelKey(cid,
                VMwareModelUtils.getDVPGPortKeyGuid("dvportgroup-20", "vc1.example.net"), ObjectType.DVPG)));
        run(runner, key(spray, vlanNetwork(cid)));

        // Unlike the other reads, this session is at the current time. Its init time also becomes
        // the topology spec's time.
        ISession read = SessionFactory.getInstance().getVersionMaxTimeSession(store(),
                DataModelFactory.createFromResources(), System.currentTimeMillis(), new ChangeEventQueue());
        List<ModelKey> vms = new ArrayList<>();
        for (String vm : Arrays.asList("vm-100", "vm-101")) {
            // Both VMs are looked up by guids derived from their ids and the vCenter host. Their
            // keys, in this order, identify the VM-to-VM graph.
            vms.add(session(Long.MAX_VALUE - 1).getModelKey(cid, VMwareModelUtils.getObjectGuid(vm, "vc1.example.net"),
                    ObjectType.VM));
        }
        GraphIdentifier<ModelKey> id = new GraphIdentifier<>(GraphIdentifier.GraphType.VM_TO_VM_TOPOLOGY2, cid, vms);
        // The direct executor runs the graph building on the calling thread, so call() returns
        // only after the topology has been built.
        TopologyBuilder builder = new TopologyBuilder(new TopologyGraphBuilder(MoreExecutors.newDirectExecutorService(),
                new TopologySpec(id, false, cid, read.getSessionInitTime(), false), read, DataModelFactory.createFromResources(),
                MetricStoreFactory.getInstance().getOrCreateStore(MetricStoreFactory.StoreType.MEMORY, null)));
        PropertyBag result = new ComputeVMToVMTopology(id, read, builder, StoreProgramLibrary.schema,
                StoreProgramLibrary.GRAPH_EXECUTOR, null, new VMRouteSelector(), false).call().build().getPropertyBag();
        // The result must end with the nic-on-segment error for web-1. The whole property bag is
        // printed if the check fails.
        assertTrue(String.valueOf(result), String.valueOf(result.getProperty("ERROR_MESSAGE"))
                .endsWith("No Vnics connected to Segment for VM web-1"));
    }

    @Test
    public void vrfWithAnIpsecVpnServiceIsVpnEnabledInTheLayer3Graph() throws Exception {
        int cid = 1207;
        // the generic switch core-sw9.lab with its VRFs vrf-red and vrf-green, then an IPsec VPN service set on vrf-red
        SDMGraphRunner runner = runner("com.pelvanix.programs.store.genericdevice.GDSwitchStoreConfigProgram=L3SwitchDevice",
                "com.pelvanix.programs.store.genericdevice.GDLogicalRouterStoreConfigProgram=LogicalRouter",
                "com.pelvanix.programs.ipsecvpn.IPSecVPNInLRSetterProgram=com.pelvanix.ipsecvpn.core.IPSecVpnInLR.set",
                Layer3GraphComputationTimedProgram.class.getName());
        List<SelfDescribingMessageDO> vrfs = new ArrayList<>();
        for (SelfDescribingMessageDO sdm : SDMGraphRunner.readSDMs(new File("src/test/resources/sdm/layer3/gd-vrfs.sdm.txt"))) {
            vrfs.add(sdm.toBuilder().setCustomerId(cid).build());
        }
        runner.run(vrfs);
        assertEquals(0, runner.failures());
        ModelKey red = session(Long.MAX_VALUE - 1).getModelKey(cid, RouterGuidUtils.getLogicalRouterGuid("10.9.0.20",
                "core-sw9.lab/vrf-red"), ObjectType.LOGICAL_ROUTER);
        // Key of the service with object id 7001 under this customer, built directly rather than
        // read from the store.
        ModelKey service = ModelKey.create(cid, ObjectType.IPSEC_VPN_SERVICE, 7001);
        // The set SDM carries two payloads, the router's key first and the service's key second,
        // and is hashed on the router's key.
        run(runner, SelfDescribingMessageDO.newBuilder().setCustomerId(cid).setSourceId("collector-1")
                .setTimestamp(1700000003000L).setHashKey(red.getKey()).setType("com.pelvanix.ipsecvpn.core.IPSecVpnInLR.set")
                .addPayloads(ByteString.copyFromUtf8(red.getKey())).addPayloads(ByteString.copyFromUtf8(service.getKey()))
                .build());

        // The layer-3 graph is read from the _runtime property of the L3 network whose guid is
        // "default-layer3-ip-domain", not from its canonical data.
        Layer3NetworkRuntime network = session(Long.MAX_VALUE - 1).<Layer3NetworkRuntime>get(cid, "default-layer3-ip-domain",
                ObjectType.L3_NETWORK, BaseCoreEntity.PropertyName._runtime.name()).get();
        // The graph node for the red vrf is found by the router's key string, and its data must
        // report the IPsec VPN as enabled.
        assertTrue(((L3RouterNode) network.getGraph().getNode(red.getKey()).getData()).isIpsecVpnEnabled());
    }
}
