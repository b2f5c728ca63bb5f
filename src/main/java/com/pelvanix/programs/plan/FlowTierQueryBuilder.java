/*
 * Builds up to three flow-search queries, labelled INTER, INTRA and OUTSIDE, for one scope key.
 * They split flows into those between different groups, those within one group, and those where
 * only one side is inside. The constructor resolves the scope key, the optional VM scope, the plan
 * type and the helpers. buildQuery then fetches the scope's flow documents, lets GroupUtils
 * aggregate them into groups and relations, and turns that AggregationResult into expressions.
 * getTierExpression maps groups and relations to per-tier clauses, getScopeExpression limits each
 * query to the scope, and getClause, getOutsideClause and getValue render the string conditions.
 * vmScopeModelKeys is filled in buildQuery and read by getScopeExpression, so VM scope filtering
 * relies on buildQuery loading it first.
 */
package com.pelvanix.programs.plan;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.denormalized.FlowTag;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.search.Query;
import com.pelvanix.model.search.Query.BoolExpression;
import com.pelvanix.programs.search.AggregationResult;
import com.pelvanix.programs.search.GroupByDescriptor;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.flowstore.Document;
import com.pelvanix.storage.flowstore.FlowConstants;
import com.pelvanix.storage.flowstore.FlowStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.pelvanix.model.protobufs.ObjectType.VM;
import static com.pelvanix.model.search.Query.BoolType.AND;
import static com.pelvanix.model.search.Query.BoolType.NOT;
import static com.pelvanix.model.search.Query.BoolType.OR;

public class FlowTierQueryBuilder {

   /**
    * Also handed to FlowQueryBuilder as an argument in buildQuery.
    */
   public static final Logger logger = LoggerFactory.getLogger(FlowTierQueryBuilder.class);

   /**
    * Scope key, taken from the first entry of the scope's key list. Its object type picks the
    * src/dst properties for scope clauses, and its customer id is used for keys that are built
    * locally.
    */
   private final ModelKey id;

   /**
    * Object type the flows are grouped by, parsed from args.groupCriteria. It also gives the
    * object type of the fallback key for others groups in the OUTSIDE tier.
    */
   private final ObjectType groupType;

   private final SearchUtils searchUtils;

   private final GroupUtils groupUtils;

   /**
    * start and end come from the scope args and are used both in the search time string and as
    * each query's lower and upper bound.
    */
   private final long start;

   private final long end;

   /**
    * Derived from the scope key plus the optional VM scope key. It decides which shared and DC
    * service aggregations run, and how getOutsideClause constrains the VMs on each side.
    */
   private final PlanType planType;

   /**
    * Set only when args.arg2 is given; otherwise null.
    */
   private ModelKey vmScope;

   /**
    * Document ids loaded for vmScope at the start of buildQuery. It stays null without a VM scope,
    * and getScopeExpression adds VM clauses only when it is non-empty.
    */
   private Set<String> vmScopeModelKeys;

   private final ResourceManager resourceManager;

   /**
    * Always true; passed to SearchUtils as its latest-version flag.
    */
   private final boolean restrictToLatestVersion = true;

   private final FlowStore flowStore;

   /**
    * The constant names double as the labels of the generated queries.
    */
   public enum TierType {
      INTER,
      INTRA,
      OUTSIDE
   }

   /**
    * Validates the args and the resource manager, then derives the scope key, plan type and
    * helpers. Only the first key of each key list is used. flowStore is stored before any check
    * runs, and a scope without keys ends in IllegalArgumentException.
    */
   public FlowTierQueryBuilder(ScopeArgs args, ResourceManager resourceManager, FlowStore flowStore) throws Exception {
      this.flowStore = flowStore;
      Preconditions.checkNotNull(args, "scope args");
      Preconditions.checkNotNull(args.arg1, "scope args arg1");
      Preconditions.checkNotNull(resourceManager, "resource manager");
      Preconditions.checkNotNull(resourceManager.getConfigStore(), "config store");
      ScopeArgs.Scope scope = args.arg1;
      this.start = args.lowerBound;
      this.end = args.upperBound;
      this.groupType = ObjectType.valueOf(args.groupCriteria);
      List<ModelKey> keys = new ArrayList<>();
      if (NullOrEmpty.isFalse(scope.key)) {
         this.id = ModelKey.create(scope.key.get(0));
         keys.add(id);

         if (args.arg2 != null) {
            // An arg2 without a key is rejected, not ignored.
            Preconditions.checkArgument(NullOrEmpty.isFalse(args.arg2.key), "VM scope key is missing");
            this.vmScope = ModelKey.create(args.arg2.key.get(0));
            keys.add(vmScope);
         }

         // keys holds the scope key and then, when present, the VM scope key.
         this.planType = PlanUtils.getPlanType(keys);

         this.searchUtils = new SearchUtils(resourceManager.getDataModel(), resourceManager.getSchema(),
                                            resourceManager.getConfigStore(), resourceManager.getMetricStore(),
                                            resourceManager.getEsClient(),
                                            restrictToLatestVersion);

         this.groupUtils = new GroupUtils(groupType, id, planType);

         this.resourceManager = resourceManager;

      } else {
         throw new IllegalArgumentException(String.format("Key missing %s", scope));
      }
   }

