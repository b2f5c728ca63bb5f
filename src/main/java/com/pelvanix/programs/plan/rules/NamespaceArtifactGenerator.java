/*
 * Prepares container rules for one customer and then spreads artifact generation over per-batch
 * rule and label generators. preProcessRules must run first. It loads every Kubernetes namespace
 * with its name and cluster name, groups each rule with its reverse-direction twin under a
 * src-dest-protocol key, and gathers the namespace and Others keys that need labels. It also drops
 * rules whose Others id is unsupported or whose namespace has no readable cluster.
 * produceArtifacts then reads the maps and list filled there, splits rules and label keys into
 * batches of entityBatchSize, and merges the generators' artifacts into the caller's multimap.
 * Every generator writes into this instance's single RuleGenMessages, which produceArtifacts
 * returns.
 */
package com.pelvanix.programs.plan.rules;

import com.google.common.base.Preconditions;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.kubernetes.KubernetesNamespace;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.utils.DomainUniqueIdService;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NamespaceArtifactGenerator extends AbstractArtifactGenerator {

    private static final Logger logger = LoggerFactory.getLogger(NamespaceArtifactGenerator.class);

    /**
     * Namespace model key to the name of its cluster; it holds only namespaces whose cluster
     * lookup succeeded.
     */
    private final Map<String, String> namespaceMktoClusterNameMap = new HashMap<>();
    private final Map<String, String> namespaceMkToNamespaceNameMap = new HashMap<>();
    /**
     * Namespace model key to its label text "Namespace-<name>: <cluster>", filled only for
     * namespaces that appear as both ends are known in a kept namespace rule.
     */
    private final Map<String, String> namespaceMkToLabelMap = new HashMap<>();
    /**
     * Grouping key "src-dest-protocol" to the rules between those namespaces; a reverse-direction
     * rule joins the list of the direction seen first, so the first rule in each list fixes its
     * key.
     */
    private final Map<String,List<GeneratedRule>> keyToGeneratedRuleMap = new HashMap<>();
    /**
     * Replaced in preProcessRules by the result built from the group membership maps; this map
     * object goes to the rule generators.
     */
    private Map<String, Set<String>> othersToCidrRangeMap = new HashMap<>();
    /**
     * Gets the entries of othersToCidrRangeMap through putAll in preProcessRules, and this
     * separate map object goes to the label generators.
     */
    private Map<String, Set<String>> othersToCidrRangeMapDup = new HashMap<>();
    private final Map<String,List<GeneratedRule>> otherToGeneratedRuleMap = new HashMap<>();
    private final RuleGenMessages messages = new RuleGenMessages();
    /**
     * Namespace and Others keys to label, in rule order; namespace keys may repeat here and are
     * reduced to one each when batched.
     */
    private final List<String> srcDestList = new ArrayList<>();

    public NamespaceArtifactGenerator(ResourceManager resourceManager, DomainUniqueIdService domainUniqueIdService) {
        super(resourceManager, domainUniqueIdService);
    }


    /**
     * Fills this instance's maps and srcDestList from the rule set and returns the same set with
     * unsupported rules removed; nothing is cleared first, so a second call adds to the state of
     * the first.
     */
    @Override
    GeneratedRuleSet preProcessRules(GeneratedRuleSet generatedRuleSet, int customerId, long nowInMillis, TimeTracker tracker)
            throws Exception {
        logger.info("In pre-process rule for Namespace and generated rule set size {}", generatedRuleSet.getRules().size());
        List<GeneratedRuleSet.GeneratedGroupMembershipMap> generatedGroupMembershipMaps = generatedRuleSet.getGroupMembershipMap();
        List<GeneratedRule> rules = generatedRuleSet.getRules();
        List<GeneratedRule> rulesToRemove = new ArrayList<>();
        IReadSession session =
                SessionFactory.getInstance().getReadSession(resourceManager.getConfigStore(), nowInMillis);
        List<String> ruleGenLogMessageList = messages.getMessageList(RuleGenMessages.MessageType.CONTAINER_MESSAGE_LOG);
        SessionUtils sessionUtils = new SessionUtils(session);
        //get all the Others entities mapped to list of ip addresses
        othersToCidrRangeMap = RuleGeneratorHelper.processGroupMemebrshipMapForOthers(generatedGroupMembershipMaps, sessionUtils);
        // putAll adds to the existing map and keeps earlier entries, unlike the plain reassignment
        // just above.
        othersToCidrRangeMapDup.putAll(othersToCidrRangeMap);
        // Both lookups block on get(), so every namespace of the customer is loaded before any
        // rule is examined.
        Iterable<ModelKey> namespaceMks = (Iterable<ModelKey>) session.getAllModelKeys(customerId, ObjectType.KUBERNETES_NAMESPACE,
                BaseCoreEntity.PropertyName._canonical.name()).get();
        Iterable<KubernetesNamespace> namespaceEntites = (Iterable<KubernetesNamespace>) sessionUtils
                .<KubernetesNamespace>getEntities(namespaceMks, BaseCoreEntity.PropertyName._canonical.name()).get();

        List<ModelKey> entitiesToRemovefromRule = new ArrayList<>();
        //get the cluster name where namespace is present
        namespaceEntites.forEach(namespaceEntity -> {
            ModelKey namespaceMk = namespaceEntity.getModelKey();
            String namespaceName = namespaceEntity.getName();
            namespaceMkToNamespaceNameMap.put(namespaceMk.getKey(), namespaceName);
            // A namespace with no cluster, or whose cluster name cannot be read, still gets its
            // name entry but no cluster entry, and is listed so that its rules are removed at the
            // end.
            if (namespaceEntity.getCluster() != null) {
                ModelKey namespaceClusterMk = namespaceEntity.getCluster().getModelKey();
                try {
                    namespaceMktoClusterNameMap.put(namespaceMk.getKey(), (String) session.retrieve(namespaceClusterMk,
                            BaseCoreEntity.PropertyName._name.name()).get());
                } catch (Exception e) {
                    entitiesToRemovefromRule.add(namespaceMk);
                    logger.error("Error in fetching cluster name for cluster {} and namespace {}", namespaceClusterMk, namespaceMk, e);
                }
            } else {
                entitiesToRemovefromRule.add(namespaceMk);
                logger.error("Cluster is not set for namespace {}", namespaceName);
            }
        });


        logger.info("Size of namespaceToNameMap {} and namespaceToClusterMap {}", namespaceMkToNamespaceNameMap.size(),
                namespaceMktoClusterNameMap.size());
        //get the list of namespaces for src and dest
        //get the correct direction of flow for rules
        //get the label information of namespace - will be used for rule and label artifacts
        rules.forEach(rule -> {
                // Rules that skipRuleForContainer flags are handled as Others rules in the else
                // branch; all other rules are treated as namespace-to-namespace.
                if(!RuleGeneratorHelper.skipRuleForContainer(rule))
                {
                    // Grouping and labelling assume exactly one source and one destination; any
                    // other count, zero included, fails the whole pre-process with
                    // IllegalArgumentException.
                    Preconditions.checkArgument(rule.sources.size()==1,"Source size in rule is greater than 1");
                    Preconditions.checkArgument(rule.destinations.size()==1,"Destination size in rule is greater than 1");
                    Set<GeneratedRule.Entity> srcEntites = new HashSet<>(rule.sources);
                    Set<GeneratedRule.Entity> destEntites = new HashSet<>(rule.destinations);
                    String sourceNamespaceMk = null;
                    String destNamespaceMk = null;
                    // If an end has no model key its variable stays null, and the grouping key
                    // built below then contains the text "null".
                    for (GeneratedRule.Entity srcEntity : srcEntites) {
                        if(srcEntity != null && srcEntity.ref!= null && NullOrEmpty.isFalse(srcEntity.ref.getModelKey())) {
                            sourceNamespaceMk = srcEntity.ref.getModelKey();
                            srcDestList.add(sourceNamespaceMk);
                        }
                    }

                    for (GeneratedRule.Entity desEntity : destEntites) {
                        if(desEntity != null && desEntity.ref!= null && NullOrEmpty.isFalse(desEntity.ref.getModelKey())) {
                            destNamespaceMk = desEntity.ref.getModelKey();
                            srcDestList.add(destNamespaceMk);
                        }
                    }
                    String protocol = rule.protocols.iterator().next();
                    // The reverse key is tried first: if a TCP rule from A to B is stored under
                    // "A-B-TCP", a later B-to-A rule builds "A-B-TCP" here and joins that list
                    // instead of opening "B-A-TCP".
                    String key = String.format("%s-%s-%s", destNamespaceMk, sourceNamespaceMk, protocol);

                    if(keyToGeneratedRuleMap.containsKey(key) && keyToGeneratedRuleMap.get(key) != null) {
                        logger.info("Bi-directional flow between src {} and dest {} for protocol {}",
                                rule.destinations.iterator().next(), rule.sources.iterator().next(), protocol);
                        List<GeneratedRule> value = keyToGeneratedRuleMap.get(key);
                        value.add(rule);
                    } else {
                        keyToGeneratedRuleMap.computeIfAbsent(String.format("%s-%s-%s", sourceNamespaceMk, destNamespaceMk,
                                protocol), k -> new ArrayList<>()).add(rule);
                    }

                    logger.info("Creating label information");
                    //Create labels for all communicating namespaces
                    if(namespaceMkToNamespaceNameMap.containsKey(sourceNamespaceMk) && namespaceMkToNamespaceNameMap.containsKey(destNamespaceMk))
                    {
                        // A rule inside one namespace needs only a single label entry.
                        if (sourceNamespaceMk!=null && sourceNamespaceMk.equals(destNamespaceMk)) {
                            // Namespace "web" in cluster "prod" gets "Namespace-web: prod"; a
                            // namespace without a cluster entry shows "null" after the colon.
                            namespaceMkToLabelMap.put(sourceNamespaceMk, String.format("%s%s: %s", "Namespace-",
                                    namespaceMkToNamespaceNameMap.get(sourceNamespaceMk), namespaceMktoClusterNameMap.get(sourceNamespaceMk)));
                        } else if(sourceNamespaceMk!=null && destNamespaceMk!=null) {
                            namespaceMkToLabelMap.put(sourceNamespaceMk, String.format("%s%s: %s", "Namespace-",
                                    namespaceMkToNamespaceNameMap.get(sourceNamespaceMk),
                                    namespaceMktoClusterNameMap.get(sourceNamespaceMk)));
                            namespaceMkToLabelMap.put(destNamespaceMk, String.format("%s%s: %s", "Namespace-",
                                    namespaceMkToNamespaceNameMap.get(destNamespaceMk),
                                    namespaceMktoClusterNameMap.get(destNamespaceMk)));
                        } else {
                            logger.error("Source or destination namespace is null");
                        }
                    }

                }
                else
                {
                    // For Others rules the helper supplies the Others id and the namespace or
                    // service key, and the source's model key decides which side is the namespace:
                    // a source with a key is the namespace end, otherwise the Others id is the
                    // source.
                    String otherId = RuleGeneratorHelper.getOtherIdFromRule(rule);
                    String namespaceMk = RuleGeneratorHelper.getNamespaceOrServiceMkForOthers(rule);
                    GeneratedRule.Entity source = rule.sources.iterator().next();
                    String sourceEntity;
                    String destEntity;
                    if(source != null && source.ref!= null && NullOrEmpty.isFalse(source.ref.getModelKey())){
                        sourceEntity = namespaceMk;
                        destEntity = otherId;
                    } else {
                        sourceEntity = otherId;
                        destEntity = namespaceMk;
                    }
                    String protocol = rule.protocols.iterator().next();
                    // Uses the same reverse-key lookup as namespace rules, so both directions
                    // between a namespace and an Others id share one list in
                    // otherToGeneratedRuleMap.
                    String key = String.format("%s-%s-%s", destEntity, sourceEntity, protocol);
                    if(namespaceMk!= null && otherId!= null && processRule(otherId)) {
                        // Each Others id is added to srcDestList only once here, whereas namespace
                        // keys above may repeat.
                        if(!srcDestList.contains(otherId))
                        {
                            srcDestList.add(otherId);
                        }
                        if(otherToGeneratedRuleMap.containsKey(key) && otherToGeneratedRuleMap.get(key)!=null) {
                            logger.info("Bi-directional flow between src {} and dest {} for protocol {}",
                                    rule.destinations.iterator().next(), rule.sources.iterator().next(), protocol);
                            List<GeneratedRule> value = otherToGeneratedRuleMap.get(key);
                            value.add(rule);
                        } else {
                            otherToGeneratedRuleMap.computeIfAbsent(String.format("%s-%s-%s", sourceEntity, destEntity, protocol),
                                    k -> new ArrayList<>()).add(rule);
                        }
                    } else {
                        // As the rules from Others to Others, Other to entity , entity to other
                        // are removed, so we can remove Others label for them
                        if(otherId!=null && otherId.equals("Others_Internet"))
                        {
                            // For Others_Internet the log message records whether it was the
                            // rule's source or its destination; every rule that reaches this
                            // branch is removed, whatever its id.
                            if(otherId.equals(sourceEntity))
                            {
                                ruleGenLogMessageList.add(String.format("Rule {%s} has special source {%s}",
                                        rule.getName(), "Others_Internet"));
                            } else if(otherId.equals(destEntity))
                            {
                                ruleGenLogMessageList.add(String.format("Rule {%s} has special destination {%s}",
                                        rule.getName(), "Others_Internet"));
                            }
                        }
                        // Removal waits until after the loop, since the loop is iterating over
                        // this same rule list.
                        rulesToRemove.add(rule);
                    }
                }
            });
            logger.info("namespaceToName Label Map {}", namespaceMkToLabelMap.size());

           // remove rules with unsupported Others entities
           generatedRuleSet.getRules().removeAll(rulesToRemove);

           // remove rules with no cluster
           List<GeneratedRule> rulesList = RuleGeneratorHelper.removeRules(generatedRuleSet, entitiesToRemovefromRule);
           generatedRuleSet.getRules().removeAll(rulesList);
           // The same rule set object is returned, changed in place.
           return generatedRuleSet;
    }

    /**
     * Exact, case-sensitive match against the seven Others ids that get rules and IP labels; any
     * other id, Others_Internet included, sends the rule to removal.
     */
    private boolean processRule(String otherId) {
        return otherId.equals("Others") ||
                otherId.equals("Others_Physical") ||
                otherId.equals("Others_Virtual") ||
                otherId.equals("Virtual") ||
                otherId.equals("Physical") ||
                otherId.equals("Shared Physical") ||
                otherId.equals("Shared Virtual");
    }

    /**
     * Must follow preProcessRules, whose maps and label list it hands to the generators; rule
     * generators are queued before label generators, all callables go to ArtifactGenerationService
     * in one call, and the merged result is added to managerArtifactsMap.
     */
    @Override
    RuleGenMessages produceArtifacts(GeneratedRuleSet generatedRuleSet, long nowInMillis, int entityBatchSize, ListMultimap<String,
            Artifact> managerArtifactsMap, TimeTracker tracker) throws Exception {
        logger.info("In produce artifacts");
        Preconditions.checkNotNull(generatedRuleSet, "rules");
        Preconditions.checkNotNull(managerArtifactsMap, "managerArtifactsMap");
        tracker.start("produce_artifacts");
        ArtifactGenerationService artifactGenerationService = new ArtifactGenerationService();
        List<Callable<ListMultimap<String, Artifact>>> callableList = new ArrayList<>();
        callableList.addAll(getNamespaceRuleGenerators(generatedRuleSet.getRules(), nowInMillis, messages, entityBatchSize, tracker));
        callableList.addAll(getNamespaceLabelGenerator(nowInMillis, messages, entityBatchSize, tracker));
        ListMultimap<String, Artifact> generatedManagerArtifactsMap = artifactGenerationService.generateArtifacts(callableList);
        managerArtifactsMap.putAll(generatedManagerArtifactsMap);
        tracker.stop("produce_artifacts");
        // Returns this instance's messages, which every generator created here was given and
        // writes into.
        return messages;
    }

    private Collection<? extends Callable<ListMultimap<String, Artifact>>> getNamespaceLabelGenerator(long nowInMillis,
            RuleGenMessages messages, int entityBatchSize, TimeTracker tracker) {
        logger.info("In Namespace label Generator");
        List<EntityArtifactGenerator> generators = new ArrayList<>();
        // The batches hold each key of srcDestList once, so that no two generators label the same
        // key, and need entityBatchSize of at least one. With an empty list, no label generators
        // are created.
        List<List<String>> listOfSrcDestEntityList = Lists.partition(new ArrayList<>(new LinkedHashSet<>(srcDestList)),
                entityBatchSize);
        // Every label generator gets the same namespace and Others maps; only the batch of keys
        // differs.
        listOfSrcDestEntityList.forEach(srcDestMkList -> generators.add(new NamespaceLabelGenerator(resourceManager,
                srcDestMkList,  messages, nowInMillis, namespaceMktoClusterNameMap,
                namespaceMkToNamespaceNameMap, namespaceMkToLabelMap,
                othersToCidrRangeMapDup, tracker)));
        return generators;
    }

    /**
     * The rules are those left after pre-processing; Lists.partition needs a positive
     * entityBatchSize, and an empty rule list yields no generators.
     */
    private Collection<? extends Callable<ListMultimap<String, Artifact>>> getNamespaceRuleGenerators(
            List<GeneratedRule> rules, long nowInMillis,
            RuleGenMessages messages, int entityBatchSize, TimeTracker tracker) {
        logger.info("In Namespace Rule Generator");
        List<EntityArtifactGenerator> generators = new ArrayList<>();
        List<List<GeneratedRule>> listOfRulesList = Lists.partition(rules, entityBatchSize);
        // Each generator gets the entries of the shared maps whose first rule is in its batch, so
        // that the policies of each pair of ends are made once.
        listOfRulesList.forEach(ruleList -> {
            // With batch size 2 and rules r1, r2, r3, the batches are [r1, r2] and [r3]; an entry
            // "A-B-TCP" holding [r2, r3] goes only to the first generator, since r2 is its first
            // rule, and an entry whose first rule was removed in pre-processing falls in no batch.
            Set<GeneratedRule> batch = new HashSet<>(ruleList);
            // Maps.filterValues returns live views of the shared maps, not copies.
            generators.add(new NamespaceRuleGenerator(resourceManager, messages,
                nowInMillis, namespaceMktoClusterNameMap, namespaceMkToNamespaceNameMap,
                Maps.filterValues(keyToGeneratedRuleMap, pairRules -> batch.contains(pairRules.get(0))),
                Maps.filterValues(otherToGeneratedRuleMap, pairRules -> batch.contains(pairRules.get(0))),
                othersToCidrRangeMap,tracker));
        });
        return generators;
    }

    @Override
    void reprocessArtifacts(ListMultimap<String, Artifact> managerArtifactsMap, TimeTracker tracker) {
    }
}
