package com.pelvanix.grid.sdmgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericTag;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.Feature;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.routing.RouterGuidUtils;
import com.pelvanix.model.cli.output.CommandOutput;
import com.pelvanix.model.core.IPSetRuntime;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SecurityGroup;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.underlay.UnderlayHealthDP;
import com.pelvanix.model.underlay.VtepKey;
import com.pelvanix.model.underlay.HostsHealth;
import com.google.protobuf.TextFormat;
import com.pelvanix.model.vmware.nsx.core.EdgeDevice;
import com.pelvanix.model.vmware.nsx.core.NSXControllerCluster;
import com.pelvanix.model.vmware.nsx.core.NSXManagerRuntime;
import com.pelvanix.model.vmware.nsx.core.VirtualNetworkScope;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualSwitchData;
import com.pelvanix.model.vmware.vcenter.core.NSXFirewallRuleData;
import com.pelvanix.model.vmware.vcenter.core.StandardPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.store.vmware.ManagementHostReferenceStoreProgram;
import com.pelvanix.programs.store.vmware.StreamBasedEventGenerationProgram;
import com.pelvanix.programs.store.vmware.nsx.HostStatusCLIStoreProgram;
import com.pelvanix.programs.store.vmware.VIBCommandProcessorProgram;
import com.pelvanix.programs.store.vmware.hcx.HcxManagerStoreConfigProgram;
import com.pelvanix.programs.store.vmware.management.EntityManagerAssociationProgram;
import com.pelvanix.programs.store.vmware.management.NSXManagerConfigStoreProgram;
import com.pelvanix.programs.store.vmware.management.UnderlayHealthStoreProgram;
import com.pelvanix.programs.store.vmware.management.VcManagerConfigStoreProgram;
import com.pelvanix.programs.store.vmware.nsx.EdgeCLIDataStoreProgram;
import com.pelvanix.programs.store.vmware.nsx.FabricAgentStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsx.FabricStatusResourceProcessorProgram;
import com.pelvanix.programs.store.vmware.nsx.FirewallConfigStoreProgram;
import com.pelvanix.programs.store.vmware.nsx.GatewayServicesEdgeStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsx.IPSetStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsx.mapper.NSXControllerClusterStoreProgram;
import com.pelvanix.programs.store.vmware.nsx.SecurityGroupStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsx.TransportZoneProgram;
import com.pelvanix.programs.store.vmware.vcenter.DistributedVirtualPortgroupStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.DistributedVirtualSwitchStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.HostStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.NetworkStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.VirtualMachineStoreConfigProgram;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.Configuration;
import org.junit.Test;

/**
 * Runs the VMware store programs through the start, each on the vendor objects its collector sends, one
 * program after the other on the same store.
 */
public class VmwareStoreProgramsTest {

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

    /** Runs the program on one SDM of the customer whose payload is the JSON (written with ' for "). */
    private void run(Class<?> program, int customerId, long time, String type, String json) throws Exception {
        File input = File.createTempFile("vmware", ".sdm.txt");
        input.deleteOnExit();
        Files.write(input.toPath(), ("customerId: " + customerId + "\nsourceId: \"collector-1\"\ntimestamp: " + time
                + "\nhashKey: \"" + type + "\"\ntype: \"" + type + "\"\npayloads: '" + json.replace('\'', '"')
                + "'\n").getBytes(StandardCharsets.UTF_8));
        runner(program.getName()).run(SDMGraphRunner.readSDMs(input));
    }

    /** Runs the program on one SDM of the customer whose payload is the protobuf message. */
    private void runProto(Class<?> program, int customerId, long time, String type, com.google.protobuf.Message payload)
            throws Exception {
        File input = File.createTempFile("vmware", ".sdm.txt");
        input.deleteOnExit();
        Files.write(input.toPath(), TextFormat.printer().printToString(SelfDescribingMessageDO.newBuilder()
                .setCustomerId(customerId).setSourceId("collector-1").setTimestamp(time).setHashKey(type).setType(type)
                .addPayloads(payload.toByteString()).build()).getBytes(StandardCharsets.UTF_8));
        runner(program.getName()).run(SDMGraphRunner.readSDMs(input));
    }

