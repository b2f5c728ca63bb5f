/*
 * Tests that start real SDM programs through SDMGraphRunner, feed them messages read from resource
 * files or built in place, and then check what the programs stored or printed. runner() starts the
 * named programs against one properties file, and every program writes into one shared output
 * buffer that out() decodes after a run. Reads go through the memory store returned by
 * getOrCreateStore, which the tests read back after the programs have run. A test that runs
 * several runners in turn lets a later program see what an earlier one stored. Some tests seed
 * entities directly with store(customerId, filler) and then name a seeded object to a keyed
 * program with key(). Each test works under its own customer ids, so objects from different tests
 * do not mix.
 */
package com.pelvanix.grid.sdmgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;
import com.pelvanix.common.Clock;
import com.pelvanix.events.HostBasedEventGenerationProgram;
import com.pelvanix.events.nsx.NSXEdgeMtuMismatchEventGenerationProgramPerVxlan;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDeviceSwitch;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.FirewallRuntime;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.RealizedBGPNeighbor;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SecurityTagRuntime;
import com.pelvanix.model.core.ServerRuntime;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.VxlanLayer2Network;
import com.pelvanix.model.core.events.AWSEntityLimitEvent;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.denormalized.DeviceInterfaceServiceDO;
import com.pelvanix.model.flow.base.DeviceInterfaceServiceKey;
import com.pelvanix.model.flow.base.ServiceKey;
import com.pelvanix.model.protobufs.DVPGVxlanMapping;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.Protocol;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.velocloud.VeloCloudAdminDomain;
import com.pelvanix.model.veriflow.core.serialization.GenericVeriflowEntity;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.core.VmwareVxlanBackingNetwork;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.common.ConfigKey;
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
import java.util.List;

import org.apache.commons.configuration2.Configuration;
import org.junit.Test;

/**
 * Runs, through the start, the programs where their parts meet the classes they use: entity types
 * the mapper must know, guids built the same way on both sides, reads that match what the classes
 * store, the event severity and the event functions the start must run.
 */
public class PartsMeetTest {

    /**
     * Every properties and SDM file name passed to runner and read is resolved against this
     * directory.
     */
    private static final String DIR = "src/test/resources/sdm/parts-meet/";
    /**
     * Property group names, passed as the group argument when reading with get or writing with
     * session.store.
     */
    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();
    private static final String RUNTIME = BaseCoreEntity.PropertyName._runtime.name();

    /**
     * Collects the printed output of every runner made by this test instance, so several runners
     * in one test append to the same text. JUnit 4 makes a new instance for each test method, so
     * each test sees only its own output.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /** Starts the programs (class names, each optionally followed by "=" and its SDM types) in graph order. */
    private SDMGraphRunner runner(String properties, String... programs) throws Exception {
        // The properties are read once and the same configuration is handed to every program
        // started below.
        Configuration classProperties = SDMGraphRunner.readProperties(new File(DIR + properties));
        // Autoflush is on, so whatever a program prints is in the buffer by the time out() reads
        // it.
        SDMGraphRunner runner = new SDMGraphRunner(new PrintStream(output, true, "UTF-8"));
        // Programs are started in argument order; a test lists a producer before the program that
        // consumes its output.
        for (String program : programs) {
            runner.start(program, classProperties);
        }
        return runner;
    }

    /**
     * Concatenates the messages of the files in the order given, into a mutable list that callers
     * may append to.
     */
    private static List<SelfDescribingMessageDO> read(String... files) throws Exception {
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        for (String file : files) {
            sdms.addAll(SDMGraphRunner.readSDMs(new File(DIR + file)));
        }
        return sdms;
    }

    private String out() throws Exception {
        return output.toString("UTF-8");
    }

    private static ConfigStore store() {
        return ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
    }

    /**
     * A session that reads each object at the newest version not later than time; callers pass
     * Long.MAX_VALUE - 1 to read the latest state.
     */
    private static SessionUtils session(long time) {
        return new SessionUtils(SessionFactory.getInstance().getVersionMaxTimeSession(store(),
                DataModelFactory.createFromResources(), time, new ChangeEventQueue()));
    }

    /** A session reading the latest versions. */
    private static ISession latest() {
        // Same reading point as session(Long.MAX_VALUE - 1), but returns the raw ISession, whose
        // getAllModelKeys the listing tests need.
        return SessionFactory.getInstance().getVersionMaxTimeSession(store(), DataModelFactory.createFromResources(),
                Long.MAX_VALUE - 1, new ChangeEventQueue());
    }

