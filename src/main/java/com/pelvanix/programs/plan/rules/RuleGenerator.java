/*
 * Builds rules from a set of groups and the relations between them, each rule pairing source and
 * destination entities with a protocol and port ranges. It also builds one membership listing for
 * each distinct endpoint. The constructor captures the scope: keys, property bags, direction and
 * node-only mode, which later filtering depends on. generateRules then runs a fixed pipeline:
 * addToRules fills the shared groupMap and creates candidate rules per relation, filterRules keeps
 * those that touch the scope, populateRefs resolves display names asynchronously, and
 * mergePortsForRule folds together rules with the same name and type. Candidates come from
 * port/protocol values stored on each relation or, when a flow store and policy rules exist, from
 * flows the rule matcher reports as unprotected.
 */
package com.pelvanix.programs.plan.rules;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.utils.ByteUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.datacontracts.plan.topology.GraphRequest;
import com.pelvanix.model.core.system.IEntitySource;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.PortInfoHelper;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.denormalized.ArkinPolicyRules;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.Protocol;
import com.pelvanix.model.utils.EntitySource;
import com.pelvanix.plan.MembershipType;
import com.pelvanix.plan2.ExpressionUtils;
import com.pelvanix.plan2.Group;
import com.pelvanix.plan2.Query;
import com.pelvanix.plan2.Relation;
import com.pelvanix.plan2.RelationQueryHelper;
import com.pelvanix.programlibrary.FunctionLibraryQueryParams;
import com.pelvanix.programs.flow.ruleengine.RuleEngine;
import com.pelvanix.programs.flow.ruleengine.RuleMatchHelper;
import com.pelvanix.programs.plan.PlanConstants;
import com.pelvanix.programs.plan.PlanUtils;
import com.pelvanix.programs.plan.ScopeArgs;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.Expression;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.flowstore.FlowConstants;
import com.pelvanix.storage.flowstore.FlowStore;
import com.pelvanix.storage.flowstore.PortProtocolPair;
import com.pelvanix.storage.flowstore.model.MinFlowInfo;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RuleGenerator {

    public static final Logger logger = LoggerFactory.getLogger(RuleGenerator.class);

    /**
     * Key of the scope's parent when that parent has keys, otherwise of the scope itself. Only its
     * customer id is used, to initialise and query the rule matcher.
     */
    private final ModelKey id;
    /**
     * True when there is no second scope argument and the first has a parent. Together with a
     * source key, it makes filterRules keep any rule that touches that key on either side.
     */
    private final boolean nodeOnly;
    /**
     * Marks an edge request. The three filter cases that compare against a property bag apply only
     * when this is set.
     */
    private final boolean edge;
    /**
     * First key of each scope argument, or null when absent. Which of the two is set decides which
     * filter case applies.
     */
    private String sourceKey;
    private String dstKey;
    /**
     * Property bags describing each scope side. They are matched against unreferenced entities
     * when the key for that side is absent.
     */
    private ScopeArgs.PropertyBag propertyBag1;
    private ScopeArgs.PropertyBag propertyBag2;

    /**
     * Upper bound of the scope's time range. It is used both for entity name resolution and for
     * initialising the rule matcher.
     */
    private final long upperboundTs;

    /**
     * Maps group id to group. addToRules fills it before any relation is processed, and
     * getFlowQuery reads it later, so every relation id must resolve here. It is never cleared.
     */
    private final Map<String, Group> groupMap = new HashMap<>();
    private final DataModel dataModel;
    private final FlowToRuleGenerator.Settings settings;
    /**
     * Members per group model key. getGroupMembers uses these instead of a group's own endpoint-IP
     * members when the group is an Arkin group and P2P export is on.
     */
    private final Multimap<String, String> allArkinMembers;

    private final GraphRequest request;
    private final FlowConstants.FlowFilters flowFilter;

    private final SearchUtils searchUtils;

    /**
     * Resolves entity display names as of the scope's upper bound, for populateRefs.
     */
    private final IEntitySource source;
    private final ConfigStore configStore;
    /**
     * When set, a rule may match the scope in either direction, with each side allowed to hold
     * either endpoint.
     */
    private boolean biDirectional = false;
    /**
     * Derived from the request. When true, getFlowQuery rewrites each flow expression through
     * PlanUtils.modify.
     */
    protected final boolean isScopeSelect;
    protected final boolean generateFineGrainedRules;

    /**
     * Loaded once for the class. It supplies the display text stored beside each port range in a
     * rule.
     */
    private static final PortInfoHelper portInfoHelper = PortInfoHelper.get("port_info.configuration");

    public RuleGenerator(
            ScopeArgs args,
            ResourceManager resourceManager,
            boolean edge,
            FlowToRuleGenerator.Settings settings,
            Multimap<String, String> allArkinMembers,
            GraphRequest request,
            FlowConstants.FlowFilters flowFilter,
            boolean generateFineGrainedRules) throws Exception {
        // Each check fails fast with its message. Further down, arg1 must also carry a non-empty
        // key list whenever its parent has no keys.
        Preconditions.checkNotNull(args, "scope args");
        Preconditions.checkNotNull(args.arg1, "scope args arg1");
        Preconditions.checkNotNull(resourceManager, "resource manager");
        Preconditions.checkNotNull(resourceManager.getConfigStore(), "config store");
        Preconditions.checkNotNull(resourceManager.getDataModel(), "data model");
        Preconditions.checkNotNull(request, "request");
        this.request = request;
        this.edge = edge;
        this.configStore = resourceManager.getConfigStore();
        this.dataModel = resourceManager.getDataModel();
        source = new EntitySource(args.upperBound, configStore);

        ScopeArgs.Scope scope = args.arg1;
        biDirectional = args.biDirectional;
        this.propertyBag1 = args.arg1.propertyBag;
        if (args.arg2 != null) {
            this.propertyBag2 = args.arg2.propertyBag;
        }
        // Only the first key of each side is kept; filtering ignores any further keys.
        if (NullOrEmpty.isFalse(args.arg1.key)) {
            this.sourceKey = args.arg1.key.iterator().next();
        }
        if (args.arg2 != null && NullOrEmpty.isFalse(args.arg2.key)) {
            this.dstKey = args.arg2.key.iterator().next();
        }

        nodeOnly = (args.arg2 == null && args.arg1.parent != null);
        // A parent with keys takes precedence. Otherwise scope.key must be non-empty, or get(0)
        // throws.
        if (scope.parent != null && NullOrEmpty.isFalse(scope.parent.key)) {
            this.id = ModelKey.create(scope.parent.key.get(0));
        } else {
            this.id = ModelKey.create(scope.key.get(0));
        }
        // Every Query built in this class takes its result loader from this SearchUtils.
        searchUtils = new SearchUtils(
                resourceManager.getDataModel(),
                resourceManager.getSchema(),
                resourceManager.getConfigStore(),
                resourceManager.getMetricStore(),
                resourceManager.getEsClient(),
                true);

        upperboundTs = args.upperBound;
        this.settings = settings;
        this.allArkinMembers = allArkinMembers;
        this.flowFilter = flowFilter;
        this.isScopeSelect = PlanUtils.isScopeSelect(request);
        this.generateFineGrainedRules = generateFineGrainedRules;
    }

    // This gets filtered rules from the micro seg pairs
    public GeneratedRuleSet generateRules(
            Collection<Group> groups,
            Collection<Relation> relations,
            TimeTracker tracker) throws Exception {

        // Runs addToRules, filterRules, populateRefs and mergePortsForRule in that order.
        // Filtering comes before name lookup, so names are fetched only for rules that survive.
        // Candidates are collected in a HashSet, so a rule equal to one already collected is not
        // added twice.
        Set<GeneratedRule> generatedRules = new HashSet<>();

        // Holds one entry per distinct endpoint entity. addToRules fills it alongside the rules,
        // and it is returned with them.
        List<GeneratedRuleSet.GeneratedGroupMembershipMap> generatedGroupMembershipMapList = Lists.newArrayList();

        addToRules(groups, relations, generatedRules, tracker, generatedGroupMembershipMapList);

        List<GeneratedRule> rules = new ArrayList<>(generatedRules);

        // Each stage is timed under its own key in the tracker.
        tracker.start("filter_rules");
        rules = filterRules(rules);
        tracker.stop("filter_rules");

        populateRefs(rules, tracker);

        tracker.start("merge_ports_for_rule");
        rules = mergePortsForRule(rules);
        tracker.stop("merge_ports_for_rule");
        logger.info("Generated {} rules", rules.size());
        return new GeneratedRuleSet(rules, generatedGroupMembershipMapList);
    }

    /**
     * Groups rule indices by name plus type. Each group with more than one index collapses into
     * the first index its set yields: ports and ranges are unioned, flow counts summed, and
     * related-flow queries OR-ed. Merged-away slots become null and are dropped at the end, so the
     * remaining rules keep their relative order. Example: rules at indices 2 and 5 share a key
     * with counts 10 and 4; index 2 ends with count 14, both port sets, and the query for 2 OR the
     * query for 5.
     */
    private List<GeneratedRule> mergePortsForRule(List<GeneratedRule> rules) {
        SetMultimap<String, Integer> nameRuleSetMap = HashMultimap.create();
        int size = rules.size();
        logger.info("Rules before merging : {}", size);
        for (int i = 0; i < size; ++i) {
            // The type is a set of labels, and its string form is part of the key, so rules whose
            // label sets differ are never merged.
            String key = rules.get(i).getName() + "_" + rules.get(i).getType();
            // Both branches have the same effect, because put on a set multimap also adds the
            // index to that key's set.
            if (nameRuleSetMap.containsKey(key)) {
                nameRuleSetMap.get(key).add(i);
            } else {
                nameRuleSetMap.put(key, i);
            }
        }
        nameRuleSetMap.keySet().forEach(ruleName -> {
            Set<Integer> ruleIndices = nameRuleSetMap.get(ruleName);
            Iterator<Integer> iterator = ruleIndices.iterator();
            if (ruleIndices.size() > 1) {
                int indexToReplace = iterator.next();
                GeneratedRule rule = rules.get(indexToReplace);
                Set<String> ports = new LinkedHashSet<>(rule.ports);
                Set<GeneratedRule.Range> portRanges = new LinkedHashSet<>(rule.portRanges);
                int flowCount = rule.relatedFlows.getCount();
                // Each stored related-flow string is parsed into a Query using the request's start
                // and end, so that the expressions can be combined with OR.
                Query.TimeClause tc = new Query.TimeClause(request.getStart(), request.getEnd(), true);
                Query mergedRuleQuery = new Query(rule.relatedFlows.getQuery(), tc, dataModel, searchUtils.getQueryResultLoader());
                while (iterator.hasNext()) {
                    int idx = iterator.next();
                    GeneratedRule r = rules.get(idx);
                    ports.addAll(r.ports);
                    portRanges.addAll(r.portRanges);
                    flowCount += r.relatedFlows.getCount();
                    Query rQuery = new Query(r.relatedFlows.getQuery(), tc, dataModel, searchUtils.getQueryResultLoader());
                    mergedRuleQuery.setExpression(new Expression.OrExpression(mergedRuleQuery.getExpression(), rQuery.getExpression()));
                    // The slot is nulled rather than removed so that stored indices stay valid
                    // while other keys are still being processed.
                    rules.set(idx, null);
                }

                rule.ports = ports;
                rule.portRanges = portRanges;
                // The merged query is turned back into a string, because RelatedFlows holds its
                // query as a string.
                rule.relatedFlows = new GeneratedRule.RelatedFlows(flowCount, mergedRuleQuery.toString());
                rules.set(indexToReplace, rule);
            }
        });

        // Removes the slots emptied by merging; all other entries keep their order.
        return rules.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Applies the first scope case that fits, in this order: key to key, key to property bag,
     * property bag to key, property bag to property bag, then node-only. If no case fits, every
     * rule is kept. Without biDirectional, a rule passes only if its sources contain the first
     * side and its destinations the second. With it, either side may contain either endpoint. Keys
     * are compared against referenced entities and property bags against unreferenced ones.
     */
    private List<GeneratedRule> filterRules(List<GeneratedRule> rules) throws Exception {
        // Filter rules
        boolean nodeOnlyWithKey = NullOrEmpty.isFalse(sourceKey) && nodeOnly;
        Set<String> keys = new HashSet<>();
        if (nodeOnlyWithKey) {
            keys.add(sourceKey);
            logger.info("Node case : Child + Key {}", keys.size());
        }
        return rules.stream()
                .filter(r -> {
                    // This case applies whether or not edge is set; the three property-bag cases
                    // below require edge.
                    if (NullOrEmpty.isFalse(sourceKey) && NullOrEmpty.isFalse(dstKey)) {
                        logger.info("Edge case (src key -> dst key) : {} {}", sourceKey, dstKey);
                        boolean srcPresent = biDirectional
                                ? find(r.sources, sourceKey) || find(r.sources, dstKey)
                                : find(r.sources, sourceKey);

                        boolean dstPresent = biDirectional
                                ? find(r.destinations, sourceKey) || find(r.destinations, dstKey)
                                : find(r.destinations, dstKey);

                        // Example: keys a and b with biDirectional set. A rule from {a} to {a}
                        // finds a on both sides and passes this test, but is then dropped because
                        // its sources equal its destinations and a differs from b. When both keys
                        // are equal, such self rules are kept.
                        boolean present = srcPresent && dstPresent;
                        // In the bidirectional case, drop rules whose sources
                        // equal their destinations
                        if (biDirectional && !sourceKey.equals(dstKey)
                                && r.sources.equals(r.destinations)) {
                            present = false;
                        }
                        logger.info(
                                "Edge case (src key -> dst key) filtering edge : rule src {} dst {} svc {} present {}",
                                r.sources,
                                r.destinations,
                                r.ports,
                                present);
                        return present;
                    }
                    // The destination side is described only by the second property bag, so it can
                    // match only unreferenced entities that carry a bag.
                    if (NullOrEmpty.isFalse(sourceKey) && NullOrEmpty.isTrue(dstKey) && edge) {
                        logger.info("Edge case (src key -> PB) : {} {}", sourceKey,
                                propertyBag2);
                        boolean srcPresent = biDirectional
                                ? find(r.sources, sourceKey) || find(r.sources, propertyBag2)
                                : find(r.sources, sourceKey);

                        boolean dstPresent = biDirectional
                                ? find(r.destinations, sourceKey) || find(r.destinations, propertyBag2)
                                : find(r.destinations, propertyBag2);

                        boolean present = srcPresent && dstPresent;

                        logger.info(
                                "Edge case (src key -> PB) filtering edge : rule src {} dst {} svc {} present {}",
                                r.sources,
                                r.destinations,
                                r.ports,
                                present);
                        return present;
                    }
                    // Mirrors the case above: the source side is a property bag and the
                    // destination side a key.
                    if (NullOrEmpty.isTrue(sourceKey) && NullOrEmpty.isFalse(dstKey) && edge) {
                        logger.info("Edge case (PB -> dst key) : {} {}", propertyBag1, dstKey);
                        boolean srcPresent = biDirectional
                                ? find(r.sources, propertyBag1) || find(r.sources, dstKey)
                                : find(r.sources, propertyBag1);

                        boolean dstPresent = biDirectional
                                ? find(r.destinations, propertyBag1) || find(r.destinations, dstKey)
                                : find(r.destinations, dstKey);

                        boolean present = srcPresent && dstPresent;

                        logger.info(
                                "Edge case (PB -> dst key) filtering edge : rule src {} dst {} svc {} present {}",
                                r.sources,
                                r.destinations,
                                r.ports,
                                present);
                        return present;
                    }
                    // Both sides are property bags. A bag with no properties outside the skip list
                    // matches any unreferenced entity that has a bag.
                    if (NullOrEmpty.isTrue(sourceKey) && NullOrEmpty.isTrue(dstKey) && edge) {
                        logger.info("Edge case (PB -> PB) : {} {}", propertyBag1, propertyBag2);
                        boolean srcPresent = biDirectional
                                ? find(r.sources, propertyBag1) || find(r.sources, propertyBag2)
                                : find(r.sources, propertyBag1);

                        boolean dstPresent = biDirectional
                                ? find(r.destinations, propertyBag1) || find(r.destinations, propertyBag2)
                                : find(r.destinations, propertyBag2);

                        boolean present = srcPresent && dstPresent;

                        logger.info(
                                "Edge case (PB -> PB) filtering edge : rule src {} dst {} svc {} present {}",
                                r.sources,
                                r.destinations,
                                r.ports,
                                present);
                        return present;
                    }
                    // Node case: a rule passes when the key appears on either side, regardless of
                    // biDirectional.
                    if (nodeOnlyWithKey) {
                        logger.info("Node case : {}", sourceKey);
                        boolean srcPresent = r.sources
                                .stream()
                                .anyMatch(e -> e.ref != null && keys.contains(e.ref.getModelKey()));

                        boolean dstPresent = r.destinations
                                .stream()
                                .anyMatch(e -> e.ref != null && keys.contains(e.ref.getModelKey()));

                        boolean present = (srcPresent) || (dstPresent);

                        logger.info(
                                "filtering for wedge : rule src {} dst {} svc {} present {}",
                                r.sources,
                                r.destinations,
                                r.ports,
                                present);
                        return present;
                    }
                    // No scope case applies, so the rule is kept.
                    return true;
                })
                .collect(Collectors.toList());
    }

    /**
     * True when some entity has a reference with exactly this model key. Entities without a
     * reference never match.
     */
    private boolean find(Set<GeneratedRule.Entity> entities, String key) {
        return entities.stream().anyMatch(e -> e.ref != null && e.ref.getModelKey().equals(key));
    }

    /**
     * Only entities without a reference but with a property bag are compared, so a referenced
     * entity never matches a property bag.
     */
    private boolean find(Set<GeneratedRule.Entity> entities, ScopeArgs.PropertyBag propertyBag) {
        return entities.stream().anyMatch(e -> {
            if (e.ref == null && e.propertyBag != null) {
                return match(e.propertyBag, propertyBag);
            }
            return false;
        });
    }

    /**
     * True when every scope property outside PlanConstants.ruleGenSkipProps equals the entity's
     * value for that key; the loop stops at the first mismatch. A property missing from the entity
     * compares as unequal. A scope bag with no checked properties matches. Example: scope
     * {tier=web} matches an entity bag {tier=web, zone=x} but not {tier=db}.
     */
    private boolean match(PropertyBag pb1, ScopeArgs.PropertyBag pb2) {
        boolean found = true;
        for (ScopeArgs.KV kv : pb2.properties) {
            if (PlanConstants.ruleGenSkipProps.contains(kv.key)) {
                continue;
            }

            Object value = pb1.getProperty(kv.key);
            if (!kv.value.equals(value)) {
                found = false;
                break;
            }
        }
        return found;
    }

    /**
     * Starts one name lookup for each referenced entity among every rule's sources and
     * destinations, then blocks until all have finished. Because successfulAsList is used, a
     * failed lookup does not make the wait throw; that entity simply keeps the name it had. An
     * entity that appears in several rules is looked up once per appearance.
     */
    private void populateRefs(List<GeneratedRule> rules, TimeTracker tracker) throws Exception {
        tracker.start("populate_refs");
        List<ListenableFuture<String>> nameFutures = new ArrayList<>();

        for (GeneratedRule rule : rules) {
            for (final GeneratedRule.Entity entity : rule.sources) {
                addEntity(nameFutures, entity);
            }
            for (final GeneratedRule.Entity entity : rule.destinations) {
                addEntity(nameFutures, entity);
            }
        }
        Futures.successfulAsList(nameFutures).get();
        tracker.stop("populate_refs");
    }

    private void addEntity(
            List<ListenableFuture<String>> nameFutures,
            final GeneratedRule.Entity entity) {
        // Entities named only by a text label, such as Internet, others or data-center labels,
        // have no reference and need no lookup.
        if (entity.ref != null) {
            nameFutures.add(Futures.transform(
                    source.getName(ModelKey.create(entity.ref.getModelKey())),
                    new Function<String, String>() {
                        @Nullable
                        @Override
                        public String apply(@Nullable String input) {
                            // The name is written into the entity as a side effect; the future's
                            // own value is not used, so it returns null.
                            entity.ref.setName(input);
                            return null;
                        }
                    }));
        }
    }

    /**
     * Fills groupMap and builds the rule matcher when one is possible, then walks the relations.
     * Each relation becomes a from entity and a to entity. Each new entity gets a membership
     * entry. A relation whose two entities are both set produces rules through
     * generateRulesFromPorts.
     */
    private void addToRules(
            Collection<Group> groups,
            Collection<Relation> relations,
            Set<GeneratedRule> rules,
            TimeTracker tracker,
            List<GeneratedRuleSet.GeneratedGroupMembershipMap> generatedGroupMembershipMapList) throws Exception {

        tracker.start("create_group_map");
        // A later group with the same id replaces an earlier one in the map.
        groups.forEach(group -> {
            logger.info("Adding group {} key {}", group.id, group.modelKey);
            groupMap.put(group.id, group);
        });
        tracker.stop("create_group_map");

        FlowStore flowStore = FunctionLibraryQueryParams.getFlowStore();
        ArkinPolicyRules arkinPolicyRules = RuleMatchHelper.getArkinPolicyRules(configStore);

        // Stays null when there is no flow store or no configured policy rules. In that case
        // generateRulesFromPorts uses the port values stored on each relation instead of matching
        // flows.
        RuleMatchHelper ruleMatcher = null;
        if (flowStore != null && arkinPolicyRules != null
                && arkinPolicyRules.getRuleCount() > 0
                ) {
            ruleMatcher = new RuleMatchHelper(
                    searchUtils,
                    flowStore,
                    new RuleEngine());
            ruleMatcher.initRules(id.getCustomerId(), arkinPolicyRules, upperboundTs);
        }

        Set<GeneratedRule.Entity> entities = Sets.newHashSet();

        tracker.start("relations_traversal");
        RuleMatchHelper finalRuleMatcher = ruleMatcher;
        // Loop over micro seg relations to add to rules
        for (Relation relation : relations) {
            String fromId = relation.fromId;
            String toId = relation.toId;

            // Both ids must resolve to groups; if either is missing, the modelKey access below
            // throws.
            Group fromGroup = groupMap.get(fromId);
            Group toGroup = groupMap.get(toId);
            GeneratedRule.Entity from = null;
            GeneratedRule.Entity to = null;
            // There are four shapes. If both groups are keyed, both sides get references. If only
            // one side is keyed, it gets a reference and the other side gets a fixed label chosen
            // by its category. If neither is keyed, both sides get labels derived from the group
            // ids. A category with no matching branch leaves that side null, which skips the
            // relation's rules and its membership entry.
            if (NullOrEmpty.isFalse(fromGroup.modelKey)
                    && NullOrEmpty.isFalse(toGroup.modelKey)) {
                from = new GeneratedRule.Entity(
                        new GeneratedRule.Reference(
                                fromGroup.modelKey,
                                ""),
                        null);
                to = new GeneratedRule.Entity(
                        new GeneratedRule.Reference(
                                toGroup.modelKey,
                                ""),
                        null);
            } else if (NullOrEmpty.isFalse(fromGroup.modelKey)) {
                from = new GeneratedRule.Entity(
                        new GeneratedRule.Reference(
                                fromGroup.modelKey,
                                ""),
                        null);
                if (toGroup.isInternet()) {
                    to = new GeneratedRule.Entity(null, "Internet");
                } else if (toGroup.isOthers()) {
                    to = new GeneratedRule.Entity(null, getOthersGroupName(toGroup));
                } else if (toGroup.isShared() && !toGroup.isInternal()) {
                    // A shared external group is labelled by getGroupName. For example, a shared
                    // physical group gets "Shared " followed by the physical data-center label.
                    String group = getGroupName(true, toGroup.isPhysical());
                    to = new GeneratedRule.Entity(null, group);
                } else if (toGroup.isDc() && !toGroup.isInternal()) {
                    String group = getGroupName(false, toGroup.isPhysical());
                    to = new GeneratedRule.Entity(null, group);
                }
            } else if (NullOrEmpty.isFalse(toGroup.modelKey)) {
                to = new GeneratedRule.Entity(
                        new GeneratedRule.Reference(
                                toGroup.modelKey,
                                ""),
                        null);
                // Unlike the to side, this side has no shared-label branch, so only the internet,
                // others and external data-center categories get a label.
                if (fromGroup.isInternet()) {
                    from = new GeneratedRule.Entity(null, "Internet");
                } else if (fromGroup.isOthers()) {
                    from = new GeneratedRule.Entity(null, getOthersGroupName(fromGroup));
                } else if (fromGroup.isDc() && !fromGroup.isInternal()) {
                    String group = getGroupName(false, fromGroup.isPhysical());
                    from = new GeneratedRule.Entity(null, group);
                }
            } else {
                // Neither group is keyed, so both sides become labels built from the relation ids.
                logger.warn("From {} or To {} - no component found", fromId, toId);
                from = new GeneratedRule.Entity(
                        null, PlanUtils.nameWithoutIDSeparator(fromId));
                to = new GeneratedRule.Entity(
                        null, PlanUtils.nameWithoutIDSeparator(toId));

            }

            // Each distinct entity gets one membership entry, taken from the first relation it
            // appears in. Distinctness follows the entity's own equality.
            if (from != null && !entities.contains(from)) {
                entities.add(from);
                GeneratedRuleSet.GeneratedGroupMembershipMap map = new GeneratedRuleSet.GeneratedGroupMembershipMap(
                        from,
                        getGroupMembers(fromGroup));
                // The membership entry is still recorded for internet groups, but it is flagged as
                // omitted.
                if(fromGroup.isInternet() || fromGroup.isInternetOthers()){
                    map.setOmitted(true); // We don't need Internet members in the table
                }
                generatedGroupMembershipMapList.add(map);
            }
            if (to != null && !entities.contains(to)) {
                entities.add(to);
                GeneratedRuleSet.GeneratedGroupMembershipMap map = new GeneratedRuleSet.GeneratedGroupMembershipMap(
                        to,
                        getGroupMembers(toGroup));
                if(toGroup.isInternet() || toGroup.isInternetOthers()){
                    map.setOmitted(true);
                }
                generatedGroupMembershipMapList.add(map);
            }

            // Property bags are attached only at this point, after the membership check. The
            // entity then shares the group's bag object, so createP2PRule's markers land on the
            // group's bag.
            if (from != null && to != null) {

                tracker.start("generate_rules_from_ports");
                from.propertyBag = fromGroup.propertyBag;
                to.propertyBag = toGroup.propertyBag;

                generateRulesFromPorts(from, to, relation, finalRuleMatcher, rules);
                tracker.stop("generate_rules_from_ports");
            }

        }
        tracker.stop("relations_traversal");
    }

    /**
     * An others sub-group takes its name from the config store. Any other others group uses its id
     * with the id separator removed.
     */
    private String getOthersGroupName(Group group) throws Exception {
        if(OthersSubGroupUtil.isOthersSubGroup(group)){
            return OthersSubGroupUtil.getOthersSubGroupName(group, configStore);
        }else{
            return PlanUtils.nameWithoutIDSeparator(group.id);
        }
    }

    /**
     * Produces rules for one relation in one of two modes. Without a matcher, the three stored
     * port/protocol collections each yield rules of their own type. With a matcher, each port
     * range of an unprotected flow yields one TCP rule. A single sorted port map is reused and
     * cleared for every rule built here.
     */
    private void generateRulesFromPorts(
            GeneratedRule.Entity from,
            GeneratedRule.Entity to,
            Relation relation,
            RuleMatchHelper ruleMatcher,
            Set<GeneratedRule> rules) throws Exception {

        Collection<Object> dstPortProtocolsAssociatedToVMs = ImmutableSet.of();
        Collection<Object> dstPortProtocolsAssociatedToPods = ImmutableSet.of();
        Collection<Object> dstPortProtocolsP2P = ImmutableSet.of();
        Set<GeneratedRule.Range> dstPortRanges = Sets.newHashSet();
        // Orders ranges by lower bound, then by upper bound. Example: [80,80] sorts before
        // [80,443], which sorts before [443,443].
        TreeMap<GeneratedRule.Range, String> prMap = new TreeMap<>(new Comparator<GeneratedRule.Range>() {
            @Override
            public int compare(GeneratedRule.Range first, GeneratedRule.Range second) {
                return (first.getLower() < second.getLower())
                        ? -1 : (first.getLower() > second.getLower())
                                ? 1 : (first.getUpper() < second.getUpper())
                                        ? -1 : (first.getUpper() > second.getUpper()) ? 1 : 0;
            }
        });
        // Each collection is read by its key from the relation. An empty or absent collection
        // produces no rules of that type.
        if (ruleMatcher == null) {
            dstPortProtocolsAssociatedToVMs = relation.values.get("port_protocol_vm_associated");
            dstPortProtocolsP2P = relation.values.get("port_protocol_p2p");
            dstPortProtocolsAssociatedToPods = relation.values.get("pod_associated");

            // Generate vm associated rules with protocol and ports
            if (NullOrEmpty.isFalse(dstPortProtocolsAssociatedToVMs)) {
                createVirtualAssociatedRule(relation, from, to, prMap,
                        dstPortProtocolsAssociatedToVMs, "VM_ASSOCIATED", rules);
            }

            if ( NullOrEmpty.isFalse(dstPortProtocolsAssociatedToPods)) {
                createVirtualAssociatedRule(relation, from, to, prMap,
                        dstPortProtocolsAssociatedToPods, "PODS_ASSOCIATED", rules);
            }

            if (NullOrEmpty.isFalse(dstPortProtocolsP2P)) {
                createP2PRule(relation, from, to, prMap, dstPortProtocolsP2P, rules);
            }
        } else {
            // The relation's model keys are matched against the policy rules, and only the
            // unprotected flows feed the rules built below.
            Collection<Object> modelKeys = relation.values.get("modelKey");
            if (NullOrEmpty.isFalse(modelKeys)) {
                RuleMatchHelper.RuleMatchResult matchResult = ruleMatcher.matchFlows(id.getCustomerId(), modelKeys);
                for (MinFlowInfo flowInfo : matchResult.getUnprotectedFlows().values()) {
                    // These ranges go into a set, so flows that share a port range yield a single
                    // rule.
                    dstPortRanges.add(new GeneratedRule.Range(flowInfo.portSt, flowInfo.portEnd));
                }
                if(NullOrEmpty.isFalse(dstPortRanges)) {
                    int flowCount = 0;
                    // Only the first FlowCounts entry is read, taking its non-P2P TCP count, or 0
                    // when it is absent. Every rule from this relation shares the same count and
                    // has no query.
                    for (Object flowCountsObj : relation.values.get("flow_count")) {
                        FlowCounts flowCounts = (FlowCounts) flowCountsObj;
                        Integer tcpFlowCount = flowCounts.getFlowCounts(false).get(Protocol.TCP);
                        if (tcpFlowCount != null) {
                            flowCount = tcpFlowCount;
                        }
                        break;
                    }
                    GeneratedRule.RelatedFlows relatedFlows = new GeneratedRule.RelatedFlows(flowCount, null);
                    // One TCP rule per range, each with a single-entry port map. Example: ranges
                    // 443-443 and 8080-8090 give two rules.
                    for (GeneratedRule.Range r : dstPortRanges) {
                        prMap.clear();
                        prMap.put(r, portInfoHelper.getIanaPortDisplay(r.getLower(), r.getUpper()));
                        GeneratedRule rule = new GeneratedRule(
                                ImmutableSet.of(Protocol.TCP.name()), prMap,
                                ImmutableSet.of(from),
                                ImmutableSet.of(to),
                                new HashSet<>(),
                                relatedFlows,
                                Sets.newHashSet("VM_ASSOCIATED"));
                        rules.add(rule);
                    }
                }
            }
        }

    }

    /**
     * Casts each element to a pair of model-key set and protocol. Pairs with a null or empty set
     * are skipped, and null keys are dropped. Because the result is a set, two pairs with equal
     * keys and the same protocol collapse into one.
     */
    private Set<Pair<Set<Object>, Protocol>> getAllProtocolRuleMKPairs(
            Collection<Object> protocolMKPairSets) {
        Set<Pair<Set<Object>, Protocol>> ruleMKProtocolPairSet = Sets.newHashSet();
        protocolMKPairSets.forEach(protocolMKPairObj -> {
            Pair<Set<Object>, Protocol> protocolMKPair = (Pair<Set<Object>, Protocol>) protocolMKPairObj;
            Set<Object> modelKeysSet = protocolMKPair.getLeft();
            Protocol flowProtocol = protocolMKPair.getRight();
            if (NullOrEmpty.isTrue(modelKeysSet)) {
                return;
            }
            Set<Object> ruleModelKeys = Sets.newHashSet();
            modelKeysSet.forEach(modelKey -> {
                if(null != modelKey)
                     ruleModelKeys.add(modelKey);
            });
            ruleMKProtocolPairSet.add(Pair.of(ruleModelKeys, flowProtocol));
        });
        return ruleMKProtocolPairSet;
    }

    /**
     * Chooses the physical or virtual data-center label and prefixes "Shared " when shared is set.
     */
    private String getGroupName(boolean shared, boolean physical) {
        String dc = physical ? PlanConstants.DC_PHYSICAL : PlanConstants.DC_VIRTUAL;
        if (shared) {
            dc = "Shared " + dc;
        }
        return dc;
    }

    /**
     * For a Kubernetes node group, builds a textual list query of the services of pods on that
     * node, restricted to the latest version and bounded by the membership query's time clause.
     * Example: model key n1 with bounds 100 and 200 ends with "restrict to latest version between
     * timestamp 100 and timestamp 200". Any other group reuses the membership expression against
     * the Kubernetes service type.
     */
    private String getK8SMembershipQuery(Group group, Query memQuery){
       if(group.objectType == ObjectType.KUBERNETES_NODE){
           StringBuilder sb = new StringBuilder();
           String listQuery =  String.format("List(Kubernetes Services) of Kubernetes Pod where nodeRef.modelKey = '%s'",
                    group.modelKey);
           sb.append(listQuery)
           .append(" ").append("restrict to latest version").append(" ");
           sb.append(String.format("between timestamp %d and timestamp %d",
                   memQuery.getTimeClause().getLowerBound(), memQuery.getTimeClause().getUpperBound()));
           return sb.toString();
       }
       else{
           return (new Query(ObjectType.KUBERNETES_SERVICE,
                   memQuery.getExpressionStr(), memQuery.getTimeClause(), memQuery.getModel(), searchUtils.getQueryResultLoader())).toString();
       }
    }

    /**
     * Describes a group's members in one of two forms. The first is explicit model-key lists for
     * VMs, endpoint IPs and Kubernetes services. The second is query strings that resolve those
     * members later. The condition below picks the form.
     */
    private List<GroupMembers> getGroupMembers(Group group){

        List<GroupMembers> groupMembers = Lists.newArrayList();
        List<String> vmMKs = Lists.newArrayList();
        List<String> k8sMKs = Lists.newArrayList();
        List<String> physicalMksInSGs = Lists.newArrayList();
        dataModel.getVmTypes().forEach(vmOT -> {
            vmMKs.addAll(group.members.get(vmOT));
        });

        k8sMKs.addAll(group.members.get(ObjectType.KUBERNETES_SERVICE));

        boolean isArkinGroup = DataModel.isArkinGroup(group.objectType);
        // && binds tighter than ||, so explicit lists are used for non-internal groups that are
        // not children of an external group, for others groups, and for Arkin groups when P2P
        // export is on.
        if (!group.isInternal() && !group.isChildOfExternal() || group.isOthers() ||
                (isArkinGroup && settings.exportP2P)) {

            // A group flagged as both internet and internet-others gets an empty member list.
            if(group.isInternet() && group.isInternetOthers()){
                return groupMembers;
            }
            List<String> eipMKs = Lists.newArrayList();
            if (isArkinGroup && settings.exportP2P) {
                eipMKs.addAll(Lists.newArrayList(allArkinMembers.get(group.modelKey)));
            } else {
                eipMKs.addAll(group.members.get(ObjectType.ENDPOINT_IP_ENTITY));
            }

            // Only non-empty lists are added, so a group with no members of a type has no entry
            // for that type.
            if (NullOrEmpty.isFalse(vmMKs)) {
                groupMembers.add(new GroupMembers(ObjectType.VM_VALUE, vmMKs));
            }
            if (NullOrEmpty.isFalse(eipMKs)) {
                groupMembers.add(new GroupMembers(ObjectType.ENDPOINT_IP_ENTITY_VALUE, eipMKs));
            }
            if(NullOrEmpty.isFalse(k8sMKs)){
                groupMembers.add(new GroupMembers(ObjectType.KUBERNETES_SERVICE_VALUE, k8sMKs));
            }
        } else {
            // Query form: the group's unscoped membership query must be present. Its expression
            // and time clause are reused for each member type.
            Query memQuery = group.membershipQueryMap.get(MembershipType.withoutScope);
            Query vmQuery = new Query(ObjectType.GENERIC_VM,
                    memQuery.getExpressionStr(), memQuery.getTimeClause(), memQuery.getModel(), searchUtils.getQueryResultLoader());
            groupMembers.add(new GroupMembers(ObjectType.VM_VALUE, vmQuery.toString()));

            // The Kubernetes service query is added only for Arkin groups and Kubernetes types.
            if(isArkinGroup || DataModel.isK8sType(group.objectType)) {
                groupMembers.add(new GroupMembers(ObjectType.KUBERNETES_SERVICE_VALUE, getK8SMembershipQuery(group, memQuery)));
            }
            String expression = null;
            // Cases are object type numbers
            switch (group.objectType.getNumber()) {
                case ObjectType.VM_VALUE:
                case ObjectType.VXLAN_L2_NETWORK_VALUE:
                case 66:
                case 81:
                case ObjectType.IPSET_VALUE:
                case ObjectType.SECURITY_TAG_VALUE:
                case 213:
                case 214:
                case 557:
                case 559:
                case 563:
                case 602:
                case ObjectType.AWS_VPC_VALUE:
                case ObjectType.AWS_SECURITY_GROUP_VALUE:
                case 702:
                case 703:
                    return groupMembers;
                case ObjectType.SECURITY_GROUP_VALUE:
                case ObjectType.NSGROUP_VALUE:
                case ObjectType.POLICY_GROUPS_VALUE:
                    physicalMksInSGs.addAll(group.members.get(ObjectType.ENDPOINT_IP_ENTITY));
                    if((NullOrEmpty.isFalse(physicalMksInSGs))) {
                        groupMembers.add(new GroupMembers(ObjectType.ENDPOINT_IP_ENTITY_VALUE, physicalMksInSGs));
                    }
                    return groupMembers;
                // Each expression selects endpoint IPs of the group that have no network interface
                // set, keyed by the group's model key.
                case ObjectType.VLAN_L2_NETWORK_VALUE:
                    expression = String.format("L2 Network.modelKey = '%s' and %s",group.modelKey,
                            "Network Interface is not set");
                    break;
                case ObjectType.ARKIN_APPLICATION_VALUE:
                    expression = String.format("Application.modelKey = '%s' and %s",group.modelKey,
                            "Network Interface is not set");
                    break;
                case ObjectType.ARKIN_TIER_VALUE:
                    expression = String.format("Tier.modelKey = '%s' and %s",group.modelKey,
                            "Network Interface is not set");
                    break;
                default:
                    String msg = String.format("OT %s not support for EIP resolution",group.objectType.toString());
                    logger.error(msg);
                    return groupMembers;
            }
            // The endpoint-IP query shares the membership query's time clause and model.
            Query eipQuery = new Query(ObjectType.ENDPOINT_IP_ENTITY,
                    expression, memQuery.getTimeClause(), memQuery.getModel(), searchUtils.getQueryResultLoader());
            groupMembers.add(new GroupMembers(ObjectType.ENDPOINT_IP_ENTITY_VALUE, eipQuery.toString()));

        }

        return groupMembers;
    }

    /**
     * Builds a flow query for one relation and protocol. The two groups' flow expression is
     * optionally rewritten for scope select, then ANDed with the planning filter clause and a
     * flow-type clause. P2P flows are those with neither side on a VM; the other flows have
     * micro-seg group members on either side.
     */
    private String getFlowQuery(Relation relation, Protocol protocol, boolean isP2P) {
        String flowExp = RelationQueryHelper.buildFlowProtocolQueryExpression(groupMap.get(relation.fromId), groupMap.get(relation.toId), request.isFlowScope(), dataModel, protocol);
        if(isScopeSelect){
            flowExp = PlanUtils.modify(request, flowExp);
        }

        String flowTypeExp = isP2P ?
                "(Source Vm is not set and Destination Vm is not set)" :
                "(srcMicroSegGroupMembers is set or dstMicroSegGroupMembers is set)";
        flowExp = ExpressionUtils.and(Lists.newArrayList(PlanUtils.getPlanningClauseForFilter(flowFilter), flowExp, flowTypeExp));
        // The time clause comes from the destination group's scoped membership query, so that
        // query must be present.
        Query.TimeClause tc = groupMap.get(relation.toId).membershipQueryMap.get(MembershipType.withScope).getTimeClause();
        Query query = new Query(
                ObjectType.FLOW_INFO,
                flowExp,
                tc,
                dataModel,
                searchUtils.getQueryResultLoader());

        return query.toString();
    }

    /**
     * Reads the first FlowCounts entry on the relation and returns its count for the protocol,
     * using the P2P or non-P2P map. Example: a non-P2P map {TCP=7} gives 7 for TCP and 0 for UDP.
     * A missing protocol or a missing entry is logged and returns 0.
     */
    private int getFlowCount(Relation relation, GeneratedRule.Entity from, GeneratedRule.Entity to, Protocol protocol, boolean isP2P) {
        String type = isP2P ? "P2P" : "VM_ASSOCIATED";
        Iterator<Object> it = relation.values.get("flow_count").iterator();
        Integer flowCount = 0;
        if (it.hasNext()) {
            FlowCounts flowCounts = (FlowCounts) it.next();
            flowCount = flowCounts.getFlowCounts(isP2P).get(protocol);
            if (flowCount == null) {
                logger.error("Flow Count is Not Set For {} {} {} {}", from.toString(), to.toString(),
                        protocol.toString(), type);
                flowCount = 0;
            }
        } else {
            logger.error("No Flow Count Map Found For {} {} {} {}", from.toString(), to.toString(),
                    protocol.toString(), type);
        }
        return flowCount;
    }

    /**
     * Builds one rule per protocol, covering all of that protocol's port ranges. Each rule carries
     * the rule model keys that match the protocol, a flow count and a flow query. If an equal rule
     * already exists, only the rule type is added to it.
     */
    private void createVirtualAssociatedRule(Relation relation,
            GeneratedRule.Entity from,
            GeneratedRule.Entity to,
            TreeMap<GeneratedRule.Range, String> prMap,
            Collection<Object> dstPortProtocolsAssociatedToVMs, String ruleType, Set<GeneratedRule> rules) {
        Multimap<Protocol, GeneratedRule.Range> protoRange = HashMultimap.create();
        boolean duplicateRule =false;
        // Copying the input into a set removes repeated port/protocol pairs before grouping.
        for (Object obj : Sets.newHashSet(dstPortProtocolsAssociatedToVMs)) {
            PortProtocolPair portProtocol = (PortProtocolPair) obj;
            Protocol protocol = portProtocol.getLeft();
            // The start port comes from the left int and the end port from the right int packed in
            // the pair's value.
            int start = ByteUtils.getLeftInt(portProtocol.getRight());
            int end = ByteUtils.getRightInt(portProtocol.getRight());
            protoRange.put(protocol, new GeneratedRule.Range(start, end));
        }
        for (Protocol protocol : protoRange.keySet()) {
            duplicateRule = false;
            Collection<GeneratedRule.Range> ranges = protoRange.get(protocol);
            prMap.clear();

            for (GeneratedRule.Range range : ranges) {
                prMap.put(range,
                        portInfoHelper.getIanaPortDisplay(range.getLower(), range.getUpper()));
            }

            // Set nsx rule model keys for nsx provider and
            // corresponding flow query for the generated rule.
            Set<Pair<Set<Object>, Protocol>> ruleMKProtocolPairs = getAllProtocolRuleMKPairs(
                    relation.values.get("ruleProtocolMks"));

            // Keys from every pair whose protocol matches are unioned; pairs for other protocols
            // are ignored.
            Set<Object> filteredNSXRuleMKs = Sets.newHashSet();
            for (Pair<Set<Object>, Protocol> ruleMKProtocolPair : ruleMKProtocolPairs) {
                if (ruleMKProtocolPair.getRight() == protocol) {
                    filteredNSXRuleMKs.addAll(ruleMKProtocolPair.getLeft());
                }
            }

            int flowCount = getFlowCount(relation,from, to, protocol, false);
            String flowQuery = getFlowQuery(relation, protocol, false);
            GeneratedRule.RelatedFlows relatedFlows = new GeneratedRule.RelatedFlows(flowCount, flowQuery);
            GeneratedRule rule = new GeneratedRule(
                    ImmutableSet.of(protocol.name()),
                    prMap,
                    ImmutableSet.of(from),
                    ImmutableSet.of(to),
                    filteredNSXRuleMKs,
                    relatedFlows,
                    Sets.newHashSet(ruleType));

            // If an equal rule is already present, its type set gains this type instead of a
            // second rule being added. Example: a VM_ASSOCIATED rule followed by an equal
            // PODS_ASSOCIATED rule leaves one rule whose types are both.
            for (GeneratedRule ruleAdded : rules) {
                if (ruleAdded.equals(rule)) {
                    duplicateRule = true;
                    logger.info("Rule is already added with name {}", ruleAdded.getName());
                    ruleAdded.getType().add(ruleType);
                }
            }
            if(!duplicateRule) {
                rules.add(rule);
            }
        }
    }

    /**
     * Builds one P2P rule per protocol, covering all of that protocol's port ranges. Each rule has
     * no rule model keys. An existing equal rule does not get a type merged into it.
     */
    private void createP2PRule(Relation relation,
            GeneratedRule.Entity from,
            GeneratedRule.Entity to,
            TreeMap<GeneratedRule.Range, String> prMap,
            Collection<Object> dstPortProtocolsP2P, Set<GeneratedRule> rules) {
        Multimap<Protocol, GeneratedRule.Range> protoRange = HashMultimap.create();
        for (Object obj : Sets.newHashSet(dstPortProtocolsP2P)) {
            PortProtocolPair portProtocol = (PortProtocolPair) obj;
            Protocol protocol = portProtocol.getLeft();
            int start = ByteUtils.getLeftInt(portProtocol.getRight());
            int end = ByteUtils.getRightInt(portProtocol.getRight());
            protoRange.put(protocol, new GeneratedRule.Range(start, end));
        }
        // Both entities' property bags must be set, which addToRules does just before the call.
        // The marker is set on each group's bag object.
        if (settings.exportP2P) {
            from.propertyBag.setProperty("APPEARS_IN_P2P_RULE", true);
            to.propertyBag.setProperty("APPEARS_IN_P2P_RULE", true);
        }

        for (Protocol protocol : protoRange.keySet()) {
            Collection<GeneratedRule.Range> ranges = protoRange.get(protocol);
            prMap.clear();

            for (GeneratedRule.Range range : ranges) {
                prMap.put(range,
                        portInfoHelper.getIanaPortDisplay(range.getLower(), range.getUpper()));
            }
            int flowCount = getFlowCount(relation, from, to, protocol, true);
            String flowQuery = getFlowQuery(relation, protocol, true);
            GeneratedRule.RelatedFlows relatedFlows = new GeneratedRule.RelatedFlows(flowCount, flowQuery);
            GeneratedRule rule = new GeneratedRule(
                    ImmutableSet.of(protocol.name()),
                    prMap,
                    ImmutableSet.of(from),
                    ImmutableSet.of(to),
                    Collections.<Object>emptySet(),
                    relatedFlows,
                    Sets.newHashSet("P2P"));
            // If an equal rule is already in the set, Set.add leaves the existing one and drops
            // this one.
            rules.add(rule);

        }
    }

}
