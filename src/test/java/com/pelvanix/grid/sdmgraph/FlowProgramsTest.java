/*
 * Feeds collector flow records and host-port bindings, written as text-format SDM files, through
 * SDMGraphRunner runs of the flow programs. The tests then check what those programs stored and
 * printed. Each test first seeds VMs, vnics, endpoint IP entities or Kubernetes objects into the
 * in-memory config store. It then runs one or more program specs over the input file and reads
 * back the newest denormalized objects or session entities. The seeding helpers, the runs and the
 * read-back helpers all reach the store through store(), so each step sees what the one before it
 * wrote. Key tuples differ from test to test, and some tests use their own customer id, so flows
 * stored by other tests do not share their keys.
 */
package com.pelvanix.grid.sdmgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.pelvanix.common.Clock;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.EndpointIPEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.kubernetes.KubernetesService;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.denormalized.ArkinPolicyRules;
import com.pelvanix.model.denormalized.FlowInfoDO;
import com.pelvanix.model.denormalized.FlowTag;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.denormalized.KubernetesNodeDO;
import com.pelvanix.model.denormalized.NSXTManagerDO;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.denormalized.ServiceEndpointDO;
import com.pelvanix.model.denormalized.VirtualNicDO;
import com.pelvanix.model.denormalized.VnicDO;
import com.pelvanix.model.flow.base.FlowInfo;
import com.pelvanix.model.flow.base.FlowInfoTag;
import com.pelvanix.model.flow.base.FlowKeyTuple;
import com.pelvanix.model.flow.base.FlowSourceType;
import com.pelvanix.model.flow.base.Flows;
import com.pelvanix.model.flow.base.HostDvportToIp;
import com.pelvanix.model.flow.base.Trigger;
import com.pelvanix.model.flow.base.TriggerType;
import com.pelvanix.model.flow.base.WorkloadDomain;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.Protocol;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.schema.AnnotationSchemaFactory;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.vcenter.core.HostPortLinkData;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programs.flow.CloningFlowSDMProcessor;
import com.pelvanix.programs.flow.FlowHostDVPortProcessorProgram;
import com.pelvanix.programs.flow.FlowStoreProgram;
import com.pelvanix.programs.flow.ServiceEndpointClosureProgram;
import com.pelvanix.programs.flow.ServiceEndpointStoreProgram;
import com.pelvanix.programs.flow.StaleFlowCloserProgram;
import com.pelvanix.programs.flow.ruleengine.RuleEngine;
import com.pelvanix.programs.flow.ruleengine.RuleMatchHelper;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.flowstore.FlowStore;
import com.pelvanix.storage.flowstore.model.MinFlowInfo;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.Configuration;
import org.junit.Test;

/**
 * Runs the flow programs through the start on flow records as the collectors send them, with the
 * VMs, vnics and endpoint IP entities the flows are enriched from stored first.
 */
public class FlowProgramsTest {

    /**
     * Customer of every seeded object and every flow, except where a test passes its own customer
     * id to flows().
     */
    private static final int CID = 88;
    /**
     * Property name under which the canonical entities are stored by the seeding helpers and
     * looked up through sessions.
     */
    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();

    /**
     * Collects everything the runners of one test print. JUnit makes a new instance for each test
     * method, so output(type) sees only the current test's runs, though it sees all of them.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /**
     * Each program spec is started in the order given, on the same properties, before anything is
     * run. The metric store is forced to MEMORY so the runs need no outside metric backend.
     */
    private SDMGraphRunner runner(String... programs) throws Exception {
        Configuration properties = SDMGraphRunner.readProperties(new File("examples/run.properties"));
        properties.setProperty("METRIC_STORE_TYPE", "MEMORY");
        // Autoflush is on, so each print reaches the byte buffer before output(type) copies it.
        SDMGraphRunner runner = new SDMGraphRunner(new PrintStream(output, true, "UTF-8"));
        for (String program : programs) {
            runner.start(program, properties);
        }
        return runner;
    }