    /**
     * The unchecked cast takes T from the caller's assignment target; if the stored object has
     * another class, the failure is a ClassCastException at the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    private static <T> T get(int customerId, String guid, ObjectType type, String group) throws Exception {
        return (T) session(Long.MAX_VALUE - 1).get(customerId, guid, type, group).get();
    }

    /** The message that names one object to a program that works on the object of a key. */
    private static SelfDescribingMessageDO key(ModelKey modelKey, String type) {
        // The hash key and the KeyMessage payload both carry the object's key, and both timestamps
        // are the current clock time; the type string is the one the receiving program expects,
        // such as "KeyMessage" or "VxlanEvents".
        return SelfDescribingMessageDO.newBuilder().setCustomerId(modelKey.getCustomerId()).setSourceId("test")
                .setTimestamp(Clock.instance().getCurrentTimeMillis()).setHashKey(modelKey.getKey()).setType(type)
                .addPayloads(KeyMessage.newBuilder().setKey(modelKey.getKey())
                        .setTimeinstant(Clock.instance().getCurrentTimeMillis()).build().toByteString()).build();
    }

    // ---- entity types the mapper must know

    @Test
    public void veriflowRecordIsStoredAsAnInventoryItemOfItsSource() throws Exception {
        // No "=" suffix follows the class name, so the program is started with whatever input
        // types its configuration gives it.
        runner("solo.properties", "com.pelvanix.programs.store.veriflow.AclsDeviceStoreConfigProgram")
                .run(read("veriflow-acls-device.sdm.txt"));

        // The record is looked up by a guid that joins the two device addresses and the AclsDevice
        // kind, as an INVENTORY object.
        ModelKey device = session(Long.MAX_VALUE - 1).getModelKey(1940, "10.96.0.1:AclsDevice:10.96.0.2",
                ObjectType.INVENTORY);
        // The record is kept in the _vendor property as Base64 text of a serialized
        // GenericVeriflowEntity, read here at its latest version.
        ConfigStore.ValueWithVersion<String> stored = store().getPropertyWithVersionAt(new ConfigKey(1940,
                device.getObjectType(), device.getObjectId()), BaseCoreEntity.PropertyName._vendor.name(),
                Long.MAX_VALUE - 1).get();
        GenericVeriflowEntity record = GenericVeriflowEntity.parseFrom(Base64.getDecoder().decode(stored.value));
        // The payload is the failure message, so a mismatch shows what was actually stored.
        assertTrue(record.getPayload(), record.getPayload().contains("nx-97"));
    }

    @Test
    public void switchOfAStoredNexusIsStoredAndTheSwitchNamesIt() throws Exception {
        // "=SwitchEntity" makes the store program take the SwitchEntity messages of the file.
        runner("solo.properties", "com.pelvanix.programs.store.cisco.n5k.CiscoN5KEntityStoreConfigProgram=SwitchEntity")
                .run(read("n5k-switch.sdm.txt"));
        // A device guid has the form "[manager]-[device]"; here both parts are the same address.
        String deviceGuid = "[10.20.0.30]-[10.20.0.30]";
        ModelKey device = session(Long.MAX_VALUE - 1).getModelKey(1941, deviceGuid, ObjectType.CISCO_N5K_DEVICE);

        // A second runner in the same test: the computation program finds the device the first
        // runner stored, named by a KeyMessage.
        runner("solo.properties", "com.pelvanix.programs.layer2.cisco.CiscoDeviceSwitchComputationProgram")
                .run(Collections.singletonList(key(device, "KeyMessage")));

        // The computed switch is stored under the device guid with ":DeviceSwitch" appended.
        CiscoL3SwitchDeviceSwitch deviceSwitch = get(1941, deviceGuid + ":DeviceSwitch", ObjectType.SWITCH, CANONICAL);
        // The link is checked in both directions: switch to device here, device back to switch
        // below.
        assertEquals(device, deviceSwitch.getDevice().getModelKey());
        CiscoL3SwitchDevice stored = get(1941, deviceGuid, ObjectType.CISCO_N5K_DEVICE, CANONICAL);
        assertEquals(deviceSwitch.getModelKey(), stored.getDeviceSwitch().getModelKey());
    }

