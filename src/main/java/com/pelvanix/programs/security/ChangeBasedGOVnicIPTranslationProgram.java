/*
 * Keeps each vnic's IP-based membership in GOs up to date from queued change messages. It writes
 * GO-to-vnic and vnic-to-GO relations, a numeric IP range entity per GO, and membership change
 * events. doQueuedExecute chooses a full or a partitioned run, and each batch goes through
 * processSdms. processSdms merges events per key and, against the SecurityTranslationCache,
 * records the GO sets of vnics reached by deleted ranges or IPs. It then applies the batch to the
 * cache and records the GO sets of vnics reached by added ranges or IPs. The difference between
 * each vnic's GO set before and after drives every store, so the cache must change strictly
 * between the two sweeps.
 */
package com.pelvanix.programs.security;

import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.google.protobuf.TextFormat;
import com.pelvanix.common.BatchOperation;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.MkDOUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SecurityGroupRuntime;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.IPNumericRange;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.ModelKeyDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.model.protobufs.PropertyChangeType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.GONumericRangeEntity;
import com.pelvanix.model.vmware.vcenter.core.VnicGOTranslationEntity;
import com.pelvanix.model.vmware.vcenter.core.VnicRuntime;
import com.pelvanix.programs.StatefulProcessor;
import com.pelvanix.programs.security.cache.SecurityTranslationCache;
import com.pelvanix.programs.security.container.IPRangeElem;
import com.pelvanix.programs.security.container.NumericRangeUpdateSet;
import com.pelvanix.programs.security.container.RelationUpdateSet;
import com.pelvanix.programs.security.sdmgenerator.GOChangeGenerator;
import com.pelvanix.programs.security.sdmgenerator.VnicChangeGenerator;
import com.pelvanix.programs.security.sdmgenerator.VnicInventoryUtils;
import com.pelvanix.programs.security.store.GOVnicRelationshipStore;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Runs as a StatefulProcessor whose state is a SecurityTranslationCache of GO IP ranges and vnic
 * IPs. The cache passed to doQueuedExecute is read and changed in place, so a later batch or
 * partition sees the ranges and IPs applied by an earlier one.
 */
public class ChangeBasedGOVnicIPTranslationProgram extends StatefulProcessor<SecurityTranslationCache> {

    /**
     * Passed to every session.store call in this class.
     */
    private DebugContext debugContext = DebugContext.create(this.getClass().getName());

    /**
     * Messages per partition; replaced once from policy and also passed as the policy default.
     */
    private static int messageQueueBatchSize = 1000;

    /**
     * Queue length above which a full run is processed in partitions instead of in one reset pass;
     * loaded from policy like messageQueueBatchSize.
     */
    private static long thresholdMessageQueueSize = 50000;

    /**
     * Static, so the policy lookups happen only on the first doQueuedExecute call, with that
     * call's customer id, and the values then apply to every instance.
     */
    private static boolean policySet = false;

    @Override
    protected SecurityTranslationCache parseCacheState(String base64State) {
        return new SecurityTranslationCache(base64State);
    }

    @Override
    protected SecurityTranslationCache getInitCacheState() {
        return new SecurityTranslationCache();
    }

