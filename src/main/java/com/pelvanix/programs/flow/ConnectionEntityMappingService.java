/*
 * Keeps an in-memory index per manager that maps IP ranges to connection-entity references, built
 * from CONNECTION_ENTITY_MAP config objects. The single lazily created instance reads every
 * customer's maps when it is constructed, using a read session at the current time. It then starts
 * a change-log watcher whose updates rebuild only the maps that changed, each read at its latest
 * change timestamp. A lookup intersects the references whose source ranges contain the source IP
 * with those whose destination ranges contain the destination IP, and falls back to the swapped
 * direction. Two concurrent maps, shared by builder threads and readers, hold the index for each
 * manager and the manager for each map.
 */
package com.pelvanix.programs.flow;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.BatchOperation;
import com.pelvanix.common.Clock;
import com.pelvanix.common.IntervalTreeIndex;
import com.pelvanix.common.PelvanixExecutors;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.hybridconnect.ConnectionEntityInfo;
import com.pelvanix.model.core.hybridconnect.ConnectionEntityMap;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lookups are served from memory only; the config store is read during construction and on watcher
 * updates.
 */
public class ConnectionEntityMappingService {

    private final Logger logger = LoggerFactory.getLogger(ConnectionEntityMappingService.class.getName());

    /**
     * Only isSupportedManager consults this set; updateConnectionEntityMap indexes whatever
     * manager a map names.
     */
    static final Set<ObjectType> SUPPORTED_MANAGERS = Sets
            .newHashSet(ObjectType.NSX_POLICY_MANAGER, ObjectType.AWS_ACCOUNT_MANAGER, ObjectType.NSXT_MANAGER);
    /**
     * Passed to the watcher as its batch size.
     */
    static final int BATCH_SIZE = 5000;
    private static final int FREQ_MS = 10 * 60 * 1_000;  // refresh the ConnectionEntity Map every 10 minutes
    private static final String WATCHER_NAME = "connection_entity_map_refresher";
    /**
     * Volatile so that the unsynchronized first check in get sees a fully constructed instance, as
     * double-checked locking needs.
     */
    private static volatile ConnectionEntityMappingService instance;
    private final ConfigStore configStore;
    // manager id is the key
    private final ConcurrentHashMap<ModelKey, ConnectionIndex> indexes = new ConcurrentHashMap<>();
    // connection entity map id is the key, the map's manager id is the value
    private final ConcurrentHashMap<ModelKey, ModelKey> managerByMap = new ConcurrentHashMap<>();
    /**
     * Runs the per-map builds that init submits through BatchOperation.
     */
    private final ListeningExecutorService pool = PelvanixExecutors.instance()
            .getFixedSizeExecutor("connection-entity-mapping-exec");
    private final Watcher watcher;

