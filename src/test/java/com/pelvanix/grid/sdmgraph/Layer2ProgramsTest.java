/*
 * Runs the layer-2 programs through SDMGraphRunner on what the vCenter store programs stored
 * before them, and reads back the entities they build. Every runner starts the vCenter manager,
 * host, distributed switch and portgroup store programs, then the DVS processor, then the programs
 * under test, in that order. Inputs are built inline from single-quoted JSON (sdm, dvs,
 * switchAndPortgroup) or read from files under src/test/resources/sdm/layer2. Either way they are
 * printed to a temporary file and run, and any failure fails the test. key() plays the key
 * sprayer: it wraps a stored entity's model key in a KeyMessage SDM of a chosen type, and tests
 * send these one per run in the order their comments give. Results are read through fresh sessions
 * at a time just under Long.MAX_VALUE.
 */
package com.pelvanix.grid.sdmgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.PathType;
import com.pelvanix.model.core.PathsAnchorEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.vmware.vcenter.core.VmwareHostDeviceL2Switch;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programs.NniDeletionDetailsProto;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.VlanSource;
import com.pelvanix.programs.layer2.Layer2Utils;
import com.pelvanix.programs.layer2.DeviceNeighborhoodGraphComputationProgram;
import com.pelvanix.programs.layer2.vmware.AccessVlanComputationProgram;
import com.pelvanix.programs.layer2.vmware.DeviceSwitchComputationProgram;
import com.pelvanix.programs.layer2.vmware.HostBasedDeviceSwitchComputationForStdPgs;
import com.pelvanix.programs.layer2.vmware.Layer2MessageType;
import com.pelvanix.programs.layer2.vmware.Layer2NumberedNetworkInterfacesComputationProgram;
import com.pelvanix.programs.layer2.vmware.VmwareL2CreationProgram;
import com.pelvanix.programs.layer2.vmware.dvs.DVSProcessorBackupProgram;
import com.pelvanix.programs.layer2.vmware.dvs.DVSProcessorProgram;
import com.pelvanix.programs.paths.persistence.VnicToPnicPathPersistenceProgram;
import com.pelvanix.programs.store.InventoryStoreConfigProgram;
import com.pelvanix.programs.store.cisco.n5k.CiscoN5KEntityStoreConfigProgram;
import com.pelvanix.programs.store.vmware.GenericReferenceMapperStoreProgram;
import com.pelvanix.programs.store.vmware.management.VcManagerConfigStoreProgram;
import com.pelvanix.programs.store.vmware.vcenter.DistributedVirtualPortgroupStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.DistributedVirtualSwitchStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.HostStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.NetworkStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.VirtualMachineStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.Configuration;
import org.junit.Test;

/**
 * Runs the layer-2 programs through the start on what the vCenter store programs stored before them.
 */
public class Layer2ProgramsTest {

    /**
     * Property name the entities are stored and read under, taken from the _canonical enum
     * constant.
     */
    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();
    /**
     * vCenter name used as managerId in every inline SDM and as the manager part of the guids the
     * tests build.
     */
    private static final String VC = "vc1.example.net";

