/*
 * Turns a generated rule set into per-manager NSX artifacts in two phases that share this
 * instance's collections. preProcessRules must run first: it reads the config store to find the
 * manager of every rule source and destination, resolves arkin application and tier groups to
 * their VMs, vNICs, IPs and NSX managers, and collects the protocol/port services. It then fills
 * the rule, group, security group and service manager maps. produceArtifacts cuts those
 * collections into batches, wraps each batch in a generator callable, and runs them through
 * ArtifactGenerationService into the caller's multimap. None of the collections is reset here, so
 * one instance holds the state of one run.
 */
package com.pelvanix.programs.plan.rules;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.Clock;
import com.pelvanix.common.ErrorCodes;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseManager;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.InventoryData;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.ArkinGroup;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programs.plan.PlanUtils;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.programs.utils.DomainUniqueIdService;
import com.pelvanix.programs.utils.DomainUtils;
import com.pelvanix.query.runner.ArkinGroupUtils;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NSX specific artifact generator service
 */
public class NSXArtifactGenerator extends AbstractArtifactGenerator {

    /**
     * preProcessRules throws VMS_EXCEEDED when the distinct VM keys across all arkin groups exceed
     * this, so 5000 passes and 5001 fails.
     */
    public static final int MAX_VMS_SUPPORTED = 5000;
    /**
     * Arkin groups are fetched ten keys at a time, and arkin group generators take
     * min(entityBatchSize, this): a batch size of 50 gives 10 keys per generator, a batch size of
     * 4 gives 4.
     */
    public static final int ARKIN_GROUP_BATCH_SIZE = 10;
    private static final String DEFAULT_MANAGER = "default_manager";
    public static final Logger logger = LoggerFactory.getLogger(NSXArtifactGenerator.class);

    /**
     * Distinct protocol/port pairs in HashSet iteration order, partitioned into service
     * generators.
     */
    private final List<Pair<String, String>> protocolPortPairList = new ArrayList<>();
    /**
     * Maps a protocol/port pair to the manager names of every rule that uses it.
     */
    private final SetMultimap<Pair, String> serviceManagerSetMap = HashMultimap.create();
    /**
     * Maps an arkin group key to manager names, first the NSX managers of its VMs' vCenters, then
     * widened with the managers of each rule that uses the group.
     */
    private final SetMultimap<String, String> arkingrpManagerSetMap = HashMultimap.create();
    /**
     * Maps a rule name to its manager names; this is the copy handed to the rule generators.
     */
    private final SetMultimap<String, String> finalRuleManagerSetMap = HashMultimap.create();
    /**
     * Arkin group key to the model keys of its translated virtual members, including members that
     * are not VMs.
     */
    private final Map<String, List<ModelKey>> arkinVmMksMap = new HashMap<>();
    /**
     * Holds only VMs that were loaded; a member with no entry here is skipped when managers are
     * resolved.
     */
    private final Map<ModelKey, VirtualMachineData> vmMkVmDataMap = new HashMap<>();
    private final Set<ModelKey> arkinGroupModelKeys = new HashSet<>();
    /**
     * Maps a vNIC key string to the IP address strings read from that vNIC.
     */
    private final SetMultimap<String, String> vnicMkIpsetMap = HashMultimap.create();
    /**
     * Maps a vNIC key string to the IP entity keys that DomainUtils reports for that NIC.
     */
    private final SetMultimap<String, String> vnicMkIpEntMkSetMap = HashMultimap.create();
    /**
     * Security group keys from multi-manager rules, followed by the ids of ref-less entities; it
     * is partitioned into security group generators.
     */
    private final List<String> srcDestList = new ArrayList<>();
    /**
     * Maps a source/destination key or a ref-less id to the extra managers it must also exist on.
     */
    private final SetMultimap<String, String> srcDestManagerMap = HashMultimap.create();
    private final Set<String> emptySrcDestRefIds = new HashSet<>();
    private final boolean universalGroups;

