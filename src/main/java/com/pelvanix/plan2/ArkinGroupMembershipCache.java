/*
 * Keeps, for each tenant, two-way maps between tiers and their members and between applications
 * and their tiers, plus each application's analytics setting oid, and answers lookups from them.
 * refreshTenant creates a TenantMembershipCache on demand and refreshes it. Each refresh builds a
 * TenantUpdateInfo delta from config store reads without holding the lock, applies it under that
 * tenant's write lock, then passes the touched application oids to the optional publisher. A
 * tenant's currentVersion is the time of its last successful refresh. It decides between a bulk
 * and an incremental refresh and feeds the staleness check on each lookup. Public getters turn
 * oids into ModelKeys with the caller's customer id, and give empty results or -1 sentinels for
 * tenants that were never refreshed.
 */
package com.pelvanix.plan2;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.OtOid;
import com.pelvanix.model.denorm.DenormEntity;
import com.pelvanix.model.denormalized.ArkinGroup;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import edu.emory.mathcs.backport.java.util.Collections;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMaps;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongLists;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.StampedLock;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide singleton cache of arkin group membership per tenant: the tiers a member belongs to,
 * the application a tier belongs to, the members of a tier or an application and the analytics setting
 * of an application.
 * <p/>
 * On the first refresh of a tenant all tiers and applications are loaded from the denorm objects in the
 * config store; later refreshes apply the changes read from the config store change log. A timer refreshes
 * all tenants periodically. Reads throw {@link StaleArkinGroupCacheException} when the tenant's data is
 * older than the staleness threshold.
 */
@ThreadSafe
public class ArkinGroupMembershipCache {

    private static final Logger logger = LoggerFactory.getLogger(ArkinGroupMembershipCache.class);

    /**
     * Number of model keys read together in one allAsList batch during an incremental refresh; for
     * example, 250 changed tiers are fetched in batches of 100, 100 and 50.
     */
    private static final int ARKIN_GROUP_BATCH_SIZE = 100;
    /**
     * Name passed with every getChanges call on the config store change log, both for the bulk
     * offset and for incremental reads.
     */
    public static final String ARKIN_GROUP_MEMBERSHIP_CACHE = "ArkinGroupMembershipCache";

    private final ConfigStore configStore;
    /**
     * One TenantMembershipCache per customer id, created by refreshTenant. No code in this class
     * removes an entry, so a tenant stays cached once it has been refreshed.
     */
    private final ConcurrentHashMap<Integer, TenantMembershipCache> cidToTenantCache = new ConcurrentHashMap<>(1);
    private final ChangedAppOidsPublisher changedAppOidsPublisher;
    /**
     * Volatile so the unsynchronized first check in getInstance and cancel sees a fully built
     * instance, or null after cancel.
     */
    private static volatile ArkinGroupMembershipCache instance = null;
    private final Timer cacheTimer;
    // interval between periodic refreshes of all tenants
    private static final int PERIOD = (int) TimeUnit.MINUTES.toMillis(2);
    /**
     * Initial delay before the first periodic refresh. Until then, or until refreshTenant is
     * called directly, lookups find no tenant cache and return empty results instead of throwing.
     */
    private static final int DELAY = (int) TimeUnit.SECONDS.toMillis(30);
    /**
     * Default maximum age of a tenant's data in milliseconds (900,000) before lookups throw
     * StaleArkinGroupCacheException.
     */
    private static final long DEFAULT_STALENESS_THRESHOLD = TimeUnit.MINUTES.toMillis(15);
    /**
     * Compared against the current time minus the tenant's currentVersion, both in epoch
     * milliseconds.
     */
    private final long stalenessThreshold;

    /**
     * Returned for a tier with no application mapping and for a tenant with no cache.
     */
    private static final long APP_NOT_FOUND = -1L;
    /**
     * Returned for an application with no analytics setting entry and for a tenant with no cache.
     */
    private static final long UNSET_ANA_SETTING_OID = -1L;

    /**
     * Callback told, after a refresh, which application oids of a tenant were loaded or touched,
     * together with that refresh's version timestamp. Bulk refreshes always call it, even with an
     * empty array. Incremental refreshes call it only when the change log held tier or application
     * changes for the tenant.
     */
    public interface ChangedAppOidsPublisher {
        void publish(int cid, long[] appOids, long versionTimestamp);
    }

    /**
     * Recorded on each TenantUpdateInfo to tell a full load apart from a change-log delta.
     */
    private enum RefreshType {
        BULK,
        INCREMENTAL
    }

    /**
     * Only builds the instance. Scheduling of the periodic refresh happens in getInstance, once
     * the instance has been published.
     */
    private ArkinGroupMembershipCache(
            final ConfigStore configStore,
            final ChangedAppOidsPublisher changedAppOidsPublisher,
            final long stalenessThreshold) {

        this.configStore = configStore;
        this.changedAppOidsPublisher = changedAppOidsPublisher;
        // A daemon timer, so it does not keep the JVM alive. Timer runs its tasks on this one
        // thread, so periodic refreshes of all tenants never overlap each other.
        this.cacheTimer = new Timer(ArkinGroupMembershipCache.class.getSimpleName() + "_refresh_thread", true);

        this.stalenessThreshold = stalenessThreshold;
    }

