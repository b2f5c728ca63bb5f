/*
 * Runs vCenter store programs on SDM files from the vendor-vsphere resources folder and reads the
 * stored entities back to check the vSphere values they kept. Unlike the network tests, run waits
 * on the runner's work and asserts that no SDM failed before any read is made. Programs are named
 * by class through program, and guids are built by guid from the fixed vCenter name. Reads use
 * SessionUtils for lookups by customer, guid and type, or a bare ISession for lookups by model
 * key. The last test runs twice: once to store a VM, then on a mapping SDM it writes itself.
 */
package com.pelvanix.grid.sdmgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.google.protobuf.TextFormat;
import com.pelvanix.dp.policyManager.VMCVnicL2Mapping;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Datastore;
import com.pelvanix.model.core.DiskExtentInfo;
import com.pelvanix.model.core.DiskMode;
import com.pelvanix.model.core.FileSystemType;
import com.pelvanix.model.core.HostScsiDisk;
import com.pelvanix.model.core.ScsiLunState;
import com.pelvanix.model.core.ScsiLunType;
import com.pelvanix.model.core.VirtualDisk;
import com.pelvanix.model.core.VirtualDiskSharing;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programs.store.vmware.management.VcManagerConfigStoreProgram;
import com.pelvanix.programs.store.vmware.vcenter.DatastoreStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.HostScsiDiskStoreProgram;
import com.pelvanix.programs.store.vmware.vcenter.VMCVnicL2Mapper;
import com.pelvanix.programs.store.vmware.vcenter.VirtualMachineStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.VnicUpdateConfigStoreProgram;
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
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.configuration2.Configuration;
import org.junit.Test;

/**
 * Runs the vCenter store programs through the start on vendor objects that carry the vSphere API's
 * values: enum values as the API writes them, and polymorphic objects (VM devices and their backings,
 * datastore infos) named by their type ("_typeName"). Customers 1810-1812.
 */
public class VendorValuesVsphereTest {

    /**
     * Name of the _canonical property, passed to every read.
     */
    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();
    /**
     * vCenter name that guid puts first in every object guid.
     */
    private static final String VC = "vcr18.lab.test";
    private static final String DIR = "src/test/resources/sdm/vendor-vsphere/";

    /**
     * Receives the runner's printed output.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /**
     * One new runner per call, with each spec started in argument order using the properties from
     * examples/run.properties.
     */
    private SDMGraphRunner runner(String... programs) throws Exception {
        Configuration properties = SDMGraphRunner.readProperties(new File("examples/run.properties"));
        SDMGraphRunner runner = new SDMGraphRunner(new PrintStream(output, true, "UTF-8"));
        for (String program : programs) {
            runner.start(program, properties);
        }
        return runner;
    }

    /** Runs the programs (each with the SDM types it takes) on the input and checks that no SDM failed. */
    private void run(List<SelfDescribingMessageDO> inputs, String... programs) throws Exception {
        SDMGraphRunner runner = runner(programs);
        runner.run(inputs);
        // Waits on the runner's work before the failure count is read. Asserting zero makes a
        // program error fail the test here instead of surfacing later as a missing entity.
        runner.awaitWork();
        assertEquals(0, runner.failures());
    }

    /**
     * Gives the same "class name=types" form that the network tests write out by hand;
     * program(HostScsiDiskStoreProgram.class, "HostDisk") yields
     * com.pelvanix.programs.store.vmware.vcenter.HostScsiDiskStoreProgram=HostDisk.
     */
    private static String program(Class<?> program, String types) {
        return program.getName() + "=" + types;
    }

    /**
     * Used both by readSession and directly by the disk-label lookup for object ids.
     */
    private static ConfigStore store() {
        return ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
    }

    /**
     * Each call opens a new session, so a read made after a second run goes through a session
     * created after that run.
     */
    private static ISession readSession() {
        return SessionFactory.getInstance().getVersionMaxTimeSession(store(), DataModelFactory.createFromResources(),
                Long.MAX_VALUE - 1, new ChangeEventQueue());
    }