    private final RuleGenMessages messages = new RuleGenMessages();
    /**
     * Set again when preProcessRules fetches arkin groups and passed to the arkin group
     * generators, so both read the groups at the same instant.
     */
    private long arkinGroupFetchTime = Clock.instance().getCurrentTimeMillis();

    public NSXArtifactGenerator(ResourceManager resourceManager, DomainUniqueIdService domainUniqueIdService, boolean universalGroups) {
        super(resourceManager, domainUniqueIdService);
        this.universalGroups = universalGroups;
    }

    /**
     * Builds generators from fields filled by preProcessRules; without that call, the service and
     * security group lists are empty and the rule generators see an empty manager map. The same
     * messages object is returned.
     */
    @Override
    public RuleGenMessages produceArtifacts(GeneratedRuleSet generatedRuleSet, long time, int entityBatchSize, ListMultimap<String, Artifact> managerArtifactsMap, TimeTracker tracker) throws Exception {
        Preconditions.checkNotNull(generatedRuleSet, "rules");
        Preconditions.checkNotNull(managerArtifactsMap, "managerArtifactsMap");

        tracker.start("produce_artifacts");
        ArtifactGenerationService artifactGenerationService = new ArtifactGenerationService();

        // Callables are added in order: rules, arkin groups, security groups, services.
        List<Callable<ListMultimap<String, Artifact>>> callableList = new ArrayList<>();
        callableList.addAll(getNSXRuleGenerators(generatedRuleSet.getRules(), time, messages, entityBatchSize, tracker));
        callableList.addAll(getNSXArkinGroupGenerators(time, messages, entityBatchSize, tracker));
        List<GeneratedRuleSet.GeneratedGroupMembershipMap> maps = generatedRuleSet.getGroupMembershipMap();
        HashMap<String, List<GroupMembers>> membersMap = Maps.newHashMap();
        // Keys are entity toString values, so a later map entry with the same string replaces an
        // earlier one.
        maps.forEach(map -> membersMap.put(map.getEntity().toString(), map.getMembers()));
        callableList.addAll(getNSXSecurityGroupGenerators(time, messages, entityBatchSize, tracker, membersMap));
        callableList.addAll(getNSXServiceGenerators(time, messages, entityBatchSize, tracker));

        // Results are appended with putAll, so entries already in the caller's multimap are kept.
        ListMultimap<String, Artifact> generatedManagerArtifactsMap = artifactGenerationService.generateArtifacts(callableList);
        managerArtifactsMap.putAll(generatedManagerArtifactsMap);
        tracker.stop("produce_artifacts");
        return messages;
    }

