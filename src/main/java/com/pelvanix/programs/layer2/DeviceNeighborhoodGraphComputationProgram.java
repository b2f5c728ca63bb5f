/*
 * For each customer, this builds layer-2 links between the switch ports of network devices and
 * hosts, then writes each port's single peer as its switch port base. It does this by turning each
 * device's link-layer neighbor entries into pairs of ports. scheduledExecute loads devices and
 * hosts into a hostname index and collects a set of neighbor MAC addresses.
 * processLinkLayerDiscoveryBasedConnections then resolves each neighbor entry through
 * getSwitchPort, getPortGuid and MAC matching, and records each link on both ports. It also merges
 * link deletions and additions held in the config store, and stores the ports that changed. A port
 * left with more than one candidate peer is not updated, stale links are cleared through
 * removeNeighbors, and changed PNIC ports yield trigger messages that the run returns.
 */
package com.pelvanix.programs.layer2;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.FutureUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.deploymentdef.DeploymentUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.cisco.core.CiscoN2KDevice;
import com.pelvanix.model.cisco.core.CiscoN5KDevice;
import com.pelvanix.model.cisco.core.DeviceNeighborInfo;
import com.pelvanix.model.cisco.core.aci.ACISwitch;
import com.pelvanix.model.cisco.core.ucs.CiscoFabricInterconnectDevice;
import com.pelvanix.model.cisco.core.ucs.CiscoFex;
import com.pelvanix.model.core.BaseCoreEntity.PropertyName;
import com.pelvanix.model.core.BaseDeviceEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.ILinkLayerNeighborDiscoverySupportingDevice;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.hp.HPInterconnect;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions;
import com.pelvanix.programs.utils.InventoryBasedFetcher;
import com.pelvanix.programs.utils.SwitchPortUtils;
import com.pelvanix.programs.veriflow.vmware.VeriflowVsphereProgramTriggerGenerator;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.VfConfigStoreUtils;
import com.pelvanix.storage.utils.VfSnapshotUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

public class DeviceNeighborhoodGraphComputationProgram extends BaseSDMProcessor {

    /**
     * Sentinel passed to getMacForMatching meaning the whole normalized address is compared rather
     * than a suffix.
     */
    private static final int MAC_FULL_MATCH = -1;
    /**
     * Number of trailing characters of the normalized address compared in the fallback match, e.g.
     * "4D5E" of "001A2B3C4D5E".
     */
    private static final int MAC_PART_MATCH = 4;

