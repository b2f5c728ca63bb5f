/*
 * Turns a generated rule set into manager artifacts in two stages that share this instance's maps.
 * The rules link Kubernetes services with each other or with Others groups. preProcessRules reads
 * every Kubernetes service of the customer from a config-store read session and records each
 * service's name, namespace and cluster. It then groups rules by their two ends and protocol, so
 * that both directions of a flow share one list, builds display labels, and drops rules with an
 * unrecognized Others group. produceArtifacts then splits the rules and the labelled entities into
 * batches and runs one ServiceRuleGenerator and one ServiceLabelGenerator per batch through
 * ArtifactGenerationService. The maps are filled only by preProcessRules, so it has to run first
 * for the generators to get any data.
 */
package com.pelvanix.programs.plan.rules;

import com.google.common.base.Preconditions;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.kubernetes.KubernetesService;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.utils.DomainUniqueIdService;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Artifact Generator for Service Rules
 */

public class ServiceArtifactGenerator extends AbstractArtifactGenerator {

    private static final Logger logger = LoggerFactory.getLogger(ServiceArtifactGenerator.class);
    /**
     * Namespace model key per service model key. An entry exists only for services that have both
     * a cluster and a namespace, and it is put before the name lookups, so any key in the
     * namespace name map is also here.
     */
    private final Map<String, ModelKey> serviceMkToNamespaceMkMap = new HashMap<>();
    /**
     * Namespace name per service model key, read from the session. It is missing when a lookup
     * throws, which keeps that service out of the labels built later.
     */
    private final Map<String, String> serviceMkToNamespaceNameMap = new HashMap<>();
    /**
     * Cluster name per service model key; its presence, together with a namespace name, gates the
     * service label.
     */
    private final Map<String, String> serviceMkClusterNameMap = new HashMap<>();
    /**
     * Service name per service model key, used inside every label text built here.
     */
    private final Map<String, String> serviceMkServiceNameMap = new HashMap<>();
    //Key for generated rule map is <SourceServiceMk-destinationServiceMk-protocol>
    private final Map<String, List<GeneratedRule>> keyToGeneratedRuleMap = new HashMap<>();
    /**
     * CIDR ranges per Others group, replaced by the helper's result in each preProcessRules call
     * and handed to every rule generator.
     */
    private Map<String, Set<String>> othersToCidrRangeMap = new HashMap<>();
    /**
     * Filled by putAll from the map above, so it is a separate map object, but its Set values are
     * the same instances as in that map.
     */
    private Map<String, Set<String>> othersToCidrRangeMapDup = new HashMap<>();
    //Key for generated rule map is <SourceEntity-destinationEntity-protocol>, one side being an Others id
    private final Map<String, List<GeneratedRule>> otherToGeneratedRuleMap = new HashMap<>();
    /**
     * Namespace label per service, set only for services at either end of a rule whose two
     * services sit in different namespaces.
     */
    private final Map<String, String> serviceMknamespaceToLabelMap = new HashMap<>();
    /**
     * Service label in the form "Service-<service name>: <namespace name>", e.g. "Service-web:
     * prod" for service web in namespace prod.
     */
    private final Map<String, String> serviceMkToLabelMap = new HashMap<>();
    /**
     * Label per service that talks to a recognized Others group, written by processRule. A service
     * seen with several groups keeps the label from the last rule processed.
     */
    private final Map<String, String> serviceMkToOthersLabelMap = new HashMap<>();
    /**
     * Single message holder: preProcessRules appends container log lines to it, every generator
     * receives it, and produceArtifacts returns it.
     */
    private final RuleGenMessages messages = new RuleGenMessages();
    /**
     * Service model keys and Others ids to label, in first-seen order. It may hold duplicates and
     * is de-duplicated only when label batches are made. No map or list here is ever cleared, so a
     * second preProcessRules call on this instance adds to the first call's data.
     */
    private final List<String> srcDestList = new ArrayList<>();


    public ServiceArtifactGenerator(ResourceManager resourceManager, DomainUniqueIdService domainUniqueIdService) {
        super(resourceManager, domainUniqueIdService);

    }

