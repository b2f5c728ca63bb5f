/*
 * Tests that run the security, group-translation and flow-based application discovery programs
 * through SDMGraphRunner, both in process (run) and through the static command entry with
 * generated properties and store files (runWithManager). Input SDMs are built in protobuf text
 * format, with JSON payloads for collector data and protobuf payloads for discovery, change and
 * key messages. They are joined with "---" separators into one temp file, so their order is the
 * order the programs see them. Objects that a user or the product's API would make are written
 * straight into the shared MEMORY store before the run. Results are read back through max-time
 * sessions, the denorm helpers or the key-value store. Each test works on its own customer id, so
 * they do not see one another's objects.
 */
package com.pelvanix.grid.sdmgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.util.concurrent.Futures;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.pelvanix.model.appdiscovery.FlowAppInventory;
import com.pelvanix.model.appdiscovery.FlowBasedApplication;
import com.pelvanix.model.appdiscovery.flowbased.FlowBasedAppManager;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.denormalized.ArkinGroup;
import com.pelvanix.model.denormalized.Membership;
import com.pelvanix.model.denormalized.MembershipDef;
import com.pelvanix.model.denormalized.MembershipDefType;
import com.pelvanix.model.denormalized.SearchMembershipDef;
import com.pelvanix.programs.groups.arkingroups.ArkinGroupTranslationTimedProgram;
import com.pelvanix.model.denormalized.ArkinGroupDef;
import com.pelvanix.model.denormalized.GroupType;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.programs.appdiscovery.flowbased.FlowBasedAppInventoryStoreProgram;
import com.pelvanix.programs.appdiscovery.flowbased.FlowBasedAppStoreProgram;
import com.pelvanix.programs.appdiscovery.flowbased.FlowBasedDiscoveryUtils;
import com.pelvanix.programs.groups.arkingroups.ArkinGroupTranslationProgram;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.model.core.IPSet;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SecurityTagAssociationData;
import com.pelvanix.model.core.VirtualMachineDataHelper;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.vmware.vcenter.core.GOFWRelationshipEntity;
import com.pelvanix.model.vmware.vcenter.core.VnicGOTranslationEntity;
import com.pelvanix.model.vmware.vcenter.core.VnicRuntime;
import com.pelvanix.programs.security.ChangeBasedFWRuleTranslationProgram;
import com.pelvanix.programs.security.ChangeBasedGOVnicIPTranslationProgram;
import com.pelvanix.programs.security.ChangeBasedVMSecurityTagProgram;
import com.pelvanix.programs.security.SecurityComputationTimedTrigger;
import com.pelvanix.programs.security.sdmpublisher.GODeleteIPTranslationPublisher;
import com.pelvanix.programs.store.vmware.management.NSXManagerConfigStoreProgram;
import com.pelvanix.programs.store.vmware.management.VcManagerConfigStoreProgram;
import com.pelvanix.programs.store.vmware.nsx.IPSetStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.VirtualMachineStoreConfigProgram;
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
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.Configuration;
import org.junit.Test;

/**
 * Runs the security, group and application discovery programs through the start on what the
 * collectors send, with what they read stored first.
 */
public class SecurityProgramsTest {

    /**
     * Property name under which canonical entities are read in this file.
     */
    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();
    /**
     * Model key string given as the tier member in application SDMs and compared back as it
     * stands.
     */
    private static final String VM = "34:1:6";
    /**
     * vCenter host name, used as managerId in the vCenter and VM payloads, as the NSX managers'
     * vcHostname, and in the VM guid.
     */
    private static final String VC = "vc1.example.net";

    /**
     * Shared output of every runner in this class; the IP set deletion test searches it for the
     * published SDM.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /**
     * Starts each named program on one fresh runner in the order given, all reading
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

    private static ConfigStore store() {
        return ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
    }

    /**
     * Builds "Class=Type" routing; several types can be joined with "|", as the tag program does.
     */
    private static String p(Class<?> program, String types) {
        return program.getName() + "=" + types;
    }

