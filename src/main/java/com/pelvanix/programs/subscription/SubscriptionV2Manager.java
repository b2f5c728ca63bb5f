/*
 * Stores, loads, validates and deletes alert and dataset subscriptions and search streams, all
 * kept as protobuf messages under the `_denorm` property of a ConfigStore. The `set` method is the
 * main write path: it validates a subscription, then either allocates a new key (rejecting
 * duplicates found by `getSubscriptionIds`) or merges with the stored copy, and persists through
 * `setSubscription`. `getInternalSubscription` turns a UI request into a SubscriptionV2 and
 * carries over notification settings from a matching stored subscription. The SNMP helpers find
 * subscriptions whose notification receivers name a profile, rewrite those receivers, save each
 * change through `set`, and copy the new settings onto a linked intent. Every store read blocks on
 * its future with `get()`, so store failures surface as thrown exceptions.
 */
package com.pelvanix.programs.subscription;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.protobuf.Message;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.datacontracts.subscription.Datasets;
import com.pelvanix.datacontracts.subscription.NotificationSettingsUI;
import com.pelvanix.datacontracts.subscription.SubscriptionUI;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelConstants;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denorm.DenormEntity;
import com.pelvanix.model.denormalized.AlertSubscriptionData;
import com.pelvanix.model.denormalized.BasicInfo;
import com.pelvanix.model.denormalized.DatasetSubscriptionData;
import com.pelvanix.model.denormalized.DatasetsSubscriptionData;
import com.pelvanix.model.denormalized.IntentDO;
import com.pelvanix.model.denormalized.NotificationFrequency;
import com.pelvanix.model.denormalized.NotificationSettingsDO;
import com.pelvanix.model.denormalized.NotificationTimestamp;
import com.pelvanix.model.denormalized.NotificationType;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.denormalized.SNMPProfile;
import com.pelvanix.model.denormalized.SearchStream;
import com.pelvanix.model.denormalized.SubscriptionV2;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.alerts.services.IntentService;
import com.pelvanix.programs.alerts.utils.NotificationSettingUtils;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static methods and no instance state; every method takes the ConfigStore, and usually
 * the customer id, as arguments.
 */
public class SubscriptionV2Manager {
    private static final Logger logger = LoggerFactory.getLogger(SubscriptionV2Manager.class);

    /**
     * Fixed value passed to `ConfigStoreUtils.storeDenormObject` for every write made through
     * `setSubscription`, including search-stream writes.
     */
    public static final long SUBSCRIPTION_STORE_TIME = 1;
    /**
     * Fixed value passed to `ConfigStoreUtils.delete` by `deleteSubscription`; it is separate from
     * the store value above.
     */
    private static final long SUBSCRIPTION_DELETE_TIME = 2;

    /**
     * Reads the `_denorm` entity for the key as of the current clock time and parses it into the
     * given builder's message type. It returns null when nothing is stored. The caller chooses T,
     * and the cast is unchecked, so the builder must match the stored message type.
     */
    public static <T extends Message> T getSubscription(
            @Nonnull ConfigStore configStore, @Nonnull ModelKey modelKey,
            @Nonnull Message.Builder builder) throws Exception {

        DenormEntity denormEntity =
                ConfigStoreUtils.<DenormEntity>retrieveObjectAsync(
                        configStore, modelKey,
                        BaseCoreEntity.PropertyName._denorm.name(),
                        null,
                        Clock.instance().getCurrentTimeMillis()
                ).get();
        logger.info("denormEntity={}", denormEntity);
        if (denormEntity == null) return null;

        // The builder is cleared first, so any fields already in it are not mixed into the result.
        builder.clear();
        return (T) builder.mergeFrom(denormEntity.getMessage()).build();
    }

    public static <T extends Message> void setSubscription(
            @Nonnull ConfigStore configStore, @Nonnull ModelKey modelKey, T msg)
            throws Exception {
        ConfigStoreUtils.storeDenormObject(configStore, modelKey, msg, SubscriptionV2Manager.SUBSCRIPTION_STORE_TIME);
    }

    /**
     * The final `true` argument and the customer id come from the key itself, so the caller only
     * supplies the key.
     */
    static void deleteSubscription(
            @Nonnull ConfigStore configStore, @Nonnull ModelKey modelKey) {
        ConfigStoreUtils.delete(
                modelKey.getCustomerId(),
                configStore, modelKey,
                BaseCoreEntity.PropertyName._denorm.name(),
                SUBSCRIPTION_DELETE_TIME,
                true);
    }


    /**
     * Asking for ids at `Long.MAX_VALUE` lists every id of the object type that exists at any
     * time. This backs both `getAllSubscriptionKeys` and `getAllSearchStreamKeys`.
     */
    static Iterable<ModelKey.WithTime> allObjectIds(
            int customerId, @Nonnull ConfigStore configStore, @Nonnull ObjectType objectType)
            throws Exception {

        return ConfigStoreUtils.retrieveAllIdsAt(
                configStore,
                BaseCoreEntity.PropertyName._denorm.name(),
                objectType.getNumber(),
                Long.MAX_VALUE,
                customerId).get();
    }