    private static String mor(String type, String value) {
        return "{'type': '" + type + "', 'value': '" + value + "'}";
    }

    /** The vCenter and a host with a VM network port group at VLAN 100. */
    private void storeVcAndHost(int customerId) throws Exception {
        run(VcManagerConfigStoreProgram.class, customerId, 1700000000000L, "VCManager",
                "{'managerId': '" + VC + "', 'fqdn': '" + VC + "', 'ipAddress': '192.0.2.10'}");
        run(HostStoreConfigProgram.class, customerId, 1700000001000L, "HostSystem", "{'managerId': '" + VC
                + "', 'name': 'esx1', 'mor': " + mor("HostSystem", "host-10") + ", 'vm': [" + mor("VirtualMachine", "vm-100")
                + "], 'config': {'network': {'portgroup': [{'spec': {'name': 'VM Network', 'vlanId': 100}}]}}, "
                + "'summary': {'runtime': {'connectionState': 'connected', 'powerState': 'poweredOn'}}}");
    }

    @Test
    public void virtualMachineIsStoredOnItsHostPoweredOnWithItsTags() throws Exception {
        storeVcAndHost(11);
        run(VirtualMachineStoreConfigProgram.class, 11, 1700000002000L, "VirtualMachine", "{'managerId': '" + VC
                + "', 'name': 'web-1', 'mor': " + mor("VirtualMachine", "vm-100") + ", 'config': {'instanceUuid': "
                + "'5011-22', 'hardware': {'numCPU': 2, 'memoryMB': 4096}}, 'runtime': {'connectionState': 'connected', 'powerState': "
                + "'poweredOn', 'host': " + mor("HostSystem", "host-10") + "}, 'guest': {'hostName': 'web-1', 'ipAddress': '10.0.0.5'}, 'tagsPresent': true, 'summary': {}, "
                + "'tags': [{'categoryName': 'env', 'tagName': 'prod'}]}");

        VirtualMachineData vm = (VirtualMachineData) session(Long.MAX_VALUE - 1).get(11, "[" + VC + "]-[vm-100]",
                ObjectType.VM, CANONICAL).get();
        assertEquals("[" + VC + "]-[host-10]", vm.getHost().getObjectGuid());
        assertEquals(VC, vm.getManager().getObjectGuid());
        assertTrue(vm.getRuntime().isPoweredOn());
        assertEquals("[env]", vm.getTags().stream().map(GenericTag::getKey).collect(Collectors.toList()).toString());
    }

    @Test
    public void standardNetworkPortGroupTakesTheVlanOfTheStoredHost() throws Exception {
        storeVcAndHost(12);
        run(NetworkStoreConfigProgram.class, 12, 1700000002000L, "Network", "{'managerId': '" + VC
                + "', 'name': 'VM Network', 'mor': " + mor("Network", "network-12") + ", 'host': ["
                + mor("HostSystem", "host-10") + "]}");

        StandardPortgroupData portgroup = (StandardPortgroupData) session(Long.MAX_VALUE - 1).get(12,
                "[" + VC + "]-[host-10:network-12]", ObjectType.STANDARD_PORT_GROUP, CANONICAL).get();
        assertEquals("esx1-VM Network", portgroup.getName());
        assertEquals(100, portgroup.getVlans().iterator().next().getStart());
    }