    /**
     * Every runner prints into this buffer through an autoflushing UTF-8 stream.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /**
     * Opens a session that reads the store as of the given time; the tests pass Long.MAX_VALUE - 1
     * to see every version stored so far.
     */
    private static SessionUtils session(long time) {
        return new SessionUtils(SessionFactory.getInstance().getVersionMaxTimeSession(
                ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY),
                DataModelFactory.createFromResources(), time, new ChangeEventQueue()));
    }

    /** One SDM of the customer, of the type its collector sends, whose payload is the JSON (written with ' for "). */
    private static SelfDescribingMessageDO sdm(int customerId, long time, String type, String json) {
        // The hash key is the type, so all inline SDMs of one type share it; every apostrophe
        // becomes a double quote, e.g. "{'a': 'b'}" turns into {"a": "b"}, so a value cannot carry
        // a literal apostrophe.
        return SelfDescribingMessageDO.newBuilder().setCustomerId(customerId).setSourceId("collector-1").setTimestamp(time)
                .setHashKey(type).setType(type).addPayloads(ByteString.copyFromUtf8(json.replace('\'', '"'))).build();
    }

    /** Runs the SDMs, through an input file, in the runner's run; no SDM may fail. */
    private static void run(SDMGraphRunner runner, SelfDescribingMessageDO... sdms) throws Exception {
        // A new temp file per call, removed when the JVM exits.
        File input = File.createTempFile("layer2", ".sdm.txt");
        input.deleteOnExit();
        // Prints each SDM in protobuf text format and joins them with "---\n", with no separator
        // after the last.
        Files.write(input.toPath(), Arrays.stream(sdms).map(TextFormat.printer()::printToString)
                .collect(Collectors.joining("---\n")).getBytes(StandardCharsets.UTF_8));
        // Reading the file back sends the inline SDMs down the same readSDMs path as the resource
        // files.
        runner.run(SDMGraphRunner.readSDMs(input));
        // Called on a runner that has run before, so any failure from an earlier run of the same
        // runner also breaks this check.
        assertEquals(0, runner.failures());
    }

    /** The stored entity of the key. */
    @SuppressWarnings("unchecked")
    private static <T extends IEntity> T entity(ModelKey key) throws Exception {
        // Returns null when nothing is stored under the key; the cast to T is unchecked, so a
        // wrong type fails only at the caller's assignment.
        Iterable<IEntity> entities = session(Long.MAX_VALUE - 1).getEntities(Collections.singleton(key), CANONICAL).get();
        return entities.iterator().hasNext() ? (T) entities.iterator().next() : null;
    }

    /** The SDM of the type whose payload is the key message of the entity, as the key sprayer sends it. */
    private static SelfDescribingMessageDO key(String type, ModelKey key) {
        // One wall-clock reading is used for both the SDM timestamp and the KeyMessage time
        // instant.
        long time = System.currentTimeMillis();
        // The hash key is the entity's model key, so key SDMs for one entity share a hash key.
        return SelfDescribingMessageDO.newBuilder().setCustomerId(key.getCustomerId()).setSourceId("collector-1")
                .setTimestamp(time).setHashKey(key.getKey()).setType(type).addPayloads(KeyMessage.newBuilder()
                        .setKey(key.getKey()).setTimeinstant(time).build().toByteString()).build();
    }

    /**
     * Builds a single-quoted managed-object JSON fragment that only becomes valid JSON once sdm()
     * swaps the quotes.
     */
    private static String mor(String type, String value) {
        return "{'type': '" + type + "', 'value': '" + value + "'}";
    }

    /** The distributed switch dvs-19 on the hosts, with a VM's port on host-10. */
    private static SelfDescribingMessageDO dvs(int customerId, long time, String... hosts) {
        // Joins one HostSystem reference per host with ", " between them, e.g. host-10 and host-11
        // give two entries; the one port stays on host-10 whatever hosts are passed.
        StringBuilder hostMors = new StringBuilder();
        for (String host : hosts) {
            hostMors.append(hostMors.length() == 0 ? "" : ", ").append("{'val': '" + host + "', 'type': 'HostSystem'}");
        }
        // Lists dvs-19 at two levels: a top-level mor, and a nested dvs block with its hosts and
        // the one port, which links VM vm-100's nic 4000 on host-10 to dvportgroup-20.
        return sdm(customerId, time, "VmwareDistributedVirtualSwitch", "{'managerId': '" + VC + "', 'name': 'DSwitch', "
                + "'mor': " + mor("VmwareDistributedVirtualSwitch", "dvs-19") + ", 'dvs': {'managerId': '" + VC
                + "', 'name': 'DSwitch', 'uuid': '50 2a', 'mor': {'val': 'dvs-19'}, 'host': [" + hostMors + "], "
                + "'port': [{'key': '12', 'pgKey': 'dvportgroup-20', 'proxyHost': {'val': "
                + "'host-10', 'type': 'HostSystem'}, 'connectee': {'connectedEntity': {'val': 'vm-100', 'type': "
                + "'VirtualMachine'}, 'nicKey': '4000', 'nicType': 'vmVnic'}, 'state': {'linkUp': true}}]}}");
    }

    /** The vCenter, host-10, the distributed switch dvs-19 on it with a VM's port, and its portgroup at VLAN 10. */
    private static SelfDescribingMessageDO[] switchAndPortgroup(int customerId) {
        // Timestamps rise by 1000 ms in array order: manager, host, switch, then the portgroup
        // that names dvs-19 and sets VLAN 10.
        return new SelfDescribingMessageDO[] {
            sdm(customerId, 1700000000000L, "VCManager", "{'managerId': '" + VC + "', 'fqdn': '" + VC
                    + "', 'ipAddress': '192.0.2.10'}"),
            sdm(customerId, 1700000001000L, "HostSystem", "{'managerId': '" + VC + "', 'name': 'esx1', 'mor': "
                    + mor("HostSystem", "host-10") + ", 'summary': {'runtime': {'connectionState': 'connected', "
                    + "'powerState': 'poweredOn'}}}"),
            dvs(customerId, 1700000002000L, "host-10"),
            sdm(customerId, 1700000003000L, "DistributedVirtualPortgroup", "{'managerId': '" + VC + "', 'name': "
                    + "'dvpg-web', 'mor': " + mor("DistributedVirtualPortgroup", "dvportgroup-20") + ", 'key': "
                    + "'dvportgroup-20', 'config': {'distributedVirtualSwitch': " + mor("VmwareDistributedVirtualSwitch",
                    "dvs-19") + ", 'defaultPortConfig': {'vlan': {'vlanId': 10}}}}")};
    }

    /**
     * The vCenter store programs, each routed by the type of its collector's SDMs, then the DVS
     * program on the portgroup creations the portgroup program sends on, then the programs given.
     */
    private SDMGraphRunner runner(String... programs) throws Exception {
        // Properties are read anew for each runner.
        Configuration properties = SDMGraphRunner.readProperties(new File("examples/run.properties"));
        SDMGraphRunner runner = new SDMGraphRunner(new PrintStream(output, true, "UTF-8"));
        // The store programs are each started for their collector's SDM type; DVSProcessorProgram
        // is started for the portgroup creation type the portgroup program sends on.
        List<String> chain = new ArrayList<>(Arrays.asList(VcManagerConfigStoreProgram.class.getName() + "=VCManager",
                HostStoreConfigProgram.class.getName() + "=HostSystem",
                DistributedVirtualSwitchStoreConfigProgram.class.getName() + "=VmwareDistributedVirtualSwitch",
                DistributedVirtualPortgroupStoreConfigProgram.class.getName() + "=DistributedVirtualPortgroup",
                DVSProcessorProgram.class.getName() + "=" + DVSProcessorProgram.DVPG_CREATE_SDM_TYPE));
        // The programs under test are appended after the fixed chain, so they are always started
        // last.
        chain.addAll(Arrays.asList(programs));
        for (String program : chain) {
            runner.start(program, properties);
        }
        return runner;
    }

    @Test
    public void vlanPortgroupGetsADeviceL2SwitchOnTheHostOfItsSwitchThenItsVlanLayer2NetworkWithTheNicsOfItsPorts() throws Exception {
        // The spray and the nic deletion types are both given to one program below, joined by "|".
        String spray = Layer2MessageType.SPRAY_VLAN_L2_NETWORK.getMsgType();
        String deletion = Layer2MessageType.DELETE_VNIC.getMsgType();
        SDMGraphRunner runner = runner(VmwareL2CreationProgram.class.getName() + "=KeyMessage",
                Layer2NumberedNetworkInterfacesComputationProgram.class.getName() + "=" + spray + "|" + deletion);
        // Customer 21 is used by this test alone.
        run(runner, switchAndPortgroup(21));
        // The portgroup is looked up under the guid getDVPGPortKeyGuid builds from its key and the
        // vCenter.
        DistributedVirtualPortgroupData portgroup = (DistributedVirtualPortgroupData) session(Long.MAX_VALUE - 1).get(21,
                VMwareModelUtils.getDVPGPortKeyGuid("dvportgroup-20", VC), ObjectType.DVPG, CANONICAL).get();
        // VLAN 10 comes from the portgroup's defaultPortConfig in switchAndPortgroup.
        assertEquals(10, portgroup.getVlans().iterator().next().getStart());
        VmwareHostDeviceL2Switch dl2s = entity(portgroup.getDeviceL2Switches().iterator().next().getModelKey());
        // The device L2 switch guid combines the switch, the prefixed portgroup key, the host and
        // the vCenter, so host-10 is the host of the switch's port.
        assertEquals(VMwareModelUtils.getDeviceL2SwitchObjectGUID("dvs-19",
                VMwareModelUtils.appendPortKeyPrefix("dvportgroup-20"), "host-10", VC), dl2s.getObjectGuid());

        // the key sprayer (its consumer specs are not shipped) sends the portgroup's key, then the L2's
        run(runner, key("KeyMessage", portgroup.getModelKey()));
        // Re-reads the device L2 switch, since the copy held from before the key run does not show
        // the new network reference.
        dl2s = entity(dl2s.getModelKey());
        Layer2Network l2 = entity(dl2s.getLayer2Networks().iterator().next().getModelKey());
        // The expected guid is built from the fabric name, the VLAN backing type and the VLAN's
        // toString, the form the creation program keys networks by.
        assertEquals(Layer2Utils.getLayer2NetworkGuid("default-layer2-fabric", ILayer2Network.BackingNetworkType.VLAN,
                portgroup.getVlans().iterator().next().toString()), l2.getObjectGuid());
        assertEquals(dl2s.getModelKey(), l2.getDeviceL2Switches().iterator().next().getModelKey());

        // Sends the L2 network's key under the spray type so the interface program attaches the
        // nics of the switch's ports.
        run(runner, key(spray, l2.getModelKey()));
        l2 = entity(l2.getModelKey());
        // the VM's nic on the portgroup's port is now on the L2
        assertEquals(session(Long.MAX_VALUE - 1).createRef(21, ProgramFunctions.getServerNetworkInterfaceObjectGuid(
                VMwareModelUtils.getObjectGuid("vm-100", VC), "4000"), ObjectType.VNIC).getModelKey(),
                l2.getNumberedNetworkInterfaces().iterator().next().getModelKey());

        // the nic's deletion takes it off the L2 at the checkpoint
        ModelKey nic = l2.getNumberedNetworkInterfaces().iterator().next().getModelKey();
        // Built by hand because the deletion payload is an NniDeletionDetailsProto naming both the
        // network and the nic, not a KeyMessage; its hash key is the network's key.
        run(runner, SelfDescribingMessageDO.newBuilder().setCustomerId(21).setSourceId("collector-1")
                .setTimestamp(System.currentTimeMillis()).setHashKey(l2.getModelKey().getKey()).setType(deletion)
                .addPayloads(NniDeletionDetailsProto.newBuilder().setL2NetworkModelKey(l2.getModelKey().toMkProto())
                        .setNniModelKey(nic.toMkProto()).build().toByteString()).build());
        l2 = entity(l2.getModelKey());
        // Both the numbered interface set and the vnic set must be empty after the deletion.
        assertTrue(l2.getNumberedNetworkInterfaces().isEmpty());
        assertTrue(l2.getVnics().isEmpty());
    }

    @Test
    public void backupRunOnAVdsSwitchBuildsTheDeviceL2SwitchOfItsPortgroupOnAnAddedHost() throws Exception {
        // Only the backup program is added, started for KeyMessage SDMs; customer 23 is used by
        // this test alone.
        SDMGraphRunner runner = runner(DVSProcessorBackupProgram.class.getName() + "=KeyMessage");
        // Copies the fixed array into a list so the later switch SDM can be appended.
        List<SelfDescribingMessageDO> inputs = new ArrayList<>(Arrays.asList(switchAndPortgroup(23)));
        // host-11 is added to the switch after its portgroup's device L2 switches were built
        inputs.add(dvs(23, 1700000005000L, "host-10", "host-11"));
        // The extra switch SDM, stamped 1700000005000, is newer than the portgroup's 1700000003000
        // and adds host-11.
        run(runner, inputs.toArray(new SelfDescribingMessageDO[0]));
        SessionUtils session = session(Long.MAX_VALUE - 1);
        // Sends the switch's key, not the portgroup's, to the backup program.
        run(runner, key("KeyMessage", session.getModelKey(23, VMwareModelUtils.getObjectGuid("dvs-19", VC), ObjectType.DVS)));
        DistributedVirtualPortgroupData portgroup = (DistributedVirtualPortgroupData) session(Long.MAX_VALUE - 1).get(23,
                VMwareModelUtils.getDVPGPortKeyGuid("dvportgroup-20", VC), ObjectType.DVPG, CANONICAL).get();
        // Passes if the host-11 device L2 switch is among the portgroup's switches, whatever other
        // switches it also holds.
        assertTrue(Reference.toModelKeys(portgroup.getDeviceL2Switches()).contains(session.getModelKey(23,
                VMwareModelUtils.getDeviceL2SwitchObjectGUID("dvs-19", VMwareModelUtils.appendPortKeyPrefix("dvportgroup-20"),
                "host-11", VC), ObjectType.VMWARE_HOST_DEVICE_L2_SWITCH)));
    }

    /** The SDMs of the file under src/test/resources/sdm/layer2/. */
    private static SelfDescribingMessageDO[] read(String file) throws Exception {
        // Converts the list readSDMs gives into the array that run() takes.
        return SDMGraphRunner.readSDMs(new File("src/test/resources/sdm/layer2/" + file)).toArray(new SelfDescribingMessageDO[0]);
    }

    @Test
    public void n1kPortProfileGetsADeviceL2SwitchWithTheUplinkPnicOfItsHostsProxySwitch() throws Exception {
        // DeviceSwitchComputationProgram is started with no type after '='; the file's SDMs are
        // for customer 3255.
        run(runner(DeviceSwitchComputationProgram.class.getName()), read("n1k.sdm.txt"));
        String vc = "vc-55.example.net";
        // This guid passes the portgroup key without appendPortKeyPrefix, unlike the distributed
        // switch tests above.
        VmwareHostDeviceL2Switch dl2s = (VmwareHostDeviceL2Switch) session(Long.MAX_VALUE - 1).get(3255,
                VMwareModelUtils.getDeviceL2SwitchObjectGUID("dvs-35", "dvportgroup-95", "host-301", vc),
                ObjectType.VMWARE_HOST_DEVICE_L2_SWITCH, CANONICAL).get();
        // the proxy switch's backing is read as the pnic backing its _typeName names
        assertTrue(dl2s.getSwitchPortBases().stream().anyMatch(port -> port.getObjectGuid().equals(
                ProgramFunctions.getHostPnicSwitchPortGuid(vc, "host-301", "vmnic1"))));
    }

    @Test
    public void vnicOnItsVlanLayer2NetworkGetsItsPathToTheUplinkPnicOfItsHost() throws Exception {
        // The path program takes host keys under this type; the same host key is sent to it twice
        // below.
        String hostKeys = "VnicToPnicPathPersistenceProgram.K.HOST";
        String spray = Layer2MessageType.SPRAY_VLAN_L2_NETWORK.getMsgType();
        // Network and VM store programs join the chain, followed by the four programs the key SDMs
        // below go to.
        SDMGraphRunner runner = runner(NetworkStoreConfigProgram.class.getName() + "=Network",
                VirtualMachineStoreConfigProgram.class.getName() + "=VirtualMachine",
                HostBasedDeviceSwitchComputationForStdPgs.class.getName() + "=HostBasedDeviceSwitchComputationForStdPgs.K.HOST",
                VmwareL2CreationProgram.class.getName() + "=KeyMessage",
                Layer2NumberedNetworkInterfacesComputationProgram.class.getName() + "=" + spray,
                VnicToPnicPathPersistenceProgram.class.getName() + "=" + hostKeys);
        // Customer 3258 and vCenter vc-57 come from the resource file.
        run(runner, read("vnic-l2-path.sdm.txt"));
        String vc = "vc-57.example.net";
        SessionUtils session = session(Long.MAX_VALUE - 1);
        // The host's model key is resolved once and reused for the first and last key runs.
        ModelKey host = session.getModelKey(3258, VMwareModelUtils.getObjectGuid("host-303", vc), ObjectType.HOST);
        // the key sprayer sends the host's key, the standard portgroup's, its VLAN L2's, then the host's to the path program
        run(runner, key("HostBasedDeviceSwitchComputationForStdPgs.K.HOST", host));
        // The standard portgroup guid is written out literally as the vCenter and the host:network
        // pair in brackets.
        run(runner, key("KeyMessage", session.getModelKey(3258, "[" + vc + "]-[host-303:network-410]",
                ObjectType.STANDARD_PORT_GROUP)));
        // The VLAN network's guid uses the VLAN as the string "410".
        run(runner, key(spray, session.getModelKey(3258, Layer2Utils.getLayer2NetworkGuid("default-layer2-fabric",
                ILayer2Network.BackingNetworkType.VLAN, "410"), ObjectType.VLAN_L2_NETWORK)));
        // The path program runs last, after the vnic is on its VLAN network.
        run(runner, key(hostKeys, host));
        // The vnic is found by the guid of vm-401's nic 4000.
        Vnic vnic = entity(session.getModelKey(3258, ProgramFunctions.getServerNetworkInterfaceObjectGuid(
                VMwareModelUtils.getObjectGuid("vm-401", vc), "4000"), ObjectType.VNIC));
        assertEquals(ObjectType.VLAN_L2_NETWORK.getNumber(), vnic.getLayer2Network().getModelKey().getObjectType());
        // its path to the host's one uplink, vmnic0, is on its paths anchor
        PathsAnchorEntity anchor = entity(vnic.getPathsAnchorEntity().getModelKey());
        // Exactly one VM vnic-to-pnic path is on the anchor.
        assertEquals(1, anchor.getPaths(PathType.VM_VNIC_TO_PNIC_PATH).size());
        // the host's next key computes the path again: the new path takes the stored one's place on the anchor
        Reference first = anchor.getPaths(PathType.VM_VNIC_TO_PNIC_PATH).iterator().next();
        run(runner, key(hostKeys, host));
        // Re-reads the anchor so the paths reflect the second run.
        Set<Reference> paths = ((PathsAnchorEntity) entity(anchor.getModelKey())).getPaths(PathType.VM_VNIC_TO_PNIC_PATH);
        assertEquals(1, paths.size());
        // Still one path, but a different reference from the first, so the recomputed path took
        // the stored one's place instead of being added beside it.
        assertNotEquals(first, paths.iterator().next());
    }

    @Test
    public void portgroupWithoutAVlanFromTheVCenterTakesTheAccessVlanOfItsHostsTopOfRackPorts() throws Exception {
        // The inventory, switch and reference mapper store programs load what the access VLAN
        // program reads; the neighborhood graph program is started with no type after '='.
        SDMGraphRunner runner = runner(InventoryStoreConfigProgram.class.getName()
                        + "=com.pelvanix.model.vmware.vcenter.HostSystem.inventory",
                CiscoN5KEntityStoreConfigProgram.class.getName() + "=SwitchEntity",
                GenericReferenceMapperStoreProgram.class.getName() + "=com.pelvanix.model.update.devicePortFieldRef",
                DeviceNeighborhoodGraphComputationProgram.class.getName(),
                AccessVlanComputationProgram.class.getName() + "=KeyMessage");
        run(runner, read("access-vlan.sdm.txt"));
        // The portgroup guid built from its key and vc-56; customer 3256 comes from the resource
        // file.
        String guid = VMwareModelUtils.getDVPGPortKeyGuid("dvportgroup-93", "vc-56.example.net");
        DistributedVirtualPortgroupData portgroup = (DistributedVirtualPortgroupData) session(Long.MAX_VALUE - 1).get(
                3256, guid, ObjectType.DVPG, CANONICAL).get();
        // Before the key run the portgroup has no VLAN source.
        assertEquals(VlanSource.UNDEFINED, portgroup.getVlanSource());

        // the key sprayer sends the portgroup's key, and a key SDM without payload, which is passed over
        run(runner, key("KeyMessage", portgroup.getModelKey()), key("KeyMessage", portgroup.getModelKey()).toBuilder()
                .clearPayloads().build());
        // Re-read after the key run, which must have rewritten the portgroup.
        portgroup = (DistributedVirtualPortgroupData) session(Long.MAX_VALUE - 1).get(3256, guid, ObjectType.DVPG,
                CANONICAL).get();
        // The source becomes TOR, taken from the host's top-of-rack ports.
        assertEquals(VlanSource.TOR, portgroup.getVlanSource());
        // The VLAN set must be exactly one single-VLAN range, 150 to 150.
        assertEquals(Collections.singleton(Vlan.create(150, 150)), portgroup.getVlans());
    }
}
