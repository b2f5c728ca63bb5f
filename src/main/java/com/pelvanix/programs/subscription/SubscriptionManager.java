/*
 * Stores, reads and indexes subscription, source-subscription and search-stream records as
 * protobuf messages held in the _denorm property of a ConfigStore, each addressed by a ModelKey.
 * Writes go through setSubscription, and reads go through the generic getSubscription, which
 * merges the stored message into a builder the caller supplies. A subscription's createdBy value
 * serves as its source: a SourceSubscriptions record per customer and lower-cased source holds
 * that source's subscription keys, and set and remove update it after they store or delete a
 * subscription. The remaining helpers filter, group or convert subscriptions that are already
 * loaded, such as picking the latest event subscription for an event type.
 */
package com.pelvanix.programs.subscription;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.protobuf.Message;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelConstants;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denorm.DenormEntity;
import com.pelvanix.model.denormalized.BasicInfo;
import com.pelvanix.model.denormalized.EmailSubscriber;
import com.pelvanix.model.denormalized.EventSubscriptionData;
import com.pelvanix.model.denormalized.SearchStream;
import com.pelvanix.model.denormalized.SourceSubscriptions;
import com.pelvanix.model.denormalized.Subscription;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static, and the private constructor keeps the class from being instantiated.
 */
public class SubscriptionManager {
    private static final Logger logger = LoggerFactory.getLogger(SubscriptionManager.class);
    /**
     * Passed as the last argument to storeDenormObject on every write made through
     * setSubscription.
     */
    private static final long SUBSCRIPTION_STORE_TIME = 1;

    /**
     * Matched case-insensitively by getUserDefinedEventTypes, as is CHANGES below.
     */
    public static final String PROBLEMS = "Problems";
    public static final String CHANGES = "Changes";
    /**
     * Passed as the time argument to ConfigStoreUtils.delete by deleteSubscription.
     */
    private static final long SUBSCRIPTION_DELETE_TIME = 2;

    /**
     * Reads the _denorm property at the current clock time and blocks on the async result; returns
     * null when nothing is stored. The cast to T is unchecked, so the builder must belong to the
     * message type that was stored at that key.
     */
    public static <T extends Message> T getSubscription(@Nonnull ConfigStore configStore, @Nonnull ModelKey subscriptionKey, @Nonnull
    Message.Builder messageBuilder)
            throws Exception {
        DenormEntity denormEntity = ConfigStoreUtils.<DenormEntity>retrieveObjectAsync(configStore, subscriptionKey, BaseCoreEntity.PropertyName._denorm.name(),
                                                                         null, Clock.instance().getCurrentTimeMillis()).get();
        logger.info("denormEntity={}", denormEntity);
        if (denormEntity == null) {
            return null;
        }
        // Clearing first keeps fields left over from a reused builder out of the result, since
        // mergeFrom adds to what the builder already holds.
        messageBuilder.clear();
        return (T)messageBuilder.mergeFrom(denormEntity.getMessage()).build();
    }

    /**
     * The same write path serves Subscription, SourceSubscriptions and SearchStream messages; the
     * object becomes the denorm message under the given key.
     */
    public static <T extends Message> void setSubscription(@Nonnull ConfigStore configStore, @Nonnull ModelKey subscriptionKey, T object)
            throws Exception {
         ConfigStoreUtils.storeDenormObject(configStore, subscriptionKey, object, SUBSCRIPTION_STORE_TIME);
    }

    public static void deleteSubscription(@Nonnull ConfigStore configStore, @Nonnull ModelKey subscriptionKey)
            throws Exception {
        // The deletion is scoped to the customer id carried by the key itself.
        ConfigStoreUtils.delete(subscriptionKey.getCustomerId(), configStore, subscriptionKey, BaseCoreEntity.PropertyName._denorm.name(), SUBSCRIPTION_DELETE_TIME, true);
    }

