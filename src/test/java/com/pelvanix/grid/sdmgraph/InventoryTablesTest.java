/*
 * Runs manager store programs, and a protection event program, through an SDMGraphRunner, then
 * reads back from the in-memory config store what the runs wrote. Each test builds a runner from
 * examples/run.properties, starts the named programs in the order given, and feeds it SDMs read
 * from a text file under INPUTS. It then checks the runner's failure count before reading results.
 * Reads go through a fresh session at a time just under Long.MAX_VALUE, on the store that
 * getOrCreateStore returns for MEMORY. The checks look at the inventory references each manager
 * holds, the VM list of a firewall exclusion, and the fields of a protection event.
 */
package com.pelvanix.grid.sdmgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseManager;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.ProtectionEvent;
import com.pelvanix.model.core.events.ProtectionLimitType;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.vcenter.core.FirewallExclusion;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.configuration2.Configuration;
import org.junit.Test;

/**
 * Runs through the start the programs that rest on the inventory tables (ModelConstants): the
 * manager store programs that give a manager its inventories, and the programs that look an
 * inventory type up in them.
 */
public class InventoryTablesTest {

    /**
     * Property name the entities are stored and read under, taken from the _canonical enum
     * constant so it follows any rename.
     */
    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();
    /**
     * File names are appended directly, so the trailing slash is required.
     */
    private static final String INPUTS = "src/test/resources/sdm/inventory/";
    /**
     * Program specs are this prefix plus "subpackage.Class=Type", where the text after '=' is the
     * SDM type the program is started for.
     */
    private static final String STORE = "com.pelvanix.programs.store.vmware.";

    /**
     * Every runner of a test prints into this buffer through an autoflushing UTF-8 stream.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /**
     * Reads the properties anew on each call and starts the programs one by one in argument order
     * on a new runner.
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
        return ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
    }

    /**
     * Each call opens a new max-time session with its own ChangeEventQueue, reading the latest
     * version of what the store holds.
     */
    private static ISession session() {
        return SessionFactory.getInstance().getVersionMaxTimeSession(store(),
                DataModelFactory.createFromResources(), Long.MAX_VALUE - 1, new ChangeEventQueue());
    }

    /**
     * Blocks on the future; T is chosen by the caller's assignment, so a mismatched entity type
     * surfaces as a ClassCastException there.
     */
    private static <T extends IEntity> T get(int customerId, String guid, ObjectType type, String propertyName) throws Exception {
        return new SessionUtils(session()).<T>get(customerId, guid, type, propertyName).get();
    }

    /** @return the object type of each inventory the manager holds, by the inventory's guid */
    private static Map<String, Integer> inventories(BaseManager manager) {
        // Keyed by guid, so references that share a guid collapse to one entry holding the last
        // one's type; the size asserts below count distinct guids.
        Map<String, Integer> types = new HashMap<>();
        for (Reference inventory : manager.getInventorySet()) {
            types.put(inventory.getObjectGuid(), inventory.getModelKey().getObjectType());
        }
        return types;
    }

    @Test
    public void virtualizationNetworkAndNsxtManagersGetTheInventoriesTheirProgramsRead() throws Exception {
        SDMGraphRunner runner = runner(STORE + "management.VcManagerConfigStoreProgram=VCManager",
                STORE + "management.NSXManagerConfigStoreProgram=NSXManager",
                STORE + "management.NSXTManagerConfigStoreProgram=NodePropertiesEntity");
        runner.run(SDMGraphRunner.readSDMs(new File(INPUTS + "managers.sdm.txt")));
        // Checked first so that a failed SDM, rather than a missing entity, is reported when the
        // run goes wrong.
        assertEquals(0, runner.failures());

        Map<String, Integer> vc = inventories(get(1900, "vc-inv.lab.test", ObjectType.VC_MANAGER, CANONICAL));
        // Eleven distinct inventory guids for the vCenter manager; the two lookups below pick the
        // host and VM inventories out by their full guids.
        assertEquals(11, vc.size());
        // The cast unboxes the map value, so a guid missing from the map ends in a
        // NullPointerException, not an assertion message.
        assertEquals(ObjectType.HOST_INVENTORY.getNumber(),
                (int) vc.get("Inventory:com.pelvanix.model.vmware.vcenter.HostSystem.inventory:vc-inv.lab.test"));
        assertEquals(ObjectType.VM_INVENTORY.getNumber(),
                (int) vc.get("Inventory:com.pelvanix.model.vmware.vcenter.VirtualMachine.inventory:vc-inv.lab.test"));

        // the edge, controller and fabric agent inventories the special exclusion reads, the
        // logical switches the VXLAN range event counts
        Map<String, Integer> nsx = inventories(get(1900, "nsx-inv.lab.test", ObjectType.NSX_MANAGER, CANONICAL));
        assertEquals(12, nsx.size());
        // Checks only that these four type numbers occur among the twelve, not under which guids.
        assertTrue(nsx.values().containsAll(java.util.Arrays.asList(ObjectType.EDGE_DEVICE_INVENTORY.getNumber(),
                ObjectType.NSX_CONTROLLER_CLUSTER_INVENTORY.getNumber(), ObjectType.NSX_FABRIC_AGENT_INVENTORY.getNumber(),
                ObjectType.VXLAN_MANAGEMENT_DOMAIN_INVENTORY.getNumber())));

        // the router, transport node and switch inventories under the guids the NSX-T network map
        // program looks them up by, the fabric nodes the firewall program reads (817)
        Map<String, Integer> nsxt = inventories(get(1900, "nsxt-inv.lab.test", ObjectType.NSXT_MANAGER, CANONICAL));
        // The expected guid is built by ModelUtils.getInventoryGuid from the member object type
        // and the manager guid, the same way for all three checks.
        assertEquals(ObjectType.NSXT_ROUTER_DEVICE_INVENTORY.getNumber(),
                (int) nsxt.get(ModelUtils.getInventoryGuid(ObjectType.NSXT_ROUTER_DEVICE, "nsxt-inv.lab.test")));
        assertEquals(ObjectType.NSXT_TRANSPORT_NODE_INVENTORY.getNumber(),
                (int) nsxt.get(ModelUtils.getInventoryGuid(ObjectType.NSXT_TRANSPORT_NODE, "nsxt-inv.lab.test")));
        assertEquals(ObjectType.NSXT_LOGICAL_SWITCH_INVENTORY.getNumber(),
                (int) nsxt.get(ModelUtils.getInventoryGuid(ObjectType.NSXT_LOGICAL_SWITCH, "nsxt-inv.lab.test")));
        // Matches the type number anywhere in the map, whatever guid it sits under.
        assertTrue(nsxt.containsValue(817));
    }

