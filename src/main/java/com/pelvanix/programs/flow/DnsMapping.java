/*
 * Keeps a per-customer cache of DNS details looked up by an (ipDomain, ip) pair, and decides which
 * customers may have one. One process-wide instance is built through getInstance. Its constructor
 * records each customer's latest upload timestamp and whether a DNS data provider object exists. A
 * daemon timer then runs watch on a fixed period, which adds and removes customers and drops a
 * customer's Cache when its upload timestamp grows or its provider disappears. getDnsDetails
 * creates a Cache lazily, and only for a customer held in either set. That Cache checks a negative
 * set, then a weight-bounded Guava cache of compact records, then the DNS metadata store, and
 * keeps hits in compact form.
 */
package com.pelvanix.programs.flow;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.ByteUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.DnsDetails;
import com.pelvanix.model.protobufs.DnsDetailsSource;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.servicemgmt.dnsrequest.DnsRequestStore;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.flowstore.model.MinSizeHelper;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The three concurrent collections are read by getDnsDetails on caller threads and rewritten by
 * watch on the timer thread; watch and start lock this instance, while each Cache locks itself in
 * get.
 */
@ThreadSafe
public final class DnsMapping {

    static final Logger logger = LoggerFactory.getLogger(DnsMapping.class);

    /**
     * watch runs every 600000 ms (10 minutes); DELAY_MS puts its first run 300000 ms (5 minutes)
     * after scheduling.
     */
    private static int FREQ_MS = 600000;
    private static int DELAY_MS = 300000;
    /**
     * Fixed weight charged to every cache entry in weigher, on top of the per-detail sizes.
     */
    private static final int CACHE_ENTRY_OVERHEAD = 178; // for key + guava cache
    /**
     * Converted to a Guava weight of 240 * 1024 * 1024 = 251658240, which still fits in an int.
     */
    private static final int DEFAULT_MAX = 240; //in mbs
    /**
     * Upper bound on remembered misses per Cache; once it is passed, the least recently touched
     * miss is dropped.
     */
    private static final int DEFAULT_MAX_NEGATIVE_CACHE_ENTRIES = 600000;
    /**
     * Marks a MinDnsDetail with no domain id; the mapper counters also start here, so the first id
     * handed out is 0.
     */
    private static final int UNSET = -1;

    /**
     * Shared instance; stop clears it so the next getInstance builds a new one.
     */
    private static DnsMapping res_mapping;

    private final DataModel dataModel;
    private final ConfigStore configStore;
    private final DnsRequestStore dnsRequestStore;
    /**
     * One Cache per customer id, created on first lookup; removing an entry discards its records,
     * negative set and id mappings, so the next lookup rebuilds from the store.
     */
    private final Map<Integer, Cache> caches;
    /**
     * Customer id to latest upload timestamp; only non-zero timestamps are stored, so a key means
     * uploads exist.
     */
    private final Map<Integer, Long> cidToVersions;
    /**
     * Customer ids for which at least one DNS data provider object was found.
     */
    private final Set<Integer> cidsWithDnsDatasrcs;
    /**
     * Set by start, or by the test constructor; stop only acts when it is non-null.
     */
    private Timer timer;


    /**
     * init fills both customer sets before start schedules the first watch.
     */
    private DnsMapping(ConfigStore store, DnsRequestStore dnsStore, int freqMs, int delayMs, DataModel dataModel) {
        this.configStore = store;
        this.dnsRequestStore = dnsStore;
        this.caches = new ConcurrentHashMap<>();
        this.cidToVersions = new ConcurrentHashMap<>();
        this.cidsWithDnsDatasrcs = Sets.newConcurrentHashSet();
        this.dataModel = dataModel;

        init();
        start(freqMs, delayMs);
    }

    /**
     * Schedules the supplied task in place of watch, before init runs; start is never called, so
     * watch only runs when a test calls it.
     */
    private DnsMapping(ConfigStore store, DnsRequestStore dnsStore, int freqMs, int delayMs, DataModel dataModel, TimerTask timerTask) {
        this.configStore = store;
        this.dnsRequestStore = dnsStore;
        this.caches = new ConcurrentHashMap<>();
        this.cidToVersions = new ConcurrentHashMap<>();
        this.cidsWithDnsDatasrcs = Sets.newConcurrentHashSet();
        this.dataModel = dataModel;
        this.timer = new Timer("dns-mapping", true);
        this.timer.schedule(timerTask, delayMs, freqMs);
        init();
    }

