/*
 * Keeps, for each vnic of one manager, the sets of firewall rules that name it as source,
 * destination, inverted source or inverted destination, and updates those sets from queued change
 * messages. doQueuedExecute picks one of two paths. A full execute is also forced when the cache
 * holds no firewalls; it rebuilds rule-change messages for every firewall and translates them as
 * one batch. Otherwise the queue is split and translated in batches. Each batch is grouped by
 * message type and anchor key, run through one handler per change type, and merged into per-rule
 * update sets under a mapping-count threshold. A stateful mapper turns those into per-vnic
 * updates, which are stored in parallel before the mapper commits its state.
 */
package com.pelvanix.programs.security;

import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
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
import com.pelvanix.model.core.events.ProtectionLimitType;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ModelKeyDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.FirewallConfigData;
import com.pelvanix.model.vmware.vcenter.core.VnicFirewallTranslationEntity;
import com.pelvanix.model.vmware.vcenter.core.VnicRuntime;
import com.pelvanix.programs.StatefulProcessor;
import com.pelvanix.programs.events.ProtectionEventService;
import com.pelvanix.programs.security.cache.FirewallTranslationCache;
import com.pelvanix.programs.security.container.FWRuleVnicRelUpdateSet;
import com.pelvanix.programs.security.container.RelationUpdateSet;
import com.pelvanix.programs.security.container.VnicFWUpdateSet;
import com.pelvanix.programs.security.handler.FWTranslationHandlerFactory;
import com.pelvanix.programs.security.handler.IFWTranslationHandler;
import com.pelvanix.programs.security.sdmgenerator.FWRuleChangeGenerator;
import com.pelvanix.programs.security.store.FWRuleVnicRelationshipStore;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Stateful processor whose carried state is a FirewallTranslationCache. It uses inherited fields
 * that are not declared here: configStore, dataModel, changeEventQueue, executor, policyManager
 * and logger.
 */
public class ChangeBasedFWRuleTranslationProgram extends StatefulProcessor<FirewallTranslationCache> {
    /**
     * Passed to every session.store call in this class.
     */
    private static final DebugContext debugContext = DebugContext.create(ChangeBasedFWRuleTranslationProgram.class.getName());

    /**
     * Fallback for the policy value FW_TRANSLATION_CHANGE_SIZE. That value is the number of added
     * or deleted rule keys that go into each message split from a firewall.rule change.
     */
    private static final int DEFAULT_FW_CHANGE_BATCH_SIZE = 10;
    /**
     * Fallback for FW_TRANSLATION_QUEUE_BATCH_SIZE, the number of queued messages translated
     * together on the incremental path.
     */
    private static final int DEFAULT_MSG_Q_BATCH_SIZE = 100;
    /**
     * Fallback ceiling for the rule-vnic mapping count summed within one batch. Passing it throws
     * TranslationThresholdCountReachedException from merge.
     */
    private static final int DEFAULT_RULE_VNIC_MAPPINGS_THRESH = 12_000_000;
    private static final int FETCH_BATCH_SIZE = 10;
    /**
     * 36 hours is 129,600 seconds. It is multiplied by 1000 at the close call to get a millisecond
     * cutoff.
     */
    private static final long PROTECTION_EVENT_EXPIRY_SECS = 36 * 3600L;

    @Override
    protected FirewallTranslationCache parseCacheState(String base64State) {
        // Rebuilds the cache from the serialized state string the base class hands over.
        return new FirewallTranslationCache(base64State);
    }

    @Override
    protected FirewallTranslationCache getInitCacheState() {
        // A fresh cache has no firewalls, so the first run for a manager always takes the
        // full-execute path.
        return new FirewallTranslationCache();
    }

    /**
     * Both normal exits return Optional.absent(), so this processor emits no follow-up messages.
     * Any exception other than the threshold one is logged and rethrown unchecked. The
     * isFullExecute argument may be overridden to true.
     */
    @Override
    public Optional<ImmutableList<SelfDescribingMessageDO>> doQueuedExecute(int cid,
                                                                            String managerMk,
                                                                            Queue<SelfDescribingMessageDO> messageQ,
                                                                            boolean isFullExecute,
                                                                            FirewallTranslationCache translationCache) {
        logger.info("Running firewall rule translation for managerMk: {}, messageQ size: {}", managerMk, messageQ.size());
        try {
            Stopwatch stopwatch = Stopwatch.createStarted();
            long ts = Clock.instance().getCurrentTimeMillis();
            // One session stamped with ts serves every read and store in this run, including those
            // made from executor tasks.
            ISession session = SessionFactory.getInstance().
                    getSession(configStore, dataModel, ts, ISession.SessionStorePolicy.SESSION_TIME, changeEventQueue);

            ModelKeyDO managerMkDo = mkDO(managerMk);
            ModelKey managerModelKey = ModelKey.create(managerMk);

            ProtectionEventService protectionEventService = new ProtectionEventService(configStore, cid);
            // With no cached firewalls there is nothing to apply incremental changes against, so
            // the run escalates to a full execute.
            if (translationCache.getFirewalls().isEmpty()) {
                logger.info("Translation cache is empty. Running full execute");
                isFullExecute = true;
            }
            if (isFullExecute) {
                logger.info("Full execute invoked for manager {}", managerMk);
                // Returning here also skips the protection-event cleanup at the end of the method.
                if (ProgramUtils.skipFullExecuteTranslation(ModelKey.create(managerMk), session)) {
                    logger.warn("Skipping full execute for manager - {}", managerMk);
                    return Optional.absent();
                }
                FWRuleChangeGenerator fwChangeGenerator = new FWRuleChangeGenerator(session, managerMk);
                Set<ModelKeyDO> firewallMks = fwChangeGenerator.fetchFirewallMks();
                logger.info("Number of firewalls fetched for manager {} is {}", managerMk, firewallMks.size());
                // Firewalls that are cached but were not fetched again. For example, cache {F1,
                // F2} and fetched {F2, F3} give {F1}. This must run before
                // translationCache.clear(), because the cache is the only source of the rule keys
                // belonging to these firewalls.
                Set<ModelKeyDO> deletedFwMks = Sets.difference(translationCache.getFirewalls(), firewallMks);
                if (!deletedFwMks.isEmpty()) {
                    clearDeletedFWRulesFromRuleVnicStore(session, deletedFwMks, managerMkDo, translationCache);
                }
                // The generated messages replace whatever was queued, so on a full execute the
                // incoming changes themselves are discarded.
                List<SelfDescribingMessageDO> fwRuleChangeSDMs = fwChangeGenerator.generate(firewallMks);
                messageQ.clear();
                messageQ.addAll(fwRuleChangeSDMs);
                // The cache is emptied so that the handlers rebuild it entirely from the
                // regenerated messages.
                translationCache.clear();
                try {
                    // The whole regenerated queue is one batch with resetVnics set. Stored rule
                    // sets are then replaced rather than diffed, and vnics the batch did not touch
                    // are cleared.
                    executeChangeBasedFWTranslation(session, cid, managerMkDo, Lists.newArrayList(messageQ), translationCache, true);
                } catch (TranslationThresholdCountReachedException te) {
                    logger.error("Translation threshold count reached", te);
                    // When the threshold stops the full translation, only rules that no longer
                    // exist in any firewall config are removed. A protection event is then opened
                    // against the manager.
                    cleanDeletedRules(session, managerMkDo, translationCache);
                    protectionEventService.openEvent(ProtectionLimitType.VnicFwRuleTranslation, managerModelKey, managerModelKey,
                            null, null, null, session.getSessionInitTime(), getProtectionEventBookmark(managerModelKey));
                }
            } else {
                // Splits large firewall.rule messages into smaller ones before batching.
                processChangeSDM(messageQ);
                executeFWTranslationByPartition(session, cid, messageQ, translationCache, managerMkDo, protectionEventService);
            }
            // Closes this manager's protection events from before ts minus 36 hours. For example,
            // ts = 200,000,000 ms gives a cutoff of 70,400,000 ms.
            protectionEventService.closeEventsBeforeTs(getProtectionEventBookmark(managerModelKey), ts - PROTECTION_EVENT_EXPIRY_SECS * 1000);
            ModelKeyDOMapper.clearMappedKeys();
            logger.info("Completed firewall rule translation for manager: {}, fullExecute: {}. Took {} millis",
                    managerMk, isFullExecute, stopwatch.elapsed(TimeUnit.MILLISECONDS));

        } catch (Exception e) {
            logger.error("Error during firewall rule translation for manager {}", managerMk, e);
            // Rethrows as an unchecked exception after logging, so the caller sees the failure.
            throw Throwables.propagate(e);
        }
        return Optional.absent();
    }