    static Iterable<ModelKey.WithTime> allObjectIds(int customerId, @Nonnull ConfigStore configStore, @Nonnull ObjectType objectType) throws Exception {
        // Long.MAX_VALUE is passed as the time argument, and the blocking get turns the async
        // lookup into a plain call that can throw.
        return ConfigStoreUtils.retrieveAllIdsAt(configStore, BaseCoreEntity.PropertyName._denorm.name(), objectType.getNumber(), Long.MAX_VALUE, customerId).get();
    }

    private static String getGUIDForSourceSubscriptions(int customerId, @Nonnull String source) {
        // Lower-casing the source makes sources that differ only in case share one record; for
        // example, customer 7 and source "Web" give
        // "7:ObjectType=:SOURCE_SUBSCRIPTIONS:Source=:web".
        return Joiner.on(':').join(customerId, "ObjectType=", ObjectType.SOURCE_SUBSCRIPTIONS, "Source=", source.toLowerCase());
    }

    static  ModelKey getSourceSubscriptionsModelKey(int customerId, @Nonnull String source, @Nonnull ConfigStore configStore) throws Exception {
        // The object id is looked up from a GUID built from the customer and the lower-cased
        // source, not from a random value, so repeated calls for the same pair ask the store for
        // the same GUID.
        return new ModelKey(customerId,
                ObjectType.SOURCE_SUBSCRIPTIONS.getNumber(),
                configStore.getOrCreateObjectId(customerId, getGUIDForSourceSubscriptions(customerId, source)).get());
    }

    static SourceSubscriptions getSourceSubscriptionsFromStore(int customerId, String source, ConfigStore configStore) throws Exception {
        // Returns null while no index record exists yet for this source.
        return getSubscription(configStore, getSourceSubscriptionsModelKey(customerId, source, configStore), SourceSubscriptions.newBuilder());
    }

    /**
     * Sets only the arguments that are non-null and non-empty, so omitted fields keep their
     * protobuf defaults. createdBy is lower-cased, description is whitespace-collapsed and
     * lower-cased, and name is whitespace-collapsed but keeps its case.
     */
    public static BasicInfo getBasicInfo(String createdBy, Long creationTimestamp, Long lastModifiedTimestamp, String description, String name) {
        BasicInfo.Builder builder = BasicInfo.newBuilder();
        if (NullOrEmpty.isFalse(createdBy)) {
            builder.setCreatedBy(createdBy.toLowerCase());
        }
        if (NullOrEmpty.isFalse(description)) {
            builder.setDescription(CommonUtils.removeExtraWhitespaces(description).toLowerCase());
        }
        if (NullOrEmpty.isFalse(name)) {
            builder.setName(CommonUtils.removeExtraWhitespaces(name));
        }
        if (lastModifiedTimestamp != null) {
            builder.setLastModifiedTimestamp(lastModifiedTimestamp);
        }
        if (creationTimestamp != null) {
            builder.setCreationTimestamp(creationTimestamp);
        }
        return builder.build();

    }

    /**
     * Read-modify-write of one source's key index. Removals are applied before additions, so a key
     * found in both lists ends up present. For example, stored {a,b} with add {c} and remove {b}
     * becomes {a,c} and is written, while add {a} alone leaves the set equal and nothing is
     * written.
     */
    public static void updateSourceSubscriptionsInStore(int customerId, @Nonnull String source, @Nonnull ConfigStore configStore,
            Collection<String> keysToAdd,
            Collection<String> keysToRemove)
            throws Exception {
        long now = Clock.instance().getCurrentTimeMillis();
        ModelKey modelKey = getSourceSubscriptionsModelKey(customerId, source, configStore);
        SourceSubscriptions subscriptions = getSubscription(configStore, modelKey, SourceSubscriptions.newBuilder());
        // A new record is only built in memory here; it reaches the store only if the key set
        // below actually changes.
        if (subscriptions == null) {
            subscriptions = SourceSubscriptions.newBuilder().setName(source.toLowerCase()).setModelKey(modelKey.getKey()).build();
        }
        BasicInfo basicInfo = subscriptions.getInfo();
        if (!subscriptions.hasInfo()) {
            // Records without info take the source as creator and the current time as both
            // creation and modification time.
            basicInfo = getBasicInfo(source, now, now, null, null);
        }
        List<String> keys = subscriptions.getSubscriptionKeyList();
        // The untouched copy is kept only for the equality check that decides whether a write is
        // needed.
        Set<String> keysSetOrig = new HashSet<>(CollectionUtils.emptyIfNull(keys));
        Set<String> keysSetNew = new HashSet<>(CollectionUtils.emptyIfNull(keys));
        keysSetNew.removeAll(CollectionUtils.emptyIfNull(keysToRemove));
        keysSetNew.addAll(CollectionUtils.emptyIfNull(keysToAdd));

        if (!keysSetNew.equals(keysSetOrig)) {
            basicInfo = basicInfo.toBuilder().setLastModifiedTimestamp(now).build();
            // The stored key order follows HashSet iteration rather than insertion order, and
            // duplicates in the stored list collapse into one entry.
            subscriptions = subscriptions.toBuilder().clearSubscriptionKey().addAllSubscriptionKey(keysSetNew).setInfo(basicInfo).build();
            setSubscription(configStore, modelKey, subscriptions);
        }
    }