    /**
     * Double-checked creation under the class lock; once an instance exists, the arguments of
     * later calls are ignored.
     */
    public static DnsMapping getInstance(ConfigStore store, DnsRequestStore dnsStore, DataModel dataModel) {
        if (res_mapping == null) {

            synchronized (DnsMapping.class) {
                if (res_mapping == null) {
                    res_mapping = new DnsMapping(store, dnsStore, FREQ_MS, DELAY_MS, dataModel);
                }
            }
        }

        return res_mapping;
    }

    /**
     * Same as getInstance but with caller-chosen timing, which only takes effect if no instance
     * exists yet.
     */
    @VisibleForTesting
    public static DnsMapping getTestInstance(ConfigStore store, DnsRequestStore dnsStore, int freqMs, int delayMs, DataModel dataModel) {
        if (res_mapping == null) {

            synchronized (DnsMapping.class) {
                if (res_mapping == null) {
                    res_mapping = new DnsMapping(store, dnsStore, freqMs, delayMs, dataModel);
                }
            }
        }

        return res_mapping;
    }

    /**
     * Returns a fresh instance each call without storing it in res_mapping.
     */
    @VisibleForTesting
    static DnsMapping getTestInstance(ConfigStore store, DnsRequestStore dnsStore, int freqMs, int delayMs, DataModel dataModel, TimerTask timerTask) {
        return new DnsMapping(store, dnsStore, freqMs, delayMs, dataModel, timerTask);
    }


    /**
     * Customers in neither set get an empty list without touching the store. A Cache object is
     * built on every call, but putIfAbsent keeps only the first one stored, so concurrent callers
     * share a single Cache per customer.
     */
    final List<DnsDetails> getDnsDetails(int cid, long ipDomain, int ip) throws Exception {
        if(!cidToVersions.containsKey(cid) && !cidsWithDnsDatasrcs.contains(cid)) {
            return Collections.emptyList();
        }

        logger.info("Adding DNS cache for customer {}", cid);
        final Cache created = new Cache(cid, configStore.getDnsMetaDatastore());
        final Cache existing = caches.putIfAbsent(cid, created);
        return (existing != null ? existing : created).get(ipDomain, ip);
    }

    /**
     * Cancelling the timer ends future watch runs; the singleton is cleared only when a timer
     * existed.
     */
    public final void stop() {
        if (timer != null) {
            timer.cancel();
            logger.info("Stopped Dns State watcher");
            res_mapping = null;
        }
    }

    @VisibleForTesting
    final int getNumberOfCacheAvailable() {
        return caches.size();
    }


    /**
     * Any exception is logged and swallowed, so the sets may be partly filled until watch fills
     * them in.
     */
    @VisibleForTesting
    void init() {
        try {
            Set<Integer> cids = getCusomerIds();

            for (int cid : cids) {
                populateDNSVersionForCustomer(cid);
            }
        } catch (Exception e) {
            logger.error("Error in init of Dns mapping cache", e);
        }

    }

    /**
     * The upload check and the provider check are independent, so a customer can be in both sets;
     * a failure in either leaves the customer out until a later watch run.
     */
    private void populateDNSVersionForCustomer(int cid) {
        try {
            long dnsVersion = dnsRequestStore.getLatestUploadTs(cid);
            if (dnsVersion != 0) {
                cidToVersions.put(cid, dnsVersion);
                logger.info("For cid={}, dns info state version={}", cid, dnsVersion);
            }

            if (isDnsDataProviderPresent(cid)) {
                cidsWithDnsDatasrcs.add(cid);
            }

        } catch (Exception e) {
            logger.error("error in getting version for cid={}", cid, e);
        }
    }

