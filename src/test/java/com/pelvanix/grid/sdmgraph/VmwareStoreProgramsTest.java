/*
 * Drives VMware store programs end to end through SDMGraphRunner and then reads back what they
 * stored. Each test builds SDMs as protobuf text format, with JSON payloads or serialized protobuf
 * messages, and writes them to a temp file joined by "---" lines. It starts the listed programs in
 * one runner with the settings of examples/run.properties, runs the SDMs in order and asserts that
 * none failed. It then reads the in-memory config store through a session at Long.MAX_VALUE - 1.
 * Every runner and every read opens the same MEMORY store from the ConfigStoreFactory singleton,
 * and each test uses its own customer id. SDMs that later ones refer to, the vCenter, host and NSX
 * manager, are sent first, with increasing timestamps.
 */
package com.pelvanix.grid.sdmgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvanix.events.change.ChangeEventStoreProgram;
import com.pelvanix.model.core.EndpointIPEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.denormalized.HostsVtepArpRecord;
import com.pelvanix.model.denormalized.HostsVtepMacRecord;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.programs.EntityFeatureValue;
import com.pelvanix.programs.EventState;
import com.pelvanix.programs.NSXFabricStatusResource;
import com.pelvanix.programs.store.vmware.nsx.events.FeatureEventsProcessor;
import com.pelvanix.programs.store.vmware.nsxcontroller.NSXControllerRecordsProcessor;
import com.pelvanix.programs.eip.EndpointIpEntityNicRelationProgram;
import com.pelvanix.programs.processor.metrics.vmware.vcenter.HostVmknicStatsProcessor;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericTag;
import com.pelvanix.model.core.HardwareVTEPL2Bridge;
import com.pelvanix.model.core.ControlPlaneSyncStatus;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.HostRuntime;
import com.pelvanix.model.core.Feature;
import com.pelvanix.model.core.NatRuleType;
import com.pelvanix.model.core.NattedIpEntity;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.routing.RouterGuidUtils;
import com.pelvanix.model.cli.output.CommandOutput;
import com.pelvanix.model.core.IPSetRuntime;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ResourcePool;
import com.pelvanix.model.core.SecurityGroup;
import com.pelvanix.model.core.Service;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.VrfNatInfo;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.flow.base.NattedIpEntityInfo;
import com.pelvanix.model.hybridity.vmware.hcx.EndpointType;
import com.pelvanix.model.hybridity.vmware.hcx.HcxSite;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.underlay.UnderlayHealthDP;
import com.pelvanix.model.underlay.VtepKey;
import com.pelvanix.model.underlay.HostsHealth;
import com.google.protobuf.TextFormat;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.core.DeviceDistributedRouter;
import com.pelvanix.model.vmware.nsx.core.EdgeDevice;
import com.pelvanix.model.vmware.nsx.core.NSXControllerCluster;
import com.pelvanix.model.vmware.nsx.core.NSXManagerRuntime;
import com.pelvanix.model.vmware.nsx.core.VirtualNetworkScope;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualSwitchData;
import com.pelvanix.model.vmware.vcenter.core.FirewallConfigData;
import com.pelvanix.model.vmware.vcenter.core.NSXFirewallRuleData;
import com.pelvanix.model.vmware.vcenter.core.RulesAppliedToMap;
import com.pelvanix.model.vmware.vcenter.core.StandardPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.store.InventoryStoreConfigProgram;
import com.pelvanix.programs.store.arista.eosswitch.AristaL3SwitchEntityStoreConfigProgram;
import com.pelvanix.programs.store.vmware.ManagementHostReferenceStoreProgram;
import com.pelvanix.programs.store.vmware.StreamBasedEventGenerationProgram;
import com.pelvanix.programs.store.vmware.nsx.HostStatusCLIStoreProgram;
import com.pelvanix.programs.store.vmware.VIBCommandProcessorProgram;
import com.pelvanix.programs.store.vmware.vcenter.HostNetworkControlPlaneStatusProcessorProgram;
import com.pelvanix.programs.store.vmware.hcx.HcxLocalSiteStoreConfigProgram;
import com.pelvanix.programs.store.vmware.hcx.HcxManagerStoreConfigProgram;
import com.pelvanix.programs.store.vmware.management.EntityManagerAssociationProgram;
import com.pelvanix.programs.store.vmware.management.NSXManagerConfigStoreProgram;
import com.pelvanix.programs.store.vmware.management.UnderlayHealthStoreProgram;
import com.pelvanix.programs.store.vmware.management.VcManagerConfigStoreProgram;
import com.pelvanix.programs.store.vmware.nsx.DistributedRouterRuntimeComputationProgram;
import com.pelvanix.programs.store.vmware.nsx.DistributedRouterStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsx.EdgeCLIDataStoreProgram;
import com.pelvanix.programs.store.vmware.nsx.FabricAgentStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsx.FabricStatusResourceProcessorProgram;
import com.pelvanix.programs.store.vmware.nsx.FirewallConfigStoreProgram;
import com.pelvanix.programs.store.vmware.nsx.GatewayServicesEdgeStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsx.HardwareGatewayBindingStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsx.IPSetStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsx.mapper.NSXControllerClusterStoreProgram;
import com.pelvanix.programs.store.vmware.nsx.mapper.NattedIpEntityServiceDeleteProgram;
import com.pelvanix.programs.store.vmware.nsx.SecurityGroupStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsx.ServiceConfigStoreProgram;
import com.pelvanix.programs.store.vmware.nsx.TransportZoneProgram;
import com.pelvanix.programs.store.vmware.nsxcontroller.NSXControllerDataStoreProgram;
import com.pelvanix.programs.store.vmware.vcenter.ClusterStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.DistributedVirtualPortgroupStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.DistributedVirtualSwitchStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.HostStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.NetworkStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.ResourcePoolStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.VirtualMachineStoreConfigProgram;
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
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.Configuration;
import org.junit.Test;

/**
 * Runs the VMware store programs through the start, each on the vendor objects its collector sends, one
 * program after the other on the same store.
 */
public class VmwareStoreProgramsTest {

    /**
     * Property name under which a whole entity is read; nearly every get passes it, and a few
     * reads ask for the _runtime or record properties instead.
     */
    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();
    /**
     * Manager names of the vCenter and NSX manager. Each manager's own guid is its name, and the
     * objects it reports get guids of the form "[VC]-[host-10]" or "[NSX]-[ipset-5]".
     */
    private static final String VC = "vc1.example.net";
    private static final String NSX = "nsx1.example.net";

