/*
 * Turns queued DVS triggers into outgoing messages, one switch at a time. doComputation drains the
 * trigger queue and groups hosts by switch model key. It emits inventory-change messages for
 * removed hosts, then decides per customer whether the host limit is exceeded. For each switch it
 * builds DvsData and runs per-host conversion and port-delete tasks on the shared executor. Ports
 * left unresolved are saved under the switch's DvsState key, so getUnresolvedHosts adds those
 * hosts back on the next run. cidToNumDvsMap and lastProcessedTime carry state between runs.
 */
package com.pelvanix.programs.veriflow.vmware;

import com.google.common.base.Optional;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.BatchOperation;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.InfraUtils;
import com.pelvanix.common.utils.VeriflowUtils;
import com.pelvanix.deployment.PlatformLimits;
import com.pelvanix.deploymentdef.DeploymentUtils;
import com.pelvanix.limits.ISystemLimitsManager;
import com.pelvanix.limits.SystemLimitsManagerFactory;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.VendorWrapperObject;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.DVPort;
import com.pelvanix.model.protobufs.DVSwitch;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.DVSwitchManagedEntity;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualSwitchData;
import com.pelvanix.model.vmware.vcenter.core.DvsBackingType;
import com.pelvanix.programs.vf.DvsHostState;
import com.pelvanix.programs.vf.DvsState;
import com.pelvanix.programs.vf.DvsTrigger;
import com.pelvanix.programs.vf.DvsTriggerType;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;
import com.pelvanix.storage.utils.KeyValConcurrentUpdater;