    /**
     * Only the first successful call uses its arguments. Later calls return the existing instance
     * with its original config store, publisher and threshold, whatever they pass. The fast path
     * reads the volatile field without locking.
     */
    public static ArkinGroupMembershipCache getInstance(
            final ConfigStore configStore,
            @Nullable final ChangedAppOidsPublisher publisher,
            final long stalenessThreshold) throws Exception {

        if (instance != null) {
            return instance;
        }
        synchronized (ArkinGroupMembershipCache.class) {
            // Second check under the class lock so that two racing first callers create only one
            // instance and one timer.
            if (instance == null) {
                final ArkinGroupMembershipCache localInstance =
                        new ArkinGroupMembershipCache(configStore, publisher, stalenessThreshold);
                // Assigned before scheduling because the timer task reads the static field each
                // time it runs rather than capturing the local instance.
                instance = localInstance;
                // refresh all tenants periodically, starting after an initial delay
                instance.cacheTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // The exception is caught because a TimerTask that throws ends its
                            // Timer, which would stop all later periodic refreshes.
                            instance.refreshAllTenants();
                        } catch (Exception e) {
                            logger.error("Periodic refresh of arkin group membership cache failed", e);
                        }
                    }

                }, DELAY, PERIOD);
            }
        }
        return instance;
    }

    @VisibleForTesting
    public static ArkinGroupMembershipCache getInstance(final ConfigStore configStore) throws Exception {
        // Uses a publisher that ignores all notifications and, through the two-argument overload,
        // the default staleness threshold.
        return getInstance(configStore, (cid, oids, ts) -> {
            // no-op.
        });
    }

    /**
     * Stops the refresh timer and clears the singleton, so the next getInstance builds a new
     * instance with no tenant caches. A task already running may still finish its pass.
     */
    @VisibleForTesting
    public static void cancel() {
        if (instance == null) {
            return;
        }
        synchronized (ArkinGroupMembershipCache.class) {
            if (instance == null) {
                return;
            }
            instance.cacheTimer.cancel();
            instance = null;
        }
    }

    public static ArkinGroupMembershipCache getInstance(
            final ConfigStore configStore,
            @Nullable final ChangedAppOidsPublisher publisher) throws Exception {

        // Applies DEFAULT_STALENESS_THRESHOLD of 15 minutes.
        return getInstance(configStore, publisher, DEFAULT_STALENESS_THRESHOLD);
    }

    /**
     * Blocks until the customer list arrives, then refreshes tenants one after another. A bulk
     * refresh failure propagates and ends the pass, so tenants later in the list wait for the next
     * run. Incremental failures are caught inside the tenant cache and do not stop the loop.
     */
    @VisibleForTesting
    public void refreshAllTenants() throws Exception {

        Iterable<Integer> cids;
        try {
            cids = configStore.getCustomerStore().listCustomers().get();
        } catch (ExecutionException | InterruptedException e) {
            logger.error("Error happens while fetching cids : " + e);
            throw e;
        }
        for (Integer integer : cids) {
            refreshTenant(integer);
        }
    }

    /**
     * The tenant entry is created before the refresh and kept even if the refresh throws. In that
     * case currentVersion stays 0, so lookups for that tenant throw StaleArkinGroupCacheException
     * instead of returning the empty results used for unknown tenants.
     */
    public void refreshTenant(final int cid) throws Exception {

        final TenantMembershipCache cache =
                cidToTenantCache.computeIfAbsent(cid, (k) -> {
                    return new TenantMembershipCache(k, configStore, changedAppOidsPublisher, stalenessThreshold);
                });

        cache.refresh();

    }
    // get all the tiers that the member belongs to
    public List<ModelKey> getTiersForMember(final ModelKey memberMk) throws StaleArkinGroupCacheException {

        // An unknown tenant gives an empty list. A known tenant whose data is too old throws
        // StaleArkinGroupCacheException from the oid lookup.
        final LongList tierOids = getTierOidsForMember(memberMk);
        final List<ModelKey> modelKeys = tierOids
                .stream()
                // tier Ot
                .map(oid -> new ModelKey(memberMk.getCustomerId(), ObjectType.ARKIN_TIER_VALUE, oid))
                .collect(Collectors.toList());
        return modelKeys;
    }

    // return members in tier or application keyed on Ot
    public Int2ObjectMap<List<ModelKey>> getMembersInGroup(final ModelKey groupMk) throws StaleArkinGroupCacheException {

        // Delegates to the cid, type and oid overload, which accepts only tier or application
        // types and returns member oids grouped by member object type.
        final Int2ObjectMap<LongList> ot2Oids = getMembersInGroup(groupMk.getCustomerId(),
                groupMk.getObjectType(),
                groupMk.getObjectId());
        final Int2ObjectMap<List<ModelKey>> memberOt2Mks = new Int2ObjectOpenHashMap<>();
        // Rebuilds each per-type oid list as ModelKeys of that type with the group's customer id.
        // The lists and the map are both wrapped unmodifiable, so callers cannot alter the result.
        for (final Int2ObjectMap.Entry<LongList> otOidEntry : ot2Oids.int2ObjectEntrySet()) {

            final int ot = otOidEntry.getIntKey();
            final LongList oids = otOidEntry.getValue();
            List<ModelKey> list = new ArrayList<>(oids.size());
            for (final long oid : oids) {
                final ModelKey modelKey = new ModelKey(groupMk.getCustomerId(), ot, oid);
                list.add(modelKey);
            }
            memberOt2Mks.put(ot, Collections.unmodifiableList(list));
        }
        return Int2ObjectMaps.unmodifiable(memberOt2Mks);
    }

    // the applications of all tiers the given member belongs to
    public List<ModelKey> getAppsForMember(final ModelKey memberMk) throws StaleArkinGroupCacheException {

        final int cid = memberMk.getCustomerId();
        // The oids arrive already deduplicated, in the order their tiers list them, so each
        // application appears once even when the member sits in several of its tiers.
        final LongList appOids = getAppOidsForMember(memberMk);
        final List<ModelKey> modelKeys = appOids.stream()
                // application Ot
                .map(oid -> new ModelKey(cid, ObjectType.ARKIN_APPLICATION_VALUE, oid))
                .collect(Collectors.toList());
        return modelKeys;
    }

    public java.util.Optional<ModelKey> getAppForTier(final ModelKey tierMk) throws StaleArkinGroupCacheException {
        // A key of any other type fails with IllegalArgumentException. An empty Optional covers
        // both a tier with no application and a tenant that is not cached.
        Preconditions.checkArgument(tierMk.getObjectType() == ObjectType.ARKIN_TIER_VALUE);
        final int cid = tierMk.getCustomerId();
        final long appOid = getAppOidFromTier(cid, tierMk.getObjectId());
        return appOid == APP_NOT_FOUND
                ? java.util.Optional.empty()
                : java.util.Optional.of(new ModelKey(cid, ObjectType.ARKIN_APPLICATION_VALUE, appOid));
    }

    public List<ModelKey> getTiersInApp(final ModelKey appMk) throws StaleArkinGroupCacheException {
        // Rejects non-application keys. An application with no tiers, or an uncached tenant, gives
        // an empty list.
        Preconditions.checkArgument(appMk.getObjectType() == ObjectType.ARKIN_APPLICATION_VALUE);
        final int cid = appMk.getCustomerId();
        return getTierOidsForApp(cid, appMk.getObjectId())
                .stream()
                .map(oid -> new ModelKey(cid, ObjectType.ARKIN_TIER_VALUE, oid))
                .collect(Collectors.toList());
    }

    // each application can reference one analytics setting or none
    public java.util.Optional<ModelKey> getSettingForApp(final ModelKey appMk) throws StaleArkinGroupCacheException {
        // The -1 sentinel from the oid lookup, whether from a missing setting or a missing tenant,
        // becomes an empty Optional.
        Preconditions.checkArgument(appMk.getObjectType() == ObjectType.ARKIN_APPLICATION_VALUE);
        final int cid = appMk.getCustomerId();
        final long anaSettingOid = getSettingOidFromApp(cid, appMk.getObjectId());
        return anaSettingOid == UNSET_ANA_SETTING_OID
                ? java.util.Optional.empty()
                : java.util.Optional.of(new ModelKey(cid, ObjectType.ANALYTICS_SETTING_VALUE, anaSettingOid));
    }

    /**
     * Returns the cache's stored unmodifiable list itself, not a copy. Stored lists are replaced
     * rather than changed in place, so the returned list stays the same after later refreshes.
     */
    public LongList getTierOidsForMember(final ModelKey memberMk) throws StaleArkinGroupCacheException {
        final int cid = memberMk.getCustomerId();
        final TenantMembershipCache cache = cidToTenantCache.get(cid);
        if (cache != null) {
            return cache.getTierOidsFromMember(new OtOid(memberMk));
        }
        logger.info("cid {} not present in cache", cid);
        return LongLists.EMPTY_LIST;
    }

    public Int2ObjectMap<LongList> getMembersInGroup(
            final int cid,
            final int groupOt,
            final long groupOid) throws StaleArkinGroupCacheException {

        // 562: tier, 561: application
        Preconditions.checkArgument(groupOt == ObjectType.ARKIN_TIER_VALUE || groupOt == ObjectType.ARKIN_APPLICATION_VALUE);
        // An uncached tenant is logged and yields an empty map, while a stale one throws from
        // inside the tenant cache.
        final TenantMembershipCache cache = cidToTenantCache.get(cid);
        if (cache == null) {
            logger.info("cid {} not present in cache", cid);
            return Int2ObjectMaps.emptyMap();
        }
        // A tier answers straight from the tier map. An application's result is merged from all of
        // its tiers.
        if (groupOt == ObjectType.ARKIN_TIER_VALUE) {
            return cache.getMembersFromTierOid(groupOid);
        } else {
            return cache.getMembersFromAppOid(groupOid);
        }
    }

    /**
     * Each application oid appears once, and tiers without an application mapping are left out.
     */
    public LongList getAppOidsForMember(final ModelKey memberMk) throws StaleArkinGroupCacheException {
        final int cid = memberMk.getCustomerId();
        final TenantMembershipCache cache = cidToTenantCache.get(cid);
        if (cache != null) {
            return cache.getAppOidsFromMember(new OtOid(memberMk));
        }
        logger.info("cid {} not present in cache", cid);
        return LongLists.EMPTY_LIST;
    }

    /**
     * -1 means either the tenant is not cached or the tier has no application.
     */
    public long getAppOidFromTier(final int cid, final long tierOid) throws StaleArkinGroupCacheException {
        final TenantMembershipCache cache = cidToTenantCache.get(cid);
        if (cache != null) {
            return cache.getAppOidFromTier(tierOid);
        }
        logger.info("cid {} not present in cache", cid);
        return APP_NOT_FOUND;
    }

    public LongList getTierOidsForApp(final int cid, final long appOid) throws StaleArkinGroupCacheException {
        final TenantMembershipCache cache = cidToTenantCache.get(cid);
        if (cache != null) {
            return cache.getTierOidsFromAppOid(appOid);
        }
        logger.info("cid {} not present in cache", cid);
        return LongLists.EMPTY_LIST;
    }

    /**
     * -1 means either the tenant is not cached or the application has no setting entry.
     */
    public long getSettingOidFromApp(final int cid, final long appOid) throws StaleArkinGroupCacheException {
        final TenantMembershipCache cache = cidToTenantCache.get(cid);
        if (cache != null) {
            return cache.getSettingOidFromAppOid(appOid);
        }
        logger.info("cid {} not present in cache", cid);
        return UNSET_ANA_SETTING_OID;
    }

    // returns -1 if the given cid is not present in the map
    @VisibleForTesting
    public long getTimeStamp(final int cid) {
        // A present cache returns 0 when no refresh has succeeded yet. This lookup is not subject
        // to the staleness check.
        final TenantMembershipCache cache = cidToTenantCache.get(cid);
        if (cache != null) {
            return cache.getTimeStamp();
        }
        logger.info("cid {} not present in cache", cid);
        return -1;
    }

    @Override
    public String toString() {
        return "ArkinGroupMembershipCache{" +
                "cidToTenantCache=" + cidToTenantCache +
                '}';
    }

    /**
     * Holds one tenant's maps and its refresh state. Refresh methods build a delta without holding
     * the lock and apply it through updateCache under the write lock. Every lookup except
     * getTimeStamp takes the read lock, checks staleness, and then reads the maps.
     */
    @ThreadSafe
    private static class TenantMembershipCache {

        private final int cid;
        private final ConfigStore configStore;
        /**
         * Epoch milliseconds of the last successful refresh; 0 until the first bulk load
         * completes. It is written after updateCache returns, outside the lock, and is volatile so
         * that lookups on other threads see the new value.
         */
        private volatile long currentVersion = 0;
        private boolean refreshViaChangeLog;
        // offset into the config store change log
        private byte[] changeOffset;

        /**
         * A StampedLock is not reentrant, so the doGet helpers run under the lock their caller
         * already holds and must not take it again.
         */
        private final StampedLock lock = new StampedLock();
        /**
         * Member to tiers, and tier to members grouped by member object type.
         */
        private final TierOid2MemberOtOidsBiMap tierOidToMemberOtOidBiMap;
        /**
         * Tier to its single application, and application to its tier list.
         */
        private final AppOid2TierOidBiMap appOidToTierOidBiMap;
        /**
         * Application oid to analytics setting oid. Applications without a setting have no key
         * here.
         */
        private final Long2LongOpenHashMap appOidToSettingOidMap = new Long2LongOpenHashMap();
        private final ChangedAppOidsPublisher changedAppOidsPublisher;
        private final long stalenessThreshold;

        private TenantMembershipCache(
                final int cid,
                final ConfigStore configStore,
                final ChangedAppOidsPublisher changedAppOidsPublisher,
                final long stalenessThreshold) {

            this.cid = cid;
            this.tierOidToMemberOtOidBiMap = new TierOid2MemberOtOidsBiMap(cid);
            this.appOidToTierOidBiMap = new AppOid2TierOidBiMap(cid);
            this.configStore = configStore;
            this.changedAppOidsPublisher = changedAppOidsPublisher;
            this.stalenessThreshold = stalenessThreshold;
        }

        private void updateCache(final TenantUpdateInfo tenantUpdateInfo) {

            // The version check and all three steps run under one write lock, so a lookup sees
            // either none or all of a delta.
            long lockVal = lock.writeLock();
            try {
                // For example, with currentVersion 5000, a delta stamped 5000 or earlier is
                // dropped whole.
                if (currentVersion >= tenantUpdateInfo.getVersionTimestamp()) {
                    // skip updates that are not newer than the cached version
                    return;
                }
                // Each step changes only its own structure: the tier map, the application-to-tier
                // map, then the setting map.
                deleteOrUpdateTiers(tenantUpdateInfo);
                updateAppToTierMapping(tenantUpdateInfo);
                updateAppToSettingMap(tenantUpdateInfo);
            } finally {
                lock.unlockWrite(lockVal);
            }
        }

        private void deleteOrUpdateTiers(final TenantUpdateInfo tenantUpdateInfo) {

            // In an incremental delta, addTiers puts each changed tier into either the delete list
            // or the update map, never both. A bulk delta has no deletions.
            for (final long tierOidToDelete : tenantUpdateInfo.getTiersToDelete()) {
                tierOidToMemberOtOidBiMap.deleteTier(tierOidToDelete);
            }

            for (final Long2ObjectMap.Entry<Int2ObjectOpenHashMap<LongList>> entry :
                    tenantUpdateInfo.getTiersToUpdate().long2ObjectEntrySet()) {
                final long tierOid = entry.getLongKey();
                final Int2ObjectOpenHashMap<LongList> memberOt2Oids = entry.getValue();
                tierOidToMemberOtOidBiMap.setTierMembers(tierOid, memberOt2Oids);
            }
        }

        private void updateAppToTierMapping(final TenantUpdateInfo tenantUpdateInfo) {

            // Deleted applications and applications with no tiers both lose their tier links. An
            // application with no tiers keeps its setting entry unless it is also listed as having
            // no setting.
            for (final long appOidToDelete : tenantUpdateInfo.getDeletedApps()) {
                appOidToTierOidBiMap.deleteApp(appOidToDelete);
            }

            for (final long appOidWithNoTier : tenantUpdateInfo.getAppsWithNoTier()) {
                appOidToTierOidBiMap.deleteApp(appOidWithNoTier);
            }

            for (final Long2ObjectMap.Entry<LongList> entry :
                    tenantUpdateInfo.getAppsToTierOids().long2ObjectEntrySet()) {
                final long appOid = entry.getLongKey();
                // Replaces the whole tier list of the application and remaps only the tiers that
                // differ from the old list.
                appOidToTierOidBiMap.setAppTiers(appOid, entry.getValue());
            }
        }

        private void updateAppToSettingMap(final TenantUpdateInfo tenantUpdateInfo) {

            // A deleted application loses its setting here as well as its tier links in
            // updateAppToTierMapping.
            for (final long appOidToDelete : tenantUpdateInfo.getDeletedApps()) {
                appOidToSettingOidMap.remove(appOidToDelete);
            }

            for (final long appOidWithNoSetting : tenantUpdateInfo.getAppsWithNoSetting()) {
                appOidToSettingOidMap.remove(appOidWithNoSetting);
            }

            for (final Long2LongMap.Entry app2SettingEntry :
                    tenantUpdateInfo.getAppsToSettingOid().long2LongEntrySet()) {

                // put overwrites any earlier setting of the application.
                appOidToSettingOidMap.put(app2SettingEntry.getLongKey(), app2SettingEntry.getLongValue());
            }
        }

        private boolean isCacheStale() {
            // With the default threshold of 900,000 ms and currentVersion 1,000,000, a clock
            // reading of 1,899,999 is still fresh and 1,900,000 is stale. When currentVersion is
            // 0, any clock reading at or above the threshold counts as stale.
            return (Clock.instance().getCurrentTimeMillis() - currentVersion) >= stalenessThreshold;
        }

        @VisibleForTesting
        private long getTimeStamp() {
            long val = lock.readLock();
            try {

                return currentVersion;
            } finally {
                lock.unlockRead(val);
            }
        }

        private LongList getTierOidsFromMember(final OtOid memberOtOid) throws StaleArkinGroupCacheException {
            // The lock is released before the caller uses the result. That holds up because stored
            // lists and maps are unmodifiable and are replaced, never changed in place, by later
            // updates.
            long val = lock.readLock();
            try {
                throwExceptionIfStale(cid, currentVersion);
                return tierOidToMemberOtOidBiMap.getTiersFromMember(memberOtOid);
            } finally {
                lock.unlockRead(val);
            }
        }

        private Int2ObjectMap<LongList> getMembersFromTierOid(final long tierOid) throws StaleArkinGroupCacheException {
            long val = lock.readLock();
            try {
                throwExceptionIfStale(cid, currentVersion);
                return tierOidToMemberOtOidBiMap.getMembersInTier(tierOid);
            } finally {
                lock.unlockRead(val);
            }
        }

        private LongList getAppOidsFromMember(final OtOid memberOtOid) throws StaleArkinGroupCacheException {
            long val = lock.readLock();
            try {
                throwExceptionIfStale(cid, currentVersion);
                return doGetAppOidsFromMember(memberOtOid);
            } finally {
                lock.unlockRead(val);
            }
        }

        private void throwExceptionIfStale(final int cid, final long currentVersion) throws StaleArkinGroupCacheException {
            if (isCacheStale()) {
                // Logged as an error and thrown on every stale lookup, carrying the tenant id and
                // its last refresh time.
                final StaleArkinGroupCacheException e = new StaleArkinGroupCacheException(cid, currentVersion);
                logger.error("Stale arkin group membership cache exception ", e);
                throw e;
            }
        }

        /**
         * Runs under the read lock of getAppOidsFromMember. For a member in tiers 10, 11 and 12,
         * where tiers 10 and 11 map to application 5 and tier 12 has no application, the result is
         * [5].
         */
        private LongList doGetAppOidsFromMember(final OtOid memberOtOid) {

            final LongSet set = new LongOpenHashSet();
            final LongList appOidList = new LongArrayList();
            for (final long tierOid : tierOidToMemberOtOidBiMap.getTiersFromMember(memberOtOid)) {
                final long appOid = appOidToTierOidBiMap.getAppFromTier(tierOid);
                if (appOid == APP_NOT_FOUND) {
                    continue;
                }
                // The set removes duplicates while the list keeps the order in which applications
                // are first reached through the member's tiers.
                if (!set.contains(appOid)) {
                    set.add(appOid);
                    appOidList.add(appOid);
                }
            }
            return LongLists.unmodifiable(appOidList);
        }

        private Int2ObjectMap<LongList> getMembersFromAppOid(final long appOid) throws StaleArkinGroupCacheException {
            long val = lock.readLock();
            try {
                throwExceptionIfStale(cid, currentVersion);
                return doGetMembersFromAppOid(appOid);
            } finally {
                lock.unlockRead(val);
            }
        }

        /**
         * Runs under the read lock of getMembersFromAppOid. For an application with tiers 10 and
         * 11, where tier 10 holds type 7 oids [1, 2] and tier 11 holds type 7 oids [2, 3] and type
         * 8 oid [4], the result is {7: [1, 2, 3], 8: [4]}.
         */
        private Int2ObjectMap<LongList> doGetMembersFromAppOid(final long appOid) {

            Int2ObjectMap<LongSet> memberOt2OidSet = new Int2ObjectOpenHashMap<>();

            Int2ObjectMap<LongList> memberOt2OidList = new Int2ObjectOpenHashMap<>();
            final LongList tierOids = appOidToTierOidBiMap.getTierOidsInApp(appOid);
            for (final long tierOid : tierOids) {
                final Int2ObjectMap<LongList> tierMembersByOt = tierOidToMemberOtOidBiMap.getMembersInTier(tierOid);
                for (final Int2ObjectMap.Entry<LongList> entry : tierMembersByOt.int2ObjectEntrySet()) {
                    int ot = entry.getIntKey();
                    int oidsCount = entry.getValue().size();
                    // The first tier that shows a type creates both the order-keeping list and the
                    // duplicate-check set for that type, so the two maps always have the same
                    // keys.
                    if (!memberOt2OidSet.containsKey(ot)) {
                        memberOt2OidList.put(ot, new LongArrayList(oidsCount));
                        memberOt2OidSet.put(ot, new LongOpenHashSet(oidsCount));
                    }
                    for (final long oid : entry.getValue()) {
                        if (!memberOt2OidSet.get(ot).contains(oid)) {
                            memberOt2OidSet.get(ot).add(oid);
                            memberOt2OidList.get(ot).add(oid);
                        }
                    }
                }
            }
            // Each merged list is wrapped unmodifiable before the map itself is wrapped.
            final Int2ObjectMap<LongList> unmodifiableOt2Oids = new Int2ObjectOpenHashMap<>();
            for (final Int2ObjectMap.Entry<LongList> otOidsEntry : memberOt2OidList.int2ObjectEntrySet()) {
                unmodifiableOt2Oids.put(otOidsEntry.getIntKey(), LongLists.unmodifiable(otOidsEntry.getValue()));
            }
            return Int2ObjectMaps.unmodifiable(unmodifiableOt2Oids);
        }

        private long getAppOidFromTier(final long tierOid) throws StaleArkinGroupCacheException {
            long val = lock.readLock();
            try {
                throwExceptionIfStale(cid, currentVersion);
                return appOidToTierOidBiMap.getAppFromTier(tierOid);
            } finally {
                lock.unlockRead(val);
            }
        }

        private LongList getTierOidsFromAppOid(final long appOid) throws StaleArkinGroupCacheException {
            long val = lock.readLock();
            try {
                throwExceptionIfStale(cid, currentVersion);
                return appOidToTierOidBiMap.getTierOidsInApp(appOid);
            } finally {
                lock.unlockRead(val);
            }
        }

        private long getSettingOidFromAppOid(final long appOid) throws StaleArkinGroupCacheException {
            long val = lock.readLock();
            try {
                throwExceptionIfStale(cid, currentVersion);
                // Applications with no setting entry give -1, which getSettingForApp turns into an
                // empty Optional.
                return appOidToSettingOidMap.getOrDefault(appOid, UNSET_ANA_SETTING_OID);
            } finally {
                lock.unlockRead(val);
            }
        }

        private void refresh() throws Exception {

            // currentVersion still 0 means no bulk load has ever finished, including after an
            // earlier bulk load threw, so that case loads everything again.
            if (isFirstRefresh()) {
                bulkRefresh();
            } else {
                updateIncrementally();
            }
        }

        private boolean isFirstRefresh() {
            return currentVersion == 0L;
        }

        private void bulkRefresh() throws Exception {

            // Only the returned offset is kept. It marks where the next incremental refresh starts
            // reading the change log, and is taken before the snapshot so that changes made during
            // the load are also read by the next incremental refresh.
            changeOffset = configStore.getChanges(null, 0, ARKIN_GROUP_MEMBERSHIP_CACHE).get().offset;
            // The same now is passed to both type reads and becomes the delta's version timestamp.
            long now = Clock.instance().getCurrentTimeMillis();

            logger.info("Initiating bulk refresh at {}", currentVersion);
            TenantUpdateInfo tenantUpdateInfo = new TenantUpdateInfo(cid, now, RefreshType.BULK);

            // Tiers with no members are not added to the delta, so they get no entry in the tier
            // map.
            fetchAllTiers(cid, now, tenantUpdateInfo);
            // Every loaded application oid is returned so the publisher hears about all of the
            // tenant's applications after a bulk load.
            LongOpenHashSet changedAppOids = fetchAllApps(cid, now, tenantUpdateInfo);

            // currentVersion is still 0 here, so the version check in updateCache always lets a
            // bulk delta through.
            updateCache(tenantUpdateInfo);

            publish(cid, tenantUpdateInfo.getVersionTimestamp(), changedAppOids);
            logger.info("Finished bulk refresh for cid {} at {}.", cid, now);
            // Set last, so lookups keep throwing StaleArkinGroupCacheException until the load and
            // publish have finished. If anything above throws, the next refresh runs a bulk load
            // again.
            currentVersion = now;
        }

        private void updateIncrementally() {
            // Checked outside the try block, so a violation propagates as IllegalStateException
            // instead of being logged and swallowed.
            Preconditions.checkState(currentVersion > 0L,
                    "Increment called without bulk call first");
            long now = Clock.instance().getCurrentTimeMillis();
            logger.info("Initiating incremental refresh at {}. Past fetch was at {}", now, currentVersion);
            // getChangedObjectMks moves changeOffset forward before anything is fetched. This
            // saved value lets a failed run put it back.
            final byte[] startOffset = changeOffset;
            try {
                // fetch all tier and apps which have changed
                Set<ModelKey> changedGroupMks =
                        getChangedObjectMks(cid, Sets.newHashSet(ObjectType.ARKIN_TIER_VALUE, ObjectType.ARKIN_APPLICATION_VALUE));
                // With nothing to apply, currentVersion still moves to now, which restarts the
                // staleness clock while the change log is quiet.
                if (NullOrEmpty.isTrue(changedGroupMks)) {
                    logger.info("Finished (no-op) incremental refresh at {}",
                            Clock.instance().getCurrentTimeMillis());
                    currentVersion = now;
                    return;
                }

                TenantUpdateInfo tenantUpdateInfo = new TenantUpdateInfo(cid, now, RefreshType.INCREMENTAL);
                // Collects applications touched directly or through one of their tiers, so each is
                // published once per refresh.
                LongOpenHashSet changedAppOids = new LongOpenHashSet();

                // get changed tier and apps separately
                getChangedTiers(
                        changedGroupMks
                                .stream()
                                .filter(mk -> mk.getObjectType() == ObjectType.ARKIN_TIER_VALUE)
                                .collect(Collectors.toList()),
                        tenantUpdateInfo,
                        changedAppOids);

                // Runs after the tiers on the same changedAppOids set. An application that changed
                // and also has a changed tier is still reported once.
                getChangedApps(
                        changedGroupMks
                                .stream()
                                .filter(mk -> mk.getObjectType() == ObjectType.ARKIN_APPLICATION_VALUE)
                                .collect(Collectors.toList()),
                        tenantUpdateInfo,
                        changedAppOids);

                // The delta carries now as its timestamp, which is later than currentVersion in
                // normal clock order, so the version check lets it through.
                updateCache(tenantUpdateInfo);
                publish(cid, tenantUpdateInfo.getVersionTimestamp(), changedAppOids);
                logger.info("Finished incremental refresh at {} for {} groupMks ",
                        Clock.instance().getCurrentTimeMillis(), changedGroupMks.size());
                // Only reached when fetching, applying and publishing all succeeded.
                currentVersion = now;

            } catch (Exception e) {
                // On any failure the change-log offset goes back, so the same range of changes is
                // read again on the next run. currentVersion is left unchanged, so if failures
                // keep happening, lookups become stale once the threshold has passed.
                logger.error("Error during incremental update at time {}", now, e);
                changeOffset = startOffset;
            }
        }

        private void fetchAllTiers(
                int cid,
                long now,
                TenantUpdateInfo tenantUpdateInfo) throws ExecutionException, InterruptedException, InvalidProtocolBufferException {

            try {
                // Loads every tier of the tenant for the given timestamp and blocks until the
                // future completes. Failures are logged with the tenant's current version and
                // rethrown to bulkRefresh.
                final Iterable<DenormEntity> tiers =
                        ConfigStoreUtils.retrieveAllAtAsync(
                                configStore,
                                BaseCoreEntity.PropertyName._denorm.getName(),
                                ObjectType.ARKIN_TIER_VALUE,
                                DenormEntity.class,
                                now,
                                cid)
                                .get();
                // A null result iterable counts as no tiers, and null elements are skipped.
                for (DenormEntity tier : CollectionUtils.emptyIfNull(tiers)) {
                    if (tier == null) {
                        continue;
                    }
                    ArkinGroup.Builder tierBuilder = ArkinGroup.newBuilder();
                    // Parses the denorm entity's message bytes again as an ArkinGroup, then
                    // records its members grouped by object type.
                    tenantUpdateInfo.addTierForCreation(tierBuilder.mergeFrom(tier.getMessage().toByteArray()).build());
                }
            } catch (ExecutionException | InterruptedException | InvalidProtocolBufferException e) {
                logger.error("Exception happened while fetching all tiers for cid {} at time {} " +
                                "(Latest updated time is {} : {}",
                        cid, now, currentVersion, e);
                throw e;
            }
        }

        private LongOpenHashSet fetchAllApps(
                int cid,
                long now,
                TenantUpdateInfo tenantUpdateInfo) throws ExecutionException, InterruptedException, InvalidProtocolBufferException {

            try {
                // Like fetchAllTiers for applications. Each application is also recorded for its
                // tier list and setting, and its oid is collected for the publisher.
                final Iterable<DenormEntity> apps =
                        ConfigStoreUtils.retrieveAllAtAsync(
                                configStore,
                                BaseCoreEntity.PropertyName._denorm.getName(),
                                ObjectType.ARKIN_APPLICATION_VALUE,
                                DenormEntity.class,
                                now,
                                cid)
                                .get();
                LongOpenHashSet appOids = new LongOpenHashSet();
                for (DenormEntity app : CollectionUtils.emptyIfNull(apps)) {
                    if (app == null) {
                        continue;
                    }
                    ArkinGroup.Builder appBuilder = ArkinGroup.newBuilder();
                    final ArkinGroup appArkinGroup = appBuilder.mergeFrom(app.getMessage().toByteArray()).build();
                    // The oid comes from the ModelKey inside the group, not from the entity.
                    appOids.add(ModelKey.create(appArkinGroup.getModelKey()).getObjectId());
                    tenantUpdateInfo.addAppForUpdation(appArkinGroup);
                }
                return appOids;
            } catch (ExecutionException | InterruptedException | InvalidProtocolBufferException e) {
                logger.error("Exception happened while fetching all apps for cid {} at time {} " +
                                "(Latest updated time is {} : {}",
                        cid, now, currentVersion, e);
                throw e;
            }
        }

        private void publish(int cid, long ts, LongOpenHashSet appOids) {
            if (changedAppOidsPublisher != null) {
                // The oid set is copied into a new array in the set's iteration order, which has
                // no defined meaning.
                changedAppOidsPublisher.publish(cid, appOids.toArray(new long[0]), ts);
            }
        }

        private void getChangedTiers(
                final Iterable<ModelKey> changedTierMks,
                final TenantUpdateInfo tenantUpdateInfo,
                final LongOpenHashSet appOids) throws ExecutionException, InterruptedException {


            // Each batch is fetched in full before its results are added to the delta. A failure
            // in a later batch ends the refresh, and updateIncrementally then drops the delta.
            for (List<ModelKey> batch : Iterables.partition(changedTierMks, ARKIN_GROUP_BATCH_SIZE)) {
                try {
                    final List<ArkinGroup> tiers =
                            fetchDenormObjects(ArkinGroup::newBuilder, batch, tenantUpdateInfo.getVersionTimestamp());
                    // A null tier was deleted and has no parent to read, so it adds no
                    // application. A tier that still exists adds its parent application, even if
                    // it now has no members.
                    for (final ArkinGroup tier : tiers) {
                        if (tier == null) {
                            continue;
                        }
                        appOids.add(getAppOidFromTier(tier));
                    }
                    // tiers is aligned index for index with batch, which is what addTiers relies
                    // on.
                    tenantUpdateInfo.addTiers(batch, tiers);
                } catch (ExecutionException | InterruptedException e) {
                    logger.error("Exception happened while fetching changed tiers (denorm objects) for cid {} at time  {}: {}",
                            tenantUpdateInfo.getCid(), currentVersion, e);
                    throw e;
                }
            }
        }

        private static long getAppOidFromTier(@Nonnull final ArkinGroup tier) {

            // the application is the parent group of the tier
            return ModelKey.create(tier.getGroupDef().getParent().getModelKey()).getObjectId();
        }

        private void getChangedApps(
                final Iterable<ModelKey> changedAppMks,
                final TenantUpdateInfo tenantUpdateInfo,
                final LongOpenHashSet appOids) throws ExecutionException, InterruptedException {

            // Same batching as getChangedTiers.
            for (List<ModelKey> batch : Iterables.partition(changedAppMks, ARKIN_GROUP_BATCH_SIZE)) {
                try {
                    // either get the apps or get the deleted objects
                    final List<ArkinGroup> apps =
                            fetchDenormObjects(ArkinGroup::newBuilder, batch, tenantUpdateInfo.getVersionTimestamp());
                    // Every application key in the batch is reported, including applications whose
                    // read came back null.
                    for (final ModelKey appMK : batch) {
                        appOids.add(appMK.getObjectId());
                    }
                    tenantUpdateInfo.addApps(batch, apps);
                } catch (ExecutionException | InterruptedException e) {
                    logger.error("Exception happened while fetching changed apps (denorm objects) for cid {} at time  {}: {}",
                            tenantUpdateInfo.getCid(), currentVersion, e);
                    throw e;
                }
            }
        }

        /**
         * The result list is aligned index for index with modelKeys. Guava's allAsList fails the
         * whole list if any read fails or is cancelled, so a null slot only comes from a read that
         * returned null. addTiers and addApps depend on that alignment, and they treat
         * every null as a deleted object.
         */
        private <X extends Message> List<X> fetchDenormObjects(
                Supplier<Message.Builder> builderSupplier,
                List<ModelKey> modelKeys,
                long ts)
                throws ExecutionException, InterruptedException {

            // One asynchronous read per key, each with a new builder from the supplier and the
            // delta's version timestamp.
            final List<ListenableFuture<X>> futures = Lists.newArrayList();
            for (final ModelKey modelKey : modelKeys) {
                futures.add(ConfigStoreUtils.retrieveDenormObjectAsync(configStore, modelKey, builderSupplier.get(), ts));
            }
            // Blocks until all reads in the batch finish, or rethrows the first failure as
            // ExecutionException.
            return Futures.allAsList(futures).get();
        }

        private Set<ModelKey> getChangedObjectMks(
                final int cid,
                final Set<Integer> ots) throws Exception {
            // Reads up to 100000 change entries starting from this tenant's saved offset.
            ConfigStore.Changes changes = configStore.getChanges(changeOffset, 100000, ARKIN_GROUP_MEMBERSHIP_CACHE).get();
            // The offset moves forward before the caller fetches anything, and updateIncrementally
            // restores it if the refresh fails.
            changeOffset = changes.offset;
            // Keeps only changes to this tenant's _denorm property for the requested types. The
            // Set keeps an object that changed several times only once.
            return changes.list.stream()
                    .filter(c -> c.cid() == cid)
                    .filter(c -> c.prop() == BaseCoreEntity.PropertyName._denorm)
                    .filter(c -> ots.contains(c.ot()))
                    .map(c -> ModelKey.create(c.cid(), c.ot(), c.oid()))
                    .collect(Collectors.toSet());
        }

        @Override
        public String toString() {
            return "TenantMembershipCache{" +
                    "cid=" + cid +
                    ", currentVersion=" + currentVersion +
                    ", tierOidToMemberOtOidBiMap=" + tierOidToMemberOtOidBiMap +
                    ", appOidToTierOidBiMap=" + appOidToTierOidBiMap +
                    '}';
        }

        /**
         * Keeps two views that must stay in step: member to the tiers that hold it, and tier to
         * its members grouped by object type. A member with no tiers has no key, and every stored
         * list is unmodifiable.
         */
        private static class TierOid2MemberOtOidsBiMap {

            private final int cid;

            private final Object2ObjectOpenHashMap<OtOid, LongList> memberOtOid2TierOidMap = new Object2ObjectOpenHashMap<>();
            private final Long2ObjectMap<Int2ObjectMap<LongList>> tierOid2MemberMap =
                    new Long2ObjectOpenHashMap<Int2ObjectMap<LongList>>();

            private TierOid2MemberOtOidsBiMap(final int cid) {
                this.cid = cid;
            }

            private LongList getTiersFromMember(final OtOid memberOtOid) {
                // Returns the stored unmodifiable list, or an empty list for a member with no
                // tiers.
                return memberOtOid2TierOidMap.getOrDefault(memberOtOid, LongLists.EMPTY_LIST);
            }

            private Int2ObjectMap<LongList> getMembersInTier(final long tierOid) {
                return tierOid2MemberMap.getOrDefault(tierOid, Int2ObjectMaps.emptyMap());
            }

            private void setTierMembers(final long tierOid, Int2ObjectOpenHashMap<LongList> newMembers) {

                // An unknown tier counts as having no members, so the code below treats every new
                // member as added.
                Int2ObjectMap<LongList> oldMembers = tierOid2MemberMap.getOrDefault(tierOid, new Int2ObjectOpenHashMap<>());

                // Equal member maps mean no change. That includes an empty new map for an unknown
                // tier, which therefore gets no entry.
                if (newMembers.equals(oldMembers)) {
                    return;
                }

                // Starts as all new members. Members already in the tier are taken out below,
                // leaving only the ones that need this tier added.
                Set<OtOid> membersToAdd = new HashSet<>();

                Int2ObjectOpenHashMap<LongList> unmodifiableNewMembers = new Int2ObjectOpenHashMap<>();
                for (Int2ObjectMap.Entry<LongList> entry : newMembers.int2ObjectEntrySet()) {
                    int ot = entry.getIntKey();
                    LongList oids = entry.getValue();
                    unmodifiableNewMembers.put(ot, LongLists.unmodifiable(oids));
                    for (long oid : oids) {
                        membersToAdd.add(new OtOid(ot, oid));
                    }
                }

                // Duplicates in the old lists are skipped. Otherwise the second
                // deleteTierFromMember call for a member whose only tier this was would fail its
                // precondition.
                Set<OtOid> oldMembersSeen = new HashSet<>();
                for (Int2ObjectMap.Entry<LongList> oldOt2Oids : oldMembers.int2ObjectEntrySet()) {
                    int oldOt = oldOt2Oids.getIntKey();
                    for (long oldOid : oldOt2Oids.getValue()) {
                        final OtOid oldOtOid = new OtOid(oldOt, oldOid);
                        if (!oldMembersSeen.add(oldOtOid)) {
                            continue;
                        }
                        // For example, with old {7: [1, 2]} and new {7: [2, 3]}, (7, 1) loses this
                        // tier, (7, 2) is left alone, and (7, 3) gains it in the loop below.
                        if (membersToAdd.contains(oldOtOid)) {
                            membersToAdd.remove(oldOtOid);
                        } else {
                            deleteTierFromMember(tierOid, oldOtOid);
                        }
                    }
                }

                for (final OtOid memberToAddTo : membersToAdd) {
                    addTierToMember(tierOid, memberToAddTo);
                }
                // The tier's entry is replaced whole with unmodifiable lists, never edited in
                // place.
                tierOid2MemberMap.put(tierOid, Int2ObjectMaps.unmodifiable(unmodifiableNewMembers));
            }

            private void deleteTierFromMember(final long tierOid, final OtOid memberOtOid) {
                // The member must already be mapped; otherwise this fails with
                // IllegalArgumentException.
                Preconditions.checkArgument(memberOtOid2TierOidMap.containsKey(memberOtOid));
                // Changes a copy, because stored lists are unmodifiable and may be held by
                // readers.
                LongList tiersForMember = new LongArrayList(memberOtOid2TierOidMap.get(memberOtOid));
                tiersForMember.remove(tierOid);
                // A member left with no tiers loses its key, so lookups return the shared empty
                // list for it.
                if (tiersForMember.isEmpty()) {
                    memberOtOid2TierOidMap.remove(memberOtOid);
                } else {
                    memberOtOid2TierOidMap.put(memberOtOid, LongLists.unmodifiable(tiersForMember));
                }
            }

            private void addTierToMember(final long tierOid, @Nonnull final OtOid memberOtOid) {

                // Copy, append and store a new unmodifiable list. setTierMembers only calls this
                // for members that did not already list this tier.
                LongList tiersForMember = memberOtOid2TierOidMap.containsKey(memberOtOid) ?
                        new LongArrayList(memberOtOid2TierOidMap.get(memberOtOid)) : new LongArrayList();
                tiersForMember.add(tierOid);
                memberOtOid2TierOidMap.put(memberOtOid, LongLists.unmodifiable(tiersForMember));
            }

            private void deleteTier(final long tierOid) {
                // An unknown tier is a no-op, which makes it safe when a change-log deletion
                // arrives for a tier the cache never stored.
                if (!tierOid2MemberMap.containsKey(tierOid)) {
                    return;
                }
                for (Int2ObjectMap.Entry<LongList> entry : tierOid2MemberMap.get(tierOid).int2ObjectEntrySet()) {
                    int ot = entry.getIntKey();
                    LongList oids = entry.getValue();
                    // A set is iterated so that a member listed twice in the tier is removed only
                    // once.
                    for (long oid : new LongOpenHashSet(oids)) {
                        deleteTierFromMember(tierOid, new OtOid(ot, oid));
                    }
                }
                tierOid2MemberMap.remove(tierOid);
            }

            @Override
            public String toString() {
                return "TierOid2MemberOtOidsBiMap{" +
                        "cid=" + cid +
                        ", memberOtOid2TierOidMap=" + memberOtOid2TierOidMap +
                        ", tierOid2MemberMap=" + tierOid2MemberMap +
                        '}';
            }
        }

        /**
         * Tier to application through a Long2LongMap, so each tier maps to at most one
         * application, and application to its ordered tier list.
         */
        private static class AppOid2TierOidBiMap {

            private final int cid;

            private AppOid2TierOidBiMap(final int cid) {
                this.cid = cid;
            }

            private final Long2LongMap tierOidToAppOidMap = new Long2LongOpenHashMap();
            private final Long2ObjectMap<LongList> appOidToTierOidMap = new Long2ObjectOpenHashMap<>();

            private long getAppFromTier(final long tierOid) {
                // A tier with no application gives APP_NOT_FOUND.
                return tierOidToAppOidMap.getOrDefault(tierOid, APP_NOT_FOUND);
            }

            private LongList getTierOidsInApp(long appOid) {
                return appOidToTierOidMap.getOrDefault(appOid, LongLists.EMPTY_LIST);
            }

            /**
             * Diffs the app's old and new tiers. Dropped tiers that still point to this app lose
             * their tier-to-app entry, added tiers point to this app, and tiers kept in both are
             * not touched.
             */
            private void setAppTiers(
                    @Nonnull final long appOid,
                    @Nonnull final LongList newTierOids) {

                // An application seen for the first time has no old tiers, so every new tier is
                // mapped to it.
                final LongList oldTierOids = appOidToTierOidMap.getOrDefault(appOid, LongLists.EMPTY_LIST);

                // For example, with old [20, 21] and new [21, 22], the set starts as {21, 22}.
                // Tier 20 is unmapped, 21 is left in place, and only 22 is mapped below.
                LongOpenHashSet set = new LongOpenHashSet(newTierOids);
                for (long oldTierOid : oldTierOids) {
                    if (set.contains(oldTierOid)) {
                        set.remove(oldTierOid);
                    } else if (tierOidToAppOidMap.getOrDefault(oldTierOid, APP_NOT_FOUND) == appOid) {
                        tierOidToAppOidMap.remove(oldTierOid);
                    }
                }
                for (long tierOidToBeAdded : set) {
                    tierOidToAppOidMap.put(tierOidToBeAdded, appOid);
                }
                // Stores the delta's own list wrapped unmodifiable, in the order given by the
                // application's sub-groups.
                appOidToTierOidMap.put(appOid, LongLists.unmodifiable(newTierOids));
            }

            /**
             * An unknown app is a no-op. Otherwise its tiers that still point to it are unmapped
             * before its entry is removed.
             */
            private void deleteApp(final long appOid) {
                if (!appOidToTierOidMap.containsKey(appOid)) {
                    return;
                }
                for (long oldTierOid : appOidToTierOidMap.get(appOid)) {
                    // The same ownership check as in setAppTiers, so that a tier already claimed
                    // by another application keeps that mapping.
                    if (tierOidToAppOidMap.getOrDefault(oldTierOid, APP_NOT_FOUND) == appOid) {
                        tierOidToAppOidMap.remove(oldTierOid);
                    }
                }
                appOidToTierOidMap.remove(appOid);
            }

            @Override
            public String toString() {
                return "GroupOid2MemberOidBiMap{" +
                        "cid=" + cid +
                        ", tierOidToAppOidMap=" + tierOidToAppOidMap +
                        ", appOidToTierOidMap=" + appOidToTierOidMap +
                        '}';
            }
        }
    }

    /**
     * Delta built by one refresh without holding the lock and applied once by updateCache. Tier
     * changes go into tiersToDelete or tiersToUpdate. Application changes go into deletedApps,
     * appsWithNoTier and appsToTierOids for tier links, and into appsWithNoSetting and
     * appsToSettingOid for settings.
     */
    private static class TenantUpdateInfo {

        private final int cid;
        private final RefreshType refreshType;

        private final LongList tiersToDelete = new LongArrayList();
        /**
         * Tier oid to its full new member set, grouped by member object type. setTierMembers
         * replaces the tier's members with it.
         */
        private final Long2ObjectOpenHashMap<Int2ObjectOpenHashMap<LongList>> tiersToUpdate = new Long2ObjectOpenHashMap<>();
        private final LongList appsWithNoTier = new LongArrayList();
        private final LongList appsWithNoSetting = new LongArrayList();
        private final LongList deletedApps = new LongArrayList();
        private final Long2ObjectOpenHashMap<LongList> appsToTierOids = new Long2ObjectOpenHashMap<>();
        private final Long2LongMap appsToSettingOid = new Long2LongOpenHashMap();
        /**
         * The refresh's clock reading. updateCache compares it with currentVersion, and it is
         * passed to config store reads and to the publisher.
         */
        private final long versionTimestamp;

        private TenantUpdateInfo(int cid, long versionTimestamp, RefreshType refreshType) {
            this.cid = cid;
            this.versionTimestamp = versionTimestamp;
            this.refreshType = refreshType;
        }

        private int getCid() {
            return cid;
        }

        private long getVersionTimestamp() {
            return versionTimestamp;
        }

        private void addTiers(final List<ModelKey> tierMks, final List<ArkinGroup> tiers) {

            // Walks keys and fetched groups by index, so the lists must be aligned. The oid is
            // taken from the requested key, since a deleted tier has no group to read it from.
            for (int i = 0; i < tierMks.size(); i++) {
                final ArkinGroup tier = tiers.get(i);
                final ModelKey tierMk = tierMks.get(i);
                final long tierOid = tierMk.getObjectId();
                // A missing tier and a tier with zero translated member IPs and zero translated
                // virtual members are both recorded as deletions. So a tier emptied by an
                // incremental change loses its entry.
                if (tier == null ||
                        (tier.getTranslatedMemberIpCount() + tier.getTranslatedVirtualMembersCount()) == 0) {
                    tiersToDelete.add(tierOid);
                } else {
                    addTierForCreation(tier);
                }
            }
        }

        private void addApps(final List<ModelKey> appMks, final List<ArkinGroup> apps) {

            // Aligned by index like addTiers. A null application is a deletion; any other
            // application has its tier links and setting recorded.
            for (int i = 0; i < appMks.size(); i++) {
                final ArkinGroup app = apps.get(i);
                final ModelKey appMk = appMks.get(i);
                final long appOid = appMk.getObjectId();
                if (app == null) {
                    deletedApps.add(appOid);
                } else {
                    addAppForUpdation(app);
                }
            }
        }

        private void updateApp2TierMapping(@Nonnull final ArkinGroup app) {

            long appOid = ModelKey.create(app.getModelKey()).getObjectId();
            // No group definition or no sub-groups puts the application in appsWithNoTier, which
            // makes updateCache drop its tier links.
            if (!app.hasGroupDef() || app.getGroupDef().getSubGroupCount() == 0) {
                appsWithNoTier.add(appOid);
            } else {
                // Tier oids are kept in sub-group order, taken from each reference's ModelKey.
                final LongArrayList tierOids = new LongArrayList(app.getGroupDef().getSubGroupCount());
                for (ReferenceDO tierRef : app.getGroupDef().getSubGroupList()) {
                    tierOids.add(ModelKey.create(tierRef.getModelKey()).getObjectId());
                }
                appsToTierOids.put(appOid, tierOids);
            }
        }

        private void updateApp2SettingOidMap(@Nonnull final ArkinGroup app) {

            long appOid = ModelKey.create(app.getModelKey()).getObjectId();
            // An application without an analytics setting is listed so that updateCache removes
            // any setting it had before.
            if (!app.hasAnalyticsSetting()) {
                appsWithNoSetting.add(appOid);
            } else {
                appsToSettingOid.put(appOid, ModelKey.create(app.getAnalyticsSetting().getModelKey()).getObjectId());
            }
        }

        private void addTierForCreation(
                @Nonnull final ArkinGroup tier) {

            // The tier oid comes from the group's own ModelKey, which lets the bulk path add tiers
            // without a requested key.
            final long tierOid = ModelKey.create(tier.getModelKey()).getObjectId();
            final Int2ObjectOpenHashMap<LongList> memberOt2Oids = new Int2ObjectOpenHashMap<>();
            // translated member IPs
            for (ReferenceDO ipRef : tier.getTranslatedMemberIpList()) {
                ModelKey ipMk = ModelKey.create(ipRef.getModelKey());
                // Members are grouped by the object type in each reference's ModelKey. IP and
                // virtual members of the same type end up in one list.
                memberOt2Oids
                        .computeIfAbsent(ipMk.getObjectType(), LongArrayList::new)
                        .add(ipMk.getObjectId());
            }
            // translated virtual members
            for (ReferenceDO virtualMemberRef : tier.getTranslatedVirtualMembersList()) {
                ModelKey virtualMemberMk = ModelKey.create(virtualMemberRef.getModelKey());
                memberOt2Oids
                        .computeIfAbsent(
                                virtualMemberMk.getObjectType(),
                                k -> new LongArrayList(tier.getTranslatedMemberIpCount()))
                        .add(virtualMemberMk.getObjectId());
            }
            // A tier with no members adds nothing here. On the bulk path it is simply absent, and
            // addTiers has already routed empty tiers to deletion.
            if (!memberOt2Oids.isEmpty()) {
                tiersToUpdate.put(tierOid, memberOt2Oids);
            }
        }

        /**
         * Each application updates both the tier-link delta and the setting delta.
         */
        private void addAppForUpdation(@Nonnull final ArkinGroup app) {
            updateApp2TierMapping(app);
            updateApp2SettingOidMap(app);
        }

        private LongList getTiersToDelete() {
            return tiersToDelete;
        }

        private Long2ObjectOpenHashMap<Int2ObjectOpenHashMap<LongList>> getTiersToUpdate() {
            return tiersToUpdate;
        }

        private LongList getAppsWithNoTier() {
            return appsWithNoTier;
        }

        private Long2ObjectOpenHashMap<LongList> getAppsToTierOids() {
            return appsToTierOids;
        }

        private LongList getAppsWithNoSetting() {
            return appsWithNoSetting;
        }

        private LongList getDeletedApps() {
            return deletedApps;
        }

        private Long2LongMap getAppsToSettingOid() {
            return appsToSettingOid;
        }

        @Override
        public String toString() {
            return "TenantUpdateInfo{" +
                    "cid=" + cid +
                    ", refreshType=" + refreshType +
                    ", tiersToDelete=" + tiersToDelete +
                    ", tiersToUpdate=" + tiersToUpdate +
                    ", appsWithNoTier=" + appsWithNoTier +
                    ", appsWithNoSetting=" + appsWithNoSetting +
                    ", deletedApps=" + deletedApps +
                    ", appsToTierOids=" + appsToTierOids +
                    ", appsToSettingOid=" + appsToSettingOid +
                    ", versionTimestamp=" + versionTimestamp +
                    '}';
        }
    }
}
