/*
 * Handles a TL pipeline trigger for one network snapshot by building a layout record for every
 * snapshot device that VfSnapshotUtils.displayDeviceInUI accepts, writing those devices, the links
 * between them and each region's members to a JSON file, running a Python layout script on that
 * file under a timeout, and then storing the layout records back. Links come from an interface
 * search, and only links whose two devices are both in the JSON are kept. This works through a
 * node-key set shared between the device and edge builders, so devices must be added before edges.
 * The script timeout, in seconds, comes from a text-format protobuf configuration read in the
 * constructor.
 */
package com.pelvanix.programs.veriflow;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.pelvanix.common.utils.ArkinFileUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.common.utils.StringUtils;
import com.pelvanix.datacontracts.ReferenceUI;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denorm.DenormEntity;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.denormalized.VeriflowRegionDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.veriflow.DeviceLayout;
import com.pelvanix.model.veriflow.NetworkSnapshot;
import com.pelvanix.model.veriflow.SnapshotDeviceData;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.vf.TopologyLayoutProgramConfig;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.snapshot.PipelineTrigger;
import com.pelvanix.snapshot.TriggerType;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;
import com.pelvanix.storage.utils.VfFileUtils;
import com.pelvanix.storage.utils.VfSnapshotUtils;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.joda.time.DateTimeZone;

public class TopologyLayoutProgram extends BaseSDMProcessor {
    /**
     * Default script path and configuration path, used when the matching system properties are not
     * set.
     */
    public static final String TOPO_PROGRAM_PATH = "/opt/vrni/policy-manager/create_topology_file.py";
    public static final String TOPO_CFG_FILE = "/home/ubuntu/build-target/policy-manager/TopologyLayoutProgram.configuration";
    /** System properties that override the layout script's path and the configuration file's. */
    public static final String SYS_PROP_TOPO_PROGRAM_PATH = "topology.layout.script.path";
    public static final String SYS_PROP_TOPO_CFG_FILE = "topology.layout.config.path";

    /**
     * Seconds the layout script may run before it is destroyed; the constructor rejects any value
     * that is not above zero.
     */
    public int topoTimeout;

    public TopologyLayoutProgram() {
        this(System.getProperty(SYS_PROP_TOPO_CFG_FILE, TOPO_CFG_FILE));
    }

    /**
     * A parse error is logged together with the file's text and rethrown as a RuntimeException. A
     * parsed timeout that is zero or below makes the precondition throw IllegalArgumentException,
     * so no instance exists without a usable timeout.
     */
    public TopologyLayoutProgram(String configFile) throws RuntimeException {

        final String data = CommonUtils.readFileOrEmpty(configFile);

        TopologyLayoutProgramConfig.Builder configBuilder = TopologyLayoutProgramConfig.newBuilder();
        try {
            TextFormat.merge(data, configBuilder);
        } catch (TextFormat.ParseException e) {
            logger.error("Error reading configuration file: {}\n\nWith data:\n{}", configFile, data, e);
            throw new RuntimeException(e);
        }

        final TopologyLayoutProgramConfig cfg = configBuilder.build();
        this.topoTimeout = cfg.getTopologyLayoutProgram().getTimeout();
        Preconditions.checkArgument(topoTimeout > 0, "Timeout must be > 0");
    }

