package com.pelvanix.grid.sdmgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvanix.common.Clock;
import com.pelvanix.events.DlrNwNotReachableEventGenerationProgramPerCustomer;
import com.pelvanix.events.FirewallRuleMaskEventGenerationProgram;
import com.pelvanix.events.nsx.NSXControllerEventGenerationProgram;
import com.pelvanix.events.nsx.NSXEdgeEventGenerationProgram;
import com.pelvanix.events.nsx.NSXManagerEventGenerationProgram;
import com.pelvanix.events.nsxt.NSXTEventGenerationProgram;
import com.google.protobuf.ByteString;
import com.pelvanix.common.KeyValueDO;
import com.pelvanix.model.cli.output.CommandOutput;
import com.pelvanix.model.cli.output.CommandOutputDetail;
import com.pelvanix.model.cli.output.Output;
import com.pelvanix.model.cmdb.CMDBRelation;
import com.pelvanix.model.cmdb.servicenow.GenericServiceNowEntity;
import com.pelvanix.model.cmdb.servicenow.ServiceNowEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.NSXAppliancesProto;
import com.pelvanix.model.core.NextBackupSchedule;
import com.pelvanix.model.core.ServerApplianceSettings;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.VlanLayer2Network;
import com.pelvanix.model.core.VxlanLayer2Network;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.denormalized.RuleDataDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.core.EdgeDevice;
import com.pelvanix.model.vmware.nsx.core.LogicalRouterRuntimeInfo;
import com.pelvanix.model.vmware.vcenter.core.FirewallConfigData;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.model.vrni.datasource.NSXTManagerDataSource;
import com.pelvanix.programs.layer3.Layer3GraphComputationTimedProgram;
import com.pelvanix.programs.layer3.LogicalRouterComputationProgram;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.programs.layer2.RouterInterfaceL2UpdateProgram;
import com.pelvanix.programs.layer2.cisco.CiscoDeviceSwitchComputationProgram;
import com.pelvanix.programs.layer2.cisco.CiscoL2CreationProgram;
import com.pelvanix.programs.store.cisco.catalyst4500.CiscoL3SwitchEntityStoreConfigProgram;
import com.pelvanix.programs.store.vmware.management.NSXTManagerConfigStoreProgram;
import com.pelvanix.programs.store.vmware.nsxt.NSXTLogicalSwitchStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsxt.NSXTRouterDeviceStoreConfigProgram;
import com.pelvanix.programs.store.vmware.management.NSXManagerConfigStoreProgram;
import com.pelvanix.programs.store.vmware.management.VcManagerConfigStoreProgram;
import com.pelvanix.programs.store.vmware.nsx.DistributedRouterStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsx.FirewallConfigStoreProgram;
import com.pelvanix.programs.store.vmware.nsx.NSXAppliancesProcessorProgram;
import com.pelvanix.programs.store.vmware.nsx.mapper.NSXControllerClusterStoreProgram;
import com.pelvanix.programs.store.vmware.nsxcontroller.NSXControllerStatusRoleProcessor;
import com.pelvanix.programs.store.cmdb.servicenow.ServiceNowEntityStoreConfigProgram;
import com.pelvanix.programs.store.cmdb.servicenow.ServiceNowRelationStoreConfigProgram;
import com.pelvanix.programs.store.cmdb.servicenow.ServiceNowVmwareVMStoreConfigProgram;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.configuration2.Configuration;
import org.junit.Test;

/**
 * Runs the event programs through the start on entities stored the way the store programs store
 * them, and checks the events they raise.
 */
public class EventProgramsTest {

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

    private static final String INPUTS = "src/test/resources/sdm/events/";

    /** A program and the SDM types it takes, as the graph routes them to it. */
    private static String routed(Class<?> program, String... types) {
        return program.getName() + "=" + String.join("|", types);
    }

    /** The SDMs of the input files under {@link #INPUTS}, then the SDMs given. */
    private static List<SelfDescribingMessageDO> inputs(List<String> files, SelfDescribingMessageDO... more)
            throws Exception {
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        for (String file : files) {
            sdms.addAll(SDMGraphRunner.readSDMs(new File(INPUTS + file)));
        }
        sdms.addAll(Arrays.asList(more));
        return sdms;
    }

    /** Runs the programs in one run on the SDMs; none may fail. */
    private void run(List<SelfDescribingMessageDO> sdms, String... programs) throws Exception {
        SDMGraphRunner runner = runner(programs);
        runner.run(sdms);
        assertEquals(0, runner.failures());
    }

