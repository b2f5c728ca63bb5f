/*
 * Runs event and store programs end to end through an SDMGraphRunner and checks what they produce,
 * either the events printed to the captured output or the entities and denormalized objects left
 * in the in-memory config store. A test first seeds entities through an init-time session or
 * writes denormalized objects with ConfigStoreUtils. It then starts the store programs that turn
 * recorded or hand-built SDMs into entities, and after them the event program that reads those
 * entities. Output checks search the whole text, or split it into one block per printed SDM and
 * filter by customer line and event type. Stored results are read back through a version-max-time
 * session at Long.MAX_VALUE - 1, which sees the newest version of each object.
 */
package com.pelvanix.grid.sdmgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelvanix.common.Clock;
import com.pelvanix.events.DlrNwNotReachableEventGenerationProgramPerCustomer;
import com.pelvanix.events.EventGenerationProgramPerCustomer;
import com.pelvanix.events.FirewallRuleMaskEventGenerationProgram;
import com.pelvanix.events.HostBasedEventGenerationProgram;
import com.pelvanix.events.change.ThresholdExceededEventMessageProcessor;
import com.pelvanix.events.nsx.NSXControllerEventGenerationProgram;
import com.pelvanix.events.nsx.NSXEdgeEventGenerationProgram;
import com.pelvanix.events.nsx.NSXEdgeMtuMismatchEventGenerationProgramPerVxlan;
import com.pelvanix.events.nsx.NSXManagerEventGenerationProgram;
import com.pelvanix.events.nsxt.NSXTEventGenerationProgram;
import com.pelvanix.events.security.MismatchEventGenerationProgram;
import com.google.protobuf.ByteString;
import com.pelvanix.common.KeyValueDO;
import com.pelvanix.model.cli.output.CommandOutput;
import com.pelvanix.model.cli.output.CommandOutputDetail;
import com.pelvanix.model.cli.output.Output;
import com.pelvanix.model.cmdb.CMDBRelation;
import com.pelvanix.model.cmdb.servicenow.GenericServiceNowEntity;
import com.pelvanix.model.cmdb.servicenow.ServiceNowAllNwAdapters;
import com.pelvanix.model.cmdb.servicenow.ServiceNowEntity;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Cluster;
import com.pelvanix.model.core.HostConnectionState;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.HostRuntime;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.Module;
import com.pelvanix.model.core.NSXAppliancesProto;
import com.pelvanix.model.core.NetworkControlPlane;
import com.pelvanix.model.core.NextBackupSchedule;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.ServerApplianceSettings;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.VxlanLayer2Network;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.metrics.threshold.ThresholdExceededEventMessage;
import com.pelvanix.model.denormalized.ArkinGroup;
import com.pelvanix.programs.cmdb.servicenow.ServiceNowApplicationComputationProgram;
import com.pelvanix.programs.cmdb.servicenow.utils.ServiceNowProgramUtils;
import com.pelvanix.programs.store.cmdb.servicenow.ServiceNowManagerStoreConfigProgram;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.denormalized.FirewallConfigDataDO;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.denormalized.RuleDataDO;
import com.pelvanix.model.denormalized.RuleSetDO;
import com.pelvanix.model.denormalized.RuleSetType;
import com.pelvanix.model.pan.core.PANManager;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.core.FabricAgent;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsx.core.NSXController;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.vcenter.core.FirewallConfigData;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.programs.layer2.Layer2Utils;
import com.pelvanix.programs.layer2.RouterInterfaceL2UpdateProgram;
import com.pelvanix.programs.layer2.cisco.CiscoDeviceSwitchComputationProgram;
import com.pelvanix.programs.layer2.cisco.CiscoL2CreationProgram;
import com.pelvanix.programs.layer2.vmware.Layer2MessageType;
import com.pelvanix.programs.layer2.vmware.Layer2NumberedNetworkInterfacesComputationProgram;
import com.pelvanix.programs.layer2.vmware.VmwareL2CreationProgram;
import com.pelvanix.programs.layer2.vmware.dvs.DVSProcessorProgram;
import com.pelvanix.programs.layer3.Layer3GraphComputationTimedProgram;
import com.pelvanix.programs.layer3.LogicalRouterComputationProgram;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.programs.store.cisco.catalyst4500.CiscoL3SwitchEntityStoreConfigProgram;
import com.pelvanix.programs.store.cmdb.servicenow.ServiceNowEntityStoreConfigProgram;
import com.pelvanix.programs.store.cmdb.servicenow.ServiceNowNetworkAdapterStoreConfigProgram;
import com.pelvanix.programs.store.cmdb.servicenow.ServiceNowRelationStoreConfigProgram;
import com.pelvanix.programs.store.cmdb.servicenow.ServiceNowVmwareVMStoreConfigProgram;
import com.pelvanix.programs.store.vmware.management.NSXManagerConfigStoreProgram;
import com.pelvanix.programs.store.vmware.management.NSXTManagerConfigStoreProgram;
import com.pelvanix.programs.store.vmware.management.VcManagerConfigStoreProgram;
import com.pelvanix.programs.store.vmware.nsx.DistributedRouterStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsx.FirewallConfigStoreProgram;
import com.pelvanix.programs.store.vmware.nsx.GatewayServicesEdgeStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsx.IPSetStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsx.NSXAppliancesProcessorProgram;
import com.pelvanix.programs.store.vmware.nsx.events.NSXSystemEventsProcessor;
import com.pelvanix.programs.store.vmware.nsx.mapper.NSXControllerClusterStoreProgram;
import com.pelvanix.programs.store.vmware.nsxcontroller.NSXControllerStatusRoleProcessor;
import com.pelvanix.programs.store.vmware.nsxt.NSXTLogicalSwitchStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsxt.NSXTRouterDeviceStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.DistributedVirtualPortgroupStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.DistributedVirtualSwitchStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.HostStoreConfigProgram;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;

/**
 * Runs the event programs through the start on entities stored the way the store programs store
 * them, and checks the events they raise.
 */
public class EventProgramsTest {

    /**
     * Name of the _canonical property, used as the view name for every get, store and
     * getAllObjectsAt here; the host runtime in the distributed-routing test is the one object
     * kept under "_runtime" instead.
     */
    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();

    /**
     * Collects everything the runner prints. JUnit 4 makes a new test instance for each test
     * method, so each test starts with an empty buffer and reads back only its own run's text with
     * toString("UTF-8").
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /**
     * Builds a runner that prints UTF-8 into output with autoflush and starts each program spec in
     * the order given. A spec is either a bare class name or the string that routed builds, naming
     * the SDM types the program takes.
     */
    private SDMGraphRunner runner(String... programs) throws Exception {
        // Read once per runner, so all programs of one runner start with the same configuration;
        // the path is relative to the working directory.
        Configuration properties = SDMGraphRunner.readProperties(new File("examples/run.properties"));
        SDMGraphRunner runner = new SDMGraphRunner(new PrintStream(output, true, "UTF-8"));
        // Starts follow argument order; every test lists the store programs before the event
        // programs that read what they store.
        for (String program : programs) {
            runner.start(program, properties);
        }
        return runner;
    }