    private SubscriptionManager() {

    }

    // Returns the ModelKey (null if a duplicate subscription exists) and the subscription name.
    public static Pair<ModelKey, String> createSubscriptionModelKey(int cid, Subscription subscription, ConfigStore configStore)
            throws Exception {
        // The pair's right side always carries the name, even on the duplicate path, so callers
        // can report it.
        String name = subscription.getName();
        // A subscription that already carries a non-empty key keeps that key, and no duplicate
        // check is made.
        if (subscription.hasModelKey() && NullOrEmpty.isFalse(subscription.getModelKey())) {
            return Pair.of(new ModelKey(subscription.getModelKey()), name);
        }

        // Check duplicate subscription before creation.
        Pair<Boolean, String> result = checkDuplicateSubscription(cid, subscription, configStore);
        // On a duplicate, the left side is null; set() turns this into a CONFLICT response.
        if (result.getLeft()) {
            logger.info("Subscription with identifier '{}' already exist)", result.getRight());
            return Pair.of(null, name);
        }

        // The GUID gets a fresh random UUID, so each call asks for a new object id; the status
        // flag in the returned pair is not read.
        Pair<Long, Boolean> objId = configStore.getOrCreateObjectIdWithStatus(cid, "10100_" + UUID.randomUUID().toString()).get();
        ModelKey mk = new ModelKey(cid, ObjectType.SUBSCRIPTION.getNumber(), objId.getLeft());
        return Pair.of(mk, name);
    }

    /**
     * Null, a missing type or schedule, or type NONE fails. EVENT requires event data, DATASET
     * requires dataset data, and any other type needs at least one of the two.
     */
    private static boolean validateSubscription(Subscription s) {
        if (s == null) {
            return false;
        }
        if (!s.hasType() || !s.hasSchedule()) {
            return false;
        }
        if (s.getType() == Subscription.Type.NONE) {
            return  false;
        }
        if (!s.hasDatasetData() && !s.hasEventData()) {
            return false;
        }
        if (s.getType() == Subscription.Type.EVENT && !s.hasEventData()) {
            return false;
        }
        if (s.getType() == Subscription.Type.DATASET && !s.hasDatasetData()) {
            return false;
        }
        return true;
    }

    /**
     * The type check happens before any store read, so keys of other object types return null;
     * remove and getSubscriptions then skip them.
     */
    public static @Nullable
    Subscription getSubscription(@Nonnull String subKey, @Nonnull ConfigStore configStore) throws Exception {
        // See if the modelKey is for a subscription object...
        if (new ModelKey(subKey).getObjectType() != ObjectType.SUBSCRIPTION.getNumber()) {
            return null;
        }
        return getSubscription(configStore, new ModelKey(subKey), Subscription.newBuilder());
    }

