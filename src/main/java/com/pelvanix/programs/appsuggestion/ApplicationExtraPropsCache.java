/*
 * Caches extra flow properties for applications, kept per customer and per application type and
 * looked up by a long cache key. Missing or stale entries are computed through
 * ApplicationFlowService. A lazily built singleton holds four outer maps, one per AppType. Each
 * outer map goes from customer id to an insertion-ordered map whose oldest entry is evicted once
 * the policy size limit is passed. getExtraProp reads under the inner map's lock, then update
 * rechecks and computes the leftover ids under that same lock. The caller's BiMap turns id strings
 * into cache keys and back.
 */
package com.pelvanix.programs.appsuggestion;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.pelvanix.common.Clock;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.PolicyManager;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationExtraPropsCache {
    private static ApplicationExtraPropsCache instance = null;
    /**
     * Size limits per AppType, read once from system policy in the constructor with a default of
     * 5000 each; a new limit takes effect only after clear() lets getInstance build a fresh
     * instance.
     */
    private int savedAppsCacheSize;
    private int serviceNowAppsCacheSize;
    private int flowbasedAppsCacheSize;
    private int patternAppsCacheSize;
    /**
     * An entry is usable only if its updatedTs is newer than now minus this many milliseconds.
     */
    private long maxStaleTimeMillis;

    /**
     * Customer id to that customer's entries; the linked inner map keeps insertion order, so
     * removeFirst drops the entry inserted longest ago.
     */
    private Int2ObjectOpenHashMap<Long2ObjectLinkedOpenHashMap<ApplicationExtraPropsCacheValue>> savedAppsCache;
    private Int2ObjectOpenHashMap<Long2ObjectLinkedOpenHashMap<ApplicationExtraPropsCacheValue>> serviceNowAppsCache;
    private Int2ObjectOpenHashMap<Long2ObjectLinkedOpenHashMap<ApplicationExtraPropsCacheValue>> flowBasedAppsCache;
    private Int2ObjectOpenHashMap<Long2ObjectLinkedOpenHashMap<ApplicationExtraPropsCacheValue>> patternAppsCache;

    public static final Logger logger = LoggerFactory.getLogger(ApplicationExtraPropsCache.class);

    private ApplicationExtraPropsCache(ConfigStore configStore) throws Exception {
        IPolicyManager policyManager = PolicyManager.loadFromSystemProperties(configStore);
        this.savedAppsCacheSize = policyManager.getSystemValue(0, IPolicyManager.NAMESPACE.APP_EXTRA_PROP_POLICY.value,
                IPolicyManager.PROPERTY.SAVED_APP_EXTRA_PROP_CACHE_LIMIT.value, 5000L)
                .intValue();
        this.serviceNowAppsCacheSize = policyManager.getSystemValue(0, IPolicyManager.NAMESPACE.APP_EXTRA_PROP_POLICY.value,
                IPolicyManager.PROPERTY.SNOW_APP_EXTRA_PROP_CACHE_LIMIT.value, 5000L)
                .intValue();
        this.flowbasedAppsCacheSize = policyManager.getSystemValue(0, IPolicyManager.NAMESPACE.APP_EXTRA_PROP_POLICY.value,
                IPolicyManager.PROPERTY.FLOW_BASED_APP_EXTRA_PROP_CACHE_LIMIT.value, 5000L).intValue();
        this.patternAppsCacheSize = policyManager.getSystemValue(0, IPolicyManager.NAMESPACE.APP_EXTRA_PROP_POLICY.value,
                IPolicyManager.PROPERTY.PATTERN_APP_EXTRA_PROP_CACHE_LIMIT.value, 5000L)
                .intValue();
        // The policy value is in seconds, so the default 43200 becomes 43,200,000 ms, which is 12
        // hours.
        this.maxStaleTimeMillis = policyManager
                .getSystemValue(0, IPolicyManager.NAMESPACE.APP_EXTRA_PROP_POLICY.value, IPolicyManager.PROPERTY.EXTRA_PROP_STALE_TIME.value, 43200L)
                .longValue() * 1000L;

        // Inner per-customer maps are created on demand by getCache.
        this.savedAppsCache = new Int2ObjectOpenHashMap<>();
        this.serviceNowAppsCache = new Int2ObjectOpenHashMap<>();
        this.flowBasedAppsCache = new Int2ObjectOpenHashMap<>();
        this.patternAppsCache = new Int2ObjectOpenHashMap<>();
    }

    /**
     * The null check and construction share the class lock, so concurrent first callers end up
     * with one instance; once it exists, the configStore passed by later callers is ignored.
     */
    public static ApplicationExtraPropsCache getInstance(ConfigStore configStore) throws Exception {
        synchronized (ApplicationExtraPropsCache.class) {
            if (instance == null) {
                instance = new ApplicationExtraPropsCache(configStore);
            }
        }
        return instance;
    }

    @VisibleForTesting
    public static void clear() {
        // Uses the same class lock as getInstance, so the next getInstance after this builds a new
        // instance and reads policy again.
        synchronized (ApplicationExtraPropsCache.class) {
            if (instance == null)
                return;
            instance.savedAppsCache = null;
            instance.serviceNowAppsCache = null;
            instance.patternAppsCache = null;
            instance = null;
        }
    }

    /**
     * Returns extra properties keyed by app id string. Fresh hits come from the cache, and every
     * other id is computed by update. Ids that computeExtraProps yields nothing for are absent
     * from the returned map.
     */
    public Map<String, ApplicationFlowService.ExtraProps> getExtraProp(Set<String> appIdStrings, int customerId,
            BiMap<String, Long> appIdToCacheKey, AppType appType,
            ApplicationFlowService applicationFlowService, Multimap<String, String> memMkAppIdMap, TimeTracker timeTracker) {
        if (NullOrEmpty.isTrue(appIdStrings)) {
            return ImmutableMap.of();
        }
        timeTracker.start("getFromCache");
        Long2ObjectLinkedOpenHashMap<ApplicationExtraPropsCacheValue> cache = getCache(customerId, appType);
        CacheStats cacheStats = new CacheStats();
        Set<String> absentAppIdStrings = new HashSet<>();
        Map<Long, ApplicationExtraPropsCacheValue> result;
        synchronized (cache) {
            // Copied into a HashMap so the putAll below always works on a mutable map that later
            // cache changes cannot alter.
            result = new HashMap<>(readCache(appIdStrings, appIdToCacheKey, cache, cacheStats, absentAppIdStrings));
        }
        // The lock is released between this read and update, so another thread may fill the same
        // keys in between; update rechecks before computing.
        if (NullOrEmpty.isFalse(absentAppIdStrings)) {
            result.putAll(update(absentAppIdStrings, customerId, appIdToCacheKey, appType, applicationFlowService, memMkAppIdMap, cacheStats, timeTracker));
        }
        logger.info("Cache Stats for {} : {}", appIdToCacheKey.keySet(), cacheStats);
        timeTracker.stop("getFromCache");
        // Cache keys are mapped back to id strings through the inverse of the BiMap.
        return convertToExtraProp(result, appIdToCacheKey);
    }

    /* read entries from the cache */
    private Map<Long, ApplicationExtraPropsCacheValue> readCache(Set<String> appIdStrings, BiMap<String, Long> appIdToCacheKey,
                                                                        Long2ObjectLinkedOpenHashMap<ApplicationExtraPropsCacheValue> cache, CacheStats cacheStats,
                                                                        Set<String> absentAppIdStrings) {
        // The caller must hold the lock on cache, because missing or stale keys are removed here
        // as well as read. Every id not returned is added to absentAppIdStrings, and each reused
        // entry adds one hit.
        if (NullOrEmpty.isTrue(appIdStrings)) {
            return ImmutableMap.of();
        }
        Map<Long, ApplicationExtraPropsCacheValue> result = new HashMap<>();
        appIdStrings.forEach(appIdString -> {
            long cacheKey = getCacheKey(appIdString, appIdToCacheKey);
            // Example: with the 12 hour limit, an entry updated 13 hours ago fails isUsable, is
            // removed, and its id is reported absent so it gets recomputed.
            if (cache.containsKey(cacheKey) && isUsable(cache.get(cacheKey).getUpdatedTs())) {
                result.put(cacheKey, cache.get(cacheKey));
                cacheStats.hits++;
            } else {
                absentAppIdStrings.add(appIdString);
                cache.remove(cacheKey);
            }
        });
        return result;
    }

    /*
     * update the cache
     * before updating a recheck is done to ensure that the entries were not inserted by other task
     */
    private Map<Long, ApplicationExtraPropsCacheValue> update(Set<String> appIdStrings, int customerId, BiMap<String, Long> appIdToCacheKey,
                                                                     AppType appType, ApplicationFlowService applicationFlowService, Multimap<String, String> memMkAppIdMap,
                                                                     CacheStats cacheStats, TimeTracker timeTracker) {
        if (NullOrEmpty.isTrue(appIdStrings)) {
            return ImmutableMap.of();
        }
        // Recheck, compute, insert and evict all happen under one lock, so two callers asking for
        // the same customer and type do not compute the same ids twice.
        Long2ObjectLinkedOpenHashMap<ApplicationExtraPropsCacheValue> cache = getCache(customerId, appType);
        Map<Long, ApplicationExtraPropsCacheValue> result = new HashMap<>();
        synchronized (cache) {
            Set<String> absentAppIdStrings = new HashSet<>();
            // Entries inserted by another thread since the first read are reused here and also
            // count as hits.
            result.putAll(readCache(appIdStrings, appIdToCacheKey, cache, cacheStats, absentAppIdStrings));
            if (NullOrEmpty.isTrue(absentAppIdStrings)) {
                return result;
            }
            timeTracker.start("updateCache");
            Map<String, ApplicationFlowService.ExtraProps> extraPropsMap = new HashMap<>();
            // Fills extraPropsMap for the absent ids; the last argument is true only for
            // PATTERN_BASED and FLOW_BASED.
            applicationFlowService.computeExtraProps(memMkAppIdMap, absentAppIdStrings, extraPropsMap, timeTracker,
                    AppType.PATTERN_BASED.equals(appType) || AppType.FLOW_BASED.equals(appType));
            for (Map.Entry<String, ApplicationFlowService.ExtraProps> entry : extraPropsMap.entrySet()) {
                // Misses count computed entries, not requested ids, so an id with no computed
                // props adds neither a hit nor a miss.
                cacheStats.misses++;
                long k = getCacheKey(entry.getKey(), appIdToCacheKey);
                ApplicationExtraPropsCacheValue v = new ApplicationExtraPropsCacheValue();
                v.convertFrom(entry.getValue());
                // Removing before the put makes the key count as newly inserted, so eviction order
                // follows the time each entry was last written.
                if (cache.containsKey(k)) {
                    cache.remove(k);
                }
                cache.put(k, v);
                result.put(k, v);
                // At most one entry is dropped per insertion, which holds the size at the limit:
                // with a limit of 5000, the 5001st insert evicts the oldest entry.
                if (cache.size() > getCacheSize(appType)) {
                    cache.removeFirst();
                }
            }
            timeTracker.stop("updateCache");
            return result;
        }
    }

    /**
     * Removal happens under the same inner-map lock as reads and updates; calling this for an
     * unknown customer creates an empty inner map.
     */
    public void invalidateEntry(int customerId, long cacheKey, AppType appType) {
        Long2ObjectLinkedOpenHashMap<ApplicationExtraPropsCacheValue> cache = getCache(customerId, appType);
        synchronized (cache) {
            if (cache.containsKey(cacheKey)) {
                cache.remove(cacheKey);
            }
        }
    }

    private long getCacheKey(String appIdString, BiMap<String, Long> appIdToCacheKey) {
        // The id must be in the BiMap, since a null Long cannot be unboxed to long.
        return appIdToCacheKey.get(appIdString);
    }

    /* check for stale based on last update time stamp */
    private boolean isUsable(long ts) {
        // The comparison is strict, so an entry exactly maxStaleTimeMillis old already counts as
        // stale.
        return (ts > Clock.instance().getCurrentTimeMillis() - maxStaleTimeMillis);
    }

    private Map<String, ApplicationFlowService.ExtraProps> convertToExtraProp(Map<Long, ApplicationExtraPropsCacheValue> cacheEntry,
                                                                                     BiMap<String, Long> appIdToCacheKey) {
        Map<String, ApplicationFlowService.ExtraProps> extraPropsMap = new HashMap<>();
        cacheEntry.forEach((k, v) -> extraPropsMap.put(appIdToCacheKey.inverse().get(k), v.convertTo()));
        return extraPropsMap;
    }

    /**
     * Gives an order-independent hash by sorting a copy before calling List.hashCode: {"b","a"}
     * and {"a","b"} hash alike, and an empty set gives 1.
     */
    public static long hashOfStringSet(Set<String> set) {
        List<String> list = Lists.newArrayList(set);
        Collections.sort(list);
        return list.hashCode();
    }

    public enum AppType {
        SAVED,
        SERVICE_NOW,
        PATTERN_BASED,
        FLOW_BASED
    }

    @VisibleForTesting
    Long2ObjectLinkedOpenHashMap<ApplicationExtraPropsCacheValue> getCache(int customerId, AppType appType) {
        Int2ObjectOpenHashMap<Long2ObjectLinkedOpenHashMap<ApplicationExtraPropsCacheValue>> caches;
        switch (appType) {
            case SAVED:
                caches = savedAppsCache;
                break;
            case SERVICE_NOW:
                caches = serviceNowAppsCache;
                break;
            case FLOW_BASED:
                caches = flowBasedAppsCache;
                break;
            case PATTERN_BASED:
                caches = patternAppsCache;
                break;
            default:
                throw new RuntimeException("unsupported AppType");
        }
        // Check and insert run together, so two threads asking for a new customer get the same
        // inner map and therefore lock the same object.
        synchronized (ApplicationExtraPropsCache.class) {
            if (!caches.containsKey(customerId)) {
                caches.put(customerId, new Long2ObjectLinkedOpenHashMap<>());
            }
            return caches.get(customerId);
        }
    }

    @VisibleForTesting
    int getCacheSize(AppType appType) {
        switch (appType) {
            case SAVED:
                return savedAppsCacheSize;
            case SERVICE_NOW:
                return serviceNowAppsCacheSize;
            case FLOW_BASED:
                return flowbasedAppsCacheSize;
            case PATTERN_BASED:
                return patternAppsCacheSize;
            default:
                throw new RuntimeException("unsupported AppType");
        }
    }

    /**
     * Per-call counters, created fresh in each getExtraProp call and filled by readCache and
     * update.
     */
    public static class CacheStats {
        private int hits;
        private int misses;

        public int getHits() {
            return this.hits;
        }

        public int getMisses() {
            return this.misses;
        }

        @Override
        public String toString() {
            return "CacheStats{" + "hits=" + this.hits + ", misses=" + this.misses + '}';
        }
    }
}