    /**
     * Relative to the working directory; inputs appends file names straight onto it, so the
     * trailing slash must stay.
     */
    private static final String INPUTS = "src/test/resources/sdm/events/";

    /** A program and the SDM types it takes, as the graph routes them to it. */
    private static String routed(Class<?> program, String... types) {
        // Class binary name, '=', then the types joined with '|': routed(X.class, "A", "B") gives
        // the name of X followed by =A|B, and a single type gives no '|'.
        return program.getName() + "=" + String.join("|", types);
    }

    /** The SDMs of the input files under {@link #INPUTS}, then the SDMs given. */
    private static List<SelfDescribingMessageDO> inputs(List<String> files, SelfDescribingMessageDO... more)
            throws Exception {
        // Files come first in list order, each file's SDMs in the order readSDMs returns them,
        // then the extra messages; an empty list with no extras yields an empty list.
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        for (String file : files) {
            sdms.addAll(SDMGraphRunner.readSDMs(new File(INPUTS + file)));
        }
        // Arrays.asList wraps the varargs array, so with no extras nothing is added.
        sdms.addAll(Arrays.asList(more));
        return sdms;
    }

    /** Runs the programs in one run on the SDMs; none may fail. */
    private void run(List<SelfDescribingMessageDO> sdms, String... programs) throws Exception {
        // A fresh runner per call, so programs started for one run never carry into another; tests
        // that send several runs through the same programs build the runner themselves and check
        // failures at the end.
        SDMGraphRunner runner = runner(programs);
        runner.run(sdms);
        // Any failure the runner counts fails the test, and the count covers every SDM of this
        // run.
        assertEquals(0, runner.failures());
    }

    /**
     * Seeding, direct reads and checks all reach the store through this call, and the tests read
     * back what the programs wrote, so they depend on getting back the memory store the runner's
     * programs use.
     */
    private static ConfigStore store() {
        return ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
    }

    /**
     * Read session at the given time, with the data model from resources and a new change queue;
     * tests pass Long.MAX_VALUE - 1 to see the latest stored version of each object.
     */
    private static SessionUtils session(long time) {
        return new SessionUtils(SessionFactory.getInstance().getVersionMaxTimeSession(store(),
                DataModelFactory.createFromResources(), time, new ChangeEventQueue()));
    }

    /** Makes entities with the session utilities and stores them in the session. */
    private interface Filler {
        /**
         * Declared to throw Exception so seeding lambdas can call the session's checked methods
         * without wrapping them.
         */
        void fill(SessionUtils sessionUtils, ISession session) throws Exception;
    }

    /** Stores what the filler makes, a minute ago. */
    private static void store(Filler filler) throws Exception {
        // Seeds are stored at the clock's time less 60_000 ms, one minute ago, which is earlier
        // than the now - 40_000 and now - 30_000 stamps the vCenter and CMDB SDMs below carry, and
        // earlier than the current-time SDMs of the other tests.
        ISession session = SessionFactory.getInstance().getInitTimeSession(store(),
                DataModelFactory.createFromResources(), Clock.instance().getCurrentTimeMillis() - 60_000,
                new ChangeEventQueue());
        // The filler gets the utilities wrapped around the session and the session itself; create
        // only builds objects, so each entity must also go through put, or session.store for other
        // views.
        filler.fill(new SessionUtils(session), session);
    }

    /**
     * Gets or creates the object of the guid and type in the canonical view and gives it its model
     * key at once. The generic result is cast to whatever type the caller assigns it to, so a
     * wrong target type fails with ClassCastException at the call site.
     */
    private static <T extends IEntity> T create(SessionUtils sessionUtils, int customerId, String guid, ObjectType type)
            throws Exception {
        T entity = sessionUtils.getOrCreateObject(customerId, guid, type, CANONICAL);
        // a new object has no model key until stored: the seeds refer to each other before that
        entity.setModelKey(sessionUtils.getOrCreateModelKey(customerId, guid, type));
        return entity;
    }

    /**
     * Stores under the customer of the entity's own model key in the canonical view, so create
     * must have set the key; with a null model key this throws NullPointerException.
     */
    private static void put(ISession session, IEntity entity) throws Exception {
        session.store(entity.getModelKey().getCustomerId(), CANONICAL, entity, DebugContext.create("test"));
    }

    /**
     * Wraps one controller's CONTROLLER_STATUS_ROLE_CMD output, connected but with its majority
     * line reporting an interrupted connection, as an NSXControllerStatusRole SDM for customer 51.
     * It then runs the manager, cluster and status store programs ahead of the controller event
     * program on the recorded controllers, and expects an NSXControllerClusterMajorityEvent in the
     * output.
     */
    @Test
    public void controllerClusterWithTwoControllersOneDisconnected() throws Exception {
        // the controller's CLI output, read through the manager: controller-1 has lost the majority
        CommandOutput cli = CommandOutput.newBuilder().setCommandName("CONTROLLER_STATUS_ROLE_CMD")
                .setManagerId("nsxmgr-51.example.net").addOutputDetail(CommandOutputDetail.newBuilder()
                        .setEntityId("192.0.2.11").setEntityConnected(true).addOutput(Output.newBuilder()
                                .setCommandParams(KeyValueDO.newBuilder().setValue("CONTROLLER_STATUS_CMD"))
                                .setOutput("Type Status Since\nJoin status: Join complete\n"
                                        + "Majority status: Interrupted connection to cluster majority\n"))).build();
        // The status payload is the protobuf bytes Base64-encoded and carried as UTF-8 text, not
        // the raw bytes; the status processor is routed only the NSXControllerStatusRole type.
        run(inputs(Arrays.asList("nsx-controllers.sdm.txt"), SelfDescribingMessageDO.newBuilder().setCustomerId(51)
                        .setSourceId("collector-1").setTimestamp(1700000002000L).setHashKey("NSXControllerStatusRole")
                        .setType("NSXControllerStatusRole").addPayloads(ByteString.copyFromUtf8(
                                Base64.getEncoder().encodeToString(cli.toByteArray()))).build()),
                routed(VcManagerConfigStoreProgram.class, "VCManager"),
                routed(NSXManagerConfigStoreProgram.class, "NSXManager"),
                routed(NSXControllerClusterStoreProgram.class, "NSXControllerClusterData"),
                routed(NSXControllerStatusRoleProcessor.class, "NSXControllerStatusRole"),
                NSXControllerEventGenerationProgram.class.getName());
        // The event name is matched anywhere in the output, so an event of that name for any
        // customer satisfies the check.
        String out = output.toString("UTF-8");
        assertTrue(out, out.contains("NSXControllerClusterMajorityEvent"));
    }