    public static Set<String> remove(int customerId, String source, Collection<String> keysToRemove,
                                     ConfigStore configStore) throws Exception {
        // Starts with every requested key; keys that resolve to no stored subscription are never
        // removed from it and come back to the caller.
        HashSet<String> pendingDelete = new HashSet<>(CollectionUtils.emptyIfNull(keysToRemove));
        for (String modelKey : CollectionUtils.emptyIfNull(keysToRemove)) {
            Subscription subscription = getSubscription(modelKey, configStore);
            if (subscription == null) {
                continue;
            }
            // Deletes by the key stored inside the subscription message, not by the string the
            // caller passed in.
            deleteSubscription(configStore, new ModelKey(subscription.getModelKey()));
            pendingDelete.remove(subscription.getModelKey());
            // The index entry is removed under the subscription's stored creator, the same value
            // set() used when it added the key.
            updateSourceSubscriptionsInStore(customerId, subscription.getInfo().getCreatedBy(), configStore, null,
                    Collections.singleton(modelKey));
        }
        return pendingDelete;
    }

    /**
     * Returns the response status and, on success, appends the subscription key to outMK. The path
     * is BAD_REQUEST when validation fails, creation when no key is given (CONFLICT on a
     * duplicate), and update when a key is given (NOT_FOUND if it is not stored). Both create and
     * update return CREATED.
     */
    public static SubscriptionMessage set(int customerId, String source, Subscription subscription,
                                          ConfigStore configStore, StringBuilder outMK,
                                          boolean addSubscribers) throws Exception {
        long now = Clock.instance().getCurrentTimeMillis();
        if (!validateSubscription(subscription)) {
            logger.error("Invalid subscription: customerId={}, source={}, subscription={}",
                    customerId, source, subscription);
            // Appending an empty string leaves outMK unchanged, so a caller that passes an empty
            // builder can tell failure from success by its length.
            outMK.append("");
            return new SubscriptionMessage(Response.Status.BAD_REQUEST);
        }

        BasicInfo info = subscription.getInfo();
        String modelKey = subscription.hasModelKey() ? subscription.getModelKey() : null;
        // Null and empty keys both take the creation path; because the key is empty,
        // createSubscriptionModelKey goes on to the duplicate check instead of reusing it.
        if (NullOrEmpty.isTrue(modelKey)) {
            Pair<ModelKey, String> mk = createSubscriptionModelKey(customerId, subscription, configStore);
            if (mk.getLeft() == null) {
                outMK.append("");
                return new SubscriptionMessage(Response.Status.CONFLICT,
                    CommonUtils.removeExtraWhitespaces(subscription.getInfo().getDescription()).toLowerCase(), mk.getRight());
            }
            modelKey = mk.getLeft().getKey();
            subscription = (Subscription.parseFrom(subscription.toByteArray()));
            // A new subscription takes its creator from the request and the current time as both
            // timestamps; an empty severity defaults to "Info".
            subscription = subscription.toBuilder()
                    .setModelKey(modelKey)
                    .setInfo(getBasicInfo(info.getCreatedBy(), now, now,
                                          CommonUtils.removeExtraWhitespaces(info.getDescription()).toLowerCase(),
                                          CommonUtils.removeExtraWhitespaces(subscription.getName())))
                    .setSeverity(NullOrEmpty.isFalse(subscription.getSeverity()) ? subscription.getSeverity() : "Info")
                    .build();
            logger.info("Creating new subscription={}", subscription);
        }
        else {
            // Update path: the stored record must exist, because its creator and creation time are
            // carried over.
            Subscription existingSubscription = getSubscription(modelKey, configStore);
            if (null == existingSubscription) {
                logger.error("Modifying NON-existing subscription={}", subscription);
                outMK.append("");
                return new SubscriptionMessage(Response.Status.NOT_FOUND, CommonUtils.removeExtraWhitespaces(subscription.getInfo().getDescription()).toLowerCase(),
                                               CommonUtils.removeExtraWhitespaces(subscription.getName()));
            }
            BasicInfo oldInfo = existingSubscription.getInfo();
            Subscription.Builder subsBuilder = subscription.toBuilder();

            // Merges with the stored record: stored email subscribers missing from the request are
            // appended after the request's own, so stored [a,b] and request [b,c] give [b,c,a].
            // The stored schedule replaces the request's, and the stored SNMP profiles are
            // appended as they are.
            if (addSubscribers) {
                // Add old subscribers here which are not part of new emailList.
                List<EmailSubscriber> existingEmailSubscriberList = existingSubscription.getEmailSubscriberList();
                List<EmailSubscriber> emailSubscribersToAdd = new ArrayList<>();
                Set<EmailSubscriber> newEmailSet = new HashSet<>();
                newEmailSet.addAll(subscription.getEmailSubscriberList());
                for (EmailSubscriber email: existingEmailSubscriberList) {
                    if (!newEmailSet.contains(email)) {
                        emailSubscribersToAdd.add(email);
                    }
                }

                subsBuilder.addAllEmailSubscriber(emailSubscribersToAdd);
                subsBuilder.setSchedule(existingSubscription.getSchedule());
                subsBuilder.addAllSnmpProfile(existingSubscription.getSnmpProfileList());
            }

            // Creator and creation time come from the stored record, and the modification time is
            // now; description and name come from the request.
            subscription = subsBuilder
                    .setInfo(getBasicInfo(oldInfo.getCreatedBy(),
                                          oldInfo.getCreationTimestamp(), now,
                                          CommonUtils.removeExtraWhitespaces(info.getDescription()).toLowerCase(),
                                          CommonUtils.removeExtraWhitespaces(subscription.getName())))
                    .setSeverity(NullOrEmpty.isFalse(subscription.getSeverity()) ? subscription.getSeverity() : "Info")
                    .build();

        }

        // The record is written before the index, and the index entry goes under the creator in
        // the stored info; on an update that is the original creator, not the request's.
        setSubscription(configStore, new ModelKey(modelKey), subscription);
        updateSourceSubscriptionsInStore(customerId, subscription.getInfo().getCreatedBy(), configStore,
                Collections.singleton(modelKey), null);
        outMK.append(modelKey);
        return new SubscriptionMessage(Response.Status.CREATED, CommonUtils.removeExtraWhitespaces(subscription.getInfo().getDescription()).toLowerCase(),
                                       CommonUtils.removeExtraWhitespaces(subscription.getName()));
    }

