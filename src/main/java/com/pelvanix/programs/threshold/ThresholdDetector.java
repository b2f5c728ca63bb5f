/*
 * Evaluates metric threshold rules against batches of metric points and turns each breach or
 * recovery into an opened or closed event, plus an optional outgoing message. The constructor
 * indexes the rules by applicable object type and metric name, and records the rule types that
 * policy disables. thresholdRuleChecks groups incoming points by timestamp and asks computeRollups
 * to fold five-minute points into longer-interval points through a per-object aggregation cache.
 * It then checks every aligned rule for each config key. The cache size is an estimate kept in
 * rollupCacheSize, and rollupCacheGC trims the cache when the estimate passes maxCacheBytes.
 */
package com.pelvanix.programs.threshold;

import static com.pelvanix.common.utils.MetricResolution.Interval.FIVE_MINUTES;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.MetricCommonUtils;
import com.pelvanix.common.utils.MetricResolution;
import com.pelvanix.healthandmetrics.PelvanixMetrics;
import com.pelvanix.metrics.threshold.ThresholdExceededEventMessage;
import com.pelvanix.metrics.threshold.ThresholdRule;
import com.pelvanix.metrics.threshold.ThresholdRules;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.ThresholdExceededEvent;
import com.pelvanix.model.core.system.IEntitySource;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelUtils;
import com.pelvanix.model.datamodel.MetricRegistry;
import com.pelvanix.model.protobufs.Comparator;
import com.pelvanix.model.protobufs.MetricDetails;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.utils.EntitySource;
import com.pelvanix.programs.EventKeyV2;
import com.pelvanix.programs.events.EventManager;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.metrics.AggState;
import com.pelvanix.storage.metrics.MetricStore.MetricPoint;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.hadoop.hbase.util.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to process a metric threshold rule and open/close
 * corresponding events
 */
public class ThresholdDetector {

  private static final Logger logger = LoggerFactory.getLogger(ThresholdDetector.class);
  /**
   * Prefix of the event namespaces built by getNamespace, for example threshold_1800.
   */
  private static final String THRESHOLD_NAMESPACE = "threshold";
  /**
   * Policy key whose values list the object type numbers of rule types to switch off.
   */
  private static final String DISABLED_EVENTS = "disabled";
  private final ConfigStore configStore;
  private final String sourceId;
  /**
   * Budget for the estimated rollup cache size in bytes; it is compared against rollupCacheSize,
   * not against real heap use.
   */
  private final long maxCacheBytes;
  /**
   * Maps an applicable object type number to metric name to every rule using that metric; a rule
   * with several metrics or applicable types appears under each of them. Object types without an
   * entry are skipped in both checking and rollup.
   */
  private final Map<Integer, Multimap<String, ThresholdRule>> rulesMap = new HashMap<>();
  /**
   * Maps a rule object type to metric name to metric definition; rollupCacheGC uses it to find
   * thresholds. If two rules of one type name the same metric, the later one in the rule list
   * wins.
   */
  private final Map<ObjectType, Map<String, ThresholdRule.Metric>> eventTypeToRules = new HashMap<>();
  private final EventManager eventManager;
  /**
   * Rule object types whose events are force-closed instead of checked.
   */
  private final Set<ObjectType> disabledRules = Sets.newHashSet();
  private final DataModel dataModel;

  // Rollups Cache
  private final Map<Integer, Map<ObjectType, Map<Integer, Map<Integer, Long2ObjectMap<ThresholdAggState>>>>>
      rollupCache = new HashMap<>();
  private static final int OID_ENTRY_SIZE = 25;
  // estimated bytes per entry in rollup cache
  private static final int ROLLUP_ENTRY_BYTES = 57;

  /**
   * Estimated cache size: ROLLUP_ENTRY_BYTES is added for each created aggregation state and
   * subtracted for each removed one, so it equals the entry count times that constant.
   */
  @VisibleForTesting
  final AtomicLong rollupCacheSize = new AtomicLong(); // number of bytes