    /**
     * Entry point per manager. It returns the membership change messages produced, or absent when
     * there are none. A full execute rebuilds the cache from inventory and replays it as generated
     * change messages; otherwise the queued messages are applied incrementally. Any exception is
     * logged and rethrown unchecked, so stores and cache changes already made by earlier batches
     * stay in place.
     */
    @Override
    public Optional<ImmutableList<SelfDescribingMessageDO>> doQueuedExecute(int cid, String managerMk,
                                                                            Queue<SelfDescribingMessageDO> messageQ, boolean isFullExecute, SecurityTranslationCache translationCache) {
        logger.info("Running GO-Vnic translation for manager: {}, messageQ size: {}, fullExecute: {}", managerMk,
                messageQ.size(), isFullExecute);
        try {
            Stopwatch stopwatch = Stopwatch.createStarted();
            List<SelfDescribingMessageDO> returnSdms = new ArrayList<>();
            // One session serves the whole run, with its time taken once here.
            ISession session = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel,
                    Clock.instance().getCurrentTimeMillis(), changeEventQueue);
            // The current static values are passed as the policy defaults.
            if (!policySet) {
                messageQueueBatchSize = getGOMessageBatchSize(cid);
                thresholdMessageQueueSize = getThresholdFullRunMessageQueuSize(cid);
                policySet = true;
            }
            logger.info("GO translation policy: messageQueueBatchSize {}, thresholdMessageQueueSize {}",
                    messageQueueBatchSize, thresholdMessageQueueSize);

            boolean resetVnics = false;
            // When ProgramUtils says to skip, a full execute is handled like an incremental run on
            // the queued messages.
            if (isFullExecute && !ProgramUtils.skipFullExecuteTranslation(ModelKey.create(managerMk), session)) {
                logger.info("full execution run of change based go program, manager {}", managerMk);
                resetVnics = true;
                // Queued incremental messages are dropped because the generated messages below
                // stand for the whole state.
                messageQ.clear();
                GOChangeGenerator goChangeGenerator = new GOChangeGenerator(session, managerMk);
                VnicChangeGenerator vnicChangeGenerator = new VnicChangeGenerator(session, managerMk);

                // Keys are taken before clear() so entities that were cached but are gone from
                // inventory can still be passed to the generators.
                Set<ModelKeyDO> goMkPrevious = translationCache.getAllGOs();
                Set<ModelKeyDO> vnicMkPrevious = translationCache.getAllVnics();
                translationCache.clear();

                VnicInventoryUtils.updateVnicInventory(session, ModelKey.create(managerMk));
                Set<ModelKeyDO> vnicMks = vnicChangeGenerator.getVnicMksFromInv();
                // Sets.difference is a view, consumed at once by addAll, giving the union of
                // current and previously cached vnics; for example current {v1,v2} and previous
                // {v2,v3} give {v1,v2,v3}.
                Set<ModelKeyDO> vnicMksNotInInv = Sets.difference(vnicMkPrevious, vnicMks);
                vnicMks.addAll(vnicMksNotInInv);

                // Vnic messages are queued before GO messages, but segregateAndMergeByType
                // regroups them by type, so this order does not decide the processing.
                messageQ.addAll(vnicChangeGenerator.generate(vnicMks, executor));

                Set<ModelKeyDO> goMks = goChangeGenerator.getGoMksFromInv();
                Set<ModelKeyDO> goMksNotInInv = Sets.difference(goMkPrevious, goMks);
                goMks.addAll(goMksNotInInv);

                messageQ.addAll(goChangeGenerator.generate(goMks, executor));
                logger.info("Generated change SDMs for {} vnics and {} GOs", vnicMks.size(), goMks.size());
            }

            // Only a full run within the threshold is processed in one pass with resetVnics true,
            // which rebuilds stored relations from empty and cleans vnics left without updates. A
            // larger full run is partitioned with resetVnics false, so each part merges into what
            // is already stored.
            if (resetVnics) {
                if (messageQ.size() > thresholdMessageQueueSize) {
                    executeGOTranslationByPartition(session, managerMk, messageQ, translationCache, returnSdms);
                } else {
                    processSdms(managerMk, session, messageQ, translationCache, true, returnSdms);
                }
            } else {
                executeGOTranslationByPartition(session, managerMk, messageQ, translationCache, returnSdms);
            }
            ModelKeyDOMapper.clearMappedKeys();
            logger.info("Completed GO-Vnic translation for manager: {}, fullExecute: {}. Took {} millis", managerMk,
                    isFullExecute, stopwatch.elapsed(TimeUnit.MILLISECONDS));

            return returnSdms.size() == 0 ? Optional.absent() : Optional.of(ImmutableList.copyOf(returnSdms));
        } catch (Exception e) {
            logger.error("Error during GO-Vnic translation for manager {}", managerMk, e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Hands the queue to CommonUtils.batchIterate with messageQueueBatchSize and runs processSdms
     * on each part it yields, always with resetVnics false. Each part therefore reads the stored
     * relations and adds its own changes, and the cache carries changes from one part to the next.
     */
    private void executeGOTranslationByPartition(ISession session, String managerMk,
                                                 Queue<SelfDescribingMessageDO> messageQ,
                                                 SecurityTranslationCache translationCache,
                                                 List<SelfDescribingMessageDO> returnSdms) {
        logger.info("executing go translation for message queue size {} in partitioned fashion", messageQ.size());
        CommonUtils.batchIterate(messageQ, messageQueueBatchSize,
                messageQueuePart -> processSdms(managerMk, session, messageQueuePart, translationCache, false,
                        returnSdms));
    }

    /**
     * Runs one batch through the pipeline. preCacheUpdate must come before updateCacheState so
     * that vnics reached by deleted ranges or IPs are found, and their old GO sets recorded, while
     * the cache still holds them. postCacheUpdate runs afterwards so current GO sets come from the
     * updated cache. The two maps it fills then feed storeGOMemberships and updateVnics.
     */
    private void processSdms(String vcManagerMk, ISession session, Collection<SelfDescribingMessageDO> messageQ,
                             SecurityTranslationCache translationCache, boolean resetVnics,
                             List<SelfDescribingMessageDO> returnSdms) {

        // Per vnic: GOs before the change (prev), after it (added) and lost (deleted).
        Map<ModelKeyDO, RelationUpdateSet> vnicToGOUpdate = Maps.newHashMap();
        // Per GO: IP ranges added and deleted by the batch's translation events.
        Map<ModelKeyDO, NumericRangeUpdateSet> numericRangeUpdateSet = new HashMap<>();

        Map<ModelKeyDO, ChangeEvent> ipTransChangeEvents = Maps.newHashMap();
        Map<ModelKeyDO, ChangeEvent> vnicIpChangeEvents = Maps.newHashMap();
        // GOs whose merged translation event is a DELETE; their relations are removed instead of
        // stored.
        Set<ModelKeyDO> deletedSGMks = Sets.newHashSet();

        segregateAndMergeByType(messageQ, ipTransChangeEvents, vnicIpChangeEvents, deletedSGMks);
        logger.info("starting precache update processing, ip events size {}, vnic events size {}",
                ipTransChangeEvents.size(), vnicIpChangeEvents.size());
        preCacheUpdate(translationCache, ipTransChangeEvents, vnicIpChangeEvents, numericRangeUpdateSet, vnicToGOUpdate);
        logger.info("done with precache update processing, numericRangeUpdateSet size {}, vnicGoUpdate size {}",
                numericRangeUpdateSet.size(), vnicToGOUpdate.size());
        logger.info("starting cache update processing translationCache size {}",
                translationCache.getTotalNumberOfKeys());
        updateCacheState(translationCache, ipTransChangeEvents, vnicIpChangeEvents);
        logger.info("cache update done translationCache size {}", translationCache.getTotalNumberOfKeys());
        postCacheUpdate(translationCache, ipTransChangeEvents, vnicIpChangeEvents, numericRangeUpdateSet,
                vnicToGOUpdate);
        logger.info("postCacheUpdate done numericRangeUpdateSet size {}, vnic go update size {}, vnic count {}",
                numericRangeUpdateSet.size(), vnicToGOUpdate.size(), vnicToGOUpdate.keySet().size());
        storeGOMemberships(session, vnicToGOUpdate, numericRangeUpdateSet, deletedSGMks, vcManagerMk, translationCache,
                resetVnics, returnSdms);
        logger.info("storeGOMemberships done return sdms size {}", returnSdms.size());
        // Runs after storeGOMemberships has called complete() on its batches, so vnic entities are
        // written after the GO side.
        updateVnics(session, vnicToGOUpdate, resetVnics, vcManagerMk);

        // A vnic with an IP event that neither sweep reached has no entry in vnicToGOUpdate. One
        // example is a vnic whose event only deletes IPs the cache does not hold. In reset mode
        // its stored GO sets are cleared.
        if (resetVnics) {
            Set<ModelKeyDO> unprocessedVnics = Sets.difference(vnicIpChangeEvents.keySet(), vnicToGOUpdate.keySet());
            logger.info("number of unprocessed vnics for clean up {}", unprocessedVnics.size());
            if (NullOrEmpty.isFalse(unprocessedVnics)) {
                // Every vnic is stored under the customer id of whichever key the iteration yields
                // first.
                int cId = unprocessedVnics.iterator().next().getCid();
                cleanUnprocessedVnics(cId, session, unprocessedVnics, vcManagerMk);
            }
        }
    }

    /**
     * Turns the per-vnic update sets into per-GO sets and writes them in parallel tasks. A vnic is
     * added to each GO in its added set and deleted from each GO in prev but not added. For
     * example, prev {g1,g2} and added {g2,g3} add it to g2 and g3 and delete it from g1. GOs with
     * range updates but no vnic changes get an empty set so their range entity is still written.
     * Deleted GOs are skipped in the first batch, and their relations are removed in a second
     * batch submitted after the first one's complete().
     */
    private void storeGOMemberships(ISession session, Map<ModelKeyDO, RelationUpdateSet> vnicToGOUpdate,
                                    Map<ModelKeyDO, NumericRangeUpdateSet> numericRangeUpdateMap, Set<ModelKeyDO> deletedSGMks,
                                    String vcMk, SecurityTranslationCache translationCache, boolean resetVnics,
                                    List<SelfDescribingMessageDO> returnSdms) {

        BatchOperation batchOperation = new BatchOperation(executor, logger);

        Map<ModelKeyDO, RelationUpdateSet> goToVnic = new HashMap<>();
        ModelKeyDO vcMkDO = mkDO(vcMk);

        vnicToGOUpdate.forEach((vnicmkdo, goSet) -> {
            goSet.getAddedMKs().forEach(goMk -> {
                RelationUpdateSet goToVnicRel = goToVnic.computeIfAbsent(goMk, k -> new RelationUpdateSet());
                goToVnicRel.addAddedMk(vnicmkdo);
            });
            Sets.difference(goSet.getPrevMks(), goSet.getAddedMKs()).forEach(goMk -> {
                RelationUpdateSet goToVnicRel = goToVnic.computeIfAbsent(goMk, k -> new RelationUpdateSet());
                goToVnicRel.addDeletedMk(vnicmkdo);

            });
        });

        GOVnicRelationshipStore goVnicStore = new GOVnicRelationshipStore(session.getConfigStore());
        SessionUtils sessionUtils = new SessionUtils(session);
        Set<ModelKeyDO> remainingGOMk = Sets.difference(numericRangeUpdateMap.keySet(), goToVnic.keySet());
        remainingGOMk.forEach(goMkDO -> goToVnic.computeIfAbsent(goMkDO, k -> new RelationUpdateSet()));
        logger.info("goToVnic map size being processed is :{}", goToVnic.size());
        goToVnic.forEach((goMkDo, updateSet) -> {
            ModelKey goMk = mk(goMkDo);
            logger.debug("Storing go membership for:: {}", goMk);
            // Each GO runs in its own task on executor, so returnSdms is shared between threads.
            batchOperation.submit(() -> {
                if (deletedSGMks.contains(goMkDo)) {
                    return;
                }
                // 1. Update GO to vnic association
                updateGOVnicAssociation(goMkDo, resetVnics, goVnicStore, vcMkDO, updateSet, returnSdms);
                // 2. Update the IP ranges of the GONumericRangeEntity
                updateGONumericRangeEntity(sessionUtils, goMkDo, resetVnics, session, numericRangeUpdateMap, updateSet,
                        translationCache);
            });
        });
        batchOperation.complete();

        // Handle deleted SGs
        deletedSGMks.forEach(goMk -> batchOperation.submit(() -> goVnicStore.delete(goMk, vcMkDO).get()));

        batchOperation.complete();
    }

    /**
     * Computes the GO's new vnic set and stores it. Incrementally it starts from the stored set;
     * in reset mode it starts empty, so only the batch's added vnics remain. Deleted vnics are
     * removed last, so a vnic in both the added and deleted sets ends up absent. Only vnics not
     * already stored count as new for the event: stored {v1} and added {v1,v2} report v2 only.
     */
    private void updateGOVnicAssociation(ModelKeyDO goMkDo, boolean resetVnics, GOVnicRelationshipStore goVnicStore,
                                         ModelKeyDO vcMkDO, RelationUpdateSet updateSet, List<SelfDescribingMessageDO> returnSdms) {
        ModelKey goMk = mk(goMkDo);
        Set<ModelKeyDO> vnics = Sets.newHashSet();
        Set<ModelKeyDO> newAddedVnics = new HashSet<>();

        if (!resetVnics) {
            Set<ModelKeyDO> currentVnics = goVnicStore.getAssociatedVnics(goMkDo, vcMkDO);
            // Determine new vnics for change event
            newAddedVnics = Sets.difference(updateSet.getAddedMKs(), currentVnics).immutableCopy();
            vnics.addAll(currentVnics);
        }
        vnics.addAll(updateSet.getAddedMKs());
        vnics.removeAll(updateSet.getDeletedMKs());

        // A failed or interrupted store is logged and returns before any change event is built.
        try {
            goVnicStore.store(goMkDo, vcMkDO, vnics).get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error("Caught an exception when storing vnics for GO : {} in vc {}", goMkDo, vcMkDO, e);
            return;
        }
        // add Change event
        if (!resetVnics && goMk.getObjectType() != ObjectType.AWS_SECURITY_GROUP_VALUE
                && goMk.getObjectType() != ObjectType.AZURE_NETWORK_SECURITY_GROUP_VALUE
                && (newAddedVnics.size() > 0 || updateSet.getDeletedMKs().size() > 0)) {
            ChangeEvent changeEvent = getChangeEvent(goMk, newAddedVnics, updateSet.getDeletedMKs());
            logger.info("generating go membership change event for {}", goMk);
            // Tasks run concurrently, so appends to the shared list are serialized on the list
            // itself.
            synchronized (returnSdms) {
                returnSdms.add(SelfDescribingMessageDO.newBuilder() //
                        .setCustomerId(goMk.getCustomerId()) //
                        .setSourceId(this.getClass().getSimpleName()) //
                        .setType("com.pelvanix.model.change") //
                        .setHashKey(goMk.getKey()) //
                        .setTimestamp(changeEvent.getEvtTimestamp()) //
                        .addPayloads(changeEvent.toByteString()).build());
            }
        }
    }

    /**
     * Rewrites the GO's numeric range entity, whose key is looked up from a guid derived from the
     * GO key; when no key is found nothing is stored. It removes deleted ranges, adds added ones,
     * and then removes the single-IP /32 range of every vnic whose membership in this GO changed.
     * Vnic IPs come from the cache as updated for this batch, so an added range equal to such an
     * IP is also dropped. Errors are logged per GO and do not stop other tasks.
     */
    private void updateGONumericRangeEntity(SessionUtils sessionUtils, ModelKeyDO goMkDo, boolean resetVnics,
                                            ISession session, Map<ModelKeyDO, NumericRangeUpdateSet> numericRangeUpdateMap,
                                            RelationUpdateSet updateSet, SecurityTranslationCache translationCache) {
        ModelKey goMk = mk(goMkDo);
        try {
            ModelKey numericRangeMk = sessionUtils.getModelKey(goMk.getCustomerId(),
                    SecurityGroupRuntime.getRangeAndIpInclusionGuid(goMk.getKey()),
                    ObjectType.GO_NUMERIC_RANGE_ENTITY);
            if (numericRangeMk != null) {
                GONumericRangeEntity numRangeEntity = (GONumericRangeEntity) session
                        .get(numericRangeMk, BaseCoreEntity.PropertyName._canonical.name()).get();
                // A missing entity is created with its key and a reference back to the GO.
                if (numRangeEntity == null) {
                    numRangeEntity = new GONumericRangeEntity();
                    numRangeEntity.setModelKey(numericRangeMk);
                    numRangeEntity.setSgRef(new Reference(goMk));
                }
                NumericRangeUpdateSet numRangeUpdateSet = numericRangeUpdateMap.get(goMkDo);
                // In reset mode stored ranges are discarded, so only this batch's added ranges,
                // minus the vnic IPs below, remain.
                if (resetVnics) {
                    numRangeEntity.getIpRanges().clear();
                }
                Set<ModelKeyDO> updateVnics = Sets.union(updateSet.getAddedMKs(), updateSet.getDeletedMKs());
                Set<IPNumericRange> updatedVnicIpNumRange = getIpNumRange(updateVnics, translationCache);
                Set<IPNumericRange> deletedRanges = numRangeUpdateSet != null ? numRangeUpdateSet.getDeletedIPRanges()
                        : Sets.newHashSet();
                numRangeEntity.getIpRanges().removeAll(deletedRanges);
                Set<IPNumericRange> addedRanges = numRangeUpdateSet != null ? numRangeUpdateSet.getAddedIPRanges()
                        : Sets.newHashSet();
                numRangeEntity.getIpRanges().addAll(addedRanges);
                numRangeEntity.getIpRanges().removeAll(updatedVnicIpNumRange);

                session.store(numericRangeMk.getCustomerId(), BaseCoreEntity.PropertyName._canonical.name(),
                        numRangeEntity, debugContext);
            }
        } catch (Exception e) {
            logger.error("Error in storing membership for: " + goMk, e);
        }
    }

    /**
     * Submits one updateVnic task per vnic in the map and calls complete() after all are
     * submitted.
     */
    private void updateVnics(ISession session, Map<ModelKeyDO, RelationUpdateSet> vnicToGOUpdate, boolean resetVnics,
                             String vcManagerMk) {
        BatchOperation batchOperation = new BatchOperation(executor, logger);
        for (ModelKeyDO vnicMkDO : vnicToGOUpdate.keySet()) {
            ModelKey vnicMk = mk(vnicMkDO);
            batchOperation.submit(() -> updateVnic(session, vnicMk, vnicToGOUpdate, vcManagerMk, resetVnics));
        }
        batchOperation.complete();
    }

    /**
     * Loads or creates the vnic's translation entity, rewrites its IP-translated GO references
     * from the update set, and stores it. Non-cloud vnics, meaning anything but the AWS interface
     * and Azure network interface types, also have their direct member GOs set to null.
     */
    private void updateVnic(ISession session, ModelKey vnicMk, Map<ModelKeyDO, RelationUpdateSet> vnicToGOUpdate,
                            String vcManagerMk, boolean resetVnics) {
        try {
            VnicGOTranslationEntity vnicGOEntity = getVnicGOTransEntity(session, vnicMk, vcManagerMk, true);
            RelationUpdateSet updateSet = vnicToGOUpdate.get(MkDOUtils.mkDO(vnicMk));
            updateGOCollection(updateSet, vnicGOEntity.getIpTransGOs(), resetVnics);
            if (isNotCloudVnic(vnicMk)) {
                // remove membership GO set for non-cloud vnics
                vnicGOEntity.setDirectMemberGOs(null);
            }
            session.store(vnicMk.getCustomerId(), BaseCoreEntity.PropertyName._canonical.name(), vnicGOEntity,
                    debugContext);
        } catch (Exception e) {
            logger.error("Error in updating vnic go translation operation {}, {}", vnicMk, vcManagerMk, e);
            Throwables.propagate(e);
        }
    }

    /**
     * True for every object type except the two cloud interface types checked here.
     */
    private boolean isNotCloudVnic(ModelKey vnicModelKey) {
        return vnicModelKey.getObjectType() != ObjectType.AWS_INTERFACE_VALUE
                && vnicModelKey.getObjectType() != ObjectType.AZURE_NETWORK_INTERFACE_VALUE;
    }

    /**
     * Clears the GO sets of each given vnic's translation entity in parallel tasks, storing every
     * entity under the one customer id passed in.
     */
    private void cleanUnprocessedVnics(int customerId, ISession session, Set<ModelKeyDO> vnicMkDOs, String managerMk) {
        BatchOperation batchOperation = new BatchOperation(executor, logger);
        for (ModelKeyDO vnicMKDO : vnicMkDOs) {
            ModelKey vnicMk = mk(vnicMKDO);
            batchOperation.submit(() -> cleanUnprocessedVnic(customerId, session, vnicMk, managerMk));
        }
        batchOperation.complete();
    }

    /**
     * Loads or creates the translation entity, nulls its IP-translated GO set and, for non-cloud
     * vnics, its direct member GOs, then stores it. The cloud check uses the vnic reference on the
     * entity, which getVnicGOTransEntity sets when it creates one. Errors are only logged, so one
     * failing vnic does not stop the others.
     */
    private void cleanUnprocessedVnic(int customerId, ISession session, ModelKey vnicMk, String managerMk) {
        try {
            VnicGOTranslationEntity vnicGOEntity = getVnicGOTransEntity(session, vnicMk, managerMk, true);
            if (isNotCloudVnic(vnicGOEntity.getVnic().getModelKey())){
                // remove membership GO set for non-cloud vnics
                vnicGOEntity.setDirectMemberGOs(null);
            }
            vnicGOEntity.setIpTransGOs(null);
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), vnicGOEntity, debugContext);
        } catch (Exception e) {
            logger.error("Error in cleaning vnic go translation", e);
        }
    }