   /**
    * Same as buildQuery with an empty projection list, so getQuery adds no projections.
    */
   public List<Query> buildQuery() throws Exception {
      return buildQuery(Collections.emptyList());
   }

   /**
    * Runs the flow search for the scope, aggregates it, and returns one query per tier with
    * clauses, in the order INTER, INTRA, OUTSIDE.
    */
   public List<Query> buildQuery(List<String> projections) throws Exception {
      List<Query> queries = new ArrayList<>();

      //Load context first
      if (vmScope != null) {
         // Loaded again on every call; getScopeExpression below reads the result.
         vmScopeModelKeys = PlanUtils.loadDocIds(vmScope, resourceManager);
         logger.info("VM scope : result ctx {} model keys {}", vmScope.getKey(), vmScopeModelKeys.size());
      }
      // The scope key is passed for both key arguments.
      FlowQueryBuilder queryBuilder = new FlowQueryBuilder(id.getKey(), id.getKey(), false, start, end, false,
                                                           logger, true);
      Pair<String, String> queryPair = queryBuilder.buildQuery();
      String time = Query.getTimeString(true, start, end);
      // Only the left part of the pair is used, followed by the time string for [start, end].
      String search = String.format("%s %s", queryPair.getLeft(), time);

      logger.info("Firing search {}", search);

      // Names of the grouping type's property on the source side and on the destination side of a
      // flow.
      String fqGroupSrcProperty = PlanUtils.getFullyQualifiedPropertyName(groupType, true);
      String fqGroupDstProperty = PlanUtils.getFullyQualifiedPropertyName(groupType, false);
      logger.info("Group Type {} Src Group Prop {} Dst Group Prop {}", groupType.name(), fqGroupSrcProperty,
                  fqGroupDstProperty);

      // Both descriptors are built once and passed to every GroupUtils call below; the trailing
      // flag is true for the source side.
      GroupByDescriptor srcSubGroup = PlanUtils.getInternalGroupDescriptor(groupType,
                                                                           fqGroupSrcProperty,
                                                                           PlanUtils.getEpAggProps(false, true), true);
      GroupByDescriptor dstSubGroup = PlanUtils.getInternalGroupDescriptor(groupType,
                                                                           fqGroupDstProperty,
                                                                           PlanUtils.getEpAggProps(false, false),
                                                                           false);

      // get() waits for the flows; the same docs are handed to every aggregation below.
      Iterable<Document> docs =
         PlanUtils.getFlows(searchUtils, flowStore, resourceManager.getConfigStore(), id.getCustomerId(), search,
                            true).get();

      // Virtual properties are added before any aggregation reads docs, when either the group type
      // or the scope's own type qualifies.
      if (DataModel.isArkinGroup(groupType) ||
          DataModel.isArkinGroup(ObjectType.valueOf(id.getObjectType()))) {
         logger.info("Adding virtual properties for plan by {} groupBy {}", id.getKey(), groupType.name());
         PlanUtils.addVirtualProperties(docs, resourceManager.getConfigStore(), searchUtils, id, groupType, end);
      }

      // Merging starts from an empty result, so groups and relations from every step below
      // accumulate.
      AggregationResult finalResult = new AggregationResult();

      // Process internal groups
      finalResult =
         AggregationResult.merge(finalResult,
                                 groupUtils.processInternalGroups(docs, srcSubGroup, dstSubGroup, true, vmScopeModelKeys));

      //Process shared services groups
      if (planType == PlanType.OTHERS || planType == PlanType.VMS) {
         // OTHERS and VMS run shared services with both values of the last flag and DC services
         // with both flag values. Any plan type not named in either branch keeps only the internal
         // groups.
         finalResult =
            AggregationResult.merge(finalResult,
                                    groupUtils.processSharedServices(docs, srcSubGroup, dstSubGroup, false, false, vmScopeModelKeys));
         finalResult =
            AggregationResult.merge(finalResult,
                                    groupUtils.processSharedServices(docs, srcSubGroup, dstSubGroup, false, true, vmScopeModelKeys));

         // Process DC services
         finalResult =
            AggregationResult.merge(finalResult,
                                    groupUtils.processDCServices(docs, srcSubGroup, dstSubGroup, false, vmScopeModelKeys));
         finalResult =
            AggregationResult.merge(finalResult,
                                    groupUtils.processDCServices(docs, srcSubGroup, dstSubGroup, true, vmScopeModelKeys));


      } else if (planType == PlanType.ALL || planType == PlanType.FLOWS) {
         // ALL and FLOWS run shared services twice with different flag pairs and DC services once
         // with true.
         finalResult =
            AggregationResult.merge(finalResult,
                                    groupUtils.processSharedServices(docs, srcSubGroup, dstSubGroup, true, false, vmScopeModelKeys));
         finalResult =
            AggregationResult.merge(finalResult,
                                    groupUtils.processSharedServices(docs, srcSubGroup, dstSubGroup, false, true, vmScopeModelKeys));

         // Process DC services
         finalResult =
            AggregationResult.merge(finalResult,
                                    groupUtils.processDCServices(docs, srcSubGroup, dstSubGroup, true, vmScopeModelKeys));

      }

      logger.info("Groups Count {} Relations Count {}", finalResult.getGroups().size(),
                  finalResult.getExists().size());

      // Base filter copied into every tier query: planning inclusion, allowed or actionless flows,
      // and the clause excluding non-VM traffic.
      Query.BoolExpression baseExpr = new Query.BoolExpression(AND);
      baseExpr.expressions.add(new Query.SimpleExpression(PlanConstants.PLANNING_INCLUSION_CLAUSE));
      baseExpr.expressions.add(new Query.SimpleExpression("(flowaction = allow or flowaction is" + " not set)"));
      baseExpr.expressions.add(PlanUtils.excludeNonVmTrafficClause());

      // Scopes of type SECURITY_ALL get no scope clause in any tier query.
      ObjectType ot = ObjectType.valueOf(id.getObjectType());

      // Both are built first because the INTER query needs the INTRA expression in order to
      // exclude it.
      Query.BoolExpression intraTier = getTierExpression(TierType.INTRA, finalResult);
      Query.BoolExpression interTier = getTierExpression(TierType.INTER, finalResult);

      if (interTier.hasExpressions()) {
         // Negated INTRA clauses: a flow matching an intra relation is left out of INTER and lands
         // only in the INTRA query.
         Query.BoolExpression intraNotExp = getIntraExcludeExp(intraTier);

         // A copy keeps the appended scope clause out of baseExpr, which the later tiers copy
         // again.
         Query.BoolExpression clone = (Query.BoolExpression) baseExpr.copy();

         if (ot != ObjectType.SECURITY_ALL) {
            clone.expressions.add(getScopeExpression(TierType.INTER));
         }

         List<Query.BoolExpression> expressions = Lists.newArrayList(clone, interTier);
         // getIntraExcludeExp returns an empty NOT when there are no intra clauses; it is added
         // only when it wraps something.
         if (intraNotExp.hasExpressions()) {
            expressions.add(intraNotExp);
         }

         Query query = getQuery(projections, expressions, TierType.INTER.name());
         logger.info("Adding {} query {}", TierType.INTER, query.toString());
         queries.add(query);
      } else {
         logger.info("No expressions for inter");
      }

      if (intraTier.hasExpressions()) {
         Query.BoolExpression clone = (Query.BoolExpression) baseExpr.copy();
         if (ot != ObjectType.SECURITY_ALL) {
            clone.expressions.add(getScopeExpression(TierType.INTRA));
         }
         Query query = getQuery(projections, Lists.newArrayList(clone, intraTier), TierType.INTRA.name());
         logger.info("Adding {} query {}", TierType.INTRA, query.toString());
         queries.add(query);
      } else {
         logger.info("No expressions for intra");
      }

      Query.BoolExpression outsideTier = getTierExpression(TierType.OUTSIDE, finalResult);
      // For OUTSIDE, getTierExpression always adds the typeTag clause, so this branch is always
      // taken and the OUTSIDE query is returned on every call.
      if (outsideTier.hasExpressions()) {
         Query.BoolExpression clone = (Query.BoolExpression) baseExpr.copy();
         if (ot != ObjectType.SECURITY_ALL) {
            clone.expressions.add(getScopeExpression(TierType.OUTSIDE));
         }
         Query query = getQuery(projections, Lists.newArrayList(clone, outsideTier), TierType.OUTSIDE.name());
         logger.info("Adding {} query {}", TierType.OUTSIDE, query.toString());
         queries.add(query);
      } else {
         logger.info("No expressions for outside");
      }

      return queries;
   }