    /**
     * SDM type of the collectors' flow batches. activeFlow and flows stamp it on their SDMs, and
     * FLOW_PROGRAM consumes it.
     */
    private static final String FLOWS = "com.pelvanix.model.flow.base.Flows";
    /**
     * SDM type of the service endpoints. The flow program prints them and SEP_PROGRAM consumes
     * them; the first test counts them in the output.
     */
    private static final String SEP = "com.pelvanix.model.sep";
    /** The stale flow closer's triggers. */
    private static final String INACTIVE_FLOW = "com.pelvanix.model.vmware.vds.inactiveflow.config";
    /** The flow program on the collectors' flows (and the closer's triggers), then the service endpoint program. */
    private static final String FLOW_PROGRAM = FlowStoreProgram.class.getName() + "=" + FLOWS;
    /**
     * Spec in the same "class=type" form: the service endpoint program, on the SDMs of the SEP
     * type.
     */
    private static final String SEP_PROGRAM = ServiceEndpointStoreProgram.class.getName() + "=" + SEP;

    /** Runs the programs in one run on the SDMs of the input file; none may fail. */
    private void run(File input, String... programs) throws Exception {
        SDMGraphRunner runner = runner(programs);
        runner.run(SDMGraphRunner.readSDMs(input));
        // A program that throws is counted by the runner rather than passed on, so this check
        // makes such a failure fail the test even when the stored objects look right.
        assertEquals(0, runner.failures());
    }

    /**
     * A session that sees each entity as of the given time. Passing Long.MAX_VALUE - 1 gives the
     * newest stored versions, as the host-port test does after its run.
     */
    private static SessionUtils session(long time) {
        return new SessionUtils(SessionFactory.getInstance().getVersionMaxTimeSession(store(),
                DataModelFactory.createFromResources(), time, new ChangeEventQueue()));
    }

    /**
     * The seeding helpers, the programs' reads in a run and every check afterwards all reach the
     * memory store through this call.
     */
    private static ConfigStore store() {
        return ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
    }

    /**
     * Stores a VM with one vnic (as its denormalized form) and the endpoint IP entity of its address.
     * Seeded: the flow program reads the nics' denormalized form, which no program of the build
     * writes, so the VM, its vnic and the endpoint IP entity of its address (which the endpoint IP
     * program makes from the change program's typed nic changes) are seeded together.
     */
    private static void storeVm(ModelKey domain, String name, String ip) throws Exception {
        ConfigStore store = store();
        // Object ids come from guid strings such as "vm-web-1" and "vnic-web-1". Seeding the same
        // name twice therefore maps to the same keys.
        ModelKey vm = new ModelKey(CID, ObjectType.VM.getNumber(), store.getOrCreateObjectId(CID, "vm-" + name).get());
        ModelKey vnic = new ModelKey(CID, ObjectType.VNIC.getNumber(), store.getOrCreateObjectId(CID, "vnic-" + name).get());
        // Every seeded vnic points at the same layer-2 network, "dvpg-1".
        ModelKey l2 = new ModelKey(CID, ObjectType.DVPG.getNumber(), store.getOrCreateObjectId(CID, "dvpg-1").get());
        VirtualMachineData vmData = new VirtualMachineData();
        vmData.setModelKey(vm);
        vmData.setName(name);
        // Stored at version time 500, far older than any flow timestamp the tests use, so the
        // programs see the VM as already present.
        ConfigStoreUtils.store(CID, store, vmData, BaseCoreEntity.PropertyName._canonical.name(), 500, false, null);
        VnicDO vnicDO = VnicDO.newBuilder().setModelKey(vnic.getKey())
                .setVirtualMachine(ReferenceDO.newBuilder().setModelKey(vm.getKey()).setName(name))
                .setVirtualNicParent(VirtualNicDO.newBuilder().setLayer2Network(ReferenceDO.newBuilder().setModelKey(l2.getKey())))
                .build();
        // The vnic's denormalized form is the Base64 text of its protobuf bytes, kept under the
        // _denorm property at the same version time. The trailing get() waits for the write to
        // finish before the next step.
        store.setPropertyAt(new ConfigKey(CID, vnic.getObjectType(), vnic.getObjectId()),
                BaseCoreEntity.PropertyName._denorm.name(), 500, Base64.getEncoder().encodeToString(vnicDO.toByteArray())).get();
        // The guid is built from the address, the ENDPOINT type and the domain's object id. The
        // host-port test builds its endpoint IP entity's guid the same way.
        String guid = GuidUtils.getIPEntityGuid(ip, IPAddressType.ENDPOINT, domain.getObjectId());
        EndpointIPEntity eip = new EndpointIPEntity();
        eip.setModelKey(new ModelKey(CID, ObjectType.ENDPOINT_IP_ENTITY.getNumber(), store.getOrCreateObjectId(CID, guid).get()));
        eip.setObjectGuid(guid);
        // A /32 address, so the entity covers exactly the one IP. Its numbered interface is the
        // vnic, which links the address to the VM.
        eip.setIpAddress(IpAddress.create(ip, 32, IPAddressType.ENDPOINT));
        eip.setNumberedNetworkInterfaces(Collections.singleton(new Reference(vnic)));
        ConfigStoreUtils.store(CID, store, eip, BaseCoreEntity.PropertyName._canonical.name(), 500, false, null);
    }