  public ThresholdDetector(ThresholdRules rules, IPolicyManager policyManager, ConfigStore configStore,
      DataModel dataModel, String sourceId, long maxCacheBytes) {
    this.configStore = configStore;
    this.dataModel = dataModel;
    this.sourceId = sourceId;
    this.maxCacheBytes = maxCacheBytes;
    // Rule object types present in the rule set; only these may be disabled by policy.
    Set<ObjectType> metricThresholdRules = Sets.newHashSet();
    for (ThresholdRule r : rules.getThresholdRuleList()) {
      // Intervals are only checked for being positive here; getNamespace later rejects anything
      // other than 300, 1800 or 7200 at check time.
      Preconditions.checkState(r.getInterval() > 0, "Invalid interval {}", r.getInterval());
      metricThresholdRules.add(r.getRuleObjectType());
      for (ObjectType ot : r.getApplicableTypeList()) {
        Preconditions.checkState(ot != ObjectType.FLOW_INFO, "Threshold rules are not allowed on object type {}",
            ot);
        // Keyed by the type's number because ConfigKey carries the object type as an int.
        Multimap<String, ThresholdRule> rulesByMetrics = rulesMap.computeIfAbsent(ot.getNumber(),
            x -> HashMultimap.create());
        for (ThresholdRule.Metric metric : r.getMetricList()) {
          rulesByMetrics.put(metric.getName(), r);
          eventTypeToRules.computeIfAbsent(r.getRuleObjectType(), x -> new HashMap<>()).put(metric.getName(), metric);
        }
      }
    }

    if (policyManager != null) {
      try {
        // Each policy value is parsed as an object type number. A value that is not a number
        // throws out of the loop, so later values in the list are not read. Numbers for types with
        // no rule are ignored.
        for (String prop : policyManager
            .getSystemValue(-1, IPolicyManager.NAMESPACE.SAMZA.value, DISABLED_EVENTS, new String[]{})) {
          ObjectType ot = ObjectType.valueOf(Integer.parseInt(prop));
          if (metricThresholdRules.contains(ot)) {
            logger.info("Disabled Metric Threshold Rule {}", ot);
            disabledRules.add(ot);
          }
        }
      } catch (NumberFormatException e) {
        logger.error("Error in parsing disabled event type", e);
      }
    }

    eventManager = new EventManager(configStore);

    // Publishes the estimated cache size as a gauge sampled from the atomic counter.
    PelvanixMetrics.gauge(
        PelvanixMetrics.createMetricName(ThresholdDetector.class, "rollupCacheSize"),
        rollupCacheSize::get,
        PelvanixMetrics.DD_REPORTER);
  }

  /**
   * Outcome of one rule on one config key. NOT_APPLICABLE means a metric the rule needs is missing
   * at the rule's interval, and it leaves any open event untouched.
   */
  private enum RuleCheckStatus {
    NOT_APPLICABLE, BREACHED, NOT_BREACHED
  }

  /**
   * Takes input metrics (configKey, metricName, {timeInstant, resolution, value}), adds rollups
   * for rule intervals longer than 5 minutes, checks the rules applicable to each object type
   * and opens or closes threshold events.
   * <p>
   * Returns the ThresholdExceededEventMessage SDMs to publish for the opened and closed events.
   */
  public List<SelfDescribingMessageDO> thresholdRuleChecks(
      Set<Triple<ConfigKey, String, MetricPoint>> metrics) {
    List<SelfDescribingMessageDO> outSdms = new ArrayList<>();
    // A TreeMap, so timestamps are processed in ascending order and opens and closes for the same
    // bookmark follow time order.
    TreeMap<Long, List<Triple<ConfigKey, String, MetricPoint>>> timeSegregated = new TreeMap<>();
    metrics.forEach(
        x -> timeSegregated.computeIfAbsent(x.getThird().timeInstant, timestamp -> new ArrayList<>())
            .add(x));

    // Rollup points carry the rule interval as their resolution. Merging them into the same map
    // makes them get checked like native points at their timestamp.
    List<Triple<ConfigKey, String, MetricPoint>> rollups = computeRollups(timeSegregated);
    rollups.forEach(
        x -> timeSegregated.computeIfAbsent(x.getThird().timeInstant, timestamp -> new ArrayList<>())
            .add(x));

    for (long ts : timeSegregated.keySet()) {
      // A new entity source is built for each timestamp and shared by all config keys at that
      // time.
      IEntitySource entitySource =
          new EntitySource(ts, configStore);

      Map<ConfigKey, Map<Integer, Map<String, MetricPoint>>> ckeyMap = getMetricsByConfigKey(
          timeSegregated.get(ts));
      for (ConfigKey configKey : ckeyMap.keySet()) {
        int oType = configKey.objectType;
        int cid = configKey.customerId;
        long oid = configKey.objectId;
        // Types with no rule are skipped before any entity lookup.
        if (!rulesMap.containsKey(oType)) {
          continue;
        }

        // Everything for one config key runs inside this try, so a failure, including an
        // unsupported interval from getNamespace, is logged and the remaining keys still run.
        try {
          ModelKey mKey = ModelKey.create(cid, oType, oid);
          IEntity anchorEntity = getEntity(entitySource, mKey);

          // Falls back to a blocking name lookup in the config store when the entity cannot be
          // loaded; getEntity returns null on any failure.
          String anchorEntityName =
              (anchorEntity != null) ? anchorEntity.getName()
                  : ConfigStoreUtils.retrieveNameAsync(configStore, mKey, ts).get();

          // Without a name no event can be built, so every rule for this key is skipped, neither
          // opening nor closing events.
          if (anchorEntityName == null) {
            logger.info("ignoring all events for modelkey={} as the entity name could not be determined.",
                mKey);
            continue;
          }

          Map<Integer, Map<String, MetricPoint>> metricMap = ckeyMap.get(configKey);
          for (ThresholdRule rule : rulesMap.get(oType).values()) {
            logger
                .debug("Rule oType={} modelKey={} cfgKey={} ", oType, mKey, configKey);
            int ruleInterval = rule.getInterval();

            // A rule is only evaluated at timestamps aligned to its interval, so a 1800-second
            // rule passes over five-minute timestamps that are not aligned to 1800.
            if (!MetricCommonUtils.isAligned(ts, ruleInterval)) {
              continue;
            }

            // The handler chosen by the rule's object type decides applicability and supplies
            // threshold values.
            DefaultThresholdRuleHandler ruleHandler = ThresholdRuleHandlers
                .getHandler(rule.getRuleObjectType());
            if (!ruleHandler.isApplicable(anchorEntity, entitySource)) {
              continue;
            }

            // The rule object type number becomes part of the bookmark key, so different rule
            // types on one entity keep independent events.
            int ot = rule.getRuleObjectType().getNumber();
            boolean ruleDisabled = disabledRules.contains(rule.getRuleObjectType());
            String namespace = getNamespace(ruleInterval);

            // A disabled rule closes whatever event is open for it, with no metric details in the
            // message.
            if (ruleDisabled) {
              closeEvent(ts, cid, mKey, ot, rule, namespace, Collections.emptySet(), outSdms);
              continue;
            }

            Pair<RuleCheckStatus, Set<ThresholdExceededEventMessage.Metric>> ruleStatus =
                ruleBreached(rule, metricMap, ruleHandler, anchorEntity);

            RuleCheckStatus status = ruleStatus.getLeft();
            // BREACHED opens an event, NOT_BREACHED closes one, and NOT_APPLICABLE does nothing.
            if (status == RuleCheckStatus.BREACHED) {
              logger.info("Rule status={} oType={} modelKey={} Aname={}", status.name(),
                  rule.getRuleObjectType(), mKey, anchorEntityName);
              openEvent(outSdms, metricMap, cid, mKey, anchorEntityName, rule, namespace,
                  ruleStatus.getValue(), ot);
            } else if (status == RuleCheckStatus.NOT_BREACHED) {
              closeEvent(ts, cid, mKey, ot, rule, namespace, ruleStatus.getValue(), outSdms);
            }
          }
        } catch (Exception e) {
          logger.warn(
              "exception while trying to do threshold checks for configKey={} ts={}",
              configKey, ts, e);
        }
      }
    }
    logger.debug("thresholdRuleChecks done");
    return outSdms;
  }