    /**
     * Store programs routed to the SDM types the collectors send, reused across tests.
     */
    private static final String VC_STORE = p(VcManagerConfigStoreProgram.class, "VCManager");
    private static final String VM_STORE = p(VirtualMachineStoreConfigProgram.class, "VirtualMachine");
    private static final String APP_STORE = p(FlowBasedAppStoreProgram.class, "com.pelvanix.model.appdiscovery.FlowBasedApplication");

    /** One SDM of the customer whose payload is the JSON (written with ' for "). */
    private static String sdm(int customerId, long time, String type, String json) {
        // Turns ' into " so JSON can be written in Java literals without escaping; a payload
        // therefore cannot hold a literal apostrophe.
        return sdm(customerId, time, type, ByteString.copyFromUtf8(json.replace('\'', '"')));
    }

    /** One SDM of the customer whose payload is the protobuf message. */
    private static String sdm(int customerId, long time, String type, Message payload) {
        // The payload is the message's serialized bytes.
        return sdm(customerId, time, type, payload.toByteString());
    }

    /**
     * Prints the SDM in text format, the form readSDMs parses. sourceId is always "collector-1",
     * and hashKey is the type itself, so two SDMs of one type share a hash key.
     */
    private static String sdm(int customerId, long time, String type, ByteString payload) {
        return TextFormat.printer().printToString(SelfDescribingMessageDO.newBuilder().setCustomerId(customerId)
                .setSourceId("collector-1").setTimestamp(time).setHashKey(type).setType(type).addPayloads(payload).build());
    }

