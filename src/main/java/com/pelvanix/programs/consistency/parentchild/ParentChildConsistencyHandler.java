/*
 * Finds children that stayed alive after their parent was deleted, and builds inventory-change
 * messages to repair them. doCheck reads the canonical-property versions written in a look-back
 * window and keeps the newest per object. It asks the config store which of those objects are
 * deleted and steps each deleted one back to the version before its deletion. It then walks that
 * version's descendants, adding routes for logical routers, through getPreviousVersions,
 * getCascadeTree and cascadeChildren. A descendant that is not deleted both at the present time
 * and at the delayed check time is recorded in the report with its parent; doRepair turns the
 * report's keys into batched messages, and serialize encodes the report as Base64 protobuf.
 */
package com.pelvanix.programs.consistency.parentchild;

import com.google.common.base.Function;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.mapper.converter.LogicalRouterRuntimeUtil;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.consistency.BaseConsistencyHandler;
import com.pelvanix.programs.consistency.ConsistencyType;
import com.pelvanix.programs.consistency.ParentChildConsistencyReportDO;
import com.pelvanix.programs.consistency.parentchild.report.ParentChildConsistencyReport;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.common.TimestampedStatus;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.InventoryUtils;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang3.tuple.Pair;
import org.glassfish.jersey.internal.guava.Sets;

public class ParentChildConsistencyHandler extends BaseConsistencyHandler<ParentChildConsistencyReport> {
    /**
     * Delay subtracted from the present time before deletions are judged; TIME_DIFF_IN_SECS
     * defaults to 7200 s, giving 7,200,000 ms.
     */
    private final int deltaTimeInMillis;
    /**
     * Object types the data model treats as deletion roots; a type outside this set is checked
     * only if it supports the canonical property group.
     */
    private Set<ObjectType> deleteRootTypes;
    /**
     * Upper bound on keys per repair message built in doRepair.
     */
    private static final int MAX_MEMBERS_IN_SDM = 50;

    public ParentChildConsistencyHandler(ConsistencyType consistencyType, ConfigStore configStore, DataModel dataModel, Configuration configuration,
                                         ChangeEventQueue changeEventQueue) {
        super(consistencyType, configStore, dataModel, configuration, changeEventQueue);
        deltaTimeInMillis = configuration.getInt("TIME_DIFF_IN_SECS", 2 * 60 * 60) * 1000;
        deleteRootTypes = dataModel.getDeleteRootTypes();
    }