    private static File sdmFile(List<SelfDescribingMessageDO> sdms) throws Exception {
        File input = File.createTempFile("flows", ".sdm.txt");
        input.deleteOnExit();
        // Messages are joined with "---\n" lines between them, the form SDMGraphRunner.readSDMs
        // reads back. A single message gets no separator.
        Files.write(input.toPath(), sdms.stream().map(TextFormat.printer()::printToString)
                .collect(Collectors.joining("---\n")).getBytes(StandardCharsets.UTF_8));
        return input;
    }

    /** @return the SDMs of the type that the runs printed */
    private List<SelfDescribingMessageDO> output(String type) throws Exception {
        File out = File.createTempFile("flow-out", ".sdm.txt");
        out.deleteOnExit();
        // The captured bytes are written to a temp file so that readSDMs can parse them. Only SDMs
        // whose type equals the given one are kept.
        Files.write(out.toPath(), output.toByteArray());
        return SDMGraphRunner.readSDMs(out).stream().filter(m -> m.getType().equals(type)).collect(Collectors.toList());
    }

    /** @return the newest denormalized form stored for the key */
    private static <T extends Message> T denorm(ModelKey mk, Message.Builder builder) throws Exception {
        // Long.MAX_VALUE - 1 as the read time picks the newest version. The future's value is a
        // pair, and .value is the decoded message built into the given builder.
        return ConfigStoreUtils.<T>retrieveDenormObjectWithTime(store(), mk, builder, Long.MAX_VALUE - 1).get().value;
    }

    private static FlowKeyTuple keyTuple(String src, String dst, int port) {
        return FlowKeyTuple.newBuilder().setSrcIP(IpAddressUtils.ipToInt(src)).setDstIP(IpAddressUtils.ipToInt(dst))
                .setDstPortStart(port).setDstPortEnd(port).setProtocol(Protocol.TCP).build();
    }

    /** @return an input file with one SDM of collector 3: an active flow of the key tuple seen at ts */
    private static File activeFlow(FlowKeyTuple keyTuple, long ts) throws Exception {
        // The default attribute marks the flow as seen by the distributed switch (VDS).
        return activeFlow(keyTuple, ts, FlowInfo.FlowAttribute.newBuilder().setType(FlowSourceType.VDS));
    }

    /** @return the same, the flow reported by 10.0.0.100 with the attribute given */
    private static File activeFlow(FlowKeyTuple keyTuple, long ts, FlowInfo.FlowAttribute.Builder attribute)
            throws Exception {
        Flows flows = Flows.newBuilder().setCollectorId(3).addFlows(FlowInfo.newBuilder().setKeyTuple(keyTuple)
                .setWorkloadDomain(WorkloadDomain.newBuilder().setSrcWorkloadDomain(1).setDstWorkloadDomain(1))
                .setTrigger(Trigger.newBuilder().setType(TriggerType.ACTIVE).setTs(ts))
                .addAttribute(attribute.setAllowed(true).setReporterIp(IpAddressUtils.ipToInt("10.0.0.100")))).build();
        // The SDM's timestamp is one second after the trigger's ts.
        return sdmFile(Collections.singletonList(SelfDescribingMessageDO.newBuilder().setCustomerId(CID)
                .setSourceId("collector-3").setTimestamp(ts + 1000).setType(FLOWS)
                .addPayloads(flows.toByteString()).build()));
    }

