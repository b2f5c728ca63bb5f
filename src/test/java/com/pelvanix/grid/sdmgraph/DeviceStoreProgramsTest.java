/*
 * Runs device store programs through SDMGraphRunner, each on vendor objects shaped as the
 * collector sends them, then reads back what they stored. The programs cover SD-WAN edges,
 * switches, blade enclosures, generic devices and firewalls. Helpers build SDMs whose payload is
 * JSON text, raw protobuf bytes, or JSON carrying Base64 protobuf. input writes them as
 * text-format protobufs joined by "---" lines, and run starts each "program=type" spec, runs the
 * file and requires zero failures. Reads go through a new SessionUtils, or through
 * ConfigStoreUtils for denormalized objects, at a time just under Long.MAX_VALUE. Several tests
 * send one entity twice, the second with a later timestamp, to check that the newer report
 * replaces fields set by the earlier one.
 */
package com.pelvanix.grid.sdmgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.pelvanix.dp.velocloud.SegmentData;
import com.pelvanix.dp.velocloud.VeloCloudEdgeConfigData;
import com.pelvanix.dp.velocloud.VeloCloudEdgeDeviceSettings;
import com.pelvanix.dp.velocloud.VeloCloudEdgeLanData;
import com.pelvanix.dp.velocloud.VeloCloudEdgeLanNetworks;
import com.pelvanix.dp.velocloud.VeloCloudEdgeLink;
import com.pelvanix.dp.velocloud.VeloCloudEdgeLinkData;
import com.pelvanix.dp.velocloud.VeloCloudEdgeSegments;
import com.pelvanix.dp.flow.SDWANLinkAppData;
import com.pelvanix.dp.flow.SDWanDestinationServiceKey;
import com.pelvanix.dp.flow.VeloCloudTunnelTupleInfo;
import com.pelvanix.dp.velocloud.VeloCloudAppData;
import com.pelvanix.dp.velocloud.VeloCloudBatchedAppData;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.cisco.core.CiscoN5KDevice;
import com.pelvanix.model.cisco.core.ucs.CiscoUCSChassis;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.L3SwitchDeviceRuntime;
import com.pelvanix.model.core.MacAddressRow;
import com.pelvanix.model.core.NativeVlanTaggingModes;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.VeloCloudLinkApplicationDO;
import com.pelvanix.model.denormalized.VeloCloudTunnelDO;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.firewall.GenericFirewallEntity;
import com.pelvanix.model.firewall.core.GenericFirewallDeviceData;
import com.pelvanix.model.firewall.core.GenericFirewallDeviceGroupData;
import com.pelvanix.model.firewall.core.GenericFirewallGroupData;
import com.pelvanix.model.firewall.core.GenericFirewallGroupRuntime;
import com.pelvanix.common.utils.GzipCompressionUtils;
import com.pelvanix.model.genericdevice.BGPType;
import com.pelvanix.model.genericdevice.BgpNeighbor;
import com.pelvanix.model.genericdevice.BgpPeeringConfig;
import com.pelvanix.model.genericdevice.CommonProps;
import com.pelvanix.model.genericdevice.IPAddress;
import com.pelvanix.model.genericdevice.LBPoolMember;
import com.pelvanix.model.genericdevice.LogicalRouter;
import com.pelvanix.model.genericdevice.NetworkInterfaceProps;
import com.pelvanix.model.genericdevice.ObjectReference;
import com.pelvanix.model.genericdeviceevent.NetworkDeviceEvent;
import com.pelvanix.model.genericlb.core.LBCorePoolMember;
import com.pelvanix.model.genericdeviceevent.PlatformType;
import com.pelvanix.model.pan.core.PANAddressRuntime;
import com.pelvanix.model.pan.core.PANLogicalDevice;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.sdwan.velocloud.VeloCloudEdge;
import com.pelvanix.model.sdwan.velocloud.VeloCloudEdgeDestinationService;
import com.pelvanix.model.sdwan.velocloud.VeloCloudLink;
import com.pelvanix.model.veriflow.core.serialization.GenericVeriflowEntity;
import com.pelvanix.model.veriflow.serialization.GenericVeriflowCatalog;
import com.pelvanix.model.vmware.nsx.core.LogicalRouterRuntimeInfo;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.programs.store.juniper.exswitch.mapper.JuniperBgpNeighbourshipMapper;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.Configuration;
import org.junit.Test;

/**
 * Runs the device store programs (SD-WAN, switches, blade enclosures, generic devices, firewalls)
 * through the start on a vendor object each, the way the collector sends it.
 */
public class DeviceStoreProgramsTest {

    /**
     * Names of the two property groups, passed to get to read either the canonical config or the
     * runtime state of one guid.
     */
    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();
    private static final String RUNTIME = BaseCoreEntity.PropertyName._runtime.name();

    /**
     * Collects the runner's printed output, keeping it off the console. JUnit 4 makes a new
     * instance for each test method, so each test gets an empty buffer.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /**
     * Reads examples/run.properties and starts one program per spec, in the order given. The tests
     * list a program first when a later one looks up what it stores, as EDGE_PROGRAM comes before
     * the tunnel and link-application programs.
     */
    private SDMGraphRunner runner(String... programs) throws Exception {
        Configuration properties = SDMGraphRunner.readProperties(new File("examples/run.properties"));
        SDMGraphRunner runner = new SDMGraphRunner(new PrintStream(output, true, "UTF-8"));
        for (String program : programs) {
            runner.start(program, properties);
        }
        return runner;
    }

    /**
     * The MEMORY config store. Both the session reads and the direct ConfigStoreUtils and
     * getObjectId reads go through it, and the checks rely on it being where the runner's programs
     * wrote.
     */
    private static ConfigStore store() {
        return ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
    }

    /**
     * A session over that store as of the given time. get and the getModelKey lookups pass a time
     * just under Long.MAX_VALUE, so every SDM timestamp used here falls below it.
     */
    private static SessionUtils session(long time) {
        return new SessionUtils(SessionFactory.getInstance().getVersionMaxTimeSession(store(),
                DataModelFactory.createFromResources(), time, new ChangeEventQueue()));
    }

    /** One SDM of the customer, of the type the collector sends. */
    private static SelfDescribingMessageDO sdm(int customerId, String type, ByteString payload) {
        // The hash key is set to the type, and the timestamp is fixed. Tests that need an ordered
        // second report change the timestamp through toBuilder.
        return SelfDescribingMessageDO.newBuilder().setCustomerId(customerId).setSourceId("collector-1")
                .setTimestamp(1700000000000L).setHashKey(type).setType(type).addPayloads(payload).build();
    }

    /**
     * Wraps JSON text as the single payload, as UTF-8 bytes.
     */
    private static SelfDescribingMessageDO json(int customerId, String type, String json) {
        return sdm(customerId, type, ByteString.copyFromUtf8(json));
    }

    /** A store program (below com.pelvanix.programs.store) that takes the SDMs of the type. */
    private static String store(String program, String type) {
        // For example, store("velocloud.VeloCloudEdgeStoreConfigProgram", "VeloCloudEdge") gives
        // the full class name under com.pelvanix.programs.store, then "=", then the type, the spec
        // form the runner starts.
        return "com.pelvanix.programs.store." + program + "=" + type;
    }

    /** @return an input file of the SDMs, as the start reads it */
    private static File input(List<SelfDescribingMessageDO> sdms) throws Exception {
        File input = File.createTempFile("devices", ".sdm.txt");
        // The file is removed at JVM exit, after the run has read it.
        input.deleteOnExit();
        // Each SDM is printed in protobuf text format, and the SDMs are joined by "---" lines, the
        // form readSDMs reads back in the same order.
        Files.write(input.toPath(), sdms.stream().map(TextFormat.printer()::printToString)
                .collect(Collectors.joining("---\n")).getBytes(StandardCharsets.UTF_8));
        // Returned, not run, so the tests that call SDMGraphRunner.run with their own properties
        // can pass the same file by path.
        return input;
    }

    /** Runs the programs (each routed by the SDM types it takes) in one run on the SDMs; none may fail. */
    private void run(List<SelfDescribingMessageDO> sdms, String... programs) throws Exception {
        SDMGraphRunner runner = runner(programs);
        runner.run(SDMGraphRunner.readSDMs(input(sdms)));
        // A failing SDM is counted, not thrown. The one test that expects a failure builds its own
        // runner instead of calling this method.
        assertEquals(0, runner.failures());
    }

    /** Runs the store program on one SDM of the customer. */
    private void run(String program, int customerId, String type, ByteString payload) throws Exception {
        // One SDM, one program, routed by that SDM's own type.
        run(Collections.singletonList(sdm(customerId, type, payload)), store(program, type));
    }

    private void runJson(String program, int customerId, String type, String json) throws Exception {
        run(program, customerId, type, ByteString.copyFromUtf8(json));
    }

    /**
     * Returns the stored object as Object, so each test casts it to the model type it expects.
     */
    private static Object get(int customerId, String guid, ObjectType type, String group) throws Exception {
        return session(Long.MAX_VALUE - 1).get(customerId, guid, type, group).get();
    }

    /** The guid the store programs give an object known by an id within a manager. */
    private static String guid(String managerId, String id) {
        // The guid of an object known by an id within a manager, built by GenericGuid. The tests
        // compare against this rather than spelling the format out, so a change in GenericGuid's
        // format changes the expected guids with it.
        return new GenericGuid(id, managerId).getGuid();
    }

    /**
     * A protobuf message's bytes in Base64, the form the JSON wrappers carry protobuf payloads in.
     */
    private static String base64(Message message) {
        return Base64.getEncoder().encodeToString(message.toByteArray());
    }

    /**
     * The edge's entity id: the enterprise id 9 in brackets, then the logical id with dashes.
     * edge() gives the same logical id without dashes, and the edge, link and LAN guids are built
     * from the manager id followed by this string.
     */
    private static final String EDGE_ID = "[9]-[0a1b2c3d-4e5f-6071-8293-a4b5c6d7e8f9]";

    /**
     * The edge program, routed on VeloCloudEdge SDMs. The tunnel and link-application tests start
     * it first so the link they resolve is stored.
     */
    private static final String EDGE_PROGRAM = store("velocloud.VeloCloudEdgeStoreConfigProgram", "VeloCloudEdge");