    /**
     * There are three main steps here:
     * 1. We get the keys of all objects that are deleted in this time period.
     * 2. For each such key we get the previous valid version.
     * 3. For each previous valid version we cascade the its children down and compares the state of children to
     * parent at current time and corresponding states on time of last delete. If there is a mismatch
     * it will add it for repair
     */
    @Override
    protected ParentChildConsistencyReport doCheck(int customerId, ObjectType objectType, Long lastRun,
                                                   long presentTime) throws Exception {
        ParentChildConsistencyReport report =
            new ParentChildConsistencyReport(customerId, presentTime, objectType, getType(), getName());
        String canonProp = BaseCoreEntity.PropertyName._canonical.name();

        // Skip when the type is neither a deletion root nor carries the canonical property group;
        // either one alone is enough to go on.
        if (!deleteRootTypes.contains(objectType) &&
            !dataModel.getSupportedPropertyGroups(objectType).contains(canonProp))
            return report;

        // Go back by the configured delta (2 hours by default) before checking for deletions
        long deletionCheckTime = presentTime - deltaTimeInMillis;
        // With no previous run the window is one day (86,400,000 ms); otherwise it spans from the
        // last run to the delayed check time.
        long period = lastRun == null ? 86400000L : deletionCheckTime - lastRun;
        logger.info("Consistency Handler Run :: Name {} Run time {} Last Run time {} Period {}", name, deletionCheckTime, lastRun, period);
        // When lastRun is set this works out to lastRun itself: presentTime 10:00 and a 2 h delta
        // give deletionCheckTime 08:00, lastRun 07:00 gives period 1 h and so timestamp 07:00.
        // With no lastRun it is one day before deletionCheckTime.
        long timestamp = deletionCheckTime - period;
        // Newest canonical version per object written from timestamp onward, capped at
        // presentTime.
        Map<ConfigStore.ObjectKey, ConfigStore.VersionInfo> latestVersions =
            getLatestVersionsAtTimeByKey(customerId, objectType, canonProp, timestamp, presentTime, configStore);

        if (NullOrEmpty.isTrue(latestVersions))
            return report;

        List<ListenableFuture<Pair<Boolean, Pair<ModelKey, Long>>>> futures = new ArrayList<>();
        for (ConfigStore.VersionInfo version : latestVersions.values()) {
            ModelKey mk = ModelKey.create(version.customerId, version.objectType, version.objectId);
            // Each deletion query runs asynchronously; the transform keeps the model key alongside
            // the deleted flag and the returned time, since the raw result does not carry the key.
            ListenableFuture<Pair<Boolean, Long>> future = ConfigStoreUtils.isDeleted(configStore, mk, canonProp, version.timestamp);
            futures.add(Futures.transform(future, new Function<Pair<Boolean, Long>, Pair<Boolean, Pair<ModelKey, Long>>>() {
                @Nullable
                @Override
                public Pair<Boolean, Pair<ModelKey, Long>> apply(@Nullable Pair<Boolean, Long> deletedTime) {
                    return Pair.of(deletedTime.getLeft(), Pair.of(mk, deletedTime.getRight()));
                }
            }));
        }

        // successfulAsList waits for all queries and puts null in place of any that failed, so the
        // filter below drops those objects instead of failing the whole check.
        List<Pair<Boolean, Pair<ModelKey, Long>>> pairs = Futures.successfulAsList(futures).get();
        pairs = pairs.stream().filter(p -> p != null).collect(Collectors.toList());
        Set<Pair<ModelKey, Long>> deletedKeyTimestamps =
            pairs.stream().filter(pair -> pair.getKey()).map(pair -> pair.getValue()).collect(Collectors.toSet());
        logger.info("Deleted OT {}  candidates {}", objectType, deletedKeyTimestamps.size());

        // Steps each deleted object back to the version before its deletion time, then expands
        // every such version into its descendant set keyed by the deleted parent.
        Set<Pair<ModelKey, Long>> previousVersions = getPreviousVersions(deletedKeyTimestamps, canonProp);
        Multimap<ModelKey, ModelKey> objects = getCascadeTree(previousVersions);

        for (ModelKey parent : objects.keySet()) {
            Collection<ModelKey> children = objects.get(parent);
            for (ModelKey child : children) {
                // Each child is queried one at a time, blocking on both results.
                Pair<Boolean, Long> statusPresent = ConfigStoreUtils.isDeleted(configStore, child, canonProp, presentTime).get();
                Pair<Boolean, Long> statusPast = ConfigStoreUtils.isDeleted(configStore, child, canonProp, deletionCheckTime).get();

                // A child that is live both now and at the delayed check time outlived its deleted
                // parent; children deleted at either moment are not reported.
                if (!statusPast.getKey() && !statusPresent.getKey()) {
                    logger.warn("Adding assoc {} {} as parent child inconsistency", parent.getKey(), child.getKey());
                    report.addKey(child.getKey());
                    report.addAssociation(parent.getKey(), child.getKey());
                }
            }
        }

        return report;
    }