    /** A runtime stored before its canonical object is stored under its guid as its kind's runtime. */
    @Test
    public void runtimesOfATagAndAFirewallNotStoredYetAreStored() throws Exception {
        // Each program runs in its own runner on its own file; no canonical tag or firewall is
        // stored first.
        runner("solo.properties", "com.pelvanix.programs.store.vmware.nsx.SecurityTagRuntimeStoreConfigProgram")
                .run(read("security-tag-runtime.sdm.txt"));
        runner("solo.properties", "com.pelvanix.programs.store.vmware.nsx.FirewallStatusStoreProgram")
                .run(read("firewall-status.sdm.txt"));

        // The guid comes from the same VMwareModelUtils helper the programs use, joining vendor id
        // and manager host, and is read from the RUNTIME group.
        SecurityTagRuntime tag = get(1942, VMwareModelUtils.getObjectGuid("securitytag-14", "nsxB.lab.test"),
                ObjectType.SECURITY_TAG, RUNTIME);
        assertEquals("securitytag-14", tag.getVendorId());
        // The firewall runtime is read under customer 1943, not 1942.
        FirewallRuntime firewall = get(1943, VMwareModelUtils.getObjectGuid("firewallstatus", "nsxB.lab.test"),
                ObjectType.DISTRIBUTED_FIREWALL, RUNTIME);
        assertEquals("firewallstatus", firewall.getVendorId());
    }

    // ---- guids built the same way on both sides

    @Test
    public void sdwanProfileDomainTakesTheDomainOfItsEdge() throws Exception {
        // One runner holds all three programs, so the domain program sees the changes raised while
        // profiles and edges are stored in the same run; its "=" suffix names the change type it
        // takes.
        runner("batch.properties", "com.pelvanix.programs.store.velocloud.VeloCloudProfileStoreConfigProgram=VeloCloudProfile",
                "com.pelvanix.programs.store.velocloud.VeloCloudEdgeStoreConfigProgram=VeloCloudEdge",
                "com.pelvanix.programs.layer3.SDWanProfileDomainComputationProgram=com.pelvanix.model.change.SDWanEdgeAdminDomainChange")
                .run(read("sdwan-profiles.sdm.txt", "sdwan-edges.sdm.txt"));

        String orchestrator = "https://vco-emea.example.org/portal";
        // Both domain guids are built with GuidUtils from an entity guid and the orchestrator
        // address: the profile as VELOCLOUD_PROFILE, the edge as LOGICAL_ROUTER.
        VeloCloudAdminDomain profileDomain = get(1944, GuidUtils.getVeloCloudAdminDomainGuid(
                GuidUtils.getVeloCloudEntityGuid("[14]-[41]", orchestrator, ObjectType.VELOCLOUD_PROFILE)),
                ObjectType.VELOCLOUD_ADMIN_DOMAIN, CANONICAL);
        VeloCloudAdminDomain edgeDomain = get(1944, GuidUtils.getVeloCloudAdminDomainGuid(GuidUtils.getVeloCloudEntityGuid(
                "[14]-[3c4d5e6f-7081-92a3-b4c5-d6e7f8091a2b]", orchestrator, ObjectType.LOGICAL_ROUTER)),
                ObjectType.VELOCLOUD_ADMIN_DOMAIN, CANONICAL);
        // The profile domain must have exactly one child domain, the edge's, compared as sets of
        // model keys.
        assertEquals(Collections.singleton(edgeDomain.getModelKey()),
                profileDomain.getChildDomains().stream().map(Reference::getModelKey).collect(java.util.stream.Collectors.toSet()));
    }