    /**
     * A source with no index record gives an empty mutable set, not null.
     */
    public static Set<String> getSourceSubscriptionKeys(int customerId, String source, ConfigStore configStore) throws Exception {
        SourceSubscriptions sourceSubscriptions =  getSourceSubscriptionsFromStore(customerId, source, configStore);
        if (sourceSubscriptions == null) {
            return new HashSet<>();
        }
        return new HashSet<>(sourceSubscriptions.getSubscriptionKeyList());
    }

    public static Collection<Subscription> getSubscriptions(Collection<String> modelKeys, ConfigStore configStore) throws Exception {
        // Results are keyed by model key, so repeated input keys yield one subscription, and the
        // returned values follow HashMap order, not input order.
        HashMap<String, Subscription> keyToSubscriptions = new HashMap<>();
        for (String modelKey : CollectionUtils.emptyIfNull(modelKeys)) {
            Subscription subscription = getSubscription(modelKey, configStore);
            if (null == subscription) {
                continue;
            }
            keyToSubscriptions.put(modelKey, subscription);
        }

        return keyToSubscriptions.values();
    }

    public static Iterable<ModelKey> getAllSubscriptionKeys(int customerId, ConfigStore configStore) throws Exception {
        // Covers every SUBSCRIPTION-type object id the store reports for the customer, converted
        // from timed ids to plain keys.
        return ModelKey.WithTime.toKeys(allObjectIds(customerId, configStore, ObjectType.SUBSCRIPTION));
    }

    public static Collection<Subscription> getAllSubscriptions(int cid, ConfigStore configStore) throws Exception {
        // Each key is then loaded one by one through getSubscriptions, so the cost grows with the
        // number of subscriptions.
        HashSet<String> keys = new HashSet(ModelKey.toKeyStr(SubscriptionManager.getAllSubscriptionKeys(cid, configStore)));
        logger.info("getSubscriptions: no keys given. Using all keys in system = {}", keys);
        return SubscriptionManager.getSubscriptions(keys, configStore);
    }

