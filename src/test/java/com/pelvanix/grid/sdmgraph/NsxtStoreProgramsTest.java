/*
 * Builds collector input as protobuf text-format SDM strings, runs NSX-T and vCenter store
 * programs on it through SDMGraphRunner, and checks the objects left in the in-memory config
 * store. nsxt() and vcenter() each make one SDM. sdms() joins them with "---" separators into a
 * temp file that SDMGraphRunner.readSDMs parses. run() starts the named programs on one runner,
 * feeds it the SDMs in order and requires zero failures. Reads go through get(), which opens a
 * version-max-time session on the memory store at almost the largest time, so the newest stored
 * version is returned. Guids in assertions are rebuilt from the input ids with NSXTGuidCreator and
 * VMwareModelUtils.
 */
package com.pelvanix.grid.sdmgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.pelvanix.dp.nsxt.BgpConfiguration;
import com.pelvanix.dp.nsxt.ClusterStatusSummary;
import com.pelvanix.dp.nsxt.EdgeNodeVMDeploymentInfo;
import com.pelvanix.dp.nsxt.NSXTClusterNodeInfo;
import com.pelvanix.dp.nsxt.NSXTIPSecVPNLocalEndpointAttributes;
import com.pelvanix.dp.nsxt.NSXTIPSecVPNPeerEndpointAttributes;
import com.pelvanix.dp.nsxt.NSXTIPSecVPNServiceAssociatedSessions;
import com.pelvanix.dp.nsxt.NSXIAvailabilityStatus;
import com.pelvanix.dp.nsxt.NSXTLRComponentInfo;
import com.pelvanix.dp.nsxt.NSXTLRPortInfo;
import com.pelvanix.dp.nsxt.NSXTLogicalRouterConfig;
import com.pelvanix.dp.nsxt.NSXTNodeInterfaces;
import com.pelvanix.dp.nsxt.NSXTVtep;
import com.pelvanix.dp.nsxt.LogicalPorts;
import com.pelvanix.dp.nsxt.NSXTRoute;
import com.pelvanix.dp.nsxt.NSXTRoutes;
import com.pelvanix.dp.nsxt.NSXTRoutesFromEdgeNodes;
import com.pelvanix.dp.nsxt.SRStatus;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.NSGroup;
import com.pelvanix.model.core.NSXTComputeManager;
import com.pelvanix.model.core.NSXTFirewallConfigData;
import com.pelvanix.model.core.NSXTFirewallRuleData;
import com.pelvanix.model.core.NSXTIPSetRuntime;
import com.pelvanix.model.core.NSXTLogicalPort;
import com.pelvanix.model.core.NSXTLogicalSwitch;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.core.vpn.IPSecVPNPolicyRule;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsxt.core.NSXTEdgeCluster;
import com.pelvanix.model.vmware.nsxt.core.NSXTEntityCreator;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsxt.core.NSXTIPSecVPNService;
import com.pelvanix.model.vmware.nsxt.core.NSXTLayer2Network;
import com.pelvanix.model.vmware.nsxt.core.NSXTMPNode;
import com.pelvanix.model.vmware.nsxt.core.NSXTManager;
import com.pelvanix.model.vmware.nsxt.core.NSXTPolicyBasedIPSecVPNSession;
import com.pelvanix.model.vmware.nsxt.core.NSXTRouterDevice;
import com.pelvanix.model.vmware.nsxt.core.NSXTTransportNode;
import com.pelvanix.modelnew.core.NSXTFabricNode;
import com.pelvanix.model.vrni.datasource.NSXTManagerDataSource;
import com.pelvanix.model.core.NSXTVirtualServer;
import com.pelvanix.model.genericlb.core.LBCoreDevice;
import com.pelvanix.events.change.ChangeEventStoreProgram;
import com.pelvanix.programs.eip.EndpointIpEntityNicRelationProgram;
import com.pelvanix.programs.store.vmware.GenericReferenceMapperStoreProgram;
import com.pelvanix.programs.store.vmware.management.NSXTManagerConfigStoreProgram;
import com.pelvanix.programs.store.vmware.management.VcManagerConfigStoreProgram;
import com.pelvanix.programs.store.vmware.vcenter.HostStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.VirtualMachineStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsxt.HostFabricNodeMapper;
import com.pelvanix.programs.store.vmware.nsxt.NNICLayer2Mapper;
import com.pelvanix.programs.store.vmware.nsxt.NSXTVIFStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions;
import com.pelvanix.programs.utils.IPCollectionStoreUtils;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.dp.nsxt.Vif;
import com.pelvanix.dp.nsxt.LogicalPortAttachment;
import com.pelvanix.programs.store.vmware.nsxt.NSGroupStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsxt.NSServiceStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsxt.NSXIAvailabilityStatusSetter;
import com.pelvanix.programs.store.vmware.nsxt.NSXTClusterNodeStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsxt.NSXTClusterStatusStoreProgram;
import com.pelvanix.programs.store.vmware.nsxt.NSXTComputeManagerStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsxt.NSXTEdgeClusterStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsxt.NSXTFabricNodeStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsxt.NSXTFirewallConfigStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsxt.NSXTFirewallRuleStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsxt.NSXTIPSecVPNServiceStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsxt.NSXTIPSetStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsxt.NSXTLoadBalancerStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsxt.NSXTLogicalPortStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsxt.NSXTLogicalSwitchStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsxt.NSXTPolicyBasedIPSecVPNSessionStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsxt.NSXTRouterDeviceStatusStoreProgram;
import com.pelvanix.programs.store.vmware.nsxt.NSXTRouterDeviceStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsxt.NSXTTransportNodeStatusStoreProgram;
import com.pelvanix.programs.store.vmware.nsxt.NSXTTransportNodeStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsxt.NSXTVirtualServerStoreConfigProgram;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.Configuration;
import org.junit.Test;

/**
 * Runs the NSX-T store programs through the start on vendor objects as the collector sends them
 * (an NSXTEntity per payload, its entity data JSON or Base64 protobuf), each test for its own
 * customer, and reads what they stored.
 */
public class NsxtStoreProgramsTest {

    /**
     * Name of the canonical property group, the group the three-argument get() reads; tests that
     * need the runtime group pass BaseCoreEntity.PropertyName._runtime instead.
     */
    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();
    /**
     * Manager id written into every NSXTEntity's managerId; g() builds guids from it, and the
     * NSX-T manager and its data source are read back under this string itself.
     */
    private static final String MANAGER = "nsx1.example.net";
    /**
     * Shared Jackson mapper used to assemble NSXTEntity payloads and the firewall wrappers, so
     * their nested JSON strings are escaped by Jackson rather than by hand.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Collects everything the runners print: their output SDMs and then the store dump. JUnit 4
     * makes a new test instance per method, so each test starts with an empty buffer; outputs()
     * parses it.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /**
     * Reads examples/run.properties relative to the working directory and starts every given
     * program on the same runner, in the order given. The print stream auto-flushes, so the buffer
     * is complete by the time a test reads it.
     */
    private SDMGraphRunner runner(String... programs) throws Exception {
        Configuration properties = SDMGraphRunner.readProperties(new File("examples/run.properties"));
        SDMGraphRunner runner = new SDMGraphRunner(new PrintStream(output, true, "UTF-8"));
        for (String program : programs) {
            runner.start(program, properties);
        }
        return runner;
    }

    private static ConfigStore store() {
        // The MEMORY store from ConfigStoreFactory; get() reads every asserted object through a
        // session on this store.
        return ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
    }