    /** @return an input file with one SDM of collector 3 of the customer, holding the flows given */
    private static File flows(int cid, long ts, FlowInfo.Builder... flows) throws Exception {
        // Unlike activeFlow, these flows carry no attribute, and each flow keeps the trigger and
        // tags the caller set. Only the workload domains are added here.
        Flows.Builder sdm = Flows.newBuilder().setCollectorId(3);
        for (FlowInfo.Builder flow : flows) {
            sdm.addFlows(flow.setWorkloadDomain(WorkloadDomain.newBuilder().setSrcWorkloadDomain(1).setDstWorkloadDomain(1)));
        }
        return sdmFile(Collections.singletonList(SelfDescribingMessageDO.newBuilder().setCustomerId(cid)
                .setSourceId("collector-3").setTimestamp(ts + 1000).setType(FLOWS)
                .addPayloads(sdm.build().toByteString()).build()));
    }

    /** @return the newest stored version of the flow of the key tuple in the domain */
    private static FlowInfoDO storedFlow(FlowKeyTuple keyTuple, ModelKey domain) throws Exception {
        return storedFlow(CID, keyTuple, domain);
    }

    private static FlowInfoDO storedFlow(int cid, FlowKeyTuple keyTuple, ModelKey domain) throws Exception {
        // The flow guid is built from the key tuple with the same layer-3 domain on both sides, so
        // it finds flows of the default domain. getObjectId looks the guid up without creating an
        // id for it.
        String flowGuid = GuidUtils.getFlowGuid(keyTuple, ObjectType.LAYER3_DOMAIN, domain.getObjectId(),
                ObjectType.LAYER3_DOMAIN, domain.getObjectId());
        return denorm(new ModelKey(cid, ObjectType.FLOW_INFO.getNumber(), store().getObjectId(cid, flowGuid).get()),
                FlowInfoDO.newBuilder());
    }

    @Test
    public void activeFlowBetweenTwoVmsIsStoredEnrichedWithItsServiceEndpoint() throws Exception {
        // The default layer-3 domain of the customer. storeVm keys its endpoint IP entities under
        // it, and storedFlow uses it to find the flow.
        ModelKey domain = Layer3DomainHelper.getInstance(store()).getDefaultDomain(CID);
        storeVm(domain, "web-1", "10.0.0.1");
        storeVm(domain, "db-1", "10.0.0.2");
        FlowKeyTuple keyTuple = keyTuple("10.0.0.1", "10.0.0.2", 3306);
        // The flow was seen a minute ago, and both programs run in the same run, so the service
        // endpoint the flow program prints is consumed right away.
        run(activeFlow(keyTuple, Clock.instance().getCurrentTimeMillis() - 60_000), FLOW_PROGRAM, SEP_PROGRAM);

        FlowInfoDO flow = storedFlow(keyTuple, domain);
        // The name is built as "srcIp(srcVm) -> dstIp(dstVm) [port:N]" from the seeded VMs and the
        // key tuple.
        assertEquals("10.0.0.1(web-1) -> 10.0.0.2(db-1) [port:3306]", flow.getName());
        assertEquals("web-1", flow.getSrcVm().getName());
        assertEquals("db-1", flow.getDstVm().getName());
        assertEquals("3306", flow.getPort().getIanaPortDisplay());
        // The active data-plane ids hold the collector id 3 from the flow batch.
        assertEquals(Collections.singletonList(3), flow.getActiveDPIdsList());
        // The service endpoint is the destination side: its VM, its address and the destination
        // port.
        assertEquals("db-1 (10.0.0.2) port: 3306", flow.getSvcEp().getName());

        // the service endpoint the flow program sends on is stored by the service endpoint program
        assertEquals(1, output(SEP).size());
        // The stored service endpoint is found through the model key the flow refers to.
        ServiceEndpointDO sep = denorm(ModelKey.create(flow.getSvcEp().getModelKey()), ServiceEndpointDO.newBuilder());
        assertEquals("db-1 (10.0.0.2) port: 3306", sep.getName());
        assertEquals("db-1", sep.getVm().getName());
    }