    /**
     * Sets up the links between the switch ports of devices and the switch ports of their neighbor devices.
     */
    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> scheduledExecute() throws Exception {
        logger.info("Start timed program to build L2 graph");
         
        // Taken once, so every customer's session in this run reads as of the same maximum version
        // time.
        long currentTime = Clock.instance().getCurrentTimeMillis();

        // Set the list of SDMs to be executed.
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();
         

        // loop over all customers
        for (Integer customerId : configStore.getCustomerStore().listCustomers().get()) {
            // Each customer gets its own session, helpers and collections, so hostname keys,
            // addresses and links never mix across customers.
            ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(configStore, dataModel, currentTime, changeEventQueue);
            SessionUtils sessionUtils = new SessionUtils(session);
            SwitchPortUtils switchPortUtils = new SwitchPortUtils(session, new SearchUtils(dataModel, StoreProgramLibrary.schema, configStore, metricStore, esClient, true));
            InventoryBasedFetcher inventoryBasedFetcher = new InventoryBasedFetcher(session, dataModel);

            CustomLayer2CreationService customL2CreationService = new CustomLayer2CreationService(session);

            // map to hold the hostnames.
            // Maintaining the hostname to deviceId map to be able to get the entities for the remote ports.
            ListMultimap<String, ModelKey> hostNameToDeviceMultiMap = ArrayListMultimap.create();

            // All the physical addresses of neighbor entities to be looked up. Set removes the dup entities which can happen via pnic mapping
            Set<String> remotePortPhysicalAddresses = new HashSet<>();

            // Set to hold entities for neightbor processing.
            Set<ModelKey> entityMKsForNeighborProcessing = new HashSet<>();

            // Stopped before the custom L2 creation below, so only collection and linking are
            // timed.
            Stopwatch stopwatch = Stopwatch.createStarted();

            // For each customer fetch L3Switch, N5K, N2K, ACISwitch, fabric interconnect and HP interconnect entities
            List<ListenableFuture<Iterable<CiscoL3SwitchDevice>>> futures = new ArrayList<>();
            // The L3 switch and N5K loads overlap, but getEntitiesFuture fetches each type's model
            // keys synchronously before returning, so only the entity loads run in parallel. Both
            // types end up in l3Switches, which is also handed to the custom L2 service.
            futures.add(getEntitiesFuture(session, sessionUtils, customerId, ObjectType.CISCO_L3SWITCH_DEVICE, PropertyName._canonical.name()));
            futures.add(getEntitiesFuture(session, sessionUtils, customerId, ObjectType.CISCO_N5K_DEVICE, PropertyName._canonical.name()));
            // successfulAsList lets the combined future succeed when one type's load fails, with
            // that slot arriving as a null element. The function flattens both lists into one and
            // drops null entities through CommonUtils.removeNulls.
            ListenableFuture<Iterable<CiscoL3SwitchDevice>> allFuture = Futures.transform(Futures.successfulAsList(futures),
                    new Function<List<Iterable<CiscoL3SwitchDevice>>, Iterable<CiscoL3SwitchDevice>>() {
                        @Override
                        public @Nullable Iterable<CiscoL3SwitchDevice> apply(@Nullable List<Iterable<CiscoL3SwitchDevice>> iterables) {
                            List<CiscoL3SwitchDevice> retVal = Lists.newArrayList();
                            for (Iterable<CiscoL3SwitchDevice> iterable : iterables) {
                                for (CiscoL3SwitchDevice l3SwitchDevice : CommonUtils.removeNulls(iterable)) {
                                    retVal.add(l3SwitchDevice);
                                }
                            }
                            return retVal;
                        }
                    });
            Future<Iterable<CiscoL3SwitchDevice>> l3DevicesFuture = FutureUtils.guavaFutureToAkkaFuture(allFuture);
            awaitFuture(l3DevicesFuture);
            // value().get() unwraps the completed Option and Try, and the last get() rethrows if
            // the load itself failed.
            Iterable<CiscoL3SwitchDevice> l3Switches = l3DevicesFuture.value().get().get();

            // L3 and N5K devices are indexed by hostname and contribute neighbor MACs. They are
            // also local entities whose own neighbor lists get processed.
            for (CiscoL3SwitchDevice dev : l3Switches) {
                addToHostnameToDeviceMap(ModelUtils.getHostnameKeys(dev.getHostname()), dev, hostNameToDeviceMultiMap);
                addRemotePortPhysicalAddresses(dev, remotePortPhysicalAddresses);
                entityMKsForNeighborProcessing.add(dev.getModelKey());
            }

            Future<Iterable<CiscoN2KDevice>> n2kDevicesFuture = FutureUtils
                    .guavaFutureToAkkaFuture(getEntitiesFuture(session, sessionUtils, customerId, ObjectType.CISCO_N2K_DEVICE, PropertyName._canonical.name()));
            awaitFuture(n2kDevicesFuture);
            Iterable<CiscoN2KDevice> n2kSwitches = n2kDevicesFuture.value().get().get();

            // N2K devices are indexed by name and contribute neighbor MACs, but they are not added
            // to entityMKsForNeighborProcessing. They only serve as the remote end of links
            // reported by other devices.
            for (CiscoN2KDevice dev : n2kSwitches) {
                addToHostnameToDeviceMap(ModelUtils.getHostnameKeys(dev.getName()), dev, hostNameToDeviceMultiMap);
                addRemotePortPhysicalAddresses(dev, remotePortPhysicalAddresses);
            }

            Future<Iterable<ACISwitch>> aciSwitchesFuture = FutureUtils
                    .guavaFutureToAkkaFuture(getEntitiesFuture(session, sessionUtils, customerId, ObjectType.ACI_SWITCH, PropertyName._canonical.name()));
            awaitFuture(aciSwitchesFuture);
            Iterable<ACISwitch> aciSwitches = aciSwitchesFuture.value().get().get();

            // ACI switches are indexed by name and are also processed as local entities.
            for (ACISwitch dev : aciSwitches) {
                addToHostnameToDeviceMap(ModelUtils.getHostnameKeys(dev.getName()), dev, hostNameToDeviceMultiMap);
                addRemotePortPhysicalAddresses(dev, remotePortPhysicalAddresses);
                entityMKsForNeighborProcessing.add(dev.getModelKey());
            }

            Future<Iterable<CiscoFabricInterconnectDevice>> fabricInterconnectDevices = FutureUtils
                    .guavaFutureToAkkaFuture(getEntitiesFuture(session, sessionUtils, customerId, ObjectType.CISCO_FABRICINTERCONNECT_DEVICE, PropertyName._canonical.name()));
            awaitFuture(fabricInterconnectDevices);
            Iterable<CiscoFabricInterconnectDevice> fabricInterconnects = fabricInterconnectDevices.value().get().get();

            // Fabric interconnects, like N2K devices, are only remote targets: they are indexed by
            // hostname but not processed as local entities.
            for (CiscoFabricInterconnectDevice fi : fabricInterconnects) {
                addToHostnameToDeviceMap(ModelUtils.getHostnameKeys(fi.getHostname()), fi, hostNameToDeviceMultiMap);
                addRemotePortPhysicalAddresses(fi, remotePortPhysicalAddresses);
            }

            Future<Iterable<HPInterconnect>> hpInterconnectDevices = FutureUtils
                    .guavaFutureToAkkaFuture(getEntitiesFuture(session, sessionUtils, customerId, ObjectType.HP_INTERCONNECT, PropertyName._canonical.name()));
            awaitFuture(hpInterconnectDevices);
            Iterable<HPInterconnect> hpInterconnects = hpInterconnectDevices.value().get().get();

            // HP interconnects are indexed by hostname and are also processed as local entities.
            for (HPInterconnect hpInterconnect : hpInterconnects) {
                addToHostnameToDeviceMap(ModelUtils.getHostnameKeys(hpInterconnect.getHostname()), hpInterconnect, hostNameToDeviceMultiMap);
                addRemotePortPhysicalAddresses(hpInterconnect, remotePortPhysicalAddresses);
                entityMKsForNeighborProcessing.add(hpInterconnect.getModelKey());
            }

            // add every host's entity name and os hostname to the multimap and collect its neighbor port addresses
            Set<ModelKey> hostMks = inventoryBasedFetcher.getAllModelKeys(customerId, ObjectType.HOST);
            logger.info("Total no. of hosts mks: {}", hostMks.size());

            // Adds each host's name keys, neighbor MACs and model key to the same three
            // collections the device loops filled.
            processHosts(remotePortPhysicalAddresses, hostNameToDeviceMultiMap, entityMKsForNeighborProcessing, hostMks, session);

            // Now that remote port Ids are collected, get switch port model keys for these remote port physical addresses
            Map<String, String> physicalAddressToSwitchPortModelKeyMap = new HashMap<String, String>();
            // The bulk lookup runs only when some neighbor reported a MAC-form port ID. The map it
            // fills drives the MAC fallback during neighbor processing.
            if (!remotePortPhysicalAddresses.isEmpty()) {
                // look up switchports for these physical addresses. This will set physicalAddressToSwitchPortModelKeyMap
                logger.info("{} ports to lookup using physical addresses", remotePortPhysicalAddresses.size());
                physicalAddressToSwitchPortModelKeyMap.putAll(switchPortUtils.getPhysicalAddressToSwitchPortModelKeysMap(customerId, 
                        remotePortPhysicalAddresses));
                logger.info("mac to sp map populated with size {}", physicalAddressToSwitchPortModelKeyMap.size());
            }

            // hostnameToDevice map has one or multiple mks for every remote device identifier. We need one single key for every remote device identifier.
            Map<String, ModelKey> hostNameToDeviceMap = removeDuplicateEntries(hostNameToDeviceMultiMap);

            // Trigger messages for changed PNIC ports accumulate across all customers into the
            // single result of this run.
            sdms.addAll(processLinkLayerDiscoveryBasedConnections(entityMKsForNeighborProcessing, hostNameToDeviceMap, customerId,
                    session, sessionUtils, switchPortUtils, physicalAddressToSwitchPortModelKeyMap));

            stopwatch.stop();
            logger.info("Time taken for Neighborhood graph computation for customer {} is {} millis", customerId, stopwatch.elapsed(TimeUnit.MILLISECONDS));

            // Each customer has separate l3 switches. Pass all the l3 switches to the custom layer 2 creation service.
            customL2CreationService.createCustomL2ForConnectedRoutedPorts(customerId, l3Switches, hostNameToDeviceMap);
        }
        // With no customers the result is present but empty.
        return Optional.of(ImmutableList.copyOf(sdms));
    }