    private static SessionUtils session(long time) {
        // Wraps a version-max-time session over the memory store, with the data model loaded from
        // resources and a fresh change event queue. Only get() calls this, and it passes
        // Long.MAX_VALUE - 1 so that any version the programs wrote counts as current.
        return new SessionUtils(SessionFactory.getInstance().getVersionMaxTimeSession(store(),
                DataModelFactory.createFromResources(), time, new ChangeEventQueue()));
    }

    /** JSON written with single quotes. */
    private static String j(String json) {
        // Swaps every single quote for a double quote, so JSON can be written in Java strings
        // without escapes. For example "{'id': 'ls-1'}" becomes {"id": "ls-1"}. Because of this,
        // no value may contain an apostrophe.
        return json.replace('\'', '"');
    }

    private static String b64(Message message) {
        // Standard Base64 of the message's serialized bytes. Protobuf entity data and associated
        // values travel as strings inside the JSON, so they are encoded this way.
        return Base64.getEncoder().encodeToString(message.toByteArray());
    }

    /** One SDM of the input format: an NSXTEntity of the manager, with key/value pairs. */
    private static String nsxt(int customerId, String entityType, String id, String entityData, String... keyValues)
            throws Exception {
        // Same as the versioned overload with a null version; Jackson's put then writes sDMVersion
        // as JSON null.
        return nsxt(null, customerId, entityType, id, entityData, keyValues);
    }

    /** The same, of an SDM format version. */
    private static String nsxt(String version, int customerId, String entityType, String id, String entityData,
            String... keyValues) throws Exception {
        // Assembles the NSXTEntity: hashKey repeats the entity id, and entityData stays a string
        // (JSON text or Base64 protobuf) rather than nested JSON.
        ObjectNode entity = JSON.createObjectNode().put("managerId", MANAGER).put("entityId", id)
                .put("entityType", entityType).put("hashKey", id).put("entityData", entityData).put("sDMVersion", version);
        // keyValues are read in pairs, key at even index and value after it.
        // ("edge_cluster_for_tn", "ec-1") becomes one associatedEntities element {"key":
        // "edge_cluster_for_tn", "value": "ec-1"}. An odd count throws
        // ArrayIndexOutOfBoundsException. With no pairs, no associatedEntities field is written,
        // because withArray creates the array on first use.
        for (int i = 0; i < keyValues.length; i += 2) {
            entity.withArray("associatedEntities").addObject().put("key", keyValues[i]).put("value", keyValues[i + 1]);
        }
        // Escapes the Jackson output for a single-quoted text-format string. Backslashes are
        // doubled first, then single quotes get a backslash. Reversing the order would double the
        // backslashes added for the quotes. Jackson's \" inside entityData thus becomes \\" in the
        // file and reads back as \".
        String payload = JSON.writeValueAsString(entity).replace("\\", "\\\\").replace("'", "\\'");
        // Text-format SelfDescribingMessageDO with a fixed collector, timestamp and hashKey. Its
        // type is the entity type plus "Entity", e.g. "LogicalSwitch" gives "LogicalSwitchEntity",
        // the type name the program specs subscribe to. Tests that need a later version edit the
        // timestamp text afterwards.
        return "customerId: " + customerId + "\nsourceId: \"collector-1\"\ntimestamp: 1700000000000\nhashKey: \"" + id
                + "\"\ntype: \"" + entityType + "Entity\"\npayloads: '" + payload + "'\n";
    }

    private static List<SelfDescribingMessageDO> sdms(String... sdms) throws Exception {
        // Each SDM string ends with a newline, so the "---" separator always starts its own line.
        // The joined text is written to a temp file because readSDMs takes a File.
        return SDMGraphRunner.readSDMs(file(".sdm.txt", String.join("---\n", sdms)));
    }