    /** The rule matcher runs its rules over the stored flows it is given: a flow that no rule matches is unprotected. */
    @Test
    public void storedFlowMatchingNoPolicyRuleIsReportedUnprotected() throws Exception {
        ModelKey domain = Layer3DomainHelper.getInstance(store()).getDefaultDomain(CID);
        storeVm(domain, "web-4", "10.0.0.7");
        storeVm(domain, "db-4", "10.0.0.8");
        FlowKeyTuple keyTuple = keyTuple("10.0.0.7", "10.0.0.8", 1433);
        // Only the flow program runs here. The rule check below reads the flow back from the
        // store.
        run(activeFlow(keyTuple, Clock.instance().getCurrentTimeMillis() - 60_000), FLOW_PROGRAM);

        RuleMatchHelper matcher = new RuleMatchHelper(new SearchUtils(DataModelFactory.createFromResources(),
                AnnotationSchemaFactory.getSchema(), store(), null, null, false), new FlowStore(store()), new RuleEngine());
        // Rules are set up from an empty default ArkinPolicyRules, so no rule can match the flow.
        matcher.initRules(CID, ArkinPolicyRules.getDefaultInstance(), Clock.instance().getCurrentTimeMillis());
        // Only the stored key of this test's flow is given, so exactly one unprotected flow is
        // expected.
        Collection<MinFlowInfo> unprotected = matcher.matchFlows(CID, Collections.singletonList(
                storedFlow(keyTuple, domain).getModelKey())).getUnprotectedFlows().values();
        assertEquals(1, unprotected.size());
        // portSt is taken from the key tuple's destination port start, 1433 here.
        assertEquals(1433, unprotected.iterator().next().portSt);
    }

    @Test
    public void flowAndServiceEndpointNotSeenForThreeDaysAreClosed() throws Exception {
        ModelKey domain = Layer3DomainHelper.getInstance(store()).getDefaultDomain(CID);
        storeVm(domain, "app-1", "10.0.0.3");
        storeVm(domain, "db-2", "10.0.0.4");
        FlowKeyTuple keyTuple = keyTuple("10.0.0.3", "10.0.0.4", 5432);
        // Three days back: 3 × 24 × 3,600,000 = 259,200,000 ms before now.
        long ts = Clock.instance().getCurrentTimeMillis() - 3 * 24 * 3600_000L;
        // the closer's scheduled run finds no traffic of the flow since and sends a STALE trigger for
        // its version; the service endpoint closer then closes the flow's service endpoint
        run(activeFlow(keyTuple, ts), StaleFlowCloserProgram.class.getName(), FLOW_PROGRAM + "|" + INACTIVE_FLOW,
                SEP_PROGRAM, ServiceEndpointClosureProgram.class.getName());

        // The closer printed at least one SDM of the inactive-flow type, which FLOW_PROGRAM also
        // consumes.
        assertTrue(output.toString("UTF-8").contains("type: \"" + INACTIVE_FLOW + "\""));
        FlowInfoDO flow = storedFlow(keyTuple, domain);
        assertEquals("10.0.0.3(app-1) -> 10.0.0.4(db-2) [port:5432]", flow.getName());
        // A closed flow has Long.MAX_VALUE as its last activity, one closure and no active
        // data-plane ids left.
        assertEquals(Long.MAX_VALUE, flow.getLastActivity());
        assertEquals(1, flow.getFlowClosureCount());
        assertEquals(0, flow.getActiveDPIdsCount());

        // getLeft() of the result tells whether the service endpoint's denormalized form is
        // deleted at the current time.
        assertTrue(ConfigStoreUtils.isDeleted(store(), ModelKey.create(flow.getSvcEp().getModelKey()),
                BaseCoreEntity.PropertyName._denorm.name(), Clock.instance().getCurrentTimeMillis()).get().getLeft());
    }