    /**
     * Loads every host concurrently, with at most 100 tasks outstanding, then merges the results
     * on the calling thread. This means the shared, unsynchronized collections are written from
     * one thread only. A host missing from the session yields a null HostInfo and is skipped. Any
     * task that throws makes allAsList fail, and the exception propagates out of scheduledExecute.
     */
    private void processHosts(Set<String> remotePortPhysicalAddresses, ListMultimap<String, ModelKey> hostNameToDeviceMultiMap,
            Set<ModelKey> entityMKsForNeighborProcessing, Set<ModelKey> hostMks, ISession session) throws Exception {
        // At most batchSize hosts are fetched concurrently
        int batchSize = 100;
        Semaphore semaphore = new Semaphore(batchSize);
        List<ListenableFuture<HostInfo>> futures = new ArrayList<>();
        for (ModelKey hostMk : hostMks) {
            // Blocks submission once 100 tasks are pending. An interruption here throws
            // InterruptedException out of the method.
            semaphore.acquire(1);
            ListenableFuture<HostInfo> f = executor.submit(() -> {
                try {
                    HostInfo host2HostNamesPair = Futures.transform(
                            session.get(hostMk, PropertyName._canonical.name()),
                            new Function<Object, HostInfo>(){

                                @Override
                                public @Nullable HostInfo apply(@Nullable Object hostData) {
                                    HostData host = (HostData) hostData;
                                    // Returning null instead of throwing lets a vanished host be
                                    // dropped without failing the whole batch.
                                    if(null == host){
                                        logger.warn("Host with mk : {} not found", hostMk);
                                        return null;
                                    }
                                    // Keys from the entity name and the OS hostname are merged
                                    // into one ordered set, so a host whose two names produce the
                                    // same key indexes that key once.
                                    LinkedHashSet<String> hostNameKeys = ModelUtils.getHostnameKeys(host.getName());
                                    hostNameKeys.addAll(ModelUtils.getHostnameKeys(host.getOSHostName()));
                                    Set<String> neighborPortPhysicalAddresses = getAllRemotePortPhysicalAddresses(host.getNeighbors());
                                    return new HostInfo(hostNameKeys, neighborPortPhysicalAddresses, host.getModelKey(), host.getObjectGuid());
                                }
                            },
                            MoreExecutors.directExecutor()).get(); // blocks until the host is processed
                    return host2HostNamesPair;
                }
                catch (Exception e) {
                    logger.error("Error while processing host: {}, Error: ", hostMk, e);
                    // Rethrowing marks this host's future failed, which makes allAsList at the
                    // merge step fail for all hosts.
                    throw e;
                }
            });
            // Releasing in a completion listener frees the permit on success, failure or
            // cancellation alike.
            f.addListener(() -> semaphore.release(1), MoreExecutors.directExecutor());
            futures.add(f);
        }
        
        // allAsList keeps submission order, and its get waits for every host before merging
        // begins.
        List<HostInfo> hostInfos = Futures.allAsList(futures).get();
        
        for (HostInfo result : hostInfos) {
            if(null != result){
                Set<String> neighborPortPhysicalAddresses = result.neighborPortPhysicalAddresses;
                LinkedHashSet<String> hostNameKeys = result.hostNameKeys;
                ModelKey modelKey = result.modelKey;
                String objGuid = result.objGuid;
                addToHostnameToDeviceMap(hostNameKeys, modelKey, objGuid, hostNameToDeviceMultiMap);
                remotePortPhysicalAddresses.addAll(neighborPortPhysicalAddresses);
                entityMKsForNeighborProcessing.add(modelKey);
            }
        }
    }