  /**
   * Computes time-aligned rollups of 5 minute metrics for the longer rule intervals.  This is
   * done by caching aggregation state.
   *
   */
  private List<Triple<ConfigKey, String, MetricPoint>> computeRollups(
      TreeMap<Long, List<Triple<ConfigKey, String, MetricPoint>>> timeSegregated) {
    // Uses the earliest timestamp in the batch as the GC reference time, so only buckets that
    // ended before this batch count as stale.
    if (rollupCacheSize.get() > maxCacheBytes) {
      rollupCacheGC(timeSegregated.firstEntry().getKey());
    }

    List<Triple<ConfigKey, String, MetricPoint>> result = new ArrayList<>();
    for (long ts : timeSegregated.keySet()) {
      for (Triple<ConfigKey, String, MetricPoint> mp : timeSegregated.get(ts)) {
        // Only five-minute points are rolled up; points already at another resolution are used as
        // they are.
        if (mp.getThird().resolutionSecs != FIVE_MINUTES.seconds) {
          continue;
        }
        ConfigKey ck = mp.getFirst();
        if (!rulesMap.containsKey(ck.objectType)) {
          continue;
        }
        // The cache nests customer id, rule object type, numeric metric id, applicable object type
        // number and object id, down to one aggregation state per rule type, metric and object.
        Multimap<String, ThresholdRule> rulesByMetrics = rulesMap.get(ck.objectType);
        String m = mp.getSecond();

        // Check whether this metric is part of any threshold rule?
        if ((rulesByMetrics == null) || !rulesByMetrics.containsKey(m)) {
          continue;
        }
        // Compute rollups for rule intervals of 30 mins or more
        Map<ObjectType, Map<Integer, Map<Integer, Long2ObjectMap<ThresholdAggState>>>> aggByRules = rollupCache.get(ck.customerId);
        if (aggByRules == null) {
          aggByRules = rollupCache.computeIfAbsent(ck.customerId, x -> new HashMap<>());
        }

        for (ThresholdRule rule : rulesByMetrics.get(m)) {
          // Five-minute rules use the incoming points directly; only intervals of 1800 seconds or
          // more need a rollup state.
          if (rule.getInterval() < MetricResolution.Interval.THIRTY_MINUTES.seconds) {
            continue;
          }
          Map<Integer, Map<Integer, Long2ObjectMap<ThresholdAggState>>> aggByMetrics =
              aggByRules.get(rule.getRuleObjectType());
          if (aggByMetrics == null) {
            aggByMetrics = aggByRules.computeIfAbsent(rule.getRuleObjectType(), x -> new HashMap<>());
          }
          for (ThresholdRule.Metric metric : rule.getMetricList()) {
            // A rule may list several metrics; only the one matching this point feeds the state.
            if (!metric.hasName() || !Objects.equals(metric.getName(), m)) {
              continue;
            }
            int metricId = MetricRegistry.getNumericId(m);
            Map<Integer, Long2ObjectMap<ThresholdAggState>> otMap = aggByMetrics.get(metricId);
            if (otMap == null) {
              otMap = aggByMetrics.computeIfAbsent(metricId, x -> new HashMap<>());
            }
            Long2ObjectMap<ThresholdAggState> oidMap = otMap.get(ck.objectType);
            if (oidMap == null) {
              oidMap = otMap.computeIfAbsent(ck.objectType, x -> new Long2ObjectOpenHashMap<>(0));
            }
            ThresholdAggState aggState = oidMap.get(ck.objectId);
            if (aggState == null) {
              // The budget is rechecked before each new entry is added, so GC can run in the
              // middle of a batch.
              if (rollupCacheSize.get() > maxCacheBytes) {
                rollupCacheGC(timeSegregated.firstEntry().getKey());
              }
              // The state records the rule interval, which rollup boundaries and extraPolate both
              // depend on.
              aggState = oidMap.computeIfAbsent(ck.objectId,
                  x -> new ThresholdAggState((short) rule.getInterval()));
              rollupCacheSize.addAndGet(ROLLUP_ENTRY_BYTES);
            }
            // May return zero, one or two points: the previous bucket when this point falls past
            // it, and the current bucket when this point closes it.
            List<MetricPoint> rollups = rollup(aggState, m, mp.getThird(), rule.getInterval());
            // A state that was reset at a boundary, or that only ever saw NODATA, is dropped at
            // once, so the cache holds only buckets still in progress; the size estimate is
            // lowered to match.
            if (aggState.isEmpty()) {
              oidMap.remove(ck.objectId);
              rollupCacheSize.addAndGet(-ROLLUP_ENTRY_BYTES);
            }
            // rollups is empty if the aggState has not yet reached
            // aggInterval boundary.
            for (MetricPoint rollup : rollups) {
              result.add(Triple.create(ck, m, rollup));
            }
          }
        }
      }
    }
    // Cache statistics are logged only when CommonUtils.rare lets this call through.
    if (CommonUtils.rare(0.01)) {
      String s = "---Rollup Cache Stats---\n" +
          "RollupCacheSize:\t\t" + rollupCacheSize.get() + "\n";
      logger.info(s);
    }
    return result;
  }