    /**
     * Reads the service inventory as of the given time and fills the instance maps. It then
     * removes the rules that cannot be generated from the set's rule list in place and returns the
     * same set object.
     */
    @Override
    GeneratedRuleSet preProcessRules(GeneratedRuleSet generatedRuleSet,
                                     int customerId, long time, TimeTracker tracker) throws Exception {

        logger.info("In pre-process rules for Container Artifact Generator");

        List<GeneratedRule> rules = generatedRuleSet.getRules();
        List<GeneratedRuleSet.GeneratedGroupMembershipMap> generatedGroupMembershipMaps = generatedRuleSet.getGroupMembershipMap();
        tracker.start("pre_process_rules");
        // All reads in this method go through this session, so names and entities reflect the
        // config store as of time.
        IReadSession session = SessionFactory.getInstance().getReadSession(resourceManager.getConfigStore(), time);
        List<String> ruleGenLogMessageList = messages.getMessageList(RuleGenMessages.MessageType.CONTAINER_MESSAGE_LOG);
        SessionUtils sessionUtils = new SessionUtils(session);
        // Reassigns the field rather than adding to it, so rule generators see only this call's
        // groups, while the copy below keeps entries from earlier calls as well.
        othersToCidrRangeMap = RuleGeneratorHelper.processGroupMemebrshipMapForOthers(generatedGroupMembershipMaps, sessionUtils);

        // Separate copy of the map for the label generator
        othersToCidrRangeMapDup.putAll(othersToCidrRangeMap);
        
        Iterable<ModelKey> k8sServiceMks = (Iterable) session
                .getAllModelKeys(customerId, ObjectType.KUBERNETES_SERVICE, BaseCoreEntity.PropertyName._canonical.name()).get();
        Iterable<KubernetesService> k8sServiceEntites = (Iterable) sessionUtils
                .getEntities(k8sServiceMks, BaseCoreEntity.PropertyName._canonical.name()).get();
        Set<ModelKey> k8sClusterMks = Sets.newHashSet();
        List <ModelKey> entitiesToRemovefromRule = new ArrayList<>();

        // Add mapping for all the services
        k8sServiceEntites.forEach(k8sServiceEntity -> {
            String serviceMk = k8sServiceEntity.getModelKey().getKey();
            // A service without a cluster or a namespace gets no map entries. Its key is collected
            // so that RuleGeneratorHelper.removeRules can take out its rules at the end.
            if (k8sServiceEntity.getCluster() != null && k8sServiceEntity.getNamespace() != null) {
                ModelKey clusterMk = k8sServiceEntity.getCluster().getModelKey();
                ModelKey namespaceMk1 = k8sServiceEntity.getNamespace().getModelKey();
                // Store the Namespace MK and the corresponding service MK for future reference
                serviceMkServiceNameMap.put(serviceMk, k8sServiceEntity.getName());
                serviceMkToNamespaceMkMap.put(serviceMk, namespaceMk1);
                k8sClusterMks.add(clusterMk);
                // If a name lookup throws, the error is logged and the loop continues. A failed
                // cluster lookup stores neither name; a failed namespace lookup stores only the
                // cluster name. Either way the service gets no service or namespace label.
                try {
                    serviceMkClusterNameMap.put(serviceMk,
                            (String) session.retrieve(clusterMk, BaseCoreEntity.PropertyName._name.name()).get());
                    serviceMkToNamespaceNameMap.put(serviceMk,
                            (String) session.retrieve(namespaceMk1, BaseCoreEntity.PropertyName._name.name()).get());
                } catch (Exception e) {
                    logger.error("Error while getting info for service {}", serviceMk);
                } 
            } else {
                logger.error("Cluster or namespace is not set for service {}",k8sServiceEntity.getName() );
                entitiesToRemovefromRule.add(k8sServiceEntity.getModelKey());
            }
        });

        // Getting data from Config Store
        List<Pair<ModelKey, String>> mkNameList = ConfigStoreUtils.getNamesForKeys(k8sClusterMks, time,
                resourceManager.getConfigStore());
        Map<String, String> mkNameMap = Maps.newHashMap();
        mkNameList.forEach(pair -> mkNameMap.put(pair.getLeft().getKey(), pair.getRight()));

        // Storing Distinct Namespace in the set
        Iterable<ModelKey> namespaceMk = serviceMkToNamespaceMkMap.values();
        Set<ModelKey> uniqueNamespaceMk = Sets.newHashSet(namespaceMk);

        // Extracting Namespace Name for a unique Namespace MK
        List<Pair<ModelKey, String>> mkNamespaceNameList = ConfigStoreUtils.getNamesForKeys(uniqueNamespaceMk, time,
                resourceManager.getConfigStore());
        Map<String, String> mkNamespaceNameMap = Maps.newHashMap();
        mkNamespaceNameList
                .forEach(pair -> mkNamespaceNameMap.put(pair.getLeft().getKey(), pair.getRight()));

        // Creating a <Key, Value> of Rule for a unique Src,Destination, Service MK and Protocol
        List<GeneratedRule> rulesToRemove = new ArrayList<>();
        rules.forEach(rule -> {

            // Rules the helper does not skip are service-to-service rules handled here; all others
            // involve an Others group and go to the else branch.
            if (!RuleGeneratorHelper.skipRuleForContainer(rule)) {
                // A rule with more than one source or destination throws IllegalArgumentException,
                // which ends the whole pre-processing call.
                Preconditions.checkArgument(rule.sources.size() == 1,
                        "Source size in rule is greater than 1");
                Preconditions.checkArgument(rule.destinations.size() == 1,
                        "Destination size in rule is greater than 1");
                Set<GeneratedRule.Entity> srcEntites = new HashSet<>(rule.sources);
                Set<GeneratedRule.Entity> destEntites = new HashSet<>(rule.destinations);

                String sourceServiceMk = null;
                String destServiceMk = null;

                // Adding the source service mk
                for (GeneratedRule.Entity srcEntity : srcEntites) {
                    if (srcEntity != null && srcEntity.ref != null
                            && NullOrEmpty.isFalse(srcEntity.ref.getModelKey())) {
                        sourceServiceMk = srcEntity.ref.getModelKey();
                        // Entries are appended for every rule, so a service used by several rules
                        // appears several times in this list.
                        srcDestList.add(sourceServiceMk);
                    }
                }

                // Adding the destination service mk
                for (GeneratedRule.Entity desEntity : destEntites) {
                    if (desEntity != null && desEntity.ref != null
                            && NullOrEmpty.isFalse(desEntity.ref.getModelKey())) {
                        destServiceMk = desEntity.ref.getModelKey();
                        srcDestList.add(destServiceMk); 
                    }
                }

                // Only the first protocol of the rule is used
                String protocol = rule.protocols.iterator().next();

                // Reversed key, to find an existing rule for the opposite direction
                String key = String.format("%s-%s-%s", destServiceMk, sourceServiceMk, protocol);

                // A rule joins the list of the opposite direction if one exists, otherwise the
                // list of its own direction. Example: A to B over tcp first creates "A-B-tcp". A
                // later B to A over tcp builds the reversed key "A-B-tcp", finds it and is
                // appended there, so both directions share one list whose first rule is A to B.
                if (!keyToGeneratedRuleMap.containsKey(key)
                        || keyToGeneratedRuleMap.get(key) == null) {
                    keyToGeneratedRuleMap
                            .computeIfAbsent(String.format("%s-%s-%s", sourceServiceMk, destServiceMk, protocol),
                                    k -> new ArrayList<>()).add(rule);
                } else {
                    List<GeneratedRule> value = keyToGeneratedRuleMap.get(key);
                    value.add(rule);
                }
                
                // Label for both the entities, it could be either source or destination entity.
                if (serviceMkClusterNameMap.containsKey(sourceServiceMk) 
                        && (serviceMkToNamespaceNameMap.containsKey(sourceServiceMk))   ) {
                    
                    serviceMkToLabelMap.put(sourceServiceMk, String.format("%s%s: %s", "Service-", serviceMkServiceNameMap.get(sourceServiceMk), 
                            serviceMkToNamespaceNameMap.get(sourceServiceMk)));                                    
                } else {
                    logger.error("serviceMkClusterNameMap or serviceMkToNamespaceNameMap does not contain source service mk");
                }
                
                // Label for both the entities, it could be either source or destination entity.
                if (serviceMkClusterNameMap.containsKey(destServiceMk) 
                        && serviceMkToNamespaceNameMap.containsKey(destServiceMk) ) {
                    
                    serviceMkToLabelMap.put(destServiceMk, String.format("%s%s: %s", "Service-", serviceMkServiceNameMap.get(destServiceMk),
                            serviceMkToNamespaceNameMap.get(destServiceMk)) );                                     
                } else {
                    logger.error("serviceMkClusterNameMap or serviceMkToNamespaceNameMap does not contain destination service mk");
                }
           

                // If a rule if coming from different namespace,Add namespace label to both source and destination 
                if (serviceMkToNamespaceNameMap.containsKey(sourceServiceMk) 
                        && serviceMkToNamespaceNameMap.containsKey(destServiceMk)
                        && !serviceMkToNamespaceMkMap.get(sourceServiceMk).getKey().equals(serviceMkToNamespaceMkMap.get(destServiceMk).getKey()) ) {
                    
                    serviceMknamespaceToLabelMap.put(sourceServiceMk, String.format("%s%s: %s", "Namespace-",
                            serviceMkServiceNameMap.get(sourceServiceMk), serviceMkToNamespaceNameMap.get(sourceServiceMk)));
                    
                    serviceMknamespaceToLabelMap.put(destServiceMk, String.format("%s%s: %s", "Namespace-",
                            serviceMkServiceNameMap.get(destServiceMk), serviceMkToNamespaceNameMap.get(destServiceMk)));
                    
                } else {
                    logger.error("serviceMknamespaceToLabelMap does not contain either source or destination service mk");
                }

                //If Others is source or destination
            } else {
                // For an Others rule the helper gives the Others group id and the service or
                // namespace key at the other end.
                String otherId = RuleGeneratorHelper.getOtherIdFromRule(rule);
                String serviceMk = RuleGeneratorHelper.getNamespaceOrServiceMkForOthers(rule);

                GeneratedRule.Entity source = rule.sources.iterator().next();
                String sourceEntity;
                String destEntity;

                /**
                 * Source is the service if its ref has a model key set, otherwise
                 * the source is the Others entity
                 **/
                if (source != null && source.ref != null && NullOrEmpty
                        .isFalse(source.ref.getModelKey())) {
                    sourceEntity = serviceMk;
                    destEntity = otherId;
                } else {
                    sourceEntity = otherId;
                    destEntity = serviceMk;
                }

                // Only the first protocol of the rule is used
                String protocol = rule.protocols.iterator().next();
                // Reversed key again: flows between a service and an Others group in both
                // directions over one protocol share a single list, as for service pairs.
                String key = String.format("%s-%s-%s", destEntity, sourceEntity, protocol);
                // processRule runs only for a non-null service key. It both records the Others
                // label and reports whether the group id is one it recognizes.
                if ((serviceMk != null) && processRule(otherId, serviceMk)) {

                    logger.info("Others id {} and service mk {} and service name {}",otherId, serviceMk, serviceMkServiceNameMap.get(serviceMk));

                    // The Others id is added once, unlike the service keys of service-to-service
                    // rules.
                    if (!srcDestList.contains(otherId)) {
                        srcDestList.add(otherId);
                    }

                    if (!otherToGeneratedRuleMap.containsKey(key)
                            || otherToGeneratedRuleMap.get(key) == null) {
                        String forwardKey = String.format("%s-%s-%s", sourceEntity, destEntity, protocol);
                        // The service key is added only when this forward key gets its first rule,
                        // so it is listed once per direction and protocol rather than once per
                        // rule.
                        if (otherToGeneratedRuleMap.get(forwardKey) == null) {
                            srcDestList.add(serviceMk);
                        }
                        otherToGeneratedRuleMap
                                .computeIfAbsent(forwardKey, k -> new ArrayList<>()).add(rule);
                    } else {
                        logger.info("Bi-directional flow between src {} and dest {} for protocol {}",
                                rule.destinations.iterator().next(), rule.sources.iterator().next(), protocol);
                        List<GeneratedRule> value = otherToGeneratedRuleMap.get(key);
                        value.add(rule);
                    }
                } else {
                    // Rules with an unrecognized group or no service end are dropped. For
                    // "Others_Internet" a log message records whether it was the dropped rule's
                    // source or destination.
                    if (otherId != null && otherId.equals("Others_Internet")) {
                        if (otherId.equals(sourceEntity)) {
                            ruleGenLogMessageList.add(
                                    String.format("Rule {%s} has special source {%s}", rule.getName(),
                                            "Others_Internet"));
                        } else if (otherId.equals(destEntity)) {
                            ruleGenLogMessageList.add(
                                    String.format("Rule {%s} has special destination {%s}",
                                            rule.getName(), "Others_Internet"));
                        }
                    }
                    rulesToRemove.add(rule);
                }
            }
        });

        logger.info("Service to Others /Label size {}", serviceMkToOthersLabelMap.size());
        // Removing invalid rules from the rules that will be stored as rule artifacts
        generatedRuleSet.getRules().removeAll(rulesToRemove);
       
      // The helper is given the services that lacked a cluster or namespace, and the rules it
      // returns are removed from the set after the dropped Others rules.
      List<GeneratedRule> rulesList = RuleGeneratorHelper.removeRules(generatedRuleSet, entitiesToRemovefromRule);
      generatedRuleSet.getRules().removeAll(rulesList);
      return generatedRuleSet;
    }


