package com.pelvanix.grid.sdmgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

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
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.programs.appdiscovery.flowbased.FlowBasedAppInventoryStoreProgram;
import com.pelvanix.programs.appdiscovery.flowbased.FlowBasedAppStoreProgram;
import com.pelvanix.programs.appdiscovery.flowbased.FlowBasedDiscoveryUtils;
import com.pelvanix.programs.groups.arkingroups.ArkinGroupTranslationProgram;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.programs.security.ChangeBasedGOVnicIPTranslationProgram;
import com.pelvanix.programs.security.SecurityComputationTimedTrigger;
import com.pelvanix.programs.store.vmware.management.VcManagerConfigStoreProgram;
import com.pelvanix.programs.store.vmware.vcenter.VirtualMachineStoreConfigProgram;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.configuration2.Configuration;
import org.junit.Test;

/**
 * Runs the security, group and application discovery programs through the start on what the
 * collectors send, with what they read stored first.
 */
public class SecurityProgramsTest {

    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();
    private static final String VM = "34:1:6";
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

    private static ConfigStore store() {
        return ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
    }

    /** Runs the program on one SDM of the customer whose payload is the JSON (written with ' for "). */
    private void run(Class<?> program, int customerId, long time, String json) throws Exception {
        run(program, customerId, time, null, ByteString.copyFromUtf8(json.replace('\'', '"')));
    }

    /** Runs the program on one SDM of the customer whose payload is the protobuf message. */
    private void run(Class<?> program, int customerId, long time, Message payload) throws Exception {
        run(program, customerId, time, payload, null);
    }

    private void run(Class<?> program, int customerId, long time, Message payload, ByteString bytes)
            throws Exception {
        File input = File.createTempFile("security", ".sdm.txt");
        input.deleteOnExit();
        Files.write(input.toPath(), TextFormat.printer().printToString(SelfDescribingMessageDO.newBuilder()
                .setCustomerId(customerId).setSourceId("collector-1").setTimestamp(time)
                .setHashKey(program.getSimpleName()).setType(program.getSimpleName())
                .addPayloads(payload == null ? bytes : payload.toByteString()).build()).getBytes(StandardCharsets.UTF_8));
        runner(program.getName()).run(SDMGraphRunner.readSDMs(input));
    }

    /**
     * A flow based discovery manager and the application "shop" it found, with a tier "web" of one
     * VM; returns the manager's model key.
     */
    private ModelKey storeApplication(int customerId, String vm) throws Exception {
        ISession session = SessionFactory.getInstance().getInitTimeSession(store(),
                DataModelFactory.createFromResources(), 1700000000000L, new ChangeEventQueue());
        FlowBasedAppManager manager = new SessionUtils(session).getOrCreateObject(customerId, "fbad-1",
                ObjectType.FLOW_BASED_APP_MANAGER, CANONICAL);
        manager.setName("fbad-1");
        session.store(customerId, CANONICAL, manager, DebugContext.create("test"));
        run(FlowBasedAppStoreProgram.class, customerId, 1700000001000L, FlowBasedApplication.newBuilder()
                .setConfigId(manager.getModelKey().getKey()).setId("app-1").setName("shop").setConfidenceScore(0.9)
                .setGranularity(FlowBasedApplication.Granularity.MEDIUM).addTiers(FlowBasedApplication.FlowBasedTier
                        .newBuilder().setName("web").addMembers(FlowBasedApplication.AppMember.newBuilder()
                                .setModelKey(vm).setName("web-1"))).build());
        return manager.getModelKey();
    }

    /** The vCenter and its VM web-1 as the collector sends them; returns the VM's model key. */
    private String storeVm(int customerId) throws Exception {
        run(VcManagerConfigStoreProgram.class, customerId, 1700000000000L, "{'managerId': '" + VC + "', 'fqdn': '" + VC
                + "', 'ipAddress': '192.0.2.10'}");
        run(VirtualMachineStoreConfigProgram.class, customerId, 1700000000500L, "{'managerId': '" + VC + "', 'name': "
                + "'web-1', 'mor': {'type': 'VirtualMachine', 'value': 'vm-100'}, 'config': {'instanceUuid': '5011-22', "
                + "'hardware': {'numCPU': 2, 'memoryMB': 4096}}, 'runtime': {'powerState': 'poweredOn'}, "
                + "'guest': {'hostName': 'web-1'}, 'summary': {}}");
        return new SessionUtils(SessionFactory.getInstance().getVersionMaxTimeSession(store(),
                DataModelFactory.createFromResources(), Long.MAX_VALUE - 1, new ChangeEventQueue())).get(customerId,
                VMwareModelUtils.getObjectGuid("vm-100", VC), ObjectType.VM, CANONICAL).get().getModelKey().getKey();
    }

    private static ModelKey storedApplication(int customerId) {
        return Futures.getUnchecked(ConfigStoreUtils.retrieveAllIdsAt(store(), BaseCoreEntity.PropertyName._denorm.name(),
                ObjectType.DISCOVERED_APPLICATION.getNumber(), Long.MAX_VALUE - 1, customerId)).iterator().next()
                .getModelKey();
    }