    /**
     * A generic switch and its port as the generic-device programs store them; the MAC table of the
     * switch and a link-down event of the port find them by the same guids.
     */
    @Test
    public void genericMacTableAndLinkDownEventFindTheSwitchAndPortTheGenericProgramsStore() throws Exception {
        // The type of a generic-device ObjectReference is a full class name, built from this
        // prefix.
        String gd = "com.pelvanix.model.genericdevice.";
        // The port is named by "device:port" fqdn; the switch and the MAC row below both point to
        // it through this one reference.
        com.pelvanix.model.genericdevice.ObjectReference port = com.pelvanix.model.genericdevice.ObjectReference
                .newBuilder().setFqdn("sw-24.lab:xe-0/0/1").setType(gd + "SwitchPort").build();
        // Four messages, each typed to match the "=" suffix of one program started below.
        List<SelfDescribingMessageDO> inputs = Arrays.asList(
                gdSdm("L3SwitchDevice", com.pelvanix.model.genericdevice.L3SwitchDevice.newBuilder()
                        .setCprops(gdProps("sw-24.lab")).addSwitchPorts(port).build().toByteString()),
                gdSdm("GDSwitchPort", com.pelvanix.model.genericdevice.SwitchPort.newBuilder()
                        .setCprops(gdProps("sw-24.lab:xe-0/0/1")).build().toByteString()),
                gdSdm("MacAddressTable", com.pelvanix.model.genericdevice.MacAddressTable.newBuilder()
                        .setCprops(gdProps("sw-24.lab/mac-table"))
                        .setDevice(com.pelvanix.model.genericdevice.ObjectReference.newBuilder().setFqdn("sw-24.lab")
                                .setType(gd + "L3SwitchDevice"))
                        .addMacRows(com.pelvanix.model.genericdevice.MacRow.newBuilder().setMac("00:24:aa:bb:cc:01")
                                .setVlanId(24).setSwitchPort(port)).build().toByteString()),
                gdSdm("NetworkInterfaceEvent", com.pelvanix.model.genericdeviceevent.NetworkInterfaceEvent.newBuilder()
                        .setCprops(com.pelvanix.model.genericdeviceevent.CommonProps.newBuilder()
                                .setFqdn("sw-24.lab:xe-0/0/1").setManagerId("10.24.0.1"))
                        .setDeviceTimeStamp(1710000000).setEventDescription("xe-0/0/1 down").setOpenevent(true)
                        .build().toByteString()));
        String programs = "com.pelvanix.programs.store.genericdevice.";
        SDMGraphRunner runner = runner("solo.properties", programs + "GDSwitchStoreConfigProgram=L3SwitchDevice",
                programs + "GDSwitchPortStoreConfigProgram=GDSwitchPort",
                programs + "GDMacAddTableStoreConfigProgram=MacAddressTable",
                programs + "genericdeviceevent.GDNetworkInterfaceEventStoreConfigProgram=NetworkInterfaceEvent");
        runner.run(inputs);
        // A failure count above zero fails the test with the printed output as the message.
        assertEquals(out(), 0, runner.failures());

        // The stored switch guid is "[managerId]-[fqdn]", built from the CommonProps of the input.
        CiscoL3SwitchDevice device = get(2450, "[10.24.0.1]-[sw-24.lab]", ObjectType.CISCO_L3SWITCH_DEVICE, CANONICAL);
        // The MAC table is stored in the device's RUNTIME group under the same guid as the
        // canonical device.
        com.pelvanix.model.core.L3SwitchDeviceRuntime runtime = get(2450, device.getObjectGuid(),
                ObjectType.CISCO_L3SWITCH_DEVICE, RUNTIME);
        assertEquals(device.getModelKey(), runtime.getModelKey());
        com.pelvanix.model.core.SwitchPort stored = get(2450, "[10.24.0.1]-[sw-24.lab_xe-0/0/1]",
                ObjectType.SWITCH_PORT, CANONICAL);
        // The first MAC row must point to that stored port, which shows the table program built
        // the same port guid.
        assertEquals(stored.getModelKey(), runtime.getMacAddTable().getRows().get(0).getSwitchPort().getModelKey());
        // The link-down event guid is "Event_" + the port's key +
        // "_SwitchPortOperationalDownEvent".
        assertNotNull(get(2450, "Event_" + stored.getModelKey().getKey() + "_SwitchPortOperationalDownEvent",
                ObjectType.SwitchPortOperationalDownEvent, CANONICAL));
    }

    /**
     * The name is the text after the last '/': "sw-24.lab/mac-table" gives "mac-table" and
     * "sw-24.lab:xe-0/0/1" gives "1"; with no '/' lastIndexOf returns -1, so "sw-24.lab" keeps its
     * whole fqdn.
     */
    private static com.pelvanix.model.genericdevice.CommonProps gdProps(String fqdn) {
        return com.pelvanix.model.genericdevice.CommonProps.newBuilder().setFqdn(fqdn).setManagerId("10.24.0.1")
                .setName(fqdn.substring(fqdn.lastIndexOf('/') + 1)).build();
    }