    /**
     * A null or empty filter key counts as the ANY filter; findSearchSubscription skips such
     * subscriptions.
     */
    public static boolean isAnyFilter(String filterModelKey) {
        if (NullOrEmpty.isTrue(filterModelKey)) { // Filter Key is null or empty.
            return true;
        }
        return false;
    }

    /**
     * Throws on null or empty input, then lower-cases the code, folds whitespace runs into one
     * space and trims; "  CPU   High " becomes "cpu high".
     */
    private static String getNormalizedSearchStreamCode(@Nonnull String searchStreamCode) {
        if (NullOrEmpty.isTrue(searchStreamCode)) {
            throw new RuntimeException("Null or empty searchStreamCode");
        }
        String normalizedCode = searchStreamCode.toLowerCase();
        // Now remove extra whitespace
        normalizedCode = normalizedCode.replaceAll("\\s+", " ");
        return normalizedCode.trim();
    }

    /**
     * Scans every latest _denorm object of the literal type number 10100 for the customer and
     * parses each as a Subscription. It returns true with the matching subscription's bare
     * identifier on the first case-insensitive match of the full identifier, and false with null
     * when nothing matches or toCheck yields no identifier.
     */
    private static Pair<Boolean, String> checkDuplicateSubscription(int cid, @Nonnull Subscription toCheck, @Nonnull ConfigStore cfgStr) throws Exception {
        Pair<String, String> toCheckSubIds = getSubscriptionIds(toCheck);
        if (toCheckSubIds == null) {
            //TODO: How to check duplicate for dataset based subscription?
            return Pair.of(false, null);
        }
        Iterable<DenormEntity> allSubscription = ConfigStoreUtils.retrieveAllLatestAsync(cfgStr, BaseCoreEntity.PropertyName._denorm.name(),
                                                                                         10100,
                                                                                         DenormEntity.class, cid).get();

        for (DenormEntity en: allSubscription) {
            Subscription subs = Subscription.newBuilder().mergeFrom(en.getMessage()).build();
            Pair<String, String> subIds = getSubscriptionIds(subs);
            if (subIds != null && subIds.getLeft().equalsIgnoreCase(toCheckSubIds.getLeft())) {
                return Pair.of(true, subIds.getRight());
            }
        }

        return Pair.of(false, null);
    }

    // Returns the ModelKey of an existing subscription with the same identifier, or null if there is none.
    public static ModelKey getDuplicateSubscription(int cid, @Nonnull Subscription toCheck, @Nonnull ConfigStore cfgStr) throws Exception {
        // Same scan and match rule as checkDuplicateSubscription, but it returns the key of the
        // first matching stored entity.
        Pair<String, String> toCheckSubIds = getSubscriptionIds(toCheck);
        if (toCheckSubIds == null) {
            //TODO: How to check duplicate for dataset based subscription?
            return null;
        }
        Iterable<DenormEntity> allSubscription = ConfigStoreUtils.retrieveAllLatestAsync(cfgStr, BaseCoreEntity.PropertyName._denorm.name(),
                10100,
                DenormEntity.class, cid).get();

        for (DenormEntity en: allSubscription) {
            Subscription subs = Subscription.newBuilder().mergeFrom(en.getMessage()).build();
            Pair<String, String> subIds = getSubscriptionIds(subs);
            if (subIds != null && subIds.getLeft().equalsIgnoreCase(toCheckSubIds.getLeft())) {
                return en.getModelKey();
            }
        }

        return null;
    }