    private static ConfigStore store() {
        return ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
    }

    private static SessionUtils session(long time) {
        return new SessionUtils(SessionFactory.getInstance().getVersionMaxTimeSession(store(),
                DataModelFactory.createFromResources(), time, new ChangeEventQueue()));
    }

    /** Makes entities with the session utilities and stores them in the session. */
    private interface Filler {
        void fill(SessionUtils sessionUtils, ISession session) throws Exception;
    }

    /** Stores what the filler makes, a minute ago. */
    private static void store(Filler filler) throws Exception {
        ISession session = SessionFactory.getInstance().getInitTimeSession(store(),
                DataModelFactory.createFromResources(), Clock.instance().getCurrentTimeMillis() - 60_000,
                new ChangeEventQueue());
        filler.fill(new SessionUtils(session), session);
    }

    private static <T extends IEntity> T create(SessionUtils sessionUtils, int customerId, String guid, ObjectType type)
            throws Exception {
        return sessionUtils.getOrCreateObject(customerId, guid, type, CANONICAL);
    }

    private static void put(ISession session, IEntity entity) throws Exception {
        session.store(entity.getModelKey().getCustomerId(), CANONICAL, entity, DebugContext.create("test"));
    }

    @Test
    public void controllerClusterWithTwoControllersOneDisconnected() throws Exception {
        // the controller's CLI output, read through the manager: controller-1 has lost the majority
        CommandOutput cli = CommandOutput.newBuilder().setCommandName("CONTROLLER_STATUS_ROLE_CMD")
                .setManagerId("nsxmgr-51.example.net").addOutputDetail(CommandOutputDetail.newBuilder()
                        .setEntityId("192.0.2.11").setEntityConnected(true).addOutput(Output.newBuilder()
                                .setCommandParams(KeyValueDO.newBuilder().setValue("CONTROLLER_STATUS_CMD"))
                                .setOutput("Type Status Since\nJoin status: Join complete\n"
                                        + "Majority status: Interrupted connection to cluster majority\n"))).build();
        run(inputs(Arrays.asList("nsx-controllers.sdm.txt"), SelfDescribingMessageDO.newBuilder().setCustomerId(51)
                        .setSourceId("collector-1").setTimestamp(1700000002000L).setHashKey("NSXControllerStatusRole")
                        .setType("NSXControllerStatusRole").addPayloads(ByteString.copyFromUtf8(
                                Base64.getEncoder().encodeToString(cli.toByteArray()))).build()),
                routed(VcManagerConfigStoreProgram.class, "VCManager"),
                routed(NSXManagerConfigStoreProgram.class, "NSXManager"),
                routed(NSXControllerClusterStoreProgram.class, "NSXControllerClusterData"),
                routed(NSXControllerStatusRoleProcessor.class, "NSXControllerStatusRole"),
                NSXControllerEventGenerationProgram.class.getName());
        String out = output.toString("UTF-8");
        assertTrue(out, out.contains("NSXControllerClusterMajorityEvent"));
    }

    @Test
    public void nsxManagerWithoutNtpOrSyslogServer() throws Exception {
        NSXAppliancesProto appliances = NSXAppliancesProto.newBuilder().setManagerid("nsxmgr-52.example.net")
                .setServerAppliance(ServerApplianceSettings.newBuilder().setNextBackupSchedule(
                        NextBackupSchedule.newBuilder().setNextExecutionTime(1700086400000L))).build();
        run(inputs(Arrays.asList("nsx-appliances.sdm.txt"), SelfDescribingMessageDO.newBuilder().setCustomerId(52)
                        .setSourceId("collector-1").setTimestamp(1700000001000L).setHashKey("NSXAppliances")
                        .setType("NSXAppliances").addPayloads(appliances.toByteString()).build()),
                routed(VcManagerConfigStoreProgram.class, "VCManager"),
                routed(NSXManagerConfigStoreProgram.class, "NSXManager"),
                routed(NSXAppliancesProcessorProgram.class, "NSXAppliances"),
                NSXManagerEventGenerationProgram.class.getName());
        String out = output.toString("UTF-8");
        assertTrue(out, out.contains("NSXNtpServerEvent"));
        assertTrue(out, out.contains("NSXSysLogServerEvent"));
    }