    /**
     * Records the Others label for the service and returns true when otherId is one of seven
     * recognized group ids. Any other id, including "Others_Internet", returns false and writes
     * nothing. The label takes the form "Service-<service name>-<short code>: <group id>"; service
     * web with group "Physical" gives "Service-web-Phy: Physical". otherId must not be null, since
     * a switch on a null String throws NullPointerException.
     */
    private boolean processRule(String otherId, String serviceMk) {
        logger.info("Others id {} and service mk {} and service name {}",otherId, serviceMk, serviceMkServiceNameMap.get(serviceMk));
        switch (otherId) {
            case "Others":
                serviceMkToOthersLabelMap.put(serviceMk,String.format("%s%s-%s: %s", "Service-", serviceMkServiceNameMap.get(serviceMk),
                        "Oth", "Others"));
                return true;
            case "Others_Physical":
                serviceMkToOthersLabelMap.put(serviceMk,String.format("%s%s-%s: %s", "Service-", serviceMkServiceNameMap.get(serviceMk),
                        "Oth_Phy", "Others_Physical"));
                return true;
            case "Others_Virtual":
                serviceMkToOthersLabelMap.put(serviceMk,String.format("%s%s-%s: %s", "Service-", serviceMkServiceNameMap.get(serviceMk),
                        "Oth_Vir", "Others_Virtual"));
                return true;
            case "Virtual":
                serviceMkToOthersLabelMap.put(serviceMk,String.format("%s%s-%s: %s", "Service-", serviceMkServiceNameMap.get(serviceMk),
                        "Virt", "Virtual"));
                return true;
            case "Physical":
                serviceMkToOthersLabelMap.put(serviceMk,String.format("%s%s-%s: %s", "Service-", serviceMkServiceNameMap.get(serviceMk),
                        "Phy", "Physical"));
                return true;
            case "Shared Physical":
                serviceMkToOthersLabelMap.put(serviceMk,String.format("%s%s-%s: %s", "Service-", serviceMkServiceNameMap.get(serviceMk),
                        "Sha_Phy", "Shared Physical"));
                return true;
            case "Shared Virtual":
                serviceMkToOthersLabelMap.put(serviceMk,String.format("%s%s-%s: %s", "Service-", serviceMkServiceNameMap.get(serviceMk),
                        "Sha_Vir", "Shared Virtual"));
                return true;
        }
        return false;
    }