   /**
    * Wraps intraTier in NOT when it has clauses; otherwise the returned NOT is empty, which
    * callers test with hasExpressions.
    */
   private Query.BoolExpression getIntraExcludeExp(Query.BoolExpression intraTier) {
      Query.BoolExpression notExp = new Query.BoolExpression(NOT);
      if (intraTier.hasExpressions()) {
         notExp.expressions.add(intraTier);
      }
      return notExp;
   }


   /**
    * Builds a query on "flows" labelled with the tier name, ANDing the expressions in list order,
    * bounded by [start, end] and restricted to latest. Projections are added only when the list is
    * non-null and non-empty.
    */
   private Query getQuery(List<String> projections, List<Query.BoolExpression> expressions, String label) {
      Query query = new Query("flows", label);
      if (NullOrEmpty.isFalse(projections)) {
         query.projections.addAll(projections);
      }
      Query.BoolExpression expr = new Query.BoolExpression(AND);
      expr.expressions.addAll(expressions);
      query.expression = expr;
      query.lowerBound = start;
      query.upperBound = end;
      query.restrictToLatest = true;
      return query;
   }

   /**
    * Limits a tier query to the scope. A query result context scope is matched by document id,
    * plus VM scope conditions when VM scope keys were loaded. Other scope types compare the
    * modelKey of the scope type's src/dst property with the scope key, and throw
    * IllegalArgumentException when that type has no property mapping.
    */
   private Query.Expression getScopeExpression(TierType tierType) {
      if (id.getObjectType() == ObjectType.QUERY_RESULT_CONTEXT.getNumber()) {
         BoolExpression andExp = new Query.BoolExpression(AND);
         // vmScopeModelKeys is only tested for emptiness; the clauses compare against vmScope's
         // own key. With VM scope key V, INTER and INTRA get (<srcVm>.modelKey in ('V') and
         // <dstVm>.modelKey in ('V')).
         if (NullOrEmpty.isFalse(vmScopeModelKeys)) {
            String srcProp = FlowConstants.typePropertyMap.get(Pair.of(VM, true));
            String dstProp = FlowConstants.typePropertyMap.get(Pair.of(VM, false));
            if (tierType == TierType.INTRA || tierType == TierType.INTER) {
               andExp.expressions.add(new Query.SimpleExpression(String.format("(%s.modelKey in ('%s') and" +
                                                                               " " +
                                                                               "%s.modelKey in ('%s'))",
                                                                               srcProp, vmScope
                                                                                  .getKey(), dstProp,
                                                                               vmScope.getKey())));
            } else if (tierType == TierType.OUTSIDE) {
               // OUTSIDE needs exactly one side's VM in the VM scope: src in and dst not in, or
               // src not in and dst in.
               BoolExpression orExp = new Query.BoolExpression(OR);
               andExp.expressions.add(orExp);
               orExp.expressions.add(new Query.SimpleExpression(String.format("(%s.modelKey in ('%s') and" +
                                                                              " " +
                                                                              "%s.modelKey not in ('%s'))",
                                                                              srcProp, vmScope
                                                                                 .getKey(), dstProp, vmScope.getKey())));

               orExp.expressions.add(new Query.SimpleExpression(String.format("(%s.modelKey not in ('%s') and" +
                                                                              " " +
                                                                              "%s.modelKey in ('%s'))",
                                                                              srcProp, vmScope
                                                                                 .getKey(), dstProp, vmScope.getKey())));

            }
         }
         // Added for every tier, whether or not VM clauses were added.
         andExp.expressions.add(new Query.SimpleExpression(String.format("(__document_id in ('%s'))", id.getKey())));
         return andExp;
      } else if (tierType == TierType.INTER || tierType == TierType.INTRA) {
         // Both ends must match: for key K this yields <srcProp>.modelKey = 'K' and
         // <dstProp>.modelKey = 'K'.
         BoolExpression andExp = new BoolExpression(AND);

         String template = "%s.modelKey = '%s'";
         List<Object> values = new ArrayList<>();

         String prop1 =
            FlowConstants.typePropertyMap.get(Pair.of(ObjectType.valueOf(id.getObjectType()), true));
         // A type without a source-side mapping cannot be scoped, so this fails instead of writing
         // a clause with a null property.
         if (NullOrEmpty.isTrue(prop1)) {
            throw new IllegalArgumentException("Illegal Key " + id.getKey());
         }
         values.add(prop1);
         values.add(id.getKey());
         andExp.expressions.add(new Query.SimpleExpression(String.format(template,
                                                                        values.toArray(new Object[values.size()]))));

         //dst included!
         values.clear();
         String prop2 =
            FlowConstants.typePropertyMap.get(Pair.of(ObjectType.valueOf(id.getObjectType()), false));
         if (NullOrEmpty.isTrue(prop2)) {
            throw new IllegalArgumentException("Illegal Key " + id.getKey());
         }
         values.add(prop2);
         values.add(id.getKey());
         andExp.expressions.add(new Query.SimpleExpression(String.format(template,
                                                                        values.toArray(new Object[values.size()]))));
         return andExp;

      } else if (tierType == TierType.OUTSIDE) {
         // Exactly one end matches: (<srcProp>.modelKey = 'K' and <dstProp>.modelKey != 'K') or
         // (<srcProp>.modelKey != 'K' and <dstProp>.modelKey = 'K').
         BoolExpression orExp = new BoolExpression(OR);
         BoolExpression andExp1 = new BoolExpression(AND);
         orExp.expressions.add(andExp1);

         //Either on src or dst
         String template1 = "%s.modelKey = '%s'";
         String template2 = "%s.modelKey != '%s'";
         List<Object> values = new ArrayList<>();
         String prop1 =
            FlowConstants.typePropertyMap.get(Pair.of(ObjectType.valueOf(id.getObjectType()), true));
         if (NullOrEmpty.isTrue(prop1)) {
            throw new IllegalArgumentException("Illegal Key " + id.getKey());
         }
         values.add(prop1);
         values.add(id.getKey());
         andExp1.expressions.add(new Query.SimpleExpression(String.format(template1,
                                                                         values.toArray(new Object[values.size()]))));

         values.clear();
         String prop2 =
            FlowConstants.typePropertyMap.get(Pair.of(ObjectType.valueOf(id.getObjectType()), false));
         if (NullOrEmpty.isTrue(prop2)) {
            throw new IllegalArgumentException("Illegal Key " + id.getKey());
         }
         values.add(prop2);
         values.add(id.getKey());
         andExp1.expressions.add(new Query.SimpleExpression(String.format(template2,
                                                                         values.toArray(new Object[values.size()]))));

         Query.BoolExpression andExp2 = new BoolExpression(AND);
         orExp.expressions.add(andExp2);
         // prop1 and prop2 are reused from above; the second branch swaps which side must equal
         // the key.
         values = new ArrayList<>();
         values.add(prop1);
         values.add(id.getKey());
         andExp2.expressions.add(new Query.SimpleExpression(String.format(template2,
                                                                         values.toArray(new Object[values.size()]))));
         values.clear();
         values.add(prop2);
         values.add(id.getKey());
         andExp2.expressions.add(new Query.SimpleExpression(String.format(template1,
                                                                         values.toArray(new Object[values.size()]))));

         return orExp;

      } else {
         // With a scope that is not a query result context, only a null tierType gets here.
         throw new IllegalStateException("Unreachable state " + tierType);
      }
   }