    /**
     * Waits at most 50 seconds for a load. A timeout or failed future is logged and rethrown
     * unchecked: RuntimeExceptions as they are, checked ones wrapped. This ends the whole
     * scheduled run. Callers read the result from the future afterwards.
     */
    private void awaitFuture(Future future) {
        try {
            Await.result(future, Duration.create(50, TimeUnit.SECONDS));
            return;
        } catch (Exception ex) {
            logger.error("Timeout occured in DeviceNeighborhoodGraphComputationProgram", ex);
            Throwables.propagateIfInstanceOf(ex, RuntimeException.class);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Entities that do not report link-layer neighbors contribute no addresses.
     */
    private void addRemotePortPhysicalAddresses(IEntity entity, Set<String> remotePortPhysicalAddresses) {
        if (!(entity instanceof ILinkLayerNeighborDiscoverySupportingDevice)) {
            return;
        }
        Set<DeviceNeighborInfo> neighbors = ((ILinkLayerNeighborDiscoverySupportingDevice) entity).getNeighbors();
        remotePortPhysicalAddresses.addAll(getAllRemotePortPhysicalAddresses(neighbors));
    }

    /**
     * Get the unique identifiers used in neighbors which are mac addresses
     * @param neighbors
     * @return all the remote port identifiers which are mac addresses
     */
    private Set<String> getAllRemotePortPhysicalAddresses(Set<DeviceNeighborInfo> neighbors) {
        Set<String> neighborPortIds = new HashSet<String>();
        for (DeviceNeighborInfo neighborInfo : neighbors) {
            // Only MAC-shaped port IDs are kept, since only those can be resolved by physical
            // address. Other IDs can be resolved only through the remote device's hostname.
            if (ModelUtils.isMacAddress(neighborInfo.getNeighborPortId())) {
                neighborPortIds.add(neighborInfo.getNeighborPortId());
            }
        }
        return neighborPortIds;
    }

    private void addToHostnameToDeviceMap(LinkedHashSet<String> hostnameKeys, IEntity entity, ListMultimap<String, ModelKey> hostNameToDeviceMultiMap) {
        addToHostnameToDeviceMap(hostnameKeys, entity.getModelKey(), entity.getObjectGuid(), hostNameToDeviceMultiMap);
    }

    /**
     * Every key of the entity maps to its model key, except the literal "localhost". That key is
     * never indexed, so a neighbor entry naming localhost cannot resolve to a device by hostname.
     */
    private void addToHostnameToDeviceMap(LinkedHashSet<String> hostnameKeys, ModelKey modelKey, String objGuid, ListMultimap<String, ModelKey> hostNameToDeviceMultiMap) {
        for (String hostnameKey : hostnameKeys) {
            if ("localhost".equals(hostnameKey)) {
                logger.info("Not adding localhost as a hostname key for entity {}", objGuid);
            } else {
                hostNameToDeviceMultiMap.put(hostnameKey, modelKey);
            }
        }
    }

    /**
     * Keeps only the hostname keys that map to exactly one entry. A key with several entries is
     * logged and dropped entirely rather than resolved to an arbitrary one. Example: if "sw1" was
     * indexed for both a switch and a host, "sw1" is absent from the result, and neighbor entries
     * naming it must fall back to MAC lookup. ArrayListMultimap keeps repeated pairs, so the same
     * model key put twice also counts as several entries.
     */
    private Map<String, ModelKey> removeDuplicateEntries(ListMultimap<String, ModelKey> hostNameToDeviceMultiMap) {
        Map<String, ModelKey> hostNameToDeviceMap = new HashMap<String, ModelKey>();
        for (String hostnameKey : hostNameToDeviceMultiMap.keySet()) {
            List<ModelKey> entities = hostNameToDeviceMultiMap.get(hostnameKey);
            if (entities.size() > 1) {
                StringBuilder sb = new StringBuilder();
                for (ModelKey entity : entities) {
                    sb.append(entity.getKey()).append(" ");
                }
                logger.error("Found multiple devices {} with same hostnameKey {}", sb.toString(), hostnameKey);
            } else {
                // keySet only holds keys with at least one value, so index 0 always exists here.
                hostNameToDeviceMap.put(hostnameKey, entities.get(0));
            }
        }
        return hostNameToDeviceMap;
    }

    /**
     * Runs in three phases. Phase one submits one executor task per local entity; the tasks share
     * a synchronized multimap from port key to peer references, and a concurrent map from port key
     * to the first SwitchPort object fetched. Tasks may already clear stale links through
     * removeNeighbors. Phase two applies stored link deletions and then additions. Phase three
     * sets a port's base only when that port has exactly one peer.
     */
    private List<SelfDescribingMessageDO> processLinkLayerDiscoveryBasedConnections(Set<ModelKey> entityMKs, Map<String, ModelKey> hostnameToDeviceMap, int customerId,
            ISession session, SessionUtils sessionUtils, SwitchPortUtils switchPortUtils, Map<String, String> physicalAddressToSwitchPortModelKeyMap) {
        // This multimap holds Switch Port Model Key Strings as keys and set of References to peer ports as values.
        SetMultimap<String, Reference> switchPortToPeerPortReferenceMultimap = Multimaps.synchronizedSetMultimap(HashMultimap.create());
        ConcurrentHashMap<String, SwitchPort> switchPortKeyToObjectMap = new ConcurrentHashMap<String, SwitchPort>();

        List<ListenableFuture> processFutures = new ArrayList<ListenableFuture>();

        // Local entities are fetched on the calling thread. A missing entity, or one without
        // neighbor support, is skipped before any task is submitted.
        for (ModelKey localEntityMK : entityMKs) {
            IEntity localEntity = getEntity(session, localEntityMK);
            if (null == localEntity ||
                    !(localEntity instanceof ILinkLayerNeighborDiscoverySupportingDevice)) {
                continue;
            }
            processFutures.add(executor.submit(() -> {
                logger.info("Processing Neighbors for {}({})", localEntity.getObjectGuid(), localEntity.getModelKey().getKey());
                Set<DeviceNeighborInfo> neighbors = ((ILinkLayerNeighborDiscoverySupportingDevice) localEntity).getNeighbors();

                // Each neighbor entry is handled on its own. Its exceptions are caught at the end
                // of the loop body, so one bad entry never stops the rest of this entity's
                // neighbors.
                for (DeviceNeighborInfo neighborInfo : neighbors) {
                    try {
                        SwitchPort remoteSwitchPort = null;
                        String remoteDeviceId = neighborInfo.getDeviceId();
                        String remotePortId = neighborInfo.getNeighborPortId();

                        logger.info("local port {}, remote device {} port {}", neighborInfo.getLocalPortId(), neighborInfo.getDeviceId(),
                                neighborInfo.getNeighborPortId());

                        IEntity remoteEntity = null;
                        // Device IDs are treated as hostnames: trimmed, lowercased and expanded
                        // into the same key forms used when indexing. The keys are then tried in
                        // order until one maps to a device that still loads.
                        if (NullOrEmpty.isFalse(remoteDeviceId)) {

                            // try to find corresponding entity

                            // remoteDeviceId is going to be a hostname. Fetch device Ids corresponding to this hostname from the hostnameToDeviceMap
                            remoteDeviceId = remoteDeviceId.trim().toLowerCase();
                            LinkedHashSet<String> remoteDeviceHostnameKeys = ModelUtils.getHostnameKeys(remoteDeviceId);

                            for (String remoteDeviceHostnameKey : remoteDeviceHostnameKeys) {
                                // A key absent from the deduplicated map gives a null model key,
                                // which getEntity turns into null, so the loop moves on to the
                                // next key.
                                remoteEntity = getEntity(session, hostnameToDeviceMap.get(remoteDeviceHostnameKey));

                                if (null != remoteEntity) {
                                    break;
                                }
                            }

                            if (null == remoteEntity) {
                                StringBuilder sb = new StringBuilder();
                                for (String remoteDeviceHostnameKey : remoteDeviceHostnameKeys) {
                                    sb.append(remoteDeviceHostnameKey).append(" ");
                                }
                                logger.error("No device found in hostnameToDeviceMap matching {} for local device {}({})", sb.toString(),
                                        localEntity.getObjectGuid(), localEntity.getModelKey().getKey());
                            } else {
                                // The port is looked up first with the reported ID, and only if
                                // that fails with the vendor-specific variant from
                                // getSwitchPortCustom.
                                remoteSwitchPort = getSwitchPort(remotePortId, remoteEntity, customerId, session, sessionUtils);
                                logger.info("remoteentity is: {}, remote switch port {}", remoteEntity, remoteSwitchPort);
                                if (remoteSwitchPort == null)
                                    remoteSwitchPort = getSwitchPortCustom(remotePortId, remoteEntity, customerId, session, sessionUtils);
                            }
                        }
                        // If entity not found or port not found on entity, try to match entity and port using port mac address, remotePortId is mac address
                        if (null == remoteSwitchPort && ModelUtils.isMacAddress(remotePortId)) {
                            // Reached when the hostname route failed at either step and the remote
                            // port ID is a MAC. The port comes from the prebuilt address map, and
                            // remoteEntity is replaced by the device that port references, so the
                            // skip check below sees the port's actual owner.
                            remoteSwitchPort = switchPortUtils.findSwitchPortByPhysicalAddressFromMap(customerId, remotePortId, physicalAddressToSwitchPortModelKeyMap);
                            if (null != remoteSwitchPort) {
                                Reference remoteEntityRef = remoteSwitchPort.getDevice();
                                remoteEntity = session.get(remoteEntityRef.getModelKey(), PropertyName._canonical.name()).get();
                            }
                        }

                        // Without a remote port the entry yields no link, and the local port is
                        // not even looked up.
                        if (null == remoteSwitchPort) {
                            logger.error("could not resolve remoteswitchport using neighborInfo {}. Local device is {}", neighborInfo, localEntity.getObjectGuid());
                            continue;
                        }

                        String localPortId = neighborInfo.getLocalPortId();
                        // The local port goes through the same resolution as the remote side,
                        // including the catalyst ID form and MAC matching, but not the Juniper
                        // fallback.
                        SwitchPort localSwitchPort = getSwitchPort(localPortId, localEntity, customerId, session, sessionUtils);

                        if (null == localSwitchPort || null == remoteSwitchPort) {
                            logger.error("Problem creating edge between {} and {}", localPortId, remotePortId);
                            if (null == localSwitchPort) {
                                logger.error("Couldnt not find local port {} for local device {}", localPortId, localEntity.getModelKey().getKey());
                            }
                            if (null == remoteSwitchPort) {
                                logger.error("Couldnt not find remote port {} for remote device {}", remotePortId, null == remoteEntity ? remoteDeviceId : remoteEntity.getModelKey().getKey());
                            }
                        } else {
                            // Canonical references are what gets compared with existing switch
                            // port bases and later stored as the new base.
                            Reference localPortRef = Reference.createCanonicalRef(localSwitchPort);
                            Reference remotePortRef = Reference.createCanonicalRef(remoteSwitchPort);
                            // add the entities to switchPortToPeerPortReferenceMultimap.

                            boolean skipSettingSwitchportbases = shouldSkipUpdatingSwitchPortBases(localEntity, remoteEntity)
                                    || shouldSkipUpdatingSwitchPortBases(remoteEntity, localEntity);

                            // Checking both argument orders means a link between a host and a
                            // fabric interconnect, in either direction, never enters the multimap
                            // and is never written. A kept link is recorded on both ports. A port
                            // reported with two different peers therefore ends up with two
                            // references and is not updated in phase three.
                            if (!skipSettingSwitchportbases) {
                                String localSwitchPortKey = localSwitchPort.getModelKey().getKey();
                                // putIfAbsent keeps the first SwitchPort instance fetched for a
                                // key. Phase three modifies and stores that same instance.
                                switchPortKeyToObjectMap.putIfAbsent(localSwitchPortKey, localSwitchPort);
                                switchPortToPeerPortReferenceMultimap.put(localSwitchPortKey, remotePortRef);

                                String remoteSwitchPortKey = remoteSwitchPort.getModelKey().getKey();
                                switchPortKeyToObjectMap.putIfAbsent(remoteSwitchPortKey, remoteSwitchPort);
                                switchPortToPeerPortReferenceMultimap.put(remoteSwitchPortKey, localPortRef);

                                logger.info("adding local to remote {}, {} and remote to local {}, {} to multimap", localSwitchPortKey, remotePortRef, remoteSwitchPortKey,
                                        localPortRef);
                                
                                // remove the existing neighbors for any switch port. New ones should be linked
                                if (localSwitchPort.getSwitchPortBase() != null && !localSwitchPort.getSwitchPortBase().equals(remotePortRef)) 
                                    removeNeighbors(localSwitchPort.getModelKey(), localSwitchPort.getSwitchPortBase().getModelKey(), session);
                                
                                // An existing base that points elsewhere is unlinked at once on
                                // both sides through removeNeighbors. That call stores the ports
                                // immediately while other tasks are still running. The new base is
                                // written only in phase three.
                                if (remoteSwitchPort.getSwitchPortBase() != null && !remoteSwitchPort.getSwitchPortBase().equals(localPortRef)) 
                                    removeNeighbors(remoteSwitchPort.getModelKey(), remoteSwitchPort.getSwitchPortBase().getModelKey(), session);
                            }
                        }
                    } catch (Exception e1) {
                        String message1 = String.format(
                                "Exception occured while trying to process neighborInfo %s for local device %s .Exception message is %s",
                                neighborInfo, localEntity.getObjectGuid(), e1.getMessage());
                        logger.error(message1, e1);
                    }
                }
            }));
        }
        
        try {
            // Waits for every task without failing when one does. The raw cast only adapts the
            // untyped list. Per-neighbor errors are already caught inside the tasks, so a failure
            // reported here comes from outside the neighbor loop.
            Futures.successfulAsList((List) processFutures).get();
        } catch (Exception ex) {
            logger.error("Error in fetching neighbors", ex);
        }

        List<Pair<String, String>> peerPortLinksFromTIForAddition;
        List<Pair<String, String>> peerPortLinksFromTIForDeletion;
        // Stored link lists are read only when DeploymentUtils reports the feature as enabled.
        // Otherwise both lists are empty and only discovered links are applied.
        if (DeploymentUtils.isVeriflowEnabled()) {
            peerPortLinksFromTIForAddition = VfConfigStoreUtils.getActiveLinksFromTI(configStore, customerId);
            peerPortLinksFromTIForDeletion = VfConfigStoreUtils.getDeletedLinksFromTI(configStore, customerId);
        } else {
            peerPortLinksFromTIForAddition = new ArrayList<>();
            peerPortLinksFromTIForDeletion = new ArrayList<>();
        }

        // process TI links for deletion first
        for (Pair<String, String> portPair : CollectionUtils.emptyIfNull(peerPortLinksFromTIForDeletion)) {
            try {
                logger.info("Processing TI Links For Deletion {} {}", portPair.getLeft(), portPair.getRight());
                String port1MK = portPair.getLeft();
                if (!ModelKey.isModelKey(port1MK)) {
                    continue;
                }
                String port2MK = portPair.getRight();
                if (!ModelKey.isModelKey(port2MK)) {
                    continue;
                }

                Set<Reference> port1Peers = switchPortToPeerPortReferenceMultimap.get(port1MK);
                if (port1Peers != null && port1Peers.contains(new Reference(new ModelKey(port2MK)))) {
                    // the link marked for deletion was also found by the neighbor logic. Lets retain this link
                    continue;
                }
                this.removeNeighbors(new ModelKey(port1MK), new ModelKey(port2MK), session);
            } catch (Exception e) {
                logger.error("Exception trying to remove TI port pair {} {} ", portPair.getLeft(), portPair.getRight(), e);
            }
        }
        
        // After processing, the stored deletion list is overwritten with an empty list under the
        // snapshot's deleted-links key, so entries skipped above are discarded too. A failure to
        // clear is only logged.
        if(NullOrEmpty.isFalse(peerPortLinksFromTIForDeletion)) {
            // clear TI links for deletion
            try {
                final ModelKey snapMK = VfSnapshotUtils.getSnapshotMk(customerId, configStore);
                VfConfigStoreUtils.storeLinksFromTI(configStore, customerId, new ArrayList<>(), VfConfigStoreUtils.getKeyForDeletedTILinks(snapMK));
            } catch (Exception e) {
                logger.error("Exception clearing TI port pairs for deletion ", e);
            }
        }
        
        
        if (NullOrEmpty.isFalse(peerPortLinksFromTIForAddition)) {
            for (Pair<String, String> portPair : peerPortLinksFromTIForAddition) {
                try {
                    logger.info("Processing TI Links For Addition {} {}", portPair.getLeft(), portPair.getRight());
                    String port1MK = portPair.getLeft();
                    if (!ModelKey.isModelKey(port1MK)) {
                        continue;
                    }
                    String port2MK = portPair.getRight();
                    if (!ModelKey.isModelKey(port2MK)) {
                        continue;
                    }

                    // A stored link is added only when neither port already has a peer in the
                    // multimap, so discovered links take precedence. Example: if discovery paired
                    // P1 with P3, a stored pair P1–P2 is skipped. Since added pairs go into the
                    // same multimap, a later stored pair sharing a port with an earlier one is
                    // skipped as well.
                    if (switchPortToPeerPortReferenceMultimap.containsKey(port1MK) || switchPortToPeerPortReferenceMultimap.containsKey(port2MK)) {
                        logger.info("NOT adding pair {} {} to multimap from TI Links", port1MK, port2MK);
                        continue;
                    }
                    ModelKey leftMK = new ModelKey(port1MK);
                    ModelKey rightMK = new ModelKey(port2MK);

                    IEntity leftEntity = getEntity(session, leftMK);
                    IEntity rightEntity = getEntity(session, rightMK);

                    if (null == leftEntity) {
                        logger.info("Unable to find left switch port for {}. Skipping addition to switchPortToPeerPortReferenceMultimap", leftMK);
                        continue;
                    }

                    if (null == rightEntity) {
                        logger.info("Unable to find right switch port for {}. Skipping addition to switchPortToPeerPortReferenceMultimap", rightMK);
                        continue;
                    }

                    // A model key naming something other than a switch port makes this cast throw
                    // ClassCastException. The catch below logs it and the pair is skipped.
                    SwitchPort leftSwitchPort = (SwitchPort) leftEntity;
                    SwitchPort rightSwitchPort = (SwitchPort) rightEntity;

                    logger.info("Adding {} & {} ports to switchPortKeyToObjectMap", port1MK, port2MK);
                    switchPortKeyToObjectMap.putIfAbsent(port1MK, leftSwitchPort);
                    switchPortKeyToObjectMap.putIfAbsent(port2MK, rightSwitchPort);

                    // These references are built from bare model keys, not through
                    // Reference.createCanonicalRef as discovered links are.
                    switchPortToPeerPortReferenceMultimap.put(port1MK, new Reference(new ModelKey(port2MK)));
                    switchPortToPeerPortReferenceMultimap.put(port2MK, new Reference(new ModelKey(port1MK)));
                    logger.info("adding pair {} {} to multimap from TI Links", port1MK, port2MK);

                } catch (Exception e) {
                    logger.error("Exception trying to add port pair {} {} to multimap from TI Links", portPair.getLeft(), portPair.getRight(), e);
                }
            }
        } else {
            logger.info("No peerPortLinks got from TI");
        }

        // we have all port pairs in the multimap now.
        List<SelfDescribingMessageDO> outSdms = new ArrayList<>();

        // Each port with exactly one peer gets that peer as its base, and is stored only when this
        // differs from the current base, so unchanged links cause no writes. Example: P1 → {P2}
        // with base already P2 means no store; P1 → {P2, P3} logs an error and leaves P1 as it is.
        for (String switchportKey : switchPortToPeerPortReferenceMultimap.keySet()) {
            logger.info("Attempting to pair up ports for switch port {}", switchportKey);
            SwitchPort sp = switchPortKeyToObjectMap.get(switchportKey);
            try {
                Set<Reference> peerPortReferences = switchPortToPeerPortReferenceMultimap.get(switchportKey);
                if (peerPortReferences.size() == 1) {
                    Reference peerPortReference = peerPortReferences.iterator().next();

                    if (!peerPortReference.equals(sp.getSwitchPortBase())) {
                        sp.setSwitchPortBase(peerPortReference);
                        logger.info("Storing Switchport {}", sp.getObjectGuid());
                        session.store(customerId, PropertyName._canonical.name(), sp, DebugContext.create(this.getClass().getCanonicalName()));

                        // Only ports whose subtypes include PNIC produce a trigger message, and a
                        // null trigger is dropped.
                        if (sp.getSubTypesEnum().contains(ObjectType.PNIC)) {
                            VeriflowVsphereProgramTriggerGenerator triggerGenerator = new VeriflowVsphereProgramTriggerGenerator(configStore);
                            SelfDescribingMessageDO sdm = triggerGenerator.pnicPeerPortTrigger(sp, session);

                            if (sdm != null) {
                                outSdms.add(sdm);
                            }
                        }
                    }
                } else {
                    logger.error("Switchport {}({}) has multiple peer ports. Not setting the peer ports to avoid flapping. ", sp.getObjectGuid(),
                            sp.getModelKey().getKey());
                    logger.error("for {}, we have peer port references: {}", switchportKey, Arrays.toString(peerPortReferences.toArray()));
                }
            } catch (Exception e) {
                // A failure on one port is logged and the loop continues with the remaining ports.
                String message = String.format("Exception occured while trying to set switchportbase for switchport %s(%s). Exception message is %s", sp.getObjectGuid(),
                        sp.getModelKey(), e.getMessage());
                logger.error(message, e);
            }
        }

        return outSdms;
    }

    /**
     * Unlinks two ports only where each one's base points at the other. A side that is missing,
     * has no base, or points elsewhere is left untouched, so a pair that is not linked causes no
     * change. Each changed port is stored separately. Errors are logged and not rethrown, so
     * callers carry on.
     */
    private void removeNeighbors(ModelKey port1MK, ModelKey port2MK, ISession session) {
        try {
            SwitchPort port1 = session.<SwitchPort>get(port1MK, PropertyName._canonical.name()).get();
            SwitchPort port2 = session.<SwitchPort>get(port2MK, PropertyName._canonical.name()).get();

            if (port1 != null && port1.getSwitchPortBase() != null && port1.getSwitchPortBase().getModelKey().equals(port2MK)) {
                port1.setSwitchPortBase(null);
                storeEntity(port1, session);
            }
            if (port2 != null && port2.getSwitchPortBase() != null && port2.getSwitchPortBase().getModelKey().equals(port1MK)) {
                port2.setSwitchPortBase(null);
                storeEntity(port2, session);
            }
        } catch (Exception e) {
            logger.error("Exception while trying to remove neighborship between {} {}", port1MK, port2MK);
            logger.error("Exception :", e);
        }

    }

    private void storeEntity(IEntity entity, ISession session) throws Exception {
        // Stores under the customer taken from the entity's own model key, with no debug context.
        session.store(entity.getModelKey().getCustomerId(), PropertyName._canonical.name(), entity, null);
    }

    /**
     * Retries the port lookup for Juniper devices only, with ".0" appended, e.g. "ge-0/0/1"
     * becomes "ge-0/0/1.0". Any other vendor returns null at once. An entity that is not a
     * BaseDeviceEntity, or any other failure, is logged and also gives null.
     */
    SwitchPort getSwitchPortCustom(String remotePortId, IEntity remoteEntity, int customerId, ISession session, SessionUtils sessionUtils) throws Exception {
        try {
            BaseDeviceEntity baseDeviceEntity = (BaseDeviceEntity) remoteEntity;

            if (!baseDeviceEntity.getVendor().equalsIgnoreCase(VendorType.juniper.toString()))
                return null;

            // Juniper remote port guids carry a ".0" suffix on the port id
            remotePortId = remotePortId + ".0";

            return (getSwitchPort(remotePortId, remoteEntity, customerId, session, sessionUtils));
        } catch (Exception e) {
            logger.error("Failure in getSwitchPortCustom", e);
            return null;
        }
    }

    /**
     * Resolves a port ID on a device in up to four steps, stopping at the first hit. First it
     * tries the GUID from getPortGuid, then the GUID built from the catalyst-normalized ID when
     * that differs, then an exact match of the normalized MAC against the device's ports, and
     * finally a match on the last four characters. The MAC steps run only for MAC-shaped IDs and
     * only on the types getPorts knows. If every step misses, it logs and returns null.
     */
    SwitchPort getSwitchPort(String portId, IEntity entity, int customerId, ISession session, SessionUtils sessionUtils) throws Exception {
        // First get port by searching for the entity IDs
        String portGuid = getPortGuid(portId, entity);
        SwitchPort sp = sessionUtils.<SwitchPort>get(customerId, portGuid, ObjectType.SWITCH_PORT, PropertyName._canonical.name()).get();
        if (sp == null) {
            // try again with a catalyst port entity Id format
            String portIdNormalized = CiscoUtils.getCiscoCatalystPortEntityId(portId);
            // Skipped when normalization leaves the ID unchanged, which would only repeat the
            // first query.
            if (!Objects.equals(portId, portIdNormalized)) {
                portGuid = getPortGuid(portIdNormalized, entity);
                sp = sessionUtils.<SwitchPort>get(customerId, portGuid, ObjectType.SWITCH_PORT, PropertyName._canonical.name()).get();
            }
        }

        if (sp != null) {
            return sp;
        }

        // Try to find physical address using ID
        if (null != portId && ModelUtils.isMacAddress(portId)) {
            List<SwitchPort> tempPorts = new ArrayList<>();
            // Example: "00:1a:2b:3c:4d:5e" and a port address "001a.2b3c.4d5e" both normalize to
            // "001A2B3C4D5E" and match exactly.
            String portIdForMatching = getMacForMatching(portId, MAC_FULL_MATCH);

            // Find switch port with exact match on mac address
            for (Reference entityPortRef : getPorts(entity)) {
                // Ports are fetched one by one. Those without a MAC-shaped address are excluded
                // from both passes, and the rest are kept for the suffix pass.
                SwitchPort entityPort = session.<SwitchPort>get(entityPortRef.getModelKey(), PropertyName._canonical.name()).get();
                if (entityPort != null && hasValidPhysicalAddress(entityPort)) {
                    if (portIdForMatching.equals(getMacForMatching(entityPort.getPhysicalAddress(), MAC_FULL_MATCH))) {
                        return entityPort;
                    }
                    tempPorts.add(entityPort);
                }
            }

            // No exact match: fall back to matching the last 4 characters of the mac address
            portIdForMatching = getMacForMatching(portId, MAC_PART_MATCH);
            // Returns the first port, in the order getPorts iterates, whose address ends in the
            // same four characters. Example: portId "...4D5E" matches a port ending "4d5e". If two
            // ports share that suffix, the pick depends on that order.
            for (SwitchPort entityPort : tempPorts) {
                if (portIdForMatching.equals(getMacForMatching(entityPort.getPhysicalAddress(), MAC_PART_MATCH))) {
                    return entityPort;
                }
            }
        }
        logger.error("No port found for portId {} with guid {} on entity {}", portId, portGuid, entity.getModelKey().getKey());
        return null;
    }

    /**
     * Rejects, with a log line, ports with no address or with one that is not MAC-shaped. This
     * keeps getMacForMatching from receiving null from the loops above.
     */
    private boolean hasValidPhysicalAddress(SwitchPort sp) {
        if (null == sp.getPhysicalAddress()) {
            logger.error("Physical address not available for Switchport {}", sp.getModelKey().getKey());
            return false;

        }
        if (!ModelUtils.isMacAddress(sp.getPhysicalAddress())) {
            logger.error("Switchport {} does not have a valid Mac Address - {}", sp.getModelKey().getKey(), sp.getPhysicalAddress());
            return false;
        }
        return true;
    }

    /**
     * Types without a case, such as ACI switches, get an empty set, so MAC matching never finds a
     * port on them.
     */
    private Set<Reference> getPorts(IEntity entity) {
        switch (ObjectType.valueOf(entity.getModelKey().getObjectType())) {
            case CISCO_L3SWITCH_DEVICE:
                return ((CiscoL3SwitchDevice) entity).getSwitchPorts();
            case HOST:
                return ((HostData) entity).getPnicSwitchPorts();
            case CISCO_FABRICINTERCONNECT_DEVICE:
                return ((CiscoFabricInterconnectDevice) entity).getSwitchPorts();
            case CISCO_FEX:
                return ((CiscoFex) entity).getSwitchPorts();
            case HP_INTERCONNECT:
                return ((HPInterconnect) entity).getSwitchPorts();
            case CISCO_N2K_DEVICE:
                return ((CiscoN2KDevice) entity).getSwitchPorts();
            case CISCO_N5K_DEVICE:
                return ((CiscoN5KDevice) entity).getSwitchPorts();
            default:
                logger.error("Cannot get ports for entity {}", entity.getModelKey().getKey());
                return Sets.newHashSet();
        }
    }

    /**
     * Strips colons, hyphens and dots and uppercases the rest, so colon, dash and dotted notations
     * compare equal. For MAC_FULL_MATCH it returns the whole string; otherwise it returns the last
     * suffixLength characters. A null input throws NullPointerException, and a normalized string
     * shorter than the suffix throws IllegalArgumentException.
     */
    private static String getMacForMatching(String portId, int suffixLength) {
        Preconditions.checkNotNull(portId);

        // Normalize
        String retVal = portId.replaceAll(":", "").replaceAll("-", "").replaceAll("\\.", "").toUpperCase();
        if (MAC_FULL_MATCH == suffixLength) {
            return retVal;
        }

        Preconditions.checkArgument(retVal.length() >= suffixLength);

        // Return suffix
        return retVal.substring(retVal.length() - suffixLength, retVal.length());
    }

    /**
     * True only when the first entity is a host and the second is a fabric interconnect, which is
     * why callers test both orders.
     */
    private boolean shouldSkipUpdatingSwitchPortBases(IEntity entity1, IEntity entity2) {
        return (HostData.ENTITY_TYPE.equals(entity1.getEntityType()) && CiscoFabricInterconnectDevice.ENTITY_TYPE.equals(entity2.getEntityType()));
    }

    /**
     * Builds the GUID under which a port of this device is stored, chosen by the device's object
     * type. It uses the manager ID parsed from the device's own GUID. Types without a case return
     * null.
     */
    private String getPortGuid(String portId, IEntity entity) {
        String managerId = VMwareModelUtils.getManagerIdFromObjectGuid(entity.getObjectGuid());
        switch (ObjectType.valueOf(entity.getModelKey().getObjectType())) {
            case CISCO_L3SWITCH_DEVICE:
            case CISCO_N2K_DEVICE:
            case CISCO_N5K_DEVICE:
                return VMwareModelUtils.getObjectGuid(portId, managerId);
            case HOST:
                return ProgramFunctions.getHostPnicSwitchPortGuid(managerId, entity.getVendorId(), portId);

            case CISCO_FABRICINTERCONNECT_DEVICE: {
                // on remote switch side, convert to canonical switch port guid
                String vendorId = entity.getVendorId();
                // Only "sys/switch-A" or "sys/switch-B", in any case, are accepted. Anything else
                // throws IllegalArgumentException, which the per-neighbor catch logs. The last
                // character keeps its original case.
                Preconditions.checkArgument(vendorId.equalsIgnoreCase("sys/switch-A") || vendorId.equalsIgnoreCase("sys/switch-B"));
                String shortName = vendorId.substring(vendorId.length() - 1);
                // Example: if the normalized ID is "1/17" on switch A, the result is
                // "sys/switch-A/slot-1/switch-ether/port-17". An ID without a slash becomes
                // "sys/switch-A/" followed by the ID. IDs with more than two parts use only the
                // first two.
                String[] parts = CiscoUtils.getCiscoCatalystPortEntityId(portId).split("/");
                String remoteString = null;
                if (parts.length == 1) {
                    remoteString = String.format("sys/switch-%s/%s", shortName, parts[0]);
                } else {
                    remoteString = String.format("sys/switch-%s/slot-%s/switch-ether/port-%s", shortName, parts[0], parts[1]);
                }
                return VMwareModelUtils.getObjectGuid(remoteString, managerId);
            }

            case HP_INTERCONNECT:
                return CiscoUtils.getHPVCPortGuid(entity.getObjectGuid(), portId);

            case ACI_SWITCH: {
                // [xx.xx.xx.xx]-[topology/pod-1/node-123/sys/phys-[eth1/2]]
                // On remote device switch side, convert to canonical path name
                String guidTemplate = "[%s]-[%s/sys/phys-[%s]]";
                // The device's vendor ID fills the node path of the template.
                String nodeId = entity.getVendorId();
                return String.format(guidTemplate, managerId, nodeId, CiscoUtils.getCiscoCatalystPortEntityId(portId));
            }

            default:
                return null;
        }
    }

    /**
     * Blocks until the model-key list for the type arrives, then returns a future of the loaded
     * entities. Callers can therefore overlap only the entity loads.
     */
    private <X extends IEntity> ListenableFuture<Iterable<X>> getEntitiesFuture(ISession session,
            SessionUtils sessionUtils, int customerId, ObjectType objectType, String propertyName) throws Exception {
        Iterable<ModelKey> modelKeys = session.getAllModelKeys(customerId, objectType, propertyName)
                .get();
        return sessionUtils.getEntities(modelKeys, propertyName);
    }

    /**
     * Returns null for a null key, a missing entity or a failed load (which is logged), so callers
     * treat all three as not found.
     */
    private IEntity getEntity(ISession session, ModelKey entityMK) {
        if (null == entityMK) {
            return null;
        }
        try {
            return (IEntity) session.get(entityMK, PropertyName._canonical.name()).get();
        } catch (Exception e) {
            logger.error("Exception while fethcing entity {} {}",entityMK,e);
            return null;
        }
    }
    
    /**
     * Carries one host's index data from a worker task to the merging thread in processHosts.
     */
    private class HostInfo{
        LinkedHashSet<String> hostNameKeys;
        Set<String> neighborPortPhysicalAddresses;
        ModelKey modelKey;
        String objGuid;
        public HostInfo(LinkedHashSet<String> hostNameKeys, Set<String> neighborPortPhysicalAddresses,
                ModelKey modelKey, String objGuid) {this.hostNameKeys=hostNameKeys;this.neighborPortPhysicalAddresses=neighborPortPhysicalAddresses;this.modelKey=modelKey;this.objGuid=objGuid;}
    }
}