    /**
     * Finds the vnic's translation entity through a guid derived from the vnic key, with
     * ConfigStoreUtils.getOrCreateReference supplying its model key. When nothing is stored and
     * createIfNull is set, a new entity is built with that guid, key, manager and vnic references.
     * It is not stored here; callers store it after changing it. With createIfNull false the
     * result can be null.
     */
    private VnicGOTranslationEntity getVnicGOTransEntity(ISession session, ModelKey vnicMk, String managerMk,
                                                         boolean createIfNull) throws Exception {
        String goTransGuid = VnicRuntime.getGOTransGuid(vnicMk.getKey());
        ModelKey goTransMk = ConfigStoreUtils
                .getOrCreateReference(configStore, vnicMk.getCustomerId(), goTransGuid,
                        ObjectType.VNIC_GO_TRANSLATION_ENTITY, null)
                .getModelKey();
        VnicGOTranslationEntity goTransEntity = (VnicGOTranslationEntity) session.get(goTransMk,
                BaseCoreEntity.PropertyName._canonical.name()).get();
        if (createIfNull && goTransEntity == null) {
            goTransEntity = new VnicGOTranslationEntity();
            goTransEntity.setObjectGuid(goTransGuid);
            goTransEntity.setModelKey(goTransMk);
            goTransEntity.setManager(new Reference(ModelKey.create(managerMk)));
            goTransEntity.setVnic(new Reference(vnicMk));
        }
        return goTransEntity;
    }

