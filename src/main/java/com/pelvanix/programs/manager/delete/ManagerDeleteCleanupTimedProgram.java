/*
 * Scheduled cleanup that runs for every customer. It finds manager entities whose canonical value
 * is null, reads each one as it stood one millisecond before its latest timestamp, and turns the
 * members still tied to it into inventory-change messages. Deleted managers are passed to
 * processManager, which gathers top-level member types from the manager's inventories and searches
 * each type for entities whose manager path matches the manager key. It then deletes any inventory
 * record that still names the manager. Results of asynchronous lookups are collected in concurrent
 * maps that callbacks share with the calling thread, and the messages are returned from
 * scheduledExecute rather than applied here.
 */
package com.pelvanix.programs.manager.delete;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IManager;
import com.pelvanix.model.core.InventoryData;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.protobufs.Inventory;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.manager.delete.utils.ManagerDeleteCleanupUtils;
import com.pelvanix.query.parser.Expression;
import com.pelvanix.query.parser.ParserUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.parser.QuerySemantics;
import com.pelvanix.query.parser.TimeRange;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.query.runner.Runner;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * When a manager is deleted, all its members are recursively deleted.
 * This process is not entirely correct in all cases. e.g in cases of multiple managers.
 * This program is designed as an edge case cleanup program for deleting the "dangling" entities.
 * A good way is to find all child types of a manager using its inventory field,
 * then querying for those child types with manager = manager key as DM try to ensure.
 */
public class ManagerDeleteCleanupTimedProgram extends BaseSDMProcessor {

    /**
     * Upper bound on member keys serialized into one message payload; processManager splits larger
     * sets with Lists.partition, so 120 members become three messages holding 50, 50 and 20 keys.
     */
    public static final int MAX_MEMBERS_IN_SDM = 50;

    /**
     * Collects deleted managers for each customer across every concrete type that expandTypes
     * yields for MANAGER, then cleans each one up. An exception for a single manager is logged and
     * skipped, so the remaining managers and customers still run. Exceptions while listing
     * customers or finding deleted managers propagate and abort the whole run.
     */
    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> scheduledExecute() throws Exception {

        DataModel dataModel = DataModelFactory.createFromResources();
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();

        List<Integer> customerIds = configStore.getCustomerStore().listCustomers().get();
        for (Integer customerId : customerIds) {
            // Keyed by manager model key and valued by the latest timestamp of the canonical
            // property, which serves as the delete time; keys carry the type number, so putAll
            // across types does not merge managers of different types.
            Map<ModelKey, Long> deletedManagers = new HashMap<>();
            for (ObjectType managerType : dataModel.expandTypes(ObjectType.MANAGER)) {
                deletedManagers.putAll(getDeletedManagers(managerType, customerId, dataModel));
            }

            logger.info("Deleted managers for customerId: {} are: {}", customerId, deletedManagers);
            for (Map.Entry<ModelKey, Long> entry : deletedManagers.entrySet()) {

                try {
                    sdms.addAll(processManager(entry.getKey(), entry.getValue(), dataModel));
                } catch (Exception e) {
                    logger.error(String.format("Could not cleanup deleted manager %s time %d",
                            entry.getKey(), entry.getValue()), e);
                }
            }
        }
        return Optional.of(ImmutableList.copyOf(sdms));
    }