    @Test
    public void distributedSwitchIsReadFromItsVendorObjectAndItsPortgroupKnownByPortKey() throws Exception {
        storeVcAndHost(13);
        run(DistributedVirtualSwitchStoreConfigProgram.class, 13, 1700000002000L, "VmwareDistributedVirtualSwitch",
                "{'managerId': '" + VC + "', 'name': 'DSwitch', 'mor': " + mor("VmwareDistributedVirtualSwitch", "dvs-19")
                + ", 'dvs': {'managerId': '" + VC + "', 'name': 'DSwitch', 'uuid': '50 2a', 'mor': {'val': 'dvs-19'}, "
                + "'host': [{'val': 'host-10', 'type': 'HostSystem'}]}}");

        DistributedVirtualSwitchData dvs = (DistributedVirtualSwitchData) session(Long.MAX_VALUE - 1).get(13,
                "[" + VC + "]-[dvs-19]", ObjectType.DVS, CANONICAL).get();
        assertEquals("DSwitch", dvs.getName());
        assertEquals("50 2a", dvs.getUuid());

        // a portgroup of the switch is known by its port key
        run(DistributedVirtualPortgroupStoreConfigProgram.class, 13, 1700000003000L, "DistributedVirtualPortgroup",
                "{'managerId': '" + VC + "', 'name': 'dvpg-web', 'mor': " + mor("DistributedVirtualPortgroup",
                "dvportgroup-20") + ", 'key': 'dvportgroup-20', 'config': {'distributedVirtualSwitch': "
                + mor("VmwareDistributedVirtualSwitch", "dvs-19") + "}}");
        DistributedVirtualPortgroupData portgroup = (DistributedVirtualPortgroupData) session(Long.MAX_VALUE - 1)
                .get(13, "[" + VC + "]-[pgkey-dvportgroup-20]", ObjectType.DVPG, CANONICAL).get();
        assertEquals("[" + VC + "]-[dvs-19]", portgroup.getDistributedVirtualSwitch().getObjectGuid());
    }

    @Test
    public void nsxSecurityGroupHoldsTheIpSetItNamesAsAMember() throws Exception {
        String nsx = "nsx1.example.net";
        storeVcAndHost(14);
        run(NSXManagerConfigStoreProgram.class, 14, 1700000002000L, "NSXManager", "{'managerId': '" + nsx
                + "', 'fqdn': '" + nsx + "', 'ipAddress': '192.0.2.20', 'vcHostname': '" + VC + "'}");
        run(IPSetStoreConfigProgram.class, 14, 1700000003000L, "IPSet", "{'managerId': '" + nsx + "', 'entityId': "
                + "'ipset-5', 'entity': {'objectId': 'ipset-5', 'name': 'web-ips', 'description': 'web', 'value': "
                + "'10.0.0.5'}}");
        run(SecurityGroupStoreConfigProgram.class, 14, 1700000004000L, "SecurityGroup", "{'managerId': '" + nsx
                + "', 'entityId': 'securitygroup-12', 'entity': {'objectId': 'securitygroup-12', 'name': 'web-sg', "
                + "'member': [{'objectId': 'ipset-5', 'name': 'web-ips', 'type': {'typeName': 'IPSet'}}]}}");

        SessionUtils session = session(Long.MAX_VALUE - 1);
        IPSetRuntime runtime = (IPSetRuntime) session.get(14, "[" + nsx + "]-[ipset-5]", ObjectType.IPSET,
                BaseCoreEntity.PropertyName._runtime.name()).get();
        assertEquals("web", runtime.getDescription());
        SecurityGroup group = (SecurityGroup) session.get(14, "[" + nsx + "]-[securitygroup-12]", ObjectType.SECURITY_GROUP,
                CANONICAL).get();
        Reference member = group.getMembers().iterator().next();
        assertEquals("[" + nsx + "]-[ipset-5]", member.getObjectGuid());
        assertEquals(ObjectType.IPSET.getNumber(), member.getModelKey().getObjectType());
    }