    /** An SD-WAN edge with one WAN link (internal id ...0101) and one LAN network on VLAN 1. */
    private static SelfDescribingMessageDO edge() {
        // Edge 17 named branch-1 in enterprise 9, connected, with profile 5. The test without a
        // profile omits setProfileId.
        VeloCloudEdgeConfigData edge = VeloCloudEdgeConfigData.newBuilder().setId(17).setName("branch-1")
                .setEnterpriseId(9).setLogicalId("0a1b2c3d4e5f60718293a4b5c6d7e8f9").setEdgeState("CONNECTED")
                .setProfileId(5).build();
        // One WAN link, id 101, on interface GE3. Its internal id ends in ...0101, which the
        // tunnel and link-application tests give again as 16 raw bytes.
        VeloCloudEdgeLink links = VeloCloudEdgeLink.newBuilder().addLinkData(VeloCloudEdgeLinkData.newBuilder()
                .setId(101).setInternalId("00000000-0000-0000-0000-000000000101").setDisplayName("ISP-A")
                .setInterface("GE3").setIpAddress("203.0.113.10").setIsp("ISP-A").setState("STABLE")).build();
        // Segment 0 and one LAN network on VLAN 1 in that segment, with a /24 on interface GE1.
        VeloCloudEdgeDeviceSettings settings = VeloCloudEdgeDeviceSettings.newBuilder()
                .addEdgeSegments(VeloCloudEdgeSegments.newBuilder().setSegment(SegmentData.newBuilder().setId(0)))
                .setLanData(
                VeloCloudEdgeLanData.newBuilder().addLanNetworks(VeloCloudEdgeLanNetworks.newBuilder().setVlanId(1)
                        .setName("Corporate").setSegmentId(0).setCidrIp("10.1.1.1").setCidrPrefix(24)
                        .addInterfaces("GE1"))).build();
        String edgeId = EDGE_ID;
        // The edge data goes into entityData, and the device settings and link config go into
        // associatedEntities under the keys DeviceSettings and LinkConfig. Each value is Base64
        // protobuf inside the JSON text.
        return json(7, "VeloCloudEdge", "{\"managerId\": \"https://vco.example/portal\", \"entityId\": \"" + edgeId + "\", \"entityType\": "
                        + "\"VeloCloudEdge\", \"entityData\": \"" + base64(edge) + "\", \"associatedEntities\": ["
                        + "{\"key\": \"DeviceSettings\", \"value\": \"" + base64(settings) + "\"}, "
                        + "{\"key\": \"LinkConfig\", \"value\": \"" + base64(links) + "\"}]}");
    }

    @Test
    public void veloCloudEdgeStoresItsLinkUnderItsIspAndItsLanNetworkByVlan() throws Exception {
        // Only the edge program runs. From the one edge SDM it stores the edge, its link and its
        // LAN network.
        run(Collections.singletonList(edge()), EDGE_PROGRAM);
        String edgeId = EDGE_ID;

        // The link guid is the bracketed manager id, the edge id, the bracketed link internal id
        // and a bracketed type tag, all in the form the program builds.
        VeloCloudLink link = (VeloCloudLink) get(7, "[https://vco.example/portal]-" + edgeId
                + "-[00000000-0000-0000-0000-000000000101]-[1207]", ObjectType.VELOCLOUD_LINK, CANONICAL);
        // The link's name joins the edge name, the link's display name and its interface, each in
        // brackets.
        assertEquals("[branch-1]-[ISP-A]-[GE3]", link.getName());
        // no alias is known for the ISP: it goes under its own name in lower case
        assertEquals("ISP:isp-a", link.getIspRef().getObjectGuid());
        // The edge itself is read under the manager id, the edge id and its own bracketed tag.
        VeloCloudEdge device = (VeloCloudEdge) get(7, "[https://vco.example/portal]-" + edgeId + "-[1203]",
                ObjectType.VELOCLOUD_EDGE, CANONICAL);
        // The LAN network is referenced as the manager id, the edge id and "-vlan-" with the VLAN
        // id 1.
        assertEquals("[https://vco.example/portal]-" + edgeId + "-vlan-1",
                device.getLayer2Networks().iterator().next().getObjectGuid());
    }

    /**
     * The data goes into the JSON text unescaped, so callers pass it already JSON-escaped. In the
     * Java source, \\\" becomes \" in the JSON, a quote inside a string, and \\n becomes \n, a
     * newline escape.
     */
    private static SelfDescribingMessageDO switchEntity(String managerId, String entityType, String entityId,
            String data) {
        return json(3, "SwitchEntity", "{\"managerId\": \"" + managerId + "\", \"entityType\": \"" + entityType
                + "\", \"entityId\": \"" + entityId + "\", \"entityData\": \"" + data + "\"}");
    }

    private void runSwitchEntity(String program, String managerId, String entityType, String entityId, String data)
            throws Exception {
        // Runs one switch SDM through the program, routed on the shared SwitchEntity type.
        run(Collections.singletonList(switchEntity(managerId, entityType, entityId, data)), store(program, "SwitchEntity"));
    }

    @Test
    public void aristaSwitchHostnameOutputNamesItsDevice() throws Exception {
        // The manager id and the entity id are both the switch's address. A Hostname record's data
        // is JSON holding the hostname, serial number and version.
        runSwitchEntity("arista.eosswitch.AristaL3SwitchEntityStoreConfigProgram", "10.0.0.5", "Hostname", "10.0.0.5",
                "{\\\"hostname\\\": \\\"arista-1\\\", \\\"serialNumber\\\": \\\"JPE123\\\", \\\"version\\\": \\\"4.20.1F\\\"}");

        // Switch device guids take the form "[manager id]-[entity id]".
        CiscoL3SwitchDevice device = (CiscoL3SwitchDevice) get(3, "[10.0.0.5]-[10.0.0.5]", ObjectType.CISCO_L3SWITCH_DEVICE,
                CANONICAL);
        assertEquals("arista-1", device.getHostname());
        assertEquals("JPE123", device.getSerial());
        // The payload gives no operating-system name. The check expects the program to set this
        // value for the switch type.
        assertEquals("Arista EOS", device.getOsFullName());
        // The manager reference is the bare manager id, not a bracketed guid.
        assertEquals("10.0.0.5", device.getManager().getObjectGuid());
    }

    @Test
    public void force10RunningConfigNamesItsSwitch() throws Exception {
        // Raw running-config text, one statement per escaped newline. The hostname line names the
        // switch, and the stack-unit provision line gives its model.
        runSwitchEntity("force10.Force10L3SwitchStoreProgram", "10.0.0.8", "RunningConfig", "running",
                "!\\nhostname f10-mxl-1\\n!\\nstack-unit 0 provision MXL-10/40GbE\\n");

        CiscoL3SwitchDevice device = (CiscoL3SwitchDevice) get(3, "[10.0.0.8]-[10.0.0.8]", ObjectType.CISCO_L3SWITCH_DEVICE,
                CANONICAL);
        assertEquals("f10-mxl-1", device.getHostname());
        // The model is the last word of the stack-unit provision line.
        assertEquals("MXL-10/40GbE", device.getModel());
    }

    @Test
    public void n5kHostnameOutputStoresItsDevice() throws Exception {
        // XML show output held in a JSON field, itself inside the SDM's JSON text, so its quotes
        // are escaped twice.
        runSwitchEntity("cisco.n5k.CiscoN5KEntityStoreConfigProgram", "10.0.0.10", "Hostname", "10.0.0.10",
                "{\\\"Hostname\\\": \\\"<show><hostname>n5k-1</hostname><sys_ver_str>7.3(2)N1(1)</sys_ver_str></show>\\\"}");

        CiscoN5KDevice device = (CiscoN5KDevice) get(3, "[10.0.0.10]-[10.0.0.10]", ObjectType.CISCO_N5K_DEVICE,
                CANONICAL);
        assertEquals("n5k-1", device.getHostname());
        // The version is read from sys_ver_str in the same XML.
        assertEquals("7.3(2)N1(1)", device.getVersion());
    }

    /** An N5K switch and its port Eth1/(port), as the collector sends them. */
    private static List<SelfDescribingMessageDO> n5kPort(String managerId, String port) {
        // Two SDMs: the switch's Hostname record, then one interface record. The entity id uses
        // the short Eth1/ prefix while the XML names the long Ethernet1/ form, and the stored port
        // guid uses the entity id.
        return Arrays.asList(switchEntity(managerId, "Hostname", managerId, "{\\\"Hostname\\\": \\\"<show><hostname>"
                        + "n5k</hostname></show>\\\"}"),
                switchEntity(managerId, "EthernetInterface", "Eth1/" + port, "{\\\"InterfaceDetails\\\": \\\"<show>"
                        + "<TABLE_interface><ROW_interface><interface>Ethernet1/" + port + "</interface><state>up</state>"
                        + "<eth_mtu>9216</eth_mtu></ROW_interface></TABLE_interface></show>\\\"}"));
    }

    /**
     * The switch program these port tests route on SwitchEntity, started alone or ahead of the
     * other programs.
     */
    private static final String N5K_STORE = store("cisco.n5k.CiscoN5KEntityStoreConfigProgram", "SwitchEntity");

    @Test
    public void n5kMacTableIsStoredOnTheSwitchRuntimeWithItsPort() throws Exception {
        // Copied into an ArrayList because Arrays.asList returns a fixed-size list, which would
        // throw on add.
        List<SelfDescribingMessageDO> sdms = new java.util.ArrayList<>(n5kPort("10.0.0.11", "5"));
        // MAC table text: a header row, then one row marked with an asterisk, for VLAN 10, a
        // dynamic MAC entry, on port Eth1/5.
        sdms.add(switchEntity("10.0.0.11", "MacAddTable", "10.0.0.11", "   VLAN     MAC Address      Type      age     Secure"
                + " NTFY Ports\\n* 10       0050.5601.0001   dynamic  0         F      F    Eth1/5\\n"));
        run(sdms, N5K_STORE);

        // The MAC table is kept in the switch device's runtime group, not in its canonical one.
        L3SwitchDeviceRuntime runtime = (L3SwitchDeviceRuntime) get(3, "[10.0.0.11]-[10.0.0.11]",
                ObjectType.CISCO_N5K_DEVICE, RUNTIME);
        // The single table row is the first one.
        MacAddressRow row = runtime.getMacAddTable().getRows().get(0);
        assertEquals("0050.5601.0001", row.getMac());
        SwitchPort port = (SwitchPort) get(3, "[10.0.0.11]-[Eth1/5]", ObjectType.SWITCH_PORT, CANONICAL);
        // The row's port reference must be the same model key as the port the interface SDM
        // stored, so the MAC table is tied to that port and not to a copy.
        assertEquals(port.getModelKey(), row.getSwitchPort().getModelKey());
    }

    /**
     * The SDM type that both the interface program and the catalog program are routed on.
     */
    private static final String VERIFLOW = "com.pelvanix.model.veriflow.GenericVeriflowEntity.inventory";

    /** A path-verification record of a Nexus 9000 collector source; a null manager id is left unset. */
    private static SelfDescribingMessageDO veriflow(String managerId, String entityType, String entityId, String payload) {
        // A path-verification record with the vendor cisco, the entity type and id, and the
        // payload.
        GenericVeriflowEntity.Builder entity = GenericVeriflowEntity.newBuilder().setVendor("cisco")
                .setEntityType(entityType).setEntityId(entityId).setPayload(payload);
        // The manager id is set only when given. Left unset, the protobuf field keeps its default,
        // which the catalog test relies on.
        if (managerId != null) {
            entity.setManagerId(managerId);
        }
        // Customer 3, like the switch SDMs, with the collector source id replaced so the record
        // reads as coming from that source.
        return sdm(3, VERIFLOW, entity.build().toByteString()).toBuilder().setSourceId("CISCON9K_vf").build();
    }