    /**
     * Builds a pair of identifiers. The right side is the normalized description for user-defined
     * event types with a non-empty description, otherwise the event type number and name joined by
     * ':' (event type 42 with name "Disk" gives "42:Disk"). The left side combines the
     * SUBSCRIPTION type number, the lower-cased creator, the subscription type number and that
     * identifier.
     */
    private static Pair<String, String> getSubscriptionIds(@Nonnull Subscription subs) {
        String desc = subs.getInfo().getDescription();
        EventSubscriptionData evData = subs.getEventData();
        String subId = null;
        if (NullOrEmpty.isFalse(desc) && evData != null
                && ModelConstants.userDefinedEventsType.contains(ObjectType.valueOf(evData.getEventType()))) {
            subId = CommonUtils.removeExtraWhitespaces(desc).toLowerCase();
        }
        else if (evData != null) {
            subId = String.format("%s:%s", evData.getEventType(), subs.getName());
        }
        if (subId != null) {
            return Pair.of(String.format("ObjectType=%d,Source=%s,Type=%d,Description=%s",
                    ObjectType.SUBSCRIPTION.getNumber(), Strings.nullToEmpty(subs.getInfo().getCreatedBy()).toLowerCase(),
                    subs.getType().getNumber(), subId), subId);
        }
        return null;
    }

    public static SearchStream getSearchStream(int cid, @Nonnull String searchStreamCode, @Nonnull ConfigStore configStore)
            throws Exception {
        // The store is read before the code is normalized, so an empty code still costs a full
        // fetch before it throws.
        Iterable<DenormEntity> allSearchStreams = ConfigStoreUtils.retrieveAllLatestAsync(configStore, BaseCoreEntity.PropertyName._denorm.name(),
                                                                       10201, DenormEntity.class, cid).get();
        String normalizedCode = getNormalizedSearchStreamCode(searchStreamCode);

        for (DenormEntity en : allSearchStreams) {
            SearchStream ss = SearchStream.newBuilder().mergeFrom(en.getMessage()).build();
            // Stored names are normalized codes, and the comparison also ignores case; the first
            // match in store order wins.
            if (ss.getName().equalsIgnoreCase(normalizedCode)) {
                return ss;
            }
        }
        return null;
    }

    /**
     * Finds or creates a stream by normalized code: an existing match returns its key unchanged.
     * Otherwise it gets an id from a random GUID prefixed with the SEARCH_STREAM number and stores
     * a stream whose name and search are both the normalized code, with the source as creator.
     */
    public static String createSearchStream(int cid, @Nonnull String searchStreamCode, @Nonnull ConfigStore configStore, @Nonnull String source)
            throws Exception {
        long now = Clock.instance().getCurrentTimeMillis();
        // Checked up front so neither the lookup nor the id allocation runs for empty input.
        if (NullOrEmpty.isTrue(searchStreamCode) || NullOrEmpty.isTrue(source)) {
            throw new RuntimeException("Null or empty search or source");
        }

        SearchStream ss = getSearchStream(cid, searchStreamCode, configStore) ;
        if (ss != null) {
            return ss.getModelKey();
        }

        Long objectId = configStore.getOrCreateObjectId(cid, ObjectType.SEARCH_STREAM.getNumber() + "_" + UUID.randomUUID().toString()).get();
        ModelKey modelKey = ModelKey.create(cid, ObjectType.SEARCH_STREAM.getNumber(), objectId);
        String normalizedCode = getNormalizedSearchStreamCode(searchStreamCode);
        SearchStream searchStream = SearchStream.newBuilder().setName(normalizedCode).setModelKey(modelKey.getKey()).setSearch(normalizedCode)
                                               .setInfo(SubscriptionManager.getBasicInfo(source, now, now, null, normalizedCode)).build();
            SubscriptionManager.setSubscription(configStore, modelKey, searchStream);
        return modelKey.getKey();
    }

    public static Iterable<ModelKey> getAllSearchStreamKeys(int customerId, ConfigStore configStore) throws Exception {
        // Lists the keys of every SEARCH_STREAM object for the customer, in the same way as
        // getAllSubscriptionKeys.
        return ModelKey.WithTime.toKeys(allObjectIds(customerId, configStore, ObjectType.SEARCH_STREAM));
    }

