/*
 * Runs platform programs end to end through SDMGraphRunner and checks what they leave in the
 * in-memory config store, the key-value store, the printed output or a listener. Some tests write
 * a store file, a properties file and an SDM file, then call SDMGraphRunner.run with the three
 * paths, as the command line does. Others start the programs on a runner themselves and feed it
 * parsed SDMs in two steps: first the store programs' vendor SDMs, then the key SDMs that make the
 * computing programs read what was stored. The runs and the assertions share the memory store that
 * ConfigStoreFactory hands out, and the output buffer that gathers everything the runners print.
 */
package com.pelvanix.grid.sdmgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.TextFormat;
import com.pelvanix.common.Clock;
import com.pelvanix.common.CustomMetricBatch;
import com.pelvanix.common.NodeDataSizePrediction;
import com.pelvanix.model.denormalized.AlertSubscriptionData;
import com.pelvanix.model.denormalized.CustomMetricDO;
import com.pelvanix.model.denormalized.SearchStream;
import com.pelvanix.model.denormalized.SubscriptionV2;
import com.pelvanix.events.change.ChangeEventStoreProgram;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VlanLayer2NetworkRuntime;
import com.pelvanix.model.core.events.AnalyticsThresholdEvent;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.denormalized.ImpactedEntities;
import com.pelvanix.model.denormalized.IntentDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.programs.analytics.usecase.IntentImpactedEntitiesComputationProgram;
import com.pelvanix.programs.consistency.ParentChildConsistencyReportDO;
import com.pelvanix.programs.consistency.parentchild.ParentChildConsistencyProgram;
import com.pelvanix.programs.events.EventStateManagerImpl;
import com.pelvanix.programs.graph.persistence.GraphComputationProgram;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.programs.layer2.Layer2Utils;
import com.pelvanix.programs.layer2.vmware.Layer2MessageType;
import com.pelvanix.programs.layer2.vmware.Layer2NumberedNetworkInterfacesComputationProgram;
import com.pelvanix.programs.layer2.vmware.VmwareL2CreationProgram;
import com.pelvanix.programs.layer2.vmware.dvs.DVSProcessorProgram;
import com.pelvanix.programs.publish.EntityPublisherProgram;
import com.pelvanix.programs.publish.TestEntityPublisher;
import com.pelvanix.programs.publish.model.BaseEntity;
import com.pelvanix.query.common.InMemorySearchIndex;
import com.pelvanix.programs.store.vmware.management.VcManagerConfigStoreProgram;
import com.pelvanix.programs.store.vmware.vcenter.DistributedVirtualPortgroupStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.DistributedVirtualSwitchStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.VirtualMachineStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.HostStoreConfigProgram;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;

/**
 * Runs the platform programs (graph, index, consistency, inventory, ...) through the start on
 * inputs as their senders make them, on what the store programs stored, and checks what they store.
 */
public class PlatformProgramsTest {

    /**
     * Manager id and fqdn in the large VLAN test's SDMs, and also passed to getDVPGPortKeyGuid, so
     * the portgroup guid the test looks up names the same manager the SDMs do.
     */
    private static final String VC = "vc1.example.net";

    /**
     * Collects everything the runners print. It is never reset, so runWithStore returns all output
     * printed so far in the test. JUnit 4 makes a new instance for each test method, so each test
     * starts with an empty buffer.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /**
     * Reads examples/run.properties relative to the working directory and starts each program spec
     * in the given order, in the form "ProgramClass=sdmType" the callers pass. The returned runner
     * prints into output.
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
     * Asks the factory for the MEMORY store on every call. The assertions depend on this being the
     * same store the runs wrote to, since no store is passed into the runs.
     */
    private static ConfigStore store() {
        return ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
    }

    /**
     * Builds a managed-object reference in single-quoted JSON, for example mor("HostSystem",
     * "host-67") gives {'type': 'HostSystem', 'value': 'host-67'}. The quotes become double quotes
     * once the text passes through sdm().
     */
    private static String mor(String type, String value) {
        return "{'type': '" + type + "', 'value': '" + value + "'}";
    }

    /** One SDM of the vCenter's collector: the vendor object's JSON (written with ' for "). */
    private static String sdm(int customerId, long time, String type, String json) {
        // Produces protobuf text format with the vendor type as both hashKey and type. The payload
        // is wrapped in single quotes, so every ' in the JSON is replaced by ". None remain to end
        // the string early, and the payload becomes valid JSON. The text ends in a newline, so a
        // following "---" separator starts on its own line.
        return "customerId: " + customerId + "\nsourceId: \"collector-1\"\ntimestamp: " + time + "\nhashKey: \"" + type
                + "\"\ntype: \"" + type + "\"\npayloads: '" + json.replace('\'', '"') + "'\n";
    }

    /** A key SDM of the type, as the key producer sprays it, of the object of the guid. */
    private static String key(String type, int customerId, ObjectType objectType, String guid, long time) throws Exception {
        // Gets or creates the object id for the guid in the memory store. The key then names the
        // same object a store program made for that guid, and the key SDM points the program at
        // it.
        ModelKey key = ModelKey.create(customerId, objectType, store().getOrCreateObjectId(customerId, guid).get());
        // Printed as text format so it can be joined with the sdm() texts and read back by the
        // same SDM reader. The payload is a KeyMessage whose key is the model key and whose
        // timeinstant equals the SDM timestamp.
        return TextFormat.printer().printToString(SelfDescribingMessageDO.newBuilder().setCustomerId(customerId)
                .setSourceId("key-producer").setTimestamp(time).setHashKey(key.getKey()).setType(type)
                .addPayloads(KeyMessage.newBuilder().setKey(key.getKey()).setTimeinstant(time).build().toByteString())
                .build());
    }