    /** An interface record with no allowed VLANs still sets its port's native VLAN tagging. */
    @Test
    public void veriflowInterfaceSetsTheNativeVlanAndItsTaggingOnItsPort() throws Exception {
        List<SelfDescribingMessageDO> sdms = new java.util.ArrayList<>(n5kPort("10.0.0.12", "6"));
        // A trunk interface with native VLAN 96 and no allowed-VLAN list. The entity id uses the
        // long Ethernet1/6 name, while the port was stored under Eth1/6.
        sdms.add(veriflow("10.0.0.12", "Interface", "Ethernet1/6", "{\"id\": \"Ethernet1/6\", \"name\": "
                + "\"Ethernet1/6\", \"vendorId\": \"Ethernet1/6\", \"trunk\": true, \"vlanId\": 96}"));
        // The switch program stores the port first. The interface program handles the record, and
        // the reference-mapper program is started on the fieldRef type in the same run.
        run(sdms, N5K_STORE, "com.pelvanix.programs.store.veriflow.InterfaceStoreConfigProgram=" + VERIFLOW,
                "com.pelvanix.programs.store.vmware.GenericReferenceMapperStoreProgram=com.pelvanix.model.update.fieldRef");

        SwitchPort port = (SwitchPort) get(3, "[10.0.0.12]-[Eth1/6]", ObjectType.SWITCH_PORT, CANONICAL);
        // The check expects tagging to be DISABLED for this trunk record, even though it lists no
        // allowed VLANs.
        assertEquals(NativeVlanTaggingModes.DISABLED, port.getNativeVlanTagging());
        // The native VLAN is the range 96 to 96 built from vlanId.
        assertEquals(Vlan.create(96, 96), port.getNativeVlan());
    }

    /** A catalog record that names no manager marks no device. */
    @Test
    public void veriflowCatalogNamingNoManagerMarksNoDevice() throws Exception {
        // A catalog record whose manager id is left unset, for device 10.0.0.13.
        run(Collections.singletonList(veriflow(null, "Catalog", "10.0.0.13", base64(GenericVeriflowCatalog.newBuilder()
                .setDeviceId("10.0.0.13").setTimestamp(1700000000013L).build()))),
                "com.pelvanix.programs.store.veriflow.CatalogStoreProgram=" + VERIFLOW);
        // No object id must exist under the bracketed guid whose manager slot holds nothing, so
        // the catalog program marked no device there.
        assertNull(store().getObjectId(3, "[]-[10.0.0.13]").get());
    }

    @Test
    public void ucsChassisRecordStoresItsChassis() throws Exception {
        // A chassis record. The entity type is the object path topSystem/equipmentChassis, and the
        // entity id is the chassis dn.
        runSwitchEntity("cisco.ucs.CiscoUCSEntityStoreConfigProgram", "10.0.0.9", "topSystem/equipmentChassis",
                "sys/chassis-1", "{\\\"dn\\\": \\\"sys/chassis-1\\\", \\\"model\\\": \\\"N20-C6508\\\", "
                        + "\\\"serial\\\": \\\"FOX1\\\", \\\"vendor\\\": \\\"Cisco Systems Inc\\\"}");

        // Guid of the manager id and the dn, each in brackets.
        CiscoUCSChassis chassis = (CiscoUCSChassis) get(3, "[10.0.0.9]-[sys/chassis-1]",
                ObjectType.CISCO_UCS_CHASSIS, CANONICAL);
        assertEquals("FOX1", chassis.getSerial());
        // The manager reference is the bare manager id.
        assertEquals("10.0.0.9", chassis.getManager().getObjectGuid());
    }

    @Test
    public void genericDeviceLogicalRouterStoresItsRoutesWithTheirNextHops() throws Exception {
        // A logical router named default on the device sw1.example, which it refers to by fqdn and
        // type name. It has one static default route with one next hop.
        LogicalRouter vrf = LogicalRouter.newBuilder()
                .setCprops(CommonProps.newBuilder().setFqdn("sw1.example/vrf-default").setManagerId("10.0.0.20")
                        .setName("default").setVendorId("default"))
                .setDevice(ObjectReference.newBuilder().setFqdn("sw1.example")
                        .setType("com.pelvanix.model.genericdevice.L3SwitchDevice"))
                .addRoutes(com.pelvanix.model.genericdevice.Route.newBuilder().setNetwork("0.0.0.0/0")
                        .setNextHop("10.10.0.254").setRouteType("static"))
                .build();
        // The router is sent as raw protobuf bytes, not inside JSON.
        run("genericdevice.GDLogicalRouterStoreConfigProgram", 5, "LogicalRouter",
                vrf.toByteString());

        // Logical router guid: "LogicalRouter:", the manager id, ":", the router's fqdn.
        String vrfGuid = "LogicalRouter:10.0.0.20:sw1.example/vrf-default";
        Route route = (Route) get(5, vrfGuid + ":Route:0.0.0.0/0/0:10.10.0.254", ObjectType.ROUTE, CANONICAL);
        // The source protocol is the route's routeType, static.
        assertEquals("static", route.getSourceProtocol());
        // Only the end of the next-hop endpoint guid is fixed here: ":ENDPOINT:" and the next-hop
        // IP.
        assertTrue(route.getNextHopEndpointIPEntity().getObjectGuid().endsWith(":ENDPOINT:10.10.0.254"));
        LogicalRouterRuntimeInfo runtime = (LogicalRouterRuntimeInfo) get(5, vrfGuid, ObjectType.LOGICAL_ROUTER, RUNTIME);
        // The router's runtime lists the one route sent.
        assertEquals(1, runtime.getRoutes().size());
    }

    @Test
    public void panAddressStoresItsRelationshipToRules() throws Exception {
        // An address-book entity holding a list of addresses, each with its device group.
        runJson("pan.PANAddressStoreConfigProgram", 4, "PanAddressbaseEntity", "{\"entityId\": \"ab-1\", "
                + "\"managerId\": \"panorama.example\", \"entity\": {\"address\": [{\"entityId\": \"a-1\", \"name\": "
                + "\"web-servers\", \"ipNetmask\": \"10.40.0.0/24\", \"deviceGroup\": {\"entityId\": \"dg-1\", "
                + "\"name\": \"branch-dg\"}}]}}");

        // Each address is stored under its own entity id within the manager, not under the address
        // book's id.
        PANAddressRuntime runtime = (PANAddressRuntime) get(4, guid("panorama.example", "a-1"), ObjectType.PAN_ADDRESS,
                RUNTIME);
        String relationship = runtime.getGoFwRelationshipEntity().getObjectGuid();
        // The runtime refers to a relationship entity, and that entity must be stored too, not
        // only referenced.
        assertNotNull(get(4, relationship, ObjectType.GO_FW_RELATIONSHIP_ENTITY, CANONICAL));
    }

    @Test
    public void panLogicalDeviceIsStored() throws Exception {
        // A logical device wrapped with its entity id and manager id.
        runJson("pan.physical.PANLogicalDeviceStoreConfigProgram", 4, "PanLogicalDeviceEntity", "{\"entityId\": "
                + "\"ld-1\", \"managerId\": \"panorama.example\", \"entity\": {\"entityId\": \"ld-1\", \"name\": "
                + "\"pa-3220-ld\", \"type\": \"physical\"}}");

        PANLogicalDevice device = (PANLogicalDevice) get(4, guid("panorama.example", "ld-1"),
                ObjectType.PAN_LOGICAL_DEVICE, CANONICAL);
        assertEquals("pa-3220-ld", device.getName());
    }

    @Test
    public void panDeviceWithAnIpv6AddressIsStoredAsItsHost() throws Exception {
        // The device reports an IPv6 address with no prefix length.
        runJson("pan.physical.PANDeviceStoreConfigProgram", 4704, "PanDeviceEntity", "{\"entityId\": \"ser-47\", "
                + "\"managerId\": \"panorama.example\", \"entity\": {\"hostname\": \"fw-47\", \"serial\": "
                + "\"ser-47\", \"ipAddress\": \"2001:db8::47\", \"logicalDevice\": {\"entityId\": \"ld-47\"}}}");

        com.pelvanix.model.pan.core.PANDevice device = (com.pelvanix.model.pan.core.PANDevice) get(4704,
                guid("panorama.example", "ser-47"), ObjectType.PAN_PHYSICAL_DEVICE, CANONICAL);
        // 128 is the full width of an IPv6 address, so the device's address is stored as a single
        // host.
        assertEquals(128, device.getIpAddress().getPrefixLength());
    }

    private void runCheckPoint(String program, String type, String entityId, String data) throws Exception {
        // Each firewall record goes into a GenericFirewallEntity as JSON data, with the manager id
        // and the vendor CHECKPOINT fixed.
        GenericFirewallEntity entity = GenericFirewallEntity.newBuilder().setData(data).setEntityId(entityId)
                .setManagerId("cp-mgmt.example").setVendor("CHECKPOINT").build();
        // The program name gets the firewall. prefix, and the SDM goes to customer 6 as raw
        // protobuf bytes.
        run("firewall." + program, 6, type, entity.toByteString());
    }

    @Test
    public void checkPointGroupKeepsItsRuntimeData() throws Exception {
        // A group with one member IP.
        runCheckPoint("GenericFirewallGroupStoreConfigProgram", "GenericFirewallGroup", "g-1", "{\"vendor_id\": \"g-1\", "
                + "\"name\": \"web\", \"type\": \"group\", \"vendor\": \"CHECKPOINT\", \"member_ips\": [\"10.50.0.10\"]}");

        GenericFirewallGroupRuntime runtime = (GenericFirewallGroupRuntime) get(6, guid("cp-mgmt.example", "g-1"),
                ObjectType.CHECKPOINT_GROUP, RUNTIME);
        assertEquals("web", runtime.getName());
        // Guid form: "RangeAndIpInclusion:", the customer id 6, the group's object type number,
        // then its object id, each after a colon. The expected value is built from the stored
        // runtime's own model key, so the test does not fix the id.
        assertEquals("RangeAndIpInclusion:6:" + ObjectType.CHECKPOINT_GROUP.getNumber() + ":"
                + runtime.getModelKey().getObjectId(), runtime.getRangeAndIpInclusions().getObjectGuid());
    }

    @Test
    public void checkPointGroupKeepsItsAssociatedSecurityGroupIds() throws Exception {
        // The associated security group ids come as a feature entry under the key associated-sg-id
        // whose value is an array, here ["sg-7"].
        GenericFirewallEntity entity = GenericFirewallEntity.newBuilder().setEntityId("g-2").setManagerId("cp-mgmt.example")
                .setVendor("CHECKPOINT").setData("{\"vendor_id\": \"g-2\", \"name\": \"db\", \"type\": \"group\", "
                        + "\"vendor\": \"CHECKPOINT\", \"features\": [{\"key\": \"associated-sg-id\", \"value\": [\"sg-7\"]}]}")
                .build();
        run("firewall.GenericFirewallGroupStoreConfigProgram", 4111, "GenericFirewallGroup", entity.toByteString());

        GenericFirewallGroupData group = (GenericFirewallGroupData) get(4111, guid("cp-mgmt.example", "g-2"),
                ObjectType.CHECKPOINT_GROUP, CANONICAL);
        // The array becomes a set of one id.
        assertEquals(Collections.singleton("sg-7"), group.getAssociatedSgIds());
    }

    @Test
    public void checkPointGatewayGetsItsRouterDevice() throws Exception {
        // A gateway with one interface. Its manager_id repeats the wrapper's manager id.
        runCheckPoint("GenericFirewallDeviceStoreConfigProgram", "GenericFirewallDevice", "gw-1", "{\"vendor_id\": "
                + "\"gw-1\", \"name\": \"gw-1\", \"ip_address\": \"192.0.2.61\", \"type\": \"simple-gateway\", "
                + "\"vendor\": \"CHECKPOINT\", \"manager_id\": \"cp-mgmt.example\", \"interfaces\": [{\"name\": "
                + "\"eth0\", \"ip_cidr\": \"10.60.0.1/24\"}]}");

        GenericFirewallDeviceData gateway = (GenericFirewallDeviceData) get(6, guid("cp-mgmt.example", "gw-1"),
                ObjectType.CHECKPOINT_GATEWAY, CANONICAL);
        // The router device guid is "RouterDevice:", the manager id and the gateway's vendor id,
        // separated by colons.
        assertEquals("RouterDevice:cp-mgmt.example:gw-1", gateway.getRouterDevice().getObjectGuid());
    }