    /**
     * Builds one UPDATE event for the GO in the _runtime property group, with a single
     * reference-collection change on _translatedMembers that lists added and deleted vnics by key
     * string. Event and new timestamps are the same current time, which the caller also uses as
     * the message timestamp.
     */
    private ChangeEvent getChangeEvent(ModelKey goMk, Set<ModelKeyDO> addeMks, Set<ModelKeyDO> deletedMks) {
        PropertyChange.Builder change = PropertyChange.newBuilder() //
                .setPropertyChangeType(PropertyChangeType.PROP_REFERENCE_COLLECTION) //
                .setPropertyPath("_translatedMembers");
        addeMks.forEach(mkDO -> change.addAddedToCollection(mk(mkDO).getKey()));
        deletedMks.forEach(mkDO -> change.addDeletedFromCollection(mk(mkDO).getKey()));
        long ts = Clock.instance().getCurrentTimeMillis();
        return ChangeEvent.newBuilder() //
                .setModelKey(goMk.getKey()) //
                .setEvtTimestamp(ts) //
                .setNewTimestamp(ts) //
                .setEventType(ChangeEventType.UPDATE) //
                .setPropertyGroup(BaseCoreEntity.PropertyName._runtime.name()) //
                .addChange(change).build();
    }

    /**
     * Collects a /32 range for each non-null IP the cache holds for the given vnics; the same IP
     * from several vnics yields one range in the set.
     */
    private Set<IPNumericRange> getIpNumRange(Set<ModelKeyDO> updateVnics,
                                              SecurityTranslationCache translationCache) {
        Set<IPNumericRange> ret = new HashSet<>();
        updateVnics.forEach(vnicMkDO -> {
            Set<Long> ips = translationCache.getVnicIP(vnicMkDO);
            ips.forEach(ip -> {
                if (ip != null) {
                    IPNumericRange ipNumRange = getIpNumRange(ip);
                    ret.add(ipNumRange);
                }
            });
        });
        return ret;
    }