    @Test
    public void flowBasedApplicationIsStoredWithItsTierUnderItsManager() throws Exception {
        storeApplication(34, VM);

        ModelKey appMk = storedApplication(34);
        ArkinGroup app = FlowBasedDiscoveryUtils.getArkinGroup(store(), appMk);
        assertEquals("shop", app.getName());
        ArkinGroup tier = FlowBasedDiscoveryUtils.getArkinGroup(store(),
                ModelKey.create(app.getGroupDef().getSubGroup(0).getModelKey()));
        assertEquals("web", tier.getName());
        assertEquals(VM, tier.getGroupDef().getDirectMember(0).getModelKey());
        assertEquals(appMk.getKey(), tier.getGroupDef().getParent().getModelKey());
    }

    @Test
    public void applicationTranslationGivesTheApplicationTheVmOfItsTier() throws Exception {
        String vm = storeVm(36);
        // A saved application whose tier names the VM and has not been translated yet.
        ModelKey appMk = ModelKey.create(36, ObjectType.ARKIN_APPLICATION, 900);
        ModelKey tierMk = ModelKey.create(36, ObjectType.ARKIN_TIER, 901);
        ConfigStoreUtils.storeDenormObject(store(), tierMk, ArkinGroup.newBuilder().setModelKey(tierMk.getKey())
                .setName("web").setGroupType(GroupType.TIER).setGroupDef(ArkinGroupDef.newBuilder()
                        .addDirectMember(ReferenceDO.newBuilder().setModelKey(vm).setName("web-1"))).build(), 1700000001000L);
        ConfigStoreUtils.storeDenormObject(store(), appMk, ArkinGroup.newBuilder().setModelKey(appMk.getKey())
                .setName("shop").setGroupType(GroupType.APPLICATION).setGroupDef(ArkinGroupDef.newBuilder()
                        .addSubGroup(ReferenceDO.newBuilder().setModelKey(tierMk.getKey()).setName("web"))).build(),
                1700000001000L);
        run(ArkinGroupTranslationProgram.class, 36, 1700000002000L,
                KeyMessage.newBuilder().setKey(appMk.getKey()).setTimeinstant(1700000002000L).build());

        ArkinGroup app = FlowBasedDiscoveryUtils.getArkinGroup(store(), appMk);
        assertEquals(vm, app.getTranslatedVirtualMembers(0).getModelKey());
        assertEquals(vm, FlowBasedDiscoveryUtils.getArkinGroup(store(), tierMk).getTranslatedVirtualMembers(0).getModelKey());
    }

    @Test
    public void eventFilterIsTranslatedToTheVmsItsSearchFinds() throws Exception {
        String vm = storeVm(37);
        ModelKey filterMk = ModelKey.create(37, ObjectType.ARKIN_EVENT_FILTER, 900);
        ConfigStoreUtils.storeDenormObject(store(), filterMk, ArkinGroup.newBuilder().setModelKey(filterMk.getKey())
                .setName("web vms").setMembership(Membership.newBuilder().setType(ObjectType.VM))
                .setGroupDef(ArkinGroupDef.newBuilder().addCriteria(MembershipDef.newBuilder()
                        .setType(MembershipDefType.SEARCH).setExtension(SearchMembershipDef.searchMembershipDef,
                                SearchMembershipDef.newBuilder().setType(ObjectType.VM)
                                        .setExpression("name = 'web-1'").build()))).build(), 1700000001000L);
        runner(ArkinGroupTranslationTimedProgram.class.getName()).run(java.util.Collections.emptyList());

        assertEquals(vm, FlowBasedDiscoveryUtils.getArkinGroup(store(), filterMk).getMembership().getTranslatedMember(0)
                .getModelKey());
    }

    @Test
    public void securityComputationTriggerMakesTheVmTranslationRunInFullForTheVCenter() throws Exception {
        storeVm(38);
        runner(SecurityComputationTimedTrigger.class.getName(), ChangeBasedGOVnicIPTranslationProgram.class.getName())
                .run(java.util.Collections.emptyList());

        ModelKey vc = new SessionUtils(SessionFactory.getInstance().getVersionMaxTimeSession(store(),
                DataModelFactory.createFromResources(), Long.MAX_VALUE - 1, new ChangeEventQueue()))
                .getModelKey(38, VC, ObjectType.VC_MANAGER);
        assertNotNull(store().getKeyValStore().get(38, ChangeBasedGOVnicIPTranslationProgram.class.getSimpleName()
                + ":state:" + vc.getKey()).get());
    }

    @Test
    public void applicationLeftOutOfTheManagersInventoryIsDeleted() throws Exception {
        ModelKey manager = storeApplication(35, VM);
        ModelKey appMk = storedApplication(35);
        run(FlowBasedAppInventoryStoreProgram.class, 35, 1700000002000L,
                FlowAppInventory.newBuilder().setConfigId(manager.getKey()).addAppId("app-1").build());
        assertEquals("shop", FlowBasedDiscoveryUtils.getArkinGroup(store(), appMk).getName());

        run(FlowBasedAppInventoryStoreProgram.class, 35, 1700000003000L,
                FlowAppInventory.newBuilder().setConfigId(manager.getKey()).build());
        assertNull(FlowBasedDiscoveryUtils.getArkinGroup(store(), appMk));
    }
}