  /**
   * Frees cache entries in two passes. The first drops states whose bucket, aligned up from
   * lastTs, ends before nowTs, because later points cannot extend them. Only if the estimate still
   * exceeds the budget, the second pass drops states that are empty, cannot be extrapolated, or
   * whose extrapolated value times the multiplier does not breach the threshold, so only likely
   * breaches remain. A dropped state loses its partial aggregation, and its next rollup covers
   * only points seen after the drop.
   */
  private void rollupCacheGC(long nowTs) {
    long startTs = System.currentTimeMillis();
    int cleared = 0;
    for (int cid : rollupCache.keySet()) {
      Map<ObjectType, Map<Integer, Map<Integer, Long2ObjectMap<ThresholdAggState>>>> aggByRules = rollupCache.get(cid);

      for (ObjectType ot : aggByRules.keySet()) {
        Map<Integer, Map<Integer, Long2ObjectMap<ThresholdAggState>>> aggByMetrics = aggByRules.get(ot);
        for (int metricId : aggByMetrics.keySet()) {
          Map<Integer, Long2ObjectMap<ThresholdAggState>> otMap = aggByMetrics.get(metricId);
          for (int appOt : otMap.keySet()) {
            Long2ObjectMap<ThresholdAggState> oidMap = otMap.get(appOt);
            // Removal goes through the iterator, so the map is never changed behind it during
            // iteration.
            ObjectIterator<Long2ObjectMap.Entry<ThresholdAggState>> it = oidMap.long2ObjectEntrySet().iterator();
            while (it.hasNext()) {
              Long2ObjectMap.Entry<ThresholdAggState> oidState = it.next();
              ThresholdAggState aggState = oidState.getValue();
              if (MetricCommonUtils.upperAlign(aggState.lastTs, aggState.aggInterval) < nowTs) {
                it.remove();
                rollupCacheSize.addAndGet(-ROLLUP_ENTRY_BYTES);
                cleared++;
              }
            }
          }
        }
      }
    }
    if (rollupCacheSize.get() > maxCacheBytes) {
      // One entity source at nowTs serves every threshold lookup in this pass.
      IEntitySource entitySource =
          new EntitySource(nowTs, configStore);
      for (int cid : rollupCache.keySet()) {
        Map<ObjectType, Map<Integer, Map<Integer, Long2ObjectMap<ThresholdAggState>>>> aggByRules = rollupCache.get(cid);

        for (ObjectType roleOt : aggByRules.keySet()) {
          Map<String, ThresholdRule.Metric> metricRules = eventTypeToRules.get(roleOt);
          DefaultThresholdRuleHandler ruleHandler = ThresholdRuleHandlers
              .getHandler(roleOt);
          Map<Integer, Map<Integer, Long2ObjectMap<ThresholdAggState>>> aggByMetrics = aggByRules.get(roleOt);
          for (int metricId : aggByMetrics.keySet()) {
            // Metric ids are turned back into names to find the rule's metric definition.
            ThresholdRule.Metric metricThreshold = metricRules.get(MetricRegistry.toStr(metricId));
            Map<Integer, Long2ObjectMap<ThresholdAggState>> otMap = aggByMetrics.get(metricId);
            for (int appOt : otMap.keySet()) {
              Long2ObjectMap<ThresholdAggState> oidMap = otMap.get(appOt);
              ObjectIterator<Long2ObjectMap.Entry<ThresholdAggState>> it = oidMap.long2ObjectEntrySet().iterator();
              while (it.hasNext()) {
                Long2ObjectMap.Entry<ThresholdAggState> oidState = it.next();
                ThresholdAggState aggState = oidState.getValue();
                if (aggState.isEmpty()) {
                  it.remove();
                  rollupCacheSize.addAndGet(-ROLLUP_ENTRY_BYTES);
                  // Increment counters
                  cleared++;
                  continue;
                }
                // Long.MIN_VALUE from extraPolate marks a state with nothing usable to project.
                long projectedValue = aggState.extraPolate(DataModelUtils.getRollupType(dataModel, metricId));
                if (projectedValue == Long.MIN_VALUE) {
                  it.remove();
                  rollupCacheSize.addAndGet(-ROLLUP_ENTRY_BYTES);
                  // Increment counters
                  cleared++;
                  continue;
                }
                // Check Anchor Entity
                ModelKey mKey = ModelKey.create(cid, appOt, oidState.getLongKey());
                IEntity anchorEntity = getEntity(entitySource, mKey);
                double thresholdValue = ruleHandler.getThresholdValue(metricThreshold, anchorEntity);
                boolean breached = isThresholdBreached(metricThreshold, thresholdValue,
                    projectedValue * metricThreshold.getMultiplier());
                if (!breached) {
                  it.remove();
                  rollupCacheSize.addAndGet(-ROLLUP_ENTRY_BYTES);
                  // Increment counters
                  cleared++;
                }
              }
            }
          }
        }
      }
    }
    logger.info("rollupCacheGC invoked with nowTs={} cleared {} entries in {} millis",
        nowTs, cleared, (System.currentTimeMillis() - startTs));
  }