    private static File file(String suffix, String text) throws Exception {
        File file = File.createTempFile("security", suffix);
        file.deleteOnExit();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Runs the programs ("Class=Type|Type") in one runner on the SDMs, in order; none fails. */
    private void run(List<String> programs, String... sdms) throws Exception {
        SDMGraphRunner runner = runner(programs.toArray(new String[0]));
        // All SDMs go into one file, so a single run sees them in the order passed.
        runner.run(SDMGraphRunner.readSDMs(file(".sdm.txt", String.join("---\n", sdms))));
        // No SDM may fail; a payload a program passes over without failing still meets this.
        assertEquals(0, runner.failures());
    }

    /** The model key of the flow based discovery manager "fbad-1" of the customer that {@link #runWithManager} gives. */
    private static ModelKey manager(int customerId) {
        // Object id is customerId * 1000 + 1, e.g. 34 gives 34001, so each customer's manager has
        // its own id.
        return ModelKey.create(customerId, ObjectType.FLOW_BASED_APP_MANAGER, customerId * 1000L + 1);
    }

    /**
     * Runs the start's command on the SDMs from a store file that holds the flow based discovery
     * manager, which the product's API makes; no SDM fails.
     */
    private void runWithManager(int customerId, List<String> programs, String... sdms) throws Exception {
        ModelKey manager = manager(customerId);
        // One object, guid "fbad-1", with a single version at 1700000000000. The value carries
        // "@class" and a modelKey matching the object's customer, id and type number, so it loads
        // as a FlowBasedAppManager.
        File storeFile = file(".store.json", "{\"objects\": [{\"customer\": " + customerId + ", \"id\": "
                + manager.getObjectId() + ", \"guids\": [\"fbad-1\"], \"type\": \"FLOW_BASED_APP_MANAGER\", \"versions\": "
                + "[{\"time\": 1700000000000, \"value\": {\"@class\": \"" + FlowBasedAppManager.class.getName() + "\", "
                + "\"modelKey\": {\"customerId\": " + customerId + ", \"objectId\": " + manager.getObjectId()
                + ", \"objectType\": " + ObjectType.FLOW_BASED_APP_MANAGER.getNumber() + "}, \"objectGuid\": \"fbad-1\", "
                + "\"name\": \"fbad-1\"}}]}]}");
        // The example properties with a CONFIG_STORE_FILE line appended, so the runner starts from
        // this store file.
        File properties = file(".properties", new String(Files.readAllBytes(new File("examples/run.properties").toPath()),
                StandardCharsets.UTF_8) + "\nCONFIG_STORE_FILE=" + storeFile.getPath() + "\n");
        // The programs go as one comma-separated argument, and the SDMs as one file; exit 0 means
        // no SDM failed.
        assertEquals(0, SDMGraphRunner.run(new String[] {properties.getPath(), String.join(",", programs),
                file(".sdm.txt", String.join("---\n", sdms)).getPath()}, new PrintStream(output, true, "UTF-8")));
    }

    /** The application of the manager with one tier "web" of one VM, as the discovery sends it. */
    private static String application(int customerId, String id, String name, String vm) {
        // configId is the manager's model key, which ties the application to the manager loaded
        // from the store file.
        return sdm(customerId, 1700000001000L, "com.pelvanix.model.appdiscovery.FlowBasedApplication",
                FlowBasedApplication.newBuilder().setConfigId(manager(customerId).getKey()).setId(id).setName(name)
                        .setConfidenceScore(0.9).setGranularity(FlowBasedApplication.Granularity.MEDIUM)
                        .addTiers(FlowBasedApplication.FlowBasedTier.newBuilder().setName("web")
                                .addMembers(FlowBasedApplication.AppMember.newBuilder().setModelKey(vm).setName("web-1")))
                        .build());
    }

    /** The vCenter as the collector sends it. */
    private static String vc(int customerId) {
        // The vCenter payload: managerId and fqdn are both VC.
        return sdm(customerId, 1700000000000L, "VCManager", "{'managerId': '" + VC + "', 'fqdn': '" + VC
                + "', 'ipAddress': '192.0.2.10'}");
    }

    /** The VM web-1 of the vCenter as the collector sends it. */
    private static String vm(int customerId) {
        // The VM's managed object reference vm-100 together with VC makes the VM's guid, as vmKey
        // shows.
        return sdm(customerId, 1700000000500L, "VirtualMachine", "{'managerId': '" + VC + "', 'name': "
                + "'web-1', 'mor': {'type': 'VirtualMachine', 'value': 'vm-100'}, 'config': {'instanceUuid': '5011-22', "
                + "'hardware': {'numCPU': 2, 'memoryMB': 4096}}, 'runtime': {'powerState': 'poweredOn'}, "
                + "'guest': {'hostName': 'web-1'}, 'summary': {}}");
    }

    /** The model key the VM web-1 of the customer is stored under. */
    private static String vmKey(int customerId) throws Exception {
        // Looks up the object id of guid getObjectGuid("vm-100", VC) and creates it if absent.
        // Called before the VM is stored, as in the translation test, it fixes the id that the VM
        // store program then stores the VM under.
        return ModelKey.create(customerId, ObjectType.VM, store().getOrCreateObjectId(customerId,
                VMwareModelUtils.getObjectGuid("vm-100", VC)).get()).getKey();
    }

    /** The customer's discovered application of the name. */
    private static ArkinGroup storedApplication(int customerId, String name) throws Exception {
        // Scans every DISCOVERED_APPLICATION id in the _denorm property at the newest time. It
        // returns the first one whose group has the name, and null when none does, which the
        // deletion test relies on.
        for (ModelKey.WithTime app : Futures.getUnchecked(ConfigStoreUtils.retrieveAllIdsAt(store(),
                BaseCoreEntity.PropertyName._denorm.name(), ObjectType.DISCOVERED_APPLICATION.getNumber(), Long.MAX_VALUE - 1,
                customerId))) {
            ArkinGroup group = FlowBasedDiscoveryUtils.getArkinGroup(store(), app.getModelKey());
            if (group != null && name.equals(group.getName())) {
                return group;
            }
        }
        return null;
    }

    @Test
    public void flowBasedApplicationIsStoredWithItsTierUnderItsManager() throws Exception {
        // Customer 34: the application shop (app-1) of manager fbad-1, with tier web holding VM.
        runWithManager(34, List.of(APP_STORE), application(34, "app-1", "shop", VM));

        ArkinGroup app = storedApplication(34, "shop");
        // The tier is reached through the application's first sub-group reference. Its parent must
        // point back to the application, so both links are stored.
        ArkinGroup tier = FlowBasedDiscoveryUtils.getArkinGroup(store(),
                ModelKey.create(app.getGroupDef().getSubGroup(0).getModelKey()));
        assertEquals("web", tier.getName());
        assertEquals(VM, tier.getGroupDef().getDirectMember(0).getModelKey());
        assertEquals(app.getModelKey(), tier.getGroupDef().getParent().getModelKey());
    }

    @Test
    public void applicationTranslationGivesTheApplicationTheVmOfItsTier() throws Exception {
        // The VM's key is fixed here, before the VM store program runs, so it can go into the tier
        // below.
        String vm = vmKey(36);
        // A saved application whose tier names the VM and has not been translated yet: the user
        // makes it (the store holds it as a protobuf message), so it is stored here.
        ModelKey appMk = ModelKey.create(36, ObjectType.ARKIN_APPLICATION, 900);
        ModelKey tierMk = ModelKey.create(36, ObjectType.ARKIN_TIER, 901);
        // The tier is stored first and the application names it by key; both are untranslated
        // versions at 1700000001000.
        ConfigStoreUtils.storeDenormObject(store(), tierMk, ArkinGroup.newBuilder().setModelKey(tierMk.getKey())
                .setName("web").setGroupType(GroupType.TIER).setGroupDef(ArkinGroupDef.newBuilder()
                        .addDirectMember(ReferenceDO.newBuilder().setModelKey(vm).setName("web-1"))).build(), 1700000001000L);
        ConfigStoreUtils.storeDenormObject(store(), appMk, ArkinGroup.newBuilder().setModelKey(appMk.getKey())
                .setName("shop").setGroupType(GroupType.APPLICATION).setGroupDef(ArkinGroupDef.newBuilder()
                        .addSubGroup(ReferenceDO.newBuilder().setModelKey(tierMk.getKey()).setName("web"))).build(),
                1700000001000L);
        // The vCenter and VM are stored before the KeyMessage that names the application arrives.
        // Its time, 1700000002000, is after the VM's 1700000000500.
        run(List.of(VC_STORE, VM_STORE, p(ArkinGroupTranslationProgram.class, "KeyMessage")), vc(36), vm(36),
                sdm(36, 1700000002000L, "KeyMessage", KeyMessage.newBuilder().setKey(appMk.getKey())
                        .setTimeinstant(1700000002000L).build()));

        ArkinGroup app = FlowBasedDiscoveryUtils.getArkinGroup(store(), appMk);
        // The application gets the VM only through its tier, and the tier itself is translated
        // too.
        assertEquals(vm, app.getTranslatedVirtualMembers(0).getModelKey());
        assertEquals(vm, FlowBasedDiscoveryUtils.getArkinGroup(store(), tierMk).getTranslatedVirtualMembers(0).getModelKey());
    }

    @Test
    public void eventFilterIsTranslatedToTheVmsItsSearchFinds() throws Exception {
        // the user's event filter (a protobuf message in the store) is stored here
        ModelKey filterMk = ModelKey.create(37, ObjectType.ARKIN_EVENT_FILTER, 900);
        // The filter has no members, only a VM search criterion, "name = 'web-1'", which matches
        // the VM the collector sends below.
        ConfigStoreUtils.storeDenormObject(store(), filterMk, ArkinGroup.newBuilder().setModelKey(filterMk.getKey())
                .setName("web vms").setMembership(Membership.newBuilder().setType(ObjectType.VM))
                .setGroupDef(ArkinGroupDef.newBuilder().addCriteria(MembershipDef.newBuilder()
                        .setType(MembershipDefType.SEARCH).setExtension(SearchMembershipDef.searchMembershipDef,
                                SearchMembershipDef.newBuilder().setType(ObjectType.VM)
                                        .setExpression("name = 'web-1'").build()))).build(), 1700000001000L);
        // The timed translation program is started without routing and gets no SDM of its own;
        // only the vCenter and VM are sent.
        run(List.of(VC_STORE, VM_STORE, ArkinGroupTranslationTimedProgram.class.getName()), vc(37), vm(37));

        assertEquals(vmKey(37), FlowBasedDiscoveryUtils.getArkinGroup(store(), filterMk).getMembership()
                .getTranslatedMember(0).getModelKey());
    }

    @Test
    public void securityComputationTriggerMakesTheVmTranslationRunInFullForTheVCenter() throws Exception {
        // The trigger's SDM type is "com.pelvanix.statefulprocessor.fullrun.trigger#" plus the
        // program's simple name. The translation program is routed to just that type.
        run(List.of(VC_STORE, VM_STORE, SecurityComputationTimedTrigger.class.getName(),
                p(ChangeBasedGOVnicIPTranslationProgram.class, "com.pelvanix.statefulprocessor.fullrun.trigger#"
                        + ChangeBasedGOVnicIPTranslationProgram.class.getSimpleName())), vc(38), vm(38));

        // The vCenter's model key, looked up by its guid VC.
        ModelKey vc = new SessionUtils(SessionFactory.getInstance().getVersionMaxTimeSession(store(),
                DataModelFactory.createFromResources(), Long.MAX_VALUE - 1, new ChangeEventQueue()))
                .getModelKey(38, VC, ObjectType.VC_MANAGER);
        // The full run leaves the program's state for the vCenter in the key-value store, under
        // "ChangeBasedGOVnicIPTranslationProgram:state:<vCenter key>".
        assertNotNull(store().getKeyValStore().get(38, ChangeBasedGOVnicIPTranslationProgram.class.getSimpleName()
                + ":state:" + vc.getKey()).get());
    }

    @Test
    public void applicationLeftOutOfTheManagersInventoryIsDeleted() throws Exception {
        // two applications in the manager's inventory, then only the first: the second is deleted
        String inventory = "com.pelvanix.model.appdiscovery.FlowAppInventory";
        // Both applications are stored, then two inventories at 1700000002000 and 1700000003000.
        // The second lists only app-1, which is what removes cart.
        runWithManager(35, List.of(APP_STORE, p(FlowBasedAppInventoryStoreProgram.class, inventory)),
                application(35, "app-1", "shop", VM), application(35, "app-2", "cart", VM),
                sdm(35, 1700000002000L, inventory, FlowAppInventory.newBuilder().setConfigId(manager(35).getKey())
                        .addAppId("app-1").addAppId("app-2").build()),
                sdm(35, 1700000003000L, inventory, FlowAppInventory.newBuilder().setConfigId(manager(35).getKey())
                        .addAppId("app-1").build()));

        assertNotNull(storedApplication(35, "shop"));
        // storedApplication scans the newest versions, so the deleted application is no longer
        // found.
        assertNull(storedApplication(35, "cart"));
    }

    @Test
    public void deletedIpSetTakesItsRangeAwayFromItsVCenter() throws Exception {
        // the IP set web-ips of the vCenter's NSX manager, then its deletion as the config store reports it
        String nsx = "nsx39.example.net";
        run(List.of(VC_STORE, p(NSXManagerConfigStoreProgram.class, "NSXManager"), p(IPSetStoreConfigProgram.class, "IPSet")),
                vc(39), sdm(39, 1700000001000L, "NSXManager", "{'managerId': '" + nsx + "', 'fqdn': '" + nsx
                        + "', 'ipAddress': '192.0.2.39', 'vcHostname': '" + VC + "'}"),
                sdm(39, 1700000002000L, "IPSet", "{'managerId': '" + nsx + "', 'entityId': 'ipset-1', 'entity': "
                        + "{'objectId': 'ipset-1', 'name': 'web-ips', 'value': '10.31.0.0/24'}}"));
        // The IP set's guid is built from its objectId and the NSX manager's host.
        ModelKey ipSet = new SessionUtils(SessionFactory.getInstance().getVersionMaxTimeSession(store(),
                DataModelFactory.createFromResources(), Long.MAX_VALUE - 1, new ChangeEventQueue()))
                .getModelKey(39, VMwareModelUtils.getObjectGuid("ipset-1", nsx), ObjectType.IPSET);
        // A second runner on the same store gets only the DELETE change for the IP set.
        run(List.of(GODeleteIPTranslationPublisher.class.getName()), sdm(39, 1700000006000L, "com.pelvanix.model.change",
                ChangeEvent.newBuilder().setEventType(ChangeEventType.DELETE).setModelKey(ipSet.getKey())
                        .setEvtTimestamp(1700000006000L).build()));
        String out = output.toString("UTF-8");
        // Matches one payloads line that holds the IP set key, "_runtime" and the range, directly
        // followed by the type line of the iptranslation change. The quotes are escaped because
        // the payload prints as a string.
        assertTrue(out, Pattern.compile("payloads: \"[^\n]*" + ipSet.getKey() + "[^\n]*_runtime [^\n]*ipRangeString: "
                + "\\\\\"10.31.0.0/24\\\\\"\"\ntype: \"com.pelvanix.model.change.go.iptranslation\"").matcher(out).find());
    }

    @Test
    public void fullRunTranslatesAVnicIntoTheSecurityGroupOfItsAddress() throws Exception {
        int cid = 3139;
        // Package prefix shared by the vCenter and NSX store programs started below.
        String s = "com.pelvanix.programs.store.vmware.";
        // the vCenter's VMs with their nic addresses, the NSX manager's firewall, its security group web-sg and the
        // group's translation (10.31.0.0/24, api-vm-1's subnet) as the collectors send them; then the trigger's full
        // runs of both translations (the firewall rule translation diffs its firewall against one without rule sets)
        String inv = "com.pelvanix.programs.store.InventoryStoreConfigProgram=com.pelvanix.model.vmware.nsx.v4_0.IPSetEntity"
                + ".inventory|com.pelvanix.model.vmware.nsx.v4_0.SecurityGroupEntity.inventory";
        // Routing suffix for the trigger's full-run SDM type; each translation program appends its
        // own simple name to it.
        String trigger = "=com.pelvanix.statefulprocessor.fullrun.trigger#";
        SDMGraphRunner runner = runner(VC_STORE, s + "management.NSXManagerConfigStoreProgram=NSXManager", VM_STORE,
                s + "nsx.IPSetStoreConfigProgram=IPSet", s + "nsx.SecurityGroupStoreConfigProgram=SecurityGroup",
                s + "nsx.SecurityGroupRuntimeStoreConfigProgram=SecurityGroupTranslation", inv,
                s + "nsx.FirewallConfigStoreProgram=FirewallConfiguration", SecurityComputationTimedTrigger.class.getName(),
                ChangeBasedGOVnicIPTranslationProgram.class.getName() + trigger + "ChangeBasedGOVnicIPTranslationProgram",
                ChangeBasedFWRuleTranslationProgram.class.getName() + trigger + "ChangeBasedFWRuleTranslationProgram");
        // The resource file's SDMs are for customer 7; they are moved to cid so they do not meet
        // other tests' objects.
        runner.run(SDMGraphRunner.readSDMs(file(".sdm.txt", new String(Files.readAllBytes(new File(
                "src/test/resources/sdm/security/vc-vms-nsx-groups.sdm.txt").toPath()), StandardCharsets.UTF_8)
                .replace("customerId: 7\n", "customerId: " + cid + "\n"))));
        assertEquals(0, runner.failures());

        SessionUtils utils = new SessionUtils(SessionFactory.getInstance().getVersionMaxTimeSession(store(),
                DataModelFactory.createFromResources(), Long.MAX_VALUE - 1, new ChangeEventQueue()));
        // The vnic guid is "[vCenter]-[vm]-[key]" from the resource file, and the group guid is
        // "[NSX manager]-[group]".
        ModelKey vnic = utils.getModelKey(cid, "[vcA.corp.test]-[vm-301]-[4000]", ObjectType.VNIC);
        ModelKey group = utils.getModelKey(cid, "[nsxV.corp.test]-[securitygroup-12]", ObjectType.SECURITY_GROUP);
        // The vnic's translation entity is found by the guid VnicRuntime derives from the vnic's
        // key. Its ipTransGOs must name web-sg, the group whose translation covers the vnic's
        // address.
        VnicGOTranslationEntity translation = utils.<VnicGOTranslationEntity>get(cid, VnicRuntime.getGOTransGuid(
                vnic.getKey()), ObjectType.VNIC_GO_TRANSLATION_ENTITY, CANONICAL).get();
        assertTrue(translation.getIpTransGOs().stream().anyMatch(ref -> group.equals(ref.getModelKey())));
    }

    @Test
    public void nsxtFirewallRuleAndGroupAreRelatedToTheIpSetTheyName() throws Exception {
        int cid = 40;
        String t = "com.pelvanix.programs.store.vmware.nsxt.";
        // Routing suffix for the full-run SDM type that the GO-firewall timed trigger sends,
        // shared by both computations.
        String fullRun = "=com.pelvanix.go.fw.fullrun";
        // the NSX-T manager, its IP sets, NSGroup web (member web-ips), rule allow-web-to-db (from web-ips) and firewall
        // config with their inventories; the timed trigger's full runs of the GO-firewall and hierarchy computations
        SDMGraphRunner runner = runner("com.pelvanix.programs.store.vmware.management.NSXTManagerConfigStoreProgram=NodePropertiesEntity",
                t + "NSXTIPSetStoreConfigProgram=IPSetEntity", t + "NSGroupStoreConfigProgram=NSGroupEntity",
                t + "NSXTFirewallRuleStoreConfigProgram=FirewallRuleEntity", t + "NSXTFirewallConfigStoreConfigProgram=FirewallConfigEntity",
                "com.pelvanix.programs.store.InventoryStoreConfigProgram=NSGROUP|NSXT_IPSET",
                "com.pelvanix.programs.security.GOFirewallProgramTimedTrigger",
                "com.pelvanix.programs.firewall.SecurityGroupFirewallRuntimeTimedProgram" + fullRun,
                "com.pelvanix.programs.groups.SecurityGroupHierarchyComputationProgram" + fullRun);
        // The resource file is moved from customer 7 to cid, as in the previous test.
        runner.run(SDMGraphRunner.readSDMs(file(".sdm.txt", new String(Files.readAllBytes(new File(
                "src/test/resources/sdm/veriflow/nsxt-manager-tn-fw.sdm.txt").toPath()), StandardCharsets.UTF_8)
                .replace("customerId: 7\n", "customerId: " + cid + "\n"))));
        assertEquals(0, runner.failures());

        SessionUtils utils = new SessionUtils(SessionFactory.getInstance().getVersionMaxTimeSession(store(),
                DataModelFactory.createFromResources(), Long.MAX_VALUE - 1, new ChangeEventQueue()));
        ModelKey webIps = utils.getModelKey(cid, "[nsxA.corp.test]-[ips-web]", ObjectType.NSXT_IPSET);
        ModelKey rule = utils.getModelKey(cid, "[nsxA.corp.test]-[rule-web-db]", ObjectType.NSXT_FIREWALL_RULE);
        ModelKey group = utils.getModelKey(cid, "[nsxA.corp.test]-[nsg-web]", ObjectType.NSGROUP);
        // The relationship entity of web-ips is found by the guid GuidUtils derives from its key.
        // Its direct source rules must be exactly the one rule, no more.
        GOFWRelationshipEntity relations = utils.<GOFWRelationshipEntity>get(cid, GuidUtils.getGOFWGuid(webIps),
                ObjectType.GO_FW_RELATIONSHIP_ENTITY, CANONICAL).get();
        assertEquals(Collections.singleton(rule), relations.getDirectSrcRules().stream().map(Reference::getModelKey)
                .collect(Collectors.toSet()));
        IPSet ipSet = utils.<IPSet>get(cid, "[nsxA.corp.test]-[ips-web]", ObjectType.NSXT_IPSET, CANONICAL).get();
        // The NSGroup web, which has web-ips as a member, must be among the IP set's ancestors.
        assertTrue(ipSet.getAllAncestors().stream().anyMatch(ref -> group.equals(ref.getModelKey())));
    }

    /** A tag change whose payload does not parse is passed over; the other tag changes of the queue are written. */
    @Test
    public void vmSecurityTagChangeIsWrittenPastAChangeThatDoesNotParse() throws Exception {
        int cid = 4141;
        // The tag and VM are only model keys; neither object is stored, and the program works from
        // the change payloads alone.
        ModelKey tag = ModelKey.create(cid, ObjectType.SECURITY_TAG, 921);
        ModelKey vm = ModelKey.create(cid, ObjectType.VM, 301);
        // The first SDM has the change type but a JSON payload where a ChangeEvent is read, so it
        // does not parse. run still requires zero failures, and the second change must be written.
        run(List.of(ChangeBasedVMSecurityTagProgram.class.getName()), sdm(cid, 1700000005000L, SECURITY_TAG_CHANGE,
                "{'modelKey': '" + tag.getKey() + "', 'vms': ['" + vm.getKey() + "']}"), tagPutOn(cid, 1700000006000L, tag, vm));

        assertEquals(Collections.singleton(tag), vmTags(cid, vm));
    }

    /** The full run of an NSX manager's tags leaves the tags of a VM its vCenter does not list as they are. */
    @Test
    public void vmSecurityTagFullRunKeepsTheTagsOfAVmItsVCenterDoesNotList() throws Exception {
        int cid = 4142;
        String nsx = "nsx4142.example.net";
        // Routed to both the tag change type and its own full-run trigger type.
        String tagProgram = p(ChangeBasedVMSecurityTagProgram.class, SECURITY_TAG_CHANGE
                + "|com.pelvanix.statefulprocessor.fullrun.trigger#" + ChangeBasedVMSecurityTagProgram.class.getSimpleName());
        ModelKey tag1 = ModelKey.create(cid, ObjectType.SECURITY_TAG, 921);
        ModelKey tag2 = ModelKey.create(cid, ObjectType.SECURITY_TAG, 922);
        ModelKey vm = ModelKey.create(cid, ObjectType.VM, 301);
        // First run: tag1 goes on VM 301 through a change alone, and no vCenter lists this VM.
        run(List.of(tagProgram), tagPutOn(cid, 1700000005000L, tag1, vm));
        // the vCenter and its NSX manager, then a second tag put on the VM while the trigger runs the manager's tags in full
        run(List.of(VC_STORE, p(NSXManagerConfigStoreProgram.class, "NSXManager"), SecurityComputationTimedTrigger.class.getName(),
                tagProgram), vc(cid), sdm(cid, 1700000001000L, "NSXManager", "{'managerId': '" + nsx + "', 'fqdn': '" + nsx
                        + "', 'ipAddress': '192.0.2.42', 'vcHostname': '" + VC + "'}"), tagPutOn(cid, 1700000006000L, tag2, vm));

        // Both tags remain: the full run left tag1 in place, and tag2 came from the change sent in
        // the same run.
        assertEquals(Set.of(tag1, tag2), vmTags(cid, vm));
    }

    /**
     * SDM type the tag program is routed to and that tagPutOn gives its changes.
     */
    private static final String SECURITY_TAG_CHANGE = "com.pelvanix.model.change.securitytag";

    /** The change of the tag that puts it on the VM, as the tag's store program sends it. */
    private static String tagPutOn(int customerId, long time, ModelKey tag, ModelKey vm) {
        // An UPDATE of the tag whose "vms" collection gains the VM's key, stamped with the SDM's
        // time.
        return sdm(customerId, time, SECURITY_TAG_CHANGE, ChangeEvent.newBuilder().setEventType(ChangeEventType.UPDATE)
                .setModelKey(tag.getKey()).setEvtTimestamp(time).addChange(PropertyChange.newBuilder().setPropertyPath("vms")
                        .addAddedToCollection(vm.getKey())).build());
    }

    /** The tags the VM's stored security tag association holds. */
    private static Set<ModelKey> vmTags(int customerId, ModelKey vm) throws Exception {
        // Reads the VM's association entity, whose guid VirtualMachineDataHelper derives from the
        // VM's key. It returns the set of its associated references' model keys.
        SessionUtils utils = new SessionUtils(SessionFactory.getInstance().getVersionMaxTimeSession(store(),
                DataModelFactory.createFromResources(), Long.MAX_VALUE - 1, new ChangeEventQueue()));
        SecurityTagAssociationData association = utils.<SecurityTagAssociationData>get(customerId,
                VirtualMachineDataHelper.getVMSecurityTagDataGuid(vm.getKey()), ObjectType.SECURITY_TAG_ASSOCIATION,
                CANONICAL).get();
        return association.getAssociatedEntities().stream().map(Reference::getModelKey).collect(Collectors.toSet());
    }
}