    /**
     * Every generic-device message goes to customer 2450 with a fixed timestamp, and its hash key
     * equals its type.
     */
    private static SelfDescribingMessageDO gdSdm(String type, ByteString payload) {
        return SelfDescribingMessageDO.newBuilder().setCustomerId(2450).setSourceId("gd-coll").setTimestamp(1710000000000L)
                .setHashKey(type).setType(type).addPayloads(payload).build();
    }

    // ---- reads that match what the classes store

    @Test
    public void portGroupsWithoutVxlanAreReadAndTheMappedOneTakesItsVxlan() throws Exception {
        // Port groups are stored first because the mapping names its port group by model key,
        // which exists only once the group is stored.
        runner("solo.properties", "com.pelvanix.programs.store.vmware.vcenter.DistributedVirtualPortgroupStoreConfigProgram")
                .run(read("port-groups.sdm.txt"));
        String payments = VMwareModelUtils.getDVPGPortKeyGuid("dvportgroup-91", "vcA.lab.test");
        ModelKey paymentsMk = session(Long.MAX_VALUE - 1).getModelKey(1945, payments, ObjectType.DVPG);

        // The mapping carries the port group's model key string together with the VXLAN id and
        // logical switch name the stored port group must take.
        DVPGVxlanMapping mapping = DVPGVxlanMapping.newBuilder().setDvpgMk(paymentsMk.getKey()).setDvsVendorId("dvs-33")
                .setVxlanId(5012).setLogicalSwitchName("ls-harbor").setVendorObjectId("virtualwire-12").build();
        runner("solo.properties", "com.pelvanix.programs.store.vmware.nsx.mapper.DvpgVxlanMapperProgram")
                .run(Collections.singletonList(SelfDescribingMessageDO.newBuilder().setCustomerId(1945)
                        .setSourceId("coll-9").setTimestamp(1710000040000L).setHashKey("DVPGVxlanMapping")
                        .setType("DVPGVxlanMapping").addPayloads(mapping.toByteString()).build()));

        // Only the mapped port group is read back; its VXLAN fields must now equal those of the
        // mapping.
        DistributedVirtualPortgroupData stored = get(1945, payments, ObjectType.DVPG, CANONICAL);
        assertEquals(5012, stored.getVxLanId());
        assertEquals("ls-harbor", stored.getLogicalSwitchName());
    }

    /** The cleanup program reads the manager as it was just before it was deleted. */
    @Test
    public void membersOfADeletedManagerAreSentForDeletion() throws Exception {
        // Each message is moved to customer 1946, apart from customer 1941, where the switch test
        // reads the same file.
        List<SelfDescribingMessageDO> switches = new ArrayList<>();
        for (SelfDescribingMessageDO sdm : read("n5k-switch.sdm.txt")) {
            switches.add(sdm.toBuilder().setCustomerId(1946).build());
        }
        runner("solo.properties", "com.pelvanix.programs.store.cisco.n5k.CiscoN5KEntityStoreConfigProgram=SwitchEntity")
                .run(switches);
        // The manager guid is its address alone, while the device guid is "[manager]-[device]".
        ModelKey manager = session(Long.MAX_VALUE - 1).getModelKey(1946, "10.20.0.30", ObjectType.L3SWITCH_MANAGER);
        ModelKey device = session(Long.MAX_VALUE - 1).getModelKey(1946, "[10.20.0.30]-[10.20.0.30]",
                ObjectType.CISCO_N5K_DEVICE);
        // the manager's data source is deleted a minute after its last report
        ISession session = SessionFactory.getInstance().getInitTimeSession(store(), DataModelFactory.createFromResources(),
                1700000069000L, new ChangeEventQueue());
        // Only the manager's canonical group is deleted, in a session whose time is the fixed
        // moment given just above.
        session.delete(manager, CANONICAL);

        // The timed program gets no input messages; it has to find the deleted manager in the
        // store on its own.
        runner("solo.properties", "com.pelvanix.programs.manager.delete.ManagerDeleteCleanupTimedProgram")
                .run(Collections.emptyList());

        String out = out();
        // The printed change must start at the manager's hash key, and its type and the device key
        // must appear after that point; indexOf from change enforces the order.
        int change = out.indexOf("hashKey: \"" + manager.getKey() + "\"");
        assertTrue(out, change >= 0);
        assertTrue(out, out.indexOf("type: \"com.pelvanix.model.inventory.change\"", change) > change);
        assertTrue(out, out.indexOf(device.getKey(), change) > change);
    }