    /**
     * Finds managers of one type whose canonical value is null and pairs each with its latest
     * canonical timestamp. Ids come from a synchronous scan, and timestamps come from one
     * asynchronous lookup per id.
     */
    private Map<ModelKey, Long> getDeletedManagers(ObjectType managerType, int customerId, DataModel dataModel)
            throws Exception {

        // The index mode follows the data model's setting for the canonical property of this type
        // and is reused for every timestamp lookup below.
        ConfigStore.Indexable indexable = ConfigStore.Indexable.NOINDEX;
        if (dataModel.isIndexable(managerType, BaseCoreEntity.PropertyName._canonical.name())) {
            indexable = ConfigStore.Indexable.INDEX;
        }

        // Loads every object of this type with its canonical value at time 0, keeps only entries
        // whose value is null, which this program treats as deleted, and reduces them to object
        // ids; get() blocks until the scan finishes.
        Iterable<Long> deletedMgrIds = Futures.transform(configStore.getAllObjectsAt(customerId, managerType.getNumber(),
                BaseCoreEntity.PropertyName._canonical.name(), 0, indexable),
                new Function<Iterable<Pair<Long, ConfigStore.ValueWithVersion<String>>>, Iterable<Long>>() {
                    @Override
                    public Iterable<Long> apply(@Nullable Iterable<Pair<Long, ConfigStore.ValueWithVersion<String>>> iterable) {

                        // removeIf mutates the scanned iterable in place, dropping any entry with
                        // a non-null value, so live managers never reach the id list.
                        Iterables.removeIf(iterable, new Predicate<Pair<Long, ConfigStore.ValueWithVersion<String>>>() {
                            @Override
                            public boolean apply(@Nullable Pair<Long, ConfigStore.ValueWithVersion<String>> input) {
                                return input.getRight().value != null;
                            }
                        });

                        return Iterables.transform(iterable, new Function<Pair<Long, ConfigStore.ValueWithVersion<String>>, Long>() {
                            @Override
                            public Long apply(@Nullable Pair<Long, ConfigStore.ValueWithVersion<String>> valueWithVersion) {
                                return valueWithVersion.getLeft();
                            }
                        });
                    }
                }).get();

        List<ListenableFuture<Pair<Long, Long>>> futureList = new ArrayList<>();
        // Concurrent map because the callbacks below may run on whichever thread completes each
        // lookup.
        Map<ModelKey, Long> deletedMgrs = new ConcurrentHashMap<>();
        for (Long id : deletedMgrIds) {
            ListenableFuture<Pair<Long, Long>> future = configStore.getLatestTsForObjectId(
                    new ConfigKey(customerId, managerType.getNumber(), id), BaseCoreEntity.PropertyName._canonical.name(), 0, indexable);
            Futures.addCallback(future, new FutureCallback<Pair<Long, Long>>() {
                @Override
                public void onSuccess(@Nullable Pair<Long, Long> result) {
                    if (result != null) {
                        // The key is rebuilt from the id in the result's left side, and the right
                        // side is stored as the manager's delete time.
                        deletedMgrs.put(ModelKey.create(customerId, managerType.getNumber(), result.getLeft()),
                                result.getRight());
                    } else {
                        logger.error("Could not get max timeinstant for deleted manager {}",
                                ModelKey.create(customerId, managerType.getNumber(), id));
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    logger.error("Could not get max timeinstant for deleted manager " +
                            ModelKey.create(customerId, managerType.getNumber(), id), t);
                }
            });
            futureList.add(future);
        }
        // successfulAsList turns a failed lookup into a null entry instead of failing the whole
        // wait, so a bad id is only logged by onFailure.
        Futures.successfulAsList(futureList).get();
        return deletedMgrs;
    }

    /**
     * Produces the inventory-change messages for one deleted manager and removes inventories still
     * pointing at it. The key-value store check decides whether this manager and delete time are
     * handled at all.
     */
    private List<SelfDescribingMessageDO> processManager(ModelKey managerMK, long deleteTime, DataModel dataModel)
            throws Exception {
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();

        // A false result skips all cleanup for this manager and delete time; the log treats it as
        // the attempt limit being reached.
        if (!ManagerDeleteCleanupUtils.shouldProcessManager(configStore.getKeyValStore(), managerMK, deleteTime)) {
            logger.info("Max cleanup attempts reached for manager {}, deleteTime: {}", managerMK, deleteTime);
            return Collections.emptyList();
        }

        // Maps each top-level member type to the set of member keys found for it; inventory
        // callbacks register types with empty sets, and the search step fills them.
        ConcurrentHashMap<ObjectType, Set<String>> topLevelTypes = new ConcurrentHashMap<>();
        //can get previous version of the manager - MaxTimeSession has the previous versions,
        // VersionMaxTime has the manager !
        ISession session = SessionFactory.getInstance().
                getVersionMaxTimeSession(configStore, dataModel, deleteTime - 1, changeEventQueue);
        SessionUtils sessionUtils = new SessionUtils(session);

        // Because the session reads at deleteTime - 1, this returns the manager as it was just
        // before deletion, with its inventory set still present.
        IManager manager = (IManager) session.get(managerMK, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (manager != null) {
            retrieveChildrenUsingSearch(session, manager, dataModel, topLevelTypes);
        } else {
            logger.error("Could not get previous version of deleted manager {} at time {}", managerMK, session.getSessionInitTime());
        }

        // Runs even when the previous version was not found, because inventories are located by
        // scanning all inventory entities for the manager key rather than through the manager
        // itself.
        removeDanglingInventoryFromDB(session, sessionUtils, managerMK, dataModel);

        logger.info("Overall Top level types for manager: {}, types: {}", managerMK, topLevelTypes.keySet());
        for (Map.Entry<ObjectType, Set<String>> entry : topLevelTypes.entrySet()) {
            ObjectType topLevelType = entry.getKey();
            Set<String> allMembers = entry.getValue();

            // A type found in an inventory but matched by no search result keeps an empty set and
            // produces no message.
            if (NullOrEmpty.isFalse(allMembers)) {
                List<String> membersList = new ArrayList<>(allMembers);
                List<List<String>> membersListOfList = Lists.partition(membersList, MAX_MEMBERS_IN_SDM);
                for (List<String> members : membersListOfList) {
                    SelfDescribingMessageDO.Builder builder = SelfDescribingMessageDO.newBuilder();
                    // Each batch becomes one message stamped with the delete time and hashed on
                    // the manager key; the payload is the JSON serialization of that batch's
                    // member key strings.
                    builder.setSourceId(this.getClass().getName())
                            .setCustomerId(managerMK.getCustomerId())
                            .setHashKey(managerMK.getKey())
                            .setTimestamp(deleteTime)
                            .setType("com.pelvanix.model.inventory.change")
                            .addPayloads(ByteString.copyFrom(CommonUtils.serializeToJson(new ArrayList<>(members)).getBytes()));
                    sdms.add(builder.build());

                    logger.info("Members to delete in topLevelType: {}, manager: {}, members: {}", topLevelType, managerMK, members);
                }
            } else {
                logger.error("No members for topLevelType {} of deleted manager {}", topLevelType, managerMK);
            }

        }

        return sdms;
    }

    /**
     * Fills topLevelTypes in two phases: first it registers one type per inventory of the manager,
     * then it searches each registered type for entities referencing the manager and adds their
     * keys. A manager with no inventory set leaves the map untouched.
     */
    private void retrieveChildrenUsingSearch(ISession source, IManager manager, DataModel dataModel,
                                             ConcurrentHashMap<ObjectType, Set<String>> topLevelTypes) throws Exception {
        ModelKey managerMK = manager.getModelKey();
        Set<Reference> inventorySet = manager.getInventorySet();
        if (NullOrEmpty.isTrue(inventorySet)) {
            logger.error("No inventory for manager {}", managerMK);
            return;
        }

        logger.info("Figuring out top level types from inventory for manager: {}", managerMK);
        // The inventory fetches start together, and their callbacks write into the shared map
        // concurrently.
        List<ListenableFuture<InventoryData>> allInventoryFutures = new ArrayList<>();
        for (Reference inventoryRef : inventorySet) {
            ListenableFuture<InventoryData> future = processInventory(source, inventoryRef.getModelKey(), managerMK, topLevelTypes);
            allInventoryFutures.add(future);
        }
        //wait
        Futures.successfulAsList(allInventoryFutures).get();

        if (topLevelTypes.size() > 0) {
            logger.info("Top level types from inventory for manager: {}, types: {}", managerMK, topLevelTypes.keySet());

            List<ListenableFuture<Iterable<String>>> topLevelMemberFutures = new ArrayList<>();
            for (ObjectType topLevelType : topLevelTypes.keySet()) {
                // The search time is the session time, deleteTime - 1, so members are matched as
                // they were just before the delete.
                Runner runner = createQueryRunner(topLevelType, managerMK, source.getSessionInitTime(), dataModel);

                ListenableFuture<Iterable<String>> f = Futures.transform(Runner.toDocIdsFuture(runner.execute()),
                        (docIds) -> DocIds.toMkStrs((DocIds)docIds));
                topLevelMemberFutures.add(f);
            }

            // A failed search comes back as null and is skipped below, so other types still
            // receive their members.
            List<Iterable<String>> allTopLevelMembersList = Futures.successfulAsList(topLevelMemberFutures).get();
            if (NullOrEmpty.isFalse(allTopLevelMembersList)) {
                for (Iterable<String> currentMembersIter : allTopLevelMembersList) {
                    if (currentMembersIter == null) {
                        continue;
                    }
                    // Copies the lazy iterable once so the emptiness check, the type lookup and
                    // addAll all read the same list.
                    List<String> topLevelMembers = FluentIterable.from(currentMembersIter).toList();
                    if (NullOrEmpty.isFalse(topLevelMembers)) {
                        // The type comes from the first key only, which relies on each search
                        // returning keys of its queried type; the target set is the one
                        // processInventory registered for that type.
                        ObjectType topLevelType = ObjectType.valueOf(ModelKey.create(topLevelMembers.get(0)).getObjectType());
                        topLevelTypes.get(topLevelType).addAll(topLevelMembers);
                        logger.info("Adding top level type {} and members {} using search for manager: {}",
                                topLevelType, topLevelMembers.size(), managerMK);
                    }
                }
            } else {
                logger.error("No members for top level types from inventory for manager: {}, types: {}", managerMK, topLevelTypes.keySet());
            }

        }
    }

    /**
     * Applies the per-type inventory deletion to every concrete type that expandTypes yields for
     * INVENTORY.
     */
    private void removeDanglingInventoryFromDB(ISession source, SessionUtils sessionUtils, ModelKey managerMK, DataModel dataModel) throws Exception {
        //also remove the inventory.. since we have the list !
        for (ObjectType inventoryObjType : dataModel.expandTypes(ObjectType.INVENTORY)) {
            logger.info("Trying to delete dangling inventory of type {} for manager {}", inventoryObjType, managerMK);
            removeDanglingInventoryFromDB(source, sessionUtils, managerMK, inventoryObjType);
        }
    }

    /**
     * Deletes every inventory of one type whose manager key equals this manager's key, logging
     * each result.
     */
    private void removeDanglingInventoryFromDB(ISession session, SessionUtils sessionUtils, ModelKey managerMK, ObjectType inventoryObjType) throws Exception {
        // Loads every model key of this inventory type for the customer, not only those referenced
        // by the manager, so inventories absent from the manager's inventory set are still found.
        Iterable<ModelKey> modelKeys = session.getAllModelKeys(managerMK.getCustomerId(), inventoryObjType, BaseCoreEntity.PropertyName._canonical.name()).get();

        Iterable<InventoryData> inventoryDataList = com.google.common.collect.Iterables.filter(sessionUtils.<InventoryData>getEntities(modelKeys,
                BaseCoreEntity.PropertyName._canonical.name()).get(), entity -> {
            InventoryData input = (InventoryData) entity;
            // Entities that could not be loaded come back null and are excluded rather than
            // dereferenced.
            if (input == null) return false;
            Inventory inventory = input.getInventory();
            return managerMK.getKey().equals(inventory.getManagerKey());
        });

        for (InventoryData inventoryData : inventoryDataList) {
            ModelKey inventoryMK = inventoryData.getModelKey();
            // Each delete has its own try block, so one failure still lets the remaining
            // inventories be deleted.
            try {
                session.delete(inventoryData, BaseCoreEntity.PropertyName._canonical.name(),
                        DebugContext.create(this.getClass().getCanonicalName()));
                logger.info("Deleted dangling inventory {} for manager {}", inventoryMK, managerMK);
            } catch (Exception e) {
                logger.error(String.format("Could not delete inventory %s for manager %s", inventoryMK, managerMK), e);
            }
        }
    }

    /**
     * Fetches one inventory and, in its callback, registers the object type of its first member
     * key as a top-level type. A missing inventory or an empty member list is logged and adds
     * nothing. The fetch future itself is returned so the caller can wait on it.
     */
    private ListenableFuture<InventoryData> processInventory(ISession source, ModelKey inventoryMK, ModelKey mgrMK,
                                                             ConcurrentHashMap<ObjectType, Set<String>> topLevelTypes) throws Exception {

        ListenableFuture<InventoryData> inventoryFuture = source.get(inventoryMK, BaseCoreEntity.PropertyName._canonical.name());
        Futures.addCallback(inventoryFuture, new FutureCallback<InventoryData>() {
            @Override
            public void onSuccess(InventoryData inventoryData) {
                if (inventoryData == null) {
                    logger.error("Could not get inventory for: {}, manager: {}", inventoryMK, mgrMK);
                    return;
                }

                Inventory inventory = inventoryData.getInventory();
                List<String> memberList = inventory.getMemberModelKeyList();
                if (NullOrEmpty.isTrue(memberList)) {
                    logger.error("No members in inventory for: {}, manager: {}", inventoryMK, mgrMK);
                    return;
                }

                //do not check for parentful and children must always exist,
                // i.e if we are missing top level type, we are potentially missing all children and will not be able to delete them
                //we might be left with more entities than needed, but hopefully the filter takes care of that
                ObjectType topLevelType = ObjectType.valueOf(ModelKey.create(memberList.get(0)).getObjectType());
                // put replaces any set already registered for this type with a fresh empty one.
                topLevelTypes.put(topLevelType, new HashSet<String>());
                logger.info("Adding top level type {} from inventory for: {}, manager: {}", topLevelType, inventoryMK, mgrMK);
            }

            @Override
            public void onFailure(Throwable t) {
                logger.error("Could not get inventory for: " + inventoryMK + ", manager: " + mgrMK, t);
            }
        });
        return inventoryFuture;
    }

    /**
     * Builds a search for entities of the top-level type whose manager reference equals the
     * manager key, with the time range starting at the given time and no end bound. The context
     * requests model keys only and disables facets and implicit sorting, since the caller needs
     * only keys.
     */
    private Runner createQueryRunner(ObjectType topLevelType, ModelKey managerMK, long time, DataModel dataModel) {
        QuerySemantics querySemantics = new QuerySemantics();
        querySemantics.objectType = new QuerySemantics.TypeAndName(topLevelType, null);
        querySemantics.timeRange = new TimeRange(new DateTime(time), null);

        // The filtered property is the manager reference followed by the type's model-key path
        // taken from the data model.
        String propertyName = "manager." + ParserUtils.getModelKeyPath(dataModel, topLevelType);

        Expression.VariableExpression variable = ParserUtils.parseVariable(dataModel, topLevelType, propertyName, true);
        querySemantics.filter = new Expression.BaseBinaryExpression(variable,
                Expression.BinaryOp.EQ,
                new Expression.StringConstantExpression(managerMK.getKey(), true));

        // UTC is fixed here, so the time range is interpreted independently of the host's default
        // zone.
        QueryContext queryContext = QueryContext.create(DateTimeZone.UTC);
        queryContext.setQuerySource(QueryContext.QuerySource.PROGRAM);
        queryContext.setIncludeFacets(false);
        queryContext.setDisableImplicitSort(true);
        queryContext.setIncludeModelKeyOnly(true);

        return new Runner(managerMK.getCustomerId(), esClient, metricStore, configStore, dataModel,
                schema, null, querySemantics, null, queryContext);
    }

}