    @Test
    public void serviceNowVmwareVmRefersToTheVmOfItsStoredVCenter() throws Exception {
        int customerId = 60;
        run(inputs(Arrays.asList("vc-manager.sdm.txt"), serviceNow(customerId, serviceNowRecord("v1",
                        "cmdb_ci_vmware_instance", "{\"vcenter_uuid\": \"4f1c-aaaa\", \"vm_object_id\": \"vm-42\", "
                                + "\"vm_instance_uuid\": \"5011-bbbb\"}"))),
                routed(VcManagerConfigStoreProgram.class, "VCManager"),
                routed(ServiceNowVmwareVMStoreConfigProgram.class, "ServiceNowEntity"));

        ServiceNowEntity entity = (ServiceNowEntity) session(Long.MAX_VALUE - 1).get(customerId,
                "ServiceNow:acme.service-now.com:v1", ObjectType.SNOW_ENTITY, CANONICAL).get();
        assertEquals(VMwareModelUtils.getObjectGuid("vm-42", "vc-1.example.net"), entity.getReferredVRNIEntities().get(0).getObjectGuid());
    }

    @Test
    public void edgeProgramReadsTheLayer3GraphAndReportsADistributedRouterWithoutUplink() throws Exception {
        int customerId = 64;
        // a link that the device-neighbourhood program finds between two physical router interfaces
        // goes into the graph too (seeded: that program needs two switches' neighbour tables)
        store((utils, session) -> put(session, create(utils, customerId, "custom:tor-1:Eth1/49:tor-2:Eth1/49",
                ObjectType.CUSTOM_L2_NETWORK)));
        // the layer-3 program stores the graph of what the store programs stored; the edge program reads it
        run(inputs(Arrays.asList("nsx-dlr.sdm.txt")), routed(VcManagerConfigStoreProgram.class, "VCManager"),
                routed(NSXManagerConfigStoreProgram.class, "NSXManager"),
                routed(DistributedRouterStoreConfigProgram.class, "DistributedRouter"),
                Layer3GraphComputationTimedProgram.class.getName(), NSXEdgeEventGenerationProgram.class.getName());
        String out = output.toString("UTF-8");
        assertTrue(out, out.contains("NSXEdgeEventGenerationProgram scheduled: 1 SDM(s)"));
        assertTrue(out, out.contains("type: \"com.pelvanix.model.event.LogicalRouterNoUplinkEvent\""));
    }

    /** The SDM of the type whose payload is the key message of the entity, as the key sprayer sends it. */
    private static SelfDescribingMessageDO key(String type, ModelKey key) {
        long time = Clock.instance().getCurrentTimeMillis();
        return SelfDescribingMessageDO.newBuilder().setCustomerId(key.getCustomerId()).setSourceId("ChangedObjectsKeySprayer")
                .setTimestamp(time).setHashKey(key.getKey()).setType(type).addPayloads(KeyMessage.newBuilder()
                        .setKey(key.getKey()).setTimeinstant(time).build().toByteString()).build();
    }

    @Test
    public void nsxtProgramReportsATier0UplinkWhoseMtuDiffersFromItsPeerOnTheVlan() throws Exception {
        int customerId = 65;
        // the NSX-T data source, which users add through the product's API
        store((utils, session) -> put(session, create(utils, customerId, "NSXT_1", ObjectType.NSXT_DATA_SOURCE)));
        // the NSX-T store programs store the tier-0's uplink on the VLAN of its segment, the switch
        // program the top-of-rack switch; the switch's VLAN network is built on the key sprayer's key
        // of the switch, the layer-2 program puts the switch's VLAN interface on it, and the layer-3
        // graph joins the two routers there
        SDMGraphRunner runner = runner(routed(NSXTManagerConfigStoreProgram.class, "NodePropertiesEntity"),
                routed(NSXTLogicalSwitchStoreConfigProgram.class, "LogicalSwitchEntity"),
                routed(NSXTRouterDeviceStoreConfigProgram.class, "LogicalRouterEntity"),
                routed(CiscoL3SwitchEntityStoreConfigProgram.class, "SwitchEntity"),
                routed(LogicalRouterComputationProgram.class, "LogicalRouterComputation.Add.ROUTER_INTERFACE"),
                routed(CiscoDeviceSwitchComputationProgram.class, "KeyMessage"),
                routed(CiscoL2CreationProgram.class, "KeyMessage"),
                RouterInterfaceL2UpdateProgram.class.getName(), Layer3GraphComputationTimedProgram.class.getName(),
                NSXTEventGenerationProgram.class.getName());
        runner.run(inputs(Arrays.asList("nsxt-mtu.sdm.txt")));
        runner.run(Collections.singletonList(key("KeyMessage", session(Long.MAX_VALUE - 1).getModelKey(customerId,
                "192.0.2.65:192.0.2.65", ObjectType.CISCO_L3SWITCH_DEVICE))));
        assertEquals(0, runner.failures());
        String out = output.toString("UTF-8");
        assertTrue(out, out.contains("type: \"com.pelvanix.model.event.NSXTMtuMismatchEvent\""));
        assertTrue(out, out.contains("\\\"mtu\\\":9000") && out.contains("\\\"mtu\\\":1500"));
    }