    /** The neighbour of a service router that is not stored yet is stored, its connection named by its guid. */
    @Test
    public void bgpNeighborOfARouterNotStoredIsStored() throws Exception {
        // The neighbours are stored before any service router they belong to.
        runner("solo.properties", "com.pelvanix.programs.store.vmware.nsxt.NSXTBgpNeighborStoreProgram")
                .run(read("bgp-neighbors.sdm.txt"));

        String out = out();
        // The output must not be empty; its content is the failure message of the checks below.
        assertFalse(out, out.isEmpty());
        List<ModelKey> neighbors = new ArrayList<>();
        // Lists every BGP neighbour key of the customer at the latest version; the file yields
        // two.
        latest().getAllModelKeys(1947, ObjectType.BGP_NEIGHBOR, CANONICAL).get()
                .forEach(neighbors::add);
        assertEquals(2, neighbors.size());
        RealizedBGPNeighbor neighbor = (RealizedBGPNeighbor) latest().get(neighbors.get(0), CANONICAL).get();
        assertEquals("64710", neighbor.getLocalAS());
        Reference connection = neighbor.getBgpConnections().iterator().next();
        // A connection of a router that is not stored yet is named by its guid.
        assertEquals(connection.getObjectGuid(), connection.getName());
    }

    @Test
    public void serviceOfAnInternetAddressIsPublic() throws Exception {
        // The device address and the service address are packed as ints; the interface index 7 is
        // written as four big-endian bytes, 00 00 00 07; the service is TCP 443 only, in IP domain
        // 0.
        DeviceInterfaceServiceKey service = DeviceInterfaceServiceKey.newBuilder()
                .setDeviceIp(IpAddressUtils.ipToInt("10.9.0.5")).setDeviceInterface(ByteString.copyFrom(java.nio.ByteBuffer.allocate(4).putInt(7).array()))
                .setService(ServiceKey.newBuilder().setIpDomain(0).setIp(IpAddressUtils.ipToInt("45.60.12.7"))
                        .setProtocol(Protocol.TCP).setDstPortStart(443).setDstPortEnd(443)).build();
        // The switch ports are read first and the service message is appended after them, so it
        // reaches the service program after the ports.
        List<SelfDescribingMessageDO> inputs = read("generic-switch-ports.sdm.txt");
        inputs.add(SelfDescribingMessageDO.newBuilder().setCustomerId(1948).setSourceId("flow-coll")
                .setTimestamp(1710000000000L).setHashKey("dis1").setType("com.pelvanix.model.vmware.vds.deviceinfservice.config")
                .addPayloads(service.toByteString()).build());
        // The suffix after "=" is the type string the service message carries, so the program
        // takes that message.
        runner("solo.properties", "com.pelvanix.programs.store.genericdevice.GDSwitchPortStoreConfigProgram=GDSwitchPort",
                "com.pelvanix.programs.store.sdwan.DeviceInterfaceServiceStoreConfigProgram"
                        + "=com.pelvanix.model.vmware.vds.deviceinfservice.config").run(inputs);

        List<ModelKey> services = new ArrayList<>();
        // The service is kept in the _denorm group, not as a canonical object.
        latest().getAllModelKeys(1948, ObjectType.DEVICE_INTERFACE_SERVICE,
                BaseCoreEntity.PropertyName._denorm.name()).get().forEach(services::add);
        assertEquals(1, services.size());
        // The denormalized object is read straight from the store at the latest version.
        DeviceInterfaceServiceDO stored = ConfigStoreUtils.<DeviceInterfaceServiceDO>retrieveDenormObjectAsync(store(),
                services.get(0), DeviceInterfaceServiceDO.newBuilder(), Long.MAX_VALUE - 1).get();
        assertTrue(stored.toString(), stored.getPublicIp());
    }

    // ---- the severity of the AWS limit events