    @Test
    public void hcxManagerIsAssociatedWithTheVCenterItManages() throws Exception {
        run(VcManagerConfigStoreProgram.class, 15, 1700000000000L, "VCManager", "{'managerId': '" + VC
                + "', 'fqdn': '" + VC + "', 'ipAddress': '192.0.2.10', 'instanceUUID': 'vc-uuid-1'}");
        // the source meta info is JSON in a JSON string: ` stands for its quotes
        String sourceMetaInfo = "{`name`: `hcx-1`, `serverUrl`: `https://hcx1:443`, `endpointId`: `ep-1`, "
                + "`cloudManagementPlatforms`: [{`type`: `vc`, `cmpId`: `vc-uuid-1`}]}";
        run(HcxManagerStoreConfigProgram.class, 15, 1700000001000L, "HcxManager", "{'managerId': 'hcx1', "
                + "'entityId': 'hcx1', 'entityData': '" + sourceMetaInfo.replace("`", "\\\\\\\"") + "'}");
        // the association the HCX manager program asks for goes on to the association program
        List<SelfDescribingMessageDO> association = SDMGraphRunner.readSDMs(lastOutput()).stream()
                .filter(sdm -> sdm.getType().endsWith("EntityManagerAssociationUpdate")).collect(Collectors.toList());
        runner(EntityManagerAssociationProgram.class.getName()).run(association);

        VCManager vc = (VCManager) session(Long.MAX_VALUE - 1).get(15, VC, ObjectType.VC_MANAGER, CANONICAL).get();
        assertEquals(ObjectType.HCX_MANAGER.getNumber(),
                vc.getAssociatedManagers().iterator().next().getModelKey().getObjectType());
    }

    @Test
    public void nsxFabricAgentBecomesAManagementDeviceOfItsHost() throws Exception {
        String nsx = "nsx1.example.net";
        storeVcAndHost(16);
        run(NSXManagerConfigStoreProgram.class, 16, 1700000002000L, "NSXManager", "{'managerId': '" + nsx
                + "', 'fqdn': '" + nsx + "', 'ipAddress': '192.0.2.20', 'vcHostname': '" + VC + "'}");
        output.reset();
        run(FabricAgentStoreConfigProgram.class, 16, 1700000003000L, "FabricAgent", "{'managerId': '" + nsx
                + "', 'entityId': 'agent-1', 'entity': {'agentId': 'agent-1', 'agentName': 'Guest Introspection (1)', "
                + "'host': 'host-10', 'serviceName': 'Guest Introspection', 'vmId': 'vm-7', 'operationalStatus': 'UP'}}");
        // the host reference update the fabric agent program asks for goes on to the management host program
        List<SelfDescribingMessageDO> update = SDMGraphRunner.readSDMs(lastOutput()).stream()
                .filter(sdm -> sdm.getType().endsWith("managementHostFieldRef")).collect(Collectors.toList());
        runner(ManagementHostReferenceStoreProgram.class.getName()).run(update);

        HostData host = (HostData) session(Long.MAX_VALUE - 1).get(16, "[" + VC + "]-[host-10]", ObjectType.HOST, CANONICAL)
                .get();
        assertEquals(ObjectType.NSX_FABRIC_AGENT.getNumber(),
                host.getManagementDevices().iterator().next().getModelKey().getObjectType());
    }

    /** The vCenter with its host, and an NSX manager of the vCenter. */
    private String storeVcHostAndNsx(int customerId) throws Exception {
        String nsx = "nsx1.example.net";
        storeVcAndHost(customerId);
        run(NSXManagerConfigStoreProgram.class, customerId, 1700000002000L, "NSXManager", "{'managerId': '" + nsx
                + "', 'fqdn': '" + nsx + "', 'ipAddress': '192.0.2.20', 'vcHostname': '" + VC + "'}");
        return nsx;
    }