    /**
     * Builds all generator tasks from the state left by preProcessRules, runs them through
     * ArtifactGenerationService and merges the resulting artifacts into the caller's map.
     */
    @Override
    RuleGenMessages produceArtifacts(GeneratedRuleSet generatedRuleSet, long time,
                            int entityBatchSize, ListMultimap<String, Artifact> managerArtifactsMap, TimeTracker tracker) throws Exception {
        Preconditions.checkNotNull(generatedRuleSet, "rules");
        Preconditions.checkNotNull(managerArtifactsMap, "managerArtifactsMap");
        tracker.start("produce_artifacts");

        ArtifactGenerationService artifactGenerationService = new ArtifactGenerationService();

        List<Callable<ListMultimap<String, Artifact>>> callableList = new ArrayList<>();
        // Rule generators are added before label generators, and both lists use the same batch
        // size.
        callableList.addAll(getContainerRuleGenerators(generatedRuleSet.getRules(), time, messages, entityBatchSize, tracker));
        callableList.addAll(getServiceLabelGenerator(time, messages, entityBatchSize, tracker));


        ListMultimap<String, Artifact> generatedManagerArtifactsMap =
                artifactGenerationService.generateArtifacts(callableList);
        // putAll adds to the caller's multimap and keeps any artifacts it already holds.
        managerArtifactsMap.putAll(generatedManagerArtifactsMap);
        tracker.stop("produce_artifacts");
        // Returns the same messages object that preProcessRules wrote to and the generators
        // received.
        return messages;
    }