    @Test
    public void awsLimitEventsCarryTheWarningSeverity() throws Exception {
        // The security group counts run alone; the interface counts follow in a second runner
        // after the VPC and VM programs in the same run.
        runner("solo.properties", "com.pelvanix.programs.store.aws.ec2.AWSSGCountEventProcessor=AWSSGCountEntity")
                .run(read("aws-sg-count.sdm.txt"));
        runner("solo.properties", "com.pelvanix.programs.store.aws.ec2.AWSVPCStoreConfigProgram=AWSVPCEntity",
                "com.pelvanix.programs.store.aws.ec2.AWSVMStoreConfigProgram=AWSVMEntity",
                "com.pelvanix.programs.store.aws.ec2.AWSInterfaceCountEventProcessor=AWSInterfaceCountEntity")
                .run(read("aws-vpc.sdm.txt", "aws-vm.sdm.txt", "aws-interface-count.sdm.txt"));

        // Region events use the guid
        // "AWSRegionSGLimitEvent:[account]-[region]:AWS_SECURITY_GROUP".
        AWSEntityLimitEvent region = get(1949, "AWSRegionSGLimitEvent:[444455556666]-[eu-west-2]:AWS_SECURITY_GROUP",
                ObjectType.AWSRegionSGLimitEvent, CANONICAL);
        assertEquals("Warning", region.getEventSeverity());
        // Interface events use the guid "AWSInterfaceSGLimitEvent:<interface
        // id>:AWS_SECURITY_GROUP", under customer 1950.
        AWSEntityLimitEvent nic = get(1950, "AWSInterfaceSGLimitEvent:eni-5d:AWS_SECURITY_GROUP",
                ObjectType.AWSInterfaceSGLimitEvent, CANONICAL);
        assertEquals("Warning", nic.getEventSeverity());
    }

    // ---- the event functions the host and VXLAN event programs start

    /** Makes entities with the session utilities and stores them, as the store programs do, a minute ago. */
    private interface Filler {
        /**
         * Implementations add to entities everything to be stored; the networks they create are
         * added there too.
         */
        void fill(SessionUtils sessionUtils, List<IEntity> entities) throws Exception;
    }

    /**
     * Shares the name store with the no-argument store() but not its arity. Entities are stored in
     * list order, in the CANONICAL group of one init-time session dated a minute before now.
     */
    private static void store(int customerId, Filler filler) throws Exception {
        ISession session = SessionFactory.getInstance().getInitTimeSession(store(), DataModelFactory.createFromResources(),
                Clock.instance().getCurrentTimeMillis() - 60_000, new ChangeEventQueue());
        List<IEntity> entities = new ArrayList<>();
        filler.fill(new SessionUtils(session), entities);
        for (IEntity entity : entities) {
            session.store(customerId, CANONICAL, entity, DebugContext.create("test"));
        }
    }

    private static <T extends IEntity> T create(SessionUtils sessionUtils, int customerId, String guid, ObjectType type) {
        T entity = sessionUtils.getOrCreateObject(customerId, guid, type, CANONICAL);
        // a new object has no model key until stored: the seeds refer to each other before that
        entity.setModelKey(sessionUtils.getOrCreateModelKey(customerId, guid, type));
        return entity;
    }

    /** A powered-on VM with an address, and a vnic without one on the network. */
    private static VirtualMachineData vm(SessionUtils utils, int customerId, String id, List<IEntity> entities,
            VxlanLayer2Network... networks) {
        // The VM guid is "vc-19:" + id, and the VM is powered on with a primary address.
        VirtualMachineData vm = create(utils, customerId, "vc-19:" + id, ObjectType.VM);
        vm.setName(id);
        ServerRuntime runtime = new ServerRuntime();
        runtime.setPowerState(ServerRuntime.PowerState.POWEREDON.name());
        vm.setRuntime(runtime);
        vm.setPrimaryIpAddress("10.19.5.10");
        vm.setVnics(new HashSet<>());
        for (VxlanLayer2Network network : networks) {
            // One vnic per network, its guid joining the VM guid and the network guid; the vnic
            // carries no address of its own.
            Vnic vnic = create(utils, customerId, "vc-19:" + id + ":" + network.getObjectGuid(), ObjectType.VNIC);
            // The vnic is linked both ways: vnic to VM and network here, VM and network back to
            // the vnic below.
            vnic.setVirtualMachine(new Reference(vm.getModelKey()));
            vnic.setLayer2Network(new Reference(network.getModelKey()));
            vm.getVnics().add(new Reference(vnic.getModelKey()));
            network.addNumberedNetworkInterface(new Reference(vnic.getModelKey()));
            // Vnics enter the list before their VM; the networks are left for the caller to add.
            entities.add(vnic);
        }
        entities.add(vm);
        return vm;
    }