    /**
     * Runs a separate cascade for every deleted parent at its own pre-deletion timestamp; parents
     * with no descendants are left out, and the HashMultimap drops repeated parent-child pairs.
     */
    private Multimap<ModelKey, ModelKey> getCascadeTree(Set<Pair<ModelKey, Long>> versions) throws Exception {
        if (NullOrEmpty.isTrue(versions)) {
            logger.info("No versions for cascade compute");
            return ImmutableSetMultimap.of();
        }
        Multimap<ModelKey, ModelKey> parentChild = HashMultimap.create();
        for (Pair<ModelKey, Long> version : versions) {
            Set<ModelKey> keys = new HashSet<>();
            ModelKey parent = version.getLeft();
            // The cascade adds the start key itself to keys, which is why it is removed
            // afterwards.
            cascadeChildren(parent, keys, version.getRight());
            //Remove parent
            keys.remove(parent);
            logger.info("Parent {} Cascade Keys {}", parent, keys);
            if (NullOrEmpty.isFalse(keys))
                parentChild.putAll(parent, keys);
        }
        return parentChild;
    }


    /**
     * Get all the children and grand children for the given key
     *
     * @param key
     * @param cascadedKeys
     * @param timestamp
     */
    private void cascadeChildren(ModelKey key, Set<ModelKey> cascadedKeys, long timestamp) throws Exception {
        // Reads the canonical object as it stood at the given timestamp; if none exists the key is
        // not added and its subtree is not walked.
        IEntity entity = ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore, key, IEntity.class, timestamp).get();
        if (entity != null) {
            Set<ModelKey> routeMks = getRoutesIfLogicalRouter(entity, timestamp);
            // add returns false for a key already visited, which stops the recursion from
            // revisiting shared descendants or looping on cycles.
            if(cascadedKeys.add(key)) {
                Set<ModelKey> children = entity.getChildren() == null ? new HashSet<>() : entity.getChildren();
                // Route keys of a logical router are walked as if they were children.
                if(NullOrEmpty.isFalse(routeMks))
                    children.addAll(routeMks);

                for (ModelKey childKey : CollectionUtils.emptyIfNull(children)) {
                    cascadeChildren(childKey, cascadedKeys, timestamp);
                }
            }
        }
    }

    /**
     * Returns route keys only for the two logical router object types and only when the entity is
     * a LogicalRouter; every other entity gets an empty set.
     */
    private Set<ModelKey> getRoutesIfLogicalRouter(IEntity entity, long timestamp) throws InterruptedException, java.util.concurrent.ExecutionException {
        Set<ModelKey> routeMks  = Sets.newHashSet();
        // Only the logical router object types (96, 1212) carry routes
        if (entity.getModelKey().getObjectType() != ObjectType.LOGICAL_ROUTER_VALUE && entity.getModelKey().getObjectType() != ObjectType.VELOCLOUD_LOGICAL_ROUTER_VALUE) {
            return routeMks;
        }
        if (entity instanceof LogicalRouter) {
            routeMks.addAll(LogicalRouterRuntimeUtil.getRouteMks(configStore, (LogicalRouter) entity, timestamp));
        }
        return routeMks;
    }


    /**
     * For each key, gets the timestamp of the version preceding the given timestamp.
     */
    private Set<Pair<ModelKey, Long>> getPreviousVersions(Set<Pair<ModelKey, Long>> keyTimestamps,
                                                          String propName) throws Exception {

        if (NullOrEmpty.isTrue(keyTimestamps)) {
            return Collections.emptySet();
        }
        List<ListenableFuture<Pair<ModelKey, Long>>> tasks = new ArrayList<>();

        for (Pair<ModelKey, Long> keyTs : keyTimestamps) {
            ModelKey modelKey = keyTs.getLeft();
            ConfigKey configKey = new ConfigKey(modelKey.getCustomerId(), modelKey.getObjectType(), modelKey.getObjectId());
            // Asks for one neighboring version around the deletion time; the left list of the
            // result is taken as the preceding versions, and its first entry supplies the
            // timestamp used for the cascade.
            ListenableFuture<Pair<List<TimestampedStatus>, List<TimestampedStatus>>> versions =
                configStore.getNeighboringKVersions(configKey, propName, keyTs.getRight(), 1,
                    ConfigStoreUtils.isIndexable(propName, configKey.objectType));

            tasks.add(Futures.transform(versions, (versionPair) -> {
                // Keys with no earlier version map to null and are dropped below, as are queries
                // that failed.
                if (versionPair == null || NullOrEmpty.isTrue(versionPair.getLeft())) {
                    return null;
                } else {
                    return Pair.of(modelKey, versionPair.getLeft().get(0).timestamp);
                }
            }));
        }

        Set<Pair<ModelKey, Long>> ret = new HashSet<>();

        for (Pair<ModelKey, Long> versions : Futures.successfulAsList(tasks).get()) {
            if (versions != null) {
                ret.add(versions);
            }
        }
        return ret;
    }

    /**
     * Generates a list of sdms for input keys. Each sdm contains not more than MAX_MEMBERS_IN_SDM keys
     *
     * @param report
     * @return
     * @throws Exception
     */
    @Override
    protected List<SelfDescribingMessageDO> doRepair(ParentChildConsistencyReport report) throws Exception {
        ArrayList<SelfDescribingMessageDO> sdms = new ArrayList<>();
        // All repair messages are built from one session fixed at the report's time.
        InventoryUtils inventoryUtils = new InventoryUtils(
            SessionFactory.getInstance().getSession(configStore, dataModel, report.getTime(),
                ISession.SessionStorePolicy.SESSION_TIME, changeEventQueue));
        // Keys are split into groups of at most 50; 120 keys give groups of 50, 50 and 20, hence
        // three messages. A null key list yields no messages.
        for (List<String> keys : Iterables.partition(CollectionUtils.emptyIfNull(report.getKeys()), MAX_MEMBERS_IN_SDM)) {
            sdms.add(inventoryUtils.getInventoryChangeSDM(report.getCustomerId(), report.getSource(), keys, String.valueOf(report.getObjectType())));
        }
        return sdms;
    }


    /**
     * Get the latest version per key between given start time and end time.
     *
     * @param start
     * @param time
     * @return
     * @throws Exception
     */
    private Map<ConfigStore.ObjectKey, ConfigStore.VersionInfo> getLatestVersionsAtTimeByKey(int customerId, ObjectType objectType, String propertyName, long start, long time, ConfigStore configStore) throws Exception {
        // Fetches every version of the property for this object type from start onward, with no
        // limit on count.
        List<ConfigStore.VersionInfo> versions = configStore.getVersionsSince(customerId, start, Integer.MAX_VALUE, false, propertyName,
            ImmutableSet.of(objectType.getNumber()), "ParentChildConsistencyHandler").get();

        Map<ConfigStore.ObjectKey, ConfigStore.VersionInfo> latestVersions = Maps.newHashMap();
        for (ConfigStore.VersionInfo version : versions) {
            ConfigStore.ObjectKey objectKey = version.getObjectKey();
            ConfigStore.VersionInfo currentVer = latestVersions.get(objectKey);
            // On equal timestamps the first-seen version is kept; versions after time are never
            // stored, so an object whose only versions are later than time is absent from the map.
            if (currentVer != null && version.timestamp <= currentVer.timestamp) {
                continue;
            }
            if (version.timestamp <= time) {
                latestVersions.put(objectKey, version);
            }
        }
        return latestVersions;
    }

    @Override
    protected String serialize(ParentChildConsistencyReport report) {
        ParentChildConsistencyReportDO.Builder reportBuilder = ParentChildConsistencyReportDO.newBuilder()
            .setBaseReport(getBaseReport(report))
            .addAllAssociations(report.getAssociations());
        // The report is stored as a Base64 string of the protobuf bytes, combining the base report
        // fields with the parent-child associations.
        return Base64.encodeBase64String(reportBuilder.build().toByteArray());
    }

}
