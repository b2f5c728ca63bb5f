package com.pelvanix.events.firewall.mask;

import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.BatchOperation;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.events.firewall.storage.MemoryWatcher;
import com.pelvanix.events.firewall.storage.SizeHelper;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.ProtectionLimitType;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.denormalized.RuleDataDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.vcenter.core.FirewallConfigData;
import com.pelvanix.programs.events.ProtectionEventService;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An agent implementing the firewall rule masking (shadow detection) application
 * The agent loads the rules of a firewall config and adds it to the masking chain
 * Then for every firewall rule in the config, it fetches the subset of rules that masks it.
 */
public class FirewallMaskingProcessor {

    /** Logging handle */
    private static final Logger logger = LoggerFactory.getLogger(FirewallMaskingProcessor.class);

    /** DSC session */
    private final IReadSession session;

    /** Memory watcher */
    private final MemoryWatcher memoryWatcher;

    /** The application's masking config*/
    private final MaskingConfig maskingConfig;

    /** Executor for parallel execution */
    private final ListeningExecutorService executor;

    /** Class for opening protection events */
    private final ProtectionEventService protectionEventService;

    /**
     * Map that gives the list of policy rules for the given masking rule
     * Note that it is assumed that multiple policy rules don't map on to the same realized rule.
     * If this assumption changes, we need to change the code accordingly
     * */
    private Map<ModelKey, Set<ModelKey>> realizedRulePolicyRuleMap = new ConcurrentHashMap<>();

    /** the sequence number of the policy rule of realized rule */
    private Map<ModelKey,Integer> realizedRulePolicySeqNoMap = new ConcurrentHashMap<>();

    public FirewallMaskingProcessor(IReadSession session, MaskingConfig maskingConfig,
                                    ProtectionEventService protectionEventService,
                                    ListeningExecutorService executor) {
        // Builds a default memory watcher from the masking config; the other constructor lets
        // callers supply their own.
        this(session, maskingConfig, new MemoryWatcher(maskingConfig),protectionEventService, executor);
    }

    public FirewallMaskingProcessor(IReadSession session, MaskingConfig maskingConfig,
                                    MemoryWatcher memoryWatcher, ProtectionEventService protectionEventService,
                                    ListeningExecutorService executor) {
        this.session = session;
        this.maskingConfig = maskingConfig;
        this.memoryWatcher = memoryWatcher;
        this.protectionEventService = protectionEventService;
        this.executor = executor;
    }