    /** A VXLAN of a logical switch, as the NSX programs store it. */
    private static VxlanLayer2Network vxlan(SessionUtils utils, int customerId, String id, int vni) {
        // The guid is "nsx-19:" + id; the VNI is stored as text in a virtual-wire backing, with
        // logical switch name "ls-" + id.
        VxlanLayer2Network network = create(utils, customerId, "nsx-19:" + id, ObjectType.VXLAN_L2_NETWORK);
        network.setName(id);
        network.setBackingNetworkType(ILayer2Network.BackingNetworkType.VIRTUAL_WIRE);
        VmwareVxlanBackingNetwork backing = new VmwareVxlanBackingNetwork();
        backing.setNetworkId(String.valueOf(vni));
        backing.setLogicalSwitchName("ls-" + id);
        network.setBackingNetwork(backing);
        return network;
    }

    @Test
    public void hostProgramChecksItsVmsForAddressesAndVxlans() throws Exception {
        int customerId = 1951;
        // A one-element array, because the lambda below can only assign through an effectively
        // final variable.
        ModelKey[] host = new ModelKey[1];
        store(customerId, (utils, entities) -> {
            VxlanLayer2Network blue = vxlan(utils, customerId, "vw-blue", 5191);
            VxlanLayer2Network green = vxlan(utils, customerId, "vw-green", 5192);
            // One VM with a vnic on each of two VXLANs, 5191 and 5192, gives the multiple-vnics
            // case; its vnics without addresses give the no-address case.
            VirtualMachineData vm = vm(utils, customerId, "vm-19", entities, blue, green);
            HostData hostData = create(utils, customerId, "vc-19:host-19", ObjectType.HOST);
            hostData.setVirtualMachines(Collections.singleton(new Reference(vm.getModelKey())));
            entities.addAll(Arrays.asList(blue, green, hostData));
            host[0] = hostData.getModelKey();
        });

        // The host is named by a key message of type "HostBasedEventGeneration".
        runner("solo.properties", HostBasedEventGenerationProgram.class.getName())
                .run(Collections.singletonList(key(host[0], "HostBasedEventGeneration")));

        String out = out();
        assertTrue(out, out.contains("type: \"com.pelvanix.model.event.VMWithNoIpAddressEvent\""));
        assertTrue(out, out.contains("type: \"com.pelvanix.model.event.VMWithMulipleVnicsOnDifferentVxlansEvent\""));
    }

    @Test
    public void vxlanProgramChecksTheNetworkForVmsGatewaysAndAddresses() throws Exception {
        int customerId = 1952;
        // Holds the two network keys in the order they are added; the key messages below follow
        // that order.
        List<ModelKey> networks = new ArrayList<>();
        store(customerId, (utils, entities) -> {
            // no VM, two gateways
            VxlanLayer2Network empty = vxlan(utils, customerId, "vw-empty", 5193);
            // No VM on this network with two gateways gives the no-VMs and gateway anomaly events.
            empty.setGateways(new HashSet<>(Arrays.asList("10.19.1.1", "10.19.1.2")));
            // a VM, two address ranges
            VxlanLayer2Network split = vxlan(utils, customerId, "vw-split", 5194);
            // Two /24 ranges on a network with one VM give the address anomaly event.
            split.setNetworkAddresses(new HashSet<>(Arrays.asList(IpAddress.createFromCidr("10.19.2.0/24"),
                    IpAddress.createFromCidr("10.19.9.0/24"))));
            vm(utils, customerId, "vm-split", entities, split);
            entities.addAll(Arrays.asList(empty, split));
            networks.add(empty.getModelKey());
            networks.add(split.getModelKey());
        });

        // Each network is named in its own key message of type "VxlanEvents", all in one run.
        runner("solo.properties", NSXEdgeMtuMismatchEventGenerationProgramPerVxlan.class.getName())
                .run(Arrays.asList(key(networks.get(0), "VxlanEvents"), key(networks.get(1), "VxlanEvents")));

        String out = out();
        assertTrue(out, out.contains("type: \"com.pelvanix.model.event.L2NetworkWithNoVMsEvent\""));
        assertTrue(out, out.contains("type: \"com.pelvanix.model.event.L2GatewayAnomalyEvent\""));
        assertTrue(out, out.contains("type: \"com.pelvanix.model.event.L2NetworkAddressAnomalyEvent\""));
    }
}