    @Test
    public void staleTriggerOfACollectorWithoutFlowModelKeyClosesTheFlow() throws Exception {
        // No VMs are seeded for customer 4141, so the flow is stored without any VM enrichment.
        FlowKeyTuple keyTuple = keyTuple("10.0.0.9", "10.0.0.10", 5672);
        long ts = Clock.instance().getCurrentTimeMillis() - 3 * 24 * 3600_000L;
        // Two separate runs, each with a new runner, share only the store. The first stores the
        // ACTIVE flow, and the second sends a STALE trigger with the same ts.
        run(flows(4141, ts, FlowInfo.newBuilder().setKeyTuple(keyTuple)
                .setTrigger(Trigger.newBuilder().setType(TriggerType.ACTIVE).setTs(ts))), FLOW_PROGRAM);
        run(flows(4141, ts, FlowInfo.newBuilder().setKeyTuple(keyTuple)
                .setTrigger(Trigger.newBuilder().setType(TriggerType.STALE).setTs(ts))), FLOW_PROGRAM);

        // The flow is read under customer 4141's own default domain.
        FlowInfoDO flow = storedFlow(4141, keyTuple, Layer3DomainHelper.getInstance(store()).getDefaultDomain(4141));
        assertEquals(Long.MAX_VALUE, flow.getLastActivity());
        assertEquals(1, flow.getFlowClosureCount());
    }

    @Test
    public void dhcpReplyToTheLimitedBroadcastAddressIsNotTaggedInvalid() throws Exception {
        FlowKeyTuple keyTuple = keyTuple("10.0.0.11", "255.255.255.255", 68).toBuilder().setProtocol(Protocol.UDP).build();
        long ts = Clock.instance().getCurrentTimeMillis() - 60_000;
        run(flows(4142, ts, FlowInfo.newBuilder().setKeyTuple(keyTuple).addTag(FlowInfoTag.IPFIX_DHCP_SERVER_CLIENT_LEG)
                .setTrigger(Trigger.newBuilder().setType(TriggerType.ACTIVE).setTs(ts))), FLOW_PROGRAM);

        FlowInfoDO flow = storedFlow(4142, keyTuple, Layer3DomainHelper.getInstance(store()).getDefaultDomain(4142));
        // The flow must be tagged as not a shared service, and must not carry the invalid IP
        // packets tag.
        assertTrue(flow.getTypeTagList().contains(FlowTag.TAG_NOT_SHARED_SERVICE));
        assertTrue(!flow.getTypeTagList().contains(FlowTag.TAG_INVALID_IP_PACKETS));
    }

    /** Stores a vnic (with an address set by configuration, when ip is not null) linked to a port of a host. */
    private static ModelKey storeVnicOnPort(SessionUtils sessionUtils, ISession session, String name, String ip,
                                            String port) throws Exception {
        // getOrCreateObject keys the vnic by the guid "vnic-" + name. A configured address is
        // added as a /24 whose source is config.
        Vnic vnic = sessionUtils.getOrCreateObject(CID, "vnic-" + name, ObjectType.VNIC, CANONICAL);
        if (ip != null) {
            IpAddress address = IpAddress.create(ip, 24, IPAddressType.ENDPOINT);
            address.setSource(IpAddress.IpAddressSource.config);
            vnic.addIpAddress(address);
        }
        session.store(CID, CANONICAL, vnic, DebugContext.create("test"));
        // The vnic is read back after storing to get the model key the host port link refers to.
        ModelKey vnicMk = sessionUtils.get(CID, "vnic-" + name, ObjectType.VNIC, CANONICAL).get().getModelKey();
        HostPortLinkData link = sessionUtils.getOrCreateObject(CID,
                HostPortLinkData.getHostPorkLinkGuid("10.20.0.5", port), ObjectType.HOST_PORT_LINK, CANONICAL);
        link.setHostManagementIP("10.20.0.5");
        link.setPortKey(port);
        // A mutable set holding this one vnic.
        link.setVnics(new HashSet<>(Collections.singleton(vnicMk)));
        session.store(CID, CANONICAL, link, DebugContext.create("test"));
        return vnicMk;
    }