    @Test
    public void dlrProgramReportsAnAppNetworkTheEdgeAboveHasNoRouteTo() throws Exception {
        int customerId = 66;
        store((utils, session) -> {
            Reference manager = utils.createRef(customerId, "nsxmgr-6", ObjectType.NSX_MANAGER);
            VxlanLayer2Network app = create(utils, customerId, "nsxmgr-6:vw-app", ObjectType.VXLAN_L2_NETWORK);
            app.setNetworkAddresses(new HashSet<>(Collections.singleton(IpAddress.createFromCidr("10.1.1.0/24"))));
            VxlanLayer2Network transit = create(utils, customerId, "nsxmgr-6:vw-transit", ObjectType.VXLAN_L2_NETWORK);
            VlanLayer2Network external = create(utils, customerId, "nsxmgr-6:vlan-200", ObjectType.VLAN_L2_NETWORK);
            // a VM on the app network
            VirtualMachineData vm = create(utils, customerId, "vc-6:VM:vm-1", ObjectType.VM);
            Vnic vnic = create(utils, customerId, "vc-6:VNIC:vm-1:4000", ObjectType.VNIC);
            vnic.setVirtualMachine(new Reference(vm.getModelKey()));
            app.setVnics(new HashSet<>(Collections.singleton(new Reference(vnic.getModelKey()))));
            // the DLR on the app and transit networks, the edge on the transit and external ones
            LogicalRouter dlr = create(utils, customerId, "nsxmgr-6:edge-1:vrf", ObjectType.LOGICAL_ROUTER);
            dlr.setManager(manager);
            dlr.setDistributedRouter(true);
            RouterDevice dlrDevice = create(utils, customerId, "nsxmgr-6:edge-1:RD", ObjectType.ROUTER_DEVICE);
            dlrDevice.setObjectSubTypesEnum(ObjectType.DISTRIBUTED_ROUTER_DEVICE);
            dlrDevice.setLogicalRouters(new HashSet<>(Collections.singleton(new Reference(dlr.getModelKey()))));
            LogicalRouter edgeVrf = create(utils, customerId, "nsxmgr-6:edge-2:vrf", ObjectType.LOGICAL_ROUTER);
            edgeVrf.setEdgeRouter(true);
            EdgeDevice edge = create(utils, customerId, "nsxmgr-6:edge-2", ObjectType.EDGE_DEVICE);
            RouterDevice edgeDevice = create(utils, customerId, "nsxmgr-6:edge-2:RD", ObjectType.ROUTER_DEVICE);
            edgeDevice.addAssociatedDevice(new Reference(edge.getModelKey()));
            edgeVrf.setRouterDevice(new Reference(edgeDevice.getModelKey()));
            List<IEntity> entities = new ArrayList<>(Arrays.asList(app, transit, external, vm, vnic, dlrDevice, edge,
                    edgeDevice));
            entities.addAll(legs(utils, customerId, dlr, app, transit));
            entities.addAll(legs(utils, customerId, edgeVrf, transit, external));
            for (IEntity entity : entities) {
                put(session, entity);
            }
        });
        runner(DlrNwNotReachableEventGenerationProgramPerCustomer.class.getName()).run(Collections.singletonList(
                SelfDescribingMessageDO.newBuilder().setCustomerId(customerId).setType("DlrNetworks").build()));
        String out = output.toString("UTF-8");
        assertTrue(out, out.contains("type: \"com.pelvanix.model.event.DLRNetworksNotReachableEvent\""));
        assertTrue(out, out.contains("\\\"impactedNetworks\\\":[{\\\"modelKey\\\":{\\\"customerId\\\":66,\\\"objectType\\\":11,"));
    }