  /**
   * Resolves an entity and blocks on the future; any exception yields null and is logged only at
   * debug level.
   */
  private IEntity getEntity(IEntitySource entitySource, ModelKey mKey) {
    try {
      return entitySource.get(mKey).get();
    } catch (Exception e) {
      logger.debug("exception while getting name of anchor entitymkey={}", mKey, e);
    }
    return null;
  }

  /**
   * This function just regroups the metrics in a map by cfgkey->resolution->metricName
   *
   */
  private Map<ConfigKey, Map<Integer, Map<String, MetricPoint>>> getMetricsByConfigKey(
      List<Triple<ConfigKey, String, MetricPoint>> timeSegregated) {
    // If two points share config key, resolution and metric name, the one later in the list wins.
    Map<ConfigKey, Map<Integer, Map<String, MetricPoint>>> byCkey = Maps.newHashMap();
    for (Triple<ConfigKey, String, MetricPoint> p : timeSegregated) {
      ConfigKey configKey = p.getFirst();
      if (!byCkey.containsKey(configKey)) {
        byCkey.put(configKey, new HashMap<>());
      }
      // Grouping by resolution lets ruleBreached pick the points whose resolution equals the rule
      // interval, which is how rollup points reach the longer rules.
      int res = p.getThird().resolutionSecs;
      if (!byCkey.get(configKey).containsKey(res)) {
        byCkey.get(configKey).put(res, new HashMap<>());
      }
      String metricName = p.getSecond();
      byCkey.get(configKey).get(res).put(metricName, p.getThird());
    }
    return byCkey;
  }