    /**
     * Start and end are the same IP, so the range covers exactly one address; the string is
     * IpAddressUtils.longToIp of it followed by /32.
     */
    private IPNumericRange getIpNumRange(Long ip) {
        return IPNumericRange.newBuilder().setStart(ip).setEnd(ip)
                .setIpRangeString(IpAddressUtils.longToIp(ip) + "/32").build();
    }

    /**
     * Rebuilds a ModelKey from the customer id, object type and object id in the DO; mkDO does the
     * reverse from a key string.
     */
    private ModelKey mk(ModelKeyDO vnicMk) {
        return new ModelKey(vnicMk.getCid(), vnicMk.getOt(), vnicMk.getOid());
    }

    /**
     * Rewrites initialSet in place so the entity that owns it sees the result. Incrementally it
     * keeps initial minus deleted and then adds added: initial {g1,g2}, deleted {g2} and added
     * {g1,g3} give {g1,g3}. In reset mode only added is kept, so initial {g1,g2} with added {g3}
     * gives {g3}. finalSet is built first because the difference view reads initialSet, which is
     * cleared before the copy back.
     */
    private void updateGOCollection(RelationUpdateSet updateSet, Set<Reference> initialSet, boolean resetVnics) {
        Set<Reference> finalSet = new HashSet<>();
        if (!resetVnics) {
            finalSet.addAll(Sets.difference(initialSet, ref(updateSet.getDeletedMKs())));
        }
        finalSet.addAll(ref(updateSet.getAddedMKs()));
        initialSet.clear();
        initialSet.addAll(finalSet);
    }

    /**
     * Wraps each key as a Reference; an empty input returns a new empty set.
     */
    private Set<Reference> ref(Collection<ModelKeyDO> mkDOSet) {
        return mkDOSet.size() == 0 ? new HashSet<>()
                : mkDOSet.stream()
                .map(mkDO -> new Reference(new ModelKey(mkDO.getCid(), mkDO.getOt(), mkDO.getOid())))
                .collect(Collectors.toSet());
    }

    /**
     * Second sweep, after the cache holds this batch's changes. Added GO ranges and added vnic IPs
     * build the range set. Each vnic reached, plus every vnic the first sweep recorded, gets its
     * current GOs as added and prev minus current as deleted. processIpTransAdditions also fills
     * the added ranges of numericRangeUpdateSet.
     */
    private void postCacheUpdate(SecurityTranslationCache translationCache, Map<ModelKeyDO, ChangeEvent> ipTransChangeEvents,
                                 Map<ModelKeyDO, ChangeEvent> vnicIpChangeEvents,
                                 Map<ModelKeyDO, NumericRangeUpdateSet> numericRangeUpdateSet,
                                 Map<ModelKeyDO, RelationUpdateSet> vnicToGOUpdate) {
        SortedSet<IPRangeElem> goAddRangeSet = newIPRangeSortedSet();
        processIpTransAdditions(ipTransChangeEvents, numericRangeUpdateSet, goAddRangeSet);
        processVnicIpChangeAdditions(vnicIpChangeEvents, goAddRangeSet);
        iterateVnicCache(translationCache, goAddRangeSet, vnicToGOUpdate, (vnicMk, gosAdded) -> {
            logger.debug("postCacheUpdate processing for vnic:: {}", vnicMk);
            RelationUpdateSet updateSet = vnicToGOUpdate.computeIfAbsent(vnicMk, k -> new RelationUpdateSet());
            updateSet.addAddedMks(gosAdded);
            // Now there is a possibility that previous mks are deleted
            updateSet.addDeletedMks(Sets.difference(updateSet.getPrevMks(), gosAdded));
        });
    }

    /**
     * First sweep, before the cache changes. Deleted GO ranges and deleted vnic IPs build the
     * range set, and each vnic whose cached IP falls in a merged range has its current cached GOs
     * recorded as prev. processIpTransDeletions also fills the deleted ranges of
     * numericRangeUpdateSet. Coming from processSdms the map is empty here, so only range hits are
     * visited.
     */
    private void preCacheUpdate(SecurityTranslationCache translationCache, Map<ModelKeyDO, ChangeEvent> ipTransChangeEvents,
                                Map<ModelKeyDO, ChangeEvent> vnicIpChangeEvents,
                                Map<ModelKeyDO, NumericRangeUpdateSet> numericRangeUpdateSet,
                                Map<ModelKeyDO, RelationUpdateSet> vnicToGOUpdate) {
        SortedSet<IPRangeElem> goDeleteRangeSet = newIPRangeSortedSet();
        processIpTransDeletions(ipTransChangeEvents, numericRangeUpdateSet, goDeleteRangeSet);
        processVnicIpChangeDeletions(vnicIpChangeEvents, goDeleteRangeSet);
        iterateVnicCache(translationCache, goDeleteRangeSet, vnicToGOUpdate, (vnicMk, gosPrev) -> {
            logger.debug("preCacheUpdate processing for vnic:: {}", vnicMk);
            RelationUpdateSet updateSet = vnicToGOUpdate.computeIfAbsent(vnicMk, k -> new RelationUpdateSet());
            updateSet.addPrevMks(gosPrev);
        });
    }