    @Test
    public void nsxEdgeAndTransportZoneFindTheirVCenterObjectsByGuid() throws Exception {
        String nsx = storeVcHostAndNsx(17);
        run(com.pelvanix.programs.store.vmware.vcenter.ClusterStoreConfigProgram.class, 17, 1700000003000L,
                "ClusterComputeResource", "{'managerId': '" + VC + "', 'name': 'Cluster1', 'mor': "
                + mor("ClusterComputeResource", "domain-c7") + "}");
        run(TransportZoneProgram.class, 17, 1700000004000L, "VdnScope", "{'managerId': '" + nsx + "', 'entityId': "
                + "'vdnscope-1', 'entity': {'name': 'TZ1', 'controlPlaneMode': 'UNICAST_MODE', 'clusters': {'cluster': [{'cluster': {'objectId': 'domain-c7'}}]}}}");
        run(GatewayServicesEdgeStoreConfigProgram.class, 17, 1700000005000L, "GatewayServicesEdge", "{'managerId': '"
                + nsx + "', 'entityId': 'edge-2', 'entity': {'name': 'esg-1', 'status': 'deployed', 'appliances': "
                + "{'appliance': [{'highAvailabilityIndex': 0, 'vmId': 'vm-100'}]}, 'activeVseHaIndex': 0, "
                + "'features': {'loadBalancer': {'enabled': false}}}}");

        SessionUtils session = session(Long.MAX_VALUE - 1);
        VirtualNetworkScope zone = (VirtualNetworkScope) session.get(17, "[" + nsx + "]-[vdnscope-1]",
                ObjectType.TRANSPORT_ZONE, CANONICAL).get();
        assertEquals("[" + VC + "]-[domain-c7]", zone.getMembers().iterator().next().getObjectGuid());
        EdgeDevice edge = (EdgeDevice) session.get(17, "[" + nsx + "]-[edge-2]", ObjectType.EDGE_DEVICE, CANONICAL)
                .get();
        assertEquals("esg-1", edge.getName());
        // its load balancer part reads the edge id back from the edge's guid
        assertEquals("RouterDevice:" + nsx + ":edge-2", edge.getRouterDevice().getObjectGuid());

        // the routes the edge's CLI reports are stored on the edge's router
        runProto(EdgeCLIDataStoreProgram.class, 17, 1700000006000L, "NsxRouterRoutes", CommandOutput.newBuilder()
                .setCommandName("NsxRouterRoutes").setManagerId(nsx).addOutputDetail(com.pelvanix.model.cli.output
                .CommandOutputDetail.newBuilder().setEntityId("edge-2").setEntityConnected(true).addOutput(
                com.pelvanix.model.cli.output.Output.newBuilder().setOutput("O   E2  172.16.0.0/16  [110/1]  via 10.0.0.254")))
                .build());
        Route cliRoute = new Route();
        cliRoute.setNetwork("172.16.0.0/16");
        cliRoute.setNextHop("10.0.0.254");
        Route route = (Route) session(Long.MAX_VALUE - 1).get(17, RouterGuidUtils.getRouteGuid(
                RouterGuidUtils.getLogicalRouterGuid(nsx, "edge-2", "default"), cliRoute), ObjectType.ROUTE, CANONICAL).get();
        assertEquals("[" + nsx + "]-[edge-2]", route.getDevice().getObjectGuid());
    }

    @Test
    public void underlayHealthIsStoredAsTheNsxManagerRuntime() throws Exception {
        String nsx = storeVcHostAndNsx(18);
        UnderlayHealthDP health = UnderlayHealthDP.newBuilder().setManagerId(nsx).setHostsHealth(HostsHealth
                .newBuilder().addAllVteps(VtepKey.newBuilder().setHostKey("host-10").setVtepIpAddress("172.16.0.10")))
                .build();
        runProto(UnderlayHealthStoreProgram.class, 18, 1700000003000L, "UnderlayHealthDP", health);

        NSXManagerRuntime runtime = (NSXManagerRuntime) session(Long.MAX_VALUE - 1).get(18,
                "[" + nsx + "]-[UNDERLAY_HEALTH]", ObjectType.NSX_MANAGER, BaseCoreEntity.PropertyName._runtime.name())
                .get();
        VtepKey vtep = runtime.getUnderlayHealth().getHostsHealth().getAllVteps(0);
        assertEquals("172.16.0.10", vtep.getVtepIpAddress());
        assertEquals(ObjectType.HOST.getNumber(), new com.pelvanix.model.core.system.ModelKey(vtep.getHostKey())
                .getObjectType());
    }