    @Test
    public void veloCloudTunnelFindsTheLinkItStartsFrom() throws Exception {
        // A 16-byte link UUID, all zero except the last two bytes, which are 0x01. In hex that
        // ends ...0101, the internal id of the link edge() stores.
        byte[] linkUuid = new byte[16];
        linkUuid[15] = 0x01;
        linkUuid[14] = 0x01;
        VeloCloudTunnelTupleInfo.Key key = VeloCloudTunnelTupleInfo.Key.newBuilder()
                .setLinkUUID(ByteString.copyFrom(linkUuid)).setDestIp((198 << 24) | (51 << 16) | (100 << 8) | 7).build();
        String type = "com.pelvanix.model.vmware.vds.velocloudtunnel.config";
        // The edge SDM and the edge program both come first, so the link is stored when the tunnel
        // program resolves its link UUID.
        run(Arrays.asList(edge(), sdm(7, type, key.toByteString())), EDGE_PROGRAM,
                store("velocloud.VeloCloudTunnelStoreProgram", type));

        // Tunnel guid: "VeloCloudTunnel:", the UUID as 32 hex digits without dashes, ":", and the
        // destination in dotted form.
        ModelKey tunnelMk = session(Long.MAX_VALUE - 1).getModelKey(7,
                "VeloCloudTunnel:00000000000000000000000000000101:198.51.100.7", ObjectType.VELOCLOUD_TUNNEL);
        // The tunnel is a denormalized object, so it is read through ConfigStoreUtils with its
        // builder and a time bound, not through the session's get.
        VeloCloudTunnelDO tunnel = ConfigStoreUtils.<VeloCloudTunnelDO>retrieveDenormObjectAsync(store(), tunnelMk,
                VeloCloudTunnelDO.newBuilder(), Long.MAX_VALUE - 1).get();
        ModelKey linkMk = session(Long.MAX_VALUE - 1).getModelKey(7, "[https://vco.example/portal]-" + EDGE_ID
                + "-[00000000-0000-0000-0000-000000000101]-[1207]", ObjectType.VELOCLOUD_LINK);
        // The tunnel's source link must carry the key of the link the edge program stored under
        // that internal id.
        assertEquals(linkMk.getKey(), tunnel.getSrcLink().getModelKey());
    }

    @Test
    public void catalystInterfaceOutputGivesItsPortMtuAndBandwidth() throws Exception {
        // Interface text as the switch prints it. Its second line gives the MTU in bytes and BW in
        // Kbit/sec.
        runSwitchEntity("cisco.catalyst4500.CiscoL3SwitchEntityStoreConfigProgram", "10.0.0.6", "EthernetInterface",
                "TenGigabitEthernet1/1", "TenGigabitEthernet1/1 is up, line protocol is up (connected)\\n"
                        + "  MTU 1500 bytes, BW 10000000 Kbit/sec, DLY 10 usec,\\n  Full-duplex, 10Gb/s\\n");

        SwitchPort port = (SwitchPort) get(3, "[10.0.0.6]-[TenGigabitEthernet1/1]", ObjectType.SWITCH_PORT, CANONICAL);
        assertEquals(1500, port.getMtu());
        // 10 000 000 Kbit/s times 1000 is 10 000 000 000 bit/s. That is over Integer.MAX_VALUE, so
        // it is written as a long.
        assertEquals(10_000_000_000L, port.getIfSpeed());
    }

    @Test
    public void aciContextNewToTheStoreIsStoredAsItsRouter() throws Exception {
        // The context is its dn, the manager and a name, with nothing stored before it.
        runJson("cisco.aci.ACIContextStoreConfigProgram", 1, "ACIContext", "{\"id\": \"uni/tn-prod/ctx-vrf1\", "
                + "\"managerId\": \"apic1.example.net\", \"name\": \"vrf1\"}");

        com.pelvanix.model.core.routing.LogicalRouter vrf = (com.pelvanix.model.core.routing.LogicalRouter) get(1,
                guid("apic1.example.net", "uni/tn-prod/ctx-vrf1"), ObjectType.LOGICAL_ROUTER, CANONICAL);
        // The context is stored as a logical router under the manager's GenericGuid of its dn.
        assertEquals("vrf1", vrf.getName());
    }

    @Test
    public void switchDeviceEventIsOpenedOnTheSwitch() throws Exception {
        // An open fan-failure event on the switch whose fqdn and manager id are both its address.
        // The device timestamp is given in seconds.
        NetworkDeviceEvent event = NetworkDeviceEvent.newBuilder()
                .setCprops(com.pelvanix.model.genericdeviceevent.CommonProps.newBuilder().setFqdn("10.0.0.15")
                        .setManagerId("10.0.0.15"))
                .setDeviceTimeStamp(1699999990).setEventDescription("Fan 1 failed").setEventType("DEVICE_FAN_FAILED")
                .setOpenevent(true).setPlatformType(PlatformType.ARISTA).build();
        // The Hostname SDM and the switch program come first, so the device is stored when the
        // event program looks it up by fqdn.
        run(Arrays.asList(switchEntity("10.0.0.15", "Hostname", "10.0.0.15", "{\\\"hostname\\\": \\\"arista-15\\\"}"),
                sdm(3, "NetworkDeviceEvent", event.toByteString())),
                store("arista.eosswitch.AristaL3SwitchEntityStoreConfigProgram", "SwitchEntity"),
                store("genericdevice.genericdeviceevent.GDNetworkDeviceEventStoreConfigProgram", "NetworkDeviceEvent"));

        CiscoL3SwitchDevice device = (CiscoL3SwitchDevice) get(3, "[10.0.0.15]-[10.0.0.15]", ObjectType.CISCO_L3SWITCH_DEVICE,
                CANONICAL);
        // Event guid: "Event_", the device's model key, "_UnderlayDeviceFanMalFunctionEvent_",
        // then the fqdn. The event type DEVICE_FAN_FAILED is stored as this event object type.
        assertNotNull(get(3, "Event_" + device.getModelKey().getKey() + "_UnderlayDeviceFanMalFunctionEvent_10.0.0.15",
                ObjectType.UnderlayDeviceFanMalFunctionEvent, CANONICAL));
    }

    /**
     * All three records share the SDM type JuniperL3SwitchEntity, but each uses its entity type as
     * the hash key, unlike switchEntity, where the hash key is the SDM type. The manager is fixed
     * and the customer is 3.
     */
    private static SelfDescribingMessageDO juniperEntity(String entityType, String entityId, String data) {
        return SelfDescribingMessageDO.newBuilder().setCustomerId(3).setSourceId("collector-1")
                .setTimestamp(1700000000000L).setHashKey(entityType).setType("JuniperL3SwitchEntity")
                .addPayloads(ByteString.copyFromUtf8("{\"managerId\": \"10.0.0.7\", \"entityType\": \"" + entityType
                        + "\", \"entityId\": \"" + entityId + "\", \"entityData\": \"" + data + "\"}")).build();
    }

    @Test
    public void juniperSwitchWithAnEvpnInternalPeerIsInferredALeaf() throws Exception {
        // A default VRF with one BGP route whose next hop is the address of the neighbour below.
        LogicalRouter vrf = LogicalRouter.newBuilder().setCprops(CommonProps.newBuilder().setFqdn("default"))
                .addRoutes(com.pelvanix.model.genericdevice.Route.newBuilder().setNetwork("10.80.0.0/24")
                        .setNextHop("10.81.0.1").setRouteType("BGP"))
                .build();
        // One iBGP neighbour with the evpn address family that is not a route-reflector client, on
        // a /32 address in AS 65001.
        BgpPeeringConfig bgp = BgpPeeringConfig.newBuilder().setAsn(65001).addNeighbor(BgpNeighbor.newBuilder()
                .addAddressFamilies("evpn").setBgpType(BGPType.IBGP).setRouteReflectorClient(false)
                .setIp(IPAddress.newBuilder().setIpAddr("10.81.0.1").setPrefixLen(32))).build();
        // the switch program sends the inference program the switch's key once it has stored its BGP neighbours
        run(Arrays.asList(
                juniperEntity("Hostname", "10.0.0.7", "<system-information><host-name>leaf-1</host-name>"
                        + "<os-name>junos</os-name></system-information>"),
                juniperEntity("RoutingVRF", "default",
                        Base64.getEncoder().encodeToString(GzipCompressionUtils.compress(vrf.toByteArray()))),
                juniperEntity("BgpNeighborship", "10.0.0.7", base64(bgp))),
                store("juniper.exswitch.JuniperL3SwitchEntityStoreConfigProgram", "JuniperL3SwitchEntity"),
                store("juniper.topology.inference.JuniperTopologyInferenceProgram", JuniperBgpNeighbourshipMapper.INFER_TOPOLOGY));

        // The role is read from the stored switch device after the inference program has run in
        // the same run.
        CiscoL3SwitchDevice device = (CiscoL3SwitchDevice) get(3, "[10.0.0.7]-[10.0.0.7]", ObjectType.CISCO_L3SWITCH_DEVICE,
                CANONICAL);
        // An iBGP evpn peer that is not a route-reflector client gives the role leaf.
        assertEquals("leaf", device.getRole());
    }

    /** The switch reports its BGP neighbours again a minute later: the new list replaces the old one. */
    @Test
    public void juniperBgpNeighboursReportedAgainReplaceTheEarlierOnes() throws Exception {
        // Template of one switch record: entity type, entity id, entity data.
        String entity = "{\"managerId\": \"10.47.3.1\", \"entityType\": \"%s\", \"entityId\": \"%s\", "
                + "\"entityData\": \"%s\"}";
        // One builder for the peer. The first list is built from it before its address changes,
        // and build() copies the state at that moment.
        BgpNeighbor.Builder peer = BgpNeighbor.newBuilder().setBgpType(BGPType.EBGP)
                .setIp(IPAddress.newBuilder().setIpAddr("10.47.3.2").setPrefixLen(32));
        // The first report names 10.47.3.2.
        String first = base64(BgpPeeringConfig.newBuilder().addNeighbor(peer).build());
        peer.getIpBuilder().setIpAddr("10.47.3.3");
        // Hostname, then a VRF whose route uses the first peer as next hop, then two neighbour
        // reports. The last is 60 000 ms later, so it is the newer version.
        run(Arrays.asList(json(4703, "JuniperL3SwitchEntity", String.format(entity, "Hostname", "10.47.3.1",
                        "<system-information><host-name>leaf-47</host-name></system-information>")),
                json(4703, "JuniperL3SwitchEntity", String.format(entity, "RoutingVRF", "default", Base64.getEncoder()
                        .encodeToString(GzipCompressionUtils.compress(LogicalRouter.newBuilder().setCprops(CommonProps
                                .newBuilder().setFqdn("default")).addRoutes(com.pelvanix.model.genericdevice.Route
                                .newBuilder().setNetwork("10.47.4.0/24").setNextHop("10.47.3.2").setRouteType("BGP"))
                                .build().toByteArray())))),
                json(4703, "JuniperL3SwitchEntity", String.format(entity, "BgpNeighborship", "10.47.3.1", first)),
                json(4703, "JuniperL3SwitchEntity", String.format(entity, "BgpNeighborship", "10.47.3.1",
                        base64(BgpPeeringConfig.newBuilder().addNeighbor(peer).build()))).toBuilder()
                        .setTimestamp(1700000060000L).build()),
                store("juniper.exswitch.JuniperL3SwitchEntityStoreConfigProgram", "JuniperL3SwitchEntity"));

        CiscoL3SwitchDevice device = (CiscoL3SwitchDevice) get(4703, "[10.47.3.1]-[10.47.3.1]",
                ObjectType.CISCO_L3SWITCH_DEVICE, CANONICAL);
        // The BGP neighbours are held on the router device that the switch device refers to.
        com.pelvanix.model.core.routing.RouterDevice router = (com.pelvanix.model.core.routing.RouterDevice) get(4703,
                device.getRouterDevice().getObjectGuid(), ObjectType.ROUTER_DEVICE, CANONICAL);
        // Only the later neighbour must remain. A merged list would also hold 10.47.3.2.
        assertEquals(Collections.singletonList("10.47.3.3"), router.getRouterConfig().getBgpConfig().getBgpNeighbours()
                .stream().map(neighbour -> neighbour.getIpAddress().getIpAddress()).collect(Collectors.toList()));
    }