    /**
     *
     * @param fwConfigData the firewall rules and its attributes
     * @return a list of results denoting masked and masking rules and rule entities
     */
    public Collection<RuleMaskResult> computeMaskingRules(FirewallConfigData fwConfigData) {

        ModelKey fwConfigMk = fwConfigData.getModelKey();
        // The manager key goes into every result and the memory event, so a config without one
        // yields an empty result and no rules are loaded.
        if(fwConfigData.getManager() == null) {
            logger.warn("Manager not set in firewall {} Skipping", fwConfigData.getModelKey());
            return new ArrayList<>();
        }

        ModelKey managerMk = fwConfigData.getManager().getModelKey();

        /* masking context for the firewall config  */
        MaskingChain maskingChain = getMaskingChain(createMaskingContext(fwConfigMk, managerMk));

        // The stopwatch is never reset, so the final log reports loading plus computation time
        // together.
        Stopwatch stopwatch = Stopwatch.createStarted();

        logger.info("Loading data for firewall {} ...", fwConfigMk);
        /* load rules */
        Map<Integer, ModelKey> ruleIndexToMkMap = addRules(fwConfigData, maskingChain);
        printMemory("Before post-add rules");
        // Must run after every rule is added and before any getMaskingRules query.
        maskingChain.postAddRules();
        printMemory("After post-add rules");

        logger.info("Loading data completed for firewall {}. Took {} millis",
                fwConfigMk,
                stopwatch.elapsed(TimeUnit.MILLISECONDS));

        // Indices are rule sequence numbers, and tasks are submitted in ascending order. Results
        // are added by parallel tasks, so their order in the returned collection is not
        // guaranteed.
        List<Integer> ruleIndices = ruleIndexToMkMap.keySet()
                .stream()
                .sorted()
                .collect(Collectors.toList());

        // A concurrent queue, because every submitted task may add to it at the same time.
        Collection<RuleMaskResult> maskResults = new ConcurrentLinkedQueue<>();

        BatchOperation batchOperation = new BatchOperation(executor, logger);

        /* for each rule, we compute the rules that masks it */
        for (int maskedRuleIndex : ruleIndices) {

            // One task per rule. The chain and the index and policy maps are only read here, after
            // loading has finished.
            batchOperation.submit(() -> {

                /* for the current rule, we find out the rules that masks it */
                Set<Integer> maskingRulesIndices = maskingChain.getMaskingRules(maskedRuleIndex);

                // Rules that no other rule masks add nothing to the results.
                if (NullOrEmpty.isFalse(maskingRulesIndices)) {
                    /* we take rule seq no as precedence */
                    int maskingRuleIndex;
                    // The lowest sequence number wins. For example, candidates {7, 3, 12} give 3.
                    // The single-element branch returns the same value as the minimum.
                    if (maskingRulesIndices.size() > 1) {
                        maskingRuleIndex = maskingRulesIndices.stream()
                                .mapToInt(i -> i)
                                .min()
                                .getAsInt();
                    } else {
                        maskingRuleIndex = maskingRulesIndices.iterator().next();
                    }

                    logger.debug("Found masking rule {} for masked rule {}", maskingRuleIndex, maskedRuleIndex);

                    /* get the corresponding rule model keys and add them to results */
                    ModelKey maskedRuleMk = ruleIndexToMkMap.get(maskedRuleIndex);
                    ModelKey maskingRuleMk = ruleIndexToMkMap.get(maskingRuleIndex);

                    maskResults.add(new RuleMaskResult(maskedRuleMk,
                            maskingRuleMk,
                            managerMk,
                            maskedRuleIndex,
                            maskingRuleIndex,
                            realizedRulePolicyRuleMap.get(maskedRuleMk),
                            realizedRulePolicyRuleMap.get(maskingRuleMk),
                            realizedRulePolicySeqNoMap.get(maskedRuleMk),
                            realizedRulePolicySeqNoMap.get(maskingRuleMk)));
                }
            });
        }

        // Results are counted and returned only after this call.
        batchOperation.complete();

        stopwatch.stop();

        logger.info("Masking computation completed for firewall {}. Events found {}. Took {} millis",
                fwConfigMk,
                maskResults.size(),
                stopwatch.elapsed(TimeUnit.MILLISECONDS));

        return maskResults;
    }

    /**
     * Creates the masking chain based on the firewall config types
     * i.e whether the underlying firewall is NSX-V/NSX-T
     * @param ctx the masking context
     * @return the masking chain
     */
    MaskingChain getMaskingChain(MaskingContext ctx) {

        /* object type 39 identifies an NSX-V firewall config */
        boolean isNsxvFirewall = ctx.getFwConfigMk().getObjectType() == ObjectType.DISTRIBUTED_FIREWALL_VALUE;

        // Stages are applied in the order they are added. A boolean stage keeps only the
        // candidates its predecessor passed.
        MaskingChain maskingChain = new MaskingChain()
                .addStage(new GOMembershipMaskingStage(MaskingTypes.GO.SOURCE, ctx))
                .addStage(new GOMembershipMaskingStage(MaskingTypes.GO.DESTINATION, ctx))
                .addStage(new GOMembershipMaskingStage(MaskingTypes.GO.APPLIED_TO, ctx))
                .addStage(new ServiceMaskingStage())
                .addStage(new SimplePropertyMaskingStage(MaskingTypes.SimpleProperty.DIRECTION));

        // NSX-V chains compare packet type and app GUID. All other configs compare firewall type
        // instead.
        if (isNsxvFirewall) {
            maskingChain
                    .addStage( new SimplePropertyMaskingStage(MaskingTypes.SimpleProperty.PACKET_TYPE))
                    .addStage(new SimplePropertyMaskingStage(MaskingTypes.SimpleProperty.APP_GUID));
        } else {
            maskingChain.addStage( new SimplePropertyMaskingStage(MaskingTypes.SimpleProperty.FIREWALL_TYPE));
        }

        // The IP range stages run only when enabled in config, and always after the property
        // stages.
        if (maskingConfig.isIPRangeMaskingEnabled()) {
            maskingChain
                    .addStage(new GOIpRangeMaskingStage(MaskingTypes.GO.SOURCE,ctx))
                    .addStage(new GOIpRangeMaskingStage(MaskingTypes.GO.DESTINATION, ctx))
                    .addStage(new GOIpRangeMaskingStage(MaskingTypes.GO.APPLIED_TO, ctx));
        }
        return maskingChain;
    }