  /**
   * A breach requires every metric of the rule to breach, as a logical AND. A metric missing at
   * the rule's interval makes the whole rule NOT_APPLICABLE with a null set. For example, with
   * metric A above its threshold and B below, the result is NOT_BREACHED, and the set holds A with
   * breached true and B with breached false.
   */
  private Pair<RuleCheckStatus, Set<ThresholdExceededEventMessage.Metric>> ruleBreached(ThresholdRule rule,
      Map<Integer, Map<String, MetricPoint>> metrics,
      DefaultThresholdRuleHandler ruleHandler,
      IEntity anchorEntity) {
    Set<ThresholdExceededEventMessage.Metric> ruleMetricsInfo = Sets.newHashSet();
    boolean ruleBreached = true;
    int interval = rule.getInterval();
    if (!metrics.containsKey(interval)) {
      return Pair.of(RuleCheckStatus.NOT_APPLICABLE, null);
    }

    for (ThresholdRule.Metric metric : rule.getMetricList()) {
      String metricName = metric.getName();
      if (!metrics.get(interval).containsKey(metricName)) {
        return Pair.of(RuleCheckStatus.NOT_APPLICABLE, null);
      }

      double pointValue = metrics.get(interval).get(metricName).value;
      // The multiplier scales the raw point before the comparison, and the scaled value is what
      // gets reported as observed.
      double value = pointValue * metric.getMultiplier();

      // The handler may derive the threshold from the anchor entity, which can be null here.
      double thresholdValue = ruleHandler.getThresholdValue(metric, anchorEntity);
      boolean breached = isThresholdBreached(metric, thresholdValue, value);

      ruleBreached &= breached;

      ruleMetricsInfo.add(
          ThresholdExceededEventMessage.Metric.newBuilder()
              .setName(metricName)
              .setBreached(breached)
              .setThreshold(thresholdValue)
              .setObserved(value)
              .setAnchor(metric.getAnchor())
              .setTimeInstant(metrics.get(interval).get(metricName).timeInstant)
              .setResolution(metrics.get(interval).get(metricName).resolutionSecs)
              .build());
    }

    if (ruleBreached) {
      return Pair.of(RuleCheckStatus.BREACHED, ruleMetricsInfo);
    } else {
      return Pair.of(RuleCheckStatus.NOT_BREACHED, ruleMetricsInfo);
    }
  }

  /**
   * Compares the scaled value with the threshold in the order value, comparator, threshold, so GT
   * means the observed value is above the threshold.
   */
  private boolean isThresholdBreached(ThresholdRule.Metric metric, double thresholdValue, double value) {
    boolean breached = false;
    Comparator comparator = metric.getThreshold().getComparator();

    switch (comparator) {
      case EQ:
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        breached = (Double.compare(value, thresholdValue) == 0);
        break;
      case LT:
        breached = (value < thresholdValue);
        break;
      case LE:
        breached = (value <= thresholdValue);
        break;
      case GT:
        breached = (value > thresholdValue);
        break;
      case GE:
        breached = (value >= thresholdValue);
        break;
      case NE:
        breached = (Double.compare(value, thresholdValue) != 0);
        break;
      // An unrecognised comparator throws; in thresholdRuleChecks the per-config-key handler
      // catches it.
      default:
        throw new RuntimeException("unsupported comparator:" + metric.getThreshold().getComparator());
    }
    return breached;
  }

  /**
   * Joins the model key and the rule object type number with an underscore, so key K and type 12
   * give K_12. Open and close calls must build the same key to reach the same event.
   */
  public static String makeBookmarkKey(ModelKey mKey, int ot) {
    return String.format("%s_%d", mKey.getKey(), ot);
  }

  /**
   * Builds an event from the rule's anchor metric and opens it under the bookmark. An OPEN message
   * is added only when the event manager reports the event as opened and the rule asks for bus
   * messages.
   */
  private boolean openEvent(List<SelfDescribingMessageDO> outSdms,
      Map<Integer, Map<String, MetricPoint>> mMap,
      int cid,
      ModelKey mKey,
      String anchorEntityName,
      ThresholdRule rule,
      String namespace,
      Set<ThresholdExceededEventMessage.Metric> metricSet,
      int ot) throws Exception {
    ThresholdExceededEvent event = createEvent(mKey, rule, mMap, anchorEntityName);
    String bookmarkKey = makeBookmarkKey(mKey, ot);
    boolean opened = eventManager.openEvent(cid, namespace, bookmarkKey, event, rule.getCreateDBEvent());

    if (opened && rule.getGenerateMessageOnBus()) {
      logger.info("publishing threshold event: mkey={}, ruleObType={}, ruleStatus= OPEN",
          mKey, rule.getRuleObjectType());
      outSdms.add(generateMessage(mKey, rule.getRuleObjectType(), metricSet,
          ThresholdExceededEventMessage.EventAction.OPEN));

    }
    return opened;
  }

  /**
   * Closes the events under the bookmark that the shared strategy selects, using ts as the current
   * time. A CLOSE message is added only when at least one event closed and the rule asks for bus
   * messages.
   */
  private void closeEvent(long ts,
      int cid,
      ModelKey mKey,
      int ot,
      ThresholdRule rule,
      String namespace,
      Set<ThresholdExceededEventMessage.Metric> metricSet,
      List<SelfDescribingMessageDO> outSdms) throws Exception {

    String bookmarkKey = makeBookmarkKey(mKey, ot);
    Collection<EventKeyV2> closed = eventManager
        .closeEvents(cid, namespace, bookmarkKey, ts, strategy, rule.getCreateDBEvent());
    if (closed.size() > 0 && rule.getGenerateMessageOnBus()) {
      logger.info("publishing threshold event: mkey={}, ruleObType={}, CLOSE",
          mKey, rule.getRuleObjectType());
      outSdms.add(
          generateMessage(mKey, rule.getRuleObjectType(), metricSet,
              ThresholdExceededEventMessage.EventAction.CLOSE));
    }
  }