    @Test
    public void hostKeepsTheVibsItsCommandOutputLists() throws Exception {
        storeVcAndHost(19);
        String vibs = "Name       Version   Vendor  Acceptance Level  Install Date\\\\n"
                + "---------  --------  ------  ----------------  ------------\\\\n"
                + "esx-vsip   6.5.0-1   VMware  VMwareCertified   2018-03-01\\\\n"
                + "other-vib  1.0-1     VMware  VMwareCertified   2018-03-01\\\\n";
        run(VIBCommandProcessorProgram.class, 19, 1700000002000L, "VIBCommandRecords", "{'managerId': '" + VC
                + "', 'entitiesCommandRecords': [{'entityId': 'host-10', 'entityConnected': true, 'commandFetched': "
                + "true, 'outputs': [{'output': '" + vibs + "'}]}]}");

        HostData host = (HostData) session(Long.MAX_VALUE - 1).get(19, "[" + VC + "]-[host-10]", ObjectType.HOST,
                CANONICAL).get();
        Reference vib = host.getVibs().iterator().next();
        assertEquals(1, host.getVibs().size());
        assertEquals("esx-vsip", vib.getName());
        assertEquals(ObjectType.VIB.getNumber(), vib.getModelKey().getObjectType());
    }

    @Test
    public void nsxFirewallRuleOfAStandaloneManagerPointsAtTheIpSetItNames() throws Exception {
        String nsx = storeVcHostAndNsx(20);
        run(IPSetStoreConfigProgram.class, 20, 1700000003000L, "IPSet", "{'managerId': '" + nsx + "', 'entityId': "
                + "'ipset-5', 'entity': {'objectId': 'ipset-5', 'name': 'web-ips', 'value': '10.0.0.5'}}");
        run(FirewallConfigStoreProgram.class, 20, 1700000004000L, "FirewallConfiguration", "{'managerId': '" + nsx
                + "', 'entityId': 'NSX_FIREWALL', 'entity': {'layer3Sections': {'section': [{'id': '1003', 'rule': [{"
                + "'id': 1001, 'name': 'allow-web', 'action': 'allow', 'direction': 'inout', 'packetType': 'any', "
                + "'sectionId': 1003, 'destinations': {'destination': [{'name': 'web-ips', 'value': 'ipset-5', "
                + "'type': 'IPSet', 'isValid': true}]}, 'appliedToList': {'appliedTo': [{'name': 'DISTRIBUTED_FIREWALL', "
                + "'value': 'DISTRIBUTED_FIREWALL', 'type': 'DISTRIBUTED_FIREWALL'}]}}]}]}}}");

        NSXFirewallRuleData rule = (NSXFirewallRuleData) session(Long.MAX_VALUE - 1).get(20, "[" + nsx + "]-[1001]",
                ObjectType.NSX_FIREWALL_RULE, CANONICAL).get();
        assertEquals("[" + nsx + "]-[ipset-5]", rule.getDestRefs().iterator().next().getObjectGuid());
    }