    // This function uses the IPRangeElem sorted set to find out set of vnics affected by the change.
    // Vnics whose IPs fall inside each merged (balanced) range are fetched, together with the vnics already
    // present in the update map.
    private void iterateVnicCache(SecurityTranslationCache translationCache, SortedSet<IPRangeElem> goRangeSet,
                                  Map<ModelKeyDO, RelationUpdateSet> vnicToGOUpdate, BiConsumer<ModelKeyDO, Set<ModelKeyDO>> consumer) {
        List<ModelKeyDO> effectiveVnicsForProcessing = new ArrayList<>();

        // Trace: ranges 10-20, 15-30 and 40-40 sort as 10S,15S,20E,30E,40S,40E. Balance goes
        // 1,2,1,0, so the cache is queried once from 10 to 30. Then 40S restarts at 1 and 40E
        // brings it to 0, so the cache is queried from 40 to 40. Overlapping ranges thus cost a
        // single query.
        if(goRangeSet != null && goRangeSet.size() > 0) {
            // get min range element
            Iterator<IPRangeElem> rangeSetIterator = goRangeSet.iterator();
            IPRangeElem startRangeElement = rangeSetIterator.next();
            int balance = 1;

            // the first range element is a start element and hence init balance by 1
            // this range set does act as parentheses based sequence, we just need to compare a closing parentheses with opening one
            // and a balanced set avoids all cases of nested ranges
            // this algorithm does give a simple way to find out all nested additions in one go

            // assertion start range element is of type start and balance is incomplete unless last element
            while (rangeSetIterator.hasNext()) {
                IPRangeElem nextElement = rangeSetIterator.next();
                if (nextElement.isStart()) {
                    balance++;
                } else {
                    balance--;
                }
                if (balance == 0) {
                    // it is time to sweep
                    SortedMap<Long, ModelKeyDO> vnicMap = 
                            translationCache.getIPSortedVnicSet(startRangeElement.getIp(), nextElement.getIp());
                    vnicMap.entrySet().forEach(vnicEntry -> effectiveVnicsForProcessing.add(vnicEntry.getValue()));
                    // if more elements then adjust these now, else this is the last element anyway
                    if (rangeSetIterator.hasNext()) {
                        // The element after a closed group is taken as the start of the next
                        // group, so balance goes back to 1.
                        startRangeElement = rangeSetIterator.next();
                        balance++;
                    } else {
                        break;
                    }
                }
            }
        }

        Iterator<ModelKeyDO> vnicIterator;
        // Vnics already in the map are revisited even when no range reached them; in
        // postCacheUpdate this recomputes every vnic whose prev set was recorded. The list can
        // hold a vnic more than once, and the consumer then runs once per occurrence.
        effectiveVnicsForProcessing.addAll(vnicToGOUpdate.keySet());
        vnicIterator = effectiveVnicsForProcessing.iterator();
        logger.debug("effective vnics for processing {}", effectiveVnicsForProcessing);

        while (vnicIterator.hasNext()) {
            ModelKeyDO vnicMk = vnicIterator.next();
            // A vnic's GOs are the union of the GOs the cache maps to each of its IPs.
            Set<Long> vnicIPs = translationCache.getVnicIP(vnicMk);
            Set<ModelKeyDO> fetchedGos = new HashSet<>();
            vnicIPs.forEach(ip -> fetchedGos.addAll(translationCache.getGroupingObjects(ip)));
            consumer.accept(vnicMk, fetchedGos);
        }
    }

    private TreeSet<IPRangeElem> newIPRangeSortedSet() {
        // Elements sort by IP ascending, then start before end at the same IP, then by the
        // associated entity's oid descending. Start-before-end makes a one-IP range open and close
        // in order, and makes two ranges that meet at one IP merge into one sweep. Distinct
        // elements with the same IP, kind and oid are all kept, so every range stays balanced.
        return new TreeSet<>((o1, o2) -> {
            // compare(o2.isStart(), o1.isStart()) reverses Boolean order, where false comes before
            // true, which puts starts first.
            int result = ComparisonChain.start().compare(o1.getIp(), o2.getIp())
                    .compare(o2.isStart(), o1.isStart()).compare(o2.getAssociatedEntity().getOid(), o1.getAssociatedEntity().getOid())
                    .result();
            // A tie returns 1 instead of 0 so the TreeSet never treats two distinct elements as
            // equal; an element compared with itself returns 0.
            return result != 0 || o1 == o2 ? result : 1;
        });
    }

    private void updateCacheState(SecurityTranslationCache translationCache,
                                  Map<ModelKeyDO, ChangeEvent> ipTransChangeEvents, Map<ModelKeyDO, ChangeEvent> vnicIpChangeEvents) {
        ipTransChangeEvents.forEach((gomk, changeEvent) -> {
            logger.debug("updating ip translation change events for go {}", gomk);
            List<PropertyChange> changeList = changeEvent.getChangeList();
            changeList.forEach(change -> {
                parseAsIPNumRange(change.getDeletedFromCollectionList(), deletedRange -> translationCache
                        .deleteGOIPRange(deletedRange.getStart(), deletedRange.getEnd(), gomk));
                parseAsIPNumRange(change.getAddedToCollectionList(),
                        addedRange -> translationCache.addGOIPRange(addedRange.getStart(), addedRange.getEnd(), gomk));
            });
        });

        vnicIpChangeEvents.forEach((vnicmk, changeEvent) -> {
            logger.debug("updating vnic ip change events for vnic {}", vnicmk);
            List<PropertyChange> changeList = changeEvent.getChangeList();
            changeList.forEach(change -> {
                change.getDeletedFromCollectionList().forEach(deletedIP -> {
                    long changedIp = IpAddressUtils.ipToLong(deletedIP.split("/")[0]);
                    translationCache.deleteVnicIP(changedIp);
                });
                change.getAddedToCollectionList().forEach(addedIP -> {
                    long changedIp = IpAddressUtils.ipToLong(addedIP.split("/")[0]);
                    translationCache.addVnicIP(changedIp, vnicmk);
                });
            });
        });
    }

    /**
     * Parses each string as protobuf text format of IPNumericRange into a fresh builder and passes
     * the built range to the consumer; with a null consumer the strings are only parsed.
     */
    private void parseAsIPNumRange(List<String> collection, Consumer<IPNumericRange> consumer) {
        collection.forEach(strRange -> {
            IPNumericRange.Builder ipNumRange = IPNumericRange.newBuilder();
            try {
                TextFormat.merge(strRange, ipNumRange);
            } catch (Exception e) {
                logger.error("Error in parsing IPNumericRange: " + strRange, e);
                Throwables.propagate(e);
            }
            if (consumer != null) {
                consumer.accept(ipNumRange.build());
            }
        });
    }

    private void processVnicIpChangeAdditions(Map<ModelKeyDO, ChangeEvent> vnicIpChangeEvents,
                                              SortedSet<IPRangeElem> goAdditionRangeSet) {
        processVnicIpChange(vnicIpChangeEvents, goAdditionRangeSet, false);
    }

    private void processVnicIpChangeDeletions(Map<ModelKeyDO, ChangeEvent> vnicIpChangeEvents,
                                              SortedSet<IPRangeElem> goDeleteRangeSet) {
        processVnicIpChange(vnicIpChangeEvents, goDeleteRangeSet, true);
    }

    /**
     * Each changed vnic IP becomes a start element and an end element at the same IP, tagged with
     * the vnic key, so the sweep queries the cache for that one address.
     */
    private void processVnicIpChange(Map<ModelKeyDO, ChangeEvent> vnicIpChangeEvents,
                                     SortedSet<IPRangeElem> goUpdateRangeSet, boolean isDelete) {
        vnicIpChangeEvents.forEach((vnicmk, changeEvent) -> {
            List<PropertyChange> changeList = changeEvent.getChangeList();
            changeList.forEach(change -> {
                List<String> changedIps;
                if(isDelete) {
                    changedIps = change.getDeletedFromCollectionList();
                } else {
                    changedIps = change.getAddedToCollectionList();
                }
                changedIps.forEach(changedIpStr -> {
                    long changedIp = IpAddressUtils.ipToLong(changedIpStr.split("/")[0]);
                    IPRangeElem rangeStart = new IPRangeElem(changedIp, true, vnicmk);
                    IPRangeElem rangeEnd = new IPRangeElem(changedIp, false, vnicmk);
                    goUpdateRangeSet.add(rangeStart);
                    goUpdateRangeSet.add(rangeEnd);
                });
            });
        });
    }