    /**
     * Returns the same rule set it was given, changed in place: referenced arkin tier groups get
     * parent-prefixed names.
     */
    @Override
    public GeneratedRuleSet preProcessRules(GeneratedRuleSet generatedRuleSet, int customerId, long time, TimeTracker tracker) throws Exception {

        List<GeneratedRule> rules = generatedRuleSet.getRules();

        tracker.start("pre_process_rules");

        Set<Pair<String, String>> protocolPortPairSet = new HashSet<>();
        // The session reads the store as of `time`, while manager names and arkin groups below are
        // read at the current clock time.
        IReadSession session = SessionFactory.getInstance().getReadSession(resourceManager.getConfigStore(), time);

        Iterable<ModelKey> sgInventoryMks =
                session.getAllModelKeys(customerId, ObjectType.SECURITY_GROUP_INVENTORY, BaseCoreEntity.PropertyName._canonical.name()).get();


        Map<String, String> sgMkManagerMkMap = new HashMap<>();
        List<ListenableFuture<InventoryData>> sgInvFutures = Lists.newArrayList();
        for (ModelKey sgInventoryMk : sgInventoryMks) {
            sgInvFutures.add(session.get(sgInventoryMk, BaseCoreEntity.PropertyName._canonical.name()));
        }

        /**
         * Maps each member of the security group inventories to the model key of the inventory's manager.
         */
        Set<ModelKey> managerMks = Sets.newHashSet();
        // successfulAsList puts null in place of a failed read, and those nulls are filtered out,
        // so a failed inventory only loses its members. A member listed by two inventories keeps
        // the manager of whichever comes last.
        Futures.successfulAsList(sgInvFutures).get().stream().
                filter(Predicates.notNull()::apply).collect(Collectors.toList()).forEach(sgInv -> {
                    ModelKey managerMk = sgInv.getManager().getModelKey();
                    managerMks.add(managerMk);
                    sgInv.getInventory().getMemberModelKeyList().forEach(memMk -> sgMkManagerMkMap.put(memMk, managerMk.getKey()));
                }
        );
        // Resolves display names only for managers owning at least one successfully read
        // inventory.
        List<Pair<ModelKey, String>> mkNameList =
                ConfigStoreUtils.getNamesForKeys(managerMks, Clock.instance().getCurrentTimeMillis(), resourceManager.getConfigStore());
        Map<String, String> mkNameMap = Maps.newHashMap();
        mkNameList.forEach(pair -> mkNameMap.put(pair.getLeft().getKey(), pair.getRight()));
        Map<String, String> sgMkManagerNameMap = new HashMap<>();
        sgMkManagerMkMap.entrySet().forEach(entry -> {
                    String sgMk = entry.getKey();
                    String managerMk = entry.getValue();
                    sgMkManagerNameMap.put(sgMk, mkNameMap.get(managerMk));
                }
        );

        // Find the generic security group source / destinations that have no manager yet and look up their
        // managers, as the rule needs to determine its associated managers.
        List<ObjectType> objectTypes = resourceManager.getDataModel().expandTypes(ObjectType.GENERIC_SECURITY_GROUP);
        // Only keys of generic security group types referenced by rules are considered. Keys
        // already mapped from inventories are skipped, and the rest are loaded to read their own
        // manager.
        Set<String> validSgMks = RuleGeneratorHelper.getValidSourceDestMks(rules, Sets.newHashSet(objectTypes));
        Set<String> filteredSgMks = validSgMks.stream().filter((mk) -> !sgMkManagerNameMap.containsKey(mk)).collect(Collectors.toSet());
        List<IEntity> sgEntities = RuleGeneratorHelper.getEntitiesForKeys(session, filteredSgMks);
        Map<String, String> remMkManagerMap = RuleGeneratorHelper.getMkManagerMap(sgEntities);
        sgMkManagerNameMap.putAll(remMkManagerMap);

        // One entry per arkin group reference in a rule, keyed by the rule object.
        ListMultimap<GeneratedRule, String> ruleArkinGroupMksMap = ArrayListMultimap.create();
        ListMultimap<Pair, GeneratedRule> serviceRuleMap = ArrayListMultimap.create();
        Set<String> allSrcDestMks = new HashSet<>();
        // Keyed by rule name, so rules sharing a name share one manager set.
        SetMultimap<String, String> ruleManagerSetMap = HashMultimap.create();

        // Omission notices are appended straight into the shared messages list that
        // produceArtifacts returns.
        List<String> ruleGenLogMessageList = messages.getMessageList(RuleGenMessages.MessageType.MESSAGE_LOG);

        rules.forEach((rule) -> {
            // A rule rejected by skipRuleForNSX adds only a log message and contributes no groups,
            // services or managers.
            if (!RuleGeneratorHelper.skipRuleForNSX(rule)) {

                final String ruleName = rule.getName();
                Set<GeneratedRule.Entity> srcDestEntities = new HashSet<>();
                Set<String> srcDestMks = new HashSet<>();
                Set<String> emptySrcDestRefs = new HashSet<>();
                // Collecting into a set keeps an entity that is both source and destination only
                // once.
                srcDestEntities.addAll(rule.sources);
                srcDestEntities.addAll(rule.destinations);
                logger.info("rule {} src dest entities {}", rule, srcDestEntities);
                srcDestEntities.forEach((entity) -> {
                    logger.info("entity ref, entity id {} {}", entity.ref, entity.id);

                    if (entity != null) {
                        if (entity.ref != null) {
                            String entityMkStr = entity.ref.getModelKey();
                            // A ref whose model key is null or empty is ignored, with no message.
                            if (NullOrEmpty.isFalse(entityMkStr)) {
                                ModelKey mk = ModelKey.create(entityMkStr);

                                // Arkin groups get their managers later, once their VMs are
                                // resolved, so they are not checked for a manager here.
                                if (isArkinGroupType(mk)) {
                                    arkinGroupModelKeys.add(mk);
                                    ruleArkinGroupMksMap.put(rule, entityMkStr);
                                } else {
                                    // If the entity doesnt have a manager, that source/destination would be excluded from rules, we
                                    // would also log a message about that specific group.
                                    String manager = sgMkManagerNameMap.get(entityMkStr);
                                    if (manager != null) {
                                        srcDestMks.add(entityMkStr);
                                        ruleManagerSetMap.put(ruleName, manager);
                                    } else {
                                        ruleGenLogMessageList.add(String.format("%s omitted because %s (%s) has no assigned manager", ruleName, entity.ref.name, entityMkStr));
                                    }
                                }
                            }
                        } else {
                            // An entity without a ref is tracked by id and later receives all
                            // managers of its rule.
                            emptySrcDestRefs.add(entity.id);
                        }
                    }
                });

                // Collect the rule's source/destination keys when more than one manager is associated with the rule
                if (ruleManagerSetMap.get(ruleName).size() > 1) {
                    allSrcDestMks.addAll(srcDestMks);
                }

                // Populate managers for source/destination entities w.r.t the current rule
                srcDestMks.forEach(srcDestMk -> {
                    ruleManagerSetMap.get(ruleName).forEach(
                            manager -> {
                                if (!manager.equals(sgMkManagerNameMap.get(srcDestMk))) {
                                    srcDestManagerMap.put(srcDestMk, manager);
                                }
                            }
                    );
                });

                emptySrcDestRefIds.addAll(emptySrcDestRefs);
                emptySrcDestRefs.forEach(id -> srcDestManagerMap.putAll(id, ruleManagerSetMap.get(ruleName)));

                // A service for every protocol and port of the rule
                for (String protocol : rule.protocols) {
                for (String port : rule.ports) {
                    Pair servicePair = Pair.of(protocol, port);
                    protocolPortPairSet.add(servicePair);
                    serviceRuleMap.put(servicePair, rule);
                }
                }
            } else {
                ruleGenLogMessageList.add(String.format("Rule %s has been omitted - unsupported group type of source/destination.", rule.getName()));
            }
        });

        protocolPortPairList.addAll(protocolPortPairSet);
        logger.debug("protocol pair set :{}", protocolPortPairSet);
        srcDestList.addAll(allSrcDestMks);
        // Ref-less ids are added after the group keys, and both come in set iteration order.
        srcDestList.addAll(emptySrcDestRefIds);

        logger.info("empty src dest ref :{}", emptySrcDestRefIds);
        logger.debug("src dest list :{}", srcDestList);

        // Get membership for Arkin groups
        Set<ModelKey> vmMks = new HashSet<>();

        Map<String, String> arkinGrpMkParentName = new HashMap<>();
        arkinGroupFetchTime = Clock.instance().getCurrentTimeMillis();

        // A failing batch is logged and skipped, so its groups have no VM list and no VM-derived
        // managers.
        CommonUtils.batchIterate(arkinGroupModelKeys, ARKIN_GROUP_BATCH_SIZE, (batch) -> {
            try {
                List<ArkinGroup> arkGrpList =
                        ArkinGroupUtils.fetchDenormObjects(resourceManager.getConfigStore(), batch, arkinGroupFetchTime);

                arkGrpList.forEach(arkinGroup -> {
                    List<ModelKey> vmModelKeyList = PlanUtils.getModelKeyList(arkinGroup.getTranslatedVirtualMembersList());
                    vmMks.addAll(vmModelKeyList);
                    arkinVmMksMap.put(arkinGroup.getModelKey(), vmModelKeyList);
                    // Only tier groups record their parent's name, which is used to prefix names
                    // later.
                    if ((ModelKey.create(arkinGroup.getModelKey())).getObjectType() == ObjectType.ARKIN_TIER_VALUE) {
                        arkinGrpMkParentName.put(arkinGroup.getModelKey(), arkinGroup.getGroupDef().getParent().getName());
                    }
                });

            } catch (Exception e) {
                logger.error("Error : {}, {}", e, e.getStackTrace());
            }
        });

        logger.debug("arkin vm mks map :{}", arkinVmMksMap);

        // Nulls and non-VM members are dropped before the cap is checked; arkinVmMksMap still
        // holds the unfiltered lists.
        Set<ModelKey> filteredVmMks = vmMks.stream().filter(modelKey -> modelKey != null && modelKey.getObjectType() == ObjectType.VM.getNumber()).collect(Collectors.toSet());
        if (filteredVmMks.size() > MAX_VMS_SUPPORTED) {
            throw new ArtifactGeneratorException("Too many vms in arkin groups", ErrorCodes.RulesExportErrorCode.VMS_EXCEEDED);
        }

        //Get the VM and VC manager mkeys
        Iterable<VirtualMachineData> virtualMachineDataList =
                new SessionUtils(session).<VirtualMachineData>getEntities(filteredVmMks, BaseCoreEntity.PropertyName._canonical.name()).get();
        Set<ModelKey> vnicMks = new HashSet<>();
        Set<ModelKey> vcMks = new HashSet<>();

        //Use the VC MKS, to get the NSX mks for the look up map
        virtualMachineDataList.forEach((virtualMachineData) -> {
            vcMks.add(virtualMachineData.getManager().getModelKey());
            vmMkVmDataMap.put(virtualMachineData.getModelKey(), virtualMachineData);
            virtualMachineData.getVnics().forEach((vnic) -> vnicMks.add(vnic.getModelKey()));
        });

        // Maps each vCenter key to its NSX manager; VMs whose vCenter has no entry add no manager.
        Map<ModelKey, BaseManager> vcMkNSMap = new VmwareUtils(session).getNSXForVC(session, vcMks);

        Iterable<Vnic> vnics = new SessionUtils(session).<Vnic>getEntities(vnicMks, BaseCoreEntity.PropertyName._canonical.name()).get();

        DomainUtils eipService = new DomainUtils(customerId, session);

        vnics.forEach(vnic -> {
            eipService.getIpEntitiesForNic(vnic.getModelKey()).values().forEach(entity -> vnicMkIpEntMkSetMap.put(vnic.getModelKey().toString(), entity.toString()));
            vnic.getIpAddresses().forEach(ipAddress -> vnicMkIpsetMap.put(vnic.getModelKey().toString(), ipAddress.getIpAddress()));
        });

        // An arkin group's managers are the NSX managers of its VMs' vCenters; a group with no
        // resolved VM gets none here.
        arkinVmMksMap.forEach((arkinGroupmk, modelKeys) -> modelKeys.forEach(modelKey -> {
            if (vmMkVmDataMap.get(modelKey) != null) {
                BaseManager nsxManager = vcMkNSMap.get(vmMkVmDataMap.get(modelKey).getManager().getModelKey());

                if (nsxManager != null) {
                    logger.info("manager = {} for key {} of {}", nsxManager.getName(), modelKey.getKey(), arkinGroupmk);
                    arkingrpManagerSetMap.put(arkinGroupmk, nsxManager.getName());
                }
            }
        }));

        /**
         * Prefix arkin group names with the name of their parent group, reusing the name already given to an entity.
         */

        Map<GeneratedRule.Entity, String> entitiesNameMapping = new HashMap<>();

        // Each entity is prefixed once: a tier named "db" with parent "shop" becomes "shop-db".
        // When an equal entity is met again, it gets the stored name instead of a second prefix.
        ruleArkinGroupMksMap.keySet().forEach(rule -> {
            List<GeneratedRule.Entity> entities = new ArrayList<>();
            entities.addAll(rule.sources);
            entities.addAll(rule.destinations);
            entities.forEach((entity -> {
                if (entity != null) {
                    if (entity.ref != null) {
                        if (arkinGrpMkParentName.containsKey(entity.ref.getModelKey()) && !entitiesNameMapping.containsKey(entity)) {
                            entity.ref.setName(arkinGrpMkParentName.get(entity.ref.getModelKey()) + "-" + entity.ref.name);
                            entitiesNameMapping.put(entity, entity.ref.getName());
                        } else {
                            if (entitiesNameMapping.get(entity) != null) {
                                entity.ref.setName(entitiesNameMapping.get(entity));
                            }
                        }
                    }
                }
            }));
        });

        // First pass: each rule gains the managers of all its arkin groups, so rule sets are
        // complete before the second pass.
        ruleArkinGroupMksMap.entries().forEach(entry -> {
            GeneratedRule rule = entry.getKey();
            final String arkinGroup = entry.getValue();
            final String ruleName = rule.getName();
            ruleManagerSetMap.putAll(ruleName, arkingrpManagerSetMap.get(arkinGroup));
        });

        // Second pass: each arkin group gains every manager of each rule using it. A group on B in
        // a rule whose other group is on A ends with {A, B}.
        ruleArkinGroupMksMap.entries().forEach(entry -> {
            GeneratedRule rule = entry.getKey();
            final String arkinGroup = entry.getValue();
            final String ruleName = rule.getName();
            arkingrpManagerSetMap.putAll(arkinGroup, ruleManagerSetMap.get(ruleName));

            // Source/destination entities without a ref get the managers of the rule
            Set<GeneratedRule.Entity> entities = new HashSet<>();
            entities.addAll(rule.sources);
            entities.addAll(rule.destinations);

            entities.forEach((entity -> {
                if (entity != null) {
                    if (entity.ref == null) {
                        // Ref-less entities in rules with arkin groups now get the full rule set,
                        // including arkin-derived managers.
                        srcDestManagerMap.putAll(entity.id, ruleManagerSetMap.get(rule.getName()));

                    }
                }
            }));

        });

        // Runs after both arkin passes, so each service is placed on every manager of each rule
        // using it.
        serviceRuleMap.keySet().forEach(service ->
                serviceRuleMap.get(service).forEach(rule -> serviceManagerSetMap.putAll(service, ruleManagerSetMap.get(rule.getName())))
        );

        finalRuleManagerSetMap.putAll(ruleManagerSetMap);

        // Rules with arkin groups have their entry replaced with their current set in
        // ruleManagerSetMap.
        ruleArkinGroupMksMap.keySet().forEach(rule -> {
            Set<String> managers = ruleManagerSetMap.get(rule.getName());
            finalRuleManagerSetMap.removeAll(rule.getName());
            finalRuleManagerSetMap.putAll(rule.getName(), managers);
        });

        logger.debug("arkin manager map :{}", arkingrpManagerSetMap);
        logger.debug("src dest manager map :{}", srcDestManagerMap);
        logger.debug("rule manager map :{}", finalRuleManagerSetMap);
        logger.debug("service manager map :{}", serviceManagerSetMap);

        tracker.stop("pre_process_rules");
        return generatedRuleSet;
    }