    @Test
    public void specialExclusionOfAnEdgeInventoryListsTheEdgesVms() throws Exception {
        SDMGraphRunner runner = runner(STORE + "management.VcManagerConfigStoreProgram=VCManager",
                STORE + "vcenter.VirtualMachineStoreConfigProgram=VirtualMachine",
                STORE + "management.NSXManagerConfigStoreProgram=NSXManager",
                STORE + "nsx.GatewayServicesEdgeStoreConfigProgram=GatewayServicesEdge",
                STORE + "nsx.FirewallSpecialExclusionListStoreProgram=Inventory");
        runner.run(SDMGraphRunner.readSDMs(new File(INPUTS + "special-exclusion.sdm.txt")));
        assertEquals(0, runner.failures());

        // The exclusion is looked up under a guid built from the NSX manager name and a fixed
        // suffix.
        FirewallExclusion exclusion = get(1901, "[nsx-excl.lab.test]-[nsx-firewall-special-exclusion]",
                ObjectType.FIREWALL_EXCLUSION, CANONICAL);
        assertNotNull(exclusion);
        // A TreeSet makes the comparison ignore order and duplicates in the exclusion list.
        Set<String> vms = new TreeSet<>();
        exclusion.getExclusionList().forEach(vm -> vms.add(vm.getObjectGuid()));
        assertEquals(new TreeSet<>(java.util.Arrays.asList("[vc-excl.lab.test]-[vm-931]", "[vc-excl.lab.test]-[vm-932]")), vms);
    }

    @Test
    public void ipSetOverItsSizeLimitOpensAProtectionEventAndAnUnknownInventoryTypeFails() throws Exception {
        SDMGraphRunner runner = runner("com.pelvanix.events.protection.EntitySizeProtectionEventStoreProgram=EntitySizeProtectionEvent");
        runner.run(SDMGraphRunner.readSDMs(new File(INPUTS + "entity-size.sdm.txt")));
        assertEquals(0, runner.failures());
        ISession session = session();
        // Takes the first ProtectionEvent key of customer 1902; if none was stored, next() throws
        // NoSuchElementException.
        ModelKey eventKey = session.getAllModelKeys(1902, ObjectType.ProtectionEvent, CANONICAL).get().iterator().next();
        ProtectionEvent event = (ProtectionEvent) session.get(eventKey, CANONICAL).get();
        assertEquals(ProtectionLimitType.IpsetIpCount, event.getProtectionLimitType());
        // Only the first anchor entity is checked, so extra anchors would not fail this line.
        assertEquals(ObjectType.IPSET.getNumber(), event.getAnchorEntities().iterator().next().getModelKey().getObjectType());
        assertEquals(ObjectType.NSX_MANAGER.getNumber(), event.getManager().getModelKey().getObjectType());

        // an inventory type that is no key of the table: the SDM fails
        runner = runner("com.pelvanix.events.protection.EntitySizeProtectionEventStoreProgram=EntitySizeProtectionEvent");
        // The fresh runner's count covers only this file's SDMs, so exactly one failure means the
        // single unknown-type SDM was rejected.
        runner.run(SDMGraphRunner.readSDMs(new File(INPUTS + "entity-size-unknown-type.sdm.txt")));
        assertEquals(1, runner.failures());
    }
}