    private void processIpTransAdditions(Map<ModelKeyDO, ChangeEvent> ipTransChangeEvents,
                                         Map<ModelKeyDO, NumericRangeUpdateSet> numericRangeUpdateSet,
                                         SortedSet<IPRangeElem> goAdditionRangeSet) {
        processIpTranslation(ipTransChangeEvents, numericRangeUpdateSet, goAdditionRangeSet, false);
    }

    private void processIpTransDeletions(Map<ModelKeyDO, ChangeEvent> ipTransChangeEvents,
                                         Map<ModelKeyDO, NumericRangeUpdateSet> numericRangeUpdateSet, SortedSet<IPRangeElem> goDeleteSet) {
        processIpTranslation(ipTransChangeEvents, numericRangeUpdateSet, goDeleteSet, true);
    }

    /**
     * Shared by both sweeps, with isDelete choosing deleted or added ranges. Each parsed range is
     * recorded in the GO's NumericRangeUpdateSet. It is also added to goRangeSet as a start
     * element at its start and an end element at its end, both tagged with the GO key.
     */
    private void processIpTranslation(Map<ModelKeyDO, ChangeEvent> ipTransChangeEvents,
                                      Map<ModelKeyDO, NumericRangeUpdateSet> numericRangeUpdateSet,
                                      SortedSet<IPRangeElem> goRangeSet, boolean isDelete) {
        ipTransChangeEvents.forEach((groupMK, changeEvent) -> {
            List<PropertyChange> changeList = changeEvent.getChangeList();
            changeList.forEach(change -> {
                List<String> changedStringRanges;
                if (isDelete) {
                    changedStringRanges = change.getDeletedFromCollectionList();
                } else {
                    changedStringRanges = change.getAddedToCollectionList();
                }
                logger.debug("IP translation processing for go mk {}", groupMK);
                parseAsIPNumRange(changedStringRanges, range -> {
                    if (isDelete) {
                        numericRangeUpdateSet.computeIfAbsent(groupMK, k -> new NumericRangeUpdateSet()).getDeletedIPRanges()
                                .add(range);
                    } else {
                        numericRangeUpdateSet.computeIfAbsent(groupMK, k -> new NumericRangeUpdateSet()).getAddedIPRanges()
                                .add(range);
                    }
                    IPRangeElem rangeStart = new IPRangeElem(range.getStart(), true, groupMK);
                    goRangeSet.add(rangeStart);
                    IPRangeElem rangeEnd = new IPRangeElem(range.getEnd(), false, groupMK);
                    goRangeSet.add(rangeEnd);
                });
            });
        });
    }

    /**
     * Parses every message and keeps two types, vnic IP changes and GO IP translation changes,
     * each merged into one event per anchor key. Other types are parsed and logged but otherwise
     * ignored. A parse failure throws and stops the whole batch.
     */
    private void segregateAndMergeByType(Collection<SelfDescribingMessageDO> messageQ,
                                         Map<ModelKeyDO, ChangeEvent> ipTransChangeEvents, Map<ModelKeyDO, ChangeEvent> vnicIpChangeEvents,
                                         Set<ModelKeyDO> deletedSGMks) {
        messageQ.forEach(sdm -> {
            ChangeEvent changeEvent = parseChangeEvent(sdm);
            ModelKeyDO eventAnchorMk = mkDO(changeEvent.getModelKey());
            logEvent(sdm.getType(), changeEvent, eventAnchorMk);
            if ("com.pelvanix.model.change.vnic.ip".equals(sdm.getType())) {
                ChangeEvent event = changeEvent;
                if (vnicIpChangeEvents.containsKey(eventAnchorMk)) {
                    event = mergeChangeEvents(vnicIpChangeEvents.get(eventAnchorMk), changeEvent);
                }
                vnicIpChangeEvents.put(eventAnchorMk, event);
            } else if ("com.pelvanix.model.change.go.iptranslation".equals(sdm.getType())) {
                ChangeEvent event = changeEvent;
                if (ipTransChangeEvents.containsKey(eventAnchorMk)) {
                    event = mergeChangeEvents(ipTransChangeEvents.get(eventAnchorMk), changeEvent);
                }
                ipTransChangeEvents.put(eventAnchorMk, event);
                // Decided on the merged event, whose type comes from the later timestamp. UPDATE
                // at 5 then DELETE at 9 marks the GO deleted, while DELETE at 9 then UPDATE at 12
                // unmarks it.
                if(event.getEventType().equals(ChangeEventType.DELETE)){
                    deletedSGMks.add(eventAnchorMk);
                } else {
                    deletedSGMks.remove(eventAnchorMk);
                }
            }
        });
        log("Post segregation size ipTransChangeEvents: %s, vnicIpChangeEvents: %s", ipTransChangeEvents.size(),
                vnicIpChangeEvents.size());
    }

    /**
     * Logs collection sizes when the event has one change, otherwise only the number of changes.
     */
    private void logEvent(String type, ChangeEvent changeEvent, ModelKeyDO eventAnchorMk) {
        if (changeEvent.getChangeList().size() == 1) {
            PropertyChange propertyChange = changeEvent.getChangeList().get(0);
            log("Received ChangeEvent for mk: %s, type: %s, deletedCollection size: %s, addedCollection size: %s",
                    eventAnchorMk, type, propertyChange.getDeletedFromCollectionCount(),
                    propertyChange.getAddedToCollectionCount());
        } else {
            log("Received ChangeEvent for mk: %s, type: %s, change size: %s", eventAnchorMk, type,
                    changeEvent.getChangeList().size());
        }
    }