    @Test
    public void aciControllerNodeIsStoredAsItsControllerDevice() throws Exception {
        // A node whose role is controller, with its dn as id.
        runJson("cisco.aci.ACIControllerStoreConfigProgram", 1, "ACINode", "{\"id\": \"topology/pod-1/node-1\", "
                + "\"managerId\": \"apic1.example.net\", \"name\": \"apic1\", \"role\": \"controller\", "
                + "\"serial\": \"FCH1\", \"nodeId\": \"1\"}");

        com.pelvanix.model.cisco.core.aci.ACIControllerDevice controller =
                (com.pelvanix.model.cisco.core.aci.ACIControllerDevice) get(1,
                        guid("apic1.example.net", "topology/pod-1/node-1"), ObjectType.ACI_CONTROLLER_DEVICE, CANONICAL);
        // The hostname comes from the node's name.
        assertEquals("apic1", controller.getHostname());
        assertEquals("FCH1", controller.getSerial());
    }

    /** The example run properties with a copy of the store file (under sdm/devices) the run starts from. */
    private static File propertiesWithStore(String storeFileName) throws Exception {
        // Copies the store file from src/test/resources/sdm/devices to a temporary file, so the
        // run uses the copy and the file under resources is left as it is.
        File storeFile = File.createTempFile("velocloud", ".store.json");
        storeFile.deleteOnExit();
        Files.copy(new File("src/test/resources/sdm/devices/" + storeFileName).toPath(), storeFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        File properties = File.createTempFile("velocloud", ".properties");
        properties.deleteOnExit();
        // Appends a CONFIG_STORE_FILE line naming the copy to the text of the example properties,
        // in a temporary properties file. The run starts from that store.
        Files.write(properties.toPath(), (new String(Files.readAllBytes(new File("examples/run.properties").toPath()),
                StandardCharsets.UTF_8) + "CONFIG_STORE_FILE=" + storeFile.getPath() + "\n").getBytes(StandardCharsets.UTF_8));
        return properties;
    }

    @Test
    public void edgeDestinationServiceIsStoredForTheEdgeAndApplicationOfTheOrchestrator() throws Exception {
        // The customer whose orchestrator data source and enterprise the store file holds, as the
        // comment below says.
        int customerId = 17;
        // the orchestrator's data source, which the product's API makes, and its enterprise are given
        // in the run's store file
        File properties = propertiesWithStore("velocloud-store.json");
        // Edge 17 of enterprise 9 with profile 5, with no device settings or link config.
        VeloCloudEdgeConfigData edge = VeloCloudEdgeConfigData.newBuilder().setId(17).setName("branch-1")
                .setEnterpriseId(9).setLogicalId("0a1b2c3d4e5f60718293a4b5c6d7e8f9").setProfileId(5).build();
        // Application 70 of enterprise 9.
        VeloCloudBatchedAppData apps = VeloCloudBatchedAppData.newBuilder().addAppData(VeloCloudAppData.newBuilder()
                .setAppId(70).setEnterpriseId(9).setAppName("Dropbox")).build();
        String serviceType = "com.pelvanix.model.vmware.vds.veloclouddestinationservice.config";
        // The manager with enterprise 9, the edge, the application batch, then a
        // destination-service key for edge 17 and application 70. The key comes last, after what
        // it names.
        File input = input(Arrays.asList(json(customerId, "VeloCloudManager", "{\"managerId\": \"vco.example\", "
                        + "\"entityId\": \"vco.example\", \"associatedEntities\": [{\"key\": \"Enterprise\", \"value\": \"9\"}]}"),
                json(customerId, "VeloCloudEdge", "{\"managerId\": \"vco.example\", \"entityId\": \"" + EDGE_ID
                        + "\", \"entityData\": \"" + base64(edge) + "\"}"),
                json(customerId, "VeloCloudApplication", "{\"managerId\": \"vco.example\", \"entityId\": \"[9]-apps\", "
                        + "\"entityData\": \"" + base64(apps) + "\"}"),
                sdm(customerId, serviceType, SDWanDestinationServiceKey.newBuilder().setEdgeId(17).setApplicationId(70)
                        .build().toByteString())));
        // The static run takes the properties path, the comma-joined program specs and the input
        // path, and returns a status. 0 is expected. Using it is how this test gets a run that
        // starts from the copied store file.
        assertEquals(0, SDMGraphRunner.run(new String[] {properties.getPath(), String.join(",",
                store("velocloud.VeloCloudManagerStoreConfigProgram", "VeloCloudManager"), EDGE_PROGRAM,
                store("velocloud.VeloCloudApplicationStoreConfigProgram", "VeloCloudApplication"),
                store("velocloud.VeloCloudEdgeDestinationServiceStoreConfigProgram", serviceType)), input.getPath()},
                new PrintStream(output, true, "UTF-8")));

        // Service guid: the manager id, the enterprise, the edge's logical id with dashes, the
        // application id and a type tag, each in brackets.
        VeloCloudEdgeDestinationService service = (VeloCloudEdgeDestinationService) get(customerId,
                "[vco.example]-[9]-[0a1b2c3d-4e5f-6071-8293-a4b5c6d7e8f9]-[70]-[1241]",
                ObjectType.VELOCLOUD_EDGE_DESTINATION_SERVICE, CANONICAL);
        // The name joins the edge's name and the application's name.
        assertEquals("[branch-1]-[Dropbox]", service.getName());
        VeloCloudEdge stored = (VeloCloudEdge) get(customerId, "[vco.example]-" + EDGE_ID + "-[1203]",
                ObjectType.VELOCLOUD_EDGE, CANONICAL);
        // The service's edge reference must be the stored edge's model key.
        assertEquals(stored.getModelKey(), service.getEdge().getModelKey());
    }

    @Test
    public void veloCloudLinkApplicationIsNamedAfterItsLink() throws Exception {
        // The same 16-byte UUID as in the tunnel test, ending ...0101, which names edge()'s link.
        byte[] linkUuid = new byte[16];
        linkUuid[15] = 0x01;
        linkUuid[14] = 0x01;
        String type = "com.pelvanix.model.vmware.vds.velocloudlinkapplication.config";
        // The edge comes first, so the link is stored when the link-application key for
        // application 70 is handled.
        run(Arrays.asList(edge(), sdm(7, type, SDWANLinkAppData.Key.newBuilder()
                        .setLinkUUId(ByteString.copyFrom(linkUuid)).setAppId(70).build().toByteString())),
                EDGE_PROGRAM, store("velocloud.VeloCloudLinkApplicationStoreProgram", type));

        // Guid: "VeloCloudLinkApp:", the UUID as 32 hex digits, ":", and the application id.
        ModelKey linkAppMk = session(Long.MAX_VALUE - 1).getModelKey(7,
                "VeloCloudLinkApp:00000000000000000000000000000101:70", ObjectType.VELOCLOUD_LINK_APPLICATION);
        VeloCloudLinkApplicationDO linkApp = ConfigStoreUtils.<VeloCloudLinkApplicationDO>retrieveDenormObjectAsync(store(),
                linkAppMk, VeloCloudLinkApplicationDO.newBuilder(), Long.MAX_VALUE - 1).get();
        // The name is the link's name, "->", and the application id in brackets.
        assertEquals("[branch-1]-[ISP-A]-[GE3]->[70]", linkApp.getName());
    }

    @Test
    public void staleVeloCloudLinkApplicationIsDeletedByTheLinkApplicationProgram() throws Exception {
        // The customer of the objects in the stale store file.
        int customerId = 2420;
        // an earlier run's store: link application 3 (application 70 on link ...0101), last stored
        // three days before the check and without traffic since, its link and application
        String inactive = "com.pelvanix.model.vmware.vds.velocloudlinkapplicationinactive.config";
        // Three days after the default timestamp: 3 × 24 × 3600 × 1000 = 259 200 000 ms.
        long check = 1700000000000L + 3 * 24 * 3600 * 1000L;
        // The stale-entity check's key ends with object id 3, the link application the comment
        // above describes. The SDM and the key both carry the check time.
        File input = input(Collections.singletonList(sdm(customerId, "com.pelvanix.model.velocloud.staleEntityCheck",
                KeyMessage.newBuilder().setKey(customerId + ":584:3").setTimeinstant(check).build().toByteString())
                .toBuilder().setTimestamp(check).build()));
        // The cleanup program is routed on the check type, and the link-application program is
        // routed on the inactive type. Both run from the stale store file.
        assertEquals(0, SDMGraphRunner.run(new String[] {propertiesWithStore("velocloud-stale-store.json").getPath(),
                String.join(",", store("velocloud.VeloCloudStaleEntityCleanupProgram",
                        "com.pelvanix.model.velocloud.staleEntityCheck"),
                        store("velocloud.VeloCloudLinkApplicationStoreProgram", inactive)), input.getPath()},
                new PrintStream(output, true, "UTF-8")));

        // Reading object 3 of the link-application type must find nothing, so it was deleted, not
        // only marked.
        assertNull(ConfigStoreUtils.<VeloCloudLinkApplicationDO>retrieveDenormObjectAsync(store(),
                ModelKey.create(customerId, ObjectType.VELOCLOUD_LINK_APPLICATION, 3),
                VeloCloudLinkApplicationDO.newBuilder(), Long.MAX_VALUE - 1).get());
    }

    /**
     * The switch program for SwitchEntity SDMs, shared by the VLAN test.
     */
    private static final String ARISTA_STORE = store("arista.eosswitch.AristaL3SwitchEntityStoreConfigProgram",
            "SwitchEntity");

    @Test
    public void aristaRouterInterfaceWhoseLineProtocolIsDownIsEnabledButOperationallyDown() throws Exception {
        // "is up" sets the administrative status, and "line protocol is down" sets the operational
        // status, for a VLAN router interface.
        runSwitchEntity("arista.eosswitch.AristaL3SwitchEntityStoreConfigProgram", "10.41.2.1", "RouterInterface",
                "Vlan10", "Vlan10 is up, line protocol is down (notconnect)\\n  Internet address is 10.41.10.1/24\\n");

        com.pelvanix.model.core.RouterInterface vlan10 = (com.pelvanix.model.core.RouterInterface) get(3,
                "[10.41.2.1]-[Vlan10]", ObjectType.ROUTER_INTERFACE, CANONICAL);
        // Administrative status follows the first "is up".
        assertEquals(com.pelvanix.model.core.AdministrativeStatus.UP, vlan10.getAdministrativeStatus());
        // Operational status follows the line protocol's state.
        assertEquals(com.pelvanix.model.core.OperationalStatus.DOWN, vlan10.getOperationalStatus());
    }

    @Test
    public void aristaPortWhoseLineProtocolIsDownIsEnabledButOperationallyDown() throws Exception {
        // The same split on a physical port.
        runSwitchEntity("arista.eosswitch.AristaL3SwitchEntityStoreConfigProgram", "10.47.1.1", "EthernetInterface",
                "Ethernet5", "Ethernet5 is up, line protocol is down (errdisabled)\\n");

        SwitchPort port = (SwitchPort) get(3, "[10.47.1.1]-[Ethernet5]", ObjectType.SWITCH_PORT, CANONICAL);
        assertEquals(com.pelvanix.model.core.AdministrativeStatus.UP, port.getAdministrativeStatus());
        assertEquals(com.pelvanix.model.core.OperationalStatus.DOWN, port.getOperationalStatus());
    }

    @Test
    public void aristaVlanPortsWrappedOntoALineWithAPortChannelStayOnTheirVlan() throws Exception {
        // An interface record for Eth7, then a VLAN table. VLAN 10's ports wrap onto a
        // continuation line that begins with spaces and lists Po10 and Eth7.
        run(Arrays.asList(switchEntity("10.41.2.2", "EthernetInterface", "Eth7", "Ethernet7 is up, line protocol "
                        + "is up (connected)\\n  Ethernet MTU 9214 bytes , BW 10000000 kbit\\n"),
                switchEntity("10.41.2.2", "Vlan", "vlans", "VLAN  Name        Status    Ports\\n"
                        + "----- ----------- --------- -------------------------------\\n"
                        + "10    web         active    Eth1, Eth2, Eth3, Eth4\\n"
                        + "                            Po10, Eth7\\n")), ARISTA_STORE);

        SwitchPort port = (SwitchPort) get(3, "[10.41.2.2]-[Eth7]", ObjectType.SWITCH_PORT, CANONICAL);
        // Eth7 is found only on the wrapped line, so a VLAN on the port means the continuation
        // line was joined to VLAN 10's row.
        assertEquals(10, port.getVlans().iterator().next().getStart());
    }

    @Test
    public void n5kPortThatNoLongerCarriesVlansLosesThem() throws Exception {
        // An interface record template in which %s gives the PortVlans field.
        String port = "{\\\"InterfaceDetails\\\": \\\"<show><TABLE_interface><ROW_interface><interface>Ethernet1/7"
                + "</interface><state>up</state><eth_mtu>9216</eth_mtu></ROW_interface></TABLE_interface></show>\\\", "
                + "\\\"PortVlans\\\": \\\"%s\\\"}";
        // subList(0, 1) keeps only the Hostname SDM of n5kPort. The port comes from the records
        // added below instead.
        List<SelfDescribingMessageDO> sdms = new java.util.ArrayList<>(n5kPort("10.41.2.3", "7").subList(0, 1));
        // The first report carries VLANs 10 and 20.
        sdms.add(switchEntity("10.41.2.3", "EthernetInterface", "Eth1/7", String.format(port, "10,20")));
        // a minute later the port carries no VLAN
        sdms.add(switchEntity("10.41.2.3", "EthernetInterface", "Eth1/7", String.format(port, "NONE")).toBuilder()
                .setTimestamp(1700000060000L).build());
        // Both reports go to the same program in one run.
        run(sdms, N5K_STORE);

        SwitchPort stored = (SwitchPort) get(3, "[10.41.2.3]-[Eth1/7]", ObjectType.SWITCH_PORT, CANONICAL);
        // After the later report of NONE, the VLANs must be cleared, not kept from the first
        // report.
        assertTrue(stored.getVlans().isEmpty());
    }

    @Test
    public void aciTenantOfAnApicGivenWithItsPortIsStoredUnderTheGuidItsReferencesName() throws Exception {
        // The tenant's manager id, and its fabric's, carry a port after the host name.
        runJson("cisco.aci.ACITenantStoreConfigProgram", 1, "ACITenant", "{\"id\": \"uni/tn-shop41\", "
                + "\"managerId\": \"apic41.example.net:443\", \"name\": \"shop41\", \"fabric\": {\"id\": \"topology\", "
                + "\"managerId\": \"apic41.example.net:443\", \"name\": \"fabric41\", \"type\": "
                + "\"com.pelvanix.model.cisco.aci.ACIFabric\"}}");

        // The tenant's guid uses the manager without the port, the form the other references use.
        assertNotNull(get(1, guid("apic41.example.net", "uni/tn-shop41"), ObjectType.ACI_TENANT, CANONICAL));
    }

    /**
     * The Dell switch program's name under com.pelvanix.programs.store, shared by the tests below.
     */
    private static final String DELL = "dell.powerconnect.DellL3SwitchEntityStoreConfigProgram";

    /** The interface table's sample row of a down port reads Auto in its Speed column. */
    @Test
    public void dellInterfaceTableRowWithAutoSpeedIsStoredWithTheOtherPorts() throws Exception {
        // The header has 7 columns, and Gi1/1's row has 7 values. Gi1/3's row has 6 values, with
        // Auto and N/A where the other row has duplex and speed. Its port still has to be stored.
        run(Arrays.asList(switchEntity("10.41.3.1", "Hostname", "10.41.3.1", "System Name: pc-4131\\n"),
                switchEntity("10.41.3.1", "EthernetInterface", "10.41.3.1", "Port  Name  Duplex  Speed  Neg  MTU  Admin\\n"
                        + "Gi1/1  MEP  Full  1000  Auto  1500  Up\\nGi1/3  N/A  Auto  N/A  1500  Down\\n")),
                store(DELL, "SwitchEntity"));

        CiscoL3SwitchDevice device = (CiscoL3SwitchDevice) get(3, "[10.41.3.1]-[10.41.3.1]",
                ObjectType.CISCO_L3SWITCH_DEVICE, CANONICAL);
        // Gi1/3 must be among the stored ports, next to Gi1/1.
        assertTrue(device.getSwitchPorts().stream().anyMatch(port -> "Gi1/3".equals(port.getName())));
    }

    @Test
    public void dellRouterInterfaceOfTenGigabitsKeepsItsSpeed() throws Exception {
        // Dotted label lines. Bandwidth is given in kbps.
        runSwitchEntity(DELL, "10.41.3.2", "RouterInterface", "Vl10", "Routing Interface Status...... up\\n"
                + "Bandwidth..................... 10000000 kbps\\n");

        com.pelvanix.model.core.RouterInterface routerInterface = (com.pelvanix.model.core.RouterInterface) get(3,
                "[10.41.3.2]-[Vl10]", ObjectType.ROUTER_INTERFACE, CANONICAL);
        // 10 000 000 kbps times 1000 is 10 000 000 000 bit/s, over Integer.MAX_VALUE, so it is
        // written as a long.
        assertEquals(10_000_000_000L, routerInterface.getIfSpeed());
    }

    /** A connected route wrapped before its interface name does not end the table. */
    @Test
    public void dellRouteTableKeepsTheRoutesAfterAWrappedConnectedRoute() throws Exception {
        // The connected route's interface, vlan3000, is on the next line. The static route after
        // it must still be read.
        runSwitchEntity(DELL, "10.41.3.3", "RoutingVRF", "default", "C        10.7.131.0/24 is directly connected,\\n"
                + "    vlan3000\\nS        10.1.0.0/16 [1/0] via 10.7.131.254, vlan3000\\n");

        // Route guid: "LogicalRouter:", the manager, the device and the VRF, then ":Route:", the
        // network, "/" and its prefix, ":" and the next hop.
        assertNotNull(get(3, "LogicalRouter:10.41.3.3:10.41.3.3:default:Route:10.1.0.0/16/16:10.7.131.254",
                ObjectType.ROUTE, CANONICAL));
    }

    @Test
    public void dellConnectedRouteOnAnEthernetPortKeepsThePortNumber() throws Exception {
        // A connected route whose interface name has a space in it, followed by more words.
        runSwitchEntity(DELL, "10.41.3.6", "RoutingVRF", "default",
                "C        10.8.165.0/24 is directly connected, ethernet 1/2 for 174\\n");

        // A connected route has no next hop, so the guid ends in ":null".
        Route route = (Route) get(3, "LogicalRouter:10.41.3.6:10.41.3.6:default:Route:10.8.165.0/24/24:null",
                ObjectType.ROUTE, CANONICAL);
        // The interface name keeps its port number; the words after it are dropped.
        assertEquals("ethernet 1/2", route.getInterfaceName());
    }

    /** A generic device's router interface: its props on the device sw.example. */
    private static com.pelvanix.model.genericdevice.RouterInterface.Builder gdRouterInterface(String managerId,
            String name, NetworkInterfaceProps.Builder props) {
        // A router interface of the given name on the device sw.example, which it refers to by
        // fqdn and type. Its own fqdn is the device fqdn, "/", and the name.
        return com.pelvanix.model.genericdevice.RouterInterface.newBuilder()
                .setCprops(CommonProps.newBuilder().setFqdn("sw.example/" + name).setManagerId(managerId).setName(name))
                .setNwIntfProps(props.setDevice(ObjectReference.newBuilder().setFqdn("sw.example")
                        .setType("com.pelvanix.model.genericdevice.L3SwitchDevice")));
    }

    @Test
    public void genericDeviceRouterInterfaceWithAnEmptyMtuIsStored() throws Exception {
        // The MTU field is set to an empty value.
        run("genericdevice.GDRouterInterfaceStoreConfigProgram", 5, "RouterInterface",
                gdRouterInterface("10.41.3.4", "Vlan30", NetworkInterfaceProps.newBuilder().setMtu("")).build()
                        .toByteString());

        com.pelvanix.model.core.RouterInterface routerInterface = (com.pelvanix.model.core.RouterInterface) get(5,
                guid("10.41.3.4", "sw.example/Vlan30"), ObjectType.ROUTER_INTERFACE, CANONICAL);
        // The check expects -1 for an MTU that is empty.
        assertEquals(-1, routerInterface.getMtu());
    }

    @Test
    public void genericDeviceRouterInterfaceThatLosesItsVlanIsStoredWithoutIt() throws Exception {
        // A builder with VLAN 31 to 31, reused for both reports.
        com.pelvanix.model.genericdevice.RouterInterface.Builder routerInterface = gdRouterInterface("10.41.3.5",
                "Vlan31", NetworkInterfaceProps.newBuilder().addVlans(com.pelvanix.model.genericdevice.Vlan.newBuilder()
                        .setStart(31).setEnd(31)));
        // Built before the VLANs are cleared, so this SDM keeps VLAN 31.
        SelfDescribingMessageDO withVlan = sdm(5, "RouterInterface", routerInterface.build().toByteString());
        // Clears the VLANs on the shared builder for the second report.
        routerInterface.getNwIntfPropsBuilder().clearVlans();
        // The second report is 60 000 ms later, so it is the newer version.
        run(Arrays.asList(withVlan, sdm(5, "RouterInterface", routerInterface.build().toByteString()).toBuilder()
                .setTimestamp(1700000060000L).build()), store("genericdevice.GDRouterInterfaceStoreConfigProgram",
                "RouterInterface"));

        // The VLAN must be gone, not kept from the first report.
        assertNull(((com.pelvanix.model.core.RouterInterface) get(5, guid("10.41.3.5", "sw.example/Vlan31"),
                ObjectType.ROUTER_INTERFACE, CANONICAL)).getVlan());
    }

    @Test
    public void genericDeviceSwitchPortThatLosesItsVlansIsStoredWithoutThem() throws Exception {
        // A switch port on sw.example with VLANs 36 to 37, reused for both reports.
        com.pelvanix.model.genericdevice.SwitchPort.Builder port = com.pelvanix.model.genericdevice.SwitchPort.newBuilder()
                .setCprops(CommonProps.newBuilder().setFqdn("sw.example/xe-0/0/6").setManagerId("10.41.3.6")
                        .setName("xe-0/0/6"))
                .setNwIntfProps(NetworkInterfaceProps.newBuilder().addVlans(com.pelvanix.model.genericdevice.Vlan
                        .newBuilder().setStart(36).setEnd(37)).setDevice(ObjectReference.newBuilder()
                        .setFqdn("sw.example").setType("com.pelvanix.model.genericdevice.L3SwitchDevice")));
        // Built before clearVlans, so this SDM keeps the range.
        SelfDescribingMessageDO withVlans = sdm(5, "SwitchPort", port.build().toByteString());
        port.getNwIntfPropsBuilder().clearVlans();
        // The second report, without VLANs, is 60 000 ms later.
        run(Arrays.asList(withVlans, sdm(5, "SwitchPort", port.build().toByteString()).toBuilder()
                .setTimestamp(1700000060000L).build()), store("genericdevice.GDSwitchPortStoreConfigProgram",
                "SwitchPort"));

        SwitchPort stored = (SwitchPort) get(5, guid("10.41.3.6", "sw.example/xe-0/0/6"), ObjectType.SWITCH_PORT,
                CANONICAL);
        // Either a null or an empty VLAN list counts as no VLANs.
        assertTrue(stored.getVlans() == null || stored.getVlans().isEmpty());
    }

    @Test
    public void loadBalancerPoolMemberOfAnIpv6AddressIsStoredAsItsHost() throws Exception {
        // A pool member with an IPv6 /128 address and service port 443. It refers to its device,
        // pool and service node by fqdn and type.
        run("genericdevice.genericlb.GDLBPoolMembersStoreConfigProgram", 5, "LBPoolMember", LBPoolMember.newBuilder()
                .setCprops(CommonProps.newBuilder().setFqdn("adc.example/pool-web/web-v6").setManagerId("lb-4131.example")
                        .setName("web-v6"))
                .setIpaddress(IPAddress.newBuilder().setIpAddr("2001:db8::12").setPrefixLen(128)).setServicePort(443)
                .setLbDevice(ObjectReference.newBuilder().setFqdn("adc.example")
                        .setType("com.pelvanix.model.genericdevice.LBDevice"))
                .setPoolRef(ObjectReference.newBuilder().setFqdn("adc.example/pool-web")
                        .setType("com.pelvanix.model.genericdevice.LBPool"))
                .setServiceNodeRef(ObjectReference.newBuilder().setFqdn("adc.example/node-web-v6")
                        .setType("com.pelvanix.model.genericdevice.LBServiceNode"))
                .build().toByteString());

        LBCorePoolMember member = (LBCorePoolMember) get(5, guid("lb-4131.example", "adc.example/pool-web/web-v6"),
                ObjectType.POOL_MEMBERS, CANONICAL);
        // The /128 prefix is kept, so the member's address is a single host.
        assertEquals(128, member.getIpAddress().getPrefixLength());
    }

    /** One of the SDM's device events fails to parse; the event after it is still opened. */
    @Test
    public void switchDeviceEventAfterAPayloadThatFailsIsOpened() throws Exception {
        NetworkDeviceEvent event = NetworkDeviceEvent.newBuilder()
                .setCprops(com.pelvanix.model.genericdeviceevent.CommonProps.newBuilder().setFqdn("10.41.3.7")
                        .setManagerId("10.41.3.7"))
                .setDeviceTimeStamp(1699999990).setEventDescription("Fan 2 failed").setEventType("DEVICE_FAN_FAILED")
                .setOpenevent(true).setPlatformType(PlatformType.ARISTA).build();
        // A runner is built here rather than through run, because run requires zero failures and
        // this test expects one.
        SDMGraphRunner runner = runner(store("arista.eosswitch.AristaL3SwitchEntityStoreConfigProgram", "SwitchEntity"),
                store("genericdevice.genericdeviceevent.GDNetworkDeviceEventStoreConfigProgram", "NetworkDeviceEvent"));
        // The event SDM holds two payloads: two bytes that do not parse as an event, then the real
        // event. The Hostname SDM stores the switch first.
        runner.run(SDMGraphRunner.readSDMs(input(Arrays.asList(
                switchEntity("10.41.3.7", "Hostname", "10.41.3.7", "{\\\"hostname\\\": \\\"arista-4137\\\"}"),
                sdm(3, "NetworkDeviceEvent", ByteString.copyFrom(new byte[] {0x0a, 0x05})).toBuilder()
                        .addPayloads(event.toByteString()).build()))));
        // Exactly one failure is counted, for the bad payload.
        assertEquals(1, runner.failures());

        CiscoL3SwitchDevice device = (CiscoL3SwitchDevice) get(3, "[10.41.3.7]-[10.41.3.7]",
                ObjectType.CISCO_L3SWITCH_DEVICE, CANONICAL);
        // The event after the bad payload is still stored, under the guid form used for the fan
        // event above.
        assertNotNull(get(3, "Event_" + device.getModelKey().getKey() + "_UnderlayDeviceFanMalFunctionEvent_10.41.3.7",
                ObjectType.UnderlayDeviceFanMalFunctionEvent, CANONICAL));
    }

    /** A cluster whose first member has no appliance and whose record names no cluster gets none. */
    @Test
    public void checkPointClusterNamingNoClusterReferencesNone() throws Exception {
        // A cluster whose one member gateway is given inline. The record names no cluster object.
        runCheckPoint("GenericFirewallDeviceGroupStoreConfigProgram", "GenericFirewallDeviceGroup", "cl-4131",
                "{\"vendor_id\": \"cl-4131\", \"name\": \"web-cluster\", \"type\": \"simple-cluster\", "
                        + "\"vendor\": \"CHECKPOINT\", \"member\": [{\"type\": \"simple-gateway\", \"vendor_id\": "
                        + "\"gw-4131\", \"name\": \"gw-4131\", \"manager_id\": \"cp-mgmt.example\"}]}");

        GenericFirewallDeviceGroupData group = (GenericFirewallDeviceGroupData) get(6, guid("cp-mgmt.example", "cl-4131"),
                ObjectType.CHECKPOINT_GATEWAY_CLUSTER, CANONICAL);
        // With no cluster named, the reference stays null.
        assertNull(group.getCluster());
    }

    @Test
    public void c7kBladeWithADecimalMemoryFigureIsStoredWithItsMemory() throws Exception {
        // A blade record of Key: Value lines. The memory is given in MB with a decimal fraction.
        runJson("hp.c7k.C7KChassisEntityStoreConfigProgram", 41041, "C7KEntity", "{\"managerId\": \"10.41.0.41\", "
                + "\"entityType\": \"Blade\", \"entityId\": \"blade-3\", \"entityData\": \"Product Name: BL460c Gen9\\n"
                + "Serial Number: SRV41\\nMemory: 262144.0 MB\\n\"}");

        com.pelvanix.model.hp.HPServerDevice server = (com.pelvanix.model.hp.HPServerDevice) get(41041,
                guid("10.41.0.41", "blade-3"), ObjectType.HP_SERVER_DEVICE, CANONICAL);
        // 262144.0 MB is stored as 262144. The fraction is dropped and the unit is kept.
        assertEquals(262144L, server.getTotalMemory());
    }

    /** A blade header without dashes still names the bay of the FlexNIC lines under it. */
    @Test
    public void c7kServerPortMapWithABareBladeHeaderIsMapped() throws Exception {
        // There is no check after the run. The test passes when the program maps the bare "Blade
        // 3" header with no failure counted.
        runJson("hp.c7k.C7KChassisEntityStoreConfigProgram", 41048, "C7KEntity", "{\"managerId\": \"10.41.0.48\", "
                + "\"entityType\": \"ServerPortMap\", \"entityId\": \"portmap\", \"entityData\": \"Blade 3\\n"
                + "Ethernet FlexNIC eth0 Bay 1 Port 3 portmap 1 Active 00:00:5e:00:53:03\\n\"}");
    }

    @Test
    public void hpovInterconnectPortWithoutANeighborIsStoredOnItsInterconnect() throws Exception {
        // JSON with an @class tag and two ports. X1 is linked and has a neighbor. X2 is not linked
        // and has no neighbor field.
        String interconnect = "{\\\"@class\\\": \\\"com.pelvanix.model.hp.oneview.HPOVInterconnect\\\", \\\"name\\\": "
                + "\\\"ic-3\\\", \\\"ports\\\": [{\\\"portId\\\": \\\"3:X1\\\", \\\"name\\\": \\\"X1\\\", \\\"linked\\\": true, "
                + "\\\"neighbor\\\": {\\\"localPortId\\\": \\\"X1\\\", \\\"deviceId\\\": \\\"tor-1\\\", \\\"neighborPortId\\\": "
                + "\\\"Gi1/1\\\"}}, {\\\"portId\\\": \\\"3:X2\\\", \\\"name\\\": \\\"X2\\\", \\\"linked\\\": false}]}";
        // The entity id is the enclosure and the interconnect number, enc1:3.
        runJson("hp.oneview.HPOVEntityStoreConfigProgram", 41042, "HPOVEntity", "{\"managerId\": \"10.41.0.42\", "
                + "\"entityType\": \"Interconnect\", \"entityId\": \"enc1:3\", \"entityData\": \"" + interconnect + "\"}");

        // The port guid is the interconnect's guid, built from enc1:interconnect-3 rather than
        // from the entity id, plus ":port-" and the port name.
        SwitchPort port = (SwitchPort) get(41042, guid("10.41.0.42", "enc1:interconnect-3") + ":port-X2",
                ObjectType.SWITCH_PORT, CANONICAL);
        // The port without a neighbor still refers to its interconnect as its device.
        assertEquals(guid("10.41.0.42", "enc1:interconnect-3"), port.getDevice().getObjectGuid());
    }

    /** An error reply where the router interface, Ethernet interface or VLAN output should be is skipped, not a failed SDM. */
    @Test
    public void juniperErrorRepliesAreSkipped() throws Exception {
        // The same error reply is given for a router interface, an Ethernet interface and a VLAN
        // record.
        String error = "<rpc-reply><rpc-error><error-message>device busy</error-message></rpc-error></rpc-reply>";
        // There is no check after the run. The run must count no failure for the three records.
        run(Arrays.asList(juniperEntity("RouterInterface", "xe-0/0/1.0", error),
                juniperEntity("EthernetInterface", "xe-0/0/2", error), juniperEntity("Vlan", "vlans", error)),
                store("juniper.exswitch.JuniperL3SwitchEntityStoreConfigProgram", "JuniperL3SwitchEntity"));
    }

    @Test
    public void panZoneReportedWithoutItsVirtualSystemLosesIt() throws Exception {
        // %s either adds the virtualSystem field or nothing.
        String zone = "{\"entityId\": \"zone-41\", \"managerId\": \"panorama.example\", \"entity\": {\"name\": "
                + "\"dmz\"%s}}";
        // The second report, without the virtual system, is 1000 ms later, so it is the newer
        // version.
        run(Arrays.asList(json(41049, "PanZoneEntity", String.format(zone, ", \"virtualSystem\": {\"entityId\": "
                        + "\"vsys-41\"}")), json(41049, "PanZoneEntity", String.format(zone, "")).toBuilder()
                        .setTimestamp(1700000001000L).build()),
                store("pan.physical.PANZoneStoreConfigProgram", "PanZoneEntity"));

        // The virtual system must be cleared, not kept from the first report.
        assertNull(((com.pelvanix.model.pan.core.PANSecurityZone) get(41049, guid("panorama.example", "zone-41"),
                ObjectType.PAN_SECURITY_ZONE, CANONICAL)).getVirtualSystem());
    }

    /** A zone of a manager given with its port names the virtual system stored for that manager. */
    @Test
    public void panZoneOfAManagerGivenWithItsPortReferencesItsStoredVirtualSystem() throws Exception {
        // The manager id carries a port. The virtual system is sent and its program is started
        // before the zone that names it.
        run(Arrays.asList(json(4706, "PanVirtualSystemEntity", "{\"entityId\": \"vsys-47\", \"managerId\": "
                        + "\"panorama.example:443\", \"entity\": {\"name\": \"vsys47\", \"logicalDevice\": "
                        + "{\"entityId\": \"ld-47\"}}}"),
                json(4706, "PanZoneEntity", "{\"entityId\": \"zone-47\", \"managerId\": \"panorama.example:443\", "
                        + "\"entity\": {\"name\": \"dmz\", \"virtualSystem\": {\"entityId\": \"vsys-47\"}}}")),
                store("pan.physical.PANVirtualSystemStoreConfigProgram", "PanVirtualSystemEntity"),
                store("pan.physical.PANZoneStoreConfigProgram", "PanZoneEntity"));

        com.pelvanix.model.pan.core.PANSecurityZone zone = (com.pelvanix.model.pan.core.PANSecurityZone) get(4706,
                guid("panorama.example", "zone-47"), ObjectType.PAN_SECURITY_ZONE, CANONICAL);
        // The zone's reference must be the model key of the stored virtual system, whose guid uses
        // the manager id without the port.
        assertEquals(((com.pelvanix.model.pan.core.PANVirtualSystem) get(4706, guid("panorama.example", "vsys-47"),
                ObjectType.PAN_VIRTUAL_SYSTEM, CANONICAL)).getModelKey(), zone.getVirtualSystem().getModelKey());
    }

    /** A device of a manager given with its port is stored under the guids its logical device and ports name. */
    @Test
    public void panDeviceOfAManagerGivenWithItsPortIsStoredUnderItsHostname() throws Exception {
        // The manager id carries a port, and the device names its logical device.
        runJson("pan.physical.PANDeviceStoreConfigProgram", 4705, "PanDeviceEntity", "{\"entityId\": \"ser-47\", "
                + "\"managerId\": \"panorama.example:443\", \"entity\": {\"hostname\": \"fw-47\", \"serial\": "
                + "\"ser-47\", \"ipAddress\": \"10.47.5.1\", \"logicalDevice\": {\"entityId\": \"ld-47\"}}}");

        com.pelvanix.model.pan.core.PANDevice device = (com.pelvanix.model.pan.core.PANDevice) get(4705,
                guid("panorama.example", "ser-47"), ObjectType.PAN_PHYSICAL_DEVICE, CANONICAL);
        // The logical device reference uses the manager id without the port.
        assertEquals(guid("panorama.example", "ld-47"), device.getLogicalDevice().getObjectGuid());
    }

    @Test
    public void panSwitchPortReportedWithoutItsTagLosesItsAccessVlan() throws Exception {
        // %s gives the tag: first 30, then nothing.
        String port = "{\"entityId\": \"ser-41:ethernet1/3\", \"managerId\": \"panorama.example\", \"entity\": "
                + "{\"entityId\": \"ser-41:ethernet1/3\", \"name\": \"ethernet1/3\", \"tag\": \"%s\", \"device\": "
                + "{\"entityId\": \"ser-41\"}}}";
        // The second report is 1000 ms later.
        run(Arrays.asList(json(41043, "PanInterfaceSwitchPortEntity", String.format(port, "30")),
                json(41043, "PanInterfaceSwitchPortEntity", String.format(port, "")).toBuilder()
                        .setTimestamp(1700000001000L).build()),
                store("pan.physical.PANInterfaceSwitchPortStoreConfigProgram", "PanInterfaceSwitchPortEntity"));

        SwitchPort stored = (SwitchPort) get(41043, guid("panorama.example", "ser-41:ethernet1/3"), ObjectType.SWITCH_PORT,
                CANONICAL);
        // With no tag in the later report, the access VLAN is cleared.
        assertNull(stored.getAccessVlan());
    }

    @Test
    public void veloCloudEdgeWithoutAProfileStoresWithoutFailing() throws Exception {
        // Edge 41 with no profile id set.
        VeloCloudEdgeConfigData edge = VeloCloudEdgeConfigData.newBuilder().setId(41).setName("branch-41")
                .setEnterpriseId(9).setLogicalId("0a1b2c3d4e5f60718293a4b5c6d7e841").setEdgeState("CONNECTED").build();
        // Settings with one LAN network on VLAN 1. No link config is sent for this edge.
        VeloCloudEdgeDeviceSettings settings = VeloCloudEdgeDeviceSettings.newBuilder()
                .addEdgeSegments(VeloCloudEdgeSegments.newBuilder().setSegment(SegmentData.newBuilder().setId(0)))
                .setLanData(VeloCloudEdgeLanData.newBuilder().addLanNetworks(VeloCloudEdgeLanNetworks.newBuilder()
                        .setVlanId(1).setName("Corporate").setSegmentId(0).setCidrIp("10.41.1.1").setCidrPrefix(24)))
                .build();
        // Only DeviceSettings goes in associatedEntities.
        run(Collections.singletonList(json(41047, "VeloCloudEdge", "{\"managerId\": \"https://vco.example/portal\", "
                + "\"entityId\": \"[9]-[0a1b2c3d-4e5f-6071-8293-a4b5c6d7e841]\", \"entityData\": \"" + base64(edge)
                + "\", \"associatedEntities\": [{\"key\": \"DeviceSettings\", \"value\": \"" + base64(settings)
                + "\"}]}")), EDGE_PROGRAM);

        // The edge must be stored despite having no profile, and run has already required zero
        // failures.
        assertNotNull(get(41047, "[https://vco.example/portal]-[9]-[0a1b2c3d-4e5f-6071-8293-a4b5c6d7e841]-[1203]",
                ObjectType.VELOCLOUD_EDGE, CANONICAL));
    }

    /** A business policy of SD-WAN edge 301 with the action (JSON), as the orchestrator sends it. */
    private com.pelvanix.model.sdwan.velocloud.VeloCloudBusinessPolicy veloCloudPolicy(int customerId, String action)
            throws Exception {
        // Runs the policy program on one rule for edge 301 of enterprise 14, in segment 0,
        // matching app id -1. action is spliced into the doubly escaped JSON, so callers escape
        // its quotes the same way.
        run(Collections.singletonList(json(customerId, "VeloCloudBusinessPolicyEntity", "{\"managerId\": "
                + "\"vco.example\", \"entityId\": \"rule-1\", \"entityData\": \"{\\\"ruleLogicalId\\\": \\\"rule-1\\\", "
                + "\\\"name\\\": \\\"voice\\\", \\\"enterpriseId\\\": 14, \\\"segmentId\\\": \\\"0\\\", \\\"match\\\": "
                + "{\\\"app\\\": {\\\"appId\\\": -1}}, \\\"action\\\": " + action + ", \\\"edgeId\\\": \\\"301\\\"}\"}")),
                store("velocloud.VeloCloudPolicyStoreConfigProgram", "VeloCloudBusinessPolicyEntity"));
        // The policy's guid is built by GuidUtils.getVeloCloudEntityGuid from the rule id, the
        // manager and the object type.
        return (com.pelvanix.model.sdwan.velocloud.VeloCloudBusinessPolicy) get(customerId,
                com.pelvanix.model.core.system.GuidUtils.getVeloCloudEntityGuid("rule-1", "vco.example",
                        ObjectType.VELOCLOUD_BUSINESS_POLICY), ObjectType.VELOCLOUD_BUSINESS_POLICY, CANONICAL);
    }

    @Test
    public void veloCloudEdgePolicyRoutesThroughTheInterfaceOfItsOwnEdge() throws Exception {
        // The edge-to-cloud action names interface GE3.
        com.pelvanix.model.sdwan.velocloud.VeloCloudBusinessPolicy policy = veloCloudPolicy(41044,
                "{\\\"edge2CloudRouteAction\\\": {\\\"interface\\\": \\\"GE3\\\"}}");

        // The router interface reference carries the enterprise, the edge id and the interface,
        // each in brackets.
        assertTrue(policy.getAction().getEdge2Cloud().getRouterInterface().getObjectGuid().contains("[14]-[301]-[GE3]"));
    }

    @Test
    public void veloCloudPolicyEdgeToEdgeRouteLeavesItsEdgeToCloudRoute() throws Exception {
        // Both route actions are given, each with its own link policy.
        com.pelvanix.model.sdwan.velocloud.VeloCloudBusinessPolicy policy = veloCloudPolicy(41045,
                "{\\\"edge2CloudRouteAction\\\": {\\\"linkPolicy\\\": \\\"auto\\\"}, \\\"edge2EdgeRouteAction\\\": "
                        + "{\\\"linkPolicy\\\": \\\"fixed\\\"}}");

        // The edge-to-cloud policy stays auto even though an edge-to-edge action is also given.
        assertEquals("auto", policy.getAction().getEdge2Cloud().getLinkPolicy().name());
        // The edge-to-edge policy is kept beside it.
        assertEquals("fixed", policy.getAction().getEdge2Edge().getLinkPolicy().name());
    }

    /** The older mapping form naming a field but no keys changes nothing and fails nothing. */
    @Test
    public void fieldReferenceMappingWithoutKeysLeavesItsEntity() throws Exception {
        // The mapper program, routed on the fieldRef type.
        String mapper = "com.pelvanix.programs.store.vmware.GenericReferenceMapperStoreProgram=com.pelvanix.model.update.fieldRef";
        // First stores the switch, so the mapping has a real source key.
        runSwitchEntity("arista.eosswitch.AristaL3SwitchEntityStoreConfigProgram", "10.41.0.46", "Hostname", "10.41.0.46",
                "{\\\"hostname\\\": \\\"arista-46\\\"}");
        // The model key of the stored switch, used as the mapping's source.
        ModelKey device = session(Long.MAX_VALUE - 1).getModelKey(3, "[10.41.0.46]-[10.41.0.46]",
                ObjectType.CISCO_L3SWITCH_DEVICE);

        // The mapping names the field ports but gives no keys. Nothing is checked after the run
        // beyond the zero failures run requires.
        run(Collections.singletonList(sdm(3, "com.pelvanix.model.update.fieldRef", com.pelvanix.programs
                .GenericReferenceMapping.newBuilder().setSrcMK(device.getKey()).setFieldName("ports").build()
                .toByteString())), mapper);
    }
}