    /** A cluster of two controllers raises the deployed-count event with its major severity and risk impact. */
    @Test
    public void controllerCountEventCarriesItsSeverityAndImpact() throws Exception {
        // Every recorded SDM is copied with its customer set to 7403 and nothing else changed, so
        // this run's events can be told apart by their customer line.
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        for (SelfDescribingMessageDO sdm : inputs(Arrays.asList("nsx-controllers.sdm.txt"))) {
            sdms.add(sdm.toBuilder().setCustomerId(7403).build());
        }
        run(sdms, routed(VcManagerConfigStoreProgram.class, "VCManager"),
                routed(NSXManagerConfigStoreProgram.class, "NSXManager"),
                routed(NSXControllerClusterStoreProgram.class, "NSXControllerClusterData"),
                NSXControllerEventGenerationProgram.class.getName());
        List<String> events = new ArrayList<>();
        // Splits on a line holding only --- into one block per printed SDM; a block is kept only
        // when it has this customer's line and the exact fully qualified event type.
        for (String sdm : output.toString("UTF-8").split("\n---\n")) {
            // The trailing newline in customerId: 7403\n keeps customer 74030 or similar from
            // matching.
            if (sdm.contains("customerId: 7403\n") && sdm.contains("type: \"com.pelvanix.model.event.NSXControllersDeployedCountEvent\"")) {
                events.add(sdm);
            }
        }
        // Exactly one such event; the assertion message prints the kept blocks when the count
        // differs.
        assertEquals(events.toString(), 1, events.size());
        // The event's JSON appears inside a quoted string in the printed SDM, so its quotes are
        // escaped: the Java literal \\\"eventSeverity\\\" matches the printed text backslash,
        // quote, eventSeverity, backslash, quote. Both severity and impact must sit in the same
        // block.
        assertTrue(events.get(0), events.get(0).contains("\\\"eventSeverity\\\":\\\"Major\\\"")
                && events.get(0).contains("\\\"eventImpactType\\\":\\\"RISK\\\""));
    }

    /** A manager whose default firewall rule allows any to any raises the event, with its major severity and risk impact. */
    @Test
    public void firewallDefaultAllowAllRuleRaisesItsEvent() throws Exception {
        // Writes a denormalized rule and firewall config straight into the store at 1700000001000,
        // then runs the VC and NSX manager store programs and the manager event program on the
        // recorded appliance SDMs moved to customer 7404; exactly one
        // NSXFirewallDefaultAllowAllRulesEvent with Major severity and RISK impact must appear.
        int customerId = 7404;
        // the firewall's and the default rule's denormalized forms, which the denormalizer (not in
        // the build) writes, under the firewall the manager program refers to
        ModelKey firewall = ProgramUtils.createCanonicalRef(store(), customerId, VMwareModelUtils.getObjectGuid(
                "NSX_FIREWALL", "nsxmgr-52.example.net"), FirewallConfigData.ENTITY_TYPE).getModelKey();
        // The rule key is made from the object id the store gives the rule's guid, with the
        // NSX_FIREWALL_RULE type number; getOrCreateObjectId returns the existing id for a guid
        // that already has one, so each later lookup of that guid gets this same id.
        ModelKey rule = new ModelKey(customerId, ObjectType.NSX_FIREWALL_RULE.getNumber(), store().getOrCreateObjectId(
                customerId, VMwareModelUtils.getObjectGuid("1001", "nsxmgr-52.example.net")).get());
        // ALLOW with all three any flags set; the name Default Rule is set only on the reference
        // in the rule set, not on the rule.
        ConfigStoreUtils.storeDenormObject(store(), rule, RuleDataDO.newBuilder().setModelKey(rule.getKey())
                .setAnySource(true).setAnyDestination(true).setAnyService(true).setAction("ALLOW").build(), 1700000001000L);
        // One standard rule set holding a single reference to the rule, keyed by the rule's key
        // string.
        ConfigStoreUtils.storeDenormObject(store(), firewall, FirewallConfigDataDO.newBuilder().setModelKey(firewall.getKey())
                .addRuleSets(RuleSetDO.newBuilder().setType(RuleSetType.NSX_STANDARD).addRules(ReferenceDO.newBuilder()
                        .setModelKey(rule.getKey()).setName("Default Rule"))).build(), 1700000001000L);
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        // Same customer rewrite as in the controller count test, here to 7404.
        for (SelfDescribingMessageDO sdm : inputs(Arrays.asList("nsx-appliances.sdm.txt"))) {
            sdms.add(sdm.toBuilder().setCustomerId(customerId).build());
        }
        run(sdms, routed(VcManagerConfigStoreProgram.class, "VCManager"),
                routed(NSXManagerConfigStoreProgram.class, "NSXManager"),
                NSXManagerEventGenerationProgram.class.getName());
        List<String> events = new ArrayList<>();
        for (String sdm : output.toString("UTF-8").split("\n---\n")) {
            // Filtered by this customer's line and the exact event type, as in the controller
            // count test.
            if (sdm.contains("customerId: 7404\n") && sdm.contains("type: \"com.pelvanix.model.event.NSXFirewallDefaultAllowAllRulesEvent\"")) {
                events.add(sdm);
            }
        }
        assertEquals(events.toString(), 1, events.size());
        assertTrue(events.get(0), events.get(0).contains("\\\"eventSeverity\\\":\\\"Major\\\"")
                && events.get(0).contains("\\\"eventImpactType\\\":\\\"RISK\\\""));
    }

    /**
     * Sends an NSXAppliances payload that sets only the manager id and a next backup execution
     * time, leaving the appliance settings without NTP or syslog server fields, and expects both
     * the NTP and the syslog server events.
     */
    @Test
    public void nsxManagerWithoutNtpOrSyslogServer() throws Exception {
        // The appliances payload goes in as raw protobuf bytes through toByteString, unlike the
        // Base64 text used for controller command output.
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
        // Both event names are matched anywhere in the output, for any customer.
        String out = output.toString("UTF-8");
        assertTrue(out, out.contains("NSXNtpServerEvent"));
        assertTrue(out, out.contains("NSXSysLogServerEvent"));
    }

    /**
     * Stores the vCenter of vc-manager.sdm.txt and a cmdb_ci_vmware_instance record with vCenter
     * uuid 4f1c-aaaa, VM object vm-42 and an instance uuid. The stored CMDB entity's first
     * referred entity must carry the guid getObjectGuid gives for vm-42 under vc-1.example.net,
     * which needs the program to resolve 4f1c-aaaa to that vCenter.
     */
    @Test
    public void serviceNowVmwareVmRefersToTheVmOfItsStoredVCenter() throws Exception {
        int customerId = 60;
        // One run: the recorded vCenter first, then the record's SDM stamped 30 s before now by
        // serviceNow.
        run(inputs(Arrays.asList("vc-manager.sdm.txt"), serviceNow(customerId, serviceNowRecord("v1",
                        "cmdb_ci_vmware_instance", "{\"vcenter_uuid\": \"4f1c-aaaa\", \"vm_object_id\": \"vm-42\", "
                                + "\"vm_instance_uuid\": \"5011-bbbb\"}"))),
                routed(VcManagerConfigStoreProgram.class, "VCManager"),
                routed(ServiceNowVmwareVMStoreConfigProgram.class, "ServiceNowEntity"));

        ServiceNowEntity entity = (ServiceNowEntity) session(Long.MAX_VALUE - 1).get(customerId,
                "ServiceNow:acme.service-now.com:v1", ObjectType.SNOW_ENTITY, CANONICAL).get();
        // get(0) needs at least one referred entity; with none it throws IndexOutOfBoundsException
        // instead of failing the assertion.
        assertEquals(VMwareModelUtils.getObjectGuid("vm-42", "vc-1.example.net"), entity.getReferredVRNIEntities().get(0).getObjectGuid());
    }