    private static SessionUtils session() {
        return new SessionUtils(readSession());
    }

    /**
     * guid("vm-181") gives [vcr18.lab.test]-[vm-181]; NIC and disk-label guids append one more
     * bracketed part to this.
     */
    private static String guid(String moref) {
        return "[" + VC + "]-[" + moref + "]";
    }

    @Test
    public void scsiDiskAndDatastoresKeepTheirTypeStatesAndFileSystemDetails() throws Exception {
        // The VC manager program is started first in every test of this class, ahead of the
        // programs for the objects themselves.
        run(SDMGraphRunner.readSDMs(new File(DIR + "datastores.sdm.txt")),
                program(VcManagerConfigStoreProgram.class, "VCManager"),
                program(HostScsiDiskStoreProgram.class, "HostDisk"),
                program(DatastoreStoreConfigProgram.class, "Datastore"));
        SessionUtils session = session();

        HostScsiDisk disk = (HostScsiDisk) session.get(1810, guid("naa.6000c29aa01"), ObjectType.HOST_SCSI_DISK,
                CANONICAL).get();
        assertEquals(ScsiLunType.disk, disk.getScsiLunType());
        // EnumSet.copyOf makes the check ignore order and duplicates; it throws
        // IllegalArgumentException if the states come back as an empty collection that is not
        // itself an EnumSet.
        assertEquals(EnumSet.of(ScsiLunState.ok, ScsiLunState.degraded), EnumSet.copyOf(disk.getOperationalStates()));
        // 1073741824 is 2^30, one GiB in bytes.
        assertEquals(Long.valueOf(1073741824L), disk.getCapacityInBytes());

        // VMFS: the extent is partition 1 of the stored SCSI disk
        Datastore vmfs = (Datastore) session.get(1810, guid("datastore-81"), ObjectType.DATASTORE, CANONICAL).get();
        assertEquals(FileSystemType.VMFS, vmfs.getFsType());
        assertEquals("VMFS-6", vmfs.getDiskDatastoreInfo().getVersionInfo());
        // getDiskParititions is the accessor's own spelling; only the first extent is checked.
        DiskExtentInfo extent = vmfs.getDiskDatastoreInfo().getDiskParititions().get(0);
        assertEquals(1, extent.getPartitionNum());
        assertEquals(disk.getModelKey(), extent.getScsiDisk().getModelKey());

        Datastore nfs = (Datastore) session.get(1810, guid("datastore-82"), ObjectType.DATASTORE, CANONICAL).get();
        assertEquals(FileSystemType.NFS, nfs.getFsType());
        // Compared through the list's toString, so exactly one host name must be present.
        assertEquals("[nfs-onyx.lab.test]", nfs.getNasDatastoreInfo().getRemoteHostnames().toString());
        assertEquals("/export/onyx", nfs.getNasDatastoreInfo().getRemotePath());

        // an info type with no class of its own (vSAN) does not drop the datastore
        Datastore vsan = (Datastore) session.get(1810, guid("datastore-83"), ObjectType.DATASTORE, CANONICAL).get();
        assertEquals(FileSystemType.VSAN, vsan.getFsType());
    }