    /**
     * Incremental path. The queue is handed to CommonUtils.batchIterate with the policy batch
     * size, and each part is translated with resetVnics false. Each part therefore diffs against
     * the stored vnic rule sets instead of replacing them.
     */
    private void executeFWTranslationByPartition(ISession session, int cid, Queue<SelfDescribingMessageDO> messageQ,
                                                 FirewallTranslationCache translationCache, ModelKeyDO managerMkDO,
                                                 ProtectionEventService protectionEventService) {
        int fwMsgBatchSize = getFWMessageBatchSize(cid);
        logger.info("executing fw translation for message queue size {} in batches of size {}",
                messageQ.size(), fwMsgBatchSize);
        // The threshold exception is caught inside the callback. It opens a protection event and
        // does not escape to doQueuedExecute, while other exceptions are not caught here.
        CommonUtils.batchIterate(messageQ, fwMsgBatchSize, (messageQueuePart) -> {
            try {
                executeChangeBasedFWTranslation(session, cid, managerMkDO, messageQueuePart, translationCache, false);
            } catch (TranslationThresholdCountReachedException e) {
                logger.error("Translation threshold count reached", e);
                ModelKey managerMk = mk(managerMkDO);
                protectionEventService.openEvent(ProtectionLimitType.VnicFwRuleTranslation, managerMk, managerMk,
                        null, null, null, session.getSessionInitTime(), getProtectionEventBookmark(managerMk));
            }
        });
    }

    /**
     * Translates one batch of messages. It groups and merges the events, runs each type's handler,
     * merges the per-rule update sets under the threshold, maps them to per-vnic updates, stores
     * the vnic entities, and finally commits the mapper state. When resetVnics is true it also
     * clears vnics the batch did not reach.
     */
    private void executeChangeBasedFWTranslation(ISession session, int cid, ModelKeyDO managerMkDO, List<SelfDescribingMessageDO> messageQ,
                                                 FirewallTranslationCache translationCache, boolean resetVnics) {
        // An empty batch returns before any mapper is built, so no state is committed for it.
        if (messageQ.size() == 0) {
            logger.warn("Message queue empty. Skipping");
            return;
        }
        /*
        For each message, parse out the changeEvent and create a map with each type
        For segregation purpose. A second level map is created with the entity Id and
        The change event associated with that. If multiple change events appear for a given entity
        They are merged for further processing.
         */
        Map<String, Map<ModelKeyDO, ChangeEvent>> changeMap = Maps.newHashMap();
        // Fills changeMap keyed first by message type string, then by the event's anchor model
        // key.
        segregateByTypeAndMerge(messageQ, changeMap);
        final Map<ModelKeyDO, FWRuleVnicRelUpdateSet> updateSetMap = new HashMap<>();
        // The count starts at zero for each batch. The threshold therefore limits one batch, not
        // the whole run.
        int ruleVnicMappingCount = 0;
        long ruleVnicMappingCountThresh = getThresholdRuleMappingCount(cid);
        logger.info("Rule mapping threshold value is {}", ruleVnicMappingCountThresh);

        //For each change type run the corresponding translation handler
        ruleVnicMappingCount = merge(updateSetMap,
                handleFirewallChange(translationCache, changeMap, session, managerMkDO), ruleVnicMappingCount, ruleVnicMappingCountThresh);

        ruleVnicMappingCount = merge(updateSetMap,
                handleFWRuleChange(translationCache, changeMap, session, managerMkDO), ruleVnicMappingCount, ruleVnicMappingCountThresh);

        ruleVnicMappingCount = merge(updateSetMap,
                handleClusterHostChange(translationCache, changeMap, session, managerMkDO), ruleVnicMappingCount, ruleVnicMappingCountThresh);

        ruleVnicMappingCount = merge(updateSetMap,
                handleDatacenterVMChange(translationCache, changeMap, session, managerMkDO), ruleVnicMappingCount, ruleVnicMappingCountThresh);

        ruleVnicMappingCount = merge(updateSetMap,
                handleHostVMChange(translationCache, changeMap, session, managerMkDO), ruleVnicMappingCount, ruleVnicMappingCountThresh);

        ruleVnicMappingCount = merge(updateSetMap,
                handleResourcePoolVMChange(translationCache, changeMap, session, managerMkDO), ruleVnicMappingCount, ruleVnicMappingCountThresh);

        ruleVnicMappingCount = merge(updateSetMap,
                handleVMVnicChange(translationCache, changeMap, session, managerMkDO), ruleVnicMappingCount, ruleVnicMappingCountThresh);

        ruleVnicMappingCount = merge(updateSetMap,
                handleStdPGVnicChange(translationCache, changeMap, session, managerMkDO), ruleVnicMappingCount, ruleVnicMappingCountThresh);

        ruleVnicMappingCount = merge(updateSetMap,
                handleDVPGVnicChange(translationCache, changeMap, session, managerMkDO), ruleVnicMappingCount, ruleVnicMappingCountThresh);

        ruleVnicMappingCount = merge(updateSetMap,
                handleLogicalSwitchVnicChange(translationCache, changeMap, session, managerMkDO), ruleVnicMappingCount, ruleVnicMappingCountThresh);

        ruleVnicMappingCount = merge(updateSetMap,
                handleVnicGOChange(translationCache, changeMap, session, managerMkDO), ruleVnicMappingCount, ruleVnicMappingCountThresh);

        ruleVnicMappingCount = merge(updateSetMap,
                handleNSXTPortVMChange(translationCache, changeMap, session, managerMkDO), ruleVnicMappingCount, ruleVnicMappingCountThresh);

        ruleVnicMappingCount = merge(updateSetMap,
                handleNSXTLSPortChange(translationCache, changeMap, session, managerMkDO), ruleVnicMappingCount, ruleVnicMappingCountThresh);

        logger.info("updateSetMap created size: {}, ruleVnicMappingCount {}", updateSetMap.size(), ruleVnicMappingCount);

        // cloud manager object types
        if (managerMkDO.getOt() == ObjectType.AWS_ACCOUNT_MANAGER_VALUE || managerMkDO.getOt() == 1708) {
            pruneCloudAnyRules(updateSetMap, translationCache);
        }

        // The mapper receives the merged rule-keyed update sets and the reset flag. map() returns
        // the same changes keyed by vnic.
        StatefulRuleVnicMembershipMapper mapper = new StatefulRuleVnicMembershipMapper(session, translationCache,
                managerMkDO, updateSetMap, resetVnics);
        Map<ModelKeyDO, VnicFWUpdateSet> vnicToFWUpdate = mapper.map();
        logger.info("vnicToFWUpdate created size: {}", vnicToFWUpdate.size());

        // Vnic entities are written before the cleanup and before the mapper state is committed.
        updateVnics(vnicToFWUpdate, session, resetVnics, managerMkDO);

        // if invoked for full execution of a manager, clean up any vnics that were
        // not part of processing in this execute
        if (resetVnics) {
            // On a full execute, every vnic the relationship store knows for this manager but that
            // got no update is cleared. For example, store {V1, V2, V3} and updated {V1} means V2
            // and V3 are cleared.
            Set<ModelKeyDO> allVnics = getAllVnics(managerMkDO, session);
            Set<ModelKeyDO> unprocessedVnics = Sets.difference(allVnics, vnicToFWUpdate.keySet());
            logger.info("number of unprocessed vnics for clean up {}", unprocessedVnics.size());
            cleanUnprocessedVnics(session, unprocessedVnics, managerMkDO);
        }

        // The vnic map is emptied before the commit, and nothing reads it afterwards.
        vnicToFWUpdate.clear();
        // commit stateful mapper
        long start = System.currentTimeMillis();
        // The mapper's state is committed only after the vnic entities have been stored.
        mapper.commitState();
        logger.info("time taken in commit state {}", System.currentTimeMillis() - start);
    }