    @Override
    void reprocessArtifacts(ListMultimap<String, Artifact> managerArtifactsMap, TimeTracker tracker) {

    }

    /**
     * Makes one ServiceRuleGenerator per batch of rules; all generators share the name maps and
     * the CIDR map by reference.
     */
    private List<? extends EntityArtifactGenerator> getContainerRuleGenerators(
            List<GeneratedRule> rules, long time, RuleGenMessages messages, int entityBatchSize,
            TimeTracker tracker) {

        List<EntityArtifactGenerator> generators = new ArrayList<>();

        // Lists.partition needs entityBatchSize above zero, otherwise Guava throws
        // IllegalArgumentException. Five rules with size 2 give batches of 2, 2 and 1.
        List<List<GeneratedRule>> listOfRulesList = Lists.partition(rules, entityBatchSize);
        // Each generator gets the entries of the shared maps whose first rule is in its batch, so
        // that the policies of each pair of ends are made once.
        listOfRulesList.forEach(
                ruleList -> {
                    // The batch is copied into a HashSet so the membership test per map entry is a
                    // hash lookup. Every list in the rule maps gets a rule when created, so get(0)
                    // always has an element. Maps.filterValues returns live views of the shared
                    // maps, not copies.
                    Set<GeneratedRule> batch = new HashSet<>(ruleList);
                    generators.add(new ServiceRuleGenerator(resourceManager, messages, time,
                        serviceMkToNamespaceNameMap, serviceMkClusterNameMap, serviceMkServiceNameMap,
                        Maps.filterValues(keyToGeneratedRuleMap, pairRules -> batch.contains(pairRules.get(0))),
                        Maps.filterValues(otherToGeneratedRuleMap, pairRules -> batch.contains(pairRules.get(0))),
                        othersToCidrRangeMap, tracker));
                });
        return generators;
    }