    /**
     * Find if the model key representing groups are of 'application" or "tier" type that translates to ARKIN Groups
     */
    private boolean isArkinGroupType(ModelKey mk) {
        Set<ObjectType> arkinGrpTypes = Sets.newHashSet(ObjectType.ARKIN_APPLICATION, ObjectType.ARKIN_TIER);
        // Only ARKIN_APPLICATION and ARKIN_TIER match; the key's numeric type is converted with
        // ObjectType.valueOf.
        return arkinGrpTypes.contains(ObjectType.valueOf(mk.getObjectType()));
    }

    /**
     * Leaves the produced artifacts unchanged.
     */
    @Override
    public void reprocessArtifacts(ListMultimap<String, Artifact> managerArtifactsMap,
                                   TimeTracker tracker) {
    }

    /**
     * @param rules       list of rules for which artifact is to be generated
     * @param time        time of rule generation
     * @param messages    rule generation messages
     * @param tracker     time tracker object
     * @return returns a list of rule generators.
     */
    private List<? extends EntityArtifactGenerator> getNSXRuleGenerators(List<GeneratedRule> rules, long time, RuleGenMessages messages, int entityBatchSize, TimeTracker tracker) {

        List<EntityArtifactGenerator> generators = new ArrayList<>();

        // Lists.partition gives consecutive views of the rule list, so 12 rules with batch size 5
        // give batches of 5, 5 and 2. Guava requires a positive size.
        List<List<GeneratedRule>> listOfRulesList = Lists.partition(rules, entityBatchSize);
        listOfRulesList.forEach(ruleList -> {
            // Every rule generator shares the same finalRuleManagerSetMap and messages instances.
            generators.add(new NSXRuleGenerator(resourceManager, ruleList, messages, time, finalRuleManagerSetMap, tracker, universalGroups));
        });
        return generators;
    }