    @Test
    public void nsxControllerIsFoundByItsManagerAndAddress() throws Exception {
        String nsx = storeVcHostAndNsx(21);
        run(NSXControllerClusterStoreProgram.class, 21, 1700000003000L, "NSXControllerClusterData", "{'managerId': '"
                + nsx + "', 'entityId': 'controllers', 'entityData': {'controller': [{'id': 'controller-1', "
                + "'ipAddress': '192.0.2.50', 'status': 'RUNNING'}]}}");

        NSXControllerCluster cluster = (NSXControllerCluster) session(Long.MAX_VALUE - 1).get(21,
                NSXControllerCluster.getControllerClusterGuid(nsx), ObjectType.NSX_CONTROLLER_CLUSTER, CANONICAL).get();
        assertEquals(1, cluster.getControllers().size());
        // the controller programs find a controller by its manager and address
        com.pelvanix.model.core.system.ModelKey controller = new com.pelvanix.programs.store.vmware.nsxcontroller
                .NSXControllerUtils(SessionFactory.getInstance().getInitTimeSession(
                ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY),
                DataModelFactory.createFromResources(), Long.MAX_VALUE - 1, new ChangeEventQueue()))
                .getNSXControllerModelKey(21, nsx, "192.0.2.50");
        assertEquals(cluster.getControllers().iterator().next().getModelKey(), controller);
    }

    @Test
    public void fabricStatusGivesTheClusterAndItsHostTheirNsxFeatures() throws Exception {
        String nsx = storeVcHostAndNsx(22);
        run(com.pelvanix.programs.store.vmware.vcenter.ClusterStoreConfigProgram.class, 22, 1700000003000L,
                "ClusterComputeResource", "{'managerId': '" + VC + "', 'name': 'Cluster1', 'mor': "
                + mor("ClusterComputeResource", "domain-c7") + "}");
        String firewall = "[{'featureId': 'com.vmware.vshield.firewall', 'featureVersion': '6.4.10', 'installed': "
                + "'true', 'enabled': 'true', 'status': 'GREEN'}]";
        run(FabricStatusResourceProcessorProgram.class, 22, 1700000004000L, "ResourceFabricStatus", "{'managerId': '"
                + nsx + "', 'entity': [{'resource': {'objectId': 'domain-c7', 'objectTypeName': 'ClusterComputeResource'}, "
                + "'nwFabricFeatureStatus': " + firewall + "}, {'resource': {'objectId': 'host-10', 'objectTypeName': "
                + "'HostSystem', 'scope': {'id': 'domain-c7'}}, 'nwFabricFeatureStatus': " + firewall + "}]}");

        SessionUtils session = session(Long.MAX_VALUE - 1);
        HostData host = (HostData) session.get(22, "[" + VC + "]-[host-10]", ObjectType.HOST, CANONICAL).get();
        Reference featureRef = host.getFeatures().iterator().next();
        Feature feature = (Feature) session.get(22, featureRef.getObjectGuid(), ObjectType.FEATURE, CANONICAL).get();
        assertEquals("Firewall", feature.getName());
        assertEquals("6.4.10", feature.getFabricFeatureInfo().get(0).getVersion());
    }

    @Test
    public void unhealthyHostStatusOpensAnEventOnTheHost() throws Exception {
        storeVcAndHost(23);
        output.reset();
        run(HostStatusCLIStoreProgram.class, 23, 1700000002000L, "HostStatus", "{'managerId': '" + VC
                + "', 'entityId': 'host-10', 'entityData': 'Host host-10, netcpa not running\\\\nStatus: DEGRADED'}");
        // the event the host status program asks for goes on to the stream-based event program
        List<SelfDescribingMessageDO> events = SDMGraphRunner.readSDMs(lastOutput()).stream()
                .filter(sdm -> sdm.getType().equals("com.pelvanix.model.event.CustomEventOpenClose"))
                .collect(Collectors.toList());
        runner(StreamBasedEventGenerationProgram.class.getName()).run(events);

        com.pelvanix.storage.session.ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(
                ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY),
                DataModelFactory.createFromResources(), Long.MAX_VALUE - 1, new ChangeEventQueue());
        com.pelvanix.model.core.system.ModelKey eventKey = session.getAllModelKeys(23, ObjectType.HostUnHealthyEvent,
                CANONICAL).get().iterator().next();
        com.pelvanix.model.core.events.nsx.HostNotHealthyStatusEvent event = session.<com.pelvanix.model.core.events
                .nsx.HostNotHealthyStatusEvent>get(eventKey, CANONICAL).get();
        assertEquals("esx1", event.getAnchorEntities().iterator().next().getName());
    }

    /** What the programs run so far printed, without the runner's comment lines, as an input file. */
    private File lastOutput() throws Exception {
        File file = File.createTempFile("vmware-out", ".sdm.txt");
        file.deleteOnExit();
        Files.write(file.toPath(), output.toString("UTF-8").replaceAll("(?m)^#.*$", "").getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