    /**
     * Round-trips the SDM texts through a temp file and SDMGraphRunner.readSDMs, the reader the
     * command line uses. Parsing therefore behaves as in a real run, and a malformed text fails
     * here.
     */
    private static List<SelfDescribingMessageDO> sdms(List<String> sdms) throws Exception {
        File input = File.createTempFile("platform", ".sdm.txt");
        input.deleteOnExit();
        // String.join puts "---\n" only between entries, so one SDM gives a file with no
        // separator.
        Files.write(input.toPath(), String.join("---\n", sdms).getBytes(StandardCharsets.UTF_8));
        return SDMGraphRunner.readSDMs(input);
    }

    /**
     * Runs the programs through the start as the README's command does, from a store file holding the
     * JSON (what users and the product's API made) and with the class properties given, on the SDMs.
     *
     * @return what the run printed
     */
    private String runWithStore(String storeJson, String properties, String programs, String... sdms) throws Exception {
        File storeFile = File.createTempFile("platform", ".store.json");
        storeFile.deleteOnExit();
        // The caller writes JSON with ' for ", and every ' is turned into " before the file is
        // written, so values in the store JSON cannot themselves contain a quote.
        Files.write(storeFile.toPath(), storeJson.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        File props = File.createTempFile("platform", ".properties");
        props.deleteOnExit();
        // Forces memory config and metric stores and points CONFIG_STORE_FILE at the file just
        // written. The caller's properties are appended after these three lines, so they must be
        // empty or end each line with a newline.
        Files.write(props.toPath(), ("CONFIG_STORE_TYPE=MEMORY\nMETRIC_STORE_TYPE=MEMORY\nCONFIG_STORE_FILE="
                + storeFile.getPath() + "\n" + properties).getBytes(StandardCharsets.UTF_8));
        File input = File.createTempFile("platform", ".sdm.txt");
        input.deleteOnExit();
        Files.write(input.toPath(), String.join("---\n", sdms).getBytes(StandardCharsets.UTF_8));
        // The arguments follow the command's order: properties path, comma-separated program
        // specs, SDM file path. A nonzero exit status fails the test before any output is checked.
        assertEquals(0, SDMGraphRunner.run(new String[] {props.getPath(), programs, input.getPath()},
                new PrintStream(output, true, "UTF-8")));
        return output.toString("UTF-8");
    }

    /** A query result stored 40 days ago (given by the store file) is deleted, one stored a day ago is kept. */
    @Test
    public void queryIndexCleanupDeletesTheStoredQueryResultsOlderThan30Days() throws Exception {
        long now = Clock.instance().getCurrentTimeMillis();
        // The template's %d slots are the object id, the QueryResult guid number and the version
        // time. The object sits in the index's result group, so the cleanup program finds it.
        String result = "{'customer': 2270, 'id': %d, 'guids': ['QueryResult:%d'], 'type': 'QUERY_RESULT_CONTEXT', "
                + "'group': '" + InMemorySearchIndex.RESULT_GROUP + "', 'versions': [{'time': %d, 'value': "
                + "{'query': 'VM', 'objectType': 'VM', 'documents': ['2270:1:5']}}]}";
        // Times are relative to the clock: 40 days back is past the 30-day cutoff and 1 day back
        // is within it. Object 900101 is expected to go and 900102 to stay.
        String out = runWithStore("{'objects': [" + String.format(result, 900101, 1, now - TimeUnit.DAYS.toMillis(40))
                + ", " + String.format(result, 900102, 2, now - TimeUnit.DAYS.toMillis(1)) + "]}", "",
                "com.pelvanix.programs.index.QueryIndexCleanupProgram");

        // Long.MAX_VALUE as the bound lists every result still stored, so this checks both that
        // 900101 was removed and that 900102 remains.
        assertEquals(List.of(ModelKey.create(2270, ObjectType.QUERY_RESULT_CONTEXT, 900102L)),
                InMemorySearchIndex.getStoredResultsBefore(store(), 2270, Long.MAX_VALUE));
        // (?s) lets . span lines. The pattern requires object 900101's printed dump to show a
        // version with a value followed by a <deleted> version, so the deletion is written as a
        // new version.
        assertTrue(out, out.matches("(?s).*object 900101 guid \\[QueryResult:1\\] type 503 \\(QUERY_RESULT_CONTEXT\\) "
                + "group _runtime\n    @[0-9]+ \\{[^\n]*\n    @[0-9]+ <deleted>\n.*"));
    }

    /** The used disk a collector reports as its custom metric gives the disk's forecast. */
    @Test
    public void diskSpaceMonitorPredictsTheCollectorDiskFromItsUsedDiskMetric() throws Exception {
        long now = Clock.instance().getCurrentTimeMillis();
        // collector px-2271 (a 500 GB data disk), registered by the product 30 days ago
        long registered = now - TimeUnit.DAYS.toMillis(30);
        // The collector object's totalDataDiskInMB of 512000 is 500 GB (512000 / 1024). The
        // infra.collectorNodeIds key value lists px-2271, naming the node the monitor looks at.
        String store = "{'objects': [{'customer': 2271, 'id': 900201, 'guids': ['proxy-node:px-2271'], "
                + "'type': 'PROXY_NODE', 'versions': [{'time': " + registered + ", 'value': {'@class': "
                + "'com.pelvanix.model.vrni.node.InfraNode', 'iid': 'px-2271', 'name': 'collector-2271', 'modelKey': "
                + "{'customerId': 2271, 'objectId': 900201, 'objectType': 496}, 'objectGuid': 'proxy-node:px-2271', "
                + "'registeredTimestamp': " + registered + ", 'totalDataDiskInMB': 512000}}]}], "
                + "'keyValues': [{'customer': 2271, 'key': 'infra.collectorNodeIds', 'value': 'px-2271'}]}";
        // 100, 140, 180 and 220 GB used, a day apart
        List<String> points = new ArrayList<>();
        // Day 0 to 3 give times now-4d to now-1d and values (100 + 40 * day) GiB in bytes; day 0
        // is 100 * 1024^3 = 107374182400 bytes, day 3 is 220 GB.
        for (int day = 0; day < 4; day++) {
            long time = now - TimeUnit.DAYS.toMillis(4 - day);
            // The point's name tag and its REFTAG_OT 496 and REFTAG_IID px-2271 tie the metric to
            // the proxy node object stored above.
            points.add(TextFormat.printer().printToString(SelfDescribingMessageDO.newBuilder().setCustomerId(2271)
                    .setSourceId("px-2271").setTimestamp(time).setHashKey("px-2271")
                    .setType("com.pelvanix.core.custom.metric")
                    .addPayloads(CustomMetricBatch.newBuilder().setSource("px-2271").setTimestamp(time).setResolution(300)
                            .addPoints(CustomMetricBatch.Point.newBuilder()
                                    .setName("vRNI.used.disk.rate.average.number")
                                    .setDoubleValue((100 + 40 * day) * 1024.0 * 1024 * 1024).setCid(2271)
                                    .addTags(CustomMetricBatch.Tag.newBuilder().setKey("name").setValue("used-disk"))
                                    .addRefTags(CustomMetricBatch.Tag.newBuilder().setKey("REFTAG_OT").setValue("496"))
                                    .addRefTags(CustomMetricBatch.Tag.newBuilder().setKey("REFTAG_IID")
                                            .setValue("px-2271")))
                            .build().toByteString()).build()));
        }
        // The feature flag is set only around the run and cleared in finally, so other tests in
        // the same JVM do not see it.
        System.setProperty("policy.features.DISK_PREDICTION", "true");
        try {
            // The metric store program consumes the custom metric SDMs first; the monitor has no
            // SDM type and works from what the store holds.
            runWithStore(store, "", "com.pelvanix.programs.metrics.MetricStoreProgram=com.pelvanix.core.custom.metric,"
                    + "com.pelvanix.programs.disk.DiskSpaceMonitorProgram", points.toArray(new String[0]));
        } finally {
            System.clearProperty("policy.features.DISK_PREDICTION");
        }

        // The prediction is read from customer 0's key-value store under a key built from the
        // node's iid, even though the node belongs to customer 2271. The value is Base64 of the
        // proto bytes.
        NodeDataSizePrediction prediction = NodeDataSizePrediction.parseFrom(Base64.getDecoder().decode(
                store().getKeyValStore().get(0, "disk_space_prediction_px-2271").get()));
        assertEquals("px-2271", prediction.getIid());
        // 90% of 500 GB is reached at 40 GB a day within the 10 days the monitor looks ahead
        assertTrue(prediction.toString(), prediction.getIsDiskGoingToBeFull());
    }

    /** A platform node whose retention starts within the days looked ahead needs its grace GB added once. */
    @Test
    public void diskSpaceMonitorAddsTheGraceGbOnceToThePlatformDiskNeeded() throws Exception {
        long now = Clock.instance().getCurrentTimeMillis();
        // platform node pl-2275 (a 500 GB data disk) registered 27 days ago: the default retention of 30 + 2 grace
        // days starts 5 days from now
        long registered = now - TimeUnit.DAYS.toMillis(27);
        // a customer's object, whose default retention is the longest
        String store = "{'objects': [{'customer': 2275, 'id': 900252, 'guids': ['org-2275']}, {'customer': 0, "
                + "'id': 900251, 'guids': ['platform-node:pl-2275'], 'type': 'PLATFORM_NODE', 'versions': [{'time': "
                + registered + ", 'value': {'@class': 'com.pelvanix.model.vrni.node.InfraNode', 'iid': 'pl-2275', "
                + "'name': 'platform-2275', 'modelKey': {'customerId': 0, 'objectId': 900251, 'objectType': 483}, "
                + "'objectGuid': 'platform-node:pl-2275', 'registeredTimestamp': " + registered + ", "
                + "'totalDataDiskInMB': 512000}}]}], "
                + "'keyValues': [{'customer': 0, 'key': 'infra.platformNodeIds', 'value': 'pl-2275'}]}";
        // 100, 140, 180 and 220 GB used, a day apart
        List<String> points = new ArrayList<>();
        // Same four points as the collector test: 100 to 220 GB, 40 GB a day, the last one a day
        // ago.
        for (int day = 0; day < 4; day++) {
            long time = now - TimeUnit.DAYS.toMillis(4 - day);
            points.add(TextFormat.printer().printToString(SelfDescribingMessageDO.newBuilder().setCustomerId(0)
                    .setSourceId("pl-2275").setTimestamp(time).setHashKey("pl-2275")
                    .setType("com.pelvanix.core.custom.metric")
                    .addPayloads(CustomMetricBatch.newBuilder().setSource("pl-2275").setTimestamp(time).setResolution(300)
                            .addPoints(CustomMetricBatch.Point.newBuilder()
                                    .setName("vRNI.used.disk.rate.average.number")
                                    .setDoubleValue((100 + 40 * day) * 1024.0 * 1024 * 1024).setCid(0)
                                    .addTags(CustomMetricBatch.Tag.newBuilder().setKey("name").setValue("used-disk"))
                                    .addRefTags(CustomMetricBatch.Tag.newBuilder().setKey("REFTAG_OT").setValue("483"))
                                    .addRefTags(CustomMetricBatch.Tag.newBuilder().setKey("REFTAG_IID")
                                            .setValue("pl-2275")))
                            .build().toByteString()).build()));
        }
        // Enabled only for this run and cleared in finally, as in the collector test.
        System.setProperty("policy.features.DISK_PREDICTION", "true");
        try {
            runWithStore(store, "", "com.pelvanix.programs.metrics.MetricStoreProgram=com.pelvanix.core.custom.metric,"
                    + "com.pelvanix.programs.disk.DiskSpaceMonitorProgram", points.toArray(new String[0]));
        } finally {
            System.clearProperty("policy.features.DISK_PREDICTION");
        }

        NodeDataSizePrediction prediction = NodeDataSizePrediction.parseFrom(Base64.getDecoder().decode(
                store().getKeyValStore().get(0, "disk_space_prediction_pl-2275").get()));
        assertTrue(prediction.toString(), prediction.getIsDiskGoingToBeFull());
        // about 460 GB used when retention starts, and 10 grace GB
        assertEquals(prediction.toString(), 470, prediction.getDiskNeededInGB(), 5);
    }

    /** A custom metric of a collector stored without a name is named by its tags alone, with no "null-" before them. */
    @Test
    public void customMetricOfAnUnnamedCollectorIsNamedByItsTags() throws Exception {
        long now = Clock.instance().getCurrentTimeMillis();
        // Unlike the collector in the disk tests, this node has no 'name' field, which is the case
        // under test.
        String store = "{'objects': [{'customer': 4151, 'id': 900401, 'guids': ['proxy-node:px-4151'], "
                + "'type': 'PROXY_NODE', 'versions': [{'time': " + (now - TimeUnit.DAYS.toMillis(1)) + ", 'value': {"
                + "'@class': 'com.pelvanix.model.vrni.node.InfraNode', 'iid': 'px-4151', 'modelKey': {'customerId': 4151, "
                + "'objectId': 900401, 'objectType': 496}, 'objectGuid': 'proxy-node:px-4151'}}]}]}";
        // A single point of value 1024 is enough: the test checks only how the stored metric is
        // named, not its value.
        runWithStore(store, "", "com.pelvanix.programs.metrics.MetricStoreProgram=com.pelvanix.core.custom.metric",
                TextFormat.printer().printToString(SelfDescribingMessageDO.newBuilder().setCustomerId(4151)
                        .setSourceId("px-4151").setTimestamp(now).setHashKey("px-4151")
                        .setType("com.pelvanix.core.custom.metric")
                        .addPayloads(CustomMetricBatch.newBuilder().setSource("px-4151").setTimestamp(now).setResolution(300)
                                .addPoints(CustomMetricBatch.Point.newBuilder()
                                        .setName("vRNI.used.disk.rate.average.number").setDoubleValue(1024).setCid(4151)
                                        .addTags(CustomMetricBatch.Tag.newBuilder().setKey("name").setValue("used-disk"))
                                        .addRefTags(CustomMetricBatch.Tag.newBuilder().setKey("REFTAG_OT").setValue("496"))
                                        .addRefTags(CustomMetricBatch.Tag.newBuilder().setKey("REFTAG_IID").setValue("px-4151")))
                                .build().toByteString()).build()));

        // The metric's guid is built from its name tag and the node's model key 4151:496:900401.
        // Looking up this exact guid fails if the name were prefixed with anything.
        long metric = store().getObjectId(4151, "[CUSTOM_METRIC]-[name:used-disk]-[4151:496:900401]").get();
        // Long.MAX_VALUE - 1 as the time reads the newest stored version of the metric's
        // denormalized object.
        CustomMetricDO stored = ConfigStoreUtils.<CustomMetricDO>retrieveDenormObjectAsync(store(),
                ModelKey.create(4151, ObjectType.CUSTOM_METRIC, metric), CustomMetricDO.newBuilder(), Long.MAX_VALUE - 1).get();
        assertEquals("used-disk", stored.getName());
    }

    /** A user's saved search and alert subscription on its membership changes: the DNS managers stored are an event. */
    @Test
    public void searchStreamProcessorStoresTheMembershipChangeOfASavedSearch() throws Exception {
        // The saved search's model key "2272:511:900301" is customer, type and id, matching object
        // 900301 in the store file below.
        String search = Base64.getEncoder().encodeToString(SearchStream.newBuilder().setModelKey("2272:511:900301")
                .setName("dns-managers").setSearch("Infoblox Dns Manager").build().toByteArray());
        // The alert subscription watches membership change events, filtered on the saved search's
        // model key, so it ties to the search above.
        String subscription = Base64.getEncoder().encodeToString(SubscriptionV2.newBuilder().setActive(true)
                .setType(SubscriptionV2.Type.ALERT).setAlertData(AlertSubscriptionData.newBuilder()
                        .setAlertType(ObjectType.SearchStreamMembershipChangeEvent.getNumber())
                        .setFilterKey("2272:511:900301")).setSeverity("Warning").setName("dns-managers-changes")
                .setModelKey("2272:530:900302").build().toByteArray());
        // Both objects go into the _denorm group with one version at time 1. The value is the
        // Base64 proto, inserted as a JSON string.
        String denorm = "{'customer': 2272, 'id': %d, 'guids': ['%s'], 'type': '%s', 'group': '_denorm', "
                + "'versions': [{'time': 1, 'value': '%s'}]}";
        // NEW_ENTITY_SUPPRESS_TIME_IN_MS of 14400000 is four hours (14400000 / 3600000). The DNS
        // config store program consumes the DnsDatasourceEntity SDM; SearchStreamProcessor has no
        // SDM type and reacts to what was stored.
        String out = runWithStore("{'objects': [" + String.format(denorm, 900301, "search-stream:dns-managers",
                "SEARCH_STREAM", search) + ", " + String.format(denorm, 900302, "subscription:dns-managers-changes",
                "SUBSCRIPTION_V2", subscription) + "]}", "NEW_ENTITY_SUPPRESS_TIME_IN_MS=14400000\n",
                "com.pelvanix.programs.dns.InfobloxDnsManagerConfigStoreProgram="
                        + "com.pelvanix.model.dns.DnsDatasourceEntity,com.pelvanix.programs.subscription.SearchStreamProcessor",
                "customerId: 2272\nsourceId: \"collector-9\"\ntimestamp: 1700000000000\n"
                        + "hashKey: \"ipam.initech.test\"\npayloads: \"ChlodHRwczovL2lwYW0uaW5pdGVjaC50ZXN0EgM4LjU=\"\n"
                        + "type: \"com.pelvanix.model.dns.DnsDatasourceEntity\"\n");

        // Requires a type 534 event in the _canonical group whose version lists, under
        // addedMembers, an entity with the name given as the SDM's hashKey.
        assertTrue(out, out.matches("(?s).*type 534 \\(SearchStreamMembershipChangeEvent\\) group _canonical\n"
                + "    @[0-9]+ \\{[^\n]*\"addedMembers\":\\[\\{[^\n]*\"name\":\"ipam.initech.test\".*"));
    }

    /** The store file names the customer, so the VMs stored are published with the customer's org id. */
    @Test
    public void entityPublisherPublishesTheVmsWithTheOrgIdOfTheCustomersName() throws Exception {
        // A list that tolerates adds from other threads, since the listener is called from
        // wherever the publisher runs.
        List<BaseEntity> published = new java.util.concurrent.CopyOnWriteArrayList<>();
        // the program's own test publisher, in the program's test mode (no service to post to, no sign-in)
        EntityPublisherProgram.TEST_MODE = true;
        TestEntityPublisher.listener = published::add;
        try {
            // The customer's name is a path ending in org-2273. The publisher's supported types
            // are limited to VM, and it runs after the manager and VM store programs on the change
            // events they produce.
            runWithStore("{'customers': [{'id': 2273, 'name': 'provider/tenant-1/org-2273'}]}",
                    "SUPPORTED_OBJECT_TYPES=VM\nEVENT_EXECUTOR_NAME=publisher-events\n"
                            + "FULL_REPLAY_EXECUTOR_NAME=publisher-replay\n",
                    VcManagerConfigStoreProgram.class.getName() + "=VCManager,"
                            + VirtualMachineStoreConfigProgram.class.getName() + "=VirtualMachine,"
                            + EntityPublisherProgram.class.getName() + "=com.pelvanix.model.change",
                    sdm(2273, 1700000000000L, "VCManager", "{'managerId': 'vc-pub', 'fqdn': 'vc-pub', 'ipAddress': "
                            + "'192.0.2.96', 'instanceUUID': '2273-vc'}"),
                    sdm(2273, 1700000001000L, "VirtualMachine", "{'managerId': 'vc-pub', 'name': 'app-1', 'mor': "
                            + mor("VirtualMachine", "vm-1") + ", 'config': {'_typeName': 'VirtualMachineConfigInfo', "
                            + "'instanceUuid': '2273-1', 'hardware': {'_typeName': 'VirtualHardware', 'numCPU': 1, "
                            + "'memoryMB': 2048, 'device': []}}, 'runtime': {'_typeName': 'VirtualMachineRuntimeInfo', "
                            + "'connectionState': 'connected', 'powerState': 'poweredOn'}, "
                            + "'guest': {'_typeName': 'GuestInfo'}, 'summary': {}}"));
        } finally {
            EntityPublisherProgram.TEST_MODE = false;
            TestEntityPublisher.listener = null;
        }

        assertTrue(published.toString(), !published.isEmpty());
        // Every published entity must be the VM app-1 carrying the last segment of the customer's
        // name as its tenant id, so publishing any other entity or tenant fails.
        for (BaseEntity vm : published) {
            assertEquals("app-1", vm.getName());
            assertEquals("org-2273", vm.getTenantId());
        }
    }

    /** With the sign-in settings of the store file, the service's publisher posts the VM with an access token. */
    @Test
    public void entityPublisherPostsTheVmWithAnAccessTokenOfTheSignInSettings() throws Exception {
        List<String> received = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Binding to port 0 on the loopback address lets the system pick a free port; the store
        // file reads it back through getAddress().getPort().
        com.sun.net.httpserver.HttpServer receiver = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // Each request is recorded as its authorization header, a space, then its body, so the
        // assertion below checks header and body in one string.
        receiver.createContext("/", exchange -> {
            received.add(exchange.getRequestHeaders().getFirst("authorization") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        // The publish policy is enabled only for this run; finally clears it and stops the server
        // even when the run fails.
        System.setProperty("policy.policy.enableEntityPublish", "true");
        try {
            // Customer 0's key values give the publisher its service base URL (the local
            // receiver), sign-in URL, client credentials and org link.
            runWithStore("{'customers': [{'id': 2274, 'name': 'provider/tenant-1/org-2274'}], 'keyValues': ["
                            + "{'customer': 0, 'key': 'service_base_url', 'value': 'http://127.0.0.1:"
                            + receiver.getAddress().getPort() + "'}, {'customer': 0, 'key': 'csp_url', "
                            + "'value': 'https://signin.example.test'}, {'customer': 0, 'key': 'csp_credentials', "
                            + "'value': 'client-2274:secret'}, {'customer': 0, 'key': 'ni_service_org_link', "
                            + "'value': '/orgs/org-2274'}]}",
                    "SUPPORTED_OBJECT_TYPES=VM\nEVENT_EXECUTOR_NAME=publisher-events\n"
                            + "FULL_REPLAY_EXECUTOR_NAME=publisher-replay\n",
                    VcManagerConfigStoreProgram.class.getName() + "=VCManager,"
                            + VirtualMachineStoreConfigProgram.class.getName() + "=VirtualMachine,"
                            + EntityPublisherProgram.class.getName() + "=com.pelvanix.model.change",
                    sdm(2274, 1700000000000L, "VCManager", "{'managerId': 'vc-pub', 'fqdn': 'vc-pub', 'ipAddress': "
                            + "'192.0.2.97', 'instanceUUID': '2274-vc'}"),
                    sdm(2274, 1700000001000L, "VirtualMachine", "{'managerId': 'vc-pub', 'name': 'app-2', 'mor': "
                            + mor("VirtualMachine", "vm-2") + ", 'config': {'_typeName': 'VirtualMachineConfigInfo', "
                            + "'instanceUuid': '2274-2', 'hardware': {'_typeName': 'VirtualHardware', 'numCPU': 1, "
                            + "'memoryMB': 2048, 'device': []}}, 'runtime': {'_typeName': 'VirtualMachineRuntimeInfo', "
                            + "'connectionState': 'connected', 'powerState': 'poweredOn'}, "
                            + "'guest': {'_typeName': 'GuestInfo'}, 'summary': {}}"));
        } finally {
            System.clearProperty("policy.policy.enableEntityPublish");
            receiver.stop(0);
        }

        // The regex requires a bearer token, then a JSON body that starts with tenantId org-2274
        // and later names app-2. Every post must match, not just one.
        assertTrue(received.toString(), !received.isEmpty());
        for (String post : received) {
            assertTrue(post, post.matches("Bearer \\S+ \\{\"tenantId\":\"org-2274\",.*\"name\":\"app-2\",.*"));
        }
    }

    /** A VLAN network with more VM NICs than the threshold gets its topology stored on its runtime. */
    @Test
    public void topologyOfALargeVlanNetworkIsStoredOnItsRuntime() throws Exception {
        int customerId = 64;
        // the distributed switch on host-10 with a port of a VM's NIC each for 51 VMs, and its
        // portgroup at VLAN 10
        StringBuilder ports = new StringBuilder();
        // One port more than VNIC_COUNT_THRESHOLD, so the network's NIC count is over the
        // threshold. Port i connects VM vm-i's NIC 4000 on host-10 to portgroup dvportgroup-20;
        // the first entry gets no leading comma.
        for (int i = 0; i < GraphComputationProgram.VNIC_COUNT_THRESHOLD + 1; i++) {
            ports.append(i == 0 ? "" : ", ").append("{'key': '" + i + "', 'pgKey': 'dvportgroup-20', 'proxyHost': {'val': "
                    + "'host-10', 'type': 'HostSystem'}, 'connectee': {'connectedEntity': {'val': 'vm-" + i + "', 'type': "
                    + "'VirtualMachine'}, 'nicKey': '4000', 'nicType': 'vmVnic'}, 'state': {'linkUp': true}}");
        }
        String portgroup = VMwareModelUtils.getDVPGPortKeyGuid("dvportgroup-20", VC);
        // The network guid is built for the default fabric with VLAN 10, the vlanId the
        // portgroup's default port config gives below.
        String network = Layer2Utils.getLayer2NetworkGuid("default-layer2-fabric",
                ILayer2Network.BackingNetworkType.VLAN, "10");
        // The timestamps rise from manager to switch to portgroup, so each SDM is stored after
        // what it refers to.
        List<String> stores = List.of(
                sdm(customerId, 1700000000000L, "VCManager", "{'managerId': '" + VC + "', 'fqdn': '" + VC
                        + "', 'ipAddress': '192.0.2.10'}"),
                sdm(customerId, 1700000002000L, "VmwareDistributedVirtualSwitch", "{'managerId': '" + VC + "', 'name': "
                        + "'DSwitch', 'mor': " + mor("VmwareDistributedVirtualSwitch", "dvs-19") + ", 'dvs': {'managerId': '"
                        + VC + "', 'name': 'DSwitch', 'uuid': '50 2a', 'mor': {'val': 'dvs-19'}, 'host': [{'val': 'host-10', "
                        + "'type': 'HostSystem'}], 'port': [" + ports + "]}}"),
                sdm(customerId, 1700000003000L, "DistributedVirtualPortgroup", "{'managerId': '" + VC + "', 'name': "
                        + "'dvpg-web', 'mor': " + mor("DistributedVirtualPortgroup", "dvportgroup-20") + ", 'key': "
                        + "'dvportgroup-20', 'config': {'distributedVirtualSwitch': " + mor("VmwareDistributedVirtualSwitch",
                        "dvs-19") + ", 'defaultPortConfig': {'vlan': {'vlanId': 10}}}}"));
        // Starts the chain in order: three store programs, then the programs driven by the DVPG
        // create SDM, the key message, the VLAN spray message and the graph key of VLAN networks.
        SDMGraphRunner runner = runner(VcManagerConfigStoreProgram.class.getName() + "=VCManager",
                DistributedVirtualSwitchStoreConfigProgram.class.getName() + "=VmwareDistributedVirtualSwitch",
                DistributedVirtualPortgroupStoreConfigProgram.class.getName() + "=DistributedVirtualPortgroup",
                DVSProcessorProgram.class.getName() + "=" + DVSProcessorProgram.DVPG_CREATE_SDM_TYPE,
                VmwareL2CreationProgram.class.getName() + "=KeyMessage",
                Layer2NumberedNetworkInterfacesComputationProgram.class.getName() + "="
                        + Layer2MessageType.SPRAY_VLAN_L2_NETWORK.getMsgType(),
                GraphComputationProgram.class.getName() + "=GraphComputationProgram.K.VLAN_L2_NETWORK");
        // The stores must be run before the keys: the key-driven programs read what these SDMs
        // stored.
        runner.run(sdms(stores));
        // then the keys, sprayed after the stores: of the portgroup (its network is made), of the
        // network (the NICs of its ports are added) and the network's graph key
        long now = Clock.instance().getCurrentTimeMillis() + 1;
        // The portgroup key makes its network. The spray key adds the NICs of its ports. The graph
        // key computes the topology.
        runner.run(sdms(List.of(key("KeyMessage", customerId, ObjectType.DVPG, portgroup, now),
                key(Layer2MessageType.SPRAY_VLAN_L2_NETWORK.getMsgType(), customerId, ObjectType.VLAN_L2_NETWORK, network, now),
                key("GraphComputationProgram.K.VLAN_L2_NETWORK", customerId, ObjectType.VLAN_L2_NETWORK, network, now))));
        // Counts failures over both runs, so a program that fails on either the stores or the keys
        // fails here.
        assertEquals(0, runner.failures());

        // A session at Long.MAX_VALUE - 1 reads the newest version of each object.
        SessionUtils session = new SessionUtils(SessionFactory.getInstance().getVersionMaxTimeSession(store(),
                DataModelFactory.createFromResources(), Long.MAX_VALUE - 1, new ChangeEventQueue()));
        Layer2Network l2 = session.<Layer2Network>get(customerId, network, ObjectType.VLAN_L2_NETWORK,
                BaseCoreEntity.PropertyName._canonical.name()).get();
        // One NIC per port, so the count equals the number of ports built above.
        assertEquals(GraphComputationProgram.VNIC_COUNT_THRESHOLD + 1, l2.getVnics().size());
        VlanLayer2NetworkRuntime runtime = session.<VlanLayer2NetworkRuntime>get(customerId, network,
                ObjectType.VLAN_L2_NETWORK, BaseCoreEntity.PropertyName._runtime.name()).get();
        // The runtime must belong to the same network, shown by its name matching the canonical
        // object's.
        assertEquals(l2.getName(), runtime.getName());
        assertNotNull(runtime.getTopology());
    }

    /** A vCenter joins its management domain: the domain's update is stored as its change event. */
    @Test
    public void managementDomainChangeOfAVCenterIsStoredAsItsChangeEvent() throws Exception {
        int customerId = 65;
        SDMGraphRunner runner = runner(VcManagerConfigStoreProgram.class.getName() + "=VCManager",
                ChangeEventStoreProgram.class.getName() + "=com.pelvanix.model.change");
        // A single manager SDM. The change event store program picks up the change events the
        // manager store program produces.
        runner.run(sdms(List.of(sdm(customerId, 1700000000000L, "VCManager", "{'managerId': 'vc65.example.net', "
                + "'fqdn': 'vc65.example.net', 'ipAddress': '192.0.2.65'}"))));
        assertEquals(0, runner.failures());
        // the change of the domain's managers relates the vCenter to the event as well
        // (the event is closed at once: its versions are read)
        StringBuilder events = new StringBuilder();
        // Reads every EntityPropertiesChangeEvent of the customer in the _canonical group from
        // time 0, and all versions of each, so an event that was closed is still found.
        int type = ObjectType.EntityPropertiesChangeEvent.getNumber();
        for (Pair<Long, ConfigStore.ValueWithVersion<String>> event : store().getAllObjectsAt(customerId, type,
                BaseCoreEntity.PropertyName._canonical.name(), 0, ConfigStore.Indexable.INDEX).get()) {
            for (ConfigStore.ValueWithVersion<String> version : store().getVersionsBetween(new ConfigKey(customerId,
                    type, event.getLeft()), BaseCoreEntity.PropertyName._canonical.name(), 0, Long.MAX_VALUE).get()) {
                events.append(version.value).append('\n');
            }
        }
        // The pattern needs the text "Management Domain properties updated", then, with no '='
        // between, a relatedEntities list containing an entry that ends with object type 8.
        assertTrue(events.toString(), Pattern.compile("Management Domain properties updated[^=]*"
                + "\"relatedEntities\":\\[[^]]*\"objectType\":8\\}").matcher(events).find());
    }

    /** The open events of an intent impact their entities for the time they are open; archived ones do not. */
    @Test
    public void openEventsOfAnIntentImpactTheirEntities() throws Exception {
        int customerId = 66;
        long now = Clock.instance().getCurrentTimeMillis();
        // The intent is stored two hours back (7200000 ms), before the events that refer to it.
        ModelKey intent = ModelKey.create(customerId, ObjectType.INTENT, store().getOrCreateObjectId(customerId, "intent-66").get());
        ConfigStoreUtils.storeDenormObject(store(), intent, IntentDO.newBuilder().setModelKey(intent.getKey())
                .setIntentTypeId("EDGE_UPLINK_UTILISATION").setName("uplink-66").build(), now - 7200000);
        // the analytics engine's events of the intent, an hour ago, on VMs 6601 and 6602; the user archived the second
        ISession session = SessionFactory.getInstance().getInitTimeSession(store(), DataModelFactory.createFromResources(),
                now - 3600000, new ChangeEventQueue());
        // Two events, on VMs 6601 and 6602, both referring to the intent through their alert
        // config reference.
        for (int vm = 1; vm <= 2; vm++) {
            AnalyticsThresholdEvent event = new AnalyticsThresholdEvent();
            event.setObjectGuid("analytics-event-66-" + vm);
            event.setAlertConfigRef(new Reference(intent));
            event.addAnchorEntity(new Reference(ModelKey.create(customerId, ObjectType.VM, 6600 + vm)));
            event.setTimestampInMs(now - 3600000);
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), event, DebugContext.create("test"));
            // The second event is archived through the event state manager's key-value key, set
            // with version Long.MAX_VALUE, so it is archived at any read time.
            if (vm == 2) {
                store().getKeyValStore().set(customerId, EventStateManagerImpl.archivedKey(event.getModelKey()), "true",
                        Long.MAX_VALUE).get();
            }
        }
        SDMGraphRunner runner = runner(IntentImpactedEntitiesComputationProgram.class.getName() + "=com.pelvanix.model.intent");
        // The intent's key SDM on the intent type makes the program compute the impacted entities
        // of that intent.
        runner.run(sdms(List.of(key("com.pelvanix.model.intent", customerId, ObjectType.INTENT, "intent-66", now))));
        assertEquals(0, runner.failures());
        // The result is read at time now from the object whose guid GuidUtils derives from the
        // intent's model key.
        ImpactedEntities impacted = ConfigStoreUtils.<ImpactedEntities>retrieveDenormObjectAsync(store(), ModelKey.create(
                customerId, ObjectType.ANA_INTENT_IMPACTED_ENTITIES, store().getOrCreateObjectId(customerId,
                        GuidUtils.getImpactedEntitiesGuid(intent)).get()), ImpactedEntities.newBuilder(), now).get();
        // Only the open event's VM counts: the archived event on VM 6602 adds no entity.
        assertEquals(1, impacted.getImpactedEntitiesCount());
        assertEquals("66:1:6601", impacted.getImpactedEntities(0).getEntity().getModelKey());
        // The event opened an hour before now and is still open, so its duration is 3600000 ms.
        assertEquals(3600000, impacted.getImpactedEntities(0).getDuration());
    }

    /** A host that outlived its deleted vCenter is reported as the vCenter's child. */
    @Test
    public void hostThatOutlivedItsDeletedVCenterIsReported() throws Exception {
        int customerId = 67;
        // Stored eight hours back, so the deletion an hour later still lies in the past.
        long stored = Clock.instance().getCurrentTimeMillis() - 8 * 3600000L;
        SDMGraphRunner runner = runner(VcManagerConfigStoreProgram.class.getName() + "=VCManager",
                HostStoreConfigProgram.class.getName() + "=HostSystem");
        // The host SDM is a second after the manager's, under the same manager id, so the host is
        // stored as that manager's child.
        runner.run(sdms(List.of(sdm(customerId, stored, "VCManager", "{'managerId': 'vc67.example.net', 'fqdn': "
                        + "'vc67.example.net', 'ipAddress': '192.0.2.67'}"),
                sdm(customerId, stored + 1000, "HostSystem", "{'managerId': 'vc67.example.net', 'name': 'esx-67', 'mor': "
                        + mor("HostSystem", "host-67") + ", 'summary': {'runtime': {'connectionState': 'connected'}}}"))));
        // the user removes the vCenter an hour later; its host stays
        SessionUtils session = new SessionUtils(SessionFactory.getInstance().getVersionMaxTimeSession(store(),
                DataModelFactory.createFromResources(), Long.MAX_VALUE - 1, new ChangeEventQueue()));
        // The manager is looked up by its fqdn guid and the host by the guid VMwareModelUtils
        // builds from its mor value and manager id; the report keys are compared against both.
        ModelKey vc = session.getModelKey(customerId, "vc67.example.net", ObjectType.VC_MANAGER);
        ModelKey host = session.getModelKey(customerId, VMwareModelUtils.getObjectGuid("host-67", "vc67.example.net"),
                ObjectType.HOST);
        // Deletes only the manager's canonical group, an hour after it was stored; the host is
        // left stored.
        ConfigStoreUtils.delete(customerId, store(), vc, BaseCoreEntity.PropertyName._canonical.name(), stored + 3600000, false);
        // the check of the deleted managers, on the key producer's key of the type
        Configuration properties = SDMGraphRunner.readProperties(new File("examples/run.properties"));
        // PERSIST_REPORT makes the program store its report in the key-value store, where the test
        // reads it below.
        properties.setProperty("PERSIST_REPORT", true);
        SDMGraphRunner checker = new SDMGraphRunner(new PrintStream(output, true, "UTF-8"));
        // A separate runner with its own properties, so PERSIST_REPORT applies only to the
        // consistency program.
        checker.start(ParentChildConsistencyProgram.class.getName() + "=com.pelvanix.model.consistency.parentchild", properties);
        long now = Clock.instance().getCurrentTimeMillis();
        // The key message carries the object type name VC_MANAGER rather than a model key, making
        // the program check every manager of that type.
        checker.run(List.of(SelfDescribingMessageDO.newBuilder().setCustomerId(customerId).setSourceId("key-producer")
                .setTimestamp(now).setHashKey("VC_MANAGER").setType("com.pelvanix.model.consistency.parentchild")
                .addPayloads(KeyMessage.newBuilder().setKey("VC_MANAGER").setTimeinstant(now).build().toByteString()).build()));
        // Failures of both runners are summed, so a failure in either run fails the test.
        assertEquals(0, runner.failures() + checker.failures());
        // The report key combines the customer id, the check and the object type.
        ParentChildConsistencyReportDO report = ParentChildConsistencyReportDO.parseFrom(Base64.getDecoder().decode(
                store().getKeyValStore().get(customerId, "consistency_67_PARENT_CHILD_VC_MANAGER_report").get()));
        // The first association is the deleted manager, and its child list holds exactly the host.
        assertEquals(vc.getKey(), report.getAssociations(0).getParentKey());
        assertEquals(List.of(host.getKey()), report.getAssociations(0).getChildKeysList());
    }
}