    @Test
    public void sourceIpSeenOnAHostPortIsGivenToItsVnicUnlessConfigurationGivesItToAnother() throws Exception {
        // Two minutes back, so the bindings' batch time (time + 1000) is later than every seeded
        // version.
        long time = Clock.instance().getCurrentTimeMillis() - 120_000;
        ISession session = SessionFactory.getInstance().getInitTimeSession(store(),
                DataModelFactory.createFromResources(), time, new ChangeEventQueue());
        SessionUtils sessionUtils = new SessionUtils(session);
        Layer3DomainHelper domains = Layer3DomainHelper.getInstance(store());
        ModelKey domain = domains.getDefaultDomain(CID);
        ModelKey owner = storeVnicOnPort(sessionUtils, session, "owner", "10.1.0.7", "100");
        EndpointIPEntity eip = sessionUtils.getOrCreateObject(CID,
                GuidUtils.getIPEntityGuid("10.1.0.7", IPAddressType.ENDPOINT, domain.getObjectId()),
                ObjectType.ENDPOINT_IP_ENTITY, CANONICAL);
        eip.setIpAddress(IpAddress.create("10.1.0.7", 32, IPAddressType.ENDPOINT));
        eip.addNumberedNetworkInterface(new Reference(owner));
        session.store(CID, CANONICAL, eip, DebugContext.create("test"));
        // Neither "other" (port 101) nor "fresh" (port 102) has an address of its own.
        storeVnicOnPort(sessionUtils, session, "other", null, "101");
        storeVnicOnPort(sessionUtils, session, "fresh", null, "102");

        // the collector saw 10.1.0.7 on port 101 and 10.1.0.8 on port 102 of host 10.20.0.5
        char ipDomain = domains.getShortIpDomain(CID, time, domain);
        HostDvportToIp.Builder bindings = HostDvportToIp.newBuilder().setBatchTimeMs(time + 1000).setCollectorId(3);
        for (String[] seen : new String[][] {{"101", "10.1.0.7"}, {"102", "10.1.0.8"}}) {
            bindings.addBindings(HostDvportToIp.Binding.newBuilder().setIpDomain(ipDomain)
                    .setHost(IpAddressUtils.ipToInt("10.20.0.5")).setDvport(Integer.parseInt(seen[0]))
                    .setSrcIp(IpAddressUtils.ipToInt(seen[1])));
        }
        String type = "com.pelvanix.model.flow.base.HostDvportToIp";
        run(sdmFile(Collections.singletonList(SelfDescribingMessageDO.newBuilder().setCustomerId(CID)
                        .setSourceId("collector-3").setTimestamp(time + 1000).setType(type)
                        .addPayloads(bindings.build().toByteString()).build())),
                FlowHostDVPortProcessorProgram.class.getName() + "=" + type);

        // Reads the newest versions that the host-port program wrote.
        SessionUtils after = session(Long.MAX_VALUE - 1);
        Vnic freshVnic = (Vnic) after.get(CID, "vnic-fresh", ObjectType.VNIC, CANONICAL).get();
        // fresh's first address must be the one seen on its port, marked with the ipfix source.
        // The next check makes it fresh's only IPv4 address.
        IpAddress seen = freshVnic.getIpAddresses().iterator().next();
        assertEquals("10.1.0.8", seen.getIpAddress());
        assertEquals(IpAddress.IpAddressSource.ipfix, seen.getSource());
        assertEquals(Collections.singleton(seen), freshVnic.getIPv4Addresses());
        // the configured owner keeps 10.1.0.7
        assertTrue(((Vnic) after.get(CID, "vnic-other", ObjectType.VNIC, CANONICAL).get()).getIpAddresses().isEmpty());
    }