    /**
     * A second call is a no-op. The daemon timer does not keep the JVM alive; the first watch runs
     * after delayMs, then every freqMs.
     */
    private synchronized void start(int freqMs, int delayMs) {
        if (timer != null) {
            return;
        }

        logger.info("scheduling KeyVal Dns State watcher for with frequency {} ms, delay {} ms", freqMs, delayMs);
        timer = new Timer(Cache.class.getName(), true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                watch();
            }
        }, delayMs, freqMs);

    }

    /**
     * Synchronized so timer runs and direct test calls never overlap. A failure listing customers
     * aborts both passes, and the previous state is kept until the next run.
     */
    @VisibleForTesting
    synchronized void watch() {
        long currentTs = Clock.instance().getCurrentTimeMillis();

        try {
            Set<Integer> currentCids = getCusomerIds();
            processCidsWithCsvUploads(currentTs, currentCids);
            processCidsWithDnsDataSrcs(currentTs, currentCids);

        } catch (Exception e) {
            logger.error("error in watching dns state info at ts={}", currentTs, e);
        }
    }

    /**
     * Diffs the customers that have uploads against the current customer list. For example, cached
     * {1,2} and current {2,3} give deleted {1}, added {3}, common {2}. The snapshot matters
     * because Sets.difference and intersection are live views, and the loops below modify
     * cidToVersions.
     */
    private void processCidsWithCsvUploads(long currentTs, Set<Integer> currentCids) throws Exception {

        Set<Integer> cachedCids = Sets.newHashSet(cidToVersions.keySet());
        final Set<Integer> deletedCids = Sets.difference(cachedCids, currentCids);
        final Set<Integer> addedCids = Sets.difference(currentCids, cachedCids);
        final Set<Integer> commonCids = Sets.intersection(currentCids, cachedCids);

        if (NullOrEmpty.isFalse(deletedCids)) {
            logger.info("Removing cache for deleted customer ids={}", deletedCids);
            for (int deletedCid : deletedCids) {
                cidToVersions.remove(deletedCid);
                caches.remove(deletedCid);

            }

            // Deleted customers also leave the provider set here, so the data-source pass that
            // follows no longer sees them.
            for (int deletedCid : deletedCids) {
                cidsWithDnsDatasrcs.remove(deletedCid);
                caches.remove(deletedCid);
            }
        }

        // There is no per-customer try here, so a store failure for one added customer ends the
        // whole watch run. Customers whose timestamp is 0 are not stored, so they come back as
        // added, and are queried again, on every run.
        if (NullOrEmpty.isFalse(addedCids)) {
            logger.info("Add version for added customer ids={}", addedCids);
            for (int addedCid : addedCids) {
                long dnsVersion = dnsRequestStore.getLatestUploadTs(addedCid);
                if (dnsVersion != 0) {
                    cidToVersions.put(addedCid, dnsVersion);
                }
            }
            // Added customers are also checked for providers here, so the data-source pass treats
            // them as common and checks them again in the same run.
            for (int addedCid : addedCids) {
                if(isDnsDataProviderPresent(addedCid)) {
                    cidsWithDnsDatasrcs.add(addedCid);
                }
            }
        }

        // A timestamp of 0 means the uploads were deleted. A newer timestamp, such as 150 over
        // 100, stores the new value and drops the Cache so stale records are refetched. An equal
        // or older timestamp keeps everything as it is.
        for (int cid : commonCids) {
            try {

                long currentVersion = dnsRequestStore.getLatestUploadTs(cid);
                long oldVersion = cidToVersions.get(cid);

                if (currentVersion == 0) {
                    logger.info("Dns records were previously present for cid={}. At ts={} dns records deleted", cid, currentTs);

                    cidToVersions.remove(cid);
                    caches.remove(cid);
                } else if (currentVersion > oldVersion) {
                    logger.info("Invalidate dns cache for cid={}, oldVersion={}, newVersion={}, at ts={}",
                            cid, oldVersion, currentVersion, currentTs);
                    cidToVersions.put(cid, currentVersion);
                    caches.remove(cid);
                }
            } catch (Exception e) {
                logger.error("error in getting version for cid={} at ts={}", cid, currentTs, e);
            }
        }
    }

    /**
     * Same diff, but for the provider set. Added customers without a provider are not stored, so
     * they are checked again on every run. Common customers are checked again on every run and
     * lose their Cache once no provider remains.
     */
    private void processCidsWithDnsDataSrcs(long currentTs, Set<Integer> currentCids) throws Exception {
        Set<Integer> cachedCids = Sets.newHashSet(cidsWithDnsDatasrcs);
        final Set<Integer> deletedCids = Sets.difference(cachedCids, currentCids);
        final Set<Integer> addedCids = Sets.difference(currentCids, cachedCids);
        final Set<Integer> commonCids = Sets.intersection(currentCids, cachedCids);

        if (NullOrEmpty.isFalse(deletedCids)) {
            logger.info("Removing cache for deleted customer ids={}", deletedCids);
            for (int deletedCid : deletedCids) {
                cidsWithDnsDatasrcs.remove(deletedCid);
                caches.remove(deletedCid);
            }
        }

        if (NullOrEmpty.isFalse(addedCids)) {
            logger.info("Add version for added customer ids={}", addedCids);
            for (int addedCid : addedCids) {
                if(isDnsDataProviderPresent(addedCid)) {
                    cidsWithDnsDatasrcs.add(addedCid);
                }
            }
        }

        for (int cid : commonCids) {
            try {
                if (!isDnsDataProviderPresent(cid)) {
                    logger.info("Removing DNS cache for customer {} since no DNS data source present or CSV imported", cid);
                    cidsWithDnsDatasrcs.remove(cid);
                    caches.remove(cid);
                }

            } catch (Exception e) {
                logger.error("error in getting version for cid={} at ts={}", cid, currentTs, e);
            }
        }
    }

    /**
     * Blocks on the customer listing. A null or empty result becomes an empty set, and otherwise
     * the ids are copied into a HashSet for the set arithmetic in the callers.
     */
    private Set<Integer> getCusomerIds() throws Exception {
        final Iterable<Integer> cids = configStore.getCustomerStore().listCustomers().get();
        if (NullOrEmpty.isTrue(cids)) {
            return Collections.emptySet();
        }

        return Sets.newHashSet(cids);
    }

    /**
     * Expands GENERIC_DNS_MANAGER into its object types and opens a read session at the current
     * time. It returns true at the first type that has any model key for the _canonical property;
     * if the expansion is empty, or no type has a key, it returns false.
     */
    @VisibleForTesting
    boolean isDnsDataProviderPresent(int customerId) throws Exception {
        final List<ObjectType> metaOts = dataModel.expandTypes(ObjectType.GENERIC_DNS_MANAGER);
        final long now = Clock.instance().getCurrentTimeMillis();
        final IReadSession session = SessionFactory.getInstance().getReadSession(configStore, now);

        StringBuilder metaOtsLog = new StringBuilder();
        Joiner.on(",").appendTo(metaOtsLog, metaOts);
        logger.info("Meta object types for Generic DNS Manager : {}", metaOtsLog.toString());

        for (ObjectType ot : metaOts) {
            final Iterable<ModelKey> mks = session.getAllModelKeys(customerId,
                    ot,
                    BaseCoreEntity.PropertyName._canonical.name()).get();

            // Skips a type whose key listing is null or empty.
            if (!NullOrEmpty.isFalse(mks)) {
                continue;
            }

            logger.info("Found at least one Dns Data provider of object type :{}", ot.name());
            return true;
        }
        logger.info("No DNS Data provider configured for the customer {}", customerId);
        return false;
    }

    /**
     * Per-customer lookup state. Its HashMaps and fastutil set have no locking of their own; they
     * are touched only from get, which holds this Cache's monitor.
     */
    private static class Cache {
        private final int cid;
        private final ConfigStore.DnsMetaDataStore dnsStore;
        /**
         * Keyed by the small ipDomain id plus the raw ip. Each value is the compact form of one
         * store result and is never empty, because empty results go to the negative set.
         */
        private final com.google.common.cache.Cache<Key, MinDnsDetail[]> dnsRecords;
        /**
         * Replaces the long ipDomain with a small int id, so that both Key and the packed negative
         * entries hold two ints. Ids are never reclaimed while this Cache lives.
         */
        private final ValueToIdMapper<Long> ipDomainToIdMapper;
        private final ValueToIdMapper<String> domainToIdMapper;
        /**
         * Packed (ipDomain id, ip) pairs known to have no DNS details, ordered from least to most
         * recently touched. The entries do not expire; only dropping the whole Cache clears them.
         */
        private final LongLinkedOpenHashSet negativeDnsIpCache;

        private Cache(int cid, ConfigStore.DnsMetaDataStore dnsStore) {
            super();
            this.cid = cid;
            this.dnsStore = dnsStore;
            this.domainToIdMapper = new ValueToIdMapper<>();
            this.ipDomainToIdMapper = new ValueToIdMapper<>();
            this.negativeDnsIpCache = new LongLinkedOpenHashSet();
            this.dnsRecords = CacheBuilder.newBuilder()
                    .maximumWeight(DEFAULT_MAX * 1024 * 1024)
                    .weigher(this::weigher)
                    .build();
        }

        /**
         * Weight is the overhead plus the sum of MinDnsDetail sizes. For example, two details with
         * empty host names weigh 178 + 24 + 24 = 226, and a null or empty array weighs 178.
         */
        private int weigher(Key key, MinDnsDetail[] value) {
            int size = CACHE_ENTRY_OVERHEAD;
            if (NullOrEmpty.isFalse(value)) {
                for (MinDnsDetail minDnsDetail : value) {
                    size += minDnsDetail.size();
                }
            }
            return size;
        }

        /**
         * addAndMoveToLast puts the pair at the tail, whether it is new or already there. Because
         * only one pair is added per call, removing a single head entry keeps the size at or below
         * 600000.
         */
        private void putInNegativeDnsIpCache(int ipDomain, int ip) {
            // increasing the priority
            this.negativeDnsIpCache.addAndMoveToLast(ByteUtils.packTwoInts(ipDomain, ip));
            if (negativeDnsIpCache.size() > DEFAULT_MAX_NEGATIVE_CACHE_ENTRIES) {
                negativeDnsIpCache.removeFirstLong();
            }
        }

        /**
         * A hit is moved back to the tail, so misses that keep being asked for survive eviction
         * (LRU order).
         */
        private boolean isPresentInNegativeDnsIpCache(int ipDomain, int ip) {
            boolean present = negativeDnsIpCache.contains(ByteUtils.packTwoInts(ipDomain, ip));
            if (present) {
                // increase the priority if a request comes for same ipDomain and same ip
                putInNegativeDnsIpCache(ipDomain, ip);
            }
            return present;
        }

        /**
         * Order of lookup: negative set, weighted cache, the store's DNS records table, then the
         * store's fallback lookup. The ipDomain id is assigned before the negative check, so every
         * ipDomain seen gets an id even when nothing is found for it.
         */
        private synchronized List<DnsDetails> get(long ipDomain, int ip) throws Exception {
            int shortIpDomain = ipDomainToIdMapper.toId(ipDomain);
            if (isPresentInNegativeDnsIpCache(shortIpDomain, ip)) {
                return Collections.emptyList();
            }

            // The signed int ip is widened to an unsigned long for the store calls and the
            // returned DnsDetails.
            final long longIp = ByteUtils.intToUnsigned(ip);
            final Key key = new Key(shortIpDomain, ip);
            final MinDnsDetail[] cached = dnsRecords.getIfPresent(key);
            // On a hit, fresh DnsDetails are rebuilt from the compact form, using the caller's
            // ipDomain and ip.
            if (NullOrEmpty.isFalse(cached)) {
                return convertToDnsDetails(ipDomain, longIp, cached);
            }

            logger.info("DNS Cache Miss for cid={} and key={}", cid, key);
            List<DnsDetails> dnsDetails = dnsStore.getDnsDetailsFromDnsRecords(cid, ipDomain, longIp).get();

            // The fallback lookup is tried only when the records table returned nothing.
            if (NullOrEmpty.isTrue(dnsDetails)) {
                logger.info("Cannot find DNS entry for cid={} and key={} in DNS data source table", cid, key);
                dnsDetails = dnsStore.get(cid, ipDomain, longIp).get();
            }

            // A miss in both lookups is remembered, so repeat requests for the pair skip the store
            // until it is evicted or the Cache is dropped.
            if (NullOrEmpty.isTrue(dnsDetails)) {
                putInNegativeDnsIpCache(shortIpDomain, ip);
                return Collections.emptyList();
            }

            final MinDnsDetail[] minDnsDetails = convertToMinDnsDetails(dnsDetails);
            if (minDnsDetails != null) {
                this.dnsRecords.put(key, minDnsDetails);
            }

            // On a miss the store's own list is returned, not a copy rebuilt from the compact
            // form.
            return dnsDetails;
        }

        /**
         * Keeps only host name, source and a domain id; ipDomain and ip are left out because the
         * key and the caller supply them. DnsDetailsSource.valueOf throws if a source string is
         * not a constant name, and that exception propagates out of get.
         */
        private MinDnsDetail[] convertToMinDnsDetails(List<DnsDetails> dnsDetails) {
            if (NullOrEmpty.isTrue(dnsDetails)) {
                return null;
            }
            final MinDnsDetail[] minDnsDetails = new MinDnsDetail[dnsDetails.size()];
            int i = 0;
            for (DnsDetails d : dnsDetails) {
                MinDnsDetail min = new MinDnsDetail(d.getHostName(), DnsDetailsSource.valueOf(d.getSource()));

                if (d.hasDomainName()) {
                    min.domain = domainToIdMapper.toId(d.getDomainName());
                }

                minDnsDetails[i] = min;
                i++;
            }

            return minDnsDetails;
        }

        /**
         * Rebuilds one DnsDetails per compact entry. The domain name is set only when an id was
         * recorded, and the source goes back to its string name.
         */
        private List<DnsDetails> convertToDnsDetails(long ipDomain, long ip, MinDnsDetail[] minDnsDetails) {
            if (NullOrEmpty.isTrue(minDnsDetails)) {
                return Collections.emptyList();
            }

            List<DnsDetails> dnsDetails = Lists.newArrayList();
            for (MinDnsDetail min : minDnsDetails) {
                final DnsDetails.Builder b = DnsDetails.newBuilder()
                        .setIpDomain(ipDomain)
                        .setIp(ip)
                        .setHostName(min.hostName);

                if (min.domain != UNSET) {
                    b.setDomainName(domainToIdMapper.toValue(min.domain));
                }
                b.setSource(min.detailsSource.name());
                dnsDetails.add(b.build());
            }

            return dnsDetails;

        }

        /**
         * Compact cache value: one instance per DnsDetails, with the domain stored as a shared int
         * id instead of a string.
         */
        private static class MinDnsDetail {
            /**
             * Fixed estimate of the object itself, to which size adds the host name bytes.
             */
            private static final int SHALLOW_SIZE = 24;
            private final String hostName;
            /**
             * Id from domainToIdMapper, or UNSET when the source record had no domain name.
             */
            private int domain = UNSET;
            private final DnsDetailsSource detailsSource;

            private MinDnsDetail(String hostName, DnsDetailsSource detailsSource) {
                this.hostName = hostName;
                this.detailsSource = detailsSource;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                MinDnsDetail that = (MinDnsDetail) o;

                return domain == that.domain &&
                        (hostName != null ? hostName.equals(that.hostName) : that.hostName == null) &&
                                (detailsSource != null ? detailsSource.equals(that.detailsSource) : that.detailsSource == null);

            }

            @Override
            public int hashCode() {
                int result = hostName != null ? hostName.hashCode() : 0;
                result = 31 * result + domain;
                result = 31 * result + (detailsSource != null ? detailsSource.hashCode() : 0);
                return result;
            }

            /**
             * A null or empty host name contributes 0, so the size is just 24. Otherwise the
             * length of the host name in the default-charset bytes is aligned through
             * MinSizeHelper and added.
             */
            private int size() {
                int hostNameSize = 0;
                if (NullOrEmpty.isFalse(hostName)) {
                    hostNameSize = MinSizeHelper._align8(hostName.getBytes().length);
                }

                return SHALLOW_SIZE + hostNameSize;

            }
        }

        /**
         * ipDomain here holds the mapper id, not the original long value.
         */
        private static class Key {
            private final int ip;
            private final int ipDomain;

            private Key(int ipDomain, int ip) {
                this.ipDomain = ipDomain;
                this.ip = ip;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                Key key = (Key) o;

                return ip == key.ip && ipDomain == key.ipDomain;

            }

            @Override
            public int hashCode() {
                int result = ip;
                result = 31 * result + ipDomain;
                return result;
            }

            @Override
            public String toString() {
                return "Key{" +
                        "ip=" + ip +
                        ", ipDomain=" + ipDomain +
                        '}';
            }
        }

        /**
         * Two-way map that hands out ids 0, 1, 2 and so on, in the order values are first seen. It
         * has no locking of its own and relies on Cache.get's monitor; it grows for the life of
         * its Cache.
         */
        private static class ValueToIdMapper<V> {
            private final Map<Integer, V> id2Value;
            private final Map<V, Integer> value2Id;
            private final AtomicInteger counter;

            private ValueToIdMapper() {
                this.id2Value = Maps.newHashMap();
                this.value2Id = Maps.newHashMap();
                this.counter = new AtomicInteger(UNSET);

            }

            private int toId(V value) {
                // The counter advances only for unseen values. For example, "a", "b", "a" map to
                // 0, 1, 0. The put rewrites the same pair on repeat calls.
                int id = value2Id.computeIfAbsent(value, ignored -> counter.incrementAndGet());
                id2Value.put(id, value);
                return id;
            }

            /**
             * Returns null for an id never handed out.
             */
            private V toValue(int id) {
                return id2Value.get(id);
            }
        }
    }
}