    @Test
    public void virtualMachineStoresItsNicAndDiskAndTheGuestNamesTheNic() throws Exception {
        run(SDMGraphRunner.readSDMs(new File(DIR + "vm-devices.sdm.txt")),
                program(VcManagerConfigStoreProgram.class, "VCManager"),
                program(VirtualMachineStoreConfigProgram.class, "VirtualMachine"),
                program(VnicUpdateConfigStoreProgram.class, "VnicGuestInterfaceNameMapping"));
        // There are two read paths: session() fetches the VM by its guid, and this ISession
        // fetches the NIC and disk by the model keys the VM references.
        ISession session = readSession();

        VirtualMachineData vm = (VirtualMachineData) session().get(1811, guid("vm-181"), ObjectType.VM, CANONICAL).get();
        // Exactly one NIC reference is expected, and its guid is the VM guid plus -[4000].
        assertEquals(1, vm.getVnics().size());
        Vnic nic = (Vnic) session.get(vm.getVnics().iterator().next().getModelKey(), CANONICAL).get();
        assertEquals(guid("vm-181") + "-[4000]", nic.getObjectGuid());
        assertEquals("00:50:56:aa:18:01", nic.getPhysicalAddress());
        assertEquals(guid("pgkey-dvportgroup-91"), nic.getDistributedVirtualPortgroup().getObjectGuid());
        assertEquals("17", nic.getVirtualPort().getConnectedVirtualPort());
        // The guest interface name comes only from the VnicGuestInterfaceNameMapping spec, so this
        // check depends on the third program.
        assertEquals("eth-quartz", nic.getGuestInterfaceName());

        assertEquals(1, vm.getVirtualDisks().size());
        VirtualDisk disk = (VirtualDisk) session.get(vm.getVirtualDisks().iterator().next().getModelKey(),
                CANONICAL).get();
        assertEquals(DiskMode.persistent, disk.getBackingInfo().getDiskMode());
        assertEquals(VirtualDiskSharing.sharingNone, disk.getBackingInfo().getSharing());
        assertEquals(guid("datastore-81"), disk.getDatastore().getObjectGuid());
        // the disk is known by its controller's device label too (bus 0 of the LSI Logic controller)
        assertEquals(Long.valueOf(disk.getModelKey().getObjectId()),
                store().getObjectId(1811, guid("vm-181") + "-[scsi0:0]").get());
    }

    @Test
    public void vmcNicMovesToTheSegmentItsMappingNames() throws Exception {
        run(SDMGraphRunner.readSDMs(new File(DIR + "vm-nic-l2.sdm.txt")),
                program(VcManagerConfigStoreProgram.class, "VCManager"),
                program(VirtualMachineStoreConfigProgram.class, "VirtualMachine"));
        // The first run starts only the VC manager and VM programs; the NIC must exist but have no
        // layer-2 network yet.
        Vnic nic = (Vnic) session().get(1812, guid("vm-182") + "-[4000]", ObjectType.VNIC, CANONICAL).get();
        assertNotNull(nic);
        assertNull(nic.getLayer2Network());

        // the collector's mapping of the stored NIC to its new segment
        String segment = ModelKey.create(1812, ObjectType.POLICYMANAGER_SEGMENT, 900).getKey();
        // The mapping SDM goes to a temp file so it can pass through readSDMs like the other
        // inputs; deleteOnExit removes the file when the JVM ends.
        File input = File.createTempFile("vmc-vnic-l2", ".sdm.txt");
        input.deleteOnExit();
        // Written in protobuf text format. Type and hash key are both VMCVnicL2Mapping, the SDM
        // type the mapper is started for below, and the payload names the NIC by its stored model
        // key and the segment by the key built from customer 1812, POLICYMANAGER_SEGMENT and
        // object id 900.
        Files.write(input.toPath(), TextFormat.printer().printToString(SelfDescribingMessageDO.newBuilder()
                .setCustomerId(1812).setSourceId("collector-r18").setTimestamp(1700000002000L)
                .setHashKey("VMCVnicL2Mapping").setType("VMCVnicL2Mapping")
                .addPayloads(VMCVnicL2Mapping.newBuilder().setVnicModelKey(nic.getModelKey().getKey())
                        .setNewL2ModelKey(segment).build().toByteString())
                .build()).getBytes(StandardCharsets.UTF_8));
        // A second, new runner holds only the mapper, and this run also waits and asserts zero
        // failures.
        run(SDMGraphRunner.readSDMs(input), program(VMCVnicL2Mapper.class, "VMCVnicL2Mapping"));

        // Re-read through a session opened after the mapper's run; the layer-2 reference must now
        // carry the segment key.
        nic = (Vnic) readSession().get(nic.getModelKey(), CANONICAL).get();
        assertEquals(segment, nic.getLayer2Network().getModelKey().getKey());
    }
}