    /**
     * For rules the cache marks as source-any or destination-any, the added vnic keys on that side
     * are dropped. A rule that had an any side and, after that, reports no update is removed from
     * the map entirely.
     */
    private void pruneCloudAnyRules(Map<ModelKeyDO, FWRuleVnicRelUpdateSet> fwUpdateSetMap, FirewallTranslationCache translationCache) {
        Set<ModelKeyDO> rulesToBeRemoved = new HashSet<>();
        fwUpdateSetMap.forEach((ruleMkDO, ruleVnicUpdateSet) -> {
            boolean srcAny = translationCache.isSrcAny(ruleMkDO);
            boolean dstAny = translationCache.isDstAny(ruleMkDO);
            if (srcAny) {
                ruleVnicUpdateSet.getSrcVnicSet().clearAddedMKs();
            }
            if (dstAny) {
                ruleVnicUpdateSet.getDstVnicSet().clearAddedMKs();
            }
            if ((srcAny || dstAny) && !ruleVnicUpdateSet.isUpdated()) {
                rulesToBeRemoved.add(ruleMkDO);
            }
        });
        // Removal happens after forEach, because removing from a HashMap while iterating it with
        // forEach throws ConcurrentModificationException.
        rulesToBeRemoved.forEach(fwUpdateSetMap::remove);
    }

    /**
     * Submits one task per vnic to a BatchOperation on the shared executor. The stopwatch spans
     * submission through complete().
     */
    private void updateVnics(Map<ModelKeyDO, VnicFWUpdateSet> vnicToFWUpdate,
                             ISession session, boolean resetVnics, ModelKeyDO managerMkDo) {
        BatchOperation batchOperation = new BatchOperation(executor, logger);
        Stopwatch stopwatch = Stopwatch.createStarted();
        vnicToFWUpdate.keySet().forEach(vnicMkDO -> {
            batchOperation.submit(() ->
                    updateVnic(session, vnicMkDO, managerMkDo, vnicToFWUpdate, resetVnics)
            );
        });
        batchOperation.complete();
        stopwatch.stop();
        logger.info("UpdateVnics method took {} millisec", stopwatch.elapsed(TimeUnit.MILLISECONDS));
    }

    /**
     * Loads the vnic's translation entity, creating one if it is absent. The four rule sets that
     * have update sets are rebuilt from them. The five applied-to collections are given a null
     * update set, which empties them on every update. The entity is then stored under the
     * canonical property.
     */
    private void updateVnic(ISession session,
                            ModelKeyDO vnicMkDO,
                            ModelKeyDO managerMkDo,
                            Map<ModelKeyDO, VnicFWUpdateSet> vnicToFWUpdate,
                            boolean resetVnics) {
        try {
            VnicFirewallTranslationEntity vnicFWEntity = getVnicFwTransEntity(session, vnicMkDO, managerMkDo, true);
            final ModelKey vnicMk = vnicFWEntity.getVnic().getModelKey();

            // The update set is looked up with a key rebuilt from the entity's vnic reference.
            // This only finds the entry if that reference matches the key the task was submitted
            // for.
            VnicFWUpdateSet updateSet = vnicToFWUpdate.get(mkDO(vnicMk.getKey()));
            updateFWCollection(updateSet.getSrcRuleSet(), vnicFWEntity.getSrcRules(), resetVnics);
            updateFWCollection(updateSet.getDstRuleSet(), vnicFWEntity.getDstRules(), resetVnics);
            updateFWCollection(updateSet.getSrcInvRuleSet(), vnicFWEntity.getSrcInvertedRules(), resetVnics);
            updateFWCollection(updateSet.getDstInvRuleSet(), vnicFWEntity.getDstInvertedRules(), resetVnics);
            updateFWCollection(null, vnicFWEntity.getSrcRulesAppliedToNotAny(), resetVnics);
            updateFWCollection(null, vnicFWEntity.getSrcRulesAppliedToAny(), resetVnics);
            updateFWCollection(null, vnicFWEntity.getDstRulesAppliedToNotAny(), resetVnics);
            updateFWCollection(null, vnicFWEntity.getDstRulesAppliedToAny(), resetVnics);
            updateFWCollection(null, vnicFWEntity.getAppliedToNotAny(), resetVnics);
            session.store(vnicMk.getCustomerId(), BaseCoreEntity.PropertyName._canonical.name(), vnicFWEntity, debugContext);
        } catch (Exception e) {
            logger.error("Error while updating vnic firewall translation", e);
            // Throwables.propagate rethrows the exception, so a failed vnic fails its task, unlike
            // in cleanUnprocessedVnic, which only logs.
            Throwables.propagate(e);
        }
    }

    /**
     * Parallel counterpart of updateVnics, used only on a full execute for vnics that received no
     * update.
     */
    private void cleanUnprocessedVnics(ISession session,
                                       Set<ModelKeyDO> vnicMkDOs,
                                       ModelKeyDO managerMkDO) {
        BatchOperation batchOperation = new BatchOperation(executor, logger);
        Stopwatch stopwatch = Stopwatch.createStarted();
        vnicMkDOs.forEach(vnicMkDO -> {
            batchOperation.submit(() -> cleanUnprocessedVnic(session, vnicMkDO, managerMkDO));
        });
        batchOperation.complete();
        stopwatch.stop();
        logger.info("cleanUnprocessedVnics took {} millisec", stopwatch.elapsed(TimeUnit.MILLISECONDS));
    }

