/*
 * Turns stored policy rules into engine rules and sorts flows by whether any rule matches them.
 * The rules are kept base64-encoded under one key-value entry and cached in a static field that
 * all instances share; storeArkinPolicyRules writes both the entry and the cache. initRules
 * resolves each rule's source and destination groups to IP ranges through search, builds engine
 * rules from them, and records each accepted rule by model key. matchFlows relies on an earlier
 * initRules call, because it maps the engine's returned key back through that record to report the
 * matched rule or mark the flow as unprotected.
 */
package com.pelvanix.programs.flow.ruleengine;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.ArkinPolicyRule;
import com.pelvanix.model.denormalized.ArkinPolicyRules;
import com.pelvanix.model.denormalized.IPNumericRange;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.parser.TimeRange;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.flowstore.FlowStore;
import com.pelvanix.storage.flowstore.model.MinFlowInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleMatchHelper {
  private static final Logger logger = LoggerFactory.getLogger(RuleMatchHelper.class);
  private final FlowStore flowStore;
  private final RuleEngine engine;
  private final SearchUtils searchUtils;
  /**
   * Accepted rules keyed by rule model key; transformRule fills it and matchFlows reads it to turn
   * the engine's match key back into the full rule.
   */
  private final Map<String, ArkinPolicyRule> arkinRules = Maps.newHashMap();

  private static final String ARKIN_POLICY_RULES_KEY = "arkin_policy_rules";
  /**
   * Static cache shared by every instance and guarded by the class lock of the three static
   * synchronized methods; null means it was never loaded or was cleared.
   */
  private static ArkinPolicyRules arkinRulesInMem = null;

  public RuleMatchHelper(SearchUtils searchUtils, FlowStore flowStore, RuleEngine engine) {
    Preconditions.checkNotNull(flowStore);
    Preconditions.checkNotNull(engine);
    Preconditions.checkNotNull(searchUtils);
    this.flowStore = flowStore;
    this.engine = engine;
    this.searchUtils = searchUtils;
  }

  public static synchronized ArkinPolicyRules getArkinPolicyRules(ConfigStore configStore) {
    // Once the cache is set, the key-value store is not read again until clearArkinRulesInMem
    // resets it.
    if (arkinRulesInMem != null)  {
      return arkinRulesInMem;
    }
    try {
      final String encodedRules =
          configStore.getKeyValStore().get(0, ARKIN_POLICY_RULES_KEY).get();
      // This branch returns before the cache is assigned, so the next call reads the store again.
      if (!NullOrEmpty.isFalse(encodedRules)) {
        return null;
      }
      arkinRulesInMem = ArkinPolicyRules.parseFrom(Base64.decodeBase64(encodedRules));
      return arkinRulesInMem;
    } catch (Exception e) {
      logger.error("error while fetching arkin policy rules", e);
    }
    return null;
  }

  public static synchronized void clearArkinRulesInMem() {
    arkinRulesInMem = null;
  }

  public static synchronized void storeArkinPolicyRules(
      ConfigStore configStore, ArkinPolicyRules arkinPolicyRules, boolean overwrite) {
    try {
      // With overwrite false, any existing stored value wins and neither the store nor the cache
      // is touched.
      if (!overwrite) {
        final String existing = configStore.getKeyValStore().get(0, ARKIN_POLICY_RULES_KEY).get();
        if (NullOrEmpty.isFalse(existing)) {
          logger.info("arkin policy rules are already populated in kvstore; not overwriting them..");
          return;
        }
      }
      final String encoded = Base64.encodeBase64String(arkinPolicyRules.toByteArray());
      // The cache is assigned only after the write's future completes, so a write that throws
      // leaves the previous cached value in place.
      configStore.getKeyValStore().set(0, ARKIN_POLICY_RULES_KEY, encoded, Long.MAX_VALUE).get();
      arkinRulesInMem = arkinPolicyRules;
      logger.info("stored arkin policy rules to kv store {}", arkinPolicyRules.toString());
    } catch (Exception e) {
      logger.error("exception while storing arkin policy rules to kv store", e);
    }
  }

  /**
   * Each rule is transformed on its own, so a rule that throws is logged and dropped while the
   * rest still reach engine.init; the engine receives only rules that passed transformRule's
   * checks.
   */
  public synchronized void initRules(int cid, ArkinPolicyRules rules, long ts) {
    final List<RuleBuilder.Rule> transformedRules = Lists.newArrayList();
    for (ArkinPolicyRule rule : rules.getRuleList()) {
      try {
        transformRule(cid, rule, ts, transformedRules);
      } catch (Exception e) {
        logger.error("exception transforming rule " + rule.toString(), e);
      }
    }
    engine.init(transformedRules);
  }

  private void transformRule(int cid, ArkinPolicyRule rule, long ts, List<RuleBuilder.Rule> transformedRules)
      throws Exception {
    final List<IPNumericRange> srcIpRanges;
    // A rule that lists group names resolves them through a search first; otherwise the referenced
    // group model keys go straight to getIpRangesForGroups. The destination side below makes the
    // same choice.
    if (rule.getSrcArkinGroupNameThrowAwayCount() > 0) {
      srcIpRanges = getIpRanges(cid, rule.getSrcArkinGroupNameThrowAwayList(), ts);
    } else {
      final List<ModelKey> modelKeys = Lists.newArrayList();
      for (ReferenceDO ref : rule.getSrcArkinGroupList()) {
        modelKeys.add(ModelKey.create(ref.getModelKey()));
      }
      srcIpRanges = this.searchUtils.getIpRangesForGroups(cid, modelKeys, ts);
      logger.info("received src ipranges {} for modelkeys {}", srcIpRanges, modelKeys);
    }

    final List<IPNumericRange> dstIpRanges;
    if (rule.getDstArkinGroupNameThrowAwayCount() > 0) {
      dstIpRanges = getIpRanges(cid, rule.getDstArkinGroupNameThrowAwayList(), ts);
    } else {
      final List<ModelKey> modelKeys = Lists.newArrayList();
      for (ReferenceDO ref : rule.getDstArkinGroupList()) {
        modelKeys.add(ModelKey.create(ref.getModelKey()));
      }
      dstIpRanges = this.searchUtils.getIpRangesForGroups(cid, modelKeys, ts);
      logger.info("received dst ipranges {} for modelkeys {}", dstIpRanges, modelKeys);
    }

    // A rule is built only when both sides resolved to at least one IP range and it has port
    // ranges. For example, if the source groups yield no ranges, the rule is logged and skipped
    // and is not added to arkinRules.
    if (srcIpRanges.size() > 0 && dstIpRanges.size() > 0 && rule.getPortRangesCount() > 0) {
      final RuleBuilder ruleBuilder =
          new RuleBuilder(rule.getModelKey(), rule.getSeqNo())
              .addIps(srcIpRanges, true)
              .addIps(dstIpRanges, false);
      ruleBuilder.addPorts(rule.getPortRangesList(), rule.getProtocol());
      transformedRules.add(ruleBuilder.build());
      arkinRules.put(rule.getModelKey(), rule);
    } else {
      logger.info("ignoring invalid rule {}", rule.toString());
    }
  }

  /**
   * Each flow's toString must parse as a model key, and its object id becomes the key in both
   * result maps.
   */
  public RuleMatchResult matchFlows(int cid, Collection<Object> flows) throws Exception {
    final RuleMatchResult result = new RuleMatchResult();
    final FlowStore.ConcurrentProcessor<Void> processor = new FlowStore.ConcurrentProcessor<Void>() {
      @Override
      public void endWave(Collection<Void> collection) {}

      @Override
      public Void process(List<MinFlowInfo> flowInfos) {
        for (MinFlowInfo flowInfo : flowInfos) {
          final String rule = (String) engine.match(flowInfo);
          if (rule != null) {
            result.flowToRules.put(flowInfo.oid, arkinRules.get(rule));
          } else {
            result.unprotectedFlows.put(flowInfo.oid, flowInfo);
          }
        }
        return null;
      }
    };
    // Each flow is read as the store holds it now: its object id, then the time, per request.
    final long time = Clock.instance().getCurrentTimeMillis();
    // Requests are interleaved pairs, so two flows give [oid1, time, oid2, time], twice the flow
    // count.
    final long[] requests = new long[flows.size() * 2];
    int i = 0;
    for (Object flow : flows) {
      requests[i++] = ModelKey.create(flow.toString()).getObjectId();
      requests[i++] = time;
    }
    // The processor returns nothing per batch and ignores wave results; all output goes into
    // result's maps.
    flowStore.processFlows(cid, requests, processor, null, -1);
    return result;
  }

  private List<IPNumericRange> getIpRanges(int customerId, List<String> arkinGroups, long ts)
      throws Exception {
    // The search asks only for model keys, with no facets and no implicit sort, over a zero-width
    // time range at ts in UTC.
    final QueryContext context = QueryContext.create(DateTimeZone.UTC);
    context.setIncludeModelKeyOnly(true);
    context.setIncludeFacets(false);
    context.setDisableImplicitSort(true);
    final DateTime dateTime = new DateTime(ts);
    context.setTimeRange(new TimeRange(dateTime, dateTime));

    // Names are single-quoted and comma-joined, so [web, db] gives "arkin groups where name in
    // ('web','db')".
    final String query = "arkin groups where name in ('" + Joiner.on("','").join(arkinGroups) + "')";

    final SearchUtils.QueryResult result =
        this.searchUtils.runSearch(customerId, query, null, context).get();

    // The matched group documents become model keys, and their IP ranges are looked up at the same
    // timestamp.
    final List<ModelKey> groupModelKeys = DocIds.toMks(result.getDocIds());
    final List<IPNumericRange> ipRangesForGroups =
        this.searchUtils.getIpRangesForGroups(customerId, groupModelKeys, ts);
    logger.info("received ip ranges {} for arkin groups {}", ipRangesForGroups, arkinGroups);
    return ipRangesForGroups;
  }

  /**
   * Both maps are keyed by flow object id and are concurrent, so processor batches can write them
   * without outside locking; the getters return the live maps.
   */
  public class RuleMatchResult {
    private final Map<Long, ArkinPolicyRule> flowToRules = new ConcurrentHashMap<>();
    private final Map<Long, MinFlowInfo> unprotectedFlows = new ConcurrentHashMap<>();

    public Map<Long, ArkinPolicyRule> getMatches() {
      return flowToRules;
    }

    public Map<Long, MinFlowInfo> getUnprotectedFlows() {
      return unprotectedFlows;
    }
  }
}