    /**
     * A new context, and so a new chain, is built on every computeMaskingRules call. Rule state is
     * not shared between firewall configs.
     */
    public MaskingContext createMaskingContext(ModelKey fwConfigMk, ModelKey managerMk) {
        MaskingContext ctx = new MaskingContext();
        ctx.setManagerMk(managerMk);
        ctx.setFwConfigMk(fwConfigMk);
        ctx.setSession(session);
        ctx.setMaskingConfig(maskingConfig);
        ctx.setMemoryWatcher(memoryWatcher);
        ctx.setProtectionEventService(protectionEventService);
        return ctx;
    }

    /**
     * Class to store rule mask results
     */
    public static class RuleMaskResult {
        /** the masked rule */
        private final ModelKey maskedRuleMk;
        /** the masking rule */
        private final ModelKey maskingRuleMk;
        /** manager containing the rule */
        private final ModelKey managerMk;
        /** Sequence number of maskedRule */
        private final Integer maskedRuleSeqNum;
        /** Sequence number of maskingRule */
        private final Integer maskingRuleSeqNum;

        /**
         * set of entities associated with masked rule
         * Non null when rule is realized rule from policy fw rule
         */
        private final Set<ModelKey> maskedRuleAssociatedEntities;
        /** Sequence number of maskedRulePolicy */
        private Integer maskedRuleAssociatedRuleSeqNo;

        /** set of entities associated with masking rule
         *  Non null when rule is realized rule from policy fw rule
         */
        private final Set<ModelKey> maskingRuleAssociatedEntities;
        /** Sequence number of maskingRulePolicy */
        private Integer maskingRuleAssociatedRuleSeqNo;

        /**
         * The two sequence numbers are the rule indices. The associated-entity sets and policy
         * sequence numbers may be null when a rule has no policy rule.
         */
        public RuleMaskResult(ModelKey maskedRuleMk,
                              ModelKey maskingRuleMk,
                              ModelKey managerMk,
                              Integer maskedRuleSeqNum,
                              Integer maskingRuleSeqNum,
                              Set<ModelKey> maskedRuleAssociatedEntities,
                              Set<ModelKey> maskingRuleAssociatedEntities,
                              Integer maskedRuleAssociatedRuleSeqNo,
                              Integer maskingRuleAssociatedRuleSeqNo) {
            this.maskedRuleMk = maskedRuleMk;
            this.maskingRuleMk = maskingRuleMk;
            this.managerMk = managerMk;
            this.maskedRuleSeqNum = maskedRuleSeqNum;
            this.maskingRuleSeqNum = maskingRuleSeqNum;
            this.maskedRuleAssociatedEntities = maskedRuleAssociatedEntities;
            this.maskingRuleAssociatedEntities = maskingRuleAssociatedEntities;
            this.maskedRuleAssociatedRuleSeqNo = maskedRuleAssociatedRuleSeqNo;
            this.maskingRuleAssociatedRuleSeqNo = maskingRuleAssociatedRuleSeqNo;
        }

        public ModelKey getMaskedRuleModelKey() {
            return maskedRuleMk;
        }