    /**
     * Receives everything the runner prints, through an auto-flushing UTF-8 PrintStream. JUnit 4
     * builds a new test instance for each test, so each test reads only its own runner's output.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /**
     * Re-reads the properties file on each call and starts the programs in the order given, which
     * is also the order of the list the tests pass. A spec is "Class=Type|Type" or, as in the
     * distributed router test, a bare class name. SDMs are not run here; the caller does that.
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
     * Wraps a version-max-time session over the shared MEMORY store with the resource data model
     * and a fresh change queue. Tests pass Long.MAX_VALUE - 1, which is above every SDM timestamp
     * they send.
     */
    private static SessionUtils session(long time) {
        return new SessionUtils(SessionFactory.getInstance().getVersionMaxTimeSession(
                ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY),
                DataModelFactory.createFromResources(), time, new ChangeEventQueue()));
    }

    /**
     * Builds a runner spec. For example, p(HostStoreConfigProgram.class, "HostSystem") gives
     * "com.pelvanix.programs.store.vmware.vcenter.HostStoreConfigProgram=HostSystem". The types
     * may be several names joined by "|", or a package prefix such as "com.pelvanix.model.change".
     */
    private static String p(Class<?> program, String types) {
        return program.getName() + "=" + types;
    }

    /** The programs of the vCenter, its hosts and the NSX manager, routed by the types their collectors send. */
    private static final String VC_STORE = p(VcManagerConfigStoreProgram.class, "VCManager");
    /**
     * Built with p like VC_STORE; these three are the base programs most tests list first.
     */
    private static final String HOST_STORE = p(HostStoreConfigProgram.class, "HostSystem");
    private static final String NSX_STORE = p(NSXManagerConfigStoreProgram.class, "NSXManager");

    /** One SDM of the customer whose payload is the JSON (written with ' for "). */
    private static String sdm(int customerId, long time, String type, String json) {
        // Writes text-format fields, one per line, with hashKey and type both set to the type, so
        // the SDM ends in "\n" and can be followed directly by a separator or by another field.
        // After the single quotes become double quotes, the payload holds no single quote that
        // could end the single-quoted text value. Where a test writes \\\\' in Java, the result is
        // \\" here, which the text format reads back as \", an escaped quote inside a JSON string.
        return "customerId: " + customerId + "\nsourceId: \"collector-1\"\ntimestamp: " + time + "\nhashKey: \"" + type
                + "\"\ntype: \"" + type + "\"\npayloads: '" + json.replace('\'', '"') + "'\n";
    }

    /** One SDM of the customer whose payload is the protobuf message. */
    private static String sdm(int customerId, long time, String type, com.google.protobuf.Message payload) {
        // Holds the same fields as the JSON form, with the message's serialized bytes as its one
        // payload. Printing through TextFormat lets these SDMs sit in the same file as the JSON
        // ones.
        return TextFormat.printer().printToString(SelfDescribingMessageDO.newBuilder().setCustomerId(customerId)
                .setSourceId("collector-1").setTimestamp(time).setHashKey(type).setType(type)
                .addPayloads(payload.toByteString()).build());
    }

    /** Runs the programs ("Class=Type|Type") in one runner on the SDMs, in order; none fails. */
    private void run(List<String> programs, String... sdms) throws Exception {
        // The temp file is removed when the JVM exits, not at the end of the test.
        File input = File.createTempFile("vmware", ".sdm.txt");
        input.deleteOnExit();
        // Each SDM already ends with a newline, so joining on "---\n" puts each separator on its
        // own line.
        Files.write(input.toPath(), String.join("---\n", sdms).getBytes(StandardCharsets.UTF_8));
        // The programs are started before any SDM is read, so every program is ready for the first
        // SDM.
        SDMGraphRunner runner = runner(programs.toArray(new String[0]));
        runner.run(SDMGraphRunner.readSDMs(input));
        // Checks failures right after run returns; the two tests that read SDMs from resource
        // files call awaitWork before this check.
        assertEquals(0, runner.failures());
    }

    /**
     * JSON of a managed object reference in the quote-swapped form sdm expects. For example,
     * mor("HostSystem", "host-10") gives {'type': 'HostSystem', 'value': 'host-10'}.
     */
    private static String mor(String type, String value) {
        return "{'type': '" + type + "', 'value': '" + value + "'}";
    }

    /** The vCenter. */
    private static String vc(int customerId) {
        // Uses the earliest timestamp of the shared SDMs; host and nsx follow at +1000 and +2000
        // ms, and each test's own SDMs come after these.
        return sdm(customerId, 1700000000000L, "VCManager",
                "{'managerId': '" + VC + "', 'fqdn': '" + VC + "', 'ipAddress': '192.0.2.10'}");
    }

    /** A host of the vCenter with a VM network port group at VLAN 100. */
    private static String host(int customerId) {
        // The host is host-10 and lists vm-100 among its VMs. Its one port group is named 'VM
        // Network' with vlanId 100, which the standard network test reads back. Its power state,
        // poweredOn, appears only once, so the standby test can swap it with a plain replace.
        return sdm(customerId, 1700000001000L, "HostSystem", "{'managerId': '" + VC
                + "', 'name': 'esx1', 'mor': " + mor("HostSystem", "host-10") + ", 'vm': [" + mor("VirtualMachine", "vm-100")
                + "], 'config': {'network': {'portgroup': [{'spec': {'name': 'VM Network', 'vlanId': 100}}]}}, "
                + "'summary': {'runtime': {'connectionState': 'connected', 'powerState': 'poweredOn'}}}");
    }

    /** An NSX manager of the vCenter. */
    private static String nsx(int customerId) {
        // Names the vCenter through vcHostname, the only field here that ties the NSX manager to
        // VC.
        return sdm(customerId, 1700000002000L, "NSXManager", "{'managerId': '" + NSX
                + "', 'fqdn': '" + NSX + "', 'ipAddress': '192.0.2.20', 'vcHostname': '" + VC + "'}");
    }

    /** A hardware gateway binding on a port whose name has no short form bridges the port as the switch stores it. */
    @Test
    public void hardwareGatewayBindingBridgesTheSwitchPortOfItsName() throws Exception {
        // The switch entity's entityData is a JSON string that holds JSON. In Java the text is
        // \\\\' ; sdm turns it into \\" and the text format reads that back as \", so the stored
        // payload is "{\"hostname\": \"tor-26\"}". The binding names only the switch tor-26 and
        // port xe-0/0/9, and the Arista program is started and fed first so the switch exists when
        // the binding arrives.
        run(List.of(VC_STORE, NSX_STORE, p(AristaL3SwitchEntityStoreConfigProgram.class, "SwitchEntity"),
                p(HardwareGatewayBindingStoreConfigProgram.class, "HardwareGatewayBinding")), vc(26), nsx(26),
                sdm(26, 1700000003000L, "SwitchEntity", "{'managerId': 'tor-26', 'entityType': 'Hostname', 'entityId': "
                        + "'tor-26', 'entityData': '{\\\\'hostname\\\\': \\\\'tor-26\\\\'}'}"),
                sdm(26, 1700000004000L, "HardwareGatewayBinding", "{'managerId': '" + NSX + "', 'entityId': 'binding-1', "
                        + "'entity': {'hardwareGatewayId': 'hwgw-1', 'id': 'binding-1', 'portName': 'xe-0/0/9', "
                        + "'switchName': 'tor-26', 'vlan': 120, 'vni': 5081}}"));

        // The bridge guid is made from the NSX manager and the binding's vni 5081 and vlan 120, in
        // that order, as in "_5081_120".
        HardwareVTEPL2Bridge bridge = (HardwareVTEPL2Bridge) session(Long.MAX_VALUE - 1).get(26, "[" + NSX
                + "]-[default-layer2-vni-vlan-bridge_5081_120]", ObjectType.ARISTA_HARDWARE_VTEP_L2_BRIDGE, CANONICAL).get();
        // The port guid is "[switch name]-[port name]", with the port name stored unchanged,
        // slashes and all.
        assertEquals("[tor-26]-[xe-0/0/9]", bridge.getSwitchPort().getObjectGuid());
        // The hardware VTEP guid pairs the switch name with the NSX manager that reported the
        // binding.
        assertEquals("[tor-26]-[" + NSX + "]", bridge.getHardwareVTEP().getObjectGuid());
    }

    @Test
    public void virtualMachineIsStoredOnItsHostPoweredOnWithItsTags() throws Exception {
        // The VM's mor vm-100 matches the VM listed by host(11), and its runtime host points at
        // host-10. Its single tag has category env and tag prod.
        run(List.of(VC_STORE, HOST_STORE, p(VirtualMachineStoreConfigProgram.class, "VirtualMachine")), vc(11), host(11),
                sdm(11, 1700000002000L, "VirtualMachine", "{'managerId': '" + VC
                + "', 'name': 'web-1', 'mor': " + mor("VirtualMachine", "vm-100") + ", 'config': {'instanceUuid': "
                + "'5011-22', 'hardware': {'numCPU': 2, 'memoryMB': 4096}}, 'runtime': {'connectionState': 'connected', 'powerState': "
                + "'poweredOn', 'host': " + mor("HostSystem", "host-10") + "}, 'guest': {'hostName': 'web-1', 'ipAddress': '10.0.0.5'}, 'tagsPresent': true, 'summary': {}, "
                + "'tags': [{'categoryName': 'env', 'tagName': 'prod'}]}"));

        // A VM's guid is "[VC]-[mor value]"; the instanceUuid 5011-22 plays no part in it.
        VirtualMachineData vm = (VirtualMachineData) session(Long.MAX_VALUE - 1).get(11, "[" + VC + "]-[vm-100]",
                ObjectType.VM, CANONICAL).get();
        assertEquals("[" + VC + "]-[host-10]", vm.getHost().getObjectGuid());
        // The manager reference is the vCenter's own guid, its bare name.
        assertEquals(VC, vm.getManager().getObjectGuid());
        assertTrue(vm.getRuntime().isPoweredOn());
        // Only the category name is checked as the key. List.toString of the one key gives
        // "[env]".
        assertEquals("[env]", vm.getTags().stream().map(GenericTag::getKey).collect(Collectors.toList()).toString());
    }

    @Test
    public void standardNetworkPortGroupTakesTheVlanOfTheStoredHost() throws Exception {
        // The Network SDM carries no VLAN, only its name and the hosts it is on; the VLAN must
        // come from the stored host.
        run(List.of(VC_STORE, HOST_STORE, p(NetworkStoreConfigProgram.class, "Network")), vc(12), host(12),
                sdm(12, 1700000002000L, "Network", "{'managerId': '" + VC
                + "', 'name': 'VM Network', 'mor': " + mor("Network", "network-12") + ", 'host': ["
                + mor("HostSystem", "host-10") + "]}"));

        // A standard port group is keyed per host: the host and network mor values are joined by a
        // colon inside one bracket pair, "[VC]-[host-10:network-12]".
        StandardPortgroupData portgroup = (StandardPortgroupData) session(Long.MAX_VALUE - 1).get(12,
                "[" + VC + "]-[host-10:network-12]", ObjectType.STANDARD_PORT_GROUP, CANONICAL).get();
        // The stored name is the host name and the network name joined by "-": "esx1" + "-" + "VM
        // Network".
        assertEquals("esx1-VM Network", portgroup.getName());
        // 100 is the vlanId of the host's port group whose spec name equals the network name, 'VM
        // Network'. It is read back as the start of the first VLAN range.
        assertEquals(100, portgroup.getVlans().iterator().next().getStart());
    }

    @Test
    public void distributedSwitchIsReadFromItsVendorObjectAndItsPortgroupKnownByPortKey() throws Exception {
        // The switch SDM names its mor twice: as {'type','value'} at the top, and as {'val'}
        // inside the vendor 'dvs' object, where its host list also uses 'val'. The portgroup SDM
        // follows at a later timestamp and points at dvs-19 through
        // config.distributedVirtualSwitch.
        run(List.of(VC_STORE, HOST_STORE, p(DistributedVirtualSwitchStoreConfigProgram.class, "VmwareDistributedVirtualSwitch"),
                p(DistributedVirtualPortgroupStoreConfigProgram.class, "DistributedVirtualPortgroup")), vc(13), host(13),
                sdm(13, 1700000002000L, "VmwareDistributedVirtualSwitch",
                "{'managerId': '" + VC + "', 'name': 'DSwitch', 'mor': " + mor("VmwareDistributedVirtualSwitch", "dvs-19")
                + ", 'dvs': {'managerId': '" + VC + "', 'name': 'DSwitch', 'uuid': '50 2a', 'mor': {'val': 'dvs-19'}, "
                + "'host': [{'val': 'host-10', 'type': 'HostSystem'}]}}"),
                // a portgroup of the switch
                sdm(13, 1700000003000L, "DistributedVirtualPortgroup",
                "{'managerId': '" + VC + "', 'name': 'dvpg-web', 'mor': " + mor("DistributedVirtualPortgroup",
                "dvportgroup-20") + ", 'key': 'dvportgroup-20', 'config': {'distributedVirtualSwitch': "
                + mor("VmwareDistributedVirtualSwitch", "dvs-19") + "}}"));

        // The guid uses the mor value dvs-19, and the uuid "50 2a" is kept with its space.
        DistributedVirtualSwitchData dvs = (DistributedVirtualSwitchData) session(Long.MAX_VALUE - 1).get(13,
                "[" + VC + "]-[dvs-19]", ObjectType.DVS, CANONICAL).get();
        assertEquals("DSwitch", dvs.getName());
        assertEquals("50 2a", dvs.getUuid());
        // the portgroup is known by its port key
        DistributedVirtualPortgroupData portgroup = (DistributedVirtualPortgroupData) session(Long.MAX_VALUE - 1)
                .get(13, "[" + VC + "]-[pgkey-dvportgroup-20]", ObjectType.DVPG, CANONICAL).get();
        // The portgroup found under "pgkey-" + its key refers back to the switch guid built from
        // the switch mor.
        assertEquals("[" + VC + "]-[dvs-19]", portgroup.getDistributedVirtualSwitch().getObjectGuid());
    }

    /** A Nexus 1000V switch seen again after its portgroup is stored (VLAN backed) links the portgroup. */
    @Test
    public void n1kSwitchSeenAgainLinksItsStoredVlanPortgroup() throws Exception {
        // Sent twice, before and after the portgroup, with 'n1K': true and one portgroup
        // reference, dvportgroup-95, given in the 'val' form.
        String n1k = "{'managerId': '" + VC + "', 'name': 'N1K', 'mor': " + mor("VmwareDistributedVirtualSwitch", "dvs-35")
                + ", 'dvs': {'managerId': '" + VC + "', 'name': 'N1K', 'uuid': '50 cc', 'n1K': true, 'mor': {'val': 'dvs-35'}, "
                + "'portgroup': [{'val': 'dvportgroup-95', 'type': 'DistributedVirtualPortgroup'}]}}";
        // Order matters here: switch, then portgroup, then the same switch again. The portgroup
        // exists in the store only for the second switch SDM.
        run(List.of(VC_STORE, p(DistributedVirtualSwitchStoreConfigProgram.class, "VmwareDistributedVirtualSwitch"),
                p(DistributedVirtualPortgroupStoreConfigProgram.class, "DistributedVirtualPortgroup")), vc(4926),
                sdm(4926, 1700000002000L, "VmwareDistributedVirtualSwitch", n1k),
                sdm(4926, 1700000003000L, "DistributedVirtualPortgroup", "{'managerId': '" + VC + "', 'name': 'pp-web', "
                + "'mor': " + mor("DistributedVirtualPortgroup", "dvportgroup-95") + ", 'key': 'dvportgroup-95', 'config': "
                + "{'distributedVirtualSwitch': " + mor("VmwareDistributedVirtualSwitch", "dvs-35") + "}}"),
                sdm(4926, 1700000004000L, "VmwareDistributedVirtualSwitch", n1k));

        DistributedVirtualSwitchData dvs = (DistributedVirtualSwitchData) session(Long.MAX_VALUE - 1).get(4926,
                "[" + VC + "]-[dvs-35]", ObjectType.DVS, CANONICAL).get();
        // The single reference is the portgroup's pgkey guid, not a guid from its mor value.
        // List.toString wraps it in an outer bracket pair.
        assertEquals("[[" + VC + "]-[pgkey-dvportgroup-95]]",
                dvs.getDvpgs().stream().map(Reference::getObjectGuid).collect(Collectors.toList()).toString());
    }

    /** A resource pool seen again after one of its child pools went away lists only the child it still has. */
    @Test
    public void resourcePoolSeenAgainListsOnlyItsCurrentChildPools() throws Exception {
        // Template of one resource pool, resgroup-51, whose child list fills the %s. The text
        // holds no other % sign, so String.format changes only that spot.
        String pool = "{'managerId': '" + VC + "', 'name': 'RP-Gold', 'mor': " + mor("ResourcePool", "resgroup-51")
                + ", 'owner': " + mor("ClusterComputeResource", "domain-c41") + ", 'resourcePool': [%s]}";
        // The first report lists children resgroup-61 and resgroup-62; the second, 1000 ms later,
        // lists only resgroup-62.
        run(List.of(VC_STORE, p(ResourcePoolStoreConfigProgram.class, "ResourcePool")), vc(4927),
                sdm(4927, 1700000002000L, "ResourcePool", String.format(pool, mor("ResourcePool", "resgroup-61") + ", "
                        + mor("ResourcePool", "resgroup-62"))),
                sdm(4927, 1700000003000L, "ResourcePool", String.format(pool, mor("ResourcePool", "resgroup-62"))));

        ResourcePool rp = (ResourcePool) session(Long.MAX_VALUE - 1).get(4927, "[" + VC + "]-[resgroup-51]",
                ObjectType.RESOURCE_POOL, CANONICAL).get();
        // resgroup-61 must be dropped rather than kept from the first report, so the list holds
        // just the resgroup-62 guid.
        assertEquals("[[" + VC + "]-[resgroup-62]]", rp.getChildResourcePools().stream().map(Reference::getObjectGuid)
                .collect(Collectors.toList()).toString());
    }

    @Test
    public void nsxSecurityGroupHoldsTheIpSetItNamesAsAMember() throws Exception {
        // The IPSet SDM comes before the security group that names ipset-5 as a member, so the
        // member can be resolved to a stored object.
        run(List.of(VC_STORE, HOST_STORE, NSX_STORE, p(IPSetStoreConfigProgram.class, "IPSet"),
                p(SecurityGroupStoreConfigProgram.class, "SecurityGroup")), vc(14), host(14), nsx(14),
                sdm(14, 1700000003000L, "IPSet", "{'managerId': '" + NSX + "', 'entityId': "
                + "'ipset-5', 'entity': {'objectId': 'ipset-5', 'name': 'web-ips', 'description': 'web', 'value': "
                + "'10.0.0.5'}}"),
                sdm(14, 1700000004000L, "SecurityGroup", "{'managerId': '" + NSX
                + "', 'entityId': 'securitygroup-12', 'entity': {'objectId': 'securitygroup-12', 'name': 'web-sg', "
                + "'member': [{'objectId': 'ipset-5', 'name': 'web-ips', 'type': {'typeName': 'IPSet'}}]}}"));

        // One session serves both reads below.
        SessionUtils session = session(Long.MAX_VALUE - 1);
        // The IPSet's description is stored under the _runtime property, not the canonical one, so
        // it is read there.
        IPSetRuntime runtime = (IPSetRuntime) session.get(14, "[" + NSX + "]-[ipset-5]", ObjectType.IPSET,
                BaseCoreEntity.PropertyName._runtime.name()).get();
        assertEquals("web", runtime.getDescription());
        SecurityGroup group = (SecurityGroup) session.get(14, "[" + NSX + "]-[securitygroup-12]", ObjectType.SECURITY_GROUP,
                CANONICAL).get();
        Reference member = group.getMembers().iterator().next();
        assertEquals("[" + NSX + "]-[ipset-5]", member.getObjectGuid());
        // The member reference carries a model key of the IPSET type, not just the guid string.
        assertEquals(ObjectType.IPSET.getNumber(), member.getModelKey().getObjectType());
    }

    /** A security group edited a few hundred times (its revision past a byte) is stored. */
    @Test
    public void nsxSecurityGroupOfAHighRevisionIsStored() throws Exception {
        run(List.of(VC_STORE, HOST_STORE, NSX_STORE, p(SecurityGroupStoreConfigProgram.class, "SecurityGroup")), vc(28),
                host(28), nsx(28), sdm(28, 1700000004000L, "SecurityGroup", "{'managerId': '" + NSX
                + "', 'entityId': 'securitygroup-13', 'entity': {'objectId': 'securitygroup-13', 'name': 'db-sg', "
                + "'revision': 300}}"));

        // The revision 300 in the payload is above 255.
        SecurityGroup group = (SecurityGroup) session(Long.MAX_VALUE - 1).get(28, "[" + NSX + "]-[securitygroup-13]",
                ObjectType.SECURITY_GROUP, CANONICAL).get();
        assertEquals("db-sg", group.getName());
    }

    /** An application (service) edited a few hundred times (its revision past a byte) is stored. */
    @Test
    public void nsxApplicationOfAHighRevisionIsStored() throws Exception {
        run(List.of(VC_STORE, NSX_STORE, p(ServiceConfigStoreProgram.class, "Application")), vc(29), nsx(29),
                sdm(29, 1700000004000L, "Application", "{'managerId': '" + NSX + "', 'entityId': 'application-77', "
                + "'entity': {'objectId': 'application-77', 'name': 'svc-rsync', 'revision': 300, 'element': "
                + "{'applicationProtocol': 'TCP', 'value': '873'}}}"));

        // Same revision as the security group test; here the entity also carries a TCP element
        // with value 873.
        Service service = (Service) session(Long.MAX_VALUE - 1).get(29, "[" + NSX + "]-[application-77]",
                ObjectType.SERVICE, CANONICAL).get();
        assertEquals("svc-rsync", service.getName());
    }

    /**
     * The vCenter SDM is written out here instead of calling vc(15), to add instanceUUID
     * vc-uuid-1, the same value as the cmpId in the HCX source meta info. The replacement of ` by
     * the Java text \\\\\\\" leaves \\\" after sdm's quote swap; the text format reads that as \",
     * so entityData holds JSON as an escaped JSON string, as in the hardware gateway test. The
     * association update is routed to EntityManagerAssociationProgram by its full type name.
     */
    @Test
    public void hcxManagerIsAssociatedWithTheVCenterItManages() throws Exception {
        // the source meta info is JSON in a JSON string: ` stands for its quotes
        String sourceMetaInfo = "{`name`: `hcx-1`, `serverUrl`: `https://hcx1:443`, `endpointId`: `ep-1`, "
                + "`cloudManagementPlatforms`: [{`type`: `vc`, `cmpId`: `vc-uuid-1`}]}";
        // the association the HCX manager program asks for goes on to the association program
        run(List.of(VC_STORE, p(HcxManagerStoreConfigProgram.class, "HcxManager"), p(EntityManagerAssociationProgram.class,
                "com.pelvanix.model.change.EntityManagerAssociationUpdate")),
                sdm(15, 1700000000000L, "VCManager", "{'managerId': '" + VC
                + "', 'fqdn': '" + VC + "', 'ipAddress': '192.0.2.10', 'instanceUUID': 'vc-uuid-1'}"),
                sdm(15, 1700000001000L, "HcxManager", "{'managerId': 'hcx1', "
                + "'entityId': 'hcx1', 'entityData': '" + sourceMetaInfo.replace("`", "\\\\\\\"") + "'}"));

        // A vCenter is read by its bare name as its guid.
        VCManager vc = (VCManager) session(Long.MAX_VALUE - 1).get(15, VC, ObjectType.VC_MANAGER, CANONICAL).get();
        // The only check is that the first associated manager is of type HCX_MANAGER.
        assertEquals(ObjectType.HCX_MANAGER.getNumber(),
                vc.getAssociatedManagers().iterator().next().getModelKey().getObjectType());
    }

    @Test
    public void hcxLocalSiteWithTheEndpointTypeVcIsStoredWithItsVCenter() throws Exception {
        // Reads the SDMs of a resource file instead of using run, and calls awaitWork before
        // checking failures, so all queued work is done first.
        SDMGraphRunner runner = runner(VC_STORE, p(HcxLocalSiteStoreConfigProgram.class, "HcxLocalSite"));
        runner.run(SDMGraphRunner.readSDMs(new File("src/test/resources/sdm/vmware-store/hcx-local-site.sdm.txt")));
        runner.awaitWork();
        assertEquals(0, runner.failures());

        SessionUtils session = session(Long.MAX_VALUE - 1);
        // An HCX local site guid joins the HCX manager name, the HCX_LOCAL_SITE type and the site
        // id with "|".
        HcxSite site = (HcxSite) session.get(3257, "hcx-57.example.net|HCX_LOCAL_SITE|ls-57",
                ObjectType.HCX_LOCAL_SITE, CANONICAL).get();
        assertEquals(EndpointType.VC, site.getEndpointType());
        // The site's compute manager must be the vCenter's model key for the same customer, 3257,
        // as the session resolves it from the vCenter's name.
        assertEquals(session.getModelKey(3257, "vc-57.example.net", ObjectType.VC_MANAGER),
                site.getComputeManagers().iterator().next().getModelKey());
    }

    /**
     * The fabric agent names its host by the bare mor host-10 and its service VM as vm-7. The host
     * is read back under its vCenter guid "[VC]-[host-10]".
     */
    @Test
    public void nsxFabricAgentBecomesAManagementDeviceOfItsHost() throws Exception {
        // the host reference update the fabric agent program asks for goes on to the management host program
        run(List.of(VC_STORE, HOST_STORE, NSX_STORE, p(FabricAgentStoreConfigProgram.class, "FabricAgent"),
                p(ManagementHostReferenceStoreProgram.class, "com.pelvanix.model.update.managementHostFieldRef")),
                vc(16), host(16), nsx(16), sdm(16, 1700000003000L, "FabricAgent", "{'managerId': '" + NSX
                + "', 'entityId': 'agent-1', 'entity': {'agentId': 'agent-1', 'agentName': 'Guest Introspection (1)', "
                + "'host': 'host-10', 'serviceName': 'Guest Introspection', 'vmId': 'vm-7', 'operationalStatus': 'UP'}}"));

        HostData host = (HostData) session(Long.MAX_VALUE - 1).get(16, "[" + VC + "]-[host-10]", ObjectType.HOST, CANONICAL)
                .get();
        // The first management device of the host is of type NSX_FABRIC_AGENT.
        assertEquals(ObjectType.NSX_FABRIC_AGENT.getNumber(),
                host.getManagementDevices().iterator().next().getModelKey().getObjectType());
    }

    /** A host in standby, which the vSphere API writes as standBy, is stored with that power state. */
    @Test
    public void hostInStandbyIsStoredWithItsPowerState() throws Exception {
        // host(4112) has already swapped its single quotes for double quotes, so the replace has
        // to match the double-quoted "poweredOn". That text appears once, as
        // summary.runtime.powerState.
        run(List.of(VC_STORE, HOST_STORE), vc(4112), host(4112).replace("\"poweredOn\"", "\"standBy\""));

        HostData host = (HostData) session(Long.MAX_VALUE - 1).get(4112, "[" + VC + "]-[host-10]", ObjectType.HOST,
                CANONICAL).get();
        // The power state is stored as the string the API sent, standBy with its capital B.
        assertEquals("standBy", host.getRuntime().getPowerState());
    }

    @Test
    public void nsxEdgeAndTransportZoneFindTheirVCenterObjectsByGuid() throws Exception {
        run(List.of(VC_STORE, HOST_STORE, NSX_STORE, p(ClusterStoreConfigProgram.class, "ClusterComputeResource"),
                p(TransportZoneProgram.class, "VdnScope"), p(GatewayServicesEdgeStoreConfigProgram.class, "GatewayServicesEdge"),
                p(EdgeCLIDataStoreProgram.class, "NsxRouterRoutes")), vc(17), host(17), nsx(17),
                sdm(17, 1700000003000L, "ClusterComputeResource", "{'managerId': '" + VC + "', 'name': 'Cluster1', 'mor': "
                + mor("ClusterComputeResource", "domain-c7") + "}"),
                sdm(17, 1700000004000L, "VdnScope", "{'managerId': '" + NSX + "', 'entityId': "
                + "'vdnscope-1', 'entity': {'name': 'TZ1', 'controlPlaneMode': 'UNICAST_MODE', 'clusters': {'cluster': [{'cluster': {'objectId': 'domain-c7'}}]}}}"),
                sdm(17, 1700000005000L, "GatewayServicesEdge", "{'managerId': '"
                + NSX + "', 'entityId': 'edge-2', 'entity': {'name': 'esg-1', 'status': 'deployed', 'appliances': "
                + "{'appliance': [{'highAvailabilityIndex': 0, 'vmId': 'vm-100'}]}, 'activeVseHaIndex': 0, "
                + "'features': {'loadBalancer': {'enabled': false}}}}"),
                // the routes the edge's CLI reports
                sdm(17, 1700000006000L, "NsxRouterRoutes", CommandOutput.newBuilder()
                .setCommandName("NsxRouterRoutes").setManagerId(NSX).addOutputDetail(com.pelvanix.model.cli.output
                .CommandOutputDetail.newBuilder().setEntityId("edge-2").setEntityConnected(true).addOutput(
                com.pelvanix.model.cli.output.Output.newBuilder().setOutput("O   E2  172.16.0.0/16  [110/1]  via 10.0.0.254")))
                .build()));

        // One session serves all reads below.
        SessionUtils session = session(Long.MAX_VALUE - 1);
        VirtualNetworkScope zone = (VirtualNetworkScope) session.get(17, "[" + NSX + "]-[vdnscope-1]",
                ObjectType.TRANSPORT_ZONE, CANONICAL).get();
        // The member guid is built with the vCenter name, which the zone SDM never names.
        assertEquals("[" + VC + "]-[domain-c7]", zone.getMembers().iterator().next().getObjectGuid());
        // An edge guid is "[NSX]-[entityId]".
        EdgeDevice edge = (EdgeDevice) session.get(17, "[" + NSX + "]-[edge-2]", ObjectType.EDGE_DEVICE, CANONICAL)
                .get();
        assertEquals("esg-1", edge.getName());
        // its load balancer part reads the edge id back from the edge's guid
        assertEquals("RouterDevice:" + NSX + ":edge-2", edge.getRouterDevice().getObjectGuid());
        // the routes of the edge's CLI are stored on the edge's router
        Route cliRoute = new Route();
        // A Route with the network and next hop of the CLI line; getRouteGuid with the edge's
        // default logical router guid computes the key the route program stored under.
        cliRoute.setNetwork("172.16.0.0/16");
        cliRoute.setNextHop("10.0.0.254");
        Route route = (Route) session.get(17, RouterGuidUtils.getRouteGuid(
                RouterGuidUtils.getLogicalRouterGuid(NSX, "edge-2", "default"), cliRoute), ObjectType.ROUTE, CANONICAL).get();
        // The route's device is the edge guid, not the logical router guid.
        assertEquals("[" + NSX + "]-[edge-2]", route.getDevice().getObjectGuid());
    }

    @Test
    public void underlayHealthIsStoredAsTheNsxManagerRuntime() throws Exception {
        // Sent as a protobuf payload through the second sdm overload. The VTEP names its host only
        // by the bare key host-10.
        UnderlayHealthDP health = UnderlayHealthDP.newBuilder().setManagerId(NSX).setHostsHealth(HostsHealth
                .newBuilder().addAllVteps(VtepKey.newBuilder().setHostKey("host-10").setVtepIpAddress("172.16.0.10")))
                .build();
        run(List.of(VC_STORE, HOST_STORE, NSX_STORE, p(UnderlayHealthStoreProgram.class, "UnderlayHealthDP")),
                vc(18), host(18), nsx(18), sdm(18, 1700000003000L, "UnderlayHealthDP", health));

        // Underlay health is stored as the _runtime property of an NSX_MANAGER object whose guid
        // is "[NSX]-[UNDERLAY_HEALTH]", not on the manager's own guid.
        NSXManagerRuntime runtime = (NSXManagerRuntime) session(Long.MAX_VALUE - 1).get(18,
                "[" + NSX + "]-[UNDERLAY_HEALTH]", ObjectType.NSX_MANAGER, BaseCoreEntity.PropertyName._runtime.name())
                .get();
        VtepKey vtep = runtime.getUnderlayHealth().getHostsHealth().getAllVteps(0);
        assertEquals("172.16.0.10", vtep.getVtepIpAddress());
        // The stored host key parses as a ModelKey of type HOST, so it no longer holds the bare
        // host-10 that was sent.
        assertEquals(ObjectType.HOST.getNumber(), new com.pelvanix.model.core.system.ModelKey(vtep.getHostKey())
                .getObjectType());
    }

    @Test
    public void hostKeepsTheVibsItsCommandOutputLists() throws Exception {
        // Each \\\\n in Java becomes \\n in the SDM text, \n in the JSON and a real newline in the
        // output. The table has a header, a dashed line and two VIB rows.
        String vibs = "Name       Version   Vendor  Acceptance Level  Install Date\\\\n"
                + "---------  --------  ------  ----------------  ------------\\\\n"
                + "esx-vsip   6.5.0-1   VMware  VMwareCertified   2018-03-01\\\\n"
                + "other-vib  1.0-1     VMware  VMwareCertified   2018-03-01\\\\n";
        run(List.of(VC_STORE, HOST_STORE, p(VIBCommandProcessorProgram.class, "VIBCommandRecords")), vc(19), host(19),
                sdm(19, 1700000002000L, "VIBCommandRecords", "{'managerId': '" + VC
                + "', 'entitiesCommandRecords': [{'entityId': 'host-10', 'entityConnected': true, 'commandFetched': "
                + "true, 'outputs': [{'output': '" + vibs + "'}]}]}"));

        HostData host = (HostData) session(Long.MAX_VALUE - 1).get(19, "[" + VC + "]-[host-10]", ObjectType.HOST,
                CANONICAL).get();
        Reference vib = host.getVibs().iterator().next();
        // Two rows are listed, yet the host ends with one VIB, and it is esx-vsip.
        assertEquals(1, host.getVibs().size());
        assertEquals("esx-vsip", vib.getName());
        // The VIB reference has a model key of type VIB.
        assertEquals(ObjectType.VIB.getNumber(), vib.getModelKey().getObjectType());
    }

    @Test
    public void nsxFirewallRuleOfAStandaloneManagerPointsAtTheIpSetItNames() throws Exception {
        // The rule's destination names the IPSet by value ipset-5 with type IPSet, and the IPSet
        // is stored by an earlier SDM.
        run(List.of(VC_STORE, HOST_STORE, NSX_STORE, p(IPSetStoreConfigProgram.class, "IPSet"),
                p(FirewallConfigStoreProgram.class, "FirewallConfiguration")), vc(20), host(20), nsx(20),
                sdm(20, 1700000003000L, "IPSet", "{'managerId': '" + NSX + "', 'entityId': "
                + "'ipset-5', 'entity': {'objectId': 'ipset-5', 'name': 'web-ips', 'value': '10.0.0.5'}}"),
                sdm(20, 1700000004000L, "FirewallConfiguration", "{'managerId': '" + NSX
                + "', 'entityId': 'NSX_FIREWALL', 'entity': {'layer3Sections': {'section': [{'id': '1003', 'rule': [{"
                + "'id': 1001, 'name': 'allow-web', 'action': 'allow', 'direction': 'inout', 'packetType': 'any', "
                + "'sectionId': 1003, 'destinations': {'destination': [{'name': 'web-ips', 'value': 'ipset-5', "
                + "'type': 'IPSet', 'isValid': true}]}, 'appliedToList': {'appliedTo': [{'name': 'DISTRIBUTED_FIREWALL', "
                + "'value': 'DISTRIBUTED_FIREWALL', 'type': 'DISTRIBUTED_FIREWALL'}]}}]}]}}}"));

        // A firewall rule guid is "[NSX]-[rule id]", here 1001; the section id is not part of it.
        NSXFirewallRuleData rule = (NSXFirewallRuleData) session(Long.MAX_VALUE - 1).get(20, "[" + NSX + "]-[1001]",
                ObjectType.NSX_FIREWALL_RULE, CANONICAL).get();
        // The destination resolves to the stored IPSet's guid.
        assertEquals("[" + NSX + "]-[ipset-5]", rule.getDestinations().iterator().next().getObjectGuid());
    }

    /** The firewall's rule set maps each rule to what it is applied to. */
    @Test
    public void nsxFirewallRuleSetMapsTheRuleToItsAppliedTo() throws Exception {
        // No HOST_STORE here: the firewall needs only the vCenter and NSX manager.
        run(List.of(VC_STORE, NSX_STORE, p(FirewallConfigStoreProgram.class, "FirewallConfiguration")), vc(4944), nsx(4944),
                sdm(4944, 1700000004000L, "FirewallConfiguration", "{'managerId': '" + NSX
                + "', 'entityId': 'NSX_FIREWALL', 'entity': {'layer3Sections': {'section': [{'id': '1003', 'rule': [{"
                + "'id': 1001, 'name': 'allow-web', 'action': 'allow', 'direction': 'in', 'sectionId': 1003, "
                + "'appliedToList': {'appliedTo': [{'name': 'DISTRIBUTED_FIREWALL', 'value': 'DISTRIBUTED_FIREWALL', "
                + "'type': 'DISTRIBUTED_FIREWALL'}]}}]}]}}}"));

        // The firewall object's guid uses the entityId NSX_FIREWALL, and it is read as a
        // DISTRIBUTED_FIREWALL.
        FirewallConfigData firewall = (FirewallConfigData) session(Long.MAX_VALUE - 1).get(4944, "[" + NSX
                + "]-[NSX_FIREWALL]", ObjectType.DISTRIBUTED_FIREWALL, CANONICAL).get();
        // The rule set holds one entry per rule; its first entry is checked.
        RulesAppliedToMap appliedTo = firewall.getRuleSet().getRuleMKToAppliedToMap().iterator().next();
        assertEquals("[" + NSX + "]-[1001]", appliedTo.getRuleRef().getObjectGuid());
        // The applied-to value is kept as the string the SDM gave.
        assertEquals("DISTRIBUTED_FIREWALL", appliedTo.getRuleAppliedTo().iterator().next().getValue());
    }

    /** A rule of a section whose id is past a 16-bit number is stored in its section. */
    @Test
    public void nsxFirewallRuleOfALargeSectionIdIsStored() throws Exception {
        // The section id 40005 is above 32767, the largest signed 16-bit value.
        run(List.of(VC_STORE, HOST_STORE, NSX_STORE, p(FirewallConfigStoreProgram.class, "FirewallConfiguration")),
                vc(30), host(30), nsx(30), sdm(30, 1700000004000L, "FirewallConfiguration", "{'managerId': '" + NSX
                + "', 'entityId': 'NSX_FIREWALL', 'entity': {'layer3Sections': {'section': [{'id': '40005', 'rule': [{"
                + "'id': 1001, 'name': 'allow-web', 'action': 'allow', 'direction': 'inout', 'packetType': 'any', "
                + "'sectionId': 40005, 'appliedToList': {'appliedTo': [{'name': 'DISTRIBUTED_FIREWALL', "
                + "'value': 'DISTRIBUTED_FIREWALL', 'type': 'DISTRIBUTED_FIREWALL'}]}}]}]}}}"));

        NSXFirewallRuleData rule = (NSXFirewallRuleData) session(Long.MAX_VALUE - 1).get(30, "[" + NSX + "]-[1001]",
                ObjectType.NSX_FIREWALL_RULE, CANONICAL).get();
        // The section id comes back as the string "40005".
        assertEquals("40005", rule.getSectionId());
    }

    @Test
    public void nsxControllerIsFoundByItsManagerAndAddress() throws Exception {
        run(List.of(VC_STORE, HOST_STORE, NSX_STORE, p(NSXControllerClusterStoreProgram.class, "NSXControllerClusterData")),
                vc(21), host(21), nsx(21), sdm(21, 1700000003000L, "NSXControllerClusterData", "{'managerId': '"
                + NSX + "', 'entityId': 'controllers', 'entityData': {'controller': [{'id': 'controller-1', "
                + "'ipAddress': '192.0.2.50', 'status': 'RUNNING'}]}}"));

        // The cluster guid comes from NSXControllerCluster.getControllerClusterGuid for the
        // manager name, not from the entityId 'controllers'.
        NSXControllerCluster cluster = (NSXControllerCluster) session(Long.MAX_VALUE - 1).get(21,
                NSXControllerCluster.getControllerClusterGuid(NSX), ObjectType.NSX_CONTROLLER_CLUSTER, CANONICAL).get();
        assertEquals(1, cluster.getControllers().size());
        // the controller programs find a controller by its manager and address
        com.pelvanix.model.core.system.ModelKey controller = new com.pelvanix.programs.store.vmware.nsxcontroller
                .NSXControllerUtils(SessionFactory.getInstance().getInitTimeSession(
                ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY),
                DataModelFactory.createFromResources(), Long.MAX_VALUE - 1, new ChangeEventQueue()))
                .getNSXControllerModelKey(21, NSX, "192.0.2.50");
        // The lookup takes the customer, the manager name and the controller's IP address, and
        // must give the same model key as the cluster's controller reference.
        assertEquals(cluster.getControllers().iterator().next().getModelKey(), controller);
    }

    @Test
    public void fabricStatusGivesTheClusterAndItsHostTheirNsxFeatures() throws Exception {
        // One firewall feature status, reused for both the cluster and the host entries.
        String firewall = "[{'featureId': 'com.vmware.vshield.firewall', 'featureVersion': '6.4.10', 'installed': "
                + "'true', 'enabled': 'true', 'status': 'GREEN'}]";
        // The host entry names its cluster through scope.id domain-c7, and the cluster SDM is sent
        // before the fabric status.
        run(List.of(VC_STORE, HOST_STORE, NSX_STORE, p(ClusterStoreConfigProgram.class, "ClusterComputeResource"),
                p(FabricStatusResourceProcessorProgram.class, "ResourceFabricStatus")), vc(22), host(22), nsx(22),
                sdm(22, 1700000003000L, "ClusterComputeResource", "{'managerId': '" + VC + "', 'name': 'Cluster1', 'mor': "
                + mor("ClusterComputeResource", "domain-c7") + "}"),
                sdm(22, 1700000004000L, "ResourceFabricStatus", "{'managerId': '"
                + NSX + "', 'entity': [{'resource': {'objectId': 'domain-c7', 'objectTypeName': 'ClusterComputeResource'}, "
                + "'nwFabricFeatureStatus': " + firewall + "}, {'resource': {'objectId': 'host-10', 'objectTypeName': "
                + "'HostSystem', 'scope': {'id': 'domain-c7'}}, 'nwFabricFeatureStatus': " + firewall + "}]}"));

        SessionUtils session = session(Long.MAX_VALUE - 1);
        HostData host = (HostData) session.get(22, "[" + VC + "]-[host-10]", ObjectType.HOST, CANONICAL).get();
        Reference featureRef = host.getFeatures().iterator().next();
        // A feature is stored as its own object; the host holds only a reference, which is read
        // back by its guid.
        Feature feature = (Feature) session.get(22, featureRef.getObjectGuid(), ObjectType.FEATURE, CANONICAL).get();
        // The stored name is Firewall, though the SDM gives only the feature id
        // com.vmware.vshield.firewall.
        assertEquals("Firewall", feature.getName());
        assertEquals("6.4.10", feature.getFabricFeatureInfo().get(0).getVersion());
    }

    @Test
    public void unhealthyHostStatusOpensAnEventOnTheHost() throws Exception {
        // the event the host status program asks for goes on to the stream-based event program
        run(List.of(VC_STORE, HOST_STORE, p(HostStatusCLIStoreProgram.class, "HostStatus"),
                p(StreamBasedEventGenerationProgram.class, "com.pelvanix.model.event.CustomEventOpenClose")), vc(23), host(23),
                sdm(23, 1700000002000L, "HostStatus", "{'managerId': '" + VC
                + "', 'entityId': 'host-10', 'entityData': 'Host host-10, netcpa not running\\\\nStatus: DEGRADED'}"));

        // A raw ISession is used because the event's guid is not known here: getAllModelKeys lists
        // every HostUnHealthyEvent key of customer 23, and the first one is read.
        com.pelvanix.storage.session.ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(
                ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY),
                DataModelFactory.createFromResources(), Long.MAX_VALUE - 1, new ChangeEventQueue());
        com.pelvanix.model.core.system.ModelKey eventKey = session.getAllModelKeys(23, ObjectType.HostUnHealthyEvent,
                CANONICAL).get().iterator().next();
        com.pelvanix.model.core.events.nsx.HostNotHealthyStatusEvent event = session.<com.pelvanix.model.core.events
                .nsx.HostNotHealthyStatusEvent>get(eventKey, CANONICAL).get();
        // The HostStatus SDM names host-10, but the event's anchor carries the host's stored name
        // esx1 from host(23).
        assertEquals("esx1", event.getAnchorEntities().iterator().next().getName());
    }

    @Test
    public void distributedRouterGetsADeviceRouterOnTheHostItsControllerListsByVmknicAddress() throws Exception {
        // DistributedRouterRuntimeComputationProgram is given as a bare class name with no routed
        // types. Host inventory is routed by its full type name.
        SDMGraphRunner runner = runner(VC_STORE, NSX_STORE, HOST_STORE,
                p(InventoryStoreConfigProgram.class, "com.pelvanix.model.vmware.vcenter.HostSystem.inventory"),
                p(DistributedRouterStoreConfigProgram.class, "DistributedRouterEdge"),
                p(NSXControllerDataStoreProgram.class, "NsxRouterInstance"),
                DistributedRouterRuntimeComputationProgram.class.getName());
        runner.run(SDMGraphRunner.readSDMs(new File("src/test/resources/sdm/vmware-store/dlr-runtime.sdm.txt")));
        // Waits for the runner's queued work before counting failures, as the HCX local site test
        // does.
        runner.awaitWork();
        assertEquals(0, runner.failures());

        // The logical router guid for edge-41 on nsx-53.example.net, with "default" as its third
        // argument.
        String router = RouterGuidUtils.getLogicalRouterGuid("nsx-53.example.net", "edge-41", "default");
        // The host guid takes the mor value first and the vCenter name second.
        String host = VMwareModelUtils.getObjectGuid("host-301", "vc-53.example.net");
        // The device router's guid joins the router guid and the host guid with the same
        // getObjectGuid helper.
        DeviceDistributedRouter ddr = (DeviceDistributedRouter) session(Long.MAX_VALUE - 1).get(3253,
                VMwareModelUtils.getObjectGuid(router, host), ObjectType.DEVICE_DISTRIBUTED_ROUTER, CANONICAL).get();
        assertEquals("dlr-harbor", ddr.getName());
        assertEquals(host, ddr.getHost().getObjectGuid());
        assertEquals(router, ddr.getDistributedRouter().getObjectGuid());
    }

    @Test
    public void nattedIpLosingItsOnlyVrfIsDeletedAndOneOnTwoVrfsKeepsTheOther() throws Exception {
        int customerId = 3254;
        // Natted IP guids are built from the rule type and the address, DNAT for both here.
        String single = GuidUtils.getNatIpEntityGuid(NatRuleType.DNAT, "10.70.5.9");
        String shared = GuidUtils.getNatIpEntityGuid(NatRuleType.DNAT, "10.71.5.9");
        // the natted IPs as the edge program's NAT rules left them: one on vrf 91, one on vrfs 92 and 93
        ISession session = SessionFactory.getInstance().getInitTimeSession(
                ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY),
                DataModelFactory.createFromResources(), 1700000040000L, new ChangeEventQueue());
        // Seeds the store directly through an init-time session at 1700000040000L, before the
        // delete SDMs at 1700000045000L, in place of running the edge program.
        for (String guid : List.of(single, shared)) {
            // Created fresh for each guid through a new SessionUtils over the same session.
            NattedIpEntity ip = new SessionUtils(session).getOrCreateObject(customerId, guid, ObjectType.NAT_IP_ENTITY,
                    CANONICAL);
            ip.setObjectGuid(guid);
            ip.setType(NatRuleType.DNAT);
            // single gets vrf 91 only; shared gets vrfs 92 and 93.
            for (long vrf : guid.equals(single) ? List.of(91L) : List.of(92L, 93L)) {
                // Each VrfNatInfo holds just the vrf reference; its other two arguments are null.
                ip.addVrfNatInfo(new VrfNatInfo(new Reference(vrf(customerId, vrf)), null, null));
            }
            // Written as the canonical property, the same property the later reads use.
            session.store(customerId, CANONICAL, ip, DebugContext.create("test"));
        }

        // the NAT rules of vrfs 91 and 92 are gone
        run(List.of(p(NattedIpEntityServiceDeleteProgram.class, "com.pelvanix.model.change.NattedIpEntityServiceDeleteChange")),
                sdm(customerId, 1700000045000L, "com.pelvanix.model.change.NattedIpEntityServiceDeleteChange",
                        NattedIpEntityInfo.newBuilder().setNatIpGuid(single).setVrfMk(vrf(customerId, 91).getKey()).build()),
                sdm(customerId, 1700000045000L, "com.pelvanix.model.change.NattedIpEntityServiceDeleteChange",
                        NattedIpEntityInfo.newBuilder().setNatIpGuid(shared).setVrfMk(vrf(customerId, 92).getKey()).build()));
        // Reads after the delete program has run, at a time above every write.
        SessionUtils read = session(Long.MAX_VALUE - 1);
        // Deleting vrf 91, its only vrf, removes the whole single entity, so get returns null.
        assertNull(read.get(customerId, single, ObjectType.NAT_IP_ENTITY, CANONICAL).get());
        NattedIpEntity kept = (NattedIpEntity) read.get(customerId, shared, ObjectType.NAT_IP_ENTITY, CANONICAL).get();
        // The vrf infos are keyed by vrf model key; deleting 92 leaves only 93.
        assertEquals(Set.of(vrf(customerId, 93)), kept.getVrfNatInfos().keySet());
    }

    /**
     * An edge's user NAT rules as NSX reports them (action in lower case, the vnic index) sit on the uplink's
     * router interface, and on the edge's next report the natted IPs they make are on its active appliance VM.
     */
    @Test
    public void edgeNatRulesSitOnTheirVnicAndMakeNattedIpsOnTheActiveEdgeVm() throws Exception {
        String edge = "{'managerId': '" + NSX + "', 'entityId': 'edge-3', 'entity': {'name': 'esg-3', 'status': "
                + "'deployed', 'appliances': {'appliance': [{'highAvailabilityIndex': 0, 'vmId': 'vm-100'}]}, "
                + "'activeVseHaIndex': 0, 'vnics': {'vnic': [{'index': 0, 'label': 'vNic_0', 'name': 'uplink', 'type': 'uplink', "
                + "'isConnected': true, 'mtu': 1500, 'addressGroups': {'addressGroup': [{'primaryAddress': "
                + "'10.70.5.1', 'subnetPrefixLength': 24}]}}, {'index': 1, 'label': 'vNic_1', 'name': 'internal', 'type': 'internal', "
                + "'isConnected': true, 'mtu': 1500, 'addressGroups': {'addressGroup': [{'primaryAddress': "
                + "'192.168.5.1', 'subnetPrefixLength': 24}]}}]}, 'features': {'loadBalancer': {'enabled': false}, "
                + "'nat': {'enabled': true, 'natRules': "
                + "{'natRule': [{'ruleId': 7, 'ruleType': 'user', 'action': 'dnat', 'vnic': '0', 'originalAddress': "
                + "'10.70.5.9', 'translatedAddress': '192.168.5.9', 'enabled': true}, {'ruleId': 8, 'ruleType': "
                + "'user', 'action': 'snat', 'vnic': '0', 'originalAddress': '192.168.5.0/24', 'translatedAddress': "
                + "'10.70.5.10', 'enabled': true}]}}}}}";
        // The VM vm-100 is stored before the edge names it as its appliance. The same edge text is
        // then sent twice, 1000 ms apart.
        run(List.of(VC_STORE, HOST_STORE, NSX_STORE, p(VirtualMachineStoreConfigProgram.class, "VirtualMachine"),
                p(GatewayServicesEdgeStoreConfigProgram.class, "GatewayServicesEdge")), vc(27), host(27), nsx(27),
                sdm(27, 1700000003000L, "VirtualMachine", "{'managerId': '" + VC + "', 'name': 'esg-3-0', 'mor': "
                + mor("VirtualMachine", "vm-100") + ", 'config': {'instanceUuid': '5011-27', 'hardware': {'numCPU': 2, "
                + "'memoryMB': 1024}}, 'runtime': {'connectionState': 'connected', 'powerState': 'poweredOn', 'host': "
                + mor("HostSystem", "host-10") + "}, 'guest': {'hostName': 'esg-3-0'}, 'summary': {}}"),
                sdm(27, 1700000004000L, "GatewayServicesEdge", edge), sdm(27, 1700000005000L, "GatewayServicesEdge", edge));

        SessionUtils session = session(Long.MAX_VALUE - 1);
        // NAT rules belong to the edge's default logical router, used here as the vrf guid.
        String vrf = RouterGuidUtils.getLogicalRouterGuid(NSX, "edge-3", "default");
        // The rule guid is built from the vrf guid and the rule id 7.
        com.pelvanix.model.core.NatRule dnat = (com.pelvanix.model.core.NatRule) session.get(27,
                GuidUtils.getNatRuleGuid(vrf, 7), ObjectType.EDGE_NAT_RULE, CANONICAL).get();
        // vnic '0' resolves to the interface labelled vNic_0, appended to the vrf guid as
        // "-[vNic_0]".
        assertEquals(vrf + "-[vNic_0]", dnat.getRouterInterface().getObjectGuid());
        for (String ip : List.of(GuidUtils.getNatIpEntityGuid(NatRuleType.DNAT, "10.70.5.9"),
                GuidUtils.getNatIpEntityGuid(NatRuleType.SNAT, "10.70.5.10"))) {
            NattedIpEntity natted = (NattedIpEntity) session.get(27, ip, ObjectType.NAT_IP_ENTITY, CANONICAL).get();
            // Each natted IP's first vrf info has the active appliance VM as its device;
            // activeVseHaIndex 0 picks the appliance with highAvailabilityIndex 0, which is
            // vm-100.
            assertEquals("[" + VC + "]-[vm-100]",
                    natted.getVrfNatInfos().values().iterator().next().getDevice().getObjectGuid());
        }
    }

    /**
     * Model key of a LOGICAL_ROUTER with the given id, used for vrfs when seeding, in the delete
     * messages and in the expected key set, so all three compare equal.
     */
    private static ModelKey vrf(int customerId, long id) {
        return new ModelKey(customerId, ObjectType.LOGICAL_ROUTER_VALUE, id);
    }

    @Test
    public void vtepNicOfAHostGetsItsEndpointIpEntityFromTheTypedChangesOfTheChangeProgram() throws Exception {
        // the change program turns the host program's change SDMs into the typed changes the endpoint IP
        // program takes (a VMkernel nic created: NICCreateChange)
        run(List.of(VC_STORE, HOST_STORE, p(ChangeEventStoreProgram.class, "com.pelvanix.model.change"),
                p(EndpointIpEntityNicRelationProgram.class, "com.pelvanix.model.change.NICCreateChange|"
                + "com.pelvanix.model.change.NICIPChange|com.pelvanix.model.change.NICLayer2Change")), vc(24),
                sdm(24, 1700000001000L, "HostSystem", "{'managerId': '" + VC + "', 'name': 'esx1', 'mor': "
                + mor("HostSystem", "host-10") + ", 'config': {'network': {'vnic': [{'device': 'vmk1', 'portgroup': "
                + "'vxw-vmknicPg-dvs-33', 'spec': {'ip': {'ipAddress': '172.16.8.11', 'subnetMask': '255.255.255.0'}}}]}}, "
                + "'summary': {'runtime': {'connectionState': 'connected', 'powerState': 'poweredOn', 'networkRuntimeInfo': "
                + "{'netStackInstanceRuntimeInfo': [{'netStackInstanceKey': 'vxlan', 'state': 'active', 'vmknicKeys': "
                + "['vmk1']}]}}}}"));

        SessionUtils session = session(Long.MAX_VALUE - 1);
        // The layer 3 domain helper works over the same MEMORY store; its default domain for
        // customer 24 is part of the endpoint IP guid.
        ModelKey domain = Layer3DomainHelper.getInstance(ConfigStoreFactory.getInstance().getOrCreateStore(
                ConfigStoreFactory.StoreType.MEMORY)).getDefaultDomain(24);
        // The guid combines the endpoint IP address and the default domain's object id.
        EndpointIPEntity eip = session.<EndpointIPEntity>get(24, GuidUtils.getIPEntityGuid(IpAddress.create("172.16.8.11",
                24, IPAddressType.ENDPOINT), domain.getObjectId()), ObjectType.ENDPOINT_IP_ENTITY, CANONICAL).get();
        // The vmknic guid is the host guid followed by "-[vmk1]", and the endpoint IP's first
        // numbered interface must have its model key.
        assertEquals(session.getModelKey(24, "[" + VC + "]-[host-10]-[vmk1]", ObjectType.VMKNIC),
                eip.getNumberedNetworkInterfaces().iterator().next().getModelKey());
    }

    /** The vmknic counters as the host's command prints them, names of several words, give the vmknic's metrics. */
    @Test
    public void vmknicCountersNamedInWordsGiveMetrics() throws Exception {
        // The same text names both the routed type and the SDM type.
        String type = "VmknicStats";
        // Two %d slots for packets received and sent; each \\\\n ends up as a newline in the
        // command output, as in the VIB test.
        String stats = "{'managerId': '" + VC + "', 'entitiesCommandRecords': [{'entityId': 'host-10', 'entityConnected': true, "
                + "'commandFetched': true, 'outputs': [{'commandParams': [{'key': 'VMKNIC_NAME', 'value': 'vmk7'}], "
                + "'output': 'Packets received: %d\\\\nPackets sent: %d\\\\n'}]}]}";
        // Only the stats processor runs. Two samples, 300000 ms apart, raise both counters by
        // 3000: received goes from 1000 to 4000 and sent from 2000 to 5000.
        run(List.of(p(HostVmknicStatsProcessor.class, type)), sdm(4101, 1710000000000L, type, String.format(stats, 1000, 2000)),
                sdm(4101, 1710000300000L, type, String.format(stats, 4000, 5000)));

        // The result is checked in the printed output, not in the store.
        String out = output.toString("UTF-8");
        // The whole output is the failure message, so a miss shows what was printed.
        assertTrue(out, out.contains("type: \"com.pelvanix.model.vmware.vcenter.VMKNIC.metric\""));
        assertTrue(out, out.contains("net.packetsRx.delta.summation.number"));
    }

    /** A transport zone that lists a cluster the vCenter has not reported yet is stored with the clusters it has. */
    @Test
    public void transportZoneListingAClusterNotYetStoredKeepsTheStoredCluster() throws Exception {
        // Only domain-c7 is stored before the zone arrives; the zone lists domain-c9 first and
        // domain-c7 second.
        run(List.of(VC_STORE, NSX_STORE, p(ClusterStoreConfigProgram.class, "ClusterComputeResource"),
                p(TransportZoneProgram.class, "VdnScope")), vc(5501), nsx(5501),
                sdm(5501, 1700000003000L, "ClusterComputeResource", "{'managerId': '" + VC + "', 'name': 'Cluster1', 'mor': "
                + mor("ClusterComputeResource", "domain-c7") + "}"),
                sdm(5501, 1700000004000L, "VdnScope", "{'managerId': '" + NSX + "', 'entityId': 'vdnscope-1', 'entity': "
                + "{'name': 'TZ1', 'controlPlaneMode': 'UNICAST_MODE', 'clusters': {'cluster': [{'cluster': {'objectId': "
                + "'domain-c9'}}, {'cluster': {'objectId': 'domain-c7'}}]}}}"));

        VirtualNetworkScope zone = (VirtualNetworkScope) session(Long.MAX_VALUE - 1).get(5501, "[" + NSX + "]-[vdnscope-1]",
                ObjectType.TRANSPORT_ZONE, CANONICAL).get();
        // domain-c9 is left out, and the list holds the stored cluster alone.
        assertEquals(List.of("[" + VC + "]-[domain-c7]"),
                zone.getMembers().stream().map(Reference::getObjectGuid).collect(Collectors.toList()));
    }

    /** An edge that is not deployed yet comes without appliances, and is stored. */
    @Test
    public void edgeWithoutAppliancesIsStored() throws Exception {
        // The undeployed edge has no appliances, no vnics and no activeVseHaIndex.
        run(List.of(VC_STORE, NSX_STORE, p(GatewayServicesEdgeStoreConfigProgram.class, "GatewayServicesEdge")), vc(5502),
                nsx(5502), sdm(5502, 1700000003000L, "GatewayServicesEdge", "{'managerId': '" + NSX + "', 'entityId': "
                + "'edge-4', 'entity': {'name': 'esg-4', 'status': 'undeployed', 'features': {'loadBalancer': {'enabled': "
                + "false}}}}"));

        EdgeDevice edge = (EdgeDevice) session(Long.MAX_VALUE - 1).get(5502, "[" + NSX + "]-[edge-4]", ObjectType.EDGE_DEVICE,
                CANONICAL).get();
        assertEquals("esg-4", edge.getName());
    }

    /** A NAT rule of an edge that is disabled on the edge's next report no longer nats its address. */
    @Test
    public void disabledEdgeNatRuleRemovesItsNattedIp() throws Exception {
        String edge = "{'managerId': '" + NSX + "', 'entityId': 'edge-5', 'entity': {'name': 'esg-5', 'status': "
                + "'deployed', 'appliances': {'appliance': [{'highAvailabilityIndex': 0, 'vmId': 'vm-100'}]}, "
                + "'activeVseHaIndex': 0, 'vnics': {'vnic': [{'index': 0, 'label': 'vNic_0', 'name': 'uplink', 'type': 'uplink', "
                + "'isConnected': true, 'mtu': 1500, 'addressGroups': {'addressGroup': [{'primaryAddress': "
                + "'10.70.5.1', 'subnetPrefixLength': 24}]}}, {'index': 1, 'label': 'vNic_1', 'name': 'internal', 'type': "
                + "'internal', 'isConnected': true, 'mtu': 1500, 'addressGroups': {'addressGroup': [{'primaryAddress': "
                + "'192.168.5.1', 'subnetPrefixLength': 24}]}}]}, 'features': {'loadBalancer': {'enabled': false}, "
                + "'nat': {'enabled': true, 'natRules': {'natRule': [{'ruleId': 7, 'ruleType': 'user', 'action': 'dnat', "
                + "'vnic': '0', 'originalAddress': '10.70.5.9', 'translatedAddress': '192.168.5.9', 'enabled': true}, "
                + "{'ruleId': 8, 'ruleType': 'user', 'action': 'snat', 'vnic': '0', 'originalAddress': '192.168.5.0/24', "
                + "'translatedAddress': '10.70.5.10', 'enabled': true}]}}}}}";
        // The match text is in rule 7 only, because rule 8 translates to 10.70.5.10. The replace
        // runs on the raw single-quoted text, before sdm swaps the quotes.
        String disabled = edge.replace("'192.168.5.9', 'enabled': true", "'192.168.5.9', 'enabled': false");
        // The edge is sent enabled twice and then once with rule 7 disabled, each report 1000 ms
        // after the last.
        run(List.of(VC_STORE, HOST_STORE, NSX_STORE, p(VirtualMachineStoreConfigProgram.class, "VirtualMachine"),
                p(GatewayServicesEdgeStoreConfigProgram.class, "GatewayServicesEdge")), vc(5503), host(5503), nsx(5503),
                sdm(5503, 1700000003000L, "VirtualMachine", "{'managerId': '" + VC + "', 'name': 'esg-5-0', 'mor': "
                + mor("VirtualMachine", "vm-100") + ", 'config': {'instanceUuid': '5011-5503', 'hardware': {'numCPU': 2, "
                + "'memoryMB': 1024}}, 'runtime': {'connectionState': 'connected', 'powerState': 'poweredOn', 'host': "
                + mor("HostSystem", "host-10") + "}, 'guest': {'hostName': 'esg-5-0'}, 'summary': {}}"),
                sdm(5503, 1700000004000L, "GatewayServicesEdge", edge), sdm(5503, 1700000005000L, "GatewayServicesEdge", edge),
                sdm(5503, 1700000006000L, "GatewayServicesEdge", disabled));

        SessionUtils session = session(Long.MAX_VALUE - 1);
        assertNull(session.get(5503, GuidUtils.getNatIpEntityGuid(NatRuleType.DNAT, "10.70.5.9"), ObjectType.NAT_IP_ENTITY,
                CANONICAL).get());
        assertTrue(session.get(5503, GuidUtils.getNatIpEntityGuid(NatRuleType.SNAT, "10.70.5.10"), ObjectType.NAT_IP_ENTITY,
                CANONICAL).get() instanceof NattedIpEntity);
    }

    /** A host whose firewall is enabled while its cluster's is not gets a problem event with its message and severity. */
    @Test
    public void hostFeatureEnabledMismatchEventHasItsMessageAndSeverity() throws Exception {
        // The host's firewall value is "true" and its cluster's is "false", with the event opened
        // and sent as a protobuf payload. The entity and parent are given as full guids.
        NSXFabricStatusResource status = NSXFabricStatusResource.newBuilder().setEntityType("HostSystem")
                .setParentId("[" + VC + "]-[domain-c7]").addEntitiesFeatureValue(EntityFeatureValue.newBuilder()
                        .setEntityId("[" + VC + "]-[host-10]").addFeatureValue("true")).setManagerId(NSX)
                .setEventType("HOST_FEATURE_ENABLED_DIFF").setState(EventState.OPEN)
                .setFeatureType("com.vmware.vshield.firewall").setParentFeatureValue("false").build();
        // The cluster SDM goes before the status so the parent guid names a stored cluster.
        run(List.of(VC_STORE, HOST_STORE, NSX_STORE, p(ClusterStoreConfigProgram.class, "ClusterComputeResource"),
                p(FeatureEventsProcessor.class, "NSXFabricStatusResource")), vc(5504), host(5504), nsx(5504),
                sdm(5504, 1700000003000L, "ClusterComputeResource", "{'managerId': '" + VC + "', 'name': 'Cluster1', 'mor': "
                + mor("ClusterComputeResource", "domain-c7") + "}"),
                sdm(5504, 1700000004000L, "NSXFabricStatusResource", status));

        // The event guid joins, with "-", the event type, the feature type, the host guid, the NSX
        // manager, the cluster guid and the vCenter name.
        BaseEvent event = (BaseEvent) session(Long.MAX_VALUE - 1).get(5504, "HOST_FEATURE_ENABLED_DIFF-"
                + "com.vmware.vshield.firewall-[" + VC + "]-[host-10]-" + NSX + "-[" + VC + "]-[domain-c7]-" + VC,
                ObjectType.HostFeatureEnabledMismatchEvent, CANONICAL).get();
        assertEquals("Host Feature Enabled Mismatch", event.getMessage());
        // Severity is stored as the string High.
        assertEquals("High", event.getEventSeverity());
    }

    /** The SDMs of a controller of the NSX manager and its table of the given type for host-10, as the controller prints it. */
    private static String[] controllerTable(int customerId, String type, String table) {
        return new String[] {vc(customerId), host(customerId), nsx(customerId), sdm(customerId, 1700000003000L,
                "NSXControllerClusterData", "{'managerId': '" + NSX + "', 'entityId': 'controllers', 'entityData': "
                + "{'controller': [{'id': 'controller-1', 'ipAddress': '192.0.2.11', 'status': 'RUNNING'}]}}"),
                sdm(customerId, 1700000004000L, type, "{'managerId': '" + NSX + "', 'entityId': 'records', 'entityType': '"
                + type + "', 'controllerIpAddress': '192.0.2.11', 'entity': [{'id': 'host-10', 'ipAddress': "
                + "'10.44.1.11', 'dataFetched': true, 'data': '" + table + "'}]}")};
    }

    /**
     * One processor takes both the ARP and the MAC record types.
     */
    private static final List<String> CONTROLLER_RECORDS = List.of(VC_STORE, HOST_STORE, NSX_STORE,
            p(NSXControllerClusterStoreProgram.class, "NSXControllerClusterData"),
            p(NSXControllerRecordsProcessor.class, "NsxControllerArpRecords|NsxControllerMacRecords"));

    /** The controller record of the given group, e.g. _arp_record. */
    private static String controllerRecord(int customerId, String group) throws Exception {
        // Reads a raw property group of the controller, not an entity. The controller's model key
        // is resolved from "[NSXControllerCluster:" + NSX + "]-[controller-1]".
        ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(
                ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY),
                DataModelFactory.createFromResources(), Long.MAX_VALUE - 1, new ChangeEventQueue());
        // Returns the stored text, which the callers decode from Base64 and parse as protobuf.
        return session.retrieve(new SessionUtils(session).getModelKey(customerId,
                "[NSXControllerCluster:" + NSX + "]-[controller-1]", ObjectType.NSX_CONTROLLER), group).get();
    }

    /** A controller's ARP table that ends with a blank line is read, not taken for a data error. */
    @Test
    public void controllerArpTableEndingWithABlankLineIsNoDataError() throws Exception {
        // The table ends in "\n\n", so the last data row is followed by an empty line. The row
        // gives VNI 5012, an IP, a MAC and connection id 7.
        run(CONTROLLER_RECORDS, controllerTable(5506, "NsxControllerArpRecords",
                "VNI      IP              MAC               Connection-ID\\\\n"
                + "5012     10.5.0.7        00:50:56:aa:00:07 7\\\\n\\\\n"));

        // The MIME decoder skips any line breaks in the stored Base64 text before the bytes are
        // parsed.
        HostsVtepArpRecord record = HostsVtepArpRecord.parseFrom(Base64.getMimeDecoder().decode(
                controllerRecord(5506, BaseCoreEntity.PropertyName._arp_record.name())));
        assertEquals(false, record.getHostVtepArpRecord(0).getDataError());
        // The connection id is taken from the last column of the row as the string "7".
        assertEquals("7", record.getHostVtepArpRecord(0).getConnectionId());
    }

    /** A controller's MAC table that ends with a blank line is read, not taken for a data error. */
    @Test
    public void controllerMacTableEndingWithABlankLineIsNoDataError() throws Exception {
        // Same layout as the ARP test, with columns VNI, MAC, VTEP-IP and Connection-ID, and a
        // trailing blank line.
        run(CONTROLLER_RECORDS, controllerTable(5507, "NsxControllerMacRecords",
                "VNI      MAC               VTEP-IP         Connection-ID\\\\n"
                + "5012     00:50:56:aa:00:07 172.16.8.11     7\\\\n\\\\n"));

        HostsVtepMacRecord record = HostsVtepMacRecord.parseFrom(Base64.getMimeDecoder().decode(
                controllerRecord(5507, BaseCoreEntity.PropertyName._mac_record.name())));
        // The row is read without a data error, despite the trailing blank line.
        assertEquals(false, record.getHostVtepMacRecord(0).getDataError());
        assertEquals("7", record.getHostVtepMacRecord(0).getConnectionId());
    }

    /**
     * Reads the NSX manager by its bare name as guid, for the tests that check manager fields.
     */
    private static com.pelvanix.model.vmware.nsx.core.NSXManager nsxManager(int customerId) throws Exception {
        return (com.pelvanix.model.vmware.nsx.core.NSXManager) session(Long.MAX_VALUE - 1).get(customerId, NSX,
                ObjectType.NSX_MANAGER, CANONICAL).get();
    }

    @Test
    public void nsxManagerFeatureSeenAtTwoVersionsKeepsTheNewerTwoDigitOne() throws Exception {
        // One feature id is reported at '9.0.1' and then at '10.0.0'.
        run(List.of(VC_STORE, NSX_STORE, p(com.pelvanix.programs.store.vmware.nsx.FabricFeaturesInfoProcessorProgram.class,
                "NwFabricFeatureInfo")), vc(41051), nsx(41051), sdm(41051, 1700000003000L, "NwFabricFeatureInfo",
                "{'managerId': '" + NSX + "', 'entityId': 'features', 'entity': [{'featureId': "
                + "'com.vmware.vshield.firewall', 'version': '9.0.1'}, {'featureId': 'com.vmware.vshield.firewall', "
                + "'version': '10.0.0'}]}"));

        // Compared as text, "9.0.1" would sort after "10.0.0" because '9' comes after '1'; the
        // kept version is 10.0.0.
        assertEquals("10.0.0", nsxManager(41051).getFeatures().iterator().next().getVersion());
    }

    @Test
    public void hostFeatureReportedAtTwoVersionsKeepsTheNewerTwoDigitOne() throws Exception {
        // Feature status template whose %s takes the version; the host entry lists it at 9.0.1 and
        // then at 10.0.0.
        String status = "{'featureId': 'com.vmware.vshield.firewall', 'featureVersion': '%s', 'installed': 'true', "
                + "'enabled': 'true', 'status': 'GREEN'}";
        run(List.of(VC_STORE, HOST_STORE, NSX_STORE, p(FabricStatusResourceProcessorProgram.class, "ResourceFabricStatus")),
                vc(41052), host(41052), nsx(41052), sdm(41052, 1700000004000L, "ResourceFabricStatus", "{'managerId': '"
                + NSX + "', 'entity': [{'resource': {'objectId': 'host-10', 'objectTypeName': 'HostSystem', "
                + "'scope': {'id': 'domain-c7'}}, 'nwFabricFeatureStatus': [" + String.format(status, "9.0.1") + ", " + String.format(status, "10.0.0")
                + "]}]}"));

        SessionUtils session = session(Long.MAX_VALUE - 1);
        HostData host = (HostData) session.get(41052, "[" + VC + "]-[host-10]", ObjectType.HOST, CANONICAL).get();
        Feature feature = (Feature) session.get(41052, host.getFeatures().iterator().next().getObjectGuid(),
                ObjectType.FEATURE, CANONICAL).get();
        // As for the manager, the host's feature keeps 10.0.0 as its first fabric feature info.
        assertEquals("10.0.0", feature.getFabricFeatureInfo().get(0).getVersion());
    }

    @Test
    public void vibOutputWithTextBeforeItsHeaderListsOnlyTheVibsOfItsTable() throws Exception {
        // A row-like line, esx-vxlan, comes before the header and dashed line, and esx-vsip comes
        // after them.
        String vibs = "Listing installed VIBs\\\\n"
                + "esx-vxlan  6.5.0-1   VMware  VMwareCertified   2018-03-01\\\\n"
                + "Name       Version   Vendor  Acceptance Level  Install Date\\\\n"
                + "---------  --------  ------  ----------------  ------------\\\\n"
                + "esx-vsip   6.5.0-1   VMware  VMwareCertified   2018-03-01\\\\n";
        run(List.of(VC_STORE, HOST_STORE, p(VIBCommandProcessorProgram.class, "VIBCommandRecords")), vc(41053), host(41053),
                sdm(41053, 1700000002000L, "VIBCommandRecords", "{'managerId': '" + VC
                + "', 'entitiesCommandRecords': [{'entityId': 'host-10', 'entityConnected': true, 'commandFetched': "
                + "true, 'outputs': [{'output': '" + vibs + "'}]}]}"));

        HostData host = (HostData) session(Long.MAX_VALUE - 1).get(41053, "[" + VC + "]-[host-10]", ObjectType.HOST,
                CANONICAL).get();
        // Only the row under the header is kept, so esx-vxlan is not listed.
        assertEquals(1, host.getVibs().size());
        assertEquals("esx-vsip", host.getVibs().iterator().next().getName());
    }

    @Test
    public void nsxFlowConfigurationKeepsTheTypeOfItsContainers() throws Exception {
        // The flow configuration names one source container, securitygroup-10, of type
        // SecurityGroup.
        run(List.of(VC_STORE, NSX_STORE, p(com.pelvanix.programs.store.vmware.nsx.NSXFlowConfigStoreProgram.class,
                "FlowConfiguration")), vc(41054), nsx(41054), sdm(41054, 1700000003000L, "FlowConfiguration",
                "{'managerId': '" + NSX + "', 'entityId': 'flowconfig', 'entityType': 'FlowConfiguration', "
                + "'nsxFlowConfig': {'collectFlows': true, 'sourceContainer': [{'id': 'securitygroup-10', 'name': "
                + "'web-sg', 'type': 'SecurityGroup'}]}}"));

        // The container's type string is kept on the NSX manager's flow configuration.
        assertEquals("SecurityGroup", nsxManager(41054).getFlowConfiguration().getSourceContainer().iterator().next()
                .getType());
    }

    /** One message of the vCenter's collector with two switches gives each switch its create message. */
    @Test
    public void eachSwitchOfOneMessageGetsItsCreateMessage() throws Exception {
        // %1$s is one positional argument used five times, so "41" gives DSwitch-41, dvs-41 and
        // uuid "50 41".
        String dvs = "{'managerId': '" + VC + "', 'name': 'DSwitch-%1$s', 'mor': " + mor("VmwareDistributedVirtualSwitch",
                "dvs-%1$s") + ", 'dvs': {'managerId': '" + VC + "', 'name': 'DSwitch-%1$s', 'uuid': '50 %1$s', "
                + "'mor': {'val': 'dvs-%1$s'}}}";
        // sdm's text ends in "\n", so the appended "payloads:" line becomes a second payload of
        // the same SDM, with the second switch quote-swapped by hand.
        run(List.of(VC_STORE, p(DistributedVirtualSwitchStoreConfigProgram.class, "VmwareDistributedVirtualSwitch")), vc(4172),
                sdm(4172, 1700000002000L, "VmwareDistributedVirtualSwitch", String.format(dvs, "41"))
                        + "payloads: '" + String.format(dvs, "42").replace('\'', '"') + "'\n");

        // Only the text before the first "# ==== config store" marker is counted.
        String out = output.toString("UTF-8").split("# ==== config store")[0];
        // With limit -1, split keeps a trailing empty piece, so the number of pieces minus one is
        // the number of matches. For example, "a X b X" splits into three pieces, giving two; one
        // DVSCreate is expected per switch.
        assertEquals(2, out.split("type: \"com.pelvanix.model.change.DVSCreate\"", -1).length - 1);
    }

    /** A control plane status line without a "label: value" colon gives the host the Unknown sync status. */
    @Test
    public void controlPlaneStatusWithoutAColonIsUnknown() throws Exception {
        // Two outputs for host-10: a controlPlaneStatus output "status unavailable" with no colon,
        // and an empty networkStatus output.
        run(List.of(VC_STORE, HOST_STORE, NSX_STORE, p(HostNetworkControlPlaneStatusProcessorProgram.class,
                "HostNetworkControlPlaneStatus")), vc(4343), host(4343), nsx(4343),
                sdm(4343, 1700000003000L, "HostNetworkControlPlaneStatus", "{'managerId': '" + VC
                + "', 'entitiesCommandRecords': [{'entityId': 'host-10', 'entityConnected': true, 'commandFetched': true, "
                + "'outputs': [{'commandParams': [{'key': 'statusType', 'value': 'controlPlaneStatus'}], "
                + "'output': 'status unavailable\\\\n'}, {'commandParams': [{'key': 'statusType', 'value': "
                + "'networkStatus'}], 'output': ''}]}]}"));

        // The sync status is part of the host's _runtime property.
        HostRuntime runtime = (HostRuntime) session(Long.MAX_VALUE - 1).get(4343, "[" + VC + "]-[host-10]",
                ObjectType.HOST, BaseCoreEntity.PropertyName._runtime.name()).get();
        assertEquals(ControlPlaneSyncStatus.Unknown, runtime.getControlPlaneSyncStatus());
    }

    /** A NIC on a distributed port backing with no port connection is stored without its switch links. */
    @Test
    public void nicOnADistributedPortBackingWithoutAPortIsStored() throws Exception {
        // The VM has one Vmxnet3 device, key 4000, whose distributed port backing holds only its
        // _typeName, with no port or switch fields.
        run(List.of(VC_STORE, HOST_STORE, p(VirtualMachineStoreConfigProgram.class, "VirtualMachine")), vc(4344), host(4344),
                sdm(4344, 1700000002000L, "VirtualMachine", "{'managerId': '" + VC
                + "', 'name': 'web-1', 'mor': " + mor("VirtualMachine", "vm-100") + ", 'config': {'instanceUuid': "
                + "'5011-23', 'hardware': {'numCPU': 2, 'memoryMB': 4096, 'device': [{'_typeName': 'VirtualVmxnet3', 'key': 4000, 'macAddress': "
                + "'00:50:56:aa:01:00', 'deviceInfo': {'_typeName': 'Description', 'label': 'Network adapter 1'}, "
                + "'backing': {'_typeName': 'VirtualEthernetCardDistributedVirtualPortBackingInfo'}}]}}, 'runtime': "
                + "{'connectionState': 'connected', 'powerState': 'poweredOn', 'host': " + mor("HostSystem", "host-10")
                + "}, 'guest': {'hostName': 'web-1'}, 'summary': {}}"));

        // A VNIC guid is the VM guid followed by the device key, "-[4000]"; the test checks only
        // that it was stored.
        assertTrue(session(Long.MAX_VALUE - 1).get(4344, "[" + VC + "]-[vm-100]-[4000]", ObjectType.VNIC, CANONICAL)
                .get() != null);
    }
}