   /**
    * Turns the aggregation result into one tier's expression. INTER and INTRA give an OR holding
    * one AND per qualifying relation, pairing a source group clause with a destination group
    * clause. OUTSIDE gives an AND of group-membership-or-unset clauses and a clause excluding
    * internet-tagged traffic.
    */
   private Query.BoolExpression getTierExpression(TierType tierType, AggregationResult result) {
      logger.info("Groups {} Relations {}", result.getGroups().size(), result.getExists().size());
      Query.BoolExpression finalExp = null;
      if (tierType == TierType.INTER || tierType == TierType.INTRA) {
         finalExp = new Query.BoolExpression(OR);

         // Keyed by group id text; a later group with the same id replaces an earlier one.
         Map<String, AggregationResult.GroupBy> groupMap = new HashMap<>();
         for (AggregationResult.GroupBy group : result.getGroups()) {
            logger.info("Adding group {} key {}", group.groupId, group.modelKey);
            groupMap.put(group.groupId.toString(), group);
         }

         // The TreeSet orders relations by from id, then to id, and drops duplicate pairs. This
         // fixes the clause order and decides which relation the INTRA dedup below keeps.
         TreeSet<Pair<String, String>> sortedRelations = new TreeSet<>();

         for (AggregationResult.Exists exists : result.getExists()) {
            // existsIds holds the from group id first and the to group id second.
            String fromId = exists.existsIds.get(0).toString();
            String toId = exists.existsIds.get(1).toString();
            AggregationResult.GroupBy fromGroup = groupMap.get(fromId);
            AggregationResult.GroupBy toGroup = groupMap.get(toId);
            // A relation touching an external group on either end is left out of INTER and INTRA.
            if (PlanUtils.isExternal(fromGroup)) {
               continue;
            }
            if (PlanUtils.isExternal(toGroup)) {
               continue;
            }

            sortedRelations.add(Pair.of(fromId, toId));
         }

         Set<String> seenGroupIds = Sets.newHashSet();

         for (Pair<String, String> relation : sortedRelations) {
            String fromId = relation.getLeft();
            String toId = relation.getRight();

            logger.info("Adding relation {} to {}", fromId, toId);

            AggregationResult.GroupBy from = groupMap.get(fromId);
            AggregationResult.GroupBy to = groupMap.get(toId);
            // A group without a modelKey gets a key built from the customer id, its object type
            // and 0, so getClause can still read an object type from it.
            String fromKey = NullOrEmpty.isFalse(from.modelKey) ? from.modelKey : ModelKey
               .create(id.getCustomerId(), from.objectType.getNumber(), 0L).getKey();
            String toKey = NullOrEmpty.isFalse(to.modelKey) ? to.modelKey : ModelKey
               .create(id.getCustomerId(), to.objectType.getNumber(), 0L).getKey();
            Query.BoolExpression andExp = new BoolExpression(AND);

            boolean fromOthers = PlanUtils.isOthers(fromId);
            boolean toOthers = PlanUtils.isOthers(toId);

            //Compare self relations by id only
            String fromGroupId = String.valueOf(from.groupId);
            // Only the destination id loses its shared suffix. A relation from group G to G's
            // shared form therefore counts as a self relation and goes to INTRA, not INTER.
            String toGroupId = PlanUtils.removeSharedSuffix(String.valueOf(to.groupId));

            // INTER: relation (A, B) with A and B different gives "<src clause for A> and <dst
            // clause for B>".
            if (tierType == TierType.INTER) {
               if (!fromGroupId.equals(toGroupId)) {
                  andExp.expressions.add(new Query.SimpleExpression(getClause(fromOthers, fromId, fromKey, true)));
                  andExp.expressions.add(new Query.SimpleExpression(getClause(toOthers, toId, toKey, false)));
                  finalExp.expressions.add(andExp);
               }
            } else if (tierType == TierType.INTRA) {
               //Check for dups
               if (fromGroupId.equals(toGroupId)) {
                  // Only the first self relation per group id in sorted order is kept; later ones,
                  // including shared-suffix ones, add nothing.
                  if (seenGroupIds.add(fromGroupId)) {
                     andExp.expressions.add(new Query.SimpleExpression(getClause(fromOthers, fromId, fromKey, true)));
                     andExp.expressions.add(new Query.SimpleExpression(getClause(toOthers, toId, toKey, false)));
                     finalExp.expressions.add(andExp);
                  }
               }

            }

         }
      } else if (tierType == TierType.OUTSIDE) {
         finalExp = new BoolExpression(AND);

         Set<String> groupIds = new HashSet<>();

         // anyKey is the first regular, non-external, non-others group in result order, or a key of
         // the group type when there is none. Its object type decides the src/dst property for
         // every OUTSIDE clause, including the others clauses.
         ModelKey anyKey = null;

         //If others - who to compare against for non matching groups?
         boolean others = false;
         // others becomes true when any group id is an others id, before any keys are collected.
         for (AggregationResult.GroupBy group : result.getGroups()) {
            if (PlanUtils.isOthers(group.groupId.toString())) {
               others = true;
               break;
            }
         }

         for (AggregationResult.GroupBy group : result.getGroups()) {
            if (!PlanUtils.isOthers(group.groupId.toString())) {
               // Only regular groups contribute values; external groups and groups flagged by
               // PlanUtils.isOthers(group) are skipped.
               if (!PlanUtils.isExternal(group) && !PlanUtils.isOthers(group)) {
                  String key = NullOrEmpty.isFalse(group.modelKey) ? group.modelKey : ModelKey
                     .create(id.getCustomerId(), group.objectType.getNumber(), 0L).getKey();
                  if (anyKey == null) {
                     anyKey = ModelKey.create(key);
                  }
                  // Collected values are model keys or, for subnet and port criteria, trimmed
                  // group ids; see getValue.
                  groupIds.add(getValue(group.groupId.toString(), key));
               }
            } else if (!others) {
               others = true;
            }
         }

         // With only others groups there is no regular key, so a key of the group type with id 0
         // supplies the object type for the others clauses. With no groups of either kind anyKey
         // stays null, but no clause below reads it then.
         if (anyKey == null && others) {
            anyKey = ModelKey.create(id.getCustomerId(), groupType.getNumber(), 0L);
         }

         //[src in groups] or [dst in groups] or [src/dst not set for others]
         BoolExpression orExp = new BoolExpression(OR);
         // One membership clause for the source side and one for the destination side, both using
         // anyKey's type.
         if (groupIds.size() > 0) {
            String groupKeysStr = getKeysString(groupIds);
            orExp.expressions.add(getOutsideClause(anyKey, groupKeysStr, true, false));
            orExp.expressions.add(getOutsideClause(anyKey, groupKeysStr, false, false));
         }
         if (others) {
            //Add one clause for all "others" case
            orExp.expressions.add(getOutsideClause(anyKey, null, true, true));
            orExp.expressions.add(getOutsideClause(anyKey, null, false, true));
         }

         if (orExp.hasExpressions()) {
            finalExp.expressions.add(orExp);
         }
         // Always added, so the OUTSIDE expression is never empty; it excludes flows whose typeTag
         // is the lowercased internet traffic tag name.
         Query.SimpleExpression internet = new Query.SimpleExpression(String
                                                                         .format("%s != '%s'",
                                                                                 "typeTag",
                                                                                 FlowTag.TAG_INTERNET_TRAFFIC
                                                                                    .name().toLowerCase()));
         finalExp.expressions.add(internet);


      }

      return finalExp;
   }