  /**
   * Selects open events whose timestamp is strictly before currentTime, so an event stamped
   * exactly at currentTime stays open. For example, with events at 100 and 200 and currentTime
   * 200, only the one at 100 is returned.
   */
  public static final EventManager.CloseStrategy strategy = (openEvents, currentTime) -> {
    List<EventKeyV2> ret = Lists.newArrayList();
    for (EventKeyV2 e : openEvents) {
      if (e.getTimestamp() < currentTime) {
        ret.add(e);
      }
    }
    return ret;
  };

  /**
   * Uses the first metric flagged as anchor in the rule's list for the observed value and the
   * timestamp. The threshold shown is the rule's configured value, not one from the handler. It
   * reads the point at the rule's interval, which ruleBreached has already found present.
   */
  private ThresholdExceededEvent createEvent(ModelKey modelKey, ThresholdRule rule,
      Map<Integer, Map<String, MetricPoint>> metricMap, String anchorEntityName) {

    for (ThresholdRule.Metric m : rule.getMetricList()) {
      if (m.getAnchor()) {
        MetricPoint point = metricMap.get(rule.getInterval()).get(m.getName());
        double observed = point.value * m.getMultiplier();
        long timeInstant = point.timeInstant;
        double threshold = m.getThreshold().getValue();
        return event(modelKey, anchorEntityName, m.getName(), observed, threshold,
            timeInstant, sourceId, rule.getRuleObjectType());
      }
    }
    // A rule with no anchor metric throws here, after the breach was found, so no event opens for
    // it.
    throw new RuntimeException("no anchor entity defined in rule: " + rule.toString());
  }

  /**
   * Builds a PROBLEM event that references the anchor entity as server, manager, anchor and
   * related entity, with a new random GUID on each call.
   */
  private ThresholdExceededEvent event(ModelKey modelKey, String anchorEntityName,
      String metricName,
      double observed,
      double threshold,
      long timestamp, String sourceId,
      ObjectType ruleSubObjectType) {
    ThresholdExceededEvent event = new ThresholdExceededEvent(ruleSubObjectType);
    // The stored values are rounded to two decimals, while the message below prints the unrounded
    // values with six decimals through %f.
    event.setObserved(trimDecimal(observed, 2));
    event.setThreshold(trimDecimal(threshold, 2));
    event.setMetricName(metricName);
    event.setObjectSubTypesEnum(new ObjectType[]{ruleSubObjectType});
    Reference objRef = new Reference(modelKey, anchorEntityName);
    event.setServer(objRef);
    event.setManager(objRef);

    event.setTimestampInMs(timestamp);
    event.setMessage(String.format("Threshold for metric %s for %s measures=%f, exceeds threshold=%f",
        metricName, anchorEntityName, observed, threshold));
    event.setAnchorEntities(ImmutableSet.of(objRef));
    event.setRelatedEntities(ImmutableSet.of(objRef));
    event.setEventType(ObjectType.PROBLEM);
    event.setSourceId(sourceId);
    event.setObjectGuid(UUID.randomUUID().toString());
    return event;
  }

  /**
   * Rounds half up to the given places: 3.14159 with 2 places becomes 314.159, which rounds to 314
   * and divides back to 3.14. Math.round returns a long, and dividing by the double restores the
   * fraction.
   */
  private static double trimDecimal(double x, int places) {
    double trimmer = Math.pow(10, places);
    return Math.round(x * trimmer) / trimmer;
  }

  /**
   * Create Outgoing SelfDescribingMessageDO
   *
   */
  static SelfDescribingMessageDO generateMessage(ModelKey anchorModelKey,
      ObjectType ruleObjectType,
      Set<ThresholdExceededEventMessage.Metric> metrics,
      ThresholdExceededEventMessage.EventAction action) {
    // The message carries the anchor model key, the action, the rule object type and the
    // per-metric details.
    ThresholdExceededEventMessage.Builder msg = ThresholdExceededEventMessage.newBuilder()
        .setAnchorEntityMk(anchorModelKey.getKey())
        .setAction(action)
        .setEventObjectType(ruleObjectType);

    for (ThresholdExceededEventMessage.Metric m : metrics) {
      msg.addMetric(m);
    }

    // The timestamp is the clock's current time, not the metric time; metric times travel inside
    // each Metric entry.
    SelfDescribingMessageDO.Builder out = SelfDescribingMessageDO.newBuilder()
        .setType("com.pelvanix.threshold.event.thresholdexceededevent")
        .setSourceId(ThresholdDetector.class.getSimpleName())
        .setCustomerId(anchorModelKey.getCustomerId())
        .setTimestamp(Clock.instance().getCurrentTimeMillis());
    // Hashing on the anchor model key gives every message for one entity the same key.
    out.setHashKey(anchorModelKey.getKey());
    out.addPayloads(msg.build().toByteString());
    return out.build();
  }