        public ModelKey getMaskingRuleModelKey() {
            return maskingRuleMk;
        }

        public ModelKey getManagerMk() {
            return managerMk;
        }

        public int getMaskedRuleSeqNum() {
            return maskedRuleSeqNum;
        }

        public int getMaskingRuleSeqNum() {
            return maskingRuleSeqNum;
        }

        public Set getMaskedRuleAssociatedEntities() {
            return maskedRuleAssociatedEntities;
        }

        public Set getMaskingRuleAssociatedEntities() {
            return maskingRuleAssociatedEntities;
        }

        public int getMaskedRuleAssociatedRuleSeqNo() {
            return maskedRuleAssociatedRuleSeqNo;
        }

        public int getMaskingRuleAssociatedRuleSeqNo() {
            return maskingRuleAssociatedRuleSeqNo;
        }
    }

    /**
     *
     * Private method to get the associated policy rules of a given realized rule
     */
    private void populateAssociatedRuleDetails(ModelKey realizedRuleMk,
                                                                 List<ReferenceDO> policyFwRules) {

        // A null list means the rule has no policy rules, so no map entries are written for it.
        if(policyFwRules == null) {
            /* No need to populate details */
            return;
        }

        for (ReferenceDO policyFwRule : policyFwRules) {
            RuleDataDO policyFwRuleDO =
                    (RuleDataDO) Futures.getUnchecked(
                            ConfigStoreUtils.retrieveDenormObjectAsync(
                                    session.getConfigStore(),
                                    ModelKey.create(policyFwRule.getModelKey()),
                                    RuleDataDO.newBuilder(), session.getSessionInitTime()));
            // A policy rule whose object cannot be fetched is skipped, and the remaining ones are
            // still tried.
            if (policyFwRuleDO == null) {
                logger.info("Error fetching denorm object of {}", policyFwRule.getModelKey());
                continue;
            }

            //TODO: For now we are not fetching associated security group for a rule

            Set<ModelKey> associatedMks = new HashSet<>();
            associatedMks.add(ModelKey.create(policyFwRuleDO.getManager().getModelKey()));
            associatedMks.add(ModelKey.create(policyFwRuleDO.getModelKey()));

            // putIfAbsent keeps the first policy rule that gets here. This relies on the
            // one-policy-rule-per-realized-rule assumption in the field comment.
            realizedRulePolicyRuleMap.putIfAbsent(realizedRuleMk, associatedMks);
            realizedRulePolicySeqNoMap.putIfAbsent(realizedRuleMk, policyFwRuleDO.getSequenceNumber());
        }
    }