    /**
     * Only createdBy and description are lowercased; the name keeps its case and only has its
     * whitespace collapsed. For example, description "Disk Full" becomes "disk full", while name
     * "Disk Full" stays "Disk Full". Null timestamps are left unset rather than stored as zero.
     */
    public static BasicInfo getBasicInfo(String createdBy, Long creationTimestamp, Long lastModifiedTimestamp, String description, String name) {
        BasicInfo.Builder builder = BasicInfo.newBuilder();

        // null or empty values are left unset
        if (NullOrEmpty.isFalse(createdBy))
            builder.setCreatedBy(createdBy.toLowerCase());

        if (NullOrEmpty.isFalse(description))
            builder.setDescription(CommonUtils.removeExtraWhitespaces(description).toLowerCase());

        if (NullOrEmpty.isFalse(name))
            builder.setName(CommonUtils.removeExtraWhitespaces(name));

        if (lastModifiedTimestamp != null)
            builder.setLastModifiedTimestamp(lastModifiedTimestamp);

        if (creationTimestamp != null)
            builder.setCreationTimestamp(creationTimestamp);

        return builder.build();
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private SubscriptionV2Manager() {
    }

    // returns a null key when a matching subscription already exists
    public static Pair<ModelKey, String> createSubscriptionModelKey(int cid, SubscriptionV2 subscription,
                                                             ConfigStore configStore)
            throws Exception {

        // The name is returned on every path so that callers can build messages even when the key
        // is null.
        String name = subscription.getName();

        // A caller-supplied key is reused as is, with no duplicate check and no check that it
        // exists.
        if (subscription.hasModelKey() && NullOrEmpty.isFalse(subscription.getModelKey())) {
            return Pair.of(new ModelKey(subscription.getModelKey()), name);
        }

        // The duplicate lookup uses the alert identity from `getSubscriptionIds`, so subscriptions
        // without alert data never count as duplicates.
        Pair<Boolean, String> result = SubscriptionV2Manager.checkDuplicateSubscription(cid, subscription, configStore);
        if (result.getLeft()) {
            logger.info("Subscription with identifier '{}' already exist)", result.getRight());
            return Pair.of(null, name);
        }

        // The random UUID makes the requested name unique, so each call allocates a fresh object
        // id. Only the id half of the returned pair is used.
        Pair<Long, Boolean> objId = configStore.getOrCreateObjectIdWithStatus(
                cid, "10106_" + UUID.randomUUID().toString()).get();
        ModelKey mk = new ModelKey(cid, ObjectType.SUBSCRIPTION_V2.getNumber(), objId.getLeft());
        return Pair.of(mk, name);
    }

    /**
     * Rules: the subscription must be non-null and have a type other than NONE. It must have alert
     * data or dataset data, and an ALERT or DATASET type must have its matching data. Extra data
     * of the other kind is not rejected.
     */
    public static boolean validateSubscription(SubscriptionV2 subscription) {
        if (subscription == null) {
            // subscription is null
            return false;
        }

        if (!subscription.hasType()) {
            // no type has been assigned to subscription
            return false;
        }

        if (subscription.getType() == SubscriptionV2.Type.NONE) {
            // NONE type is not valid for a subscription
            return false;
        }

        if (!subscription.hasDatasetData() && !subscription.hasAlertData()) {
            // neither event data or datasets data provided for subscription
            return false;
        }

        if (subscription.getType() == SubscriptionV2.Type.ALERT && !subscription.hasAlertData()) {
            // mismatch between type and data
            return false;
        }

        if (subscription.getType() == SubscriptionV2.Type.DATASET && !subscription.hasDatasetData()) {
            // mismatch between type and data
            return false;
        }

        return true;
    }

    /**
     * Rejects keys whose object type is not SUBSCRIPTION_V2 before reading, so another kind of
     * object cannot be parsed as a subscription. Returns null when the key has no stored entity.
     */
    @Nullable
    public static SubscriptionV2 getSubscription(@Nonnull String modelKey, @Nonnull ConfigStore configStore) throws Exception {
        if (new ModelKey(modelKey).getObjectType() != ObjectType.SUBSCRIPTION_V2.getNumber())
            throw new RuntimeException("Invalid object type");
        return getSubscription(configStore, new ModelKey(modelKey), SubscriptionV2.newBuilder());
    }

    /**
     * Returns the keys that were not deleted: keys unknown to the store, keys with no stored
     * entity, and, when the customer has no subscriptions at all, every requested key. The
     * known-key set is loaded once so that each requested key is checked without another store
     * scan.
     */
    public static Set<String> remove(int customerId, Collection<String> keysToRemove, ConfigStore configStore) throws Exception {
        HashSet<String> pendingDelete = new HashSet<>(keysToRemove);
        Set<ModelKey> subscriptionKeys = Sets.newHashSet(getAllSubscriptionKeys(customerId, configStore));
        if (NullOrEmpty.isTrue(subscriptionKeys))
            return pendingDelete;
        for (String modelKey : CollectionUtils.emptyIfNull(keysToRemove)) {
            // Skipping unknown keys here also avoids the type check in `getSubscription`, which
            // would throw for a non-subscription key.
            if (!subscriptionKeys.contains(ModelKey.create(modelKey))) continue;
            SubscriptionV2 subscription = SubscriptionV2Manager.getSubscription(modelKey, configStore);
            if (subscription == null) continue;
            SubscriptionV2Manager.deleteSubscription(configStore, new ModelKey(subscription.getModelKey()));
            // The key removed is the stored subscription's own key field, so the pending set loses
            // an entry only when that string equals the requested one.
            pendingDelete.remove(subscription.getModelKey());
        }
        return pendingDelete;
    }

    /**
     * Reports outcomes through the status in SubscriptionMessage, not through exceptions:
     * BAD_REQUEST for invalid input, CONFLICT for a duplicate new subscription, NOT_FOUND when
     * editing a missing key, and OK after saving. The saved key is appended to `outMK` only on OK.
     */
    public static SubscriptionMessage set(int customerId, String source, SubscriptionV2 subscription,
                                   ConfigStore configStore, StringBuilder outMK) throws Exception {

        // One timestamp is taken up front so that the creation and last-modified times of a new
        // subscription are equal.
        long now = Clock.instance().getCurrentTimeMillis();

        if (!validateSubscription(subscription)) {
            logger.error("Invalid subscription: customerId={}, source={}, subscription={}", customerId, source, subscription);
            return new SubscriptionMessage(Response.Status.BAD_REQUEST, "Invalid subscription parameters.");
        }

        // Captured before `subscription` is reassigned below, so the caller's description and
        // createdBy feed the rebuilt info.
        BasicInfo info = subscription.getInfo();
        String modelKey = subscription.hasModelKey() ? subscription.getModelKey() : null;

        if (NullOrEmpty.isTrue(modelKey)) {
            Pair<ModelKey, String> mk = SubscriptionV2Manager.createSubscriptionModelKey(customerId, subscription, configStore);
            if (mk.getLeft() == null) {
                String message = String.format("Subscription already defined for %s with Name %s.",
                        CommonUtils.removeExtraWhitespaces(subscription.getInfo().getDescription()).toLowerCase(),
                        mk.getRight());
                return new SubscriptionMessage(Response.Status.CONFLICT, message);
            }

            modelKey = mk.getLeft().getKey();
            // A serialize-and-parse round trip produces a fresh message parsed from the caller's
            // bytes before it is rebuilt.
            subscription = SubscriptionV2.parseFrom(subscription.toByteArray());

            // Add creationTimestamp
            subscription = subscription.toBuilder().setModelKey(modelKey)
                    .setInfo(getBasicInfo(info.getCreatedBy(), now, now,
                            CommonUtils.removeExtraWhitespaces(info.getDescription()).toLowerCase(), CommonUtils.removeExtraWhitespaces(subscription.getName())))
                    .setSeverity(NullOrEmpty.isFalse(subscription.getSeverity())?subscription.getSeverity():"Info")
                    .build();
            logger.info("Creating new subscription={}", subscription);
        } else {
            // The key is checked against the SUBSCRIPTION_V2 object type here, so a key of another
            // type throws instead of returning NOT_FOUND.
            SubscriptionV2 existingSubscription = getSubscription(modelKey, configStore);
            if (null == existingSubscription) {
                logger.error("Modifying NON-existing subscription={}", subscription);
                String message = String.format("Trying to modify non existent subscription. Name %s for %s",
                        CommonUtils.removeExtraWhitespaces(subscription.getName()),
                        CommonUtils.removeExtraWhitespaces(subscription.getInfo().getDescription()).toLowerCase());
                return new SubscriptionMessage(Response.Status.NOT_FOUND, message);
            }

            BasicInfo oldInfo = existingSubscription.getInfo();
            SubscriptionV2.Builder subsBuilder = subscription.toBuilder();

            // On edit, createdBy and the creation timestamp come from the stored copy, and only
            // the last-modified time moves to `now`. The other fields come from the incoming
            // message, which replaces the stored one entirely.
            subscription = subsBuilder.setInfo(
                    //creationTimestamp present in oldInfo copied
                    getBasicInfo(oldInfo.getCreatedBy(), oldInfo.getCreationTimestamp(), now,
                            CommonUtils.removeExtraWhitespaces(info.getDescription()).toLowerCase(),
                            CommonUtils.removeExtraWhitespaces(subscription.getName())))
                    .setSeverity(NullOrEmpty.isFalse(subscription.getSeverity())?subscription.getSeverity():"Info")
                    .build();
        }

        // The store write happens before `outMK` is filled, so an exception from the store leaves
        // `outMK` unchanged.
        SubscriptionV2Manager.setSubscription(configStore, new ModelKey(modelKey), subscription);

        outMK.append(modelKey);
        String message = String.format("Successfully created or modified subscription for %s with Name %s",
                CommonUtils.removeExtraWhitespaces(subscription.getInfo().getDescription()).toLowerCase(),
                CommonUtils.removeExtraWhitespaces(subscription.getName()));
        return new SubscriptionMessage(Response.Status.OK, message);
    }

    /**
     * Keying the map by the input string drops repeated keys and missing subscriptions. The
     * returned values come in HashMap order, not input order, and a key of another object type
     * makes the call throw.
     */
    public static Collection<SubscriptionV2> getSubscriptions(Collection<String> modelKeys, ConfigStore configStore) throws Exception {
        HashMap<String, SubscriptionV2> keyToSubscriptions = new HashMap<>();
        for (String modelKey : CollectionUtils.emptyIfNull(modelKeys)) {
            SubscriptionV2 subscription = SubscriptionV2Manager.getSubscription(modelKey, configStore);
            if (null == subscription) continue;
            keyToSubscriptions.put(modelKey, subscription);
        }
        return keyToSubscriptions.values();
    }

    public static Iterable<ModelKey> getAllSubscriptionKeys(int customerId, ConfigStore configStore) throws Exception {
        return ModelKey.WithTime.toKeys(allObjectIds(customerId, configStore, ObjectType.SUBSCRIPTION_V2));
    }

    /**
     * Loads every subscription of the customer one key at a time, so the cost grows with the
     * number of stored subscriptions.
     */
    public static Collection<SubscriptionV2> getAllSubscriptions(int cid, ConfigStore configStore) throws Exception {
        HashSet<String> keys = new HashSet<>(ModelKey.toKeyStr(getAllSubscriptionKeys(cid, configStore)));
        logger.info("getSubscriptions: no keys given. Using all keys in system = {}", keys);
        return getSubscriptions(keys, configStore);
    }

    /**
     * A null or empty filter key means the subscription is not narrowed to one filter object.
     */
    public static boolean isAnyFilter (String filterModelKey) {
        if (NullOrEmpty.isTrue(filterModelKey))
            return true;
        return false;
    }

    /**
     * Lowercases, collapses each run of whitespace to one space, then trims. For example, "  Error
     * Logs " becomes "error logs". This is the form used for a search stream's name and search
     * fields.
     */
    private static String getNormalizedSearchStreamCode(@Nonnull String searchStreamCode) {
        if (NullOrEmpty.isTrue(searchStreamCode)) {
            throw new RuntimeException("Null or empty searchStreamCode");
        }
        String normalizedCode = searchStreamCode.toLowerCase();
        normalizedCode = normalizedCode.replaceAll("\\s+", " ");
        normalizedCode = normalizedCode.trim();
        return normalizedCode;
    }

    // synchronously check store to any existing subscription and return result if there is a matching subscription.
    private static Pair<Boolean, String> checkDuplicateSubscription(int cid, @Nonnull SubscriptionV2 toCheck,
                                                                    @Nonnull ConfigStore cfgStr) throws Exception {
        // A null pair means the candidate has no alert data and so cannot be a duplicate.
        Pair<String, String> toCheckSubIds = SubscriptionV2Manager.getSubscriptionIds(toCheck);
        if (toCheckSubIds == null) {
            return Pair.of(false, null);
        }

        // Scans every latest stored entity of this object type for the customer. The cost is
        // linear in their count, and the first match found wins.
        Iterable<DenormEntity> allSubscription = ConfigStoreUtils.retrieveAllLatestAsync(
                cfgStr, BaseCoreEntity.PropertyName._denorm.name(), 10106,
                DenormEntity.class, cid).get();
        for (DenormEntity en : allSubscription) {
            SubscriptionV2 subs = SubscriptionV2.newBuilder().mergeFrom(en.getMessage()).build();
            Pair<String, String> subIds = SubscriptionV2Manager.getSubscriptionIds(subs);
            // Keys are compared ignoring case, so identities that differ only in letter case are
            // treated as the same subscription.
            if (subIds != null && subIds.getLeft().equalsIgnoreCase(toCheckSubIds.getLeft())) {
                return Pair.of(true, subIds.getRight());
            }
        }
        return Pair.of(false, null);
    }

    /**
     *@param subscription
     *@return left=key and right=identifier
     **/
    // Helper method to get key identifier for a given subscription.
    public static Pair<String, String> getSubscriptionIds(@Nonnull SubscriptionV2 subscription) {
        // The identity depends only on the subscription type, the alert type, and either the
        // normalized description or the filter key; the name and notification settings are
        // ignored.
        AlertSubscriptionData alertData = subscription.getAlertData();
        if (!subscription.hasAlertData() || subscription.getInfo() == null) {
            return null;
        }
        String subId;
        String description = subscription.getInfo().getDescription();
        // For alert types in `userDefinedEventsType`, a non-empty description is the identifier,
        // so two such subscriptions differ by description. Other alert types fall back to the
        // numeric type.
        if (NullOrEmpty.isFalse(description) && ModelConstants.userDefinedEventsType.contains(ObjectType.valueOf(alertData.getAlertType()))) {
            subId = CommonUtils.removeExtraWhitespaces(description).toLowerCase();
        } else {
            // For example, alert type 42 with filter key "k" gives the identifier "42-k", and the
            // key "ObjectType=<subscription type number>,Type=<type number>,Description=42-k".
            subId = String.valueOf(alertData.getAlertType());
            if (alertData.hasFilterKey() && NullOrEmpty.isFalse(alertData.getFilterKey())) {
                subId += "-" + alertData.getFilterKey();
            }
        }
        // append objectType: subscription and type
        return Pair.of(String.format("ObjectType=%d,Type=%d,Description=%s", ObjectType.SUBSCRIPTION_V2.getNumber(), subscription.getType().getNumber(), subId), subId);
    }

    /**
     * Returns the first stored search stream whose name equals the normalized search, ignoring
     * case, or null if none does. The full scan runs before normalization, so an empty search
     * throws only after the store read.
     */
    public static SearchStream getSearchStream(int cid, @Nonnull String search, @Nonnull ConfigStore configStore)
            throws Exception {
        Iterable<DenormEntity> allSearchStreams = ConfigStoreUtils.retrieveAllLatestAsync(
                configStore, BaseCoreEntity.PropertyName._denorm.name(), 10201,
                DenormEntity.class, cid).get();
        String normalizedCode = getNormalizedSearchStreamCode(search);

        for (DenormEntity en : allSearchStreams) {
            SearchStream ss = SearchStream.newBuilder().mergeFrom(en.getMessage()).build();
            if (ss.getName().equalsIgnoreCase(normalizedCode)) {
                return ss;
            }
        }

        return null;
    }

    /**
     * Returns the existing stream's key when the normalized text already has a stream, so repeated
     * calls with text like "Error  Logs" and "error logs" share one stream.
     */
    public static String createSearchStream(int cid, @Nonnull String search, @Nonnull ConfigStore configStore,
                                            @Nonnull String source) throws Exception {
        long now = Clock.instance().getCurrentTimeMillis();
        if (NullOrEmpty.isTrue(search) || NullOrEmpty.isTrue(source)) {
            throw new RuntimeException("Null or empty search or source");
        }

        // return existing SearchStream if present.
        SearchStream ss = getSearchStream(cid, search, configStore);
        if (ss != null) return ss.getModelKey();
        // The UUID-suffixed name forces a new object id for each new stream.
        long objectId = configStore.getOrCreateObjectId(
                cid,ObjectType.SEARCH_STREAM.getNumber()+ "_" + UUID.randomUUID().toString()).get();
        ModelKey modelKey = ModelKey.create(cid, ObjectType.SEARCH_STREAM.getNumber(), objectId);
        String normalizedCode = getNormalizedSearchStreamCode(search);
        // The name and the search hold the same normalized text, which `getSearchStream` later
        // matches against the name. The source becomes createdBy, and no description is set.
        SearchStream searchStream = SearchStream.newBuilder()
                .setName(normalizedCode)
                .setModelKey(modelKey.getKey())
                .setSearch(normalizedCode)
                .setInfo(getBasicInfo(source, now, now, null, normalizedCode))
                .build();
        // Reuses the subscription write path, so the stream is stored under `_denorm` with the
        // same store-time value.
        SubscriptionV2Manager.setSubscription(configStore, modelKey, searchStream);
        return modelKey.getKey();
    }

    public static Iterable<ModelKey> getAllSearchStreamKeys(int customerId, ConfigStore configStore) throws Exception {
        return ModelKey.WithTime.toKeys(allObjectIds(customerId, configStore, ObjectType.SEARCH_STREAM));
    }

    /**
     * Groups only active ALERT subscriptions, keyed by the ObjectType of their alert type.
     * Inactive and dataset subscriptions are left out, and an empty or null input gives an empty
     * map.
     */
    public static Map<ObjectType, Set<SubscriptionV2>> getEventTypes(Collection<SubscriptionV2> subscriptions) {
        Map<ObjectType, Set<SubscriptionV2>> eventToSubscriptions = new HashMap<>();
        for (SubscriptionV2 subscription : CollectionUtils.emptyIfNull(subscriptions)) {
            if (!subscription.getActive()) continue;  //active
            if (subscription.getType() != SubscriptionV2.Type.ALERT) continue; //type=alert
            ObjectType type = ObjectType.valueOf(subscription.getAlertData().getAlertType());
            if (!eventToSubscriptions.containsKey(type))
                eventToSubscriptions.put(type, new HashSet<>());
            eventToSubscriptions.get(type).add(subscription);
        }
        return eventToSubscriptions;
    }

    public static Set<Reference> getReferences(Set<SubscriptionV2> subscriptions) {
        Set<Reference> references = new HashSet<>();
        for (SubscriptionV2 subscription : CollectionUtils.emptyIfNull(subscriptions)) {
            references.add(new Reference(new ModelKey(subscription.getModelKey()), subscription.getName()));
        }
        return references;
    }

    public static Reference getReference(SubscriptionV2 subscription) {
        return new Reference(new ModelKey(subscription.getModelKey()), subscription.getName());
    }

    /**
     * Unlike `getEventTypes`, this does not skip inactive subscriptions. It returns the first
     * ALERT subscription in iteration order whose alert type matches, or null.
     */
    public static SubscriptionV2 findAlertSubscription(Collection<SubscriptionV2> subscriptions, int objectType) {
        List<SubscriptionV2> alertTypeSubscriptions = subscriptions.stream()
                .filter(subscriptionV2 -> subscriptionV2.getAlertData().getAlertType() == objectType
                        && subscriptionV2.getType() == SubscriptionV2.Type.ALERT)
                .collect(Collectors.toList());
        return NullOrEmpty.isTrue(alertTypeSubscriptions) ? null : alertTypeSubscriptions.get(0);
    }

    public static SubscriptionV2 findSearchSubscription(ModelKey searchStream, Collection<SubscriptionV2> subscriptions,
                                                        Set<String> severity) {
        String searchKey = searchStream.getKey();

        // A match must be an ALERT subscription whose filter key is a model key equal to the
        // stream's key. An empty or null severity set accepts any severity; otherwise the
        // subscription's severity must be in the set, compared with exact case.
        List<SubscriptionV2> searchSubscriptions = CollectionUtils.emptyIfNull(subscriptions)
                .stream()
                .filter(subscription -> subscription.getType() == SubscriptionV2.Type.ALERT
                        && ModelKey.isModelKey(subscription.getAlertData().getFilterKey())
                        && searchKey.equals(subscription.getAlertData().getFilterKey())
                        && (NullOrEmpty.isTrue(severity) || severity.contains(subscription.getSeverity())))
                .collect(Collectors.toList());

        if (NullOrEmpty.isFalse(searchSubscriptions)) return searchSubscriptions.get(0);
        logger.info("Subscription - {} with severity - {} couldn't be found", searchKey, severity);
        return null;
    }

    /**
     * Uses the same identity scan as `checkDuplicateSubscription`, but returns the matching
     * entity's store key instead of the identifier. It returns null for candidates without alert
     * data and when nothing matches.
     */
    public static String getOldSubscriptionMk (int cid, @Nonnull SubscriptionV2 toCheck, @Nonnull ConfigStore configStore) throws Exception {
        Pair<String, String> toCheckSubIds = getSubscriptionIds(toCheck);
        if (toCheckSubIds == null) {
            return null;
        }

        Iterable<DenormEntity> allSubscription = ConfigStoreUtils.retrieveAllLatestAsync(
                configStore, BaseCoreEntity.PropertyName._denorm.name(), 10106,
                DenormEntity.class, cid).get();
        for (DenormEntity en : allSubscription) {
            SubscriptionV2 subs = SubscriptionV2.newBuilder().mergeFrom(en.getMessage()).build();
            Pair<String, String> subIds = getSubscriptionIds(subs);
            if (subIds != null && subIds.getLeft().equalsIgnoreCase(toCheckSubIds.getLeft())) {
                return en.getModelKey().getKey();
            }
        }
        return null;

    }



    /**
     * Alert data takes precedence: when both alert data and datasets are given, the result is an
     * ALERT subscription and the datasets are ignored. It throws when the event type is NONE, when
     * the dataset list is empty, or when neither is given.
     */
    public static SubscriptionV2 getInternalSubscription(int customerId, @Nonnull SubscriptionUI subscription, @Nonnull String source,
                                                         ConfigStore configStore) throws Exception {
        // A null model key becomes an empty string, so the `isFalse` check below treats both as
        // absent.
        SubscriptionV2.Builder builder = SubscriptionV2.newBuilder()
                .setModelKey(Strings.nullToEmpty(subscription.modelKey))
                .setActive(subscription.active)
                .setSeverity(NullOrEmpty.isFalse(subscription.severity)?subscription.severity:"Info");

        if (NullOrEmpty.isFalse(subscription.name)) {
            builder.setName(CommonUtils.removeExtraWhitespaces(subscription.name));
        }
        // The source is recorded as createdBy, and no timestamps are set here; `set` fills them in
        // later.
        BasicInfo basicInfo = SubscriptionV2Manager.getBasicInfo(source, null, null, subscription.description, subscription.name);
        builder.setInfo(basicInfo);
        if (subscription.alertData != null) {
            if (subscription.alertData.eventType == ObjectType.NONE.getNumber())
                throw new RuntimeException("Event type missing");

            builder.setType(SubscriptionV2.Type.ALERT)
                    .setAlertData(getAlertData(subscription));
        }

        else if (subscription.datasets != null) {
            if (NullOrEmpty.isTrue(subscription.datasets.datasets))
                throw new RuntimeException("Dataset missing");
            builder.setType(SubscriptionV2.Type.DATASET)
                    .setDatasetData(getDatasetData(subscription));
        }

        else {
            throw new RuntimeException(String.format("Neither event data or datasets data provided for subscription - %s",
                    subscription.name));
        }

        try {
            // A caller-supplied key is used directly. Otherwise the builder is built and matched
            // by identity against stored subscriptions, so a request without a key can still edit
            // an existing alert subscription.
            String oldSubscriptionMk = NullOrEmpty.isFalse(builder.getModelKey()) ? builder.getModelKey() : SubscriptionV2Manager.getOldSubscriptionMk(customerId, builder.build(), configStore);
            logger.info("Editing old subscription - {} for alertType -{}", oldSubscriptionMk, builder.getName());
            if (NullOrEmpty.isFalse(oldSubscriptionMk)) {
                builder.setModelKey(oldSubscriptionMk);
                SubscriptionV2 oldSubscription = SubscriptionV2Manager.getSubscription(oldSubscriptionMk, configStore);
                if (oldSubscription != null) {
                    logger.info("Populating old notification setting in subscription - {} for alertType -{}", oldSubscriptionMk, builder.getName());
                    // The stored notification settings are added to the builder first, so
                    // `populateNotificationSettings` below can combine them with the request's
                    // settings.
                    builder.addAllNotificationSettings(oldSubscription.getNotificationSettingsList());
                }
            }
        } catch (Exception e) {
            logger.error("Error fetching subscription - {} from configstore", builder.getModelKey(), e);
            throw e;
        }

        // The list returned by the helper replaces whatever settings the builder held.
        List<NotificationSettingsDO> notificationSettingsDOS = NotificationSettingUtils.populateNotificationSettings(builder.getNotificationSettingsBuilderList(), subscription.notificationSettings, source);
        builder.clearNotificationSettings().addAllNotificationSettings(notificationSettingsDOS);

        if (subscription.intent != null) {
            builder.setIntentRef(
                    ReferenceDO.newBuilder()
                            .setModelKey(subscription.intent.getModelKey().getKey())
                            .setName(subscription.intent.getName())
                            .build());
        }

        return builder.build();
    }

    /**
     * Every dataset must carry a model key, or the whole conversion throws; a null dataset context
     * is stored as an empty string.
     */
    private static DatasetsSubscriptionData getDatasetData(SubscriptionUI subscription) {
        DatasetsSubscriptionData.Builder datasetBuilder = DatasetsSubscriptionData.newBuilder();

        for(Datasets.Dataset dataset: CollectionUtils.emptyIfNull(subscription.datasets.datasets)) {
            if (NullOrEmpty.isTrue(dataset.modelKey))
                throw new RuntimeException("No model key present in dataset");
            DatasetSubscriptionData data = DatasetSubscriptionData.newBuilder()
                    .setDataset(ReferenceDO.newBuilder().setModelKey(dataset.modelKey).build())
                    .setContext(Strings.nullToEmpty(dataset.context))
                    .build();
            datasetBuilder.addDataset(data);
        }

        if(NullOrEmpty.isFalse(subscription.datasets.context))
            datasetBuilder.setContext(subscription.datasets.context);

        return datasetBuilder.build();
    }

    private static AlertSubscriptionData getAlertData(SubscriptionUI subscription) {
        AlertSubscriptionData.Builder dataBuilder = AlertSubscriptionData.newBuilder();
        dataBuilder.setAlertType(subscription.alertData.eventType);

        // A null or empty filter model key leaves the filter key unset, and `isAnyFilter` reads
        // that as no filter.
        if (NullOrEmpty.isFalse(subscription.alertData.filterModelKey))
            dataBuilder.setFilterKey(subscription.alertData.filterModelKey);

        return dataBuilder.build();
    }

    /**
     * Only SNMP_TRAP settings are searched, and the profile id must equal a receiver exactly,
     * including case.
     */
    public static boolean hasSNMPProfile(SubscriptionV2 subscription, String profileId) {
        return subscription.getNotificationSettingsList().stream()
                .filter(notificationSettingsDO -> notificationSettingsDO.getType() == NotificationType.SNMP_TRAP)
                .flatMap(notificationSettingsDO -> NotificationSettingUtils.getReceivers(notificationSettingsDO).stream())
                .anyMatch(profileId::equals);
    }

    public static void editSubscriptionForSnmpActions(int customerId, String toRemove, Set<String> toAdd, String currentUser, SubscriptionV2.Builder subscriptionBuilder, ConfigStore configStore) throws Exception {
        // These are the live nested builders, so edits made through them show up in
        // `subscriptionBuilder.build()`.
        List<NotificationSettingsDO.Builder> notificationSettingsList = subscriptionBuilder.getNotificationSettingsBuilderList();
        // edit subscription
        for (NotificationSettingsDO.Builder nsBuilder : notificationSettingsList) {
            // Each SNMP_TRAP setting whose receivers change triggers a separate save through
            // `set`, which runs the full validation and edit path with `currentUser` as the
            // source. The key buffer passed in is discarded.
            if (nsBuilder.getType() == NotificationType.SNMP_TRAP && NotificationSettingUtils.editReceivers(currentUser, nsBuilder, toAdd, new HashSet<>(Collections.singletonList(toRemove)))) {
                // update subscription
                SubscriptionV2Manager.set(customerId, currentUser, subscriptionBuilder.build(), configStore, new StringBuilder());
                logger.info("SNMP Migration Migrated subscription for snmpProfile {} to {} ", toRemove, toAdd);
            }

        }
    }

    /**
     * The target names are taken from the given profiles, and the old profile id is removed from
     * each matching subscription. After editing, the related intent is updated from the same
     * builder so that it sees the new settings.
     */
    public static void migrateSnmpSubscriptions(int customerId, IntentService intentService, String snmpProfileId, Set<SNMPProfile> profiles, String currentUser, ConfigStore configStore) throws Exception {
        List<SubscriptionV2> internalSubscriptions = getSubscriptionsForSnmpProfileId(customerId, snmpProfileId, configStore);

        for (SubscriptionV2 subscription : CollectionUtils.emptyIfNull(internalSubscriptions)) {
            SubscriptionV2.Builder subscriptionBuilder = subscription.toBuilder();

            // Rebuilt on each pass with the same content, since it depends only on `profiles`.
            Set<String> toAdd = profiles.stream()
                    .map(SNMPProfile::getName)
                    .collect(Collectors.toSet());

            // edit subscription
            SubscriptionV2Manager.editSubscriptionForSnmpActions(customerId, snmpProfileId, toAdd, currentUser, subscriptionBuilder, configStore);
            SubscriptionV2Manager.editRelatedObjects(intentService, subscriptionBuilder, configStore);
        }
    }

    /**
     * Does nothing without a filter key. For alert type 2500 only, the filter key is read as an
     * intent's model key, and that intent gets the subscription's notification settings.
     */
    public static void editRelatedObjects(IntentService intentService, SubscriptionV2.Builder subscriptionBuilder, ConfigStore configStore) {
        if (NullOrEmpty.isTrue(subscriptionBuilder.getAlertData().getFilterKey())) {
            return;
        }

        // Populating notification settings in intents
        if (subscriptionBuilder.getAlertData().getAlertType() == 2500) {
            ModelKey mk = ModelKey.create(subscriptionBuilder.getAlertData().getFilterKey());
            SubscriptionV2Manager.editIntentForSnmpActions(mk, subscriptionBuilder.getNotificationSettingsList(), intentService, configStore);
        }
    }

    /**
     * Failures, including a missing intent, are logged and not rethrown, so one bad intent does
     * not stop a migration loop.
     */
    private static void editIntentForSnmpActions(ModelKey intentMk, List<NotificationSettingsDO> notificationSettingsList, IntentService intentService, ConfigStore configStore) {
        try {
            long now = Clock.instance().getCurrentTimeMillis();
            IntentDO intentDO = ConfigStoreUtils.<IntentDO>retrieveDenormObjectAsync(configStore, intentMk,
                    IntentDO.newBuilder(), now).get();

            if (intentDO == null) {
                logger.error("Couldn't find intent - {} for editing during snmp deletion/migration",  intentMk);
                return;
            }

            IntentDO.Builder intentDOBuilder = intentDO.toBuilder();
            // The intent's settings are replaced with the subscription's settings, not merged with
            // them.
            intentDOBuilder.clearNotificationSettings()
                    .addAllNotificationSettings(notificationSettingsList);
            // notification settings are populated while editing intent
            intentService.updateIntentFromBuilder(intentMk, intentDOBuilder);
            logger.info("Updated Subscription for intent mk {}", intentMk);
        } catch (Exception e) {
            logger.error("Error updating Subscription for Intent with mk {}", intentMk, e);
        }


    }

    /**
     * Matching ignores case and looks at receivers of every notification type, unlike
     * `hasSNMPProfile`. A subscription is added once for each matching receiver, so it can appear
     * more than once. Store errors are logged and rethrown wrapped in RuntimeException.
     */
    public static List<SubscriptionV2> getSubscriptionsForSnmpProfileId(int customerId, String profileId, ConfigStore configStore) {
        List<SubscriptionV2> subscriptionForSnmpProfile = new ArrayList<>();
        try {
            List<SubscriptionV2> allSubscriptions = new ArrayList<>(SubscriptionV2Manager.getAllSubscriptions(customerId, configStore));
            allSubscriptions.forEach(subscription -> {
                        subscription.getNotificationSettingsList().forEach(notificationSettingsDO -> {
                            for (String receiver : NotificationSettingUtils.getReceivers(notificationSettingsDO)) {
                                if (receiver.equalsIgnoreCase(profileId)) {
                                    subscriptionForSnmpProfile.add(subscription);
                                }
                            }
                        });
                    }
            );
        } catch (Exception e) {
            logger.error("Error getting subscriptions for snmp profileID {} for cid {}", profileId, customerId, e);
            throw new RuntimeException(e);
        }
        logger.info("Count Subscriptions for snmp profile Id :: {}", subscriptionForSnmpProfile.size());
        return subscriptionForSnmpProfile;
    }

    /**
     * Maps each email or SNMP trap setting to its schedule start time, and ignores other types.
     * For email, an IMMEDIATE frequency goes to EMAIL_IMMEDIATE and any other frequency to
     * EMAIL_DAILY_DIGEST. When two settings map to the same slot, the later one overwrites the
     * earlier: two daily email entries starting at 100 and then 200 leave 200.
     */
    public static Map<NotificationTimestamp.SubscriptionType, Long> getNextTimestampMap(List<NotificationSettingsUI> notificationSettingsUIList) {
        // An EnumMap keeps the result ordered by the enum's declaration order and holds only the
        // keys that were set.
        Map<NotificationTimestamp.SubscriptionType, Long> updateSubscriptionTSMap = new EnumMap<>(NotificationTimestamp.SubscriptionType.class);

        notificationSettingsUIList
                .forEach(notificationSettingsUI -> {
                    long startTimestamp = notificationSettingsUI.getSchedule().getStartTimestamp();

                    if (NotificationType.EMAIL.name().equals(notificationSettingsUI.getType())) {
                        if (NotificationFrequency.IMMEDIATE.name().equals(notificationSettingsUI.getFrequency())) {
                            updateSubscriptionTSMap.put(NotificationTimestamp.SubscriptionType.EMAIL_IMMEDIATE, startTimestamp);
                        } else {
                            updateSubscriptionTSMap.put(NotificationTimestamp.SubscriptionType.EMAIL_DAILY_DIGEST, startTimestamp);
                        }
                    } else if (NotificationType.SNMP_TRAP.name().equals(notificationSettingsUI.getType())) {
                        updateSubscriptionTSMap.put(NotificationTimestamp.SubscriptionType.SNMP, startTimestamp);
                    }
                });

        return updateSubscriptionTSMap;
    }
}