    /**
     * Nulls all nine rule collections and stores the entity. Because createIfNull is true, a vnic
     * without an entity gets an empty one stored. Errors are logged and swallowed.
     */
    private void cleanUnprocessedVnic(ISession session,
                                      ModelKeyDO vnicMkDO,
                                      ModelKeyDO managerMkDO) {
        try {
            VnicFirewallTranslationEntity vnicFWEntity = getVnicFwTransEntity(session, vnicMkDO, managerMkDO, true);
            final ModelKey vnicMk = vnicFWEntity.getVnic().getModelKey();

            vnicFWEntity.setSrcRules(null);
            vnicFWEntity.setDstRules(null);
            vnicFWEntity.setSrcInvertedRules(null);
            vnicFWEntity.setDstInvertedRules(null);
            vnicFWEntity.setAppliedToNotAny(null);
            vnicFWEntity.setSrcRulesAppliedToAny(null);
            vnicFWEntity.setSrcRulesAppliedToNotAny(null);
            vnicFWEntity.setDstRulesAppliedToAny(null);
            vnicFWEntity.setDstRulesAppliedToNotAny(null);

            session.store(vnicMk.getCustomerId(), BaseCoreEntity.PropertyName._canonical.name(), vnicFWEntity, debugContext);
        } catch (Exception e) {
            logger.error("Error while cleaning unprocessed vnics", e);
        }
    }

    /**
     * Uses the rule keys the cache still holds for each removed firewall and deletes each rule's
     * rule-vnic associations as a parallel task. If reading one firewall's rules fails, that
     * firewall is logged and the others continue.
     */
    private void clearDeletedFWRulesFromRuleVnicStore(ISession session,
                                                      Set<ModelKeyDO> deletedFwMKDOs,
                                                      ModelKeyDO managerMkDo,
                                                      FirewallTranslationCache fwTranslationCache) {
        FWRuleVnicRelationshipStore relStore = new FWRuleVnicRelationshipStore(session);
        Stopwatch stopwatch = Stopwatch.createStarted();
        final BatchOperation batchOperation = new BatchOperation(executor, logger);
        deletedFwMKDOs.forEach(fwMkDO -> {
            try {
                Set<ModelKeyDO> rules = fwTranslationCache.getAllFWRules(fwMkDO);
                logger.info("Clearing deleted rules for firewall - {}, rule count - {}", mk(fwMkDO), rules.size());
                rules.forEach(ruleMkDo -> {
                    batchOperation.submit(() -> relStore.deleteAsso(ruleMkDo, managerMkDo));
                });
            } catch (Exception e) {
                logger.error("Error in clearing firewall data for: " + mk(fwMkDO), e);
            }
        });
        batchOperation.complete();
        stopwatch.stop();
        logger.info("clearDeletedFWRules took {} millisec", stopwatch.elapsed(TimeUnit.MILLISECONDS));
    }

    /**
     * Clean deleted rules from vnic -> rule and rule-> vnic associations
     */
    private void cleanDeletedRules(ISession session,
                                   ModelKeyDO managerMkDo,
                                   FirewallTranslationCache translationCache) {
        // Compares every vnic entity's rule references with the rules present in the current
        // firewall configs. It removes references to missing rules and collects their keys, then
        // deletes those rules' associations and drops them from the cache.
        logger.info("Cleaning deleted rules...");
        Set<ModelKeyDO> vnicMks = getAllVnics(managerMkDo, session);

        Set<ModelKeyDO> actualRuleMks = getAllRules(managerMkDo, session);
        // A concurrent set, because the per-vnic tasks add to it in parallel.
        Set<ModelKeyDO> deletedRuleMks = Sets.newConcurrentHashSet();
        BatchOperation batchOperation = new BatchOperation(executor, logger);

        Stopwatch stopwatch = Stopwatch.createStarted();
        vnicMks.forEach(vnicMkDO -> {
            batchOperation.submit(() ->
                            cleanDeletedRules(session, vnicMkDO, managerMkDo, actualRuleMks, deletedRuleMks)
            );
        });
        batchOperation.complete();
        stopwatch.stop();

        logger.info("Count of actual rules = {}, deleted rules = {}, time taken = {} millis",
                actualRuleMks.size(), deletedRuleMks.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));