   /**
    * Joins with "','" so the result fits inside the quotes of an in ('%s') template: {a, b}
    * becomes "a','b", which renders as in ('a','b'). The order follows the HashSet's iteration.
    */
   private String getKeysString(Set<String> groupIds) {
      return Joiner.on("','").join(groupIds) ;
   }

   /**
    * Builds one side of the OUTSIDE test as an AND of three parts: the group condition for this
    * side, this side's VM modelKey being set, and a plan-type condition. src picks the side; the
    * conditions on the other side use !src.
    */
   private Query.BoolExpression getOutsideClause(ModelKey anyKey, String groupKeysStr, boolean src,
                                                 boolean others) {
      Query.BoolExpression and = new Query.BoolExpression(AND);
      Map<ObjectType, String> propertyFieldMap = FlowConstants.propertyFieldMap;

      ObjectType idType = ObjectType.valueOf(id.getObjectType());

      String template = null;
      List<String> values = new ArrayList<>();
      if (others) {
         //%s.modelKey is not set -- will be srcApp/dstApp etc.
         template = "%s.modelKey is not set";
         values.clear();
         //Use anyKey's object type for src/dst etc. This is why we needed 'anyKey' !!
         ObjectType ot = ObjectType.valueOf(anyKey.getObjectType());
         String prop = FlowConstants.typePropertyMap.get(Pair.of(ot, src));
         if (NullOrEmpty.isTrue(prop)) {
            throw new IllegalArgumentException("Illegal Key " + anyKey.getKey());
         }
         values.add(prop);
         and.expressions.add(new Query.SimpleExpression(String.format(template,
                                                                      values.toArray(new Object[values.size()]))));
      } else {
         //e.g. dstApp.appId in (<group ids>)
         //May be more than one AppId matching.
         template = "%s.%s in ('%s')";
         values.clear();
         ObjectType ot = ObjectType.valueOf(anyKey.getObjectType());
         String prop = FlowConstants.typePropertyMap.get(Pair.of(ot, src));
         if (NullOrEmpty.isTrue(prop)) {
            throw new IllegalArgumentException("Illegal Key " + anyKey.getKey());
         }
         values.add(prop);
         // The field name comes from propertyFieldMap for anyKey's type, and groupKeysStr is
         // already quote-joined: "a','b" gives <prop>.<field> in ('a','b').
         values.add(propertyFieldMap.get(ot));
         values.add(groupKeysStr);
         and.expressions.add(new Query.SimpleExpression(String.format(template,
                                                                      values.toArray(new Object[values.size()]))));


      }

      //srcVm/dstVm.modelKey is set
      template = "%s.modelKey is set";
      values.clear();
      values.add(FlowConstants.typePropertyMap.get(Pair.of(VM, src)));
      and.expressions.add(new Query.SimpleExpression(String.format(template,
                                                                   values.toArray(new Object[values.size()]))));

      // ALL and FLOWS require that the other side has no VM modelKey.
      if (planType == PlanType.ALL || planType == PlanType.FLOWS) {
         //other side's VM modelKey is not set
         template = "%s.modelKey is not set";
         values.clear();
         values.add(FlowConstants.typePropertyMap.get(Pair.of(VM, !src)));
         and.expressions.add(new Query.SimpleExpression(String.format(template,
                                                                      values.toArray(new Object[values.size()]))));
      } else if (planType == PlanType.VMS) {
         //this side's VM modelKey in (<vm scope>)
         template = "%s.modelKey %s ('%s')";
         // Uses vmScope's key: with key V and src true it yields <srcVm>.modelKey in ('V') and
         // <dstVm>.modelKey not in ('V').
         values.clear();
         values.add(FlowConstants.typePropertyMap.get(Pair.of(VM, src)));
         values.add("in");
         values.add(vmScope.getKey());
         and.expressions.add(new Query.SimpleExpression(String.format(template,
                                                                      values.toArray(new Object[values.size()]))));

         //other side's VM modelKey not in (<vm scope>)
         values.clear();
         values.add(FlowConstants.typePropertyMap.get(Pair.of(VM, !src)));
         values.add("not in");
         values.add(vmScope.getKey());
         and.expressions.add(new Query.SimpleExpression(String.format(template,
                                                                      values.toArray(new Object[values.size()]))));
      } else {
         //this side's modelKey = <scope key>, other side's != <scope key>
         template = "%s.modelKey %s '%s'";
         // Remaining plan types put the scope key on this side and exclude it from the other,
         // using the scope type's properties: <srcProp>.modelKey = 'K' and <dstProp>.modelKey !=
         // 'K' for src true.
         values.clear();
         values.add(FlowConstants.typePropertyMap.get(Pair.of(idType, src)));
         values.add("=");
         values.add(id.getKey());
         and.expressions.add(new Query.SimpleExpression(String.format(template,
                                                                      values.toArray(new Object[values.size()]))));

         values.clear();
         values.add(FlowConstants.typePropertyMap.get(Pair.of(idType, !src)));
         values.add("!=");
         values.add(id.getKey());
         and.expressions.add(new Query.SimpleExpression(String.format(template,
                                                                      values.toArray(new Object[values.size()]))));

      }
      return and;
   }