    /**
     * Merges two events for the same key, using the one with the larger timestamp as the base, or
     * the first argument on ties, and recursing with swapped arguments otherwise. Within each
     * event, changes to the same property path are first folded into one. Paths in both events go
     * through getMergedPropChangeForDifferentEvent with the newer change first, and paths in only
     * one event are kept as they are. Event type and timestamps come from the newer event.
     */
    private ChangeEvent mergeChangeEvents(ChangeEvent changeEvent1, ChangeEvent changeEvent2) {
        if(changeEvent1.getEvtTimestamp() >= changeEvent2.getEvtTimestamp()) {
            ChangeEvent.Builder changeEventBuilder = changeEvent1.toBuilder();
            // For first event merge the change for same property if present
            List<PropertyChange> changeList1 = changeEvent1.getChangeList();
            // HashMultimap drops equal duplicate changes for a path, and its iteration order
            // decides whose non-collection fields survive folding.
            SetMultimap<String, PropertyChange> propPathPropChangeMap1 = HashMultimap.create();
            changeList1.forEach(propChange -> propPathPropChangeMap1.put(propChange.getPropertyPath(), propChange));
            // Keys are copied so the multimap can be changed while looping over them.
            Set<String> propPathKeySet1 = Sets.newHashSet(propPathPropChangeMap1.keySet());
            propPathKeySet1.forEach(propPath -> {
                Set<PropertyChange> propertyChanges = propPathPropChangeMap1.get(propPath);
                PropertyChange propertyChange = getMergedPropChangeForSameEvent(propertyChanges);
                propPathPropChangeMap1.removeAll(propPath);
                propPathPropChangeMap1.put(propPath, propertyChange);
            });
            // For the second event merge the change for same property if present
            List<PropertyChange> changeList2 = changeEvent2.getChangeList();
            SetMultimap<String, PropertyChange> propPathPropChangeMap2 = HashMultimap.create();
            changeList2.forEach(propChange -> propPathPropChangeMap2.put(propChange.getPropertyPath(), propChange));
            Set<String> propPathKeySet2 = Sets.newHashSet(propPathPropChangeMap2.keySet());
            propPathKeySet2.forEach(propPath -> {
                Set<PropertyChange> propertyChanges = propPathPropChangeMap2.get(propPath);
                PropertyChange propertyChange = getMergedPropChangeForSameEvent(propertyChanges);
                propPathPropChangeMap2.removeAll(propPath);
                propPathPropChangeMap2.put(propPath, propertyChange);
            });

            // Now merge the propertyChange of the common properties from two events
            changeEventBuilder.clearChange();
            propPathPropChangeMap1.keySet().forEach(propPath -> {
                PropertyChange propertyChange1 = propPathPropChangeMap1.get(propPath).iterator().next();
                if(propPathPropChangeMap2.containsKey(propPath)) {
                    PropertyChange propertyChange2 = propPathPropChangeMap2.get(propPath).iterator().next();
                    changeEventBuilder.addChange(getMergedPropChangeForDifferentEvent(propertyChange1, propertyChange2));
                    propPathPropChangeMap2.removeAll(propPath);
                } else {
                    changeEventBuilder.addChange(propertyChange1);
                }
            });
            // Now merge the rest property change from second event
            changeEventBuilder.addAllChange(propPathPropChangeMap2.values());
            return changeEventBuilder.build();
        }
        return mergeChangeEvents(changeEvent2, changeEvent1);
    }

    /**
     * Folds the changes for one path by starting from one of them and appending the added and
     * deleted entries of the rest; entries are concatenated, not de-duplicated. Returns null for
     * an empty set, which the callers here never pass because each path key has at least one
     * change.
     */
    private PropertyChange getMergedPropChangeForSameEvent(Set<PropertyChange> propertyChanges) {
        Iterator<PropertyChange> propIterator = propertyChanges.iterator();
        if (propIterator.hasNext()) {
            PropertyChange.Builder propertChangeBuilder = propIterator.next().toBuilder();
            propIterator.forEachRemaining(propertyChange -> {
                propertChangeBuilder.addAllAddedToCollection(propertyChange.getAddedToCollectionList());
                propertChangeBuilder.addAllDeletedFromCollection(propertyChange.getDeletedFromCollectionList());
            });
            return propertChangeBuilder.build();
        }
        return null;
    }

    /**
     * Combines an older change into a newer one (propertyChange1) so the newer side wins on
     * conflicts. Added is (added1 plus added2) minus deleted1, and deleted is (deleted1 plus
     * deleted2) minus added1. If the older change adds X and the newer deletes X, the result is
     * deleted {X} only. If the older deletes Y and the newer adds Y, the result is added {Y} only.
     * Entries become unique and lose their order.
     */
    private PropertyChange getMergedPropChangeForDifferentEvent(PropertyChange propertyChange1,
                                                                PropertyChange propertyChange2) {
        PropertyChange.Builder propertChangeBuilder = propertyChange1.toBuilder();

        Set<String> addedToCollection1 = Sets.newHashSet(propertyChange1.getAddedToCollectionList());
        Set<String> deletedFromCollection1 = Sets.newHashSet(propertyChange1.getDeletedFromCollectionList());

        Set<String> addedToCollection2 = Sets.newHashSet(propertyChange2.getAddedToCollectionList());
        Set<String> deletedFromCollection2 = Sets.newHashSet(propertyChange2.getDeletedFromCollectionList());

        Set<String> mergedAddedToCollection = new HashSet<>();
        mergedAddedToCollection.addAll(addedToCollection1);
        mergedAddedToCollection.addAll(addedToCollection2);
        mergedAddedToCollection.removeAll(deletedFromCollection1);
        propertChangeBuilder.clearAddedToCollection();
        propertChangeBuilder.addAllAddedToCollection(mergedAddedToCollection);

        Set<String> mergedDeletedFromCollection = new HashSet<>();
        mergedDeletedFromCollection.addAll(deletedFromCollection1);
        mergedDeletedFromCollection.addAll(deletedFromCollection2);
        mergedDeletedFromCollection.removeAll(addedToCollection1);
        propertChangeBuilder.clearDeletedFromCollection();
        propertChangeBuilder.addAllDeletedFromCollection(mergedDeletedFromCollection);

        return propertChangeBuilder.build();
    }

    /**
     * Parses a key string into a ModelKeyDO holding customer id, object type and object id.
     */
    private static ModelKeyDO mkDO(String mkeyString) {
        ModelKey modelKey = new ModelKey(mkeyString);
        return ModelKeyDO.newBuilder() //
                .setCid(modelKey.getCustomerId()) //
                .setOt(modelKey.getObjectType()) //
                .setOid(modelKey.getObjectId()).build();
    }

    /**
     * Reads only the first payload of the message as a ChangeEvent; a failure is logged with the
     * message's hash key, customer, type and timestamp, then rethrown unchecked.
     */
    private ChangeEvent parseChangeEvent(SelfDescribingMessageDO sdm) {
        try {
            return ChangeEvent.newBuilder().mergeFrom(sdm.getPayloads(0)).build();
        } catch (Exception e) {
            String log = String.format(
                    "Error in parsing the change event hashkey: %s, customer: %s, type: %s, timestamp: %s",
                    sdm.getHashKey(), sdm.getCustomerId(), sdm.getType(), sdm.getTimestamp());
            logger.error(log, e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Reads the threshold from the VM_TRANSLATION policy namespace, with the current static value
     * as the default.
     */
    private long getThresholdFullRunMessageQueuSize(int cid) {
        return policyManager.getSystemValue(cid, IPolicyManager.NAMESPACE.VM_TRANSLATION.value,
                IPolicyManager.PROPERTY.GO_TRANSLATION_THRESHOLD_MESSAGE_SIZE.value, thresholdMessageQueueSize);
    }
    
    /**
     * Same lookup for the batch size; Math.toIntExact throws ArithmeticException when the policy
     * value does not fit in an int.
     */
    private int getGOMessageBatchSize(int cid) {
        return Math.toIntExact(policyManager.getSystemValue(cid, IPolicyManager.NAMESPACE.VM_TRANSLATION.value,
                IPolicyManager.PROPERTY.GO_TRANSLATION_QUEUE_BATCH_SIZE.value, messageQueueBatchSize));
    }
}