    /**
     * Returns the first EVENT subscription whose filter key exactly equals the stream's key string
     * and whose severity is in the given set; a null or empty set accepts any severity. When
     * several match, the iteration order of the collection decides.
     */
    public static Subscription findSearchSubscription(ModelKey searchStream, Collection<Subscription> subscriptions, Set<String> severity) {
        String searchKey = searchStream.getKey();
        for (Subscription subscription : CollectionUtils.emptyIfNull(subscriptions)) {
            if (subscription.getType() != Subscription.Type.EVENT) {
                continue;
            }
            if (isAnyFilter(subscription.getEventData().getFilterKey())) {
                // ANY filter is not related to serachStream subscription
                continue;
            }

            if (searchKey.equals(subscription.getEventData().getFilterKey())) {
                // We have a subscription to SearchStream. But need to check severity.
                // If severity in empty means subscription is for all severity.
                if (NullOrEmpty.isTrue(severity) || severity.contains(subscription.getSeverity())) {
                    logger.info("searchStream={}, subscription={}", searchStream, subscription.getModelKey());
                    return subscription;
                }
            }
        }
        return null;
    }

    /**
     * "Problems" and "Changes", in any case, map to fixed pairs of event type numbers. Any other
     * value, null or empty gives an immutable empty set, while the two known values give new
     * mutable sets.
     */
    public static Set<Integer> getUserDefinedEventTypes(String type) {
        if (NullOrEmpty.isTrue(type)) {
            return Collections.emptySet();
        }

        if (PROBLEMS.equalsIgnoreCase(type)) {
            return Sets.newHashSet(20037, 20036);
        } else if (CHANGES.equalsIgnoreCase(type)) {
            return Sets.newHashSet(20035, 20034);
        }

         return Collections.emptySet();
    }

    // If there are multiple event subscriptions for same event type, return the one which has been modified recently.
    public static Subscription findEventSubscription(Collection<Subscription> subscriptions, int objectType) {
        Subscription returnSubs = null;
        // Starting at 0 with a strict comparison means a subscription whose modification time is 0
        // is never chosen, and ties keep the first one seen; times 100, 300, 300 select the first
        // subscription with 300.
        long modifiedTimeStamp = 0;
        for (Subscription subscription : CollectionUtils.emptyIfNull(subscriptions)) {
            if (subscription.getType() != Subscription.Type.EVENT) {
                continue;
            }
            if (subscription.getEventData().getEventType() != objectType) {
                continue;
            }
            if (modifiedTimeStamp < subscription.getInfo().getLastModifiedTimestamp()) {
                returnSubs = subscription;
                modifiedTimeStamp = subscription.getInfo().getLastModifiedTimestamp();
            }
        }

        return returnSubs;
    }

    /**
     * Groups active EVENT subscriptions by event type and skips the rest. The sets rely on message
     * equality, so identical subscriptions collapse into one entry.
     */
    public static Map<ObjectType, Set<Subscription>> getEventTypes(Collection<Subscription> subscriptions) {
        Map<ObjectType, Set<Subscription>> eventToSubscriptions = new HashMap<>();
        for (Subscription subscription : CollectionUtils.emptyIfNull(subscriptions)) {
            if (!subscription.getActive()) {
                continue;
            }
            if (subscription.getType() != Subscription.Type.EVENT) {
                continue;
            }
            ObjectType type = ObjectType.valueOf(subscription.getEventData().getEventType());
            if (!eventToSubscriptions.containsKey(type)) {
                eventToSubscriptions.put(type, new HashSet<>());
            }
            eventToSubscriptions.get(type).add(subscription);
        }

        return eventToSubscriptions;
    }

    /**
     * Builds one Reference per subscription from its parsed model key and name; a null set gives
     * an empty result.
     */
    public static Set<Reference> getReferences(Set<Subscription> subscriptions) {
        Set<Reference> references = new HashSet<>();
        for (Subscription subscription : CollectionUtils.emptyIfNull(subscriptions)) {
            references.add(new Reference(new ModelKey(subscription.getModelKey()), subscription.getName()));
        }

        return references;
    }

    /**
     * Single-subscription form of getReferences; the stored key string is parsed into a ModelKey
     * on each call.
     */
    public static Reference getReference(Subscription subscription) {
        return new Reference(new ModelKey(subscription.getModelKey()), subscription.getName());
    }
}