    /**
     * Only the first payload is read, and it must be a PipelineTrigger of type TL. Absent is
     * returned only when the snapshot is missing. Otherwise the result is the list of output
     * messages, which nothing here adds to, so it is empty, including after a caught exception.
     */
    @Override
    public Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {
        logger.info("Snapshot lifecycle event type {}", inputSDM.getType());
        final ByteString payload = inputSDM.getPayloads(0);
        final List<SelfDescribingMessageDO> sdmList = new ArrayList<>();

        try {
            // Layouts are stored at the fixed timestamp 1 rather than at the snapshot's time.
            final long STORE_TIME = 1L;
            final PipelineTrigger tlTrig = PipelineTrigger.newBuilder().mergeFrom(payload).build();
            Preconditions.checkArgument(tlTrig.getTriggerType() == TriggerType.TL);
            final ModelKey snapMK = ModelKey.create(tlTrig.getSnapMK());
            final long snapTs = tlTrig.getSnapTs();
            // Blocks on the asynchronous lookup of the snapshot as it was at the trigger's
            // timestamp.
            final NetworkSnapshot snapshot = ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore, snapMK, NetworkSnapshot.class, snapTs).get();
            if(snapshot == null) {
                logger.error("Snapshot not found for key {} at ts {}", snapMK, snapTs);
                return Optional.absent();
            }
            final List<DeviceLayout> deviceList = generateDeviceLayoutList(snapshot);
            final int cid = snapMK.getCustomerId();
            // The script path can be overridden by a system property, while the coordinate and
            // JSON paths are per customer. A result of -1 means the file could not be built, the
            // script timed out, or an exception occurred.
            final int exitCode = generateTopologyFile(deviceList,
                    new ResourceManager(this.configStore, null, this.esClient),
                    snapMK.getCustomerId(), snapTs,
                    System.getProperty(SYS_PROP_TOPO_PROGRAM_PATH, TOPO_PROGRAM_PATH),
                    VfFileUtils.getOrCreateCoordinatesFilePath(cid),
                    VfFileUtils.getOrCreateTopologyJsonFilePath(cid),
                    this.topoTimeout);

            if (exitCode != 0) {
                logger.error("Topology algorithm failed for customer {} at time {}", cid, snapTs);
            }
            // Runs whatever the script's exit code is, so the layout records are stored even after
            // a failed or timed-out layout run.
            storeDeviceLayout(deviceList, this.configStore, STORE_TIME);

            return Optional.of(ImmutableList.copyOf(sdmList));

        } catch (Exception e) {
            logger.error("Exception occurred: {} with exception {}", e.getMessage(), e);
        }