import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.Data;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VeriflowVsphereService {
    private static final Logger logger = LoggerFactory.getLogger(VeriflowVsphereService.class.getName());
    /**
     * Per-customer key-value entry holding "true" or "false". doComputation writes it after a
     * fresh count and reads it back when checkDeviceLimit returns null.
     */
    public static final String VSPHERE_VF_LIMIT_EXCEEDED_KEY = "VsphereVfLimitExceeded";
    /**
     * Five minutes, which is 300000 ms.
     */
    static long VSPHERE_COMPUTATION_THRESHOLD_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(5);
    /**
     * Prefixed to the switch model key string to form the per-customer key that holds a
     * Base64-encoded DvsState.
     */
    static final String DVS_STATE_KEY_PREFIX = "DvsState-";
    static int QUEUE_SIZE_THRESHOLD = 100;
    /**
     * Holds the timestamp of the last doComputation that reached its end. It stays 0 until the
     * first run completes and is left unchanged when a run throws.
     */
    private final AtomicLong lastProcessedTime = new AtomicLong(0);
    /**
     * Ports in conflict, or lacking a port group key, connectee, state or proxy host, are left out
     * of DvsData.hostToPort.
     */
    private static final Predicate<DVPort> VALID_PORT_PREDICATE = p ->
            !p.getConflict() && p.hasPgKey() && p.hasConnectee() && p.hasState() && p.hasProxyHost();
    private final BlockingQueue<DvsTrigger> queue;
    /**
     * Maps each customer ID to the number of DVS keys seen at its last full count, so
     * checkDeviceLimit can skip recounting when that number is unchanged.
     */
    private final Map<Integer, Integer> cidToNumDvsMap = new ConcurrentHashMap<>();
    private final ConfigStore configStore;
    private final DataModel dataModel;
    private final ChangeEventQueue changeEventQueue;
    private final IPolicyManager policyManager;
    private final ListeningExecutorService executor;

    public VeriflowVsphereService(ConfigStore configStore,
                                  DataModel dataModel,
                                  IPolicyManager policyManager,
                                  ListeningExecutorService executor,
                                  ChangeEventQueue changeEventQueue,
                                  BlockingQueue<DvsTrigger> queue){
        this.configStore = configStore;
        this.dataModel=dataModel;
        this.policyManager=policyManager;
        this.executor=executor;
        this.changeEventQueue=changeEventQueue;
        this.queue=queue;
    }


    public long getLastProcessedTime() {
        return lastProcessedTime.get();
    }

    /**
     * The timestamp fixes both the read session and the time stamped on created messages. outSdms
     * collects every message; worker tasks append to it through a synchronized wrapper.
     */
    void doComputation(long timestamp,List<SelfDescribingMessageDO> outSdms) throws Exception {

        //creating session to be used for data retrieval
        ISession session = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, timestamp, changeEventQueue);
        VeriflowVdsConvertor veriflowVdsConvertor = new VeriflowVdsConvertor(configStore, changeEventQueue);

        Set<DvsTrigger> triggers = new HashSet<>();
        // Draining into a Set removes everything queued so far and collapses equal triggers into
        // one.
        queue.drainTo(triggers);
        logger.info("Dvs triggers original count = " + triggers.size());

        Multimap<String, String> dvsMkToHosts = merge(triggers);

        Multimap<String, String> dvsMkToRemovedHosts = HashMultimap.create();
        // A removal takes only that exact (switch, host) pair out of the update set. If the same
        // pair also had another trigger type, the host is still dropped, because the multimap
        // holds the pair once.
        for (DvsTrigger ti : triggers) {
            if (ti.getTriggerType() == DvsTriggerType.HOST_REMOVED) {
                dvsMkToRemovedHosts.put(ti.getDvsMk(), ti.getHost());
                dvsMkToHosts.remove(ti.getDvsMk(), ti.getHost());
            }
        }
        logger.info("Dvs triggers after merging count = " + dvsMkToHosts.size());
        logger.info("Dvs triggers for deletion of hosts count = " + dvsMkToRemovedHosts.size());
        for (String dvsMk : dvsMkToRemovedHosts.keySet()) {
            Collection<String> hosts = dvsMkToRemovedHosts.get(dvsMk);
            Set<String> keysToDelete = new HashSet<>();
            for (String host : hosts) {
                ModelKey virtualHostMk = veriflowVdsConvertor.getVirtualHostModelKey(dvsMk, host);
                if (virtualHostMk != null) {
                    keysToDelete.add(virtualHostMk.getKey());
                }
            }
			// Hosts whose virtual host key resolves to null are skipped. With two removed hosts
			// and one null key, the message carries one key, and a switch with no resolved keys
			// gets no message.
			if (!keysToDelete.isEmpty()) {
				outSdms.add(veriflowVdsConvertor.createInventoryChangeSDM(dvsMk, timestamp, keysToDelete));
			}
        }
        // Check if any device limit is reached for the given CID. If so, do not process changes further
        Set<Integer> cids = dvsMkToHosts.keySet().stream().map(p -> ModelKey.create(p).getCustomerId()).collect(Collectors.toSet());

        Map<Integer, Boolean> cidLimitExceededMap = new HashMap<>();
        ISystemLimitsManager mgr = SystemLimitsManagerFactory.getSystemLimitsManager(policyManager);
        for (Integer cid : cids) {
            PlatformLimits platformLimits = mgr.getPlatformLimits(InfraUtils.getCurrentBrick(), InfraUtils.getNumberOfPlatforms(), cid);
            // Platform limits win when present. Otherwise the customer's policy override property
            // supplies the limit.
            int entitiesLimit = platformLimits != null ? platformLimits.getVeriflowEntityCount() : (int) VeriflowUtils.getPolicyPropertyValue(policyManager, cid.intValue(), IPolicyManager.PROPERTY.PLATFORM_VERIFLOW_ENTITY_COUNT_OVERRIDE.value);
            // Null means the switch count is unchanged, so the flag stored by an earlier run is
            // reused. A missing stored flag counts as not exceeded.
            Boolean limitExceeded = checkDeviceLimit(cid, session, entitiesLimit, executor);
            if (limitExceeded != null) {
                cidLimitExceededMap.put(cid, limitExceeded);
                KeyValConcurrentUpdater.update(cid, configStore.getKeyValStore(), VSPHERE_VF_LIMIT_EXCEEDED_KEY,
                        valStr -> (String.valueOf(limitExceeded)), 5);
            } else {
                String limitExc = configStore.getKeyValStore().get(cid, VSPHERE_VF_LIMIT_EXCEEDED_KEY).get();
                cidLimitExceededMap.put(cid, limitExc == null ? Boolean.FALSE : Boolean.parseBoolean(limitExc));
            }
        }

        for (String dvsMk : dvsMkToHosts.keySet()) {
            ModelKey dvsModelKey = ModelKey.create(dvsMk);
            // The check takes no customer argument, so when it is false every switch in this run
            // is skipped.
            if (!DeploymentUtils.isVeriflowEnabled()) {
                logger.info("Veriflow is disabled for customer ID: {}.", dvsModelKey.getCustomerId());
                continue;
            }

            // Every customer here has an entry, because cids was built from this same key set.
            if (cidLimitExceededMap.get(dvsModelKey.getCustomerId())) {
                logger.info("Device Limit exceeded for cid {}", dvsModelKey.getCustomerId());
                continue;
            }

            // This is a live view of the multimap, so adding the previously unresolved host mors
            // here also adds them to dvsMkToHosts.
            Collection<String> hosts = dvsMkToHosts.get(dvsMk); // In mor format
            Set<String> unresolvedHosts = getUnresolvedHosts(dvsModelKey);
            logger.info("Unresolved hosts for dvs {} are {}", dvsMk, unresolvedHosts);
            hosts.addAll(unresolvedHosts);

            // Null when no vendor object exists at the session time or it does not wrap a switch.
            // The switch is then skipped and its stored state is left as it was.
            DVSwitch dvSwitch = getDVSVendor(dvsModelKey, session);

            if (dvSwitch != null) {
                //As host processing is going parallel we should have thread-safe structure
                ConcurrentMap<String, Set<String>> hostUnresolvedPorts = new ConcurrentHashMap<>();
                DvsData dvsData = getDvsData(dvsModelKey, dvSwitch, hosts);
                VeriflowNsxTMpNodesData.DvsNsxNodesData data = VeriflowNsxTMpNodesData.getInstance(dvsModelKey.getCustomerId(), configStore).getDvsNsxNodesData(dvsModelKey.getObjectId());
                // Wraps outSdms so that tasks running in parallel can append safely. The added
                // messages land in the caller's list.
                List<SelfDescribingMessageDO> sdms = Collections.synchronizedList(outSdms);

                BatchOperation batchOperation = new BatchOperation(executor,logger);
                for (String host : hosts) {
                    // Hosts without any valid port get no conversion task, but the delete pass
                    // below still visits them.
                    if (dvsData.hostToPort.containsKey(host)) {
                        // submit a task for each host:
                        // process host and add unresolved to hostUnresolvedPorts
                        batchOperation.submit(() -> veriflowVdsConvertor.processHostDvs(host, dvsData, dvsModelKey.getCustomerId(), session,
                                hostUnresolvedPorts, data).ifPresent(sdms::add));
                    }
                }
                // The tasks fill hostUnresolvedPorts, which is read only after this call.
                batchOperation.complete();

                logger.info("Unresolved ports = {} ", hostUnresolvedPorts.entrySet().stream().filter(p -> !p.getValue().isEmpty()).collect(Collectors.toSet()));
                // Save unresolved ports per host for this dvs
                KeyValConcurrentUpdater.update(dvsModelKey.getCustomerId(), configStore.getKeyValStore(),
                        DVS_STATE_KEY_PREFIX + dvsModelKey.getKey(),
                        storedState -> storeUnresolvedPorts(dvsModelKey, hostUnresolvedPorts, storedState), 10);

                //we need to process computed hosts to delete switch port for deleted ports
                BatchOperation operation = new BatchOperation(executor, logger);
                // Every host of this switch is submitted here, including those skipped by the
                // conversion loop.
                for (String host : hosts) {
                    operation.submit(() -> veriflowVdsConvertor.createVdsSwitchPortDeleteSdms(dvsData, host, session, sdms));
                }
                operation.complete();
            }
        }

        lastProcessedTime.set(timestamp);
    }

    /**
     * Checks whether the number of hosts attached to the non-N1K DVSes of a given CID exceeds the limit.
     * The count is recomputed only when the number of DVSes for the CID has changed.
     *
     * @param cid
     * @param session
     * @param limit
     * @param executorService
     * @throws Exception
     * @returns TRUE : if Limits exceeded, FALSE otherwise, null if the number of DVS has not changed
     */

    protected Boolean checkDeviceLimit(Integer cid, IReadSession session, int limit, ListeningExecutorService executorService) throws Exception {

        // A limit of 0 is treated as no limit. It returns FALSE without reading switches or
        // touching the cache.
        if (limit == 0) {
            return Boolean.FALSE;
        }

        Iterable<ModelKey> allDvsMks = session.getAllModelKeys(cid, ObjectType.DVS, BaseCoreEntity.PropertyName._canonical.name()).get();
        // If the cache says 3 and there are still 3 switches, this returns null even if hosts
        // moved between them. The first call for a customer always counts.
        if (cidToNumDvsMap.containsKey(cid) && Iterables.size(allDvsMks) == cidToNumDvsMap.get(cid)) {
            // Only re-compute if there is a change in the number of DVS
            return null;
        }

        AtomicInteger hostCounter = new AtomicInteger(0);
        BatchOperation batchOperation = new BatchOperation(executorService, logger);
        for (ModelKey mk : allDvsMks) {
            batchOperation.submit(() -> {
                DistributedVirtualSwitchData dvs = (DistributedVirtualSwitchData) session.get(mk, BaseCoreEntity.PropertyName._canonical.name()).get();
                // Missing entities and N1K-backed switches add nothing to the host count.
                if (dvs != null && dvs.getDvsBackingType() != DvsBackingType.N1K) {
                    hostCounter.addAndGet(dvs.getHosts().size());
                }
            });
        }
        batchOperation.complete();
        // Cached only after the count finishes, so a throwing batch leaves the old count and the
        // next run recounts.
        cidToNumDvsMap.put(cid, Iterables.size(allDvsMks));
        // Strictly greater: a limit of 10 with 10 hosts gives FALSE, and 11 hosts gives TRUE.
        return hostCounter.get() > limit;
    }

    /**
     * The new state lists hosts from this run with a non-empty unresolved set, then keeps old
     * entries for hosts absent from this run's map. For example, with old {h1:[p1], h2:[p2]} and
     * this run {h1:[], h3:[p3]}, the result is {h3:[p3], h2:[p2]}. Checked exceptions are rethrown
     * unchecked because this runs inside the updater's lambda.
     */
    private String storeUnresolvedPorts(ModelKey dvsModelKey, ConcurrentMap<String, Set<String>> hostUnresolvedPorts, String storedState) {
        try {
            DvsState.Builder newBuilder = DvsState.newBuilder();
            newBuilder.setDvsMk(dvsModelKey.getKey());
            for (String host : hostUnresolvedPorts.keySet()) {
                if (!hostUnresolvedPorts.get(host).isEmpty()) {
                    newBuilder.addUnprocessedHosts(DvsHostState.newBuilder().setHostMor(host).addAllUnresolvedPorts(hostUnresolvedPorts.get(host)).build());
                }
            }

            // A null stored value means no earlier state, so only this run's hosts are written.
            DvsState oldState = storedState == null ? null : DvsState.newBuilder().mergeFrom(Base64.getDecoder().decode(storedState)).build();
            if (oldState != null) {
                for (DvsHostState hostState : oldState.getUnprocessedHostsList()) {
                    if (!hostUnresolvedPorts.containsKey(hostState.getHostMor())) {
                        newBuilder.addUnprocessedHosts(hostState);
                    }
                }
            }
            return Base64.getEncoder().encodeToString(newBuilder.build().toByteArray());
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns the host mors recorded as unprocessed for this switch, or an empty set when nothing
     * is stored.
     */
    private Set<String> getUnresolvedHosts(ModelKey dvsModelKey) throws Exception {
        String dvsStateKey = DVS_STATE_KEY_PREFIX + dvsModelKey.getKey();
        int cid= dvsModelKey.getCustomerId();
        String val = configStore.getKeyValStore().get(cid,dvsStateKey).get();
        if (val == null)
            return Collections.emptySet();
        DvsState dvsState = DvsState.newBuilder().mergeFrom(Base64.getDecoder().decode(val)).build();
        return dvsState.getUnprocessedHostsList().stream().map(DvsHostState::getHostMor).collect(Collectors.toSet());
    }

    /**
     * Values are host mors keyed by switch model key; HashMultimap drops duplicate pairs.
     */
    private Multimap<String, String> merge(Set<DvsTrigger> triggers) {
        Multimap<String, String> dvsMkToHosts = HashMultimap.create();
        for (DvsTrigger t : triggers) {
            dvsMkToHosts.put(t.getDvsMk(), t.getHost());
        }
        return dvsMkToHosts;
    }

    /**
     * Changes a static field, so every instance sees the new value.
     */
    protected static void setQueueSizeThreshold(int size) {
        QUEUE_SIZE_THRESHOLD = size;
    }

    /**
     * hostToPort maps host mor to a map from port key to port. It keeps only valid ports whose
     * proxy host is among the given hosts, so hosts without such ports have no entry.
     * Collectors.toMap throws IllegalStateException if two kept ports on one host share a key.
     */
    public DvsData getDvsData(@Nonnull ModelKey dvsModelKey, @Nonnull DVSwitch dvSwitch, @Nonnull Collection<String> hosts) {

        // process all ports with associated pgs and valid hosts
        DvsData dvsData = new DvsData();
        dvsData.dvsModelKey = dvsModelKey;
        dvsData.name = dvSwitch.getName();
        dvsData.dvsMor = dvSwitch.getMor().getVal();
        dvsData.vcManagerId = dvSwitch.getManagerId();
        dvsData.hostToPort = dvSwitch.getPortList().stream().filter(VALID_PORT_PREDICATE)
                .filter(p -> p.getProxyHost() != null && hosts.contains(p.getProxyHost().getVal()))
                .collect(Collectors.groupingBy(p -> p.getProxyHost().getVal(), Collectors.toMap(DVPort::getKey, Function.identity())));

        // The LAG map is built from all ports of the switch, not only the filtered ones.
        dvsData.lagToPnicKeys = getLagToPnicKeysMap(dvSwitch);

        return dvsData;
    }

    private Map<Pair<String, String>, Set<String>> getLagToPnicKeysMap(DVSwitch dvSwitch) {
        Map<Pair<String, String>, Set<String>> lagToPnicKeysMap = new HashMap<>();

        // Without LACP group config the map stays empty and the port list is not scanned.
        if (dvSwitch.getDvsLacpGroupConfigList().isEmpty()) {
            return lagToPnicKeysMap;
        }

        Map<String, Pair<String, String>> dvportKeyToHostIdPnicKeysMap = new HashMap<>();

        // Every port, unfiltered, is mapped from its key to its proxy host mor and connectee nic
        // key. A later port with the same key overwrites an earlier one.
        dvSwitch.getPortList().forEach(dvPort ->
                dvportKeyToHostIdPnicKeysMap.put(dvPort.getKey(), Pair.of(dvPort.getProxyHost().getVal(), dvPort.getConnectee().getNicKey())));

        //Rearranging lag grp config. to store pnic keys per (hostid, lag name)
        dvSwitch.getDvsLacpGroupConfigList()
                .forEach(lacpGrp ->
                        lacpGrp.getUplinkPortKeysList().forEach(key -> {
                            Pair<String, String> hostIdToPnicKeyPair = dvportKeyToHostIdPnicKeysMap.get(key);

                            // Uplink keys that match no port are skipped.
                            if (hostIdToPnicKeyPair != null) {
                                String hostId = hostIdToPnicKeyPair.getLeft();
                                String pnicKey = hostIdToPnicKeyPair.getRight();

                                // Example: if LAG "lag1" has uplinks u1 and u2, both on host h1
                                // with nics n1 and n2, the result has (h1, lag1) mapped to {n1,
                                // n2}.
                                lagToPnicKeysMap.compute(Pair.of(hostId, lacpGrp.getName()), (k, pnicKeys) -> {
                                    if (pnicKeys == null) {
                                        pnicKeys = new HashSet<>();
                                    }
                                    pnicKeys.add(pnicKey);
                                    return pnicKeys;
                                });
                            }
                        }));

        return lagToPnicKeysMap;
    }

    /**
     * Reads the vendor object as of the session's init time. It returns null unless the stored
     * object is a switch managed entity.
     */
    public DVSwitch getDVSVendor(ModelKey dvsMk, IReadSession session) throws Exception {
        Optional<VendorWrapperObject> op = ConfigStoreUtils.retrieveVendorObject(
                session.getConfigStore(),
                dvsMk,
                VendorWrapperObject.class,
                session.getSessionInitTime());
        if (op.isPresent()) {
            Object oldVDSVendorObj = op.get().getVmware();
            if (oldVDSVendorObj instanceof DVSwitchManagedEntity) {
                return ((DVSwitchManagedEntity) oldVDSVendorObj).getDvs();
            }
        }
        return null;
    }

    // Wrapper class to hold all data for dvs processing
    // It only holds ports of the attached hosts; for pnics it maps (hostid, lag name) to pnic keys
    @Data
    public static class DvsData {
        private ModelKey dvsModelKey;
        private String vcManagerId;
        private String dvsMor;
        private String name;
        /**
         * Host mor maps to port key, which maps to the port; only hosts passed to getDvsData can
         * appear here.
         */
        private Map<String, Map<String, DVPort>> hostToPort;
        private Map<Pair<String/*hostId*/, String/*lacpGrpName*/>, Set<String/*pnicKey*/>> lagToPnicKeys;
    }
}
