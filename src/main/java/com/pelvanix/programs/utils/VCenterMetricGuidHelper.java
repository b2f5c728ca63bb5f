/*
 * Caches, per customer and vCenter object, the object type and GUID that
 * VmwareMetricsMapperUtil.mapTypeForMetric resolves for a metric, so repeated lookups skip the
 * mapping call. One process-wide instance is created lazily by get(), and it keeps the ConfigStore
 * from the call that created it. The cache holds at most 100000 entries, and each expires 30
 * minutes after it was loaded. Keys that cannot be resolved are cached as Optional.absent, because
 * a Guava loader may not return null, and getVCenterGuid turns them back into null.
 */
package com.pelvanix.programs.utils;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.pelvanix.model.protobufs.ManagedObjectReferenceDO;
import com.pelvanix.model.protobufs.MetricDetails;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.metrics.vmware.vcenter.VmwareMetricsMapperUtil;
import com.pelvanix.storage.config.ConfigStore;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.concurrent.ThreadSafe;

import org.apache.commons.lang3.tuple.Pair;

@ThreadSafe
public final class VCenterMetricGuidHelper {
    private static final int CACHE_EXPIRY_IN_MILLS = 1000 * 60 * 30; // 30 minutes
    private static final int MAX_ENTRIES = 100_000;

    private final LoadingCache<Key, Optional<Value>> otAndGuidByKey;

    /**
     * volatile, so a thread that sees a non-null instance also sees its fully built cache.
     */
    private static volatile VCenterMetricGuidHelper _instance;

    /**
     * configStore is used only by the call that creates the instance; later calls ignore it.
     */
    public static VCenterMetricGuidHelper get(ConfigStore configStore) {
        // Use double-check locking pattern
        if (_instance == null) {
            synchronized (VCenterMetricGuidHelper.class) {
                if (_instance == null) {
                    _instance = new VCenterMetricGuidHelper(configStore, CACHE_EXPIRY_IN_MILLS);
                }
            }
        }
        return _instance;
    }

    @VisibleForTesting
    public static void destroy() {
        // Clearing the reference lets the next get() build a fresh instance with an empty cache,
        // while callers still holding the old instance keep using it.
        if (_instance != null) {
            _instance = null;
        }
    }

    public final Pair<ObjectType, String> getVCenterGuid(
            int cid, String managerId, String instanceName, ManagedObjectReferenceDO mor, MetricDetails.Group group)
            throws Exception {
        // On a miss the loader runs on this thread, and its failures surface as exceptions from
        // the cache's get.
        final Value value = otAndGuidByKey.get(new Key(cid, mor, managerId, instanceName, group)).orNull();
        return value == null ? null : Pair.of(value.ot, value.guid);
    }

    @VisibleForTesting
    final long size() {
        return otAndGuidByKey.size();
    }

    private VCenterMetricGuidHelper (ConfigStore configStore, long cacheExpiryInMillis) {
        // Expiry counts from the time of writing, so an entry is reloaded after 30 minutes even if
        // it is read constantly.
        otAndGuidByKey = CacheBuilder.newBuilder()
                .maximumSize(MAX_ENTRIES)
                .expireAfterWrite(cacheExpiryInMillis, TimeUnit.MILLISECONDS)
                .build(new CacheLoader<Key, Optional<Value>>() {
                    @Override
                    public Optional<Value> load(Key key) {
                        Pair<ObjectType, String> otAndGuid = VmwareMetricsMapperUtil.mapTypeForMetric(
                                configStore, key.cid, key.managerId, key.moref, key.group, key.instanceName);
                        if (otAndGuid == null) {
                            return Optional.absent();
                        }
                        return Optional.of(new Value(otAndGuid.getLeft(), otAndGuid.getRight()));
                    }
                });
    }

    /**
     * Cache key whose equals and hashCode cover all five fields, so lookups that differ in any of
     * them are loaded and cached separately.
     */
    private static class Key {
        private final int cid;
        private final ManagedObjectReferenceDO moref;
        private final String managerId;
        private final String instanceName;
        private final MetricDetails.Group group;

        private Key(int cid, ManagedObjectReferenceDO moref, String managerId, String instanceName,
                MetricDetails.Group group) {
            this.cid = cid;
            this.moref = moref;
            this.managerId = managerId;
            this.instanceName = instanceName;
            this.group = group;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Key that = (Key) o;
            return cid == that.cid &&
                    Objects.equals(moref, that.moref) &&
                    Objects.equals(managerId, that.managerId) &&
                    Objects.equals(instanceName, that.instanceName) &&
                    group == that.group;
        }

        @Override
        public int hashCode() {
            return Objects.hash(cid, moref, managerId, instanceName, group);
        }
    }

    /**
     * Object type and GUID pair stored in the cache; both fields are final.
     */
    private static class Value {
        private final ObjectType ot;
        private final String guid;

        private Value(ObjectType ot, String guid) {
            this.ot = ot;
            this.guid = guid;
        }
    }
}