        return Optional.of(ImmutableList.copyOf(sdmList));
    }

    /**
     * For each device that is displayed, returns the layout stored for it at the snapshot's time,
     * or a new layout for its object type when none is stored, in the snapshot's device order.
     * Returns null if any lookup throws.
     */
    public List<DeviceLayout> generateDeviceLayoutList(NetworkSnapshot snapshot) {
        try {
            List<SnapshotDeviceData> deviceDataSet = snapshot.getDevices();
            List<DeviceLayout> deviceList = new ArrayList<>();
            for (SnapshotDeviceData deviceData : deviceDataSet) {
                if (VfSnapshotUtils.displayDeviceInUI(deviceData)) {
                    ModelKey mk = deviceData.getDevice().getModelKey();
                    DeviceLayout deviceLayout = ConfigStoreUtils.retrieveLayoutObjectAsync(configStore, mk, DeviceLayout.class, snapshot.getSnapshotTs()).get();

                    if (deviceLayout == null) {
                        deviceLayout = new DeviceLayout(mk.getObjectType(), false);
                        deviceLayout.setModelKey(mk);
                        logger.info("deviceLayout mk: {}", deviceLayout.getModelKey().getKey());

                    }
                    deviceList.add(deviceLayout);
                }
            }
            return deviceList;
        } catch (Exception e) {
            logger.error("Exception occurred: {} with error {}", e.getMessage(), e);
        }
        return null;
    }

    /**
     * Selects interfaces that have a device, a peer port and a peer port device, and excludes
     * subtype 1110. Returns null when the search fails.
     */
    public DocIds getPortsWithProps(List<String> props, SearchUtils searchUtils, int customerId, long timestamp) {
        String query = "interface where device is set and peerport is set and peerportdevice is set and subtype != 1110";
        DocIds docIds = getSearchResult(searchUtils, query, new HashSet<>(props), customerId, timestamp);
        return docIds;
    }

    /**
     * Returns one map per physical link, with srcPort, srcDevice, dstPort and dstDevice
     * references, and keeps only links whose two devices are both in nodeMkList. Returns null on
     * any exception, including a null search result.
     */
    public List<Map<String, ReferenceUI>> getVeriflowTopologyEdges(Set<String> nodeMkList, ResourceManager resourceManager, int cusId, long timestamp) {
        try {
            // The order of these properties fixes the values[] indexes 0 to 5 read in the callback
            // below.
            List<String> props = new ArrayList<>();
            props.add("device.modelKey");
            props.add("device.name");
            props.add("peerPort.modelKey");
            props.add("peerPort.name");
            props.add("peerPortDevice.modelKey");
            props.add("peerPortDevice.name");
            SearchUtils searchUtils = new SearchUtils(resourceManager.getDataModel(), resourceManager.getSchema(),
                    resourceManager.getConfigStore(), resourceManager.getMetricStore(),
                    resourceManager.getEsClient(), true);
            DocIds docIds = getPortsWithProps(props, searchUtils, cusId, timestamp);
            // Edges are keyed by "device-port<--->peerPort-peerDevice"; an edge already present in the
            // reverse direction is skipped, so each link is kept once. Port keys are part of the key
            // since a device can have several links to the same peer device.
            Map<String, Map<String, ReferenceUI>> ret = new HashMap<>();

            docIds.docIdFieldsIter(props, (idx, cid, ot, oid, ts, name, values) -> {
                Map<String,ReferenceUI> propMap = new HashMap<>();

                // The interface document itself is the source port; its model key is rebuilt from
                // the document's customer id, object type and object id.
                String mk = ModelKey.create(cid, ot, oid).toString();

                logger.debug("TopologyLayoutProgram edge generate: nodes {}", nodeMkList.toString());
                propMap.put("srcPort", new ReferenceUI(mk, name));

                // Only the first value of each property set is used; an empty or missing set gives
                // null.
                String deviceMk = NullOrEmpty.isFalse(values[0]) ? values[0].iterator().next().toString() : null;
                String deviceName = NullOrEmpty.isFalse(values[1]) ? values[1].iterator().next().toString() : null;
                String peerPortMk = NullOrEmpty.isFalse(values[2]) ? values[2].iterator().next().toString() : null;
                String peerPortName = NullOrEmpty.isFalse(values[3]) ? values[3].iterator().next().toString() : null;
                String peerPortDeviceMk = NullOrEmpty.isFalse(values[4]) ? values[4].iterator().next().toString() : null;
                String peerPortDeviceName = NullOrEmpty.isFalse(values[5]) ? values[5].iterator().next().toString() : null;

                if (deviceMk != null) {
                    propMap.put("srcDevice", new ReferenceUI(deviceMk, deviceName));
                }

                if (peerPortMk != null) {
                    propMap.put("dstPort", new ReferenceUI(peerPortMk, peerPortName));
                }
                if (peerPortDeviceMk != null) {
                    propMap.put("dstDevice", new ReferenceUI(peerPortDeviceMk, peerPortDeviceName));
                }
                // A null device key fails the membership test, so an edge with an unknown device
                // on either side is dropped as well.
                if (!nodeMkList.contains(deviceMk) || !nodeMkList.contains(peerPortDeviceMk)) {
                    logger.debug("TopologyLayoutProgram edge generate: Unsupported devices found between"
                                    + "device name {} mk {} port {} and peer device name {} mk {} peer port {}.",
                            deviceName, deviceMk, mk, peerPortDeviceName, peerPortDeviceMk, peerPortMk);
                    // Ignore edges touching devices that are not among the nodes
                    propMap.clear();
                }
                if (!propMap.isEmpty()) {
                    // With port A on device D1 linked to port B on D2, A's document is stored as
                    // "D1-A<--->B-D2". B's document then builds the reverse key "D1-A<--->B-D2"
                    // for its check, finds it, and is skipped.
                    if (!ret.containsKey(peerPortDeviceMk + "-" + peerPortMk + "<--->" + mk + "-" + deviceMk)) {
                        ret.put(deviceMk + "-" + mk + "<--->" + peerPortMk + "-" + peerPortDeviceMk, propMap);
                    }

                }
                return true;
            });
            ArrayList<Map<String, ReferenceUI>> edges = new ArrayList<>(ret.values());

            return edges;
        } catch (Exception e) {
            CommonUtils.logException(logger, e, "Network topology edges request threw exception.");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs a filter-only query in UTC, marked as coming from a program, with the hit limits taken
     * from searchUtils. The query's "now" is set to the given timestamp, so results reflect that
     * point in time. Returns null if the search fails.
     */
    public DocIds getSearchResult(SearchUtils searchUtils, String query, Set<String> props, int cusId, long timestamp) {
        DocIds docIds = null;
        try {
            QueryContext context = QueryContext.createFilterOnlyContext(DateTimeZone.UTC);
            context.setQuerySource(QueryContext.QuerySource.PROGRAM);
            context.setMaxHitsFetchMk(searchUtils.getMaxHitsFetchMk());
            context.setMaxHitsNoMkPerShard(searchUtils.getMaxHitsNoMkPerShard());
            context.setNowTs(timestamp);
            SearchUtils.QueryResult e = searchUtils.runSearch(cusId, query, props, context).get();
            docIds = e.getDocIds();

        } catch (Exception e) {
            CommonUtils.logException(logger, e, "Network topology getSearchResult request threw exception.");
            e.printStackTrace();
        }
        return docIds;
    }

    /**
     * Stores each layout under its own model key's _layout property at the given timestamp and
     * passes the inherited changeEventQueue along. Because the loop sits inside the try, an
     * exception stops the remaining layouts from being stored.
     */
    public void storeDeviceLayout(List<DeviceLayout> deviceLayouts, ConfigStore configStore, long timestamp) {
        try {
            int dlSize = deviceLayouts.size();
            DeviceLayout dl;
            ModelKey mk;
            for (int i = 0; i < dlSize; i++) {
                // store each layout under its device's layout property
                dl = deviceLayouts.get(i);
                mk = dl.getModelKey();
                ConfigStoreUtils.store(mk, configStore, dl, BaseCoreEntity.PropertyName._layout.getName(), timestamp, false, changeEventQueue);
            }
        } catch (Exception e) {
            logger.error("Exception occurred in storeDeviceLayout: {} with error {}.",
                    e.getMessage(), e);
        }
    }


    /*
    *  @return -1 on failure or timeout, otherwise the exit code of the layout script
    * */
    public int generateTopologyFile(List<DeviceLayout> deviceList,
                                    ResourceManager resourceManager,
                                    int customerId,
                                    long timestamp,
                                    String scriptFile,
                                    String outputFile,
                                    String topoJsonFile,
                                    int timeout) {
        try {
            // Devices are built first because getDeviceArray fills the nodes set that getEdgeArray
            // filters links against.
            JsonObject topoObject = new JsonObject();
            Set<String> nodes = new HashSet<>();
            topoObject.add("devices", getDeviceArray(deviceList, resourceManager.getConfigStore(), timestamp, nodes));
            topoObject.add("edges", getEdgeArray(resourceManager, customerId, timestamp, nodes));
            topoObject.add("regions", getRegionObject(customerId, resourceManager.getConfigStore(), timestamp));

            Writer writer = new FileWriter(topoJsonFile);

            CommonUtils.getGsonBuilder().create().toJson(topoObject, writer);
            writer.close();

            // Runs the script with python3 and passes the JSON input, the customer id and the
            // coordinates output path.
            ProcessBuilder processBuilder = new ProcessBuilder("python3", scriptFile, "--topo", topoJsonFile,
                    "--cid", Integer.toString(customerId), "--out", outputFile);
            // The script's error output is read and logged with its output, so it fills no pipe either.
            processBuilder.redirectErrorStream(true);

            Process p = processBuilder.start();

            // Drains the merged output on its own thread while the main thread waits, so the
            // script cannot stall on a full pipe. It is a daemon thread, so it does not keep the
            // JVM alive if it is left running after a timeout.
            Thread outputReader = new Thread(() -> {
                try (BufferedReader bfr = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    // Print output at least once
                    String line = bfr.readLine();
                    logger.info("Topology layout algorithm output: {}", line);
                    // Read through the stream
                    while ((line = bfr.readLine()) != null) {
                        logger.info("Topology layout algorithm output: {}", line);
                    }
                } catch (Exception e) {
                    logger.error("Exception occurred while reading topology layout output: {}", e.getMessage());
                }
            });
            outputReader.setDaemon(true);
            logger.info("Topology layout algorithm starts:");
            outputReader.start();
            // The script's output is read and logged while it runs. On timeout, the script is
            // destroyed and -1 is returned.
            if(!p.waitFor(timeout, TimeUnit.SECONDS)) {
                logger.error("Topology layout algorithm times out after: {} seconds", timeout);
                p.destroyForcibly();
                return -1;
            }

            // Joining after the exit lets the reader finish logging the script's last lines before
            // the result is returned.
            int exitCode = p.exitValue();
            outputReader.join();

            // copy to the distributed file system when the default file system is not local
            if (!ArkinFileUtils.isDefaultLocalFS()) {
                try {
                    // The coordinates file is copied to the same path on the distributed file
                    // system. A copy failure is only logged and does not change the returned exit
                    // code.
                    ArkinFileUtils.copyLocalToDFS(outputFile, outputFile);
                } catch (Exception e) {
                    logger.error("Exception occurred while copying coordinate file to HDFS: {}", e.getMessage());
                }
            }
            VfFileUtils.setCoordinatesFilePermissionsAndGroup(outputFile);

            return exitCode;
        } catch (Exception e) {
            logger.error("Exception occurred while computing topology coordinates: {}", e.getMessage());
        }

        return -1;
    }

    /**
     * Emits one object per layout, with id as the model key string, the object type and the stored
     * name, or an empty string when no name is found. Each key is also added to nodes, which the
     * edge filter depends on.
     */
    public JsonArray getDeviceArray(List<DeviceLayout> deviceList, ConfigStore configStore, long timestamp, Set<String> nodes) throws Exception {
        JsonArray deviceArray = new JsonArray();
        for (DeviceLayout layout: deviceList) {
            JsonObject deviceObject = new JsonObject();
            deviceObject.addProperty("id", layout.getModelKey().getKey());
            deviceObject.addProperty("type", layout.getModelKey().getObjectType());
            String devName = ConfigStoreUtils.retrieveNameAsync(configStore, layout.getModelKey(), timestamp).get();
            deviceObject.addProperty("name", StringUtils.emptyForNull(devName));

            deviceArray.add(deviceObject);
            nodes.add(layout.getModelKey().getKey());
        }
        return deviceArray;
    }

    /**
     * Every kept edge has both device keys, because the node filter drops any edge without them.
     * Its device keys become source and target, and its port keys become the interface ids.
     */
    public JsonArray getEdgeArray(ResourceManager resourceManager, int customerId, long timestamp, Set<String> nodes) throws Exception {
        List<Map<String, ReferenceUI>> edges = getVeriflowTopologyEdges(nodes, resourceManager, customerId, timestamp);
        JsonArray edgeArray = new JsonArray();
        for (Map<String, ReferenceUI> edge: edges) {
            JsonObject edgeObject = new JsonObject();
            edgeObject.addProperty("source", edge.get("srcDevice").getModelKey());
            edgeObject.addProperty("target", edge.get("dstDevice").getModelKey());
            edgeObject.addProperty("source_interface_id", edge.get("srcPort").getModelKey());
            edgeObject.addProperty("target_interface_id", edge.get("dstPort").getModelKey());
            edgeArray.add(edgeObject);
        }
        return edgeArray;
    }

    /**
     * Builds an object that maps each region's model key to an array of its members' model keys,
     * using the latest VERIFLOW_REGION denorm entities at the timestamp. If an exception occurs,
     * the regions parsed before it are still returned.
     */
    public JsonObject getRegionObject(int customerId, ConfigStore configStore, long timestamp) {
        JsonObject regionObject = new JsonObject();
        try {
            Iterable<DenormEntity> regions = Lists.newArrayList(
                    ConfigStoreUtils.retrieveAllLatestAt(configStore, BaseCoreEntity.PropertyName._denorm.name(), ObjectType.VERIFLOW_REGION.getNumber(),
                            DenormEntity.class, timestamp, customerId));

            VeriflowRegionDO region;
            for (DenormEntity denormEntity : regions) {
                region = VeriflowRegionDO.newBuilder().mergeFrom(denormEntity.getMessage()).build();
                JsonArray memberArray = new JsonArray();
                for (ReferenceDO memberRef: region.getMembersList()) {
                    memberArray.add(memberRef.getModelKey());
                }
                regionObject.add(region.getModelKey(), memberArray);
            }

        } catch (Exception e) {
            logger.error("Network topology regions request threw exception {}", e.getMessage());
        }

        return regionObject;
    }

    /**
     * Counts interfaces whose device and peer device are both nodes, then halves the count. For
     * example, 3 links seen from 6 ports give 3, and an odd count such as 7 floors to 3. Returns 0
     * on any exception, including a failed search.
     */
    public int getVeriflowTopologyEdgeCount(Set<String> nodeMkList, SearchUtils searchUtils, int cusId, long timestamp) {
        try {
            List<String> props = new ArrayList<>();
            props.add("device.modelKey");
            props.add("peerPortDevice.modelKey");
            DocIds docIds = getPortsWithProps(props, searchUtils, cusId, timestamp);

            // A local class is used because a lambda cannot change a captured local counter.
            class EdgeCounter implements DocIds.DocIdFieldsConsumer {
                public int count = 0;
                @Override
                public boolean consume(int idx, int cid, int ot, long oid, long ts, String name, Set<Object>[] values) {
                    String deviceMk = NullOrEmpty.isFalse(values[0]) ? values[0].iterator().next().toString() : null;
                    String peerPortDeviceMk = NullOrEmpty.isFalse(values[1]) ? values[1].iterator().next().toString() : null;
                    if (nodeMkList.contains(deviceMk) && nodeMkList.contains(peerPortDeviceMk)) {
                        // each link is matched from both of its ports, hence the division by two below
                        count += 1;
                    }
                    return true;
                }
            }
            EdgeCounter counter = new EdgeCounter();
            docIds.docIdFieldsIter(props, counter);
            return counter.count / 2 ;
        } catch (Exception e) {
            CommonUtils.logException(logger, e, "Network topology edge count request threw exception.");
        }
        return 0;
    }
}