    /** One router interface of the router on each network, the router being the network's gateway there. */
    private static List<IEntity> legs(SessionUtils utils, int customerId, LogicalRouter router,
            Layer2Network... networks) throws Exception {
        List<IEntity> legs = new ArrayList<>(Arrays.asList(router));
        for (Layer2Network network : networks) {
            RouterInterface leg = create(utils, customerId, router.getObjectGuid() + ":" + network.getObjectGuid(),
                    ObjectType.ROUTER_INTERFACE);
            leg.setInterfaceName("vNic_" + (legs.size() - 1));
            leg.setRouter(new Reference(router.getModelKey()));
            leg.setLayer2Network(new Reference(network.getModelKey()));
            router.getRouterInterfaces().add(new Reference(leg.getModelKey()));
            network.addNumberedNetworkInterface(new Reference(leg.getModelKey()));
            legs.add(leg);
        }
        return legs;
    }

    @Test
    public void firewallMaskProgramReportsARuleShadowedByAnEarlierAnyAnyRule() throws Exception {
        int customerId = 67;
        // the rules' denormalized forms, as the product's denormalizer (not in the build) derives
        // them from the rules the firewall program stores under these guids
        for (int sequence = 1; sequence <= 2; sequence++) {
            ModelKey rule = new ModelKey(customerId, ObjectType.NSX_FIREWALL_RULE.getNumber(), store().getOrCreateObjectId(
                    customerId, VMwareModelUtils.getObjectGuid("100" + sequence, "nsxmgr-67.example.net")).get());
            ConfigStoreUtils.storeDenormObject(store(), rule, RuleDataDO.newBuilder().setModelKey(rule.getKey())
                    .setSequenceNumber(sequence).setAnySource(true).setAnyDestination(true).setAnyAppliedTo(true)
                    .setAnyService(true).setDirection("INOUT").setPacketType("ANY").setAction("ALLOW").build(),
                    1700000001000L);
        }
        // the firewall program puts the rules in the firewall's standard rule set, which the mask program reads
        run(inputs(Arrays.asList("nsx-firewall.sdm.txt")), routed(VcManagerConfigStoreProgram.class, "VCManager"),
                routed(NSXManagerConfigStoreProgram.class, "NSXManager"),
                routed(FirewallConfigStoreProgram.class, "FirewallConfiguration"),
                FirewallRuleMaskEventGenerationProgram.class.getName());
        String out = output.toString("UTF-8");
        assertTrue(out, out.contains("type: \"com.pelvanix.model.event.FirewallRuleMaskEvent\""));
        assertTrue(out, out.contains("\\\"maskedFirewallRuleSeqNum\\\":2") && out.contains("\\\"maskingFirewallRuleSeqNum\\\":1"));
    }

    @Test
    public void serviceNowRelationLinksTwoRecordsOfAnInstanceNamedByItsUrl() throws Exception {
        int customerId = 59;
        // both programs take the collector's ServiceNowEntity SDMs, each the records of its classes
        run(Arrays.asList(serviceNow(customerId, serviceNowRecord("a1", "cmdb_ci_server", "{}"),
                        serviceNowRecord("b2", "cmdb_ci_server", "{}")), serviceNow(customerId, serviceNowRecord("r1",
                        "cmdb_rel_ci", "{\"parent_sys_id\": \"a1\", \"child_sys_id\": \"b2\", \"type\": \"Depends on::Used by\"}"))),
                routed(ServiceNowEntityStoreConfigProgram.class, "ServiceNowEntity"),
                routed(ServiceNowRelationStoreConfigProgram.class, "ServiceNowEntity"));

        ServiceNowEntity parent = (ServiceNowEntity) session(Long.MAX_VALUE - 1).get(customerId,
                "ServiceNow:acme.service-now.com:a1", ObjectType.SNOW_ENTITY, CANONICAL).get();
        CMDBRelation relation = parent.getOutboundRelationships().iterator().next();
        assertEquals("Depends on::Used by", relation.getType());
        assertEquals("ServiceNow:acme.service-now.com:b2", relation.getDestination().getObjectGuid());
    }

    private static GenericServiceNowEntity serviceNowRecord(String sysId, String sysClass, String data) {
        return GenericServiceNowEntity.newBuilder().setManagerId("https://acme.service-now.com").setVendorId(sysId)
                .setName(sysId).setSysClassName(sysClass).setData(data).build();
    }

    private static SelfDescribingMessageDO serviceNow(int customerId, GenericServiceNowEntity... records) {
        SelfDescribingMessageDO.Builder sdm = SelfDescribingMessageDO.newBuilder().setCustomerId(customerId)
                .setSourceId("collector-1").setTimestamp(Clock.instance().getCurrentTimeMillis() - 30_000)
                .setType("ServiceNowEntity");
        for (GenericServiceNowEntity record : records) {
            sdm.addPayloads(record.toByteString());
        }
        return sdm.build();
    }
}