    /**
     * Makes one ServiceLabelGenerator per batch of entity keys, all sharing the same label maps.
     */
    private Collection<? extends Callable<ListMultimap<String, Artifact>>> getServiceLabelGenerator(
            long time, RuleGenMessages messages, int entityBatchSize, TimeTracker tracker) {

        // A LinkedHashSet removes duplicates from srcDestList while keeping first-seen order. For
        // example, [s1, s2, s1, Others] becomes [s1, s2, Others], which with batch size 2 gives
        // [s1, s2] and [Others].
        List<EntityArtifactGenerator> generators = new ArrayList<>();

        // The label entities are split the same way, one ServiceLabelGenerator per batch. Each
        // entity is in one batch only, so no two generators label it.
        List<List<String>> listOfSrcDestEntityList = Lists.partition(new ArrayList<>(new LinkedHashSet<>(srcDestList)),
                entityBatchSize);
        listOfSrcDestEntityList.forEach(srcDestMkList -> generators
                .add(new ServiceLabelGenerator(resourceManager, srcDestMkList, messages, time, serviceMkClusterNameMap, serviceMkServiceNameMap,
                        serviceMkToNamespaceNameMap, serviceMkToLabelMap, serviceMknamespaceToLabelMap, serviceMkToOthersLabelMap, 
                        othersToCidrRangeMapDup, tracker)));
        return generators;
    }
}