    /**
     * Add the rules to the masking chain
     * @param fwConfig the firewall rules and attributes
     * @param maskingChain the masking context to be updated
     * @return a map from sequence number to rule model key
     */
    private Map<Integer, ModelKey> addRules(FirewallConfigData fwConfig,
                                            MaskingChain maskingChain) {
        /* Map from firewall rule sequence number to rule model key */
        Map<Integer, ModelKey> ruleIndexToMkMap = new ConcurrentHashMap<>();

        /* get the firewall rules*/
        Set<Reference> ruleRefs = fwConfig.getStandardRules();

        logger.info("Count of rules in firewall {} = {}", fwConfig.getModelKey(), ruleRefs.size());

        // Counts rules that got past the fetch and exclusion checks, whether or not the chain
        // accepted them. It is used only in the memory log.
        AtomicInteger numRulesProcessed = new AtomicInteger(0);
        AtomicBoolean memoryLimitExceeded = new AtomicBoolean(false);

        /* drop the policy rule details of a previous run; they are recomputed below */
        realizedRulePolicyRuleMap.clear();
        realizedRulePolicySeqNoMap.clear();

        /* process the rule to convert it to the internal representation of rules */
        try {
            BatchOperation batchOperation = new BatchOperation(executor, logger);
            for (Reference ruleRef : ruleRefs) {

                batchOperation.submit(() -> {

                    ModelKey ruleMk = ruleRef.getModelKey();

                    // The flag stays set once any task sees the limit. Every later task skips its
                    // rule, while tasks already past this check still finish.
                    if (memoryWatcher.isMemoryLimitExceeded()) {
                        memoryLimitExceeded.set(true);
                    }

                    if (memoryLimitExceeded.get()) {
                        logger.warn("Memory limit exceeded. Ignoring rule {}", ruleMk);
                        return;
                    }

                    RuleDataDO fwRule =
                            (RuleDataDO) Futures.getUnchecked(
                                    ConfigStoreUtils.retrieveDenormObjectAsync(
                                            session.getConfigStore(),
                                            ruleMk,
                                            RuleDataDO.newBuilder(), session.getSessionInitTime()));

                    /* skip this rule if not found in denorm db */
                    if (fwRule == null) {
                        logger.warn("Rule denorm does not exist for {}", ruleMk);
                        return;
                    }
                    // The sequence number is both the chain index and the key of the returned map.
                    // A later rule with the same number replaces the earlier map entry.
                    Integer ruleIndex = fwRule.getSequenceNumber();

                    /* some of the rules apply checks(eg-rule is disabled) which directly indicate whether the rule can be a masking rule, and thus reduces the computations to be done */
                    if (fwRule.getDisabled() || hasInversion(fwRule)) {
                        logger.info("Ignoring rule {} with seqNum {} because it is disabled or contains inversion", ruleMk, ruleIndex);
                        return;
                    }

                    /* add the rule to the masking chain */
                    boolean isAdded = maskingChain.addRule(ruleIndex, fwRule);

                    // Only accepted rules get an index mapping and policy details, so only they
                    // are queried later.
                    if (isAdded) {
                        ruleIndexToMkMap.put(ruleIndex, ruleMk);
                        populateAssociatedRuleDetails(ruleMk, fwRule.getAssociatedFwRulesList());
                    } else {
                        logger.warn("Unable to process rule - {}. Ignoring", ruleIndex);
                    }
                    numRulesProcessed.getAndIncrement();

                });
            }

            batchOperation.complete();

        } catch (Exception e) {
            logger.error("Exception while adding rules", e);
            throw new IllegalStateException("Exception while adding rules", e);
        }

        // At most one memory event is opened per config, after all tasks end. The manager is
        // non-null here because computeMaskingRules checks it first.
        if (memoryLimitExceeded.get()) {
            logger.error("Memory limit exceeded after processing {} rules out of {}. Ignoring remaining rules",
                    numRulesProcessed.get(), ruleRefs.size());
            // Without an event service, exceeding the limit only produces the error log.
            if(protectionEventService != null) {
                protectionEventService.openEvent(ProtectionLimitType.FwMaskMemory,
                        fwConfig.getModelKey(),
                        fwConfig.getManager().getModelKey(),
                        null, null, null,
                        session.getSessionInitTime(),
                        MaskingUtils.getProtectionEventBookmark(fwConfig.getModelKey()));
            }
        }
        return ruleIndexToMkMap;
    }

    private boolean hasInversion(RuleDataDO ruleDataDO) {
        /* rules with source or destination inversion are excluded from the masking analysis */
        return ruleDataDO.getDestInversion() || ruleDataDO.getSourceInversion();
    }

    private void printMemory(String contextMsg) {
        Runtime runtime = Runtime.getRuntime();
        float watchedMemorySizeMb = (float)(memoryWatcher.getSizeInBytes())/ SizeHelper.MB_TO_BYTES;
        logger.info("[{}] Watched memory: {}Mb ; Heap usage: used={}Mb total={}Mb", contextMsg, watchedMemorySizeMb, (runtime.totalMemory() - runtime.freeMemory())/ SizeHelper.MB_TO_BYTES, runtime.totalMemory()/ SizeHelper.MB_TO_BYTES);
        // Per-component sizes are logged only when the watched size is above 100 MB.
        if (watchedMemorySizeMb > 100) {
            logger.info("Watched Memory Details : {}", memoryWatcher.getSizesString());
        }
    }

}