   /**
    * Renders one side of a relation as text: a group test followed by "<srcVm|dstVm>.modelKey is
    * set". The id parameter here is the group id, and it shadows the field of the same name.
    */
   private String getClause(boolean others, String id, String key, boolean src) {
      //e.g. srcVm.appId = '<app>' and srcVm.modelKey is set
      //dstVm.appId is not set and dstVm.modelKey is set

      String template = "%s.%s %s and %s.modelKey is set";
      List<Object> values = new ArrayList<>();
      // The template takes four values and only the VM side is added after this branch, so
      // addOthersClause has to add the first three.
      if (others) {
         //srcVm.region is not set and..
         PlanUtils.addOthersClause(src, groupType, values);
      } else {
         //srcVm.appId = '<app>' and...
         ModelKey mk = ModelKey.create(key);
         ObjectType ot = ObjectType.valueOf(mk.getObjectType());
         String prop = FlowConstants.typePropertyMap.get(Pair.of(ot, src));
         if (NullOrEmpty.isTrue(prop)) {
            throw new IllegalArgumentException("Illegal Key " + mk.getKey());
         }
         values.add(prop);
         values.add(FlowConstants.propertyFieldMap.get(ot));
         // PlanUtils.assignment fills the third placeholder; per the example above, it carries the
         // comparison and the value.
         values.add(PlanUtils.assignment(getValue(id, key)));
      }
      // The literal side names srcVm and dstVm are used whatever the group's object type is.
      values.add(src ? "srcVm" : "dstVm");
      return String.format(template, values.toArray(new Object[values.size()]));
   }

   /**
    * Chooses the value a group is matched by. For subnet or port criteria keys it is the group id
    * with its port suffix trimmed by PlanUtils; otherwise it is the model key text. id is the
    * group id parameter, not the scope field.
    */
   private String getValue(String id, String key) {
      ModelKey mk = ModelKey.create(key);
      ObjectType ot = ObjectType.valueOf(mk.getObjectType());
      if (ot == ObjectType.SUBNET_CRITERIA) {
         return PlanUtils.trimPortSuffix(id);
      }
      if (ot == ObjectType.PORT_CRITERIA) {
         return PlanUtils.trimPortSuffix(id);
      }
      return mk.getKey();
   }
}