    /**
     * Seeds one custom layer-2 network between two switch interfaces, then runs the recorded
     * distributed router through the VC, NSX manager and router store programs, the layer-3 graph
     * program and the edge event program in one run, and looks for a LogicalRouterNoUplinkEvent of
     * customer 64.
     */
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
        // The pattern needs the customer line, exactly one payloads line, then the type line, in
        // that order; the newline before customerId keeps customer 640 or similar from matching.
        String out = output.toString("UTF-8");
        // the program reads the routers of every customer in the store: this customer's DLR has its event
        assertTrue(out, Pattern.compile("\ncustomerId: 64\npayloads: [^\n]*\ntype: "
                + "\"com.pelvanix.model.event.LogicalRouterNoUplinkEvent\"").matcher(out).find());
    }

    /** The SDM of the type whose payload is the key message of the entity, as the key sprayer sends it. */
    private static SelfDescribingMessageDO key(String type, ModelKey key) {
        // The clock is read once, so the SDM timestamp and the key message's time instant hold the
        // same value.
        long time = Clock.instance().getCurrentTimeMillis();
        // Hash key and payload key are both the model key string; the payload is the serialized
        // KeyMessage, and the given type decides which routed programs receive it.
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
        // The first run stores the switch device; its model key can only be looked up for the
        // second run after this.
        runner.run(inputs(Arrays.asList("nsxt-mtu.sdm.txt")));
        // The key is read at Long.MAX_VALUE - 1 after the first run, and both programs routed
        // KeyMessage receive this one message.
        runner.run(Collections.singletonList(key("KeyMessage", session(Long.MAX_VALUE - 1).getModelKey(customerId,
                "[192.0.2.65]-[192.0.2.65]", ObjectType.CISCO_L3SWITCH_DEVICE))));
        // One failure check covers both runs on this runner.
        assertEquals(0, runner.failures());
        String out = output.toString("UTF-8");
        assertTrue(out, out.contains("type: \"com.pelvanix.model.event.NSXTMtuMismatchEvent\""));
        // The two MTU values are each searched in the whole output, not within one event block.
        assertTrue(out, out.contains("\\\"mtu\\\":9000") && out.contains("\\\"mtu\\\":1500"));
    }

    /**
     * Starts thirteen programs on one runner and sends four runs: the recorded SDMs, the key
     * messages of three portgroups, the spray messages of their three VLAN networks, and an empty
     * DlrNetworks request. It expects a DLRNetworksNotReachableEvent whose impactedNetworks list
     * starts with the VLAN 101 network.
     */
    @Test
    public void dlrProgramReportsAnAppNetworkTheEdgeAboveHasNoRouteTo() throws Exception {
        int customerId = 66;
        // The message type strings come from Layer2MessageType; the numbered-interfaces program is
        // routed both the spray and the update type.
        String spray = Layer2MessageType.SPRAY_VLAN_L2_NETWORK.getMsgType();
        String update = Layer2MessageType.UPDATE_ROUTER_INTERFACE.getMsgType();
        // the vCenter and NSX store programs, then the layer-2 programs: the portgroups' VLAN networks
        // (on the key sprayer's keys of the portgroups), the VMs' nics on them (on the networks' keys),
        // the routers' interfaces on them; then the DLR program on its run request
        SDMGraphRunner runner = runner(routed(VcManagerConfigStoreProgram.class, "VCManager"),
                routed(NSXManagerConfigStoreProgram.class, "NSXManager"),
                routed(HostStoreConfigProgram.class, "HostSystem"),
                routed(DistributedVirtualSwitchStoreConfigProgram.class, "VmwareDistributedVirtualSwitch"),
                routed(DistributedVirtualPortgroupStoreConfigProgram.class, "DistributedVirtualPortgroup"),
                routed(VirtualMachineStoreConfigProgram.class, "VirtualMachine"),
                routed(DistributedRouterStoreConfigProgram.class, "DistributedRouter"),
                routed(GatewayServicesEdgeStoreConfigProgram.class, "GatewayServicesEdge"),
                routed(DVSProcessorProgram.class, DVSProcessorProgram.DVPG_CREATE_SDM_TYPE),
                routed(VmwareL2CreationProgram.class, "KeyMessage"),
                RouterInterfaceL2UpdateProgram.class.getName(),
                routed(Layer2NumberedNetworkInterfacesComputationProgram.class, spray, update),
                routed(DlrNwNotReachableEventGenerationProgramPerCustomer.class, "DlrNetworks"));
        // Portgroups must be stored by this run before their model keys can be looked up below.
        runner.run(inputs(Arrays.asList("nsx-dlr-networks.sdm.txt")));
        SessionUtils utils = session(Long.MAX_VALUE - 1);
        List<SelfDescribingMessageDO> portgroups = new ArrayList<>();
        List<SelfDescribingMessageDO> networks = new ArrayList<>();
        // Each pair is the portgroup moref and its VLAN id: dvportgroup-101 goes with 101, 102
        // with 102 and 200 with 200.
        for (String[] portgroup : new String[][] {{"dvportgroup-101", "101"}, {"dvportgroup-102", "102"},
                {"dvportgroup-200", "200"}}) {
            // Key of the portgroup's port-key guid under vc-66.example.net, sent as a KeyMessage
            // for the layer-2 creation program.
            portgroups.add(key("KeyMessage", utils.getModelKey(customerId, VMwareModelUtils.getDVPGPortKeyGuid(
                    portgroup[0], "vc-66.example.net"), ObjectType.DVPG)));
            // The network key comes from getOrCreateObjectId on the guid of fabric
            // default-layer2-fabric, VLAN backing and the VLAN id, so a key exists for every pair
            // whether or not the network is stored yet.
            networks.add(key(spray, ModelKey.create(customerId, ObjectType.VLAN_L2_NETWORK,
                    store().getOrCreateObjectId(customerId, Layer2Utils.getLayer2NetworkGuid("default-layer2-fabric",
                            ILayer2Network.BackingNetworkType.VLAN, portgroup[1])).get())));
        }
        // Separate runs, so all three portgroup keys are processed before any network's spray
        // message is sent.
        runner.run(portgroups);
        runner.run(networks);
        // A DlrNetworks SDM with no payload and no hash key, for customer 66, is what the
        // per-customer DLR program is routed.
        runner.run(Collections.singletonList(SelfDescribingMessageDO.newBuilder().setCustomerId(customerId)
                .setSourceId("collector-1").setTimestamp(Clock.instance().getCurrentTimeMillis()).setType("DlrNetworks")
                .build()));
        assertEquals(0, runner.failures());
        String out = output.toString("UTF-8");
        assertTrue(out, out.contains("type: \"com.pelvanix.model.event.DLRNetworksNotReachableEvent\""));
        // Key of the VLAN 101 network, read through the session made before the runs.
        ModelKey app = utils.getModelKey(customerId, Layer2Utils.getLayer2NetworkGuid("default-layer2-fabric",
                ILayer2Network.BackingNetworkType.VLAN, "101"), ObjectType.VLAN_L2_NETWORK);
        // The prefix pins the VLAN 101 network as the first entry of impactedNetworks, printed
        // with customer 66, objectType 12 and its object id.
        assertTrue(out, out.contains("\\\"impactedNetworks\\\":[{\\\"modelKey\\\":{\\\"customerId\\\":66,"
                + "\\\"objectType\\\":12,\\\"objectId\\\":" + app.getObjectId() + "}"));
    }

    /**
     * Stores the portgroup dvportgroup-368 and its switch, sends the portgroup's key so the
     * layer-2 program makes the VXLAN network of virtualwire-12, then sends that network's key on
     * the per-VXLAN program's own type, and expects an L2NetworkWithNoVMsEvent.
     */
    @Test
    public void perVxlanProgramReadsTheNetworkOfALogicalSwitchPortgroup() throws Exception {
        int customerId = 68;
        // This string is both the routed type of the per-VXLAN program and the type of the key SDM
        // sent to it, so the two always match.
        String perVxlan = "NSXEdgeMtuMismatchEventGenerationProgramPerVxlan.K.VXLAN_L2_NETWORK";
        // the DVS processor types the portgroup by its logical switch moref; the layer-2 program makes
        // the logical switch's VXLAN network on the portgroup's key; the per-VXLAN program reads it on its key
        SDMGraphRunner runner = runner(routed(VcManagerConfigStoreProgram.class, "VCManager"),
                routed(NSXManagerConfigStoreProgram.class, "NSXManager"),
                routed(HostStoreConfigProgram.class, "HostSystem"),
                routed(DistributedVirtualSwitchStoreConfigProgram.class, "VmwareDistributedVirtualSwitch"),
                routed(DistributedVirtualPortgroupStoreConfigProgram.class, "DistributedVirtualPortgroup"),
                routed(DVSProcessorProgram.class, DVSProcessorProgram.DVPG_CREATE_SDM_TYPE),
                routed(VmwareL2CreationProgram.class, "KeyMessage"),
                routed(NSXEdgeMtuMismatchEventGenerationProgramPerVxlan.class, perVxlan));
        // Stores the recorded vCenter, manager, host, switch and portgroup before any key can be
        // looked up.
        runner.run(inputs(Arrays.asList("nsx-vxlan.sdm.txt")));
        SessionUtils utils = session(Long.MAX_VALUE - 1);
        runner.run(Collections.singletonList(key("KeyMessage", utils.getModelKey(customerId,
                VMwareModelUtils.getDVPGPortKeyGuid("dvportgroup-368", "vc-68.example.net"), ObjectType.DVPG))));
        // Guid of virtualwire-12 under vc-68.example.net; getModelKey finds the network the
        // layer-2 program made in the previous run.
        ModelKey vxlan = utils.getModelKey(customerId, VMwareModelUtils.getObjectGuid("virtualwire-12",
                "vc-68.example.net"), ObjectType.VXLAN_L2_NETWORK);
        runner.run(Collections.singletonList(key(perVxlan, vxlan)));
        assertEquals(0, runner.failures());
        String out = output.toString("UTF-8");
        assertTrue(out, out.contains("type: \"com.pelvanix.model.event.L2NetworkWithNoVMsEvent\""));
    }

    /**
     * Stores the recorded IP sets of customer 69 on two managers and runs the mismatch program;
     * exactly one IPSetDefinitionMismatchEvent must appear, naming web and not db.
     */
    @Test
    public void ipSetsOfOneNameDefinedDifferentlyOnTwoManagersRaiseAMismatch() throws Exception {
        // web holds another address on each manager, db the same network on both
        run(inputs(Arrays.asList("nsx-ipsets.sdm.txt")), routed(VcManagerConfigStoreProgram.class, "VCManager"),
                routed(NSXManagerConfigStoreProgram.class, "NSXManager"), routed(IPSetStoreConfigProgram.class, "IPSet"),
                MismatchEventGenerationProgram.class.getName());
        List<String> events = new ArrayList<>();
        for (String sdm : output.toString("UTF-8").split("\n---\n")) {
            // Matched by the event type's simple-name suffix and the customer line.
            if (sdm.contains("customerId: 69\n") && sdm.contains("IPSetDefinitionMismatchEvent\"")) {
                events.add(sdm);
            }
        }
        assertEquals(events.toString(), 1, events.size());
        // The name checks look inside that single event block only.
        assertTrue(events.get(0), events.get(0).contains("\\\"name\\\":\\\"web\\\"")
                && !events.get(0).contains("\\\"name\\\":\\\"db\\\""));
    }

    /**
     * Seeds a VM with one role reference, then sends one OPEN ThresholdExceededEventMessage for
     * high service-VM CPU with two metrics: CPU observed 97 over its threshold 85, memory observed
     * 40 under 85. The processor must store an event under the guid Event_, the VM key,
     * _ServiceVMHighCPUUsageEvent.
     */
    @Test
    public void serviceVmBreachingOneOfTwoMetricsKeepsItsHealthEventOpen() throws Exception {
        int customerId = 4101;
        // One-element array so the seeding lambda can hand the VM's key back; a plain local would
        // have to be effectively final.
        ModelKey[] vm = new ModelKey[1];
        store((utils, session) -> {
            VirtualMachineData data = create(utils, customerId, "svm-1", ObjectType.VM);
            data.setName("svm-1");
            // Role reference to object id 99 of the VM type for the same customer.
            data.addRole(new Reference(new ModelKey(customerId, ObjectType.VM.getNumber(), 99)));
            put(session, data);
            // The key create assigned, read after put.
            vm[0] = data.getModelKey();
        });
        // CPU over its threshold, memory under it, in one message
        ThresholdExceededEventMessage message = ThresholdExceededEventMessage.newBuilder().setAnchorEntityMk(vm[0].getKey())
                .setEventObjectType(ObjectType.ServiceVMHighCPUUsageEvent).setAction(ThresholdExceededEventMessage.EventAction.OPEN)
                .addMetric(ThresholdExceededEventMessage.Metric.newBuilder().setName("cpu.usage.rate.average.percent")
                        .setThreshold(85).setObserved(97).setBreached(true).setAnchor(true))
                .addMetric(ThresholdExceededEventMessage.Metric.newBuilder().setName("mem.usage.absolute.average.percent")
                        .setThreshold(85).setObserved(40).setBreached(false).setAnchor(false)).build();
        // No input files; the single SDM carries the message's protobuf bytes as its payload.
        run(inputs(Collections.emptyList(), SelfDescribingMessageDO.newBuilder().setCustomerId(customerId)
                        .setSourceId("metric-1").setTimestamp(Clock.instance().getCurrentTimeMillis()).setHashKey("thr")
                        .setType("ThresholdExceededEventMessage").addPayloads(message.toByteString()).build()),
                routed(ThresholdExceededEventMessageProcessor.class, "ThresholdExceededEventMessage"));
        // Fails if the event object is absent at the latest version; the guid embeds the VM's key
        // string and the event type name.
        assertNotNull(session(Long.MAX_VALUE - 1).get(customerId, "Event_" + vm[0].getKey() + "_ServiceVMHighCPUUsageEvent",
                ObjectType.ServiceVMHighCPUUsageEvent, CANONICAL).get());
    }

    /**
     * Writes denormalized rules for guids 1001 and 1002 under nsxmgr-67.example.net, with sequence
     * numbers 1 and 2 and every any flag set. It then runs the firewall store program on the
     * recorded configuration and the mask program, expecting rule 2 reported as masked by rule 1.
     */
    @Test
    public void firewallMaskProgramReportsARuleShadowedByAnEarlierAnyAnyRule() throws Exception {
        int customerId = 67;
        // the rules' denormalized forms, as the product's denormalizer (not in the build) derives
        // them from the rules the firewall program stores under these guids
        for (int sequence = 1; sequence <= 2; sequence++) {
            ModelKey rule = new ModelKey(customerId, ObjectType.NSX_FIREWALL_RULE.getNumber(), store().getOrCreateObjectId(
                    customerId, VMwareModelUtils.getObjectGuid("100" + sequence, "nsxmgr-67.example.net")).get());
            // The two rules differ only in sequence number, so the earlier one matches all the
            // traffic the later one does.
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
        // Each check searches the whole output, not one event block.
        String out = output.toString("UTF-8");
        assertTrue(out, out.contains("type: \"com.pelvanix.model.event.FirewallRuleMaskEvent\""));
        assertTrue(out, out.contains("\\\"maskedFirewallRuleSeqNum\\\":2") && out.contains("\\\"maskingFirewallRuleSeqNum\\\":1"));
    }

    /**
     * Stores two server records and a cmdb_rel_ci record sent in separate SDMs of one run, then
     * checks that parent a1 holds an outbound relationship to b2 carrying the relation's type
     * string.
     */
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
        // iterator().next() takes the first relationship the set yields; with exactly one that is
        // the stored relation, and with none it throws NoSuchElementException.
        CMDBRelation relation = parent.getOutboundRelationships().iterator().next();
        assertEquals("Depends on::Used by", relation.getType());
        // The destination guid follows the same ServiceNow:, host, colon, sys id form as the
        // parent.
        assertEquals("ServiceNow:acme.service-now.com:b2", relation.getDestination().getObjectGuid());
    }

    /**
     * Runs the recorded system events through the manager store programs and the system events
     * processor, then reads every OtherCriticalNSXEvent object of customer 3251 in the canonical
     * view straight from the store, expecting two, each with its message and Critical severity.
     */
    @Test
    public void nsxSystemEventsAreStoredAsTheirKindWithItsSeverity() throws Exception {
        run(inputs(Arrays.asList("nsx-system-events.sdm.txt")), routed(VcManagerConfigStoreProgram.class, "VCManager"),
                routed(NSXManagerConfigStoreProgram.class, "NSXManager"),
                routed(NSXSystemEventsProcessor.class, "NSXSystemEvents"));
        // the kind's severity is looked up by its simple name: both events are stored, none skipped
        List<String> events = new ArrayList<>();
        // Each pair holds an id and a versioned value; only the stored value string is kept.
        for (Pair<Long, ConfigStore.ValueWithVersion<String>> event : store().getAllObjectsAt(3251,
                ObjectType.OtherCriticalNSXEvent_VALUE, CANONICAL, 0, ConfigStore.Indexable.INDEX).get()) {
            events.add(event.getRight().value);
        }
        assertEquals(2, events.size());
        for (String message : Arrays.asList("Edge esg-harbor VM not responding", "Firewall publish failed on host-301")) {
            // Every expected message must appear in some stored event alongside Critical severity;
            // the stored value is plain JSON, so its quotes are not escaped as in printed output.
            assertTrue(events.toString(), events.stream().anyMatch(e -> e.contains("\"message\":\"" + message + "\"")
                    && e.contains("\"eventSeverity\":\"Critical\"")));
        }
    }

    /**
     * With the default CMDB graph configuration, an application's CI related to a VMware VM record makes the
     * application's discovered application, with the VM.
     */
    @Test
    public void serviceNowApplicationOnTheDefaultGraphConfigurationBecomesADiscoveredApplication() throws Exception {
        // Seeds a CMDB data source and a VM named ledger-vm, then in one run stores the vCenter,
        // the manager record, application CI app1, VM record v1 pointing at vCenter 68aa and
        // vm-68, a relation from app1 to v1, and a dedup request naming app1. The discovered
        // application must be named app1 with ledger-vm as its first translated virtual member.
        int customerId = 68;
        // the ServiceNow data source a user adds (no graph configuration of its own) and the VM a vCenter program stores
        store((utils, session) -> {
            put(session, create(utils, customerId, ServiceNowProgramUtils.getServiceNowDataSourceGuid(
                    "acme.service-now.com"), ObjectType.SNOW_DATA_SOURCE));
            VirtualMachineData vm = create(utils, customerId, VMwareModelUtils.getObjectGuid("vm-68", "vc-68.example.net"),
                    ObjectType.VM);
            vm.setName("ledger-vm");
            put(session, vm);
        });
        // The dedup request names app1 by this object id, so it must be the id the entity program
        // later gives the same guid; getOrCreateObjectId makes it now if absent.
        long app = store().getOrCreateObjectId(customerId, "ServiceNow:acme.service-now.com:app1").get();
        // Stamps run vCenter at now - 40_000, CMDB records at now - 30_000 through serviceNow, and
        // the compute request reset to now, so the request is the newest message; each
        // toBuilder().setType retypes a record SDM so only the program routed that type takes it.
        run(Arrays.asList(SelfDescribingMessageDO.newBuilder().setCustomerId(customerId).setSourceId("collector-1")
                        .setTimestamp(Clock.instance().getCurrentTimeMillis() - 40_000).setType("VCManager")
                        .addPayloads(ByteString.copyFromUtf8("{\"managerId\": \"vc-68.example.net\", \"fqdn\": "
                                + "\"vc-68.example.net\", \"ipAddress\": \"192.0.2.68\", \"instanceUUID\": \"68aa\"}"))
                        .build(),
                serviceNow(customerId, serviceNowRecord("https://acme.service-now.com", "", "{}")).toBuilder()
                        .setType("ServiceNowManager").build(),
                serviceNow(customerId, serviceNowRecord("app1", "cmdb_ci_service", "{}")),
                serviceNow(customerId, serviceNowRecord("v1", "cmdb_ci_vmware_instance", "{\"vcenter_uuid\": \"68aa\", "
                        + "\"vm_object_id\": \"vm-68\"}")).toBuilder().setType("ServiceNowVmwareVM").build(),
                serviceNow(customerId, serviceNowRecord("r1", "cmdb_rel_ci", "{\"parent_sys_id\": \"app1\", "
                        + "\"child_sys_id\": \"v1\", \"type\": \"Depends on::Used by\"}")).toBuilder()
                        .setType("ServiceNowRelation").build(),
                serviceNow(customerId).toBuilder().setType("com.pelvanix.model.servicenow.appcompute.dedup")
                        .setTimestamp(Clock.instance().getCurrentTimeMillis()).addPayloads(ByteString.copyFromUtf8(
                                "{\"compute_entity\": [{\"application\": {\"customerId\": " + customerId
                                        + ", \"objectType\": \"SNOW_ENTITY\", \"objectId\": " + app + "}}]}")).build()),
                routed(VcManagerConfigStoreProgram.class, "VCManager"),
                routed(ServiceNowManagerStoreConfigProgram.class, "ServiceNowManager"),
                routed(ServiceNowEntityStoreConfigProgram.class, "ServiceNowEntity"),
                routed(ServiceNowVmwareVMStoreConfigProgram.class, "ServiceNowVmwareVM"),
                routed(ServiceNowRelationStoreConfigProgram.class, "ServiceNowRelation"),
                routed(ServiceNowApplicationComputationProgram.class, "com.pelvanix.model.servicenow.appcompute.dedup"));

        // getObjectId rather than getOrCreateObjectId: the discovered application's guid must
        // already have an id, made by the computation program.
        ModelKey discovered = ModelKey.create(customerId, ObjectType.DISCOVERED_APPLICATION,
                store().getObjectId(customerId, ServiceNowProgramUtils.getApplicationGuid("acme.service-now.com", "app1")).get());
        // Reads the denormalized ArkinGroup at the latest version.
        ArkinGroup application = ConfigStoreUtils.<ArkinGroup>retrieveDenormObjectAsync(store(), discovered,
                ArkinGroup.newBuilder(), Long.MAX_VALUE - 1).get();
        assertEquals("app1", application.getName());
        // getTranslatedVirtualMembers(0) needs at least one member, or it throws instead of
        // failing the assertion.
        assertEquals("ledger-vm", application.getTranslatedVirtualMembers(0).getName());
    }

    /**
     * Every record has the same manager url, a name equal to its sys id, and the class and data
     * JSON given.
     */
    private static GenericServiceNowEntity serviceNowRecord(String sysId, String sysClass, String data) {
        return GenericServiceNowEntity.newBuilder().setManagerId("https://acme.service-now.com").setVendorId(sysId)
                .setName(sysId).setSysClassName(sysClass).setData(data).build();
    }

    /**
     * One SDM of type ServiceNowEntity stamped 30 s (30_000 ms) before now, with one payload per
     * record in argument order; called with no records it has no payload, and the application test
     * adds its own.
     */
    private static SelfDescribingMessageDO serviceNow(int customerId, GenericServiceNowEntity... records) {
        SelfDescribingMessageDO.Builder sdm = SelfDescribingMessageDO.newBuilder().setCustomerId(customerId)
                .setSourceId("collector-1").setTimestamp(Clock.instance().getCurrentTimeMillis() - 30_000)
                .setType("ServiceNowEntity");
        for (GenericServiceNowEntity record : records) {
            sdm.addPayloads(record.toByteString());
        }
        return sdm.build();
    }

    /** The collector sends a server's adapter again, unchanged: the server keeps one entry and one IP reference. */
    @Test
    public void serviceNowAdapterSentAgainIsKeptOnceOnItsServer() throws Exception {
        // Stores a server record, then the same adapter SDM twice, the second 1000 ms later. The
        // server must end with one snowNwAdapters property whose decoded list holds one adapter,
        // and with one referred entity.
        int customerId = 4132;
        SelfDescribingMessageDO adapter = serviceNow(customerId, serviceNowRecord("nic1", "cmdb_ci_network_adapter",
                "{\"ip_address\": {\"ipAddress\": \"10.41.3.21\", \"ipAddressType\": \"ENDPOINT\"}, "
                        + "\"server_entity_sys_id\": \"srv1\"}"));
        // toBuilder copies the adapter SDM and changes only the timestamp, so both copies carry
        // identical payload bytes.
        run(Arrays.asList(serviceNow(customerId, serviceNowRecord("srv1", "cmdb_ci_linux_server", "{}")), adapter,
                adapter.toBuilder().setTimestamp(adapter.getTimestamp() + 1000).build()),
                routed(ServiceNowEntityStoreConfigProgram.class, "ServiceNowEntity"),
                routed(ServiceNowNetworkAdapterStoreConfigProgram.class, "ServiceNowEntity"));

        ServiceNowEntity server = (ServiceNowEntity) session(Long.MAX_VALUE - 1).get(customerId,
                "ServiceNow:acme.service-now.com:srv1", ObjectType.SNOW_ENTITY, CANONICAL).get();
        // Collects every property value named snowNwAdapters, so a second property of that name
        // would show as a second blob.
        List<String> blobs = server.getProperties().getPropertyValues().stream()
                .filter(value -> value.getName().equals("snowNwAdapters")).map(value -> value.getValue())
                .collect(java.util.stream.Collectors.toList());
        assertEquals(1, blobs.size());
        // The property value is Base64 text of a ServiceNowAllNwAdapters message, and its adapter
        // count must be 1.
        assertEquals(1, ServiceNowAllNwAdapters.parseFrom(Base64.getDecoder().decode(blobs.get(0))).getNwAdapterCount());
        assertEquals(1, server.getReferredVRNIEntities().size());
    }

    /** A host whose control plane lacks the VDR port on a network with a distributed router gets an event naming that router. */
    @Test
    public void vdrPortEventOfAHostNamesTheDistributedRouterOfItsNetwork() throws Exception {
        // Seeds a distributed router, its interface, a VXLAN network using that interface as
        // gateway, a loaded vdrb module, a connected host with the module, and the host's runtime
        // with one control plane on the network. It then sends the host's key to
        // HostBasedEventGenerationProgram and expects a VirtualDistributedRoutingEvent whose
        // router field is the router's key.
        int customerId = 7402;
        // keys[0] receives the host key and keys[1] the router key, both filled inside the seeding
        // lambda.
        ModelKey[] keys = new ModelKey[2];
        // a connected host with the vdrb module loaded, its control plane on a VXLAN network without the VDR port set,
        // and the network's gateway interface up on a distributed router
        store((utils, session) -> {
            LogicalRouter router = create(utils, customerId, "dlr-1", ObjectType.LOGICAL_ROUTER);
            // The router's only sub-type is the distributed router type number.
            router.setSubTypes(Collections.singleton(ObjectType.VMW_DISTRIBUTED_ROUTER.getNumber()));
            put(session, router);
            // The interface is up both operationally and administratively and connected, and
            // points back at the router.
            RouterInterface lif = create(utils, customerId, "dlr-1-lif-1", ObjectType.ROUTER_INTERFACE);
            lif.setRouter(Reference.createCanonicalRef(router));
            lif.setOperationalStatus(OperationalStatus.UP);
            lif.setAdministrativeStatus(AdministrativeStatus.UP);
            lif.setConnected(true);
            put(session, lif);
            VxlanLayer2Network vxlan = create(utils, customerId, "vxlan-5001", ObjectType.VXLAN_L2_NETWORK);
            vxlan.setGatewayRouterNetworkInterfaces(Collections.singleton(Reference.createCanonicalRef(lif)));
            put(session, vxlan);
            Module vdrb = create(utils, customerId, "esx-1-vdrb", ObjectType.MODULE);
            vdrb.setName("vdrb");
            vdrb.setEnabled(true);
            vdrb.setLoaded(true);
            put(session, vdrb);
            HostData host = create(utils, customerId, "esx-1", ObjectType.HOST);
            host.setConnectionState(HostConnectionState.CONNECTED);
            host.setModules(Collections.singleton(Reference.createCanonicalRef(vdrb)));
            put(session, host);
            // The runtime is a second view of the same host guid and type, kept under "_runtime"
            // rather than the canonical view, so it is stored with session.store directly instead
            // of through put.
            HostRuntime runtime = utils.getOrCreateObject(customerId, "esx-1", ObjectType.HOST, "_runtime");
            // Only the plane's network is set; no VDR port is set on it.
            NetworkControlPlane plane = new NetworkControlPlane();
            plane.setLayer2Network(Reference.createCanonicalRef(vxlan));
            runtime.getNetworkControlPlane().add(plane);
            session.store(customerId, "_runtime", runtime, DebugContext.create("test"));
            keys[0] = host.getModelKey();
            keys[1] = router.getModelKey();
        });
        // The same string is the routed type and the type of the key SDM sent to the program.
        String hostKeys = "HostBasedEventGenerationProgram.K.HOST";
        run(Collections.singletonList(key(hostKeys, keys[0])), routed(HostBasedEventGenerationProgram.class, hostKeys));
        String out = output.toString("UTF-8");
        assertTrue(out, out.contains("type: \"com.pelvanix.model.event.VirtualDistributedRoutingEvent\""));
        // The router is printed as a model key with customer 7402 and the numeric object type and
        // object id of keys[1].
        assertTrue(out, out.contains("\\\"router\\\":{\\\"modelKey\\\":{\\\"customerId\\\":" + customerId
                + ",\\\"objectType\\\":" + keys[1].getObjectType() + ",\\\"objectId\\\":" + keys[1].getObjectId() + "}"));
    }

    /**
     * In a prepared cluster of a Panorama, a host whose PAN fabric agent has nothing deployed yet (no service device IP,
     * no service VMs) gets the service-VM-not-found event, and a host with no agent the agent-not-found event.
     */
    @Test
    public void panoramaHostsWithNothingDeployedOrNoFabricAgentRaiseTheirEvents() throws Exception {
        // Seeds a manager, hosts esx-1 and esx-2 in one cluster, a PAN manager tied to that
        // manager and cluster, and a single fabric agent on esx-1 only, then sends one
        // CustomerEventRun to the per-customer program.
        int customerId = 4147;
        store((utils, session) -> {
            NSXManager nsx = create(utils, customerId, "nsxmgr-4147", ObjectType.NSX_MANAGER);
            put(session, nsx);
            HostData deployed = create(utils, customerId, "esx-1", ObjectType.HOST);
            put(session, deployed);
            HostData bare = create(utils, customerId, "esx-2", ObjectType.HOST);
            put(session, bare);
            Cluster cluster = create(utils, customerId, "cluster-1", ObjectType.CLUSTER);
            // Cluster hosts are a set holding canonical references to both hosts.
            cluster.setHosts(new HashSet<>(Arrays.asList(Reference.createCanonicalRef(deployed),
                    Reference.createCanonicalRef(bare))));
            put(session, cluster);
            PANManager panorama = create(utils, customerId, "pano-4147", ObjectType.PAN_MANAGER);
            panorama.setNsxManager(Reference.createCanonicalRef(nsx));
            panorama.setClusters(Collections.singleton(Reference.createCanonicalRef(cluster)));
            put(session, panorama);
            // The agent sets only its manager, host and partner service manager, leaving service
            // device and service VM fields unset.
            FabricAgent agent = create(utils, customerId, "esx-1-pan-agent", ObjectType.NSX_FABRIC_AGENT);
            agent.setManager(Reference.createCanonicalRef(nsx));
            agent.setHost(Reference.createCanonicalRef(deployed));
            agent.setPartnerServiceManager(Reference.createCanonicalRef(panorama));
            put(session, agent);
        });
        // An empty CustomerEventRun SDM for the customer; the per-customer program works from the
        // seeded objects alone.
        run(Collections.singletonList(SelfDescribingMessageDO.newBuilder().setCustomerId(customerId)
                        .setSourceId("scheduler-1").setTimestamp(Clock.instance().getCurrentTimeMillis())
                        .setType("CustomerEventRun").build()),
                routed(EventGenerationProgramPerCustomer.class, "CustomerEventRun"));
        String out = output.toString("UTF-8");
        // Only the presence of each event type is checked, not which host it names.
        assertTrue(out, out.contains("type: \"com.pelvanix.model.event.PanNsxServiceVMNotFoundOnHostEvent\""));
        assertTrue(out, out.contains("type: \"com.pelvanix.model.event.PanNsxFabricAgentNotFoundOnHostEvent\""));
    }

    /** A disconnected controller listed first in the status output does not keep the next one from being updated. */
    @Test
    public void controllerAfterADisconnectedOneGetsItsStatus() throws Exception {
        CommandOutput cli = CommandOutput.newBuilder().setCommandName("CONTROLLER_STATUS_ROLE_CMD")
                .setManagerId("nsxmgr-5505.example.net").addOutputDetail(CommandOutputDetail.newBuilder()
                        .setEntityId("192.0.2.11").setEntityConnected(false))
                .addOutputDetail(CommandOutputDetail.newBuilder().setEntityId("192.0.2.12").setEntityConnected(true)
                        .addOutput(Output.newBuilder()
                                .setCommandParams(KeyValueDO.newBuilder().setValue("CONTROLLER_STATUS_CMD"))
                                .setOutput("Type Status Since\nJoin status: Join complete\n"
                                        + "Majority status: Connected to cluster majority\n"))).build();
        // The same Base64-over-UTF-8 payload form as the first controller test, for customer 5505
        // with the recorded controllers of the status processor's own input file.
        run(inputs(Arrays.asList("NSXControllerStatusRoleProcessor-controllers.sdm.txt"), SelfDescribingMessageDO.newBuilder()
                        .setCustomerId(5505).setSourceId("collector-1").setTimestamp(1700000002000L)
                        .setHashKey("NSXControllerStatusRole").setType("NSXControllerStatusRole").addPayloads(
                                ByteString.copyFromUtf8(Base64.getEncoder().encodeToString(cli.toByteArray()))).build()),
                routed(VcManagerConfigStoreProgram.class, "VCManager"),
                routed(NSXManagerConfigStoreProgram.class, "NSXManager"),
                routed(NSXControllerClusterStoreProgram.class, "NSXControllerClusterData"),
                routed(NSXControllerStatusRoleProcessor.class, "NSXControllerStatusRole"));

        // Guid of controller-2 in the cluster of nsxmgr-5505.example.net; only that controller's
        // join status is checked, and it must be Complete.
        NSXController controller = (NSXController) session(Long.MAX_VALUE - 1).get(5505,
                "[NSXControllerCluster:nsxmgr-5505.example.net]-[controller-2]", ObjectType.NSX_CONTROLLER, CANONICAL).get();
        assertEquals(NSXController.JoinStatus.Complete, controller.getJoinStatus());
    }
}