  /**
   * Maps each supported interval to its own namespace, so 1800 gives threshold_1800 and events for
   * one entity at different intervals stay apart. Any other interval throws.
   */
  public static String getNamespace(int interval) {
    switch (interval) {
      case 300:
        return THRESHOLD_NAMESPACE + "_" + 300;
      case 1800:
        return THRESHOLD_NAMESPACE + "_" + 1800;
      case 7200:
        return THRESHOLD_NAMESPACE + "_" + 7200;
      default:
        throw new RuntimeException("unsupported threshold detection interval: " + interval);
    }
  }

  /**
   * Stores state for 5min metrics in memory for a duration of rule interval.
   * If a rule has applied on 5m metrics, this state is not used.
   */
  private static class ThresholdAggState extends AggState {

    static final int SHALLOW_SIZE = 32;
    /**
     * Timestamp of the last non-NODATA point added; it is 0 after construction or reset.
     */
    long lastTs = 0;
    final short aggInterval;

    private ThresholdAggState(short aggInterval) {
      this.aggInterval = aggInterval;
    }

    /**
     * Also clears lastTs, so the next point starts a new bucket.
     */
    @Override
    public void reset() {
      super.reset();
      lastTs = 0;
    }

    /**
     * Projects a partial bucket to a full-interval value for GC decisions, and returns
     * Long.MIN_VALUE when nothing was added. Most rollup types reduce as usual. summation scales
     * the sum to the number of five-minute slots in the interval: for 1800 seconds that is 6, so
     * three points summing 30 give 30 * 6 / 3 = 60, in integer arithmetic.
     */
    public long extraPolate(MetricDetails.RollupType rollupType) {
      if (getCount() == 0) {
        return Long.MIN_VALUE;
      }
      switch (rollupType) {
        case average:
        case maximum:
        case minimum:
        case latest:
        case percentile_90:
        case percentile_95:
          return reduce(rollupType, aggInterval, FIVE_MINUTES.seconds);
        case summation:
          return (getValue() * (aggInterval / FIVE_MINUTES.seconds) / getCount());
        // Treats lastTs as milliseconds and counts the five-minute slots elapsed in the current
        // interval. For 1800 seconds, a lastTs 900000 ms past an interval start gives 900000 /
        // 300000 = 3, and the value is divided by 3, rounding up. A count of 0 yields
        // Long.MIN_VALUE.
        case rate_average:
          long count = (lastTs % (aggInterval * 1000L)) / (FIVE_MINUTES.seconds * 1000L);
          return (count == 0) ? Long.MIN_VALUE
              : MetricCommonUtils.divideAndRoundUp(getValue(), count);
        default:
          throw new IllegalStateException("Unexpected value: " + rollupType);
      }
    }
  }

  /**
   * Compute aggregation on the fly.
   */
  private List<MetricPoint> rollup(ThresholdAggState state,
      String metric,
      MetricPoint metricPoint, int aggInterval) {
    // The rollup type comes from the data model for this metric name.
    MetricDetails.RollupType rollupType = DataModelUtils.getRollupType(dataModel, metric);
    long lastBucket = MetricCommonUtils.upperAlign(state.lastTs, aggInterval);
    List<MetricPoint> result = new ArrayList<>();
    // First boundary: if the new point lies after the bucket end derived from lastTs, the finished
    // bucket is emitted before the point is added. This covers a bucket whose closing point never
    // arrived.
    if (lastBucket != 0 && lastBucket < metricPoint.timeInstant && !state.isEmpty()) {
      // Reached rollup boundary
      result.add(getAggResult(aggInterval, rollupType, state));
      state.reset();
    }
    // NODATA points neither add a value nor move lastTs.
    if (!MetricCommonUtils.isNODATA(metricPoint.value)) {
      state.addValue(metricPoint.value, rollupType, false);
      state.lastTs = metricPoint.timeInstant;
    }
    // Second boundary: a point aligned to the interval closes the bucket it just joined, so that
    // bucket is emitted and reset right away.
    if (MetricCommonUtils.isAligned(metricPoint.timeInstant, aggInterval)
        && !state.isEmpty()) {
      // Reached rollup boundary
      result.add(getAggResult(aggInterval, rollupType, state));
      state.reset();
    }
    return result;
  }

  /**
   * Emits the reduced value at the bucket end aligned up from lastTs, with the resolution set to
   * the interval so that ruleBreached finds it under the rule's interval.
   */
  private static MetricPoint getAggResult(int resSec, MetricDetails.RollupType rollupType,
      ThresholdAggState aggState) {
    long v = aggState.reduce(rollupType, resSec, FIVE_MINUTES.seconds);
    return new MetricPoint(MetricCommonUtils.upperAlign(aggState.lastTs, resSec),
        v, resSec);
  }
}