        FWRuleVnicRelationshipStore fwVnicStore = new FWRuleVnicRelationshipStore(session);
        // Association deletes run as tasks that wait on the future returned by deleteAsso. Cache
        // deletion runs directly on the calling thread.
        deletedRuleMks.forEach(ruleMk -> {
            batchOperation.submit(() -> fwVnicStore.deleteAsso(ruleMk, managerMkDo).get());

            translationCache.deleteRule(ruleMk);
        });
        batchOperation.complete();
    }

    /**
     * Per-vnic worker. createIfNull is false, so vnics without a stored entity are skipped rather
     * than created. Failures are logged per vnic.
     */
    private void cleanDeletedRules(ISession session, ModelKeyDO vnicMkDO, ModelKeyDO managerMkDo,
                                   Set<ModelKeyDO> actualRuleMks, Set<ModelKeyDO> deletedRuleMks) {
        try {
            VnicFirewallTranslationEntity fwTransEntity = getVnicFwTransEntity(session, vnicMkDO, managerMkDo, false);
            if (fwTransEntity != null) {
                cleanVnicFwEntity(fwTransEntity, actualRuleMks, deletedRuleMks);
                session.store(fwTransEntity.getModelKey().getCustomerId(), BaseCoreEntity.PropertyName._canonical.name(), fwTransEntity, debugContext);
            }
        } catch (Exception e) {
            logger.error("Error deleting rules for vnic - {}", vnicMkDO, e);
        }
    }

    /**
     * The entity's GUID comes from the vnic key. Its model key comes from a config-store reference
     * obtained or created for that GUID. The entity is then read from the session. A newly built
     * entity is not stored here; callers store it after filling it in.
     */
    private VnicFirewallTranslationEntity getVnicFwTransEntity(ISession session,
                                                               ModelKeyDO vnicMkDO,
                                                               ModelKeyDO managerMkDo,
                                                               boolean createIfNull) throws Exception {
        ModelKey vnicMk = mk(vnicMkDO);
        String fwTransGuid = VnicRuntime.getFWTransGuid(vnicMk.getKey());
        // The reference lookup runs whatever the value of createIfNull.
        ModelKey fwTransMk = ConfigStoreUtils.getOrCreateReference(configStore, vnicMkDO.getCid(), fwTransGuid,
                ObjectType.VNIC_FW_TRANSLATION_ENTITY, null).getModelKey();
        VnicFirewallTranslationEntity vnicFWEntity =
                (VnicFirewallTranslationEntity) session.get(fwTransMk, BaseCoreEntity.PropertyName._canonical.name()).get();

        // When createIfNull is false a missing entity is returned as null, and cleanDeletedRules
        // checks for that.
        if (createIfNull && vnicFWEntity == null) {
            vnicFWEntity = new VnicFirewallTranslationEntity();
            vnicFWEntity.setObjectGuid(fwTransGuid);
            vnicFWEntity.setModelKey(fwTransMk);
            vnicFWEntity.setManager(new Reference(mk(managerMkDo)));
            vnicFWEntity.setVnic(new Reference(vnicMk));
        }
        return vnicFWEntity;
    }

    /**
     * Applies the same prune to all nine rule collections of one entity, sharing the actual and
     * deleted sets.
     */
    private void cleanVnicFwEntity(VnicFirewallTranslationEntity vnicFWEntity,
                                   Set<ModelKeyDO> actualRules,
                                   Set<ModelKeyDO> deletedRules) {
        cleanDeletedRules(vnicFWEntity.getSrcRules(), actualRules, deletedRules);
        cleanDeletedRules(vnicFWEntity.getDstRules(), actualRules, deletedRules);
        cleanDeletedRules(vnicFWEntity.getSrcInvertedRules(), actualRules, deletedRules);
        cleanDeletedRules(vnicFWEntity.getDstInvertedRules(), actualRules, deletedRules);
        cleanDeletedRules(vnicFWEntity.getAppliedToNotAny(), actualRules, deletedRules);
        cleanDeletedRules(vnicFWEntity.getSrcRulesAppliedToAny(), actualRules, deletedRules);
        cleanDeletedRules(vnicFWEntity.getSrcRulesAppliedToNotAny(), actualRules, deletedRules);
        cleanDeletedRules(vnicFWEntity.getDstRulesAppliedToAny(), actualRules, deletedRules);
        cleanDeletedRules(vnicFWEntity.getDstRulesAppliedToNotAny(), actualRules, deletedRules);
    }

    /**
     * Removes in place through the iterator so the entity's own set changes. For example,
     * references {R1, R2} with actual rules {R1} leave {R1} and add R2 to deletedRules.
     */
    private void cleanDeletedRules(Set<Reference> ruleRefs, Set<ModelKeyDO> actualRules,
                                   Set<ModelKeyDO> deletedRules) {
        Iterator<Reference> ruleItr = ruleRefs.iterator();
        while (ruleItr.hasNext()) {
            ModelKeyDO ruleMkDO = mkDO(ruleItr.next().getModelKey().getKey());
            if (!actualRules.contains(ruleMkDO)) {
                deletedRules.add(ruleMkDO);
                ruleItr.remove();
            }
        }
    }

    /**
     * Vnics are taken from the rule-vnic relationship store for the manager, not from the
     * inventory.
     */
    private Set<ModelKeyDO> getAllVnics(ModelKeyDO managerMkDo, ISession session) {
        FWRuleVnicRelationshipStore fwRuleVnicRelationshipStore =
                new FWRuleVnicRelationshipStore(session);
        return fwRuleVnicRelationshipStore.getAllVnics(managerMkDo);
    }

    /**
     * Reads every firewall config of the manager in parallel and returns the union of their rule
     * keys. Firewalls with no stored config add nothing.
     */
    private Set<ModelKeyDO> getAllRules(ModelKeyDO managerMkDo, ISession session) {
        BatchOperation batchOperation = new BatchOperation(executor, logger);
        // A concurrent set, because the tasks add to it from executor threads.
        final Set<ModelKeyDO> ruleMks = Sets.newConcurrentHashSet();
        FWRuleChangeGenerator fwChangeGenerator = new FWRuleChangeGenerator(session, mk(managerMkDo).getKey());

        final Stopwatch stopwatch = Stopwatch.createStarted();
        fwChangeGenerator.fetchFirewallMks().forEach(firewallMk -> {
            batchOperation.submit(() -> {
                final FirewallConfigData fwConfig = (FirewallConfigData) session.get(mk(firewallMk), BaseCoreEntity.PropertyName._canonical.name()).get();
                if (fwConfig != null)
                    ruleMks.addAll(MkDOUtils.mkDO(fwConfig.getAllRules()));
            });
        });

        batchOperation.complete();
        stopwatch.stop();
        logger.info("getAllRules took {} millisec", stopwatch.elapsed(TimeUnit.MILLISECONDS));
        return ruleMks;
    }

    private Map<ModelKeyDO, FWRuleVnicRelUpdateSet> handleFirewallChange(FirewallTranslationCache translationCache,
                                                                         Map<String, Map<ModelKeyDO, ChangeEvent>> changeMap,
                                                                         IReadSession readSession, ModelKeyDO managerMkDo) {
        // The same type string is matched in processChangeSDM. Split firewall.rule messages keep
        // it and so still arrive here.
        return handleChange(changeMap, "com.pelvanix.model.change.firewall.rule", translationCache, readSession, managerMkDo);
    }

    private Map<ModelKeyDO, FWRuleVnicRelUpdateSet> handleFWRuleChange(FirewallTranslationCache translationCache,
                                                                       Map<String, Map<ModelKeyDO, ChangeEvent>> changeMap,
                                                                       IReadSession readSession, ModelKeyDO managerMkDo) {
        return handleChange(changeMap, "com.pelvanix.model.change.fwrule", translationCache, readSession, managerMkDo);
    }

    private Map<ModelKeyDO, FWRuleVnicRelUpdateSet> handleVnicGOChange(FirewallTranslationCache translationCache,
                                                                       Map<String, Map<ModelKeyDO, ChangeEvent>> changeMap,
                                                                       IReadSession readSession, ModelKeyDO managerMkDo) {
        return handleChange(changeMap, "com.pelvanix.model.change.vnic.groupingobject", translationCache, readSession, managerMkDo);
    }

    private Map<ModelKeyDO, FWRuleVnicRelUpdateSet> handleLogicalSwitchVnicChange(FirewallTranslationCache translationCache,
                                                                                  Map<String, Map<ModelKeyDO, ChangeEvent>> changeMap,
                                                                                  IReadSession readSession, ModelKeyDO managerMkDo) {
        // Changes of this type are translated only if some cached firewall depends on VXLAN L2
        // networks. Otherwise an empty map is returned.
        if (translationCache.fwDependsOn(ObjectType.VXLAN_L2_NETWORK)) {
            return handleChange(changeMap, "com.pelvanix.model.change.l2.vxlan.vnic", translationCache, readSession, managerMkDo);
        }
        return new HashMap<>();
    }

    private Map<ModelKeyDO, FWRuleVnicRelUpdateSet> handleDVPGVnicChange(FirewallTranslationCache translationCache,
                                                                         Map<String, Map<ModelKeyDO, ChangeEvent>> changeMap,
                                                                         IReadSession readSession, ModelKeyDO managerMkDo) {
        // Gated on some cached firewall depending on DVPG objects.
        if (translationCache.fwDependsOn(ObjectType.DVPG)) {
            return handleChange(changeMap, "com.pelvanix.model.change.dvpg.vnic", translationCache, readSession, managerMkDo);
        }
        return new HashMap<>();
    }

    private Map<ModelKeyDO, FWRuleVnicRelUpdateSet> handleStdPGVnicChange(FirewallTranslationCache translationCache,
                                                                          Map<String, Map<ModelKeyDO, ChangeEvent>> changeMap,
                                                                          IReadSession readSession, ModelKeyDO managerMkDo) {
        // Gated on some cached firewall depending on standard port groups.
        if (translationCache.fwDependsOn(ObjectType.STANDARD_PORT_GROUP)) {
            return handleChange(changeMap, "com.pelvanix.model.change.stdpg.vnic", translationCache, readSession, managerMkDo);
        }
        return new HashMap<>();
    }

    private Map<ModelKeyDO, FWRuleVnicRelUpdateSet> handleVMVnicChange(FirewallTranslationCache translationCache,
                                                                       Map<String, Map<ModelKeyDO, ChangeEvent>> changeMap,
                                                                       IReadSession readSession, ModelKeyDO managerMkDo) {
        // VM-vnic changes matter if any firewall depends on VMs, or on a host, cluster, datacenter
        // or resource pool, any of which can contain VMs.
        if (translationCache.fwDependsOn(ObjectType.VM) || translationCache.fwDependsOn(ObjectType.HOST) ||
                translationCache.fwDependsOn(ObjectType.CLUSTER) || translationCache.fwDependsOn(ObjectType.VC_DATACENTER) ||
                translationCache.fwDependsOn(ObjectType.RESOURCE_POOL)) {
            return handleChange(changeMap, "com.pelvanix.model.change.vm.vnic", translationCache, readSession, managerMkDo);
        }
        return new HashMap<>();
    }

    private Map<ModelKeyDO, FWRuleVnicRelUpdateSet> handleResourcePoolVMChange(FirewallTranslationCache translationCache,
                                                                               Map<String, Map<ModelKeyDO, ChangeEvent>> changeMap,
                                                                               IReadSession readSession, ModelKeyDO managerMkDo) {
        // Gated on resource-pool dependency only.
        if (translationCache.fwDependsOn(ObjectType.RESOURCE_POOL)) {
            return handleChange(changeMap, "com.pelvanix.model.change.vm.resourcepool", translationCache, readSession, managerMkDo);
        }
        return new HashMap<>();
    }

    private Map<ModelKeyDO, FWRuleVnicRelUpdateSet> handleHostVMChange(FirewallTranslationCache translationCache,
                                                                       Map<String, Map<ModelKeyDO, ChangeEvent>> changeMap,
                                                                       IReadSession readSession, ModelKeyDO managerMkDo) {
        // Host-VM changes are translated when firewalls depend on hosts or on clusters.
        if (translationCache.fwDependsOn(ObjectType.HOST) || translationCache.fwDependsOn(ObjectType.CLUSTER)) {
            return handleChange(changeMap, "com.pelvanix.model.change.host.vm", translationCache, readSession, managerMkDo);
        }
        return new HashMap<>();
    }

    private Map<ModelKeyDO, FWRuleVnicRelUpdateSet> handleDatacenterVMChange(FirewallTranslationCache translationCache,
                                                                             Map<String, Map<ModelKeyDO, ChangeEvent>> changeMap,
                                                                             IReadSession readSession, ModelKeyDO managerMkDo) {
        // Gated on datacenter dependency.
        if (translationCache.fwDependsOn(ObjectType.VC_DATACENTER)) {
            return handleChange(changeMap, "com.pelvanix.model.change.vm.datacenter", translationCache, readSession, managerMkDo);
        }
        return new HashMap<>();
    }

    private Map<ModelKeyDO, FWRuleVnicRelUpdateSet> handleClusterHostChange(FirewallTranslationCache translationCache,
                                                                            Map<String, Map<ModelKeyDO, ChangeEvent>> changeMap,
                                                                            IReadSession readSession, ModelKeyDO managerMkDo) {
        // Gated on cluster dependency.
        if (translationCache.fwDependsOn(ObjectType.CLUSTER)) {
            return handleChange(changeMap, "com.pelvanix.model.change.cluster.host", translationCache, readSession, managerMkDo);
        }
        return new HashMap<>();
    }

    private Map<ModelKeyDO, FWRuleVnicRelUpdateSet> handleNSXTPortVMChange(FirewallTranslationCache translationCache,
                                                                           Map<String, Map<ModelKeyDO, ChangeEvent>> changeMap,
                                                                           IReadSession readSession, ModelKeyDO managerMkDo) {
        // Gated on NSX-T logical port dependency.
        if (translationCache.fwDependsOn(ObjectType.NSXT_LOGICAL_PORT)) {
            return handleChange(changeMap, "com.pelvanix.model.change.nsxt.port.vm", translationCache, readSession, managerMkDo);
        }
        return new HashMap<>();
    }

    private Map<ModelKeyDO, FWRuleVnicRelUpdateSet> handleNSXTLSPortChange(FirewallTranslationCache translationCache,
                                                                           Map<String, Map<ModelKeyDO, ChangeEvent>> changeMap,
                                                                           IReadSession readSession, ModelKeyDO managerMkDo) {
        // Gated on NSX-T logical switch dependency.
        if (translationCache.fwDependsOn(ObjectType.NSXT_LOGICAL_SWITCH)) {
            return handleChange(changeMap, "com.pelvanix.model.change.nsxt.ls.port", translationCache, readSession, managerMkDo);
        }
        return new HashMap<>();
    }

    /**
     * Looks up this type's merged events. A missing or empty entry yields an empty map without
     * creating a handler. Otherwise the factory builds the handler for the type, and a null
     * handler result is treated as empty.
     */
    private Map<ModelKeyDO, FWRuleVnicRelUpdateSet> handleChange(Map<String, Map<ModelKeyDO, ChangeEvent>> changeMap,
                                                                 String changeType,
                                                                 FirewallTranslationCache translationCache,
                                                                 IReadSession readSession,
                                                                 ModelKeyDO managerMkDo) {
        Map<ModelKeyDO, FWRuleVnicRelUpdateSet> ret = new HashMap<>();
        Map<ModelKeyDO, ChangeEvent> changeEventMap = changeMap.get(changeType);
        if (NullOrEmpty.isFalse(changeEventMap)) {
            logger.info("Processing changes of type - {} and count - {}", changeType, changeEventMap.size());
            IFWTranslationHandler handler = FWTranslationHandlerFactory.create(readSession, translationCache, changeType, managerMkDo);
            Map<ModelKeyDO, FWRuleVnicRelUpdateSet> fwRuleToVnicMap = handler.run(translationCache, changeEventMap);
            if (fwRuleToVnicMap != null) {
                ret.putAll(fwRuleToVnicMap);
            }
        }
        return ret;
    }

    /**
     * For each rule in secondMap, the rule's entry in firstMap is fetched or created, and the
     * count returned by FWRuleVnicRelUpdateSet.merge is added. The check runs after each rule, so
     * firstMap may be left partly merged when the exception is thrown. For example, with a
     * threshold of 12,000,000 and a running count of 11,999,990, a merge adding 15 gives
     * 12,000,005 and throws. Reaching the threshold exactly does not throw.
     */
    private int merge(Map<ModelKeyDO, FWRuleVnicRelUpdateSet> firstMap,
                      Map<ModelKeyDO, FWRuleVnicRelUpdateSet> secondMap,
                      int ruleVnicMappingCount, long thresholdRuleMappingCount) {
        for (Map.Entry<ModelKeyDO, FWRuleVnicRelUpdateSet> ruleUpdateSetEntry : secondMap.entrySet()) {
            ModelKeyDO ruleMkDO = ruleUpdateSetEntry.getKey();
            FWRuleVnicRelUpdateSet firstUpdateSet = firstMap.computeIfAbsent(ruleMkDO, T -> new FWRuleVnicRelUpdateSet());
            ruleVnicMappingCount += FWRuleVnicRelUpdateSet.merge(firstUpdateSet, ruleUpdateSetEntry.getValue());
            if (ruleVnicMappingCount > thresholdRuleMappingCount) {
                logger.error("Threshold count exceeded. Rule vnic mapping count is {}", ruleVnicMappingCount);
                throw new TranslationThresholdCountReachedException(ruleVnicMappingCount);
            }
        }
        return ruleVnicMappingCount;
    }

    /**
     * Rewrites the entity's set in place. A null update set empties it. With resetVnics the result
     * is only the added keys. Otherwise it is (initial minus deleted) plus added. For example,
     * initial {R1, R2}, deleted {R2} and added {R3} give {R1, R3}, or {R3} when resetting.
     */
    private void updateFWCollection(RelationUpdateSet updateSet, Set<Reference> initialSet, boolean resetVnics) {
        if (null == updateSet) {
            initialSet.clear();
            return;
        }
        Set<Reference> finalSet = new HashSet<>();
        if (!resetVnics) {
            finalSet.addAll(Sets.difference(initialSet, ref(updateSet.getDeletedMKs())));
        }
        finalSet.addAll(ref(updateSet.getAddedMKs()));
        initialSet.clear();
        initialSet.addAll(finalSet);
    }

    /**
     * Converts keys to references. Empty input gives a new mutable HashSet.
     */
    private Set<Reference> ref(Collection<ModelKeyDO> mkDOSet) {
        return mkDOSet.size() == 0 ? new HashSet<>() : mkDOSet.stream().map(mkDO ->
                new Reference(new ModelKey(mkDO.getCid(), mkDO.getOt(), mkDO.getOid()))).collect(Collectors.toSet());
    }

    private ModelKey mk(ModelKeyDO vnicMk) {
        return new ModelKey(vnicMk.getCid(), vnicMk.getOt(), vnicMk.getOid());
    }

    /**
     * Get all change events for each type and merge
     * the change events associated with a single entity
     */
    private void segregateByTypeAndMerge(List<SelfDescribingMessageDO> messageQ,
                                         Map<String, Map<ModelKeyDO, ChangeEvent>> changeMap) {
        // Events with the same type and anchor key are folded together in queue order. A later
        // event is merged onto the earlier merged one, so each type holds one event per entity.
        logger.info("segregateByTypeAndMerge called for messageQ size: {}", messageQ.size());
        messageQ.forEach(sdm -> {
            ChangeEvent changeEvent = parseChangeEvent(sdm);
            // The anchor is the model key inside the change event, not the message's hash key.
            ModelKeyDO eventAnchorMk = mkDO(changeEvent.getModelKey());
            logger.debug("Received changeEvent: {}", TextFormat.printToString(changeEvent));
            Map<ModelKeyDO, ChangeEvent> mkToChangeEventMap =
                    changeMap.computeIfAbsent(sdm.getType(), T -> new HashMap<>());
            ChangeEvent event = changeEvent;
            if (mkToChangeEventMap.containsKey(eventAnchorMk)) {
                logger.info("Merging change events for mk: {}", eventAnchorMk);
                event = mergeChangeEvents(mkToChangeEventMap.get(eventAnchorMk), changeEvent);
            }
            mkToChangeEventMap.put(eventAnchorMk, event);
        });
        logger.info("Post segregation size changeMap: {}", changeMap.size());
    }

    /**
     * Merges the changes in the order in which they appear.
     */
    private ChangeEvent mergeChangeEvents(ChangeEvent olderChangeEvent,
                                          ChangeEvent newerChangeEvent) {
        // Keeps the older event's header fields and rebuilds its changes. All property changes are
        // grouped by path in arrival order. A path with one change is copied as is. A path with
        // several changes is folded into net added and deleted sets, with old and new values taken
        // from the ends.
        ChangeEvent.Builder ret = ChangeEvent.newBuilder().mergeFrom(olderChangeEvent)
                .clearChange();
        List<PropertyChange> allOrderedPropertyChanges = Lists.newArrayList(olderChangeEvent.getChangeList());
        allOrderedPropertyChanges.addAll(newerChangeEvent.getChangeList());
        Map<String, List<PropertyChange>> changeMap = segregateByPath(allOrderedPropertyChanges);
        changeMap.forEach((changePath, propertyChanges) -> {
            // If there is more than one change event associated with the path merge them
            if (propertyChanges.size() > 1) {
                Set<String> addedToCollection = new HashSet<>();
                Set<String> deletedFromCollection = new HashSet<>();
                propertyChanges.forEach(propertyChange -> {
                    Set<String> newlyAdded = Sets.newHashSet(propertyChange.getAddedToCollectionList());
                    Set<String> newlyDeleted = Sets.newHashSet(propertyChange.getDeletedFromCollectionList());
                    // A key re-added after an earlier delete leaves the deleted set. A key deleted
                    // after an earlier add leaves the added set, but the new deletion is still
                    // recorded. For example, an add of A followed by a delete of A and an add of B
                    // ends with added {B} and deleted {A}.
                    Set<String> addedAgain = Sets.newHashSet(Sets.intersection(deletedFromCollection, newlyAdded));
                    deletedFromCollection.removeAll(addedAgain);
                    deletedFromCollection.addAll(newlyDeleted);

                    Set<String> deletedAgain = Sets.newHashSet(Sets.intersection(addedToCollection, newlyDeleted));
                    addedToCollection.removeAll(deletedAgain);
                    addedToCollection.addAll(newlyAdded);
                });

                // Other fields come from the path's first change; the collection lists are
                // replaced by the net sets.
                PropertyChange.Builder propChangeBuilder = PropertyChange.newBuilder()
                        .mergeFrom(propertyChanges.get(0))
                        .clearAddedToCollection()
                        .clearDeletedFromCollection()
                        .addAllAddedToCollection(addedToCollection)
                        .addAllDeletedFromCollection(deletedFromCollection);
                updateOldNewValues(propertyChanges, propChangeBuilder);
                ret.addChange(propChangeBuilder).build();
            } else {
                ret.addChange(propertyChanges.get(0));
            }
        });
        // The count is zero only when both events have empty change lists. The union then adds
        // nothing, and the result is the older event's header with no changes.
        return ret.getChangeCount() > 0 ? ret.build() : unionChanges(olderChangeEvent, newerChangeEvent, ret);
    }

    private ChangeEvent unionChanges(ChangeEvent olderChangeEvent,
                                     ChangeEvent newerChangeEvent,
                                     ChangeEvent.Builder out) {
        return out.addAllChange(olderChangeEvent.getChangeList())
                .addAllChange(newerChangeEvent.getChangeList())
                .build();
    }

    /**
     * LinkedHashMap keeps paths in first-seen order, and each list keeps arrival order.
     * updateOldNewValues depends on that order to pick the first and last change.
     */
    private Map<String, List<PropertyChange>> segregateByPath(List<PropertyChange> orderedPropertyChanges) {
        Map<String, List<PropertyChange>> ret = new LinkedHashMap<>();
        orderedPropertyChanges.forEach(propertyChange -> {
            List<PropertyChange> propChanges = ret.computeIfAbsent(propertyChange.getPropertyPath(), T -> new ArrayList<>());
            propChanges.add(propertyChange);
        });
        return ret;
    }

    /**
     * The old value comes from the earliest change and the new value from the latest, each only
     * when set. For example, 1 to 2 followed by 2 to 3 becomes 1 to 3.
     */
    private void updateOldNewValues(List<PropertyChange> orderedPropertyChanges,
                                    PropertyChange.Builder propChangeBuilder) {
        PropertyChange propChangeFirst = orderedPropertyChanges.get(0);
        PropertyChange propChangeLast = orderedPropertyChanges.get(orderedPropertyChanges.size() - 1);
        if (propChangeFirst.hasOldValue()) {
            propChangeBuilder.setOldValue(propChangeFirst.getOldValue());
        }
        if (propChangeLast.hasNewValue()) {
            propChangeBuilder.setNewValue(propChangeLast.getNewValue());
        }
    }

    /**
     * Parses a model key string and copies its customer, object type and object id into a
     * ModelKeyDO.
     */
    private static ModelKeyDO mkDO(String mkeyString) {
        ModelKey modelKey = new ModelKey(mkeyString);
        return ModelKeyDO.newBuilder().setCid(modelKey.getCustomerId()).
                setOt(modelKey.getObjectType()).setOid(modelKey.getObjectId()).build();
    }

    /**
     * Only the first payload is parsed. A parse failure is logged with the message's hash key,
     * customer, type and timestamp, then rethrown unchecked, which ends the run.
     */
    private ChangeEvent parseChangeEvent(SelfDescribingMessageDO sdm) {
        try {
            return ChangeEvent.newBuilder().mergeFrom(sdm.getPayloads(0)).build();
        } catch (Exception e) {
            String log = String.format("Error in parsing the change event hashkey: %s, customer: %s, type: %s, timestamp: %s",
                    sdm.getHashKey(), sdm.getCustomerId(), sdm.getType(), sdm.getTimestamp());
            logger.error(log, e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Replaces each firewall.rule message with its split parts and keeps every other message in
     * queue order. If the rebuilt list is empty, the queue is left with its original messages.
     */
    private void processChangeSDM(Queue<SelfDescribingMessageDO> messageQ) {
        List<SelfDescribingMessageDO> changeSdms = new ArrayList<>();
        for (SelfDescribingMessageDO sdm : messageQ) {
            String changeType = sdm.getType();
            switch (changeType) {
                case "com.pelvanix.model.change.firewall.rule":
                    processEntityRuleChangeSdm(sdm, changeSdms);
                    break;
                default:
                    changeSdms.add(sdm);
                    break;
            }
        }
        if (!changeSdms.isEmpty()) {
            messageQ.clear();
            messageQ.addAll(changeSdms);
        }
    }

    /**
     * Uses only the first change whose path is fwRule; other changes in the event are dropped. If
     * there is no such change, the message contributes nothing. Added keys, then deleted keys, are
     * deduplicated through HashSets, which also loses their order. Each is passed to batchIterate
     * with the policy size, and every part becomes its own message.
     */
    private void processEntityRuleChangeSdm(SelfDescribingMessageDO sdm, List<SelfDescribingMessageDO> changeSdms) {
        ChangeEvent changeEvent = parseChangeEvent(sdm);
        PropertyChange.Builder propBuilder = null;
        for (PropertyChange propertyChange : changeEvent.getChangeList()) {
            if ("fwRule".equals(propertyChange.getPropertyPath())) {
                propBuilder = propertyChange.toBuilder();
                break;
            }
        }
        if (null != propBuilder) {
            int sdmChangeize = getFwMessageChangeSize(sdm.getCustomerId());
            logger.info("Splitting entity rule change SDM in batch size - {}", sdmChangeize);
            PropertyChange.Builder finalPropBuilder = propBuilder;
            Set<String> addedMks = new HashSet<>(propBuilder.getAddedToCollectionList());
            CommonUtils.batchIterate(addedMks, sdmChangeize, (addedMksPart) -> {
                ChangeEvent smallChangeEvent = getChangeEvent(changeEvent, finalPropBuilder, addedMksPart, true);
                changeSdms.add(getChangeSdm(sdm, smallChangeEvent));
            });
            Set<String> deletedMks = new HashSet<>(propBuilder.getDeletedFromCollectionList());
            CommonUtils.batchIterate(deletedMks, sdmChangeize, (deletedMksPart) -> {
                ChangeEvent smallChangeEvent = getChangeEvent(changeEvent, finalPropBuilder, deletedMksPart, false);
                changeSdms.add(getChangeSdm(sdm, smallChangeEvent));
            });
        }
    }

    /**
     * Builds an event carrying one property change of the original's type and path with only the
     * given keys. Key, timestamp, event type and property group are copied; old and new values are
     * not.
     */
    private ChangeEvent getChangeEvent(ChangeEvent changeEvent, PropertyChange.Builder propBuilder,
                                       List<String> changedMks, boolean isAdded) {
        List<PropertyChange> changes = new ArrayList<>();
        PropertyChange.Builder change = PropertyChange.newBuilder()
                .setPropertyChangeType(propBuilder.getPropertyChangeType())
                .setPropertyPath(propBuilder.getPropertyPath());
        if (isAdded) {
            change.addAllAddedToCollection(changedMks);
        } else {
            change.addAllDeletedFromCollection(changedMks);
        }
        changes.add(change.build());
        return ChangeEvent.newBuilder()
                .setModelKey(changeEvent.getModelKey())
                .setEvtTimestamp(changeEvent.getEvtTimestamp())
                .setEventType(changeEvent.getEventType())
                .setPropertyGroup(changeEvent.getPropertyGroup())
                .addAllChange(changes)
                .build();
    }

    /**
     * The split message keeps the customer, type and hash key. It takes its timestamp from the
     * event, uses this class's simple name as source id, and carries the event as its only
     * payload.
     */
    private SelfDescribingMessageDO getChangeSdm(SelfDescribingMessageDO sdm, ChangeEvent changeEvent) {
        return SelfDescribingMessageDO.newBuilder().setCustomerId(sdm.getCustomerId())
                .setTimestamp(changeEvent.getEvtTimestamp())
                .setSourceId(ChangeBasedFWRuleTranslationProgram.class.getSimpleName())
                .setType(sdm.getType())
                .setHashKey(sdm.getHashKey())
                .addPayloads(changeEvent.toByteString())
                .build();
    }

    /**
     * Math.toIntExact throws ArithmeticException if the policy value falls outside the int range.
     */
    private int getFwMessageChangeSize(int cid) {
        return Math.toIntExact(policyManager.getSystemValue(cid, IPolicyManager.NAMESPACE.VM_TRANSLATION.value,
                IPolicyManager.PROPERTY.FW_TRANSLATION_CHANGE_SIZE.value, (long) DEFAULT_FW_CHANGE_BATCH_SIZE));
    }

    /**
     * Kept as a long, so no narrowing applies to the threshold.
     */
    private long getThresholdRuleMappingCount(int cid) {
        return policyManager.getSystemValue(cid, IPolicyManager.NAMESPACE.VM_TRANSLATION.value,
                IPolicyManager.PROPERTY.FW_TRANSLATION_THRESHOLD_MAPPING_COUNT.value, (long) DEFAULT_RULE_VNIC_MAPPINGS_THRESH);
    }

    /**
     * Narrowed with Math.toIntExact like the change size.
     */
    private int getFWMessageBatchSize(int cid) {
        return Math.toIntExact(policyManager.getSystemValue(cid, IPolicyManager.NAMESPACE.VM_TRANSLATION.value,
                IPolicyManager.PROPERTY.FW_TRANSLATION_QUEUE_BATCH_SIZE.value, (long) DEFAULT_MSG_Q_BATCH_SIZE));
    }

    /**
     * The class's simple name, a dash and the manager key form the bookmark used both to open and
     * to close this processor's protection events.
     */
    static public String getProtectionEventBookmark(ModelKey managerMk) {
        return ChangeBasedFWRuleTranslationProgram.class.getSimpleName() + '-' + managerMk;
    }
}