    /**
     * @param time     time of rule generation
     * @param messages rule generation messages
     * @param tracker  time tracker object
     * @return returns a list of arkin group generators for NSX
     */
    private List<? extends EntityArtifactGenerator> getNSXArkinGroupGenerators(long time, RuleGenMessages messages, int entityBatchSize, TimeTracker tracker) throws Exception {

        List<EntityArtifactGenerator> generators = new ArrayList<>();
        // Each generator receives the full shared maps, not slices of them, and only its batch of
        // arkin group keys.
        CommonUtils.batchIterate(arkinGroupModelKeys, Math.min(entityBatchSize, ARKIN_GROUP_BATCH_SIZE), (batch) ->
                generators.add(new NSXArkinGroupGenerator(resourceManager, batch, messages, time, arkinVmMksMap, vmMkVmDataMap,
                        arkingrpManagerSetMap, vnicMkIpsetMap, vnicMkIpEntMkSetMap, tracker, universalGroups, arkinGroupFetchTime))
        );
        return generators;
    }

    /**
     * @param time     time of rule generation
     * @param messages rule generation messages
     * @param tracker  time tracker object
     * @return returns a list of NSX security group generators
     */
    private List<? extends EntityArtifactGenerator> getNSXSecurityGroupGenerators(long time, RuleGenMessages messages, int entityBatchSize, TimeTracker tracker, HashMap<String, List<GroupMembers>> groupMembership) {
        List<EntityArtifactGenerator> generators = new ArrayList<>();

        // Each batch mixes security group keys and ref-less ids; the generator tells them apart
        // using emptySrcDestRefIds.
        List<List<String>> listOfSrcDestEntityList = Lists.partition(srcDestList, entityBatchSize);

        listOfSrcDestEntityList.forEach(srcDestMkList -> {
            generators.add(new NSXSecurityGroupGenerator(resourceManager, srcDestMkList, messages, time, srcDestManagerMap, emptySrcDestRefIds, tracker, groupMembership, universalGroups));
        });
        return generators;
    }

    /**
     * @param time     time of rule generation
     * @param messages rule generation messages
     * @param tracker  time tracker object
     * @return returns a list of NSX service generators
     */
    private List<? extends EntityArtifactGenerator> getNSXServiceGenerators(long time, RuleGenMessages messages, int entityBatchSize, TimeTracker tracker) {
        List<EntityArtifactGenerator> generators = new ArrayList<>();

        // Each service batch is looked up in serviceManagerSetMap by its protocol/port pair.
        List<List<Pair<String, String>>> listOProtocolPortPairList = Lists.partition(protocolPortPairList, entityBatchSize);
        listOProtocolPortPairList.forEach(protocolPortPairs -> {
            generators.add(new NSXServiceGenerator(resourceManager, protocolPortPairs, messages, time, serviceManagerSetMap, tracker, universalGroups));
        });
        return generators;
    }

}