    @Test
    public void flowReportedByKubernetesIsEnrichedWithItsServiceAndNode() throws Exception {
        ModelKey domain = Layer3DomainHelper.getInstance(store()).getDefaultDomain(CID);
        // The flow's source and destination addresses are seeded as VMs, as in the other flow
        // tests.
        storeVm(domain, "ui-1", "10.0.0.5");
        storeVm(domain, "api-1", "10.0.0.6");
        // the NSX-T manager that reports the flows, and its Kubernetes service and node
        ModelKey manager = new ModelKey(CID, ObjectType.NSXT_MANAGER.getNumber(),
                store().getOrCreateObjectId(CID, "10.0.0.100").get());
        ConfigStoreUtils.storeDenormObject(store(), manager, NSXTManagerDO.newBuilder().setModelKey(manager.getKey())
                .setName("nsxt-1").setIpAddress(com.pelvanix.model.protobufs.IpAddress.newBuilder()
                        .setIpAddress("10.0.0.100").setPrefixLength(32)).build(), 500);
        // The service and node guids combine the UUIDs the flow's Kubernetes info carries
        // ("svc-ui", "node-2") with the manager name "nsxt-1".
        String serviceGuid = VMwareModelUtils.getObjectGuid("svc-ui", "nsxt-1");
        KubernetesService service = new KubernetesService();
        service.setModelKey(new ModelKey(CID, ObjectType.KUBERNETES_SERVICE.getNumber(),
                store().getOrCreateObjectId(CID, serviceGuid).get()));
        service.setObjectGuid(serviceGuid);
        service.setName("frontend");
        ConfigStoreUtils.store(CID, store(), service, CANONICAL, 500, false, null);
        ModelKey node = new ModelKey(CID, ObjectType.KUBERNETES_NODE.getNumber(),
                store().getOrCreateObjectId(CID, VMwareModelUtils.getObjectGuid("node-2", "nsxt-1")).get());
        ConfigStoreUtils.storeDenormObject(store(), node, KubernetesNodeDO.newBuilder().setModelKey(node.getKey())
                .setName("worker-2").build(), 500);

        FlowKeyTuple keyTuple = keyTuple("10.0.0.5", "10.0.0.6", 8443);
        // The attribute marks the flow as a Kubernetes one, with the source's service UUID and the
        // destination's node UUID given as UTF-8 bytes.
        run(activeFlow(keyTuple, Clock.instance().getCurrentTimeMillis() - 60_000, FlowInfo.FlowAttribute.newBuilder()
                        .setType(FlowSourceType.K8S).setK8SInfo(FlowInfo.FlowAttribute.K8sInfo.newBuilder()
                                .setSrcServiceUuid(ByteString.copyFromUtf8("svc-ui"))
                                .setDstNodeUuid(ByteString.copyFromUtf8("node-2")))), FLOW_PROGRAM);

        FlowInfoDO flow = storedFlow(keyTuple, domain);
        // Enrichment resolves the service to its name "frontend" and the node to "worker-2".
        assertEquals("frontend", flow.getSrcK8SInfo().getK8SService().getName());
        assertEquals("worker-2", flow.getDstK8SInfo().getK8SNode().getName());
    }

    @Test
    public void clonedFlowPassesUnchangedToTheFlowProgramWhenNoProducerMappingIsSet() throws Exception {
        // the deployment's only settings row is its cloning consumer role: no admin domain mapping
        File storeFile = File.createTempFile("clone", ".store.json");
        storeFile.deleteOnExit();
        // One key-value row for customer 0 sets saas_cloning_enabled_consumer to true.
        Files.write(storeFile.toPath(), "{\"keyValues\": [{\"customer\": 0, \"key\": \"saas_cloning_enabled_consumer\", \"value\": \"true\"}]}"
                .getBytes(StandardCharsets.UTF_8));
        File properties = File.createTempFile("clone", ".properties");
        properties.deleteOnExit();
        // The properties are the example ones with a CONFIG_STORE_FILE entry added that points at
        // the file above.
        Files.write(properties.toPath(), (new String(Files.readAllBytes(new File("examples/run.properties").toPath()),
                StandardCharsets.UTF_8) + "CONFIG_STORE_FILE=" + storeFile.getPath() + "\n").getBytes(StandardCharsets.UTF_8));
        FlowKeyTuple keyTuple = keyTuple("10.0.0.7", "10.0.0.8", 8080);
        // The usual active flow SDM, with its type changed to FLOWS + ".clone" so that only the
        // cloning processor consumes it.
        SelfDescribingMessageDO clone = SDMGraphRunner.readSDMs(activeFlow(keyTuple,
                Clock.instance().getCurrentTimeMillis() - 60_000)).get(0).toBuilder().setType(FLOWS + ".clone").build();
        // The static run takes the properties path, a comma-separated list of program specs and
        // the input path, and must return 0. The cloning processor consumes the clone type, and
        // the flow program consumes plain flows.
        assertEquals(0, SDMGraphRunner.run(new String[] {properties.getPath(), CloningFlowSDMProcessor.class.getName()
                + "=" + FLOWS + ".clone," + FLOW_PROGRAM, sdmFile(Collections.singletonList(clone)).getPath()},
                new PrintStream(output, true, "UTF-8")));

        // The stored flow still lists collector 3 as its only active data-plane id, as it would
        // without cloning.
        assertEquals(Collections.singletonList(3),
                storedFlow(keyTuple, Layer3DomainHelper.getInstance(store()).getDefaultDomain(CID)).getActiveDPIdsList());
    }
}