    private static File file(String suffix, String text) throws Exception {
        // The temp file is removed when the JVM exits, not when the test ends.
        File file = File.createTempFile("nsxt", suffix);
        file.deleteOnExit();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String p(Class<?> program, String types) {
        // Program spec in the runner's "Class=Type|Type" form. p(NSGroupStoreConfigProgram.class,
        // "NSGroupEntity") gives the class's fully qualified name, then "=NSGroupEntity".
        return program.getName() + "=" + types;
    }

    /** Runs the programs ("Class=Type|Type") in one runner on the SDMs, in order; none fails. */
    private void run(List<String> programs, String... sdms) throws Exception {
        // All programs go on one runner, so an SDM one program puts out can reach another started
        // for that type. The mapper and change-event tests depend on this.
        SDMGraphRunner runner = runner(programs.toArray(new String[0]));
        // SDMs are processed in the given order. Tests put the objects a later SDM refers to
        // first, e.g. the transport node before its edge cluster.
        runner.run(sdms(sdms));
        // Any program failure fails the test here, before the store is read.
        assertEquals(0, runner.failures());
    }

    /** The SDMs of a type that the programs run so far put out (before the start's dump of the stores). */
    private List<SelfDescribingMessageDO> outputs(String type) throws Exception {
        // Parses only the text before the first "# ==== config store" marker, i.e. the SDMs the
        // programs printed, not the store dump that follows. The result is filtered by exact type
        // name. If no marker is printed, the whole buffer is parsed.
        return sdms(output.toString("UTF-8").split("# ==== config store")[0]).stream()
                .filter(sdm -> type.equals(sdm.getType())).collect(Collectors.toList());
    }

    /**
     * T is inferred from the caller's assignment or cast, so asking for the wrong object type
     * fails with ClassCastException at the call site.
     */
    @SuppressWarnings("unchecked")
    private static <T> T get(int customerId, String guid, ObjectType type, String group) throws Exception {
        // Each call opens a new session at Long.MAX_VALUE - 1, so it sees the newest versions,
        // including those written by a second run in the same test. The trailing get() unwraps the
        // session's result.
        return (T) session(Long.MAX_VALUE - 1).get(customerId, guid, type, group).get();
    }

    private static <T> T get(int customerId, String guid, ObjectType type) throws Exception {
        // Reads the object's canonical group, which holds its configuration properties.
        return get(customerId, guid, type, CANONICAL);
    }

    /** The guid of the manager's object with this id, as the programs make it. */
    private static String g(String id) {
        // Uses a null object type, so one guid serves every object type made from the same id. The
        // switch and its layer 2 network are both read under g("ls-1").
        return NSXTGuidCreator.createGuid(null, id, MANAGER);
    }

    /** The guid of the vCenter's object with this id. */
    private static String vc(String id) {
        // Guid of a vCenter object from its managed object id, e.g. vc("vm-1") for the VM whose
        // mor value is vm-1.
        return VMwareModelUtils.getObjectGuid(id, VC);
    }

    private static Set<String> guids(Set<Reference> refs) {
        // Reduced to a set of guids so assertions ignore order and duplicate references.
        return refs.stream().map(Reference::getObjectGuid).collect(Collectors.toSet());
    }

    /**
     * vCenter name used as managerId and fqdn in vcManager(), as managed_by_server in the NSX-T
     * SDMs, and in vc() guids.
     */
    private static final String VC = "vc1.example.net";
    /**
     * Store program for the VCManager SDM that the vCenter-linked tests send first.
     */
    private static final String VC_STORE = p(VcManagerConfigStoreProgram.class, "VCManager");

    /** One SDM of the vCenter's collector: the vendor object's JSON (written with ' for "). */
    private static String vcenter(int customerId, String type, String json) {
        // Unlike nsxt(), the vendor JSON goes straight into the single-quoted payload with no
        // escaping. After j() it must contain no single quotes or backslashes. The timestamp is
        // earlier than the NSX-T SDMs' fixed timestamp, and hashKey and type are both the vCenter
        // type name.
        return "customerId: " + customerId + "\nsourceId: \"collector-1\"\ntimestamp: 1690000000000\nhashKey: \"" + type
                + "\"\ntype: \"" + type + "\"\npayloads: '" + j(json) + "'\n";
    }

    /** The vCenter as its collector sends it. */
    private static String vcManager(int customerId) {
        // Minimal VCManager: managerId and fqdn are both VC, plus a documentation-range address.
        return vcenter(customerId, "VCManager", "{'managerId': '" + VC + "', 'fqdn': '" + VC + "', 'ipAddress': '192.0.2.10'}");
    }

    /**
     * Shared switch JSON. Its vlan 10 is what the first test expects as the backing network id,
     * and '_create_user': 'admin' is what makes the creator USER there.
     */
    private static final String LOGICAL_SWITCH = j("{'id': 'ls-1', 'display_name': 'web-ls', '_create_user': 'admin',"
            + " 'vni': 67584, 'admin_state': 'UP', 'transport_zone_id': 'tz-1', 'vlan': 10}");

    /**
     * LogicalSwitch SDMs go to this program, logical port lists to LP_STORE.
     */
    private static final String LS_STORE = p(NSXTLogicalSwitchStoreConfigProgram.class, "LogicalSwitchEntity");
    private static final String LP_STORE = p(NSXTLogicalPortStoreConfigProgram.class, "LogicalPortEntity");

    @Test
    public void logicalSwitchIsUserCreatedWithItsVlanBackedNetwork() throws Exception {
        // Only the switch program runs, so both the switch and its layer 2 network come from this
        // single SDM.
        run(List.of(LS_STORE), nsxt(501, "LogicalSwitch", "ls-1", LOGICAL_SWITCH));

        NSXTLogicalSwitch ls = get(501, g("ls-1"), ObjectType.NSXT_LOGICAL_SWITCH);
        assertEquals(NSXTEntityCreator.USER, ls.getCreator());
        // The network is stored under the switch's own guid g("ls-1") but with type
        // NSXT_L2_NETWORK.
        NSXTLayer2Network l2 = get(501, g("ls-1"), ObjectType.NSXT_L2_NETWORK);
        // The vlan number 10 from the JSON comes back as the string "10".
        assertEquals("10", l2.getBackingNetwork().getNetworkId());
        assertEquals(ls.getLayer2Network().getModelKey(), l2.getModelKey());
    }

    @Test
    public void logicalPortsPointAtTheSwitchNetworkAndSystemPortsAreMarked() throws Exception {
        // A VIF-attached port created by 'admin', expected to be a USER port.
        String vmPort = j("{'id': 'lp-1', 'display_name': 'vm1', 'logical_switch_id': 'ls-1', 'admin_state': 'UP',"
                + " '_create_user': 'admin', 'attachment': {'id': 'vif-1', 'attachment_type': 'VIF'}}");
        // A router-attached port created by 'system', expected to be a SYSTEM port.
        String routerPort = j("{'id': 'lp-2', 'display_name': 't1', 'logical_switch_id': 'ls-1', 'admin_state': 'UP',"
                + " '_create_user': 'system', 'attachment': {'id': 'lrp-1', 'attachment_type': 'LOGICALROUTER'}}");
        // The LogicalPort SDM carries the switch's id as entity id. Its entity data is a Base64
        // LogicalPorts message holding each port's JSON as a string. The switch SDM comes first so
        // the ports have a network to point at.
        run(List.of(LS_STORE, LP_STORE), nsxt(502, "LogicalSwitch", "ls-1", LOGICAL_SWITCH), nsxt(502, "LogicalPort",
                "ls-1", b64(LogicalPorts.newBuilder().addLports(vmPort).addLports(routerPort).build())));

        NSXTLogicalPort vm = get(502, g("lp-1"), ObjectType.NSXT_LOGICAL_PORT);
        // Compares the reference's model key type with NSXT_L2_NETWORK's number, proving it names
        // the network and not the switch object under the same guid.
        assertEquals(ObjectType.NSXT_L2_NETWORK.getNumber(), vm.getLayer2Network().getModelKey().getObjectType());
        assertEquals(g("ls-1"), vm.getLayer2Network().getObjectGuid());
        assertEquals(NSXTEntityCreator.USER, vm.getCreator());
        assertEquals(NSXTEntityCreator.SYSTEM, ((NSXTLogicalPort) get(502, g("lp-2"),
                ObjectType.NSXT_LOGICAL_PORT)).getCreator());
    }

    private static final String TN_STORE = p(NSXTTransportNodeStoreConfigProgram.class, "TransportNodeEntity");

    @Test
    public void edgeClusterListsTheTransportNodesStoredBefore() throws Exception {
        // The node names its cluster through the edge_cluster_for_tn pair. The cluster lists
        // edge-1 and edge-9, but only edge-1 has been sent.
        run(List.of(TN_STORE, p(NSXTEdgeClusterStoreConfigProgram.class, "EdgeClusterEntity")),
                nsxt(503, "TransportNode", "edge-1", j("{'id': 'edge-1', 'display_name': 'edge-01',"
                        + " 'transport_zone_endpoints': []}"), "edge_cluster_for_tn", "ec-1"),
                nsxt(503, "EdgeCluster", "ec-1", j("{'id': 'ec-1', 'display_name': 'edges', 'members':"
                        + " [{'transport_node_id': 'edge-1'}, {'transport_node_id': 'edge-9'}]}")));

        NSXTEdgeCluster cluster = get(503, g("ec-1"), ObjectType.NSXT_EDGE_CLUSTER);
        // edge-9 is not stored: only the stored node is a member
        assertEquals(Set.of(g("edge-1")), guids(cluster.getMembers()));
        NSXTTransportNode node = get(503, g("edge-1"), ObjectType.NSXT_TRANSPORT_NODE);
        // The link runs both ways: the stored node refers back to the cluster's model key.
        assertEquals(cluster.getModelKey(), node.getEdgeCluster().getModelKey());
    }

    @Test
    public void transportNodeStatusUpdatesTheStoredEdgeNode() throws Exception {
        // The node's own JSON says DISABLED for maintenance_mode. The later status SDM carries
        // ENABLED in its associated pair.
        run(List.of(TN_STORE, p(NSXTTransportNodeStatusStoreProgram.class, "TransportNodeStatusEntity")),
                nsxt(504, "TransportNode", "tn-1", j("{'id': 'tn-1', 'display_name': 'edge-01', 'maintenance_mode':"
                        + " 'DISABLED', 'transport_zone_endpoints': []}"), "edge_cluster_for_tn", "ec-1"),
                nsxt(504, "TransportNodeStatus", "tn-1", j("{'status': 'UP', 'mgmt_connection_status': 'UP'}"),
                        "maintenance_mode", "ENABLED"));

        NSXTTransportNode node = get(504, g("tn-1"), ObjectType.NSXT_TRANSPORT_NODE);
        // ENABLED is read, so the status program's value replaces the one the config program
        // stored.
        assertEquals("ENABLED", node.getMaintenanceMode());
        assertEquals("UP", node.getNodeStatus().getStatus());
    }

    @Test
    public void edgeVmWithTheDeploymentInfosAddressIsTheTransportNodesServer() throws Exception {
        // the vCenter's edge VM with its guest address on NIC 4000 (its endpoint IP made from the VM program's changes),
        // found by that address from the node's deployment info
        run(List.of(VC_STORE, p(VirtualMachineStoreConfigProgram.class, "VirtualMachine"),
                p(ChangeEventStoreProgram.class, "com.pelvanix.model.change"), p(EndpointIpEntityNicRelationProgram.class,
                "com.pelvanix.model.change.NICCreateChange|com.pelvanix.model.change.NICIPChange"), TN_STORE),
                vcManager(516),
                vcenter(516, "VirtualMachine", "{'managerId': '" + VC + "', 'name': 'edge-01', 'mor': {'type': 'VirtualMachine',"
                        + " 'value': 'vm-21'}, 'config': {'instanceUuid': 'uuid-21', 'hardware': {'numCPU': 2, 'memoryMB': 4096,"
                        + " 'device': [{'_typeName': 'VirtualVmxnet3', 'key': 4000, 'deviceInfo': {'label': 'Network adapter 1'},"
                        + " 'macAddress': '00:50:56:00:00:21', 'connectable': {'connected': true}}]}},"
                        + " 'runtime': {'connectionState': 'connected', 'powerState': 'poweredOn'}, 'guest': {'ipAddress': '10.4.0.21',"
                        + " 'net': [{'deviceConfigId': 4000, 'macAddress': '00:50:56:00:00:21', 'connected': true, 'ipConfig':"
                        + " {'ipAddress': [{'ipAddress': '10.4.0.21', 'prefixLength': 24}]}}]}, 'summary': {}}"),
                nsxt(516, "TransportNode", "edge-2", j("{'id': 'edge-2', 'display_name': 'edge-01',"
                        + " 'transport_zone_endpoints': []}"), "node_deployment_info",
                        b64(EdgeNodeVMDeploymentInfo.newBuilder().addIpAddresses("10.4.0.21").build())));

        // The node's id edge-2 shares nothing with the VM's ids; the asserted server guid is the
        // vCenter guid of mor value vm-21.
        NSXTTransportNode node = get(516, g("edge-2"), ObjectType.NSXT_TRANSPORT_NODE);
        assertEquals(vc("vm-21"), node.getServer().getObjectGuid());
    }

    /**
     * IPSet store spec, shared by the NSGroup and firewall rule tests.
     */
    private static final String IPSET_STORE = p(NSXTIPSetStoreConfigProgram.class, "IPSetEntity");

    @Test
    public void nsGroupHoldsStoredIpSetAndItsDynamicCriteria() throws Exception {
        // The IPSet holds a single address and a CIDR. The group has one static member pointing at
        // the IPSet by id and one tag criterion on VirtualMachine.
        run(List.of(IPSET_STORE, p(NSGroupStoreConfigProgram.class, "NSGroupEntity")), nsxt(505, "IPSet", "ips-1",
                j("{'id': 'ips-1', 'display_name': 'web-ips', 'ip_addresses': ['10.0.0.1', '10.0.1.0/24']}")),
                nsxt(505, "NSGroup", "nsg-1", j("{'id': 'nsg-1', 'display_name': 'web', 'members': [{'target_type':"
                + " 'IPSet', 'target_property': 'id', 'op': 'EQUALS', 'value': 'ips-1'}], 'membership_criteria':"
                + " [{'resource_type': 'NSGroupTagExpression', 'target_type': 'VirtualMachine',"
                + " 'tag_op': 'EQUALS', 'tag': 'web', 'scope_op': 'EQUALS', 'scope': 'app'}]}")));

        // Reads the IPSet's runtime group, not its canonical one, to reach its relationship
        // entity.
        NSXTIPSetRuntime runtime = get(505, g("ips-1"), ObjectType.NSXT_IPSET,
                BaseCoreEntity.PropertyName._runtime.name());
        // The runtime's reference must lead to a stored GO_FW_RELATIONSHIP_ENTITY, not just carry
        // a guid.
        assertNotNull(get(505, runtime.getGoFwRelationshipEntity().getObjectGuid(), ObjectType.GO_FW_RELATIONSHIP_ENTITY));
        NSGroup group = get(505, g("nsg-1"), ObjectType.NSGROUP);
        assertTrue(guids(group.getMembers()).contains(g("ips-1")));
        // The dynamic membership object's guid is spelled out here: "DynamicMembership:", the
        // manager, ":", and the group id.
        GenericEntity dynamic = get(505, "DynamicMembership:" + MANAGER + ":nsg-1", ObjectType.GENERIC_ENTITY);
        // Expected text built from the criterion fields in this order: target type, tag op, tag,
        // scope op, scope.
        assertEquals("VirtualMachine: Tag EQUALS web Scope EQUALS app", dynamic.getPropertyBag().getProperty("CRITERIA"));
    }

    @Test
    public void ipsecServiceAndSessionStoreRulesAndFindEachOther() throws Exception {
        // Kept in single-quote form and only converted inside the j() calls that embed it. The
        // session reuses it with r-1 renamed to r-2, so the two rules get distinct guids.
        String rule = "{'id': 'r-1', 'display_name': 'r1', 'sources': [{'subnet': '10.0.0.0/24'}],"
                + " 'destinations': [{'subnet': '10.9.0.0/24'}], 'action': 'PROTECT', 'enabled': true}";
        // The service comes first with bypass rule r-1 and an associated session given as
        // local|peer addresses. The session then names the service by id and brings the matching
        // local and peer endpoint attributes.
        run(List.of(p(NSXTIPSecVPNServiceStoreConfigProgram.class, "IPSecVPNServiceEntity"),
                p(NSXTPolicyBasedIPSecVPNSessionStoreConfigProgram.class, "PolicyBasedIPSecVPNSessionEntity")),
                nsxt(506, "IPSecVPNService", "vpn-1",
                j("{'id': 'vpn-1', 'display_name': 'vpn', 'logical_router_id': 'lr-0', 'enabled': true, 'bypass_rules': ["
                        + rule + "]}"), "associated_sessions", b64(NSXTIPSecVPNServiceAssociatedSessions.newBuilder()
                        .addAssociatedSessions("10.0.0.1|192.0.2.1").build())),
                nsxt(506, "PolicyBasedIPSecVPNSession", "s-1",
                j("{'id': 's-1', 'display_name': 'to-dc2', 'ipsec_vpn_service_id': 'vpn-1', 'enabled': true,"
                        + " 'policy_rules': [" + rule.replace("r-1", "r-2") + "]}"),
                "local_endpoint_attr", b64(NSXTIPSecVPNLocalEndpointAttributes.newBuilder().setLocalAddress("10.0.0.1").build()),
                "peer_endpoint_attr", b64(NSXTIPSecVPNPeerEndpointAttributes.newBuilder().setPeerAddress("192.0.2.1").build())));

        NSXTIPSecVPNService service = get(506, g("vpn-1"), ObjectType.NSXT_IPSEC_VPN_SERVICE);
        IPSecVPNPolicyRule bypass = get(506, g("r-1"), ObjectType.IPSEC_VPN_POLICY_RULE);
        assertEquals(Set.of(bypass.getObjectGuid()), guids(service.getBypassRules()));
        // The session is stored under a guid made from its local and peer addresses joined by "-",
        // not under g("s-1").
        NSXTPolicyBasedIPSecVPNSession session = get(506, "IPSecVPNSession:10.0.0.1-192.0.2.1",
                ObjectType.NSXT_POLICY_BASED_IPSEC_VPN_SESSION);
        // The service's session list holds exactly that address-keyed session, so the
        // associated_sessions entry and the session SDM meet on the same guid.
        assertEquals(guids(service.getIpsecVPNSessions()), Set.of(session.getObjectGuid()));
        assertEquals(service.getModelKey(), session.getIpsecVPNService().getModelKey());
        IPSecVPNPolicyRule policyRule = get(506, g("r-2"), ObjectType.IPSEC_VPN_POLICY_RULE);
        // The session's own policy rule r-2 points back at the session as its IPsec VPN config.
        assertEquals(session.getModelKey(), policyRule.getIpsecVPNConfig().getModelKey());
    }

    @Test
    public void computeManagerPointsAtItsVCenter() throws Exception {
        // vcManager(507) is sent before the compute manager so its vCenter exists in the store
        // first.
        run(List.of(VC_STORE, p(NSXTComputeManagerStoreConfigProgram.class, "ComputeManagerEntity")), vcManager(507),
                nsxt(507, "ComputeManager", "cm-1", j("{'id': 'cm-1', 'display_name': 'vc1', 'origin_type': 'vCenter',"
                        + " 'server': '" + VC + "'}")));

        NSXTComputeManager cm = get(507, g("cm-1"), ObjectType.NSXT_COMPUTE_MANAGER);
        // The compute manager's server field equals VC, and the vCenter reference's guid is that
        // same string.
        assertEquals(VC, cm.getVcRef().getObjectGuid());
    }

    @Test
    public void hostFabricNodeMapperAddsTheNodeToItsVCenterHost() throws Exception {
        // the mapping the fabric node program asks for goes on to the mapper
        run(List.of(VC_STORE, p(HostStoreConfigProgram.class, "HostSystem"), p(NSXTFabricNodeStoreConfigProgram.class,
                "NodeEntity"), p(HostFabricNodeMapper.class, "com.pelvanix.model.change.MapHostFabricNode")), vcManager(508),
                vcenter(508, "HostSystem", "{'managerId': '" + VC + "', 'name': 'esx-01', 'mor': {'type': 'HostSystem',"
                        + " 'value': 'host-12'}, 'summary': {'runtime': {'connectionState': 'connected'}}}"),
                nsxt(508, "Node", "fn-1", j("{'id': 'fn-1', 'resource_type': 'HostNode', 'display_name': 'esx-01',"
                        + " 'ip_addresses': ['10.2.0.11'], 'os_type': 'ESXI'}"),
                        "managed_by_server", VC, "discovered_node_id", "host:host-12"));

        // The vCenter host, keyed by its mor value, now lists the NSX-T fabric node.
        HostData host = get(508, vc("host-12"), ObjectType.HOST);
        assertEquals(Set.of(g("fn-1")), guids(host.getNodes()));
    }

    @Test
    public void clusterStatusUpdatesTheManagerNodeOfARecentCluster() throws Exception {
        // Three programs: the manager config, the cluster node config, and one status program
        // subscribed to both the node status and the summary SDM types.
        run(List.of(p(NSXTManagerConfigStoreProgram.class, "NodePropertiesEntity"),
                p(NSXTClusterNodeStoreConfigProgram.class, "ClusterNodeConfigEntity"),
                p(NSXTClusterStatusStoreProgram.class, "ClusterNodeStatusEntity|ClusterStatusSummaryEntity")),
                nsxt(509, "NodeProperties", "nsx1", j("{'product_version': '3.2.0'}"), "ip_address", "10.3.0.20"),
                nsxt(509, "ClusterNodeConfig", "mp-1", j("{'id': 'mp-1', 'display_name': 'mp-1', 'manager_role': {}}"),
                        "cluster_node_info", b64(NSXTClusterNodeInfo.newBuilder().setIpAddress("10.3.0.21")
                                .setVersion("3.2.0").setMgmtClusterStatus("CONNECTED").build())),
                nsxt(509, "ClusterNodeStatus", "mp-1", b64(NSXTClusterNodeInfo.newBuilder().setIpAddress("10.3.0.21")
                        .setVersion("3.2.0").setMgmtClusterStatus("DISCONNECTED").build())),
                // a summary of the cluster goes to its manager
                nsxt("SummaryStatusSDM", 509, "ClusterStatusSummary", "nsx1", b64(ClusterStatusSummary.newBuilder()
                        .setMgmtClusterStatus("STABLE").setControllerClusterStatus("DEGRADED").build())));

        NSXTMPNode node = get(509, g("mp-1"), ObjectType.NSXT_MP_NODE);
        // The later status SDM's DISCONNECTED replaces the CONNECTED stored by the config program.
        assertEquals("DISCONNECTED", node.getMgmtClusterStatus());
        assertEquals("10.3.0.21", node.getIpAddress().getIpAddress());
        // The summary's management cluster status lands on the manager object stored under the
        // MANAGER string itself.
        assertEquals("STABLE", ((NSXTManager) get(509, MANAGER, ObjectType.NSXT_MANAGER)).getMgmtClusterStatus());
    }

    @Test
    public void routerDeviceStoresItsServiceRouterAndRoutesAndStatusAddsBgpNeighbours() throws Exception {
        NSXTLogicalRouterConfig config = NSXTLogicalRouterConfig.newBuilder().setId("lr-0")
                .addComponentInfo(NSXTLRComponentInfo.newBuilder().setComponentId("sr-0")
                        .setComponentType("SERVICE_ROUTER_TIER0").setDisplayName("SR-t0").setHaStatus("ACTIVE")
                        .addLogicalRouterPorts(NSXTLRPortInfo.newBuilder().setId("lrp-up").setDisplayName("uplink")
                                .setResourceType("LogicalRouterUpLinkPort").setIpAddress("192.0.2.2").setPrefixLength("24")))
                .build();
        run(List.of(p(NSXTRouterDeviceStoreConfigProgram.class, "LogicalRouterEntity"),
                p(NSXTRouterDeviceStatusStoreProgram.class, "LogicalRouterStatusEntity")),
                nsxt(510, "LogicalRouter", "lr-0",
                j("{'id': 'lr-0', 'display_name': 't0', 'router_type': 'TIER0', 'edge_cluster_id': 'ec-1'}"),
                "lr_internal_config", b64(config), "nsxt_routes", b64(NSXTRoutesFromEdgeNodes.newBuilder().addRoutes(
                        NSXTRoutes.newBuilder().setEdgeId("edge-1").setSrId("sr-0").addRoute(NSXTRoute.newBuilder()
                                .setLrComponentId("sr-0").setLogicalRouterPortId("lrp-up").setNetwork("0.0.0.0/0")
                                .setNextHop("192.0.2.1").setRouteType("b"))).build())),
                nsxt(510, "LogicalRouterStatus", "lr-0",
                b64(BgpConfiguration.newBuilder().setLocalASNumber("65001").addBgpNeighborsList(
                        com.pelvanix.dp.nsxt.BgpNeighbor.newBuilder().setIpAddress("192.0.2.1").setRemoteAS("65002")
                                .setBgpStatus("ESTABLISHED").addSrStatus(SRStatus.newBuilder().setSrId("sr-0")
                                        .setBgpStatus("ESTABLISHED").setSourceAddress("192.0.2.2"))).build())));

        RouterInterface uplink = get(510, g("lrp-up"), ObjectType.ROUTER_INTERFACE);
        // The uplink's load-balancing state is the ha status ACTIVE of the service router that
        // owns it.
        assertEquals("ACTIVE", uplink.getLbState().getState());
        NSXTRouterDevice router = get(510, g("lr-0"), ObjectType.NSXT_ROUTER_DEVICE);
        // Only one neighbour is sent, so the first element of the neighbour set is the one to
        // check.
        assertEquals("192.0.2.1", router.getRouterConfig().getBgpConfig().getBgpNeighbours().iterator().next()
                .getIpAddress().getIpAddress());
        // The connection guid is built from the service router's guid and a neighbour guid made of
        // the BGP_NEIGHBOR type, the neighbour address and its remote AS.
        assertNotNull(get(510, NSXTGuidCreator.getBgpConnectionGuid(g("sr-0"),
                NSXTGuidCreator.createGuid(ObjectType.BGP_NEIGHBOR, "192.0.2.1", "65002")), ObjectType.BGP_CONNECTION));
        // The route's guid is written out literally from the router's manager, the SR id, the
        // network and the next hop, so any change in how routes are keyed breaks this lookup.
        Route defaultRoute = get(510, "LogicalRouter:" + MANAGER + ":sr-0:SR:Route:0.0.0.0/0/0:192.0.2.1", ObjectType.ROUTE);
        assertTrue(defaultRoute.isDefaultRoute());
        assertEquals("192.0.2.1", defaultRoute.getNextHopIp().getIpAddress());
        // The route also links its next hop address to an endpoint IP entity.
        assertNotNull(defaultRoute.getNextHopEndpointIPEntity());
    }

    @Test
    public void firewallRuleReferencesStoredIpSetServiceAndRawAddress() throws Exception {
        // One source is the stored IPSet ips-1 and the other a raw CIDR. The single service is the
        // stored NSService nss-1.
        String rule = j("{'id': 'rule-1', 'display_name': 'web', 'action': 'ALLOW', 'direction': 'IN_OUT', 'disabled': false,"
                + " 'sources_excluded': false, 'destinations_excluded': false,"
                + " 'sources': [{'target_id': 'ips-1', 'target_type': 'IPSet'}, {'target_id': '10.5.0.0/16',"
                + " 'target_type': 'IPAddress'}], 'services': [{'target_id': 'nss-1', 'target_type': 'NSService'}]}");
        // The rule JSON is nested as a string in the typed wrapper, so it is escaped twice: once
        // by Jackson here and again for text format in nsxt().
        ObjectNode fwRule = JSON.createObjectNode().put("@class", "com.pelvanix.model.vmware.nsxt.NSXTFirewallRule")
                .put("fwRule", rule).put("sectionId", "sec-1").put("stateful", true);
        run(List.of(IPSET_STORE, p(NSServiceStoreConfigProgram.class, "NSServiceEntity"),
                p(NSXTFirewallRuleStoreConfigProgram.class, "FirewallRuleEntity")),
                nsxt(511, "IPSet", "ips-1", j("{'id': 'ips-1', 'display_name': 'web-ips', 'ip_addresses': ['10.0.0.1']}")),
                nsxt(511, "NSService", "nss-1", j("{'id': 'nss-1', 'display_name':"
                + " 'HTTPS', 'nsservice_element': {'resource_type': 'L4PortSetNSService', 'l4_protocol': 'TCP',"
                + " 'destination_ports': ['443']}}")),
                nsxt(511, "FirewallRule", "rule-1", JSON.writeValueAsString(fwRule), "fw_rule_seq_num", "3"));

        NSXTFirewallRuleData data = get(511, g("rule-1"), ObjectType.NSXT_FIREWALL_RULE);
        // The raw CIDR becomes an IP collection whose guid is derived from the rule's guid and the
        // CIDR, so the same CIDR in another rule gets a different collection.
        assertEquals(Set.of(g("ips-1"), IPCollectionStoreUtils.getIpCollectionGuid(g("rule-1"), "10.5.0.0/16")), guids(data.getSources()));
        assertEquals(Set.of(g("nss-1")), guids(data.getServices()));
        // That collection is stored in the runtime group.
        assertNotNull(get(511, IPCollectionStoreUtils.getIpCollectionGuid(g("rule-1"), "10.5.0.0/16"), ObjectType.IP_COLLECTION,
                BaseCoreEntity.PropertyName._runtime.name()));
    }

    @Test
    public void firewallConfigIsStoredAsTheManagersFirewallWithItsRawAddresses() throws Exception {
        String rule = j("{'id': 'rule-1', 'display_name': 'web', 'action': 'ALLOW', 'direction': 'IN', 'disabled': false,"
                + " 'sources_excluded': false, 'destinations_excluded': false,"
                + " 'sources': [{'target_id': '10.5.0.0/16', 'target_type': 'IPAddress'}]}");
        // A firewall config wrapper whose fwRule array holds one entry: the rule JSON as a string
        // plus its section id.
        ObjectNode config = JSON.createObjectNode().put("@class", "com.pelvanix.model.vmware.nsxt.NSXTFirewallConfig");
        config.withArray("fwRule").addObject().put("fwRule", rule).put("sectionId", "sec-1");
        run(List.of(p(NSXTFirewallConfigStoreConfigProgram.class, "FirewallConfigEntity")),
                nsxt(512, "FirewallConfig", "fw", JSON.writeValueAsString(config)));

        // The firewall is stored under g("NSXT_FIREWALL"), not under the SDM's entity id "fw".
        NSXTFirewallConfigData firewall = get(512, g("NSXT_FIREWALL"), ObjectType.NSXT_FIREWALL);
        // Here the raw CIDR's collection guid is g() of the CIDR alone, unlike the per-rule guid
        // of the firewall rule test.
        assertEquals(Set.of(g("10.5.0.0/16")), guids(firewall.getIpCollections()));
        // The section's single rule gives one rule set holding one rule.
        assertEquals(1, firewall.getRuleSets().iterator().next().getRules().size());
    }

    @Test
    public void nsxiAvailabilityOpensAnEventWhileCollectionIsOff() throws Exception {
        // the manager's data source, which the product's API makes, is given in the run's store file
        int objectId = 513001;
        // A store file preloading the manager's NSXT_DATA_SOURCE for customer 513 under the
        // MANAGER guid. Its model key repeats the customer, object id and type number, and its
        // single version is earlier than the input SDM.
        File storeFile = file(".store.json", "{\"objects\": [{\"customer\": 513, \"id\": " + objectId + ", \"guids\": [\""
                + MANAGER + "\"], \"type\": \"NSXT_DATA_SOURCE\", \"versions\": [{\"time\": 1690000000000, \"value\": {"
                + "\"@class\": \"" + NSXTManagerDataSource.class.getName() + "\", \"modelKey\": {\"customerId\": 513, "
                + "\"objectId\": " + objectId + ", \"objectType\": " + ObjectType.NSXT_DATA_SOURCE.getNumber() + "}, "
                + "\"objectGuid\": \"" + MANAGER + "\"}}]}]}");
        // A copy of the example properties with CONFIG_STORE_FILE appended, so the runner loads
        // the data source above before running.
        File properties = file(".properties", new String(Files.readAllBytes(new File("examples/run.properties").toPath()),
                StandardCharsets.UTF_8) + "\nCONFIG_STORE_FILE=" + storeFile.getPath() + "\n");
        File input = file(".sdm.txt", TextFormat.printer().printToString(SelfDescribingMessageDO.newBuilder()
                .setCustomerId(513).setSourceId("collector-1").setTimestamp(1700000000000L).setHashKey(MANAGER)
                .setType("com.pelvanix.model.nsxiAvailability").addPayloads(NSXIAvailabilityStatus.newBuilder()
                        .setManagerId("https://" + MANAGER).setStatus(NSXIAvailabilityStatus.Status.AVAILABLE)
                        .build().toByteString()).build()));
        // Uses the static entry point with properties, program spec and input paths, which returns
        // 0 when the run succeeds. It prints to the same buffer so outputs() can read the run's
        // SDMs.
        assertEquals(0, SDMGraphRunner.run(new String[] {properties.getPath(), p(NSXIAvailabilityStatusSetter.class,
                "com.pelvanix.model.nsxiAvailability"), input.getPath()}, new PrintStream(output, true, "UTF-8")));

        NSXTManagerDataSource source = get(513, MANAGER, ObjectType.NSXT_DATA_SOURCE);
        // The stored data source now has the appliance flag set.
        assertTrue(source.getNsxiApplianceAvailable());
        // Exactly one open/close custom event SDM was put out.
        assertEquals(1, outputs("com.pelvanix.model.event.CustomEventOpenClose").size());
    }

    @Test
    public void loadBalancerStatusReachesItsVirtualServerAndIsItsDevice() throws Exception {
        // the reference updates the load balancer program asks for go on to the reference mapper
        run(List.of(p(NSXTVirtualServerStoreConfigProgram.class, "LbVirtualServerEntity"),
                p(NSXTLoadBalancerStoreConfigProgram.class, "LbServiceEntity"),
                p(GenericReferenceMapperStoreProgram.class, "com.pelvanix.model.update.fieldRef")),
                nsxt(514, "LbVirtualServer", "vs-1", j("{'id': 'vs-1',"
                + " 'display_name': 'web', 'ip_address': '10.0.9.9', 'ip_protocol': 'TCP', 'ports': ['443']}")),
                nsxt(514, "LbService", "lb-1", j("{'id': 'lb-1',"
                + " 'display_name': 'lb', 'size': 'SMALL', 'attachment': {'target_id': 'lr-1', 'target_type': 'LogicalRouter'}}"),
                "lb_service_status", j("{'service_status': 'UP', 'virtual_servers': [{'virtual_server_id': 'vs-1',"
                        + " 'status': 'DOWN'}]}")));

        NSXTVirtualServer server = get(514, g("vs-1"), ObjectType.NSXT_VIRTUAL_SERVER);
        // The virtual server's own JSON has no status; DOWN comes from the load balancer's status
        // SDM.
        assertEquals("DOWN", server.getStatus());
        // The device is found through the virtual server's reference, so the guid need not be
        // rebuilt here.
        LBCoreDevice device = get(514, server.getLbDevice().getObjectGuid(), ObjectType.NSXT_LOAD_BALANCER);
        // the pool program reads a pool's device as a generic LB device
        assertEquals("lb", device.getName());
    }

    @Test
    public void vifAttachesItsVCenterNicToTheLogicalPortAndItsSwitchNetwork() throws Exception {
        // the vCenter's VM with its NIC 4000, then the switch, its port and the VIF of the NIC on it; the
        // layer 2 mapping the VIF program asks for goes on to the mapper
        run(List.of(VC_STORE, p(VirtualMachineStoreConfigProgram.class, "VirtualMachine"), LS_STORE, LP_STORE,
                p(NSXTVIFStoreConfigProgram.class, "VirtualNetworkInterfaceEntity"),
                p(NNICLayer2Mapper.class, "com.pelvanix.model.change.MapNNICLayer2")), vcManager(515),
                vcenter(515, "VirtualMachine", "{'managerId': '" + VC + "', 'name': 'vm1', 'mor': {'type': 'VirtualMachine',"
                        + " 'value': 'vm-1'}, 'config': {'instanceUuid': 'uuid-1', 'hardware': {'numCPU': 1, 'memoryMB': 1024,"
                        + " 'device': [{'_typeName': 'VirtualVmxnet3', 'key': 4000, 'deviceInfo': {'label': 'Network adapter 1'},"
                        + " 'macAddress': '00:50:56:00:00:01', 'connectable': {'connected': true}}]}},"
                        + " 'runtime': {'connectionState': 'connected', 'powerState': 'poweredOn'}, 'guest': {}, 'summary': {}}"),
                nsxt(515, "LogicalSwitch", "ls-1", LOGICAL_SWITCH),
                nsxt(515, "LogicalPort", "ls-1", b64(LogicalPorts.newBuilder().addLports(j("{'id': 'lp-1',"
                        + " 'logical_switch_id': 'ls-1', 'attachment': {'id': 'att-1', 'attachment_type': 'VIF'}}")).build())),
                nsxt(515, "VirtualNetworkInterface", "vif-1", b64(Vif.newBuilder()
                        .setJsonVif(j("{'external_id': 'vif-1', 'host_id': 'fn-1', 'device_key': '4000', 'lport_attachment_id': 'att-1'}"))
                        .setManagedByServer(VC).setInstanceUuid("uuid-1")
                        .addLportAttachments(LogicalPortAttachment.newBuilder().setLportId("lp-1").setVifType("PARENT")).build())));

        // The vNIC guid is made from the VM's vCenter guid and the device key "4000", the same key
        // as the VIF's device_key.
        Vnic attached = get(515, ProgramFunctions.getServerNetworkInterfaceObjectGuid(vc("vm-1"), "4000"), ObjectType.VNIC);
        assertEquals(g("lp-1"), attached.getLp().getObjectGuid());
        NSXTLayer2Network l2 = get(515, g("ls-1"), ObjectType.NSXT_L2_NETWORK);
        // The vNIC carries both the logical port lp-1 and the switch's layer 2 network.
        assertEquals(l2.getModelKey(), attached.getLayer2Network().getModelKey());
        // The network's vNIC list holds exactly this one vNIC.
        assertEquals(Set.of(attached.getModelKey()), l2.getVnics().stream().map(Reference::getModelKey).collect(Collectors.toSet()));
    }

    @Test
    public void vifNamingNoManagerTypeAfterAnAwsVifAttachesItsVCenterNic() throws Exception {
        // with NSX cloud on, an AWS-managed VIF comes first; the vCenter VIF after it names no manager type
        System.setProperty("policy.features.NSXT_NSX_CLOUD", "true");
        try {
            // Same setup as the previous VIF test, without the layer 2 mapper. An extra VIF comes
            // before the vCenter one, with manager_type "aws" and an account-style
            // managed_by_server.
            run(List.of(VC_STORE, p(VirtualMachineStoreConfigProgram.class, "VirtualMachine"), LS_STORE, LP_STORE,
                    p(NSXTVIFStoreConfigProgram.class, "VirtualNetworkInterfaceEntity")), vcManager(516),
                    vcenter(516, "VirtualMachine", "{'managerId': '" + VC + "', 'name': 'vm1', 'mor': {'type': 'VirtualMachine',"
                            + " 'value': 'vm-1'}, 'config': {'instanceUuid': 'uuid-1', 'hardware': {'numCPU': 1, 'memoryMB': 1024,"
                            + " 'device': [{'_typeName': 'VirtualVmxnet3', 'key': 4000, 'deviceInfo': {'label': 'Network adapter 1'},"
                            + " 'macAddress': '00:50:56:00:00:01', 'connectable': {'connected': true}}]}},"
                            + " 'runtime': {'connectionState': 'connected', 'powerState': 'poweredOn'}, 'guest': {}, 'summary': {}}"),
                    nsxt(516, "LogicalSwitch", "ls-1", LOGICAL_SWITCH),
                    nsxt(516, "LogicalPort", "ls-1", b64(LogicalPorts.newBuilder().addLports(j("{'id': 'lp-1',"
                            + " 'logical_switch_id': 'ls-1', 'attachment': {'id': 'att-1', 'attachment_type': 'VIF'}}")).build())),
                    nsxt(516, "VirtualNetworkInterface", "vif-9", b64(Vif.newBuilder()
                            .setJsonVif(j("{'external_id': 'eni-9', 'owner_vm_id': 'i-9', 'lport_attachment_id': 'att-9'}")).build()),
                            "manager_type", "aws", "managed_by_server", "111122223333"),
                    nsxt(516, "VirtualNetworkInterface", "vif-1", b64(Vif.newBuilder()
                            .setJsonVif(j("{'external_id': 'vif-1', 'host_id': 'fn-1', 'device_key': '4000', 'lport_attachment_id': 'att-1'}"))
                            .setManagedByServer(VC).setInstanceUuid("uuid-1")
                            .addLportAttachments(LogicalPortAttachment.newBuilder().setLportId("lp-1").setVifType("PARENT")).build())));
        } finally {
            System.clearProperty("policy.features.NSXT_NSX_CLOUD");
        }

        // The vCenter NIC still gets its logical port even though an AWS VIF was handled first.
        Vnic attached = get(516, ProgramFunctions.getServerNetworkInterfaceObjectGuid(vc("vm-1"), "4000"), ObjectType.VNIC);
        assertEquals(g("lp-1"), attached.getLp().getObjectGuid());
    }

    /** A logical port reported again attached to a VIF instead of a router no longer refers to the router interface. */
    @Test
    public void logicalPortMovedFromARouterToAVifLosesItsRouterInterface() throws Exception {
        // The port first attaches to router port lrp-3 and is created by 'admin'.
        String routerPort = j("{'id': 'lp-3', 'display_name': 'p3', 'logical_switch_id': 'ls-1', 'admin_state': 'UP',"
                + " '_create_user': 'admin', 'attachment': {'id': 'lrp-3', 'attachment_type': 'LOGICALROUTER'}}");
        // The replace target must match j()'s output exactly, spaces included. If it did not,
        // vifPort would equal routerPort and the test would send the router port twice.
        String vifPort = routerPort.replace("{\"id\": \"lrp-3\", \"attachment_type\": \"LOGICALROUTER\"}",
                "{\"id\": \"vif-3\", \"attachment_type\": \"VIF\"}");
        // Both port SDMs share entity id and hashKey ls-1. The second is moved 60000 ms (one
        // minute) later by editing its timestamp text, so it is stored as a newer version.
        run(List.of(LS_STORE, LP_STORE), nsxt(5508, "LogicalSwitch", "ls-1", LOGICAL_SWITCH),
                nsxt(5508, "LogicalPort", "ls-1", b64(LogicalPorts.newBuilder().addLports(routerPort).build())),
                nsxt(5508, "LogicalPort", "ls-1", b64(LogicalPorts.newBuilder().addLports(vifPort).build()))
                        .replace("timestamp: 1700000000000", "timestamp: 1700000060000"));

        NSXTLogicalPort port = get(5508, g("lp-3"), ObjectType.NSXT_LOGICAL_PORT);
        // The newest version shows the VIF attachment.
        assertEquals("VIF", port.getAttachmentType());
        // The reference to the router interface from the first version is gone.
        assertNull(port.getNumberedInterface());
    }

    @Test
    public void routerKeepsItsBgpConnectionsWhenTheNeighbourStatusCallFails() throws Exception {
        // The same tier-0 router and service router as the earlier BGP test.
        NSXTLogicalRouterConfig config = NSXTLogicalRouterConfig.newBuilder().setId("lr-0")
                .addComponentInfo(NSXTLRComponentInfo.newBuilder().setComponentId("sr-0")
                        .setComponentType("SERVICE_ROUTER_TIER0").setDisplayName("SR-t0").setHaStatus("ACTIVE")
                        .addLogicalRouterPorts(NSXTLRPortInfo.newBuilder().setId("lrp-up").setDisplayName("uplink")
                                .setResourceType("LogicalRouterUpLinkPort").setIpAddress("192.0.2.2").setPrefixLength("24")))
                .build();
        // Kept as a builder, not built, so the second run can reuse it with the neighbours cleared
        // and a failed API status.
        BgpConfiguration.Builder status = BgpConfiguration.newBuilder().setLocalASNumber("65001").addBgpNeighborsList(
                com.pelvanix.dp.nsxt.BgpNeighbor.newBuilder().setIpAddress("192.0.2.1").setRemoteAS("65002")
                        .setBgpStatus("ESTABLISHED").addSrStatus(SRStatus.newBuilder().setSrId("sr-0")
                                .setBgpStatus("ESTABLISHED").setSourceAddress("192.0.2.2")));
        String statusProgram = p(NSXTRouterDeviceStatusStoreProgram.class, "LogicalRouterStatusEntity");
        // First run stores the router and then its ESTABLISHED neighbour from sr-0.
        run(List.of(p(NSXTRouterDeviceStoreConfigProgram.class, "LogicalRouterEntity"), statusProgram),
                nsxt(4161, "LogicalRouter", "lr-0",
                j("{'id': 'lr-0', 'display_name': 't0', 'router_type': 'TIER0', 'edge_cluster_id': 'ec-1'}"),
                "lr_internal_config", b64(config)),
                nsxt(4161, "LogicalRouterStatus", "lr-0", b64(status.build())));
        // The connection guid, rebuilt the same way as in the earlier router test.
        String connection = NSXTGuidCreator.getBgpConnectionGuid(g("sr-0"),
                NSXTGuidCreator.createGuid(ObjectType.BGP_NEIGHBOR, "192.0.2.1", "65002"));
        assertEquals(Set.of(connection), guids(((NSXTRouterDevice) get(4161, g("lr-0"), ObjectType.NSXT_ROUTER_DEVICE))
                .getBgpConnections()));

        // a minute later the status call fails: the neighbours are not known, so the connection stays
        run(List.of(statusProgram), nsxt(4161, "LogicalRouterStatus", "lr-0", b64(status.clearBgpNeighborsList()
                .setBgpNeighborApiStatus(BgpConfiguration.ApiStatus.STATUS_FAIL).build()))
                .replace("timestamp: 1700000000000", "timestamp: 1700000060000"));
        // Still exactly the one connection after the failed status.
        assertEquals(Set.of(connection), guids(((NSXTRouterDevice) get(4161, g("lr-0"), ObjectType.NSXT_ROUTER_DEVICE))
                .getBgpConnections()));
    }

    @Test
    public void hostTransportNodeKeepsTheVtepVmknicItsVCenterHostHas() throws Exception {
        // the vCenter host with its VTEP vmk1 and the fabric node on it; the transport node's VTEP is that vmk1
        run(List.of(VC_STORE, p(HostStoreConfigProgram.class, "HostSystem"), p(NSXTFabricNodeStoreConfigProgram.class,
                "NodeEntity"), p(HostFabricNodeMapper.class, "com.pelvanix.model.change.MapHostFabricNode"), TN_STORE),
                vcManager(4169),
                vcenter(4169, "HostSystem", "{'managerId': '" + VC + "', 'name': 'esx-01', 'mor': {'type': 'HostSystem',"
                        + " 'value': 'host-12'}, 'config': {'network': {'vnic': [{'device': 'vmk1', 'portgroup': 'vtep-pg',"
                        + " 'spec': {'mac': '00:50:56:6a:11:01', 'mtu': 1600, 'ip': {'ipAddress': '172.16.8.11',"
                        + " 'subnetMask': '255.255.255.0'}}}]}}, 'summary': {'runtime': {'connectionState': 'connected'}}}"),
                nsxt(4169, "Node", "fn-1", j("{'id': 'fn-1', 'resource_type': 'HostNode', 'display_name': 'esx-01',"
                        + " 'ip_addresses': ['10.2.0.11'], 'os_type': 'ESXI'}"),
                        "managed_by_server", VC, "discovered_node_id", "host:host-12"),
                nsxt(4169, "TransportNode", "fn-1", j("{'id': 'fn-1', 'display_name': 'esx-01', 'transport_zone_endpoints': []}"),
                        "node_interfaces", b64(NSXTNodeInterfaces.newBuilder().addVtep(NSXTVtep.newBuilder()
                                .setDeviceName("vmk1").setHostSwitchName("nvds-1").setIpAddress("172.16.8.11")
                                .setInterfaceJson(j("{'interface_id': 'vmk1', 'interface_type': 'VIRTUAL', 'mtu': 1600,"
                                        + " 'link_status': 'UP', 'admin_status': 'UP'}"))).build())));

        // Read as the fabric node under g("fn-1"), the guid the transport node shares.
        NSXTFabricNode node = get(4169, g("fn-1"), ObjectType.NSXT_FABRIC_NODE);
        // The expected vmknic guid is built from the host's vCenter guid and the device name vmk1.
        assertEquals(Set.of(ProgramFunctions.getServerNetworkInterfaceObjectGuid(vc("host-12"), "vmk1")),
                guids(node.getVmknics()));
    }
}