    private ConnectionEntityMappingService(ConfigStore configStore) {
        this.configStore = configStore;
        try {
            logger.info("using change_log based watcher");
            // The starting offset is taken from the config store before init reads the current
            // state, with this class's updater as the callback.
            watcher = new ChangeLogWatcher(WATCHER_NAME, FREQ_MS,
                    configStore.getChanges(null, 0, WATCHER_NAME).get().offset, BATCH_SIZE, configStore, false, changeUpdater(),
                    logger);
            // processUpdates turns each update's cid, ot and oid straight into a map key, so it
            // relies on this being the only registered type.
            watcher.registerType(BaseCoreEntity.PropertyName._canonical.name(), ObjectType.CONNECTION_ENTITY_MAP);
            try {
                long now = Clock.instance().getCurrentTimeMillis();
                // Runs before watcher.start, so indexes already exist when the first batch of
                // updates arrives.
                init(now);
            } catch (Exception e) {
                // Any failure aborts construction, so get never assigns instance and a later call
                // tries again.
                throw Throwables.propagate(e);
            }
            watcher.start();
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Gets the singleton instance of ConnectionEntityMapping given a ConfigStore.
     *
     * @param configStore
     *            The ConfigStore (used by the singleton ChangeLogWatcher).
     * @return the singleton instance of ConnectionEntityMapping
     */
    public static ConnectionEntityMappingService get(ConfigStore configStore) {
        // basic double-check idiom for lazy initialization
        if (instance != null) {
            return instance;
        }
        synchronized (ConnectionEntityMappingService.class) {
            if (instance == null) {
                instance = new ConnectionEntityMappingService(configStore);
            }
        }
        return instance;
    }

    /**
     * Destroys the singleton instance. Visible for testing only.
     */
    @VisibleForTesting public static void destroy() {
        // Cancelling first stops the old watcher from writing into maps of an instance that get
        // will no longer return.
        if (instance != null) {
            instance.watcher.cancel();
            instance = null;
        }
    }

    /**
     * Indicates whether the specified manager is supported by the ConnectionEntity.
     *
     * @param mk
     *            The manager model key.
     * @return true if the manager is supported; otherwise, false.
     */
    public static boolean isSupportedManager(ModelKey mk) {
        // An object type number unknown to ObjectType gives null, which the set does not contain,
        // so the result is false.
        return SUPPORTED_MANAGERS.contains(ObjectType.forNumber(mk.getObjectType()));
    }

    /**
     * Keeps the largest timestamp seen per key; updates at 100 and 250 for one map leave 250, so
     * the map is rebuilt once, from its newest state.
     */
    private static void recordLatest(Map<ModelKey, Long> map, ChangeLogWatcher.Update update, ModelKey mk) {
        map.put(mk, Math.max(update.timestamp, map.getOrDefault(mk, 0L)));
    }

    /**
     * Gets the ConnectionEntity for the specified manager and source/dest IPs.
     * Queries the direction (source -> dest) first; if that yields nothing, the
     * reverse direction (dest -> source) is queried.
     *
     * @param managerMk The MK for the context manager. Can't be null.
     * @param srcIp     The IP of the source. Can't be null.
     * @param dstIp     The IP of the destination. Can't be null.
     * @return The mapped references. Could be empty if no connection entity fits in {@code managerMk}.
     */
    public Set<Reference> getConnectionEntity(ModelKey managerMk, String srcIp, String dstIp) {
        Preconditions.checkNotNull(managerMk);
        Preconditions.checkNotNull(srcIp);
        Preconditions.checkNotNull(dstIp);

        // A manager with no built index yields an empty immutable set rather than null.
        ConnectionIndex connectionIndex = indexes.getOrDefault(managerMk, null);
        if (connectionIndex == null) {
            return Collections.emptySet();
        }
        long sIp = IpAddressUtils.ipToLong(srcIp);
        long dIp = IpAddressUtils.ipToLong(dstIp);
        Set<Reference> connection = getConnectionEntity(connectionIndex, sIp, dIp);
        // A non-empty forward match wins, and the reverse direction is not queried.
        if (NullOrEmpty.isFalse(connection)) {
            return connection;
        }

        return getConnectionEntity(connectionIndex, dIp, sIp);
    }

    /**
     * A point query find(x, x) returns every node whose interval contains x; the result is Guava's
     * intersection view backed by the two sets built here.
     */
    private Set<Reference> getConnectionEntity(ConnectionIndex connectionIndex, long srcIp, long dstIp) {
        Set<Reference> sources = connectionIndex.sourceIndex.find(srcIp, srcIp).stream().map(n -> n.val)
                .collect(Collectors.toSet());
        Set<Reference> dests = connectionIndex.destIndex.find(dstIp, dstIp).stream().map(n -> n.val)
                .collect(Collectors.toSet());
        return Sets.intersection(sources, dests);
    }

    /**
     * Initializes the indexes based on the specified timestamp.
     *
     * @param ts
     *            The time, in milliseconds past the epoch.
     */
    private void init(long ts) throws Exception {
        // Each customer gets its own session, but all sessions read at the same timestamp ts.
        for (int cid : configStore.getCustomerStore().listCustomers().get()) {
            IReadSession session = SessionFactory.getInstance().getReadSession(configStore, ts);
            try {
                Iterable<ModelKey> connectionEntityMapMKs = session.getAllModelKeys(cid, ObjectType.CONNECTION_ENTITY_MAP,
                        BaseCoreEntity.PropertyName._canonical.name()).get();
                // Customers without maps are skipped without creating a batch.
                if (NullOrEmpty.isTrue(connectionEntityMapMKs)) {
                    continue;
                }
                BatchOperation batchOperation = new BatchOperation(pool, logger);
                // Each map is built on the pool; updateConnectionEntityMap logs its own failures,
                // so one bad map does not stop the others.
                connectionEntityMapMKs.forEach(mk -> batchOperation.submit(() -> updateConnectionEntityMap(mk, session)));
                batchOperation.complete();
            } catch (Exception e) {
                // A failure while listing one customer's maps is logged, and the remaining
                // customers are still processed.
                logger.error("Exception while updating connection entity maps for customerId {} and timestamp {}", cid, ts,
                        e);
            }
        }
    }

    private void updateConnectionEntityMap(ModelKey connectionEntityMapMk, IReadSession session) {
        try {
            ConnectionEntityMap connectionEntityMap = session.<ConnectionEntityMap>get(connectionEntityMapMk,
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if (connectionEntityMap == null) {
                // A missing map removes the index built from it for its manager, if any.
                logger.error("Connection Entity Map is null for mk={}", connectionEntityMapMk);
                // managerByMap is the only way to find which manager a deleted map fed, because
                // the map itself can no longer be read.
                ModelKey managerMk = managerByMap.remove(connectionEntityMapMk);
                if (managerMk != null) {
                    indexes.remove(managerMk);
                }
                return;
            }

            // Every subnet becomes one node over its address range that carries the entity
            // reference, so an entity with three source subnets adds three source nodes.
            List<IntervalTreeIndex.Node<Reference>> sourceNodes = new ArrayList<>();
            List<IntervalTreeIndex.Node<Reference>> destNodes = new ArrayList<>();
            for (ConnectionEntityInfo info : connectionEntityMap.getConnectionEntityInfos()) {
                for (IpAddress subnet : info.getSourceSubnets()) {
                    Pair<Long, Long> range = IpAddressUtils.getRange(subnet);
                    sourceNodes.add(new IntervalTreeIndex.Node<>(range.getLeft(), range.getRight(),
                            info.getConnectionEntity()));
                }
                for (IpAddress subnet : info.getDestSubnets()) {
                    Pair<Long, Long> range = IpAddressUtils.getRange(subnet);
                    destNodes.add(new IntervalTreeIndex.Node<>(range.getLeft(), range.getRight(),
                            info.getConnectionEntity()));
                }
            }

            // Both trees are built completely before publication, so a concurrent lookup sees
            // either the old index or the new one, never a partial index.
            ConnectionIndex connectionIndex = new ConnectionIndex(new IntervalTreeIndex<>(sourceNodes),
                    new IntervalTreeIndex<>(destNodes));
            // If two maps name the same manager, whichever is put last replaces the other's index.
            managerByMap.put(connectionEntityMapMk, connectionEntityMap.getManager().getModelKey());
            indexes.put(connectionEntityMap.getManager().getModelKey(), connectionIndex);
        } catch (Exception e) {
            logger.error("Error in updating indexes for connectionEntityMap {}", connectionEntityMapMk, e);
        }
    }

    private Consumer<List<ConfigStore.ChangeLog>> changeUpdater() {
        // Lists.transform is a lazy view, so each change log is converted when processUpdates
        // iterates it, which happens once.
        return changes -> processUpdates(Lists.transform(changes, ChangeLogWatcher.Update::fromChangeLog));
    }

    private void processUpdates(List<ChangeLogWatcher.Update> updates) {
        Map<ModelKey, Long> updatedConnectionEntityMaps = new HashMap<>();

        for (ChangeLogWatcher.Update update : updates) {
            // Duplicates for the same map collapse into one entry holding the newest timestamp.
            recordLatest(updatedConnectionEntityMaps, update, new ModelKey(update.cid, update.ot, update.oid));
        }

        for (Map.Entry<ModelKey, Long> mkWithTime : updatedConnectionEntityMaps.entrySet()) {
            try {
                // Each map is re-read as of its own latest change, not the current time.
                updateConnectionEntityMap(mkWithTime.getKey(), mkWithTime.getValue());
            } catch (Exception e) {
                logger.error("error building index for connection entity map {} and time {}", mkWithTime.getKey(),
                        mkWithTime.getValue(), e);
            }
        }
    }

    private void updateConnectionEntityMap(ModelKey connectionEntityMapMk, long ts) {
        IReadSession session = SessionFactory.getInstance().getReadSession(configStore, ts);
        updateConnectionEntityMap(connectionEntityMapMk, session);
    }

    /**
     * Lets tests run a watch pass synchronously instead of waiting for the watcher's schedule.
     */
    @VisibleForTesting final void forcedWatch() throws Exception {
        watcher.watch();
    }

    /**
     * Holds the source-range and destination-range trees of one manager; both fields are final and
     * are replaced together.
     */
    private static class ConnectionIndex {

        final IntervalTreeIndex<Reference> sourceIndex;
        final IntervalTreeIndex<Reference> destIndex;

        public ConnectionIndex(IntervalTreeIndex<Reference> sourceIndex, IntervalTreeIndex<Reference> destIndex) {
            this.sourceIndex = sourceIndex;
            this.destIndex = destIndex;
        }
    }

}
